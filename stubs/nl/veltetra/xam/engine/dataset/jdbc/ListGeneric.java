// Stand-in for the JDBC dataset of the XAM engine, the host program that loads datasets; it is
// not served by any registry.
package nl.veltetra.xam.engine.dataset.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;

import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;

/**
 * Runs an operation and makes a T for each row, filling each field annotated with Column from the
 * column of that name. T is read from the anonymous subclass: new ListGeneric&lt;T&gt;(oper){}.
 */
public abstract class ListGeneric<T> {
	private final Operation iOperation;

	public ListGeneric(Operation pOperation) {
		iOperation = pOperation;
	}

	@SuppressWarnings("unchecked")
	public List<T> execute() throws OperationException {
		Class<T> lType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		List<T> lResult = new ArrayList<T>();
		try (ResultSet lRs = iOperation.executeAsResultset()) {
			ResultSetMetaData lMeta = lRs.getMetaData();
			Map<String, Integer> lColumns = new HashMap<String, Integer>();
			for (int i = 1; i <= lMeta.getColumnCount(); i++) {
				lColumns.put(lMeta.getColumnLabel(i).toLowerCase(), i);
			}
			while (lRs.next()) {
				T lRow = lType.getDeclaredConstructor().newInstance();
				for (Class<?> lClass = lType; lClass != null; lClass = lClass.getSuperclass()) {
					for (Field lField : lClass.getDeclaredFields()) {
						Column lColumn = lField.getAnnotation(Column.class);
						Integer lIndex = lColumn == null ? null : lColumns.get(lColumn.name().toLowerCase());
						if (lIndex != null) {
							lField.setAccessible(true);
							lField.set(lRow, convert(lRs.getObject(lIndex), lField.getType()));
						}
					}
				}
				lResult.add(lRow);
			}
		} catch (SQLException | ReflectiveOperationException e) {
			throw new OperationException(e);
		}
		return lResult;
	}

	private static Object convert(Object pValue, Class<?> pType) {
		if (pValue instanceof Number && pType == Integer.class) {
			return ((Number) pValue).intValue();
		}
		if (pValue != null && pType == String.class) {
			return pValue.toString();
		}
		return pValue;
	}
}
