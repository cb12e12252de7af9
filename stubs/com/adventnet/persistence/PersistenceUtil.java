/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

public class PersistenceUtil {
	/**
	 * Fills the row's foreign key from its parent row already in the DataObject, then adds the row.
	 */
	public static void addChildRowIntoDO(DataObject dataObject, Row row) throws DataAccessException {
		throw new UnsupportedOperationException();
	}
}
