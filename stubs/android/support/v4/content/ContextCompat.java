// Stand-in for the old Android support library's ContextCompat, which ACRA 4.9.2 calls: the support library is not
// served by Maven Central, so this hands on to androidx's ContextCompat.
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {

    public static File getNoBackupFilesDir(Context context) {
        return androidx.core.content.ContextCompat.getNoBackupFilesDir(context);
    }
}
