/*
 * Builds the visitor home through IAmVisitorHomeFragment and points its My visit and Notifications
 * buttons at the member screens. onCreateView lets the parent inflate the view, then sets new
 * click listeners on btn_my_visit and btn_notification, replacing any the parent attached. Both
 * listeners tag the new screen with FRAGMENT_FROM VisitorMemberHomeFragment and swap it in through
 * replace.
 */
package com.ixririx.pruksa.fragment.Visitor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.IAmVisitorHomeFragment;
import com.ixririx.pruksa.fragment.NotificationFragment;

/**
 * Home of the drawer-era VisitorMemberHomeActivityNew. The dashboard is the visitor home of
 * IAmVisitorHomeFragment; My visit and Notifications open the member screens that the drawer
 * opens (TabMyVisitsInfoFragment, NotificationFragment) instead of the guest ones.
 */
public class VisitorMemberHomeFragment extends IAmVisitorHomeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent must run first because it inflates the layout that both buttons are looked up
        // in.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout myVisit = (LinearLayout) view.findViewById(R.id.btn_my_visit);
        myVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new TabMyVisitsInfoFragment();
                Bundle args = new Bundle();
                // Lets TabMyVisitsInfoFragment tell that it was opened from this member home.
                args.putString("FRAGMENT_FROM", "VisitorMemberHomeFragment");
                fragment.setArguments(args);
                replace(fragment);
            }
        });

        LinearLayout notification = (LinearLayout) view.findViewById(R.id.btn_notification);
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new NotificationFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "VisitorMemberHomeFragment");
                fragment.setArguments(args);
                replace(fragment);
            }
        });

        return view;
    }

    /**
     * Replaces whatever is in frame_container and adds no back-stack entry, so Back cannot return
     * to this home by popping the fragment stack.
     */
    private void replace(Fragment fragment) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, fragment);
        transaction.commit();
    }
}
