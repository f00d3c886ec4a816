/*
 * Declares how callers obtain and release database helpers: Bible helpers looked up by name, plus
 * a single application helper, each with a matching close call.
 */
package sk.sysara.matej.bible.core.interfaces;

import sk.sysara.matej.bible.db.AppDbHelper;
import sk.sysara.matej.bible.db.BibleDbHelper;

/**
 * Interface for managing database handlers.
 */
public interface DbProvider {
	
	public BibleDbHelper getBibleDbHelper(String dbName);
	public void closeBibleDbHelper(String dbName);
	public void closeAllBibleDbHelpers();
	public AppDbHelper getAppDbHelper();
	public void closeAppDbHelper();

}
