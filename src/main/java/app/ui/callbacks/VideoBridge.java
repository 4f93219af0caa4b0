package app.ui.callbacks;

import android.webkit.JavascriptInterface;

import com.nordenia.app.MainActivity;
import com.nordenia.app.VideoPlayerActivity;

import playback.VideoPlayTask;

import messaging.MessageTask;

/**
 * JavaScript → Native 视频播放桥接器
 *
 * 前端 JS 调用 play(...)，Native 在主线程处理播放请求。
 *
 * 支持两种 JS 调用方式：
 *   1. play(播放名, 播放集, 播放链接)         —— 不带封面图
 *   2. play(播放名, 播放集, 播放链接, 封面图)  —— 带封面图
 */
public final class VideoBridge
{
	// 公共变量 //
	// 所属 MainActivity 引用
	public final MainActivity activity;

	// 公共构造器 //

	public VideoBridge(MainActivity activity)
	{
		// 保存 MainActivity 引用
		this.activity = activity;
	}

	// 公共方法 //

	/**
	 * JS 接口：播放视频（不带封面图）
	 *
	 * @param name  播放的资源名称
	 * @param ep    播放集
	 * @param video 播放链接
	 */
	@JavascriptInterface
	public void play(String name, String ep, String video)
	{
		// 将播放请求提交到主线程（JS 回调不在主线程）
		// 空字符串作为封面图 URL（不带封面）
		activity.runOnUiThread
				(
						new VideoPlayTask ( this, name, ep, video, "" )
				);
	}

	/**
	 * JS 接口：播放视频（带封面图）
	 *
	 * @param name  播放的资源名称
	 * @param ep    播放集
	 * @param video 播放链接
	 * @param cover 封面图 URL
	 */
	@JavascriptInterface
	public void play(String name, String ep, String video, String cover)
	{
		// 将播放请求提交到主线程（JS 回调不在主线程）
		// 带封面图 URL
		activity.runOnUiThread
				(
						new VideoPlayTask ( this, name, ep, video, cover )
				);
	}

	/**
	 * 查询 VideoPlayerActivity 是否在前台（可见状态）。
	 *
	 * @return true  - 视频画面在前台
	 *         false - 视频画面不在前台，或读取失败
	 */
	@JavascriptInterface
	public boolean isVideoForeground()
	{
		// sForeground 为 static 变量，直接同步读取
		try
		{
			// This is read directly on the JavaScript thread without switching to the main thread.
			// The catch only turns an unexpected exception into false.
			return VideoPlayerActivity.sForeground;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	/**
	 * JS 接口：JS 端通知来了新邀请
	 *
	 * @param roomId     房间号
	 * @param inviter    邀请方
	 * @param inviteType 邀请类型
	 */
	@JavascriptInterface
	public void onInvite(String roomId, String inviter, int inviteType)
	{
		// 提交到主线程处理
		activity.runOnUiThread
			(
				new InviteTask ( this, roomId, inviter, inviteType )
			);
	}

	/**
	 * JavaScript 消息接收处理方法
	 *
	 * 接收来自 JavaScript 的消息，提交到主线程处理。
	 *
	 * @param usr 发送消息的用户标识
	 * @param ch  消息标识
	 * @param msg 消息内容
	 */
	@JavascriptInterface
	public void onMessage(final String usr, final String ch, final String msg)
	{
		// JavaScript interface calls run on a WebView background thread. The message is handed to
		// the main thread, and usr, ch and msg are passed on unchanged.
		activity.runOnUiThread
		(
			new MessageTask
				(
					this,
					usr,
					ch,
					msg
				)
		);
	}
}
