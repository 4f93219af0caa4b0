package app.ui.callbacks;

import android.content.DialogInterface;

import com.nordenia.app.MainActivity;

/**
 * Runs when the update dialog closes.
 */
public final class MainDismissListener implements DialogInterface.OnDismissListener {

    public final boolean flag;

    public final MainActivity activity;

    public MainDismissListener(MainActivity activity, boolean updateExists) {
        this.activity = activity;
        this.flag = updateExists;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // When flag is false, closing the dialog clears forceUpdateRequired. When it is true, the
        // field is left as it was.
        if (!flag) {
            activity.forceUpdateRequired = false;
        }
    }
}
