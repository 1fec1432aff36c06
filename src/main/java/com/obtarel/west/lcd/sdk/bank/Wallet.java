/*
 * Fetches the user's virtual currency balance with a GET to "/bank/balance", builds a Wallet from
 * the JSON reply and reports it through a WalletCallback. getCurrentBalance gives a
 * BalanceResponseHandler to RequestSender, and the reply arrives later in onSuccess or onFailure.
 * On success the handler reads the optional transactions, the balance and the currency, then
 * stores a copy in the static cachedWallet before calling back with no error. On a parse error or
 * a failed request, the callback gets cachedWallet together with the error, and that is null until
 * a reply has been parsed.
 */
package com.obtarel.west.lcd.sdk.bank;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.common.ApiError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.model.Transaction;
import com.obtarel.west.lcd.sdk.internal.web.RequestSender;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates details about a user's virtual currency wallet
 */

public class Wallet {
    private static final String TAG = Wallet.class.getSimpleName();
    private int balance;
    private String currency;
    private List<Transaction> transactions;
    /**
     * Shared by every request in the process and written only by cacheWallet, so the failure paths
     * return whatever the last successful reply stored.
     */
    private static Wallet cachedWallet;

    /**
     * Callback interface for all bank related API requests
     */
    public static interface WalletCallback {
        /**
         * Callback for a bank related API request
         *
         * @param wallet The user's wallet details
         * @param error  null if the request was successful
         */
        void onComplete(Wallet wallet, LCDError error);
    }

    private Wallet() {
        // request via factory methods only
    }

    /**
     * Package-private so that only this package builds wallets; the transaction list reference is
     * kept as given.
     */
    Wallet(int balance, String currency, List<Transaction> transactions) {
        this();
        this.balance = balance;
        this.currency = currency;
        this.transactions = transactions;
    }

    /**
     * @return the user's currency balance
     */
    public int getBalance() {
        return balance;
    }

    /**
     * @return the currency type
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * @return the user's transactions
     */
    public List<Transaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<Transaction> transactions)
    {
        this.transactions = transactions;
    }

    /**
     * Sends no body and no query parameters and returns at once; the outcome reaches the callback
     * only through the handler.
     */
    public static void getCurrentBalance(Activity activity, WalletCallback callback) {
        BalanceResponseHandler responseHandler = new BalanceResponseHandler(callback);
        RequestSender.HttpMethod method = RequestSender.HttpMethod.GET;
        String endPoint = "/bank/balance";
        JSONObject json = null;
        JSONObject query = null;

        RequestSender.sendRequest(activity, method, endPoint, json, query, responseHandler);
    }

    static Wallet getCachedWallet() {
        return cachedWallet;
    }

    static void cacheWallet(final Wallet wallet) {
        // The copy keeps balance and currency but gets a new empty list, so a wallet handed back
        // on a later failure never carries transactions.
        cachedWallet = new Wallet(wallet.getBalance(), wallet.getCurrency(), new ArrayList<Transaction>());
    }

    static class BalanceResponseHandler implements SdkWebViewManager.ResultCallback {
        public BalanceResponseHandler(WalletCallback callback) {
            this.callback = callback;
        }

        private WalletCallback callback;

        @Override
        public void onSuccess(JSONObject json) {
            Logger.debug(TAG, "getCurrentBalance.onSuccess: json=" + json.toString());

            if (callback == null) {
                Logger.warn(TAG, "getCurrentBalance.onSuccess: called without a callback!");
                return;
            } else {
                try {
                    List<Transaction> transactions = new ArrayList<Transaction>();

                    // Starts as an empty array so that a reply without a "transactions" key yields
                    // a wallet with zero transactions instead of falling into the outer error
                    // path.
                    JSONArray jsonArray = new JSONArray();
                    try
                    {
                        jsonArray = json.getJSONArray("transactions");
                    } catch (JSONException e) {
                        Logger.debug(TAG, "getCurrentBalance.onSuccess: called without transaction data");
                    }
                    
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getJSONObject throws if an element is not an object, which sends the
                        // whole reply to the outer catch without updating the cache.
                        JSONObject object = jsonArray.getJSONObject(i);
                        Transaction transaction = new Transaction(object);
                        transactions.add(transaction);
                    }
                    // getInt and getString throw JSONException when "balance" or "currency" is
                    // absent, so such a reply never reaches cacheWallet.
                    Wallet wallet = new Wallet(json.getInt("balance"), json.getString("currency"), transactions);

                    //backup the last wallet getCurrentBalance call response to the static cached wallet
                    cacheWallet(wallet);

                    callback.onComplete(wallet, null);
                } catch (JSONException ex) {
                    Logger.errorWithCause(TAG, ex.getMessage(), ex);
                    // A parse failure is turned into an LCD_ERROR with code 500 and the exception
                    // message.
                    ApiError error = new ApiError(LCDError.ErrorType.LCD_ERROR, 500, ex.getMessage());
                    // Hands back the previous cached wallet, which is null if no reply has been
                    // parsed yet, so callers must check the error before using the wallet.
                    callback.onComplete(cachedWallet, error);
                }
            }
        }

        @Override
        public void onFailure(LCDError lcdError) {
            Logger.error(TAG, "getCurrentBalance.onFailure: error=" + lcdError.toString());
            if (callback == null) {
                Logger.warn(TAG, "getCurrentBalance.onFailure: called without a callback!");
            } else {
                // Same fallback as a parse error: the last cached wallet or null, paired with the
                // error that was received.
                callback.onComplete(cachedWallet, lcdError);
            }
        }
    }

}
