package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

import org.json.JSONObject;

/**
 * Reads the record that a request names.
 */
public interface EntityHandler {
    JSONObject get(APIRequest apiRequest) throws Exception;
}
