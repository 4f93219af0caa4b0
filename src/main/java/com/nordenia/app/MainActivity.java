/*
 * Hosts a full-screen WebView client for the app's home site and connects it to native Android
 * features. onCreate sets up the window, WebView, JavaScript bridges, network watching and
 * buttons, then either shows a privacy consent dialog or goes straight to continueStartup, which
 * requests notification permission, loads the home page or restored state, and starts an update
 * check. The public fields are shared state that the callback classes read and write, such as a
 * pending file-chooser callback, a web media permission request or a deferred download.
 * onActivityResult and onRequestPermissionsResult consume that state and clear it once it has been
 * answered.
 */
package com.nordenia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.ui.callbacks.DialogDismissClick;
import app.ui.callbacks.DownloadIntentClick;
import app.ui.callbacks.MainActivityHolder;
import app.ui.callbacks.MainDismissListener;
import app.ui.callbacks.MainDownloadListener;
import app.ui.callbacks.MainMenuClick;
import app.ui.callbacks.MainWebViewClient;
import app.ui.callbacks.NetworkStateCallback;
import app.ui.callbacks.AppVersionBridge;
import app.ui.callbacks.VideoBridge;
import app.ui.callbacks.NotificationBridge;
import app.ui.callbacks.EventHub;
import app.ui.callbacks.PrivacyOrPromptClick;
import app.ui.callbacks.ExitOrCancelClick;
import app.ui.callbacks.WebChromeHandler;

import update.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Most fields and helpers are public or static so the separate callback classes it is handed to
 * can reach its views and pending state.
 */
public class MainActivity extends AppCompatActivity {

    public WebView webView;
    public ProgressBar progressBar;
    public LinearLayout errorLayout;
    public TextView errorDetail;
    public TextView offlineBar;

    /**
     * Set while a page's file input waits for an answer; it must be handed a value exactly once
     * and then nulled, in onActivityResult or onRequestPermissionsResult.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Output URI for a photo taken from the chooser's camera entry; it stands in as the result
     * when the picker returns no data.
     */
    public Uri cameraImageUri;
    /**
     * A web page's media-capture request held until the runtime permission result comes back under
     * PERMISSION_REQ.
     */
    public PermissionRequest pendingPermissionRequest;

    private static final int FILECHOOSER_REQ = 1001;
    public  static final int PERMISSION_REQ = 1002;
    public  static final int DOWNLOAD_PERMISSION_REQ = 1004;
    public  static final int REQ_RETURN_TO_WEB_PLAYER = 1003;
    /**
     * The four pendingDownload fields hold a download deferred by DOWNLOAD_PERMISSION_REQ; they
     * are read and cleared together when that result arrives.
     */
    public String pendingDownloadUrl;
    public String pendingDownloadUserAgent;
    public String pendingDownloadContentDisposition;
    public String pendingDownloadMimeType;

    /**
     * Time in milliseconds of the last back press that showed the exit prompt; used for the
     * two-second double-press exit.
     */
    public long lastBackPressTime = 0;
    public boolean privacyDialogShown = false;
    /**
     * Once true, the back key only shows a toast, so the forced update dialog cannot be left with
     * back.
     */
    public boolean forceUpdateRequired = false;
    /**
     * Written here from isNetworkAvailable at startup and read by updateOfflineBar to show or hide
     * the offline bar.
     */
    public boolean isOnline = true;
    public boolean errorShown = false;

    public NetworkStateCallback networkCallback;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 内容不再避让系统栏，让界面铺满整个窗口。
        final Window window = getWindow();
        // Without this, the system would inset the layout and the transparent bars set below would
        // show the window background instead of page content.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // 状态栏/导航栏透明，让 WebView 内容延伸进系统栏区域（沉浸式）。
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // 系统栏外观控制（浅色背景上用深色图标）。
        final View decorView = window.getDecorView();
        new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(true);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        errorLayout = findViewById(R.id.errorLayout);
        errorDetail = findViewById(R.id.errorDetail);     // 错误详情文字
        offlineBar = findViewById(R.id.offlineBar);
        Button retryButton = findViewById(R.id.retryButton);

