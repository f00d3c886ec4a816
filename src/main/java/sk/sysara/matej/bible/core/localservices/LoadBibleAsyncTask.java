/*
 * Imports bible modules in the background from a picked file or a download URL, storing each bible
 * in its own database plus a BibleInfo row in the app database. Downloads first go to a temp cache
 * file. The file-name suffix then picks a loader: plain or gzipped XML is stream-parsed inside one
 * transaction, a ZIP has each selected XML entry imported as a separate bible, and any other file
 * is copied as a ready database. After XML imports, bookmarks, verse tags and user notes of a
 * matching old bible are carried over, and the replaced bibles are removed. Progress is published
 * as a 0..1 fraction with an optional label, and the final string-resource result goes to the
 * application through onPostExecute.
 */
package sk.sysara.matej.bible.core.localservices;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.AppFolder;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.base.utilities.ProgressInputStream;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BiblePositionConverter;
import sk.sysara.matej.bible.core.BookMappingTool;
import sk.sysara.matej.bible.core.NotesMerger;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.KJVBibleMap;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.data.TagManager;
import sk.sysara.matej.bible.core.interfaces.Config;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.support.WhereConditionBuilder;
import sk.sysara.matej.bible.core.localservices.support.XmlElement;
import sk.sysara.matej.bible.db.AppDbHelper;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Bookmark;
import sk.sysara.matej.bible.db.model.Note;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.db.model.Verse;

/**
 * Background task for loading bible files.
 */
public class LoadBibleAsyncTask extends AsyncTask<LoadBibleRequest, Object, Integer> implements XmlElement {

    /**
     * Keys of the SparseArray handed to actualizeStateService. Progress updates carry only
     * KEY_DATA_PROGRESS and, when a label is given, KEY_DATA_ACTUAL_ACTIVITY. The final update
     * fills all five keys.
     */
    public static final int KEY_DATA_STATE_TASK = 0;
    public static final int KEY_DATA_TIMESTAMP_RESULT = 1;
    public static final int KEY_DATA_PROGRESS = 2;
    public static final int KEY_DATA_ACTUAL_ACTIVITY = 3;
    public static final int KEY_DATA_RESULT = 4;


    /**
     * Sent back unchanged with every state update, so the application can tell which service the
     * data belongs to.
     */
    private final int idService;
    private final BibleApplication bibleApplication;

    public LoadBibleAsyncTask(BibleApplication bibleApplication, int idService) {
        this.idService = idService;
        this.bibleApplication = bibleApplication;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (!isCancelled() && values != null && values.length > 0) {
            SparseArray<Object> data = new SparseArray<>();
            data.put(KEY_DATA_PROGRESS, values[0]);

            if (values.length >= 2 && values[1] != null) {
                data.put(KEY_DATA_ACTUAL_ACTIVITY, values[1]);
            }
            bibleApplication.actualizeStateService(idService, data);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Final report: state Finished, the finish time in milliseconds, progress reset to 0, the
        // activity cleared, and the result string resource id, which can be null.
        SparseArray<Object> data = new SparseArray<>();
        data.put(KEY_DATA_STATE_TASK, Subject.StateService.Finished);
        data.put(KEY_DATA_TIMESTAMP_RESULT, System.currentTimeMillis());
        data.put(KEY_DATA_PROGRESS, 0f);
        data.put(KEY_DATA_ACTUAL_ACTIVITY, null);
        data.put(KEY_DATA_RESULT, result);
        bibleApplication.actualizeStateService(idService, data);
    }

    @Override
    protected Integer doInBackground(LoadBibleRequest... params) {
        LoadBibleRequest loadBibleRequest = params[0];
        Integer result = null;
        String activityImport = null;

        publishProgress(0f);

        File downloadedFile = null;
        // The presence of a download URL decides the mode. When it is set, the loaders read
        // downloadedFile instead of the source URI.
        boolean downloading = loadBibleRequest.getSourceDownloadUrlBible() != null;
        try {
            if (downloading) {
                publishProgress(0f, bibleApplication.getString(R.string.progress_activity_downloading_data));

                float startProgress = 0f;
                float endProgress = 0.2f;

                try {
                    // Stale temp files from earlier runs are purged before a new one is created.
                    deleteOldTmpFiles();
                    // The external cache is used unless it is unavailable or has less usable space
                    // than the internal cache.
                    File dir = bibleApplication.getExternalCacheDir();
                    if (dir == null || dir.getUsableSpace() < bibleApplication.getCacheDir().getUsableSpace()) {
                        dir = bibleApplication.getCacheDir();
                    }
                    // The temp file is deleted in the outer finally block, whatever the outcome.
                    downloadedFile = File.createTempFile("dataFile", ".tmp", dir);
                    downloadedFile.deleteOnExit();

                    // downloadFile returns null on success and a message id such as
                    // msg_no_space_left otherwise. Any exception it throws is reported as
                    // downloading_bible_io_exception.
                    result = downloadFile(loadBibleRequest.getSourceDownloadUrlBible(),
                            downloadedFile, startProgress, endProgress);
                } catch (Exception e) {
                    Log.e("DOWNLOADING", "exception", e);
                    return R.string.downloading_bible_io_exception;
                }
                if (result != null) {
                    return result;
                }
                publishProgress(endProgress);
                // Only after a download do the loaders get an activity label; for local sources
                // they receive null.
                activityImport = bibleApplication.getString(R.string.progress_activity_creating_module);
                if (isCancelled()) {
                    return null;
                }
            }

            // The import range continues where the download ended, so the bar does not jump back.
            float startProgress = downloading ? 0.2f : 0;
            float endProgress = 1f;

            // A local source uses the name resolved from its URI. A download uses the text after
            // the last slash, so a URL ending in "/kjv.xml.gz" gives "kjv.xml.gz". At least one of
            // the URI and the URL must be set.
            String fileName = loadBibleRequest.getSourceUriBible() != null
                    ? FileUtil.getFileName(bibleApplication, loadBibleRequest.getSourceUriBible())
                    : loadBibleRequest.getSourceDownloadUrlBible().substring(
                    loadBibleRequest.getSourceDownloadUrlBible().lastIndexOf("/") + 1);

            // Carries storage location, folder and download token into the loaders. The default
            // name is set below, once the suffix is known.
            BibleInfo bibleInfo = new BibleInfo();
            bibleInfo.setExternalMemory(!AppFolder.Type.SYSTEM_MEMORY.equals(
                    loadBibleRequest.getAppFolder().getType()));
            bibleInfo.setDataFolderPath(loadBibleRequest.getAppFolder().getPath());
            bibleInfo.setDownloadToken(loadBibleRequest.getDownloadToken());
            if (fileName != null) {
                // The suffix picks the loader and is cut off to form the default name: "KJV.xml"
                // loses 4 characters, "KJV.xml.gz" loses 7, and "Set.zip" loses 4. A ".xml.gz"
                // name does not end in ".xml", so the first test cannot catch it. With a null file
                // name, no loader runs and result stays null.
                String lowerFileName = fileName.toLowerCase();
                if (lowerFileName.endsWith(".xml".toLowerCase())) {
                    String name = fileName.substring(0, fileName.length() - 4);
                    bibleInfo.setName(name);
                    result = loadXmlFile(loadBibleRequest.getSourceUriBible(),
                            downloadedFile, bibleInfo, false, startProgress, endProgress,
                            activityImport, loadBibleRequest.getBiblesToDelete() );
                } else if (lowerFileName.endsWith(".xml.gz".toLowerCase())) {
                    String name = fileName.substring(0, fileName.length() - 7);
                    bibleInfo.setName(name);
                    result = loadXmlFile(loadBibleRequest.getSourceUriBible(),
                            downloadedFile, bibleInfo, true, startProgress, endProgress,
                            activityImport, loadBibleRequest.getBiblesToDelete());
                } else if (lowerFileName.endsWith(".zip".toLowerCase())) {
                    String name = fileName.substring(0, fileName.length() - 4);
                    bibleInfo.setName(name);

                    result = loadZipFile(loadBibleRequest.getSourceUriBible(),
                            downloadedFile, bibleInfo, loadBibleRequest.getSelectedBiblePaths(),
                            startProgress, endProgress, activityImport,
                            loadBibleRequest.getBiblesToDelete());
                } else {
                    // Any other suffix is treated as a ready-made bible database.
                    result = loadBibleFile(loadBibleRequest.getSourceUriBible(),
                            downloadedFile, bibleInfo, startProgress, endProgress, activityImport);
                }
            }

            // Passing null as the new bible makes retrieveOldBibles return every listed entry that
            // still exists, so all bibles marked for replacement go. If removal fails, the new
            // bible stays, but the result reports that the old ones could not be deleted.
            if (result != null && result == R.string.importing_bible_successful) {
                try {
                    removeBibles(retrieveOldBibles(loadBibleRequest.getBiblesToDelete(), null));
                } catch (Exception e) {
                    result = R.string.importing_bible_cannot_delete_overridden_bibles;
                }
            }
        } catch (Exception e) {
            // Any other failure, unchecked ones included, is reported as an import I/O error.
            result = R.string.importing_bible_io_exception;
        } finally {
            if (downloadedFile != null) {
                //noinspection ResultOfMethodCallIgnored
                downloadedFile.delete();
            }
        }

        // A successful import that followed a download is reported with the download success
        // message.
        if (downloading && result != null && result == R.string.importing_bible_successful) {
            result = R.string.downloading_bible_successful;
        }

        // A cancelled task reports null, whatever the loaders returned.
        return !isCancelled() ? result : null;
    }

    private Integer downloadFile(String downloadUrlBible,  File dataFileDownloadTmp,
                                 float startProgress, float endProgress) throws Exception {
        publishProgress(startProgress);
        HttpURLConnection connection = null;
        Exception caughtException = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            URL url = new URL(downloadUrlBible);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(Config.CONNECT_TIMEOUT_CONNECTION);
            connection.setReadTimeout(Config.READ_TIMEOUT_CONNECTION);
            connection.connect();

            // The Content-Length value feeds both the space check and the progress ratio.
            int fileLength = connection.getContentLength();
            if (!FileUtil.hasEnoughSpace(dataFileDownloadTmp, fileLength)) {
                return R.string.msg_no_space_left;
            }

            // download the file
            in = new BufferedInputStream(connection.getInputStream(), 8192);
            out = new FileOutputStream(dataFileDownloadTmp);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            // Progress example: with a range of 0 to 0.2 and a 10,000,000-byte body, after
            // 5,000,000 bytes the value is 0 + 5,000,000 × 0.2 / 10,000,000 = 0.1.
            float interval = endProgress - startProgress;
            while ((count = in.read(data)) != -1) {
                // On cancellation the loop stops and leaves a partial file. doInBackground then
                // sees isCancelled and deletes the file.
                if (isCancelled()) {
                    break;
                }
                total += count;
                publishProgress(startProgress +  (total * interval / fileLength));
                out.write(data, 0, count);
            }
        } catch (Exception e) {
            caughtException = e;
        } finally {
            // Cleanup runs in this order: flush and close the output, close the input, disconnect,
            // then rethrow. An exception from closing replaces one caught earlier, and only one
            // exception is rethrown.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                caughtException = e;
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                caughtException = e;
            }

            if (connection != null)
                connection.disconnect();

            if (caughtException != null) {
                throw caughtException;
            }
        }

