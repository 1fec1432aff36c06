/*
 * Builds a WebView that sets itself up when constructed: it starts cookie syncing, turns on
 * JavaScript and DOM storage, hides the scrollbars and draws on a transparent background. After
 * each configuration change it calls the page's onOrientationScreen script function with the new
 * orientation.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obtarel.west.lcd.sdk.internal.log.Logger;

@SuppressLint("ViewConstructor")
public class LcdWebView extends WebView {
	private final static String tag = LcdWebView.class.getSimpleName();

	public LcdWebView(final Context context) {
		super(context);

		configure();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configure() {
		// createInstance has to run before getInstance, because getInstance fails when no sync
		// manager has been created yet.
		CookieSyncManager.createInstance(getContext());
		CookieSyncManager.getInstance().startSync();

		setVerticalScrollbarOverlay(true);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLightTouchEnabled(true);
		settings.setDomStorageEnabled(true);
		String dbPath = getContext().getApplicationContext()
				.getDir("localstorage", Context.MODE_PRIVATE).getPath();
		// The local-storage directory is set as the database path only below KitKat, so on newer
		// devices dbPath is computed but not used.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			settings.setDatabasePath(dbPath);
		}
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The orientation int is sent as a quoted string, so landscape (ORIENTATION_LANDSCAPE, 2)
		// becomes onOrientationScreen("2").
		String js = "javascript:onOrientationScreen(\"" + newConfig.orientation
				+ "\");";
		Logger.debug(tag, js);

		loadUrl(js);
	}
}
