/*
 * Offers two QR scanning flows, visitor QR and visitor pass, as two tappable images. onCreate
 * reads session details, forces portrait orientation and reads the FRAGMENT_FROM_ROOT argument.
 * onCreateView hides the action bar, binds the views and wires the clicks. Both images open a
 * scanner fragment chosen by API level and differ only in the FRAGMENT_FROM_ROOT value they pass,
 * while the back button puts SecurityHomeBottomMenuFragment in the container and pops the back
 * stack.
 */
package com.ixririx.pruksa.fragment;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class ScanQRSelectionFragment extends Fragment {

    private String token, userId, condoId, userType;
    private SessionManager sessionManager;
    View rootView;
    private ImageButton backButton;
    private TextView qrFragmentNameText;
    private ImageView visitorQrImage, visitorPassImage;
    private String fragmentFromRoot = "";

    /**
     * Must run after rootView is inflated, as onCreateView does, since every lookup goes through
     * it.
     */
    private void bindViews(){

        qrFragmentNameText = rootView.findViewById(R.id.tv_qr_fragment_name);
        visitorQrImage = rootView.findViewById(R.id.ivVisitorQr);
        visitorPassImage = rootView.findViewById(R.id.ivVisitorPass);
        qrFragmentNameText.setText(getActivity().getResources().getString(R.string.txt_scan_qrcode));
    }

    /**
     * Needs bindViews to have run first, because both listeners are set on the image fields it
     * assigns.
     */
    private void setClickListeners(){

        visitorQrImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment scanQRcodeFragment;

                // API level 23 (M) and above use ScanQRcodeFragment2; level 22 or lower use
                // ScanQRcodeFragment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanQRcodeFragment = new ScanQRcodeFragment2();
                } else {
                    scanQRcodeFragment = new ScanQRcodeFragment();
                }

                Bundle bundle = new Bundle();
                // This value is the only difference from the visitor-pass flow, which passes
                // "ScanPassCheckOut" instead.
                bundle.putString("FRAGMENT_FROM_ROOT", "ScanQRSelectionFragment");
                scanQRcodeFragment.setArguments(bundle);

                // Adding and hiding, rather than replacing, keeps this fragment alive so Back
                // returns to it.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.frame_container, scanQRcodeFragment);
                ft.hide(ScanQRSelectionFragment.this);
                ft.addToBackStack("ScanQRSelectionFragment");
                ft.commit();
            }
        });

        visitorPassImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment scanQRcodeFragment;

                // Same API-level choice as the visitor QR flow: ScanQRcodeFragment2 from level 23
                // up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanQRcodeFragment = new ScanQRcodeFragment2();
                } else {
                    scanQRcodeFragment = new ScanQRcodeFragment();
                }

                Bundle bundle = new Bundle();
                // Tells the scanner it was opened from the visitor-pass choice instead of the
                // visitor QR choice.
                bundle.putString("FRAGMENT_FROM_ROOT", "ScanPassCheckOut");
                scanQRcodeFragment.setArguments(bundle);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.frame_container, scanQRcodeFragment);
                ft.hide(ScanQRSelectionFragment.this);
                ft.addToBackStack("ScanQRSelectionFragment");
                ft.commit();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_qr_selection, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        backButton = rootView.findViewById(R.id.img_navigate_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecurityHomeBottomMenuFragment newFragment = new SecurityHomeBottomMenuFragment();

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Replace removes the fragments in frame_container and adds the home menu; the pop
                // that follows is then queued after this commit.
                ft.replace(R.id.frame_container, newFragment);
                ft.hide(ScanQRSelectionFragment.this);
                ft.addToBackStack("ScanQRSelectionFragment");
                ft.commit();

                popBackStackToIndex(0);
            }
        });

        bindViews();
        setClickListeners();
        return rootView;
    }

    /**
     * Pops from the entry at index i to the top, inclusive; the check only guarantees that index 0
     * exists, so i must be a valid index on the stack.
     */
    private void popBackStackToIndex(int i)
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            // flag 1 pops the given entry as well
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d("ScanQRSelectionFragment", "on create");

        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // Sets the orientation on the host activity, so it applies to the whole activity, not only
        // while this fragment is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //force portrait

        Bundle bundle = getArguments();
        // Expects arguments to have been set by whoever created this fragment, since
        // getArguments() is used without a null check.
        fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
    }
}
