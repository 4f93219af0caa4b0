/*
 * One click handler for several main-screen views, chosen by index. Indexes 0 and 1 reload the
 * page and show the content only when the network is up; otherwise they show a toast, with
 * different text for each. Index 2 opens the "more" popup and hands its items to
 * MainMenuItemClick. Index 3 opens the privacy page, and any other index opens the agreement page.
 */
package app.ui.callbacks;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.nordenia.app.MainActivity;
import com.nordenia.app.R;

public final class MainMenuClick implements View.OnClickListener {

    public final int index;

    public final MainActivity activity;

    public MainMenuClick(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0:
                // When offline, no reload is tried and the current view stays as it is.
                if (!activity.isNetworkAvailable()) {
                    Toast.makeText(activity, "网络不可用，请检查网络连接", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // reloadPage is called before showContent, so the content view appears while
                    // the new load is under way.
                    activity.reloadPage();
                    activity.showContent();
                    break;
                }
            case 1:
                if (!activity.isNetworkAvailable()) {
                    Toast.makeText(activity, "网络已断开，请检查网络设置", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    activity.reloadPage();
                    activity.showContent();
                    break;
                }
            case 2:
                // The popup is built again on each click and anchored to the clicked view v.
                PopupMenu pm = new PopupMenu(activity, v);
                pm.inflate(R.menu.main_more);
                pm.setOnMenuItemClickListener(new MainMenuItemClick(activity));
                pm.show();
                break;
            case 3:
                // "privacy" and "agreement" are the same document names MainMenuItemClick passes
                // to openPrivacyPage.
                activity.openPrivacyPage("privacy");
                break;
            default:
                activity.openPrivacyPage("agreement");
                break;
        }
    }
}
