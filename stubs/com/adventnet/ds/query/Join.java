/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

/**
 * A join of a query: baseTable.baseColumns = referencedTable.referencedColumns.
 */
public class Join {
	public static final int INNER_JOIN = 2;
	public static final int LEFT_JOIN = 1;

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		throw new UnsupportedOperationException();
	}
}
