package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static look-ups of an entity's fields.
 */
public class EntityFields {

    /**
     * The entity's fields in declared order, group holders and their members included, dynamic fields
     * not.
     */
    public static List<Field> getFields(Entity entity) {
        return entity.getFields();
    }

    public static Map<String, Field> getFieldMap(Entity entity) {
        Map<String, Field> fieldMap = new LinkedHashMap<>();
        for (Field field : entity.getFields()) {
            fieldMap.put(field.getName(), field);
        }
        return fieldMap;
    }

    /**
     * The field of that name, null for a null entity or an unknown name.
     */
    public static Field getFieldByName(Entity entity, String name) {
        return entity == null ? null : entity.getFieldByName(name);
    }

    public static Field getIdentifierField(Entity entity) {
        return entity.getIdentifierField();
    }

    /**
     * The entity's single (not collection) reference to the parent entity, null when none.
     */
    public static Field getRelationshipField(Entity entity, Entity parentEntity) {
        for (Field field : entity.getFields()) {
            if (!field.isCollection() && field.getRefEntity() == parentEntity) {
                return field;
            }
        }
        return null;
    }

    /**
     * The parent entity's collection field of the child entity, null when none.
     */
    public static Field getCollectionFieldFromParentEntity(Entity childEntity, Entity parentEntity) {
        for (Field field : parentEntity.getFields()) {
            if (field.isCollection() && field.getRefEntity() == childEntity) {
                return field;
            }
        }
        return null;
    }

    public static List<Field> getPartialFields(Entity entity) {
        List<Field> partialFields = new ArrayList<>();
        for (Field field : entity.getFields()) {
            if (field.isPartialField()) {
                partialFields.add(field);
            }
        }
        return partialFields;
    }

    public static List<Field> getNotNullableFields(Entity entity) {
        List<Field> notNullableFields = new ArrayList<>();
        for (Field field : entity.getFields()) {
            if (!field.isNullable()) {
                notNullableFields.add(field);
            }
        }
        return notNullableFields;
    }

    /**
     * The member of the group holder with that name, null when none.
     */
    public static Field getFieldFromGroup(Entity entity, Field groupHolder, String name) {
        Field field = getFieldByName(entity, name);
        return field != null && groupHolder.getName().equals(field.getGroup()) ? field : null;
    }

    /**
     * "holder.name" for group members and dynamic fields, else the name.
     */
    public static String getAbsoluteName(Field field) {
        if (field.isDynamicField()) {
            return ((DynamicField) field).getUdfHolder().getName() + "." + field.getName();
        }
        return field.getGroup() != null ? field.getGroup() + "." + field.getName() : field.getName();
    }

    /**
     * The inverse of getAbsoluteName.
     */
    public static Field getFieldByAbsoluteName(Entity entity, String absoluteName) {
        String[] names = absoluteName.split("[.]", 2);
        Field field = getFieldByName(entity, names[0]);
        if (field == null || names.length == 1) {
            return field;
        }
        if (field.isUDFFieldHolder()) {
            return UDFValueHandler.getDynamicField(field, names[1]);
        }
        return field.isGroupHolder() ? getFieldFromGroup(entity, field, names[1]) : null;
    }
}
