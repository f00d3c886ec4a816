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
	 * @param r the result
	 */
	public TransactionException(Object r) {
		super();
		result = r;
	}

	/**
	 * Instantiates a new transaction exception.
	 *
	 * @param detailMessage the detail message
	 * @param throwable the throwable
	 * @param r the result
	 */
	public TransactionException(String detailMessage, Throwable throwable, Object r) {
		super(detailMessage, throwable);
		result = r;
	}

	/**
	 * Instantiates a new transaction exception.
	 *
	 * @param detailMessage the detail message
	 * @param r the result
	 */
	public TransactionException(String detailMessage, Object r) {
		super(detailMessage);
		result = r;
	}

	/**
	 * Instantiates a new transaction exception.
	 *
	 * @param throwable the throwable
	 * @param r the result
	 */
	public TransactionException(Throwable throwable, Object r) {
		super(throwable);
		result = r;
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
