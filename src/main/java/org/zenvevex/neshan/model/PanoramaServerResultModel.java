package org.zenvevex.neshan.model;

import com.google.gson.Gson;

/**
 * Panorama metadata from the panorama server: the image provider URL prefix and the nearest
 * panorama, whose centre is in WGS84 and whose CD names its images.
 */
public class PanoramaServerResultModel {
    public String panoProvider;
    public Feature feature;

    public static class Feature {
        public double CenterX;
        public double CenterY;
        public String CD;
    }

    /**
     * Null when the answer holds no panorama.
     */
    public static PanoramaServerResultModel pars(String json) {
        PanoramaServerResultModel result = new Gson().fromJson(json, PanoramaServerResultModel.class);
        return result != null && result.feature != null ? result : null;
    }
}
