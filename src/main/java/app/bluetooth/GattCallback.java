package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events of one {@link BleManager} GATT connection. They arrive on the Bluetooth binder thread.
 */
public abstract class GattCallback {
    public abstract void onConnectionStateChanged(BluetoothGatt gatt, BluetoothDevice device, int newState);

    /** Services found and notify enabled: the link is ready for send/write. */
    public abstract void onConnectSuccess(BluetoothGatt gatt, BluetoothDevice device, int status);

    public abstract void onDataSent(BluetoothGatt gatt, BluetoothDevice device, byte[] value);

    public abstract void onConnectFailed(BluetoothGatt gatt, BluetoothDevice device, String address, int status);

    public abstract void onStatusMessage(String state);

    public abstract void onError(BluetoothGatt gatt, BluetoothDevice device, String errorMsg);

    public abstract void onNotify(BluetoothGatt gatt, BluetoothDevice device, byte[] value, String msg);

    public abstract void onDataReceived(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value);

    public abstract void onScanDevice(String deviceName, int rssi);

    public abstract void onSendResult(BluetoothGatt gatt, int type, int status);

    public abstract void onDisconnected(BluetoothGatt gatt, BluetoothDevice device, int status);

    public abstract void onGattOpened(BluetoothGatt gatt, BluetoothDevice device);

    public abstract void onGattReleased(BluetoothGatt gatt, BluetoothDevice device);
}
