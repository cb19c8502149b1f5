package com.zalneren.callsautoresponder.screen;

import static com.zalneren.callsautoresponder.screen.ScreensUser.answer;
import static com.zalneren.callsautoresponder.screen.ScreensUser.drawer;
import static com.zalneren.callsautoresponder.screen.ScreensUser.row;
import static com.zalneren.callsautoresponder.screen.ScreensUser.shows;
import static com.zalneren.callsautoresponder.screen.ScreensUser.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.web.keywordsmsautoreply.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.billing.model.SettingsHandler;
import app.db.DbHandler;

/** Sign-in and sign-out (FirebaseUI stand-in, signed out at start) and the invites' keyword reward. */
@RunWith(AppTestRunner.class)
@Config(shadows = ScreensUser.PlayServices.class)
public class SignInAndInvitesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void signedOutAgain() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void signInThroughFirebaseUiThenSignOut() throws Exception {
        Activity main = ScreensUser.main();
        SettingsHandler settings = SettingsHandler.getInstance(app);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        row(main, R.string.menu_facebook_login);
        // on FirebaseUI's screens the user signs in with an email address
        FirebaseAuth.getInstance().signIn("Ann");
        Intent signIn = answer(main, Activity.RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_IDP_RESPONSE, "password"));
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.getAction());
        assertEquals(Arrays.asList("password", "phone", "google.com", "facebook.com"), signIn.getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS));
        assertTrue(settings.getBoolean("user_login", false));
        assertTrue(shows(main, R.string.fb_phone_login_success));

        row(main, R.string.menu_facebook_logout);
        assertFalse(settings.getBoolean("user_login", true));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // a sign-in given up counts as a failed one
        row(main, R.string.menu_facebook_login);
        answer(main, Activity.RESULT_CANCELED, null);
        assertFalse(settings.getBoolean("user_login", true));
        assertEquals(1, settings.getInt("fierbase_login_error_count", 0));
    }

    /** Taps Invite on the rewards screen; Google's invite screen reports these invitations sent. */
    private Activity invite(Activity main, String... ids) throws Exception {
        Activity rewards = drawer(main, R.string.keyword_rewards_title);
        assertEquals(RewardsKeywords.class, rewards.getClass());
        tap(rewards, R.id.btn_invite);
        Intent invite = answer(rewards, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", ids));
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.getAction());
        assertTrue(rewards.isFinishing());
        return rewards;
    }

    @Test
    public void fiveDistinctInvitesEarnTenKeywordsAndRemoveAds() throws Exception {
        Activity main = ScreensUser.main();
        SettingsHandler settings = SettingsHandler.getInstance(app);
        int keywords = DbHandler.getInstance(app).getResultDao().getKeywordCount();

        invite(main, "i1", "i2", "i3");
        assertEquals(keywords, DbHandler.getInstance(app).getResultDao().getKeywordCount());
        assertFalse(settings.getBoolean("remove_ads", false));

        // two of these were sent before: five distinct invitations in all
        invite(main, "i2", "i3", "i4", "i5");
        assertEquals(keywords + 10, DbHandler.getInstance(app).getResultDao().getKeywordCount());
        assertTrue(settings.getBoolean("remove_ads", false));
        assertEquals(app.getString(R.string.invite_sent_max_count), settings.getString("show_snackbar_string", ""));
    }
}
