package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Look-ups in the table metadata that the host registered.
 */
public class SDPMetaDataUtil
{
    /**
     * The column of childTable whose foreign key refers to parentTable (the key column when both are
     * the same table), null when none does.
     */
    public static String getReferringColumnName(String parentTable, String childTable, Entity entity)
    {
        TableDefinition childDefinition = DataAccess.getTableDefinition(childTable);
        if (childDefinition == null)
        {
            return null;
        }
        if (childTable.equals(parentTable))
        {
            return childDefinition.getPrimaryKey().get(0);
        }
        for (TableDefinition.ForeignKey foreignKey : childDefinition.getForeignKeys())
        {
            if (foreignKey.referencedTable().equals(parentTable))
            {
                return foreignKey.column();
            }
        }
        return null;
    }
}
