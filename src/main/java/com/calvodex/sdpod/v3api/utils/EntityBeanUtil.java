package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EntityBeanUtil {
	/**
	 * A partial bean of the entity holding only the id; reading another field fetches the record.
	 */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		bean.setId(id);
		bean.setPartialObject(true);
		return bean;
	}

	public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
		return getTempObject(Entity.getByName(entityName), id);
	}

	/**
	 * The keys of the new bean whose values differ from the old bean's, compared as text (a
	 * reference by its id).
	 */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
		Map<String, FieldDiff> diff = new HashMap<>();
		for (String key : newBean.keySet()) {
			Object oldValue = oldBean != null ? oldBean.opt(key) : null;
			Object newValue = newBean.opt(key);
			if (!String.valueOf(getComparableValue(oldValue)).equals(String.valueOf(getComparableValue(newValue)))) {
				diff.put(key, new FieldDiff(oldValue, newValue));
			}
		}
		return diff;
	}

	private static Object getComparableValue(Object value) {
		if (value instanceof EntityBeanObject) {
			return ((EntityBeanObject) value).getId();
		}
		return value == JSONObject.NULL ? null : value;
	}
}
