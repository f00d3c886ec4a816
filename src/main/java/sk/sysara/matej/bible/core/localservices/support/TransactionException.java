package sk.sysara.matej.bible.core.localservices.support;

/**
 * Checked exception that also carries a result object, so the code that catches it can read a
 * value the thrower attached.
 */
public class TransactionException extends Exception {

	private static final long serialVersionUID = 6032542443330426190L;
	/** The result. */
	private final Object result;
	
	/**
	 * Instantiates a new transaction exception.
	 */
	public TransactionException() {
		super();
		// This constructor attaches no result; getResult returns null.
		result = null;
	}

	/**
	 * Instantiates a new transaction exception.
	 *
	 * @param result the result
	 */
	public TransactionException(Object result) {
		super();
		this.result = result;
	}

	/**
	 * Instantiates a new transaction exception.
	 *
	 * @param detailMessage the detail message
	 * @param throwable the throwable
	 * @param result the result
	 */
	public TransactionException(String detailMessage, Throwable throwable, Object result) {
		super(detailMessage, throwable);
		this.result = result;
	}

	/**
	 * Instantiates a new transaction exception.
	 *
	 * @param detailMessage the detail message
	 * @param result the result
	 */
	public TransactionException(String detailMessage, Object result) {
		super(detailMessage);
		this.result = result;
	}

	/**
	 * Instantiates a new transaction exception.
	 *
	 * @param throwable the throwable
	 * @param result the result
	 */
	public TransactionException(Throwable throwable, Object result) {
		super(throwable);
		this.result = result;
	}

	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	public Object getResult() {
		// May be null. The caller must cast it to whatever type the thrower stored.
		return result;
	}
}
