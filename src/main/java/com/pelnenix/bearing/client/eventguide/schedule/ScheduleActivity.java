/*
 * Turns nx URLs into schedule screens. On a fresh start the activity opens a fragment for the
 * launching intent. A new intent opens one only when its URL and tab key differ from the current
 * ones. The fragment is chosen by the URI host: the activities host gives ScheduleTabsFragment
 * with an optional numeric tab, the my-schedule host gives a nested or plain tabs controller
 * depending on two feature checks, and the invitations host gives ScheduleTabsFragment set to the
 * invitations tab. The intent's extras are merged into the arguments, and the fragment replaces
 * the container.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleTabsController;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.NestedMyScheduleTabsController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;

public class ScheduleActivity extends GuideActivity{

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the fragment manager restores the earlier fragment, so a new one is
		// only opened on first creation.
		if(savedInstanceState == null) {
			openFragment(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		if (!scheduleNxUrlCompare(getIntent().getData(), newIntent.getData())) {
			// setIntent must come first because openFragment reads getIntent() for the filter
			// query string and the transaction tag.
			setIntent(newIntent);
			openFragment(newIntent);
		}
	}

	private void openFragment(Intent intent) {
		// The intent must carry a data URI; a null one throws here.
		String type = intent.getData().getHost();
		Fragment frag = null;
		Bundle bundle = new Bundle();

		if(type.equals(getString(R.string.cc_data_host_schedule_activities))) {
			setTitle(getString(R.string.schedule_schedule_tab_title));
			frag = new ScheduleTabsFragment();
			final String tabIdString = intent.getData().getQueryParameter("tab");
			// Prevent NumberFormatException if there's no value for tab
			if (tabIdString != null) {
				try {
					int tabId = Integer.parseInt(tabIdString);
					// A query such as "?tab=3" becomes the int extra tab=3, which is later copied
					// into the fragment arguments.
					intent.putExtra("tab", tabId);
				} catch (NumberFormatException e) {
					// A tab value that is not a number is left out, so the first tab opens.
				}
			}
			bundle.putString("filterQueryString", this.getIntent().getDataString());
		} else if(type.equals(getString(R.string.cc_data_host_schedule_myschedule))) {
			setTitle(getString(R.string.schedule_my_schedule_tab_title));

			// The nested controller is used only when the app-level setting and the event feature
			// are both enabled.
			if (ApplicationSettings.isFeatureEnabled("attendee_appointments") && Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
				frag = new NestedMyScheduleTabsController();

			} else {
				frag = new MyScheduleTabsController();
			}

			// The extras are merged in below with putAll, so an extra named "tab" in the intent
			// overrides this value and the invitations int.
			bundle.putString("tab", getString(R.string.schedule_my_schedule_tab_title));
		} else if(type.equals(getString(R.string.cc_data_host_invitations))) {
			setTitle(getString(R.string.schedule_invitations_tab_title));
			frag = new ScheduleTabsFragment();
			bundle.putInt("tab", com.pelnenix.appSr1E4rJug1.R.id.invitations_tab);
		}

		// An unrecognised host leaves frag null, so the current fragment stays in place.
		if(frag != null) {
			if (null != intent.getExtras()) {
				bundle.putAll(intent.getExtras());
			}
			frag.setArguments(bundle);
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(com.pelnenix.appSr1E4rJug1.R.id.container, frag, getIntent().getData().toString());
			ft.commit();
		}
	}

    /**
     * Returns true when both URIs are null and false when only one is. Otherwise it returns false
     * only if the URIs differ and their tab keys also differ. For example, "?tab=My Schedule" and
     * "?tab=myschedule" both give the key "myschedule", so they count as the same.
     */
    public boolean scheduleNxUrlCompare(Uri oldUrl, Uri newUrl) {
        boolean result = true;

        if (oldUrl != null || newUrl != null) {
            if (oldUrl == null || newUrl == null) {
                result = false;
            } else if (oldUrl != null
                    && !oldUrl.equals(newUrl)
                    && !getTabKeyFromNxUrl(oldUrl).equals(
                    getTabKeyFromNxUrl(newUrl)))
                result = false;
        }

        return result;
    }

    public String getTabKeyFromNxUrl(Uri newUrl) {
        // Lowercasing and removing whitespace lets tab names that differ only in case or spacing
        // compare as equal.
        if (newUrl == null)
            return null;

        String newUrlKey;
        // The tab query parameter wins. After it comes a substring match on "://" plus the
        // invitations host, then the my-schedule host.
        if (newUrl.getQueryParameter("tab") != null) {
            newUrlKey = newUrl.getQueryParameter("tab").toLowerCase()
                    .replaceAll("\\s+", "");
        } else if (newUrl
                .toString()
                .toLowerCase()
                .contains(
                        "://"
                                + getResources().getString(
                                R.string.cc_data_host_invitations)
                                .toLowerCase())) {
            newUrlKey = getResources().getString(
                    R.string.cc_data_host_invitations).toLowerCase();
        } else if (newUrl
                .toString()
                .toLowerCase()
                .contains(
                        "://"
                                + getResources().getString(
                                R.string.cc_data_host_schedule_myschedule)
                                .toLowerCase())) {
            newUrlKey = getResources().getString(
                    R.string.cc_data_host_schedule_myschedule).toLowerCase();
        } else {
            // Any other URL falls back to the activities host key.
            newUrlKey = getResources().getString(
                    R.string.cc_data_host_schedule_activities).toLowerCase();
        }
        return newUrlKey;
    }
}
