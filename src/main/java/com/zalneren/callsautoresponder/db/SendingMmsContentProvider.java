/*
 * Read-only provider over the "sending_mms_v2" table. A static UriMatcher, built lazily by
 * initUriMatcher, sorts URIs into the whole table (code 1) or a single row by numeric id (code 2).
 * getType maps those codes to MIME types, and query adds an id filter for code 2. insert, update
 * and delete always throw SQLException.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import logging.Logger;

import app.billing.model.AppConfig;

import app.db.DbHandler;

public class SendingMmsContentProvider extends ContentProvider {
	/**
	 * Shared by all instances and built on the first getType or query call, using the provider
	 * name AppConfig returns at that moment.
	 */
	private static UriMatcher uriMatcher;

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		throw new SQLException("Read-only access is allowed");
	}

	/**
	 * Code 1 matches the bare authority; code 2 matches one all-digit path segment, such as
	 * ".../sending.mms/42".
	 */
	private void initUriMatcher() {
		if (uriMatcher == null) {
			String authority = "com.zalneren." + AppConfig.getProviderName() + ".sending.mms";
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			uriMatcher.addURI(authority, null, 1);
			uriMatcher.addURI(authority, "#", 2);
		}
	}

	@Override
	public String getType(Uri uri) {
		initUriMatcher();
		switch (uriMatcher.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/com.zalneren.uinbox";
		case 2:
			return "vnd.android.cursor.item/messages";
		default:
			// Nested paths or non-numeric segments match neither pattern and are rejected here.
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public boolean onCreate() {
		DbHandler.getInstance(getContext());
		return true;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (Logger.enabled) {
			Logger.debug("SendingMmsContentProvider.query()", "performing a query against the SendingMms table");
		}

		String selectionArgument = "";
		String messageId = "";

		initUriMatcher();

		switch (uriMatcher.match(uri)) {
		case 2:
			// For an id URI, "_id = <id>" is appended to the caller's selection, joined with " AND
			// ". For example, selection "status = 1" with a URI ending in /42 becomes "status = 1
			// AND _id = 42", and an empty selection becomes "_id = 42".
			selectionArgument = (TextUtils.isEmpty(selection) ? "" : selection) + (TextUtils.isEmpty(selection) ? "" : " AND ") + "_id" + " = ";
			messageId = uri.getPathSegments().get(0);
			selectionArgument = selectionArgument + messageId;
			break;
		default:
			// Unlike getType, an unmatched URI is not rejected: it falls through here and queries
			// the whole table with the caller's selection, where null becomes "".
			selectionArgument = (TextUtils.isEmpty(selection) ? "" : selection) + "";
			break;
		}

		// With no sort order given, rows come back in ascending _id order.
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = "_id";
		}

		Cursor cursor = DbHandler.getInstance(getContext()).getDatabase().query("sending_mms_v2", projection, selectionArgument, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
}
