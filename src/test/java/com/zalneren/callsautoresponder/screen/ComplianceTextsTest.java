package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ScreensUser.dialogId;
import static com.zalneren.callsautoresponder.screen.ScreensUser.drawer;
import static com.zalneren.callsautoresponder.screen.ScreensUser.tap;
import static com.zalneren.callsautoresponder.screen.ScreensUser.text;
import static com.zalneren.callsautoresponder.screen.ScreensUser.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The seven compliance texts, opened from the drawer's "subscription" row. */
@RunWith(AppTestRunner.class)
public class ComplianceTextsTest {
    private static final int[] FIELDS = {R.id.opt_out_msg, R.id.opt_out_replay_msg, R.id.opt_out_replay_keywords,
            R.id.opt_in_msg, R.id.opt_in_keywords, R.id.legal_msg, R.id.signature_msg, R.id.help_replay_msg,
            R.id.help_replay_keywords, R.id.privacy_msg, R.id.privacy_link};

    @Test
    public void textsAreSavedAndShownOnReopen() throws Exception {
        Activity main = ScreensUser.main();
        Activity screen = drawer(main, R.string.menu_subscription);
        assertEquals(Subscription.class, screen.getClass());
        // sections start collapsed; the title opens one
        assertEquals(View.GONE, screen.findViewById(R.id.opt_out_settings).getVisibility());
        tap(screen, R.id.opt_out_title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.opt_out_settings).getVisibility());

        type(screen, R.id.opt_out_msg, "Reply STOP to opt out");
        for (int i = 1; i < FIELDS.length; i++) {
            type(screen, FIELDS[i], "text " + i);
        }
        tap(screen, R.id.btn_save);
        assertTrue(screen.isFinishing());

        Activity again = drawer(main, R.string.menu_subscription);
        assertEquals("Reply STOP to opt out", text(again, R.id.opt_out_msg));
        for (int i = 1; i < FIELDS.length; i++) {
            assertEquals("text " + i, text(again, FIELDS[i]));
        }
    }

    @Test
    public void restoreWritesTheDefaultLegalTextAndValidateChecksThePrivacyLink() throws Exception {
        Activity main = ScreensUser.main();
        Activity screen = drawer(main, R.string.menu_subscription);
        type(screen, R.id.legal_msg, "my legal text");
        tap(screen, R.id.btn_restore);
        assertEquals(screen.getString(R.string.legal_msg_default), text(screen, R.id.legal_msg));
        // written at once, without Save
        screen.finish();
        screen = drawer(main, R.string.menu_subscription);
        assertEquals(screen.getString(R.string.legal_msg_default), text(screen, R.id.legal_msg));

        tap(screen, R.id.btn_validate);
        assertEquals(52, dialogId(screen));
        type(screen, R.id.privacy_link, "www.example.com/privacy");
        tap(screen, R.id.btn_validate);
        assertEquals(53, dialogId(screen));
        assertEquals("http://", text(screen, R.id.privacy_link));
        type(screen, R.id.privacy_link, "http://www.example.com/privacy");
        tap(screen, R.id.btn_validate);
        Intent browser = ScreensUser.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/privacy", browser.getDataString());
    }

    @Test
    public void validateOpensASecurePrivacyLink() throws Exception {
        Activity main = ScreensUser.main();
        Activity screen = drawer(main, R.string.menu_subscription);
        type(screen, R.id.privacy_link, "https://www.example.com/privacy");
        tap(screen, R.id.btn_validate);
        assertEquals(-1, dialogId(screen));
        Intent browser = ScreensUser.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/privacy", browser.getDataString());
    }
}
