package sk.sysara.matej.bible.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import sk.sysara.matej.bible.db.model.CrossReference;
import sk.sysara.matej.bible.db.model.CrossReferenceInfo;

/**
 * Database helper which creates and upgrades the database and provides the DAOs for the model objects.
 */
public class CrossReferenceDbHelper extends OrmLiteSqliteOpenHelper {

	// any time you make changes to your database objects, you may have to increase the database version
	public static final int DATABASE_VERSION = 1;
	private Dao<CrossReference, Integer> crossReferenceDao;
	private Dao<CrossReferenceInfo, Integer> crossReferenceInfoDao;

	/**
	 * instantiates a new cross reference db helper.
	 * 
	 * @param context
	 *            the context
	 * @param dbName
	 *            the db name
	 */
	public CrossReferenceDbHelper(Context context, String dbName) {
		// Wrapping the context lets dbName be a full file path.
		super(new DatabaseContext(context), dbName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

		// Both tables are created together in a new database file.
		try {
			/**
			 * creates the table to which the model is associated
			 */
			TableUtils.createTable(connectionSource, CrossReference.class);
			TableUtils.createTable(connectionSource, CrossReferenceInfo.class);

		} catch (SQLException e) {
			Log.e(CrossReferenceDbHelper.class.getName(), "Unable to create datbases", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase data, ConnectionSource connectionSource, int oldVer, int newVer) {

		try {
			/**
			 * In case of change in database of next version of application, please increase the value of DATABASE_VERSION variable, then this method will be invoked
			 * automatically. Developer needs to handle the upgrade logic here, i.e. create a new table or a new column to an existing table, take the backups of the
			 * existing database etc.
			 **/
			if (oldVer < 1) {
				/**
				 * drop db and all tables and re-initialize db
				 */
				TableUtils.dropTable(connectionSource, CrossReference.class, true);
				TableUtils.dropTable(connectionSource, CrossReferenceInfo.class, true);
				onCreate(data, connectionSource);
			}
		} catch (SQLException e) {
			// Upgrade failures are only logged, and the helper goes on with the schema as it
			// stands.
			Log.e(CrossReferenceDbHelper.class.getName(), "Unable to upgrade database from version " + oldVer + " to new " + newVer, e);
		}
	}

	public Dao<CrossReference, Integer> getCrossReferenceDao() throws SQLException {
		// Each DAO is created on first request and then cached.
		if (crossReferenceDao == null) {
			crossReferenceDao = getDao(CrossReference.class);
		}
		return crossReferenceDao;
	}

	public Dao<CrossReferenceInfo, Integer> getCrossReferenceInfoDao() throws SQLException {
		if (crossReferenceInfoDao == null) {
			crossReferenceInfoDao = getDao(CrossReferenceInfo.class);
		}
		return crossReferenceInfoDao;
	}

	public static boolean canUpgrade(int version) {
		// The lower bound is the oldest version onUpgrade accepts; the upper bound follows
		// DATABASE_VERSION.
		return 1 <= version && version <= DATABASE_VERSION;
	}
}
