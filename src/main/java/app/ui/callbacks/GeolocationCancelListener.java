/*
 * Denies the geolocation request for origin without retaining it when the dialog is cancelled, as
 * the deny button does, so a cancelled dialog still answers the callback.
 */
package app.ui.callbacks;

import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

public final class GeolocationCancelListener implements DialogInterface.OnCancelListener {

    public final GeolocationPermissions.Callback callback;

    public final String origin;

    public GeolocationCancelListener(String origin, GeolocationPermissions.Callback callback) {
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        callback.invoke(origin, false, false);
    }
}
