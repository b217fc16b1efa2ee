package app.client.core.data.model;

import java.util.ArrayList;

/** A place's extra details from the app server. */
public class PoiDetail {

    /** Ids of the place's photos, in display order. */
    public ArrayList<Integer> images;
}
