/*
 * Lists the user's stored bookmarks and works in one of two modes chosen by an intent extra:
 * opening a bookmark, which hands its bible database name and position back to the caller, or
 * putting the caller's position into an existing or new bookmark. onCreate reads the intent,
 * builds the title bar filter field and the list, then fills the list from BookmarkSystem sorted
 * by a comparator saved in preferences, or reuses the list kept across a configuration change.
 * Typing in the filter field drives the adapter's filter and highlighting. Edits and new bookmarks
 * go through EditBookMarkActivity and come back in onActivityResult. Deletes go through
 * confirmation dialogs that share the bookmarkToDelete field, which is saved by ID across
 * recreation.
 */
package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.utilities.HighlightableAdpater;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.base.widget.IconableMultiAutoCompleteTextView;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BookmarkSystem;
import sk.sysara.matej.bible.core.BookmarkSystem.BibleBookmark;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Bookmark;
import sk.sysara.matej.bible.db.model.Verse;
import sk.sysara.matej.bible.gui.support.Comparator.BookmarkByName;
import sk.sysara.matej.bible.gui.support.Comparator.BookmarkByPutDate;
import sk.sysara.matej.bible.gui.support.Comparator.BookmarkByReference;

/**
 * Bookmark list screen whose behaviour (title, click action, context menu, new bookmark button)
 * depends on activityMode, fixed once in onCreate.
 */
public class BookMarkListActivity extends BaseListActivity {

    /**
     * Intent extra holding one of the two MODE_ values; onCreate falls back to MODE_OPEN_BOOKMARK
     * when it is absent.
     */
    public static final String KEY_MODE = "key_mode";
    public static final int MODE_OPEN_BOOKMARK = 1;
    public static final int MODE_SET_BOOKMARK = 2;
    private int activityMode = MODE_OPEN_BOOKMARK;

    /**
     * Bar menu and context menu item IDs; the values are distinct, so each handler's switch can
     * tell its items apart.
     */
    private static final int DELETE_ALL_ID = 5;
    private static final int DELETE_ID = 3;
    private static final int EDIT_ID = 2;
    private static final int NEW_BOOKMARK_ID = 4;
    private static final int SORT_ID = 6;
    private static final int OPEN_IN_NEW_TAB = 7;

    /**
     * Bundle key for the ID of the bookmark waiting for delete confirmation, so the pending delete
     * survives recreation.
     */
    private static final String KEY_BOOKMARK_TO_DELETE = "key_bookmark_to_delete";
    /**
     * Extra sent to the edit activity with the bookmark ID and expected back in its result, where
     * it is used to find the edited bookmark again.
     */
    private static final String KEY_ID_BOOKMARK = "key_id_bookmark";

    /**
     * Request codes that onActivityResult uses to tell a create result from an edit result.
     */
    private static final int ACTIVITY_CREATE_BOOKMARK = 1;
    private static final int ACTIVITY_BOOKMARK_EDIT = 2;

    /**
     * Dialog IDs passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_CONFIRM_DELETE = 2;
    private static final int DIALOG_CONFIRM_DELETE_ALL = 3;

    /**
     * Preference key holding SortBy.name() of the chosen order; the stored string is turned back
     * with SortBy.valueOf.
     */
    private static final String KEY_SORT_BY = "key_sort_by";

    private String bibleDbName;
    private BookmarkAdapter bookmarkAdapter;
    private ListView listView;
    /**
     * Set when Delete is picked from the context menu, read when the confirm dialog is prepared
     * and confirmed, and reset to null on any button or on cancel.
     */
    private BookmarkSystem.BibleBookmark bookmarkToDelete = null;
    private BookmarkSystem bookmarkSystem;

    /**
     * Tracks whether the filter field is shown; it is saved in the instance state and decides
     * whether the adapter starts with the field's text as its filter.
     */
    private boolean showFilter = false;
    private IconableMultiAutoCompleteTextView filterEditText = null;
    private ImageView filterButton;

    /**
     * True only in set mode when the caller passed verse text; textViewVerse and separatorVerse
     * are assigned only then, so every use is guarded by this flag.
     */
    private boolean enabledContexVerse;
    private TextView textViewVerse;
    private View separatorVerse;

    /**
     * The ordinal of each constant is the row index in the sort dialog, and the name is what gets
     * stored in preferences, so reordering or renaming constants changes both the dialog mapping
     * and which saved values still parse.
     */
    private static enum SortBy {
        NAME,
        BIBLE,
        REFERENCE,
        BIBLE_ADAPTIVELY,
        REFERENCE_ADAPTIVELY,
        PUT_DATE
    }
    private SortBy sort = SortBy.NAME;

