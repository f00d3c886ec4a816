/*
 * Groups one original verse with the same verse from other translations. The list of others is
 * owned here: the constructor copies it and setOthers refills it in place, so a list obtained from
 * getOthers reflects later changes.
 */
package sk.sysara.matej.bible.core.data;

import java.util.ArrayList;
import java.util.List;

public class Comparison {
	
	private ComparedVerse original;
	private List<ComparedVerse> others;
	
	public Comparison() {
		others = new ArrayList<ComparedVerse>();
	}

	public Comparison(ComparedVerse original, List<ComparedVerse> others) {
		this.original = original;
		this.others = new ArrayList<ComparedVerse>(others);
	}

	public ComparedVerse getOriginal() {
		return original;
	}

	public void setOriginal(ComparedVerse original) {
		this.original = original;
	}

	public List<ComparedVerse> getOthers() {
		return others;
	}

	public void setOthers(List<ComparedVerse> others) {
		this.others.clear();
		this.others.addAll(others);
	}

	public boolean isEmpty() {
		return this.original == null && this.others.isEmpty();
	}

}
