/*
 * Stores one cross reference: a source verse pointing to a destination verse range, with a byte
 * weight, and all positions encoded by Position.convertToInt. The three-argument constructor makes
 * a one-verse range by using the same position for begin and end. equals and hashCode compare all
 * four fields, while the table's unique combination covers only src, destBegin and destEnd.
 */
package sk.sysara.matej.bible.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CrossReference.TABLE_NAME)
public class CrossReference {

        public static final String TABLE_NAME = "crossReference";

        public static final String COLUMN_SRC = "src";
        public static final String COLUMN_DEST_BEGIN = "destBegin";
        public static final String COLUMN_DEST_END = "destEnd";
        public static final String COLUMN_WEIGHT = "weight";

        /**
         * Indexed so lookups by source verse avoid a full scan; together with the two destination
         * columns it forms a unique combination, so one source cannot hold the same range twice,
         * even with a different weight.
         */
        @DatabaseField(columnName = COLUMN_SRC, canBeNull = false, uniqueCombo = true, index = true)
        private int src;            // src = Position.convertToInt(book, chapter, verse)
        @DatabaseField(columnName = COLUMN_DEST_BEGIN, canBeNull = false, uniqueCombo = true)
        private int destBegin;      // dest = Position.convertToInt(book, chapter, verse)
        @DatabaseField(columnName = COLUMN_DEST_END, canBeNull = false, uniqueCombo = true)
        private int destEnd;        // dest = Position.convertToInt(book, chapter, verse)
        @DatabaseField(columnName = COLUMN_WEIGHT, canBeNull = false)
        private byte weight;

        public CrossReference() {}

        public CrossReference(int src, int dest, byte weight) {
                // A single destination verse is a range whose begin and end are equal.
                this(src, dest, dest, weight);
        }

        public CrossReference(final int src, final int destBegin, final int destEnd, final byte weight) {
                this.src = src;
                this.destBegin = destBegin;
                this.destEnd = destEnd;
                this.weight = weight;
        }

        public int getSrc() {
                return src;
        }

        public void setSrc(int src) {
                this.src = src;
        }

        public int getDestBegin() {
                return destBegin;
        }

        public void setDestBegin(int dest) {
                this.destBegin = dest;
        }

        public int getDestEnd() {
                return destEnd;
        }

        public void setDestEnd(int dest) {
                this.destEnd = dest;
        }

        public byte getWeight() {
                return weight;
        }

        public void setWeight(byte weight) {
                this.weight = weight;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object obj) {
                // instanceof also rejects null, so equals(null) returns false.
                if (!(obj instanceof CrossReference))
                        return false;
                CrossReference that = (CrossReference) obj;
                // Weight takes part here although the unique key leaves it out, so two objects
                // with the same row key but different weights are unequal in Java.
                return this.src == that.src
                        && this.destBegin == that.destBegin
                        && this.destEnd == that.destEnd
                        && this.weight == that.weight;
        }

        @Override
        public int hashCode() {
                // The seed 7 times 31 gives 217, then each field is folded in with factor 31. For
                // all zeros and weight 1 the result is 31*31*31*217 + 1 = 6464648. Large positions
                // overflow int and wrap around.
                int hash = 31   * (31        * (31       * (217 + this.src)
                                             + this.destBegin)
                                             + this.destEnd)
                                             + this.weight;
                return hash;
        }
}
