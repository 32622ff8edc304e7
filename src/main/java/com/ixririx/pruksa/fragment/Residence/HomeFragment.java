/*
 * Resident home screen. onCreate reads the token, user id, user type and company name and logo
 * from the session; onCreateView shows the company, wires the buttons and, when online, starts a
 * background request for the unread-announcement count. A count above zero starts a Handler loop
 * that swaps the announcement icon between two images until the icon is tapped or the view is
 * destroyed. Most buttons go through open, which adds the target screen over this hidden one,
 * while a long press on panic checks a per-user cooldown in shared preferences before replacing
 * the home with the panic screen.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.AnnouncementNewFragment;
import com.ixririx.pruksa.fragment.TabReportFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Resident home of the drawer-era ResidenceHomeActivityNew (the bottom-menu twin is
 * ResidenceHomeBottomMenuFragment). It shows the neighbourhood, blinks the announcement icon while
 * alertAnnouncements2 counts unread items, and opens invitations, feedback, the guard-house numbers
 * and, on a long press, the panic screen. The drawer reaches the other modules.
 */
public class HomeFragment extends Fragment {

    /**
     * Used as the log tag, as the FRAGMENT_FROM value given to opened screens, and as their
     * back-stack name.
     */
    private String tag = "HomeFragment";
    private String alertAction = "alertAnnouncements2";

    private String token = "", userId = "", userType = "", companyName = "", companyLogo = "";

    private ImageView logoImage, announcementImage;
    private TextView companyNameText;
    private Button inviteButton, reportButton, callAssistanceButton, panicButton;

    /**
     * Holds, per user id, a time string in "MM/dd/yyyy HH:mm:ss" form that the panic long press
     * compares against the current time; this class only reads it.
     */
    private SharedPreferences cooldownPrefs;
    /**
     * Tracks which icon image is showing; each blink tick flips it.
     */
    private boolean blinking = false;
    /**
     * A Handler made with no argument is bound to the looper of the thread that constructs the
     * fragment, and the blink runnable runs there.
     */
    private final Handler blinkHandler = new Handler();

