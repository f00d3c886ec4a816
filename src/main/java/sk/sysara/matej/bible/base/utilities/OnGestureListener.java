/*
 * Turns the raw touch events of one view into swipes, double taps, pinches and taps on clickable
 * text spans, and reports each through protected hooks that do nothing by default. onTouch runs a
 * small state machine over IDLE, TOUCH, PINCH and WAS_PINCH. One finger starts TOUCH, a second
 * finger switches to PINCH, and lifting fingers passes through WAS_PINCH so that onFinishPinch
 * runs at a single point. On ACTION_UP, the horizontal travel and the vertical spread decide
 * whether the touch was a swipe, short still taps are paired into double taps, and otherwise the
 * touch point is hit-tested against Clickable spans in the text views that getClickableTextViews
 * returns. recognizedGesture and the view's clickable flags record whether the touch was consumed.
 */
package sk.sysara.matej.bible.base.utilities;

import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

public abstract class OnGestureListener implements View.OnTouchListener {

	/**
	 * Span type looked up at the touched character; returning true from onClick stops the search
	 * and marks the touch as consumed.
	 */
	public interface Clickable {
		boolean onClick();
	}

	private final float minLengthToSwipe;
	/**
	 * A touch that moves this far or more on either axis cannot count toward a double tap.
	 */
	private final float maxLengthToTap;
	private static final float MIN_VLENGTH_OF_SWIPE_COEFFICIENT = 0.75f;
	private static final float MIN_HLENGTH_OF_SWIPE_COEFFICIENT = 0.4f;

	private final int longPressTimeout;

	private float startX, startY;

	/**
	 * Vertical extent of a one-finger touch, reset on each ACTION_DOWN and compared with the
	 * horizontal travel when deciding on a swipe.
	 */
	private float yMin = 0;
	private float yMax = 0;

	/**
	 * Set a second in the past so the first tap cannot pair into a double tap.
	 */
	private long lastTapTime = System.currentTimeMillis() - 1000;

	private boolean recognizedGesture;

	private final static int IDLE = 0;
	private final static int TOUCH = IDLE + 1;
	private final static int WAS_PINCH = TOUCH + 1;
	private final static int PINCH = WAS_PINCH + 1;

	private int touchState;
	/**
	 * Distance between the two fingers when the pinch started, used as the divisor for the pinch
	 * ratio.
	 */
	private float dist0;

