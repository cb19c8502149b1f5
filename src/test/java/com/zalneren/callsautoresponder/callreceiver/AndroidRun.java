package com.zalneren.callsautoresponder.callreceiver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.ContactsProviderStandIn;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.db.ContactListV2Table;
import app.db.DbHandler;

/**
 * Plays Android's part for the background jobs: a fresh process for a new user, the broadcasts the
 * phone delivers (PHONE_STATE, SMS_RECEIVED with SMS-DELIVER PDUs), the services and StatusHandlerJob
 * work the app asks for, run in order, and the radio's "sent" result for every SMS handed to
 * SmsManager. Test classes add {@code @Config(shadows = AndroidRun.Jobs.class)}.
 */
public final class AndroidRun {

    /** Every SMS the app handed to SmsManager, as {destination, text}. */
    public static final List<String[]> sent = new ArrayList<>();
    private static final List<Intent> work = new ArrayList<>();
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static int startId;

    /** JobScheduler that keeps the work StatusHandlerJob.enqueue hands it, for {@link #run}. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            if (job.getService().getClassName().equals(StatusHandlerJob.class.getName())) {
                work.add(item.getIntent());
            }
            return super.enqueue(job, item);
        }
    }

    /**
     * A new user: a new process (the app's singletons dropped, as Robolectric keeps them between
     * tests), the app started, the database it creates, and the permissions the profile screen asks for.
     */
    public static Application newUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DbHandler.closeDatabase();
        String[][] singletons = {{"app.billing.model.SettingsHandler", "instance"}, {"app.db.ContactsHandler", "INSTANCE"},
                {"app.notification.NotificationHandler", "instance"}, {"sms.CustomSmsUsageMonitor", "instance"},
                {"app.notification.VibratorController", "instance"}, {"app.notification.VibrationControlApi26", "instance"},
                {"app.notification.LegacyVibrationControl", "instance"}, {RingerManager.class.getName(), "instance"},
                {MediaPlayerController.class.getName(), "instance"}, {StatusHandlerUtils.class.getName(), "lastState"},
                {PhoneStateReceiver.class.getName(), "callerNumber"}};
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String name : new String[]{"lastState", "incomingCallActive"}) {
            Field f = PhoneStateReceiver.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("lastState") ? (Object) 0 : (Object) false);
        }
        sent.clear();
        work.clear();
        running.clear();
        app.onCreate();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BROADCAST_SMS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ContactsProviderStandIn.install();
        return app;
    }

    /** Switches a profile on as the profile screen does (SetProfile.turnProfileOn) and lets it start. */
    public static void switchOn(Application app, int profileId) throws Exception {
        DbHandler.getInstance(app).getProfileDao().setActive(profileId, true);
        StatusHandlerUtils.activateProfile(false, app, profileId);
        run(app);
    }

    /** A call from number rings and is not answered. */
    public static void missedCall(Application app, String number) throws Exception {
        phoneState(app, TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(app, TelephonyManager.EXTRA_STATE_IDLE, number);
    }

    public static void phoneState(Application app, String state, String number) throws Exception {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        run(app);
    }

    /** An SMS arrives, as the radio delivers it. */
    public static void sms(Application app, String from, String text) throws Exception {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu(from, text)}).putExtra("format", "3gpp"));
        run(app);
    }

    /** SMS-DELIVER (3GPP TS 23.040 9.2.2.1), UCS-2 text. */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0x00);                  // no SMSC address
        out.write(0x04);                  // SMS-DELIVER, no more messages
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81); // international or unknown type, ISDN
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0x00);                  // TP-PID
        out.write(0x08);                  // TP-DCS: UCS-2
        out.write(new byte[]{0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00}, 0, 7); // TP-SCTS
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /**
     * Runs everything the app asked Android for, in order, until nothing is left: broadcasts on the
     * main looper, StatusHandlerJob work, started services; each SMS handed to SmsManager is recorded
     * in {@link #sent} and its sent-PendingIntent delivered with RESULT_OK.
     */
    public static void run(Application app) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        if (running.values().stream().anyMatch(service -> service.getApplication() != app)) {
            running.clear();
        }
        while (true) {
            idle();
            Intent next;
            Service service;
            if (!work.isEmpty()) {
                next = work.remove(0);
                service = Robolectric.buildService(StatusHandlerJob.class, next).create().get();
                ((StatusHandlerJob) service).onHandleWork(next);
            } else if ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                service = running.get(cls);
                if (service == null || shadowOf(service).isStoppedBySelf()) {
                    service = Robolectric.buildService(cls, next).create().get();
                }
                if (service instanceof IntentService) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, next);
                } else {
                    // a started service stays alive for later starts until it stops itself
                    running.put(cls, service);
                    service.onStartCommand(next, 0, ++startId);
                }
            } else {
                return;
            }
            idle();
            ShadowSmsManager.TextSmsParams text = sms.getLastSentTextMessageParams();
            if (text != null) {
                sms.clearLastSentTextMessageParams();
                sent.add(new String[]{text.getDestinationAddress(), text.getText()});
                text.getSentIntent().send(app, Activity.RESULT_OK, null);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of sending_mms_v2 (the reports' table), as {phone_number, status}. */
    public static List<String[]> rows(Application app) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = DbHandler.getInstance(app).getDatabase().rawQuery("select phone_number, status from sending_mms_v2 order by _id", null)) {
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(0), c.getString(1)});
            }
        }
        return rows;
    }

    /** The app's settings, where the profile settings screen writes (keyword builds: no profile prefix). */
    public static SharedPreferences settings(Application app) {
        return CallsAutoresponderApplication.getAppPreferences(app);
    }

    /** A status as the status editor stores it: its reply text, no lists; recipients go to list 3. */
    public static int addStatus(Application app, int type, String name, String keywords, String text, ArrayList<ContactData> recipients) {
        Status status = new Status(-1, type, name, -1, keywords, false, 0, false, false, false, false, false, true,
                true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        Message message = new Message(-1, 1, text, -1);
        message.setAttachments(new ArrayList<>());
        status.setMessage(message);
        status.setContactsByType(1, new ArrayList<>());
        status.setContactsByType(2, new ArrayList<>());
        status.setContactsByType(3, recipients);
        status.setBlockDataList(new ArrayList<>());
        return DbHandler.getInstance(app).checkAndAdd(status, false);
    }

    /**
     * A profile as the schedule editor saves it: by date (start and end as local times) or, with
     * start -1, manual; Bluetooth when devices are given.
     */
    public static int addProfile(Application app, int statusId, long start, long end, String devices) {
        Profile profile = new Profile();
        profile.setStatus(DbHandler.getInstance(app).getStatus(statusId, false));
        profile.setSenderType(devices != null ? 4 : start < 0 ? 3 : 1);
        profile.setBluetoothDevices(devices);
        if (start >= 0) {
            profile.setStartTime(hourMinute(start));
            profile.setStartDate(dayMonthYear(start));
            profile.setEndTime(hourMinute(end));
            profile.setEndDate(dayMonthYear(end));
        }
        return (int) DbHandler.getInstance(app).getProfileDao().updateProfile(app, profile);
    }

    private static String hourMinute(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return String.format(Locale.ROOT, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    private static String dayMonthYear(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.DAY_OF_MONTH) + ":" + c.get(Calendar.MONTH) + ":" + c.get(Calendar.YEAR);
    }

    /** A phone contact (contacts app) put on a status list (1 emergency, 2 personalized) as the list screens do. */
    public static void addToList(Application app, int statusId, int listType, String name, String phone, String text) {
        long raw = ContactsProviderStandIn.addContact(app.getContentResolver(), "me", "local", name, phone);
        ContactListV2Table lists = DbHandler.getInstance(app).getContactDao();
        lists.insertContact(statusId, listType, "0r" + raw, name, text);
        lists.refreshContactIdsByLookups(app, statusId, listType);
    }

    /** The numbers replies were queued for (sending_mms_v2), in order. */
    public static List<String> replied(Application app) {
        List<String> numbers = new ArrayList<>();
        for (String[] row : rows(app)) {
            numbers.add(row[0]);
        }
        return numbers;
    }

    /** The widget's "responded" counter. */
    public static int counter(Application app) {
        return StatusHandlerUtils.getRespondCounter(app);
    }

    private AndroidRun() {
    }
}
