package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs select queries and reads their rows by column alias.
 */
public class DButilities {
	private static final DButilities DB_UTILITIES = new DButilities();

	public static DButilities getInstance() {
		return DB_UTILITIES;
	}

	/**
	 * The number in the given column (1 is the first) of the first row, 0 without rows.
	 */
	public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
		List<Object[]> rows = DataAccess.executeQuery(query);
		Object count = rows.size() > 1 ? rows.get(1)[columnIndex - 1] : null;
		return count == null ? 0 : ((Number) count).longValue();
	}

	/**
	 * The rows keyed by the value of the primary-key alias, in query order; key 0 holds the aliases.
	 */
	public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery query, String pkAlias) throws Exception {
		List<Object[]> rows = DataAccess.executeQuery(query);
		Object[] headers = rows.get(0);
		int pkIndex = Arrays.asList(headers).indexOf(pkAlias);
		Map<Long, Object[]> toRet = new LinkedHashMap<>();
		toRet.put(0L, headers);
		for (Object[] row : rows.subList(1, rows.size())) {
			toRet.putIfAbsent(((Number) row[pkIndex]).longValue(), row);
		}
		return toRet;
	}

	/**
	 * The rows of the query, the aliases first when withHeaders is set.
	 */
	public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean withHeaders) throws Exception {
		List<Object[]> rows = DataAccess.executeQuery(query);
		return new ArrayList<>(withHeaders ? rows : rows.subList(1, rows.size()));
	}
}
