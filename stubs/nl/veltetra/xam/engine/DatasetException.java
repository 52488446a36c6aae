// Stand-in for the XAM engine, the host program that loads datasets such as CollaborationDataset;
// it is not served by any registry.
package nl.veltetra.xam.engine;

public class DatasetException extends Exception {
	private static final long serialVersionUID = 1L;

	public DatasetException(String pMessage) {
		super(pMessage);
	}

	public DatasetException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
