/*
 * Launches the main activity against the server that TestApp.server() provides, prints every
 * visible, non-empty text of its window and of any dialog still showing over it, and draws the
 * window's decor view into target/start.png. It asserts nothing, so it only reports what the first
 * screen looks like.
 */
package org.zenvevex.neshan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric with the stand-in server, prints what the first screen shows and saves a PNG of it:
 * mvn -q test -Dtest=AppStart (a plain "mvn test" leaves it out: its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Test
    public void start() throws Exception {
        Activity activity = TestApp.launch().get();
        View root = activity.getWindow().getDecorView();
        // The port is read from the object TestApp.server() returns, so the printed port is that
        // of the server the launch used.
        System.out.println("Started " + activity.getClass().getName() + ", stand-in server on port " + TestApp.server().getPort());
        printTexts(root, "  ");
        // The latest dialog may be null when none was created, or may already be dismissed, so
        // both cases are checked before printing its texts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog over it:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a width or height
        // of zero, so the window must have been laid out by the launch.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the process's working directory, and each run
        // overwrites the file.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + root.getWidth() + "x" + root.getHeight() + ": " + png.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole, and its texts are not printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in child order with the same indent, so the output
            // is a flat list in layout order rather than an indented tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
