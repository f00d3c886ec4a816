/*
 * Describes the layout of one Bible translation and moves positions through it. A string-keyed map
 * of Short counts gives the number of books, the chapters per book and the verses per chapter,
 * next to name arrays indexed by 1-based book number. Navigation clones the given Position, steps
 * it, and uses existPosition to detect running off a chapter or book, wrapping between the last
 * and first verse. Derived values are cached in transient fields and rebuilt after
 * deserialization.
 */
package sk.sysara.matej.bible.core.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class BibleMap implements Serializable {

	private static final long serialVersionUID = 1L;

	public final static String BASIC_KEY = "1x";

	/**
	 * The book count sits under BASIC_KEY, a book's chapter count under BASIC_KEY plus its number,
	 * and a chapter's verse count under that plus "x" and the chapter, so book 3 chapter 5 is
	 * "1x3x5". A missing key means the book or chapter does not exist.
	 */
	private HashMap<String, Short> map;
	private String[] bookNames;
	private String[] bookShortNames;
	private int[] bookNumbers;
	
	private transient int psalmsBook;
	private transient int hash;
	private transient int[] enclosingBooks;

	/**
	 * The name arrays must match each other and the book count under BASIC_KEY; bookNumbers may be
	 * null, but otherwise it must match too. The map and arrays are stored as passed, so the
	 * getters return the same instances.
	 */
	public BibleMap(HashMap<String, Short> map, String[] bookNames, String[] bookShortNames, int[] bookNumbers) {
		if (map == null || bookNames == null || bookShortNames == null) {
			throw new IllegalArgumentException("Some parameter of 'map', 'bookNames' or 'bookShortNames' is null");
		}
		if (bookNames.length != bookShortNames.length || map.get(BASIC_KEY) == null || bookNames.length != map.get(BASIC_KEY) || (bookNumbers != null && bookNames.length != bookNumbers.length)) {
			throw new IllegalArgumentException("Books counting is mismatched");
		}
		this.map = map;
		this.bookNames = bookNames;
		this.bookShortNames = bookShortNames;
		this.bookNumbers = bookNumbers;
	}
	
	/**
	 * When the stream carries no short names, the full names are copied in so short-title lookups
	 * keep working.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (this.bookShortNames == null && this.bookNames != null) {
			this.bookShortNames = new String[this.bookNames.length];
			for (int i=0; i<this.bookNames.length; i++) {
				this.bookShortNames[i] = this.bookNames[i];
			}
		}
	}
	
	/**
	 * Only the values contribute, fed in key order; a null value counts as 0.
	 */
	private int generateHash (HashMap<String, Short> map) {
		int result = 7;
		// must create sorted map (otherwise it may produce different hash code for same map)
		Map<String, Short> sortedMap = new TreeMap<String, Short>(map);
		for (Map.Entry<String, Short> entry : sortedMap.entrySet()) {
			result = 31 * result + (entry.getValue() != null ? entry.getValue().intValue() : 0);
		}
		return result;
	}

	public boolean checkConsistent() {
		return bookNames != null && bookShortNames != null && this.map != null && ! this.map.isEmpty();
	}

	public int getHash() {
		if (hash == 0) {
			hash = generateHash(map);
		}
		return hash;
	}

	public HashMap<String, Short> getMap() {
		return this.map;
	}

	public String[] getBookNames() {
		return bookNames;
	}

	public String[] getBookShortNames() {
		return bookShortNames;
	}
	
	public int[] getBookNumbers() {
		return bookNumbers;
	}

	/**
	 * True only when the chapter has a verse count and the verse lies in 1..count.
	 */
	public boolean existPosition(Position position) {
		Short value = this.map.get(BASIC_KEY + position.getBook() + "x" + position.getChapter());
		return value != null && position.getVerse() > 0 && position.getVerse() <= value;
	}

	public boolean existPosition(int rowPosition) {
		return existPosition(new Position(rowPosition));
	}

	/**
	 * Tries the next verse, then verse 1 of the next chapter, then chapter 1 of the next book,
	 * then book 1. If chapter 3 of book 1 has 36 verses, 1:3:36 becomes 1:4:1.
	 */
	public Position getNextVersePosition(Position position) {
		Position result = position.clone();
		result.setVerse(result.getVerse() + 1);
		if (!existPosition(result)) {
			result.setVerse(1);
			result.setChapter(result.getChapter() + 1);
			if (!existPosition(result)) {
				result.setChapter(1);
				result.setBook(result.getBook() + 1);
				if (!existPosition(result)) {
					result.setBook(1);
				}
			}
		}
		return result;
	}

	/**
	 * Expects an existing position. From the first verse of all it goes to the last verse of the
	 * last book, from a book start to the last verse of the previous book, and from a chapter
	 * start to the previous chapter's last verse, reading the counts straight from the map.
	 */
	public Position getPreviousVersePosition(Position position) {
		Position result = position.clone();
		if (result.getBook() == 1 && result.getChapter() == 1 && result.getVerse() == 1) {
			result.setBook(map.get(BASIC_KEY));
			result.setChapter(map.get(BASIC_KEY + result.getBook()));
			result.setVerse(map.get(BASIC_KEY + result.getBook() + "x" + result.getChapter()));
			return result;
		}
		if (result.getChapter() == 1 && result.getVerse() == 1) {
			result.setBook(result.getBook() - 1);
			result.setChapter(map.get(BASIC_KEY + result.getBook()));
			result.setVerse(map.get(BASIC_KEY + result.getBook() + "x" + result.getChapter()));
			return result;
		}
		if (result.getVerse() == 1) {
			result.setChapter(result.getChapter() - 1);
			result.setVerse(map.get(BASIC_KEY + result.getBook() + "x" + result.getChapter()));
			return result;
		}
		result.setVerse(result.getVerse() - 1);
		return result;
	}

	public Position getNextChapter(Position position) {
		Position result = position.clone();
		result.setVerse(1);
		result.setChapter(result.getChapter() + 1);
		if (!existPosition(result)) {
			result.setChapter(1);
			result.setBook(result.getBook() + 1);
			if (!existPosition(result)) {
				result.setBook(1);
			}
		}
		return result;
	}

	/**
	 * The result always has verse 1. Chapter 1 steps back to the last chapter of the previous
	 * book, or to the last chapter of the last book when starting from book 1.
	 */
	public Position getPreviousChapter(Position position) {
		Position result = position.clone();
		result.setVerse(1);
		if (result.getBook() == 1 && result.getChapter() == 1) {
			result.setBook(map.get(BASIC_KEY));
			result.setChapter(map.get(BASIC_KEY + result.getBook()));
			return result;
		}
		if (result.getChapter() == 1) {
			result.setBook(result.getBook() - 1);
			result.setChapter(map.get(BASIC_KEY + result.getBook()));
			return result;
		}
		result.setChapter(result.getChapter() - 1);
		return result;
	}

	/**
	 * Walks one verse per step, so the cost grows with the distance and the walk wraps at both
	 * ends; a vector of 0 returns an unchanged copy.
	 */
	public Position getPosition(Position position, int vector) {
		Position result = position.clone();
		while (vector != 0) {
			if (vector < 0) {
				result = getPreviousVersePosition(result);
				vector++;
			} else {
				result = getNextVersePosition(result);
				vector--;
			}
		}
		return result;
	}

	/**
	 * An unknown chapter counts 0 verses, which becomes verse 1 so the result never has verse 0.
	 */
	public Position getLastVerseOfChapter(Position position) {
		Position result = position.clone();
		result.setVerse(getCountVerse(position));
		if (result.getVerse() == 0) {
			result.setVerse(1);
		}
		return result;
	}

	public short getCountVerse(Position position) {
		return getCountVerse(position.getBook(), position.getChapter());
	}

	public short getCountVerse(int rowPosition) {
		return getCountVerse(Position.extractBook(rowPosition), Position.extractChapter(rowPosition));
	}

	public short getCountVerse(int book, int chapter) {
		short result = 0;
		Short value = map.get(BASIC_KEY + book + "x" + chapter);
		if (value != null) {
			result = value;
		}
		return result;
	}

	/**
	 * Sums chapters 1..chapter count; an unknown book gives 0.
	 */
	public int getCountVerseInBook(int book) {
		int result = 0;
		Short value = map.get(BASIC_KEY + book);
		if (value != null) {
			for (int chapter = 1; chapter <= value; ++chapter) {
				result += getCountVerse(book, chapter);
			}
		}
		return result;
	}

	public short getCountChapters(Position position) {
		return getCountChapters(position.getBook());
	}

	public short getCountChapters(int book) {
		short result = 0;
		Short value = map.get(BASIC_KEY + book);
		if (value != null) {
			result = value;
		}
		return result;
	}

	public int getCountBooks() {
		return bookNames.length;
	}

	public String getBookName(Position position) {
		return getBookName(position.getBook());
	}
	
	public String getBookShortName(Position position) {
		return getBookShortName(position.getBook());
	}

	/**
	 * book is 1-based; 0 or a number past the last book returns null.
	 */
	public String getBookName(int book) {
		String result = null;
		if (bookNames != null && bookNames.length >= book && book > 0) {
			result = bookNames[book - 1];
		}
		return result;
	}
	
	public String getBookShortName(int book) {
		String result = null;
		if (bookShortNames != null && bookShortNames.length >= book && book > 0) {
			result = bookShortNames[book - 1];
		}
		return result;
	}

	/**
	 * Returns a 1-based book index, caching 0 as not yet searched and -1 as not found. Canonical
	 * number 19 in bookNumbers wins; otherwise the first book with 146 to 154 chapters is taken.
	 */
	public int getPsalmsBook() {
		if (this.psalmsBook != 0) {
			return this.psalmsBook;
		}
		if (bookNumbers != null) {
			for (int i=0; i<bookNumbers.length; i++) {
				if (bookNumbers[i] == 19) {
					// Psalms ordinal number = 19
					this.psalmsBook = i + 1;
					return this.psalmsBook;
				}
			}
		}
		// anyway complete search in book chapters
		for (int b = 1; b <= this.getCountBooks(); b++) {//1-based book indexes
			if (getCountChapters(b) > 145 && getCountChapters(b) < 155) {
				this.psalmsBook = b;
				return this.psalmsBook;//1-based book index
			}
		}
		this.psalmsBook = -1;
		return -1;
	}
	
	/**
	 * Binary-searches the given value in a lazily built sorted array; without bookNumbers the
	 * answer is false.
	 */
	public boolean isEnclosingBook(int bookOrdinalNumber) {
		if (bookNumbers == null) {
			return false;
		}
		if (this.enclosingBooks == null) {
			this.enclosingBooks = createEnclosingBooks(bookNumbers);
		}
		return this.enclosingBooks.length != 0 && Arrays.binarySearch(this.enclosingBooks, bookOrdinalNumber) >= 0;
	}
	
	/**
	 * Groups books by canonical number (up to 39, 40-66, above 66). For each group lying
	 * contiguously in bookNumbers, it keeps the 1-based number of the book before the group and of
	 * its last book, if that number falls in 1..count-1. With bookNumbers 1..66 in order the
	 * candidates are 0, 39, 39 and 66, giving {39}.
	 */
	private int[] createEnclosingBooks(int[] bookNumbers) {
	    //OT start   OT end   NT start   NT end   OTHER start  OTHER end //index to the numbers array
	    int[] rangeIndicators = new int[] {0,       0,       1,        1,       2,            2};
	    
	    final int UNKNOWN = -2; final int DISBALED = -9; final int FIRST_BOOK = 0; final int LAST_OT_BOOK = 39; final int LAST_NT_BOOK = 66;
	    //fill
	    java.util.Arrays.fill(rangeIndicators, UNKNOWN);
	    for (int i=0; i<bookNumbers.length; i++) {
		final int currentBookOrdinalNumber = bookNumbers[i];
		// 0, 2 or 4 is the group's start slot; its end slot follows it.
		final int currentRangeType = currentBookOrdinalNumber <= LAST_OT_BOOK ? 0 : (currentBookOrdinalNumber <= LAST_NT_BOOK ? 2 : 4);   
		int rangeStart = rangeIndicators[currentRangeType];
		if (rangeStart == DISBALED){//indicates disabled range start!
		    continue;
		}
		if (rangeStart == UNKNOWN) {
		    rangeIndicators[currentRangeType + 1] = i;// index of the last book in the range
		    // A group beginning at index 0 stores -1 here.
		    rangeIndicators[currentRangeType] = i - 1;// index before the first book in the range
		    continue;
		}
		if (rangeIndicators[currentRangeType + 1] == i - 1) {// checks for consecutive iteration verifying the continuing range
		    rangeIndicators[currentRangeType + 1] = i;
		}
		else { //disable current range
		    // A gap disables the group, so its later books are skipped and its slots are dropped
		    // below.
		    rangeIndicators[currentRangeType + 1] = DISBALED;
		    rangeIndicators[currentRangeType] = DISBALED;
		}
	    }
	    //shift to right
	    Set<Integer> set = new TreeSet<Integer>();
	    for (int i=0; i<6; i++) {
		rangeIndicators[i] = rangeIndicators[i] + 1;//shift right to get real book number
		// UNKNOWN and DISBALED turn negative after the shift and fail this test; the TreeSet sorts
		// and removes duplicates for the binary search.
		if (rangeIndicators[i] > FIRST_BOOK && rangeIndicators[i] < bookNumbers.length) {
		    set.add(rangeIndicators[i]);
		}
	    }
	    int[] result = new int[set.size()];
	    int x = 0;
	    for (Integer e : set) {
		result[x++] = e;
	    }
	    return result;
	}
	
	public String getReferenceString(int position, boolean shortTitle) {
		return this.getReferenceString(new Position(position), shortTitle);
	}
	
	public String getReferenceString(Position position, boolean shortTitle) {
		return this.getReferenceString(position, position, shortTitle);
	}
	
	public String getReferenceString(int position1, int position2, boolean shortTitle) {
		return this.getReferenceString(new Position(position1), new Position(position2), shortTitle);
	}
	
	/**
	 * Omits what both ends share. Differing books show two full references, differing chapters
	 * drop the second book name, differing verses give a span like "3 : 16-18" after the name, and
	 * equal positions give one reference. Short titles use short names and ": ". Null returns
	 * null; book numbers must be valid, as they index the name array directly.
	 */
	public String getReferenceString(Position position1, Position position2, boolean shortTitle) {
		if (position1 == null || position2 == null) {
			return null;
		}
		
		final StringBuilder result = new StringBuilder();
		final String[] bookNames;
		if (shortTitle) {
			bookNames = this.getBookShortNames();
		} else {
			bookNames = this.getBookNames();
		}

		if (position1.getBook() != position2.getBook()) {
			result.append(bookNames[position1.getBook() - 1])
			.append(" ")
			.append(position1.getChapter())
			.append(shortTitle ? ": " : " : ")
			.append(position1.getVerse())
			.append(" - ")
			.append(bookNames[position2.getBook() - 1])
			.append(" ")
			.append(position2.getChapter())
			.append(shortTitle ? ": " : " : ")
			.append(position2.getVerse());
		} else if (position1.getChapter() != position2.getChapter()) {
			result.append(bookNames[position1.getBook() - 1])
			.append(" ")
			.append(position1.getChapter())
			.append(shortTitle ? ": " : " : ")
			.append(position1.getVerse())
			.append(" - ")
			.append(position2.getChapter())
			.append(shortTitle ? ": " : " : ")
			.append(position2.getVerse());			
		} else if (position1.getVerse() != position2.getVerse()) {
			result.append(bookNames[position1.getBook() - 1])
			.append(" ")
			.append(position1.getChapter())
			.append(shortTitle ? ": " : " : ")
			.append(position1.getVerse())
			.append("-")
			.append(position2.getVerse());			
		} else {
			result.append(bookNames[position1.getBook() - 1])
			.append(" ")
			.append(position1.getChapter())
			.append(shortTitle ? ": " : " : ")
			.append(position1.getVerse());			
		}
		return result.toString();
	}

}
