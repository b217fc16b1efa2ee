package app.bus.sheet;

import android.os.Bundle;

import com.carto.core.MapPos;

import app.map.ui.sheet.PoiDetailSheet;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * A traffic camera: the direction it watches and its position.
 */
public class CameraDetailFragment extends PoiDetailSheet {
    /**
     * Launch height (dp): the header, the frequent actions and the coordinate row.
     */
    public static int peekHeight = 231;
    public int cameraId;

    public int getCameraId() {
        return cameraId;
    }

    public void showCamera(int id, String title, MapPos pos) {
        resetViews();
        cameraId = id;
        showPlace("دوربین ترافیکی", title, getResources().getDrawable(R.drawable.ic_speed_camera), pos, "near", "share");
    }

    @Override
    public void loadDetails() {
        super.loadDetails();
        Bundle b = getArguments();
        showCamera(b.getInt("cam_id"), b.getString("title"), new MapPos(b.getDouble("x"), b.getDouble("y")));
    }
}
