/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

/**
 * A table's columns, primary key, generated key and foreign keys.
 */
public class TableDefinition {
	/** A column of this table that refers to a column of another (or the same) table. */
	public record ForeignKey(String column, String referencedTable, String referencedColumn, String onDelete) {
	}

	public TableDefinition(String tableName) {
		throw new UnsupportedOperationException();
	}

	public String getTableName() {
		throw new UnsupportedOperationException();
	}

	/** dataType is an SQL type such as BIGINT, INTEGER, BOOLEAN or VARCHAR(250). */
	public void addColumn(String columnName, String dataType) {
		throw new UnsupportedOperationException();
	}

	public List<String> getColumnNames() {
		throw new UnsupportedOperationException();
	}

	public String getDataType(String columnName) {
		throw new UnsupportedOperationException();
	}

	public void setPrimaryKey(String... columnNames) {
		throw new UnsupportedOperationException();
	}

	public List<String> getPrimaryKey() {
		throw new UnsupportedOperationException();
	}

	/** A primary-key column whose value a new Row takes from the table's sequence. */
	public void setGeneratedColumn(String columnName) {
		throw new UnsupportedOperationException();
	}

	public String getGeneratedColumn() {
		throw new UnsupportedOperationException();
	}

	/** onDelete: CASCADE, SET NULL or RESTRICT. */
	public void addForeignKey(String columnName, String referencedTable, String referencedColumn, String onDelete) {
		throw new UnsupportedOperationException();
	}

	public List<ForeignKey> getForeignKeys() {
		throw new UnsupportedOperationException();
	}
}
