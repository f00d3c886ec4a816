package sk.sysara.matej.bible.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.utilities.ColorUtils;
import sk.sysara.matej.bible.base.widget.DynamicListView;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.ParallelBibles;
import sk.sysara.matej.bible.core.interfaces.LoadChapterListener;
import sk.sysara.matej.bible.gui.widget.NavigatorBarView;

public class BibleViewActivity extends BaseListActivity
{

	/**
	 * Translation instance controlling actual chapter, book and Bible that is viewed
	 */
	private BibleNavigator navigator;
	/**
	 * Array adapter used for displaying actual list with Bible verses of chapter that is controlled by {@link #navigator}.
	 *
	 * @see #setEmptyAdapterForList()
	 * @see BibleNavigator#getActualChapter()
	 */
	private VerseArrayAdapter adapter;
	/**
	 * Saved state of {@link #navigator} that was used the last time when {@link #adapter} was filled.
	 * It is used for the check if {@link #adapter} is actual each time when user returns to this activity.
	 *
	 * @see BibleNavigator#getState()
	 */
	private int biblenavigatorState;
	/**
	 * Listener registered at {@link #navigator} for loading of chapters.
	 */
	private LoadChapterListener loadChapterListener;
	/**
	 * Identifier of the selection of verses used by this activity.
	 */
	private int selectionId;

	//controls
	/**
	 * Holds view that is used for displaying header of activity.
	 */
	private View headerView;
	/**
	 * Navigator bar view.
	 */
	private NavigatorBarView navBarView;
	/**
	 * Holds {@link ListView} that displays actual chapter of actual Bible and actual book.
	 */
	private ListView listView;
	/**
	 * Holds {@link TextView} that displays actual book's name.
	 */
	private TextView tvBookSelection;
	/**
	 * Holds {@link TextView} that displays actual chapter's number and total number of verses in actual chapter.
	 */
	private TextView tvChapterSelection;
	/**
	 * Holds {@link LinearLayout} which contains parallel text views.
	 */
	private LinearLayout parallelBibleBarLayout;
	/**
	 * Shared preferences with global parameters.
	 */
	private SharedPreferences preferences;
	/**
	 * List of opened tabs.
	 */
	private DynamicListView tabsList;
	/**
	 * Updates width of the tabs panel.
	 */
	private Runnable updateTabsWidth;
	/**
	 * After BibleViewActivity is resumed {@link BibleListActivity} is started if companion bible is not found.
	 * Because after activity is started onResume() is called and since actual activity has also {@link BibleListActivity} in activity stack
	 * {@link BibleListActivity} would be started again this flag is used to avoid that.
	 */
	private boolean startBibleListOnResume = true;
	/**
	 * Flag indicating if navigator is opened or not. It is used to avoid opening it multiple times.
	 */
	private boolean openNavigator = false;
	/**
	 * Class holding all parameters (preferences) that are loaded when activity is created and are not changed and are used very often.
	 * We are avoiding extracting parameters from SharedPreferences each time they are needed.
	 *
	 * @see #preferences
	 */
	private LoadedPreferences loadedPreferences = new LoadedPreferences();
	/**
	 * Format in which actual chapter is displayed in navigator bar and header.
	 */
	private NavigatorFormat navigatorFormat = NavigatorFormat.LARGE;
	/**
	 * Identifier of actual activity mode for BibleViewActivity.
	 */
	private int activityMode = 1;
	/**
	 * If parallel bibles are to be displayed only for active book or whether also not active books are still displayed.
	 * This variable is used in {@link #updateParallelBibleBar()}.
	 */
	private boolean collapseEmptyParallelBibles = true;

