/*
 * Groups a list of selected verses into runs of consecutive verses and formats those runs as verse
 * text, references or both. getIntervals builds the VerseIntervals by asking BibleMap for each
 * verse's successor, and the convert methods pass every interval to getTextString and
 * getReferenceString. addReferenceShort is three-valued: null leaves the reference out, while true
 * or false is passed on as allBooks to BibleMap.getReferenceString.
 */
package sk.sysara.matej.bible.core;

import java.util.ArrayList;
import java.util.List;

import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.data.VerseInterval;
import sk.sysara.matej.bible.db.model.Verse;

public class SelectionUtil {
	/**
	 * Null inputs give null and an empty selection gives an empty list. The selection is read in
	 * list order, for example 3:16, 3:17, 3:19 gives the runs 3:16–3:17 and 3:19.
	 */
	public List<VerseInterval> getIntervals(List<Verse> selection, BibleMap bibleMap) {
		if (selection == null || bibleMap == null) {
			return null;
		}
		List<VerseInterval> intervals = new ArrayList<>();
		if (selection.isEmpty()) {
			return intervals;
		}
		VerseInterval interval = new VerseInterval();
		interval.setStartPosition(selection.get(0).getPositionObj());
		interval.getVerse().add(selection.get(0));
		interval.setEndPosition(selection.get(0).getPositionObj());
		Position curPos;
		Position lastPos;
		for (int i = 1; i < selection.size(); i++) {
			lastPos = selection.get(i-1).getPositionObj();
			curPos = selection.get(i).getPositionObj();
			// The chapter check keeps each interval inside one chapter, even when the next verse
			// position would continue into the following chapter.
			if (lastPos.getChapter() == curPos.getChapter() &&
					bibleMap.getNextVersePosition(lastPos).equals(curPos)) {
				interval.setEndPosition(curPos);
				interval.getVerse().add(selection.get(i));
			} else {
				intervals.add(interval);
				interval = new VerseInterval();
				interval.setStartPosition(curPos);
				interval.getVerse().add(selection.get(i));
				interval.setEndPosition(curPos);
			}
		}
		intervals.add(interval);
		return intervals;
	}

	/**
	 * Wraps the single verse in a one-element interval that starts and ends at the given position,
	 * then reuses the interval formatter.
	 */
	public String convertToString(Verse verse,
								  Position position,
								  BibleMap bibleMap,
								  boolean addText,
								  Boolean addReferenceShort) {
		List<VerseInterval> intervals = new ArrayList<>();
		VerseInterval verseInterval = new VerseInterval(position, position);
		verseInterval.getVerse().add(verse);
		intervals.add(verseInterval);
		return convertIntervalsToString(intervals, bibleMap, addText, addReferenceShort);
	}

	public String convertSelectionToString(List<Verse> selection,
								  BibleMap bibleMap,
								  boolean addText,
								  Boolean addReferenceShort) {
		List<VerseInterval> intervals = this.getIntervals(selection, bibleMap);
		return convertIntervalsToString(intervals, bibleMap, addText, addReferenceShort);
	}

	public <VI extends VerseInterval> String convertIntervalsToString(List<VI> intervals,
															BibleMap bibleMap,
															boolean addText,
															Boolean addReferenceShort) {
		if (intervals == null || bibleMap == null) {
			return null;
		}
		// When neither text nor reference is requested, the result is an empty string.
		if (!addText && addReferenceShort == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < intervals.size(); i++) {
			// Entries are separated by a blank line when both text and reference are shown, by one
			// newline when only the reference is shown, and not at all when only text is shown.
			if (i != 0) {
				if (addText && addReferenceShort != null) {
					sb.append("\n\n");
				} else if (addReferenceShort != null) {
					sb.append("\n");
				}
			}
			if (addText) {
				// The four-space indent is also used as the separator between verses inside one
				// interval.
				sb.append("    ");
				sb.append(getTextString(intervals.get(i), "    ", true));
			}
			// The result looks like "    text (reference)", with the reference in parentheses
			// after the text.
			if (addText && addReferenceShort != null) {
				sb.append(" (");
			}
			if (addReferenceShort != null) {
				sb.append(getReferenceString(intervals.get(i),
						bibleMap, addReferenceShort));
			}
			if (addText && addReferenceShort != null) {
				sb.append(")");
			}
		}
		return sb.toString();
	}

	/**
	 * Produces one string per interval, each with the optional prefix and no separators between
	 * entries. It returns an empty array when nothing is requested.
	 */
	public <VI extends VerseInterval> String[] convertIntervalsToStrings(List<VI> intervals,
																	BibleMap bibleMap,
																	String textPrefix,
																	boolean addText,
																	boolean addVerseNumber,
																	String verseSeparator,
																	Boolean addReferenceShort) {
		if (intervals == null || bibleMap == null) {
			return null;
		}
		if (!addText && addReferenceShort == null) {
			return new String[0];
		}
		String[] strs = new String[intervals.size()];
		for (int i = 0; i < intervals.size(); i++) {
			StringBuilder sb = new StringBuilder();
			if (textPrefix != null) {
				sb.append(textPrefix);
			}
			if (addText) {
				sb.append(getTextString(intervals.get(i),
						verseSeparator, addVerseNumber));
			}
			if (addText && addReferenceShort != null) {
				sb.append(" (");
			}
			if (addReferenceShort != null) {
				sb.append(getReferenceString(intervals.get(i),
						bibleMap, addReferenceShort));
			}
			if (addText && addReferenceShort != null) {
				sb.append(")");
			}
			strs[i] = sb.toString();
		}
		return strs;
	}

	public <VI extends VerseInterval> String getTextString(VI interval, String verseSeparator, boolean addVerseNumber) {
		if (interval == null) {
			return null;
		}
		return getTextString(interval.getVerse(), verseSeparator, addVerseNumber);
	}

	public String getTextString(List<Verse> verses,
								String separator,
								boolean addVerseNumber) {
		if (verses == null) {
			return null;
		}
		// Verse numbers are written only when more than one verse is joined, for example "16.
		// text" then the separator then "17. text". A single verse is shown bare.
		addVerseNumber = addVerseNumber && verses.size() > 1;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < verses.size(); i++) {
			if (i > 0 && separator != null) {
				sb.append(separator);
			}
			if (addVerseNumber) {
				sb.append(verses.get(i).getVerse());
				sb.append(". ");
			}
			sb.append(verses.get(i).getText());
		}
		return sb.toString();
	}

	/**
	 * allBooks is passed straight to BibleMap together with the interval's start and end
	 * positions.
	 */
	public <VI extends VerseInterval> String getReferenceString(VI interval, BibleMap bibleMap, boolean allBooks) {
		if (interval == null || bibleMap == null) {
			return null;
		}
		return bibleMap.getReferenceString(
				interval.getStartPosition(),
				interval.getEndPosition(),
				allBooks);
	}
}
