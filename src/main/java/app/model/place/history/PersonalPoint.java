package app.model.place.history;

/**
 * One of the user's own places (home, work or other) with its marker colour. The position is in
 * map coordinates, named latitude and longitude as in MapLocation.
 */
public class PersonalPoint {

    private final String name;
    private final String type;
    private final String color;
    private final double x;
    private final double y;

    public PersonalPoint(String name, String type, String color, double x, double y) {
        this.name = name;
        this.type = type;
        this.color = color;
        this.x = x;
        this.y = y;
    }

    public String getName() {
        return name;
    }

    /** "home", "work" or "other". */
    public String getType() {
        return type;
    }

    /** A colour string such as "#3f51b5". */
    public String getColor() {
        return color;
    }

    /** The map x coordinate. */
    public double getLatitude() {
        return x;
    }

    /** The map y coordinate. */
    public double getLongitude() {
        return y;
    }
}
