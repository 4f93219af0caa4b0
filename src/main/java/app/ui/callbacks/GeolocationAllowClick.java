/*
 * Answers a WebView geolocation request for origin. Index 0 grants it and any other index denies
 * it, and neither choice is remembered.
 */
package app.ui.callbacks;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

public final class GeolocationAllowClick implements DialogInterface.OnClickListener {

    public final int index;

    public final GeolocationPermissions.Callback callback;

    public final String origin;

    /**
     * The parameter order here is callback, origin, index, which is not the order
     * GeolocationCancelListener's constructor uses.
     */
    public GeolocationAllowClick(GeolocationPermissions.Callback callback, String origin, int index) {
        this.index = index;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (index) {
            case 0:
                // The third argument, retain, is false, so WebView applies the decision to this
                // request only.
                callback.invoke(origin, true, false);
                break;
            default:
                callback.invoke(origin, false, false);
                break;
        }
    }
}
