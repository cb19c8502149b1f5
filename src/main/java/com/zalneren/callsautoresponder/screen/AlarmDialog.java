/*
 * Shows an alarm screen over the lock screen that wakes the display, shows a title from the
 * starting intent and the current time, and plays the static notificationRecord through
 * MediaPlayerController. Playback stops and the screen closes on the close button, on back, or
 * after 60 seconds when DismissHandler receives message 10. A partial wake lock with the same
 * 60-second timeout keeps the CPU awake and is released in onPause.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalneren.callsautoresponder.callreceiver.MediaPlayerController;
import com.zalneren.web.keywordsmsautoreply.R;

import logging.Logger;

import app.notification.NotificationRecord;
import app.util.ScheduleUtils;

public class AlarmDialog extends AppCompatActivity {
	private com.zalneren.callsautoresponder.callreceiver.MediaPlayerController callReceiver;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Static; passed to play in onCreate and set back to null in onDestroy.
	 */
	private static NotificationRecord notificationRecord;
	
	/**
	 * Created on the UI thread in onCreate, so message 10 runs closeAlarm on that thread.
	 */
	class DismissHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10) {
		        if( Logger.LOG ) Logger.e("AlarmDialog", "CLOSE_MSG received");
				closeAlarm();
			}
		}
	};
	
	private void closeAlarm() {
		// Playback is stopped before the activity finishes.
		callReceiver.stop(false);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		closeAlarm();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String alarmTitle = getIntent().getStringExtra("alarm_title");
        Logger.e("AlarmDialog", "AlarmDialog initialization : "+alarmTitle);
        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "CallAutoResponder:Flashlight" );
        // The 60000 ms timeout matches the auto-close delay, so the lock is released by the system
        // after that time even if onPause never runs.
        wakeLock.acquire(60000 );
        Window window = getWindow();
		// The mask equals the flags, so exactly these five flags are set and no other window flags
		// change.
		window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
		        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
	        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
	        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
	        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.alarm_dialog);        
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.TOP;
        getWindow().setAttributes(lp);
		TextView title = findViewById(R.id.alarm_title);
		title.setText(alarmTitle);
		
        boolean is24HourFormat = DateFormat.is24HourFormat(this);
		TextView time = findViewById(R.id.alarm_time);
		Time currentTime = ScheduleUtils.getCurrentTime();
		// The time is formatted once at creation, in 24-hour or 12-hour form per the device
		// setting, and is not refreshed afterwards.
		time.setText(ScheduleUtils.formatTimeOfDay(currentTime.hour, currentTime.minute, is24HourFormat) );
		Button btnClose = findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeAlarm();
			}
		});
		callReceiver = MediaPlayerController.getInstance(this);
		callReceiver.play(this, notificationRecord);
		new DismissHandler().sendEmptyMessageDelayed(10, 60000 /* delay*/);
	}
	
	
    @Override
    protected void onDestroy() {
    	notificationRecord = null;
    	super.onDestroy();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The isHeld check covers a lock that the 60-second timeout already released, since
		// releasing an unheld reference-counted wake lock throws.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
