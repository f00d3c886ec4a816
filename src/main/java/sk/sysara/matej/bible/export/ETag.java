package sk.sysara.matej.bible.export;

import java.io.Serializable;
import java.util.ArrayList;

import sk.sysara.matej.bible.core.data.Tag;

public class ETag implements Serializable {

	// -------------------------------------------------------------------------
    // CONSTANTS
    // -------------------------------------------------------------------------
	
	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = 1L;
	
	// -------------------------------------------------------------------------
    // INSTANCE VARIABLES
    // -------------------------------------------------------------------------
	
	/**
	 * Name of tag.
	 */
	private String name = null;
	
	/**
	 * Description of tag.
	 */
	private String description = null;
	
	/**
	 * Color of tag. Not only text color, but also color in note and tag list.
	 */
	private int color;
	
	/**
	 * Positions of tag.
	 */
	private ArrayList<Integer> positions = null;
	
	// -------------------------------------------------------------------------
    // METHODS
    // -------------------------------------------------------------------------
	
	public ETag() {
		// empty constructor
	}
	
	/**
	 * The positions list stays null until setPositions is called.
	 */
	public ETag( String name, String desc, int color ) {
		this.name = name;
		this.description = desc;
		this.color = color;
	}
	
	/**
	 * Creates new instance of {@link ETag} according to {@link Tag} object.
	 * 
	 * @param tag tag defined in application
	 * @return new instance of ETag.
	 */
	public static ETag toETag( Tag tag ) {
		// Only name, description and color are taken from the tag, so positions are left null.
		return new ETag( tag.getName(), tag.getDescription(), tag.getColor() );
	}
	
	public String getName() {
		return name;
	}
	
	public void setName( String name ) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription( String description ) {
		this.description = description;
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor( int color ) {
		this.color = color;
	}
	
	public ArrayList<Integer> getPositions() {
		return positions;
	}

	/**
	 * Returns this so the call can be chained after toETag. The list is stored as given, not
	 * copied.
	 */
	public ETag setPositions( ArrayList<Integer> positions ) {
		this.positions = positions;
		return this;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object o ) {
		// Positions take no part in equality; only color, name and description count.
		if( !( o instanceof ETag ) )
			return false;
		
		final ETag tag = (ETag) o;
		return color == tag.color &&
				( name == null ? tag.name == null : name.equals( tag.name ) ) &&
				( description == null ? tag.description == null : description.equals( tag.description ) );
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// This hash uses the same three fields as equals. For example, color 1 with a null name
		// and description gives ((5*83+1)*83)*83 = 2865824.
		int hash = 5;
		hash = 83 * hash + this.color;
		hash = 83 * hash + ( this.name != null ? this.name.hashCode() : 0 );
		hash = 83 * hash + ( this.description != null ? this.description.hashCode() : 0 );
		return hash;
	}
}
