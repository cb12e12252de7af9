/*
 * Holds one entity's or relation's record as a JSON object and adds field-aware accessors that
 * store grouped and dynamic fields inside a holder sub-object named by the field's group or UDF
 * holder. Data comes in through the getNewBeanObject factories and merge, which turn nested
 * objects and arrays into child beans and store most primitive values as strings. put(String) and
 * put(Field) refuse changes on a read-only bean and can record the keys a caller set, and
 * put(Field) also remembers each field's first earlier value. Reading a missing key from a
 * partial, non-relation bean that has an id loads the full record once through the entity's
 * handler and merges it in. getEntityBeanObjectProto and getEntityBeanObject(proto) convert a
 * bean, with its flags, parents, tracked keys and old values, to and from a protobuf message.
 */
package com.calvodex.sdpod.v3api.bean;

import com.google.protobuf.ByteString;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto;
import com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bean is its own JSON content; the fields below are metadata kept outside that content, so
 * JSON output never shows them.
 */
public class EntityBeanObject extends JSONObject {

    private static final Logger LOGGER = Logger.getLogger(EntityBeanObject.class.getName());
    /**
     * Set from the entity's relation flag; a relation bean gets no idField and never takes part in
     * the lazy full load in opt.
     */
    private boolean isrelation = false;
    /**
     * When true, put(String), put(Field) and group-holder merges throw JSONException, and opt
     * skips the lazy full load.
     */
    private boolean readonly = false;

    /**
     * Name used to look up the Entity metadata that almost every field-aware method here needs.
     */
    protected String entityOrRelationName = null;
    /**
     * Key of the identifier field; stays null for relation, settings and summary entities.
     */
    private String idField = null;
    /**
     * Maps a parent entity name to a bean for that parent; filled by setParents and setParentInfo,
     * and shared by reference when merge copies it from another bean.
     */
    private JSONObject parentObjects = null;
    private NavigationInfo parentInfo = null;
    private boolean trackUserGivenJSONKeys = false;
    /**
     * Keys recorded by put while tracking is on, plus any added through insertTrackedKey; grouped
     * items appear as "holder.item".
     */
    private List<String> trackedJSONKeys = new ArrayList<>();
    /**
     * Side map for values that must not become JSON content; created on first setTransientValue.
     */
    private transient HashMap<String, Object> customObject = null;
    /**
     * Passed to the APIRequest that the lazy full load in opt builds.
     */
    private boolean fillHtml = true;
    /**
     * First value a field held before put(Field) changed it; a null value means the field was
     * absent at that time.
     */
    private HashMap<Field, Object> oldValuesMap = new HashMap<>();
    /**
     * When true, the lazy load in opt runs even for fields marked partial.
     */
    private boolean notFilled = false;

    public void trackUserGivenJSONKeys(boolean track) {
        this.trackUserGivenJSONKeys = track;
    }

    /*
     * This function is used to identify what all keys have been given by user
     */
    public boolean isUserGivenField(String fieldName) {
        // An exact key match wins. Otherwise a grouped or dynamic field is looked up under its
        // namespace, so for a field "priority" in group "g" the check becomes "g.priority", which
        // is the form mergeGroupHolderField records.
        boolean isUserGiven = this.trackedJSONKeys.contains(fieldName);
        if (!isUserGiven) {
            Entity e = Entity.getByName(this.entityOrRelationName);
            if (e != null) {
                // The limit of 2 keeps everything after the first dot together, so "udf.a.b"
                // splits into "udf" and "a.b".
                String[] parseFieldName = fieldName.split("[.]", 2);
                Field f = e.getFieldByName(parseFieldName[0]);
                // Only a UDF holder name followed by a non-empty item name is resolved to its
                // dynamic field; any other dotted name keeps the plain field or null.
                if (f != null && f.isUDFFieldHolder() && parseFieldName.length == 2 && StringUtils.isNotEmpty(parseFieldName[1])) {
                    f = UDFValueHandler.getDynamicField(f, parseFieldName[1]);
                }
                if (f != null && this.isNameSpaceNeeded(f)) {
                    String ns = this.getNameSpace(f);
                    return this.trackedJSONKeys.contains(ns + "." + fieldName);
                }
            }
        }
        return isUserGiven;
    }

    public String getEntityOrRelationName() {
        return this.entityOrRelationName;
    }

    /**
     * Instances come from the getNewBeanObject factories or from a subclass created by reflection
     * there.
     */
    protected EntityBeanObject() {

    }

    public void markreadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * When true, opt may load the full record the first time it misses a key; opt clears it after
     * one attempt.
     */
    boolean isPartialObject = false;
    public boolean isPartialObject() {
        return isPartialObject;
    }
    public void setPartialObject(boolean isPartialObject) {
        this.isPartialObject = isPartialObject;
    }
    public void setNotFilled(boolean notFilled){
        this.notFilled = notFilled;
    }
    /**
     * A null name returns the whole parents map; a name returns that parent's bean, or null when
     * it is absent or JSON null.
     */
    public Object getParentObject(String entity) {
        if (entity == null) {
            return this.parentObjects;
        }
        if (this.parentObjects != null && this.parentObjects.has(entity) && !this.parentObjects.isNull(entity)) {
            return (EntityBeanObject) this.parentObjects.getJSONObject(entity);
        }
        return null;
    }

