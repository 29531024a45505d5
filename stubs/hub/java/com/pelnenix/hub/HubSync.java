// The Hub stand-in (stubs/hub): each event's data as it is now, and what changed in it when, for
// the app's down-sync.
package com.pelnenix.hub;

import org.sqlite.JDBC;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of each event as it is now: made from its sql files when first needed, then changed by
 * {@link Hub#saveEventRow}/{@link Hub#deleteEventRow}, each change stamped with its time (a row's
 * created_at and updated_at, and a log of deletions). From it the stand-in serves:
 * <ul>
 * <li>database.zip: the data now, with the event setting lastDownSyncUTC set to now;</li>
 * <li>GET /e/&lt;oid&gt;/sync_row_counts/&lt;since&gt;.js?schema_version= (the event's sync_url, since
 * as yyyy-MM-ddTHH:mm:ssZ): for each table changed since then {"sync_row_count": {table_name,
 * new_count, updated_count, deleted_count, changes_url, deletions_url}}; {"full_database": url}
 * instead when the schema version is not the event's or the data has been made anew since then;</li>
 * <li>GET /e/&lt;oid&gt;/&lt;table&gt;/new_and_updated/&lt;since&gt;.js: the rows added or changed since
 * then, [{"&lt;singular&gt;": {columns but pk}}];</li>
 * <li>GET /e/&lt;oid&gt;/&lt;table&gt;/deleted/&lt;since&gt;.js: the rows deleted since then,
 * [{"deleted_item": {oid, entity_table_name, entity_record_oid, created_at, updated_at}}].</li>
 * </ul>
 */
final class HubSync {

    private static final Pattern ROW_COUNTS = Pattern.compile("/e/([^/]+)/sync_row_counts/([^/]+)\\.js");
    private static final Pattern PAGE = Pattern.compile("/e/([^/]+)/([^/]+)/(new_and_updated|deleted)/([^/]+)\\.js");
    /** The form of dates in the data (UTC); it sorts as the dates do. */
    private static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

    /** An event's data now. */
    private static final class Data {
        final Connection db;
        /** When the data was made from the sql files: no change before then is known. */
        final Instant made;
        /** Each deletion: oid, table, oid of the deleted row, time. */
        final List<String[]> deletions = new ArrayList<>();

        Data(Connection db, Instant made) {
            this.db = db;
            this.made = made;
        }
    }

    private final HubArchives archives;
    private final Map<String, Data> data = new HashMap<>();
    private int deletionCount;

    HubSync(HubArchives archives) {
        this.archives = archives;
    }

    static boolean isSyncPath(String path) {
        return ROW_COUNTS.matcher(path).matches() || PAGE.matcher(path).matches();
    }

    /**
     * The answer to a GET of a sync path (see {@link #isSyncPath}).
     *
     * @param base "https://host" of the request
     */
    synchronized HubUsers.Answer answer(HubEvent event, String path, Map<String, String> query, String base)
            throws SQLException, JSONException {
        Matcher m = ROW_COUNTS.matcher(path);
        boolean rowCounts = m.matches();
        if (!rowCounts) {
            m = PAGE.matcher(path);
            m.matches();
        }
        if (event == null) {
            return new HubUsers.Answer(404, new JSONObject().put("error", "no such event"));
        }
        String sinceText = rowCounts ? m.group(2) : m.group(4);
        Instant since;
        try {
            since = Instant.parse(sinceText);
        } catch (DateTimeParseException e) {
            return new HubUsers.Answer(400, new JSONObject().put("error", "since must be yyyy-MM-ddTHH:mm:ssZ"));
        }
        Data now = data(event);
        if (rowCounts) {
            String version = setting(now, "schemaVersion");
            if (version == null || !version.equals(query.get("schema_version"))
                    || since.isBefore(now.made.truncatedTo(ChronoUnit.SECONDS))) {
                return new HubUsers.Answer(200, new JSONObject().put("full_database",
                        base + "/client/v3/events/" + event.oid + "/archives/database.zip"));
            }
            return new HubUsers.Answer(200, rowCounts(now, event, since, sinceText, base));
        }
        String table = m.group(2);
        if (!tables(now).contains(table)) {
            return new HubUsers.Answer(404, new JSONObject().put("error", "no such table"));
        }
        return new HubUsers.Answer(200, "deleted".equals(m.group(3)) ? deletions(now, table, since) : changes(now, table, since));
    }