    /**
     * List adapter that fills bookmark rows and filters and highlights them with the same word
     * matcher built from the filter text.
     */
    private class BookmarkAdapter extends HighlightableAdpater<BookmarkSystem.BibleBookmark, SearchMatcher,
                        SearchMatcher> {

        /**
         * Timestamp pattern is the date format resource and the time format resource joined by one
         * space; it is built when the adapter is constructed, using the activity's resources.
         */
        private final Format timestampFormatter = new SimpleDateFormat(getString(R.string.format_date) +
                    " " + getString(R.string.format_time));
        private final int highlightColor = getContext().getResources().getColor(R.color.color_filter_highlight);

        private BookmarkAdapter(List<BookmarkSystem.BibleBookmark> bookmarks, CharSequence filterText) {
            super(BookMarkListActivity.this, R.layout.bookmark_row, bookmarks, filterText);
        }

        /**
         * Fills one row: the title is the bookmark name or, for an unnamed bookmark, its
         * reference. The position line adds the reference only when a name took the title. For
         * example, a named bookmark shows "reference,    bible name", while an unnamed one shows
         * just the bible name, so the reference never appears twice.
         */
        @Override
        protected View populateView(int position, BibleBookmark item, View view, ViewGroup parent) {
            Bookmark bookmark = item.getBookmark();
            TextView textView;

            if ((textView  = (TextView)view.findViewById(R.id.textViewBookmarkName)) != null) {
                textView.setText(bookmark.getName() != null ? bookmark.getName() : item.getReferenceString());
            }

            // set description
            if ((textView  = (TextView)view.findViewById(R.id.textViewBookmarkDescription)) != null) {
                // The description is shown with a leading tab; with no description the view is set
                // to GONE so the row keeps no empty line.
                if (bookmark.getDescription() != null) {
                    textView.setText("\t" + bookmark.getDescription());
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

            // set position and timestamp
            if ((textView  = (TextView)view.findViewById(R.id.textViewPosition)) != null) {
                textView.setText((bookmark.getName() != null ? item.getReferenceString() + ",    " : "") +
                            item.getBibleInfo().getName());
            }

            // Timestamp is the bookmark's date formatted with the pattern above.
            if ((textView  = (TextView)view.findViewById(R.id.textViewTimestamp)) != null) {
                textView.setText(this.timestampFormatter.format(bookmark.getDate()));
            }

            return view;
        }


        /**
         * Marks the words of the current filter in each text view of the row with the filter
         * highlight color.
         */
        @Override
        protected void highlightViews(int position, BookmarkSystem.BibleBookmark item, View view, ViewGroup parent,
                                      CharSequence filterText, SearchMatcher helper) {

            helper.highlightSearchedWords((TextView)view.findViewById(R.id.textViewBookmarkName),
                    this.highlightColor, null);

            helper.highlightSearchedWords((TextView)view.findViewById(R.id.textViewBookmarkDescription),
                    this.highlightColor, null);

            helper.highlightSearchedWords((TextView)view.findViewById(R.id.textViewPosition),
                    this.highlightColor, null);

            helper.highlightSearchedWords((TextView)view.findViewById(R.id.textViewBible),
                    this.highlightColor, null);

        }

        /**
         * Uses the same matcher settings as filtering, so the highlighted words are exactly those
         * the filter matched on.
         */
        @Override
        protected SearchMatcher createHighlightHelper(CharSequence filterText) {
            return createFilterHelper(filterText);
        }

        @Override
        protected int getIdFor(BookmarkSystem.BibleBookmark bookmark) {
            // A null bookmark maps to ID 0.
            return bookmark == null ? 0 : bookmark.getId();
        }

        @Override
        protected boolean filterItem(BibleBookmark item, CharSequence charSequence, SearchMatcher helper) {
            // When the caller gives no helper, a matcher is built from the text for this single
            // check.
            if (helper == null) {
                helper = createFilterHelper(charSequence);
            }

            // Matching runs against the completion text, the same strings offered as
            // autocompletion in the filter field.
            return helper.match(item.getCompletionText());
        }

        @Override
        protected SearchMatcher createFilterHelper(CharSequence charSequence) {
            // Words mode with AND, ignoring letter case and diacritics: each typed word has to
            // match for the bookmark to stay in the list.
            return new SearchMatcher(charSequence.toString(),
                    SearchMatcher.EXPRESSION_MODE_WORDS_AND,
                    SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC,
                    false);
        }

        @Override
        protected void onFinishFiltering(CharSequence filter) {
            // Refreshes the empty message after each filter pass, so a filter that hides every row
            // shows the message.
            refreshEmptyMsgVisibility();
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Without a bible database name the screen has nothing to work with, so it ends with
        // RESULT_CANCELED before building any views.
        if (intent == null || intent.getStringExtra("key_bible_db_name") == null) {
            setActivityResult(RESULT_CANCELED);
            finish();
            return;
        } else {
            this.bibleDbName = intent.getStringExtra("key_bible_db_name");
        }

        this.activityMode = intent.getIntExtra(KEY_MODE, MODE_OPEN_BOOKMARK);
        final String title = intent.getStringExtra("key_title");

        setContentView(R.layout.bookmark_list_layout);
        // The custom title must be in place before the findViewByIdInTitleView calls below, which
        // look up the filter button and field in it.
        setCustomTitleView(R.layout.bookmarks_bar);

        // set empty message
        setEmptyText(R.string.no_bookmarks);

        // set filter button
        this.filterButton = (ImageView)findViewByIdInTitleView(R.id.buttonFilter);
        // The button toggles the filter; closing it also clears the text so the list goes back to
        // showing every bookmark.
        this.filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showFilter) {
                    showFilterWithKeyboard();
                } else {
                    filterEditText.setText("");
                    hideFilterWithKeyboard();
                }
            }
        });

