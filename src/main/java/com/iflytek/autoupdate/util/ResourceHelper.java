/*
 * Looks up resource ids by name at run time within the app's own package, through one shared
 * instance. getInstance builds that instance once from the application context. getIdRes,
 * getLayoutRes and getStringRes each pass their resource type to getResId, which calls
 * Resources.getIdentifier.
 */
package com.iflytek.autoupdate.util;

import android.content.Context;
import android.content.res.Resources;

import com.iflytek.autoupdate.config.AutoUpdateConstants;

public class ResourceHelper {
	private static ResourceHelper instance = null;
	
	private Resources resources = null;
	private final String packageName;
	
	private final String drawableType = "drawable";
	private final String idType = "id";
	private final String layoutType = "layout";
	private final String animType = "anim";
	private final String styleType = "style";
	private final String stringType = "string";
	private final String arrayType = "array";

	private ResourceHelper(Context context) {
		resources = context.getResources();
		packageName = context.getPackageName();
	}

	private int getResId(String name, String type) {
		int retId = resources.getIdentifier(name, type, packageName);
		// getIdentifier returns 0 for an unknown name. That 0 is logged and still returned, so
		// callers must check for it.
		if (retId == 0) {
			Logger.log(AutoUpdateConstants.TAG, "getRes(" + type + "/ " + name + ")");
			Logger.log(AutoUpdateConstants.TAG, "Error getting resource. ");
		}
		return retId;
	}
	
	public static synchronized ResourceHelper getInstance(Context context) {
		if (instance == null)
			instance = new ResourceHelper(context.getApplicationContext());
		return instance;
	}

	public int getIdRes(String name) {
		return getResId(name, idType);
	}

	public int getLayoutRes(String name) {
		return getResId(name, layoutType);
	}
	
	public int getStringRes(String name) {
		return getResId(name, stringType);
	}
}
