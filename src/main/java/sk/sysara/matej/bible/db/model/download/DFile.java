package sk.sysara.matej.bible.db.model.download;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * {@code DFile} represent a file in remote directories, which user can
 * download, like bible database, etc.
 *
 */
@DatabaseTable(tableName = DFile.TABLE_NAME)
public class DFile implements DItem {

	// -------------------------------------------------------------------------
    // CONSTANTS
    // -------------------------------------------------------------------------
	
	/** Table name. */
	public static final String TABLE_NAME = "DFile";
	
	/** Column name, which stores id of file. */
	public static final String COLUMN_ID = "id";
	
	/** Column name, which stores path or name of file's parent folder. */
	public static final String COLUMN_PATH_PARENT = "pathParent";
	
	/** Column name, which stores name of file. */
	public static final String COLUMN_NAME = "name";
	
	/** Column name, which stores description. */
	public static final String COLUMN_DESCRIPTION = "description";
	
	/** Column name, which stores language. */
	public static final String COLUMN_LANGUAGE = "language";
	
	/** Column name, which stores identifier. */
	public static final String COLUMN_IDENTIFIER = "identifier";
	
	/** Column name, which stores source. */
	public static final String COLUMN_SOURCE = "source";
	
	/** Column name, which stores coverage. */
	public static final String COLUMN_COVERAGE = "coverage";
	
	/** Column name, which stores rights. */
	public static final String COLUMN_RIGHTS = "rights";
	
	/** Column name, which stores time of last modification. */
	public static final String COLUMN_MODIFIED = "modified";
	
	/** Column name, which stores size of file. */
	public static final String COLUMN_SIZE = "size";
	
	/** Column name, which stores path of file on the server. */
	public static final String COLUMN_FILE_PATH = "filePath";
	
	// -------------------------------------------------------------------------
	// INSTANCE VARIABLES
	// -------------------------------------------------------------------------
	
	/** Id of file, given by the download list. Primary key. */
	@DatabaseField(columnName = COLUMN_ID, id = true)
	private int id;
	
	/** Path or name of parent DBFolder. */
	@DatabaseField(columnName = COLUMN_PATH_PARENT, index = true)
	private String pathParent;
	
	/** Name of file. */
	@DatabaseField(columnName = COLUMN_NAME, canBeNull = false)
	private String name;
	
	/** Description of file. */
	@DatabaseField(columnName = COLUMN_DESCRIPTION)
	private String description;
	
	/** Language of file content. */
	@DatabaseField(columnName = COLUMN_LANGUAGE, canBeNull = false)
	private String language;
	
	/** Identifier of file content. */
	@DatabaseField(columnName = COLUMN_IDENTIFIER, canBeNull = false)
	private String identifier;
	
	/** Source of file content. */
	@DatabaseField(columnName = COLUMN_SOURCE)
	private String source;
	
	/** Coverage of file content. */
	@DatabaseField(columnName = COLUMN_COVERAGE)
	private String coverage;
	
	/** Rights of file content. */
	@DatabaseField(columnName = COLUMN_RIGHTS)
	private String rights;
	
	/** Time of last modification in milliseconds. */
	@DatabaseField(columnName = COLUMN_MODIFIED, canBeNull = false)
	private long modified;
	
	/** Size of file in bytes. */
	@DatabaseField(columnName = COLUMN_SIZE, canBeNull = false)
	private long size;
	
	/** Path of file on the server, appended to the download URL. */
	@DatabaseField(columnName = COLUMN_FILE_PATH, canBeNull = false)
	private String filePath;
	
	// -------------------------------------------------------------------------
	// GETTERS & SETTERS
	// -------------------------------------------------------------------------
	
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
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
		this.pathParent = pathParent;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * @param identifier the identifier to set
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return the coverage
	 */
	public String getCoverage() {
		return coverage;
	}

	/**
	 * @param coverage the coverage to set
	 */
	public void setCoverage(String coverage) {
		this.coverage = coverage;
	}

	/**
	 * @return the rights
	 */
	public String getRights() {
		return rights;
	}

	/**
	 * @param rights the rights to set
	 */
	public void setRights(String rights) {
		this.rights = rights;
	}

	/**
	 * @return the modified
	 */
	public long getModified() {
		return modified;
	}

	/**
	 * @param modified the modified to set
	 */
	public void setModified(long modified) {
		this.modified = modified;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param filePath the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
