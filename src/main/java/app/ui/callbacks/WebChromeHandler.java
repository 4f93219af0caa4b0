package app.ui.callbacks;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nordenia.app.MainActivity;

import java.util.ArrayList;

/**
 * WebView 增强功能处理器
 *
 * 处理所有 WebChromeClient 类型的回调：
 *   - 全屏视频   — 点击 video 标签全屏 / 退出全屏
 *   - 进度条     — 页面加载时显示加载进度，完成后自动隐藏
 *   - 文件选择   — 网页 <input type="file"> 时申请所需权限并打开文件选择器
 *   - 权限请求   — 网页请求麦克风 / 摄像头 时的系统权限申请
 *   - 定位权限   — 网站请求 Geolocation API 时弹窗让用户授权
 *   - JS 对话框  — 拦截 alert() / confirm() / prompt()，替换为微聊风格弹窗
 *   - Console 日志 — 交给默认实现处理
 */
public final class WebChromeHandler extends WebChromeClient
{
	// 主 Activity 引用
	public final MainActivity activity;

	// 当前正在显示的全屏 View
	public View customView;

	// 全屏 View 的回调（退出全屏时需要通知 WebView）
	public CustomViewCallback customViewCallback;

	// Public Interface //

	public WebChromeHandler( MainActivity activity )
	{
		super();

		this.activity = activity;
	}

	// Public Methods //

	/**
	 * 前端控制台消息
	 *
	 * 前端 JS 中的 console.log / console.error 等调用会触发此回调。
	 * 调用 super 保持默认行为。
	 *
	 * @param consoleMessage 控制台消息对象
	 *
	 * @return 是否自行处理了该消息
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		// 默认行为
		return super.onConsoleMessage(consoleMessage);
	}

	/**
	 * 定位权限请求回调
	 *
	 * 当网站请求使用 Geolocation API 时触发，弹窗让用户选择是否授权。
	 *
	 * @param origin   请求定位的网站来源
	 * @param callback 权限回调
	 */
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
	{
		// 弹窗让用户选择是否允许定位
		new AlertDialog.Builder( activity )
				.setTitle( "微聊定位请求" )
				.setMessage( "网页请求获取您的位置信息，是否允许？\n" + origin )
				.setCancelable( true )
				// 允许
				.setPositiveButton( "允许", new GeolocationAllowClick( callback, origin, 0 ) )
				// 拒绝
				.setNegativeButton( "拒绝", new GeolocationAllowClick( callback, origin, 1 ) )
				// 取消（按返回键）
				.setOnCancelListener( new GeolocationCancelListener( origin, callback ) )
				.show();
	}

	/**
	 * 退出全屏视频
	 *
	 * 将全屏 View 从 Activity 的 DecorView 中移除，恢复 WebView 显示
	 */
	@Override
	public void onHideCustomView()
	{
		// 没有全屏视图 → 忽略
		if ( customView == null )
		{
			return;
		}

		// 从布局中移除全屏 View
		FrameLayout decorView
				= ( FrameLayout ) activity.getWindow().getDecorView();
		// Removing the view from the decor view brings back the WebView underneath. Clearing
		// customView afterwards lets the next onShowCustomView be accepted instead of refused.
		decorView.removeView( customView );

		// 清空引用
		customView = null;

		// 通知 WebView：全屏视图已隐藏
		if ( customViewCallback != null )
		{
			// WebView must be told the custom view is gone so it can leave fullscreen. The stored
			// callback is not cleared here.
			customViewCallback.onCustomViewHidden();
		}
	}

