package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Handles an API request; the outcome is left in the request's response (er).
 */
public interface APIHandler {
    void handleAPICall(APIRequest apiRequest) throws Exception;
}
