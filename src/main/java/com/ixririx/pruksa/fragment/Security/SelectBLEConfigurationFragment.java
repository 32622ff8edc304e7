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

/**
 * Menu that routes either to BLE controller configuration or to the BLE card listing, both placed
 * into frame_container.
 */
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
        ActionBar actionBar = ((AppCompatActivity) d()).getSupportActionBar();
        actionBar.i();

        // The views must be bound first, because setClickListeners dereferences all three buttons.
        bindViews(view);
        setClickListeners();


        return view;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        sessionManager = new SessionManager(d().getApplicationContext());
        sessionManager.checkSession();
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
                d().getSupportFragmentManager().e();
                ((AppCompatActivity) d()).getSupportActionBar().i();
            }
        });

        controllerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConfigureBLEControllerFragment configureBLEControllerFragment = new ConfigureBLEControllerFragment();
                FragmentTransaction fragmentTransaction = d().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.a(R.id.frame_container, configureBLEControllerFragment);
                fragmentTransaction.c(SelectBLEConfigurationFragment.this);
                // Both buttons use the same name string here, so the two paths differ only in
                // which fragment is added.
                fragmentTransaction.a("SelectBLEConfigurationFragment");
                fragmentTransaction.a();
            }
        });

        cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BLECardListingFragment bleCardListingFragment = new BLECardListingFragment();
                FragmentTransaction fragmentTransaction = d().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.a(R.id.frame_container, bleCardListingFragment);
                fragmentTransaction.c(SelectBLEConfigurationFragment.this);
                fragmentTransaction.a("SelectBLEConfigurationFragment");
                fragmentTransaction.a();

            }
        });
    }
}
