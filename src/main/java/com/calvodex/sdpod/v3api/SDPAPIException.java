package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * An API error with its code: 4001 invalid value of a field, 4004 internal error, 4007 nothing links
 * the child to the parent, 4022 value already in use. It may name the field and carry the result of
 * the sub-request that failed.
 */
public class SDPAPIException extends Exception
{
    private final int code;
    private final String field;
    private final JSONObject subResult;

    public SDPAPIException(int code)
    {
        this(code, null, null);
    }

    public SDPAPIException(int code, String field)
    {
        this(code, field, null);
    }

    public SDPAPIException(int code, String field, JSONObject subResult)
    {
        super(field == null ? "Error " + code : "Error " + code + " for field " + field);
        this.code = code;
        this.field = field;
        this.subResult = subResult;
    }

    public int getCode()
    {
        return code;
    }

    public String getField()
    {
        return field;
    }

    public JSONObject getSubResult()
    {
        return subResult;
    }
}
