package nl.veltetra.office365connector.model;

/**
 * A failed call on a drive item. The result code is the HTTP code of the failed Graph call, or 0
 * when there is none.
 */
public class ConnectorException extends Exception {

	/** serial version id */
	private static final long serialVersionUID = 1L;

	private int resultCode = 0;

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectorException(String message, Throwable cause, int resultCode) {
		super(message, cause);
		this.resultCode = resultCode;
	}

	public int getResultCode() {
		return resultCode;
	}
}
