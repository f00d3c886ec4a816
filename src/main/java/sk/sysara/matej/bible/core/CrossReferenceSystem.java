/*
 * Looks up cross references for verses of the currently shown bible in a separate cross-reference
 * database that uses its own verse numbering. initialize must succeed first: it opens the database
 * and reads its bible map. setBibleMap then builds two converters between that map and the shown
 * bible's map, and the reference queries need those converters. Source verses are converted into
 * the database's numbering for the query, and each destination is converted back, so callers only
 * see positions of the shown bible. cleanUp closes the database and clears all of this state.
 */
package sk.sysara.matej.bible.core;

import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.CrossRef;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.interfaces.Config;
import sk.sysara.matej.bible.db.CrossReferenceDbHelper;
import sk.sysara.matej.bible.db.model.CrossReference;
import sk.sysara.matej.bible.db.model.CrossReferenceInfo;

public class CrossReferenceSystem {

	public static class Info {
		public final String systemName;
		public final int numberReferences;
		public final long dbSize;
	
		public Info(String systemName, int numberReferences, long dbSize) {
			this.systemName = systemName;
			this.numberReferences = numberReferences;
			this.dbSize = dbSize;
		}
	}
	
	private final BibleApplication bibleApplication;
	private CrossReferenceDbHelper dbHelper;
	private Info info; 
	private BibleMap bibleMap;
	private BibleMap crossReferenceMap;

	private BiblePositionConverter positionConverterInput;
	private BiblePositionConverter positionConverterOutput;

	public CrossReferenceSystem(BibleApplication bibleApplication) {
		this.bibleApplication = bibleApplication;
	}
	
	/**
	 * Returns null in case there's no cross reference database available.
	 * After initializing this system call isInitialized() method
	 * @return
	 */
	public Info getInfo() {
		return info;
	}

	public boolean initialize() {
		// Clearing first means a repeated call closes any previously opened database before
		// opening it again.
		cleanUp();
		boolean dbAvailable = bibleApplication.getDatabasePath("cross_references.db").exists();
		if (!dbAvailable) {
			return false;
		}
		dbHelper = new CrossReferenceDbHelper(bibleApplication, "cross_references.db");
		CrossReferenceInfo cri;
		try {
			cri = dbHelper.getCrossReferenceInfoDao().queryBuilder().queryForFirst();
			if (cri != null) {
				crossReferenceMap = cri.getBibleMap();
				info = new Info(cri.getName(), cri.getNumberReferences(), bibleApplication.getDatabasePath("cross_references.db").length());
			}
		} catch (Exception e) {
			Log.e("DB ERROR", e.getMessage(), e);
		}
		// The map stays null when the info row is missing or the query threw, so the helper is
		// closed and isInitialized reports false.
		if (crossReferenceMap == null) {
			cleanUp();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true in case method initialize was called successfuly previously (and method cleanUp wasn't called later)  
	 * @return
	 */
	public boolean isInitialized() {
		return dbHelper != null && crossReferenceMap != null;
	}

	public void setBibleMap(BibleMap bibleMap) {
		// Without an open database there is no map to convert to, so the call is ignored; passing
		// null drops both converters.
		if (!isInitialized()) {
			return;
		}
		this.bibleMap = bibleMap;
		if (this.bibleMap != null) {
			// The input converter maps shown-bible positions to database positions for the query,
			// and the output converter maps database destinations back.
			positionConverterInput = new BiblePositionConverter(this.bibleMap, crossReferenceMap, Config.MIN_LENGTH_BOOK_MAPPING_INTERVAL, true);
			positionConverterOutput = new BiblePositionConverter(crossReferenceMap, this.bibleMap, Config.MIN_LENGTH_BOOK_MAPPING_INTERVAL, true);
		} else {
			positionConverterInput = null;
			positionConverterOutput = null;
		}
	}
	
	public boolean cleanUp() {
		if (dbHelper != null) {
			positionConverterInput = null;
			positionConverterOutput = null;
			bibleMap = null;
			crossReferenceMap = null;
			info = null;
			// Returns true only when there was a helper to release.
			if (dbHelper.isOpen()) dbHelper.close();
			dbHelper = null;
			return true;
		}
		return false;
	}

	public List<CrossRef> getReferencesFor(int position) {
		if (isInitialized()) return getReferences(position, position);
		return null;
	}
	
	public List<CrossRef> getChapterReferences(int book, int chapter) {
		if (!isInitialized()) {
			return null;
		}
		// The range runs from verse 1 to the chapter's last verse as the shown bible's map counts
		// it, so the whole chapter is queried.
		int posInt = Position.convertToInt(book, chapter, 1);
		Position posLastVerse = bibleMap.getLastVerseOfChapter(new Position(posInt));
		return getReferences(posInt, posLastVerse.asInt());
	}
	

	private List<CrossRef> getReferences(int positionBegin, int positionEnd) {
		// If two shown positions convert to the same database position, the later one overwrites
		// the earlier, so each database source maps back to one original position.
		Map<Integer,Integer> originalPositions = new HashMap<Integer,Integer>(); //converted position -> original position, keys are used for lookup in DB
		for (int i = positionBegin; i <= positionEnd; i++) {
			Position p = positionConverterInput.convertPosition(i);
			if (p != null) originalPositions.put(p.asInt(), i);
		}
		if (originalPositions.isEmpty()) {
			return null;
		}
		List<CrossReference> dbRefs = null;
		try {
			// Results come grouped by source, heaviest weight first, then by destination start; on
			// an SQL error dbRefs stays null and the method returns null.
			dbRefs = dbHelper.getCrossReferenceDao().queryBuilder().orderBy("src", true).orderBy("weight", false).orderBy("destBegin", true).
					where().in("src", originalPositions.keySet()).query();
		} catch (SQLException e) {
			Log.e("DB error", e.getMessage(), e);
		}
		if (dbRefs == null) {
			return null;
		}
		List<CrossRef> result = new ArrayList<CrossRef>();
		for (CrossReference cr : dbRefs) {
			CrossRef cRef = new CrossRef();
			Position p = positionConverterOutput.convertPosition(cr.getDestBegin());
			if (p == null) {
				continue;
			}
			cRef.setDestBegin(p.asInt());
			
			// A single-verse destination reuses the already converted begin instead of converting
			// the same position twice.
			if (cr.getDestBegin() == cr.getDestEnd()) {
				cRef.setDestEnd(cRef.getDestBegin());
			} else {
				p = positionConverterOutput.convertPosition(cr.getDestEnd());
				if (p == null) {
					continue;
				}
				cRef.setDestEnd(p.asInt());
			}
			
			// Restores the source in the shown bible's numbering through the key built before the
			// query.
			cRef.setSrc(originalPositions.get(cr.getSrc()));
			cRef.setWeight(cr.getWeight());

			cRef.setDestRef(bibleMap.getReferenceString(cRef.getDestBegin(), cRef.getDestEnd(), true));
			result.add(cRef);
		}
		return result;
	}
	
}
