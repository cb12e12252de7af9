package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The page of a list: start_index (1 is the first row) and row_count.
 */
public class ListInfo
{
    public final int startIndex;
    public final int rowCount;

    public ListInfo(JSONObject listInfo)
    {
        JSONObject info = listInfo != null ? listInfo : new JSONObject();
        this.startIndex = info.optInt("start_index", 1);
        this.rowCount = info.optInt("row_count", 100);
    }
}
