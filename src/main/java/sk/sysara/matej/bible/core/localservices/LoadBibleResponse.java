package sk.sysara.matej.bible.core.localservices;

import sk.sysara.matej.bible.core.interfaces.Subject;

/**
 * A snapshot of the bible loading service: its state, progress as a fraction, the text of the
 * current step and, once finished, the id of the string resource to show (null for none). Like
 * LoadBibleRequest, the service ID is chosen by the caller.
 */
public class LoadBibleResponse extends ServiceResponse {

	private float progress;
	private String activity;
	private Integer message;

	public LoadBibleResponse(int idServise, Subject.StateService serviceState, long timestamp) {
		super(idServise, serviceState, timestamp);
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public Integer getMessage() {
		return message;
	}

	public void setMessage(Integer message) {
		this.message = message;
	}

}
