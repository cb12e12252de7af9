/*
 * Turns each JSON object of the input into a bean of the entity by creating a new bean and merging
 * the object into it, and pairs beans with ids by position. The handler sets the current index,
 * then reads that position's bean and id, and writes back a newly created id with setEntityId,
 * which grows the id array as needed. A list request carries only its list info, with no beans and
 * no ids.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input of a request: records given as JSON become beans of the entity (user-given keys tracked
 * when asked), with the ids they apply to, or the list info of a list. The handler walks the records
 * through the current index.
 */
public class InputData
{
    public final Entity entity;
    private final List<EntityBeanObject> beans = new ArrayList<>();
    private Long[] ids;
    private int currentIndex = 0;
    private JSONObject listInfo;
    private List<String> excludedFields;
    private final boolean trackInputKeys;

    public InputData(JSONObject input, Entity entity, Long id) throws Exception
    {
        this(input, entity, id, false);
    }

    /**
     * With one record and several ids, size() counts the ids, but only index 0 has a bean, so
     * getCurrentBeanObject returns null at the later indexes.
     */
    public InputData(JSONObject input, Entity entity, Long[] ids) throws Exception
    {
        this(input != null ? new JSONArray().put(input) : null, entity, ids, false);
    }

    public InputData(JSONObject input, Entity entity, Long id, boolean trackInputKeys) throws Exception
    {
        this(input != null ? new JSONArray().put(input) : null, entity, id != null ? new Long[]{id} : null, trackInputKeys);
    }

    public InputData(JSONArray input, Entity entity, Long[] ids, boolean trackInputKeys) throws Exception
    {
        this.entity = entity;
        this.ids = ids;
        this.trackInputKeys = trackInputKeys;
        if (input != null)
        {
            for (int i = 0; i < input.length(); i++)
            {
                // optJSONObject gives null for array elements that are not objects; these are
                // skipped, so later records move up one bean position relative to the ids.
                JSONObject record = input.optJSONObject(i);
                if (record != null)
                {
                    EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
                    bean.trackUserGivenJSONKeys(trackInputKeys);
                    bean.merge(record);
                    beans.add(bean);
                }
            }
        }
    }

    public InputData(Entity entity, JSONObject listInfo)
    {
        this.entity = entity;
        this.listInfo = listInfo;
        this.trackInputKeys = false;
    }

    public boolean isTrackInputKeys()
    {
        return trackInputKeys;
    }

    public JSONObject getListInfo()
    {
        return listInfo;
    }

    /**
     * How many records (or ids) the input holds.
     */
    public int size()
    {
        // For example, two records and no ids give 2, and one record with three ids gives 3.
        return Math.max(beans.size(), ids != null ? ids.length : 0);
    }

    public void setCurrentIndex(int index)
    {
        this.currentIndex = index;
    }

    public EntityBeanObject getCurrentBeanObject()
    {
        // An index past the beans, as in a list request or an id-only request, yields null instead
        // of throwing.
        return currentIndex < beans.size() ? beans.get(currentIndex) : null;
    }

    /**
     * The id given for the current record, else the one its bean holds (a relation bean under "id").
     */
    public Long getCurrentEntityID()
    {
        if (ids != null && currentIndex < ids.length && ids[currentIndex] != null)
        {
            return ids[currentIndex];
        }
        EntityBeanObject bean = getCurrentBeanObject();
        if (bean == null)
        {
            return null;
        }
        Long id = bean.getId();
        // Falls back to the raw "id" value, for example a relation bean holding "42" becomes 42; a
        // JSON null or an empty string gives null, and a non-numeric text makes Long.valueOf throw
        // NumberFormatException.
        if (id == null && !bean.isNull("id") && !"".equals(bean.opt("id")))
        {
            id = Long.valueOf(bean.opt("id").toString());
        }
        return id;
    }

    public void setEntityId(Long id)
    {
        if (ids == null || ids.length <= currentIndex)
        {
            // For example, with no ids, two records and index 0 the array gets length 2; with ids
            // of length 2 and index 3 it gets length 4, and the first two ids are copied over.
            Long[] newIds = new Long[Math.max(size(), currentIndex + 1)];
            if (ids != null)
            {
                System.arraycopy(ids, 0, newIds, 0, ids.length);
            }
            ids = newIds;
        }
        ids[currentIndex] = id;
    }

    public List<String> getExcludedFields()
    {
        return excludedFields;
    }

    public void setExcludedFields(List<String> excludedFields)
    {
        this.excludedFields = excludedFields;
    }
}
