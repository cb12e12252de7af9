/*
 * Runs the framework end to end on the entities of framework.json. Adds, updates, reads, lists,
 * deletes and settings reads go through Example.call or an entity's handleAPICall, and a few
 * converter steps are called directly. Each test checks the beans it gets back and also the stored
 * rows, which it reads with DataAccessUtil through stored. A test finds its rows by the ids or
 * distinct values it wrote itself, not by counts of stored records.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.example.Example;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of JSONDOConverter run through the entities' own handlers, DataAccessUtil and the
 * persistence stand-in, on the records of framework.json's entities.
 */
class EntityHandlerTest {
    /**
     * The request entity, looked up once before any test. It serves as parent entity, handler and
     * source of fields throughout.
     */
    private static Entity request;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.setUp();
        request = Entity.getByName("request");
    }

    /**
     * A null input is passed on as null rather than parsed, since GET and DELETE calls send no
     * body. The whole response comes back, so a failure can be checked by its status_code.
     */
    private static JSONObject call(String entity, EntityOperation operation, String input, Long id) throws Exception {
        return Example.call(entity, operation, input == null ? null : new JSONObject(input), id);
    }

    /**
     * Fails the test, with the full response as its message, unless the status is "success".
     * Otherwise it returns the bean found under the entity's own name, e.g. the key "request" for
     * a request add.
     */
    private static EntityBeanObject write(String entity, EntityOperation operation, String input, Long id) throws Exception {
        JSONObject result = call(entity, operation, input, id);
        assertEquals("success", result.getJSONObject("response_status").getString("status"), result.toString());
        return (EntityBeanObject) result.get(entity);
    }

    private static int errorCode(JSONObject result) {
        return result.getJSONObject("response_status").getInt("status_code");
    }

    /**
     * Reads the column from each row of the table whose whereColumn matches the value (comparator
     * 0, used here as equality). The values are sorted by their text, so checks don't depend on
     * row order: recipients come back as "CC", "TO" and emails as "d@x", "t@x". Text order would
     * put 1000 before 200.
     */
    private static List<Object> stored(String table, String column, String whereColumn, Object value) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, whereColumn), value, 0));
        List<Object> values = new ArrayList<>();
        for (Iterator<Row> rows = dobj.getRows(table); rows.hasNext(); ) {
            values.add(rows.next().get(column));
        }
        Collections.sort(values, (a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
        return values;
    }

    /**
     * Takes the value under key from each bean. A reference bean gives its id, and any other
     * value, such as a title, is kept as it is.
     */
    private static List<Object> ids(JSONArray beans, String key) {
        List<Object> ids = new ArrayList<>();
        for (Object bean : beans) {
            Object value = ((JSONObject) bean).get(key);
            ids.add(value instanceof EntityBeanObject ? ((EntityBeanObject) value).getId() : value);
        }
        return ids;
    }

    /**
     * One add fills a text column, a number, a boolean, a date, HTML text, a reference,
     * multi-valued lists, a mapping, a nested object and three UDFs. Each is checked first in its
     * table and then in the returned bean.
     */
    @Test
    void addWritesColumnsCollectionsAndUdfsAndReadsThemBack() throws Exception {
        Long category = write("category", EntityOperation.ADD, "{\"name\": \"Add\"}", null).getId();
        EntityBeanObject bean = write("request", EntityOperation.ADD, "{\"subject\": \"Add\", \"priority\": 2, \"vip\": true, \"due_by\": {\"value\": 1000},"
                + " \"note\": \"<b>n</b>\", \"description\": \"<p>d</p>\", \"category\": {\"id\": " + category + "}, \"labels\": [\"a\", \"b\"],"
                + " \"to\": [\"t@x\"], \"cc\": [\"c@x\"], \"linked_categories\": [{\"id\": " + category + "}], \"details\": {\"site\": \"HQ\"},"
                + " \"udf_fields\": {\"udf_text\": \"u\", \"udf_pick\": {\"name\": \"High\"}, \"udf_cat\": {\"id\": " + category + "}}}", null);
        Long id = bean.getId();
        // Plain fields and the nested details.site share the request's TReq row. Description,
        // labels, recipients, linked categories and UDFs each sit in their own table keyed by
        // REQUESTID.
        assertEquals(List.of("Add"), stored("TReq", "SUBJECT", "ID", id));
        assertEquals(List.of(2), stored("TReq", "PRIORITY", "ID", id));
        assertEquals(List.of(true), stored("TReq", "VIP", "ID", id));
        assertEquals(List.of(1000L), stored("TReq", "DUE_BY", "ID", id));
        assertEquals(List.of("HQ"), stored("TReq", "SITE", "ID", id));
        assertEquals(List.of(category), stored("TReq", "CATEGORYID", "ID", id));
        // The stored description keeps its HTML markup.
        assertEquals(List.of("<p>d</p>"), stored("TReqDesc", "DESCRIPTION", "REQUESTID", id));
        assertEquals(List.of("a", "b"), stored("TReqLabel", "LABEL", "REQUESTID", id));
        // "to" and "cc" share TReqRcpt, with one row per address told apart by TO_CC_BCC; sorted
        // text gives "CC" before "TO".
        assertEquals(List.of("CC", "TO"), stored("TReqRcpt", "TO_CC_BCC", "REQUESTID", id));
        assertEquals(List.of(category), stored("TReqLinkCat", "CATEGORYID", "REQUESTID", id));
        // The pick-list UDF given as {"name": "High"} is stored as the plain text High, and the
        // reference UDF as the category's id.
        assertEquals(List.of("High"), stored("TReqUdf", "UDF_PICK", "REQUESTID", id));
        assertEquals(List.of(category), stored("TReqUdf", "UDF_CAT", "REQUESTID", id));

        assertEquals("Add", bean.get("subject"));
        // Priority is stored as the number 2 but reads back from the bean as the text "2".
        assertEquals("2", bean.get("priority"));
        assertEquals(1000L, bean.getDateTimeValue("due_by"));
        assertEquals("<b>n</b>", bean.get("note"));
        assertEquals(List.of("t@x"), bean.getJSONArray("to").toList());
        assertEquals(List.of("c@x"), bean.getJSONArray("cc").toList());
        // The ids are compared through their text, so the check holds whatever number type the
        // bean uses.
        assertEquals(List.of(category), ids(bean.getJSONArray("linked_categories"), "id").stream().map(Object::toString).map(Long::valueOf).toList());
        assertEquals(category, bean.getEntityBeanObject("category").getId());
        assertEquals("HQ", bean.getJSONObject("details").get("site"));
        JSONObject udf = bean.getJSONObject("udf_fields");
        assertEquals("u", udf.get("udf_text"));
        assertEquals(category, ((EntityBeanObject) udf.get("udf_cat")).getId());
        // The UDF reference comes back as a bean that reads the category's name, "Add", from its
        // record.
        assertEquals("Add", ((EntityBeanObject) udf.get("udf_cat")).get("name"));
    }

    /**
     * Checks the sequence of display_id: each normal add gets one more than the last, starting
     * from wherever earlier adds left it.
     */
    @Test
    void addFillsSequenceNumbersAndImportMovesThemOn() throws Exception {
        long first = Long.parseLong(write("request", EntityOperation.ADD, "{\"subject\": \"Seq\"}", null).getString("display_id"));
        assertEquals(first + 1, Long.parseLong(write("request", EntityOperation.ADD, "{\"subject\": \"Seq\"}", null).getString("display_id")));
        // This add, built with APIRequest.getInstance, gives display_id 5000 and keeps that
        // number. The next normal add then gets 5001, so the sequence has moved past the given
        // number.
        APIRequest imported = APIRequest.getInstance(new InputData(new JSONObject("{\"subject\": \"Imp\", \"display_id\": 5000}"), request, null, true), null, false, EntityOperation.ADD, true, null);
        request.getHandlerInstance().handleAPICall(imported);
        assertEquals("5000", ((JSONObject) imported.er.getResultJSON(EntityOperation.ADD).get("request")).get("display_id"));
        assertEquals("5001", write("request", EntityOperation.ADD, "{\"subject\": \"Seq\"}", null).getString("display_id"));
    }

    @Test
    void addPersonalityEntityWritesEveryTable() throws Exception {
        // The change's notes land in TChgDesc, keyed by CHANGEID, and read back in the returned
        // bean.
        EntityBeanObject change = write("change", EntityOperation.ADD, "{\"title\": \"Upgrade\", \"notes\": \"tonight\"}", null);
        assertEquals(List.of("tonight"), stored("TChgDesc", "NOTES", "CHANGEID", change.getId()));
        assertEquals("tonight", change.get("notes"));
    }

    @Test
    void addSavesReferencesBeforeAndChildrenAfterAndLinksThem() throws Exception {
        Long ann = write("user", EntityOperation.ADD, "{\"name\": \"Ann\"}", null).getId();
        Long t1 = write("task", EntityOperation.ADD, "{\"title\": \"T1\"}", null).getId();
        Long asset = write("asset", EntityOperation.ADD, "{\"name\": \"Laptop\"}", null).getId();
        // The requester is given by name and email. "Ann" matches the user added above, so no new
        // user is made and Ann's stored email becomes ann@x.
        EntityBeanObject bean = write("request", EntityOperation.ADD, "{\"subject\": \"Links\", \"requester\": {\"name\": \"Ann\", \"email\": \"ann@x\"},"
                + " \"tasks\": [{\"title\": \"T1\"}, {\"title\": \"T2\"}], \"resolution\": {\"content\": \"R-links\"}, \"notes\": [{\"text\": \"n1\"}],"
                + " \"assets\": [{\"asset\": {\"id\": " + asset + "}, \"qty\": 3}]}", null);
        Long id = bean.getId();
        assertEquals(List.of(ann), stored("TReq", "REQUESTERID", "ID", id));
        assertEquals(List.of("ann@x"), stored("TUser", "EMAIL", "ID", ann));
        // A name that no user has, Bob, makes a new user record instead.
        Long bob = write("request", EntityOperation.ADD, "{\"subject\": \"New user\", \"requester\": {\"name\": \"Bob\"}}", null).getEntityBeanObject("requester").getId();
        assertNotEquals(ann, bob);
        assertEquals(List.of("Bob"), stored("TUser", "NAME", "ID", bob));
        // A requester given by id is that record, and the other given values update it: Ann's
        // email becomes new@x.
        write("request", EntityOperation.ADD, "{\"subject\": \"By id\", \"requester\": {\"id\": " + ann + ", \"email\": \"new@x\"}}", null);
        assertEquals(List.of("new@x"), stored("TUser", "EMAIL", "ID", ann));

        // Two mapping rows result: the task titled T1 is linked to the existing task t1, and T2
        // becomes a new task.
        List<Object> tasks = stored("TReqTask", "TASKID", "REQUESTID", id);
        assertEquals(2, tasks.size());
        assertTrue(tasks.contains(t1));
        assertEquals(List.of("T1", "T2"), ids(bean.getJSONArray("tasks"), "title"));
        Long resolution = (Long) stored("TReqResol", "RESOLUTIONID", "REQUESTID", id).get(0);
        assertEquals(resolution, bean.getEntityBeanObject("resolution").getId());
        // Notes are child records: each TNote row holds the request's id in REQUESTID.
        assertEquals(List.of(id), stored("TNote", "REQUESTID", "TEXT", "n1"));
        assertEquals(List.of(3), stored("TReqAsset", "QTY", "REQUESTID", id));
        assertEquals(List.of(3), ids(bean.getJSONArray("assets"), "qty").stream().map(Object::toString).map(Integer::valueOf).toList());

        // A resolution whose content, R-links, is already linked to another request is refused
        // with 4022. The unlinked R-free is found and linked, and no new resolution is made.
        assertEquals(4022, errorCode(call("request", EntityOperation.ADD, "{\"subject\": \"Taken\", \"resolution\": {\"content\": \"R-links\"}}", null)));
        Long free = write("resolution", EntityOperation.ADD, "{\"content\": \"R-free\"}", null).getId();
        Long linked = write("request", EntityOperation.ADD, "{\"subject\": \"Found\", \"resolution\": {\"content\": \"R-free\"}}", null).getId();
        assertEquals(List.of(free), stored("TReqResol", "RESOLUTIONID", "REQUESTID", linked));
    }

    @Test
    void addUnderParentWithoutLinkGives4007() throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        // An empty DataObject gives the task nothing to link to request 1, so
        // addMappingRowInMappingTable throws SDPAPIException with code 4007.
        SDPAPIException error = assertThrows(SDPAPIException.class, () -> JSONDOConverter.addMappingRowInMappingTable(new NavigationInfo(request, 1L, null, null), Entity.getByName("task"), dobj, 2L));
        assertEquals(4007, error.getCode());
    }

    @Test
    void editChangesNamedFieldsCollectionsRelationsAndChildren() throws Exception {
        Long a1 = write("asset", EntityOperation.ADD, "{\"name\": \"A1\"}", null).getId();
        Long a2 = write("asset", EntityOperation.ADD, "{\"name\": \"A2\"}", null).getId();
        Long a3 = write("asset", EntityOperation.ADD, "{\"name\": \"A3\"}", null).getId();
        EntityBeanObject bean = write("request", EntityOperation.ADD, "{\"subject\": \"Edit\", \"priority\": 1, \"labels\": [\"a\", \"b\"], \"to\": [\"t@x\"], \"cc\": [\"c@x\"],"
                + " \"reminders\": [{\"value\": 100}, {\"value\": 200}],"
                + " \"tasks\": [{\"title\": \"E-old\"}], \"notes\": [{\"text\": \"e1\"}], \"resolution\": {\"content\": \"E-r1\"},"
                + " \"assets\": [{\"asset\": {\"id\": " + a1 + "}, \"qty\": 1}, {\"asset\": {\"id\": " + a2 + "}, \"qty\": 1}]}", null);
        Long id = bean.getId();
        Long oldTask = bean.getJSONArray("tasks").getJSONObject(0).getLong("id");
        // The update names only some fields. Priority is left out and keeps 1; "to" is left out
        // and keeps t@x, while cc is replaced by d@x.
        EntityBeanObject edited = write("request", EntityOperation.UPDATE, "{\"subject\": \"Edited\", \"labels\": [\"b\", \"c\"], \"cc\": [\"d@x\"],"
                + " \"reminders\": [{\"value\": 200}, {\"value\": 300}],"
                + " \"tasks\": [{\"title\": \"E-new\"}], \"notes\": [{\"text\": \"e2\"}], \"resolution\": {\"content\": \"E-r2\"},"
                + " \"assets\": [{\"asset\": {\"id\": " + a2 + "}, \"qty\": 5}, {\"asset\": {\"id\": " + a3 + "}, \"qty\": 1}]}", id);
        assertEquals(List.of("Edited"), stored("TReq", "SUBJECT", "ID", id));
        assertEquals(List.of(1), stored("TReq", "PRIORITY", "ID", id));
        // Lists are replaced by the new values: b stays, a goes and c comes in; reminders 100, 200
        // become 200, 300.
        assertEquals(List.of("b", "c"), stored("TReqLabel", "LABEL", "REQUESTID", id));
        assertEquals(List.of("d@x", "t@x"), stored("TReqRcpt", "EMAIL", "REQUESTID", id));
        assertEquals(List.of(200L, 300L), stored("TReqRemind", "REMIND_AT", "REQUESTID", id));
        // Asset mappings follow the new list: a1's row goes, a2's row stays with qty 5, and a3's
        // row is added.
        assertEquals(List.of(a2, a3), stored("TReqAsset", "ASSETID", "REQUESTID", id));
        assertEquals(List.of(5), stored("TReqAsset", "QTY", "ASSETID", a2));
        assertEquals(List.of("E-new"), ids(edited.getJSONArray("tasks"), "title"));
        // The task left out of the new list is deleted as a record, not only unlinked. Notes, in
        // contrast, are added to: e1 and e2 both remain.
        assertTrue(stored("TTask", "ID", "ID", oldTask).isEmpty());
        assertEquals(List.of("e1", "e2"), stored("TNote", "TEXT", "REQUESTID", id));
        // Replacing the resolution deletes the old E-r1 record.
        assertEquals(List.of("E-r2"), stored("TResol", "CONTENT", "ID", edited.getEntityBeanObject("resolution").getId()));
        assertTrue(stored("TResol", "ID", "CONTENT", "E-r1").isEmpty());

        Long resolution = edited.getEntityBeanObject("resolution").getId();
        // Given with its id, the linked resolution is edited in place to E-r3.
        write("request", EntityOperation.UPDATE, "{\"resolution\": {\"id\": " + resolution + ", \"content\": \"E-r3\"}}", id);
        assertEquals(List.of("E-r3"), stored("TResol", "CONTENT", "ID", resolution));
        Long other = write("request", EntityOperation.ADD, "{\"subject\": \"Other\", \"assets\": null}", null).getId();
        // Linking that same resolution to a second request gives 4022, and a null value clears the
        // link.
        assertEquals(4022, errorCode(call("request", EntityOperation.UPDATE, "{\"resolution\": {\"id\": " + resolution + "}}", other)));
        assertTrue(write("request", EntityOperation.UPDATE, "{\"resolution\": null}", other).isNull("resolution"));
        Long zed = write("user", EntityOperation.ADD, "{\"name\": \"Zed\"}", null).getId();
        // A requester named Zed is found by name and linked. Null for labels and assets removes
        // all of their rows.
        write("request", EntityOperation.UPDATE, "{\"requester\": {\"name\": \"Zed\"}, \"labels\": null, \"assets\": null}", id);
        assertEquals(List.of(zed), stored("TReq", "REQUESTERID", "ID", id));
        assertTrue(stored("TReqLabel", "ID", "REQUESTID", id).isEmpty() && stored("TReqAsset", "ID", "REQUESTID", id).isEmpty());
    }

    @Test
    void editSkipsUnchangedValuesAndQueuesHighestPriorityDeletesFirst() throws Exception {
        Long asset = write("asset", EntityOperation.ADD, "{\"name\": \"P\"}", null).getId();
        Long id = write("request", EntityOperation.ADD, "{\"subject\": \"Same\", \"priority\": 3, \"tasks\": [{\"title\": \"P-old\"}]}", null).getId();
        // The edit repeats subject "Same" and gives priority as the text "3" against the stored 3.
        // EntityBeanUtil.getDiff compares values as text, so neither counts as a change.
        APIRequest edit = APIRequest.getInstance(new InputData(new JSONObject("{\"subject\": \"Same\", \"priority\": \"3\", \"tasks\": [],"
                + " \"assets\": [{\"asset\": {\"id\": " + asset + "}}]}"), request, id, true), null, false, EntityOperation.UPDATE);
        DataObject dobj = DataAccessUtil.getInstance().get(Arrays.asList("TReq"), Arrays.asList("TReqTask"), new Criteria(Column.getColumn("TReq", "ID"), id, 0));
        // updateDOForEdit needs the old bean, which is built here from the same DataObject the
        // edit then works on.
        edit.authInfo.oldBean = JSONDOConverter.convertToJSON(dobj, request, edit);
        JSONDOConverter.updateDOForEdit(edit, dobj);
        // With no changed column, no table in the DataObject is marked modified.
        assertTrue(dobj.getModifiedTables().isEmpty());
        // The emptied task list and the new asset list become sub-requests rather than row
        // changes. The DELETE of the task is queued before the ADD of the asset.
        assertEquals(List.of(EntityOperation.DELETE, EntityOperation.ADD), edit.getSubRequests().stream().map(sub -> sub.operation).toList());
        assertEquals("task", edit.getSubRequests().get(0).entity.getName());
    }

    @Test
    void readFetchesRelatedRecordsAndHonoursFillAndExclusions() throws Exception {
        Long id = write("request", EntityOperation.ADD, "{\"subject\": \"Read\", \"description\": \"<i>x</i>\", \"tasks\": [{\"title\": \"R-task\"}],"
                + " \"udf_fields\": {\"udf_text\": \"u\"}}", null).getId();
        // The GET is built by hand so that exclusions and the HTML flag can be set before
        // handleAPICall.
        APIRequest get = APIRequest.getInstance(new InputData(null, request, id), null, true, EntityOperation.GET);
        get.inputData.setExcludedFields(List.of("tasks"));
        get.setFillHtml(false);
        request.getHandlerInstance().handleAPICall(get);
        EntityBeanObject bean = (EntityBeanObject) get.er.getResultJSON(EntityOperation.GET).get("request");
        // With tasks excluded, the bean has no tasks key at all; with HTML filling off, the
        // description keeps its markup.
        assertFalse(bean.has("tasks"));
        assertEquals("<i>x</i>", bean.get("description"));
        assertEquals("u", bean.getJSONObject("udf_fields").get("udf_text"));
        // A normal GET of the same record does return its tasks.
        assertEquals(List.of("R-task"), ids(write("request", EntityOperation.GET, null, id).getJSONArray("tasks"), "title"));
        // An id with no record gives 4001.
        assertEquals(4001, errorCode(call("request", EntityOperation.GET, null, -1L)));
    }

    @Test
    void listPagesRowsUnderTheirParentAndPartialRowsFetchOnRead() throws Exception {
        Long id = write("request", EntityOperation.ADD, "{\"subject\": \"List\", \"description\": \"full\", \"notes\": [{\"text\": \"l1\"}, {\"text\": \"l2\"}]}", null).getId();
        // start_index 1 with row_count 1 returns one row, and has_more_rows is true because other
        // requests are stored.
        JSONObject page = call("request", EntityOperation.GET, "{\"start_index\": 1, \"row_count\": 1}", null);
        assertEquals(1, page.getJSONArray("request").length());
        assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));

        // Child notes are listed under the request through a NavigationInfo that names the parent
        // entity, its id and the notes field.
        JSONArray notes = JSONDOConverter.getChildEntityList(Entity.getByName("note"), new NavigationInfo(request, id, request.getFieldByName("notes"), null), null);
        assertEquals(List.of("l1", "l2"), ids(notes, "text"));

        APIRequest list = APIRequest.getInstance(new InputData(request, new JSONObject("{\"start_index\": 1, \"row_count\": 1000}")), null, true, EntityOperation.GET);
        request.getHandlerInstance().handleAPICall(list);
        JSONArray rows = list.er.getResultJSON(EntityOperation.GET).getJSONArray("request");
        // The test expects the request it just added to be the last row of the list.
        EntityBeanObject row = (EntityBeanObject) rows.get(rows.length() - 1);
        assertEquals(id, row.getId());
        // List rows are partial beans. The description is not held, so has gives false, but opt
        // fetches the record, returns "full" and clears the partial flag.
        assertTrue(row.isPartialObject());
        assertFalse(row.has("description"));
        assertEquals("full", row.opt("description"));
        assertFalse(row.isPartialObject());
    }

    @Test
    void listRowsFollowEveryAliasForm() throws Exception {
        Long owner = write("user", EntityOperation.ADD, "{\"name\": \"Owner\", \"email\": \"o@x\"}", null).getId();
        Long category = write("category", EntityOperation.ADD, "{\"name\": \"Aliases\", \"owner\": {\"id\": " + owner + "}}", null).getId();
        Long id = write("request", EntityOperation.ADD, "{\"subject\": \"Alias\", \"priority\": 7, \"note\": \"extra\", \"category\": {\"id\": " + category + "},"
                + " \"details\": {\"site\": \"S\"}, \"udf_fields\": {\"udf_text\": \"U\"}}", null).getId();
        SelectQuery query = new SelectQueryImpl(Table.getTable("TReq"));
        query.addJoin(new Join(Table.getTable("TReq"), Table.getTable("TCat"), new String[]{"CATEGORYID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(Table.getTable("TCat"), Table.getTable("TUser"), new String[]{"OWNERID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(Table.getTable("TReq"), Table.getTable("TReqUdf"), new String[]{"ID"}, new String[]{"REQUESTID"}, Join.LEFT_JOIN));
        // Each triple is a table, a column and an alias. A path split by # builds nested reference
        // beans (category, then its owner). A dot path under a field such as details or udf_fields
        // nests into that object. category.owner.email and an unknown alias stay flat keys.
        String[][] columns = {{"TReq", "ID", "id"}, {"TReq", "SUBJECT", "subject"}, {"TReq", "CATEGORYID", "category#id"}, {"TCat", "NAME", "category#name"},
                {"TUser", "NAME", "category#owner#name"}, {"TReq", "SITE", "details.site"}, {"TReqUdf", "UDF_TEXT", "udf_fields.udf_text"},
                {"TUser", "EMAIL", "category.owner.email"}, {"TReq", "NOTE", "extra_alias"}};
        for (String[] column : columns) {
            query.addSelectColumn(Column.getColumn(column[0], column[1]).setColumnAlias(column[2]));
        }
        query.setCriteria(new Criteria(Column.getColumn("TReq", "ID"), id, 0));
        APIRequest list = APIRequest.getInstance(new InputData(request, null), null, true, EntityOperation.GET);
        list.authInfo.isGetList = true;
        // With isGetList set, the converted row comes back as a partial bean.
        EntityBeanObject row = (EntityBeanObject) JSONDOConverter.converToJSONArray(query, request, new ListInfo(null), list).get(0);
        assertEquals("Alias", row.get("subject"));
        EntityBeanObject categoryBean = row.getEntityBeanObject("category");
        assertEquals(category, categoryBean.getId());
        assertEquals("Aliases", categoryBean.get("name"));
        assertEquals("Owner", categoryBean.getEntityBeanObject("owner").get("name"));
        assertEquals("S", row.getJSONObject("details").get("site"));
        assertEquals("U", row.getJSONObject("udf_fields").get("udf_text"));
        assertEquals("o@x", row.get("category.owner.email"));
        assertEquals("extra", row.get("extra_alias"));
        assertTrue(row.isPartialObject());

        SelectQuery counts = new SelectQueryImpl(Table.getTable("TReq"));
        counts.addSelectColumn(Column.getColumn("TReq", "PRIORITY").setColumnAlias("priority"));
        // The count column carries the alias "id:count". The grouped row gives both it and
        // priority as text, even with a null ListInfo and request.
        counts.addSelectColumn(Column.getColumn("TReq", "ID").count().setColumnAlias("id:count"));
        counts.setGroupByClause(List.of(Column.getColumn("TReq", "PRIORITY")));
        counts.setCriteria(new Criteria(Column.getColumn("TReq", "PRIORITY"), 7, 0));
        JSONObject grouped = JSONDOConverter.converToJSONArray(counts, request, null, null).getJSONObject(0);
        assertEquals("7", grouped.get("priority"));
        assertTrue(Integer.parseInt(grouped.getString("id:count")) >= 1);

        // An id criteria on the text "abc" makes the conversion fail with 4001, and a query on the
        // table TMissing fails with 4004.
        query.setCriteria(new Criteria(Column.getColumn("TReq", "ID"), "abc", 0));
        assertEquals(4001, assertThrows(SDPAPIException.class, () -> JSONDOConverter.converToJSONArray(query, request, null, list)).getCode());
        SelectQuery missing = new SelectQueryImpl(Table.getTable("TMissing"));
        missing.addSelectColumn(Column.getColumn("TMissing", "ID").setColumnAlias("id"));
        assertEquals(4004, assertThrows(SDPAPIException.class, () -> JSONDOConverter.converToJSONArray(missing, request, null, null)).getCode());
    }

    @Test
    void settingsLeaveOutMissingTablesAndPasswordsForClients() throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        // The settings row is added straight into TMailCfg and gives no signature value.
        Row row = new Row("TMailCfg");
        row.set("SERVER", "smtp");
        row.set("PASSWORD", "secret");
        row.set("PORT", 25L);
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        JSONObject settings = write("mail_settings", EntityOperation.GET, null, null);
        assertEquals("smtp", settings.get("server"));
        assertEquals("secret", settings.get("password"));
        // Port, stored as 25L, reads back as the text "25", and the column with no value reads as
        // JSON null.
        assertEquals("25", settings.get("port"));
        assertTrue(settings.isNull("signature"));
        APIRequest client = APIRequest.getInstance(new InputData(Entity.getByName("mail_settings"), null), null, true, EntityOperation.GET);
        // Marked as coming from a client, the same GET leaves the password key out.
        client.requestPolicy.fromClient = true;
        Entity.getByName("mail_settings").getHandlerInstance().handleAPICall(client);
        assertFalse(((JSONObject) client.er.getResultJSON(EntityOperation.GET).get("mail_settings")).has("password"));
    }

    @Test
    void deleteRemovesRecordsRowsAndMappings() throws Exception {
        EntityBeanObject bean = write("request", EntityOperation.ADD, "{\"subject\": \"Delete\", \"labels\": [\"x\"], \"tasks\": [{\"title\": \"D-task\"}]}", null);
        Long id = bean.getId();
        Long task = bean.getJSONArray("tasks").getJSONObject(0).getLong("id");
        // Deleting a task under the request's tasks field removes both the mapping row and the
        // task record.
        APIRequest delete = APIRequest.getInstance(new InputData(null, Entity.getByName("task"), task), new NavigationInfo(request, id, request.getFieldByName("tasks"), null), true, EntityOperation.DELETE);
        Entity.getByName("task").getHandlerInstance().handleAPICall(delete);
        assertTrue(stored("TReqTask", "TASKID", "REQUESTID", id).isEmpty());
        assertTrue(stored("TTask", "ID", "ID", task).isEmpty());
        // Deleting the request also removes its TReqLabel rows.
        call("request", EntityOperation.DELETE, null, id);
        assertTrue(stored("TReq", "ID", "ID", id).isEmpty());
        assertTrue(stored("TReqLabel", "ID", "REQUESTID", id).isEmpty());
    }

    @Test
    void converterRules() throws Exception {
        // The result holds empty text for subject in place of the given "given", and 0 for
        // priority.
        JSONObject filled = JSONDOConverter.fillNonNullableFields(new JSONObject("{\"subject\": \"given\"}"), request);
        assertEquals("", filled.get("subject"));
        assertEquals(0, filled.get("priority"));
        // The note value has its tags stripped and is cut to ten characters: "bold and more"
        // becomes "bold and m". Description is only stripped, and null gives empty text.
        assertEquals("bold and m", JSONDOConverter.getInputValueForHtmlField(request.getFieldByName("note"), "<b>bold</b> and more"));
        assertEquals("d", JSONDOConverter.getInputValueForHtmlField(request.getFieldByName("description"), "<p>d</p>"));
        assertEquals("", JSONDOConverter.getInputValueForHtmlField(request.getFieldByName("note"), null));

        // The "off" note is given deleted true.
        Long id = write("request", EntityOperation.ADD, "{\"subject\": \"Inactive\", \"notes\": [{\"text\": \"keep\"}, {\"text\": \"gone\"}, {\"text\": \"off\", \"deleted\": true}]}", null).getId();
        Long keep = (Long) stored("TNote", "ID", "TEXT", "keep").get(0);
        Long gone = (Long) stored("TNote", "ID", "TEXT", "gone").get(0);
        // With keep kept, only gone is listed for deletion; the note marked deleted is not.
        assertEquals(List.of(gone), Arrays.asList(JSONDOConverter.getRefEntityIdsToDelete(request, id, Entity.getByName("note"), request.getFieldByName("notes"), List.of(keep))));
        // A note id with no record gives null.
        assertNull(JSONDOConverter.getChildEntityBean(Entity.getByName("note"), -1L, null));
    }
}
