/*
 * Index 0 finishes the MainActivity held in target. Any other index cancels the JsPromptResult
 * held there.
 */
package app.ui.callbacks;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import com.nordenia.app.MainActivity;

public final class ExitOrCancelClick implements DialogInterface.OnClickListener {

    public final int index;

    /**
     * Its runtime type must match index: a MainActivity for 0 and a JsPromptResult otherwise, or
     * the cast in onClick throws ClassCastException.
     */
    public final Object target;

    public ExitOrCancelClick(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (index) {
            case 0:
                ((MainActivity) target).finish();
                break;
            default:
                ((JsPromptResult) target).cancel();
                break;
        }
    }
}
