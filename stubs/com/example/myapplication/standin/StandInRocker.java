/*
 * Stand-in for the Bluetooth LE rocker, a device that is not rebuilt here. It works on Robolectric's
 * Bluetooth shadows: it sets up the phone (Bluetooth LE present and on), advertises while in range,
 * accepts the app's connection, offers one service with one characteristic that is written and
 * notifies, and answers each command frame from its own state (power, swing mode, timer, music).
 */
package com.example.myapplication.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.example.myapplication.bean;
import com.example.myapplication.head;
import com.example.myapplication.util.ClsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInRocker {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_MILLIS = 100;
    private static final short[] SWINGS = {bean.SEND_PLAY_SWING_OFF, bean.SEND_PLAY_SWING_ONE, bean.SEND_PLAY_SWING_TWO,
            bean.SEND_PLAY_SWING_THREE, bean.SEND_PLAY_SWING_FOUR, bean.SEND_PLAY_SWING_FIVE};
    private static final short[] TIMERS = {bean.SEND_PLAY_TIMING_OFF, bean.SEND_PLAY_TIMING_ONE,
            bean.SEND_PLAY_TIMING_TWO, bean.SEND_PLAY_TIMING_THREE};

    /** The rocker's state: power, swing mode 0-5, timer 0-3, music playing. */
    public boolean power;
    public int swing;
    public int timer;
    public boolean music;
    /** Every command id it received, in order. */
    public final List<Short> received = new ArrayList<>();
    /** When set, it answers each write with a GATT error and does not act on it. */
    public boolean refuseWrites;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private boolean inRange = true;
    private BluetoothGatt link;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback app;

    public StandInRocker(Application application) {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(advertise);
    }

    /** Drops the link, staying in range. */
    public void drop() {
        if (link != null) {
            shadowOf(link).notifyDisconnection(ADDRESS);
        }
    }

    /** Goes out of range: the link drops, scans no longer find it and connections never come up. */
    public void away() {
        inRange = false;
        drop();
    }

    public void near() {
        inRange = true;
    }

    /** Its own music state, as when its music is paused or played on the rocker itself. */
    public void musicPaused() {
        music = false;
        send(bean.SEND_PAUSE_BLUEBOOTH_MUSICE, 0, power ? 1 : 0, 0);
    }

    public void musicPlaying() {
        music = power;
        send(bean.SEND_PLAY_BLUEBOOTH_MUSICE, 0, music ? 1 : 0, 0);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (inRange && adapter.isEnabled()) {
                // Every registered scan callback gets this result as an all-matches hit with a
                // fixed RSSI of -50, whatever filters or settings the scan was started with,
                // unlike Android, which applies a scan's filters and reports the measured signal
                // strength.
                ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, ADVERTISING_MILLIS);
        }
    };

    private void accept(BluetoothGatt gatt) {
        // Out of range, the connection attempt gets no callback at all, unlike Android, where a
        // direct connectGatt that never reaches the device ends after a timeout with a
        // disconnected state and an error status.
        if (!inRange) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(relay);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        link = gatt;
        shadow.notifyConnection(ADDRESS);
    }

    /** Sits between the shadow and the app's callback: sees each write, and hands each call on later, as a real stack does. */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == link) {
                link = null;
            }
            // The app's callbacks run on the main looper here, unlike Android, which by default
            // calls a BluetoothGattCallback on a Binder thread.
            handler.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
            byte[] frame = written.getValue().clone();
            handler.post(() -> app.onCharacteristicWrite(gatt, written,
                    refuseWrites ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : status));
            if (!refuseWrites) {
                answer(frame);
            }
        }
    };

    private void answer(byte[] frame) {
        if (frame.length < 10 || head.checksum(frame) != frame[frame.length - 1]) {
            return;
        }
        short command = ClsUtils.getShort(new byte[]{frame[6], frame[5]});
        received.add(command);
        int swingMode = indexOf(SWINGS, command);
        int timerMode = indexOf(TIMERS, command);
        if (command == bean.SEND_REQUEST_DEFAULt_CONFIGS) {
            int state = (power ? 1 : 0) | (timer > 0 ? 1 << timer : 0) | (swing > 0 && swing < 5 ? 1 << (swing + 3) : 0);
            send(command, 0, state, (swing == 5 ? 1 : 0) | (music ? 2 : 0));
        } else if (command == bean.SEND_PLAY_SHUT_DOWN) {
            power = !power;
            if (!power) {
                swing = 0;
                timer = 0;
                music = false;
            }
            send(command, 0, power ? 1 : 0, 0);
        } else if (command == bean.SEND_PLAY_SHUT_APP) {
            send(command, 0, power ? 1 : 0, 0);
        } else if (!power) {
            send(command, 1, 0, 0);
        } else if (command == bean.SEND_PLAY_BLUEBOOTH_MUSICE) {
            music = !music;
            send(command, 0, music ? 1 : 0, 0);
        } else if (command == bean.SEND_NEXT_BLUEBOOTH_MUSICE) {
            send(command, music ? 0 : 1, music ? 1 : 0, 0);
        } else if (swingMode >= 0) {
            swing = swingMode;
            send(command, 0, swing > 0 ? 1 : 0, 0);
        } else if (timerMode >= 0) {
            timer = timerMode;
            send(command, 0, timer > 0 ? 1 : 0, 0);
        }
    }

    private static int indexOf(short[] commands, short command) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] == command) {
                return i;
            }
        }
        return -1;
    }

    /** Notifies the app, over the link if there is one, with a reply frame. */
    private void send(short command, int result, int state, int more) {
        BluetoothGatt gatt = link;
        BluetoothGattCharacteristic notifying = characteristic;
        if (gatt == null) {
            return;
        }
        head reply = new head();
        reply.init();
        reply.setCommandID(command);
        byte[] frame = reply.getContent();
        frame[7] = (byte) result;
        frame[8] = (byte) state;
        frame[9] = (byte) more;
        reply.setChecksum();
        handler.post(() -> {
            notifying.setValue(frame);
            app.onCharacteristicChanged(gatt, notifying, frame);
        });
    }
}
