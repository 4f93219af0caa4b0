package app.ui.callbacks;

import com.nordenia.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * EventHub，事件中心
 *
 * 保存监听器列表，并向已注册的 MainActivity 广播消息。
 */
public abstract class EventHub
{
	// 静态变量 //

	/** MainActivity 消息监听器 */
	public static final CopyOnWriteArrayList<MainActivityHolder> webListeners
		= new CopyOnWriteArrayList<>();
	/** 视频监听器 */
	public static final CopyOnWriteArrayList<PlayerCallbacks> videoListeners
		= new CopyOnWriteArrayList<>();

	// 外部接口 //

	/**
	 * 广播消息到所有 MainActivity 监听器。
	 *
	 * 每个监听器的 MainActivity 在主线程处理该消息。
	 *
	 * @param callId 被拒绝的通话 id
	 */
	public static void broadcastMessage(String callId)
	{
		// Iteration runs over a snapshot, so registering during a broadcast does not disturb the
		// loop.
		for ( MainActivityHolder holder : webListeners )
		{
			try
			{
				// A null activity throws here, and only that listener is skipped.
				MainActivity activity = holder.activity;
				// Each activity gets its own task carrying the same call id.
				activity.runOnUiThread( new WebJsRunnable( activity, callId ) );
			}
			catch ( Exception ignored )
			{
				/* 单个监听器出错时跳过 */
			}
		}
	}
}
