/*
 * Copies the app's autoresponses.db database into a tmp folder under the app's files directory and
 * returns it to the calling activity as a FileProvider content URI. The activity shows no layout:
 * onCreate copies the file, builds the URI, sets the result intent and finishes. When the copy or
 * the URI step fails, the caller gets RESULT_CANCELED instead of a URI.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import app.billing.model.AppConfig;
import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSelectActivity extends AppCompatActivity {
	/**
	 * Creates toDir/name if it is absent and copies requestFile into it, using the extension
	 * argument as the file name and replacing any earlier copy; returns the new file, or null when
	 * any step throws.
	 */
	private File copyFile(File requestFile, File toDir, String name, String extension) {
		Logger.info("FileSelectActivity", "copyFile requestFile="+requestFile+" toDir="+toDir+" name="+extension);
		FileInputStream fIn = null;
		FileOutputStream fOut = null;
		File file = null;
		try {
			File dir = new File(toDir, name);
			if (!dir.exists()) { dir.mkdir(); }

			file = new File(dir, extension);
			if (file.exists()) { file.delete(); }

			file.createNewFile();
			fIn = new FileInputStream(requestFile);

			fOut = new FileOutputStream(file);

		    int ch;
		    // Copies one byte per read call until read returns -1 at end of stream; both streams
		    // are closed in finally whether or not the loop completes.
		    while ((ch = fIn.read()) != -1){
		      fOut.write(ch);
		    }

		    return file;
		} catch (Exception e) {
			Logger.error("FileSelectActivity", "copyFile exception "+e.getMessage(), e);
			return null;
		} finally {
			if (fIn != null) try { fIn.close(); } catch(IOException ignored) {}
			if (fOut != null) try { fOut.close(); } catch(IOException ignored) {}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.info("FileSelectActivity", "onCreate");

		final Intent resultIntent = new Intent("com.zalneren.callsautoresponder.ACTION_RETURN_DBFILE");
		
		File requestFile = CallsAutoresponderApplication.getStorageContext(this).getDatabasePath("autoresponses.db");
		Logger.info("FileSelectActivity", "requestFile="+requestFile.getAbsolutePath());

		// Because this is a copy, the caller reads a snapshot of the database rather than the live
		// file.
		File filesDirFile = copyFile(requestFile, getApplicationContext().getFilesDir(), "tmp", requestFile.getName());
		Logger.info("FileSelectActivity", "filesDirFile="+(filesDirFile != null ? filesDirFile.getAbsolutePath() : null));

		Uri fileUri;
		try {
			// The authority is built from AppConfig.getProviderName(); getUriForFile throws
			// IllegalArgumentException when the file lies outside the provider's configured paths,
			// and that is caught below.
			fileUri = filesDirFile == null ? null : FileProvider.getUriForFile(this, "com.zalneren." + AppConfig.getProviderName() + ".keyword.fileprovider", filesDirFile);
		} catch (IllegalArgumentException e) {
			Logger.warn ("FileSelectActivity", "The selected file can't be shared: " + requestFile.toString());
			fileUri = null;
		}
		if (fileUri != null) {
			Logger.info("FileSelectActivity", "fileUri="+fileUri.toString());
			// The read grant travels with the result intent, so the receiving app can open the URI
			// without file permissions of its own.
			resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    resultIntent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
			setResult(Activity.RESULT_OK, resultIntent);    
		} else {
			resultIntent.setDataAndType(null, "");
			setResult(RESULT_CANCELED, resultIntent);
		}

		Logger.info("FileSelectActivity", "finish");
		finish();
	}
}
