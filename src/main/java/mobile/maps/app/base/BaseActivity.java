package mobile.maps.app.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base screen: onCreate builds the screen through four steps, in order: initViews (set the layout
 * and find the views), bindListeners, tintIcons, onInitComplete (work that needs the whole
 * screen).
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
        tintIcons();
        onInitComplete();
    }

    public void initViews() {
    }

    public void bindListeners() {
    }

    public void tintIcons() {
    }

    public void onInitComplete() {
    }
}
