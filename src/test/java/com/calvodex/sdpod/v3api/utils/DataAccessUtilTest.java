/*
 * Tests DataAccessUtil against the host's persistence using a two-table schema. The schema has a
 * parent table and a child table whose PARENT_ID references the parent with cascading delete, both
 * in one personality. The schema is created once, and before each test every parent is deleted,
 * which through the cascade clears the children. Tests cover adds and generated keys, updates,
 * deletes, the plain and cached reads, personalities and schema changes. They also cover writing
 * rows read under a table alias back to the original table, including when persistence returns a
 * DataObject proxy that is not writable.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.host.HostApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DataAccessUtilTest {
	private static final DataAccessUtil DAU = DataAccessUtil.getInstance();
	/**
	 * HOST is registered in createSchema and registered again after the proxy test. PERSISTENCE is
	 * captured once so that the proxy can delegate to the real store.
	 */
	private static final HostApiInterface HOST = new HostApiInterface();
	private static final Persistence PERSISTENCE = HOST.getPersistence();
	private static final String P = "DauParent";
	private static final String C = "DauChild";
	/**
	 * The name under which aliased() reads the parent table.
	 */
	private static final String ALIAS = "DauAlias";

	@BeforeAll
	static void createSchema() throws Exception {
		// Registered before any DAU call; the proxy test shows that DataAccessUtil reaches
		// persistence through whichever implementation is registered.
		ApiInterfaceUtil.setApiInterfaceImpl(HOST);
		DataDictionary module = new DataDictionary("DauModule");
		TableDefinition child = table(C, "NOTE");
		child.addColumn("PARENT_ID", "BIGINT");
		// CASCADE on the child's foreign key is what lets clear() and the delete tests remove
		// children by deleting parents.
		child.addForeignKey("PARENT_ID", P, "ID", "CASCADE");
		module.addTableDefinition(child);
		module.addTableDefinition(table(P, "NAME"));
		// Both tables belong to one personality, which the personality tests read as a unit.
		module.addPersonality("DauPerson", List.of(P, C));
		DAU.addDataDictionary(module);
		DAU.createTables("DauModule");
	}

	/** A table with a generated BIGINT key ID and a VARCHAR column. */
	private static TableDefinition table(String name, String column) {
		TableDefinition table = new TableDefinition(name);
		table.addColumn("ID", "BIGINT");
		table.addColumn(column, "VARCHAR(50)");
		table.setPrimaryKey("ID");
		// With ID generated, rows can be added without a key, and the added rows get their keys at
		// write time.
		table.setGeneratedColumn("ID");
		return table;
	}

	@BeforeEach
	void clear() throws Exception {
		// Deleting every parent empties both tables through the cascade, so each test sees only
		// the rows it adds.
		DAU.delete(new DeleteQuery(P));
	}

	/** Stores parents a and b, each with a child a1 or b1 (added first), and returns the parent rows. */
	private static List<Row> seed() throws Exception {
		DataObject dataObject = DAU.constructDataObject();
		List<Row> parents = new ArrayList<>();
		for (String name : List.of("a", "b")) {
			Row parent = new Row(P);
			parent.set("NAME", name);
			Row child = new Row(C);
			// The parent's ID is read before anything is stored; the first test checks that
			// afterwards the stored child's PARENT_ID equals the key on the parent Row.
			child.set("PARENT_ID", parent.get("ID"));
			child.set("NOTE", name + "1");
			// The child goes into the DataObject ahead of its parent; the first test checks that
			// add still stores both, as the foreign key needs.
			dataObject.addRow(child);
			dataObject.addRow(parent);
			parents.add(parent);
		}
		DAU.add(dataObject);
		return parents;
	}

	/** The stored values of the column, sorted. */
	private static List<Object> stored(String table, String column) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, column));
		query.addSortColumn(Column.getColumn(table, column));
		List<Object[]> result = DataAccess.executeQuery(query);
		// The first element of the query result is skipped, and each remaining array gives its
		// single selected value at index 0.
		return result.subList(1, result.size()).stream().map(values -> values[0]).toList();
	}

	/** The column's values in the DataObject's rows of the table, sorted as text. */
	private static List<Object> values(DataObject dataObject, String table, String column) throws Exception {
		List<Object> values = new ArrayList<>();
		for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext();) {
			values.add(rows.next().get(column));
		}
		// Sorting on String.valueOf compares null as the text "null" and numbers as text, so 10
		// sorts before 9.
		values.sort((x, y) -> String.valueOf(x).compareTo(String.valueOf(y)));
		return values;
	}

	private static Criteria name(String table, String name) {
		// Picks rows by NAME text; passing the alias name works against aliased reads, as
		// aliasChanges shows.
		return new Criteria(Column.getColumn(table, "NAME"), name, 0);
	}

	@Test
	void addStoresParentsBeforeChildrenAndFillsGeneratedValues() throws Exception {
		List<Row> parents = seed();
		assertEquals(List.of("a", "b"), stored(P, "NAME"));
		assertEquals(List.of("a1", "b1"), stored(C, "NOTE"));
		// The stored child a1 must point at the key now held on parent a's Row object.
		assertEquals(parents.get(0).get("ID"), DAU.get(C, new Criteria(Column.getColumn(C, "NOTE"), "a1", 0)).getFirstValue(C, "PARENT_ID"));
		DataObject dataObject = DAU.constructDataObject();
		Row row = new Row(P);
		// An explicit null ID is filled in place: the same DataObject comes back, and the Row it
		// holds now has a key.
		row.set("ID", null);
		dataObject.addRow(row);
		assertSame(dataObject, DAU.fillGeneratedValues(dataObject));
		assertNotNull(row.get("ID"));
	}

	@Test
	void updateWritesChangedRowsAndUpdateQueries() throws Exception {
		seed();
		DataObject dataObject = DAU.get(P, name(P, "a"));
		Row row = dataObject.getFirstRow(P);
		row.set("NAME", "x");
		dataObject.updateRow(row);
		DAU.update(dataObject);
		UpdateQuery query = new UpdateQuery(P);
		query.setUpdateColumn("NAME", "y");
		query.setCriteria(name(P, "b"));
		// Only b matches the query's criteria, so the count is 1; together with the DataObject
		// update, the stored names become x and y.
		assertEquals(1, DAU.update(query));
		assertEquals(List.of("x", "y"), stored(P, "NAME"));
	}

	@Test
	void deleteByCriteriaRowAndDeleteQuery() throws Exception {
		List<Row> parents = seed();
		// Deleting parent a by criteria also removes its child a1 through the cascade.
		DAU.delete(name(P, "a"));
		assertEquals(List.of("b"), stored(P, "NAME"));
		assertEquals(List.of("b1"), stored(C, "NOTE"));
		DAU.delete(parents.get(1));
		assertEquals(List.of(), stored(P, "NAME"));
		// Seeding again brings back a and b with their children for the DeleteQuery on the child
		// table.
		seed();
		DeleteQuery query = new DeleteQuery(C);
		// Deleting child rows by a list holding only a1 leaves b1 stored.
		query.setCriteria(new Criteria(Column.getColumn(C, "NOTE"), new String[] {"a1"}, 8));
		DAU.delete(query);
		assertEquals(List.of("b1"), stored(C, "NOTE"));
	}

	/** Every read form, plain or cached, gives parent a (with child a1 where both tables are read). */
	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void getReadsTheRowsOfOneOrMoreTables(boolean cached) throws Exception {
		Row a = seed().get(0);
		// Parent c has no child; it separates the optional-table read, which includes it, from the
		// all-tables read, which leaves it out.
		Row orphan = new Row(P);
		orphan.set("NAME", "c");
		DataObject dataObject = DAU.constructDataObject();
		dataObject.addRow(orphan);
		DAU.add(dataObject);
		List<String> both = List.of(P, C);
		Criteria child = new Criteria(Column.getColumn(C, "NOTE"), "a1", 0);
		SelectQuery query = new SelectQueryImpl(Table.getTable(P));
		query.addSelectColumn(Column.getColumn(P, "*"));
		query.setCriteria(name(P, "a"));
		// Reads by Row, by Row list, by criteria and by query must each give only parent a and no
		// child table.
		List<DataObject> parentOnly = cached
				? List.of(DAU.getFromCache(P, a), DAU.getFromCache(P, List.of(a)), DAU.getFromCache(P, name(P, "a")), DAU.getFromCache(query))
				: List.of(DAU.get(P, a), DAU.get(P, List.of(a)), DAU.get(P, name(P, "a")), DAU.get(query));
		for (DataObject read : parentOnly) {
			assertEquals(List.of("a"), values(read, P, "NAME"));
			assertFalse(read.containsTable(C));
		}
		// The two-table forms, keyed by the child's criteria, by parent rows, or by an empty
		// optional list with criteria, must each give a together with a1.
		List<DataObject> withChild = cached
				? List.of(DAU.getFromCache(both, child), DAU.getFromCache(both, List.of(a)), DAU.getFromCache(both, a), DAU.getFromCache(both, List.of(), child))
				: List.of(DAU.get(both, child), DAU.get(both, List.of(a)), DAU.get(both, a), DAU.get(both, List.of(), child));
		for (DataObject read : withChild) {
			assertEquals(List.of("a"), values(read, P, "NAME"));
			assertEquals(List.of("a1"), values(read, C, "NOTE"));
		}
		// With C as an optional table and no criteria, all three parents come back, c without a
		// child.
		DataObject optional = cached ? DAU.getFromCache(List.of(P), List.of(C), null) : DAU.get(List.of(P), List.of(C), null);
		assertEquals(List.of("a", "b", "c"), values(optional, P, "NAME"));
		assertEquals(List.of("a1", "b1"), values(optional, C, "NOTE"));
		// With both tables required and no criteria, c is left out because it has no child.
		DataObject inner = cached ? DAU.getFromCache(both, List.of(), null) : DAU.get(both, List.of(), null);
		assertEquals(List.of("a", "b"), values(inner, P, "NAME"));
	}

	@Test
	void getPrimaryKeysFillsOnlyTheKey() throws Exception {
		Row a = seed().get(0);
		// Only the key column is read: ID matches a, while NAME stays null.
		Row key = DAU.getPrimaryKeys(P, name(P, "a")).getFirstRow(P);
		assertEquals(a.get("ID"), key.get("ID"));
		assertNull(key.get("NAME"));
	}

	@Test
	void personalitiesReadAndRecogniseStoredRows() throws Exception {
		List<Row> parents = seed();
		Row a = parents.get(0);
		List<String> person = List.of("DauPerson");
		Criteria criteria = name(P, "a");
		// Ten personality-based reads, plus getCompleteData, must each give a and a1.
		for (DataObject read : List.of(DAU.getForPersonalities(person, criteria), DAU.getForPersonalities(person, List.of(a)), DAU.getForPersonalities(person, a),
				DAU.getForPersonalities(List.of(), person, a), DAU.getForPersonalities(List.of(), person, List.of(a)), DAU.getForPersonalities(List.of(), person, criteria),
				DAU.getForPersonality("DauPerson", criteria), DAU.getForPersonality("DauPerson", List.of(a)), DAU.getForPersonality("DauPerson", a), DAU.getCompleteData(a))) {
			assertEquals(List.of("a"), values(read, P, "NAME"));
			assertEquals(List.of("a1"), values(read, C, "NOTE"));
		}
		assertEquals(person, DAU.getPersonalities(a));
		assertTrue(DAU.isInstanceOf(a, "DauPerson"));
		assertTrue(DAU.isInstanceOf(a, person));
		// The parent row has DauPerson as a dominant personality, while the child row found below
		// has none.
		assertEquals(person, DAU.getDominantPersonalities(a));
		Row child = DAU.get(C, new Criteria(Column.getColumn(C, "NOTE"), "a1", 0)).getFirstRow(C);
		assertEquals(List.of(), DAU.getDominantPersonalities(child));
		// After a is deleted, the same Row object is no longer an instance and has no
		// personalities, so these checks look at stored data.
		DAU.delete(a);
		assertFalse(DAU.isInstanceOf(a, "DauPerson"));
		assertEquals(List.of(), DAU.getPersonalities(a));
	}

	/**
	 * A table counts as existing when a select of its ID succeeds; a DataAccessException counts as
	 * absent.
	 */
	private static boolean exists(String table) throws Exception {
		try {
			stored(table, "ID");
			return true;
		} catch (DataAccessException e) {
			return false;
		}
	}

	@Test
	void schemaIsCreatedAlteredAndDropped() throws Exception {
		DataDictionary module = new DataDictionary("DauSchema");
		module.addTableDefinition(table("DauSchemaA", "NAME"));
		DAU.addDataDictionary(module);
		DAU.createTables("DauSchema");
		// Tables are created three ways: the whole module by name, a list of definitions, and one
		// definition added to the module.
		DAU.createTables(List.of(table("DauSchemaB", "NAME")));
		DAU.createTable("DauSchema", table("DauSchemaC", "NAME"));
		assertTrue(exists("DauSchemaA") && exists("DauSchemaB") && exists("DauSchemaC"));
		// Creating DauSchemaC again with another column fails with SQLException, and the write
		// below shows it still has NAME.
		assertThrows(SQLException.class, () -> DAU.createTable("DauSchema", table("DauSchemaC", "SHAPE")));
		assertWritten("DauSchemaC", "NAME", "kept");
		AlterTableQuery alter = new AlterTableQuery("DauSchemaA");
		alter.addColumn("EXTRA", "INTEGER");
		// The altered table must accept a value in the new EXTRA column.
		DAU.alterTable(alter);
		assertWritten("DauSchemaA", "EXTRA", 7);
		DAU.dropTable("DauSchemaB");
		assertFalse(exists("DauSchemaB"));
		TableDefinition wider = table("DauSchemaB", "NAME");
		wider.addColumn("EXTRA", "INTEGER");
		// After the drop, the name can be reused for a wider definition.
		DAU.createTable("DauSchema", wider);
		assertWritten("DauSchemaB", "EXTRA", 8);
		// Dropping the module removes all three tables, including B and C, which were created
		// after the module was registered.
		DAU.dropTables("DauSchema");
		assertFalse(exists("DauSchemaA") || exists("DauSchemaB") || exists("DauSchemaC"));
	}

	/** Adds a row of the empty table with the value in the column, and checks that it is stored. */
	private static void assertWritten(String table, String column, Object value) throws Exception {
		// The table must be empty beforehand, since stored returns every value in the column.
		DataObject dataObject = DAU.constructDataObject();
		Row row = new Row(table);
		row.set(column, value);
		dataObject.addRow(row);
		DAU.add(dataObject);
		assertEquals(List.of(value), stored(table, column));
	}

	/** Parents a and b read under the alias: a renamed, b deleted, n added under the alias (its key left to the write). */
	private static DataObject aliasChanges() throws Exception {
		seed();
		DataObject dataObject = aliased();
		Row a = dataObject.getRow(ALIAS, name(ALIAS, "a"));
		a.set("NAME", "a2");
		dataObject.updateRow(a);
		dataObject.deleteRow(dataObject.getRow(ALIAS, name(ALIAS, "b")));
		// A parent-table row created under the alias name, like the rows read through aliased().
		Row added = new Row(P, ALIAS);
		added.set("NAME", "n");
		// A null ID leaves the key to be generated when the row is written.
		added.set("ID", null);
		dataObject.addRow(added);
		return dataObject;
	}

	/** The stored parents, read under the alias. */
	private static DataObject aliased() throws Exception {
		// The select uses all columns of the alias, so the rows come back under ALIAS, not P.
		SelectQuery query = new SelectQueryImpl(Table.getTable(P, ALIAS));
		query.addSelectColumn(Column.getColumn(ALIAS, "*"));
		return DAU.get(query);
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void aliasRowsAreWrittenToTheOriginalTable(boolean viaAdd) throws Exception {
		DataObject dataObject = aliasChanges();
		Row a = dataObject.getRow(ALIAS, name(ALIAS, "a2"));
		Row added = dataObject.getRow(ALIAS, name(ALIAS, "n"));
		// Either write path stores the alias changes in P: a becomes a2, b is deleted and n is
		// added, leaving a2 and n.
		DataObject written = viaAdd ? DAU.add(dataObject, true) : DAU.update(dataObject, true);
		assertEquals(List.of("a2", "n"), stored(P, "NAME"));
		assertEquals(List.of("a2", "n"), values(written, ALIAS, "NAME"));
		// The returned DataObject keeps the caller's Row for a2 and only the alias table. n's key
		// is filled in, since a read by the added row finds it, and no table is left modified.
		assertSame(a, written.getRow(ALIAS, name(ALIAS, "a2")));
		assertEquals("n", DAU.get(P, added).getFirstValue(P, "NAME"));
		assertFalse(written.containsTable(P));
		assertTrue(written.getModifiedTables().isEmpty());
		// A change set made only of a delete under the alias is also written to P.
		DataObject deleteOnly = aliased();
		deleteOnly.deleteRow(deleteOnly.getRow(ALIAS, name(ALIAS, "n")));
		DataObject afterDelete = viaAdd ? DAU.add(deleteOnly, true) : DAU.update(deleteOnly, true);
		assertEquals(List.of("a2"), stored(P, "NAME"));
		assertTrue(afterDelete.getModifiedTables().isEmpty());
	}

	@Test
	void rowsAreWrittenAsTheyAreWhenNothingIsAliasedOrConversionIsOff() throws Exception {
		seed();
		DataObject dataObject = DAU.get(P, name(P, "a"));
		Row a = dataObject.getFirstRow(P);
		a.set("NAME", "x");
		dataObject.updateRow(a);
		// Without alias rows, the update returns the same Row it was given, and the change is
		// stored.
		assertSame(a, DAU.update(dataObject, true).getFirstRow(P));
		assertEquals(List.of("b", "x"), stored(P, "NAME"));
		DataObject aliased = aliasChanges();
		// With conversion off, alias rows are rejected: the DataObject still holds them, and P
		// gains only the second seed's a and b next to b and x.
		assertThrows(DataAccessException.class, () -> DAU.update(aliased, false));
		assertTrue(aliased.containsTable(ALIAS));
		assertEquals(List.of("a", "b", "b", "x"), stored(P, "NAME"));
	}

	@Test
	void aliasRowsNeedAWritableResult() throws Exception {
		// Delegates every call to the real persistence, but wraps add's result in a plain
		// DataObject proxy, which the expected error below calls not writable.
		Persistence readOnlyResult = (Persistence) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Persistence.class}, (proxy, method, args) -> {
			Object result = invoke(method, PERSISTENCE, args);
			return !method.getName().equals("add") ? result : Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataObject.class}, (p, m, a) -> invoke(m, result, a));
		});
		// Swaps in the proxy for this test only; finally restores HOST so that later tests use the
		// real persistence.
		ApiInterfaceUtil.setApiInterfaceImpl(new HostApiInterface() {
			@Override
			public Persistence getPersistence() {
				return readOnlyResult;
			}
		});
		try {
			DataObject dataObject = aliasChanges();
			DataAccessException e = assertThrows(DataAccessException.class, () -> DAU.add(dataObject, true));
			// The error comes after the write: stored names are already a2 and n when the result
			// is rejected.
			assertEquals("cannot able to change Alias row because DO is not writable DO", e.getMessage());
			assertEquals(List.of("a2", "n"), stored(P, "NAME"));
		} finally {
			ApiInterfaceUtil.setApiInterfaceImpl(HOST);
		}
	}

	/**
	 * Unwraps InvocationTargetException so that the proxies rethrow the delegate's own exception,
	 * such as DataAccessException, instead of the reflection wrapper.
	 */
	private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
