package sk.sysara.matej.bible.export;

import java.io.Serializable;

import sk.sysara.matej.bible.db.model.Note;

/**
 * Simple class representing note with color and text.
 *
 */
public class ENote implements Serializable {

	// -------------------------------------------------------------------------
	// CONSTANT
	// -------------------------------------------------------------------------
	
	/** Serial version. */
	private static final long serialVersionUID = 1L;
	
	// -------------------------------------------------------------------------
	// INSTANCE VARIBALES
	// -------------------------------------------------------------------------
	
	/** Index of note. See {@link Note#getIndex()}. */
	private int index;
	
	/** Order number of note. See {@link Note#getOrder()}. */
	private short order;
	
	/** Text of user note. */
	private String text;
	
	/** Color of note. */
	private int color;
	
	/** True, if note was created by user. Boolean value. */
	private boolean createdByUser;
	
	// -------------------------------------------------------------------------
	// STATIC METHODS
	// -------------------------------------------------------------------------
	
	public static ENote toENote( Note note ) {
		// Field-by-field copy. A null note causes a NullPointerException.
		final ENote eNote = new ENote();
		eNote.setIndex( note.getIndex() );
		// Order stays a short on both sides, so its range is unchanged.
		eNote.setOrder( note.getOrder() );
		eNote.setText( note.getText() );
		eNote.setColor( note.getColor() );
		// The flag is copied as it is. ENotes.toNotes may later force it to true.
		eNote.setCreatedByUser( note.isCreatedByUser() );
		
		return eNote;
	}

	// -------------------------------------------------------------------------
	// METHODS
	// -------------------------------------------------------------------------
	
	public int getIndex()
	{
		return index;
	}

	public void setIndex( int index )
	{
		this.index = index;
	}

	public short getOrder()
	{
		return order;
	}

	public void setOrder( short order )
	{
		this.order = order;
	}

	public String getText()
	{
		return text;
	}

	public void setText( String text )
	{
		this.text = text;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor( int color )
	{
		this.color = color;
	}

	/**
	 * @return the createdByUser
	 */
	public boolean isCreatedByUser() {
		return createdByUser;
	}

	/**
	 * @param createdByUser the createdByUser to set
	 */
	public void setCreatedByUser(boolean createdByUser) {
		this.createdByUser = createdByUser;
	}
	
}
