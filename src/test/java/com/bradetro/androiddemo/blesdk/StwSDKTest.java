/*
 * Drives StwSDK against StandInDevice over Robolectric's Bluetooth shadows, and checks both what
 * the SDK reports and what the device recorded. setUp gives each test a fresh SDK with the sample
 * config and one device at MAC. It also adds subscriptions that collect every command type and
 * link state. answer() sends a call and waits for a new event of the expected type, and refusals
 * are checked through DataCheckTest.refused with the SDK's error codes.
 */
package com.bradetro.androiddemo.blesdk;

import static com.bradetro.androiddemo.blesdk.exception.DataCheckTest.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class StwSDKTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * These lists are filled from delivery threads while Host.await reads them, hence
     * copy-on-write.
     */
    private final List<CommandType> types = new CopyOnWriteArrayList<>();
    private final List<BleRx.BleState> states = new CopyOnWriteArrayList<>();
    private StwSDK sdk;
    private StandInDevice device;

    /**
     * Lets lambdas that throw checked exceptions be passed to answer().
     */
    interface Call {
        void run() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        StwSDK.init(Host.prepare());
        sdk = StwSDK.getInstance();
        sdk.setConfig(new File("sample/ble_config.json"));
        device = new StandInDevice(MAC, StandInDevice.RECORD);
        // Subscribed once per test; the subjects outlive each link, so these lists see every
        // reconnect too.
        sdk.bleData().subscribe(b -> types.add(b.getCommandType()));
        sdk.bleState().subscribe(states::add);
    }

    @After
    public void tearDown() {
        sdk.disConnect();
        device.close();
    }

    private void connect() throws Exception {
        sdk.connect(MAC);
        Host.await(() -> types.contains(CommandType.VERSION));
    }

    /** Runs the call and waits for the next answer of that type. */
    private StwBean answer(CommandType type, Call call) throws Exception {
        // Counting first keeps an earlier answer of the same type from ending the wait. For
        // example, with one POWER already seen, the wait needs a second one.
        int n = Collections.frequency(types, type);
        call.run();
        Host.await(() -> Collections.frequency(types, type) > n);
        return sdk.getStwBean();
    }

    @Test
    public void scanGivesOnlyThisDeviceKind() throws Exception {
        StandInDevice other = new StandInDevice("66:55:44:33:22:11", new byte[]{2, 1, 6, 5, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        List<String> found = new CopyOnWriteArrayList<>(), heard = new CopyOnWriteArrayList<>();
        Subscription all = BleRx.getInstance().scan().subscribe(r -> heard.add(r.getBleDevice().getMacAddress()));
        Subscription ours = sdk.scan().subscribe(r -> found.add(r.getBleDevice().getMacAddress()));
        // Waiting until the unfiltered scan has heard the other device shows the filtered scan had
        // its chance to report it.
        Host.await(() -> found.contains(MAC) && heard.contains(other.mac));
        assertFalse(found.contains(other.mac));
        ours.unsubscribe();
        all.unsubscribe();
        other.close();
    }

    @Test
    public void connectAsksDeviceInfoAndEveryLinkEnds() throws Exception {
        connect();
        // SERVICES comes first because the fresh BleRx has no state yet, and the disConnect inside
        // the first connect finds no earlier link to end.
        assertEquals(BleRx.BleState.SERVICES, states.get(0));
        device.drop();
        Host.await(() -> states.contains(BleRx.BleState.DISCONNECT));
        // notifications, subscribed once at start, come again on a new link
        types.clear();
        states.clear();
        // The lists were cleared, so this connect waits for a fresh VERSION from the new link.
        connect();
        sdk.disConnect();
        Host.await(() -> states.get(states.size() - 1) == BleRx.BleState.DISCONNECT);
    }

    @Test
    public void connectTimeoutEndsInDisconnect() throws Exception {
        // No device answers at this MAC, so the 300 ms timeout ends the attempt without SERVICES.
        sdk.connect("00:00:00:00:00:01", 300);
        Host.await(() -> states.contains(BleRx.BleState.DISCONNECT));
        assertFalse(states.contains(BleRx.BleState.SERVICES));
    }

    @Test
    public void readRssi() throws Exception {
        connect();
        assertEquals(device.rssi, (int) sdk.readRssi().timeout(5, TimeUnit.SECONDS).toBlocking().first());
    }

    @Test
    public void deviceInfoPicksItsConfig() throws Exception {
        // setConfig wraps the missing file's FileNotFoundException in a RuntimeException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> sdk.setConfig(new File("sample/none.json")));
        assertTrue(e.getCause() instanceof FileNotFoundException);
        // Before any connect no device config is in force, which gives the same 119 that DataCheck
        // gives with no config set.
        refused(119, () -> sdk.setModePower(100));
        connect();
        // The device info answer on connect fills the model and firmware version in the bean.
        assertEquals(StandInDevice.MODEL, sdk.getStwBean().getDeviceVersion());
        assertEquals(0x0102, sdk.getStwBean().getSoftVersion());
        assertEquals(100, answer(CommandType.POWER, () -> sdk.setModePower(100)).getPower());
    }

    @Test
    public void battery() throws Exception {
        connect();
        StwBean b = answer(CommandType.BATTERY_DETAIL, sdk::getBattery);
        // BATTERY arrives before BATTERY_DETAIL, so it is already there.
        assertTrue(types.contains(CommandType.BATTERY));
        assertEquals(device.battery, b.getBattery());
        assertEquals(2, b.getBatteryNum());
        assertArrayEquals(new int[]{4100, 4080, 0}, b.getBatteryVoltage());
        assertEquals(1, b.getBatteryState());
        assertEquals(5000, b.getBatteryChangingVoltage());
        assertEquals(1000, b.getBatteryChangingCurrent());
    }

    @Test
    public void modesAndWorkMode() throws Exception {
        connect();
        // getWorkMode answers with the mode in force: power 400, as the device starts.
        assertEquals(400, answer(CommandType.POWER, sdk::getWorkMode).getPower());
        assertEquals(550, answer(CommandType.POWER, () -> sdk.setModePower(550)).getPower());
        assertEquals(550, device.power);
        assertEquals(420, answer(CommandType.VOLTAGE, () -> sdk.setModeVoltage(420)).getVoltage());
        assertEquals(420, device.voltage);
        StwBean t = answer(CommandType.TEMPERATURE, () -> sdk.setModeTemp(TemperatureUnit.Fahrenheit, 450, Atomizer.Ss, true));
        assertEquals(TemperatureUnit.Fahrenheit, t.getTemperatureUnit());
        assertEquals(450, t.getTemperature());
        assertEquals(Atomizer.Ss, t.getAtomizerType());
        assertTrue(t.isAtomizerTcr());
        assertEquals(450, device.temp);
        // For bypass, only the device's recorded mode is checked.
        answer(CommandType.BYPASS, sdk::setModeByPass);
        assertEquals(5, device.mode);
        assertEquals(3, answer(CommandType.CUSTOM, () -> sdk.setModeCustom(3)).getLineNum());
        assertEquals(3, answer(CommandType.CUSTOM, sdk::getWorkMode).getLineNum());
    }

    @Test
    public void refusedPowerReachesNothing() throws Exception {
        connect();
        // 2001 is refused with the range code 16. The following getWorkMode still reports 400,
        // showing nothing reached the device.
        refused(16, () -> sdk.setModePower(2001));
        assertEquals(400, answer(CommandType.POWER, sdk::getWorkMode).getPower());
    }

    @Test
    public void atomizer() throws Exception {
        connect();
        StwBean b = answer(CommandType.ATOMIZER, sdk::getAtomizer);
        assertEquals(Atomizer.Ss, b.getAtomizerType());
        assertEquals(150, b.getAtomizerResistance());
    }

    @Test
    public void tcrSetAndGet() throws Exception {
        connect();
        answer(CommandType.TCR, () -> sdk.setTcr(Atomizer.Ti, true, 120, 300));
        // The device keys TCR by atomizer code, 2 here for Ti, holding the on flag, rate and
        // power.
        assertArrayEquals(new int[]{1, 120, 300}, device.tcr.get(2));
        StwBean b = answer(CommandType.TCR, () -> sdk.getTcr(Atomizer.Ti));
        assertEquals(Atomizer.Ti, b.getAtomizerType());
        assertTrue(b.isAtomizerTcr());
        assertEquals(120, b.getAtomizerRate());
        assertEquals(300, b.getAtomizerPower());
    }

    @Test
    public void lineDataSetAndGet() throws Exception {
        connect();
        int[] curve = new int[21];
        // The curve has 21 points, from 300 to 500 in steps of 10.
        for (int i = 0; i < curve.length; i++)
            curve[i] = 300 + 10 * i;
        answer(CommandType.LINE_DATA, () -> sdk.setLineData(2, curve));
        assertArrayEquals(curve, device.lines.get(2));
        StwBean b = answer(CommandType.LINE_DATA, () -> sdk.getLineData(2));
        assertEquals(2, b.getLineNum());
        assertArrayEquals(curve, b.getLineData());
    }

    @Test
    public void settings() throws Exception {
        connect();
        assertTrue(answer(CommandType.BOOT, () -> sdk.setBoot(true)).isBoot());
        assertTrue(device.boot);
        // A non-ASCII name checks that the name arrives intact when its bytes are read as UTF-8.
        answer(CommandType.NAME, () -> sdk.setName("Mod 七"));
        assertEquals("Mod 七", device.name);
        assertTrue(answer(CommandType.SMOKE, () -> sdk.setRecord(300)).isSmoke());
        assertEquals(300, device.record);
        sdk.setTime();
        sdk.setAppState();
        // setTime and setAppState raise no answer event, so the device's fields are polled
        // instead.
        Host.await(() -> device.clock != 0 && device.appState == 1);
        assertEquals(System.currentTimeMillis() / 1000, device.clock, 5);
    }

    private static class Listener implements StwSDK.OnUpdataLisener {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        /**
         * -1 means onFile was never called.
         */
        volatile int error = -1;
        volatile boolean success;

        public void onFile(int e) {
            error = e;
        }

        public void onUpdata(int p) {
            progress.add(p);
        }

        public void onSuccess() {
            success = true;
        }
    }

    @Test
    public void updateSendsEveryBlockAgainWhenLost() throws Exception {
        connect();
        // 512 bytes make 32 blocks of 16, and the fixed seed keeps the image the same on every
        // run.
        byte[] image = new byte[512];
        new Random(7).nextBytes(image);
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), image);
        // The device discards block 9 once without counting it, so 32 counted blocks means 31 on
        // the first pass plus block 9 sent again.
        device.dropOnce = 9;
        Listener l = new Listener();
        sdk.updata(file, l);
        Host.await(() -> l.success);
        assertArrayEquals(image, device.firmware);
        assertEquals(32, device.blocks);
        assertTrue(l.progress.size() > 10);
        assertEquals(-1, l.error);
    }

    @Test
    public void updateRefusedOrCancelled() throws Exception {
        connect();
        Listener l = new Listener();
        // One byte over the device's flash is refused in its header answer, which reaches the
        // listener as onFile(1).
        sdk.updata(new byte[StandInDevice.FLASH + 1], l);
        Host.await(() -> l.error == 1);
        sdk.updata(new byte[100], l);
        Host.await(() -> device.blocks > 5);
        sdk.updataCancel();
        // The pause lets writes already in flight land before the count is taken; after that the
        // count must stay still.
        Thread.sleep(100);
        int sent = device.blocks;
        Thread.sleep(300);
        assertEquals(sent, device.blocks);
        assertFalse(l.success);
        // A config naming only the model is taken up by the next device info answer, and it makes
        // updata refuse with code 36.
        sdk.setConfig("[{\"DeviceName\": 1001}]");
        answer(CommandType.VERSION, sdk::getDeviceData);
        refused(36, () -> sdk.updata(new byte[100], l));
    }
}
