package com.pelnenix.util.testing;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The integration-test hook: lets a test run send the URLs that CompassUriBuilder builds for a
 * host to another server. It is off unless the run sets the system property
 * {@value #PROXY_PROPERTY} to a comma-separated list of host=base URL pairs, e.g.
 * "hub.pelnenix.com=http://127.0.0.1:8080,accounts.pelnenix.com=http://127.0.0.1:8081".
 * The property is read once, when the class loads.
 */
public class CalabashHelper {

    /**
     * The system property holding the host=base URL pairs.
     */
    public static final String PROXY_PROPERTY = "com.pelnenix.calabash.proxy";

    /**
     * This must stay above TESTING_INTEGRATION: static fields initialise in textual order, and
     * proxies would otherwise still be null there. Setting the property after class load has no
     * effect.
     */
    private static final Map<String, String> proxies = readProxies(System.getProperty(PROXY_PROPERTY));

    /**
     * True when the run named at least one host to redirect.
     */
    public static final boolean TESTING_INTEGRATION = !proxies.isEmpty();

    /**
     * @return true when URLs for this authority (host[:port]) go to a test server
     */
    public static boolean isProxied(String authority) {
        // Matches the authority exactly as written in the property, including any port.
        return authority != null && proxies.containsKey(authority);
    }

    /**
     * @return the URL on the test server for this path of the authority: the path is appended to
     * the base URL named for the authority (the scheme asked for is replaced by the base URL's);
     * null when the authority is not redirected
     */
    public static String mapUrl(String scheme, String authority, String path) {
        String base = authority == null ? null : proxies.get(authority);
        if (base == null) {
            return null;
        }
        Uri baseUri = Uri.parse(base);
        String basePath = baseUri.getPath() == null ? "" : baseUri.getPath();
        // The trailing slash is dropped so that base "/api/" and path "/v1" give "/api/v1", not
        // "/api//v1".
        if (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        String fullPath = basePath;
        if (!TextUtils.isEmpty(path)) {
            fullPath = basePath + (path.startsWith("/") ? path : "/" + path);
        }
        return baseUri.buildUpon().path(fullPath).build().toString();
    }

    private static Map<String, String> readProxies(String property) {
        if (TextUtils.isEmpty(property)) {
            return Collections.emptyMap();
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : property.split(",")) {
            int equals = pair.indexOf('=');
            // A pair without '=', with nothing before it or with nothing after it is skipped. A
            // repeated host keeps its last URL.
            if (equals > 0 && equals < pair.length() - 1) {
                map.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        return map;
    }
}
