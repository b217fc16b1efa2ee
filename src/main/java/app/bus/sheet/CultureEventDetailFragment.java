/*
 * Fills a place sheet with one cultural event read from the fragment arguments. loadDetails runs
 * the base setup, then showEvent clears the old views and records the id. It then sets the date
 * row and adds any description and link rows, before showPlace lays out the header with the near
 * and share actions.
 */
package app.bus.sheet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.carto.core.MapPos;

import app.map.ui.sheet.PoiDetailSheet;
import app.utils.StringUtils;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;

/**
 * A cultural event: its name, organiser, date, description, a link that opens in the browser, and
 * its position.
 */
public class CultureEventDetailFragment extends PoiDetailSheet {
    public int eventId;

    public int getEventId() {
        return eventId;
    }

    public void showEvent(int id, MapPos pos, String name, String description, String unit, String date, String link) {
        resetViews();
        eventId = id;
        setH3TextWithColor(date, R.color.deep_gray, R.color.white);
        // Description and link rows are added only for non-empty text; tapping the link row sends
        // an ACTION_VIEW intent with the text parsed as a URI.
        if (StringUtils.isNotEmpty(description))
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(description, R.drawable.ic_info_outline_white_24dp, null), true);
        if (StringUtils.isNotEmpty(link))
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(link, R.drawable.ic_share_white_24dp,
                    () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))), true);
        showPlace(name, unit, null, pos, "near", "share");
    }

    @Override
    public void loadDetails() {
        super.loadDetails();
        Bundle b = getArguments();
        showEvent(b.getInt("event_id"), new MapPos(b.getDouble("x"), b.getDouble("y")), b.getString("name"), b.getString("description"),
                b.getString("unit"), b.getString("date"), b.getString("link"));
    }
}
