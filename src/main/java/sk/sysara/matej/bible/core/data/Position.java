/*
 * Packs a 1-based book, chapter and verse into one int and back, ten bits each with the book
 * highest, so every component must lie in 0..1023. Instances are mutable: setters return this for
 * chaining, and BibleMap clones a position before stepping it. Ordering and equality compare book,
 * then chapter, then verse.
 */
package sk.sysara.matej.bible.core.data;

import java.io.Serializable;

public class Position implements Serializable, Comparable<Position> {

	/**
	 * Also the largest value one component can hold; larger values lose their high bits when
	 * packed.
	 */
	private static final int MASK = 1023;// 10 bits set
	public static final int MAX_VALUE = MASK;
	public static final int MIN_VALUE = 0;
	private static final int SHIFT_STEP = 10;

	private static final long serialVersionUID = -2847224175979574468L;

	/**
	 * These defaults make the no-argument constructor yield book 1, chapter 1, verse 1.
	 */
	private short book = 1;
	private short chapter = 1;
	private short verse = 1;

	/**
	 * Inverse of convertToInt; rejects negative input, and bits above the thirtieth are ignored.
	 */
	public Position(int position) {
		super();
		if (position < 0) {
			throw new IllegalArgumentException();
		}
		verse = (short) (position & MASK);
		position >>= SHIFT_STEP;
		chapter = (short) (position & MASK);
		position >>= SHIFT_STEP;
		book = (short) (position & MASK);
	}

	public Position() {
		super();
	}
	
	public Position(short book, short chapter, short verse) {
		super();
		this.book = book;
		this.chapter = chapter;
		this.verse = verse;
	}

	public Position(int book, int chapter, int verse) {
		super();
		this.book = (short) book;
		this.chapter = (short) chapter;
		this.verse = (short) verse;
	}
	
	/* static methods */

	public static Position convertToPositionObj(int position) {
		return new Position(position);
	}

	/**
	 * Reads the top ten bits by shifting twice.
	 */
	public static int extractBook(int position) {
		if (position < 0) {
			throw new IllegalArgumentException();
		}
		position >>= SHIFT_STEP;
		position >>= SHIFT_STEP;
		return position & MASK;
	}

	public static int extractChapter(int position) {
		if (position < 0) {
			throw new IllegalArgumentException();
		}
		position >>= SHIFT_STEP;
		return position & MASK;
	}

	public static int extractVerse(int position) {
		if (position < 0) {
			throw new IllegalArgumentException();
		}
		return position & MASK;
	}
	/* end static methods */

	public int asInt() {
		return convertToInt(book, chapter, verse);
	}

	public short getBook() {
		return book;
	}

	/**
	 * Casts to short without checks; asInt later keeps only the low ten bits.
	 */
	public Position setBook(int book) {
		this.book = (short) book;
		return this;
	}

	public short getChapter() {
		return chapter;
	}

	public Position setChapter(int chapter) {
		this.chapter = (short) chapter;
		return this;
	}

	public short getVerse() {
		return verse;
	}

	public Position setVerse(int verse) {
		this.verse = (short) verse;
		return this;
	}

	/**
	 * Builds a fresh copy through the constructor; BibleMap relies on it so navigation never
	 * mutates its argument.
	 */
	@Override
	public Position clone() {
		return new Position(book, chapter, verse);
	}

	/**
	 * A null argument sorts before this position; differences of shorts cannot overflow an int.
	 */
	@Override
	public int compareTo(Position otherPosition) {
		if (otherPosition == null) {
			return 1;
		}
		int result = book - otherPosition.book;
		result = result != 0 ? result : chapter - otherPosition.chapter;
		result = result != 0 ? result : verse - otherPosition.verse;
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + book;
		result = prime * result + chapter;
		result = prime * result + verse;
		return result;
	}

	/**
	 * Uses getClass, so a subclass instance never equals a plain Position.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Position other = (Position) obj;
		if (book != other.book) {
			return false;
		}
		if (chapter != other.chapter) {
			return false;
		}
		if (verse != other.verse) {
			return false;
		}
		return true;
	}
	
	public boolean equals(short otherBook, short otherChapter, short otherVerse) {
		return this.book == otherBook && this.chapter == otherChapter && this.verse == otherVerse;
	}

	public boolean equalsChapter(Position otherPosition) {
		return otherPosition != null && this.book == otherPosition.book && this.chapter == otherPosition.chapter;
	}

	public boolean equalsBook(Position otherPosition) {
		return otherPosition != null && this.book == otherPosition.book;
	}

	@Override
	public String toString() {
		return book + " , " + chapter + " , " + verse;
	}

	/*
	 * Convert to one integer value. Each of book, chapter and verse component takes 10 bits
	 * (book in the highest, verse in the lowest): each component is masked by & MASK and
	 * the result is shifted left by 10 bits per component.
	 */

	public static int convertToInt(int book, int chapter, int verse) {
		// Example: (1, 3, 16) gives (1 << 20) | (3 << 10) | 16 = 1051664.
		int result = book & MASK;
		result <<= SHIFT_STEP;
		result |= chapter & MASK;
		result <<= SHIFT_STEP;
		result |= verse & MASK;

		return result;
	}

}
