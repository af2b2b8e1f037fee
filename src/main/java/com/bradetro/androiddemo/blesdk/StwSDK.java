/*
 * Wraps a BLE device connection for Android, passing commands, data parsing and firmware updates
 * through a native library loaded once when the class loads. init builds the singleton, which
 * subscribes to notifications on UUID_NOTIFY and feeds each payload, with the shared stwBean, to
 * native_sdata. Most command methods first run a DataCheck guard, which can throw BleException,
 * and then call a native method. Firmware updates hand the image to the native side, then send
 * packets to the C2 characteristic on worker threads in 25 ms steps, reporting through
 * OnUpdataLisener. Configs parsed from JSON are picked by device version to set the image size.
 */
package com.bradetro.androiddemo.blesdk;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.bradetro.androiddemo.blesdk.exception.BleException;
import com.bradetro.androiddemo.blesdk.exception.DataCheck;
import com.polidea.rxandroidble.RxBleScanResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * sendingBin and sendingLostBin are the run flags of the two firmware sending loops; updataCancel
 * and a DISCONNECT state clear them, and each loop checks its flag before every packet.
 */
@SuppressWarnings("unused")
public class StwSDK {
    /**
     * Characteristic for plain commands sent by write(byte[]).
     */
    private static final UUID UUID_WRITE = UUID.fromString("19575ba0-b20d-11e1-b0a5-0002a5d5c51b");
    private static final UUID UUID_NOTIFY = UUID.fromString("aed04e80-afc9-11e1-a484-0002a5d5c51b");
    /**
     * C1 and C2 are chosen by write(int, byte[]); both firmware loops write their packets to C2.
     */
    private static final UUID UUID_C1 = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID UUID_C2 = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    //数据解析
    private StwBean stwBean;
    //数据接收
    private List<Emitter<StwBean>> bleDataEmitters;
    //数据检测
    private DataCheck dataCheck;
    private Context context;
    /**
     * Set once by init and returned by getInstance.
     */
    private static StwSDK instance;
    //固件更新(二进制)
    private StwUpdata stwUpdata;
    private volatile boolean sendingBin = false;
    private volatile boolean sendingLostBin = false;
    private OnUpdataLisener onUpdataLisener;
    /**
     * Last percent passed to onUpdata, kept so the same value is not reported twice.
     */
    private int progress = 0;
    private List<BleConfig> bleConfigs;
    /**
     * Config chosen by setBleConfig; startBin reads its image size on every pass, so it must be
     * set before a send starts.
     */
    private BleConfig bleConfig;
    private Subscription stateSub;

    static {
        // Runs when the class loads, before any native method can be called.
        System.loadLibrary("StwSDK");
    }

    private StwSDK(Context context) {
        this.context = context;
        start();
    }

    /**
     * Only the first call initializes BleRx and builds the instance; later calls do nothing, even
     * with another Context.
     */
    public static void init(Context context) {
        if (instance == null) {
            BleRx.init(context);
            instance = new StwSDK(context);
        }
    }

    public static StwSDK getInstance() {
        // Requires init to have run first, because locking on a null instance throws
        // NullPointerException.
        synchronized (instance) {
            return instance;
        }
    }

    /**
     * 修改 BLE_CONFIG（File）
     *
     * @param file 配置文件
     */
    public void setConfig(File file) {
        // getBytes throws when the file can't be read. The bytes are decoded with the platform
        // default charset.
        setConfig(new String(getBytes(file)));
    }

    /**
     * 修改 BLE_CONFIG （String）
     *
     * @param config 配置文件
     */
    public void setConfig(String config) {
        // Replaces the whole config list with the parsed JSON array, then marks DataCheck as
        // initialized.
        bleConfigs = JSON.parseArray(config, BleConfig.class);
        dataCheck.setInit(true);
    }

