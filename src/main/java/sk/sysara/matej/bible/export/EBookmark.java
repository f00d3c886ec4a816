package sk.sysara.matej.bible.export;

import java.io.Serializable;
import java.util.Date;

import sk.sysara.matej.bible.db.model.Bookmark;

/**
 * Class representing exportable bookmark.
 *
 */
public class EBookmark implements Serializable {

	// -------------------------------------------------------------------------
	// CONSTANTS
	// -------------------------------------------------------------------------
	
	/** serial version UID. */
	private static final long serialVersionUID = 1L;
	
	// -------------------------------------------------------------------------
	// INSTANCE VARIABLES
	// -------------------------------------------------------------------------
	
	/** Position of bookmark (book, chapter and verse). */
	private int position;
	
	/** Name of bookmark, may be null. */
	private String name;
	
	/** Description of bookmark, may be null. */
	private String description;
	
	/** Date when the bookmark was put. */
	private Date date;
	
	// -------------------------------------------------------------------------
	// STATIC METHODS
	// -------------------------------------------------------------------------
	
	/**
	 * Static method that convert {@link Bookmark} to {@link EBookmark}.
	 * 
	 * @param bookmark bookmark to convert
	 * @return converted bookmark
	 */
	public static EBookmark toEBookmark( Bookmark bookmark ) {
		return new EBookmark( bookmark.getName(), bookmark.getDescription(), bookmark.getPosition(), bookmark.getDate() );
	}
	
	// -------------------------------------------------------------------------
	// METHODS
	// -------------------------------------------------------------------------
	
	public EBookmark( String name, String description, int position, Date date ) {
		this.name = name;
		this.description = description;
		this.position = position;
		this.date = date;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition( int position ) {
		this.position = position;
	}
	
	/**
	 * Convert this {@code EBookmark} to {@link Bookmark} instance.
	 * 
	 * @return new instance of {@link Bookmark}, with id 0 so that it is created as a new row
	 */
	public Bookmark toBookmark() {
		return new Bookmark( name, description, position, date );
	}
}
