// The Hub stand-in (stubs/hub): builds the archives an event's JSON names and the event's images.
package com.pelnenix.hub;

import org.sqlite.Function;
import org.sqlite.JDBC;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The archives of an event, made from its data each time they are asked for:
 * <ul>
 * <li>database: one entry, "&lt;oid&gt;.sqlite3", the SQLite database of the event's data as it is
 * now (see {@link HubSync}; made from sql/schema.sql and the event's own sql file by
 * {@link #open}), the form EventDownloadTask unzips under the event's database name;</li>
 * <li>assets: theme.json, mapping "ic_&lt;icon&gt;" of each launch item and "header_image" to the
 * images of the other two archives;</li>
 * <li>icon_packs: drawable-&lt;bucket&gt;/ic_&lt;icon&gt;.png of each launch item;</li>
 * <li>event_themes: drawable-&lt;bucket&gt;/&lt;oid&gt;_header.png.</li>
 * </ul>
 */
final class HubArchives {

    private static final Map<String, Integer> DENSITIES = Map.of(
            "ldpi", 120, "mdpi", 160, "hdpi", 240, "xhdpi", 320, "xxhdpi", 480);

    private final String schema;
    private final Map<String, String> eventSql;

    /**
     * @param schema the text of sql/schema.sql
     * @param eventSql the text of each sql file by its name
     */
    HubArchives(String schema, Map<String, String> eventSql) {
        this.schema = schema;
        this.eventSql = eventSql;
    }

    static boolean isBucket(String bucket) {
        return DENSITIES.containsKey(bucket);
    }

    byte[] assets(HubEvent event) throws IOException, SQLException, JSONException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("theme.json", theme(event).toString(2).getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    /**
     * The event's theme (the assets archive's theme.json, also served on its own).
     */
    JSONObject theme(HubEvent event) throws SQLException, JSONException {
        JSONObject theme = new JSONObject();
        for (String icon : launchItemIcons(event)) {
            theme.put(icon, new JSONObject().put("path", "ic_" + icon + ".png").put("tintable", true));
        }
        theme.put("header_image", new JSONObject().put("path", event.oid + "_header.png"));
        return theme;
    }

    byte[] iconPacks(HubEvent event, String bucket) throws IOException, SQLException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String icon : launchItemIcons(event)) {
            entries.put("drawable-" + bucket + "/ic_" + icon + ".png", png(event, 48, 48, bucket));
        }
        return zip(entries);
    }

    byte[] eventThemes(HubEvent event, String bucket) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("drawable-" + bucket + "/" + event.oid + "_header.png", png(event, 320, 96, bucket));
        return zip(entries);
    }

    /**
     * A plain image in the event's colour, of the given size in dp at the bucket's density.
     */
    static byte[] png(HubEvent event, int widthDp, int heightDp, String bucket) throws IOException {
        float scale = DENSITIES.get(bucket) / 160f;
        BufferedImage image = new BufferedImage(Math.round(widthDp * scale), Math.round(heightDp * scale),
                BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(event.color, 16);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private List<String> launchItemIcons(HubEvent event) throws SQLException {
        List<String> icons = new ArrayList<>();
        try (Connection connection = open(event, ":memory:");
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(
                     "SELECT DISTINCT icon_name FROM launch_items WHERE icon_name IS NOT NULL ORDER BY icon_name")) {
            while (rows.next()) {
                icons.add(rows.getString(1));
            }
        }
        return icons;
    }

    /**
     * Makes the event's database at the path (or ":memory:"): the schema, then the event's rows,
     * with event_day(n) giving the date of the event's day n.
     */
    Connection open(HubEvent event, String path) throws SQLException {
        Connection connection = JDBC.createConnection("jdbc:sqlite:" + path, new Properties());
        try {
            final LocalDate firstDay = event.start(LocalDate.now());
            Function.create(connection, "event_day", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    result(firstDay.plusDays(value_int(0)).toString());
                }
            });
            try (Statement statement = connection.createStatement()) {
                for (String sql : statements(schema + "\n" + eventSql.get(event.sql))) {
                    statement.executeUpdate(sql);
                }
            }
            return connection;
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
    }

    /**
     * The statements of a SQL file: each ends with ";" at the end of a line; "--" lines are
     * comments.
     */
    private static List<String> statements(String text) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : text.split("\n")) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            current.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                statements.add(current.toString().trim());
                current.setLength(0);
            }
        }
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        return statements;
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
