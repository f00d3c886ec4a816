package sk.sysara.matej.bible.gui;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.drawable.CheckBoxDrawable;
import sk.sysara.matej.bible.base.utilities.HighlightableAdpater;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.ParallelBibles;
import sk.sysara.matej.bible.core.SelectionUtil;

public class BibleViewActivity extends BaseListActivity {

	/**
	 * An unspecified spec with size 0 lets a view report its natural size in that dimension.
	 */
	private static final int MEASURE_SPEC_UNBOUND = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

	// preferences
	private LoadedPreferences loadedPreferences = new LoadedPreferences();

	private boolean collapseEmptyParallelBibles = true;
	private int activityMode = 1; // (1 - read, 2 - multi selection)


	// data and helper components
	private BibleNavigator navigator;

	private VerseArrayAdapter adapter;
	private int selectionId;

	// layout and views
	private ListView listView;

	private LinearLayout parallelBibleBarLayout;
	private View footerView;

	private static class LoadedPreferences {
		private int bodyBgColor;
		private int bodyBgColorSel;
		private int bodyTextColor;
		private int bodyTextColorSel;
		private int bodyTextSize;
		private int bodyTextStyle;
		private boolean bodyShowTitles;
		private int bodyTitlesTextColor;
		private int bodyTitlesTextColorSel;
		private float bodyTitlesTextSizeRatio;
		private int bodyTitlesTextStyle;
		private int bodyTitlesAlignment;
		private boolean bodyShowRefsText;
		private int bodyRefsMaxShown;
		private int bodyRefsTextColor;
		private int bodyRefsTextColorSel;
		private float bodyRefsTextSizeRatio;
		private int bodyRefsTextStyle;
		private boolean bodyRefsExpandable;
		private float bodyRefsExpandedTextSizeRatio;
		private int bodyRefsExpandedTextStyle;
		private boolean bodyShowNotes;
		private int bodyNotesTextColor;
		private int bodyNotesTextColorSel;
		private float bodyNotesTextSizeRatio;
		private int bodyNotesTextStyle;
		private boolean bodyNotesFolding;
		private boolean bodyNotesColorComposition;
		private boolean bodyShowTagsText;
		private boolean bodyTagsColorComposition;
		private int bodyTagsTextColor;
		private int bodyTagsTextColorSel;
		private float bodyTagsTextSizeRatio;
		private int bodyTagsTextStyle;
		private float bodyParallelTextColumnWidthRatio;
		private float bodyParallelTextTextSizeRatio;
		private int bodyParallelTextTextColor;
		private int bodyParallelTextTextColorSel;
		private int bodyParallelTextTextStyle;
		private boolean showScrollButton;

		private int navBarBgColor;
		private int navBarBgColorSel;
		private int navBarGradientColor;
		private int navBarGradientIntensity;
		private int navBarTextColor;
		private int navBarTextColorSel;
		private int navBarLineColor;
		private int navBarTextSize;
		private int navBarTextStyle;

		private float tabsBarWidth;
		private int firstItemOffset;
		private int lastItemOffset;
		private int tabsTextSize;

		private boolean componentBookmarksEnabled;
		private boolean componentCrossRefsSystemEnabled;
		private boolean componentTitlesEnabled;
		private boolean componentNotesEnabled;
		private boolean componentTagsEnabled;
	}

	private enum NavigatorFormat {
		LARGE, MEDIUM, SMALL
	}

	private static class ViewHolder {
		private View verseRow;
		private TextView tVerse;
		private TextView tVersePBS[];

		private TextView textViewTitle;
		private CheckBox checkBox;

		private FrameLayout shadow;
		private int mainBibleIndex;
	}

	private class VerseArrayAdapter extends HighlightableAdpater<BibleNavigator.VerseData, SearchMatcher, SearchMatcher> {
		private long lastClick;
		private SelectionUtil selectionUtil = new SelectionUtil();

		private VerseArrayAdapter(List<BibleNavigator.VerseData> values, CharSequence constraint) {
			// The row layout is fixed when the adapter is built, so a later change of activityMode
			// needs a new adapter.
			super(BibleViewActivity.this, activityMode == 1 ? R.layout.verse_row : R.layout.verse_row_checkbox, values, constraint);
		}

