/*
 * Forwards a dialog click to a VideoPlayerActivity static handler chosen by index, passing the
 * activity, the dialog and the clicked button. Index 0 retries playback, 1 plays the next item
 * after an error and 2 exits with a result. Any other index selects an episode.
 */
package app.ui.callbacks;

import android.content.DialogInterface;

import com.nordenia.app.VideoPlayerActivity;

public final class VideoPlayerOptionClick implements DialogInterface.OnClickListener {

    public final int index;

    public final VideoPlayerActivity activity;

    public VideoPlayerOptionClick(VideoPlayerActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (index) {
            case 0:
                VideoPlayerActivity.forwardRetryPlay(activity, dialog, which);
                break;
            case 1:
                VideoPlayerActivity.forwardPlayNextOnError(activity, dialog, which);
                break;
            case 2:
                VideoPlayerActivity.forwardExitWithResult(activity, dialog, which);
                break;
            // Every index other than 0 to 2, negative ones included, goes to forwardEpisodeSelect,
            // with which passed through unchanged.
            default:
                VideoPlayerActivity.forwardEpisodeSelect(activity, dialog, which);
                break;
        }
    }
}
