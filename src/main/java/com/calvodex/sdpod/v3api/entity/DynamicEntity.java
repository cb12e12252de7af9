package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity made from a template entity ("template_entity").
 */
public class DynamicEntity extends Entity {
    DynamicEntity(JSONObject definition) {
        super(definition);
    }

    public Entity getTemplateEntity() {
        return Entity.getByName(definition.optString("template_entity", null));
    }
}
