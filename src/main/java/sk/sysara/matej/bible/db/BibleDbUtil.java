/*
 * Helpers over the ORMLite databases: a checksum of a bible database's verse text, and queries on
 * the bible catalogue held by AppDbHelper. Catalogue entries come ordered by language, then name,
 * then dbName. An entry counts as available only when its database file exists at dataFolderPath
 * joined with dbName. The query methods log SQL errors and return null or false instead of
 * throwing.
 */
package sk.sysara.matej.bible.db;

import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import sk.sysara.matej.bible.base.utilities.StringUtils;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Verse;

public class BibleDbUtil {

	/**
	 * Hashes the text of verses with SHA-256, in position order, and returns the digest as hex.
	 * The limit applies after the filter, so with position 10 and delimiter 3 the ten rows at
	 * positions 1, 4, ..., 28 are hashed.
	 */
	public static String generateCheckSum(BibleDbHelper dbHelper, Long position, int positionDelimiter) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.reset();
		QueryBuilder<Verse, Integer> qb = dbHelper.getVerseDao().queryBuilder().selectColumns("text").limit(position).orderBy("position", true);
		CloseableIterator<Verse> iterator;
		// select every n-th verse (positions 1, n + 1, 2n + 1, ...)
		if (positionDelimiter < 2) {
			// A delimiter of 0 or 1 takes every verse.
			iterator = qb.iterator();
		} else {
			iterator = qb.where().raw("position % " + positionDelimiter + " = 1").iterator();
		}
		try {
			while (iterator.hasNext()) {
				md.update(iterator.next().getText().getBytes());
			}
		} finally {
			// Closing here releases the database cursor even when reading a text fails.
			iterator.close();
		}

		return StringUtils.bytesToHexString(md.digest());
	}

	public String getDbPath(BibleInfo bibleInfo) {
		if (bibleInfo == null) {
			return null;
		}
		// For example, folder a/Data with dbName b.db gives a/Data/b.db on a system using / as
		// separator.
		return bibleInfo.getDataFolderPath() + File.separator + bibleInfo.getDbName();
	}

	public boolean isAvailableBible(BibleInfo bible) {
		if (bible == null) {
			return false;
		}
		return new File(getDbPath(bible)).exists();
	}

	public List<BibleInfo> getAllBibles(AppDbHelper appDbHelper) {
		try {
			return appDbHelper.getBibleInfoDao().queryBuilder() //
					.orderBy("language", true) //
					.orderBy("name", true) //
					.orderBy("dbName", true) //
					.query();
		} catch (SQLException e) {
			Log.e("DB ERROR", e.getMessage(), e);
			// Null here, not an empty list, tells callers that the query failed.
			return null;
		}
	}

	public List<BibleInfo> getAllBibles(AppDbHelper appDbHelper, Set<Integer> excludedIds) {
		try {
			if (excludedIds == null || excludedIds.isEmpty()) {
				// With no exclusions, this falls back to the unfiltered query.
				return getAllBibles(appDbHelper);
			}
			return appDbHelper.getBibleInfoDao().queryBuilder() //
					.orderBy("language", true) //
					.orderBy("name", true) //
					.orderBy("dbName", true) //
					.where().notIn("id", excludedIds) //
					.query();
		} catch (SQLException e) {
			Log.e("DB ERROR", e.getMessage(), e);
			return null;
		}
	}

	public boolean containsAvailableBible(AppDbHelper appDbHelper, Set<Integer> excludedIds, Boolean open) {
		try {
			QueryBuilder<BibleInfo, Integer> qb = appDbHelper.getBibleInfoDao().queryBuilder() //
					.orderBy("language", true) //
					.orderBy("name", true) //
					.orderBy("dbName", true);
					
			// Because && binds tighter than ||, a where clause is started only when there is a
			// non-empty exclusion set or an open flag to test. When both are present, the two
			// tests are chained with and().
			if (excludedIds != null && !excludedIds.isEmpty() || open != null) {
				Where<BibleInfo, Integer> where = qb.where();
				
				if (excludedIds != null && !excludedIds.isEmpty()) {
					where = where.notIn("id", excludedIds);
					if (open != null) {
						where = where.and();
					}
				}
				if (open != null) {
					where.eq("open", open);
				}
			}
			CloseableIterator<BibleInfo> iterator = qb.iterator();
			try {
				while (iterator.hasNext()) {
					// Rows are read one at a time, and the scan stops at the first entry whose
					// file exists.
					if (isAvailableBible(iterator.nextThrow())) {
						return true;
					}
				}
			} finally {
				// close it at the end to close down all associated resources
				iterator.close();
			}
		} catch (SQLException e) {
			Log.e("DB ERROR", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("IO EXCEPTION", e.getMessage(), e);
		}
		// Any failure, SQL or otherwise, ends in false, the same as finding no available bible.
		return false;
	}

	public List<BibleInfo> getComparableBibles(AppDbHelper appDbHelper, String... dbNames) {
		try {
			Where<BibleInfo, Integer> where = appDbHelper.getBibleInfoDao().queryBuilder() //
					.orderBy("language", true) //
					.orderBy("name", true) //
					.orderBy("dbName", true) //
					.where().eq("comparable", Boolean.TRUE);
			if (dbNames == null || dbNames.length == 0) {
				return where.query();
			}
			// Named databases are added with OR, so they are returned even when they are not
			// marked comparable.
			return where.or().in("dbName", Arrays.asList(dbNames)).query();
		} catch (SQLException e) {
			Log.e("DB ERROR", e.getMessage(), e);
			return null;
		}
	}

	public List<BibleInfo> getAvailableBibles(List<BibleInfo> bibles) {
		if (bibles == null) {
			return null;
		}
		List<BibleInfo> result = new ArrayList<BibleInfo>();
		for (BibleInfo bible : bibles) {
			// Null list elements are dropped, because isAvailableBible returns false for null.
			if (isAvailableBible(bible)) {
				result.add(bible);
			}
		}
		return result;
	}

	public boolean containsAvailableBible(List<BibleInfo> bibles) {
		if (bibles == null) {
			return false;
		}
		for (BibleInfo bible : bibles) {
			if (isAvailableBible(bible)) {
				return true;
			}
		}
		return false;
	}
	
	public List<BibleInfo> getClosedBibles(List<BibleInfo> bibles) {
		if (bibles == null) {
			return null;
		}
		List<BibleInfo> result = new ArrayList<BibleInfo>();
		for (BibleInfo bible : bibles) {
			if (!bible.isOpen()) {
				result.add(bible);
			}
		}
		return result;
	}
}
