// Stand-in for the JDBC dataset of the XAM engine, the host program that loads datasets; it is
// not served by any registry.
package nl.veltetra.xam.engine.dataset.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import nl.knowledgeplaza.util.Properties;
import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.Operator;

/**
 * One named SQL statement. Its :name parameters are bound from the values set on it, a name
 * that was not set as NULL.
 */
public class JdbcOperation implements Operation {
	private static final Pattern PARAMETER = Pattern.compile("(?<!:):([A-Za-z_][A-Za-z0-9_]*)");

	private final String iName;
	private final String iSql;
	private final Map<String, Object> iParams = new HashMap<String, Object>();
	private Properties iProperties;

	public JdbcOperation(String pName, String pSql) {
		iName = pName;
		iSql = pSql;
	}

	public Operator getOperator(String pName) {
		return null;
	}

	public void setParameter(String pName, Object pValue) throws OperationException {
		iParams.put(pName, pValue);
	}

	public void setParameter(String pName, List<Object> pValue) {
		iParams.put(pName, pValue);
	}

	public boolean canExecute() {
		return true;
	}

	public boolean supportsResultset() {
		return true;
	}

	/** Returns a disconnected copy of the rows, so the caller may run other operations meanwhile. */
	public ResultSet executeAsResultset() throws OperationException {
		try (Connection lConn = connect(); PreparedStatement lStmt = prepare(lConn); ResultSet lRs = lStmt.executeQuery()) {
			CachedRowSet lCopy = RowSetProvider.newFactory().createCachedRowSet();
			lCopy.populate(lRs);
			// columns are found by name in the copy: an alias (AS) names the column
			RowSetMetaDataImpl lMeta = (RowSetMetaDataImpl) lCopy.getMetaData();
			for (int i = 1; i <= lMeta.getColumnCount(); i++) {
				lMeta.setColumnName(i, lMeta.getColumnLabel(i));
			}
			return lCopy;
		} catch (SQLException e) {
			throw new OperationException(iName + " failed: " + e.getMessage(), e);
		}
	}

	/** Returns each column's values by lower-case label, or "update_count" for a statement without rows. */
	public Map<String, List<Object>> executeAsValueMap() throws OperationException {
		Map<String, List<Object>> lResult = new LinkedHashMap<String, List<Object>>();
		try (Connection lConn = connect(); PreparedStatement lStmt = prepare(lConn)) {
			if (!lStmt.execute()) {
				List<Object> lCount = new ArrayList<Object>();
				lCount.add(lStmt.getUpdateCount());
				lResult.put("update_count", lCount);
				return lResult;
			}
			try (ResultSet lRs = lStmt.getResultSet()) {
				ResultSetMetaData lMeta = lRs.getMetaData();
				for (int i = 1; i <= lMeta.getColumnCount(); i++) {
					lResult.put(lMeta.getColumnLabel(i).toLowerCase(), new ArrayList<Object>());
				}
				while (lRs.next()) {
					for (int i = 1; i <= lMeta.getColumnCount(); i++) {
						lResult.get(lMeta.getColumnLabel(i).toLowerCase()).add(lRs.getObject(i));
					}
				}
			}
			return lResult;
		} catch (SQLException e) {
			throw new OperationException(iName + " failed: " + e.getMessage(), e);
		}
	}

	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		return null;
	}

	public void close() {
	}

	public void setProperties(Properties pProperties) {
		iProperties = pProperties;
	}

	public void setDataset(Dataset pDataset) {
	}

	public String getDescription() {
		return iName;
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(iProperties.getProperty("url"), iProperties.getProperty("user", ""),
				iProperties.getProperty("password", ""));
	}

	private PreparedStatement prepare(Connection pConn) throws SQLException {
		List<String> lNames = new ArrayList<String>();
		Matcher lMatcher = PARAMETER.matcher(iSql);
		StringBuffer lSql = new StringBuffer();
		while (lMatcher.find()) {
			lNames.add(lMatcher.group(1));
			lMatcher.appendReplacement(lSql, "?");
		}
		lMatcher.appendTail(lSql);
		PreparedStatement lStmt = pConn.prepareStatement(lSql.toString());
		for (int i = 0; i < lNames.size(); i++) {
			lStmt.setObject(i + 1, iParams.get(lNames.get(i)));
		}
		return lStmt;
	}
}
