package com.zalneren.callsautoresponder.callreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.speech.tts.TextToSpeech;

import com.zalneren.callsautoresponder.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Incoming SMS read aloud (TextToSpeachService) when the profile asks for it. */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class ReadAloudTest {

    /** What the TTS engine last spoke; a new engine first reports it is ready, as the real one does. */
    private static String spoken() {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        if (engine.getLastSpokenText() == null) {
            engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        return engine.getLastSpokenText();
    }

    @Test
    public void smsIsReadAloudWithTheReplyAndTtsOnlyReadsWithoutReplying() throws Exception {
        Application app = AndroidRun.newUser();
        AndroidRun.settings(app).edit().putBoolean("read_out_key", true).commit();
        AndroidRun.switchOn(app, 1);

        AndroidRun.sms(app, "+15551230060", "Running late");
        String spoken = spoken();
        assertTrue(spoken, spoken.contains("+15551230060") && spoken.endsWith("Running late"));
        assertEquals(1, AndroidRun.sent.size());

        AndroidRun.settings(app).edit().putBoolean("tts_only_no_reepond_key", true).commit();
        AndroidRun.sms(app, "+15551230061", "Dinner at eight");
        spoken = spoken();
        assertTrue(spoken, spoken.contains("+15551230061") && spoken.endsWith("Dinner at eight"));
        assertEquals(1, AndroidRun.rows(app).size());
    }
}
