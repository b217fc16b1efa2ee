/*
 * Shows one bus station in a bottom sheet: its title, an icon chosen by its accessibility flag,
 * one row per line serving it, the joined line numbers and a routing action. loadDetails reads the
 * station id from the arguments and, like loadStation, starts StationLoadTask. That task reads the
 * station and its lines on the thread pool and passes the result to showStationDetails on the main
 * thread. showStationDetails stores the station position in dataMap under "pos", which
 * onSheetStateChanged later uses to move the map. Tapping a line row opens that line on the map,
 * and tapping a tag runs the tag's action.
 */
package app.bus.sheet;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.vividsolutions.jts.geom.Geometry;

import app.map.metro.BusLineElement;
import app.core.main.data.database.DatabaseManager;
import app.map.ui.sheet.PoiDetailSheet;
import app.util.DisplayUtils;
import app.util.FontManager;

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
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutTagItem;

public class BusStationFragment extends PoiDetailSheet {

    /**
     * Line rows of the shown station; the list is created only in loadDetails, which must run
     * before showStationDetails appends to it.
     */
    public List<View> busViews;
    public int stationId;
    /**
     * The most recent load, kept so that a newer one can cancel it.
     */
    public StationLoadTask loadTask;

    public class StationLoadTask extends AsyncTask<Void, Void, BottomSheetLayoutBusStationItem> {
        public int stationId;

        public StationLoadTask(int stationId) {
            this.stationId = stationId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public BottomSheetLayoutBusStationItem doInBackground(Void... voids) {
            try (Connection connection = SFSUtilities.wrapConnection(DatabaseManager.getConnection(getActivity()))) {
                PreparedStatement statement;
                statement = connection.prepareStatement("SELECT * FROM BUS_STATIONS WHERE id = ?");
                statement.setInt(1, stationId);
                SpatialResultSet rs = statement.executeQuery().unwrap(SpatialResultSet.class);
                // The item carries the requested id even when no row matches; in that case it
                // holds no data read from the database.
                BottomSheetLayoutBusStationItem busStation = new BottomSheetLayoutBusStationItem();
                busStation.id = stationId;
                if (rs.next()) {
                    Geometry geometry = rs.getGeometry("geometry");
                    // The position comes from the first coordinate of the stored geometry.
                    busStation.pos = new MapPos(geometry.getCoordinate().x, geometry.getCoordinate().y);
                    busStation.title = rs.getString("TITLE");
                    busStation.isAccessibility = rs.getBoolean("is_accessibility");
                    // The line query runs only when the station exists. The next lines replace rs
                    // and statement, so the closes after the block always close the current ones.
                    rs.close();
                    statement.close();
                    statement = connection.prepareStatement("SELECT BUS_LINES.* FROM BUS_LINES JOIN STATION_LINE ON BUS_LINES.ID = STATION_LINE.LINE_ID WHERE STATION_LINE.STATION_ID = ?");
                    statement.setInt(1, stationId);
                    rs = statement.executeQuery().unwrap(SpatialResultSet.class);
                    while (rs.next()) {
                        busStation.busItems.add(new BottomSheetLayoutBusItem(rs));
                    }
                }
                rs.close();

                statement.close();
                connection.close();
                return busStation;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // After a database error, null reaches showStationDetails, which closes the sheet.
            return null;
        }

        @Override
        public void onPostExecute(BottomSheetLayoutBusStationItem busStation) {
            super.onPostExecute(busStation);
            showStationDetails(busStation);
        }
    }

    /**
     * Switches to another station: clears the rows, shows loading and starts a load that cancels
     * any earlier one.
     */
    public void loadStation(int sid) {
        resetViews();
        stationId = sid;
        showLoading();
        loadBusLines();
    }

    public void showStation(int sid) {
        loadStation(sid);
    }

    public final void loadBusLines() {
        // A load still running for an earlier station is cancelled, so its lines are not added.
        if (loadTask != null)
            loadTask.cancel(false);
        loadTask = new StationLoadTask(stationId);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds one line row with its title, detail and up to six tags; the row's tag holds the line
     * item.
     */
    public final View createBusLineView(BottomSheetLayoutBusItem busLine) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_bus_line_item, null);
        view.setTag(busLine);
        FontManager.applyTypeface(getContext(), (ViewGroup) view);
        ImageView ivIcon = view.findViewById(R.id.ivIcon);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvDetail = view.findViewById(R.id.tvDetail);
        TextView[] tags = {
                view.findViewById(R.id.tvTag1),
                view.findViewById(R.id.tvTag2),
                view.findViewById(R.id.tvTag3),
                view.findViewById(R.id.tvTag4),
                view.findViewById(R.id.tvTag5),
                view.findViewById(R.id.tvTag6)
        };

        ivIcon.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);

