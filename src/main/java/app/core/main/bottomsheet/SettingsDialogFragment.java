/*
 * Builds a one-switch dialog in code, with no layout resource. The switch starts from the sound
 * flag stored by NavigatorDataSaverHandler and writes each change straight back to it, so there is
 * no separate save step. On dismiss, the dialog looks up the fragment tagged "navigator" in the
 * activity's fragment manager and asks it to refresh its sound icon, which is how the navigator
 * sees the new setting.
 */
package app.core.main.bottomsheet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;

import app.bottomsheet.detail.NavigatorFragment;
import app.util.DisplayUtils;
import app.util.FontManager;

/**
 * The navigator's sound settings: spoken guidance on or off. The choice is stored for the
 * navigation service, and the navigator's sound button is updated when the dialog closes.
 */
public class SettingsDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NavigatorDataSaverHandler dataSaver = new NavigatorDataSaverHandler(requireContext());
        // One value is used for the root's four paddings and for the gap above the switch, so the
        // spacing stays even.
        int padding = DisplayUtils.dpToPx(requireContext(), 20);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(requireContext());
        title.setText("تنظیمات صدا");
        title.setTextSize(18);
        title.setGravity(Gravity.START);
        root.addView(title);

        Switch sound = new Switch(requireContext());
        sound.setText("راهنمای صوتی مسیر");
        // The stored state is applied before the listener is attached on the next lines, so
        // setting it here does not trigger a write back.
        sound.setChecked(dataSaver.isActiveSound());
        sound.setPadding(0, padding, 0, 0);
        // Each toggle is saved at once, so the last position is kept however the dialog is closed.
        sound.setOnCheckedChangeListener((button, checked) -> dataSaver.setActiveSound(checked));
        root.addView(sound, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // This runs after the title and switch are added, so both exist in the tree handed to
        // FontManager.
        FontManager.applyTo(requireContext(), root);
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The fragment can already be detached when it is dismissed. In that case getActivity() is
        // null and the icon is simply not refreshed.
        if (getActivity() != null) {
            Fragment navigator = getActivity().getSupportFragmentManager().findFragmentByTag("navigator");
            // The instanceof test also rejects a null result when no fragment has that tag. The
            // isAdded check keeps a detached navigator from being touched.
            if (navigator instanceof NavigatorFragment && navigator.isAdded()) {
                ((NavigatorFragment) navigator).updateSoundIcon();
            }
        }
    }
}
