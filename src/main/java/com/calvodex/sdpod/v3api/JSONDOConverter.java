/*
 * Translates between API entity beans and persistence DataObjects in both directions. convertToDO
 * builds a new DataObject for an add, and updateDOForEdit applies an edit onto a DataObject
 * already loaded with the record's rows. Both register sub-requests on the APIRequest for related
 * entities that are saved through their own handlers rather than as rows here. convertToJSON,
 * convertToSettingsJSON and converToJSONArray read rows back into beans; the list path uses
 * FieldInfo to parse each result column alias once and then applies it to every row. For each
 * field, the metadata from EntityFields and the entity's EntityTransformer decide whether a value
 * becomes a column value, a row in a mapping table, a nested request, or nothing.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.SettingsDefaultHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static helpers live here, and no state is kept between calls apart from the logger. Every
 * method works on the request, DataObject and beans passed in, and a sub-request queued on an
 * APIRequest runs only when the caller processes that request.
 */
public class JSONDOConverter
{

    private static final Logger LOGGER = Logger.getLogger(JSONDOConverter.class.getName());

    /**
     * Builds the DataObject for adding one record from the request's current input bean. Each
     * field from EntityFields is routed by its metadata. Identifiers without a reference are
     * skipped. Fields with no table become UDF values or relation sub-requests. Embedded
     * collections add one row per element. Add-after references become add or update sub-requests.
     * Other fields are written through convertToDOHelper. When the request navigates from a
     * parent, that parent's mapping rows are merged in and the parent is notified with the new
     * identifier value.
     */
    public static DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        Entity entity = apiRequest.entity;
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        EntityTransformer transformer = entity.getTransformer();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        String personalityName = entity.getPersonalityName();
        DataObject dobj = null;
        List<Field> entityFields = EntityFields.getFields(entity);
        Iterator<Field> iter = entityFields.iterator();
        Field identifierField = EntityFields.getIdentifierField(entity);
        String parentTable = identifierField.getTableName();
        Row idRow = null;
        // A personality entity starts from the personality's prepared DataObject and takes its
        // first identifier-table row as the id row. Any other entity starts empty, gets its
        // handler's prerequisite rows, and then gets or adds its identifier row.
        if (personalityName != null)
        {
            dobj = SDPersonalityUtil.getNewDOForPersonality(personalityName);
            idRow = dobj.getFirstRow(parentTable);
        }
        else
        {
            dobj = DataAccessUtil.getInstance().constructDataObject();
            addPreRows(dobj, parentTable, entity);

            // If the handler listed the identifier table as a prerequisite, that row already
            // exists and is reused, so only one identifier row is added.
            if (!dobj.containsTable(parentTable))
            {
                idRow = new Row(parentTable);
                PersistenceUtil.addChildRowIntoDO(dobj, idRow);
            }
            else
            {
                idRow = dobj.getRow(parentTable);
            }
        }
        while (iter.hasNext())
        {
            Field field = iter.next();
            Entity refEntity = field.getRefEntity();

            // An identifier with no reference entity is never copied from input. An identifier
            // that refers to another entity still goes through the steps below.
            if (field.isIdentifier() && refEntity == null)
            {
                continue;
            }

            String tableName = field.getTableName();
            String colName = field.getColumnName();
            // Fields with no table have no column of their own. A UDF holder is filled by
            // UDFValueHandler, keyed by the identifier column value of the id row. A
            // relation-entity field whose array is given becomes a sub-request.
            if (field.getTableName() == null)
            {

                if (field.isUDFFieldHolder())
                {
                    UDFValueHandler.fillDOWithUDFValues(field, null, inputJSON, dobj, idRow.get(identifierField.getColumnName()), false, EntityOperation.ADD, apiRequest);
                }

                // The relation array is handed off only for embedded collections or add-after
                // fields, and only when the key is in the input. A JSON null is read as an empty
                // array, and an empty array queues no sub-request.
                if (refEntity != null && refEntity.isRelationEntity() && ((field.isCollection() && !field.isStandaloneCRUD()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))) && inputJSON.has(field))
                {
                    JSONArray refEntityArray = inputJSON.isNull(field) ? new JSONArray() : inputJSON.getJSONArray(field);
                    if (refEntityArray.length() > 0)
                    {
                        InputData refEntityData = new InputData(refEntityArray, refEntity, null,apiRequest.requestPolicy.trackInputKeys);
                        apiRequest.addSubRequest(field, refEntityData, false);
                    }

                }

                continue;
            }

            // inputValue is null both for an absent key and for a JSON null. Later steps tell the
            // two apart with inputJSON.has, which decides whether a null is written.
            Object inputValue = null;
            if (inputJSON.has(field) && !inputJSON.isNull(field))
            {
                // For an HTML field with a DFS module name, a value that fails to read becomes an
                // empty string instead of aborting the add.
                if (field.isHtml() && field.getDfsModuleName() != null)
                {
                    try
                    {
                        inputValue = inputJSON.opt(field);
                    }
                    catch (Exception ex)
                    {
                        inputValue = "";
                    }
                }
                else
                {
                    inputValue = inputJSON.opt(field);
                }
            }

            Object valueToSet = inputValue;

