/*
 * Prepares Robolectric as the Android host an app would see, and lets tests wait for asynchronous
 * results. prepare() must run before StwSDK.init, and await() drives the main looper while it
 * waits.
 */
package com.bradetro.androiddemo.blesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What the Android host gives an app that uses the SDK: the permissions granted, Bluetooth on
 * (location is on by default), and a fresh process (no SDK or radio singleton left from before).
 */
class Host {
    static Context prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // init() builds a new instance only when the field is null, so clearing it gives each test
        // a new SDK and client bound to this test's application.
        for (Class<?> c : new Class<?>[]{StwSDK.class, BleRx.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        return app;
    }

    /** Runs the main looper, where bleData() delivers, until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Runs the tasks queued on the main looper, and the sleep lets the device and Rx
            // threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
