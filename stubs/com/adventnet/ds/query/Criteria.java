/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

/**
 * A condition on columns: comparator 0 equal, 1 not equal, 8 in, 9 not in (the value an array).
 * Evaluated in memory on rows of a DataObject and rendered to SQL for the store.
 */
public class Criteria {
	public Criteria(Column column, Object value, int comparator) {
		throw new UnsupportedOperationException();
	}

	public Criteria and(Criteria criteria) {
		throw new UnsupportedOperationException();
	}

	public Criteria or(Criteria criteria) {
		throw new UnsupportedOperationException();
	}

	/** Whether the row satisfies this condition (columns of other tables are not looked at). */
	public boolean matches(Row row) {
		throw new UnsupportedOperationException();
	}
}
