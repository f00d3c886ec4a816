package sk.sysara.matej.bible.core.interfaces;

import java.util.List;

import sk.sysara.matej.bible.core.BibleNavigator;

/**
 * Implementations must treat a null list as the failure signal, not as an empty chapter.
 */
public interface LoadChapterListener {
	
	/**
	 * Called after loading specified chapter.
	 * @param verses Loaded verses or null if some error occurred.
	 */
	public void chapterLoaded(List<BibleNavigator.VerseData> verses);

}
