/*
 * Shows one chapter of the Bible opened in the shared BibleNavigator as a list of verse rows built
 * from text spans, either for reading (tabs panel, parallel bible bar, titles, bookmarks, notes
 * and cross references) or, when started with MODE_BIBLE_SELECTION, for ticking verses to copy,
 * share or tag. Chapters reach the list through setListDataAndLastPosition, which builds a fresh
 * VerseArrayAdapter; a reload runs setEmptyAdapterForList, then setListDataAndLastPosition, then
 * updateTitle. Preferences are cached in LoadedPreferences, refreshed by
 * onSharedPreferenceChanged, and pinch gestures write into that cache directly. Child screens are
 * started with request codes and their results are applied in onActivityResult.
 */
package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.activity.SimpleListActivity;
import sk.sysara.matej.bible.base.drawable.CheckBoxDrawable;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.utilities.ColorUtils;
import sk.sysara.matej.bible.base.utilities.HighlightableAdpater;
import sk.sysara.matej.bible.base.utilities.OnGestureListener;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.base.utilities.TextNormalizer;
import sk.sysara.matej.bible.base.utilities.Utils;
import sk.sysara.matej.bible.base.widget.DynamicListView;
import sk.sysara.matej.bible.base.widget.IconableMultiAutoCompleteTextView;
import sk.sysara.matej.bible.base.widget.LineView;
import sk.sysara.matej.bible.base.widget.support.ViewContextMenuInfo;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.BibleNavigator.VerseData;
import sk.sysara.matej.bible.core.ParallelBibles;
import sk.sysara.matej.bible.core.SelectionUtil;
import sk.sysara.matej.bible.core.data.CrossRef;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.data.Tag;
import sk.sysara.matej.bible.core.interfaces.Config;
import sk.sysara.matej.bible.core.interfaces.DbProvider;
import sk.sysara.matej.bible.core.interfaces.LoadChapterListener;
import sk.sysara.matej.bible.core.interfaces.OnChangeListener;
import sk.sysara.matej.bible.db.AppDbHelper;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Note;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.db.model.Verse;
import sk.sysara.matej.bible.gui.preferences.BiblePreferencesActivity;
import sk.sysara.matej.bible.gui.support.ActivityUtilities;
import sk.sysara.matej.bible.gui.widget.NavigatorBarView;

public class BibleViewActivity extends BaseListActivity
{
	// keys
	public static final String KEY_MODE = "key_mode";
	/**
	 * Values of the "key_mode" intent extra read in onCreate, which falls back to MODE_BIBLE_VIEW
	 * when the extra is absent. MODE_BIBLE_SELECTION picks the checkbox row layout, hides the tabs
	 * panel, creates a navigator selection and changes which bar and context menu items exist. The
	 * view mode starts this same class in selection mode from the verse context item 11.
	 */
	public static final int MODE_BIBLE_VIEW = 1;
	public static final int MODE_BIBLE_SELECTION = 2;
	/**
	 * The same strings also appear as literals in onSaveInstanceState, onCreate, ParallelTextView
	 * and the copy/share dialog listener, so renaming a key here means renaming the matching
	 * literal as well, or saved state and stored choices stop being found.
	 */
	public static final String KEY_SELECTION_START_INTERVAL_ITEM_POSITION = "key_selection_start_interval_item_position";
	public static final String KEY_SELECTION_ID = "key_selection_id";
	private static final String KEY_TAB_ID_TO_CLOSE = "key_tab_id_to_close";
	private static final String KEY_TITLE_TO_DELETE = "key_title_to_delete";
	private static final String KEY_SHOW_TABS = "key_show_tabs";
	private static final String KEY_ADD_NEW_PARALLEL_TEXT = "key_add_new_parallel_text";
	private static final String KEY_COLLAPSE_EMPTY_PARALLEL_TEXTS = "key_collapse_empty_parallel_texts";
	private static final String KEY_COPY_SHARE_TEXT = "key_last_selected_copy_share_text";
	private static final String KEY_COPY_SHARE_REFERENCES = "key_last_selected_copy_share_references";
	private static final String KEY_SHARE_USE_DIACRITIC = "key_last_selected_copy_share_use_diacritic";
	private static final String KEY_SHARE_SOURCE = "key_last_selected_copy_share_source";

	// menu ids
	private static final int BIBLE_LIST_ID = 1;
	/**
	 * Bar menu item ids added in onCreateBarMenu and dispatched in onBarMenuItemSelected. Ids must
	 * differ from one another within the bar menu; the context menu ids further down belong to
	 * separate menus and are matched only in onContextItemSelected.
	 */
	private static final int BOOKMARKS_ID = 2;
	private static final int PREFERENCES_ID = 3;
	private static final int ADD_BOOKMARK_ID = 5;
	private static final int SELECT_TAGS_ID = 8;
	private static final int MANAGE_TAGS_ID = 9;
	private static final int SHARE_ID = 15;
	private static final int THEMES_ID = 14;
	private static final int COPY_ID = 19;
	private static final int START_INTERVAL_ID = 17;
	private static final int FINISH_INTERVAL_ID = 18;

	/**
	 * PARALLEL_TEXT_ID is the bar item that turns parallel columns on or off. The PT_* ids are
	 * context menu items of a ParallelTextView in the parallel bible bar: onCreateContextMenu adds
	 * them and the ViewContextMenuInfo branch of onContextItemSelected handles them.
	 */
	private static final int PARALLEL_TEXT_ID = 13;
	private static final int PT_CHANGE_BIBLE_ID = 30;
	private static final int PT_ADD_TEXT_ID = 31;
	private static final int PT_MOVE_TO_LEFT_ID = 32;
	private static final int PT_MOVE_TO_RIGHT_ID = 33;
	private static final int PT_REMOVE_TEXT_ID = 34;

	private static final int TAGS_ID = 16;
	private static final int TABS_ID = 12;

	// contextMenu
	private static final int TITLES_ID = 23;
	/**
	 * Verse row context menu ids, added by onCreateContextMenu in MODE_BIBLE_VIEW and handled in
	 * the AdapterContextMenuInfo branch of onContextItemSelected. The row's "select" entry uses
	 * the literal 11 rather than a constant, and TITLES_ID is used as a bar menu item.
	 */
	private static final int NEW_TITLE_ID = 24;
	private static final int DELETE_TITLE_ID = 25;
	private static final int EDIT_TITLE_ID = 26;
	private static final int COMPARE_BIBLES_ID = 27;
	private static final int CROSS_REFERENCES_ID = 28;
    private static final int NOTES_EDITOR_ID = 29;

	/**
	 * Ids for showDialog. onCreateDialog builds each dialog once per id, and onPrepareDialog
	 * refreshes its message or checkboxes before every show. The confirm dialogs read
	 * titleToDelete and idTabToClose, which onSaveInstanceState keeps across recreation.
	 */
	private static final int DIALOG_CONFIRM_DELETE_TITLE = 0;
	private static final int DIALOG_SHARE = 1;
	private static final int DIALOG_COPY = 2;
	private static final int DIALOG_INIT_THEME = 3;
	private static final int DIALOG_CONFIRM_CLOSE_TAB = 4;
	private static final int DIALOG_PARALLEL_TEXT_INFO = 5;

	/**
	 * Height spec with no limit, used by populateView to measure the natural height of the last
	 * verse row at the list's exact width before sizing the footer.
	 */
	private static final int MEASURE_SPEC_UNBOUND = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. A code without a case
	 * there, such as ACTIVITY_SET_BOOKMARK, falls to the default branch and changes nothing in
	 * this activity.
	 */
	private static final int ACTIVITY_ADD_TAGS = 12;
	private static final int ACTIVITY_REMOVE_TAGS = 13;
	private static final int ACTIVITY_HELP = 6;
	private static final int ACTIVITY_SELECT_TAGS = 7;
	private static final int ACTIVITY_MANAGE_TAGS = 8;
	private static final int ACTIVITY_SEARCH = 9;
	private static final int ACTIVITY_SHARE_VERSE = 10;
	private static final int ACTIVITY_SELECT = 11;
	private static final int ACTIVITY_PREFERENCES = 5;
	private static final int ACTIVITY_SELECT_CHAPTER = 2;
	private static final int ACTIVITY_OPEN_BIBLE = 1;
	private static final int ACTIVITY_OPEN_BOOKMARK = 3;
	private static final int ACTIVITY_SET_BOOKMARK = 4;
	private static final int ACTIVITY_NEW_TITLE = 15;
	private static final int ACTIVITY_TITLES = 14;

	private static final int ACTIVITY_EDIT_TITLE = 16;
	private static final int ACTIVITY_BIBLES_COMPARISON = 17;
	private static final int ACTIVITY_CROSS_REFERENCES = 18;
	private static final int ACTIVITY_COLOR_THEMES = 19;
	private static final int ACTIVITY_CREATE_TAB = 20;
	private static final int ACTIVITY_NOTES_EDITOR = 21;
	private static final int ACTIVITY_SELECT_PARALLEL_BIBLE = 22;

    // views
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
     * Adapter placed on the list while no chapter is shown. onCreate sets it to null, so
     * setEmptyAdapterForList clears the list, and isEmptyAdapter recognises that state by
     * comparing the list's unwrapped adapter with this same reference.
     */
    private ArrayAdapter<String> emptyAdapter;
	/**
	 * Navigator bar view.
	 */
    private NavigatorBarView navBarView;
	/**
	 * Holds {@link ListView} that displays actual chapter of actual Bible and actual book.
	 */
    private ListView listView;
	/**
	 * Holds {@link LinearLayout} which contains parallel text views.
	 */
    private LinearLayout parallelBibleBarLayout;
	/**
	 * <b>Instance of TabsAdapter</b>
	 * <p>
	 * Adapter for ListView of opened tabs.
	 * </p>
	 *
	 * @see TabsAdapter
	 */
    private TabsAdapter tabsAdapter;
	/**
	 * List of opened tabs.
	 */
    private DynamicListView tabsList;
    /**
     * Container of tvBookSelection and tvChapterSelection. A click opens NavigatorListActivity, a
     * long click runs buttonChapterShortcut, and its touch events also go to gestureListenerForBar
     * so a pinch can resize the bar text.
     */
    private View buttonChapterSelection;
	/**
	 * Holds {@link TextView} that displays actual book's name.
	 */
    private TextView tvBookSelection;
	/**
	 * Holds {@link TextView} that displays actual chapter's number and total number of verses in actual chapter.
	 */
    private TextView tvChapterSelection;
    /**
     * Fast scroll buttons that jump to the first or last row. onCreate and
     * loadPreferencesForScrollButton hide them, and the list's scroll listener forwards events to
     * OnFastScrollListener, which drives them, only while loadedPreferences.showScrollButton is
     * true.
     */
    private ImageButton buttonScrollDown;
    private ImageButton buttonScrollUp;
	/**
	 * Holds view that is used for displaying header of activity.
	 */
    private View headerView;
    /**
     * After onCreate this references the inner R.id.textView of the footer row, not the inflated
     * root. populateView and setEmptyAdapterForList resize it so the last verse can be scrolled up
     * to the top and is not left under the parallel bible bar.
     */
    private View footerView;
    /**
     * The list's empty view; its colour and size follow the body text preferences, and list pinch
     * zoom resizes it too.
     */
    private TextView textViewEmpty;

	/**
	 * Shared preferences with global parameters.
	 */
    private SharedPreferences preferences;
	/**
	 * Listener registered at {@link #navigator} for loading of chapters.
	 */
    private LoadChapterListener loadChapterListener;
	/**
	 * Saved state of {@link #navigator} that was used the last time when {@link #adapter} was filled.
	 * It is used for the check if {@link #adapter} is actual each time when user returns to this activity.
	 *
	 * @see BibleNavigator#getState()
	 */
    private int biblenavigatorState;
    /**
     * Shortcut code read from pref_key_chapter_button_shortcut and run by performShortcut when the
     * chapter button is long-clicked.
     */
    private String buttonChapterShortcut;

	/**
	 * Flag indicating if navigator is opened or not. It is used to avoid opening it multiple times.
	 */
    private boolean openNavigator = false;
	/**
	 * After BibleViewActivity is resumed {@link BibleListActivity} is started if companion bible is not found.
	 * Because after activity is started onResume() is called and since actual activity has also {@link BibleListActivity} in activity stack
	 * {@link BibleListActivity} would be started again this flag is used to avoid that.
	 */
    private boolean startBibleListOnResume = true;
	/**
	 * If parallel bibles are to be displayed only for active book or whether also not active books are still displayed.
	 * This variable is used in {@link #updateParallelBibleBar()}.
	 */
    private boolean collapseEmptyParallelBibles = true;
    
	/**
	 * Class holding all parameters (preferences) that are loaded when activity is created and are not changed and are used very often.
	 * We are avoiding extracting parameters from SharedPreferences each time they are needed.
	 *
	 * @see #preferences
	 */
    private LoadedPreferences loadedPreferences = new LoadedPreferences();

	/**
	 * Format of the chapter label. Only LARGE lets onScroll rewrite tvChapterSelection with the
	 * visible verse range; updateTitle switches on the ordinal.
	 */
	private NavigatorFormat navigatorFormat = NavigatorFormat.LARGE;
    /**
     * Title chosen for deletion from the context menu; shown and deleted by the delete title dialog.
     */
	private Title titleToDelete = null;
	/**
	 * True if filter is displayed in layout
	 */
	private boolean showFilter = false;

	/**
	 * Updates width of the tabs panel.
	 */
	private Runnable updateTabsWidth;

	/** view verse start interval menu item selection id */
	private int selectionId;
	/**
	 * Adapter row index where an interval selection began, or -1 when none.
	 * setListDataAndLastPosition resets it, because row indexes refer to the chapter that was on
	 * the list.
	 */
	private int startIntervalItemPosition = -1;
	
    /**
     * When true, the verse context menu offers no new, edit or delete title items.
     */
    private boolean loadedPreferenceReadOnlyTitles;
    
    /**
     * Touch listeners for the verse list, the tabs list and the chapter button. Each recognises
     * swipes and pinches, and click and context menu handlers ask isRecognizedGesture() so that a
     * finished gesture is not also taken as a tap.
     */
    private OnGestureListener gestureListenerForList;
    private OnGestureListener gestureListenerForTabs;
    private OnGestureListener gestureListenerForBar;
    
    /**
     * Index of the tab waiting for confirmation in DIALOG_CONFIRM_CLOSE_TAB, or null. The dialog
     * sets it back to null on either button or on cancel.
     */
    private Integer idTabToClose = null;
    
	/**
	 * True if tabs panel is displayed
	 */
    private boolean showTabs = false;
    
    /**
     * Whether the next tab update is ignored.
     */
    private boolean ignoreTabUpadate = false;
    
    /**
     * Whether the list view is flinging.
     */
    private boolean isListViewFling = false;
    
    /**
     * Pinch zoom switch; every onStartPinch, onChangePinch and onFinishPinch override below
     * returns at once when it is false.
     */
    private boolean multitouchZooming;

	/**
	 * Read once in onCreate; the VerseArrayAdapter constructor also reads it to choose the row
	 * layout.
	 */
	private int activityMode = MODE_BIBLE_VIEW;

    /**
     * Order matters: updateTitle switches on ordinal() with cases 0, 1 and 2 for LARGE, MEDIUM and
     * SMALL.
     */
    private enum NavigatorFormat {
        LARGE, MEDIUM, SMALL
    }

	/**
	 * Cache of preference values read on every row render and gesture. Colours are ARGB ints,
	 * styles are Typeface constants, sizes are in sp and the *Ratio fields multiply bodyTextSize.
	 * The loadPreferencesFor* methods fill groups of fields, while pinch handlers write
	 * bodyTextSize, navBarTextSize, tabsTextSize and tabsBarWidth straight into it before saving
	 * them to SharedPreferences.
	 */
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

		/**
		 * tabsBarWidth is extra width in dp added to R.dimen.tabsBarBaseWidth; firstItemOffset and
		 * lastItemOffset are pixel thresholds derived from bodyTextSize that decide whether a
		 * half-hidden first or last row still counts as visible.
		 */
		private float tabsBarWidth;
		private int firstItemOffset;
		private int lastItemOffset;
		private int tabsTextSize;

