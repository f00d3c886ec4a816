package sk.sysara.matej.bible.core.data;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manage list of tags. Hold information like number of tags, tags and methods for there managements.
 * Corrects use tag manager enable to deciding whether the number of tags (maximum and active).
 *
 */
public class TagManager implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public final static int BLOCK_TYPE_BYTE = 8;
	public final static int BLOCK_TYPE_SHORT = 16;
	public final static int BLOCK_TYPE_INT = 32;
	public final static int BLOCK_TYPE_LONG = 64;
	
	/**
	 * Size of one block.
	 */
	private final int blockType;
	
	/**
	 * Number of blocks that keeping tags.
	 */
	private final int numberBlocks;
	
	/**
	 * Array of tags.
	 */
	private final Tag tags[];
	
	/**
	 * Status of current mask.
	 */
	private int state;
	
	
	/**
	 * Creates blockType * numberBlocks slots, for example 64 * 2 = 128, each with an ID equal to
	 * its array index. Every slot starts free: inactive, defragmented, no name and a transparent
	 * color.
	 */
	public TagManager(int blockType, int numberBlocks){
		this.blockType = blockType;
		this.numberBlocks = numberBlocks;
		this.tags = new Tag[blockType*numberBlocks];
		for (int i=0;i<tags.length;i++){
			tags[i] = new Tag(i, null, null, Color.argb(0, 0, 0, 0)) ;
		}
		this.state = 0 ;
	}
	
	/**
	 * Initialize {@link TagManager} with given defragmentation state of all tags.
	 * 
	 * @param blockType Type of single block.
	 * @param numberBlocks Number of blocks.
	 * @param isNoDefaultMask Initial defragmentation state of all tags.
	 */
	public TagManager(int blockType, int numberBlocks, boolean isNoDefaultMask){
		// With isNoDefaultMask false, no slot is free. createNewTag fails until
		// setDefragmentedTagStates releases slots.
		this.blockType = blockType;
		this.numberBlocks = numberBlocks;
		this.tags = new Tag[blockType*numberBlocks];
		for (int i=0;i<tags.length;i++){
			tags[i] = new Tag(i, null, null, Color.argb(0, 0, 0, 0)) ;
			tags[i].setDefragmented(isNoDefaultMask) ;
		}
		this.state = 0 ;
	}
	
	
	/**
	 * Get active tags of current task. Tags are sorted by name and by description. 
	 * @return Sorted list of active tags.
	 */
	public List<Tag> getActiveTags(){
		List<Tag> tags = new ArrayList<Tag>() ;
		for(Tag t:this.tags){
			if(t.isActive()){
				tags.add(t);
			}
		}
		Collections.sort(tags);
		return tags;
	}
	
	/**
	 * Get active tag with requested ID.
	 * @param idTag ID of tag.
	 * @return Active tag or <code>null</code> if there is no such active tag.
	 */
	public Tag getActiveTag(int idTag) {
		for(Tag t:this.tags){
			if(t.getIdTag() == idTag){
				if(t.isActive()) return t ;
			}
		}
		return null ;
	}
	
	/**
	 * Get list of tags from mask.
	 * 
	 * @param byteBlocks Mask of a set of tags.
	 * 
	 * @return List of tags from mask.
	 */
	public List<Tag> getTags(byte [] byteBlocks){
		// Each overload accepts only the block type its array matches.
		if(blockType != BLOCK_TYPE_BYTE) throw new RuntimeException("Not supported type blok");
		if(byteBlocks.length != numberBlocks){
			throw new RuntimeException("Incorect number blocks. Required "+numberBlocks+".");
		}
		List<Tag> result = new ArrayList<Tag>() ;
		int incrementTags = 0 ;
		// The last array element holds the lowest IDs. With 2 byte blocks, bit 3 of byteBlocks[1]
		// is tag 3 and bit 3 of byteBlocks[0] is tag 11. Only the low 8 bits are tested, so sign
		// extension of negative bytes does no harm.
		for(int i=byteBlocks.length-1;i>=0;i--,incrementTags+=BLOCK_TYPE_BYTE){
			for(int mask=0;mask<BLOCK_TYPE_BYTE;mask++){
				if((byteBlocks[i] & (1<<mask))!=0){
					result.add(tags[mask+incrementTags]) ;
				}
			}
		}
		return result ;
	}
	
	/**
	 * Get list of tags from mask.
	 * 
	 * @param shortBlocks Mask of a set of tags.
	 * 
	 * @return List of tags from mask.
	 */
	public List<Tag> getTags(short [] shortBlocks){
		if(blockType != BLOCK_TYPE_SHORT) throw new RuntimeException("Not supported type blok");
		if(shortBlocks.length != numberBlocks){
			throw new RuntimeException("Incorect number blocks. Required "+numberBlocks+".");
		}
		List<Tag> result = new ArrayList<Tag>() ;
		int incrementTags = 0 ;
		for(int i=shortBlocks.length-1;i>=0;i--,incrementTags+=BLOCK_TYPE_SHORT){
			for(int mask=0;mask<BLOCK_TYPE_SHORT;mask++){
				if((shortBlocks[i] & (1<<mask))!=0){
					result.add(tags[mask+incrementTags]) ;
				}
			}
		}
		return result ;
	}
	
	/**
	 * Get list of tags from mask.
	 * 
	 * @param intBlocks Mask of a set of tags.
	 * 
	 * @return List of tags from mask.
	 */
	public List<Tag> getTags(int [] intBlocks){
		if(blockType != BLOCK_TYPE_INT) throw new RuntimeException("Not supported type blok");
		if(intBlocks.length != numberBlocks){
			throw new RuntimeException("Incorect number blocks. Required "+numberBlocks+".");
		}
		List<Tag> result = new ArrayList<Tag>() ;
		int incrementTags = 0 ;
		for(int i=intBlocks.length-1;i>=0;i--,incrementTags+=BLOCK_TYPE_INT){
			for(int mask=0;mask<BLOCK_TYPE_INT;mask++){
				if((intBlocks[i] & (1<<mask))!=0){
					result.add(tags[mask+incrementTags]) ;
				}
			}
		}
		return result ;
	}
	
	/**
	 * Get list of active tags from mask.
	 * 
	 * @param longBlocks Array of long.
	 * 
	 * @return List of tags from mask.
	 */
	public List<Tag> getActiveTags(long [] longBlocks){
		if(blockType != BLOCK_TYPE_LONG) throw new RuntimeException("Not supported type block");
		if(longBlocks.length != numberBlocks){
			throw new RuntimeException("Incorect number blocks. Required "+numberBlocks+".");
		}
		List<Tag> result = new ArrayList<Tag>() ;
		int incrementTags = 0 ;
		for(int i=longBlocks.length-1;i>=0;i--,incrementTags+=BLOCK_TYPE_LONG){
			for(int mask=0;mask<BLOCK_TYPE_LONG;mask++){
				// The 1L literal is required: an int shift uses only the low 5 bits of its
				// distance, so bits 32 to 63 would test the wrong position.
				if((longBlocks[i] & (1L<<mask))!=0){
					// Bits of inactive tags are skipped. The result is sorted by name, then
					// description.
					if (tags[mask+incrementTags].isActive()){
						result.add(tags[mask+incrementTags]) ;
					}
				}
			}
		}
		
		Collections.sort(result);
		return result;
	}	
	
	/**
	 * Check if contain at least one active tags.
	 * @param longBlocks Mask of a set of tags.
	 * @return <code>true</code> if mask contains at least one active tag, <code>false</code> otherwise.
	 */
	public boolean containsActiveTag(long [] longBlocks){
		if(blockType != BLOCK_TYPE_LONG) throw new RuntimeException("Not supported type block");
		if(longBlocks.length != numberBlocks){
			throw new RuntimeException("Incorect number blocks. Required "+numberBlocks+".");
		}
		int incrementTags = 0 ;
		for(int i=longBlocks.length-1;i>=0;i--,incrementTags+=BLOCK_TYPE_LONG){
			for(int mask=0;mask<BLOCK_TYPE_LONG;mask++){
				if((longBlocks[i] & (1L<<mask))!=0){
					if (tags[mask+incrementTags].isActive()){
						return true ;
					}
				}
			}
		}
		return false ;
	}	
	
	/**
	 * Creates a mask from tag identifiers. Mask is by character {@link #blockType}. Illegal identifiers
	 * cause {@link ArrayIndexOutOfBoundsException}.
	 * 
	 * @param tagIds Identifiers of tags.
	 * 
	 * @return Array of blocks with mask for requested tasks.
	 */
	public long[] getLongBlocks(int [] tagIds){
		if(blockType != BLOCK_TYPE_LONG) throw new RuntimeException("Not supported type block");
		if(tagIds== null){
			throw new NullPointerException("Illegal null reference tagIds.");
		}
		long result [] = new long[numberBlocks] ;
		for(int i=0;i<numberBlocks;i++){
			result[i] = 0;
		}
		for(int id:tagIds){
			if(id<0 || id>=getCountTags()){
				throw new ArrayIndexOutOfBoundsException("Illegal id of tag!");
			}
			// This is the inverse of the block order in getActiveTags(long[]). For ID 70 with 2
			// blocks of 64, bit 6 of result[0] is set. Duplicate IDs just set the same bit again.
			result[numberBlocks-1-id/blockType] |= 1L<<(id%blockType);
		}
		return result ;
	}
	
	/**
	 * Creates a mask with no tag set, i.e. no tag filter.
	 * 
	 * @return Array of empty blocks.
	 */
	public long[] getLongBlocks(){
		return getLongBlocks(new int[0]);
	}
	
	/**
	 * Creates a mask from list of tasks. Mask is by character {@link #blockType}. 
	 * 
	 * @param tags List of tasks.
	 * 
	 * @return Array of blocks with mask for requested tasks.
	 */
	public long[] getLongBlocks(List<Tag> tags){
		if(blockType != BLOCK_TYPE_LONG) throw new RuntimeException("Not supported type block");
		if(tags== null){
			throw new NullPointerException("Illegal null reference tagIds.");
		}
		long result [] = new long[numberBlocks] ;
		for(int i=0;i<numberBlocks;i++){
			result[i] = 0;
		}
		for(Tag t:tags){
			int id = t.getIdTag();
			// IDs must lie in 0 to getCountTags()-1. One bad tag throws and discards the whole
			// mask.
			if(id<0 || id>=getCountTags()){
				throw new ArrayIndexOutOfBoundsException("Illegal id of tag!");
			}
			result[numberBlocks-1-id/blockType] |= 1L<<(id%blockType);
		}
		return result ;
	}
	
	/**
	 * Get number of managed tags.
	 * @return Number of managed tags.
	 */
	public int getCountTags(){
		return tags.length;
	}
	
	/**
	 * Get number block type (or size of block).
	 * @return Number block type
	 */
	public int getBlockType(){
		return blockType ;
	}
	
	/**
	 * Get number of blocks.
	 * @return Number of blocks.
	 */
	public int getNumberBlocks(){
		return numberBlocks;
	}
	
	/**
	 * Get names of active tags.
	 * @return Array of active tags names.
	 */
	public String [] getNamesActiveTags(){
		List<Tag> activeTags = getActiveTags() ;
		String [] result = new String[activeTags.size()];
		for(int i=0;i<result.length;i++){
			result[i] = activeTags.get(i).getName() ;
		}
		return result ;
	}
	
	/**
	 * Is there an active tag with the requested name?
	 * @param name Requested name.
	 * @return <code>true</code> if exist active tag with name <code>name</code>, <code>false</code> otherwise.
	 */
	public boolean isActiveTagWithName( String name){
		for(int i=0;i<tags.length;i++){
			// Names are compared ignoring case and only among active tags, so an active tag must
			// have a non-null name.
			if(tags[i].isActive() && tags[i].getName().equalsIgnoreCase(name)){
				return true ;
			}
		}
		return false ;
	}

	/**
	 * Create new tag. Doesnt create new tag if exist active tag with the same name or there is no free tag (tag for defragmentation or unorganized tag).
	 * @param name Name of new tag (required).
	 * @param description Description of new tag (optional).
	 * @param color Color of new tag (optional).
	 * @return ID of created tag or -1 if cant create new tag.
	 */
	public int createNewTag(String name, String description, int color){
		
		// Refuses a name that an active tag already uses, ignoring case.
		if(isActiveTagWithName(name)){
			return -1 ;
		}
		
		// Reuses the lowest-ID free slot. Removed slots are not free until they are defragmented.
		for(int i=0;i<tags.length;i++){
			if(!tags[i].isActive() && tags[i].isDefragmented()){
				tags[i].setName(name);
				tags[i].setDescription(description);
				tags[i].setColor(color);
				tags[i].setActive(true);
				// state is bumped on every change, so comparing two getState() values shows
				// whether anything changed. It wraps after Integer.MAX_VALUE.
				state++;
				return tags[i].getIdTag() ;
			}
		}
		
		return -1 ;
	}
	
	/**
	 * Remove tag with requested id.
	 * @param id ID of tag for remove.
	 * @return <code>true</code> if tag was removed, <code>false</code> otherwise.
	 */
	public boolean removeTag(int id){
		
		for(int i=0;i<tags.length;i++){
			// Matches the ID whether or not the tag is active. The slot is marked not
			// defragmented, so createNewTag cannot reuse it until setDefragmentedTagStates
			// releases it.
			if(tags[i].getIdTag()==id){
				tags[i].setColor(0);
				tags[i].setName(null);
				tags[i].setDescription(null);
				tags[i].setActive(false);
				tags[i].setDefragmented(false);
				state++;
				return true ;
			}
		}
		return false ;
	}
	
	/**
	 * Can i create new tag?
	 * @return <code>true</code> if i can create new tag, <code>false</code> otherwise.
	 */
	public boolean canCreateNewTag(){
		for(int i=0;i<tags.length;i++){
			if(!tags[i].isActive() && tags[i].isDefragmented()){
				return true ;
			}
		}
		return false ;
	}
	
	/**
	 * Gets mask of active tags for defragmentation.
	 * @return Long mask of active tags.
	 */
	public long [] getLongMaskForDefragmentation(){
		if(blockType != BLOCK_TYPE_LONG) throw new RuntimeException("Not supported type block");
		long result [] = new long[numberBlocks] ;
		for(int i=0;i<numberBlocks;i++){
			result[i] = 0;
		}
		for(Tag t:tags){
			if(t.isActive()){
				int id = t.getIdTag();
				if(id<0 || id>=getCountTags()){
					throw new ArrayIndexOutOfBoundsException("Illegal id of tag!");
				}
				// BLOCK_TYPE_LONG equals blockType here because of the guard above.
				result[numberBlocks-1-id/BLOCK_TYPE_LONG] |= 1L<<(id%BLOCK_TYPE_LONG);
			}
		}
		return result ;
		
	}
	
	/**
	 * Update tag.
	 * @param id ID of tag for update.
	 * @param name New name.
	 * @param description New description.
	 * @param color New color.
	 * @return <code>true</code> if tag was updated, <code>false</code> otherwise.
	 */
	public boolean updateTag(int id, String name, String description, int color){
		for(int i=0;i<tags.length;i++){
			if(tags[i].getIdTag()==id){
				tags[i].setColor(color);
				tags[i].setName(name);
				tags[i].setDescription(description);
				state++;
				return true ;
			}
		}
		return false ;
	}
	

	
	/**
	 * Returns status of tag manager. 
	 * @return Status of tag manager.
	 */
	public int getState(){
		return state;
	}
	
	/**
	 * Get number of active tags.
	 * @return Number of active tags.
	 */
	public int getCountActiveTags(){
		int result=0;
		for(Tag t:tags){
			if(t.isActive()){
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * Exists active tags?
	 * @return <code>true</code> when actually exists active tags, <code>false</code> otherwise.
	 */
	public boolean existsActiveTags(){
		for(Tag t:tags){
			if(t.isActive()){
				return true ;
			}
		}
		return false;
	}
	
	/**
	 * Get number of free tags (not active and defragmented tags).
	 * @return Number of free tags.
	 */
	public int getCountFreeTags(){
		int result=0;
		for(Tag t:tags){
			if(!t.isActive() && t.isDefragmented()){
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * Get number of free tags that must defragmentate (not active and not defragmented tags).
	 * @return Number of free tags.
	 */
	public int getCountNotDefragmenetedTags(){
		int result=0;
		for(Tag t:tags){
			if(!t.isActive() && !t.isDefragmented()){
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * Exists tag for defragmentation?
	 * @return <code>true</code> when actually exists not active tag for defragmentation, <code>false</code> otherwise.
	 */
	public boolean existsNotDefragmenetedTags(){
		for(Tag t:tags){
			if(!t.isActive() && !t.isDefragmented()){
				return true ;
			}
		}
		return false;		
	}
	
	/**
	 * Get colors from mask.
	 * @param maskActiveTags Active mask.
	 * @param colorBorder Border color.
	 * @return Array of colors [border, [color, color], border].
	 */
	public int[] getColors(long[] maskActiveTags, int colorBorder){
		List<Tag> activeTags = getActiveTags(maskActiveTags);
		// Each active tag's color appears twice between the two borders, in sorted order. Two tags
		// give [border, c1, c1, c2, c2, border]; none gives [border, border].
		int result [] = new int[(activeTags.size()*2)+2];
		result[0] = colorBorder;
		for(int i=0, p=1;i<activeTags.size();i++){
			result[p++]=activeTags.get(i).getColor();
			result[p++]=activeTags.get(i).getColor();
		}
		result[result.length-1] = colorBorder;
		return result;
	}
	
	/**
	 * Set defragmentated tag to defragmentated state.
	 * @param maskDefragemntatedTags Defragmented mask.
	 */
	public void setDefragmentedTagStates(long[] maskDefragemntatedTags){
		if(blockType != BLOCK_TYPE_LONG) throw new RuntimeException("Not supported type block");
		if(maskDefragemntatedTags.length != numberBlocks){
			throw new RuntimeException("Incorect number blocks. Required "+numberBlocks+".");
		}
		int incrementTags = 0 ;
		for(int i=maskDefragemntatedTags.length-1;i>=0;i--,incrementTags+=BLOCK_TYPE_LONG){
			for(int mask=0;mask<BLOCK_TYPE_LONG;mask++){
				// A clear bit deactivates that slot and makes it free again. Set bits leave the
				// tag unchanged, so the mask lists the tags to keep.
				if((maskDefragemntatedTags[i] & (1L<<mask))==0){
					tags[mask+incrementTags].setActive(false);
					tags[mask+incrementTags].setDefragmented(true) ;
				}
			}
		}
		state++;
	}
	
	/**
	 * Removes all active tags.
	 * @return <code>true</code>.
	 */
	public boolean removeAllTags(){
		for(Tag t:tags){
			if(t.isActive()){
				// Cleared slots stay not defragmented and cannot be reused until
				// setDefragmentedTagStates releases them.
				t.setColor(0);
				t.setName(null);
				t.setDescription(null);
				t.setActive(false);
				t.setDefragmented(false);
			}
		}
		// state is bumped once per call, even when no tag was active.
		state++;
		return true ;
	}
	
	/**
	 * Get names of active tags in give mask.
	 * @param longMask Mask 
	 * @return Names of tags in give mask.
	 */
	public String toString(long [] longMask){
		if(blockType != BLOCK_TYPE_LONG) throw new RuntimeException("Not supported type block");
		// Only active tags in the mask are listed, sorted, each in brackets. For example, "[a]
		// [b]"; an empty selection gives "".
		List<Tag> selectedTags = getActiveTags(longMask);
		StringBuilder result = new StringBuilder();
		for(Tag t:selectedTags){
			result.append("[").append(t.getName()).append("] ");
		}
		return result.toString().trim();
	}
	
}
