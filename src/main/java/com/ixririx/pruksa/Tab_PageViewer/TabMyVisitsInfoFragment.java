/*
 * Shows the user's visits in three swipeable tabs (upcoming, checked in, history), each backed by
 * its own child fragment, and takes over the host activity's toolbar. It shows the action bar,
 * sets the title, shows or hides the back button by caller, and turns the toolbar icon into an add
 * button that opens a neighbourhood search on top of this screen. The Fragment lifecycle runs
 * onCreate before onCreateView, so session details and the FRAGMENT_FROM argument are already read
 * when the view is built. The tab strip is bound to the pager only in a runnable posted after
 * layout.
 */
package com.ixririx.pruksa.Tab_PageViewer;

import android.content.SharedPreferences;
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
import com.ixririx.pruksa.fragment.MyAccount.MyVisitCheckedInFragment;
import com.ixririx.pruksa.fragment.MyAccount.MyVisitHistoryFragment;
import com.ixririx.pruksa.fragment.MyAccount.MyVisitUpcomingFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.helper.TabLayoutHelper;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class TabMyVisitsInfoFragment extends Fragment {
    private TabLayout tabLayout;
    private TabLayoutHelper tabLayoutHelper;
    private ViewPager viewPager;
    /**
     * Drives both the adapter's page count and the offscreen limit, so raising it also needs new
     * cases in getPageTitle and getItem.
     */
    private int tabCount=3;

    /**
     * The empty defaults keep the comparison in onCreateView working when no arguments were
     * passed; scopeId is set only by the switch in onCreate.
     */
    private String token = "",companyId="",userType="",condoId="",scopeId,fragmentFrom = "";
    private SessionManager sessionManager;

    private SharedPreferences permissionStatus;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_tab_viewer_residence, null);

        tabLayout = (TabLayout) rootView. findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        MyAdapter adapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // With a limit of 3 and only three pages, every tab's fragment stays alive while the user
        // swipes instead of being torn down and rebuilt.
        viewPager.setOffscreenPageLimit(tabCount);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

        // toolbar title
        TextView tv_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        tv_title.setText(getResources().getString(R.string.txt_my_visit));
        // Low-density screens get a fixed 25sp title: a 240 dpi device takes this branch, while a
        // 320 dpi device keeps the size from the layout.
        if (getResources().getDisplayMetrics().densityDpi <= 265) {
            tv_title.setTextSize(25.0F);
        }

        // back btn
        ImageButton btn_back = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        // Hidden only when opened from the named home screen, which this fragment treats as a root
        // with nothing to go back to.
        if (fragmentFrom.equalsIgnoreCase("VisitorMemberHomeActivityBM")) {
            btn_back.setVisibility(View.GONE);
        } else {
            btn_back.setVisibility(View.VISIBLE);
        }
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Popping the back stack undoes the transaction that showed this screen, and the
                // action bar is hidden again to match the screen underneath.
                getActivity().getSupportFragmentManager().popBackStack();

                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

            }
        });

        // Init addvisitor
        ImageButton btn_addvisitor = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        btn_addvisitor.setBackgroundResource(R.drawable.ic_action_content_add);
        btn_addvisitor.setVisibility(View.VISIBLE);

        // set addvisitor onclick listener
        btn_addvisitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment someFragment = new SearchNeighbourhoodFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "TabMyVisitsInfoFragment");
                bundle.putString("invitation_type", "Multiple");
                someFragment.setArguments(bundle);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Hiding instead of replacing keeps this fragment and its pager state, and the
                // back-stack entry lets Back reverse both the hide and the add.
                transaction.hide(TabMyVisitsInfoFragment.this);
                transaction.add(R.id.frame_container, someFragment);
                transaction.addToBackStack("HomeFragment");
                transaction.commit();
            }
        });

        Bundle bundle = getArguments();
        if(bundle != null){
            // getInt yields 0 when the key is absent, so the Upcoming tab is the default; it is
            // selected before the tabs are bound so the strip shows the same page.
            int pervious = bundle.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(pervious);
        }

        // Deferred until the tab strip has been laid out, so the helper works with a measured
        // view.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {

                tabLayout.setupWithViewPager(viewPager);
                tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabLayoutHelper.setAutoAdjustEnabled(true);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MODE_PRIVATE limits this preferences file to the app.
        permissionStatus = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("TabMyVisitsInfoFragment", "bundle: " + bundle + fragmentFrom);
        }

        // security users are scoped by condo, everyone else by company
        switch(userType) {
            case "RESIDENCE":
            case "RESIDEENCEOWNER":
                scopeId = companyId;
                break;
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                scopeId = condoId;
                break;
            // Any other user type, including an unrecognised one, is scoped by company just like
            // the residence types.
            default:
                scopeId = companyId;
                break;
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, and
     * keeps the created ones in the child manager, so these pages are not rebuilt on every swipe.
     */
    private class MyAdapter extends FragmentPagerAdapter{

        MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getItem, so tab labels line up with their pages.
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_upcoming);
                case 1:
                    return getResources().getString(R.string.txt_checked_in2);
                case 2:
                    return getResources().getString(R.string.txt_history);
            }

            // Not reached while getCount stays at 3.
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            Bundle bundle = new Bundle();
            // Each tab receives the same marker naming this fragment as its root.
            bundle.putString("FRAGMENT_FROM_ROOT", "TabMyVisitsInfoFragment");

            switch (position){
                case 0:
                    fragment = new MyVisitUpcomingFragment();
                    fragment.setArguments(bundle);
                    return fragment;
                case 1:
                    fragment = new MyVisitCheckedInFragment();
                    fragment.setArguments(bundle);
                    return fragment;
                case 2:
                    fragment = new MyVisitHistoryFragment();
                    fragment.setArguments(bundle);
                    return fragment;
            }

            return null;
        }
    }

}
