/*
 * Loads the rows of a JavaScript-driven list query page by page into one merged cursor and
 * presents them as a sectioned list of JSON rows and header strings. loadWithMore fetches the
 * total count once, queries the page chosen by the definition's offset, appends that cursor to
 * mergeCursor and extends the position tracker, adding a header entry whenever the section title
 * changes. getNextPage returns a shallow clone whose offset is one page further, so successive
 * pages add to the same cursor, tracker, headers and cache. getItem resolves a row index through
 * the tracker, and local broadcasts announce page loads and the fully loaded state.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.list.MutableMergeCursor;
import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.exception.JavascriptUndefinedException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JavaScriptListQueryCursorModel extends CursorModel<JSONArray> implements PagedListLoader.PagedModel, ISectionedModel, Cloneable {
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;
    @SuppressWarnings("unused")
    private static final boolean DEBUG_PERFORMANCE = DebugConstants.DEBUG_PERFORMANCE;
    private static final String TAG = JavaScriptListQueryCursorModel.class.getSimpleName();

    /**
     * Taken from the "title" list parameter of the query cursor; null when the cursor or its
     * parameters are missing.
     */
    private String listTitle;
    /**
     * Holds the cursor of every loaded page; getItem reads data rows from it by their running data
     * index.
     */
    private MutableMergeCursor mergeCursor = new MutableMergeCursor(null);
    private JavaScriptListQueryCursor jsQueryCursor;
    /**
     * Carries the page offset and total record count passed to queryResults; each page clone gets
     * its own instance.
     */
    private MLLDefinition definition = new MLLDefinition();
    private ListTemplate listTemplate;
    private Map<String, Object> bindVariables;

    /**
     * JSON rows already built by getItem, keyed by list position; closeCursor and cleanDuplicate
     * replace it with an empty one.
     */
    private IndexedQueue activeCache = new IndexedQueue(20);

    public JavaScriptListQueryCursorModel(ListTemplate listTemplate, Map<String, Object> bindVariables) {
        super();

        this.listTemplate = listTemplate;
        this.bindVariables = bindVariables;

        // A null cursor leaves the title null and makes loadWithMore return without loading
        // anything.
        JavaScriptListQueryCursor cursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(listTemplate, bindVariables);
        if (cursor != null) {
            listTitle = (cursor.getListParams() != null) ? (String) cursor.getListParams().get("title") : null;
        }

        setJsQueryCursor(cursor);
    }

    private Map<String, Object> getBindVariables() {
        // Created lazily so bindVariablesMatch always compares two maps; two models built with
        // null bind variables therefore match.
        if (bindVariables == null)
            bindVariables = new HashMap<String, Object>();
        return bindVariables;
    }

    public JavaScriptListQueryCursor getJavaScriptQueryCursor() {
        return this.jsQueryCursor;
    }

    public void setJsQueryCursor(JavaScriptListQueryCursor jsq) {
        this.jsQueryCursor = jsq;
    }

    public String getListTitle() {
        return this.listTitle;
    }

    public String getTableName() {
        return (getJavaScriptQueryCursor() == null) ? null : getJavaScriptQueryCursor().getTableName();
    }

    public ListTemplate getListTemplate() {
        return listTemplate;
    }


    @Override
    public void broadcastPageLoad() {
        // Because the state is set to loading before sending, repeated calls during one page send
        // a single broadcast; loadWithMore later moves the state to loaded or error, which lets
        // the next page broadcast again.
        if (!getState().equals(Model.ModelState.loading)) {
            // this needs to happen in order for broadcast to be sent on subsequent pages
            setState(Model.ModelState.loading);

            Intent intent = new Intent("com.pelnenix.listPageFired");
            intent.setData(getDetailListUri());
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
    }


    /**
    * @see com.pelnenix.bearing.client.eventguide.list.loader.CursorModel#broadcastPageEnd()
    */
    @Override
    public void broadcastPageEnd() {
        // Sent only while no page is loading.
        if (!getState().equals(Model.ModelState.loading)) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(
                    new Intent("com.pelnenix.listFullyLoaded"));
        }
    }

    /**
    * @see com.pelnenix.bearing.client.eventguide.list.loader.CursorModel#getDetailListUri()
    */
    @Override
    public Uri getDetailListUri() {
        Uri.Builder builder = EventContentProvider.buildListUri(Event.getSelectedEvent(), "multi-level-lists");

        Uri uri;

        // An empty base URI is built as is; otherwise the template oid is appended as the last
        // path segment, so listTemplate must be non-null in that branch.
        if (TextUtils.isEmpty(builder.toString())) {
            uri = builder.build();
        } else {
            builder.appendPath(listTemplate.getOid());
            uri = builder.build();
        }

        return uri;
    }

    // PagedModel implementation

    /**
    * @see com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader.PagedModel#getNextPage()
    */
    @Override
    public PagedListLoader.PagedModel getNextPage() {

        // clone the current object
        JavaScriptListQueryCursorModel clone = null;

        // Returns null when no page remains, and also when cloning fails, because the clone
        // variable then stays null.
        if (!hasMore()) {
            return null;
        } else {
            try {
                clone = (JavaScriptListQueryCursorModel) clone();
            } catch (CloneNotSupportedException e) {
                // this should never be reached for this class
                CCLogger.error(TAG, "getNextPage: ", "this should never be reached for this class", e);
            }

            return clone;
        }
    }

    /**
    * @see com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader.PagedModel#getContentUri()
    */
    @Override
    public Uri getContentUri() {
        // Unlike getDetailListUri, no template oid is appended here.
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "multi-level-lists").build();
    }


    @Override
    public boolean hasCursor() {
        return (mergeCursor.getCount() > 0);
    }


    @Override
    public Cursor getMergeCursor() {
        return mergeCursor;
    }


    @Override
    public void closeCursor() {
        if (DEBUG) {
            CCLogger.log(TAG, String.format("closeCursor: ListLevel=%s state=%s", getListTemplate().getListLevel(), getState()));
        }

        // Clones made by getNextPage hold the same cursor and tracker references, so closing and
        // clearing here affects them as well.
        mergeCursor.close();
        // Clearing the headers and the tracker together keeps header indices held in the tracker
        // from pointing into a stale list; the rows cached by position go with them. A clean
        // duplicate has no tracker until its first page loads.
        sectionHeaders.clear();
        if (tracker != null) {
            tracker.clear();
        }
        activeCache = new IndexedQueue(20);

        // With needsReload, hasMore reports true, so paging can start again.
        setState(Model.ModelState.needsReload);
    }


    @Override
    public boolean isClosed() {
        return (mergeCursor != null && mergeCursor.isClosed());
    }


    @Override
    public boolean equals(Object object) {
        boolean equals = false;

        if (object instanceof JavaScriptListQueryCursorModel) {
            JavaScriptListQueryCursorModel that = (JavaScriptListQueryCursorModel) object;

            // A null template makes equals false even when compared with itself; the title may be
            // null on both (a template whose script names none).
            if (listTemplate != null && listTemplate.equals(that.getListTemplate()) && TextUtils.equals(listTitle, that.getListTitle())) {
                equals = bindVariablesMatch(that);
            }
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // Uses only the template, which equals also requires to match, so equal models always hash
        // alike.
        return (listTemplate == null) ? 0 : listTemplate.hashCode();
    }

    /**
     * super.clone() is shallow, so the clone shares the cursor, the positions and the cache with
     * this model (its page adds to them), but it gets a definition of its own: setting the offset
     * on the clone leaves this model's as it is. For example, an offset of 0 stays 0 here and is
     * 25 on the clone.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        JavaScriptListQueryCursorModel clonedModel = (JavaScriptListQueryCursorModel)super.clone();

        // advance to the next page of 25 records
        clonedModel.definition = new MLLDefinition();
        // Copying the total lets the clone's loadWithMore skip generateHasAssets and the count
        // query, which run only while the total is below zero.
        clonedModel.definition.setTotalRecordCount(this.definition.getTotalRecordsCount());
        clonedModel.definition.setOffset(this.definition.getOffset() + MLLDefinition.PAGE_SIZE);

        return clonedModel;
    }

    private boolean bindVariablesMatch(JavaScriptListQueryCursorModel that) {
        // Bind variables are compared as whole maps, key by key and value by value.
        return that.getBindVariables().equals(getBindVariables());
    }

    @Override
    public int getCount() {
        // Counts header entries as well as data rows, so this is the number of displayed rows.
        return (tracker == null) ? 0 : tracker.size();
    }


    @Override
    public Object getItem(int position) {
        if (tracker == null || tracker.size() <= position) {
            return null;
        }

        int val = tracker.get(position); // val will either be a header index or a data index according to type

        Object json = null;

        // Data rows are built once per position from the merge cursor at data index val and then
        // cached; e.g. with tracker entries [H0, D0, D1, H1, D2], position 4 gives val 2, the
        // third row across all loaded pages. Any other entry type, or a closed cursor, gives null.
        if (tracker.isData(position) && !getMergeCursor().isClosed()) {
            json = activeCache.get(position);
            if (json == null) {
                JSONObject jsonObject = jsQueryCursor.listItemResult(getMergeCursor(), val);
                json = jsonObject;
                activeCache.add(position, jsonObject);
            }
        } else if (tracker.isHeader(position) && !getMergeCursor().isClosed()) {
            // A header index past the end of the header list returns null instead of throwing.
            if (getSectionHeaderCount() <= val) {
                return null;
            }
            json = getSectionHeaders().get(val);
        }

        return json;
    }

    @Override
    public void loadWithMore(boolean forceReload) {
        if (jsQueryCursor == null) {
            return ;
        }

        // generate has asset for the javascript query cursor
        if (definition.getTotalRecordsCount() < 0) {
            jsQueryCursor.generateHasAssets();

            // load the total record count
            definition.setTotalRecordCount(jsQueryCursor.totalResultsCount());
        }

        // load the results
        Cursor cursor = loadResults();

        // add to merge cursor
        if (!mergeCursor.add(cursor)) {
            if (DEBUG) CCLogger.log(TAG, "loadWithMore: cursor already exists.");
        } else {
            if (DEBUG) CCLogger.log(TAG, "loadWithMore: added cursor");
        }

        // A null cursor leaves the tracker unchanged.
        initPositionTracker(cursor);

        // Null from loadResults means the query failed, and the error state makes hasMore report
        // false.
        setState((cursor == null) ? Model.ModelState.error : Model.ModelState.loaded);
    }


    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean hasMore() {
        boolean hasMore = false;

        switch (getState()) {
            case error:
                break;

            case loading:
            case needsReload:
                // loading or needing a reload means more pages can be fetched
                hasMore = true;

            // Also reached from loading and needsReload by fall-through; in every state except
            // error, more pages remain while the record count is below the definition's total,
            // e.g. 25 of 60 gives true and 60 of 60 gives false.
            default:
                if(getRecordCount() < definition.totalRecordsCount) { // we are checking against the definition in case the total rows changed from the original model
                    hasMore = true;
                }
                break;
        }

        return hasMore;
    }

    /**
    * @see com.pelnenix.bearing.client.global.model.list.ISectionedModel#getHeaderStringForPosition(int)
    */
    @Override
    public String getHeaderStringForPosition(int position) {
        Object item = getItem(position);

        String header = null;
        // Data rows come back as JSONObjects, so only header positions yield a string; all other
        // positions give null.
        if (item != null && item instanceof String) {
            header = (String) item;
        }

        return header;
    }


    @Override
    protected String stateToString() {
        String listLevel = (listTemplate != null) ? listTemplate.getListLevel() : "null";

        return super.stateToString() + String.format(", ListLevel=%s", listLevel);
    }


    @Override
    public Object cleanDuplicate() throws CloneNotSupportedException {

        // Starts from a shallow copy, then replaces every piece of per-load state, so the
        // duplicate shares only the template, title, bind variables and query cursor.
        JavaScriptListQueryCursorModel clonedModel = (JavaScriptListQueryCursorModel)super.clone();

        clonedModel.mergeCursor = new MutableMergeCursor(null);
        clonedModel.setState(Model.ModelState.needsReload);
        clonedModel.definition = new MLLDefinition();
        clonedModel.tracker = null;
        clonedModel.sectionHeaders = new ArrayList<String>();
        clonedModel.activeCache = new IndexedQueue(20);

        return clonedModel;
    }


    /**
     * Every exception is logged and swallowed, so a failed query returns null; initPositionTracker
     * then does nothing for that page, and loadWithMore puts the model in error.
     */
    private Cursor loadResults() {
        Cursor cursor = null;
        try {
            // perform the query
            if (getJavaScriptQueryCursor() != null) {
                // A null query cursor leaves the result null.
                cursor = getJavaScriptQueryCursor().queryResults(definition);
            }

        } catch (DatabaseException e) {
            // Database errors are only logged; the other two cases are also reported through
            // ErrorTracker.
            CCLogger.error(TAG, "loadResults",
                    String.format("Encountered exception while querying list template = %s, bind variables = %s. Error message = %s",
                            this.listTemplate, this.bindVariables, e.getLocalizedMessage()),e);

        } catch (JavascriptUndefinedException e) {
            String errorMessage = String.format("Encountered exception while querying list template = %s, bind variables = %s. Error message = %s",
                    this.listTemplate, this.bindVariables, e.getLocalizedMessage());
            CCLogger.error(TAG, "loadResults", errorMessage, e);
            ErrorTracker.logSilentException(JavaScriptListQueryCursorModel.class,
                    new Exception(errorMessage, e));

        } catch (Exception e) {
            String errorMessage = String.format("Encountered exception while querying list template = %s, bind variables = %s. Error message = %s",
                    this.listTemplate, this.bindVariables, e.getLocalizedMessage());
            CCLogger.error(TAG, "loadResults", errorMessage, e);
            ErrorTracker.logSilentException(JavaScriptListQueryCursorModel.class,
                    new Exception(errorMessage, e));
        }

        return cursor;
    }

    @Override
    protected void readFromParcel(Parcel source) {
        this.listTitle = source.readString();
        this.listTemplate = (ListTemplate) source.readParcelable(ListTemplate.class.getClassLoader());
        Bundle bindVars = source.readBundle();
        // Values are read with getString, so each bind variable comes back as a string, or as null
        // where the stored value is not a string.
        this.bindVariables = new HashMap<String, Object>();

        if (bindVars != null) {
            for (String key : bindVars.keySet()) {
                this.bindVariables.put(key, bindVars.getString(key));
            }

            // Without a bundle, the query cursor is left as it was.
            this.jsQueryCursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(listTemplate, bindVariables);
        }
    }

    private String sanitizeHeader(String header) {
        // Only one-character titles are upper-cased with the default locale, e.g. "b" becomes "B"
        // while "beta" stays as is.
        if (header.length() == 1) {
            header = header.toUpperCase(Locale.getDefault());
        }
        return header;
    }

    @Override
    protected void initPositionTracker(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        if (tracker == null) {
            tracker = new PositionTracker();
        }

        List<String> sectionHeaders = getSectionHeaders();

        String sectionHeader;
        JSONObject row;
        int resultCt = cursor.getCount();

        // used to guarantee the positioning of the data
        int dataStart = tracker.getDataCount();

        if (DEBUG) {
            CCLogger.log(TAG, "initPositionTracker: k=" + dataStart + " listLevel=" + getListTemplate().getListLevel());
        }

        if (DEBUG) {
            CCLogger.log(TAG, "initPositionTracker: columns=" + Arrays.toString(cursor.getColumnNames()));
        }

        // Data indices continue from earlier pages: with 25 rows already tracked, this page's
        // first row gets data index 25, which matches its place in the merge cursor when pages are
        // added in order.
        for (int i = 0; i < resultCt; ++i) {
            row = jsQueryCursor.listItemResult(cursor, i);
            sectionHeader = getSectionHeader(row);

            // Only the last header is compared, ignoring case, so rows titled "A", "A", "B" give
            // H0, D, D, H1, D; a section that continues from the previous page gets no second
            // header, and a title that comes back after another one gets a new header.
            if (sectionHeaders.isEmpty() || !(sectionHeaders.get(sectionHeaders.size() - 1).equalsIgnoreCase(sectionHeader))) {
                tracker.addHeader(sectionHeaders.size());
                sectionHeaders.add(sectionHeader);

                if (DEBUG) {
                    CCLogger.log(TAG, "initPositionTracker: added header at position " + sectionHeaders.size());
                }
            }

            tracker.addData(dataStart + i);
        }
    }

    private String getSectionHeader(JSONObject json) {
        // A missing title becomes "", so untitled rows share one empty header.
        String sectionHeader = (json != null) ? json.optString("sectionTitle", "") : "";

        return sanitizeHeader(sectionHeader);
    }


    public boolean hasAssets() {
        JavaScriptListQueryCursor jsCursor = getJavaScriptQueryCursor();
        // Reports no assets when there is no query cursor.
        return (jsCursor == null) ? false : jsCursor.hasAssets();
    }
}
