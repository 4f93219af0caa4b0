/*
 * Launches MainActivity under Robolectric and renders its window to a PNG once the main looper has
 * drained. The activity is started as a launcher, or with a VIEW intent when the "url" system
 * property is set. What gets reported then depends on whether an alert dialog is up. A showing
 * dialog has its texts printed and is saved as a second image. Otherwise the web view's last
 * loaded URL is printed, along with the visibility of four public fields read by reflection.
 */
package com.nordenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/** The start: runs MainActivity under Robolectric, prints what the screen shows and saves it as PNGs under target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String url = System.getProperty("url");
        // Only a non-empty property switches the launcher intent to ACTION_VIEW with that data, so
        // an unset or empty "url" keeps a plain launcher start.
        if (url != null && !url.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work posted during setup, so that any dialog shown after onCreate or onResume
        // exists before the screenshot and the dialog lookup.
        shadowOf(Looper.getMainLooper()).idle();
        save(a.getWindow().getDecorView(), "target/start-main.png");
        // The latest dialog may be null when none was created, or already dismissed, which is why
        // isShowing is checked before choosing the dialog branch.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            System.out.println("对话框:");
            print(d.getWindow().getDecorView());
            save(d.getWindow().getDecorView(), "target/start-dialog.png");
        } else {
            System.out.println("URL: " + shadowOf(a.webView).getLastLoadedUrl());
            for (String n : new String[]{"webView", "errorLayout", "offlineBar", "progressBar"}) {
                // getField only finds public fields, so a renamed or non-public field fails the
                // run with NoSuchFieldException instead of printing.
                View v = (View) MainActivity.class.getField(n).get(a);
                System.out.println(n + ": " + (v.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
            }
        }
    }

    /** Prints the visible texts of a view tree (a dialog's summary and buttons). */
    private static void print(View v) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so labels inside gone or
        // invisible containers are never printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) System.out.println("  [" + ((TextView) v).getText() + "]");
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }

    private static void save(View v, String path) throws Exception {
        // A view that was never laid out reports zero size and falls back to 480x800 per axis; for
        // example width 1080 and height 0 gives a 1080x800 bitmap.
        int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
        // Measuring and laying out with EXACTLY specs lets draw produce content even for a view
        // that was not laid out before.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // PNG is lossless, so the quality value has no effect; the target directory must already
        // exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(path)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("saved " + path);
    }
}
