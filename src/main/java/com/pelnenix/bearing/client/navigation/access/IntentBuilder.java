package com.pelnenix.bearing.client.navigation.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.contacts.ContactCardInfoViewController;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryDispatchActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity;
import com.pelnenix.bearing.client.eventguide.list.multilevel.MultiLevelListActivity;
import com.pelnenix.bearing.client.eventguide.schedule.FilteredScheduleActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.eventguide.search.SearchActivity;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the intents that open the app's screens from navigation urls (nx://host?key=value...).
 */
public class IntentBuilder {

    private static final String TAG = IntentBuilder.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    /**
     * The screen that opens for each host of an nx url. Sponsors and eventCompass (the activity
     * feed) have no screen in the app, so their urls are viewed like any other.
     */
    private static final Map<String, Class<? extends Activity>> ACTIVITIES_FOR_HOSTS = new HashMap<String, Class<? extends Activity>>();

    static {
        // The hosts equal the strings cc_data_host_* of the screens.
        ACTIVITIES_FOR_HOSTS.put("activities", ScheduleActivity.class);
        // Three hosts share ScheduleActivity. In the intent, only the data url, whose host
        // differs, tells them apart.
        ACTIVITIES_FOR_HOSTS.put("mySchedule", ScheduleActivity.class);
        ACTIVITIES_FOR_HOSTS.put("invitations", ScheduleActivity.class);
        ACTIVITIES_FOR_HOSTS.put("filteredActivities", FilteredScheduleActivity.class);
        ACTIVITIES_FOR_HOSTS.put("detail", DetailActivity.class);
        // nx://gallery?tableName=..&oid=..[&galleryMode=grid]: an entity's images, full size by default.
        ACTIVITIES_FOR_HOSTS.put("gallery", GalleryDispatchActivity.class);
        ACTIVITIES_FOR_HOSTS.put("notes", MyNotesActivity.class);
        ACTIVITIES_FOR_HOSTS.put("search", SearchActivity.class);
        ACTIVITIES_FOR_HOSTS.put("multiLevelList", MultiLevelListActivity.class);
    }

    /**
     * Returns the intent that opens the url. An nx url whose host has a screen opens that screen;
     * any other url is viewed (ACTION_VIEW), an nx url only within this app. The url is the
     * intent's data, and each of its query parameters is a String extra of the same name.
     *
     * @param context the context that starts the intent
     * @param url     the url to open
     * @return the intent, never null
     */
    public Intent buildBaseActivityIntentFromNxUrl(Context context, String url) {
        // A null url parses as empty: it has no host and no extras, and ends as an ACTION_VIEW
        // intent.
        Uri uri = Uri.parse(url == null ? "" : url);
        String host = uri.getHost();
        // The scheme is not checked here, so any url whose host is in the map opens that screen.
        Class<? extends Activity> activity = host == null ? null : ACTIVITIES_FOR_HOSTS.get(host);

        Intent intent;
        if (activity != null) {
            intent = new Intent(context, activity);
            intent.setData(uri);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
            // Limiting nx urls to this package keeps other apps that claim the scheme from
            // receiving them. If no activity in this package matches, startActivity throws
            // ActivityNotFoundException.
            if (context.getString(R.string.cc_url_scheme).equals(uri.getScheme())) {
                intent.setPackage(context.getPackageName());
            }
        }

        // Every extra is a String, so a receiving screen must read values such as the oid with
        // getStringExtra.
        Map<String, String> parameters = NavigatorUrl.parseQueryParameters(url);
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            intent.putExtra(parameter.getKey(), parameter.getValue());
        }

        if (DEBUG) {
            CCLogger.log(TAG, "buildBaseActivityIntentFromNxUrl", url + " -> " + intent);
        }
        return intent;
    }

    /**
     * Returns the intent that opens a person's contact card: the person's detail
     * (nx://detail?tableName=people&amp;oid=...), with the person's job title and company (columns
     * job_title and company_name of the people table) as the Parcelable extra
     * "contact_card_info". Reads the event's database.
     *
     * @param context the context that starts the intent
     * @param oid     the person's oid
     * @return the intent, never null
     */
    public Intent buildContactCardIntent(Context context, String oid) {
        String url = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", "people")
                .appendQueryParameter("oid", oid)
                .build().toString();
        Intent intent = buildBaseActivityIntentFromNxUrl(context, url);
        Person person = SyncObject.findFirstByOid(Person.class, oid);
        // With no row for the oid the intent is still built, and the card info then holds two
        // nulls.
        String jobTitle = (person == null) ? null : person.getAsString("job_title");
        String company = (person == null) ? null : person.getAsString("company_name");
        intent.putExtra("contact_card_info", new ContactCardInfoViewController.ContactCardInfo(jobTitle, company));
        return intent;
    }
}
