/*
 * Maps a note attached to a verse position in the note table: its text, colour, two ordering
 * numbers named index and order, and a flag for notes made by the user. The position uses
 * Position.convertToInt and is indexed for lookups by verse. The full constructor builds the
 * position from book, chapter and starting verse and always marks the note as not created by the
 * user; setCreatedByUser changes that afterwards.
 */
package sk.sysara.matej.bible.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import sk.sysara.matej.bible.core.data.Position;

@DatabaseTable(tableName = Note.TABLE_NAME)
public class Note {

        public final static String TABLE_NAME   = "note";

        public final static String COLUMN_POSITION    = "position";
        public final static String COLUMN_INDEX       = "index";
        public final static String COLUMN_ORDER       = "order";
        public final static String COLUMN_TEXT        = "text";
        public final static String COLUMN_COLOR       = "color";
        public final static String COLUMN_CREATED_BY_USER   = "createdByUser";

        /**
         * Indexed so notes can be found by verse; several notes may share one position, since no
         * column here is unique or an id.
         */
        @DatabaseField (columnName = COLUMN_POSITION, canBeNull = false, index = true)
        private int position;
        @DatabaseField (columnName = COLUMN_INDEX, canBeNull = false)
        private int index;
        /**
         * Kept as a short, so values run only from -32768 to 32767.
         */
        @DatabaseField (columnName = COLUMN_ORDER, canBeNull = false)
        private short order;
        /**
         * Declared non-null, so text needs a value before the row is stored.
         */
        @DatabaseField (columnName = COLUMN_TEXT, canBeNull = false)
        private String text;
        @DatabaseField (columnName = COLUMN_COLOR, canBeNull = false)
        private int color;
        @DatabaseField (columnName = COLUMN_CREATED_BY_USER, canBeNull = false)
        private boolean createdByUser;

        /**
         * No-argument constructor for ORMLite, which fills the fields from a row; until then every
         * field keeps its Java default.
         */
        public Note() {
                // pre ORM
        }

        public Note(final int book, final int chapter, final int versefrom, final int index,
                    final short order, final String text, final int color) {
                // Only the first verse goes into the position; no end verse is kept.
                this.position = Position.convertToInt(book, chapter, versefrom);
                this.index = index;
                this.order = order;
                this.text = text;
                this.color = color;
                this.createdByUser = false;
        }

        public int getPosition() {
                return position;
        }

        public void setPosition(final int position) {
                this.position = position;
        }

        public int getIndex() {
                return index;
        }

        public void setIndex(final int index) {
                this.index = index;
        }

        public short getOrder() {
                return order;
        }

        public void setOrder(final short order) {
                this.order = order;
        }

        public String getText() {
                return text;
        }

        public void setText(final String text) {
                this.text = text;
        }

        public int getColor() {
                return color;
        }

        public void setColor(final int color) {
                this.color = color;
        }

        public boolean isCreatedByUser() {
                return createdByUser;
        }

        public void setCreatedByUser(final boolean createdByUser) {
                this.createdByUser = createdByUser;
        }
}
