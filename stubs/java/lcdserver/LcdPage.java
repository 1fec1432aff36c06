package lcdserver;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.west.lcd.sdk.internal.model.SessionManager;
import com.obtarel.west.lcd.sdk.internal.web.SdkWebViewManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the script of the LCD server's pages. The SDK's WebView runs no script here, so a
 * page is played by sending the lcd:// calls it would send to that WebView's client, from a view
 * that stands for the page: its URL is the page's, and the client's javascript replies
 * (respondToWeb) reach the page's next step.
 */
public class LcdPage {
    private static final Pattern REPLY = Pattern.compile("^javascript:respondToWeb\\(\"([^\"]*)\", (-?\\d+), (.*)\\);$",
            Pattern.DOTALL);

    /** A step of the page's script that waits for the answer to one of its calls. */
    public interface Reply {
        void on(int code, JSONObject result) throws JSONException;
    }

    private final WebViewClient client;
    private final Uri uri;
    private final ScriptView view;
    private final Map<String, Reply> pending = new HashMap<String, Reply>();
    private final List<String> replies = new ArrayList<String>();
    private int nextId = 0;

    public LcdPage(WebView sdkView, String pageUrl) {
        client = sdkView.getWebViewClient();
        uri = Uri.parse(pageUrl);
        view = new ScriptView(sdkView, pageUrl);
    }

    /** The page the SDK's WebView has just loaded. */
    public static LcdPage current() {
        WebView sdkView = SdkWebViewManager.getInstance().getWebView();
        return new LcdPage(sdkView, sdkView.getUrl());
    }

    /** Every javascript call the SDK made to this page, in order. */
    public List<String> replies() {
        return replies;
    }

    public void send(String lcdUrl) {
        client.shouldOverrideUrlLoading(view, lcdUrl);
    }

    /** Calls an SDK method; reply hears the answer. data is encoded twice, as the SDK decodes it twice. */
    public void call(String method, JSONObject data, Reply reply) {
        String id = String.valueOf(++nextId);
        if (reply != null) {
            pending.put(id, reply);
        }
        send("lcd://" + method + "/" + id + (data == null ? "" : "?data=" + Uri.encode(Uri.encode(data.toString()))));
    }

