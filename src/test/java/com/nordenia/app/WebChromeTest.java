/*
 * Tests how MainActivity answers the page through its WebChromeClient and download listener. Every
 * callback given to the client appends what it receives to answers, so each test checks a sequence
 * in order. Permission results are delivered by calling onRequestPermissionsResult directly.
 * Request code 1002 covers upload and media requests, and 1004 covers storage for downloads.
 * Dialogs are answered through the TestSupport helpers, which idle the main looper after each
 * press.
 */
package com.nordenia.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.nordenia.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import app.ui.callbacks.MainDownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebChromeTest {

    private final List<Object> answers = new ArrayList<>();

    /**
     * Builds n copies of one grant result, matching the length of the permissions that were asked.
     */
    private static int[] all(int result, int n) {
        int[] r = new int[n];
        Arrays.fill(r, result);
        return r;
    }

    @Test
    public void fileUploadAsksPermissionsThenReturnsThePickedFile() {
        MainActivity a = start(null);
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        // answers::add is the file callback, receiving a Uri array or null; true means the client
        // handles the chooser itself.
        assertTrue(chrome.onShowFileChooser(a.webView, answers::add, null));
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO), Arrays.asList(asked));
        // Granting in the shadow as well means later permission checks see the grant, which the
        // second chooser below depends on.
        shadowOf(a.getApplication()).grantPermissions(asked);
        a.onRequestPermissionsResult(1002, asked, all(PERMISSION_GRANTED, asked.length));
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser's first extra intent is the camera, told to write its photo to
        // cameraImageUri.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(a.cameraImageUri, camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        assertEquals("com.nordenia.app.fileprovider", a.cameraImageUri.getAuthority());
        Uri picked = Uri.parse("content://media/external/images/1");
        // A picked file comes back as a one-element array holding the returned data Uri.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) answers.get(0));

        // Permissions are held now, so the chooser starts without asking. An OK result with no
        // data still yields one Uri, the camera file, while a cancel yields null.
        chrome.onShowFileChooser(a.webView, answers::add, null);
        Intent camera2 = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(camera2, Activity.RESULT_OK, null);
        assertEquals(1, ((Uri[]) answers.get(1)).length);
        chrome.onShowFileChooser(a.webView, answers::add, null);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void fileUploadIsCancelledWhenPermissionsAreDenied() {
        MainActivity a = start(null);
        shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, answers::add, null);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // Denial answers the page with null and clears filePathCallback, so a later upload can
        // start a new chooser.
        a.onRequestPermissionsResult(1002, asked, all(PERMISSION_DENIED, asked.length));
        assertEquals(Arrays.asList((Object) null), answers);
        assertNull(a.filePathCallback);
        assertEquals("需要相册/本地文件和相机权限才能上传图片、视频、文件", ShadowToast.getTextOfLatestToast());
    }

    private PermissionRequest mediaRequest() {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://chat.example/"); }
            // Three resources are requested; grant records how many were granted and deny records
            // "deny".
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID}; }
            public void grant(String[] resources) { answers.add(resources.length); }
            public void deny() { answers.add("deny"); }
        };
    }

    /** Ends the open permission request as the system does, so that a later request is asked again. */
    private static void answer(Activity a, String[] asked, int[] results) {
        // Activity keeps this flag set while a request is open and will not issue a new one until
        // it is cleared, which a direct call to onRequestPermissionsResult does not do.
        ReflectionHelpers.setField(Activity.class, a, "mHasCurrentPermissionsRequest", false);
        a.onRequestPermissionsResult(1002, asked, results);
    }

    @Test
    public void cameraAndMicrophoneAreGrantedOnlyWithTheSystemPermissions() {
        MainActivity a = start(null);
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        chrome.onPermissionRequest(mediaRequest());
        // An in-app dialog asks first; its positive button leads to the system request for
        // RECORD_AUDIO and CAMERA.
        press(dialog(), BUTTON_POSITIVE);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), Arrays.asList(asked));
        // A denied microphone denies the whole web request even though the camera was granted, and
        // a toast explains it.
        answer(a, asked, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        assertEquals("deny", answers.get(0));
        assertEquals("麦克风权限被拒绝，语音功能可能无法使用", ShadowToast.getTextOfLatestToast());

        chrome.onPermissionRequest(mediaRequest());
        press(dialog(), BUTTON_POSITIVE);
        // With both system permissions granted, two of the three requested resources are granted.
        answer(a, asked, all(PERMISSION_GRANTED, 2));
        assertEquals(2, answers.get(1));
        chrome.onPermissionRequest(mediaRequest());
        // The negative button denies at once, without a system request.
        press(dialog(), BUTTON_NEGATIVE);
        assertEquals("deny", answers.get(2));
        // With both permissions already held, the positive button grants directly, without another
        // permission result.
        shadowOf(a.getApplication()).grantPermissions(asked);
        chrome.onPermissionRequest(mediaRequest());
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(2, answers.get(3));
    }

    @Test
    public void geolocationPromptAllowsDeniesAndCancels() {
        MainActivity a = start(null);
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        for (int button : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE, 0}) {
            chrome.onGeolocationPermissionsShowPrompt("https://chat.example", (origin, allow, retain) -> answers.add(origin + allow + retain));
            if (button == 0) dialog().cancel(); else dialog().getButton(button).performClick();
            idle();
        }
        assertEquals(Arrays.asList("https://chat.exampletruefalse", "https://chat.examplefalsefalse", "https://chat.examplefalsefalse"), answers);
    }

    @Test
    public void jsDialogsAnswerThePage() {
        MainActivity a = start(null);
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        // JsPromptResult serves for every dialog kind here. Its receiver records the confirmed
        // result, so only confirmed dialogs add to answers, giving exactly [true, ""].
        assertTrue(chrome.onJsAlert(a.webView, "", "hi", new JsPromptResult(r -> answers.add(r.getResult()))));
        press(dialog(), BUTTON_POSITIVE);
        JsPromptResult confirm = new JsPromptResult(r -> answers.add(r.getResult()));
        chrome.onJsConfirm(a.webView, "", "sure?", confirm);
        press(dialog(), BUTTON_NEGATIVE);
        // A confirmed prompt with a null default answers with an empty string.
        chrome.onJsPrompt(a.webView, "", "name?", null, new JsPromptResult(r -> answers.add(((JsPromptResult) r).getStringResult())));
        press(dialog(), BUTTON_POSITIVE);
        JsPromptResult prompt = new JsPromptResult(r -> answers.add(r.getResult()));
        chrome.onJsPrompt(a.webView, "", "name?", "x", prompt);
        press(dialog(), BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(true, ""), answers);
        // The two negative answers show up only as cancellations, never in answers.
        assertTrue(shadowOf(confirm).wasCancelled() && shadowOf(prompt).wasCancelled());
    }

    @Test
    public void fullScreenVideoCoversTheWindowUntilHidden() {
        MainActivity a = start(null);
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        View video = new View(a);
        chrome.onShowCustomView(video, () -> answers.add("hidden"));
        // The custom view is attached straight to the window's decor view, so it covers the whole
        // activity.
        assertSame(a.getWindow().getDecorView(), video.getParent());
        // A second view while one is shown is refused at once through its own callback, so
        // "refused" comes before "hidden".
        chrome.onShowCustomView(new View(a), () -> answers.add("refused"));
        // Hiding detaches the first view and then calls its callback.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(Arrays.asList("refused", "hidden"), answers);
    }

    @Test
    public void downloadsGoToDownloadManagerWithCookieAndUserAgentElseToAnotherApp() {
        MainActivity a = start(null);
        // The listener copies this cookie and the given user agent into the request headers and
        // takes the title from the Content-Disposition filename.
        CookieManager.getInstance().setCookie("https://chat.example/f/a.zip", "sid=42");
        new MainDownloadListener(a).onDownloadStart("https://chat.example/f/a.zip", "UA/1", "attachment; filename=a.zip", "application/zip", 10);
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        DownloadManager.Request req = shadowOf(dm).getRequest(0);
        assertEquals("a.zip", shadowOf(req).getTitle().toString());
        assertTrue(shadowOf(req).getRequestHeaders().toString().contains("Cookie sid=42"));
        assertTrue(shadowOf(req).getRequestHeaders().toString().contains("User-Agent UA/1"));
        assertEquals("开始下载：a.zip", ShadowToast.getTextOfLatestToast());

        // Simulates a download that was waiting for storage permission; denial with code 1004
        // opens the URL in another app and clears the pending URL.
        a.pendingDownloadUrl = "https://chat.example/f/b.bin";
        a.onRequestPermissionsResult(1004, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED});
        assertEquals("未获得存储权限，尝试外部打开", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("https://chat.example/f/b.bin"), shadowOf(a).getNextStartedActivity().getData());
        assertNull(a.pendingDownloadUrl);
    }
}
