package app.map.core.view.sheet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

/**
 * Shows a new fragment of a given class, with its arguments, as the inner fragment of a
 * BottomSheetLayout.
 */
public class FragmentLauncher {
    private final Builder<?> builder;

    private FragmentLauncher(Builder<?> builder) {
        this.builder = builder;
    }

    /**
     * The sheet takes the fragment and its peek heights at once. The fragment itself is put into
     * the sheet when the sheet is attached to its window, by the manager of the fragment whose
     * view holds the sheet (so it goes away with it), else by the activity's.
     */
    public void launch() {
        Fragment fragment;
        try {
            fragment = builder.type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        fragment.setArguments(builder.arguments);
        BottomSheetLayout sheet = builder.sheet;
        sheet.showFragment(fragment, builder.peekHeights, builder.expandable, builder.animated);
        sheet.post(() -> {
            // Skipped when the sheet has left its window or a later launch replaced the fragment.
            if (sheet.isAttachedToWindow() && sheet.getInnerFragment() == fragment)
                managerOf(sheet).beginTransaction().replace(sheet.getContainerId(), fragment).commitAllowingStateLoss();
        });
    }

    private FragmentManager managerOf(View sheet) {
        FragmentManager manager = ((FragmentActivity) builder.activity).getSupportFragmentManager();
        for (Fragment host : manager.getFragments()) {
            for (View v = sheet; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v == host.getView()) return host.getChildFragmentManager();
            }
        }
        return manager;
    }

    public static class Builder<T extends Fragment> {
        private final Activity activity;
        private final BottomSheetLayout sheet;
        private final Class<T> type;
        private boolean animated;
        private boolean expandable;
        private int[] peekHeights = new int[0];
        private Bundle arguments;

        public Builder(Activity activity, BottomSheetLayout sheet, Class<T> type) {
            this.activity = activity;
            this.sheet = sheet;
            this.type = type;
        }

        public Builder<T> setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder<T> setExpandable(boolean expandable) {
            this.expandable = expandable;
            return this;
        }

        /**
         * Peek heights in dp, lowest first.
         */
        public Builder<T> setPeekHeights(int... peekHeights) {
            this.peekHeights = peekHeights;
            return this;
        }

        public Builder<T> setArguments(Bundle arguments) {
            this.arguments = arguments;
            return this;
        }

        public FragmentLauncher build() {
            return new FragmentLauncher(this);
        }
    }
}
