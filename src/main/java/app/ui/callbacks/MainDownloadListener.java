/*
 * Handles WebView download requests. Below Android 10 without storage permission, it saves the
 * download's url, user agent, content disposition and MIME type on the activity. It then asks for
 * the permission with DOWNLOAD_PERMISSION_REQ and returns. Otherwise it calls startDownload, and
 * if that returns false it passes the url to openExternal.
 */
package app.ui.callbacks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.nordenia.app.MainActivity;

public final class MainDownloadListener implements DownloadListener {

    public final MainActivity activity;

    public MainDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // On API 29 and above, the permission check is skipped and the download starts at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // These four fields keep the download so it can be started from them later;
                    // contentLength is not stored.
                    activity.pendingDownloadUrl = url;
                    activity.pendingDownloadUserAgent = userAgent;
                    activity.pendingDownloadContentDisposition = contentDisposition;
                    activity.pendingDownloadMimeType = mimeType;
                    androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.DOWNLOAD_PERMISSION_REQ);
                    Toast.makeText(activity, "下载需要存储权限，授权后自动继续", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        // Reached when on Q or later, when permission is already granted, or when the check threw;
        // a false result falls back to the outside app.
        if (!activity.startDownload(url, userAgent, contentDisposition, mimeType)) {
            activity.openExternal(url);
        }
    }
}
