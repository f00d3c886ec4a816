/*
 * Base of service responses, holding the service id, its Subject.StateService and a timestamp as a
 * long, like the System.currentTimeMillis() value the search task stores with each result.
 */
package sk.sysara.matej.bible.core.localservices;

import sk.sysara.matej.bible.core.interfaces.Subject;

public abstract class ServiceResponse {

	/**
	 * Stays -1 only until the constructor assigns the given id.
	 */
	private int idServise = -1;
	private Subject.StateService serviceState;
	private long timestamp;
	
	public ServiceResponse(int idServise, Subject.StateService serviceState,
			long timestamp) {
		super();
		this.idServise = idServise;
		this.serviceState = serviceState;
		this.timestamp = timestamp;
	}
	
	public int getIdServise() {
		return idServise;
	}
	public void setIdServise(int idServise) {
		this.idServise = idServise;
	}
	public Subject.StateService getServiceState() {
		return serviceState;
	}
	public void setServiceState(Subject.StateService serviceState) {
		this.serviceState = serviceState;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
