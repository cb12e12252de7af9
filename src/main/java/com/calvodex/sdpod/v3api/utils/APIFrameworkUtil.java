package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class APIFrameworkUtil {
	/**
	 * The next number a normal add hands out, per sequence-number field.
	 */
	private static final Map<String, Long> NEXT_SEQUENCE_VALUES = new ConcurrentHashMap<>();

	/**
	 * Entity name to id of each parent along the navigation chain, the nearest first.
	 */
	public static Map<String, Long> getEntityIDMap(NavigationInfo navigationInfo) {
		Map<String, Long> entityIDMap = new LinkedHashMap<>();
		for (NavigationInfo info = navigationInfo; info != null; info = info.getParentInfo()) {
			if (info.getParentEntity() != null && info.getParentId() != null) {
				entityIDMap.putIfAbsent(info.getParentEntity().getName(), info.getParentId());
			}
		}
		return entityIDMap;
	}

	/**
	 * The id of the stored record whose unique fields (a relation's combined unique fields) hold the
	 * bean's values, null when the entity has none, the bean lacks one of them or no record matches.
	 */
	public static Long getIDForUniqueValue(Entity entity, JSONObject bean) throws Exception {
		List<Field> uniqueFields = new ArrayList<>();
		if (entity instanceof ManyToManyRelationship) {
			uniqueFields.addAll(((ManyToManyRelationship) entity).getCombinedUniqueFields());
		} else {
			for (Field field : EntityFields.getFields(entity)) {
				if (field.isUnique()) {
					uniqueFields.add(field);
				}
			}
		}
		Field idField = EntityFields.getIdentifierField(entity);
		List<String> tables = new ArrayList<>();
		tables.add(idField.getTableName());
		Criteria criteria = null;
		for (Field field : uniqueFields) {
			// has is asked first: isNull reads through opt, which would fetch a partial bean's
			// stored record over the given values.
			if (bean == null || !bean.has(field.getName()) || bean.isNull(field.getName())) {
				return null;
			}
			Object value = bean.opt(field.getName());
			if (field.getRefEntity() != null) {
				value = value instanceof EntityBeanObject ? ((EntityBeanObject) value).getId() : ((JSONObject) value).opt("id");
			} else {
				value = entity.getTransformer().getValueToStore(field, value);
			}
			Criteria fieldCriteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, 0);
			criteria = criteria == null ? fieldCriteria : criteria.and(fieldCriteria);
			if (!tables.contains(field.getTableName())) {
				tables.add(field.getTableName());
			}
		}
		if (criteria == null) {
			return null;
		}
		DataObject dobj = DataAccessUtil.getInstance().get(tables, criteria);
		return (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
	}

	/**
	 * The next number for the sequence-number field.
	 */
	public static synchronized long getNextSequenceValue(Field field) {
		String key = field.getEntity().getName() + "." + EntityFields.getAbsoluteName(field);
		long nextValue = NEXT_SEQUENCE_VALUES.getOrDefault(key, 1L);
		NEXT_SEQUENCE_VALUES.put(key, nextValue + 1);
		return nextValue;
	}

	/**
	 * Moves the field's sequence on so the next normal add hands out at least nextValue.
	 */
	public static synchronized void updateNextSequenceValue(Field field, long nextValue) {
		NEXT_SEQUENCE_VALUES.merge(field.getEntity().getName() + "." + EntityFields.getAbsoluteName(field), nextValue, Math::max);
	}

	/**
	 * Sets the parent id in the row's column that refers to the parent table.
	 */
	public static void setIDValuesInRow(String parentTable, String tableName, Long parentId, Row row, Field referringField) {
		row.set(SDPMetaDataUtil.getReferringColumnName(parentTable, tableName, referringField.getEntity()), parentId);
	}

	/**
	 * The entity's field that marks a record inactive, null when none.
	 */
	public static Field getInactiveField(Entity entity) {
		for (Field field : EntityFields.getFields(entity)) {
			if (field.isInactiveField()) {
				return field;
			}
		}
		return null;
	}
}
