/*
 * Shows one bus line in a bottom sheet: a header, one row per station in route order, the line's
 * tags and, when the database holds another line with the same number, an action that opens that
 * other line on the map. showBusLine, showLine and loadDetails each put a placeholder item in
 * busLine and start LineLoadTask. That task reads the line and its stations on the thread pool
 * and, back on the main thread, hands them to renderBusLine. renderBusLine builds the rows, marks
 * the two stations closest to userPos, and starts AlternativeLinesTask to look for the other line.
 * Tapping a station row opens that station's details on the map.
 */
package app.bus.sheet;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.vividsolutions.jts.geom.Geometry;

import io.reactivex.disposables.Disposable;

import lib.map.drawable.DrawableConverter;
import app.map.metro.BusLineElement;
import app.map.metro.PointItem;
import app.core.main.data.database.DatabaseManager;
import app.map.ui.sheet.PoiDetailSheet;
import app.core.main.util.BitmapUtils;
import app.util.DisplayUtils;
import app.util.FontManager;
import app.util.GeoUtils;
import app.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutBusStationItem;

public class BusLineFragment extends PoiDetailSheet {

    /**
     * Rows added by the last renderBusLine, in station order; resetViews empties it.
     */
    public List<View> stationViews;
    public BottomSheetLayoutBusItem busLine;
    /**
     * Both jobs are disposed when the view is destroyed or stopLiveUpdates is called, and only if
     * set and not yet disposed.
     */
    public Disposable lineJob;
    public Disposable altLineJob;
    /**
     * Position used for distances and nearest-station marking; null means unknown, and showLine
     * and loadDetails turn a zero coordinate into null.
     */
    public MapPos userPos;
    /**
     * Marker styles built in loadDetails from the live-bus drawables, each of size 20 and kept
     * visible when markers overlap.
     */
    public MarkerStyle liveMarkerStyle;
    public MarkerStyle disabledMarkerStyle;

    /**
     * Loads the line row and its ordered stations. Runs on the thread pool, and its result reaches
     * the sheet only through the busLine field, and only while the placeholder it started from is
     * still there (no later showBusLine replaced it).
     */
    public class LineLoadTask extends AsyncTask<Void, Void, Void> {
        public long lineId;
        /**
         * Both fields capture busLine when the task is created, so the caller must assign its new
         * placeholder first. If the line query finds no row, line stays the placeholder and the
         * stations are added to it.
         */
        public BottomSheetLayoutBusItem placeholder = busLine;
        public BottomSheetLayoutBusItem line = busLine;

        public LineLoadTask(long lineId) {
            this.lineId = lineId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        public Void doInBackground(Void... voids) {
            // try-with-resources closes the wrapped connection even when a query throws; an
            // SQLException is only printed, and line keeps whatever was read before it.
            try (Connection connection = SFSUtilities.wrapConnection(DatabaseManager.getConnection(getActivity()))) {
                PreparedStatement statement;
                statement = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                statement.setLong(1, lineId);
                SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class);
                if (rs.next()) {
                    line = new BottomSheetLayoutBusItem(rs);
                }
                rs.close();
                statement.close();

                // Stations come back ordered by their position on the line, which sets the row
                // order and decides which rows count as first and last.
                statement = connection.prepareStatement("SELECT BUS_STATIONS.* FROM BUS_STATIONS JOIN STATION_LINE ON BUS_STATIONS.ID = STATION_LINE.STATION_ID WHERE STATION_LINE.LINE_ID = ? ORDER BY STATION_LINE.`ORDER` ASC");
                statement.setLong(1, lineId);
                rs = statement.executeQuery().unwrap(SpatialResultSet.class);
                while (rs.next()) {
                    line.stationItems.add(new BottomSheetLayoutBusStationItem(rs));
                }
                rs.close();

                statement.close();
                connection.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A later showBusLine has replaced busLine with a new placeholder, so this result is
            // dropped and the newer task renders its own.
            if (busLine != placeholder)
                return;
            busLine = line;
            hideLoading();
            renderBusLine();
        }
    }


