/*
 * On a button click it starts an ACTION_VIEW intent for the url in a new task, and shows a short
 * toast if no app can handle it. After that launch attempt, a forced update calls showUpdateDialog
 * again with the same stored values. Nothing is kept between clicks; all state is the five final
 * fields set in the constructor.
 */
package app.ui.callbacks;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.nordenia.app.MainActivity;

/**
 * Opens the update link in an outside app; for a forced update it shows the update dialog again.
 */
public final class DownloadIntentClick implements DialogInterface.OnClickListener {

    public final String url;

    public final boolean forceUpdate;

    public final String versionName;

    public final MainActivity activity;

    public final String notes;

    public DownloadIntentClick(MainActivity activity, String url, String versionName, String notes, boolean forceUpdate) {
        this.activity = activity;
        this.url = url;
        this.forceUpdate = forceUpdate;
        this.versionName = versionName;
        this.notes = notes;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "无法打开下载链接", Toast.LENGTH_SHORT).show();
        }
        // This runs whether or not the link opened, so a forced update always brings the dialog
        // back.
        if (forceUpdate) {
            // The arguments go in the order versionName, notes, url, which differs from the
            // constructor's order url, versionName, notes.
            activity.showUpdateDialog(versionName, notes, url, true);
        }
    }
}
