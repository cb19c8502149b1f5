/*
 * A Volley GET request whose result is the raw response body, passed as a byte array to the
 * listener without any decoding.
 */
package com.zalneren.callsautoresponder.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import logging.Logger;

public class ByteArrayRequest extends Request<byte[]> {

	private static final String TAG = "ByteArrayRequest";
	private final Response.Listener<byte[]> mListener;

	public ByteArrayRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(Request.Method.GET, url, errorListener);
		// Responses are neither stored in nor served from Volley's cache, so each call reaches the
		// network.
		setShouldCache(false);
		mListener = listener;
		Logger.debug(TAG, "ByteArrayRequest url=" + url);
	}

	@Override
	protected void deliverResponse(byte[] response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// The body bytes are returned as they are; cache headers are still parsed to build the
		// entry even though caching is disabled.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

}
