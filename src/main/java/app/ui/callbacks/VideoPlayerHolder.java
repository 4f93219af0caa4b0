/*
 * Implements PlayerCallbacks without adding methods and only holds the VideoPlayerActivity given
 * to its constructor.
 */
package app.ui.callbacks;

import com.nordenia.app.VideoPlayerActivity;

public final class VideoPlayerHolder implements PlayerCallbacks {
    public final VideoPlayerActivity activity;

    public VideoPlayerHolder(VideoPlayerActivity videoPlayerActivity) {
        this.activity = videoPlayerActivity;
    }

}
