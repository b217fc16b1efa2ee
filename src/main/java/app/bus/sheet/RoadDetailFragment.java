package app.bus.sheet;

import android.os.Bundle;

import com.carto.core.MapPos;

import app.map.IconLoader;
import app.map.ui.sheet.PoiDetailSheet;
import app.util.DisplayUtils;
import app.utils.StringUtils;

/**
 * A road, or any point of the map, at a position: its name and icon when the map item gave them,
 * with routing and nearby search from there.
 */
public class RoadDetailFragment extends PoiDetailSheet {
    /**
     * A zoom above 0 also brings the map to that zoom at the position.
     */
    public void showRoadByNode(MapPos pos, String title, String type, float zoom) {
        resetViews();
        if (zoom > 0) moveCameraTo(pos, DisplayUtils.dpToPx(getContext(), DEFAULT_PEEK_HEIGHT), zoom, true);
        showPlace(StringUtils.isNotBlank(title) ? title : "موقعیت انتخاب‌شده", null,
                StringUtils.isNotBlank(type) ? IconLoader.load(getContext(), type) : null, pos, "near", "share");
    }

    public void showRoadByPos(MapPos pos) {
        showRoadByNode(pos, null, null, 0);
    }

    @Override
    public void loadDetails() {
        super.loadDetails();
        Bundle b = getArguments();
        showRoadByNode(new MapPos(b.getDouble("x"), b.getDouble("y")), b.getString("title"), b.getString("type"), b.getFloat("zoom"));
    }
}
