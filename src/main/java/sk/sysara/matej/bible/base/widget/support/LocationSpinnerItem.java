package sk.sysara.matej.bible.base.widget.support;

import sk.sysara.matej.bible.base.AppFolder;

/**
 * Spinner entry for a folder where the application keeps its files.
 */
public class LocationSpinnerItem {

    private final AppFolder appFolder;
    private final String label;

    /**
     * @param appFolder the folder
     * @param label     text shown for the folder; null shows its path
     */
    public LocationSpinnerItem(AppFolder appFolder, String label) {
        this.appFolder = appFolder;
        this.label = label;
    }

    public AppFolder getAppFolder() {
        return appFolder;
    }

    /**
     * The label, or the folder's path if there is no label.
     */
    @Override
    public String toString() {
        return label != null ? label : appFolder.getPath();
    }
}
