/*
 * Answers a settings GET. It gathers the rows of every table that the entity's fields name into
 * one DataObject, then passes that DataObject and the entity to
 * JSONDOConverter.convertToSettingsJSON. getTransformedValue hands a value to the entity's
 * transformer with a null third argument.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import org.json.JSONObject;

/**
 * The default handler of settings entities: a GET answers the settings bean.
 */
public class SettingsDefaultHandler extends PreDefaultEntityHandler {

    public Object getTransformedValue(Field field, Object value) throws Exception {
        return field.getEntity().getTransformer().getTransformedValue(field, value, null);
    }

    /**
     * The settings bean from the rows of the settings tables.
     */
    @Override
    public JSONObject get(APIRequest apiRequest) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        for (Field field : EntityFields.getFields(apiRequest.entity)) {
            // A field without a table is skipped. The containsTable check means a table that
            // several fields share is fetched and merged only once.
            if (field.getTableName() != null && !dobj.containsTable(field.getTableName())) {
                // The null Criteria puts no condition on the read of the table.
                dobj.merge(DataAccessUtil.getInstance().get(field.getTableName(), (Criteria) null));
            }
        }
        return JSONDOConverter.convertToSettingsJSON(dobj, (SettingsEntity) apiRequest.entity);
    }
}
