/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

import java.util.List;

/**
 * A select over one base table with joins, criteria, a group-by, sorting and a row range.
 */
public interface SelectQuery extends Query {
	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setGroupByClause(List<Column> groupByColumns);

	/** The group-by columns, null when none. */
	List<Column> getGroupByClause();

	void addSortColumn(Column column);

	/** Rows from startIndex (1 is the first) on, at most numOfRows of them. */
	void setRange(int startIndex, int numOfRows);
}