    /**
     * Runs the page's script against the server: what the page does for its action.
     */
    public void play(final LcdServer server) throws JSONException {
        final String token = SessionManager.getAccessToken();
        String action = uri.getPath().startsWith("/invitation/") ? "invitation" : uri.getQueryParameter("action");
        if ("createSession".equals(action)) {
            call("getCapabilities", null, (code, caps) -> {
                JSONObject store = new JSONObject().put("storeType", server.storeType())
                        .put("googleClientId", server.googleClientId()).put("googleSenderId", "0");
                call("setStoreType", store, (code2, caps2) -> {
                    String device = caps2.optString("advertisingId", caps2.optString("bundleId"));
                    close(server.createSession(device));
                });
            });
        } else if ("linkAccount".equals(action) || "loadAccount".equals(action)) {
            call("showWebView", null, null);
            final JSONObject session;
            try {
                session = "linkAccount".equals(action) ? server.linkAccount(token) : server.loadAccount(token);
            } catch (JSONException e) {
                close(error("lcd", 404, e.getMessage()));
                return;
            }
            call("saveSessionResponse", session, (code, saved) -> close(new JSONObject()
                    .put("newUserId", session.getLong("newUserId")).put("oldUserId", session.getLong("oldUserId"))));
        } else if ("purchase".equals(action)) {
            call("getCapabilities", null, (code, caps) -> call("getRequestParameter", null, (code2, params) -> {
                call("showWebView", null, null);
                String sku = params.getString("sku");
                if (withoutStore(caps)) {
                    close(server.credit(token, sku, "sandbox-" + UUID.randomUUID(), "sandbox"));
                    return;
                }
                call("purchase", new JSONObject().put("sku", sku), (code3, result) -> {
                    if (code3 != 200) {
                        String type = code3 == 1 || code3 == -1005 ? "cancel" : "lcd";
                        close(error(type, code3, result.optString("error")));
                        return;
                    }
                    JSONObject receipt = new JSONObject(result.getString("receipt"));
                    String orderId = new JSONObject(receipt.getString("data")).getString("orderId");
                    final JSONObject wallet = server.credit(token, sku, orderId, "google");
                    call("consume", skus(Collections.singletonList(sku)), (code4, consumed) -> close(wallet));
                });
            }));
        } else if ("recoverPurchased".equals(action)) {
            call("getCapabilities", null, (code, caps) -> {
                if (withoutStore(caps)) {
                    close(server.wallet(token));
                    return;
                }
                call("getPendingReceipt", skus(server.skus()), (code2, receipts) -> {
                    JSONObject wallet = server.wallet(token);
                    JSONArray transactions = new JSONArray();
                    List<String> owned = new ArrayList<String>();
                    for (Iterator<String> it = receipts.keys(); it.hasNext(); ) {
                        String sku = it.next();
                        JSONObject data = new JSONObject(new JSONObject(receipts.getString(sku)).getString("data"));
                        wallet = server.credit(token, sku, data.getString("orderId"), "google");
                        JSONArray credited = wallet.getJSONArray("transactions");
                        for (int i = 0; i < credited.length(); i++) {
                            transactions.put(credited.get(i));
                        }
                        owned.add(sku);
                    }
                    final JSONObject result = wallet.put("transactions", transactions);
                    if (owned.isEmpty()) {
                        close(result);
                    } else {
                        call("consume", skus(owned), (code3, consumed) -> close(result));
                    }
                });
            });
        } else if ("invitation".equals(action)) {
            if (!server.isSession(token)) {
                close(error("lcd", 401, "Unknown access token"));
                return;
            }
            call("showWebView", null, null);
            close(new JSONObject());
        }
    }

    /** Closes the page with its result; null closes it with no data. */
    public void close(JSONObject result) {
        call("closeWebView", result, null);
    }

    /** Sandbox, or a store other than Google: purchases need no store. */
    private static boolean withoutStore(JSONObject caps) throws JSONException {
        return caps.getBoolean("sandbox") || !"GOOGLE".equals(caps.optString("storeType"));
    }

    private static JSONObject skus(Collection<String> skus) throws JSONException {
        return new JSONObject().put("skus", new JSONArray(skus));
    }

    private static JSONObject error(String type, int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("type", type).put("code", code).put("message", message));
    }

    private void respond(String javascript) {
        replies.add(javascript);
        Matcher matcher = REPLY.matcher(javascript);
        if (!matcher.matches()) {
            return;
        }
        Reply reply = pending.remove(matcher.group(1));
        if (reply != null) {
            try {
                reply.on(Integer.parseInt(matcher.group(2)), new JSONObject(matcher.group(3)));
            } catch (JSONException e) {
                throw new IllegalStateException("The page's script failed: " + e.getMessage(), e);
            }
        }
    }

    /** The view the page's calls come from: the page's URL, and the SDK's replies to its script. */
    private final class ScriptView extends WebView {
        private final String pageUrl;

        ScriptView(WebView sdkView, String pageUrl) {
            super(sdkView.getContext());
            this.pageUrl = pageUrl;
        }

        /**
         * Unlike Android's WebView, whose getUrl reports the page it currently shows, this always
         * gives the URL fixed at construction, because loadUrl below never navigates.
         */
        @Override
        public String getUrl() {
            return pageUrl;
        }

        /**
         * Unlike Android's WebView, which would run a javascript: URL inside the loaded page, this
         * loads and runs nothing. Every URL is handed to respond, which records it and, if it
         * matches a respondToWeb reply, runs the step waiting on that id.
         */
        @Override
        public void loadUrl(String url) {
            respond(url);
        }
    }
}
