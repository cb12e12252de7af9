/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

/**
 * A table of a query, under its own name or an alias.
 */
public class Table {
	final String name;
	final String alias;

	private Table(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName, tableName);
	}

	public static Table getTable(String tableName, String tableAlias) {
		return new Table(tableName, tableAlias);
	}

	public String getTableName() {
		return name;
	}

	/** The alias, or the table name when none was given. */
	public String getTableAlias() {
		return alias;
	}
}
