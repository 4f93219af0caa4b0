/*
 * Copies a play request's title, episode list, start URL and cover into the extras
 * VideoPlayerActivity reads, then starts that activity for a result from MainActivity.
 */
package playback;

import android.content.Intent;

import app.ui.callbacks.VideoBridge;

import com.nordenia.app.MainActivity;
import com.nordenia.app.VideoPlayerActivity;

/**
 * Opens the native player for a play request from the page, on the main thread.
 */
public final class VideoPlayTask implements Runnable {

    public final VideoBridge bridge;

    public final String name;

    public final String ep;

    public final String video;

    public final String cover;

    public VideoPlayTask(VideoBridge bridge, String name, String ep, String video, String cover) {
        this.bridge = bridge;
        this.name = name;
        this.ep = ep;
        this.video = video;
        this.cover = cover;
    }

    @Override
    public final void run() {
        MainActivity a = bridge.activity;
        Intent intent = new Intent(a, VideoPlayerActivity.class);
        intent.putExtra("title", name);
        intent.putExtra("ep", ep);
        // url picks the starting episode inside ep; if it is not found there, the player plays it
        // alone.
        intent.putExtra("url", video);
        intent.putExtra("cover", cover);
        // Starting for a result lets the player's answer, 1 for web playback or RESULT_OK with a
        // call or peer, come back to MainActivity under REQ_RETURN_TO_WEB_PLAYER.
        a.startActivityForResult(intent, MainActivity.REQ_RETURN_TO_WEB_PLAYER);
    }
}
