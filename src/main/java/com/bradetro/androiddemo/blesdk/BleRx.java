/*
 * Holds one RxAndroidBle client and at most one device link. connect() ends any earlier link,
 * opens a new one, turns on notifications for the UUID last given to notifyData(), emits SERVICES
 * and forwards each notification into one shared subject. Any end of the link emits DISCONNECT.
 * The subjects never complete, so subscribers stay attached across reconnects.
 */
package com.bradetro.androiddemo.blesdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleScanResult;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * 蓝牙收发
 * One RxBleClient and at most one connection. The notification and state streams outlive every
 * connection, so StwSDK subscribes to them once; each new connection feeds the same streams.
 */
public class BleRx {
    public enum BleState {
        DISCONNECT,
        SERVICES
    }

    /**
     * init() creates this only while it is null, and getInstance() gives null before init().
     */
    private static BleRx instance;
    private RxBleClient client;
    private UUID notifyUuid;
    private RxBleConnection connection;
    private Subscription connectSub;
    private final Subject<byte[], byte[]> notifyData = PublishSubject.<byte[]>create().toSerialized();
    // Keeps the last state for late subscribers; nothing is emitted before the first connect.
    private final Subject<BleState, BleState> bleState = BehaviorSubject.<BleState>create().toSerialized();

    private BleRx(Context context) {
        client = RxBleClient.create(context);
    }

    public static void init(Context context) {
        if (instance == null)
            instance = new BleRx(context);
    }

    public static BleRx getInstance() {
        return instance;
    }

    /**
     * 通知数据：每次连接都会打开这个特征的通知
     */
    public Observable<byte[]> notifyData(UUID uuid) {
        // Only stored here: connect() reads it when the link comes up, so this must be called
        // before connect().
        notifyUuid = uuid;
        return notifyData;
    }

    public Observable<BleState> bleState() {
        return bleState;
    }

    public Observable<RxBleScanResult> scan() {
        return client.scanBleDevices();
    }

    public void connect(String mac) {
        connect(client.getBleDevice(mac).establishConnection(false));
    }

    /**
     * @param timeout 毫秒; only the link itself must come up in time
     */
    public void connect(String mac, int timeout) {
        // Only the arrival of the connection is timed, because Observable.never() as the per-item
        // selector leaves a live link untimed. A timeout ends the stream with an error, and lost()
        // then emits DISCONNECT.
        connect(client.getBleDevice(mac).establishConnection(false)
                .timeout(() -> Observable.timer(timeout, TimeUnit.MILLISECONDS), c -> Observable.never()));
    }

    private void connect(Observable<RxBleConnection> link) {
        // Ends any earlier link first, so two links never feed the subjects at once.
        disConnect();
        connectSub = link
                .flatMap(c -> {
                    // Set before notifications are ready, so writes may go out before SERVICES is
                    // emitted.
                    connection = c;
                    return c.setupNotification(notifyUuid);
                })
                .doOnNext(n -> bleState.onNext(BleState.SERVICES))
                .flatMap(n -> n)
                .subscribe(notifyData::onNext, e -> lost(), this::lost);
    }

    public void disConnect() {
        if (connectSub != null && !connectSub.isUnsubscribed()) {
            // Unsubscribing raises no error or completion, so lost() is called here. A link that
            // already ended that way is already unsubscribed, so DISCONNECT is not emitted twice.
            connectSub.unsubscribe();
            lost();
        }
    }

    private void lost() {
        connection = null;
        bleState.onNext(BleState.DISCONNECT);
    }

    public Observable<Integer> readRssi() {
        // Read once, so a concurrent lost() cannot null it between the check and the call.
        RxBleConnection c = connection;
        return c == null ? Observable.error(new IllegalStateException("not connected")) : c.readRssi();
    }

    public void write(UUID uuid, byte[] data) {
        // Results and errors are dropped, and with no link nothing is sent.
        RxBleConnection c = connection;
        if (c != null)
            c.writeCharacteristic(uuid, data).subscribe(b -> {
            }, e -> {
            });
    }

    /**
     * Writes without response, for the firmware blocks.
     */
    public void writeDataGatt(UUID uuid, byte[] data) {
        RxBleConnection c = connection;
        if (c != null)
            c.getCharacteristic(uuid).flatMap(ch -> {
                // The write type is set on this characteristic object, and that same object is
                // passed to the write, so the type takes effect.
                ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                return c.writeCharacteristic(ch, data);
            }).subscribe(b -> {
            }, e -> {
            });
    }
}
