/*
 * Tests the request entity's EntityBeanObject from the shared setup. Covers how merge converts
 * incoming values, how Field-based accessors reach into the details and udf_fields holders, and
 * how user-given keys and first old values are tracked. Also covers ids, date-times, read-only
 * mode, parent lookup through navigation info, deep cloning and the proto round trip. Each test
 * builds its own beans, so only the request entity and the API version are shared. The one test
 * that switches the version restores v3 in a finally block.
 */
package com.calvodex.sdpod.v3api.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.TestSupport;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityBeanObjectTest {
    /**
     * Resolved in setUp only after TestSupport.setUp has loaded the entity definitions that
     * getByName looks up.
     */
    private static Entity request;

    @BeforeAll
    static void setUp() throws Exception {
        // Loads the definitions once per JVM and sets the version back to v3 on every call.
        TestSupport.setUp();
        request = Entity.getByName("request");
    }

    /**
     * Absolute names as the tests use them: "site" for the field kept inside details, and a dotted
     * path such as "udf_fields.udf_text" for a UDF.
     */
    private static Field field(String absoluteName) {
        return EntityFields.getFieldByAbsoluteName(request, absoluteName);
    }

    /**
     * Conversion failures during the merge come out of this helper as SDPAPIException, which the
     * error checks rely on.
     */
    private static EntityBeanObject bean(String json) throws Exception {
        return EntityBeanObject.getNewBeanObject(request, new JSONObject(json));
    }

    @Test
    void mergeTypesScalarsCollectionsAndReferences() throws Exception {
        // The category bean keeps name 5 as the integer it was given, while the request's priority
        // below becomes "5", so the string conversion is not applied to every field.
        EntityBeanObject category = EntityBeanObject.getNewBeanObject(Entity.getByName("category"), new JSONObject("{\"id\": 9, \"name\": 5}"));
        assertEquals(5, category.get("name"));
        // Each key tests one rule. An unknown key keeps its object, numbers become text even past
        // int range (12345678901), and JSON text becomes an array or a reference. The text "null"
        // gives an empty collection, null and "" both give null, and a non-object element of a
        // reference list becomes JSONObject.NULL.
        EntityBeanObject bean = bean("{\"unknown\": {\"a\": 1}, \"priority\": 5, \"vip\": true, \"subject\": 12345678901, \"labels\": \"[\\\"x\\\", \\\"y\\\"]\","
                + " \"linked_categories\": [{\"id\": 3}, 4], \"to\": \"null\", \"cc\": null, \"requester\": \"\", \"resolution\": {\"content\": \"c\"},"
                + " \"category\": \"{\\\"id\\\": 9}\"}");
        assertTrue(new JSONObject("{\"a\": 1}").similar(bean.get("unknown")));
        assertEquals("5", bean.get("priority"));
        assertEquals(Boolean.TRUE, bean.get("vip"));
        assertEquals("12345678901", bean.get("subject"));
        assertEquals(List.of("x", "y"), bean.getJSONArray("labels").toList());
        assertEquals(0, bean.getJSONArray("to").length());
        assertTrue(bean.isNull("cc") && bean.isNull("requester"));
        JSONArray links = bean.getJSONArray("linked_categories");
        assertEquals(3L, ((EntityBeanObject) links.get(0)).getId());
        assertSame(JSONObject.NULL, links.get(1));
        EntityBeanObject ref = bean.getEntityBeanObject("category");
        assertEquals(9L, ref.getId());
        // References given as id-only JSON, either as text or as a nested object like resolution,
        // come back flagged as partial beans.
        assertTrue(ref.isPartialObject());
        assertTrue(bean.getEntityBeanObject("resolution").isPartialObject());

        // A bean given for a reference is stored as the same instance, and JSONObject.NULL clears
        // a value that was set.
        bean.merge(new JSONObject().put("category", category).put("requester", JSONObject.NULL));
        assertSame(category, bean.get("category"));
        assertTrue(bean.isNull("requester"));
        // A collection given as text that is not a JSON array fails with code 4001 and names the
        // field; reference text that is not a JSON object fails naming the field too.
        SDPAPIException badCollection = assertThrows(SDPAPIException.class, () -> bean("{\"labels\": \"x, y\"}"));
        assertEquals(4001, badCollection.getCode());
        assertEquals("labels", badCollection.getField());
        assertEquals("category", assertThrows(SDPAPIException.class, () -> bean("{\"category\": \"9\"}")).getField());
    }

    @Test
    void mergeHoldersKeyByKeyAndPickListValues() throws Exception {
        EntityBeanObject bean = bean("{\"details\": {\"site\": \"HQ\"}, \"udf_fields\": {\"udf_text\": \"t\", \"udf_pick\": {\"name\": \"High\"}}}");
        // Holders merge key by key: the empty details keeps site, and udf_cat is added next to
        // udf_text instead of replacing udf_fields.
        bean.merge(new JSONObject("{\"details\": {}, \"udf_fields\": {\"udf_cat\": {\"id\": 2}}}"));
        assertEquals("HQ", bean.getJSONObject("details").get("site"));
        JSONObject udf = bean.getJSONObject("udf_fields");
        assertEquals("t", udf.get("udf_text"));
        // Under v3 a pick-list value {"name": "High"} is stored as the plain name.
        assertEquals("High", udf.get("udf_pick"));
        assertEquals(2L, ((EntityBeanObject) udf.get("udf_cat")).getId());
        // Under v2 the same pick-list value stays a JSONObject; the version stays set for later
        // tests, hence the reset in finally.
        APIContext.setVersion("v2");
        try {
            assertTrue(bean("{\"udf_fields\": {\"udf_pick\": {\"name\": \"Low\"}}}").getJSONObject("udf_fields").get("udf_pick") instanceof JSONObject);
        } finally {
            APIContext.setVersion("v3");
        }
    }

    @Test
    void fieldAwareAccessReachesIntoHolders() throws Exception {
        EntityBeanObject bean = bean("{\"subject\": \"s\", \"labels\": [\"a\"], \"due_by\": {\"value\": 1}, \"details\": {\"site\": \"HQ\"}, \"udf_fields\": {\"udf_text\": \"u\"}}");
        // These Field objects point inside details and udf_fields, so every Field overload below
        // reads and writes within the holder, not at the top level.
        Field site = field("site");
        Field udfText = field("udf_fields.udf_text");
        assertTrue(bean.has(site) && bean.has(udfText) && !bean.isNull(site));
        assertEquals("HQ", bean.optString(site));
        assertEquals("u", bean.opt(udfText));
        assertEquals("u", bean.get(udfText));
        assertEquals("s", bean.get(field("subject")));
        assertEquals(1, bean.optJSONArray(field("labels")).length());
        assertEquals(1, bean.getJSONArray(field("labels")).length());
        assertEquals(1, bean.optJSONObject(field("due_by")).getInt("value"));
        assertEquals(1, bean.getJSONObject(field("due_by")).getInt("value"));
        // Writing through the site field changes details.site, as the plain get on details
        // confirms.
        bean.put(site, "Branch");
        assertEquals("Branch", bean.getJSONObject("details").get("site"));
        bean.remove(site);
        assertFalse(bean.has(site));
        // A top-level field is removed from the bean itself.
        bean.remove(field("subject"));
        assertFalse(bean.has("subject"));

        // On an empty bean the holder is absent: isNull is true, opt gives null and optString
        // gives "". Putting a value creates udf_fields to hold it.
        EntityBeanObject empty = bean("{}");
        assertTrue(empty.isNull(udfText));
        assertNull(empty.opt(udfText));
        assertEquals("", empty.optString(site));
        empty.put(udfText, "new");
        assertEquals("new", empty.getJSONObject("udf_fields").get("udf_text"));
    }

    @Test
    void tracksUserGivenKeysAndFirstOldValues() throws Exception {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(request);
        // Tracking is switched on before the merge; the bean helper never switches it on, so its
        // bean reports no user-given keys.
        bean.trackUserGivenJSONKeys(true);
        bean.merge(new JSONObject("{\"subject\": \"a\", \"details\": {\"site\": \"x\"}, \"udf_fields\": {\"udf_text\": \"u\"}}"));
        // Holder keys count as user-given under their absolute names: "site" for details and
        // "udf_fields.udf_text" for the UDF.
        assertTrue(bean.isUserGivenField("subject") && bean.isUserGivenField("site") && bean.isUserGivenField("udf_fields.udf_text"));
        assertFalse(bean.isUserGivenField("priority"));
        assertFalse(bean("{\"subject\": \"a\"}").isUserGivenField("subject"));

        // Only the first replaced value is kept: after a, b and then c, getOriginalValue still
        // gives "a". Holder values are keyed by path, as in details.site.
        bean.put(field("subject"), "b");
        bean.put(field("subject"), "c");
        bean.put(field("site"), "y");
        assertEquals("a", bean.getOriginalValue("subject"));
        assertEquals("x", bean.getOriginalValue("details.site"));
        assertEquals("c", bean.get("subject"));
    }

    @Test
    void readOnlyIdsAndDateTimes() throws Exception {
        // The empty string and the text "null" both read as no id.
        EntityBeanObject bean = bean("{\"id\": \"\"}");
        assertNull(bean.getId());
        bean.put("id", "null");
        assertNull(bean.getId());
        // setId stores the text "5", and getId parses it back to the Long 5.
        bean.setId(5);
        assertEquals("5", bean.get("id"));
        assertEquals(5L, bean.getId());
        // due_by keeps the time in the value key of an object; custom, given the same way, reads
        // back 200, and a null set through the field reads back as null.
        bean.setDateTimeValue("due_by", 100L);
        bean.setDateTimeValue("custom", 200L);
        assertEquals(100L, bean.getJSONObject("due_by").getLong("value"));
        assertEquals(100L, bean.getDateTimeValue("due_by"));
        assertEquals(200L, bean.getDateTimeValue("custom"));
        bean.setDateTimeValue(field("due_by"), null);
        assertNull(bean.getDateTimeValue(field("due_by")));

        // Setting site before the bean turns read-only lets the last check show that a rejected
        // merge left the value in place.
        bean.put(field("site"), "a");
        bean.markreadonly(true);
        // Once read-only, put throws JSONException and merge throws SDPAPIException with code
        // 4004, for holder fields as well.
        assertThrows(JSONException.class, () -> bean.put("subject", "x"));
        assertThrows(JSONException.class, () -> bean.put(field("site"), "x"));
        assertEquals(4004, assertThrows(SDPAPIException.class, () -> bean.merge(new JSONObject("{\"subject\": \"x\"}"))).getCode());
        assertEquals(4004, assertThrows(SDPAPIException.class, () -> bean.merge(new JSONObject("{\"details\": {\"site\": \"y\"}}"))).getCode());
        assertEquals("a", bean.getJSONObject("details").get("site"));
    }

    @Test
    void parentsAreReachableByName() throws Exception {
        // The chain runs from request 7 up to category 3. Each ancestor is reachable as
        // _parent[entity name], a missing one gives null, and _parent holds both.
        EntityBeanObject note = EntityBeanObject.getNewBeanObject(Entity.getByName("note"), new NavigationInfo(request, 7L, field("notes"),
                new NavigationInfo(Entity.getByName("category"), 3L, null, null)));
        assertEquals(7L, ((EntityBeanObject) note.opt("_parent[request]")).getId());
        assertEquals(3L, ((EntityBeanObject) note.opt("_parent[category]")).getId());
        assertNull(note.opt("_parent[task]"));
        assertEquals(2, ((JSONObject) note.opt("_parent")).length());
    }

    @Test
    void cloneIsDeepWithTheSameFlags() throws Exception {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(request);
        bean.trackUserGivenJSONKeys(true);
        bean.merge(new JSONObject("{\"subject\": \"s\", \"category\": {\"id\": 4}, \"labels\": [\"a\"]}"));
        // The flag set to false and the read-only mark let the checks show that the clone copies
        // these flags instead of resetting them.
        bean.getEntityBeanObject("category").setPartialObject(false);
        bean.markreadonly(true);
        EntityBeanObject clone = (EntityBeanObject) bean.clone();
        assertNotSame(bean, clone);
        assertTrue(bean.similar(clone));
        // The category reference is a separate bean in the clone, so the copy is deep.
        assertNotSame(bean.get("category"), clone.get("category"));
        assertFalse(clone.getEntityBeanObject("category").isPartialObject());
        assertEquals(bean.getTrackedJSONKeys(), clone.getTrackedJSONKeys());
        assertThrows(JSONException.class, () -> clone.put("subject", "x"));
    }

    @Test
    void protoRoundTripKeepsStateAndDropsUnknownKeys() throws Exception {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(request);
        bean.trackUserGivenJSONKeys(true);
        // The unknown key and the empty label test what the proto form drops or turns into null.
        bean.merge(new JSONObject("{\"id\": 8, \"subject\": \"s\", \"vip\": false, \"note\": null, \"labels\": [\"a\", \"\"], \"category\": {\"id\": 4, \"name\": \"Net\"},"
                + " \"linked_categories\": [{\"id\": 5}], \"details\": {\"site\": \"HQ\"}, \"udf_fields\": {\"udf_text\": \"u\"}, \"unknown\": 1}"));
        // Changing subject after the tracked merge records "s" as its first value, which the
        // rebuilt copy must still report.
        bean.put(field("subject"), "t");
        bean.setParentInfo(new NavigationInfo(request, 3L, field("notes"), null));
        bean.setPartialObject(true);

        // The bean is turned into its proto form and rebuilt from it.
        EntityBeanObject copy = EntityBeanObject.getEntityBeanObject(EntityBeanObject.getEntityBeanObjectProto(bean));
        assertEquals("request", copy.getEntityOrRelationName());
        assertEquals(8L, copy.getId());
        assertTrue(copy.isPartialObject());
        assertEquals("t", copy.get("subject"));
        assertEquals(Boolean.FALSE, copy.get("vip"));
        assertTrue(copy.isNull("note"));
        // The empty label comes back from the round trip as JSONObject.NULL.
        assertEquals(new JSONArray("[\"a\", null]").toList(), copy.getJSONArray("labels").toList());
        assertSame(JSONObject.NULL, copy.getJSONArray("labels").get(1));
        assertEquals("Net", copy.getEntityBeanObject("category").get("name"));
        assertEquals(5L, ((EntityBeanObject) copy.getJSONArray("linked_categories").get(0)).getId());
        assertEquals("HQ", copy.getJSONObject("details").get("site"));
        assertEquals("u", copy.getJSONObject("udf_fields").get("udf_text"));
        assertFalse(copy.has("unknown"));
        assertEquals("s", copy.getOriginalValue("subject"));
        // The copy still tracks changes: its first change to site records "HQ" as the old value.
        copy.put(field("site"), "HO");
        assertEquals("HQ", copy.getOriginalValue("details.site"));
        assertEquals(bean.getTrackedJSONKeys(), copy.getTrackedJSONKeys());
        // Navigation info survives with its parent id and reference field, and it still answers
        // _parent lookups.
        assertEquals(3L, copy.getParentInfo().getParentId());
        assertEquals("notes", copy.getParentInfo().getRefField().getName());
        assertEquals(3L, ((EntityBeanObject) copy.opt("_parent[request]")).getId());
    }
}
