package app.routing.model;

import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;

import java.util.List;

/** A ride on public transport (bus, metro or shared taxi): it has fares and a wait time. */
public class TransitInstruction extends RouteInstruction {

    public TransitInstruction(String title, int icon, int color, Line line, List<Marker> markers) {
        super(title, icon, color, line, markers);
    }
}
