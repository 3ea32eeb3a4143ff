/*
 * Wraps one Bluetooth LE scan and one GATT link behind a singleton. initBle must run first to
 * capture the adapter; startDiscoveryDevice then reports devices until its timeout, and
 * connectBleDevice opens a link, discovers the service, picks the write and read characteristics
 * and turns on notifications. System callbacks are re-posted to a main-thread handler and dropped
 * unless they belong to the current gatt, so all state changes and listener calls happen on the
 * main thread. Delayed runnables bound the scan, the connect and each write.
 */
package com.example.myapplication.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.UUID;

//蓝牙BLE管理：扫描、连接、收发消息。所有回调都在主线程
public class BLEManager {

    /**
     * Written with ENABLE_NOTIFICATION_VALUE, this descriptor makes the peripheral push changes of
     * the read characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BLEManager instance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private BluetoothAdapter bluetoothAdapter;

    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * True from a successful startDiscoveryDevice until stopDiscoveryDevice; scan results posted
     * after that point are dropped.
     */
    private boolean isDiscovery = false;
    private OnDeviceSearchListener onDeviceSearchListener;

    /**
     * Identity of the current link: postForLink compares every callback against it, so clearing it
     * silences the old link.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice curConnDevice;
    /**
     * Set only when the state becomes connected; on a drop it decides between onDisConnectSuccess
     * and onConnectFailure.
     */
    private boolean isConnected = false;
    private String serviceUUID;
    private String writeUUID;
    private String readUUID;
    private BluetoothGattCharacteristic writeCharacteristic;
    private OnBleConnectListener onBleConnectListener;
    /**
     * The one write awaiting confirmation, or null when none is pending, in which case
     * onCharacteristicWrite ignores the confirmation.
     */
    private byte[] sendingMessage;

    public static synchronized BLEManager getInstance() {
        if (instance == null) {
            instance = new BLEManager();
        }
        return instance;
    }

