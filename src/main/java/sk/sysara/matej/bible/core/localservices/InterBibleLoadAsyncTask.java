/*
 * Builds, in the background, a Comparison of one verse in an original Bible against the matching
 * verse in every other comparable Bible. The request position is resolved with the request offset
 * in the original's map, then converted into each other Bible's map by BiblePositionConverter.
 * Progress, final state and result reach the application through actualizeStateService as a
 * SparseArray keyed by the KEY_DATA constants. A null result is reported as Failed.
 */
package sk.sysara.matej.bible.core.localservices;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.BiblePositionConverter;
import sk.sysara.matej.bible.core.data.ComparedVerse;
import sk.sysara.matej.bible.core.data.Comparison;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.Bible;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Verse;

public class InterBibleLoadAsyncTask extends AsyncTask<InterBibleLoadRequest, Float, Comparison> {

	/**
	 * Keys of the SparseArray sent to actualizeStateService. Progress updates send only
	 * KEY_DATA_PROGRESS, while onPostExecute and onCancelled send all four keys.
	 */
	public static final int KEY_DATA_STATE_TASK = 0;
	public static final int KEY_DATA_TIMESTAMP_RESULT = 1;
	public static final int KEY_DATA_PROGRESS = 2;
	public static final int KEY_DATA_RESULT = 3;

	private final int idService;
	private final BibleApplication bibleApplication;
	
	public InterBibleLoadAsyncTask(BibleApplication bibleApplication, int idService) {
		super();
		this.idService = idService;
		this.bibleApplication = bibleApplication;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		// Inform application, task is canceled.
		final SparseArray<Object> data = new SparseArray<Object>();
		data.put(InterBibleLoadAsyncTask.KEY_DATA_STATE_TASK, Subject.StateService.Canceled);
		data.put(InterBibleLoadAsyncTask.KEY_DATA_TIMESTAMP_RESULT, System.currentTimeMillis());
		data.put(InterBibleLoadAsyncTask.KEY_DATA_PROGRESS, 0.0f);
		data.put(InterBibleLoadAsyncTask.KEY_DATA_RESULT, null);
		bibleApplication.actualizeStateService(this.idService, data);
	}
	
	@Override
	protected void onProgressUpdate(Float... values) {
		super.onProgressUpdate(values);
		// Guards against an empty varargs call before reading values[0].
		if (values != null && values.length > 0) {
			// Inform application,task progress (or state) is changed.
			final SparseArray<Object> data = new SparseArray<Object>();
			data.put(InterBibleLoadAsyncTask.KEY_DATA_PROGRESS, values[0]);
			bibleApplication.actualizeStateService(this.idService, data);
		}
	}
	
	@Override
	protected void onPostExecute(Comparison comparison) {
		super.onPostExecute(comparison);
		
		// Inform application,task is finished.
		final SparseArray<Object> data = new SparseArray<Object>();
		// Every early null return in doInBackground ends here as Failed. Examples are a missing
		// original BibleInfo or an SQLException.
		data.put(InterBibleLoadAsyncTask.KEY_DATA_STATE_TASK, (comparison == null) ? Subject.StateService.Failed : Subject.StateService.Finished);
		data.put(InterBibleLoadAsyncTask.KEY_DATA_PROGRESS, 0.0f);
		data.put(InterBibleLoadAsyncTask.KEY_DATA_TIMESTAMP_RESULT, System.currentTimeMillis());
		data.put(InterBibleLoadAsyncTask.KEY_DATA_RESULT, comparison);
		bibleApplication.actualizeStateService(this.idService, data);
	}
	
