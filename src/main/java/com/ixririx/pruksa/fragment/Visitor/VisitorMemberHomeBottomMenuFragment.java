package com.ixririx.pruksa.fragment.Visitor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.IAmVisitor.IAmVisitorHomeFragment;
import com.ixririx.pruksa.fragment.NotificationFragment;
import com.ixririx.pruksa.utils.CommonUtilities;

/**
 * Home tab of VisitorMemberHomeActivityBM (signed-in VISITOR members). The dashboard is the
 * visitor home of IAmVisitorHomeFragment (pre-registration, latest visit); My visit switches to the
 * member's My visit tab, and Notifications opens the member inbox over this screen with its back
 * button shown.
 */
public class VisitorMemberHomeBottomMenuFragment extends IAmVisitorHomeFragment {

    private static final String TAG = "VisitorMemberHomeBottomMenuFragment";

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
                // NotificationFragment shows its back button for this FRAGMENT_FROM.
                Fragment fragment = new NotificationFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", TAG);
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.hide(VisitorMemberHomeBottomMenuFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack(TAG);
                transaction.commit();
            }
        });

        return view;
    }
}
