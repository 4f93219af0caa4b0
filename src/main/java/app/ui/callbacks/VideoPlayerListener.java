package app.ui.callbacks;

import androidx.media3.common.Player;

import com.nordenia.app.VideoPlayerActivity;

/**
 * 视频播放器监听器（空壳）
 *
 * 不实现任何监听方法，仅保存 VideoPlayerActivity 引用。
 */
public final class VideoPlayerListener implements Player.Listener
{
	//  公共变量  //

	/** VideoPlayerActivity 引用 */
	public final VideoPlayerActivity player;

	//  公共构造器  //

	/**
	 * 构造器
	 *
	 * @param player VideoPlayerActivity 引用
	 */
	public VideoPlayerListener(VideoPlayerActivity player)
	{
		// 保存 Activity 引用
		this.player = player;
	}
}
