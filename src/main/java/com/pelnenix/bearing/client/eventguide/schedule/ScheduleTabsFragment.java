package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsListFragment;
import com.pelnenix.bearing.client.eventguide.schedule.tabs.ScheduleTabsViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The schedule's pages in tabs: the tabs {@link ScheduleTabsViewModel} gives for the active event.
 * The argument tab picks the first page shown. An add button shows on the pages whose tab supports
 * it. The pages start their screens for results through this fragment (their parent), which hands
 * each result to the page shown.
 */
public class ScheduleTabsFragment extends Fragment {

    private static final String TAG = ScheduleTabsFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * The argument that picks the page shown first.
     */
    protected static final String TAB = "tab";

    private ScheduleTabsViewModel viewModel;
    private List<ScheduleTab> tabs = new ArrayList<ScheduleTab>();
    private final SparseArray<Fragment> pages = new SparseArray<Fragment>();
    private ViewPager pager;
    private View addButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_tabs, container, false);

        // With no active event the list stays empty: no pages, and the add button is hidden.
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            tabs = getTabs(event);
        }

        pager = (ViewPager) view.findViewById(R.id.schedule_view_pager);
        pager.setAdapter(new PagesAdapter(getChildFragmentManager()));
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.schedule_tab_layout);
        tabLayout.setupWithViewPager(pager);
        // The tab strip shows only when there is more than one page to choose from.
        tabLayout.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);

        addButton = view.findViewById(R.id.schedule_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment page = getCurrentPage();
                if (page instanceof BaseScheduleFragment) {
                    ((BaseScheduleFragment) page).handleAddScheduleItemAction();
                }
            }
        });

        // Only a first creation applies the tab argument; a restored pager keeps its page.
        // getSelectedTabIndex needs the view model, which getTabs sets, and tabs is non-empty only
        // after getTabs ran.
        if (savedInstanceState == null && !tabs.isEmpty()) {
            pager.setCurrentItem(getSelectedTabIndex(getArguments(), tabs), false);
        }
        // Runs after any setCurrentItem, so the button matches the page actually shown, also after
        // a restore.
        updateAddButton(pager.getCurrentItem());

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateAddButton(position);
                notifyPageSelected(position);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager makes its pages when it is laid out; the first page shown is told then.
        pager.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been removed before the posted run comes.
                if (isAdded()) {
                    notifyPageSelected(pager.getCurrentItem());
                }
            }
        });
    }

    /**
     * The tab titles are made again, so the invitations tab shows the pending invitations now.
     */
    @Override
    public void onResume() {
        super.onResume();
        pager.getAdapter().notifyDataSetChanged();
    }

    /**
     * The pages started their screens through this fragment: the result goes to the page shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment page = getCurrentPage();
        if (DEBUG) {
            CCLogger.log(TAG, "onActivityResult", "request " + requestCode + " result " + resultCode + " to " + page);
        }
        if (page != null) {
            // With no page made yet, the result is dropped.
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @return the tabs of the event, in page order
     */
    protected List<ScheduleTab> getTabs(Event event) {
        viewModel = new ScheduleTabsViewModel(event);
        return viewModel.getTabs();
    }

    /**
     * The page the arguments ask for: the argument tab is a tab's id (as R.id.invitations_tab), or a
     * page position (as the ?tab= of a link). The first page when it names none of the tabs.
     */
    protected int getSelectedTabIndex(Bundle args, List<ScheduleTab> tabs) {
        // Example with three tabs: tab = R.id.invitations_tab gives that tab's page. tab = 1 (not
        // a tab id) gives page 1. tab = 7 gives page 0.
        int tab = args == null ? -1 : args.getInt(TAB, -1);
        int index = viewModel.getTabIndex(tab);
        // As this code treats it, -2 from getTabIndex means the value is not one of the tabs' ids.
        if (index == -2 && tab >= 0 && tab < tabs.size()) {
            index = tab;
        }
        return index == -2 ? 0 : index;
    }

    /**
     * Makes the page of a tab; each page gets a copy of this fragment's arguments (among them the
     * filterQueryString of the schedule list).
     */
    protected Fragment createPage(ScheduleTab tab) {
        Fragment page;
        if (tab.getTabId() == R.id.schedule_tab) {
            page = new ScheduleListFragment();
        } else if (tab.getTabId() == R.id.my_schedule_tab) {
            page = new MyScheduleListFragment();
        } else if (tab.getTabId() == R.id.invitations_tab) {
            page = new InvitationsListFragment();
        } else {
            // Every tab id the view model can give needs a branch above.
            throw new IllegalArgumentException("no page for the tab " + getString(tab.getTitleId()));
        }
        // A copy, so no page can change this fragment's arguments or another page's.
        page.setArguments(getArguments() == null ? new Bundle() : new Bundle(getArguments()));
        return page;
    }

    /**
     * @return the page shown, or null before the pager has made it
     */
    protected Fragment getCurrentPage() {
        // pages is filled by instantiateItem, so a page is known only once the pager has asked for
        // it.
        return pager == null ? null : pages.get(pager.getCurrentItem());
    }

    private void updateAddButton(int position) {
        // Range-checked because tabs is empty when there is no active event.
        boolean supported = position >= 0 && position < tabs.size() && tabs.get(position).isAddButtonSupported();
        addButton.setVisibility(supported ? View.VISIBLE : View.GONE);
    }

    private void notifyPageSelected(int position) {
        Fragment page = pages.get(position);
        if (page instanceof BaseScheduleFragment && page.isAdded()) {
            ((BaseScheduleFragment) page).onPageSelected();
        }
    }

    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return createPage(tabs.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also gives back a page the fragment manager restored, so it is known here too.
            Fragment page = (Fragment) super.instantiateItem(container, position);
            // Kept by position, which getCurrentPage and notifyPageSelected look up.
            pages.put(position, page);
            return page;
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags each page with this id, so a restored page goes back to
            // its own tab even if the positions move.
            return tabs.get(position).getTabId();
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        /**
         * The tab's title; the invitations tab's with the number of pending invitations as its
         * badge, e.g. "Invitations (2)".
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = getString(tabs.get(position).getTitleId());
            int badge = tabs.get(position).getTabId() == R.id.invitations_tab ? Invitation.getBadgeCount() : 0;
            // Example: title "Invitations" with 2 pending gives "Invitations (2)". A count of 0
            // gives the bare title.
            return badge > 0 ? getString(R.string.schedule_tab_title_with_badge, title, badge) : title;
        }
    }
}
