/*
 * Holds the notes attached to one verse as a serializable container: the verse position and text
 * plus a list of ENote items. toNotes turns the container back into Note objects, giving every
 * note the container's position.
 */
package sk.sysara.matej.bible.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import sk.sysara.matej.bible.db.model.Note;

/**
 * Simple container for notes to verse.
 *
 */
public class ENotes implements Serializable {

	// -------------------------------------------------------------------------
	// CONSTANTS
	// -------------------------------------------------------------------------
	
	/** Serial version uid. */
	private static final long serialVersionUID = 1L;
	
	// -------------------------------------------------------------------------
	// INSTANCE VARIABLES
	// -------------------------------------------------------------------------
	
	/** Position to which notes belongs. */
	private int position;
	
	/** Verse text on which note is typically added. */
	private String verseText;
	
	/** array of note object in verse. */
	private ArrayList<ENote> notes = null;
	
	// -------------------------------------------------------------------------
	// METHODS
	// -------------------------------------------------------------------------
	
	public int getPosition() {
		return position;
	}
	public void setPosition( int position ) {
		this.position = position;
	}
	
	public String getVerseText() {
		return verseText;
	}
	public void setVerseText( String verseText ) {
		this.verseText = verseText;
	}
	
	public ArrayList<ENote> getNotes() {
		return notes;
	}
	public void setNotes( ArrayList<ENote> notes ) {
		this.notes = notes;		
	}
	
	/**
	 * Requires notes to be set, because the list is sized from notes.size(); with an empty list it
	 * returns an empty list.
	 */
	public List<Note> toNotes( boolean finalCreatedByUser ) {
		final List<Note> list = new ArrayList<>( notes.size() );
		
		for( ENote n : notes ) {
			final Note note = new Note();
			// ENote carries no position, so each note takes the container's position.
			note.setPosition( position );
			note.setIndex( n.getIndex() );
			note.setOrder( n.getOrder() );
			note.setText( n.getText() );
			note.setColor( n.getColor() );
			// The flag is an OR: passing true marks every note as user-created, while false keeps
			// each note's own flag, so false || true gives true.
			note.setCreatedByUser( n.isCreatedByUser() || finalCreatedByUser );
			
			list.add( note );
		}
		
		return list;
	}
	
}
