/*
 * Lists the ".preferences" files in an asset folder and caches that list in private shared
 * preferences, under a key built from the folder and the app version code. It also derives display
 * names and the default entry from those paths, and copies each asset's serialized map into a
 * destination directory. getAssetPrefPaths supplies the paths that copyPreferences and the name
 * and index helpers work on. A file name starting with three digits followed by "d_" marks the
 * default entry.
 */
package sk.sysara.matej.bible.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.base.utilities.StringUtils;

public class PredefinedPreferencesUtil extends BiblePreferencesUtil {
	public PredefinedPreferencesUtil(Context context) {
		super(context);
	}

	public String[] getAssetPrefPaths(String assetPathPreferenceFolder) {
		try {
			SharedPreferences predefinedPreferences = context.getSharedPreferences(PredefinedPreferencesUtil.class.getSimpleName(),
					Context.MODE_PRIVATE);
			// The key holds both the folder and the version code, so after an app update the
			// cached list misses and is rebuilt from the assets.
			String prefix = "cachedPaths" + "#path:" + assetPathPreferenceFolder +
					"#versionCode:";
			String predefinedPathsKey = prefix + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			String cachedPaths = predefinedPreferences.getString(predefinedPathsKey, null);
			if (cachedPaths != null) {
				// An empty stored string means the folder had no preference files. Splitting ""
				// would give one empty element, so it maps to an empty array instead.
				return cachedPaths.isEmpty() ? new String[0] : cachedPaths.split("\n");
			}
			SharedPreferences.Editor edt = predefinedPreferences.edit();
			// The current key was not found, so any key with this prefix belongs to an older
			// version code of the same folder and is removed. The removals only take effect at the
			// commit below.
			Set<String> keys = predefinedPreferences.getAll().keySet();
			for (String key : keys) {
				if (key != null && key.startsWith(prefix)) {
					edt.remove(key);
				}
			}
			List<String> prefPathsLst = new ArrayList<>();

			String[] files = context.getAssets().list(assetPathPreferenceFolder);
			for (String file : files) {
				// The extension test ignores case. Each kept entry is stored as folder + "/" +
				// name, which is the form copyPreferences opens.
				if (!file.toLowerCase().endsWith(".preferences")) {
					continue;
				}
				prefPathsLst.add(assetPathPreferenceFolder + "/" + file);
			}
			String[] prefPaths = prefPathsLst.toArray(new String[prefPathsLst
					.size()]);
			// The paths are joined with newlines so the split above restores the same array on the
			// next call.
			edt.putString(predefinedPathsKey, StringUtils.arrayToString(prefPaths, "\n", "", ""));
			edt.commit();
			return prefPaths;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Exception", e.getMessage(), e);
		} catch (IOException e) {
			Log.e("Exception", e.getMessage(), e);
		}
		return new String[0];
	}

	public String[] getPrefNames(String[] prefPaths) {
		String[] prefNames = new String[prefPaths.length];
		for (int i = 0; i < prefNames.length; i++) {
			prefNames[i] = getPrefName(prefPaths[i]);
		}
		return prefNames;
	}

	/**
	 * Takes the text between the last '/' and the first '.' after it, then drops a leading
	 * ordering prefix. For example, "prefs/003d_Night.x.preferences" gives "003d_Night" and then
	 * "Night".
	 */
	public String getPrefName(String fpath) {
		if (fpath == null) {
			return null;
		}
		int i1 = fpath.lastIndexOf('/');
		int i2 = fpath.indexOf('.', i1 != -1 ? i1 + 1 : 0);
		String prefName = fpath.substring(i1 != -1 ? i1 + 1 : 0,                // start index
				i2 == -1 ? fpath.length() : i2);        // end index
		if (prefName.matches("\\d\\d\\dd?_.*")) {
			// strip the ordering prefix (e.g. 003_ or 001d_)
			prefName = prefName.replaceFirst("\\d\\d\\dd?_", "");
		}
		return prefName;
	}

