/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

/**
 * Adds columns to an existing table.
 */
public class AlterTableQuery implements Query {
	public AlterTableQuery(String tableName) {
		throw new UnsupportedOperationException();
	}

	/** dataType is an SQL type such as BIGINT, INTEGER, BOOLEAN or VARCHAR(250). */
	public void addColumn(String columnName, String dataType) {
		throw new UnsupportedOperationException();
	}
}
