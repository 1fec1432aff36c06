package com.netease.ntunisdk.base.protocol;

import android.app.Activity;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Runs the user-agreement ("protocol") step: the text is loaded off the UI thread and shown when
 * the user has not yet accepted this version, or always with compactOnly. The step ends when the
 * user accepts, or at once when there is nothing to show.
 */
public final class ProtocolManager {
    private static final String TAG = "UniSDK-protocol-manager";
    static final String PROTOCOL_FILE = "unisdk_protocol.html";

    final ProtocolData protocolData;
    final ProtocolView protocolView;
    final Activity activity;
    private volatile boolean finished = false;

    ProtocolManager(Activity activity, ProtocolData protocolData) {
        this.activity = activity;
        this.protocolData = protocolData;
        this.protocolView = new ProtocolView(this);
    }

    /**
     * Called by the host with its activity, the protocol version and whether the text is shown
     * even when that version was accepted before.
     */
    public static ProtocolManager start(Activity activity, String version, boolean compactOnly) {
        ProtocolManager manager = new ProtocolManager(activity, new ProtocolData(activity, PROTOCOL_FILE));
        new Thread(new ProtocolDisplayTask(manager, compactOnly, version), "protocol").start();
        return manager;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Ends the protocol step: the view, if shown, is closed.
     */
    static void finish(ProtocolManager manager) {
        manager.finished = true;
        manager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                manager.protocolView.dismiss();
            }
        });
        UniSdkUtils.i(TAG, "protocol step finished");
    }
}
