package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the full image of a thumbnail: the gallery in detail mode, which pages through the
 * entity's images starting at the one tapped.
 */
public class FullScreenImageLoader {

    private static final String TAG = FullScreenImageLoader.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    private final Context context;
    private final String tableName;
    private final String oid;

    /**
     * The images in the order they were added, which is the order the gallery shows them.
     */
    private final List<Asset> assets = new ArrayList<Asset>();

    /**
     * @param context   the screen that opens the images
     * @param tableName the table of the entity the images belong to
     * @param oid       the oid of that entity
     */
    public FullScreenImageLoader(Context context, String tableName, String oid) {
        this.context = context;
        this.tableName = tableName;
        this.oid = oid;
    }

    /**
     * Adds an image that the full-screen view pages through.
     */
    public void addAsset(Asset asset) {
        assets.add(asset);
    }

    /**
     * Logs the photo as viewed and opens it full screen, at its place among the added images.
     */
    public void show(Asset asset) {
        // indexOf compares with equals and gives -1 for an image that was not added, which opens
        // the first image. The position indexes the gallery's own query, so images must be added
        // in that same order.
        int position = Math.max(0, assets.indexOf(asset));
        if (DEBUG) {
            CCLogger.log(TAG, "show", String.format("%s %s: image %s at %s", tableName, oid, asset.getOid(), position));
        }
        // Logged before the activity starts, every time a thumbnail is tapped.
        AnalyticsEngine.logEventPhotoViewed(tableName, oid, asset.getOid());

        Intent intent = new Intent(context, GalleryDispatchActivity.class);
        // GalleryDispatchActivity picks the fragment from this extra.
        intent.putExtra("galleryMode", GalleryMode.DETAIL.name());
        // The gallery queries images again from these two values, not from the list held here.
        intent.putExtra(BaseGalleryFragment.TABLE_NAME, tableName);
        intent.putExtra(BaseGalleryFragment.OID, oid);
        intent.putExtra(GalleryDetailFragment.POSITION, position);
        context.startActivity(intent);
    }
}
