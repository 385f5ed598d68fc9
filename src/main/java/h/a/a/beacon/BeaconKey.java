/*
 * Identifies a beacon by UUID plus optional major and minor numbers, and is the key carried by
 * every queued beacon command.
 */
package h.a.a.beacon;

public class BeaconKey {
    public String uuid;
    public Integer major;
    public Integer minor;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BeaconKey)) {
            return false;
        } else {
            return this.uuid.equals(((BeaconKey) o).uuid) && java.util.Objects.equals(this.major, ((BeaconKey) o).major) && java.util.Objects.equals(this.minor, ((BeaconKey) o).minor);
        }
    }

    public BeaconKey(String uuid, Integer major, Integer minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public int hashCode() {
        // Hashing only minor stays consistent with equals, since equal keys share minor; keys with
        // the same minor share a bucket.
        return java.util.Objects.hashCode(minor);
    }
}
