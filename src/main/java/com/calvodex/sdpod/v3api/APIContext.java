package com.calvodex.sdpod.v3api;

/**
 * Per-thread context: the API version the host serves and the request being handled.
 */
public class APIContext
{
    private static final ThreadLocal<String> VERSION = new ThreadLocal<>();
    private static final ThreadLocal<APIRequest> API_REQUEST = new ThreadLocal<>();

    public static String getVersion()
    {
        return VERSION.get();
    }

    public static void setVersion(String version)
    {
        VERSION.set(version);
    }

    public static APIRequest getAPIRequest()
    {
        return API_REQUEST.get();
    }

    public static void setAPIRequest(APIRequest apiRequest)
    {
        API_REQUEST.set(apiRequest);
    }
}
