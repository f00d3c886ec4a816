/*
 * Tracks the Bible the user is reading and handles every read and write against that Bible's
 * database. Opening a Bible with setNewBible saves the previous Bible's reading position to the
 * app database and loads the new Bible row. It then marks that row as the only open one and
 * rebinds parallel Bibles, cross references and the tab manager. Chapters and book titles load on
 * two long-running background tasks fed through blocking queues. Callers get cached data or null
 * at once, and the loaded data reaches registered listeners later on the UI thread. Edits to
 * verses, titles, notes and tags go to the database, patch the cached chapter and title lists in
 * place, and mark any search result as no longer actual.
 */
package sk.sysara.matej.bible.core;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.utilities.StringUtils;
import sk.sysara.matej.bible.base.widget.support.Textual;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Comparison;
import sk.sysara.matej.bible.core.data.CrossRef;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.data.SearchResult;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.data.VerseInterval;
import sk.sysara.matej.bible.core.interfaces.LoadChapterListener;
import sk.sysara.matej.bible.core.interfaces.LoadTitlesListener;
import sk.sysara.matej.bible.core.interfaces.OnChangeListener;
import sk.sysara.matej.bible.db.AppDbHelper;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Note;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.db.model.Verse;

/**
 * {@linkplain BibleNavigator} is responsible for storing user preferences
 * in connection to Bible - such users preferences are: open Bible, current position, {@link Comparison}s,
 * {@link Selection}s ...
 * <p>
 * {@linkplain BibleNavigator} also defines basic data layer API for work with Bible database
 */
public class BibleNavigator {
    // General attributes
    private final SparseArray<Selection> selectionContainer = new SparseArray<>();
    /**
     * Comparisons keyed by ids handed out from comparisonCounter. createComparison stores null, so
     * an id exists in the container but existsComparison reports false until setComparison stores
     * a real value.
     */
    private final SparseArray<Comparison> comparisonContainer = new SparseArray<>();
    /**
     * The volatile helpers are read by the loader tasks and the defragmentation thread as well as
     * the caller's thread. bibleDbHelper is swapped whenever another Bible is opened.
     */
    private volatile AppDbHelper appDbHelper = null;
    private volatile BibleDbHelper bibleDbHelper = null;
    private ArrayList<LoadChapterListener> loadChapterListeners = null;
    private ArrayList<LoadTitlesListener> loadTitlesListeners = null;
    /**
     * Book whose titles the title API pages through. It is -1 until resetBookPositionForTitles or
     * getBookTitles sets it, and getNextBookTitles and getPreviousBookTitles move it with
     * wrap-around.
     */
    private int titleBookPosition = -1;
    /**
     * True while the tag defragmentation thread runs. waitForDefragmentationFinish polls it, and
     * many data methods call that first so they never read verse tags halfway through the bulk
     * update.
     */
    private volatile boolean runningDefragmentation = false;
    /**
     * Last search result. Every write path (verse, tag manager, raw SQL, titles) calls
     * setActual(false) on it so the owner knows to search again.
     */
    private SearchResult searchResult = null;
    /**
     * Next selection id. The counter only grows, so a removed id is never handed out again.
     */
    private int selectionCounter = 0;
    private int comparisonCounter = 0;
    // Tab manager attributes
    /**
     * @see TabManager
     */
    public final TabManager tabManager;
    // General attributes
    public final BibleDbUtil bibleDbUtil;
    /**
     * Most actual (user read) Bible
     */
    private BibleInfo bibleInfo;
    /**
     * Most actual (user read) Bible
     */
    private Bible bible;
    /**
     * Cached answer of existTitles. It is recomputed when a Bible opens and after deleteTitle, and
     * set directly by createTitle, updateTitle and deleteAllTitles.
     */
    private boolean bibleHasTitles;
    private BibleApplication application;
    private final CrossReferenceSystem crossReferenceSystem;
    private final ParallelBibles parallelBibles;
    /**
     * Single background chapter task, started in the constructor and reused for every Bible. Its
     * cache is cleared with resetData and its in-flight work is aborted with cancelCurrentWork.
     */
    private LoadChapterAsyncTask chapterLoader;
    private LoadTitlesAsyncTask titlesLoader;
    /**
     * Change counter incremented on each Bible switch and on a note reload that touches parallel
     * Bibles. Views can keep the last value they saw and compare it to detect changes.
     */
    private int state;

    /**
     * Default constructor
     */
    public BibleNavigator(BibleApplication application) {
        // Tab manager initialization
        Object savedTabManager;
        // The tab manager is restored from a serialized string in the default shared preferences.
        // Any exception from reading or deserializing it is logged and treated as no saved state.
        try {
            savedTabManager = StringUtils
                    .stringToObject(PreferenceManager.getDefaultSharedPreferences(application)
                            .getString(application.getString(R.string.pref_key_tab_manager_saved_state), null));
        } catch (Exception e) {
            Log.e("NAVIGATOR", "loadTabManager", e);
            savedTabManager = null;
        }
        this.tabManager = savedTabManager != null ? (TabManager) savedTabManager : new TabManager();
        // TabManager keeps its navigator in a transient field, so a deserialized instance has to
        // be linked back to this navigator before any tab operation.
        this.tabManager.setNavigator(this);
        state = 0;
        // General attributes initialization
        bibleDbUtil = new BibleDbUtil();
        bibleInfo = null;
        bibleHasTitles = false;
        this.application = application;
        appDbHelper = application.getAppDbHelper();
        // Cross references are initialized up front. Their BibleMap is only set once a Bible opens
        // in setNewBible.
        crossReferenceSystem = new CrossReferenceSystem(application);
        crossReferenceSystem.initialize();
        parallelBibles = new ParallelBibles(application, bibleDbUtil);
        // Only-tabs mode for parallel Bibles comes from preferences, with a boolean resource as
        // the default value.
        parallelBibles.setOnlyTabsMode(PreferenceManager.getDefaultSharedPreferences(application).getBoolean(
                application.getString(R.string.pref_key_body_parallel_bibles_only_tabs),
                application.getResources().getBoolean(R.bool.pref_value_body_parallel_bibles_only_tabs)));
        // Both listener lists must exist before the loaders start, because published results are
        // delivered to them.
        loadChapterListeners = new ArrayList<>();
        loadTitlesListeners = new ArrayList<>();
        // Each loader runs an endless loop blocked on its queue. It ends only when a sentinel is
        // queued: book -1 for chapters, -5 for titles.
        chapterLoader = new LoadChapterAsyncTask();
        chapterLoader.executeOnExecutor(BibleApplication.THREAD_POOL_EXECUTOR);
        titlesLoader = new LoadTitlesAsyncTask();
        titlesLoader.executeOnExecutor(BibleApplication.THREAD_POOL_EXECUTOR);
    }

    /**
     * Current value of the change counter. Only the difference between two reads carries meaning.
     */
    public int getState() {
        return state;
    }

    public void changeState() {
        state++;
    }

    /**
     * Check if a Bible is currently open
     *
     * @return
     */
    public boolean isOpenBible() {
        // A Bible counts as open only when the info row, the Bible row, its map and its tag
        // manager are all present. setNewBible enforces the same four conditions before leaving a
        // Bible open.
        return this.bibleInfo != null && this.bible != null && this.bible.getBibleMap() != null && this.bible.getTagManager() != null;
    }

    /**
     * Beyond isOpenBible, checks that the database file still exists on disk, because it may have
     * been removed after the Bible was opened.
     */
    public boolean isAvailableBible() {
        if (isOpenBible()) {
            String path = getDbPath();
            return (new File(path)).exists();
        } else {
            return false;
        }
    }

    /**
     * Name of the open Bible's database as stored in its BibleInfo row. It is null when no Bible
     * is open.
     */
    public String getDbName() {
        if (isOpenBible()) {
            return this.bibleInfo.getDbName();
        } else {
            return null;
        }
    }

    /**
     * Full file path of the open Bible's database, resolved through BibleDbUtil. It is null when
     * no Bible is open.
     */
    public String getDbPath() {
        if (isOpenBible()) {
            return this.bibleDbUtil.getDbPath(this.bibleInfo);
        } else {
            return null;
        }
    }

