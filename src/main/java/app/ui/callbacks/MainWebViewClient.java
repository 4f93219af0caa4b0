/*
 * Connects the main WebView to the activity's UI. Page start and finish show and hide the progress
 * bar. Main-frame load and HTTP errors go to MainActivity.showError. A finished page triggers
 * reloadPage while an error is shown and the network is up. Both shouldOverrideUrlLoading
 * overloads route through handleUrl. That method keeps the site's own hosts inside the WebView and
 * sends every other link to an outside app.
 */
package app.ui.callbacks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.nordenia.app.MainActivity;

public final class MainWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.progressBar.setVisibility(View.GONE);
        // Once connectivity is back, a finished page while errorShown is set retries the load.
        if (activity.errorShown && activity.isNetworkAvailable()) {
            activity.reloadPage();
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older callback carries no frame information, so every call shows the error.
        String msg = "加载失败（错误码 " + errorCode + "），请检查网络后重试";
        MainActivity.showError(activity, msg);
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Failed subresources such as images or scripts are ignored; for example, a main-frame 502
        // shows "服务器异常（502），点击重新加载".
        if (request == null || !request.isForMainFrame() || errorResponse == null) {
            return;
        }
        String msg = "服务器异常（" + errorResponse.getStatusCode() + "），点击重新加载";
        MainActivity.showError(activity, msg);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view, request.getUrl().toString());
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A null request counts as the main frame, so the error is still shown.
        if (request != null && !request.isForMainFrame()) {
            return;
        }
        // A null error falls back to a message with no code.
        String msg = error != null ? "加载失败（错误码 " + error.getErrorCode() + "），请检查网络后重试" : "请检查网络连接后重试";
        MainActivity.showError(activity, msg);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, url);
    }

    public final boolean handleUrl(WebView view, String url) {
        // Returning false for a null url lets WebView handle it itself.
        if (url == null) {
            return false;
        }
        // Any scheme other than http or https, such as tel: or mailto:, goes to an outside app,
        // and the method returns true whether or not an app was found.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "没有可打开此链接的应用", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        try {
            String host = Uri.parse(url).getHost();
            // chat.example is matched without regard to case, and MainActivity.isSameSite decides
            // every other host.
            if (host != null && ("chat.example".equalsIgnoreCase(host) || MainActivity.isSameSite(host))) {
                // The page is loaded here and true is returned, so WebView does not load the url a
                // second time.
                view.loadUrl(url);
                return true;
            }
        } catch (Exception e2) {
        }
        // Any http or https link to another host opens outside, and true is always returned, so
        // WebView never navigates to it.
        try {
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent2);
        } catch (ActivityNotFoundException e3) {
            Toast.makeText(activity, "没有可打开此链接的应用", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
