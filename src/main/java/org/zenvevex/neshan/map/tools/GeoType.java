package org.zenvevex.neshan.map.tools;

/**
 * Geometry kind of a database layer shown through GeoItemRequest. Custom layers may hold both
 * points and shapes; Online layers are points whose details come from the server.
 */
public enum GeoType {
    Point,
    Polygon,
    Line,
    Custom,
    Online
}
