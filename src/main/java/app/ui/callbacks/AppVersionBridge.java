package app.ui.callbacks;

import android.webkit.JavascriptInterface;

import com.nordenia.app.MainActivity;

/**
 * JavaScript → Native 版本信息桥
 *
 * 前端 JS 可通过 getVersionCode() 和 getVersionName() 获取应用版本信息。
 */
public final class AppVersionBridge
{
	// 公共变量 //
	// 所属 MainActivity 引用
	public final MainActivity activity;

	// 公共构造器 //

	public AppVersionBridge( MainActivity activity )
	{
		// 保存 MainActivity 引用
		this.activity = activity;
	}

	// 公共方法 //

	/**
	 * 获取应用版本号（versionCode）
	 *
	 * 返回 build.gradle 中 defaultConfig.versionCode 的值，获取失败返回 0。
	 */
	@JavascriptInterface
	public int getVersionCode()
	{
		// 通过 PackageManager 获取
		try
		{
			// This runs on a WebView background thread. Any exception, such as a failed package
			// lookup, returns 0 to the page instead of reaching the JavaScript caller.
			return activity.getPackageManager()
					.getPackageInfo( activity.getPackageName(), 0 )
					.versionCode;
		}
		catch ( Exception e )
		{
			return 0;
		}
	}

	/**
	 * 获取应用版本名（versionName）
	 *
	 * 返回 build.gradle 中 defaultConfig.versionName 的值。
	 */
	@JavascriptInterface
	public String getVersionName()
	{
		// Exceptions become an empty string. A null versionName from the lookup is passed through
		// unchanged.
		try
		{
			// 通过 PackageManager 获取 versionName
			return activity.getPackageManager()
					.getPackageInfo( activity.getPackageName(), 0 )
					.versionName;
		}
		catch ( Exception e )
		{
			// 获取失败返回空字符串
			return "";
		}
	}
}
