package sk.sysara.matej.bible.export;

import java.io.Serializable;

import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.db.model.Title;

/**
 * Class representing exportable title.
 *
 */
public class ETitle implements Serializable {

	// -------------------------------------------------------------------------
	// CONSTANTS
	// -------------------------------------------------------------------------
	
	/** serial version UID. */
	private static final long serialVersionUID = 1L;
	
	// -------------------------------------------------------------------------
	// INSTANCE VARIABLES
	// -------------------------------------------------------------------------
	
	/** Position of title (book, chapter and verse). */
	private int position;
	
	/** Text of title. */
	private String text;
	
	// -------------------------------------------------------------------------
	// STATIC METHODS
	// -------------------------------------------------------------------------
	
	/**
	 * Static method that convert {@link Title} to {@link ETitle}.
	 * 
	 * @param title title to convert
	 * @return converted title
	 */
	public static ETitle toETitle( Title title ) {
		// The text comes first and the position second, matching the constructor order.
		return new ETitle( title.getText(), title.getPosition() );
	}
	
	// -------------------------------------------------------------------------
	// METHODS
	// -------------------------------------------------------------------------
	
	public ETitle() {
		// public constructor
	}
	
	public ETitle( String text, int pos ) {
		this.text = text;
		this.position = pos;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText( String text ) {
		this.text = text;
	}
	
	/**
	 * The book, chapter and verse getters decode the single packed position int through Position.
	 */
	public int getBook() {
		return Position.extractBook( position );
	}
	
	public int getChapter() {
		return Position.extractChapter( position );
	}
	
	public int getVerse() {
		return Position.extractVerse( position );
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition( int position ) {
		this.position = position;
	}
	
	/**
	 * Convert this {@code ETitle} to {@link Title} instance.
	 * 
	 * @return new instance of {@link Title}
	 */
	public Title toTitle() {
		// A new Title is built from the text and the packed position; nothing else is carried
		// over.
		return new Title( text, position );
	}
}
