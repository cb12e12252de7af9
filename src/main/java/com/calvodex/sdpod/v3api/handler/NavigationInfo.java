/*
 * Holds the chain of parent records through which a request is reached. Each link names the parent
 * entity, its id and the parent's field that leads down, and points to the next link up.
 * notifyParent uses the innermost link to tie a newly added record to its parent. The two static
 * methods turn the whole chain into a NavigationInfoProto and back, recursing link by link. On the
 * way back, entities are found by name and fields by absolute name.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.proto.EntityBeanObject.NavigationInfoProto;

/**
 * Where a request is navigated from: the parent record (entity and id), the parent's field that leads
 * to this entity, and the parent's own navigation info.
 */
public class NavigationInfo {
    private final Entity parentEntity;
    /**
     * May be null. The proto carries it only when it is set, and hasParentId restores null on the
     * way back.
     */
    private final Long parentId;
    private final Field refField;
    /**
     * Null at the top of the chain; the recursion in both proto methods stops there.
     */
    private final NavigationInfo parentInfo;

    public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo parentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.refField = refField;
        this.parentInfo = parentInfo;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    public Field getRefField() {
        return refField;
    }

    public NavigationInfo getParentInfo() {
        return parentInfo;
    }

    /**
     * Links a record added under the parent to it: the record's relationship column gets the parent
     * id where it has one, else a mapping row is written.
     */
    public void notifyParent(DataObject dobj, Entity entity, Object idValue, EntityOperation operation) throws Exception {
        // Only an add links the record; any other operation returns without touching dobj.
        if (operation != EntityOperation.ADD) {
            return;
        }
        Field relationshipField = EntityFields.getRelationshipField(entity, parentEntity);
        if (relationshipField != null && relationshipField.getTableName() != null) {
            // The record's existing row in the relationship table is reused. When there is none, a
            // new child row is attached so the column can still be set before updateRow.
            Row row = dobj.getRow(relationshipField.getTableName());
            if (row == null) {
                row = new Row(relationshipField.getTableName());
                PersistenceUtil.addChildRowIntoDO(dobj, row);
            }
            row.set(relationshipField.getColumnName(), parentId);
            dobj.updateRow(row);
        } else {
            // With no relationship column in a table, the link is kept as a row in a mapping table
            // instead.
            JSONDOConverter.addMappingRowInMappingTable(this, entity, dobj, idValue);
        }
    }

    public static NavigationInfoProto getNavigationInfoProto(NavigationInfo navigationInfo) {
        // parentEntity is read without a check, so every link must have one. The optional members
        // are set only when present, so their hasX flags mark null.
        NavigationInfoProto.Builder builder = NavigationInfoProto.newBuilder().setParentEntity(navigationInfo.parentEntity.getName());
        if (navigationInfo.parentId != null) {
            builder.setParentId(navigationInfo.parentId);
        }
        if (navigationInfo.refField != null) {
            builder.setRefField(EntityFields.getAbsoluteName(navigationInfo.refField));
        }
        if (navigationInfo.parentInfo != null) {
            builder.setParentInfo(getNavigationInfoProto(navigationInfo.parentInfo));
        }
        return builder.build();
    }

    public static NavigationInfo getNavigationInfo(NavigationInfoProto proto) {
        Entity parentEntity = Entity.getByName(proto.getParentEntity());
        // The field is looked up against the parent entity, mirroring the getAbsoluteName used
        // when building the proto.
        Field refField = proto.hasRefField() ? EntityFields.getFieldByAbsoluteName(parentEntity, proto.getRefField()) : null;
        NavigationInfo parentInfo = proto.hasParentInfo() ? getNavigationInfo(proto.getParentInfo()) : null;
        return new NavigationInfo(parentEntity, proto.hasParentId() ? proto.getParentId() : null, refField, parentInfo);
    }
}
