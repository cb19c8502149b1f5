/*
 * Plays sound and vibration on a background thread. The static helpers build intents carrying one
 * of four actions, onStartCommand turns each one into a numbered Message, and MediaHandler runs it
 * on the looper of the HandlerThread created in onCreate. The handler takes messages one at a time
 * in arrival order, so start, vibrate and stop requests are serialized. The stop and finish
 * messages end the service with stopSelf, and onDestroy then quits the looper. onCreate also shows
 * a media notification and, when a record is returned, moves the service to the foreground.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.notification.NotificationHandler;
import app.notification.NotificationRecord;
import app.notification.VibratorController;

import logging.Logger;

/**
 *
 * Plays sound and vibration requests on a background handler thread.
 *
 */
public class MediaService extends Service {

	/**
	 * Application context, set in onCreate and passed to the controllers' start calls on the
	 * handler thread.
	 */
	private Context context;
	private MediaHandler mediaHandler;
	private Looper looper;

	private MediaPlayerController mediaPlayer;
	private NotificationHandler appComponents;
	private VibratorController vibrator;

	/**
	 * Sends the finish action, which becomes message 4. That message stops vibration and the
	 * service but does not call the media player's stop.
	 */
	public static void sendFinishMediaPlayer(Context ctx) {
		if (Logger.enabled) Logger.debug("MediaService", "MediaService finishMediaPlayer");
		Intent mediaIntent = new Intent(ctx, MediaService.class);
		mediaIntent.setAction("com.zalneren.callsautoresponder.ACTION_FINISH_MEDIA_PLAYER");
		startServiceCompat(ctx, mediaIntent);
	}

