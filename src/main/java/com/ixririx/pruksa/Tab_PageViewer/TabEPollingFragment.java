/*
 * Hosts two swipeable poll pages, the user's own polls and shared polls, under a tab strip. It
 * also turns the host activity's toolbar icon into an add button that opens the new-poll screen.
 * onCreateView builds the pager with a child-fragment adapter and restores a previous page from
 * the arguments. It then defers linking the tabs to the pager until the tab layout has been laid
 * out.
 */
package com.ixririx.pruksa.Tab_PageViewer;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Admin.MyPollFragment;
import com.ixririx.pruksa.fragment.Admin.NewPoll2Fragment;
import com.ixririx.pruksa.fragment.Admin.SharedPollFragment;
import com.ixririx.pruksa.helper.TabLayoutHelper;

public class TabEPollingFragment extends Fragment {
    // Declare Variable
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabLayoutHelper tabLayoutHelper;
    /**
     * Page count shared by the adapter's getCount and the offscreen limit. Positions from tabCount
     * up get null titles and fragments, so this value and the adapter's cases must stay in step.
     */
    private int tabCount = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.common_tab_viewer, null);

        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        // The child fragment manager makes the pages children of this fragment, so they are
        // created and restored along with it.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        // With a limit of 2 and only 2 pages, both pages stay created while the user swipes.
        viewPager.setOffscreenPageLimit(tabCount);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_epolling));
        ImageButton addIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        addIcon.setVisibility(View.VISIBLE);
        addIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_content_add));
        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NewPoll2Fragment newPollFragment = new NewPoll2Fragment();

                // The new-poll fragment is added over this one in frame_container, and this one is
                // hidden, not removed, so its pager keeps its state. The back stack entry undoes
                // both steps when the user presses Back.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, newPollFragment, null);
                fragmentTransaction.hide(TabEPollingFragment.this);
                fragmentTransaction.addToBackStack("TabEPollingFragment");
                fragmentTransaction.commit();
            }

        });

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // getInt returns 0 when the key is absent, which selects the first tab.
            int previousTab = arguments.getInt("PREVIOUS_TAB");
            viewPager.setCurrentItem(previousTab);
        }

        // Posting delays linking until the tab layout is attached and laid out. TabLayoutHelper is
        // then created on the linked tabs with auto adjust on.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabLayoutHelper.setAutoAdjustEnabled(true);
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
                    return getResources().getString(R.string.txt_my_poll);
                case 1:
                    return getResources().getString(R.string.txt_shared_poll);
                default:
                    return null;
            }
        }

        // page fragment
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for that
            // position, so each page is built once per fragment manager.
            switch (position) {
                case 0:
                    return new MyPollFragment();
                case 1:
                    return new SharedPollFragment();
                default:
                    return null;
            }
        }

        // page count
        @Override
        public int getCount() {
            return tabCount;
        }
    }
}
