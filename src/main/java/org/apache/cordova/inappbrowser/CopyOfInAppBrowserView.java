/*
 * Shows a web page full screen in an activity. A dark toolbar holds a back button, the page title
 * and, when share data is passed in, a share button. onCreate reads the url and the shareTitle,
 * shareUrl and sharePic extras from the launching intent, then hands the url to createView.
 * createView builds the whole view tree in code, sets up and loads the WebView, and starts a
 * spinner over it. InAppBrowserClient stops the spinner and shows the page title once a page
 * finishes loading. The share button opens a OnekeyShare panel filled from the three share fields.
 */
package org.apache.cordova.inappbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.victor.loading.rotate.RotateLoading;

import java.util.List;

import org.apache.cordova.CallbackContext;

public class CopyOfInAppBrowserView extends Activity {

	private String sharetitle;
	private String shareurl;
	private String sharepic;
	private CallbackContext callbackContext;
	private InAppBrowserDialog dialog;
	private boolean showLocationBar = true;
	private boolean openWindowHidden = false;
	private boolean clearAllCache = false;
	private boolean clearSessionCache = false;
	private EditText edittext;
	private TextView titleLabel;
	public  RotateLoading rotateLoading;

	private WebView inAppWebView;

	/**
	 * Passed to OnekeyShare as the callback for editing share content per platform.
	 */
	public class ShareContentCustomizeDemo implements
			ShareContentCustomizeCallback {
		public String c_url = "";
		public String c_title = "";

		public ShareContentCustomizeDemo(String url, String title) {

			// Both fields keep their empty-string defaults unless given non-null arguments. The
			// url gets a prefix that reads "original link:".
			if (url != null)
				c_url = " 原文链接：" + url;
			if (title != null)
				c_title = title;
		}

		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {

		}

	}


	/**
	 * Called when the view is first created.
	 */
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Page shown when the launching intent has no url extra.
		String url = "http://portal.example";
		Intent intent = this.getIntent();
		if(intent.hasExtra("url")){
			url = intent.getStringExtra("url");
		}
				
		// Only shareTitle's presence is checked. shareUrl and sharePic are read along with it and
		// may come back null.
		if(intent.hasExtra("shareTitle")){
			sharetitle = intent.getStringExtra("shareTitle");
			shareurl = intent.getStringExtra("shareUrl");
			sharepic = intent.getStringExtra("sharePic"); 
		}

