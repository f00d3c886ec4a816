package sk.sysara.matej.bible.core.interfaces;

import android.graphics.Color;

/**
 * Configuration of the application.
 */
public interface Config {

	/** Data resets on application every start statically loaded to application. */
	public static final boolean APP_USE_ASSETS_REFERENCES = true;
	/**
	 * Companion flag for cross references. The Bible pair below has both flags false, while the
	 * reference pair has both true.
	 */
	public static final boolean APP_READ_ONLY_REFERENCES  = true;
	/** Data resets on application every start statically loaded to application. */
	public static final boolean APP_USE_ASSETS_BIBLES = false;
	public static final boolean APP_READ_ONLY_BIBLES  = false;
	
	/** Folder for asset static data - Bibles. */
	public static final String ASSET_DATA_FOLDER_BIBLES = "data/bibles";
	public static final String ASSET_DATA_FOLDER_CROSS_REFERENCES = "data/cross_references";
	
	/**
	 * Fractions in the range 0 to 1. The selected state uses 0.9 against 0.5 when idle.
	 */
	public static final float SCROLL_BUTTON_TRANSPARENCY = 0.5f;
	/**
	 * All four channels are zero, so alpha is 0 and the color is fully transparent.
	 */
	public static final int DEFAULT_COLOR_TRANSPARET = Color.argb(0, 0, 0, 0);
	public static final float SCROLL_BUTTON_TRANSPARENCY_SELECTED = 0.9f;
	
	/**
	 * Text for reference braces in text.
	 */
	public static final String REF_BRACE_LEFT = "[";
	/**
	 * Reference, note and tag braces all use the same characters, so the braces alone do not tell
	 * the three kinds apart in text.
	 */
	public static final String REF_BRACE_RIGTH = "]";
	public static final String NOTE_BRACE_LEFT = "[";
	public static final String NOTE_BRACE_RIGTH = "]";
	public static final String TAG_BRACE_LEFT = "[";
	public static final String TAG_BRACE_RIGTH = "]";
	
	/**
	 * Absolute scroll type - if using scroll in activity the scroll is stopped exactly when mouse/finger stops moving.
	 * Inertia scroll type - if using scroll in activity the scroll keeps moving even after finger/mouse stops (decelerating). 
	 */
	public static final boolean ABSOLUTE_SCROLL = true;
	/**
	 * Part of screen height for first visible item after page load.
	 */
	public static final float FIRST_VISIBLE_ITEM_HEIGHT_RATIO = 1.5f;
	/**
	 * Counterpart of FIRST_VISIBLE_ITEM_HEIGHT_RATIO for the last visible item. It is below 1
	 * where the first ratio is above 1.
	 */
	public static final float LAST_VISIBLE_ITEM_HEIGHT_RATIO = 0.8f;
	/** 
	 * Factor of spaces between parallel text (around both views).
	 */
	public static final float PARALLEL_TEXT_MARGIN = 3.5f;
	
	/** URL for downloading missing data files (Bibles, ...). */
	public static final String DOWNLOAD_URL = "http://downloads.example";
	/** Name of file holding information about latest version of bibles. */
	public static final String DOWNLOAD_LIST_FILE = "/list.json.gz";
	/**
	 * Like DOWNLOAD_LIST_FILE, these paths start with a slash, while DOWNLOAD_URL ends without
	 * one.
	 */
	public static final String DOWNLOAD_LIST_VERSION = "/version.txt";
	public static final String DOWNLOAD_SUPPORTED_APP_VERSION = "/supportedAppVersion.txt";
	/** Time in ms to max wait on a connection. */
	public static final int CONNECT_TIMEOUT_CONNECTION = 30000;
	/** Time in ms to max wait for the response. */
	public static final int READ_TIMEOUT_CONNECTION = 120000;
	
	/** Name for database of application. */
	public static final String APP_DB_NAME = "app_data.db";
	
	/** Name for database of downloads (missing data files for Bible). */
	public static final String DOWNLOAD_DB_NAME = "download_list.db";
	/** Name for database holding information about cross references. */
	public static final String CROSS_REFERENCES_DB_NAME = "cross_references.db";
	
	/** Name of folder holding log files. */
	public static final String LOGS_FOLDER = "Logs";
	/** Name of last export log file. */
	public static final String LAST_EXPORT_LOG_FILE_NAME = "lastExport";
	/** Name of error log file holding all application errors and exceptions. */
	public static final String ERROR_LOG_FILENAME = "error.log";
	/** Maximum text size. */
	public static final int MAX_TEXTSIZE = 80;
	/** Minimum text size. */
	public static final int MIN_TEXTSIZE = 8;
	public static final int MIN_LENGTH_BOOK_MAPPING_INTERVAL = 3;
	public static final int BLOCK_SIZE_ETAG_POSITIONS = 32;
	
	/**
	 * Extension for backup files.
	 */
	public static final String BACKUP_FILE_EXTENSION = ".backup";
	/**
	 * All extensions include the leading dot.
	 */
	public static final String BIBLE_FILE_EXTENSION = ".bible";
	public static final String NOTES_FILE_EXTENSION = ".notes";
	public static final String TAGS_FILE_EXTENSION = ".tags";
	public static final String TITLES_FILE_EXTENSION = ".titles";
	public static final String BOOKMARKS_FILE_EXTENSION = ".bookmarks";
	public static final String PREFERENCES_FILE_EXTENSION = ".preferences";
	public static final String XML_FILE_EXTENSION = ".xml";
	public static final String TMP_FILE_PREFIX = "dataFile";
	public static final String TMP_FILE_EXTENSION = ".tmp";
	/**
	 * Two-part extension: a name ending in .xml.gz does not end in XML_FILE_EXTENSION, so the two
	 * need separate checks.
	 */
	public static final String XML_GZ_FILE_EXTENSION = ".xml.gz";
	public static final String ZIP_FILE_EXTENSION = ".zip";
	/**
	 * Differs from BIBLE_FILE_EXTENSION (.bible), so internal database files and Bible files have
	 * different endings.
	 */
	public static final String BIBLE_INTERNAL_FILE_EXTENSION = ".db";
	/** Extension for logical files in backup file '.refs'. */
	public static final String CROSS_REFERENCES_FILE_EXTENSION = ".refs";
	public static final String BIBLES_FOLDER_NAME = "biblesData";
	
	/**
	 * 0.23622048 in × 2.54 cm/in = 0.6 cm, the maximum horizontal length of a swipe.
	 */
	public static final float MAX_HLENGTH_OF_SWIPE_IN_INCHES = 0.23622048f; // about 0,6 cm
	/**
	 * Plain name with no extension, unlike the other file names here.
	 */
	public static final String BACKUP_INFO_FILE_NAME = "info";

}
