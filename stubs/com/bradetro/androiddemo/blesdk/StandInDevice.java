package com.bradetro.androiddemo.blesdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the device (the mod), not the device itself: a peripheral played on Robolectric's
 * Bluetooth shadows, for the tests and the example. It advertises, accepts the GATT connection with
 * the four characteristics, reads each frame that the SDK writes (layout at the top of
 * src/main/cpp/stwsdk.c), keeps the state that the frames set and answers from that state.
 */
public class StandInDevice {
    public static final byte[] RECORD = {2, 1, 6, 6, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 'S', 'T', 'W'};
    public static final int MODEL = 1001;
    public static final int FLASH = 1024;
    private static final UUID SERVICE = UUID.fromString("19575ba0-0000-11e1-b0a5-0002a5d5c51b");
    private static final UUID WRITE = UUID.fromString("19575ba0-b20d-11e1-b0a5-0002a5d5c51b");
    private static final UUID NOTIFY = UUID.fromString("aed04e80-afc9-11e1-a484-0002a5d5c51b");
    private static final UUID C1 = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID C2 = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String mac;
    /**
     * RSSI is fixed at -57 here, both in advertisements and in RSSI reads, while a real link's
     * RSSI is measured by the phone's radio and varies with distance.
     */
    public final int rssi = -57;
    // state; mode is the CommandType number of the work mode
    public volatile int mode = 2, power = 400, voltage = 370, unit, temp = 200, tempAtomizer = 1, tempTcr;
    public volatile int custom, record, appState, atomizer = 4, resistance = 150, battery = 80;
    public volatile boolean boot;
    public volatile String name = "";
    public volatile long clock;
    public final Map<Integer, int[]> tcr = new HashMap<>();
    public final Map<Integer, int[]> lines = new HashMap<>();
    // firmware: what the flash holds after a good update, the block to lose once, blocks seen
    public volatile byte[] firmware;
    public volatile int dropOnce = -1, blocks;

    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private byte[] image;
    private boolean[] got;
    private long sum;
    private int lastAsked;
    private boolean passDone;

