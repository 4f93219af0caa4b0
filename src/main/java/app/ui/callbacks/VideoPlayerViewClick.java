/*
 * Forwards a view click to a VideoPlayerActivity static handler chosen by index: 0 to
 * forwardCallAccept, 1 to forwardCallReject and any other index to forwardMsgCardTap. Each handler
 * gets the activity, the stored view and tag, and the clicked view.
 */
package app.ui.callbacks;

import android.view.View;

import com.nordenia.app.VideoPlayerActivity;

public final class VideoPlayerViewClick implements View.OnClickListener {

    public final int index;

    public final VideoPlayerActivity activity;

    /**
     * This view is fixed at construction and is passed alongside the clicked view v, which can be
     * a different view.
     */
    public final View view;

    public final String tag;

    public VideoPlayerViewClick(VideoPlayerActivity activity, View view, String tag, int index) {
        this.index = index;
        this.activity = activity;
        this.view = view;
        this.tag = tag;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0:
                VideoPlayerActivity.forwardCallAccept(activity, view, tag, v);
                break;
            case 1:
                VideoPlayerActivity.forwardCallReject(activity, view, tag, v);
                break;
            default:
                VideoPlayerActivity.forwardMsgCardTap(activity, view, tag, v);
                break;
        }
    }
}
