/*
 * Presents a two-way choice for BLE setup: one button opens ConfigureBLEControllerFragment and the
 * other opens BLECardListingFragment. onCreate checks the session and reads the user's
 * credentials. onCreateView then hides the activity's action bar, binds the buttons and attaches
 * their listeners, in that order because setClickListeners needs the bound views. Each choice adds
 * its screen on top and hides this one, so back navigation returns here.
 */
package com.ixririx.pruksa.fragment.Security;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class SelectBLEConfigurationFragment extends Fragment {

    //General
    private SessionManager sessionManager;
    private String token = "", companyId = "", userType = "", userId = "";

    //UI
    private ImageButton backButton;
    private Button controllerButton, cardButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_select_ble_configuration, container, false);

        // Hide the action bar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The layout supplies its own back button, so the shared toolbar stays hidden while this
        // screen is shown.
        actionBar.hide();

        bindViews(view);
        // Must follow bindViews, which assigns the buttons these listeners are attached to.
        setClickListeners();


        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Checked before the stored user details are read.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");

    }

    private void bindViews(View view) {

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        controllerButton = (Button) view.findViewById(R.id.btn_ble_controller);
        cardButton = (Button) view.findViewById(R.id.btn_ble_card);
    }

    private void setClickListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen and keeps the action bar hidden for it.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        controllerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConfigureBLEControllerFragment configureBLEControllerFragment = new ConfigureBLEControllerFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, configureBLEControllerFragment);
                // Hiding rather than replacing keeps this screen's view, so popping the
                // SelectBLEConfigurationFragment entry brings it back as it was.
                fragmentTransaction.hide(SelectBLEConfigurationFragment.this);
                fragmentTransaction.addToBackStack("SelectBLEConfigurationFragment");
                fragmentTransaction.commit();
            }
        });

        cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BLECardListingFragment bleCardListingFragment = new BLECardListingFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, bleCardListingFragment);
                // The same add-and-hide step as the controller button, under the same back stack
                // name.
                fragmentTransaction.hide(SelectBLEConfigurationFragment.this);
                fragmentTransaction.addToBackStack("SelectBLEConfigurationFragment");
                fragmentTransaction.commit();

            }
        });
    }
}
