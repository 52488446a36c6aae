// Stand-in for the XAM engine, the host program that loads datasets such as CollaborationDataset;
// it is not served by any registry.
package nl.veltetra.xam.engine;

public class OperationException extends Exception {
	private static final long serialVersionUID = 1L;

	public OperationException(String pMessage) {
		super(pMessage);
	}

	public OperationException(Throwable pCause) {
		super(pCause);
	}

	public OperationException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
