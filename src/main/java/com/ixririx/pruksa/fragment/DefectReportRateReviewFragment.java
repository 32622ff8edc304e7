/*
 * Lets a signed-in user give a defect ticket a star rating and an optional remark, then sends both
 * to the web service. onCreate reads the session token and, from the arguments, the ticket id and
 * the screen that opened this one. onCreateView opens shared preferences, binds the views and
 * wires the listeners. Submitting checks that a rating was chosen, checks the network and the
 * host, then runs a background task that posts the request and leaves the response in fields that
 * the main thread reads afterwards. On success, a dialog's OK button sends the user back along a
 * route chosen by fragment_from, and clearRatingPrefs either wipes the stored rating flags or
 * moves on to the key-collection rating screen.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ResidentKeyCollectionRatingActivity;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

public class DefectReportRateReviewFragment extends Fragment {

    /**
     * All of these are filled from the session map in onCreate; of them, only token is sent with
     * the request.
     */
    private String token = "", userId = "", userName = "", condoId="", companyId = "", userType = "";
    private SessionManager sessionManager;
    private View toolbarLayout;
    private ImageButton toolbarBackButton, toolbarIcon;
    private TextView toolbarTitle, ratingErrorText, ratingDescText, suggestionCharCount;
    private RatingBar ratingBar;
    private EditText suggestionEdit;
    private ScrollView contentScroll;
    private LinearLayout rootLayout;
    private Button submitButton;
    private RequestParams requestParams;
    /**
     * action is the fixed sAction value for every request; rating and remark are set by the submit
     * click, while fragmentFrom and ticketId come from the arguments bundle.
     */
    private String action = "addDefectRating", fragmentFrom, rating = "", remark = "", ticketId = "";

    /*Response*/
    private HashMap<String, Object> responseData;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute once that has
     * finished.
     */
    private Boolean success;
    private String errorMessage;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Cached copies of the preference flags, refreshed on each call to clearRatingPrefs.
     */
    private boolean rateOpened = false, keyCollect = false;

    public DefectReportRateReviewFragment() {
        /*
            Required empty public constructor
        */
        requestParams = new RequestParams();
    }

    /*Initialize view*/
    private void initViews(View view) {

        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        toolbarBackButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        toolbarIcon = (ImageButton) view.findViewById(R.id.toolbar_icon);
        toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        ratingErrorText = (TextView) view.findViewById(R.id.tv_rating_error);
        ratingDescText = (TextView) view.findViewById(R.id.tv_rating_desc);
        suggestionCharCount = (TextView) view.findViewById(R.id.tv_suggestion_char_count);
        ratingBar = (RatingBar) view.findViewById(R.id.rb_feebback);
        suggestionEdit = (EditText) view.findViewById(R.id.edt_suggestion);
        contentScroll = (ScrollView) view.findViewById(R.id.sv_content);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        toolbarTitle.setText(getResources().getString(R.string.txt_rate_and_review2));
        // When the standalone rating activity opened this screen, the back arrow is hidden and the
        // close icon is shown instead; that icon's listener finishes through onBackPressed.
        if (fragmentFrom.equalsIgnoreCase("DefectReportRateReviewActivity")) {
            toolbarBackButton.setVisibility(View.GONE);
            toolbarIcon.setBackgroundResource(R.drawable.icon_close_image_preview);
            toolbarIcon.setVisibility(View.VISIBLE);
        }

    }

    /* Hide keyboard */
    private void hideKeyboard(View view) {
        // Uses the window token of the given view, so the view must still be attached for the
        // keyboard to close.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Kept as a field so the OK listener, created after the dialog, can dismiss it.
     */
    private AlertDialog alertDialog;
    private void showSuccessDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialoglayout = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builderOutstanding = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the OK button is the only way out and its navigation always runs.
        builderOutstanding.setView(dialoglayout).setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialoglayout.findViewById(R.id.layout_root);
        Button okButton = (Button) dialoglayout.findViewById(R.id.btn_ok);
        TextView msg = (TextView) dialoglayout.findViewById(R.id.tv_msg);
        ImageView iconImage = (ImageView) dialoglayout.findViewById(R.id.img_icon);

        // The rounded dialog and button drawables are applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            int img = R.drawable.dialog_icon_thick;

            iconImage.setImageResource(img);

            String msgSuccess = getResources().getString(R.string.txt_rating_successfully_added);
            msg.setText(msgSuccess);
        } catch (Exception e) {
            Log.e("DRRateReviewFragment", ""+e.getMessage());
        }

        alertDialog = builderOutstanding.create();
        // A transparent window background lets the layout's own drawable shape show through.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

                if (fragmentFrom.equalsIgnoreCase("DefectReportRateReviewActivity")) {

                    // Leaves the activity first; clearRatingPrefs may then start the
                    // key-collection rating activity.
                    getActivity().onBackPressed();
                    clearRatingPrefs();
                }
                else {

                    // Asks the listing screen to reload, with show_progress false so it refreshes
                    // without a progress indicator.
                    Intent intent = new Intent("com.ixririx.pruksa.defect_report.refresh_report_listing");
                    intent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(intent);
                    if (fragmentFrom.equalsIgnoreCase("DRListingFragment")) {

                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }
                    else if (fragmentFrom.equalsIgnoreCase("DRCloseTicketFragment")) {

                        // The count minus two is the index of the second entry from the top. For
                        // example, with 4 entries the index is 2, and the inclusive pop removes
                        // entries 2 and 3, which are the top two screens.
                        int totalFragment = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2;
                        popFragmentAt(totalFragment);
                    }
                }

            }
        });
    }

    /* Pop back stack up to and including the entry at the given index */
    private void popFragmentAt(int index){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // POP_BACK_STACK_INCLUSIVE removes the entry with this id together with every entry
            // above it.
            fm.popBackStack(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /* Check for network connection and submit rating */
    private void submitRating() {

        String message;
        //-- check for internet connectivity
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            //-- before sending request, check for lost connection to host
            if (CommonUtilities.isHostReachable()) {
                // The task captures the current field values, so later edits to the fields do not
                // change a request that is already running.
                addRatingTask addRatingTask = new addRatingTask(action, token, ticketId, rating, remark);
                addRatingTask.execute();
                CommonUtilities.loggedOutFlag = false;

            }
            else {

                // Any progress dialog still showing is closed before the error message appears.
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
        else {

            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Receives its inputs through the constructor and reports back only through the fragment's
     * response fields.
     */
    private class addRatingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action, token, ticketId, rating, remark;

        addRatingTask(String action, String token, String ticketId, String rating, String remark) {

            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.rating = rating;
            // The remark is encoded once, here, before it is placed in the request.
            this.remark = CommonUtilities.encodeText(remark);
        }

        @Override
        protected Void doInBackground(Void...params) {

            // A new parameter set is built on every run, so keys from an earlier request are never
            // resent.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("iRating", rating);
            requestParams.put("sRemark", remark);

            responseData = webService.sendRequest(requestParams);  //-- parse json data response
            // Boolean.parseBoolean gives true only for the text "true" in any letter case; every
            // other value counts as failure.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!success){

                Log.e("DRRateReviewFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            //-- show loading dialog
            String loading = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), loading);

        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            //-- dismiss loading dialog
            CommonUtilities.dismissProgressDialog();

            // The request can outlast the fragment, and getResources and getActivity need the
            // fragment to still be attached.
            if(isAdded()) {

                if (success) {
                    showSuccessDialog();
                } else {

                    // On failure only a generic message is shown; errorMessage is not displayed.
                    String msg = getResources().getString(R.string.failed);
                    Toast.makeText(getActivity() , msg, Toast.LENGTH_SHORT).show();

                }
            }

        }

    }

    /**
     * For example, when isRateOpened and isKeyCollect are both true, only isDefect and ticketId
     * are removed, bookingId is kept and passed on as type_id, and the key-collection rating
     * screen opens; in every other case the whole preference file is emptied. The method needs
     * preferences, which is set in onCreateView.
     */
    private void clearRatingPrefs() {

        Log.d("DRRateReviewFragment", "rate pref all2: " + preferences.getAll());
        rateOpened = preferences.getBoolean("isRateOpened", false);
        if (rateOpened) {

            keyCollect = preferences.getBoolean("isKeyCollect", false);
            if (keyCollect) {

                preferencesEditor.remove("isDefect");
                preferencesEditor.remove("ticketId");
                // commit writes synchronously, so the next activity reads the updated values.
                preferencesEditor.commit();

                String bookingId = preferences.getString("bookingId", "");
                Intent intent = new Intent(getActivity(), ResidentKeyCollectionRatingActivity.class);
                intent.putExtra("fragment_from", "DRRateReviewFragment");
                intent.putExtra("type_id", bookingId);
                startActivity(intent);
            }
            else {

                // clear removes every key in the shared preference file, not only the keys used
                // for rating.
                preferencesEditor.clear();
                preferencesEditor.commit();
            }
        }
        else {

            preferencesEditor.clear();
            preferencesEditor.commit();
        }
        Log.d("DRRateReviewFragment", "rate pref all3: " + preferences.getAll());
    }

    /*Set onclick listener*/
    private void setListeners() {

        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Preferences are reset before leaving. From the close-ticket screen the top two
                // back-stack entries are popped; from any other screen only the top one is.
                clearRatingPrefs();
                if (fragmentFrom.equalsIgnoreCase("DRCloseTicketFragment")) {

                    int totalFragment = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2;
                    popFragmentAt(totalFragment);
                }
                else {

                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clearRatingPrefs();
                getActivity().onBackPressed();
            }
        });

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false lets the touch carry on to child views and to scrolling; the
                // keyboard is closed only when the touched view holds focus.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        contentScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        suggestionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Closes the keyboard as soon as the remark field loses focus.
                if (!hasFocus){
                    hideKeyboard(v);
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {

                Log.d("DRRateReviewFragment", "rating: "+ v);
                // The float becomes text, so 3.0f gives "3.0" and matches a case; a fractional
                // value such as 2.5 matches none, and the description becomes empty.
                String key = String.valueOf(v);
                String message = "";

                switch (key) {

                    case "1.0" :
                        // replace strips every period from the one- to three-star messages, not
                        // only the last one.
                        message = getString(R.string.txt_one_star_msg).replace(".", "");
                        break;
                    case "2.0" :
                        message = getString(R.string.txt_two_star_msg).replace(".", "");
                        break;
                    case "3.0" :
                        message = getString(R.string.txt_three_star_msg).replace(".", "");
                        break;
                    case "4.0" :
                        message = getString(R.string.txt_four_star_msg);
                        break;
                    case "5.0" :
                        message = getString(R.string.txt_five_star_msg);
                        break;
                }

                // Choosing any rating clears the error shown when submit was pressed with no
                // stars.
                ratingErrorText.setVisibility(View.GONE);
                ratingDescText.setText(message);
                ratingDescText.setVisibility(View.VISIBLE);

            }
        });

        suggestionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Only shows the current length next to a fixed 100; this listener does not limit
                // the input.
                suggestionCharCount.setText(String.valueOf(charSequence.length())+" / 100 characters");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard(view);
                // The cast truncates, so 2.5 becomes 2 and 0.5 becomes 0, which shows the error
                // instead of submitting.
                int num = (int) ratingBar.getRating();
                if (num == 0){

                    ratingErrorText.setVisibility(View.VISIBLE);
                }
                else {

                    rating = String.valueOf(num);
                    remark = suggestionEdit.getText().toString();
                    if (remark == null) {
                        remark = "";
                    }
                    submitRating();
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //-- init session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read, so the session is checked first.
        sessionManager.redirectToLogin();
        //-- get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d("DRRateReviewFragment", "usertype: "+userType);

        // fragment_from selects the navigation route used by the back button and the success
        // dialog; ticket_id is the ticket sent with the rating.
        Bundle bundle = getArguments();
        if (bundle != null) {

            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            Log.d("DRRateReviewFragment", "bundle: "+bundle);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_defect_report_rate_review, container, false);
        // Opened through the application context, with the same file name that clearRatingPrefs
        // reads and clears.
        preferences = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // initViews must run first, because setListeners attaches to the views it binds, and
        // initViews itself needs fragmentFrom from onCreate.
        initViews(rootView);
        setListeners();

        return rootView;
    }

}
