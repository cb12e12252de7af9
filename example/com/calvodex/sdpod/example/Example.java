package com.calvodex.sdpod.example;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.host.HostApiInterface;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host's part, then the framework's jobs: registers the tables and entity definitions of
 * example.json, hands in the ApiInterface, sets the version, and then adds, reads, edits and lists
 * tickets and reads the settings through the entities' own handlers, printing each result.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		setUp(new JSONObject(Files.readString(Path.of("example", "example.json"))));
		DataObject settings = DataAccessUtil.getInstance().constructDataObject();
		Row settingsRow = new Row("ExSettings");
		settingsRow.set("SERVER", "smtp.example.test");
		settingsRow.set("PORT", 25L);
		settings.addRow(settingsRow);
		DataAccessUtil.getInstance().add(settings);

		JSONObject category = call("category", EntityOperation.ADD, new JSONObject("{\"name\": \"Hardware\"}"), null);
		String categoryId = category.getJSONObject("category").getString("id");
		JSONObject first = call("ticket", EntityOperation.ADD, new JSONObject("{\"subject\": \"Printer jams\", \"priority\": 2, \"urgent\": true,"
				+ " \"due_by\": {\"value\": 1767225600000}, \"category\": {\"id\": " + categoryId + "}, \"tags\": [\"paper\", \"floor-2\"],"
				+ " \"details\": {\"site\": \"Head office\"}, \"udf_fields\": {\"udf_note\": \"near the lift\"}}"), null);
		call("ticket", EntityOperation.ADD, new JSONObject("{\"subject\": \"Screen flickers\", \"priority\": 3, \"tags\": [\"monitor\"]}"), null);
		Long firstId = Long.valueOf(first.getJSONObject("ticket").getString("id"));
		call("ticket", EntityOperation.GET, null, firstId);
		call("ticket", EntityOperation.UPDATE, new JSONObject("{\"subject\": \"Printer jams on tray 2\", \"tags\": [\"paper\", \"tray-2\"]}"), firstId);
		call("ticket", EntityOperation.GET, new JSONObject("{\"start_index\": 1, \"row_count\": 10}"), null);
		call("ex_settings", EntityOperation.GET, null, null);
	}

	/**
	 * Hands in the host's ApiInterface, sets the API version, creates the tables and registers the
	 * entity definitions of the JSON: {"module", "tables": [{"name", "columns": {column: SQL type},
	 * "pk" (["ID"], generated, when absent), "fks": [[column, table, column, on delete]]}],
	 * "personalities": {name: [tables]}, "entities": [definitions]}.
	 */
	public static void setUp(JSONObject definitions) throws Exception {
		ApiInterfaceUtil.setApiInterfaceImpl(new HostApiInterface());
		APIContext.setVersion("v3");
		DataDictionary dictionary = new DataDictionary(definitions.getString("module"));
		JSONArray tables = definitions.getJSONArray("tables");
		for (int i = 0; i < tables.length(); i++) {
			JSONObject table = tables.getJSONObject(i);
			TableDefinition definition = new TableDefinition(table.getString("name"));
			JSONObject columns = table.getJSONObject("columns");
			for (String column : columns.keySet()) {
				definition.addColumn(column, columns.getString(column));
			}
			if (table.has("pk")) {
				definition.setPrimaryKey(table.getJSONArray("pk").toList().toArray(new String[0]));
			} else {
				definition.setPrimaryKey("ID");
				definition.setGeneratedColumn("ID");
			}
			JSONArray foreignKeys = table.optJSONArray("fks");
			for (int j = 0; foreignKeys != null && j < foreignKeys.length(); j++) {
				JSONArray foreignKey = foreignKeys.getJSONArray(j);
				definition.addForeignKey(foreignKey.getString(0), foreignKey.getString(1), foreignKey.getString(2), foreignKey.getString(3));
			}
			dictionary.addTableDefinition(definition);
		}
		JSONObject personalities = definitions.optJSONObject("personalities", new JSONObject());
		for (String personality : personalities.keySet()) {
			dictionary.addPersonality(personality, personalities.getJSONArray(personality).toList().stream().map(String::valueOf).toList());
		}
		DataAccessUtil.getInstance().addDataDictionary(dictionary);
		DataAccessUtil.getInstance().createTables(dictionary.getModuleName());
		Entity.loadDefinitions(definitions.getJSONArray("entities"));
	}

	/**
	 * Runs one request through the entity's own handler and prints its result JSON. For a GET
	 * without id the input is the list info.
	 */
	public static JSONObject call(String entityName, EntityOperation operation, JSONObject input, Long id) throws Exception {
		Entity entity = Entity.getByName(entityName);
		InputData inputData = operation == EntityOperation.GET && id == null ? new InputData(entity, input) : new InputData(input, entity, id, true);
		APIRequest request = APIRequest.getInstance(inputData, null, false, operation);
		entity.getHandlerInstance().handleAPICall(request);
		JSONObject result = request.er.getResultJSON(operation);
		System.out.println(operation + " " + entityName + ": " + result.toString(2));
		return result;
	}
}
