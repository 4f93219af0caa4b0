package app.ui.callbacks;

import com.nordenia.app.MainActivity;

/**
 * Defers a call to showUpdateDialog so it can be posted and run later. It uses the values captured at
 * construction.
 */
public final class MainTaskRunnable implements Runnable {

    public final String mimeType;

    public final boolean showDialog;

    public final String url;

    public final MainActivity activity;

    public final String fileName;

    public MainTaskRunnable(MainActivity activity, String url, String contentDisposition, String mimeType, boolean showDialog) {
        this.activity = activity;
        this.url = url;
        this.mimeType = contentDisposition;
        this.fileName = mimeType;
        this.showDialog = showDialog;
    }

    @Override
    public final void run() {
        // showDialog is passed through unchanged. The other three values are passed in the order
        // this constructor stored them.
        activity.showUpdateDialog(url, mimeType, fileName, showDialog);
    }
}
