/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets columns of one table on the rows matching its criteria.
 */
public class UpdateQuery implements Query {
	final String tableName;
	final Map<String, Object> values = new LinkedHashMap<>();
	Criteria criteria;

	public UpdateQuery(String tableName) {
		this.tableName = tableName;
	}

	public void setUpdateColumn(String columnName, Object value) {
		values.put(columnName, value);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}
}
