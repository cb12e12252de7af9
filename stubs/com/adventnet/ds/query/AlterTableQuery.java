/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds columns to an existing table.
 */
public class AlterTableQuery implements Query {
	final String tableName;
	final Map<String, String> columns = new LinkedHashMap<>();

	public AlterTableQuery(String tableName) {
		this.tableName = tableName;
	}

	/** dataType is an SQL type such as BIGINT, INTEGER, BOOLEAN or VARCHAR(250). */
	public void addColumn(String columnName, String dataType) {
		columns.put(columnName, dataType);
	}
}
