/*
 * Maps a section heading placed at a Bible position in the titles table, with the position as
 * primary key, so each position holds at most one title. Besides the book, chapter and verse
 * getters that decode the position, it sorts by position and serves search. toSearchFormatString
 * gives a labelled line, and getWords splits the text into a set of words for matching.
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

@DatabaseTable(tableName = Title.TABLE_NAME)
public class Title implements Comparable<Title>, Textual, SearchResult.SearchedItem {

        public static final String TABLE_NAME = "titles";

        public static final String COLUMN_TEXT = "text";
        public static final String COLUMN_POSITION = "position";


        @DatabaseField (columnName = COLUMN_TEXT, canBeNull = false)
        private String text;
        /**
         * Primary key as well as the encoded position, so two titles cannot share one position.
         */
        @DatabaseField (columnName = COLUMN_POSITION, id = true)
        private int position;    // Position.convertToInt(book, chapter, verse)

        public Title() {
        }

        @SuppressWarnings("unused")
        public Title(String text, int position) {
                this.position = position;
                this.text = text;
        }

        public Title(String text, int book, int chapter, int verse) {
                this(text, Position.convertToInt(book, chapter, verse));
        }

        public int getBook () {
                return Position.extractBook(position);
        }

        public int getChapter () {
                return Position.extractChapter(position);
        }

        public int getVerse () {
                return Position.extractVerse(position);
        }

        public String getText() {
                return text;
        }

        public void setText(String text) {
                this.text = text;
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

        @Override
        public int compareTo(Title another) {

                // Null sorts before every title, because this one is reported as larger.
                if (another == null) return 1;
                // Difference of encoded positions: 5 against 3 gives 2, so the title at 3 comes
                // first; only the sign of the result matters.
                return position - another.position;
        }

        @Override
        public String toString () {
                // Null text prints as an empty string instead of "null".
                return text == null ? "" : text;
        }

        @Override
        public String toSearchFormatString(String[] bookNames) {
                // Books count from 1, so book 1 reads bookNames[0]. For book 1, chapter 3, verse
                // 16 and name "Gn", the result is "Gn 3: 16" followed by a newline, a tab and the
                // text. With null bookNames the name prefix is dropped, and null text shows as
                // "null" here.
                return  (bookNames == null ? "" : bookNames[getBook() - 1] + " ") + getChapter() + ": " + getVerse()
                        + "\n\t" + text;
        }

        @Override
        public Set<String> getWords(Case forCase) {
                // Splits on runs of whitespace and the marks . , ? ! ; : ( ). For example, "(Amen)
                // so be it." in LOWER case gives {"", "amen", "so", "be", "it"}, where the empty
                // word comes from the leading bracket. Null text counts as empty and yields a set
                // holding only "".
                switch (forCase) {
                        case LOWER:
                                return new HashSet<String> (Arrays.asList((text == null ? "" : text).toLowerCase().split("[\\s\\.,?!;:\\(\\)]+")));
                        case UPPER:
                                return new HashSet<String> (Arrays.asList((text == null ? "" : text).toUpperCase().split("[\\s\\.,?!;:\\(\\)]+")));
                        default:
                                return new HashSet<String> (Arrays.asList((text == null ? "" : text).split("[\\s\\.,?!;:\\(\\)]+")));
                }
        }
}
