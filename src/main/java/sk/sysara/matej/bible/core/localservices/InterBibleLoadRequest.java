package sk.sysara.matej.bible.core.localservices;

import sk.sysara.matej.bible.core.BibleApplication;

/**
 * Parameters of one comparison load, sent to the service with id 3. A null bible name means the
 * request is not started.
 */
public class InterBibleLoadRequest extends ServiceRequest {

	private String bibleDbName = null;
	private int position;
	/**
	 * Number of verses to move from position, passed to BibleMap.getPosition.
	 */
	private int offset;

	public InterBibleLoadRequest(String bibleDbName, int position, int offset) {
		super(BibleApplication.SERVICE_INTER_BIBLE_LOAD);
		this.bibleDbName = bibleDbName;
		this.position = position;
		this.offset = offset;
	}

	public String getBibleDbName() {
		return bibleDbName;
	}

	public int getPosition() {
		return position;
	}

	public int getOffset() {
		return offset;
	}

}
