package sk.sysara.matej.bible.core.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import sk.sysara.matej.bible.base.widget.support.Textual;

/**
 * Represents one tag. This is basic unit of the {@link TagManager}. {@link Tag} contain
 * information like name, color or description.
 *
 */
public class Tag implements Serializable, Comparable<Tag>, Textual {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Unique ID of this tag.
	 */
	private final int idTag;
	
	/**
	 * Name of this tag.
	 */
	private String name;
	
	/**
	 * Description of this tag.
	 */
	private String description;
	
	/**
	 * Color of this tag.
	 */
	private int color;
	
	/**
	 * Status of tag. {@code true} if tag is active, {@code false} otherwise.
	 */
	private boolean active;
	
	/**
	 * Status of tag. {@code true} if tag is defragmented, {@code false} otherwise.
	 */
	private boolean defragmented;
	
	/**
	 * Basic constructor.
	 * 
	 * @param idTag ID of this tag.
	 * @param name Name of this tag.
	 * @param description Description of this tag.
	 * @param color Color of this tag.
	 * 		
	 */
	public Tag(int idTag, String name, String description, int color) {
		this.idTag = idTag;
		this.name = name;
		this.description = description;
		this.color = color;
		// A new tag starts inactive but defragmented, so createNewTag can claim it at once.
		this.active = false ;
		this.defragmented = true ;
	}

	/**
	 * Get name of this tag.
	 * 
	 * @return Name of this tag.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set name of this tag.
	 * 
	 * @param name New name of this tag.
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * Get description of this tag.
	 * 
	 * @return Description of this tag.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set description of this tag.
	 * 
	 * @param description New description of this tag.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get color of this tag.
	 * 
	 * @return Color of this tag.
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Set color of this tag.
	 * 
	 * @param color New color of this tag.
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Get ID of this tag.
	 * 
	 * @return ID of this tag.
	 */
	public int getIdTag() {
		return idTag;
	}
	
	/**
	 * Is this tag active?
	 * 
	 * @return {@code true} if this tag is active, {@code false} otherwise.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Change activity status of this tag.
	 * 
	 * @param active New activity status. Use {@code true} for activate this tag, {@code false} for deactivate this tag.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Is this tag defragmenated?
	 * @return {@code true} if this tag is defragmenated, {@code false} otherwise.
	 */
	public boolean isDefragmented() {
		return defragmented;
	}

	/**
	 * Change defragmentation status of this tag.
	 * @param defragmented New defragmentation status. Use {@code true} for defragmented this tag, {@code false} otherwise.
	 */
	public void setDefragmented(boolean defragmented) {
		this.defragmented = defragmented;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Tag t2) {
		// Orders by name ignoring case, then by description ignoring case. Both tags need a
		// non-null name, and a non-null description when the names tie.
		int r = name.compareToIgnoreCase(t2.getName());
		if(r == 0){
			return description.compareToIgnoreCase(t2.getDescription());
		}
		return r;
	}
	
	/**
	 * Gets name and description of this tag.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		StringBuilder result = new StringBuilder("");
		result.append(name == null ? "" : name);
		result.append(description != null ? " "+description : "");
		// Trimming removes the leading space left when name is null. For example, name null and
		// description "x" gives " x", which becomes "x".
		return result.toString().trim();
	}

	/**
	 * Returns set of words from name and description of this tag.
	 * 
	 * @return A set of words.
	 */
	public Set<String> getWords() {
		StringBuilder result = new StringBuilder("");
		result.append(name == null ? "" : name);
		result.append(description != null ? " "+description : "");
		// Splits on runs of whitespace and the listed punctuation. A leading separator still
		// yields an empty first word, so name null with description "a b" gives {"", "a", "b"},
		// and empty text gives {""}.
		String [] words = result.toString().split("[\\s\\.,?!;:\\(\\)]+");
		return new HashSet<String>(Arrays.asList(words));
	}

	/**
	 * Returns set of words in lower or upper case. This depends on {@link Case} parameter.
	 * 
	 * @param c Type of case of words.
	 * 
	 * @return A set of words in lower or upper case.
	 */
	@Override
	public Set<String> getWords(Case c) {
		StringBuilder result = new StringBuilder("");
		result.append(name == null ? "" : name);
		result.append(description != null ? " "+description : "");
		String value = result.toString();
		// Any Case other than LOWER or UPPER keeps the original letters. Both conversions use the
		// default locale.
		switch(c){
		case LOWER:{value = value.toLowerCase();break;}
		case UPPER:{value = value.toUpperCase();break;}
		default:break;
		}
		// Same split as getWords(), so the same empty-word edge cases apply.
		String [] words = value.split("[\\s\\.,?!;:\\(\\)]+");
		return new HashSet<String>(Arrays.asList(words));
	}
	
}
