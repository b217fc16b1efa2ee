package org.zenvevex.neshan.model.BottomSheetLayout;

import app.map.metro.PointItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A place with what its sheet shows: phone number, address, detail rows and metadata by field name.
 */
public class BottomSheetLayoutPoiItem {
    public PointItem poi;
    public String number;
    public String address;
    public List<String> detail = new ArrayList<>();
    public Map<String, String> detailMap = new HashMap<>();
    public String layerType;
    public String icon;
    public String iconColor;
}
