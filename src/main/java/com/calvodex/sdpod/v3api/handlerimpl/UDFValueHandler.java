package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user-defined fields (UDFs) of a UDF holder and the writing of their values.
 */
public class UDFValueHandler {
    private static final Map<Field, Map<String, Field>> DYNAMIC_FIELDS = new ConcurrentHashMap<>();

    /**
     * Name to DynamicField, from the holder's "udf_fields" definitions; the same instances on every
     * call.
     */
    public static Map<String, Field> getDynamicFields(Field udfHolder) {
        return DYNAMIC_FIELDS.computeIfAbsent(udfHolder, holder -> {
            Map<String, Field> dynamicFields = new LinkedHashMap<>();
            JSONArray definitions = holder.getDefinition().optJSONArray("udf_fields");
            for (int i = 0; definitions != null && i < definitions.length(); i++) {
                DynamicField field = new DynamicField(definitions.getJSONObject(i), holder);
                dynamicFields.put(field.getName(), field);
            }
            return Collections.unmodifiableMap(dynamicFields);
        });
    }

    public static Field getDynamicField(Field udfHolder, String name) {
        return getDynamicFields(udfHolder).get(name);
    }

    /**
     * Writes the UDF values given in the input bean into the record's UDF table row (made and linked
     * to the record's id when the DataObject has none). A reference stores its id. Collection UDFs
     * are not written here. skipValidation: this framework does no UDF validation of its own.
     */
    public static void fillDOWithUDFValues(Field udfHolder, EntityBeanObject oldBean, EntityBeanObject inputJSON, DataObject dobj, Object idValue, boolean skipValidation, EntityOperation operation, APIRequest apiRequest) throws Exception {
        JSONObject udfValues = inputJSON.optJSONObject(udfHolder);
        if (udfValues == null) {
            return;
        }
        String parentTable = EntityFields.getIdentifierField(udfHolder.getEntity()).getTableName();
        for (String name : udfValues.keySet()) {
            Field udfField = getDynamicField(udfHolder, name);
            if (udfField == null || udfField.getTableName() == null || udfField.isCollection()) {
                continue;
            }
            Object value = udfValues.opt(name);
            if (udfField.getRefEntity() != null) {
                value = value instanceof EntityBeanObject ? ((EntityBeanObject) value).getId() : null;
            } else {
                value = udfHolder.getEntity().getTransformer().getValueToStore(udfField, value);
            }
            Row row = dobj.getRow(udfField.getTableName());
            if (row == null) {
                row = new Row(udfField.getTableName());
                row.set(SDPMetaDataUtil.getReferringColumnName(parentTable, udfField.getTableName(), udfHolder.getEntity()), idValue);
                dobj.addRow(row);
            }
            row.set(udfField.getColumnName(), value);
            dobj.updateRow(row);
        }
    }
}
