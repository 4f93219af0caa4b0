/*
 * Resolves a pending JavaScript dialog result when a button is clicked: index 0 or 1 confirms, and
 * any other index cancels.
 */
package app.ui.callbacks;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsResultClick implements DialogInterface.OnClickListener {

    public final int index;

    /**
     * The page's script stays blocked until this result gets confirm or cancel.
     */
    public final JsResult result;

    public JsResultClick(JsResult result, int index) {
        this.index = index;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (index) {
            case 0:
                result.confirm();
                break;
            case 1:
                result.confirm();
                break;
            default:
                result.cancel();
                break;
        }
    }
}
