package app.ui.callbacks;

import android.net.ConnectivityManager;
import android.net.Network;

import com.nordenia.app.MainActivity;

/**
 * 网络状态监听回调
 *
 * 通过 ConnectivityManager 监听网络可用性变化：
 * - onAvailable — 网络可用 → 在主线程处理网络恢复
 * - onLost      — 网络断开 → 在主线程提示断开
 *
 * 回调不在主线程中执行，因此需要切回主线程更新 UI。
 */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback
{
	// 所属 MainActivity 引用
	public final MainActivity activity;

	// 公共构造器 //

	public NetworkStateCallback( MainActivity activity )
	{
		super();

		this.activity = activity;
	}

	// 公共方法 //

	/**
	 * 网络可用回调
	 */
	@Override
	public void onAvailable(Network network)
	{
		// ConnectivityManager calls back off the main thread. Mode 0 selects the recovery branch
		// of MainThreadNetworkTask.
		activity.runOnUiThread
				(
						new MainThreadNetworkTask ( this, 0 )
				);
	}

	/**
	 * 网络丢失回调
	 */
	@Override
	public void onLost(Network network)
	{
		// Mode 1 selects the disconnect branch.
		activity.runOnUiThread
				(
						new MainThreadNetworkTask ( this, 1 )
				);
	}
}
