package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of an API request: its final status and the result JSON.
 */
public class EntityResponse
{
    public String entityOrRelationshipName;
    private MessageType finalStatus;
    private Object result;
    private Boolean hasMoreRows;
    private SDPAPIException error;

    public MessageType getFinalStatus()
    {
        return finalStatus;
    }

    /**
     * A record (bean), records (array) or nothing (null) for a request that succeeded.
     */
    public void setResult(Object result)
    {
        this.finalStatus = MessageType.SUCCESS;
        this.result = result;
    }

    /**
     * One page of a list.
     */
    public void setListResult(JSONArray rows, boolean hasMoreRows)
    {
        setResult(rows);
        this.hasMoreRows = hasMoreRows;
    }

    public void setError(SDPAPIException error)
    {
        this.finalStatus = MessageType.FAILED;
        this.error = error;
    }

    public SDPAPIException getError()
    {
        return error;
    }

    /**
     * {entityOrRelationshipName: bean or array, "list_info": {"has_more_rows": ...}} with the
     * response status; a failure carries its code, field and the result of the sub-request that
     * failed.
     */
    public JSONObject getResultJSON(EntityOperation operation)
    {
        JSONObject toRet = new JSONObject();
        JSONObject status = new JSONObject();
        if (finalStatus == MessageType.FAILED)
        {
            status.put("status", "failed");
            status.put("status_code", error.getCode());
            status.putOpt("field", error.getField());
            status.putOpt("sub_result", error.getSubResult());
        }
        else
        {
            status.put("status", "success");
            toRet.putOpt(entityOrRelationshipName, result);
            if (hasMoreRows != null)
            {
                toRet.put("list_info", new JSONObject().put("has_more_rows", hasMoreRows));
            }
        }
        toRet.put("response_status", status);
        return toRet;
    }
}
