// Plain-Java stand-in for the native map SDK class com.carto.datasources.MBTilesTileDataSource.
package com.carto.datasources;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.carto.core.StringMap;

/**
 * Tiles from an MBTiles (SQLite) file. Only the "metadata" table is read, once, when the source
 * is made; a file that cannot be read gives empty metadata.
 */
public class MBTilesTileDataSource extends TileDataSource {
    private final String path;
    private final StringMap metaData;

    public MBTilesTileDataSource(String path) {
        this(readMetaData(path), path);
    }

    private MBTilesTileDataSource(StringMap metaData, String path) {
        super(intOr(metaData, "minzoom", 0), intOr(metaData, "maxzoom", 24));
        this.path = path;
        this.metaData = metaData;
    }

    public String getPath() {
        return path;
    }

    /** The name/value pairs of the file's metadata table. */
    public StringMap getMetaData() {
        return metaData;
    }

    private static StringMap readMetaData(String path) {
        StringMap map = new StringMap();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT name, value FROM metadata", null)) {
            while (c.moveToNext()) {
                map.set(c.getString(0), c.getString(1));
            }
        } catch (RuntimeException e) {
            com.carto.utils.Log.error("MBTilesTileDataSource: cannot read metadata of " + path + ": " + e);
        }
        return map;
    }

    private static int intOr(StringMap map, String key, int fallback) {
        try {
            return map.has_key(key) ? Integer.parseInt(map.get(key).trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
