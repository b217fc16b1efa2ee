/*
 * Shows one panorama image full screen for a position. onCreate builds the image view and reads
 * the coordinates, then a background thread posts them as JSON to the panorama server and parses
 * the reply. The result goes back to the UI thread, which either loads the sphere image into the
 * view or closes the screen.
 */
package org.zenvevex.neshan.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.image.ImageLoader;

import java.util.Locale;

import mobile.maps.app.AppConfig;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.neshan.model.PanoramaServerResultModel;

/**
 * Street view at the WGS84 position in the "lng" and "lat" extras: asks the panorama server for
 * the nearest panorama and shows its image over the whole screen. Closes when there is none.
 */
public class PanoramaActivity extends AppCompatActivity {
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(imageView);
        // Missing extras default to 0, so the request is still sent, for position 0, 0.
        double lng = getIntent().getDoubleExtra("lng", 0);
        double lat = getIntent().getDoubleExtra("lat", 0);
        // The call below blocks on execute(), so it runs off the main thread; imageView is
        // assigned first, so the later UI callback can load into it.
        new Thread(() -> loadPanorama(lng, lat)).start();
    }

    private void loadPanorama(double lng, double lat) {
        PanoramaServerResultModel result = null;
        try {
            JSONObject body = new JSONObject().put("lng", lng).put("lat", lat).put("layers", new JSONArray());
            Request request = new Request.Builder()
                    .url(AppConfig.panoramaBaseUrl + "GetPanoDataInLayers?prefetch=true&fillxml=false")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                    .build();
            // Any failure here, such as a network error, a reply that cannot be parsed or a null
            // body, ends in the catch and leaves result null.
            result = PanoramaServerResultModel.pars(new OkHttpClient().newCall(request).execute().body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copied into an effectively final local so the lambda below can capture it.
        PanoramaServerResultModel panorama = result;
        runOnUiThread(() -> {
            // Null means the request or the parsing failed, and the screen closes instead of
            // staying blank.
            if (panorama == null) {
                finish();
            } else {
                // Locale.US keeps the formatted URL independent of the device locale; the provider
                // base is followed by the sphere handler and the feature's CD.
                ImageLoader.get(this).load(String.format(Locale.US, "%sPanoSphereProvider.ashx?cd=%s&x=0&y=0&z=0",
                        panorama.panoProvider, panorama.feature.CD)).into(imageView);
            }
        });
    }
}