	/**
	 * JS alert() 拦截
	 *
	 * 替换为微聊风格弹窗
	 *
	 * @param view    发起请求的 WebView
	 * @param url     发起请求的页面 URL
	 * @param message alert 的文字内容
	 * @param result  JS 结果回调
	 *
	 * @return true 表示我们已处理了该弹窗
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		// 用微聊风格的弹窗替代系统 alert
		new AlertDialog.Builder( activity )
				.setTitle( "微聊提示" )
				.setMessage( message )
				.setCancelable( false )
				// 确定
				.setPositiveButton( "确定", new JsResultClick( result, 0 ) )
				.show();

		// Returning true tells WebView this class answers the JsResult. The dialog cannot be
		// dismissed without its button, so alert() in the page always gets its result.
		return true;
	}

	/**
	 * JS confirm() 拦截
	 *
	 * 替换为微聊风格确认对话框，让用户选择确定/取消
	 *
	 * @param view    发起请求的 WebView
	 * @param url     发起请求的页面 URL
	 * @param message confirm 的文字内容
	 * @param result  JS 结果回调
	 *
	 * @return true 表示我们已处理了该弹窗
	 */
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
	{
		// 用户必须做出选择（确定/取消）
		new AlertDialog.Builder( activity )
				.setTitle( "微聊确认" )
				.setMessage( message )
				.setCancelable( false )
				.setPositiveButton( "确定", new JsResultClick( result, 1 ) )
				// 取消
				.setNegativeButton( "取消", new JsResultClick( result, 2 ) )
				.show();

		// The dialog is not cancelable and both buttons answer the JsResult, so confirm() always
		// receives one of the two results.
		return true;
	}

	/**
	 * JS prompt() 拦截
	 *
	 * 替换为微聊风格输入弹窗，支持预填充默认值
	 *
	 * @param view         发起请求的 WebView
	 * @param url          发起请求的页面 URL
	 * @param message      prompt 的文字内容
	 * @param defaultValue 默认预填充的输入值
	 * @param result       JS 结果回调
	 *
	 * @return true 表示我们已处理了该弹窗
	 */
	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
	{
		// 创建输入框，预填充默认值（用户可修改或直接使用）
		EditText input
				= new EditText( activity );
		// A null default is replaced with empty text before it is shown.
		input.setText
				(
						defaultValue == null
								? ""
								: defaultValue
				);

		// The dialog is not cancelable because only the two buttons complete the JsPromptResult. A
		// back-key dismissal would leave prompt() without an answer.
		new AlertDialog.Builder( activity )
				.setTitle( "微聊" )
				.setMessage( message )
					.setView( input )
				.setCancelable( false )
				// 确定 → 带上输入内容
				.setPositiveButton( "确定", new PrivacyOrPromptClick( result, 1, input ) )
				// 取消
				.setNegativeButton( "取消", new ExitOrCancelClick( 1, result ) )
				.show();

		// Returning true means the button listeners deliver the prompt result, not WebView.
		return true;
	}


	/**
	 * WebView 权限请求
	 *
	 * 当页面请求麦克风/摄像头时触发。
	 * 先弹窗让用户确认是否允许该网站使用，允许后检查是否已有系统权限，若没有则申请。
	 *
	 * @param request 权限请求对象，包含页面请求的资源列表
	 */
	@Override
	public void onPermissionRequest(PermissionRequest request)
	{
		// 弹窗让用户选择是否允许该网站使用摄像头/麦克风
		new AlertDialog.Builder( activity )
				.setTitle( "微聊权限请求" )
				.setMessage( "网页请求使用您的摄像头/麦克风，是否允许？\n" + request.getOrigin() )
				.setCancelable( true )
				// 允许
				.setPositiveButton( "允许", ( dialog, which ) -> requestCapturePermissions( request ) )
				// 拒绝
				.setNegativeButton( "拒绝", ( dialog, which ) -> request.deny() )
				// 取消（按返回键）
				.setOnCancelListener( dialog -> request.deny() )
				.show();
	}

