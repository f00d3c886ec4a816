package sk.sysara.matej.bible.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.Bookmark;
import sk.sysara.matej.bible.db.model.Note;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.db.model.Verse;

/**
 * Database helper which creates and upgrades the database and provides the DAOs for the model objects.
 */
public class BibleDbHelper extends OrmLiteSqliteOpenHelper {

	// any time you make changes to your database objects, you may have to increase the database version
	public static final int DATABASE_VERSION = 6;
	/**
	 * Each DAO is created on first request and then cached.
	 */
	private Dao<Bible, Integer> bibleDao;
	private Dao<Verse, Integer> verseDao;
	private Dao<Bookmark, Integer> bookmarkDao;
	private Dao<Title, Integer> titleDao;
	private Dao<Note, Void> noteDao;
	private String databasePath;

	public BibleDbHelper(Context context, String dbName) {
		super(new DatabaseContext(context), dbName, null, DATABASE_VERSION);
		// Keeps the name exactly as passed, which may be a full file path.
		this.databasePath = dbName;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

		try {
			/**
			 * creates the table to which the model is associated
			 */
			TableUtils.createTable(connectionSource, Bible.class);
			// A new database gets the Note table here; onUpgrade adds it separately only when
			// upgrading from below version 5.
			TableUtils.createTable(connectionSource, Verse.class);
			TableUtils.createTable(connectionSource, Bookmark.class);
			TableUtils.createTable(connectionSource, Title.class);
			TableUtils.createTable(connectionSource, Note.class);

		} catch (SQLException e) {
			Log.e(BibleDbHelper.class.getName(), "Unable to create datbases", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase data, ConnectionSource connectionSource, int oldVer, int newVer) {

		// Steps are cumulative and run in version order. For versions below 3, the SQLException
		// thrown below is caught here and only logged, leaving the schema unchanged.
		try {
			/**
			 * In case of change in database of next version of application, please increase the value of DATABASE_VERSION variable, then this method will be invoked
			 * automatically. Developer needs to handle the upgrade logic here, i.e. create a new table or a new column to an existing table, take the backups of the
			 * existing database etc.
			 **/
			if (oldVer < 3) {
				throw new SQLException("Unable to upgrade database.");
			}
			// Raw statements run on this database's connection, so the Bible DAO also carries the
			// ALTER on the bookmarks table.
			Dao<Bible, Integer> dao = getBibleDao();
			if (oldVer < 4) {
				dao.executeRaw("ALTER TABLE `bible` ADD COLUMN `downloadToken` VARCHAR;");
			}
			if (oldVer < 5) {
				TableUtils.createTable(connectionSource, Note.class);
			}
			if (oldVer < 6) {
				dao.executeRaw("ALTER TABLE `bookmarks` ADD COLUMN `description` VARCHAR;");
			}
		} catch (SQLException e) {
			Log.e(BibleDbHelper.class.getName(), "Unable to upgrade database from version " + oldVer + " to new " + newVer, e);
		}
	}

	/**
	 * Returns the Database Access Object (DAO) for our Bible class. It will create it or just give the cached value.
	 */
	public Dao<Bible, Integer> getBibleDao() throws SQLException {
		if (bibleDao == null) {
			bibleDao = getDao(Bible.class);
		}
		return bibleDao;
	}

	/**
	 * Gets the verse dao.
	 * 
	 * @return the verse dao
	 * @throws SQLException
	 *             the sQL exception
	 */
	public Dao<Verse, Integer> getVerseDao() throws SQLException {
		if (verseDao == null) {
			verseDao = getDao(Verse.class);
		}
		return verseDao;
	}

	/**
	 * Gets the bookmark dao.
	 * 
	 * @return the bookmark dao
	 * @throws SQLException
	 *             the sQL exception
	 */
	public Dao<Bookmark, Integer> getBookmarkDao() throws SQLException {
		if (bookmarkDao == null) {
			bookmarkDao = getDao(Bookmark.class);
		}
		return bookmarkDao;
	}

	/**
	 * Gets the title dao.
	 *
	 * @return the titleDao
	 * @throws SQLException 
	 */
	public Dao<Title, Integer> getTitleDao() throws SQLException {
		if (titleDao == null) {
			titleDao = getDao(Title.class);
		}
		return titleDao;
	}

	/**
	 * Gets the note dao.
	 *
	 * @return the noteDao
	 * @throws SQLException 
	 */
	public Dao<Note, Void> getNoteDao() throws SQLException {
		if (noteDao == null) {
			noteDao = getDao(Note.class);
		}
		return noteDao;
	}
	
	public String getDatabasePath() {
		return databasePath;
	}
	
	public static boolean canUpgrade(int version) {
		// Keep the lower bound in step with the oldVer < 3 check in onUpgrade.
		return 3 <= version && version <= DATABASE_VERSION;
	}
}