		@Override
		protected View initialPopulateView(int position, BibleNavigator.VerseData verseData, View rowView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.verseRow = (View) rowView.findViewById(R.id.verseRow);
			viewHolder.tVerse = (TextView) rowView.findViewById(R.id.textViewVerse);
			viewHolder.textViewTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
			viewHolder.shadow = (FrameLayout) rowView.findViewById(R.id.textViewShadow);
			int paddingH = getResources().getDimensionPixelSize(R.dimen.contentPaddingTextH);
			// This is 1dp converted to pixels for the current display density.
			int paddingV = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
			viewHolder.tVerse.setPadding(0, paddingV, 0, paddingV);
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewHolder.tVerse.getLayoutParams();
			// This left margin applies to the single-column form. prepareViewForParallelBibles
			// rebuilds the margins once columns exist.
			layoutParams.setMargins(paddingH, 0, 0, 0);
			viewHolder.tVerse.setLayoutParams(layoutParams);

			rowView.setTag(viewHolder);

			return rowView;
		}

		protected void prepareViewForParallelBibles(ParallelBibles parallelBibles, View rowView) {
			// get holder pattern from view
			ViewHolder viewHolder = (ViewHolder) rowView.getTag();

			// get current view
			TextView[] currentFields = viewHolder.tVersePBS;
			// Subtract the trailing column so the count compares directly with the number of
			// parallel bibles.
			final int currentFieldCount = currentFields != null ? currentFields.length - 1 : 0;

			// if parallel bibles are enabled and not in tabs-only mode, count parallel bibles
			final int newFieldCount = parallelBibles.isEnabled() && !parallelBibles.isOnlyTabsMode() ? parallelBibles.getCount() : 0;

			final int newMainBibleIndex = parallelBibles.isEnabled() && !parallelBibles.isOnlyTabsMode() ? parallelBibles.getMainBiblePosition() : 0;

			if (newFieldCount != currentFieldCount || newMainBibleIndex != viewHolder.mainBibleIndex) {
				int paddingH = getResources().getDimensionPixelSize(R.dimen.contentPaddingTextH);

				// The else branch runs only when switching from some parallel fields to none.
				if (newFieldCount != 0 || currentFieldCount <= 0) {
					// set views for new number of fields
					float unit1px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
					int paddingV = (int) unit1px;
					int paddingLeftFields = paddingH + (int) (unit1px * 3.5f);

					LinearLayout layout;
					// A view can have only one parent, so tVerse must leave its original parent
					// before the horizontal container adopts it.
					if (newFieldCount > 0 && currentFieldCount == 0) {
						// create container but before save layout from where is tVerse held
						ViewGroup vgp = (ViewGroup) viewHolder.tVerse.getParent();
						vgp.removeView(viewHolder.tVerse);
						layout = new LinearLayout(getContext());
						layout.setOrientation(LinearLayout.HORIZONTAL);
						// Columns align at the top rather than at the baseline, so the text-size
						// difference is offset with top margins in populateView.
						layout.setBaselineAligned(false);
						// Width 0 lets weights alone divide the row width.
						layout.addView(viewHolder.tVerse, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
						vgp.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					} else
						layout = (LinearLayout) viewHolder.tVerse.getParent();
					// The row needs one child for the main text, one per parallel bible and one
					// trailing column.
					while (layout.getChildCount() > 1 + 1 + newFieldCount)
						layout.removeViewAt(0);
					while (layout.getChildCount() < 1 + 1 + newFieldCount)
						layout.addView(new TextView(getContext()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));

					// The array holds one field fewer than the row's children because one child is
					// tVerse. Its last slot is the narrow trailing column, not a parallel bible.
					viewHolder.tVersePBS = new TextView[newFieldCount + 1];
					for (int i = 0; i < layout.getChildCount(); i++) {
						TextView f = (TextView) layout.getChildAt(i);
						f.setPadding(0, paddingV, 0, paddingV);
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) f.getLayoutParams();
						layoutParams.setMargins(i == 0 ? paddingH : paddingLeftFields, 0, 0, 0); // first column gets padding H
						layoutParams.weight = 1;
						layoutParams.width = 0;
						// The child at the main bible index becomes tVerse, and the others shift
						// down past it. For example, with 2 parallel bibles and main index 1,
						// child 1 is tVerse, children 0 and 2 become tVersePBS[0] and [1], and
						// child 3 becomes tVersePBS[2], the trailing column.
						if (i == newMainBibleIndex)
							viewHolder.tVerse = f;
						else
							viewHolder.tVersePBS[i > newMainBibleIndex ? i - 1 : i] = f;
						f.setLayoutParams(layoutParams);
					}
				} else {
					// remove not needed fields
					ViewGroup vgp = (ViewGroup) viewHolder.tVersePBS[0].getParent().getParent(); // parents
					vgp.removeView((ViewGroup) viewHolder.tVersePBS[0].getParent());
					((ViewGroup) viewHolder.tVerse.getParent()).removeView(viewHolder.tVerse);
					ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(paddingH, 0, 0, 0);
					vgp.addView(viewHolder.tVerse, layoutParams);
					viewHolder.tVersePBS = null;
				}
			}
			// set column widths
			if (viewHolder.tVersePBS != null && viewHolder.tVersePBS.length > 0) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.tVerse.getLayoutParams();
				// Parallel columns keep weight 1, so the main column's share is the inverse of the
				// ratio. For example, a ratio of 0.5 gives weight 2, making the main column twice
				// as wide as each parallel column.
				layoutParams.weight = 1 / loadedPreferences.bodyParallelTextColumnWidthRatio;
				layoutParams.width = 0;
				viewHolder.tVerse.setLayoutParams(layoutParams);
				viewHolder.tVerse.setVisibility(View.VISIBLE);
				layoutParams = (LinearLayout.LayoutParams) viewHolder.tVersePBS[viewHolder.tVersePBS.length - 1].getLayoutParams();
				layoutParams.weight = 0;
				// The trailing column has weight 0 and a fixed pixel width, so it takes no part in
				// splitting the remaining space.
				layoutParams.width = getResources().getDimensionPixelSize(R.dimen.textSizeMediumS) + getResources().getDimensionPixelSize(R.dimen.contentPaddingTextV) * 3;
				viewHolder.tVersePBS[viewHolder.tVersePBS.length - 1].setLayoutParams(layoutParams);
			}
			// This is stored last so the next call can detect a change of main bible index and
			// rebuild.
			viewHolder.mainBibleIndex = parallelBibles.isEnabled() && !parallelBibles.isOnlyTabsMode() ? parallelBibles.getMainBiblePosition() : 0;
		}

