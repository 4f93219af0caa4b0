/*
 * Builds a high-priority, auto-cancelling notification on MessageChannel.CHANNEL_ID whose tap
 * reopens MainActivity, then posts it through NotificationManager.
 */
package tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.ui.callbacks.NotificationBridge;

import com.nordenia.app.MainActivity;
import com.nordenia.app.MessageChannel;
import com.nordenia.app.R;

/**
 * Posts a system notification on the app's message channel; a tap opens MainActivity.
 */
public final class NotificationTask implements Runnable {

    public final NotificationBridge bridge;

    public final String title;

    public final String body;

    public NotificationTask(NotificationBridge bridge, String title, String body) {
        this.bridge = bridge;
        this.title = title;
        this.body = body;
    }

    @Override
    public final void run() {
        MainActivity a = bridge.activity;
        // SINGLE_TOP makes a tap reach an existing MainActivity at the top of the stack instead of
        // stacking a second copy.
        Intent open = new Intent(a, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every notification uses request code 0, so FLAG_UPDATE_CURRENT reuses one PendingIntent;
        // FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent pi = PendingIntent.getActivity(a, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(a, MessageChannel.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the current time cut to an int, so posts in different milliseconds get
        // different ids and do not replace each other, while two in the same millisecond would
        // share one.
        if (nm != null) nm.notify((int) System.currentTimeMillis(), b.build());
    }
}
