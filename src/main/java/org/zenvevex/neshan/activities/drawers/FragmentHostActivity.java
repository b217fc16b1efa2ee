package org.zenvevex.neshan.activities.drawers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.zenvevex.map.traffic.ahwaz.R;

/**
 * Shows one fragment full screen: the fragment's class name comes in the extra "fragment", its
 * arguments in "args" and the title (a string resource) in "title".
 */
public class FragmentHostActivity extends AppCompatActivity {

    private static final String TAG = "hosted";

    public static Intent intent(Context context, Class<? extends Fragment> fragmentClass, int titleRes, Bundle args) {
        Intent intent = new Intent(context, FragmentHostActivity.class);
        intent.putExtra("fragment", fragmentClass.getName());
        intent.putExtra("title", titleRes);
        if (args != null) {
            intent.putExtra("args", args);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        setContentView(container);
        int title = getIntent().getIntExtra("title", 0);
        if (title != 0) {
            setTitle(title);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After a re-creation the fragment manager has already put the fragment back.
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra("fragment");
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), name);
            Bundle args = getIntent().getBundleExtra("args");
            fragment.setArguments(args != null ? args : new Bundle());
            getSupportFragmentManager().beginTransaction().add(container.getId(), fragment, TAG).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