        publishProgress(endProgress);
        return null;
    }

    /**
     * Deletes files named dataFile*.tmp that are older than one day from the external cache, or
     * from the internal cache when there is no external one. Failed deletions are ignored.
     */
    private void deleteOldTmpFiles() throws Exception {
        File dir = bibleApplication.getExternalCacheDir();
        if (dir == null) {
            dir = bibleApplication.getCacheDir();
        }

        File[] files = dir.listFiles();
        if (files != null) {
            long lastDay = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith("dataFile") &&
                        file.getName().endsWith(".tmp") && file.lastModified() < lastDay) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
    }

    /**
     * Imports a ready-made bible database. It is copied into the data folder under a reserved
     * name, opened to check its content, and then registered as a BibleInfo row in the app
     * database. Returns importing_bible_successful or an error id, and null on cancellation.
     */
    private Integer loadBibleFile(Uri sourceFileUri, File sourceFile, BibleInfo bibleInfo,
                                  float startProgress, float endProgress, String activityProgress) {
        publishProgress(startProgress, activityProgress != null ? activityProgress : "");
        if (isCancelled()) {
            return null;
        }

        // Progress steps are fractions of the interval. With start 0.2 and end 1 the interval is
        // 0.8, so the 0.3 step reports 0.2 + 0.3 × 0.8 = 0.44.
        float interval = endProgress - startProgress;
        String dbName = null;
        String dbPath = null;
        boolean imported = false;

        try {
            dbName = bibleApplication.reserveBibleDbName();
            dbPath = bibleInfo.getDataFolderPath() + File.separator + dbName;

            // copy the bible file (database)
            publishProgress(startProgress + 0.05f * interval);
            File destinationFile = new File(dbPath);
            // A leftover file at the destination is deleted first. If that deletion fails, nothing
            // is copied and the method returns importing_bible_io_exception.
            if (!destinationFile.exists() || destinationFile.delete()) {

                try {
                    // A downloaded file is copied from disk; a picked file is copied through the
                    // content resolver.
                    if (sourceFile != null) {
                        FileUtil.copyFile(sourceFile, destinationFile);
                    } else {
                        FileUtil.copyFile(bibleApplication, sourceFileUri, destinationFile);
                    }
                } catch (IOException e) {
                    // A copy failure is reported as lack of space when fewer than 524288 bytes are
                    // free in the target folder, and as an I/O error otherwise.
                    if (destinationFile.getParentFile().getUsableSpace() < 524288L) {
                        return R.string.msg_no_space_left;
                    } else {
                        return R.string.importing_bible_io_exception;
                    }
                }

                // check that the bible file is correct
                publishProgress(startProgress + 0.2f * interval);
                BibleDbHelper bibleDbHelper = new BibleDbHelper(bibleApplication, dbPath);
                Bible bible;
                try {
                    Dao<Bible, Integer> bibleDao = bibleDbHelper.getBibleDao();
                    Dao<Verse, Integer> verseDao = bibleDbHelper.getVerseDao();
                    Dao<Title, Integer> titleDao = bibleDbHelper.getTitleDao();
                    bible = bibleDao.queryBuilder().queryForFirst();
                    // The database counts as complete only if it has a Bible row carrying both a
                    // bible map and a tag manager, and at least one verse.
                    if (bible == null || bible.getBibleMap() == null || bible.getTagManager() == null) {
                        return R.string.importing_bible_db_expection_incomplet;
                    }
                    publishProgress(startProgress + 0.3f * interval, bible.getName());
                    Verse verse = verseDao.queryBuilder().queryForFirst();
                    publishProgress(startProgress + 0.5f * interval);
                    if (verse == null) {
                        return R.string.importing_bible_db_expection_incomplet;
                    }
                    // The bookmark and title results are ignored. These queries only make a
                    // missing or mismatched table fail with SQLException, which is reported as
                    // incompatible.
                    bibleDbHelper.getBookmarkDao().queryBuilder().queryForFirst();
                    titleDao.queryBuilder().queryForFirst();
                    publishProgress(startProgress + 0.7f * interval);
                } catch (SQLException e) {
                    return R.string.importing_bible_db_expection_incompatible;
                } finally {
                    // The helper is closed on every path before the file is either registered or
                    // deleted.
                    bibleDbHelper.close();
                }

                publishProgress(startProgress + 0.9f * interval);
                // The registered entry takes name, description, language and download token from
                // the copied database itself. Only the storage location comes from the request.
                BibleInfo addBibleInfo = new BibleInfo(bible.getName(), dbName);
                addBibleInfo.setDescription(bible.getDescription());
                addBibleInfo.setLanguage(bible.getLanguage());
                addBibleInfo.setDownloadToken(bible.getDownloadToken());
                addBibleInfo.setExternalMemory(bibleInfo.isExternalMemory());
                addBibleInfo.setDataFolderPath(bibleInfo.getDataFolderPath());

                // Cancelling here still deletes the copy in finally, because imported is still
                // false.
                if (isCancelled()) {
                    return null;
                }

                try {
                    bibleApplication.getAppDbHelper().getBibleInfoDao().create( addBibleInfo );
                    publishProgress(endProgress, null);
                } catch (SQLException e) {
                    return R.string.importing_bible_exception;
                }
                imported = true;
                return R.string.importing_bible_successful;
            }
            return R.string.importing_bible_io_exception;
        } finally {
            // the copied database is kept only after a successful import
            if (!imported && dbName != null && dbPath != null) {
                File f = new File(dbPath);
                f.delete();
            }

            // The reserved name is released on every path, including early returns.
            bibleApplication.releaseBibleDbName(dbName);
        }
    }

    /**
     * Imports each selected XML or gzipped XML entry of a ZIP archive as a separate bible. The
     * archive is read twice: once to size the progress, once to load. A null selectedBiblesPaths
     * means all such entries; otherwise entry paths must match exactly. Succeeds if at least one
     * bible was added.
     */
    private Integer loadZipFile(Uri uri, File sourceFileTmp, BibleInfo bibleInfo, Set<String> selectedBiblesPaths,
                                final float startProgress, final float endProgress, String progressActivity,
                                int[] oldBibles) {

        publishProgress(startProgress);

        long progressMax = 0;

        ZipArchiveInputStream zipArchiveInputStream;
        try {
            zipArchiveInputStream = new ZipArchiveInputStream(sourceFileTmp != null
                    ? new FileInputStream(sourceFileTmp)
                    : bibleApplication.getContentResolver().openInputStream(uri));
        } catch (Exception e) {
            return R.string.importing_bible_io_exception;
        }

        try {
            ZipArchiveEntry entry;
            // The first pass sums the declared sizes of exactly the entries the second pass will
            // import, using the same filter.
            while ((entry = zipArchiveInputStream.getNextZipEntry()) != null) {
                if (!entry.isDirectory()
                        && (entry.getName().toLowerCase().endsWith(".xml".toLowerCase())
                        || entry.getName().toLowerCase().endsWith(".xml.gz".toLowerCase()))
                        && (selectedBiblesPaths == null || selectedBiblesPaths.contains(entry.getName()))) {
                    progressMax += entry.getSize();
                }
            }
        } catch (Exception e) {
            return R.string.importing_bible_io_exception;
        } finally {
            try {
                zipArchiveInputStream.close();
            } catch (Exception e) {
                return R.string.importing_bible_io_exception;
            }
        }
        // Scales the total so the archive fills start..end. With 8,000,000 bytes of entries, start
        // 0.2 and end 1, progressMax is 10,000,000 and progressStart 2,000,000. Progress is then
        // (2,000,000 + offset + bytes read) / 10,000,000, running from 0.2 to 1.
        progressMax = (long) (progressMax / (endProgress - startProgress));

        try {
            long progressStart = (long) (startProgress * progressMax);

            // The stream used by the first pass is consumed and closed, so the source is opened
            // again.
            zipArchiveInputStream = new ZipArchiveInputStream(sourceFileTmp != null
                    ? new FileInputStream(sourceFileTmp)
                    : bibleApplication.getContentResolver().openInputStream(uri));

            ZipArchiveEntry entry;
            long progressOffset = 0;
            int addedBibles = 0;
            while ((entry = zipArchiveInputStream.getNextZipEntry()) != null) {
                if (isCancelled()) {
                    return null;
                }

                if (!entry.isDirectory()
                        && (entry.getName().toLowerCase().endsWith(".xml".toLowerCase())
                        || entry.getName().toLowerCase().endsWith(".xml.gz".toLowerCase()))
                        && (selectedBiblesPaths == null || selectedBiblesPaths.contains(entry.getName()))) {
                    // The bible name is the entry's file name without folder or suffix, so
                    // "dir/KJV.xml.gz" gives "KJV". Location and download token come from the
                    // outer bibleInfo.
                    boolean gz = entry.getName().toLowerCase().endsWith(".xml.gz".toLowerCase());
                    String fileName = new File(entry.getName()).getName();
                    BibleInfo bibleInfoInner = new BibleInfo();
                    bibleInfoInner.setName(fileName.substring(0, fileName.length() - (gz ? ".xml.gz" : ".xml").length()));
                    bibleInfoInner.setExternalMemory(bibleInfo.isExternalMemory());
                    bibleInfoInner.setDataFolderPath(bibleInfo.getDataFolderPath());
                    bibleInfoInner.setDownloadToken(bibleInfo.getDownloadToken());

                    try {
                        bibleInfoInner.setDbName(bibleApplication.reserveBibleDbName());

                        // Each entry is read through the shared archive stream. These wrappers are
                        // not closed; the archive stream is closed once in finally.
                        ProgressInputStream progressInputStream = new ProgressInputStream(zipArchiveInputStream);

                        Integer result = loadBibleInTransaction(
                                gz ? new GZIPInputStream(progressInputStream) : progressInputStream,
                                progressInputStream, bibleInfoInner,
                                progressStart + progressOffset, progressMax, progressActivity, oldBibles);
                        // Old bibles matching this entry by download token or name are removed
                        // right after it loads. A failed entry is skipped and the loop goes on.
                        if (result != null && result == R.string.importing_bible_successful) {
                            removeBibles(retrieveOldBibles(oldBibles, bibleInfoInner));
                            addedBibles++;
                        }

                        // The offset grows by the entry's declared size whether or not the entry
                        // loaded, so later entries stay aligned with the first-pass total.
                        progressOffset += entry.getSize();
                    } finally {
                        // Each reserved database name is released after its entry, success or not.
                        bibleApplication.releaseBibleDbName(bibleInfoInner.getDbName());
                    }
                }
            }

            if (isCancelled()) {
                return null;
            }

            // Returns importing_bible_exception when no entry was added.
            return addedBibles == 0 ? R.string.importing_bible_exception
                    : R.string.importing_bible_successful;
        } catch (Exception e) {
            return R.string.importing_bible_io_exception;
        } finally {
            try {
                zipArchiveInputStream.close();
            } catch (Exception e) {
                return R.string.importing_bible_io_exception;
            }
        }
    }

    /**
     * Imports one XML or gzipped XML source into a new bible database under a reserved name.
     * Progress is based on the bytes of the raw source stream.
     */
    private Integer loadXmlFile(Uri sourceUri, File sourceFileTmp, BibleInfo bibleInfo, boolean gz,
                                final float startProgress, final float endProgress, String progressActivity,
                                int[] oldBibles) {

        publishProgress(startProgress);

        ProgressInputStream progressInputStream = null;
        InputStream inputStream = null;

        try {
            bibleInfo.setDbName(bibleApplication.reserveBibleDbName());

            progressInputStream = new ProgressInputStream(sourceFileTmp != null
                    ? new FileInputStream(sourceFileTmp)
                    : bibleApplication.getContentResolver().openInputStream(sourceUri));

            // The gzip decoder sits above the progress wrapper, so the wrapper sees the raw, still
            // compressed bytes.
            inputStream = gz ? new GZIPInputStream(progressInputStream) : progressInputStream;

            // available() serves as the source size. For example, 5,000,000 bytes with start 0.2
            // and end 1 give progressMax 6,250,000 and progressStart 1,250,000, so progress starts
            // at 0.2 and reaches 1 after 5,000,000 bytes.
            long progressMax = progressInputStream.available();

            progressMax = (long) (progressMax / (endProgress - startProgress));
            long progressStart = (long) (startProgress * progressMax);

            return loadBibleInTransaction(
                    inputStream, progressInputStream, bibleInfo,
                    progressStart, progressMax, progressActivity, oldBibles);

        } catch (IOException e) {
            return R.string.importing_bible_io_exception;
        } finally {
            // The reserved name is released even when opening the source fails.
            bibleApplication.releaseBibleDbName(bibleInfo.getDbName());

            // Closing the outermost stream also closes the progress wrapper beneath it.
            if (inputStream != null || progressInputStream != null) {
                try {
                    (inputStream != null ? inputStream : progressInputStream).close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Creates the bible database at the path derived from bibleInfo, whose database name must
     * already be reserved. Any old file at that path is removed first. The parse runs inside one
     * ORMLite transaction on that database, and any outcome other than success deletes the file.
     */
    private Integer loadBibleInTransaction(final InputStream inputStream, final ProgressInputStream progressInputStream,
                                           final BibleInfo bibleInfo,
                                           final long progressOffset, final long progressMax, String progressActivity,
                                           int[] oldBibles) {
        String path = bibleApplication.getBibleNavigator().bibleDbUtil.getDbPath(bibleInfo);

        File f = new File(path);
        if (f.exists() && !f.delete()) {
            return R.string.importing_bible_io_exception;
        }

        // The helper is closed on every path, so the file can be deleted afterwards.
        final BibleDbHelper bibleDbHelper = new BibleDbHelper(bibleApplication, path);
        Integer result = null;
        try {
            // LoadBible turns every exception from the parse into a result id. An SQLException
            // here therefore comes from the transaction handling itself.
            result = TransactionManager.callInTransaction(bibleDbHelper.getConnectionSource(),
                    new LoadBible(inputStream, progressInputStream, bibleApplication.getAppDbHelper(), bibleDbHelper, bibleInfo,
                            progressOffset, progressMax, progressActivity, oldBibles));
        } catch (SQLException e) {
            return R.string.importing_bible_io_exception;
        } finally {
            bibleDbHelper.close();

            // On the SQLException path result is still null, so the file is deleted there as well.
            if (result == null || !result.equals(R.string.importing_bible_successful)) {
                f.delete();
            }
        }
        return result;
    }

    /**
     * Stream-parses one bible XML into the open bible database. Verses, notes and titles are
     * inserted as their end tags arrive, and the root end tag writes the Bible row with its
     * BibleMap. Two tag sets are accepted: XMLBIBLE/BIBLEBOOK/CHAPTER/VERS/CAPTION/NOTE, and
     * bible/book or b/chapter or c/verse or v. User data from a matching old bible is then
     * migrated and the BibleInfo row created. Failures and cancellation are thrown.
     */
    private void loadBible(final InputStream inputStream, final ProgressInputStream progressInputStream,
                           final AppDbHelper appDbHelper, final BibleDbHelper bibleDbHelper, BibleInfo bibleInfo,
                           final long progressOffset, final long progressMax, String progressActivity,
                           int[] oldBibles) throws Exception {

        // Holds item counts keyed by position strings. "1x" maps to the number of books,
        // "1x<book>" to the chapters in that book, and "1x<book>x<chapter>" to the verses in that
        // chapter. A book with 50 chapters whose third chapter has 24 verses yields "1x1" → 50 and
        // "1x1x3" → 24. Counts are stored as short.
        HashMap<String, Short> chapter2Verses = new HashMap<>();
        ArrayList<String> bookNames = new ArrayList<>();
        ArrayList<String> bookShortNames = new ArrayList<>();
        // Book numbers from bnumber attributes. The list becomes null for good once any book lacks
        // a parsable or distinct number, or once a book/b tag appears.
        ArrayList<Integer> certainBookNumbersX = new ArrayList<>();
        // 1-based positions of books whose name or short name was not given.
        Set<Integer> unknownBookNames = new HashSet<>();
        Set<Integer> unknownBookShortNames = new HashSet<>();
        Bible bible = null;
        int verseIndex = 0;
        // Nesting state: bible is null before the root, bookIndex is null outside a book, and
        // chapterIndex is null outside a chapter. Book, chapter and verse numbers are 1-based.
        Integer bookIndex = null;
        Integer chapterIndex = null;
        int currentChapterIndex = 0;
        // Verse number that the open title belongs to, or -1 when no title is open.
        int titleIndex = -1;
        List<Note> notes = null;
        int countVerse;
        String text;
        SparseArray<String> titles = null;
        StringBuilder verseBuilder = null;
        StringBuilder noteBuilder = null;
        boolean information = false;
        // Depth of nested NOTE tags. Text inside any of them is kept out of the verse text.
        int insideNoteCount = 0;
        // Set at the root end tag. It stops reading, so anything after the root is not parsed.
        boolean parsingFinish = false;

        Dao<Bible, Integer> bibleDao = bibleDbHelper.getBibleDao();
        Dao<Verse, Integer> verseDao = bibleDbHelper.getVerseDao();
        Dao<Note, Void> noteDao = bibleDbHelper.getNoteDao();
        Dao<Title, Integer> titleDao = bibleDbHelper.getTitleDao();

        // The null encoding lets the parser take the encoding from the document.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, null);
        int eventType = parser.getEventType();

        if (isCancelled()) {
            throw new Exception("Request Stop");
        }
        // isCancelled is checked after each event, so a cancelled import stops within one tag or
        // text chunk.
        while (eventType != XmlPullParser.END_DOCUMENT && !parsingFinish) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    // Before the root is found, all other start tags are ignored. A missing name
                    // or description attribute falls back to bibleInfo, whose name came from the
                    // file name.
                    if (bible == null) {
                        if (tagName.equalsIgnoreCase("XMLBIBLE")) {
                            bible = new Bible(parser.getAttributeValue(null, "biblename"));
                            if (bible.getName() == null) {
                                bible.setName(bibleInfo.getName());
                            }
                            bible.setDescription(parser.getAttributeValue(null, "bibledescription"));
                            if (bible.getDescription() == null) {
                                bible.setDescription(bibleInfo.getDescription());
                            }
                        } else if (tagName.equalsIgnoreCase("bible")) {
                            bible = new Bible(parser.getAttributeValue(null, "translation"));
                            if (bible.getName() == null) {
                                bible.setName(bibleInfo.getName());
                            }
                            bible.setDescription(bibleInfo.getDescription());
                        } else if (tagName.equalsIgnoreCase("bible")) {
                            bible = new Bible(bibleInfo.getName());
                            bible.setDescription(bibleInfo.getDescription());
                        }

                        // Progress is (offset + wrapper progress) / progressMax, on the scale the
                        // caller prepared. The label is the activity text followed by the bible
                        // name.
                        publishProgress(((float) progressOffset + progressInputStream.getProgress())
                                / progressMax, (progressActivity != null ? progressActivity : "") +
                                (bible != null && bible.getName() != null ? bible.getName() : ""));
                    } else if (bookIndex == null) {
                        if (tagName.equalsIgnoreCase("BIBLEBOOK")) {
                            // A missing bname gives a placeholder such as "Book 3" for the third
                            // book. Position 3 is then marked unknown, so fixUnknownBookNames may
                            // replace the placeholder.
                            text = parser.getAttributeValue(null, "bname");
                            if (text == null) {
                                text = "Book " + (bookNames.size() + 1);
                                unknownBookNames.add(bookNames.size() + 1);
                            }
                            bookNames.add(text);
                            String shortName = parser.getAttributeValue(null, "bsname");
                            if (shortName == null) {
                                // the full name is used as the short name
                                unknownBookShortNames.add(bookShortNames.size() + 1);
                            } else {
                                text = shortName;
                            }
                            bookShortNames.add(text);
                            if (certainBookNumbersX != null) {
                                // Example: bnumber values 1, 2, 2 keep the list until the third
                                // book, whose repeat sets it to null. No later book restores it.
                                try {
                                    //noinspection ConstantConditions
                                    int bookNumber = Integer.parseInt(parser.getAttributeValue(null, "bnumber"));
                                    if (!certainBookNumbersX.contains(bookNumber)) {
                                        certainBookNumbersX.add(bookNumber);
                                    } else {
                                        certainBookNumbersX = null;
                                    }
                                } catch (Exception e) {
                                    certainBookNumbersX = null;
                                }
                            }
                            // bookIndex equals the new list size, so the first book is 1. Chapter
                            // counting restarts for each book.
                            bookIndex = bookNames.size();
                            currentChapterIndex = 0;
                        } else if (tagName.equalsIgnoreCase("book") || tagName.equalsIgnoreCase("b")) {
                            if (tagName.equalsIgnoreCase("book")) {
                                text = parser.getAttributeValue(null, "name");
                                if (text == null) {
                                    text = "Book " + (bookNames.size() + 1);
                                    unknownBookNames.add(bookNames.size() + 1);
                                }
                            } else {
                                text = parser.getAttributeValue(null, "n");
                                if (text == null) {
                                    text = "Book " + (bookNames.size() + 1);
                                    unknownBookNames.add(bookNames.size() + 1);
                                }
                            }
                            bookNames.add(text);
                            bookShortNames.add(text);
                            unknownBookShortNames.add(bookShortNames.size());
                            bookIndex = bookNames.size();
                            certainBookNumbersX = null;
                            currentChapterIndex = 0;
                        } else if (tagName.equalsIgnoreCase("INFORMATION")) {
                            information = true;
                        } else if (information) {
                            // A description is taken only when the root gave none. nextText
                            // consumes the element's text and its end tag.
                            if (tagName.equalsIgnoreCase("description") && bible.getDescription() == null) {
                                text = parser.nextText();
                                if (text != null) {
                                    bible.setDescription(text.trim());
                                }
                            } else if (tagName.equalsIgnoreCase("language")) {
                                text = parser.nextText();
                                if (text != null) {
                                    bible.setLanguage(text.trim());
                                }
                            }
                        }
                    } else if (chapterIndex == null) {
                        if (tagName.equalsIgnoreCase("CHAPTER") || tagName.equalsIgnoreCase("chapter")
                                || tagName.equalsIgnoreCase("c")) {
                            currentChapterIndex++;
                            try {
                                text = parser.getAttributeValue(null, "cnumber");
                                if (text == null) {
                                    text = parser.getAttributeValue(null, "number");
                                    if (text == null) {
                                        text = parser.getAttributeValue(null, "n");
                                    }
                                }
                                // A chapter number above the running count fills the gap with
                                // placeholder chapters of one empty verse each. With a running
                                // count of 1 and cnumber "3", chapters 1 and 2 are created (each
                                // recorded as 1 verse) and parsing continues as chapter 3. Lower
                                // or equal numbers are ignored, and an unparsable one is logged.
                                if (text != null && Integer.parseInt(text) > currentChapterIndex) {
                                    countVerse = Integer.parseInt(text);
                                    while (currentChapterIndex < countVerse) {
                                        verseDao.create(new Verse("", bookIndex, currentChapterIndex, 1));
                                        chapter2Verses.put("1x" + bookIndex + "x" + currentChapterIndex, (short) 1);
                                        currentChapterIndex++;
                                    }
                                }
                            } catch (NumberFormatException e) {
                                bibleApplication.logException(e);
                            }
                            chapterIndex = currentChapterIndex;
                            // Titles of the chapter are collected by verse number and written when
                            // the chapter closes.
                            titles = new SparseArray<>();
                            verseIndex = 0;
                        }
                    } else if (tagName.equalsIgnoreCase("TITLE") || tagName.equalsIgnoreCase("CAPTION")) {
                        // A title belongs to the next verse unless a tnumber or vref attribute
                        // names another verse.
                        titleIndex = verseIndex + 1;
                        text = parser.getAttributeValue(null, "tnumber");
                        if (text == null) {
                            text = parser.getAttributeValue(null, "vref");
                        }
                        if (text != null) {
                            try {
                                titleIndex = Integer.parseInt(text);
                            } catch (NumberFormatException e) {
                                bibleApplication.logException(e);
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("VERS") || tagName.equalsIgnoreCase("verse") || tagName.equalsIgnoreCase("v")) {
                        verseIndex++;
                        try {
                            text = parser.getAttributeValue(null, "vnumber");
                            if (text == null) {
                                text = parser.getAttributeValue(null, "number");
                                if (text == null) {
                                    text = parser.getAttributeValue(null, "n");
                                }
                            }
                            if (text != null && Integer.parseInt(text) > verseIndex) {
                                countVerse = Integer.parseInt(text);
                                while (verseIndex < countVerse) {
                                    verseDao.create(new Verse("", bookIndex, chapterIndex, verseIndex));
                                    verseIndex++;
                                }
                            }
                        } catch (NumberFormatException e) {
                            bibleApplication.logException(e);
                        }
                        // An open verseBuilder marks that a verse is being read. Its raw text is
                        // normalized at the end tag.
                        verseBuilder = new StringBuilder();
                    } else if (tagName.equalsIgnoreCase("NOTE")) {
                        insideNoteCount++;

                        // Only the outermost note inside a verse collects text. Notes outside a
                        // verse still count for nesting, but their text is dropped.
                        if (verseBuilder != null && noteBuilder == null) {
                            noteBuilder = new StringBuilder();
                            if (notes == null) {
                                notes = new ArrayList<>();
                            }
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text goes to the note while inside any note, otherwise to the verse while
                    // one is open, otherwise to the title while one is open. All other text is
                    // ignored.
                    if (insideNoteCount > 0) {
                        if (noteBuilder != null) {
                            noteBuilder.append(parser.getText());
                        }
                    } else {
                        if (verseBuilder != null) {
                            verseBuilder.append(parser.getText());
                        } else if (titleIndex != -1) {
                            // Title pieces are appended with whitespace runs collapsed to single
                            // spaces.
                            titles.put(titleIndex, titles.get(titleIndex, "") + parser.getText().replaceAll("\\s+", " "));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    // A verse is stored only when bible, book, chapter and an open verse are all
                    // in place. Verse end tags anywhere else are ignored.
                    if (tagName.equalsIgnoreCase("VERS") || tagName.equalsIgnoreCase("verse") || tagName.equalsIgnoreCase("v")) {
                        if (bible != null && bookIndex != null && chapterIndex != null && verseBuilder != null) {
                            // Rebuilds the verse text with whitespace collapsed and moves each
                            // note index from the raw text to the cleaned text. Example: raw "  In
                            // the", then a note at raw index 9, then " end  ". Leading spaces are
                            // skipped, "In  the" becomes "In the" so the note moves to 6, and
                            // trailing spaces are cut, giving "In the end".
                            if (notes != null && !notes.isEmpty()) {
                                int x0 = 0;
                                while (x0 < verseBuilder.length() && Character.isWhitespace(verseBuilder.charAt(x0))) {
                                    x0++;
                                }
                                int x1 = x0;
                                int x2, x3;
                                StringBuilder sb = new StringBuilder();
                                for (Note note : notes) {
                                    if (x1 < note.getIndex()) {
                                        x2 = x1;
                                        x3 = note.getIndex();
                                        sb.append(verseBuilder.substring(x2, x3).replaceAll("\\s+", " "));
                                    }
                                    x1 = note.getIndex();
                                    // Notes are inserted in order of appearance, before the verse
                                    // row they belong to.
                                    note.setIndex(sb.length());
                                    noteDao.create(note);
                                }
                                // The text after the last note is cut back to its last non-space
                                // character before being appended.
                                x2 = verseBuilder.length();
                                while (x2 > x1 && Character.isWhitespace(verseBuilder.charAt(x2 - 1))) {
                                    x2--;
                                }
                                x3 = x1;
                                sb.append(verseBuilder.substring(x3, x2).replaceAll("\\s+", " "));
                                text = sb.toString();
                            } else {
                                text = verseBuilder.toString().trim().replaceAll("\\s+", " ");
                            }
                            verseDao.create((new Verse(text, bookIndex, chapterIndex, verseIndex)));
                            verseBuilder = null;
                            // Resetting notes makes the next verse start with no pending notes.
                            notes = null;
                        }
                    } else if (tagName.equalsIgnoreCase("TITLE") || tagName.equalsIgnoreCase("CAPTION")) {
                        if (bible != null && bookIndex != null && chapterIndex != null && titleIndex != -1) {
                            text = titles.get(titleIndex, "");
                            // A closed title ends with a newline, so several titles for one verse
                            // stay on separate lines. The trim at chapter end removes the final
                            // newline.
                            text += "\n";
                            titles.put(titleIndex, text);
                            titleIndex = -1;
                        }
                    } else if (tagName.equalsIgnoreCase("NOTE")) {
                        if (bible != null && bookIndex != null && chapterIndex != null) {
                            // The nesting depth drops only inside a chapter; a finished outermost
                            // note is then attached to the open verse.
                            insideNoteCount--;
                            if (insideNoteCount == 0 && noteBuilder != null && verseBuilder != null) {
                                text = noteBuilder.toString().trim().replaceAll("\\s+", " ");
                                if (text.length() != 0) {
                                    // The note's index is the raw verse length at its end, and its
                                    // order is notes.size(), so the first note gets 0. Notes that
                                    // are empty after trimming are dropped.
                                    notes.add(new Note(bookIndex, chapterIndex, verseIndex, verseBuilder.length(), (short) notes.size(), text, 0));
                                }
                                noteBuilder = null;
                            }
                        }
                    } else if ((tagName.equalsIgnoreCase("CHAPTER") || tagName.equalsIgnoreCase("chapter") || tagName.equalsIgnoreCase("c"))) {
                        // A chapter closes only when no verse is open. Its verse count is the last
                        // verse number, gap-filled verses included.
                        if (bible != null && bookIndex != null && chapterIndex != null && verseBuilder == null) {
                            chapter2Verses.put("1x" + bookIndex + "x" + chapterIndex, (short) verseIndex);
                            for (int x = 0; x < titles.size(); x++) {
                                titleDao.create(new Title(titles.valueAt(x).trim(), bookIndex, chapterIndex, titles.keyAt(x)));
                            }
                            // Progress is published for chapters 1, 9, 17 and so on, that is,
                            // every eighth chapter.
                            if (currentChapterIndex % 8 == 1) {
                                publishProgress(((float) progressOffset + progressInputStream.getProgress()) / progressMax);
                            }
                            titles = null;
                            chapterIndex = null;
                        }
                    } else if (tagName.equalsIgnoreCase("BIBLEBOOK") || tagName.equalsIgnoreCase("book") || tagName.equalsIgnoreCase("b")) {
                        // A book closes only outside a chapter. It stores the last chapter number
                        // as its chapter count, gap-filled chapters included.
                        if (bible != null && bookIndex != null && chapterIndex == null) {
                            chapter2Verses.put("1x" + bookIndex, (short) currentChapterIndex);
                            bookIndex = null;
                        }
                    } else if (tagName.equalsIgnoreCase("XMLBIBLE") || tagName.equalsIgnoreCase("bible") || tagName.equalsIgnoreCase("bible")) {
                        // The root closes only outside a book. This step builds the map and writes
                        // the single Bible row.
                        if (bible != null && bookIndex == null) {
                            chapter2Verses.put("1x", (short) bookNames.size());
                            int[] certainBookNumbers = null;
                            // Book numbers reach the map only if every BIBLEBOOK had a distinct
                            // numeric bnumber.
                            if (certainBookNumbersX != null) {
                                certainBookNumbers = new int[certainBookNumbersX.size()];
                                for (int x = 0; x < certainBookNumbersX.size(); x++) {
                                    certainBookNumbers[x] = certainBookNumbersX.get(x);
                                }
                            }
                            // Names are trimmed and their whitespace collapsed before
                            // fixUnknownBookNames checks them for duplicates.
                            for (int x = 0; x < bookNames.size(); x++) {
                                bookNames.set(x, bookNames.get(x).trim().replaceAll("\\s+", " "));
                                bookShortNames.set(x, bookShortNames.get(x).trim().replaceAll("\\s+", " "));
                            }

                            fixUnknownBookNames(bookNames, bookShortNames, certainBookNumbers, unknownBookNames, unknownBookShortNames, chapter2Verses);
                            BibleMap bibleMap = new BibleMap(chapter2Verses, bookNames.toArray(new String[0]), bookShortNames.toArray(new String[0]), certainBookNumbers);
                            bible.setBibleMap(bibleMap);
                            // A new bible starts with a fresh tag manager; migration may replace
                            // it with the old bible's.
                            bible.setTagManager(new TagManager(TagManager.BLOCK_TYPE_LONG, 2));
                            bible.setDownloadToken(bibleInfo.getDownloadToken());
                            bibleDao.create(bible);
                            parsingFinish = true;
                        }
                    } else if (tagName.equalsIgnoreCase("INFORMATION")) {
                        information = false;
                    }
                    break;

            }
            eventType = parser.next();
            if (isCancelled()) {
                throw new Exception("Request Stop");
            }
        }

        // Reaching the end of the document without the root end tag means no Bible row was
        // written. This throw makes LoadBible report a generic error.
        if (!parsingFinish) { // Bible map has not been loaded
            throw new Exception("Incorrect parsing finished");
        }

        publishProgress( ((float) progressOffset + progressInputStream.getProgress()) / progressMax);

        // Values read from the XML replace the defaults in bibleInfo before it is stored.
        bibleInfo.setName(bible.getName());
        bibleInfo.setDescription(bible.getDescription());
        bibleInfo.setLanguage(bible.getLanguage());

        // Only the first old bible that matches by download token or name gives its user data.
        List<BibleInfo> oldBiblesList = retrieveOldBibles(oldBibles, bibleInfo);
        if (oldBiblesList != null && !oldBiblesList.isEmpty()) {
            migrateOldUserData(bibleDbHelper, bible, oldBiblesList.get(0));
        }

        // The app-database row is created last, after all writes to the bible database.
        appDbHelper.getBibleInfoDao().create(bibleInfo);
    }

    /**
     * Callable run by TransactionManager. It calls loadBible and turns the outcome into a string
     * resource id, reporting success only when loadBible returns normally.
     */
    private class LoadBible implements Callable<Integer> {

        private InputStream inputStream;
        private ProgressInputStream progressInputStream;
        private AppDbHelper appDbHelper;
        private BibleDbHelper bibleDbHelper;
        private BibleInfo bibleInfo;
        private long progressOffset;
        private long progressMax;
        private String progressActivity;
        private int[] oldBibles;

        public LoadBible(InputStream inputStream, ProgressInputStream progressInputStream,
                         AppDbHelper appDbHelper, BibleDbHelper bibleDbHelper,
                         BibleInfo bibleInfo, long progressOffset, long progressMax, String progressActivity, int[] oldBibles) {
            this.inputStream = inputStream;
            this.progressInputStream = progressInputStream;
            this.appDbHelper = appDbHelper;
            this.bibleDbHelper = bibleDbHelper;
            this.bibleInfo = bibleInfo;
            this.oldBibles = oldBibles;
            this.progressOffset = progressOffset;
            this.progressMax = progressMax;
            this.progressActivity = progressActivity;
        }

        @Override
        public Integer call() throws Exception {
            try {
                loadBible(inputStream, progressInputStream, appDbHelper, bibleDbHelper, bibleInfo,
                            this.progressOffset, this.progressMax, this.progressActivity, this.oldBibles );

                return R.string.importing_bible_successful;
            } catch (XmlPullParserException e) {
                Log.e("MYAPP", "exception", e);
                return R.string.importing_bible_xml_exception;
            } catch (IOException e) {
                Log.e("MYAPP", "exception", e);
                File bibleFile = new File(bibleDbHelper.getDatabasePath());
                // An I/O failure with fewer than 524288 bytes free next to the database is
                // reported as lack of space.
                if (bibleFile.getParentFile().getUsableSpace() < 524288L) {
                    return R.string.msg_no_space_left;
                }
                return R.string.importing_bible_io_exception;
            } catch (Exception e) {
                Log.e("MYAPP", "exception", e);
                return R.string.importing_bible_exception;
            }
        }
    }

    /**
     * Fills in missing or ambiguous book names by mapping the loaded books onto the map from
     * KJVBibleMap.createBibleMap. Lists and sets use 1-based book positions, and the lists are
     * changed in place.
     */
    private void fixUnknownBookNames(ArrayList<String> bookNames, ArrayList<String> bookShortNames,
                                     int[] certainBookNumbers, Set<Integer> unknownBookNames,
                                     Set<Integer> unknownBookShortNames, HashMap<String, Short> chapter2Verses) {

        // If any full name is duplicated, every book name is marked unknown.
        if (new HashSet<>(bookNames).size() < bookNames.size()) {
            for (int i=1; i <= bookNames.size(); i++) {
                unknownBookNames.add(i);
            }
        }
        // If any short name is duplicated, all short names are replaced by the full names and
        // marked unknown.
        if (new HashSet<>(bookShortNames).size() < bookShortNames.size()) {
            bookShortNames.clear();
            bookShortNames.addAll(bookNames);
            for (int i=1; i <= bookShortNames.size(); i++) {
                unknownBookShortNames.add(i);
            }
        }
        if (!unknownBookNames.isEmpty() || !unknownBookShortNames.isEmpty()) {
            BibleMap loadedBibleMap = new BibleMap(chapter2Verses, bookNames.toArray(new String[0]), bookShortNames.toArray(new String[0]), certainBookNumbers);
            BibleMap internalBibleMap = KJVBibleMap.createBibleMap();

            BookMappingTool mappingTool = new BookMappingTool();
            // Keys of the result are used as loaded book positions and values as internal book
            // numbers.
            Map<Integer, Integer> mapLoaded2Internal = mappingTool.generate(loadedBibleMap, internalBibleMap, Config.MIN_LENGTH_BOOK_MAPPING_INTERVAL, false);

            for (Map.Entry<Integer, Integer> m : mapLoaded2Internal.entrySet()) {
                // Only books whose full name was unknown are renamed; remove both tests for the
                // mark and clears it.
                if (!unknownBookNames.remove(m.getKey())) {
                    continue;
                }
                // A renamed book takes both names from the internal map, so its short-name mark is
                // cleared too.
                bookNames.set(m.getKey() - 1, internalBibleMap.getBookName(m.getValue()));
                bookShortNames.set(m.getKey() - 1, internalBibleMap.getBookShortName(m.getValue()));

                unknownBookShortNames.remove(m.getKey());
            }
            // A book with a known full name but no short name may borrow the internal short name
            // of the internal book with exactly that full name.
            if (!unknownBookShortNames.isEmpty()) {
                Map<String, String> mapBookNames = new HashMap<>(internalBibleMap.getCountBooks());
                for (int i = 0; i < internalBibleMap.getBookNames().length; i++) {
                    mapBookNames.put(internalBibleMap.getBookNames()[i], internalBibleMap.getBookShortNames()[i]);
                }

                // Counts such books whose full name has no internal match.
                int countUnmatched = 0;
                for (Integer unknownDef : unknownBookShortNames) {
                    if (unknownBookNames.contains(unknownDef)) {
                        continue;
                    }
                    String mappedShortName = mapBookNames.get(bookNames.get(unknownDef - 1));
                    if (mappedShortName != null) {
                        continue;
                    }
                    countUnmatched++;
                }
                // short names of the internal bible are used only when most book names match it
                if (((float) countUnmatched) / (bookNames.size() - unknownBookNames.size()) < 0.2) {
                    for (Integer unknownDef : unknownBookShortNames) {
                        if (unknownBookNames.contains(unknownDef)) {
                            continue;
                        }
                        String mappedShortName = mapBookNames.get(bookNames.get(unknownDef - 1));
                        if (mappedShortName == null) {
                            continue;
                        }
                        bookShortNames.set(unknownDef - 1, mappedShortName);
                    }
                }
            }
        }
    }

    /**
     * Carries user data of an old bible into the new database through a BiblePositionConverter
     * between the two bible maps: bookmarks, verse tags and user-created notes. Entries whose
     * positions do not convert are dropped, and cancellation throws.
     */
    private void migrateOldUserData(BibleDbHelper bibleDbHelper, Bible bible, BibleInfo oldBibleInfo) throws Exception {

        BibleDbHelper oldBibleDbHelper = new BibleDbHelper(this.bibleApplication,
                bibleApplication.getBibleNavigator().bibleDbUtil.getDbPath(oldBibleInfo));
        try {

            Bible oldBible = oldBibleDbHelper.getBibleDao().queryBuilder().queryForFirst();
            // A null result from convertPosition means the old position has no counterpart; such
            // items are skipped below.
            BiblePositionConverter biblemapConverter = new BiblePositionConverter(oldBible.getBibleMap(),
                    bible.getBibleMap(), true);

            // Migrating bookmarks
            CloseableIterator<Bookmark> iteratorBookmark = oldBibleDbHelper.getBookmarkDao().closeableIterator();
            try {
                while (iteratorBookmark.hasNext()) {
                    Bookmark oldBookmark = iteratorBookmark.nextThrow();

                    Position newPosition = biblemapConverter.convertPosition(oldBookmark.getPosition());
                    if (newPosition != null) {
                        // The id is reset and the position replaced with the converted one before
                        // the bookmark is inserted into the new database.
                        oldBookmark.setId(0);
                        oldBookmark.setPosition(newPosition.asInt());

                        bibleDbHelper.getBookmarkDao().create(oldBookmark);
                    }
                }
            } finally {
                iteratorBookmark.close();
            }
            if (isCancelled()) {
                throw new Exception("Request Stop");
            }

            // Migrating bible tags
            if (oldBible.getTagManager().existsActiveTags()) {
                TagManager manager = oldBible.getTagManager();
                bible.setTagManager(manager);
                bibleDbHelper.getBibleDao().update(bible);

                QueryBuilder<Verse, Integer> versesQueryBuilder = oldBibleDbHelper.getVerseDao().queryBuilder();
                // Only the position and tag-set columns are read, and only from verses carrying at
                // least one active tag (OR mode).
                versesQueryBuilder.selectColumns("position", "upSet", "downSet");
                versesQueryBuilder.where().raw(new WhereConditionBuilder().createCondition(
                        manager.getLongBlocks(manager.getActiveTags()),
                        SearchRequest.TAG_MODE_OR
                        ));

                CloseableIterator<Verse> iteratorVerse = versesQueryBuilder.iterator();
                try {
                    while (iteratorVerse.hasNext()) {
                        Verse oldVerse = iteratorVerse.nextThrow();

                        Position newPosition = biblemapConverter.convertPosition(oldVerse.getPosition());
                        // The converted verse gets the old upSet and downSet values. Verses with
                        // no converted counterpart keep their fresh values.
                        if (newPosition != null) {
                            UpdateBuilder<Verse, Integer> updateVerseBuilder = bibleDbHelper.getVerseDao()
                                    .updateBuilder();
                            updateVerseBuilder.updateColumnValue("upSet",
                                    oldVerse.getUpSet());
                            updateVerseBuilder.updateColumnValue("downSet",
                                    oldVerse.getDownSet());
                            updateVerseBuilder.where().eq("position", newPosition.asInt());
                            updateVerseBuilder.update();

                            if (isCancelled()) {
                                throw new Exception("Request Stop");
                            }
                        }
                    }
                } finally {
                    iteratorVerse.close();
                }
            }
            if (isCancelled()) {
                throw new Exception("Request Stop");
            }

            // Migrating user created notes
            QueryBuilder<Note, Void> notesQueryBuilder = oldBibleDbHelper.getNoteDao().queryBuilder();
            // Sorting by position, then order, makes the notes of one verse arrive as one
            // consecutive run.
            notesQueryBuilder.orderBy("position", true);
            notesQueryBuilder.orderBy("order", true);
            notesQueryBuilder.where().eq("createdByUser", true);

            int prevPosition = -1;
            List<Note> notes = new ArrayList<>();

            CloseableIterator<Note> iteratorNote = notesQueryBuilder.iterator();
            try {
                while (iteratorNote.hasNext()) {
                    Note note = iteratorNote.nextThrow();

                    // A run is flushed when the position changes. Positions 5, 5, 9 give the run
                    // [5, 5] when 9 arrives and [9] after the loop. The first call, made while
                    // prevPosition is -1, gets an empty list and returns at once.
                    if (prevPosition != note.getPosition()) {
                        migrateOldNotesForVersePosition(bibleDbHelper, oldBibleDbHelper, biblemapConverter, notes);
                        notes.clear();
                    }
                    notes.add(note);
                    prevPosition = note.getPosition();
                    if (isCancelled()) {
                        throw new Exception("Request Stop");
                    }
                }
                migrateOldNotesForVersePosition(bibleDbHelper, oldBibleDbHelper, biblemapConverter, notes);
            } finally {
                iteratorNote.close();
            }
        } finally {
            // The old database is closed on every path, including cancellation.
            oldBibleDbHelper.close();
        }
    }

    /**
     * Merges one verse's user notes from the old bible into the matching verse of the new one.
     * NotesMerger receives the old verse text, the old notes, the new verse text and the new
     * verse's existing notes in order. The merged list then replaces every note stored at the new
     * position. Nothing happens if the position does not convert or either verse is missing.
     */
    private void migrateOldNotesForVersePosition(BibleDbHelper bibleDbHelper, BibleDbHelper oldBibleDbHelper,
                                                 BiblePositionConverter biblemapConverter, List<Note> notes)
            throws Exception {

        if (notes.isEmpty()) {
            return;
        }

        // All notes in the list share one position, as grouped by the caller.
        int oldVersePosition = notes.get(0).getPosition();
        Position newVersePosition = biblemapConverter.convertPosition(oldVersePosition);
        if (newVersePosition != null) {
            int versePositionInt = newVersePosition.asInt();
            Verse oldVerse = oldBibleDbHelper.getVerseDao().queryForId(oldVersePosition);
            Verse verse = bibleDbHelper.getVerseDao().queryForId(versePositionInt);
            if (verse != null && oldVerse != null) {
                oldBibleDbHelper.getVerseDao().queryForId(oldVersePosition);

                NotesMerger notesMerger = new NotesMerger(oldVerse.getText(),
                        notes,
                        verse.getText(),
                        bibleDbHelper.getNoteDao().queryBuilder().orderBy("order", true).where().eq("position", versePositionInt).query(),
                        NotesMerger.MODE_MERGE_USER_NOTES, NotesMerger.MODE_INDEX_PROPORTIONALLY_WORD
                );
                // Deleting before inserting keeps the verse from holding both its original notes
                // and the merged copies.
                List<Note> mergedNotes = notesMerger.mergeNotes();

                // Remove the existing notes of the verse
                DeleteBuilder<Note, Void> deleteBuilder = bibleDbHelper.getNoteDao().deleteBuilder();
                deleteBuilder.where().eq("position", versePositionInt);
                deleteBuilder.delete();

                // Create the merged notes
                for (Note note : mergedNotes) {
                    // Merged notes get the new verse's position before insertion.
                    note.setPosition(versePositionInt);
                    bibleDbHelper.getNoteDao().create(note);
                }
            }
        }
    }

    /**
     * Resolves old bible ids to BibleInfo rows. Null or empty ids give null, and with no new bible
     * every row found is returned. Otherwise rows are matched to the new bible by download token,
     * with equal names as a fallback. Ids with no row are skipped by the query.
     */
    private List<BibleInfo> retrieveOldBibles(int[] oldBibles, BibleInfo newBibleInfo) throws SQLException {
        if (oldBibles == null || oldBibles.length == 0) {
            return null;
        }
        Set<Object> idsForQuery = new HashSet<>();
        for (int id : oldBibles) {
            idsForQuery.add(id);
        }
        List<BibleInfo> oldBiblesList = bibleApplication.getAppDbHelper().getBibleInfoDao().queryBuilder().where()
                .in("id", idsForQuery).query();
        if (newBibleInfo == null) {
            return oldBiblesList;
        }

        List<BibleInfo> retrieveList = new ArrayList<>();
        // Tokens are compared up to and including their last newline, so a new token "abc\nv2"
        // matches an old "abc\nv1".
        if (newBibleInfo.getDownloadToken() != null) {
            String trimmedToken = newBibleInfo.getDownloadToken().substring(0,
                    newBibleInfo.getDownloadToken().lastIndexOf("\n") + 1);
            for (BibleInfo oldBible : oldBiblesList) {
                if (oldBible.getDownloadToken() != null && oldBible.getDownloadToken().startsWith(trimmedToken)) {
                    retrieveList.add(oldBible);
                }
            }
        }
        // Name matching is used only when no token matched.
        if (retrieveList.isEmpty() && newBibleInfo.getName() != null) {
            for (BibleInfo oldBible : oldBiblesList) {
                if (newBibleInfo.getName().equals(oldBible.getName())) {
                    retrieveList.add(oldBible);
                }
            }
        }
        return retrieveList;
    }

    /**
     * Deletes each listed bible. If it is open in the navigator, the navigator is cleared; it is
     * dropped from the parallel bibles, its helper is closed, and its file and app-database row
     * are deleted. Null does nothing, and cancellation stops the loop with later entries left in
     * place.
     */
    private void removeBibles(List<BibleInfo> bibles) throws SQLException {
        if(bibles == null) {
            return;
        }

        for (BibleInfo oldBible : bibles) {
            if (isCancelled()) {
                return;
            }
            File oldBibleDbFile = new File(bibleApplication.getBibleNavigator().bibleDbUtil.getDbPath(oldBible));
            // If the bible being deleted is the one shown, the navigator is cleared before the
            // file goes.
            if (bibleApplication.getBibleNavigator().isOpenBible() &&
                    oldBible.getDbName().equals(bibleApplication.getBibleNavigator().getBibleInfo().getDbName())) {
                bibleApplication.getBibleNavigator().setNewBible(null);
            }
            // The state change is announced only if the bible really was among the parallel
            // bibles.
            if (bibleApplication.getBibleNavigator().getParallelBibles().removePB(oldBible.getId())) {
                bibleApplication.getBibleNavigator().changeState();
            }
            // The helper for this file is closed before the file is deleted.
            bibleApplication.closeBibleDbHelper(oldBibleDbFile.getAbsolutePath());
            //noinspection ResultOfMethodCallIgnored
            oldBibleDbFile.delete();

            bibleApplication.getAppDbHelper().getBibleInfoDao().delete(oldBible);
        }
    }
}
