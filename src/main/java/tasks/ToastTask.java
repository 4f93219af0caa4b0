/*
 * Shows message as a short toast with the bridge's activity as context; Toast needs a thread with
 * a Looper, such as the main thread.
 */
package tasks;

import android.widget.Toast;

import app.ui.callbacks.NotificationBridge;

/**
 * Shows a message from the page as a short toast.
 */
public final class ToastTask implements Runnable {

    public final NotificationBridge bridge;

    public final String message;

    public ToastTask(NotificationBridge bridge, String message) {
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(bridge.activity, message, Toast.LENGTH_SHORT).show();
    }
}
