/*
 * Lets the user pick a map point. A background LocationTracker polls the map's focus position
 * every 500 ms and posts each new position to SelectorHandler, which handles it on the thread that
 * created it and shows the place name in the bottom bar. Touching the map hides the name and
 * brings back the progress bar until the next position arrives. A quick tap on the marker, or the
 * select button, sends a SELECT_LOCATION intent with the focus coordinates and a title through
 * MainActivity2; cancel sends CLOSE_LOCATION_SELECTOR. init must run before onStart can restart
 * the tracker, because init creates the handler the tracker posts to.
 */
package app.bottomsheet.detail;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.carto.core.MapPos;

import app.bottomsheet.detail.base.BaseFloatFragment;
import app.data.road.RoadInfo;
import app.model.place.history.MapLocation;
import app.rightmenu.AppUtils;
import app.rightmenu.HighwayNames;
import app.rightmenu.RecentPlaces;
import app.utils.StringUtils;
import app.utils.ViewAnimator;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;

public class FloatPointSelectorFragment extends BaseFloatFragment
{
    public TextView titleView;
    public ProgressBar progressBar;
    public TextView locationNameView;
    public ImageButton selectButton;
    public ImageButton cancelButton;
    public ImageView markerView;
    public View bottomHolder;

    /**
     * Created in init. The tracker thread posts through it, so message handling runs on the thread
     * that ran init, not on the tracker.
     */
    public SelectorHandler handler;
    public MapView mapView;

    /**
     * Null until init runs and again after onStop; hideLocationName reaches into it to reset
     * lastPos.
     */
    public LocationTracker trackerThread;