	protected OnGestureListener(final float minLengthToSwipe) {
		this.minLengthToSwipe = minLengthToSwipe;
		// For example, a swipe length of 120 gives a tap tolerance of 20.
		maxLengthToTap = minLengthToSwipe / 6;

		longPressTimeout = ViewConfiguration.getLongPressTimeout();
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			// A new down while still in WAS_PINCH means the earlier pinch never saw its final up,
			// so it is closed before the state is reset.
			if (touchState == WAS_PINCH) {
				onFinishPinch();
			}

			startX = event.getX();
			startY = event.getY();

			yMax = yMin = startY;

			touchState = TOUCH;
			// Clears the consumed flag and makes the view clickable again for the new touch.
			markRecognizedGesture(view, false);

			break;

		case MotionEvent.ACTION_CANCEL:
			// With two pointers left the pinch is closed later through WAS_PINCH; with fewer it
			// finishes at once.
			if (touchState == PINCH && event.getPointerCount() <= 2) {
				if (event.getPointerCount() == 2) {
					touchState = WAS_PINCH;
				} else {
					onFinishPinch();
					touchState = IDLE;
				}
			} else if (touchState == TOUCH) {
				touchState = IDLE;
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN: {
			touchState = PINCH;

			// Marks the touch consumed so the view's own click and long click stay off; returning
			// false still lets the view see the event.
			markRecognizedGesture(view, true);
			final float x = event.getX(0) - event.getX(1);
			final float y = event.getY(0) - event.getY(1);
			dist0 = (float) Math.sqrt(x * x + y * y);

			onStartPinch((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			return false;
		}

		case MotionEvent.ACTION_POINTER_UP:
			// The pointer count still includes the finger being lifted, so a value of at most 2
			// means one finger remains.
			if (event.getPointerCount() <= 2) {
				touchState = WAS_PINCH;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchState == PINCH) {
				if (event.getPointerCount() > 1) {
					final float x = event.getX(0) - event.getX(1);
					final float y = event.getY(0) - event.getY(1);
					final float midX = (event.getX(0) + event.getX(1)) / 2;
					final float midY = (event.getY(0) + event.getY(1)) / 2;

					// The raw ratio is damped toward 1 by dividing its change by 1.4: a ratio of
					// 0.3 becomes 0.5, and a ratio of 2 becomes about 1.714.
					final double distanceRatio = Math.sqrt(x * x + y * y) / dist0;

					// dampen the change of the distance between fingers
					onChangePinch(midX, midY, (float) (1 - ((1 - distanceRatio) / 1.4)));

					return false;
				}
			} else if (touchState == TOUCH) {
				if (yMax < event.getY()) {
					yMax = event.getY();
				}
				if (yMin > event.getY()) {
					yMin = event.getY();
				}
			}

			break;

		case MotionEvent.ACTION_UP:
			// Only one-finger touches released before the long-press timeout are classified.
			if (touchState == TOUCH && event.getEventTime() - event.getDownTime() < longPressTimeout) {

				touchState = IDLE;

				// The swipe threshold is the smaller of 40% of the view width and
				// minLengthToSwipe; for example, width 200 and 120 give 80.
				final float possibleSwipeLengh = Math.min(view.getWidth() * MIN_HLENGTH_OF_SWIPE_COEFFICIENT,
						minLengthToSwipe);

				// A swipe needs a mostly horizontal path: 100 px of horizontal travel allows at
				// most 75 px of vertical spread.
				if ((Math.abs(startX - event.getX()) * MIN_VLENGTH_OF_SWIPE_COEFFICIENT) >= yMax - yMin) {
					if (startX - event.getX() >= possibleSwipeLengh) {
						invalidateView(view, event);
						onSwipeToLeft();
						recognizedGesture = true;
					} else if (event.getX() - startX >= possibleSwipeLengh) {
						invalidateView(view, event);
						onSwipeToRight();
						recognizedGesture = true;
					}
				}

				if (event.getEventTime() - event.getDownTime() < 300 && Math.abs(startX - event.getX()) < maxLengthToTap
						&& Math.abs(startY - event.getY()) < maxLengthToTap) {

					// Pushing lastTapTime a second back after a double tap stops a third quick tap
					// from pairing with the second.
					if (System.currentTimeMillis() - lastTapTime < 300) {

						lastTapTime = System.currentTimeMillis() - 1000;
						onDoubleTap();
						recognizedGesture = true;
					} else {
						lastTapTime = System.currentTimeMillis();
					}
				}

				// With an 80 px swipe threshold, the finger may drift at most 20 px and still hit
				// a span.
				final float maxDistanceFromClickableSpan = possibleSwipeLengh / 4;

				if (!recognizedGesture && Math.abs(startX - event.getX()) < maxDistanceFromClickableSpan
						&& Math.abs(startY - event.getY()) < maxDistanceFromClickableSpan) {
					final TextView[] clickableTextViews = getClickableTextViews(view, event);

					if (clickableTextViews != null) {
						final int[] textViewLocationOnScreen = new int[2];

						for (final TextView textView : clickableTextViews) {
							CharSequence text = textView.getText();

							textView.getLocationOnScreen(textViewLocationOnScreen);

							// Screen coordinates minus the text view's screen position give
							// coordinates local to that view, wherever it sits in the hierarchy.
							final int x = (int) event.getRawX() - textViewLocationOnScreen[0];
							final int y = (int) event.getRawY() - textViewLocationOnScreen[1];

							if (text instanceof Spanned && x >= 0 && x <= textView.getWidth() && y >= 0
									&& y <= textView.getHeight()) {
								// Adding the scroll offset and removing the padding converts view
								// coordinates into text layout coordinates.
								final int touchedX = x + (textView.getScrollX() - textView.getTotalPaddingLeft());
								final int touchedY = y + (textView.getScrollY() - textView.getTotalPaddingTop());

								final Layout layout = textView.getLayout();

								final int line = textView.getLayout().getLineForVertical(touchedY);
								final int horizontalForTouch = layout.getOffsetForHorizontal(line, touchedX);

								// An offset at the end of the text counts only if the touch lies
								// within half the tolerance of that character's edge, on the side
								// given by its text direction.
								if (horizontalForTouch < text.length() || (textView.getLayout()
										.isRtlCharAt(horizontalForTouch)
												? textView.getLayout().getPrimaryHorizontal(horizontalForTouch)
														- maxDistanceFromClickableSpan / 2 <= touchedX
												: textView.getLayout().getPrimaryHorizontal(horizontalForTouch)
														+ maxDistanceFromClickableSpan / 2 >= touchedX)) {
									final Clickable[] spanArray = ((Spanned) text).getSpans(horizontalForTouch,
											horizontalForTouch, Clickable.class);

									for (final Clickable clickableSpan : spanArray) {
										if (clickableSpan.onClick() == true) {

											markRecognizedGesture(view, true);
											break;
										}
									}
								}
							}
						}
					}
				}
			}

			// A pinch whose last finger lifts here is finished on this final up.
			if (touchState == WAS_PINCH) {
				onFinishPinch();
			}
			touchState = IDLE;

			break;

		default:
			break;
		}

		// Consumes events only while a pinch is in progress.
		return touchState == PINCH;
	}

	/**
	 * A consumed gesture makes the view non-clickable, so its own click and long-click handling
	 * does not also fire.
	 */
	private void markRecognizedGesture(final View view, final boolean yesOrNo) {
		recognizedGesture = yesOrNo;
		view.setClickable(recognizedGesture == false);
		view.setLongClickable(recognizedGesture == false);
	}

	/**
	 * Redraws any list views, then passes the up event on to the view's own touch handling.
	 */
	private void invalidateView(final View view, final MotionEvent event) {
		if (view instanceof AbsListView) {
			((AbsListView) view).invalidateViews();
		} else {
			if (view instanceof ViewGroup) {
				invalidateListView((ViewGroup) view, event);
			}
			view.invalidate();
		}
		view.onTouchEvent(event);
	}

	/**
	 * Walks the descendants recursively and redraws every AbsListView it finds.
	 */
	private void invalidateListView(final ViewGroup group, final MotionEvent event) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof AbsListView) {
				((AbsListView) child).invalidateViews();
			} else if (child instanceof ViewGroup) {
				invalidateListView((ViewGroup) child, event);
			}
		}

	}

	protected void onDoubleTap() {
	}

	protected void onStartPinch(final float centerX, final float centerY) {
	}

	protected void onChangePinch(final float centerX, final float centerY, final float ratio) {
	}

	protected void onFinishPinch() {
	}

	protected void onSwipeToLeft() {
	}

	protected void onSwipeToRight() {
	}

	public boolean isRecognizedGesture() {
		return recognizedGesture;
	}

	/**
	 * Subclasses return the text views to hit-test for Clickable spans; null turns span clicks
	 * off.
	 */
	protected TextView[] getClickableTextViews(final View view, final MotionEvent event) {
		return null;
	}
}
