package app.ui.callbacks;

import android.webkit.JavascriptInterface;

import com.nordenia.app.MainActivity;

import tasks.NotificationTask;
import tasks.ToastTask;

/**
 * JavaScript-原生接口
 */
public final class NotificationBridge
{
	// 公共变量 //
	// 所属 MainActivity 引用
	public final MainActivity activity;

	// CONSTRUCTORS //

	/**
	 * JavaScript-原生接口构造器
	 *
	 * @param activity MainActivity
	 */
	public NotificationBridge(MainActivity activity)
	{
		// JavaScript interface methods run on a WebView background thread. Both methods below
		// therefore post their work through runOnUiThread instead of touching the UI directly.
		super();

		// 保存 MainActivity 引用
		this.activity = activity;
	}

	// 公共接口 //

	/**
	 * 显示一条系统通知（通常通过前端 JS 调用）
	 *
	 * @param title 标题
	 * @param body  正文
	 */
	@JavascriptInterface
	public void showNotification(String title, String body)
	{
		// 将通知显示逻辑提交到主线程
		activity.runOnUiThread
		(
			new NotificationTask
				(
					this,
					title,
					body
				)
		);
	}

	/**
	 * 显示一条 Toast 消息
	 *
	 * @param message 提示消息
	 */
	@JavascriptInterface
	public void toast(String message)
	{
		// 从 JS 线程提交到主线程
		activity.runOnUiThread
		(
			new ToastTask
				(
					this,
					message
				)
		);
	}
}
