/*
 * Keeps a local database catalog of downloadable folders and files, mirrored from a remote list,
 * and answers queries over it. Paths are strings whose segments are joined by "||", and the static
 * helpers split and join them. checkUpdates compares stored version properties with the remote
 * version text, and updateItems replaces the whole catalog from a gzipped JSON list in one
 * transaction. retrieveItems and retrieveDefaultFolder read the catalog back, every network read
 * goes through downloadContentString, and close releases the database helper.
 */
package sk.sysara.matej.bible.core;

import android.content.Context;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.core.interfaces.Config;
import sk.sysara.matej.bible.db.DownloadDbHelper;
import sk.sysara.matej.bible.db.model.download.DFile;
import sk.sysara.matej.bible.db.model.download.DFolder;
import sk.sysara.matej.bible.db.model.download.DItem;
import sk.sysara.matej.bible.db.model.download.DProperty;

public class DownloadModuleHelper {
	/**
	 * The separator is two characters, so offsets are computed from its length and not with a
	 * fixed 1.
	 */
	private static final String PATH_SEPARATOR = "||";
	private final DownloadDbHelper dbHelper;
	
	DownloadModuleHelper(Context context, String databaseName) {
		this.dbHelper = new DownloadDbHelper(context, databaseName);
	}
	
	public static String getFolderName(String folderPath) {
		if (folderPath == null) {
			return null;
		}
		
		// A trailing separator is dropped first, so "a||b||" yields "b"; for "a||b" lastIndexOf
		// gives 1 and substring(3) gives "b", and "a" with no separator is returned whole.
		if (folderPath.endsWith(PATH_SEPARATOR)) {
			folderPath = folderPath.substring(0, folderPath.length()
					- PATH_SEPARATOR.length());
		}
		
		int index = folderPath.lastIndexOf(PATH_SEPARATOR);
		return folderPath.substring(index >= 0 ? index + PATH_SEPARATOR.length()
				: 0);
	}
	
	public static String getParentPath(String path) {
		if (path == null) {
			return null;
		}
		
		if (path.endsWith(PATH_SEPARATOR)) {
			path = path.substring(0, path.length()
					- PATH_SEPARATOR.length());
		}
		
		int index = path.lastIndexOf(PATH_SEPARATOR);
		// Returns null both when there is no separator and when it sits at index 0; for example
		// "a||b||c" gives "a||b" and "a" gives null.
		if (index > 0) { // index == 0 => is root folder
			return path.substring(0, index);
		}
		else {
			return null;
		}
	}
	
	public static String getParentFolderName(String path) {
		return getFolderName(getParentPath(path));
	}
	
	/**
	 * Gets the deeper item under given parent folder (if a file is inside of a
	 * folder, the folder's path is returned)
	 * 
	 * @param parentFolder Root directory of the item. Use <code>null</code> to
	 *        select folders from root of the store.
	 * @param path Item path to check
	 * @return Deeper item's path or <code>null</code>, if the specified item does not
	 *         have a deeper item under its folder.
	 */
	public static String getDeeperFolder(String parentFolder, String path) {
		// The prefix test is a plain string comparison, and a path equal to the parent has no
		// deeper item.
		if (path == null || (parentFolder != null && (!path.startsWith(parentFolder)
				|| path.length() == parentFolder.length()))) {
			return null;
		}

		// The search starts one character past the parent. Trace: parent "a" and path "a||b||c"
		// start at index 2, the next "||" is at 4, and "a||b" is returned; a path with no further
		// separator is returned whole.
		int index = path.indexOf(PATH_SEPARATOR, parentFolder != null ? parentFolder.length()
				+ 1 : 0);
		return index > -1 ? path.substring(0, index) : path;
	}
	
	/**
	 * Files at the root have a null parent and their path is just the name.
	 */
	public static String getPath(DFile file) {
		return (file.getPathParent() != null ? file.getPathParent()
						+ PATH_SEPARATOR : "")
				+ file.getName();
	}
	
	public static String getDownloadFileURL(DFile file) {
		if (file == null) {
			return null;
		}
		else {
			// The URL is the fixed host with the stored file path appended unchanged.
			return "http://downloads.example" + file.getFilePath();
		}
	}
	