    public StandInDevice(String mac, byte[] record) {
        this.mac = mac;
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(this::accept);
        exec.scheduleAtFixedRate(() -> {
            try {
                for (BluetoothAdapter.LeScanCallback c : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                    c.onLeScan(adapter.getRemoteDevice(mac), rssi, record);
            } catch (RuntimeException e) {
                // the scan started or stopped meanwhile: next round
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** Drops the link, as a device out of range; the phone's gatt still answers its disconnect(). */
    public void drop() {
        exec.execute(() -> {
            BluetoothGatt g = gatt;
            gatt = null;
            app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    public void close() {
        exec.shutdownNow();
    }

    private void accept(BluetoothGatt g) {
        ShadowBluetoothGatt s = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        for (UUID u : new UUID[]{WRITE, C1, C2})
            service.addCharacteristic(new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        s.addDiscoverableService(service);
        s.allowCharacteristicNotification(notify);
        s.setRssi(rssi);
        BluetoothGattCallback app = s.getGattCallback();
        this.app = app;
        s.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothProfile.STATE_DISCONNECTED && gatt == g)
                    gatt = null;
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] v = c.getValue().clone();
                exec.execute(() -> received(c.getUuid(), v));
                app.onCharacteristicWrite(g, c, status);
            }
        });
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, g.getDevice());
        gatt = g;
        exec.schedule(() -> g.connect(), 20, TimeUnit.MILLISECONDS);
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static long u32(byte[] b, int i) {
        return (long) u16(b, i) << 16 | u16(b, i + 2);
    }

    private void received(UUID uuid, byte[] v) {
        if (uuid.equals(C1))
            header(v);
        else if (uuid.equals(C2))
            block(v);
        else {
            rx.write(v, 0, v.length);
            byte[] b = rx.toByteArray();
            int i = 0;
            while (i < b.length && (b[i] & 0xFF) != 0xA5)
                i++;
            if (b.length - i < 2 || b.length - i < (b[i + 1] & 0xFF) + 3) {
                rx.reset();
                rx.write(b, i, b.length - i);
                return;
            }
            int len = b[i + 1] & 0xFF, s = 0;
            for (int k = 0; k < len; k++)
                s += b[i + 2 + k];
            rx.reset();
            rx.write(b, i + len + 3, b.length - i - len - 3);
            if ((s & 0xFF) == (b[i + 2 + len] & 0xFF))
                command(b[i + 2] & 0xFF, Arrays.copyOfRange(b, i + 3, i + 2 + len));
        }
    }

    private void command(int cmd, byte[] d) {
        switch (cmd) {
            case 0x81:
                answer(0, "1", battery);
                // the cells are measured after the level is sent
                exec.schedule(() -> answer(12, "1222122", 2, 4100, 4080, 0, 1, 5000, 1000), 100, TimeUnit.MILLISECONDS);
                return;
            case 0x82:
                break;
            case 0x83:
                mode = 2;
                power = u16(d, 0);
                break;
            case 0x84:
                mode = 3;
                voltage = u16(d, 0);
                break;
            case 0x85:
                mode = 4;
                unit = d[0];
                temp = u16(d, 1);
                tempAtomizer = d[3] & 0xFF;
                tempTcr = d[4];
                break;
            case 0x86:
                mode = 5;
                break;
            case 0x87:
                mode = 6;
                custom = d[0];
                break;
            case 0x89:
                tcr.put(d[0] & 0xFF, new int[]{d[1], u16(d, 2), u16(d, 4)});
            case 0x88: {
                int[] t = tcr.getOrDefault(d[0] & 0xFF, new int[3]);
                answer(7, "1122", d[0] & 0xFF, t[0], t[1], t[2]);
                return;
            }
            case 0x8A:
                clock = u32(d, 0);
                return;
            case 0x8B:
                appState = d[0];
                return;
            case 0x8C: {
                int[] p = new int[d[1]];
                for (int i = 0; i < p.length; i++)
                    p[i] = u16(d, 2 + 2 * i);
                lines.put((int) d[0], p);
            }
            case 0x8D: {
                int[] p = lines.getOrDefault((int) d[0], new int[0]);
                int[] v = new int[p.length + 2];
                v[0] = d[0];
                v[1] = p.length;
                System.arraycopy(p, 0, v, 2, p.length);
                answer(13, "11" + "2".repeat(p.length), v);
                return;
            }
            case 0x8E:
                record = u16(d, 0);
                answer(8, "1", record > 0 ? 1 : 0);
                return;
            case 0x8F:
                boot = d[0] == 1;
                answer(9, "1", d[0]);
                return;
            case 0x90:
                name = new String(d, StandardCharsets.UTF_8);
                answer(10, "");
                return;
            case 0x91:
                answer(11, "22", MODEL, 0x0102);
                return;
            case 0x92:
                answer(1, "12", atomizer, resistance);
                return;
            default:
                return;
        }
        // the mode commands and 0x82 answer with the mode now in force
        if (mode == 2)
            answer(2, "2", power);
        else if (mode == 3)
            answer(3, "2", voltage);
        else if (mode == 4)
            answer(4, "1211", unit, temp, tempAtomizer, tempTcr);
        else
            answer(mode, mode == 6 ? "1" : "", custom);
    }

    private void header(byte[] h) {
        long size = u32(h, 0);
        if (size > FLASH) {
            answer(0x20, "11", 3, 1);
            return;
        }
        image = new byte[(int) size];
        got = new boolean[(int) (size + 15) / 16];
        sum = u32(h, 4);
        lastAsked = u16(h, 8) - 1;
        passDone = false;
        answer(0x20, "1", 0);
    }

    private void block(byte[] b) {
        int i = u16(b, 0);
        if (i == dropOnce) {
            dropOnce = -1;
            return;
        }
        blocks++;
        if (got == null || i >= got.length)
            return;
        System.arraycopy(b, 2, image, 16 * i, Math.min(16, image.length - 16 * i));
        got[i] = true;
        passDone |= i == lastAsked;
        if (!passDone)
            return;
        List<Integer> lost = new ArrayList<>();
        for (int k = 0; k < got.length && lost.size() < 100; k++)
            if (!got[k])
                lost.add(k);
        if (lost.isEmpty()) {
            long s = 0;
            for (byte x : image)
                s += x & 0xFF;
            boolean good = (s & 0xFFFFFFFFL) == sum;
            if (good)
                firmware = image;
            answer(0x20, "11", good ? 2 : 3, 2);
            got = null;
        } else if (i == lastAsked) {
            int[] v = new int[lost.size() + 2];
            v[0] = 1;
            v[1] = lost.size();
            for (int k = 0; k < lost.size(); k++)
                v[2 + k] = lost.get(k);
            lastAsked = lost.get(lost.size() - 1);
            answer(0x20, "11" + "2".repeat(lost.size()), v);
        }
    }

    /** Sends an answer frame; widths holds each value's size in bytes, 1 or 2. */
    private void answer(int cmd, String widths, int... values) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(cmd);
        for (int i = 0; i < widths.length(); i++) {
            if (widths.charAt(i) == '2')
                f.write(values[i] >> 8);
            f.write(values[i]);
        }
        byte[] body = f.toByteArray();
        int s = 0;
        for (byte x : body)
            s += x;
        f.reset();
        f.write(0xA5);
        f.write(body.length);
        f.write(body, 0, body.length);
        f.write(s);
        byte[] frame = f.toByteArray();
        for (int off = 0; off < frame.length && gatt != null; off += 20) {
            notify.setValue(Arrays.copyOfRange(frame, off, Math.min(frame.length, off + 20)));
            app.onCharacteristicChanged(gatt, notify);
        }
    }
}
