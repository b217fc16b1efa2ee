/*
 * Loads a metro line and its stations from the local database off the main thread, then lays them
 * out in the sheet. showLine records the number and starts a thread running loadRows, whose list
 * comes back through runOnUiThread to showRows. showRows keeps it only for the current line, and
 * each station row opens that station through the main activity.
 */
package app.bus.sheet;

import android.app.Activity;
import android.content.Context;

import app.core.main.data.database.DatabaseManager;
import app.map.ui.sheet.PoiDetailSheet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;

/**
 * A metro line: its title, ends and colour, and its stations, each opening the station's sheet.
 */
public class MetroLineDetailFragment extends PoiDetailSheet {
    public int lineNumber;

    public int getLineNumber() {
        return lineNumber;
    }

    public void showLine(int lineNumber) {
        resetViews();
        this.lineNumber = lineNumber;
        // The activity is read on the UI thread, because getActivity can return null once the
        // fragment detaches while the worker runs.
        Activity activity = getActivity();
        new Thread(() -> {
            List<String[]> rows = loadRows(activity, lineNumber);
            activity.runOnUiThread(() -> showRows(lineNumber, rows));
        }).start();
    }

    /**
     * Row 0 is the line (title, "origin - destination", colour), the others its stations (id,
     * title); empty when the line is not found.
     */
    private static List<String[]> loadRows(Context context, int lineNumber) {
        List<String[]> rows = new ArrayList<>();
        try (Connection connection = DatabaseManager.getConnection(context)) {
            PreparedStatement statement = connection.prepareStatement("SELECT title, origin, DESTINATION, color FROM METRO_LINES WHERE LINENUMBER = ?");
            statement.setInt(1, lineNumber);
            ResultSet rs = statement.executeQuery();
            if (!rs.next()) return rows;
            // The second header text joins the ends; for example, origin A and destination B give
            // "A - B", and a null column shows as the text null.
            rows.add(new String[]{rs.getString("title"), rs.getString("origin") + " - " + rs.getString("DESTINATION"), rs.getString("color")});
            statement = connection.prepareStatement("SELECT ID, TITLE FROM METRO_STATIONS WHERE LINENUMBER = ? ORDER BY ID");
            statement.setInt(1, lineNumber);
            rs = statement.executeQuery();
            while (rs.next()) rows.add(new String[]{rs.getString("ID"), rs.getString("TITLE")});
        } catch (SQLException e) {
            // A failed query returns the rows read so far, possibly none; an empty list then
            // closes the sheet like a missing line.
            e.printStackTrace();
        }
        return rows;
    }

    private void showRows(int number, List<String[]> rows) {
        // A result for a line the sheet has left meanwhile is dropped.
        if (isNotAttached() || number != lineNumber) return;
        // An empty list means the line was not found or the query failed, so the sheet closes.
        if (rows.isEmpty()) {
            closeBottomSheet();
            return;
        }
        hideLoading();
        setH1TextWithColor(rows.get(0)[0], R.color.theme_color, R.color.white);
        setH2TextWithColor(rows.get(0)[1], R.color.deep_gray, R.color.white);
        // The colour column is passed as text to tint the metro icon.
        setIconDrawableWithTint(getResources().getDrawable(R.drawable.ic_metro), rows.get(0)[2], 1f);
        // subList skips the header row, so a line with no stations adds no rows; each station id
        // is parsed back to an int on tap.
        for (String[] station : rows.subList(1, rows.size())) {
            addSimpleButtonItem(new BottomSheetLayoutSimpleButtonItem(station[1], R.drawable.ic_metro,
                    () -> ((MainActivity2) getActivity()).showMetroStation(Integer.parseInt(station[0]))), true);
        }
        reloadPeek();
    }

    @Override
    public void loadDetails() {
        super.loadDetails();
        showLine(getArguments().getInt("lineNumber"));
    }
}
