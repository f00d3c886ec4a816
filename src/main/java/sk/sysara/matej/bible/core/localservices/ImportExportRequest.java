/*
 * Carries the parameters of one import or export job: which operation to run, an import mode, how
 * to handle collisions, an integer-to-integer mapping, a Bible database path and a file URI. The
 * constructor fixes the service id to SERVICE_IMPORT_EXPORT, so every instance addresses that
 * service. All other fields start unset, as -1 or null, and callers fill them through setters that
 * store values without any checks.
 */
package sk.sysara.matej.bible.core.localservices;

import android.net.Uri;

import java.util.Map;

import sk.sysara.matej.bible.core.BibleApplication;

public class ImportExportRequest extends ServiceRequest {
	
	/**
	 * -1 lies outside both the mode range 0 to 15 and the collision action range 0 to 4. That lets
	 * it mark an unset value for mode, importMode and collisionAction alike.
	 */
	public static final int MODE_UNDEFINED = -1;
	
	public static final int MODE_IMPORT_BIBLE = 0;
	public static final int MODE_IMPORT_BOOKMARKS = 1;
	public static final int MODE_IMPORT_TAGS = 2;
	
	/**
	 * Mode values are not grouped by direction: from 6 upward, imports and exports alternate, with
	 * backup and recovery between them. A mode's direction therefore cannot be inferred from a
	 * range check.
	 */
	public static final int MODE_EXPORT_BIBLE = 3;
	public static final int MODE_EXPORT_BOOKMARKS = 4;
	public static final int MODE_EXPORT_TAGS = 5;
	public static final int MODE_IMPORT_TITLES = 6;
	public static final int MODE_EXPORT_TITLES = 7;
	public static final int MODE_IMPORT_PREFERENCES = 8;
	public static final int MODE_EXPORT_PREFERENCES = 9;
	public static final int MODE_DATA_BACKUP = 10;
	public static final int MODE_DATA_RECOVERY = 11;
	public static final int MODE_IMPORT_CROSS_REFERENCES = 12;
	public static final int MODE_EXPORT_CROSS_REFERENCES = 13;
	public static final int MODE_IMPORT_NOTES = 14;
	public static final int MODE_EXPORT_NOTES = 15;
	
	/**
	 * Values meant for collisionAction. They are plain ints like the mode constants, so the setter
	 * accepts any int.
	 */
	public static final int IMPORT_ACTION_IMPORT_ANYWAY = 0;
	public static final int IMPORT_ACTION_SKIP = 1;
	public static final int IMPORT_ACTION_UPDATE = 2;
	public static final int IMPORT_ACTION_OVERRIDE = 3;
	public static final int IMPORT_ACTION_MERGE = 4;
	
	private int mode = MODE_UNDEFINED;

	/**
	 * Both fields default to MODE_UNDEFINED, the same -1 marker used for mode.
	 */
	private int importMode = MODE_UNDEFINED;
	private int collisionAction = MODE_UNDEFINED;
	/**
	 * Stays null until set. The getter returns the same map instance the caller passed in, not a
	 * copy.
	 */
	private Map<Integer, Integer> mapping = null;
	
	private String bibleDbPath = null;
	private Uri fileUri = null;
	
	public ImportExportRequest() {
		super(BibleApplication.SERVICE_IMPORT_EXPORT);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getImportMode() {
		return importMode;
	}

	public void setImportMode(int importMode) {
		this.importMode = importMode;
	}

	public int getCollisionAction() {
		return collisionAction;
	}

	public void setCollisionAction(int collisionAction) {
		this.collisionAction = collisionAction;
	}

	public Map<Integer, Integer> getMapping() {
		return mapping;
	}

	public void setMapping(Map<Integer, Integer> mapping) {
		this.mapping = mapping;
	}

	public String getBibleDbPath() {
		return bibleDbPath;
	}

	public void setBibleDbPath(String bibleDbPath) {
		this.bibleDbPath = bibleDbPath;
	}

	public Uri getFileUri() {
		return fileUri;
	}

	public void setFileUri(Uri fileUri) {
		this.fileUri = fileUri;
	}
	
}
