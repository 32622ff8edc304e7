/*
 * Shows a security company page and a security guards page in a pager, with each page allowed or
 * blocked by system role permissions. onCreateView first reads the user type and permission flags,
 * then sets up the toolbar edit icon and picks the starting page from the flags and the
 * PERVIOUS_TAB argument. When only one page is permitted, the pager's paging is switched off.
 * After the posted tab setup, the other tab is replaced by a disabled-looking label and every tab
 * ignores touches. The flags are fields, so onCreateView and the posted Runnable share them.
 */
package com.ixririx.pruksa.Tab_PageViewer;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.SecurityCompanyInfoTabFragment;
import com.ixririx.pruksa.fragment.SecurityGuardInfoTabFragment;
import com.ixririx.pruksa.helper.TabLayoutHelper;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DisableScrollingViewPager;
import com.ixririx.pruksa.utils.SessionManager;

public class TabSecurityCompanyInfoFragment extends Fragment {

    private TabLayout tabLayout;
    private DisableScrollingViewPager viewPager;
    /**
     * previousTab starts at 1 and is overwritten by PERVIOUS_TAB when arguments exist. Only the
     * value 2 later leads to the guards page when both pages are permitted.
     */
    private int tabCount = 2, previousTab = 1;
    private SessionManager sessionManager;
    private String userType;
    private TabLayoutHelper tabHelper;
    private AccountSettingManager accountSettings;
    /**
     * All three flags start true. They are only cleared when a system role is present and denies
     * the matching permission.
     */
    private boolean companyEditable = true, companyTabEnabled = true, guardsTabEnabled = true;

    /**
     * This must run after setupWithViewPager, because it needs the tabs to exist. It treats the
     * TabLayout's first child as the LinearLayout strip that holds one view per tab.
     */
    private void addDisabledTab(int tabIndex, String stringText) {

        // disable touch on all tabs
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        // Each listener returns true and so consumes every touch, which means no tab, including
        // the permitted one, can be tapped.
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        // manually add text view to tab.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.custom_disable_tab, null);
        TextView textView = (TextView) view.findViewById(R.id.tab);
        textView.setText(stringText);

        // Only the TextView with id tab from the inflated custom_disable_tab layout is set as the
        // custom view for the tab at tabIndex.
        tabLayout.getTabAt(tabIndex).setCustomView(textView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_tab_viewer_security, null);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (DisableScrollingViewPager) rootView.findViewById(R.id.viewpager);
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.redirectToLogin();
        // A session without usertype leaves userType null, and the switch below then throws
        // NullPointerException.
        userType = sessionManager.getUserDetails().get("usertype");

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // When hasSystemRole is false, or systemRoleManagers is empty, all three flags keep their
        // default of true.
        if (CommonUtilities.hasSystemRole) {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                // SECURITY_COMPANY_PROFILE controls both whether the company page is shown and,
                // through canEdit below, whether the edit icon appears.
                if (!CommonUtilities.systemRoleManagers.get("SECURITY_COMPANY_PROFILE").hasPermission()) {
                    companyTabEnabled = false;
                }
            }
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (!CommonUtilities.systemRoleManagers.get("SECURITY_SECURITY_GUARDS").hasPermission()) {
                    guardsTabEnabled = false;
                }
            }
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (!CommonUtilities.systemRoleManagers.get("SECURITY_COMPANY_PROFILE").canEdit()) {
                    companyEditable = false;
                }
            }
        }

        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        viewPager.setOffscreenPageLimit(tabCount);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        TextView headerTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        headerTitle.setText(getResources().getString(R.string.txt_security));

        ImageButton imageViewIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        // The icon is first reset to hidden and disabled, so any state left by another screen
        // sharing the toolbar does not carry over.
        imageViewIcon.setBackgroundResource(R.color.common_background_color);
        imageViewIcon.setVisibility(View.GONE);
        imageViewIcon.setEnabled(false);

        // Only OWNER and STAFF with companyEditable get a visible, enabled edit icon. All other
        // types keep the hidden state set above, and no click listener is attached here.
        switch (userType) {
            case "OWNER":
            case "STAFF":
                if (companyEditable) {
                    imageViewIcon.setVisibility(View.VISIBLE);
                    imageViewIcon.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icon_edit));
                    imageViewIcon.setEnabled(true);
                }
                else {
                    imageViewIcon.setVisibility(View.GONE);
                    imageViewIcon.setEnabled(false);
                }
                break;
            case "RESIDENCE":
            case "RESIDEENCEOWNER":
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
                break;
            default:
                break;
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 for a bundle that lacks the key, replacing the default of 1.
            previousTab = bundle.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(previousTab);
        }

        // Page choice by case: both pages permitted with previousTab 2 gives the guards page, and
        // any other previousTab gives the company page. Company only gives page 0 and guards only
        // gives page 1, both with paging off. With neither permitted, the page set from the
        // arguments above stays.
        if (companyTabEnabled) {
            if (guardsTabEnabled) {
                viewPager.setPagingEnabled(true);
                if (previousTab == 2) { viewPager.setCurrentItem(1); }
                else { viewPager.setCurrentItem(0); }
            } else {
                viewPager.setPagingEnabled(false);
                viewPager.setCurrentItem(0);
            }
        } else if (guardsTabEnabled) {
            viewPager.setPagingEnabled(false);
            viewPager.setCurrentItem(1);
        }

        // set up tab
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabHelper.setAutoAdjustEnabled(true);
                // The label is added to the tab that is not permitted: guards (index 1) when only
                // the company page is allowed, company (index 0) in the reverse case. When both or
                // neither are permitted, no tab is changed.
                if (companyTabEnabled && !guardsTabEnabled) {
                    addDisabledTab(1, getResources().getString(R.string.txt_security_guards));
                } else if (!companyTabEnabled && guardsTabEnabled) {
                    addDisabledTab(0, getResources().getString(R.string.txt_security_company));
                }
            }
        });
        return rootView;
    }

    /**
     * getItem builds each page once per position, and the child manager keeps and reuses it; both
     * pages are built whatever the permission flags say.
     */
    private class MyAdapter extends FragmentPagerAdapter {
        MyAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_security_company);
                case 1:
                    return getResources().getString(R.string.txt_security_guards);
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SecurityCompanyInfoTabFragment();
                case 1:
                    return new SecurityGuardInfoTabFragment();
            }
            return null;
        }
    }

}
