package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.exception.JavascriptUndefinedException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The rows of a multi-level list, as its template's JavaScript defines them. The script (run by
 * Rhino, interpreted) defines three functions:
 * <ul>
 * <li>{@code listParams(bindVariables)} returns the list's parameters: {@code title} (the list's
 * title) and {@code tableName} (the table the rows come from);</li>
 * <li>{@code listQuery(bindVariables)} returns the query of the rows: {@code sql} (a SELECT in the
 * list's order, without LIMIT) and {@code args} (the values of its ? placeholders);</li>
 * <li>{@code listItem(row)} turns a row (an object of the row's columns) into the list item shown:
 * an object with the item's fields, {@code sectionTitle} naming the section it is in.</li>
 * </ul>
 * bindVariables is an object of the values the list is opened with. The rows are counted and read
 * a page at a time from the selected event's database.
 */
public class JavaScriptListQueryCursor {

    private static final String TAG = JavaScriptListQueryCursor.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    private static final String LIST_PARAMS = "listParams";
    private static final String LIST_QUERY = "listQuery";
    private static final String LIST_ITEM = "listItem";

    /**
     * The key of the list's table in the list parameters.
     */
    public static final String TABLE_NAME = "tableName";

    /**
     * The scope holds the script's functions and globals for every later call, so state the script
     * keeps there lasts between calls.
     */
    private final Scriptable scope;
    private final Scriptable bindVariables;
    private final Map<String, Object> listParams;

    private JavaScriptListQueryCursor(Scriptable scope, Scriptable bindVariables, Map<String, Object> listParams) {
        this.scope = scope;
        this.bindVariables = bindVariables;
        this.listParams = listParams;
    }

    /**
     * Runs the template's JavaScript and reads the list's parameters for the bind variables.
     *
     * @return the list's cursor, or null when the template has no script or the script fails or
     * gives no list parameters
     */
    public static JavaScriptListQueryCursor createUsingListTemplateAndBindVariables(ListTemplate listTemplate, Map<String, Object> bindVariables) {
        // No template or an empty script gives null, logged.
        if (listTemplate == null || TextUtils.isEmpty(listTemplate.getJavascript())) {
            CCLogger.warn(TAG, "createUsingListTemplateAndBindVariables", "no list template script: " + listTemplate);
            return null;
        }

        // Context.enter binds a context to this thread; each enter here is paired with
        // Context.exit in a finally.
        Context cx = enterContext();
        try {
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, listTemplate.getJavascript(), "list_template_" + listTemplate.getOid(), 1, null);

            // Made in the script's own scope, so the script sees a plain object.
            Scriptable bind = cx.newObject(scope);
            if (bindVariables != null) {
                for (Map.Entry<String, Object> entry : bindVariables.entrySet()) {
                    // javaToJS wraps each Java value so the script can read it.
                    ScriptableObject.putProperty(bind, entry.getKey(), Context.javaToJS(entry.getValue(), scope));
                }
            }

            // listParams runs once, here; the parameters stay fixed for the life of this cursor.
            JSONObject params = callForJson(cx, scope, LIST_PARAMS, bind);
            Map<String, Object> listParams = new HashMap<String, Object>();
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are kept as JSONObject gives them, so a nested object stays a JSONObject
                // or JSONArray.
                listParams.put(key, params.get(key));
            }
            if (DEBUG) {
                CCLogger.log(TAG, "createUsingListTemplateAndBindVariables", listTemplate.getOid() + " params " + listParams);
            }
            return new JavaScriptListQueryCursor(scope, bind, listParams);

        } catch (RhinoException | JavascriptUndefinedException | JSONException e) {
            CCLogger.error(TAG, "createUsingListTemplateAndBindVariables",
                    "list template " + listTemplate.getOid() + " failed: " + e.getMessage(), e);
            return null;
        } finally {
            // Exit runs on failure as well, so the thread is not left inside a context.
            Context.exit();
        }
    }

    /**
     * @return the list's parameters from the script (title, tableName, ...)
     */
    public Map<String, Object> getListParams() {
        return listParams;
    }

    /**
     * @return the table the list's rows come from, or null when the script names none
     */
    public String getTableName() {
        Object tableName = listParams.get(TABLE_NAME);
        // A tableName that is missing or not a string gives null.
        return (tableName instanceof String) ? (String) tableName : null;
    }

    /**
     * Nothing to prepare: {@link #hasAssets()} counts the assets when asked. Kept for the list
     * model, which calls it before the first page.
     */
    public void generateHasAssets() {
    }

    /**
     * @return true when the list's table has assets (images) in the event; false when the script
     * names no table
     */
    public boolean hasAssets() {
        String tableName = getTableName();
        // Counts the Asset rows whose entity_table_name is this table; it queries again on every
        // call.
        return tableName != null && SyncObject.getCount(Asset.class, "entity_table_name = ?", tableName) > 0;
    }

    /**
     * @return the number of rows of the whole list, 0 when the query fails
     */
    public synchronized int totalResultsCount() {
        // Each count runs listQuery in the script again.
        try {
            ListQuery query = listQuery();
            List<ContentValues> rows = queryHelper().resultsForQuery(
                    "SELECT COUNT(*) AS total FROM (" + query.sql + ")", query.args(), DBContextType.EVENT);
            // No result row or a null total both give 0.
            Integer total = rows.isEmpty() ? null : rows.get(0).getAsInteger("total");
            return total == null ? 0 : total;
        } catch (JavascriptUndefinedException e) {
            CCLogger.error(TAG, "totalResultsCount", e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Reads the page of rows that starts at the definition's offset ({@link MLLDefinition#PAGE_SIZE}
     * rows at most).
     *
     * @return the page's rows, or null when the event has no database
     */
    public synchronized Cursor queryResults(MLLDefinition definition) throws DatabaseException, JavascriptUndefinedException {
        ListQuery query = listQuery();
        // Copied so the query's own args are not changed; the LIMIT and OFFSET values go after the
        // script's args, in the order of their placeholders. E.g. args ["a"] at offset 40 become
        // ["a", PAGE_SIZE, "40"].
        List<String> args = new ArrayList<String>(query.args);
        args.add(String.valueOf(MLLDefinition.PAGE_SIZE));
        args.add(String.valueOf(definition.getOffset()));
        if (DEBUG) {
            CCLogger.log(TAG, "queryResults", query.sql + " " + args);
        }
        // A LIMIT is appended here, so the script's sql must not have its own.
        return queryHelper().cursorForRawQuery(query.sql + " LIMIT ? OFFSET ?", args.toArray(new String[args.size()]), DBContextType.EVENT);
    }

    /**
     * Turns the cursor's row at the position into its list item.
     *
     * @return the item, with its sectionTitle; null when the row is not there or the script fails
     */
    public synchronized JSONObject listItemResult(Cursor cursor, int position) {
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        // Off the rows first: a merge cursor skips a move to its current position, though the
        // page under it may have been moved directly since (while its rows were first read).
        cursor.moveToPosition(-1);
        // A position outside the cursor's rows gives null.
        if (!cursor.moveToPosition(position)) {
            return null;
        }
        Context cx = enterContext();
        try {
            Scriptable row = cx.newObject(scope);
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns are set by name; when two columns share a name, the later one's value is
                // kept.
                ScriptableObject.putProperty(row, cursor.getColumnName(i), columnValue(cursor, i));
            }
            return callForJson(cx, scope, LIST_ITEM, row);
        } catch (JavascriptUndefinedException e) {
            CCLogger.error(TAG, "listItemResult", e.getMessage(), e);
            return null;
        } finally {
            Context.exit();
        }
    }

    private ListQuery listQuery() throws JavascriptUndefinedException {
        Context cx = enterContext();
        try {
            JSONObject json = callForJson(cx, scope, LIST_QUERY, bindVariables);
            // A missing or empty sql is an error, not an empty list.
            String sql = json.optString("sql", null);
            if (TextUtils.isEmpty(sql)) {
                throw new JavascriptUndefinedException(LIST_QUERY + " returned no sql");
            }
            List<String> args = new ArrayList<String>();
            JSONArray jsonArgs = json.optJSONArray("args");
            if (jsonArgs != null) {
                for (int i = 0; i < jsonArgs.length(); i++) {
                    // A null arg stays null; any other goes in by toString, e.g. 5 gives "5" and
                    // true gives "true".
                    args.add(jsonArgs.isNull(i) ? null : jsonArgs.opt(i).toString());
                }
            }
            return new ListQuery(sql, args);
        } finally {
            Context.exit();
        }
    }

    /**
     * Calls the script's function with the argument and gives its result as JSON.
     */
    private static JSONObject callForJson(Context cx, Scriptable scope, String name, Object argument) throws JavascriptUndefinedException {
        Object function = ScriptableObject.getProperty(scope, name);
        // Also thrown when the name is bound to something other than a function.
        if (!(function instanceof Function)) {
            throw new JavascriptUndefinedException(name + " is not defined");
        }
        try {
            // Called with the scope as both scope and this.
            Object result = ((Function) function).call(cx, scope, scope, new Object[]{argument});
            if (result == null || result instanceof Undefined) {
                throw new JavascriptUndefinedException(name + " returned undefined");
            }
            // Stringified in JavaScript, then parsed, to move the result into org.json; an array
            // result makes JSONObject fail, giving "returned no object".
            Object json = NativeJSON.stringify(cx, scope, result, null, null);
            if (!(json instanceof String)) {
                throw new JavascriptUndefinedException(name + " returned no object");
            }
            return new JSONObject((String) json);
        } catch (RhinoException e) {
            throw new JavascriptUndefinedException(name + " failed: " + e.getMessage(), e);
        } catch (JSONException e) {
            throw new JavascriptUndefinedException(name + " returned no object", e);
        }
    }

    private static Object columnValue(Cursor cursor, int column) {
        switch (cursor.getType(column)) {
            case Cursor.FIELD_TYPE_INTEGER:
            case Cursor.FIELD_TYPE_FLOAT:
                // Integers reach the script as doubles, so values past 2^53 lose precision; e.g. 7
                // arrives as 7.0.
                return cursor.getDouble(column);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(column);
            // BLOB and NULL columns both reach the script as null.
            default:
                return null;
        }
    }

    private static Context enterContext() {
        Context cx = Context.enter();
        // Interpreted: no classes are generated at run time.
        cx.setOptimizationLevel(-1);
        return cx;
    }

    private static DatabaseQueryHelper queryHelper() {
        return StorageManager.getInstance().getDatabaseQueryHelper();
    }

    /**
     * The list's query as the script gives it.
     */
    private static class ListQuery {
        final String sql;
        final List<String> args;

        ListQuery(String sql, List<String> args) {
            this.sql = sql;
            this.args = args;
        }

        /**
         * A fresh array on each call, for the query helper.
         */
        String[] args() {
            return args.toArray(new String[args.size()]);
        }
    }
}
