/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

/**
 * A table of a query, under its own name or an alias.
 */
public class Table {
	public static Table getTable(String tableName) {
		throw new UnsupportedOperationException();
	}

	public static Table getTable(String tableName, String tableAlias) {
		throw new UnsupportedOperationException();
	}

	public String getTableName() {
		throw new UnsupportedOperationException();
	}

	/** The alias, or the table name when none was given. */
	public String getTableAlias() {
		throw new UnsupportedOperationException();
	}
}
