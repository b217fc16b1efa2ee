/*
 * Base for bottom-sheet fragments that sit over the map hosted by MainActivity2. Its map-view and
 * float-fragment getters return null unless the fragment is added to a MainActivity2. Peek
 * commands and configuration resets are sent as named intents through the activity's
 * dispatchIntent. The camera helpers shift a position by half a UI height before animating to it,
 * so the point stays visible above a sheet.
 */
package app.map.ui.sheet;

import android.content.Intent;
import android.content.res.Configuration;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;

import app.client.core.base.BaseFragment;

public abstract class MapBaseFragment extends BaseFragment {


    // Moves the camera so that pos is shifted up by half of uiHeight on screen.
    public void moveCameraTo(MapPos pos, int uiHeight, float zoom, boolean showMinZoom){

        // Returns early when detached, because getMapView would then return null.
        if (isNotAttached() ) return;
        MapView mapView = getMapView();


        float currentZoom = mapView.getZoom();

        // The zoom is jumped with duration 0 to the final zoom so the pixel offset below is
        // measured at that zoom. With showMinZoom, zoom 16 and current 14 gives 16, while current
        // 17 stays 17.
        mapView.setZoom(showMinZoom ? Math.max(zoom, currentZoom) : currentZoom, 0);

        // Screen y grows downward, so uiHeight 400 picks a point 200 px below pos. Centering on it
        // shows pos 200 px above centre.
        int y = (int) mapView.mapToScreen(pos).getY() + uiHeight / 2;
        int x = (int) mapView.mapToScreen(pos).getX();
        MapPos mapPos = mapView.screenToMap(new ScreenPos(x, y));

        // Restores the starting zoom at once so that only the animation below changes the view.
        mapView.setZoom(currentZoom, 0);

        currentZoom = mapView.getZoom();

        mapView.animateTo(mapPos , showMinZoom? Math.max(zoom, currentZoom): currentZoom, 0.5f);

    }


    public void centerOnPosition(MapPos pos, int bottomSheetHeight, boolean setMinZoom) {

        // Zoom 16 matters only when setMinZoom is true; otherwise the current zoom is kept.
        moveCameraTo(pos, bottomSheetHeight , 16, setMinZoom);
    }


    public MapView getMapView() {
        if (isAttachedToMainActivity())
            return ((MainActivity2) getActivity()).getMapView();
        return null;
    }

    public FloatMapFragment getFloatFragment() {
        if (isAttachedToMainActivity())
            return ((MainActivity2) getActivity()).getFloatMapFragment();
        return null;
    }

    public boolean isNotAttached() {
        return !isAttachedToMainActivity();
    }

    public void lockPeek() {
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("LOCK"));
    }

    public void unlockPeek() {
        ((MainActivity2) getActivity()).dispatchIntent(new Intent("UNLOCK"));
    }


    public boolean isAttachedToMainActivity() {
        // Checks for a non-null activity and isAdded before the type check, so the MainActivity2
        // casts elsewhere depend on this method.
        return getActivity() != null && isAdded() && getActivity() instanceof MainActivity2;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, the sheet's active peek index is reset to 0 through the
        // activity.
        if (isAttachedToMainActivity()) {
            Intent intent = new Intent("SET_PEEK_ACTIVE_INDEX");
            intent.putExtra("index", 0);
            ((MainActivity2) getActivity()).dispatchIntent(intent);
        }
    }
}
