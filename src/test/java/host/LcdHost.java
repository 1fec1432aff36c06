package host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.bank.Wallet;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewProxyActivity;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;
import com.obtarel.west.lcd.sdk.user.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import lcdserver.LcdPage;
import lcdserver.LcdServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for tests and examples: a fresh SDK, app and server for each run, an activity,
 * the signing certificate, the Play Store's billing service, and waiting for the SDK's work.
 */
public final class LcdHost {
    private LcdHost() {
    }

    /** Forgets every singleton of the SDK, starts a new server and returns a resumed activity. */
    public static Activity start() throws Exception {
        // Work an earlier run left in flight finishes against that run's SDK before it is forgotten.
        settle();
        SdkWebViewManager manager = (SdkWebViewManager) getStatic(SdkWebViewManager.class.getName(), "instance");
        if (manager != null) {
            manager.cancelTimeout();
        }
        Object sdk = getStatic(LCDSDK.class.getName(), "instance");
        if (sdk != null && get(sdk, "resumeTimer") != null) {
            ((Timer) get(sdk, "resumeTimer")).cancel();
        }
        for (String singleton : new String[] {"LCDSDK.instance", "internal.model.SessionManager.instance",
                "internal.model.Capabilities.instance", "internal.web.SdkWebViewManager.instance",
                "internal.web.SdkWebViewManager.eventHandler", "internal.common.CurrentUser.instance",
                "bank.Wallet.cachedWallet", "bank.VCBundle.cachedBundles"}) {
            int dot = singleton.lastIndexOf('.');
            setStatic("com.obtarel.west.lcd.sdk." + singleton.substring(0, dot), singleton.substring(dot + 1), null);
        }
        LcdServer.start();

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("30820122300d06092a864886f70d01010105")};
        // Normal permissions are granted when the app is installed.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** As a game whose lcd.json turns sandbox off: the SDK runs against production and the store. */
    public static void useProductionConfig() throws Exception {
        set(getStatic("com.obtarel.west.lcd.sdk.internal.model.Capabilities", "instance"), "sandbox", false);
    }

    /** Installs the Play Store: its billing service answers the SDK's bind intent. */
    public static <T extends PlayStoreBillingService> T installPlayStore(T service) {
        Intent bind = new Intent(PlayStoreBillingService.ACTION_BIND).setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    /** Creates the proxy activity the SDK started from this activity, as the system would. */
    public static SDKWebViewProxyActivity startProxy(Activity from) {
        return proxyController(from).get();
    }

    /** As startProxy, with the controller that recreates the proxy as the system does on rotation. */
    public static ActivityController<SDKWebViewProxyActivity> proxyController(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(SDKWebViewProxyActivity.class, intent).setup();
    }

    /** Runs the UI thread's work until the SDK's background work has finished and been delivered. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quietChecks = {0};
        await(() -> {
            boolean quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            quietChecks[0] = quiet ? quietChecks[0] + 1 : 0;
            return quietChecks[0] > 20;
        });
    }

    /** Runs the UI thread's work until the condition holds; fails after 15 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for the SDK");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The session that LCDSDK.init and resume open, through the createSession page. */
    public static void openSession(Activity activity, LCDSDK.EventHandler handler) throws Exception {
        LCDSDK.init(activity, handler);
        LCDSDK.resume(activity);
        await(() -> SdkWebViewManager.getInstance().getWebView() != null);
        LcdPage.current().play(LcdServer.current());
        await(() -> LCDSDK.getAccessToken() != null
                && SdkWebViewManager.getInstance().getProcessState() == LCDSDK.SDKWebViewProcess.FINISHED);
    }

    /** An event handler that writes down what the SDK tells the game. */
    public static final class Events implements LCDSDK.EventHandler {
        public final List<String> log = new ArrayList<String>();

        @Override
        public void onSDKWebViewProcess(LCDSDK.SDKWebViewProcess action) {
            log.add("process " + action);
        }

        @Override
        public void onSessionUpdate(String accessToken, User user) {
            log.add("session " + accessToken + " " + user.getUserId());
        }

        @Override
        public void onSessionError(LCDError error) {
            log.add("error " + error.getErrorType() + " " + error.getErrorCode());
        }

        @Override
        public void onRemoteMessage(String showInfoJson, String customDataJson) {
            log.add("message " + showInfoJson);
        }
    }

    /** A wallet callback that keeps what it was told. */
    public static final class WalletResult implements Wallet.WalletCallback {
        public volatile boolean done;
        public Wallet wallet;
        public LCDError error;

        @Override
        public void onComplete(Wallet wallet, LCDError error) {
            this.wallet = wallet;
            this.error = error;
            done = true;
        }
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public static void setStatic(String className, String name, Object value) throws Exception {
        field(Class.forName(className), name).set(null, value);
    }

    private static Object getStatic(String className, String name) throws Exception {
        return field(Class.forName(className), name).get(null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
