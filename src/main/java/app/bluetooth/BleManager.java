package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * BLE layer under BleController: a timed LE scan, and one GATT link at a time. A link is ready (MTU
 * raised, services found, notify on: onConnectSuccess); notify data comes back through
 * onDataReceived/onNotify, and send/write go to the write characteristic in 20-byte pieces.
 */
@SuppressLint("MissingPermission")
public class BleManager {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK = 20;
    private static final int MTU = 247;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private boolean scanning = false;
    private ScanCallback scanCallback;
    private Runnable scanTimeout;

    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private GattCallback gattCallback;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private String serviceUuid, writeUuid, notifyUuid;
    private boolean linkReady = false;
    private Runnable connectTimeout;
    private final LinkedList<byte[]> sendQueue = new LinkedList<>();
    /** The queued pieces that start a frame. */
    private final Set<byte[]> frameStarts = new HashSet<>();
    private boolean writing = false;

    public BleManager() {
    }

    public boolean isBleSupported(Context context) {
        return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** silent: switch the adapter on directly; otherwise ask the user with the system dialog. */
    public void enableBluetooth(Context context, boolean silent) {
        if (adapter == null) {
            return;
        }
        try {
            if (silent) {
                adapter.enable();
            } else {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (SecurityException e) {
            // Bluetooth permission not granted yet: the adapter stays off.
            e.printStackTrace();
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    private final android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scanCallback != null) {
                scanCallback.onDeviceFound(new ScanResult2(result));
            }
            if (gattCallback != null && result.getDevice() != null) {
                gattCallback.onScanDevice(result.getDevice().getName(), result.getRssi());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            finishScan();
        }
    };

    public void startScan(ScanCallback callback, long periodMs) {
        stopScan();
        scanCallback = callback;
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || !adapter.isEnabled()) {
            callback.onScanFinished();
            return;
        }
        try {
            scanner.startScan(leScanCallback);
        } catch (SecurityException e) {
            callback.onScanFinished();
            return;
        }
        scanning = true;
        scanTimeout = new Runnable() {
            @Override
            public void run() {
                finishScan();
            }
        };
        handler.postDelayed(scanTimeout, periodMs);
    }

    public void stopScan() {
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            try {
                scanner.stopScan(leScanCallback);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    private void finishScan() {
        stopScan();
        if (scanCallback != null) {
            scanCallback.onScanFinished();
        }
    }

    /**
     * Opens a GATT link. A blank UUID (or one the device lacks) is found by its role instead: the
     * first service holding a writable and a notifying characteristic.
     */
    public void connect(Context context, final BluetoothDevice device, long timeoutMs, String serviceUuid, String writeUuid, String notifyUuid, final GattCallback callback) {
        disconnect();
        this.device = device;
        this.gattCallback = callback;
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuid = notifyUuid;
        if (device == null) {
            callback.onConnectFailed(null, null, null, BluetoothGatt.GATT_FAILURE);
            return;
        }
        try {
            gatt = device.connectGatt(context, false, gattEvents);
        } catch (SecurityException e) {
            gatt = null;
        }
        if (gatt == null) {
            callback.onConnectFailed(null, device, device.getAddress(), BluetoothGatt.GATT_FAILURE);
            return;
        }
        callback.onGattOpened(gatt, device);
        connectTimeout = new Runnable() {
            @Override
            public void run() {
                if (!linkReady && gatt != null) {
                    BluetoothGatt g = gatt;
                    release();
                    callback.onConnectFailed(g, device, device.getAddress(), BluetoothGatt.GATT_FAILURE);
                }
            }
        };
        handler.postDelayed(connectTimeout, timeoutMs);
    }

    public void disconnect() {
        if (gatt != null) {
            BluetoothGatt g = gatt;
            boolean wasReady = linkReady;
            g.disconnect();
            if (gatt != g) {
                return; // the disconnect event has already released the link
            }
            release();
            if (wasReady && gattCallback != null) {
                gattCallback.onDisconnected(g, device, BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    private void release() {
        if (connectTimeout != null) {
            handler.removeCallbacks(connectTimeout);
            connectTimeout = null;
        }
        BluetoothGatt g = gatt;
        gatt = null;
        linkReady = false;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        synchronized (sendQueue) {
            sendQueue.clear();
            frameStarts.clear();
            writing = false;
        }
        if (g != null) {
            g.close();
            if (gattCallback != null) {
                gattCallback.onGattReleased(g, device);
            }
        }
    }

    public void send(byte[] data) {
        write(data);
    }

    public void write(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        synchronized (sendQueue) {
            for (int i = 0; i < data.length; i += CHUNK) {
                byte[] part = new byte[Math.min(CHUNK, data.length - i)];
                System.arraycopy(data, i, part, 0, part.length);
                sendQueue.add(part);
                if (i == 0) {
                    frameStarts.add(part);
                }
            }
        }
        writeNext();
    }

    private void writeNext() {
        byte[] part;
        synchronized (sendQueue) {
            if (writing || gatt == null || writeCharacteristic == null || sendQueue.isEmpty()) {
                return;
            }
            part = sendQueue.poll();
            frameStarts.remove(part);
            writing = true;
        }
        writeCharacteristic.setValue(part);
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            synchronized (sendQueue) {
                writing = false;
                // the rest of the refused piece's frame is dropped, so the next frame goes out whole
                while (!sendQueue.isEmpty() && !frameStarts.contains(sendQueue.peek())) {
                    sendQueue.poll();
                }
            }
            gattCallback.onSendResult(gatt, writeCharacteristic.getWriteType(), BluetoothGatt.GATT_FAILURE);
        }
    }

    private static UUID parseUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        try {
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static BluetoothGattCharacteristic pick(BluetoothGattService service, String uuid, int properties) {
        UUID wanted = parseUuid(uuid);
        if (wanted != null && service.getCharacteristic(wanted) != null) {
            return service.getCharacteristic(wanted);
        }
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if ((c.getProperties() & properties) != 0) {
                return c;
            }
        }
        return null;
    }

    private boolean findCharacteristics(BluetoothGatt g) {
        UUID wanted = parseUuid(serviceUuid);
        BluetoothGattService named = wanted == null ? null : g.getService(wanted);
        List<BluetoothGattService> services = new ArrayList<>(g.getServices());
        if (named != null) {
            services.add(0, named);
        }
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic w = pick(service, writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            BluetoothGattCharacteristic n = pick(service, notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
            if (w != null && n != null) {
                writeCharacteristic = w;
                notifyCharacteristic = n;
                return true;
            }
        }
        return false;
    }

    private void ready(BluetoothGatt g, int status) {
        linkReady = true;
        if (connectTimeout != null) {
            handler.removeCallbacks(connectTimeout);
            connectTimeout = null;
        }
        gattCallback.onConnectSuccess(g, device, status);
    }

    private void received(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        if (value == null || gattCallback == null) {
            return;
        }
        gattCallback.onNotify(g, device, value, c.getUuid().toString());
        gattCallback.onDataReceived(g, device, c, value);
    }

    private void discover(BluetoothGatt g, int status) {
        if (!g.discoverServices()) {
            release();
            gattCallback.onConnectFailed(g, device, device.getAddress(), status);
        }
    }

    private final BluetoothGattCallback gattEvents = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt || gattCallback == null) {
                return;
            }
            gattCallback.onConnectionStateChanged(g, device, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // a status frame is longer than the 20 bytes of the default MTU: ask for more first
                if (!g.requestMtu(MTU)) {
                    discover(g, status);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                boolean wasReady = linkReady;
                release();
                if (wasReady) {
                    gattCallback.onDisconnected(g, device, status);
                } else {
                    gattCallback.onConnectFailed(g, device, device.getAddress(), status);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (g == gatt && gattCallback != null && !linkReady) {
                discover(g, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt || gattCallback == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS || !findCharacteristics(g)) {
                release();
                gattCallback.onError(g, device, "services");
                return;
            }
            g.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(CCCD);
            if (cccd == null) {
                ready(g, status);
                return;
            }
            boolean indicate = (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
            cccd.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!g.writeDescriptor(cccd)) {
                ready(g, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g != gatt || gattCallback == null || linkReady) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ready(g, status);
            } else {
                release();
                gattCallback.onError(g, device, "notify");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (g != gatt || gattCallback == null) {
                return;
            }
            synchronized (sendQueue) {
                writing = false;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattCallback.onDataSent(g, device, c.getValue());
            }
            gattCallback.onSendResult(g, c.getWriteType(), status);
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            received(g, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            received(g, c, value);
        }
    };
}
