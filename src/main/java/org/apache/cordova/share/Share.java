/*
 * Answers the Cordova "doShare" action by reading a URL, a title and a picture URL from the
 * arguments, filling a ShareSDK one-key share with them and showing it on the plugin's activity.
 * Any other action returns true without using the callback.
 */
package org.apache.cordova.share;

import android.app.Activity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that opens the ShareSDK one-key share dialog.
 */
public class Share extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean back = true;
		if (action.equals("doShare")) {
			String url = args.getString(0);
			String title = args.getString(1);
			String content = args.getString(2);
			// The third argument is used as the picture URL, not as share text.
			back = doShare(url, title, content);
			// Success is reported right after doShare returns, and doShare always returns true.
			callbackContext.success();
		}
		return back;
	}

	public boolean doShare(String url, String title, String picurl) {
		// A null platform leaves the choice to the dialog, and silent false keeps it interactive.
		showOnekeyshare(null, false, url, title, picurl);
		return true;
	}

	public void showOnekeyshare(String platform, boolean silent, String url,
			String title, String picurl) {
		OnekeyShare oks = new OnekeyShare();
		oks.setAddress("");

		// 标题
		oks.setTitle(title);
		// titleUrl是标题的网络链接
		oks.setTitleUrl(url);
		// text是分享文本
		oks.setText(title);
		// imagePath是图片的本地路径
		oks.setImagePath(null);
		// imageUrl是图片的网络路径
		oks.setImageUrl(picurl);
		oks.setUrl(url);
		// site是分享此内容的网站名称
		oks.setSite("site.example");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(url);
		oks.setSilent(silent);
		// With a null platform, no platform is preset.
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo(url,
				title));
		oks.show(getContext());
	}
	
	private Activity getContext() {
        return this.cordova.getActivity();
    }

	public class ShareContentCustomizeDemo implements
			ShareContentCustomizeCallback {
		public String c_url = "";
		public String c_title = "";

		public ShareContentCustomizeDemo(String url, String title) {
			if (url != null) {
				// A URL "x" becomes c_url "原文链接：x". A null URL or title leaves the empty default.
				c_url = "原文链接：" + url;
			}
			if (title != null) {
				c_title = title;
			}
		}

		/**
		 * The stored c_url and c_title go unused here, so the parameters stay as set.
		 */
		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			// No per-platform customization of the share parameters.
		}
	}

}