	/**
	 * Returns the adapter position the reader is taken to be at. With an empty adapter the result
	 * is -1, because the first visible position is never below count - 1.
	 */
	private int derivePositionFromListView()
	{
		int actualPosition = listView.getFirstVisiblePosition();
		if (actualPosition < adapter.getCount() - 1)
		{
			// Skipping ahead is considered only when at least three rows are visible, or when two
			// are visible and the second starts above the middle of the list.
			if (listView.getLastVisiblePosition() - actualPosition > 1 ||
				listView.getLastVisiblePosition() - actualPosition == 1 && (listView.getHeight() / 2 > listView.getChildAt(1).getTop()))
			{
				View child = listView.getChildAt(0);
				// The first row is skipped only when its visible part ends above firstItemOffset
				// and is less than 40% of its verse text height. For example, a bottom at 30 px
				// with a 100 px verse is under the 40 px limit.
				if (child != null &&
					child.getBottom() < loadedPreferences.firstItemOffset &&
					child.getBottom() < (double) ((ViewHolder) child.getTag()).tVerse.getHeight() * 0.4)
				{
					actualPosition = actualPosition + 1;
				}
			}
		}
		else
		{
			// If the first visible row is the last item or beyond, the result is clamped to the
			// last adapter position.
			actualPosition = adapter.getCount() - 1;
		}

		return actualPosition;
	}

