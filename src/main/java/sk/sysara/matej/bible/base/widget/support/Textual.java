/*
 * Contract for objects that can list their distinct words in a chosen letter case.
 */
package sk.sysara.matej.bible.base.widget.support;

import java.util.Set;

public interface Textual {

	public enum Case {
		ORIGINAL,
		LOWER,
		UPPER
	}
	
	public static final String REGEXP_SPLIT_TO_WORDS = "[\\s\\.,?!;:\\(\\)]+";
	
	public Set<String> getWords(Case type);
	
}
