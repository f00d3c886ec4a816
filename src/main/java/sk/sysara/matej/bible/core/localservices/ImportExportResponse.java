/*
 * Reports a state of the import/export service together with a progress value and an optional
 * message id. The short constructor starts progress at 0 and leaves the message null; the long one
 * sets both fields.
 */
package sk.sysara.matej.bible.core.localservices;

import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.interfaces.Subject;

public class ImportExportResponse extends ServiceResponse {

	private float progress;
	/**
	 * Boxed Integer so that null can mean no message.
	 */
	private Integer message;
	
	public ImportExportResponse(Subject.StateService stateServicel, long timestamp) {
		super(BibleApplication.SERVICE_IMPORT_EXPORT, stateServicel, timestamp);
		this.progress = 0.0f;
		this.message = null;
	}
	
	public ImportExportResponse(Subject.StateService stateServicel, long timestamp, float progress, Integer message) {
		super(BibleApplication.SERVICE_IMPORT_EXPORT, stateServicel, timestamp);
		this.progress = progress;
		this.message = message;
	}
	
	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public Integer getMessage() {
		return message;
	}

	public void setMessage(Integer message) {
		this.message = message;
	}
	
}
