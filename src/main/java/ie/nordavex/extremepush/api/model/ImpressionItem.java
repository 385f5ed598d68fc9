package ie.nordavex.extremepush.api.model;

/**
 * A tracked impression with its time in seconds, stored in imps_log.txt until impressionsHit
 * sends it.
 */
public class ImpressionItem {
    public long timestamp;
    public String impression;
    public String value;

    public ImpressionItem(long timestamp, String impression) {
        this.timestamp = timestamp;
        this.impression = impression;
    }

    public ImpressionItem(long timestamp, String impression, String value) {
        this(timestamp, impression);
        this.value = value;
    }

    @Override
    public String toString() {
        return impression;
    }
}
