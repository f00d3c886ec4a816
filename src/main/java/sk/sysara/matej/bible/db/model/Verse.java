/*
 * Holds one verse of a translation in the verse table, keyed by its encoded position. It stores
 * the text and two long values, upSet and downSet, which the tag-block methods read and write as a
 * pair. Getters decode book, chapter and verse from the position through Position. The Textual and
 * search methods format the verse for lists and results, and getWords breaks the text into words
 * with the same pattern Title uses.
 */
package sk.sysara.matej.bible.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import sk.sysara.matej.bible.base.widget.support.Textual;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.data.SearchResult;

/**
 * Záznam tabuľky veršov konkrétneho prekladu Biblie (DB).
 * Každý záznam v tejto tabuľke obsahuje informáciu o verši, ktorý zodpovedá číslu knihy, kapitoly a číslu verša.
 */
@DatabaseTable(tableName = Verse.TABLE_NAME)
public class Verse implements Textual, SearchResult.SearchedItem {

        public final static String TABLE_NAME = "verse";

        public final static String COLUMN_TEXT = "text";
        public final static String COLUMN_POSITION = "position";
        public final static String COLUMN_TAG_UPSET = "upSet";
        public final static String COLUMN_TAG_DOWNSET = "downSet";

        /**
         * Samotný text verša.
         */
        @DatabaseField (columnName = COLUMN_TEXT)
        private String text;
        /**
         *  UP bloky značkovania verša.
         */
        @DatabaseField (canBeNull = false, columnName = COLUMN_TAG_UPSET)
        private long upSet;
        /**
         *  DOWN bloky značkovania verša.
         */
        @DatabaseField (canBeNull = false, columnName = COLUMN_TAG_DOWNSET)
        private long downSet;
        /**
         * Pozícia verša v Biblii (id).
         */
        @DatabaseField (columnName = COLUMN_POSITION, id = true)       // Position.convertToInt(book, chapter, verse)
        private int position;

        public Verse() {}

        /**
         * Leaves position at 0, so the record has no real place until setPosition is called.
         */
        @SuppressWarnings("unused")
        public Verse(String text) {
                this.text = text;
                this.upSet = this.downSet = 0l;
        }

        /**
         * @param text text verša.
         * @param book číslo knihy Biblie (začiatok od 1).
         * @param chapter číslo kapitoly v knihe Biblie (začiatok od 1).
         * @param verse číslo verši v kapitole v knihe Biblie (začiatok od 1).
         */
        public Verse (String text, int book, int chapter, int verse) {
                // Same encoding as Title and CrossReference, so equal book, chapter and verse give
                // equal keys across these tables.
                position = Position.convertToInt(book, chapter, verse);
                this.text = text;
                // Both tag values start at 0.
                this.upSet = this.downSet = 0l;
        }

        public int getPosition() {
                return position;
        }

        public void setPosition(int position) {
                this.position = position;
        }

        public Position getPositionObj() {
                return new Position(position);
        }

        public void setPosition(int book, int chapter, int verse) {
                position = Position.convertToInt(book, chapter, verse);
        }

        public int getBook() {
                return Position.extractBook(position);
        }

        public int getChapter() {
                return Position.extractChapter(position);
        }

        public int getVerse() {
                return Position.extractVerse(position);
        }

        public String getText() {
                return text;
        }

        public void setText(String text) {
                this.text = text;
        }

        public long getUpSet() {
                return upSet;
        }

        public void setUpSet(long upSet) {
                this.upSet = upSet;
        }

        public long getDownSet() {
                return downSet;
        }

        public void setDownSet(long downSet) {
                this.downSet = downSet;
        }

        @Override
        public String toString() {
                // Shows the verse number, not the chapter: verse 16 prints as a tab, then "16.  ",
                // then the text.
                return "\t" + getVerse() + ".  " + text;
        }

        @Override
        public String toSearchFormatString(String[] bookNames) {
                // bookNames is not used; the result is a tab, then chapter and verse such as "3:
                // 16.  ", then the text.
                return "\t" + getChapter() + ": " + getVerse() + ".  " + text;
        }

        @Override
        public Set<String> getWords(Case forCase) {
                // Uses Title's split pattern but has no null guard, so text must be set before
                // calling.
                switch (forCase) {
                        case LOWER:
                                return new HashSet<String> (Arrays.asList(text.toLowerCase().split("[\\s\\.,?!;:\\(\\)]+")));
                        case UPPER:
                                return new HashSet<String> (Arrays.asList(text.toUpperCase().split("[\\s\\.,?!;:\\(\\)]+")));
                        default:
                                return new HashSet<String> (Arrays.asList(text.split("[\\s\\.,?!;:\\(\\)]+")));
                }
        }

        /**
         * Returns a new two-element array with upSet first, so writing to it changes nothing until
         * it is passed back to setTagBlocks.
         */
        public long [] getTagBlocks() {
                return new long[] {upSet, downSet};
        }

        public void setTagBlocks(long [] tagBlocks) {
                // The array must hold exactly two values in the order getTagBlocks gives; any
                // other length throws before either field changes, and a null array fails on
                // .length.
                if (tagBlocks.length != 2) throw new IndexOutOfBoundsException();
                upSet = tagBlocks[0];
                downSet = tagBlocks[1];
        }
}
