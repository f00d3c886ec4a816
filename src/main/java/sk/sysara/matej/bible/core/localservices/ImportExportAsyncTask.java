package sk.sysara.matej.bible.core.localservices;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import com.j256.ormlite.misc.TransactionManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BiblePreferencesUtil;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.support.TransactionException;
import sk.sysara.matej.bible.db.BibleDbHelper;

/**
 * Runs one import or export request off the UI thread and reports its state to BibleApplication
 * under idService. The result is a string resource id for the message to show, or null when
 * nothing ran.
 */
public class ImportExportAsyncTask extends AsyncTask<ImportExportRequest, Float, Integer> {

    /**
     * Keys of the SparseArray passed to actualizeStateService. An update holds only the keys that
     * changed.
     */
    public static final int KEY_DATA_STATE_TASK = 0;

    public static final int KEY_DATA_TIMESTAMP_RESULT = 1;

    public static final int KEY_DATA_PROGRESS = 2;

    public static final int KEY_DATA_RESULT = 3;

    private final int idService;

    private final BibleApplication bibleApplication;

    public ImportExportAsyncTask(BibleApplication bibleApplication, int idService) {
        super();
        this.idService = idService;
        this.bibleApplication = bibleApplication;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        SparseArray<Object> data = new SparseArray<>();
        // AsyncTask calls either onCancelled or onPostExecute, so a run ends with exactly one
        // Canceled or Finished state, and progress is reset to 0 in both.
        data.put(KEY_DATA_STATE_TASK, Subject.StateService.Canceled);
        data.put(KEY_DATA_TIMESTAMP_RESULT, System.currentTimeMillis());
        data.put(KEY_DATA_PROGRESS, 0f);
        bibleApplication.actualizeStateService(idService, data);
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        // Guard against an empty varargs call. Only the first value is reported.
        if (values != null && values.length > 0) {
            SparseArray<Object> data = new SparseArray<>();
            data.put(KEY_DATA_PROGRESS, values[0]);
            bibleApplication.actualizeStateService(idService, data);
        }
    }

    @Override
    protected void onPostExecute(Integer stringIdMessage) {
        super.onPostExecute(stringIdMessage);
        SparseArray<Object> data = new SparseArray<>();
        data.put(KEY_DATA_STATE_TASK, Subject.StateService.Finished);
        data.put(KEY_DATA_TIMESTAMP_RESULT, System.currentTimeMillis());
        data.put(KEY_DATA_PROGRESS, 0f);
        data.put(KEY_DATA_RESULT, stringIdMessage);
        bibleApplication.actualizeStateService(idService, data);
    }

