/*
 * Runs the SDK end to end on Robolectric against StandInDevice and prints each event. It scans,
 * subscribes to state and data, connects, asks for the battery, sets power, reads RSSI and
 * disconnects. Each step waits through Host.await for the event it caused, since answers arrive
 * asynchronously.
 */
package com.bradetro.androiddemo.blesdk;

import android.content.Context;

import com.polidea.rxandroidble.RxBleScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The README's example: the SDK used as an app uses it, on the Android host here (Robolectric),
 * with the device stand-in from stubs/ advertising. Not in the test run; run it with
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = Host.prepare();
        // Built before scanning and connecting, because it advertises and intercepts the GATT
        // connection for this MAC.
        StandInDevice device = new StandInDevice("00:11:22:33:44:55", StandInDevice.RECORD);

        StwSDK.init(context);
        StwSDK sdk = StwSDK.getInstance();
        sdk.setConfig(new File("sample/ble_config.json"));

        // first() blocks until one advertisement is heard, then unsubscribes, which ends the scan.
        RxBleScanResult found = sdk.scan().toBlocking().first();
        System.out.println("scan: " + found.getBleDevice().getMacAddress() + " rssi " + found.getRssi());

        // Holds both states and command types, so one kind of await condition serves both. It is
        // copy-on-write because callbacks and the polling loop can run on different threads.
        List<Object> seen = new CopyOnWriteArrayList<>();
        sdk.bleState().subscribe(s -> {
            System.out.println("state: " + s);
            seen.add(s);
        });
        sdk.bleData().subscribe(b -> {
            System.out.println("event: " + b.getCommandType() + " " + fields(b));
            seen.add(b.getCommandType());
        });
        sdk.connect(found.getBleDevice().getMacAddress());
        // VERSION answers the device query the SDK sends on connecting, so its arrival marks the
        // link as ready.
        Host.await(() -> seen.contains(CommandType.VERSION));

        sdk.getBattery();
        // BATTERY comes first and BATTERY_DETAIL later, so waiting for the detail covers both.
        Host.await(() -> seen.contains(CommandType.BATTERY_DETAIL));
        sdk.setModePower(600);
        Host.await(() -> seen.contains(CommandType.POWER));
        System.out.println("stand-in holds power=" + device.power);
        System.out.println("rssi: " + sdk.readRssi().toBlocking().first());

        sdk.disConnect();
        Host.await(() -> seen.contains(BleRx.BleState.DISCONNECT));
        device.close();
    }

    private static String fields(StwBean b) {
        switch (b.getCommandType()) {
            case VERSION:
                return "deviceVersion=" + b.getDeviceVersion() + " softVersion=" + b.getSoftVersion();
            case BATTERY:
                return "battery=" + b.getBattery();
            case BATTERY_DETAIL:
                return "batteryNum=" + b.getBatteryNum() + " batteryVoltage=" + Arrays.toString(b.getBatteryVoltage())
                        + " batteryState=" + b.getBatteryState() + " batteryChangingVoltage="
                        + b.getBatteryChangingVoltage() + " batteryChangingCurrent=" + b.getBatteryChangingCurrent();
            case POWER:
                return "power=" + b.getPower();
            default:
                return "";
        }
    }
}
