/*
 * Robolectric tests for the protocol dialog that ProtocolManager shows through
 * ProtocolDisplayTask. The first test shows the agreement with a working link and accepts it. It
 * then checks that the same version does not ask again unless true is passed as the third
 * argument. The second test covers text that cannot be loaded, where the step ends without showing
 * a dialog.
 */
package com.netease.ntunisdk.base.protocol;

import static host.LcdHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProtocolDisplayTaskTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void shownUntilAcceptedAndAlwaysWithCompactOnly() {
        ProtocolManager first = ProtocolManager.start(activity, "1.0", false);
        await(() -> ShadowDialog.getShownDialogs().size() == 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.getText().length(), URLSpan.class);
        assertTrue(message.getText().toString().contains("user agreement"));
        // The agreement text carries a clickable URLSpan, and LinkMovementMethod lets taps on it
        // open the link.
        assertEquals("https://www.example.com/terms", links[0].getURL());
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertFalse(first.isFinished());

        // Accepting with the positive button finishes the manager and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> first.isFinished() && !dialog.isShowing());

        ProtocolManager again = ProtocolManager.start(activity, "1.0", false);
        await(again::isFinished);
        // The shown-dialog count stays at 1: once version 1.0 is accepted, starting again with
        // false finishes without a dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Passing true for the same, already accepted version shows the dialog a second time.
        ProtocolManager.start(activity, "1.0", true);
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
    }

    @Test
    public void emptyTextEndsTheStepWithoutAView() {
        // No protocol page by this name exists, so the loaded text is empty and the task ends the
        // manager without showing a view.
        ProtocolManager manager = new ProtocolManager(activity, new ProtocolData(activity, "no_such_protocol.html"));
        new ProtocolDisplayTask(manager, false, "1.0").run();
        await(manager::isFinished);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