    /**
     * 按设备版本选择配置
     */
    private void setBleConfig(int version) {
        // There is no break, so when several configs share a device name the last match wins; with
        // no match, nothing changes.
        for (BleConfig bleConfig : bleConfigs) {
            if (bleConfig.getDeviceName() == version) {
                this.bleConfig = bleConfig;
                // The same image size is pushed to StwUpdata, DataCheck's config and the native
                // side, so all three agree.
                stwUpdata.setBinSize(bleConfig.getOADBinFileSize());
                dataCheck.setBleConfig(bleConfig);
                native_set_binsize(bleConfig.getOADBinFileSize());
            }
        }
    }

    private void start() {
        bleConfigs = new ArrayList<>();
        bleDataEmitters = new ArrayList<>();
        stwBean = new StwBean();
        stwUpdata = new StwUpdata();
        dataCheck = new DataCheck();
        // Native state is set up before the notification subscription starts feeding data into
        // native_sdata.
        native_init();
        //数据模块
        BleRx.getInstance()
                .notifyData(UUID_NOTIFY)
                .subscribe(s -> native_sdata(s, stwBean));
    }

    /**
     * 更新固件
     *
     * @param file              文件
     */
    public void updata(File file, OnUpdataLisener callback) throws BleException {
        // The guard throws before any data reaches native code, and the listener is stored only
        // after native_updata returns, so a throw leaves the previous listener in place.
        dataCheck.oad();
        native_updata(stwUpdata.updata(file));
        this.onUpdataLisener = callback;
    }

    /**
     * 更新固件
     *
     * @param file              文件
     */
    public void updata(byte[] file, OnUpdataLisener callback) throws BleException {
        dataCheck.oad();
        native_updata(stwUpdata.updata(file));
        this.onUpdataLisener = callback;
    }

    /**
     * 固件更新取消
     */
    public void updataCancel() {
        // Clears both loop flags so running threads stop before their next packet, then tells the
        // native side to cancel.
        sendingBin = false;
        sendingLostBin = false;
        native_cancel();
    }

    /**
     * Both result callbacks are skipped when no listener has been set.
     */
    private void updataError(int code) {
        if (onUpdataLisener != null)
            onUpdataLisener.onFile(code);
    }

    private void updataSuccess() {
        if (onUpdataLisener != null)
            onUpdataLisener.onSuccess();
    }

    private void startBin() {
        new Thread(() -> {
            progress = 0;
            sendingBin = true;
            // Runs one pass per 16 units of OADBinFileSize, using integer division; for example
            // 3200 gives 200 passes, and a size below 16 sends nothing.
            for (int i = 0; i < bleConfig.getOADBinFileSize() / 16; i++) {
                if (onUpdataLisener != null) {
                    // The percent is rounded, and the listener fires only when the value changes.
                    // With 200 passes, i=1 gives 1 and i=2 gives 1.
                    if (progress != (int) (100.0 * i / (bleConfig.getOADBinFileSize() / 16) + 0.5)) {
                        progress = (int) (100.0 * i / (bleConfig.getOADBinFileSize() / 16) + 0.5);
                        onUpdataLisener.onUpdata(progress);
                    }
                }
                // The flag is checked after the progress report, so a stop still reports the
                // current percent but writes no further packet.
                if (!sendingBin) return;
                // Every sequential pass asks native_getbin for index -1, unlike startLostBin,
                // which passes the listed indexes.
                BleRx.getInstance().writeDataGatt(UUID_C2, native_getbin(-1));
                try {
                    Thread.sleep(25);
                } catch (Exception e) {
                }
            }
            // Clearing the flag after the last pass marks the loop as finished.
            sendingBin = false;
        }).start();
    }

    /**
     * Resends only the listed indexes to C2, at the same 25 ms spacing, until the list ends or
     * sendingLostBin is cleared.
     */
    private void startLostBin(int[] lostIndexes) {
        new Thread(() -> {
            sendingLostBin = true;
            for (int i = 0; i < lostIndexes.length; i++) {
                if (!sendingLostBin) return;
                BleRx.getInstance().writeDataGatt(UUID_C2, native_getbin(lostIndexes[i]));
                try {
                    Thread.sleep(25);
                } catch (Exception e) {
                }
            }
            sendingLostBin = false;
        }).start();
    }

