/*
 * Runs the app's import, export, backup and recovery jobs on an AsyncTask background thread and
 * reports state, progress and a message resource id to the application under one service id.
 * doInBackground picks the job from the request mode. Exports of bookmarks, titles, notes and tags
 * share one serialized layout: an int hash, the source BibleMap, then records. The matching import
 * callables read that layout back through a class filter and convert every position into the
 * destination bible's numbering. Record and XML cross-reference imports run inside an ORMLite
 * transaction and roll back by throwing a TransactionException whose payload becomes the result,
 * while backup writes a zip that dataRecovery reads back in three passes.
 */
package sk.sysara.matej.bible.core.localservices;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.AppFolder;
import sk.sysara.matej.bible.base.utilities.ColorUtils;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.base.utilities.ProgressInputStream;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.BiblePositionConverter;
import sk.sysara.matej.bible.core.BiblePreferencesUtil;
import sk.sysara.matej.bible.core.NotesMerger;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.data.Tag;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.interfaces.Config;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.support.TransactionException;
import sk.sysara.matej.bible.core.localservices.support.WhereConditionBuilder;
import sk.sysara.matej.bible.core.localservices.support.XmlElement;
import sk.sysara.matej.bible.db.AppDbHelper;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.CrossReferenceDbHelper;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Bookmark;
import sk.sysara.matej.bible.db.model.CrossReference;
import sk.sysara.matej.bible.db.model.CrossReferenceInfo;
import sk.sysara.matej.bible.db.model.Note;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.db.model.Verse;
import sk.sysara.matej.bible.export.BackupInfo;
import sk.sysara.matej.bible.export.EBookmark;
import sk.sysara.matej.bible.export.ENote;
import sk.sysara.matej.bible.export.ENotes;
import sk.sysara.matej.bible.export.ETag;
import sk.sysara.matej.bible.export.ETitle;

/**
 * Runs one import or export request off the UI thread and reports its state to BibleApplication
 * under idService. The result is a string resource id for the message to show, or null when
 * nothing ran.
 * Progress is published as a fraction from 0 to 1, and a cancelled task also ends with null.
 */
public class ImportExportAsyncTask extends AsyncTask<ImportExportRequest, Float, Integer> {

    /**
     * Key for the task state in the SparseArray sent to actualizeStateService; the value is a
     * Subject.StateService and is set only by onCancelled and onPostExecute.
     */
    public static final int KEY_DATA_STATE_TASK = 0;

    /**
     * Key for the wall-clock time in milliseconds at which the task ended, whether it was
     * cancelled or finished.
     */
    public static final int KEY_DATA_TIMESTAMP_RESULT = 1;

    /**
     * Key for the progress fraction; onProgressUpdate sends it on its own, while both end
     * callbacks reset it to 0.
     */
    public static final int KEY_DATA_PROGRESS = 2;

    /**
     * Key for the result message resource id; only onPostExecute sets it, and the value can be
     * null.
     */
    public static final int KEY_DATA_RESULT = 3;

    /**
     * Identifies this task's entry in the application's service state; every state update passes
     * it.
     */
    private final int idService;

    /**
     * Supplies the database helpers, navigator, content resolver and state sink that every job
     * uses.
     */
    private final BibleApplication bibleApplication;

    /**
     * The task keeps no other state; the request to run arrives later through doInBackground's
     * parameters.
     */
    public ImportExportAsyncTask(BibleApplication bibleApplication, int idService) {
        super();
        this.idService = idService;
        this.bibleApplication = bibleApplication;
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the final state
     * is Canceled with no result key, and progress drops back to 0.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        SparseArray<Object> data = new SparseArray<>();
        data.put(KEY_DATA_STATE_TASK, Subject.StateService.Canceled);
        data.put(KEY_DATA_TIMESTAMP_RESULT, System.currentTimeMillis());
        data.put(KEY_DATA_PROGRESS, 0f);
        bibleApplication.actualizeStateService(idService, data);
    }

