/*
 * Robolectric tests for the LCDSDK entry points, run against the host's local server. The tests
 * cover setup from the lcd.json asset, session opening on first resume, and the PAUSE and RESUME
 * session requests. They also check that a request sent with an expired token opens a new session
 * and is sent again, and how event reports go out with and without a session. LcdHost.Events
 * collects the SDK's callbacks as text lines.
 */
package com.obtarel.west.lcd.sdk;

import static host.LcdHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.bank.Wallet;

import host.LcdHost;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import lcdserver.LcdPage;
import lcdserver.LcdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LCDSDKTest {
    private Activity activity;
    private final LcdHost.Events events = new LcdHost.Events();

    @Before
    public void setUp() throws Exception {
        activity = LcdHost.start();
    }

    @Test
    public void initBuildsTheSdkFromLcdJson() throws Exception {
        InputStream in = activity.getAssets().open("lcd.json");
        // The "\A" delimiter makes the Scanner return the whole asset as a single token.
        JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        assertNull(LCDSDK.getCurrentUser());

        LCDSDK.init(activity, events);
        // No resume has happened yet, so no session page is shown.
        LCDSDK.pause(activity);

        // init alone creates a current user.
        assertNotNull(LCDSDK.getCurrentUser());
        assertEquals(config.getBoolean("sandbox"), LCDSDK.isSandbox());
        assertEquals(config.getBoolean("staging"), LCDSDK.isStaging());
        assertTrue(LCDSDK.getSDKVersion().startsWith("Android-v2.6.2"));
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                LCDSDK.getCurrentAppVersion());
    }

    @Test
    public void firstResumeOpensASessionThenResumeAndPauseTrackIt() throws Exception {
        LcdHost.openSession(activity, events);

        String token = LCDSDK.getAccessToken();
        long userId = LCDSDK.getCurrentUser().getUserId();
        assertTrue(userId > 0);
        // The events log holds one line with the new token and user id once the session opens.
        assertTrue(events.log.contains("session " + token + " " + userId));
        // The local server names the store user after the user id, for example "store-42" for user
        // 42.
        assertEquals("store-" + userId, LCDSDK.getCurrentUser().getStoreAccount().getStoreUserId());

        LCDSDK.pause(activity);
        LCDSDK.resume(activity);
        await(() -> sessionRequests().size() == 2);
        // Pause comes first, then resume. Each request carries a duration and the action in its
        // query.
        assertTrue(sessionRequests().get(0).matches("GET /session\\?duration=\\d+&action=PAUSE"));
        assertTrue(sessionRequests().get(1).matches("GET /session\\?duration=\\d+&action=RESUME"));
    }

    @Test
    public void unauthorizedRequestOpensANewSessionAndIsSentOnceMore() throws Exception {
        LcdHost.openSession(activity, events);
        String oldToken = LCDSDK.getAccessToken();
        // Expiring the session on the server makes the next request with the old token get
        // refused.
        LcdServer.current().expireSessions();

        AtomicReference<Wallet> wallet = new AtomicReference<Wallet>();
        Wallet.getCurrentBalance(activity, (w, error) -> wallet.set(w));
        // The refusal clears the access token and shows the session page again. Playing it opens a
        // new session, and the balance request is then retried.
        LcdHost.await(() -> LCDSDK.getAccessToken() == null);
        LcdPage.current().play(LcdServer.current());
        await(() -> wallet.get() != null);

        assertNotEquals(oldToken, LCDSDK.getAccessToken());
        long balanceRequests = LcdServer.current().requests().stream().filter(r -> r.equals("GET /bank/balance")).count();
        // Two balance requests: the refused one and its single retry.
        assertEquals(2, balanceRequests);
    }

    @Test
    public void reportEventPostsTheEventWithAndWithoutACallback() throws Exception {
        LcdHost.openSession(activity, events);
        AtomicReference<String> done = new AtomicReference<String>();

        // One event has a callback and one has none. Both must still be posted.
        LCDSDK.reportEvent("level", "clear", 1234L, "{\"stage\":3}", "alive", error -> done.set(String.valueOf(error)));
        LCDSDK.reportEvent("shop", "open", null, null, null);
        await(() -> done.get() != null && LcdServer.current().events().size() == 2);

        assertEquals("null", done.get());
        List<JSONObject> posted = LcdServer.current().events();
        // The two reports may reach the server in either order, so the one to check is picked by
        // its category.
        JSONObject level = posted.get(0).getString("category").equals("level") ? posted.get(0) : posted.get(1);
        assertEquals("clear", level.getString("id"));
        // Events reported through reportEvent are posted with eventType GAME.
        assertEquals("GAME", level.getString("eventType"));
        assertEquals(1234L, level.getLong("eventTime"));
        assertEquals("{\"stage\":3}", level.getString("payload"));
        assertEquals("alive", level.getString("playerState"));
    }

    @Test
    public void reportEventWithoutASessionReportsTheServersRefusal() throws Exception {
        // Only init is called, without a resume, so no session exists.
        LCDSDK.init(activity, events);
        AtomicReference<LCDError> failure = new AtomicReference<LCDError>();

        LCDSDK.reportEvent("level", "clear", null, null, null, failure::set);
        await(() -> failure.get() != null);

        assertEquals(LCDError.ErrorType.LCD_ERROR, failure.get().getErrorType());
        // Without a session the server answers 401, which is passed to the callback as an
        // LCD_ERROR.
        assertEquals(401, failure.get().getErrorCode());
    }

    private List<String> sessionRequests() {
        return LcdServer.current().requests().stream().filter(r -> r.startsWith("GET /session")).collect(
                java.util.stream.Collectors.toList());
    }
}
