package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.pelnenix.appSr1E4rJug1.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid of icon-and-text items shown in an alert dialog; the selected index goes to the click
 * delegate.
 */
@Instrumented
public class GridDialogFragment extends DialogFragment {

    /**
     * Bundle keys for the arguments; TEXT and ICON are also the SimpleAdapter map keys that bind
     * to the item layout views.
     */
    private static String DIALOG_TITLE = "dialogTitle";
    private static String TEXTS_ARRAY = "textsArray";
    private static String ICONS_RESOURCE_ARRAY = "iconsResourceArray";
    private static String NUM_OF_COLUMNS = "numOfColumns";
    private static String TEXT = "text";
    private static String ICON = "icon";

    public interface GridDialogOnItemClickListenerDelegate {
        public void onItemClick(int itemIndex);
    }

    private GridDialogOnItemClickListenerDelegate gridItemClickDelegate;

    /**
     * Used to provide outer fragment/activity/etc a callback for a grid-item click events.
     *
     * @return The click delegate, to be called when user selects a grid item.
     */
    public GridDialogOnItemClickListenerDelegate getDialogOnClickDelegate() {
        return gridItemClickDelegate;
    }

    /**
     * Sets the on grid-item click delegate.
     *
     * @param delegate Will be called when user clicks a grid-item in this dialog.
     */
    public void setDialogOnClickDelegate(GridDialogOnItemClickListenerDelegate delegate) {
        gridItemClickDelegate = delegate;
    }

    /**
     * Use this method to build the grid dialog fragment.
     * The strings and images should be equal in size and indexes.
     *
     * @param dialogTitle       title of the dialog fragment
     * @param textsArray        texts array to display in the grid
     * @param iconResourceArray images array to display in the grid
     * @param numOfColumn       number of columns in the grid
     */
    public static GridDialogFragment buildDialog(String dialogTitle, String[] textsArray, int[] iconResourceArray, int numOfColumn) throws IllegalArgumentException {
        if (textsArray.length != iconResourceArray.length)
            throw new IllegalArgumentException("texts array size not equals to icons array size");
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_TITLE, dialogTitle);
        bundle.putStringArray(TEXTS_ARRAY, textsArray);
        bundle.putIntArray(ICONS_RESOURCE_ARRAY, iconResourceArray);
        bundle.putInt(NUM_OF_COLUMNS, numOfColumn);
        GridDialogFragment dialog = new GridDialogFragment();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Everything is read back from the arguments rather than fields so the dialog can be
        // rebuilt by the framework from its saved arguments.
        String title = getArguments().getString(DIALOG_TITLE);
        String[] texts = getArguments().getStringArray(TEXTS_ARRAY);
        int[] iconsResourceIds = getArguments().getIntArray(ICONS_RESOURCE_ARRAY);
        int numOfColumns = getArguments().getInt(NUM_OF_COLUMNS);
        builder.setTitle(title);

        GridView gridView = (GridView) getActivity().getLayoutInflater().inflate(R.layout.grid_dialog_fragment, null);
        List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < texts.length; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            // SimpleAdapter binds map values as strings, so the icon resource id is turned into
            // text, for example 2130837504 becomes "2130837504", and the adapter resolves it for
            // the image view.
            map.put(ICON, Integer.toString(iconsResourceIds[i]));
            map.put(TEXT, texts[i]);
            fillMaps.add(map);
        }

        String[] from = new String[]{ICON, TEXT};
        gridView.setNumColumns(numOfColumns);
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), fillMaps, R.layout.grid_dialog_base_item, from,
                new int[]{R.id.grid_element_image, R.id.grid_element_text});
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a delegate a click does nothing and the dialog stays open; with one, the
                // delegate runs before the dialog is dismissed.
                if (getDialogOnClickDelegate() != null) {
                    getDialogOnClickDelegate().onItemClick(position);
                    dismiss();
                }
            }
        });
        builder.setView(gridView);
        return builder.create();
    }

    /**
     * Uses the fixed tag "alertDialog", so any fragment already shown with that tag, even another
     * dialog type, prevents this one from showing.
     */
    public void show(FragmentManager supportFragmentManager) {

        FragmentTransaction ft = supportFragmentManager.beginTransaction();
        Fragment frag = supportFragmentManager.findFragmentByTag("alertDialog");
        // Ensure multiple copies of this dialog are not created if the dialogs are
        // summoned in rapid succession.
        if (frag == null) {
            show(ft, "alertDialog");
        }
    }

    @Override
    public void onStart() {
        // Reports start and stop to the New Relic state monitor as if this dialog were an
        // activity.
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