	/**
	 * 用户允许后，检查并申请摄像头/麦克风所需的系统权限
	 *
	 * @param request 权限请求对象，包含页面请求的资源列表
	 */
	private void requestCapturePermissions(PermissionRequest request)
	{
		// 遍历页面请求的资源类型，收集需要申请的系统权限
		String[] resources
				= request.getResources();
		// Only permissions that are not yet granted are collected. A resource other than audio or
		// video capture adds nothing here, and is not granted.
		ArrayList<String> permList
				= new ArrayList<>();
		// 用户确认过的资源：仅麦克风/摄像头
		ArrayList<String> captureList
				= new ArrayList<>();

		for ( String resource : resources )
		{
			if ( PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals( resource )
				 || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals( resource ) )
			{
				captureList.add( resource );
			}

			// 页面请求麦克风时：检查录音权限是否已授予
			if ( PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals( resource )
				 && ContextCompat.checkSelfPermission( activity, Manifest.permission.RECORD_AUDIO )
							!= PackageManager.PERMISSION_GRANTED )
			{
				// 需要申请录音权限
				permList.add( Manifest.permission.RECORD_AUDIO );
			}

			// 页面请求摄像头时：检查相机权限是否已授予
			if ( PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals( resource )
				 && ContextCompat.checkSelfPermission( activity, Manifest.permission.CAMERA )
							!= PackageManager.PERMISSION_GRANTED )
			{
				// 需要申请相机权限
				permList.add( Manifest.permission.CAMERA );
			}
		}

		// 情况 A：所有权限都已授予 → 直接通知 WebView 允许
		if ( permList.isEmpty() )
		{
			// The grant passes only the audio and video capture resources that the loop checked.
			activity.runOnUiThread
					(
							( ) ->
							{

								// 回调允许，让页面正常使用摄像头/麦克风
								request.grant
										(
												captureList.toArray( new String[ 0 ] )
										);
							}
					);
		}
		else
		{
			// 情况 B：需要弹出系统权限申请框（保存 request 回调，等用户选择后再处理）
			activity.pendingPermissionRequest
					= request;
			// This uses the same request code, PERMISSION_REQ, as onShowFileChooser. The request is stored
			// on the activity before asking, so it is already there when the permission result
			// comes back.
			ActivityCompat.requestPermissions
					(
							activity,
							permList.toArray( new String[ 0 ] ),
							MainActivity.PERMISSION_REQ
					);
		}
	}

	/**
	 * 显示全屏视频
	 *
	 * @param view             全屏视频 View
	 * @param customViewCallback 退出全屏的回调
	 */
	@Override
	public void onShowCustomView(View view, CustomViewCallback customViewCallback)
	{
		// 已有全屏视频在播放 → 忽略新的（一次只允许一个）
		if ( customView != null )
		{
			// A second fullscreen request while one is shown is refused by reporting it hidden at
			// once, so WebView does not wait on it. The current view stays.
			customViewCallback.onCustomViewHidden();
			return;
		}

		// 保存全屏 View 和回调引用
		this.customView = view;
		// Both references are stored before the view is added, so onHideCustomView can find the
		// view and remove it.
		this.customViewCallback = customViewCallback;

		// 将全屏 View 添加到 Activity 的 DecorView 上方
		FrameLayout decorView
				= ( FrameLayout ) activity.getWindow().getDecorView();
		FrameLayout.LayoutParams params
				= new FrameLayout.LayoutParams
				(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT
				);
		// With MATCH_PARENT on the decor view, the video covers the whole window, not just the
		// content area.
		decorView.addView( customView, params );
	}

