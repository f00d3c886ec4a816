package sk.sysara.matej.bible.db.model.download;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * {@code DFolder} represent data used for listing remote directories 
 * from which user can download files, like bible database, etc.
 *
 */
@DatabaseTable(tableName = DFolder.TABLE_NAME)
public class DFolder implements DItem {

	// -------------------------------------------------------------------------
    // CONSTANTS
    // -------------------------------------------------------------------------
	
	/** Table name. */
	public static final String TABLE_NAME = "DFolder";
	
	/** Column name, which stores path or name of folder. */
	public static final String COLUMN_PATH = "path";
	
	/** Column name, which stores path or name of folder's parent. */
	public static final String COLUMN_PATH_PARENT = "pathParent";
	
	/** Column name, which stores number of bibles currently in folder and subfolders. */
	public static final String COLUMN_COUNT_BIBLES = "countBibles";
	
	/** Column name, which stores locale. */
	public static final String COLUMN_LOCALE = "locale";
	
	// -------------------------------------------------------------------------
	// INSTANCE VARIABLES
	// -------------------------------------------------------------------------
	
	/** Path or name of DBFolder. Primary key. */
	@DatabaseField(columnName = COLUMN_PATH, canBeNull = false, id = true)
	private String path;
	
	/** Path or name of parent DBFolder. */
	@DatabaseField(columnName = COLUMN_PATH_PARENT, index = true)
	private String pathParent;
	
	/** Number of bibles stored in this or subfolders. */
	@DatabaseField(columnName = COLUMN_COUNT_BIBLES, canBeNull = false)
	private int countBibles;
	
	/** Locale to which bibles in folders belong to. */
	@DatabaseField(columnName = COLUMN_LOCALE)
	private String locale;
	
	// -------------------------------------------------------------------------
	// GETTERS & SETTERS
	// -------------------------------------------------------------------------
	
	/**
	 * @return the path
	 */
	public String getPath() {
		// Primary key of the row; declared non-null, so it has to be set before the folder is
		// stored.
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		// ORMLite identifies the row by this id, so a different value makes the object refer to
		// another row instead of renaming this one.
		this.path = path;
	}

	/**
	 * @return the pathParent
	 */
	public String getPathParent() {
		return pathParent;
	}

	/**
	 * @param pathParent the pathParent to set
	 */
	public void setPathParent(String pathParent) {
		// This column is indexed and has no non-null constraint, so a folder may be stored without
		// a parent path.
		this.pathParent = pathParent;
	}

	/**
	 * @return the locale
	 */
	public String getLocale() {
		return locale;
	}

	/**
	 * @param locale the locale to set
	 */
	public void setLocale(String locale) {
		// The locale column allows null.
		this.locale = locale;
	}

	/**
	 * @return the countBibles
	 */
	public int getCountBibles() {
		return countBibles;
	}

	/**
	 * @param countBibles the countBibles to set
	 */
	public void setCountBibles(int countBibles) {
		// The column is declared non-null. An int field always has a value, and it is 0 when never
		// set.
		this.countBibles = countBibles;
	}
}
