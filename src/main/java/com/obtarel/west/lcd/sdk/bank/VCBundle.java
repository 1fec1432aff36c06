package com.obtarel.west.lcd.sdk.bank;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.billing.BillingManager;
import com.obtarel.west.lcd.sdk.internal.billing.client.BillingException;
import com.obtarel.west.lcd.sdk.internal.billing.client.Inventory;
import com.obtarel.west.lcd.sdk.internal.billing.util.SkuDetails;
import com.obtarel.west.lcd.sdk.internal.common.ApiError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Capabilities;
import com.obtarel.west.lcd.sdk.internal.model.Transaction;
import com.obtarel.west.lcd.sdk.internal.web.RequestSender;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LCD virtual currency bundle for purchase from the Bank.
 */
public class VCBundle {

    private static final String TAG = VCBundle.class.getSimpleName();

    /**
     * price is in the store's currency, or -1 for sandbox bundles. usdPrice always comes from the
     * server inventory.
     */
    private String sku;
    private double price;
    private String priceCode;
    private String displayPrice;
    private String detail;
    private String title;
    private double usdPrice;
    private String currency;
    private int value;
    /**
     * Last list built in full, shared by all callers. When a later fetch or store setup fails,
     * this list is returned instead of the error.
     */
    private static List<VCBundle> cachedBundles = null;

    private VCBundle(String sku, String title, double price, String priceCode, String displayPrice, String detail, double usdPrice, String currency, int value) {
        super();
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceCode = priceCode;
        this.displayPrice = displayPrice;
        this.detail = detail;
        this.usdPrice = usdPrice;
        this.currency = currency;
        this.value = value;
    }

    /**
     * The unique identifier for this bundle (SKU).
     *
     * @return the unique identifier for this bundle
     */
    public String getSKU() {
        return sku;
    }

    /**
     * The marketing title for this bundle.
     * <p>
     * NOTE: This value is only returned when accessing this property from a {@link VCBundle} instance
     * returned from {@code VCBundle.getAsList}
     *
     * @return the marketing title for this bundle
     */
    public String getTitle() {
        return title;
    }

    /**
     * The price for this bundle, in the store's currency, using the decimal part as the least minor
     * unit, for USD $5.99 the amount would be "5.99" as a double.
     * <p>
     * NOTE: This value is only returned when accessing this property from a VCBundle instance
     * returned from {@code VCBundle.getAsList()}.
     *
     * @return the bundle's price
     */
    public double getPrice() {
        return price;
    }

    /**
     * The ISO 4217 price code for this bundle's {@code price} property, for USD it would "USD".
     * <p>
     * NOTE: This value is only returned when accessing this property from a VCBundle instance
     * returned from {@code VCBundle.getAsList()}.
     *
     * @return the ISO 4217 price code for this bundle's {@code price} property
     */
    public String getPriceCode() {
        return priceCode;
    }

    /**
     * The price and price code for this bundle formatted in the current locale.
     * <p>
     * The display price respects the default locale of the device.
     * <p>
     * NOTE: This value is only returned when accessing this property from a VCBundle instance
     * returned from {@code VCBundle.getAsList()}.
     *
     * @return the price and price code for this bundle formatted in the current locale
     */
    public String getDisplayPrice() {
        return displayPrice;
    }

    /**
     * The price for this bundle expressed in US dollars.
     * <p>
     * NOTE: This value is only returned when accessing this property from a VCBundle instance
     * returned from {@code VCBundle.getAsList()}.
     *
     * @return the price for this bundle expressed in US dollars
     */
    public double getUsdPrice() {
        return usdPrice;
    }

    /**
     * The detail description for this bundle.
     * <p>
     * NOTE: This value is only returned when accessing this property from a VCBundle instance
     * returned from {@code VCBundle.getAsList()}.
     *
     * @return the detail description for this bundle
     */
    public String getDetail() {
        return detail;
    }

    /**
     * The ISO 4217 currency code for this bundle's {@code value} property, for USD it would "USD".
     * <p>
     * NOTE: This value is only returned when accessing this property from a {@link VCBundle} instance
     * returned from {@code VCBundle.getAsList()}.
     *
     * @return the ISO 4217 currency code for this bundle's {@code value} property
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * The amount of virtual currency included in this bundle.
     * <p>
     * NOTE: This value is only returned when accessing this property from a {@link VCBundle} instance
     * returned from {@code VCBundle.getAsList()}.
     *
     * @return the amount of virtual currency included in this bundle
     */
    public int getValue() {
        return value;
    }

