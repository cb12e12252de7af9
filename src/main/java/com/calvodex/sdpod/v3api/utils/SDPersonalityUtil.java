package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Personalities: named groups of linked tables, the first the dominant one.
 */
public class SDPersonalityUtil {
	/**
	 * A new DataObject with one new row per table of the personality, each linked to its parent row.
	 */
	public static DataObject getNewDOForPersonality(String personalityName) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		for (String table : DataAccess.getPersonalityTables(personalityName)) {
			addChildRowIntoDO(dobj, new Row(table));
		}
		return dobj;
	}

	public static void addChildRowIntoDO(DataObject dobj, Row row) throws Exception {
		PersistenceUtil.addChildRowIntoDO(dobj, row);
	}

	public static List<String> getTablesForPersonality(Entity entity, String personalityName) {
		return DataAccess.getPersonalityTables(personalityName);
	}

	/**
	 * The tables of the list whose foreign key refers to the table.
	 */
	public static List<String> getChildTables(String tableName, List<String> tables) {
		List<String> childTables = new ArrayList<>();
		for (String table : tables) {
			if (!table.equals(tableName) && !childTables.contains(table) && SDPMetaDataUtil.getReferringColumnName(tableName, table, null) != null) {
				childTables.add(table);
			}
		}
		return childTables;
	}
}