	/**
	 * Open navigator activity {@link NavigatorListActivity}.
	 */
	private void openNavigator()
	{
		// Guards against starting the navigator activity repeatedly until the flag is cleared
		// again.
		if (openNavigator)
		{
			return;
		}
		openNavigator = true;
		//Start NavigatorListActivity => result code for processing is 2
		startActivityForResult(new Intent(this, NavigatorListActivity.class), 2);
		//Use navigator open no slide animation
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * True if filter is displayed in layout
	 */
	private boolean showFilter = false;

	/**
	 * First initialization of filter. Set the correct its layout, i.e. hidden or displayed depending on if user had it displayed on last run.
	 * Then based on what action was called. If with extras when we don't care if it is hidden or not (probably) then just fill it with text that was
	 * passed in extra otherwise take its last filter contents.
	 *
	 * @param intent Intent to check if we just started activity or we switched apps or something and Android restarted activity after back button press.
	 * @param bundle Used when onSaveInstanceState() was called to determine if filter was showed or not and what contents it has
	 */
	private void initializeFilter(Intent intent, Bundle bundle)
	{
		//First time after activity was created
		if (bundle == null)
		{
			//noinspection RedundantConditionalExpression
			showFilter = intent == null ? false : intent.getBooleanExtra("key_show_filter", false) ? true : false;
			if (intent != null)
			{
				// A missing extra clears the filter text. A null intent leaves it as it is.
				navBarView.getEditTextFilter().setText(intent.hasExtra("key_filter_text") ? intent.getStringExtra("key_filter_text") : "");
			}
			if (showFilter)
			{
				showFilter();
			}
			else
			{
				hideFilter();
			}
		}
		else
		{
			showFilter = bundle.getBoolean("key_show_filter", false);
			//set filter text and cursor
			navBarView.getEditTextFilter().setText(bundle.getString("key_filter_text"));
			// Must follow setText, since the saved cursor index refers to the restored text.
			navBarView.getEditTextFilter().setSelection(bundle.getInt("key_filter_text_cursor"));

			if (showFilter)
			{
				showFilter();
			}
			else
			{
				hideFilter();
			}
		}
	}

	/**
	 * Hide filter text view control and hide keyboard
	 */
	private void hideFilterWithKeyboard()
	{
		hideFilter();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(navBarView.getEditTextFilter().getWindowToken(), 0);
	}

	/**
	 * Hide filter text view without hiding keyboard
	 */
	private void hideFilter()
	{
		showFilter = false;

		navBarView.setFilterLayout(showFilter);
	}

	/**
	 * Show filter text view control and display keyboard
	 */
	private void showFilterWithKeyboard()
	{
		showFilter();

		// Focus is requested first, because the soft keyboard is shown for the focused view.
		navBarView.getEditTextFilter().requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(navBarView.getEditTextFilter(), InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Show filter text view without affecting state of keyboard.
	 * For instance it doesn't do anything with keyboard, doesn't hide or displays but keeps the same state as it was.
	 */
	private void showFilter()
	{
		showFilter = true;

		navBarView.setFilterLayout(showFilter);
	}

	/**
	 * True if tabs panel is displayed
	 */
	private boolean showTabs = false;

	/**
	 * <b>Instance of TabsAdapter</b>
	 * <p>
	 * Adapter for ListView of opened tabs.
	 * </p>
	 *
	 * @see TabsAdapter
	 */
	private TabsAdapter tabsAdapter;

	private void showTabs()
	{
		findViewById(R.id.tabsLayout).startAnimation(new TranslateAnimation(0f, 0f, 0f, 0f));
		findViewById(R.id.tabsLayout).setVisibility(View.VISIBLE);

		updateTabsWidth.run();

		// Listening is stopped again in hideTabs, so the adapter is updated only while the panel
		// is visible.
		tabsAdapter.startListeningChanges();

		setMenuButtonImage(R.drawable.ic_action_overflow_tabs_on);
		showTabs = true;
	}

	private void hideTabs()
	{
		findViewById(R.id.tabsLayout).setVisibility(View.GONE);
		tabsAdapter.stopListeningChanges();

		setMenuButtonImage(R.drawable.ic_action_overflow_tabs_off);
		showTabs = false;
	}

	/**
	 * Scroll tabs {@link ListView} to actual opened tab.
	 */
	private void scrollToActiveTab()
	{
		final int actualFirstElement = navigator.tabManager.getOpenedTabId();

		// Scrolls only when the active tab is at or beyond either edge of the visible range.
		if (tabsList != null && (actualFirstElement <= tabsList.getFirstVisiblePosition() || actualFirstElement >= tabsList.getLastVisiblePosition()))
		{
			int lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.tabsTextSize, getResources().getDisplayMetrics());
			// Leaves one line above the tab, unless the list is shorter than four lines, in which
			// case the tab goes to the top. For example, 16sp at density 2 and font scale 1 gives
			// 32 px, so a 100 px list gets offset 0.
			tabsList.smoothScrollToPositionFromTop(actualFirstElement, lineHeight * 4 >= tabsList.getHeight() ? 0 : lineHeight, 500);
		}
	}

	/**
	 * Checks the "select all" checkbox if all verses of actual chapter are selected.
	 */
	private void updateCheckBoxAll()
	{
		navBarView.getCheckBoxAll().setChecked(navigator.isSelected(selectionId, adapter.getAllChapterPositions()));
	}

	/**
	 * Set header view visible and set it other view's properties depending on if we want to use navigator bar in compact or not.
	 *
	 * @param on true if navigator bar should be compact, false otherwise
	 */
	private void setCompactNavBar(boolean on)
	{
		headerView.setVisibility(on ? View.GONE : View.VISIBLE);
		navBarView.setCompactLayout(on);
	}

	/**
	 * Updates navigator layout with new chapter and book name
	 * updates selectionBookName, chapterNumber/verseNumber
	 */
	private void updateTitle()
	{
		// Without an open Bible nothing is updated, including the parallel bar.
		if (!navigator.isOpenBible())
		{
			return;
		}

		tvBookSelection.setText(navigator.getNameBook());

		navBarView.setBibleString(navigator.getBibleInfo().getName());
		navBarView.setBookString(navigator.getNameBook());

		// Branches follow the enum declaration order, so reordering NavigatorFormat constants
		// changes the displayed format. Case 0 shows a verse range placeholder in the header only.
		switch (navigatorFormat.ordinal())
		{
			case 0:
				tvChapterSelection.setText(navigator.getNameChapter() + ": ?-? /" + navigator.getCountVerse());
				navBarView.setChapterString(navigator.getNameChapter() + " /" + navigator.getCountVerse());
				break;
			case 1:
				tvChapterSelection.setText(navigator.getNameChapter() + " /" + navigator.getCountVerse());
				navBarView.setChapterString(navigator.getNameChapter() + " /" + navigator.getCountVerse());
				break;
			case 2:
				tvChapterSelection.setText(navigator.getNameChapter());
				navBarView.setChapterString(navigator.getNameChapter());
				break;
		}

		updateParallelBibleBar();
	}

	/**
	 * Updates texts in parallel bible bar, hides/shows etc. according to actual chapter and book.
	 */
	private void updateParallelBibleBar()
	{
		ParallelBibles parallelBibles = navigator.getParallelBibles();
		if (!navigator.isOpenBible() || !parallelBibles.isEnabled())
		{
			parallelBibleBarLayout.setVisibility(View.GONE);
			return;
		}

		parallelBibleBarLayout.setVisibility(View.VISIBLE);
		// The bar always holds one view per parallel Bible, plus one placeholder for the main
		// Bible column, plus a trailing counter view. Views are removed and inserted at index 0,
		// so the counter stays the last child.
		if (parallelBibleBarLayout.getChildCount() != parallelBibles.getCount() + 2)
		{
			//Cleanup
			while (parallelBibleBarLayout.getChildCount() > parallelBibles.getCount() + 2)
			{
				View ptv = parallelBibleBarLayout.getChildAt(0);

				// Context menu registration is paired with adding and removing the views, so
				// removed views do not stay registered.
				unregisterForContextMenu(ptv);
				parallelBibleBarLayout.removeViewAt(0);
			}
			while (parallelBibleBarLayout.getChildCount() < parallelBibles.getCount() + 2)
			{
				ParallelTextView tv = new ParallelTextView(this);
				parallelBibleBarLayout.addView(tv, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				registerForContextMenu(tv);
			}
		}

		float actualTextSize = getResources().getDimension(R.dimen.textSizeMediumS);
		int padding = getResources().getDimensionPixelSize(R.dimen.contentPaddingTextH);
		int paddingV = getResources().getDimensionPixelSize(R.dimen.contentPaddingTextV);

		// At density 2 this gives pixel = 2, cornerRadius = 8, lineWidth = 3 (3.2 truncated) and
		// margin = 7 + padding.
		float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		int cornerRadius = (int) (4 * pixel);
		//Line width is 1.6dp
		int lineWidth = (int) (1.6 * pixel);
		int margin = (int) (pixel * 3.5f) + padding;

		for (int i = 0; i < parallelBibleBarLayout.getChildCount(); i++)
		{
			GradientDrawable background = new GradientDrawable();
			background.setShape(GradientDrawable.RECTANGLE);
			// Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only
			// the top corners are rounded.
			background.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
			background.setColor(Color.argb(0xBE, 0, 0, 0));
			background.setStroke(lineWidth, ColorUtils.blend(loadedPreferences.bodyTextColor, loadedPreferences.bodyParallelTextTextColor));

			LayerDrawable background2 = new LayerDrawable(new Drawable[]{background});
			//Move the bottom stroke below the view so only top and sides are visible
			background2.setLayerInset(0, 0, 0, 0, -lineWidth - 1);

			//Text is grey when pressed or focused, white otherwise
			int[][] states = new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_focused},
				new int[]{}
			};
			int[] colors = new int[]{
				Color.LTGRAY,
				Color.LTGRAY,
				Color.WHITE
			};

			ColorStateList colorList = new ColorStateList(states, colors);

			TextView tv = (TextView) parallelBibleBarLayout.getChildAt(i);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, actualTextSize);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
			// The first child gets only the padding as its left margin. Every later child also
			// gets the extra 3.5dp gap.
			lp.setMargins(i == 0 ? padding : margin, 0, 0, 0);
			lp.gravity = Gravity.BOTTOM;
			// The main Bible slot is an invisible spacer, not GONE, so it still takes space. A
			// weight of 1 / ratio keeps it in proportion to the parallel columns. For example, a
			// ratio of 2 gives weight 0.5 against 1.
			if (i == parallelBibles.getMainBiblePosition())
			{
				lp.weight = 1f / loadedPreferences.bodyParallelTextColumnWidthRatio;
				lp.width = 0;
				tv.setVisibility(View.INVISIBLE);
				tv.setTag(null);
				tv.setText("");
			}
			else if (i == parallelBibleBarLayout.getChildCount() - 1)
			{
				lp.weight = 0f;
				// Fixed width equals the text size plus three vertical paddings. The counter gets
				// no weight.
				lp.width = (int) actualTextSize + paddingV * 3;

				int val;
				if (collapseEmptyParallelBibles)
				{
					// The counter shows how many parallel Bibles lack the current book. A value of
					// 0 hides it, and values above 9 show an ellipsis so the text fits the fixed
					// width.
					val = parallelBibles.getCountParallelBiblesHasNotBook(navigator.getBibleInfo().getActualPositionBook());
				}
				else
				{
					val = 0;
				}

				tv.setVisibility(val == 0 ? View.GONE : View.VISIBLE);
				tv.setBackground(background2);
				tv.setTextColor(colorList);
				tv.setPadding(padding, paddingV, padding, paddingV);
				tv.setTag(null);
				tv.setText(val > 9 ? "\u2026" : Integer.toString(val));
			}
			else
			{
				lp.weight = 1f;
				lp.width = 0;

				// Children after the main Bible slot are shifted by one. With main position 1,
				// child 0 maps to parallel Bible 0 and child 2 maps to parallel Bible 1.
				ParallelBibles.ParallelBible pb = parallelBibles.getParallelBible(i > parallelBibles.getMainBiblePosition() ? i - 1 : i);

				if (collapseEmptyParallelBibles)
				{
					tv.setVisibility(pb.hasBookFor(navigator.getBibleInfo().getActualPositionBook()) ? View.VISIBLE : View.GONE);
				}
				else
				{
					tv.setVisibility(View.VISIBLE);
				}
				tv.setBackground(background2);
				tv.setTextColor(colorList);
				tv.setPadding(padding, paddingV, padding, paddingV);
				tv.setTag(pb);
				tv.setText(pb.getBi().getName());
			}
			tv.setLayoutParams(lp);
		}
	}

