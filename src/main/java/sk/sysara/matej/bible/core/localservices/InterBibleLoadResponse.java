/*
 * Carries the inter-Bible load service's state, its progress and the Comparison result. The
 * constructor fixes the service id to SERVICE_INTER_BIBLE_LOAD.
 */
package sk.sysara.matej.bible.core.localservices;

import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.data.Comparison;
import sk.sysara.matej.bible.core.interfaces.Subject;

public class InterBibleLoadResponse extends ServiceResponse {

	private Comparison comparison;
	private float progress;
	
	/**
	 * The comparison is stored as given and may be null. Progress is a float value supplied by the
	 * caller.
	 */
	public InterBibleLoadResponse(Subject.StateService stateService, long timestamp, Comparison comparison, float progress) {
		super(BibleApplication.SERVICE_INTER_BIBLE_LOAD, stateService, timestamp);
		this.comparison = comparison;
		this.progress = progress;
	}

	public Comparison getComparison() {
		return comparison;
	}

	public void setComparison(Comparison comparison) {
		this.comparison = comparison;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}
	
	
	
}
