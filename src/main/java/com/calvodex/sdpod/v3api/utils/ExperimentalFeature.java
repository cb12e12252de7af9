package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

/**
 * Features an entity's definition switches on by name in "experimental_features".
 */
public enum ExperimentalFeature {
	/**
	 * Integer values stay Integer in the entity's beans instead of becoming text.
	 */
	INTEGER_IN_EBO;

	public boolean isEnabledForEntity(Entity entity) {
		JSONArray features = entity != null ? entity.getDefinition().optJSONArray("experimental_features") : null;
		return features != null && features.toList().contains(name());
	}
}
