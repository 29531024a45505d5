package com.pelnenix.bearing.client.eventguide.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The SearchActivity shows the FullTextSearchFragment.
 */
public class SearchActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.universal_search));
        if (savedInstanceState == null) {
            openFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // The fragment isn't recreated for a new intent, so recreate it manually
        // when the new intent targets a different host.
        if(!newIntent.getData().getHost().equals(getIntent().getData().getHost())) {
            setIntent(newIntent);
            openFragment();
        }
    }

    private void openFragment() {
        Fragment frag = new FullTextSearchFragment();
        // The intent extras become the fragment arguments, which is where FullTextSearchFragment
        // reads the "query" and "search" keys.
        frag.setArguments(getIntent().getExtras());
        // replace under the same tag swaps out any earlier search fragment in the container
        // instead of stacking another one.
        getSupportFragmentManager().beginTransaction().replace(com.pelnenix.appSr1E4rJug1.R.id.container, frag, "centerFragment").commit();
    }

}
