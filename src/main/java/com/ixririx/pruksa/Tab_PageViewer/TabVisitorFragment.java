/*
 * Shows today's visitor lists as four swipeable tabs and sets up the host activity's shared
 * toolbar for them. onCreateView builds a pager whose adapter creates one list fragment per tab in
 * the child fragment manager. It reads the user type from the session and the caller's arguments,
 * which decide whether the toolbar back button shows and which tab opens first. The tab strip is
 * linked to the pager only in a posted runnable, so the tabs appear after the view is attached.
 */
package com.ixririx.pruksa.Tab_PageViewer;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.VisitorBlacklistedNewFragment;
import com.ixririx.pruksa.fragment.VisitorCheckedInNewFragment;
import com.ixririx.pruksa.fragment.VisitorCheckedOutNewFragment;
import com.ixririx.pruksa.fragment.VisitorHistoryFragment;
import com.ixririx.pruksa.fragment.VisitorPreRegisterNewFragment;
import com.ixririx.pruksa.helper.TabLayoutHelper;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class TabVisitorFragment extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Serves as both the adapter's page count and the off-screen limit. getPageTitle and getItem
     * only handle positions 0 to 3, so raising it also needs new cases there.
     */
    private int pageCount = 4;
    private TabLayoutHelper tabLayoutHelper;
    private SessionManager sessionManager;
    private String userType;

    private final String logTag = "TabVisitorFragment";
    /**
     * Static, so one value is shared by every instance. Each onCreateView overwrites it, and it
     * falls back to "" when no arguments are passed.
     */
    public static String fragmentFrom = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the layout_* attributes on the layout's root are not applied.
        final View view = inflater.inflate(R.layout.common_tab_viewer, null);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        MyAdapter adapter = new MyAdapter(getChildFragmentManager());

        viewPager.setAdapter(adapter);

        // With a limit of 4, no page is ever more than 3 away from the current one. Every tab's
        // fragment therefore stays alive once it has been created.
        viewPager.setOffscreenPageLimit(pageCount);

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        // userType must not be null, because the string switch below dereferences it and would
        // throw.
        userType = user.get("usertype");

        Bundle bundle = getArguments();
        if(bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM", "");
            Log.d(logTag, "bundle: "+bundle);
        }
        else {
            fragmentFrom = "";
        }

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

        // These toolbar views belong to the host activity, not to this fragment's layout. The
        // activity must provide toolbar_title, toolbar_icon and toolbar_back_btn and must be an
        // AppCompatActivity.
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_today_visitor_listing));

        ImageButton image_button = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);

        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // setTextSize(float) uses sp units. For example, hdpi (240) gets 25sp, while xhdpi (320)
        // keeps its layout size.
        if (densityDpi <= 265) {
            toolbar_title.setTextSize(25);
        }

        image_button.setBackgroundResource(R.drawable.icn_history);

        // Every user type ends up with this button GONE: it is hidden here, and the switch below
        // only ever hides it again. The click listener is still attached.
        image_button.setVisibility(View.GONE);

        image_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                Fragment fragment = new VisitorHistoryFragment();
                bundle.putString("FRAGMENT_FROM", "TabVisitorFragment");
                fragment.setArguments(bundle);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // The list is hidden rather than replaced, so its pages keep their state. Popping
                // the "TabVisitorFragment" back stack entry removes the history fragment and shows
                // this one again.
                ft.hide(TabVisitorFragment.this);
                ft.add(R.id.frame_container, fragment);
                ft.addToBackStack("TabVisitorFragment");
                ft.commit();
            }
        });

        ImageButton imageBack = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);

        // The comparison ignores case, and "" (no arguments) shows the button.
        if(fragmentFrom.equalsIgnoreCase("SecurityHomeActivityBM")) {
            imageBack.setVisibility(View.GONE);
        }
        else {
            imageBack.setVisibility(View.VISIBLE);
        }

        getActivity().getSupportFragmentManager().getBackStackEntryCount();

        imageBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops the top entry from the activity's back stack and also hides the action bar
                // that onCreateView showed.
                getActivity().getSupportFragmentManager().popBackStack();

                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        switch (userType) {

            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
            case "STAFF":
            case "OWNER":
                break;

            default:
                image_button.setVisibility(View.GONE);
                break;
        }

        Bundle arguments = getArguments();

        if(arguments != null) {
            // getInt returns 0 when the key is missing, so the first tab opens. ViewPager clamps
            // out-of-range items: 4 becomes 3 (blacklisted), and negative values become 0.
            int previousTab = arguments.getInt("PERVIOUS_TAB");
            if(previousTab != 4) {
                viewPager.setCurrentItem(previousTab);
            }
            else {
                viewPager.setCurrentItem(4);
            }
        }

        // Deferred through post so it runs after onCreateView has returned and the view is
        // attached. TabLayoutHelper is built only after the tabs exist.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabLayoutHelper.setAutoAdjustEnabled(true);
            }
        });

        return view;
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position that has no fragment in the child
     * manager yet. Fragments that already exist are reused.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return TabVisitorFragment.this.getResources().getString(R.string.txt_registration);
                case 1:
                    return TabVisitorFragment.this.getResources().getString(R.string.txt_checked_in);
                case 2:
                    return TabVisitorFragment.this.getResources().getString(R.string.txt_checked_out);
                case 3:
                    return TabVisitorFragment.this.getResources().getString(R.string.txt_blacklisted);
                // Positions past 3 have no title.
                default:
                    return null;
            }

        }

        @Override
        public int getCount() {

            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {

            TabVisitorFragment.this.getActivity().getSupportFragmentManager().getBackStackEntryCount();

            // Returns a new fragment on each call; a position past 3 returns null.
            switch (position) {

                case 0:
                    return new VisitorPreRegisterNewFragment();
                case 1:
                    return new VisitorCheckedInNewFragment();
                case 2:
                    return new VisitorCheckedOutNewFragment();
                case 3:
                    return new VisitorBlacklistedNewFragment();
            }
            return null;
        }
    }
}
