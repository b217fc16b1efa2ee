/*
 * Shows a dialog asking for an e-mail address, prefilled with the one UserProfile holds. The
 * positive button passes the typed text to login, which rejects a malformed address with a toast;
 * otherwise it signs in, starts an account sync and then runs the optional callback. The activity
 * given to the constructor serves the dialog, the toast and both singletons.
 */
package app.client.core.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import org.zenvevex.map.traffic.ahwaz.R;

import app.user.profile.UserProfile;
import app.utils.StringUtils;
import mobile.maps.app.feature.account.AccountSyncer;

/**
 * Asks the user to sign in with an e-mail address (a local sign-in, see UserProfile.signIn),
 * then syncs the account and runs the caller's action, if any.
 */
public class LoginPrompt {

    private final Activity activity;
    private final Runnable onLogin;

    public LoginPrompt(Activity activity, Runnable onLogin) {
        this.activity = activity;
        this.onLogin = onLogin;
    }

    /**
     * Nothing is shown once the activity is gone or finishing, because a dialog needs a live
     * window to attach to.
     */
    public void show() {
        if (activity == null || activity.isFinishing()) return;
        EditText emailInput = new EditText(activity);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setHint(R.string.login_email_hint);
        emailInput.setText(UserProfile.getInstance(activity).getEmail());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.login_title)
                .setMessage(R.string.login_message)
                .setView(emailInput)
                .setPositiveButton(R.string.login, (dialog, which) -> login(emailInput.getText().toString()))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Sign-in, sync and callback run in this order, and only for an address StringUtils accepts.
     * For an invalid one the toast shows and the method returns. The dialog, already closed by its
     * button, is not shown again.
     */
    private void login(String email) {
        if (!StringUtils.isValidEmail(email)) {
            Toast.makeText(activity, R.string.email_format_error, Toast.LENGTH_SHORT).show();
            return;
        }
        UserProfile.getInstance(activity).signIn(email);
        AccountSyncer.getInstance(activity).sync();
        // onLogin may be null, in which case signing in and syncing are the whole effect.
        if (onLogin != null) {
            onLogin.run();
        }
    }
}