	public DFolder retrieveDefaultFolder() throws Exception {
		CloseableIterator<DFolder> it = dbHelper.getDFolderDao().queryBuilder()
				.where().isNotNull("locale").iterator();
		try {
			DFolder defaultFolder = null;
			Locale sysLocale = Locale.getDefault();
			while (it.hasNext()) {
				DFolder folder = it.next();
				// A locale such as "en_US" splits into language and country; a bare "en" splits
				// into one part.
				String[] locale = folder.getLocale().trim().split("_");
				if (locale.length == 1) {
					Locale l = new Locale(locale[0]);
					if (l.getLanguage().equals(sysLocale.getLanguage())) {
						// A language-only match is kept as a fallback, and a later one replaces an
						// earlier one.
						defaultFolder = folder;
					}
				}
				else if (locale.length > 1) {
					Locale l = new Locale(locale[0], locale[1]);
					if (l.getLanguage().equals(sysLocale.getLanguage())
							&& l.getCountry().equals(sysLocale.getCountry())) {
						// A language and country match returns at once; if nothing matches at all,
						// null is returned.
						return folder;
					}
				}
			}
			return defaultFolder;
		}
		finally {
			ResourceCloser.close(it);
		}
	}
	
	public List<DItem> retrieveItems(String parentFolder) throws Exception {
		List<DItem> items = new ArrayList<DItem>();
		// Folders come first in the result, ordered by path, followed by files ordered by name.
		Where<DFolder, String> folderWhere = dbHelper.getDFolderDao().queryBuilder().orderBy("path", true).where();
		Where<DFile, Integer> fileWhere = dbHelper.getDFileDao().queryBuilder().orderBy("name", true).where();
		if (parentFolder == null) {
			folderWhere.isNull("pathParent");
			fileWhere.isNull("pathParent");
		}
		else {
			// SelectArg passes the folder path as a bound argument rather than text inside the
			// query.
			folderWhere.eq("pathParent", new SelectArg(parentFolder));
			fileWhere.eq("pathParent", new SelectArg(parentFolder));
		}

		items.addAll(folderWhere.query());
		items.addAll(fileWhere.query());
		return items;
	}
	
	public boolean checkSupportedAppVersion() throws Exception {
		try {
			String versionString = downloadContentString(
					"http://downloads.example/supportedAppVersion.txt", false)
					.replaceAll("\\s", "");
			// An empty response, or one holding only semicolons after whitespace removal, means
			// every version is supported.
			if (versionString.replaceAll(";", "").length() == 0) {
				return true;
			}
			
			// ranges "from:to" (either bound optional) compared with app version 1017
			String[] versions = versionString.split(";+");
			for (String v : versions) {
				// The limit of 2 keeps any later colons in the upper bound. Example: "1000:2000"
				// gives 1000 <= 1017 <= 2000, so true; ":1020" and "1000:" also pass, and a lone
				// "1100" acts as a lower bound and fails.
				String[] fromTo = v.split(":", 2);
				// A segment with a non-numeric bound is ignored and the remaining segments are
				// still tried.
				try {
					if (fromTo.length == 1) {
						if (fromTo[0].length() != 0
								&& Long.parseLong(fromTo[0]) <= 1017L) {
							return true;
						}
					}
					else {
						if (fromTo[0].length() == 0
								|| Long.parseLong(fromTo[0]) <= 1017L) {
							if (fromTo[1].length() == 0
									|| 1017L <= Long.parseLong(fromTo[1])) {
								return true;
							}
						}
					}
				}
				catch (NumberFormatException e) {
					// invalid
				}
			}
			return false;
		}
		catch (FileNotFoundException e) {
			// A missing remote file counts as supported, while other I/O errors propagate to the
			// caller.
			return true;
		}
	}
	
	public boolean checkUpdates() throws Exception {
		// The schema marker must equal 1, the value updateItems writes; a missing or empty value
		// forces an update, and a non-numeric one throws.
		DProperty dbVersion = dbHelper.getDPropertyDao().queryForId("db.version");
		if (dbVersion == null
				|| dbVersion.getValue() == null
				|| dbVersion.getValue().length() == 0
				|| Integer.parseInt(dbVersion.getValue()) != 1) {
			return true;
		}
		
		// Check if update is needed
		DProperty listVersion = dbHelper.getDPropertyDao().queryForId("list.version");
		// A catalog that was never filled counts as list version 0.
		long oldVersion = listVersion != null
				&& listVersion.getValue() != null ? Long.parseLong(listVersion
				.getValue()) : 0;
		long newVersion = Long.parseLong(downloadContentString(
				"http://downloads.example/version.txt", false).trim());
		
		// Any difference triggers an update, including a remote version lower than the stored one.
		return oldVersion != newVersion;
	}
	