    public void setParents(String entity, EntityBeanObject ebo) {
        if (this.parentObjects == null) {
            this.parentObjects = new JSONObject();
        }
        this.parentObjects.put(entity, ebo);
    }

    /**
     * Returns null when the id key is absent, JSON null, the string "null" or empty; otherwise the
     * value's text is parsed, so "42" gives 42 and a non-numeric value throws
     * NumberFormatException.
     */
    public Long getId() {
        if (this.has(this.idField) && !this.isNull(this.idField) && !this.opt(this.idField).equals("null") && !this.opt(this.idField).equals("")) {
            return Long.valueOf(this.opt(this.idField).toString());
        }
        return null;
    }

    public void setId(long id) {
        // Stored as text, matching how merge stores numeric values by default.
        this.put(this.idField, String.valueOf(id));
    }

    @Override
    @Deprecated
    public JSONObject put(String key, Object value) throws JSONException {
        // The read-only check comes before any tracking or caching side effect, so a refused put
        // leaves the bean unchanged.
        if (readonly) {
            throw new JSONException("Read only object cannot change.");
        }
        if(StringUtils.isNotEmpty(this.entityOrRelationName)) {
            Entity entity = Entity.getByName(this.entityOrRelationName);
            if(entity != null) {
                Field field = entity.getFieldByName(key);
                // For an HTML field, any cached "<field>_sanitizetext" transient value is set to
                // null whenever the field is written.
                if(field != null  && field.isHtml()) {
                    this.setTransientValue(field.getName()+"_sanitizetext",null);
                }
            }
        }
        if (this.trackUserGivenJSONKeys && !this.trackedJSONKeys.contains(key)) {
            this.trackedJSONKeys.add(key);
        }
        // org.json drops a key when given null, so JSON null is stored instead to keep the key
        // present.
        if (value == null) {
            value = JSONObject.NULL;
        }
        return super.put(key, value);
    }

    public List<String> getTrackedJSONKeys() {
        return this.trackedJSONKeys;
    }

    /**
     * Adds without checking the tracking flag and skips duplicates.
     */
    public void insertTrackedKey(String key) throws Exception {
        if (!this.trackedJSONKeys.contains(key)) {
            this.trackedJSONKeys.add(key);
        }
    }

    /**
     * Goes through the overridden opt, so "_parent" keys and the lazy load apply; the value must
     * be a bean, JSON null or absent, since any other value fails the cast.
     */
    public EntityBeanObject getEntityBeanObject(String key) {
        Object toRet = opt(key);
        if (toRet == JSONObject.NULL) {
            return null;
        }
        return (EntityBeanObject) toRet;
    }