	@Override
	protected Comparison doInBackground(InterBibleLoadRequest... params) {
		publishProgress(0.0f);
		
		Bible original;
		int position;
		float bibleCount, start;
		
		final String originalDb = params[0].getBibleDbName();// DB name of original Bible.
		final String[] selectedBibles = new String[] {originalDb};
		BibleDbUtil bibleDbUtil = bibleApplication.getBibleNavigator().bibleDbUtil;
		// The original Bible is selected when asking for comparable Bibles, and the loop below
		// expects it to be in the returned list. If it is absent, the task returns null and fails.
		final List<BibleInfo> biblesInfo = bibleDbUtil.getAvailableBibles(bibleDbUtil.getComparableBibles(bibleApplication.getAppDbHelper(), selectedBibles));
		BibleInfo bibleInfo = null;
		// Find BibleInfo of original Bible.
		if (biblesInfo == null) {
			return null;
		}
		for (BibleInfo bi: biblesInfo) {
			if (bi.getDbName().equals(originalDb)) {
				bibleInfo = bi;
				break;
			}
		}
		if (bibleInfo == null) {
			return null;
		}
		// Create output Comparison object for result.
		Comparison comparison = new Comparison();
		
		// bibleCount is taken before the original is removed, so it includes the original.
		// Example: with 4 Bibles, the third other Bible gives 3 / 4 * 0.95 + 0.05 = 0.7625. The
		// final publishProgress(1f) then completes the bar.
		bibleCount = biblesInfo.size();
		start = 0.05f;
		float progress = start;
		publishProgress(progress);
		
		position = params[0].getPosition();
		// After this removal, the loop below visits only the other Bibles.
		biblesInfo.remove(bibleInfo);// Remove original Bible - comparison is done one original Bible and list of other Bibles.
		String dbPath = bibleDbUtil.getDbPath(bibleInfo);
		BibleDbHelper bibleDbHelper = bibleApplication.getBibleDbHelper(dbPath);
		
		// Get original verse data.
		try {
			BibleNavigator bibleNavigator = bibleApplication.getBibleNavigator();
			// When the navigator already shows this database, its name, language and map are
			// reused, which avoids a query.
			if (bibleNavigator != null && dbPath.equals(bibleNavigator.getDbPath())) {
				original = new Bible(bibleNavigator.getBibleInfo().getName());
				original.setLanguage(bibleNavigator.getBibleInfo().getLanguage());
				original.setBibleMap(bibleNavigator.getBibleMap());
			} else {
				// Only name, language and bibleMap are read, and the language is needed for the
				// grouping done later.
				original = bibleDbHelper.getBibleDao().queryBuilder().selectColumns("name", "language", "bibleMap").queryForFirst();
			}
			// The offset is applied only when the requested position exists in the original map.
			if (original != null && original.getBibleMap().existPosition(Position.convertToPositionObj(position))) {
				position = original.getBibleMap().getPosition(Position.convertToPositionObj(position), params[0].getOffset()).asInt();
				Verse originalVerse = null;
				if (bibleNavigator != null && dbPath.equals(bibleNavigator.getDbPath())) {// Use verse already loaded by navigator if possible.
					originalVerse = bibleNavigator.getVerseIfLoaded(position);
				}
				if (originalVerse == null) {
					// Verse rows are keyed by the integer form of a position.
					originalVerse = bibleDbHelper.getVerseDao().queryForId(position);
				}
				
				if (isCancelled()) {
					return null;
				}
				
				// 0 / bibleCount is 0, so this publishes the start value 0.05.
				progress = 0 / bibleCount * 0.95f + start;
				publishProgress(progress);
				
				// The original is set only when its verse was found; the other Bibles are still
				// compared either way.
				if (originalVerse != null) {// There is verse in original - needed for compare.
					comparison.setOriginal(new ComparedVerse(original.getName(), bibleInfo.getDbName(), bibleInfo.getLanguage(),
							original.getBibleMap(), originalVerse));
					if (isCancelled()) {
						return null;
					}
				}
			}
		} catch (SQLException e) {
			Log.e("ERROR", e.getMessage(), e);
			return null;
		}
		
		if (original == null) {
			return null;
		}
		Position convertedPosition;
		Bible bible;
		Verse otherVerse;
		BiblePositionConverter originalBibleMapConverter;
		int counter = 0;
		List<ComparedVerse> otherInSameLanguage = new ArrayList<ComparedVerse>();
		for (BibleInfo bi: biblesInfo) {
			counter ++;
			dbPath = bibleDbUtil.getDbPath(bi);
			bibleDbHelper = bibleApplication.getBibleDbHelper(dbPath);
			
			try {
				// Only name and bibleMap are loaded here, so the language for grouping comes from
				// the BibleInfo bi.
				bible = bibleDbHelper.getBibleDao().queryBuilder().selectColumns("name", "bibleMap").queryForFirst();
				if (bible != null) {
					originalBibleMapConverter = new BiblePositionConverter(original.getBibleMap(), bible.getBibleMap(), false);
					
					// A null converted position means this Bible has no counterpart, and it then
					// adds nothing to the comparison.
					convertedPosition = originalBibleMapConverter.convertPosition(position);
					if (convertedPosition != null) {
						otherVerse = bibleDbHelper.getVerseDao().queryForId(convertedPosition.asInt());
					} else {
						otherVerse = null;
					}
					
					if (isCancelled()) {
						return null;
					}
					
					progress = counter / bibleCount * 0.95f + start;
					publishProgress(progress);
					
					if (otherVerse != null) {
						// Languages match when equal ignoring case, or when both references are
						// identical, which covers both being null.
						if ((bi.getLanguage() != null && bi.getLanguage().equalsIgnoreCase(original.getLanguage())) || 
								bi.getLanguage() == original.getLanguage()) {
							otherInSameLanguage.add(new ComparedVerse(bible.getName(), bi.getDbName(), bi.getLanguage(), bible.getBibleMap(), otherVerse));
						} else {
							comparison.getOthers().add(new ComparedVerse(bible.getName(), bi.getDbName(), bi.getLanguage(), bible.getBibleMap(), otherVerse));
						}
						if (isCancelled()) {
							return null;
						}
					}
				}
			} catch (SQLException e) {
				Log.e("ERROR", e.getMessage(), e);
				return null;
			}
		}
		// Bibles in the same language as the original go first.
		comparison.getOthers().addAll(0, otherInSameLanguage);
		
		publishProgress(1f);
		return comparison;
	}
}
