package app.bluetooth;

/**
 * Receives the results of a {@link BleManager} scan: one call per advert heard, then one call when
 * the scan period has run out.
 */
public interface ScanCallback {
    void onDeviceFound(ScanResult2 result);

    void onScanFinished();
}
