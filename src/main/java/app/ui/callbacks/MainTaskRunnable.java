package app.ui.callbacks;

import com.nordenia.app.MainActivity;

/**
 * Defers a call to showUpdateDialog so it can be posted and run later. It uses the values captured at
 * construction.
 */
public final class MainTaskRunnable implements Runnable {

    public final String notes;

    public final boolean forceUpdate;

    public final String versionName;

    public final MainActivity activity;

    public final String url;

    public MainTaskRunnable(MainActivity activity, String versionName, String notes, String url, boolean forceUpdate) {
        this.activity = activity;
        this.versionName = versionName;
        this.notes = notes;
        this.url = url;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public final void run() {
        activity.showUpdateDialog(versionName, notes, url, forceUpdate);
    }
}
