/*
 * Media3 player listener that keeps the VideoPlayerActivity screen in step with the player.
 * onIsLoadingChanged and onPlaybackStateChanged both set the loading view. A player error builds a
 * detail string from the error code and the current episode's source host, then passes it to
 * showError. A timeline change sets the title from the intent's "title" extra and the current
 * episode name. Episode data is read through the activity's static getters, with a bounds check on
 * the episode index each time.
 */
package app.ui.callbacks;

import android.net.Uri;
import android.view.View;

import com.nordenia.app.VideoPlayerActivity;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

public final class VideoPlayerPlayerListener implements Player.Listener {

    public final VideoPlayerActivity activity;

    public VideoPlayerPlayerListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        // The loading view is hidden first so it does not stay on top of the error.
        VideoPlayerActivity.getLoading(activity).setVisibility(View.GONE);
        String message;
        try {
            // A null error is reported as code 0.
            int code = 0;
            if (error != null) {
                code = error.errorCode;
            }
            // For example, code 0 builds "（错误码0" followed by the text from errorMessageForCode(0),
            // then "）".
            message = "（错误码" + code + VideoPlayerActivity.errorMessageForCode(code) + "）";
            try {
                String url = "";
                // An episode index outside the url list leaves url empty, so no source line is
                // added.
                if (VideoPlayerActivity.getEpIndex(activity) >= 0 && VideoPlayerActivity.getEpIndex(activity) < VideoPlayerActivity.getEpUrls(activity).size()) {
                    url = VideoPlayerActivity.getEpUrls(activity).get(VideoPlayerActivity.getEpIndex(activity));
                }
                if (!url.isEmpty()) {
                    Uri uri = Uri.parse(url);
                    if (uri.getHost() != null) {
                        message = message + "\n源：" + uri.getHost();
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            // If building the code text throws, all detail is dropped and only the base message is
            // shown.
            message = "";
        }

        VideoPlayerActivity.showError(activity,
                "播放失败，可能是源站不可用，换个线路或剧集试试"
                        + message);
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // Ready hides the loading view and buffering shows it. Other states leave it unchanged.
        if (state == Player.STATE_READY) {
            VideoPlayerActivity.getLoading(activity).setVisibility(View.GONE);
        } else if (state == Player.STATE_BUFFERING) {
            VideoPlayerActivity.getLoading(activity).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTimelineChanged(Timeline timeline, int reason) {
        String current = "";
        // An index outside the name list, or an empty name, leaves the title untouched.
        if (VideoPlayerActivity.getEpIndex(activity) >= 0 && VideoPlayerActivity.getEpIndex(activity) < VideoPlayerActivity.getEpNames(activity).size()) {
            current = VideoPlayerActivity.getEpNames(activity).get(VideoPlayerActivity.getEpIndex(activity));
        }
        if (current.isEmpty()) {
            return;
        }
        String baseTitle = activity.getIntent().getStringExtra("title");
        // For example, extra "Show" and episode "E1" give "Show - E1", and a missing or empty
        // extra gives just "E1".
        VideoPlayerActivity.getTvTitle(activity).setText((baseTitle == null || baseTitle.isEmpty()) ? current : baseTitle + " - " + current);
    }

    @Override
    public final void onIsLoadingChanged(boolean isLoading) {
        // This and onPlaybackStateChanged both set the same view, so whichever callback fires last
        // decides whether it is shown.
        VideoPlayerActivity.getLoading(activity).setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
}
