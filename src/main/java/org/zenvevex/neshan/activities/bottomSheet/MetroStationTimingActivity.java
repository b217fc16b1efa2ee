/*
 * Turns a JSON string extra into a table with stretched columns inside a scroll view. Each element
 * of the outer array becomes one row. An element that is itself an array gives one cell per item,
 * and any other element gives one cell holding its string value. A JSONException stops the loop,
 * but the rows added before it are still shown.
 */
package org.zenvevex.neshan.activities.bottomSheet;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.DisplayUtils;
import app.util.FontManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A metro station's timetable: the "title" extra as title and the "list" extra, a JSON array of
 * rows (each an array of cells, or a single value), as a table.
 */
public class MetroStationTimingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        TableLayout table = new TableLayout(this);
        table.setStretchAllColumns(true);
        String list = getIntent().getStringExtra("list");
        try {
            // A missing extra becomes an empty array, giving an empty table rather than an
            // exception.
            JSONArray rows = new JSONArray(list != null ? list : "[]");
            for (int i = 0; i < rows.length(); i++) {
                JSONArray cells = rows.optJSONArray(i);
                TableRow row = new TableRow(this);
                // A non-array row runs this loop once; e.g. [["6:00","6:10"],"closed"] gives a
                // two-cell row and then a one-cell row.
                for (int j = 0; j < (cells != null ? cells.length() : 1); j++) {
                    TextView cell = new TextView(this);
                    cell.setText(cells != null ? cells.getString(j) : rows.getString(i));
                    cell.setTypeface(FontManager.getInstance(this).getTypeface());
                    int padding = DisplayUtils.dpToPx(this, 8);
                    cell.setPadding(padding, padding, padding, padding);
                    row.addView(cell);
                }
                table.addView(row);
            }
        } catch (JSONException e) {
            // A malformed "list" fails at parsing, before any row is added, so the table stays
            // empty.
            e.printStackTrace();
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(table);
        setContentView(scrollView);
    }
}
