/*
 * Lists the storage roots the app may keep data in and wraps each as a candidate location whose
 * data goes in a biblesData subfolder. getAppFolders probes the private files dir first, then
 * every entry returned by getExternalFilesDirs, and keeps only roots that exist at call time. Each
 * instance then reports its type, order and path, and checks its root again on every availability
 * or space query.
 */
package sk.sysara.matej.bible.base;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppFolder {
    
    public enum Type {
        SYSTEM_MEMORY,
        INTERNAL_MEMORY,
        EXTERNAL_MEMORY
    }
    
    private static final long SAFE_FREE_SPACE = 5242880; // 5 MB
    
    private final File rootFolder;
    private final File folder;
    private final Type type;
    /**
     * Numbers the extra removable volumes: null for index 0 and 1 of the external dirs array,
     * otherwise the index itself, so the third entry gets order 2.
     */
    private final Integer order;
    
    private AppFolder(File rootFolder, Type type, Integer order) {
        this.rootFolder = rootFolder;
        this.folder = rootFolder != null ? new File(rootFolder, "biblesData") : null;
        this.type = type;
        this.order = order;
    }
    
    public static List<AppFolder> getAppFolders(Context context) {
        List<AppFolder> ret = new ArrayList<>();
        
        File systemMemoryFolder = context.getFilesDir();
        if (systemMemoryFolder != null && systemMemoryFolder.exists()) {
            ret.add(new AppFolder(systemMemoryFolder, Type.SYSTEM_MEMORY, null));
        }

        File[] externalMemoryFolders = getExternalFilesDirs(context, null);
        if (externalMemoryFolders != null && externalMemoryFolders.length > 0) {
            // Index 0 of getExternalFilesDirs is the device's primary shared storage, so it is
            // labelled INTERNAL_MEMORY, and later indexes are treated as removable volumes.
            File internalMemoryFolder = externalMemoryFolders[0];
            if (internalMemoryFolder != null && internalMemoryFolder.exists()) {
                ret.add(new AppFolder(externalMemoryFolders[0], Type.INTERNAL_MEMORY, null));
            }
            for (int i = 1; i < externalMemoryFolders.length; i++) {
                File externalMemoryFolder = externalMemoryFolders[i];
                if (externalMemoryFolder != null && externalMemoryFolder.exists()) {
                    ret.add(new AppFolder(externalMemoryFolders[i], Type.EXTERNAL_MEMORY, i > 1 ? i : null));
                }
            }
        }
        return ret;
    }
    
    private static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }

    public File getFolder() {
        return this.folder;
    }
    
    public Type getType() {
        return this.type;
    }
    
    public Integer getOrder() {
        return this.order;
    }
    
    public boolean isAvailable() {
        return (this.rootFolder != null && this.rootFolder.exists());
    }
    
    public long getAvailableSpace() {
        // Holds back a reserve from the usable space and clamps the result at zero. For example, 3
        // MB usable gives minus 2 MB, which is returned as 0. A missing root also gives 0.
        long ret = isAvailable() ? this.rootFolder.getUsableSpace() - SAFE_FREE_SPACE : 0;
        return ret > 0 ? ret : 0;
    }
    
    public String getPath() {
        return this.folder != null ? this.folder.getAbsolutePath() : null;
    }
}
