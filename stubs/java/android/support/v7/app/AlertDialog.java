package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for appcompat's AlertDialog: its Builder builds the platform's alert dialog with the
 * given theme.
 */
public class AlertDialog {
    private AlertDialog() {
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }
    }
}
