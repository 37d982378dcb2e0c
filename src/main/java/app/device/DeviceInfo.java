/*
 * Holds a device's name, MAC address and serial number as plain mutable fields, and only the MAC
 * address can be read back.
 */
package app.device;

public class DeviceInfo {
    private String deviceName;
    private String macAddress;
    private String serialNumber;

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
