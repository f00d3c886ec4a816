package sk.sysara.matej.bible.db.model.download;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * {@code DProperty} stores one key/value property of the download list,
 * like the version of the list.
 *
 */
@DatabaseTable(tableName = DProperty.TABLE_NAME)
public class DProperty {

	// -------------------------------------------------------------------------
    // CONSTANTS
    // -------------------------------------------------------------------------
	
	/** Table name. */
	public static final String TABLE_NAME = "DProperty";
	
	/** Column name, which stores key of property. */
	public static final String COLUMN_KEY = "key";
	
	/** Column name, which stores value of property. */
	public static final String COLUMN_VALUE = "value";
	
	// -------------------------------------------------------------------------
	// INSTANCE VARIABLES
	// -------------------------------------------------------------------------
	
	/** Key of property. Primary key. */
	@DatabaseField(columnName = COLUMN_KEY, canBeNull = false, id = true)
	private String key;
	
	/** Value of property. */
	@DatabaseField(columnName = COLUMN_VALUE)
	private String value;
	
	// -------------------------------------------------------------------------
	// CONSTRUCTORS
	// -------------------------------------------------------------------------
	
	public DProperty() {
		// for ORM
	}
	
	public DProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	// -------------------------------------------------------------------------
	// GETTERS & SETTERS
	// -------------------------------------------------------------------------
	
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
}
