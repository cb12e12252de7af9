package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity, wrapping its JSON definition: "name" ("id" for the identifier), "table" and
 * "column" where it is stored, "type" (the data type: LONG, INTEGER, DOUBLE, BOOLEAN, DATETIME; none
 * for text and references), "field_type" (FieldType), "ref_entity", "collection", "group" (the group
 * holder it belongs to), "group_holder", "udf_holder" with "udf_fields", and the flags read below.
 */
public class Field {
    protected final JSONObject definition;
    private final Entity entity;

    public Field(JSONObject definition, Entity entity) {
        this.definition = definition;
        this.entity = entity;
    }

    public JSONObject getDefinition() {
        return definition;
    }

    public String getName() {
        return definition.getString("name");
    }

    public Entity getEntity() {
        return entity;
    }

    public String getTableName() {
        return definition.optString("table", null);
    }

    public String getColumnName() {
        return definition.optString("column", null);
    }

    public String getType() {
        return definition.optString("type", null);
    }

    public FieldType getFieldType() {
        return FieldType.valueOf(definition.optString("field_type", FieldType.TEXT.name()));
    }

    public Entity getRefEntity() {
        return Entity.getByName(definition.optString("ref_entity", null));
    }

    /**
     * The field of the referenced entity that refers back to this field's entity.
     */
    public Field getRelationalField() {
        String relationalField = definition.optString("relational_field", null);
        return relationalField == null ? null : getRefEntity().getFieldByName(relationalField);
    }

    public String getGroup() {
        return definition.optString("group", null);
    }

    /**
     * "before": the referenced record is saved before this record, "after": after it; null when the
     * referenced record is not saved with this one.
     */
    public String getAddRefEntity() {
        return definition.optString("add_ref_entity", null);
    }

    public String getDfsModuleName() {
        return definition.optString("dfs_module", null);
    }

    /**
     * The length the text of an HTML value is cut to, 0 for the default.
     */
    public int getTrimLength() {
        return definition.optInt("trim_length", 0);
    }

    public boolean isIdentifier() {
        return "id".equals(getName());
    }

    public boolean isCollection() {
        return definition.optBoolean("collection");
    }

    public boolean isGroupHolder() {
        return definition.optBoolean("group_holder");
    }

    public boolean isUDFFieldHolder() {
        return definition.optBoolean("udf_holder");
    }

    public boolean isDynamicField() {
        return false;
    }

    /**
     * A referenced entity with its own API calls: not written as a column of this record.
     */
    public boolean isStandaloneCRUD() {
        return definition.optBoolean("standalone_crud");
    }

    public boolean isAddRefEntityEnabled() {
        return getAddRefEntity() != null;
    }

    public boolean isAddRefEntitySearchRequired() {
        return definition.optBoolean("add_ref_entity_search");
    }

    public boolean isDeletePriorityHighest() {
        return definition.optBoolean("delete_priority_highest");
    }

    public boolean appendOnEdit() {
        return definition.optBoolean("append_on_edit");
    }

    public boolean isHtml() {
        return definition.optBoolean("html");
    }

    public boolean saveAsAttachment() {
        return definition.optBoolean("save_as_attachment");
    }

    public boolean isReadOnly() {
        return definition.optBoolean("read_only");
    }

    public boolean isInternal() {
        return definition.optBoolean("internal");
    }

    /**
     * A field without a column of its own that links records.
     */
    public boolean isDummyColumn() {
        return definition.optBoolean("dummy_column");
    }

    /**
     * A field that a partial bean (a list row or a reference) is expected to lack.
     */
    public boolean isPartialField() {
        return definition.optBoolean("partial");
    }

    public boolean isSkipSerialization() {
        return definition.optBoolean("skip_serialization");
    }

    public boolean isUnique() {
        return definition.optBoolean("unique");
    }

    public boolean isNullable() {
        return definition.optBoolean("nullable", true);
    }

    /**
     * The field whose true value marks a record inactive.
     */
    public boolean isInactiveField() {
        return definition.optBoolean("inactive");
    }

    @Override
    public String toString() {
        return getName();
    }
}