    @Override
    public void onStop()
    {
        super.onStop();
        // Interrupting the tracker while it sleeps throws inside its loop, which ends the thread;
        // the field is cleared so no later code reuses a stopped thread, and onStart makes a new one.
        if (trackerThread != null)
        {
            trackerThread.interrupt();
            trackerThread = null;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A tracker stopped by onStop starts again; the first start is left to init.
        if (trackerThread == null && handler != null)
        {
            trackerThread = new LocationTracker(mapView, AppUtils.isLocationEnabled(getActivity()));
            trackerThread.start();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.float_point_selector_fragment, null);
        progressBar = view.findViewById(R.id.pbLoad);
        locationNameView = view.findViewById(R.id.tvLocationName);
        titleView = view.findViewById(R.id.tvTitle);
        selectButton = view.findViewById(R.id.ibSelect);
        cancelButton = view.findViewById(R.id.ibCancel);
        markerView = view.findViewById(R.id.ivMarker);
        bottomHolder = view.findViewById(R.id.vBottomHolder);
        return view;
    }

    @Override
    public void setListeners()
    {
        if (mapView != null)
            mapView.setOnTouchListener((view, event) -> onMapTouch(view, event));

        cancelButton.setOnClickListener(this::onCloseClick);
        selectButton.setOnClickListener(this::onSelectClick);
        markerView.setOnTouchListener((view, event) -> onMarkerTouch(view, event));
    }

    /**
     * Order matters here: the handler is created before the tracker starts, because the tracker's
     * first pass posts through it. A marker argument of 0, which is also what an absent argument
     * gives, keeps the layout's own marker image.
     */
    @Override
    public void init()
    {
        titleView.setText(getArguments().getString("title"));
        mapView = ((MainActivity2) getActivity()).getMapView();

        int markerId = getArguments().getInt("marker");
        if (markerId != 0)
            markerView.setImageResource(markerId);

        new ViewAnimator(getContext(), progressBar,R.anim.down_to_100, 200, 200).start();

        handler = new SelectorHandler(this);
        trackerThread = new LocationTracker(mapView, AppUtils.isLocationEnabled(getActivity()));
        trackerThread.start();

        // The main fragment is put into selection mode only while this fragment is still attached
        // to a MainActivity2.
        if (getActivity() != null && getActivity() instanceof MainActivity2 && isAdded())
        {
            ((MainActivity2) getActivity()).getMainFragment().enterSelectionMode();
            ((MainActivity2) getActivity()).getMainFragment().applyBottomOffset(70);
        }
    }

    @Override
    public void playEnterAnimation()
    {
        new ViewAnimator(getContext(), bottomHolder, R.anim.down_to_100, 150, 0).start();
        new ViewAnimator(getContext(), markerView, R.anim.fade_in, 200, 100).start();
    }

    /**
     * Always returns false, so the map still receives and handles the touch. If the name is
     * showing, it animates out, and 400 ms later hideLocationName swaps back to the progress bar
     * until the tracker reports the next position.
     */
    private boolean onMapTouch(View view, MotionEvent event)
    {
        if (isViewActive())
        {
            ((MainActivity2) getActivity()).getMainFragment().onMapTouched();

            if (locationNameView.isShown())
            {
                new ViewAnimator(getContext(), locationNameView,R.anim.to_down_100, 200, 0).start();
                new Handler().postDelayed(this::hideLocationName, 400);
            }
            return false;
        }
        return false;
    }

    private void onCloseClick(View view)
    {
        ((MainActivity2) getActivity()).dispatchIntentForTag(FloatPointSelectorFragment.class.getName(), new Intent("CLOSE_LOCATION_SELECTOR"));
    }

    /**
     * The bar and marker animate away first, and confirmSelection runs 200 ms later.
     * confirmSelection checks isViewActive again because the fragment may have closed during that
     * delay.
     */
    private void onSelectClick(View view)
    {
        new ViewAnimator(getContext(), bottomHolder, R.anim.to_down_100, 200, 100).start();
        new ViewAnimator(getContext(), markerView, R.anim.fade_out, 150, 0).start();
        new Handler().postDelayed(this::confirmSelection, 200);
    }

    // A short tap on the marker selects the point; everything else is passed on to the map
    private boolean onMarkerTouch(View view, MotionEvent event)
    {
        // Example: a down at 1000 ms and an up at 1180 ms gives 180, which is under 250, so it
        // counts as a tap. An up at 1300 ms gives 300 and is forwarded to the map as an ordinary
        // release.
        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getDownTime() - event.getEventTime()) < 250)
        {
            // The up is turned into a cancel before the map sees it, so the map ends its gesture
            // without acting on a release. Then the select button runs its click handler.
            event.setAction(MotionEvent.ACTION_CANCEL);
            mapView.dispatchTouchEvent(event);
            selectButton.performClick();
        }
        else
        {
            mapView.dispatchTouchEvent(event);
        }
        return false;
    }

    /**
     * This runs after a delay, once the progress bar has animated away, so it checks that the
     * fragment is still attached before touching its views.
     */
    private void showLocationName()
    {
        if (getActivity() != null && getContext() != null && isAdded())
        {
            progressBar.setVisibility(View.GONE);
            locationNameView.setVisibility(View.VISIBLE);
            new ViewAnimator(getContext(), locationNameView, R.anim.down_to_100, 200, 0).start();
        }
    }

    private void hideLocationName()
    {
        // The tracker posts the focus position again on its next pass, even when it has not moved.
        if (trackerThread != null)
            trackerThread.lastPos = null;
        // With the text cleared, pressing select before a new name arrives makes confirmSelection
        // fall back to the formatted coordinates.
        locationNameView.setText("");
        locationNameView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new ViewAnimator(getContext(), progressBar, R.anim.down_to_100, 200, 0).start();
    }

    /**
     * x and y come from the live map focus, not from the tagged location, so they are where the
     * map points at the moment of selection. The title is the displayed name when there is one,
     * and otherwise the formatted position.
     */
    private void confirmSelection()
    {
        if (isViewActive())
        {
            Intent intent = new Intent();
            intent.setAction("SELECT_LOCATION");
            MapPos pos = mapView.getFocusPos();
            intent.putExtra("x", pos.getX());
            intent.putExtra("y", pos.getY());

            if (StringUtils.isNotBlank(locationNameView.getText().toString()))
            {
                intent.putExtra("title", locationNameView.getText().toString());
                if (locationNameView.getTag() != null && locationNameView.getTag() instanceof MapLocation)
                {
                    try
                    {
                        // A tagged MapLocation is saved to recent places. A JSONException here is
                        // only printed, and the intent is still sent.
                        RecentPlaces.getInstance(getContext()).save((MapLocation) locationNameView.getTag());
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else {
                intent.putExtra("title", StringUtils.format(pos));
            }
            ((MainActivity2) getActivity()).dispatchIntentForTag(FloatPointSelectorFragment.class.getName(), intent);
        }
    }



    /**
     * Holds the fragment weakly, so queued messages don't keep it alive. A message is dropped if
     * the fragment is gone or isAdded() is false.
     */
    public static class SelectorHandler extends Handler
    {
        public WeakReference<FloatPointSelectorFragment> fragmentRef;

        public SelectorHandler(FloatPointSelectorFragment fragment)
        {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Dispatches on the payload type. The tracker always sends a MapLocation; a RoadInfo
            // goes through showRoad; any other object, null included, shows the current focus
            // position.
            FloatPointSelectorFragment fragment = fragmentRef.get();
            Object object = msg.obj;
            if (fragment != null && fragment.isAdded())
            {
                if (object instanceof MapLocation)
                    fragment.showPlace((MapLocation) object);
                else if (object instanceof RoadInfo)
                    fragment.showRoad((RoadInfo) object);
                else
                    fragment.selectFocusPlace();
            }
        }
    }

    // Polls the map focus position and posts a location whenever it changes
    public class LocationTracker extends Thread
    {
        public MapView mapView;
        /**
         * volatile because hideLocationName writes it from the fragment's thread while the tracker
         * reads it. Null makes the next pass post.
         */
        public volatile MapPos lastPos;

        public LocationTracker(MapView mapView, boolean hasLocation)
        {
            this.mapView = mapView;
        }

        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    // The focus is read before the sleep and compared after it, but the posted
                    // position is read again after the sleep. Example: with lastPos (10, 20) and
                    // focus (10, 20) before sleeping, nothing is posted even if the map moves
                    // during the sleep; the move is caught on the next pass.
                    MapPos focusPos = mapView.getFocusPos();
                    Thread.sleep(500);

                    if (lastPos == null || (focusPos.getX() != lastPos.getX() || focusPos.getY() != lastPos.getY()))
                    {
                        MapLocation mapLocation = new MapLocation();
                        MapPos pos = mapView.getFocusPos();
                        mapLocation.setName(StringUtils.format(pos));
                        mapLocation.setX(pos.getX());
                        mapLocation.setY(pos.getY());
                        handler.obtainMessage(0, mapLocation).sendToTarget();
                        lastPos = new MapPos(mapLocation.getX(), mapLocation.getY());
                    }
                    // An interrupt that arrives outside sleep does not throw, so the flag is
                    // checked at the end of each pass.
                    if (Thread.currentThread().isInterrupted())
                        return;
                }
            }
            catch (Exception e)
            {

            }
        }
    }



    /**
     * Names the current focus by its formatted coordinates, the same way the tracker does, and
     * shows it directly instead of waiting for a message.
     */
    public final void selectFocusPlace()
    {
        if (isViewActive())
        {
            MapLocation mapLocation = new MapLocation();
            MapPos pos = ((MainActivity2) getActivity()).getMapView().getFocusPos();
            mapLocation.setName(StringUtils.format(pos));
            mapLocation.setX(pos.getX());
            mapLocation.setY(pos.getY());

            showPlace(mapLocation);
        }
    }

    /**
     * A null name changes nothing. The first name replaces the progress bar after its 200 ms exit,
     * and later names only replace the text. Text and tag are set right away, even when the view
     * becomes visible later, so confirmSelection always sees the newest location.
     */
    public final void showPlace(MapLocation location)
    {
        if (location.getName() != null)
        {
            if (progressBar.isShown())
            {
                new ViewAnimator(getContext(), progressBar, R.anim.to_down_100, 200, 0).start();
                new Handler().postDelayed(this::showLocationName, 200);
            }
            else if (! locationNameView.isShown())
            {
                locationNameView.setVisibility(View.VISIBLE);
                new ViewAnimator(getContext(), locationNameView, R.anim.down_to_100, 200, 0).start();
            }
            locationNameView.setText(location.getName());
            locationNameView.setTag(location);
        }
    }

    /**
     * The prefix is one fixed label when bridge == 1, another when tunnel == 1, and otherwise the
     * highway type's name; bridge wins if both are set. This method also overwrites roadInfo.name
     * with the title it builds.
     */
    public final void showRoad(RoadInfo roadInfo)
    {
        String name;
        if (roadInfo.bridge != null && roadInfo.bridge == 1)
            name = "\u067e\u0644";
        else if (roadInfo.tunnel != null && roadInfo.tunnel ==  1)
            name = "\u062a\u0648\u0646\u0644";
        else
            name = HighwayNames.getName(roadInfo.highway);

        if (! roadInfo.hasName(getActivity()))
            roadInfo.name = name + " \u0628\u062f\u0648\u0646 \u0646\u0627\u0645";
        else
        {
            // One character is swapped for another before matching. The prefix is added only when
            // the name contains neither the prefix nor any of three fixed words, so it is not
            // doubled.
            String rName = roadInfo.name.replace("\u064a", "\u06cc");
            if (! (rName.contains("\u0645\u06cc\u062f\u0627\u0646") || rName.contains(name) || rName.contains("\u0628\u0644\u0648\u0627\u0631") || rName.contains("\u0628\u0648\u0644\u0648\u0627\u0631")))
                rName = name + " " + rName;
            roadInfo.name = rName;
        }

        MapLocation location = new MapLocation();
        location.setName(roadInfo.name);
        location.setX(roadInfo.x);
        location.setY(roadInfo.y);
        location.setFromRoad(true);
        // The id is negated: road 42 becomes location -42.
        location.setId(roadInfo.id * -1);
        // When the road data has no icon, the location uses the street icon.
        if (StringUtils.isNotBlank(roadInfo.icon))
            location.setIcon(roadInfo.icon);
        else
            location.setIcon("street");

        showPlace(location);
    }
}
