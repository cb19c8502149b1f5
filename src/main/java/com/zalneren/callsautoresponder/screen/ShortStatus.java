/*
 * Compact status screen for the responder profile that is currently active. It shows the profile
 * name, the number of replies sent and the time left until the stored responder end time. A
 * RefreshHandler ticks once a minute and updates the duration, but only while the screen is
 * resumed; onResume also refreshes it at once. The buttons either turn the profile off, open the
 * main screen, or just close. When there is no current profile, the main screen opens instead and
 * creation reports failure.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.web.keywordsmsautoreply.R;

import app.util.ScheduleUtils;

import logging.Logger;

import app.billing.model.SettingsHandler;

public class ShortStatus extends BaseActivity {

	protected boolean isResumed = false;
	/**
	 * Read once in onCreateContent from the "responder_end_time" setting, with -1 when the setting
	 * is absent.
	 */
	long responderEndTime = -1;
	private TextView durationText;

	/**
	 * Nulled in onDestroy, and that ends the self-rescheduling refresh chain.
	 */
	private Handler refreshHandler;
	/**
	 * Message 1 redraws the duration when the screen is resumed and then posts itself again after
	 * 60 000 ms. The loop keeps running while the screen is paused but stops drawing.
	 */
	protected class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if(Logger.enabled) Logger.debug("ShortStatus", "handleMessage " + msg.what);

			if (msg.what == 1) {
				if(isResumed) {
					refreshDuration();
				}

				// The next tick is scheduled only while the handler reference is still set, so
				// after onDestroy the chain stops at its pending message.
				if(refreshHandler != null)
					refreshHandler.sendEmptyMessageDelayed(1, 60 * 1000);
			}
		}

	}

	@Override
	protected boolean onCreateContent(Bundle savedInstanceState) {
		if(Logger.enabled) Logger.debug("ShortStatus", "initialization");

		setContentView(R.layout.short_status);

		TextView statusName = findViewById(R.id.status_name);
		durationText = findViewById(R.id.time_duration);
		ImageView durationImage = findViewById(R.id.duration_img);
		TextView durationType = findViewById(R.id.duration_text);
		TextView sentMessagesCount = findViewById(R.id.messages_count);
		Button btnOffStatus = findViewById(R.id.btn_off);
		Button btnGoToApp = findViewById(R.id.btn_app);
		Button btnCancel = findViewById(R.id.btn_cancel);

		final int profileId = StatusHandlerUtils.getCurrentRespProfileId(appContext);
		// -1 means there is no current responder profile. The main screen opens and false is
		// returned before any handler or listener is set up.
		if(profileId == -1) {
			CallsAutoresponderApplication.openMainScreen(appContext, true);
			return false;
		}


		refreshHandler = new RefreshHandler();
		Status status = appGlobals.getProfile(profileId, false).getStatus();
		// The "%s" placeholder is replaced as plain text, not through format arguments.
		String statusWithName = getString(R.string.widget_status).replace("%s", status.getName());
		statusName.setText(statusWithName);

		responderEndTime = SettingsHandler.getInstance(appContext).getLong("responder_end_time", -1);

		// The first tick comes one minute after creation; onResume covers the initial display.
		refreshHandler.sendEmptyMessageDelayed(1, 60 * 1000);

		int count = StatusHandlerUtils.getRespondCounter(appContext);
		sentMessagesCount.setText(getString(R.string.sent_messages_count_txt).replace("%s", String.valueOf(count)));

		btnOffStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The profile is marked inactive in storage first, then removed from the status
				// handling, and the screen closes.
				appGlobals.getProfileDao().setActive(profileId, false);
				StatusHandlerUtils.removeProfile(false, appContext, profileId);

				finish();
			}
		});
		btnGoToApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CallsAutoresponderApplication.openMainScreen(appContext, true);

				finish();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return true;
	}

	public void refreshDuration() {
		// If the helper returns null, the previous duration text stays on screen.
		String duration = ScheduleUtils.getDurationFromNow(this, responderEndTime);
		if(duration!=null) {
			durationText.setText(duration);
		}
	}

	@Override
	protected void onDestroy() {
		refreshHandler = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		isResumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;

		// Refreshes right away, so the duration is current without waiting for the next one-minute
		// tick.
		refreshDuration();
	}
}
