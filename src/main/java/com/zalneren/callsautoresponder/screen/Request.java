/*
 * Abstract feedback form that sends what the user types to the server through
 * ServerRequestService. Each subclass picks a request type in setRequestType and fills the header
 * in bindHeader. onCreateContent calls these before anything reads them, then inflates the shared
 * layout and binds the input fields. The Send button runs sendReport and then closes the screen.
 * sendReport turns requestType into a type label, joins the optional email, the message and any
 * extra text from appendExtraInfo, and queues the result.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.web.keywordsmsautoreply.R;

public abstract class Request extends BaseActivity {
	/**
	 * Set only by setRequestType; 1 and 4 map to their own labels in sendReport, and any other
	 * value is sent as "bug".
	 */
	protected int requestType;

	EditText nameInput;
	EditText messageInput;
	EditText emailInput;

	private void setupButtons() {
		Button send = findViewById(R.id.btn_send);
		Button cancel = findViewById(R.id.btn_cancel);

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons close the screen, so the report is queued before finish() runs.
				sendReport();
				finish();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected boolean onCreateContent(Bundle savedInstanceState) {
		// Runs before the layout is built, so requestType is already set whenever sendReport reads
		// it.
		setRequestType();

		setContentView(R.layout.request);

		setupHeader();
		nameInput = findViewById(R.id.name);
		messageInput = findViewById(R.id.user_msg);
		emailInput = findViewById(R.id.email);
		// The name field is hidden unless a subclass overrides getNameVisibility.
		nameInput.setVisibility(getNameVisibility());

		setupButtons();

		return true;
	}

	protected void setupHeader() {
		TextView text = findViewById(R.id.text);
		ImageView imageRaiting = findViewById(R.id.type_image);
		bindHeader(text,  imageRaiting, -1);
		initToolBarDefault(-1, -1, false);
	}
	protected abstract void bindHeader(TextView text, ImageView imageRaiting, Integer overrideColor);

	protected abstract void setRequestType();

	protected void sendReport() {
		String type = "bug";
		String msg = "";
		String email = null;

		if(messageInput ==null || messageInput.getText() == null || TextUtils.isEmpty(messageInput.getText().toString())) {
			finish();
		}

		if(requestType == 1) {
			type = "feature";
		} else
		if(requestType == 4) {
			type = "diagnostic_report";
		}
		msg = messageInput.getText().toString();

		if(emailInput !=null && emailInput.getText() != null) {
			email = emailInput.getText().toString();
		}

		StringBuilder info = new StringBuilder();
		if(!TextUtils.isEmpty(email)) {
			// With email "x" and message "hi", info becomes " email: x hi".
			info.append(" email: ").append(email).append(" ");
		}
		info.append(msg);
		// Hook that lets subclasses add text after the message; the default adds nothing.
		appendExtraInfo(info);

		// Only a non-empty message is queued and confirmed; an empty one shows no Snackbar.
		if (!TextUtils.isEmpty(msg)) {
			ServerRequestService.enqueueMessage(this, type, info.toString());
			Snackbar.make(this.findViewById(android.R.id.content), R.string.toast_report_sent, Snackbar.LENGTH_SHORT).show();
		}
	}
	protected void appendExtraInfo(StringBuilder msg) {}
	protected int getNameVisibility() {
		return View.GONE;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
