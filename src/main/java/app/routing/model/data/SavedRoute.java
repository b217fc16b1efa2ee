package app.routing.model.data;

import com.carto.core.MapPos;

/** A routing answer the user saved, with its routing type and both ends. */
public class SavedRoute {

    /** Row id in RouteHistoryDatabase, 0 until saved. */
    public long id;
    public String json;
    /** RoutingHelper.RoutingType name. */
    public String type;
    public String fromTitle;
    public MapPos fromPos;
    public String toTitle;
    public MapPos toPos;
    /** When it was saved (ms since the epoch). */
    public long time;

    public SavedRoute(String json, String type, String fromTitle, MapPos fromPos, String toTitle, MapPos toPos) {
        this.json = json;
        this.type = type;
        this.fromTitle = fromTitle;
        this.fromPos = fromPos;
        this.toTitle = toTitle;
        this.toPos = toPos;
    }
}