    /**
     * The event's database file now, zipped as database.zip holds it, with lastDownSyncUTC now.
     */
    synchronized byte[] database(HubEvent event) throws IOException, SQLException {
        Data now = data(event);
        Path file = Files.createTempFile("hub-" + event.oid, ".sqlite3");
        try {
            try (Statement statement = now.db.createStatement()) {
                statement.executeUpdate("backup to '" + file.toString().replace("'", "''") + "'");
            }
            try (Connection copy = JDBC.createConnection("jdbc:sqlite:" + file, new Properties())) {
                String taken = DATA_DATE.format(Instant.now());
                try (PreparedStatement update = copy.prepareStatement(
                        "UPDATE event_settings SET attribute_value = ? WHERE attribute_name = 'lastDownSyncUTC'")) {
                    update.setString(1, taken);
                    if (update.executeUpdate() == 0) {
                        try (PreparedStatement insert = copy.prepareStatement("INSERT INTO event_settings"
                                + " (oid, attribute_name, attribute_value, is_user_setting) VALUES ('es-lastDownSyncUTC', 'lastDownSyncUTC', ?, 0)")) {
                            insert.setString(1, taken);
                            insert.executeUpdate();
                        }
                    }
                }
            }
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put(event.oid + ".sqlite3", Files.readAllBytes(file));
            return HubArchives.zip(entries);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /**
     * Adds the row (values by column; "oid" names it) to the table, or changes the columns given
     * of the row with that oid; stamps it with the time now.
     */
    synchronized void saveRow(HubEvent event, String table, Map<String, String> values) throws SQLException {
        Data now = data(event);
        List<String> columns = columns(now, table);
        String oid = values.get("oid");
        if (columns.isEmpty() || oid == null) {
            throw new IllegalArgumentException("a row needs a table of the event and an oid: " + table + " " + values);
        }
        Map<String, String> row = new LinkedHashMap<>();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (!columns.contains(value.getKey()) || "pk".equals(value.getKey())) {
                throw new IllegalArgumentException(table + " has no column " + value.getKey());
            }
            row.put(value.getKey(), value.getValue());
        }
        String time = DATA_DATE.format(Instant.now());
        row.put("updated_at", time);
        boolean exists;
        try (PreparedStatement find = now.db.prepareStatement("SELECT 1 FROM " + quote(table) + " WHERE oid = ?")) {
            find.setString(1, oid);
            try (ResultSet found = find.executeQuery()) {
                exists = found.next();
            }
        }
        List<String> names = new ArrayList<>(row.keySet());
        String sql;
        if (exists) {
            StringBuilder set = new StringBuilder();
            for (String name : names) {
                set.append(set.length() == 0 ? "" : ", ").append(quote(name)).append(" = ?");
            }
            sql = "UPDATE " + quote(table) + " SET " + set + " WHERE oid = ?";
        } else {
            row.put("created_at", time);
            names.add("created_at");
            StringBuilder list = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (String name : names) {
                list.append(list.length() == 0 ? "" : ", ").append(quote(name));
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
            sql = "INSERT INTO " + quote(table) + " (" + list + ") VALUES (" + marks + ")";
        }
        try (PreparedStatement statement = now.db.prepareStatement(sql)) {
            for (int i = 0; i < names.size(); i++) {
                statement.setString(i + 1, row.get(names.get(i)));
            }
            if (exists) {
                statement.setString(names.size() + 1, oid);
            }
            statement.executeUpdate();
        }
        // A row added again is no longer deleted.
        now.deletions.removeIf(deletion -> deletion[1].equals(table) && deletion[2].equals(oid));
    }

    /**
     * Deletes the row with the oid from the table and logs the deletion with the time now.
     */
    synchronized void deleteRow(HubEvent event, String table, String oid) throws SQLException {
        Data now = data(event);
        if (columns(now, table).isEmpty()) {
            throw new IllegalArgumentException("the event has no table " + table);
        }
        try (PreparedStatement delete = now.db.prepareStatement("DELETE FROM " + quote(table) + " WHERE oid = ?")) {
            delete.setString(1, oid);
            if (delete.executeUpdate() == 0) {
                throw new IllegalArgumentException(table + " has no row " + oid);
            }
        }
        now.deletions.add(new String[]{"del" + (++deletionCount), table, oid, DATA_DATE.format(Instant.now())});
    }

    /**
     * Forgets the event's changes: its data is made from the sql files again when next needed.
     */
    synchronized void reset(HubEvent event) throws SQLException {
        Data old = data.remove(event.oid);
        if (old != null) {
            old.db.close();
        }
    }

    private Data data(HubEvent event) throws SQLException {
        Data now = data.get(event.oid);
        if (now == null) {
            now = new Data(archives.open(event, ":memory:"), Instant.now());
            data.put(event.oid, now);
        }
        return now;
    }

    private JSONArray rowCounts(Data now, HubEvent event, Instant since, String sinceText, String base)
            throws SQLException, JSONException {
        String from = DATA_DATE.format(since);
        JSONArray counts = new JSONArray();
        for (String table : tables(now)) {
            List<String> columns = tableColumns(now, table);
            int added = 0;
            int updated = 0;
            if (columns.contains("created_at") && columns.contains("updated_at")) {
                added = count(now, "SELECT COUNT(*) FROM " + quote(table) + " WHERE created_at >= ?", from);
                updated = count(now, "SELECT COUNT(*) FROM " + quote(table)
                        + " WHERE updated_at >= ? AND (created_at IS NULL OR created_at < ?)", from, from);
            }
            int deleted = deletions(now, table, since).length();
            if (added + updated + deleted > 0) {
                String tableUrl = base + "/e/" + event.oid + "/" + table + "/";
                counts.put(new JSONObject().put("sync_row_count", new JSONObject()
                        .put("table_name", table)
                        .put("new_count", added)
                        .put("updated_count", updated)
                        .put("deleted_count", deleted)
                        .put("changes_url", tableUrl + "new_and_updated/" + sinceText + ".js")
                        .put("deletions_url", tableUrl + "deleted/" + sinceText + ".js")));
            }
        }
        return counts;
    }

    private JSONArray changes(Data now, String table, Instant since) throws SQLException, JSONException {
        String from = DATA_DATE.format(since);
        List<String> columns = tableColumns(now, table);
        if (!columns.contains("created_at") || !columns.contains("updated_at")) {
            return new JSONArray();
        }
        String singular = table.equals("people") ? "person"
                : table.endsWith("ies") ? table.substring(0, table.length() - 3) + "y"
                : table.endsWith("s") ? table.substring(0, table.length() - 1) : table;
        JSONArray rows = new JSONArray();
        try (PreparedStatement select = now.db.prepareStatement("SELECT * FROM " + quote(table)
                + " WHERE created_at >= ? OR updated_at >= ? ORDER BY pk")) {
            select.setString(1, from);
            select.setString(2, from);
            try (ResultSet found = select.executeQuery()) {
                ResultSetMetaData meta = found.getMetaData();
                while (found.next()) {
                    JSONObject row = new JSONObject();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        if (!"pk".equals(meta.getColumnName(i))) {
                            Object value = found.getObject(i);
                            row.put(meta.getColumnName(i), value == null ? JSONObject.NULL : value);
                        }
                    }
                    rows.put(new JSONObject().put(singular, row));
                }
            }
        }
        return rows;
    }

    private JSONArray deletions(Data now, String table, Instant since) throws JSONException {
        String from = DATA_DATE.format(since);
        JSONArray rows = new JSONArray();
        for (String[] deletion : now.deletions) {
            if (deletion[1].equals(table) && deletion[3].compareTo(from) >= 0) {
                rows.put(new JSONObject().put("deleted_item", new JSONObject()
                        .put("oid", deletion[0])
                        .put("entity_table_name", deletion[1])
                        .put("entity_record_oid", deletion[2])
                        .put("created_at", deletion[3])
                        .put("updated_at", deletion[3])));
            }
        }
        return rows;
    }

    private static String setting(Data now, String name) throws SQLException {
        try (PreparedStatement select = now.db.prepareStatement(
                "SELECT attribute_value FROM event_settings WHERE attribute_name = ?")) {
            select.setString(1, name);
            try (ResultSet found = select.executeQuery()) {
                return found.next() ? found.getString(1) : null;
            }
        }
    }

    private static List<String> tables(Data now) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Statement statement = now.db.createStatement();
             ResultSet found = statement.executeQuery(
                     "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name")) {
            while (found.next()) {
                tables.add(found.getString(1));
            }
        }
        return tables;
    }

    /**
     * The columns of the table; none when the event has no such table.
     */
    private static List<String> columns(Data now, String table) throws SQLException {
        return tables(now).contains(table) ? tableColumns(now, table) : new ArrayList<>();
    }

    /**
     * The columns of a table the event has (see {@link #tables}).
     */
    private static List<String> tableColumns(Data now, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (Statement statement = now.db.createStatement();
             ResultSet found = statement.executeQuery("PRAGMA table_info(" + quote(table) + ")")) {
            while (found.next()) {
                columns.add(found.getString("name"));
            }
        }
        return columns;
    }

    private static int count(Data now, String sql, String... args) throws SQLException {
        try (PreparedStatement select = now.db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                select.setString(i + 1, args[i]);
            }
            try (ResultSet found = select.executeQuery()) {
                return found.next() ? found.getInt(1) : 0;
            }
        }
    }

    /**
     * A table or column name of the event's data as an SQL identifier.
     */
    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
