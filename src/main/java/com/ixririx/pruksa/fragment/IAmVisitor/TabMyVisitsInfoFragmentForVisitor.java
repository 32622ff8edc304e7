/*
 * Builds a three-tab pager of a visitor's visits (upcoming, checked in, history) and sets up the
 * activity's shared toolbar for it. onCreateView inflates the tab layout, attaches the adapter,
 * reads the arguments to choose the back button's visibility and the starting tab, and links the
 * tabs to the pager only in a posted runnable. The toolbar search icon adds an advanced-search
 * fragment over this one on the back stack. The back button pops the back stack and hides the
 * action bar. tabLayout, viewPager and tabCount are static, so every instance shares them and
 * other classes can reach them.
 */
package com.ixririx.pruksa.fragment.IAmVisitor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.TabLayoutHelper;
import com.ixririx.pruksa.utils.CommonUtilities;

public class TabMyVisitsInfoFragmentForVisitor extends Fragment {

    public static TabLayout tabLayout;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    public static ViewPager viewPager;

    private TabLayoutHelper tabLayoutHelper;

    public static int tabCount = 3;

    private String fragmentFrom = "";

    private final String logTag = "TabMyVisitsInfoFragmentForVisitor";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate tab_layout and setup Views.
        final View x = inflater.inflate(R.layout.common_tab_viewer, null);
        tabLayout = (TabLayout) x.findViewById(R.id.tabs);
        viewPager = (ViewPager) x.findViewById(R.id.viewpager);

        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // The limit equals tabCount (3), and a pager has only three pages, so all three stay alive
        // and each tab keeps its state when the user switches away.
        viewPager.setOffscreenPageLimit(tabCount);
        tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
        tabLayoutHelper.setAutoAdjustEnabled(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM", "");
            Log.d(logTag, "bundle: " + bundle + fragmentFrom);
        }

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_my_visit));
        final ImageButton imgBtnSearch = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        imgBtnSearch.setVisibility(View.VISIBLE);
        imgBtnSearch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_search2));
        // The search icon is a view owned by the activity, so this listener replaces whatever
        // listener another screen set on it earlier.
        imgBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.prepareNavigation(getActivity(), "IAmVisitor");

                Fragment fragment_advance_search = new AdvanceSearchMyVisitForVisitorFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, fragment_advance_search, null);
                // Hiding this fragment instead of replacing it keeps its view and pager position,
                // so going back shows it exactly as it was.
                fragmentTransaction.hide(TabMyVisitsInfoFragmentForVisitor.this);
                fragmentTransaction.addToBackStack("fragment_advance_search");
                fragmentTransaction.commit();
            }
        });

        ImageButton imgBtnNavigateBack = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        // The back button is hidden only when the caller passed FRAGMENT_FROM
        // "IAmVisitorHomeActivityBM"; every other value, including a missing one, shows it.
        imgBtnNavigateBack.setVisibility(fragmentFrom.equalsIgnoreCase("IAmVisitorHomeActivityBM") ? View.GONE : View.VISIBLE);
        imgBtnNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        Bundle bundleFromMyVisit = getArguments();
        if (bundleFromMyVisit != null) {
            // getInt returns 0 when the key is absent, so the pager opens on the Upcoming tab.
            // Callers must use this exact key spelling, or their tab is ignored.
            int previous_tab = bundleFromMyVisit.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(previous_tab);
        }

        // Set child tab fragment(s) setting.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        return x;
    }

    /**
     * This is an inner class, so getResources() is the outer fragment's. It maps positions 0, 1
     * and 2 to Upcoming, Checked In and History, in the same order for titles and fragments.
     */
    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // If tabCount is raised without adding cases below, the extra positions get null
            // titles and null fragments.
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_upcoming);
                case 1:
                    return getResources().getString(R.string.txt_checked_in);
                case 2:
                    return getResources().getString(R.string.txt_history);
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for each position only once and keeps the fragment in the
            // child manager, so each tab fragment is created a single time per pager.
            switch (position) {
                case 0:
                    return new MyVisitUpcomingForVisitorFragment();
                case 1:
                    return new MyVisitCheckedInForVisitorFragment();
                case 2:
                    return new MyVisitHistoryForVisitorFragment();
            }
            return null;
        }
    }
}
