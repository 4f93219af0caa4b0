/*
 * Tests the update check against a local HTTP server that answers every path with one fixed status
 * and body. Each request is counted in hits. serve binds the server to a free port and puts its
 * address in the "nordenia.update.url" system property, where the checker picks it up. After each
 * test, stop clears the property and shuts the server down, so no test points at another test's
 * server.
 */
package com.nordenia.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.nordenia.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import update.UpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();

    /** Serves body with status on this machine and points the update check at it. */
    private void serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when building the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The Content-Length is the exact UTF-8 byte count, for example 12 bytes for the
            // six-character notes string repeated in no other encoding; the body is then written
            // and the exchange closed.
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        System.setProperty("nordenia.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
    }

    @After
    public void stop() {
        System.clearProperty("nordenia.update.url");
        if (server != null) server.stop(0);
    }

    /**
     * The notes text is spliced into the JSON as is, so callers here pass only text without quotes
     * or backslashes.
     */
    private static String info(int code, String notes, boolean force) {
        return "{\"versionCode\":" + code + ",\"versionName\":\"1.1\",\"notes\":\"" + notes
                + "\",\"url\":\"https://chat.example/app.apk\",\"force\":" + force + "}";
    }

    @Test
    public void forcedUpdateFromStartupBlocksUntilUpdated() throws Exception {
        serve(200, info(2, "修复问题", true));
        MainActivity a = start(null);
        // Waits up to 250 rounds of 20 ms, about 5 seconds, for the startup check's dialog, idling
        // each round so the posted show runs on the main looper.
        for (int i = 0; i < 250 && dialog() == null; i++) { Thread.sleep(20); idle(); }
        AlertDialog d = dialog();
        assertEquals("发现新版本 v1.1", shadowOf(d).getTitle().toString());
        assertEquals("修复问题", shadowOf(d).getMessage().toString());
        assertFalse(shadowOf(d).isCancelable());
        // While a forced update is pending, back shows a toast and leaves the activity running.
        a.onBackPressed();
        assertEquals("请先更新到最新版本", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The positive button starts a view of the APK URL, and the test then expects a fresh,
        // showing dialog in place of the pressed one.
        press(d, BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://chat.example/app.apk"), shadowOf(a).getNextStartedActivity().getData());
        assertNotSame(d, dialog());
        assertTrue(dialog().isShowing());
        assertTrue(a.forceUpdateRequired);
    }

    @Test
    public void optionalUpdateCanBePutOffAndSameVersionShowsNothing() throws Exception {
        // The activity is built but not set up, so no startup check runs and only the explicit
        // runs below reach the server.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        serve(200, info(1, "", false));
        new UpdateChecker(1, 3, a).run();
        idle();
        // A served versionCode of 1, equal to the first constructor argument, leads to no dialog.
        assertNull(dialog());
        // The first server is stopped before serve binds a new one and overwrites the property
        // with its port.
        server.stop(0);
        serve(200, info(2, "", false));
        new UpdateChecker(1, 3, a).run();
        idle();
        assertEquals("新版本 1.1 已发布，建议立即更新。", shadowOf(dialog()).getMessage().toString());
        assertTrue(shadowOf(dialog()).isCancelable());
        // The negative button dismisses an optional update without setting forceUpdateRequired.
        press(dialog(), BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertFalse(a.forceUpdateRequired);
    }

    @Test
    public void failedChecksAreRetriedThenGiveUp() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        serve(500, "down");
        // run returns on the test thread after its attempts, so hits can be read directly: with 3
        // as the second argument and every reply a 500, exactly three requests arrive.
        new UpdateChecker(1, 3, a).run();
        idle();
        assertEquals(3, hits.get());
        assertNull(dialog());
    }
}
