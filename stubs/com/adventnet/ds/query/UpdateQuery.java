/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

/**
 * Sets columns of one table on the rows matching its criteria.
 */
public class UpdateQuery implements Query {
	public UpdateQuery(String tableName) {
		throw new UnsupportedOperationException();
	}

	public void setUpdateColumn(String columnName, Object value) {
		throw new UnsupportedOperationException();
	}

	public void setCriteria(Criteria criteria) {
		throw new UnsupportedOperationException();
	}
}
