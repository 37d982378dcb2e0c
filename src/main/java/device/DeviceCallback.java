package device;

/**
 * Held by searchDevices in its static deviceCallback; nothing calls into it.
 */
public class DeviceCallback {
}
