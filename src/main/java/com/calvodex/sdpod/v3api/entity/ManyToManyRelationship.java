package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A relation entity linking records of other entities; "combined_unique_fields" names the fields that
 * together tell one relation record from another.
 */
public class ManyToManyRelationship extends Entity {
    ManyToManyRelationship(JSONObject definition) {
        super(definition);
    }

    public List<Field> getCombinedUniqueFields() {
        List<Field> uniqueFields = new ArrayList<>();
        JSONArray names = definition.optJSONArray("combined_unique_fields");
        for (int i = 0; names != null && i < names.length(); i++) {
            uniqueFields.add(getFieldByName(names.getString(i)));
        }
        return uniqueFields;
    }
}