    @Override
    @Deprecated
    public Object opt(String key) {
        
            // "_parent" returns the whole parents map and "_parent[x]" returns parent x: for
            // "_parent[change]" the text from index 8 to the last "]" is "change".
            if (key != null && (key.equals("_parent") || key.startsWith("_parent["))) {
                String parentName = null;
                if (key.indexOf("_parent[") > -1) {
                    parentName = key.substring(8, key.lastIndexOf("]"));
                }
                return getParentObject(parentName);
            } else {
                Object toRet = super.opt(key);
                if(toRet == null) {
                    // The lazy load needs the id key present, a writable bean, the partial flag
                    // and a non-relation entity; any other missing key just yields null.
                    if(this.has(this.idField) && !this.readonly && this.isPartialObject && !this.isrelation) {
                        Entity entity = Entity.getByName(this.entityOrRelationName);
                        Long id = getId();
                        if(entity != null && id != null) {
                            Field field = EntityFields.getFieldByName(entity,key);
                            if(field != null) {
                                // Fields marked partial are expected in the partial data, so their
                                // absence only triggers a load while notFilled is set.
                                if(!field.isPartialField() || this.notFilled) {
                                    // This transient flag only changes logging; the load below
                                    // runs either way.
                                    boolean fillRefData = Boolean.valueOf(String.valueOf(this.getTransientValue("NOT_FILLED_REF_OBJECT")));
                                    if(fillRefData) {
                                        LOGGER.log(Level.INFO,"Filling ref data for: {0} inside partial object: {1}", new Object[]{field.getName(), this.getEntityOrRelationName()});
                                    }
                                    try {
                                        // Builds a GET request for this bean's id and parent
                                        // navigation, with the bean's fillHtml setting.
                                        APIRequest apiRequest = APIRequest.getInstance(new InputData(null, Entity.getByName(this.getEntityOrRelationName()), id), this.parentInfo, true, EntityOperation.GET);
                                        apiRequest.setFillHtml(this.fillHtml);
                                        JSONObject full = ((EntityHandler) entity.getHandlerInstance()).get(apiRequest);
                                        // The full record is merged into this bean, so keys
                                        // already present are overwritten with the loaded values
                                        // before the missed key is read again.
                                        this.merge(full);
                                        this.notFilled = false;
                                        toRet = super.opt(key);
                                    } catch (Exception e){
                                        LOGGER.log(Level.SEVERE, "Error while fetching full objects.....", e);
                                    }
                                    // Cleared even when the fetch fails, so each bean tries the
                                    // load at most once and later misses return null.
                                    this.isPartialObject = false;
                                }
                            }
                        }
                    }
                }
                return toRet;
            }
   }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            // The copy is made by rendering to JSON text and merging it into a new bean, so nested
            // beans become new instances as well.
            String jsonString = this.toString();
            // org.json returns null from toString() when it cannot render; toString(0) throws
            // instead, which sends the error to the catch below.
            if (jsonString == null) {
                jsonString = this.toString(0);
            }
            EntityBeanObject clone = getNewBeanObject(Entity.getByName(this.entityOrRelationName), new JSONObject(jsonString));
            // Flags, tracked keys and parent info are copied afterward; the old-values map and
            // transient values are not carried over.
            this.copyAttributesTo(clone);
            return clone;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        // Any failure above is logged and reported as CloneNotSupportedException.
        throw new CloneNotSupportedException("error in cloning");
    }

    private void copyAttributesTo(EntityBeanObject eob) throws Exception {
        List<String> trackedInputKeys = this.getTrackedJSONKeys();
        for (String key : trackedInputKeys) {
            eob.insertTrackedKey(key);
        }
        eob.readonly = this.readonly;
        eob.fillHtml = this.fillHtml;
        // Parents are rebuilt from the navigation info through setParentInfo rather than copied
        // from the map.
        eob.setParentInfo(this.parentInfo);
        eob.trackUserGivenJSONKeys = this.trackUserGivenJSONKeys;
        eob.notFilled = this.notFilled;
        eob.isPartialObject = this.isPartialObject;

        // Recurses into each direct bean value, pairing it with the bean at the same key in this
        // object; beans held inside arrays keep the defaults the factory gave them.
        Iterator<String> keys = eob.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object obj = eob.get(key);
            if (obj instanceof EntityBeanObject) {
                EntityBeanObject originalObject = this.getEntityBeanObject(key);
                originalObject.copyAttributesTo((EntityBeanObject) obj);
            }
        }
    }

    public void merge(JSONObject inputData) throws SDPAPIException {
        if (inputData == null) {
            return;
        }
        try {
            // Each input key is handled by field kind. The collection check comes before the
            // reference check because collection fields can also carry a reference entity, which
            // getCollectionDataToMerge uses.
            Entity entity = Entity.getByName(this.entityOrRelationName);

            Iterator<String> keys = inputData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Field field = EntityFields.getFieldByName(entity, key);

                if (field == null) {
                    // Keys that are not fields of the entity are copied unchanged.
                    this.put(key, inputData.opt(key));
                } else if (field.isCollection()) {
                    this.mergeCollectionField(field, key, inputData);

                } else if (field.getRefEntity() != null) {
                    this.mergeRefEntityField(field, key, inputData);

                } else if (field.isGroupHolder() || field.isUDFFieldHolder()) {
                    this.mergeGroupHolderField(field, entity, key, inputData);

                } else {
                    Object value = inputData.get(key);
                    // Primitive and wrapper values other than Boolean are stored as text, so 5
                    // becomes "5" and 2.5 becomes "2.5"; Integer stays numeric only when
                    // INTEGER_IN_EBO is enabled for the entity. Booleans, strings and JSON null
                    // are stored as they are.
                    if(ClassUtils.isPrimitiveOrWrapper(value.getClass()) && !(value instanceof Boolean)) {
                        if(value instanceof Integer && ExperimentalFeature.INTEGER_IN_EBO.isEnabledForEntity(entity)) {
                            this.put(key, value);
                        } else {
                            this.put(key, value.toString());
                        }
                    } else {
                        this.put(key, value);
                    }
                }
            }
            // Input that is itself a bean also passes on its tracked keys and, when this bean has
            // none, its parents map by reference.
            if (inputData instanceof EntityBeanObject) {
                EntityBeanObject eobj = (EntityBeanObject) inputData;
                List<String> trackedInputKeys = eobj.getTrackedJSONKeys();
                for (String key : trackedInputKeys) {
                    this.insertTrackedKey(key);
                }
                if (this.parentObjects == null && eobj.parentObjects != null) {
                    this.parentObjects = eobj.parentObjects;
                }
            }
        } catch (SDPAPIException sdpapiException) {
            throw sdpapiException;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
    }

    private JSONArray getCollectionDataToMerge(Field field, String key, JSONObject inputData) throws Exception {
        Entity refEntity = field.getRefEntity();

        // Accepts a JSON array as is. A missing key or JSON null gives null, the string "null" or
        // blank text gives an empty array, and other text must parse as a JSON array or error 4001
        // names the field.
        JSONArray arr = inputData.optJSONArray(key);

        if (arr == null) {

            if (inputData.isNull(key)) {
                return null;
            }

            String str = inputData.optString(key);
            if (str == null || "null".equalsIgnoreCase(str) || str.trim().isEmpty()) {
                arr = new JSONArray();
            } else {
                try {
                    arr = new JSONArray(str);
                } catch (JSONException jsonException) {
                    throw new SDPAPIException(4001, field.getName());
                }
            }

        }

        // For reference collections each object element becomes a bean of the referenced entity
        // and any non-object element becomes JSON null, so [{"id":"1"}, "x"] turns into [bean,
        // null].
        if (refEntity != null) { // for reference entities
            JSONArray subarr = new JSONArray();
            int len = arr.length();

            for (int i = 0; i < len; i++) {
                JSONObject obj = arr.optJSONObject(i);

                EntityBeanObject beanObj = null;
                if (obj != null) {
                    beanObj = EntityBeanObject.getNewBeanObject(refEntity, obj);
                    subarr.put(beanObj);
                } else {
                    subarr.put(JSONObject.NULL);
                }

            }
            arr = subarr;
        }

        return arr;
    }

    /**
     * Null, JSON null and "" become JSON null, and an existing bean is kept as the same instance.
     * A plain object, or text that parses as one, becomes a new bean marked partial and notFilled,
     * so its first read of a missing field loads the full record; other text gives error 4001.
     */
    private Object getRefEntityDataToMerge(Field field, String key, JSONObject inputData) throws Exception {
        Object refEntityObj = inputData.opt(key);

        if (refEntityObj == null || refEntityObj == JSONObject.NULL || refEntityObj.equals("")) {
            return JSONObject.NULL;
        } else if (refEntityObj instanceof EntityBeanObject) {

            return refEntityObj;
        } else {

            if (refEntityObj instanceof JSONObject) {
                EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(field.getRefEntity(), ((JSONObject) refEntityObj));
                entityBeanObject.setPartialObject(true);
                entityBeanObject.setNotFilled(true);
                return entityBeanObject;
            } else {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(refEntityObj.toString());
                    EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(field.getRefEntity(), jsonObject);
                    entityBeanObject.setPartialObject(true);
                    entityBeanObject.setNotFilled(true);
                    return entityBeanObject;
                } catch (JSONException jsonException) {

                    throw new SDPAPIException(4001, field.getName());

                }
            }
        }
    }

    /**
     * A null result is stored as JSON null so the key stays present.
     */
    private void mergeCollectionField(Field field, String key, JSONObject inputData) throws Exception {
        Object obj = this.getCollectionDataToMerge(field, key, inputData);
        if (obj == null) {
            obj = JSONObject.NULL;
        }
        this.put(key, obj);
    }

    private void mergeRefEntityField(Field field, String key, JSONObject inputData) throws Exception {
        Object refEntityData = this.getRefEntityDataToMerge(field, key, inputData);
        this.put(key, refEntityData);
    }

    private void mergeGroupHolderField(Field field, Entity entity, String key, JSONObject inputData) throws Exception {
        // Only a non-empty object changes anything; a missing, null, empty or non-object value
        // leaves the current holder as it is.
        JSONObject groupObj = inputData.optJSONObject(key);

        if (groupObj != null && groupObj != JSONObject.NULL && groupObj.length() != 0) {
            // The existing holder is changed in place, so a readonly bean is refused before that.
            if (readonly) {
                throw new JSONException("Read only object cannot change.");
            }
            // The current holder is updated in place, so its items that are not in the input keep
            // their values.
            JSONObject toGroup = !JSONObject.NULL.equals(super.opt(key)) ? (JSONObject) super.opt(key) : null;

            if (toGroup == null || toGroup == JSONObject.NULL) {
                toGroup = new JSONObject();
            }

            Iterator<String> iter = groupObj.keys();

            while (iter.hasNext()) {
                String groupItemKey = iter.next();
                Field f = null;
                // A group holder resolves items among the entity's own fields, a UDF holder among
                // its dynamic fields; an item that resolves to nothing is stored with the scalar
                // rules below.
                if (field.isGroupHolder()) {
                    f = EntityFields.getFieldByName(entity, groupItemKey);
                } else if (field.isUDFFieldHolder()) {
                    f = UDFValueHandler.getDynamicField(field, groupItemKey);
                }
                if (f != null && f.isCollection()) {
                    Object obj = this.getCollectionDataToMerge(f, groupItemKey, groupObj);
                    if (obj == null) {
                        obj = JSONObject.NULL;
                    }
                    toGroup.put(groupItemKey, obj);
                } else if (f != null && f.getRefEntity() != null) {
                    Object obj = this.getRefEntityDataToMerge(f, groupItemKey, groupObj);
                    toGroup.put(groupItemKey, obj);
                } else {
                    Object value = groupObj.opt(groupItemKey);
                    // Same scalar rule as in merge: non-Boolean primitives and wrappers become
                    // text unless INTEGER_IN_EBO applies to an Integer.
                    if(ClassUtils.isPrimitiveOrWrapper(value.getClass()) && !(value instanceof Boolean)) {
                        if(value instanceof Integer && ExperimentalFeature.INTEGER_IN_EBO.isEnabledForEntity(entity)) {
                            toGroup.put(groupItemKey, value);
                        } else {
                            toGroup.put(groupItemKey, value.toString());
                        }
                    } else {
                        toGroup.put(groupItemKey, value);
                    }
                }
                // Item keys are tracked as "holder.item", the form isUserGivenField looks up for
                // grouped fields.
                if (trackUserGivenJSONKeys) {
                    insertTrackedKey(key + "." + groupItemKey);
                }
            }
            // Pick list values in a UDF holder are converted only when the request's API version
            // is "v3".
            if (field.isUDFFieldHolder() && "v3".equals(APIContext.getVersion())) {
                ApiInterfaceUtil.getApiInterfaceImpl().transformInputUDFPickListValue(field, toGroup);
            }
            // Stored through put(String), which also tracks the holder key itself.
            this.put(key, toGroup);
        }
    }

    /**
     * A bean class named by the entity is created through its no-argument constructor; otherwise a
     * plain bean is used.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception {
        String beanClass = entity.getBeanClassName();
        EntityBeanObject toRet;
        if (beanClass == null) {
            toRet = new EntityBeanObject();
        } else {
            toRet = (EntityBeanObject) Class.forName(beanClass).newInstance();
        }
        toRet.entityOrRelationName = entity.getName();
        toRet.isrelation = entity.isRelationEntity();
        // Only non-relation, non-settings, non-summary entities get an id field, so only those
        // beans can report an id or lazy-load.
        if (!toRet.isrelation) {
            if(!(entity instanceof SettingsEntity)) {
                if(!Entity.EntityType.SUMMARY.equals(entity.getEntityType())) {
                    toRet.idField = EntityFields.getIdentifierField(entity).getName();
                }
            }
        }
        return toRet;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity, NavigationInfo parentInfo) throws Exception {
        EntityBeanObject toRet = getNewBeanObject(entity);
        toRet.setParentInfo(parentInfo);
        return toRet;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData) throws Exception {
        EntityBeanObject toRet = getNewBeanObject(entity);
        if (inputData != null) {
            toRet.merge(inputData);
        }
        return toRet;
    }

    /**
     * Parent info is applied after the input is merged.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData, NavigationInfo parentInfo) throws Exception {
        EntityBeanObject toRet = getNewBeanObject(entity, inputData);
        toRet.setParentInfo(parentInfo);
        return toRet;
    }

    /**
     * Each entity-to-id pair in the navigation info becomes a temporary parent bean under that
     * entity name, replacing a parent of the same name; a null info clears only parentInfo and
     * leaves existing parents.
     */
    public void setParentInfo(NavigationInfo parentInfo) throws Exception {
        this.parentInfo = parentInfo;
        if (parentInfo != null) {
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(parentInfo);
            if (entityIDMap != null) {
                Set<Map.Entry<String, Long>> entrySet = entityIDMap.entrySet();
                for (Map.Entry<String, Long> entry : entrySet) {
                    String parentEntityName = entry.getKey();
                    Entity parentEntity = Entity.getByName(parentEntityName);
                    Long parentEntityID = entry.getValue();
                    this.setParents(parentEntityName, EntityBeanUtil.getTempObject(parentEntity, parentEntityID));
                }
            }
        }
    }

    public NavigationInfo getParentInfo() {
        return this.parentInfo;
    }

    @Deprecated
    public void setDateTimeValue(String fieldName, Long val) {
        Entity entity = this.entityOrRelationName != null ? Entity.getByName(this.entityOrRelationName) : null;
        Field field = entity != null ? EntityFields.getFieldByName(entity, fieldName) : null;
        if (entity != null && field != null) {
            this.setDateTimeValue(field, val);
        } else {
            JSONObject dateTimeObj = new JSONObject();
            dateTimeObj.put("value", val);
            this.put(fieldName, dateTimeObj);
        }
    }

    @Deprecated
    public Long getDateTimeValue(String fieldName) {
        Entity entity = this.entityOrRelationName != null ? Entity.getByName(this.entityOrRelationName) : null;
        Field field = entity != null ? EntityFields.getFieldByName(entity, fieldName) : null;
        if (entity != null && field != null) {
            return this.getDateTimeValue(field);
        } else {
            JSONObject dateTimeObj = this.optJSONObject(fieldName);
            if (dateTimeObj != JSONObject.NULL && dateTimeObj != null) {
                return dateTimeObj.optLong("value");
            }
        }
        return null;
    }

    @Deprecated
    public Long getDateTimeValue(Field field) {
        JSONObject dateTimeObj = this.optJSONObject(field);
        if (dateTimeObj != JSONObject.NULL && dateTimeObj != null) {
            return dateTimeObj.optLong("value");
        }
        return null;
    }

    /**
     * Same reading rule for a date object the caller already holds.
     */
    protected Long getDateTimeValue(JSONObject dateTimeObj) {
        if (dateTimeObj != JSONObject.NULL && dateTimeObj != null) {
            return dateTimeObj.optLong("value");
        }
        return null;
    }

    @Deprecated
    public void setDateTimeValue(Field field, Long val) {
        if (val != null) {
            JSONObject dateTimeObj = new JSONObject();
            dateTimeObj.put("value", val);
            this.put(field, dateTimeObj);
        } else {
            this.put(field, NULL);
        }
    }

    /**
     * Grouped and dynamic fields live inside a holder object rather than at the top level.
     */
    public boolean isNameSpaceNeeded(Field field) {
        return field.getGroup() != null || field.isDynamicField();
    }

    /**
     * A dynamic field's holder is its UDF holder field's name; a grouped field's holder is its
     * group name.
     */
    public String getNameSpace(Field field) {
        if (field.isDynamicField()) {
            return ((DynamicField) field).getUdfHolder().getName();
        }
        return field.getGroup();
    }

    @Deprecated
    public boolean has(Field field) {
        if (this.isNameSpaceNeeded(field)) {
            String ns = this.getNameSpace(field);
            return !this.isNull(ns) && this.getJSONObject(ns).has(field.getName());
        }
        return this.has(field.getName());
    }

    /**
     * A missing holder counts as null. org.json's isNull reads through opt, so on a partial bean
     * this check can trigger the lazy load.
     */
    public boolean isNull(Field field) {
        if (this.isNameSpaceNeeded(field)) {
            String ns = this.getNameSpace(field);
            return this.isNull(ns) || this.getJSONObject(ns).isNull(field.getName());
        }
        return this.isNull(field.getName());
    }

    @Deprecated
    public String optString(Field field) {
        if (this.isNameSpaceNeeded(field)) {
            String ns = this.getNameSpace(field);
            if (!this.isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.optString(field.getName());
            } else {
                return "";
            }
        }
        return this.optString(field.getName());
    }

    @Deprecated
    public Object opt(Field field) {
        if (this.isNameSpaceNeeded(field)) {
            String ns = this.getNameSpace(field);
            if (!this.isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.opt(field.getName());
            } else {
                return null;
            }
        }
        return this.opt(field.getName());
    }

    @Deprecated
    public Object get(Field field) {
        if (this.isNameSpaceNeeded(field)) {
            String ns = this.getNameSpace(field);
            if (!this.isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.get(field.getName());
            } else {
                return null;
            }
        }
        return this.get(field.getName());
    }

    @Deprecated
    public JSONObject optJSONObject(Field field) {
        if (this.isNameSpaceNeeded(field)) {
            String ns = this.getNameSpace(field);
            if (!this.isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.optJSONObject(field.getName());
            } else {
                return null;
            }
        }
        return this.optJSONObject(field.getName());
    }

    @Deprecated
    public JSONArray optJSONArray(Field field) {
        if (this.isNameSpaceNeeded(field)) {
            String ns = this.getNameSpace(field);
            if (!this.isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.optJSONArray(field.getName());
            } else {
                return null;
            }
        }
        return this.optJSONArray(field.getName());
    }

    @Deprecated
    public JSONObject getJSONObject(Field field) {
        if (this.isNameSpaceNeeded(field)) {
            String ns = this.getNameSpace(field);
            if (!this.isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.getJSONObject(field.getName());
            } else {
                return null;
            }
        }
        return this.getJSONObject(field.getName());
    }

    @Deprecated
    public JSONArray getJSONArray(Field field) {
        if (this.isNameSpaceNeeded(field)) {
            String ns = this.getNameSpace(field);
            if (!this.isNull(ns)) {
                JSONObject obj = this.getJSONObject(ns);
                return obj.getJSONArray(field.getName());
            } else {
                return null;
            }
        }
        return this.getJSONArray(field.getName());
    }

    /**
     * Reads through opt(Field), so grouped and dynamic references are found in their holder; JSON
     * null gives null.
     */
    public EntityBeanObject getEntityBeanObject(Field field) {
        Object toRet = opt(field);
        if (toRet == JSONObject.NULL) {
            return null;
        }
        return (EntityBeanObject) toRet;
    }

    @Deprecated
    public Object put(Field field, Object value) {
        // Readonly beans reject this put too, also into a holder that already exists.
        if (readonly) {
            throw new JSONException("Read only object cannot change.");
        }
        try {
            // Only the first change is recorded: with "status" at "open", putting "closed" records
            // "open", and a later "resolved" keeps "open". A field that was absent records null,
            // and putting an equal value records nothing, so a later different value can still be
            // recorded.
            if(!oldValuesMap.containsKey(field)) {
                if (this.has(field)) {
                    Object oldValue = this.get(field);
                    if (!oldValue.equals(value)) {
                        oldValuesMap.put(field, oldValue);
                    }
                } else if (value != null) {
                    oldValuesMap.put(field, null);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Excpetion while setting old values", e);
        }
        if (this.isNameSpaceNeeded(field)) {
            JSONObject holder = this.optJSONObject(this.getNameSpace(field));
            // A missing holder is created through put(String, Object), so key tracking applies to
            // it.
            if (holder == null) {
                holder = new JSONObject();
                this.put(this.getNameSpace(field), holder);
            }
            // The holder is a plain JSONObject, which would drop the key on null, so JSON null is
            // stored instead.
            if (value == null) {
                value = JSONObject.NULL;
            }
            return holder.put(field.getName(), value);
        }
        return this.put(field.getName(), value);
    }

    public void remove(Field field) {
        // Removes the item from its holder when one exists, or the top-level key otherwise;
        // tracked keys and recorded old values are left as they are.
        if (this.isNameSpaceNeeded(field)) {
            JSONObject holder = this.optJSONObject(this.getNameSpace(field));
            if (holder != null) {
                holder.remove(field.getName());
            }
        } else {
            this.remove(field.getName());
        }
    }

    @Deprecated
    public Object getTransientValue(String key) {
        if (this.customObject != null && this.customObject.containsKey(key)) {
            return this.customObject.get(key);
        }
        return null;
    }

    @Deprecated
    public void setTransientValue(String key, Object value) {
        if (this.customObject == null) {
            this.customObject = new HashMap<>();
        }
        this.customObject.put(key, value);
    }

    public void setFillHtmlFields(boolean fillHtml) {
        this.fillHtml = fillHtml;
    }

    /**
     * Null for a missing bean; otherwise the referenced bean's own getId rules apply.
     */
    public Long getIDForRefEntity(EntityBeanObject bean) {
        if (bean == null) {
            return null;
        }
        return bean.getId();
    }

    /**
     * Returns a temporary bean for the entity and id, or null when the id is null or creating the
     * bean fails, the failure being logged.
     */
    public EntityBeanObject getRefEntityObjectForID(String entity, Long id) {
        if (id == null) {
            return null;
        }
        try {
            return EntityBeanUtil.getTempObject(entity, id);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }
        return null;
    }

    /**
     * Reads the dynamic field from its UDF holder through opt(Field).
     */
    public Object getUdfField(DynamicField field) {
        return this.opt(field);
    }

    /**
     * The key is a field's absolute name, the form used for old values in the proto. Null is
     * returned both when the field never changed and when it was absent before its first change.
     */
    public Object getOriginalValue(String key) {
        return oldValuesMap.get(EntityFields.getFieldByAbsoluteName(Entity.getByName(this.entityOrRelationName), key));
    }

    public static EntityBeanObjectProto getEntityBeanObjectProto (EntityBeanObject beanObject) {
        EntityBeanObjectProto.Builder builder = EntityBeanObjectProto.newBuilder();
        // Flags, name and id field are copied first, then parents, tracked keys, old values and
        // finally the current values.
        builder.setIsRelation(beanObject.isrelation);
        builder.setReadonly(beanObject.readonly);
        builder.setTrackKeys(beanObject.trackUserGivenJSONKeys);
        builder.setFillHtml(beanObject.fillHtml);
        builder.setNotFilled(beanObject.notFilled);
        builder.setIsPartialObject(beanObject.isPartialObject);

        if(beanObject.entityOrRelationName != null) {
            builder.setEntityOrRelationshipName(beanObject.entityOrRelationName);
        }
        if(beanObject.idField != null) {
            builder.setIdField(beanObject.idField);
        }

        if(beanObject.parentInfo != null) {
            builder.setParentInfo(NavigationInfo.getNavigationInfoProto(beanObject.parentInfo));
        }
        
        if(beanObject.parentObjects != null) {
            // Each parent is converted recursively and stored as serialized bytes under its entity
            // name, so every parent value must be a bean.
            for (String key : beanObject.parentObjects.keySet()) {
                EntityBeanObjectProto proto = getEntityBeanObjectProto((EntityBeanObject) beanObject.parentObjects.getJSONObject(key));
                Value value = Value.newBuilder().setKey(key).setValue(proto.toByteString()).build();
                builder.addParentObjects(value);
            }
        }
        if(beanObject.trackedJSONKeys != null ) {
            for(String trackedKey : beanObject.trackedJSONKeys) {
                builder.addTrackedKeys(trackedKey);
            }
        }
        if(beanObject.oldValuesMap != null) {
            for(Field field : beanObject.oldValuesMap.keySet()) {
                Value valueProto = EntityBeanObject.getValueProtoPerObject(field, beanObject.oldValuesMap.get(field));
                builder.addOldValues(valueProto);
            }
        }

        // Keys that are not fields of the entity are logged and left out. Non-null holders are
        // flattened so each item is stored under its own field's absolute name; a null holder
        // falls to the last branch and is stored without a value.
        for (String key : beanObject.keySet()) {
            Field field = EntityFields.getFieldByName(Entity.getByName(beanObject.entityOrRelationName), key);
            if (field == null) {
                    LOGGER.log(Level.SEVERE, "Unknown field - {0}, on entity bean - {1}", new Object[]{key, beanObject.entityOrRelationName});
            } else if (field.isUDFFieldHolder() && !beanObject.isNull(field)) {
                JSONObject holder = beanObject.getJSONObject(field);
                for (String holderKey : holder.keySet()) {
                    Field dynamicField = UDFValueHandler.getDynamicField(field, holderKey);
                    if (dynamicField == null) {
                        LOGGER.log(Level.SEVERE, "Unknown field - {0}, on entity bean - {1}, holder - {2}", new Object[]{holderKey, beanObject.entityOrRelationName, key});
                    } else {
                        builder.addValues(EntityBeanObject.getValueProtoPerObject(dynamicField, holder.get(holderKey)));
                    }
                }
            } else if (field.isGroupHolder() && !beanObject.isNull(field)) {
                JSONObject holder = beanObject.getJSONObject(field);
                for (String holderKey : holder.keySet()) {
                    Field groupField = EntityFields.getFieldFromGroup(field.getEntity(), field, holderKey);
                    if (groupField == null) {
                        LOGGER.log(Level.SEVERE, "Unknown field - {0}, on entity bean - {1}, group - {2}", new Object[]{holderKey, beanObject.entityOrRelationName, key});
                    } else {
                        builder.addValues(EntityBeanObject.getValueProtoPerObject(groupField, holder.get(holderKey)));
                    }
                }
            } else {
                // Top-level values are read with get, which resolves through the overridden opt;
                // the key is present here, so no lazy load happens.
                builder.addValues(EntityBeanObject.getValueProtoPerObject(field, beanObject.get(key)));
            }
        }
        return builder.build();
    }

    private static Value getValueProtoPerObject (Field field, Object object) {
        Value.Builder builder = Value.newBuilder();
        // The key is always set, so a value left unset below comes back as null on decoding.
        builder.setKey(EntityFields.getAbsoluteName(field));
        // Fields marked to skip serialization, and null, JSON null or "" values, leave the value
        // unset.
        if(field.isSkipSerialization()) {
            LOGGER.log(Level.SEVERE, "Skipped field - {0}, on entity bean - {1}", new Object[]{field.getName(), field.getEntity()});
        } else if (object != null && object != JSONObject.NULL && !"".equals(object)) {
            try {
                // Each collection element is encoded on its own, so the element count and order
                // come back unchanged.
                if(field.isCollection()) {
                    JSONArray array = (JSONArray) object;
                    for(int i = 0; i < array.length(); i++){
                        Object value = array.get(i);
                        // Empty collection elements are written as zero-length bytes and decode as
                        // JSON null, so an "" element comes back as null.
                        byte[] byteValue = "".getBytes();
                        if (value != null && value != JSONObject.NULL && !"".equals(value)) {
                            byteValue = FieldType.convertToBytes(field,value);
                        }
                        builder.addCollectionValue(ByteString.copyFrom(byteValue));
                    }
                } else {
                    builder.setValue(ByteString.copyFrom(FieldType.convertToBytes(field, object)));
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while converting value to proto", e);
            }
        }

        return builder.build();
    }

    private static Object getObjectForValueProto(Field field, Value valueProto) {
        try {
            // Zero-length elements and elements that decode to null come back as JSON null.
            if(field.isCollection()) {
                JSONArray array = new JSONArray();
                List<ByteString> byteList = valueProto.getCollectionValueList();
                for(ByteString byteString : byteList) {
                    byte[] byteValue = byteString.toByteArray();
                    Object object = null;
                    if(byteValue.length > 0) {
                        object = FieldType.getObjectFromBytes(field, byteValue);
                    }
                    array.put(object == null ? JSONObject.NULL : object);
                }
                return array;
            } else if(!valueProto.hasField(Value.getDescriptor().findFieldByNumber(Value.VALUE_FIELD_NUMBER))) {
                return null;
            } else {
                byte[] object = valueProto.getValue().toByteArray();
                return FieldType.getObjectFromBytes(field, object);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while converting value to proto", e);
        }
        return null;
    }

    public static EntityBeanObject getEntityBeanObject(EntityBeanObjectProto entityBeanProto) {
        // A plain bean is created first so a failure in the factory still yields a bean; name and
        // id field are then taken from the proto either way.
        EntityBeanObject ebo = new EntityBeanObject();
        try {
            ebo = EntityBeanObject.getNewBeanObject(Entity.getByName(entityBeanProto.getEntityOrRelationshipName()));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while obtaining bean object", e);
        }
        ebo.entityOrRelationName = entityBeanProto.getEntityOrRelationshipName();
        ebo.idField = entityBeanProto.getIdField();
        if(entityBeanProto.hasParentInfo()) {
            ebo.parentInfo = NavigationInfo.getNavigationInfo(entityBeanProto.getParentInfo());
        }

        // Parents are decoded recursively; one that fails to decode is put as null, which org.json
        // treats as removing that name.
        List<Value> parentObjectsProto = entityBeanProto.getParentObjectsList();
        for(Value value : parentObjectsProto) {
            EntityBeanObject parentObject = null;
            try {
                parentObject =  EntityBeanObject.getEntityBeanObject(EntityBeanObjectProto.parseFrom(value.getValue().toByteArray()));
            } catch (Exception e){
                LOGGER.log(Level.INFO, "Exception while obtaining bean object from bytes", e);
            }
            if(ebo.parentObjects == null) {
                ebo.parentObjects = new JSONObject();
            }
            ebo.parentObjects.put(value.getKey(), parentObject);
        }
        
        List<String> trackedKeysList = entityBeanProto.getTrackedKeysList();
        for(String trackedKey : trackedKeysList) {
            ebo.trackedJSONKeys.add(trackedKey);
        }

        // Values are restored through put(Field), which rebuilds holders for grouped and dynamic
        // fields; unknown keys are logged and skipped.
        List<Value> valueList = entityBeanProto.getValuesList();
        for(Value value : valueList){
            Field field = EntityFields.getFieldByAbsoluteName(Entity.getByName(ebo.entityOrRelationName), value.getKey());
            if(field == null){
                LOGGER.log(Level.SEVERE, "Unknown field - {0}, on entity bean - {1}", new Object[]{value.getKey(), ebo.entityOrRelationName});
                continue;
            }
            ebo.put(field, EntityBeanObject.getObjectForValueProto(field, value));
        }

        // Old values are restored after the current values and replace what put(Field) recorded,
        // so the bean holds exactly the proto's old values.
        ebo.oldValuesMap.clear();
        // Each old-value entry is restored under the field found by its absolute name.
        List<Value> oldValueList = entityBeanProto.getOldValuesList();
        for(Value oldValue : oldValueList){
            Field field = EntityFields.getFieldByAbsoluteName(Entity.getByName(ebo.entityOrRelationName), oldValue.getKey());
            ebo.oldValuesMap.put(field,EntityBeanObject.getObjectForValueProto(field, oldValue));
        }
        // Flags come last: readonly is still false while the values above are put, so put(Field)
        // does not throw, and tracking is still off, so no keys beyond the proto's list get
        // tracked.
        ebo.readonly = entityBeanProto.getReadonly();
        ebo.isrelation = entityBeanProto.getIsRelation();
        ebo.trackUserGivenJSONKeys = entityBeanProto.getTrackKeys();
        ebo.fillHtml = entityBeanProto.getFillHtml();
        ebo.notFilled = entityBeanProto.getNotFilled();
        ebo.isPartialObject = entityBeanProto.getIsPartialObject();

        return ebo;
    }
}
