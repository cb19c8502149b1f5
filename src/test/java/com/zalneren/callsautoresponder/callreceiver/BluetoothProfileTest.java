package com.zalneren.callsautoresponder.callreceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.zalneren.callsautoresponder.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.db.DbHandler;

/** A Bluetooth profile works while its device is connected. */
@RunWith(AppTestRunner.class)
@Config(shadows = AndroidRun.Jobs.class)
public class BluetoothProfileTest {

    private static void acl(Application app, String action, String name, String address) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AndroidRun.run(app);
    }

    @Test
    public void profileStartsWhenItsDeviceConnectsAndStopsWhenItDisconnects() throws Exception {
        Application app = AndroidRun.newUser();
        DbHandler db = DbHandler.getInstance(app);
        int car = AndroidRun.addProfile(app, 1, -1, -1, "Headset,CarKit");
        AndroidRun.switchOn(app, car);
        assertEquals(-1, db.getCurrentWorkingProfileId());

        acl(app, BluetoothDevice.ACTION_ACL_CONNECTED, "Speaker", "00:11:22:33:44:00");
        assertEquals(-1, db.getCurrentWorkingProfileId());
        acl(app, BluetoothDevice.ACTION_ACL_CONNECTED, "CarKit", "00:11:22:33:44:55");
        assertEquals(car, db.getCurrentWorkingProfileId());

        AndroidRun.missedCall(app, "+15551230040");
        assertEquals(1, AndroidRun.sent.size());

        acl(app, BluetoothDevice.ACTION_ACL_DISCONNECTED, "CarKit", "00:11:22:33:44:55");
        assertEquals(-1, db.getCurrentWorkingProfileId());
    }
}
