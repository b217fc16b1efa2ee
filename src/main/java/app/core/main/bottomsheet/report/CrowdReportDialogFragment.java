/*
 * Builds a vertical list in code: a title, then one clickable row per TYPES entry. Tapping a row
 * passes that entry's key to sendReport. sendReport reads the map-state bundle from the arguments,
 * converts the snapped and GPS positions to WGS84, and sends them through ApiClient with the
 * speed, heading and device uuid. The dialog closes straight after sending and does not wait for
 * the answer. On success the parent NavigatorFragment shows its confirmation if it is still
 * attached; on failure a toast is shown.
 */
package app.core.main.bottomsheet.report;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.carto.core.MapPos;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.zenvevex.carto.map.android.view.MapView;

import java.util.HashMap;
import java.util.Map;

import app.bottomsheet.detail.NavigatorFragment;
import app.network.api.ApiClient;
import app.rightmenu.AppUtils;
import app.util.DisplayUtils;
import app.util.FontManager;

/**
 * Lets the driver report a road event (traffic, accident, police, works, road closed) at the
 * current position while navigating. The position comes in the argument "SEND_DATA_BUNDLE_TAG"
 * (MapStateBundle keys); the report goes to the app server and the navigator confirms it.
 */
public class CrowdReportDialogFragment extends BottomSheetDialogFragment {

    /**
     * Each pair is {key sent as "type", label shown on the row}. Rows appear in array order, so
     * adding a report kind means adding one pair.
     */
    private static final String[][] TYPES = {
            {"traffic", "ترافیک سنگین"},
            {"accident", "تصادف"},
            {"police", "پلیس"},
            {"road_works", "عملیات عمرانی"},
            {"road_closed", "مسیر مسدود"},
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = DisplayUtils.dpToPx(requireContext(), 16);
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(requireContext());
        title.setText("گزارش در مسیر");
        title.setTextSize(18);
        title.setGravity(Gravity.START);
        root.addView(title);

        for (String[] type : TYPES) {
            TextView row = new TextView(requireContext());
            row.setText(type[1]);
            row.setTextSize(16);
            row.setGravity(Gravity.START);
            row.setPadding(0, padding, 0, padding);
            // The lambda captures this iteration's pair, so each row sends its own key.
            row.setOnClickListener(v -> sendReport(type[0]));
            root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        FontManager.applyTo(requireContext(), root);
        return root;
    }

    private void sendReport(String type) {
        // If the argument or its inner bundle is missing, nothing is sent and the dialog only
        // closes.
        Bundle state = getArguments() != null ? getArguments().getBundle("SEND_DATA_BUNDLE_TAG") : null;
        if (state == null) {
            dismiss();
            return;
        }
        // The bundle holds positions in the map projection. toWgs84 returns longitude as X and
        // latitude as Y, which is why getX goes to "lng". A missing key reads as 0.0 through
        // Bundle.getDouble.
        MapPos snapped = MapView.projection.toWgs84(new MapPos(state.getDouble("SNAPPED_MAP_POS_X"), state.getDouble("SNAPPED_MAP_POS_Y")));
        MapPos gps = MapView.projection.toWgs84(new MapPos(state.getDouble("GPS_MAP_POS_X"), state.getDouble("GPS_MAP_POS_Y")));
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV6");
        params.put("method", "sendCrowdReport");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getUuid(requireContext()));
        params.put("type", type);
        params.put("lng", String.valueOf(snapped.getX()));
        params.put("lat", String.valueOf(snapped.getY()));
        params.put("gps_lng", String.valueOf(gps.getX()));
        params.put("gps_lat", String.valueOf(gps.getY()));
        // SPEED is read as an int and DEGREE as a float. Either one reads as 0 when absent.
        params.put("speed", String.valueOf(state.getInt("SPEED")));
        params.put("degree", String.valueOf(state.getFloat("DEGREE")));

        // The parent and the application context are taken now because the callbacks run after
        // dismiss(). By then requireContext() would throw, and the toast needs a context that
        // outlives the dialog.
        Fragment parent = getParentFragment();
        Context context = requireContext().getApplicationContext();
        ApiClient.sendRequest(context, params,
                response -> {
                    // By the time the answer arrives the parent may be null or detached, so it is
                    // checked again here.
                    if (parent instanceof NavigatorFragment && parent.isAdded()) {
                        ((NavigatorFragment) parent).showCrowdReportMessage();
                    }
                },
                error -> Toast.makeText(context, "ارسال گزارش ممکن نشد", Toast.LENGTH_SHORT).show());
        // The dialog closes without waiting, because neither callback refers to it.
        dismiss();
    }
}
