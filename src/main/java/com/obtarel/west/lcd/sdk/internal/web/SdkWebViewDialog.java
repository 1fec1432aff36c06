/*
 * Shows the manager's single shared WebView in a full-window dialog with a transparent background.
 * The back key is passed to the page as onBackKeyDown(), and attaching to a window is passed as
 * onAttachedWebView().
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;

public class SdkWebViewDialog extends Dialog {
    private static final String TAG = SdkWebViewDialog.class.getSimpleName();

    @SuppressWarnings("deprecation")
    public SdkWebViewDialog(Activity activity) {
        super(activity, android.R.style.Theme_Panel);

        // requestWindowFeature has to run before setContentView below, or Android throws.
        if (Capabilities.isFullScreen()) {
            // Remove Action bar &the Title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        LinearLayout webViewLayout = new LinearLayout(activity);

        ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A view can have only one parent, so the WebView is detached from any earlier layout,
        // such as a previous dialog's, before it is added here.
        ViewParent parent = SdkWebViewManager.getInstance().getWebView().getParent();
        if (null != parent) {
            ((ViewGroup) parent).removeView(SdkWebViewManager.getInstance().getWebView());
        }

        // set full screen
        webViewLayout.addView(SdkWebViewManager.getInstance().getWebView(), webViewLayoutParams);
        setContentView(webViewLayout, webViewLayoutParams);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug(TAG, "keyCode: " + keyCode);
        // Only the search key is reported as handled; back and every other key return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String url = "javascript:onBackKeyDown()";
            Logger.debug(TAG, "url: " + url);
            SdkWebViewManager.getInstance().getWebView().loadUrl(url);
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Short pause before notifying the page
        try {
            // An interrupt only cuts the pause short, and the page is notified either way.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String url = "javascript:onAttachedWebView()";
        Logger.debug(TAG, "url: " + url);
        SdkWebViewManager.getInstance().getWebView().loadUrl(url);
    }
}
