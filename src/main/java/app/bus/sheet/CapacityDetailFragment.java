/*
 * Fills a POI bottom sheet with a title, a tinted icon and one status line, all taken from the
 * POI's detail map. When a health_effect entry is present, the status text comes from the status
 * entry and the icon takes the POI's own parsed color. Otherwise the sheet reports free capacity
 * from empty_num and picks one of four capacity color resources, either from the color entry or
 * from capacity thresholds. Nothing is drawn and false is returned when the parent sheet declines
 * to show.
 */
package app.bus.sheet;

import android.graphics.Color;

import app.map.IconLoader;
import lib.map.drawable.DrawableConverter;
import app.map.ui.sheet.PoiBottomSheet;
import app.core.main.util.BitmapUtils;
import app.utils.StringUtils;

import org.zenvevex.map.traffic.ahwaz.R;

public class CapacityDetailFragment extends PoiBottomSheet {

    @Override
    public boolean showPoiSheet() {

        if (!super.showPoiSheet())
            return false;

        setH1TextWithColor(poiItem.poi.getTitle(), R.color.theme_color, R.color.white);

        if (StringUtils.isNotEmpty(poiItem.detailMap.get("health_effect"))) {

            String status = poiItem.detailMap.get("status");

            // Color.parseColor throws IllegalArgumentException on a malformed string, so iconColor
            // must be a valid color such as #RRGGBB.
            int color = Color.parseColor(poiItem.iconColor);

            if ("-".equals(status))
                status = "اطلاعاتی در دسترس نیست.";

            getIconView().setImageBitmap(BitmapUtils.tintIcon(getContext(), DrawableConverter.toBitmap(IconLoader.getIcon(getActivity(), poiItem.poi.getIconName())), R.color.black, color));
            setH2Text(status);

        } else {

            // -1 means capacity is unknown. It stays -1 when empty_num is missing, empty or not a
            // number.
            int capacity = -1;

            if (StringUtils.isNumeric(poiItem.detailMap.get("empty_num")))
                capacity = Integer.parseInt(poiItem.detailMap.get("empty_num"));


            int colorRes;

            if (StringUtils.isNotEmpty(poiItem.detailMap.get("color"))) {

                // Upper-casing makes the match case-insensitive, so "#cc0000" maps to
                // capacity_color_04. Unknown codes and the grey code fall to capacity_color_01.
                switch (poiItem.detailMap.get("color").toUpperCase()) {

                    case "#00B050": //سبز
                        colorRes = R.color.capacity_color_02;
                        break;

                    case "#CC0000": //قرمز
                        colorRes = R.color.capacity_color_04;
                        break;

                    case "#FFA624": //نارنجی
                        colorRes = R.color.capacity_color_03;
                        break;

                    case "#898989":
                    default:
                        colorRes = R.color.capacity_color_01;
                        break;
                }

            } else {

                colorRes = R.color.capacity_color_04;

                // Traced thresholds: 60 gives capacity_color_02, 30 gives 03, 10 or 0 keep 04, and
                // the unknown value -1 gives 01.
                if (capacity > 50)
                    colorRes = R.color.capacity_color_02;
                else if (capacity > 20)
                    colorRes = R.color.capacity_color_03;
                else if (capacity < 0)
                    colorRes = R.color.capacity_color_01;
            }

            String status = "اطلاعاتی در دسترس نیست.";

            // The second test only matches exactly 0, which shows the full-capacity text. A value
            // of -1 keeps the no-information text.
            if (capacity > 0)
                status = "ظرفیت خالی: " + capacity;
            else if (capacity >= 0)
                status = "ظرفیت تکمیل";


            // Passes the color resource id to tintIconWithColor, where the health branch passes a
            // parsed color value to tintIcon.
            getIconView().setImageBitmap(BitmapUtils.tintIconWithColor(getContext(), DrawableConverter.toBitmap(IconLoader.getIcon(getActivity(), poiItem.poi.getIconName())), R.color.black, colorRes));
            setH2TextWithColor(status, colorRes, R.color.white);
        }


        addPeek(8);
        reloadPeek();

        return true;
    }
}
