/*
 * Lets the user pick one video, image or audio item from another app and returns its URI to
 * whichever screen started this activity. Each of three views, on click, calls openChooserByType
 * with a MIME type and a request code (video 1, image 2, audio 3). onActivityResult turns that
 * code into an "ExtraType" value, puts the picked URI on the launching intent, sets that intent as
 * the result and finishes. A cancelled pick, or one with no data, finishes with only the result
 * code.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

public class AttachmentsChooser extends BaseActivity {

	private View videoAttachmentView;
	private View imageAttachmentView;
	private View audioAttachmentView;

	/**
	 * Video goes straight to ACTION_PICK and audio to ACTION_GET_CONTENT, while any other type,
	 * here only images, is wrapped in a system chooser; the title is used only in that last
	 * branch. If no app handles the intent, the error is only logged and the activity stays open
	 * with nothing launched.
	 */
	private void openChooserByType(String type, String cooserTitle,
			int requestCode) {
		if (Logger.enabled) {
			Logger.debug("AttachmentsChooser", "openCooserByType type " + type
					+ " cooserTitle " + cooserTitle + " requestCode "
					+ requestCode);
		}

		if ("video/*".equals(type)) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(type);
			try {
				startActivityForResult(intent, requestCode);
			} catch (android.content.ActivityNotFoundException e) {
				if (Logger.enabled) {
					Logger.error("AttachmentsChooser",
							"ActivityNotFoundException ", e);
				}
			}
		} else if ("audio/*".equals(type)) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(type);
			try {
				startActivityForResult(intent, requestCode);
			} catch (android.content.ActivityNotFoundException e) {
				if (Logger.enabled) {
					Logger.error("AttachmentsChooser",
							"ActivityNotFoundException ", e);
				}
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(type);

			try {
				startActivityForResult(Intent.createChooser(intent, cooserTitle), requestCode);
			} catch (ActivityNotFoundException e) {
				if (Logger.enabled) {
					Logger.error("AttachmentsChooser",
							"ActivityNotFoundException ", e);
				}
			}
		}
	}

	@Override
	protected boolean onCreateContent(Bundle state) {
		if (Logger.enabled) {
			Logger.debug("AttachmentsChooser", "initialization");
		}

		// The layout must be set before the three findViewById calls, or they would find nothing.
		setContentView(R.layout.attachment_chooser);

		videoAttachmentView = findViewById(R.id.video_att);
		imageAttachmentView = findViewById(R.id.image_att);
		audioAttachmentView = findViewById(R.id.audio_att);

		videoAttachmentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String type = "video/*";
				openChooserByType(type,
						getString(R.string.select_video),
						1);
			}
		});

		imageAttachmentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String type = "image/*";
				openChooserByType(type,
						getString(R.string.select_picture),
				        2);
			}
		});
		audioAttachmentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String type = "audio/*";
				openChooserByType(type,
						getString(R.string.select_audio),
						3);
			}
		});

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (Logger.enabled) {
			Logger.debug("AttachmentsChooser",
					"onActivityResult requestCode " + requestCode
							+ " resultCode " + resultCode + " data " + data);
		}

		// Both a RESULT_OK code and non-null data are needed, since data.getData() is read next;
		// anything else ends up in the else branch.
		if (resultCode == RESULT_OK && data != null) {
			int type = -1;

			Uri uri = data.getData();

			// The attachment type matches the request code: 1 video, 2 picture, 3 audio
			switch (requestCode) {
				case 1:
					type = 1;
					break;
				case 2:
					type = 2;
					break;
				case 3:
					type = 3;
					break;
			}

			// The intent that started this activity is reused as the result, so its extras travel
			// back along with ExtraType and the URI. A request code other than 1 to 3 leaves
			// ExtraType at -1.
			Intent result = getIntent();
			result.putExtra("ExtraType", type);
			result.setData(uri);
			setResult(resultCode, result);
			finish();

		} else {
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * Returning false keeps the options menu from showing on this screen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

}
