/*
 * Shared steps for the Robolectric tests in this package. start puts the app into the state
 * MainActivity reads during setup: notification permission granted, the consent flag stored and
 * the network online. Only then does it build and resume the activity. idle, dialog and press
 * drive the main looper and the most recent alert dialog, click walks a view tree depth-first, and
 * online swaps the capabilities of the active network.
 */
package com.nordenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Shared steps of the tests: consent, start, the main looper, dialogs and the network. */
final class TestSupport {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity after consent was given, with notifications allowed, online, and runs posted work. */
    static MainActivity start(Intent intent) {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // commit writes synchronously, so the consent flag is stored before the activity below
        // reads its preferences.
        app().getSharedPreferences("nordenia_prefs", 0).edit().putBoolean("privacy_accepted_v1", true).commit();
        online(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Drains tasks posted during create and resume, so callers see the screen after startup
        // work has run.
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // The click handler may post follow-up work such as showing another dialog, and idling
        // runs it before the caller asserts.
        idle();
    }

    /** Clicks the view under root that shows text. */
    static boolean click(View root, String text) {
        // contentEquals compares with any CharSequence, including styled text. If performClick
        // returns false because the view has no click listener, the search goes on to later
        // siblings.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root.performClick();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Reports a validated internet network, or none. */
    static void online(boolean on) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // With on false the capabilities stay empty, so the active network reports neither
        // INTERNET nor VALIDATED while still existing.
        if (on) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
