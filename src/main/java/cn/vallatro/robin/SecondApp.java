/*
 * Secondary Cordova activity that opens a page chosen from the launch intent. It covers the page
 * with a dark toolbar holding a back button and a loading spinner. Both are removed after five
 * seconds, or sooner through stopLoading. Its own isForeground flag is 1 while resumed and -1
 * after pause. A MessageReceiver, registered in onCreate and unregistered in onDestroy, reloads
 * index.html with a contentid taken from broadcast extras.
 */
package cn.vallatro.robin;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.victor.loading.rotate.RotateLoading;

import java.io.File;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondApp extends CordovaActivity {
	RotateLoading rotateLoading;
	public static Integer isForeground = 0;
	public FrameLayout rl;
	RelativeLayout toolbar;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
        registerMessageReceiver();
        Intent intent = getIntent();
        String extras = intent.getStringExtra("extras");
        String url = "file:///android_asset/www/index.html";
        if (intent.hasExtra("mode")) {
        	Bundle b = intent.getExtras();
        	if (b.getString("mode").equals("1")) {
        		url = "file:///android_asset/www"+b.getString("url");
        	}else if (b.getString("mode").equals("2")) {
        		url = "file://"+b.getString("url");
        	}else {
        		url = b.getString("url");
        	}
        }
        // With extras, contentid is appended as a query. A url extra without mode is first
        // appended to index.html; e.g. url "#/news" and contentid 7 give
        // index.html#/news?contentid=7. A JSON error keeps the URL built so far.
        if (!isEmpty(extras)) {
			try {
				JSONObject extraJson = new JSONObject(extras);
				if (intent.hasExtra("url") && !intent.hasExtra("mode")) {
					Bundle b = intent.getExtras();
	        		url = url+b.getString("url");
	        	}
				url = url+"?contentid="+extraJson.get("contentid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

    	// The existence check only affects logging; the URL is loaded either way.
    	File urlFile = new File(url);	
    	System.out.println("---------------url start"+url+"");
    	if (urlFile.exists()) {
    		System.out.println("---------------url extea"+url+"");
    	}
        // The frame holds Cordova's root view first and the toolbar and spinner after it, so those
        // two draw on top of the page.
        rl = new FrameLayout(this);
        rl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(rl);
        rl.addView(root);
        toolbar = new RelativeLayout(this);
		toolbar.setBackgroundColor(Color.rgb(30, 29, 29));
		RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPixels(46));
		toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.setLayoutParams(toolbarLayoutParams);
		Button close = new Button(this);
		RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(dpToPixels(34), RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		closeLayoutParams.leftMargin=dpToPixels(2);
		close.setLayoutParams(closeLayoutParams);
		close.setId(5);
		Resources closeactivityRes = getResources();
    	// The back icon is looked up by name at runtime. setBackground exists only from API 16, so
    	// older devices use setBackgroundDrawable.
    	int closeResId = closeactivityRes.getIdentifier("icon_back_white", "drawable", getPackageName());
    	Drawable closeIcon = closeactivityRes.getDrawable(closeResId);
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                close.setBackgroundDrawable(closeIcon);
         else
                close.setBackground(closeIcon);
		// The back button closes this activity.
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		close.setLayoutParams(closeLayoutParams);
		toolbar.addView(close);
		TextView text = new TextView(this);
		text.setText("");
		text.setTextSize(16.8f);
		TextPaint tp = text.getPaint(); 
		tp.setFakeBoldText(true); 
		text.setTextColor(Color.rgb(255, 255, 255));
		RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		text.setLayoutParams(textLayoutParams);
		rl.addView(toolbar);
		rotateLoading = new RotateLoading(this);
		FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(dpToPixels(30),dpToPixels(30));
		WindowManager wm = this.getWindowManager();
		// Centres the 30 dp spinner horizontally; e.g. a width of 1080 px at density 3 gives 540 -
		// 45 = 495 px. Its top edge sits at half the screen height.
		loadingLayoutParams.leftMargin = wm.getDefaultDisplay().getWidth()/2 - dpToPixels(15);
		System.out.println("-------------"+wm.getDefaultDisplay().getHeight());
		loadingLayoutParams.topMargin = wm.getDefaultDisplay().getHeight()/2;
		rotateLoading.setLayoutParams(loadingLayoutParams);
		rl.addView(rotateLoading);
		rotateLoading.start();
		
		// The Handler is created inside a Runnable posted to the UI thread, so the removal after
		// 5000 ms runs there. Removing views that stopLoading already removed does nothing.
		Runnable runnable = new Runnable() {
		    @Override
		    public void run() {
		        Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@SuppressLint("NewApi")
					@Override
				    public void run() {
				        rotateLoading.stop();
				        rl.removeView(toolbar);
				        rl.removeView(rotateLoading);
				    }
				}, 5000);
		    }

		};
		this.runOnUiThread(runnable);
		appView.loadUrlIntoView(url, false);
	}
	public static final String MESSAGE_RECEIVED_ACTION = "cn.vallatro.vote.SecondApp";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    /**
     * Stops the spinner and fades the toolbar out over 500 ms, then removes both views after a
     * matching 500 ms delay so the fade finishes first.
     */
    @SuppressLint("NewApi")
	public void stopLoading() {
        rotateLoading.stop();
        YoYo.with(Techniques.FadeOut)
        .duration(500)
        .playOn(toolbar);
        
        Runnable runnable = new Runnable() {
		    @Override
		    public void run() {
		        Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@SuppressLint("NewApi")
					@Override
				    public void run() {
				        rl.removeView(toolbar);
				        rl.removeView(rotateLoading);
				    }
				}, 500);
		    }

		};
		this.runOnUiThread(runnable);
    }
	/**
	 * Converts dp to whole pixels using the screen density; the cast truncates, e.g. 15 dp at
	 * density 2.625 gives 39.
	 */
	private int dpToPixels(int dipValue) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
	}
    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isEmpty(String s) {
    	return s == null || s.length() == 0 || s.trim().length() == 0;
    }
	/**
	 * Releases the receiver registered in onCreate; isForeground keeps its last value.
	 */
	public void onDestroy() {
	    	unregisterReceiver(mMessageReceiver);
	        super.onDestroy();
	}
	@Override
    public void onResume() {
        super.onResume();
        isForeground = 1;
    }
  
    @Override
    public void onPause() {
    	isForeground = -1;
        super.onPause();
    }
    private MessageReceiver mMessageReceiver;
	/**
	 * Registers for MESSAGE_RECEIVED_ACTION from senders holding JPUSH_MESSAGE only.
	 */
	public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
    }	    
    /**
     * Reloads index.html with the broadcast's contentid, replacing the current page; a missing key
     * or bad JSON is only logged.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String extras = intent.getStringExtra(KEY_EXTRAS);
                if (!isEmpty(extras)) {
					try {
						JSONObject extraJson = new JSONObject(extras); 
						loadUrl("file:///android_asset/www/index.html?contentid="+extraJson.get("contentid"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
            }
        }
    }
}