		/**
		 * Component switches; a disabled component hides its menu items and its text in the rows
		 * even when the navigator holds the data.
		 */
		private boolean componentBookmarksEnabled;
		private boolean componentCrossRefsSystemEnabled;
		private boolean componentTitlesEnabled;
		private boolean componentNotesEnabled;
		private boolean componentTagsEnabled;
	}

	/**
	 * Holder that contains references to views in one row of ListView.
	 */
	private static class ViewHolder
	{
		private FrameLayout shadow;
		private TextView tVerse;
		/**
		 * Parallel columns other than the main one, followed by one trailing narrow column as the
		 * last element; null while the row has no column layout. prepareViewForParallelBibles
		 * creates and resizes it.
		 */
		private TextView[] tVersePBS;
		private View verseRow;
		private TextView textViewTitle;
		/**
		 * Child index of tVerse inside the row's horizontal column layout, compared with the
		 * navigator's main bible position to decide whether columns must be rearranged.
		 */
		private int mainBibleIndex;
		private CheckBox checkBox;
	}

	/**
	 * List adapter for one chapter; setListData builds a new instance for each chapter, passing
	 * the filter text as the starting constraint while the filter is shown. Each row's text is
	 * assembled from spans: verse number and text, notes, cross references and tags, plus optional
	 * parallel columns.
	 */
	private class VerseArrayAdapter extends HighlightableAdpater<BibleNavigator.VerseData, SearchMatcher, SearchMatcher> {
		private long lastClick;
		/**
		 * Used by appendRefsSpans to render the text of an expanded cross reference.
		 */
		private SelectionUtil selectionUtil = new SelectionUtil();

		private VerseArrayAdapter(List<BibleNavigator.VerseData> values, CharSequence constraint) {
			super(BibleViewActivity.this, activityMode == MODE_BIBLE_VIEW ? R.layout.verse_row : R.layout.verse_row_checkbox, values, constraint);
		}

		/**
		 * Runs for a newly inflated row: looks up the views once into a ViewHolder kept as the row
		 * tag, which populateView, highlightViews and the list gesture listener read later. tVerse
		 * gets 1dp vertical padding and the horizontal content padding as its left margin, the
		 * same spacing later reused for the first column.
		 */
		@Override
		protected View initialPopulateView(int position, BibleNavigator.VerseData verseData, View rowView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.verseRow = rowView.findViewById(R.id.verseRow);
			viewHolder.tVerse = (TextView) rowView.findViewById(R.id.textViewVerse);
			viewHolder.textViewTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
			viewHolder.shadow = (FrameLayout) rowView.findViewById(R.id.textViewShadow);
			int paddingH = getResources().getDimensionPixelSize(R.dimen.contentPaddingTextH);
			int paddingV = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
			viewHolder.tVerse.setPadding(0, paddingV, 0, paddingV);
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewHolder.tVerse.getLayoutParams();
			layoutParams.setMargins(paddingH, 0, 0, 0);
			viewHolder.tVerse.setLayoutParams(layoutParams);

			rowView.setTag(viewHolder);

			return rowView;
		}

		/**
		 * Rearranges a row into columns for parallel bibles. The column layout holds the main
		 * text, one TextView per parallel bible and a trailing narrow column, so it has count + 2
		 * children. Example: two parallel bibles with the main at position 1 give children 0 to 3,
		 * mapped to tVersePBS[0], tVerse, tVersePBS[1] and the trailing tVersePBS[2]. When count
		 * and main position are unchanged nothing is rebuilt and only the column widths are
		 * reapplied.
		 */
		protected void prepareViewForParallelBibles(ParallelBibles parallelBibles, View rowView) {
			// get holder pattern from view
			ViewHolder viewHolder = (ViewHolder) rowView.getTag();

			// get current view
			TextView[] currentFields = viewHolder.tVersePBS;
			// Subtracts the trailing column, so a tVersePBS of length 3 means 2 parallel fields;
			// no array means 0.
			final int currentFieldCount = currentFields != null ? currentFields.length - 1 : 0;

			// if parallel bibles are enabled and not in tabs-only mode, count parallel bibles
			final int newFieldCount = parallelBibles.isEnabled() && !parallelBibles.isOnlyTabsMode() ? parallelBibles.getCount() : 0;

			// With parallel bibles off or in tabs-only mode the row is treated as one column whose
			// main index is 0.
			final int newMainBibleIndex = parallelBibles.isEnabled() && !parallelBibles.isOnlyTabsMode() ? parallelBibles.getMainBiblePosition() : 0;

			if (newFieldCount != currentFieldCount || newMainBibleIndex != viewHolder.mainBibleIndex) {
				int paddingH = getResources().getDimensionPixelSize(R.dimen.contentPaddingTextH);

				// Builds or resizes the column layout whenever columns are needed; the else branch
				// tears it down when the count drops to zero.
				if (newFieldCount != 0 || currentFieldCount <= 0) {
					// set views for new number of fields
					float unit1px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
					int paddingV = (int) unit1px;
					int paddingLeftFields = paddingH + (int) (unit1px * 3.5f);

					LinearLayout layout;
					// First switch to columns: tVerse is taken out of its original parent and put
					// in a new horizontal LinearLayout, which is then added at the end of that
					// parent.
					if (newFieldCount > 0 && currentFieldCount == 0) {
						// create container but before save layout from where is tVerse held
						ViewGroup vgp = (ViewGroup) viewHolder.tVerse.getParent();
						vgp.removeView(viewHolder.tVerse);
						layout = new LinearLayout(getContext());
						layout.setOrientation(LinearLayout.HORIZONTAL);
						layout.setBaselineAligned(false);
						layout.addView(viewHolder.tVerse, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
						vgp.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					} else
						layout = (LinearLayout) viewHolder.tVerse.getParent();
					// Brings the child count to main + parallel + trailing by removing children
					// from the front or appending plain TextViews, so views already in the layout
					// are reused.
					while (layout.getChildCount() > 1 + 1 + newFieldCount)
						layout.removeViewAt(0);
					while (layout.getChildCount() < 1 + 1 + newFieldCount)
						layout.addView(new TextView(getContext()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));

					// Reassigns the holder by child index: the child at the main position becomes
					// tVerse and the others fill tVersePBS in order, so indexes after the main one
					// shift down by one.
					viewHolder.tVersePBS = new TextView[newFieldCount + 1];
					for (int i = 0; i < layout.getChildCount(); i++) {
						TextView f = (TextView) layout.getChildAt(i);
						f.setPadding(0, paddingV, 0, paddingV);
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) f.getLayoutParams();
						// Child 0 keeps the normal left padding; later columns get the same plus
						// 3.5dp, matching the margins updateParallelBibleBar gives the bar cells
						// so the headers sit over their columns.
						layoutParams.setMargins(i == 0 ? paddingH : paddingLeftFields, 0, 0, 0); // first column gets padding H
						layoutParams.weight = 1;
						layoutParams.width = 0;
						if (i == newMainBibleIndex)
							viewHolder.tVerse = f;
						else
							viewHolder.tVersePBS[i > newMainBibleIndex ? i - 1 : i] = f;
						f.setLayoutParams(layoutParams);
					}
				} else {
					// remove not needed fields
					ViewGroup vgp = (ViewGroup) viewHolder.tVersePBS[0].getParent().getParent(); // parents
					// Back to a single column: the horizontal layout is removed from the row,
					// tVerse is put back directly into the row at full width with the original
					// left margin, and tVersePBS becomes null.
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
				// The main column's weight is the inverse of the width ratio while parallel
				// columns keep weight 1; with a ratio of 2 the main column gets weight 0.5 and is
				// half as wide as each parallel column.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.tVerse.getLayoutParams();
				layoutParams.weight = 1 / loadedPreferences.bodyParallelTextColumnWidthRatio;
				layoutParams.width = 0;
				viewHolder.tVerse.setLayoutParams(layoutParams);
				viewHolder.tVerse.setVisibility(View.VISIBLE);
				layoutParams = (LinearLayout.LayoutParams) viewHolder.tVersePBS[viewHolder.tVersePBS.length - 1].getLayoutParams();
				layoutParams.weight = 0;
				// Fixed width for the trailing column, about the width updateParallelBibleBar
				// gives the bar's last cell, so both line up.
				layoutParams.width = getResources().getDimensionPixelSize(R.dimen.textSizeMediumS) + getResources().getDimensionPixelSize(R.dimen.contentPaddingTextV) * 3;
				viewHolder.tVersePBS[viewHolder.tVersePBS.length - 1].setLayoutParams(layoutParams);
			}
			viewHolder.mainBibleIndex = parallelBibles.isEnabled() && !parallelBibles.isOnlyTabsMode() ? parallelBibles.getMainBiblePosition() : 0;
		}

		/**
		 * Fills one verse row: prepares columns, state colours, the main text spans, the parallel
		 * columns, the optional title and, in selection mode, the checkbox and shadow. Rows are
		 * recycled, so visibility, colours and text are set on each call rather than left from a
		 * previous verse.
		 */
		@Override
		protected View populateView(int position, BibleNavigator.VerseData verseData, View rowView, ViewGroup parent) {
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

				// StateListDrawable takes the first state set that matches, so the empty set must
				// come last as the fallback for rows that are neither pressed nor focused.
				StateListDrawable rowBackground = new StateListDrawable();
				rowBackground.addState(new int[] { android.R.attr.state_pressed }, colorDrawableSel);
				rowBackground.addState(new int[] { android.R.attr.state_focused }, colorDrawableSel);
				rowBackground.addState(new int[] {}, colorDrawable);

				viewHolder.verseRow.setBackground(rowBackground);

				ColorStateList verseTextColors = new ColorStateList(new int[][] {
						new int[] { android.R.attr.state_pressed },
						new int[] { android.R.attr.state_focused },
						new int[] {} },
						new int[] {
								loadedPreferences.bodyTextColorSel,
								loadedPreferences.bodyTextColorSel,
								loadedPreferences.bodyTextColor });
				viewHolder.tVerse.setTextColor(verseTextColors);

				if (viewHolder.tVersePBS != null && viewHolder.tVersePBS.length != 0) {
					// Aligns the first lines of columns with different text sizes: when parallel
					// text is larger, the main column is pushed down by the difference, and
					// parallelJustifyMargin below does the opposite for parallel columns. Example:
					// body 18 sp and ratio 0.8 give parallel text of 14 sp, so the main column
					// gets 0 and parallel columns get 4 sp of top margin, converted to pixels.
					int justifyMargin = Math.max(getTextSize(loadedPreferences.bodyParallelTextTextSizeRatio) - getTextSize(1), 0);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.tVerse.getLayoutParams();
					if (lp.topMargin != justifyMargin) {
						lp.topMargin = justifyMargin;
						viewHolder.tVerse.setLayoutParams(lp);
					}
				}

				SpannableStringBuilder sSB = new SpannableStringBuilder();
				// The prefix is a tab, the verse number, a dot and two spaces, so verse 16 begins
				// as tab "16.  ".
				createTextSpans(sSB, 1, verseData, "\t" + verseData.getVerse().getVerse() + ".  ", loadedPreferences.bodyTextStyle, verseTextColors,
						loadedPreferences.bodyNotesTextStyle, loadedPreferences.bodyNotesTextColor, loadedPreferences.bodyNotesTextColorSel);
				// add references

				if (navigator.hasCrossReferenceSystem() && loadedPreferences.bodyShowRefsText && loadedPreferences.componentCrossRefsSystemEnabled
						&& verseData.getReferences() != null) {
					// Cross references need the navigator's cross reference system, both the text
					// preference and the component switch, and a reference list on the verse.
					appendRefsSpans(sSB, verseData, verseTextColors);
				}

				// Tags are appended only when the tag manager reports at least one of the verse's
				// tags as active.
				if (loadedPreferences.bodyShowTagsText && loadedPreferences.componentTagsEnabled
						&& navigator.getTagManager() != null && navigator.getTagManager().containsActiveTag(verseData.getVerse().getTagBlocks())) {
					appendTagsSpans(sSB, verseData);
				}

				viewHolder.tVerse.setText(sSB, TextView.BufferType.SPANNABLE);

				ParallelBibles parallelBibles = navigator.getParallelBibles();
				// Parallel columns are filled only under the same conditions under which
				// prepareViewForParallelBibles created tVersePBS with at least two elements.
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

					// The loop runs one past the parallel bible count: the last index is the
					// trailing column, for which parallelBible is null.
					for (int i = 0; i < viewHolder.tVersePBS.length; i++) {
						ParallelBibles.ParallelBible parallelBible = i < parallelBibles.getCount() ? parallelBibles.getParallelBible(i) : null;

						// A real column shows when collapsing is off or its bible has the current
						// book; the trailing column shows only while collapsing and at least one
						// parallel bible lacks the book. Example: collapsing on, bible A has the
						// book and B does not, so A is visible, B is gone and the trailing column
						// is visible.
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

						// Parallel verses are looked up by the parallel bible's id; one main verse
						// can map to several parallel verses or to none.
						List<BibleNavigator.VerseData> parallelVerse = parallelBible != null ? verseData.getParallelVerse().get(parallelBible.getBi().getId())
								: null;

						if (parallelVerse != null && !parallelVerse.isEmpty()) {
							SpannableStringBuilder sSBPBS = new SpannableStringBuilder();
							for (int vI = 0; vI < parallelVerse.size(); vI++) {
								BibleNavigator.VerseData vD = parallelVerse.get(vI);

								// Verses after the first start on a new line; at the eleventh one
								// "..." is written instead and the loop stops, so at most ten
								// parallel verses are shown per column.
								if (vI != 0) {
									sSBPBS.append("\n");
									if (vI >= 10) { // Just limit it to 10 verses
										sSBPBS.append("...");
										break;
									}
								}
								// The chapter is shown only when it differs from the main verse's
								// chapter, and the verse number is left out only for a single
								// parallel verse with the same chapter and verse. Example for main
								// 3:16: a single 3:16 gives just a tab, verses 3:15 and 3:16 give
								// tab "15.  " and tab "16.  ", and 4:1 gives tab "4: 1.  ".
								String preVerseRef = "\t" + (vD.getVerse().getChapter() != currentChapter ? vD.getVerse().getChapter() + ": " : "")
										+ (vD.getVerse().getChapter() == currentChapter && vD.getVerse().getVerse() == currentVerse && parallelVerse.size() <= 1 ? ""
												: vD.getVerse().getVerse() + ".  ");

								createTextSpans(sSBPBS, loadedPreferences.bodyParallelTextTextSizeRatio, vD, preVerseRef,
										loadedPreferences.bodyParallelTextTextStyle, textViewColorsPBS, loadedPreferences.bodyParallelTextTextStyle,
										loadedPreferences.bodyParallelTextTextColor, loadedPreferences.bodyParallelTextTextColorSel);
							}
							viewHolder.tVersePBS[i].setText(sSBPBS, TextView.BufferType.SPANNABLE);
						} else {
							// Clears text left over from a recycled row when this bible has no
							// matching verse.
							viewHolder.tVersePBS[i].setText("", TextView.BufferType.SPANNABLE);
						}
					}
				}

				// add title if needed
				if (loadedPreferences.bodyShowTitles && loadedPreferences.componentTitlesEnabled) {
					if (verseData.getTitle() != null && verseData.getTitle().getText().length() != 0) {
						viewHolder.textViewTitle.setGravity(loadedPreferences.bodyTitlesAlignment);
						viewHolder.textViewTitle.setTypeface(Typeface.DEFAULT, loadedPreferences.bodyTitlesTextStyle);
						// Title size is bodyTextSize times the titles ratio, truncated and
						// clamped; 18 sp with a ratio of 1.2 gives 21 sp.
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

				// Shadow overlay for selection rows: the normal layer fades from transparent to
				// the body background towards the right, and when pressed or focused a second
				// gradient ending in the selection background is stacked on top of it.
				if (activityMode == MODE_BIBLE_SELECTION) {
					int startColor = loadedPreferences.bodyBgColor;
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
					// Alpha 162 of 255 leaves the checkbox background partly transparent.
					drawable.setAlpha(162);
					viewHolder.checkBox.setBackground(drawable);
					// The checked state comes from the navigator's selection, not from the
					// checkbox itself, so a recycled row does not keep the previous verse's state.
					viewHolder.checkBox.setChecked(navigator.isSelected(selectionId, verseData.getPosition()));
				}

				// For the last verse the footer takes the list height minus that row's measured
				// height, but at least the height of a visible parallel bible bar. Example: a 1000
				// px list and a 120 px last row give an 880 px footer, so the last verse can be
				// scrolled to the top.
				if (position == adapter.getCount() - 1) {
					rowView.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY), MEASURE_SPEC_UNBOUND);
					int h = listView.getHeight() - rowView.getMeasuredHeight();
					footerView
							.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(h,
									parallelBibleBarLayout.getVisibility() == View.VISIBLE ? parallelBibleBarLayout.getHeight() : 0)));

				}
			}
			return rowView;
		}
		
		/**
		 * Click target inside the references text: index i toggles expansion of reference i, and
		 * -1 toggles the "[+n]" or "[ - ]" marker that shows or hides references beyond
		 * bodyRefsMaxShown.
		 */
		private class CrossRefsClickable implements OnGestureListener.Clickable {
			
			private BibleNavigator.VerseData verseData;
			private int index;
			private CrossRefsClickable(BibleNavigator.VerseData verseData, int index) {
				this.verseData = verseData;
				this.index = index;
			}
			
			@Override
			public boolean onClick() {
				// Reports the click as unhandled unless references are expandable.
				if (loadedPreferences.bodyRefsExpandable) {
					verseData.setExpandedRef(index, !verseData.isExpandedRef(index));
					// Collapsing the -1 marker also collapses every reference past the limit; with
					// a limit of 3 and 5 references, references 3 and 4 are reset.
					if (index == -1 && verseData.getReferences() != null && !verseData.isExpandedRef(index)) {
						for (int i = loadedPreferences.bodyRefsMaxShown; i < verseData.getReferences().size(); i++) {
							verseData.setExpandedRef(i, false);
						}
					}
					// Expansion changes the row's text and height, so the list is redrawn; with
					// the empty adapter there is no verse adapter to notify, so the chapter is
					// loaded instead.
					if (BibleViewActivity.this.isEmptyAdapter()) {
						setEmptyAdapterForList();
						setListDataAndLastPosition(navigator.getActualChapter());
						updateTitle();
					} else {
						adapter.notifyDataSetChanged();
					}
					return true;
				}
				return false;
			}
		}
		
		/**
		 * Span that both styles a note's bracketed text and serves as its click target; a click
		 * flips the fold state stored under the note's order number.
		 */
		private class NoteSpan extends TextAppearanceSpan implements OnGestureListener.Clickable {
			
			private VerseData verseData;
			private Note note;
			private NoteSpan(int style, int textSize, ColorStateList textColor, BibleNavigator.VerseData verseData, Note note) {
				super(null, style, textSize, textColor, null);
				this.verseData = verseData;
				this.note = note;
			}
			
			@Override
			public boolean onClick() {
				// Without folding the full note text is shown, so clicks fall through to other
				// handlers.
				if (!loadedPreferences.bodyNotesFolding) return false;
				verseData.setExpandedNote(note.getOrder(), !verseData.isExpandedNote(note.getOrder()));
				if (BibleViewActivity.this.isEmptyAdapter()) {
					setEmptyAdapterForList();
					setListDataAndLastPosition(navigator.getActualChapter());
					updateTitle();
				} else {
					adapter.notifyDataSetChanged();
				}
				return true;
			}
		}
		
		/**
		 * Marks the ranges holding the verse number and text, so highlightTextView highlights
		 * matches only there and leaves notes, references and tags untouched.
		 */
		private class VerseTextSpan extends TextAppearanceSpan {
			private VerseTextSpan(int style, int textSize, ColorStateList textColor) {
				super(null, style, textSize, textColor, null);
			}
		}
		
		/**
		 * Converts bodyTextSize times the ratio to pixels after clamping in sp; 18 sp times 0.8
		 * gives 14 sp, which is 28 px at a scale of 2.
		 */
		private int getTextSize(float ratio) {
			float textSizeSp = trimTextSizeSP((int)(loadedPreferences.bodyTextSize * ratio));
			return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics());
		}
		
		/**
		 * Appends text (the verse prefix) and then the verse text with its notes woven in at each
		 * note's character index, laying VerseTextSpan over text pieces and NoteSpan over each
		 * bracketed note. Note indexes must rise in list order and stay within the verse text,
		 * because each piece is appended as verseText from the previous index to the next.
		 * Example: "In the beginning" with a note at 6 becomes tab "1.  In the [x] beginning",
		 * split into a text span, a note span and a final text span.
		 */
		private void createTextSpans(SpannableStringBuilder sb, float textSizeRatio, VerseData verseData, String text, int textStyleWithoutFlags,
				ColorStateList textColor, int notesStyleWithoutFlags, int notesTextColor, int notesTextColorSel) {
			int textSize = getTextSize(textSizeRatio);
			int spanStart = sb.length();
			sb.append(text);
			if (verseData.getNotes() != null && !verseData.getNotes().isEmpty() && loadedPreferences.bodyShowNotes && loadedPreferences.componentNotesEnabled) {
				// A verse without text is treated as empty so notes can still be placed.
				String verseText = verseData.getVerse().getText() != null ? verseData.getVerse().getText() : "";
				int verseTextStart = 0;
				for (Note note : verseData.getNotes()) {
					// Adds a space only when both the end of the builder and the next verse
					// character are non-blank, keeping words apart from the brackets.
					if (verseTextStart < verseText.length() && !Character.isWhitespace(verseText.charAt(verseTextStart)) && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
						sb.append(" ");
					}
					sb.append(verseText, verseTextStart, note.getIndex());
					verseTextStart = note.getIndex();
					if (!Character.isWhitespace(sb.charAt(sb.length() - 1))) {
						sb.append(" ");
					}
					VerseTextSpan textSpan = new VerseTextSpan(textStyleWithoutFlags, textSize, textColor);
					int previousSpanEnd = spanStart;
					spanStart = sb.length();
					sb.setSpan(textSpan, previousSpanEnd, spanStart, 0);
									
					// With colour composition the note's own colour is blended in, by a factor of
					// 0.6 for the normal and 0.65 for the pressed state; otherwise the preference
					// colour is used as is.
					int notesTxtColorBlended = loadedPreferences.bodyNotesColorComposition ? ColorUtils.blend(notesTextColor, note.getColor(), 0.6d) : notesTextColor;
					int notesTxtColorSelBlended = loadedPreferences.bodyNotesColorComposition ? ColorUtils.blend(notesTextColorSel, note.getColor(), 0.65d) : notesTextColorSel;
					int[][] states = new int[][] {new int[] {android.R.attr.state_pressed},new int[] {android.R.attr.state_focused},new int[] {}};
					int[] colors = new int[] {notesTxtColorSelBlended,notesTxtColorSelBlended,notesTxtColorBlended};
					ColorStateList noteColor = new ColorStateList(states, colors);
					String noteText = note.getText();
					// A folded note shows the indicator string instead of its text.
					if (loadedPreferences.bodyNotesFolding && !verseData.isExpandedNote(note.getOrder())) {
						noteText = getString(R.string.verse_notes_indicator);
					}
					sb.append("[").append(noteText).append("]");
					// Note size is the column ratio times the notes ratio, so in a 0.8 parallel
					// column a 0.7 notes ratio gives 0.56 of the body size.
					int notesTextSize = getTextSize(textSizeRatio*loadedPreferences.bodyNotesTextSizeRatio);
					NoteSpan noteSpan = new NoteSpan(notesStyleWithoutFlags, notesTextSize, noteColor, verseData, note);
					previousSpanEnd = spanStart;
					spanStart = sb.length();
					sb.setSpan(noteSpan, previousSpanEnd, spanStart, 0);
				}
				// After the last note the rest of the verse text follows under one more
				// VerseTextSpan.
				if (verseTextStart < verseText.length() && !Character.isWhitespace(verseText.charAt(verseTextStart)) && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
					sb.append(" ");
				}
				sb.append(verseText, verseTextStart, verseText.length());
				VerseTextSpan textSpan = new VerseTextSpan(textStyleWithoutFlags, textSize, textColor);
				sb.setSpan(textSpan, spanStart, sb.length(), 0);
			} else {
				// Without notes the prefix and the whole text share a single span.
				if (verseData.getVerse().getText() != null) {
					sb.append(verseData.getVerse().getText());
				}
				VerseTextSpan textSpan = new VerseTextSpan(textStyleWithoutFlags, textSize, textColor);
				sb.setSpan(textSpan, spanStart, sb.length(), 0);
			}
		}
		
		/**
		 * Appends the verse's tags after the text, either as one string from the tag manager in
		 * the tags colour, or, with colour composition, as one bracketed name per active tag, each
		 * blended with that tag's own colour.
		 */
		private void appendTagsSpans(SpannableStringBuilder sb, BibleNavigator.VerseData verseData) {
			long[] tagsBlocks = verseData.getVerse().getTagBlocks();
			if (tagsBlocks != null) {
				int spanStartTags = sb.length();
				if (!loadedPreferences.bodyTagsColorComposition) {
					int[][] states = new int[][] {new int[] {android.R.attr.state_pressed},new int[] {android.R.attr.state_focused},new int[] {}};
					int[] colors = new int[] {loadedPreferences.bodyTagsTextColorSel, loadedPreferences.bodyTagsTextColorSel, loadedPreferences.bodyTagsTextColor};
					ColorStateList tagsColor = new ColorStateList(states, colors);
					sb.append(" ").append(navigator.getTagManager().toString(tagsBlocks));
					sb.setSpan(new TextAppearanceSpan(null, loadedPreferences.bodyTagsTextStyle, getTextSize(loadedPreferences.bodyTagsTextSizeRatio), tagsColor, null), spanStartTags, sb.length(), 0);
				} else {
					for (Tag tag : navigator.getTagManager().getActiveTags(tagsBlocks)) {
						int spanStart = sb.length();
						sb.append(" ").append("[").append(tag.getName()).append("]");
						int tagTxtColorBlended = ColorUtils.blend(loadedPreferences.bodyTagsTextColor, tag.getColor(), 0.6d);
						int tagTxtColorSelBlended = ColorUtils.blend(loadedPreferences.bodyTagsTextColorSel, tag.getColor(), 0.65d);
						
						int[][] states = new int[][] {new int[] {android.R.attr.state_pressed},new int[] {android.R.attr.state_focused},new int[] {}};
						int[] colors = new int[] {tagTxtColorSelBlended, tagTxtColorSelBlended, tagTxtColorBlended};
						ColorStateList tagsColor = new ColorStateList(states, colors);
						sb.setSpan(new TextAppearanceSpan(null, loadedPreferences.bodyTagsTextStyle, getTextSize(loadedPreferences.bodyTagsTextSizeRatio), tagsColor, null), spanStart, sb.length(), 0);
					}
				}
			}
		}

		/**
		 * Appends the references after the verse text. At most bodyRefsMaxShown references are
		 * written unless the -1 marker is expanded and expansion is enabled, and a "[+n]" or "[ -
		 * ]" marker follows when there are more. Style and click spans are tracked apart:
		 * spanStart and spanEnd bound the styled pieces, while clickableStart marks where the next
		 * click target begins.
		 */
		private void appendRefsSpans(SpannableStringBuilder sb, BibleNavigator.VerseData verseData,
		        ColorStateList textColor) {
			if (verseData == null || verseData.getReferences() == null || verseData.getReferences().isEmpty()) {
				return;
			}
			int[][] states = new int[][] {new int[] {android.R.attr.state_pressed},new int[] {android.R.attr.state_focused},new int[] {}};
			int[] colors = new int[] {loadedPreferences.bodyRefsTextColorSel, loadedPreferences.bodyRefsTextColorSel, loadedPreferences.bodyRefsTextColor};
			ColorStateList refsColor = new ColorStateList(states, colors);
			int spanStartRefs = sb.length();
			sb.append(" ");
			short i = 0;
			int spanStart = spanStartRefs;
			int spanEnd = spanStart;
			// clickable areas are tracked apart from the style spans
			int clickableStart = spanStartRefs;
			for (CrossRef ref : verseData.getReferences()) {
				// Stops at the limit unless all references are expanded; with a limit of 3, index
				// 3 ends the loop.
				if (i > loadedPreferences.bodyRefsMaxShown-1 && (!verseData.isExpandedRef(-1) || !loadedPreferences.bodyRefsExpandable)) {
					break;
				}
				// Spaces inside a reference become no-break spaces so one reference is not split
				// across lines.
				sb.append(" ").append("[").append(ref.getDestRef().replaceAll(" ", "\u00a0"));
				if (loadedPreferences.bodyRefsExpandable) {
					CrossRefsClickable refClickable = null;
					// Expanded reference: the opening part with its reference and the closing
					// bracket take the expanded style in the verse colour, and the reference text
					// between them takes the references colour.
					if (verseData.isExpandedRef(i)) {
						sb.append("  ");
						TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(null, loadedPreferences.bodyRefsExpandedTextStyle, getTextSize(loadedPreferences.bodyRefsExpandedTextSizeRatio), textColor, null);
						spanEnd = sb.length();
						sb.setSpan(textAppearanceSpan, spanStart, spanEnd, 0);
						sb.append(selectionUtil.getTextString(ref, " ", false));
						textAppearanceSpan = new TextAppearanceSpan(null, loadedPreferences.bodyRefsTextStyle, getTextSize(loadedPreferences.bodyRefsExpandedTextSizeRatio), refsColor, null);
						spanStart = spanEnd;
						spanEnd = sb.length();
						sb.setSpan(textAppearanceSpan, spanStart, spanEnd, 0);
						sb.append("]");
						textAppearanceSpan = new TextAppearanceSpan(null, loadedPreferences.bodyRefsExpandedTextStyle, getTextSize(loadedPreferences.bodyRefsExpandedTextSizeRatio), textColor, null);
						spanStart = spanEnd;
						spanEnd = sb.length();
						sb.setSpan(textAppearanceSpan, spanStart, spanEnd, 0);
					} else {
						sb.append("]");
						// Collapsed reference: the span reaches back to the end of the previous
						// styled piece, so the separating space is styled as well.
						TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(null, loadedPreferences.bodyRefsTextStyle, getTextSize(loadedPreferences.bodyRefsTextSizeRatio), refsColor, null);
						spanEnd = sb.length();
						sb.setSpan(textAppearanceSpan, spanStart, spanEnd, 0);
					}
					refClickable = new CrossRefsClickable(verseData, i);
					// Skips the separating space so the click target begins at the opening
					// bracket.
					clickableStart++;
					spanEnd = sb.length();
					sb.setSpan(refClickable, clickableStart, spanEnd, 0);
					clickableStart = spanEnd;
				} else {
					sb.append("]");
				}
				i++;
				spanStart = spanEnd;
			}
			// The marker counts the hidden references, for example "[+2]" for 5 references with a
			// limit of 3, or shows "[ - ]" built with no-break spaces while expanded.
			if (verseData.getReferences().size() > loadedPreferences.bodyRefsMaxShown) {
				sb.append(" ").append("[");
				if (loadedPreferences.bodyRefsExpandable && verseData.isExpandedRef(-1)) {
					sb.append("\u00A0").append("-").append("\u00A0");
				} else {
					sb.append("+").append(Integer.toString(verseData.getReferences().size()-loadedPreferences.bodyRefsMaxShown));
				}
				sb.append("]");
				if (loadedPreferences.bodyRefsExpandable) {
					CrossRefsClickable refClickable = new CrossRefsClickable(verseData, -1);
					clickableStart++;
					sb.setSpan(refClickable, clickableStart, sb.length(), 0);
				}
			}
			// Styles whatever is still unstyled; when references are not expandable the loop
			// styled nothing, so this single span covers all of them.
			if (spanStart != sb.length()) {
				sb.setSpan(new TextAppearanceSpan(null, loadedPreferences.bodyRefsTextStyle, getTextSize(loadedPreferences.bodyRefsTextSizeRatio), refsColor, null), spanStart, sb.length(), 0);
			}
		}
		
		/**
		 * Search highlighting is applied to the main column and to every element of tVersePBS,
		 * including the trailing column.
		 */
		@Override
		protected void highlightViews(int position, BibleNavigator.VerseData data, View convertView, ViewGroup parent,
				CharSequence searchCharacterSequence, SearchMatcher hightlightMatcher) {
			ViewHolder holder = (ViewHolder)convertView.getTag();
			highlightTextView(holder.tVerse, hightlightMatcher);
			if (holder.tVersePBS != null) {
				for (TextView textView : holder.tVersePBS) {
					highlightTextView(textView, hightlightMatcher);
				}
			}
		}

		/**
		 * Works on a copy of the shown text, highlights matches only inside VerseTextSpan ranges
		 * using the body background and text colours, and then puts the copy back on the view.
		 */
		private void highlightTextView(TextView tVerse, SearchMatcher hightlightMatcher) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(tVerse.getText());
			for (VerseTextSpan verseTextSpan : ssb.getSpans(0, ssb.length(), VerseTextSpan.class)) {
				int start = ssb.getSpanStart(verseTextSpan);
				int length = ssb.getSpanEnd(verseTextSpan)-start;
				hightlightMatcher.highlightSearchedWords(ssb, start, length, Integer.valueOf(loadedPreferences.bodyBgColor), Integer.valueOf(loadedPreferences.bodyTextColor));
			}
			tVerse.setText(ssb, TextView.BufferType.SPANNABLE);
		}

		@Override
		protected SearchMatcher createHighlightHelper(
				CharSequence searchCharacterSequence) {
			return createFilterHelper(searchCharacterSequence);
		}

		/**
		 * The item id is the verse's absolute position, which getItemById uses to find the row of
		 * the navigator's actual position.
		 */
		@Override
		protected int getIdFor(BibleNavigator.VerseData item) {
			return item == null ? 0 : item.getPosition();
		}

		/**
		 * A verse passes the filter when its own text matches or, while parallel columns are
		 * shown, any of its parallel verses matches; the matcher needs all words and ignores
		 * letter case and diacritics.
		 */
		@Override
		protected boolean filterItem(BibleNavigator.VerseData item, CharSequence constraint, SearchMatcher filterHelper) {
			if (filterHelper == null) {
				filterHelper = createFilterHelper(constraint);
			}
			if (filterHelper.match(item.getVerse().getText())) {
				return true;
			}
			if (item.getParallelVerse() != null && navigator.getParallelBibles().isEnabled() && !navigator.getParallelBibles().isOnlyTabsMode()) {
				ParallelBibles pbs = navigator.getParallelBibles();
				for (int i = 0; i < pbs.getCount(); i++) {
					List<VerseData> parallelVerses = item.getParallelVerse().get(pbs.getParallelBible(i).getBi().getId());
					if (parallelVerses != null) {
						for (VerseData parallelVerse : parallelVerses) {
							if (filterHelper.match(parallelVerse.getVerse().getText())) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}

		@Override
		protected SearchMatcher createFilterHelper(
				CharSequence constraint) {
			return new SearchMatcher(constraint.toString(), SearchMatcher.EXPRESSION_MODE_WORDS_AND, SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC, false);
		}
		
		/**
		 * Only the adapter currently on the list scrolls to the actual position, so a filter
		 * finishing on a replaced adapter does not move the list.
		 */
		@Override
		protected void onFinishFiltering(CharSequence constraint) {
			if (this == adapter) {
				VerseData selectedVerse = getItemById(navigator.getBibleInfo().getActualPosition());
				if (selectedVerse != null) {
					listView.setSelection(getPosition(selectedVerse));
				}
			}
			refreshEmptyMsgVisibility();
		}
		
		/**
		 * Positions of every item from getAllItems, used as the set the select-all checkbox
		 * selects, clears and compares.
		 */
		private Set<Integer> getAllChapterPositions() {
			Set<Integer> positions = new HashSet<Integer>();
			for (Iterator<VerseData> iter = getAllItems().iterator(); iter.hasNext();) {
				VerseData verseData = iter.next();
				positions.add(verseData.getPosition());
			}
			return positions;
		}
		
		/**
		 * Clamps a size in sp to the Config.MIN_TEXTSIZE to Config.MAX_TEXTSIZE range.
		 */
		private int trimTextSizeSP(int textSize) {
			if (textSize < Config.MIN_TEXTSIZE) return Config.MIN_TEXTSIZE;
			if (textSize > Config.MAX_TEXTSIZE) return Config.MAX_TEXTSIZE;
			return textSize;
		}

	}

    /**
     * Adapter displaying all the tabs
     */
    private class TabsAdapter extends BaseAdapter implements DynamicListView.OrderableAdapter, OnChangeListener
    {
        /**
         * TabManager for managing TabList
         */
        private final BibleNavigator.TabManager tabManager;

        /**
         * Constructor
         *
         * @param tabManager
         *            Managing TabList
         */
        private TabsAdapter(BibleNavigator.TabManager tabManager)
        {
            // Adapter over the navigator's TabManager for the draggable tabs list; it follows the
            // manager only between startListeningChanges and stopListeningChanges, which showTabs,
            // hideTabs, onResume and onPause call.
            this.tabManager = tabManager;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canDeleteElement(int itemIndex)
        {
            // Refuses deletion when only one tab is left.
            return getCount() > 1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deleteElement(int itemIndex)
        {
            // The opened id is read before closing because closing a tab can change it.
            int openedTabId = tabManager.getOpenedTabId();

            tabManager.closeTab(itemIndex);

            // Only closing the shown tab reloads the list; if no Bible is left afterwards the user
            // is sent to BibleListActivity with ACTIVITY_OPEN_BIBLE.
            if(openedTabId == itemIndex) {
                if(navigator.isAvailableBible()) //there is some opened tab
                {
                    setEmptyAdapterForList();
                    setListDataAndLastPosition(navigator.getActualChapter());
                    updateTitle();
                } else //no tab is left
                {
                    Toast.makeText(getBaseContext(), R.string.unavailable, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(BibleViewActivity.this, BibleListActivity.class);
                    startActivityForResult(intent, ACTIVITY_OPEN_BIBLE);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BibleNavigator.TabManager.Tab getItem(int position)
        {
            return tabManager.getTab(position);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position)
        {
            // Ids are positions, so they change when tabs are reordered.
            return position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount()
        {
            return tabManager.getCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a row only when no recycled one is given.
            if(convertView == null) {
                LayoutInflater vi = (LayoutInflater) getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.tab_row, null);
            }

            TextView bibleName = (TextView) convertView.findViewById(R.id.textViewBible);
            TextView reference = (TextView) convertView.findViewById(R.id.textViewPosition);

            BibleNavigator.TabManager.Tab tab = getItem(position);

            // customization
            int backGroundColor;
            ColorDrawable colorD;

            // Customised tabs use their own colours; plain tabs use light gray, white and a
            // transparent background.
            if(tab.getCustomization() != null) {
                bibleName.setTextColor(tab.getCustomization().getBibleColor());
                reference.setTextColor(tab.getCustomization().getReferenceColor());

                backGroundColor = tab.getCustomization().getBackgroundColor();
                colorD = new ColorDrawable(backGroundColor);
            } else {
                bibleName.setTextColor(getResources().getColor(R.color.LightGray));
                reference.setTextColor(getResources().getColor(R.color.White));
                backGroundColor = Color.TRANSPARENT;
                colorD = new ColorDrawable(backGroundColor);
            }

            // The opened tab gets an extra focus layer between its colour and the press selector.
            if(position == tabManager.getOpenedTabId()) {
                Drawable[] layers = new Drawable[3];
                layers[0] = colorD;
                layers[1] = getResources().getDrawable(R.drawable.title_item_focused);
                layers[2] = getResources().getDrawable(R.drawable.title_item_bg_selector);
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                convertView.setBackground(layerDrawable);
            } else {
                Drawable[] layers = new Drawable[2];
                layers[0] = colorD;
                layers[1] = getResources().getDrawable(R.drawable.title_item_bg_selector);
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                convertView.setBackground(layerDrawable);
            }

            // Tab text size follows the value the tabs pinch gesture adjusts.
            bibleName.setTextSize(loadedPreferences.tabsTextSize);
            bibleName.setText(tab.getBibleName());

            reference.setTextSize(loadedPreferences.tabsTextSize);
            // Reads as book, chapter, a comma and the verse, with a no-break space after the
            // comma; chapter and verse are cast to int for display.
            reference.setText(tab.getBookName() + " " + (int) tab.getPosition().getChapter() + ",\u00a0"
                    + (int) tab.getPosition().getVerse());

            return convertView;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void moveElement(int srcIndex, int destIndex)
        {
            tabManager.moveTab(srcIndex, destIndex, false);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onChange(Object source)
        {
            notifyDataSetChanged();
        }

        /**
         * Start listening to changes in the tabManager
         */
        private void startListeningChanges()
        {
            // Notifies at once so changes made while not listening are shown.
            tabManager.addOnChangeListener(this);
            notifyDataSetChanged();
        }

        /**
         * Stop listening to changes in the tabManager
         */
        private void stopListeningChanges()
        {
            tabManager.removeOnChangeListener(this);
        }
    }

	/**
	 * Cell of the parallel bible bar. Its tag holds the ParallelBible it names, or null for the
	 * main placeholder and for the trailing count cell.
	 */
	private class ParallelTextView extends TextView implements View.OnClickListener {
		
		private ParallelTextView(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSizeMediumS));
			setTextColor(getResources().getColor(R.color.White));
			setEllipsize(TextUtils.TruncateAt.END);
			setSingleLine(true);
			setClickable(true);
			setOnClickListener(this);
		}
	
		/**
		 * Supplies a ViewContextMenuInfo naming this view, so onCreateContextMenu and
		 * onContextItemSelected can tell bar cells from list rows.
		 */
		@Override
		protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
			return new ViewContextMenuInfo(this);
		}
	
		@Override
		public void onClick(View v) {
			ParallelBibles.ParallelBible pb = (ParallelBibles.ParallelBible)v.getTag();
			// A cell without a bible, or whose bible lacks the current book, toggles
			// collapseEmptyParallelBibles and saves it; a cell whose bible has the book makes that
			// bible the main one, in view mode only. In selection mode, or when setNewBibleFrom
			// fails, nothing is reloaded.
			if (pb == null || !pb.hasBookFor(navigator.getBibleInfo().getActualPositionBook())) {
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				editor.putBoolean("key_collapse_empty_parallel_texts", (collapseEmptyParallelBibles = !collapseEmptyParallelBibles)).apply();
			} else if (activityMode == MODE_BIBLE_SELECTION || !navigator.setNewBibleFrom(pb)) {
				return;
			}
			// Reloads so the rows and the bar reflect the new main bible or collapse state.
			setEmptyAdapterForList();
			setListDataAndLastPosition(navigator.getActualChapter());
			updateTitle();
		}

	}

	/**
	 * Wires views and listeners, loads preferences, restores filter and tabs state, then either
	 * sends the user to BibleListActivity to accept the terms or loads the actual chapter. In
	 * selection mode it creates or restores the verse selection; in view mode it restores the
	 * dialog targets from saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences();
		navigator = ((BibleApplication)getApplication()).getBibleNavigator();
		// Snapshot compared in onResume to tell whether the shown chapter is out of date.
		biblenavigatorState = navigator.getState();

		setContentView(R.layout.main);

		if (getIntent() != null){
			activityMode = getIntent().getIntExtra("key_mode", MODE_BIBLE_VIEW);
		}
		emptyAdapter = null;
		// Chapters the navigator loads are pushed straight into the list.
		loadChapterListener = new LoadChapterListener(){
			@Override
			public void chapterLoaded(List<BibleNavigator.VerseData> list){
				setListDataAndLastPosition(list);
			}
		};
		// Removed in onPause and added again in onResume.
		navigator.addOnLoadChapterListener(loadChapterListener);

		// handlers for fast scroll buttons
		buttonScrollUp = (ImageButton)this.findViewById(R.id.ImageButtonFastScrollUp);
		buttonScrollDown = (ImageButton)this.findViewById(R.id.ImageButtonFastScrollDown);
		buttonScrollUp.setVisibility(View.INVISIBLE);
		buttonScrollDown.setVisibility(View.INVISIBLE);
		this.buttonScrollUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posted so the selection runs after pending layout; the button hides itself until
				// scrolling brings it back.
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(0);
					}
				});
				v.setVisibility(View.INVISIBLE);
			}
		});
		this.buttonScrollDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						if(adapter != null) listView.setSelection(adapter.getCount()-1);
					}
				});			
				v.setVisibility(View.INVISIBLE);
			}
		});


		// The navigator bar replaces the title; it is built knowing whether this is selection
		// mode, and its buttons are routed below.
		navBarView = new NavigatorBarView(BibleViewActivity.this, (activityMode == MODE_BIBLE_SELECTION));
		navBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		navBarView.setOnNavigatorBarClickListener(
				new NavigatorBarView.OnNavigatorBarClickListener() {
					@Override
					public boolean onLongClick(NavigatorBarView parent, int buttonId) {
						// Long clicks on the bible name or chapter; other buttons report the long
						// click as unhandled.
						switch (buttonId) {
						case NavigatorBarView.BUTTON_BIBLE:
							return onTitleLongClick();
						case NavigatorBarView.BUTTON_CHAPTER:
							return performShortcut(buttonChapterShortcut);
						default:
							break;
						}
						return false;
					}
					@Override
					public void onClick(NavigatorBarView parent, int buttonId) {
						switch (buttonId) {
						case NavigatorBarView.BUTTON_BIBLE:
							onTitleClick();
							break;
						case NavigatorBarView.BUTTON_CHAPTER:
							openNavigator();
							break;
						case NavigatorBarView.BUTTON_SEARCH:
							startSearch();
							break;
						case NavigatorBarView.BUTTON_FILTER:
							startFilter();
							break;
						default:
							break;
						}
					}
				});
		setCustomTitleView(navBarView);

		// Filter field: no suggestions, completion after one character, and a space tokenizer so
		// each word completes separately.
		navBarView.getEditTextFilter().setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		navBarView.getEditTextFilter().setThreshold( 1);
		navBarView.getEditTextFilter().setTokenizer( new IconableMultiAutoCompleteTextView.SpaceTokenizer());
		navBarView.getEditTextFilter().addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each edit refilters the current adapter; before a chapter is loaded there is
				// none.
				if(adapter!=null)
				{
					adapter.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				// Highlights the query syntax in place, for the same words-and mode the filter
				// matcher uses.
				SearchMatcher.searchExpressionSyntaxHighlight(e, SearchMatcher.EXPRESSION_MODE_WORDS_AND);
			}
		});

		this.buttonChapterSelection = this.findViewById(R.id.buttonPositionSelection);
		tvBookSelection = (TextView)buttonChapterSelection.findViewById(R.id.buttonBookSelection);
		tvChapterSelection = (TextView)buttonChapterSelection.findViewById(R.id.buttonChapterSelection);
		buttonChapterSelection.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// While pinch zoom is on, a touch that ended as a recognised gesture is not also
				// taken as a long click or click.
				if(!multitouchZooming || !gestureListenerForBar.isRecognizedGesture()){
					if (performShortcut(buttonChapterShortcut)) {
						return true;
					}
				}
				return false;
			}
		});
		buttonChapterSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if(!multitouchZooming || !gestureListenerForBar.isRecognizedGesture()){
					openNavigator();
				}
			}
		});


		// Screen dpi for the gesture thresholds; at 320 dpi the 0.23622048 factor gives about 76
		// px.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 0.6 cm expressed in pixels
		gestureListenerForBar = new OnGestureListener(dm.densityDpi * 0.23622048f) {
			private int originValue;

			@Override
			protected void onStartPinch(float x1, float y1) {
				if(!multitouchZooming) return;
				originValue = loadedPreferences.navBarTextSize;
			}

			@Override
			protected void onChangePinch(float x1, float y1, float scale) {
				if(!multitouchZooming) return;
				// The new size is the size at pinch start times the pinch scale, clamped; 20 sp at
				// scale 1.5 gives 30 sp unless that exceeds Config.MAX_TEXTSIZE.
				int newTextSize = (int) (originValue*scale);
				if(newTextSize > Config.MAX_TEXTSIZE) newTextSize = Config.MAX_TEXTSIZE;
				else if(newTextSize < Config.MIN_TEXTSIZE) newTextSize = Config.MIN_TEXTSIZE;
				if(newTextSize != loadedPreferences.navBarTextSize){
					loadedPreferences.navBarTextSize = newTextSize;
					tvBookSelection.setTextSize(TypedValue.COMPLEX_UNIT_SP, newTextSize);
					tvBookSelection.append("");
					tvChapterSelection.setTextSize(TypedValue.COMPLEX_UNIT_SP, newTextSize);
					tvChapterSelection.append("");
				}
			}

			@Override
			protected void onFinishPinch() {
				if(!multitouchZooming) return;
				// Saved only when the pinch ends; writing the key also reaches
				// onSharedPreferenceChanged, which reloads the navigator bar preferences.
				preferences.edit().putInt(getString(R.string.pref_key_navigator_bar_textsize), loadedPreferences.navBarTextSize).apply();
			}
		};
		buttonChapterSelection.setOnTouchListener(gestureListenerForBar);

		parallelBibleBarLayout = (LinearLayout) findViewById(R.id.parallelBiblesBarLayout);

		// Kept in the activity's private preferences, not in the shared ones.
		collapseEmptyParallelBibles = this.getPreferences(Context.MODE_PRIVATE).getBoolean("key_collapse_empty_parallel_texts", true);

		setEmptyText(R.string.no_verses);
		textViewEmpty = (TextView) findViewById(android.R.id.empty);

		// verses Layout
		listView = (ListView) findViewById(android.R.id.list);
		headerView = findViewById(R.id.topLayout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer row is inflated and added before any adapter is set on the list.
		footerView = inflater.inflate(R.layout.verse_row_footer, null, false);
		listView.addFooterView(footerView);

		// From here on footerView means the inner view that gets resized.
		footerView=footerView.findViewById(R.id.textView);
		// remove the default divider between list items
		listView.setDivider(null);

		listView.setOnScrollListener(new ActivityUtilities.OnFastScrollListener(buttonScrollUp, buttonScrollDown){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){
				// Fast scroll buttons react only when enabled; fling tracking below runs either
				// way.
				if (loadedPreferences.showScrollButton) super.onScrollStateChanged(view, scrollState);
				
				switch(scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					isListViewFling = true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					isListViewFling = false;
					
					// A tab was opened during the fling that just ended; skipping this one idle
					// event keeps the old chapter's scroll from overwriting the new tab's
					// position.
					if(ignoreTabUpadate){
						ignoreTabUpadate = false;
						return;
					}
					
					// When scrolling comes to rest without a swipe, the verse derived from the
					// list becomes the navigator's actual position.
					if(!gestureListenerForList.isRecognizedGesture() && !isEmptyAdapter()){
						if (navigator != null && navigator.getBibleInfo() != null){
							int verseNumb = derivePositionFromListView();
							if (verseNumb >= 0) {
								navigator.setActualPosition(adapter.getItem(verseNumb).getPosition());
							}
						}
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					isListViewFling = false;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (loadedPreferences.showScrollButton) super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// Only LARGE shows the visible range; other formats keep what updateTitle wrote.
				if(navigatorFormat != NavigatorFormat.LARGE) return;

				if(totalItemCount > 1 && adapter != null && firstVisibleItem < adapter.getCount())
					{

					int firstVerseIndex = derivePositionFromListView();

					// Index of the last visible row, which may be the footer, corrected below.
					int lastVerseIndex = firstVisibleItem + visibleItemCount - 1;
					/* do not count the last visible item when less than 40 % of it is shown */
					if(firstVerseIndex < lastVerseIndex && lastVerseIndex < adapter.getCount()){
						View v = listView.getChildAt(visibleItemCount-1);
						// Drops the last row when less of it is shown than lastItemOffset and than
						// 40% of its height. Example: a 1000 px list whose last row starts at 960
						// and is 150 px tall shows 40 px, under 60, so with lastItemOffset above
						// 40 the row before it is used.
						if(v != null && (listView.getHeight() - v.getTop()) < loadedPreferences.lastItemOffset){
							if((listView.getHeight() - v.getTop()) < 0.4d*v.getHeight()){
								lastVerseIndex = lastVerseIndex - 1;
							}
						}
					}
					// The label reads chapter, colon, first and last verse, then the verse count,
					// for instance "3: 5-12 /36" when the chapter name is 3; an index past the
					// adapter is clamped to the last verse.
					tvChapterSelection.setText(navigator.getNameChapter()+": "+adapter.getItem(firstVerseIndex).getVerse().getVerse()+"-"+adapter.getItem(lastVerseIndex<adapter.getCount()?lastVerseIndex:adapter.getCount()-1).getVerse().getVerse()+" /"+navigator.getCountVerse());
				}
				else tvChapterSelection.setText(navigator.getNameChapter()+": ?-? /"+navigator.getCountVerse());
			}
		});

		gestureListenerForList = new OnGestureListener(dm.densityDpi * 0.23622048f) {

			private int originValue;
			private int originItemPos;
			private int originItemOnDisplayPosY;

			@Override
			protected void onSwipeToLeft() {
				// A swipe to the left shows the next chapter, to the right the previous one.
				changeToNeighbor(true);
			}

			@Override
			protected void onSwipeToRight() {
				changeToNeighbor(false);
			}

			// Reloads the list with the neighbouring chapter, only while a Bible is available.
			private void changeToNeighbor(boolean next){
				if(navigator.isAvailableBible()){
					setEmptyAdapterForList();
					setListDataAndLastPosition(next?navigator.getNextChapter():navigator.getPreviousChapter());
					updateTitle();
				}
			}

			@Override
			protected void onStartPinch(float x1, float y1) {
				if(!multitouchZooming) return;
				originValue = loadedPreferences.bodyTextSize;
				// Remembers the row under the first finger and its top offset so the zoom keeps
				// that row in place.
				originItemPos = listView.pointToPosition((int)x1, (int)y1);
				int firstPosition = listView.getFirstVisiblePosition();
				View originView = listView.getChildAt(originItemPos - firstPosition);
				originItemOnDisplayPosY = originView == null?0:originView.getTop();
			}

			@Override
			protected void onChangePinch(float x1, float y1, float scale) {
				if(!multitouchZooming) return;
				int newTextSize = (int) (originValue*scale);
				if(newTextSize > Config.MAX_TEXTSIZE) newTextSize = Config.MAX_TEXTSIZE;
				else if(newTextSize < Config.MIN_TEXTSIZE) newTextSize = Config.MIN_TEXTSIZE;
				if(newTextSize != loadedPreferences.bodyTextSize){
					float finalScale = newTextSize / (float)originValue;
					// Scales the remembered offset: a top of 200 px with scale 1.25 becomes 160
					// px, while a row starting above the list at -100 px goes to -125 px.
					int finalOffset = (int) (originItemOnDisplayPosY/(originItemOnDisplayPosY<0?1/finalScale:finalScale));
					loadedPreferences.bodyTextSize = newTextSize;
					// The new size is kept even without an adapter; only the redraw is skipped.
					if(adapter==null) return;
					textViewEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, newTextSize);
					adapter.notifyDataSetChanged();
					listView.setSelectionFromTop(originItemPos, finalOffset);
				}
			}

			@Override
			protected void onFinishPinch() {
				if(!multitouchZooming) return;
				preferences.edit().putInt(getString(R.string.pref_key_body_textsize), loadedPreferences.bodyTextSize).apply();
				if(adapter==null) return;
				adapter.notifyDataSetChanged();
			}

			// Returns the text views of the row under the touch so the gesture listener can find
			// clickable spans there; parallel columns come first and the main text last.
			@Override
			protected TextView[] getClickableTextViews(View v, MotionEvent event) {

				ListView listView = (ListView) v;
				int po = listView.pointToPosition((int)event.getX(), (int)event.getY());
				if(po < 0 || listView.getChildCount() == 0) return null;
				View itemView = listView.getChildAt(po - listView.getFirstVisiblePosition());
				if(itemView == null || !(itemView.getTag() instanceof ViewHolder)) return null;
				ViewHolder vh = (ViewHolder) itemView.getTag();
				if(vh.tVerse == null) return null;
				if(vh.tVersePBS == null || vh.tVersePBS.length == 0) return new TextView[]{vh.tVerse};
				TextView[] tViews = Arrays.copyOf(vh.tVersePBS, vh.tVersePBS.length+1);
				tViews[tViews.length-1] = vh.tVerse;
				return tViews;
			}			
		};
		listView.setOnTouchListener(gestureListenerForList);

		listView.setOnItemClickListener((new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions past the adapter's count belong to the footer and are ignored.
				if (parent.getAdapter() != null && position < adapter.getCount()) {                
					// In view mode, tapping a verse while filter text is entered clears the filter
					// and opens that verse's chapter at the verse, unless the tap ended a gesture.
					if(showFilter && activityMode == MODE_BIBLE_VIEW && navBarView.getEditTextFilter().getText().length()>0 && !gestureListenerForList.isRecognizedGesture()){
						navBarView.getEditTextFilter().setText("");
						hideFilterWithKeyboard();
						setEmptyAdapterForList();
						setListDataAndLastPosition(navigator.getChapter(adapter.getItem(position).getPosition()));
						updateTitle();
					}
					// In selection mode a tap toggles the verse in the navigator's selection and
					// refreshes the select-all box.
					if(activityMode == MODE_BIBLE_SELECTION){
						int verseId = adapter.getItem(position).getPosition();
						if(navigator.isSelected(selectionId, verseId)){
							navigator.deselectVerse(selectionId, verseId);
						} else navigator.selectVerse(selectionId, verseId);
						adapter.notifyDataSetChanged();
						updateCheckBoxAll();
					}
				}
			}
		}));

		if(activityMode == MODE_BIBLE_SELECTION)
			navBarView.getCheckBoxAll().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selects or clears every position of the chapter according to the new checked
					// state.
					if(!v.isEnabled() || !(v instanceof CheckBox)) return;
					if(((CheckBox)v).isChecked())
						navigator.selectVerse(selectionId, adapter.getAllChapterPositions());
					else navigator.deselectVerse(selectionId, adapter.getAllChapterPositions());
					adapter.notifyDataSetChanged();
				}
			});
		////////////////////////// TABS
		if(activityMode == MODE_BIBLE_VIEW){
			tabsList = (DynamicListView) findViewById(R.id.tabsList);
			tabsList.setDragedItemBackgroudColor(Color.argb(230, 0, 0, 0));
			// Applies width = R.dimen.tabsBarBaseWidth plus tabsBarWidth dp in pixels; run
			// directly and also posted from the pinch code.
			updateTabsWidth = new Runnable() {
				private final int tabsBarBaseWidth = getResources().getDimensionPixelSize(R.dimen.tabsBarBaseWidth);
				@Override public void run() {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabsList.getLayoutParams();
					params.width = tabsBarBaseWidth + (int)Utils.dpToPx(loadedPreferences.tabsBarWidth);
					tabsList.requestLayout();
				}
			};
			gestureListenerForTabs = new OnGestureListener(
					dm.densityDpi * 0.23622048f) {

				private float touchStartX;
				private int touchItemPosition = -1;

				private int originValue;
				private int originItemPos;
				private float originValueTabsWith;

				private int originPinchX2;
				private int originItemOnDisplayPosY;

				// Upper bound for the bar width in pixels, from a dp string resource; tab text
				// size is bounded by integer resources.
				private float maxBarWidth = Utils.dpToPx(Float.parseFloat(getResources().getString(R.string.tabsBarMaxWidth)));
				private int maxTextSize = getResources().getInteger(R.integer.tabsTextSizeMax);
				private int minTextSize = getResources().getInteger(R.integer.tabsTextSizeMin);

				// Remembers where a touch began and which tab row it hit, -1 when none, before the
				// base listener classifies the gesture.
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					if((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN){
						touchStartX = event.getX();
						int position = tabsList.pointToPosition((int)event.getX(), (int)event.getY());
						touchItemPosition = (position >= 0 && position < tabsList.getAdapter().getCount())?position:-1;
					}
					return super.onTouch(arg0, event);
				}


				@Override
				protected void onSwipeToLeft() {

					// A left swipe counts only when it began in the right 60% of the tab row; on a
					// 200 px row a start more than 120 px from the right edge is ignored.
					// Customised tabs ask for confirmation, plain ones are removed at once.
					View swipedItemView = tabsList.getChildAt(touchItemPosition - tabsList.getFirstVisiblePosition());
					if(swipedItemView == null || (swipedItemView.getRight() - touchStartX) > swipedItemView.getWidth()*0.6f) {
						 touchItemPosition = -1;
						 return; }

					if(navigator.tabManager.getTab(touchItemPosition).getCustomization() != null){
						idTabToClose = touchItemPosition;
						showDialog(DIALOG_CONFIRM_CLOSE_TAB);
					} else tabsList.deleteItem(touchItemPosition, 1);

				}

				@Override
				protected void onSwipeToRight() {

					View swipedItemView = tabsList.getChildAt(touchItemPosition - tabsList.getFirstVisiblePosition());
					// Mirror of the left swipe: only starts in the left 60% of the row count.
					if(swipedItemView == null || (touchStartX - swipedItemView.getLeft()) > swipedItemView.getWidth()*0.6f) {
						 touchItemPosition = -1;
						 return; }

					if(navigator.tabManager.getTab(touchItemPosition).getCustomization() != null){
						idTabToClose = touchItemPosition;
						showDialog(DIALOG_CONFIRM_CLOSE_TAB);
					} else tabsList.deleteItem(touchItemPosition, 2);
				}

				@Override
				protected void onStartPinch(float x1, float y1) {
					if(!multitouchZooming) return;
					// Ends any drag in progress so a pinch does not also move a tab.
					tabsList.touchEventsEnded();
					originValue = loadedPreferences.tabsTextSize;
					originItemPos = tabsList.pointToPosition((int)x1, (int)y1);

					originValueTabsWith = Utils.dpToPx(loadedPreferences.tabsBarWidth);
					// Distance of the first finger from the right edge; how it changes drives the
					// bar width.
					originPinchX2 = tabsList.getWidth() - (int)x1;

					int firstPosition = tabsList.getFirstVisiblePosition();
					View originView = tabsList.getChildAt(originItemPos - firstPosition);
					originItemOnDisplayPosY = originView == null?0:originView.getTop();
				}

				@Override
				protected void onChangePinch(float x1, float y1, float scale) {
					if(!multitouchZooming) return;
					// Width grows by how far the finger moved left: a 100 px bar and a finger
					// moved 30 px left give 130 px, kept between 0 and maxBarWidth.
					float newWidth = originValueTabsWith+ tabsList.getWidth() - (int)x1 - originPinchX2;
					if(!(newWidth < 0)) newWidth = Math.min(maxBarWidth, newWidth);
					else newWidth = 0;
					loadedPreferences.tabsBarWidth = Utils.pxToDp(newWidth);
					// Replaces any pending width update so only the latest one runs.
					tabsList.removeCallbacks(updateTabsWidth);
					tabsList.post(updateTabsWidth);
					int newTextSize = (int) (originValue*scale);
					if(newTextSize > maxTextSize) newTextSize = maxTextSize;
					else if(newTextSize < minTextSize) newTextSize = minTextSize;
					if(newTextSize != loadedPreferences.tabsTextSize){
						float finalScale = newTextSize / (float)originValue;
						int finalOffset = (int) (originItemOnDisplayPosY/(originItemOnDisplayPosY<0?1/finalScale:finalScale));
						loadedPreferences.tabsTextSize = newTextSize;
						if(tabsAdapter==null) return;
						tabsAdapter.notifyDataSetChanged();
						tabsList.setSelectionFromTop(originItemPos, finalOffset);
					}
				}

				@Override
				protected void onFinishPinch() {
					if(!multitouchZooming) return;
					// Both values are saved when the pinch ends, the width rounded to two
					// decimals.
					preferences.edit().putInt(getString(R.string.pref_key_tabs_textsize), loadedPreferences.tabsTextSize)
					.putFloat(getString(R.string.pref_key_tabs_bar_width), Utils.round(loadedPreferences.tabsBarWidth, 2))
					.apply();
					if(tabsAdapter==null) return;
					tabsAdapter.notifyDataSetChanged();
				}
				
			};
			tabsList.setOnTouchListener(gestureListenerForTabs);

			tabsList.setAdapter(tabsAdapter = new TabsAdapter(navigator.tabManager));

			tabsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					// Before switching, the first visible verse is stored in the tab being left,
					// so returning to it restores the place.
					if(gestureListenerForTabs.isRecognizedGesture()) return;
					// Set so the idle event that ends the current fling is skipped.
					if(isListViewFling) ignoreTabUpadate = true;
					if(adapter != null && !isEmptyAdapter() && listView.getFirstVisiblePosition() >= 0 && adapter.getCount() > 0){
						int firstVerseIndex = derivePositionFromListView();
						if(firstVerseIndex >= 0) navigator.tabManager.getOpenedTab().getPosition().setVerse(Position.extractVerse(adapter.getItem(firstVerseIndex).getPosition()));
					}
					// Tapping the opened tab only saves its position.
					if(navigator.tabManager.getOpenedTabId() == pos) return;
					navigator.tabManager.openTab(pos);
					if(navigator.isAvailableBible()){
						setEmptyAdapterForList();
						setListDataAndLastPosition(navigator.getActualChapter());
						updateTitle();
					} else {
						// A tab whose Bible is missing is removed from the list with a message.
						tabsList.deleteItem(pos, 3);
						Toast.makeText(getBaseContext(), R.string.unavailable, Toast.LENGTH_SHORT).show();
					}
				}
			});

			View buttonCreateNewTab = findViewById(R.id.buttonNewTab);
			buttonCreateNewTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Creates a plain tab and scrolls so it is visible.
					navigator.tabManager.createTab(null);
					scrollToActiveTab();
				}
			});
			buttonCreateNewTab.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press opens TabCreateActivity, passing the current tab's colours as
					// defaults when it is customised.
					Intent intent = new Intent(BibleViewActivity.this, TabCreateActivity.class);
					BibleNavigator.TabManager.Tab tab = navigator.tabManager.getOpenedTab();
					if(tab != null && tab.getCustomization() != null){
						intent.putExtra("key_color_bible_name", tab.getCustomization().getBibleColor());
						intent.putExtra("key_color_reference", tab.getCustomization().getReferenceColor());
						intent.putExtra("key_color_background", tab.getCustomization().getBackgroundColor());
					}
					startActivityForResult(intent, ACTIVITY_CREATE_TAB);
					return true;
				}
			});

			View buttonCloseTab = findViewById(R.id.buttonCloseTab);
			buttonCloseTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Closing the last plain tab while the panel is open also hides the panel and
					// saves that; the closing itself follows below.
					if(navigator.tabManager.getCount() <=1 && navigator.tabManager.getOpenedTab().getCustomization() == null &&
							BibleViewActivity.this.showTabs){
						BibleViewActivity.this.hideTabs();
						BibleViewActivity.this.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("key_show_tabs", showTabs).apply();
					}

					if(navigator.tabManager.getOpenedTab().getCustomization() != null){
						idTabToClose = navigator.tabManager.getOpenedTabId();
						showDialog(DIALOG_CONFIRM_CLOSE_TAB);
					} else tabsList.deleteItem(navigator.tabManager.getOpenedTabId(), 3);

				}
			});
			buttonCloseTab.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Closes all plain tabs only when some tab other than the opened one is plain;
					// otherwise the long click is not handled.
					for (int i = navigator.tabManager.getCount()-1; i >= 0; i--) {
						if(i == navigator.tabManager.getOpenedTabId()) continue;
						if(navigator.tabManager.getTab(i).getCustomization() == null) {
							navigator.tabManager.closeAllSimpleTabs();
							return true;
						}
					}
					return false;
				}
			});
			// On a fresh start the tabs list scrolls to the opened tab.
			if(savedInstanceState == null && navigator.tabManager.getOpenedTabId() >= 0) tabsList.setSelection(navigator.tabManager.getOpenedTabId());
		}
		/////////////////// TABS END
		
		loadPreferences();
		// loadPreferences above needs the views found earlier and, in view mode, updateTabsWidth;
		// the empty adapter then keeps the list blank until a chapter is loaded below.
		setEmptyAdapterForList();
		// Restores filter visibility and text before any chapter loads, because setListData uses
		// the filter text as the new adapter's starting constraint.
		initializeFilter(getIntent(), savedInstanceState);

		if(activityMode == MODE_BIBLE_VIEW){
			// Tabs panel visibility is remembered in private preferences; selection mode hides the
			// panel.
			if(getPreferences(Context.MODE_PRIVATE).getBoolean("key_show_tabs", false)) showTabs();
			else hideTabs();
		} else findViewById(R.id.tabsLayout).setVisibility(View.GONE);

		// Until the terms are accepted, BibleListActivity is started with the exit flag, and
		// startBibleListOnResume stops onResume from starting it a second time.
		if(savedInstanceState==null && activityMode == MODE_BIBLE_VIEW && !preferences.getBoolean(getString(R.string.pref_key_accept_terms_and_conditions), false)){
			// terms and conditions have to be accepted first
			Intent intent = new Intent(this, BibleListActivity.class);
			intent.putExtra("key_need_to_exit_app", true);
			startActivityForResult(intent, ACTIVITY_OPEN_BIBLE);
			startBibleListOnResume = false;
		} else {
			// Opens the Bible the navigator remembers; nothing is loaded when none is available.
			navigator.setOpenedBible();
			if (navigator.isAvailableBible()) {
				navigator.addOnLoadChapterListener(loadChapterListener);
				setEmptyAdapterForList();
				setListDataAndLastPosition(navigator.getActualChapter());
				updateTitle();

				switch (activityMode) {
				case MODE_BIBLE_SELECTION:
					if(savedInstanceState==null){
						// A fresh selection starts with the verse passed in "key_position", if
						// any.
						selectionId = navigator.createSelection(); // create new verses selection
						startIntervalItemPosition = -1;
						Intent intent = getIntent();
						if(intent.hasExtra("key_position")){
							int position = intent.getIntExtra("key_position", -1);
							navigator.selectVerse(selectionId, position);
						}
					} else{
						startIntervalItemPosition = savedInstanceState.getInt("key_selection_start_interval_item_position");
						selectionId = savedInstanceState.getInt("key_selection_id");
						// The saved selection id can point to nothing after recreation, and a new
						// empty selection is made then.
						if(!navigator.existsSelection(selectionId))
							selectionId = navigator.createSelection(); // create new verses selection when the saved one no longer exists
					} break;
				case MODE_BIBLE_VIEW:
					titleToDelete = null;
					if(savedInstanceState != null && savedInstanceState.containsKey("key_title_to_delete")){
						// The title is restored by looking up the verse at the saved position.
						BibleNavigator.VerseData vd = navigator.getVerseDataForPosition(savedInstanceState.getInt("key_title_to_delete"));
						if(vd != null) titleToDelete = vd.getTitle();
					}
					idTabToClose = savedInstanceState!=null?savedInstanceState.getInt("key_tab_id_to_close"):null;
					break;
				default:
					break;
				}
			}
		}
		// A long press on a row opens the verse context menu.
		registerForContextMenu(listView);
	}

	/**
	 * Do the actual work required when user opens BibleViewActivity normally.
	 * It reloads actual chapter and other varibles and sets them as they should be.
	 */
	@Override
	protected void onResume()
	{
		// Re-registers listeners, sends the user to a Bible list when none is available, reloads
		// the chapter if the navigator changed while away, and on first run schedules the theme
		// dialog.
		super.onResume();
		if (navigator != null)
		{
			navigator.addOnLoadChapterListener(loadChapterListener);

			//Start listeners if actually opened
			if (showTabs && tabsAdapter != null)
			{
				// The tabs adapter follows the tab manager only while the panel is shown.
				tabsAdapter.startListeningChanges();
			}

			//BibleViewActivity activity is opened but Bible doesn't exists and we want BibleListActivity to be started
			if (!navigator.isAvailableBible())
			{
				// Selection mode cannot work without a Bible and closes; view mode opens
				// BibleListActivity unless onCreate or onActivityResult has just cleared
				// startBibleListOnResume.
				if (activityMode == MODE_BIBLE_SELECTION)
				{
					finish();
				}
				else if (startBibleListOnResume)
				{
					//Let user pick a Bible; result is handled with request code 1.
					startActivityForResult(new Intent(this, BibleListActivity.class), ACTIVITY_OPEN_BIBLE);
				}
				startBibleListOnResume = true;
				return;
			}

			// The navigator's state differs from the snapshot taken when the list was filled, so
			// the chapter is reloaded and a new snapshot taken.
			if (biblenavigatorState != navigator.getState())
			{
				setEmptyAdapterForList();
				//and load text of actual chapter and book
				setListDataAndLastPosition(navigator.getActualChapter());
				updateTitle();
				biblenavigatorState = navigator.getState();
			}

			if (activityMode == MODE_BIBLE_SELECTION && !navigator.existsSelection(selectionId))
			{
				selectionId = navigator.createSelection();
			}

			// Theme prompt on first run: polls every 100 ms until a chapter is on the list, waits
			// 1 s more, then writes the flag and shows the dialog; writing the flag first keeps it
			// from appearing a second time.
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
						// Polling stops once the activity is no longer active.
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
										showDialog(DIALOG_INIT_THEME);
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
	 * Saves the reading place into the opened tab and into the BibleInfo row, detaches listeners
	 * and saves the tab manager before the base class pauses.
	 */
	@Override
	protected void onPause()
	{
		try
		{
			// The first verse still visible becomes the opened tab's verse.
			if(navigator != null && navigator.getBibleInfo() != null && !isEmptyAdapter() && adapter != null && !adapter.isEmpty() && listView.getFirstVisiblePosition() >= 0)
			{
				int firstVisible = derivePositionFromListView();

				if(firstVisible >= 0)
				{
					navigator.tabManager.getOpenedTab().getPosition().setVerse(Position.extractVerse(adapter.getItem(firstVisible).getPosition()));
				}
			}

			if(navigator != null && navigator.getBibleInfo() != null && !isEmptyAdapter())
			{
				// ORMLite update of only the actualPosition column of the open Bible's row.
				UpdateBuilder<BibleInfo, Integer> update = getHelper().getBibleInfoDao().updateBuilder();
				update.updateColumnValue("actualPosition", navigator.getBibleInfo().getActualPosition());
				update.where().idEq(navigator.getBibleInfo().getId());
				update.update();
			}
		}
		catch (SQLException e)
		{
			// A database error is reported and logged but does not stop the rest of the pause
			// work.
			Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
			Log.e("DB ERROR", e.getMessage(), e);
		}
				
		if(navigator != null)
		{
			navigator.removeOnLoadChapterListener(loadChapterListener);
		}

		if(tabsAdapter != null)
		{
			tabsAdapter.stopListeningChanges();
		}

		// The tab manager is saved on each pause.
		navigator.saveTabManger();
		
		//now we could pause
		super.onPause();
	}
	
	/**
	 * Keeps dialog targets in view mode, the selection id and interval start in selection mode,
	 * and in both modes the filter's visibility, text and cursor; onCreate and initializeFilter
	 * read them back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		switch(activityMode)
		{
			case MODE_BIBLE_VIEW:
				if(titleToDelete != null)
				{
					// The title is saved by its verse position; onCreate looks it up again.
					outState.putInt("key_title_to_delete", titleToDelete.getPosition());
				}
				if(idTabToClose != null)
				{
					outState.putInt("key_tab_id_to_close", idTabToClose);
				}
				break;				
			case MODE_BIBLE_SELECTION:
				outState.putInt("key_selection_id", selectionId);
				outState.putInt("key_selection_start_interval_item_position", startIntervalItemPosition);
				break;
				
			default:
				break;
		}
		
		outState.putBoolean("key_show_filter", showFilter);
		
		outState.putString("key_filter_text", navBarView.getEditTextFilter().getEditableText().toString());
		outState.putInt("key_filter_text_cursor", navBarView.getEditTextFilter().getSelectionStart());
	}

	/**
	 * Row index treated as the reading position: the first visible row, moved on by one when that
	 * row is mostly scrolled away, or the last verse when the first visible row is already at or
	 * past it. The adapter must be set before calling.
	 */
	private int derivePositionFromListView()
	{
		int actualPosition = listView.getFirstVisiblePosition();
		if (actualPosition < adapter.getCount() - 1)
		{
			// Advances only when at least three rows show, or two rows with the second one
			// starting in the upper half of the list.
			if (listView.getLastVisiblePosition() - actualPosition > 1 ||
				listView.getLastVisiblePosition() - actualPosition == 1 && (listView.getHeight() / 2 > listView.getChildAt(1).getTop()))
			{
				View child = listView.getChildAt(0);
				// The first row counts as gone when its visible bottom is under both
				// firstItemOffset and 40% of its verse text height. Example: an offset of 54 px
				// and a 200 px text: a bottom of 50 px advances, 60 px does not.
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
			// Scrolled to the last verse or the footer, the last verse is used.
			actualPosition = adapter.getCount() - 1;
		}

		return actualPosition;
	}

	/**
	 * Open navigator activity {@link NavigatorListActivity}.
	 */
	private void openNavigator()
	{
		// Blocks repeated launches until onActivityResult for ACTIVITY_SELECT_CHAPTER clears the
		// flag.
		if (openNavigator)
		{
			return;
		}
		openNavigator = true;
		//Start NavigatorListActivity => result code for processing is 2
		startActivityForResult(new Intent(this, NavigatorListActivity.class), ACTIVITY_SELECT_CHAPTER);
		//Use navigator open no slide animation
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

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
			// Intent filter text is set even when the filter starts hidden.
			if (intent != null)
			{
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
			// Text is restored before the cursor so the saved index is valid.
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
		// Only the layout changes; the filter text, and so the list filtering, stays as it was.
		showFilter = false;

		navBarView.setFilterLayout(showFilter);
	}

	/**
	 * Show filter text view control and display keyboard
	 */
	private void showFilterWithKeyboard()
	{
		showFilter();

		// Focus first so the soft keyboard opens for the filter field.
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
	 * Shows the tabs panel, applies its width and makes the tabs adapter follow the tab manager;
	 * meant for view mode, where updateTabsWidth and tabsAdapter exist.
	 */
	private void showTabs()
	{
		findViewById(R.id.tabsLayout).startAnimation(new TranslateAnimation(0f, 0f, 0f, 0f));
		findViewById(R.id.tabsLayout).setVisibility(View.VISIBLE);

		updateTabsWidth.run();

		tabsAdapter.startListeningChanges();

		setMenuButtonImage(R.drawable.ic_action_overflow_tabs_on);
		showTabs = true;
	}

	private void hideTabs()
	{
		findViewById(R.id.tabsLayout).setVisibility(View.GONE);
		// The adapter stops following the tab manager while the panel is hidden.
		tabsAdapter.stopListeningChanges();

		setMenuButtonImage(R.drawable.ic_action_overflow_tabs_off);
		showTabs = false;
	}

	/**
	 * Scroll tabs {@link ListView} to actual opened tab.
	 */
	private void scrollToActiveTab()
	{
		final int openedTabId = navigator.tabManager.getOpenedTabId();

		// Scrolls only when the opened tab is at or beyond the first or last visible row, leaving
		// one text line above it unless the list is shorter than four lines; the scroll takes 500
		// ms.
		if (tabsList != null && (openedTabId <= tabsList.getFirstVisiblePosition() || openedTabId >= tabsList.getLastVisiblePosition()))
		{
			int lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.tabsTextSize, getResources().getDisplayMetrics());
			tabsList.smoothScrollToPositionFromTop(openedTabId, lineHeight * 4 >= tabsList.getHeight() ? 0 : lineHeight, 500);
		}
	}

	/**
	 * Checks the "select all" checkbox if all verses of actual chapter are selected.
	 */
	private void updateCheckBoxAll()
	{
		// Checked only when the whole chapter is selected.
		navBarView.getCheckBoxAll().setChecked(navigator.isSelected(selectionId, adapter.getAllChapterPositions()));
	}

	/**
	 * Set header view visible and set it other view's properties depending on if we want to use navigator bar in compact or not.
	 *
	 * @param on true if navigator bar should be compact, false otherwise
	 */
	private void setCompactNavBar(boolean on)
	{
		// Compact mode hides the header bar and switches navBarView to its compact layout.
		headerView.setVisibility(on ? View.GONE : View.VISIBLE);
		navBarView.setCompactLayout(on);
	}

	/**
	 * Updates navigator layout with new chapter and book name
	 * updates selectionBookName, chapterNumber/verseNumber
	 */
	private void updateTitle()
	{
		// Writes the book and chapter labels into both the header and the navigator bar, then
		// refreshes the parallel bible bar; does nothing while no Bible is open.
		if (!navigator.isOpenBible())
		{
			return;
		}

		tvBookSelection.setText(navigator.getNameBook());

		navBarView.setBibleString(navigator.getBibleInfo().getName());
		navBarView.setBookString(navigator.getNameBook());

		switch (navigatorFormat.ordinal())
		{
			case 0:
				// LARGE shows "?-?" until onScroll fills in the visible range.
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
		// Keeps one bar cell per column of the verse rows: a main placeholder, one per parallel
		// bible and a trailing count cell, count + 2 cells in all, with the same margins and
		// weights as the row columns.
		ParallelBibles parallelBibles = navigator.getParallelBibles();
		if (!navigator.isOpenBible() || !parallelBibles.isEnabled())
		{
			parallelBibleBarLayout.setVisibility(View.GONE);
			return;
		}

		parallelBibleBarLayout.setVisibility(View.VISIBLE);
		if (parallelBibleBarLayout.getChildCount() != parallelBibles.getCount() + 2)
		{
			//Cleanup
			while (parallelBibleBarLayout.getChildCount() > parallelBibles.getCount() + 2)
			{
				// Cells are removed from and added at the front, and their context menu
				// registration is removed or added with them.
				View ptv = parallelBibleBarLayout.getChildAt(0);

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

		float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		// Radii come in pairs per corner (top-left, top-right, bottom-right, bottom-left), so only
		// the top corners are rounded; at a density of 2 the radius is 8 px.
		int cornerRadius = (int) (4 * pixel);
		//Line width is 1.6dp
		int lineWidth = (int) (1.6 * pixel);
		// Left margin of cells after the first, matching the row columns.
		int margin = (int) (pixel * 3.5f) + padding;

		for (int i = 0; i < parallelBibleBarLayout.getChildCount(); i++)
		{
			GradientDrawable background = new GradientDrawable();
			background.setShape(GradientDrawable.RECTANGLE);
			background.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
			background.setColor(Color.argb(0xBE, 0, 0, 0));
			// The outline colour blends the body and parallel text colours.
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
			lp.setMargins(i == 0 ? padding : margin, 0, 0, 0);
			lp.gravity = Gravity.BOTTOM;
			// The main slot stays invisible but keeps the main column's weight so the other cells
			// sit over their columns.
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
				// Trailing cell: fixed width like the rows' trailing column, showing how many
				// parallel bibles lack the current book; hidden when that is zero or collapsing is
				// off, and an ellipsis above 9.
				lp.width = (int) actualTextSize + paddingV * 3;

				int val;
				if (collapseEmptyParallelBibles)
				{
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

				// Maps the cell index to the bible index by skipping the main slot.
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
				// The tag lets clicks and the context menu find this bible.
				tv.setTag(pb);
				tv.setText(pb.getBi().getName());
			}
			tv.setLayoutParams(lp);
		}
	}

	/**
	 * Perform necessary actions according to parameter
	 *
	 * @param code Action code that was give when looking for shortcut in SharedPreferences
	 * @return True if action was successfully recognized and performed, false otherwise
	 */
	private boolean performShortcut(String code)
	{
		// Most shortcuts toggle or cycle a preference, and the change then arrives in
		// onSharedPreferenceChanged, which applies it; the titles and parallel text shortcuts act
		// directly and report false when they cannot.
		if (code != null && !code.equals(getString(R.string.shortcut_id_none)))
		{
			if (code.equals(getString(R.string.shortcut_id_status_bar)))
			{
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
				String format = preferences.getString(getString(R.string.pref_key_navigator_format), getString(R.string.pref_value_navigator_format));
				// Cycles large to small to medium to large; an unknown value is written back
				// unchanged.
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
				if (loadedPreferences.componentTitlesEnabled && navigator.hasTitles())
				{
					//Show titles
					startActivityForResult(new Intent(this, TitleListActivity.class), ACTIVITY_TITLES);
					return true;
				}
			}
			else if (code.equals(getString(R.string.shortcut_id_parallel_text)))
			{
				//Load state of parallel bibles if it was not loaded before and open/close them if there are any
				navigator.getParallelBibles().loadStateIfNeeded();
				// Parallel columns toggle only once at least one parallel bible exists.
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
     * Reloads only the group of cached preferences the changed key belongs to and refreshes what
     * depends on it: body keys redraw rows and the bar, component keys redraw rows, tabs keys
     * resize the bar, and the only-tabs key can rebuild the list.
     */
    @Override
    protected void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);
        if (key.equals(getString(R.string.pref_key_navigator_format))) {
            // NavigatorFormat
            loadPreferencesNavigatorFormat();
            updateTitle();
        }
        else if (key.equals(getString(R.string.pref_key_navigator_bar_textsize)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_textstyle)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_textcolor)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_backgroundcolor)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_selection_backgroundcolor)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_gradient_color)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_gradient_intensity)) ||
                key.equals(getString(R.string.pref_key_navigator_bar_line_bottom_color))) {
            loadPreferencesForNavigatorBar();
        }
        else if (key.equals(getString(R.string.pref_key_navigator_bar_compact))) {
            // Compact mode is applied directly without reloading the rest of the bar preferences.
            final boolean compactNavBar = preferences.getBoolean(getString(R.string.pref_key_navigator_bar_compact),
                    getResources().getBoolean(R.bool.pref_value_navigator_bar_compact));
            setCompactNavBar(compactNavBar);
        }
        else if (key.equals(getString(R.string.pref_key_body_textsize)) ||
                key.equals(getString(R.string.pref_key_body_textstyle)) ||
                key.equals(getString(R.string.pref_key_body_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_backgroundcolor)) ||
                key.equals(getString(R.string.pref_key_body_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_selection_backgroundcolor)) ||
                key.equals(getString(R.string.pref_key_show_notes)) ||
                key.equals(getString(R.string.pref_key_body_notes_color_composition)) ||
                key.equals(getString(R.string.pref_key_body_notes_folding)) ||
                key.equals(getString(R.string.pref_key_body_notes_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_notes_textstyle)) ||
                key.equals(getString(R.string.pref_key_body_notes_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_notes_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_show_refs_text)) ||
                key.equals(getString(R.string.pref_key_body_refs_expandable)) ||
                key.equals(getString(R.string.pref_key_body_refs_max_shown)) ||
                key.equals(getString(R.string.pref_key_body_refs_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_refs_expanded_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_refs_textstyle)) ||
                key.equals(getString(R.string.pref_key_body_refs_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_refs_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_show_tags_text)) ||
                key.equals(getString(R.string.pref_key_body_tags_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_tags_textstyle)) ||
                key.equals(getString(R.string.pref_key_body_tags_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_tags_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_tags_color_composition)) ||
                key.equals(getString(R.string.pref_key_body_titles_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_titles_textstyle)) ||
                key.equals(getString(R.string.pref_key_body_titles_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_titles_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_show_titles)) ||
                key.equals(getString(R.string.pref_key_titles_text_alignment)) ||
                key.equals(getString(R.string.pref_key_body_parallel_text_textsize_ratio)) ||
                key.equals(getString(R.string.pref_key_body_parallel_text_column_width_ratio)) ||
                key.equals(getString(R.string.pref_key_body_parallel_text_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_parallel_text_selection_textcolor)) ||
                key.equals(getString(R.string.pref_key_body_parallel_text_textstyle))) {
            loadPreferencesForBody();
            actualizeScrollButtons();
            updateParallelBibleBar();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if (key.equals(getString(R.string.pref_key_tabs_textsize)) ||
                key.equals(getString(R.string.pref_key_tabs_bar_width))) {
            loadPreferencesForTabs();
        }
        else if (key.equals(getString(R.string.pref_key_body_parallel_bibles_only_tabs))) {
            // The mode is changed only when it differs; the list is rebuilt when columns now
            // appear, the filter is shown or the list is empty, otherwise redrawn.
            final boolean onlyTabs = prefs.getBoolean(key, getResources().getBoolean(R.bool.pref_value_body_parallel_bibles_only_tabs));
            final ParallelBibles parallelBibles = navigator.getParallelBibles();

            // update only when the mode of working with parallel bibles changes
            if (parallelBibles.isOnlyTabsMode() != onlyTabs) {
                parallelBibles.setOnlyTabsMode(onlyTabs);
                if (navigator.isOpenBible()) {

                    // parallel texts shown, filter shown or empty adapter -> we need to reload the list
                    if (parallelBibles.isEnabled() && !parallelBibles.isOnlyTabsMode() || showFilter || isEmptyAdapter()) {
                        setEmptyAdapterForList(); // force update
                        setListDataAndLastPosition(navigator.getActualChapter());
                    }
                    else {
                        // normal state -> we can use adapter update
                        if (!isEmptyAdapter()) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
                updateTitle();
            }
        }
        else if (key.equals(getString(R.string.pref_key_body_show_scroll_button))) {
            loadPreferencesForScrollButton();
        }
        else if (key.equals(getString(R.string.pref_key_zooming_bible))) {
            loadPreferencesForMultitouchZooming();
        }
        else if (key.equals(getString(R.string.pref_key_titles_read_only))) {
            loadPreferenceForReadOnlyTitles();
        }
        else if (key.equals(getString(R.string.pref_key_component_titles_is_enabled)) ||
                key.equals(getString(R.string.pref_key_component_bookmarks_is_enabled)) ||
                key.equals(getString(R.string.pref_key_component_notes_is_enabled)) ||
                key.equals(getString(R.string.pref_key_component_tags_is_enabled)) ||
                key.equals(getString(R.string.pref_key_component_cross_reference_system_is_enabled))) {
            loadPreferencesForComponents();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if (key.equals(getString(R.string.pref_key_chapter_button_shortcut))) {
            loadPreferencesForShortcuts();
        }
    }

    /**
     * Calls all of the load preferences for this {@link BibleViewActivity}
     */
    private void loadPreferences() {
        // Load first NavigatorFormat
        loadPreferencesNavigatorFormat();

        // Common preferences for body
        loadPreferencesForBody();

        // Common preferences for NavigatorBar
        loadPreferencesForNavigatorBar();

        // Common preferences for Tabs
        loadPreferencesForTabs();

        // Common preference for ScrollButton
        loadPreferencesForScrollButton();

        // Multitouch zooming
        loadPreferencesForMultitouchZooming();

        // load Titles Read Only preference
        loadPreferenceForReadOnlyTitles();

        // loading preferences for components
        loadPreferencesForComponents();

        // loading preferences for button's shortcuts
        loadPreferencesForShortcuts();
    }

    /**
     * Loads preferences for buttons with chapter shortcuts
     */
    private void loadPreferencesForShortcuts() {
        buttonChapterShortcut = preferences.getString(getString(R.string.pref_key_chapter_button_shortcut),
                            getString(R.string.pref_value_chapter_button_shortcut));
    }

    /**
     * Loads preference regarding the format of the navigator for this Bible
     * (chapter) View.
     */
    private void loadPreferencesNavigatorFormat() {
        final String navigatorFormatString = preferences.getString(getString(R.string.pref_key_navigator_format),
                getString(R.string.pref_value_navigator_format));
        // Unknown values fall back to LARGE.
        if (navigatorFormatString.equalsIgnoreCase("large")) {
            navigatorFormat = NavigatorFormat.LARGE;
        }
        else if (navigatorFormatString.equalsIgnoreCase("medium")) {
            navigatorFormat = NavigatorFormat.MEDIUM;
        }
        else if (navigatorFormatString.equalsIgnoreCase("small")) {
            navigatorFormat = NavigatorFormat.SMALL;
        }
        else {
            navigatorFormat = NavigatorFormat.LARGE; // default
        }
    }

    /**
     * Updates {@link #loadedPreferences} for Body (the chapter verses) appereance.
     */
    private void loadPreferencesForBody() {
        // Fills body text sizes, ratios, switches, styles and colours, derives the visibility
        // thresholds, and paints the list background, footer and empty text; callers redraw rows
        // afterwards.
        loadedPreferences.bodyTextSize = preferences.getInt(getString(R.string.pref_key_body_textsize), getResources()
                .getInteger(R.integer.pref_value_body_textsize));

        loadedPreferences.bodyTitlesTextSizeRatio = preferences.getFloat((getString(R.string.pref_key_body_titles_textsize_ratio)), Float
                .parseFloat(getString(R.string.pref_value_body_titles_textsize_ratio)));
        loadedPreferences.bodyNotesTextSizeRatio = preferences.getFloat((getString(R.string.pref_key_body_notes_textsize_ratio)), Float
                .parseFloat(getString(R.string.pref_value_body_notes_textsize_ratio)));
        loadedPreferences.bodyRefsTextSizeRatio = preferences.getFloat((getString(R.string.pref_key_body_refs_textsize_ratio)), Float
                .parseFloat(getString(R.string.pref_value_body_refs_textsize_ratio)));
        loadedPreferences.bodyRefsExpandedTextSizeRatio = preferences.getFloat((getString(R.string.pref_key_body_refs_expanded_textsize_ratio)), Float
                .parseFloat(getString(R.string.pref_value_body_refs_expanded_textsize_ratio)));
        loadedPreferences.bodyTagsTextSizeRatio = preferences.getFloat((getString(R.string.pref_key_body_tags_textsize_ratio)), Float
                .parseFloat(getString(R.string.pref_value_body_tags_textsize_ratio)));

        loadedPreferences.bodyParallelTextTextSizeRatio = preferences.getFloat(
                (getString(R.string.pref_key_body_parallel_text_textsize_ratio)), Float.parseFloat(getString(R.string.pref_value_body_parallel_text_textsize_ratio)));
        loadedPreferences.bodyParallelTextColumnWidthRatio = preferences.getFloat(
                (getString(R.string.pref_key_body_parallel_text_column_width_ratio)), Float.parseFloat(getString(R.string.pref_value_body_parallel_text_column_width_ratio)));

        loadedPreferences.bodyShowTitles = preferences.getBoolean(getString(R.string.pref_key_show_titles), getResources().getBoolean(
                R.bool.pref_value_show_titles));

        loadedPreferences.bodyShowNotes = preferences.getBoolean(getString(R.string.pref_key_show_notes), getResources().getBoolean(
                R.bool.pref_value_show_notes));

        loadedPreferences.bodyShowRefsText = preferences.getBoolean(getString(R.string.pref_key_show_refs_text),
                getResources().getBoolean(R.bool.pref_value_show_refs_text));

        loadedPreferences.bodyRefsMaxShown = preferences.getInt(getString(R.string.pref_key_body_refs_max_shown),
                getResources().getInteger(R.integer.pref_value_body_refs_max_shown));

        loadedPreferences.bodyRefsExpandable = preferences.getBoolean(getString(R.string.pref_key_body_refs_expandable),
                getResources().getBoolean(R.bool.pref_value_body_refs_expandable));

        loadedPreferences.bodyNotesFolding = preferences.getBoolean(getString(R.string.pref_key_body_notes_folding),
                getResources().getBoolean(R.bool.pref_value_body_notes_folding));

        loadedPreferences.bodyNotesColorComposition = preferences.getBoolean(getString(R.string.pref_key_body_notes_color_composition),
                getResources().getBoolean(R.bool.pref_value_body_notes_color_composition));

        loadedPreferences.bodyShowTagsText = preferences.getBoolean(getString(R.string.pref_key_show_tags_text),
                getResources().getBoolean(R.bool.pref_value_show_tags_text));

        loadedPreferences.bodyTagsColorComposition = preferences.getBoolean(getString(R.string.pref_key_body_tags_color_composition),
                getResources().getBoolean(R.bool.pref_value_body_tags_color_composition));

        // loading values String - stored in XMLs
        loadedPreferences.bodyTextStyle = loadTextStylePref(R.string.pref_key_body_textstyle, R.string.pref_value_body_textstyle);
        loadedPreferences.bodyTitlesTextStyle = loadTextStylePref(R.string.pref_key_body_titles_textstyle, R.string.pref_value_body_titles_textstyle);
        loadedPreferences.bodyNotesTextStyle = loadTextStylePref(R.string.pref_key_body_notes_textstyle, R.string.pref_value_body_notes_textstyle);

        loadedPreferences.bodyRefsTextStyle = loadTextStylePref(R.string.pref_key_body_refs_textstyle, R.string.pref_value_body_refs_textstyle);
        // expanded references use the bold variant of the references style
        loadedPreferences.bodyRefsExpandedTextStyle = loadedPreferences.bodyRefsTextStyle == Typeface.NORMAL ? Typeface.BOLD
                : loadedPreferences.bodyRefsTextStyle == Typeface.ITALIC ? Typeface.BOLD_ITALIC : loadedPreferences.bodyRefsTextStyle;

        loadedPreferences.bodyTagsTextStyle = loadTextStylePref(R.string.pref_key_body_tags_textstyle, R.string.pref_value_body_tags_textstyle);
        loadedPreferences.bodyParallelTextTextStyle = loadTextStylePref(R.string.pref_key_body_parallel_text_textstyle, R.string.pref_value_body_parallel_text_textstyle);

        final String titlesAlignment = preferences.getString(getString(R.string.pref_key_titles_text_alignment),
                getString(R.string.pref_value_titles_text_alignment));
        // An unknown value leaves the previous alignment, which starts as 0.
        if (titlesAlignment.equalsIgnoreCase("right")) {
            loadedPreferences.bodyTitlesAlignment = Gravity.RIGHT;
        }
        else if (titlesAlignment.equalsIgnoreCase("center")) {
            loadedPreferences.bodyTitlesAlignment = Gravity.CENTER;
        }
        else if (titlesAlignment.equalsIgnoreCase("left")) {
            loadedPreferences.bodyTitlesAlignment = Gravity.LEFT;
        }


        // loading values hex - stored in XMLs
        loadedPreferences.bodyTextColor = preferences.getInt(getString(R.string.pref_key_body_textcolor), getResources()
                .getColor(R.color.pref_value_body_textcolor));
        loadedPreferences.bodyTextColorSel = preferences.getInt(getString(R.string.pref_key_body_selection_textcolor), getResources().getColor(
                R.color.pref_value_body_selection_textcolor));
        loadedPreferences.bodyBgColor = preferences.getInt(getString(R.string.pref_key_body_backgroundcolor), getResources().getColor(R.color.pref_value_body_backgroundcolor));
        loadedPreferences.bodyBgColorSel = preferences.getInt(getString(R.string.pref_key_body_selection_backgroundcolor), getResources().getColor(
                R.color.pref_value_body_selection_backgroundcolor));

        loadedPreferences.bodyNotesTextColor = preferences.getInt(getString(R.string.pref_key_body_notes_textcolor), getResources().getColor(
                R.color.pref_value_body_notes_textcolor));
        loadedPreferences.bodyNotesTextColorSel = preferences.getInt(getString(R.string.pref_key_body_notes_selection_textcolor), getResources().getColor(
                R.color.pref_value_body_notes_selection_textcolor));

        loadedPreferences.bodyRefsTextColor = preferences.getInt(getString(R.string.pref_key_body_refs_textcolor), getResources().getColor(
                R.color.pref_value_body_refs_textcolor));
        loadedPreferences.bodyRefsTextColorSel = preferences.getInt(getString(R.string.pref_key_body_refs_selection_textcolor), getResources().getColor(
                R.color.pref_value_body_refs_selection_textcolor));

        loadedPreferences.bodyTagsTextColor = preferences.getInt(getString(R.string.pref_key_body_tags_textcolor), getResources().getColor(
                R.color.pref_value_body_tags_textcolor));
        loadedPreferences.bodyTagsTextColorSel = preferences.getInt(getString(R.string.pref_key_body_tags_selection_textcolor), getResources().getColor(
                R.color.pref_value_body_tags_selection_textcolor));
        loadedPreferences.bodyTitlesTextColor = preferences.getInt(getString(R.string.pref_key_body_titles_textcolor), getResources().getColor(
                R.color.pref_value_body_titles_textcolor));
        loadedPreferences.bodyTitlesTextColorSel = preferences.getInt(getString(R.string.pref_key_body_titles_selection_textcolor), getResources().getColor(
                R.color.pref_value_body_titles_selection_textcolor));
        loadedPreferences.bodyParallelTextTextColor = preferences.getInt(getString(R.string.pref_key_body_parallel_text_textcolor), getResources()
                .getColor(R.color.pref_value_body_parallel_text_textcolor));
        loadedPreferences.bodyParallelTextTextColorSel = preferences.getInt(getString(R.string.pref_key_body_parallel_text_selection_textcolor), getResources()
                .getColor(R.color.pref_value_body_parallel_text_selection_textcolor));

        // accommodate first item offset based on text size of body paragraph
        loadedPreferences.firstItemOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.bodyTextSize * 1.5f, getResources()
                .getDisplayMetrics());
        // Thresholds scale with body text: at 18 sp and a scale of 2, firstItemOffset is 54 px and
        // lastItemOffset 28 px (28.8 truncated).
        loadedPreferences.lastItemOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.bodyTextSize * 0.8f, getResources()
                .getDisplayMetrics());

        // Setting background
        findViewById(R.id.mainLinearLayout).setBackgroundColor(loadedPreferences.bodyBgColor);
        // Footer and main layout share the body background so the space under the last verse
        // blends in.
        footerView.setBackgroundColor(loadedPreferences.bodyBgColor);

        textViewEmpty.setTextColor(loadedPreferences.bodyTextColor);
        textViewEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.bodyTextSize);
    }

    /**
     * Maps a stored style name to a Typeface constant; unknown names give NORMAL.
     */
    private int loadTextStylePref(int keyRes, int valueRes) {
        final String value = preferences.getString(getString(keyRes), getString(valueRes));
        if (value.equalsIgnoreCase("normal")) {
            return Typeface.NORMAL;
        }
        else if (value.equalsIgnoreCase("bold")) {
            return Typeface.BOLD;
        }
        else if (value.equalsIgnoreCase("italic")) {
            return Typeface.ITALIC;
        }
        else if (value.equalsIgnoreCase("bold-italic")) {
            return Typeface.BOLD_ITALIC;
        }
        return Typeface.NORMAL;
    }

    /**
     * Updates {@link #loadedPreferences} for the navigator bar.
     */
    private void loadPreferencesForNavigatorBar() {
        loadedPreferences.navBarTextSize = preferences.getInt(getString(R.string.pref_key_navigator_bar_textsize), getResources().getInteger(
                R.integer.pref_value_navigator_bar_textsize));

        final String textStyle = preferences.getString(getString(R.string.pref_key_navigator_bar_textstyle),
                getString(R.string.pref_value_navigator_bar_textstyle));
        // Unlike loadTextStylePref, an unknown name gives BOLD here.
        loadedPreferences.navBarTextStyle = textStyle.equalsIgnoreCase("normal") ? Typeface.NORMAL : textStyle.equalsIgnoreCase("bold") ? Typeface.BOLD
                : textStyle.equalsIgnoreCase("italic") ? Typeface.ITALIC : textStyle.equalsIgnoreCase("bold-italic") ? Typeface.BOLD_ITALIC : Typeface.BOLD;

        loadedPreferences.navBarTextColor = preferences.getInt(getString(R.string.pref_key_navigator_bar_textcolor), getResources().getColor(
                R.color.pref_value_navigator_bar_textcolor));
        loadedPreferences.navBarTextColorSel = preferences.getInt(getString(R.string.pref_key_navigator_bar_selection_textcolor), getResources().getColor(
                R.color.pref_value_navigator_bar_selection_textcolor));
        loadedPreferences.navBarBgColor = preferences.getInt(getString(R.string.pref_key_navigator_bar_backgroundcolor), getResources().getColor(
                R.color.pref_value_navigator_bar_backgroundcolor));
        loadedPreferences.navBarBgColorSel = preferences.getInt(getString(R.string.pref_key_navigator_bar_selection_backgroundcolor), getResources().getColor(
                R.color.pref_value_navigator_bar_selection_backgroundcolor));
        loadedPreferences.navBarGradientColor = preferences.getInt(getString(R.string.pref_key_navigator_bar_gradient_color), getResources().getColor(
                R.color.pref_value_navigator_bar_gradient_color));
        loadedPreferences.navBarGradientIntensity = preferences.getInt(getString(R.string.pref_key_navigator_bar_gradient_intensity), getResources()
                .getInteger(R.integer.pref_value_navigator_bar_gradient_intensity));

        loadedPreferences.navBarLineColor = preferences.getInt(getString(R.string.pref_key_navigator_bar_line_bottom_color), getResources().getColor(
                R.color.pref_value_navigator_bar_line_bottom_color));

        // Setting background of the navigator bar
        final Drawable[] drawables = new Drawable[2];
        drawables[0] = new ColorDrawable(loadedPreferences.navBarBgColor);
        // The header background layers the bar colour under the gradient colour passed through
        // ColorUtils.updateAlpha with the intensity.
        drawables[1] = new ColorDrawable(ColorUtils.updateAlpha(loadedPreferences.navBarGradientColor, loadedPreferences.navBarGradientIntensity));
        final Drawable background = new LayerDrawable(drawables);
        headerView.setBackground(background);

        // Setting preferences for navigation bar
        setPreferencesForNavBar(buttonChapterSelection, tvBookSelection, tvChapterSelection, (LineView) findViewById(R.id.navigatorLineBottom),
                loadedPreferences);

        boolean compactNavBar = preferences.getBoolean(getString(R.string.pref_key_navigator_bar_compact),
                getResources().getBoolean(R.bool.pref_value_navigator_bar_compact));
        setCompactNavBar(compactNavBar);
    }

	private void loadPreferencesForTabs()
	{
		// Tab preferences apply only in view mode, where the tabs list and updateTabsWidth exist.
		if(activityMode != MODE_BIBLE_VIEW)
		{
			return;
		}
		
		//preferences for bar with tabs
		try
		{
			loadedPreferences.tabsBarWidth = preferences.getFloat(
					getString(R.string.pref_key_tabs_bar_width), 
					Float.parseFloat(getString(R.string.pref_value_tabs_bar_width)));
		}
		catch(NumberFormatException e)
		{
			loadedPreferences.tabsBarWidth = Float.parseFloat(getString(R.string.pref_value_tabs_bar_width));
		}
		loadedPreferences.tabsTextSize = preferences.getInt(
				getString(R.string.pref_key_tabs_textsize), 
				getResources().getInteger(R.integer.pref_value_tabs_textsize));
		
		//loading values is done, now some test
		if(loadedPreferences.tabsTextSize > getResources().getInteger(R.integer.tabsTextSizeMax))
		{
			// Clamps text size to the resource bounds, and below the width to 0 up to
			// tabsBarMaxWidth dp.
			loadedPreferences.tabsTextSize = getResources().getInteger(R.integer.tabsTextSizeMax);
		}
		else if(loadedPreferences.tabsTextSize < getResources().getInteger(R.integer.tabsTextSizeMin))
		{
			loadedPreferences.tabsTextSize = getResources().getInteger(R.integer.tabsTextSizeMin);
		}
		
		if(loadedPreferences.tabsBarWidth < 0)
		{
			loadedPreferences.tabsBarWidth = 0f;
		}
		else if(loadedPreferences.tabsBarWidth > Float.parseFloat(getResources().getString(R.string.tabsBarMaxWidth)))
		{
			loadedPreferences.tabsBarWidth = Float.parseFloat(getResources().getString(R.string.tabsBarMaxWidth));
		}
		
		//update the size of tabs bar
		updateTabsWidth.run();
	}

	/**
	 * Loads the multitouch zooming preference
	 */
	private void loadPreferencesForMultitouchZooming()
	{
		multitouchZooming = preferences.getBoolean(
				getString(R.string.pref_key_zooming_bible),
				getResources().getBoolean(R.bool.pref_value_zooming_bible));
	}

	private void loadPreferencesForComponents()
	{
		//whether the single components are enabled
		loadedPreferences.componentTitlesEnabled = preferences.getBoolean(
				getString(R.string.pref_key_component_titles_is_enabled), 
				getResources().getBoolean(R.bool.pref_value_component_titles_is_enabled));
		loadedPreferences.componentBookmarksEnabled = preferences.getBoolean(
				getString(R.string.pref_key_component_bookmarks_is_enabled), 
				getResources().getBoolean(R.bool.pref_value_component_bookmarks_is_enabled));
		loadedPreferences.componentNotesEnabled = preferences.getBoolean(
				getString(R.string.pref_key_component_notes_is_enabled), 
				getResources().getBoolean(R.bool.pref_value_component_notes_is_enabled));
		loadedPreferences.componentTagsEnabled = preferences.getBoolean(
				getString(R.string.pref_key_component_tags_is_enabled), 
				getResources().getBoolean(R.bool.pref_value_component_tags_is_enabled));
		loadedPreferences.componentCrossRefsSystemEnabled = preferences.getBoolean(
				getString(R.string.pref_key_component_cross_reference_system_is_enabled), 
				getResources().getBoolean(R.bool.pref_value_component_cross_reference_system_is_enabled));
	}
	
	/**
	 * Loads the show scroll button preference
	 */
	private void loadPreferencesForScrollButton()
	{
		loadedPreferences.showScrollButton = preferences.getBoolean(
				getString(R.string.pref_key_body_show_scroll_button), 
				getResources().getBoolean(R.bool.pref_value_body_show_scroll_button));
		
		// Buttons are restyled and then hidden until the next scroll shows them.
		actualizeScrollButtons();

		buttonScrollUp.setVisibility(View.INVISIBLE);
		buttonScrollDown.setVisibility(View.INVISIBLE);
	}
	
	private void actualizeScrollButtons()
	{
		ActivityUtilities.actualizeScrollButtons(loadedPreferences.showScrollButton, buttonScrollUp, buttonScrollDown,
				loadedPreferences.bodyTextColor, loadedPreferences.bodyBgColor, this);
	}

	/**
	 * Styles the chapter button: bottom line colour or hidden line, text size and style, a state
	 * background with a vertical gradient, and text colours for the normal and pressed states.
	 */
	private void setPreferencesForNavBar(View navBar, TextView textBook, TextView textPosition, LineView lineNavBar, LoadedPreferences loadedPreferences)
	{
		if(navBar == null)
		{
			return;
		}
			
		//loading data to text box
		if(Color.alpha(loadedPreferences.navBarLineColor) == 0)
		{
			// A fully transparent line colour hides the line.
			lineNavBar.setVisibility(View.GONE);
		}
		else
		{
			lineNavBar.setVisibility(View.VISIBLE);
			lineNavBar.setForegroundColor(loadedPreferences.navBarLineColor);
		}
		textBook.setTextSize(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.navBarTextSize);
		textBook.setTypeface(Typeface.DEFAULT, loadedPreferences.navBarTextStyle);
		textPosition.setTextSize(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.navBarTextSize);
		textPosition.setTypeface(Typeface.DEFAULT, loadedPreferences.navBarTextStyle);
		
		int red = Color.red(loadedPreferences.navBarGradientColor);
		int green = Color.green(loadedPreferences.navBarGradientColor);
		int blue = Color.blue(loadedPreferences.navBarGradientColor);
		// Gradient alphas are fractions of the intensity: with 200 the stops are 80, 20, 0, 0, 10,
		// 40, 120 and 200, strongest at the bottom, clear in the middle and faint at the top.
		int alpha = loadedPreferences.navBarGradientIntensity;
		
		
		//background drawable
		GradientDrawable drawableGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				Color.argb((int)(0.4*alpha), red, green, blue),
				Color.argb((int)(0.1*alpha), red, green, blue), 
				Color.argb(0, red, green, blue),
				Color.argb(0, red, green, blue),
				Color.argb((int)(0.05*alpha), red, green, blue),
				Color.argb((int)(0.2*alpha), red, green, blue),
				Color.argb((int)(0.6*alpha), red, green, blue),
				Color.argb(alpha, red, green, blue)});
		LayerDrawable drawableSelected = new LayerDrawable(new Drawable[] {
				new ColorDrawable(loadedPreferences.navBarBgColorSel), drawableGradient });
		LayerDrawable drawableNormal = new LayerDrawable(new Drawable[] {
				new ColorDrawable(loadedPreferences.navBarBgColor), drawableGradient });
		
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int [] {android.R.attr.state_pressed}, drawableSelected);
		drawable.addState(new int [] {android.R.attr.state_focused}, drawableSelected);
		drawable.addState(new int [] { }, drawableNormal);
		navBar.setBackground(drawable);
		
		//text color from the color selector
		ColorStateList color = new ColorStateList(
				new int [][] { 
						new int [] {android.R.attr.state_pressed}, 
						new int [] {android.R.attr.state_focused},
						new int [] {} },
				new int [] { loadedPreferences.navBarTextColorSel, loadedPreferences.navBarTextColorSel,
						loadedPreferences.navBarTextColor }
			);

		int padding = getResources().getDimensionPixelSize(R.dimen.barSizePaddingText);
		// Raw pixel paddings; the bottom one is 7 instead of 5 when the line is hidden.
		int paddingVertical = lineNavBar.getVisibility() == View.VISIBLE ? 5 : 7;
		textBook.setPadding(padding, 5, 5, paddingVertical);
		textPosition.setPadding(5, 5, padding, paddingVertical);
		
		textBook.setTextColor(color);
		textPosition.setTextColor(color);
	}
	
	private void loadPreferenceForReadOnlyTitles()
	{
		loadedPreferenceReadOnlyTitles = preferences.getBoolean(
				getString(R.string.pref_key_titles_read_only), 
				getResources().getBoolean(R.bool.pref_value_titles_read_only));
	}
	
	/**
	 * Shows a chapter and scrolls to the navigator's actual position; a null list changes nothing.
	 * The interval start is reset since row indexes now belong to this list.
	 */
	private void setListDataAndLastPosition(List<BibleNavigator.VerseData> verses)
	{
		if(verses == null)
		{
			return;
		}
		
		setListData(verses);
		listView.setSelection(adapter.getPosition(adapter.getItemById(navigator.getBibleInfo().getActualPosition())));
		startIntervalItemPosition = -1;
	}
	
	/**
	 * Sets the passed bible text to the list element
	 */
	private void setListData(List<BibleNavigator.VerseData> verses)
	{
		if(verses != null)
		{
			// A fresh adapter per chapter, starting filtered by the filter text while the filter
			// is shown.
			adapter = new VerseArrayAdapter(verses, showFilter ? navBarView.getEditTextFilter().getEditableText() : "");
			listView.setAdapter(adapter);
			// The filter field gets this chapter's verses as completion data.
			navBarView.getEditTextFilter().setCompletionDataTextual(verses);
			refreshEmptyMsgVisibility();
			if(activityMode == MODE_BIBLE_SELECTION)
			{
				updateCheckBoxAll();
				navBarView.getCheckBoxAll().setEnabled(true);
			}
		}
	}
	
	private void setEmptyAdapterForList()
	{
		listView.setAdapter(emptyAdapter);
		// The footer shrinks to the bar height, or 0, until populateView sizes it for the new
		// chapter.
		footerView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				parallelBibleBarLayout.getVisibility() == View.VISIBLE ? 
						parallelBibleBarLayout.getHeight() : 
						0));
		refreshEmptyMsgVisibility();
		// Select-all is disabled and cleared while no chapter is on the list.
		if(activityMode == MODE_BIBLE_SELECTION)
		{
			navBarView.getCheckBoxAll().setEnabled(false);
			navBarView.getCheckBoxAll().setChecked(false);
		}
	}
	
	private boolean isEmptyAdapter()
	{
		// ListView wraps its adapter in a HeaderViewListAdapter because of the footer, so the
		// wrapped adapter is the one compared.
		return (listView.getAdapter() instanceof HeaderViewListAdapter ?
				((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter() : 
					listView.getAdapter())
				== 
				emptyAdapter;
	}

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );


        // Results are applied only for the Bible list or while a Bible is available.
        if ( requestCode == ACTIVITY_OPEN_BIBLE || navigator.isAvailableBible() == true ) {

            switch ( requestCode ) {
                case ACTIVITY_OPEN_BIBLE:
                    if ( resultCode == RESULT_OK ) {
                        navBarView.getEditTextFilter().setText( "" );
                        hideFilterWithKeyboard();
                    }
                    else if (resultCode == RESULT_CANCELED) {
                        // Cancelled from the Bible list: the remembered Bible is reopened, and the
                        // activity finishes when there is none or the child asked to exit;
                        // startBibleListOnResume keeps onResume from starting the list again.
                        navigator.setOpenedBible();
                        boolean finish =
                                navigator.isAvailableBible() == false ||
                                        (data != null && data.getBooleanExtra( "key_need_to_exit_app", false ));
                        if (finish == true ) {
                            setActivityResult( RESULT_OK );
                            finish();
                            startBibleListOnResume = false;
                            return;
                        }
                    }

                    // Loads the chapter if nothing is shown yet.
                    if (isEmptyAdapter() == true) {
                        setEmptyAdapterForList();
                        setListDataAndLastPosition(navigator.getActualChapter());
                        updateTitle();
                    }
                break;

                case ACTIVITY_SELECT_CHAPTER:
                    if ( resultCode == RESULT_OK ) {
                        // A chosen position opens its chapter; a cancel reloads only when the list
                        // is empty.
                        int position = data.getIntExtra( "key_position", -1 );
                        if ( position >= 0 ) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getChapter(position));
                            updateTitle();
                        }
                    }
                    else if ( resultCode == RESULT_CANCELED && isEmptyAdapter() == true ) {
                        setEmptyAdapterForList();
                        setListDataAndLastPosition(navigator.getActualChapter());
                        updateTitle();
                    }
                    openNavigator = false;
                    break;

                case ACTIVITY_OPEN_BOOKMARK:
                case ACTIVITY_SEARCH:
                case ACTIVITY_TITLES:
                case ACTIVITY_BIBLES_COMPARISON:
                    {
                        // Bookmarks, search, titles and comparison return a position, and
                        // optionally a Bible name and a new-tab flag.
                        if ( resultCode == RESULT_OK ) {

                            navBarView.getEditTextFilter().setText( "" );
                            hideFilterWithKeyboard();

                            int position = data.getIntExtra( "key_position", -1 );
                            if ( position >= 0 ) {
                                // The tab is created before the Bible is switched, so the Bible
                                // opens in the new tab.
                                boolean open_new_tab = data.getBooleanExtra( "key_open_in_new_tab", false );
                                if ( open_new_tab ) {
                                    navigator.tabManager.createTab( null );
                                }
                                String bibleDbName = data.getStringExtra( "key_bible_db_name" );
                                if ( bibleDbName != null ) {
                                    navigator.setNewBible(bibleDbName);
                                    // If the named Bible is unavailable, the opened tab is closed
                                    // and the list is left as it was.
                                    if (navigator.isAvailableBible() == false) {
                                        navigator.tabManager.closeOpenedTab();
                                        break;
                                    }
                                }
                                // A new tab also reveals the tabs panel and saves that.
                                if ( data.getBooleanExtra( "key_open_in_new_tab", false ) ) {
                                    showTabs();
                                    SharedPreferences.Editor       editor          = getPreferences( MODE_PRIVATE ).edit();
                                    showTabs  = true;
                                    editor.putBoolean( "key_show_tabs", true ).apply();
                                    scrollToActiveTab();
                                }
                                setEmptyAdapterForList();
                                setListDataAndLastPosition(navigator.getChapter(position));
                                updateTitle();
                            }
                        }
                        else if ( resultCode == RESULT_CANCELED ) {
                            if (isEmptyAdapter() == true) {
                                setEmptyAdapterForList();
                                setListDataAndLastPosition(navigator.getActualChapter());
                                updateTitle();
                            }
                            else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case ACTIVITY_PREFERENCES:
                case ACTIVITY_HELP:
                case ACTIVITY_SELECT_TAGS:
                case ACTIVITY_MANAGE_TAGS:
                case ACTIVITY_SHARE_VERSE:
                case ACTIVITY_COLOR_THEMES:
                case ACTIVITY_NOTES_EDITOR:
                    {
                        // Screens that may change data lead to a redraw here, or a reload when the
                        // list is empty.
                        if (isEmptyAdapter() == true) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getActualChapter());
                            updateTitle();
                        }
                        else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case ACTIVITY_SELECT:
                    {
                        // The selection screen sends back its filter state, which this view takes
                        // over before reloading.
                        setEmptyAdapterForList();
                        if ( data != null ) {
                            showFilter = data.getBooleanExtra( "key_show_filter", false );
                            navBarView.getEditTextFilter().setText( (data.hasExtra( "key_filter_text" ) ? data.getStringExtra( "key_filter_text" ) : "") );
                            if ( showFilter ) {
                                showFilter();
                            }
                            else {
                                hideFilter();
                            }
                        }
                        setListDataAndLastPosition(navigator.getActualChapter());
                        updateTitle();
                    }
                    break;

                case ACTIVITY_ADD_TAGS:
                    {
                        if (resultCode == RESULT_OK) {
                            if (data != null ) {
                                // Adds the chosen tags to each selected verse with one UPDATE that
                                // ORs the two tag blocks into upSet and downSet, and mirrors the
                                // change on verses already loaded in the navigator. Example:
                                // selection {5, 7} gives a WHERE clause "position IN ( 5, 7 )".
                                Set<Integer> selection = navigator.getSelectedPositions(selectionId);
                                if (selection != null && selection.isEmpty() == false) {
                                    long[]   selectedTagBlocks = data.getLongArrayExtra( "key_tags_blocks" );
                                    if (selectedTagBlocks == null) {
                                        break;
                                    }
                                    Iterator<Integer>   iterator = selection.iterator();
                                    StringBuilder updateQuery = new StringBuilder( "UPDATE verse " );
                                    updateQuery.append( "SET upSet = upSet | " ).append( selectedTagBlocks[0] ).append( " , downSet = downSet | " ).append( selectedTagBlocks[1] );
                                    updateQuery.append( " WHERE position IN ( " );
                                    boolean firstRun = true;
                                    while (iterator.hasNext() == true) {
                                        if (firstRun == true) {
                                            firstRun = false;
                                        }
                                        else {
                                            updateQuery.append( ", " );
                                        }
                                        Integer item = iterator.next();
                                        updateQuery.append( item );
                                        Verse   verse_to_update = navigator.getVerseIfLoaded( item );
                                        if (verse_to_update != null) {
                                            long[]  tag_blocks_for_verse = verse_to_update.getTagBlocks();
                                            for (int i=0; i < tag_blocks_for_verse.length; i++) {
                                                tag_blocks_for_verse[i] |= selectedTagBlocks[i];
                                            }
                                            verse_to_update.setTagBlocks( tag_blocks_for_verse );
                                        }
                                    }
                                    updateQuery.append( " )" );
                                    if (navigator.updateRaw( updateQuery.toString() ) == false) {
                                        Toast.makeText( this, getString( R.string.database_error ), Toast.LENGTH_LONG ).show();
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case ACTIVITY_REMOVE_TAGS:
                    {
                        if (resultCode == RESULT_OK) {
                            if (data != null ) {
                                Set<Integer> selection = navigator.getSelectedPositions(selectionId);
                                if (selection != null && selection.isEmpty() == false) {
                                    long[]   selectedTagBlocks = data.getLongArrayExtra( "key_tags_blocks" );
                                    if (selectedTagBlocks == null) {
                                        break;
                                    }
                                    // invert the tag mask so that the selected tags get cleared
                                    for (int i=0; i < selectedTagBlocks.length; i++) {
                                        // Example on the low bits: chosen 0101 becomes ...1010, so
                                        // a verse holding 0111 keeps 0010 after the AND.
                                        selectedTagBlocks[i] = selectedTagBlocks[i] ^ 0xFFFFFFFFFFFFFFFFL;
                                    }
                                    Iterator<Integer>   iterator = selection.iterator();
                                    StringBuilder updateQuery = new StringBuilder( "UPDATE verse " );
                                    updateQuery.append( "SET upSet = upSet & " ).append( selectedTagBlocks[0] ).append( " , downSet = downSet & " ).append( selectedTagBlocks[1] );
                                    updateQuery.append( " WHERE position IN ( " );
                                    boolean firstRun = true;
                                    while (iterator.hasNext() == true) {
                                        if (firstRun == true) {
                                            firstRun = false;
                                        }
                                        else {
                                            updateQuery.append( ", " );
                                        }
                                        Integer item = iterator.next();
                                        updateQuery.append( item );
                                        Verse   verse_to_update = navigator.getVerseIfLoaded( item );
                                        if (verse_to_update != null) {
                                            long[]  tag_blocks_for_verse = verse_to_update.getTagBlocks();
                                            for (int i=0; i < tag_blocks_for_verse.length; i++) {
                                                tag_blocks_for_verse[i] &= selectedTagBlocks[i];
                                            }
                                            verse_to_update.setTagBlocks( tag_blocks_for_verse );
                                        }
                                    }
                                    updateQuery.append( " )" );
                                    if (navigator.updateRaw( updateQuery.toString() ) == false) {
                                        Toast.makeText( this, getString( R.string.database_error ), Toast.LENGTH_LONG ).show();
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case ACTIVITY_NEW_TITLE:
                    if (resultCode == RESULT_OK) {
                        int position = data.getIntExtra( "key_position", -1 );
                        if ( position >= 0 ) {

                            String  newTitle = data.getStringExtra( "key_edited_string" );

                            // create new title record
                            Title title = new Title( newTitle, position );

                            // A failed creation is reported; the list is refreshed either way.
                            if (navigator.createTitle( title ) == false) {
                                Toast.makeText( this, R.string.alert_cannot_create_title, Toast.LENGTH_SHORT ).show();
                            }

                        }
                    }
                    
                    if (isEmptyAdapter() == true) {
                        setEmptyAdapterForList();
                        setListDataAndLastPosition(navigator.getActualChapter());
                        updateTitle();
                    }
                    else {
                        adapter.notifyDataSetChanged();
                    }
                    
                    break;

                case ACTIVITY_EDIT_TITLE:
                    {
                        if (resultCode == RESULT_OK && navigator.isOpenBible() == true) {
                            int position = data.getIntExtra( "key_position", -1 );
                            if ( position >= 0 ) {

                                BibleNavigator.VerseData    verseData = navigator.getVerseDataForPosition( position );
                                if (verseData != null && verseData.getTitle() != null) {
                                    String  newTitle = data.getStringExtra( "key_edited_string" );
                                    // The text is changed on the loaded title object and then
                                    // written to the database.
                                    verseData.getTitle().setText(newTitle);
                                    if (navigator.updateTitle( verseData.getTitle() ) == false) {
                                        Toast.makeText( this, R.string.database_error, Toast.LENGTH_SHORT ).show();
                                    }
                                }
                                
                            }
                        }

                        if (isEmptyAdapter() == true) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getActualChapter());
                            updateTitle();
                        }
                        else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case ACTIVITY_CROSS_REFERENCES:
                    {
                        if ( resultCode == RESULT_OK ) {
                            int position;
                            if ( data.getBundleExtra( "key_context_bundle" ) != null ) {
                                position = data.getBundleExtra( "key_context_bundle" ).getInt( "key_position", -1 );
                            }
                            else {
                                position = -1;
                            }
                            boolean[] itemsSelection = data.getBooleanArrayExtra( "key_items_selection" );
                            // The selection array must match the verse's references one to one;
                            // the first checked reference opens its chapter, in a new tab when the
                            // context item asked for that.
                            if ( position != -1 && itemsSelection != null ) {
                                BibleNavigator.VerseData    verseData = navigator.getVerseDataForPosition( position );
                                if ( verseData != null && verseData.getReferences() != null
                                        && verseData.getReferences().size() == itemsSelection.length ) {
                                    // open the first selected cross reference
                                    for ( int i = 0; i < itemsSelection.length; i++ ) {
                                        if ( itemsSelection[i] ) {
                                            if ( data.hasExtra( "key_selected_by_context_item" )
                                                    && R.string.open_in_new_tab == data.getIntExtra( "key_selected_by_context_item", 0 ) ) {
                                                navigator.tabManager.createTab( null );
                                                showTabs();
                                                SharedPreferences.Editor       editor          = getPreferences( MODE_PRIVATE ).edit();
                                                showTabs  = true;
                                                editor.putBoolean( "key_show_tabs", true ).apply();
                                                scrollToActiveTab();
                                            }
                                            setEmptyAdapterForList();
                                            setListDataAndLastPosition(navigator.getChapter(verseData.getReferences().get( i ).getDestBegin()));
                                            updateTitle();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else if ( resultCode == RESULT_CANCELED && isEmptyAdapter() == true ) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getActualChapter());
                            updateTitle();
                        }
                        openNavigator = false;
                    }
                    break;

                case ACTIVITY_CREATE_TAB:
                    {
                        if (isEmptyAdapter() == true) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getActualChapter());
                            updateTitle();
                        }
                        else {
                            adapter.notifyDataSetChanged();
                        }

                        if (resultCode == RESULT_OK) {
                            BibleNavigator.TabManager.Tab.Customization customization;
                            if (data != null) {
                                // Missing colours default to light gray, white and 0 for the
                                // background.
                                customization = new BibleNavigator.TabManager.Tab.Customization(
                                        data.getIntExtra("key_color_bible_name", getResources().getColor(R.color.LightGray)),
                                        data.getIntExtra("key_color_reference", getResources().getColor(R.color.White)),
                                        data.getIntExtra("key_color_background", 0));
                            }
                            else {
                                customization = null;
                            }
                            navigator.tabManager.createTab(customization);
                            scrollToActiveTab();
                        }
                    }
                    break;

                case ACTIVITY_SELECT_PARALLEL_BIBLE:
                    {
                        if ( resultCode == RESULT_OK ) {
                            // Identifiers map list rows back to bible ids; the context bundle
                            // carries the target position and whether a column is added or
                            // replaced.
                            boolean[] itemsSelection = data.getBooleanArrayExtra( "key_items_selection" );
                            Bundle contextBundle = data.getBundleExtra( "key_context_bundle" );
                            if ( contextBundle != null && itemsSelection != null ) {
                                int[] identifiers = contextBundle.getIntArray( "key_identifiers" );
                                for ( int i = 0; i < itemsSelection.length; i++ ) {
                                    if ( itemsSelection[i] ) {
                                        int bibleId = identifiers[i];
                                        int position = contextBundle.getInt( "key_position" );
                                        ParallelBibles parallelBibles = navigator.getParallelBibles();
                                        parallelBibles.setEnabled( true );
                                        // Replacing with the same bible changes nothing; otherwise
                                        // the old column is removed first.
                                        if ( contextBundle.getBoolean( "key_add_new_parallel_text" ) == false ) {
                                            // replace the parallel text at this position, unless the same bible was chosen
                                            ParallelBibles.ParallelBible parallelBible = parallelBibles.getParallelBible( parallelBibles.indexOf( position ) );
                                            if ( parallelBible.getBi().getId() == bibleId ) {
                                                break;
                                            }
                                            parallelBibles.removeParallelBible( parallelBible );
                                        }
                                        parallelBibles.addParallelBible( bibleId, position );
                                        setEmptyAdapterForList();
                                        setListDataAndLastPosition(navigator.getActualChapter());
                                        updateTitle();
                                        // The first parallel text added shows a one-time info
                                        // dialog, remembered in preferences.
                                        if ( parallelBibles.isEnabled()
                                                && contextBundle.getBoolean( "key_add_new_parallel_text" )
                                                && parallelBibles.getCount() == 1
                                                && preferences.contains( getString( R.string.pref_key_parallel_text_info_shown ) ) == false ) {
                                            preferences.edit()
                                                    .putBoolean( getString( R.string.pref_key_parallel_text_info_shown ), true )
                                                    .apply();
                                            showDialog( DIALOG_PARALLEL_TEXT_INFO );    // parallel text info
                                            return;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        else if ( resultCode == RESULT_CANCELED && isEmptyAdapter() == true ) {
                            setEmptyAdapterForList();
                            setListDataAndLastPosition(navigator.getActualChapter());
                            updateTitle();
                        }
                    }
                    break;

                default:
                    break;

            }
        }
    }


    /**
     * The second argument of addItem orders the items; view and selection modes build different
     * menus.
     */
    @Override
    public boolean onCreateBarMenu( BaseMenu menu ) {
        super.onCreateBarMenu( menu );

        switch (activityMode) {
            case MODE_BIBLE_VIEW:
                menu.addItem( TITLES_ID, 5, R.string.menu_titles ).setIcon( R.drawable.ic_action_headlines );
                menu.addItem( BOOKMARKS_ID, 7, R.string.menu_bookmarks ).setIcon( R.drawable.ic_action_bookmarks );
                menu.addItem( TABS_ID, 9, R.string.menu_tabs );
                menu.addItem( PARALLEL_TEXT_ID, 11, R.string.menu_parallel_text ).setIcon( R.drawable.ic_action_headlines );
                menu.addItem( THEMES_ID, 16, R.string.menu_themes ).setIcon( R.drawable.ic_action_theme );
                menu.addItem( PREFERENCES_ID, 20, R.string.menu_preferences ).setIcon( R.drawable.ic_action_settings );
            break;
            
            case MODE_BIBLE_SELECTION:
                menu.addItem( SHARE_ID, 5, R.string.menu_share ).setIcon( R.drawable.ic_action_share );
                menu.addItem( COPY_ID, 7, R.string.menu_copy ).setIcon( R.drawable.ic_action_copy );
                menu.addItem( TAGS_ID, 12, R.string.menu_tags ).setIcon( R.drawable.ic_action_tags );
            break;

        }

        return true;
    }

    @Override
    public boolean onPrepareBarMenu( BaseMenu menu ) {
        super.onPrepareBarMenu( menu );

        switch (activityMode) {
            case MODE_BIBLE_VIEW:
                if (loadedPreferences.componentTitlesEnabled == true) {
                    menu.findItem( TITLES_ID ).setVisible( navigator.hasTitles() );
                }
                else {
                    menu.findItem( TITLES_ID ).setVisible( false );
                }

                menu.findItem( BOOKMARKS_ID ).setVisible( loadedPreferences.componentBookmarksEnabled );

                menu.findItem( TABS_ID ).setIcon( showTabs ? R.drawable.ic_action_tabs_on : R.drawable.ic_action_tabs_off );

                // The parallel text item appears when columns are on or bibleDbUtil reports an
                // available Bible; its icon shows what the next tap does.
                BibleDbUtil   util = navigator.bibleDbUtil;
                boolean enabled = navigator.getParallelBibles().isEnabled() ||
                         util.containsAvailableBible( getHelper(), null, Boolean.valueOf( false ) );
                if (enabled == false) {
                    menu.findItem( PARALLEL_TEXT_ID ).setVisible( false );
                }
                else {
                    menu.findItem( PARALLEL_TEXT_ID ).setVisible( true )
                            .setIcon( navigator.getParallelBibles().isEnabled() ? R.drawable.ic_action_parallel_bibles_off :
                            R.drawable.ic_action_parallel_bibles_on);
                }
                break;

            case MODE_BIBLE_SELECTION:
                // Tags, share and copy stay disabled until a verse is selected; the tags item is
                // hidden when tags are disabled.
                boolean hasSelection = navigator.isEmptySelection( selectionId ) == false;
                menu.findItem( TAGS_ID ).setEnabled( hasSelection ).setVisible( loadedPreferences.componentTagsEnabled );
                menu.findItem( SHARE_ID ).setEnabled( hasSelection );
                menu.findItem( COPY_ID ).setEnabled( hasSelection );
            break;

        }
        
        return true;
    }

    @Override
    protected boolean onTitleClick(){
        // Only in view mode does the title open the Bible list, with the open Bible preselected.
        if (activityMode != MODE_BIBLE_VIEW) {
            return false;
        }

        Intent  intent = new Intent( this, BibleListActivity.class );
        if ( navigator.isOpenBible() == true ) {
            intent.putExtra( "KEY_SELECTED_BIBLE_PATH", navigator.getBibleInfo().getDbName());
        }
        intent.putExtra( "key_mode", BibleListActivity.MODE_OPEN_BIBLE );

        startActivityForResult( intent, ACTIVITY_OPEN_BIBLE );

        return true;
    }

    @Override
    protected boolean onBarMenuButtonLongClick() {
        if (activityMode != MODE_BIBLE_VIEW) {
            return super.onBarMenuButtonLongClick();
        }

        // Toggles the tabs panel and saves the choice.
        if ( showTabs ) {
            hideTabs();
        }
        else {
            showTabs();
        }
        getPreferences( MODE_PRIVATE ).edit().putBoolean( "key_show_tabs", showTabs ).apply();

        return true;
    }


    private boolean startFilter() {
        if ( showFilter == false ) {
            showFilterWithKeyboard();
        }
        else {
            // Clearing the text also clears the list filter through the text watcher.
            navBarView.getEditTextFilter().setText( "" );
            hideFilterWithKeyboard();
        }
        return true;
    }

    private boolean startSearch() {
        if (activityMode != MODE_BIBLE_VIEW) {
            return false;
        }

        Intent intent = new Intent( this, SearchActivity.class );
        startActivityForResult( intent, ACTIVITY_SEARCH );
        return true;
    }


    @Override
    public void onBackPressed() {
        // Back first closes a filter the user opened; when the intent asked for the filter, back
        // leaves the screen.
        if ( showFilter == true && (getIntent() == null || !getIntent().getBooleanExtra( "key_show_filter", false )) ) {
            navBarView.getEditTextFilter().setText( "" );
            hideFilterWithKeyboard();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onBarMenuItemSelected(final BaseMenu.Item item) {
        switch (item.getId()) {
            case BIBLE_LIST_ID:
                Intent myIntent = new Intent(this, BibleListActivity.class);
                if (navigator.isOpenBible()) {
                    myIntent.putExtra("KEY_SELECTED_BIBLE_PATH", navigator.getBibleInfo().getDbName());
                }
                myIntent.putExtra("key_mode", BibleListActivity.MODE_OPEN_BIBLE);
                startActivityForResult(myIntent, ACTIVITY_OPEN_BIBLE);
                return true;
            case BOOKMARKS_ID:
                openBookmarksActivity();
                return true;
            case PREFERENCES_ID:
                myIntent = new Intent(this, BiblePreferencesActivity.class);
                startActivityForResult(myIntent, ACTIVITY_PREFERENCES);
                return true;
            case MANAGE_TAGS_ID:
                myIntent = new Intent(this, TagManagerListActivity.class);
                startActivityForResult(myIntent, ACTIVITY_MANAGE_TAGS);
                return true;
            case TABS_ID:
                onBarMenuButtonLongClick();
                return true;
            case PARALLEL_TEXT_ID:
                openCloseParallelBibles();
                return true;
            case THEMES_ID:
                openThemes();
                return true;
            case SHARE_ID:
                if (navigator.isOpenBible()) {
                    showDialog(DIALOG_SHARE);
                }
                return true;
            case COPY_ID:
                if (navigator.isOpenBible()) {
                    showDialog(DIALOG_COPY);
                }
                return true;
            case TITLES_ID:
                myIntent = new Intent(this, TitleListActivity.class);
                startActivityForResult(myIntent, ACTIVITY_TITLES);
                return true;
            case TAGS_ID:
                // Tag actions for the selection: 0 and 1 open tag selection for adding or
                // removing, and 2 ANDs the selected verses' tag blocks with the blocks the tag
                // manager returns for an empty tag list, in the database and on loaded verses.
                new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.menu_add_tags),
                                getString(R.string.menu_remove_tags), getString(R.string.menu_remove_all_tags)}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
							case 0:
							case 1:
								intent = new Intent(BibleViewActivity.this, TagSimpleSelectionListActivity.class);
								intent.putExtra("key_tags_blocks",
										navigator.getTagManager().getLongBlocks(new int[0]));
								startActivityForResult(intent, which == 0 ? ACTIVITY_ADD_TAGS : ACTIVITY_REMOVE_TAGS);
								break;
							case 2:
								Set<Integer> ids = navigator.getSelectedPositions(selectionId);

								if (ids != null && !ids.isEmpty()) {
									long[] blocks = navigator.getTagManager().getLongBlocks(new int[0]);
									StringBuilder sb = new StringBuilder();
									sb.append("UPDATE verse SET upSet = upSet & ").append(blocks[0]).append(" , ");
									sb.append("downSet = downSet & ").append(blocks[1]).append(" ");
									sb.append("WHERE position IN ( ");
									boolean first = true;
									Verse verse;
									long[] verseTagBlocks;
									for (Integer id : ids) {
										if (first) {
											first = false;
										} else {
											sb.append(", ");
										}
										sb.append(id);
										if ((verse = navigator.getVerseIfLoaded(id)) != null) {
											verseTagBlocks = verse.getTagBlocks();
											for (int i = 0; i < verseTagBlocks.length; i++) {
												verseTagBlocks[i] &= blocks[i];
											}
											verse.setTagBlocks(verseTagBlocks);
										}
									}
									sb.append(" )");
									if (!navigator.updateRaw(sb.toString())) {
										Toast.makeText(BibleViewActivity.this, getString(R.string.database_error),
												Toast.LENGTH_LONG).show();
									}
									adapter.notifyDataSetChanged();
								}
								break;
						}
					}
				}).show();
                return true;
            default:
                return super.onBarMenuItemSelected(item);
        }
    }

    private boolean openBookmarksActivity() {
        // Bookmarks open only when the component is on and a Bible is open; the return value
        // reports whether they did.
        if (loadedPreferences.componentBookmarksEnabled &&
                navigator.isOpenBible()) {
            Intent myIntent = new Intent(this, BookMarkListActivity.class);

            myIntent.putExtra("key_bible_db_name",
                    navigator.getDbName());
            myIntent.putExtra("key_bible_db_path",
                    navigator.getDbPath());
            myIntent.putExtra("key_mode", BookMarkListActivity.MODE_OPEN_BOOKMARK);
            startActivityForResult(myIntent, ACTIVITY_OPEN_BOOKMARK);
            return true;
        }
        return false;
    }

    private void openThemes() {
        Intent intent = new Intent(this, ThemesListActivity.class);
        startActivityForResult(intent, ACTIVITY_COLOR_THEMES);
        // The themes screen slides in from the side.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

	/**
	 * Lists the verse's cross references in SimpleListActivity, each range as an item with its
	 * text as description; the verse position travels in the context bundle so onActivityResult
	 * can find the references again.
	 */
	private void openCrossReferencesActivity(final BibleNavigator.VerseData verseData) {
		if (navigator.isOpenBible()) {
			List<CrossRef> refs = verseData.getReferences();
			if (refs != null && !refs.isEmpty()) {
				SelectionUtil selectionUtil = new SelectionUtil();
				String[] descriptionStrings = selectionUtil.convertIntervalsToStrings(refs, navigator.getBibleMap(),
						"\t", true, true, "\n\t", null);
				SimpleListActivity.Item[] crossRefItems = new SimpleListActivity.Item[descriptionStrings.length];
				for (int i = 0; i < crossRefItems.length; i++) {
					crossRefItems[i] = new SimpleListActivity.Item(
							navigator.getBibleMap().getReferenceString(refs.get(i).getDestBegin(), refs.get(i).getDestEnd(), false),
							descriptionStrings[i], null);
				}
				Intent intent = new Intent(this, SimpleListActivity.class);
				intent.putExtra("key_activity_identifier", "CrossReferencesForVerse");
				intent.putExtra("key_mode", SimpleListActivity.MODE_SINGLE_CHOICE);
				intent.putExtra("key_title", navigator.getBibleMap().getReferenceString(verseData.getVerse()
								.getPositionObj(), false));
				if(verseData.getVerse().getText() != null && verseData.getVerse().getText().length() > 0) {
					intent.putExtra("key_title_description", "\t" + verseData.getVerse().getText());
				}
				intent.putExtra("key_items", crossRefItems);
				intent.putExtra("key_flags", SimpleListActivity.FLAG_FILTER_ENABLED | SimpleListActivity.FLAG_SCROLL_TO_SELECTED_ROW | SimpleListActivity.FLAG_SELECTED_ROW_SHADED);
				// The single-choice list also offers "open in new tab" on a row.
				intent.putExtra("key_context_items_for_single_selection",
						new int[]{R.string.open_in_new_tab});
				intent.putExtra("key_row_res_id", R.layout.cross_refs_row);
				Bundle bundle = new Bundle();
				bundle.putInt("key_position", verseData.getPosition());
				intent.putExtra("key_context_bundle", bundle);

				startActivityForResult(intent, ACTIVITY_CROSS_REFERENCES);
			}
		}
	}

    private void openTagsSelectionActivity(final BibleNavigator.VerseData verseData) {
        if (navigator.isOpenBible()) {
            Intent myIntent = new Intent(this, TagSelectionListActivity.class);
            myIntent.putExtra("key_position", verseData.getPosition());
            myIntent.putExtra("key_title", navigator.getBibleMap().getReferenceString(verseData.getVerse().getPositionObj(), false));
            if(verseData.getVerse().getText() != null && verseData.getVerse().getText().length() > 0) {
                myIntent.putExtra("key_title_description", "\t" + verseData.getVerse().getText());
            }
            startActivityForResult(myIntent, ACTIVITY_SELECT_TAGS);
        }
    }

    /**
     * Opens or closes parallel bibles, or opens the parallel bible selection activity
     * when no parallel bible has been added yet.
     */
    protected void openCloseParallelBibles() {
        ParallelBibles parallelBibles = navigator.getParallelBibles();
        parallelBibles.loadStateIfNeeded();

        // With no parallel bible yet, turning columns on means choosing one first, at position 1.
        if (!parallelBibles.isEnabled() && parallelBibles.getCount() == 0) {
            openParallelBibleSelectionActivity(1, null);
        } else {
            parallelBibles.setEnabled(!parallelBibles.isEnabled());
            if (navigator.isOpenBible()) {
                // Rows must be rebuilt when columns are now shown, the filter is shown or the list
                // is empty; otherwise a redraw is enough.
                if ((parallelBibles.isEnabled() && !parallelBibles.isOnlyTabsMode()) || showFilter || isEmptyAdapter()) {
                    //set content for listView
                    setEmptyAdapterForList();
                    setListDataAndLastPosition(navigator.getActualChapter());
                } else if (!isEmptyAdapter()) {
                    adapter.notifyDataSetChanged();
                }
            }
            updateTitle();
        }
    }

    /**
     * Offers Bibles from bibleDbUtil, given the ids already used and kept only if available,
     * preselecting the bible being replaced. Returns false when nothing can be offered, so the
     * context item counts as unhandled.
     */
    private boolean openParallelBibleSelectionActivity(final int position, final ParallelBibles.ParallelBible parallelBible) {
        if (navigator == null) {
            return false;
        }

        List<BibleInfo> bibleInfoList = navigator.bibleDbUtil.getAllBibles(getHelper(), navigator.getParallelBibles()
                .getUsedBibleInfoIds());
        bibleInfoList = navigator.bibleDbUtil.getAvailableBibles(bibleInfoList);

        if (bibleInfoList != null && !bibleInfoList.isEmpty()) {
            int[] identifiers = new int[bibleInfoList.size()];
            boolean[] items_selection = new boolean[identifiers.length];

            String[] itemNames = new String[identifiers.length];
            String[] itemDescription = new String[identifiers.length];

            for (int i = 0; i < identifiers.length; i++) {
                identifiers[i] = bibleInfoList.get(i).getId();
                // Preselected only when replacing an existing column.
                items_selection[i] = (parallelBible != null) && bibleInfoList.get(i).getId() == (parallelBible.getBi().getId());
                itemNames[i] = bibleInfoList.get(i).getName();
                itemDescription[i] = bibleInfoList.get(i).getLanguage();
            }

            Intent intent = new Intent(this, SimpleListActivity.class);
            intent.putExtra("key_activity_identifier", "ParallelBibleSelection");
            intent.putExtra("key_mode", SimpleListActivity.MODE_SINGLE_CHOICE);
            intent.putExtra("key_title_res_id",
                    parallelBible != null ? R.string.title_pt_change_bible_of_parallel_text
                            : R.string.title_pt_add_bible_as_parallel_text);
            intent.putExtra("key_items", SimpleListActivity.createItems(itemNames, itemDescription, null));
            intent.putExtra("key_row_res_id", R.layout.bible_for_compare_list_row);
            intent.putExtra("key_items_selection", items_selection);
            intent.putExtra("key_flags", SimpleListActivity.FLAG_FILTER_ENABLED | SimpleListActivity.FLAG_SCROLL_TO_SELECTED_ROW | SimpleListActivity.FLAG_SELECTED_ROW_SHADED);
            Bundle bundle = new Bundle();
            bundle.putIntArray("key_identifiers", identifiers);
            bundle.putInt("key_position", position);
            bundle.putBoolean("key_add_new_parallel_text", parallelBible == null);
            intent.putExtra("key_context_bundle", bundle);
			startActivityForResult(intent, ACTIVITY_SELECT_PARALLEL_BIBLE);
            return true;
        } else {
            return false;
        }
    }
	public AppDbHelper getHelper() {
		return ((DbProvider)getApplication()).getAppDbHelper();
	}

    /**
     * Two kinds of target: a bar cell (ViewContextMenuInfo) gets parallel text items, and a list
     * row gets verse items unless the long press ended a gesture.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo instanceof ViewContextMenuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            ViewContextMenuInfo viewInfo = (ViewContextMenuInfo) menuInfo;
            if (viewInfo.targetView instanceof ParallelTextView) {
                ParallelBibles parallelBibles = navigator.getParallelBibles();
                ParallelBibles.ParallelBible parallelText = (ParallelBibles.ParallelBible) viewInfo.targetView.getTag();
                if (parallelText != null) {
                    // min and max bound where the target may move: with collapsing, the positions
                    // of the main column and of bibles that have the current book; without it, 0
                    // to the count.
                    int curPosition = parallelBibles.positionOf(parallelText);
                    int min, max;
                    if (collapseEmptyParallelBibles) {
                        min = max = parallelBibles.getMainBiblePosition();
                        for (int i = 0; i < parallelBibles.getCount(); i++) {
                            if (parallelBibles.getParallelBible(i).hasBookFor(navigator.getBibleInfo()
                                    .getActualPositionBook())) {
                                min = Math.min(min, parallelBibles.positionOf(i));
                                max = Math.max(max, parallelBibles.positionOf(i));
                            }
                        }
                    } else {
                        min = 0;
                        max = parallelBibles.getCount();
                    }
                    // Change and add appear only when bibleDbUtil reports an available Bible
                    // outside the used ones.
                    if (navigator.bibleDbUtil.containsAvailableBible(getHelper(), parallelBibles.getUsedBibleInfoIds(), null)) {
                        menu.add(Menu.NONE, PT_CHANGE_BIBLE_ID, 1, R.string.menu_pt_change_bible);
                        menu.add(Menu.NONE, PT_ADD_TEXT_ID, 3, R.string.menu_pt_add_text);
                    }
                    if (curPosition > min) {
                        menu.add(Menu.NONE, PT_MOVE_TO_LEFT_ID, 5, R.string.menu_pt_move_left);
                    }
                    if (curPosition < max) {
                        menu.add(Menu.NONE, PT_MOVE_TO_RIGHT_ID, 7, R.string.menu_pt_move_right);
                    }
                    menu.add(Menu.NONE, PT_REMOVE_TEXT_ID, 9, R.string.menu_pt_remove_text);
                } else {
                    // Trailing cell: add a column, or remove the ones lacking the current book.
                    if (navigator.bibleDbUtil.containsAvailableBible(getHelper(), parallelBibles.getUsedBibleInfoIds(), null)) {
                        menu.add(Menu.NONE, PT_ADD_TEXT_ID, 3, R.string.menu_pt_add_text);
                    }
                    menu.add(Menu.NONE, PT_REMOVE_TEXT_ID, 9, R.string.menu_pt_remove_text);
                }
            }
        } else if (!gestureListenerForList.isRecognizedGesture()) {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The footer row gets no items.
            if (info.position < adapter.getCount() && info.position >= 0) {
                switch (activityMode) {
                    case MODE_BIBLE_VIEW:
                        BibleNavigator.VerseData verseData = adapter.getItem(info.position);
                        if (navigator.bibleDbUtil.containsAvailableBible(getHelper(), null, false)) {
                            menu.add(Menu.NONE, COMPARE_BIBLES_ID, 1, R.string.menu_compare_bibles);
                        }
                        if (loadedPreferences.componentCrossRefsSystemEnabled && navigator.hasCrossReferenceSystem() &&
                                verseData != null && verseData.getReferences() != null &&
                                !verseData.getReferences().isEmpty()) {
                            menu.add(Menu.NONE, CROSS_REFERENCES_ID, 2, R.string.menu_cross_references);
                        }
                        // Item 11 starts selection mode at this verse.
                        menu.add(Menu.NONE, 11, 3, R.string.menu_select);
                        if (loadedPreferences.componentTitlesEnabled && verseData != null) {
                            if (!loadedPreferenceReadOnlyTitles) {
                                if (verseData.getTitle() == null) {
                                    menu.add(Menu.NONE, NEW_TITLE_ID, 5, R.string.menu_new_title);
                                } else {
                                    menu.add(Menu.NONE, EDIT_TITLE_ID, 5, R.string.menu_edit_title);
                                    menu.add(Menu.NONE, DELETE_TITLE_ID, 6, R.string.menu_delete_title);
                                }
                            }
                        }
                        if (loadedPreferences.componentBookmarksEnabled) {
                            menu.add(Menu.NONE, ADD_BOOKMARK_ID, 7, R.string.menu_put_bookmark);
                        }
                        if (loadedPreferences.componentNotesEnabled) {
                            menu.add(Menu.NONE, NOTES_EDITOR_ID, 9, R.string.menu_notes);
                        }
                        if (loadedPreferences.componentTagsEnabled) {
                            menu.add(Menu.NONE, SELECT_TAGS_ID, 11, R.string.menu_show_tags);
                        }
                        break;
                    case MODE_BIBLE_SELECTION:
                        menu.add(Menu.NONE, START_INTERVAL_ID, 0, R.string.menu_start_interval);
                        // Finish interval is offered once a start has been marked.
                        if (startIntervalItemPosition != -1) {
                            menu.add(Menu.NONE, FINISH_INTERVAL_ID, 2, R.string.menu_finish_interval);
                        }
                        break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        // Bar cell items change the parallel bibles and then refresh the list and the bar.
        if(item.getMenuInfo() instanceof ViewContextMenuInfo) {
            ViewContextMenuInfo vinfo = (ViewContextMenuInfo) item.getMenuInfo();
            if(vinfo.targetView instanceof ParallelTextView) {
                ParallelBibles parallelBibles = navigator.getParallelBibles();
                ParallelBibles.ParallelBible targetBible = (ParallelBibles.ParallelBible) vinfo.targetView.getTag();
                int bookPosition = navigator.getBibleInfo().getActualPositionBook();
                switch(item.getItemId()) {
                    case PT_CHANGE_BIBLE_ID: { // browse bibles
                        return openParallelBibleSelectionActivity(parallelBibles.positionOf(targetBible), targetBible);
                    }
                    case PT_ADD_TEXT_ID: { // add bible
                        if(targetBible != null) {
                            return openParallelBibleSelectionActivity(parallelBibles.positionOf(targetBible) + 1,
                                    null);
                        } else {
                            // From the trailing cell a new column goes after the last visible one:
                            // starting at the count, positions of bibles lacking the book are
                            // skipped downwards until the main column or a bible with the book is
                            // found. Example: count 3, main at 0, bibles at 2 and 3 lacking the
                            // book: newPosition goes 3, 2, 1 and the new column gets position 2.
                            int newPosition = parallelBibles.getCount();
                            while(collapseEmptyParallelBibles && newPosition >= 0
                                    && parallelBibles.getMainBiblePosition() != newPosition
                                    && !parallelBibles.getParallelBible(parallelBibles.indexOf(newPosition))
                                    .hasBookFor(bookPosition)) {
                                newPosition--;
                            }
                            return openParallelBibleSelectionActivity(newPosition + 1, null);
                        }
                    }
                    case PT_MOVE_TO_LEFT_ID: // shift up
                    case PT_MOVE_TO_RIGHT_ID: // shift down
                    case PT_REMOVE_TEXT_ID: // delete
                        if(item.getItemId() == PT_REMOVE_TEXT_ID) {
                            if(targetBible != null) {
                                parallelBibles.removeParallelBible(targetBible);
                            } else {
                                // Removes from the end so the indexes of the remaining bibles stay
                                // valid.
                                for(int i = parallelBibles.getCount() - 1; i >= 0; i--) {
                                    if(!parallelBibles.getParallelBible(i).hasBookFor(bookPosition)) {
                                        parallelBibles.removeParallelBible(parallelBibles.getParallelBible(i));
                                    }
                                }
                            }
                            // With no columns left the feature is turned off.
                            if(parallelBibles.getCount() == 0) {
                                parallelBibles.setEnabled(false);
                            }
                        } else {
                            // Moving skips hidden columns while collapsing, then swaps step by
                            // step; the second argument updates thisIndex after the first is read,
                            // so each call swaps neighbours. Example: a target at 3 moving left
                            // past a hidden column at 2 gets destination 1 and swaps (3,2) then
                            // (2,1).
                            int shift = item.getItemId() == PT_MOVE_TO_LEFT_ID ? -1 : 1;
                            int thisIndex = parallelBibles.positionOf(targetBible);
                            int destinationIndex = thisIndex + shift;
                            while(collapseEmptyParallelBibles && destinationIndex >= 0
                                    && destinationIndex <= parallelBibles.getCount()
                                    && parallelBibles.getMainBiblePosition() != destinationIndex
                                    && (!parallelBibles.getParallelBible(parallelBibles.indexOf(destinationIndex))
                                    .hasBookFor(bookPosition))) {
                                destinationIndex += shift;
                            }

                            // A destination outside 0 to the count means no move, and the item is
                            // reported unhandled.
                            if(destinationIndex >= 0 && destinationIndex <= parallelBibles.getCount()) {
                                while(thisIndex != destinationIndex) {
                                    parallelBibles.swapPositions(thisIndex, thisIndex += shift);
                                }
                            } else {
                                return false;
                            }
                        }
                        // refresh the list after the parallel bibles changed
                        if(isEmptyAdapter()) //empty list
                        {
                            setEmptyAdapterForList();

                            setListDataAndLastPosition(navigator.getActualChapter());
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        updateTitle();
                        return true;
                }
            }
            return super.onContextItemSelected(item);
        }

        // retrieve list position from the ListView item

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The footer has no verse to act on.
        if(info.position >= adapter.getCount() || info.position < 0) {
            return super.onContextItemSelected(item);
        }
        final BibleNavigator.VerseData vdata = adapter.getItem(info.position);

        // parse menu ID to call the appropriate activity associated with menu
        // item just selected

        switch(item.getItemId()) {
            case NOTES_EDITOR_ID: // notes editor
                if(navigator.isOpenBible()) {
                    Intent intent = new Intent(BibleViewActivity.this, NotesEditorActivity.class);
                    String title = navigator.getBibleMap().getReferenceString(vdata.getPosition(), false);
                    intent.putExtra("key_title", title);
                    intent.putExtra("key_bible_db_path", navigator.getDbPath());
                    // position
                    intent.putExtra("key_position", vdata.getPosition());
                    startActivityForResult(intent, ACTIVITY_NOTES_EDITOR);
                }

                return true;
            case ADD_BOOKMARK_ID: // bookmarks
                if(navigator.isOpenBible()) {
                    Intent intent = new Intent(BibleViewActivity.this, BookMarkListActivity.class);
                    intent.putExtra("key_bible_db_name", navigator.getDbName());
                    intent.putExtra("key_bible_db_path", navigator.getDbPath());
                    // position (book, chapter and verse of selected verse)
                    intent.putExtra("key_position", vdata.getPosition());
                    String title = navigator.getBibleMap().getReferenceString(vdata.getPosition(), false);
                    intent.putExtra("key_title", title);
                    if(vdata.getVerse().getText() != null && vdata.getVerse().getText().length() > 0) {
                        intent.putExtra("key_title_description", "\t" + vdata.getVerse().getText());
                    }
                    intent.putExtra("key_mode", BookMarkListActivity.MODE_SET_BOOKMARK);
                    startActivityForResult(intent, ACTIVITY_SET_BOOKMARK);
                }
                return true;
            case EDIT_TITLE_ID: // rename title
                if(navigator.isOpenBible()) {
                    Title title = vdata.getTitle();
                    if(title == null) {
                        return true;
                    }

                    Intent i = new Intent(this, EditTextActivity.class);
                    i.putExtra("key_edited_string", title.getText());
                    i.putExtra("key_position", vdata.getPosition());
                    i.putExtra("key_title",
                            navigator.getBibleMap().getReferenceString(vdata.getPosition(), false));
                    i.putExtra("key_label_string", getString(R.string.title_rename_label));
                    i.putExtra("key_mandatory", true);
                    i.putExtra("key_mandatory_alert", getString(R.string.alert_fill_title_text));
                    startActivityForResult(i, ACTIVITY_EDIT_TITLE);
                }
                return true;

            case DELETE_TITLE_ID: // delete title
                if(navigator.isOpenBible()) {
                    Title title = vdata.getTitle();
                    if(title == null) {
                        return true;
                    }
                    titleToDelete = vdata.getTitle();
                    showDialog(DIALOG_CONFIRM_DELETE_TITLE);
                }
                return true;

            case NEW_TITLE_ID: // add title
                if(navigator.isOpenBible()) {
                    Intent intent = new Intent(this, EditTextActivity.class);
                    intent.putExtra("key_position", vdata.getPosition());
                    intent.putExtra("key_title",
                            navigator.getBibleMap().getReferenceString(vdata.getPosition(), false));
                    intent.putExtra("key_label_string", getString(R.string.title_rename_label));
                    intent.putExtra("key_mandatory", true);
                    intent.putExtra("key_mandatory_alert", getString(R.string.alert_fill_title_text));
                    startActivityForResult(intent, ACTIVITY_NEW_TITLE);
                }
                return true;

            case COMPARE_BIBLES_ID: // compare bibles
                if(navigator.isOpenBible()) {
                    Intent intent = new Intent(this, CompareBibleActivity.class);
                    intent.putExtra("key_bible_db_name", navigator.getBibleInfo().getDbName());
                    intent.putExtra("key_position", vdata.getPosition());
                    startActivityForResult(intent, ACTIVITY_BIBLES_COMPARISON);
                }
                return true;

            case CROSS_REFERENCES_ID: // cross references
                openCrossReferencesActivity(vdata);
                return true;

            case SELECT_TAGS_ID: // tags
                openTagsSelectionActivity(vdata);
                return true;

            // Starts this activity in selection mode with the current filter and this verse
            // preselected; the result comes back as ACTIVITY_SELECT.
            case 11: // alternative copy/share view
                Intent intent = new Intent(BibleViewActivity.this, BibleViewActivity.class);
                intent.putExtra("key_mode", MODE_BIBLE_SELECTION);
                CharSequence filterText = navBarView.getEditTextFilter().getText();
                intent.putExtra("key_filter_text", filterText.toString());
                intent.putExtra("key_show_filter", showFilter);
                intent.putExtra("key_position", vdata.getPosition());
                startActivityForResult(intent, ACTIVITY_SELECT);
                return super.onContextItemSelected(item);

            // BEGIN SELECTION
            case START_INTERVAL_ID:
                // The interval start is a row index of the current list.
                this.startIntervalItemPosition = info.position;
                return true;

            // END SELECTION
            case FINISH_INTERVAL_ID:
                if(this.startIntervalItemPosition == -1) {
                    return true;
                }
                // Selects the inclusive range whatever the order of its ends: start 7 and end 3
                // select rows 3 to 7.
                for(int i = Math.min(startIntervalItemPosition, info.position); i <= Math
                        .max(this.startIntervalItemPosition, info.position); i++) {
                    navigator.selectVerse(
                            selectionId,
                            adapter.getItem(i).getPosition());
                }

                this.startIntervalItemPosition = -1;
                adapter.notifyDataSetChanged();
                updateCheckBoxAll();
                return true;

            default:
                break;
        }
        // call Activity's super method to assure that there are no actions
        // left to be handled before calling the appropriate Activity
        return super.onContextItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs are built once per id and reused; whatever changes from one show to the next is
        // set in onPrepareDialog.
        switch(id) {
            case DIALOG_CONFIRM_DELETE_TITLE: // delete title
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Without a title there is nothing to delete.
                                if(titleToDelete == null) {
                                    return;
                                }

                                if(!navigator.deleteTitle(titleToDelete)) {
                                    Toast.makeText(BibleViewActivity.this, getString(R.string.database_error),
                                            Toast.LENGTH_LONG).show();
                                }

                                adapter.notifyDataSetChanged();
                                titleToDelete = null;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                titleToDelete = null;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        titleToDelete = null;
                    }
                };

                // An empty message is set at creation so onPrepareDialog can replace it.
                return new AlertDialog.Builder(BibleViewActivity.this).setIcon(new ShapeDrawable())
                        .setTitle(R.string.title_delete).setMessage("")
                        .setPositiveButton(R.string.alert_dialog_positive, dialogListener)
                        .setNegativeButton(R.string.alert_dialog_negative, dialogListener).setCancelable(true)
                        .setOnCancelListener(cancelListener).create();

            case DIALOG_COPY: // copy

            case DIALOG_SHARE: // share
                // copy to clipboard or share dialog listener which gets fired when
                // positive/negative button is pressed
                class CopyShareDialogListener implements DialogInterface.OnClickListener,
                        DialogInterface.OnCancelListener
                {
                    /**
                     * Id of this dialog.
                     */
                    private final int idDialog;

                    /**
                     * Constructor.
                     *
                     * @param idDialog
                     *            1 for sharing, 2 for copying.
                     */
                    public CopyShareDialogListener(int idDialog)
                    {
                        this.idDialog = idDialog;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling counts as the negative button, so checkbox choices are still
                        // saved.
                        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        boolean aCopyOrShareText =
                                ((CheckBox) alertDialog.findViewById(R.id.checkBoxText)).isChecked();
                        boolean aCopyOrShareRef =
                                ((CheckBox) alertDialog.findViewById(R.id.checkBoxReferences)).isChecked();
                        boolean aCopyOrShareSource =
                                ((CheckBox) alertDialog.findViewById(R.id.checkBoxSource)).isChecked();
                        boolean aCopyOrShareUseDiacritic =
                                ((CheckBox) alertDialog.findViewById(R.id.checkBoxUseDiacritic)).isChecked();

                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            // Builds text from the selected verses, with references when that box
                            // is checked, then adds the Bible name as source if asked, and passes
                            // the text through TextNormalizer when diacritics are unchecked.
                            String copyingString = new SelectionUtil().convertSelectionToString(
                                    navigator.getSelectedVerse(selectionId), navigator.getBibleMap(),
                                    aCopyOrShareText, aCopyOrShareRef ? Boolean.TRUE : null);
                            copyingString += aCopyOrShareSource ?
                                    ("\n\n[" + getString(R.string.bible_source) + ": "
                                            + navigator.getBibleInfo().getName() + "]") :
                                    "";
                            if(!aCopyOrShareUseDiacritic) {
                                copyingString = TextNormalizer.getInstance().normalize(copyingString);
                            }

                            if(idDialog == DIALOG_SHARE) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, copyingString);

                                startActivityForResult(Intent.createChooser(intent,
                                        getString(R.string.menu_title_share_via)), ACTIVITY_SHARE_VERSE);
                            } else if(idDialog == DIALOG_COPY) {
                                ClipboardManager clipboard =
                                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(copyingString);
                            }
                        }

                        // Choices are remembered whichever button closed the dialog, so the next
                        // dialog opens with them.
                        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                        editor.putBoolean("key_last_selected_copy_share_text", aCopyOrShareText);
                        editor.putBoolean("key_last_selected_copy_share_references", aCopyOrShareRef);
                        editor.putBoolean("key_last_selected_copy_share_source", aCopyOrShareSource);
                        editor.putBoolean("key_last_selected_copy_share_use_diacritic",
                                aCopyOrShareUseDiacritic);
                        editor.apply();
                    }
                }

                CopyShareDialogListener listener = new CopyShareDialogListener(id);
                View layout = LayoutInflater.from(BibleViewActivity.this)
                        .inflate(R.layout.copy_share_options_layout, null);
                return new AlertDialog.Builder(BibleViewActivity.this).setIcon(new ShapeDrawable())
                        .setTitle(id == DIALOG_SHARE ? R.string.menu_share : R.string.menu_copy)
                        .setView(layout).setPositiveButton(R.string.alert_dialog_ok, listener)
                        .setNegativeButton(R.string.alert_dialog_cancel, listener)
                        .setOnCancelListener(listener).setCancelable(true).create();

            case DIALOG_CONFIRM_CLOSE_TAB: // really close tab
                DialogInterface.OnClickListener deleteTabListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                if(idTabToClose == null) {
                                    return;
                                }
                                // The last tab is closed directly; others go through the list's
                                // delete path.
                                if(navigator.tabManager.getCount() == 1) {
                                    navigator.tabManager.closeTab(idTabToClose);
                                } else {
                                    tabsList.deleteItem(idTabToClose, 3);
                                }
                                idTabToClose = null;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                idTabToClose = null;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener deleteTabCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                idTabToClose = null;
                            }
                        };
                return new AlertDialog.Builder(BibleViewActivity.this).setIcon(new ShapeDrawable())
                        .setTitle(R.string.title_delete).setMessage("")
                        .setPositiveButton(R.string.alert_dialog_positive, deleteTabListener)
                        .setNegativeButton(R.string.alert_dialog_negative, deleteTabListener).setCancelable(true)
                        .setOnCancelListener(deleteTabCancelListener).create();

            // The first-run theme prompt cannot be cancelled; skip simply closes it.
            case DIALOG_INIT_THEME: // initial theme
                return new AlertDialog.Builder(BibleViewActivity.this).setIcon(new ShapeDrawable())
                        .setTitle(R.string.dialog_init_theme_title).setMessage(R.string.dialog_init_theme_desc)
                        .setPositiveButton(R.string.menu_themes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                openThemes();
                            }
                        }).setNegativeButton(R.string.alert_dialog_skip, null).setCancelable(false).create();
            case DIALOG_PARALLEL_TEXT_INFO: // parallel text info
                return new AlertDialog.Builder(BibleViewActivity.this).setIcon(new ShapeDrawable())
                        .setTitle(R.string.menu_parallel_text).setMessage(R.string.dialog_parallel_text_info)
                        .setPositiveButton(R.string.ok, null).setCancelable(false).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch(id) {
            case DIALOG_CONFIRM_DELETE_TITLE: // delete title
                if(titleToDelete != null) {
                    String titleText = titleToDelete.getText();
                    ((AlertDialog) dialog)
                            .setMessage(getString(R.string.msg_delete_for_title) + " \"" + titleText + "\"?");
                }
                break;
            case DIALOG_COPY: // copy

            case DIALOG_SHARE: // share
                // Checkboxes start from the last saved choices; by default text, references and
                // diacritics are on and source is off.
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                ((CheckBox) dialog.findViewById(R.id.checkBoxText))
                        .setChecked(prefs.getBoolean("key_last_selected_copy_share_text", true));
                ((CheckBox) dialog.findViewById(R.id.checkBoxReferences))
                        .setChecked(prefs.getBoolean("key_last_selected_copy_share_references", true));
                ((CheckBox) dialog.findViewById(R.id.checkBoxSource))
                        .setChecked(prefs.getBoolean("key_last_selected_copy_share_source", false));
                ((CheckBox) dialog.findViewById(R.id.checkBoxUseDiacritic))
                        .setChecked(prefs.getBoolean("key_last_selected_copy_share_use_diacritic", true));
                break;
            case DIALOG_CONFIRM_CLOSE_TAB: // really close tab
                if(idTabToClose != null) {
                    // The message names the tab's Bible and its book, chapter and verse.
                    BibleNavigator.TabManager.Tab tabToClose = navigator.tabManager.getTab(this.idTabToClose);
                    String tabPosition = tabToClose.getBookName() + " " + (int) tabToClose.getPosition().getChapter()
                            + ",\u00a0" + (int) tabToClose.getPosition().getVerse();
                    ((AlertDialog) dialog).setMessage(
                            getString(R.string.msg_close_for_tab, tabToClose.getBibleName(), tabPosition));
                }
            default:
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onFinish(int resultCode, Intent data)
    {
        // In selection mode the selection is removed, the shown verse becomes the actual position,
        // and the filter state is sent back with RESULT_CANCELED for the caller's ACTIVITY_SELECT
        // case.
        if(activityMode != MODE_BIBLE_SELECTION) {
            return super.onFinish(resultCode, data);
        }

        navigator.removeSelection(selectionId);

        // Same skip of the fling-end idle event as after a tab click.
        if(isListViewFling) {
            ignoreTabUpadate = true;
        }

        // store the position of the verse shown in the list
        int position;
        if(navigator.isAvailableBible() && (position = derivePositionFromListView()) >= 0) {
            navigator.setActualPosition(adapter.getItem(position).getPosition());
        }

        Intent sendIntent = new Intent();
        sendIntent.putExtra("key_show_filter", showFilter);
        sendIntent.putExtra("key_filter_text", navBarView.getEditTextFilter().getText().toString());
        setActivityResult(RESULT_CANCELED, sendIntent);
        // The base class receives a copy of the result intent.
        return super.onFinish(RESULT_CANCELED, (Intent) sendIntent.clone());
    }
}
