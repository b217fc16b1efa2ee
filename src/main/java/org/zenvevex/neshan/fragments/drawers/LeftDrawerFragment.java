/*
 * Builds and runs the left navigation drawer of the map screen: it binds the drawer's views, hides
 * entries that are switched off, tints their icons and, on each resume, refreshes the user name,
 * level, medal, warning marker, logout button and unread-message counter from the stored profile.
 * Clicks are routed by view id in onClick, which mostly opens another screen through
 * MapIntentHelper and then closes the drawer on the hosting MainActivity2. The review entries
 * check the user id and medal level, then either run PointReviewTask off the main thread or fetch
 * point or road reports with asynchronous Retrofit calls. Those requests share one progress-dialog
 * pattern and the cancelled flag, which showProgressDialog resets and the dialog's cancel paths
 * set. Logout clears history and session in a background task and restarts the app after a fixed
 * delay.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.carto.core.MapPos;

import app.client.core.base.BaseFragment;
import mobile.maps.app.feature.account.AccountSyncer;
import app.user.profile.UserProfile;
import app.storage.history.HistoryStore;
import app.shared.core.data.model.PointReport;
import app.shared.core.data.model.RoadReport;
import app.storage.poi.PoiStore;
import app.rightmenu.AppUtils;
import app.rightmenu.LoginUtils;
import app.rightmenu.MapIntentHelper;
import app.rightmenu.WhatsNewHelper;
import app.message.MessageStore;
import app.modules.core.location.LocationProvider;
import app.client.core.network.LoginPrompt;
import app.core.main.data.database.DatabaseManager;
import app.util.FontManager;
import app.image.ImageLoader;
import mobile.maps.app.util.PointIdFinder;
import app.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.tools.guide.Guide;

/**
 * The DefaultLocale suppression covers the String.format call in initViews, which uses the
 * device's default locale, so the %d number may be printed with that locale's digits.
 */
@SuppressLint("DefaultLocale")
public class LeftDrawerFragment extends BaseFragment implements View.OnClickListener{

    // Set when the user cancels the progress dialog of a pending review request
    public boolean cancelled;

    /**
     * View references are assigned only in onCreateView and are null until it runs, so
     * setListeners, initViews, applyColors, onResume and updateReviewItemsState must run after it.
     */
    public FrameLayout headerLayout;
    public ImageView profileImage;
    public ImageView medalImage;
    public TextView nameText;
    public TextView levelText;
    public ImageButton logoutButton;
    public TextView historyText;
    public TextView pointReviewText;
    public TextView pointErrorReviewText;
    public TextView roadErrorReviewText;
    public TextView leaderBoardText;
    public TextView addPointText;
    public TextView shareText;
    public TextView feedbackText;
    public TextView notificationText;
    public TextView notificationCounterText;
    public TextView infoText;
    public TextView whatsNewText;
    public TextView pluginText;
    public TextView settingText;
    public TextView whereIsText;
    public TextView versionText;
    public TextView guideText;
    public LinearLayout headerFeedbackButton;