	/**
	 * 文件选择回调
	 *
	 * 当 <input type="file"> 被点击时触发。
	 * 流程：
	 *   1. 保存回调和参数
	 *   2. 检查并申请所需权限（相机/存储/照片）
	 *   3. 权限已齐备时打开文件选择器
	 *
	 * @param webView            发起请求的 WebView
	 * @param filePathCallback   文件路径回调，选择结果需传给此
	 * @param fileChooserParams  文件选择参数（类型、最大数量等）
	 *
	 * @return true 表示我们已处理了该请求
	 */
	@Override
	public boolean onShowFileChooser
			(
					WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams
			)
	{
		// 保存回调
		// 如果已有未完成的回调 → 先取消旧的
		if ( activity.filePathCallback != null )
		{
			// Passing null completes the earlier chooser as cancelled. WebView expects each file
			// callback to be answered exactly once, and an unanswered one blocks later file
			// inputs.
			activity.filePathCallback.onReceiveValue( null );
		}
		activity.filePathCallback
				= filePathCallback;
		// The params are kept so the chooser can be opened with them after the permission dialog.
		activity.fileChooserParams
				= fileChooserParams;

		// 提取 accept 类型字符串（image/* / video/* / audio/* / *\/* 等）
		String accept
				= MainActivity.acceptType( fileChooserParams );

		// ==================== 收集被拒绝的权限 ====================

		// 用 List<String> 临时收集需要请求的权限
		ArrayList<String> permissionsToRequest
				= new ArrayList<>();

		// 相机权限
		if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.CAMERA )
			 != PackageManager.PERMISSION_GRANTED )
		{
			permissionsToRequest.add( Manifest.permission.CAMERA );
		}

		// 存储/照片读取权限
		// 存储权限按版本不同：
		//   Android 13+ (API 33)  — 申请 READ_MEDIA_IMAGES/VIDEO/AUDIO
		//   Android 13 以下        — 申请 READ_EXTERNAL_STORAGE
		// 根据 accept 字符串判断需要读取的内容类型
		ArrayList<String> storagePermissions
				= new ArrayList<>();
		// Lower-casing makes the match case-insensitive, so "Image/PNG" still sets wantImage. A
		// null accept becomes "" and so asks for all three media kinds.
		String type
				= ( accept == null )
				? ""
				: accept.toLowerCase();

		// 解析 accept 字符串：如果是 image/* 只需读取图片权限，
		// */* 或空字符串则三种都申请
			boolean wantImage
					= type.contains( "image" ) || type.contains( "*/*" ) || type.isEmpty();
		boolean wantVideo
				= type.contains( "video" ) || type.contains( "*/*" ) || type.isEmpty();
		boolean wantAudio
				= type.contains( "audio" ) || type.contains( "*/*" ) || type.isEmpty();

		// Below API 33, READ_EXTERNAL_STORAGE is added whatever the accept type is.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
		{
			// Android 13+ (API 33)：细粒度媒体权限
			if ( wantImage )
			{
				storagePermissions.add( Manifest.permission.READ_MEDIA_IMAGES );
			}
			if ( wantVideo )
			{
				storagePermissions.add( Manifest.permission.READ_MEDIA_VIDEO );
			}
			if ( wantAudio )
			{
				storagePermissions.add( Manifest.permission.READ_MEDIA_AUDIO );
			}
		}
		else
		{
			// Android 13 以下：使用统一的外部存储读取权限
			storagePermissions.add( Manifest.permission.READ_EXTERNAL_STORAGE );
		}

		// 收集尚未授予的存储权限（避免重复添加相同的权限）
		for ( String perm : storagePermissions )
		{
			// The contains check keeps the array passed to requestPermissions free of duplicates.
			if ( ContextCompat.checkSelfPermission( activity, perm )
					!= PackageManager.PERMISSION_GRANTED
				 && !permissionsToRequest.contains( perm ) )
			{
				permissionsToRequest.add( perm );
			}
		}

		// ==================== 申请权限 ====================

		if ( !permissionsToRequest.isEmpty() )
		{
			// 未授权：弹出权限申请框
			ActivityCompat.requestPermissions
					(
							activity,
							permissionsToRequest.toArray( new String[ 0 ] ),
							MainActivity.PERMISSION_REQ
					);
			// The method returns true while the callback is still open. The stored
			// filePathCallback must be answered later, after the permission result.
			return true;
		}

		// 权限已齐备：直接打开文件选择器
		activity.openFileChooser( fileChooserParams );
		// CAMERA is checked for every chooser regardless of accept type. This point is reached
		// only when camera and all the needed storage permissions are granted.
		return true;
	}


	/**
	 * 页面加载进度变化
	 *
	 * 更新进度条
	 *
	 * @param webView     WebView 实例
	 * @param newProgress 加载进度，0~100
	 */
	@Override
	public void onProgressChanged(WebView webView, int newProgress)
	{
		// 更新进度条
		activity.progressBar.setProgress( newProgress );

		// 100% → 加载完成，隐藏进度条
		if ( newProgress >= 100 )
		{
			// While errorShown is set and progress is under 100, visibility is left unchanged.
			// The progress value is still written.
			activity.progressBar.setVisibility( View.GONE );
		}
		else if ( !activity.errorShown )
		{
			// 没有待重新加载时 → 显示进度条
			activity.progressBar.setVisibility( View.VISIBLE );
		}
	}
}
