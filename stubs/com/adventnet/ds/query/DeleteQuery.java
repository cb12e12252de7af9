/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

/**
 * Deletes the rows of one table matching its criteria.
 */
public class DeleteQuery implements Query {
	final String tableName;
	Criteria criteria;

	public DeleteQuery(String tableName) {
		this.tableName = tableName;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}
}
