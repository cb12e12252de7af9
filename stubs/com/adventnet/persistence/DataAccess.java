/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

/**
 * The static side of the store: the registered data dictionaries and the H2 database.
 */
public class DataAccess {
	public static void addDataDictionary(DataDictionary dataDictionary) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	/** The registered definition of the table, null when none. */
	public static TableDefinition getTableDefinition(String tableName) {
		throw new UnsupportedOperationException();
	}

	/** The tables of the registered personality, the dominant one first; null when none. */
	public static List<String> getPersonalityTables(String personalityName) {
		throw new UnsupportedOperationException();
	}

	/** Rows holding only the primary-key values of the rows matching the condition. */
	public static DataObject getPrimaryKeys(String tableName, Criteria condition) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	public static boolean isInstanceOf(Row instance, List personalities) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	public static boolean isInstanceOf(Row instance, String personalityName) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	/** The personalities whose dominant table is the row's table, where the row is stored. */
	public static List getDominantPersonalities(Row instance) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Runs the query and returns its rows as arrays; the first element holds the column aliases (the
	 * column name where a column has no alias).
	 */
	public static List<Object[]> executeQuery(SelectQuery query) throws QueryConstructionException, DataAccessException {
		throw new UnsupportedOperationException();
	}
}
