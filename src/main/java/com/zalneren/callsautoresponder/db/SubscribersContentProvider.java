/*
 * Read-only provider over the "general_subscription" table, backed by the DbHandler singleton's
 * database. query forwards the caller's projection, selection, arguments and sort order unchanged
 * and registers the request URI for change notifications. insert, update and delete always throw
 * SQLException, and getType returns a directory MIME type built from the AppConfig provider name.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import logging.Logger;

import app.billing.model.AppConfig;

import app.db.DbHandler;

public class SubscribersContentProvider extends ContentProvider {

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/com.zalneren." + AppConfig.getProviderName()+ ".subscribers";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public boolean onCreate() {
		// Creates the shared DbHandler when the provider starts; the returned instance is not
		// kept.
		DbHandler.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (Logger.enabled) {
			Logger.debug("SubscribersContentProvider", "start query uri=" + uri.toString());
		}

		// No URI matching happens here, so a URI with extra path segments still queries the whole
		// table with the caller's filter.
		Cursor cursor = DbHandler.getInstance(getContext()).getDatabase().query("general_subscription", projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new SQLException("Read-only access is allowed");
	}
}
