/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tables and personalities of one module. A personality is a named group of tables, the first the
 * dominant one.
 */
public class DataDictionary {
	private final String moduleName;
	private final List<TableDefinition> tableDefinitions = new ArrayList<>();
	private final Map<String, List<String>> personalities = new LinkedHashMap<>();

	public DataDictionary(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void addTableDefinition(TableDefinition tableDefinition) {
		tableDefinitions.add(tableDefinition);
	}

	public List<TableDefinition> getTableDefinitions() {
		return tableDefinitions;
	}

	public void addPersonality(String personalityName, List<String> tableNames) {
		personalities.put(personalityName, new ArrayList<>(tableNames));
	}

	public Map<String, List<String>> getPersonalities() {
		return personalities;
	}
}
