package app.traffic.client.poi.cache;

import android.util.SparseArray;

import app.traffic.client.model.poi.PoiProperty;

import java.util.List;

/**
 * Properties of the realtime map items received so far, by item id.
 */
public class PoiCache {
    public static SparseArray<List<PoiProperty>> properties = new SparseArray<>();
}
