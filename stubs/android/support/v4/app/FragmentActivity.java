// Stand-in for the old Android support library's FragmentActivity, which ACRA 4.9.2's crash dialog extends: the
// support library is not served by Maven Central, so this hands on to androidx's FragmentActivity.
package android.support.v4.app;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