            // Add-after references: a referenced bean is looked up by its unique values only when
            // search is required; otherwise the lookup result is taken as null. A bean with no
            // match is created by an add sub-request. A matched bean has its id written into the
            // reference column and is sent as an update.
            if (refEntity != null && field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))
            {
                if (inputJSON.has(field) && !inputJSON.isNull(field))
                {
                    if (field.isCollection())
                    {
                        JSONArray arr = inputJSON.optJSONArray(field);
                        JSONArray dataToBeAdded = new JSONArray();
                        JSONArray dataToBeEdited = new JSONArray();
                        // Each element goes into dataToBeAdded or dataToBeEdited. A matched
                        // element is written through convertToDOHelper, which adds a new row per
                        // call for collection fields, and then gets the found id set on the bean.
                        // For example, three elements where only the second matches id 12 give one
                        // row holding 12, an add request for two beans, and an update request for
                        // one.
                        for (int i = 0; i < arr.length(); i++)
                        {
                            EntityBeanObject tempObj = (EntityBeanObject) arr.opt(i);
                            Long refEntityId = (field.isAddRefEntitySearchRequired()) ? APIFrameworkUtil.getIDForUniqueValue(refEntity, tempObj) : null;
                            if (refEntityId == null)
                            {
                                dataToBeAdded.put(tempObj);
                            }
                            else
                            {
                                valueToSet = refEntityId;
                                JSONDOConverter.convertToDOHelper(entity, dobj, inputJSON, valueToSet, field, identifierField, tableName, colName, personalityName);
                                tempObj.setId(refEntityId);
                                dataToBeEdited.put(tempObj);
                            }
                        }

                        // Both sub-requests of the collection branch pass the policy's
                        // skipBasicValidation. The single-bean branch below passes false.
                        if (dataToBeAdded.length() > 0)
                        {
                            InputData inputData = new InputData(dataToBeAdded, refEntity, null,apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, inputData, apiRequest.requestPolicy.skipBasicValidation);
                        }
                        if (dataToBeEdited.length() > 0)
                        {
                            InputData inputData = new InputData(dataToBeEdited, refEntity, null,apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, inputData, apiRequest.requestPolicy.skipBasicValidation).operation = EntityOperation.UPDATE;
                        }
                    }
                    else
                    {
                        // Without a match, the single bean goes into an add sub-request, and this
                        // branch writes no column value for it.
                        EntityBeanObject tempObj = (EntityBeanObject) inputJSON.opt(field);
                        Long refEntityId = (field.isAddRefEntitySearchRequired()) ? APIFrameworkUtil.getIDForUniqueValue(refEntity, tempObj) : null;
                        if (refEntityId == null)
                        {
                            InputData refEntityData = new InputData(tempObj, refEntity, null,apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, refEntityData, false);
                        }
                        else
                        {
                            valueToSet = refEntityId;
                            // For a found id, a count query looks for that id in the reference
                            // column of the field's table. Any hit raises 4022 with the field
                            // name, so a record already referenced there cannot be linked again.
                            SelectQuery selQuery = new SelectQueryImpl(Table.getTable(field.getTableName()));
                            Criteria crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), refEntityId, 0);
                            selQuery.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()).count());
                            selQuery.setCriteria(crit);
                            long cnt = DButilities.getInstance().executeAndGetCountFromDB(selQuery, 1);
                            if (cnt > 0)
                            {
                                throw new SDPAPIException(4022, field.getName());
                            }
                            // The found record is queued as an update that carries its id, and the
                            // reference column is then written with the same id.
                            InputData refEntityData = new InputData(tempObj, refEntity, refEntityId,apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.UPDATE;

                            JSONDOConverter.convertToDOHelper(entity, dobj, inputJSON, valueToSet, field, identifierField, tableName, colName, personalityName);
                        }

                    }
                }

            }
            else
            {

                // Embedded collections add one new row per element. A reference element stores its
                // bean id, or null for a JSON null. A typed element stores the transformer's
                // value. For a field named cc with input [x, y], two rows are added, each tagged
                // CC by setAdditionalValue. A non-null value must be a JSONArray.
                if (field.isCollection() && !field.isStandaloneCRUD())
                {
                    if (valueToSet != null)
                    {
                        JSONArray arr = (JSONArray) valueToSet;
                        int len = arr.length();
                        for (int i = 0; i < len; i++)
                        {
                            valueToSet = arr.get(i);
                            if (refEntity != null)
                            {
                                Object refObj = arr.opt(i);
                                if (refObj != null && refObj != JSONObject.NULL)
                                {
                                    Long refEntityId = ((EntityBeanObject) refObj).getId();
                                    valueToSet = refEntityId;
                                }
                                else
                                {
                                    valueToSet = null;
                                }
                            }
                            else if (field.getType() != null)
                            {
                                valueToSet = transformer.getValueToStore(field, valueToSet);
                            }
                            // addPreRows runs for each element but adds a table only when it is
                            // missing, so later elements add no further prerequisite rows.
                            addPreRows(dobj, tableName, entity);
                            Row row = new Row(tableName);
                            SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                            row.set(colName, valueToSet);
                            setAdditionalValue(row, field);
                            dobj.updateRow(row);
                        }
                    }
                    // The collection ends here even when its value is null, so it never reaches
                    // the single-value path below.
                    continue;
                }
                // Standalone-CRUD fields are not written on add, and neither are the embedded
                // collections handled above.
                if (!field.isStandaloneCRUD())
                {
                    // A sequence number is written only on import and only when the input gives
                    // one; otherwise the field is skipped here. On import, a given value of 41 is
                    // stored as 41, and the field's next sequence value is set to 42. The
                    // transformer's result must unbox to long.
                    if (FieldType.SEQUENCE_NUMBER.equals(field.getFieldType()))
                    {
                        Object valueInJson = transformer.getValueToStore(field, valueToSet);
                        if (valueInJson == null || !apiRequest.requestPolicy.isImport)
                        {
                            continue;
                        }
                        long currentValue = (long) valueInJson;
                        long nextValue = currentValue + 1;
                        APIFrameworkUtil.updateNextSequenceValue(field, nextValue);
                        valueToSet = currentValue;
                    }
                    else if (field.getType() != null)
                    {
                        valueToSet = transformer.getValueToStore(field, valueToSet);
                    }
                    else if (refEntity != null && valueToSet != null && valueToSet instanceof JSONObject)
                    {
                        if (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("before"))
                        {
                            Long refEntityId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, inputJSON.optJSONObject(field)) : null;
                            EntityBeanObject refBean = (EntityBeanObject) inputJSON.opt(field);
                            if (refEntityId == null && refBean != null)
                            {
                                refEntityId = refBean.getId();
                            }
                            refEntityId = handleAddRefEntityBefore(refBean, field, refEntity, refEntityId, apiRequest);
                            valueToSet = refEntityId;
                        }
                        else
                        {
                            // Other bean references store the bean's id as it is, which is null
                            // when the bean carries none.
                            Long refEntityId = ((EntityBeanObject) valueToSet).getId();
                            valueToSet = refEntityId;
                        }
                    }

                    // Every non-collection, non-standalone field reaches this point with its final
                    // value. convertToDOHelper still decides whether a null is written.
                    JSONDOConverter.convertToDOHelper(entity, dobj, inputJSON, valueToSet, field, identifierField, tableName, colName, personalityName);

                }
            }
        }
        // When the request comes from a parent through a single reference field, the existing rows
        // of that field's table for the parent id are loaded and merged, so the DataObject holds
        // them before notifyParent runs. notifyParent receives the new record's identifier value
        // from the id row.
        if (navigationInfo != null && navigationInfo.getParentEntity() != null)
        {
            if (!navigationInfo.getRefField().isCollection())
            {
                Field parentId = navigationInfo.getParentEntity().getIdentifierField();
                String mappingTable = navigationInfo.getRefField().getTableName();
                String parentCol = SDPMetaDataUtil.getReferringColumnName(parentId.getTableName(), mappingTable, navigationInfo.getParentEntity());
                Criteria crit = new Criteria(Column.getColumn(mappingTable, parentCol), navigationInfo.getParentId(), 0);
                DataObject parentMappingDO = DataAccessUtil.getInstance().get(mappingTable, crit);
                if (parentMappingDO.containsTable(mappingTable))
                {
                    dobj.merge(parentMappingDO);
                }
            }
            navigationInfo.notifyParent(dobj, entity, idRow.get(identifierField.getColumnName()), EntityOperation.ADD);
        }
        return dobj;
    }

    /**
     * Writes one value into the DataObject. A non-collection field reuses the existing row of its
     * table, while a collection field always gets a new row. A row is created only when the key is
     * in the input or the value is non-null. A new row for the identifier's own table is built but
     * not attached here. For a personality entity, a newly attached table also gets empty rows for
     * its child tables within the personality.
     */
    private static void convertToDOHelper(Entity entity, DataObject dobj, EntityBeanObject inputJSON, Object valueToSet, Field field, Field identifierField, String tableName, String colName, String personalityName) throws Exception
    {
        Row row = null;
        if (!field.isCollection())
        {
            row = dobj.getRow(tableName);
        }
        if (row == null && (inputJSON.has(field) || valueToSet != null))
        {
            row = new Row(tableName);
            checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
            if (!tableName.equals(identifierField.getTableName()))
            {
                SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);

                if (personalityName != null)
                {
                    List<String> tablesInPersonality = SDPersonalityUtil.getTablesForPersonality(entity, personalityName);
                    List<String> childTables = SDPersonalityUtil.getChildTables(tableName, tablesInPersonality);
                    for (String childTable : childTables)
                    {
                        Row childRow = new Row(childTable);
                        SDPersonalityUtil.addChildRowIntoDO(dobj, childRow);
                    }
                }

            }
        }
        else
        {
            checkAndSetValueInRow(row, colName, valueToSet, field, inputJSON);
            if (row != null)
            {
                dobj.updateRow(row);
            }
        }
    }

    /**
     * Makes sure each prerequisite table that a PreDefaultEntityHandler lists for childTableName
     * has a row, so child rows can be attached beneath it. Blank names are skipped, and a table
     * already present is left alone, which makes repeated calls add nothing. Handlers of other
     * types add no prerequisites. Whatever the handler, the table "EscalateToN" also gets an
     * "EscalateToMediator" row when that table is missing.
     */
    private static void addPreRows(DataObject dobj, String childTableName, Entity entity) throws Exception
    {
        EntityHandler handler = (EntityHandler) entity.getHandlerInstance();
        if (handler instanceof PreDefaultEntityHandler)
        {
            List<String> preRequisiteTables = ((PreDefaultEntityHandler) handler).getPreRequisiteTables(childTableName);
            for (String tableName : preRequisiteTables)
            {
                if (tableName.trim().isEmpty())
                {
                    continue;
                }
                if (!dobj.containsTable(tableName))
                {
                    Row row = new Row(tableName);
                    PersistenceUtil.addChildRowIntoDO(dobj, row);
                }

            }
        }
        if ("EscalateToN".equals(childTableName))
        {
            if (!dobj.containsTable("EscalateToMediator"))
            {
                Row row = new Row("EscalateToMediator");
                PersistenceUtil.addChildRowIntoDO(dobj, row);
            }
        }
    }

    /**
     * Adds the column values a collection row needs besides its value. Rows for fields named to,
     * cc or bcc get the upper-cased name in TO_CC_BCC, so the three can share one table and
     * getAdditionalCriteria can tell them apart. The field's entity handler then adds its own
     * values, so that handler must be an AbstractEntityHandler.
     */
    public static void setAdditionalValue(Row row, Field field) throws SDPAPIException
    {
        if (field.getName().equals("to") || (field.getName().equals("cc")) || (field.getName().equals("bcc")))
        {
            row.set("TO_CC_BCC", field.getName().toUpperCase());
        }

        APIHandler handler = field.getEntity().getHandlerInstance();
        ((AbstractEntityHandler) handler).setAdditionalValuesInRow(row, field);
    }

    /**
     * Writes a non-null value, or writes null when the key is present in the input, so an explicit
     * JSON null clears the column. An absent key with a null value leaves the column untouched.
     */
    private static void checkAndSetValueInRow(Row row, String colName, Object valueToSet, Field field, EntityBeanObject inputJSON) throws Exception
    {
        if (valueToSet == null && inputJSON.has(field))
        {
            row.set(colName, valueToSet);
        }
        else if (valueToSet != null)
        {
            row.set(colName, valueToSet);
        }
    }

    /**
     * Links a newly added child to its parent through the parent's referring field. Without a
     * referring field, it logs and throws 4007. A dummy-column referring field, or a child entity
     * that already has a relationship field to the parent, adds nothing. Otherwise the mapping
     * table's row gets the parent id columns from setIDValuesInRow and the child id in the
     * referring column.
     */
    public static void addMappingRowInMappingTable(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue) throws Exception
    {
        Entity parentEntity = navigationInfo.getParentEntity();
        Long parentEntityId = navigationInfo.getParentId();
        String parentTable = EntityFields.getIdentifierField(parentEntity).getTableName();
        Field referringField = navigationInfo.getRefField();

        if (referringField != null)
        {
            if (!referringField.isDummyColumn())
            {
                Field relationshipField = EntityFields.getRelationshipField(entity, parentEntity);
                if (relationshipField == null)
                {
                    String tableName = referringField.getTableName();
                    Row row = null;
                    // Only one mapping row is written per call: if the table is already in the
                    // DataObject, its first row is overwritten instead of adding another.
                    if (!entityDO.containsTable(tableName))
                    {
                        row = new Row(tableName);
                        APIFrameworkUtil.setIDValuesInRow(parentTable, tableName, parentEntityId, row, referringField);
                        row.set(referringField.getColumnName(), idValue);
                        entityDO.addRow(row);
                    }
                    else
                    {
                        row = entityDO.getFirstRow(tableName);
                        APIFrameworkUtil.setIDValuesInRow(parentTable, tableName, parentEntityId, row, referringField);
                        row.set(referringField.getColumnName(), idValue);
                        entityDO.updateRow(row);
                    }
                }
                else
                {
                    LOGGER.info("One to many relationship - Column already present in child entity");
                }
            }
            else
            {
                LOGGER.info("no relation ship is there with child entity");
            }
        }
        else
        {
            LOGGER.log(Level.INFO, "Parent entity does not have a Collection field of type : {0}", entity);
            throw new SDPAPIException(4007);
        }
    }

    /**
     * Removes the rows of a collection field's table whose value is missing from arr, comparing
     * values as strings. A reference element counts as its "id" value, or "null" when the bean has
     * none, and a JSON null also counts as "null". For example, stored rows 5, 7 and 9 against
     * input [{"id":"7"}] lose 5 and 9. For to, cc and bcc, only rows with that field's tag are
     * scanned.
     */
    public static void handleDelete(JSONArray arr, Field field, DataObject dobj) throws Exception
    {
        int len = arr.length();
        HashSet<String> newValues = new HashSet<>();
        for (int i = 0; i < len; i++)
        {
            Object value = arr.get(i);
            // Long.valueOf throws NumberFormatException when an element's "id" is not numeric,
            // which aborts the whole edit.
            if (field.getRefEntity() != null && value != JSONObject.NULL)
            {
                JSONObject refJson = arr.getJSONObject(i);
                value = (refJson != null && refJson.has("id")) ? Long.valueOf(refJson.optString("id")) : null;
            }
            newValues.add(String.valueOf(value));
        }
        Iterator<Row> iter = dobj.getRows(field.getTableName(), getAdditionalCriteria(field));
        while (iter.hasNext())
        {
            Row row = iter.next();
            Object valueInDB = row.get(field.getColumnName());

            // Converting both sides with String.valueOf lets a Long stored in the database match
            // an id parsed from text, and lets a stored null match a JSON null element.
            if (!newValues.contains(String.valueOf(valueInDB)))
            {
                iter.remove();
            }
        }
    }

    /**
     * Lists the keys present in the input. A group-holder key is replaced by the keys of its
     * nested object, recursively. For example, {"subject":…, "details":{"a":1,"b":2}} with details
     * as a group holder gives [subject, a, b]. Keys that match no field are kept as they are.
     */
    private static List<String> getFieldsEdited(Map<String, Field> fieldMap, JSONObject inputJSON)
    {
        List<String> keys = new ArrayList<>();
        Iterator<String> iter = inputJSON.keys();
        while (iter.hasNext())
        {
            String fieldName = iter.next();
            Field field = fieldMap.get(fieldName);
            if (field != null && field.isGroupHolder())
            {
                keys.addAll(getFieldsEdited(fieldMap, inputJSON.getJSONObject(fieldName)));
            }
            else
            {
                keys.add(fieldName);
            }
        }
        return keys;
    }

    /**
     * Applies the edit input to dobj, which must already hold the record's rows; without a current
     * bean nothing changes. Only fields named in the input are visited. Unlike add, this also
     * removes: embedded collections drop rows missing from the input, and relations and add-after
     * references queue delete, add and update sub-requests. A single value equal to the stored one
     * is skipped. A field that appears in the diff between authInfo.oldBean and the input is
     * treated like one the user gave.
     */
    public static void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        Entity entity = apiRequest.entity;
        EntityTransformer transformer = entity.getTransformer();
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        if (inputJSON == null)
        {
            return;
        }
        Long entityId = apiRequest.inputData.getCurrentEntityID();

        Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
        Field identifierField = EntityFields.getIdentifierField(entity);
        String parentTable = identifierField.getTableName();
        // The first identifier row supplies the record id passed to UDF handling below.
        Row idRow = dobj.getFirstRow(parentTable);
        String personalityName = entity.getPersonalityName();
        List<String> fieldsEdited = JSONDOConverter.getFieldsEdited(fieldMap, inputJSON);

        List<Field> entityFields = EntityFields.getFields(entity);
        Iterator<Field> iter = entityFields.iterator();

        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, inputJSON);
        while (iter.hasNext())
        {
            Field field = iter.next();
            if (!fieldsEdited.contains(field.getName()))
            {
                continue;
            }
            Entity refEntity = field.getRefEntity();

            if (field.isIdentifier())
            {
                continue;
            }

            if (field.getTableName() == null)
            {
                // On edit, relation entities are compared with the stored list through
                // getRelationshipArrForUpdateOperation, and the delete, add and update parts are
                // each queued as a sub-request. A JSON null input is an empty list, so every
                // stored relation is queued for delete.
                if (refEntity != null && refEntity.isRelationEntity() && ((field.isCollection() && !field.isStandaloneCRUD()) || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))))
                {
                    if (inputJSON.has(field))
                    {
                        JSONArray refEntityArray = inputJSON.isNull(field) ? new JSONArray() : inputJSON.getJSONArray(field);
                        HashMap<String, JSONArray> tempMap = getRelationshipArrForUpdateOperation(entity, refEntity, field, refEntityArray, entityId);
                        JSONArray toDelete = tempMap.get("delete");
                        JSONArray toAdd = tempMap.get("add");
                        JSONArray toUpdate = tempMap.get("update");

                        if (toDelete != null && toDelete.length() > 0)
                        {
                            InputData refEntityData = new InputData(toDelete, refEntity, null,apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.DELETE;
                        }
                        if (toAdd != null && toAdd.length() > 0)
                        {
                            InputData refEntityData = new InputData(toAdd, refEntity, null,apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.ADD;
                        }
                        if (toUpdate != null && toUpdate.length() > 0)
                        {
                            InputData refEntityData = new InputData(toUpdate, refEntity, null,apiRequest.requestPolicy.trackInputKeys);
                            apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.UPDATE;
                        }

                    }
                }
                else if (field.isUDFFieldHolder())
                {
                    // Unlike on add, the UDF values are filled with oldBean, so the handler can
                    // compare the new values with the earlier ones.
                    UDFValueHandler.fillDOWithUDFValues(field, oldBean, inputJSON, dobj, idRow.get(identifierField.getColumnName()), false, EntityOperation.UPDATE, apiRequest);
                }
                continue;
            }

            // Read-only and internal fields given by the user are skipped
            if ((field.isReadOnly() || field.isInternal()) && inputJSON.isUserGivenField(field.getName()))
            {
                continue;
            }

            String tableName = field.getTableName();
            String colName = field.getColumnName();

            Object inputValue = null;
            if (inputJSON.has(field) && !inputJSON.isNull(field))
            {
                inputValue = inputJSON.opt(field);
            }

            Object valueToSet = inputValue;

            // An add-before reference skips the sub-request block and is resolved in the
            // single-value path below, where the referenced record is saved right away.
            boolean isAddRefEntityBefore = "before".equals(field.getAddRefEntity());

            boolean singleChildUpdate = false;
            if (refEntity != null && field.isAddRefEntityEnabled() && !isAddRefEntityBefore)
            {
                // Add-after references act only when a value is given and either the user sent the
                // field or the diff shows a change. An unchanged echo of the old value queues
                // nothing.
                if (inputValue != null && (inputJSON.isUserGivenField(field.getName()) || diff.containsKey(field.getName())))
                {
                    InputData refEntityData = null;
                    InputData refEditEntityData = null;
                    InputData refEntityDeleteData = null;
                    Long refEntityId = null;
                    // Children without an id go into an add request. Children with an id go into
                    // an edit request that carries their ids in input order.
                    // getRefEntityIdsToDelete then checks the mapping table for this record's rows
                    // against those given ids, and whatever it returns becomes a delete request.
                    if (field.isCollection())
                    {
                        JSONArray addArr = new JSONArray();
                        JSONArray editArr = new JSONArray();
                        List<Long> ids = new ArrayList<>(2);
                        JSONArray arr = (JSONArray) valueToSet;
                        int len = arr.length();
                        for (int i = 0; i < len; i++)
                        {
                            EntityBeanObject child = (EntityBeanObject) arr.get(i);
                            if (child.getId() == null)
                            {
                                addArr.put(child);
                            }
                            else
                            {
                                ids.add(child.getId());
                                editArr.put(child);
                            }

                        }
                        if (addArr.length() > 0)
                        {
                            refEntityData = new InputData(addArr, refEntity, null, apiRequest.requestPolicy.trackInputKeys);
                        }
                        if (editArr.length() > 0)
                        {
                            refEditEntityData = new InputData(editArr, refEntity, ids.toArray(new Long[ids.size()]), apiRequest.requestPolicy.trackInputKeys);
                        }
                        Long[] refEntityToDelete = getRefEntityIdsToDelete(entity, entityId, refEntity, field, ids);
                        if (refEntityToDelete.length > 0)
                        {
                            refEntityDeleteData = new InputData(null, refEntity, refEntityToDelete);
                        }
                    }
                    else
                    {
                        // A single child is read with tracked input keys. If it carries its
                        // identifier key, that id is used. Otherwise a unique-value search may
                        // find one, and the found id is written into the bean. With no id at all
                        // while the old bean had a child, the old child is queued for delete and
                        // the new one is queued as an add.
                        refEntityData = new InputData((JSONObject) valueToSet, refEntity, null, true);
                        Field idField = EntityFields.getIdentifierField(refEntity);
                        if (!((JSONObject) valueToSet).has(idField.getName()))
                        {
                            refEntityId = (field.isAddRefEntitySearchRequired()) ? APIFrameworkUtil.getIDForUniqueValue(refEntity, (JSONObject) valueToSet) : null;
                            if (refEntityId != null)
                            {
                                ((JSONObject) valueToSet).put(idField.getName(), refEntityId);
                            }
                        }
                        else
                        {
                            refEntityId = ((JSONObject) valueToSet).optLong(idField.getName());
                        }
                        if (refEntityId == null && !oldBean.isNull(field))
                        {
                            Long oldValue = oldBean.getEntityBeanObject(field).getId();
                            refEntityDeleteData = new InputData(null, refEntity, oldValue);
                        }
                        // A known id is counted in the field's table, combined with a second
                        // criterion on this record's referring column. Any hit raises 4022.
                        // Otherwise singleChildUpdate lets the field fall through to the column
                        // write below.
                        if (refEntityId != null)
                        {
                            SelectQuery selQuery = new SelectQueryImpl(Table.getTable(field.getTableName()));
                            Criteria crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), refEntityId, 0);
                            String parentCol = SDPMetaDataUtil.getReferringColumnName(identifierField.getTableName(), field.getTableName(), entity);
                            crit = crit.and(new Criteria(Column.getColumn(field.getTableName(), parentCol), entityId, 1));
                            selQuery.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()).count());
                            selQuery.setCriteria(crit);
                            long cnt = DButilities.getInstance().executeAndGetCountFromDB(selQuery, 1);
                            if (cnt > 0)
                            {
                                throw new SDPAPIException(4022, field.getName());
                            }
                            singleChildUpdate = true;
                        }
                    }
                    // Deletes are queued first, with the field's delete priority, and never for
                    // appendOnEdit fields, so appending cannot drop existing children.
                    if (refEntityDeleteData != null && !field.appendOnEdit())
                    {
                        apiRequest.addSubRequest(field, refEntityDeleteData, false, field.isDeletePriorityHighest()).operation = EntityOperation.DELETE;
                    }
                    if (refEntityData != null)
                    {
                        // A child with no id is queued as an add. A child with an id gets that id
                        // set and is queued without setting an operation here.
                        if (refEntityId == null)
                        {
                            apiRequest.addSubRequest(field, refEntityData, false).operation = EntityOperation.ADD;
                        }
                        else
                        {
                            refEntityData.setEntityId(refEntityId);
                            apiRequest.addSubRequest(field, refEntityData, false);
                        }
                    }
                    if (refEditEntityData != null)
                    {
                        apiRequest.addSubRequest(field, refEditEntityData, false);
                    }
                }
                else if (!field.isCollection() && inputValue == null && !oldBean.isNull(field) && (inputJSON.isUserGivenField(field.getName()) || diff.containsKey(field.getName())))
                { // single child set to null: delete the existing child
                    Long oldValue = oldBean.getEntityBeanObject(field).getId();
                    InputData refEntityDeleteData = new InputData(null, refEntity, oldValue);
                    apiRequest.addSubRequest(field, refEntityDeleteData, false, field.isDeletePriorityHighest()).operation = EntityOperation.DELETE;
                }

                // Only a single child that matched an existing id continues to the column write;
                // every other add-after field ends here.
                if (!singleChildUpdate)
                {
                    continue;
                }
            }

            // Each element is looked up by its value and tag among the existing rows. Missing
            // values are added and present ones are left alone. handleDelete then drops stored
            // rows that are absent from the input. For example, stored [a, b] and input [b, c] add
            // c, keep b and remove a.
            if (field.isCollection() && !field.isStandaloneCRUD())
            {
                JSONArray arr = inputJSON.isNull(field) ? new JSONArray() : inputJSON.getJSONArray(field);

                int len = arr.length();
                // The input array is copied as text before the loop; typed values are replaced in
                // the copy by the values stored, and the deletion pass uses that copy.
                JSONArray tempArr = new JSONArray(arr.toString());
                for (int i = 0; i < len; i++)
                {
                    valueToSet = arr.get(i);
                    if (refEntity != null)
                    {
                        Object refEntityObj = arr.opt(i);
                        Long refEntityId = null;
                        if (refEntityObj != null && refEntityObj != JSONObject.NULL)
                        {
                            refEntityId = ((EntityBeanObject) refEntityObj).getId();
                        }
                        valueToSet = refEntityId;
                    }
                    else if (field.getType() != null)
                    {
                        valueToSet = transformer.getValueToStore(field, valueToSet);
                        tempArr.put(i, valueToSet == null ? JSONObject.NULL : valueToSet);
                    }

                    // The lookup matches the column against the value as stored.
                    // getAdditionalCriteria narrows it for to, cc and bcc, so each of the three
                    // matches only within its own rows of the shared table.
                    Column col = Column.getColumn(tableName, colName);
                    Criteria crit = new Criteria(col, valueToSet, 0);
                    Criteria addCrit = getAdditionalCriteria(field);
                    if (addCrit != null && crit != null)
                    {
                        crit = crit.and(addCrit);
                    }
                    Row row = dobj.getRow(tableName, crit);
                    if (row == null)
                    {
                        row = new Row(tableName);
                        SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                        row.set(colName, valueToSet);
                        setAdditionalValue(row, field);
                        dobj.updateRow(row);
                    }
                }
                handleDelete(tempArr, field, dobj);

                continue;
            }
            // Single-value fields: the new value is compared with the first stored value of the
            // field's column, and null is used when the table is absent.
            if (!field.isStandaloneCRUD())
            {
                Object currentValueInDB = null;
                if (dobj != null && dobj.containsTable(field.getTableName()))
                {
                    currentValueInDB = dobj.getFirstValue(field.getTableName(), field.getColumnName());
                }

                if (refEntity != null)
                {
                    // A reference sent as a bean is reduced to its id. An add-before field that
                    // the user gave, or that changed, is saved first, and the id it returns is
                    // stored.
                    if (valueToSet instanceof JSONObject)
                    {
                        Long refEntityId = ((EntityBeanObject) valueToSet).getId();
                        if (isAddRefEntityBefore && inputValue != null && (inputJSON.isUserGivenField(field.getName()) || diff.containsKey(field.getName())))
                        {
                            // As on add, a search match takes priority over the id in the input bean.
                            Long foundId = field.isAddRefEntitySearchRequired() ? APIFrameworkUtil.getIDForUniqueValue(refEntity, (JSONObject) valueToSet) : null;
                            refEntityId = handleAddRefEntityBefore((JSONObject) valueToSet, field, refEntity, foundId != null ? foundId : refEntityId, apiRequest);
                        }
                        valueToSet = refEntityId;
                    }
                }
                else if (field.getType() != null)
                {
                    valueToSet = transformer.getValueToStore(field, valueToSet);
                }

                // Unchanged fields are skipped: either both sides are null, or both print the
                // same, so a stored Long 12 and an input 12 count as equal. The && groups before
                // the ||.
                if (valueToSet == null && currentValueInDB == null || String.valueOf(valueToSet).equals(String.valueOf(currentValueInDB)))
                {
                    continue;
                }

                if (personalityName != null)
                {
                    // Add the field's personality table and its child tables when the DO lacks them
                    if (valueToSet != null && !field.isCollection())
                    {
                        List<String> tablesInPersonality = SDPersonalityUtil.getTablesForPersonality(entity, personalityName);
                        // The personality table of the field and its child tables get empty rows
                        // only when the table is absent, so the write below finds a row to update.
                        if (!dobj.containsTable(tableName))
                        {
                            Row personalityRow = new Row(tableName);
                            PersistenceUtil.addChildRowIntoDO(dobj, personalityRow);

                            List<String> childTables = SDPersonalityUtil.getChildTables(tableName, tablesInPersonality);
                            for (String childTable : childTables)
                            {
                                Row childRow = new Row(childTable);
                                PersistenceUtil.addChildRowIntoDO(dobj, childRow);
                            }
                        }
                    }
                }

                // An existing table has its first row updated in place. A missing table other than
                // the identifier table gets a new attached row. A missing identifier table gets no
                // row, so the value is dropped.
                Row row = null;
                if (dobj.containsTable(tableName))
                {
                    row = dobj.getFirstRow(tableName);
                    row.set(colName, valueToSet);
                    dobj.updateRow(row);
                }
                else
                {
                    if (!tableName.equals(parentTable))
                    {
                        row = new Row(tableName);
                        SDPersonalityUtil.addChildRowIntoDO(dobj, row);
                        row.set(colName, valueToSet);
                    }
                }
            }
        }
    }

    /**
     * Splits an edit's relation beans into delete, add and update arrays by comparing their
     * unique-value keys with those of the stored list. Input beans without the relational field
     * first get one pointing to this record's id, so their keys line up with the stored entries.
     * For example, stored keys {A, B} and input keys {B, C} give update [B from input], delete [A
     * from stored] and add [C from input].
     */
    private static HashMap<String, JSONArray> getRelationshipArrForUpdateOperation(Entity entity, Entity relationship, Field refField, JSONArray input, Long relEntityID) throws Exception
    {
        JSONArray arrFromDB = getChildRelationshipList(relationship, entity, relEntityID);
        // The relational field comes from the referring field if set, then from the relationship
        // entity, then, for a dynamic entity, from its template.
        Field relField = refField.getRelationalField();
        if (relField == null)
        {
            relField = EntityFields.getRelationshipField(relationship, entity);
            if (relField == null && entity.isDynamicEntity())
            {
                relField = EntityFields.getRelationshipField(relationship, ((DynamicEntity) entity).getTemplateEntity());
            }
        }
        for (Object bean : input)
        {
            EntityBeanObject beanObj = (EntityBeanObject) bean;
            if (!beanObj.has(relField))
            {
                beanObj.put(relField, EntityBeanObject.getNewBeanObject(entity).put("id", relEntityID));
            }
        }
        TreeSet<String> inDB = getUniqueValueList((ManyToManyRelationship) relationship, arrFromDB);
        TreeSet<String> curr = getUniqueValueList((ManyToManyRelationship) relationship, input);

        // inDBClone keeps the full stored set, because inDB is reduced before curr is reduced
        // against it.
        TreeSet<String> inDBClone = new TreeSet<String>(inDB);
        TreeSet<String> inBoth = new TreeSet<String>(inDB);
        inBoth.retainAll(curr);
        JSONArray toUpdate = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship, input, inBoth);

        inDB.removeAll(curr);
        curr.removeAll(inDBClone);
        JSONArray toDelete = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship, arrFromDB, inDB);
        JSONArray toAdd = getRelationshipArrForUpdateOperationHelper((ManyToManyRelationship) relationship, input, curr);
        HashMap<String, JSONArray> toRet = new HashMap<>();
        toRet.put("delete", toDelete);
        toRet.put("add", toAdd);
        toRet.put("update", toUpdate);
        return toRet;
    }

    /**
     * Copies, in input order, each object whose key is in the set. The copies go through toString,
     * so changing the result leaves the input untouched. Input objects that share a key are all
     * copied.
     */
    private static JSONArray getRelationshipArrForUpdateOperationHelper(ManyToManyRelationship relationship, JSONArray input, TreeSet<String> set)
    {
        JSONArray toRet = new JSONArray();
        int len = input.length();
        for (int i = 0; i < len; i++)
        {
            JSONObject obj = input.optJSONObject(i);
            String uniqueValue = getUniqueValueString(relationship, obj);
            if (set.contains(uniqueValue))
            {
                toRet.put(new JSONObject(obj.toString()));
            }
        }
        return toRet;
    }

    /**
     * Collects the keys of all objects. Equal keys collapse into one, so two beans with identical
     * unique values count as a single entry.
     */
    private static TreeSet<String> getUniqueValueList(ManyToManyRelationship relationship, JSONArray input)
    {
        TreeSet<String> toRet = new TreeSet<>();
        int len = input.length();
        for (int i = 0; i < len; i++)
        {
            JSONObject obj = input.optJSONObject(i);
            toRet.add(getUniqueValueString(relationship, obj));
        }
        return toRet;
    }

    /**
     * Joins the relationship's combined unique fields into one key, each part followed by "_". An
     * absent or null field adds only the separator. A reference adds its id, and a plain field
     * adds its string value. For example, unique fields status and user with values "open" and
     * user id 8 give "open_8_". A null status gives "_8_".
     */
    private static String getUniqueValueString(ManyToManyRelationship relationship, JSONObject obj)
    {
        StringBuilder builder = new StringBuilder();
        List<Field> uniqueFields = relationship.getCombinedUniqueFields();
        for (Field field : uniqueFields)
        {
            String fieldName = field.getName();
            Entity refEntity = field.getRefEntity();
            if (obj.has(fieldName) && !(obj.isNull(fieldName)))
            {
                if (refEntity != null)
                {
                    if (field.isCollection())
                    {
                        JSONArray arr = obj.optJSONArray(fieldName);
                        // Ids of a collection are each followed by ",", so ids 1 and 23 give
                        // "1,23,_". optLong turns a missing id into 0.
                        for (int i = 0; i < arr.length(); i++)
                        {
                            JSONObject refObj = arr.optJSONObject(i);
                            String idFieldName = EntityFields.getIdentifierField(refEntity).getName();
                            builder.append(refObj.optLong(idFieldName)).append(",");
                        }
                    }
                    else
                    {
                        JSONObject refObj = obj.optJSONObject(fieldName);
                        String idFieldName = EntityFields.getIdentifierField(refEntity).getName();
                        builder.append(refObj.optLong(idFieldName));
                    }
                }
                else
                {
                    builder.append(String.valueOf(obj.opt(fieldName)));
                }
            }
            builder.append("_");
        }
        return builder.toString();
    }

    /**
     * Reads the rows of the referring field's mapping table that belong to this record. It
     * combines that with a criterion on the referenced id column against idsPresent and, when the
     * referenced entity has an inactive field, with that entity's inactive criteria. It returns
     * the referenced ids of the matching rows. Both entities' handlers must be
     * PreDefaultEntityHandler.
     */
    public static Long[] getRefEntityIdsToDelete(Entity entity, Long entityId, Entity refEntity, Field referringField, List<Long> idsPresent) throws Exception
    {
        String mappingTable = referringField.getTableName();
        PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entity.getHandlerInstance();
        String thisEntityReferringCol = handler.getReferringColumnName(referringField);
        String refEntityReferringCol = referringField.getColumnName();
        Criteria crit1 = new Criteria(Column.getColumn(mappingTable, thisEntityReferringCol), entityId, 0);
        Criteria crit2 = new Criteria(Column.getColumn(mappingTable, refEntityReferringCol), idsPresent.toArray(new Long[0]), 9);
        Field inactiveField = APIFrameworkUtil.getInactiveField(refEntity);
        if (inactiveField != null)
        {
            PreDefaultEntityHandler refEntityHandler = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
            crit2 = crit2.and(refEntityHandler.getInActiveFieldCriteria(inactiveField));
        }
        DataObject dobj = DataAccessUtil.getInstance().get(mappingTable, crit1.and(crit2));
        List<Long> idsToDelete = new ArrayList<>();
        Iterator<Row> iter = dobj.getRows(mappingTable);
        while (iter.hasNext())
        {
            Row row = iter.next();
            idsToDelete.add((Long) row.get(refEntityReferringCol));
        }
        return idsToDelete.toArray(new Long[0]);
    }

    /**
     * Lists child records through GET requests to the child entity's handler under ninfo, and
     * concatenates every page's result array into one array.
     */
    public static JSONArray getChildEntityList(Entity refEntity, NavigationInfo ninfo, JSONObject listInfo) throws Exception
    {
        APIHandler handler = refEntity.getHandlerInstance();
        JSONObject info = (listInfo != null) ? listInfo : new JSONObject();
        info.put("start_index", 1);
        info.put("row_count", 100);
        JSONArray toRet = new JSONArray();
        JSONArray resultArr = null;
        boolean fetchMore = false;
        // Fetches every child page, 100 rows at a time: start_index 1, 101, 201 and so on while
        // has_more_rows is true; a page that fails ends the list. start_index and row_count in a
        // caller's listInfo are overwritten.
        do
        {
            InputData data = new InputData(refEntity, info);
            APIRequest req = APIRequest.getInstance(data, ninfo, true, EntityOperation.GET);
            req.operation = EntityOperation.GET;
            handler.handleAPICall(req);
            if (req.er.getFinalStatus() == MessageType.SUCCESS)
            {
                JSONObject resultObj = req.result.er.getResultJSON(req.operation);
                resultArr = resultObj.getJSONArray(req.result.er.entityOrRelationshipName);
            }
            else
            {
                break;
            }
            // has_more_rows is read from the list_info of the same page's result; a missing flag
            // counts as false and stops the loop.
            fetchMore = req.result.er.getResultJSON(req.operation).getJSONObject("list_info").optBoolean("has_more_rows");
            int len = resultArr.length();
            for (int i = 0; i < len; i++)
            {
                JSONObject obj = resultArr.optJSONObject(i);
                toRet.put(obj);
            }
            if (fetchMore)
            {
                int next = info.getInt("start_index") + 100;
                info.put("start_index", next);
            }

        }
        while (fetchMore);
        return toRet;
    }

    /**
     * Fetches one child by id through a GET request to its handler under navigationInfo, and
     * returns null when that request does not succeed.
     */
    public static EntityBeanObject getChildEntityBean(Entity childEntity, Long childId, NavigationInfo navigationInfo) throws Exception
    {
        EntityBeanObject childBean = null;
        APIHandler handler = childEntity.getHandlerInstance();
        InputData data = new InputData(null, childEntity, childId);
        APIRequest req = APIRequest.getInstance(data, navigationInfo, true, EntityOperation.GET);
        handler.handleAPICall(req);
        if (req.er.getFinalStatus() == MessageType.SUCCESS)
        {
            JSONObject resultObj = req.result.er.getResultJSON(req.operation);
            childBean = (EntityBeanObject) resultObj.getJSONObject(req.result.er.entityOrRelationshipName);
        }
        return childBean;
    }

    /**
     * Reads the relation entries of one parent through a GET request that navigates from the
     * parent by its collection field. Only one request is sent, asking for 100 rows from index 1,
     * with no further paging. A request that fails gives an empty array.
     */
    public static JSONArray getChildRelationshipList(Entity relationship, Entity parentEntity, Long parentId) throws Exception
    {
        APIHandler handler = relationship.getHandlerInstance();
        JSONObject info = new JSONObject("{\"start_index\":\"1\", \"row_count\": \"100\"}");
        InputData data = new InputData(relationship, info);
        Field field = EntityFields.getCollectionFieldFromParentEntity(relationship, parentEntity);
        NavigationInfo navInfo = new NavigationInfo(parentEntity, parentId, field, null);
        APIRequest req = APIRequest.getInstance(data, navInfo, true, EntityOperation.GET);
        req.operation = EntityOperation.GET;
        handler.handleAPICall(req);
        if (req.er.getFinalStatus() == MessageType.SUCCESS)
        {
            JSONObject obj = req.result.er.getResultJSON(req.operation);
            return obj.getJSONArray(req.result.er.entityOrRelationshipName);
        }
        return new JSONArray();
    }

    /**
     * Fills a bean with every dynamic field of a UDF holder from rows already in dobj. Reference
     * collections list their non-null ids, or an empty array. Add-ref children are fetched through
     * their handler when an id is present. References stored under an aliased table are rebuilt
     * from their partial fields. Any other field takes its column's first value, or null when the
     * table is absent.
     */
    public static void handleUDFValuesAvailableInDO(Field udfHolder, DataObject dobj, EntityTransformer transformer, EntityBeanObject entityJSON) throws Exception
    {

        Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
        EntityTransformer refTransformer;
        for (Map.Entry<String, Field> fieldEntry : udfFields.entrySet())
        {
            Object value = null;
            Field udfField = fieldEntry.getValue();
            Entity refEntity = udfField.getRefEntity();
            if (refEntity != null && udfField.isCollection())
            {
                if (dobj.containsTable(udfField.getTableName()))
                {
                    Iterator<Row> iter = dobj.getRows(udfField.getTableName());
                    List<Long> ids = new ArrayList<>();
                    while (iter.hasNext())
                    {
                        Row row = iter.next();
                        Long id = (Long) row.get(udfField.getColumnName());
                        if (id != null)
                        {
                            ids.add(id);
                        }
                    }
                    if (ids.isEmpty())
                    {
                        entityJSON.put(udfField, new JSONArray());
                    }
                    else
                    {
                        transformer.putInJSONArray(entityJSON, udfField, ids, null);
                    }
                }
                else
                {
                    entityJSON.put(udfField, new JSONArray());
                }
            }
            else if (refEntity != null && udfField.isAddRefEntityEnabled() && dobj.containsTable(udfField.getTableName()))
            {
                Long childId = (Long) dobj.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                if (childId != null)
                {
                    // The child fetch navigates from this record through the UDF field, chained
                    // onto the current request's navigation when there is one.
                    APIRequest apiRequest = APIContext.getAPIRequest();
                    NavigationInfo info = apiRequest != null ? apiRequest.navigationInfo : null;
                    info = new NavigationInfo(udfHolder.getEntity(), entityJSON.getId(), udfField, info);
                    EntityBeanObject childBean = JSONDOConverter.getChildEntityBean(refEntity, childId, info);
                    entityJSON.put(udfField, childBean);
                }
            }
            else if (refEntity != null && dobj.containsTable(udfField.getName() + "_" + refEntity.getIdentifierField().getTableName()))
            {
                List<Field> partialFields = EntityFields.getPartialFields(refEntity);
                Map<String, Row> tableVsRowMap = new HashMap<>();
                refTransformer = refEntity.getTransformer();
                for (Field field : partialFields)
                {
                    if (field.isCollection() || field.getColumnName() == null)
                    {
                        continue;
                    }
                    value = null;
                    String column = field.getColumnName();
                    Row row = null;
                    String tableAlias = udfField.getName() + "_" + field.getTableName();
                    if (tableVsRowMap.containsKey(tableAlias))
                    {
                        row = tableVsRowMap.get(tableAlias);
                    }
                    else if (dobj.containsTable(tableAlias))
                    {
                        row = dobj.getFirstRow(tableAlias);
                        tableVsRowMap.put(tableAlias, row);
                    }
                    if (row != null && row.getColumns().contains(column))
                    {
                        value = row.get(column);
                    }
                    refTransformer.putRefObjectForListView(entityJSON, udfField, refEntity, field, value, null);
                }
            }
            else
            {
                if (dobj.containsTable(udfField.getTableName()))
                {
                    value = dobj.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                }
                transformer.putInJSONObject(entityJSON, udfField, value, null);
            }
        }
    }

    /**
     * Builds the response bean for one record from its loaded DataObject, field by field, and ends
     * with transformEntityJSON. The identifier value read from the DataObject is used to fetch
     * relation lists and add-ref children through their handlers. apiRequest may be null: then no
     * field is excluded, no navigation is passed on, and HTML stored as an attachment is filled.
     */
    public static EntityBeanObject convertToJSON(DataObject dobj, Entity entity, APIRequest apiRequest) throws Exception
    {
        EntityBeanObject entityJSON = entity.getNewBeanObject();
        EntityTransformer transformer = entity.getTransformer();

        Field idField = EntityFields.getIdentifierField(entity);
        Long id = (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
        List<Field> fields = EntityFields.getFields(entity);
        List<String> excludedFields = apiRequest != null ? apiRequest.inputData.getExcludedFields() : null;

        for (Field field : fields)
        {

            Entity refEntity = field.getRefEntity();
            boolean isCollection = field.isCollection();
            if (field.getTableName() == null)
            {
                if (field.isUDFFieldHolder())
                {
                    JSONDOConverter.handleUDFValuesAvailableInDO(field, dobj, transformer, entityJSON);
                }
                else
                {
                    // Relation lists are not stored in rows here, so they are fetched from the
                    // relation entity's handler with this record as parent.
                    if (refEntity != null && isCollection && !field.isStandaloneCRUD() && refEntity.isRelationEntity())
                    {
                        JSONArray childArr = getChildRelationshipList(refEntity, entity, id);
                        entityJSON.put(field, childArr);
                    }
                }
                continue;
            }
            if (refEntity != null)
            {
                // Reference collections read every row of the field's table; a null id in a row is
                // kept in the list.
                if (isCollection && !field.isStandaloneCRUD())
                {
                    Iterator<Row> iter = dobj.getRows(field.getTableName());
                    if (iter.hasNext())
                    {
                        List<Long> ids = new ArrayList<>();
                        while (iter.hasNext())
                        {
                            Row row = iter.next();
                            Long refEntityId = (Long) row.get(field.getColumnName());
                            ids.add(refEntityId);
                        }
                        transformer.putInJSONArray(entityJSON, field, ids, null);
                    }
                    else
                    {
                        entityJSON.put(field, new JSONArray());
                    }
                }
                else if (!field.isStandaloneCRUD())
                {
                    if (!dobj.containsTable(field.getTableName()))
                    {
                        transformer.putInJSONObject(entityJSON, field, null, null);
                    }
                    else
                    {
                        Long refEntityId = (Long) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                        transformer.putInJSONObject(entityJSON, field, refEntityId, null);
                    }
                }
                else if (excludedFields == null && field.isAddRefEntityEnabled() || ((excludedFields != null && !excludedFields.contains(field.getName())) && field.isAddRefEntityEnabled()))
                {
                    NavigationInfo info = apiRequest != null ? apiRequest.navigationInfo : null;
                    info = new NavigationInfo(entity, id, field, info);
                    if (isCollection)
                    {
                        JSONArray childarr = getChildEntityList(refEntity, info, null);
                        entityJSON.put(field, childarr);
                    }
                    else if (!dobj.containsTable(field.getTableName()) || dobj.getFirstValue(field.getTableName(), field.getColumnName()) == null)
                    {
                        transformer.putInJSONObject(entityJSON, field, null, null);
                    }
                    else
                    {
                        Long childId = (Long) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                        EntityBeanObject childBean = getChildEntityBean(refEntity, childId, info);
                        entityJSON.put(field, childBean);
                    }
                }
            }
            else if (field.isHtml() && field.saveAsAttachment())
            {
                String dbHtmlContent = null;
                if (dobj.containsTable(field.getTableName()))
                {
                    dbHtmlContent = (String) dobj.getFirstValue(field.getTableName(), field.getColumnName());
                }
                if (apiRequest != null && !apiRequest.isFillHtml())
                {
                    transformer.putInJSONObject(entityJSON, field, dbHtmlContent, null);
                }
                else
                {
                    transformer.putHTMLDescription(dobj, entityJSON, field, id, dbHtmlContent);
                }

            }
            else if (field.isCollection() && !field.isStandaloneCRUD())
            {
                // Plain collections read their rows, filtered to the field's tag for to, cc and
                // bcc, so each gets only its own addresses.
                Iterator<Row> iter = dobj.getRows(field.getTableName(), getAdditionalCriteria(field));
                if (iter.hasNext())
                {
                    while (iter.hasNext())
                    {
                        Row row = iter.next();
                        transformer.putInJSONArray(entityJSON, field, row.get(field.getColumnName()), null);
                    }
                }
                else
                {
                    entityJSON.put(field, new JSONArray());
                }
            }
            else if (!field.isStandaloneCRUD())
            {
                Object value = transformer.getValueFromDOForField(field, dobj);
                transformer.putInJSONObject(entityJSON, field, value, null);
            }
        }

        NavigationInfo navInfo = null;
        if (apiRequest != null)
        {
            navInfo = apiRequest.navigationInfo;
        }
        transformer.transformEntityJSON(entityJSON, null, null, navInfo);
        return entityJSON;
    }

    /**
     * Returns a criterion selecting rows whose TO_CC_BCC holds the upper-cased field name, for
     * fields named to, cc or bcc, and null for every other field.
     */
    private static Criteria getAdditionalCriteria(Field field)
    {
        Criteria addCri = null;
        if (field.getName().equals("to") || (field.getName().equals("cc")) || (field.getName().equals("bcc")))
        {
            addCri = new Criteria(Column.getColumn(field.getTableName(), "TO_CC_BCC"), field.getName().toUpperCase(), 0);
        }
        return addCri;
    }

    /**
     * Runs a list query and turns each result row into a bean. The first result row holds column
     * aliases. Each alias is parsed once into a FieldInfo and applied by position to every row
     * through fillData. Columns that match no field are gathered in additionalInfo and passed to
     * transformEntityJSON. Errors whose message mentions an improper or illegal value raise 4001,
     * and any other failure is logged and raised as 4004.
     */
    public static JSONArray converToJSONArray(Query query, Entity entity, ListInfo listInfo, APIRequest apiRequest) throws Exception
    {
        JSONArray list = null;
        try
        {
            EntityTransformer transformer = entity.getTransformer();
            Map<String, Map<String, Field>> udfHolderVsFields = new HashMap<>();
            Iterator<?> it = null;
            Object[] headers = null;
            // For a get-list request on a query without group-by, rows come keyed by their
            // identifier, and the transformer sees the whole map before rendering. The header row
            // sits under key 0 and is removed before the loop.
            boolean isGetList = apiRequest != null && apiRequest.authInfo != null && apiRequest.authInfo.isGetList && ((SelectQuery) query).getGroupByClause() == null;
            if (isGetList)
            {
                String pkColumn = entity.getIdentifierField().getName();
                Map<Long, Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB((SelectQuery) query, pkColumn);
                transformer.initListRendering(apiRequest, Collections.unmodifiableMap(resultObj));
                headers = resultObj.remove(0L);
                it = resultObj.entrySet().iterator();
            }
            else
            {
                List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB((SelectQuery) query, true);
                headers = resultObj.remove(0);
                it = resultObj.iterator();
            }
            list = new JSONArray();
            // fieldDetails lines up with the header order, so result[i] is read through the
            // FieldInfo of the i-th alias.
            List<FieldInfo> fieldDetails = new ArrayList<>(headers.length);
            for (Object header : headers)
            {
                FieldInfo fieldInfo = FieldInfo.constructFieldInfo(entity, (String) header, udfHolderVsFields);
                fieldDetails.add(fieldInfo);
            }
            while (it.hasNext())
            {

                Object resultSet = it.next();
                Object [] result = (Object[]) (isGetList ? ((Map.Entry<?, ?>) resultSet).getValue() : resultSet);
                Map<String, Object> additionalInfo = new HashMap<>();
                EntityBeanObject row = entity.getNewBeanObject();
                int colCount = result.length;
                for (int i = 0; i < colCount; i++)
                {
                    Object value = result[i];
                    fillData(entity, fieldDetails.get(i), row, value, transformer, listInfo, additionalInfo);
                }
                // Beans built with no request, or for a request that comes neither from a client
                // nor from a report, are marked partial; the latter are also marked not filled.
                if (apiRequest == null)
                {
                    row.setPartialObject(true);
                }
                else if (!apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.fromReport)
                {
                    row.setNotFilled(true);
                    row.setPartialObject(true);
                }
                if (apiRequest != null)
                {
                    if (additionalInfo == null || additionalInfo.isEmpty())
                    {
                        transformer.transformEntityJSON(row, listInfo, null, apiRequest.navigationInfo);
                    }
                    else
                    {
                        transformer.transformEntityJSON(row, listInfo, additionalInfo, apiRequest.navigationInfo);
                    }
                }

                list.put(row);

            }
        }
        catch (QueryConstructionException | IllegalArgumentException qex)
        {
            LOGGER.log(Level.SEVERE, qex.getMessage(), qex);
            if (qex.getMessage().contains("Improper value") || qex.getMessage().contains("Illegal value"))
            {
                throw new SDPAPIException(4001);
            }
            throw new SDPAPIException(4004);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
        return list;
    }

    /**
     * Builds a settings bean. Each field that has a table takes its column's first value through
     * the settings handler's getTransformedValue, or JSON null when the table is absent. Password
     * fields are left out entirely when the current request comes from a client. Fields with no
     * table are skipped.
     */
    public static EntityBeanObject convertToSettingsJSON(DataObject dobj, SettingsEntity entity) throws Exception
    {
        List<Field> fields = EntityFields.getFields(entity);
        EntityBeanObject entityJSON = entity.getNewBeanObject();
        for (Field field : fields)
        {
            if (field.getTableName() == null)
            {
                continue;
            }

            if (dobj.containsTable(field.getTableName()))
            {
                SettingsDefaultHandler handler = (SettingsDefaultHandler) entity.getHandlerInstance();
                Object transformedValue = handler.getTransformedValue(field, dobj.getFirstValue(field.getTableName(), field.getColumnName()));
                if (field.getFieldType() == FieldType.PASSWORD)
                {
                    APIRequest request = APIContext.getAPIRequest();
                    if (request != null && request.requestPolicy.fromClient)
                    {
                        continue;
                    }
                }
                entityJSON.put(field.getName(), transformedValue);
            }
            else
            {
                entityJSON.put(field.getName(), JSONObject.NULL);
            }
        }
        return entityJSON;
    }

    /**
     * Puts one result column into a bean according to its FieldInfo. Aggregates are stored under
     * displayName: datetime values as they are, count, day and date results as their string, and
     * others through the transformer. Reference columns go to handleRefEntityData, or to
     * handleNestedRefEntityData for chained paths. Primitive fields go through the transformer.
     * Dotted paths are resolved step by step, and aliases with no field land in additionalInfo.
     */
    private static void fillData(Entity entity, FieldInfo fieldInfo, EntityBeanObject row, Object value, EntityTransformer transformer, ListInfo listInfo, Map<String, Object> additionalInfo) throws Exception
    {
        if (fieldInfo.isFunction)
        {
            Field field = fieldInfo.field;
            switch (field.getFieldType())
            {
                case DATETIME:
                    row.put(fieldInfo.displayName, value);
                    break;
                default:
                    if ("count".equals(fieldInfo.functionName) || "day".equals(fieldInfo.functionName) || (field.getFieldType() == FieldType.DATE))
                    {
                        if (fieldInfo.aliasName.contains(":"))
                        {
                            row.put(fieldInfo.displayName, value != null ? String.valueOf(value) : value);
                            break;
                        }

                        row.put(fieldInfo.displayName, value != null ? field.getFieldType().getValueToDisplay(value, field) : value);
                    }
                    else
                    {
                        row.put(fieldInfo.displayName, transformer.getTransformedValue(field, value, listInfo));
                    }

            }
        }
        else if (fieldInfo.isRefEntityField)
        {
            if (fieldInfo.childInfo == null)
            {
                handleRefEntityData(row, entity, value, listInfo, fieldInfo.field, fieldInfo.refEntityField);
            }
            else
            {
                handleNestedRefEntityData(row, value, listInfo, fieldInfo.field, fieldInfo.childInfo, additionalInfo);
            }
        }
        else if (fieldInfo.isPrimitiveField)
        {
            transformer.putInJSONObject(row, fieldInfo.field, value, listInfo);
        }
        else
        {
            Field field = fieldInfo.field;
            if (field != null)
            {
                if (field.isDynamicField())
                {
                    transformer.putInJSONObject(row, field, value, listInfo);
                }
                else
                {
                    // Walk the dotted path down through the referenced entities
                    Entity childEnt = field.getRefEntity();
                    String[] fNames = fieldInfo.subCols;
                    // For alias a.b.c, subCols is [a, b, c]. Starting from field a, each later
                    // name is looked up in the entity that the previous field refers to. The final
                    // value is stored as a string under the full alias.
                    for (int subIndex = 1; subIndex < fNames.length; subIndex++)
                    {
                        childEnt = field != null ? field.getRefEntity() : childEnt;
                        field = EntityFields.getFieldByName(childEnt, fNames[subIndex]);
                    }
                    if (childEnt != null && field != null)
                    {
                        JSONDOConverter.putInJSONObject(row, fieldInfo.aliasName, childEnt.getTransformer().getTransformedValue(field, value, listInfo));
                    }
                }
            }
            else
            {
                // Columns that match no field are not put into the bean; they reach the
                // transformer through additionalInfo under their alias.
                additionalInfo.put(fieldInfo.aliasName, value);
            }
        }
    }

    /**
     * Caches each UDF holder's dynamic fields by holder name, so one list call loads them once
     * however many columns refer to the holder.
     */
    private static Field getDynamicFieldFromMap(Map<String, Map<String, Field>> udfFieldHolderMap, Field udfHolder, String fieldName) throws Exception
    {
        Map<String, Field> udfFields = null;
        if (!udfFieldHolderMap.containsKey(udfHolder.getName()))
        {
            udfFields = UDFValueHandler.getDynamicFields(udfHolder);
            udfFieldHolderMap.put(udfHolder.getName(), udfFields);
        }
        else
        {
            udfFields = udfFieldHolderMap.get(udfHolder.getName());
        }
        return (udfFields != null) ? udfFields.get(fieldName) : null;
    }

    /**
     * The entity's transformer places the value of refEntityField inside the reference object that
     * the field holds in the bean.
     */
    private static void handleRefEntityData(EntityBeanObject entityJSON, Entity entity, Object value, ListInfo listInfo, Field field, Field refEntityField) throws Exception
    {
        Entity refEntity = field.getRefEntity();
        entity.getTransformer().putRefObjectForListView(entityJSON, field, refEntity, refEntityField, value, listInfo);
    }

    /**
     * For chained aliases such as owner#dept#name, descends one reference per level, creating an
     * empty bean of the referenced entity when the key is missing. The innermost column is filled
     * through fillData in that entity's terms. If the existing value yields no bean, the column is
     * dropped.
     */
    private static void handleNestedRefEntityData(EntityBeanObject entityJSON, Object value, ListInfo listInfo, Field field, FieldInfo childInfo, Map<String, Object> additionalInfo) throws Exception
    {
        Entity refEntity = field.getRefEntity();
        if (!entityJSON.has(field))
        {
            entityJSON.put(field, EntityBeanObject.getNewBeanObject(refEntity));
        }
        EntityBeanObject refEntityJSON = entityJSON.getEntityBeanObject(field);
        if (refEntityJSON == null)
        {
            return;
        }
        if (childInfo.childInfo == null)
        {
            fillData(refEntity, childInfo, refEntityJSON, value, refEntity.getTransformer(), listInfo, additionalInfo);
        }
        else
        {
            handleNestedRefEntityData(refEntityJSON, value, listInfo, childInfo.field, childInfo.childInfo, additionalInfo);
        }
    }

    /**
     * colName must contain '#'; the field named before the first '#' is returned.
     */
    private static Field getRefField(Entity entity, String colName)
    {
        int hashIndex = colName.indexOf('#');
        String fieldName = colName.substring(0, hashIndex);
        return EntityFields.getFieldByName(entity, fieldName);
    }

    /**
     * Stores the value's string form, or JSON null for null, so the key is always present.
     */
    private static void putInJSONObject(JSONObject obj, String key, Object val) throws JSONException
    {
        if (val != null)
        {
            obj.put(key, val.toString());
        }
        else
        {
            obj.put(key, JSONObject.NULL);
        }
    }

    /**
     * Sets every non-nullable field to its type's default value, replacing any value the input
     * already had, and returns the same object.
     */
    public static JSONObject fillNonNullableFields(JSONObject inputJSON, Entity entity) throws Exception
    {
        List<Field> nonNullableFields = EntityFields.getNotNullableFields(entity);
        for (Field field : nonNullableFields)
        {
            inputJSON.put(field.getName(), FieldTypes.getDefaultValue(field.getType()));
        }

        return inputJSON;
    }

    /**
     * Extracts plain text from the HTML and cuts it to the field's trim length. A trim length of 0
     * means 64000 characters, and null HTML gives an empty string. For example, 70000 characters
     * of text with trim length 0 keeps the first 64000.
     */
    public static String getInputValueForHtmlField(Field field, String htmlValue) throws Exception
    {
        if (htmlValue == null)
        {
            return "";
        }
        String inputValue = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(htmlValue);
        int trimLength = field.getTrimLength();
        if (trimLength == 0)
        {
            trimLength = 64000;
        }
        if (inputValue.length() > trimLength)
        {
            inputValue = inputValue.substring(0, trimLength);
        }
        return inputValue;
    }

    /**
     * Parsed form of one list-result column alias, built once per column and reused for every row.
     * At most one of isFunction, isRefEntityField and isPrimitiveField is set; dotted paths and
     * unknown aliases set none. childInfo chains the levels of nested '#' paths.
     */
    private static class FieldInfo
    {

        private String aliasName;
        private String fieldName;
        private String functionName;
        private String displayName;
        private String[] subCols;
        private boolean  isFunction = false;
        private boolean isRefEntityField = false;
        private boolean isPrimitiveField = false;
        private Field field, refEntityField;
        private FieldInfo childInfo;

        /**
         * Accepted alias forms are: "name:fn" or "holder.name:fn" for aggregates; a plain field
         * name; "field#refField" or "holder.field#refField" for a column of a referenced entity;
         * and dotted paths through a UDF holder, a group holder or a reference. An alias that
         * matches none of these keeps a null field and ends in additionalInfo.
         */
        public static FieldInfo constructFieldInfo(Entity entity, String aliasName, Map<String, Map<String, Field>> udfHolderVsFields) throws Exception
        {

            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.aliasName = aliasName;
            fieldInfo.fieldName = aliasName;
            // The function name is everything after the first ':', so "created:day" gives field
            // created and function day.
            int idx = fieldInfo.fieldName.indexOf(":");
            if (idx > -1)
            {
                fieldInfo.functionName = fieldInfo.fieldName.substring(idx + 1);
                fieldInfo.fieldName = fieldInfo.fieldName.substring(0, idx);
                int index = fieldInfo.fieldName.indexOf(".");
                if (index > -1)
                {
                    String nameInHolder = fieldInfo.fieldName.substring(index + 1);
                    fieldInfo.fieldName = fieldInfo.fieldName.substring(0, index);
                    fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);
                    if (fieldInfo.field.isGroupHolder())
                    {
                        fieldInfo.field = EntityFields.getFieldFromGroup(entity, fieldInfo.field, nameInHolder);
                    }
                    else if (fieldInfo.field.isUDFFieldHolder())
                    {
                        fieldInfo.field = getDynamicFieldFromMap(udfHolderVsFields, fieldInfo.field, nameInHolder);
                    }
                }
                else
                {
                    fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);
                }
                // displayName keeps the qualified name plus function, for example group.name:count
                // or holder.name:count, and becomes the key of the aggregate value in the bean.
                fieldInfo.displayName = fieldInfo.field.getName();
                if (fieldInfo.field.getGroup() != null)
                {
                    fieldInfo.displayName = fieldInfo.field.getGroup() + "." + fieldInfo.field.getName();
                }
                else if (fieldInfo.field.isDynamicField())
                {
                    fieldInfo.displayName = ((DynamicField) fieldInfo.field).getUdfHolder().getName() + "." + fieldInfo.field.getName();
                }
                fieldInfo.displayName = fieldInfo.displayName + ":" + fieldInfo.functionName;
                fieldInfo.isFunction = true;

                return fieldInfo;
            }
            else
            {
                fieldInfo.field = EntityFields.getFieldByName(entity, fieldInfo.fieldName);
                if (fieldInfo.field != null)
                {
                    fieldInfo.isPrimitiveField = true;
                    return fieldInfo;
                }
            }
            // This point is reached only for aliases without ':' that do not name a field
            // directly.
            if (aliasName.contains("#"))
            {
                int hashIndex = aliasName.indexOf('#');
                String fieldName = aliasName.substring(0, hashIndex);
                String refEntityFieldName = aliasName.substring(hashIndex + 1);

                fieldInfo.field = EntityFields.getFieldByName(entity, fieldName);
                if (fieldInfo.field == null)
                {
                    int holderPos = fieldName.indexOf(".");
                    // A name not found directly is read as "holder.field" and resolved inside a
                    // UDF or group holder.
                    Field holder = EntityFields.getFieldByName(entity, fieldName.substring(0, holderPos));
                    if (holder != null)
                    {
                        if (holder.isUDFFieldHolder())
                        {
                            fieldInfo.field = getDynamicFieldFromMap(udfHolderVsFields, holder, fieldName.substring(holderPos + 1));
                        }
                        else if (holder.isGroupHolder())
                        {
                            fieldInfo.field = EntityFields.getFieldFromGroup(entity, holder, fieldName.substring(holderPos + 1));
                        }
                    }
                }

                fieldInfo.refEntityField = EntityFields.getFieldByName(fieldInfo.field.getRefEntity(), refEntityFieldName);
                if (fieldInfo.refEntityField == null)
                {
                    // A name after '#' that is not a field of the referenced entity is parsed
                    // again against that entity with a fresh UDF cache. "owner#dept#name" thus
                    // becomes owner with a child FieldInfo of dept#name.
                    fieldInfo.childInfo = constructFieldInfo(fieldInfo.field.getRefEntity(), refEntityFieldName, new HashMap<>());
                }

                fieldInfo.isRefEntityField = true;
            }
            else
            {
                // Without '#', the alias is split on dots. A UDF or group holder resolves the
                // second part; any other first field is kept, and fillData walks the remaining
                // parts.
                fieldInfo.subCols = aliasName.split("\\.");
                Field holder = EntityFields.getFieldByName(entity, fieldInfo.subCols[0]);
                if (holder != null)
                {
                    if (holder.isUDFFieldHolder())
                    {
                        fieldInfo.field = getDynamicFieldFromMap(udfHolderVsFields, holder, fieldInfo.subCols[1]);
                    }
                    else if (holder.isGroupHolder())
                    {
                        fieldInfo.field = EntityFields.getFieldFromGroup(entity, holder, fieldInfo.subCols[1]);
                        fieldInfo.isPrimitiveField = true;
                    }
                    else
                    {
                        fieldInfo.field = holder;
                    }
                }
            }
            return fieldInfo;
        }
    }

    /**
     * Saves the referenced record before the parent's row is written, as an add, or as an update
     * when an id is known, without beginning a new transaction. The policy flags, user and
     * transient values are carried over from the parent request. On success the saved identifier
     * is returned. On failure 4001 is raised with the field name, plus the sub-request's result
     * when the parent handler asks for it.
     */
    private static Long handleAddRefEntityBefore(JSONObject input, Field field, Entity refEntity, Long refEntityId, APIRequest apiRequest) throws Exception
    {
        InputData refEntityData = new InputData(input, refEntity, refEntityId, true);
        APIRequest req = APIRequest.getInstance(refEntityData, null, apiRequest.requestPolicy.skipBasicValidation, EntityOperation.ADD, apiRequest.requestPolicy.isImport, apiRequest.userId);
        if (refEntityId != null)
        {
            req.operation = EntityOperation.UPDATE;
        }
        req.beginNewTxn = false;
        APIHandler handler = refEntity.getHandlerInstance();
        req.appendTransientValuesFrom(apiRequest);
        handler.handleAPICall(req);
        if (req.er.getFinalStatus() == MessageType.SUCCESS)
        {
            JSONObject obj = req.result.er.getResultJSON(req.operation);
            // optLong gives 0 when the result bean has no identifier, so the stored reference is 0
            // rather than null.
            return obj.getJSONObject(req.result.er.entityOrRelationshipName).optLong(EntityFields.getIdentifierField(refEntity).getName());
        }
        else
        {
            if (((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).isSubReqErrorMsgNeeded())
            {
                throw new SDPAPIException(4001, field.getName(), req.er.getResultJSON(req.operation));
            }
            throw new SDPAPIException(4001, field.getName());
        }
    }
}
