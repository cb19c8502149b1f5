/*
 * Process-wide singleton that wraps one Volley RequestQueue. sendGetRequest and sendPostRequest
 * queue work and return at once; the POST result is only logged. The two synchronized ...Synchrony
 * methods queue a GET and then block on a CountDownLatch until either listener runs, returning the
 * body stored in a field, or null on error. Volley delivers callbacks on the main thread, so
 * calling the blocking methods from the main thread would wait forever.
 */
package com.zalneren.callsautoresponder.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import logging.Logger;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class HttpRequestHandler {

	private static final String TAG = "HttpRequestHandler";

	private static HttpRequestHandler instance;
	/**
	 * Set by the constructor from the first context passed to getInstance and kept for the life of
	 * the process.
	 */
	private static Context ctx;
	private RequestQueue requestQueue;

	/**
	 * These fields carry results from Volley's callback thread to the waiting caller. Both
	 * blocking methods synchronize on this instance, so only one blocking call runs at a time.
	 */
	private byte[] responseArr = null;
	private String responseStr = null;

	private HttpRequestHandler(Context context) {
		ctx = context;
		requestQueue = getRequestQueue();
	}

	/**
	 * The context is used only on first creation; contexts from later callers are ignored.
	 */
	public static synchronized HttpRequestHandler getInstance(Context context) {
		if (instance == null) {
			instance = new HttpRequestHandler(context);
		}
		return instance;
	}

	private RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(ctx);
		}

		return requestQueue;
	}

	/**
	 * The request keeps whatever HTTP method the caller built it with; the tag lets Volley cancel
	 * requests by group.
	 */
	public void sendGetRequest(Request<?> request, String tag) {
		request.setTag(tag);
		Logger.debug(TAG, "REQ: " + request.getUrl());
		addToRequestQueue(request);
	}

	public void sendPostRequest(String serverUrl, final Map<String, String> nameValuePairs, boolean logEnable) {

		if (logEnable) {
			Logger.info("sendPostRequest to ", serverUrl);
		}

		// The outcome is only logged; the caller gets no result and no error signal.
		Request<?> req = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String a_response) {
				Logger.info("sendPostRequest.Response", a_response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.info("Error.Response", "sendPostRequest.onErrorResponse " + (error == null ? "null" : error.getMessage()));
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley form-encodes this map as the POST body.
				return nameValuePairs;
			}
		};

		addToRequestQueue(req);
	}

	private <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}

	public synchronized byte[] sendGetByteArrayRequestSynchrony(String url, String tag) {

		Logger.debug(TAG, "sendGetByteArrayRequestSynchrony url=" + url);

		final CountDownLatch countDownLatch = new CountDownLatch(1);

		// Cleared first so a failed call cannot return the bytes of an earlier one.
		responseArr = null;

		// Both listeners count the latch down, so await returns on success and on error alike;
		// only the success path fills responseArr.
		Request<byte[]> request = new ByteArrayRequest(url, new Response.Listener<byte[]>() {

			@Override
			public void onResponse(byte[] arr) {
				responseArr = arr;
				countDownLatch.countDown();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				countDownLatch.countDown();
				Logger.debug(TAG, "onErrorResponse " + (error == null ? "null" : error.getMessage()));
			}
		});

		request.setTag(tag);
		requestQueue.add(request);

		try {
			// await has no timeout. If the thread is interrupted, the method logs and returns
			// whatever responseArr holds, which is null unless the response already arrived.
			countDownLatch.await();
		} catch (InterruptedException e) {
			Logger.error(TAG, "sendGetByteArrayRequestSynchrony InterruptedException" + e.getMessage());
		}

		Logger.debug(TAG, "responseArr length=" + (responseArr == null ? "null" : responseArr.length));

		return responseArr;
	}

	public synchronized String sendGetStringRequestSynchrony(String url, String tag) {

		Logger.debug(TAG, "sendGetStringRequestSynchrony url=" + url);

		final CountDownLatch countDownLatch = new CountDownLatch(1);

		// Cleared for the same reason as responseArr, so an error yields null rather than an
		// earlier string.
		responseStr = null;

		// Without an explicit method, this StringRequest constructor issues a GET.
		Request<String> request = new StringRequest(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String str) {
				responseStr = str;
				countDownLatch.countDown();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				countDownLatch.countDown();
				Logger.debug(TAG, "onErrorResponse " + (error == null ? "null" : error.getMessage()));
			}
		});

		request.setTag(tag);
		requestQueue.add(request);

		try {
			// As in the byte-array variant, this waits without a timeout until a listener runs or
			// the thread is interrupted.
			countDownLatch.await();
		} catch (InterruptedException e) {
			Logger.error(TAG, "sendGetStringRequestSynchrony InterruptedException" + e.getMessage());
		}

		Logger.debug(TAG, "responseStr=" + responseStr);

		return responseStr;
	}
}