	public void updateItems() throws Exception {
		// Download folders and files
		final JSONObject json = new JSONObject(downloadContentString(
				"http://downloads.example/list.json.gz", true));
		
		// Both tables are emptied and refilled in a single transaction, so an exception thrown
		// during parsing rolls back the deletes as well.
		synchronized (dbHelper) {
			TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
					new Callable<Object> () {
						
						@Override
						public Void call() throws Exception {
							dbHelper.getDFolderDao().deleteBuilder().delete();
							dbHelper.getDFileDao().deleteBuilder().delete();
							
							dbHelper.getDPropertyDao().createOrUpdate(
									new DProperty("db.version", Integer
											.toString(1)));
							
							// db.version is always written, but list.version is written only when
							// the JSON carries "version".
							if (!json.isNull("version")) {
								dbHelper.getDPropertyDao().createOrUpdate(
										new DProperty("list.version", Long
												.toString(json.getLong("version"))));
							}
							
							if (!json.isNull("folders")) {
								JSONArray folders = json.getJSONArray("folders");
								for (int i = 0; i < folders.length(); i++) {
									if (!folders.isNull(i)) {
										JSONObject folderJson = folders.getJSONObject(i);
										
										// Folders lacking a path or countBibles are skipped
										// without an error.
										if (!folderJson.isNull("path")
												&& !folderJson.isNull("countBibles")) {
											DFolder folder = new DFolder();
											folder.setPath(folderJson.getString("path"));
											if (!folderJson.isNull("pathParent")) {
												folder.setPathParent(folderJson.getString("pathParent"));
											}
											if (!folderJson.isNull("locale")) {
												folder.setLocale(folderJson.getString("locale"));
											}
											folder.setCountBibles(folderJson.getInt("countBibles"));
											
											dbHelper.getDFolderDao().create(folder);
										}
									}
								}
							}
							
							if (!json.isNull("files")) {
								JSONArray files = json.getJSONArray("files");
								for (int i = 0; i < files.length(); i++) {
									if (!files.isNull(i)) {
										JSONObject fileJson = files.getJSONObject(i);
										
										// A file missing any of these keys is skipped, while
										// description, source, coverage, rights and pathParent
										// stay optional.
										if (!fileJson.isNull("id")
												&& !fileJson.isNull("name")
												&& !fileJson.isNull("language")
												&& !fileJson.isNull("identifier")
												&& !fileJson.isNull("modified")
												&& !fileJson.isNull("size")
												&& !fileJson.isNull("filePath")) {
											DFile file = new DFile();
											file.setId(fileJson.getInt("id"));
											if (!fileJson.isNull("pathParent")) {
												file.setPathParent(fileJson
														.getString("pathParent"));
											}
											file.setName(fileJson.getString("name"));
											if (!fileJson.isNull("description")) {
												file.setDescription(fileJson
														.getString("description"));
											}
											file.setLanguage(fileJson.getString("language"));
											file.setIdentifier(fileJson.getString("identifier"));
											if (!fileJson.isNull("source")) {
												file.setSource(fileJson.getString("source"));
											}
											if (!fileJson.isNull("coverage")) {
												file.setCoverage(fileJson.getString("coverage"));
											}
											if (!fileJson.isNull("rights")) {
												file.setRights(fileJson.getString("rights"));
											}
											file.setModified(fileJson.getLong("modified"));
											file.setSize(fileJson.getLong("size"));
											file.setFilePath(fileJson.getString("filePath"));
											
											dbHelper.getDFileDao().create(file);
										}
									}
								}
							}
							
							return null;
						}
						
					});
		}
	}
	
	/**
	 * The gzip flag only wraps the response stream; the connection is disconnected in finally
	 * after the body has been read.
	 */
	private String downloadContentString(String link, boolean gzip) throws Exception {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(link).openConnection();
		try {
			urlConnection.setConnectTimeout(Config.CONNECT_TIMEOUT_CONNECTION);
			urlConnection.setReadTimeout(Config.READ_TIMEOUT_CONNECTION);
			urlConnection.connect();
			return FileUtil.readInputStreamContent(gzip ? new GZIPInputStream(
					urlConnection.getInputStream()) : urlConnection.getInputStream());
		}
		finally {
			urlConnection.disconnect();
		}
	}
	
	public void close() {
		// Releases the database helper created in the constructor.
		this.dbHelper.close();
	}
	
}
