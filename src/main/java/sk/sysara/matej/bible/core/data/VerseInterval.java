package sk.sysara.matej.bible.core.data;

import java.util.ArrayList;
import java.util.List;

import sk.sysara.matej.bible.db.model.Verse;

/**
 * A run of verses from a start to an end position, with the verses loaded for it. The verse list
 * is never null and is changed in place by its users.
 */
public class VerseInterval {

	private Position startPosition;
	private Position endPosition;
	private final List<Verse> verse = new ArrayList<Verse>();

	public VerseInterval() {
		super();
	}

	/**
	 * Sets the fields directly, so subclasses that override the setters are not called before
	 * they are initialised.
	 */
	public VerseInterval(Position startPosition, Position endPosition) {
		super();
		this.startPosition = startPosition;
		this.endPosition = endPosition;
	}

	public Position getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(Position startPosition) {
		this.startPosition = startPosition;
	}

	public Position getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(Position endPosition) {
		this.endPosition = endPosition;
	}

	/**
	 * Returns the internal list, so changes made through it affect this interval.
	 */
	public List<Verse> getVerse() {
		return verse;
	}

}
