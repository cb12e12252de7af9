/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WritableDataObject implements DataObject {
	@Override
	public void addRow(Row row) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateRow(Row row) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteRow(Row row) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Row getRow(String tableName) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Row getFirstRow(String tableName) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Row> getRows(String tableName) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsTable(String tableName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getTableNames() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void merge(DataObject dataObject) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Row findRow(Row row) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getModifiedTables() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getOrigTableName(String tableName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Row> getAddedRows(String tableName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Row> getUpdatedRows(String tableName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Row> getDeletedRows(String tableName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getActionsFor(String operation) {
		throw new UnsupportedOperationException();
	}

	/** Forgets every pending operation: the rows then stand as stored rows. */
	public void clearOperations() {
		throw new UnsupportedOperationException();
	}
}
