package app.traffic.client.model.poi;

/**
 * One property of a realtime map item: its key, display name and value.
 */
public class PoiProperty {
    private String key;
    private String name;
    private String value;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
