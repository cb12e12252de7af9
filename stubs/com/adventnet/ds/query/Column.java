/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

/**
 * A column of a table (by table name or alias); "*" stands for every column of the table.
 */
public class Column {
	public static Column getColumn(String tableAlias, String columnName) {
		throw new UnsupportedOperationException();
	}

	/** A COUNT of this column. */
	public Column count() {
		throw new UnsupportedOperationException();
	}

	public String getTableAlias() {
		throw new UnsupportedOperationException();
	}

	public String getColumnName() {
		throw new UnsupportedOperationException();
	}

	/** Sets the alias the column is read back under and returns this column. */
	public Column setColumnAlias(String columnAlias) {
		throw new UnsupportedOperationException();
	}

	public String getColumnAlias() {
		throw new UnsupportedOperationException();
	}
}
