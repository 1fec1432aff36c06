/*
 * Holds the protocol text read from an asset and the accepted version, kept in a private
 * preferences file named unisdk_protocol. The text stays empty until load succeeds. needShow
 * compares a version with the stored one, and accept overwrites the stored one, so after accept(v)
 * a call to needShow(v) is false.
 */
package com.netease.ntunisdk.base.protocol;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The protocol text, read from an HTML asset, and the version the user accepted, kept in the
 * app's preferences.
 */
final class ProtocolData {
    private final Context context;
    private final String assetName;
    private String protocolText = "";

    ProtocolData(Context context, String assetName) {
        // The application context is kept so that holding this object does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
        this.assetName = assetName;
    }

    /**
     * A missing or unreadable file leaves the text empty.
     */
    void load() {
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads 4096-byte chunks until read returns -1, then decodes all the bytes at once
                // as UTF-8. A multi-byte character split across two chunks therefore still decodes
                // whole.
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                protocolText = out.toString("UTF-8");
            } finally {
                // Closed in finally so the stream is released when a read fails, and the
                // IOException still reaches the outer catch.
                in.close();
            }
        } catch (IOException e) {
            UniSdkUtils.e("UniSDK-protocol-manager", "can't read " + assetName + ": " + e.getMessage());
            protocolText = "";
        }
    }

    String getProtocolText() {
        return protocolText;
    }

    boolean needShow(String version) {
        // With nothing stored, getString gives null and every version needs showing.
        // String.valueOf turns a null version into the text "null", which is compared like any
        // other version. Example: with "1.0" stored, needShow("1.0") is false and needShow("1.1")
        // is true.
        return !String.valueOf(version).equals(preferences().getString("accepted_version", null));
    }

    void accept(String version) {
        // commit writes before it returns, so a needShow right after already sees this version.
        preferences().edit().putString("accepted_version", version).commit();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("unisdk_protocol", Context.MODE_PRIVATE);
    }
}
