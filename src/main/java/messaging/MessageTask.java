/*
 * Shows a message card in each registered player, but only while both MainActivity and the player
 * are in the foreground; run checks both, then walks EventHub.videoListeners treating each entry
 * as a VideoPlayerHolder.
 */
package messaging;

import app.ui.callbacks.EventHub;
import app.ui.callbacks.PlayerCallbacks;
import app.ui.callbacks.VideoBridge;
import app.ui.callbacks.VideoPlayerHolder;

import com.nordenia.app.MainActivity;
import com.nordenia.app.VideoPlayerActivity;

/**
 * Shows a message from the page as a card on every registered player, while MainActivity is alive
 * and the player is in front.
 */
public final class MessageTask implements Runnable {

    public final VideoBridge bridge;

    public final String usr;

    public final String ch;

    public final String msg;

    public MessageTask(VideoBridge bridge, String usr, String ch, String msg) {
        this.bridge = bridge;
        this.usr = usr;
        this.ch = ch;
        this.msg = msg;
    }

    @Override
    public final void run() {
        // If either screen is hidden the message is dropped, not kept for later.
        if (!MainActivity.isInForeground(bridge.activity) || !VideoPlayerActivity.sForeground) return;
        for (PlayerCallbacks listener : EventHub.videoListeners) {
            // Any exception, including a failed cast for a listener that is not a
            // VideoPlayerHolder, is swallowed so the remaining players still get the card.
            try {
                VideoPlayerActivity.forwardShowMsgCard(((VideoPlayerHolder) listener).activity, usr, msg);
            } catch (Exception ignored) {
            }
        }
    }
}