	/**
	 * Compares with equals, so every element of prefPaths must be non-null. A null or absent
	 * prefPath gives -1.
	 */
	public int getIndex(String[] prefPaths, String prefPath) {
		if (prefPaths == null) {
			return -1;
		}
		for (int i = 0; i < prefPaths.length; i++) {
			if (prefPaths[i].equals(prefPath)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first path whose name starts with three digits and "d_", or null if there is
	 * none.
	 */
	public String getPrefDefaultValue(String[] prefPaths) {
		for (String s : prefPaths) {
			if (isDefaultPrefPath(s)) {
				return s;
			}
		}
		return null;
	}

	public int getPrefDefaultValueIndex(String[] prefPaths) {
		for (int i = 0; i < prefPaths.length; i++) {
			if (isDefaultPrefPath(prefPaths[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Uses the same name extraction as getPrefName but requires the 'd', so "003_x" is not a
	 * default while "003d_x" is.
	 */
	private boolean isDefaultPrefPath(String fpath) {
		if (fpath == null) {
			return false;
		}
		int i1 = fpath.lastIndexOf('/');
		int i2 = fpath.indexOf('.', i1 != -1 ? i1 + 1 : 0);
		String prefName = fpath.substring(i1 != -1 ? i1 + 1 : 0,                // start index
				i2 == -1 ? fpath.length() : i2);        // end index
		return prefName.matches("\\d\\d\\dd_.*");
	}

	/**
	 * Replaces the destination directory with one serialized map per asset file, named like the
	 * asset file. Only keys that already appear in getPreferenceKeys(preferencesType) are
	 * overwritten. Other keys in the asset file are dropped.
	 */
	public void copyPreferences (String assetPathPreferenceFolder, String destDirPath, int preferencesType) throws IOException, ClassNotFoundException {
		// The existing destination directory is removed first, so files from earlier copies never
		// survive. If it cannot be deleted, the copy stops with an IOException.
		File dir = new File(destDirPath);
		if (dir.exists() && !FileUtil.deleteFile(dir)) {
			throw new IOException("File '" + dir.getAbsolutePath() + "' cannot be delete!");
		}
		dir.mkdirs();
		Map<String, Object> prefs;
		for (String prefPath: getAssetPrefPaths(assetPathPreferenceFolder)) {
			// The key template is fetched again for each asset file, and only keys it already
			// contains take values from the asset's map.
			prefs = getPreferenceKeys(preferencesType);
			ObjectInputStream oin = null;
			try {
				oin = new ObjectInputStream(context.getAssets().open(prefPath));
				// The asset must hold a serialized Map; any other object type fails the cast with
				// a ClassCastException.
				Map<String, Object> m = (Map<String, Object>)oin.readObject();
				for (Map.Entry<String, Object> entry : m.entrySet()) {
					Object v = entry.getValue();
					String k = entry.getKey();
					if (prefs.containsKey(k)) {
						prefs.put(k, v);
					}
				}
			} finally {
				if (oin != null) {
					try {
						oin.close();
					} catch (IOException e) {
						Log.e("IOException", e.getMessage(), e);
					}
				}
			}
			// The output file keeps only the asset's file name, without the asset folder.
			if (prefPath.lastIndexOf('/') != -1) {
				prefPath = prefPath.substring(prefPath.lastIndexOf('/') + 1);
			}
			File destFile = new File(dir, prefPath);
			ObjectOutputStream oout = null;
			try {
				oout = new ObjectOutputStream(
						new FileOutputStream(destFile));
				oout.writeObject(prefs);
			} catch (Throwable e) {
				if (oout != null) {
					try {
						oout.flush();
						oout.close();
					} catch (Throwable e1) {
						destFile.delete();
						throw e1;
					}
				}
				destFile.delete();
				throw e;
			}
			oout.flush();
			oout.close();
		}
	}
}
