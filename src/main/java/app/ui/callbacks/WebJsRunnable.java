package app.ui.callbacks;

import android.webkit.WebView;

import com.nordenia.app.MainActivity;

/**
 * Calls the page's __DpNativeCall function with a call id and a 0 or 1 argument.
 */
public final class WebJsRunnable implements Runnable {

    public final boolean accept;

    public final String callId;

    public final MainActivity activity;

    public WebJsRunnable(MainActivity activity, String callId) {
        this.activity = activity;
        this.callId = callId;
        // accept is always false here, so the second argument is always 0 (rejected).
        this.accept = false;
    }

    @Override
    public final void run() {
        WebView wv = activity.webView;
        if (wv != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("try{__DpNativeCall('");
                // The id is escaped because it sits inside a single-quoted JS string.
                sb.append(MainActivity.escapeJs(callId));
                sb.append("',");
                sb.append(accept ? "1" : "0");
                // The JS-side try/catch keeps the call silent if the function is not defined on
                // the page.
                sb.append(");}catch(e){}");
                // evaluateJavascript must run on the WebView's UI thread.
                wv.evaluateJavascript(sb.toString(), null);
            } catch (Exception ignored) {
            }
        }
    }
}
