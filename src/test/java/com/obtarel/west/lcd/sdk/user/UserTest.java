/*
 * Tests the current user's account actions against the in-process server: delink and undelink,
 * link then load, invitation sources and external invitations. setUp opens a session; ids and
 * invite wrap the callbacks so tests read plain values. Flows that open a page are finished by
 * playing the current page against the server.
 */
package com.obtarel.west.lcd.sdk.user;

import static host.LcdHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;

import host.LcdHost;

import java.util.concurrent.atomic.AtomicReference;

import lcdserver.LcdPage;
import lcdserver.LcdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private Activity activity;
    private LcdServer server;

    @Before
    public void setUp() throws Exception {
        activity = LcdHost.start();
        server = LcdServer.current();
        LcdHost.openSession(activity, new LcdHost.Events());
    }

    @Test
    public void delinkMovesToANewUserAndUndelinkComesBack() throws Exception {
        long first = LCDSDK.getCurrentUser().getUserId();
        String firstToken = LCDSDK.getAccessToken();

        // Delinking gives a new user and token and reports the first user as the old id. The
        // server got the delink request for the first user's id and store id.
        long[] delinked = ids(true);
        assertEquals(first, delinked[1]);
        assertNotEquals(first, delinked[0]);
        assertEquals(delinked[0], LCDSDK.getCurrentUser().getUserId());
        assertNotEquals(firstToken, LCDSDK.getAccessToken());
        assertTrue(server.requests().contains("GET /user/delink/" + first + "/store-" + first));

        // Undelink swaps back: the old id becomes new and the new one becomes old.
        long[] undelinked = ids(false);
        assertEquals(first, undelinked[0]);
        assertEquals(delinked[0], undelinked[1]);
        assertEquals(first, LCDSDK.getCurrentUser().getUserId());

        // With nothing left to undo, the new id is -1 and the error code is 400.
        long[] nothingToUndo = ids(false);
        assertEquals(-1, nothingToUndo[0]);
        assertEquals(400, nothingToUndo[2]);
    }

    @Test
    public void linkThenLoadAccountSwitchesToTheLinkedUser() throws Exception {
        long linkedUser = LCDSDK.getCurrentUser().getUserId();
        AtomicReference<String> linked = new AtomicReference<String>();
        // The link callback's error is read as text, so success shows as null.
        LCDSDK.getCurrentUser().linkAccount(activity, error -> linked.set(String.valueOf(error)));
        LcdPage.current().play(server);
        await(() -> linked.get() != null);
        assertEquals("null", linked.get());
        // Delinks to a guest so the load below has another account to switch to.
        long guest = ids(true)[0];

        AtomicReference<long[]> loaded = new AtomicReference<long[]>();
        // loadAccount returns to the linked user and reports the guest as the old id.
        LCDSDK.getCurrentUser().loadAccount(activity, (newId, oldId, error) -> loaded.set(new long[] {newId, oldId}));
        LcdPage.current().play(server);
        await(() -> loaded.get() != null);
        assertEquals(linkedUser, loaded.get()[0]);
        assertEquals(guest, loaded.get()[1]);

        AtomicReference<LCDError> noIds = new AtomicReference<LCDError>();
        LCDSDK.getCurrentUser().loadAccount(activity, (newId, oldId, error) -> noIds.set(error));
        // Closing the load page with an empty result gives no ids, and the load fails with code
        // 500.
        LcdPage.current().close(new JSONObject());
        await(() -> noIds.get() != null);
        assertEquals(500, noIds.get().getErrorCode());
    }

    @Test
    public void invitationSourceComesFromTheServer() {
        AtomicReference<String[]> source = new AtomicReference<String[]>();
        LCDSDK.getCurrentUser().openInvitationSource(activity, "LINE",
                (error, url, message, subject, appId, title, caption, picture) -> source.set(new String[] {url, message, caption}));
        await(() -> source.get() != null);

        long userId = LCDSDK.getCurrentUser().getUserId();
        // The URL ends with the user id and source; the message must contain that URL, and the
        // caption names the source.
        assertTrue(source.get()[0].endsWith("/invitation/" + userId + "?source=LINE"));
        assertTrue(source.get()[1].contains(source.get()[0]));
        assertEquals("Invited through LINE", source.get()[2]);
    }

    @Test
    public void externalInvitationOpensTheAppForEachType() {
        Intent facebook = invite("FACEBOOK");
        assertEquals("com.facebook.orca", facebook.getComponent().getPackageName());
        assertTrue(facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("LINK").contains("source=FACEBOOK"));
        assertTrue(invite("LINE").getData().toString().startsWith("line://msg/text/Play with me!"));
        Intent email = invite("EMAIL").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("An invitation from player"));
        assertTrue(invite("SMS").getStringExtra("sms_body").contains("source=SMS"));

        // CLIPBOARD starts nothing and puts the text on the clipboard instead.
        assertNull(invite("CLIPBOARD"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getText().toString().contains("source=CLIPBOARD"));
    }

    @Test
    public void externalInvitationToAnAppThatIsNotThereIsAnError() {
        // Makes the shadow application refuse activities it has no record of, so the SMS intent
        // cannot start.
        shadowOf(activity.getApplication()).checkActivities(true);
        AtomicReference<LCDError> result = new AtomicReference<LCDError>();
        LCDSDK.getCurrentUser().openExternalInvitationUI(activity, "SMS", result::set);
        await(() -> result.get() != null);
        // The failure comes back as code -1 with a message naming the type.
        assertEquals(-1, result.get().getErrorCode());
        assertEquals("Cannot open  SMS application", result.get().getErrorMessage());
    }

    @Test
    public void invitationUiRefreshesAnExpiredSessionAndTriesOnceMore() throws Exception {
        // With sessions expired, the first page play loses the token, the second play opens a new
        // session, and the third finishes the invitation, which answers with no error.
        server.expireSessions();
        AtomicReference<String> done = new AtomicReference<String>();
        LCDSDK.getCurrentUser().openInvitationUI(activity, error -> done.set(String.valueOf(error)));
        LcdPage.current().play(server);
        await(() -> LCDSDK.getAccessToken() == null);
        LcdPage.current().play(server);
        await(() -> LCDSDK.getAccessToken() != null);
        LcdPage.current().play(server);
        await(() -> done.get() != null);
        assertEquals("null", done.get());

        // Second round: the page is played, then the server stops, so the retry cannot get through
        // and the callback gets NETWORK_ERROR.
        server.expireSessions();
        AtomicReference<LCDError> failed = new AtomicReference<LCDError>();
        LCDSDK.getCurrentUser().openInvitationUI(activity, failed::set);
        LcdPage.current().play(server);
        server.stop();
        await(() -> failed.get() != null);
        assertEquals(LCDError.ErrorType.NETWORK_ERROR, failed.get().getErrorType());
    }

    /** Delinks (or undelinks): new user id, old user id and the error code, or 0. */
    private long[] ids(boolean delink) {
        AtomicReference<long[]> result = new AtomicReference<long[]>();
        // Error code 0 stands for no error, keeping one array shape for both outcomes.
        User.DelinkAccountCallback callback = (newId, oldId, error) ->
                result.set(new long[] {newId, oldId, error == null ? 0 : error.getErrorCode()});
        if (delink) {
            LCDSDK.getCurrentUser().delinkAccount(activity, callback);
        } else {
            LCDSDK.getCurrentUser().unDelinkAccount(activity, callback);
        }
        await(() -> result.get() != null);
        return result.get();
    }

    /** The intent the external invitation started, or null when it started none. */
    private Intent invite(String type) {
        AtomicReference<String> done = new AtomicReference<String>();
        // Fails unless the callback reports no error.
        LCDSDK.getCurrentUser().openExternalInvitationUI(activity, type, error -> done.set(String.valueOf(error)));
        await(() -> done.get() != null);
        assertEquals("null", done.get());
        return shadowOf(activity).getNextStartedActivity();
    }
}
