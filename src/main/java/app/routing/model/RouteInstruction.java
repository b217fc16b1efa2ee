package app.routing.model;

import com.carto.core.MapPos;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;

import java.util.ArrayList;
import java.util.List;

import app.routing.model.data.PriceItem;

/**
 * One step of a route: the stretch travelled in one way (a street driven or walked, a bus or
 * metro ride, ...), with its line on the map, its markers (the step's start point first, then any
 * stops), the text and icon shown in the step list, and its prices and times.
 */
public class RouteInstruction {

    protected final String title;
    protected final int icon;
    protected final int color;
    protected final Line line;
    protected final List<Marker> markers;
    protected String name = "";
    protected List<PriceItem> prices;
    protected double duration;
    protected int waitTime;
    protected double distance;
    protected int maxSpeed;
    protected List<MapPos> speedCameras = new ArrayList<>();

    /**
     * @param title text of the step list (may hold simple HTML)
     * @param icon  drawable of the step (its manoeuvre or means of travel)
     * @param color ARGB colour of the step's line and icon
     * @param line  the step's line, or null when it has no length (the arrival step)
     */
    public RouteInstruction(String title, int icon, int color, Line line, List<Marker> markers) {
        this.title = title;
        this.icon = icon;
        this.color = color;
        this.line = line;
        this.markers = markers != null ? markers : new ArrayList<>();
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }

    public Line getLine() {
        return line;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    /** The street or line name of the step ("" when unnamed). */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    /** Fares of the step, or null when it has none. */
    public List<PriceItem> getPrices() {
        return prices;
    }

    public void setPrices(List<PriceItem> prices) {
        this.prices = prices;
    }

    /** Travel time of the step in minutes. */
    public double getDuration() {
        return duration;
    }

    public void setDuration(double minutes) {
        this.duration = minutes;
    }

    /** Mean wait before the step starts (a bus or metro), in minutes. */
    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int minutes) {
        this.waitTime = minutes;
    }

    /** Length of the step in metres. */
    public double getDistance() {
        return distance;
    }

    public void setDistance(double metres) {
        this.distance = metres;
    }

    /** Speed limit along the step in km/h, 0 when unknown. */
    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    /** Speed cameras along the step (map positions). */
    public List<MapPos> getSpeedCameras() {
        return speedCameras;
    }

    public void setSpeedCameras(List<MapPos> speedCameras) {
        this.speedCameras = speedCameras != null ? speedCameras : new ArrayList<>();
    }
}
