package app.bus.sheet;

import app.map.ui.sheet.PoiBottomSheetFragment;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * A grave: the name and burial date of the dead in the header, the details from the bundle as
 * rows, and a pin at the grave when showIcon is set.
 */
public class GraveDetailFragment extends PoiBottomSheetFragment {
    @Override
    public boolean showPoiSheet() {
        if (!super.showPoiSheet())
            return false;
        setH1TextWithColor(poiItem.poi.getTitle(), R.color.theme_color, R.color.white);
        setH2TextWithColor(poiItem.poi.getSubtitle(), R.color.deep_gray, R.color.white);
        if (showIcon && hasFloatFragment()) getFloatFragment().replacePin(poiItem.poi.getPosition());
        reloadPeek();
        return true;
    }
}
