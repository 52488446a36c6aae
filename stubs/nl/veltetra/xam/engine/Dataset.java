// Stand-in for the XAM engine, the host program that loads datasets such as CollaborationDataset;
// it is not served by any registry.
package nl.veltetra.xam.engine;

import java.io.Serializable;
import java.util.List;

import nl.knowledgeplaza.util.Properties;

/** A named set of operations that the engine loads from its configuration. */
public interface Dataset extends Serializable {
	Operation getCreate() throws OperationException;

	Operation getRead() throws OperationException;

	Operation getUpdate() throws OperationException;

	Operation getDelete() throws OperationException;

	Operation getList() throws OperationException;

	List<String> listOperations();

	/** Returns a new operation, or null for an unknown name. */
	Operation getOperation(String pOperation) throws OperationException;

	void setProperties(Properties pProperties);

	String getDescription();

	String getDocumentation();
}
