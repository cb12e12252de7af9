/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.*;
import java.util.stream.Stream;

public class WritableDataObject implements DataObject {
	final List<Row> rows = new ArrayList<>();
	/** The pending operation of each row that has one: "insert", "update" or "delete". */
	private final Map<Row, String> operations = new LinkedHashMap<>();
	private final Map<String, Set<String>> actions = Map.of("insert", new LinkedHashSet<>(), "update", new LinkedHashSet<>(), "delete", new LinkedHashSet<>());

	private void operation(Row row, String kind) {
		operations.put(row, kind);
		actions.get(kind).add(row.getTableName());
	}

	@Override
	public void addRow(Row row) throws DataAccessException {
		rows.add(row);
		operation(row, "insert");
	}

	@Override
	public void updateRow(Row row) throws DataAccessException {
		if (!rows.contains(row)) {
			addRow(row);
		} else if (!"insert".equals(operations.get(row))) {
			operation(row, "update");
		}
	}

	@Override
	public void deleteRow(Row row) throws DataAccessException {
		drop(row);
	}

	private void drop(Row row) {
		rows.remove(row);
		if ("insert".equals(operations.get(row))) {
			operations.remove(row);
		} else {
			operation(row, "delete");
		}
	}

	@Override
	public Row getRow(String tableName) throws DataAccessException {
		return getRow(tableName, null);
	}

	@Override
	public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
		Iterator<Row> found = getRows(tableName, criteria);
		return found.hasNext() ? found.next() : null;
	}

	@Override
	public Row getFirstRow(String tableName) throws DataAccessException {
		return getRow(tableName, null);
	}

	@Override
	public Iterator<Row> getRows(String tableName) throws DataAccessException {
		return getRows(tableName, null);
	}

	@Override
	public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
		List<Row> found = rows.stream().filter(row -> row.getTableName().equals(tableName) && (criteria == null || criteria.matches(row))).toList();
		return new Iterator<>() {
			private int next;

			@Override
			public boolean hasNext() {
				return next < found.size();
			}

			@Override
			public Row next() {
				return found.get(next++);
			}

			@Override
			public void remove() {
				drop(found.get(next - 1));
			}
		};
	}

	@Override
	public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
		Row row = getRow(tableName, null);
		return row == null ? null : row.get(columnName);
	}

	@Override
	public boolean containsTable(String tableName) {
		return getTableNames().contains(tableName);
	}

	@Override
	public List<String> getTableNames() {
		return rows.stream().map(Row::getTableName).distinct().toList();
	}

	@Override
	public void merge(DataObject dataObject) throws DataAccessException {
		WritableDataObject other = (WritableDataObject) dataObject;
		for (Row row : other.rows) {
			if (findRow(row) == null) {
				rows.add(row);
				if (other.operations.containsKey(row)) {
					operation(row, other.operations.get(row));
				}
			}
		}
		other.operations.forEach((row, kind) -> {
			if (kind.equals("delete")) {
				operation(row, kind);
			}
		});
	}

	@Override
	public Row findRow(Row row) throws DataAccessException {
		return rows.stream().filter(r -> r.getTableName().equals(row.getTableName()) && r.key().equals(row.key())).findFirst().orElse(null);
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty() && operations.isEmpty();
	}

	@Override
	public List<String> getModifiedTables() {
		return operations.keySet().stream().map(Row::getTableName).distinct().toList();
	}

	@Override
	public String getOrigTableName(String tableName) {
		return Stream.concat(rows.stream(), operations.keySet().stream()).filter(row -> row.getTableName().equals(tableName)).findFirst().map(Row::getOriginalTableName).orElse(tableName);
	}

	@Override
	public Iterator<Row> getAddedRows(String tableName) {
		return pending(tableName, "insert");
	}

	@Override
	public Iterator<Row> getUpdatedRows(String tableName) {
		return pending(tableName, "update");
	}

	@Override
	public Iterator<Row> getDeletedRows(String tableName) {
		return pending(tableName, "delete");
	}

	private Iterator<Row> pending(String tableName, String kind) {
		return operations.keySet().stream().filter(row -> operations.get(row).equals(kind) && row.getTableName().equals(tableName)).toList().iterator();
	}

	@Override
	public Collection<String> getActionsFor(String operation) {
		return actions.get(operation);
	}

	/** Forgets every pending operation: the rows then stand as stored rows. */
	public void clearOperations() {
		operations.clear();
		actions.values().forEach(Set::clear);
		rows.forEach(row -> row.original = row.values.clone());
	}
}