    //初始化，手机不支持BLE时返回false
    public boolean initBle(Context context) {
        mContext = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Both an adapter and the LE system feature are required; without a BluetoothManager the
        // adapter stays null and isEnable is always false.
        return bluetoothAdapter != null
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    //打开蓝牙：isFast直接打开，否则请求系统打开
    public void openBluetooth(Context context, boolean isFast) {
        if (isEnable()) {
            return;
        }
        if (isFast) {
            bluetoothAdapter.enable();
        } else {
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    //开始扫描，scanTime毫秒后停止并回调onDiscoveryOutTime；无法扫描时返回false
    public boolean startDiscoveryDevice(OnDeviceSearchListener listener, long scanTime) {
        // From API level S, scanning also needs the BLUETOOTH_SCAN grant; without it, or with the
        // radio off, nothing starts and the caller gets false.
        if (!isEnable() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // Stopping first cancels an earlier scan and its timeout, so only one scan and one timeout
        // exist at a time.
        stopDiscoveryDevice();
        onDeviceSearchListener = listener;
        bluetoothLeScanner = scanner;
        isDiscovery = true;
        scanner.startScan(scanCallback);
        // When the timeout fires, the scan is stopped before the listener hears
        // onDiscoveryOutTime.
        mHandler.postDelayed(scanOutTimeRunnable, scanTime);
        return true;
    }

    public boolean isDiscovery() {
        return isDiscovery;
    }

    public void stopDiscoveryDevice() {
        mHandler.removeCallbacks(scanOutTimeRunnable);
        // stopScan is only called for a running scan while the adapter is still on; the flag is
        // cleared either way.
        if (isDiscovery && isEnable()) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
        isDiscovery = false;
    }

    private final Runnable scanOutTimeRunnable = () -> {
        stopDiscoveryDevice();
        onDeviceSearchListener.onDiscoveryOutTime();
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Results arrive off the main thread; the flag is checked again on the main thread, so
            // a result queued before stopDiscoveryDevice is not reported after it.
            mHandler.post(() -> {
                if (isDiscovery) {
                    onDeviceSearchListener.onDeviceFound(device);
                }
            });
        }
    };

    //连接设备，找到服务和读写特征值（UUID包含给定字符串即可），打开通知
    public void connectBleDevice(Context context, BluetoothDevice device, long outTime, String serviceUUID,
                                 String writeUUID, String readUUID, OnBleConnectListener listener) {
        // These strings are later matched as lower-cased substrings of the discovered UUIDs, so a
        // fragment of a UUID is enough.
        this.serviceUUID = serviceUUID;
        this.writeUUID = writeUUID;
        this.readUUID = readUUID;
        onBleConnectListener = listener;
        curConnDevice = device;
        isConnected = false;
        mBluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
        // If no connected state arrives within outTime, connectOutTimeRunnable closes the gatt and
        // reports onConnectFailure with status -1.
        mHandler.postDelayed(connectOutTimeRunnable, outTime);
        listener.onConnecting(mBluetoothGatt, device);
    }

    private final Runnable connectOutTimeRunnable = () -> {
        // The gatt is saved before disConnectDevice clears the field, so the failure report can
        // still pass it.
        BluetoothGatt gatt = mBluetoothGatt;
        disConnectDevice();
        onBleConnectListener.onConnectFailure(gatt, curConnDevice, "connect time out", -1);
    };

    //发送消息，未连接时返回false；outTime毫秒内未确认则回调onWriteFailure
    public boolean sendMessage(byte[] message, long outTime) {
        // Writes need a connected state and a write characteristic, which is set only after
        // service discovery succeeds.
        if (!isConnected || writeCharacteristic == null) {
            return false;
        }
        writeCharacteristic.setValue(message);
        // If the stack refuses the write at once, no timeout is armed and nothing is stored as
        // pending.
        if (!mBluetoothGatt.writeCharacteristic(writeCharacteristic)) {
            return false;
        }
        sendingMessage = message;
        // A new send replaces the pending message and restarts the timeout, so only the latest
        // message is tracked.
        mHandler.removeCallbacks(writeOutTimeRunnable);
        mHandler.postDelayed(writeOutTimeRunnable, outTime);
        return true;
    }

    private final Runnable writeOutTimeRunnable = () -> {
        // Clearing the pending message makes a confirmation that arrives after the timeout be
        // ignored.
        byte[] message = sendingMessage;
        sendingMessage = null;
        onBleConnectListener.onWriteFailure(mBluetoothGatt, curConnDevice, message, "write time out");
    };

    //应用主动断开，不再回调
    public void disConnectDevice() {
        mHandler.removeCallbacks(connectOutTimeRunnable);
        mHandler.removeCallbacks(writeOutTimeRunnable);
        BluetoothGatt gatt = mBluetoothGatt;
        // Clearing the field before closing makes postForLink drop any callback still queued for
        // this gatt, so the app hears nothing after its own disconnect.
        mBluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        isConnected = false;
        writeCharacteristic = null;
        sendingMessage = null;
    }

    private static boolean matches(UUID uuid, String text) {
        // Only the search text needs lower-casing, because UUID.toString is already lower case:
        // "ABCD" matches a UUID containing abcd.
        return uuid.toString().contains(text.toLowerCase(Locale.ROOT));
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, String uuid) {
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (matches(characteristic.getUuid(), uuid)) {
                return characteristic;
            }
        }
        return null;
    }

    //系统回调在binder线程，转到主线程处理；已关闭的连接的回调忽略
    private void postForLink(BluetoothGatt gatt, Runnable action) {
        mHandler.post(() -> {
            // The gatt captured with the callback is compared with the field at run time, so
            // callbacks from a closed or replaced link are dropped.
            if (gatt == mBluetoothGatt) {
                action.run();
            }
        });
    }

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            postForLink(gatt, () -> {
                // On connect the timeout is cancelled, success is reported, then discovery starts;
                // a refused discovery request is reported as a discovery failure and the link
                // stays open.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mHandler.removeCallbacks(connectOutTimeRunnable);
                    isConnected = true;
                    onBleConnectListener.onConnectSuccess(gatt, curConnDevice, status);
                    if (!gatt.discoverServices()) {
                        onBleConnectListener.onServiceDiscoveryFailed(gatt, curConnDevice, "discover services failed");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    onBleConnectListener.onDisConnecting(gatt, curConnDevice);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Read before disConnectDevice resets it: a drop after a successful connect
                    // counts as a disconnect, a drop before one as a connect failure.
                    boolean wasConnected = isConnected;
                    disConnectDevice();
                    if (wasConnected) {
                        onBleConnectListener.onDisConnectSuccess(gatt, curConnDevice, status);
                    } else {
                        onBleConnectListener.onConnectFailure(gatt, curConnDevice, "connect failed", status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            postForLink(gatt, () -> {
                BluetoothGattCharacteristic write = null;
                BluetoothGattCharacteristic read = null;
                for (BluetoothGattService service : gatt.getServices()) {
                    // Only the first service whose UUID matches is searched, and both
                    // characteristics must come from it.
                    if (matches(service.getUuid(), serviceUUID)) {
                        write = findCharacteristic(service, writeUUID);
                        read = findCharacteristic(service, readUUID);
                        break;
                    }
                }
                // A failed status, a missing characteristic or a refused notification setting each
                // give one failure report, and writeCharacteristic stays unset.
                if (status != BluetoothGatt.GATT_SUCCESS || write == null || read == null
                        || !gatt.setCharacteristicNotification(read, true)) {
                    onBleConnectListener.onServiceDiscoveryFailed(gatt, curConnDevice, "service or characteristic not found");
                    return;
                }
                writeCharacteristic = write;
                BluetoothGattDescriptor descriptor = read.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // Without the descriptor, the local notification setting alone is taken as enough
                // and success is reported at once.
                if (descriptor != null) {
                    //等描述符写完再回调成功
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                } else {
                    onBleConnectListener.onServiceDiscoverySucceed(gatt, curConnDevice, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            postForLink(gatt, () -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    onBleConnectListener.onServiceDiscoverySucceed(gatt, curConnDevice, status);
                } else {
                    onBleConnectListener.onServiceDiscoveryFailed(gatt, curConnDevice, "enable notification failed: " + status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is taken on the callback thread before the post, and the posted call
            // passes that array.
            byte[] value = characteristic.getValue();
            postForLink(gatt, () -> onBleConnectListener.onReceiveMessage(gatt, curConnDevice, characteristic, value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            postForLink(gatt, () -> {
                byte[] message = sendingMessage;
                // No pending message means the write already timed out or the link was reset, so
                // the confirmation is ignored.
                if (message == null) {
                    return;
                }
                sendingMessage = null;
                // Cancelling the timeout here means each tracked send ends in at most one of
                // onWriteSuccess or onWriteFailure.
                mHandler.removeCallbacks(writeOutTimeRunnable);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    onBleConnectListener.onWriteSuccess(gatt, curConnDevice, message);
                } else {
                    onBleConnectListener.onWriteFailure(gatt, curConnDevice, message, "write failed: " + status);
                }
            });
        }
    };
}
