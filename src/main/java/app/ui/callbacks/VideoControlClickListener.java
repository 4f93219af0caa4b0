package app.ui.callbacks;

import android.view.View;

import com.nordenia.app.VideoPlayerActivity;

/**
 * 视频播放器按钮点击监听器
 *
 * 三种模式分别转发到 VideoPlayerActivity 的三个处理方法。
 */
public final class VideoControlClickListener implements View.OnClickListener
{
	//  公共常量  //

	/** 监听器模式 */
	public final int mode;

	//  公共变量  //

	/** VideoPlayerActivity 引用 */
	public final VideoPlayerActivity player;

	//  公共构造器  //

	/**
	 * 构造器
	 *
	 * @param player VideoPlayerActivity 引用
	 * @param mode   按钮模式：0、1 或其他
	 */
	public VideoControlClickListener(VideoPlayerActivity player, int mode)
	{
		// 保存按钮模式
		this.mode = mode;
		// 保存 Activity 引用
		this.player = player;
	}

	//  公共方法  //

	/**
	 * 按钮点击回调
	 *
	 * 根据 mode 分发到不同的处理方法：
	 * - mode == 0: forwardFinishClick
	 * - mode == 1: forwardShowEpsDialog
	 * - 其他:      forwardPlayNextClick
	 */
	@Override
	public void onClick(View v)
	{
		// 根据模式分发到不同的处理方法
		switch ( mode )
		{
			// Mode 0 forwards the clicked view to forwardFinishClick.
			case 0:
			{
				VideoPlayerActivity.forwardFinishClick( player, v );
				break;
			}

			// Mode 1 forwards the clicked view to forwardShowEpsDialog.
			case 1:
			{
				VideoPlayerActivity.forwardShowEpsDialog( player, v );
				break;
			}

			// Every other value, including negatives, goes to forwardPlayNextClick, so no mode is
			// left without a handler.
			default:
			{
				VideoPlayerActivity.forwardPlayNextClick( player, v );
			}
		}
	}
}