	/**
	 * From API 26 the foreground variant is used, and the service must then call startForeground.
	 * onCreate does that only when a notification record is returned.
	 */
	public static void startServiceCompat(Context ctx, Intent mediaIntent) {
		Logger.log("MediaService", "MediaService.startIt");
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ctx.startForegroundService(mediaIntent);
		} else {
			ctx.startService(mediaIntent);
		}
	}

	/**
	 * ringerMode travels under the extra key "ringerType", and onStartCommand reads that key back
	 * into arg2.
	 */
	public static void startMediaPlayer(Context ctx, int streamType, int ringerMode, boolean looping) {
		if (Logger.enabled) Logger.debug("MediaService", "MediaService startMediaPlayer");
		Intent mediaIntent = new Intent(ctx, MediaService.class);
		mediaIntent.setAction("com.zalneren.callsautoresponder.ACTION_START_MEDIA_PLAYER");
		mediaIntent.putExtra("streamType", streamType);
		mediaIntent.putExtra("ringerType", ringerMode);
		mediaIntent.putExtra("looping", looping);
		ctx.startService(mediaIntent);
	}

	public static void startVibrate(Context ctx, boolean looping) {
		if (Logger.enabled) Logger.debug("MediaService", "MediaService startVibrate");
		Intent mediaIntent = new Intent(ctx, MediaService.class);
		mediaIntent.setAction("com.zalneren.callsautoresponder.ACTION_START_VIBRATE");
		mediaIntent.putExtra("looping", looping);
		ctx.startService(mediaIntent);
	}

	public static void stopMediaPlayer(Context ctx) {
		if (Logger.enabled) Logger.debug("MediaService", "MediaService stopMediaPlayer");
		Intent mediaIntent = new Intent(ctx, MediaService.class);
		mediaIntent.setAction("com.zalneren.callsautoresponder.ACTION_STOP_MEDIA_PLAYER");
		ctx.startService(mediaIntent);
	}

	private final class MediaHandler extends Handler {
		public MediaHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (Logger.enabled) Logger.debug("MediaService", "MediaService handleMessage msg="+msg.what);
			// The codes come from onStartCommand: 1 starts the player, 2 stops the player and
			// vibration, 3 starts vibration, and 4 stops vibration only.
			switch (msg.what) {
				case 1:
					if (Logger.enabled) Logger.debug("MediaService", "MediaService handleMessage MSG_START");
					boolean isLooping = msg.getData().getBoolean("looping");
					mediaPlayer.start(context, msg.arg1, msg.arg2, isLooping);
					break;
				case 2:
					if (Logger.enabled) Logger.debug("MediaService", "MediaService handleMessage MSG_STOP");
					// Both the player and the vibrator are halted before stopSelf, so nothing
					// keeps playing after the service ends.
					mediaPlayer.stop(true);
					vibrator.stopVibration();
					stopSelf();
					break;
				case 3:
					if (Logger.enabled) Logger.debug("MediaService", "MediaService handleMessage MSG_VIBRATE");
					boolean isVibrate = msg.getData().getBoolean("looping");
					vibrator.startVibration(context, isVibrate);
					break;
				case 4:
					if (Logger.enabled) Logger.debug("MediaService", "MediaService handleMessage MSG_FINISH");
					vibrator.stopVibration();
					stopSelf();
					break;
				default:
					if (Logger.enabled) Logger.debug("MediaService", "MediaService handleMessage default");
			}
		}
	}

	public MediaService() {
	}

	@Override
	public void onCreate() {
		if (Logger.enabled) Logger.debug("MediaService", "MediaService onCreate");
		// The thread runs at background priority and must be started before getLooper, which waits
		// until the looper exists.
		HandlerThread thread = new HandlerThread("MediaService", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		looper = thread.getLooper();
		mediaHandler = new MediaHandler(looper);

		context = getApplicationContext();
		mediaPlayer = MediaPlayerController.getInstance(context);
		vibrator = VibratorController.getInstance(context);

		// started notification
		appComponents = NotificationHandler.getInstance(context);
		NotificationRecord notificationRecord = appComponents.showMediaNotification();

		// Without a notification record, the service is not moved to the foreground.
		if (notificationRecord != null) {
			startForeground(notificationRecord.getId(), notificationRecord.getNotification());
		}
	}

	@Override
	public void onDestroy() {
		if (Logger.enabled) Logger.debug("MediaService", "MediaService onDestroy");
		// Quitting ends the handler thread, and any messages still queued are discarded.
		looper.quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky service restarted by the system receives a null intent; in that case nothing is
		// queued.
		if (intent == null) {
			return START_STICKY;
		}

		String action = intent.getAction();
		if (Logger.enabled) Logger.debug("MediaService", "MediaService onStartCommand action="+action);

		Message msg = null;
		if ("com.zalneren.callsautoresponder.ACTION_START_MEDIA_PLAYER".equals(action)) {
			// Message has only two int fields, so stream type and ringer mode go in arg1 and arg2
			// and the looping flag goes in a Bundle.
			msg = mediaHandler.obtainMessage(1);

			msg.arg1 = intent.getIntExtra("streamType", 0);
			msg.arg2 = intent.getIntExtra("ringerType", 0);

			boolean isLooping = intent.getBooleanExtra("looping", false);
			Bundle bundle = new Bundle();
			bundle.putBoolean("looping", isLooping);
			msg.setData(bundle);
		} else if ("com.zalneren.callsautoresponder.ACTION_START_VIBRATE".equals(action)) {
			msg = mediaHandler.obtainMessage(3);

			boolean isVibrate = intent.getBooleanExtra("looping", false);
			Bundle bundle = new Bundle();
			bundle.putBoolean("looping", isVibrate);
			msg.setData(bundle);
		} else if ("com.zalneren.callsautoresponder.ACTION_STOP_MEDIA_PLAYER".equals(action)) {
			msg = mediaHandler.obtainMessage(2);
		} else if ("com.zalneren.callsautoresponder.ACTION_FINISH_MEDIA_PLAYER".equals(action)) {
			msg = mediaHandler.obtainMessage(4);
		}

		// Unknown actions produce no message and are ignored, but the service stays started.
		if (msg != null) {
			mediaHandler.sendMessage(msg);
		}

		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// not allowed binding
		return null;
	}
}
