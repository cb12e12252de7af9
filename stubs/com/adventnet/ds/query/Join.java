/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

/**
 * A join of a query: baseTable.baseColumns = referencedTable.referencedColumns.
 */
public class Join {
	final Table baseTable;
	final Table referencedTable;
	final String[] baseColumns;
	final String[] referencedColumns;
	final int joinType;

	public static final int INNER_JOIN = 2;
	public static final int LEFT_JOIN = 1;

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}
}
