package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * <h1>DataAccessUtil</h1>
 * This class contains utility methods for retrieve or insert data to database.
 */
public class DataAccessUtil {
	/**
	 * A single shared instance. The class keeps no state of its own and looks up the persistence
	 * again on every call.
	 */
	private static final DataAccessUtil DATA_ACCESS_UTIL = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return DATA_ACCESS_UTIL;
	}

	/**
	 * A DataAccessException is rethrown unchanged and any other failure is wrapped, so callers
	 * only ever handle DataAccessException. All writes and schema changes go through this
	 * persistence.
	 */
	private Persistence getPersistence() throws DataAccessException {
		try {
			return ApiInterfaceUtil.getApiInterfaceImpl().getPersistence();
		} catch (DataAccessException de) {
			throw de;
		} catch (Exception de) {
			throw new DataAccessException(de);
		}
	}

	/**
	 * Same exception handling as getPersistence. All reads in the get and personality methods go
	 * through this read-only persistence.
	 */
	private Persistence getReadOnlyPersistence() throws DataAccessException {
		try {
			return ApiInterfaceUtil.getApiInterfaceImpl().getReadOnlyPersistence();
		} catch (DataAccessException de) {
			throw de;
		} catch (Exception de) {
			throw new DataAccessException(de);
		}
	}

	/**
	 * Same exception handling as getPersistence. Only the getFromCache methods read through this
	 * cached persistence.
	 */
	private ReadOnlyPersistence getCachedPersistence() throws DataAccessException {
		try {
			return ApiInterfaceUtil.getApiInterfaceImpl().getCachedPersistence();
		} catch (DataAccessException de) {
			throw de;
		} catch (Exception de) {
			throw new DataAccessException(de);
		}
	}

	/**
	 * Add a new data into a new row
	 *
	 * @param dataObject : DataObject
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject add(DataObject dataObject) throws DataAccessException {
		// No alias conversion is done. Use add(dataObject, true) when rows of aliased tables are
		// present.
		return getPersistence().add(dataObject);
	}

	/**
	 * Allows the user to create a new data object dynamically.
	 *
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject constructDataObject() throws DataAccessException {
		return getPersistence().constructDataObject();
	}

	/**
	 * Deletes all the rows matching the criteria
	 *
	 * @param condition : Criteria
	 * @throws DataAccessException : DataAccessException
	 */
	public void delete(Criteria condition) throws DataAccessException {
		getPersistence().delete(condition);
	}

	/**
	 * Deletes a row
	 *
	 * @param row : Row
	 * @throws DataAccessException : DataAccessException
	 */
	public void delete(Row row) throws DataAccessException {
		getPersistence().delete(row);
	}

	/**
	 * Get the row specified by row key
	 *
	 * @param tableName : String
	 * @param instance  : Row
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject get(String tableName, Row instance) throws DataAccessException {
		return getReadOnlyPersistence().get(tableName, instance);
	}

	/**
	 * Get the rows specified by row keys
	 *
	 * @param tableName : String
	 * @param instances : List
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject get(String tableName, List instances) throws DataAccessException {
		return getReadOnlyPersistence().get(tableName, instances);
	}

	/**
	 * Get the rows matching the given condition
	 *
	 * @param tableName : String
	 * @param condition : Criteria
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject get(String tableName, Criteria condition) throws DataAccessException {
		return getReadOnlyPersistence().get(tableName, condition);
	}

	/**
	 * Get the rows of the given tables matching the given condition
	 *
	 * @param tableNames : List
	 * @param condition  : Criteria
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject get(List tableNames, Criteria condition) throws DataAccessException {
		return getReadOnlyPersistence().get(tableNames, condition);
	}

	/**
	 * Get the rows of the given tables specified by row keys
	 *
	 * @param tableNames : List
	 * @param instances  : List
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject get(List tableNames, List instances) throws DataAccessException {
		return getReadOnlyPersistence().get(tableNames, instances);
	}

	/**
	 * Get the DataObject for the specified row. In case of tables participating in personalities, this will get the required personality data
	 *
	 * @param tableNames : List
	 * @param instance   : Row
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject get(List tableNames, Row instance) throws DataAccessException {
		return getReadOnlyPersistence().get(tableNames, instance);
	}

	/**
	 * Get the DataObject for the specified row for the given tables and optional tables. In case of tables participating in personalities, this will get the required personality data
	 *
	 * @param tableNames         : List
	 * @param optionalTableNames : List
	 * @param condition          : Criteria
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject get(List tableNames, List optionalTableNames, Criteria condition) throws DataAccessException {
		return getReadOnlyPersistence().get(tableNames, optionalTableNames, condition);
	}

	/**
	 * This is an advanced method for querying across multiple tables.
	 *
	 * @param condition : SelectQuery
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject get(SelectQuery condition) throws DataAccessException {
		return getReadOnlyPersistence().get(condition);
	}

	/**
	 * Get the row specified by row key
	 *
	 * @param tableName : String
	 * @param instance  : Row
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getFromCache(String tableName, Row instance) throws DataAccessException {
		return getCachedPersistence().get(tableName, instance);
	}

	/**
	 * Get the rows specified by row keys
	 *
	 * @param tableName : String
	 * @param instances : List
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getFromCache(String tableName, List instances) throws DataAccessException {
		return getCachedPersistence().get(tableName, instances);
	}

	/**
	 * Get the rows matching the given condition
	 *
	 * @param tableName : String
	 * @param condition : Criteria
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getFromCache(String tableName, Criteria condition) throws DataAccessException {
		return getCachedPersistence().get(tableName, condition);
	}

	/**
	 * Get the rows of the given tables matching the given condition
	 *
	 * @param tableNames : List
	 * @param condition  : Criteria
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getFromCache(List tableNames, Criteria condition) throws DataAccessException {
		return getCachedPersistence().get(tableNames, condition);
	}

	/**
	 * Get the rows of the given tables specified by row keys
	 *
	 * @param tableNames : List
	 * @param instances  : List
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getFromCache(List tableNames, List instances) throws DataAccessException {
		return getCachedPersistence().get(tableNames, instances);
	}

	/**
	 * Get the DataObject for the specified row. In case of tables participating in personalities, this will get the required personality data
	 *
	 * @param tableNames : List
	 * @param instance   : Row
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getFromCache(List tableNames, Row instance) throws DataAccessException {
		return getCachedPersistence().get(tableNames, instance);
	}

	/**
	 * Get the DataObject for the specified row for the given tables and optional tables. In case of tables participating in personalities, this will get the required personality data
	 *
	 * @param tableNames         : List
	 * @param optionalTableNames : List
	 * @param condition          : Criteria
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getFromCache(List tableNames, List optionalTableNames, Criteria condition) throws DataAccessException {
		return getCachedPersistence().get(tableNames, optionalTableNames, condition);
	}

	/**
	 * This is an advanced method for querying across multiple tables.
	 *
	 * @param condition : SelectQuery
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getFromCache(SelectQuery condition) throws DataAccessException {
		return getCachedPersistence().get(condition);
	}

	/**
	 * Get the DataObject for the specified data and personalities
	 *
	 * @param personalities : List
	 * @param condition     : Criteria
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getForPersonalities(List personalities, Criteria condition) throws DataAccessException {
		return getReadOnlyPersistence().getForPersonalities(personalities, condition);
	}

	/**
	 * Get the DataObject for the specified data and personalities
	 *
	 * @param personalities : List
	 * @param instances     : List
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getForPersonalities(List personalities, List instances) throws DataAccessException {
		return getReadOnlyPersistence().getForPersonalities(personalities, instances);
	}

	/**
	 * Get the DataObject for the specified row. In case of tables participating in personalities, this will get the required personality data
	 *
	 * @param personalities : List
	 * @param instance      : Row
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getForPersonalities(List personalities, Row instance) throws DataAccessException {
		return getReadOnlyPersistence().getForPersonalities(personalities, instance);
	}

	/**
	 * Get the DataObject for the specified row. In case of tables participating in personalities, this will get the required personality data
	 *
	 * @param personalities              : List
	 * @param deepRetrievedPersonalities : List
	 * @param instance                   : Row
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Row instance) throws DataAccessException {
		return getReadOnlyPersistence().getForPersonalities(personalities, deepRetrievedPersonalities, instance);
	}

	/**
	 * Gets the rows from the given personalities for the given instances.
	 *
	 * @param personalities              : List
	 * @param deepRetrievedPersonalities : List
	 * @param instances                  : List
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, List instances) throws DataAccessException {
		return getReadOnlyPersistence().getForPersonalities(personalities, deepRetrievedPersonalities, instances);
	}

	/**
	 * Gets the rows from the given personalities matching the given condition.
	 *
	 * @param personalities              : List
	 * @param deepRetrievedPersonalities : List
	 * @param condition                  : Criteria
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Criteria condition) throws DataAccessException {
		return getReadOnlyPersistence().getForPersonalities(personalities, deepRetrievedPersonalities, condition);
	}

	/**
	 * Gets the rows from the given personality alone
	 *
	 * @param personalityName : String
	 * @param condition     : Criteria
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getForPersonality(String personalityName, Criteria condition) throws DataAccessException {
		return getReadOnlyPersistence().getForPersonality(personalityName, condition);
	}

	/**
	 * Gets the rows from the given personality alone
	 *
	 * @param personalityName : String
	 * @param instances       : List
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getForPersonality(String personalityName, List instances) throws DataAccessException {
		return getReadOnlyPersistence().getForPersonality(personalityName, instances);
	}

	/**
	 * Gets the rows from the given personality alone
	 *
	 * @param personalityName : String
	 * @param instance        : Row
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getForPersonality(String personalityName, Row instance) throws DataAccessException {
		return getReadOnlyPersistence().getForPersonality(personalityName, instance);
	}

	/**
	 * Gets the list of personalities that the specified row is of.
	 *
	 * @param instance : Row
	 * @return List
	 * @throws DataAccessException : DataAccessException
	 */
	public List getPersonalities(Row instance) throws DataAccessException {
		return getReadOnlyPersistence().getPersonalities(instance);
	}

	/**
	 * Gets the complete data of the given row.
	 *
	 * @param row : Row
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getCompleteData(Row row) throws DataAccessException {
		return getReadOnlyPersistence().getCompleteData(row);
	}

	/**
	 * Gets the primary key values for the rows matching the given condition.
	 *
	 * @param tableName : String
	 * @param condition : Criteria
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject getPrimaryKeys(String tableName, Criteria condition) throws DataAccessException {
		// Goes straight to the static DataAccess facade rather than the persistence provided by
		// ApiInterfaceUtil.
		return DataAccess.getPrimaryKeys(tableName, condition);
	}

	/**
	 * Checks if the given row is an instance of one or more of the given personalities
	 *
	 * @param instance      : Row
	 * @param personalities : List
	 * @return boolean
	 * @throws DataAccessException : DataAccessException
	 */
	public boolean isInstanceOf(Row instance, List personalities) throws DataAccessException {
		return DataAccess.isInstanceOf(instance, personalities);
	}

	/**
	 * Checks if the given row is an instance of the given personality
	 *
	 * @param instance        : Row
	 * @param personalityName : String
	 * @return boolean
	 * @throws DataAccessException : DataAccessException
	 */
	public boolean isInstanceOf(Row instance, String personalityName) throws DataAccessException {
		return DataAccess.isInstanceOf(instance, personalityName);
	}

	/**
	 * Modifies the specified DataObject
	 *
	 * @param dataObject : DataObject
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject update(DataObject dataObject) throws DataAccessException {
		// No alias conversion is done, so rows of aliased tables are handed to persistence as they
		// are.
		return update(dataObject, false);
	}

	/**
	 * Modifies the data set specified in the given UpdateQuery.
	 *
	 * @param updateQuery : UpdateQuery
	 * @return int
	 * @throws DataAccessException : DataAccessException
	 */
	public int update(UpdateQuery updateQuery) throws DataAccessException {
		return getPersistence().update(updateQuery);
	}

	/**
	 * Gives the list of dominant personalities for this row
	 *
	 * @param instance : Row
	 * @return List
	 * @throws DataAccessException : DataAccessException
	 */
	public List getDominantPersonalities(Row instance) throws DataAccessException {
		return DataAccess.getDominantPersonalities(instance);
	}

	/**
	 * This method will fill the sequence values in the Row object of DataObject.
	 *
	 * @param dataObject : DataObject
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		return getPersistence().fillGeneratedValues(dataObject);
	}

	/**
	 * Drops all the tables in the given module
	 *
	 * @param moduleName : String
	 * @throws DataAccessException : DataAccessException
	 * @throws SQLException        : SQLException
	 */
	public void dropTables(String moduleName) throws DataAccessException, SQLException {
		getPersistence().dropTables(moduleName);
	}

	/**
	 * Creates all the tables in the given module
	 *
	 * @param moduleName : String
	 * @throws DataAccessException : DataAccessException
	 * @throws SQLException        : SQLException
	 */
	public void createTables(String moduleName) throws DataAccessException, SQLException {
		getPersistence().createTables(moduleName);
	}

	/**
	 * Creates tables from the given list of TableDefinition objects.
	 *
	 * @param tables : List
	 * @throws DataAccessException : DataAccessException
	 * @throws SQLException        : SQLException
	 */
	public void createTables(List tables) throws DataAccessException, SQLException {
		getPersistence().createTables(tables);
	}

	/**
	 * Create a table.
	 *
	 * @param moduleName      : String
	 * @param tableDefinition : TableDefinition
	 * @throws DataAccessException : DataAccessException
	 * @throws SQLException        : SQLException
	 */
	public void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException, SQLException {
		getPersistence().createTable(moduleName, tableDefinition);
	}

	/**
	 * Alters the table
	 *
	 * @param alterTableQuery : AlterTableQuery
	 * @throws DataAccessException : DataAccessException
	 * @throws SQLException        : SQLException
	 */
	public void alterTable(AlterTableQuery alterTableQuery) throws DataAccessException, SQLException {
		getPersistence().alterTable(alterTableQuery);
	}

	/**
	 * Drops the given table
	 *
	 * @param tableName : String
	 * @throws DataAccessException : DataAccessException
	 * @throws SQLException        : SQLException
	 */
	public void dropTable(String tableName) throws DataAccessException, SQLException {
		getPersistence().dropTable(tableName);
	}

	/**
	 * This method adds a data dictionary to DataAccess framework
	 *
	 * @param dataDictionary : DataDictionary
	 * @throws DataAccessException : DataAccessException
	 */
	public void addDataDictionary(DataDictionary dataDictionary) throws DataAccessException {
		// Registers the dictionary through the static DataAccess facade, not through the
		// persistence provided by ApiInterfaceUtil.
		DataAccess.addDataDictionary(dataDictionary);
	}

	/**
	 * Performs a delete query
	 *
	 * @param dq : DeleteQuery
	 * @throws DataAccessException : DataAccessException
	 */
	public void delete(DeleteQuery dq) throws DataAccessException {
		getPersistence().delete(dq);
	}

	/**
	 * Add a new data into a new row
	 *
	 * @param dataObject   : DataObject
	 * @param convertAlias : whether rows of aliased tables are converted to their original tables
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject add(DataObject dataObject, boolean convertAlias) throws DataAccessException {
		// Holds only this call's alias-to-original row mapping and is passed from the conversion
		// to the revert.
		HashMap<String, Object> tempValueHolder = new HashMap<>();
		if (convertAlias) {
			// With convertAlias set, the DataObject must be a WritableDataObject, or the cast
			// throws ClassCastException before anything is written. The caller's DataObject is
			// changed in place.
			convertAliasedRowToNormal((WritableDataObject) dataObject, tempValueHolder);
		}
		// The reassignment means the revert step works on the DataObject returned by persistence,
		// not on the one passed in.
		dataObject = getPersistence().add(dataObject);
		if (convertAlias) {
			revertToOriginalRows(dataObject, tempValueHolder);
		}
		return dataObject;
	}

	/**
	 * Modifies the specified DataObject
	 *
	 * @param dataObject   : DataObject
	 * @param convertAlias : whether rows of aliased tables are converted to their original tables
	 * @return DataObject
	 * @throws DataAccessException : DataAccessException
	 */
	public DataObject update(DataObject dataObject, boolean convertAlias) throws DataAccessException {
		// Holds only this call's alias-to-original row mapping and is passed from the conversion
		// to the revert.
		HashMap<String, Object> tempValueHolder = new HashMap<>();
		if (convertAlias) {
			// With convertAlias set, the DataObject must be a WritableDataObject, or the cast
			// throws ClassCastException before anything is written. The caller's DataObject is
			// changed in place.
			convertAliasedRowToNormal((WritableDataObject) dataObject, tempValueHolder);
		}
		// The reassignment means the revert step works on the DataObject returned by persistence,
		// not on the one passed in.
		dataObject = getPersistence().update(dataObject);
		if (convertAlias) {
			revertToOriginalRows(dataObject, tempValueHolder);
		}
		return dataObject;
	}

	/**
	 * Replaces the modified rows of aliased tables with rows of their original tables and keeps the
	 * alias-to-original row mapping in tempValueHolder for revertToOriginalRows.
	 */
	private void convertAliasedRowToNormal(WritableDataObject dataObject, Map<String, Object> tempValueHolder) throws DataAccessException {
		// Copies the modified table names into a new ordered set, so removeIf below never changes
		// the DataObject's own collection and duplicate names are visited once. A null result
		// counts as no modified tables.
		Collection<String> tableAliases = new LinkedHashSet<>((Collection<String>) Optional.ofNullable(dataObject.getModifiedTables()).orElse(Collections.emptyList()));
		// Keeps only alias names: a table whose original name equals its own name is written as it
		// is and needs no conversion.
		tableAliases.removeIf(tableName -> Objects.equals(tableName, dataObject.getOrigTableName(tableName)));
		if (!tableAliases.isEmpty()) {
			Map<Row, Row> updatedRows = new HashMap<>();
			Map<Row, Row> deletedRows = new HashMap<>();
			Map<Row, Row> addedRows = new HashMap<>();
			// Collects the replacement rows under their original table names, apart from the
			// caller's DataObject, until they are merged in below.
			WritableDataObject aliasRowsDO = (WritableDataObject) getInstance().constructDataObject();
			for (String tableAlias : tableAliases) {
				Iterator<Row> rows = dataObject.getUpdatedRows(tableAlias);
				while (rows.hasNext()) {
					Row oldRow = rows.next();
					// The copy starts from the alias row's original values, not its current ones.
					// After clearOperations it then stands as an existing, unchanged row, so the
					// updateRow and deleteRow calls below are recorded against the stored values.
					Row newRow = new Row(oldRow.getOriginalTableName());
					newRow.setAll(oldRow.getOriginalValues());
					aliasRowsDO.addRow(newRow);
					updatedRows.put(oldRow, newRow);
				}
				rows = dataObject.getDeletedRows(tableAlias);
				while (rows.hasNext()) {
					Row oldRow = rows.next();
					Row newRow = new Row(oldRow.getOriginalTableName());
					newRow.setAll(oldRow.getOriginalValues());
					aliasRowsDO.addRow(newRow);
					deletedRows.put(oldRow, newRow);
				}
			}
			// Drops every pending insert that addRow recorded for the updated and deleted copies,
			// so they are not inserted again. This must run before the added rows are copied, or
			// those inserts would be lost too.
			aliasRowsDO.clearOperations();
			for (String tableAlias : tableAliases) {
				Iterator<Row> rows = dataObject.getAddedRows(tableAlias);
				while (rows.hasNext()) {
					Row oldRow = rows.next();
					Row newRow = new Row(oldRow.getOriginalTableName());
					// Added rows take their current values, since they have no stored state yet
					// and must stay pending inserts in aliasRowsDO.
					newRow.setAll(oldRow.getValues());
					aliasRowsDO.addRow(newRow);
					addedRows.put(oldRow, newRow);
				}
			}
			// The alias insert is removed from the caller's DataObject because the same data is
			// now inserted through the original table.
			for (Map.Entry<Row, Row> addedRowEntry : addedRows.entrySet()) {
				Row oldRow = addedRowEntry.getKey();
				dataObject.deleteRow(oldRow);
			}
			for (Map.Entry<Row, Row> updatedRowEntry : updatedRows.entrySet()) {
				Row oldRow = updatedRowEntry.getKey();
				Row newRow = updatedRowEntry.getValue();
				// Puts the alias row's current values onto the copy only now, so updateRow records
				// the change from the original values to the new ones.
				newRow.setAll(oldRow.getValues());
				aliasRowsDO.updateRow(newRow);
				dataObject.deleteRow(oldRow);
			}
			for (Map.Entry<Row, Row> deletedRowEntry : deletedRows.entrySet()) {
				Row oldRow = deletedRowEntry.getKey();
				Row newRow = deletedRowEntry.getValue();
				// Deleted rows are only deleted on the original table. They are not kept for
				// reverting because they are gone after the write.
				aliasRowsDO.deleteRow(newRow);
				dataObject.deleteRow(oldRow);
			}
			if (!aliasRowsDO.isEmpty()) {
				dataObject.merge(aliasRowsDO);
				// Holds only the updated and added rows, keyed by the alias row the caller holds.
				// Each value is the original-table row that takes its place during the write.
				Map<Row, Row> changedRows = new HashMap<>();
				changedRows.putAll(updatedRows);
				changedRows.putAll(addedRows);
				for (Map.Entry<Row, Row> changedRowEntry : changedRows.entrySet()) {
					Row newRow = changedRowEntry.getValue();
					// After the merge the DataObject may hold its own instance of the row, so the
					// value is replaced with that instance. setValue is not a structural change,
					// so it is allowed during iteration.
					newRow = dataObject.findRow(newRow);
					changedRowEntry.setValue(newRow);
				}
				for (String tableAlias : tableAliases) {
					// Removes every alias table, also one with only deleted rows, from the insert,
					// update and delete action lists, so the write does not also target the alias
					// name.
					Optional.ofNullable(dataObject.getActionsFor("insert")).ifPresent(actions -> actions.remove(tableAlias));
					Optional.ofNullable(dataObject.getActionsFor("update")).ifPresent(actions -> actions.remove(tableAlias));
					Optional.ofNullable(dataObject.getActionsFor("delete")).ifPresent(actions -> actions.remove(tableAlias));
				}
				// The map is stored only when aliasRowsDO is not empty. Without this key,
				// revertToOriginalRows does nothing.
				tempValueHolder.put("__OrigToAliasRows", changedRows);
			}
		}
	}

	/**
	 * Puts the aliased rows back in place of the original table rows, taking over their persisted values.
	 */
	private void revertToOriginalRows(DataObject dataObject, Map<String, Object> tempValueHolder) throws DataAccessException {
		// The key is absent when convertAlias was false or no alias rows changed. In that case the
		// DataObject is returned as persistence produced it.
		Map<Row, Row> changedRows = (Map<Row, Row>) tempValueHolder.get("__OrigToAliasRows");
		if (changedRows != null && !changedRows.isEmpty()) {
			// Swapping rows and clearing operations below needs a WritableDataObject. A read-only
			// result cannot be put back in alias form.
			if (!(dataObject instanceof WritableDataObject)) {
				throw new DataAccessException("cannot able to change Alias row because DO is not writable DO");
			}
			for (Map.Entry<Row, Row> changedRowEntry : changedRows.entrySet()) {
				Row aliasRow = changedRowEntry.getKey();
				Row nonAliasRow = changedRowEntry.getValue();
				// Looks the row up again in the DataObject returned by the write, so the alias row
				// takes the values as they stand after persisting, not the ones sent.
				nonAliasRow = dataObject.findRow(nonAliasRow);
				aliasRow.setAll(nonAliasRow.getValues());
				dataObject.deleteRow(nonAliasRow);
				dataObject.addRow(aliasRow);
			}
			((WritableDataObject) dataObject).clearOperations();
		}
	}
}
