/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

import java.util.List;

/**
 * One row of a table, holding a value for each column of the table's definition. A new row gets its
 * generated key from the table's sequence at once. Rows compare by identity.
 */
public class Row {
	public Row(String tableName) {
		throw new UnsupportedOperationException();
	}

	/** A new row of tableName standing under tableAlias. */
	public Row(String tableName, String tableAlias) {
		throw new UnsupportedOperationException();
	}

	public Object get(String columnName) {
		throw new UnsupportedOperationException();
	}

	/** Throws IllegalArgumentException for a column the table does not have. */
	public void set(String columnName, Object value) {
		throw new UnsupportedOperationException();
	}

	/** Sets every column from values, in the order of getColumns. */
	public void setAll(List<Object> values) {
		throw new UnsupportedOperationException();
	}

	/** The values in the order of getColumns. */
	public List<Object> getValues() {
		throw new UnsupportedOperationException();
	}

	/** The values as they were loaded from the store (or as created). */
	public List<Object> getOriginalValues() {
		throw new UnsupportedOperationException();
	}

	public List<String> getColumns() {
		throw new UnsupportedOperationException();
	}

	/** The alias where the row came from an aliased table, else the table name. */
	public String getTableName() {
		throw new UnsupportedOperationException();
	}

	public String getOriginalTableName() {
		throw new UnsupportedOperationException();
	}
}
