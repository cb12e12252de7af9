package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A user-defined field, defined in its UDF holder's "udf_fields" and held in the holder's object.
 */
public class DynamicField extends Field {
    private final Field udfHolder;

    public DynamicField(JSONObject definition, Field udfHolder) {
        super(definition, udfHolder.getEntity());
        this.udfHolder = udfHolder;
    }

    public Field getUdfHolder() {
        return udfHolder;
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }
}
