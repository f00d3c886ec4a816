package sk.sysara.matej.bible.db.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import sk.sysara.matej.bible.core.data.BibleMap;

/**
 * Summary row for one set of cross references: its name, a serialized BibleMap of link counts, and
 * the total number of references.
 */
@DatabaseTable(tableName = CrossReferenceInfo.TABLE_NAME)
public class CrossReferenceInfo {

        public final static String TABLE_NAME = "crossReferenceInfo";

        public final static String COLUMN_ID = "id";
        public final static String COLUMN_NAME = "name";
        public final static String COLUMN_BIBLE_MAP = "bibleMap";
        public final static String COLUMN_NUMBER_REFERENCES = "numberReferences";
        /**
         * Identifikačné číslo riadku v DB.
         */
        @DatabaseField(generatedId = true, columnName = COLUMN_ID)
        private int id;
        /**
         * Názov modelu (použitý pre vytvorenie DB).
         */
        @DatabaseField(canBeNull = false, columnName = COLUMN_NAME)
        private String name;
        /**
         * Mapa obsahujúca informácie o prepojeniach tejto Biblie s ostatnými Bible (ekvivalent t.t.BibleMap).
         */
        @DatabaseField(canBeNull = false, columnName = COLUMN_BIBLE_MAP, dataType = DataType.SERIALIZABLE)
        private BibleMap bibleMap;
        /**
         * Počet odkazov uložených v tabuľke CrossReference.
         */
        @DatabaseField(canBeNull = false, columnName = COLUMN_NUMBER_REFERENCES)
        private int numberReferences;

        /**
         * ORM default, prázdny konštruktor triedy.
         */
        public CrossReferenceInfo() {
                // Both name and bibleMap are NOT NULL columns, so they must be set before this row
                // is stored.
                name = null;
                bibleMap = null;
        }

        /**
         * Konštruktor triedy.
         * @param name Názov referencií v DB.
         * @param bibleMap Mapa s počtom referencií medzi Bibliami.
         * @param numberReferences Počet všetkýchrefrerencií DB.
         */
        public CrossReferenceInfo(String name, BibleMap bibleMap, int numberReferences) {
                this.name = name;
                this.bibleMap = bibleMap;
                // Stored as given. Nothing here counts CrossReference rows, so the value is only
                // what was passed in.
                this.numberReferences = numberReferences;
        }

        /**
         * Vráti "substitučné" ID inštancie objektu v DB.
         * @return ID riadku v DB.
         */
        public int getId() {
                return id;
        }

        /**
         * Nastaví "substitučné" ID inštancie objektu do DB.
         * @param id ID riadku v DB.
         */
        public void setId(int id) {
                this.id = id;
        }

        /**
         * Vráti názov modelu (použitý pre vytvorenie DB).
         * @return názov modelu.
         */
        public String getName() {
                return name;
        }

        /**
         * Nastaví názov modelu (použitý pre vytvorenie DB).
         * @param name názov modelu.
         */
        public void setName(String name) {
                // A null name makes insert or update fail, since the column is NOT NULL.
                this.name = name;
        }

        /**
         * Vráti mapu obsahujúcu dáta o výskyte prepojení medzi Bíblimi.
         * @return BibleMap.
         */
        public BibleMap getBibleMap() {
                return bibleMap;
        }

        /**
         * Nastaví mapu obsahujúcu dáta o výskyte prepojení medzi Bíblimi.
         * @param bibleMap mapa.
         */
        public void setBibleMap(BibleMap bibleMap) {
                // The map is stored serialized, so later changes to this instance reach the
                // database only when the row is written again. Null fails on store.
                this.bibleMap = bibleMap;
        }

        /**
         * Počet odkazov uložených v DB.
         * @return Počet odkazov uložených v DB.
         */
        public int getNumberReferences() {
                return numberReferences;
        }

        /**
         * Počet odkazov uložených v DB.
         * @param numberReferences Počet odkazov uložených v DB.
         */
        public void setNumberReferences(int numberReferences) {
                // Not checked against the actual row count.
                this.numberReferences = numberReferences;
        }
}
