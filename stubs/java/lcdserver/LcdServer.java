package lcdserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the LCD platform server. It runs in this process on 127.0.0.1 and keeps users,
 * sessions, balances, an inventory and reported events in memory. Once started, https requests for
 * the four LCD hosts are routed to it and requests for any other https host are refused, so nothing
 * leaves the machine. Its pages are played by LcdPages.
 */
public class LcdServer {
    public static final List<String> HOSTS = Arrays.asList("lcd-sandbox.appspot.com",
            "lcd-sandbox-staging.appspot.com", "lcd-prod.appspot.com", "lcd-prod-staging.appspot.com");

    private static volatile LcdServer current;
    private static boolean routed = false;

    private final HttpServer http;
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    /** The guest account of each device, by advertising id. */
    private final Map<String, Long> devices = new HashMap<String, Long>();
    /** The account each account was delinked from. */
    private final Map<Long, Long> delinkedFrom = new HashMap<Long, Long>();
    private final Map<String, JSONObject> inventory = new LinkedHashMap<String, JSONObject>();
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final List<String> requests = new ArrayList<String>();
    private long nextUserId = 1001;
    private String storeType = "GOOGLE";
    private String googleClientId = "lcd-game.apps.googleusercontent.com";

    private LcdServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /**
     * Starts a server and routes the LCD hosts to it; a server started before is stopped.
     */
    public static synchronized LcdServer start() throws IOException {
        if (current != null) {
            current.http.stop(0);
        }
        current = new LcdServer();
        current.http.start();
        if (!routed) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Router() : null);
            routed = true;
        }
        return current;
    }

    /** Stops answering: requests then fail as on a network without the server. */
    public void stop() {
        http.stop(0);
    }

    public static LcdServer current() {
        return current;
    }

    public synchronized void addBundle(String sku, double usdPrice, String currency, int value) throws JSONException {
        JSONObject bundle = new JSONObject();
        bundle.put("sku", sku);
        bundle.put("usdPrice", usdPrice);
        bundle.put("currency", currency);
        bundle.put("value", value);
        inventory.put(sku, bundle);
    }

    /** The store type and Google client id the pages hand to the SDK. */
    public synchronized void setStore(String storeType, String googleClientId) {
        this.storeType = storeType;
        this.googleClientId = googleClientId;
    }

    /** Every request served, as "METHOD /path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<JSONObject>(events);
    }

    public synchronized int balance(long userId) {
        return accounts.get(userId).balance;
    }

    /** Ends every session, as their expiry would. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    // ---- what the pages do on the server side ----

    synchronized String storeType() {
        return storeType;
    }

    synchronized String googleClientId() {
        return googleClientId;
    }

    synchronized List<String> skus() {
        return new ArrayList<String>(inventory.keySet());
    }

    synchronized boolean isSession(String token) {
        return sessions.containsKey(token);
    }

    /** A new session for the device's guest account, made on first sight of the device. */
    synchronized JSONObject createSession(String advertisingId) throws JSONException {
        Long userId = devices.get(advertisingId);
        if (userId == null) {
            userId = newAccount().userId;
            devices.put(advertisingId, userId);
        }
        JSONObject session = openSession(accounts.get(userId), advertisingId);
        session.put("newSession", true);
        return session;
    }

    synchronized JSONObject linkAccount(String token) throws JSONException {
        Session session = session(token);
        session.account.linked = true;
        return switchResult(session, session.account);
    }

    /** Switches the session to another account of the device that was linked, if there is one. */
    synchronized JSONObject loadAccount(String token) throws JSONException {
        Session session = session(token);
        for (Account account : accounts.values()) {
            if (account.linked && account != session.account) {
                return switchResult(session, account);
            }
        }
        throw new JSONException("No linked account to load");
    }

    /** Credits a bundle to the session's account, once for each order, and returns the wallet. */
    synchronized JSONObject credit(String token, String sku, String orderId, String service) throws JSONException {
        Account account = session(token).account;
        JSONObject bundle = inventory.get(sku);
        if (bundle == null) {
            throw new JSONException("Unknown sku " + sku);
        }
        JSONArray transactions = new JSONArray();
        if (!account.orders.contains(orderId)) {
            account.orders.add(orderId);
            account.balance += bundle.getInt("value");
            JSONObject transaction = new JSONObject();
            transaction.put("display_name", sku);
            transaction.put("vcur", bundle.getString("currency"));
            transaction.put("vcur_amt", bundle.getInt("value"));
            transaction.put("sku", sku);
            transaction.put("order_timestamp", System.currentTimeMillis());
            transaction.put("cur", "USD");
            transaction.put("cur_amt", bundle.getDouble("usdPrice"));
            transaction.put("amt_usd", bundle.getDouble("usdPrice"));
            transaction.put("transaction_id", orderId);
            transaction.put("vcur_new_balance", account.balance);
            transaction.put("service", service);
            transactions.put(transaction);
        }
        return wallet(account).put("transactions", transactions);
    }

    synchronized JSONObject wallet(String token) throws JSONException {
        return wallet(session(token).account).put("transactions", new JSONArray());
    }

    // ---- the API ----

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        JSONObject answer;
        synchronized (this) {
            requests.add(method + " " + path + (query == null ? "" : "?" + query));
            try {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                Session session = sessions.get(authorization == null ? "" : authorization.replaceFirst("^Bearer ", ""));
                if (session == null) {
                    status = 401;
                    answer = error("Unknown access token");
                } else {
                    answer = serve(session, method, path, params(query), new String(body, "UTF-8"));
                    if (answer == null) {
                        status = 404;
                        answer = error("No such resource: " + method + " " + path);
                    }
                }
            } catch (JSONException e) {
                status = 400;
                answer = error(e.getMessage());
            }
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject serve(Session session, String method, String path, Map<String, String> params, String body)
            throws JSONException {
        String[] parts = path.split("/");
        Account account = session.account;
        if ("GET".equals(method) && "/session".equals(path)) {
            return sessionJson(session).put("newSession", false);
        } else if ("POST".equals(method) && parts.length == 4 && "analytics".equals(parts[1])) {
            JSONObject event = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            event.put("category", parts[2]);
            event.put("id", parts[3]);
            event.put("eventType", params.get("eventType"));
            event.put("userId", account.userId);
            events.add(event);
            return new JSONObject();
        } else if ("GET".equals(method) && "/bank/balance".equals(path)) {
            return wallet(account);
        } else if ("GET".equals(method) && "/bank/inventory".equals(path)) {
            return new JSONObject().put("items", new JSONArray(inventory.values()));
        } else if ("GET".equals(method) && parts.length == 5 && "user".equals(parts[1])) {
            if (!String.valueOf(account.userId).equals(parts[3]) || !account.storeUserId().equals(parts[4])) {
                throw new JSONException("The path names another user");
            }
            if ("delink".equals(parts[2])) {
                Account guest = newAccount();
                delinkedFrom.put(guest.userId, account.userId);
                return switchResult(session, guest);
            } else if ("undelink".equals(parts[2]) && delinkedFrom.containsKey(account.userId)) {
                return switchResult(session, accounts.get(delinkedFrom.remove(account.userId)));
            }
            throw new JSONException("Nothing to undo for user " + account.userId);
        } else if ("GET".equals(method) && "/invitation/".equals(path)) {
            String source = params.get("source");
            String url = "https://" + HOSTS.get(0) + "/invitation/" + account.userId + "?source=" + source;
            JSONObject invitation = new JSONObject();
            invitation.put("url", url);
            invitation.put("message", "Play with me! " + url);
            invitation.put("subject", "An invitation from player " + account.userId);
            invitation.put("facebookAppId", "lcd-facebook-app");
            invitation.put("name", "Join player " + account.userId);
            invitation.put("caption", "Invited through " + source);
            invitation.put("picture", "https://" + HOSTS.get(0) + "/invitation/picture.png");
            return invitation;
        }
        return null;
    }

    private Account newAccount() {
        Account account = new Account(nextUserId++);
        accounts.put(account.userId, account);
        return account;
    }

    private Session session(String token) throws JSONException {
        Session session = sessions.get(token);
        if (session == null) {
            throw new JSONException("Unknown access token");
        }
        return session;
    }

    private JSONObject openSession(Account account, String advertisingId) throws JSONException {
        Session session = new Session(account, advertisingId);
        sessions.put(session.token, session);
        return sessionJson(session);
    }

    /** Moves the device to another account with a new session: new and old user ids and the session. */
    private JSONObject switchResult(Session session, Account account) throws JSONException {
        sessions.remove(session.token);
        JSONObject result = openSession(account, session.advertisingId);
        result.put("newUserId", account.userId);
        result.put("oldUserId", session.account.userId);
        return result;
    }

    private JSONObject sessionJson(Session session) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("accessToken", session.token);
        json.put("accessTokenIat", session.issuedAt);
        json.put("accessTokenExp", session.issuedAt + 3600);
        json.put("userId", session.account.userId);
        json.put("developer", false);
        json.put("storeType", storeType);
        json.put("storeUserId", session.account.storeUserId());
        json.put("advertisingId", session.advertisingId);
        json.put("country", JSONObject.NULL);
        return json;
    }

    private static JSONObject wallet(Account account) throws JSONException {
        return new JSONObject().put("balance", account.balance).put("currency", "coin");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static final class Account {
        final long userId;
        int balance = 0;
        boolean linked = false;
        final List<String> orders = new ArrayList<String>();

        Account(long userId) {
            this.userId = userId;
        }

        String storeUserId() {
            return "store-" + userId;
        }
    }

    private static final class Session {
        final String token = UUID.randomUUID().toString();
        final long issuedAt = System.currentTimeMillis() / 1000;
        final Account account;
        final String advertisingId;

        Session(Account account, String advertisingId) {
            this.account = account;
            this.advertisingId = advertisingId;
        }
    }

    /**
     * Sends https requests for the LCD hosts to the running server, over plain http on the loopback,
     * and refuses every other host.
     */
    private static final class Router extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        /**
         * Unlike the platform's https handler, which sends the connection through the given proxy,
         * this ignores the proxy argument. For a listed host it always opens a plain http
         * connection to the loopback server, with the URL's path and query kept.
         */
        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            LcdServer server = current;
            if (server == null || !HOSTS.contains(url.getHost().toLowerCase())) {
                throw new IOException("Connection refused: " + url.getHost() + " is not reachable from here");
            }
            // Android's own HTTP stack carries the request, as it would on a device.
            return new URL("http", "127.0.0.1", server.http.getAddress().getPort(), url.getFile(),
                    new com.android.okhttp.HttpHandler()).openConnection();
        }
    }
}
