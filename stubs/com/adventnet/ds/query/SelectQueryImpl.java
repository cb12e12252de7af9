/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	final Table baseTable;
	final List<Column> columns = new ArrayList<>();
	final List<Join> joins = new ArrayList<>();
	final List<Column> sortColumns = new ArrayList<>();
	Criteria criteria;
	List<Column> groupBy;
	int startIndex;
	int numOfRows;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	@Override
	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void setGroupByClause(List<Column> groupByColumns) {
		groupBy = groupByColumns;
	}

	@Override
	public List<Column> getGroupByClause() {
		return groupBy;
	}

	@Override
	public void addSortColumn(Column column) {
		sortColumns.add(column);
	}

	@Override
	public void setRange(int startIndex, int numOfRows) {
		this.startIndex = startIndex;
		this.numOfRows = numOfRows;
	}
}
