/*
 * Shows a taxi place through the base point sheet. loadDetails copies tid into point_id and adds a
 * second peek before the base load runs. Once the base has shown the point, showPoiSheet sets the
 * header texts and the taxi icon.
 */
package app.bus.sheet;

import app.map.ui.sheet.PoiBottomSheet;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * A taxi line or stand: the place of that id, with the taxi icon.
 */
public class TaxiDetailFragment extends PoiBottomSheet {
    public int getTaxiId() {
        return pointId;
    }

    public void showTaxi(int id) {
        loadPoi(id);
    }

    @Override
    public void loadDetails() {
        getArguments().putInt("point_id", getArguments().getInt("tid"));
        addSecondPeek();
        super.loadDetails();
    }

    @Override
    public boolean showPoiSheet() {
        // A false base result leaves the header untouched and is passed on.
        if (!super.showPoiSheet())
            return false;
        setH1TextWithColor(poiItem.poi.getDisplayName(), R.color.theme_color, R.color.white);
        setH2TextWithColor(poiItem.poi.getSubtitle(), R.color.deep_gray, R.color.white);
        setIconDrawable(getResources().getDrawable(R.drawable.ic_taxi), R.color.theme_color, R.color.white);
        reloadPeek();
        return true;
    }
}
