package sk.sysara.matej.bible.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sk.sysara.matej.bible.db.model.BibleInfo;

/**
 * Database helper which creates and upgrades the database and provides the DAOs for the app.
 * 
 */
public class AppDbHelper extends OrmLiteSqliteOpenHelper {

	private final Context context;
	private Dao<BibleInfo, Integer> bibleInfoDao;
	private final List<MessageListener> messageListeners;

	// any time you make changes to your database objects, you may have to increase the database version
	public static final int DATABASE_VERSION = 6;

	public AppDbHelper(Context context, String dbName) {
		// Wrapping the context lets dbName be a full file path rather than only a name inside the
		// app's database folder.
		super(new DatabaseContext(context), dbName, null, DATABASE_VERSION);

		this.context = context;

		this.messageListeners = new ArrayList<MessageListener>();
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			/**
			 * creates the table to which the model is associated
			 */
			TableUtils.createTable(connectionSource, BibleInfo.class);

		} catch (SQLException e) {
			Log.e(AppDbHelper.class.getName(), "Unable to create datbases", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase data, ConnectionSource connectionSource, int oldVer, int newVer) {

		// Steps are cumulative. Each block runs when the stored version is older than it, so
		// upgrading from 2 applies 3, 4, 5 and 6 in that order. Versions below 2 are rebuilt from
		// scratch, which drops every stored row. Any SQLException is only logged.
		try {
			/**
			 * In case of change in database of next version of application, please increase the value of DATABASE_VERSION variable, then this method will be invoked
			 * automatically. Developer needs to handle the upgrade logic here, i.e. create a new table or a new column to an existing table, take the backups of the
			 * existing database etc.
			 **/
			if (oldVer < 2) {
				/**
				 * drop db and all tables and re-initialize db
				 */
				TableUtils.dropTable(connectionSource, BibleInfo.class, true);
				onCreate(data, connectionSource);
			} else {
				Dao<BibleInfo, Integer> dao = getBibleInfoDao();
				
				if (oldVer < 3) {
					dao.executeRaw("ALTER TABLE `bibleinfo` ADD COLUMN `comparable` SMALLINT NOT NULL DEFAULT 1;");
				}
				if (oldVer < 4) {
					dao.executeRaw("ALTER TABLE `bibleinfo` ADD COLUMN `downloadToken` VARCHAR;");
				}
				if (oldVer < 5) {
					// The column must exist before the UPDATE statements below fill it. Rows in
					// internal memory get the folder that holds app_data.db.
					dao.executeRaw("ALTER TABLE `bibleinfo` ADD COLUMN `dataFolderPath` VARCHAR;");

					/**
					 * update index for internal memory data folder
					 */
					dao.updateRaw("UPDATE `bibleinfo`" + //
							" SET `dataFolderPath` = ?" + //
							" WHERE `externalMemory` = 0", //
							context.getDatabasePath("app_data.db").getParent());

					/**
					 * get application path to data folder from application settings
					 */
					String applicationFolderPath = PreferenceManager.getDefaultSharedPreferences(context).getString("app_folder_path", null);
					// Without the stored folder setting, rows in external memory keep a null
					// dataFolderPath.
					if (applicationFolderPath != null) {
						/**
						 * update index for external memory data folder
						 */
						dao.updateRaw("UPDATE `bibleinfo`" + //
								" SET `dataFolderPath` = ?" + //
								" WHERE `externalMemory` != 0", //
								applicationFolderPath + File.separator + "Data");
					}
				}
				if (oldVer < 6) {
					dao.executeRaw("ALTER TABLE `bibleinfo` ADD COLUMN `language` VARCHAR;");
				}
			}
		} catch (SQLException e) {
			Log.e(AppDbHelper.class.getName(), "Unable to upgrade database from version " + oldVer + " to new " + newVer, e);
		}
	}

	@Override
	public void close() {
		// Listeners are dropped on close; a helper used again needs them added again.
		messageListeners.clear();
		super.close();
	}

	public Dao<BibleInfo, Integer> getBibleInfoDao() throws SQLException {
		// Created on first request and cached for the helper's lifetime.
		if (bibleInfoDao == null) {
			bibleInfoDao = getDao(BibleInfo.class);
		}
		return bibleInfoDao;
	}

	public void publicMessage(int message) {
		// Listeners are called synchronously in the order they were added. Adding or removing a
		// listener from inside processMessage changes the list during iteration.
		for (MessageListener messageListener : messageListeners) {
			messageListener.processMessage(message);
		}
	}

	public void addMessageListener(MessageListener messageListener) {
		// A listener already present, by equals, is not added twice.
		if (!messageListeners.contains(messageListener)) {
			messageListeners.add(messageListener);
		}
	}

	public void removeMessageListener(MessageListener messageListener) {
		messageListeners.remove(messageListener);
	}

	public interface MessageListener {
		static final int EMPTY_MASSAGE = 0;
		static final int APPLICATION_DATABASE_WAS_CHANGED = 1;
		
		void processMessage(int message);
	}

	public static boolean canUpgrade(int version) {
		// The lower bound matches onUpgrade: versions below 2 return false, because onUpgrade
		// drops their data.
		return 2 <= version && version <= DATABASE_VERSION;
	}
}
