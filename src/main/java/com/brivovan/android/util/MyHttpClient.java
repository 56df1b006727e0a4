/*
 * Builds an HttpUtils client whose default POST parameters carry the device language, the OS name,
 * the app version name and the stored auth token. The private constructor stores the context and
 * preferences before calling setDefaultParams, because that method reads both. newInstance is the
 * only public way to create one.
 */
package com.brivovan.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class MyHttpClient extends HttpUtils{
	
	private static final String TAG = "MY_HTTP_CLIENT";
	
	private Context context = null;
	private SharedPreferences sharedPreferences;
	
	/**
	 * Stays "en" unless setDefaultParams runs with a non-null context.
	 */
	private String lang = "en";
	
	private MyHttpClient(Context context) {
		if(context == null) zLog.e(TAG, "NO CONTEXT SET");
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		setDefaultParams();
	}
	
	@Override
	public void setDefaultParams() {
		super.setDefaultParams();
		if(context != null) {
			lang = context.getResources().getConfiguration().locale.getLanguage();
			addPostParam(Extras.PARAM_LANGUAGE, lang);
			
			addPostParam(Extras.PARAM_OS, "android");
            
            String versionName = null;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            
            if(!Utils.isEmpty(versionName))
            	addPostParam(Extras.PARAM_VERSION, versionName);
            
            // The token comes from default SharedPreferences under PREF_AUTH_TOKEN, not from MyApp
            // as in ImageUtil's uploads. A missing or empty value adds no auth parameter.
            String auth = sharedPreferences.getString(Extras.PREF_AUTH_TOKEN, null);
            if(!Utils.isEmpty(auth))
            	addPostParam(Extras.PARAM_AUTH, auth);
		} else {
			zLog.e(TAG, "NULL CONTEXT");
		}
	}
	
	public static MyHttpClient newInstance(Context c) {
		return new MyHttpClient(c);
	}
}
