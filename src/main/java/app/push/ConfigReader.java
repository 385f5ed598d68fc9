package app.push;

/**
 * App hook on PushConnector: hears SDK values as they arrive (the FCM token as "deviceToken").
 */
public interface ConfigReader {
    void put(String key, String value);
}
