/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Arrays;

/**
 * A condition on columns: comparator 0 equal, 1 not equal, 8 in, 9 not in (the value an array).
 * Evaluated in memory on rows of a DataObject and rendered to SQL for the store.
 */
public class Criteria {
	final Column column;
	final Object value;
	final int comparator;
	/** Set for a combination of two criteria. */
	final Criteria left;
	final Criteria right;
	final boolean and;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, null, null, false);
	}

	private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right, boolean and) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.left = left;
		this.right = right;
		this.and = and;
	}

	public Criteria and(Criteria criteria) {
		return new Criteria(null, null, 0, this, criteria, true);
	}

	public Criteria or(Criteria criteria) {
		return new Criteria(null, null, 0, this, criteria, false);
	}

	/** Whether the row satisfies this condition (columns of other tables are not looked at). */
	public boolean matches(Row row) {
		if (left != null) {
			return and ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		if (!column.table.equals(row.getTableName()) && !column.table.equals(row.getOriginalTableName())) {
			return true;
		}
		Object rowValue = row.get(column.name);
		if (comparator == 8 || comparator == 9) {
			return Arrays.stream((Object[]) value).anyMatch(v -> same(rowValue, v)) == (comparator == 8);
		}
		return same(rowValue, value) == (comparator == 0);
	}

	/** Values compare as text, so 5L equals "5"; null equals only null. */
	private static boolean same(Object a, Object b) {
		return a == null || b == null ? a == b : String.valueOf(a).equals(String.valueOf(b));
	}
}
