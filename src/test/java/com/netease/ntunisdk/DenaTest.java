/*
 * Robolectric tests that drive the channel adapter SdkDena and its application hook
 * ApplicationDena against the host's local server and scripted pages. setUp starts the host
 * activity, adds one bundle and clears the Adjust singleton. It then runs the application setup
 * with channel properties and builds the adapter, so each test begins with Adjust configured and
 * no session open. Whatever the adapter reports to the game is read back from the log under
 * SdkBase.TAG, where each entry starts with its kind, such as loginDone or extendFuncCall. Adjust
 * activity is read from its own log tag. Helpers wait on these log entries instead of sleeping.
 */
package com.netease.ntunisdk;

import static host.LcdHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Base64;

import com.adjust.sdk.Adjust;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;

import host.LcdHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lcdserver.LcdPage;
import lcdserver.LcdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DenaTest {
    private Activity activity;
    private Application application;
    private LcdServer server;
    private SdkDena dena;
    /**
     * Collects every code that init passes to its callback. Tests compare the whole list, so a
     * second callback call would show up as an extra element.
     */
    private final List<Integer> initCodes = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        activity = LcdHost.start();
        application = activity.getApplication();
        server = LcdServer.current();
        server.addBundle("coins_100", 0.99, "coin", 100);
        // Clearing Adjust's static default instance lets the startApplication call below set up
        // Adjust again, so adjustConfig reads the config built from these properties.
        LcdHost.setStatic(Adjust.class.getName(), "defaultInstance", null);
        // DEBUG_MODE "1", APP_SECRET "7" and four semicolon-separated CPID entries are what the
        // first test reads back as the sandbox environment and secretId 7.
        startApplication("1", "7", "11;22;33;44");
        dena = new SdkDena(activity);
        // This deep link is the URL that Adjust is later seen parsing once a session is open.
        dena.setPropStr("DEEP_LINK_WHOLE_URI", "lcdgame://open?from=ad");
    }

    @Test
    public void applicationSetsUpAdjustFromTheChannelsProperties() throws Exception {
        Object config = adjustConfig();
        assertEquals("sandbox", LcdHost.get(config, "environment"));
        assertEquals("7", LcdHost.get(config, "secretId"));
        // Building an activity and then pausing it drives lifecycle callbacks, which Adjust logs
        // as a subsession start and end.
        Robolectric.buildActivity(Activity.class).setup().pause();
        awaitAdjust("Subsession start");
        awaitAdjust("Subsession end");

        LcdHost.setStatic(Adjust.class.getName(), "defaultInstance", null);
        // APP_SECRET is still "7", yet secretId comes back null, so whether the secret is applied
        // depends on DEBUG_MODE or the length of the CPID list.
        startApplication("0", "7", "11;22");
        assertEquals("production", LcdHost.get(adjustConfig(), "environment"));
        assertEquals(null, LcdHost.get(adjustConfig(), "secretId"));
    }

    @Test
    public void initLoginAndSessionReachTheHost() throws Exception {
        // Before any session exists, login reports code 10, the session reads "not_login" and the
        // uid is the empty string.
        dena.login();
        assertEquals("loginDone: 10", last("loginDone"));
        assertEquals("not_login", dena.getLoginSession());
        assertEquals("", dena.getLoginUid());

        openSession();
        // openSession's init callback fired exactly once, with code 0.
        assertEquals(List.of(0), initCodes);
        assertTrue(dena.hasFeature("FEATURE_HAS_GUEST_BIND"));
        awaitAdjust("Url to parse (lcdgame://open?from=ad)");
        dena.login();
        assertEquals("loginDone: 0", last("loginDone"));
        // Once a session is open, the login session is the SDK access token and the uid is the
        // user id written as decimal text.
        assertEquals(LCDSDK.getAccessToken(), dena.getLoginSession());
        assertEquals(String.valueOf(LCDSDK.getCurrentUser().getUserId()), dena.getLoginUid());

        // Pausing and then resuming each send one GET /session request, so the wait below expects
        // two.
        dena.sdkOnPause();
        dena.sdkOnResume();
        await(() -> server.requests().stream().filter(r -> r.startsWith("GET /session")).count() == 2);
    }

    @Test
    public void aSessionErrorBeforeTheFirstSessionFailsInit() throws Exception {
        // Same as openSession up to the resume, but the page is closed with an error instead of
        // being played.
        dena.init(initCodes::add);
        dena.sdkOnResume();
        // A network error from the session page makes init report code 1.
        LcdPage.current().close(new JSONObject("{\"error\":{\"type\":\"network\",\"code\":0,\"message\":\"offline\"}}"));
        assertEquals(List.of(1), initCodes);
    }

    @Test
    public void checkOrderFailsWithReasonsThenBuysByTheChannelsProductId() throws Exception {
        // check asserts that the order fails at once with status 3; before init the reason is the
        // Chinese text below.
        assertEquals("dena未初始化", check(new OrderInfo("coins_100")).getOrderErrReason());
        openSession();
        // After the session opens but before any bundle list is fetched, the reason is "bundles is
        // empty". The getAsList call on the next line fills the list, so an unknown id then fails
        // with "bundle is null".
        assertEquals("bundles is empty", check(new OrderInfo("coins_100")).getOrderErrReason());
        extend("{\"methodId\":\"getAsList\"}", "getAsList");
        assertEquals("bundle is null", check(new OrderInfo("coins_999")).getOrderErrReason());

        OrderInfo byPid = new OrderInfo("not_on_sale");
        // The order's own product id is not on sale. Buying still succeeds because the id stored
        // under "dena" in getSdkPids is used, here coins_100.
        byPid.getSdkPids().put("dena", "coins_100");
        dena.checkOrder(byPid);
        LcdPage.current().play(server);
        // Status 2 marks a finished purchase; 3 marks a failure.
        await(() -> byPid.getOrderStatus() == 2);
        Map<String, String> query = dena.getJfQueryOrderlMap(byPid);
        assertEquals("GOOGLE", query.get("storeType"));
        assertEquals("1", query.get("isSandbox"));
        // transList is a JSON array, and here its first transaction id begins with "sandbox-".
        assertTrue(query.get("transList").startsWith("[\"sandbox-"));

        OrderInfo refused = new OrderInfo("coins_100");
        dena.checkOrder(refused);
        // When the purchase page closes with a cancel error, the order gets status 3 and the fixed
        // reason "pay fail" rather than the page's message.
        LcdPage.current().close(new JSONObject("{\"error\":{\"type\":\"cancel\",\"code\":1,\"message\":\"no\"}}"));
        assertEquals(3, refused.getOrderStatus());
        assertEquals("pay fail", refused.getOrderErrReason());
    }

    @Test
    public void orderQueryReadsSandboxFromABase64Config() throws Exception {
        // Writes a temporary apk whose assets/lcd.json holds Base64 text instead of plain JSON, to
        // show the adapter decodes it.
        File apk = File.createTempFile("config", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/lcd.json"));
            zip.write(Base64.encode("{\"sandbox\":true}".getBytes("UTF-8"), Base64.DEFAULT));
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        // Reflection is used here because AssetManager's constructor and addAssetPath are not part
        // of the public Android API. It loads assets from the temporary apk.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        SdkDena encoded = new SdkDena(new ContextWrapper(application) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        assertEquals("1", encoded.getJfQueryOrderlMap(new OrderInfo("coins_100")).get("isSandbox"));
        // No purchase has been made through this adapter, so transList is an empty JSON array.
        assertEquals("[]", encoded.getJfQueryOrderlMap(new OrderInfo("coins_100")).get("transList"));
    }

    @Test
    public void gameLoginRecoversPurchasesAndReportsAnOrderWhenAsked() throws Exception {
        openSession();
        // gameLoginSuccess starts a purchase recovery, which needs both an access token and a web
        // view showing its page before the page can be played.
        dena.gameLoginSuccess();
        await(() -> LCDSDK.getAccessToken() != null && SdkWebViewManager.getInstance().getWebView() != null);
        LcdPage.current().play(server);
        JSONObject recovered = new JSONObject(extendResult("recoverPurchased"));
        assertTrue(recovered.getBoolean("result"));
        // The recovery reports a checkOrderDone whose text includes orderId=0 and status=10.
        assertTrue(last("checkOrderDone").contains("orderId=0") && last("checkOrderDone").contains("status=10"));

        // The log is cleared so that the checkOrderDone check below sees only entries from this
        // call.
        ShadowLog.clear();
        dena.extendFunc("{\"methodId\":\"recoverPurchased\",\"sendQueryOrder\":0}");
        await(() -> SdkWebViewManager.getInstance().getWebView() != null);
        LcdPage.current().play(server);
        extendResult("recoverPurchased");
        // With sendQueryOrder 0, a played recovery page sends no checkOrderDone.
        assertTrue(reports("checkOrderDone").isEmpty());

        dena.extendFunc("{\"methodId\":\"recoverPurchased\",\"sendQueryOrder\":0}");
        await(() -> SdkWebViewManager.getInstance().getWebView() != null);
        // A page that closes with only a balance and currency still leads to a checkOrderDone,
        // even with sendQueryOrder 0.
        LcdPage.current().close(new JSONObject("{\"balance\":100,\"currency\":\"coin\"}"));
        await(() -> !reports("checkOrderDone").isEmpty());
    }

    @Test
    public void extendFuncAnswersEachMethodThroughExtendFuncCall() throws Exception {
        openSession();
        // The first user's id is kept so the account calls below can be checked against it.
        long first = LCDSDK.getCurrentUser().getUserId();
        // The answer is exactly the methodId plus the token, in that key order.
        assertEquals("{\"methodId\":\"getAccessToken\",\"accessToken\":\"" + LCDSDK.getAccessToken() + "\"}",
                extend("{\"methodId\":\"getAccessToken\"}", "getAccessToken"));
        assertTrue(extend("{\"methodId\":\"getCurrentBalance\"}", "getCurrentBalance").contains("\"balance\":0"));
        extend("{\"methodId\":\"reportEvent\",\"eventCategory\":\"level\",\"eventId\":\"up\",\"eventTime\":5,"
                + "\"payload\":\"p\",\"playerState\":\"s\"}", "reportEvent");
        assertEquals("up", server.events().get(0).getString("id"));
        // setPushToken runs only after a fresh activity has been set up. The wait then checks that
        // Adjust logged the added package.
        Robolectric.buildActivity(Activity.class).setup();
        dena.extendFunc("{\"methodId\":\"setPushToken\",\"pushToken\":\"push-1\"}");
        awaitAdjust("Added package 2 (info)");

        // linkAccount opens a page, so extendWithPage plays it before reading the answer.
        extendWithPage("{\"methodId\":\"linkAccount\"}", "linkAccount");
        extend("{\"methodId\":\"delinkAccount\"}", "delinkAccount");
        // After delinking, UIN follows the current user id. After unDelinkAccount, and after
        // delinking and then loadAccount, it is the first user's id again.
        assertEquals(String.valueOf(LCDSDK.getCurrentUser().getUserId()), dena.getPropStr("UIN"));
        extend("{\"methodId\":\"unDelinkAccount\"}", "unDelinkAccount");
        assertEquals(String.valueOf(first), dena.getPropStr("UIN"));
        extend("{\"methodId\":\"delinkAccount\"}", "delinkAccount");
        extendWithPage("{\"methodId\":\"loadAccount\"}", "loadAccount");
        assertEquals(String.valueOf(first), dena.getPropStr("UIN"));

        dena.guestBind();
        LcdPage.current().play(server);
        // guestBind reports loginDone with code 13 after its page is played.
        assertEquals("loginDone: 13", last("loginDone"));
        extend("{\"methodId\":\"delinkAccount\"}", "delinkAccount");
        dena.switchAccount();
        LcdPage.current().play(server);
        // After a delink, switchAccount and its page log back in with code 0 and return to the
        // first user.
        assertEquals("loginDone: 0", last("loginDone"));
        assertEquals(String.valueOf(first), dena.getPropStr("UIN"));
    }

    @Test
    public void adjustEventsDeepLinksAndGoogleForwarding() throws Exception {
        dena.trackCustomEvent("purchase", "{\"token\":\"tok1\",\"sku\":\"coins_100\",\"revenue\":0.99,\"currency\":\"USD\"}");
        // With a revenue and a currency, Adjust logs the event with both and the token, and the
        // sku travels as a parameter.
        awaitAdjust("(event(0.99000 USD, 'tok1'))");
        awaitAdjust("{\"sku\":\"coins_100\"}");
        dena.trackCustomEvent("levelUp", "{\"token\":\"tok2\",\"revenue\":5}");
        // Without a currency, the revenue of 5 does not appear; only the token is logged.
        awaitAdjust("(event'tok2')");
        dena.setPropStr("DEEP_LINK_WHOLE_URI", "lcdgame://again");
        // The new intent makes the adapter read DEEP_LINK_WHOLE_URI again, so Adjust parses the
        // updated link.
        dena.sdkOnNewIntent(new Intent());
        awaitAdjust("Url to parse (lcdgame://again)");

        List<String> google = new ArrayList<String>();
        // This runs before any google instance is registered. The call must not throw, and it
        // records nothing, because the final list holds only the 2.5 score.
        dena.updateRank("top", 1.5);
        // Registering an SdkBase under "google" in loginSdkInstMap makes the four calls below
        // forward to it, in order and with their arguments.
        dena.loginSdkInstMap.put("google", new SdkBase(activity) {
            @Override
            public void updateRank(String rankId, double score) {
                google.add("rank " + rankId + " " + score);
            }

            @Override
            public void updateAchievement(String achieveId, int stepNum) {
                google.add("achievement " + achieveId + " " + stepNum);
            }

            @Override
            public void displayLeaderboard(String param) {
                google.add("leaderboard " + param);
            }

            @Override
            public void displayAchievement() {
                google.add("achievements");
            }
        });
        dena.updateRank("top", 2.5);
        dena.updateAchievement("win", 3);
        dena.displayLeaderboard("weekly");
        dena.displayAchievement();
        assertEquals(List.of("rank top 2.5", "achievement win 3", "leaderboard weekly", "achievements"), google);
    }

    private void startApplication(String debugMode, String appSecret, String cpid) {
        ApplicationDena app = new ApplicationDena(application);
        app.setPropStr("APP_KEY", "abcdefghijkl");
        app.setPropStr("DEBUG_MODE", debugMode);
        app.setPropStr("APP_SECRET", appSecret);
        app.setPropStr("CPID", cpid);
        // The application is passed both as the Application and as its context.
        app.handleOnApplicationOnCreate(application, application);
    }

    /**
     * Reads the private activityHandler of Adjust's default instance and calls its getAdjustConfig
     * by reflection. It throws if startApplication has not set Adjust up.
     */
    private static Object adjustConfig() throws Exception {
        Object handler = LcdHost.get(Adjust.getDefaultInstance(), "activityHandler");
        return handler.getClass().getMethod("getAdjustConfig").invoke(handler);
    }

    /**
     * Opens a session the way the game would: init, then resume, which shows the session page, and
     * the page is played against the server. Returns only after init's callback has fired.
     */
    private void openSession() throws Exception {
        dena.init(initCodes::add);
        dena.sdkOnResume();
        LcdPage.current().play(server);
        await(() -> !initCodes.isEmpty());
    }

    /**
     * Accepts only orders that fail synchronously; asynchronous purchases are driven in the test
     * itself.
     */
    private OrderInfo check(OrderInfo order) {
        dena.checkOrder(order);
        assertEquals(3, order.getOrderStatus());
        return order;
    }

    /** Calls extendFunc and returns the answer it sends through extendFuncCall. */
    private String extend(String params, String methodId) {
        // Clearing the log first makes extendResult match only the answer from this call.
        ShadowLog.clear();
        dena.extendFunc(params);
        return extendResult(methodId);
    }

    private String extendWithPage(String params, String methodId) throws Exception {
        ShadowLog.clear();
        dena.extendFunc(params);
        LcdPage.current().play(server);
        return extendResult(methodId);
    }

    /**
     * Waits for an extendFuncCall entry naming methodId, strips the "extendFuncCall: " prefix from
     * the latest entry and fails if the answer holds "result":false.
     */
    private String extendResult(String methodId) {
        await(() -> reports("extendFuncCall").stream().anyMatch(r -> r.contains("\"methodId\":\"" + methodId + "\"")));
        String answer = last("extendFuncCall").substring("extendFuncCall: ".length());
        assertTrue(answer, !answer.contains("\"result\":false"));
        return answer;
    }

    /**
     * Returns, in log order, the messages under SdkBase.TAG that start with the given kind.
     */
    private static List<String> reports(String kind) {
        return ShadowLog.getLogsForTag(SdkBase.TAG).stream().map(l -> l.msg).filter(m -> m.startsWith(kind))
                .collect(Collectors.toList());
    }

    private static String last(String kind) {
        List<String> all = reports(kind);
        // Returns null when no entry of that kind was logged.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Matches any Adjust log message containing the text, not only exact messages.
     */
    private static void awaitAdjust(String message) {
        await(() -> ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.contains(message)));
    }
}
