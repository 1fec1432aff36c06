/*
 * Drives the dena channel's application and SDK end to end under Robolectric, with each step
 * waiting on the one before it. The host starts an activity, registers one bundle with the current
 * LcdServer, sets the channel application's properties and creates it, then inits and logs in the
 * SDK, runs extendFunc calls and an order check, and finally starts the protocol step. Each
 * asynchronous step is followed by await on a condition: the SESSION property, a log line under
 * SdkBase.TAG, the order's status or a shown dialog. LcdPage.current().play(server) runs after
 * init and after checkOrder, before the matching wait. At the end every message logged under
 * SdkBase.TAG is printed.
 */
package com.netease.ntunisdk;

import static host.LcdHost.await;

import android.app.Activity;

import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.protocol.ProtocolManager;

import host.LcdHost;

import lcdserver.LcdPage;
import lcdserver.LcdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The unisdk host's part: the dena channel's application and SDK with the channel's properties,
 * init, login, the product list, an order, a few extendFunc calls and the protocol screen, and what
 * the host receives. Run: mvn -q -Pexamples test -Dtest=DenaExample
 */
@RunWith(RobolectricTestRunner.class)
public class DenaExample {
    @Test
    public void play() throws Exception {
        Activity activity = LcdHost.start();
        LcdServer server = LcdServer.current();
        // Registers the product that the OrderInfo below names, so both use the sku coins_100.
        server.addBundle("coins_100", 0.99, "coin", 100);

        ApplicationDena application = new ApplicationDena(activity.getApplication());
        application.setPropStr("APP_KEY", "abcdefghijkl");
        application.setPropStr("DEBUG_MODE", "1");
        // The properties are set before this call so they are already in place when the create
        // step runs.
        application.handleOnApplicationOnCreate(activity.getApplication(), activity.getApplication());

        SdkDena dena = new SdkDena(activity);
        dena.init(code -> System.out.println("host: finishInit(" + code + ")"));
        dena.sdkOnResume();
        LcdPage.current().play(server);
        // The test does not wait on init's callback. It waits for SESSION to become non-empty, and
        // only then do login and the uid and session reads follow.
        await(() -> !dena.getPropStr("SESSION").isEmpty());
        dena.login();
        System.out.println("host: uid " + dena.getLoginUid() + ", session " + dena.getLoginSession());

        dena.extendFunc("{\"methodId\":\"getAsList\"}");
        // received matches by prefix, so any log line that starts with extendFuncCall ends this
        // wait.
        await(() -> received("extendFuncCall"));
        OrderInfo order = new OrderInfo("coins_100");
        order.setOrderId("order-1");
        dena.checkOrder(order);
        LcdPage.current().play(server);
        // The wait ends once checkOrder's status leaves 0, and the page is played first so that
        // the order can be answered.
        await(() -> order.getOrderStatus() != 0);
        System.out.println("host: order query " + dena.getJfQueryOrderlMap(order));
        dena.extendFunc("{\"methodId\":\"getCurrentBalance\"}");
        dena.extendFunc("{\"methodId\":\"getAccessToken\"}");
        // Three extendFunc calls have been made in all, so this waits for three matching lines.
        // That way the two calls just made have been logged, not only the first one.
        await(() -> ShadowLog.getLogsForTag(SdkBase.TAG).stream().filter(l -> l.msg.startsWith("extendFuncCall")).count() == 3);

        ProtocolManager protocol = ProtocolManager.start(activity, "1.0", false);
        // start returns at once and the text is loaded on a separate thread, so the dialog appears
        // later. The wait ends as soon as Robolectric records any shown dialog.
        await(() -> !ShadowDialog.getShownDialogs().isEmpty());
        System.out.println("host: protocol screen shown, finished " + protocol.isFinished());

        ShadowLog.getLogsForTag(SdkBase.TAG).forEach(log -> System.out.println("host received " + log.msg));
    }

    /**
     * True once any line under SdkBase.TAG starts with kind, and lines logged by earlier steps
     * count too.
     */
    private static boolean received(String kind) {
        return ShadowLog.getLogsForTag(SdkBase.TAG).stream().anyMatch(log -> log.msg.startsWith(kind));
    }
}
