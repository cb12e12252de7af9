/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

/**
 * The reads of the store. A row given as instance is looked up by its primary key. Several tables are
 * read together, linked by their foreign keys (the first table the base, the others joined to it).
 */
public interface ReadOnlyPersistence {
	DataObject get(String tableName, Row instance) throws DataAccessException;

	DataObject get(String tableName, List instances) throws DataAccessException;

	/** A null criteria reads every row. */
	DataObject get(String tableName, Criteria condition) throws DataAccessException;

	DataObject get(List tableNames, Criteria condition) throws DataAccessException;

	DataObject get(List tableNames, List instances) throws DataAccessException;

	DataObject get(List tableNames, Row instance) throws DataAccessException;

	/** The tables in tableNames must have matching rows, those in optionalTableNames may lack them. */
	DataObject get(List tableNames, List optionalTableNames, Criteria condition) throws DataAccessException;

	DataObject get(SelectQuery query) throws DataAccessException;
}
