/*
 * Acts as the app-wide hub for database helpers and for four background services, each run as an
 * AsyncTask on one shared cached thread pool. Each service keeps its own progress, state, result,
 * timestamp and observer list; tasks push partial updates through actualizeStateService, and every
 * update is broadcast to that service's observers as a response object. On first start it seeds
 * the default theme preferences and copies the cross-reference database from assets. On upgrade it
 * runs migrations gated by version. Bible database helpers are cached per path and must be closed
 * through this class; restoreBiblesData rebuilds every installed bible from assets, using the
 * reserveBibleDbName/releaseBibleDbName pair to pick free file names.
 */
package sk.sysara.matej.bible.core;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseApplication;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.core.data.Comparison;
import sk.sysara.matej.bible.core.data.SearchResult;
import sk.sysara.matej.bible.core.interfaces.DbProvider;
import sk.sysara.matej.bible.core.interfaces.Observer;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.ImportExportAsyncTask;
import sk.sysara.matej.bible.core.localservices.ImportExportRequest;
import sk.sysara.matej.bible.core.localservices.ImportExportResponse;
import sk.sysara.matej.bible.core.localservices.InterBibleLoadAsyncTask;
import sk.sysara.matej.bible.core.localservices.InterBibleLoadRequest;
import sk.sysara.matej.bible.core.localservices.InterBibleLoadResponse;
import sk.sysara.matej.bible.core.localservices.LoadBibleAsyncTask;
import sk.sysara.matej.bible.core.localservices.LoadBibleRequest;
import sk.sysara.matej.bible.core.localservices.LoadBibleResponse;
import sk.sysara.matej.bible.core.localservices.SearchAsyncTask;
import sk.sysara.matej.bible.core.localservices.SearchRequest;
import sk.sysara.matej.bible.core.localservices.SearchResponse;
import sk.sysara.matej.bible.core.localservices.ServiceRequest;
import sk.sysara.matej.bible.db.AppDbHelper;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.DatabaseContext;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.BibleInfo;

/**
 * Serves two roles: as Subject it starts, cancels, resets and reports the services; as DbProvider
 * it hands out cached database helpers.
 */
public class BibleApplication extends BaseApplication implements Subject, DbProvider {

    /**
     * Service ids are the switch keys in every Subject method and are passed to each task's
     * constructor. Any id outside 0–3 matches no case: startService returns false, the observer
     * methods do nothing, and isRunningService returns false.
     */
    public static final int SERVICE_LOAD_BIBLE = 0;
    public static final int SERVICE_SEARCH = 1;
    public static final int SERVICE_IMPORT_EXPORT = 2;
    public static final int SERVICE_INTER_BIBLE_LOAD = 3;

    /**
     * Created in onCreate. The restore methods check it for null because they can run before it
     * exists.
     */
    private BibleNavigator bibleNavigator;


    /**
     * Load-bible service state. A service starts as Canceled with no result, and only
     * startService, cancelService, resetStateService and actualizeStateService change these
     * fields.
     */
    private ArrayList<Observer> observersServiceLoadBible;
    private LoadBibleAsyncTask loadBibleAsyncTask = null;
    /**
     * Progress as the task reports it. It is reset to 0 on start, cancel and reset.
     */
    private float progressBibleLoading = 0;
    private String progressBibleLoadingActualActivity = null;
    private Integer resultBibleLoading = null;
    /**
     * Set to the start time by startService and later overwritten by any timestamp the task sends.
     */
    private long timestampResultBibleLoading = 0;
    private StateService stateBibleLoading = StateService.Canceled;
    /**
     * Search service state. The two counters are copied into every SearchResponse, and the book
     * number is narrowed to short there.
     */
    private ArrayList<Observer> observersServiceSearch;
    private SearchAsyncTask searchAsyncTask = null;
    private float progressSearching = 0;
    private int progressSearchingActualBookNumber = 0;
    private int progressSearchingActualNumberSearchedItems = 0;
    private SearchResult resultSearching = null;
    private long timestampResultSearching = 0;
    private Subject.StateService stateSearching = StateService.Canceled;
    /**
     * Import/export service state. The Integer result travels to observers as the response
     * message.
     */
    private ArrayList<Observer> observersServiceImportExport;
    private ImportExportAsyncTask importExportAsyncTask = null;
    private float progressImportExport = 0;
    private Integer resultImportExport = null;
    private long timestampResultImportExport = 0;
    private StateService stateImportExport = StateService.Canceled;
    /**
     * Inter-bible load service state. Its result is a Comparison object.
     */
    private ArrayList<Observer> observersServiceInterBibleLoad;
    private InterBibleLoadAsyncTask interBibleLoadAsyncTask = null;
    private float progressInterBibleLoad = 0;
    private Comparison resultInterBibleLoad = null;
    private long timestampResultInterBibleLoad = 0;
    private StateService stateInterBibleLoad = StateService.Canceled;

    /**
     * Keyed by the exact path string, so two different strings for the same file give two separate
     * helpers.
     */
    private Map<String,BibleDbHelper> bibleDbHelpers = new HashMap<>();
    private AppDbHelper appDbHelper = null;
    private DownloadModuleHelper downloadModuleHelper = null;
    /**
     * Names handed out by reserveBibleDbName but not yet stored in a BibleInfo row. Created lazily
     * on the first reservation.
     */
    private Set<String> reservedBibleDbNames = null;

