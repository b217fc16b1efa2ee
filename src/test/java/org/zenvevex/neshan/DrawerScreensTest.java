/*
 * Drives the left drawer of the launched main screen and the screens it starts. Each drawer click
 * is read back from the shadow activity as the started intent and its request code; the settings
 * switches are flipped and the map controls checked after a pause and resume; the about, contact
 * and feedback screens are built directly with Robolectric to check their content, their
 * validation messages and the store offer after the top rank. Sign-in state is set on the shared
 * UserProfile before each launch, because the drawer and the forms read it. Toasts, view lookups
 * and waits come from the helpers statically imported from Screens.
 */
package org.zenvevex.neshan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvevex.neshan.Screens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.ContactUsActivity;
import org.zenvevex.neshan.activities.drawers.FeedbackActivity;
import org.zenvevex.neshan.activities.drawers.FragmentHostActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;

import app.user.profile.UserProfile;

/** The left drawer and the screens it opens that need no account data: about, settings, contact, feedback. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * Runs once before the class's tests, so every launch below finds the test server already
     * requested.
     */
    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /** Clicks a drawer entry: "screen[/fragment] requestCode" of the started intent. */
    static String open(MainActivity2 main, int entry) {
        // The click has to start an activity through the shadow's for-result record, which is read
        // next; the string then names what was started and with which request code.
        main.findViewById(entry).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent i = started.intent;
        // The component's short class name, or the intent's action when it has no component, is
        // cut after its last dot by the greedy ".*\\." pattern, and so is the fragment extra; for
        // example FragmentHostActivity with a fragment extra ending in ".AboutFragment" and
        // request code -1 gives "FragmentHostActivity/AboutFragment -1", and the chooser action
        // gives "CHOOSER".
        return (i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction()).replaceAll(".*\\.", "")
                + (i.hasExtra("fragment") ? "/" + i.getStringExtra("fragment").replaceAll(".*\\.", "") : "") + " " + started.requestCode;
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndSettingsSwitchWhatTheyName() {
        Application app = RuntimeEnvironment.getApplication();
        // Signing in before the launch makes the drawer show the entries that are hidden when
        // signed out, such as history.
        UserProfile.getInstance(app).signIn("drawer@example.com");
        ActivityController<MainActivity2> controller = TestApp.launch();
        MainActivity2 main = controller.get();

        // Several entries open the same FragmentHostActivity and differ only by the fragment
        // extra; the request code tells the entries whose result the main screen waits for (5100,
        // 8035, 5000) from those started with -1.
        assertEquals("FragmentHostActivity/ActionHistoryFragment 5100", open(main, R.id.tvHistory));
        assertEquals("FragmentHostActivity/LeaderBoardFragment -1", open(main, R.id.tvLeaderBoard));
        assertEquals("FragmentHostActivity/AboutFragment -1", open(main, R.id.tvInfo));
        assertEquals("FeedbackActivity -1", open(main, R.id.tvFeedback));
        // The header's feedback button and the list entry must start the same screen.
        assertEquals("FeedbackActivity -1", open(main, R.id.left_drawer_header_feedback_btn));
        assertEquals("WhereIsActivity 8035", open(main, R.id.tvWhereIs));
        // Sharing starts a chooser intent, which has no component, so open reports its action.
        assertEquals("CHOOSER -1", open(main, R.id.tvShare));
        assertEquals("SettingsActivity 5000", open(main, R.id.tvSetting));

        // the settings screen's switches: zoom buttons off, tilt bar on; the map shows it on return
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each switch is found by its title text, read from the main activity's resources, and
        // clicked once, flipping the zoom buttons off and the tilt bar on.
        for (int title : new int[]{R.string.setting_zoom_buttons, R.string.setting_tilt_bar}) {
            find(settings.getWindow().getDecorView(), Switch.class, main.getString(title)).performClick();
        }
        assertFalse(SettingsActivity.isZoomButtonsEnabled(app));
        // Pausing and resuming the main screen makes it re-read the settings; the idle then runs
        // any work posted by the resume before the map controls are checked.
        controller.pause().resume();
        TestApp.idle();
        assertEquals(View.INVISIBLE, main.getMapFragment().zoomView.getVisibility());
        // The tilt bar's visibility is carried by its parent container, so the parent is checked
        // rather than the seek bar itself.
        assertEquals(View.VISIBLE, ((View) main.getMapFragment().tiltSeekBar.getParent()).getVisibility());
    }

    @Test
    public void signedOutTheDrawerHidesHistoryAndSignsInBeforeWhereIs() {
        // clear() leaves the shared profile signed out before the launch, so the history entry is
        // expected to be GONE.
        UserProfile.getInstance(RuntimeEnvironment.getApplication()).clear();
        MainActivity2 main = TestApp.launch().get();
        assertEquals(View.GONE, main.findViewById(R.id.tvHistory).getVisibility());
        // Point review, signed out, only toasts a request to sign in and starts nothing.
        main.findViewById(R.id.tvPointReview).performClick();
        assertEquals("لطفا وارد حساب کاربری خود شوید", toast());
        main.findViewById(R.id.tvWhereIs).performClick();
        // Where-is, signed out, shows a login dialog; typing an address and confirming signs in,
        // and the screen is then started with its request code.
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        find(login.getWindow().getDecorView(), EditText.class, null).setText("late@example.com");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        IntentForResult started;
        // Starts recorded earlier, such as ones by action with no component, are skipped until the
        // first intent with a component, which must be the where-is screen.
        do started = shadowOf(main).getNextStartedActivityForResult(); while (started.intent.getComponent() == null);
        assertEquals(WhereIsActivity.class.getName() + " 8035", started.intent.getComponent().getClassName() + " " + started.requestCode);
    }

    @Test
    public void aboutShowsItsThreePagesInTheAppFontRightToLeft() throws Exception {
        MainActivity2 main = TestApp.launch().get();
        main.findViewById(R.id.tvInfo).performClick();
        // The intent the about entry recorded is replayed into a real FragmentHostActivity, so the
        // fragment named in its extra gets built and shown.
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        String[] tabs = main.getResources().getStringArray(R.array.about_tabs);
        // Page 1 is shown on open; pages 2 and 3 are reached by clicking the tab whose text is
        // entry page-1 of R.array.about_tabs. Each page's HTML must hold assets/about/<page>.html
        // whole, the app font's asset URL and a right-to-left body.
        for (int page = 1; page <= 3; page++) {
            if (page > 1) find(host.getWindow().getDecorView(), TextView.class, tabs[page - 1]).performClick();
            // The shadow returns what the web view last loaded through loadDataWithBaseURL, so
            // after a tab click it holds the new page.
            String html = shadowOf((WebView) host.findViewById(R.id.aboutWebView)).getLastLoadDataWithBaseURL().data;
            assertTrue(html.contains(new String(main.getAssets().open("about/" + page + ".html").readAllBytes()))
                    && html.contains("url(\"file:///android_asset/fonts/app_font.ttf\")") && html.contains("<body dir=\"rtl\">"));
        }
    }

    @Test
    public void contactAndFeedbackFormsSendWhatWasTypedAndTheTopRankOffersTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserProfile.getInstance(app).signIn("writer@example.com");
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // The contact form fills its email field from the signed-in profile.
        assertEquals("writer@example.com", contact.emailInput.getText().toString());
        contact.subjectSpinner.setSelection(1);
        contact.commentInput.setText("the bridge is closed");
        shadowOf(contact).clickMenuItem(R.id.action_send);
        // The send finishes the form once it completes, so waitFor polls until the form is
        // finishing; the toast must then carry the sender's address.
        waitFor(contact::isFinishing);
        assertTrue(toast(), toast().contains("writer@example.com"));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.farsitel.bazaar";
        // Installing a package under the store's name through the shadow package manager is what
        // makes the feedback screen treat the store as present.
        shadowOf(app.getPackageManager()).installPackage(store);
        MainActivity2 main = TestApp.launch().get();
        main.findViewById(R.id.tvFeedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // With rank 5 the send hides the form (contentLayout GONE), shows the store offer instead
        // and toasts the chosen rank.
        feedback.findViewById(R.id.tvN5).performClick();
        feedback.commentInput.setText("very good");
        feedback.findViewById(R.id.vFeedbackSend).performClick();
        waitFor(() -> feedback.cafeBazaarLayout.getVisibility() == View.VISIBLE);
        assertTrue(toast(), toast().contains("5"));
        assertEquals(View.GONE, feedback.contentLayout.getVisibility());
        feedback.findViewById(R.id.vSendStar).performClick();
        // The star button starts the store's details page for this app's package, aimed at the
        // store package with ACTION_EDIT, and finishes the feedback screen.
        Intent rate = shadowOf(feedback).getNextStartedActivity();
        assertEquals("bazaar://details?id=" + app.getPackageName() + " com.farsitel.bazaar " + Intent.ACTION_EDIT,
                rate.getDataString() + " " + rate.getPackage() + " " + rate.getAction());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void formsNameTheMissingOrInvalidFieldAndStoreRefusalIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserProfile.getInstance(app).clear();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // The contact form checks subject, then email presence, then email format, then comment,
        // and toasts only the first failing one, so each fix moves the message one step on;
        // "writer@" fails the format check.
        shadowOf(contact).clickMenuItem(R.id.action_send);
        assertEquals(app.getString(R.string.subject_not_valid), toast());
        contact.subjectSpinner.setSelection(0);
        shadowOf(contact).clickMenuItem(R.id.action_send);
        assertEquals(app.getString(R.string.email_not_insert), toast());
        contact.emailInput.setText("writer@");
        shadowOf(contact).clickMenuItem(R.id.action_send);
        assertEquals(app.getString(R.string.email_format_error), toast());
        contact.emailInput.setText("writer@example.com");
        shadowOf(contact).clickMenuItem(R.id.action_send);
        assertEquals(app.getString(R.string.comment_not_valid), toast());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View send = feedback.findViewById(R.id.vFeedbackSend);
        send.performClick();
        // With no rank chosen, a send both toasts and writes into errorText; choosing rank 2 swaps
        // the error text for a prompt to fill the contact fields.
        assertEquals(app.getString(R.string.no_rank_face_selected), toast());
        assertEquals(app.getString(R.string.pls_choose_rank), feedback.errorText.getText().toString());
        feedback.findViewById(R.id.tvN2).performClick();
        assertEquals(app.getString(R.string.pls_fill_contact_fields), feedback.errorText.getText().toString());
        // At rank 2 an email or a phone is required, and "09x" then fails the phone format check;
        // the rank-5 send below goes through with the phone cleared.
        send.performClick();
        assertEquals(app.getString(R.string.email_or_phone_is_mandatory), toast());
        feedback.phoneInput.setText("09x");
        send.performClick();
        assertEquals(app.getString(R.string.phone_format_error), toast());

        // the top rank with the store installed: "never" is remembered, and the next top rank closes at once
        PackageInfo store = new PackageInfo();
        store.packageName = "com.farsitel.bazaar";
        shadowOf(app.getPackageManager()).installPackage(store);
        feedback.phoneInput.setText("");
        feedback.findViewById(R.id.tvN5).performClick();
        send.performClick();
        waitFor(() -> feedback.cafeBazaarLayout.getVisibility() == View.VISIBLE);
        // The never button finishes the screen and the choice is kept, so a fresh FeedbackActivity
        // sent at rank 5 finishes straight away and never shows the store offer.
        feedback.findViewById(R.id.vSendNever).performClick();
        assertTrue(feedback.isFinishing());
        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        again.findViewById(R.id.tvN5).performClick();
        again.commentInput.setText("still good");
        again.findViewById(R.id.vFeedbackSend).performClick();
        waitFor(again::isFinishing);
        assertEquals(View.GONE, again.cafeBazaarLayout.getVisibility());
    }
}
