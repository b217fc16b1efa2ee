package app.core.main.routing.route;

import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;

import java.util.List;

import app.routing.model.RouteInstruction;
import app.routing.model.data.RoutingHelper;

/**
 * A route step as drawn by the navigator. Its line is drawn twice: a wide casing (getLine,
 * getSelectedLine) under a narrower centre line (getAltLine, getSelectedAltLine); the "selected"
 * variants are the night-theme colours. All four are null for a step without a line.
 */
public class RouteSegment {

    private static final int DAY_CASING = 0xff0d47a1;
    private static final int NIGHT_CASING = 0xff01579b;
    private static final int DAY_CENTRE = 0xff2196f3;
    private static final int NIGHT_CENTRE = 0xff4fc3f7;

    private final RouteInstruction instruction;
    private Line line;
    private Line selectedLine;
    private Line altLine;
    private Line selectedAltLine;

    public RouteSegment(RouteInstruction instruction) {
        this.instruction = instruction;
        Line source = instruction.getLine();
        if (source != null && source.getPoses().size() > 1) {
            line = RoutingHelper.createLine(source.getPoses(), DAY_CASING, 12);
            selectedLine = RoutingHelper.createLine(source.getPoses(), NIGHT_CASING, 12);
            altLine = RoutingHelper.createLine(source.getPoses(), DAY_CENTRE, 7);
            selectedAltLine = RoutingHelper.createLine(source.getPoses(), NIGHT_CENTRE, 7);
        }
    }

    public RouteInstruction getInstruction() {
        return instruction;
    }

    /** The step's markers: its start point first, then any stops. */
    public List<Marker> getMarkers() {
        return instruction.getMarkers();
    }

    public Line getLine() {
        return line;
    }

    public Line getSelectedLine() {
        return selectedLine;
    }

    public Line getAltLine() {
        return altLine;
    }

    public Line getSelectedAltLine() {
        return selectedAltLine;
    }
}