	/**
	 * Do the actual work required when user opens BibleViewActivity normally.
	 * It reloads actual chapter and other varibles and sets them as they should be.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (navigator != null)
		{
			navigator.addOnLoadChapterListener(loadChapterListener);

			//Start listeners if actually opened
			if (showTabs && tabsAdapter != null)
			{
				tabsAdapter.startListeningChanges();
			}

			//BibleViewActivity activity is opened but Bible doesn't exists and we want BibleListActivity to be started
			if (!navigator.isAvailableBible())
			{
				// In mode 2 the activity closes instead of asking the user to pick a Bible.
				if (activityMode == 2)
				{
					finish();
				}
				else if (startBibleListOnResume)
				{
					//Let user pick a Bible; result is handled with request code 1.
					startActivityForResult(new Intent(this, BibleListActivity.class), 1);
				}
				startBibleListOnResume = true;
				// Returns before any chapter is loaded, because there is no Bible to show.
				return;
			}

			// The list is reloaded only when the navigator state differs from the state saved at
			// the last fill. This avoids a reload on every resume.
			if (biblenavigatorState != navigator.getState())
			{
				setEmptyAdapterForList();
				//and load text of actual chapter and book
				setListDataAndLastPosition(navigator.getActualChapter());
				updateTitle();
				biblenavigatorState = navigator.getState();
			}

			// In mode 2 a selection that no longer exists is replaced with a new one.
			if (activityMode == 2 && !navigator.existsSelection(selectionId))
			{
				selectionId = navigator.createSelection();
			}

			// The theme dialog waits until the chapter list has been filled. It polls every 100 ms
			// while the adapter is empty, then waits one more second.
			if (!preferences.contains(getString(R.string.pref_key_initialized_theme)))
			{
				/*
				Show theme dialog after application has been started first time,
				once the ListView with chapter is filled.
				 */
				listView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (!BibleViewActivity.this.isActive())
						{
							return;
						}
						if (BibleViewActivity.this.isEmptyAdapter())
						{
							//ListView is not ready yet so check again in 0.1s.
							listView.postDelayed(this, 100);
						}
						else
						{
							listView.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									//Do dialog display action if not initialized yet.
									if (BibleViewActivity.this.isActive() && !preferences.contains(getString(R.string.pref_key_initialized_theme)))
									{
										//Set as done regardless if user selects theme or not.
										preferences.edit().putBoolean(getString(R.string.pref_key_initialized_theme), true).apply();
										showDialog(3);
									}
								}
							}, 1000);
						}
					}
				}, 100);
			}
		}

		//Reset to true to be able to start bible list activity in case of another onResume() call
		startBibleListOnResume = true;
	}

	/**
	 * Perform necessary actions according to parameter
	 *
	 * @param code Action code that was give when looking for shortcut in SharedPreferences
	 * @return True if action was successfully recognized and performed, false otherwise
	 */
	private boolean performShortcut(String code)
	{
		// A null code or the "none" code performs nothing and returns false.
		if (code != null && !code.equals(getString(R.string.shortcut_id_none)))
		{
			if (code.equals(getString(R.string.shortcut_id_status_bar)))
			{
				// When the preference is unset, the resource default is toggled.
				preferences.edit().putBoolean(getString(R.string.pref_key_fullscreen_mode),
					!preferences.getBoolean(getString(R.string.pref_key_fullscreen_mode), getResources().getBoolean(R.bool.pref_value_fullscreen_mode)))
					.apply();
				return true;
			}
			else if (code.equals(getString(R.string.shortcut_id_navigator_bar_compact)))
			{
				preferences.edit().putBoolean(getString(R.string.pref_key_navigator_bar_compact),
					!preferences.getBoolean(getString(R.string.pref_key_navigator_bar_compact), getResources().getBoolean(R.bool.pref_value_navigator_bar_compact)))
					.apply();
				return true;
			}
			else if (code.equals(getString(R.string.shortcut_id_navigator_format)))
			{
				// Cycles large to small to medium to large. An unrecognised value is written back
				// unchanged.
				String format = preferences.getString(getString(R.string.pref_key_navigator_format), getString(R.string.pref_value_navigator_format));
				if (format.equals(getString(R.string.pref_value_navigator_format_large)))
				{
					format = getString(R.string.pref_value_navigator_format_small);
				}
				else if (format.equals(getString(R.string.pref_value_navigator_format_medium)))
				{
					format = getString(R.string.pref_value_navigator_format_large);
				}
				else if (format.equals(getString(R.string.pref_value_navigator_format_small)))
				{
					format = getString(R.string.pref_value_navigator_format_medium);
				}
				preferences.edit().putString(getString(R.string.pref_key_navigator_format), format).apply();
				return true;
			}
			else if (code.equals(getString(R.string.shortcut_id_titles)))
			{
				// Without enabled titles or available titles this falls through to false.
				if (loadedPreferences.componentTitlesEnabled && navigator.hasTitles())
				{
					//Show titles
					startActivityForResult(new Intent(this, TitleListActivity.class), 14);
					return true;
				}
			}
			else if (code.equals(getString(R.string.shortcut_id_parallel_text)))
			{
				//Load state of parallel bibles if it was not loaded before and open/close them if there are any
				navigator.getParallelBibles().loadStateIfNeeded();
				if (navigator.getParallelBibles().getCount() != 0)
				{
					openCloseParallelBibles();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Holder that contains references to views in one row of ListView.
	 */
	private static class ViewHolder
	{
		private FrameLayout shadow;
		/**
		 * Its height is used by derivePositionFromListView to judge how much of a row is still
		 * visible.
		 */
		private TextView tVerse;
		private TextView[] tVersePBS;
		private View verseRow;
		private TextView textViewTitle;
		private int mainBibleIndex;
		private CheckBox checkBox;
	}
}
