package sk.sysara.matej.bible.gui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.utilities.OnGestureListener;
import sk.sysara.matej.bible.base.widget.DynamicListView;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.interfaces.LoadChapterListener;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.gui.widget.NavigatorBarView;

public class BibleViewActivity extends BaseListActivity
{
	// keys
	public static final String KEY_MODE = "key_mode";
	public static final int MODE_BIBLE_VIEW = 1;
	public static final int MODE_BIBLE_SELECTION = 2;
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
	 * The parallel-text entry uses 13. Its sub-items use 30 to 34, above every other menu id here,
	 * so they cannot clash with the main or context items.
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
	private static final int NEW_TITLE_ID = 24;
	private static final int DELETE_TITLE_ID = 25;
	private static final int EDIT_TITLE_ID = 26;
	private static final int COMPARE_BIBLES_ID = 27;
	private static final int CROSS_REFERENCES_ID = 28;
    private static final int NOTES_EDITOR_ID = 29;

	/**
	 * Dialog ids from 0 to 5. Each must stay distinct so every id maps to one dialog.
	 */
	private static final int DIALOG_CONFIRM_DELETE_TITLE = 0;
	private static final int DIALOG_SHARE = 1;
	private static final int DIALOG_COPY = 2;
	private static final int DIALOG_INIT_THEME = 3;
	private static final int DIALOG_CONFIRM_CLOSE_TAB = 4;
	private static final int DIALOG_PARALLEL_TEXT_INFO = 5;

	/**
	 * A measure spec with no size limit: in UNSPECIFIED mode the size of 0 is ignored, so
	 * measuring a view with this spec gives its natural width and height.
	 */
	private static final int MEASURE_SPEC_UNBOUND = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	/**
	 * Request codes for started activities. Each must stay unique among these, because results are
	 * told apart only by this code. Each must also stay non-negative, since Android returns no
	 * result for a negative code. Sharing numbers with menu or dialog ids is harmless.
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
	private BibleNavigator navigator;
	private VerseArrayAdapter adapter;
    private ArrayAdapter<String> emptyAdapter;
    private NavigatorBarView navBarView;
    private ListView listView;
    private LinearLayout parallelBibleBarLayout;
    private TabsAdapter tabsAdapter;
    private DynamicListView tabsList;
    private View buttonChapterSelection;
    private TextView tvBookSelection;
    private TextView tvChapterSelection;
    private ImageButton buttonScrollDown;
    private ImageButton buttonScrollUp;
    private View headerView;
    private View footerView;
    private TextView textViewEmpty;

    private SharedPreferences preferences;
    private LoadChapterListener loadChapterListener;
    private int biblenavigatorState;
    private String buttonChapterShortcut;

    private boolean openNavigator = false;
    private boolean startBibleListOnResume = true;
    private boolean collapseEmptyParallelBibles = true;
    
    private LoadedPreferences loadedPreferences = new LoadedPreferences();

	/**
	 * Starts at the largest of the three formats.
	 */
	private NavigatorFormat navigatorFormat = NavigatorFormat.LARGE;
	private Title titleToDelete = null;
	private boolean showFilter = false;

	private Runnable updateTabsWidth;

	/** view verse start interval menu item selection id */
	private int selectionId;
	/**
	 * Starts at -1, which is below any list position, since positions start at 0.
	 */
	private int startIntervalItemPosition = -1;
	
    private boolean loadedPreferenceReadOnlyTitles;
    
    private OnGestureListener gestureListenerForList;
    private OnGestureListener gestureListenerForTabs;
    private OnGestureListener gestureListenerForBar;
    
    /**
     * Boxed so that it can be null; it starts null.
     */
    private Integer idTabToClose = null;
    
    private boolean showTabs = false;
    
    private boolean ignoreTabUpadate = false;
    
    private boolean isListViewFling = false;
    
    private boolean multitouchZooming;

	/**
	 * The default is MODE_BIBLE_VIEW. MODE_BIBLE_SELECTION is the only other mode value defined
	 * here.
	 */
	private int activityMode = MODE_BIBLE_VIEW;

	private enum NavigatorFormat {
		LARGE, MEDIUM, SMALL
	}
}
