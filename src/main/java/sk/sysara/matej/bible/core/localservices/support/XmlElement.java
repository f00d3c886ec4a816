/*
 * Holds the element (E) and attribute (A) names read from bible XML files. The digit after the
 * prefix marks the file layout: 1 is the main layout with its bible map and cross-reference parts,
 * while 2 and 3 are two other layouts.
 */
package sk.sysara.matej.bible.core.localservices.support;

public interface XmlElement {

	// common
	String A1_BOOK_NUMBER = "bnumber";
	String A1_BOOK_NAME = "bname";
	String A1_BOOK_SHORT_NAME = "bsname";
	String A1_CHAPTER_NUMBER = "cnumber";
	String A1_VERSE_NUMBER = "vnumber";

	// bible
	String E1_BIBLE = "XMLBIBLE";
	String A1_BIBLE_NAME = "biblename";
	String A1_BIBLE_DESCRIPTION = "bibledescription";
	String A1_BIBLEMAP_HASH = "hash";

	// bible map
	String E1_BIBLE_LANGUAGE = "language";
	String E1_BIBLE_DESCRIPTION = "description";
	String E1_BIBLEMAP = "BIBLEMAP";
	String E1_BIBLEMAP_ENTRY = "BE";
	String A1_BIBLEMAP_ENTRY_KEY = "key";
	String A1_BIBLEMAP_ENTRY_VALUE = "value";

	// bible map book
	String E1_BIBLEMAP_BOOK = "BB";
	String A1_BIBLEMAP_BOOK_ID = "id";
	String A1_BIBLEMAP_BOOK_NUMBER = "number";
	String A1_BIBLEMAP_BOOK_NAME = "name";
	String A1_BIBLEMAP_BOOK_SHORT_NAME = "sname";

	// book
	String E1_BOOK = "BIBLEBOOK";
	String A1_T_NUMBER = "tnumber";

	// chapter
	String E1_CHAPTER = "CHAPTER";

	// verse
	String E1_VERSE = "VERS";

	// various
	String E1_INFORMATION = "INFORMATION";
	String E1_TITLE = "TITLE";
	String E1_CAPTION = "CAPTION";
	String A1_CAPTION_VREF = "vref";
	String E1_NOTE = "NOTE";

	// CrossReference
	String E1_CROSS_REFERENCE_SYSTEM = "CROSSREFERENCESYSTEM";
	/**
	 * This has the same text as the bible map book name attribute, so the two differ only by the
	 * element they appear on.
	 */
	String A1_CROSS_REFERENCE_SYSTEM_NAME = "name";
	String E1_CROSS_REFERENCES = "CROSSREFERENCES";
	String E1_CROSS_REFERENCE = "REF";
	String A1_CROSS_REFERENCE_SRC = "src";
	String A1_CROSS_REFERENCE_DST = "dst1";
	String A1_CROSS_REFERENCE_DST2 = "dst2";
	String A1_CROSS_REFERENCE_WEIGHT = "w";

	// other system 1
	String A2_BIBLE_NAME = "translation";
	/**
	 * Both other layouts use the root element bible, so the root name alone cannot tell them
	 * apart; their child element names, book and b, do.
	 */
	String E2_BIBLE = "bible";
	String E2_BOOK = "book";
	String A2_BOOK_NAME = "name";
	String E2_CHAPTER = "chapter";
	String A2_CHAPTER_NUMBER = "number";
	String E2_VERSE = "verse";
	String A2_VERSE_NUMBER = "number";

	// other system 2
	String E3_BIBLE = "bible";
	String E3_BOOK = "b";
	String A3_BOOK_NAME = "n";
	String E3_CHAPTER = "c";
	String A3_CHAPTER_NUMBER = "n";
	String E3_VERSE = "v";
	String A3_VERSE_NUMBER = "n";
}
