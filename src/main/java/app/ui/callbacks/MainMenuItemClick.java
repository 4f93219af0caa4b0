/*
 * Maps a popup item's id to an action. The privacy and agreement items open those documents
 * through openPrivacyPage. The about item shows a dialog with the app's version, and any other id
 * is left unhandled.
 */
package app.ui.callbacks;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.nordenia.app.MainActivity;
import com.nordenia.app.R;

public final class MainMenuItemClick implements PopupMenu.OnMenuItemClickListener {

    public final MainActivity activity;

    public MainMenuItemClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        String docName;
        if (id == R.id.menu_privacy) {
            docName = "privacy";
        } else if (id == R.id.menu_agreement) {
            docName = "agreement";
        } else if (id != R.id.menu_about) {
            // Returning false reports the item as not consumed.
            return false;
        } else {
            // If the package lookup throws, version stays empty.
            String version = "";
            try {
                version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception ignored) {
            }
            // An empty version drops the " v" prefix; for example, versionName "1.2" gives "微聊
            // v1.2", and a failed lookup gives just "微聊". DialogDismissClick(0) only dismisses the
            // dialog.
            new AlertDialog.Builder(activity).setTitle(R.string.about_app).setMessage("微聊" + ((version.isEmpty() ? "" : " v") + version) + "\n服务站点：chat.example\n隐私政策与用户协议可在右下角「更多」菜单查看。").setPositiveButton(R.string.confirm, new DialogDismissClick(0)).show();
            return true;
        }
        activity.openPrivacyPage(docName);
        return true;
    }
}
