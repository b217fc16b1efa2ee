/*
 * Lists saved routes from the route history database and returns the picked one to the caller.
 * onCreate reads all routes once. When there are none, it shows a centred message instead of a
 * list. Otherwise RouteAdapter renders each route, and a tap hands that route to onRouteSelected,
 * which sets the result and finishes. The adapter and the click listener share the same list, so a
 * row's position indexes the same route in both.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import app.rightmenu.RouteHistoryDatabase;
import app.routing.model.data.RoutingHelper;
import app.routing.model.data.RoutingOption;
import app.routing.model.data.SavedRoute;
import app.util.DisplayUtils;

/**
 * The routes the user saved. Tapping one returns RESULT_OK with its id ("id", long) to the
 * routing screen, which shows it again.
 */
public class SavedRouteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("مسیرهای ذخیره‌شده");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Read once on the main thread; the list is not refreshed while the screen stays open.
        List<SavedRoute> routes = RouteHistoryDatabase.getInstance(this).getAll();
        if (routes.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setGravity(Gravity.CENTER);
            empty.setText("مسیری ذخیره نشده است");
            setContentView(empty);
            // Returning here leaves no list and no click handler, so onRouteSelected can only run
            // when routes exist.
            return;
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new RouteAdapter(routes));
        listView.setOnItemClickListener((parent, view, position, id) -> onRouteSelected(routes.get(position)));
        setContentView(listView);
    }

    private void onRouteSelected(SavedRoute route) {
        Intent data = new Intent();
        data.putExtra("id", route.id);
        // The result is set before finish() so the caller receives RESULT_OK with the id; leaving
        // by back or up gives RESULT_CANCELED and no data.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only closes the screen, without a result, the same as back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Rows: "origin ← destination", then the routing type and the save date. */
    private class RouteAdapter extends BaseAdapter {

        private final List<SavedRoute> routes;
        private final List<RoutingOption> options;

        RouteAdapter(List<SavedRoute> routes) {
            this.routes = routes;
            // Loaded once per adapter; typeTitle searches this list for every row it draws.
            this.options = RoutingHelper.getOptions(SavedRouteActivity.this);
        }

        @Override
        public int getCount() {
            return routes.size();
        }

        @Override
        public SavedRoute getItem(int position) {
            return routes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the route's stored id, though the click listener picks the route by
            // position, not by this id.
            return routes.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and padding and both texts are set on every call, so
            // nothing from a previously shown route remains.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            int padding = DisplayUtils.dpToPx(parent.getContext(), 16);
            // Only the left and right padding change, to 16dp in pixels; top and bottom keep the
            // layout's own values.
            row.setPadding(padding, row.getPaddingTop(), padding, row.getPaddingBottom());
            SavedRoute route = getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(route.fromTitle + " ← " + route.toTitle);
            ((TextView) row.findViewById(android.R.id.text2)).setText(typeTitle(route.type) + " - "
                    + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(route.time)));
            return row;
        }

        private String typeTitle(String type) {
            for (RoutingOption option : options) {
                // route.type holds the name of a routing option's type constant; a match gives
                // that option's title string.
                if (option.getType().name().equals(type)) return getString(option.getTitleRes());
            }
            // An unknown or null type gives an empty title, so the row reads " - " followed by the
            // date.
            return "";
        }
    }
}
