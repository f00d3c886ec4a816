/*
 * Application entry point that installs a crash logger and runs one-time hooks when the stored
 * build number differs from the current one. onCreate puts its own handler in front of the
 * previous default uncaught-exception handler, so each crash is appended to a log file in the
 * external cache before normal crash handling. It then compares a version number kept in private
 * preferences and calls either the first-start hook or the update hook, which subclasses override.
 * getDataPaths lists asset files by extension and caches the list in the same preferences, keyed
 * by the installed version name.
 */
package sk.sysara.matej.bible.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;

import sk.sysara.matej.bible.base.utilities.StringUtils;

public class BaseApplication extends Application {
    
    private final static String PREFS_FILE = "BaseApplication";
    private final static String PREFS_LAST_VERSION = "lastVersion";
    
    /**
     * The handler that was in place before onCreate, kept so that crashes still reach it after
     * logging.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            logException(ex);
            // Forwarded after logging, so the process still ends the usual way.
            defaultUEH.uncaughtException(thread, ex);
        }
        
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the version check, so failures inside the hooks are logged too.
        Thread.setDefaultUncaughtExceptionHandler(this._unCaughtExceptionHandler);
        
        // handle creating and updating application
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        
        // Hard-coded build number that is compared with the stored one. A different value makes
        // the next launch run one of the hooks.
        int newVersion = 1017;
        // A value of -1 means no version was ever stored.
        int lastVersion = prefs.getInt(PREFS_LAST_VERSION, -1);
        
        // started app of same version - > do nothing
        if (lastVersion == newVersion) return;
        
        // save new version code
        prefs.edit().putInt(PREFS_LAST_VERSION, newVersion).apply();
        
        // A missing version alone does not mean a fresh install. A stored alreadyStarted key sends
        // the launch to the update hook instead, with oldVersion -1.
        if (lastVersion == -1 && !prefs.contains("alreadyStarted")) {
            // fresh install, should avoid upgrade
            
            onFirstStartApplication(newVersion);
        } else {
            // have to update
            
            onUpdateApplication(lastVersion, newVersion);
        }
    }
    
    protected void onFirstStartApplication(int actualVersion) {
    
    }
    
    protected void onUpdateApplication(int oldVersion, int actualVersion) {
    
    }
    
    protected String[] getDataPaths(String fileDir, String fileExtension) {
        try {
            
            SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            
            // The cache key includes the installed version name, so assets are listed again after
            // an update. For example, dir bibles with extension .xml gives bibles#.xml#paths//
            // followed by the version name.
            String prefKey = fileDir + "#" + fileExtension + "#paths//" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            
            String cachedPaths = prefs.getString(prefKey, null);
            
            if (cachedPaths != null) {
                // An empty stored string means an earlier listing found no files, which differs
                // from having no cache entry at all.
                if (cachedPaths.trim().length() > 0) {
                    return cachedPaths.split("\n");
                } else {
                    return new String[0];
                }
            } else {
                
                ArrayList<String> paths = new ArrayList<String>();
                
                for (String fileName : getAssets().list(fileDir)) {
                    // Only the file name is lowercased, so the extension argument must be lower
                    // case to match anything.
                    if (fileName.toLowerCase().endsWith(fileExtension)) {
                        paths.add(fileDir + "/" + fileName);
                    }
                }
                
                String[] pathArray = paths.toArray(new String[0]);
                // The array is passed with a newline separator argument to match the split above.
                // commit writes to disk before the array is returned.
                prefs.edit().putString(prefKey, StringUtils.arrayToString(pathArray, "\n", "", "")).commit();
                
                return pathArray;
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Exception", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("Exception", e.getMessage(), e);
        }
        
        // A failed version lookup or asset listing is logged and yields an empty array rather than
        // an exception.
        return new String[0];
    }
    
    public void logException(Throwable exceptionStackTrace) {
        // When no external cache dir is available, for example when shared storage is not mounted,
        // nothing is logged.
        File path = this.getExternalCacheDir();
        
        if (path != null) {
            PrintWriter writer = null;
            
            try {
                File directory = new File(path, "Logs");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                File file = new File(directory, "error.log");
                // Opened in append mode, so each crash adds a block to the same error.log. The
                // header line, the stack trace and a blank line make up one entry.
                writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
                writer.println("//bible version = " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + "   date = " + Calendar.getInstance().getTime().toGMTString());
                exceptionStackTrace.printStackTrace(writer);
                writer.println();
                
            } catch (IOException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } finally {
                
                // Closing in finally flushes buffered text and releases the file even when the
                // version lookup throws.
                if (writer != null) {
                    writer.close();
                }
                
            }
            
        }
        
    }
    
}
