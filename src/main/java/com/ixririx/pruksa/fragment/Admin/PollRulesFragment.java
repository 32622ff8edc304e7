/*
 * Shows a poll's rules on an admin screen: the expiry date and time, who may take part, the
 * minimum number of responses and the winning percentage. onCreate reads these values from the
 * fragment arguments and the user session. onCreateView then inflates the layout, hides the action
 * bar, fills the views through bindViews and wires the back button. The order matters because
 * bindViews reads the fields that onCreate has already stored.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PollRulesFragment extends android.support.v4.app.Fragment {

    RequestParams helper = new RequestParams();
    SessionManager sessionManager;


    private TextView titleText, expiredDateText, expiredTimeText, participantsText, minResponseText,
            minPercentageText;

    private ImageButton backButton;

    /**
     * companyId and fragmentFrom start as empty strings, so they are non-null even when no session
     * or argument sets them.
     */
    private String companyId = "", fragmentFrom = "", pollingExpiry, participant, token;

    private int minimumResponse,  winPercentage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll_rules, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        bindViews(view);
        // Runs after bindViews because bindViews assigns backButton.
        setupBackButton();
        return view;
    }

    public void bindViews(View view)
    {
        titleText = (TextView) view.findViewById(R.id.tv_fragment_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        expiredDateText = (TextView) view.findViewById(R.id.tv_expired_date);
        expiredTimeText = (TextView) view.findViewById(R.id.tv_expired_time);
        participantsText = (TextView) view.findViewById(R.id.tv_participants);
        minResponseText = (TextView) view.findViewById(R.id.tv_min_response);
        minPercentageText = (TextView) view.findViewById(R.id.tv_min_percentage);


        titleText.setText(getResources().getString(R.string.txt_rules));

        // Ints missing from the arguments read as 0; the percentage gets a trailing percent sign,
        // so 60 shows as "60%".
        minResponseText.setText(Integer.toString(minimumResponse));
        minPercentageText.setText(String.valueOf(winPercentage)+"%");

        // English locale keeps the short month names and the AM/PM markers parseable whatever the
        // device language is.
        SimpleDateFormat oldFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH);

        //split the pollingExpiry to two formats
        SimpleDateFormat convert_date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        SimpleDateFormat convert_time = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        // On a ParseException the date and time views keep their layout text and the rest of the
        // screen still fills.
        try {
            Date oneFourSix = oldFormat.parse(pollingExpiry);
            String getDate = convert_date.format(oneFourSix);
            // Uppercasing makes the marker show as AM or PM, so an input of "02:30 pm" displays as
            // "02:30 PM".
            String getTime = convert_time.format(oneFourSix).toUpperCase();
            expiredDateText.setText(getDate);
            expiredTimeText.setText(getTime);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only the exact value ALL after trimming picks the owners-and-residents label; any other
        // value, including "all", picks the owner-only label.
        if(participant.trim().equals(String.valueOf("ALL")))
        {
            participantsText.setText(getResources().getString(R.string.txt_unit_owner_residents));
        }
        else
        {
            participantsText.setText(getResources().getString(R.string.txt_only_unit_owner));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            // The company id and token are read from the stored user details under the keys
            // companyid and token.
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");
            token = user.get("token");
        }

        // let's get the bundle
        Bundle bundle = getArguments();
        // bindViews relies on these argument values, since onCreate runs before onCreateView.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            pollingExpiry = bundle.getString("pollingExpiry");
            participant = bundle.getString("participant");
            minimumResponse = bundle.getInt("minimumResponse");
            winPercentage = bundle.getInt("winPercentage");

            Log.d("PollRulesFragment", "bundle: " + bundle);
        }
    }

    public void setupBackButton()
    {
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pops the top back stack entry, which returns to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
