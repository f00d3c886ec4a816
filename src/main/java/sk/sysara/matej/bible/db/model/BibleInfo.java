/*
 * Describes one installed Bible translation as a row of the bibleinfo table: display data, the
 * name of its own database, flags for open state, storage and comparison, and the reading
 * position. The position is kept as one int made by Position.convertToInt. The extra getters and
 * setters turn that int into a Position object, or into its book, chapter and verse parts, through
 * Position's static helpers. Both constructors start the position at book 1, chapter 1, verse 1.
 */
package sk.sysara.matej.bible.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import sk.sysara.matej.bible.core.data.Position;

@DatabaseTable(tableName = BibleInfo.TABLE_NAME)
public class BibleInfo {
        /**
         * Table and column names are public so queries elsewhere can name columns without
         * repeating the strings; changing one renames the column in the schema that ORMLite
         * builds.
         */
        public final static String TABLE_NAME = "bibleinfo";

        public final static String COLUMN_ID = "id";
        public final static String COLUMN_NAME = "name";
        public final static String COLUMN_DESCRIPTION = "description";
        public final static String COLUMN_LANGUAGE = "language";
        public final static String COLUMN_POSITION = "actualPosition";
        public final static String COLUMN_DB_NAME = "dbName";
        public final static String COLUMN_OPEN = "open";
        public final static String COLUMN_EXTERNAL_STORAGE = "externalMemory";
        public final static String COLUMN_DATA_FOLDER_PATH = "dataFolderPath";   //relatívna cesta k prednastaveným datam..
        public final static String COLUMN_DOWNLOAD_TOKEN = "downloadToken";
        public final static String COLUMN_COMPARABLE = "comparable";

        /**
         * Filled in by the database on insert; a new object keeps 0 here until it is saved.
         */
        @DatabaseField(generatedId = true, columnName = COLUMN_ID)
        private int id;
        @DatabaseField(columnName = COLUMN_NAME)
        private String name;
        @DatabaseField(columnName = COLUMN_DESCRIPTION)
        private String description;
        @DatabaseField(columnName = COLUMN_LANGUAGE)
        private String language;
        /**
         * Reading position in Position's int encoding; declared non-null, and both constructors
         * seed it so a new record always has a value.
         */
        @DatabaseField(canBeNull = false, columnName = COLUMN_POSITION)
        private int actualPosition;
        /**
         * Names the translation's own database; the column is unique, so inserting a second row
         * with the same dbName fails.
         */
        @DatabaseField(canBeNull = false, unique = true, columnName = COLUMN_DB_NAME)
        private String dbName;
        @DatabaseField (canBeNull = false, columnName = COLUMN_OPEN)
        private boolean open;
        @DatabaseField (canBeNull = false, columnName = COLUMN_EXTERNAL_STORAGE)
        private boolean externalMemory;
        @DatabaseField(columnName = COLUMN_DATA_FOLDER_PATH)
        private String dataFolderPath = null;
        @DatabaseField(columnName = COLUMN_DOWNLOAD_TOKEN)
        private String downloadToken = null;
        /**
         * Starts as true for every new object; a loaded row then overwrites it with the stored
         * value.
         */
        @DatabaseField(canBeNull = false, columnName = COLUMN_COMPARABLE)
        private boolean comparable = true;

        /**
         * Used by ORMLite when loading rows; the values read from the row then replace these
         * defaults.
         */
        public BibleInfo () {
                actualPosition = Position.convertToInt(1, 1, 1);
        }
        /**
         * Starts a closed, comparable record on internal storage with no description, data folder
         * or download token; language and id stay unset until set or saved.
         */
        public BibleInfo (final String name, final String dbName) {
                this.name = name; description = null;
                this.dbName = dbName; open = false; externalMemory = false;
                dataFolderPath = null; comparable = true;
                actualPosition = Position.convertToInt(1, 1, 1);
        }

        public int getId() {
                return id;
        }

        public void setId(int id) {
                this.id = id;
        }

        public String getName() {
                return name;
        }

        public void setName(String name) {
                this.name = name;
        }

        public String getDescription() {
                return description;
        }

        public void setDescription(String description) {
                this.description = description;
        }

        public String getLanguage() {
                return language;
        }

        public void setLanguage(String language) {
                this.language = language;
        }

        public String getDbName() {
                return dbName;
        }

        public void setDbName(String dbName) {
                this.dbName = dbName;
        }

        public int getActualPosition() {
                return actualPosition;
        }

        public void setActualPosition(int actualPosition) {
                this.actualPosition = actualPosition;
        }

        public boolean isOpen() {
                return  open;
        }

        public void setOpen(boolean open) {
                this.open = open;
        }

        public boolean isExternalMemory() {
                return externalMemory;
        }

        public void setExternalMemory(boolean externalMemory) {
                this.externalMemory = externalMemory;
        }

        public String getDataFolderPath() {
                return dataFolderPath;
        }

        public void setDataFolderPath(String dataFolderPath) {
                this.dataFolderPath = dataFolderPath;
        }

        public String getDownloadToken() {
                return downloadToken;
        }

        public void setDownloadToken(String downloadToken) {
                this.downloadToken = downloadToken;
        }

        public boolean isComparable() {
                return comparable;
        }

        public void setComparable(boolean comparable) {
                this.comparable = comparable;
        }

        /**
         * Returns a new Position on each call, so changing it does not touch this record; pass it
         * to setActualPositionObj to store a change.
         */
        public Position getActualPositionObj () {
                return new Position(actualPosition);
        }

        public void setActualPositionObj (final Position position) {
                // The position must not be null; only its int form is kept.
                actualPosition = position.asInt();
        }

        /**
         * Each part is decoded from the stored int on every call, so the book, chapter and verse
         * getters always follow the latest setActualPosition.
         */
        public int getActualPositionBook () {
                return Position.extractBook(actualPosition);
        }

        public int getActualPositionChapter () {
                return Position.extractChapter(actualPosition);
        }

        public int getActualPositionVerse () {
                return Position.extractVerse(actualPosition);
        }
}
