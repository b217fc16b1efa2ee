/*
 * Holds one history entry, built from a PointItem, from a stored record through fromJson, or empty
 * for setters to fill. toJson and fromJson map the same fourteen fields, with iconName stored
 * under "icon", so a record read back restores every field. The defaults are the same in the field
 * initialisers and in fromJson: iconName "marker" and distance -1. The PointItem constructor never
 * sets seeded or fromRoad, so isCustom is false until a setter marks the entry. The latitude and
 * longitude accessors are aliases for x and y.
 */
package app.model.place.history;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.metro.PointItem;

/**
 * A place kept in the search history: a found point, a road, or a spot picked on the map. The
 * position is in map coordinates; "latitude" and "longitude" are the names the search screen uses
 * for x and y.
 */
public class MapLocation {

    private int id;
    private String name;
    private String subtitle;
    /**
     * This is the same default that fromJson uses, so an entry without an icon looks the same
     * however it was made.
     */
    private String iconName = "marker";
    private String description;
    private String tag;
    private double x;
    private double y;
    /**
     * A value of -1 marks the distance as unknown; fromJson also falls back to -1 when the key is
     * absent.
     */
    private double distance = -1;
    private boolean locked;
    private boolean hidden;
    private boolean flagged;
    private boolean seeded;
    private boolean fromRoad;

    public MapLocation() {
    }

    public MapLocation(PointItem item) {
        id = item.getId();
        name = item.getDisplayName();
        // A subtitle that is null or only whitespace falls back to the address. For example, "  "
        // gives the item's address.
        subtitle = item.getSubtitle() != null && item.getSubtitle().trim().length() > 0
                ? item.getSubtitle() : item.getAddress();
        if (item.getIconName() != null) {
            iconName = item.getIconName();
        }
        description = item.getDescription();
        tag = item.getTag();
        // Without a position, x and y stay 0.
        if (item.getPosition() != null) {
            x = item.getPosition().getX();
            y = item.getPosition().getY();
        }
        locked = item.isLocked();
        hidden = item.isHidden();
        flagged = item.isFlagged();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setId(long id) {
        // The cast keeps only the low 32 bits, so 2^32 + 7 becomes 7.
        this.id = (int) id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setIcon(String iconName) {
        setIconName(iconName);
    }

    public String getDescription() {
        return description;
    }

    public String getTag() {
        return tag;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    /** The map x coordinate. */
    public double getLatitude() {
        return x;
    }

    public void setLatitude(double x) {
        this.x = x;
    }

    /** The map y coordinate. */
    public double getLongitude() {
        return y;
    }

    public void setLongitude(double y) {
        this.y = y;
    }

    /** Metres from the user, or below zero when unknown. */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /** Built by the app rather than found in the data: a default entry or a road spot. */
    public boolean isCustom() {
        return seeded || fromRoad;
    }

    public void setSeeded(boolean seeded) {
        this.seeded = seeded;
    }

    public void setFromRoad(boolean fromRoad) {
        this.fromRoad = fromRoad;
    }

    /** The record as kept in the history store. */
    public JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value stores no key, so a null name, subtitle, description or
        // tag is left out of the record.
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("subtitle", subtitle)
                .put("icon", iconName)
                .put("description", description)
                .put("tag", tag)
                .put("x", x)
                .put("y", y)
                .put("distance", distance)
                .put("locked", locked)
                .put("hidden", hidden)
                .put("flagged", flagged)
                .put("seeded", seeded)
                .put("fromRoad", fromRoad);
    }

    public static MapLocation fromJson(JSONObject json) {
        MapLocation location = new MapLocation();
        // A missing id reads as 0.
        location.id = json.optInt("id");
        // A null fallback gives null for keys that toJson left out because the field was null.
        location.name = json.optString("name", null);
        location.subtitle = json.optString("subtitle", null);
        location.iconName = json.optString("icon", "marker");
        location.description = json.optString("description", null);
        location.tag = json.optString("tag", null);
        // optDouble with no fallback gives NaN for a missing key, not the 0 that a new instance
        // starts with.
        location.x = json.optDouble("x");
        location.y = json.optDouble("y");
        location.distance = json.optDouble("distance", -1);
        // optBoolean gives false for a missing key, so a record without "seeded" or "fromRoad"
        // counts as not custom.
        location.locked = json.optBoolean("locked");
        location.hidden = json.optBoolean("hidden");
        location.flagged = json.optBoolean("flagged");
        location.seeded = json.optBoolean("seeded");
        location.fromRoad = json.optBoolean("fromRoad");
        return location;
    }

    @Override
    public String toString() {
        // Returns the name, which is null when none was set.
        return name;
    }
}
