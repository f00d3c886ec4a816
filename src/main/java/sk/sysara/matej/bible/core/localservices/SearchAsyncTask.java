/*
 * Runs a text search over an inclusive range of books of one Bible database on a background thread
 * and reports through BibleApplication.actualizeStateService under the service id given at
 * construction. doInBackground queries each book's verses and titles, matches their text with a
 * SearchMatcher and groups hits by book, publishing progress before each book. The UI-thread
 * callbacks turn progress, the result or a cancellation into SparseArray updates keyed by the
 * KEY_DATA_ constants. Cancelling drops the result, while finish() stops after the current book
 * and keeps the partial result.
 */
package sk.sysara.matej.bible.core.localservices;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.data.SearchResult;
import sk.sysara.matej.bible.core.interfaces.Subject;
import sk.sysara.matej.bible.core.localservices.support.WhereConditionBuilder;
import sk.sysara.matej.bible.db.BibleDbHelper;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.db.model.Verse;

public class SearchAsyncTask extends AsyncTask<SearchRequest, Float, SearchResult> {

	/**
	 * Keys of the SparseArray sent to actualizeStateService; a progress update sets only progress
	 * and, when known, book number and match count, leaving the other keys out.
	 */
	public static final int KEY_DATA_PROGRESS = 2;
	public static final int KEY_DATA_STATE_TASK = 0;
	public static final int KEY_DATA_RESULT = 3;
	public static final int KEY_DATA_TIMESTAMP_RESULT = 1;
	public static final int KEY_DATA_ACTUAL_BOOK_NUMBER = 4;
	public static final int KEY_DATA_ACTUAL_NUMBER_SEARCHED_VERSE = 5;
	
	private final BibleApplication bibleApplication;
	private final int idService;
	/**
	 * Volatile so that a finish() called from another thread is seen by the background loop.
	 */
	private volatile boolean finish = false;
	
	public SearchAsyncTask(BibleApplication bibleApplication, int idService) {
		super();
		this.idService = idService;
		this.bibleApplication = bibleApplication;
	}
	
