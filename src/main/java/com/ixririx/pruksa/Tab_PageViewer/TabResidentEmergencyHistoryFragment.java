/*
 * Shows an emergency-history screen with two tabs: the resident's own history and the
 * emergency-contact history. onCreate reads the session and chooses residenceId from the user
 * type, company id for residents and condo id for security roles. onCreateView then installs the
 * pager adapter right away, because nothing is loaded first, restores the selected tab from the
 * arguments and wires the toolbar back button.
 */
package com.ixririx.pruksa.Tab_PageViewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.EmergencyHistoryAGFragment;
import com.ixririx.pruksa.fragment.EmergencyHistoryResidentFragment;
import com.ixririx.pruksa.helper.TabLayoutHelper;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class TabResidentEmergencyHistoryFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private int tabCount = 2;
    private String token = "", companyId = "";
    private SharedPreferences permissionPreferences;

    private TabLayoutHelper tabLayoutHelper;
    private String residenceId;
    private SessionManager sessionManager;
    private String userType;
    private String condoId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The residence variant of the tab layout, holding the tabs and viewpager ids looked up
        // below.
        View view = inflater.inflate(R.layout.common_tab_viewer_residence, null);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // The adapter is set before the tab is restored, because setCurrentItem needs pages to
        // select from.
        MyAdapter adapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(tabCount);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText
                (getResources().getString(R.string.txt_emergency_history));
        ImageButton backBtn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        // Back hides the action bar shown above, then pops this screen off the back stack.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Bundle savedInstance = getArguments();

        if (savedInstance != null) {

            // getInt returns 0 when the PERVIOUS_TAB key is absent, so the first tab is selected
            // by default.
            int pervious_tab = savedInstance.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(pervious_tab);
        }

        // Posting defers linking the tabs to the pager until tabLayout's queued work has run.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPreferences = getActivity().getSharedPreferences
                ("permissionStatus", getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read from the same session.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        int logintype = 0;

        // Maps the exact, case-sensitive type strings to codes 0–4; any other string gives -1.
        switch (userType) {

            case "RESIDENCE":
                logintype = 0;
                break;

            case "RESIDEENCEOWNER":
                logintype = 1;
                break;

            case "SECADMIN":
                logintype = 2;
                break;

            case "SECGUARD":
                logintype = 3;
                break;

            case "SECGUARDHS":
                logintype = 4;
                break;

            default:
                logintype = -1;
        }

        // Codes 0 and 1 (resident types) use companyId, and codes 2–4 (security roles) use
        // condoId; for example "SECGUARD" gives 3 and takes condoId, while an unknown type gives
        // -1 and falls back to companyId.
        if (logintype == 0 || logintype == 1) {

            residenceId = companyId;

        } else if (logintype == 2 || logintype == 3 || logintype == 4) {
            residenceId = condoId;
        } else {
            residenceId = companyId;
        }
    }

    private class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        /**
         * The pages are created without arguments, so each page fragment gets its data on its own.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {

                case 0:

                    fragment = new EmergencyHistoryResidentFragment();
                    break;
                case 1:
                    fragment = new EmergencyHistoryAGFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {

                case 0:
                    return getResources().getString(R.string.txt_personal);

                case 1:
                    return getResources().getString(R.string.txt_emergency_contact);
            }

            // Positions outside 0 and 1 have no title.
            return null;
        }
    }


}
