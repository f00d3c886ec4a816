package sk.sysara.matej.bible.core.interfaces;

import java.util.List;

import sk.sysara.matej.bible.db.model.Title;

/**
 * Called once title loading for the requested book is finished.
 */
public interface LoadTitlesListener {
	
	/**
	 * Called after loading titles is finished.
	 * 
	 * @param titles List of loaded titles for required book.
	 */
	public void titlesLoaded(List<Title> titles);

}
