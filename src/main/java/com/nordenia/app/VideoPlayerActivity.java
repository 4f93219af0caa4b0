/*
 * Plays a list of episodes in an ExoPlayer and lets the user retry, pick or skip episodes, or
 * leave with a result for the caller. onCreate parses the ep extra into the parallel lists epNames
 * and epUrls, finds the start episode, builds the player and registers a VideoPlayerHolder in
 * EventHub.videoListeners so message and call tasks can reach this screen. The static forward
 * methods carry out dialog button and view tap actions, taking the activity as their first
 * argument, and the static getters read its fields from outside. sForeground is true only between
 * onResume and onPause, so background tasks can skip showing cards while the player is hidden.
 */
package com.nordenia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import app.ui.callbacks.DialogDismissClick;
import app.ui.callbacks.EventHub;
import app.ui.callbacks.VideoControlClickListener;
import app.ui.callbacks.VideoPlayerHolder;
import app.ui.callbacks.VideoPlayerListener;
import app.ui.callbacks.VideoPlayerOptionClick;
import app.ui.callbacks.VideoPlayerPlayerListener;
import app.ui.callbacks.VideoPlayerViewClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生视频播放页：播放 "ep"（名称$链接#名称$链接…）中的剧集，从 "url" 那一集开始。
 * 结果 1 表示切回网页播放；RESULT_OK 带 callAcceptCid 或 peer 表示接听通话或打开会话。
 */
public class VideoPlayerActivity extends AppCompatActivity {

    /** 播放页是否在前台（onResume 到 onPause）。 */
    public static boolean sForeground = false;

    /**
     * Created in onCreate and released in onDestroy; play reuses the same player by replacing its
     * media item.
     */
    public ExoPlayer player;
    public ProgressBar loading;
    public TextView tvTitle;
    public LinearLayout callCard;
    public TextView msgCard;
    /**
     * epNames and epUrls stay the same length, index for index, and onCreate always leaves epIndex
     * pointing into them.
     */
    public final List<String> epNames = new ArrayList<>();
    public final List<String> epUrls = new ArrayList<>();
    public int epIndex = 0;
    /**
     * Registered in onCreate and removed in onDestroy before the player is released.
     */
    public VideoPlayerHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        loading = findViewById(R.id.loading);
        tvTitle = findViewById(R.id.tvTitle);
        callCard = findViewById(R.id.callCard);
        msgCard = findViewById(R.id.msgCard);
        findViewById(R.id.btnBack).setOnClickListener(new VideoControlClickListener(this, 0));
        findViewById(R.id.btnEps).setOnClickListener(new VideoControlClickListener(this, 1));
        findViewById(R.id.btnNext).setOnClickListener(new VideoControlClickListener(this, 2));

        Intent in = getIntent();
        String video = in.getStringExtra("url");
        String ep = in.getStringExtra("ep");
        tvTitle.setText(in.getStringExtra("title"));
        // Each '#'-separated item is split at its first '$' into name and URL; E1$a.mp4#E2$b.mp4
        // gives names E1, E2 and URLs a.mp4, b.mp4. Empty items such as a trailing '#' are
        // skipped, and an item without '$' (d is -1) gets an empty name and uses the whole item as
        // its URL.
        if (ep != null) {
            for (String item : ep.split("#")) {
                if (item.isEmpty()) continue;
                int d = item.indexOf('$');
                epNames.add(d < 0 ? "" : item.substring(0, d));
                epUrls.add(item.substring(d + 1));
            }
        }
        // If the url extra is not among the parsed URLs, or ep is missing, the lists are replaced
        // by one unnamed entry for url (an empty string when url is also missing), so epIndex is
        // always a real position.
        epIndex = epUrls.indexOf(video);
        if (epIndex < 0) {
            epNames.clear();
            epUrls.clear();
            epNames.add("");
            epUrls.add(video == null ? "" : video);
            epIndex = 0;
        }

