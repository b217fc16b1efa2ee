package app.routing.model;

import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;

import java.util.List;

/**
 * A step of a car route. Besides its own line it has the grey line drawn while its route is not
 * the selected one, and it carries the totals of its route (read from the first step).
 */
public class CarInstruction extends RouteInstruction {

    private Line alternativeLine;
    private int durationSeconds;
    private String durationText = "";
    private String distanceText = "";

    public CarInstruction(String title, int icon, int color, Line line, List<Marker> markers) {
        super(title, icon, color, line, markers);
    }

    /** The step's line as drawn for a route that is not selected. */
    public Line getAlternativeLine() {
        return alternativeLine;
    }

    public void setAlternativeLine(Line alternativeLine) {
        this.alternativeLine = alternativeLine;
    }

    /** Driving time of this step in seconds. */
    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
        this.duration = durationSeconds / 60.0;
    }

    /** The whole route's driving time in seconds, as a number text ("" when unknown). */
    public String getDurationText() {
        return durationText;
    }

    /** The whole route's length as a display text, e.g. "12.5 کیلومتر". */
    public String getDistanceText() {
        return distanceText;
    }

    public void setRouteTotals(String durationText, String distanceText) {
        this.durationText = durationText != null ? durationText : "";
        this.distanceText = distanceText != null ? distanceText : "";
    }
}
