/*
 * Static UI helpers: colors copied to and read back from the clipboard as text through ColorUtils,
 * a localized label for an AppFolder, a help dialog for the search wildcard syntax, and the
 * scroll-up and scroll-down arrow buttons. The arrow buttons are styled by
 * actualizeScrollButtonsForComponent, which takes its colors from the title row layout and passes
 * them to actualizeScrollButtons. OnFastScrollListener then shows or hides those buttons while a
 * list view flings. ScrollStateList changes the alpha of the arrow backgrounds when the button's
 * pressed, selected or enabled state changes.
 */
package sk.sysara.matej.bible.gui.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.AppFolder;
import sk.sysara.matej.bible.base.drawable.ArrowDrawable;
import sk.sysara.matej.bible.base.utilities.ColorUtils;

public class ActivityUtilities {

	/**
	 * The color is stored as plain text so that getCopiedColor and isCopiedColor can parse it
	 * back. ColorUtils.colorToString decides, from includeTransparencies, whether the alpha
	 * channel is written.
	 */
	public static void copyColor(Context context, int color, boolean includeTransparencies) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(ColorUtils.colorToString(color, includeTransparencies));
	}
	
	/**
	 * Any exception, such as one from stringToColor on text it rejects, makes this return 0. Since
	 * 0 is also a real color (fully transparent black), call isCopiedColor first to tell a parsed
	 * color from the fallback.
	 */
	public static int getCopiedColor(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		try {
			return ColorUtils.stringToColor(clipboard.getText().toString());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The clipboard text is parsed exactly as getCopiedColor parses it, and the result is thrown
	 * away. True therefore means getCopiedColor will return a parsed color, as long as the
	 * clipboard does not change in between.
	 */
	public static boolean isCopiedColor(Context context) {
		
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard.hasText()) {
			try {
				ColorUtils.stringToColor(clipboard.getText().toString());
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
		
	}
	
	/**
	 * A null folder gives null, and BibleInfoArrayAdapter relies on that to pick its own fallback
	 * label. A type other than the three listed uses the nonstandard label. A non-null order is
	 * appended after a space, so label "X" with order 2 gives "X 2".
	 */
	public static String getStringForAppFolder(Resources resources, AppFolder appFolder) {
		if (appFolder == null) {
			return null;
		} else {
			int typeId;
			switch (appFolder.getType()) {
			case SYSTEM_MEMORY:
				typeId = R.string.location_system_memory;
				break;
			case INTERNAL_MEMORY:
				typeId = R.string.location_internal_memory;
				break;
			case EXTERNAL_MEMORY:
				typeId = R.string.location_external_memory;
				break;
			default:
				typeId = R.string.location_nonstandard;
				break;
			}
			
			if (appFolder.getOrder() == null) {
				return resources.getString(typeId);
			} else {
				return resources.getString(typeId)+" "+appFolder.getOrder();
			}
		}
	}
	
	/**
	 * The wildcards_info layout is filled with the delimiter "|" and the tags "&bar;" and
	 * "&space;". Each description is a formatted string resource, with the tag and "|" substituted
	 * into its placeholders. The OK button has a null listener, so it only dismisses the dialog.
	 */
	public static Dialog createSearchHelpDialog(Context context) {
		
		View layout = LayoutInflater.from(context).inflate(R.layout.wildcards_info,null);
		
		((TextView)layout.findViewById(R.id.textViewDelimitation)).setText("|");
		((TextView)layout.findViewById(R.id.textViewDelimitationDesc)).setText(context.getResources().getString(R.string.search_expression_wildcard_delimitation, "|"));
		((TextView)layout.findViewById(R.id.textViewBar)).setText("&bar;");
		((TextView)layout.findViewById(R.id.textViewBarDesc)).setText(context.getResources().getString(R.string.search_expression_tag_bar,"&bar;","|"));
		((TextView)layout.findViewById(R.id.textViewSpace)).setText("&space;");
		((TextView)layout.findViewById(R.id.textViewSpaceDesc)).setText(context.getResources().getString(R.string.search_expression_tag_space,"&space;","|"));
		
		return new AlertDialog.Builder(context)
		   		.setIcon(new ShapeDrawable())
		   		.setTitle(R.string.menu_help)
		   		.setView(layout)
		   		.setPositiveButton(R.string.alert_dialog_ok, null)
				.setCancelable(true)
		   		.create();
	}
	
	public static void actualizeScrollButtonsForComponent(boolean visible, View buttonScrollUp, View buttonScrollDown, Context context) {
		// When not visible, the method returns at once and the buttons' existing backgrounds stay
		// as they are.
		if (!visible) {
			return;
		}

		TextView textView = null;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// title_row is inflated only to read the default text color of textView2, so the arrows
		// match the title bar's colors.
		View titlesBarView = inflater.inflate(R.layout.title_row, null);
		textView = (TextView) titlesBarView.findViewById(R.id.textView2);

		int textColor;
		int backgroundColor;
		if (textView != null) {
			textColor = textView.getTextColors().getDefaultColor();
			
			int textRed = Color.red(textColor);
			int textGreen = Color.green(textColor);
			int textBlue = Color.blue(textColor);
			int textMaxColor = Math.max(Math.max(textRed, textGreen), textBlue);
			// light text gets a black background, dark text a white one
			int textMiddleColor = (textMaxColor + textRed + textGreen + textBlue) / 4;
			if (textMiddleColor > 127) {
				backgroundColor = Color.argb(255, 0, 0, 0);
			} else {
				backgroundColor = Color.argb(255, 255, 255, 255);
			}
			
		} else {
			// Fallback when the layout has no textView2: white arrows on black.
			textColor = Color.argb(255, 255, 255, 255);
			backgroundColor = Color.argb(255, 0, 0, 0);
		}
		
		actualizeScrollButtons(visible, buttonScrollUp, buttonScrollDown, textColor, backgroundColor, context);
	
	}
	
	public static void actualizeScrollButtons(boolean visible, View buttonScrollUp, View buttonScrollDown, int textColor, int backgroundColor, Context context) {
		if (!visible) {
			return;
		}

		// Alpha out of 255: 229 (about 90% opaque) while pressed or selected, and 127 (about 50%)
		// while only enabled.
		int fillTransparency = 229;
		int secondaryTransparency = 127;

		int primaryColor = backgroundColor;//suppose that backgroundColor is primary
		int secondaryColor = textColor;//suppose that textColor is secondary
		
		// arrow direction 0 for the up button
		ArrowDrawable arrowDrawable = new ArrowDrawable(primaryColor, secondaryColor, ArrowDrawable.ARROW_UP);
		// Each button gets its own drawable instances, so an alpha set for one button's state does
		// not carry over to the other button.
		StateListDrawable scrollButtonBackground = new ScrollStateList(fillTransparency, secondaryTransparency);
		// An empty state set matches every state, so the arrow is always drawn. Only its alpha
		// changes, through onStateChange.
		scrollButtonBackground.addState(new int[]{}, arrowDrawable);
		buttonScrollUp.setBackground(scrollButtonBackground);

		// arrow direction 1 for the down button
		arrowDrawable = new ArrowDrawable(primaryColor, secondaryColor, ArrowDrawable.ARROW_DOWN);
		scrollButtonBackground = new ScrollStateList(fillTransparency, secondaryTransparency);
		scrollButtonBackground.addState(new int[]{}, arrowDrawable);
		buttonScrollDown.setBackground(scrollButtonBackground);

	}
	
	/**
	 * This state list drawable for scrolling buttons sets alpha to background 
	 * image drawables.
	 */
	private static class ScrollStateList extends StateListDrawable {
		
		/**
		 * Alpha applied when the state set contains pressed or selected.
		 */
		private final int pressedTrasparency;
		/**
		 * Alpha applied when the state set contains enabled.
		 */
		private final int enabledTrasparency;
		
		private ScrollStateList (int pressedTrasparency, int enabledTrasparency) {
			super();
			this.pressedTrasparency = pressedTrasparency;
			this.enabledTrasparency = enabledTrasparency;
		}
		
		@Override
		protected boolean onStateChange(int[] stateSet) {
			
			// Each matching entry sets the alpha, so when several match, the one listed last in
			// stateSet decides. If none match, the alpha from the previous change is kept.
			for (int state : stateSet) {
				if (state == android.R.attr.state_pressed || state == android.R.attr.state_selected) {
					setAlpha(pressedTrasparency);
				} else if (state == android.R.attr.state_enabled) {
					setAlpha(enabledTrasparency);
				}
			}
			
			// The superclass picks the drawable for the new state and reports whether it changed.
			return super.onStateChange(stateSet);
		}
		
	}

	/**
	 * Calculates current fast scroll state.<br />
	 * Fast scroll is when a list view is in {@link AbsListView.OnScrollListener#SCROLL_STATE_FLING} mode.
	 * This typicaly happens when the user hard scroll up or down inside somehow list and the list thereafter scrolling without another user interactions. 
	 */
	public static class OnFastScrollListener implements AbsListView.OnScrollListener {

		/**
		 * Scrolling up because the first visible view is &lt;= previous first visible view)
		 */
		private static final int FAST_SCROLL_UP = 0;

		/**
		 * Scrolling down because the first visible view is &gt; previous first visible view)
		 */
		private static final int FAST_SCROLL_DOWN = 1;

		/**
		 * The scrolling state is not active and cannot be determined
		 */
		private static final int FAST_SCROLL_OFF = 2;

		/**
		 * Transient state after entering {@link AbsListView.OnScrollListener#SCROLL_STATE_FLING} before the direction is known
		 */
		private static final int FAST_SCROLL_START = 3;

		/**
		 * The first visible position at the last processed change. onScroll compares it with the
		 * new position to find the direction.
		 */
		private int previousFirstVisibleItem = 0;
		/**
		 * Set when a fling begins. onScroll measures the elapsed time from it to hold back the
		 * buttons for the first 200 ms.
		 */
		private long startTime = 0;
		/**
		 * Holds one of the FAST_SCROLL_ constants. It stays OFF until a fling starts and returns
		 * to OFF on idle or when the direction reverses.
		 */
		private int fastScroll = FAST_SCROLL_OFF;
		private View buttonScrollUp;
		private View buttonScrollDown;
		
		/**
		 * The buttons are only switched between VISIBLE and INVISIBLE here. Their look comes from
		 * actualizeScrollButtons.
		 */
		public OnFastScrollListener(View buttonScrollUp, View buttonScrollDown) {
			super();
			this.buttonScrollUp = buttonScrollUp;
			this.buttonScrollDown = buttonScrollDown;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A touch-scroll state falls to default and changes nothing, so tracking that began
			// with a fling continues until the list goes idle.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				startTime = System.currentTimeMillis();
				previousFirstVisibleItem = view.getFirstVisiblePosition();
				fastScroll = FAST_SCROLL_START;
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				buttonScrollUp.setVisibility(View.INVISIBLE);
				buttonScrollDown.setVisibility(View.INVISIBLE);

				fastScroll = FAST_SCROLL_OFF;
				break;

			default:
				break;
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// Nothing happens outside a fling, or while the same item stays first, so scrolling by
			// pixels within one top item is ignored.
			if (fastScroll != FAST_SCROLL_OFF && previousFirstVisibleItem != firstVisibleItem) {

				long time = System.currentTimeMillis() - startTime;
				
				int directionChangedBy;
				// Equal positions cannot reach this point because of the guard above, so this
				// branch means the first item index went down, toward the top of the list.
				if (previousFirstVisibleItem >= firstVisibleItem) {
					directionChangedBy = FAST_SCROLL_UP;
				} else {
					directionChangedBy = FAST_SCROLL_DOWN;
				}

				previousFirstVisibleItem = firstVisibleItem;

				// In UP or DOWN, a reversal hides that button and switches tracking off until the
				// next fling. Continuing in the same direction changes nothing.
				switch (fastScroll) {
				case FAST_SCROLL_UP:
					if (directionChangedBy != FAST_SCROLL_UP) {
						fastScroll = FAST_SCROLL_OFF;
						buttonScrollUp.setVisibility(View.INVISIBLE);
					}
					break;
				case FAST_SCROLL_DOWN:
					if (directionChangedBy != FAST_SCROLL_DOWN) {
						fastScroll = FAST_SCROLL_OFF;
						buttonScrollDown.setVisibility(View.INVISIBLE);
					}
					break;
				case FAST_SCROLL_START:
					if (directionChangedBy == FAST_SCROLL_UP) {
						buttonScrollDown.setVisibility(View.INVISIBLE);
					} else {
						buttonScrollUp.setVisibility(View.INVISIBLE);
					}
					// Before 200 ms the state stays START, so a later change decides the
					// direction. Example: a fling starts at item 10; at 150 ms item 8 hides the
					// down button; at 250 ms item 6 switches to UP and shows the up button.
					if (time < 200) {
						break;
					}
					if (directionChangedBy == FAST_SCROLL_UP) {
						fastScroll = FAST_SCROLL_UP;
						buttonScrollUp.setVisibility(View.VISIBLE);
					} else {
						fastScroll = FAST_SCROLL_DOWN;
						buttonScrollDown.setVisibility(View.VISIBLE);
					}

					break;

				}
			}
		}

	}
	
}
