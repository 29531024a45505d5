package com.pelnenix.bearing.client.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.LoadableDisplayMetrics;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

@DatabaseTable(tableName = "launch_items")
public class LaunchItem extends SyncObject implements Parcelable, INavigable {

    public LaunchItem() {
    }

    public LaunchItem(Parcel in) {
        super(in);
    }

    private static final String TAG = LaunchItem.class.getSimpleName();
    public static final Parcelable.Creator<LaunchItem> CREATOR = new Parcelable.Creator<LaunchItem>() {
        public LaunchItem createFromParcel(Parcel in) {
            return new LaunchItem(in);
        }

        public LaunchItem[] newArray(int size) {
            return new LaunchItem[size];
        }
    };

    public static boolean isActivityFeedInEventGuide() {
        // Any launch item whose url starts with the event compass scheme counts, so a second such
        // item still yields true; the LIKE pattern is a prefix match, unlike isBadgeable which
        // matches anywhere in the url.
        return LaunchItem.getCount(LaunchItem.class, "url LIKE 'nx://eventCompass%'") > 0;
    }

    /**
     * Gets all LaunchItems that the user is allowed to view, ordered by sequence number.
     */
    public static List<LaunchItem> getAllViewableItems() {

        List<LaunchItem> launchItems = findByCriteria(LaunchItem.class, null, String.format("%s ASC", SEQUENCE_NUMBER));

        // Walks backwards so that removing an entry by index never shifts the positions still to
        // be visited; the sequence-number order of the survivors is kept.
        for (int i = launchItems.size() - 1; i >= 0; i--) {
            LaunchItem launchItem = launchItems.get(i);
            // Items the group restriction check rejects are dropped here, so callers never see
            // them; an empty table yields an empty list.
            if (!GroupRestriction.isUserAllowedToViewEntity("launch_items", launchItem.getOid())) {
                launchItems.remove(i);
            }
        }

        return launchItems;
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {

        // Starts from the parent's map so the inherited columns come first in iteration order,
        // followed by these in the order they are put.
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();

        toReturn.put(NAME, String.class);
        toReturn.put(DISPLAY_NAME, String.class);
        toReturn.put(URL, String.class);
        toReturn.put(SEQUENCE_NUMBER, Integer.class);
        toReturn.put(ICON_NAME, String.class);
        toReturn.put(AUTH_REQUIRED, Boolean.class);
        toReturn.put(APP_URL, String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Builds a fresh map on every call, so the key set reflects the same order as
        // propertyNamesAndTypes.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    //*****************************************************************************
    // Property Accessors
    //*****************************************************************************

    /**
     * Key for the string value in the fields that represents the name of the LaunchItem
     */
    public final static String NAME = "name";

    public String getName() {
        return getAsString(NAME);
    }

    public void setName(String Name) {
        put(NAME, Name);
    }

    /**
     * Key for the string value in the fields that represents the display name of the LaunchItem
     */
    public final static String DISPLAY_NAME = "display_name";

    public String getDisplayName() {
        return getAsString(DISPLAY_NAME);
    }

    public void setDisplayName(String name) {
        put(DISPLAY_NAME, name);
    }

    /**
     * Key for the string value in the fields that represents the internal url of this launch item
     */
    public final static String URL = "url";

    public String getUrl() {
        return getAsString(URL);
    }

    public void setUrl(String url) {
        put(URL, url);
    }

    /**
     * Key for the value in the fields that represents the sequence number
     */
    public final static String SEQUENCE_NUMBER = "sequence_number";

    public int getSequenceNumber() {
        return getAsIntPrimitive(SEQUENCE_NUMBER);
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        put(SEQUENCE_NUMBER, sequenceNumber);
    }

    //*****************************************************************************
    // Launch Item Property Accessors
    //*****************************************************************************

    /**
     * Key for the string value in the fields that represents the name of this LaunchItem's icon
     */
    public final static String ICON_NAME = "icon_name";

    public void setIconName(String iconName) {
        put(ICON_NAME, iconName);
    }

    public String getIconName() {
        return getAsString(ICON_NAME);
    }

    /**
     * Key for the value in the fields that represents if the Launch requires authentication.
     */
    public final static String AUTH_REQUIRED = "auth_required";

    public boolean isLocked() {
        // Unboxes the Boolean, so a row with no auth_required value throws a NullPointerException
        // here if the getter returns null.
        return getAuthRequired();
    }

    public Boolean getAuthRequired() {
        return getAsBoolean(AUTH_REQUIRED);
    }

    public void setAuthRequired(Boolean authRequired) {
        put(AUTH_REQUIRED, authRequired);
    }

    /**
     * Key for the string value in the fields that represents the url of the app to open
     */
    public final static String APP_URL = "app_url";

    public String getAppUrl() {
        return getAsString(APP_URL);
    }

    public void setAppUrl(String appUrl) {
        put(APP_URL, appUrl);
    }

    /**
     * Whether this launch item points to the event compass (activity feed) url.
     */
    public boolean isBadgeable() {
        // An empty or null url is never badgeable; otherwise any url containing the event compass
        // scheme anywhere qualifies.
        return TextUtils.isEmpty(getUrl()) ? false : getUrl().contains("nx://eventCompass");
    }

    /**
     * Joins property names with property values to make it easy to dump to log.
     */
    @Override
    public String toString() {

        return getFormattedValues("oid", NAME, DISPLAY_NAME, ICON_NAME, SEQUENCE_NUMBER, URL, AUTH_REQUIRED);
    }

    /**
     * Returns a possibly themed ILoadable used to load resize and apply tints
     * to icons within the application.
     *
     * @param res
     * @return an ILoadable for this LaunchItem.
     */
    public ILoadable getLoadable(Resources res) {

        return LaunchItem.getLoadable(getIconName(), getThemedIconName(), res);
    }

    /**
     * Static method for generating an ILoadable, falling back to a default
     * resource when no themed resource is available.
     *
     * @param override ideally a themed resource key
     * @param fallback name of the string resource used as the fallback
     * @param res      a resources object used for tinting the loadable
     * @return an ILoadable generated from themed or default data
     */
    public static ILoadable getLoadable(String override, String fallback, Resources res) {

        // This is the themed source object
        JSONObject json = ResourceProxy.getThemedImageJsonForKey(override);
        ILoadable l = null;

        // A default we can use, including all the fallback rules
        Resources det = ApplicationDelegate.getContext().getResources();
        // The screen density bucket drives both the icon size and which density variant of the
        // fallback path is chosen below.
        int scale = BucketUtil.DisplayBucket.valueOf(det.getDisplayMetrics().densityDpi).value();
        int dim = LoadableDisplayMetrics.iconDimension(ApplicationDelegate.isTablet(), scale);
        // Used when reflection cannot find a string resource named by fallback, so the compass
        // icon is the last-resort default.
        int id = R.string.ic_compass;

        try {
            // Looks up the R.string field whose name equals fallback; for a launch item that is
            // "ic_" plus its icon name.
            id = R.string.class.getDeclaredField(fallback).getInt(fallback);
        }
        catch (ReflectiveOperationException e) {

            // failed on reflection
            CCLogger.log(TAG,"getLoadable:","failed to generate default for " + fallback );
        }

        try{
            // The fallback string resource is formatted with the lower-cased density bucket name,
            // giving a per-density path.
            String path = det.getString(id, BucketUtil.DisplayBucket.valueOf(det.getDisplayMetrics().densityDpi).toString().toLowerCase(Locale.ENGLISH));
            l = new ThemedLoadable(path);
            // If the resource lookup fails, l stays null, and with no themed json the method
            // returns null.
            l = new SizedLoadable(l, null, dim, dim);
        }
        catch (Resources.NotFoundException e) {
            // drawable fail
            CCLogger.error(TAG, "getLoadable:", "failed to generate fallback for " + id, e);
        }

        // The current themed implementation will actually provide a JSONObject
        if (json != null) {

            ILoadable i = new ThemedLoadable(json);
            // The themed loadable is wrapped with the fallback l, so the default image is still
            // available behind the themed one.
            i = new SizedLoadable(i, l, dim, dim);
            l = i;

            // If this resource is tintable, go ahead and tint it
            // by default.
            if (res != null && l.isTintable()) {
                l.setThemedTintColor(res.getColor(com.pelnenix.appSr1E4rJug1.R.color.event_icons_tint));
            }
        }

        return l;
    }

    /**
     * @return A path into the theme banks
     * for the currently being displayed theme for this LaunchItem
     */
    public String getAssetPath() {

        JSONObject theme = ResourceProxy.getThemedImageJsonForKey(getIconName());
        if (theme != null) {
            return theme.optString("path");
        } else {
            return null;
        }
    }

    /**
     * @return A full url to the theme image
     * for the currently being displayed theme for this LaunchItem
     */
    public String getAssetUrl() {

        JSONObject theme = ResourceProxy.getThemedImageJsonForKey(getIconName());
        if (theme != null) {
            return theme.optString("uri");
        } else {
            return null;
        }
    }

    /**
     * Returns the icon name that works with themes: the icon name
     * prefixed with "ic_".
     *
     * @return the themed name for a launch item object
     */
    public String getThemedIconName() {

        // A null icon name yields the literal "ic_null".
        return "ic_" + getIconName();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
