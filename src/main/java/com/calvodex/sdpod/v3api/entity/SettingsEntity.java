package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity of settings: one record without an id, its fields stored in settings tables.
 */
public class SettingsEntity extends Entity {
    SettingsEntity(JSONObject definition) {
        super(definition);
    }
}
