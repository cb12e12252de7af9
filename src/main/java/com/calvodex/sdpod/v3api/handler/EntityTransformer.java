package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns bean values into column values by the field's data type and back. An entity's definition may
 * name a subclass.
 */
public class EntityTransformer {

    /**
     * The column value of a bean value: LONG, INTEGER, DOUBLE and BOOLEAN parsed from their text, a
     * DATETIME's "value", text as it is. Null, JSON null and "" (for a data type) store null; a value
     * that does not parse gives 4001 for the field.
     */
    public Object getValueToStore(Field field, Object value) throws Exception {
        String type = field.getType();
        if (value == null || value == JSONObject.NULL || (type != null && "".equals(value))) {
            return null;
        }
        if (type == null) {
            return value;
        }
        try {
            switch (type) {
                case "LONG":
                    return Long.valueOf(value.toString().trim());
                case "INTEGER":
                    return Integer.valueOf(value.toString().trim());
                case "DOUBLE":
                    return Double.valueOf(value.toString().trim());
                case "BOOLEAN":
                    if (!"true".equalsIgnoreCase(value.toString()) && !"false".equalsIgnoreCase(value.toString())) {
                        throw new SDPAPIException(4001, field.getName());
                    }
                    return Boolean.valueOf(value.toString());
                case "DATETIME":
                    return value instanceof JSONObject ? ((JSONObject) value).getLong("value") : Long.valueOf(value.toString().trim());
                default:
                    return value;
            }
        } catch (NumberFormatException | org.json.JSONException e) {
            throw new SDPAPIException(4001, field.getName());
        }
    }

    /**
     * The bean value of a column value: a DATETIME as {"value": millis}, booleans as they are, numbers
     * as text (an Integer stays one where INTEGER_IN_EBO is on for the entity), null as null.
     */
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        if (value == null) {
            return null;
        }
        if ("DATETIME".equals(field.getType())) {
            return new JSONObject().put("value", ((Number) value).longValue());
        }
        if (value instanceof Boolean || (value instanceof Integer && ExperimentalFeature.INTEGER_IN_EBO.isEnabledForEntity(field.getEntity()))) {
            return value;
        }
        return value.toString();
    }

    /**
     * Puts a column value into the bean; a reference becomes a partial bean of the id.
     */
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        entityJSON.put(field, toBeanValue(field, value, listInfo));
    }

    /**
     * Appends a column value, or each value of a List, to the field's array in the bean.
     */
    public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        JSONArray array = entityJSON.optJSONArray(field);
        if (array == null) {
            array = new JSONArray();
            entityJSON.put(field, array);
        }
        if (value instanceof List) {
            for (Object item : (List) value) {
                array.put(toBeanValue(field, item, listInfo));
            }
        } else {
            array.put(toBeanValue(field, value, listInfo));
        }
    }

    private Object toBeanValue(Field field, Object value, ListInfo listInfo) throws Exception {
        if (field.getRefEntity() != null) {
            return value == null ? JSONObject.NULL : EntityBeanUtil.getTempObject(field.getRefEntity(), Long.valueOf(value.toString()));
        }
        Object transformedValue = getTransformedValue(field, value, listInfo);
        return transformedValue == null ? JSONObject.NULL : transformedValue;
    }

    /**
     * Fills one column of a referenced record into the partial bean at the field, so that several
     * columns of one reference fill one bean; a null id makes the reference null.
     */
    public void putRefObjectForListView(EntityBeanObject entityJSON, Field field, Entity refEntity, Field refEntityField, Object value, ListInfo listInfo) throws Exception {
        Object current = entityJSON.opt(field);
        if (refEntityField.isIdentifier() && value == null) {
            entityJSON.put(field, JSONObject.NULL);
            return;
        }
        if (current == JSONObject.NULL) {
            return;
        }
        EntityBeanObject refBean = (EntityBeanObject) current;
        if (refBean == null) {
            refBean = EntityBeanObject.getNewBeanObject(refEntity);
            refBean.setPartialObject(true);
            entityJSON.put(field, refBean);
        }
        refEntity.getTransformer().putInJSONObject(refBean, refEntityField, value, listInfo);
    }

    /**
     * The field's value in the first row of its table, null when the DataObject has none.
     */
    public Object getValueFromDOForField(Field field, DataObject dobj) throws Exception {
        return dobj.containsTable(field.getTableName()) ? dobj.getFirstValue(field.getTableName(), field.getColumnName()) : null;
    }

    /**
     * Puts the stored HTML of the record's field into the bean.
     */
    public void putHTMLDescription(DataObject dobj, EntityBeanObject entityJSON, Field field, Long id, String htmlContent) throws Exception {
        entityJSON.put(field, htmlContent);
    }

    /**
     * Puts the values of list columns that map to no field under their aliases, and sets the bean's
     * parent info.
     */
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo) throws Exception {
        if (additionalInfo != null) {
            for (Object entry : additionalInfo.entrySet()) {
                Map.Entry info = (Map.Entry) entry;
                entityJSON.put((String) info.getKey(), info.getValue());
            }
        }
        entityJSON.setParentInfo(navigationInfo);
    }

    /**
     * A hook that sees a list's rows (keyed by id, the aliases under 0) before they become beans;
     * nothing by default.
     */
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> rows) throws Exception {
    }
}