        // 创建消息通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = MessageChannel.create();
            MessageChannel.describe(ch);
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Creating a channel with an existing ID is harmless on Android, so this can run on
            // every launch.
            if (nm != null) nm.createNotificationChannel(ch);
        }

        // 注册本页的事件监听（已注册则跳过）
        MainActivityHolder holder = new MainActivityHolder(this);
        // A CopyOnWriteArrayList lets other threads iterate the listeners while this one adds to
        // it; contains relies on MainActivityHolder equality to skip duplicates.
        CopyOnWriteArrayList<MainActivityHolder> listeners = EventHub.webListeners;
        if (!listeners.contains(holder)) {
            listeners.add(holder);
        }
        // 关闭 WebView 远程调试。
        WebView.setWebContentsDebuggingEnabled(false);
        // ===== 基础设置 =====
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(false);
        // File access is off while content access stays on, so pages cannot read file URIs but
        // content URIs returned by the picker remain loadable.
        settings.setAllowContentAccess(true);
        // 视口与缩放：按概览模式适配屏幕；支持双指捏合缩放（内置缩放控件隐藏，避免遮挡）
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Lets media start without a tap, which the native player bridge and call flows can depend
        // on.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // 允许 https 页面加载 http 图片等被动资源；http 脚本等主动内容仍被拦截。
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Fixing text zoom at 100 keeps the page layout from following the system font-size
        // setting.
        settings.setTextZoom(100);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // 在默认 UA 末尾追加应用标识，页面据此识别 App 环境。
        try { settings.setUserAgentString(settings.getUserAgentString() + " NordeNiaApp/1.0"); } catch (Exception ignored) {}
        // 通知 JS 接口
        webView.addJavascriptInterface(new NotificationBridge(this), "AndroidNotify");
        // 应用信息 JS 接口
        webView.addJavascriptInterface(new AppVersionBridge(this), "NordeNiaApp");
        // 原生视频播放 JS 接口
        webView.addJavascriptInterface(new VideoBridge(this), "NativePlayer");

        // ===== 路由与交互处理器 =====
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new WebChromeHandler(this));
        webView.setDownloadListener(new MainDownloadListener(this));

        // The network callback is registered before the privacy check, so connectivity is tracked
        // even while the consent dialog is open; onDestroy unregisters it.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        isOnline = isNetworkAvailable();
        updateOfflineBar();
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        networkCallback = new NetworkStateCallback(this);
        if (cm != null) {
            cm.registerNetworkCallback(request, networkCallback);
        }

        // The integer passed to MainMenuClick selects which action a click triggers; the same
        // class serves the retry button, offline bar, more button and the two link buttons.
        retryButton.setOnClickListener(new MainMenuClick(this, 0));
        offlineBar.setOnClickListener(new MainMenuClick(this, 1));
        // “更多”按钮（布局中可能没有）
        View moreButton = findViewById(R.id.moreButton);
        if (moreButton != null) moreButton.setOnClickListener(new MainMenuClick(this, 2));

        // 首次启动需同意隐私政策/用户协议；未同意前不加载网页、不申请权限。
        boolean privacyAccepted = false;
        // A failed preferences read leaves privacyAccepted false, so the dialog is shown rather
        // than skipped.
        try {
            SharedPreferences sp0 = getSharedPreferences("nordenia_prefs", MODE_PRIVATE);
            privacyAccepted = sp0.getBoolean("privacy_accepted_v1", false);
        } catch (Exception ignored) {}
        if (!privacyAccepted) {
            // If the activity is already finishing, the dialog would attach to a dying window, so
            // startup stops here.
            if (isFinishing()) { finish(); return; }
            privacyDialogShown = true;
            // 24dp converted to pixels; at density 2.0 this gives 48px on the sides and 24px on
            // top.
            int pad = (int) (24 * getResources().getDisplayMetrics().density);
            android.widget.LinearLayout box = new android.widget.LinearLayout(this);
            box.setOrientation(android.widget.LinearLayout.VERTICAL);
            box.setPadding(pad, pad / 2, pad, 0);
            TextView summary = new TextView(this);
            summary.setText(R.string.privacy_dialog_summary);
            summary.setTextSize(14f);
            box.addView(summary);
            // 协议/隐私链接按钮
            android.widget.LinearLayout links = new android.widget.LinearLayout(this);
            links.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            // Width 0 with weight 1 splits the row evenly between the two link buttons.
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            Button privacyBtn = new Button(this, null, android.R.attr.borderlessButtonStyle);
            privacyBtn.setText(R.string.privacy_policy);
            privacyBtn.setAllCaps(false);
            privacyBtn.setOnClickListener(new MainMenuClick(this, 3));
            links.addView(privacyBtn, lp);
            Button userBtn = new Button(this, null, android.R.attr.borderlessButtonStyle);
            userBtn.setText(R.string.user_agreement);
            userBtn.setAllCaps(false);
            userBtn.setOnClickListener(new MainMenuClick(this, 4));
            links.addView(userBtn, lp);
            box.addView(links);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.privacy_dialog_title)
                    .setView(box)
                    .setCancelable(false)
                    .setPositiveButton(R.string.agree, new PrivacyOrPromptClick(this, 0, savedInstanceState))
                    .setNegativeButton(R.string.disagree, new ExitOrCancelClick(0, this))
                    .show();
            // Returning here keeps the page from loading and permissions from being requested
            // until the user agrees.
            return;
        }

        continueStartup(savedInstanceState);
    }

    /** 同意隐私协议后的启动流程：申请通知权限、处理 Intent、加载页面并在后台检查更新。 */
    public final void continueStartup(final Bundle savedInstanceState) {
        // Collected as a list so further permissions could share one request; today it only ever
        // holds POST_NOTIFICATIONS on Android 13 and above.
        List<String> need = new ArrayList<>();

        boolean needNotify = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needNotify = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
        }
        if (needNotify) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Android 13+ 申请通知权限
        if (!need.isEmpty()) {
            // This result arrives under PERMISSION_REQ, the same code used for media and chooser
            // permissions, so onRequestPermissionsResult must tolerate having nothing pending.
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), PERMISSION_REQ);
        }

        // 恢复保存的页面状态，否则加载首页
        if (savedInstanceState != null) {
            // Restores the history saved by onSaveInstanceState; in this case the launch intent is
            // not reloaded.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl("https://chat.example/");
            // 处理 Intent（在首页之后加载，深度链接才不会被首页覆盖）
            loadIntentUrl(getIntent());
        }
        // 后台线程检查更新（传入本机 versionCode）
        int vCode = 0;
        // Falls back to 0 when the package info cannot be read, and that 0 is what UpdateChecker
        // receives.
        try { vCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception ignored) {}
        new Thread(new UpdateChecker(vCode, 3, this)).start();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updating the stored intent makes later getIntent calls see the newest deep link.
        setIntent(intent);
        // 未同意隐私协议时不处理外部链接
        try {
            SharedPreferences spn = getSharedPreferences("nordenia_prefs", MODE_PRIVATE);
            if (!spn.getBoolean("privacy_accepted_v1", false)) return;
        } catch (Exception ignored) { return; }
        loadIntentUrl(intent);
    }

    /**
     * 处理推送通知/外部链接等深度链接：把 intent 里的 http(s) URL 送进 WebView 打开，
     * 仅放行应用主站（或同一主域）的 http/https 链接。
     */
    public final void loadIntentUrl(Intent intent) {
        // The second null check below repeats this one.
        if (intent == null || intent.getData() == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        String scheme = data.getScheme();
        // Only web links are accepted; other schemes such as intent or file are dropped.
        if (!"http".equals(scheme) && !"https".equals(scheme)) return;
        String host = data.getHost();
        if (host == null || !isSameSite(host)) return;
        String url = data.toString();
        // Skipping a URL equal to the current page avoids reloading it when the same link is
        // delivered twice.
        if (webView != null && !url.equals(webView.getUrl())) {
            webView.loadUrl(url);
        }
    }

    /** 打开相册/文件选择器，并附带拍照入口。 */
    public final void openFileChooser(WebChromeClient.FileChooserParams params) {
        try {
            String type = acceptType(params);
            boolean imageOnly = type.contains("image");
            // With no params the chooser allows multiple selection.
            boolean multiple = params == null || params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

            List<Intent> initialIntents = new ArrayList<>();
            try {
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File imageFile = createImageFile();
                if (imageFile != null) {
                    // The authority must match the FileProvider declared for this package, or
                    // getUriForFile throws and the camera entry is left out.
                    cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    // The camera app needs write access to the URI to store the photo there.
                    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    initialIntents.add(camera);
                }
            } catch (Exception ignored) {
                // A camera failure only drops the camera entry; the gallery and file picker still
                // open.
                cameraImageUri = null;
            }

            Intent content = new Intent(Intent.ACTION_GET_CONTENT);
            content.addCategory(Intent.CATEGORY_OPENABLE);
            if (imageOnly) {
                content.setType("image/*");
            } else if (type.contains("video")) {
                content.setType("video/*");
            } else {
                content.setType("*/*");
            }
            if (multiple) {
                content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, content);
            chooser.putExtra(Intent.EXTRA_TITLE, "选择相册/文件");
            if (!initialIntents.isEmpty()) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Intent[0]));
            }
            startActivityForResult(chooser, FILECHOOSER_REQ);
        } catch (Exception e) {
            // The pending callback is answered with null so the page is not left waiting on a
            // chooser that never opened.
            if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
            Toast.makeText(this, "无法打开相册/文件选择器", Toast.LENGTH_SHORT).show();
        }
    }

    /** 根据网络状态显示或隐藏离线提示条。 */
    public final void updateOfflineBar() {
        if (offlineBar == null) return;
        offlineBar.setVisibility(isOnline ? View.GONE : View.VISIBLE);
    }

    public final void showContent() {
        errorShown = false;
        errorLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /** 隐藏网页并显示错误页；detail 不为空时更新错误详情。 */
    public static void showError(MainActivity activity, String detail) {
        activity.errorShown = true;
        activity.progressBar.setVisibility(View.GONE);
        activity.errorLayout.setVisibility(View.VISIBLE);
        activity.webView.setVisibility(View.INVISIBLE);
        if (detail != null) {
            activity.errorDetail.setText(detail);
        }
    }

    /** 用系统能力判定当前是否有已验证可联网的网络。 */
    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the device is assumed online so the offline bar stays
        // hidden.
        if (cm == null) return true;
        Network active = cm.getActiveNetwork();
        if (active == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /** 该 MainActivity 是否仍存活（未结束、未销毁）；播放页盖在其上时也为 true。 */
    public static boolean isInForeground(MainActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** 当前 WebView 页面是否位于应用主站。 */
    public static boolean isOnAppHost(MainActivity activity) {
        boolean result = false;
        try {
            String url = activity.webView != null ? activity.webView.getUrl() : null;
            if (url != null) {
                // Exact host match only, unlike isSameSite, which also accepts sibling subdomains.
                result = "chat.example".equals(Uri.parse(url).getHost());
            }
        } catch (Exception ignored) {}
        return result;
    }

    /** 给定主机名是否与应用主站相同，或同属一个主域（末两级域名一致）。 */
    public static boolean isSameSite(String host) {
        try {
            // Comparison is case-insensitive because both sides are lowercased.
            String h = host.toLowerCase();
            String appHost = "chat.example".toLowerCase();
            if (h.equals(appHost)) return true;
            // IP 地址不按主域放行
            if (h.matches("[0-9.]+") || appHost.matches("[0-9.]+")) return false;
            // 仅当两者都含域名分隔点时，按"同一主域"放行（互跳子域）
            int h1 = h.indexOf('.'), h2 = appHost.indexOf('.');
            if (h1 < 0 || h2 < 0) return false;
            String[] p1 = h.split("\\."), p2 = appHost.split("\\.");
            if (p1.length < 2 || p2.length < 2) return false;
            // Compares the last two labels; with appHost split into chat and example,
            // "m.chat.example" passes, while "other.example" fails because other differs from
            // chat.
            return p1[p1.length - 1].equals(p2[p2.length - 1]) && p1[p1.length - 2].equals(p2[p2.length - 2]);
        } catch (Exception e) { return false; }
    }

    /** 取文件选择请求的首个 accept 类型，没有则返回 *&#47;*。 */
    public static String acceptType(WebChromeClient.FileChooserParams params) {
        try {
            String[] types = params != null ? params.getAcceptTypes() : null;
            if (types != null && types.length > 0 && types[0] != null && !types[0].isEmpty()) return types[0];
        } catch (Exception ignored) {}
        // Fallback when params are null or the first type is missing or empty.
        return "*/*";
    }

    /** 转义后放进 JS 单引号字符串。 */
    public static String escapeJs(String s) {
        if (s == null) {
            return "";
        }
        // Backslashes are escaped first; doing quotes first would double the backslash just added
        // before each quote. For example it's becomes it\'s, and each newline becomes a space.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
    }

    /** 交给外部应用打开链接。 */
    public final void openExternal(String url) {
        try {
            // Used as the fallback when DownloadManager cannot take a download; if no app handles
            // the URL, a toast is shown instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "无法下载该文件", Toast.LENGTH_SHORT).show();
        }
    }

    /** 通过系统 DownloadManager 下载到公共下载目录，附带会话 Cookie 与 UA。 */
    public final boolean startDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            try {
                // The WebView's cookies for the URL are copied onto the request so downloads that
                // need the logged-in session still succeed.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && !cookie.isEmpty()) req.addRequestHeader("Cookie", cookie);
            } catch (Exception ignored) {}
            try {
                if (userAgent != null && !userAgent.isEmpty()) req.addRequestHeader("User-Agent", userAgent);
            } catch (Exception ignored) {}
            String fileName;
            try {
                // guessFileName derives the name from Content-Disposition, then the URL, then the
                // MIME type; "download.bin" is used only if that call throws.
                fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            } catch (Exception ignored) {
                fileName = "download.bin";
            }
            req.setTitle(fileName);
            req.setDescription("微聊下载");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            try { req.setMimeType(mimeType); } catch (Exception ignored) {}
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            // Saving to the public Downloads folder is why a storage permission path exists under
            // DOWNLOAD_PERMISSION_REQ.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return false;
            dm.enqueue(req);
            Toast.makeText(this, "开始下载：" + fileName, Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception e) {
            // false lets callers such as the permission handler fall back to openExternal.
            return false;
        }
    }

    public final File createImageFile() throws IOException {
        // The timestamp gives readable names, and createTempFile adds random digits, so two photos
        // taken in the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir != null && !storageDir.exists()) storageDir.mkdirs();
        // If storageDir is null, java.io.File.createTempFile uses the system temporary directory
        // instead.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 播放页返回：结果 1 表示切回网页播放；RESULT_OK 时按返回数据接听通话或打开会话。
        if (requestCode == REQ_RETURN_TO_WEB_PLAYER) {
            // Result 1 is a custom code distinct from RESULT_OK (-1); the script resumes whichever
            // web player was active, each in its own try so a missing one is skipped.
            if (resultCode == 1 && webView != null) {
                Toast.makeText(this, "已切回网页播放", Toast.LENGTH_SHORT).show();
                try { webView.evaluateJavascript("try{dpPlay(dpGi,dpEi);}catch(e){}try{if(tvSources.length)tvPlay(tvSources[tvCurIdx].url);}catch(e){}", null); } catch (Exception ignored) {}
                return;
            }
            if (resultCode == RESULT_OK && webView != null && data != null) {
                String callId = data.getStringExtra("callAcceptCid");
                String peer = data.getStringExtra("peer");
                    try {
                        // A call ID takes priority over a peer; both values are escaped before
                        // being put in single-quoted JavaScript strings.
                        if (callId != null && !callId.isEmpty()) {
                            String js = "try{__DpNativeCall('" + escapeJs(callId) + "',1);}catch(e){}";
                            webView.evaluateJavascript(js, null);
                        } else if (peer != null && !peer.isEmpty()) {
                                String js = "try{if(window.DpNotify&&DpNotify.openPeer){DpNotify.openPeer('" + escapeJs(peer) + "');}}catch(e){}";
                                webView.evaluateJavascript(js, null);
                        }
                    } catch (Exception ignored) {}
            }
            
            return;
        }
        if (requestCode != FILECHOOSER_REQ) return;
        // Without a waiting callback there is nobody to deliver the selection to, so the result is
        // ignored.
        if (filePathCallback == null) return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            // A single URI wins over ClipData; multi-select returns ClipData, and a camera capture
            // with EXTRA_OUTPUT usually returns neither, which is why cameraImageUri is the last
            // fallback.
            if (data != null && data.getData() != null) { results = new Uri[]{data.getData()}; }
            else if (data != null && data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; i++) results[i] = data.getClipData().getItemAt(i).getUri();
            } else if (cameraImageUri != null) { results = new Uri[]{cameraImageUri}; }
        } else { Toast.makeText(this, "已取消选择文件", Toast.LENGTH_SHORT).show(); }
        // A null result tells the WebView the selection was cancelled; the shared chooser state is
        // then cleared so the next file input starts fresh.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null; cameraImageUri = null; fileChooserParams = null;
    }

    @Override
    public final void onBackPressed() {
        // While the consent dialog is flagged, back closes the app instead of reaching the page.
        if (privacyDialogShown) { finish(); return; }
        if (forceUpdateRequired) { Toast.makeText(this, "请先更新到最新版本", Toast.LENGTH_SHORT).show(); return; }
        // Page history is walked back before the exit prompt.
        if (webView != null && webView.canGoBack()) { webView.goBack(); return; }
        long currentTime = System.currentTimeMillis();
        // Example: a press at 10000 ms sets the timestamp; a second at 11500 ms (1500 less than
        // 2000) exits, while one at 12500 ms shows the prompt again and resets the timer.
        if (currentTime - lastBackPressTime < 2000) {
            super.onBackPressed();
        } else {
            lastBackPressTime = currentTime;
            Toast.makeText(this, "再按一次返回键退出微聊", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onDestroy() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Unregistering stops the system from calling back into this destroyed activity.
            if (cm != null && networkCallback != null) cm.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {}
        // 释放 WebView
        if (webView != null) {
            webView.removeJavascriptInterface("AndroidNotify");
            // destroy must run before super.onDestroy and last of all, since the WebView cannot be
            // used after it.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == DOWNLOAD_PERMISSION_REQ) {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            boolean ok = grantResults.length > 0;
            for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) { ok = false; break; }
            String u = pendingDownloadUrl, ua = pendingDownloadUserAgent, cd = pendingDownloadContentDisposition, mt = pendingDownloadMimeType;
            // The pending fields are cleared before use so a later result cannot replay the same
            // download.
            pendingDownloadUrl = null; pendingDownloadUserAgent = null; pendingDownloadContentDisposition = null; pendingDownloadMimeType = null;
            if (ok && u != null) { if (startDownload(u, ua, cd, mt)) return; }
            else if (u != null) { Toast.makeText(this, "未获得存储权限，尝试外部打开", Toast.LENGTH_SHORT).show(); }
            // Reached when permission was denied or startDownload returned false, so the link is
            // still handed to another app.
            if (u != null) openExternal(u);
            return;
        }
        if (requestCode != PERMISSION_REQ) return;
        // 把挂起的网页媒体权限请求按授权结果批准或拒绝。
        if (pendingPermissionRequest != null) {
            // The same grantResults decide both the pending media request and any waiting file
            // chooser below.
            boolean mediaOk = grantResults.length > 0;
            for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) { mediaOk = false; break; }
            PermissionRequest pr = pendingPermissionRequest;
            pendingPermissionRequest = null;
            List<String> capture = new ArrayList<>();
            // Only audio and video capture resources are granted; any other resources in the
            // request are left out.
            for (String res : pr.getResources()) if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res) || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) capture.add(res);
            if (mediaOk) { pr.grant(capture.toArray(new String[0])); Toast.makeText(this, "已授权麦克风/相机，网页可正常使用", Toast.LENGTH_SHORT).show(); }
            else { pr.deny(); Toast.makeText(this, "已拒绝麦克风/相机权限，语音和通话可能无法使用", Toast.LENGTH_SHORT).show(); }
        }
        // 文件选择等待权限时：全部授权则重新打开选择器，否则取消本次选择。
        if (filePathCallback != null && cameraImageUri == null) {
            boolean ok = grantResults.length > 0;
            for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) { ok = false; break; }
            if (ok) openFileChooser(fileChooserParams);
            else {
                fileChooserParams = null;
                filePathCallback.onReceiveValue(null); filePathCallback = null;
                Toast.makeText(this, "需要相册/本地文件和相机权限才能上传图片、视频、文件", Toast.LENGTH_SHORT).show();
            }
        }
        // 麦克风权限被拒时提醒语音功能可能无法使用。
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.RECORD_AUDIO.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "麦克风权限被拒绝，语音功能可能无法使用", Toast.LENGTH_LONG).show();
            }
        }
    }
    /** 打开应用内的隐私政策/用户协议页面。 */
    public final void openPrivacyPage(String page) {
        try {
            Intent i = new Intent(this, PrivacyActivity.class);
            i.putExtra("page", page);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开页面", Toast.LENGTH_SHORT).show();
        }
    }
    /** 显示新版本提示弹窗；强制更新时不可取消。 */
    public final void showUpdateDialog(String verName, String notes, final String url, final boolean forceUpdate) {
        if (isFinishing()) return;
        // verName and notes must be non-null, since isEmpty is called on both; an empty verName
        // drops the title suffix, and empty notes use a generic message.
        String suffix = verName.isEmpty() ? "" : " v".concat(verName);
        String msg = notes.isEmpty() ? ("新版本 " + verName + " 已发布，建议立即更新。") : notes;
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("发现新版本" + suffix)
                .setMessage(msg)
                .setPositiveButton("立即更新", new DownloadIntentClick(this, url, verName, notes, forceUpdate));
        if (forceUpdate) {
            // Blocks the back key through onBackPressed; a forced dialog also gets no negative
            // button.
            forceUpdateRequired = true;
            b.setCancelable(false);
        } else {
            b.setNegativeButton("以后再说", new DialogDismissClick(1));
        }
        AlertDialog d = b.show();
        // The dismiss listener is set on the shown dialog, so it is the one that sees a forced
        // update being dismissed.
        d.setOnDismissListener(new MainDismissListener(this, forceUpdate));
    }

    public final void reloadPage() {
        // With no current URL, as when the first load never committed, reload would have nothing
        // to reload, so the home page is loaded instead.
        if (webView.getUrl() != null) webView.reload();
        else webView.loadUrl("https://chat.example/");
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the bundle that continueStartup later passes to
        // restoreState.
        if (webView != null) webView.saveState(outState);
    }


}
