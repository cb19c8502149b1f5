package com.zalneren.callsautoresponder.callreceiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.db.BlockListTable;
import app.db.DbHandler;

/**
 * The rules that decide whether an incoming SMS gets the responder's reply (the default
 * profile "Busy" on; settings as the profile settings screen stores them), and keyword replies.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class ReplyRulesTest {

    private static String international(String number) {
        return CallsAutoresponderApplication.formatPhoneNumber(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    private static Application responderOn() throws Exception {
        Application app = AndroidRun.newUser();
        AndroidRun.switchOn(app, 1);
        return app;
    }

    @Test
    public void blockedNumberAndNumbersInABlockedRangeGetNoReply() throws Exception {
        Application app = responderOn();
        // stored as the block list screen stores them (BlockListViewModel): international form
        BlockListTable block = DbHandler.getInstance(app).getBlockDao();
        block.insertPhone(1, international("+15551230003"));
        block.insertRange(1, international("+15551230100"), international("+15551230199"));

        AndroidRun.sms(app, "+15551230003", "hi");
        AndroidRun.sms(app, "+15551230150", "hi");
        AndroidRun.sms(app, "+15551230200", "hi");

        assertEquals(Collections.singletonList("+15551230200"), AndroidRun.replied(app));
    }

    @Test
    public void personalizedContactGetsItsOwnTextAndPersonalizedOnlySkipsOthers() throws Exception {
        Application app = responderOn();
        AndroidRun.addToList(app, 1, 2, "Pat", "+15551230004", "Hi Pat, back at five");

        AndroidRun.sms(app, "+15551230004", "hi");
        AndroidRun.settings(app).edit().putBoolean("respond_to_personilized_list_key", true).commit();
        AndroidRun.sms(app, "+15551230008", "hi");

        assertEquals(1, AndroidRun.sent.size());
        assertEquals("Hi Pat, back at five", AndroidRun.sent.get(0)[1]);
        assertEquals(Collections.singletonList("+15551230004"), AndroidRun.replied(app));
    }

    @Test
    public void emergencyContactGetsNoReplyWhenTheProfileSaysSo() throws Exception {
        Application app = responderOn();
        AndroidRun.addToList(app, 1, 1, "Mom", "+15551230009", null);
        AndroidRun.settings(app).edit().putBoolean("not_respond_to_emergency_list_key", true).commit();

        AndroidRun.sms(app, "+15551230009", "call me");
        AndroidRun.sms(app, "+15551230010", "call me");

        assertEquals(Collections.singletonList("+15551230010"), AndroidRun.replied(app));
    }

    @Test
    public void respondAfterAndRespondOnceHoldBackFurtherReplies() throws Exception {
        Application app = responderOn();
        AndroidRun.sms(app, "+15551230030", "one");
        AndroidRun.sms(app, "+15551230030", "two");

        AndroidRun.settings(app).edit().putString("respond_after_key", "5").commit();
        AndroidRun.sms(app, "+15551230031", "one");
        AndroidRun.sms(app, "+15551230031", "two");

        AndroidRun.settings(app).edit().putString("respond_after_key", "0").putBoolean("respond_once_key", true).commit();
        AndroidRun.sms(app, "+15551230032", "one");
        AndroidRun.sms(app, "+15551230032", "two");

        assertEquals(Arrays.asList("+15551230030", "+15551230030", "+15551230031", "+15551230032"), AndroidRun.replied(app));
    }

    @Test
    public void sameTextFromTheSameNumberWithin20SecondsAfterAnotherSenderGetsNoReply() throws Exception {
        Application app = responderOn();
        AndroidRun.sms(app, "+15551230033", "where are you");
        AndroidRun.sms(app, "+15551230034", "hello");
        AndroidRun.sms(app, "+15551230033", "where are you");

        assertEquals(Arrays.asList("+15551230033", "+15551230034"), AndroidRun.replied(app));
    }

    @Test
    public void contactsOnlyAndNonContactsOnly() throws Exception {
        Application app = responderOn();
        ContactsProviderStandIn.addContact(app.getContentResolver(), "me", "local", "Cora", "+15551230005");

        AndroidRun.settings(app).edit().putBoolean("respond_to_contacts_only_key", true).commit();
        AndroidRun.sms(app, "+15551230005", "one");
        AndroidRun.sms(app, "+15551230012", "one");
        AndroidRun.settings(app).edit().putBoolean("respond_to_contacts_only_key", false)
                .putBoolean("respond_to_noncontacts_only_key", true).commit();
        AndroidRun.sms(app, "+15551230005", "two");
        AndroidRun.sms(app, "+15551230012", "two");

        assertEquals(Arrays.asList("+15551230005", "+15551230012"), AndroidRun.replied(app));
    }

    @Test
    public void numbersShorterOrLongerThanTheSetLengthsGetNoReply() throws Exception {
        Application app = responderOn();
        AndroidRun.settings(app).edit().putString("short_number_length_key", "10").commit();
        AndroidRun.sms(app, "12345", "code");
        AndroidRun.sms(app, "+15551230013", "hi");
        AndroidRun.settings(app).edit().putString("long_number_length_key", "12").commit();
        AndroidRun.sms(app, "+15551230014", "hi");

        assertEquals(Collections.singletonList("+15551230013"), AndroidRun.replied(app));
    }

    @Test
    public void keywordSmsGetsTheReplyOfEveryWorkingProfileWhoseKeywordMatches() throws Exception {
        Application app = AndroidRun.newUser();
        int prices = AndroidRun.addStatus(app, 3, "Prices", "price,cost", "Our price list: example.com/prices", new ArrayList<>());
        int callBack = AndroidRun.addStatus(app, 3, "Call back", "price", "We will call you about prices", new ArrayList<>());
        int hours = AndroidRun.addStatus(app, 3, "Hours", "hours", "Open 9-5", new ArrayList<>());
        for (int status : new int[]{prices, callBack, hours}) {
            AndroidRun.switchOn(app, AndroidRun.addProfile(app, status, -1, -1, null));
        }

        AndroidRun.sms(app, "+15551230015", "Price");
        AndroidRun.sms(app, "+15551230016", "what is the price");

        assertEquals(2, AndroidRun.replied(app).size());
        assertEquals(1, AndroidRun.sent.size());
        assertEquals("Our price list: example.com/prices", AndroidRun.sent.get(0)[1]);
    }

    @Test
    public void firstNameWithADollarSignIsPutIntoTheReplyAsWritten() throws Exception {
        Application app = AndroidRun.newUser();
        int away = AndroidRun.addStatus(app, 1, "Away", "", "Hi %fn%, back soon", new ArrayList<>());
        AndroidRun.switchOn(app, AndroidRun.addProfile(app, away, -1, -1, null));
        // the contacts app stores the first name apart from the display name
        long raw = ContactsProviderStandIn.addContact(app.getContentResolver(), "me", "local", "Jo$h Lee", "+15551230040");
        ContentValues name = new ContentValues();
        name.put(StructuredName.GIVEN_NAME, "Jo$h");
        name.put(StructuredName.FAMILY_NAME, "Lee");
        app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, name, "raw_contact_id=? AND mimetype=?",
                new String[]{String.valueOf(raw), StructuredName.CONTENT_ITEM_TYPE});

        AndroidRun.sms(app, "+15551230040", "are you there?");

        assertEquals(1, AndroidRun.sent.size());
        assertEquals("Hi Jo$h, back soon", AndroidRun.sent.get(0)[1]);
    }
}
