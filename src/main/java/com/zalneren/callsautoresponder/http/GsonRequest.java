/*
 * A Volley GET request that decodes a JSON body into an instance of clazz with Gson, optionally
 * sending caller-supplied headers. Volley runs parseNetworkResponse on a network thread and then
 * calls deliverResponse with the parsed object, which forwards it to the listener. Decode failures
 * become ParseError values routed to the error listener instead.
 */
package com.zalneren.callsautoresponder.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {

	private static final String TAG = "GsonRequest";

	private final Gson gson = new Gson();
	private final Class<T> clazz;
	private final Map<String, String> headers;
	private final Response.Listener<T> listener;

	public GsonRequest(String url, Class<T> clazz, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(Request.Method.GET, url, errorListener);
		this.clazz = clazz;
		this.headers = headers;
		this.listener = listener;
	}

	@Override
	protected void deliverResponse(T response) {
		Logger.debug(TAG, "deliverResponse");
		listener.onResponse(response);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Logger.debug(TAG, "parseNetworkResponse");
		try {
			// The bytes are decoded with the charset from the response's Content-Type header,
			// falling back to Volley's default when the header names none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			Logger.debug(TAG, "json=" + json);
			// Both caught cases, an unknown charset and malformed JSON, return a ParseError, so
			// the success listener never sees a partial object.
			return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			Logger.debug(TAG, "parseNetworkResponse UnsupportedEncodingException=" + e.getMessage());
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			Logger.debug(TAG, "parseNetworkResponse JsonSyntaxException=" + e.getMessage());
			return Response.error(new ParseError(e));
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// With null headers, the request sends whatever the Volley base class supplies.
		return headers != null ? headers : super.getHeaders();
	}

}
