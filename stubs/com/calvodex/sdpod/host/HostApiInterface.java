/*
 * Stand-in for the host program's ApiInterface implementation: hands the framework the H2-backed
 * persistence stand-in (writes, reads and the cache are one store) and the host's small services.
 */
package com.calvodex.sdpod.host;

import com.adventnet.persistence.H2Persistence;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;

import org.json.JSONObject;
import org.jsoup.Jsoup;

public class HostApiInterface implements ApiInterface {
	private static final Persistence PERSISTENCE = new H2Persistence();

	@Override
	public Persistence getPersistence() {
		return PERSISTENCE;
	}

	@Override
	public Persistence getReadOnlyPersistence() {
		return PERSISTENCE;
	}

	@Override
	public ReadOnlyPersistence getCachedPersistence() {
		return PERSISTENCE;
	}

	/**
	 * A pick-list UDF value given as an object becomes its "name".
	 */
	@Override
	public void transformInputUDFPickListValue(Field udfHolder, JSONObject udfValues) {
		for (String name : udfValues.keySet().toArray(new String[0])) {
			Field field = UDFValueHandler.getDynamicField(udfHolder, name);
			Object value = udfValues.get(name);
			if (field != null && field.getFieldType() == FieldType.PICKLIST && value instanceof JSONObject) {
				udfValues.put(name, ((JSONObject) value).opt("name"));
			}
		}
	}

	@Override
	public String extractTextFromHTML(String html) {
		return Jsoup.parse(html).text();
	}
}
