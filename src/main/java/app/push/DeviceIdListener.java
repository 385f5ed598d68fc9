package app.push;

/**
 * App hook on PushConnector: hears the server's device id once a device update carried it.
 */
public interface DeviceIdListener {
    void onDeviceIdReceived(String key, String deviceId);
}
