package org.zenvevex.neshan.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import app.image.ImageLoader;

import java.util.ArrayList;

/**
 * Shows the images of a place, one under the other; the "lists" extra holds their ids.
 */
public class GalleryActivity extends AppCompatActivity {
    /**
     * True while a gallery is open, so that a second one is not started over it.
     */
    public static boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        LinearLayout images = new LinearLayout(this);
        images.setOrientation(LinearLayout.VERTICAL);
        ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra("lists");
        if (ids != null) {
            for (int id : ids) {
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                images.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ImageLoader.with(this).load("http://poi-images.example/app/Image/" + id + "/getImage").into(image);
            }
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(images);
        setContentView(scrollView);
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}