    /**
     * 设备事件返回
     */
    public Observable<StwBean> bleData() {
        // Each subscriber adds its own emitter to the shared list and removes it on unsubscribe;
        // events are buffered and delivered on the main thread.
        return Observable.create((Action1<Emitter<StwBean>>) emitter -> {
            emitter.setCancellation(() -> bleDataEmitters.remove(emitter));
            bleDataEmitters.add(emitter);
        }, Emitter.BackpressureMode.BUFFER)
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void sendBleData() {
        // Pushes the same shared stwBean object to every current subscriber.
        for (Emitter<StwBean> monitorEmitter : bleDataEmitters) {
            monitorEmitter.onNext(stwBean);
        }
    }

    /**
     * 获取数据
     */
    public StwBean getStwBean() {
        return stwBean;
    }

    /**
     * 蓝牙连接
     */
    public void connect(String mac) {
        BleRx.getInstance().connect(mac);
        // Drops the previous state subscription first, so only one handler reacts to state
        // changes.
        if (stateSub != null)
            if (!stateSub.isUnsubscribed()) stateSub.unsubscribe();
        stateSub = BleRx.getInstance().bleState().subscribe(s -> {
            switch (s) {
                case DISCONNECT:
                    // A disconnect stops both firmware loops at their next flag check.
                    sendingBin = false;
                    sendingLostBin = false;
                    break;
                case SERVICES:
                    // Waits one second after services are found, then requests device data; any
                    // exception from that request is dropped.
                    Observable.timer(1, TimeUnit.SECONDS).subscribe(a -> {
                        try {
                            getDeviceData();
                        } catch (Exception e) {

                        }
                    });
                    break;
            }
        });
    }

    /**
     * 蓝牙连接
     */
    public void connect(String mac, int timeout) {
        // Same as connect(String), except that the timeout is passed on to BleRx.
        BleRx.getInstance().connect(mac, timeout);
        if (stateSub != null)
            if (!stateSub.isUnsubscribed()) stateSub.unsubscribe();
        stateSub = BleRx.getInstance().bleState().subscribe(s -> {
            switch (s) {
                case DISCONNECT:
                    sendingBin = false;
                    sendingLostBin = false;
                    break;
                case SERVICES:
                    Observable.timer(1, TimeUnit.SECONDS).subscribe(a -> {
                        try {
                            getDeviceData();
                        } catch (Exception e) {

                        }
                    });
                    break;
            }
        });
    }

    public void disConnect() {
        BleRx.getInstance().disConnect();
    }

    public Observable<BleRx.BleState> bleState() {
        return BleRx.getInstance().bleState();
    }

    public Observable<Integer> readRssi() {
        return BleRx.getInstance().readRssi();
    }

    private void write(byte[] data) {
        BleRx.getInstance().write(UUID_WRITE, data);
    }

    private void write(int c, byte[] data) {
        // A value of 1 selects C1; any other value selects C2.
        BleRx.getInstance().write(c == 1 ? UUID_C1 : UUID_C2, data);
    }

    /**
     * 扫描
     */
    public Observable<RxBleScanResult> scan() {
        // Keeps only the scan results whose scan record native_stw accepts.
        return BleRx.getInstance()
                .scan()
                .filter(d -> native_stw(d.getScanRecord()));
    }

    /**
     * 获取电量
     */
    public void getBattery() throws BleException {
        dataCheck.battery();
        native_find_battery();
    }

    /**
     * 获取工作模式（当前）
     */
    public void getWorkMode() {
        native_find_workmode();
    }

    /**
     * 功率
     */
    public void setModePower(int power) throws BleException {
        dataCheck.power(power);
        native_set_power(power);
    }

    /**
     * 电压
     */
    public void setModeVoltage(int v) throws BleException {
        dataCheck.voltage(v);
        native_set_voltage(v);
    }

    /**
     * 温度
     */
    public void setModeTemp(TemperatureUnit unit, int temp, Atomizer atomizer, boolean tcr) throws BleException {
        dataCheck.temp(unit, temp, atomizer);
        // The enums are sent as their int codes, and tcr as 1 or 0.
        native_set_temp(unit.getValue(), temp, atomizer.getValue(), tcr ? 1 : 0);
    }

    /**
     * 旁路
     */
    public void setModeByPass() throws BleException {
        dataCheck.bypass();
        native_set_bypass();
    }

    /**
     * 自定义
     *
     * @param index 索引
     */
    public void setModeCustom(int index) throws BleException {
        dataCheck.custom(index);
        native_set_custom(index);
    }

    /**
     * 获取设备TCR
     *
     * @param atomizer 雾化芯通道
     */
    public void getTcr(Atomizer atomizer) {
        native_find_tcr(atomizer.getValue());
    }

    /**
     * 设置TCR
     *
     * @param atomizer   雾化芯通道
     */
    public void setTcr(Atomizer atomizer, boolean isHighTemp, int yz, int power) throws BleException {
        dataCheck.setTcr();
        // isHighTemp is sent as 1 or 0.
        native_set_tcr(atomizer.getValue(), isHighTemp ? 1 : 0, yz, power);
    }

    /**
     * 同步时间
     */
    public void setTime() {
        native_set_time();
    }

    /**
     * 获取当前雾化芯
     */
    public void getAtomizer() {
        native_find_atomizer();
    }

    /**
     * 设置APP状态
     */
    public void setAppState() {
        // Always sends state 1.
        native_set_appstate(1);
    }

    public void setLineData(int channel, int[] yz) throws BleException {
        dataCheck.lineData(channel, yz);
        native_set_linedata(channel, yz);
    }

    /**
     * 开机开启
     */
    public void setBoot(boolean isBoot) throws BleException {
        dataCheck.boot();
        native_set_boot(isBoot ? 1 : 0);
    }

    /**
     * 设置名字
     */
    public void setName(String name) throws BleException {
        dataCheck.name(name);
        native_set_name(name);
    }

    /**
     * 设置计数
     */
    public void setRecord(int count) throws BleException {
        dataCheck.record(count);
        native_set_record(count);
    }

    /**
     * 获取设备基本信息
     */
    public void getDeviceData() throws BleException {
        // Also called by connect one second after the SERVICES state.
        native_find_devicedata();
    }

    public void getLineData(int line) {
        native_find_linedata(line);
    }

    private native void native_find_battery();

    private native void native_find_workmode();

    private native void native_set_power(int power);

    private native void native_set_voltage(int voltage);

    private native void native_set_temp(int unit, int temp, int atomizer, int tcr);

    private native void native_set_bypass();

    private native void native_set_custom(int mode);

    private native void native_find_tcr(int atomizer);

    private native void native_set_tcr(int atomizer, int highTemp, int yz, int power);

    private native void native_set_time();

    private native void native_set_appstate(int state);

    private native void native_set_linedata(int channel, int[] data);

    private native void native_set_record(int count);

    private native void native_set_boot(int b);

    private native void native_set_name(String name);

    private native void native_find_devicedata();

    private native void native_sdata(byte[] b, StwBean stw);

    private native void native_init();

    private native void native_find_linedata(int channel);

    private native void native_find_atomizer();

    private native void native_set_atomizer(int atomizer, int w);

    private native void native_find_boot();

    private native boolean native_stw(byte[] data);

    private native void native_updata(byte[] image);

    private native void native_cancel();

    private native byte[] native_getbin(int index);

    private native void native_set_binsize(int binsize);

    public byte[] getBytes(File file) {
        // Throws a RuntimeException, caused by the IOException, if the file is missing or a read
        // fails. Data is read in 1000-byte chunks.
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public interface OnUpdataLisener {
        /**
         * 系统错误
         */
        void onFile(int error);

        /**
         * 更新中
         */
        void onUpdata(int progress);

        /**
         * 更新成功
         */
        void onSuccess();
    }
}
