/*
 * Starts the Adjust attribution SDK when the host application launches, under the channel key
 * "dena". The attach hook installs MultiDex on older devices. The create hook reads APP_KEY,
 * DEBUG_MODE, APP_SECRET and CPID from the channel's SdkApplication properties, builds an
 * AdjustConfig and calls Adjust.onCreate. Only after that does it register activity callbacks that
 * report resume and pause, so Adjust is started before any of them fires.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.netease.ntunisdk.base.ApplicationHandler;
import com.netease.ntunisdk.base.SdkApplication;
import com.netease.ntunisdk.base.UniSdkUtils;

public class ApplicationDena extends SdkApplication{

	public ApplicationDena(Context context) {
        super(context);
    }

	@Override
    public void handleOnApplicationAttachBaseContext(Context context, Application mainApplication) {
        // From Lollipop on, ART loads multiple dex files natively, so MultiDex is installed only
        // below API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(context);
        }
    }
	
	@Override
	public void handleOnApplicationOnCreate(Context context, Application mainApplication) {
	    
	    UniSdkUtils.i("dena", "handleOnApplicationOnCreate");
	    boolean debugMode;
	    String secretId;
	    String appToken = ApplicationHandler.getSdkApplication("dena").getPropStr("APP_KEY");
	    // Only the value 1 selects debug mode; a missing property defaults to 0, and 0 or any
	    // other value selects production.
	    if (1 == ApplicationHandler.getSdkApplication("dena").getPropInt("DEBUG_MODE", 0)) {
	        debugMode = true;
	    } else {
	        debugMode = false;
	    }
	    secretId=ApplicationHandler.getSdkApplication("dena").getPropStr("APP_SECRET");
	    // CPID is expected as four ';'-separated numbers, for example "1;2;3;4", which fill the
	    // last four setAppSecret arguments.
	    String infoArr[] = ApplicationHandler.getSdkApplication("dena").getPropStr("CPID").split(";");
        UniSdkUtils.d("dena","at = " + appToken + ", db = " +  debugMode + ", infoArr = " + infoArr);

		AdjustConfig adjustConfig;
		// Debug uses the sandbox environment with verbose logs. Production passes true as the
		// fourth argument so that the SUPRESS log level is allowed.
		if ( debugMode ) {
			adjustConfig = new AdjustConfig(context, appToken, AdjustConfig.ENVIRONMENT_SANDBOX);
			adjustConfig.setLogLevel(LogLevel.VERBOSE);
		} else {
			adjustConfig = new AdjustConfig(context, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION, true);
			adjustConfig.setLogLevel(LogLevel.SUPRESS);
		}
        // Any other part count, for example three, skips setAppSecret entirely. A non-numeric part
        // makes Long.parseLong throw before Adjust.onCreate is reached.
        if (infoArr != null && infoArr.length == 4) {
            UniSdkUtils.d("dena","setAppSecret");
            adjustConfig.setAppSecret(Long.parseLong(secretId), Long.parseLong(infoArr[0]),
                Long.parseLong(infoArr[1]), Long.parseLong(infoArr[2]),
                    Long.parseLong(infoArr[3]));
        }
        Adjust.onCreate(adjustConfig);
        mainApplication.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
	}

	/**
	 * Forwards only resume and pause to Adjust, which lets it follow foreground sessions; the
	 * other callbacks do nothing.
	 */
	private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}
		@Override public void onActivityPaused(Activity activity) { Adjust.onPause();}
		@Override public void onActivityStopped(Activity activity) { }
		@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
		@Override public void onActivityStarted(Activity activity) { }
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
		@Override public void onActivityDestroyed(Activity activity) { }
	}

	@Override
	public String getChannel(){
		// Returns the same key that every property lookup in this class uses.
		return "dena";
	}

	private static void noUsed(){
		UniSdkUtils.d("dena", "this method MUST exist!!!!");
	}
	
}
