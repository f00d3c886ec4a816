/*
 * Snapshot of the search service: the inherited state and timestamp plus the SearchResult and the
 * progress values the search task publishes, namely fraction done, current book and matches so
 * far.
 */
package sk.sysara.matej.bible.core.localservices;

import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.data.SearchResult;
import sk.sysara.matej.bible.core.interfaces.Subject;

public class SearchResponse extends ServiceResponse {

	private SearchResult searchResult;
	/**
	 * Fraction of the book range searched, 0 to 1; the task resets it to 0 when done or cancelled.
	 */
	private float progress;
	private short progressBookNumber;
	/**
	 * Matches found so far, verses and titles counted together.
	 */
	private int progressNumberSearchedItems;
	
	public SearchResponse(Subject.StateService serviceState, long timestamp,
			SearchResult searchResult, float progress,
			short progressBookNumber, int progressNumberSearchedItems) {
		super(BibleApplication.SERVICE_SEARCH, serviceState, timestamp);
		this.searchResult = searchResult;
		this.progress = progress;
		this.progressBookNumber = progressBookNumber;
		this.progressNumberSearchedItems = progressNumberSearchedItems;
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	public void setSearchResult(SearchResult searchResult) {
		this.searchResult = searchResult;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public short getProgressBookNumber() {
		return progressBookNumber;
	}

	public void setProgressBookNumber(short progressBookNumber) {
		this.progressBookNumber = progressBookNumber;
	}

	public int getProgressNumberSearchedItems() {
		return progressNumberSearchedItems;
	}

	public void setProgressNumberSearchedItems(int progressNumberSearchedItems) {
		this.progressNumberSearchedItems = progressNumberSearchedItems;
	}

}