    public LeftDrawerFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater) {
        // Inflating with a null root returns the layout's own root view, and its layout parameters
        // are not resolved against any parent at this point.
        View view = inflater.inflate(R.layout.fragment_left_drawer, null);
        headerLayout = view.findViewById(R.id.flHeader);
        profileImage = view.findViewById(R.id.profileImageView);
        medalImage = view.findViewById(R.id.medalImageView);

        nameText = view.findViewById(R.id.nameTextView);
        levelText = view.findViewById(R.id.levelTextView);
        logoutButton = view.findViewById(R.id.ibLogout);
        historyText = view.findViewById(R.id.tvHistory);
        pointReviewText = view.findViewById(R.id.tvPointReview);
        pointErrorReviewText = view.findViewById(R.id.tvPointErrorReview);
        roadErrorReviewText = view.findViewById(R.id.tvRoadErrorReview);
        leaderBoardText = view.findViewById(R.id.tvLeaderBoard);
        addPointText = view.findViewById(R.id.tvAddPoint);
        shareText = view.findViewById(R.id.tvShare);
        feedbackText = view.findViewById(R.id.tvFeedback);
        notificationText = view.findViewById(R.id.tvNotification);
        notificationCounterText = view.findViewById(R.id.tvNotificationCounter);
        infoText = view.findViewById(R.id.tvInfo);
        whatsNewText = view.findViewById(R.id.tvWhatsNow);
        pluginText = view.findViewById(R.id.tvPlugin);
        settingText = view.findViewById(R.id.tvSetting);
        whereIsText = view.findViewById(R.id.tvWhereIs);
        guideText = view.findViewById(R.id.tvGuide);
        versionText = view.findViewById(R.id.tvVersion);
        headerFeedbackButton = view.findViewById(R.id.left_drawer_header_feedback_btn);
        return view;
    }

    @Override
    public void setListeners() {
        // The three header controls use lambdas that call dedicated private methods; every other
        // entry goes through the shared onClick switch, so a new drawer item needs both a listener
        // here and a case there.
        logoutButton.setOnClickListener(view -> showLogoutDialog(view));
        nameText.setOnClickListener(view -> showPasswordDialog(view));
        headerLayout.setOnClickListener(view -> onHeaderClick(view));
        historyText.setOnClickListener(this);
        leaderBoardText.setOnClickListener(this);
        addPointText.setOnClickListener(this);
        pointReviewText.setOnClickListener(this);
        pointErrorReviewText.setOnClickListener(this);
        roadErrorReviewText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        notificationText.setOnClickListener(this);
        infoText.setOnClickListener(this);
        whatsNewText.setOnClickListener(this);
        pluginText.setOnClickListener(this);
        settingText.setOnClickListener(this);
        whereIsText.setOnClickListener(this);
        headerFeedbackButton.setOnClickListener(this);
        guideText.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        // The avatar is requested on a new thread so the image load does not block drawer setup;
        // onResume starts another load through loadAvatar each time the fragment resumes.
        new Thread(() -> loadAvatarInBackground()).start();

        // The plugin, where-is, info and guide entries are hidden at startup, so their onClick
        // cases run only if something else makes them visible again.
        pluginText.setVisibility(View.GONE);

        whereIsText.setVisibility(View.GONE);

        infoText.setVisibility(View.GONE);

        // The what's-new entry stays visible only if the bundled raw text has at least 10
        // characters, so an empty or near-empty release note hides it.
        if (StringUtils.readRaw(getContext(), R.raw.whats_new).length() < 10) {
            whatsNewText.setVisibility(View.GONE);
        }

        if ("bazaar".toLowerCase().equals("none")) {
            shareText.setVisibility(View.GONE);
        }

        guideText.setVisibility(View.GONE);

        // The label joins two fixed values as "VC: <code> - VN: <name>", formatted with the
        // default locale.
        versionText.setText(
                String.format("VC: %d - VN: %s",
                        20016, "3.1.9"));
    }

    @Override
    public void applyColors() {
        // Index 2 of getCompoundDrawables is the right-hand drawable, so each of these views must
        // define one or this throws a NullPointerException. mutate gives each view its own
        // drawable state, so the tint does not spread to other users of the same drawable
        // resource.
        historyText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        leaderBoardText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        addPointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        shareText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        feedbackText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        notificationText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        infoText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        whatsNewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        pluginText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        settingText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        // The where-is icon gets its own color, the first three entries use the theme color, and
        // the rest use dark gray.
        whereIsText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        guideText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        // The long-click handler is registered here rather than in setListeners, so it exists only
        // once colors have been applied.
        settingText.setOnLongClickListener(view -> onSettingLongClick(view));
    }

    private void showLogoutDialog(View view) {
        // Logout needs the network; without it the user gets a toast and no dialog opens.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
            return;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.logout);
        builder.setMessage(R.string.logout_msg);
        builder.setPositiveButton(R.string.yes, (di, i) -> onLogoutConfirmed(di, i));
        builder.setNegativeButton(R.string.no, (di, i) -> di.dismiss());
        android.app.AlertDialog dialog = builder.show();
        // AlertDialog buttons exist only after the dialog is shown, which is why the app font is
        // applied after builder.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(FontManager.getInstance(getContext()).getTypeface());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(FontManager.getInstance(getContext()).getTypeface());
    }
    private void showPasswordDialog(View view) {
        // The dialog opens only when the profile carries a warning, the same state that puts the
        // red warning icon next to the name in onResume; otherwise a tap on the name does nothing.
        if (UserProfile.getInstance(getActivity()).hasWarning()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_password_title);
            builder.setMessage(R.string.select_password_message);
            builder.setPositiveButton(R.string.select_password, (di, i) -> onPasswordConfirmed(di, i));
            builder.setNegativeButton(R.string.cancel, (di, i) -> di.dismiss());
            AlertDialog dialog = builder.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(FontManager.getInstance(getContext()).getTypeface());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(FontManager.getInstance(getContext()).getTypeface());
        }
    }
    private void onHeaderClick(View view) {
        // A logged-in user goes to the profile screen, anyone else to the login screen.
        if (LoginUtils.isLoggedIn(getActivity())) {
            MapIntentHelper.openProfile(getActivity());
        } else {
            MapIntentHelper.openLogin(getActivity());
        }
    }
    private void loadAvatarInBackground() {
        ImageLoader.load(getActivity(), profileImage, -1, R.drawable.ic_avatar);
    }
    /**
     * The long click is consumed, and settings opened with the extra flag set to true, only when
     * the static flag in RightDrawerFragment4 is set and the map zoom is below 12.5. For example,
     * zoom 11 with the flag set opens settings and returns true, while zoom 13 returns false so
     * the ordinary click handling still applies.
     */
    private boolean onSettingLongClick(View view) {
        com.carto.ui.MapView mapView = ((MainActivity2) getActivity()).getMapView();
        float zoom = mapView.getZoom();
        boolean result = RightDrawerFragment4.distanceModeAllowed
                && zoom < 12.5;
        if (result) {
            MapIntentHelper.openSettings(getActivity(), true);
        }
        return result;
    }
    /**
     * Pressing the dialog's cancel button records the cancellation before closing, so pending
     * callbacks see cancelled and skip their UI work.
     */
    private void onProgressCancelClick(DialogInterface di, int i) {
        cancelled = true;
        di.cancel();
    }
    /**
     * Covers every other way the dialog gets cancelled, such as the back key, so the flag is set
     * however the user leaves the dialog.
     */
    private void onProgressDismissed(DialogInterface di) {
        cancelled = true;
    }

    private void onLogoutConfirmed(DialogInterface di, int i) {
        // Connectivity is checked again because it can drop while the confirmation dialog is open;
        // on failure the dialog stays open with a toast.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();

        }
        else {
            // The task runs on the thread pool executor so it does not queue behind other
            // AsyncTasks on the default serial executor.
            new LeftDrawerFragment.LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            di.dismiss();
        }
    }
    private void onPasswordConfirmed(DialogInterface di, int i) {
        MapIntentHelper.openLogin(getActivity());
        di.dismiss();
    }
    /**
     * Same load as loadAvatarInBackground; onResume calls it on a new thread so the avatar is
     * reloaded after returning from the profile or login screens.
     */
    private void loadAvatar() {
        ImageLoader.load(getActivity(), profileImage, -1, R.drawable.ic_avatar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The whole refresh sits in one try block, so any exception stops the remaining steps and
        // is only printed, which leaves the widgets after the failing step unchanged.
        try {
            UserProfile userProfile = UserProfile.getInstance(getActivity());
            String name = userProfile.getName();
            String level = userProfile.getLevelName();
            // Prefixing an empty string turns a null name into the text "null" rather than
            // throwing.
            nameText.setText("" + name);
            new Thread(() -> loadAvatar()).start();
            // Medal levels 1 to 3 each show their own badge, and any other value, including 0 or a
            // negative one, hides the badge.
            switch (userProfile.getMedalLevel()) {
                case 1:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_1);
                    break;
                case 2:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_2);
                    break;
                case 3:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_3);
                    break;
                default:
                    medalImage.setVisibility(View.GONE);
                    break;
            }
            if(LoginUtils.isLoggedIn(getActivity())) {
                levelText.setText(level);
            }else {
                levelText.setText(getString(R.string.guest));
            }
            // The logout button and the name's warning icon are reset first, then restored only
            // when their condition holds, so a state left over from an earlier resume is cleared.
            logoutButton.setVisibility(View.GONE);
            nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (UserProfile.getInstance(getActivity()).isLoggedIn()) {
                logoutButton.setVisibility(View.VISIBLE);
            }
            if (UserProfile.getInstance(getActivity()).hasWarning()) {
                nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_warning_white_24dp), null,null,null);
                // The warning drawable is mutated and tinted opaque red so the tint stays on this
                // view only.
                nameText.getCompoundDrawables()[0].mutate().setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
            }
            updateReviewItemsState();
            // The counter badge is shown only for one or more unread messages; at zero its text is
            // cleared and it is hidden.
            int unreadCount = new MessageStore(getActivity()).getUnreadCount();
            if (unreadCount > 0) {
                notificationCounterText.setText(String.valueOf(unreadCount));
                notificationCounterText.setVisibility(View.VISIBLE);
            } else {
                notificationCounterText.setText("");
                notificationCounterText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true at once when the pack_finished preference is set, and records the current time
     * as lastFinish. Otherwise it compares the stored lastFinish with now; when none is stored the
     * default is now, so the difference is about 0 and the result is false. For example, a
     * lastFinish from 20 minutes ago gives 1,200,000 ms, which exceeds 900,000 ms and returns
     * true.
     */
    public final boolean isDataExpired() {
        if (getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("pack_finished", false)) {
            getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putLong("lastFinish", System.currentTimeMillis()).apply();
            return true;
        }

        long lastFinish = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getLong("lastFinish", System.currentTimeMillis());

        // 15 minutes
        return System.currentTimeMillis() - lastFinish > 900000;
    }
    /**
     * Runs logout with a progress dialog the user cannot dismiss; the non-static inner class uses
     * the fragment's activity throughout.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Void> {
        public ProgressDialog progressDialog;

        @Override
        public Void doInBackground(Void... params) {
            // Local history is cleared before the session so nothing tied to the old account is
            // left after the restart.
            new HistoryStore(getActivity()).clearAll();
            LoginUtils.clearSession(getActivity());
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.exiting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // The dismiss and app restart are triggered by a fixed 7-second timer posted from
            // onPreExecute on the main thread, not by doInBackground finishing.
            new Handler().postDelayed(() -> finishLogout(), 7000);
        }

        private void finishLogout() {
            progressDialog.dismiss();
            AppUtils.restartApp(getActivity());
        }
    }
    /**
     * Only changes appearance and visibility; the access rules themselves are enforced again in
     * onClick, so a grayed entry still gets its click handled there.
     */
    public final void updateReviewItemsState() {
        // The road-error entry is hidden on every refresh, whatever the user's state.
        roadErrorReviewText.setVisibility(View.GONE);

        if (!LoginUtils.isLoggedIn(getActivity())) {
            historyText.setVisibility(View.GONE);
        } else {
            historyText.setVisibility(View.VISIBLE);
        }

        // The point-review entry is grayed unless LoginUtils reports the user as connected, the
        // same test onClick uses to let the task run.
        if (!LoginUtils.isConnected(getActivity())) {
            pointReviewText.getCompoundDrawables()[2].mutate()
                    .setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            pointReviewText.setTextColor(getResources().getColor(R.color.gray));
        } else {
            pointReviewText.getCompoundDrawables()[2].mutate()
                    .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            pointReviewText.setTextColor(getResources().getColor(R.color.text));
        }

        // Medal level below 2 grays both error-review entries. For example, level 1 gives gray
        // icon and text, while level 2 or higher restores dark gray icons and the normal text
        // color.
        int levelCard = UserProfile.getInstance(getActivity()).getMedalLevel();
        if (levelCard < 2) {
            pointErrorReviewText.getCompoundDrawables()[2].mutate()
                    .setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            pointErrorReviewText.setTextColor(getResources().getColor(R.color.gray));
            roadErrorReviewText.getCompoundDrawables()[2].mutate()
                    .setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            roadErrorReviewText.setTextColor(getResources().getColor(R.color.gray));
        } else  {
            pointErrorReviewText.getCompoundDrawables()[2].mutate()
                    .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            pointErrorReviewText.setTextColor(getResources().getColor(R.color.text));
            roadErrorReviewText.getCompoundDrawables()[2].mutate()
                    .setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            roadErrorReviewText.setTextColor(getResources().getColor(R.color.text));
        }
    }
    /**
     * Resets cancelled to false before showing, so each new request starts with a clean flag; the
     * returned dialog is the one the caller later cancels when results arrive.
     */
    public final ProgressDialog showProgressDialog(Context context) {
        cancelled = false;
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The negative button and the cancel listener both set cancelled, so callbacks that arrive
        // later leave the UI alone.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                (di, i) -> onProgressCancelClick(di, i));
        progressDialog.setOnCancelListener(di -> onProgressDismissed(di));
        progressDialog.show();
        return progressDialog;
    }
    /**
     * Requires the network, then takes one of three paths: with GPS on it opens WhereIsActivity
     * for a result with request code 8035; with GPS off but logged in it clears history, starts an
     * account sync and shows a non-cancelable wait dialog; otherwise it shows a login prompt whose
     * callback re-enters this method.
     */
    public void onWhereIsClick() {
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
            return;
        }
        if (LoginUtils.isGpsEnabled(getActivity())) {
            Activity activity = getActivity();
            Intent intent = new Intent(getActivity(), WhereIsActivity.class);
            activity.startActivityForResult(intent, 8035);
        } else if(LoginUtils.isLoggedIn(getActivity())) {
            // This clear is done on the calling thread, unlike the logout path, which clears
            // history inside an AsyncTask.
            new HistoryStore(getContext()).clear();
            AccountSyncer.getInstance(getContext()).sync();
            ProgressDialog dialog = new ProgressDialog(getContext());
            dialog.setTitle(getString(R.string.login_wait));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The wait dialog cannot be closed by the user, so this 10-second delayed cancel is
            // its only way out.
            new Handler().postDelayed(dialog::cancel, 10000);
        }else {
            new LoginPrompt(getActivity(), () -> onWhereIsClick()).show();
        }
    }
    /**
     * Uses the freshest device position after a refresh and falls back to the map's focus position
     * when there is none; the context must be the MainActivity2 for that fallback cast to succeed.
     * The X coordinate is passed as lat and the Y coordinate as lng.
     */
    public final void loadPointReviews(Context context) {
        LocationProvider locationProvider = LocationProvider.getInstance(context, MapView.projection);
        locationProvider.refresh();
        MapPos position = locationProvider.getLastPosition();
        if (position == null)
            position = ((MainActivity2) context).getMapView().getFocusPos();
        double lat = position.getX();
        double lng = position.getY();
        ProgressDialog dialog = showProgressDialog(context);
        // The request is enqueued asynchronously, so this method returns while the progress dialog
        // is still showing and the callback decides what happens to it.
        DatabaseManager.getInstance().fetchPointReports(AppUtils.getAccessToken(context), 0, lat, lng).enqueue(new Callback<List<PointReport>>() {
            @Override
            public void onResponse(Call<List<PointReport>> call, Response<List<PointReport>> response) {
                // If the user cancelled, the dialog is already gone and the result is dropped
                // without any toast.
                if (cancelled) {
                    return;
                }
                // A null response, a null body and an empty list all count as no reports: the
                // dialog closes and the user sees the no-more-reports toast.
                if (response == null || response.body() == null || response.body().size() <= 0) {
                    if (!cancelled) {
                        dialog.cancel();
                        Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                try {
                    PoiStore poiStore = new PoiStore(context);
                    ArrayList<PointReport> reports = new ArrayList<>();
                    // Keeps only reports whose pointId has at least one match in the local POI
                    // store, inserting each at index 0 so the kept list comes out reversed. For
                    // example, a body of A, B, C where B is unknown becomes C, A.
                    for (PointReport report : response.body()) {
                        if (poiStore.countById(report.pointId) > 0)
                            reports.add(0, report);
                    }
                    if (reports.size() > 0) {
                        ((MainActivity2) getContext()).runOnUiThread(() -> showPointReviews(dialog, reports, lat, lng));
                    } else {
                        if (!cancelled) {
                            dialog.cancel();
                            Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // An exception while filtering is only printed, and the progress dialog is not
                    // closed on this path.
                    e.printStackTrace();
                }
            }

            private void showPointReviews(ProgressDialog dialog, ArrayList<PointReport> reports, double lat, double lng) {
                if (!cancelled) {
                    dialog.cancel();
                    MapIntentHelper.openPointReviews(getContext(), reports, lat, lng);
                }
            }

            @Override
            public void onFailure(Call<List<PointReport>> call, Throwable t) {
                // On a network failure the toast appears only when the user has not already
                // cancelled; the stack trace is printed in both cases.
                if (!cancelled) {
                    dialog.cancel();
                    Toast.makeText(context, R.string.review_connection_error, Toast.LENGTH_SHORT).show();
                }
                t.printStackTrace();
            }
        });
    }
    /**
     * Looks up point ids near a position off the main thread; the position may be null when
     * created and is filled in before the background work starts.
     */
    @SuppressLint("StaticFieldLeak")
    public class PointReviewTask extends AsyncTask<Void, Void, ArrayList<Integer>> {

        public MainActivity2 activity;
        public ProgressDialog progressDialog;
        public MapPos position;

        public PointReviewTask(MainActivity2 activity, MapPos position) {
            this.activity = activity;
            this.position = position;
        }

        @Override
        public ArrayList<Integer> doInBackground(Void... params) {
            // PointIdFinder does the lookup in the background; a null or empty result is handled
            // in onPostExecute.
            return PointIdFinder.findPointIds(this.activity, this.position);
        }

        @Override
        public void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so a null position is
            // replaced here by the map focus before the lookup uses it.
            this.progressDialog = showProgressDialog(this.activity);
            if (this.position == null) {
                this.position = this.activity.getMapView().getFocusPos();
            }
        }

        @Override
        public void onPostExecute(ArrayList<Integer> ids) {
            // The dialog is closed before the cancelled check, so it goes away even when the
            // result is then ignored.
            this.progressDialog.cancel();
            if (!cancelled) {
                // No ids leads to a long validation toast; otherwise the point screen opens with
                // every id found.
                if (ids == null || ids.size() <= 0) {
                    Toast.makeText(LeftDrawerFragment.this.getContext(), R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
                } else {
                    MapIntentHelper.openPointsByIds(LeftDrawerFragment.this.getContext(), ids);
                }
            }
        }
    }
    /**
     * Mirrors loadPointReviews for road reports, with the same position fallback, the same lat and
     * lng taken from X and Y, and the same cancelled handling, but without any local filtering.
     */
    public final void loadRoadReviews(Context context) {
        LocationProvider locationProvider = LocationProvider.getInstance(context, MapView.projection);
        locationProvider.refresh();
        MapPos position = locationProvider.getLastPosition();
        if (position == null)
            position = ((MainActivity2) context).getMapView().getFocusPos();
        double lat = position.getX();
        double lng = position.getY();
        ProgressDialog dialog = showProgressDialog(context);
        Call<List<RoadReport>> callResults = DatabaseManager.getInstance().fetchRoadReports(AppUtils.getAccessToken(context), 0, lat, lng);
        callResults.enqueue(new Callback<List<RoadReport>>() {
            @Override
            public void onResponse(Call<List<RoadReport>> call, Response<List<RoadReport>> response) {
                // Unlike the point version, the response itself is not null-checked; only its body
                // is.
                if (cancelled) {
                    return;
                }
                if (response.body() == null || response.body().size() <= 0) {
                    dialog.cancel();
                    Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList<RoadReport> reports = new ArrayList<>();
                    // Every report is kept, each inserted at index 0, so the list is reversed: A,
                    // B, C becomes C, B, A.
                    for (RoadReport report : response.body()) {
                        reports.add(0, report);
                    }
                    if (reports.size() > 0) {
                        ((MainActivity2) getContext()).runOnUiThread(() -> showRoadReviews(dialog, context, reports, lat, lng));
                    } else {
                        Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Checks cancelled again on the UI thread, since the user may cancel between the
            // response and this runnable.
            private void showRoadReviews(ProgressDialog dialog, Context context, ArrayList<RoadReport> reports, double lat, double lng) {
                if (!cancelled) {
                    dialog.cancel();
                    MapIntentHelper.openRoadReviews(context, reports, lat, lng);
                }
            }

            @Override
            public void onFailure(Call<List<RoadReport>> call, Throwable t) {
                // The connection-error toast appears only when the request was not cancelled by
                // the user.
                if (!cancelled) {
                    dialog.cancel();
                    Toast.makeText(context, R.string.review_connection_error, Toast.LENGTH_SHORT).show();
                }
                t.printStackTrace();
            }
        });
    }

    /**
     * Routes drawer clicks by view id; the host must be MainActivity2, since most cases cast the
     * context to close the drawer after opening their screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_drawer_header_feedback_btn:
                MapIntentHelper.openFeedback(getContext());
                ((MainActivity2) getContext()).closeNavDrawer();
                break;
            case R.id.tvAddPoint:
                // The new-point screen gets the current zoom, rotation and focus coordinates so it
                // can open on the same map view the user is looking at.
                com.carto.ui.MapView mapView = ((MainActivity2) getContext()).getMapView();
                MapIntentHelper.openAddPoint(getContext(), 5,
                        -1.0, -1.0, -1, -1,
                        mapView.getZoom(), mapView.getMapRotation(),
                        mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                ((MainActivity2) getContext()).closeNavDrawer();
                break;
            case R.id.tvFeedback:
                MapIntentHelper.openFeedback(getContext());
                ((MainActivity2) getContext()).closeNavDrawer();
                break;
            // The guide case closes the drawer first, then posts the scroll to top so it runs
            // after pending layout, and resets the guide state before asking the guide to start
            // from the beginning.
            case R.id.tvGuide:
                ((MainActivity2) getContext()).closeNavDrawer();
                ScrollView scrollView = getActivity().findViewById(R.id.leftDrawerScroll);
                scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_UP));
                Guide.resetGuide(getContext());
                Guide.getInstance().checkForHandlingGuide(getActivity());
                break;
            case R.id.tvHistory:
                MapIntentHelper.openHistory(getContext(), MapIntentHelper.SHOW_POINT_REQUEST);
                ((MainActivity2) getContext()).closeNavDrawer();
                break;
            case R.id.tvInfo:
                MapIntentHelper.openInfo(getContext());
                ((MainActivity2) getContext()).closeNavDrawer();
                break;
            case R.id.tvLeaderBoard:
                MapIntentHelper.openLeaderBoard(getContext());
                ((MainActivity2) getContext()).closeNavDrawer();
                break;
            case R.id.tvNotification:
                MapIntentHelper.openNotifications(getContext());
                ((MainActivity2) getContext()).closeNavDrawer();
                break;
            case R.id.tvPlugin:
                MapIntentHelper.openPlugins(getContext());
                ((MainActivity2) getContext()).closeNavDrawer();
                break;
            case R.id.tvPointErrorReview:
                // A user id of -1 is treated as not logged in and gets a login toast; a medal
                // level below 2 gets an access toast; only then do the reports load and the drawer
                // close.
                if (UserProfile.getInstance(getActivity()).getUserId() == -1) {
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();

                } else if (UserProfile.getInstance(getActivity()).getMedalLevel() < 2) {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران آزموده و بالاتر امکان پذیر می\u200cباشد", Toast.LENGTH_LONG).show();

                } else {
                    loadPointReviews(getContext());
                    ((MainActivity2) getContext()).closeNavDrawer();
                }
                break;
            case R.id.tvPointReview:
                // Same login check, then LoginUtils.isConnected gates access. Inside,
                // isDataExpired decides whether the lookup task runs or a no-point toast appears,
                // and the drawer closes in both of those cases.
                if (UserProfile.getInstance(getActivity()).getUserId() == -1) {
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();

                } else if (LoginUtils.isConnected(getActivity())) {
                    if (isDataExpired()) {
                        // The last known position may be null here; the task's onPreExecute then
                        // switches to the map focus position.
                        PointReviewTask reviewTask = new PointReviewTask(((MainActivity2) getContext()),
                                LocationProvider.getInstance(getContext(), MapView.projection).getLastPosition());
                        reviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getContext(), R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
                    }
                    ((MainActivity2) getContext()).closeNavDrawer();
                } else {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران و بالاتر امکان پذیر می\u200cباشد", Toast.LENGTH_LONG).show();

                }
                break;
            case R.id.tvRoadErrorReview:
                // Same access rule as the point-error review: logged in and medal level at least
                // 2.
                if (UserProfile.getInstance(getActivity()).getUserId() == -1) {
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();

                } else if (UserProfile.getInstance(getActivity()).getMedalLevel() < 2) {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران آزموده و بالاتر امکان پذیر می\u200cباشد", Toast.LENGTH_LONG).show();

                } else {
                    loadRoadReviews(getContext());
                    ((MainActivity2) getContext()).closeNavDrawer();
                }
                break;
            case R.id.tvSetting:
                // A plain click opens settings with the flag false, unlike the long click, which
                // passes true.
                MapIntentHelper.openSettings(getActivity(), false);
                ((MainActivity2) getContext()).closeNavDrawer();
                break;
            case R.id.tvShare:
                AppUtils.shareApp(getContext());
                ((MainActivity2) getContext()).closeNavDrawer();
                break;
            case R.id.tvWhatsNow:
                WhatsNewHelper.show(getActivity(), 0, null);
                ((MainActivity2) getContext()).closeNavDrawer();
                break;
            case R.id.tvWhereIs:
                ((MainActivity2) getContext()).closeNavDrawer();
                onWhereIsClick();
                break;
        }
    }

}
