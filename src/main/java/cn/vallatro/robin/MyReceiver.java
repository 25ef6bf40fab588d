/*
 * Handles push broadcasts and routes them by CordovaApp.isForeground. A received notification is
 * cleared while the app is showing (1). An opened notification starts CordovaApp with its extras
 * when the flag is 0 or null. When the flag is -1, it starts CordovaApp and also broadcasts the
 * extras to its registered MessageReceiver.
 */
package cn.vallatro.robin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			if (CordovaApp.isForeground != null && CordovaApp.isForeground == 1)
				JPushInterface.clearAllNotifications(context);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			System.out.println(CordovaApp.isForeground);
			if (CordovaApp.isForeground == null || CordovaApp.isForeground == 0) {
				String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
				Intent i = new Intent(context, CordovaApp.class);
				// Extras are passed on only if they parse as a non-empty JSON object; invalid JSON
				// is dropped silently, and the activity still starts.
				if (!isEmpty(extras))
					try {
						JSONObject extraJson = new JSONObject(extras);
						if (extraJson == null || extraJson.length() <= 0) {

						} else {
							i.putExtra("extras", extras);
						}
					} catch (JSONException e) {

					}
				// NEW_TASK is needed because the activity is started from a receiver's context
				// rather than an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}else if (CordovaApp.isForeground == -1) {
				String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
				Intent i = new Intent(context, CordovaApp.class);
				Intent msg = new Intent(CordovaApp.MESSAGE_RECEIVED_ACTION);
				if (!isEmpty(extras))
					try {
						JSONObject extraJson = new JSONObject(extras);
						if (extraJson == null || extraJson.length() <= 0) {

						} else {
							msg.putExtra("extras", extras);
							i.putExtra("extras", extras);
						}
					} catch (JSONException e) {

					}
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
		        // Sent with JPUSH_MESSAGE, so only receivers holding that permission get it,
		        // matching CordovaApp's registration.
		        context.sendBroadcast(msg, Manifest.permission.JPUSH_MESSAGE);
			}
		}
	}
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0 || s.trim().length() == 0;
	}
}
