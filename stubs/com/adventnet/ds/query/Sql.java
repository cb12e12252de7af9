/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.*;
import java.util.stream.Collectors;

/**
 * Renders queries to SQL with bound parameters, for the store.
 */
public final class Sql {
	/**
	 * {sql, parameters, columns}: columns holds {table alias, table (null for a count), column, header} per
	 * selected column, or {table, column, type} per column an alter adds. A Row renders as its insert (the
	 * columns set), a Criteria as the delete from its (first) column's table.
	 */
	public static Object[] render(Object query) throws QueryConstructionException {
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>();
		List<String[]> columns = new ArrayList<>();
		Map<String, String> tables = new HashMap<>();
		Criteria where = null;
		if (query instanceof Criteria criteria) {
			where = criteria;
			while (criteria.left != null) {
				criteria = criteria.left;
			}
			query = new DeleteQuery(criteria.column.table);
		}
		if (query instanceof SelectQueryImpl select) {
			tables.put(select.baseTable.alias, select.baseTable.name);
			StringBuilder from = new StringBuilder(" FROM " + q(select.baseTable.name) + " " + q(select.baseTable.alias));
			for (Join join : select.joins) {
				tables.put(join.referencedTable.alias, join.referencedTable.name);
				from.append(join.joinType == Join.INNER_JOIN ? " INNER" : " LEFT").append(" JOIN ").append(q(join.referencedTable.name)).append(' ').append(q(join.referencedTable.alias)).append(" ON ");
				for (int i = 0; i < join.baseColumns.length; i++) {
					from.append(i > 0 ? " AND " : "").append(q(join.baseTable.alias, join.baseColumns[i])).append(" = ").append(q(join.referencedTable.alias, join.referencedColumns[i]));
				}
			}
			List<String> selected = new ArrayList<>();
			for (Column c : select.columns) {
				String table = tables.get(c.table);
				if (c.name.equals("*") && !c.count) {
					TableDefinition td = DataAccess.getTableDefinition(table);
					if (td == null) {
						throw new QueryConstructionException("Unknown table " + c.table);
					}
					for (String name : td.getColumnNames()) {
						selected.add(q(c.table, name));
						columns.add(new String[] {c.table, table, name, name});
					}
				} else {
					selected.add(c.count ? "COUNT(" + (c.name.equals("*") ? "*" : q(c.table, c.name)) + ")" : q(c.table, c.name));
					columns.add(new String[] {c.table, c.count ? null : table, c.name, c.alias != null ? c.alias : c.name});
				}
			}
			sql.append("SELECT ").append(String.join(", ", selected)).append(from);
			where(sql, select.criteria, tables, params);
			if (select.groupBy != null) {
				sql.append(" GROUP BY ").append(list(select.groupBy));
			}
			if (!select.sortColumns.isEmpty()) {
				sql.append(" ORDER BY ").append(list(select.sortColumns));
			}
			if (select.numOfRows > 0) {
				sql.append(" LIMIT ? OFFSET ?");
				params.add(select.numOfRows);
				params.add(Math.max(select.startIndex - 1, 0));
			}
		} else if (query instanceof Row row) {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < row.getColumns().size(); i++) {
				if (row.getValues().get(i) != null) {
					names.add(q(row.getColumns().get(i)));
					params.add(row.getValues().get(i));
				}
			}
			sql.append("INSERT INTO ").append(q(row.getTableName())).append(" (").append(String.join(", ", names)).append(") VALUES (").append(String.join(", ", Collections.nCopies(names.size(), "?"))).append(')');
		} else if (query instanceof UpdateQuery update) {
			tables.put(update.tableName, update.tableName);
			sql.append("UPDATE ").append(q(update.tableName)).append(" SET ").append(update.values.keySet().stream().map(c -> q(c) + " = ?").collect(Collectors.joining(", ")));
			params.addAll(update.values.values());
			where(sql, update.criteria, tables, params);
		} else if (query instanceof DeleteQuery delete) {
			tables.put(delete.tableName, delete.tableName);
			sql.append("DELETE FROM ").append(q(delete.tableName));
			where(sql, where != null ? where : delete.criteria, tables, params);
		} else {
			AlterTableQuery alter = (AlterTableQuery) query;
			alter.columns.forEach((name, type) -> columns.add(new String[] {alter.tableName, name, type}));
			sql.append("ALTER TABLE ").append(q(alter.tableName)).append(" ADD COLUMN (").append(columns.stream().map(c -> q(c[1]) + " " + c[2]).collect(Collectors.joining(", "))).append(')');
		}
		return new Object[] {sql.toString(), params, columns};
	}

	private static void where(StringBuilder sql, Criteria criteria, Map<String, String> tables, List<Object> params) throws QueryConstructionException {
		if (criteria != null) {
			sql.append(" WHERE ").append(condition(criteria, tables, params));
		}
	}

	/** Equal to null renders IS NULL; not equal keeps the rows holding null (IS DISTINCT FROM), as matches does. */
	private static String condition(Criteria c, Map<String, String> tables, List<Object> params) throws QueryConstructionException {
		if (c.left != null) {
			return "(" + condition(c.left, tables, params) + (c.and ? " AND " : " OR ") + condition(c.right, tables, params) + ")";
		}
		String column = q(c.column.table, c.column.name);
		TableDefinition td = DataAccess.getTableDefinition(tables.get(c.column.table));
		String type = td == null ? "" : String.valueOf(td.getDataType(c.column.name)).toUpperCase();
		if (c.comparator == 8 || c.comparator == 9) {
			Object[] values = (Object[]) c.value;
			for (Object value : values) {
				params.add(convert(type, value));
			}
			return values.length == 0 ? (c.comparator == 8 ? "1 = 0" : "1 = 1") : column + (c.comparator == 8 ? " IN (" : " NOT IN (") + String.join(", ", Collections.nCopies(values.length, "?")) + ")";
		}
		if (c.value == null) {
			return column + (c.comparator == 0 ? " IS NULL" : " IS NOT NULL");
		}
		params.add(convert(type, c.value));
		// Every comparator other than 0, 8 and 9 falls through to here and renders as not equal
		// (IS DISTINCT FROM). The host library's Criteria also offers ordering and pattern
		// comparisons, such as greater-than and LIKE.
		return column + (c.comparator == 0 ? " = ?" : " IS DISTINCT FROM ?");
	}

	/** The value as its numeric column's type; QueryConstructionException when it is no such number. */
	private static Object convert(String type, Object value) throws QueryConstructionException {
		String text = String.valueOf(value).trim();
		try {
			return type.equals("BIGINT") ? Long.valueOf(text) : type.equals("INTEGER") ? Integer.valueOf(text) : type.equals("DOUBLE") ? Double.valueOf(text) : value;
		} catch (NumberFormatException e) {
			throw new QueryConstructionException("Improper value " + value + " for a " + type + " column");
		}
	}

	private static String list(List<Column> columns) {
		return columns.stream().map(c -> q(c.table, c.name)).collect(Collectors.joining(", "));
	}

	/** The quoted name, or table.column. */
	private static String q(String... names) {
		return Arrays.stream(names).map(name -> '"' + name + '"').collect(Collectors.joining("."));
	}
}
