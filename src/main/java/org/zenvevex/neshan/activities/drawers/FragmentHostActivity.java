package org.zenvevex.neshan.activities.drawers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.zenvevex.map.traffic.ahwaz.R;

import app.util.FontManager;

/**
 * Shows one fragment full screen: the fragment's class name comes in the extra "fragment", its
 * arguments in "args" and the title (a string resource) in "title". With "types" (int array) and
 * "tabs" (a string array of as many titles) it shows a row of tabs, tab i showing the fragment
 * with argument "type" = types[i]; the tab whose type the arguments name is shown first.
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

    /** Adds the tab row (see the class comment) to an intent made by intent(...). */
    public static Intent withTabs(Intent intent, int tabTitlesRes, int... types) {
        return intent.putExtra("tabs", tabTitlesRes).putExtra("types", types);
    }

    private TextView[] tabViews;
    private int selectedType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_container);
        int[] types = getIntent().getIntArrayExtra("types");
        if (types == null) {
            setContentView(container);
        } else {
            String[] titles = getResources().getStringArray(getIntent().getIntExtra("tabs", 0));
            LinearLayout row = new LinearLayout(this);
            tabViews = new TextView[types.length];
            for (int i = 0; i < types.length; i++) {
                int type = types[i];
                tabViews[i] = new TextView(this);
                tabViews[i].setText(titles[i]);
                tabViews[i].setTypeface(FontManager.getInstance(this).getTypeface());
                tabViews[i].setGravity(Gravity.CENTER);
                tabViews[i].setBackgroundResource(R.drawable.bg_row);
                tabViews[i].setOnClickListener(v -> showPage(type));
                row.addView(tabViews[i], new LinearLayout.LayoutParams(0, (int) (48 * getResources().getDisplayMetrics().density), 1));
            }
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.addView(row);
            content.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(content);
        }
        int title = getIntent().getIntExtra("title", 0);
        if (title != 0) {
            setTitle(title);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Bundle args = getIntent().getBundleExtra("args");
        int type = types == null ? 0 : args != null ? args.getInt("type", types[0]) : types[0];
        // After a re-creation the fragment manager has already put the fragment back.
        if (savedInstanceState == null) {
            showPage(type);
        } else {
            markTab(savedInstanceState.getInt("type", type));
        }
    }

    /** Shows the fragment with argument "type" (when the host has tabs) and marks its tab. */
    public void showPage(int type) {
        String name = getIntent().getStringExtra("fragment");
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), name);
        Bundle args = getIntent().getBundleExtra("args");
        args = args != null ? new Bundle(args) : new Bundle();
        if (tabViews != null) {
            args.putInt("type", type);
        }
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, TAG).commitNow();
        markTab(type);
    }

    private void markTab(int type) {
        if (tabViews == null) return;
        selectedType = type;
        int[] types = getIntent().getIntArrayExtra("types");
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setTextColor(getResources().getColor(types[i] == type ? R.color.theme_color : R.color.dark_gray));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", selectedType);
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
