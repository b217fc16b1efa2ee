package app.bus.sheet;

import android.os.Bundle;

import com.carto.core.MapPos;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * One bus of a line: the line with its stations, the stations nearest to the bus marked, the bus
 * (and whether it suits wheelchairs) in the third header row and a pin at its position.
 */
public class BusDetailFragment extends BusLineFragment {
    public int busId;

    public int getBusId() {
        return busId;
    }

    public void showBus(int busId, long lineId, boolean isAccessibility, MapPos pos) {
        this.busId = busId;
        showBusLine(lineId, "", pos);
        dataMap.put("pos", pos);
        setH3TextWithColor("اتوبوس " + busId + (isAccessibility ? " - مناسب معلولان" : ""), R.color.dark_gray, R.color.white);
        if (hasFloatFragment()) getFloatFragment().replacePin(pos);
    }

    @Override
    public void loadDetails() {
        lockPeek();
        addSecondPeek();
        Bundle b = getArguments();
        showBus(b.getInt("busId"), b.getLong("lineId"), b.getBoolean("is_accessibility"), new MapPos(b.getDouble("x"), b.getDouble("y")));
    }
}
