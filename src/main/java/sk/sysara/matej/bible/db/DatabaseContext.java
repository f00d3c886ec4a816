/*
 * Wraps a Context so that SQLite helpers given a name with a path separator open the database at
 * that file path, creating any missing parent folders. Plain names stay in the default database
 * folder.
 */
package sk.sysara.matej.bible.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public class DatabaseContext extends ContextWrapper {

	private static final String DEBUG_CONTEXT = "DatabaseContext";

	public DatabaseContext(Context base) {
		super(base);
	}

	public static File getDatabasePath(Context context, String name) {
		File result;
		if (name != null && name.contains(File.separator)) {
			result = new File(name);
			if (!result.getParentFile().exists()) {
				result.getParentFile().mkdirs();
			}
		} else {
			Log.d("getDatabasePath", "name = " + name);
			result = context.getDatabasePath(name);
		}

		if (Log.isLoggable(DEBUG_CONTEXT, Log.WARN)) {
			Log.w(DEBUG_CONTEXT, "getDatabasePath(" + name + ") = " + result.getAbsolutePath());
		}

		return result;
	}

	@Override
	public File getDatabasePath(String name) {
		return getDatabasePath(getBaseContext(), name);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		// The mode and factory arguments are not used. The database opens at the path resolved by
		// getDatabasePath, so a helper's full-path name takes effect.
		SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
		if (Log.isLoggable(DEBUG_CONTEXT, Log.WARN)) {
			Log.w(DEBUG_CONTEXT, "openOrCreateDatabase(" + name + ",,) = " + result.getPath());
		}
		return result;
	}
}
