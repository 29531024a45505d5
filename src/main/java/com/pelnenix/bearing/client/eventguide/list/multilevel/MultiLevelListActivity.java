/*
 * Shows a list template's rows a page at a time. onCreate wires the list view and adapter and
 * starts the loader. onCreateLoader turns the intent's url into a template oid and bind variables.
 * onLoadFinished keeps the loader's model, sets the title and hands the model to the adapter.
 * onScroll asks the same loader for the next page when the last shown row comes into view. The
 * loadingPage flag, set before each request and cleared on each delivery, keeps page requests to
 * one at a time.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A multi-level list of the guide (nx://multiLevelList?oid=&lt;list template oid&gt;&amp;...): the
 * template's list, titled as its script says, with its section headers. The list is loaded a page
 * at a time; scrolling to its end loads the next page. The url's other parameters are the list's
 * bind variables.
 */
public class MultiLevelListActivity extends GuideActivity
        implements LoaderManager.LoaderCallbacks<PagedListLoader.PagedModel>, AbsListView.OnScrollListener {

    private static final String TAG = MultiLevelListActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    /**
     * The same id is used to start the loader in onCreate and to look it up again in onScroll.
     */
    private static final int LIST_LOADER = 1;

    /**
     * The url parameter with the oid of the list template.
     */
    private static final String OID = "oid";

    private ListAdapter adapter;
    /**
     * Null before the first delivery and after a reset; onScroll checks for null before paging.
     */
    private JavaScriptListQueryCursorModel model;

    /**
     * True while a page is being loaded.
     */
    private boolean loadingPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUpButton();
        getLayoutInflater().inflate(R.layout.view_list, (ViewGroup) findViewById(R.id.container), true);
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        // Set before initLoader so that scroll callbacks from the first layout request no further
        // page until onLoadFinished clears it.
        loadingPage = true;
        getSupportLoaderManager().initLoader(LIST_LOADER, null, this);
    }

    @Override
    public Loader<PagedListLoader.PagedModel> onCreateLoader(int id, Bundle args) {
        Uri data = getIntent().getData();
        String templateOid = null;
        Map<String, Object> bindVariables = new HashMap<String, Object>();
        if (data != null) {
            templateOid = data.getQueryParameter(OID);
            // Each parameter other than oid becomes a string bind variable; for example,
            // ?oid=A&day=2 gives template oid "A" and {day: "2"}.
            for (String name : data.getQueryParameterNames()) {
                if (!OID.equals(name)) {
                    bindVariables.put(name, data.getQueryParameter(name));
                }
            }
        }
        return new TemplateListLoader(this, templateOid, bindVariables);
    }

    @Override
    public void onLoadFinished(Loader<PagedListLoader.PagedModel> loader, PagedListLoader.PagedModel page) {
        // Cleared even when page is null, so the flag never stays set after a delivery.
        loadingPage = false;
        // The cast relies on the loader delivering the model that createFirstPage made.
        model = (JavaScriptListQueryCursorModel) page;
        // The activity keeps its current title when the model has none or an empty one.
        if (model != null && !TextUtils.isEmpty(model.getListTitle())) {
            setTitle(model.getListTitle());
        }
        if (DEBUG) {
            CCLogger.log(TAG, "onLoadFinished", "rows: " + (model == null ? 0 : model.getCount()));
        }
        adapter.show(model);
    }

    @Override
    public void onLoaderReset(Loader<PagedListLoader.PagedModel> loader) {
        // The model is dropped so that neither onScroll nor the adapter reads it after the loader
        // lets go of its data.
        model = null;
        adapter.show(null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // At the end of the rows shown, load the next page (one at a time).
        if (!loadingPage && model != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount && model.hasMore()) {
            // For example, with first visible row 15, 10 rows visible and 25 in total, 15 + 10 >=
            // 25, so the next page is asked for; the check also requires that the model reports
            // more rows.
            Loader<PagedListLoader.PagedModel> loader = getSupportLoaderManager().getLoader(LIST_LOADER);
            // The flag stays set only when the loader accepted the request; a missing loader or a
            // false answer lets a later scroll try again.
            loadingPage = loader != null && ((PagedListLoader) loader).loadNextPage();
        }
    }

    /**
     * Loads the list of a template: the first page makes the template's model.
     */
    private static class TemplateListLoader extends PagedListLoader {

        private final String templateOid;
        private final Map<String, Object> bindVariables;

        TemplateListLoader(Context context, String templateOid, Map<String, Object> bindVariables) {
            super(context);
            this.templateOid = templateOid;
            this.bindVariables = bindVariables;
        }

        @Override
        protected PagedModel createFirstPage() {
            ListTemplate template = SyncObject.findFirstByOid(ListTemplate.class, templateOid);
            // With no template the page is null, and onLoadFinished then shows an empty list.
            if (template == null) {
                CCLogger.warn(TAG, "createFirstPage", "no list template " + templateOid);
                return null;
            }
            return new JavaScriptListQueryCursorModel(template, bindVariables);
        }
    }

    /**
     * The rows of the model: section headers and items (title and subtitle). It shows the rows
     * loaded when it was last told, so the list does not change while a page loads.
     */
    private static class ListAdapter extends BaseAdapter {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        private final LayoutInflater inflater;
        private JavaScriptListQueryCursorModel model;
        /**
         * Zero whenever the model is null, so the list view never calls getItem or getView against
         * a null model.
         */
        private int count;

        ListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void show(JavaScriptListQueryCursorModel model) {
            this.model = model;
            count = (model == null) ? 0 : model.getCount();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return model.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A non-null header string marks a header row; getView makes the same test, which
            // keeps recycled views of one type from being bound as the other.
            return (model.getHeaderStringForPosition(position) != null) ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String header = model.getHeaderStringForPosition(position);
            if (header != null) {
                // The list view passes a convertView only of this position's view type, so a
                // header row reuses only a header layout.
                View view = (convertView != null) ? convertView : inflater.inflate(R.layout.list_header_global_search, parent, false);
                ((TextView) view.findViewById(R.id.list_header_title)).setText(header);
                return view;
            }

            View view = (convertView != null) ? convertView : inflater.inflate(R.layout.list_item_simple, parent, false);
            Object item = model.getItem(position);
            // An item that is not a JSONObject is shown as an empty one: the title is blank and
            // the subtitle is hidden.
            JSONObject json = (item instanceof JSONObject) ? (JSONObject) item : new JSONObject();
            ((TextView) view.findViewById(R.id.list_item_title)).setText(json.optString("title"));
            TextView subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
            String subtitleText = json.optString("subtitle");
            subtitle.setText(subtitleText);
            // Visibility is set on every bind because a recycled view may still hide a subtitle
            // from an earlier row.
            subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
