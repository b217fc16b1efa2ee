package app.data.road;

import android.content.Context;

/**
 * A road found at a map position, as stored in the ROADS table: kind (highway), name, bridge and
 * tunnel flags (1 = yes), icon name, a position on it in map coordinates, and its id.
 */
public class RoadInfo {

    public Integer bridge;
    public Integer tunnel;
    public String highway;
    public String name;
    public String icon;
    public double x;
    public double y;
    public long id;

    /** Whether the road has a name to show; unnamed roads are stored with an empty or null name. */
    public boolean hasName(Context context) {
        return name != null && name.trim().length() > 0 && !name.trim().equalsIgnoreCase("null");
    }
}
