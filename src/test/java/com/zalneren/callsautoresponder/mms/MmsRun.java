package com.zalneren.callsautoresponder.mms;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The MMS jobs' share of Android's and the carrier's part (the rest is callreceiver.AndroidRun):
 * typed broadcasts, the phone process's file access through the app's provider, and the PDUs the
 * MMSC sends that the framework's PduComposer can't make.
 */
public final class MmsRun {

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

    /**
     * Writes a file through a content URI as the phone process does with the app's provider. The
     * descriptor is closed as a plain file descriptor: closing the ParcelFileDescriptor itself needs
     * java.io opened to Robolectric (--add-opens java.base/java.io).
     */
    public static void write(Application app, Uri uri, byte[] data) throws Exception {
        ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(uri, "w");
        try (FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            out.write(data);
        }
    }

    /** Reads a file through a content URI, the same way. */
    public static byte[] read(Application app, Uri uri) throws Exception {
        ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(uri, "r");
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }

    /** The WAP push the platform delivers for an M-Notification.ind. */
    public static Intent wapPush(byte[] pdu) {
        return new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.wap.mms-message").putExtra("data", pdu);
    }

    /** M-Notification.ind (OMA-TS-MMS-ENC 6.2) as the MMSC pushes it. */
    public static byte[] notificationInd(String from, String contentLocation) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C); out.write(0x82);                                // X-Mms-Message-Type: m-notification-ind
        text(out, 0x98, "T0001");                                         // X-Mms-Transaction-ID
        out.write(0x8D); out.write(0x92);                                // X-Mms-MMS-Version: 1.2
        byte[] address = (from + "/TYPE=PLMN").getBytes();
        out.write(0x89); out.write(address.length + 2); out.write(0x80); // From: address-present-token
        out.write(address, 0, address.length); out.write(0);
        out.write(0x8A); out.write(0x80);                                // X-Mms-Message-Class: personal
        out.write(0x8E); out.write(2); out.write(0x40); out.write(0x00); // X-Mms-Message-Size: 16384
        out.write(0x88); out.write(5); out.write(0x81); out.write(3);    // X-Mms-Expiry: relative, 604800 s
        out.write(0x09); out.write(0x3A); out.write(0x80);
        text(out, 0x83, contentLocation);                                 // X-Mms-Content-Location
        return out.toByteArray();
    }

    /** M-Send.conf with the given X-Mms-Response-Status (128 = Ok). */
    public static byte[] sendConf(int responseStatus) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C); out.write(0x81);                                // X-Mms-Message-Type: m-send-conf
        text(out, 0x98, "T0002");
        out.write(0x8D); out.write(0x92);
        out.write(0x92); out.write(responseStatus);                      // X-Mms-Response-Status
        return out.toByteArray();
    }

    private static void text(ByteArrayOutputStream out, int header, String value) {
        out.write(header);
        out.write(value.getBytes(), 0, value.length());
        out.write(0);
    }

    private MmsRun() {
    }
}
