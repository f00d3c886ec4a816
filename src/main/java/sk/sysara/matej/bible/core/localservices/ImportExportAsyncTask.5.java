package sk.sysara.matej.bible.core.localservices;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.db.AppDbHelper;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.export.BackupInfo;

/**
 * Runs an export or a backup off the UI thread. Progress goes from 0 to 1, the result is a string
 * resource id for the message to show, and null means the task was cancelled.
 */
public class ImportExportAsyncTask extends AsyncTask<ImportExportRequest, Float, Integer>
{

    private final BibleApplication bibleApplication;

    /**
     * Copies the cross references database to the given Uri. Returns export_missing_resources and
     * writes nothing if that database does not exist.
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
     * Writes a zip to the Uri. It holds a serialized BackupInfo, then a temp database with the
     * bible records, then the cross references database if it exists, then each available bible's
     * database file.
     */
    private Integer dataBackup(Uri destinationUri)
    {
        publishProgress(0F);

        if (isCancelled())
        {
            return null;
        }

        final File crossRefsFile = bibleApplication.getDatabasePath("cross_references.db");
        final BackupInfo backupInfo = new BackupInfo(6, 1, 6);
        backupInfo.setApplicationDatabase("app_data.db");
        // A null name here makes the zip step skip the cross references entry.
        backupInfo.setCrossReferencesDatabase(crossRefsFile.exists() ? "cross_references.db" : null);

        final BibleDbUtil u = new BibleDbUtil();
        final File tempDb = new File(bibleApplication.getCacheDir(), FileUtil.getFileName(bibleApplication, destinationUri) + "_" + backupInfo.getApplicationDatabase() + ".tmp");
        // Removes a temp file left by an earlier run, so old records do not end up in this backup.
        FileUtil.deleteFile(tempDb);

        publishProgress(0.01F);

        // The outer finally deletes the temp database on every exit, including the cancel returns.
        try
        {
            // Copying data from main database to temp database
            final List<File> availableBibleFiles = new ArrayList<>();
            final AppDbHelper tmpDbHelper = new AppDbHelper(bibleApplication, tempDb.getAbsolutePath());
            try
            {
                final List<BibleInfo> bibles = u.getAllBibles(bibleApplication.getAppDbHelper());
                if (bibles == null)
                {
                    return R.string.database_error;
                }

                publishProgress(0.02F);

                int counter = 0;
                // This is a float so the division below is not integer division.
                float max = bibles.size();
                for (BibleInfo b : bibles)
                {
                    counter++;

                    if (u.isAvailableBible(b))
                    {
                        availableBibleFiles.add(new File(u.getDbPath(b)));
                    }

                    tmpDbHelper.getBibleInfoDao().create(b);
                    // Progress runs from 0.02 to 0.08. With 4 bibles, the second one gives
                    // 2/4*0.06+0.02 = 0.05.
                    publishProgress(counter / max * 0.06F + 0.02F);

                    if (isCancelled())
                        return null;
                }

                // The temp database is read with a FileInputStream below, and that stream fails if
                // the file is missing.
                if (bibles.isEmpty())
                {
                    // makes sure the temp database file exists
                    tempDb.createNewFile();
                }

            }
            finally
            {
                // The temp database is read only after the helper has been closed.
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
                // This stream is only flushed and never closed, because closing it would also
                // close the zip stream.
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

                    // Progress runs from 0.15 to 0.97. With 4 files, the second one gives
                    // 2/4*0.82+0.15 = 0.56.
                    publishProgress(count / total * 0.82F + 0.15F);

                    if (isCancelled())
                        return null;
                }
            }
            finally
            {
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

}
