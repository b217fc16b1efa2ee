package app.core.main.routing.route.parser;

import java.util.ArrayList;
import java.util.List;

import app.core.main.routing.route.RouteSegment;
import app.routing.model.RouteInstruction;
import app.routing.model.data.RoutingResult;

/** A routing answer seen by the navigator: each alternative route as a leg of segments. */
public class RouteResult {

    private final RoutingResult result;
    private final List<List<RouteSegment>> routeLegs = new ArrayList<>();

    public RouteResult(RoutingResult result) {
        this.result = result;
        for (List<RouteInstruction> route : result.getRoutes()) {
            List<RouteSegment> leg = new ArrayList<>();
            for (RouteInstruction instruction : route) {
                leg.add(new RouteSegment(instruction));
            }
            routeLegs.add(leg);
        }
    }

    /** One leg per alternative route (index = the route index chosen in routing). */
    public List<List<RouteSegment>> getRouteLegs() {
        return routeLegs;
    }

    public RoutingResult getResult() {
        return result;
    }
}
