/*
 * Dispatches an entity request by its operation. Adds and edits go through write, which stores
 * each input record, runs the sub-requests queued for it and rereads the stored record. Deletes
 * remove rows table by table, and reads either load one record or list a page. Loading and
 * deleting both rely on getTables, which gathers every table holding the entity's fields, its own
 * table first. Sub-requests run under a NavigationInfo pointing back to the parent record, and
 * list and delete use such info to limit themselves to that parent's children.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default entity handler: add, edit, delete, read and list of an entity's records through
 * JSONDOConverter and DataAccessUtil. While a call runs, APIContext holds its request; the call ends
 * with the request's response SUCCESS and the result, or FAILED with the error's code.
 */
public class PreDefaultEntityHandler extends AbstractEntityHandler {
    private static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    @Override
    public void handleAPICall(APIRequest apiRequest) throws Exception {
        // The previous request is restored in finally. A nested call, such as a sub-request run
        // from runSubRequests, therefore leaves the outer request in APIContext when it returns.
        APIRequest previousRequest = APIContext.getAPIRequest();
        APIContext.setAPIRequest(apiRequest);
        Entity entity = apiRequest.entity;
        apiRequest.er.entityOrRelationshipName = entity.getName();
        try {
            switch (apiRequest.operation) {
                case ADD:
                case UPDATE:
                    apiRequest.er.setResult(write(apiRequest));
                    break;
                case DELETE:
                    delete(apiRequest);
                    apiRequest.er.setResult(null);
                    break;
                default:
                    // Settings entities are read as one record even without an id. Any other read
                    // without an id lists a page, and list sets the list result itself.
                    if (apiRequest.inputData.getCurrentEntityID() != null || entity instanceof SettingsEntity) {
                        apiRequest.er.setResult(get(apiRequest));
                    } else {
                        list(apiRequest);
                    }
            }
        } catch (SDPAPIException e) {
            // An SDPAPIException passes its own code to the response. Any other exception is
            // logged with its stack and reported as 4004. Either way handleAPICall ends normally,
            // with the failure recorded in er.
            LOGGER.log(Level.INFO, e.getMessage());
            apiRequest.er.setError(e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            apiRequest.er.setError(new SDPAPIException(4004));
        } finally {
            APIContext.setAPIRequest(previousRequest);
        }
    }

    /**
     * The record that the request names, as a bean.
     */
    @Override
    public JSONObject get(APIRequest apiRequest) throws Exception {
        return getRecord(apiRequest, apiRequest.inputData.getCurrentEntityID());
    }

    private JSONObject getRecord(APIRequest apiRequest, Long id) throws Exception {
        // A missing id fails in loadRecord with 4001, before any conversion.
        DataObject dobj = loadRecord(apiRequest.entity, id);
        return JSONDOConverter.convertToJSON(dobj, apiRequest.entity, apiRequest);
    }

    /**
     * Adds or edits each input record, then runs the sub-requests queued for it; the result is the
     * stored record (an array of them for several).
     */
    private Object write(APIRequest apiRequest) throws Exception {
        Entity entity = apiRequest.entity;
        Field idField = EntityFields.getIdentifierField(entity);
        InputData inputData = apiRequest.inputData;
        JSONArray records = new JSONArray();
        for (int i = 0; i < inputData.size(); i++) {
            // The current index selects which input record convertToDO, the getCurrent methods and
            // updateDOForEdit read, so it must be set before them.
            inputData.setCurrentIndex(i);
            Long id;
            if (apiRequest.operation == EntityOperation.ADD) {
                DataObject dobj = JSONDOConverter.convertToDO(apiRequest);
                // The id is read from the DataObject before it is added, so it must already be in
                // the DataObject after convertToDO.
                id = (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
                // Sequence numbers are filled before the add so that the stored row carries them.
                fillSequenceNumbers(entity, dobj);
                DataAccessUtil.getInstance().add(dobj);
            } else {
                id = inputData.getCurrentEntityID();
                if (id == null) {
                    // An edit without an id in the input falls back to finding the record by the
                    // unique values in the current bean.
                    id = APIFrameworkUtil.getIDForUniqueValue(entity, inputData.getCurrentBeanObject());
                }
                inputData.setEntityId(id);
                DataObject dobj = loadRecord(entity, id);
                // The record as it stood before the edit is converted and kept in authInfo.oldBean
                // before updateDOForEdit changes the DataObject.
                apiRequest.authInfo.oldBean = JSONDOConverter.convertToJSON(dobj, entity, apiRequest);
                JSONDOConverter.updateDOForEdit(apiRequest, dobj);
                DataAccessUtil.getInstance().update(dobj);
            }
            // Sub-requests run only after this record is stored, since they are handed its id. The
            // record is reread afterwards, so the result includes their changes.
            runSubRequests(apiRequest, id);
            records.put(getRecord(apiRequest, id));
        }
        // Example: one input record gives the bean itself, three give a JSONArray of three beans,
        // and zero give an empty array.
        return records.length() == 1 ? records.get(0) : records;
    }

    /**
     * Sequence-number fields left empty get the next number.
     */
    private void fillSequenceNumbers(Entity entity, DataObject dobj) throws Exception {
        for (Field field : EntityFields.getFields(entity)) {
            // Only a missing value is filled. A number given in the input is kept, and a field
            // whose table has no row in the DataObject is skipped.
            if (FieldType.SEQUENCE_NUMBER.equals(field.getFieldType())) {
                Row row = dobj.getRow(field.getTableName());
                if (row != null && row.get(field.getColumnName()) == null) {
                    row.set(field.getColumnName(), APIFrameworkUtil.getNextSequenceValue(field));
                }
            }
        }
    }

    /**
     * Runs the queued sub-requests, in their order, through their entities' handlers under a
     * NavigationInfo to the record; the first failure fails the request.
     */
    private void runSubRequests(APIRequest apiRequest, Long id) throws Exception {
        // The queue is copied and then cleared, so these sub-requests run once and the next input
        // record in write starts with an empty queue.
        List<APIRequest> subRequests = new ArrayList<>(apiRequest.getSubRequests());
        apiRequest.getSubRequests().clear();
        for (APIRequest subRequest : subRequests) {
            // Each sub-request's NavigationInfo is chained to this request's own, so nested
            // children see the full path of parents.
            subRequest.navigationInfo = new NavigationInfo(apiRequest.entity, id, subRequest.refField, apiRequest.navigationInfo);
            subRequest.entity.getHandlerInstance().handleAPICall(subRequest);
            // The first sub-request that does not succeed stops the loop. Its code is rethrown
            // with its ref field name and result, and handleAPICall records that as this request's
            // error. Sub-requests that already ran are not undone here.
            if (subRequest.er.getFinalStatus() != MessageType.SUCCESS) {
                SDPAPIException error = subRequest.er.getError();
                throw new SDPAPIException(error.getCode(), subRequest.refField.getName(), subRequest.er.getResultJSON(subRequest.operation));
            }
        }
    }

    /**
     * Deletes the records of the given ids with their rows in the entity's tables and, under a
     * parent, the mapping rows that link them to it.
     */
    private void delete(APIRequest apiRequest) throws Exception {
        Entity entity = apiRequest.entity;
        Field idField = EntityFields.getIdentifierField(entity);
        List<Long> idList = new ArrayList<>();
        for (int i = 0; i < apiRequest.inputData.size(); i++) {
            apiRequest.inputData.setCurrentIndex(i);
            // Each input record adds one id; a null id is added as it is.
            idList.add(apiRequest.inputData.getCurrentEntityID());
        }
        Long[] ids = idList.toArray(new Long[0]);
        List<String> tables = getTables(entity);
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // Under a parent reached through a separate mapping table, one that is neither the
        // parent's table nor one of this entity's own tables, the mapping rows tying this parent
        // to the ids are deleted first.
        if (navigationInfo != null && navigationInfo.getRefField() != null && navigationInfo.getRefField().getTableName() != null) {
            Field refField = navigationInfo.getRefField();
            String mappingTable = refField.getTableName();
            String parentTable = EntityFields.getIdentifierField(navigationInfo.getParentEntity()).getTableName();
            if (!mappingTable.equals(parentTable) && !tables.contains(mappingTable)) {
                String parentCol = SDPMetaDataUtil.getReferringColumnName(parentTable, mappingTable, navigationInfo.getParentEntity());
                Criteria criteria = new Criteria(Column.getColumn(mappingTable, parentCol), navigationInfo.getParentId(), 0);
                DataAccessUtil.getInstance().delete(criteria.and(new Criteria(Column.getColumn(mappingTable, refField.getColumnName()), ids, 8)));
            }
        }
        // Deleting in the reverse of getTables order means the entity's own table, listed first,
        // is deleted last, after the tables that refer to it.
        Collections.reverse(tables);
        for (String table : tables) {
            String referringCol = SDPMetaDataUtil.getReferringColumnName(idField.getTableName(), table, entity);
            // Tables with no column referring to the entity's table are left untouched.
            if (referringCol != null) {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, referringCol), ids, 8));
            }
        }
    }

    /**
     * One page of the entity's records: its table's columns aliased by field name (a reference as
     * "field#id"), under a parent only that parent's children.
     */
    private void list(APIRequest apiRequest) throws Exception {
        Entity entity = apiRequest.entity;
        Field idField = EntityFields.getIdentifierField(entity);
        String table = idField.getTableName();
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        for (Field field : EntityFields.getFields(entity)) {
            // Only single-valued fields stored in the entity's own table become columns;
            // collections and fields in other tables are not selected.
            if (table.equals(field.getTableName()) && !field.isCollection()) {
                // Example: a field owner that refers to an entity whose id field is named id is
                // selected under the alias owner#id.
                String alias = field.getRefEntity() != null ? field.getName() + "#" + EntityFields.getIdentifierField(field.getRefEntity()).getName() : field.getName();
                query.addSelectColumn(Column.getColumn(table, field.getColumnName()).setColumnAlias(alias));
            }
        }
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
            Field relationshipField = EntityFields.getRelationshipField(entity, navigationInfo.getParentEntity());
            Field refField = navigationInfo.getRefField();
            // A parent is matched through this entity's relationship column when that column is in
            // its own table. Otherwise it is matched through an inner join with the mapping table
            // of the parent's ref field. With neither, the list fails with 4007.
            if (relationshipField != null && table.equals(relationshipField.getTableName())) {
                query.setCriteria(new Criteria(Column.getColumn(table, relationshipField.getColumnName()), navigationInfo.getParentId(), 0));
            } else if (refField != null && refField.getTableName() != null) {
                String mappingTable = refField.getTableName();
                String parentTable = EntityFields.getIdentifierField(navigationInfo.getParentEntity()).getTableName();
                query.addJoin(new Join(Table.getTable(table), Table.getTable(mappingTable), new String[]{idField.getColumnName()}, new String[]{refField.getColumnName()}, Join.INNER_JOIN));
                String parentCol = SDPMetaDataUtil.getReferringColumnName(parentTable, mappingTable, navigationInfo.getParentEntity());
                query.setCriteria(new Criteria(Column.getColumn(mappingTable, parentCol), navigationInfo.getParentId(), 0));
            } else {
                throw new SDPAPIException(4007);
            }
        }
        // Sorting by the id column gives the pages a fixed order.
        query.addSortColumn(Column.getColumn(table, idField.getColumnName()));
        ListInfo listInfo = new ListInfo(apiRequest.inputData.getListInfo());
        // One row more than the page size is fetched to learn whether another page exists, and
        // that extra row is removed below. Example: a rowCount of 10 fetches up to 11 rows, and 11
        // returned rows give 10 rows with hasMoreRows true.
        query.setRange(listInfo.startIndex, listInfo.rowCount + 1);
        apiRequest.authInfo.isGetList = true;
        JSONArray rows = JSONDOConverter.converToJSONArray(query, entity, listInfo, apiRequest);
        boolean hasMoreRows = rows.length() > listInfo.rowCount;
        if (hasMoreRows) {
            rows.remove(listInfo.rowCount);
        }
        apiRequest.er.setListResult(rows, hasMoreRows);
    }

    /**
     * The record's rows in every table of the entity.
     */
    private DataObject loadRecord(Entity entity, Long id) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        List<String> tables = getTables(entity);
        // getTables returns a fresh list, so removing the own table here is local. The own table
        // is passed separately as the primary table, and the rest are fetched as related tables.
        tables.remove(idField.getTableName());
        DataObject dobj = DataAccessUtil.getInstance().get(Collections.singletonList(idField.getTableName()), tables, new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, 0));
        // No row in the own table means no record has this id, which is reported as 4001 with the
        // id field's name.
        if (!dobj.containsTable(idField.getTableName())) {
            throw new SDPAPIException(4001, idField.getName());
        }
        // Each UDF holder's dynamic fields are checked, and addReferredRows merges in the referred
        // row of each single reference.
        for (Field holder : EntityFields.getFields(entity)) {
            if (holder.isUDFFieldHolder()) {
                for (Field udfField : UDFValueHandler.getDynamicFields(holder).values()) {
                    addReferredRows(dobj, entity, udfField, id);
                }
            }
        }
        return dobj;
    }

    /**
     * Adds the row a single UDF reference refers to, under the alias "udfName_refTable", so the
     * reference's partial fields are read from it.
     */
    private void addReferredRows(DataObject dobj, Entity entity, Field udfField, Long id) throws Exception {
        Entity refEntity = udfField.getRefEntity();
        // Only a single reference whose add-ref-entity flag is off is joined here.
        if (refEntity == null || udfField.isCollection() || udfField.isAddRefEntityEnabled()) {
            return;
        }
        Field refIdField = EntityFields.getIdentifierField(refEntity);
        Table udfTable = Table.getTable(udfField.getTableName());
        // The referred table is aliased by the UDF's name, so two UDFs pointing to the same entity
        // read separate rows. Example: a UDF named vendor referring to table T is read as
        // vendor_T.
        Table refTable = Table.getTable(refIdField.getTableName(), udfField.getName() + "_" + refIdField.getTableName());
        SelectQuery query = new SelectQueryImpl(udfTable);
        query.addJoin(new Join(udfTable, refTable, new String[]{udfField.getColumnName()}, new String[]{refIdField.getColumnName()}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(refTable.getTableAlias(), "*"));
        String referringCol = SDPMetaDataUtil.getReferringColumnName(EntityFields.getIdentifierField(entity).getTableName(), udfField.getTableName(), entity);
        // Restricts the query to this record's UDF row, through the column of the UDF table that
        // refers to the entity's own table.
        query.setCriteria(new Criteria(Column.getColumn(udfField.getTableName(), referringCol), id, 0));
        // The referred rows are merged into the record's DataObject, alongside its own rows.
        dobj.merge(DataAccessUtil.getInstance().get(query));
    }

    /**
     * The tables of the entity's fields (UDFs and personality included), its own table first.
     */
    private List<String> getTables(Entity entity) throws Exception {
        List<String> tables = new ArrayList<>();
        Field idField = EntityFields.getIdentifierField(entity);
        // The own table comes first, and delete relies on that position when it reverses the list.
        if (idField != null) {
            tables.add(idField.getTableName());
        }
        // UDF dynamic fields are gathered into a copy of the field list so that their tables count
        // too; the entity's field list itself is not changed.
        List<Field> fields = new ArrayList<>(EntityFields.getFields(entity));
        for (Field field : EntityFields.getFields(entity)) {
            if (field.isUDFFieldHolder()) {
                fields.addAll(UDFValueHandler.getDynamicFields(field).values());
            }
        }
        for (Field field : fields) {
            // Each table is listed once, in the order it is first met.
            if (field.getTableName() != null && !tables.contains(field.getTableName())) {
                tables.add(field.getTableName());
            }
        }
        if (entity.getPersonalityName() != null) {
            // Personality tables are appended last, skipping any already listed.
            for (String table : SDPersonalityUtil.getTablesForPersonality(entity, entity.getPersonalityName())) {
                if (!tables.contains(table)) {
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    /**
     * The tables (of the entity) on the foreign-key path above childTableName that need a row before
     * it, the topmost first.
     */
    public List<String> getPreRequisiteTables(String childTableName) throws Exception {
        List<String> preRequisiteTables = new ArrayList<>();
        // Without a current request in APIContext no table counts as the entity's, so the result
        // is always empty.
        Entity entity = APIContext.getAPIRequest() != null ? APIContext.getAPIRequest().entity : null;
        List<String> entityTables = entity != null ? getTables(entity) : Collections.emptyList();
        TableDefinition definition = DataAccess.getTableDefinition(childTableName);
        while (definition != null) {
            TableDefinition parentDefinition = null;
            // At each step only the first foreign key to one of the entity's tables is followed,
            // skipping self-references and tables already listed, and the walk continues from that
            // table. Inserting at index 0 puts the topmost table first. Example: if C refers to B
            // and B refers to A, all in the entity, getPreRequisiteTables("C") gives [A, B].
            for (TableDefinition.ForeignKey foreignKey : definition.getForeignKeys()) {
                String parentTable = foreignKey.referencedTable();
                if (entityTables.contains(parentTable) && !parentTable.equals(definition.getTableName()) && !preRequisiteTables.contains(parentTable)) {
                    preRequisiteTables.add(0, parentTable);
                    parentDefinition = DataAccess.getTableDefinition(parentTable);
                    break;
                }
            }
            // The walk ends when a table has no qualifying foreign key. The already-listed check
            // keeps a cycle of foreign keys from looping forever.
            definition = parentDefinition;
        }
        return preRequisiteTables;
    }

    /**
     * This entity's column in the field's mapping table.
     */
    public String getReferringColumnName(Field referringField) throws Exception {
        Entity entity = referringField.getEntity();
        // The column is resolved for the field's own entity, not the entity of the current
        // request.
        return SDPMetaDataUtil.getReferringColumnName(EntityFields.getIdentifierField(entity).getTableName(), referringField.getTableName(), entity);
    }

    /**
     * Matches the records that the inactive field does not mark inactive.
     */
    public Criteria getInActiveFieldCriteria(Field inactiveField) {
        return new Criteria(Column.getColumn(inactiveField.getTableName(), inactiveField.getColumnName()), Boolean.FALSE, 0);
    }

    /**
     * Whether a failed add-before sub-request's result goes with the error; not by default.
     */
    public boolean isSubReqErrorMsgNeeded() {
        return false;
    }
}
