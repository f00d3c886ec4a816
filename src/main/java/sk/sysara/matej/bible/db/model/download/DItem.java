package sk.sysara.matej.bible.db.model.download;

/**
 * {@code DItem} represent data used for listing remote directories
 * from which user can download files, like bible database, etc.
 * <p>
 * It is marker class and has no methods. It is implemented by different
 * classes. See implementing classes.
 *
 */
public interface DItem {
	// no members
}
