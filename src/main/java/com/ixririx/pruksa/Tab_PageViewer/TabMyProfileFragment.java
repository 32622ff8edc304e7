/*
 * Hosts three account pages, profile, unit residents and payments, under a tab strip, and hides
 * the host toolbar's icon. Each onCreateView starts a CheckSession task through CommonUtilities.
 * It then builds the pager with a child-fragment adapter. Once the tab layout has been laid out,
 * it links the tabs to the pager and selects the tab named in the arguments.
 */
package com.ixririx.pruksa.Tab_PageViewer;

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
import com.ixririx.pruksa.fragment.MyAccount.UserProfileResidentFragment;
import com.ixririx.pruksa.fragment.Residence.MyPaymentFragment;
import com.ixririx.pruksa.fragment.Residence.MyUnitResidentsListFragment;
import com.ixririx.pruksa.helper.TabLayoutHelper;
import com.ixririx.pruksa.utils.CheckSession;
import com.ixririx.pruksa.utils.CommonUtilities;

public class TabMyProfileFragment extends Fragment {
    // Declare Variable
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabLayoutHelper tabLayoutHelper;
    private int tabCount = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Started on each onCreateView call, before the layout is inflated and the pager is built.
        CommonUtilities.executeAsyncTask(new CheckSession(getActivity()));

        View root = inflater.inflate(R.layout.common_tab_viewer, null);

        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        // The child fragment manager ties the three pages to this fragment's lifecycle and saved
        // state.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        // A limit of 3 with 3 pages keeps all of them created while the user swipes.
        viewPager.setOffscreenPageLimit(tabCount);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_my_account));
        ((ImageButton) getActivity().findViewById(R.id.toolbar_icon)).setVisibility(View.GONE);

        final Bundle arguments = getArguments();
        // Posted so linking waits until the tab layout is laid out. selectedTab is applied after
        // linking, and a missing key selects tab 0.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabLayoutHelper.setAutoAdjustEnabled(true);
                if (arguments != null) {
                    int selectedTab = arguments.getInt("selectedTab");
                    viewPager.setCurrentItem(selectedTab);
                }

            }
        });

        return root;
    }

    private class MyAdapter extends FragmentPagerAdapter {
        MyAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        // page title
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_my_profile);
                case 1:
                    return getResources().getString(R.string.txt_my_unit);
                case 2:
                    return getResources().getString(R.string.txt_my_payment);
                default:
                    return null;
            }
        }

        // page fragment
        @Override
        public Fragment getItem(int position) {
            // Called only for positions with no existing fragment. Positions past tabCount minus 1
            // return null, so getCount and these cases must match.
            switch (position) {
                case 0:
                    return new UserProfileResidentFragment();
                case 1:
                    return new MyUnitResidentsListFragment();
                case 2:
                    return new MyPaymentFragment();
                default:
                    return null;
            }
        }

        // page count
        @Override
        public int getCount() {
            // tabCount also sets the offscreen limit in onCreateView, so changing it changes both.
            return tabCount;
        }
    }
}
