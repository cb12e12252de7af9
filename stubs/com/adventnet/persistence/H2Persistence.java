/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

import static com.adventnet.persistence.DataAccess.execute;
import static com.adventnet.persistence.DataAccess.quote;
import static com.adventnet.persistence.DataAccess.table;

import com.adventnet.db.persistence.metadata.*;
import com.adventnet.db.persistence.metadata.TableDefinition.ForeignKey;
import com.adventnet.ds.query.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.*;

/**
 * The persistence over the shared H2 connection of DataAccess. Reads return WritableDataObjects of stored
 * rows. A write (add or update alike) runs, in one transaction, the pending operations of the tables its
 * action lists name: inserts parents first (the columns set, a null generated key filled), then updates of
 * the changed columns, then deletes children first.
 */
public class H2Persistence implements Persistence {
	@Override
	public DataObject get(String table, Row instance) throws DataAccessException {
		return get(List.of(table), List.of(instance));
	}

	@Override
	public DataObject get(String table, List instances) throws DataAccessException {
		return get(List.of(table), instances);
	}

	@Override
	public DataObject get(String table, Criteria criteria) throws DataAccessException {
		return get(List.of(table), criteria);
	}

	@Override
	public DataObject get(List tables, Criteria criteria) throws DataAccessException {
		return get(tables.subList(0, 1), tables.subList(1, tables.size()), criteria);
	}

	@Override
	public DataObject get(List tables, List instances) throws DataAccessException {
		Criteria criteria = null;
		for (Object instance : instances) {
			Row row = (Row) instance;
			criteria = criteria == null ? key(row.getOriginalTableName(), row, row.values) : criteria.or(key(row.getOriginalTableName(), row, row.values));
		}
		return criteria == null ? new WritableDataObject() : get(tables, criteria);
	}

	@Override
	public DataObject get(List tables, Row instance) throws DataAccessException {
		return get(tables, List.of(instance));
	}

