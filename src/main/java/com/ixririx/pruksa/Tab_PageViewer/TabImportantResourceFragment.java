/*
 * Hosts three info pages, announcements, documents and contacts, under a tab strip, and hides the
 * host toolbar's icon. onCreate runs first: it reads the logged-in user's session details and
 * derives selectedId from the user type. onCreateView then builds the pager. Once the tab layout
 * is laid out, it links the tabs and selects the tab given in the arguments.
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
import com.ixririx.pruksa.fragment.AnnouncementNewFragment;
import com.ixririx.pruksa.fragment.ImportantContactTabFragment;
import com.ixririx.pruksa.fragment.ImportantDocumentTabFragment;
import com.ixririx.pruksa.helper.TabLayoutHelper;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class TabImportantResourceFragment extends Fragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabLayoutHelper tabLayoutHelper;
    private int tabCount = 3;

    /**
     * Filled from the session map in onCreate. A key missing from the map gives null.
     */
    private String token = "";
    private String companyId = "";
    private String condoId = "";
    private String userType;

    /**
     * Set in onCreate to either companyId or condoId, depending on the user type.
     */
    private String selectedId;

    private SessionManager sessionManager;

    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the residence variant of the tab layout, which must still provide the tabs and
        // viewpager ids.
        View root = inflater.inflate(R.layout.common_tab_viewer_residence, null);

        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        // A limit of 3 with 3 pages keeps every page created.
        viewPager.setOffscreenPageLimit(tabCount);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_info_zone));
        ((ImageButton) getActivity().findViewById(R.id.toolbar_icon)).setVisibility(View.GONE);

        final Bundle arguments = getArguments();
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabLayoutHelper.setAutoAdjustEnabled(true);
                // Selecting here, after setupWithViewPager, means the tab strip is already linked
                // when the page changes. A missing selectedTab key gives 0.
                if (arguments != null) {
                    int selectedTab = arguments.getInt("selectedTab");
                    viewPager.setCurrentItem(selectedTab);
                }

            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the private preferences file named permissionStatus and keeps it in a field.
        preferences = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        final HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        int userTypeCode = -1;
        // The string switch needs a non-null user type, because Java throws NullPointerException
        // on a null switch value. For example, SECGUARD becomes code 3 and then selects condoId,
        // while RESIDENCE becomes 0 and selects companyId.
        switch (userType) {
            case "RESIDENCE":
                userTypeCode = 0;
                break;
            case "RESIDEENCEOWNER":
                userTypeCode = 1;
                break;
            case "SECADMIN":
                userTypeCode = 2;
                break;
            case "SECGUARD":
                userTypeCode = 3;
                break;
            case "SECGUARDHS":
                userTypeCode = 4;
                break;
        }
        // Security staff work on the condo id, everyone else on the company id
        switch (userTypeCode) {
            case 0:
                selectedId = companyId;
                break;
            case 1:
                selectedId = companyId;
                break;
            case 2:
                selectedId = condoId;
                break;
            case 3:
                selectedId = condoId;
                break;
            case 4:
                selectedId = condoId;
                break;
            // Code -1, left by any user type not listed above, lands here and uses companyId.
            default:
                selectedId = companyId;
                break;
        }
    }

    /**
     * Serves three pages. getCount returns tabCount, so the title and fragment cases must cover
     * positions 0 to tabCount minus 1.
     */
    private class MyAdapter extends FragmentPagerAdapter {
        MyAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        // page title
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_announcements);
                case 1:
                    return getResources().getString(R.string.txt_documents);
                case 2:
                    return getResources().getString(R.string.txt_contacts);
                default:
                    return null;
            }
        }

        // page fragment
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Each position returns a fresh fragment, and FragmentPagerAdapter asks for
                    // one only when the fragment manager holds none for that position.
                    return new AnnouncementNewFragment();
                case 1:
                    return new ImportantDocumentTabFragment();
                case 2:
                    return new ImportantContactTabFragment();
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
