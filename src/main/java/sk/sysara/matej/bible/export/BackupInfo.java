package sk.sysara.matej.bible.export;

import java.io.Serializable;

/**
 * {@code BackupInfo} represents general information about user's database at the 
 * moment of creating backup file. It includes general information about database
 * and also list of content in database and its version.
 *
 */
public class BackupInfo implements Serializable {

	// -------------------------------------------------------------------------
	// CONSTANTS
	// -------------------------------------------------------------------------
	
	private static final long serialVersionUID = 1L;
	
	// -------------------------------------------------------------------------
	// INSTANCE VARIABLES
	// -------------------------------------------------------------------------
	
	/** Database version of application database. */
	private int applicationDBVersion;
	
	/** Database version of cross-references database. */
	private int crossReferenceDBVersion;
	
	/** Database version of bible database. */
	private int bibleDBVersion;
	
	/** Content of application database. Used at restored. */
	private String applicationDatabase;
	
	/** Content of cross-references database. Used at restored. */
	private String crossReferencesDatabase;
	
	// -------------------------------------------------------------------------
	// METHODS
	// -------------------------------------------------------------------------
	
	public BackupInfo() {
		// default public constructor
	}
	
	/**
	 * Constructor with versions of databases as parameters.
	 * 
	 * @param applicationDBVersion {@link #applicationDBVersion}
	 * @param crossReferenceDBVersion {@link #crossReferenceDBVersion}
	 * @param bibleDBVersion {@link #bibleDBVersion}
	 */
	public BackupInfo(int applicationDBVersion, int crossReferenceDBVersion, int bibleDBVersion) {
		// Only the three versions are set here. Both database contents stay null until their
		// setters run. The default constructor leaves every version at 0.
		super();
		this.applicationDBVersion = applicationDBVersion;
		this.crossReferenceDBVersion = crossReferenceDBVersion;
		this.bibleDBVersion = bibleDBVersion;
	}

	// -------------------------------------------------------------------------
	// GETTERS & SETTERS
	// -------------------------------------------------------------------------
	
	public int getApplicationDBVersion() {
		return applicationDBVersion;
	}

	/**
	 * The class is Serializable with a fixed serialVersionUID. Changing the type of a field or
	 * removing one stops older backup files from being read.
	 */
	public void setApplicationDBVersion(int applicationDBVersion) {
		this.applicationDBVersion = applicationDBVersion;
	}

	public int getCrossReferenceDBVersion() {
		return crossReferenceDBVersion;
	}

	public void setCrossReferenceDBVersion(int crossReferenceDBVersion) {
		this.crossReferenceDBVersion = crossReferenceDBVersion;
	}

	/**
	 * The bible database has only a version here; no field holds its content.
	 */
	public int getBibleDBVersion() {
		return bibleDBVersion;
	}

	public void setBibleDBVersion(int bibleDBVersion) {
		this.bibleDBVersion = bibleDBVersion;
	}

	/**
	 * This is null unless setApplicationDatabase was called, as the versions-only constructor does
	 * not set it.
	 */
	public String getApplicationDatabase() {
		return applicationDatabase;
	}

	public void setApplicationDatabase(String applicationDatabase) {
		this.applicationDatabase = applicationDatabase;
	}

	/**
	 * This is null unless setCrossReferencesDatabase was called.
	 */
	public String getCrossReferencesDatabase() {
		return crossReferencesDatabase;
	}

	public void setCrossReferencesDatabase(String crossReferencesDatabase) {
		this.crossReferencesDatabase = crossReferencesDatabase;
	}
	
}
