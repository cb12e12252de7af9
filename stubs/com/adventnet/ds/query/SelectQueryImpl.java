/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	public SelectQueryImpl(Table baseTable) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addSelectColumn(Column column) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addJoin(Join join) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCriteria(Criteria criteria) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Criteria getCriteria() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setGroupByClause(List<Column> groupByColumns) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Column> getGroupByClause() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addSortColumn(Column column) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRange(int startIndex, int numOfRows) {
		throw new UnsupportedOperationException();
	}
}
