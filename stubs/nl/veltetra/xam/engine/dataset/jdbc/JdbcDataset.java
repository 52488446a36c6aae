// Stand-in for the JDBC dataset of the XAM engine, the host program that loads datasets; it is
// not served by any registry.
package nl.veltetra.xam.engine.dataset.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import nl.knowledgeplaza.util.Properties;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;

/**
 * A dataset whose operations are named SQL statements with :name parameters, read from the
 * classpath resource given by the property "statements", run on the JDBC "url" (with "user" and
 * "password").
 */
public class JdbcDataset implements Dataset {
	private static final long serialVersionUID = 1L;

	private Properties iProperties = new Properties();
	private java.util.Properties iStatements = new java.util.Properties();

	public Operation getCreate() throws OperationException {
		return null;
	}

	public Operation getRead() throws OperationException {
		return null;
	}

	public Operation getUpdate() throws OperationException {
		return null;
	}

	public Operation getDelete() throws OperationException {
		return null;
	}

	public Operation getList() throws OperationException {
		return null;
	}

	public List<String> listOperations() {
		return new ArrayList<String>(new TreeSet<String>(iStatements.stringPropertyNames()));
	}

	public Operation getOperation(String pOperation) throws OperationException {
		String lSql = iStatements.getProperty(pOperation);
		if (lSql == null) {
			return null;
		}
		JdbcOperation lOper = new JdbcOperation(pOperation, lSql);
		lOper.setProperties(iProperties);
		lOper.setDataset(this);
		return lOper;
	}

	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
		iStatements = new java.util.Properties();
		String lResource = pProperties.getProperty("statements");
		if (lResource == null) {
			return;
		}
		try (InputStream lIn = getClass().getClassLoader().getResourceAsStream(lResource)) {
			if (lIn == null) {
				throw new IllegalArgumentException("Statements not found: " + lResource);
			}
			iStatements.load(lIn);
		} catch (IOException e) {
			throw new IllegalArgumentException("Could not read statements " + lResource, e);
		}
	}

	public String getDescription() {
		return "JDBC dataset on " + iProperties.getProperty("url");
	}

	public String getDocumentation() {
		return iStatements.toString();
	}
}
