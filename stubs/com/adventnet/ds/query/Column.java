/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

/**
 * A column of a table (by table name or alias); "*" stands for every column of the table.
 */
public class Column {
	final String table;
	final String name;
	String alias;
	boolean count;

	private Column(String table, String name) {
		this.table = table;
		this.name = name;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	/** A COUNT of this column. */
	public Column count() {
		count = true;
		return this;
	}

	public String getTableAlias() {
		return table;
	}

	public String getColumnName() {
		return name;
	}

	/** Sets the alias the column is read back under and returns this column. */
	public Column setColumnAlias(String columnAlias) {
		alias = columnAlias;
		return this;
	}

	public String getColumnAlias() {
		return alias;
	}
}
