/*
 * Builds and shows the protocol dialog for a ProtocolManager, whose activity hosts the dialog and
 * whose data and finish the accept button uses. setText and setUrlSpans are meant to run before
 * show, because show reads both. The dialog is not cancellable, so back presses and outside
 * touches leave it open. dismiss closes it if it is still showing.
 */
package com.netease.ntunisdk.base.protocol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.obtarel.west.lcd.sdk.R;

/**
 * The protocol text in a dialog, its links clickable, with an accept button that records the
 * accepted version and ends the protocol step.
 */
final class ProtocolView {
    private final ProtocolManager manager;
    private Spanned text;
    /**
     * Starts empty so show can test its length without a null check. Links become clickable only
     * when spans were set.
     */
    private URLSpan[] urlSpans = new URLSpan[0];
    private AlertDialog dialog;

    ProtocolView(ProtocolManager manager) {
        this.manager = manager;
    }

    void setText(Spanned text) {
        this.text = text;
    }

    void setUrlSpans(URLSpan[] urlSpans) {
        this.urlSpans = urlSpans;
    }

    void show(final String version) {
        // The dialog is kept so that dismiss can close it later from ProtocolManager.finish.
        dialog = new AlertDialog.Builder(manager.activity)
                .setTitle(R.string.unisdk_protocol_title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.unisdk_protocol_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The version is stored before finish, so it already counts as accepted
                        // when the step ends.
                        manager.protocolData.accept(version);
                        ProtocolManager.finish(manager);
                    }
                })
                .show();
        // The message view is looked up only after show(), once the dialog has built its views.
        if (urlSpans.length > 0) {
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    void dismiss() {
        // dialog is null before show. A second dismiss, or one after the dialog has closed, does
        // nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
