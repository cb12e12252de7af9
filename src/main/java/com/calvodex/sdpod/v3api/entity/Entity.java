/*
 * Builds an Entity, or the subtype chosen by entity_type, from each JSON definition and keeps it
 * in a static registry keyed by name that getByName and field references read. The constructor
 * turns each entry of "fields" into a plain Field, kept both in declared order and by name. The
 * handler and the transformer are created on first request, by reflection from the class names in
 * the definition or as defaults, and the same instance is returned on every later call.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.SettingsDefaultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the API, read from its JSON definition: {"name", "entity_type" (EntityType, ENTITY by
 * default), "personality", "handler", "transformer", "bean_class", "experimental_features",
 * "fields": [field definitions]}. The caller registers all definitions once with loadDefinitions.
 */
public class Entity {

    public enum EntityType {
        ENTITY, RELATIONSHIP, SETTINGS, DYNAMIC, SUMMARY
    }

    /**
     * Shared by all threads and entities; Field.getRefEntity looks names up here on each call, so
     * a reference resolves as soon as its target is loaded, whatever the order of the definitions.
     */
    private static final Map<String, Entity> ENTITIES = new ConcurrentHashMap<>();

    protected final JSONObject definition;
    /**
     * With two fields of the same name, the later one wins here while the list keeps both.
     */
    private final Map<String, Field> fieldMap = new LinkedHashMap<>();
    private final List<Field> fields = new ArrayList<>();
    private APIHandler handler = null;
    private EntityTransformer transformer = null;

    protected Entity(JSONObject definition) {
        this.definition = definition;
        JSONArray fieldDefinitions = definition.optJSONArray("fields");
        // A definition without "fields" gives an entity with no fields, whose getIdentifierField
        // returns null.
        for (int i = 0; fieldDefinitions != null && i < fieldDefinitions.length(); i++) {
            Field field = new Field(fieldDefinitions.getJSONObject(i), this);
            fields.add(field);
            fieldMap.put(field.getName(), field);
        }
    }

    /**
     * Registers the entity definitions, replacing those of the same names.
     */
    public static void loadDefinitions(JSONArray definitions) {
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject definition = definitions.getJSONObject(i);
            Entity entity;
            // An unknown entity_type makes valueOf throw IllegalArgumentException; ENTITY and
            // SUMMARY both fall to the default branch and become a plain Entity.
            switch (EntityType.valueOf(definition.optString("entity_type", EntityType.ENTITY.name()))) {
                case SETTINGS:
                    entity = new SettingsEntity(definition);
                    break;
                case RELATIONSHIP:
                    entity = new ManyToManyRelationship(definition);
                    break;
                case DYNAMIC:
                    entity = new DynamicEntity(definition);
                    break;
                default:
                    entity = new Entity(definition);
            }
            ENTITIES.put(entity.getName(), entity);
        }
    }

    public static Entity getByName(String name) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException on a
        // null key.
        return name == null ? null : ENTITIES.get(name);
    }

    public String getName() {
        // getString throws JSONException when the definition has no "name", so loadDefinitions
        // fails on such a definition before registering it.
        return definition.getString("name");
    }

    public JSONObject getDefinition() {
        return definition;
    }

    public Field getFieldByName(String name) {
        return fieldMap.get(name);
    }

    /**
     * The fields in declared order.
     */
    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /**
     * The field named "id", null for an entity without one (settings).
     */
    public Field getIdentifierField() {
        return fieldMap.get("id");
    }

    public EntityType getEntityType() {
        // Read from the definition on each call, so an entity built as a plain Entity still
        // reports SUMMARY when its definition says so.
        return EntityType.valueOf(definition.optString("entity_type", EntityType.ENTITY.name()));
    }

    public boolean isRelationEntity() {
        return getEntityType() == EntityType.RELATIONSHIP;
    }

    public boolean isDynamicEntity() {
        return getEntityType() == EntityType.DYNAMIC;
    }

    public String getPersonalityName() {
        return definition.optString("personality", null);
    }

    public String getBeanClassName() {
        return definition.optString("bean_class", null);
    }

    /**
     * One handler instance: the class the definition names, else the default handler.
     */
    public synchronized APIHandler getHandlerInstance() {
        if (handler == null) {
            String handlerClass = definition.optString("handler", null);
            if (handlerClass != null) {
                // The named class needs a public no-argument constructor and must implement
                // APIHandler, else this throws IllegalStateException or ClassCastException.
                handler = (APIHandler) newInstance(handlerClass);
            } else {
                // Only a SettingsEntity instance gets the settings handler; every other entity
                // without a named handler gets PreDefaultEntityHandler.
                handler = this instanceof SettingsEntity ? new SettingsDefaultHandler() : new PreDefaultEntityHandler();
            }
        }
        return handler;
    }

    /**
     * One transformer instance: the class the definition names, else EntityTransformer.
     */
    public synchronized EntityTransformer getTransformer() {
        if (transformer == null) {
            String transformerClass = definition.optString("transformer", null);
            transformer = transformerClass != null ? (EntityTransformer) newInstance(transformerClass) : new EntityTransformer();
        }
        return transformer;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Wrapping the checked reflection exceptions keeps getHandlerInstance and
            // getTransformer free of throws clauses.
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    public EntityBeanObject getNewBeanObject() throws Exception {
        return EntityBeanObject.getNewBeanObject(this);
    }

    @Override
    public String toString() {
        return getName();
    }
}
