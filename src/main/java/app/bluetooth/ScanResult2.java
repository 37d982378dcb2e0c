package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * One advert heard by a {@link BleManager} scan: the LE scan result it came from.
 */
public class ScanResult2 {
    private final ScanResult result;

    public ScanResult2(ScanResult result) {
        this.result = result;
    }

    public BluetoothDevice getDevice() {
        return result.getDevice();
    }
}
