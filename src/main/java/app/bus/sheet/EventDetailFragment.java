package app.bus.sheet;

import android.os.Bundle;

import com.carto.core.MapPos;

import app.map.ui.sheet.PoiDetailSheet;

/**
 * A road event: its title, description and icon, at its position (which identifies it).
 */
public class EventDetailFragment extends PoiDetailSheet {
    /**
     * Launch height (dp): the header, the frequent actions and the coordinate row.
     */
    public static int peekHeight = 231;
    public MapPos position;

    public MapPos getPosition() {
        return position;
    }

    public void showEvent(String title, String description, int iconRes, MapPos pos) {
        resetViews();
        position = pos;
        showPlace(title, description, iconRes != 0 ? getResources().getDrawable(iconRes) : null, pos, "near", "share");
    }

    @Override
    public void loadDetails() {
        super.loadDetails();
        Bundle b = getArguments();
        showEvent(b.getString("title"), b.getString("description"), b.getInt("icon"), new MapPos(b.getDouble("x"), b.getDouble("y")));
    }
}
