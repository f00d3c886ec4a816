package sk.sysara.matej.bible.core.localservices;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.AppFolder;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.db.AppDbHelper;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.CrossReferenceDbHelper;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.export.BackupInfo;

public class ImportExportAsyncTask extends AsyncTask<ImportExportRequest, Float, Integer>{
    private final BibleApplication bibleApplication;

    private Integer dataRecovery(Uri uri){
        ZipArchiveInputStream zais;
        File bibleImportTmpFile;
        String bibleImportFileName;
        String backupInfoEntry = "info";
        BackupInfo backupInfo = null;
        Map<String, BibleInfo> availableBibles;
        AppDbHelper appDbHelperTmp;
        BibleDbUtil bibleDbUtil;
        ZipArchiveEntry zae;

        publishProgress((float) 0.0);
        if (isCancelled()) return null;

        bibleImportFileName = FileUtil.getFileName(bibleApplication, uri);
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
                        ObjectInputStream ois = new ObjectInputStream(zais) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                if (!isBackupInfoClass(desc.getName())) {
                                    throw new ClassNotFoundException(desc.getName());
                                }
                                return super.resolveClass(desc);
                            }
                        };
                        backupInfo = (BackupInfo) ois.readObject();
                        break;
                    }
                }
            } finally {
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
            zais = new ZipArchiveInputStream(bibleApplication.getContentResolver().openInputStream(uri));
            List<BibleInfo> nativeAppBibles = null;
            try {
                for (zae = zais.getNextZipEntry(); zae != null; zae = zais.getNextZipEntry()) {
                    if (backupInfo.getApplicationDatabase().equals(zae.getName())) {
                        File applicationDatabase = bibleImportTmpFile;
                        extractFileFromZIP(zais, bibleImportTmpFile);
                        appDbHelperTmp = new AppDbHelper(bibleApplication, applicationDatabase.getAbsolutePath());
                        try {
                            nativeAppBibles = bibleDbUtil.getAllBibles(appDbHelperTmp);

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

            if (nativeAppBibles == null) return R.string.import_wrong_format_file;
            publishProgress((float) 0.04);

            // Read folder info
            Map<String, AppFolder> folders = new HashMap<>();
            List<AppFolder> folderList = AppFolder.getAppFolders(bibleApplication);
            Iterator<AppFolder> folderIterator = folderList.iterator();
            AppFolder appFolder;
            String internalMemoryFolder = null;
            String systemMemoryFolder = null;
            while (folderIterator.hasNext()) {
                appFolder = folderIterator.next();
                folders.put(appFolder.getPath(), appFolder);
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
                if (!bibleInfo.isExternalMemory()) {
                    bibleInfo.setDataFolderPath(systemMemoryFolder);
                } else if (!folders.containsKey(bibleInfo.getDataFolderPath())) {
                    bibleInfo.setDataFolderPath(internalMemoryFolder != null ? internalMemoryFolder : systemMemoryFolder);
                    bibleInfo.setExternalMemory(internalMemoryFolder != null);
                }
                availableBibles.put(bibleInfo.getDbName(), bibleInfo);
            }

            if (isCancelled()) return null;

            bibleApplication.getBibleNavigator().setNewBible(null);
            bibleApplication.getBibleNavigator().tabManager.closeAllTabs();
            bibleApplication.getBibleNavigator().getParallelBibles().removePB(null);
            bibleApplication.getBibleNavigator().changeState();

            bibleApplication.closeAllBibleDbHelpers();

            AppDbHelper appDbHelper = bibleApplication.getAppDbHelper();
            try {
                List<BibleInfo> allAppBibles = bibleDbUtil.getAllBibles(appDbHelper);
                if (allAppBibles == null) return R.string.database_error;
                publishProgress((float) 0.05);
                if (isCancelled()) return null;

                // Remove bible files
                for (BibleInfo bibleForRemoval : allAppBibles) {
                    new File(bibleDbUtil.getDbPath(bibleForRemoval)).delete();
                }

                publishProgress((float) 0.06);
                // Remove bible entries from db
                appDbHelper.getBibleInfoDao().deleteBuilder().delete();

                float entries = availableBibles.size() + (backupInfo.getCrossReferencesDatabase() != null ? 1 : 0);
                float completed = 0;
                publishProgress((float) 0.07);

                // Extract bible files
                zais = new ZipArchiveInputStream(bibleApplication.getContentResolver().openInputStream(uri));
                try {
                    for (zae = zais.getNextZipEntry(); zae != null; zae = zais.getNextZipEntry()) {
                        if (isCancelled()) return null;

                        if (backupInfo.getCrossReferencesDatabase() != null
                                && backupInfo.getCrossReferencesDatabase().equals(zae.getName())) {
                            publishProgress(completed / entries * 0.89F + 0.07F);
                            completed++;
                        } else if (availableBibles.containsKey(zae.getName())) {
                            publishProgress(completed / entries * 0.89F + 0.07F);
                            BibleInfo curInfo = availableBibles.remove(zae.getName());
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
                while (leftOvers.hasNext()) {
                    publishProgress(completed / entries * 0.89F + 0.07F);
                    if (isCancelled()) return null;
                    bibleInfo = leftOvers.next();
                    appDbHelper.getBibleInfoDao().create(bibleInfo);
                    completed++;
                }
                publishProgress(completed / entries * 0.89F + 0.07F);

            } finally {
                appDbHelper.publicMessage(1);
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
            FileUtil.deleteFile(bibleImportTmpFile);
            bibleApplication.getBibleNavigator().setOpenedBible();
        }

        if (isCancelled()) return null;
        return R.string.recovery_success_msg;
    }

    private static boolean isBackupInfoClass(String name) {
        return BackupInfo.class.getName().equals(name)
                || name.startsWith("java.lang.")
                || (name.length() == 2 && name.charAt(0) == '[');
    }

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
}
