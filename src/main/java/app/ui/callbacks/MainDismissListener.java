package app.ui.callbacks;

import android.content.DialogInterface;

import com.nordenia.app.MainActivity;

/**
 * Runs when the update dialog closes.
 */
public final class MainDismissListener implements DialogInterface.OnDismissListener {

    public final boolean forceUpdate;

    public final MainActivity activity;

    public MainDismissListener(MainActivity activity, boolean forceUpdate) {
        this.activity = activity;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // For an optional update, closing the dialog clears forceUpdateRequired. For a forced one,
        // the field is left as it was.
        if (!forceUpdate) {
            activity.forceUpdateRequired = false;
        }
    }
}
