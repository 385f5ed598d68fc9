package ie.nordavex.extremepush.api.model;

/**
 * A tracked tag with its time in seconds, stored in tags_log.txt until tagsHit sends it.
 */
public class TagItem {
    public long timestamp;
    public String tag;
    public String value;

    public TagItem(long timestamp, String tag) {
        this.timestamp = timestamp;
        this.tag = tag;
    }

    public TagItem(long timestamp, String tag, String value) {
        this(timestamp, tag);
        this.value = value;
    }

    @Override
    public String toString() {
        return tag;
    }
}
