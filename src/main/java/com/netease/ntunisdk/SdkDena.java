/*
 * Adapts the LCD SDK to the SdkBase channel interface. init starts the LCD SDK and treats the
 * first session update as initialization success, storing the user id and token as the UIN and
 * SESSION properties that login and the getters read back. Purchases go through checkOrder, which
 * needs the bundle list that the getAsList extend call fills in first. Wallet transactions from a
 * purchase or a recovery are kept so getJfQueryOrderlMap can send their ids for order queries.
 * extendFunc dispatches JSON requests by methodId to account, wallet, event and token helpers,
 * most of which answer asynchronously through extendFuncCall with a JSON object holding methodId
 * and result. Deep links and custom events go to Adjust, and rank and achievement calls are
 * forwarded to a login SDK instance registered under "google".
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.bank.Wallet;
import com.obtarel.west.lcd.sdk.internal.model.Transaction;
import com.obtarel.west.lcd.sdk.user.User;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.StrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkDena extends SdkBase {
    private static final String TAG = "UniSdk dena";

    /**
     * Bundles cached by a successful getAsList. checkOrder looks up the SKU here, so every
     * purchase fails until getAsList has returned a non-empty list.
     */
    private List<VCBundle> bundles;
    /**
     * Transactions from the latest successful purchase or recovery. Each time the list is replaced
     * rather than appended to, and getJfQueryOrderlMap reads it.
     */
    private List<Transaction> transactions;
    /**
     * Wallet captured by recoverPurchased before it asks for recovery, so the balance after
     * recovery can be compared with it.
     */
    private Wallet lastWallet;

    /**
     * Set only in the session-update callback, so the first session update both completes init and
     * unlocks login and checkOrder.
     */
    private boolean isInit = false;

    /**
     * Keys used in the extendFunc request JSON and in the JSON answers passed to extendFuncCall.
     */
    private static final String METHOD_ID = "methodId";
    private static final String RESULT = "result";
    private static final String BALANCE = "balance";
    private static final String CURRENCY = "currency";
    private static final String EVENT_CATEGORY = "eventCategory";
    private static final String EVENT_ID = "eventId";
    private static final String EVENT_TIME = "eventTime";
    private static final String PAY_LOAD = "payload";
    private static final String PLAYER_STATE = "playerState";
    private static final String PUSH_TOKEN = "pushToken";
    private static final String ACCESS_TOKEN = "accessToken";

    /**
     * Event name for which trackCustomEvent adds revenue and sku to the Adjust event.
     */
    private static final String EVENT_PURCHASE = "purchase";

    /**
     * Key into loginSdkInstMap for the instance that receives forwarded rank and achievement
     * calls.
     */
    private static final String GOOGLE = "google";

    /**
     * Returned by both getUniSDKVersion and getSDKVersion, whatever channel is asked for.
     */
    private static final String SDK_VERSION = "2.6.2";

    public SdkDena(Context cxt){
        super(cxt);
        // Set at construction, before init runs, unlike the feature flags that init sets.
        setFeature("INNER_MODE_SPECIAL_LOGIN_CHANNEL", true);
    }

    /**
     * Forwards any stored deep link to Adjust, advertises the guest bind, account switch,
     * achievement and rank features, then starts the LCD SDK. initListener is called only from the
     * session callbacks, so init returns before the result is known.
     */
    @Override
    public void init(final OnFinishInitListener initListener){
        UniSdkUtils.d(TAG, "init...");
        String url = getPropStr("DEEP_LINK_WHOLE_URI");
        UniSdkUtils.d(TAG, "deeplink url = " + url);
        // An empty or missing DEEP_LINK_WHOLE_URI skips Adjust; sdkOnNewIntent runs the same
        // check.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Adjust.appWillOpenUrl(uri, myCtx.getApplicationContext());
        }

        setFeature("FEATURE_HAS_GUEST_BIND", true);
        setFeature("FEATURE_HAS_SWITCH_ACCOUNT", true);
        setFeature("FEATURE_HAS_ACHIEVEMENT", true);
        setFeature("FEATURE_HAS_RANK", true);

        // myCtx must be an Activity here, because the cast fails for any other Context.
        LCDSDK.init((Activity)myCtx, new LCDSDK.EventHandler() {
            @Override
            public void onSDKWebViewProcess(LCDSDK.SDKWebViewProcess sdkWebViewProcess) {
                UniSdkUtils.d(TAG, "onSDKWebViewProcess, sdkWebViewProcess = " + sdkWebViewProcess);
            }

            @Override
            public void onRemoteMessage(String param1, String param2) {
                UniSdkUtils.d(TAG, "onRemoteMessage, param1 = " + param1 + ", param2 = " + param2);
            }

            @Override
            public void onSessionUpdate(String token, User user) {
                // Every session update, not only the first, overwrites UIN and SESSION, so a token
                // refresh after init keeps getLoginSession current.
                UniSdkUtils.d(TAG, "onSessionUpdate, uid = " + user.getUserId() + ", session = " + token);
                setPropStr("UIN", user.getUserId() + "");
                setPropStr("SESSION", token);
                // The isInit guard makes finishInit(0) fire once; later updates only refresh the
                // stored properties.
                if (!isInit) {
                    isInit = true;
                    initListener.finishInit(0);
                }
            }

            @Override
            public void onSessionError(LCDError lcdError) {
                UniSdkUtils.d(TAG, "onSessionError, msg = " + lcdError.getErrorMessage());
                // An error after a successful init is only logged. Before init it reports
                // finishInit(1) and leaves isInit false, so login keeps answering 10.
                if (!isInit) {
                    hasInit = false;
                    initListener.finishInit(1);
                }
            }
        });
    }

    /**
     * Login shows no UI because init has already stored the session: it marks LOGIN_STAT and
     * reports 0. Before init it reports 10 and leaves LOGIN_STAT alone.
     */
    @Override
    public void login(){
        UniSdkUtils.d(TAG, "login...");
        if (!isInit) {
            UniSdkUtils.d(TAG, "dena未初始化");
            loginDone(10);
            return;
        }

        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public void logout(){

    }

    @Override
    public void openManager() {

    }

    /**
     * Returns the SESSION stored by onSessionUpdate once hasLogin is true, and the literal
     * "not_login" otherwise; getLoginUid returns an empty string in the same case.
     */
    @Override
    public String getLoginSession(){
        if(this.hasLogin()){
            return getPropStr("SESSION");
        }
        else return "not_login";
    }

    @Override
    public String getLoginUid(){
        if(this.hasLogin()){
            return getPropStr("UIN");
        }
        else return "";
    }

    @Override
    public String getChannel(){
        return "dena";
    }

    @Override
    public void upLoadUserInfo() {
    }


    /**
     * Replays purchase recovery after the game confirms login. sendQueryOrder defaults to 1, which
     * makes recoverPurchased report a recovery order on success; 0 reports one only when the
     * balance changed.
     */
    @Override
    protected void gameLoginSuccess() {
        int optVal = getPropInt("sendQueryOrder", 1);
        recoverPurchased(optVal);
    }

    /**
     * Each exit calls checkOrderDone: status 3 with a reason when a precondition fails or the
     * purchase fails, and status 2 after a successful purchase.
     */
    @Override
    public void checkOrder(final OrderInfo order) {
        UniSdkUtils.d(TAG, "checkOrder...");
        if (!isInit) {
            UniSdkUtils.d(TAG, "dena未初始化");
            order.setOrderStatus(3);
            order.setOrderErrReason("dena未初始化");
            checkOrderDone(order);
            return;
        }

        if (order == null) {
            order.setOrderStatus(3);
            order.setOrderErrReason("order is null");
            checkOrderDone(order);
            return;
        }

        // Bundles come only from getAsList, so the game must send extendFunc with methodId
        // getAsList before buying.
        if (bundles == null || bundles.size() < 1) {
            order.setOrderStatus(3);
            order.setOrderErrReason("bundles is empty");
            checkOrderDone(order);
            return;
        }

        // The pid stored under the channel name "dena" wins, and the generic product id is the
        // fallback. For example, sdkPids {"dena":"gem_100"} selects the bundle with SKU gem_100
        // whatever getProductId returns.
        String sku = order.getSdkPids().get(getChannel());
        if (TextUtils.isEmpty(sku)) {
            sku = order.getProductId();
        }
        VCBundle bundle = null;
        // The first bundle with an exactly equal SKU is used, so a later duplicate SKU is never
        // reached.
        for (VCBundle bd : bundles) {
            if (sku.equals(bd.getSKU())) {
                bundle = bd;
                break;
            }
        }

        if (bundle == null) {
            order.setOrderStatus(3);
            order.setOrderErrReason("bundle is null");
            checkOrderDone(order);
            return;
        }

        bundle.purchase((Activity)myCtx, new Wallet.WalletCallback() {
            @Override
            public void onComplete(Wallet wallet, LCDError error) {
                if (error != null) {
                    UniSdkUtils.d(TAG, "pay fail, orderId = " + order.getOrderId());
                    order.setOrderStatus(3);
                    order.setOrderErrReason("pay fail");
                } else {
                    UniSdkUtils.d(TAG, "pay succ, orderId = " + order.getOrderId());
                    // The wallet's transactions replace the stored list, so the next order query
                    // sends these ids.
                    transactions = wallet.getTransactions();
                    order.setOrderStatus(2);
                }
                // Runs on both branches, so the order is always completed from the purchase
                // callback.
                checkOrderDone(order);
            }
        });
    }

    /**
     * Builds the parameters for an order query: store type GOOGLE, the sandbox flag as "1" or "0",
     * and the stored transaction ids as a JSON array string. For example, ids t1 and t2 give
     * transList ["t1","t2"], and with no transactions it is "[]".
     */
    @Override
    public Map<String, String> getJfQueryOrderlMap(OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, "isSandbox = " + isSandbox());
        JSONArray transactionIds = new JSONArray();
        if (transactions != null && transactions.size() > 0) {
            for (Transaction tran : transactions) {
                transactionIds.put(tran.getTransactionId());
            }
        }

        UniSdkUtils.i(TAG, "transList = " + transactionIds.toString());
        Map<String, String> sdkParams = new HashMap<String, String>();
        sdkParams.put("storeType", "GOOGLE");
        sdkParams.put("isSandbox",   isSandbox());
        sdkParams.put("transList",   transactionIds.toString());

        return sdkParams;
    }

    /**
     * Reads the asset lcd.json on each call, decodes it from Base64 when StrUtil reports Base64
     * content, and returns "1" only when its sandbox field is true. A missing file, empty content,
     * bad JSON or missing field all give "0".
     */
    private String isSandbox () {
        boolean isSandbox = false;
        if (myCtx != null) {
            String data = null;
            String configName = "lcd.json";
            InputStream is = null;
            try {
                is = myCtx.getAssets().open(configName, AssetManager.ACCESS_BUFFER);
                if (is != null) {
                    // The content is read in one pass sized by available(). A zero length leaves
                    // data null, and the result is then "0".
                    int length = is.available();
                    if (length > 0) {
                        byte[] buffer = new byte[length];
                        is.read(buffer);
                        data = new String(buffer, "UTF-8");
                    }
                }
                is.close();
            } catch (IOException e) {
                UniSdkUtils.i(TAG, configName + " read exception");
            } finally {
                // Closes the stream when an exception skipped the close inside the try; an error
                // from this second close is ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

            if (!TextUtils.isEmpty(data)) {
                try {
                    if (StrUtil.isBase64(data)) {
                        data = new String(Base64.decode(data, Base64.DEFAULT), "UTF-8");
                    }
                    JSONObject json = new JSONObject(data);
                    // getBoolean throws when "sandbox" is absent or not a boolean. The catch below
                    // absorbs that, so the method falls through to "0".
                    isSandbox = json.getBoolean("sandbox");
                    if (isSandbox)
                        return "1";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "0";
    }

    /**
     * Lifecycle events reach the LCD SDK only when a context exists; as in init, myCtx must be an
     * Activity.
     */
    @Override
    public void sdkOnResume() {
        if (myCtx != null) {
            LCDSDK.resume((Activity) myCtx);
        }
    }

    @Override
    public void sdkOnPause() {
        if (myCtx != null) {
            LCDSDK.pause((Activity) myCtx);
        }
    }


    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getSDKVersion(String channel) {
        return SDK_VERSION;
    }

    /**
     * Links the current LCD guest to an account. Success is reported through loginDone(13), while
     * failure is only logged, so the caller gets no callback on error.
     */
    @Override
    public void guestBind() {
        if (myCtx == null) {
            UniSdkUtils.d(TAG, "myCtx is null");
            return;
        }

        UniSdkUtils.d(TAG, "guestBind");
        LCDSDK.getCurrentUser().linkAccount((Activity) myCtx, new User.LinkAccountCallback() {
            @Override
            public void onComplete(LCDError error) {
                if(error != null) {
                    UniSdkUtils.d(TAG, "guestBind(linkAccount) fail, errorType=" + error.getErrorType() + ", errorCode=" + error.getErrorCode() + ", errorMessage=" + error.getErrorMessage());
                } else{
                    UniSdkUtils.d(TAG, "guestBind(linkAccount) succ");
                    loginDone(13); // 游客绑定的错误码是13
                }
            }
        });
    }

    /**
     * Lets the LCD SDK load another account, stores the new user id as UIN and reports
     * loginDone(0). SESSION is not set here; only onSessionUpdate refreshes it.
     */
    @Override
    public void switchAccount() {
        if (myCtx == null) {
            UniSdkUtils.d(TAG, "myCtx is null");
            return;
        }

        UniSdkUtils.d(TAG, "switchAccount");
        LCDSDK.getCurrentUser().loadAccount((Activity) myCtx, new User.LoadAccountCallback() {
            @Override
            public void onComplete(long newUserId, long prevUserId, LCDError error) {
                if (error != null) {
                    UniSdkUtils.d(TAG, "switchAccount(loadAccount) fail, errorType=" + error.getErrorType() + ", errorCode=" + error.getErrorCode() + ", errorMessage=" + error.getErrorMessage());
                } else {
                    UniSdkUtils.d(TAG, "switchAccount(loadAccount) succ");
                    setPropStr("UIN", newUserId +"");
                    loginDone(0);  // 切换账号要调用登录方法
                }
            }
        });
    }

    /**
     * Dispatches on methodId, and an unknown id does nothing. A missing required key makes
     * getString, getInt or getLong throw; the exception is caught and printed, and no answer is
     * sent.
     */
    @Override
    public void extendFunc(String functionParams) {
        UniSdkUtils.d(TAG, "extendFunc, json = " + functionParams);
        JSONObject json = null;
        try {
            json = new JSONObject(functionParams);
            String methodId = json.getString(METHOD_ID);
            if (TextUtils.isEmpty(methodId)) {
                return;
            }

            if ("getAsList".equals(methodId)) {
                getAsList();
            } else if ("delinkAccount".equals(methodId)) {
                delinkAccount();
            } else if ("unDelinkAccount".equals(methodId)) {
                unDelinkAccount();
            } else if ("linkAccount".equals(methodId)) {
                linkAccount();
            } else if ("loadAccount".equals(methodId)) {
                loadAccount();
            } else if ("recoverPurchased".equals(methodId)) {
                // This path requires sendQueryOrder in the request JSON, unlike gameLoginSuccess,
                // which reads a property that defaults to 1.
                int sendQueryOrder = json.getInt("sendQueryOrder");
                recoverPurchased(sendQueryOrder);
            } else if ("getCurrentBalance".equals(methodId)) {
                getCurrentBalance();
            } else if ("reportEvent".equals(methodId)) {
                String eventCategory = json.getString(EVENT_CATEGORY);
                String eventId = json.getString(EVENT_ID);
                // eventTime must be a JSON number that fits a long, or getLong throws and the
                // event is not reported.
                long eventTime = json.getLong(EVENT_TIME);
                String payload = json.getString(PAY_LOAD);
                String playerState = json.getString(PLAYER_STATE);
                reportEvent(eventCategory, eventId, eventTime, payload, playerState);

            } else if ("setPushToken".equals(methodId)) {
                String pushToken = json.getString(PUSH_TOKEN);
                UniSdkUtils.d(TAG, "pt = " + pushToken);
                // The push token goes only to Adjust; unlike most branches, this one sends nothing
                // back through extendFuncCall.
                Adjust.setPushToken(pushToken, this.myCtx);

            } else if ("getAccessToken".equals(methodId)) {
                getAccessToken();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the bundle list. The cache is replaced only on a non-empty success, so an error or an
     * empty list keeps earlier bundles while answering result false.
     */
    private void getAsList () {
        if (myCtx != null) {
            UniSdkUtils.d(TAG, "getAsList");
            VCBundle.getAsList((Activity) myCtx, new VCBundle.VCBundleCallback() {
                @Override
                public void onComplete(List<VCBundle> lcdBundles, LCDError error) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put(METHOD_ID, "getAsList");
                        if (error != null) {
                            UniSdkUtils.d(TAG, "getAsList error, errorType=" + error.getErrorType() + ", errorCode=" + error.getErrorCode() + ", errorMessage=" + error.getErrorMessage());
                            json.put(RESULT, false);
                        } else {
                            if (lcdBundles == null || lcdBundles.size() < 1) {
                                UniSdkUtils.d(TAG, "LCD bundles is null");
                                json.put(RESULT, false);
                            } else {
                                bundles = lcdBundles;
                                json.put(RESULT, true);
                            }
                        }
                        extendFuncCall(json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Makes the same LCD call as guestBind, but the outcome goes back through extendFuncCall
     * instead of loginDone, and failure is answered too.
     */
    private void linkAccount() {
        if (myCtx != null) {
            UniSdkUtils.d(TAG, "linkAccount");
            LCDSDK.getCurrentUser().linkAccount((Activity) myCtx, new User.LinkAccountCallback() {
                @Override
                public void onComplete(LCDError error) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put(METHOD_ID, "linkAccount");
                        if (error != null) {
                            UniSdkUtils.d(TAG, "linkAccount fail, errorType=" + error.getErrorType() + ", errorCode=" + error.getErrorCode() + ", errorMessage=" + error.getErrorMessage());
                            json.put(RESULT, false);
                        } else {
                            UniSdkUtils.d(TAG, "linkAccount succ");
                            json.put(RESULT, true);
                        }
                        extendFuncCall(json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Works like switchAccount, but answers through extendFuncCall and does not call loginDone;
     * UIN is updated only on success.
     */
    private void loadAccount () {
        if (myCtx != null) {
            UniSdkUtils.d(TAG, "loadAccount");
            LCDSDK.getCurrentUser().loadAccount((Activity) myCtx, new User.LoadAccountCallback() {
                @Override
                public void onComplete(long newUserId, long prevUserId, LCDError error) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put(METHOD_ID, "loadAccount");
                        if (error != null) {
                            UniSdkUtils.d(TAG, "loadAccount fail, errorType=" + error.getErrorType() + ", errorCode=" + error.getErrorCode() + ", errorMessage=" + error.getErrorMessage());
                            json.put(RESULT, false);
                        } else {
                            UniSdkUtils.d(TAG, "loadAccount succ");
                            setPropStr("UIN", newUserId +"");
                            json.put(RESULT, true);
                        }
                        extendFuncCall(json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * On success the LCD SDK reports a new user id, which replaces UIN; prevUserId is not used.
     */
    private void delinkAccount () {
        if (myCtx != null) {
            UniSdkUtils.d(TAG, "delinkAccount");
            LCDSDK.getCurrentUser().delinkAccount((Activity) myCtx, new User.DelinkAccountCallback() {
                @Override
                public void onComplete(long newUserId, long prevUserId, LCDError error) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put(METHOD_ID, "delinkAccount");
                        if (error != null) {
                            UniSdkUtils.d(TAG, "delinkAccount fail, errorType=" + error.getErrorType() + ", errorCode=" + error.getErrorCode() + ", errorMessage=" + error.getErrorMessage());
                            json.put(RESULT, false);
                        } else {
                            UniSdkUtils.d(TAG, "delinkAccount succ");
                            setPropStr("UIN", newUserId +"");
                            json.put(RESULT, true);
                        }
                        extendFuncCall(json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Undoes a delink, using the same callback type and answer shape as delinkAccount, and also
     * replaces UIN on success.
     */
    private void unDelinkAccount () {
        if (myCtx != null) {
            UniSdkUtils.d(TAG, "unDelinkAccount");
            LCDSDK.getCurrentUser().unDelinkAccount((Activity) myCtx, new User.DelinkAccountCallback() {
                @Override
                public void onComplete(long newUserId, long prevUserId, LCDError error) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put(METHOD_ID, "unDelinkAccount");
                        if (error != null) {
                            UniSdkUtils.d(TAG, "unDelinkAccount fail, errorType=" + error.getErrorType() + ", errorCode=" + error.getErrorCode() + ", errorMessage=" + error.getErrorMessage());
                            json.put(RESULT, false);
                        } else {
                            UniSdkUtils.d(TAG, "unDelinkAccount succ");
                            setPropStr("UIN", newUserId +"");
                            json.put(RESULT, true);
                        }
                        extendFuncCall(json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Chains two LCD calls: it first takes a balance snapshot into lastWallet, then asks for
     * recovery and compares the new balance with that snapshot. If the first call fails, the error
     * is only logged and nothing is sent to the game.
     */
    private void recoverPurchased (final int sendQueryOrder) {
        if (myCtx != null) {
            UniSdkUtils.d(TAG, "getCurrentBalance");
            Wallet.getCurrentBalance((Activity) myCtx, new Wallet.WalletCallback() {
                @Override
                public void onComplete(Wallet wallet, LCDError error) {
                    if (error != null) {
                        UniSdkUtils.d(TAG, "getCurrentBalance fail, errorType=" + error.getErrorType() + ", errorCode=" + error.getErrorCode() + ", errorMessage=" + error.getErrorMessage());
                    } else {
                        UniSdkUtils.d(TAG, "getCurrentBalance succ, bln = " + wallet.getBalance());
                        lastWallet = wallet;
                        UniSdkUtils.d(TAG, "recoverPurchased");
                        VCBundle.recoverPurchased((Activity) myCtx, new Wallet.WalletCallback() {
                            @Override
                            public void onComplete(Wallet wallet, LCDError error) {
                                JSONObject json = new JSONObject();
                                try {
                                    json.put(METHOD_ID, "recoverPurchased");
                                    if (error != null) {
                                        UniSdkUtils.d(TAG, "recoverPurchased fail, errorType=" + error.getErrorType() + ", errorCode=" + error.getErrorCode() + ", errorMessage=" + error.getErrorMessage());
                                        json.put(RESULT, false);
                                    } else {
                                        UniSdkUtils.d(TAG, "recoverPurchased succ, bln = " + wallet.getBalance() + ", lastBln = " + lastWallet.getBalance() + ", sendQueryOrder = " + sendQueryOrder);
                                        json.put(RESULT, true);
                                        json.put(BALANCE, wallet.getBalance());
                                        json.put(CURRENCY, wallet.getCurrency());
                                        // A recovery order is reported when sendQueryOrder is 1 or
                                        // the balance moved. With sendQueryOrder 0, balances 100
                                        // before and 150 after still report one, while 100 and 100
                                        // report one only when sendQueryOrder is 1.
                                        if (sendQueryOrder == 1 || lastWallet.getBalance() != wallet.getBalance()) {
                                            // These transactions feed getJfQueryOrderlMap for the
                                            // order query that this recovery order leads to.
                                            transactions = wallet.getTransactions();
                                            // The built order has id "0", status 10 and no
                                            // product; it exists only to pass the channel through
                                            // checkOrderDone.
                                            OrderInfo recoveryOrder = new OrderInfo("");
                                            recoveryOrder.setOrderId("0");
                                            recoveryOrder.setOrderChannel(getChannel());
                                            recoveryOrder.setOrderStatus(10);
                                            checkOrderDone(recoveryOrder);
                                        }
                                    }

                                    // The recoverPurchased answer is sent on both branches, after
                                    // checkOrderDone when a recovery order was reported.
                                    extendFuncCall(json.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * A read-only query that answers with balance and currency; it updates neither lastWallet nor
     * transactions.
     */
    private void getCurrentBalance () {
        if (myCtx != null) {
            UniSdkUtils.d(TAG, "getCurrentBalance");
            Wallet.getCurrentBalance((Activity) myCtx, new Wallet.WalletCallback() {
                @Override
                public void onComplete(Wallet wallet, LCDError error) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put(METHOD_ID, "getCurrentBalance");
                        if (error != null) {
                            UniSdkUtils.d(TAG, "getCurrentBalance fail, errorType=" + error.getErrorType() + ", errorCode=" + error.getErrorCode() + ", errorMessage=" + error.getErrorMessage());
                            json.put(RESULT, false);
                        } else {
                            UniSdkUtils.d(TAG, "getCurrentBalance succ");
                            json.put(RESULT, true);
                            json.put(BALANCE, wallet.getBalance());
                            json.put(CURRENCY, wallet.getCurrency());
                        }
                        extendFuncCall(json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Runs synchronously and answers at once, putting an empty string in place of a null token.
     */
    private void getAccessToken () {
        UniSdkUtils.d(TAG, "getAccessToken");

        String accessToken = LCDSDK.getAccessToken();
        JSONObject json = new JSONObject();
        try {
            json.put(METHOD_ID, "getAccessToken");
            json.put(ACCESS_TOKEN, accessToken == null ? "" : accessToken);
            extendFuncCall(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The arguments go to the LCD SDK unchanged, and the outcome comes back only as result true or
     * false.
     */
    private void reportEvent (String eventCategory, String eventId, long eventTime, String payload, String playerState) {
        LCDSDK.reportEvent(eventCategory, eventId, eventTime, payload, playerState, new LCDSDK.ReportEventCallback() {
            @Override
            public void onComplete(LCDError error) {
                JSONObject json = new JSONObject();
                try {
                    json.put(METHOD_ID, "reportEvent");
                    if (error != null) {
                        UniSdkUtils.d(TAG, "reportEvent fail, errorType=" + error.getErrorType() + ", errorCode=" + error.getErrorCode() + ", errorMessage=" + error.getErrorMessage());
                        json.put(RESULT, false);
                    } else {
                        UniSdkUtils.d(TAG, "reportEvent succ");
                        json.put(RESULT, true);
                    }
                    extendFuncCall(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * jsonStr must hold an Adjust event token under "token". An empty string is logged and
     * dropped, and a missing token makes getString throw, so nothing is tracked.
     */
    @Override
    protected void trackCustomEvent(String eventName, String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            UniSdkUtils.d(TAG, "token is null");
            return;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
            String token = json.getString("token");
            AdjustEvent event = new AdjustEvent(token);
            // Only purchase events carry revenue. optDouble gives NaN and optString an empty
            // string when revenue, sku or currency is absent.
            if (EVENT_PURCHASE.equals(eventName)) {
                String sku = json.optString("sku");
                double revenue = json.optDouble("revenue");
                String currency = json.optString("currency");
                UniSdkUtils.d(TAG, "sku = " + sku + ", revenue = " + revenue + ", currency = " + currency);
                event.setRevenue(revenue, currency);
                event.addCallbackParameter("sku", sku);
            }
            Adjust.trackEvent(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the stored DEEP_LINK_WHOLE_URI rather than the intent's data, so it forwards
     * whatever that property holds at this moment.
     */
    @Override
    public void sdkOnNewIntent(Intent intent){
        String url = getPropStr("DEEP_LINK_WHOLE_URI");
        UniSdkUtils.d(TAG, "deeplink url = " + url);
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Adjust.appWillOpenUrl(uri, myCtx.getApplicationContext());
        }
    }

    /**
     * Rank and achievement calls do nothing unless a login SDK is registered under "google"; this
     * class keeps no rank or achievement state of its own.
     */
    @Override
    public void updateRank(String rankId, double score) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            SdkBase googleSdk = loginSdkInstMap.get(GOOGLE);
            googleSdk.updateRank(rankId, score);
        }
    }

    @Override
    public void updateAchievement(String achieveId, int stepNum) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            SdkBase googleSdk = loginSdkInstMap.get(GOOGLE);
            googleSdk.updateAchievement(achieveId, stepNum);
        }
    }

    @Override
    public void displayLeaderboard(String param) {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            SdkBase googleSdk = loginSdkInstMap.get(GOOGLE);
            googleSdk.displayLeaderboard(param);
        }
    }

    @Override
    public void displayAchievement() {
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            SdkBase googleSdk = loginSdkInstMap.get(GOOGLE);
            googleSdk.displayAchievement();
        }
    }

}
