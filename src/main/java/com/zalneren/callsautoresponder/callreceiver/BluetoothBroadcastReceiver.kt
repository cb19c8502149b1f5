/*
 * Turns Bluetooth link broadcasts into calls on StatusHandlerUtils, and offers a blocking check of
 * whether any named device is connected over A2DP. The check tests the default adapter, then asks
 * for an A2DP profile proxy and waits on a one-count latch. The listener scans the proxy's
 * connected devices, writes the answer into a shared BooleanRef, closes the proxy and releases the
 * latch, after which the caller reads the ref.
 */
package com.zalneren.callsautoresponder.callreceiver

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import logging.Logger
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class BluetoothBroadcastReceiver : BroadcastReceiver() {

    companion object {

        // Requires a connected headset profile, then looks up the names among the connected A2DP devices
        fun isProfileConnected(context: Context, deviceNames: Array<String>?): Boolean {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // Returns false without asking for any proxy when there is no adapter, it is off,
            // profile 1 is not connected, or no names are given.
            return if (adapter != null &&
                adapter.isEnabled &&
                adapter.getProfileConnectionState(1) == BluetoothProfile.STATE_CONNECTED &&
                (deviceNames != null && deviceNames.isNotEmpty())
            ) {
                awaitProfileConnected(context, deviceNames)
            } else {
                false
            }
        }

        private fun awaitProfileConnected(context: Context, deviceNames: Array<String>): Boolean {
            val latch = CountDownLatch(1)
            // Starts false and only the listener ever sets it true, so every path that finds no
            // match returns false.
            val connected = Ref.BooleanRef()
            val adapter = BluetoothAdapter.getDefaultAdapter()

            val listener = A2dpProfileListener(deviceNames, connected, adapter, latch)
            // The proxy arrives later through the listener, so the result is only known once the
            // latch opens.
            adapter.getProfileProxy(context, listener, BluetoothProfile.A2DP)
            try {
                // Waits with no timeout; on interruption it logs and returns whatever the ref
                // holds at that moment.
                latch.await()
            } catch (e: InterruptedException) {
                Logger.error("BluetoothBroadcastReceiver", "sendGetByteArrayRequestSynchrony InterruptedException: ${e.message}")
            }

            return connected.element
        }

        private class A2dpProfileListener constructor(
            private val deviceNames: Array<String>,
            private val ref: Ref.BooleanRef,
            private val adapter: BluetoothAdapter,
            private val latch: CountDownLatch
        ) : BluetoothProfile.ServiceListener {

            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                // Callbacks for other profiles neither touch the ref nor release the latch.
                if (profile == BluetoothProfile.A2DP) {
                    val headset = (proxy as BluetoothA2dp)
                    try {
                        val devices = headset.connectedDevices
                        if (devices != null && devices.isNotEmpty()) {
                            // The loop keeps going after a match and never resets the ref, so one
                            // matching name is enough: with names ["Car"] and devices "Phone" and
                            // "Car", the result is true.
                            for (device in devices) {
                                Logger.debug("BluetoothBroadcastReceiver", "DEVICE ${device.name} CONNECTED")
                                deviceNames.contains(device.name).let {
                                    if (it) {
                                        ref.element = true
                                        Logger.debug("BluetoothBroadcastReceiver", "DEVICE CONNECTED")
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Logger.debug("BluetoothBroadcastReceiver", "onServiceConnected exception:${e.message}")
                    }

                    if (!ref.element) {
                        Logger.debug("BluetoothBroadcastReceiver", "#### DEVICE NOT CONNECTED")
                    }

                    // Runs even after a caught exception, closing the proxy before the waiting
                    // caller is released.
                    adapter.closeProfileProxy(BluetoothProfile.A2DP, headset)
                    latch.countDown()
                }
            }

            override fun onServiceDisconnected(profile: Int) {
                // Releases the caller on disconnect too, leaving the ref at its current value.
                latch.countDown()
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            if (action != null && action.isNotEmpty() && context != null) {
                // The extra may be absent, so a null name can reach StatusHandlerUtils.
                val device = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
                Logger.debug("BluetoothBroadcastReceiver", "onReceive BluetoothBroadcast action=${action} DEVICE name ${device?.name}")

                if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
                    StatusHandlerUtils.startByBluetoothActivation(context, device?.name)
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
                    StatusHandlerUtils.stopWorkingByBluetooth(context, device?.name)
                }
            }
        }
    }
}
