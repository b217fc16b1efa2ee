package app.map.main.model.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An image laid over the map (right-menu imageOverlay item): a base64 PNG/JPEG, the zoom range it
 * shows in, and reference points tying image pixels to WGS84 positions. JSON keys are the field
 * names.
 */
public class ImageOverlayJson {
    public String image;
    public List<ImageGeoReference> imageGeoReferences = new ArrayList<>();
    public int minZoom;
    public int maxZoom;

    /**
     * A pixel (x, y) of the image and the position (lng, lat) it lies on.
     */
    public static class ImageGeoReference {
        public double lng;
        public double lat;
        public float x;
        public float y;
    }

    public static ImageOverlayJson parseJson(JSONObject object) throws JSONException {
        ImageOverlayJson overlay = new ImageOverlayJson();
        overlay.image = object.getString("image");
        overlay.minZoom = object.optInt("minZoom", 0);
        overlay.maxZoom = object.optInt("maxZoom", 24);
        JSONArray refs = object.getJSONArray("imageGeoReferences");
        for (int i = 0; i < refs.length(); i++) {
            JSONObject ref = refs.getJSONObject(i);
            ImageGeoReference geoReference = new ImageGeoReference();
            geoReference.lng = ref.getDouble("lng");
            geoReference.lat = ref.getDouble("lat");
            geoReference.x = (float) ref.getDouble("x");
            geoReference.y = (float) ref.getDouble("y");
            overlay.imageGeoReferences.add(geoReference);
        }
        return overlay;
    }
}