		// Main View
		this.createView(url);

	}

	/**
	 * Converts dp to pixels using the display density, then truncates. For example, 46 dp at
	 * density 2.0 gives 92 px, and 15 dp at 1.5 gives 22 (22.5 cut down).
	 */
	private int dpToPixels(int dipValue) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources()
						.getDisplayMetrics());
	}

	/**
	 * Builds a FrameLayout holding a vertical LinearLayout, with the 46 dp toolbar on top and the
	 * WebView below, plus a spinner.
	 */
	@SuppressLint("NewApi") void createView(String url) {

		FrameLayout frame = new FrameLayout(this);
		frame.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		// App Layout
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout toolbar = new RelativeLayout(this);
		toolbar.setBackgroundColor(Color.rgb(0x1e, 0x1d, 0x1d));
		RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(46));
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.setLayoutParams(toolbarLayoutParams);

		Button ibtShare = new Button(this);
		RelativeLayout.LayoutParams ibtShareLayoutParams = new RelativeLayout.LayoutParams(
				dpToPixels(34), dpToPixels(34));
		ibtShareLayoutParams.rightMargin = dpToPixels(2);
		ibtShareLayoutParams.topMargin = dpToPixels(6);
		// A 34 dp square share button pinned to the right edge, 6 dp from the top.
		ibtShareLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ibtShare.setLayoutParams(ibtShareLayoutParams);
		ibtShare.setContentDescription("share Button");
		// The share button, back button and WebView get fixed ids 22, 5 and 6.
		ibtShare.setId(22);

		Resources shareactivityRes = getResources();
		// The icon is found by name. If no drawable has that name, getIdentifier returns 0, and
		// getDrawable then throws Resources.NotFoundException.
		int shareResId = shareactivityRes.getIdentifier("ic_action_share",
				"drawable", this.getPackageName());
		Drawable shareIcon = shareactivityRes.getDrawable(shareResId);
		// setBackground exists only from API 16 (JELLY_BEAN), so older devices use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			ibtShare.setBackgroundDrawable(shareIcon);
		else
			ibtShare.setBackground(shareIcon);

		ibtShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the share fields when the button is clicked, using the values onCreate
				// stored.
				doShare(shareurl, sharetitle,sharepic);
			}

		});

		Button ibClose = new Button(this);
		RelativeLayout.LayoutParams ibCloseLayoutParams = new RelativeLayout.LayoutParams(
				dpToPixels(34), ViewGroup.LayoutParams.WRAP_CONTENT);
		ibCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ibCloseLayoutParams.leftMargin = dpToPixels(2);
		ibCloseLayoutParams.topMargin = dpToPixels(5);
		ibClose.setGravity(Gravity.CENTER);
		ibClose.setId(5);

		Resources closeactivityRes = getResources();
		int closeResId = closeactivityRes.getIdentifier("icon_back_white",
				"drawable", this.getPackageName());
		Drawable closeIcon = closeactivityRes.getDrawable(closeResId);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			ibClose.setBackgroundDrawable(closeIcon);
		else
			ibClose.setBackground(closeIcon);

		ibClose.setLayoutParams(ibCloseLayoutParams);
		ibClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the activity rather than going back in the WebView history.
				finish();
			}

		});

		
		TextView titleLabel = new TextView(this);
		
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        int screenWidth = dm.widthPixels;
        
		// The title label takes two thirds of the screen width and is centred. For example, a
		// screen 1080 px wide gives a 720 px label, and longer titles end in an ellipsis.
		RelativeLayout.LayoutParams titleLabelLayoutParams = new RelativeLayout.LayoutParams(
				screenWidth * 2 / 3,
				ViewGroup.LayoutParams.MATCH_PARENT);
		titleLabelLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleLabel.setLayoutParams(titleLabelLayoutParams);
		titleLabel.setTextColor(Color.WHITE);
		titleLabel.setGravity(Gravity.CENTER);
		titleLabel.setSingleLine();
		titleLabel.setEllipsize(TruncateAt.END);
		titleLabel.setTextSize(17);
		toolbar.addView(titleLabel);

		// loading indicator centred over the page
		rotateLoading = new RotateLoading(this); 
		FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(  
				dpToPixels(30), dpToPixels(30));  
		WindowManager wm = this.getWindowManager(); 
		
	    // The left margin is half the screen width minus 15 dp, half the spinner's 30 dp width,
	    // which centres it across. For example, 1080 px at density 3 gives 540 - 45 = 495. The top
	    // margin puts the spinner's top edge, not its centre, at half the screen height.
	    loadingLayoutParams.leftMargin = wm.getDefaultDisplay().getWidth()/2-dpToPixels(15); 
	    loadingLayoutParams.topMargin = wm.getDefaultDisplay().getHeight() /2; 
	    
	    rotateLoading.setLayoutParams(loadingLayoutParams);
	    
		inAppWebView = new WebView(this);
		inAppWebView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		inAppWebView.setWebChromeClient(new WebChromeClient());
		// The client gets this title label and the spinner, so it can update them when a page
		// finishes.
		WebViewClient client = new InAppBrowserClient(titleLabel,rotateLoading);
		inAppWebView.setWebViewClient(client);
		WebSettings settings = inAppWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setBuiltInZoomControls(true);
		settings.setPluginState(PluginState.ON);

		// Database storage is on by default and is turned off only by an
		// InAppBrowserStorageEnabled extra set to false.
		Bundle inAppSettings = this.getIntent().getExtras();
		boolean databaseStorageEnabled = true;
		if (inAppSettings != null) {
			databaseStorageEnabled = inAppSettings.getBoolean(
					"InAppBrowserStorageEnabled", true);
		}
		if (databaseStorageEnabled) {
			// The WebView database goes in a private app directory named inAppBrowserDB.
			String databasePath = this.getApplicationContext()
					.getDir("inAppBrowserDB", Context.MODE_PRIVATE).getPath();
			settings.setDatabasePath(databasePath);
			settings.setDatabaseEnabled(true);
		}

		settings.setDomStorageEnabled(true);

		if (clearAllCache) {
			CookieManager.getInstance().removeAllCookie();
		} else if (clearSessionCache) {
			CookieManager.getInstance().removeSessionCookie();
		}
		
		inAppWebView.loadUrl(url);
		inAppWebView.setId(6);
		
		// Overview mode with a wide viewport lays pages out at their declared width and zooms out
		// to fit the screen.
		inAppWebView.getSettings().setLoadWithOverviewMode(true);
		inAppWebView.getSettings().setUseWideViewPort(true);
		inAppWebView.requestFocus();
		inAppWebView.requestFocusFromTouch();


		toolbar.addView(ibClose);
		// the share button is only shown when a share title was passed in
		if(sharetitle!=null && !sharetitle.isEmpty() && !sharetitle.equals("null"))
			toolbar.addView(ibtShare);

		main.addView(toolbar);

		main.addView(inAppWebView);

		frame.addView(main);
		// Added after main, so the FrameLayout draws the spinner on top of the WebView.
		frame.addView(rotateLoading);
		// Keeps spinning until onPageFinished stops it.
		rotateLoading.start();

		setContentView(frame);
	}


	/**
	 * Always returns true. The panel opens with no platform preset and not silent, so the user
	 * picks where to share.
	 */
	public boolean doShare(String url, String title,String sharepic) {
		showOnekeyshare(null, false, url, title,sharepic);
		return true;
	}
	
	public class InAppBrowserClient extends WebViewClient {
		
		private TextView titleLabel;
		private RotateLoading rl;

		public InAppBrowserClient(TextView titleLabel,RotateLoading rotateLoading) {
			this.titleLabel = titleLabel;
			rl = rotateLoading;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			// Stops the activity's rotateLoading field, which is the same object this client was
			// given as rl. Then the label shows the title of the page just loaded.
			rotateLoading.stop();
			titleLabel.setText(view.getTitle());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			super.onReceivedError(view, errorCode, description, failingUrl);

		}
	}

	/**
	 * Fills a OnekeyShare panel. The title also serves as the share text. The url is used as the
	 * title link, content link and site link, and sharepic as an image url. A non-null platform
	 * presets one target.
	 */
	public void showOnekeyshare(String platform, boolean silent, String url,
			String title,String sharepic) {
		OnekeyShare oks = new OnekeyShare();

		System.out.println("---------------------" + url + ";" + title+";" +sharepic);
		oks.setAddress("");
		// title标题
		oks.setTitle(title);
		// titleUrl 标题链接
		oks.setTitleUrl(url);
		// text是分享文本
		oks.setText(title);
		oks.setImagePath(null);
		oks.setImageUrl(sharepic);
		oks.setUrl(url);
		// site是分享此内容的网站名称
		oks.setSite("portal.example");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(url);

		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setCallback(null);

		// shareContentCustomizeCallback 分享页面回调，用于每个分享平台对分享内容进行编辑的回调
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo(url,title));

		// Opens the share panel over this activity.
		oks.show(this);
	}

	/**
	 * True for null, empty or whitespace-only text. For example, "  " gives true and " a " gives
	 * false.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0
				|| value.trim().length() == 0;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Reports whether a running process named after this app's package currently has foreground
	 * importance.
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device

		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// getRunningAppProcesses can return null; that case counts as not in the foreground.
		if (appProcesses == null)
			return false;

		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}

		return false;
	}

}
