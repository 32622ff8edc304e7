package com.ixririx.pruksa.Tab_PageViewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.D;
import android.support.v4.app.G;
import android.support.v4.app.m;
import android.support.v4.app.s;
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

public class TabMyVisitsInfoFragment extends m {
    private TabLayout tabLayout;
    private TabLayoutHelper tabLayoutHelper;
    private ViewPager viewPager;
    private int tabCount=3;

    private String token = "",companyId="",userType="",condoId="",scopeId,fragmentFrom = "";
    private SessionManager sessionManager;

    private SharedPreferences permissionStatus;


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_tab_viewer_residence, null);

        tabLayout = (TabLayout) rootView. findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        MyAdapter adapter = new MyAdapter(j());
        viewPager.setAdapter(adapter);
        // With three pages and a limit of three, every page is kept alive instead of being rebuilt
        // on swipe.
        viewPager.setOffscreenPageLimit(tabCount);

        ((android.support.v7.app.m) d()).i().m();

        // toolbar title
        TextView tv_title = (TextView) d().findViewById(R.id.toolbar_title);
        tv_title.setText(u().getString(R.string.txt_my_visit));
        // Only screens at or below 265 dpi get the fixed 25 text size. Others keep the size set in
        // the layout.
        if (u().getDisplayMetrics().densityDpi <= 265) {
            tv_title.setTextSize(25.0F);
        }

        // back btn
        ImageButton btn_back = (ImageButton) d().findViewById(R.id.toolbar_back_btn);
        // The back button is hidden only for this origin, matched without regard to case.
        if (fragmentFrom.equalsIgnoreCase("VisitorMemberHomeActivityBM")) {
            btn_back.setVisibility(View.GONE);
        } else {
            btn_back.setVisibility(View.VISIBLE);
        }
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d().d().e();

                ((android.support.v7.app.m) d()).i().i();

            }
        });

        // Init addvisitor
        ImageButton btn_addvisitor = (ImageButton) d().findViewById(R.id.toolbar_icon);
        btn_addvisitor.setBackgroundResource(R.drawable.ic_action_content_add);
        btn_addvisitor.setVisibility(View.VISIBLE);

        // set addvisitor onclick listener
        btn_addvisitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                m someFragment = new SearchNeighbourhoodFragmentNew();
                s fragmentManager = d().d();
                Bundle bundle = new Bundle();
                // The search screen is told where it was opened from and that it allows multiple
                // invitations.
                bundle.putString("FRAGMENT_FROM", "TabMyVisitsInfoFragment");
                bundle.putString("invitation_type", "Multiple");
                someFragment.m(bundle);

                G transaction = fragmentManager.a();
                transaction.c(TabMyVisitsInfoFragment.this);
                transaction.a(R.id.frame_container, someFragment);
                transaction.a("HomeFragment");
                transaction.a();
            }
        });

        Bundle bundle = i();
        if(bundle != null){
            // getInt returns 0 when the key is absent, so the first tab opens. ViewPager clamps
            // out-of-range values to a valid page.
            int pervious = bundle.getInt("PERVIOUS_TAB");
            viewPager.setCurrentItem(pervious);
        }

        // Tab setup is posted so that it runs on a later UI pass, after this view has been
        // returned. The tabs are built from the adapter's titles.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {

                tabLayout.setupWithViewPager(viewPager);
                tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                tabLayoutHelper.setAutoAdjustTabModeEnabled(true);
            }
        });

        return rootView;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        permissionStatus = d().getSharedPreferences("permissionStatus", d().MODE_PRIVATE);
        sessionManager = new SessionManager(d().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");
        Bundle bundle = i();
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
            default:
                scopeId = companyId;
                break;
        }
    }

    private class MyAdapter extends D{

        MyAdapter(s fm) {
            super(fm);
        }

        @Override
        public int a() {
            return tabCount;
        }

        @Override
        public CharSequence a(int position) {
            switch (position) {
                case 0:
                    return u().getString(R.string.txt_upcoming);
                case 1:
                    return u().getString(R.string.txt_checked_in2);
                case 2:
                    return u().getString(R.string.txt_history);
            }

            // Any position outside 0 to 2 has no title.
            return null;
        }

        @Override
        public m c(int position) {
            m fragment = null;

            // Each page gets a fresh bundle naming this fragment as its root.
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM_ROOT", "TabMyVisitsInfoFragment");

            switch (position){
                case 0:
                    fragment = new MyVisitUpcomingFragment();
                    fragment.m(bundle);
                    return fragment;
                case 1:
                    fragment = new MyVisitCheckedInFragment();
                    fragment.m(bundle);
                    return fragment;
                case 2:
                    fragment = new MyVisitHistoryFragment();
                    fragment.m(bundle);
                    return fragment;
            }

            // This is never reached while the count stays at three.
            return null;
        }
    }

}
