// The Hub stand-in (stubs/hub): a small HTTPS server of the Hub's endpoints that the app calls,
// over the data in stubs/hub/data. Tests and runs start it (HubStandIn in src/test); the run maps
// the app's Hub host names to this machine (.ci/prepare-hub.sh, surefire's argLine).
package com.pelnenix.hub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Hub stand-in on 127.0.0.1:443. It answers by path, whichever of the app's Hub hosts is
 * named, and makes the URLs it hands out on the host that was asked:
 * <ul>
 * <li>GET /api/client/event_directory/&lt;app oid&gt;/directory?window=current|past|ordered
 * [&amp;search=][&amp;hidden=true][&amp;preview=true&amp;access_token=][&amp;page=]: a page of the
 * directory, {"events": [...], "links": {"next": url|null, "prev": url|null}}. current and past
 * are in time order, ordered (search) newest first. Past pages count back from the newest events,
 * so "prev" leads to older ones.</li>
 * <li>GET /api/client/event_directory/&lt;app oid&gt;/events/&lt;oid&gt; (a directory entry's
 * directory_info_url) or /client/v3/events/&lt;oid&gt;: {"event": {...}}. A locked event needs
 * its access code as event_secret; a wrong code is refused (403). A device (Udid header) that gave
 * the right code may fetch the event without it afterwards, as the download does (it keeps the
 * secret out of its request); any other request is refused (403).</li>
 * <li>GET /client/v3/events/&lt;oid&gt;/archives/{assets,event_themes,icon_packs}-android-&lt;bucket&gt;.zip,
 * .../archives/database.zip (see {@link HubArchives}) and .../icon-[thumb-]android-&lt;bucket&gt;.png.</li>
 * <li>The event's down-sync: its sync_url and the pages it names (see {@link HubSync}); tests
 * change an event's data with {@link #saveEventRow}, {@link #deleteEventRow} and
 * {@link #resetEventData}.</li>
 * <li>GET /api/client/events/&lt;oid&gt;/theme: the event's theme, as in its assets archive.</li>
 * <li>The accounts, their tokens, the items each user posts, the attendee directory and the
 * notifications (see {@link HubUsers}); tests use {@link #clearUserData}, {@link #goOffline} and
 * {@link #goOnline}.</li>
 * <li>Every request that is not a GET is recorded ({@link #received()}); until an endpoint serves
 * it, it is answered 404.</li>
 * </ul>
 */
public final class Hub {

    /** The password of the key store that .ci/prepare-hub.sh makes. */
    private static final String PASSWORD = "hubstandin";

    private static final Pattern DIRECTORY = Pattern.compile("/api/client/event_directory/([^/]+)/directory");
    private static final Pattern DIRECTORY_EVENT = Pattern.compile("/api/client/event_directory/([^/]+)/events/([^/]+)");
    private static final Pattern EVENT = Pattern.compile("/client/v3/events/([^/]+)");
    private static final Pattern ARCHIVE = Pattern.compile(
            "/client/v3/events/([^/]+)/archives/(?:(database)|(assets|event_themes|icon_packs)-android-([a-z]+))\\.zip");
    private static final Pattern THEME = Pattern.compile("/api/client/events/([^/]+)/theme");
    private static final Pattern ICON = Pattern.compile("/client/v3/events/([^/]+)/icon-(?:thumb-)?android-([a-z]+)\\.png");

    private static HttpsServer server;
    private static String appOid;
    private static int pageSize;
    private static final List<HubEvent> events = new ArrayList<>();
    private static HubArchives archives;
    private static volatile boolean offline;
    private static HubSync sync;

    private static final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    /** "&lt;Udid&gt; &lt;event oid&gt;" of each device that gave a locked event's access code. */
    private static final Set<String> unlocked = ConcurrentHashMap.newKeySet();

    private Hub() {
    }

    /**
     * Reads the data (system property hub.data, default stubs/hub/data) and the key store
     * (hub.keyStore, default target/hub/key.p12) and starts serving; does nothing when already
     * serving.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        File data = new File(System.getProperty("hub.data", "stubs/hub/data"));
        JSONObject json = new JSONObject(read(new File(data, "events.json")));
        appOid = json.getString("app_oid");
        pageSize = json.getInt("page_size");
        Map<String, String> sql = new HashMap<>();
        events.clear();
        JSONArray list = json.getJSONArray("events");
        for (int i = 0; i < list.length(); i++) {
            HubEvent event = new HubEvent(list.getJSONObject(i));
            events.add(event);
            sql.put(event.sql, read(new File(data, "sql/" + event.sql)));
        }
        archives = new HubArchives(read(new File(data, "sql/schema.sql")), sql);
        sync = new HubSync(archives);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("hub.keyStore", "target/hub/key.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD.toCharArray());
        // The JDK's own TLS, not a provider a test framework put first (Conscrypt under Robolectric).
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        loadTlsWithoutConscrypt(ssl);

        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "hub-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        https.createContext("/", Hub::handle);
        https.start();
        server = https;
    }

    /**
     * Under Robolectric, Conscrypt is the first security provider, and the JDK's TLS classes,
     * which read their curve parameters from the first provider when they load, would fail on
     * the first handshake. They are loaded here, with Conscrypt set aside for the moment.
     */
    private static void loadTlsWithoutConscrypt(SSLContext ssl) {
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (provider.getName().startsWith("Conscrypt")) {
                Security.removeProvider(provider.getName());
            }
        }
        try {
            ssl.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (providers[i].getName().startsWith("Conscrypt")) {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
    }

    /**
     * The requests other than GET received so far, oldest first, each with "method", "uri" (path
     * and query) and "body".
     */
    public static List<Map<String, String>> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * Adds a row to a table of the event's data, or changes the given columns of the row with the
     * same "oid", stamped with the time now, so the app's next down-sync brings the change.
     *
     * @param values the row's values by column name, "oid" among them
     */
    public static void saveEventRow(String eventOid, String table, Map<String, String> values) throws Exception {
        sync.saveRow(event(eventOid), table, values);
    }

    /**
     * Deletes the row with the oid from a table of the event's data, logged with the time now,
     * so the app's next down-sync deletes it too.
     */
    public static void deleteEventRow(String eventOid, String table, String oid) throws Exception {
        sync.deleteRow(event(eventOid), table, oid);
    }

    /**
     * Forgets the changes made to the event's data: it is made from its sql files again when next
     * needed, and an app holding older data is offered the whole database at its next down-sync.
     */
    public static void resetEventData(String eventOid) throws Exception {
        sync.reset(event(eventOid));
    }

    private static HubEvent event(String oid) {
        HubEvent event = find(oid);
        if (event == null) {
            throw new IllegalArgumentException("no event " + oid);
        }
        return event;
    }

    /**
     * Makes the stand-in unreachable (every connection is closed unanswered, as when the device
     * is offline) or reachable again.
     */
    public static void goOffline() {
        offline = true;
    }

    public static void goOnline() {
        offline = false;
    }

    /**
     * Forgets the access tokens issued and the items users posted (see {@link HubUsers}).
     */
    public static void clearUserData() {
        HubUsers.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (offline) {
            exchange.close();
            return;
        }
        int status;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
            Matcher m;
            String requestBody = null;
            if (!"GET".equals(exchange.getRequestMethod())) {
                Map<String, String> request = new LinkedHashMap<>();
                request.put("method", exchange.getRequestMethod());
                request.put("uri", exchange.getRequestURI().toString());
                request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                received.add(request);
                requestBody = request.get("body");
            }
            HubUsers.Answer user = HubUsers.answer(exchange.getRequestMethod(), path, query,
                    exchange.getRequestHeaders(), requestBody, base);
            if (user != null) {
                status = user.status;
                body = user.body;
                if (user.location != null) {
                    exchange.getResponseHeaders().set("Location", user.location);
                }
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                status = 404;
                body = error("no such endpoint");
            } else if ((m = THEME.matcher(path)).matches() && find(m.group(1)) != null) {
                status = 200;
                body = bytes(archives.theme(find(m.group(1))));
            } else if ((m = DIRECTORY.matcher(path)).matches() && appOid.equals(m.group(1))) {
                String window = query.get("window");
                if ("current".equals(window) || "past".equals(window) || "ordered".equals(window)) {
                    status = 200;
                    body = bytes(directory(base, path, query, window));
                } else {
                    status = 400;
                    body = error("window must be current, past or ordered");
                }
            } else if (find(eventOid(path)) != null) {
                HubEvent event = find(eventOid(path));
                String refusal = refusal(event, query.get("event_secret"), exchange.getRequestHeaders());
                status = refusal == null ? 200 : 403;
                body = refusal == null
                        ? bytes(new JSONObject().put("event", event.toEventJSON(base, LocalDate.now())))
                        : error(refusal);
            } else if ((m = ARCHIVE.matcher(path)).matches() && find(m.group(1)) != null
                    && (m.group(2) != null || HubArchives.isBucket(m.group(4)))) {
                HubEvent event = find(m.group(1));
                status = 200;
                type = "application/zip";
                if (m.group(2) != null) {
                    body = sync.database(event);
                } else if ("assets".equals(m.group(3))) {
                    body = archives.assets(event);
                } else if ("icon_packs".equals(m.group(3))) {
                    body = archives.iconPacks(event, m.group(4));
                } else {
                    body = archives.eventThemes(event, m.group(4));
                }
            } else if (HubSync.isSyncPath(path)) {
                HubUsers.Answer answer = sync.answer(find(path.split("/")[2]), path, query, base);
                status = answer.status;
                body = answer.body;
            } else if ((m = ICON.matcher(path)).matches() && find(m.group(1)) != null && HubArchives.isBucket(m.group(2))) {
                status = 200;
                type = "image/png";
                body = HubArchives.png(find(m.group(1)), 48, 48, m.group(2));
            } else {
                status = 404;
                body = error("not found");
            }
        } catch (Exception e) {
            status = 500;
            body = error(String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * One page of the directory for the request; the page is the "page" parameter (1 when absent).
     */
    private static JSONObject directory(String base, String path, Map<String, String> query, String window)
            throws JSONException {
        LocalDate today = LocalDate.now();
        boolean preview = "true".equals(query.get("preview")) && !isEmpty(query.get("access_token"));
        List<HubEvent> found = new ArrayList<>();
        for (HubEvent event : events) {
            if (event.isListed(window, today, query.get("search"), "true".equals(query.get("hidden")), preview)) {
                found.add(event);
            }
        }
        Comparator<HubEvent> timeOrder = Comparator.comparing((HubEvent e) -> e.start(today)).thenComparing(e -> e.end(today));
        found.sort("ordered".equals(window) ? timeOrder.reversed() : timeOrder);

        boolean past = "past".equals(window);
        int page = Math.max(1, parseInt(query.get("page")));
        int pages = Math.max(1, (found.size() + pageSize - 1) / pageSize);
        int from = past ? found.size() - page * pageSize : (page - 1) * pageSize;
        int to = from + pageSize;
        JSONArray list = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(found.size(), to); i++) {
            list.put(found.get(i).toDirectoryJSON(base, appOid, today));
        }
        String further = page < pages ? pageUrl(base, path, query, page + 1) : null;
        String back = page > 1 && page <= pages ? pageUrl(base, path, query, page - 1) : null;
        JSONObject links = new JSONObject();
        links.put("next", orNull(past ? back : further));
        links.put("prev", orNull(past ? further : back));
        return new JSONObject().put("events", list).put("links", links);
    }

    /**
     * @return why the event is refused to this request, null when it is served
     */
    private static String refusal(HubEvent event, String secret, Headers headers) {
        if (!event.isLocked()) {
            return null;
        }
        String device = headers.getFirst("Udid") == null ? "" : headers.getFirst("Udid");
        if (secret != null) {
            if (!secret.equals(event.accessCode)) {
                return "wrong event secret";
            }
            unlocked.add(device + " " + event.oid);
            return null;
        }
        return unlocked.contains(device + " " + event.oid) ? null : "event secret required";
    }

    /**
     * @return the oid in the path of an event's JSON (either form), null for any other path
     */
    private static String eventOid(String path) {
        Matcher m = DIRECTORY_EVENT.matcher(path);
        if (m.matches()) {
            return appOid.equals(m.group(1)) ? m.group(2) : null;
        }
        m = EVENT.matcher(path);
        return m.matches() ? m.group(1) : null;
    }

    static HubEvent find(String oid) {
        for (HubEvent event : events) {
            if (event.oid.equals(oid)) {
                return event;
            }
        }
        return null;
    }

    private static String pageUrl(String base, String path, Map<String, String> query, int page) {
        Map<String, String> params = new LinkedHashMap<>(query);
        params.put("page", String.valueOf(page));
        StringBuilder url = new StringBuilder(base).append(path);
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return url.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    int equals = pair.indexOf('=');
                    String key = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static int parseInt(String text) {
        try {
            return text == null ? 1 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static byte[] error(String message) {
        try {
            return bytes(new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