    @Override
    protected Integer doInBackground(ImportExportRequest... importExportRequests) {
        try {

            // With no request the task returns null, so onPostExecute reports Finished with a null
            // result.
            if (importExportRequests == null || importExportRequests.length == 0) {
                return null;
            }
            ImportExportRequest importExportRequest = importExportRequests[0];

            if (importExportRequest == null) {
                return null;
            }

            publishProgress(0f);

            Integer result = null;
            // set for exports: their target file is removed when the export fails or is cancelled
            boolean deleteTempFileIfExists = false;

            try {
                // Mode codes 1 to 15 pick the operation. A code not listed leaves result null.
                switch (importExportRequest.getMode()) {
                    case 3: // bible export
                        deleteTempFileIfExists = true;
                        result = exportBible(importExportRequest.getBibleDbPath(), importExportRequest.getFileUri());
                        break;
                    case 6: // titles import
                        result = importTitles(importExportRequest.getBibleDbPath(),
                                importExportRequest.getFileUri(),
                                importExportRequest.getCollisionAction(),
                                importExportRequest.getMapping());
                        break;
                    case 1: // bookmarks import
                        result = importBookmarks(importExportRequest.getBibleDbPath(),
                                importExportRequest.getFileUri(),
                                importExportRequest.getCollisionAction(),
                                importExportRequest.getMapping());
                        break;
                    case 2: // tags import
                        result = importTags(importExportRequest.getBibleDbPath(),
                                importExportRequest.getFileUri(),
                                importExportRequest.getCollisionAction(),
                                importExportRequest.getMapping());
                        break;
                    case 14: // notes import
                        result = importNotes(importExportRequest.getBibleDbPath(),
                                importExportRequest.getFileUri(),
                                importExportRequest.getCollisionAction(),
                                importExportRequest.getImportMode(),
                                importExportRequest.getMapping());
                        break;
                    case 8: // preferences import
                        result = importPreferences(importExportRequest.getFileUri(), importExportRequest.getImportMode());
                        break;
                    case 9: // preferences export
                        deleteTempFileIfExists = true;
                        result = exportPreferences(importExportRequest.getFileUri());
                        break;
                    case 10: // data backup
                        deleteTempFileIfExists = true;
                        result = dataBackup(importExportRequest.getFileUri());
                        break;
                    case 11: // data recovery
                        result = dataRecovery(importExportRequest.getFileUri());
                        break;
                    case 12: // cross references import
                        result = importCrossReferencesSystem(importExportRequest.getFileUri());
                        break;
                    case 13: // cross references export
                        deleteTempFileIfExists = true;
                        result = exportCrossReferencesSystem(importExportRequest.getFileUri());
                        break;
                    case 4: // bookmarks export
                    case 7: // titles export
                    case 15: // notes export
                    case 5: // tags export
                        deleteTempFileIfExists = true;
                        File tmpFile = null;
                        PrintWriter errorLog = null;
                        try {
                            // getExternalCacheDir can return null when external storage is
                            // unavailable. The export then runs with a null errorLog and no log
                            // file is written.
                            tmpFile = bibleApplication.getExternalCacheDir();
                            if (tmpFile != null) {
                                String tmpFileName = "lastExport";
                                if (importExportRequest.getMode() == 4) {
                                    tmpFileName += ".bookmarks";
                                } else if (importExportRequest.getMode() == 7) {
                                    tmpFileName += ".titles";
                                } else if (importExportRequest.getMode() == 15) {
                                    tmpFileName += ".notes";
                                } else if (importExportRequest.getMode() == 5) {
                                    tmpFileName += ".tags";
                                }
                                // For mode 4 this gives <external
                                // cache>/Logs/lastExport.bookmarks.log. FileWriter with append
                                // false overwrites the previous run's log.
                                tmpFile = new File(new File(tmpFile, "Logs"), tmpFileName + ".log");
                                // Creates the Logs directory on first use. The result of mkdirs is
                                // ignored, and a failure shows up as an IOException from
                                // FileWriter.
                                tmpFile.getParentFile().mkdirs();
                                errorLog = new PrintWriter(new BufferedWriter(new FileWriter(tmpFile, false)));
                                // A byte order mark goes first so that text viewers recognise the
                                // file's Unicode encoding.
                                errorLog.print("\ufeff");
                                errorLog.println("Bible Application Version: " + bibleApplication.getPackageManager().getPackageInfo(bibleApplication.getPackageName(), 0).versionName);
                                errorLog.println("Export Timestamp: " + Calendar.getInstance().getTime().toString());
                                errorLog.println();
                            }
                            // errorLog may be null here, so each export method must accept a
                            // missing log.
                            switch (importExportRequest.getMode()) {
                                case 4:
                                    result = exportBookmarks(importExportRequest.getBibleDbPath(), importExportRequest.getFileUri(), errorLog);
                                    break;
                                case 7:
                                    result = exportTitles(importExportRequest.getBibleDbPath(), importExportRequest.getFileUri(), errorLog);
                                    break;
                                case 15:
                                    result = exportNotes(importExportRequest.getBibleDbPath(), importExportRequest.getFileUri(), errorLog);
                                    break;
                                case 5:
                                    result = exportTags(importExportRequest.getBibleDbPath(), importExportRequest.getFileUri(), errorLog);
                                    break;
                            }
                        } catch (IOException e) {
                            // On these exceptions result stays null, so the outer finally deletes
                            // the target file.
                            Log.e("IOException", e.getMessage(), e);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e("NameNotFoundException", e.getMessage(), e);
                        } finally {
                            if (errorLog != null) {
                                errorLog.close();
                            }
                        }
                        // The log is kept only when the export returned export_success_msg. The
                        // errorLog check ensures the file was actually created before deleting it.
                        if (!Integer.valueOf(R.string.export_success_msg).equals(result) && tmpFile != null && errorLog != null) {
                            tmpFile.delete();
                        }
                        break;
                }
            } finally {
                // && binds tighter than ||. The target file is deleted when the result is neither
                // success message, or when the task was cancelled, even after a successful write.
                if (deleteTempFileIfExists && importExportRequest.getFileUri() != null
                        && (!Integer.valueOf(R.string.export_success_msg).equals(result)
                        && !Integer.valueOf(R.string.backup_success_msg).equals(result) || isCancelled())) {
                    FileUtil.deleteFile(this.bibleApplication, importExportRequest.getFileUri());
                }
            }

            return result;
        } catch (Throwable thrown) {
            // Every Throwable, checked ones included, leaves through rethrow$.
            throw rethrow$(thrown);
        }
    }

    private Integer importBookmarks(String bibleDbPath, Uri fileImport, int collisionAction, Map<Integer, Integer> idMapping) {

        publishProgress(0f);
        File idBibleFile = new File(bibleDbPath);
        // The destination bible database file must already exist, otherwise no transaction is
        // opened.
        if (!idBibleFile.exists()) {
            return R.string.import_destination_bible_unavailable;
        }

        BibleDbHelper bibleDbHelper = this.bibleApplication.getBibleDbHelper(bibleDbPath);

        Integer importResult;
        try {

            importResult = TransactionManager.callInTransaction(bibleDbHelper.getConnectionSource(),
                    new ImportBookmarks(bibleDbHelper,
                            fileImport,
                            collisionAction,
                            idMapping));
        } catch (SQLException e) {
            Log.e("SQLException", e.getMessage(), e);
            // callInTransaction rolls back and wraps the callable's exception in an SQLException.
            // A TransactionException cause carries the message id chosen by the import. Any other
            // SQL failure is reported as a wrong file format.
            importResult = e.getCause() instanceof TransactionException
                    ? (Integer) ((TransactionException) e.getCause()).getResult()
                    : R.string.import_wrong_format_file;
        }
        return importResult;
    }

