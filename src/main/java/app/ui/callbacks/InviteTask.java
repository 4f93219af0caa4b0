package app.ui.callbacks;

import com.nordenia.app.MainActivity;
import com.nordenia.app.VideoPlayerActivity;

/**
 * 在主线程处理通话邀请
 *
 * 由 VideoBridge.onInvite() 提交到主线程执行。
 *
 * 判定逻辑：
 *   1. MainActivity 是否在前台
 *   2. VideoPlayerActivity.sForeground → 视频界面是否在前台
 *   两者都满足时，把邀请转发给所有已注册的视频监听器。
 */
public final class InviteTask implements Runnable
{
	// 公共变量 //
	/** VideoBridge 实例 */
  public final VideoBridge bridge;
  /** 房间号 */
  public final String roomId;
  /** 邀请方 */
  public final String inviter;
  /** 邀请类型 */
  public final int inviteType;

	// 公共构造器 //

	/**
	 * 构造器
	 *
	 * @param bridge     VideoBridge 实例
	 * @param roomId     房间号
	 * @param inviter    邀请方
	 * @param inviteType 邀请类型
	 */
  public InviteTask( VideoBridge bridge, String roomId, String inviter, int inviteType )
  {
    // The values are copied into final fields because the task runs later on the main thread,
    // after the JavaScript call has returned.
    super();

    this.bridge = bridge;
    this.roomId = roomId;
    this.inviter = inviter;
    this.inviteType = inviteType;
  }

	// 公共方法 //

	/**
	 * 在主线程中执行邀请处理
	 *
	 * 只有当 MainActivity 和视频 Activity 都在前台时才处理邀请，
	 * 单个监听器出错时忽略并继续。
	 */
  @Override
  public void run()
  {
    // 检查当前活动是否在前台
    boolean mainInForeground
        = MainActivity.isInForeground ( bridge.activity );
    // 检查VideoPlayerActivity是否在前台
    boolean videoPlayerRunning
        = VideoPlayerActivity.sForeground;

    // 只有当底层Activity在前台且视频播放器在前台时才处理
    if ( mainInForeground && videoPlayerRunning )
    {
      // 根据inviteType判断是否为重复邀请
      boolean duplicate
          = inviteType == 1;
      // 遍历所有视频监听器，转发邀请
      for ( PlayerCallbacks listener : EventHub.videoListeners )
      {
        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during
        // forwarding do not affect this loop.
        try
        {
          // The cast expects every video listener to be a VideoPlayerHolder. A listener of another
          // type, or one that throws, is skipped and the rest still receive the invite.
          VideoPlayerActivity.forwardShowCallCard ( ( ( VideoPlayerHolder ) listener ).activity, roomId, inviter, duplicate );
        }
        catch( Exception ignored )
        {
        }
      }
    }
  }
}