    @Override
    public void onCreate() {
        // The observer lists are built right after super.onCreate, so addObserver and the notify
        // methods can be used as soon as onCreate has run.
        super.onCreate();

        this.observersServiceLoadBible = new ArrayList<Observer>();
        this.observersServiceSearch = new ArrayList<>();
        this.observersServiceImportExport = new ArrayList<>();
        this.observersServiceInterBibleLoad = new ArrayList<>();

        this.bibleNavigator = new BibleNavigator(this);

        // Makes sure the app data database file exists by creating its parent directories and an
        // empty file. If creation fails, the error is only logged at debug level and startup goes
        // on.
        File file = DatabaseContext.getDatabasePath(getBaseContext(), "app_data.db");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.d("File", "nemozno vytvorit subor", e);
            }
        }
    }

    @Override
    protected void onFirstStartApplication(int version) {
        // Runs the base first-start handling, then seeds the theme colors and restores the asset
        // data.
        super.onFirstStartApplication(version);
        // restore default preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Chooses a default asset path from the "themes" assets and stores it under the
        // apply-colors key. This happens even if the path is null, and putString with null removes
        // that key.
        PredefinedPreferencesUtil predefinedPreferencesUtil = new PredefinedPreferencesUtil(this);
        String[] assetPaths = predefinedPreferencesUtil.getAssetPrefPaths("themes");
        String assetPrefPath = predefinedPreferencesUtil.getPrefDefaultValue(assetPaths);
        sharedPreferences.edit().putString(getString(R.string.pref_key_apply_colors), assetPrefPath).apply();
        // Imports the chosen theme file into the THEME preference group. Any failure while opening
        // or importing is logged and shown as a short toast, and restoreData still runs
        // afterwards.
        try {
            if (assetPrefPath != null) {
                InputStream inputStream = this.getAssets().open(assetPrefPath);
                predefinedPreferencesUtil.importPreferences(
                        sharedPreferences,
                        inputStream,
                        BiblePreferencesUtil.PREFS.THEME,
                        this.getString(R.string.pref_key_apply_colors)
                );
            }
        } catch (Exception exception) {
            Log.e("Exception", exception.getMessage(), exception);
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
        // On first start only the cross references are restored here; installed bibles are not
        // touched.
        restoreData();
    }
    @Override
    protected void onUpdateApplication(int oldVersion, int currentVersion) {
        // The version blocks below are independent ifs, so an old install runs every block above
        // its version, in order. For example, oldVersion 1005 runs the 1006, 1009, 1010 and 1011
        // blocks. The order matters because the 1010 block reads the notes colors written by the
        // 1009 block, and those values are visible because apply() updates the in-memory
        // preferences at once.
        super.onUpdateApplication(oldVersion, currentVersion);
        // Re-copies the cross references, then fills in the language column for BibleInfo rows
        // that lack it.
        if (oldVersion < 1003)
        {
            restoreCrossReferencesData();
            try
            {
                BibleDbUtil bibleDbUtil = new BibleDbUtil();
                AppDbHelper appDbHelper = getAppDbHelper();
                List<BibleInfo> biblesWithoutLanguage = appDbHelper.getBibleInfoDao().queryBuilder().where().isNull("language").query();
                for (BibleInfo bibleInfo : biblesWithoutLanguage)
                {
                    // Skips bibles whose database isn't available, so their language stays null.
                    if (!bibleDbUtil.isAvailableBible(bibleInfo))
                        continue;
                    // Takes the helper from the cache, so it stays open in bibleDbHelpers after
                    // this loop.
                    BibleDbHelper bibleDbHelper = getBibleDbHelper(bibleDbUtil.getDbPath(bibleInfo));
                    // Reads only the language column of the first Bible row in that bible's own
                    // database.
                    Bible bible = bibleDbHelper.getBibleDao().queryBuilder().selectColumns("language").queryForFirst();
                    bibleInfo.setLanguage(bible.getLanguage());
                    appDbHelper.getBibleInfoDao().update(bibleInfo);
                }
            } catch (SQLException e) {
                Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
                Log.e("DB ERROR", e.getMessage(), e);
            }
        }
        if (oldVersion < 1006) {
            BiblePreferencesUtil biblePreferencesUtil = new BiblePreferencesUtil(this);
            biblePreferencesUtil.migratePreferencesToIntAndFloat(PreferenceManager.getDefaultSharedPreferences(this));
        }
        if (oldVersion < 1009) {
            // migrate preferences to new version
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Removes the old rotation key. The notes colors are added only if missing, and each
            // copies the matching body color or, when that is also missing, the resource default.
            // Example: body_textcolor = X and no notes color gives body_notes_textcolor = X.
            SharedPreferences.Editor editor = sharedPreferences.edit().remove("screen_rotation_mode");
            if (!sharedPreferences.contains("body_notes_textcolor")) {
                editor.putInt(
                        "body_notes_textcolor",
                        sharedPreferences.getInt("body_textcolor", getApplicationContext().getResources().getColor(R.color.pref_value_body_notes_textcolor))
                );
            }
            if (!sharedPreferences.contains("body_notes_selection_textcolor")) {
                editor.putInt(
                        "body_notes_selection_textcolor",
                        sharedPreferences.getInt("body_selection_textcolor", getApplicationContext().getResources().getColor(R.color.pref_value_body_notes_selection_textcolor))
                );
            }
            editor.apply();
        }
        if (oldVersion < 1010) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Unlike the 1009 block, this always overwrites the parallel-text colors. Each one
            // falls back along the chain notes color → body color → resource default.
            SharedPreferences.Editor editor = sharedPreferences.edit().
                    putInt("body_parallel_text_textcolor",
                            sharedPreferences.getInt("body_notes_textcolor",
                                    sharedPreferences.getInt("body_textcolor",
                                            getApplicationContext().getResources().getColor(R.color.pref_value_body_parallel_text_textcolor)
                                    )
                            )).
                    putInt("body_parallel_text_selection_textcolor",
                            sharedPreferences.getInt("body_notes_selection_textcolor",
                                    sharedPreferences.getInt("body_selection_textcolor",
                                            getApplicationContext().getResources().getColor(R.color.pref_value_body_parallel_text_selection_textcolor)
                                    )
                            ));
            // Removes the shortcut when it is stored as "0". The default "0" makes a missing key
            // match too, and removing a missing key changes nothing.
            if ("0".equals(sharedPreferences.getString("chapter_button_shortcut", "0")))
                editor.remove("chapter_button_shortcut");
            editor.apply();
        }
        if (oldVersion < 1011) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Drops both saved parallel-bible states in one edit.
            sharedPreferences.edit()
                    .remove("parallel_bibles_enabled_saved_state")
                    .remove("parallel_bibles_saved_state")
                    .apply();
        }
    }

    private void restoreData() {
        restoreCrossReferencesData();
    }

    /**
     * Replaces all installed bibles with the copies bundled in assets. It first detaches the
     * navigator from the opened bible, its tabs and its parallel bibles, so the files can be
     * deleted while nothing is using them.
     */
    public void restoreBiblesData() {
        if (this.bibleNavigator != null) {
            this.bibleNavigator.setNewBible(null);
            this.bibleNavigator.tabManager.closeAllTabs();
            this.bibleNavigator.getParallelBibles().removePB(null);
            this.bibleNavigator.changeState();
        }

        // Cached helpers are closed before their files are deleted below.
        closeAllBibleDbHelpers();
        BibleDbUtil bibleDbUtil = new BibleDbUtil();
        AppDbHelper appDbHelper = getAppDbHelper();
        try {
            // Deletes every registered bible file, then all BibleInfo rows. Files whose deletion
            // fails stay on disk without a row.
            List<BibleInfo> bibleInfoList = appDbHelper.getBibleInfoDao().queryForAll();
            for (BibleInfo bibleInfo : bibleInfoList) {
                new File(bibleDbUtil.getDbPath(bibleInfo)).delete();
            }
            appDbHelper.getBibleInfoDao().deleteBuilder().delete();

            // Each ".bible" asset gets a fresh reserved name, is copied to the database path, and
            // is opened once to read its first Bible row for name, description and language. The
            // helper is opened directly rather than through getBibleDbHelper, so it is closed here
            // and never cached.
            String[] assetBibles = getDataPaths("data/bibles", ".bible");
            for (String assetBible : assetBibles) {
                String reservedBibleDbName = null;
                String path = null;
                try {
                    reservedBibleDbName = reserveBibleDbName();
                    path = getDatabasePath(reservedBibleDbName).getAbsolutePath();
                    FileUtil.copyAsset(getAssets(), assetBible, path);
                    BibleDbHelper bibleDbHelper = new BibleDbHelper(this, path);
                    Bible bible;
                    try {
                        bible = bibleDbHelper.getBibleDao().queryBuilder().queryForFirst();
                    } finally {
                        bibleDbHelper.close();
                    }
                    BibleInfo bibleInfo = new BibleInfo(bible.getName(), reservedBibleDbName);
                    bibleInfo.setDescription(bible.getDescription());
                    bibleInfo.setLanguage(bible.getLanguage());
                    bibleInfo.setExternalMemory(false);
                    appDbHelper.getBibleInfoDao().create(bibleInfo);
                } catch (Exception e) {
                    if (reservedBibleDbName != null && path != null)
                        new File(path).delete();
                } finally {
                    releaseBibleDbName(reservedBibleDbName);
                }
            }
        } catch (SQLException e) {
            Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
            Log.e("DB ERROR", e.getMessage(), e);
        }

        // Reopens a bible in the navigator from the rebuilt list.
        if (this.bibleNavigator != null) this.bibleNavigator.setOpenedBible();
    }

    /**
     * Allows at most one ".refs" asset. With two or more it throws before touching the navigator
     * or the file.
     */
    public void restoreCrossReferencesData() {
        String[] assetCrossReferences = getDataPaths("data/cross_references", ".refs");
        if (assetCrossReferences.length > 1)
            throw new IllegalStateException("Only one cross references file in assets data is allowed.");
        // Shuts down the cross-reference system before its database file is deleted, and
        // initializes it again at the end even if copying failed.
        if (this.bibleNavigator != null) this.bibleNavigator.cleanUpCrossReferenceSystem();
        try {

            File crossReferencesDatabase = getDatabasePath("cross_references.db");
            // Copies only if the old file is absent or was deleted. If deletion fails, the old
            // file stays as it is. With no asset, an existing file is deleted and nothing replaces
            // it.
            if (!crossReferencesDatabase.exists() || crossReferencesDatabase.delete()) {
                if (assetCrossReferences.length > 0) {
                    FileUtil.copyAsset(this.getAssets(), assetCrossReferences[0], crossReferencesDatabase.getAbsolutePath());
                    // commit() writes synchronously, so the enabled flag is saved before the
                    // system is initialized again below.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.pref_key_component_cross_reference_system_is_enabled), true).commit();
                }
            }
        } catch (IOException exception) {
            Log.e("IOException", exception.getMessage(), exception);
        }
        if (this.bibleNavigator != null) this.bibleNavigator.initializeCrossReferenceSystem();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean startService(ServiceRequest request) {
        if (request == null) return false;
        boolean startedService = false;
        switch (request.getIdServise()) {
            case SERVICE_LOAD_BIBLE: {
                if (!(request instanceof LoadBibleRequest)) return false;
                LoadBibleRequest loadBibleRequest = (LoadBibleRequest)request;
                // vytvorenie AsyncTasku
                this.loadBibleAsyncTask = (this.loadBibleAsyncTask == null || this.loadBibleAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED) || this.loadBibleAsyncTask.isCancelled()) ?
                        new LoadBibleAsyncTask(this, SERVICE_LOAD_BIBLE) : this.loadBibleAsyncTask;
                // spustenie AsyncTasku
                if (this.loadBibleAsyncTask != null) {
                    if (this.loadBibleAsyncTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                        // Exactly one of download URL and source URI must be set. With both or
                        // neither, the fresh task stays pending and the call returns false.
                        if (!(loadBibleRequest.getSourceDownloadUrlBible() == null ^ loadBibleRequest.getSourceUriBible() == null)) {
                            break;
                        }
                        // The state is set to Running before execute, so isRunningService and
                        // later responses see it at once. Observers are not notified here.
                        this.progressBibleLoading = 0;
                        this.resultBibleLoading = null;
                        this.stateBibleLoading = StateService.Running;
                        this.timestampResultBibleLoading = System.currentTimeMillis();
                        // Runs on the shared cached pool, so different services run in parallel
                        // rather than queuing behind one another.
                        this.loadBibleAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, loadBibleRequest);
                        startedService = true;
                    } else if (this.loadBibleAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        // bezi
                    }
                }
                break;
            }
            case SERVICE_SEARCH: {
                if (!(request instanceof SearchRequest)) return false;
                SearchRequest searchRequest = (SearchRequest)request;
                // vytvorenie AsyncTasku
                this.searchAsyncTask = (this.searchAsyncTask == null || this.searchAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED) || this.searchAsyncTask.isCancelled()) ?
                        new SearchAsyncTask(this, SERVICE_SEARCH) : this.searchAsyncTask;
                // spustenie AsyncTasku
                if (this.searchAsyncTask != null) {
                    if (this.searchAsyncTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                        // A search needs a bible database name. Otherwise the task stays pending
                        // and false is returned.
                        if (searchRequest.getBibleDbName() == null) {
                            break;
                        }
                        // Unlike the other services, resultSearching is not cleared here. The
                        // previous result stays in responses until the task sends a new one or the
                        // state is reset.
                        this.progressSearching = 0;
                        this.stateSearching = StateService.Running;
                        this.timestampResultSearching = System.currentTimeMillis();
                        this.searchAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, searchRequest);
                        startedService = true;
                    } else if (this.searchAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        // bezi
                    }
                }
                break;
            }
            case SERVICE_IMPORT_EXPORT: {
                if (!(request instanceof ImportExportRequest)) return false;
                ImportExportRequest importExportRequest = (ImportExportRequest) request;
                // vytvorenie AsyncTasku
                this.importExportAsyncTask = (this.importExportAsyncTask == null || this.importExportAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED) || this.importExportAsyncTask.isCancelled()) ?
                        new ImportExportAsyncTask(this, SERVICE_IMPORT_EXPORT) : this.importExportAsyncTask;
                // spustenie AsyncTasku
                if (this.importExportAsyncTask != null) {
                    if (this.importExportAsyncTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                        // A request in MODE_UNDEFINED is refused and leaves the task pending.
                        if (importExportRequest == null || importExportRequest.getMode() == ImportExportRequest.MODE_UNDEFINED) {
                            break;
                        }
                        this.progressImportExport = 0;
                        this.resultImportExport = null;
                        this.stateImportExport = StateService.Running;
                        this.timestampResultImportExport = System.currentTimeMillis();
                        this.importExportAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, importExportRequest);
                        startedService = true;
                    } else if (this.importExportAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        // bezi
                    }
                }
                break;
            }
            case SERVICE_INTER_BIBLE_LOAD:
            {
                if (!(request instanceof InterBibleLoadRequest)) return false;
                InterBibleLoadRequest interBibleLoadRequest = (InterBibleLoadRequest) request;
                this.interBibleLoadAsyncTask = (this.interBibleLoadAsyncTask == null || this.interBibleLoadAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED) || this.interBibleLoadAsyncTask.isCancelled()) ?
                        new InterBibleLoadAsyncTask(this, SERVICE_INTER_BIBLE_LOAD) : this.interBibleLoadAsyncTask;
                if (this.interBibleLoadAsyncTask != null) {
                    if (this.interBibleLoadAsyncTask.getStatus().equals(AsyncTask.Status.PENDING))
                    {
                        // An inter-bible load needs a bible database name, as search does.
                        if (interBibleLoadRequest.getBibleDbName() == null) {
                            break;
                        }
                        // Resets progress and result and marks the service Running with the
                        // current time before the task runs.
                        this.progressInterBibleLoad = 0;
                        this.resultInterBibleLoad = null;
                        this.stateInterBibleLoad = StateService.Running;
                        this.timestampResultInterBibleLoad = System.currentTimeMillis();
                        this.interBibleLoadAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, interBibleLoadRequest);
                        startedService = true;
                    } else if (this.interBibleLoadAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING))
                    {
                        // bezi
                    }
                }
                break;
            }
        }
        return startedService;
    }

    @Override
    public boolean cancelService(int idService, boolean cancel) {
        boolean cancelledService = false;
        switch (idService) {
            case SERVICE_LOAD_BIBLE: {
                if (this.loadBibleAsyncTask != null) {
                    if (this.loadBibleAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        // The fields are cleared and Canceled is broadcast only if
                        // AsyncTask.cancel succeeded.
                        if (this.loadBibleAsyncTask.cancel(cancel)) {
                            this.progressBibleLoading = 0;
                            this.progressBibleLoadingActualActivity = null;
                            this.resultBibleLoading = null;
                            this.stateBibleLoading = StateService.Canceled;
                            notifyObservers(idService);
                            cancelledService = true;
                        }
                    } else if (this.loadBibleAsyncTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                        // ak nebezi, tak ho netreba zrusit
                    } else if (this.loadBibleAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        // skoncil/dobehol
                    }
                }

                break;
            }
            case SERVICE_SEARCH: {
                if (this.searchAsyncTask != null) {
                    if (this.searchAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        // With cancel false the search is ended through the task's own finish()
                        // and its boolean is returned, instead of calling AsyncTask.cancel.
                        cancelledService = (cancel) ?
                                this.searchAsyncTask.cancel(cancel) :
                                this.searchAsyncTask.finish();
                    } else if (this.searchAsyncTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                        // ak nebezi, tak ho netreba zrusit
                    } else if (this.searchAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        // skoncil/dobehol
                    }
                }
                break;
            }
            case SERVICE_IMPORT_EXPORT: {
                if (this.importExportAsyncTask != null) {
                    if (this.importExportAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        // Returns AsyncTask.cancel's result and leaves the import/export state
                        // fields unchanged.
                        cancelledService = this.importExportAsyncTask.cancel(cancel);
                    } else if (this.importExportAsyncTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                        // ak nebezi, tak ho netreba zrusit
                    } else if (this.importExportAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        // skoncil/dobehol
                    }
                }
                break;
            }
            case SERVICE_INTER_BIBLE_LOAD: {
                if (this.interBibleLoadAsyncTask != null) {
                    if (this.interBibleLoadAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        // Returns AsyncTask.cancel's result and leaves the inter-bible state
                        // fields unchanged.
                        cancelledService = this.interBibleLoadAsyncTask.cancel(cancel);
                    } else if (this.interBibleLoadAsyncTask.getStatus().equals(AsyncTask.Status.PENDING)) {
                        // ak nebezi, tak ho netreba zrusit
                    } else if (this.interBibleLoadAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        // skoncil/dobehol
                    }
                }
                break;
            }
        }
        return cancelledService;
    }

    @Override
    public boolean resetStateService(int idService) {
        boolean resetedService = false;
        switch (idService) {
            case SERVICE_LOAD_BIBLE: {
                // Load bible is checked through isRunningService, so a never-created task still
                // counts as resettable.
                if (!isRunningService(idService)) {
                    this.progressBibleLoading = 0;
                    this.progressBibleLoadingActualActivity = null;
                    this.resultBibleLoading = null;
                    this.stateBibleLoading = StateService.Undefined;
                    resetedService = true;
                }
                break;
            }
            case SERVICE_SEARCH: {
                // The other services also need a task object: if none was ever created, nothing is
                // reset and false is returned.
                if (this.searchAsyncTask != null) {
                    if (!this.searchAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        this.progressSearching = 0;
                        this.progressSearchingActualBookNumber = 0;
                        this.progressSearchingActualNumberSearchedItems = 0;
                        this.resultSearching = null;
                        this.stateSearching = StateService.Undefined;
                        resetedService = true;
                    } else {
                        // bezi, resetovat sa neda
                    }
                }
                break;
            }
            case SERVICE_IMPORT_EXPORT: {
                if (this.importExportAsyncTask != null) {
                    if (!this.importExportAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        this.progressImportExport = 0;
                        this.resultImportExport = null;
                        this.stateImportExport = StateService.Undefined;
                        resetedService = true;
                    } else {
                        // bezi, resetovat sa neda
                    }
                }
                break;
            }
            case SERVICE_INTER_BIBLE_LOAD: {
                if (this.interBibleLoadAsyncTask != null) {
                    if (!this.interBibleLoadAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        this.progressInterBibleLoad = 0;
                        this.resultInterBibleLoad = null;
                        this.stateInterBibleLoad = StateService.Undefined;
                        resetedService = true;
                    } else {
                        // bezi, resetovat sa neda
                    }
                }
                break;
            }
        }
        return resetedService;
    }

    /**
     * Merges a partial update: each key present and non-null overwrites its field, and absent keys
     * keep their old values. The values must have the exact boxed types cast to (Float, Long,
     * Integer, StateService, SearchResult, Comparison, String), or a ClassCastException is thrown.
     * After the merge, every observer of the service is notified and true is returned; null data
     * or an unknown id returns false without notifying anyone.
     */
    public boolean actualizeStateService(int idService, SparseArray<Object> data)
    {
        if (data == null) return false;
        switch (idService)
        {
            case SERVICE_LOAD_BIBLE:
            {
                if (data.get(LoadBibleAsyncTask.KEY_DATA_PROGRESS) != null)
                {
                    // Casting an Object to float unboxes it, so this value must be a Float, not a
                    // Double.
                    this.progressBibleLoading = (float) data.get(LoadBibleAsyncTask.KEY_DATA_PROGRESS);
                }
                if (data.get(LoadBibleAsyncTask.KEY_DATA_STATE_TASK) != null)
                {
                    this.stateBibleLoading = (StateService) data.get(LoadBibleAsyncTask.KEY_DATA_STATE_TASK);
                }
                if (data.get(LoadBibleAsyncTask.KEY_DATA_TIMESTAMP_RESULT) != null)
                {
                    this.timestampResultBibleLoading = (long) data.get(LoadBibleAsyncTask.KEY_DATA_TIMESTAMP_RESULT);
                }
                if (data.get(LoadBibleAsyncTask.KEY_DATA_RESULT) != null)
                {
                    this.resultBibleLoading = (Integer) data.get(LoadBibleAsyncTask.KEY_DATA_RESULT);
                }
                if (data.get(LoadBibleAsyncTask.KEY_DATA_ACTUAL_ACTIVITY) != null)
                {
                    this.progressBibleLoadingActualActivity = (String) data.get(LoadBibleAsyncTask.KEY_DATA_ACTUAL_ACTIVITY);
                }
                notifyObservers(idService);
                return true;
            }
            case SERVICE_SEARCH:
            {
                if (data.get(SearchAsyncTask.KEY_DATA_PROGRESS) != null)
                {
                    this.progressSearching = (float) data.get(SearchAsyncTask.KEY_DATA_PROGRESS);
                }
                if (data.get(SearchAsyncTask.KEY_DATA_STATE_TASK) != null)
                {
                    this.stateSearching = (StateService) data.get(SearchAsyncTask.KEY_DATA_STATE_TASK);
                }
                if (data.get(SearchAsyncTask.KEY_DATA_TIMESTAMP_RESULT) != null)
                {
                    this.timestampResultSearching = (long) data.get(SearchAsyncTask.KEY_DATA_TIMESTAMP_RESULT);
                }
                if (data.get(SearchAsyncTask.KEY_DATA_RESULT) != null)
                {
                    this.resultSearching = (SearchResult) data.get(SearchAsyncTask.KEY_DATA_RESULT);
                }
                if (data.get(SearchAsyncTask.KEY_DATA_ACTUAL_BOOK_NUMBER) != null)
                {
                    // Stored as int here but narrowed to short when a SearchResponse is built.
                    this.progressSearchingActualBookNumber = (int) data.get(SearchAsyncTask.KEY_DATA_ACTUAL_BOOK_NUMBER);
                }
                if (data.get(SearchAsyncTask.KEY_DATA_ACTUAL_NUMBER_SEARCHED_VERSE) != null)
                {
                    this.progressSearchingActualNumberSearchedItems = (int) data.get(SearchAsyncTask.KEY_DATA_ACTUAL_NUMBER_SEARCHED_VERSE);
                }
                notifyObservers(idService);
                return true;
            }
            case SERVICE_IMPORT_EXPORT:
            {
                if (data.get(ImportExportAsyncTask.KEY_DATA_PROGRESS) != null)
                {
                    this.progressImportExport = (float) data.get(ImportExportAsyncTask.KEY_DATA_PROGRESS);
                }
                if (data.get(ImportExportAsyncTask.KEY_DATA_STATE_TASK) != null)
                {
                    this.stateImportExport = (StateService) data.get(ImportExportAsyncTask.KEY_DATA_STATE_TASK);
                }
                if (data.get(ImportExportAsyncTask.KEY_DATA_TIMESTAMP_RESULT) != null)
                {
                    this.timestampResultImportExport = (long) data.get(ImportExportAsyncTask.KEY_DATA_TIMESTAMP_RESULT);
                }
                if (data.get(ImportExportAsyncTask.KEY_DATA_RESULT) != null)
                {
                    this.resultImportExport = (Integer) data.get(ImportExportAsyncTask.KEY_DATA_RESULT);
                }
                notifyObservers(idService);
                return true;
            }
            case SERVICE_INTER_BIBLE_LOAD:
            {
                if (data.get(InterBibleLoadAsyncTask.KEY_DATA_PROGRESS) != null)
                {
                    this.progressInterBibleLoad = (float) data.get(InterBibleLoadAsyncTask.KEY_DATA_PROGRESS);
                }
                if (data.get(InterBibleLoadAsyncTask.KEY_DATA_STATE_TASK) != null)
                {
                    this.stateInterBibleLoad = (StateService) data.get(InterBibleLoadAsyncTask.KEY_DATA_STATE_TASK);
                }
                if (data.get(InterBibleLoadAsyncTask.KEY_DATA_TIMESTAMP_RESULT) != null)
                {
                    this.timestampResultInterBibleLoad = (long) data.get(InterBibleLoadAsyncTask.KEY_DATA_TIMESTAMP_RESULT);
                }
                if (data.get(InterBibleLoadAsyncTask.KEY_DATA_RESULT) != null)
                {
                    this.resultInterBibleLoad = (Comparison) data.get(InterBibleLoadAsyncTask.KEY_DATA_RESULT);
                }
                notifyObservers(idService);
                return true;
            }
        }

        return false;
    }

    @Override
    public void addObserver(int idService, Observer observer) {
        switch (idService) {
            case SERVICE_LOAD_BIBLE: {
                if (!this.observersServiceLoadBible.contains(observer)) {
                    this.observersServiceLoadBible.add(observer);
                }
                break;
            }
            case SERVICE_SEARCH: {
                if (!this.observersServiceSearch.contains(observer)) {
                    this.observersServiceSearch.add(observer);
                }
                break;
            }
            case SERVICE_IMPORT_EXPORT: {
                if (!this.observersServiceImportExport.contains(observer)) {
                    this.observersServiceImportExport.add(observer);
                }
                break;
            }
            case SERVICE_INTER_BIBLE_LOAD: {
                if (!this.observersServiceInterBibleLoad.contains(observer)) {
                    this.observersServiceInterBibleLoad.add(observer);
                }
                break;
            }
        }
    }

    @Override
    public void removeObserver(int idService, Observer observer) {
        switch (idService) {
            case SERVICE_LOAD_BIBLE: {
                this.observersServiceLoadBible.remove(observer);
                break;
            }
            case SERVICE_SEARCH: {
                this.observersServiceSearch.remove(observer);
                break;
            }
            case SERVICE_IMPORT_EXPORT: {
                this.observersServiceImportExport.remove(observer);
                break;
            }
            case SERVICE_INTER_BIBLE_LOAD: {
                this.observersServiceInterBibleLoad.remove(observer);
                break;
            }
        }
    }

    @Override
    public void notifyObserver(int idService, Observer observer) {
        switch (idService) {
            case SERVICE_LOAD_BIBLE: {
                if (observer != null) {
                    LoadBibleResponse loadBibleResponse = new LoadBibleResponse(idService, this.stateBibleLoading, this.timestampResultBibleLoading);
                    loadBibleResponse.setProgress(this.progressBibleLoading);
                    loadBibleResponse.setActivity(this.progressBibleLoadingActualActivity);
                    loadBibleResponse.setMessage(this.resultBibleLoading);
                    observer.update(loadBibleResponse);
                }
                break;
            }
            case SERVICE_SEARCH: {
                if (observer != null) {
                    SearchResponse searchResponse = new SearchResponse(
                            this.stateSearching, this.timestampResultSearching, this.resultSearching,
                            this.progressSearching, (short)this.progressSearchingActualBookNumber, this.progressSearchingActualNumberSearchedItems
                    );
                    observer.update(searchResponse);
                }
                break;
            }
            case SERVICE_IMPORT_EXPORT:
            {
                if (observer != null) {
                    ImportExportResponse importExportResponse = new ImportExportResponse(
                            this.stateImportExport, this.timestampResultImportExport
                    );
                    importExportResponse.setProgress(this.progressImportExport);
                    importExportResponse.setMessage(this.resultImportExport);
                    observer.update(importExportResponse);
                }
                break;
            }
            case SERVICE_INTER_BIBLE_LOAD:
            {
                if (observer != null) {
                    InterBibleLoadResponse interBibleLoadResponse = new InterBibleLoadResponse(
                            this.stateInterBibleLoad, this.timestampResultInterBibleLoad, this.resultInterBibleLoad, this.progressInterBibleLoad
                    );
                    observer.update(interBibleLoadResponse);
                }
                break;
            }
        }
    }

    /**
     * Builds one response from the current fields and hands the same object to every observer of
     * the service, in the order they were added.
     */
    private void notifyObservers(int idService) {
        switch (idService) {
            case SERVICE_LOAD_BIBLE: {
                LoadBibleResponse loadBibleResponse = new LoadBibleResponse(idService, this.stateBibleLoading, this.timestampResultBibleLoading);
                loadBibleResponse.setProgress(this.progressBibleLoading);
                loadBibleResponse.setActivity(this.progressBibleLoadingActualActivity);
                loadBibleResponse.setMessage(this.resultBibleLoading);
                for (Observer observer : this.observersServiceLoadBible) {
                    observer.update(loadBibleResponse);
                }
                break;
            }
            case SERVICE_SEARCH: {
                SearchResponse searchResponse = new SearchResponse(
                        this.stateSearching, this.timestampResultSearching, this.resultSearching,
                        this.progressSearching, (short)this.progressSearchingActualBookNumber, this.progressSearchingActualNumberSearchedItems
                );
                for (Observer observer : this.observersServiceSearch) {
                    observer.update(searchResponse);
                }
                break;
            }
            case SERVICE_IMPORT_EXPORT: {
                ImportExportResponse importExportResponse = new ImportExportResponse(
                        this.stateImportExport, this.timestampResultImportExport
                );
                importExportResponse.setProgress(this.progressImportExport);
                importExportResponse.setMessage(this.resultImportExport);
                for (Observer observer : this.observersServiceImportExport) {
                    observer.update(importExportResponse);
                }
                break;
            }
            case SERVICE_INTER_BIBLE_LOAD: {
                InterBibleLoadResponse interBibleLoadResponse = new InterBibleLoadResponse(
                        this.stateInterBibleLoad, this.timestampResultInterBibleLoad, this.resultInterBibleLoad, this.progressInterBibleLoad
                );
                for (Observer observer : this.observersServiceInterBibleLoad) {
                    observer.update(interBibleLoadResponse);
                }
                break;
            }
        }
    }

    @Override
    public boolean isRunningService(int idService) {
        switch (idService) {
            case SERVICE_LOAD_BIBLE: {
                return (this.loadBibleAsyncTask != null &&
                        !this.loadBibleAsyncTask.isCancelled() &&
                        this.loadBibleAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)
                );
            }
            case SERVICE_SEARCH: {
                return (this.stateSearching == Subject.StateService.Running);
            }
            case SERVICE_IMPORT_EXPORT: {
                return (this.stateImportExport == Subject.StateService.Running);
            }
            case SERVICE_INTER_BIBLE_LOAD: {
                return (this.stateInterBibleLoad == Subject.StateService.Running);
            }
            default: {
                return false;
            }
        }


    }

    @Override
    public AppDbHelper getAppDbHelper() {
        if (appDbHelper == null)
            appDbHelper = new AppDbHelper(this, "app_data.db");
        return appDbHelper;
    }

    /**
     * Created lazily on first use, like the app database helper.
     */
    public DownloadModuleHelper getDownloadModuleHelper() {
        if (downloadModuleHelper == null)
            downloadModuleHelper = new DownloadModuleHelper(this, "download_list.db");
        return downloadModuleHelper;
    }

    @Override
    public BibleDbHelper getBibleDbHelper(String biblePath) {
        BibleDbHelper bibleDbHelper = bibleDbHelpers.get(biblePath);
        if (bibleDbHelper == null) {
            bibleDbHelper = new BibleDbHelper(this, biblePath);
            bibleDbHelpers.put(biblePath, bibleDbHelper);
        }
        return bibleDbHelper;
    }

    @Override
    public void closeAppDbHelper() {
        if (appDbHelper != null) {
            appDbHelper.close();
            appDbHelper = null;
        }
    }
    /**
     * Closes the helper and sets the field to null, so getDownloadModuleHelper would create a new
     * one.
     */
    private void closeDownloadModuleHelper() {
        if (downloadModuleHelper != null) {
            downloadModuleHelper.close();
            downloadModuleHelper = null;
        }
    }

    @Override
    public void closeBibleDbHelper(String biblePath) {
        // Removes the entry before closing, so a later getBibleDbHelper for the path opens a fresh
        // helper instead of returning a closed one.
        BibleDbHelper bibleDbHelper = bibleDbHelpers.remove(biblePath);
        if (bibleDbHelper != null) {
            bibleDbHelper.close();
        }
    }

    @Override
    public void closeAllBibleDbHelpers() {
        // Closes every cached helper, then empties the map, so later requests create new helpers.
        for (BibleDbHelper bibleDbHelper : this.bibleDbHelpers.values()) {
            bibleDbHelper.close();
        }
        this.bibleDbHelpers.clear();
    }

    public BibleNavigator getBibleNavigator() {
        return bibleNavigator;
    }

    /**
     * A static cached pool that creates threads as needed and reuses idle ones, shared by all
     * services. Threads are named "AppAsyncTask #1", "#2" and so on in creation order.
     */
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AppAsyncTask #" + mCount.getAndIncrement());
        }
    });

    /**
     * Picks the lowest free name of the form six digits plus ".db", skipping names already stored
     * in BibleInfo rows and names still reserved. Example: rows with 000001.db and 000003.db plus
     * reserved 000002.db give 1 taken, 2 reserved, 3 taken, so 000004.db. Gaps are reused: rows
     * with only 000002.db give 000001.db. An SQL error shows a long toast and returns null.
     */
    public String reserveBibleDbName() {
        if (this.reservedBibleDbNames == null)
            this.reservedBibleDbNames = new HashSet<>();
        Set<String> bibleDbNames = new HashSet<>(this.reservedBibleDbNames);
        try {
            AppDbHelper appDbHelper = getAppDbHelper();
            List<BibleInfo> bibleInfos = appDbHelper.getBibleInfoDao().queryBuilder().selectColumns("dbName").query();
            for (BibleInfo bibleInfo : bibleInfos) {
                bibleDbNames.add(bibleInfo.getDbName());
            }
        } catch (SQLException e) {
            Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
            Log.e("DB ERROR", e.getMessage(), e);
            return null;
        }
        int number = 0;
        String dbName;
        do {
            dbName = String.format("%06d.db", ++number);
        } while (bibleDbNames.contains(dbName));
        // Keeps the name reserved until releaseBibleDbName, so a second caller doesn't pick the
        // same name before the first one saves its row.
        this.reservedBibleDbNames.add(dbName);
        return dbName;
    }

    /**
     * Expects an earlier reserveBibleDbName call, which creates the set. A null or unknown name
     * changes nothing.
     */
    public void releaseBibleDbName(String bibleDbName) {
        this.reservedBibleDbNames.remove(bibleDbName);
    }
}
