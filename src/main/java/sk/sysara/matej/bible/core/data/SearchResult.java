/*
 * Holds the outcome of one search: items grouped into rows, one group number per row, a per-group
 * expanded flag and a scroll position, plus an actual flag that stays true until a caller clears
 * it. The total item count is fixed at construction, skipping null rows.
 */
package sk.sysara.matej.bible.core.data;

import java.util.Arrays;

import sk.sysara.matej.bible.core.localservices.SearchRequest;

public class SearchResult {
	
	public static interface SearchedItem {
		public String toSearchFormatString(String[] replacements);
		public String getText();
		public int getPosition();
	}

	public static int TITLE_GROUP_NUMBER = -1;
	
	private SearchRequest searchRequest;
	private int[] groupsNumbers;
	private SearchedItem[][] searchedItems;
	private boolean actual = true;
	private int countSearchedItems;
	private boolean[] expandedGroups;
	private int position;

	/**
	 * groupsNumbers and searchedItems must be non-null; expandedGroups gets one flag per group
	 * number, all collapsed.
	 */
	public SearchResult(SearchRequest searchRequest, int[] groupsNumbers, SearchedItem[][] searchedItems) {
		this.searchRequest = searchRequest;
		this.groupsNumbers = groupsNumbers;
		this.searchedItems = searchedItems;
		this.countSearchedItems = 0;
		for (SearchedItem[] item : searchedItems) {
			if (item != null) {
				this.countSearchedItems += item.length;
			}
		}
		this.actual = true;
		expandedGroups = new boolean[groupsNumbers.length];
		Arrays.fill(expandedGroups, false);
		position = 0;
	}

	public SearchRequest getSearchRequest() {
		return searchRequest;
	}

	public int[] getGroupsNumbers() {
		return groupsNumbers;
	}

	public SearchedItem[][] getSearchedItems() {
		return searchedItems;
	}

	public boolean isActual() {
		return actual;
	}

	public void setActual(boolean actual) {
		this.actual = actual;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Returns the live array, so callers toggle groups in place.
	 */
	public boolean[] getExpandedGroups() {
		return expandedGroups;
	}

	public int getCountSearchedItems() {
		return countSearchedItems;
	}
	
}