    private Integer importTitles(String bibleDbPath, Uri fileImport, int collisionAction, Map<Integer, Integer> idMapping) {

        publishProgress(0f);
        File idBibleFile = new File(bibleDbPath);
        if (!idBibleFile.exists()) {
            return R.string.import_destination_bible_unavailable;
        }

        BibleDbHelper bibleDbHelper = this.bibleApplication.getBibleDbHelper(bibleDbPath);

        Integer importResult;
        try {

            importResult = TransactionManager.callInTransaction(bibleDbHelper.getConnectionSource(),
                    new ImportTitles(bibleDbHelper,
                            fileImport,
                            collisionAction,
                            idMapping));
        } catch (SQLException e) {
            Log.e("SQLException", e.getMessage(), e);
            // Same rollback-to-result mapping as in importBookmarks.
            importResult = e.getCause() instanceof TransactionException
                    ? (Integer) ((TransactionException) e.getCause()).getResult()
                    : R.string.import_wrong_format_file;
        }
        return importResult;
    }

    private Integer importNotes(String bibleDbPath, Uri fileImport, int collisionAction, int importMode, Map<Integer, Integer> mapping) {

        publishProgress(0f);
        File idBibleFile = new File(bibleDbPath);
        if (!idBibleFile.exists()) {
            return R.string.import_destination_bible_unavailable;
        }

        BibleDbHelper bibleDbHelper = this.bibleApplication.getBibleDbHelper(bibleDbPath);

        Integer importResult;
        try {

            importResult = TransactionManager.callInTransaction(bibleDbHelper.getConnectionSource(),
                    new ImportNotes(bibleDbHelper,
                            fileImport,
                            collisionAction,
                            importMode,
                            mapping));

        } catch (SQLException e) {
            Log.e("SQLException", e.getMessage(), e);
            // Same rollback-to-result mapping as in importBookmarks.
            importResult = e.getCause() instanceof TransactionException
                    ? (Integer) ((TransactionException) e.getCause()).getResult()
                    : R.string.import_wrong_format_file;
        }
        return importResult;
    }

    private Integer importTags(String bibleDbPath, Uri fileImport, int collisionAction, Map<Integer, Integer> idMapping) {
        publishProgress(0f);
        File idBibleFile = new File(bibleDbPath);
        if (!idBibleFile.exists()) {
            return R.string.import_destination_bible_unavailable;
        }

        BibleDbHelper bibleDbHelper = this.bibleApplication.getBibleDbHelper(bibleDbPath);

        Integer importResult;
        try {
            importResult = TransactionManager.callInTransaction(bibleDbHelper.getConnectionSource(),
                    new ImportTags(bibleDbHelper,
                            fileImport,
                            collisionAction,
                            idMapping));
        } catch (SQLException e) {
            // Same mapping as the other imports, but this failure is not logged.
            importResult = e.getCause() instanceof TransactionException
                    ? (Integer) ((TransactionException) e.getCause()).getResult()
                    : R.string.import_wrong_format_file;
        }
        return importResult;
    }


    /**
     * Throwing from inside a transaction callable makes ORMLite roll back. The result travels back
     * to the caller as the exception's cause.
     */
    private void fireRollback(Object result) throws TransactionException {
        throw new TransactionException(result);
    }

    private Integer importPreferences(Uri importUri, int importMode) {

        // A small non-zero value shows that work has started before the preferences are read.
        publishProgress(.01f);

        if (this.isCancelled()) {
            return null;
        }

        BiblePreferencesUtil preferencesUtil = new BiblePreferencesUtil(this.bibleApplication);
        try {
            // openInputStream throws FileNotFoundException for a missing Uri, which is caught
            // below as import_file_does_not_exists.
            preferencesUtil.importPreferences(PreferenceManager.getDefaultSharedPreferences(
                    ImportExportAsyncTask.this.bibleApplication),
                    this.bibleApplication.getContentResolver().openInputStream(importUri),
                    importMode);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", e.getMessage(), e);
            return R.string.import_file_does_not_exists;
        } catch (IOException e) {
            Log.e("IOException", e.getMessage(), e);
            return R.string.io_exception;
        } catch (ClassNotFoundException e) {
            Log.e("ClassNotFoundException", e.getMessage(), e);
            // ClassNotFoundException from the preference reader means the file content is not the
            // expected format.
            return R.string.import_wrong_format_file;
        }

        publishProgress(.98f);

        // The preferences are already written at this point, so a cancellation still reports
        // success.
        if (this.isCancelled()) {
            return R.string.import_success_msg;
        }

        publishProgress(1f);
        return R.string.import_success_msg;
    }
}
