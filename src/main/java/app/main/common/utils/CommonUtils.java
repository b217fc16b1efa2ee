package app.main.common.utils;

import android.content.Context;

import app.utils.StringUtils;

/** The same text helpers as StringUtils, under the names the application class uses. */
public class CommonUtils {

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotEmpty(text);
    }

    public static String readRawResource(Context context, int rawRes) {
        return StringUtils.readRaw(context, rawRes);
    }
}
