package sk.sysara.matej.bible.core.interfaces;

import sk.sysara.matej.bible.core.localservices.ServiceResponse;

/**
 * Receives ServiceResponse updates for the service IDs it was registered for on a Subject.
 */
public interface Observer {

	/**
	 * Metóda zavolaná pri aktualizácii stavu služby.
	 */
	public void update(ServiceResponse serviceResponse);
}
