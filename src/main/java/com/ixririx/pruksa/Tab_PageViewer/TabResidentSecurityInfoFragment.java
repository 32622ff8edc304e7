/*
 * Shows a two-page pager of guard house and security guard screens and sets up the host activity's
 * shared toolbar for it. onCreate runs first, reading the session and deriving selectedId from the
 * user type. onCreateView then builds the pager, shows the action bar, sets the title, wires the
 * back button and shows the edit icon only for OWNER and STAFF. The PERVIOUS_TAB argument picks
 * the starting page. The TabLayout is bound to the pager in a posted Runnable, so the tabs are
 * built after the view is returned.
 */
package com.ixririx.pruksa.Tab_PageViewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Residence.ResidentGuardHouseInfoFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentSecurityGuardInfoFragment;
import com.ixririx.pruksa.helper.TabLayoutHelper;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class TabResidentSecurityInfoFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * tabCount drives both getCount and the offscreen page limit. It must match the positions
     * handled in getPageTitle and getItem (0 and 1), because any higher position yields a null
     * title and a null fragment.
     */
    private int tabCount = 2;
    private TabLayoutHelper tabHelper;

    private SharedPreferences permissionPreferences;
    private String token = "",selectedId,companyId ="",userType, condoId = "";
    private SessionManager sessionManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.common_tab_viewer_residence, null);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager makes the page fragments nested in, and owned by, this
        // fragment.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // A limit equal to tabCount keeps both pages alive once they are created, so switching
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(tabCount);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // userType must be set before the switch below. A switch on a null String throws
        // NullPointerException, so a session without usertype fails here.
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        userType = user.get("usertype");

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // These toolbar views belong to the activity layout, not to this fragment. Changes made
        // here therefore persist after this fragment is gone, which is why the back handler hides
        // the action bar again.
        TextView headerTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        headerTitle.setText(getResources().getString(R.string.txt_security));

        final ImageButton imageViewIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);

        ImageButton imgBtnBack = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        imgBtnBack.setVisibility(View.VISIBLE);
        // Back pops the top entry of the activity back stack and hides the action bar that was
        // shown above.
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    getActivity().getSupportFragmentManager().popBackStack();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

            }
        });

        // OWNER and STAFF get a visible edit icon; every other user type, including unknown ones,
        // hides it. No click listener is set on the icon here.
        switch (userType) {

            case "OWNER":
            case "STAFF":
                imageViewIcon.setVisibility(View.VISIBLE);
                imageViewIcon.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icon_edit));
                break;
            case "RESIDENCE":
            case "RESIDEENCEOWNER":
            case "SECADMIN":
            case "SECGUARD":
            case "SECGUARDHS":
            default:
                imageViewIcon.setVisibility(View.GONE);
                break;
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is absent, so a bundle without PERVIOUS_TAB opens the
            // guard house page.
            int INTENT_INT = bundle.getInt("PERVIOUS_TAB");

            viewPager.setCurrentItem(INTENT_INT);

        }

        // The Runnable is queued and runs after this view is returned. setupWithViewPager then
        // builds one tab per adapter page, using getPageTitle for the labels.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                tabHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabHelper.setAutoAdjustEnabled(true);
            }
        });

        return view;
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

        // SECADMIN, SECGUARD and SECGUARDHS take selectedId from condoId, and every other type
        // takes companyId. For example, usertype SECGUARD with condoid 7 gives selectedId 7.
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

    /**
     * FragmentPagerAdapter calls getItem only when the child manager holds no fragment for that
     * position yet. Each page is therefore created once and reused after that.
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

                switch (position) {
                    case 0:
                        return getResources().getString(R.string.txt_guard_house);
                    case 1:
                        return getResources().getString(R.string.txt_security_guards);
                }

            return null;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new ResidentGuardHouseInfoFragment();
                case 1:
                    return new ResidentSecurityGuardInfoFragment();
            }

            return null;
        }


    }

}
