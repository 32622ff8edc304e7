/*
 * Shows the visitor screens (upcoming, checked in and history) in a three-page pager and turns the
 * activity toolbar into a visitors header. The header has an add button that opens a
 * multiple-invitation screen on top of this fragment. onCreate reads the session and derives
 * selectedId first, and onCreateView then builds the pager and toolbar. The back button chooses
 * its target from the activity back stack depth at click time. Every page fragment receives this
 * class's name under FRAGMENT_FROM_ROOT, and the PERVIOUS_TAB argument picks the starting page.
 */
package com.ixririx.pruksa.Tab_PageViewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorListingFragment;
import com.ixririx.pruksa.fragment.Residence.MultipleInvitationFragment;
import com.ixririx.pruksa.fragment.Residence.VisitorCheckedInFragment;
import com.ixririx.pruksa.fragment.Residence.VisitorHistoryFragment;
import com.ixririx.pruksa.fragment.Residence.VisitorUpcomingFragment;
import com.ixririx.pruksa.helper.TabLayoutHelper;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class TabResidentVisitorsFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * tabCount must match the three positions handled by getPageTitle and getItem.
     */
    private int tabCount = 3;
    private TabLayoutHelper tabHelper;

    private SharedPreferences permissionPreferences;
    private String token = "", selectedId, companyId = "", userType, condoId = "";
    private SessionManager sessionManager;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.common_tab_viewer_residence, null);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Using the child manager keeps the page fragments nested inside this fragment.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // A limit of tabCount retains all three pages once they are created, so moving between
        // them does not rebuild them.
        viewPager.setOffscreenPageLimit(tabCount);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        TextView headerTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        headerTitle.setText(getResources().getString(R.string.txt_visitors));
        // Screens at or below 265 dpi get a 25sp title, because setTextSize without a unit uses
        // scaled pixels; higher densities keep the layout's size.
        if (getResources().getDisplayMetrics().densityDpi <= 265) {
            headerTitle.setTextSize(25);
        }

        // manager is captured for the back handler, which reads the back stack count when it is
        // clicked, not when this view is built.
        final FragmentManager manager = getActivity().getSupportFragmentManager();
        getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);

        ImageButton imageViewBack = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);

        imageViewBack.setVisibility(View.VISIBLE);
        // Worked cases for the back stack depth: at 2 the favourites list replaces the frame and
        // entries from index 1 upward are popped, leaving one; at 0 or 1 MoreUserMenuFragment
        // replaces the frame; at 3 or more nothing happens.
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("TabResidenceVisitorsFragment", "onCount: " + manager.getBackStackEntryCount());

                if (manager.getBackStackEntryCount() == 2) {
                    FavouriteVisitorListingFragment newfragment = new FavouriteVisitorListingFragment();
                    FragmentTransaction transaction = manager.beginTransaction();
                    // replace removes the fragments currently added to frame_container, this one
                    // included, and it is not added to the back stack.
                    transaction.replace(R.id.frame_container, newfragment);
                    transaction.commit();

                    // The replace above does not touch the back stack, so the count is still 2
                    // here. Popping entry 1 inclusive removes that entry and any above it.
                    if (manager.getBackStackEntryCount() > 0) {
                        manager.popBackStack(manager.getBackStackEntryAt(1).getId(),
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                } else if (!(manager.getBackStackEntryCount() == 1 || manager.getBackStackEntryCount() == 0)) {
                    // A back stack deeper than two leaves the click without effect.
                    return;

                } else {

                    MoreUserMenuFragment newfragment = new MoreUserMenuFragment();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.frame_container, newfragment);
                    transaction.commit();

                    // At depth 0 the pop is skipped. At depth 1, popping entry 0 inclusive empties
                    // the whole stack.
                    if (manager.getBackStackEntryCount() > 0) {
                        manager.popBackStack(manager.getBackStackEntryAt(0).getId(),
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                }
            }
        });

        ImageButton imageViewIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        // The shared toolbar icon becomes an add button for this screen.
        imageViewIcon.setBackgroundResource(R.drawable.ic_action_content_add);
        imageViewIcon.setVisibility(View.VISIBLE);
        imageViewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment newfragment = new MultipleInvitationFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle data = new Bundle();
                // The invitation screen receives the caller name and the value Multiple under
                // invitation_type.
                data.putString("FRAGMENT_FROM", "TabResidenceVisitorsFragment");
                data.putString("invitation_type", "Multiple");
                newfragment.setArguments(data);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // hide, rather than replace, keeps this fragment and its pager in the manager.
                // Because the transaction is on the back stack, popping it removes the invitation
                // screen and shows this fragment again. The name HomeFragment only labels that
                // entry.
                transaction.hide(TabResidentVisitorsFragment.this);
                transaction.add(R.id.frame_container, newfragment);
                transaction.addToBackStack("HomeFragment");
                transaction.commit();

            }
        });

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing PERVIOUS_TAB key reads as 0, which selects the upcoming page.
            int INTENT_INT = bundle.getInt("PERVIOUS_TAB");

            viewPager.setCurrentItem(INTENT_INT);

        }

        // The Runnable is deferred until after the view is returned. The tabs are then built from
        // the adapter's titles, which are null while this fragment is not added.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabHelper.setAutoAdjustEnabled(true);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPreferences = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        /**Session class instance*/
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // SECADMIN, SECGUARD and SECGUARDHS use condoId and all other types use companyId. For
        // example, OWNER with companyid 12 gives selectedId 12. A null usertype makes this switch
        // throw NullPointerException.
        switch (userType) {
            case "OWNER":
                selectedId = companyId;
                break;
            case "RESIDEENCEOWNER":
                selectedId = companyId;
                break;
            case "SECADMIN":
                selectedId = condoId;
                break;
            case "SECGUARD":
                selectedId = condoId;
                break;
            case "SECGUARDHS":
                selectedId = condoId;
                break;
            case "RESIDENCE":
                selectedId = companyId;
                break;
            default:
                selectedId = companyId;
                break;
        }
    }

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
            // Every title is null while isAdded() is false.
            if (TabResidentVisitorsFragment.this.isAdded()) {

                switch (position) {
                    case 0:
                        return getResources().getString(R.string.txt_upcoming);
                    case 1:
                        return getResources().getString(R.string.txt_checked_in2);
                    case 2:
                        return getResources().getString(R.string.txt_history);
                }
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;
            // Each page gets its own new bundle. Positions above 2 return null before any
            // arguments are attached.
            Bundle data = new Bundle();
            data.putString("FRAGMENT_FROM_ROOT", "TabResidenceVisitorsFragment");

            switch (position) {
                case 0:
                    fragment = new VisitorUpcomingFragment();
                    break;
                case 1:
                    fragment = new VisitorCheckedInFragment();
                    break;
                case 2:
                    fragment = new VisitorHistoryFragment();
                    break;
                default:
                    return null;

            }
            fragment.setArguments(data);

            return fragment;

        }
    }
}
