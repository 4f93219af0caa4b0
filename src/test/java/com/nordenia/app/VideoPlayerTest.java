/*
 * Tests VideoPlayerActivity as started through the "NativePlayer" bridge that MainActivity
 * registers on its web view. Before each test the static EventHub listener lists and the
 * foreground flag are reset, and then MainActivity is started. play sends a two-episode list
 * through the bridge and captures the started-for-result intent. The tests later feed the player's
 * result back into main with receiveResult and check the JavaScript main then evaluates. Media
 * comes from a local server serving a short WAV, or from an address nothing answers.
 */
package com.nordenia.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.nordenia.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.ui.callbacks.EventHub;
import app.ui.callbacks.VideoBridge;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private MainActivity main;
    private VideoBridge bridge;
    private ShadowActivity.IntentForResult opened;
    private HttpServer server;

    @Before
    public void startMain() {
        // Clearing the static listener lists keeps players and pages from an earlier test from
        // receiving this test's bridge events.
        EventHub.webListeners.clear();
        EventHub.videoListeners.clear();
        VideoPlayerActivity.sForeground = false;
        main = start(null);
        // The bridge is the object main registered, so calls on it take the same path as calls
        // from page JavaScript.
        bridge = (VideoBridge) shadowOf(main.webView).getJavascriptInterface("NativePlayer");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Plays the second of two episodes from the page and shows the player that it opens. */
    private ActivityController<VideoPlayerActivity> play(String base) {
        // Episodes are "name$url" pairs joined by "#", and the third argument matches the second
        // URL, so the player starts on index 1, the last episode.
        bridge.play("剧名", "第1集$" + base + "/1.wav#第2集$" + base + "/2.wav", base + "/2.wav", "");
        idle();
        // The player is started for result from main; keeping the intent lets tests route the
        // player's result back to main later.
        opened = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(VideoPlayerActivity.class, opened.intent).setup();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms of real time for background threads and then advances the looper
        // clock by 100 ms so delayed posts fire. After 500 rounds it returns without failing,
        // leaving the caller's asserts to report a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Half a second of silent 8 kHz mono PCM in a WAV file. */
    private static byte[] wav() {
        // The data size follows from the format fields below: 8000 Hz × 2 bytes per 16-bit mono
        // sample = 16000 bytes per second, so 8000 bytes last 0.5 s; allocate zero-fills it, which
        // is silence.
        int data = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header: the RIFF size is 36 plus the data, then a 16-byte fmt chunk with
        // format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000, block align 2, 16 bits, then the
        // data chunk length.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }

    @Test
    public void playerShowsTheEpisodeAndHidesTheSpinnerOnceReady() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = wav();
            ex.getResponseHeaders().add("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        assertFalse(bridge.isVideoForeground());
        VideoPlayerActivity p = play("http://127.0.0.1:" + server.getAddress().getPort()).get();
        assertEquals(MainActivity.REQ_RETURN_TO_WEB_PLAYER, opened.requestCode);
        assertTrue(bridge.isVideoForeground());
        // Right after setup the spinner is still visible, before the media has been prepared.
        assertEquals(View.VISIBLE, p.loading.getVisibility());
        await(() -> p.loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, p.loading.getVisibility());
        // The title joins the show name and the current episode's name with " - ".
        assertEquals("剧名 - 第2集", p.tvTitle.getText().toString());
    }

    @Test
    public void failedPlaybackOffersRetryNextAndWebPlayback() throws Exception {
        // Binding a free port and closing it at once yields an address that refuses connections,
        // which drives the network-failure path.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String closed = "http://127.0.0.1:" + socket.getLocalPort();
        socket.close();
        VideoPlayerActivity p = play(closed).get();
        await(() -> dialog() != null);
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message, message.contains("错误码2001，网络连接失败") && message.contains("源：127.0.0.1"));
        // Retry shows the spinner again and tries the same source, which fails again and brings
        // the dialog back.
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, p.loading.getVisibility());
        await(() -> dialog().isShowing());
        // The neutral button asks for the next episode, but index 1 is the last, so only a toast
        // appears and the error dialog returns.
        press(dialog(), BUTTON_NEUTRAL);
        assertEquals("已经是最后一集", ShadowToast.getTextOfLatestToast());
        await(() -> dialog().isShowing());
        // The negative button finishes the player with result code 1; fed back to main, that code
        // makes the page play the video itself through dpPlay.
        press(dialog(), BUTTON_NEGATIVE);
        assertTrue(p.isFinishing());
        assertEquals(1, shadowOf(p).getResultCode());
        shadowOf(main).receiveResult(opened.intent, 1, null);
        assertTrue(shadowOf(main.webView).getLastEvaluatedJavascript().startsWith("try{dpPlay(dpGi,dpEi);}"));
    }

    @Test
    public void episodeListNextAndBack() {
        // The media URL only has to exist; this test checks the controls and never waits for
        // playback.
        VideoPlayerActivity p = play("http://127.0.0.1:9").get();
        p.findViewById(R.id.btnEps).performClick();
        // Choosing item 0 in the episode dialog switches to the first episode.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(0, p.epIndex);
        p.findViewById(R.id.btnNext).performClick();
        assertEquals(1, p.epIndex);
        // Next from the last episode leaves the index alone and shows the toast.
        p.findViewById(R.id.btnNext).performClick();
        assertEquals("已经是最后一集", ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.btnBack).performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void callInviteIsAnsweredOrRejectedForThePage() {
        VideoPlayerActivity p = play("http://127.0.0.1:9").get();
        // A second invite while the card shows one does not replace it, so the card still names
        // the first caller.
        bridge.onInvite("room1", "李四", 0);
        bridge.onInvite("room2", "赵六", 1);
        idle();
        assertEquals(View.VISIBLE, p.callCard.getVisibility());
        assertEquals("李四 邀请你通话", ((TextView) p.findViewById(R.id.callText)).getText().toString());
        // Rejecting hides the card and answers the page in main's web view at once with code 0,
        // without finishing the player.
        p.findViewById(R.id.callReject).performClick();
        idle();
        assertEquals(View.GONE, p.callCard.getVisibility());
        assertEquals("try{__DpNativeCall('room1',0);}catch(e){}", shadowOf(main.webView).getLastEvaluatedJavascript());

        bridge.onInvite("room2", "赵六", 1);
        idle();
        // Accepting finishes the player with RESULT_OK. main passes room and code 1 to the page
        // only once it receives that result.
        p.findViewById(R.id.callAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertEquals("try{__DpNativeCall('room2',1);}catch(e){}", shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void messageCardOpensTheConversationOnlyWhileThePlayerShows() {
        ActivityController<VideoPlayerActivity> c = play("http://127.0.0.1:9");
        VideoPlayerActivity p = c.get();
        // While paused the player ignores messages, so the card stays gone; after resume the same
        // message is shown as "sender：text".
        c.pause();
        bridge.onMessage("王五", "ch", "在吗");
        idle();
        assertEquals(View.GONE, p.msgCard.getVisibility());
        c.resume();
        bridge.onMessage("王五", "ch", "在吗");
        idle();
        assertEquals("王五：在吗", p.msgCard.getText().toString());
        // Clicking the card sets a result that, once delivered to main, makes the page open the
        // sender's conversation.
        p.msgCard.performClick();
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertTrue(shadowOf(main.webView).getLastEvaluatedJavascript().contains("DpNotify.openPeer('王五')"));
    }
}
