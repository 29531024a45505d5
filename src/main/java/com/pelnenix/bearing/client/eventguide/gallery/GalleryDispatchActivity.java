/*
 * Chooses a gallery fragment from the launching intent and hosts it. onCreate reads the
 * galleryMode extra and falls back to DETAIL when it resolves to null. It then builds a grid or
 * detail fragment, adds the data URI's query parameters to the extras bundle, nests the intent
 * extras under a fixed key, and installs the fragment as the container's only content.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import java.util.Hashtable;

public class GalleryDispatchActivity extends AppCompatActivity {
    public static final GalleryMode DEFAULT_MODE = GalleryMode.DETAIL;
    private String default_fragment_tag = "centerFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_no_toolbar_base_activity);

        Bundle bundle = getIntent().getExtras();
        // The extras bundle is used as is, so the intent must carry extras; the same bundle later
        // becomes the fragment's arguments.
        GalleryMode mode = GalleryMode.fromString(bundle.getString("galleryMode"));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (mode == null) {
            mode = DEFAULT_MODE;
        }
        Fragment targetFragment;
        // Only GRID picks the grid fragment; any other mode, including the DETAIL default, gets
        // the detail fragment.
        if (GalleryMode.GRID == mode) {
            targetFragment = new GalleryGridFragment();
        }
        else {
            targetFragment = new GalleryDetailFragment();
        }
        // Merge the query parameters of the intent's URI and the intent's extras into the fragment arguments.
        String dataString = getIntent().getDataString();
        Hashtable<String, String> qMap = NavigatorUrl.parseQueryParameters(dataString);
        for ( String key : qMap.keySet() ) {
            bundle.putString(key, qMap.get(key));
        }
        bundle.putBundle("com.pelnenix.extraData", getIntent().getExtras());
        targetFragment.setArguments(bundle);
        // replace, rather than add, leaves one fragment in the container, found later by the tag
        // centerFragment.
        ft.replace(R.id.container, targetFragment, default_fragment_tag).commit();
    }
}
