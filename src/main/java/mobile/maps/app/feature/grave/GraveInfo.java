/*
 * Read-only holder for one burial record: every field has a getter, none has a setter, and
 * getFullName is the only derived value.
 */
package mobile.maps.app.feature.grave;

/**
 * A burial record: the person's names, burial date, the block/row/plot of the grave and its
 * position (latitude and longitude as text).
 */
public class GraveInfo {
    private int deadId;
    private String firstName;
    private String lastName;
    private String fatherName;
    private String dafnDate;
    private String block;
    private String row;
    private String plot;
    private String lat;
    private String lng;

    public int getDeadId() {
        return deadId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFatherName() {
        return fatherName;
    }

    public String getDafnDate() {
        return dafnDate;
    }

    /**
     * Null name parts count as empty and the result is trimmed, so a missing last name gives only
     * the first name and two nulls give an empty string.
     */
    public String getFullName() {
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public String getBlock() {
        return block;
    }

    public String getRow() {
        return row;
    }

    public String getPlot() {
        return plot;
    }

    /**
     * Latitude and longitude are kept as text and are not parsed here.
     */
    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
