package app.routing.model.data;

import org.json.JSONObject;

import java.util.List;

import app.routing.model.RouteInstruction;

/**
 * A parsed routing answer: one or more alternative routes, each a list of steps, the fares per
 * route, and the answer's JSON (kept for saving and for the navigator).
 */
public class RoutingResult {

    /** How the routes are travelled; Car routes get alternatives and navigation. */
    public enum Vehicle {
        Car, Walk, Bike, Bus, Taxi, Hybrid
    }

    private final Vehicle vehicle;
    private final List<List<RouteInstruction>> routes;
    private final List<List<String[]>> priceLists;
    private final boolean navigable;
    private JSONObject json;

    public RoutingResult(Vehicle vehicle, List<List<RouteInstruction>> routes, List<List<String[]>> priceLists,
                         boolean navigable) {
        this.vehicle = vehicle;
        this.routes = routes;
        this.priceLists = priceLists;
        this.navigable = navigable;
    }

    /** Alternative routes (outer list), each as its steps in travel order. */
    public List<List<RouteInstruction>> getRoutes() {
        return routes;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /** The turn-by-turn navigator may follow these routes. */
    public boolean isNavigable() {
        return navigable;
    }

    /**
     * Fares per route: entries {"label-kind", amount}. Empty when no route has fares, else one
     * (maybe empty) list per route.
     */
    public List<List<String[]>> getPriceLists() {
        return priceLists;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
