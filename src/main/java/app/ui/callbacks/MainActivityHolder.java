/*
 * Holds one MainActivity reference in a final field and has no behavior of its own.
 */
package app.ui.callbacks;

import com.nordenia.app.MainActivity;

public final class MainActivityHolder {

    public final MainActivity activity;

    public MainActivityHolder(MainActivity activity) {
        this.activity = activity;
    }

}
