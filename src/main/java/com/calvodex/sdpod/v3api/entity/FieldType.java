package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The kind of a field's values, TEXT where the definition names none.
 */
public enum FieldType {
    TEXT, SEQUENCE_NUMBER, PASSWORD, DATETIME, DATE, PICKLIST;

    public Object getValueToDisplay(Object value, Field field) {
        return String.valueOf(value);
    }

    /**
     * A referenced bean travels as its EntityBeanObjectProto, any other value as JSON text, so it
     * keeps its JSON type. getObjectFromBytes is the inverse.
     */
    public static byte[] convertToBytes(Field field, Object value) throws Exception {
        if (field.getRefEntity() != null) {
            EntityBeanObject bean = value instanceof EntityBeanObject ? (EntityBeanObject) value : EntityBeanObject.getNewBeanObject(field.getRefEntity(), (JSONObject) value);
            return EntityBeanObject.getEntityBeanObjectProto(bean).toByteArray();
        }
        return new JSONArray().put(value).toString().getBytes(StandardCharsets.UTF_8);
    }

    public static Object getObjectFromBytes(Field field, byte[] bytes) throws Exception {
        if (field.getRefEntity() != null) {
            return EntityBeanObject.getEntityBeanObject(EntityBeanObjectProto.parseFrom(bytes));
        }
        return new JSONArray(new String(bytes, StandardCharsets.UTF_8)).get(0);
    }
}
