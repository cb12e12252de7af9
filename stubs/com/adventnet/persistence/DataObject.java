/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Rows per table name (the alias for rows of an aliased table) with pending operations.
 */
public interface DataObject {
	/** Adds the row as a pending insert. */
	void addRow(Row row) throws DataAccessException;

	/** Marks the row updated; a row pending insert stays an insert. */
	void updateRow(Row row) throws DataAccessException;

	/** Removes the row; a stored row becomes a pending delete. */
	void deleteRow(Row row) throws DataAccessException;

	/** The first row of the table, null when none. */
	Row getRow(String tableName) throws DataAccessException;

	/** The first row of the table matching the criteria, null when none. */
	Row getRow(String tableName, Criteria criteria) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	/** The rows of the table; remove() on the iterator deletes the row. */
	Iterator<Row> getRows(String tableName) throws DataAccessException;

	/** The rows of the table matching the criteria (all rows for null); remove() deletes the row. */
	Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

	/** The column's value in the table's first row, null when the table has no row. */
	Object getFirstValue(String tableName, String columnName) throws DataAccessException;

	boolean containsTable(String tableName);

	List<String> getTableNames();

	/** Takes in the other DataObject's rows with their pending operations. */
	void merge(DataObject dataObject) throws DataAccessException;

	/** The row of this DataObject with the same table name and key, null when none. */
	Row findRow(Row row) throws DataAccessException;

	boolean isEmpty();

	/** The table names with pending operations. */
	List<String> getModifiedTables();

	/** The original table name of the rows held under tableName. */
	String getOrigTableName(String tableName);

	Iterator<Row> getAddedRows(String tableName);

	Iterator<Row> getUpdatedRows(String tableName);

	Iterator<Row> getDeletedRows(String tableName);

	/**
	 * The live, changeable collection of table names with pending operations of the kind ("insert",
	 * "update" or "delete"). A write does exactly what these collections list.
	 */
	Collection<String> getActionsFor(String operation);
}
