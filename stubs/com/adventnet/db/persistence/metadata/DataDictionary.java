/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;
import java.util.Map;

/**
 * The tables and personalities of one module. A personality is a named group of tables, the first the
 * dominant one.
 */
public class DataDictionary {
	public DataDictionary(String moduleName) {
		throw new UnsupportedOperationException();
	}

	public String getModuleName() {
		throw new UnsupportedOperationException();
	}

	public void addTableDefinition(TableDefinition tableDefinition) {
		throw new UnsupportedOperationException();
	}

	public List<TableDefinition> getTableDefinitions() {
		throw new UnsupportedOperationException();
	}

	public void addPersonality(String personalityName, List<String> tableNames) {
		throw new UnsupportedOperationException();
	}

	public Map<String, List<String>> getPersonalities() {
		throw new UnsupportedOperationException();
	}
}
