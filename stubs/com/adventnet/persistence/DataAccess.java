/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.*;

import java.sql.*;
import java.util.*;

/**
 * The static side of the store: the registered data dictionaries and the H2 database.
 */
public class DataAccess {
	static final Map<String, DataDictionary> MODULES = new LinkedHashMap<>();
	private static final H2Persistence PERSISTENCE = new H2Persistence();
	private static Connection connection;

	/** A module of the same name already registered takes in the tables and personalities. */
	public static void addDataDictionary(DataDictionary dataDictionary) throws DataAccessException {
		MODULES.merge(dataDictionary.getModuleName(), dataDictionary, (module, added) -> {
			if (module != added) {
				added.getTableDefinitions().forEach(module::addTableDefinition);
				module.getPersonalities().putAll(added.getPersonalities());
			}
			return module;
		});
	}

	/** The registered definition of the table, null when none. */
	public static TableDefinition getTableDefinition(String tableName) {
		return definitions().stream().filter(td -> td.getTableName().equals(tableName)).findFirst().orElse(null);
	}

	/** The tables of the registered personality, the dominant one first; null when none. */
	public static List<String> getPersonalityTables(String personalityName) {
		return personalities().get(personalityName);
	}

	/** Rows holding only the primary-key values of the rows matching the condition. */
	public static DataObject getPrimaryKeys(String tableName, Criteria condition) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		for (String column : table(tableName).getPrimaryKey()) {
			query.addSelectColumn(Column.getColumn(tableName, column));
		}
		query.setCriteria(condition);
		return PERSISTENCE.get(query);
	}

	public static boolean isInstanceOf(Row instance, List personalities) throws DataAccessException {
		return !Collections.disjoint(PERSISTENCE.getPersonalities(instance), personalities);
	}

	public static boolean isInstanceOf(Row instance, String personalityName) throws DataAccessException {
		return PERSISTENCE.getPersonalities(instance).contains(personalityName);
	}

	/** The personalities whose dominant table is the row's table, where the row is stored. */
	public static List getDominantPersonalities(Row instance) throws DataAccessException {
		return PERSISTENCE.getPersonalities(instance).stream().filter(name -> getPersonalityTables(name).get(0).equals(instance.getOriginalTableName())).toList();
	}

	/**
	 * Runs the query and returns its rows as arrays; the first element holds the column aliases (the
	 * column name where a column has no alias).
	 */
	public static List<Object[]> executeQuery(SelectQuery query) throws QueryConstructionException, DataAccessException {
		Object[] sql = Sql.render(query);
		List<Object[]> result = new ArrayList<>();
		result.add(((List<String[]>) sql[2]).stream().map(column -> column[3]).toArray());
		try {
			result.addAll(select(sql));
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		return result;
	}

	static TableDefinition table(String tableName) {
		TableDefinition td = getTableDefinition(tableName);
		if (td == null) {
			throw new IllegalArgumentException("Unknown table " + tableName);
		}
		return td;
	}

	static List<TableDefinition> definitions() {
		return MODULES.values().stream().flatMap(module -> module.getTableDefinitions().stream()).toList();
	}

	static Map<String, List<String>> personalities() {
		Map<String, List<String>> personalities = new LinkedHashMap<>();
		MODULES.values().forEach(module -> personalities.putAll(module.getPersonalities()));
		return personalities;
	}

	/** The longest foreign-key path from the table (self-references left out). */
	static int depth(String tableName) {
		TableDefinition td = getTableDefinition(tableName);
		return td == null ? 0 : td.getForeignKeys().stream().filter(fk -> !fk.referencedTable().equals(tableName)).mapToInt(fk -> 1 + depth(fk.referencedTable())).max().orElse(0);
	}

	static Connection connection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection("jdbc:h2:mem:sdpod;DB_CLOSE_DELAY=-1");
		}
		return connection;
	}

	private static PreparedStatement prepare(String sql, List<?> params) throws SQLException {
		PreparedStatement statement = connection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
		return statement;
	}

	static int execute(String sql, List<?> params) throws SQLException {
		try (PreparedStatement statement = prepare(sql, params)) {
			return statement.executeUpdate();
		}
	}

	static List<Object[]> select(Object[] sql) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		try (PreparedStatement statement = prepare((String) sql[0], (List<?>) sql[1]); ResultSet result = statement.executeQuery()) {
			while (result.next()) {
				Object[] row = new Object[result.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = result.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	static Long nextValue(String tableName) throws SQLException {
		return (Long) select(new Object[] {"SELECT NEXT VALUE FOR " + quote(tableName + "_SEQ"), List.of()}).get(0)[0];
	}

	static String quote(String name) {
		return '"' + name + '"';
	}
}
