package sk.sysara.matej.bible.core.interfaces;

import sk.sysara.matej.bible.core.localservices.ServiceRequest;

/**
 * Services are addressed by integer IDs, and observers subscribe per ID. Each response carries its
 * service ID, for example 2 for ImportExportResponse and 3 for InterBibleLoadResponse. Canceled,
 * Finished and Failed are the states that InterBibleLoadAsyncTask reports when it ends.
 * resetStateService returns a service to Undefined.
 */
public interface Subject {
	
	/**
	 * Stavy služby.
	 */
	public enum StateService {
		/** Služba rieši požiadavku. */
		Running,
		/** Služba bola zrušená užívateľom. */
		Canceled,
		/** Služba skončila svoju činnosť. */
		Finished,
		/** Služba zlyhala. */
		Failed,
		/** Nedefinovaný stav. */
		Undefined
	}

	/**
	 * Metóda pre zistenie, či služba beží.
	 * 
	 * @param idService ID služby.
	 * 
	 * @return <code>true</code> ak služba beží inak <code>false</code>.
	 */
	public boolean isRunningService(int idService);
	
	/**
	 * Metóda na inicializáciu vykonania požadovanej služby. 
	 * 
	 * @param request Požiadavka na službu.
	 */
	public boolean startService(ServiceRequest request);
	
	/**
	 * Ukončenie danej služby bez ohľadu na to či sa vykonáva alebo nie.
	 * 
	 * @param idService ID služby ktorá sa ma s zastaviť.
	 * @param mayInterruptIfRunnig Ak má byť služba zastavená i keď beží.
	 * 
	 * @return <code>true</code> ak bola služba zastavená inak <code>false</code>.
	 */
	public boolean cancelService(int idService, boolean mayInterruptIfRunnig);
	
	/**
	 * Táto metóda slúži na registrovanie observerov, ktorí žiadajú o service.
	 * 
	 * @param idService ID služby, ku ktorej správe, chce dostávať observer správy.
	 * @param observer Observer ktorý chce dostávať správy o danej službe (a s daným id).
	 */
	public void addObserver(int idService, Observer observer);
	
	/**
	 * 
	 * @param idService ID služby, ktoré sa daný observer odhlasuje.
	 * @param observer Observer ktorý chce sa odhlasuje zo služby s daným idService.
	 */
	public void removeObserver(int idService, Observer observer);
	
	/**
	 * Metóda pre posielanie správ medzi observermi a serverom.
	 * Tato metóda slúži na upozorňovanie odberateľov prislušnej služby o najnovšej správe daného typu.
	 * 
	 * @param idService ID služby.
	 * @param observer Observer ktorý sa vytiahne aktuálne dáta danej služby.
	 */
	public void notifyObserver(int idService, Observer observer);
	
	/**
	 * 
	 * @param idService ID služby.
	 * 
	 * @return True - Ak bol stav service resetovaný na undefined.
	 */
	public boolean resetStateService(int idService);
}
