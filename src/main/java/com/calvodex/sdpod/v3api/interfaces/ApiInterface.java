package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * What the host program hands in to the framework: its persistences and a few services.
 */
public interface ApiInterface {
	/** All writes and schema changes go through this persistence. */
	Persistence getPersistence() throws Exception;

	/** Reads go through this persistence. */
	Persistence getReadOnlyPersistence() throws Exception;

	/** Cached reads go through this persistence. */
	ReadOnlyPersistence getCachedPersistence() throws Exception;

	/** Turns the pick-list values of a UDF holder's input into the form that is stored. */
	void transformInputUDFPickListValue(Field udfHolder, JSONObject udfValues) throws Exception;

	/** The text of an HTML document. */
	String extractTextFromHTML(String html) throws Exception;
}
