package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.carto.core.MapPos;

import app.core.main.data.database.DatabaseManager;
import app.map.metro.PointItem;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.core.RightMenuItem;

/**
 * Points of the local database by id, icons by icon name (assets icons/&lt;name&gt;.png, else the
 * default marker) and category labels by icon name (the right menu's titles). Several callers use
 * other names for the same lookups; they are kept as aliases.
 */
public class IconLoader {
    /**
     * When set, point sheets list the point's rank (its public id) first.
     */
    public static boolean showIds = false;

    private static final Map<String, Bitmap> ICONS = new HashMap<>();

    /**
     * The point with this id from the points table, or null when there is none.
     */
    public static PointItem loadPoint(Context context, int id) {
        try (PreparedStatement statement = DatabaseManager.getConnection(context).prepareStatement(
                "SELECT p.*, ST_X(p.GEOMETRY) AS POS_X, ST_Y(p.GEOMETRY) AS POS_Y FROM points p WHERE p.id = ?")) {
            statement.setInt(1, id);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                return readPoint(context, rs);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static PointItem findPointById(Context context, int id) {
        return loadPoint(context, id);
    }

    public static PointItem findPoint(Context context, int id) {
        return loadPoint(context, id);
    }

    public static PointItem findItem(Context context, int id) {
        return loadPoint(context, id);
    }

    /**
     * Builds a point from the current row of a query on the points table that also selects its
     * position as POS_X and POS_Y. Only ID is required; TITLE, NAME, SUBTITLE, ADDRESS,
     * DESCRIPTION, ICON, TYPE (layer id), GROUP, RANK, FLAGGED, PLAYER_ID, PLAYER_NAME, EDITOR_ID,
     * EDITOR_NAME, PENDING and DOCUMENT_ID are read when the table has them. Without an ICON the
     * icon of the menu item of the point's layer is used.
     */
    public static PointItem readPoint(Context context, ResultSet rs) throws SQLException {
        Set<String> columns = new HashSet<>();
        ResultSetMetaData metaData = rs.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            columns.add(metaData.getColumnLabel(i).toUpperCase(Locale.ROOT));
        }
        int type = number(rs, columns, "TYPE");
        String title = text(rs, columns, "TITLE");
        String name = text(rs, columns, "NAME");
        String icon = text(rs, columns, "ICON");
        if (icon == null || icon.isEmpty()) {
            RightMenuItem item = findMenuItem(context, type, null);
            icon = item != null && item.icon != null ? item.icon : "marker";
        }
        PointItem point = new PointItem(rs.getInt("ID"), new MapPos(rs.getDouble("POS_X"), rs.getDouble("POS_Y")),
                title, text(rs, columns, "SUBTITLE"), icon, name != null ? name : title);
        point.setType(type);
        point.setLayerId(type);
        point.setAddress(text(rs, columns, "ADDRESS"));
        point.setDescription(text(rs, columns, "DESCRIPTION"));
        point.setGroupId(number(rs, columns, "GROUP"));
        point.setRank(number(rs, columns, "RANK"));
        point.setFlagged(flag(rs, columns, "FLAGGED"));
        point.creatorId = number(rs, columns, "PLAYER_ID");
        point.creatorName = text(rs, columns, "PLAYER_NAME");
        point.editorId = number(rs, columns, "EDITOR_ID");
        point.editorName = text(rs, columns, "EDITOR_NAME");
        point.pending = flag(rs, columns, "PENDING");
        point.documentId = number(rs, columns, "DOCUMENT_ID");
        point.details = true;
        return point;
    }

    /**
     * The icon of that name as a new drawable: assets icons/&lt;name&gt;.png, or the default
     * marker when there is no such file.
     */
    public static Drawable loadIcon(Context context, String iconName) {
        Bitmap bitmap = iconBitmap(context, iconName);
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        return ContextCompat.getDrawable(context, R.drawable.ic_marker);
    }

    public static Drawable getIconDrawable(Context context, String iconName) {
        return loadIcon(context, iconName);
    }

    public static Drawable load(Context context, String iconName) {
        return loadIcon(context, iconName);
    }

    public static Drawable getIcon(Context context, String iconName) {
        return loadIcon(context, iconName);
    }

    /**
     * Title of the right-menu item showing this icon (a category name), or "" when none does.
     */
    public static String getTypeLabel(Context context, String iconName) {
        RightMenuItem item = findMenuItem(context, 0, iconName);
        return item != null && item.name != null ? item.name : "";
    }

    public static String getTitle(Context context, String iconName) {
        return getTypeLabel(context, iconName);
    }

    private static synchronized Bitmap iconBitmap(Context context, String iconName) {
        if (iconName == null || iconName.isEmpty()) {
            return null;
        }
        if (!ICONS.containsKey(iconName)) {
            Bitmap bitmap = null;
            try (InputStream in = context.getAssets().open("icons/" + iconName + ".png")) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // no icon of this name: the default marker is used
            }
            ICONS.put(iconName, bitmap);
        }
        return ICONS.get(iconName);
    }

    /**
     * The menu item (children included) with this layer id, or, when iconName is given, with this
     * icon.
     */
    private static RightMenuItem findMenuItem(Context context, int layerId, String iconName) {
        if (!(context.getApplicationContext() instanceof NeshanApplication)) {
            return null;
        }
        // getMenuItems gives a copy, so the dynamic-layer download can't change it while it is read.
        return findMenuItem(((NeshanApplication) context.getApplicationContext()).getMenuItems(), layerId, iconName);
    }

    private static RightMenuItem findMenuItem(List<RightMenuItem> items, int layerId, String iconName) {
        if (items == null) {
            return null;
        }
        for (RightMenuItem item : items) {
            if (iconName != null ? iconName.equals(item.icon) : layerId != 0 && item.id == layerId) {
                return item;
            }
            RightMenuItem child = findMenuItem(item.child, layerId, iconName);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static String text(ResultSet rs, Set<String> columns, String column) throws SQLException {
        return columns.contains(column) ? rs.getString(column) : null;
    }

    private static int number(ResultSet rs, Set<String> columns, String column) throws SQLException {
        return columns.contains(column) ? rs.getInt(column) : 0;
    }

    private static boolean flag(ResultSet rs, Set<String> columns, String column) throws SQLException {
        return columns.contains(column) && rs.getBoolean(column);
    }
}
