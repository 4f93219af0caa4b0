/*
 * Checks for a newer app version off the main thread and hands any newer info to the UI thread.
 * run fetches and parses the JSON up to tries times and stops at the first parse that succeeds;
 * fetch does a single HTTP GET.
 */
package update;

import app.ui.callbacks.MainTaskRunnable;

import com.nordenia.app.MainActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the version info in the background and, for a newer version, posts the update dialog.
 * The URL comes from the system property nordenia.update.url.
 */
public final class UpdateChecker implements Runnable {

    public final int versionCode;

    public final int tries;

    public final MainActivity activity;

    public UpdateChecker(int versionCode, int tries, MainActivity activity) {
        this.versionCode = versionCode;
        this.tries = tries;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The system property, when set, replaces the built-in address.
        String address = System.getProperty("nordenia.update.url", "https://chat.example/app/version.json");
        // Failed tries are retried at once with no delay; tries of 0 or less makes no request at
        // all.
        for (int i = 0; i < tries; i++) {
            JSONObject info;
            try {
                info = new JSONObject(fetch(address));
            } catch (Exception e) {
                continue;
            }
            // A missing versionCode reads as 0. Any successful parse ends the loop whether or not
            // it is newer, so a remote 5 against a local 5 posts nothing and does not retry.
            if (info.optInt("versionCode", 0) > versionCode) {
                // The dialog is built on the UI thread through runOnUiThread; missing fields
                // become empty strings or false.
                activity.runOnUiThread(new MainTaskRunnable(activity, info.optString("versionName", ""),
                        info.optString("notes", ""), info.optString("url", ""), info.optBoolean("force", false)));
            }
            return;
        }
    }

    private static String fetch(String address) throws Exception {
        // Connect and read timeouts of 10 seconds each limit how long one try can hang; an error
        // HTTP status makes getInputStream throw, which run counts as a failed try.
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            // disconnect runs even when reading fails.
            conn.disconnect();
        }
    }
}
