package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.example.Example;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * The host's part for the tests, done once per JVM through the example: the tables and entity
 * definitions of framework.json, the host's ApiInterface and the version "v3".
 */
public class TestSupport {
	private static boolean setUp = false;

	public static synchronized void setUp() throws Exception {
		if (!setUp) {
			Example.setUp(new JSONObject(Files.readString(Path.of("src", "test", "resources", "framework.json"))));
			setUp = true;
		}
		APIContext.setVersion("v3");
	}
}
