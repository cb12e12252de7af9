/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.SQLException;
import java.util.List;

/**
 * Writes, personality reads and schema changes of the store.
 */
public interface Persistence extends ReadOnlyPersistence {
	DataObject constructDataObject() throws DataAccessException;

	/** Writes the pending operations and returns the DataObject with them cleared. */
	DataObject add(DataObject dataObject) throws DataAccessException;

	DataObject update(DataObject dataObject) throws DataAccessException;

	int update(UpdateQuery updateQuery) throws DataAccessException;

	void delete(Criteria condition) throws DataAccessException;

	void delete(Row row) throws DataAccessException;

	void delete(DeleteQuery deleteQuery) throws DataAccessException;

	DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException;

	DataObject getForPersonalities(List personalities, Criteria condition) throws DataAccessException;

	DataObject getForPersonalities(List personalities, List instances) throws DataAccessException;

	DataObject getForPersonalities(List personalities, Row instance) throws DataAccessException;

	DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Row instance) throws DataAccessException;

	DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, List instances) throws DataAccessException;

	DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Criteria condition) throws DataAccessException;

	DataObject getForPersonality(String personalityName, Criteria condition) throws DataAccessException;

	DataObject getForPersonality(String personalityName, List instances) throws DataAccessException;

	DataObject getForPersonality(String personalityName, Row instance) throws DataAccessException;

	List getPersonalities(Row instance) throws DataAccessException;

	/** The row with its children: the rows of every table whose foreign key refers to it, deeply. */
	DataObject getCompleteData(Row row) throws DataAccessException;

	void createTables(String moduleName) throws DataAccessException, SQLException;

	void createTables(List tables) throws DataAccessException, SQLException;

	void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException, SQLException;

	void alterTable(AlterTableQuery alterTableQuery) throws DataAccessException, SQLException;

	void dropTable(String tableName) throws DataAccessException, SQLException;

	void dropTables(String moduleName) throws DataAccessException, SQLException;
}
