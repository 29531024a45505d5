package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

import java.util.LinkedHashMap;

/**
 * An image or file attached to an entity of the event, e.g. an organizer photo (IMAGE_MAIN) or a
 * photo a user shared (IMAGE_USER).
 */
@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The parent's columns first, then the asset's four.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("asset_type", String.class);
        toReturn.put("asset_url", String.class);
        return toReturn;
    }

    /**
     * @return the kind of asset, e.g. "IMAGE_MAIN" or "IMAGE_USER"
     */
    public String getAssetType() {
        return getAsString("asset_type");
    }

    /**
     * Returns the thumbnail of the asset: the ":size" part of its url asks for the thumbnail of
     * the device's density, and the file is kept in the event's thumbnails directory.
     *
     * @param width  wanted width in pixels
     * @param height wanted height in pixels
     * @return the thumbnail loadable
     */
    public ILoadable getThumbnailLoadable(int width, int height) {
        // A new loadable is built on every call; nothing is kept on the asset.
        ListLoadable thumbnail = new ListLoadable(BucketUtil.parseThumbBucketFlag(getAsString("asset_url")));
        thumbnail.setIcon(false);
        return new SizedLoadable(thumbnail, null, width, height);
    }
}
