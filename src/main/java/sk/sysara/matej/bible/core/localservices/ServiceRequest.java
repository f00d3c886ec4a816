/*
 * Base of service requests, holding only the id of the service that handles them.
 */
package sk.sysara.matej.bible.core.localservices;

public abstract class ServiceRequest {

	protected int idServise = -1;
	
	public ServiceRequest(int idService) {
		this.idServise = idService;
	}
		
	public int getIdServise() {
		return idServise;
	}

	public void setIdServise(int idServise) {
		this.idServise = idServise;
	}
	
}
