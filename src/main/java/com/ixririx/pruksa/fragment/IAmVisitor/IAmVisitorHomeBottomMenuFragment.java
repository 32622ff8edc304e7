package com.ixririx.pruksa.fragment.IAmVisitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;

/**
 * Home tab of IAmVisitorHomeActivityBM. It is the guest home of IAmVisitorHomeFragment; only My
 * visit and Notifications differ: they switch to their bottom tabs (1 and 2) instead of replacing
 * the screen, so the bottom bar shows where the guest is.
 */
public class IAmVisitorHomeBottomMenuFragment extends IAmVisitorHomeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout myVisit = (LinearLayout) view.findViewById(R.id.btn_my_visit);
        myVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.bottomNavigation.setCurrentItem(1);
            }
        });

        LinearLayout notification = (LinearLayout) view.findViewById(R.id.btn_notification);
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtilities.bottomNavigation.setCurrentItem(2);
            }
        });

        return view;
    }
}
