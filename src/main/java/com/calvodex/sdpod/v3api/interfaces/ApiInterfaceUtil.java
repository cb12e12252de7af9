package com.calvodex.sdpod.v3api.interfaces;

/**
 * Holds the ApiInterface implementation that the host program hands in.
 */
public class ApiInterfaceUtil {
	private static ApiInterface apiInterfaceImpl = null;

	public static ApiInterface getApiInterfaceImpl() {
		return apiInterfaceImpl;
	}

	public static void setApiInterfaceImpl(ApiInterface apiInterface) {
		apiInterfaceImpl = apiInterface;
	}
}