        player = new ExoPlayer.Builder(this).build();
        ((PlayerView) findViewById(R.id.playerView)).setPlayer(player);
        // Both listeners are added before the first play so they see its earliest state changes.
        player.addListener(new VideoPlayerPlayerListener(this));
        player.addListener(new VideoPlayerListener(this));
        holder = new VideoPlayerHolder(this);
        // Registering the holder lets MessageTask and other EventHub users call back into this
        // activity; onDestroy undoes it.
        EventHub.videoListeners.add(holder);
        play(epIndex);
    }

    /** 播放第 index 集。 */
    public final void play(int index) {
        // epIndex is set first so a later retry or next works from this episode. The cover extra
        // is reread on every call; a missing or empty cover leaves the artwork unset instead of
        // parsing an empty URI.
        epIndex = index;
        String cover = getIntent().getStringExtra("cover");
        MediaMetadata meta = new MediaMetadata.Builder()
                .setArtworkUri(cover == null || cover.isEmpty() ? null : Uri.parse(cover)).build();
        // setMediaItem replaces the whole playlist with this single item, so a retry starts the
        // episode from its beginning.
        player.setMediaItem(new MediaItem.Builder().setUri(epUrls.get(index)).setMediaMetadata(meta).build());
        // The spinner is shown before prepare so it is up while the new item buffers.
        loading.setVisibility(View.VISIBLE);
        player.prepare();
        player.play();
    }

    private void playNext() {
        // With 3 episodes and epIndex 2 the check 3 < 3 fails, so the last episode shows a toast
        // instead of wrapping around to the first.
        if (epIndex + 1 < epUrls.size()) play(epIndex + 1);
        else Toast.makeText(this, "已经是最后一集", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sForeground = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the flag is already false while the activity leaves the
        // front.
        sForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops EventHub tasks from reaching this activity once it is being
        // destroyed; player is null-checked in case onCreate stopped before building it.
        EventHub.videoListeners.remove(holder);
        if (player != null) player.release();
        super.onDestroy();
    }

    public static ProgressBar getLoading(VideoPlayerActivity a) { return a.loading; }

    public static TextView getTvTitle(VideoPlayerActivity a) { return a.tvTitle; }

    public static int getEpIndex(VideoPlayerActivity a) { return a.epIndex; }

    public static List<String> getEpNames(VideoPlayerActivity a) { return a.epNames; }

    public static List<String> getEpUrls(VideoPlayerActivity a) { return a.epUrls; }

    /** 播放错误码对应的说明（以“，”开头），未知错误码返回空串。 */
    public static String errorMessageForCode(int code) {
        // Each text starts with a full-width comma so it can be appended directly to a base
        // message; related codes such as the two malformed-data codes share one text, and any code
        // not listed adds nothing.
        switch (code) {
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED: return "，读取视频数据出错";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: return "，网络连接失败";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT: return "，网络连接超时";
            case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE: return "，视频源返回的内容类型无效";
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS: return "，视频源返回错误状态";
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND: return "，视频文件不存在";
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION: return "，没有读取权限";
            case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED: return "，不允许明文 HTTP 连接";
            case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE: return "，读取位置超出范围";
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED: return "，视频数据格式损坏";
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED: return "，不支持的视频格式";
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED: return "，解码器初始化失败";
            case PlaybackException.ERROR_CODE_DECODING_FAILED: return "，视频解码失败";
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED: return "，设备不支持该视频编码";
            default: return "";
        }
    }

    /** 播放失败弹窗：重试、下一集、切回网页播放。 */
    public static void showError(VideoPlayerActivity a, String msg) {
        // No dialog is built for an activity that is already finishing, since it would be attached
        // to a closing window.
        if (a.isFinishing()) return;
        // The buttons pass option indexes 0 for retry, 1 for next and 2 for web playback; index 3
        // is used by the episode list.
        new AlertDialog.Builder(a)
                .setTitle("播放失败")
                .setMessage(msg)
                .setPositiveButton("重试", new VideoPlayerOptionClick(a, 0))
                .setNeutralButton("下一集", new VideoPlayerOptionClick(a, 1))
                .setNegativeButton("网页播放", new VideoPlayerOptionClick(a, 2))
                .show();
    }

    public static void forwardRetryPlay(VideoPlayerActivity a, DialogInterface dialog, int which) {
        // Retry replays the current episode from the start through play.
        a.play(a.epIndex);
    }

    public static void forwardPlayNextOnError(VideoPlayerActivity a, DialogInterface dialog, int which) {
        // Next after an error goes through playNext, so on the last episode the dialog closes with
        // only a toast.
        a.playNext();
    }

    public static void forwardExitWithResult(VideoPlayerActivity a, DialogInterface dialog, int which) {
        // Result code 1 tells the caller to switch back to web playback; setResult has to come
        // before finish for the caller to receive it.
        a.setResult(1);
        a.finish();
    }

    public static void forwardEpisodeSelect(VideoPlayerActivity a, DialogInterface dialog, int which) {
        // which is the tapped row's position, and it matches an epUrls index because the rows come
        // from epNames in list order.
        a.play(which);
    }

    public static void forwardDialogDismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void forwardFinishClick(VideoPlayerActivity a, View v) {
        a.finish();
    }

    public static void forwardShowEpsDialog(VideoPlayerActivity a, View v) {
        // Entries without a name show as blank rows, since epNames holds an empty string for them.
        new AlertDialog.Builder(a)
                .setTitle("选集")
                .setItems(a.epNames.toArray(new String[0]), new VideoPlayerOptionClick(a, 3))
                .setNegativeButton("取消", new DialogDismissClick(2))
                .show();
    }

    public static void forwardPlayNextClick(VideoPlayerActivity a, View v) {
        a.playNext();
    }

    /** 显示来电卡片；卡片已显示时重复邀请不做改动。 */
    public static void forwardShowCallCard(VideoPlayerActivity a, String roomId, String inviter, boolean duplicate) {
        // A repeated invite while the card is up is ignored; a new invite, or a repeat while
        // hidden, rewrites the text and rebinds both buttons to its roomId, so the buttons always
        // act on the last invite shown.
        if (duplicate && a.callCard.getVisibility() == View.VISIBLE) return;
        ((TextView) a.findViewById(R.id.callText)).setText(inviter + " 邀请你通话");
        a.findViewById(R.id.callAccept).setOnClickListener(new VideoPlayerViewClick(a, a.callCard, roomId, 0));
        a.findViewById(R.id.callReject).setOnClickListener(new VideoPlayerViewClick(a, a.callCard, roomId, 1));
        a.callCard.setVisibility(View.VISIBLE);
    }

    public static void forwardCallAccept(VideoPlayerActivity a, View card, String roomId, View v) {
        // The card is hidden, then RESULT_OK with callAcceptCid tells the caller which call to
        // join.
        card.setVisibility(View.GONE);
        a.setResult(RESULT_OK, new Intent().putExtra("callAcceptCid", roomId));
        a.finish();
    }

    public static void forwardCallReject(VideoPlayerActivity a, View card, String roomId, View v) {
        // Rejecting only hides the card and passes roomId to EventHub.broadcastMessage; playback
        // goes on.
        card.setVisibility(View.GONE);
        EventHub.broadcastMessage(roomId);
    }

    /** 显示消息卡片“usr：msg”，点击后回到网页打开该会话。 */
    public static void forwardShowMsgCard(VideoPlayerActivity a, String usr, String msg) {
        // Each new message replaces the card text and its tap listener, so a tap opens the
        // conversation of the latest sender.
        a.msgCard.setText(usr + "：" + msg);
        a.msgCard.setOnClickListener(new VideoPlayerViewClick(a, a.msgCard, usr, 2));
        a.msgCard.setVisibility(View.VISIBLE);
    }

    public static void forwardMsgCardTap(VideoPlayerActivity a, View card, String usr, View v) {
        // RESULT_OK with peer asks the caller to open that user's conversation.
        a.setResult(RESULT_OK, new Intent().putExtra("peer", usr));
        a.finish();
    }
}
