/*
 * Lets a resident give a whole-star rating and an optional remark for a key-collection booking,
 * then sends it to the web service. onCreate takes the session token and, from the arguments, the
 * caller name and booking id. onCreateView opens the shared preferences, finds the views and wires
 * the listeners. Submitting checks connectivity, then runs AddRatingTask. It reads the inputs on
 * the UI thread, sends the request in the background and opens a success dialog. The dialog's OK
 * button uses the caller name to choose between finishing the activity and rebuilding the fragment
 * stack. The back and close buttons first run clearRatingPreferences, which either trims or wipes
 * the shared preferences.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.DefectReportRateReviewActivity;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

public class ResidentKeyCollectionRatingFragment extends Fragment {

    private RatingBar ratingBar;
    private TextInputEditText remarkInput;
    private ImageButton backButton;
    private ImageButton toolbarIcon;
    private LinearLayout rootLayout;
    private TextView ratingDescription;
    private Button submitButton;
    private String token;
    private String bookingId;
    private String fragmentFrom;

    /**
     * These three are written by the background task and read in onPostExecute, so they are shared
     * between threads through the task's lifecycle.
     */
    RequestParams ratingRequest;
    HashMap<String, Object> response;
    boolean submitSuccess;

    private AlertDialog successDialog;

    private SharedPreferences preferences;


    /**
     * Both are reloaded from preferences on each clearRatingPreferences call; the constructor
     * values are only defaults.
     */
    private boolean rateOpened, isDefect;

    private SharedPreferences.Editor preferencesEditor;


    /**
     * Empty strings keep the equalsIgnoreCase checks from failing on null when no arguments
     * arrive; bookingId can still become null in onCreate if the arguments lack "iBookingId".
     */
    public ResidentKeyCollectionRatingFragment()
    {
        ratingRequest = new RequestParams();
        submitSuccess = false;
        fragmentFrom = "";
        bookingId = "";
        rateOpened = false;
        isDefect = false;
    }

    private void initViews(View v)
    {
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        toolbarIcon = (ImageButton) v.findViewById(R.id.toolbar_icon);
        ratingBar = (RatingBar) v.findViewById(R.id.rb_key_collection);
        ratingDescription = (TextView) v.findViewById(R.id.tv_rating_desc);
        submitButton = (Button) v.findViewById(R.id.btn_submit);
        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        remarkInput = (TextInputEditText) v.findViewById(R.id.edt_remark);
        // Whole-star steps keep the int casts used for submission and for choosing the description
        // exact.
        ratingBar.setStepSize(1.0f);
        ratingBar.setRating(0);
        // When the activity is the caller, the back arrow is hidden and the toolbar icon becomes a
        // close button whose handler calls onBackPressed.
        if(fragmentFrom.equalsIgnoreCase("ResidentKeyCollectionRatingActivity"))
        {
            backButton.setVisibility(View.GONE);
            toolbarIcon.setBackgroundResource(R.drawable.icon_close_image_preview);
            toolbarIcon.setVisibility(View.VISIBLE);
        }
    }

    private void hideKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Sends one rating per execution; a new instance is created on every submit because an
     * AsyncTask runs only once.
     */
    private class AddRatingTask extends AsyncTask<Void, Void, Void>
    {
        String remark;
        String rating;
        WebService webService = new WebService();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getContext(), getString(R.string.loading_progress));
            // The view values are read here, on the UI thread, so doInBackground never touches
            // views.
            rating = Integer.toString((int) ratingBar.getRating());
            remark = remarkInput.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // All five parameters are set on the fragment-wide RequestParams before sending;
            // "iRating" goes as a string such as "4".
            ratingRequest.put("sAction", "addKCRating");
            ratingRequest.put("sToken", token);
            ratingRequest.put("iBookingId", bookingId);
            ratingRequest.put("iRating", rating);
            ratingRequest.put("sRemark", remark);
            response =  webService.sendRequest(ratingRequest);
            // The response map must contain "success"; a missing key makes toString throw on null
            // inside the background thread.
            submitSuccess = Boolean.parseBoolean(response.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // submitSuccess is only set true by a response, so a failed parse of "false" or any
            // other text shows the failure toast.
            if(submitSuccess) {
                Toast.makeText(getContext(), "Rating Successfully submitted", Toast.LENGTH_SHORT).show();
                showRatingSuccessDialog();

            }
            else {
                Toast.makeText(getContext(), "Fail to add rating", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The network check runs before the host check; only when both pass is the task started, and
     * the method returns before any message dialog.
     */
    private void submitRating()
    {
        String text;
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()){
                (new AddRatingTask()).execute();
                // The shared reachability flag is reset after starting the task, so the next call
                // does not carry over this result.
                CommonUtilities.hostReachable = false;
                return;
            } else {
                CommonUtilities.dismissProgressDialog();
                text = getResources().getString(R.string.lost_connection_to_host);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            text = getResources().getString(R.string.no_internet_connection);
        }

        CommonUtilities.showMessageDialog(getActivity(), text, false);
    }

    /**
     * Decides what to keep in "iNeighbourAppPref" on leaving. When a rating was opened for a
     * defect, it drops only the key-collection keys and opens the defect review. In every other
     * case it clears the whole file, which removes all its keys, not only rating ones.
     */
    private void clearRatingPreferences()
    {
        Log.d("ResidentKeyCollectionRatingFragment", "rate pref all2" + ": " +  preferences.getAll());
        rateOpened = preferences.getBoolean("isRateOpened", false);

        if(rateOpened){
            isDefect = preferences.getBoolean("isDefect", false);
            if(isDefect){
                preferencesEditor.remove("isKeyCollect");
                preferencesEditor.remove("bookingId");
                // commit writes synchronously, so the removals are stored before the defect review
                // activity starts.
                preferencesEditor.commit();

                // The stored ticket id goes to the review screen as "type_id"; an empty string is
                // sent when none is stored.
                String typeId = preferences.getString("ticketId","");
                Intent rateReviewIntent = new Intent (getActivity(),
                        DefectReportRateReviewActivity.class);
                rateReviewIntent.putExtra("fragment_from", "ResidentKeyCollectionRatingFragment");
                rateReviewIntent.putExtra("type_id", typeId);
                startActivity(rateReviewIntent);
            }
            else{
                preferencesEditor.clear();
                preferencesEditor.commit();

            }

        }
        else{
            preferencesEditor.clear();
            preferencesEditor.commit();
        }

        Log.d("ResidentKeyCollectionRatingFragment", "rate pref all3" + ": " +  preferences.getAll());
    }


    /**
     * Back pops the back stack and the close icon calls onBackPressed; both clean preferences
     * first so that cleanup runs before leaving.
     */
    private void setListeners()
    {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearRatingPreferences();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearRatingPreferences();
                getActivity().onBackPressed();
            }
        });

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                // A zero rating is blocked here, so the service only receives ratings from 1 up.
                if((int) ratingBar.getRating() == 0)
                    Toast.makeText(getContext(), "Please state your rating", Toast.LENGTH_SHORT).show();
                else
                    submitRating();
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                hideKeyboard(ratingBar);
                String ratingDesc = "";
                // The value arrives as whole stars because of the step size; cases 1 to 5 map to
                // their message strings and 0 blanks the text. Any other value leaves the previous
                // text.
                switch ((int) rating)
                {
                    case 0:
                        ratingDesc = "";
                        ratingDescription.setText(ratingDesc);
                        break;
                    case 1:
                        ratingDesc = getString(R.string.txt_one_star_msg);
                        ratingDescription.setText(ratingDesc);
                        break;
                    case 2:
                        ratingDesc = getString(R.string.txt_two_star_msg);
                        ratingDescription.setText(ratingDesc);
                        break;
                    case 3:
                        ratingDesc = getString(R.string.txt_three_star_msg);
                        ratingDescription.setText(ratingDesc);
                        break;
                    case 4:
                        ratingDesc = getString(R.string.txt_four_star_msg);
                        ratingDescription.setText(ratingDesc);
                        break;
                    case 5:
                        ratingDesc = getString(R.string.txt_five_star_msg);
                        ratingDescription.setText(ratingDesc);
                        break;
                }
            }
        });
    }

    /**
     * Builds a custom-layout dialog for a successful submit; the OK button decides where the user
     * goes next.
     */
    private void showRatingSuccessDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common3, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // A non-cancelable dialog means OK is the only way out, so its navigation always runs.
        builder.setCancelable(false);
        Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);
        ImageView icon = (ImageView ) dialogView.findViewById(R.id.img_icon);
        TextView text = (TextView) dialogView.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        // The rounded backgrounds are applied only on API 21 and up; older devices keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button3);
        }

        icon.setImageResource(R.drawable.dialog_icon_thick);
        String msg =  getResources().getString(R.string.txt_rating_successfully_added) + "!";
        text.setText(msg);
        successDialog = builder.create();
        // A transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();
                Fragment fragment = null;
                FragmentManager manager;
                FragmentTransaction transaction;
                // Names are compared case-insensitively. A caller that matches none of the three
                // names gets only the dismissal, through the early return.
                if(fragmentFrom.equalsIgnoreCase("ResidentKeyCollectionRatingActivity"))
                {
                    clearRatingPreferences();
                    getActivity().finish();
                }else{
                    if(fragmentFrom.equalsIgnoreCase("ResidentKeyCollectionMainFragment"))
                    {
                        fragment = new ResidentKeyCollectionMainFragment();
                        manager = getActivity().getSupportFragmentManager();
                        // Clears every back stack entry before adding a fresh main screen, so back
                        // from it does not return to the booking screens.
                        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else if(fragmentFrom.equalsIgnoreCase("ResidentKeyCollectionHistoryFragment")){
                        fragment = new ResidentKeyCollectionHistoryFragment();
                        manager = getActivity().getSupportFragmentManager();
                        // Two pops remove this rating entry and the one beneath it, then a fresh
                        // history screen takes their place.
                        manager.popBackStack();
                        manager.popBackStack();
                    }else{
                        return;
                    }
                    // The replace is queued after the pops above and also goes on the back stack.
                    transaction = manager.beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_resident_key_collection_rating, container, false);
        // Must be set before initViews and setListeners, since the listeners' cleanup reads and
        // writes through these fields.
        preferences = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        initViews(v);
        setListeners();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is read once per creation and reused by each submission.
        SessionManager sessMgr = new SessionManager(getActivity());
        HashMap<String, String> user = sessMgr.getUserDetails();
        token = (String) user.get("token");

        Bundle bundle = getArguments();
        if(bundle != null)
        {
            // The caller name drives both the toolbar in initViews and the navigation after a
            // successful submit.
            fragmentFrom = bundle.getString("fragment_from", "");
            bookingId = bundle.getString("iBookingId");
            Log.d("ResidentKeyCollectionRatingFragment", "bundle: " + bundle);
        }
    }
}
