/*
 * Serves files from an MMS directory to other processes through a content URI. openFile maps the
 * URI path onto a file under the base directory and returns a descriptor for it, and delete
 * removes such a file. query, insert, update and getType do nothing and return null or 0. Both
 * file operations first pass the resolved path through isInsideDirectory, so a path that resolves
 * outside the base directory is refused before any disk access.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.android.mms.util.MmsUtils;

import logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.billing.model.AppConfig;

public class MmsContentProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		boolean result = false;
		String dirPath = MmsUtils.getDirPath();
		File file = new File(dirPath, uri.getPath());
		// A URI path like "/../other" resolves above the base directory, so the method returns 0
		// without touching the file.
		if (!isInsideDirectory(new File(dirPath, ""), file)) {
			return 0;
		}
		if (file.exists()) {
			result = file.delete();
			Logger.debug("MmsContentProvider", "#### delete File uri=" + uri.toString() + " result=" + result);
		}
		// Returns 1 only when the file existed and File.delete succeeded; a missing file or a
		// failed delete both give 0.
		return (result ? 1 : 0);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Logger.debug("MmsContentProvider", "#### openFile=" + uri.toString() + " mode=" + mode + " path=" + uri.getPath());
		File dir = MmsUtils.getMmsDirectory();
		File file = new File(dir, uri.getPath());
		// The same containment check as in delete; here an escaping path surfaces as
		// FileNotFoundException rather than a quiet result.
		if (!isInsideDirectory(new File(dir, ""), file)) {
			throw new FileNotFoundException(uri.getPath());
		}
		// Only the exact mode "r" opens read-only; any other string, such as "w" or "rw", opens
		// write-only, creating the file if absent and truncating existing contents.
		ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, TextUtils.equals(mode, "r") ? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
		Logger.debug("MmsContentProvider", "#### fileDescriptor=" + fileDescriptor);
		return fileDescriptor;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	public static String getAuthority() {
		return "com.zalneren." + AppConfig.getProviderName() + ".native.mms";
	}

	/**
	 * Canonicalizing resolves ".." and symbolic links before comparing. The trailing separator on
	 * the prefix stops a sibling like "/x/mms2/a" from matching base "/x/mms", and it also rejects
	 * the base directory itself. Any IOException during resolution counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

}