    /**
     * Forwards only the first value as progress; a null or empty varargs array sends nothing.
     */
    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        if (values != null && values.length > 0) {
            SparseArray<Object> data = new SparseArray<>();
            data.put(KEY_DATA_PROGRESS, values[0]);
            bibleApplication.actualizeStateService(idService, data);
        }
    }

    /**
     * Runs on the UI thread with doInBackground's return value; null arrives, for example, when
     * the request array or the request itself was missing, or when a mode matched no case.
     */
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

    /**
     * Only the first request is run and any further ones are ignored. Each job publishes its own
     * progress from 0 to 1 and returns a string resource id. The finally around the switch removes
     * an export's output when it did not succeed.
     */
    @Override
    protected Integer doInBackground(ImportExportRequest... importExportRequests) {
        try {

            if (importExportRequests == null || importExportRequests.length == 0) {
                return null;
            }
            ImportExportRequest importExportRequest = importExportRequests[0];

            if (importExportRequest == null) {
                return null;
            }

            // Resets the shown progress before the chosen job starts.
            publishProgress(0f);

            // result stays null when the mode matches no case, or when the log setup below fails
            // before the export begins; that null then reaches onPostExecute.
            Integer result = null;
            // set for exports: their target file is removed when the export fails or is cancelled
            boolean deleteTempFileIfExists = false;

            // The finally below runs even when a job throws, so a partly written export target is
            // still removed.
            try {
                switch (importExportRequest.getMode()) {
                    case ImportExportRequest.MODE_EXPORT_BIBLE: // bible export
                        deleteTempFileIfExists = true;
                        result = exportBible(importExportRequest.getBibleDbPath(), importExportRequest.getFileUri());
                        break;
                    case ImportExportRequest.MODE_IMPORT_TITLES: // titles import
                        result = importTitles(importExportRequest.getBibleDbPath(),
                                importExportRequest.getFileUri(),
                                importExportRequest.getCollisionAction(),
                                importExportRequest.getMapping());
                        break;
                    case ImportExportRequest.MODE_IMPORT_BOOKMARKS: // bookmarks import
                        result = importBookmarks(importExportRequest.getBibleDbPath(),
                                importExportRequest.getFileUri(),
                                importExportRequest.getCollisionAction(),
                                importExportRequest.getMapping());
                        break;
                    case ImportExportRequest.MODE_IMPORT_TAGS: // tags import
                        result = importTags(importExportRequest.getBibleDbPath(),
                                importExportRequest.getFileUri(),
                                importExportRequest.getCollisionAction(),
                                importExportRequest.getMapping());
                        break;
                    case ImportExportRequest.MODE_IMPORT_NOTES: // notes import
                        result = importNotes(importExportRequest.getBibleDbPath(),
                                importExportRequest.getFileUri(),
                                importExportRequest.getCollisionAction(),
                                importExportRequest.getImportMode(),
                                importExportRequest.getMapping());
                        break;
                    case ImportExportRequest.MODE_IMPORT_PREFERENCES: // preferences import
                        result = importPreferences(importExportRequest.getFileUri(), importExportRequest.getImportMode());
                        break;
                    case ImportExportRequest.MODE_EXPORT_PREFERENCES: // preferences export
                        deleteTempFileIfExists = true;
                        result = exportPreferences(importExportRequest.getFileUri());
                        break;
                    // A backup's success id is backup_success_msg rather than export_success_msg,
                    // which is why the finally below checks for both ids.
                    case ImportExportRequest.MODE_DATA_BACKUP: // data backup
                        deleteTempFileIfExists = true;
                        result = dataBackup(importExportRequest.getFileUri());
                        break;
                    case ImportExportRequest.MODE_DATA_RECOVERY: // data recovery
                        result = dataRecovery(importExportRequest.getFileUri());
                        break;
                    case ImportExportRequest.MODE_IMPORT_CROSS_REFERENCES: // cross references import
                        result = importCrossReferencesSystem(importExportRequest.getFileUri());
                        break;
                    case ImportExportRequest.MODE_EXPORT_CROSS_REFERENCES: // cross references export
                        deleteTempFileIfExists = true;
                        result = exportCrossReferencesSystem(importExportRequest.getFileUri());
                        break;
                    // The four record exports share one text log and differ only in the log file
                    // suffix and in the export method chosen by the inner switch.
                    case ImportExportRequest.MODE_EXPORT_BOOKMARKS: // bookmarks export
                    case ImportExportRequest.MODE_EXPORT_TITLES: // titles export
                    case ImportExportRequest.MODE_EXPORT_NOTES: // notes export
                    case ImportExportRequest.MODE_EXPORT_TAGS: // tags export
                        deleteTempFileIfExists = true;
                        File tmpFile = null;
                        PrintWriter errorLog = null;
                        try {
                            // Without an external cache directory, tmpFile and errorLog stay null
                            // and the export runs with no text log.
                            tmpFile = bibleApplication.getExternalCacheDir();
                            if (tmpFile != null) {
                                String tmpFileName = "lastExport";
                                if (importExportRequest.getMode() == ImportExportRequest.MODE_EXPORT_BOOKMARKS) {
                                    tmpFileName += ".bookmarks";
                                } else if (importExportRequest.getMode() == ImportExportRequest.MODE_EXPORT_TITLES) {
                                    tmpFileName += ".titles";
                                } else if (importExportRequest.getMode() == ImportExportRequest.MODE_EXPORT_NOTES) {
                                    tmpFileName += ".notes";
                                } else if (importExportRequest.getMode() == ImportExportRequest.MODE_EXPORT_TAGS) {
                                    tmpFileName += ".tags";
                                }
                                // The log goes to Logs/lastExport.<kind>.log under the external
                                // cache, and each export of the same kind overwrites it because
                                // the FileWriter opens with append set to false.
                                tmpFile = new File(new File(tmpFile, "Logs"), tmpFileName + ".log");
                                tmpFile.getParentFile().mkdirs();
                                errorLog = new PrintWriter(new BufferedWriter(new FileWriter(tmpFile, false)));
                                // Writes U+FEFF first as a byte order mark, ahead of the header
                                // lines.
                                errorLog.print("\ufeff");
                                // getPackageInfo can throw NameNotFoundException, which is caught
                                // below; the export then never starts and result stays null.
                                errorLog.println("Bible Application Version: " + bibleApplication.getPackageManager().getPackageInfo(bibleApplication.getPackageName(), 0).versionName);
                                errorLog.println("Export Timestamp: " + Calendar.getInstance().getTime().toString());
                                errorLog.println();
                            }
                            switch (importExportRequest.getMode()) {
                                case ImportExportRequest.MODE_EXPORT_BOOKMARKS:
                                    result = exportBookmarks(importExportRequest.getBibleDbPath(), importExportRequest.getFileUri(), errorLog);
                                    break;
                                case ImportExportRequest.MODE_EXPORT_TITLES:
                                    result = exportTitles(importExportRequest.getBibleDbPath(), importExportRequest.getFileUri(), errorLog);
                                    break;
                                case ImportExportRequest.MODE_EXPORT_NOTES:
                                    result = exportNotes(importExportRequest.getBibleDbPath(), importExportRequest.getFileUri(), errorLog);
                                    break;
                                case ImportExportRequest.MODE_EXPORT_TAGS:
                                    result = exportTags(importExportRequest.getBibleDbPath(), importExportRequest.getFileUri(), errorLog);
                                    break;
                            }
                        } catch (IOException e) {
                            // An IOException here comes from opening or writing the log, because
                            // the export methods catch their own exceptions; the export is then
                            // skipped, result stays null and the outer finally deletes the target.
                            Log.e("IOException", e.getMessage(), e);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e("NameNotFoundException", e.getMessage(), e);
                        } finally {
                            // Closing flushes the buffered writer so the log is complete on disk
                            // before it is kept or deleted.
                            if (errorLog != null) {
                                errorLog.close();
                            }
                        }
                        // The log is kept only next to a successful export; for example, a
                        // cancelled export returns null and its log is deleted.
                        if (!Integer.valueOf(R.string.export_success_msg).equals(result) && tmpFile != null && errorLog != null) {
                            tmpFile.delete();
                        }
                        break;
                }
            } finally {
                // Because && binds tighter than ||, the target is deleted when the job was an
                // export with a target and either the result is neither success id or the task was
                // cancelled. For example, a backup that returns io_exception, or any export
                // cancelled after it started writing, loses its output file.
                if (deleteTempFileIfExists && importExportRequest.getFileUri() != null
                        && (!Integer.valueOf(R.string.export_success_msg).equals(result)
                        && !Integer.valueOf(R.string.backup_success_msg).equals(result) || isCancelled())) {
                    FileUtil.deleteFile(this.bibleApplication, importExportRequest.getFileUri());
                }
            }

            return result;
        } catch (Throwable thrown) {
            // Every Throwable, checked ones included, leaves through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns import_destination_bible_unavailable at once when the destination file is gone, so
     * no helper is opened for a missing path. The ImportBookmarks callable runs in a single
     * transaction, and any fireRollback inside it undoes every bookmark inserted so far.
     */
    private Integer importBookmarks(String bibleDbPath, Uri fileImport, int collisionAction, Map<Integer, Integer> idMapping) {

        publishProgress(0f);
        File bibleDbFile = new File(bibleDbPath);
        if (!bibleDbFile.exists()) {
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
            // callInTransaction wraps whatever the callable throws in an SQLException. A
            // TransactionException cause carries the result chosen by fireRollback, which is null
            // on cancel; any other failure is reported as a wrongly formatted file.
            importResult = e.getCause() instanceof TransactionException
                    ? (Integer) ((TransactionException) e.getCause()).getResult()
                    : R.string.import_wrong_format_file;
        }
        return importResult;
    }

    /**
     * Same flow as importBookmarks, with ImportTitles doing the work; on success the callable also
     * refreshes the views of the changed bible before callInTransaction commits.
     */
    private Integer importTitles(String bibleDbPath, Uri fileImport, int collisionAction, Map<Integer, Integer> idMapping) {

        publishProgress(0f);
        File bibleDbFile = new File(bibleDbPath);
        if (!bibleDbFile.exists()) {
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
            // Maps the rollback payload the same way as importBookmarks.
            importResult = e.getCause() instanceof TransactionException
                    ? (Integer) ((TransactionException) e.getCause()).getResult()
                    : R.string.import_wrong_format_file;
        }
        return importResult;
    }

    /**
     * Same transactional flow; importMode is passed on to NotesMerger, and collisionAction decides
     * per verse whether notes are skipped, merged or overridden.
     */
    private Integer importNotes(String bibleDbPath, Uri fileImport, int collisionAction, int importMode, Map<Integer, Integer> mapping) {

        publishProgress(0f);
        File bibleDbFile = new File(bibleDbPath);
        if (!bibleDbFile.exists()) {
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
            importResult = e.getCause() instanceof TransactionException
                    ? (Integer) ((TransactionException) e.getCause()).getResult()
                    : R.string.import_wrong_format_file;
        }
        return importResult;
    }

    /**
     * Same transactional flow; the tag definitions, the tag bits on verses and any defragmentation
     * all commit or roll back together.
     */
    private Integer importTags(String bibleDbPath, Uri fileImport, int collisionAction, Map<Integer, Integer> idMapping) {
        publishProgress(0f);
        File bibleDbFile = new File(bibleDbPath);
        if (!bibleDbFile.exists()) {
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
            importResult = e.getCause() instanceof TransactionException
                    ? (Integer) ((TransactionException) e.getCause()).getResult()
                    : R.string.import_wrong_format_file;
        }
        return importResult;
    }


    /**
     * Always throws, so code after a call to it never runs, and callers rely on this; for example,
     * a null parsedBibleMap is never dereferenced after its check. The TransactionException makes
     * callInTransaction roll back and carries result out to the wrapper, where null stands for
     * cancel.
     */
    private void fireRollback(Object result) throws TransactionException {
        throw new TransactionException(result);
    }

    /**
     * Runs without a transaction: BiblePreferencesUtil reads the stream straight into the default
     * SharedPreferences, with importMode passed on. FileNotFoundException is caught before
     * IOException because it is a subclass of it, and a ClassNotFoundException while reading
     * counts as a wrong format.
     */
    private Integer importPreferences(Uri importUri, int importMode) {

        publishProgress(.01f);

        if (this.isCancelled()) {
            return null;
        }

        BiblePreferencesUtil preferencesUtil = new BiblePreferencesUtil(this.bibleApplication);
        try {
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
            return R.string.import_wrong_format_file;
        }

        publishProgress(.98f);

        if (this.isCancelled()) {
            return R.string.import_success_msg;
        }

        publishProgress(1f);
        return R.string.import_success_msg;
    }

		// Throws any throwable without having to declare it.
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
		{
			// The cast to T is erased at run time, so the original throwable propagates unwrapped.
			// The RuntimeException return type only lets callers write throw rethrow(x), which
			// satisfies the compiler's flow checks.
			throw (T)t;
		}

    /**
     * Restores a zip made by dataBackup in three forward passes, reopening the URI each time
     * because ZipArchiveInputStream only streams forward: first the info entry, then the
     * application database copy, then the bible files. Everything open is closed, and every
     * installed bible file and BibleInfo row is deleted before the third pass, so a failure after
     * that point leaves only what was restored up to then.
     */
    private Integer dataRecovery(Uri uri){
        ZipArchiveInputStream zais;
        File bibleImportTmpFile;
        String bibleImportFileName;
        // Entry name under which dataBackup stores the serialized BackupInfo.
        String backupInfoEntry = "info";
        BackupInfo backupInfo = null;
        Map<String, BibleInfo> availableBibles;
        AppDbHelper appDbHelperTmp;
        BibleDbUtil bibleDbUtil;
        ZipArchiveEntry zae;

        publishProgress((float) 0.0);
        // Cancelling before anything is read returns null and changes nothing.
        if (isCancelled()) return null;

        bibleImportFileName = FileUtil.getFileName(bibleApplication, uri);
        // The application database is extracted to the cache under the backup's file name with a
        // "__" prefix and a ".tmp" suffix; a leftover from an earlier run is removed first.
        bibleImportTmpFile = new File(bibleApplication.getCacheDir(), "__" + bibleImportFileName + ".tmp");
        FileUtil.deleteFile(bibleImportTmpFile);

        publishProgress((float) 0.01);
        try {
            // Read backup info
            zais = new ZipArchiveInputStream(bibleApplication.getContentResolver().openInputStream(uri));


            try {
                // Probe for info file
                for (zae = zais.getNextZipEntry(); zae != null; zae = zais.getNextZipEntry()) {
                    if (backupInfoEntry.equals(zae.getName())) {
                        // The filter lets only BackupInfo, java.lang classes and one-dimensional
                        // primitive arrays be deserialized; any other class in the stream fails
                        // with ClassNotFoundException, which is reported as a wrong format.
                        ObjectInputStream ois = new ObjectInputStream(zais) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                if (!isBackupInfoClass(desc.getName())) {
                                    throw new ClassNotFoundException(desc.getName());
                                }
                                return super.resolveClass(desc);
                            }
                        };
                        // The ObjectInputStream reads only the current entry, because the zip
                        // stream ends each entry's data at its boundary.
                        backupInfo = (BackupInfo) ois.readObject();
                        break;
                    }
                }
            } finally {
                // Closing here releases the URI stream. The checks that follow refuse a backup
                // that has no info entry, names no application database, or holds a database
                // version that cannot be upgraded.
                zais.close();
            }


            // Check backup info
            if (backupInfo == null
                    || !AppDbHelper.canUpgrade(backupInfo.getApplicationDBVersion())
                    || !CrossReferenceDbHelper.canUpgrade(backupInfo.getCrossReferenceDBVersion())
                    || !BibleDbHelper.canUpgrade(backupInfo.getBibleDBVersion())
                    || backupInfo.getApplicationDatabase() == null
               ) return R.string.import_wrong_format_file;

            publishProgress((float) 0.02);

            // Read application info from backup
            bibleDbUtil = new BibleDbUtil();
            // Pass two extracts the entry named in BackupInfo to the temporary file and reads its
            // BibleInfo rows.
            zais = new ZipArchiveInputStream(bibleApplication.getContentResolver().openInputStream(uri));
            List<BibleInfo> nativeAppBibles = null;
            try {
                for (zae = zais.getNextZipEntry(); zae != null; zae = zais.getNextZipEntry()) {
                    if (backupInfo.getApplicationDatabase().equals(zae.getName())) {
                        // extractFileFromZIP copies only the current entry and leaves the zip
                        // stream open for the loop.
                        extractFileFromZIP(zais, bibleImportTmpFile);
                        appDbHelperTmp = new AppDbHelper(bibleApplication, bibleImportTmpFile.getAbsolutePath());
                        try {
                            nativeAppBibles = bibleDbUtil.getAllBibles(appDbHelperTmp);

                            // A return here still runs both finally blocks, which close the
                            // temporary helper and the zip stream, and the outer finally deletes
                            // the temporary file.
                            if (nativeAppBibles == null) {
                                return R.string.database_error;
                            }
                        } finally {
                            appDbHelperTmp.close();
                        }
                        break;
                    }
                }
            } finally {
                zais.close();
            }

            // Also reached when the archive has no entry with the application database's name.
            if (nativeAppBibles == null) return R.string.import_wrong_format_file;
            publishProgress((float) 0.04);

            // Read folder info
            Map<String, AppFolder> folders = new HashMap<>();
            // Collects the folders present on this device by path, so that bible paths taken from
            // another device or storage layout can be redirected.
            List<AppFolder> folderList = AppFolder.getAppFolders(bibleApplication);
            Iterator<AppFolder> folderIterator = folderList.iterator();
            AppFolder appFolder;
            String internalMemoryFolder = null;
            String systemMemoryFolder = null;
            while (folderIterator.hasNext()) {
                appFolder = folderIterator.next();
                folders.put(appFolder.getPath(), appFolder);
                // The last SYSTEM_MEMORY folder seen wins, while only the first internal or
                // external folder is kept.
                if (appFolder.getType() == AppFolder.Type.SYSTEM_MEMORY) {
                    systemMemoryFolder = appFolder.getPath();
                } else if (internalMemoryFolder == null &&
                        (
                                (appFolder.getType() == AppFolder.Type.INTERNAL_MEMORY || appFolder.getType() == AppFolder.Type.EXTERNAL_MEMORY)
                        )
                ) {
                    internalMemoryFolder = appFolder.getPath();
                }
            }


            // Fix external directory
            availableBibles = new HashMap<String, BibleInfo>();
            Iterator<BibleInfo> iBI = nativeAppBibles.iterator();

            BibleInfo bibleInfo;
            while (iBI.hasNext()) {
                bibleInfo = iBI.next();
                // Bibles not on external memory always go to the system folder. An external bible
                // whose folder is missing here moves to the first internal or external folder, or,
                // if there is none, to the system folder with its external flag cleared. For
                // example, a bible saved on a removed card ends up in internal storage.
                if (!bibleInfo.isExternalMemory()) {
                    bibleInfo.setDataFolderPath(systemMemoryFolder);
                } else if (!folders.containsKey(bibleInfo.getDataFolderPath())) {
                    bibleInfo.setDataFolderPath(internalMemoryFolder != null ? internalMemoryFolder : systemMemoryFolder);
                    bibleInfo.setExternalMemory(internalMemoryFolder != null);
                }
                // Keyed by db name, which pass three matches against zip entry names; a bible is
                // restored from the archive only when its entry name equals its db name.
                availableBibles.put(bibleInfo.getDbName(), bibleInfo);
            }

            // Last cancel check before the navigator and the installed bibles are changed.
            if (isCancelled()) return null;

            // Detaches the navigator from every bible before the files behind them are deleted
            // below.
            bibleApplication.getBibleNavigator().setNewBible(null);
            bibleApplication.getBibleNavigator().tabManager.closeAllTabs();
            bibleApplication.getBibleNavigator().getParallelBibles().removePB(null);
            bibleApplication.getBibleNavigator().changeState();

            // Closing every helper releases the bible database files so they can be deleted and
            // replaced.
            bibleApplication.closeAllBibleDbHelpers();

            AppDbHelper appDbHelper = bibleApplication.getAppDbHelper();
            try {
                List<BibleInfo> allAppBibles = bibleDbUtil.getAllBibles(appDbHelper);
                if (allAppBibles == null) return R.string.database_error;
                publishProgress((float) 0.05);
                if (isCancelled()) return null;

                // Remove bible files
                for (BibleInfo bibleForRemoval : allAppBibles) {
                    // Removes each installed bible's database file; the restored files are written
                    // to paths computed from the backup's adjusted BibleInfo.
                    new File(bibleDbUtil.getDbPath(bibleForRemoval)).delete();
                }

                publishProgress((float) 0.06);
                // Remove bible entries from db
                appDbHelper.getBibleInfoDao().deleteBuilder().delete();

                // Progress units are one per bible plus one when the backup names a
                // cross-reference database. For example, three bibles and a cross-reference entry
                // give 4, and after two entries the bar shows 2/4 * 0.89 + 0.07 = 0.515.
                float entries = availableBibles.size() + (backupInfo.getCrossReferencesDatabase() != null ? 1 : 0);
                float completed = 0;
                publishProgress((float) 0.07);

                // Extract bible files
                zais = new ZipArchiveInputStream(bibleApplication.getContentResolver().openInputStream(uri));
                try {
                    // Pass three matches entries by name. Each matched bible is removed from
                    // availableBibles so it is handled only once, and its info row is created only
                    // after its file has been written.
                    for (zae = zais.getNextZipEntry(); zae != null; zae = zais.getNextZipEntry()) {
                        if (isCancelled()) return null;

                        if (backupInfo.getCrossReferencesDatabase() != null
                                && backupInfo.getCrossReferencesDatabase().equals(zae.getName())) {
                            publishProgress(completed / entries * 0.89F + 0.07F);
                            completed++;
                        } else if (availableBibles.containsKey(zae.getName())) {
                            publishProgress(completed / entries * 0.89F + 0.07F);
                            BibleInfo curInfo = availableBibles.remove(zae.getName());
                            // The target path comes from the adjusted folder, so a bible can land
                            // in a different folder than it had on the device that made the
                            // backup.
                            File dbPath = new File(bibleDbUtil.getDbPath(curInfo));
                            extractFileFromZIP(zais, dbPath);
                            appDbHelper.getBibleInfoDao().create(curInfo);
                            completed++;
                        }
                    }
                } finally {
                    zais.close();
                }

                // Add entries of bibles whose files were not in the archive
                Iterator<BibleInfo> leftOvers = availableBibles.values().iterator();
                // Bibles listed in the backup without a file in the archive still get their info
                // rows, so the restored list matches the backup's list.
                while (leftOvers.hasNext()) {
                    publishProgress(completed / entries * 0.89F + 0.07F);
                    if (isCancelled()) return null;
                    bibleInfo = leftOvers.next();
                    appDbHelper.getBibleInfoDao().create(bibleInfo);
                    completed++;
                }
                publishProgress(completed / entries * 0.89F + 0.07F);

            } finally {
                // Sent even on failure or cancel, so listeners re-read the application database
                // after any partial change.
                appDbHelper.publicMessage(AppDbHelper.MessageListener.APPLICATION_DATABASE_WAS_CHANGED);
            }
            publishProgress((float) 1.0);

        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", e.getMessage(), e);
            return R.string.import_file_does_not_exists;
        } catch (IOException e) {
            Log.e("IOException", e.getMessage(), e);
            return R.string.io_exception;
        } catch (ClassNotFoundException e) {
            Log.e("ClassNotFoundException", e.getMessage(), e);
            return R.string.import_wrong_format_file;
        }catch (SQLException e) {
            Log.e("DB ERROR", e.getMessage(), e);
            return R.string.database_error;
        } finally {
            // Runs on every exit, early returns included: it removes the temporary database and
            // lets the navigator open a bible again.
            FileUtil.deleteFile(bibleImportTmpFile);
            bibleApplication.getBibleNavigator().setOpenedBible();
        }

        if (isCancelled()) return null;
        return R.string.recovery_success_msg;
    }

    /**
     * Accepts exactly BackupInfo, any java.lang class, and a two-character name starting with '[',
     * which is the JVM name of a one-dimensional primitive array; object arrays and classes from
     * other packages are refused.
     */
    private static boolean isBackupInfoClass(String name) {
        return BackupInfo.class.getName().equals(name)
                || name.startsWith("java.lang.")
                || (name.length() == 2 && name.charAt(0) == '[');
    }

    private static boolean isImportClass(String name) {
        boolean array = name.startsWith("[");
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (array && name.length() == 1) {
            return true;
        }
        if (array && name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        return name.startsWith("sk.sysara.matej.bible.")
                || name.startsWith("java.lang.")
                || name.startsWith("java.util.");
    }

    /**
     * Used by all four record imports. readObject throws ClassNotFoundException for any class the
     * filter refuses, before this stream resolves that class, and the callables report that as a
     * wrong format.
     */
    public static ObjectInputStream openImportStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isImportClass(desc.getName())) {
                    throw new ClassNotFoundException(desc.getName());
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Writes the zip stream's current entry to pathToFile, replacing any existing file and
     * creating parent folders. The input stream is left open so the caller can move on to the next
     * entry, and the output is closed even when copying fails.
     */
    private void extractFileFromZIP(ZipArchiveInputStream stream, File pathToFile) throws IOException {
        if (pathToFile.exists()){
            if (!pathToFile.delete()) throw new IOException("Cannot delete file " + pathToFile.getName());
        }

        pathToFile.getParentFile().mkdirs();
        FileOutputStream outputStream = new FileOutputStream(pathToFile);
        try {
            IOUtils.copy(stream, outputStream);
        } finally {
            outputStream.close();
        }
    }
	
	/* IMPORT/Export CROSS_REFERENCES from system */	
	private Integer importCrossReferencesSystem(Uri fileToImport){
		// The source type is chosen by file name. A .xml file is parsed into a temporary database
		// that replaces cross_references.db only on success. Any other file is copied, checked as
		// a database, then copied again over cross_references.db. Both paths reinitialize the
		// navigator's cross-reference system, even after a failure.
		try{
			publishProgress(0f);
			
			String fileName = FileUtil.getFileName(bibleApplication, fileToImport);
			
			// Default result; the database branch returns it for an unusable database, so a failed
			// check reports a wrong format.
			Integer result = R.string.import_wrong_format_file;
			
			// The comparison ignores case, so FILE.XML also takes the XML path, while a null name
			// falls through to the database path.
			if (fileName!=null && fileName.toLowerCase().endsWith(".xml")){
				//XML source is parsed into a temporary database inside a transaction
				
				File targetTemporaryDatabase = bibleApplication.getDatabasePath("cross_references.db.tmp");
				
				// A temporary file that cannot be deleted stops the import before anything is
				// parsed.
				if (targetTemporaryDatabase.exists() && !targetTemporaryDatabase.delete()){
					return R.string.io_exception;
				}
				
				CrossReferenceDbHelper dbHelper = new CrossReferenceDbHelper(bibleApplication, "cross_references.db.tmp");
				
				try{
									
					// The callable writes the references and the info row in one transaction; the
					// result is import_success_msg, a rollback payload mapped below, or null on
					// cancel.
					result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new ImportCrossReferencesSystem(dbHelper, fileToImport));
					
				}catch (SQLException e) {
					Log.e("SQLException", e.getMessage(), e);
					result = e.getCause() instanceof TransactionException ?
							(Integer) ((TransactionException) e.getCause()).getResult()
							: R.string.import_wrong_format_file;
				}			
				finally{
					// Closed before the copy so that the copy sees the committed database.
					if (dbHelper.isOpen()){
						dbHelper.close();
					}
				}
				
				publishProgress(0.98f);
				
				try{
					// Compares the unboxed id; a null result from a cancel skips the replacement
					// and leaves the installed database in place.
					if (result!=null && result==R.string.import_success_msg){
						//delete existing database and overwrite
						bibleApplication.getBibleNavigator().cleanUpCrossReferenceSystem();
						
						// The navigator releases the old system just above, before its file is
						// deleted and overwritten.
						File crossReferencesDatabase = bibleApplication.getDatabasePath("cross_references.db");
						
						// Returning here still runs the finally, so the system is reinitialized
						// and the temporary file removed.
						if (crossReferencesDatabase.exists() && !crossReferencesDatabase.delete()){
							return R.string.io_exception;
						}
						
						FileUtil.copyFile(targetTemporaryDatabase, crossReferencesDatabase);
					}
					publishProgress(1f);
				}
				catch(IOException e){
					Log.e("IOException", e.getMessage(), e);
					result = R.string.io_exception;
				}
				finally{
					//initialize again
					bibleApplication.getBibleNavigator().initializeCrossReferenceSystem();
					// Removes the temporary database on every exit, success included, once it has
					// served as the copy source.
					targetTemporaryDatabase.delete();
				}
				
				return result;
			}//if file name ends ".xml"
			else{
				//import from database file 
				publishProgress(0.01f);
				
				if (isCancelled()){
					return null;
				}
				
				File temporaryCrossReferences = bibleApplication.getDatabasePath("cross_references.db.tmp");
				CrossReferenceDbHelper dbHelper = null;
				try{
					
					if (temporaryCrossReferences.exists() && !temporaryCrossReferences.delete()){
						return R.string.io_exception;
					}
					
					// The source is copied to a temporary file first, so it can be opened and
					// checked without touching the installed database.
					FileUtil.copyFile(bibleApplication, fileToImport, temporaryCrossReferences);
					
					dbHelper = new CrossReferenceDbHelper(bibleApplication, temporaryCrossReferences.getAbsolutePath());
					
					CrossReferenceInfo crossReferenceInfo = dbHelper.getCrossReferenceInfoDao().queryBuilder().queryForFirst();
					
					// Accepted only when the first info row has a bible map that passes
					// checkConsistent and at least one reference row exists; otherwise the
					// installed database is left alone.
					if (crossReferenceInfo!=null && crossReferenceInfo.getBibleMap()!=null && crossReferenceInfo.getBibleMap().checkConsistent()){
						publishProgress(0.02f);
						if (dbHelper.getCrossReferenceDao().queryBuilder().queryForFirst()==null){
							//no cross reference entry present
							return result;
						}
						publishProgress(0.03f);
					
					}//if bible map is consistent
					
					else{
						return R.string.import_wrong_format_file;
					}
					
				}catch(IOException e){
					Log.e("IOException", e.getMessage(), e);
					return R.string.io_exception;
				}catch(SQLException e){
					Log.e("SQLException", e.getMessage(), e);
					// SQL errors during the check report the default wrong-format result.
					return result;
				}
				finally{
					if (dbHelper!=null && dbHelper.isOpen()){
						dbHelper.close();
					}
					// A return inside a finally replaces whatever the try block returned, so a
					// temporary file that cannot be removed is reported as io_exception even after
					// a successful check.
					if (temporaryCrossReferences.exists() && !temporaryCrossReferences.delete()){
						return R.string.io_exception;
					}
				}
				
				if (isCancelled()) return null;
				
				// The source URI is read a second time for the real copy, because the checked
				// temporary file is already gone.
				try{
					//delete existing database and overwrite
					bibleApplication.getBibleNavigator().cleanUpCrossReferenceSystem();
					
					File crossReferencesDatabase = bibleApplication.getDatabasePath("cross_references.db");
					if (crossReferencesDatabase.exists() && !crossReferencesDatabase.delete()){
						return R.string.io_exception;
					}
					
					publishProgress(0.04f);				
					
					FileUtil.copyFile(bibleApplication, fileToImport, crossReferencesDatabase);
					
					publishProgress(0.95f);
					
				}catch(IOException e){
					Log.e("IOException", e.getMessage(), e);
					return R.string.io_exception;
				}
				finally{
					//initialize again
					bibleApplication.getBibleNavigator().initializeCrossReferenceSystem();
				}
				publishProgress(1f);
				return R.string.import_success_msg;
			
			}//end import from database file
		}catch(Throwable thrown){
			throw rethrow(thrown);
		}
		
	}//end function

	//splits a position encoded as book*1000000 + chapter*1000 + verse
	private int convertToInternalPosition(int position){
		
		// Peels three decimal fields from the low end. For example, 43003016 gives verse 16, then
		// 43003 gives chapter 3, then book 43, which are handed to Position.convertToInt(43, 3,
		// 16). Any field above 999 wraps through the modulo.
		int verse=position%1000;
		position/=1000;
		
		int chapter=position%1000;
		position/=1000;
		
		int book=position%1000;		
		
		return Position.convertToInt(book, chapter, verse);
		
	}
	
	//clears unused tag bits in all verses
	private Integer defragmentation(BibleDbHelper bibleDbHelper, TagManager tagManager){
		
		// The mask holds two longs, one for the upSet column and one for downSet, with bits set
		// for the tags to keep; ANDing every verse clears the bits of tags that are no longer
		// used. The method returns null on success and a message id otherwise, and ImportTags
		// creates a new tag only on null.
		long[] maskForDefragmentation = tagManager.getLongMaskForDefragmentation();
		
		// Any other mask length counts as a database error, and no verse is changed.
		if (maskForDefragmentation.length!=2){
			return R.string.database_error;
		}
		
		Log.d("DEFRAG", "start defragmenattiaon");
		
		try{
			StringBuffer sql = new StringBuffer("UPDATE verse SET upSet = upSet & ")
					.append(maskForDefragmentation[0]).append(" , downSet = downSet & ")
					.append(maskForDefragmentation[1]);
			// A single raw UPDATE over the whole verse table; called from ImportTags, it shares
			// the import transaction, so a later rollback undoes it too.
			bibleDbHelper.getVerseDao().updateRaw(sql.toString());
		}catch(Exception e){
			Log.e("DB ERROR", e.getMessage(), e);
			return R.string.database_error;
		}
		
		// The TagManager records the new state only after the update has succeeded; ImportTags
		// saves the manager to the bible row afterwards.
		tagManager.setDefragmentedTagStates(maskForDefragmentation);
		Log.d("DEFRAG", "SUCCESSFULL defragmenattiaon");
		
		return null;
	}
	
	//writes the bible map followed by all bookmarks as serialized objects
	private Integer exportBookmarks(String bibleDbPath, Uri exportFileUri, PrintWriter printWriter){
		// The file layout is an int hash, the source BibleMap, then one EBookmark per bookmark,
		// with no count or end marker, so readers stop at EOF. When a text log is given, it
		// records the source bible and one reference line per bookmark.
		try{
			publishProgress(0f);
			
			if (!new File(bibleDbPath).exists()){
				return R.string.export_missing_resources;
			}
			
			if (isCancelled()){
				return null;
			}
			
			// Stays export_success_msg unless a branch below returns early.
			Integer result = R.string.export_success_msg;
			
			BibleDbHelper bibleDbHelper = bibleApplication.getBibleDbHelper(bibleDbPath);
			
			publishProgress(0.01f);
			
			ObjectOutputStream out = null;
			try{
				// Loads only the name and bibleMap columns of the first bible row.
				Bible bible = bibleDbHelper.getBibleDao().queryForFirst(bibleDbHelper.getBibleDao().queryBuilder().selectColumns("name", "bibleMap").prepare());
				BibleMap bibleMap;
				
				bibleMap = bible!=null
						? bible.getBibleMap()
						: null;
				publishProgress(0.02f);
				if (bibleMap==null){
					return R.string.database_error;
				}
				
				if (isCancelled()){
					return null;
				}
				publishProgress(0.04f);
				// The row count is taken as a float so that index/totalItemCount is a fraction.
				float totalItemCount = bibleDbHelper.getBookmarkDao().countOf();
				publishProgress(0.05f);
				int index=0;
				
				// The output is opened only after the bible map is known, so a missing map leaves
				// the target untouched.
				out = new ObjectOutputStream(bibleApplication.getContentResolver().openOutputStream(exportFileUri));
				
				out.writeInt(bibleMap.getHash()); //export sample bible hash
				out.writeObject(bibleMap); //export bible map
				
				if (printWriter!=null){
					printWriter.println("Source Bible Name: "+bible.getName());
					printWriter.println("Bible Map Hash: "+bibleMap.getHash());
					printWriter.println();
				}
				
				publishProgress(0.06f);
				
				// try-with-resources closes the database iterator on every exit, cancel included.
				try (CloseableIterator<Bookmark> it = bibleDbHelper.getBookmarkDao().closeableIterator()){
					Bookmark bookmark;
					
					while(it.hasNext()){		
						
						index++;
						bookmark = it.nextThrow();
						
						out.writeObject(EBookmark.toEBookmark(bookmark));
						
						if (printWriter!=null){
							printWriter.println(bibleMap.getReferenceString(new Position(bookmark.getPosition()), true)+(bookmark.getName()!=null?"   "+bookmark.getName(): ""));						
						}
						
						// Maps the share of items done onto 0.06 to 1.0; for example, bookmark 50
						// of 200 gives 0.06 + 0.25 * 0.94 = 0.295.
						publishProgress(0.06f+(index/totalItemCount)*0.94f);
						
						if (isCancelled()){
							return null;
						}//if cancelled
						
					}
					
				}
				
			}catch(SQLException e){
				Log.e("DB ERROR", e.getMessage(), e);
				return R.string.database_error;
			}catch(Exception e){
				Log.e("IO EXCEPTION", e.getMessage(), e);
				return R.string.io_exception;
			}
			finally{
				// Closing the ObjectOutputStream also closes the content resolver's stream beneath
				// it.
				IOUtils.closeQuietly(out);
			}
			
			
			publishProgress(1f);
			
			if (isCancelled()){
				return null;
			}
			
			return result;
		}catch(Throwable thrown){
			throw rethrow(thrown);
		}
	}
	
	//writes the bible map followed by all titles as serialized objects
	private Integer exportTitles(String bibleDbPath, Uri exportFileUri, PrintWriter printWriter){
		// Same layout as exportBookmarks but with ETitle records; each log line shows the title's
		// reference and text.
		try{
			publishProgress(0f);
			
			if (!new File(bibleDbPath).exists()){
				return R.string.export_missing_resources;
			}
			
			if (isCancelled()){
				return null;
			}
			
			Integer result = R.string.export_success_msg;
			
			BibleDbHelper bibleDbHelper = bibleApplication.getBibleDbHelper(bibleDbPath);
			
			publishProgress(0.01f);
			
			ObjectOutputStream out = null;
			try{
				Bible bible = bibleDbHelper.getBibleDao().queryForFirst(bibleDbHelper.getBibleDao().queryBuilder().selectColumns("name", "bibleMap").prepare());
				BibleMap bibleMap;			
				bibleMap = bible!=null
						? bible.getBibleMap()
						: null;
				publishProgress(0.02f);
				if (bibleMap==null){
					return R.string.database_error;
				}
				
				if (isCancelled()){
					return null;
				}
				publishProgress(0.04f);
				float totalItemCount = bibleDbHelper.getTitleDao().countOf();
				publishProgress(0.05f);
				int index=0;
				
				out = new ObjectOutputStream(bibleApplication.getContentResolver().openOutputStream(exportFileUri));
				
				out.writeInt(bibleMap.getHash()); //export sample bible hash
				out.writeObject(bibleMap); //export bible map
				
				if (printWriter!=null){
					printWriter.println("Source Bible Name: "+bible.getName());
					printWriter.println("Bible Map Hash: "+bibleMap.getHash());
					printWriter.println();
				}
				
				publishProgress(0.06f);
				
				try (CloseableIterator<Title> it = bibleDbHelper.getTitleDao().closeableIterator()){
					Title title;
					
					while(it.hasNext()){		
						
						index++;
						title = it.nextThrow();
						
						out.writeObject(ETitle.toETitle(title));
						
						if (printWriter!=null){
							printWriter.println(bibleMap.getReferenceString((title.getPositionObj()), true)+(title.getText()!=null?"   "+title.getText(): ""));						
						}
						
						publishProgress(0.06f+(index/totalItemCount)*0.94f);
						
						if (isCancelled()){
							return null;
						}//if cancelled
						
					}
					
				}
				
			}catch(SQLException e){
				Log.e("DB ERROR", e.getMessage(), e);
				return R.string.database_error;
			}catch(Exception e){
				Log.e("IO EXCEPTION", e.getMessage(), e);
				return R.string.io_exception;
			}
			finally{
				IOUtils.closeQuietly(out);
			}
			
			publishProgress(1f);
			
			if (isCancelled()){
				return null;
			}
					
			return result;
		}catch(Throwable thrown){
			throw rethrow(thrown);
		}
	}

	/**
	 * Copies the bible database file byte for byte to the target URI; progress jumps from 0.15 to
	 * 1 with no steps in between.
	 */
	private Integer exportBible(String bibleDbPath, Uri exportFileUri){		
		publishProgress(0.01f);
		
		File file=new File(bibleDbPath);
		
		if (!file.exists()){	
			return R.string.export_missing_resources;
		}
		
		if (isCancelled()){
			return null;
		}

		publishProgress(0.15f);
		
		try {
			FileUtil.copyFile(bibleApplication, file, exportFileUri);
			
		} catch (IOException e) {
			Log.e("IO EXCEPTION", e.getMessage(), e);
			return R.string.io_exception;
		}
		publishProgress(1f);
		
		if (isCancelled()){
			return null;
		}
		
		return R.string.export_success_msg;
	}	


    /**
     * Writes the int hash and the BibleMap, then one ENotes per verse holding all of that verse's
     * notes. Notes arrive ordered by position and then by order, so notes at the same position are
     * adjacent, and a new ENotes starts whenever the position changes. The last group is written
     * after the loop, and each group also carries the verse text read from the verse table.
     */
    private Integer exportNotes(String dbtoUse, Uri destinationUri, PrintWriter textfile){
        publishProgress(0.0f);
        if (!new File(dbtoUse).exists()) return R.string.export_missing_resources;
        if (isCancelled()) return null;

        BibleDbHelper dbHelper = bibleApplication.getBibleDbHelper(dbtoUse);
        ObjectOutputStream destinationStream = null;
        publishProgress(0.01f);
        BibleMap bibleMap = null;
        Bible bible;
        try {
            bible = dbHelper.getBibleDao().queryForFirst(dbHelper.getBibleDao().queryBuilder().selectColumns("name","bibleMap").prepare());
            if (bible != null) {
                bibleMap = bible.getBibleMap();
            }
            publishProgress(0.02f);
            if (bibleMap == null) return R.string.database_error;
            if (isCancelled()) return null;
            publishProgress(0.04f);
            float numOfNotes = dbHelper.getNoteDao().countOf();
            publishProgress(0.05f);
            destinationStream = new ObjectOutputStream(bibleApplication.getContentResolver().openOutputStream(destinationUri));
            destinationStream.writeInt(bibleMap.getHash());
            destinationStream.writeObject(bibleMap);
            if (textfile!=null) {
                textfile.println("Source Bible Name: "+bible.getName());
                textfile.println("Bible Map Hash: "+bibleMap.getHash());
                textfile.println();
            }
            publishProgress(0.06f);
            CloseableIterator<Note> iterator = dbHelper.getNoteDao().queryBuilder().orderBy("position",true).orderBy("order",true).iterator();
            ENotes currentENotes = null;
            int counter = 0;
            try{
                while(iterator.hasNext()){
                    counter++;
                    Note current=iterator.nextThrow();
                    // For example, notes at positions A, A, B give one ENotes with two notes for
                    // A, written when B arrives, and one for B, written after the loop.
                    if (currentENotes==null || (current.getPosition()!=currentENotes.getPosition())){
                        if (currentENotes!=null) {
                            destinationStream.writeObject(currentENotes);
                        }
                        Verse verse = dbHelper.getVerseDao().queryForId(current.getPosition());
                        currentENotes = new ENotes();
                        currentENotes.setPosition(current.getPosition());
                        // Stores the verse text as it was at export time; ImportNotes later passes
                        // it to NotesMerger.
                        currentENotes.setVerseText(verse.getText());
                        currentENotes.setNotes(new ArrayList<ENote>());

                    }
                    currentENotes.getNotes().add(ENote.toENote(current));
                    if (textfile!=null) {
                        textfile.println(bibleMap.getReferenceString(current.getPosition(),true)+"\n\tindex:"+current.getIndex()+"\n\ttext:"+current.getText()+"\n\tcolor:"+ ColorUtils.colorToString(current.getColor(),true)+"\n\tcreatedByUser:"+current.isCreatedByUser()+"\n\tverseText:"+currentENotes.getVerseText()+"\n\n");
                    }
                    // 0.06 plus the share of notes done times 0.94; for example, 10 of 40 notes
                    // gives 0.295.
                    publishProgress(0.06f + 0.94f*counter/numOfNotes);
                    if (isCancelled()) return null;
                }
                if (currentENotes!=null) {
                    destinationStream.writeObject(currentENotes);
                }
            }
            finally {
                // Closed explicitly because this iterator is not held in a try-with-resources.
                iterator.close();
            }
        } catch (SQLException e) {
            Log.e("DB ERROR",e.getMessage(),e);
            return R.string.database_error;
        } catch (Exception e) {
            Log.e("IO EXCEPTION",e.getMessage(),e);
            return R.string.io_exception;
        }finally {
            IOUtils.closeQuietly(destinationStream);
        }
        publishProgress(1.f);
        if (isCancelled()) return null;
        return R.string.export_success_msg;
    }

    /**
     * Layout: an int hash, the BibleMap, an ETag array holding every active tag's definition, then
     * ETag records that each carry a batch of verse positions for one tag. A tag on many verses is
     * split over several records, so readers must treat every record on its own.
     */
    private Integer exportTags(String dbtoUse, Uri destinationUri, PrintWriter textfile){
        publishProgress(0.0f);
        if (!new File(dbtoUse).exists()) return R.string.export_missing_resources;
        if (isCancelled()) return null;

        BibleDbHelper dbHelper = bibleApplication.getBibleDbHelper(dbtoUse);
        ObjectOutputStream destinationStream = null;
        publishProgress(0.01f);
        TagManager manager = null;
        BibleMap bibleMap = null;
        Bible bible;
        try {
            // Reads the whole first bible row, because the tag manager is needed as well as the
            // map.
            bible = dbHelper.getBibleDao().queryForFirst(dbHelper.getBibleDao().queryBuilder().prepare());
            if (bible!=null) {
                manager = bible.getTagManager();
                bibleMap = bible.getBibleMap();
            }
            publishProgress(0.02f);
            if (manager==null || bibleMap==null) return R.string.database_error;
            List<Tag> relevantTags = manager.getActiveTags();
            ETag[] eTags = new ETag[relevantTags.size()];
            for (int i = 0; i < eTags.length; i++){
                eTags[i] = ETag.toETag(relevantTags.get(i));
            }

            // open stream to write tags
            destinationStream = new ObjectOutputStream(bibleApplication.getContentResolver().openOutputStream(destinationUri));
            destinationStream.writeInt(bibleMap.getHash());
            destinationStream.writeObject(bibleMap);
            destinationStream.writeObject(eTags);
            publishProgress(0.03f);
            if (textfile!=null) {
                textfile.println("Source Bible Name: "+bible.getName());
                textfile.println("Bible Map Hash: "+bibleMap.getHash());
                textfile.println();
                for (Tag t:relevantTags){
                    textfile.println("[name='"+t.getName()+"' desc='"+t.getDescription()+"' color='"+ColorUtils.colorToString(t.getColor(),true)+"']");
                }
                textfile.println();
            }

            // iterate verses
            QueryBuilder<Verse, Integer> queryBuilder = dbHelper.getVerseDao().queryBuilder().selectColumns("position","upSet","downSet");
            // Limits the query to verses whose upSet or downSet holds a bit of any active tag,
            // combined with TAG_MODE_OR.
            queryBuilder.where().raw(new WhereConditionBuilder().createCondition(manager.getLongBlocks(relevantTags),SearchRequest.TAG_MODE_OR));
            publishProgress(0.04f);
            // setCountOf(true) turns the same builder into a COUNT query; it is reset to null
            // before iterating so that full rows come back.
            float numOfVerses = dbHelper.getVerseDao().countOf(queryBuilder.setCountOf(true).prepare());
            Map<Tag,ArrayList<Integer>> tagIntegerMap = new HashMap<>();
            CloseableIterator<Verse> iterator = queryBuilder.setCountOf(null).iterator();
            int counter = 0;
            publishProgress(0.05f);
            try{
                while(iterator.hasNext()){
                    counter++;
                    Verse current=iterator.nextThrow();
                    if (textfile!=null) {
                        textfile.println(bibleMap.getReferenceString(current.getPositionObj(),true)+"   "+manager.toString(current.getTagBlocks()));
                    }
                    // A verse with several tags adds its position to each of those tags' buffers.
                    List<Tag> tags = manager.getActiveTags(current.getTagBlocks());
                    for (Tag tag:tags){
                        if (tagIntegerMap.get(tag)==null) tagIntegerMap.put(tag,new ArrayList<Integer>());
                        tagIntegerMap.get(tag).add(current.getPosition());
                        if (tagIntegerMap.get(tag).size()==Config.BLOCK_SIZE_ETAG_POSITIONS){ // write tag once its positions array reaches 32 entries
                            // remove takes the full buffer out of the map, so the tag starts a
                            // fresh buffer on its next verse.
                            destinationStream.writeObject(ETag.toETag(tag).setPositions(tagIntegerMap.remove(tag)));
                        }
                    }
                    // 0.05 plus the share of matching verses done times 0.95.
                    publishProgress(0.05f + 0.95f*counter/numOfVerses);
                    if (isCancelled()) return null;
                }
            }
            finally {
                iterator.close();
            }
            // write remaining positions in buffer
            for (Tag tag : tagIntegerMap.keySet()){
                // Buffers below the block size are written here, so each tag's last batch can be
                // shorter; HashMap iteration leaves the order of these records unspecified.
                ETag eTag = ETag.toETag(tag).setPositions(tagIntegerMap.get(tag));
                destinationStream.writeObject(eTag);
            }
        } catch (SQLException e) {
            Log.e("DB ERROR",e.getMessage(),e);
            return R.string.database_error;
        } catch (Exception e) {
            Log.e("IO EXCEPTION",e.getMessage(),e);
            return R.string.io_exception;
        }finally {
            IOUtils.closeQuietly(destinationStream);
        }
        publishProgress(1.f);
        if (isCancelled()) return null;
        return R.string.export_success_msg;
    }

    /**
     * Hands the whole write to BiblePreferencesUtil with PREFS.ALL; cancellation is checked only
     * before and after the write.
     */
    private Integer exportPreferences(Uri destinationUri){
        publishProgress(0.0f);
        BiblePreferencesUtil pu = new BiblePreferencesUtil(bibleApplication);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(bibleApplication);
        try {
            publishProgress(0.04f);
            if (isCancelled()) return null;
            pu.exportPreferences(sharedPreferences,bibleApplication.getContentResolver().openOutputStream(destinationUri),BiblePreferencesUtil.PREFS.ALL);
            publishProgress(0.99f);
        } catch (IOException e) {
            Log.e("IO Exception",e.getMessage(),e);
            return R.string.io_exception;
        }
        publishProgress(1.f);
        if (isCancelled()) return null;
        return R.string.export_success_msg;
    }

    /**
     * Copies the installed cross_references.db file unchanged to the target, the same way
     * exportBible copies a bible.
     */
    private Integer exportCrossReferencesSystem(Uri destinationUri)
    {
        File f = bibleApplication.getDatabasePath("cross_references.db");
        publishProgress(0.01F);

        if (!f.exists())
        {
            return R.string.export_missing_resources;
        }

        if (isCancelled())
        {
            return null;
        }

        publishProgress(0.15F);

        try
        {
            FileUtil.copyFile(bibleApplication, f, destinationUri);
        }
        catch (IOException e)
        {
            Log.e("IO EXCEPTION", e.getMessage(), e);
            return R.string.io_exception;
        }
        publishProgress(1F);

        if (isCancelled())
        {
            return null;
        }

        return R.string.export_success_msg;
    }

    /**
     * Builds a zip holding, in this order: the serialized BackupInfo under info, a fresh
     * application database that contains only BibleInfo rows, the cross-reference database if one
     * exists, and each available bible's file under its file name. dataRecovery looks for the same
     * names, so the entry names used here and there must stay in step.
     */
    private Integer dataBackup(Uri destinationUri)
    {
        publishProgress(0F);

        if (isCancelled())
        {
            return null;
        }

        final File crossRefsFile = bibleApplication.getDatabasePath("cross_references.db");
        // Records the schema versions of all three database kinds, so that recovery can refuse a
        // backup it cannot upgrade.
        final BackupInfo backupInfo = new BackupInfo(AppDbHelper.DATABASE_VERSION, CrossReferenceDbHelper.DATABASE_VERSION, BibleDbHelper.DATABASE_VERSION);
        backupInfo.setApplicationDatabase("app_data.db");
        // A null name tells recovery that the archive holds no cross-reference database.
        backupInfo.setCrossReferencesDatabase(crossRefsFile.exists() ? "cross_references.db" : null);

        final BibleDbUtil u = new BibleDbUtil();
        // Temporary copy in the cache named after the target file; a target called backup.zip, for
        // example, gives backup.zip_app_data.db.tmp.
        final File tempDb = new File(bibleApplication.getCacheDir(), FileUtil.getFileName(bibleApplication, destinationUri) + "_" + backupInfo.getApplicationDatabase() + ".tmp");
        FileUtil.deleteFile(tempDb);

        publishProgress(0.01F);

        try
        {
            // Copying data from main database to temp database
            final List<File> availableBibleFiles = new ArrayList<>();
            final AppDbHelper tmpDbHelper = new AppDbHelper(bibleApplication, tempDb.getAbsolutePath());
            try
            {
                // Every bible gets an info row in the copy, but only bibles whose files are
                // available are zipped, so recovery can list bibles it has no file for.
                final List<BibleInfo> bibles = u.getAllBibles(bibleApplication.getAppDbHelper());
                if (bibles == null)
                {
                    return R.string.database_error;
                }

                publishProgress(0.02F);

                int counter = 0;
                float max = bibles.size();
                for (BibleInfo b : bibles)
                {
                    counter++;

                    if (u.isAvailableBible(b))
                    {
                        availableBibleFiles.add(new File(u.getDbPath(b)));
                    }

                    tmpDbHelper.getBibleInfoDao().create(b);
                    // Covers 0.02 to 0.08; for example, bible 3 of 4 gives 3/4 * 0.06 + 0.02 =
                    // 0.065.
                    publishProgress(counter / max * 0.06F + 0.02F);

                    if (isCancelled())
                        return null;
                }

                if (bibles.isEmpty())
                {
                    // makes sure the temp database file exists
                    tempDb.createNewFile();
                }

            }
            finally
            {
                // The helper is closed before zipping, so the file that gets copied holds all of
                // its data.
                tmpDbHelper.close();
            }

            publishProgress(0.08F);

            if (isCancelled())
            {
                return null;
            }

            // Saving all data to backup (creating zip file)
            final ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(bibleApplication.getContentResolver().openOutputStream(destinationUri));
            try
            {
                //writing info file to zip
                zipOutputStream.putArchiveEntry(new ZipArchiveEntry("info"));
                // Flushed but not closed, because closing the ObjectOutputStream would also close
                // the zip stream beneath it.
                final ObjectOutputStream oos = new ObjectOutputStream(zipOutputStream);
                oos.writeObject(backupInfo);
                oos.flush();
                zipOutputStream.closeArchiveEntry();

                publishProgress(0.09F);

                //writing temp database to zip
                zipOutputStream.putArchiveEntry(new ZipArchiveEntry(backupInfo.getApplicationDatabase()));
                final FileInputStream tempDbStream = new FileInputStream(tempDb);
                try
                {
                    // IOUtils.copy streams the file into the open entry, and closeArchiveEntry
                    // then ends that entry before the next putArchiveEntry.
                    IOUtils.copy(tempDbStream, zipOutputStream);
                }
                finally
                {
                    IOUtils.closeQuietly(tempDbStream);
                }
                zipOutputStream.closeArchiveEntry();

                publishProgress(0.10F);

                //writing cross references database to zip
                if (backupInfo.getCrossReferencesDatabase() != null)
                {
                    // The File-based entry constructor takes the size and modification time from
                    // the file, while the entry name comes from BackupInfo.
                    zipOutputStream.putArchiveEntry(new ZipArchiveEntry(crossRefsFile, backupInfo.getCrossReferencesDatabase()));
                    final FileInputStream fis = new FileInputStream(crossRefsFile);
                    try
                    {
                        IOUtils.copy(fis, zipOutputStream);
                    }
                    finally
                    {
                        IOUtils.closeQuietly(fis);
                    }
                    zipOutputStream.closeArchiveEntry();

                    publishProgress(0.15F);
                }

                if (isCancelled())
                    return null;

                int count = 0;
                final float total = availableBibleFiles.size();
                //iterate through all installed bibles
                for (File b : availableBibleFiles)
                {
                    count++;
                    zipOutputStream.putArchiveEntry(new ZipArchiveEntry(b, b.getName()));
                    final FileInputStream fis = new FileInputStream(b);
                    try
                    {
                        IOUtils.copy(fis, zipOutputStream);
                    }
                    finally
                    {
                        IOUtils.closeQuietly(fis);
                    }
                    zipOutputStream.closeArchiveEntry();

                    // Bible files take 0.15 to 0.97; for example, the second of four files gives
                    // 2/4 * 0.82 + 0.15 = 0.56.
                    publishProgress(count / total * 0.82F + 0.15F);

                    if (isCancelled())
                        return null;
                }
            }
            finally
            {
                // The zip is finished and closed even on cancel or failure, and doInBackground's
                // finally then deletes the partial target.
                zipOutputStream.flush();
                zipOutputStream.close();
            }

            //backup is done
            publishProgress(0.98F);
            if (isCancelled())
                return null;
            publishProgress(0.99F);
        }
        catch (SQLException e)
        {
            Log.e("SQL Exception", e.getMessage(), e);
            return R.string.database_error;
        }
        catch (Exception e)
        {
            Log.e("IO Exception", e.getMessage(), e);
            return R.string.io_exception;
        }
        finally
        {
            //cleaning temp database file
            FileUtil.deleteFile(tempDb);
        }

        publishProgress(1F);

        if (isCancelled())
        {
            return null;
        }

        //all done
        return R.string.backup_success_msg;
    }

    /**
     * Reads a bookmark export file and inserts its bookmarks into the bible behind bibleHelper,
     * running inside importBookmarks' transaction. Positions are converted from the file's
     * BibleMap to the destination's, and a bookmark whose position does not convert is dropped.
     */
    private class ImportBookmarks implements Callable<Integer> {
        private BibleDbHelper bibleHelper;
        private Uri sourceFileUri;
        private int collisionAction;
        private Map<Integer, Integer> mapping;

        private ImportBookmarks(BibleDbHelper bibleHelper, Uri sourceFileUri, int collisionAction,
                                Map<Integer, Integer> mapping) {
            this.bibleHelper = bibleHelper;
            this.sourceFileUri = sourceFileUri;
            this.collisionAction = collisionAction;
            this.mapping = mapping;
        }

        @Override
        public Integer call() throws Exception {
            ObjectInputStream objectInputStream = null;
            try {
                Bible destinationBible;
                BibleMap parsedBibleMap = null;
                InputStream inputStream;
                Object read;
                destinationBible = bibleHelper.getBibleDao().queryForFirst(bibleHelper.getBibleDao().queryBuilder().prepare());
                publishProgress(0.01f);
                // A cancel rolls back with a null payload, which the wrapper returns as null.
                if (isCancelled()) {
                    fireRollback(null);
                }
                // The destination needs a complete bible map, because every imported position is
                // converted into it.
                if (destinationBible == null || (destinationBible.getBibleMap() == null || destinationBible.getBibleMap().getMap() == null)) {
                    fireRollback(R.string.database_error);
                }
                inputStream = bibleApplication.getContentResolver().openInputStream(sourceFileUri);
                objectInputStream = openImportStream(inputStream);
                try {
                    // The leading int hash is read and ignored; only the BibleMap that follows is
                    // used.
                    objectInputStream.readInt();
                    read = objectInputStream.readObject();
                    if (read != null && read instanceof BibleMap) {
                        parsedBibleMap = (BibleMap) read;
                    }
                } catch (EOFException emptyFile) {
                    // A file that ends before the map counts as a wrong format.
                    fireRollback(R.string.import_wrong_format_file);
                }
                if (parsedBibleMap == null) {
                    fireRollback(R.string.import_wrong_format_file);
                }
                publishProgress(0.02f);
                // The converter maps each source position into the destination numbering, using
                // the mapping from the request; a null result makes the loop skip that record.
                BiblePositionConverter converter = new BiblePositionConverter(parsedBibleMap, destinationBible.getBibleMap(), mapping,
                        Config.MIN_LENGTH_BOOK_MAPPING_INTERVAL, true);
                // The bytes available before the records are read serve as the total for progress.
                int available = inputStream.available();
                EBookmark importedBookmark;
                try {
                    // The export writes no end marker, so the loop normally ends with the
                    // EOFException caught below; a null record also ends it.
                    while ((importedBookmark = (EBookmark) objectInputStream.readObject()) != null) {
                        if (isCancelled()) {
                            fireRollback(null);
                        }
                        // The consumed share is scaled to 0.02–0.99; for example, 6000 of 8000
                        // bytes still available gives 0.25 * 0.97 + 0.02 = 0.2625.
                        publishProgress(progress(available, inputStream.available()) * 0.97f + 0.02f);

                        Position newPos = converter.convertPosition(importedBookmark.getPosition());
                        if (newPos == null) {
                            continue;
                        }
                        importedBookmark.setPosition(newPos.asInt());

                        // skip bookmarks that already exist with the same position, name and description
                        if (collisionAction == ImportExportRequest.IMPORT_ACTION_SKIP) {
                            // Nulls are matched with IS NULL because an SQL equality never matches
                            // NULL; with any action other than skip, the bookmark is inserted even
                            // when an identical one already exists.
                            Where<Bookmark, Integer> where = bibleHelper.getBookmarkDao().queryBuilder().selectColumns()
                                    .where().eq("position", importedBookmark.getPosition());
                            if (importedBookmark.getName() != null) {
                                where = where.and().eq("name", importedBookmark.getName());
                            } else {
                                where = where.and().isNull("name");
                            }
                            if (importedBookmark.getDescription() != null) {
                                where = where.and().eq("description", importedBookmark.getDescription());
                            } else {
                                where = where.and().isNull("description");
                            }

                            Bookmark bookmark = bibleHelper.getBookmarkDao().queryForFirst(where.prepare());
                            if (bookmark != null) {
                                continue;
                            }
                        }
                        bibleHelper.getBookmarkDao().create(importedBookmark.toBookmark());
                    }
                } catch (EOFException ok) {
                }
            } catch (SQLException e) {
                Log.e("DB ERROR", e.getMessage(), e);
                fireRollback(R.string.database_error);
            } catch (OptionalDataException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } catch (ClassNotFoundException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } catch (FileNotFoundException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_file_does_not_exists);
            } catch (IOException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } finally {
                // Closes the import stream on every path, including rollbacks thrown from inside
                // the try.
                IOUtils.closeQuietly(objectInputStream);
            }

            if (isCancelled()) {
                fireRollback(null);
            }

            publishProgress(1.0f);
            return R.string.import_success_msg;
        }

        /**
         * Fraction of the stream consumed, estimated from available(); a total of zero bytes gives
         * NaN or infinity rather than an exception.
         */
        private float progress(int totalBytes, int availableBytes) {
            return ((float) (totalBytes - availableBytes)) / totalBytes;
        }
    }

    /**
     * Reads a title export and applies each title at its converted position. A free position gets
     * a new title; an occupied one is left alone on skip, or on update is reduced to its first
     * title, which receives the imported text.
     */
    private class ImportTitles implements Callable<Integer> {
        private BibleDbHelper bibleHelper;
        private Uri sourceFileUri;
        private int collisionAction;
        private Map<Integer, Integer> mapping;

        private ImportTitles(BibleDbHelper bibleHelper, Uri sourceFileUri, int collisionAction,
                             Map<Integer, Integer> mapping) {
            this.bibleHelper = bibleHelper;
            this.sourceFileUri = sourceFileUri;
            this.collisionAction = collisionAction;
            this.mapping = mapping;
        }

        @Override
        public Integer call() throws Exception {
            Bible destinationBible;
            BibleMap parsedBibleMap = null;
            InputStream inputStream;
            Object read;
            ObjectInputStream objectInputStream = null;
            ETitle readTitle;
            Title existingTitle;
            if (isCancelled()) {
                fireRollback(null);
            }
            publishProgress(0.01f);
            try {
                if (isCancelled()) {
                    fireRollback(null);
                }
                destinationBible = bibleHelper.getBibleDao().queryForFirst(bibleHelper.getBibleDao().queryBuilder().prepare());
                publishProgress(0.02f);
                if (isCancelled()) {
                    fireRollback(null);
                }
                if (destinationBible == null || (destinationBible.getBibleMap() == null || destinationBible.getBibleMap().getMap() == null)) {
                    fireRollback(R.string.database_error);
                }
                publishProgress(0.03f);
                // A FileNotFoundException from opening the URI is caught below as
                // import_file_does_not_exists.
                inputStream = bibleApplication.getContentResolver().openInputStream(sourceFileUri);
                objectInputStream = openImportStream(inputStream);
                try {
                    objectInputStream.readInt();
                    read = objectInputStream.readObject();
                    if (read != null && read instanceof BibleMap) {
                        parsedBibleMap = (BibleMap) read;
                    }
                } catch (EOFException emptyFile) {
                    fireRollback(R.string.import_wrong_format_file);
                }
                if (parsedBibleMap == null) {
                    fireRollback(R.string.import_wrong_format_file);
                }
                BiblePositionConverter converter = new BiblePositionConverter(parsedBibleMap, destinationBible.getBibleMap(),
                        mapping, Config.MIN_LENGTH_BOOK_MAPPING_INTERVAL, true);
                int available = inputStream.available();
                try {
                    while ((readTitle = (ETitle) objectInputStream.readObject()) != null) {
                        if (isCancelled()) {
                            fireRollback(null);
                        }
                        // Scaled to 0.03–0.98; for example, half the bytes consumed gives 0.5 *
                        // 0.95 + 0.03 = 0.505.
                        publishProgress(progress(available, inputStream.available()) * 0.95f + 0.03f);

                        Position newPos = converter.convertPosition(readTitle.getPosition());
                        if (newPos == null) {
                            continue;
                        }
                        readTitle.setPosition(newPos.asInt());

                        // All titles already at the position; since they share one position, index
                        // 0 is whichever row the database returns first.
                        List<Title> titlesAtPosition = bibleHelper.getTitleDao().queryBuilder()
                                .orderBy("position", true).where()
                                .eq("position", Position.convertToInt(readTitle.getBook(), readTitle.getChapter(), readTitle.getVerse()))
                                .query();
                        if (titlesAtPosition == null || titlesAtPosition.isEmpty()) {
                            bibleHelper.getTitleDao().create(readTitle.toTitle());
                            continue;
                        }
                        existingTitle = titlesAtPosition.get(0);
                        titlesAtPosition.remove(0);
                        switch (collisionAction) {
                            case ImportExportRequest.IMPORT_ACTION_SKIP:
                                break;
                            case ImportExportRequest.IMPORT_ACTION_UPDATE:
                                // Update keeps one title per position: the extra titles are
                                // deleted, and the first gets the imported text.
                                bibleHelper.getTitleDao().delete(titlesAtPosition);
                                existingTitle.setText(readTitle.getText());
                                bibleHelper.getTitleDao().update(existingTitle);
                                break;
                            // Any other action leaves the existing titles as they are.
                            default:
                                break;
                        }
                    }
                } catch (EOFException spmFileEndMarkerReached) {
                    // ok
                }
            } catch (SQLException e) {
                Log.e("DB ERROR", e.getMessage(), e);
                fireRollback(R.string.database_error);
            } catch (OptionalDataException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } catch (ClassNotFoundException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } catch (FileNotFoundException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_file_does_not_exists);
            } catch (IOException e) {
                Log.e("STREAM", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } finally {
                IOUtils.closeQuietly(objectInputStream);
            }

            if (isCancelled()) {
                fireRollback(null);
            }
            publishProgress(0.99f);
            BibleNavigator bibleNavigator = bibleApplication.getBibleNavigator();
            // Views are refreshed inside the callable, before the transaction commits; the path
            // comparison ignores case.
            if (bibleHelper.getDatabasePath().equalsIgnoreCase(bibleNavigator.getDbPath())) {  // import to the current Bible
                bibleNavigator.reopenBible();
            }
            // changeState runs only when reloadPB reports true.
            if (bibleNavigator.getParallelBibles().reloadPB(bibleHelper.getDatabasePath(), false)) {
                bibleNavigator.changeState();
            }
            publishProgress(1.0f);
            return R.string.import_success_msg;
        }

        private float progress(int totalBytes, int availableBytes) {
            return ((float) (totalBytes - availableBytes)) / totalBytes;
        }
    }

	/**
	 * Reads ENotes groups, one per verse, and rewrites the notes of each target verse with
	 * NotesMerger's output. With skip, verses that already have notes are left alone; otherwise
	 * their existing notes are deleted and replaced by the merged list.
	 */
	private class ImportNotes implements Callable<Integer> {
		private BibleDbHelper bibleHelper;
		private int importMode;
		private Uri sourceFileUri;
		private int collisionAction;
		private Map<Integer, Integer> mapping;

		private ImportNotes(BibleDbHelper bibleHelper, Uri sourceFileUri,
				int collisionAction, int importMode, Map<Integer, Integer> mapping) {
			this.bibleHelper = bibleHelper;
			this.sourceFileUri = sourceFileUri;
			this.collisionAction = collisionAction;
			this.importMode = importMode;
			this.mapping = mapping;
		}

		@Override
		public Integer call() throws Exception
		{
			if(isCancelled()) { fireRollback(null); }
			
			publishProgress(0.01f);
			
		    ObjectInputStream ois = null;
			try {
				if(isCancelled()) { fireRollback(null); }
				Bible notesBible = bibleHelper.getBibleDao().queryForFirst(bibleHelper.getBibleDao().queryBuilder().prepare());
				publishProgress(0.02f);
				if(isCancelled()) { fireRollback(null); }
				if(notesBible == null 
						|| notesBible.getBibleMap() == null
						|| notesBible.getBibleMap().getMap() == null)
				{
					fireRollback(R.string.database_error);
				}
				
				publishProgress(0.03f);
				InputStream is = bibleApplication.getContentResolver().openInputStream(sourceFileUri);
				ois = openImportStream(is);
				BibleMap from = null;
				try {
					ois.readInt();
					Object oFrom = ois.readObject();
					if(oFrom instanceof BibleMap)
					{
						from = (BibleMap) oFrom;
					}
				}
				catch (EOFException e) {
					fireRollback(R.string.import_wrong_format_file);
				}
				if(from == null) { fireRollback(R.string.import_wrong_format_file); }
				// Merge mode applies only to IMPORT_ACTION_MERGE; every other action builds the
				// list in override mode, and skip never reaches the merger for verses that already
				// have notes.
				int mergeMode = collisionAction == ImportExportRequest.IMPORT_ACTION_MERGE ? NotesMerger.MODE_MERGE : NotesMerger.MODE_OVERRIDE;
				// Conversion of the notes themselves is requested when the book counts or the map
				// hashes differ, so an export from the same bible layout needs none.
				boolean needConversion = from.getCountBooks() != notesBible.getBibleMap().getCountBooks() || from.getHash() != notesBible.getBibleMap().getHash();
				BiblePositionConverter converter = new BiblePositionConverter(from, notesBible.getBibleMap(), mapping, Config.MIN_LENGTH_BOOK_MAPPING_INTERVAL, true);
				int streamInitialAvailableLength = is.available();
				while(true) 
				{			
					try {
						// Each record is an ENotes; EOF or a null record ends the loop.
						ENotes notes = (ENotes) ois.readObject();
						if(notes != null)
						{
							if(isCancelled()) { fireRollback(null); }
							publishProgress(0.95f * progress(streamInitialAvailableLength, is.available()) + 0.03f);
							Position converted = converter.convertPosition(notes.getPosition());
							if (converted != null) {
								notes.setPosition(converted.asInt());
								Verse verse = bibleHelper.getVerseDao().queryForId(notes.getPosition());
								// Groups whose converted verse is not in the destination verse
								// table are skipped.
								if(verse == null) { continue; }
								// Existing notes are read, ordered by order, before they are
								// deleted, so NotesMerger still receives them.
								List<Note> existingNotes = bibleHelper.getNoteDao().queryBuilder().orderBy("order", true).where().eq("position", notes.getPosition()).query();
								if(!existingNotes.isEmpty() && collisionAction == ImportExportRequest.IMPORT_ACTION_SKIP) { continue; }
								// Deletion comes before insertion, so the merged list becomes the
								// verse's only notes.
								DeleteBuilder<Note, Void> dBuilder = bibleHelper.getNoteDao().deleteBuilder();
								dBuilder.where().eq("position", notes.getPosition());
								dBuilder.delete();
								// Takes both verse texts, the exported one and the destination
								// one, besides both note lists; mergeNotes returns the complete
								// list for the verse.
								NotesMerger merger = new NotesMerger(notes.getVerseText(), notes.toNotes(needConversion), verse.getText(), existingNotes, mergeMode, importMode);
								List<Note> mergedNotes = merger.mergeNotes();
								for(Note n : mergedNotes)
								{
									bibleHelper.getNoteDao().create(n);
								}
							}
						}
						else { break; }
					}
					catch (EOFException e) {
						break;
					}
				}
			}
			catch (SQLException e) {
				Log.e("DB ERROR", e.getMessage(), e);
				fireRollback(R.string.database_error);
			}
			catch (OptionalDataException e) {
				Log.e("STREAM", e.getMessage(), e);
				fireRollback(R.string.import_wrong_format_file);
			}
			catch (ClassNotFoundException e) {
				Log.e("STREAM", e.getMessage(), e);
				fireRollback(R.string.import_wrong_format_file);
			}
			catch (FileNotFoundException e) {
				Log.e("STREAM", e.getMessage(), e);
				fireRollback(R.string.import_file_does_not_exists);
			}
			catch (IOException e) {
				Log.e("STREAM", e.getMessage(), e);
				fireRollback(R.string.import_wrong_format_file);
			}
			finally
			{
				IOUtils.closeQuietly(ois);
			}
			
			if(isCancelled()) { fireRollback(null); }
			
			// Same refresh as in ImportTitles, done before the transaction commits.
			ImportExportAsyncTask.this.publishProgress(0.99f);
			BibleNavigator navigator = bibleApplication.getBibleNavigator();						
			if(bibleHelper.getDatabasePath().equalsIgnoreCase(navigator.getDbPath()))
			{
				navigator.reopenBible();
			}
			if(navigator.getParallelBibles().reloadPB(bibleHelper.getDatabasePath(), false))
			{
				navigator.changeState();
			}
			ImportExportAsyncTask.this.publishProgress(1f);
			
			return R.string.import_success_msg;
		}
		
		/**
		 * Same byte-based estimate as in ImportBookmarks; for example, 1000 bytes at the start and
		 * 250 now give 0.75.
		 */
		private float progress(int initialAvailableLength, int leftAvailableLength) {
			return (float)(initialAvailableLength - leftAvailableLength) / (float)initialAvailableLength;
		}
	}
	
	/**
	 * Imports tag definitions first and then sets tag bits on verses. Each definition is matched
	 * by name, ignoring case, to an active tag; a match is reused only on update. An unmatched tag
	 * is created when the manager has room, after defragmentation if that is needed. Position
	 * batches of tags that got no id are skipped.
	 */
	private class ImportTags implements Callable<Integer> {
		private BibleDbHelper bibleHelper;
		private Uri sourceFileUri;
		private int collisionAction;
		private Map<Integer, Integer> mapping;

		private ImportTags(BibleDbHelper bibleHelper, Uri sourceFileUri,
				int collisionAction, Map<Integer, Integer> mapping) {
			this.bibleHelper = bibleHelper;
			this.sourceFileUri = sourceFileUri;
			this.collisionAction = collisionAction;
			this.mapping = mapping;
		}

        @Override
        public Integer call() throws Exception {
            ObjectInputStream objectStream = null;
            try {
                TagManager tm = null;
                try {
                    // Progress is passed as an explicit Float array, which is equivalent to the
                    // varargs form.
                    publishProgress(new Float[]{0F});
                    Bible bible = bibleHelper.getBibleDao().queryForFirst(bibleHelper.getBibleDao().queryBuilder().prepare());
                    // Both a tag manager and a complete bible map are required.
                    if (bible == null || (bible.getTagManager() == null) || (bible.getBibleMap() == null) || (bible.getBibleMap().getMap() == null)) {
                        fireRollback(R.string.database_error);
                    }
                    if (isCancelled()) {
                        fireRollback(null);
                    }
                    tm = bible.getTagManager();
                    publishProgress(new Float[]{0.01F});
                    InputStream inputStream = bibleApplication.getContentResolver().openInputStream(sourceFileUri);
                    objectStream = openImportStream(inputStream);
                    try {
                        // The int hash is read only to move past it.
                        objectStream.readInt();
                    } catch (EOFException eof) {
                        fireRollback(R.string.import_wrong_format_file);
                    }
                    BibleMap bm = null;
                    try {
                        Object bmObj = objectStream.readObject();
                        bm = bmObj != null && bmObj instanceof BibleMap ? (BibleMap) bmObj : null;
                    } catch (EOFException eof) {
                        fireRollback(R.string.import_wrong_format_file);
                    }
                    if (bm == null) {
                        fireRollback(R.string.import_wrong_format_file);
                    }

                    ETag[] etags = null;
                    try {
                        // The third object must be the ETag definition array; a value of another
                        // type throws ClassCastException, which leaves the callable uncaught, and
                        // the wrapper reports it as a wrong format.
                        etags = (ETag[]) objectStream.readObject();
                    } catch (EOFException eof) {
                        fireRollback(R.string.import_wrong_format_file);
                    }
                    if (etags == null) {
                        fireRollback(R.string.import_wrong_format_file);
                    }

                    //prepared, start import

                    List<Tag> activeTags = tm.getActiveTags();
                    // Keyed by ETag, so a later position record finds its id only if ETag's equals
                    // and hashCode treat it as equal to the definition read here.
                    Map<ETag, Integer> addedTags = new HashMap<>();
                    Tag similar;
                    for (ETag tag : etags) {
                        if (isCancelled()) {
                            fireRollback(null);
                        }
                        similar = null;
                        for (Tag atag : activeTags) {
                            if (atag.getName().equalsIgnoreCase(tag.getName())) {
                                similar = atag;
                                break;
                            }
                        }
                        if (similar != null) {
                            // collision action 2: overwrite the existing tag with the imported one
                            if (collisionAction == ImportExportRequest.IMPORT_ACTION_UPDATE) {
                                // The id stays the existing tag's, so that tag's bits already on
                                // verses are kept and the imported positions add to them.
                                tm.updateTag(similar.getIdTag(), tag.getName(), tag.getDescription(), tag.getColor());
                                addedTags.put(tag, similar.getIdTag());
                            }
                        } else if (tm.canCreateNewTag()) {
                            addedTags.put(tag, tm.createNewTag(tag.getName(), tag.getDescription(), tag.getColor()));
                        } else if (tm.existsNotDefragmenetedTags()) {
                            // Defragmentation clears the bits of unused tags in every verse and
                            // frees their slots; a non-null result leaves this tag without an id.
                            if (defragmentation(bibleHelper, tm) == null) {
                                addedTags.put(tag, tm.createNewTag(tag.getName(), tag.getDescription(), tag.getColor()));
                            }
                        }
                    }

                    if (isCancelled()) {
                        fireRollback(null);
                    }
                    // The updated manager is saved to the bible row before any verse bits refer to
                    // its new tags.
                    bible.setTagManager(tm);
                    bibleHelper.getBibleDao().update(bible);
                    publishProgress(new Float[]{0.02F});
                    if (isCancelled()) {
                        fireRollback(null);
                    }

                    BiblePositionConverter converter = new BiblePositionConverter(bm, bible.getBibleMap(), mapping, Config.MIN_LENGTH_BOOK_MAPPING_INTERVAL, true);

                    int size = inputStream.available();
                    ETag tag;
                    // One list is reused for every record and cleared per batch.
                    List<Integer> posList = new ArrayList<>();
                    try {
                        while ((tag = (ETag) objectStream.readObject()) != null) {
                            // Scaled to 0.02–0.99 from the share of bytes consumed.
                            publishProgress(new Float[]{progress(size, inputStream.available()) * 0.97F + 0.02F});
                            if (isCancelled()) {
                                fireRollback(null);
                            }
                            Integer idTag = addedTags.get(tag);
                            if (idTag == null) {
                                continue;
                            }
                            posList.clear();
                            // Positions that do not convert are dropped from the batch.
                            for (int pos : tag.getPositions()) {
                                Position converted = converter.convertPosition(pos);
                                if (converted != null) {
                                    posList.add(converted.asInt());
                                }
                            }
                            // The tag's bit, split over two longs, is ORed into upSet and downSet
                            // of every listed verse, so tags already set stay set.
                            long[] longBlocks = tm.getLongBlocks(new int[]{idTag});
                            UpdateBuilder ub = bibleHelper.getVerseDao().updateBuilder();
                            ub.updateColumnExpression("upSet", "upSet | " + longBlocks[0]);
                            ub.updateColumnExpression("downSet", "downSet | " + longBlocks[1]);
                            ub.where().in("position", posList);
                            ub.update();

                        }
                    } catch (EOFException eof) {
                        //ignore
                    }

                    if (isCancelled()) {
                        fireRollback(null);
                    }
                    publishProgress(new Float[]{0.99F});
                    //reload views showing this bible
                    BibleNavigator bn = bibleApplication.getBibleNavigator();
                    if (bibleHelper.getDatabasePath().equalsIgnoreCase(bn.getDbPath())) {
                        bn.reopenBible();
                    }
                    if (bn.getParallelBibles().reloadPB(bibleHelper.getDatabasePath(), true)) {
                        bn.changeState();
                    }
                    // Success returns from inside the try, and the finally still closes the
                    // stream.
                    publishProgress(new Float[]{1F});
                    return R.string.import_success_msg;
                } catch (SQLException sqle) {
                    Log.e("DB ERROR", sqle.getMessage(), sqle);
                    fireRollback(R.string.database_error);
                } catch (OptionalDataException ode) {
                    Log.e("STREAM", ode.getMessage(), ode);
                    fireRollback(R.string.import_wrong_format_file);
                } catch (ClassNotFoundException cnfe) {
                    Log.e("STREAM", cnfe.getMessage(), cnfe);
                    fireRollback(R.string.import_wrong_format_file);
                } catch (FileNotFoundException fnfe) {
                    Log.e("STREAM", fnfe.getMessage(), fnfe);
                    fireRollback(R.string.import_file_does_not_exists);
                } catch (IOException ioe) {
                    Log.e("STREAM", ioe.getMessage(), ioe);
                    fireRollback(R.string.import_wrong_format_file);
                }

            } finally {
                IOUtils.closeQuietly(objectStream);
            }
            return R.string.import_success_msg;
        }

        private float progress(int max, int val) {
            return (max - val) / (float) max;
        }
    }

    // Imports a cross-reference system from an XML file: the bible map and the references are written to the database.
    private class ImportCrossReferencesSystem implements Callable<Integer>, XmlElement {

        private CrossReferenceDbHelper referencesDbHelper;
        private Uri sourceFileUri;

        private ImportCrossReferencesSystem(CrossReferenceDbHelper referencesDbHelper, Uri sourceFileUri) {
            this.referencesDbHelper = referencesDbHelper;
            this.sourceFileUri = sourceFileUri;
        }

        /**
         * Parses the XML in one pull pass. BIBLEMAP holds BB elements with book id, number, name
         * and sname, and BE elements with key and value; CROSSREFERENCES holds REF elements with
         * src, dst1, optional dst2 and optional w. References are written as they are read, and
         * the bible map and info row are written at the end.
         */
        @Override
        public Integer call() throws Exception {

            // The default system name is the file name without its .xml suffix; a name attribute
            // on CROSSREFERENCESYSTEM replaces it.
            String systemName = FileUtil.getFileName(bibleApplication, sourceFileUri);
            if (systemName.toLowerCase().endsWith(".xml")) {
                systemName = systemName.substring(0, systemName.length() - 4);
            }

            XmlPullParser parser = Xml.newPullParser();
            int progressMax = 0;
            int bookId;
            boolean endOfBibleMap = false;
            boolean endOfCrossReferences = false;
            boolean startOfCrossReferences = false;
            ProgressInputStream stream = null;
            HashMap<String, Short> map = null;
            SparseIntArray orderMap = null;

            int tagCount = 0;
            int referenceCount = 0;

            try {
                Dao<CrossReference, Integer> crossReferenceDao = referencesDbHelper.getCrossReferenceDao();
                Dao<CrossReferenceInfo, Integer> crossReferenceInfoDao = referencesDbHelper.getCrossReferenceInfoDao();

                // ProgressInputStream counts the bytes read so progress can follow the parser;
                // available() at the start serves as the total.
                stream = new ProgressInputStream(bibleApplication.getContentResolver().openInputStream(sourceFileUri));
                progressMax = stream.available();
                parser.setInput(stream, null);

                int eventType = parser.getEventType();

                SparseArray<String> bookNameSet = null;
                SparseArray<String> shortNameSet= null;

                // Stopping here throws a plain Exception, which the wrapper reports as a wrong
                // format because it is not a TransactionException.
                if (isCancelled()) {
                    throw new Exception("Request Stop");
                }

                // The loop also stops as soon as both sections have ended, so any content after
                // them is never read.
                while (eventType != XmlPullParser.END_DOCUMENT && (!endOfBibleMap || !endOfCrossReferences)) {
                    String tagName;
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();

                            if (tagName.equalsIgnoreCase("CROSSREFERENCESYSTEM")) {
                                String attrib = parser.getAttributeValue(null, "name");
                                if (attrib != null) {
                                    systemName = attrib;
                                }
                            }

                            // BB and BE elements are read only after a BIBLEMAP start has created
                            // the collections; those that come earlier are ignored.
                            if (map == null) {
                                if (tagName.equalsIgnoreCase("BIBLEMAP")) {
                                    map = new HashMap<String, Short>();
                                    orderMap = new SparseIntArray();
                                    bookNameSet = new SparseArray<String>();
                                    shortNameSet = new SparseArray<String>();
                                }
                            } else { // map != null
                                if (tagName.equalsIgnoreCase("BB")) {
                                    tagCount++;
                                    int id;
                                    int order;
                                    String attrib;
                                    attrib = parser.getAttributeValue(null, "id");

                                    if (attrib != null) {
                                        // A non-numeric id or number throws NumberFormatException,
                                        // which ends the import as a wrong format through the
                                        // wrapper.
                                        id = Integer.parseInt(attrib);
                                        if (orderMap != null) {
                                            attrib = parser.getAttributeValue(null, "number");
                                            if (attrib != null) {
                                                order = Integer.parseInt(attrib);
                                                // Book order survives only while every BB has a
                                                // unique number; a missing or repeated number drops
                                                // the order map for the rest of the parse, and the
                                                // BibleMap then gets no order array.
                                                if (orderMap.indexOfValue(order) < 0) {
                                                    orderMap.put(id, order);
                                                } else {
                                                    orderMap = null;
                                                }
                                            } else {
                                                orderMap = null;
                                            }
                                        }

                                        attrib = parser.getAttributeValue(null, "name");
                                        if (attrib == null) {
                                            attrib = "No Name Book";
                                        }
                                        bookNameSet.put(id, attrib);

                                        attrib = parser.getAttributeValue(null, "sname");
                                        if (attrib == null) {
                                            // A missing short name falls back to the full name.
                                            attrib = bookNameSet.get(id);
                                        }
                                        shortNameSet.put(id, attrib);
                                    }

                                    // Cancellation and progress are sampled once every 128 counted
                                    // tags, at counts 1, 129, 257 and so on.
                                    if ((tagCount & 127) == 1) {
                                        if (isCancelled()) {
                                            fireRollback(null);
                                        }

                                        publishProgress(progress(stream.getProgress(), progressMax));
                                    }
                                } else if (tagName.equalsIgnoreCase("BE")) {
                                    tagCount++;
                                    String key = parser.getAttributeValue(null, "key");
                                    if (key != null) {
                                        String attribValue = parser.getAttributeValue(null, "value");
                                        Short decodeValue;
                                        if (attribValue != null) {
                                            decodeValue = Short.parseShort(attribValue);
                                        } else {
                                            decodeValue = null;
                                        }
                                        // A BE without a value stores a null for its key.
                                        map.put(key, decodeValue);
                                    }

                                    if ((tagCount & 127) == 1) {
                                        if (isCancelled()) {
                                            fireRollback(null);
                                        }

                                        publishProgress(progress(stream.getProgress(), progressMax));
                                    }
                                }
                            }

                            // REF elements count only between the CROSSREFERENCES start and end
                            // tags.
                            if (startOfCrossReferences) {
                                if (tagName.equalsIgnoreCase("REF")) {
                                    tagCount++;
                                    // Positions in the file are decimal book, chapter and verse
                                    // fields, converted by convertToInternalPosition.
                                    int src = convertToInternalPosition(Integer.parseInt(parser.getAttributeValue(null, "src")));
                                    int dst1 = convertToInternalPosition(Integer.parseInt(parser.getAttributeValue(null, "dst1")));
                                    // A missing dst2 makes the range a single destination verse,
                                    // and a missing weight becomes 0.
                                    int dst2 = parser.getAttributeValue(null, "dst2") != null ?
                                            convertToInternalPosition(Integer.parseInt(parser.getAttributeValue(null, "dst2")))
                                                : dst1;
                                    byte weight = parser.getAttributeValue(null, "w") != null ?
                                            Byte.parseByte(parser.getAttributeValue(null, "w")) : 0;
                                    CrossReference ref = new CrossReference(src, dst1, dst2, weight);
                                    crossReferenceDao.create(ref);
                                    referenceCount++;

                                    if ((tagCount & 127) == 1) {
                                        if (isCancelled()) {
                                            fireRollback(null);
                                        }

                                        publishProgress(progress(stream.getProgress(), progressMax));
                                    }
                                }
                            } else {
                                if (tagName.equalsIgnoreCase("CROSSREFERENCES")) {
                                    startOfCrossReferences = true;
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            tagName = parser.getName();
                            // An end tag counts only if its start was seen, so a stray closing tag
                            // cannot end a section.
                            if (tagName.equalsIgnoreCase("BIBLEMAP")) {
                                if (map != null) {
                                    endOfBibleMap = true;
                                }
                            } else if (tagName.equalsIgnoreCase("CROSSREFERENCES")) {
                                if (startOfCrossReferences) {
                                    endOfCrossReferences = true;
                                    startOfCrossReferences = false;
                                }
                            }
                            break;
                    }

                    eventType = parser.next();
                    if (isCancelled()) {
                        fireRollback(null);
                    }
                }

                // Both sections must be complete; this also guarantees that map is non-null below,
                // since endOfBibleMap is set only when map exists.
                if (!endOfBibleMap || !endOfCrossReferences) {
                    fireRollback(R.string.import_wrong_format_file);
                }

                // The short stored under the key "1x" sets how many books the map has; without it
                // the name arrays are empty.
                short bmSize = 0;
                if (map.get("1x") != null) {
                    bmSize = map.get("1x");
                }
                String[] names = new String[bmSize];
                String[] shortNames = new String[bmSize];
                int[] order = null;
                if (orderMap != null) {
                    order = new int[bmSize];
                }

                // Books are numbered from 1, so slot j holds book j+1. Missing names become No
                // Name Book, missing short names copy the name, and SparseIntArray returns 0 for a
                // book with no order entry.
                for (int j = 0; j < names.length; j++) {
                    bookId = j+1;
                    if (order != null) {
                        order[j] = orderMap.get(bookId);
                    }
                    names[j] = bookNameSet.get(bookId);
                    if (names[j] == null) {
                        names[j] = "No Name Book";
                    }
                    shortNames[j] = shortNameSet.get(bookId);
                    if (shortNames[j] == null) {
                        shortNames[j] = names[j];
                    }
                }

                BibleMap bibleMap = new BibleMap(map, names, shortNames, order);
                // The info row stores the system name, the map and the number of references
                // created.
                CrossReferenceInfo info = new CrossReferenceInfo(systemName, bibleMap, referenceCount);

                crossReferenceInfoDao.create(info);

            } catch (SQLException e) {
                Log.e ("DB ERROR", e.getMessage(), e);
                fireRollback(R.string.database_error);
            } catch (XmlPullParserException e) {
                Log.e("MYAPP", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } catch (FileNotFoundException e) {
                Log.e("MYAPP", e.getMessage(), e);
                fireRollback(R.string.import_file_does_not_exists);
            } catch (IOException e) {
                Log.e("MYAPP", e.getMessage(), e);
                fireRollback(R.string.import_wrong_format_file);
            } finally {
                // Closes the source stream whatever the outcome; a failure to close is only
                // logged.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        Log.e("IOException", ex.getMessage(), ex);
                    }
                }
            }

            if (isCancelled()) {
                fireRollback(null);
            }
            // Leaves the remaining range to the caller, which publishes 0.98 and then 1 after
            // replacing the installed database.
            publishProgress(0.98f);
            return R.string.import_success_msg;

        }

		// Scales the processed count to at most 98 % of the whole task.
		private float progress(final long current, final int totalBytes)
		{
			// For example, 50 of 100 bytes gives 0.49; zero totalBytes yields NaN or Infinity
			// rather than an exception.
			return current*0.98F/totalBytes;
		}
    }
}
