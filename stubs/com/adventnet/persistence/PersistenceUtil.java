/*
 * Stand-in for the host's persistence API (no registry serves it): a small replacement backed by H2 in memory.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition.ForeignKey;

public class PersistenceUtil {
	/**
	 * Fills the row's foreign key from its parent row already in the DataObject, then adds the row.
	 */
	public static void addChildRowIntoDO(DataObject dataObject, Row row) throws DataAccessException {
		for (ForeignKey foreignKey : row.definition.getForeignKeys()) {
			Row parent = dataObject.getRow(foreignKey.referencedTable());
			if (parent != null) {
				row.set(foreignKey.column(), parent.get(foreignKey.referencedColumn()));
			}
		}
		dataObject.addRow(row);
	}
}
