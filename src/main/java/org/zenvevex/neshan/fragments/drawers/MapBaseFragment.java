/*
 * Shows a single map in a drawer fragment and keeps a compass-style rotation button in step with
 * it. The map is configured on a background thread after the view is inflated. Each touch on the
 * map snaps the button to the map's current rotation, and a click on the button animates both back
 * to north over one second. rotationAngle carries the button's last drawn angle between these
 * handlers, and on destroy the map's layers and the map view are released.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.main.common.utils.MapHelper;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;

public class MapBaseFragment extends Fragment {

    public MapView mapView;
    public ImageView rotationButton;
    /**
     * Angle in degrees last applied to rotationButton, used as the start of the next animation.
     */
    public float rotationAngle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drawer_map, container, false);

        initViews(rootView);

        return rootView;
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initViews(View rootView) {
        mapView = rootView.findViewById(R.id.map);
        // Configured off the UI thread; mapView is assigned first, so setupMap always sees it.
        new Thread(this::setupMap).start();

        mapView.setOnTouchListener(this::onMapTouch);
        rotationButton = rootView.findViewById(R.id.map_rotation);
        rotationButton.setOnClickListener(this::onRotationClick);
        rotationButton.setVisibility(View.GONE);
    }

    private void setupMap() {
        MapHelper.configure(getActivity(), mapView, "single");
    }

    private boolean onMapTouch(View v, MotionEvent motionEvent) {
        float rotation = mapView.getMapRotation();
        // Zero duration with fill-after draws the icon at the new angle at once, and returning
        // false lets the map still handle the gesture.
        RotateAnimation rotate = new RotateAnimation(rotationAngle, rotation, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotate.setDuration(0);
        rotate.setFillAfter(true);
        rotationButton.startAnimation(rotate);
        rotationAngle = rotation;
        return false;
    }

    // Animates the button and the map back to north
    private void onRotationClick(View v) {
        // Picks the nearer north: from 270 the turn goes to 360, 90 degrees, rather than 270
        // degrees back to 0.
        float finalAngle = rotationAngle > 180 ? 360f : 0f;

        RotateAnimation rotate = new RotateAnimation(rotationAngle, finalAngle, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotate.setDuration(1000);
        rotate.setFillAfter(true);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(rotationAngle, finalAngle);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(this::onRotationAnimationUpdate);
        valueAnimator.start();
        rotationButton.startAnimation(rotate);
        // Stored as 0 because 360 and 0 are the same heading.
        rotationAngle = 0;
    }

    private void onRotationAnimationUpdate(ValueAnimator updatedAnimation) {
        Float animatedValue = (Float) updatedAnimation.getAnimatedValue();
        mapView.setMapRotation(animatedValue, 0f);
    }

    @Override
    public void onDestroy() {
        // Null when the view was never created; the layers are deleted before the view itself.
        if (mapView != null) {
            mapView.getLayers().delete();
            mapView.delete();
        }
        super.onDestroy();
    }
}