        // set filter edit text and set its listener
        this.filterEditText = (IconableMultiAutoCompleteTextView)findViewByIdInTitleView(R.id.editTextFilter);
        this.filterEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Suggestions start after one typed character, and the space tokenizer completes each
        // space-separated word on its own, which fits the words-AND matching.
        this.filterEditText.setThreshold(1);
        this.filterEditText.setTokenizer(new IconableMultiAutoCompleteTextView.SpaceTokenizer());
        this.filterEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Marks up the typed expression in place, using the same words-AND mode as the
                // matcher.
                SearchMatcher.searchExpressionSyntaxHighlight(s, SearchMatcher.EXPRESSION_MODE_WORDS_AND);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter can still be null here, because restoring saved state sets the
                // field's text before setListData creates the adapter.
                if (bookmarkAdapter != null) {
                    bookmarkAdapter.getFilter().filter(s);
                }
            }
        });

        // set new bookmark button if needed
        if (this.activityMode == MODE_SET_BOOKMARK) {
            View newBookmarkButton = findViewByIdInTitleView(R.id.buttonNewBookmark);
            newBookmarkButton.setVisibility(View.VISIBLE);
            newBookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createNewBookmark();
                }
            });
        }

        // initialize list view
        this.listView = (ListView) findViewById(android.R.id.list);
        this.listView.setTextFilterEnabled(true);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In open mode a tap returns the bookmark; in set mode it stores the caller's
                // position into the tapped bookmark.
                switch (activityMode) {
                    case MODE_OPEN_BOOKMARK:
                        openPosition(position, false);
                        break;

                    case MODE_SET_BOOKMARK:
                        // put the requested position into the selected bookmark
                        try {
                            final Intent intent = getIntent();
                            if (intent != null) {
                                // Writes the position from the key_position extra, or the value of
                                // a default Position when the extra is missing, into the tapped
                                // bookmark. The activity finishes with RESULT_OK only on success;
                                // on an SQLException it stays open and shows a toast.
                                bookmarkSystem.createBookmark(
                                        bibleDbName,
                                        intent.getIntExtra("key_position", new Position().asInt()),
                                        bookmarkAdapter.getItem(position));

                                setActivityResult(RESULT_OK);
                                finish();
                            }
                        } catch (SQLException e) {
                            Toast.makeText(BookMarkListActivity.this, getResources().getString(R.string.bookmark_wasnt_put),
                                    Toast.LENGTH_LONG).show();

                        }
                        break;

                }
            }
        });

        // set title
        final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        switch (this.activityMode) {
            case MODE_OPEN_BOOKMARK:
                setTitle(R.string.bookmarks);
                break;

            case MODE_SET_BOOKMARK:
                if (title != null) {
                    setTitle(title);
                } else {
                    setTitle(R.string.title_put_bookmark);
                }

                // find verse views
                findViewById(R.id.hint).setVisibility(View.VISIBLE);
                findViewById(R.id.separator).setVisibility(View.VISIBLE);
                // The verse area is set up only when the caller passed verse text in
                // key_title_description.
                this.enabledContexVerse = intent.getStringExtra("key_title_description") != null;
                if (this.enabledContexVerse) {
                    this.textViewVerse = (TextView)findViewById(R.id.textViewVerse);
                    this.separatorVerse = findViewById(R.id.separatorVerse);
                    this.textViewVerse.setMovementMethod(new ScrollingMovementMethod());
                    this.textViewVerse.setText(intent.getStringExtra("key_title_description"));
                    // Whether the verse is shown comes from the saved preference, or from the
                    // boolean resource default when none is saved yet.
                    final boolean visibleContextualVerse = sharedPreferences.getBoolean(
                                                                "key_visible_contextual_verse",
                                                                getResources().getBoolean(R.bool.visible_contextual_verse)
                    );
                    setVisibleContextualVerse(visibleContextualVerse);
                }
                break;

            default:
                setTitle(R.string.bookmarks);
                break;
        }

        // set sorting
        this.sort = SortBy.valueOf(
                sharedPreferences.getString(KEY_SORT_BY, SortBy.NAME.name())
        );

        // cancel the activity if no bible is open
        if (getApplication() instanceof BibleApplication) {
            final BibleApplication app = (BibleApplication)getApplication();
            if (app.getBibleNavigator() != null && !app.getBibleNavigator().isOpenBible()) {
                setActivityResult(RESULT_CANCELED);
                finish();
                return;
            }
        }

        // set filter field
        if (savedInstanceState != null) {
            this.showFilter = savedInstanceState.getBoolean("key_show_filter", false);
            this.filterEditText.setText(
                    savedInstanceState.containsKey("key_filter_text") ?
                            savedInstanceState.getString("key_filter_text") :
                            ""
            );
            if (this.showFilter) {
                showFilter();
            } else {
                hideFilter();
            }
        } else {
            hideFilter();
        }

        // fill list
        this.bookmarkSystem = new BookmarkSystem((BibleApplication)getApplication());
        // After a configuration change the list kept by onRetainNonConfigurationInstance is
        // reused, so the database is not read or sorted again. If loading fails, loadBookmarks
        // returns null, setListData does nothing and the adapter stays null.
        final List<BibleBookmark> bookmarks = (List<BibleBookmark>)getLastNonConfigurationInstance();
        setListData(bookmarks != null ?
                bookmarks :
                loadBookmarks()
        );

        // retrieve data if configuration change occurs
        if (savedInstanceState != null) {
            // The pending delete is found by its saved ID among the adapter's original items
            // rather than the filtered rows.
            if (this.bookmarkAdapter != null && savedInstanceState.containsKey(KEY_BOOKMARK_TO_DELETE)) {
                this.bookmarkToDelete =
                        this.bookmarkAdapter.getOriginalItemById(savedInstanceState.getInt(KEY_BOOKMARK_TO_DELETE));
            }
        }

        registerForContextMenu(this.listView);

        // if activity started with bookmark setting and no bookmarks exists then
        // start directly edit activity
        if (savedInstanceState == null && this.activityMode == MODE_SET_BOOKMARK &&
                (this.bookmarkAdapter == null || this.bookmarkAdapter.isEmpty())) {
            createNewBookmark();
        }
    }

    @Override
    protected boolean onTitleClick() {
        // In set mode with a verse present, a title tap flips the saved visibility flag, stores it
        // with apply and updates the views; otherwise the base class handles the tap.
        if (this.activityMode == MODE_SET_BOOKMARK && this.enabledContexVerse) {
            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            boolean visibleContextualVerse = sharedPreferences.getBoolean(
                    "key_visible_contextual_verse",
                    getResources().getBoolean(R.bool.visible_contextual_verse)
            );
            visibleContextualVerse = !visibleContextualVerse;
            sharedPreferences.edit().putBoolean(
                    "key_visible_contextual_verse", visibleContextualVerse
            ).apply();
            setVisibleContextualVerse(visibleContextualVerse);
            return true;
        } else {
            return super.onTitleClick();
        }
    }

    /**
     * Verse text and its separator are always shown or hidden together; callers must first ensure
     * enabledContexVerse is true.
     */
    private void setVisibleContextualVerse(boolean visible) {
        this.textViewVerse.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.separatorVerse.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the adapter's whole item list to the next instance, which picks it up in onCreate
        // through getLastNonConfigurationInstance.
        return this.bookmarkAdapter.getAllItems();
    }

    /**
     * Builds a fresh adapter with the current filter text as its starting filter only while the
     * filter is shown, or with an empty filter otherwise; it then refreshes completions and the
     * empty message. A null list leaves everything as it was.
     */
    private void setListData(List<BibleBookmark> bookmarks) {
        if (bookmarks != null) {
            this.bookmarkAdapter = new BookmarkAdapter(bookmarks, this.showFilter ? this.filterEditText.getEditableText() : "");
            this.listView.setAdapter(this.bookmarkAdapter);
            this.filterEditText.setCompletionDataObjects(getCompletionData(bookmarks));

            refreshEmptyMsgVisibility();
        }
    }

    /**
     * Transform given bookmark list to the list of completion data objects.
     */
    private List<String> getCompletionData(List<BibleBookmark> bookmarks) {
        // One completion entry per bookmark, in list order; duplicate texts are kept.
        List<String> completionData = new ArrayList<String>();

        for (BibleBookmark bookmark : bookmarks) {
            completionData.add(bookmark.getCompletionText());
        }

        return completionData;
    }

    private void hideFilterWithKeyboard() {
        hideFilter();
        // Hides the soft keyboard using the filter field's window token.
        final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.filterEditText.getWindowToken(), 0);
    }

    private void hideFilter() {
        this.showFilter = false;
        this.filterEditText.setVisibility(View.GONE);
        this.filterButton.setImageResource(R.drawable.ic_action_filter);
    }

    private void showFilterWithKeyboard() {
        showFilter();
        // Focus is requested first because the input method manager shows the keyboard for the
        // focused view.
        this.filterEditText.requestFocus();
        final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.filterEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showFilter() {
        this.showFilter = true;
        this.filterEditText.setVisibility(View.VISIBLE);
        this.filterButton.setImageResource(R.drawable.ic_action_cancel);
    }

    /**
     * Retrieves comparator used for sorting.
     */
    private Comparator<BibleBookmark> getComparator() {
        // Reads the bible info of the open bible from the application's navigator, so the
        // application must be a BibleApplication with a navigator.
        final BibleInfo bibleInfo = ((BibleApplication)getApplication()).getBibleNavigator().getBibleInfo();

        switch (this.sort) {
            case NAME:
            case BIBLE:
            case BIBLE_ADAPTIVELY:
                return new BookmarkByName(this.sort != SortBy.NAME,
                        this.sort == SortBy.BIBLE_ADAPTIVELY ? bibleInfo : null);

            case REFERENCE:
            case REFERENCE_ADAPTIVELY:
                return new BookmarkByReference(this.sort == SortBy.REFERENCE_ADAPTIVELY ? bibleInfo : null);

            case PUT_DATE:
            default:
                return new BookmarkByPutDate();
        }
    }

    /**
     * Loads bookmarks from the bookmark system and sorts them in the order as defined.
     * If database error occurs, activity is terminated.
     */
    private List<BibleBookmark> loadBookmarks() {
        try {
            List<BibleBookmark> bookmarks = this.bookmarkSystem.loadAllBookmarks();

            Collections.sort(bookmarks, getComparator());

            return bookmarks;
        } catch (SQLException e) {
            // in case of error report about error and end activity
            Toast.makeText(BookMarkListActivity.this, getResources().getString(R.string.database_error),
                    Toast.LENGTH_LONG).show();

            Log.e("DB ERROR", e.getMessage(), e);

            setActivityResult(RESULT_CANCELED);
            finish();
            return null;
        }
    }

    /**
     * Acts only in open mode, where it returns the bookmark's bible database name, position and
     * new tab flag with RESULT_OK and finishes; in set mode it does nothing.
     */
    private void openPosition(final int position, final boolean openInNewTab) {
        // return position ID
        final BibleBookmark bibleBookmark =  bookmarkAdapter.getItem(position);
        switch (this.activityMode) {
            // opens position in current or new tab
            case MODE_OPEN_BOOKMARK:
                final Intent intent = new Intent();
                intent.putExtra("key_bible_db_name", bibleBookmark.getBibleInfo().getDbName());
                intent.putExtra("key_position", bibleBookmark.getBookmark().getPosition());
                intent.putExtra("key_open_in_new_tab", openInNewTab);

                setActivityResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public boolean onCreateBarMenu(BaseMenu menu) {
        super.onCreateBarMenu(menu);

        // The second argument is the item's order: sort at 3, delete all at 8.
        menu.addItem(SORT_ID, 3, R.string.menu_sort).setIcon(R.drawable.ic_action_sort);
        menu.addItem(DELETE_ALL_ID, 8, R.string.menu_delete_all).setIcon(R.drawable.ic_action_trash);
        return true;
    }

    @Override
    public boolean onPrepareBarMenu(BaseMenu menu) {
        // Sort and delete all are enabled only while the adapter exists and getCountOriginal is
        // above zero.
        final boolean visibleState = this.bookmarkAdapter != null && this.bookmarkAdapter.getCountOriginal() > 0;
        menu.findItem(SORT_ID).setEnabled(visibleState);
        menu.findItem(DELETE_ALL_ID).setEnabled(visibleState);

        return super.onPrepareBarMenu(menu);
    }

    @Override
    public boolean onBarMenuItemSelected(final BaseMenu.Item item) {

        switch (item.getId()) {
            case SORT_ID:
                // Single-choice dialog whose checked row is the current sort ordinal; the string
                // array order must follow the SortBy declaration order, since the picked index is
                // mapped back through SortBy.values().
                final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.menu_sort_by_title).
                        setIcon(new ShapeDrawable());
                builder.setSingleChoiceItems(
                        new String[] {
                                getString(R.string.menu_sort_by_name),
                                getString(R.string.menu_sort_by_bible),
                                getString(R.string.menu_sort_by_reference),
                                getString(R.string.menu_sort_by_bible_adaptively),
                                getString(R.string.menu_sort_by_reference_adaptively),
                                getString(R.string.menu_sort_by_put_date),
                        },
                        this.sort.ordinal(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                saveSorting(SortBy.values()[which]);
                                dialogInterface.dismiss();
                            }
                        }
                );
                builder.show();
                return true;

            case DELETE_ALL_ID:
                // Opens the confirmation first; the actual deletion runs in that dialog's positive
                // button.
                showDialog(DIALOG_CONFIRM_DELETE_ALL);
                return true;

            case NEW_BOOKMARK_ID:
                createNewBookmark();
                return true;
        }
        return super.onBarMenuItemSelected(item);
    }

    /**
     * Create new bookmark.
     */
    private void createNewBookmark() {
        // Passes the caller's title and verse text on to the editor; the new bookmark itself is
        // stored in onActivityResult under ACTIVITY_CREATE_BOOKMARK.
        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        final Intent createBookmark = new Intent(BookMarkListActivity.this, EditBookMarkActivity.class);
        createBookmark.putExtra("key_title",  intent.getStringExtra("key_title"));
        createBookmark.putExtra("key_title_description", intent.getStringExtra("key_title_description"));
        startActivityForResult(createBookmark, ACTIVITY_CREATE_BOOKMARK);

    }

    /**
     * Save and apply new sorting.
     * @param newSorting new sorting setting
     */
    private void saveSorting(SortBy newSorting) {
        // Keeps the choice in the field and in preferences, then re-sorts the adapter's items in
        // place with the new comparator.
        final SharedPreferences.Editor prefEditor = getPreferences(MODE_PRIVATE).edit();
        this.sort = newSorting;
        prefEditor.putString(KEY_SORT_BY, this.sort.name()).apply();

        this.bookmarkAdapter.sort(getComparator());
     }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // add open in new tab menu item
        if (this.activityMode == MODE_OPEN_BOOKMARK) {
            menu.add(Menu.NONE, OPEN_IN_NEW_TAB, 1, R.string.open_in_new_tab);
        }

        menu.add(Menu.NONE, EDIT_ID, 2, R.string.menu_edit);
        menu.add(Menu.NONE, DELETE_ID, 3, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the position in the adapter, so getItem gives the row that was
        // long-pressed, including under a filter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case DELETE_ID:
                // Only remembers the bookmark here; the dialog text and deletion use this field
                // later.
                this.bookmarkToDelete = this.bookmarkAdapter.getItem(info.position);
                if (this.bookmarkToDelete != null) {
                    showDialog(DIALOG_CONFIRM_DELETE);
                }
                return true;

            case EDIT_ID:
                // edit bookmark item
                final BibleBookmark bibleBookmark = this.bookmarkAdapter.getItem(info.position);
                if (bibleBookmark != null) {
                    try {
                        // Sends name, description, ID and reference to the editor; the result
                        // comes back under ACTIVITY_BOOKMARK_EDIT.
                        Intent editBookmark = new Intent(BookMarkListActivity.this, EditBookMarkActivity.class);
                        editBookmark.putExtra("key_name", bibleBookmark.getBookmark().getName());
                        editBookmark.putExtra("key_description", bibleBookmark.getBookmark().getDescription());
                        editBookmark.putExtra(KEY_ID_BOOKMARK, bibleBookmark.getId());
                        editBookmark.putExtra("key_title", bibleBookmark.getReferenceString());
                        // Loads the bookmarked verse, and its text is passed with a leading tab
                        // only when it is non-empty; a database error shows a toast and the editor
                        // does not open.
                        final Verse verse = this.bookmarkSystem.retrieveVerse(bibleBookmark);
                        if (verse != null && verse.getText() != null && verse.getText().length() > 0) {
                            editBookmark.putExtra("key_title_description", "\t" + verse.getText());
                        }

                        startActivityForResult(editBookmark, ACTIVITY_BOOKMARK_EDIT);
                    } catch (SQLException e) {
                        Toast.makeText(BookMarkListActivity.this, getResources().getString(R.string.database_error),
                                Toast.LENGTH_LONG).show();
                        Log.e("DB ERROR", e.getMessage(), e);
                    }
                }
                return true;

            case OPEN_IN_NEW_TAB:
                // Same result path as a tap in open mode, but with the new tab flag set.
                openPosition(info.position, true);
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open filter, clearing its text, and leaves the activity only on a
        // second press.
        if (this.showFilter) {
            this.filterEditText.setText("");
            hideFilterWithKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the ID of the pending delete is saved, and onCreate finds the object again from it.
        if (this.bookmarkToDelete != null) {
            outState.putInt(KEY_BOOKMARK_TO_DELETE, this.bookmarkToDelete.getId());
        }

        outState.putBoolean("key_show_filter", this.showFilter);
        // Saves the filter text even while the field is hidden.
        outState.putString("key_filter_text", this.filterEditText.getEditableText().toString());
    }

    /**
     * Handles results of the bookmark create and edit activities.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case ACTIVITY_CREATE_BOOKMARK:
                switch (resultCode) {
                    case RESULT_OK:
                        // create a new bookmark in DB and finish activity
                        if (this.activityMode == MODE_SET_BOOKMARK) {
                            final Intent ownIntent = getIntent();
                            if (intent != null && ownIntent != null) {
                                try {
                                    String name = intent.getStringExtra("key_name");
                                    // Name and description are trimmed and blank values become
                                    // null; for example "  " trims to "" and becomes null, so the
                                    // bookmark is stored without a name and its row shows the
                                    // reference instead.
                                    name = name != null ? name.trim() : null;
                                    if (name != null && name.length() == 0) {
                                        name = null;
                                    }

                                    String description = intent.getStringExtra("key_description");
                                    description = description != null ? description.trim() : null;
                                    if (description != null && description.length() == 0) {
                                        description = null;
                                    }
                                    // The caller's key_position extra, or a default Position value
                                    // when it is missing, becomes the new bookmark's position; on
                                    // an SQLException a toast is shown and the activity stays
                                    // open.
                                    this.bookmarkSystem.createBookmark(
                                            this.bibleDbName,
                                            name,
                                            description,
                                            ownIntent.getIntExtra("key_position", new Position().asInt()));

                                    setActivityResult(RESULT_OK);
                                    finish();
                                } catch (SQLException e) {
                                    Toast.makeText(BookMarkListActivity.this, getResources().getString(R.string.bookmark_wasnt_create),
                                            Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                        break;

                    case RESULT_CANCELED:
                        // Cancelling the editor with no bookmarks in set mode also ends this
                        // screen, since onCreate opened the editor directly in that case.
                        if (this.activityMode == MODE_SET_BOOKMARK &&
                                (this.bookmarkAdapter == null || this.bookmarkAdapter.isEmpty())) {
                            setActivityResult(RESULT_CANCELED);
                            finish();
                        }
                    break;
                }
                break;

            case ACTIVITY_BOOKMARK_EDIT:
                // The edited bookmark is found among the original items by the returned ID, with
                // -1 as the fallback ID, so a missing ID simply finds nothing.
                if (resultCode == RESULT_OK && intent != null && intent.hasExtra(KEY_ID_BOOKMARK)) {
                    // update name and description of edited bookmark
                    BibleBookmark bibleBookmark = this.bookmarkAdapter.getOriginalItemById(
                            intent.getIntExtra(KEY_ID_BOOKMARK, -1)
                    );

                    if (bibleBookmark != null) {
                        String name = intent.getStringExtra("key_name");
                        // Blank values are turned into null the same way as on creation.
                        name = name != null ? name.trim() : null;
                        if (name != null && name.length() == 0) {
                            name = null;
                        }

                        String description = intent.getStringExtra("key_description");
                        description = description != null ? description.trim() : null;
                        if (description != null && description.length() == 0) {
                            description = null;
                        }

                        try {
                            // After the update the list is re-sorted and the completions rebuilt,
                            // because name and description can change both the sort order and the
                            // completion text.
                            this.bookmarkSystem.updateBookmark(bibleBookmark, name, description);

                            // force re-sorting
                            this.bookmarkAdapter.sort(getComparator());
                            // refresh completion list
                            this.filterEditText.setCompletionDataObjects(getCompletionData(this.bookmarkAdapter.getAllItems()));
                        } catch (SQLException e) {
                            Toast.makeText(BookMarkListActivity.this, getResources().getString(R.string.bookmark_wasnt_rename),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs built here are reused by showDialog for later shows, and text that changes per
        // show is set in onPrepareDialog.
        AlertDialog alertDialog = null;
        switch (id) {
            case DIALOG_CONFIRM_DELETE_ALL:
                alertDialog = new AlertDialog.Builder(BookMarkListActivity.this).setIcon(new ShapeDrawable())
                    .setTitle(R.string.title_delete).setMessage(R.string.msg_delete_all_for_bookmarks)
                    .setPositiveButton(R.string.alert_dialog_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                // The database is cleared first, and only on success are the
                                // adapter, completions and empty message brought in line with it.
                                bookmarkSystem.deleteAllBookmarks();
                                bookmarkAdapter.clear();
                                filterEditText.setCompletionDataObjects(getCompletionData(bookmarkAdapter.getAllItems()));
                                refreshEmptyMsgVisibility();
                            } catch (SQLException e) {
                                Toast.makeText(BookMarkListActivity.this, getResources().getString(R.string.database_error),
                                        Toast.LENGTH_LONG).show();
                                Log.e("DB ERROR", e.getMessage(), e);
                            }
                        }
                    })
                    .setNegativeButton(R.string.alert_dialog_negative, null)
                    .setCancelable(true)
                    .create();
                break;

            case DIALOG_CONFIRM_DELETE:
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btn) {
                        switch (btn) {
                            // A successful delete removes the row by ID and refreshes completions
                            // and the empty message. Either way control falls through to reset
                            // bookmarkToDelete.
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    bookmarkSystem.deleteBookmark(bookmarkToDelete);

                                    bookmarkAdapter.removeById(bookmarkToDelete.getId());
                                    filterEditText.setCompletionDataObjects(getCompletionData(bookmarkAdapter.getAllItems()));
                                    refreshEmptyMsgVisibility();
                                } catch (SQLException e) {
                                    Toast.makeText(BookMarkListActivity.this, getResources().getString(R.string.database_error),
                                            Toast.LENGTH_LONG).show();
                                    Log.e("DB ERROR", e.getMessage(), e);
                                }
                                // fall through to reset the bookmark to delete

                            case DialogInterface.BUTTON_NEGATIVE:
                                bookmarkToDelete = null;
                                break;
                        }
                    }
                };
                // Dismissing with back or a touch outside also clears the pending delete.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        bookmarkToDelete = null;
                    }
                };
                // An empty message is set at creation so the dialog has a message area that
                // onPrepareDialog fills each time.
                alertDialog = new AlertDialog.Builder(BookMarkListActivity.this).setIcon(new ShapeDrawable())
                    .setTitle(R.string.title_delete).setMessage("")
                    .setPositiveButton(R.string.alert_dialog_positive, listener)
                    .setNegativeButton(R.string.alert_dialog_negative, listener)
                    .setCancelable(true)
                    .setOnCancelListener(cancelListener).create();
        }

        // Unknown IDs are passed on to the base class.
        if (alertDialog != null) {
            return alertDialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_CONFIRM_DELETE:
                // Before each show, the message names the bookmark to delete. A name that is null
                // or blank after trimming is replaced by the reference string from the bookmark's
                // bible map, so a bookmark named "  " is shown by its reference in quotes.
                if (this.bookmarkToDelete != null) {

                    String bookmarkName = this.bookmarkToDelete.getBookmark().getName();
                    if (bookmarkName == null || bookmarkName.trim().length() == 0) {
                        bookmarkName = this.bookmarkToDelete.getBibleMap()
                                .getReferenceString(this.bookmarkToDelete.getBookmark().getPosition(), false);
                    }

                    ((AlertDialog) dialog).setMessage(
                            getString(R.string.msg_delete_for_bookmark) + " " +
                                    "\"" + bookmarkName + "\"?");
                }
            break;
        }
        super.onPrepareDialog(id, dialog);
    }

}
