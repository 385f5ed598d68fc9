package ie.nordavex.extremepush.api.model;

/**
 * A location from a locationsCheck reply: a circle the SDK watches.
 */
public class LocationItem {
    public String id;
    public String title;
    public double latitude;
    public double longitude;
    public float radius;
}
