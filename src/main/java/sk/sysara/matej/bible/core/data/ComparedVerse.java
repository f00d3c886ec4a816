/*
 * Immutable pairing of one verse with the translation it came from: readable and database names,
 * language and that translation's BibleMap. The reference string uses full book names and is empty
 * when either the map or the verse is missing.
 */
package sk.sysara.matej.bible.core.data;

import sk.sysara.matej.bible.db.model.Verse;

public class ComparedVerse {

	private final String bibleReadableName;
	private final String bibleDbName;
	private final String language;
	private final BibleMap bibleMap;
	private final Verse verse;
	public ComparedVerse(String bibleReadableName, String bibleDbName, String language, BibleMap bibleMap, Verse verse) {
		this.bibleReadableName = bibleReadableName;
		this.bibleDbName = bibleDbName;
		this.language = language;
		this.bibleMap = bibleMap;
		this.verse = verse;
	}
	public String getBibleDbName() {
		return bibleDbName;
	}
	public String getBibleReadableName() {
		return bibleReadableName;
	}
	public String getLanguage() {
		return language;
	}
	public BibleMap getBibleMap() {
		return bibleMap;
	}
	public Verse getVerse() {
		return verse;
	}
	public String getReferenceString() {
		return (this.bibleMap != null && this.verse != null) ? this.bibleMap.getReferenceString(verse.getPositionObj(), false) : "";
	}
	
}
