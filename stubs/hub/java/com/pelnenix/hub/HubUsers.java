// The Hub stand-in (stubs/hub): the accounts of stubs/hub/data/users.json, the access tokens it
// issues them, what each user posts for an event, the attendee directory and the notifications of
// stubs/hub/data/notifications.json.
package com.pelnenix.hub;

import com.sun.net.httpserver.Headers;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user side of the stand-in. Each request below except the token request needs an access
 * token this stand-in issued and did not revoke, in the Access-Token header, the access_token
 * parameter or the JSON body's "access_token"; without one it is answered 401.
 * <ul>
 * <li>POST /oauth/access_token with grant_type=password, username (an account's email), password
 * and optionally event_oid (form, query or JSON): {"access_token", "token_type", "limited_to"
 * (the event, when given)}; a wrong email or password gives 401.</li>
 * <li>POST or GET /oauth/logout: revokes the token.</li>
 * <li>GET /oauth/user.json: the account, {"info": {...}, "extra": {"oid", "ident", ...}, "md5"}.</li>
 * <li>POST /client/v3/user/events/&lt;event&gt;/{bookmarks,ratings,schedule_items,notes,checkins,shares}
 * and .../schedule_items/&lt;schedule item&gt;/schedule_item_invitees with {"&lt;type&gt;": {...}}: keeps
 * the item for the user and answers {"&lt;type&gt;": item} with its oid (the one sent, else a new
 * one; a bookmark of an entity, or a rating of a session, that the user has already takes its
 * oid), created_at and updated_at. PUT and DELETE of .../&lt;oid&gt; change or delete a kept item
 * (404 when there is none; an invitee also needs its schedule item); a delete is kept as a
 * deleted item of the table the app keeps the item in.</li>
 * <li>GET /client/v3/user/event/&lt;event&gt;/aggregate[?since=yyyy-MM-dd HH:mm:ss.SSS]: the user's
 * items of the event changed at or after since, {"aggregate": {"bookmarks": [{"bookmark": {...}}],
 * "ratings", "schedule_items", "schedule_item_invitees", "notes", "checkins", "photos",
 * "deleted_items"}, "badge": {...}}.</li>
 * <li>GET /attendee_directory/&lt;event&gt;/sync: {"urls": [page urls], "sync_interval": seconds};
 * GET /attendee_directory/&lt;event&gt;/attendees?page=n: {"attendees": [{"attendee": {...}}]}, the
 * accounts registered for the event that show on its attendee list, {@value #ATTENDEE_PAGE_SIZE}
 * a page. Only a user registered for the event may read them (else 403).</li>
 * <li>GET /notifications?event_oid=&lt;event&gt;[&amp;since=yyyy-MM-ddTHH:mm:ssZ]: {"notifications":
 * [{"notification": {"oid", "message", "url", "sent_at"}}]}, those sent by now (and at or after
 * since); no token needed.</li>
 * <li>The sign-in, a plain stand-in of the login pages: GET /login/e/&lt;event&gt;/login
 * (authorized_redirect=&lt;callback&gt;) and GET /oauth/event_site/authorize (redirect_uri=&lt;callback&gt;),
 * with username (an account's email) and password, answer 302 to the callback with the token's
 * fields as query parameters (access_token, token_type and, on an event's login, limited_to);
 * a wrong email or password gives 401.</li>
 * <li>GET /oauth/&lt;event&gt;/check.json: {"status": "ok"} for a token whose account is registered
 * for (or associated with) the event, "pending" for another account, "invalid" for a token not
 * issued or revoked; no token needed.</li>
 * <li>POST /client/v3/user/event_associations?event_oid=&lt;event&gt;: associates the event with the
 * account (its user.json event_oids then name it), 200 {"event_oid"}.</li>
 * <li>POST /client/v3/user/events/&lt;event&gt;/contacts/{accept,ignore} with {"oid": &lt;attendee oid of
 * another account registered for the event&gt;}: 200 {"contact": {"oid", "status": "accepted" or
 * "ignored"}}; a contact the user answered already gives 409, an unknown one 404.</li>
 * </ul>
 * Times are UTC "yyyy-MM-dd HH:mm:ss.SSS", each later than the one before.
 */
final class HubUsers {

    /** The status and JSON body of an answer. */
    static final class Answer {
        final int status;
        final byte[] body;
        /** The Location header of a redirect, else null. */
        final String location;

        Answer(int status, Object json) {
            this(status, json, null);
        }

        Answer(int status, Object json, String location) {
            this.status = status;
            this.body = json.toString().getBytes(StandardCharsets.UTF_8);
            this.location = location;
        }
    }

    static final int ATTENDEE_PAGE_SIZE = 2;
    private static final int ATTENDEE_SYNC_INTERVAL = 3600;

    private static final Pattern AGGREGATE = Pattern.compile("/client/v3/user/event/([^/]+)/aggregate");
    private static final Pattern ITEMS = Pattern.compile(
            "/client/v3/user/events/([^/]+)/(bookmarks|ratings|schedule_items|notes|checkins|shares)(?:/([^/]+))?");
    private static final Pattern INVITEES = Pattern.compile(
            "/client/v3/user/events/([^/]+)/schedule_items/([^/]+)/schedule_item_invitees(?:/([^/]+))?");
    private static final Pattern ATTENDEE_SYNC = Pattern.compile("/attendee_directory/([^/]+)/sync");
    private static final Pattern ATTENDEE_PAGE = Pattern.compile("/attendee_directory/([^/]+)/attendees");
    private static final Pattern LOGIN = Pattern.compile("/login/e/([^/]+)/login");
    private static final Pattern CHECK = Pattern.compile("/oauth/([^/]+)/check\\.json");
    private static final Pattern CONTACT_ANSWER = Pattern.compile("/client/v3/user/events/([^/]+)/contacts/(accept|ignore)");
    private static final Pattern SINCE = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    /** The aggregate's keys, in its order; each item is under the key's singular. */
    private static final String[] AGGREGATE_TYPES = {"bookmarks", "ratings", "schedule_items",
            "schedule_item_invitees", "notes", "checkins", "photos", "deleted_items"};
    /** The app's table of each kind of item, for its deleted items. */
    private static final Map<String, String> APP_TABLES = Map.of("bookmarks", "bookmarks", "ratings", "ratings",
            "schedule_items", "schedule_items", "schedule_item_invitees", "schedule_item_invitees",
            "notes", "compass_items", "checkins", "compass_items", "shares", "compass_items");

    private static List<JSONObject> accounts;
    private static JSONObject notifications;
    private static Instant loaded;
    private static Instant lastStamp = Instant.EPOCH;
    private static final Map<String, JSONObject> tokens = new HashMap<>();
    /** The items of each user and event, by "&lt;account oid&gt; &lt;event oid&gt;", then by kind and oid. */
    private static final Map<String, Map<String, Map<String, JSONObject>>> items = new HashMap<>();
    /** The events associated with each account, by account oid. */
    private static final Map<String, Set<String>> associations = new HashMap<>();
    /** The status of each contact the user answered, by "&lt;account oid&gt; &lt;event oid&gt;", then by contact oid. */
    private static final Map<String, Map<String, String>> contactAnswers = new HashMap<>();

    private HubUsers() {
    }

    /**
     * Forgets every token, every item users posted, the associations and the contacts answered.
     */
    static synchronized void clear() {
        tokens.clear();
        items.clear();
        associations.clear();
        contactAnswers.clear();
    }

    /**
     * @return the answer to the request, or null when it is not one of the paths above
     */
    static synchronized Answer answer(String method, String path, Map<String, String> query, Headers headers,
                                      String body, String base) throws IOException, JSONException {
        load();
        if ("/oauth/access_token".equals(path) && "POST".equals(method)) {
            return token(params(query, body, json(body)));
        }
        if ("/notifications".equals(path) && "GET".equals(method)) {
            return notifications(query);
        }
        Matcher login = LOGIN.matcher(path);
        if ((login.matches() || "/oauth/event_site/authorize".equals(path)) && "GET".equals(method)) {
            return authorize(query, login.matches() ? login.group(1) : null);
        }
        Matcher check = CHECK.matcher(path);
        if (check.matches() && "GET".equals(method)) {
            return check(check.group(1), tokens.get(String.valueOf(query.get("access_token"))));
        }
        Matcher contactAnswer = CONTACT_ANSWER.matcher(path);
        Matcher itemPath = ITEMS.matcher(path);
        Matcher invitees = INVITEES.matcher(path);
        Matcher aggregate = AGGREGATE.matcher(path);
        Matcher attendeeSync = ATTENDEE_SYNC.matcher(path);
        Matcher attendeePage = ATTENDEE_PAGE.matcher(path);
        boolean known = "/oauth/logout".equals(path) || "/oauth/user.json".equals(path) || itemPath.matches()
                || invitees.matches() || aggregate.matches() || attendeeSync.matches() || attendeePage.matches()
                || "/client/v3/user/event_associations".equals(path) || contactAnswer.matches();
        if (!known) {
            return null;
        }
        JSONObject json = json(body);

        String token = null;
        for (String sent : new String[]{headers.getFirst("Access-Token"), query.get("access_token"), json.optString("access_token", null)}) {
            if (token == null && sent != null && tokens.containsKey(sent)) {
                token = sent;
            }
        }
        JSONObject account = token == null ? null : tokens.get(token);
        if (account == null) {
            return error(401, "invalid or missing access token");
        }
        if ("/oauth/logout".equals(path)) {
            tokens.remove(token);
            return new Answer(200, new JSONObject().put("status", "logged_out"));
        }
        if ("/oauth/user.json".equals(path)) {
            return "GET".equals(method) ? new Answer(200, userJson(account)) : null;
        }
        if ("/client/v3/user/event_associations".equals(path)) {
            return "POST".equals(method) ? associate(account, query.get("event_oid")) : null;
        }
        if (contactAnswer.matches()) {
            return "POST".equals(method) ? answerContact(account, contactAnswer.group(1), contactAnswer.group(2), json.optString("oid")) : null;
        }
        if (aggregate.matches()) {
            return "GET".equals(method) ? aggregate(account, aggregate.group(1), query.get("since")) : null;
        }
        if (attendeeSync.matches() || attendeePage.matches()) {
            String event = attendeeSync.matches() ? attendeeSync.group(1) : attendeePage.group(1);
            if (!"GET".equals(method)) {
                return null;
            } else if (Hub.find(event) == null) {
                return error(404, "no such event");
            } else if (!contains(account.optJSONArray("events"), event)) {
                return error(403, "not registered for the event");
            }
            return attendeeSync.matches() ? attendeeSync(base, event) : attendeePage(event, query.get("page"));
        }
        if (itemPath.matches()) {
            return item(method, account, itemPath.group(1), itemPath.group(2), null, itemPath.group(3), json);
        }
        return item(method, account, invitees.group(1), "schedule_item_invitees", invitees.group(2), invitees.group(3), json);
    }

    private static Answer token(Map<String, String> params) throws JSONException {
        if (!"password".equals(params.get("grant_type"))) {
            return error(400, "grant_type must be password");
        }
        for (JSONObject account : accounts) {
            if (account.getString("email").equalsIgnoreCase(String.valueOf(params.get("username")))
                    && account.getString("password").equals(params.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, account);
                JSONObject answer = new JSONObject().put("access_token", token).put("token_type", "bearer");
                if (params.get("event_oid") != null && !params.get("event_oid").isEmpty()) {
                    answer.put("limited_to", params.get("event_oid"));
                }
                return new Answer(200, answer);
            }
        }
        return error(401, "invalid_grant");
    }

    private static JSONObject userJson(JSONObject account) throws JSONException {
        String name = account.getString("first_name") + " " + account.getString("last_name");
        JSONObject info = new JSONObject().put("email", account.getString("email")).put("name", name)
                .put("first_name", account.getString("first_name")).put("last_name", account.getString("last_name"));
        JSONObject extra = new JSONObject().put("oid", account.getString("oid")).put("ident", account.getString("ident"))
                .put("email", account.getString("email")).put("first_name", account.getString("first_name"))
                .put("last_name", account.getString("last_name")).put("display_name", name)
                .put("event_oids", eventOids(account))
                .put("visible_on_attendee_list_event_oids", account.getJSONArray("visible_on_attendee_list"));
        JSONObject user = new JSONObject().put("info", info).put("extra", extra);
        return user.put("md5", md5(user.toString()));
    }

    /**
     * The login page's answer: a redirect to the callback with a token for the account of the
     * username and password (limited to the event on an event's login).
     */
    private static Answer authorize(Map<String, String> query, String event) throws JSONException {
        String callback = query.get(event != null ? "authorized_redirect" : "redirect_uri");
        if (callback == null || callback.isEmpty()) {
            return error(400, "no callback to redirect to");
        }
        if (event != null && Hub.find(event) == null) {
            return error(404, "no such event");
        }
        Map<String, String> params = new HashMap<>(query);
        params.put("grant_type", "password");
        params.remove("event_oid");
        if (event != null) {
            params.put("event_oid", event);
        }
        Answer token = token(params);
        if (token.status != 200) {
            return token;
        }
        JSONObject fields = new JSONObject(new String(token.body, StandardCharsets.UTF_8));
        StringBuilder location = new StringBuilder(callback);
        char separator = callback.contains("?") ? '&' : '?';
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            location.append(separator).append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(fields.getString(key), StandardCharsets.UTF_8));
            separator = '&';
        }
        return new Answer(302, new JSONObject().put("location", location.toString()), location.toString());
    }

    private static Answer check(String event, JSONObject account) throws JSONException {
        if (Hub.find(event) == null) {
            return error(404, "no such event");
        }
        String status = account == null ? "invalid" : contains(eventOids(account), event) ? "ok" : "pending";
        return new Answer(200, new JSONObject().put("status", status));
    }

    private static Answer associate(JSONObject account, String event) throws JSONException {
        if (event == null || Hub.find(event) == null) {
            return error(404, "no such event");
        }
        associations.computeIfAbsent(account.getString("oid"), key -> new LinkedHashSet<>()).add(event);
        return new Answer(200, new JSONObject().put("event_oid", event));
    }

    /**
     * @return the events the account is registered for, then those associated with it
     */
    private static JSONArray eventOids(JSONObject account) throws JSONException {
        JSONArray oids = new JSONArray(account.getJSONArray("events").toString());
        for (String event : associations.getOrDefault(account.getString("oid"), Set.of())) {
            if (!contains(oids, event)) {
                oids.put(event);
            }
        }
        return oids;
    }

    private static Answer answerContact(JSONObject account, String event, String verb, String contact) throws JSONException {
        if (Hub.find(event) == null) {
            return error(404, "no such event");
        }
        if (contact.isEmpty()) {
            return error(400, "no contact oid in the body");
        }
        boolean known = false;
        for (JSONObject other : accounts) {
            known |= other != account && contact.equals("at-" + other.getString("oid")) && contains(other.optJSONArray("events"), event);
        }
        if (!known) {
            return error(404, "no such contact");
        }
        Map<String, String> answered = contactAnswers.computeIfAbsent(account.getString("oid") + " " + event, key -> new HashMap<>());
        if (answered.containsKey(contact)) {
            return error(409, "contact already " + answered.get(contact));
        }
        String status = "accept".equals(verb) ? "accepted" : "ignored";
        answered.put(contact, status);
        return new Answer(200, new JSONObject().put("contact", new JSONObject().put("oid", contact).put("status", status)));
    }

    /**
     * Creates (POST on the collection), changes (PUT) or deletes (DELETE) one of the user's items.
     */
    private static Answer item(String method, JSONObject account, String event, String kind, String scheduleItem,
                               String oid, JSONObject body) throws JSONException {
        if (Hub.find(event) == null) {
            return error(404, "no such event");
        }
        Map<String, Map<String, JSONObject>> store = store(account, event);
        String type = singular(kind);
        if (scheduleItem != null && !store.get("schedule_items").containsKey(scheduleItem)) {
            return error(404, "no such schedule item");
        }
        Map<String, JSONObject> kept = store.get(kind);
        JSONObject sent = body.optJSONObject(type);
        if ("POST".equals(method) && oid == null) {
            if (sent == null) {
                return error(400, "no " + type + " in the body");
            }
            JSONObject item = fields(sent);
            if (scheduleItem != null) {
                item.put("schedule_item_oid", scheduleItem);
            }
            JSONObject same = sameAs(kind, item, kept);
            String itemOid = same != null ? same.getString("oid")
                    : !item.optString("oid").isEmpty() ? item.getString("oid") : type + "-" + UUID.randomUUID();
            JSONObject existing = kept.get(itemOid);
            item.put("oid", itemOid);
            String now = stamp();
            item.put("created_at", existing != null ? existing.getString("created_at") : now);
            item.put("updated_at", now);
            kept.put(itemOid, item);
            return new Answer(200, new JSONObject().put(type, item));
        }
        if (oid == null || (!"PUT".equals(method) && !"DELETE".equals(method))) {
            return error(405, method + " not allowed here");
        }
        JSONObject existing = kept.get(oid);
        if (existing == null || (scheduleItem != null && !scheduleItem.equals(existing.optString("schedule_item_oid")))) {
            return error(404, "no such " + type);
        }
        if ("PUT".equals(method)) {
            if (sent == null) {
                return error(400, "no " + type + " in the body");
            }
            JSONObject changes = fields(sent);
            for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"oid".equals(key) && !"created_at".equals(key)) {
                    existing.put(key, changes.get(key));
                }
            }
            existing.put("updated_at", stamp());
            return new Answer(200, new JSONObject().put(type, existing));
        }
        delete(store, kind, oid);
        if ("schedule_items".equals(kind)) {
            for (String invitee : new ArrayList<>(store.get("schedule_item_invitees").keySet())) {
                if (oid.equals(store.get("schedule_item_invitees").get(invitee).optString("schedule_item_oid"))) {
                    delete(store, "schedule_item_invitees", invitee);
                }
            }
        }
        return new Answer(200, new JSONObject().put(type, new JSONObject().put("oid", oid)));
    }

    private static void delete(Map<String, Map<String, JSONObject>> store, String kind, String oid) throws JSONException {
        store.get(kind).remove(oid);
        String now = stamp();
        JSONObject deleted = new JSONObject().put("oid", "di-" + UUID.randomUUID())
                .put("entity_table_name", APP_TABLES.get(kind)).put("entity_record_oid", oid)
                .put("created_at", now).put("updated_at", now);
        store.get("deleted_items").put(deleted.getString("oid"), deleted);
    }

    /**
     * @return the kept item that the new one replaces: the bookmark of the same entity or the
     * rating of the same session; null for other kinds
     */
    private static JSONObject sameAs(String kind, JSONObject item, Map<String, JSONObject> kept) {
        String[] keys = "bookmarks".equals(kind) ? new String[]{"entity_type", "entity_oid"}
                : "ratings".equals(kind) ? new String[]{"activity_oid"} : null;
        if (keys == null) {
            return null;
        }
        for (JSONObject other : kept.values()) {
            boolean same = true;
            for (String key : keys) {
                same &= item.optString(key).equals(other.optString(key));
            }
            if (same) {
                return other;
            }
        }
        return null;
    }

    /**
     * The item's fields as kept: what was sent, without the app's local columns and the token;
     * a flag ("is_...") sent as text ("1", "0", "true", "false") is kept as a boolean.
     */
    private static JSONObject fields(JSONObject sent) throws JSONException {
        JSONObject item = new JSONObject(sent.toString());
        for (String local : new String[]{"pk", "last_sync", "updated_by", "access_token"}) {
            item.remove(local);
        }
        for (Iterator<String> keys = new JSONObject(item.toString()).keys(); keys.hasNext(); ) {
            String key = keys.next();
            String value = item.optString(key);
            if (key.startsWith("is_") && (value.equals("1") || value.equals("0") || value.equals("true") || value.equals("false"))) {
                item.put(key, value.equals("1") || value.equals("true"));
            }
        }
        return item;
    }

    private static Answer aggregate(JSONObject account, String event, String since) throws JSONException {
        if (Hub.find(event) == null) {
            return error(404, "no such event");
        }
        if (since != null && !SINCE.matcher(since).matches()) {
            return error(400, "since must be yyyy-MM-dd HH:mm:ss.SSS");
        }
        Map<String, Map<String, JSONObject>> store = store(account, event);
        JSONObject aggregate = new JSONObject();
        for (String key : AGGREGATE_TYPES) {
            JSONArray rows = new JSONArray();
            Map<String, JSONObject> kept = store.get(key);
            for (JSONObject item : kept == null ? new ArrayList<JSONObject>() : kept.values()) {
                if (since == null || item.getString("updated_at").compareTo(since) >= 0) {
                    rows.put(new JSONObject().put(singular(key), item));
                }
            }
            aggregate.put(key, rows);
        }
        JSONObject badge = new JSONObject().put("event_oid", event).put("ident", account.getString("ident"))
                .put("first_name", account.getString("first_name")).put("last_name", account.getString("last_name"));
        return new Answer(200, new JSONObject().put("aggregate", aggregate).put("badge", badge));
    }

    private static Answer attendeeSync(String base, String event) throws JSONException {
        int pages = Math.max(1, (attendees(event).size() + ATTENDEE_PAGE_SIZE - 1) / ATTENDEE_PAGE_SIZE);
        JSONArray urls = new JSONArray();
        for (int page = 1; page <= pages; page++) {
            urls.put(base + "/attendee_directory/" + event + "/attendees?page=" + page);
        }
        return new Answer(200, new JSONObject().put("urls", urls).put("sync_interval", ATTENDEE_SYNC_INTERVAL));
    }

    private static Answer attendeePage(String event, String page) throws JSONException {
        int number;
        try {
            number = Integer.parseInt(page);
        } catch (NumberFormatException e) {
            return error(400, "page must be a number");
        }
        List<JSONObject> listed = attendees(event);
        JSONArray rows = new JSONArray();
        for (int i = Math.max(0, (number - 1) * ATTENDEE_PAGE_SIZE); i < Math.min(listed.size(), number * ATTENDEE_PAGE_SIZE); i++) {
            JSONObject account = listed.get(i);
            rows.put(new JSONObject().put("attendee", new JSONObject().put("oid", "at-" + account.getString("oid"))
                    .put("ident", account.getString("ident")).put("first_name", account.getString("first_name"))
                    .put("last_name", account.getString("last_name")).put("messaging_id", account.getString("oid"))
                    .put("visible_on_attendee_list", true)));
        }
        return new Answer(200, new JSONObject().put("attendees", rows));
    }

    /**
     * @return the accounts registered for the event that show on its attendee list
     */
    private static List<JSONObject> attendees(String event) {
        List<JSONObject> listed = new ArrayList<>();
        for (JSONObject account : accounts) {
            if (contains(account.optJSONArray("events"), event) && contains(account.optJSONArray("visible_on_attendee_list"), event)) {
                listed.add(account);
            }
        }
        return listed;
    }

    private static Answer notifications(Map<String, String> query) throws JSONException {
        String event = query.get("event_oid");
        if (event == null || Hub.find(event) == null) {
            return error(404, "no such event");
        }
        Instant since;
        try {
            since = query.get("since") == null ? Instant.EPOCH : Instant.parse(query.get("since"));
        } catch (DateTimeParseException e) {
            return error(400, "since must be yyyy-MM-ddTHH:mm:ssZ");
        }
        JSONArray sent = notifications.optJSONArray(event);
        JSONArray rows = new JSONArray();
        Instant now = Instant.now();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject notification = sent.getJSONObject(i);
            Instant sentAt = loaded.plusSeconds(60L * notification.getInt("sent"));
            if (!sentAt.isAfter(now) && !sentAt.isBefore(since)) {
                rows.put(new JSONObject().put("notification", new JSONObject().put("oid", notification.getString("oid"))
                        .put("message", notification.getString("message")).put("url", notification.optString("url"))
                        .put("sent_at", TIME.format(sentAt))));
            }
        }
        return new Answer(200, new JSONObject().put("notifications", rows));
    }

    /**
     * The user's items of the event by kind, made empty on first use.
     */
    private static Map<String, Map<String, JSONObject>> store(JSONObject account, String event) throws JSONException {
        return items.computeIfAbsent(account.getString("oid") + " " + event, key -> {
            Map<String, Map<String, JSONObject>> store = new HashMap<>();
            for (String kind : APP_TABLES.keySet()) {
                store.put(kind, new LinkedHashMap<>());
            }
            store.put("deleted_items", new LinkedHashMap<>());
            return store;
        });
    }

    private static String singular(String kind) {
        return kind.substring(0, kind.length() - 1);
    }

    /**
     * @return now, or a millisecond after the last time given if now is not later
     */
    private static String stamp() {
        Instant now = Instant.now();
        lastStamp = now.toEpochMilli() > lastStamp.toEpochMilli() ? now : lastStamp.plusMillis(1);
        return TIME.format(lastStamp);
    }

    private static Map<String, String> params(Map<String, String> query, String body, JSONObject json) {
        Map<String, String> params = new HashMap<>(query);
        if (json.length() > 0) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.optString(key));
            }
        } else if (body != null) {
            for (String pair : body.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static JSONObject json(String body) throws JSONException {
        return body != null && body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static Answer error(int status, String message) throws JSONException {
        return new Answer(status, new JSONObject().put("error", message));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the accounts and notifications (system property hub.data, default stubs/hub/data)
     * on first use.
     */
    private static void load() throws IOException, JSONException {
        if (accounts != null) {
            return;
        }
        File data = new File(System.getProperty("hub.data", "stubs/hub/data"));
        JSONArray list = new JSONObject(Hub.read(new File(data, "users.json"))).getJSONArray("accounts");
        List<JSONObject> read = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            read.add(list.getJSONObject(i));
        }
        notifications = new JSONObject(Hub.read(new File(data, "notifications.json")));
        loaded = Instant.now();
        accounts = read;
    }
}
