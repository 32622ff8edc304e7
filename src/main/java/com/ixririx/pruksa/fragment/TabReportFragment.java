/*
 * Shows reports in a two-page pager, Pending and Resolved, inside the host activity's toolbar,
 * which has a back button and an add button. onCreate runs first and reads the user type and the
 * incident-report permission from the session. onCreateView then builds the pager, sets up the
 * toolbar, decides whether the two buttons are visible and wires them. Tab setup is posted so that
 * it runs after the view is laid out. The child pages and the add screen all receive FRAGMENT_FROM
 * set to this fragment's tag and FRAGMENT_FROM_ROOT set to the origin read from the arguments.
 */
package com.ixririx.pruksa.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.TabLayoutHelper;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class TabReportFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Sets both the adapter's page count and the offscreen limit; getPageTitle and getItem only
     * handle positions 0 and 1, so a larger value needs new cases there.
     */
    private int tabCount = 2;
    private MyAdapter adapter;
    private TabLayoutHelper tabLayoutHelper;
    private final String logTag = "TabReportFragment";
    private String fromFragment = "";
    private String userType = "";
    private AccountSettingManager accountSettingManager;
    /**
     * Stays true unless onCreate finds a system role without incident-report permission, and it
     * only affects STAFF and OWNER users.
     */
    private boolean canAddReport = true;
    SessionManager sessionManager;

    public TabReportFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_tab_viewer, container, false);
        tabLayout = (TabLayout)rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
        adapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // A limit equal to tabCount keeps both pages alive, so switching tabs does not recreate
        // either page.
        viewPager.setOffscreenPageLimit(tabCount);
        // Must run before the getSupportActionBar calls below, because it installs the activity's
        // toolbar as the action bar they act on.
        setupToolbar();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().show();

        ((TextView)(getActivity().findViewById(R.id.toolbar_title))).setText(getResources().getString(R.string.txt_report));
        final ImageButton add_btn = (ImageButton)getActivity().findViewById(R.id.toolbar_icon);
        add_btn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_content_add));

        // Both parts must hold for the button to be hidden. For example, OWNER without permission
        // gives GONE, while any other user type, or an empty one when logged out, stays VISIBLE
        // even without permission.
        if ((userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) && !canAddReport) {
            add_btn.setVisibility(View.GONE);
        }
        else {
            add_btn.setVisibility(View.VISIBLE);
        }

        Bundle bundle = getArguments();

        if (bundle != null) {
            // Stays empty when the key is absent; the back button, the add handler and the
            // adapter's page arguments all read this value.
            fromFragment = bundle.getString("FRAGMENT_FROM", "");
            Log.d(logTag, "bundle: " + bundle);
        }

        ImageButton back_btn = (ImageButton)getActivity().findViewById(R.id.toolbar_back_btn);
        // The back button is hidden only for this one origin value, compared case-insensitively;
        // every other origin shows it.
        if (fromFragment.equalsIgnoreCase("CommitteeHomeActivityBM")) {
            back_btn.setVisibility(View.GONE);
        }
        else {
            back_btn.setVisibility(View.VISIBLE);
        }
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry, then hides the action bar that onCreateView
                // showed.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                Fragment fragment = new ReportAddFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "TabReportFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fromFragment);

                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Hiding rather than replacing keeps this fragment and its pager state in the
                // manager. The back-stack entry lets a pop undo both the hide and the add, which
                // reveals this screen again.
                fragmentTransaction.hide(TabReportFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("TabReportFragment");
                fragmentTransaction.commit();
            }
        });

        // The tab setup is posted so it runs after the view is laid out, and only when isAdded() returns
        // true at that point.
        final Bundle tabBundle = getArguments();
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the fragment has been detached; in that case
                // the tab setup is skipped.
                if (isAdded()) {
                    tabLayout.setupWithViewPager(viewPager);
                    tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                    tabLayoutHelper.setAutoAdjustEnabled(true);

                    if (tabBundle != null) {
                        // getInt returns 0 when the key is absent, so the Pending tab is the
                        // default. Calling it after setupWithViewPager keeps the tab indicator in
                        // step with the page.
                        int tabPosition = tabBundle.getInt("selectedTab");
                        viewPager.setCurrentItem(tabPosition);
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so userType and canAddReport are already decided when
        // the add button's visibility is set.
        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            HashMap<String, String> userDetailMap = sessionManager.getUserDetails();
            userType = userDetailMap.get("usertype");

            accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
            accountSettingManager.getAvailabilityMap();
            // Adding reports is disabled when the role has no incident report access
            if (CommonUtilities.hasSystemRole && !CommonUtilities.systemRoleManagers.isEmpty()) {
                // Only checked when the system-role flag is set and the map is not empty;
                // otherwise canAddReport keeps its default of true.
                if (!CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").hasPermission()) {
                    canAddReport = false;
                }
            }
        }
    }

    /**
     * Switches off the home/up affordance and the built-in title; the visible title goes through
     * the separate toolbar_title view instead.
     */
    public void setupToolbar(){
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getSupportActionBar().setHomeButtonEnabled(false);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * FragmentPagerAdapter calls getItem only the first time a page is needed and keeps the
     * created fragments in the child fragment manager.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0 and 1 has no title and returns null.
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_pending);
                case 1:
                    return getResources().getString(R.string.txt_resolved);
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a fresh bundle that names this fragment as its origin and passes the
            // root origin through.
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "TabReportFragment");
            bundle.putString("FRAGMENT_FROM_ROOT", fromFragment);

            switch (position) {
                case 0:
                    Fragment resolvedFragment = new ReportPendingFragment();
                    resolvedFragment.setArguments(bundle);
                    return resolvedFragment;
                case 1:
                    resolvedFragment = new ReportResolvedFragment();
                    resolvedFragment.setArguments(bundle);
                    return resolvedFragment;
            }
            return null;
        }
    }
}
