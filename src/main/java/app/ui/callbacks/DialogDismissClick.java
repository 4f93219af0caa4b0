/*
 * Dismisses the dialog when index is 0 or 1. Any other index hands the dialog and the clicked
 * button to VideoPlayerActivity.forwardDialogDismiss.
 */
package app.ui.callbacks;

import android.content.DialogInterface;

import com.nordenia.app.VideoPlayerActivity;

public final class DialogDismissClick implements DialogInterface.OnClickListener {

    public final int index;

    public DialogDismissClick(int index) {
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (index) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            // Every index other than 0 and 1, negative ones included, ends up here.
            default:
                VideoPlayerActivity.forwardDialogDismiss(dialog, which);
                break;
        }
    }
}
