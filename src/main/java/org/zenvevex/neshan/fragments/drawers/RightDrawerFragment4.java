package org.zenvevex.neshan.fragments.drawers;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.client.core.base.BaseFragment;
import app.map.IconLoader;
import app.rightmenu.RightMenuHandler;
import app.utils.StringUtils;
import mobile.maps.app.common.PrefKey;
import mobile.maps.app.util.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.model.core.RightMenuItemType;

/**
 * Content of the right drawer: the map's layer menu. Each item of the application's menu is a
 * row with a switch (expanders open a list of their children instead). A switch applies its item
 * through RightMenuHandler and stores the state under PrefKey.RightMenu5; stored-on items are
 * applied again when the screen starts.
 */
public class RightDrawerFragment4 extends BaseFragment {
    // Lets a long press on the left drawer's settings item open the settings in distance mode.
    public static boolean distanceModeAllowed;

    public LinearLayout menuLayout;
    public final Map<RightMenuItem, Switch> switches = new IdentityHashMap<>();
    public boolean restored;

    @Override
    public View onCreateView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_right_drawer, null);
        menuLayout = view.findViewById(R.id.llMenu);
        ((MainActivity2) getActivity()).setRightDrawerFragment(this);
        return view;
    }

    @Override
    public void initViews() {
        buildRows();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (restored) {
            return;
        }
        restored = true;
        // Runs once the map pane exists; items that were on last time are applied silently.
        for (RightMenuItem item : allItems()) {
            if (item.type != RightMenuItemType.expander && isOn(item)) {
                store(item, true);
                if (apply(item, true, false) && item.type == RightMenuItemType.baseMap) {
                    MainActivity2 activity = (MainActivity2) getActivity();
                    activity.setCurrentLayer(((NeshanApplication) activity.getApplication()).findLayer(item.tag));
                }
            }
        }
        // Layers fetched from the server arrive later, so the rows are rebuilt on each opening.
        ((MainActivity2) getActivity()).drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                buildRows();
            }
        });
    }

    public void buildRows() {
        if (menuLayout == null) {
            return;
        }
        menuLayout.removeAllViews();
        switches.clear();
        for (RightMenuItem item : sorted(((NeshanApplication) getActivity().getApplication()).getMenuItems())) {
            addRow(menuLayout, item);
        }
    }

    /**
     * Called with true when applying the item failed later on (e.g. its server request): the row
     * is switched off and the stored state cleared. With false the row shows the stored state.
     */
    public void updateItem(RightMenuItem item, boolean failed) {
        if (failed) {
            store(item, false);
        }
        setChecked(item, isOn(item));
    }

    /**
     * Applies the item with this id again (off and on) if it is switched on, e.g. after its data
     * changed.
     */
    public void reload(int itemId) {
        for (RightMenuItem item : allItems()) {
            if (item.id == itemId && item.type != RightMenuItemType.expander && isOn(item)) {
                new RightMenuHandler((MainActivity2) getActivity()).previewItem(item);
            }
        }
    }

    private void addRow(LinearLayout parent, RightMenuItem item) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.row_right_menu, parent, false);
        View header = row.findViewById(R.id.vRow);
        TextView title = row.findViewById(R.id.tvTitle);
        Switch toggle = row.findViewById(R.id.swMenu);
        title.setText(item.name);
        Drawable icon = item.icon == null || item.icon.isEmpty() ? null : IconLoader.getIconDrawable(getContext(), item.icon);
        if (icon != null) {
            ((ImageView) row.findViewById(R.id.ivIcon)).setImageDrawable(icon);
        }
        parent.addView(row);
        if (item.type == RightMenuItemType.expander) {
            toggle.setVisibility(View.GONE);
            LinearLayout children = row.findViewById(R.id.llChild);
            for (RightMenuItem child : sorted(item.child)) {
                addRow(children, child);
            }
            header.setOnClickListener(v -> children.setVisibility(children.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
        } else {
            switches.put(item, toggle);
            setChecked(item, isOn(item));
            header.setOnClickListener(v -> toggle.toggle());
        }
    }

    private void onToggle(RightMenuItem item, boolean on) {
        MainActivity2 activity = (MainActivity2) getActivity();
        store(item, on);
        if (!apply(item, on, true)) {
            store(item, !on);
            setChecked(item, !on);
            return;
        }
        if (item.type == RightMenuItemType.baseMap) {
            // One base map at a time: the others are only marked off, the new one replaced them.
            activity.setCurrentLayer(((NeshanApplication) activity.getApplication()).findLayer(on ? item.tag : null));
            for (RightMenuItem other : allItems()) {
                if (on && other != item && other.type == RightMenuItemType.baseMap && isOn(other)) {
                    store(other, false);
                    setChecked(other, false);
                }
            }
        }
    }

    private boolean apply(RightMenuItem item, boolean on, boolean fromUserAction) {
        try {
            return new RightMenuHandler((MainActivity2) getActivity()).applyItem(item, on, fromUserAction);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void setChecked(RightMenuItem item, boolean on) {
        Switch toggle = switches.get(item);
        if (toggle != null) {
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(on);
            toggle.setOnCheckedChangeListener((button, checked) -> onToggle(item, checked));
        }
    }

    private boolean isOn(RightMenuItem item) {
        return PrefsManager.getInstance(getContext()).getBoolean(PrefKey.RightMenu5, StringUtils.toKey(item.name), item.active);
    }

    private void store(RightMenuItem item, boolean on) {
        PrefsManager.getInstance(getContext()).setBoolean(PrefKey.RightMenu5, StringUtils.toKey(item.name), on);
    }

    /** Every menu item with its expanders' children. */
    private List<RightMenuItem> allItems() {
        List<RightMenuItem> all = new ArrayList<>();
        for (RightMenuItem item : sorted(((NeshanApplication) getActivity().getApplication()).getMenuItems())) {
            all.add(item);
            all.addAll(sorted(item.child));
        }
        return all;
    }

    /** A copy without nulls, ordered by position. */
    private static List<RightMenuItem> sorted(List<RightMenuItem> items) {
        List<RightMenuItem> list = new ArrayList<>();
        if (items != null) {
            for (RightMenuItem item : new ArrayList<>(items)) {
                if (item != null) {
                    list.add(item);
                }
            }
        }
        Collections.sort(list, (a, b) -> Integer.compare(a.position, b.position));
        return list;
    }
}
