/*
 * Main Cordova activity: it loads the web app, opening a specific item when push-notification
 * extras are present, checks for a newer build and offers a download dialog, and passes push
 * messages and activity results into the page. The static isForeground flag is shared with
 * MyReceiver. It is 1 while resumed, -1 after the app was stopped out of the foreground, and 0
 * before the first resume and after destroy. onResume fires a 'forwardstage' document event after
 * a -1 state. The registered MessageReceiver turns broadcasts from MyReceiver into a
 * 'notification' document event.
 */
package cn.vallatro.robin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.iflytek.autoupdate.IFlytekUpdate;
import com.iflytek.autoupdate.IFlytekUpdateListener;
import com.iflytek.autoupdate.UpdateInfo;
import com.loveplusplus.update.DownloadService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaApp extends CordovaActivity {
    /**
     * MyReceiver branches on 0, 1 and -1 to decide whether to start this activity, also broadcast
     * to it, or only clear notifications.
     */
    public static Integer isForeground = 0;
	/**
	 * Captured by the update listener and dialog callbacks, which need the activity as a context.
	 */
	Activity self = this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity.
        registerMessageReceiver();
        Intent intent = getIntent();
        String extras = intent.getStringExtra("extras");
        // Extras arrive from MyReceiver when a notification is opened; e.g.
        // {"contentid":5,"typeid":2} loads index.html?contentid=5&typeid=2. A JSON error,
        // including a missing key, is only logged, and no page is loaded.
        if (!isEmpty(extras)) {
			try {
				JSONObject extraJson = new JSONObject(extras);
				this.loadUrl("file:///android_asset/www/index.html?contentid="+extraJson.get("contentid")+"&typeid="+extraJson.get("typeid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }else {
        	// Without extras the configured Cordova start page is loaded.
        	this.loadUrl(launchUrl);
        }
        checkUpdate();
	}
	public static final String MESSAGE_RECEIVED_ACTION = "cn.vallatro.shunde.CordovaApp";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
	/**
	 * Asks the update service for the latest build with update_style set to "none", and lets the
	 * listener build its own full-screen dialog when the remote version code is larger.
	 */
	public void checkUpdate(){
		    IFlytekUpdate updManager = IFlytekUpdate.getInstance(this);
	        IFlytekUpdateListener updateListener = new IFlytekUpdateListener() {

	            @Override
	            public void onResult(final int errorcode, final UpdateInfo result) {
	        		// Stays 0 if the package lookup fails, so any remote version code above 0 then
	        		// counts as newer.
	        		int versionCode = 0;
	        		try {
	        	        PackageManager manager = self.getPackageManager();
	        	        PackageInfo info = manager.getPackageInfo(self.getPackageName(), 0);
	        	        versionCode = info.versionCode;   	
	        		} catch (Exception e) {
	        		}
	        		// Only a successful check (errorcode 0) with a larger remote code shows the
	        		// dialog; e.g. installed 12 and remote "13" gives 13 > 12 and the dialog
	        		// appears, while remote "12" does nothing.
	        		if (errorcode == 0 && Integer.parseInt(result.getUpdateVersionCode()) > versionCode) {
	        			System.out.println("-------------"+errorcode);
	        			// The dialog is built inside a Runnable posted with runOnUiThread, so the
	        			// views are touched on the UI thread.
	        			Runnable runnable = new Runnable() {
	        				private int dpToPixels(int dipValue){
				            	return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, self.getResources().getDisplayMetrics());
	        				}
	        			    @Override
	        			    public void run() {
	        			    	final Dialog dialog = new Dialog(self,R.style.MyDialogStyle);
        				        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        				        // requestWindowFeature has to come before setContentView, which is
        				        // why the no-title feature is set first.
        				        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        				        dialog.setCancelable(true);
        				        dialog.setContentView(R.layout.autoupdate_dialog_layout);      				        
        				        TextView update_content = (TextView) dialog.findViewById(R.id.iflytek_update_content);    	
        				        System.out.println(result);
        				        update_content.setText(result.getUpdateDetail());
        				        // lp is a copy of the window attributes widened to fill the
        				        // parent; it is applied only after show() at the end of run, so
        				        // the displayed window takes the full size.
        				        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();  
        				        lp.copyFrom(dialog.getWindow().getAttributes());  
        				        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        				        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        				        RelativeLayout ifltek_sure = (RelativeLayout) dialog.findViewById(R.id.ifltek_sure);
        				        // Confirm starts DownloadService with the download URL and file
        				        // MD5 from the update result, then closes the dialog.
        				        ifltek_sure.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
		                                Intent intent = new Intent(getActivity().getApplicationContext(),
		                                        DownloadService.class);
		                                intent.putExtra("url", result.getDownloadUrl());
		                                intent.putExtra("md5", result.getFileMd5());
		                                getActivity().startService(intent);
		                                dialog.dismiss();
									}
								});
        				        RelativeLayout ifltek_cancel = (RelativeLayout) dialog.findViewById(R.id.ifltek_cancel);
        				        ifltek_cancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
	        					dialog.show();
	        				    dialog.getWindow().setAttributes(lp);
	        			    }
	        			};
	        			self.runOnUiThread(runnable);	       
	                }
	            }
	        };
	        updManager.setParameter("update_style", "none");
	        updManager.autoUpdate(this, updateListener);		
	}
	
    /**
     * Calls forceUpdate with a null listener, so no version comparison or custom dialog happens
     * here.
     */
    void doDownloadApp(){
        IFlytekUpdate updManager = IFlytekUpdate.getInstance(this);
        updManager.setParameter("update_style", "none");
        updManager.forceUpdate(this, null);
    }    
    /**
     * True for null, empty or whitespace-only text; e.g. "  " trims to length 0.
     */
    public static boolean isEmpty(String s) {
    	return s == null || s.length() == 0 || s.trim().length() == 0;
    }
	/**
	 * Resetting the flag to 0 makes MyReceiver launch the activity afresh when a notification is
	 * opened later.
	 */
	public void onDestroy() {
	    	unregisterReceiver(mMessageReceiver);
	    	isForeground = 0;
	        super.onDestroy();
	}
    /**
     * Scans the running processes for one named like this package with foreground importance; a
     * null process list counts as background.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
    /**
     * When the whole app has left the foreground (e.g. home pressed), the flag becomes -1, so
     * onResume fires 'forwardstage' and MyReceiver also broadcasts to this instance. If the app is
     * still in the foreground, the flag keeps its value.
     */
    public void onStop(){
    	if(isAppOnForeground()){
    		
    	}else{
    		isForeground = -1;
    	}
    	super.onStop();
    }
	@Override
    public void onResume() {
        super.onResume();
        // Coming back from the -1 state, the page is told through a 'forwardstage' document event;
        // the script's try/catch only logs if cordova is not ready.
        if (isForeground == -1){
        	System.out.println("------------isForeground");
        	appView.loadUrlIntoView("javascript:try{cordova.fireDocumentEvent('forwardstage');}catch(e){console.log('exception firing forwardstage event from native');};", false);
        }
        isForeground = 1;
        JPushInterface.onResume(this);
        MobclickAgent.onResume(this);
        // Notifications are cleared once the app is visible, matching MyReceiver clearing new ones
        // while the flag is 1.
        JPushInterface.clearAllNotifications(this);
    }
	
    /**
     * Completes a page callback by id. RESULT_FIRST_USER sends {lat, lng} from the extras as
     * success, and RESULT_CANCELED sends error -1. Results without a callbackId extra are ignored.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    	super.onActivityResult(requestCode, resultCode, data);
    	System.out.println("------------resume");
    	if (resultCode == Activity.RESULT_FIRST_USER && data != null && data.hasExtra("callbackId")) {
    		Bundle bundle = data.getExtras();
    		JSONObject r = new JSONObject();
    		// A JSON error is only logged, and the possibly partial object is still sent.
    		try {
				r.put("lat", bundle.get("lat"));
				r.put("lng", bundle.get("lng"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		// A CallbackContext bound to the returned id routes the result to the matching
    		// JavaScript callback in appView.
    		CallbackContext cc = new CallbackContext(bundle.getString("callbackId"), appView);
    		cc.success(r);
    	}else
    	if (resultCode == Activity.RESULT_CANCELED && data != null && data.hasExtra("callbackId")) {
    		Bundle bundle = data.getExtras();
    		CallbackContext cc = new CallbackContext(bundle.getString("callbackId"), appView);
    		cc.error(-1);
    	}
    }
    @Override
    public void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        // Pairs with the push and analytics onResume calls.
        MobclickAgent.onPause(this);    
    }
    private MessageReceiver mMessageReceiver;
	public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // The broadcastPermission argument means only senders holding JPUSH_MESSAGE reach this
        // receiver.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
    }	    
    /**
     * Turns the extras of MyReceiver's broadcast into a 'notification' document event carrying
     * typeid and contentid.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String extras = intent.getStringExtra(KEY_EXTRAS);
                if (!isEmpty(extras)) {
					try {
						JSONObject extraJson = new JSONObject(extras); 
						// % is escaped to %25 so literal percent signs survive decoding of the
						// javascript: URL; e.g. contentid "5%" is sent as "5%25" and arrives as
						// "5%". A missing key throws and is only logged.
						String event = new JSONObject().put("typeid", extraJson.get("typeid")).put("contentid", extraJson.get("contentid")).toString().replace("%", "%25");
						loadUrl("javascript:try{cordova.fireDocumentEvent('notification',"+event+");}catch(e){console.log('exception firing notification event from native');};");
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
            }
        }
    }
}
