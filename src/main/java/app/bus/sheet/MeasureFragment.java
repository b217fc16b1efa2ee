package app.bus.sheet;

import android.os.Handler;

import com.carto.core.MapPos;

import app.map.ui.sheet.PoiDetailSheet;
import app.util.GeoUtils;
import app.utils.StringUtils;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * Measures the distance from a pinned start point to the centre of the map, updated twice a
 * second while the user moves the map.
 */
public class MeasureFragment extends PoiDetailSheet {
    /**
     * Launch height (dp): the header, the frequent actions and the coordinate row.
     */
    public static int peekHeight = 231;
    public MapPos start;
    public final Handler handler = new Handler();

    private void showDistance() {
        if (isNotAttached()) return;
        setH2TextWithColor(StringUtils.formatDistance(GeoUtils.distance(start, getMapView().getFocusPos())), R.color.deep_gray, R.color.white);
        handler.postDelayed(this::showDistance, 500);
    }

    @Override
    public void loadDetails() {
        super.loadDetails();
        start = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        if (hasFloatFragment()) getFloatFragment().replacePin(start);
        showPlace("اندازه‌گیری فاصله", null, null, start, "near", "share");
        showDistance();
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