		@Override
		protected View populateView(int position, BibleNavigator.VerseData verseData, View rowView, ViewGroup parent) {
			// A null item leaves the row untouched.
			if (verseData != null) {
				int currentBook = verseData.getVerse().getBook();
				int currentChapter = verseData.getVerse().getChapter();
				int currentVerse = verseData.getVerse().getVerse();

				// prepare parallel bibles
				prepareViewForParallelBibles(navigator.getParallelBibles(), rowView);

				// populate view
				ViewHolder viewHolder = (ViewHolder) rowView.getTag();

				int colorSel = loadedPreferences.bodyBgColorSel;
				ColorDrawable colorDrawableSel = new ColorDrawable(colorSel);

				int color = loadedPreferences.bodyBgColor;
				ColorDrawable colorDrawable = new ColorDrawable(color);

				StateListDrawable rowBackground = new StateListDrawable();
				// The first matching state wins, so the empty default state must stay last. The
				// same order applies to the color state lists below.
				rowBackground.addState(new int[] { android.R.attr.state_pressed }, colorDrawableSel);
				rowBackground.addState(new int[] { android.R.attr.state_focused }, colorDrawableSel);
				rowBackground.addState(new int[] {}, colorDrawable);

				viewHolder.verseRow.setBackground(rowBackground);

				ColorStateList textViewColorsWhiteBlack = new ColorStateList(new int[][] {
						new int[] { android.R.attr.state_pressed },
						new int[] { android.R.attr.state_focused },
						new int[] {} },
						new int[] {
								loadedPreferences.bodyTextColorSel,
								loadedPreferences.bodyTextColorSel,
								loadedPreferences.bodyTextColor });
				viewHolder.tVerse.setTextColor(textViewColorsWhiteBlack);

				if (viewHolder.tVersePBS != null && viewHolder.tVersePBS.length != 0) {
					// Only one of the two margins is ever non-zero: whichever text is smaller is
					// pushed down by the size difference. For example, parallel text of 18 and
					// main text of 16 gives the main column a 2 top margin and the parallel
					// columns 0.
					int justifyMargin = Math.max(getTextSize(loadedPreferences.bodyParallelTextTextSizeRatio) - getTextSize(1), 0);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.tVerse.getLayoutParams();
					if (lp.topMargin != justifyMargin) {
						lp.topMargin = justifyMargin;
						viewHolder.tVerse.setLayoutParams(lp);
					}
				}

				SpannableStringBuilder sSB = new SpannableStringBuilder();
				createTextSpans(sSB, 1, verseData, "\t" + verseData.getVerse().getVerse() + ".  ", loadedPreferences.bodyTextStyle, textViewColorsWhiteBlack,
						loadedPreferences.bodyNotesTextStyle, loadedPreferences.bodyNotesTextColor, loadedPreferences.bodyNotesTextColorSel);
				// add references

				if (navigator.hasCrossReferenceSystem() && loadedPreferences.bodyShowRefsText && loadedPreferences.componentCrossRefsSystemEnabled
						&& verseData.getReferences() != null) {
					appendRefsSpans(sSB, verseData, textViewColorsWhiteBlack);
				}

				if (loadedPreferences.bodyShowTagsText && loadedPreferences.componentTagsEnabled
						&& navigator.getTagManager() != null && navigator.getTagManager().containsActiveTag(verseData.getVerse().getTagBlocks())) {
					appendTagsSpans(sSB, verseData);
				}

				viewHolder.tVerse.setText(sSB, TextView.BufferType.SPANNABLE);

				ParallelBibles parallelBibles = navigator.getParallelBibles();
				// When this holds, prepareViewForParallelBibles has already created tVersePBS.
				if (parallelBibles.isEnabled() && !parallelBibles.isOnlyTabsMode() && parallelBibles.getCount() != 0) {
					int[] states = new int[] { android.R.attr.state_pressed };
					int[] statesFoc = new int[] { android.R.attr.state_focused };
					int[] none = new int[] {};
					int[][] states2 = new int[][] { states, statesFoc, none };
					int[] colors = new int[] {
							loadedPreferences.bodyParallelTextTextColorSel,
							loadedPreferences.bodyParallelTextTextColorSel,
							loadedPreferences.bodyParallelTextTextColor
					};
					ColorStateList textViewColorsPBS = new ColorStateList(states2, colors);

					int parallelJustifyMargin = Math.max(getTextSize(1) - getTextSize(loadedPreferences.bodyParallelTextTextSizeRatio), 0);

					// This loop also visits the trailing column, where parallelBible is null.
					for (int i = 0; i < viewHolder.tVersePBS.length; i++) {
						ParallelBibles.ParallelBible parallelBible = i < parallelBibles.getCount() ? parallelBibles.getParallelBible(i) : null;

						// A parallel column shows unless collapsing is on and its bible lacks the
						// current book. The trailing column shows only when collapsing is on and
						// at least one parallel bible lacks the book.
						viewHolder.tVersePBS[i].setVisibility(
								parallelBible != null && (!collapseEmptyParallelBibles || parallelBible.hasBookFor(currentBook)) ||
										parallelBible == null && collapseEmptyParallelBibles && parallelBibles.getCountParallelBiblesHasNotBook(currentBook) != 0 ?
										View.VISIBLE : View.GONE);
						viewHolder.tVersePBS[i].setTextColor(textViewColorsPBS);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.tVersePBS[i].getLayoutParams();
						if (lp.topMargin != parallelJustifyMargin) {
							lp.topMargin = parallelJustifyMargin;
							viewHolder.tVersePBS[i].setLayoutParams(lp);
						}

						// Parallel verses are looked up by the bible's id, not by column position.
						List<BibleNavigator.VerseData> parallelVerse = parallelBible != null ? verseData.getParallelVerse().get(parallelBible.getBi().getId())
								: null;

						if (parallelVerse != null && !parallelVerse.isEmpty()) {
							SpannableStringBuilder sSBPBS = new SpannableStringBuilder();
							for (int vI = 0; vI < parallelVerse.size(); vI++) {
								BibleNavigator.VerseData vD = parallelVerse.get(vI);

								if (vI != 0) {
									sSBPBS.append("\n");
									// At most 10 verses are written. The 11th starts a new line
									// holding only "...".
									if (vI >= 10) { // Just limit it to 10 verses
										sSBPBS.append("...");
										break;
									}
								}
								// The chapter is prefixed only when it differs from the current
								// one. The verse number is dropped only for a single matching
								// verse. For example, at 3:16 a lone 3:16 gets just "\t", while
								// 4:1 gets "\t4: 1.  ".
								String preVerseRef = "\t" + (vD.getVerse().getChapter() != currentChapter ? vD.getVerse().getChapter() + ": " : "")
										+ (vD.getVerse().getChapter() == currentChapter && vD.getVerse().getVerse() == currentVerse && parallelVerse.size() <= 1 ? ""
												: vD.getVerse().getVerse() + ".  ");

								createTextSpans(sSBPBS, loadedPreferences.bodyParallelTextTextSizeRatio, vD, preVerseRef,
										loadedPreferences.bodyParallelTextTextStyle, textViewColorsPBS, loadedPreferences.bodyParallelTextTextStyle,
										loadedPreferences.bodyParallelTextTextColor, loadedPreferences.bodyParallelTextTextColor);
							}
							viewHolder.tVersePBS[i].setText(sSBPBS, TextView.BufferType.SPANNABLE);
						} else {
							// Clearing the text is needed because recycled rows would otherwise
							// keep the previous verse's parallel text.
							viewHolder.tVersePBS[i].setText("", TextView.BufferType.SPANNABLE);
						}
					}
				}

				// add title if needed
				if (loadedPreferences.bodyShowTitles && loadedPreferences.componentTitlesEnabled) {
					if (verseData.getTitle() != null && verseData.getTitle().getText().length() != 0) {
						viewHolder.textViewTitle.setGravity(loadedPreferences.bodyTitlesAlignment);
						viewHolder.textViewTitle.setTypeface(Typeface.DEFAULT, loadedPreferences.bodyTitlesTextStyle);
						// The result is truncated to an int. For example, 16 × 1.25 gives 20.
						int textSizeIn = (int) (loadedPreferences.bodyTextSize * loadedPreferences.bodyTitlesTextSizeRatio);
						viewHolder.textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, trimTextSizeSP(textSizeIn));

						ColorStateList textViewTitleColors = new ColorStateList(new int[][] {
								new int[] { android.R.attr.state_pressed },
								new int[] { android.R.attr.state_focused },
								new int[] {} },
								new int[] {
										loadedPreferences.bodyTitlesTextColorSel,
										loadedPreferences.bodyTitlesTextColorSel,
										loadedPreferences.bodyTitlesTextColor });
						viewHolder.textViewTitle.setTextColor(textViewTitleColors);
						viewHolder.textViewTitle.setVisibility(View.VISIBLE);
						viewHolder.textViewTitle.setText(verseData.getTitle().getText());
					} else {
						viewHolder.textViewTitle.setVisibility(View.GONE);
					}
				} else {
					viewHolder.textViewTitle.setVisibility(View.GONE);
				}

				if (activityMode == 2) {
					int startColor = loadedPreferences.bodyBgColor;
					// The gradient fades from fully transparent to the opaque background color.
					// When pressed or focused, the selected-color gradient is layered over it.
					GradientDrawable colorDrawableSelStartSelected = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
							Color.argb(0, 0, 0, 0),
							Color.argb(0, Color.red(startColor), Color.green(startColor), Color.blue(startColor)),
							startColor });
					int endColor = loadedPreferences.bodyBgColorSel;
					GradientDrawable colorDrawableSelEndSelected = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
							Color.argb(0, 0, 0, 0),
							Color.argb(0, Color.red(endColor), Color.green(endColor), Color.blue(endColor)),
							endColor });
					Drawable[] layers = new Drawable[] { colorDrawableSelStartSelected, colorDrawableSelEndSelected };
					LayerDrawable layerDrawableSelSelected = new LayerDrawable(layers);
					StateListDrawable stateListDrawableSelStart = new StateListDrawable();
					stateListDrawableSelStart.addState(new int[] { android.R.attr.state_pressed }, layerDrawableSelSelected);
					stateListDrawableSelStart.addState(new int[] { android.R.attr.state_focused }, layerDrawableSelSelected);
					stateListDrawableSelStart.addState(new int[] {}, colorDrawableSelStartSelected);
					viewHolder.shadow.setForeground(stateListDrawableSelStart);

					Drawable drawable = CheckBoxDrawable.getSelectorDrawable(loadedPreferences.bodyTextColor, loadedPreferences.bodyTextColor,
							loadedPreferences.bodyBgColor, loadedPreferences.bodyTextColorSel, loadedPreferences.bodyTextColorSel,
							loadedPreferences.bodyBgColorSel,
							loadedPreferences.bodyTextColor, loadedPreferences.bodyTextColor, loadedPreferences.bodyBgColor, 0, 0, null);
					// The checkbox background is drawn partly transparent, at 162 of 255.
					drawable.setAlpha(162);
					viewHolder.checkBox.setBackground(drawable);
					// Recycled rows keep their previous check state, so it is always reset from
					// the navigator's selection.
					viewHolder.checkBox.setChecked(navigator.isSelected(selectionId, verseData.getPosition()));
				}

				// The footer is sized so the last row can scroll up to the top of the list. For
				// example, a list height of 1000 and a row height of 150 give 850. It is never
				// smaller than the parallel bible bar while that bar is visible.
				if (position == adapter.getCount() - 1) {
					// The row may not be laid out yet, so it is measured at the list's exact width
					// with unbounded height to get its natural height.
					rowView.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY), MEASURE_SPEC_UNBOUND);
					int h = listView.getHeight() - rowView.getMeasuredHeight();
					footerView
							.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(h,
									parallelBibleBarLayout.getVisibility() == View.VISIBLE ? parallelBibleBarLayout.getHeight() : 0)));

				}
			}
			return rowView;
		}
	}
}
