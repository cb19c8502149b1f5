package com.zalneren.callsautoresponder.mms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.List;

import app.db.DbHandler;

/**
 * Test helper for the MMS jobs: plays Android's part (starting the services the app asked for)
 * and the carrier's (the PDUs the MMSC would send that the framework's PduComposer can't make).
 */
public final class MmsRun {

    /** The permissions a new user grants in the profile screen's permission chain. */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_CONTACTS);
        return app;
    }

    /** Switches the default responder profile (id 1, status "Busy") on as the profile screen does. */
    public static void switchOnDefaultProfile(Application app) throws Exception {
        DbHandler.getInstance(app).getProfileDao().setActive(1, true);
        StatusHandlerUtils.activateProfile(true, app, 1);
        runServices(app);
        if (DbHandler.getInstance(app).getSendingStatusCount() != 1) {
            throw new AssertionError("profile 1 is not the current profile");
        }
    }

    /**
     * Delivers a broadcast to the manifest receivers whose filters take it, as the platform does
     * (Robolectric registers manifest receivers by action only, so typed intents never reach them).
     */
    public static void deliver(Application app, Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers.isEmpty()) {
            throw new AssertionError("no receiver for " + intent);
        }
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    /** Runs every service the app started, in order, as Android would, until none is left. */
    public static void runServices(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** M-Notification.ind (OMA-TS-MMS-ENC 6.2) as the MMSC pushes it: PduComposer can't make one. */
    public static byte[] notificationInd(String from, String contentLocation) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C); out.write(0x82);                       // X-Mms-Message-Type: m-notification-ind
        text(out, 0x98, "T0001");                                // X-Mms-Transaction-ID
        out.write(0x8D); out.write(0x92);                       // X-Mms-MMS-Version: 1.2
        byte[] address = (from + "/TYPE=PLMN").getBytes();
        out.write(0x89); out.write(address.length + 2); out.write(0x80); // From: address-present-token
        out.write(address, 0, address.length); out.write(0);
        out.write(0x8A); out.write(0x80);                       // X-Mms-Message-Class: personal
        out.write(0x8E); out.write(2); out.write(0x40); out.write(0x00); // X-Mms-Message-Size: 16384
        out.write(0x88); out.write(5); out.write(0x81); out.write(3);    // X-Mms-Expiry: relative, 604800 s
        out.write(0x09); out.write(0x3A); out.write(0x80);
        text(out, 0x83, contentLocation);                        // X-Mms-Content-Location
        return out.toByteArray();
    }

    /** M-Send.conf with the given X-Mms-Response-Status (128 = Ok). */
    public static byte[] sendConf(int responseStatus) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C); out.write(0x81);                       // X-Mms-Message-Type: m-send-conf
        text(out, 0x98, "T0002");
        out.write(0x8D); out.write(0x92);
        out.write(0x92); out.write(responseStatus);             // X-Mms-Response-Status
        return out.toByteArray();
    }

    private static void text(ByteArrayOutputStream out, int header, String value) {
        out.write(header);
        out.write(value.getBytes(), 0, value.length());
        out.write(0);
    }
}
