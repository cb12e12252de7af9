/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table's columns, primary key, generated key and foreign keys.
 */
public class TableDefinition {
	/** A column of this table that refers to a column of another (or the same) table. */
	public record ForeignKey(String column, String referencedTable, String referencedColumn, String onDelete) {
	}

	private final String tableName;
	private final Map<String, String> dataTypes = new LinkedHashMap<>();
	private List<String> primaryKey = List.of();
	private String generatedColumn;
	private final List<ForeignKey> foreignKeys = new ArrayList<>();

	public TableDefinition(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/** dataType is an SQL type such as BIGINT, INTEGER, BOOLEAN or VARCHAR(250). */
	public void addColumn(String columnName, String dataType) {
		dataTypes.put(columnName, dataType);
	}

	public List<String> getColumnNames() {
		return new ArrayList<>(dataTypes.keySet());
	}

	public String getDataType(String columnName) {
		return dataTypes.get(columnName);
	}

	public void setPrimaryKey(String... columnNames) {
		primaryKey = List.of(columnNames);
	}

	public List<String> getPrimaryKey() {
		return primaryKey;
	}

	/** A primary-key column whose value a new Row takes from the table's sequence. */
	public void setGeneratedColumn(String columnName) {
		generatedColumn = columnName;
	}

	public String getGeneratedColumn() {
		return generatedColumn;
	}

	/** onDelete: CASCADE, SET NULL or RESTRICT. */
	public void addForeignKey(String columnName, String referencedTable, String referencedColumn, String onDelete) {
		foreignKeys.add(new ForeignKey(columnName, referencedTable, referencedColumn, onDelete));
	}

	public List<ForeignKey> getForeignKeys() {
		return foreignKeys;
	}
}
