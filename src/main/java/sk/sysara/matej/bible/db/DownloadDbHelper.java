/*
 * Opens and creates a SQLite database with three ORMLite tables, for DProperty, DFolder and DFile
 * rows, under a name the caller picks, and hands out one cached DAO per entity. onCreate builds
 * the tables when the file is new. onUpgrade only logs an error for stored versions below 1.
 * canUpgrade lets callers check a stored version in advance and accepts only version 1. Each DAO
 * getter creates its DAO on first use and returns that same instance afterwards.
 */
package sk.sysara.matej.bible.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import sk.sysara.matej.bible.db.model.download.DFile;
import sk.sysara.matej.bible.db.model.download.DFolder;
import sk.sysara.matej.bible.db.model.download.DProperty;

public class DownloadDbHelper extends OrmLiteSqliteOpenHelper {

        /**
         * Schema version given to the open helper and the only version canUpgrade accepts; raising
         * it without widening canUpgrade makes canUpgrade reject files stored at version 1.
         */
        public final static int DATABASE_VERSION = 1;

        private Dao<DProperty,String> dPropertyDao;
        private Dao<DFolder,String> dFolderDao;
        private Dao<DFile,Integer> dFileDao;

        public DownloadDbHelper(Context context, String databaseName) {
                super(new DatabaseContext(context), databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
                // A failure here is logged and swallowed, so opening goes on with whichever tables
                // were made before the failing call, and the caller sees no exception.
                try {
                        TableUtils.createTable(connectionSource, DProperty.class);
                        TableUtils.createTable(connectionSource, DFolder.class);
                        TableUtils.createTable(connectionSource, DFile.class);
                } catch (SQLException e) {
                        Log.e(DownloadDbHelper.class.getName(), "Unable to create database tables", e);
                }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
                // Only stored versions below 1 enter the block; there the comparison with
                // DATABASE_VERSION always throws and the catch just logs, so no table is changed.
                // For oldVersion 1 nothing runs.
                if (oldVersion < 1) try {
                        // neziadúce - staršie verzie DB sa nepodporujú (pozri canUpgrade())
                        if (oldVersion != DATABASE_VERSION) {
                                throw new SQLException("Unable to upgrade database.");
                        }
                } catch (SQLException e) {
                        Log.e(DownloadDbHelper.class.getName(), "Unable to upgrade database from version " + oldVersion + " to new " + newVersion, e);
                }
        }

        public Dao<DProperty, String> getDPropertyDao() throws SQLException {
                // Created on the first request and kept; if getDao throws, the field stays null
                // and the next call tries again.
                if (dPropertyDao == null)
                        dPropertyDao = getDao(DProperty.class);
                return dPropertyDao;
        }

        public Dao<DFolder, String> getDFolderDao() throws SQLException {
                if (dFolderDao == null)
                        dFolderDao = getDao(DFolder.class);
                return dFolderDao;
        }

        public Dao<DFile, Integer> getDFileDao() throws SQLException {
                if (dFileDao == null)
                        dFileDao = getDao(DFile.class);
                return dFileDao;
        }

        public static boolean canUpgrade(int oldVersion) {
                // True only when oldVersion equals DATABASE_VERSION: with version 1, canUpgrade(1)
                // is true while canUpgrade(0) and canUpgrade(2) are false.
                return DATABASE_VERSION <= oldVersion && oldVersion <= DATABASE_VERSION;
        }
}
