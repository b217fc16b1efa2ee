/*
 * Builds a review list from the intent extra, showing "#id" placeholders at once and replacing
 * them with titles from the POINTS table, read on a background thread. pointIds and titles are
 * parallel lists kept at the same length and order, so a row's position picks both. Approving or
 * rejecting records the answer through HistoryStore and removes that row from both lists. When
 * none remain, or none were given, the screen shows a toast and closes. Showing a place on the map
 * ends the screen with its id as the result.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.zenvevex.map.traffic.ahwaz.R;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.core.main.data.database.DatabaseManager;
import app.shared.core.data.model.PointReport;
import app.storage.history.HistoryStore;

/**
 * Review of places: the extra "entity_list" holds point reports or point ids (other entries have
 * nothing to review here). Picking a place offers to approve it, reject it or show it on the map;
 * showing returns RESULT_OK with "pointId".
 */
public class PointErrorReviewActivity extends AppCompatActivity {

    private final List<Integer> pointIds = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_review);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Read as a plain Object, so a missing extra or one of another type leaves the list empty
        // instead of failing a cast.
        Object entities = getIntent().getExtras() != null ? getIntent().getExtras().get("entity_list") : null;
        if (entities instanceof List) {
            for (Object entity : (List<?>) entities) {
                if (entity instanceof PointReport) {
                    // Reports and bare Integers both reduce to a point id; duplicates are kept as
                    // separate rows.
                    pointIds.add(((PointReport) entity).pointId);
                } else if (entity instanceof Integer) {
                    pointIds.add((Integer) entity);
                }
            }
        }
        if (pointIds.isEmpty()) {
            Toast.makeText(this, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> showChoices(position));
        setContentView(listView);
        // Placeholders are added first, so every row has a title before the database answers and
        // both lists start at the same length.
        for (Integer pointId : pointIds) {
            titles.add("#" + pointId);
        }
        adapter.notifyDataSetChanged();
        // The query runs off the main thread, and its results come back through runOnUiThread.
        new Thread(this::loadTitles).start();
    }

    private void loadTitles() {
        List<String> names = new ArrayList<>();
        try (PreparedStatement statement = DatabaseManager.getConnection(this)
                .prepareStatement("SELECT TITLE FROM POINTS WHERE ID = ?")) {
            // Iterates a copy taken here, so removals that answer() makes on the main thread
            // during the loop do not change what is iterated.
            for (Integer pointId : new ArrayList<>(pointIds)) {
                statement.setInt(1, pointId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    // A missing row or an empty title falls back to the "#id" placeholder, so
                    // names keeps one entry per id, in order.
                    String title = resultSet.next() ? resultSet.getString(1) : null;
                    names.add(title != null && !title.isEmpty() ? title : "#" + pointId);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // On a database error the placeholders stay as they are.
            return;
        }
        runOnUiThread(() -> {
            // Rows answered meanwhile are gone; only a list of the same length is replaced.
            if (names.size() == titles.size()) {
                titles.clear();
                titles.addAll(names);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showChoices(int position) {
        // Read before the dialog opens; the map button uses this id, while approve and reject look
        // the id up again by position.
        int pointId = pointIds.get(position);
        new AlertDialog.Builder(this)
                .setTitle(titles.get(position))
                .setMessage(R.string.point_need_validate)
                .setPositiveButton(R.string.review_approve, (dialog, which) -> answer(position, true))
                .setNegativeButton(R.string.review_reject, (dialog, which) -> answer(position, false))
                .setNeutralButton(R.string.review_show_on_map, (dialog, which) -> showOnMap(pointId))
                .show();
    }

    private void answer(int position, boolean approved) {
        new HistoryStore(this).validate(pointIds.get(position), approved);
        // Both lists lose the same index, which keeps them aligned; e.g. answering row 1 of ids
        // [5, 9, 12] leaves [5, 12].
        pointIds.remove(position);
        titles.remove(position);
        adapter.notifyDataSetChanged();
        // The last answer closes the screen the same way as an empty start, with the same toast.
        if (pointIds.isEmpty()) {
            Toast.makeText(this, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void showOnMap(int pointId) {
        // Ends the review at once; the remaining places stay unanswered.
        setResult(RESULT_OK, new Intent().putExtra("pointId", pointId));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts the same as back here.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
