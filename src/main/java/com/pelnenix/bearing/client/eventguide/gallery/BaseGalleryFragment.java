package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.List;

/**
 * A gallery screen of the images of one entity of the event, named by the arguments "tableName"
 * and "oid" (e.g. organizations / or1).
 */
public abstract class BaseGalleryFragment extends Fragment {

    /**
     * The arguments that name the entity.
     */
    static final String TABLE_NAME = "tableName";
    static final String OID = "oid";

    /**
     * Only the assets whose type starts with this are images; other assets (documents) stay out.
     */
    private static final String IMAGE_TYPES = "IMAGE%";

    /**
     * Organizer images first, then the images users shared (IMAGE_USER), each in the order they
     * were stored: the order in which the grid shows them and the detail pages through them.
     */
    private static final String ORDER = "asset_type = 'IMAGE_USER', pk";

    /**
     * @return the table of the entity whose images are shown
     */
    public String getTableName() {
        return argument(TABLE_NAME);
    }

    /**
     * @return the oid of the entity whose images are shown
     */
    public String getOid() {
        return argument(OID);
    }

    /**
     * Reads the entity's images from the event database. It needs only the arguments, so it may
     * run before the view exists.
     *
     * @return the images, organizer images first; empty when there are none
     */
    public List<Asset> getDetailImages() {
        return SyncObject.findByCriteria(Asset.class, "entity_table_name = ? AND entity_record_oid = ? AND asset_type LIKE ?",
                new String[]{getTableName(), getOid(), IMAGE_TYPES}, ORDER);
    }

    /**
     * Null when the fragment has no arguments or the key is absent.
     */
    private String argument(String key) {
        Bundle arguments = getArguments();
        return arguments != null ? arguments.getString(key) : null;
    }
}