    /**
     * Get the list of currently available bundles.
     *
     * @param activity the currently running activity from your game
     * @param callback callback that handles response or error
     */
    public static void getAsList(Activity activity, VCBundleCallback callback) {

        // Fetches the server inventory. GetInventoryCallback then builds the bundles directly in
        // sandbox, or through the Google billing store.
        RequestSender.sendRequest(
                activity,
                RequestSender.HttpMethod.GET,
                "/bank/inventory",
                null,
                null,
                new GetInventoryCallback(activity, callback));
    }

    /**
     * Use the {@code purchase} method to purchase a {@link VCBundle} object.
     * <p>
     * Use this method to purchase a {@link VCBundle}.
     *
     * @param activity the currently running activity from your game
     * @param callback callback that handles response or error
     */
    public void purchase(Activity activity, final Wallet.WalletCallback callback) {
        // Throws on a null or finishing activity. displayPrice is not sent to the purchase web
        // view.
        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }

        try {
            JSONObject paramsJson = new JSONObject();
            paramsJson.put("sku", sku);
            paramsJson.put("title", title);
            paramsJson.put("price", price);
            paramsJson.put("priceCode", priceCode);
            paramsJson.put("detail", detail);
            paramsJson.put("usdPrice", usdPrice);
            paramsJson.put("currency", currency);
            paramsJson.put("value", value);
            // Needs LCDSDK.init to have finished, since getInstance is dereferenced without a null
            // check.
            SdkWebViewManager.getInstance().startWebView(
                    activity,
                    SdkWebViewManager.WebViewAction.PURCHASE,
                    paramsJson,
                    new Wallet.BalanceResponseHandler(callback));
        } catch (JSONException e) {
            Logger.error(TAG, "purchase: this=" + this.toString());
            LCDError apiError = new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
            if (callback != null) {
                callback.onComplete(null, apiError);
            }
        }
    }

    @Override
    public String toString() {
        return "VCBundle [sku=" + sku + ", title=" + title + ", price=" + price + ", priceCode=" + priceCode + ", detail=" + detail + ", usdPrice="
                + usdPrice + ", currency=" + currency + ", value=" + value + "]";
    }

    /**
     * Used after a balance refresh that follows a failed recovery. A network error or 500 from the
     * refresh is reported as is. Otherwise an original 409 counts as success, and any other
     * original error is passed on. Both the stored error and callback must be non-null.
     */
    private static class WalletCallbackWrapper implements Wallet.WalletCallback {
        private final Wallet.WalletCallback callback;
        private final LCDError error;

        public WalletCallbackWrapper(LCDError error, Wallet.WalletCallback callback) {
            this.callback = callback;
            this.error = error;
        }

        @Override
        public void onComplete(Wallet wallet, LCDError error) {
            if (error != null &&
                    (error.getErrorType() == LCDError.ErrorType.NETWORK_ERROR
                            || error.getErrorCode() == 500)) {
                callback.onComplete(wallet, error);
            } else if (this.error.getErrorCode() == 409) { // 409 is special CONFLICT case
                callback.onComplete(wallet, null);
            } else {
                callback.onComplete(wallet, this.error);
            }
        }
    }

    private static class GetInventoryCallback implements SdkWebViewManager.ResultCallback {
        private Activity activity;
        private VCBundleCallback callback;

        public GetInventoryCallback(Activity activity, VCBundleCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onSuccess(JSONObject json) {
            Logger.debug(TAG, "payload : " + json.toString());
            try {
                // A missing "items" array throws JSONException and is reported as LCD_ERROR 500.
                JSONArray bundlesJson = json.getJSONArray("items");
                // Sandbox skips the store query. Title and priceCode are null, price is -1, detail
                // is empty, and the display price is formatted from usdPrice in USD.
                if (Capabilities.isSandbox()) {
                    List<VCBundle> bundleList = new ArrayList<VCBundle>();
                    for (int i = 0; i < bundlesJson.length(); i++) {
                        JSONObject bundleJson = bundlesJson.getJSONObject(i);
                        VCBundle bundle = new VCBundle(
                                bundleJson.getString("sku"),
                                null,
                                -1,
                                null,
                                formatPrice("USD", bundleJson.getDouble("usdPrice")),
                                "",
                                bundleJson.getDouble("usdPrice"),
                                bundleJson.getString("currency"),
                                bundleJson.getInt("value"));
                        bundleList.add(bundle);
                    }
                    cachedBundles = bundleList;
                    if (callback != null) {
                        callback.onComplete(bundleList, null);
                    }
                } else if (Capabilities.getStoreType() == StoreAccount.StoreType.GOOGLE) {
                    BillingManager.setup(activity, new StoreProductsListener(bundlesJson, callback));
                } else {
                    String errorMsg = "'getAsList' for store type " + Capabilities.getStoreType() + " is unsupported";
                    Logger.error(TAG, errorMsg);
                    if (callback != null) {
                        callback.onComplete(null, new ApiError(LCDError.ErrorType.LCD_ERROR, 404, errorMsg));
                    }
                }
            } catch (JSONException e) {
                Logger.errorWithCause(TAG, e.getMessage(), e);
                LCDError apiError = new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
                if (callback != null) {
                    callback.onComplete(null, apiError);
                }
            }
        }

        @Override
        public void onFailure(LCDError error) {
            if (callback != null) {
                // With a cached list, the failure is only logged and the callback gets the cache
                // with no error. Without one, it gets null bundles and the error.
                if (cachedBundles != null) {
                    Logger.error(TAG, error.toString());
                    callback.onComplete(cachedBundles, null);
                } else {
                    callback.onComplete(cachedBundles, error);
                }
            }
        }
    }

    /**
     * register iap bundles info to list
     */
    private static class StoreProductsListener implements BillingManager.SetupCallback {

        private JSONArray skuArray;
        private VCBundleCallback callback;

        public StoreProductsListener(JSONArray skuArray, VCBundleCallback callback) {
            this.skuArray = skuArray;
            this.callback = callback;
        }

        @Override
        public void onError(LCDError error) {
            if (callback != null) {
                if (cachedBundles != null) {
                    Logger.error(TAG, error.toString());
                    callback.onComplete(cachedBundles, null);
                } else {
                    callback.onComplete(cachedBundles, error);
                }
            }
        }

        @Override
        public void onReady(BillingManager billingManager) {
            try {
                // Bundles the store has no details for are left out of the result, so the list can
                // be shorter than the server inventory.
                Inventory inventory = billingManager.queryInventory(true, skusFromJSONBundles(skuArray));
                List<VCBundle> bundleList = new ArrayList<VCBundle>();
                for (int i = 0; i < skuArray.length(); i++) {
                    JSONObject bundleJson = skuArray.getJSONObject(i);
                    String sku = bundleJson.getString("sku");
                    SkuDetails sd = inventory.getSkuDetails(sku);
                    if (sd != null) {
                        double bundlePrice = bundleJson.getDouble("usdPrice");
                        String currencyCode = "USD";
                        // Example: priceMicros "5990000" gives 5.99, and "1234567" gives 1.234567,
                        // rounded up to 1.24. Without micros, the USD price and code are kept.
                        if (sd.getPriceMicros() != null && !sd.getPriceMicros().isEmpty()) {
                            String priceMicro = sd.getPriceMicros();
                            // update to price in local currency for display purposes
                            bundlePrice = new BigDecimal(priceMicro).movePointLeft(6)
                                    .setScale(2, BigDecimal.ROUND_CEILING)
                                    .doubleValue();
                            currencyCode = sd.getPriceCurrencyCode();
                        }
                        VCBundle bundle = new VCBundle(sku,
                                sd.getTitle(),
                                bundlePrice,
                                currencyCode,
                                formatPrice(currencyCode, bundlePrice),
                                sd.getDescription(),
                                bundleJson.getDouble("usdPrice"),
                                bundleJson.getString("currency"),
                                bundleJson.getInt("value"));
                        bundleList.add(bundle);
                    }
                }
                // The cache is replaced only when every bundle has been built without a JSON or
                // billing error.
                cachedBundles = bundleList;
                if (callback != null) {
                    callback.onComplete(bundleList, null);
                }
            } catch (JSONException e) {
                Logger.errorWithCause(TAG, e.getMessage(), e);
                LCDError apiError = new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
                if (callback != null) {
                    callback.onComplete(null, apiError);
                }
            } catch (BillingException e) {
                Logger.errorWithCause(TAG, e.getMessage(), e);
                // The error code is the billing result's response code rather than 500.
                LCDError apiError = new ApiError(LCDError.ErrorType.LCD_ERROR, e.getResult().getResponse(), e.getResult().getMessage());
                if (callback != null) {
                    callback.onComplete(null, apiError);
                }
            }
        }
    }

    /**
     * Throws on a null or finishing activity. The result is handled by RecoverPurchasedCallback.
     */
    public static void recoverPurchased(Activity activity, Wallet.WalletCallback callback) {
        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }
        SdkWebViewManager.getInstance().startWebView(
                activity,
                SdkWebViewManager.WebViewAction.RECOVER_PURCHASED,
                null,
                new RecoverPurchasedCallback(activity, callback));
    }

    private static class RecoverPurchasedCallback implements SdkWebViewManager.ResultCallback {

        private Wallet.WalletCallback callback;
        private Activity activity;

        public RecoverPurchasedCallback(Activity activity, Wallet.WalletCallback callback) {
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        public void onSuccess(JSONObject json) {
            // Without a callback nothing else happens, and the wallet is not refreshed or cached.
            if (callback == null) {
                Logger.warn(TAG, "recoverPurchased.onSuccess: called without a callback!");
                return;
            }
            // No data back: an existing cached wallet is returned, otherwise the balance is
            // fetched.
            if (json == null) {
                Logger.warn(TAG, "recoverPurchased.onSuccess: called without json data");
                if (Wallet.getCachedWallet() == null) {
                    // let's pre-populate the wallet
                    Wallet.getCurrentBalance(activity, callback);
                } else {
                    callback.onComplete(Wallet.getCachedWallet(), null);
                }
            } else {
                Logger.debug(TAG, "recoverPurchased.onSuccess: json=" + json.toString());
                List<Transaction> transactions = new ArrayList<Transaction>();
                // A missing "transactions" array leaves this empty array, so the wallet is still
                // built. A missing balance or currency instead reports 500 with the cached wallet.
                JSONArray transactionArray = new JSONArray();
                try {
                    transactionArray = json.getJSONArray("transactions");
                } catch (JSONException ignore) {
                    Logger.debug(TAG, "recoverPurchased.onSuccess: called without transaction data");
                }
                try {
                    for (int i = 0; i < transactionArray.length(); i++) {
                        JSONObject transaction = transactionArray.getJSONObject(i);
                        transactions.add(new Transaction(transaction));
                    }
                    Wallet wallet = new Wallet(
                            json.getInt("balance"),
                            json.getString("currency"),
                            transactions);
                    // The wallet is cached before the callback, so the callback sees the new
                    // wallet through getCachedWallet.
                    Wallet.cacheWallet(wallet);
                    callback.onComplete(wallet, null);
                } catch (JSONException e) {
                    Logger.errorWithCause(VCBundle.TAG, e.getMessage(), e);
                    LCDError apiError = new ApiError(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
                    callback.onComplete(Wallet.getCachedWallet(), apiError);
                }
            }
        }

        @Override
        public void onFailure(LCDError error) {
            Logger.error(TAG, "recoverPurchased.onFailure: error=" + error.toString());
            if (callback == null) {
                Logger.warn(TAG, "recoverPurchased.onFailure: called without a callback!");
                return;
            }
            // Network errors and 500s return the cached wallet, which may be null, with the error
            // and no refresh.
            if (error.getErrorCode() == 500 || error.getErrorType() == LCDError.ErrorType.NETWORK_ERROR) {
                callback.onComplete(Wallet.getCachedWallet(), error);
            } else {
                // With no cached wallet, the balance is fetched first, and WalletCallbackWrapper
                // then decides which error to report.
                if (Wallet.getCachedWallet() == null) {
                    // let's pre-populate the wallet then report the original error
                    Wallet.getCurrentBalance(activity, new WalletCallbackWrapper(error, callback));
                } else if (error.getErrorCode() == 409) { // CONFLICT error
                    callback.onComplete(Wallet.getCachedWallet(), null);
                } else {
                    Wallet.getCurrentBalance(activity, new WalletCallbackWrapper(error, callback));
                }
            }
        }
    }

    /**
     * Stops at the first entry that is not an object or has no "sku", and returns the SKUs
     * gathered up to that point. Every entry is then logged, up to the first one that is not an
     * object.
     */
    private static List<String> skusFromJSONBundles(JSONArray json) {
        List<String> bundleSkusList = new ArrayList<String>();
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject bundleJson = json.getJSONObject(i);
                bundleSkusList.add(bundleJson.getString("sku"));
            }
        } catch (JSONException e) {
            Logger.errorWithCause(TAG, "skusFromJSONBundles: error processing bundles", e);
            try {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject bundleJson = json.getJSONObject(i);
                    Logger.error(TAG, "skusFromJSONBundles: -> " + bundleJson.toString());
                }
            } catch (JSONException ee) {
                Logger.errorWithCause(TAG, "skusFromJSONBundles: double exception, really broken bundles data", ee);
            }
        }
        return bundleSkusList;
    }

    private static String formatPrice(String currencyCode, double price) {
        // Fallback when the code is not a known ISO 4217 currency, for example "XYZ5.99".
        String formattedPrice = currencyCode + price;
        try {
            Currency currency = Currency.getInstance(currencyCode);
            // The device locale decides symbol placement and separators, while the currency
            // decides the symbol.
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(currency);
            // Digits follow the currency, for example 2 for USD (5.99) and 0 for JPY.
            format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            formattedPrice = format.format(price);
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "Error creating display price: currencyCode=" + currencyCode + " price=" + price
                    + " e=" + e.toString());
        }
        return formattedPrice;
    }

    /**
     * Invoked when get a bundle list.
     */
    public interface VCBundleCallback {
        /**
         * Called when the operation is complete with an optional error object. Returns a list of VCBundles
         *
         * @param bundles an array of bundles or null
         * @param error   LCDError or null
         */
        public void onComplete(List<VCBundle> bundles, LCDError error);
    }

}
