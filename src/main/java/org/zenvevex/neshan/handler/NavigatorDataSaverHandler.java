package org.zenvevex.neshan.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.carto.core.MapPos;

/**
 * The state of the running navigation, kept in preferences so the navigation service and the
 * navigator screen share it and the screen can be rebuilt at any time: the route being followed,
 * the origin, and the latest position, heading, instruction, distances, times and speeds. Setters
 * store at once; load() reads everything back into the public fields.
 */
public class NavigatorDataSaverHandler {

    private static final String PREFS = "NavigatorData";

    private final SharedPreferences prefs;

    /** Origin of the route (map position). */
    public MapPos src;
    /** Name of the street after the next turn. */
    public String nextLocation;
    /** Drawable of the next manoeuvre, -1 for none. */
    public int icon = -1;
    /** Position on the route (map position). */
    public MapPos pos;
    /** Map rotation for a heading-up view. */
    public float degree;
    /** Heading of the position marker (compass bearing). */
    public float markerDegree;
    /** Metres to the next manoeuvre. */
    public int distance;
    /** Kilometres to the destination. */
    public double remainingDistance;
    /** Seconds to the destination. */
    public long remainingTime;
    /** Speed limit in km/h, 0 when unknown. */
    public int maxSpeed;
    /** Current speed in km/h. */
    public int speed;
    /** Name of the current street. */
    public String location;
    /** When the route last changed (ms since the epoch). */
    public long time;
    /** Index of the current segment among the route's segments with a line. */
    public int currentLineNumber;

    public NavigatorDataSaverHandler(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void load() {
        src = getPos("src");
        nextLocation = prefs.getString("nextLocation", null);
        icon = prefs.getInt("icon", -1);
        pos = getPos("pos");
        degree = prefs.getFloat("degree", 0);
        markerDegree = prefs.getFloat("markerDegree", 0);
        distance = prefs.getInt("distance", 0);
        remainingDistance = Double.longBitsToDouble(prefs.getLong("remainingDistance", Double.doubleToLongBits(0)));
        remainingTime = prefs.getLong("remainingTime", 0);
        maxSpeed = prefs.getInt("maxSpeed", 0);
        speed = prefs.getInt("speed", 0);
        location = prefs.getString("location", null);
        time = prefs.getLong("time", 0);
        currentLineNumber = prefs.getInt("currentLineNumber", 0);
    }

    /** Clears the live values (position, instruction, distances, speeds) for a new navigation. */
    public void reset() {
        prefs.edit()
                .remove("nextLocation").remove("icon").remove("posX").remove("posY").remove("degree")
                .remove("markerDegree").remove("distance").remove("remainingDistance").remove("remainingTime")
                .remove("maxSpeed").remove("speed").remove("location").remove("currentLineNumber")
                .apply();
    }

    private MapPos getPos(String key) {
        if (!prefs.contains(key + "X")) return null;
        return new MapPos(Double.longBitsToDouble(prefs.getLong(key + "X", 0)),
                Double.longBitsToDouble(prefs.getLong(key + "Y", 0)));
    }

    private void putPos(String key, MapPos value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key + "X").remove(key + "Y");
        } else {
            editor.putLong(key + "X", Double.doubleToLongBits(value.getX()))
                    .putLong(key + "Y", Double.doubleToLongBits(value.getY()));
        }
        editor.apply();
    }

    public void setSrc(MapPos src) {
        this.src = src;
        putPos("src", src);
    }

    public void setPos(MapPos pos) {
        this.pos = pos;
        putPos("pos", pos);
    }

    public MapPos getPos() {
        return getPos("pos");
    }

    /** Route JSON (the routing answer) being followed, or null. */
    public String getRoute() {
        return prefs.getString("route", null);
    }

    public void setRoute(String route) {
        prefs.edit().putString("route", route).apply();
    }

    /** Index of the followed route in the answer, -1 for none. */
    public int getIndex() {
        return prefs.getInt("index", -1);
    }

    public void setIndex(int index) {
        prefs.edit().putInt("index", index).apply();
    }

    public long getTime() {
        return prefs.getLong("time", 0);
    }

    public void setTime(long time) {
        this.time = time;
        prefs.edit().putLong("time", time).apply();
    }

    /** Spoken guidance is on (default true). */
    public boolean isActiveSound() {
        return prefs.getBoolean("activeSound", true);
    }

    public void setActiveSound(boolean activeSound) {
        prefs.edit().putBoolean("activeSound", activeSound).apply();
    }

    public void setNextLocation(String nextLocation) {
        this.nextLocation = nextLocation;
        prefs.edit().putString("nextLocation", nextLocation).apply();
    }

    public void setIcon(int icon) {
        this.icon = icon;
        prefs.edit().putInt("icon", icon).apply();
    }

    public float getDegree() {
        return prefs.getFloat("degree", 0);
    }

    public void setDegree(float degree) {
        this.degree = degree;
        prefs.edit().putFloat("degree", degree).apply();
    }

    public void setMarkerDegree(float markerDegree) {
        this.markerDegree = markerDegree;
        prefs.edit().putFloat("markerDegree", markerDegree).apply();
    }

    public void setDistance(int distance) {
        this.distance = distance;
        prefs.edit().putInt("distance", distance).apply();
    }

    public void setRemainingDistance(double remainingDistance) {
        this.remainingDistance = remainingDistance;
        prefs.edit().putLong("remainingDistance", Double.doubleToLongBits(remainingDistance)).apply();
    }

    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
        prefs.edit().putLong("remainingTime", remainingTime).apply();
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        prefs.edit().putInt("maxSpeed", maxSpeed).apply();
    }

    public int getSpeed() {
        return prefs.getInt("speed", 0);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
        prefs.edit().putInt("speed", speed).apply();
    }

    public void setLocation(String location) {
        this.location = location;
        prefs.edit().putString("location", location).apply();
    }

    public int getCurrentLineNumber() {
        return prefs.getInt("currentLineNumber", 0);
    }

    public void setCurrentLineNumber(int currentLineNumber) {
        this.currentLineNumber = currentLineNumber;
        prefs.edit().putInt("currentLineNumber", currentLineNumber).apply();
    }
}
