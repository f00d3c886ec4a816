/*
 * Narrows the SourceForge listing to the "Bibles" folder of a fixed project, keeping folders and
 * zip files whose names carry an "SF_" prefix with a date, and showing those files under a shorter
 * name. The loadFiles override sorts the parent's scraped list, skips two fixed paths, and when
 * shortened names collide keeps only the first entry in that order. The result is sorted again in
 * File's natural order before getFiles caches it.
 */
package sk.sysara.matej.bible.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZefaniaBibleFileSystem extends SourceForgeFileSystem {
    /**
     * "SF_", then 8 to 10 digits or hyphens, then "_"; e.g. "SF_2010-01-02_ABC.zip" is shown as
     * "ABC".
     */
    private static final String REGEXP_PREFIX = "^SF_[\\d-]{8,10}_.+";
    private static final String REGEXP_PREFIX_REPLACE = "^SF_[\\d-]{8,10}_";

    /**
     * Orders by full name descending, then by modification date newest first, which decides which
     * duplicate survives in loadFiles.
     */
    private final Comparator<File> comparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            int ret = rhs.getName().compareTo(lhs.getName());
            if (ret == 0) {
                ret = rhs.getModified().compareTo(lhs.getModified());
            }
            return ret;
        }
    };

    public ZefaniaBibleFileSystem() {
        super("zefania-sharp", "Bibles");
    }

    @Override
    protected List<File> loadFiles(String url) throws Exception {
        List<File> files = super.loadFiles(url);
        List<File> retFiles = new ArrayList<File>();
        Set<String> names = new HashSet<String>();
        Collections.sort(files, comparator);
        for (File file : files) {
            if (isForbiddenFile(file.getPath())) {
                continue;
            }
            if (file.isFolder()) {
                retFiles.add(file);
            } else {
                if (!(file.getName().endsWith(".zip") && file.getName().matches(REGEXP_PREFIX))) {
                    continue;
                }
                String name = file.getName().replaceFirst(REGEXP_PREFIX_REPLACE, "");
                name = name.substring(0, name.length() - ".zip".length());
                // Set.add returns false for a name already seen, so only the first file in
                // comparator order is kept for each shortened name.
                if (names.add(name)) {
                    retFiles.add(new File(
                            false,
                            file.getPath(),
                            file.getModified(),
                            file.getSize(),
                            name));
                }
            }
        }
        // Restores folders-first, ascending-name order for display after the descending sort used
        // for deduplication.
        Collections.sort(retFiles);
        return retFiles;
    }

    /**
     * Matches two fixed relative paths, ignoring case; matching entries are left out of every
     * listing.
     */
    private boolean isForbiddenFile(String path) {
        if ("XKL/".equalsIgnoreCase(path)) {
            return true;
        }
        if ("CZE/Czech%20Preklad%2021/SF_2009-07-31_CZE_CZEB21_%28CZECH%20BIBLE%2C%20PREKLAD%2021.%20STOLETI%29.zip".equalsIgnoreCase(path)) {
            return true;
        }
        return false;
    }
}