    /**
     * Builds one station row. isNearest gives a green background and isNearest2 a blue one, and
     * only those two rows show a distance, and only when userPos is known.
     */
    public final View createStationView(BottomSheetLayoutBusStationItem s, boolean isFirst, boolean isLast, boolean isNearest, boolean isNearest2) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_bus_station_item, null);
        RelativeLayout rlDash = view.findViewById(R.id.rlDash);
        // The first row gets 34dp top padding and the last 34dp bottom padding; with a single
        // station both calls run, and the second sets the top back to zero.
        if (isFirst) {
            rlDash.setPadding(0, DisplayUtils.dpToPx(getContext(), 34), 0, 0);
        }
        if (isLast) {
            rlDash.setPadding(0, 0, 0, DisplayUtils.dpToPx(getContext(), 34));
        }
        LinearLayout ll = view.findViewById(R.id.llBase);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvDetail = view.findViewById(R.id.tvSubTitle);
        TextView tvDistance = view.findViewById(R.id.tvDistance);
        ImageButton ibLoadStation = view.findViewById(R.id.ibLoadStation);
        // The row's tag holds its load button, so code holding only the row view can reach it.
        view.setTag(ibLoadStation);

        tvTitle.setTypeface(FontManager.getInstance(getContext()).getTypeface());
        tvDetail.setTypeface(FontManager.getInstance(getContext()).getTypeface());
        tvDistance.setTypeface(FontManager.getInstance(getContext()).getTypeface());
        ibLoadStation.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);

        tvTitle.setText(s.title);
        tvDetail.setText("خطوط: " + s.lines);

        if (isNearest || isNearest2) {
            tvDistance.setVisibility(View.VISIBLE);
            // The distance text is formatted from GeoUtils.distance between the station and the
            // user.
            if (userPos != null) {
                tvDistance.setText(StringUtils.formatDistance(GeoUtils.distance(s.pos, userPos)));
            } else {
                tvDistance.setVisibility(View.GONE);
            }

            if (isNearest) {
                ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_green));
            } else if (isNearest2) {
                ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_blue));
            }
        }
        view.setOnClickListener(clickedView -> onStationClicked(s, clickedView));
        return view;
    }

    /**
     * Opens the station on the map fragment as a bus-station point with empty text fields; the
     * hosting activity must be MainActivity2.
     */
    private void onStationClicked(BottomSheetLayoutBusStationItem s, View view) {
        ((MainActivity2) getActivity()).getMapFragment().showPoiDetails(new PointItem(s.id, s.pos, "", "", "busstations", ""));
    }

    /**
     * Replaces the shown line: it clears the rows, installs a placeholder with only the id and
     * number, and starts a load for it. The placeholder must be in busLine before the task is
     * built, because the task captures it at that point; an earlier task still running sees the
     * changed field and drops its result.
     */
    public void showBusLine(long id, String line_number, MapPos userPos) {
        resetViews();
        busLine = new BottomSheetLayoutBusItem();
        busLine.id = id;
        busLine.lineNumber = line_number;
        this.userPos = userPos;
        new LineLoadTask(busLine.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public long getBusLineId() {
        // Throws if busLine is still null, which holds until showBusLine or loadDetails has run.
        return busLine.id;
    }

    public long getLineId() {
        return getBusLineId();
    }

    /**
     * Same as showBusLine; a user position with a zero coordinate counts as none, as in
     * loadDetails.
     */
    public void showLine(long id, String lineNumber, MapPos userPos) {
        showBusLine(id, lineNumber, userPos != null && userPos.getX() != 0 && userPos.getY() != 0 ? userPos : null);
    }

    /**
     * Stops the pending line jobs, as when the view goes.
     */
    public void stopLiveUpdates() {
        if (lineJob != null && !lineJob.isDisposed()) lineJob.dispose();
        if (altLineJob != null && !altLineJob.isDisposed()) altLineJob.dispose();
    }

    public final void renderBusLine() {
        // A detached sheet, or a line missing its number or detail text, closes the sheet instead
        // of rendering.
        if (isNotAttached()) {
            closeBottomSheet();
            return;
        }
        if (busLine == null || busLine.lineNumber == null || busLine.detail == null) {
            closeBottomSheet();
            return;
        }

        if (StringUtils.hasText(busLine.lineNumber)) {
            setH1TextWithColor("خط " + busLine.lineNumber, R.color.cyan, R.color.white);
        }

        if (StringUtils.hasText(busLine.detail)) {
            setH2TextWithColor(busLine.detail, R.color.text, R.color.white);
        }

        // With two or more stations, another subtitle names the first and last stations; for
        // example, stations A, B, C give "A/C".
        if (busLine.stationItems.size() > 1) {
            setH2TextWithColor(busLine.stationItems.get(0).title + "/" + busLine.stationItems.get(busLine.stationItems.size() - 1).title, R.color.text, R.color.white);
        }

        setIconDrawable(getResources().getDrawable(R.drawable.ic_bus_line), R.color.cyan, R.color.white);

        stationViews = new ArrayList<>();

        // Zero means no station is marked. Both stay zero when the user position is unknown or
        // there are no stations, and nearest2Id stays zero when the line has one station.
        int nearestId = 0;
        int nearest2Id = 0;
        if (userPos != null) {
            double nearestDist = 0;
            double nearest2Dist = 0;
            // The station that was nearest before a closer one is found becomes the second one,
            // and so does a later station between the two
            for (BottomSheetLayoutBusStationItem s : busLine.stationItems) {
                // Example with distances 300, 100, 200 in that order: the first becomes nearest;
                // the second takes its place and pushes it to second; the third, at 200, beats the
                // second slot's 300. So the 100 station is green and the 200 station is blue.
                double dist = GeoUtils.distance(s.pos, userPos);
                // A nearestDist of zero means no station has been seen yet, so the first station
                // always takes the nearest slot.
                if (nearestDist == 0 || dist < nearestDist) {
                    nearest2Id = nearestId;
                    nearest2Dist = nearestDist;
                    nearestId = s.id;
                    nearestDist = dist;
                } else if (nearest2Dist == 0 || dist < nearest2Dist) {
                    nearest2Id = s.id;
                    nearest2Dist = dist;
                }
            }
        }

        int stationHeight = DisplayUtils.dpToPx(getContext(), 80);
        for (int i = 0; i < busLine.stationItems.size(); i++) {
            BottomSheetLayoutBusStationItem s = busLine.stationItems.get(i);
            // Each row is 80dp high and is told whether it is first, last, nearest or second
            // nearest, matched by station id.
            stationViews.add(createStationView(s, i == 0, i == (busLine.stationItems.size() - 1), s.id == nearestId, s.id == nearest2Id));
            addViewWithParams(stationViews.get(stationViews.size() - 1), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, stationHeight));
        }

        for (int i = 0; i < busLine.tagItems.size(); i++) {
            addTagItem(busLine.tagItems.get(i));
        }

        // Each render starts a fresh lookup for another line with this number; if one is found,
        // its result adds an action button.
        new AlternativeLinesTask(busLine.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        addPeek(200);
        reloadPeek();
    }

    @Override
    public void loadDetails() {
        super.loadDetails();

        busLine = new BottomSheetLayoutBusItem();
        // Arguments: bid is the line id (default 0), ln the line number (default "0"), and srx and
        // sry the user position.
        busLine.id = getArguments().getLong("bid", 0);
        busLine.lineNumber = getArguments().getString("ln", "0");

        MarkerStyleBuilder markerStyleBuilder;
        markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(20f);
        markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(DrawableConverter.toBitmap(getResources().getDrawable(R.drawable.ic_bus_live))));
        markerStyleBuilder.setHideIfOverlapped(false);
        liveMarkerStyle = markerStyleBuilder.buildStyle();

        markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(20f);
        markerStyleBuilder.setBitmap(BitmapUtils.toCartoBitmap(DrawableConverter.toBitmap(getResources().getDrawable(R.drawable.ic_bus_live_for_disabled))));
        markerStyleBuilder.setHideIfOverlapped(false);
        disabledMarkerStyle = markerStyleBuilder.buildStyle();

        // The user position is kept only when both coordinates are non-zero; otherwise distances
        // and nearest marking are skipped.
        if (getArguments().getDouble("srx", 0) != 0 && getArguments().getDouble("sry", 0) != 0) {
            userPos = new MapPos(getArguments().getDouble("srx", 0), getArguments().getDouble("sry", 0));
        } else {
            userPos = null;
        }

        new LineLoadTask(busLine.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        // Pending jobs are disposed before the base class tears the view down, and the map's point
        // layer is cleared only while attached to the main activity.
        if (lineJob != null && !lineJob.isDisposed()) {
            lineJob.dispose();
        }
        if (altLineJob != null && !altLineJob.isDisposed()) {
            altLineJob.dispose();
        }
        if (isAttachedToMainActivity()) {
            getFloatFragment().clearPoiLayer();
        }
        super.onDestroyView();
    }

    @Override
    public void resetViews() {
        super.resetViews();
        // stationViews is null until the first render, so this check keeps an earlier reset from
        // failing.
        if (stationViews != null) {
            stationViews.clear();
        }
    }

    /**
     * Looks up another line with the same line number but a different id and, if one is found,
     * offers an action that opens it on the map.
     */
    public class AlternativeLinesTask extends AsyncTask<Void, Void, Boolean> {

        public long lineId;
        public Geometry geometry;

        public AlternativeLinesTask(long lineId) {
            this.lineId = lineId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            boolean result = false;
            try {
                Connection connection = SFSUtilities.wrapConnection(DatabaseManager.getConnection(getActivity()));
                PreparedStatement statement;
                // ?1 appears twice, and one setLong binds both uses. Only the first matching row
                // is used, and its ID replaces lineId.
                statement = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE LINE_NUMBER = (SELECT LINE_NUMBER FROM BUS_LINES WHERE ID = ?1) AND ID != ?1");
                statement.setLong(1, lineId);
                SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class);
                if (rs.next()) {
                    lineId = rs.getLong("ID");
                    geometry = rs.getGeometry("geometry");
                    result = true;
                }
                rs.close();
                statement.close();
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Clears the map's clickable pins before showing the other line, and does nothing once the
         * sheet is no longer attached to the main activity.
         */
        private void addAlternativeItem(BusLineElement bus) {
            if (isAttachedToMainActivity()) {
                ((MainActivity2) getActivity()).getMapFragment().clearClickablePins();
                ((MainActivity2) getActivity()).getMapFragment().showPoiDetails(bus);
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The button appears only while still attached, and only when a row with a positive id
            // and a geometry was found.
            if (isAttachedToMainActivity() && result && lineId > 0 && geometry != null) {

                // This local lineId shadows the field; both the int id and the type are derived
                // from the field's value by StringUtils.
                int lineId = StringUtils.parseIntId(String.valueOf(this.lineId));
                String lineType = StringUtils.resolveType(String.valueOf(this.lineId));
                BusLineElement bus = new BusLineElement(lineId, null, geometry, "", "", "bus", "BUS", busLine.lineNumber, lineType);
                showActionButton("مسیر برگشت", R.drawable.ic_supplement_line_white_18dp, () -> addAlternativeItem(bus));
                // The poi listener is attached to the same element the button opens, and only when
                // the float fragment supplies one.
                if (getFloatFragment() != null && getFloatFragment().getPoiListener() != null) {
                    bus.setPoiListener(getFloatFragment().getPoiListener());
                }
            }
        }
    }
}
