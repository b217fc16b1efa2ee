/*
 * Gathers a one-to-five face rating, an optional email, phone and comment, and device details,
 * then posts them to the server through ApiClient. onCreate binds the views: addFeedbackItem
 * inflates the form row, creates a fresh Feedback and wires every button, and initToolbar then
 * styles the toolbar. On send, the inputs and device info are copied into feedback, and
 * validateAndSend checks them and starts a background thread whose callbacks return to the UI
 * thread. After an accepted top rating, the form can give way to a rate-the-app panel unless a
 * stored preference says never. The progress bar's visibility and lastSendTime together block
 * repeat sends.
 */
package org.zenvevex.neshan.activities.drawers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.rightmenu.AppUtils;
import mobile.maps.app.common.PrefKey;
import app.network.api.ApiClient;
import app.util.FontManager;
import app.core.common.util.KeyboardUtils;
import mobile.maps.app.util.PrefsManager;
import app.utils.StringUtils;
import app.user.profile.UserProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.model.Feedback;

public class FeedbackActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public Feedback feedback;
    public Typeface typeface;
    public View contentLayout;
    public View cafeBazaarLayout;
    public ProgressBar progressBar;
    public TextView errorText;
    public TextView emailInput;
    public TextView phoneInput;
    public TextView commentInput;
    /**
     * Time in milliseconds of the last accepted send; it starts at 0, so the first send is never
     * held back by the 30-second window.
     */
    public long lastSendTime;

    /**
     * The five rank views in rating order; created in bindViews and refilled by addFeedbackItem.
     */
    public List<TextView> rankViews;

    //region Listeners

    private void onRankClicked(View v) {
        // Every face is reset to the hint color before only the tapped one is highlighted.
        resetRankColors(rankViews);
        setRankColor((TextView) v);
        int rank = Integer.valueOf(v.getTag().toString());
        feedback.setRank(rank);
        if (rank < 4) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getResources().getString(R.string.pls_fill_contact_fields));
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Opens this app's details page in the store app whose package is set below; finish only
     * schedules closing, so the intent still starts.
     */
    private void onRateClicked(View v) {
        String packageName = getPackageName();
        finish();
        Intent i = new Intent(Intent.ACTION_EDIT);
        String url = "bazaar://details?id=" + packageName;
        i.setData(Uri.parse(url));
        i.setPackage("com.farsitel.bazaar");
        startActivity(i);
    }

    private void onRemindLaterClicked(View v) {
        cafeBazaarLayout.setVisibility(View.GONE);
        finish();
    }

    /**
     * Stores "sendNever" under the preference key that showSendResult reads, so later top ratings
     * finish directly instead of showing the rating panel.
     */
    private void onNeverClicked(View v) {
        PrefsManager.getInstance(getApplicationContext()).putString(PrefKey.General, "star20016", "sendNever");
        cafeBazaarLayout.setVisibility(View.GONE);
        finish();
    }

    private void onCancelClicked(View v) {
        KeyboardUtils.hideKeyboard(this);
        finish();
    }

    private void onSendClicked(View v) {
        KeyboardUtils.hideKeyboard(this);
        // A send still waiting for its reply is not sent again.
        if (progressBar.getVisibility() == View.VISIBLE) return;


        // Repeat guard; Math.abs makes a clock set backwards count as elapsed time. Example: an
        // accepted send at 100,000 ms and a tap at 112,500 ms give 12 s, under 30, so a toast is
        // shown and nothing is sent.
        long current = System.currentTimeMillis();
        long diffSec = Math.abs(current - lastSendTime) / 1000;

        if (diffSec < 30) {
            Toast toast = Toast.makeText(this, "پیام شما ارسال شده است.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            return;
        }

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int version = Build.VERSION.SDK_INT;
        String versionRelease = Build.VERSION.RELEASE;

        PackageInfo pInfo;
        String versionName = "";

        // If the package lookup fails, the version stays the empty string rather than null.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Snapshots the inputs into feedback; buildRequestParams reads feedback, not the views, so
        // edits made after this point are not sent.
        feedback.setUuid(AppUtils.getUuid(FeedbackActivity.this));
        feedback.setEmail(emailInput.getText().toString());
        feedback.setPhone(phoneInput.getText().toString());
        feedback.setComment(commentInput.getText().toString());

        feedback.setAndroidVersionSdkInt(version);
        feedback.setAndroidVersionRelease(versionRelease);
        feedback.setAppVersion(versionName);
        feedback.setDeviceModel(manufacturer + " " + model);

        validateAndSend();
    }

    //endregion

    //region Submit

    private void handleSendResponse(JSONObject response) {
        // ApiClient callbacks are posted with runOnUiThread before any toast or view change.
        runOnUiThread(() -> showSendResult(response));
    }

    private void handleSendError(Exception exception) {
        runOnUiThread(() -> showSendError(exception));
    }

    /**
     * Expects the same res.data.{message, accepted} shape. A parse failure leaves accepted false
     * and shows an empty toast, and the form is shown again for another try.
     */
    private void showSendResult(JSONObject response) {
        boolean accepted = false;
        String message = null;
        try {
            JSONObject dataObject = response.getJSONObject("res").getJSONObject("data");

            message = dataObject.getString("message");
            accepted = dataObject.getInt("accepted") == 1;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (message == null) message = "";

        Toast toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        progressBar.setVisibility(View.GONE);

        if (accepted) {
            // Only accepted sends start the 30-second window checked in onSendClicked.
            lastSendTime = System.currentTimeMillis();

            // Only a rank of 5 qualifies, and the store app must be installed.
            if (feedback.getRank() > 4
                    && !"bazaar".toLowerCase().equals("none")
                    && isPackageInstalled("com.farsitel.bazaar", getPackageManager())) {

                // The preference defaults to "show"; only the exact value "sendNever" written by
                // onNeverClicked skips the panel.
                if (!PrefsManager.getInstance(getApplicationContext()).getString(PrefKey.General,
                        "star20016",
                        "show")
                        .equals("sendNever")) {

                    contentLayout.setVisibility(View.GONE);
                    cafeBazaarLayout.setVisibility(View.VISIBLE);

                    // Detaching the rank listeners keeps the rating from changing while the rate
                    // panel is up.
                    for (TextView tv : rankViews) {
                        tv.setOnClickListener(null);
                    }

                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On failure the form stays usable: progress cleared, content visible, generic error toast.
     * lastSendTime is untouched, so an immediate retry is allowed.
     */
    private void showSendError(Exception exception) {
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        Toast toast = Toast.makeText(getBaseContext(), R.string.send_data_error, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    //endregion

    @SuppressLint("SetTextI18n")
    public final void addFeedbackItem(LinearLayout ll) {
        // Creates a new Feedback on each call, applies the font to the whole row, looks up inputs
        // and buttons, attaches listeners and appends the row to ll. Relies on bindViews having
        // set the typeface and created rankViews first.
        View row = LayoutInflater.from(this).inflate(R.layout.activity_feedback_item, null);
        feedback = new Feedback();
        FontManager.applyFont(this, (ViewGroup) row);

        errorText = row.findViewById(R.id.tv);

        //ranks
        TextView tvN1 = row.findViewById(R.id.tvN1);
        TextView tvN2 = row.findViewById(R.id.tvN2);
        TextView tvN3 = row.findViewById(R.id.tvN3);
        TextView tvN4 = row.findViewById(R.id.tvN4);
        TextView tvN5 = row.findViewById(R.id.tvN5);

        //inputs
        emailInput = row.findViewById(R.id.etAccess);
        phoneInput = row.findViewById(R.id.etPhone);
        commentInput = row.findViewById(R.id.etMessage);

        emailInput.setTypeface(typeface);
        commentInput.setTypeface(typeface);

        //buttons
        View cancelBtn = row.findViewById(R.id.vFeedbackCancel);
        View sendBtn = row.findViewById(R.id.vFeedbackSend);

        //layouts
        contentLayout = row.findViewById(R.id.vContent);
        cafeBazaarLayout = row.findViewById(R.id.vCafeBazaar);

        //buttons
        View rateBtn = row.findViewById(R.id.vSendStar);
        View remindLaterBtn = row.findViewById(R.id.vSendLater);
        View neverBtn = row.findViewById(R.id.vSendNever);

        UserProfile userProfile = UserProfile.getInstance(getBaseContext());
        if(userProfile != null && userProfile.getEmail().length() > 0) {
            emailInput.setText(userProfile.getEmail());
        }

        // Clearing first keeps rankViews at exactly five entries if the row is rebuilt; the array
        // fixes the list order from tvN1 to tvN5.
        rankViews.clear();
        rankViews.addAll(Arrays.asList(new TextView[]{tvN1, tvN2, tvN3, tvN4, tvN5}));
        // With every face in the hint color, no rating appears chosen until a tap.
        resetRankColors(rankViews);

        View.OnClickListener rankListener = v -> onRankClicked(v);

        for (TextView tv : rankViews) {
            tv.setOnClickListener(rankListener);
        }

        rateBtn.setOnClickListener(this::onRateClicked);
        remindLaterBtn.setOnClickListener(this::onRemindLaterClicked);
        neverBtn.setOnClickListener(this::onNeverClicked);

        cancelBtn.setOnClickListener(this::onCancelClicked);

        sendBtn.setOnClickListener(this::onSendClicked);

        ll.addView(row);
    }

    /**
     * Every value comes from feedback as filled in onSendClicked. androidVersion joins the SDK
     * level and release, for example 30 and "11" give "30 , 11"; the rank is sent as text such as
     * "5".
     */
    public final Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();

        params.put("module", "ZurichMobileV10");
        params.put("method", "feedback");
        params.put("resName", "res");
        params.put("uuid", this.feedback.getUuid());
        params.put("email", this.feedback.getEmail());
        params.put("phone", this.feedback.getPhone());
        params.put("comment", this.feedback.getComment());
        params.put("androidVersion", feedback.getAndroidVersionSdkInt() + " , " + feedback.getAndroidVersionRelease());
        params.put("deviceModel", feedback.getDeviceModel());
        params.put("appVersion", feedback.getAppVersion());
        params.put("rank", "" + feedback.getRank());

        return params;
    }

    public final void sendRequest() {
        Map<String, String> params = buildRequestParams();

        ApiClient.send(params, this::handleSendResponse, this::handleSendError);
    }

    /**
     * Order matters here: the typeface and rankViews must exist before addFeedbackItem uses them.
     */
    public final void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.feedback);
        progressBar = findViewById(R.id.progressBar);
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        rankViews = new ArrayList<>();
        LinearLayout ll = findViewById(R.id.ll);
        addFeedbackItem(ll);

        TextView cafeBazaarTitle = findViewById(R.id.cafe_intro_message);
        // The intro text is a format string filled with the app name.
        cafeBazaarTitle.setText(getResources().getString(R.string.rate_us_cafe, getResources().getString(R.string.app_name)));
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * turned into false.
     */
    public final boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public final void initToolbar() {
        applyToolbarTypeface();
    }

    /**
     * Reads the private mTitleTextView through reflection to style the title; any failure is
     * printed and the title keeps its defaults.
     */
    public final void applyToolbarTypeface() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        try {
            Field mTitleTextField = toolbar.getClass().getDeclaredField("mTitleTextView");
            mTitleTextField.setAccessible(true);

            TextView mTitleTextView = (TextView) mTitleTextField.get(toolbar);

            mTitleTextView.setTypeface(typeface);
            mTitleTextView.setTextSize(getResources().getInteger(R.integer.action_title));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resetRankColors(List<TextView> ranks) {
        for (TextView tv : ranks) {
            applyTextColor(tv, R.color.setting_hint);
        }
    }

    /**
     * Checks run in order and stop at the first failure: a rank must be chosen, then connectivity,
     * email format if given, phone format if given, and finally the contact requirement.
     */
    public final void validateAndSend() {

        /* 0. rank check */
        if (feedback.getRank() == 0) {
            Toast toast = Toast.makeText(getBaseContext(), R.string.no_rank_face_selected, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getResources().getString(R.string.pls_choose_rank));
            return;
        }

        /* 1. rank, email and phone state */
        boolean commentIsSet = feedback.getRank() > 3;
        boolean emailIsSet = feedback.getEmail().length() > 0;
        boolean phoneIsSet = feedback.getPhone().length() > 0;

        // A field counts as valid only when it is non-empty and passes its checker; a filled but
        // malformed field is rejected in steps 3 and 4, even for high ranks.
        boolean emailIsValid = emailIsSet && StringUtils.isValidEmail(feedback.getEmail());
        boolean phoneIsValid = phoneIsSet && PhoneNumberUtils.isGlobalPhoneNumber(feedback.getPhone());

        boolean emailOrPhoneOk = emailIsValid || phoneIsValid;
        boolean emailOrPhone = !(feedback.getRank() >= 4) && emailOrPhoneOk;

        /* 2. ping check */
        if (!AppUtils.isOnline(FeedbackActivity.this)) {
            Toast toast = Toast.makeText(getBaseContext(), R.string.no_ping, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            return;
        }

        /* 3. email validate */
        if (emailIsSet && !emailIsValid) {
            Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.email_format_error), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            return;
        }

        /* 4. phone validate */
        if (phoneIsSet && !phoneIsValid) {
            Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.phone_format_error), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            return;
        }

        // Ranks 4 and 5 always pass here, and ranks 1 to 3 pass only with a valid contact.
        // Example: rank 2 with empty email and phone is stopped; rank 5 with both empty is sent.
        if (!commentIsSet && !emailOrPhone) {
            Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.email_or_phone_is_mandatory), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            return;
        }

        /* 5. send data */
        /* 5-1. show progress bar */
        progressBar.setVisibility(View.VISIBLE);
        /* 5-2. send the request on a background thread */
        new Thread(() -> sendRequest()).start();
    }

    /**
     * Maps tags "1" to "5" to their face colors; any other tag leaves the view as it was.
     */
    public final void setRankColor(TextView tv) {
        String id = tv.getTag().toString();

        switch (id) {
            case "1":
                applyTextColor(tv, R.color.face_state_1);
                break;
            case "2":
                applyTextColor(tv, R.color.face_state_2);
                break;
            case "3":
                applyTextColor(tv, R.color.face_state_3);
                break;
            case "4":
                applyTextColor(tv, R.color.face_state_4);
                break;
            case "5":
                applyTextColor(tv, R.color.face_state_5);
                break;
        }
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom, so index 1 tints the top drawable,
     * and each rank view needs one. The same color is applied to the text.
     */
    public final void applyTextColor(TextView tv, int colorId) {
        tv.getCompoundDrawables()[1].setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
        tv.setTextColor(getResources().getColor(colorId));
    }

    /**
     * bindViews must run before initToolbar, because the toolbar is found in bindViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        bindViews();
        initToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled; it acts as back and consumes the event.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
