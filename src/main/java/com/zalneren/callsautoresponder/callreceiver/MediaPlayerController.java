package com.zalneren.callsautoresponder.callreceiver;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import app.notification.NotificationRecord;

import logging.Logger;

/**
 * Plays one sound at a time: the default ringtone or notification sound for an emergency caller
 * (ringer forced on meanwhile, even when a profile silenced the phone), or the alarm sound of the
 * profile-end alarm.
 */
public class MediaPlayerController {

    private static MediaPlayerController instance;

    private final AudioManager audioManager;
    private MediaPlayer player;
    /**
     * The ringer mode to put back on stop(true), -1 when start did not change it.
     */
    private int savedRingerMode = -1;

    private MediaPlayerController(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized MediaPlayerController getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerController(context);
        }
        return instance;
    }

    /**
     * Plays the default sound of ringtoneType (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION)
     * on streamType with the ringer set to normal. A sound that is not looping puts the ringer
     * back when it ends.
     */
    public synchronized void start(Context context, int streamType, int ringtoneType, boolean looping) {
        stop(true);
        try {
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                savedRingerMode = audioManager.getRingerMode();
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (Exception e) {
            Logger.error("MediaPlayerController", "start setRingerMode exception " + e.getMessage(), e);
        }
        playUri(context, RingtoneManager.getDefaultUri(ringtoneType), streamType, looping);
    }

    /**
     * Plays the record's notification sound, or the default alarm sound, looping on the alarm
     * stream until stop.
     */
    public synchronized void play(Context context, NotificationRecord record) {
        stop(false);
        Notification notification = record == null ? null : record.getNotification();
        Uri sound = notification != null && notification.sound != null
                ? notification.sound : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        playUri(context, sound, AudioManager.STREAM_ALARM, true);
    }

    private void playUri(Context context, Uri uri, int streamType, boolean looping) {
        Logger.debug("MediaPlayerController", "play uri=" + uri + " stream=" + streamType + " looping=" + looping);
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(streamType);
            player.setDataSource(context, uri);
            player.setLooping(looping);
            player.setOnCompletionListener(mp -> stop(true));
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.error("MediaPlayerController", "play exception " + e.getMessage(), e);
            stop(true);
        }
    }

    /**
     * Stops and releases the player; with restoreRinger the ringer mode start changed is put back.
     */
    public synchronized void stop(boolean restoreRinger) {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            player.release();
            player = null;
        }
        if (restoreRinger && savedRingerMode != -1) {
            try {
                audioManager.setRingerMode(savedRingerMode);
            } catch (Exception e) {
                Logger.error("MediaPlayerController", "stop setRingerMode exception " + e.getMessage(), e);
            }
            savedRingerMode = -1;
        }
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}
