/*
 * Shows another player's last known location in a bottom sheet. loadDetails reads a title and
 * playerId from the arguments, loads the avatar, and looks the player up in LocationStore. With a
 * stored location it projects lng/lat to map coordinates, focuses the camera one second later and
 * offers a routing button to that position. With no location or on a JSON error, it closes the
 * sheet.
 */
package app.bus.sheet;

import android.os.Handler;

import com.carto.core.MapPos;

import app.rightmenu.LocationStore;
import app.map.ui.sheet.PoiDetailSheet;
import app.traffic.client.util.AvatarUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;

public class UserLocationFragment extends PoiDetailSheet {

    public MapPos userPosition;

    private void startNavigation() {
        ((MainActivity2) getActivity()).startRouting(null, null, userPosition, getH1Text(), false, true, true);
    }

    /**
     * Does nothing without a float fragment. Otherwise it moves the camera, replaces the pin, and
     * draws an accuracy circle whose radius is the stored accuracy before unlocking the peek.
     */
    private void focusUserLocation(int accuracy) {
        if (hasFloatFragment()) {
            moveCameraTo(userPosition, 56, 17.5F, true);
            getFloatFragment().replacePin(userPosition);
            getFloatFragment().showAccuracyCircle(userPosition, accuracy);
            unlockPeek();
        }
    }

    @Override
    public void loadDetails() {
        super.loadDetails();
        hideLoading();

        String title = getArguments().getString("title");
        int playerId = getArguments().getInt("playerId");

        setH1TextWithColor(title, R.color.theme_color, R.color.white);
        AvatarUtils.loadAvatar(getActivity(), getIconView(), playerId, R.drawable.ic_avatar);


        try {
            // getDouble and getInt throw JSONException when lng, lat or accuracy is missing; the
            // catch below then closes the sheet.
            JSONObject player = LocationStore.getInstance(getActivity()).getPlayerLocation(playerId);

            if (player != null) {

                double lng = player.getDouble("lng");
                double lat = player.getDouble("lat");

                // MapPos takes longitude first as x, then latitude as y. fromWgs84 converts them
                // into the map view's projection.
                userPosition = MapView.projection.fromWgs84(new MapPos(lng, lat));

                final int accuracy = player.getInt("accuracy");

                // new Handler() binds to the calling thread's looper; focusUserLocation runs there
                // after 1000 ms.
                new Handler().postDelayed(() -> focusUserLocation(accuracy), 1_000);

                showActionButton("مسیریابی", R.drawable.ic_directions_white_24dp, this::startNavigation);
            } else {
                closeBottomSheet();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            closeBottomSheet();
        }
    }
}
