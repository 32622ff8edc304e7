/*
 * Shows the e-billing screen for a user without a payment subscription, with its own header and
 * back button in place of the activity's action bar. The action bar is hidden when the view is
 * created, and the back button shows it again just before popping the back stack, so the two steps
 * must stay paired. Session values and the FRAGMENT_FROM and FRAGMENT_FROM_ROOT arguments are read
 * in onCreate, before the views are built.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.HashMap;

public class PaymentNoSubscribeFragment extends Fragment {

    private LinearLayout noSubscriptionLayout;
    private ImageButton backButton;
    private TextView hostNameView;

    private SessionManager sessionManager;
    private String token = "", userType = "", userId = "", userName = "";
    private String condoId, companyId;
    private String fragmentFrom, fragmentFromRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_payment_no_subscribe, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        initViews(rootView);
        initListeners();

        return rootView;
    }

    public void initViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        noSubscriptionLayout = (LinearLayout) view.findViewById(R.id.ll_no_subscription);

        // The header title is always the e-billing label.
        hostNameView.setText(getResources().getString(R.string.txt_e_billing));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Session details are read after this call, once each time the fragment is created.
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d("PaymentNoSubscribeFragment", "usertype: "+userType);

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d("PaymentNoSubscribeFragment", "bundle: " + bundle+fragmentFrom);
        }
    }

    public void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

    }

}