    /**
     * Open a Bible which is written as open in AppDatabase.
     *
     * @return
     */
    public boolean setOpenedBible() {
        // Returns at once if a Bible is already open. Otherwise it opens the first BibleInfo row
        // flagged open in the app database.
        if (isOpenBible()) {
            return true;
        }

        List<BibleInfo> list = null;
        try {
            list = this.appDbHelper.getBibleInfoDao().queryBuilder().where().eq("open", true).query();
        } catch (SQLException e) {
            // On a query error a toast is shown and list stays null, so nothing opens and the
            // method returns false.
            Toast.makeText(this.application, this.application.getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
            Log.e("DB ERROR", e.getMessage(), e);
        }
        // setNewBible clears the open flag on every other row, so normally there is at most one
        // match.
        if (list != null && list.size() > 0) {
            String dbName = list.get(0).getDbName();
            setNewBible(dbName);
        }
        return isOpenBible();
    }

    /**
     * Reopen current open Bible ({@linkplain #bible} and {@linkplain #bibleInfo}
     *
     * @return
     */
    public boolean reopenBible() {
        // Closing with null first is required because setNewBible returns early when asked for the
        // Bible that is already open. The two calls force a full reload of the same database.
        if (isOpenBible()) {
            String dbName = this.bibleInfo.getDbName();
            setNewBible(null);
            setNewBible(dbName);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Public entry point. It also writes the new Bible and its stored position into the opened
     * tab, or creates the first tab.
     */
    public void setNewBible(String dbName) {
        setNewBible(dbName, true);
    }

    /**
     * updateTab is false when TabManager.openTab switches Bibles. In that case the tab being
     * opened is not overwritten with the new Bible's stored position before the tab's own position
     * is applied.
     */
    private void setNewBible(String dbName, boolean updateTab) {
        // Order matters here. Defragmentation is allowed to finish and both loaders are stopped
        // before bibleDbHelper, bible or bibleInfo change underneath them.
        waitForDefragmentationFinish();
        chapterLoader.cancelCurrentWork();
        titlesLoader.cancelCurrentWork();
        if (this.bibleInfo != null) {
            // Asking for the Bible that is already open (name compared ignoring case) is a no-op,
            // after the loaders have been cancelled.
            if (this.bibleInfo.getDbName().equalsIgnoreCase(dbName)) {
                return;
            }
            // Search results and selections hold positions of the old Bible, so they are dropped.
            // Comparisons are kept.
            this.searchResult = null;
            this.selectionContainer.clear();
            this.bibleDbHelper = null;
            try {
                // The old Bible's reading position is written back to its app database row, so
                // reopening it later resumes at the same place.
                UpdateBuilder<BibleInfo, Integer> updateBuilder = this.appDbHelper.getBibleInfoDao().updateBuilder();
                updateBuilder.updateColumnValue("actualPosition", this.bibleInfo.getActualPosition());
                updateBuilder.where().idEq(this.bibleInfo.getId());
                this.appDbHelper.getBibleInfoDao().update(updateBuilder.prepare());
            } catch (SQLException e) {
                Toast.makeText(this.application, this.application.getString(R.string.database_error), Toast.LENGTH_LONG).show();
                Log.e("DB ERROR", e.getMessage(), e);
            }
            this.chapterLoader.resetData();
            this.titlesLoader.resetData();
            this.crossReferenceSystem.setBibleMap(null);
            this.bible = null;
            changeState();
        }
        // Reset before any early return below, so a failed open never reports titles.
        bibleHasTitles = false;
        // A null name only closes the current Bible, which is how reopenBible and callers close
        // without opening another.
        if (dbName == null) {
            this.bibleInfo = null;
            return;
        }
        List<BibleInfo> list = null;
        try {
            list = this.appDbHelper.getBibleInfoDao().queryBuilder().where().eq("dbName", dbName).query();
        } catch (SQLException e) {
            if (this.application != null) {
                Toast.makeText(this.application, this.application.getString(R.string.database_error), Toast.LENGTH_LONG).show();
            }
            Log.e("DB ERROR", e.getMessage(), e);
        }
        // An unknown name or a query error leaves no Bible open.
        if (list == null || list.size() == 0) {
            this.bibleInfo = null;
            return;
        }
        this.bibleInfo = list.get(0);
        String dbPath = this.bibleDbUtil.getDbPath(this.bibleInfo);
        // The app database can list a Bible whose file is missing. Such a Bible is not opened.
        if (!(new File(dbPath)).exists()) {
            this.bibleInfo = null;
            this.bible = null;
            return;
        }
        this.bibleDbHelper = this.application.getBibleDbHelper(dbPath);
        this.bible = null;
        try {
            // Each Bible database holds its map and tag manager in one Bible row, and the first
            // row is taken.
            this.bible = this.bibleDbHelper.getBibleDao().queryForFirst(this.bibleDbHelper.getBibleDao().queryBuilder().prepare());
        } catch (SQLException e) {
            if (this.application != null) {
                Toast.makeText(this.application, this.application.getString(R.string.database_error), Toast.LENGTH_LONG).show();
            }
            Log.e("DB ERROR", e.getMessage(), e);
            this.bible = null;
        }
        // Same conditions as isOpenBible, so a partly loaded Bible is never left as the open one.
        if (this.bible == null || this.bible.getBibleMap() == null || this.bible.getTagManager() == null) {
            this.bibleInfo = null;
            this.bible = null;
            return;
        }
        // Two updates: first every row's open flag is cleared, then it is set on this row.
        // Example: with A open and B being opened, A ends false and B true. If the second update
        // fails, no row is flagged open.
        this.bibleInfo.setOpen(true);
        try {
            UpdateBuilder<BibleInfo, Integer> updateBuilder = this.appDbHelper.getBibleInfoDao().updateBuilder();
            updateBuilder.updateColumnValue("open", false);
            this.appDbHelper.getBibleInfoDao().update(updateBuilder.prepare());
            updateBuilder = this.appDbHelper.getBibleInfoDao().updateBuilder();
            updateBuilder.updateColumnValue("open", this.bibleInfo.isOpen());
            updateBuilder.where().idEq(this.bibleInfo.getId());
            this.appDbHelper.getBibleInfoDao().update(updateBuilder.prepare());
        } catch (SQLException e) {
            if (this.application != null) {
                Toast.makeText(this.application, this.application.getString(R.string.database_error), Toast.LENGTH_LONG).show();
            }
            Log.e("DB ERROR", e.getMessage(), e);
        }
        // Parallel Bibles, the loaders' caches and cross references are all rebound to the new
        // main Bible and its map before any chapter is requested.
        parallelBibles.changeMainBible(bibleInfo, bible.getBibleMap());
        this.chapterLoader.resetData();
        this.titlesLoader.resetData();
        this.crossReferenceSystem.setBibleMap(this.bible.getBibleMap());
        // This stores the opened Bible's saved position in the tab. updateTab creates the first
        // tab if none exists.
        if (updateTab) {
            this.tabManager.updateTab(this.bibleInfo, this.bible, this.bibleInfo.getActualPosition());
        }
        // The return value is ignored. The call queues a load of the current chapter, so chapter
        // listeners receive it.
        getActualChapter();
        // The titles loader was just reset, so existTitles always queries the database here.
        bibleHasTitles = existTitles();
        changeState();
    }

    public ParallelBibles getParallelBibles() {
        return parallelBibles;
    }

    /**
     * Converts the current position through the parallel Bible's converter before switching. With
     * no Bible open, or when the converter returns null, nothing is opened and false is returned.
     * The result of setActualPosition is not checked.
     */
    public boolean setNewBibleFrom(ParallelBibles.ParallelBible parallelBible) {
        // Find position
        Position positionToSet = null;
        if (this.bibleInfo != null) {
            int oldPosition = this.bibleInfo.getActualPosition();
            positionToSet = parallelBible.getConverterTo().convertPosition(oldPosition);
        }
        // Open bible
        if (positionToSet != null) {
            setNewBible(parallelBible.getBi().getDbName());
            setActualPosition(positionToSet.asInt());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The old position and map are captured before setNewBible replaces them. If the new Bible
     * fails to open, bible is null and no conversion is done.
     */
    public void setNewBibleAtSamePosition(String dbName) {
        Position positionToSet = null, oldPosition = null;
        BibleMap oldMap = null;
        if (this.bibleInfo != null) {
            oldPosition = this.bibleInfo.getActualPositionObj();
        }
        if (this.bible != null) {
            oldMap = this.bible.getBibleMap();
        }
        setNewBible(dbName);
        // Find position
        if (oldPosition != null && oldMap != null && this.bible != null) {
            // Maps the old position into the new Bible's versification. If conversion yields null,
            // the new Bible keeps its own stored position.
            positionToSet = new BiblePositionConverter(oldMap, this.bible.getBibleMap(), false).convertPosition(oldPosition);
        }
        if (positionToSet != null) {
            setActualPosition(positionToSet.asInt());
        }
    }

    /* Manage Selection, Comparison and SearchResult */
    public int createComparison() {
        // Reserves the id with a null value. The counter is post-incremented, so the first
        // comparison gets id 0.
        this.comparisonContainer.put(this.comparisonCounter, null);
        return this.comparisonCounter++;
    }

    public void removeComparison(int comparisonId) {
        this.comparisonContainer.remove(comparisonId);
    }

    /**
     * False both for unknown ids and for ids created but not yet given a Comparison.
     */
    public boolean existsComparison(int comparisonId) {
        return this.comparisonContainer.get(comparisonId) != null;
    }

    public Comparison getComparison(int comparisonId) {
        return this.comparisonContainer.get(comparisonId);
    }

    public void setComparison(int comparisonId, Comparison comparison) {
        this.comparisonContainer.put(comparisonId, comparison);
    }

    public int createSelection() {
        // Unlike comparisons, a selection is created with an empty Selection, so existsSelection
        // is true immediately.
        this.selectionContainer.put(this.selectionCounter, new Selection());
        return this.selectionCounter++;
    }

    public void removeSelection(int selectionId) {
        this.selectionContainer.remove(selectionId);
    }

    public boolean existsSelection(int selectionId) {
        return this.selectionContainer.get(selectionId) != null;
    }

    /**
     * Returns false for an unknown id, not true, so callers cannot treat a missing selection as
     * empty.
     */
    public boolean isEmptySelection(int selectionId) {
        Selection selection = this.selectionContainer.get(selectionId);
        return selection != null && selection.isEmpty();
    }

    /**
     * Returns false only for an unknown id, because Selection.selectVerse always returns true.
     */
    public boolean selectVerse(int selectionId, int position) {
        Selection selection = this.selectionContainer.get(selectionId);
        return selection != null && selection.selectVerse(position);
    }

    public boolean selectVerse(int selectionId, Collection<Integer> positions) {
        Selection selection = this.selectionContainer.get(selectionId);
        return selection != null && selection.selectVerseAll(positions);
    }

    /**
     * Returns true only when the id exists and the position was actually selected before.
     */
    public boolean deselectVerse(int selectionId, int position) {
        Selection selection = this.selectionContainer.get(selectionId);
        return selection != null && selection.deselectVerse(position);
    }

    public boolean deselectVerse(int selectionId, Collection<Integer> positions) {
        Selection selection = this.selectionContainer.get(selectionId);
        return selection != null && selection.deselectVerseAll(positions);
    }

    public void deselectAll(int selectionId) {
        Selection selection = this.selectionContainer.get(selectionId);
        if (selection != null) {
            selection.deselectAll();
        }
    }

    public boolean isSelected(int selectionId, int position) {
        Selection selection = this.selectionContainer.get(selectionId);
        return selection != null && selection.isSelected(position);
    }

    /**
     * True only when every given position is selected.
     */
    public boolean isSelected(int selectionId, Collection<Integer> positions) {
        Selection selection = this.selectionContainer.get(selectionId);
        return selection != null && selection.isSelectedAll(positions);
    }

    /**
     * The returned set is a copy, so changing it does not change the selection.
     */
    public Set<Integer> getSelectedPositions(int selectionId) {
        Selection selection = this.selectionContainer.get(selectionId);
        if (selection != null) {
            return selection.getSelectedPositions();
        } else {
            return null;
        }
    }

    /**
     * Verses come back ordered by position, through one query.
     */
    public List<Verse> getSelectedVerse(int selectionId) {
        return retrieveVerse(getSelectedPositions(selectionId));
    }

    public SearchResult getSearchResult() {
        return this.searchResult;
    }

    /**
     * Stored as is. Write methods later mark it not actual instead of clearing it.
     */
    public void setSearchResult(SearchResult searchResult) {
        this.searchResult = searchResult;
    }

    /* Manage Bible properties */
    public BibleMap getBibleMap() {
        if (this.bible != null) {
            return this.bible.getBibleMap();
        } else {
            return null;
        }
    }

    public String[] getBookNames() {
        if (this.bible != null) {
            return this.bible.getBibleMap().getBookNames();
        } else {
            return null;
        }
    }


    /**
     * Chapter labels "1" to the chapter count of the position's book, or null if no Bible is open.
     */
    public String[] getNamesChapter(Position position) {
        // Example: if the map reports 3 chapters for the position's book, the result is {"1", "2",
        // "3"}.
        if (this.bible == null) {
            return null;
        }
        String[] result = new String[getBibleMap().getCountChapters(position)];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.toString(i + 1);
        }
        return result;
    }

    /* Current reading position */
    public String getNameBook() {
        // Falls back to "?" when no Bible is open or the map has no name for the book.
        String bookName = null;
        if (this.bibleInfo != null) {
            bookName = getBibleMap().getBookName(this.bibleInfo.getActualPositionBook());
        }
        return bookName != null ? bookName : "?";
    }

    public String getNameChapter() {
        String result = "?";
        if (this.bibleInfo != null) {
            result = Integer.toString(this.bibleInfo.getActualPositionChapter());
        }
        return result;
    }

    /**
     * "?" when no Bible is open or the map has no verse count for the current chapter.
     */
    public String getCountVerse() {
        Short countVerse = null;
        if (this.bibleInfo != null) {
            countVerse = getBibleMap().getCountVerse(this.bibleInfo.getActualPositionObj());
        }
        return countVerse != null ? countVerse.toString() : "?";
    }

    public BibleInfo getBibleInfo() {
        return bibleInfo;
    }

    /* Manage DB operations connected with Bible */
    public boolean setActualPosition(int position) {
        // Only positions known to the open Bible's map are accepted. Each accepted position is
        // also written into the opened tab, so the tab always follows the reading position.
        if (isOpenBible() && getBibleMap().existPosition(position)) {
            this.bibleInfo.setActualPosition(position);
            this.tabManager.updateTab(this.bibleInfo, this.bible, this.bibleInfo.getActualPosition());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reload current actual Chapter ignoring current data
     */
    public void reloadActualChapter() {
        // Clearing the cache makes needReload true, so the same chapter is queued again and
        // reloaded with fresh notes, titles and references.
        chapterLoader.resetData();
        getActualChapter();
    }

    /**
     * Needs bibleInfo to be set. It returns the cached chapter, or null while a load is queued, in
     * which case the list arrives through chapter listeners.
     */
    public List<VerseData> getActualChapter() {
        waitForDefragmentationFinish();
        return queryForChapter(bibleInfo.getActualPositionObj());
    }

    public List<VerseData> getNextChapter() {
        // Moves to the next chapter as computed by the map and updates the tab before requesting
        // the load.
        bibleInfo.setActualPositionObj(getBibleMap().getNextChapter(bibleInfo.getActualPositionObj()));
        tabManager.updateTab(bibleInfo, bible, bibleInfo.getActualPosition());
        waitForDefragmentationFinish();
        return getActualChapter();
    }

    public List<VerseData> getPreviousChapter() {
        bibleInfo.setActualPositionObj(getBibleMap().getPreviousChapter(bibleInfo.getActualPositionObj()));
        tabManager.updateTab(bibleInfo, bible, bibleInfo.getActualPosition());
        waitForDefragmentationFinish();
        return getActualChapter();
    }

    /**
     * Duplicates are ignored, so a listener is notified once per load even if registered twice.
     */
    public void addOnLoadChapterListener(LoadChapterListener listener) {
        if (!loadChapterListeners.contains(listener)) {
            loadChapterListeners.add(listener);
        }
    }

    public void removeOnLoadChapterListener(LoadChapterListener listener) {
        loadChapterListeners.remove(listener);
    }

    /**
     * Called from onProgressUpdate, so listeners run on the UI thread.
     */
    private void notifyLoadChapterListeners(List<VerseData> list) {
        for (LoadChapterListener llc : this.loadChapterListeners) {
            llc.chapterLoaded(list);
        }
    }

    public List<VerseData> getChapter(Position position) {
        return getChapter(position.asInt());
    }

    /**
     * Returns null when the position is not valid in the open Bible. For a valid one it also
     * returns null while the chapter is still loading.
     */
    public List<VerseData> getChapter(int position) {
        waitForDefragmentationFinish();
        if (setActualPosition(position)) {
            return getActualChapter();
        } else {
            return null;
        }
    }

    private List<VerseData> queryForChapter(Position position) {
        waitForDefragmentationFinish();
        // On a cache miss the position is queued and null is returned. put blocks the caller if
        // 100 requests are already waiting.
        if (chapterLoader.needReload(position)) {
            try {
                chapterLoader.queue.put(position);
            } catch (InterruptedException e) {
                Log.e("NAVIGATOR", "queryForChapter", e);
            }
            return null;
        } else {
            return chapterLoader.verseData;
        }
    }

    /**
     * Linear search through the cached chapter. It never touches the database.
     */
    public Verse getVerseIfLoaded(int position) {
        waitForDefragmentationFinish();
        if (chapterLoader != null && chapterLoader.verseData != null) {
            for (VerseData verseData : chapterLoader.verseData) {
                if (verseData.getVerse().getPosition() == position) {
                    return verseData.getVerse();
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Try to query for Verse. First check verses in {@link LoadChapterAsyncTask#verseData} and return
     * Verse if has been found there. If not successful search through the entire Bible database.
     *
     * @param position
     * @return
     */
    public Verse getVerse(int position) {
        waitForDefragmentationFinish();
        Verse result = getVerseIfLoaded(position);
        if (result != null) {
            return result;
        }
        // if not found in actual chapter return through db
        Verse verse = null;
        try {
            verse = bibleDbHelper.getVerseDao().queryForId(position);
        } catch (SQLException e) {
            Log.e("DB ERROR", e.getMessage(), e);
        }
        return verse;
    }

    /**
     * Looks only in the cached chapter and returns null when nothing is cached or the position is
     * outside it.
     */
    public VerseData getVerseDataForPosition(int position) {
        if (chapterLoader.verseData == null) {
            return null;
        }
        for (VerseData verseData : chapterLoader.verseData) {
            if (verseData.getVerse().getPosition() == position) {
                return verseData;
            }
        }
        return null;
    }

    /**
     * Fills each interval's verse list with one database query. It first gathers every integer
     * between each start and end into one set, queries the existing verses in ascending order,
     * then hands each interval its own slice. Example: intervals 10–12 and 11–11 query {10, 11,
     * 12}, and the second interval receives only verse 11.
     */
    public <VI extends VerseInterval> void retrieveVerse(List<VI> retrieveVerse) {
        if (retrieveVerse == null || retrieveVerse.isEmpty() || !isOpenBible()) {
            return;
        }
        try {
            Set<Integer> positions = new HashSet<>();
            for (VI ref : retrieveVerse) {
                int startPos = ref.getStartPosition().asInt();
                int endPos = ref.getEndPosition().asInt();
                while (startPos <= endPos) {
                    positions.add(startPos++);
                }
            }
            List<Verse> verses = bibleDbHelper.getVerseDao().queryBuilder().orderBy("position", true).where().in("position", positions).query();
            // build result
            for (int i = 0; i < retrieveVerse.size(); i++) {
                // Cleared first, so calling again replaces the verses instead of adding
                // duplicates.
                retrieveVerse.get(i).getVerse().clear();
                // Because verses are sorted, the scan stops at the first verse past the interval's
                // end. Verses before the start are skipped by the check below.
                for (int v = 0; v < verses.size() && verses.get(v).getPosition() <= retrieveVerse.get(i).getEndPosition().asInt(); v++) {
                    if (verses.get(v).getPosition() >= retrieveVerse.get(i).getStartPosition().asInt()) {
                        retrieveVerse.get(i).getVerse().add(verses.get(v));
                    }
                }
            }
        } catch (SQLException e) {
            Log.e("DB ERROR", e.getMessage(), e);
        }
    }

    /**
     * Verses at the given positions in ascending order. Positions with no verse are simply missing
     * from the list, and database errors give null.
     */
    public List<Verse> retrieveVerse(Set<Integer> positions) {
        try {
            return bibleDbHelper.getVerseDao().queryBuilder().orderBy("position", true).where().in("position", positions).query();
        } catch (SQLException e) {
            Log.e("DB ERROR", e.getMessage(), e);
            return null;
        }
    }

    public TagManager getTagManager() {
        if (this.bible != null) {
            return this.bible.getTagManager();
        } else {
            return null;
        }
    }

    /**
     * Polls every 100 ms. An interrupt ends the wait early without resetting the interrupt flag.
     */
    public void waitForDefragmentationFinish() {
        try {
            while (this.runningDefragmentation) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Clears the bits of retired tags from every verse's upSet and downSet by ANDing them with a
     * two-long mask from the tag manager. It returns true as soon as the worker thread starts,
     * before the update finishes.
     */
    public boolean defragmentVerseTags() {
        if (this.bibleInfo == null || this.bible == null || this.bible.getTagManager() == null) {
            return false;
        }
        waitForDefragmentationFinish();
        final long[] mask = getTagManager().getLongMaskForDefragmentation();
        if (mask.length != 2) {
            return false;
        }
        // The flag is set before the thread starts, so a call arriving right after this method
        // returns already waits.
        this.runningDefragmentation = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                BibleNavigator.this.runningDefragmentation = true;
                Log.d("DEFRAG", "start defragmenattiaon");
                try {
                    final long upSetMask = mask[0];
                    final long downSetMask = mask[1];
                    // One UPDATE over the whole verse table. Example: a mask whose bit 2 is 0
                    // clears tag bit 2 on every verse and leaves the other bits unchanged.
                    BibleNavigator.this.bibleDbHelper.getVerseDao().updateRaw(
                            "UPDATE verse SET "
                                    + "upSet = upSet & " + upSetMask + " , "
                                    + "downSet = downSet & " + downSetMask);
                } catch (Exception e) {
                    Log.e("DB ERROR", e.getMessage(), e);
                }
                try {
                    // The cached chapter is masked the same way, so the screen matches the
                    // database without a reload.
                    List<VerseData> loadedVerseData = BibleNavigator.this.chapterLoader.verseData;
                    if (loadedVerseData != null) {
                        for (VerseData vd : loadedVerseData) {
                            vd.getVerse().setUpSet(vd.getVerse().getUpSet() & mask[0]);
                            vd.getVerse().setDownSet(vd.getVerse().getDownSet() & mask[1]);
                        }
                    }
                    // The tag manager records the new tag states and is saved to the Bible row.
                    // The finally block releases waiters even if this part throws.
                    getTagManager().setDefragmentedTagStates(mask);
                    updateTagManager(getTagManager());
                    Log.d("DEFRAG", "SUCCESSFULL defragmenattiaon");
                } finally {
                    BibleNavigator.this.runningDefragmentation = false;
                }
            }
        }).start();
        return true;
    }

    /**
     * A verse update needs bibleInfo but not the full isOpenBible check. It returns false on a
     * null verse or a database error.
     */
    public boolean updateVerse(Verse verse) {
        if (this.bibleInfo == null || verse == null) {
            return false;
        }
        if (this.searchResult != null) {
            this.searchResult.setActual(false);
        }
        try {
            bibleDbHelper.getVerseDao().update(verse);
        } catch (SQLException e) {
            Log.e("DB ERROR", e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * The new tag manager replaces the in-memory one before saving, so it stays current even when
     * the save fails.
     */
    public boolean updateTagManager(TagManager tagManager) {
        if (this.bibleInfo == null || this.bible == null) {
            return false;
        }
        if (this.searchResult != null) {
            this.searchResult.setActual(false);
        }
        this.bible.setTagManager(tagManager);
        try {
            bibleDbHelper.getBibleDao().update(this.bible);
            return true;
        } catch (Exception e) {
            Log.e("DB ERROR", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Runs the given SQL with its arguments against the open Bible's database through the Bible
     * DAO. It returns false when no Bible is open or the statement fails.
     */
    public boolean updateRaw(String sqlUpdate, String... arguments) {
        if (!this.isOpenBible()) {
            return false;
        }
        if (this.searchResult != null) {
            this.searchResult.setActual(false);
        }
        try {
            this.bibleDbHelper.getBibleDao().updateRaw(sqlUpdate, arguments);
            return true;
        } catch (Exception e) {
            Log.e("DB ERROR", e.getMessage(), e);
        }
        return false;
    }

    /* Chapter loader */
    private class LoadChapterAsyncTask extends AsyncTask<String, List<VerseData>, Void> {
        /**
         * Set by cancelCurrentWork and read by the worker thread, which then discards the requests
         * it has drained.
         */
        public volatile boolean cancelWorking = false;
        /**
         * Chapter of the cached verseData. It is null when nothing valid is cached, including
         * during a load.
         */
        private Position actualPosition;
        private List<VerseData> verseData = null;
        private volatile boolean working = false;
        /**
         * Fair bounded queue of requested chapter positions, filled by queryForChapter.
         */
        private ArrayBlockingQueue<Position> queue = new ArrayBlockingQueue<>(100, true);

        /**
         * A reload is needed when nothing is cached, when the book or chapter differs, or when
         * parallel Bibles report they need new data for this position.
         */
        private boolean needReload(Position loadPosition) {
            return actualPosition == null || actualPosition.getBook() != loadPosition.getBook()
                    || actualPosition.getChapter() != loadPosition.getChapter() || parallelBibles.needReload(loadPosition);
        }

        private void resetData() {
            this.actualPosition = null;
            this.verseData = null;
        }

        /**
         * Sets the cancel flag and spins until the worker goes idle. The worker only marks itself
         * idle just before blocking on an empty queue, so on return no load is running and the
         * drained requests were dropped.
         */
        private void cancelCurrentWork() {
            this.cancelWorking = true;
            while (this.working) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
            }
            this.cancelWorking = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(List<VerseData>... values) {
            // Runs on the UI thread with the list given to publishProgress.
            super.onProgressUpdate(values);
            if (values.length > 0) {
                notifyLoadChapterListeners(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Loop for the task's whole life. It takes a position, coalesces requests, loads and
            // publishes.
            this.working = true;
            List<VerseData> verseData = null;
            boolean finish = false;
            Position position;
            while (!finish) {
                try {
                    // wait for working if nothing is working
                    if (this.queue.isEmpty()) {
                        // Idle is signalled only when the worker is about to block on an empty
                        // queue. cancelCurrentWork waits for exactly this.
                        this.working = false;
                    }
                    // take last position from queue
                    position = this.queue.take();
                    this.working = true;
                    // take all (only last position will be used) positions from queue (the last will be
                    // used)
                    while (!this.queue.isEmpty()) {
                        position = this.queue.take();
                    }
                    // if some cancelation is required skip work
                    if (this.cancelWorking) {
                        continue;
                    }
                    // Book -1 is the sentinel that ends the loop.
                    if (position.getBook() == -1) {
                        finish = true;
                    }
                    if (!finish) {
                        // if this position isn't this the last position continue work
                        // check if is position to work with changed
                        if (needReload(position)) {
                            // Cleared during the load so concurrent needReload calls see a miss.
                            // It is set only when the load succeeded.
                            this.actualPosition = null;
                            verseData = loadChapter(position);
                            if (verseData != null) {
                                this.actualPosition = position;
                            }
                        }
                        // if this position isn't this the last position continue work
                        if (!this.cancelWorking && this.queue.isEmpty()) {
                            if (verseData != null) {
                                // publish if is publishable
                                publishChapter(verseData);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e("NAVIGATOR", "LoadChapterAsyncTask", e);
                }
            }
            this.working = false;
            return null;
        }

        private void publishChapter(List<VerseData> verseData) {
            publishProgress(verseData);
        }

        /**
         * Load chapter from all parallel Bibles
         *
         * @param position
         * @return
         * @see ParallelBibles#loadChapter(Position, List)
         */
        private List<VerseData> loadChapter(Position position) {
            // The cache test uses the first cached verse's book and chapter. When the same chapter
            // is cached, only the parallel Bibles are refreshed into the existing list.
            try {
                // check with current data
                if (this.verseData == null || this.verseData.isEmpty()
                        || position.getBook() != Position.extractBook(this.verseData.get(0).verse.getPosition())
                        || position.getChapter() != Position.extractChapter(this.verseData.get(0).verse.getPosition())) {
                    // Bounds of every verse position in the chapter, from Position.MIN_VALUE to
                    // Position.MAX_VALUE as the verse number.
                    int verseMin = Position.convertToInt(position.getBook(), position.getChapter(), Position.MIN_VALUE);
                    int verseMax = Position.convertToInt(position.getBook(), position.getChapter(), Position.MAX_VALUE);
                    // reload chapter
                    List<VerseData> loadedVerseData = new ArrayList<>();
                    // Verses indexed by position so titles, notes and references can be attached
                    // with one lookup each.
                    SparseArray<VerseData> verseDataMap = new SparseArray<>();
                    // QUERY verses
                    for (Verse verse : bibleDbHelper.getVerseDao().queryBuilder().orderBy("position", true).where()
                            .between("position", verseMin, verseMax).query()) {
                        VerseData vd = new VerseData();
                        vd.verse = verse;
                        loadedVerseData.add(vd);
                        // add to map
                        verseDataMap.put(verse.getPosition(), vd);
                    }
                    // check if query for verse was succesfull
                    if (loadedVerseData.size() == 0) {
                        return null;
                    }
                    // QUERY titles
                    for (Title title : bibleDbHelper.getTitleDao().queryBuilder().where().between("position", verseMin, verseMax).query()) {
                        final VerseData vd = verseDataMap.get(title.getPosition());
                        if (vd != null) {
                            vd.title = title;
                        }
                    }
                    // QUERY notes
                    for (Note note : bibleDbHelper.getNoteDao().queryBuilder().orderBy("order", true).where()
                            .between("position", verseMin, verseMax).query()) {
                        VerseData vd = verseDataMap.get(note.getPosition());
                        if (vd != null) {
                            if (vd.notes == null) {
                                vd.notes = new ArrayList<>();
                            }
                            vd.notes.add(note);
                        }
                    }
                    // QUERY cross references
                    List<CrossRef> crossRef = crossReferenceSystem.isInitialized() ? crossReferenceSystem.getChapterReferences(position.getBook(),
                            position.getChapter()) : null;
                    if (crossRef != null) {
                        retrieveVerse(crossRef);
                        for (CrossRef cr : crossRef) {
                            VerseData vd = verseDataMap.get(cr.getSrc());
                            if (vd != null) {
                                if (vd.references == null) {
                                    vd.references = new ArrayList<>();
                                }
                                vd.references.add(cr);
                            }
                        }
                    }
                    // load parallel verses before the new chapter data becomes current
                    parallelBibles.loadChapter(position, loadedVerseData);
                    this.verseData = loadedVerseData;
                    return loadedVerseData;
                } else {
                    // load chapter only from parallel Bibles
                    parallelBibles.loadChapter(position, this.verseData);
                }
            } catch (SQLException e) {
                Log.e("DB ERROR", e.getMessage(), e);
                return null;
            }
            // Reached after a parallel-only refresh and returns the same cached list.
            return this.verseData;
        }
    }

    /* Verse, Title & Note DATA types */
    public static class VerseData implements Textual {
        /**
         * Expansion keys OR the index with a flag bit, so notes and references share one set
         * without clashing. Example: note 2 gives 0x40000002 and reference 2 gives 0x80000002.
         */
        private static final int NOTES_MASK = 0x40000000;
        private static final int REFS_MASK = 0x80000000;
        private Verse verse;
        private Title title;
        private List<Note> notes;
        private List<CrossRef> references;
        private SparseArray<List<VerseData>> parallelVerse;
        /**
         * Null until something is expanded. updateNotes resets it to null when the notes change.
         */
        private Set<Integer> componentExpanded;

        public Verse getVerse() {
            return verse;
        }

        public void setVerse(Verse verse) {
            this.verse = verse;
        }

        public Title getTitle() {
            return title;
        }

        public void setTitle(Title title) {
            this.title = title;
        }

        public List<Note> getNotes() {
            return notes;
        }

        public void setNotes(List<Note> notes) {
            this.notes = notes;
        }

        public List<CrossRef> getReferences() {
            return references;
        }

        public void setReferences(List<CrossRef> references) {
            this.references = references;
        }

        public SparseArray<List<VerseData>> getParallelVerse() {
            return parallelVerse;
        }

        public void setParallelVerse(SparseArray<List<VerseData>> parallelVerse) {
            this.parallelVerse = parallelVerse;
        }

        /**
         * Requires verse to be set, as do toString and getWords.
         */
        public int getPosition() {
            return this.verse.getPosition();
        }

        /**
         * The set is created only when the first component is expanded. Collapsing never creates
         * it.
         */
        private void setExpandedComponent(int component, boolean value) {
            if (value) {
                if (this.componentExpanded == null) {
                    this.componentExpanded = new HashSet<>();
                }
                this.componentExpanded.add(component);
            } else {
                if (this.componentExpanded != null) {
                    this.componentExpanded.remove(component);
                }
            }
        }

        private boolean isExpandedComponent(int component) {
            return this.componentExpanded != null && this.componentExpanded.contains(component);
        }

        /**
         * The short index is widened to int and marked with the notes bit.
         */
        public void setExpandedNote(short index, boolean value) {
            setExpandedComponent(index | NOTES_MASK, value);
        }

        public boolean isExpandedNote(short index) {
            return isExpandedComponent(index | NOTES_MASK);
        }

        public void setExpandedRef(int index, boolean value) {
            setExpandedComponent(index | REFS_MASK, value);
        }

        public boolean isExpandedRef(int index) {
            return isExpandedComponent(index | REFS_MASK);
        }

        @Override
        public String toString() {
            return this.verse.toString();
        }

        /**
         * Word extraction for Textual is delegated to the verse.
         */
        @Override
        public Set<String> getWords(Case textCase) {
            return this.verse.getWords(textCase);
        }
    }

    /* Title loader */
    private class LoadTitlesAsyncTask extends AsyncTask<String, List<Title>, Void> {
        public volatile boolean cancelWorking = false;
        /**
         * Book number of the cached titles, -1 after resetData. queryForBookTitles compares
         * requests against it.
         */
        private int actualPosition;
        private List<Title> titles = null;
        private volatile boolean working = false;
        private ArrayBlockingQueue<Integer> queue = new ArrayBlockingQueue<>(100, true);

        private void resetData() {
            this.actualPosition = -1;
            this.titles = null;
        }

        /**
         * Same handshake as the chapter loader: flag, wait for idle, clear.
         */
        private void cancelCurrentWork() {
            this.cancelWorking = true;
            while (this.working) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
            }
            this.cancelWorking = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(List<Title>... values) {
            super.onProgressUpdate(values);
            if (values.length > 0) {
                notifyLoadTitlesListeners(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Requests are coalesced as in the chapter loader, so only the last requested book is
            // loaded.
            this.working = true;
            List<Title> bookTitles = null;
            int book = 0;
            boolean finish = false;
            while (!finish) {
                try {
                    // wait for working if nothing is working
                    if (this.queue.isEmpty()) {
                        this.working = false;
                    }
                    // take last position from queue
                    book = this.queue.take();
                    this.working = true;
                    // take all (only last position will be used) positions from queue (the last will be
                    // used)
                    while (!this.queue.isEmpty()) {
                        book = this.queue.take();
                    }
                    // if some cancelation is required skip work
                    if (this.cancelWorking) {
                        continue;
                    }
                    // Book -5 is the sentinel that ends the loop.
                    if (book == -5) {
                        finish = true;
                    }
                    if (!finish) {
                        // if this position isn't this the last position continue work
                        // check if is position to work with changed
                        if (this.actualPosition == -1 || this.actualPosition != book) {
                            // The book is recorded after loadTitles returns, whether or not it
                            // loaded anything.
                            this.actualPosition = -1;
                            bookTitles = loadTitles(book);
                            this.actualPosition = book;
                        }
                        // if this position isn't this the last position continue work
                        if (!this.cancelWorking && this.queue.isEmpty()) {
                            if (bookTitles != null) {
                                // publish if is publishable
                                publishBookTitles(bookTitles);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e("NAVIGATOR", "LoadChapterAsyncTask", e);
                }
            }
            this.working = false;
            return null;
        }

        private void publishBookTitles(List<Title> bookTitles) {
            publishProgress(bookTitles);
        }

        /**
         * Loads every title of one book ordered by position. On a database error it shows a toast
         * and returns null without touching the cache.
         */
        private List<Title> loadTitles(int book) {
            List<Title> result;
            try {
                if (this.titles != null && this.actualPosition == book) {
                    result = null;
                } else {
                    // QUERY titles
                    int verseMin = Position.convertToInt(book, Position.MIN_VALUE, Position.MIN_VALUE);
                    int verseMax = Position.convertToInt(book, Position.MAX_VALUE, Position.MAX_VALUE);
                    result = bibleDbHelper.getTitleDao().queryBuilder().orderBy("position", true).where()
                            .between("position", verseMin, verseMax).query();
                    if (result == null) {
                        return null;
                    }
                }
            } catch (SQLException e) {
                Log.e("DB ERROR", e.getMessage(), e);
                if (application != null) {
                    Toast.makeText(application, application.getString(R.string.database_error), Toast.LENGTH_LONG).show();
                }
                return null;
            }
            // The loaded list becomes the cache that queryForBookTitles and the title edit methods
            // work on.
            this.titles = result;
            return result;
        }
    }

    /* Title loader API */
    public void addOnLoadTitlesListener(LoadTitlesListener listener) {
        if (!loadTitlesListeners.contains(listener)) {
            loadTitlesListeners.add(listener);
        }
    }

    public void removeOnLoadTitlesListener(LoadTitlesListener listener) {
        loadTitlesListeners.remove(listener);
    }

    private void notifyLoadTitlesListeners(List<Title> list) {
        for (LoadTitlesListener llc : this.loadTitlesListeners) {
            llc.titlesLoaded(list);
        }
    }

    /**
     * Titles of titleBookPosition: the cached list, or null while they are loaded and then sent to
     * title listeners.
     */
    public List<Title> getActualBookTitles() {
        return queryForBookTitles(this.titleBookPosition);
    }

    /**
     * Points title paging at the book of the current reading position. It returns false when no
     * Bible is open.
     */
    public boolean resetBookPositionForTitles() {
        if (isOpenBible()) {
            this.titleBookPosition = this.bibleInfo.getActualPositionBook();
            return true;
        }
        return false;
    }

    public int getBookPositionForTitles() {
        if (isOpenBible()) {
            return this.titleBookPosition;
        }
        return -1;
    }

    public boolean hasTitles() {
        return this.bibleHasTitles;
    }

    /**
     * A cached non-empty list answers true without a query. Otherwise it fetches one title's
     * position column to test for any title. It is false with no Bible open or on an error.
     */
    private boolean existTitles() {
        if (this.titlesLoader.titles != null && this.titlesLoader.titles.size() > 0) {
            return true;
        }
        // query for at least one title
        Title result = null;
        if (isOpenBible()) {
            try {
                result = bibleDbHelper.getTitleDao().queryBuilder().selectColumns("position").queryForFirst();
            } catch (SQLException e) {
                Log.e("DB ERROR", e.getMessage(), e);
                if (application != null) {
                    Toast.makeText(application, application.getString(R.string.database_error), Toast.LENGTH_LONG).show();
                }
                return false;
            }
        }
        return result != null;
    }

    /**
     * Drops the cached titles, so the next request reloads from the database.
     */
    public void freeBookTitles() {
        this.titlesLoader.resetData();
    }

    /**
     * Sets the paging book, then reads titles for it through the cache or the loader.
     */
    public List<Title> getBookTitles(int book) {
        this.titleBookPosition = book;
        return getActualBookTitles();
    }

    /**
     * Book numbers wrap: if chapter 1, verse 1 of the next book is not in the map, paging returns
     * to book 1.
     */
    public List<Title> getNextBookTitles() {
        Position next = new Position((short) (this.titleBookPosition + 1), (short) 1, (short) 1);
        if (getBibleMap().existPosition(next)) {
            this.titleBookPosition++;
        } else {
            this.titleBookPosition = 1;
        }
        return getActualBookTitles();
    }

    public List<Title> getPreviousBookTitles() {
        // Going back from book 1 wraps to the value the map stores under BibleMap.BASIC_KEY.
        if (this.titleBookPosition == 1) {
            // converted to int
            this.titleBookPosition = getBibleMap().getMap().get(BibleMap.BASIC_KEY);
        } else {
            this.titleBookPosition = this.titleBookPosition - 1;
        }
        return getActualBookTitles();
    }

    /**
     * A cache hit requires the loader's recorded book to match. Otherwise the book is queued (only
     * with a Bible open) and null is returned.
     */
    private List<Title> queryForBookTitles(int book) {
        if (this.titlesLoader.actualPosition == book) {
            return this.titlesLoader.titles;
        }
        if (isOpenBible()) {
            try {
                this.titlesLoader.queue.put(book);
            } catch (InterruptedException e) {
                Log.e("NAVIGATOR", "queryFortitles", e);
            }
        }
        return null;
    }

    public boolean existTitle(Title title) {
        try {
            // A title's id is its position, so this checks for any title at the same position.
            return bibleDbHelper.getTitleDao().idExists(title.getPosition());
        } catch (SQLException e) {
            Log.e("DB ERROR", e.getMessage(), e);
            return false;
        }
    }

    /**
     * After the insert, the title is also patched into the cached chapter (same book and chapter)
     * and into the cached book title list, which is re-sorted. Views update without a reload.
     */
    public boolean createTitle(Title title) {
        if (!isOpenBible()) {
            return false;
        }
        if (this.searchResult != null) {
            this.searchResult.setActual(false);
        }
        try {
            bibleDbHelper.getTitleDao().create(title);
            final Position loadedPosition = this.chapterLoader.actualPosition;
            if (loadedPosition != null && loadedPosition.getBook() == title.getBook()
                    && loadedPosition.getChapter() == title.getChapter()) {
                final VerseData updateVerse = getVerseDataForPosition(title.getPosition());
                if (updateVerse != null) {
                    updateVerse.title = title;
                }
            }
            // add to actual titles list if need to
            if (this.titlesLoader.actualPosition == title.getBook()) {
                this.titlesLoader.titles.add(title);
                Collections.sort(this.titlesLoader.titles);
            }
        } catch (SQLException e) {
            Log.e("DB ERROR", e.getMessage(), e);
            return false;
        }
        this.bibleHasTitles = true;
        return true;
    }

    /**
     * Replaces the cached chapter's title and the cached book list entry at the same position,
     * then re-sorts the list.
     */
    public boolean updateTitle(Title title) {
        if (!isOpenBible()) {
            return false;
        }
        if (this.searchResult != null) {
            this.searchResult.setActual(false);
        }
        try {
            bibleDbHelper.getTitleDao().update(title);
            final VerseData updateVerse = getVerseDataForPosition(title.getPosition());
            if (updateVerse != null) {
                updateVerse.title = title;
            }
            // refresh actual titles list if need to
            if (this.titlesLoader.actualPosition == title.getBook()) {
                // delete old value
                for (int i = 0; i < this.titlesLoader.titles.size(); i++) {
                    if (this.titlesLoader.titles.get(i).getPosition() == title.getPosition()) {
                        this.titlesLoader.titles.remove(i);
                        break;
                    }
                }
                // add new value
                this.titlesLoader.titles.add(title);
                Collections.sort(this.titlesLoader.titles);
            }
        } catch (SQLException e) {
            Log.e("DB ERROR", e.getMessage(), e);
            return false;
        }
        this.bibleHasTitles = true;
        return true;
    }

    /**
     * Removes the title from the database and both caches. The titles flag is recomputed because
     * this may have been the last title.
     */
    public boolean deleteTitle(Title title) {
        if (!isOpenBible()) {
            return false;
        }
        if (this.searchResult != null) {
            this.searchResult.setActual(false);
        }
        try {
            bibleDbHelper.getTitleDao().delete(title);
            final VerseData updateVerse = getVerseDataForPosition(title.getPosition());
            if (updateVerse != null) {
                updateVerse.title = null;
            }
            // delete ftom actual titles list if need to
            if (this.titlesLoader.actualPosition == title.getBook()) {
                // delete old value
                for (int i = 0; i < this.titlesLoader.titles.size(); i++) {
                    if (this.titlesLoader.titles.get(i).getPosition() == title.getPosition()) {
                        this.titlesLoader.titles.remove(i);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            Log.e("DB ERROR", e.getMessage(), e);
            return false;
        }
        this.bibleHasTitles = existTitles();
        return true;
    }

    /**
     * Deletes every title row, then clears the cached title list and each cached verse's title.
     */
    public boolean deleteAllTitles() {
        if (!isOpenBible()) {
            return false;
        }
        if (this.searchResult != null) {
            this.searchResult.setActual(false);
        }
        try {
            bibleDbHelper.getTitleDao().deleteBuilder().delete();
            if (this.titlesLoader.titles != null) {
                this.titlesLoader.titles.clear();
            }
            if (this.chapterLoader.verseData != null) {
                for (final VerseData vd : this.chapterLoader.verseData) {
                    vd.title = null;
                }
            }
            this.bibleHasTitles = false;
            return true;
        } catch (SQLException e) {
            Log.e("DB ERROR", e.getMessage(), e);
            return false;
        }
    }

    /**
     * dbName is compared with getDbPath(), the full database path, so callers pass the path. It
     * returns true even when the position is not in the cached chapter.
     */
    public boolean updateNotes(String dbName, int position, List<Note> notes) {
        if (bibleInfo == null || chapterLoader.verseData == null || !dbName.equals(getDbPath())) {
            return false;
        }
        VerseData vd = getVerseDataForPosition(position);
        if (vd != null) {
            vd.setNotes(notes);
            // Expansion state is indexed by note and reference positions, so it is dropped when
            // the notes are replaced.
            vd.componentExpanded = null;
            // When parallel Bibles reload for that database, the state counter is bumped so views
            // redraw.
            if (parallelBibles.reloadPB(dbName, false)) {
                changeState();
            }
        }
        return true;
    }

    /* Other API */

    /**
     * @return <code>true</code> if {@link #crossReferenceSystem} is initialized (correctly loaded from
     * file)
     */
    public boolean hasCrossReferenceSystem() {
        return this.crossReferenceSystem.isInitialized();
    }

    /**
     * @see CrossReferenceSystem#getInfo()
     */
    public CrossReferenceSystem.Info getCrossReferenceSystemInfo() {
        return this.crossReferenceSystem.getInfo();
    }

    /**
     * @see CrossReferenceSystem#initialize()
     */
    public boolean initializeCrossReferenceSystem() {
        // After initializing, the cross reference system gets the open Bible's map again and the
        // chapter is reloaded so references appear.
        boolean result = this.crossReferenceSystem.initialize();
        if (isOpenBible()) {
            this.crossReferenceSystem.setBibleMap(application.getBibleNavigator().getBibleMap());
            reloadActualChapter();
        }
        return result;
    }

    /**
     * @see CrossReferenceSystem#cleanUp()
     */
    public boolean cleanUpCrossReferenceSystem() {
        // After clean-up, the map is rebound and the chapter reloaded, so cached references are
        // replaced.
        boolean result = crossReferenceSystem.cleanUp();
        if (isOpenBible()) {
            crossReferenceSystem.setBibleMap(application.getBibleNavigator().getBibleMap());
            reloadActualChapter();
        }
        return result;
    }

    /**
     * Serializes the tab manager into shared preferences with a synchronous commit. Listeners and
     * navigator are transient and not saved.
     */
    public boolean saveTabManger() {
        try {
            PreferenceManager.getDefaultSharedPreferences(application).edit().putString(
                    application.getString(R.string.pref_key_tab_manager_saved_state), StringUtils.objectToString(tabManager)).commit();
        } catch (IOException e) {
            Log.e("NAVIGATOR", "saveTabManager", e);
            return false;
        }
        return true;
    }

    /* TabManager */
    public static class TabManager implements Serializable {
        private static final long serialVersionUID = 1L;
        private transient Set<OnChangeListener> listeners;
        private transient BibleNavigator navigator;
        private final Stack<Tab> tabsStack = new Stack<>();
        private final ArrayList<Tab> tabs = new ArrayList<>();
        private int openedTab = -1;

        public BibleNavigator getNavigator() {
            return navigator;
        }

        public void setNavigator(BibleNavigator navigator) {
            this.navigator = navigator;
        }

        /**
         * Needs an open Bible, because the tab is filled from the navigator's current Bible and
         * position.
         */
        public void createTab(Tab.Customization customization) {
            createTab(this.navigator.bibleInfo, this.navigator.bible, this.navigator.bibleInfo.getActualPosition(), customization);
        }

        public void closeOpenedTab() {
            closeTab(this.openedTab);
        }

        /**
         * The last remaining tab is never removed, only its customization is cleared. Closing the
         * opened tab first opens the tab beneath it on the stack. The opened index then shifts
         * down if a tab on its left goes. Example: tabs A, B, C with C opened and index 0 closed
         * leave openedTab at 1.
         */
        public void closeTab(int index) {
            if (this.tabs.isEmpty()) {
                return;
            }
            if (this.tabs.size() == 1) {
                // do not delete last open tab, just set customization to null for this tab if need to
                this.tabs.get(0).customization = null;
                notifyListeners();
                return;
            } else {
                // otherwise remove from stack (set to previous tab in stack)
                if (this.openedTab == index) {
                    this.tabsStack.pop();
                    this.openTab(this.tabs.indexOf(this.tabsStack.peek()));
                }
            }
            this.tabsStack.removeElement(getTab(index));
            // if left tab is to the left of opened tab correct pointer to opened tab
            if (this.openedTab > index) {
                this.openedTab--;
            }
            // delete requested tab
            this.tabs.remove(index);
            notifyListeners();
        }

        /**
         * Leaves no tabs and openedTab at -1. The next updateTab creates a fresh first tab.
         */
        public void closeAllTabs() {
            this.tabs.clear();
            this.openedTab = -1;
            this.tabsStack.removeAllElements();
            notifyListeners();
        }

        /**
         * Removes every tab without customization except the opened one. Iterating from the end
         * keeps the indices not yet visited valid. The opened index is then recomputed from the
         * top of the stack.
         */
        public void closeAllSimpleTabs() {
            for (int i = this.tabs.size() - 1; i >= 0; i--) {
                final Tab tab = getTab(i);
                if (i != getOpenedTabId() && tab.getCustomization() == null) {
                    this.tabsStack.removeElement(tab);
                    this.tabs.remove(i);
                }
            }
            this.openedTab = this.tabs.indexOf(this.tabsStack.peek());
            notifyListeners();
        }

        /**
         * Closes every tab of the given database except the opened one, shifting openedTab down
         * for each removed tab on its left.
         */
        public void closeAllTabs(String dbName) {
            if (dbName == null) {
                return;
            }
            for (int i = this.tabs.size() - 1; i >= 0; i--) {
                if (dbName.equals(this.tabs.get(i).getDbName()) && i != this.openedTab) {
                    this.tabsStack.removeElement(getTab(i));
                    this.tabs.remove(i);
                    // correct pointer to openedTab
                    if (i < this.openedTab) {
                        this.openedTab--;
                    }
                }
            }
            notifyListeners();
        }

        /**
         * Ignores the already opened index and out-of-range indices. The tab moves to the top of
         * the stack, its Bible opens without overwriting the tab, and then the tab's own position
         * is applied if the file exists.
         */
        public void openTab(int index) {
            if (this.openedTab == index) {
                return;
            }
            if (index >= this.tabs.size() || index < 0) {
                return;
            }
            this.openedTab = index;
            // insert to front of pages stack to head
            this.tabsStack.removeElement(getOpenedTab());
            this.tabsStack.push(getOpenedTab());
            // open bible and and set actual position
            this.navigator.setNewBible(getOpenedTab().getDbName(), false);
            if (this.navigator.isAvailableBible()) {
                this.navigator.setActualPosition(getOpenedTab().getPosition().asInt());
            }
            notifyListeners();
        }

        public int getCount() {
            return this.tabs.size();
        }

        public Tab getTab(int position) {
            return this.tabs.get(position);
        }

        public Tab getOpenedTab() {
            return this.tabs.get(this.openedTab);
        }

        public int getOpenedTabId() {
            return this.openedTab;
        }

        /**
         * The target is clamped into range, and openedTab is shifted so it still points to the
         * same tab. Example: tabs A, B, C, D with C opened (2) and a move from 0 to 3 give B, C,
         * D, A with openedTab 1.
         */
        public void moveTab(int from, int to, boolean update) {
            if (from == to) {
                return;
            }
            if (from < 0 || from >= this.tabs.size()) {
                return;
            }
            if (this.tabs.size() <= 1) {
                return;
            }
            if (to < 0) {
                to = 0;
            } else if (to >= this.tabs.size()) {
                to = this.tabs.size() - 1;
            }
            // correct openedTab parameter
            if (this.openedTab == from) {
                this.openedTab = to;
            } else if (from < to) {
                if (this.openedTab > from && this.openedTab <= to) {
                    this.openedTab--;
                }
            } else {
                if (this.openedTab >= to && this.openedTab < from) {
                    this.openedTab++;
                }
            }
            this.tabs.add(to, this.tabs.remove(from));
            // finish
            if (update) {
                notifyListeners();
            }
        }

        /**
         * The set is created lazily because the field is transient and null after deserialization.
         */
        public boolean addOnChangeListener(OnChangeListener listener) {
            if (this.listeners == null) {
                this.listeners = new HashSet<>();
            }
            return this.listeners.add(listener);
        }

        public boolean removeOnChangeListener(OnChangeListener listener) {
            return this.listeners != null && this.listeners.remove(listener);
        }

        /**
         * The tab's fields come from the navigator's current Bible and position, not from the
         * arguments. It is inserted right after the opened tab, so the first tab lands at index 0
         * when openedTab is -1.
         */
        private void createTab(BibleInfo bibleInfo, Bible bible, int position, Tab.Customization customization) {
            final Tab tab = new Tab();
            updateTabFields(tab, this.navigator.bibleInfo, this.navigator.bible, this.navigator.bibleInfo.getActualPosition());
            tab.customization = customization;
            this.tabs.add(++this.openedTab, tab);
            // update pages stack
            this.tabsStack.removeElement(getOpenedTab());
            this.tabsStack.push(getOpenedTab());
            notifyListeners();
        }

        /**
         * With no tabs, a first tab is created. Otherwise the opened tab is overwritten in place.
         */
        private void updateTab(BibleInfo bibleInfo, Bible bible, int position) {
            if (this.tabs.size() == 0) {
                createTab(bibleInfo, bible, position, null);
                return;
            }
            final Tab tab = this.tabs.get(this.openedTab);
            updateTabFields(tab, bibleInfo, bible, position);
            notifyListeners();
        }

        /**
         * Stores the Bible name and the map's short book name so the tab view needs no database
         * access.
         */
        private void updateTabFields(Tab tab, BibleInfo bibleInfo, Bible bible, int position) {
            tab.dbName = bibleInfo.getDbName();
            tab.position = new Position(position);
            tab.bibleName = bible.getName();
            tab.bookName = bible.getBibleMap().getBookShortName(tab.position);
        }

        private void notifyListeners() {
            if (this.listeners != null) {
                for (final OnChangeListener listener : this.listeners) {
                    listener.onChange(TabManager.this);
                }
            }
        }

        /**
         * Only TabManager creates tabs. dbName and position say what to open, and the remaining
         * fields serve display.
         */
        public static class Tab implements Serializable {
            private String dbName;
            private Position position;
            // below comes data only for Tab view GUI
            private String bibleName;
            private String bookName;
            private Customization customization;

            private Tab() {
            }

            public String getDbName() {
                return this.dbName;
            }

            public Position getPosition() {
                return this.position;
            }

            public String getBibleName() {
                return this.bibleName;
            }

            public String getBookName() {
                return this.bookName;
            }

            public Customization getCustomization() {
                return customization;
            }

            /**
             * Three colour values for a customized tab. A tab without customization counts as
             * simple for closeAllSimpleTabs.
             */
            public static class Customization implements Serializable {
                private int bibleColor;
                private int referenceColor;
                private int backgroundColor;

                public Customization(int bibleColor, int referenceColor, int backgroundColor) {
                    this.bibleColor = bibleColor;
                    this.referenceColor = referenceColor;
                    this.backgroundColor = backgroundColor;
                }

                public int getBibleColor() {
                    return bibleColor;
                }

                public int getReferenceColor() {
                    return referenceColor;
                }

                public int getBackgroundColor() {
                    return backgroundColor;
                }
            }
        }
    }

    /* Selection */
    private class Selection {
        private Set<Integer> selectedPositions = new HashSet<>();

        private boolean selectVerse(int position) {
            this.selectedPositions.add(position);
            return true;
        }

        /**
         * Always reports true, even when every position was already selected.
         */
        private boolean selectVerseAll(Collection<Integer> positions) {
            this.selectedPositions.addAll(positions);
            return true;
        }

        public boolean isEmpty() {
            return this.selectedPositions.isEmpty();
        }

        private boolean deselectVerse(int position) {
            return this.selectedPositions.remove(position);
        }

        private boolean deselectVerseAll(Collection<Integer> positions) {
            return this.selectedPositions.removeAll(positions);
        }

        private void deselectAll() {
            this.selectedPositions.clear();
        }

        private boolean isSelected(int position) {
            return this.selectedPositions.contains(position);
        }

        private boolean isSelectedAll(Collection<Integer> positions) {
            return this.selectedPositions.containsAll(positions);
        }

        /**
         * Returns a copy, so callers cannot change the selection through it.
         */
        private Set<Integer> getSelectedPositions() {
            return new HashSet<>(this.selectedPositions);
        }
    }
}