    /**
     * Shared with AlertNewAnnouncementTask, which writes them in doInBackground; onPostExecute
     * reads success after that step finishes.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    Boolean success;
    JSONArray dataArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.redirectToLogin();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        userType = user.get("usertype");
        companyName = user.get("companyname");
        companyLogo = user.get("companylogo");

        cooldownPrefs = getActivity().getSharedPreferences("PanicButtonCooldownPreference", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The toolbar title and icon belong to the activity's layout, not this fragment's, so they
        // are looked up through getActivity().
        TextView toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_home));
        ImageButton toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        logoImage = (ImageView) rootView.findViewById(R.id.img_logo);
        companyNameText = (TextView) rootView.findViewById(R.id.tv_company_name);
        announcementImage = (ImageView) rootView.findViewById(R.id.img_announcement_noti);
        inviteButton = (Button) rootView.findViewById(R.id.btn_invite);
        reportButton = (Button) rootView.findViewById(R.id.btn_report);
        callAssistanceButton = (Button) rootView.findViewById(R.id.btn_call_assistance);
        panicButton = (Button) rootView.findViewById(R.id.btn_panic);

        companyNameText.setText(companyName);
        // A logo of null, "" or the text "null" shows the default picture instead of a download.
        if (companyLogo == null || companyLogo.equals("") || companyLogo.equals("null")) {
            logoImage.setImageResource(R.drawable.default_background);
        } else {
            ImageLoader.getInstance().displayImage(companyLogo, logoImage);
        }

        bindClickListeners();

        // When offline or the host is unreachable, no request is made, no message is shown and the
        // icon stays still.
        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isHostReachable()) {
            new AlertNewAnnouncementTask(alertAction, token, userType).execute();
            CommonUtilities.loggedOutFlag = false;
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes every pending post, including the self-reposting blink runnable, so it stops
        // touching the destroyed view.
        blinkHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Every screen opened from here is added over this one and returns to it on back.
     */
    private void open(Fragment fragment) {
        CommonUtilities.prepareNavigation(getActivity(), userType);
        // Keeps any arguments the caller already set, such as invitation_type, and adds
        // FRAGMENT_FROM, overwriting any earlier value under that key.
        Bundle bundle = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        bundle.putString("FRAGMENT_FROM", tag);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.hide(HomeFragment.this);
        transaction.add(R.id.frame_container, fragment);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    private void bindClickListeners() {
        announcementImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the loop and sets the still image, whichever frame was showing at the
                // time.
                blinkHandler.removeCallbacksAndMessages(null);
                announcementImage.setImageResource(R.drawable.icn_announcement_unblink);
                open(new AnnouncementNewFragment());
            }
        });

        // MultipleInvitationFragment shows the action bar again on back for this caller.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment invitationFragment = new MultipleInvitationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("invitation_type", "Multiple");
                invitationFragment.setArguments(bundle);
                open(invitationFragment);
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(new TabReportFragment());
            }
        });

        callAssistanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(new ResidentGuardHouseInfoFragment());
            }
        });

        panicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A short tap only shows the hint; the panic screen opens from the long press
                // below.
                Toast.makeText(getActivity(), getResources().getString(R.string.txt_tap_and_hold_for_3_seconds), Toast.LENGTH_LONG).show();
            }
        });

        // The cooldown time stored under the user id must be in the past, as on the bottom-menu
        // home. The panic screen replaces the home; the activity keeps it while the stack is empty.
        panicButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // No stored time for this user gives "", which allows the panic screen straight
                // away.
                String lastPanic = cooldownPrefs.getString(userId, "");
                boolean allowed = lastPanic.isEmpty();
                if (!allowed) {
                    try {
                        // If the stored text does not parse, allowed stays false, so the cooldown
                        // message is shown instead of the panic screen.
                        Date reactivate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH).parse(lastPanic);
                        // Allowed only once the current time is strictly after the stored one.
                        allowed = new Date().after(reactivate);
                    } catch (ParseException e) {
                        Log.e(tag, "cooldown: " + e.getMessage());
                    }
                }
                if (allowed) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Replaced without addToBackStack, so back does not return to this home from
                    // the panic screen.
                    transaction.replace(R.id.frame_container, new PanicButtonNewFragment());
                    transaction.commit();
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_panic_button_cooldown), false);
                }
                // Returning true consumes the long press, so the click listener's hint does not
                // also fire.
                return true;
            }
        });
    }

    /**
     * The first swap happens after 1000 ms and the rest every 250 ms; since blinking starts false,
     * the first swap shows the blink image, and the runnable reposts itself until the Handler's
     * callbacks are removed.
     */
    private void startBlinking() {
        blinkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                announcementImage.setImageResource(blinking ? R.drawable.icn_announcement_unblink : R.drawable.icn_announcement_blink);
                blinking = !blinking;
                blinkHandler.postDelayed(this, 250);
            }
        }, 1000);
    }

    /**
     * Shows no progress dialog; it only decides whether the icon should blink.
     */
    private class AlertNewAnnouncementTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, type;
        /**
         * Stays 0 when the request fails or the reply cannot be parsed, and then no blinking
         * starts.
         */
        int count = 0;
        WebService webService = new WebService();

        AlertNewAnnouncementTask(String action, String token, String type) {
            this.action = action;
            this.token = token;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    // Reads "count" from the first element of the "data" array; e.g. a count of 3
                    // starts the blinking, and a count of 0 does not.
                    count = dataArray.getJSONObject(0).getInt("count");
                } catch (JSONException e) {
                    Log.d(tag, "Fail to catch json data. ");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Set on every completion, whether or not the request succeeded.
            CommonUtilities.rowTapAllowed = true;
            // isAdded keeps the loop from starting when the fragment was detached during the
            // request.
            if (isAdded() && success && count > 0) {
                startBlinking();
            }
        }
    }
}
