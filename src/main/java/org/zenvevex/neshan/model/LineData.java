package org.zenvevex.neshan.model;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.vectorelements.Line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.core.main.routing.route.RouteSegment;
import app.util.GeoUtils;
import app.utils.StringUtils;

/**
 * One row of the navigator's turn list: a route segment with a line, its street name, the icon of
 * the manoeuvre that starts it, its length, its speed cameras and its heading. Headings are
 * compass bearings (degrees clockwise from north) on the map projection.
 */
public class LineData {

    private final int segmentIndex;
    private final MapPosVector poses;
    private final RouteSegment segment;
    private final String lineName;
    private final List<MapPos> speedCameras;

    /**
     * @param segmentIndex index of the segment in leg
     * @param line         the segment's drawn line (its positions are used)
     * @param leg          all segments of the route
     * @param destName     destination name: the name of the route's last segment with a line
     */
    public LineData(int segmentIndex, Line line, List<RouteSegment> leg, String destName) {
        this.segmentIndex = segmentIndex;
        this.poses = line.getPoses();
        this.segment = leg.get(segmentIndex);
        this.speedCameras = new ArrayList<>(segment.getInstruction().getSpeedCameras());
        String name = segment.getInstruction().getName();
        if (isLastLine(leg, segmentIndex) && StringUtils.isNotEmpty(destName)) {
            name = destName;
        }
        this.lineName = name;
    }

    private static boolean isLastLine(List<RouteSegment> leg, int index) {
        for (int i = index + 1; i < leg.size(); i++) {
            if (leg.get(i).getAltLine() != null && leg.get(i).getAltLine().getPoses().size() > 1) return false;
        }
        return true;
    }

    public int getSegmentIndex() {
        return segmentIndex;
    }

    public String getLineName() {
        return lineName;
    }

    public int getIconResId() {
        return segment.getInstruction().getIcon();
    }

    /** Length in metres (the route's figure, else measured along the line). */
    public double getLineDistance() {
        double distance = segment.getInstruction().getDistance();
        if (distance > 0) return distance;
        for (int i = 1; i < poses.size(); i++) {
            distance += GeoUtils.distance(poses.get(i - 1), poses.get(i));
        }
        return distance;
    }

    /** Orders the cameras by their distance from the segment's start. */
    public void sortSpeedCameraByDistance() {
        final MapPos first = getFirstPoint();
        Collections.sort(speedCameras, Comparator.comparingDouble(pos -> GeoUtils.distance(first, pos)));
    }

    public List<MapPos> getSpeedCamera() {
        return speedCameras;
    }

    public MapPos getFirstPoint() {
        return poses.get(0);
    }

    /** Bearing of the segment's first stretch. */
    public float getLineFirstDegree() {
        return bearing(poses.get(0), poses.get(1));
    }

    /**
     * The back bearing (bearing + 180) of the stretch nearest to pos. The navigator turns its
     * negation, plus 180, into the map rotation that puts the direction of travel at the top.
     */
    public float getTangentDegree(MapPos pos) {
        int best = 1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 1; i < poses.size(); i++) {
            double d = distanceToStretch(pos, poses.get(i - 1), poses.get(i));
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return (bearing(poses.get(best - 1), poses.get(best)) + 180) % 360;
    }

    /** Compass bearing from a to b in [0, 360). */
    public static float bearing(MapPos a, MapPos b) {
        double degrees = Math.toDegrees(Math.atan2(b.getX() - a.getX(), b.getY() - a.getY()));
        return (float) ((degrees + 360) % 360);
    }

    /** Planar distance (map units) from p to the stretch a-b. */
    private static double distanceToStretch(MapPos p, MapPos a, MapPos b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        double x = a.getX() + t * dx - p.getX();
        double y = a.getY() + t * dy - p.getY();
        return Math.sqrt(x * x + y * y);
    }
}
