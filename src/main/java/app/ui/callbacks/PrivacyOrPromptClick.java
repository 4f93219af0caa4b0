/*
 * Button handler whose two Object fields depend on index. For 0, first is a MainActivity and
 * second its saved-state Bundle. The handler records privacy acceptance in preferences, clears
 * privacyDialogShown, dismisses the dialog and resumes startup. For any other index, first is a
 * JsPromptResult and second an EditText, and the prompt is confirmed with the typed text.
 */
package app.ui.callbacks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import com.nordenia.app.MainActivity;

public final class PrivacyOrPromptClick implements DialogInterface.OnClickListener {

    public final int index;

    public final Object first;

    public final Object second;

    public PrivacyOrPromptClick(Object first, int index, Object second) {
        this.index = index;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (index) {
            case 0:
                MainActivity activity = (MainActivity) first;
                Bundle savedInstanceState = (Bundle) second;
                try {
                    // A failed write is ignored: startup goes on, but the acceptance is not saved.
                    activity.getSharedPreferences("nordenia_prefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted_v1", true).apply();
                } catch (Exception ignored) {
                }
                // The flag is cleared and the dialog dismissed before continueStartup runs with
                // the saved Bundle.
                activity.privacyDialogShown = false;
                dialog.dismiss();
                activity.continueStartup(savedInstanceState);
                break;
            // The prompt is answered with the field's current text, which is an empty string if
            // nothing was typed.
            default:
                ((JsPromptResult) first).confirm(((EditText) second).getText().toString());
                break;
        }
    }
}
