/*
 * Speaks a text string aloud through the Android TextToSpeech engine as a started service. Callers
 * use the static speak method, which packs the text and speech rate into an intent and starts the
 * service, in the foreground on Android O and later. onStartCommand reuses the existing engine
 * when the rate is unchanged and otherwise builds a new one; its init listener attaches a progress
 * listener and then speaks. Each utterance carries the start id as its utterance id, so the done
 * or error callback can call stopSelfResult with that id, and the service stops only when no later
 * start has arrived.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import app.notification.NotificationHandler;
import app.notification.NotificationRecord;

import logging.Logger;

import java.util.HashMap;

public class TextToSpeachService extends Service {

    /**
     * Null until the first start command that has an intent; replaced by a new engine whenever the
     * requested rate differs from mSpeechRate.
     */
    private TextToSpeech tts;
    /**
     * Latest text received; the init listener reads it when the engine is ready, so it speaks the
     * text current at that moment.
     */
    private String mText;
    /**
     * Rate the current engine was given; starts at 0, so the first request always builds an
     * engine.
     */
    private float mSpeechRate;
    private NotificationHandler settings;
    /**
     * May be null, in which case startForeground is skipped; its id is also used in onDone to
     * remove the notification.
     */
    private NotificationRecord foregroundInfo;
    private HandlerThread thread;

    public static void speak(Context ctx, float speechRate, String text) {

        if (Logger.enabled)
            Logger.debug("TextToSpeachService", "speak run service text=" + text);

        Intent t2sService = new Intent(ctx, TextToSpeachService.class);
        // These extra keys must match the ones read in onStartCommand; a missing rate falls back
        // to 1 there.
        t2sService.putExtra("speech_rate", speechRate);
        t2sService.putExtra("text", text);
        startServiceCompat(ctx, t2sService);
    }

    private void speakOut(String text, int startId) {

        if (Logger.enabled)
            Logger.debug("TextToSpeachService", "speakOut text=" + text);

        // Null or empty text is skipped without speaking, so no utterance callback will stop the
        // service for this start.
        if (!TextUtils.isEmpty(text)) {
            HashMap<String, String> myHashAlarm = new HashMap<String, String>();
            // The start id becomes the utterance id, e.g. start 3 gives "3", which the progress
            // listener parses back for stopSelfResult.
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                    String.valueOf(startId));
            // QUEUE_ADD appends after any utterance already playing instead of interrupting it.
            int result = tts.speak(text, TextToSpeech.QUEUE_ADD, myHashAlarm);
            if (Logger.enabled)
                Logger.debug("TextToSpeachService", "speak result=" + result);
        }
    }

    public static void startServiceCompat(Context context, Intent intent) {
        Logger.info("TextToSpeachService","TextToSpeachService.startIt");
        // On API 26 and later a service started this way must call startForeground, which onCreate
        // does only when a notification record is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Logger.enabled)
            Logger.debug("TextToSpeachService", "onCreate");

        settings = NotificationHandler.getInstance(getApplicationContext());
        foregroundInfo = settings.showTextToSpeechNotification();

        if (foregroundInfo != null) {
            startForeground(foregroundInfo.getId(), foregroundInfo.getNotification());
        }

        thread = new HandlerThread("TextToSpeachService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
    }

    @Override
    public void onDestroy() {

        if (Logger.enabled)
            Logger.debug("TextToSpeachService", "onDestroy tts=" + tts);

        // tts stays null if no start command with an intent reached the engine-building branch.
        if (null != tts) {
            tts.stop();
            tts.shutdown();
        }
        thread.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Logger.enabled)
            Logger.debug("TextToSpeachService", "onStartCommand intent="
                    + intent);

        // A null intent skips all work, leaving only the non-sticky return.
        if (intent != null) {

            mText = intent.getStringExtra("text");
            float speechRate = intent.getFloatExtra("speech_rate", 1f);


            if (Logger.enabled)
                Logger.debug("TextToSpeachService", "onStart startId="
                        + startId + " mText=" + mText + " speechRate=" + speechRate);

            // Example: a first request at 1.5 finds mSpeechRate 0 and builds an engine; a second
            // at 1.5 reuses it and speaks at once.
            if (null != tts && mSpeechRate == speechRate) {
                speakOut(mText, startId);
            } else {
                // Engine initialization is asynchronous, so speaking for this start happens later
                // in onInit with the captured start id.
                tts = new TextToSpeech(this, new TtsInitListener(startId));
                mSpeechRate = speechRate;
                // The setSpeechRate result is only logged; a failure does not change the flow.
                int result = tts.setSpeechRate(speechRate);
                if (Logger.enabled) {
                    if (result == TextToSpeech.ERROR) {
                        Logger.debug("TextToSpeachService", "setSpeechRate mSpeechRate="
                                + mSpeechRate + " result ERROR.");
                    } else if (result == TextToSpeech.SUCCESS) {
                        Logger.debug("TextToSpeachService", "setSpeechRate mSpeechRate="
                                + mSpeechRate + " result SUCCESS.");
                    }
                }
            }
        }

        // START_NOT_STICKY: if killed, the service is not recreated unless more start intents are
        // pending.
        return Service.START_NOT_STICKY;


    }

    private class TtsInitListener implements OnInitListener {
        private int startId;

        TtsInitListener(int startId) {
            this.startId = startId;
        }

        @Override
        public void onInit(int status) {

            if (Logger.enabled)
                Logger.debug("TextToSpeachService", "onInit status=" + status);

            if (TextToSpeech.SUCCESS == status) {

                if (Logger.enabled)
                    Logger.debug("TextToSpeachService",
                            "Initilization SUCCESS tts=" + tts);

                // Guards against the callback arriving without an engine assigned.
                if (null == tts) {
                    return;
                }

                // The listener is attached before the first speak so done and error events for
                // that utterance are delivered.
                int setListenerResult = tts
                        .setOnUtteranceProgressListener(new UtteranceProgressListener() {

                            @Override
                            public void onStart(String utteranceId) {
                                if (Logger.enabled)
                                    Logger.debug("TextToSpeachService",
                                            "UtteranceProgressListener onStart utteranceId=" + utteranceId);
                            }

                            @Override
                            public void onError(String utteranceId) {

                                if (Logger.enabled)
                                    Logger.debug("TextToSpeachService",
                                            "UtteranceProgressListener onError utteranceId=" + utteranceId);

                                if (!TextUtils.isEmpty(utteranceId)) {
                                    // stopSelfResult stops the service only if this id is the most
                                    // recent start id, so a finished earlier utterance does not
                                    // end a newer request.
                                    stopSelfResult(Integer.parseInt(utteranceId));
                                }
                            }

                            @Override
                            public void onDone(String utteranceId) {

                                Logger.debug("TextToSpeachService", "UtteranceProgressListener onDone utteranceId="
                                        + utteranceId);

                                if (foregroundInfo != null) {
                                    // Removes the foreground notification after each completed
                                    // utterance.
                                    settings.removeNotificationById(foregroundInfo.getId());
                                }

                                if (!TextUtils.isEmpty(utteranceId)) {
                                    stopSelfResult(Integer
                                            .parseInt(utteranceId));
                                }
                            }
                        });

                if (Logger.enabled)
                    Logger.warn("TextToSpeachService", "setListenerResult="
                            + setListenerResult);

                speakOut(mText, this.startId);
            } else {

                // On failure nothing is spoken and nothing here stops the service.
                if (Logger.enabled)
                    Logger.warn("TextToSpeachService", "Initilization Failed!");
            }
        }
    }
}
