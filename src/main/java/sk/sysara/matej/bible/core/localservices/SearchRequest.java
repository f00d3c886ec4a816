/*
 * Holds the parameters of one search run by SearchAsyncTask: database name, expression with its
 * SearchMatcher mode and ignore setting, area flags, inclusive book range, and tag filter with its
 * mode. The fields are plain mutable values where -1 and null mean not set, and both constructors
 * register the request under BibleApplication.SERVICE_SEARCH.
 */
package sk.sysara.matej.bible.core.localservices;

import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.core.BibleApplication;

public class SearchRequest extends ServiceRequest {
	
	/**
	 * Bit flags tested with & by the search task, so 3 searches verses and titles and 0 searches
	 * neither.
	 */
	public static final int SEARCH_AREA_VERSE_FLAG = 1;
	public static final int SEARCH_AREA_TITLES_FLAG = 2;
	
	/**
	 * Passed with the tags to WhereConditionBuilder.createCondition to build the verse tag filter.
	 */
	public static final int TAG_MODE_AND = 0;
	public static final int TAG_MODE_OR = 1;
	
	private String bibleDbName = null;
	private String searchExpression = null;
	private int searchExpressionMode = -1;
	private int searchExpressionIgnore = -1;
	private int searchAreaFlags = -1;
	private int fromBook = -1;
	private int toBook = -1;
	private long[] tags = null;
	private int tagMode = -1;
	
	/**
	 * Leaves every parameter at its unset value, to be filled through the setters.
	 */
	public SearchRequest() {
		super(BibleApplication.SERVICE_SEARCH);
		this.bibleDbName = null;
		this.searchExpression = null;
		this.searchExpressionMode = -1;
		this.searchExpressionIgnore = -1;
		this.searchAreaFlags = -1;
		this.fromBook = -1;
		this.toBook = -1;
		this.tags = null;
		this.tagMode = -1;
	}
			
	public SearchRequest(String bibleDbName, String searchExpression, int fromBook, int toBook) {
		// Defaults to EXPRESSION_MODE_WORDS_AND, EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC, verses
		// only and no tag filter.
		this(bibleDbName, searchExpression, SearchMatcher.EXPRESSION_MODE_WORDS_AND, SearchMatcher.EXPRESSION_IGNORE_LETTER_CASE_DIACRITIC, SEARCH_AREA_VERSE_FLAG, fromBook, toBook, null, TAG_MODE_AND);
	}

	public SearchRequest(String bibleDbName, String searchExpression, int searchExpressionMode, int searchExpressionIgnore, int searchAreaFlags, int fromBook, int toBook, long[] tags, int tagMode) {
		super(BibleApplication.SERVICE_SEARCH);
		this.bibleDbName = bibleDbName;
		this.searchExpression = searchExpression;
		this.searchExpressionMode = searchExpressionMode;
		this.searchExpressionIgnore = searchExpressionIgnore;
		this.searchAreaFlags = searchAreaFlags;
		this.fromBook = fromBook;
		this.toBook = toBook;
		this.tags = tags;
		this.tagMode = tagMode;
	}

	public String getSearchExpression() {
		return searchExpression;
	}

	public void setSearchExpression(String searchExpression) {
		this.searchExpression = searchExpression;
	}

	public int getSearchAreaFlags() {
		return searchAreaFlags;
	}

	public void setSearchAreaFlags(int searchAreaFlags) {
		this.searchAreaFlags = searchAreaFlags;
	}

	public int getFromBook() {
		return fromBook;
	}

	public void setFromBook(int fromBook) {
		this.fromBook = fromBook;
	}

	public int getToBook() {
		return toBook;
	}

	/**
	 * The search task overwrites this with the last book it searched, so after finish() the
	 * request kept in the result shows where the search stopped.
	 */
	public void setToBook(int toBook) {
		this.toBook = toBook;
	}

	public long[] getTags() {
		return tags;
	}

	public void setTags(long[] tags) {
		this.tags = tags;
	}

	public int getTagMode() {
		return tagMode;
	}

	public void setTagMode(int tagMode) {
		this.tagMode = tagMode;
	}

	public String getBibleDbName() {
		return bibleDbName;
	}

	public void setBibleDbName(String bibleDbName) {
		this.bibleDbName = bibleDbName;
	}

	public int getSearchExpressionMode() {
		return searchExpressionMode;
	}

	public void setSearchExpressionMode(int searchExpressionMode) {
		this.searchExpressionMode = searchExpressionMode;
	}

	public int getSearchExpressionIgnore() {
		return searchExpressionIgnore;
	}

	public void setSearchExpressionIgnore(int searchExpressionIgnore) {
		this.searchExpressionIgnore = searchExpressionIgnore;
	}

}