	// nastavi flag ukoncenia; vrati true, ak este nebol nastaveny
	public synchronized boolean finish() {
		// Synchronized check-and-set, so among concurrent callers only one ever gets true.
		if (!finish) {
			finish = true;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the state
	 * becomes Canceled with a null result and zeroed progress.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		SparseArray<Object> updateData = new SparseArray<Object>();
		updateData.put(KEY_DATA_STATE_TASK, Subject.StateService.Canceled);
		updateData.put(KEY_DATA_TIMESTAMP_RESULT, System.currentTimeMillis());
		updateData.put(KEY_DATA_PROGRESS, 0f);
		updateData.put(KEY_DATA_RESULT, null);
		updateData.put(KEY_DATA_ACTUAL_BOOK_NUMBER, 0);
		updateData.put(KEY_DATA_ACTUAL_NUMBER_SEARCHED_VERSE, 0);
		bibleApplication.actualizeStateService(idService, updateData);
	}

	@Override
	protected void onProgressUpdate(Float... values) {
		super.onProgressUpdate(values);
		if (values != null && values.length > 0) {
			SparseArray<Object> updateData = new SparseArray<Object>();
			updateData.put(KEY_DATA_PROGRESS, values[0]);
			// Only the per-book call sends three values: fraction done, book number and matches so
			// far, passed as floats and cast back to int; the single-value calls with 0 and 1
			// update progress alone.
			if (values.length == 3) {
				updateData.put(KEY_DATA_ACTUAL_BOOK_NUMBER, (int) values[1].floatValue());
				updateData.put(KEY_DATA_ACTUAL_NUMBER_SEARCHED_VERSE, (int)values[2].floatValue());
			}
			bibleApplication.actualizeStateService(idService, updateData);
		}
	}

	@Override
	protected void onPostExecute(SearchResult result) {
		super.onPostExecute(result);
		SparseArray<Object> updateData = new SparseArray<Object>();
		// A null result comes from an SQLException or from finish() being set before the first
		// book.
		updateData.put(KEY_DATA_STATE_TASK, result == null ? Subject.StateService.Failed : Subject.StateService.Finished);
		updateData.put(KEY_DATA_PROGRESS, 0f);
		updateData.put(KEY_DATA_ACTUAL_BOOK_NUMBER, 0);
		updateData.put(KEY_DATA_ACTUAL_NUMBER_SEARCHED_VERSE, 0);
		updateData.put(KEY_DATA_TIMESTAMP_RESULT, System.currentTimeMillis());
		updateData.put(KEY_DATA_RESULT, result);
		bibleApplication.actualizeStateService(idService, updateData);
	}

	/**
	 * Only params[0] is used; its toBook is overwritten with the last book searched, and that same
	 * request is stored in the returned SearchResult.
	 */
	@Override
	protected SearchResult doInBackground(SearchRequest... params) {
		BibleDbHelper bibleDbHelper = bibleApplication.getBibleDbHelper(params[0].getBibleDbName());
		try {			
			publishProgress(0f); 
			// data
			SearchMatcher searchMatcher = new SearchMatcher(params[0].getSearchExpression(), params[0].getSearchExpressionMode(), params[0].getSearchExpressionIgnore(), true);
			// Inclusive range, so fromBook 1 and toBook 66 give 66 books; if toBook is below
			// fromBook the loop never runs and toBook becomes 0.
			int numberBooks = params[0].getToBook() - params[0].getFromBook() + 1;
			SparseArray<List<SearchResult.SearchedItem>> searchedBooks = new SparseArray<List<SearchResult.SearchedItem>>();
			// cycle books
			if (!isCancelled() && !finish) {
				// podmienka vyberu
				WhereConditionBuilder whereConditionBuilder = new WhereConditionBuilder();
				// Raw SQL tag filter, applied only to the verse query; titles ignore tags.
				String queryWhereTag = whereConditionBuilder.createCondition(params[0].getTags(), params[0].getTagMode());			
				// cykly
				int countPositiveMatch = 0;
				int bookNumber = 0;
				for (int indBook = 0; indBook < numberBooks; indBook++) {
					bookNumber = params[0].getFromBook() + indBook;
					// Sent before the book is searched: with books 1 to 66, indBook 33 reports
					// 0.5, book 34 and the matches from books 1 to 33.
					publishProgress((float)indBook / (float)numberBooks, (float)bookNumber, (float)countPositiveMatch);
					
					// hladanie vo versoch
					if ((params[0].getSearchAreaFlags() & SearchRequest.SEARCH_AREA_VERSE_FLAG) != 0) {
						QueryBuilder<Verse, Integer> queryBuilderVerse = bibleDbHelper.getVerseDao().queryBuilder();
						// The between bounds span every position of this book; ordering by
						// position keeps each group's hits in text order.
						Where<Verse, Integer> whereVerse = queryBuilderVerse
								.orderBy("position", true)
								.where()
								.between("position", Position.convertToInt(bookNumber, Position.MIN_VALUE, Position.MIN_VALUE), Position.convertToInt(bookNumber, Position.MAX_VALUE, Position.MAX_VALUE));
						if (!WhereConditionBuilder.isEmpty(queryWhereTag)) {
							whereVerse.and().raw(queryWhereTag);
						}
						List<Verse> verses = queryBuilderVerse.query();
						for (Verse verse : verses) {
							if (searchMatcher.match(verse.getText())) {
								if (searchedBooks.get(verse.getBook()) == null) {
									searchedBooks.put(verse.getBook(), new ArrayList<SearchResult.SearchedItem>());
								}
								searchedBooks.get(verse.getBook()).add(verse);
								countPositiveMatch++;
							}
						}
					}
					
					// hladanie v nadpisoch
					if ((params[0].getSearchAreaFlags() & SearchRequest.SEARCH_AREA_TITLES_FLAG) != 0) {
						QueryBuilder<Title, Integer> queryBuilderTitle = bibleDbHelper.getTitleDao().queryBuilder();
						queryBuilderTitle
							.orderBy("position", true)
							.where()
							.between("position", Position.convertToInt(bookNumber, Position.MIN_VALUE, Position.MIN_VALUE), Position.convertToInt(bookNumber, Position.MAX_VALUE, Position.MAX_VALUE));
						List<Title> titles = queryBuilderTitle.query();
						for (Title title : titles) {
							if (searchMatcher.match(title.getText())) {
								// Titles from every book share one group under TITLE_GROUP_NUMBER
								// rather than their book's key, but still add to
								// countPositiveMatch.
								if (searchedBooks.get(SearchResult.TITLE_GROUP_NUMBER) == null) {
									searchedBooks.put(SearchResult.TITLE_GROUP_NUMBER, new ArrayList<SearchResult.SearchedItem>());
								}
								searchedBooks.get(SearchResult.TITLE_GROUP_NUMBER).add(title);
								countPositiveMatch++;
							}
						}
					}
					
					// preruseny task?
					if (isCancelled()) {
						return null;
					}
					// bol finish pouzity?
					if (finish) {
						break;
					}
				}
				// skoncil uspesne? nema finish? informuj ze sme na konci
				if (!finish) {
					// Skipped after finish(), so progress 1 is reported only when the whole range
					// was searched.
					publishProgress(1f); 
				}
				// postprocessing (spojenie najdenych skupin do poli)
				int[] booksWithSearchedMatch = new int[searchedBooks.size()];
				SearchResult.SearchedItem[][] matchedVerses = new SearchResult.SearchedItem[searchedBooks.size()][];
				for (int i = 0; i < searchedBooks.size(); i++) {
					booksWithSearchedMatch[i] = searchedBooks.keyAt(i);
					matchedVerses[i] = searchedBooks.valueAt(i).toArray(new SearchResult.SearchedItem[0]);
				}
				// aktualizacia poslednej prehladanej knihy
				params[0].setToBook(bookNumber);
				// navrat vysledku
				return new SearchResult(params[0], booksWithSearchedMatch, matchedVerses);
			}
		} catch (SQLException e) {
			// A database error ends the search with a null result, reported as Failed.
			Log.e("ERROR", e.getMessage(), e);
		}
		// default vysledok
		return null;
	}

}