        if (busLine.tagItems.size() > 0) {
            // Tags past the sixth are ignored, and a null entry leaves its slot as the layout
            // defines it; slot i always takes tag i.
            for (int i = 0; i < Math.min(busLine.tagItems.size(), 6); i++) {
                if (busLine.tagItems.get(i) != null) {
                    switch (i) {
                        case 0:
                            bindTagButton(tags[0], busLine.tagItems.get(i));
                            break;
                        case 1:
                            bindTagButton(tags[1], busLine.tagItems.get(i));
                            break;
                        case 2:
                            bindTagButton(tags[2], busLine.tagItems.get(i));
                            break;
                        case 3:
                            bindTagButton(tags[3], busLine.tagItems.get(i));
                            break;
                        case 4:
                            bindTagButton(tags[4], busLine.tagItems.get(i));
                            break;
                        case 5:
                            bindTagButton(tags[5], busLine.tagItems.get(i));
                            break;
                    }
                }
            }
        }

        tvTitle.setText("خط " + busLine.lineNumber);
        tvDetail.setText(busLine.detail);

        view.setOnClickListener(clickedView -> onBusLineClicked(busLine, clickedView));
        return view;
    }

    /**
     * Opens the line on the map with its stored geometry; the id is narrowed to int.
     */
    private void onBusLineClicked(BottomSheetLayoutBusItem busLine, View view) {
        ((MainActivity2) getActivity()).getMapFragment().showPoiDetails(new BusLineElement((int) busLine.id, null, busLine.lineGeom, "", "", "bus", "", busLine.lineNumber));
    }


    @Override
    public void onDestroyView() {
        // Here the base class is torn down first, then the point layer is cleared if the sheet is
        // still attached to the main activity.
        super.onDestroyView();
        if (isAttachedToMainActivity()) {
            getFloatFragment().clearPoiLayer();
        }
    }

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);
        // Sheet states 0 and 1 as reported by the base sheet
        if (newState == 0) {
            // State 0 moves the map to the station at the current zoom; state 1 centres it with an
            // offset of peekHeight minus 56, in dp. Neither does anything before a station has
            // been shown, since only showStationDetails sets pos.
            if (dataMap.get("pos") != null)
                ((MainActivity2) getActivity()).getMapView().moveTo(((MapPos) dataMap.get("pos")), ((MainActivity2) getActivity()).getMapView().getZoom(), .5f);
        } else if (newState == 1) {
            if (dataMap.get("pos") != null)
                centerOnPosition((MapPos) dataMap.get("pos"), DisplayUtils.dpToPx(getContext(), peekHeight - 56), true);
        }
    }

    public int getStationId() {
        return stationId;
    }

    public final void showStationDetails(BottomSheetLayoutBusStationItem busStation) {
        if (isNotAttached()) {
            closeBottomSheet();
            return;
        }
        // A failed load (null), or a station without a title or position, closes the sheet.
        if (busStation == null || busStation.title == null || busStation.pos == null) {
            closeBottomSheet();
            return;
        }

        dataMap.put("pos", busStation.pos);

        setH1TextWithColor("ایستگاه " + busStation.title, R.color.theme_color, R.color.white);
        setH2TextWithColor("خطوط:", R.color.cyan, R.color.white);

        if (busStation.isAccessibility) {
            setIconDrawableWithTint(getResources().getDrawable(R.drawable.ic_bus_for_disabled), null, 1f);
        } else {
            setIconDrawableWithTint(getResources().getDrawable(R.drawable.ic_bus), null, 1f);
        }

        // Each line row is 64dp high.
        int busItemHeight = DisplayUtils.dpToPx(getContext(), 64);
        String lines = "";

        for (int i = 0; i < busStation.busItems.size(); i++) {
            View busLineView = createBusLineView(busStation.busItems.get(i));
            busViews.add(busLineView);
            addViewWithParams(busLineView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, busItemHeight));
            lines += busStation.busItems.get(i).lineNumber;
            if (i < busStation.busItems.size() - 1) {
                lines += " - ";
            }
        }
        setSh2TextWithColor(lines, R.color.dark_gray, R.color.white);
        hideLoading();
        addPeek(200);
        reloadPeek();

        // The action passes the station's position and title to the activity's routing.
        showActionButton("مسیریابی", R.drawable.ic_directions_white_18dp, () -> onNavigateClicked(busStation));
    }

    private void onNavigateClicked(BottomSheetLayoutBusStationItem station) {
        ((MainActivity2) getActivity()).startRouting(null, null, station.pos, station.title, false, true, true);
    }

    public final void bindTagButton(TextView button, final BottomSheetLayoutTagItem tagItem) {
        button.setVisibility(View.VISIBLE);
        button.setText(tagItem.text);
        // mutate gives this button its own background drawable state, so the colour filter does
        // not spread to other views sharing that drawable.
        button.getBackground().mutate().setColorFilter(getResources().getColor(tagItem.color), PorterDuff.Mode.SRC_ATOP);
        button.setOnClickListener(view -> {
            if (tagItem.action != null) {
                // The action is posted to run after the click handling returns; a tag without an
                // action makes the click do nothing.
                new Handler().post(tagItem.action);
            }
        });
    }

    @Override
    public void loadDetails() {
        super.loadDetails();
        // sid defaults to 0 when absent; the list is created before the load starts so that
        // showStationDetails can append to it.
        stationId = getArguments().getInt("sid", 0);
        busViews = new ArrayList<>();
        showLoading();
        loadBusLines();
    }
}
