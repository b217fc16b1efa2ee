/*
 * Collects a subject, email and comment from a contact form and posts them to the server through
 * ApiClient. onCreate binds the views, then setupSubjectSpinner fills the spinner and styles the
 * toolbar and inputs; the last array entry acts as a hidden hint. The send menu item runs
 * validateAndSend, which checks the fields, shows the progress bar and starts a background thread
 * that builds the parameters and calls ApiClient.send. The callbacks move to the UI thread, hide
 * the progress bar and toast the server message, and they close the screen only when the server
 * reports acceptance. The progress bar's visibility doubles as the in-flight flag.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.rightmenu.AppUtils;
import app.network.api.ApiClient;
import app.utils.StringUtils;
import app.user.profile.UserProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.ahwaz.R;

public class ContactUsActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public Spinner subjectSpinner;
    public EditText emailInput;
    public EditText commentInput;
    public ProgressBar progressBar;
    public Typeface typeface;

    /**
     * Static accessor so SubjectAdapter can reach the typeface loaded in bindViews; it returns
     * null if called before bindViews.
     */
    public static Typeface getTypeface(ContactUsActivity activity) {
        return activity.typeface;
    }

    /**
     * ApiClient success callback; the view work is posted with runOnUiThread because toasts and
     * view changes must happen on the UI thread.
     */
    private void onSendResponse(JSONObject response) {
        runOnUiThread(() -> showSendResponse(response));
    }

    private void onSendError(Exception exception) {
        runOnUiThread(() -> showSendError(exception));
    }

    /**
     * Expects a body shaped res.data.{message, accepted}. A missing key or wrong type lands in the
     * catch and leaves accepted false, so the screen stays open; an absent message becomes an
     * empty toast. Example: {"res":{"data":{"message":"ok","accepted":1}}} toasts "ok" and
     * finishes.
     */
    private void showSendResponse(JSONObject response) {
        boolean accepted = false;
        String message = null;
        try {
            JSONObject dataObject = response.getJSONObject("res").getJSONObject("data");

            message = dataObject.getString("message");
            accepted = dataObject.getInt("accepted") == 1;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(message == null) message = "";

        Toast.makeText(getBaseContext(),message, Toast.LENGTH_SHORT).show();

        // Hiding the progress bar clears the in-flight flag that validateAndSend checks, so a
        // rejected send can be retried.
        progressBar.setVisibility(View.INVISIBLE);
        if(accepted) {
            finish();
        }
    }

    /**
     * Failure path: the exception is not inspected, and clearing the progress bar lets the user
     * send again.
     */
    private void showSendError(Exception exception) {
        progressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(getBaseContext(), R.string.send_data_error, Toast.LENGTH_SHORT).show();
    }

    private void submitInBackground() {
        sendRequest();
    }

    /**
     * Reads the form fields when the request is built, not when validation ran. The subject is the
     * array text at the selected position, which validateAndSend has already kept below the hidden
     * hint entry.
     */
    public final Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "contactus");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getUuid(ContactUsActivity.this));

        params.put("subject", getResources().getStringArray(R.array.comment_type)[subjectSpinner.getSelectedItemPosition()]);
        params.put("email", emailInput.getText().toString());
        params.put("comment", commentInput.getText().toString());

        return params;
    }

    public final void sendRequest() {
        Map<String, String> params = buildRequestParams();

        // The method references route success and error back through the runOnUiThread wrappers
        // above.
        ApiClient.send(params, this::onSendResponse, this::onSendError);
    }

    /**
     * Must run after setContentView and before setupSubjectSpinner, which uses the typeface,
     * toolbar and inputs found here.
     */
    public final void bindViews() {
        subjectSpinner = findViewById(R.id.spSubject);
        emailInput = findViewById(R.id.etEmail);
        commentInput = findViewById(R.id.etComment);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contactUs);
        progressBar = findViewById(R.id.progressBar);
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
    }

    /**
     * Calls setupToolbar first, so the toolbar and input fonts are applied as part of the spinner
     * setup.
     */
    public final void setupSubjectSpinner() {
        setupToolbar();

        SubjectAdapter adapter = new SubjectAdapter(this);
        String[] commentTypes = getResources().getStringArray(R.array.comment_type);

        adapter.addAll(new ArrayList<>(Arrays.asList(commentTypes)));

        subjectSpinner.setAdapter(adapter);

        // the last entry is the hint and is hidden by the adapter
        subjectSpinner.setSelection(getResources().getStringArray(R.array.comment_type).length - 1);

        UserProfile userProfile = UserProfile.getInstance(getBaseContext());
        // Pre-fills the email only when a profile exists with a non-empty address; otherwise the
        // field is left for the user.
        if(userProfile != null && userProfile.getEmail().length() > 0) {
            emailInput.setText(userProfile.getEmail());
        }
    }

    /**
     * mTitleTextView is a private Toolbar field read through reflection. If it is absent or
     * inaccessible, the exception is printed and the title keeps its default font and size, while
     * the input fonts below are still applied.
     */
    public final void setupToolbar() {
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

        emailInput.setTypeface(typeface);
        commentInput.setTypeface(typeface);
    }

    /**
     * Checks run in order and stop at the first failure with a toast: connectivity, subject, email
     * present and well formed, then a non-empty comment.
     */
    public final void validateAndSend() {

        // A send still waiting for its reply is not sent again.
        if (progressBar.getVisibility() == View.VISIBLE) return;

        /* 0. ping check */
        if(!AppUtils.isOnline(ContactUsActivity.this)){
            Toast.makeText(getBaseContext(),R.string.no_ping,Toast.LENGTH_SHORT).show();
            return;
        }

        /* 1. subject check */
        if(subjectSpinner.getSelectedItemPosition() >= getResources().getStringArray(R.array.comment_type).length - 1) {
            // With an array of n entries, positions 0 to n-2 are real subjects and n-1 is the hint
            // selected at start, so an untouched spinner is rejected. Example: with 5 entries the
            // initial position 4 fails because 4 >= 4.
            Toast.makeText(getBaseContext(), R.string.subject_not_valid, Toast.LENGTH_SHORT).show();
            return;
        }

        /* 2. email check */
        if(emailInput.getText().toString().length() > 0) {
            if(!StringUtils.isValidEmail(emailInput.getText().toString())) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.email_format_error), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // An empty email is rejected separately from a malformed one, so each case gets its
            // own message.
            Toast.makeText(getBaseContext(), R.string.email_not_insert, Toast.LENGTH_SHORT).show();
            return;
        }

        /* 3. comment check */
        if(commentInput.getText().toString().length() <= 0) {
            Toast.makeText(getBaseContext(), R.string.comment_not_valid, Toast.LENGTH_SHORT).show();
            return;
        }

        /* 4. send data */
        /* 4-1. show progress bar */
        progressBar.setVisibility(View.VISIBLE);
        /* 4-2. send the request on a background thread */
        new Thread(this::submitInBackground).start();
    }

    /**
     * Views are bound before setupSubjectSpinner touches them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        bindViews();
        setupSubjectSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_us, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Send does not return true here; after validateAndSend the item is still passed on to
            // super.onOptionsItemSelected.
            case R.id.action_send:
                validateAndSend();
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the last array entry: getCount reports one fewer than the stored items, so the hint
     * never shows as a row but still sits at the last index for setSelection.
     */
    public class SubjectAdapter extends ArrayAdapter<String> {
        public SubjectAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            return super.getCount() - 1;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows reuse the same row layout and font as the closed spinner.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The typeface is set only when a row is inflated; recycled views already carry it, so
            // only the text is updated below.
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_add_point_category, null);
                TextView textView = convertView.findViewById(R.id.simple_list_item_text);
                textView.setTypeface(ContactUsActivity.getTypeface(ContactUsActivity.this));
            }

            TextView textView = convertView.findViewById(R.id.simple_list_item_text);
            textView.setText(getItem(position));

            return convertView;
        }
    }

}
