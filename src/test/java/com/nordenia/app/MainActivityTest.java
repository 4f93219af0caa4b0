/*
 * Robolectric tests that drive MainActivity through consent, its menus, WebView setup, page
 * bridges, load errors, network changes, link handling, deep links, back presses and recreation.
 * Results are read through shadows: the last loaded URL, started intents, dialogs, toasts and
 * notifications. Robolectric gives each test a fresh application, so stored consent carries only
 * between activities built within one test, not between tests.
 */
package com.nordenia.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.nordenia.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import app.ui.callbacks.AppVersionBridge;
import app.ui.callbacks.MainWebViewClient;
import app.ui.callbacks.NotificationBridge;
import app.ui.callbacks.VideoBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL most recently passed to loadUrl on the activity's WebView, or null when none was
     * loaded.
     */
    private static String loaded(MainActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    @Test
    public void firstStartAsksConsentAndAgreeContinuesStartup() {
        // With no stored consent, startup stops at the consent dialog and loads nothing until the
        // user agrees.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = dialog();
        assertEquals("隐私政策与用户协议", shadowOf(d).getTitle().toString());
        assertNull(loaded(a));
        // Agreeing stores privacy_accepted_v1, loads the home page and requests the notification
        // permission.
        press(d, BUTTON_POSITIVE);
        assertTrue(app().getSharedPreferences("nordenia_prefs", 0).getBoolean("privacy_accepted_v1", false));
        assertEquals("https://chat.example/", loaded(a));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // A second activity in the same test sees the stored flag, so it shows no dialog and loads
        // the home page straight away.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(later.privacyDialogShown);
        assertEquals("https://chat.example/", loaded(later));
    }

    @Test
    public void disagreeOrBackBeforeConsentClosesTheApp() {
        // Disagreeing, or pressing back while the dialog is up, finishes the activity and leaves
        // consent unstored.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(dialog(), BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertFalse(app().getSharedPreferences("nordenia_prefs", 0).getBoolean("privacy_accepted_v1", false));
    }

    @Test
    public void privacyPagesOpenFromTheConsentDialogAndTheMoreMenu() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the privacy link inside the consent dialog starts PrivacyActivity with page set
        // to privacy; building that activity from the intent then checks its title and URL.
        assertTrue(click(dialog().getWindow().getDecorView(), "隐私政策"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("privacy", i.getStringExtra("page"));
        PrivacyActivity p = Robolectric.buildActivity(PrivacyActivity.class, i).setup().get();
        assertEquals("隐私政策", p.getTitle().toString());
        assertEquals("https://chat.example/privacy.html", shadowOf(p.webView).getLastLoadedUrl());

        // The more menu's agreement item opens the same activity in agreement mode.
        MainActivity b = start(null);
        b.findViewById(R.id.moreButton).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_agreement, 0);
        i = shadowOf(b).getNextStartedActivity();
        p = Robolectric.buildActivity(PrivacyActivity.class, i).setup().get();
        assertEquals("用户协议", p.getTitle().toString());
        assertEquals("https://chat.example/agreement.html", shadowOf(p.webView).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity a = start(null);
        a.findViewById(R.id.moreButton).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_about, 0);
        // The about dialog starts with the version name, and the NordeNiaApp bridge reports code 1
        // and name 1.0, so these checks follow the build's version settings.
        assertEquals("关于微聊", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("微聊 v1.0\n"));
        AppVersionBridge version = (AppVersionBridge) shadowOf(a.webView).getJavascriptInterface("NordeNiaApp");
        assertEquals(1, version.getVersionCode());
        assertEquals("1.0", version.getVersionName());
    }

    @Test
    public void webViewIsSetUpWithBridgesAndProgress() {
        MainActivity a = start(null);
        // JavaScript, the user agent suffix and mixed-content mode are checked first, then the two
        // page bridges by their JavaScript names.
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" NordeNiaApp/1.0"));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, a.webView.getSettings().getMixedContentMode());
        assertTrue(shadowOf(a.webView).getJavascriptInterface("AndroidNotify") instanceof NotificationBridge);
        assertTrue(shadowOf(a.webView).getJavascriptInterface("NativePlayer") instanceof VideoBridge);
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // The bar shows when a page starts, hides at 100, shows again with the value at 40 and
        // hides when the page finishes, so it follows the latest call rather than only moving
        // forward.
        client.onPageStarted(a.webView, "https://chat.example/", null);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        shadowOf(a.webView).getWebChromeClient().onProgressChanged(a.webView, 100);
        assertEquals(View.GONE, a.progressBar.getVisibility());
        shadowOf(a.webView).getWebChromeClient().onProgressChanged(a.webView, 40);
        assertEquals(40, a.progressBar.getProgress());
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        client.onPageFinished(a.webView, "https://chat.example/");
        assertEquals(View.GONE, a.progressBar.getVisibility());
    }

    @Test
    public void pageNotificationsAndToastsReachTheSystem() {
        MainActivity a = start(null);
        NotificationBridge notify = (NotificationBridge) shadowOf(a.webView).getJavascriptInterface("AndroidNotify");
        // Both bridge calls are checked only after idle(); the notification is then read back with
        // its channel, title and text, and the toast by its text.
        notify.showNotification("张三", "你好");
        notify.toast("已复制");
        idle();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("nordenia_messages", n.getChannelId());
        // A non-null channel shows it was registered with the system, not just named on the
        // notification.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals("张三", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("你好", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Minimal request stub: only the main-frame flag varies, while the URL and method are fixed
     * and no headers are given.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://chat.example/x"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void loadErrorsShowTheErrorPageAndRetryReloadsOnlyOnline() {
        MainActivity a = start(null);
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        WebResourceResponse bad = new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null);
        // A 502 on a subresource leaves the error page hidden; the same status on the main frame
        // shows it with the code in the text.
        client.onReceivedHttpError(a.webView, request(false), bad);
        assertEquals(View.GONE, a.errorLayout.getVisibility());
        client.onReceivedHttpError(a.webView, request(true), bad);
        assertEquals(View.VISIBLE, a.errorLayout.getVisibility());
        assertEquals("服务器异常（502），点击重新加载", a.errorDetail.getText().toString());
        // The older onReceivedError overload replaces the text with its own error code, here -2.
        client.onReceivedError(a.webView, -2, "host lookup", "https://chat.example/");
        assertEquals("加载失败（错误码 -2），请检查网络后重试", a.errorDetail.getText().toString());

        // Retry while offline only toasts and keeps the error page; once online it hides the page,
        // shows the WebView and reloads exactly once.
        online(false);
        a.findViewById(R.id.retryButton).performClick();
        assertEquals("网络不可用，请检查网络连接", ShadowToast.getTextOfLatestToast());
        assertTrue(a.errorShown);
        online(true);
        a.findViewById(R.id.retryButton).performClick();
        assertFalse(a.errorShown);
        assertEquals(View.GONE, a.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
    }

    @Test
    public void networkLossShowsTheOfflineBarAndItsReturnReloadsTheErrorPage() {
        MainActivity a = start(null);
        assertEquals(View.GONE, a.offlineBar.getVisibility());
        // Losing the network shows the offline bar and a toast.
        a.networkCallback.onLost(null);
        assertEquals(View.VISIBLE, a.offlineBar.getVisibility());
        assertEquals("网络已断开，请检查网络连接", ShadowToast.getTextOfLatestToast());
        // showError puts the error page up, so the next onAvailable both hides the bar and
        // reloads.
        MainActivity.showError(a, null);
        a.networkCallback.onAvailable(null);
        assertEquals(View.GONE, a.offlineBar.getVisibility());
        assertEquals("网络已恢复，正在重新加载", ShadowToast.getTextOfLatestToast());
        assertFalse(a.errorShown);
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        // A second onAvailable with no error page showing does not reload again, keeping the count
        // at 1.
        a.networkCallback.onAvailable(null);
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
    }

    @Test
    public void siteLinksStayInTheWebViewAndOthersGoToAnotherApp() {
        MainActivity a = start(null);
        MainWebViewClient client = (MainWebViewClient) shadowOf(a.webView).getWebViewClient();
        // A subdomain of the site loads in the WebView and is reported as handled.
        assertTrue(client.handleUrl(a.webView, "https://img.chat.example/p/1"));
        assertEquals("https://img.chat.example/p/1", loaded(a));
        // Another host goes to an outside app as the intent data, and the WebView keeps its URL.
        assertTrue(client.handleUrl(a.webView, "https://other.org/page"));
        assertEquals(Uri.parse("https://other.org/page"), shadowOf(a).getNextStartedActivity().getData());
        assertEquals("https://img.chat.example/p/1", loaded(a));
        // A null URL is not handled, so the method returns false.
        assertFalse(client.handleUrl(a.webView, null));
        // checkActivities(true) makes Robolectric refuse to start intents no activity resolves, so
        // the weixin link reaches the no-app toast while still returning true.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client.handleUrl(a.webView, "weixin://dl/chat"));
        assertEquals("没有可打开此链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameSiteRule() {
        // Matching ignores case and accepts subdomains at any depth; chat.example.com is rejected
        // because the host must end with the site domain, not merely contain it, and localhost and
        // a bare IP are rejected too.
        assertTrue(MainActivity.isSameSite("CHAT.example"));
        assertTrue(MainActivity.isSameSite("a.b.chat.example"));
        assertFalse(MainActivity.isSameSite("other.example"));
        assertFalse(MainActivity.isSameSite("chat.example.com"));
        assertFalse(MainActivity.isSameSite("localhost"));
        assertFalse(MainActivity.isSameSite("127.0.0.1"));
    }

    @Test
    public void deepLinksLoadSiteUrlsAtStartAndLaterOnlyAfterConsent() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/room/7"));
        // A site link in the launching intent is loaded at start.
        MainActivity a = start(link);
        assertEquals("https://chat.example/room/7", loaded(a));
        // Later links to another host or with an ftp scheme are ignored, while a site https link
        // loads.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.org/room/8")));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://chat.example/room/8")));
        assertEquals("https://chat.example/room/7", loaded(a));
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/room/9")));
        assertEquals("https://chat.example/room/9", loaded(a));

        // Clearing the preferences withdraws consent, after which even a site link is ignored.
        app().getSharedPreferences("nordenia_prefs", 0).edit().clear().commit();
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/room/10")));
        assertEquals("https://chat.example/room/9", loaded(a));
    }

    @Test
    public void backGoesBackInHistoryThenNeedsASecondPressToExit() {
        MainActivity a = start(null);
        // With history, back steps back in the WebView; without it, the first press only toasts
        // and the second finishes.
        shadowOf(a.webView).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        shadowOf(a.webView).setCanGoBack(false);
        a.onBackPressed();
        assertEquals("再按一次返回键退出微聊", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageStateSurvivesRecreation() {
        // Consent is stored first so startup loads without the dialog; after recreation the
        // WebView's current URL is the pushed history entry, showing the page state is saved and
        // restored.
        app().getSharedPreferences("nordenia_prefs", 0).edit().putBoolean("privacy_accepted_v1", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(c.get().webView).pushEntryToHistory("https://chat.example/room/3");
        c.recreate();
        assertEquals("https://chat.example/room/3", c.get().webView.getUrl());
    }
}
