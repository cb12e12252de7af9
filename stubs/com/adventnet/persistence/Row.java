/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.SQLException;
import java.util.*;

/**
 * One row of a table, holding a value for each column of the table's definition. A new row gets its
 * generated key from the table's sequence at once. Rows compare by identity.
 */
public class Row {
	final TableDefinition definition;
	private final String alias;
	private final List<String> columns;
	final Object[] values;
	/** The values as stored; an update writes the columns that differ from them. */
	Object[] original;

	public Row(String tableName) {
		this(tableName, tableName);
	}

	/** A new row of tableName standing under tableAlias. */
	public Row(String tableName, String tableAlias) {
		this(DataAccess.table(tableName), tableAlias);
		try {
			generate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		original = values.clone();
	}

	/** A row read from the store: no sequence value taken. */
	Row(TableDefinition definition, String alias) {
		this.definition = definition;
		this.alias = alias;
		columns = definition.getColumnNames();
		values = new Object[columns.size()];
		original = values.clone();
	}

	void generate() throws SQLException {
		String column = definition.getGeneratedColumn();
		if (column != null && get(column) == null) {
			set(column, DataAccess.nextValue(definition.getTableName()));
		}
	}

	List<String> key() {
		return definition.getPrimaryKey().stream().map(column -> get(column) == null ? null : String.valueOf(get(column))).toList();
	}

	private int index(String columnName) {
		int index = columns.indexOf(columnName);
		if (index < 0) {
			throw new IllegalArgumentException("Unknown column " + columnName + " of " + definition.getTableName());
		}
		return index;
	}

	public Object get(String columnName) {
		return values[index(columnName)];
	}

	/** Throws IllegalArgumentException for a column the table does not have. */
	public void set(String columnName, Object value) {
		values[index(columnName)] = value;
	}

	/** Sets every column from values, in the order of getColumns. */
	public void setAll(List<Object> values) {
		for (int i = 0; i < values.size() && i < this.values.length; i++) {
			this.values[i] = values.get(i);
		}
	}

	/** The values in the order of getColumns. */
	public List<Object> getValues() {
		return new ArrayList<>(Arrays.asList(values));
	}

	/** The values as they were loaded from the store (or as created). */
	public List<Object> getOriginalValues() {
		return new ArrayList<>(Arrays.asList(original));
	}

	public List<String> getColumns() {
		return columns;
	}

	/** The alias where the row came from an aliased table, else the table name. */
	public String getTableName() {
		return alias;
	}

	public String getOriginalTableName() {
		return definition.getTableName();
	}
}
