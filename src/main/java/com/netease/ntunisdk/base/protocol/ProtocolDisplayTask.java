/*
 * Loads the protocol data, decides whether the compact protocol view is needed, and turns its HTML
 * text into a span with link spans for the view. It then posts the display step to the activity's
 * UI thread. The empty-text, parse-failure and not-needed paths each call ProtocolManager.finish
 * instead of showing anything.
 */
package com.netease.ntunisdk.base.protocol;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.netease.ntunisdk.base.UniSdkUtils;

final class ProtocolDisplayTask implements Runnable {
	final ProtocolManager protocolManager;
	final boolean compactOnly;
	final String protocolVersion;

	ProtocolDisplayTask(ProtocolManager protocolManager, boolean compactOnly, String version){
	    this.protocolManager = protocolManager;
	    this.compactOnly = compactOnly;
	    this.protocolVersion = version;
    }

	@Override
	public final void run() {
	    // Loading comes first because the needShow and getProtocolText calls below read from this
	    // data.
	    protocolManager.protocolData.load();
	    // always shown when compactOnly is set, otherwise only if the protocol data asks for it
	    boolean needShowCompactView = true;
        if (!compactOnly){
	    	needShowCompactView = protocolManager.protocolData.needShow(protocolVersion);
	    }
	    if (needShowCompactView){
	    	try{
	    		String text = protocolManager.protocolData.getProtocolText();
	    		if (TextUtils.isEmpty(text)){
	    			UniSdkUtils.i("UniSDK-protocol-manager","empty  ProtocolText");
	    			// Empty text calls finish and returns before the view is ever shown.
	    			ProtocolManager.finish(protocolManager);
	    			return;
	    		}
	    		text = text.trim();
	    		Spanned htmlSpan = Html.fromHtml(text);
	    		// Collects every URL span from offset 0 to the full length, so the view receives
	    		// all the links in the text.
	    		URLSpan spanWithUrl[] = htmlSpan.getSpans( 0, htmlSpan.length(),URLSpan.class);
	    		protocolManager.protocolView.setText(htmlSpan);
	    		protocolManager.protocolView.setUrlSpans(spanWithUrl);
	    	}
	    	catch (Exception ex){
	    		UniSdkUtils.e("UniSDK-protocol-manager","text fromHtml Exception : "+ex.getMessage());
	    		ProtocolManager.finish(protocolManager);
	    		return;
	    	}
            // The view is shown on the UI thread through ProtocolViewShowTask, which receives this
            // task.
            protocolManager.activity.runOnUiThread(new ProtocolViewShowTask(this));
	    }else{
	    	UniSdkUtils.i("UniSDK-protocol-manager","no need showCompactView ");
	    	ProtocolManager.finish(protocolManager);
	    }
    }
}