	/** The first table is the base, each further one joined to one before it by a foreign key of either. */
	@Override
	public DataObject get(List tables, List optionalTables, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable((String) tables.get(0)));
		List<String> all = new ArrayList<>(tables);
		all.addAll(optionalTables);
		for (int i = 0; i < all.size(); i++) {
			if (i > 0) {
				query.addJoin(join(all.subList(0, i), all.get(i), i < tables.size() ? Join.INNER_JOIN : Join.LEFT_JOIN));
			}
			query.addSelectColumn(Column.getColumn(all.get(i), "*"));
		}
		query.setCriteria(criteria);
		return get(query);
	}

	private static Join join(List<String> joined, String table, int type) throws DataAccessException {
		for (String other : joined) {
			for (ForeignKey fk : table(table).getForeignKeys()) {
				if (fk.referencedTable().equals(other)) {
					return new Join(Table.getTable(other), Table.getTable(table), new String[] {fk.referencedColumn()}, new String[] {fk.column()}, type);
				}
			}
			for (ForeignKey fk : table(other).getForeignKeys()) {
				if (fk.referencedTable().equals(table)) {
					return new Join(Table.getTable(other), Table.getTable(table), new String[] {fk.column()}, new String[] {fk.referencedColumn()}, type);
				}
			}
		}
		throw new DataAccessException("No foreign key links " + table + " to " + joined);
	}

	/** One row per table alias of the selected columns, de-duplicated by alias and key where the key was selected. */
	@Override
	public DataObject get(SelectQuery query) throws DataAccessException {
		WritableDataObject dobj = new WritableDataObject();
		Set<String> seen = new HashSet<>();
		try {
			Object[] sql = Sql.render(query);
			List<String[]> columns = (List<String[]>) sql[2];
			for (Object[] values : DataAccess.select(sql)) {
				Map<String, Row> rows = new LinkedHashMap<>();
				for (int i = 0; i < values.length; i++) {
					String[] column = columns.get(i);
					if (column[1] != null && values[i] != null) {
						rows.computeIfAbsent(column[0], alias -> new Row(table(column[1]), alias)).set(column[2], values[i]);
					}
				}
				for (Row row : rows.values()) {
					if (row.key().contains(null) || seen.add(row.getTableName() + row.key())) {
						dobj.addRow(row);
					}
				}
			}
		} catch (QueryConstructionException | SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		dobj.clearOperations();
		return dobj;
	}

	@Override
	public DataObject constructDataObject() throws DataAccessException {
		return new WritableDataObject();
	}

	@Override
	public DataObject add(DataObject dobj) throws DataAccessException {
		return update(dobj);
	}

	@Override
	public DataObject update(DataObject dobj) throws DataAccessException {
		List<Object> writes = new ArrayList<>();
		for (String table : ordered(dobj.getActionsFor("insert"), false)) {
			dobj.getAddedRows(table).forEachRemaining(writes::add);
		}
		for (String table : dobj.getActionsFor("update")) {
			dobj.getUpdatedRows(table).forEachRemaining(row -> {
				UpdateQuery query = new UpdateQuery(table);
				query.setCriteria(key(table, row, row.original));
				for (int i = 0; i < row.values.length; i++) {
					if (!Objects.equals(row.values[i], row.original[i])) {
						query.setUpdateColumn(row.getColumns().get(i), row.values[i]);
					}
				}
				if (!row.getValues().equals(row.getOriginalValues())) {
					writes.add(query);
				}
			});
		}
		for (String table : ordered(dobj.getActionsFor("delete"), true)) {
			dobj.getDeletedRows(table).forEachRemaining(row -> writes.add(key(table, row, row.original)));
		}
		try {
			Connection connection = DataAccess.connection();
			connection.setAutoCommit(false);
			try {
				for (Object write : writes) {
					if (write instanceof Row row) {
						row.generate();
					}
					run(write);
				}
				connection.commit();
			} catch (Exception e) {
				connection.rollback();
				throw e;
			} finally {
				connection.setAutoCommit(true);
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		((WritableDataObject) dobj).clearOperations();
		return dobj;
	}

	private static List<String> ordered(Collection<String> tables, boolean childrenFirst) {
		List<String> ordered = new ArrayList<>(tables);
		ordered.sort(Comparator.comparingInt(DataAccess::depth));
		if (childrenFirst) {
			Collections.reverse(ordered);
		}
		return ordered;
	}

	/** Equality of the table's key columns with the key in values (the row's current or original ones). */
	private static Criteria key(String table, Row row, Object[] values) {
		Criteria key = null;
		for (String column : row.definition.getPrimaryKey()) {
			Criteria equal = new Criteria(Column.getColumn(table, column), values[row.getColumns().indexOf(column)], 0);
			key = key == null ? equal : key.and(equal);
		}
		return key;
	}

	@Override
	public int update(UpdateQuery query) throws DataAccessException {
		return run(query);
	}

	@Override
	public void delete(Criteria criteria) throws DataAccessException {
		run(criteria);
	}

	@Override
	public void delete(Row row) throws DataAccessException {
		run(key(row.getOriginalTableName(), row, row.values));
	}

	@Override
	public void delete(DeleteQuery query) throws DataAccessException {
		run(query);
	}

	/** Runs an insert (of a Row), an update, a delete (a Criteria deletes from its table) or an alter (registering the columns). */
	private static int run(Object query) throws DataAccessException {
		try {
			Object[] sql = Sql.render(query);
			int count = execute((String) sql[0], (List<?>) sql[1]);
			for (String[] column : (List<String[]>) sql[2]) {
				table(column[0]).addColumn(column[1], column[2]);
			}
			return count;
		} catch (QueryConstructionException | SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	@Override
	public DataObject fillGeneratedValues(DataObject dobj) throws DataAccessException {
		try {
			for (Row row : ((WritableDataObject) dobj).rows) {
				row.generate();
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		return dobj;
	}

	@Override
	public DataObject getForPersonalities(List personalities, Criteria criteria) throws DataAccessException {
		return get(tables(personalities), criteria);
	}

	@Override
	public DataObject getForPersonalities(List personalities, List instances) throws DataAccessException {
		return get(tables(personalities), instances);
	}

	@Override
	public DataObject getForPersonalities(List personalities, Row instance) throws DataAccessException {
		return get(tables(personalities), instance);
	}

	@Override
	public DataObject getForPersonalities(List personalities, List deep, Row instance) throws DataAccessException {
		return get(tables(personalities, deep), instance);
	}

	@Override
	public DataObject getForPersonalities(List personalities, List deep, List instances) throws DataAccessException {
		return get(tables(personalities, deep), instances);
	}

	@Override
	public DataObject getForPersonalities(List personalities, List deep, Criteria criteria) throws DataAccessException {
		return get(tables(personalities, deep), criteria);
	}

	@Override
	public DataObject getForPersonality(String personality, Criteria criteria) throws DataAccessException {
		return get(tables(List.of(personality)), criteria);
	}

	@Override
	public DataObject getForPersonality(String personality, List instances) throws DataAccessException {
		return get(tables(List.of(personality)), instances);
	}

	@Override
	public DataObject getForPersonality(String personality, Row instance) throws DataAccessException {
		return get(tables(List.of(personality)), instance);
	}

	private static List<String> tables(List<?>... personalityLists) {
		Set<String> tables = new LinkedHashSet<>();
		for (List<?> personalities : personalityLists) {
			for (Object personality : personalities) {
				tables.addAll(Objects.requireNonNull(DataAccess.getPersonalityTables((String) personality), "Unknown personality " + personality));
			}
		}
		return new ArrayList<>(tables);
	}

	/** The personalities holding the row's table, where the row is stored. */
	@Override
	public List<String> getPersonalities(Row instance) throws DataAccessException {
		String table = instance.getOriginalTableName();
		boolean stored = get(table, instance).containsTable(table);
		return DataAccess.personalities().entrySet().stream().filter(e -> stored && e.getValue().contains(table)).map(Map.Entry::getKey).toList();
	}

	/** The row with the rows of every table whose foreign key refers to it or, deeply, to those. */
	@Override
	public DataObject getCompleteData(Row row) throws DataAccessException {
		List<String> tables = new ArrayList<>(List.of(row.getOriginalTableName()));
		for (int i = 0; i < tables.size(); i++) {
			String parent = tables.get(i);
			for (TableDefinition td : DataAccess.definitions()) {
				if (!tables.contains(td.getTableName()) && td.getForeignKeys().stream().anyMatch(fk -> fk.referencedTable().equals(parent))) {
					tables.add(td.getTableName());
				}
			}
		}
		return get(tables, row);
	}

	@Override
	public void createTables(String module) throws DataAccessException, SQLException {
		create(DataAccess.MODULES.get(module).getTableDefinitions());
	}

	/** Registers the tables not yet registered under the module "Default", and creates them as registered. */
	@Override
	public void createTables(List tables) throws DataAccessException, SQLException {
		for (Object td : tables) {
			register("Default", (TableDefinition) td);
		}
		create(((List<TableDefinition>) tables).stream().map(td -> table(td.getTableName())).toList());
	}

	/** Once the table is created, the given definition replaces one registered under the same name, such as a dropped table's. */
	@Override
	public void createTable(String module, TableDefinition td) throws DataAccessException, SQLException {
		create(List.of(td));
		DataAccess.MODULES.values().forEach(dd -> dd.getTableDefinitions().removeIf(old -> old.getTableName().equals(td.getTableName())));
		register(module, td);
	}

	private static void register(String module, TableDefinition td) {
		if (DataAccess.getTableDefinition(td.getTableName()) == null) {
			DataAccess.MODULES.computeIfAbsent(module, DataDictionary::new).addTableDefinition(td);
		}
	}

	private static void create(List<TableDefinition> tds) throws SQLException {
		for (String table : ordered(tds.stream().map(TableDefinition::getTableName).toList(), false)) {
			TableDefinition td = tds.stream().filter(given -> given.getTableName().equals(table)).findFirst().get();
			List<String> parts = new ArrayList<>();
			td.getColumnNames().forEach(column -> parts.add(quote(column) + " " + td.getDataType(column)));
			parts.add("PRIMARY KEY (" + String.join(", ", td.getPrimaryKey().stream().map(DataAccess::quote).toList()) + ")");
			for (ForeignKey fk : td.getForeignKeys()) {
				parts.add("FOREIGN KEY (" + quote(fk.column()) + ") REFERENCES " + quote(fk.referencedTable()) + " (" + quote(fk.referencedColumn()) + ") ON DELETE " + fk.onDelete());
			}
			execute("CREATE TABLE " + quote(table) + " (" + String.join(", ", parts) + ")", List.of());
			if (td.getGeneratedColumn() != null) {
				execute("CREATE SEQUENCE " + quote(table + "_SEQ"), List.of());
			}
		}
	}

	@Override
	public void alterTable(AlterTableQuery query) throws DataAccessException, SQLException {
		run(query);
	}

	@Override
	public void dropTable(String table) throws DataAccessException, SQLException {
		execute("DROP TABLE " + quote(table), List.of());
		execute("DROP SEQUENCE IF EXISTS " + quote(table + "_SEQ"), List.of());
	}

	@Override
	public void dropTables(String module) throws DataAccessException, SQLException {
		for (String table : ordered(DataAccess.MODULES.get(module).getTableDefinitions().stream().map(TableDefinition::getTableName).toList(), true)) {
			dropTable(table);
		}
	}
}
