package app.ui.callbacks;

import android.widget.Toast;

import com.nordenia.app.MainActivity;

/**
 * 回到主线程更新网络状态 UI
 *
 * ConnectivityManager 的回调不在主线程，需要切换到主线程
 */
public final class MainThreadNetworkTask implements Runnable
{
	// 公共常量 //

	public final int mode;
	public final NetworkStateCallback owner;

	// 公共构造器 //

	/**
	 * 构造器
	 *
	 * @param owner 所属 NetworkStateCallback 实例
	 * @param mode 模式
	 */
	public MainThreadNetworkTask( NetworkStateCallback owner, int mode )
	{
		this.mode = mode;
		this.owner = owner;
	}

	// 公共方法 //

	/**
	 * 执行网络状态改变后的UI更新操作
	 *
	 * 此方法根据构造函数传入的mode值执行不同的操作：
	 * - mode == 0: 网络恢复时的处理
	 * - 其他mode: 网络断开时的处理
	 *
	 * 网络恢复且有待重新加载时会重置WebView并重新加载页面
	 */
	@Override
	public void run()
	{
		switch ( mode )
		{
			case 0:
			{

				// wasLost is read before the flag is set, so the toast and reload happen only on a
				// change from unavailable to available. Repeated onAvailable calls add nothing.
				boolean wasLost = !owner.activity.isOnline;
				owner.activity.isOnline = true;
				// This runs after the flag update so that updateOfflineBar sees the new state.
				owner.activity.updateOfflineBar();
				if ( wasLost )
				{
					Toast.makeText
							(
									owner.activity,
									"网络已恢复，正在重新加载",
									Toast.LENGTH_SHORT
							).show();
					if ( owner.activity.errorShown )
					{
						owner.activity.showContent();
						owner.activity.reloadPage();
					}
				}
				break;
			}

			// Any mode other than 0 is treated as a lost network.
			default:
			{

				owner.activity.isOnline = false;
				owner.activity.updateOfflineBar();
				Toast.makeText
						(
								owner.activity,
								"网络已断开，请检查网络连接",
								Toast.LENGTH_LONG
						).show();
			}
		}
	}
}
