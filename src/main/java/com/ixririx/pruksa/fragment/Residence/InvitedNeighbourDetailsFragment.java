/*
 * Shows the details of one visitor invited by a neighbour and lets the resident send that
 * neighbour a reminder. onCreate reads the session token and the bundle's "caller" and "ID", then
 * starts GetNeighbourVisitorTask. That task fetches the record on a background thread into the
 * fragment's fields and, in onPostExecute, fills the views bound in onCreateView. Pressing notify
 * runs NotifyNeighbourTask; on success it sets dataRefreshed and, while the button is still
 * enabled, reloads the record. Both tasks share webParams, response and success with the fragment,
 * and the back button uses caller and dataRefreshed to choose how to leave.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitedNeighbourDetailsFragment extends Fragment {

    private ImageButton backButton;
    private TextView nameView, unitView, visitDateView, visitTimeView, notificationTimeView;
    private TextView visitPurposeView, arrivalView, departureView, rejectReasonView;
    private ImageView photoView;
    private ProgressBar progressBar;
    private LinearLayout visitDetailsLayout, visitorDetailsLayout, rejectReasonLayout;
    private LinearLayout oneTimeVisitLayout, multipleVisitLayout;
    private Button notifyButton;
    private ImageButton calendarButton;
    private LinearLayout socialMediaLayout;

    /**
     * Shared by both tasks; each puts the same three keys, so every request overwrites the values
     * left by the one before.
     */
    RequestParams webParams = new RequestParams();
    /**
     * response, success and dataArray are written in doInBackground and read afterwards in
     * onPostExecute on the UI thread.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray dataArray;
    private String logTag = "InvitedNeighbourDetailsFragment";
    private String caller;
    /**
     * Sent as "sAction" to pick the server operation; the notify request uses notifyAction the
     * same way.
     */
    private String getVisitorAction = "getNeighbourVisitor";
    private String notifyAction = "notifyVisitorNeighbour";

    private String token = "", condoId;
    private String userType = "", companyId, userId = "";
    private String visitorId, visitorName, remark, unit, visitType;
    /**
     * Filled from the first element of the server's "data" array by
     * GetNeighbourVisitorTask.doInBackground and displayed in its onPostExecute.
     */
    private String visitPurpose, gender = "", photo, visitDate, visitTime, departDate, departTime, status;
    private String notified, notifiedTime, visitorToken;

    /**
     * Set only after a successful notify request; the back button then rebuilds the visitor list
     * instead of simply popping this fragment.
     */
    private boolean dataRefreshed = false;

    private Boolean enabledFlag = true;
    private Boolean enabledCopy = enabledFlag;

    private SessionManager sessionManager;


    /**
     * Must run before setListeners and before any task's onPostExecute, since both dereference
     * these fields.
     */
    private void bindViews(View   view){
        backButton = (ImageButton)view.findViewById(R.id.img_navigate_back);

        photoView = (ImageView)view.findViewById(R.id.img_photo);
        nameView = (TextView)view.findViewById(R.id.tv_visitor_name);
        rejectReasonView = (TextView)view.findViewById(R.id.tv_reject_reason);
        visitDateView = (TextView)view.findViewById(R.id.tv_visit_date);
        visitTimeView = (TextView)view.findViewById(R.id.tv_visit_time);
        arrivalView = (TextView)view.findViewById(R.id.tv_arrival);
        departureView = (TextView)view.findViewById(R.id.tv_departure);
        visitPurposeView = (TextView)view.findViewById(R.id.tv_visit_purpose);
        unitView = (TextView)view.findViewById(R.id.tv_unit_no);
        visitDetailsLayout = (LinearLayout)view.findViewById(R.id.linear_visit_details);
        visitorDetailsLayout = (LinearLayout)view.findViewById(R.id.linear_visitor_details);
        rejectReasonLayout = (LinearLayout)view.findViewById(R.id.linear_reject_reason);
        oneTimeVisitLayout = (LinearLayout)view.findViewById(R.id.linear_one_time_visit);
        multipleVisitLayout = (LinearLayout)view.findViewById(R.id.linear_multiple_visit);
        notificationTimeView = (TextView)view.findViewById(R.id.tv_notification_time);
        notifyButton = (Button)view.findViewById(R.id.btn_notify);
        calendarButton = (ImageButton)view.findViewById(R.id.img_calender);
        progressBar = (ProgressBar)view.findViewById(R.id.pBar);
        socialMediaLayout = (LinearLayout)view.findViewById(R.id.linear_social_media);
    }

    /**
     * Does nothing when getBackStackEntryCount() returns 0; otherwise pops with POP_BACK_STACK_INCLUSIVE, so the entry
     * whose id is passed is removed as well.
     */
    private void popBackStack(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Entry 0 is the oldest, so every entry back to it is popped and the stack ends up
            // empty.
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_invited_neighbour_details, container, false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        bindViews(view);
        setListeners();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session values are read once here; of them, only token is sent by the requests in this
        // class.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        // getArguments() must return a bundle with "caller" and "ID"; a missing bundle throws
        // NullPointerException here, and a null caller throws later in the back handler.
        Bundle bundle = getArguments();
        caller = bundle.getString("caller");
        visitorId = bundle.getString("ID");
        Log.d(this.logTag, "bundle: " + bundle);

            // The fetch starts in onCreate, before onCreateView binds the views, so the UI update
            // in onPostExecute relies on the view having been created by the time the request
            // returns.
            loadNeighbourVisitor();

    }

    public void loadNeighbourVisitor(){

        // Two checks in order: device connectivity, then reachability of the host. Either failure
        // dismisses any open progress dialog and shows the matching message instead of starting
        // the task.
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                GetNeighbourVisitorTask getNeighbourVisitorTask = new GetNeighbourVisitorTask(this.getVisitorAction, this.token, this.visitorId);
                getNeighbourVisitorTask.execute();
                CommonUtilities.hostCheckRequired = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Uses the same connectivity and host gate as loadNeighbourVisitor, but sends notifyAction for
     * the same visitorId.
     */
    public void notifyNeighbour(){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                NotifyNeighbourTask notifyNeighbourTask = new NotifyNeighbourTask(this.notifyAction, this.token, this.visitorId);
                notifyNeighbourTask.execute();
                CommonUtilities.hostCheckRequired = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    public void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened from a notification, so the activity's own back handling is used and
                // neither the back stack nor refreshRequired is touched.
                if (caller.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                }
                else {
                    if (dataRefreshed) {
                        TabResidentVisitorsFragment tabResidentVisitorsFragment = new TabResidentVisitorsFragment();

                        // A notification was sent, so rebuild the visitor list
                        popBackStack();
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_container, tabResidentVisitorsFragment);
                        transaction.commit();
                    } else {
                        // For these two callers the action bar stays hidden; for any other caller
                        // it is shown again before this fragment alone is popped.
                        if (caller.equals("VisitorListingDaily") || caller.equals("MyCalendarDetails"))
                            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
                        else
                            ((AppCompatActivity)getActivity()).getSupportActionBar().show();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    // Set on both non-notification paths so the screen underneath reloads its
                    // data.
                    CommonUtilities.refreshRequired = true;
                }
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the calendar app at the current moment, not at the visit date: the URI is
                // CalendarContract.CONTENT_URI plus "/time/<millis>", so a startMillis of 1000
                // gives a path ending in "/time/1000".
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(builder.build());
                startActivity(intent);
            }
        });

        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                notifyNeighbour();
            }
        });

    }

    /**
     * Fetches one visitor record; doInBackground stores the parsed fields on the fragment and
     * onPostExecute renders them.
     */
    private class GetNeighbourVisitorTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;

        /**
         * Action, token and id are copied at construction, so later changes to the fragment's
         * fields do not affect a request already created.
         */
        GetNeighbourVisitorTask(String action, String token, String visitorId) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request and dismissed in onPostExecute whether or
            // not the request succeeded.
            CommonUtilities.showProgressDialog(getActivity(), InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            webParams.put("sAction", action);
            webParams.put("iVisitorId", visitorId);
            webParams.put("sToken", token);

            response = webService.sendRequest(webParams);
            // Boolean.parseBoolean gives true only for the text "true" in any letter case; any
            // other value, such as "1" or "yes", counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    // Only the first element of "data" is read. An empty array throws
                    // JSONException, which is logged and treated as a failed request.
                    JSONObject jsonObject = dataArray.getJSONObject(0);

                    // getString throws JSONException if any key is missing, leaving the fields
                    // before it already assigned. A JSON null comes back as the text "null", which
                    // the photo check below tests for.
                    visitorName = jsonObject.getString("Name");
                    status = jsonObject.getString("Status");
                    unit = jsonObject.getString("Unit");
                    visitType = jsonObject.getString("VisitType");
                    gender = jsonObject.getString("Gender");
                    visitPurpose = jsonObject.getString("VisitPurpose");
                    photo = jsonObject.getString("Photo");
                    remark = jsonObject.getString("Remark");
                    visitDate = jsonObject.getString("VisitDate");
                    visitTime = jsonObject.getString("VisitTime");
                    departDate = jsonObject.getString("DepartDate");
                    departTime = jsonObject.getString("DepartTime");
                    visitorToken = jsonObject.getString("VisitorToken");
                    notified = jsonObject.getString("Notified");
                    notifiedTime = jsonObject.getString("NotifiedTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Cleared so onPostExecute leaves the screen untouched for a malformed record.
                    success = false;
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                // The server reported failure; the visitor fields keep whatever values they had,
                // and onPostExecute skips the UI update.
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();
            // Nothing on screen changes unless isAdded() is true and the request succeeded.
            if (isAdded() && success) {
                CommonUtilities.refreshRequired = true;
                // A photo value that is neither "null" nor blank is handed to DownloadProfilePhoto
                // with the progress bar and image view, which it updates itself.
                if (!photo.equals("null") && !photo.trim().equals("") && photo != null) {
                    new DownloadProfilePhoto(photo, gender, progressBar, photoView).execute();
                } else {

                    // No photo: the progress bar shows for 1000 ms, then the default image chosen
                    // by gender is revealed. Any gender other than "M" or "F" also gets the male
                    // placeholder.
                    progressBar.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);

                    if(gender.equalsIgnoreCase("M"))
                        photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    else if(gender.equalsIgnoreCase("F"))
                        photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    else
                        photoView.setImageResource(R.drawable.default_photo_male_visitor);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }
                nameView.setText(visitorName);
                // Dates are upper-cased before display; for a ONE visit with visitDate "mon" and
                // visitTime "10:00", the text shown is "MON, 10:00".
                visitDate = visitDate.toUpperCase();
                departDate = departDate.toUpperCase();

                // "ONE" fills the single date line and "MULTIPLE" fills arrival and departure; any
                // other visit type leaves both layouts as inflated.
                if(visitType.equals("ONE")) {
                    oneTimeVisitLayout.setVisibility(View.VISIBLE);
                    multipleVisitLayout.setVisibility(View.GONE);
                    visitDateView.setText(visitDate + ", " + visitTime);
                }
                else if(visitType.equals("MULTIPLE")){
                    oneTimeVisitLayout.setVisibility(View.GONE);
                    multipleVisitLayout.setVisibility(View.VISIBLE);
                    arrivalView.setText(visitDate + ", " + visitTime);
                    departureView.setText(departDate + ", " + departTime);
                }

                // Known purpose codes are matched case-insensitively and replaced by their
                // localized text; an unknown code is shown as received.
                String purpose = visitPurpose;

                if(visitPurpose.equalsIgnoreCase("FAMILY_FRIEND"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_family_friend);
                else if(visitPurpose.equalsIgnoreCase("CONTRACTOR"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_contractor);
                else if(visitPurpose.equalsIgnoreCase("DROPOFF"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_drop_off_pick_up);
                else if(visitPurpose.equalsIgnoreCase("OPENHOUSE"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_open_house_party);
                else if(visitPurpose.equalsIgnoreCase("OTHERS"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_others);
                else if(visitPurpose.equalsIgnoreCase("FAMILY"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_family);
                else if(visitPurpose.equalsIgnoreCase("FRIEND"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_friend);
                else if(visitPurpose.equalsIgnoreCase("FUNERAL"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_funeral);
                else if(visitPurpose.equalsIgnoreCase("CARPENTER"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_carpenter);
                else if(visitPurpose.equalsIgnoreCase("PARTY"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_party);
                else if(visitPurpose.equalsIgnoreCase("GAS"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_gas);
                else if(visitPurpose.equalsIgnoreCase("TUTOR"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_tutor);
                else if(visitPurpose.equalsIgnoreCase("WIRINGMAN"))
                    purpose = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_wiringman);

                visitPurposeView.setText(purpose);

                // TextUtils.isEmpty is true for both null and "", so either shows "-".
                if(!TextUtils.isEmpty(unit))
                    unitView.setText(unit);
                else
                    unitView.setText("-");

                // Status drives the coloured strip and the actions: "A" approved, "P" pending, "R"
                // rejected, "T" expired. Any other value leaves those views as inflated, and a
                // null status throws NullPointerException in the string switch.
                switch (status) {
                    case "A":
                        socialMediaLayout.setBackgroundColor(InvitedNeighbourDetailsFragment.this.getResources().getColor(R.color.status_approve_color));
                        socialMediaLayout.setVisibility(View.VISIBLE);
                        break;
                    case "P":
                        socialMediaLayout.setBackgroundColor(InvitedNeighbourDetailsFragment.this.getResources().getColor(R.color.status_pending_color));
                        socialMediaLayout.setVisibility(View.VISIBLE);
                        notifyButton.setVisibility(View.VISIBLE);

                        // "Y" means a reminder was already sent: "[DateTime]" in the template is
                        // replaced by notifiedTime, and the button is greyed and disabled so it
                        // cannot be sent again from this screen.
                        if (notified.equalsIgnoreCase("Y")) {
                            String lastNotificationSent = InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_last_nofication_sent).replace("[DateTime]", notifiedTime);
                            notificationTimeView.setText(lastNotificationSent);
                            notificationTimeView.setVisibility(View.VISIBLE);
                            notifyButton.setBackgroundResource(R.drawable.button_grey_square);
                            notifyButton.setEnabled(false);
                        } else{
                            // Not yet notified, so the button stays usable and no last-sent time
                            // is shown.
                            notificationTimeView.setVisibility(View.GONE);
                            notifyButton.setEnabled(true);
                        }
                        break;
                    case "R":
                        // The strip colour is set but the strip is then hidden. The reason shows
                        // the server's remark, or a fallback text when the remark is empty.
                        socialMediaLayout.setBackgroundColor(InvitedNeighbourDetailsFragment.this.getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonView.setText(remark.isEmpty() ? InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_no_reason_provided) : remark);
                        calendarButton.setVisibility(View.GONE);
                        socialMediaLayout.setVisibility(View.GONE);
                        break;
                    case "T":
                        // An expired invite reuses the reject-reason row to show the expired text
                        // in red and hides the calendar shortcut.
                        calendarButton.setVisibility(View.GONE);
                        socialMediaLayout.setBackgroundColor(InvitedNeighbourDetailsFragment.this.getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        rejectReasonView.setTextColor(Color.parseColor("#ff0202"));
                        rejectReasonView.setText(InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.txt_expired));
                        socialMediaLayout.setVisibility(View.GONE);
                        break;
                }

            }
        }
    }

    /**
     * Sends a reminder to the neighbour for this visitor; only the success flag of the response is
     * used.
     */
    private class NotifyNeighbourTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;

        NotifyNeighbourTask(String action, String token, String visitorId) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), InvitedNeighbourDetailsFragment.this.getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            webParams.put("sAction", action);
            webParams.put("iVisitorId", visitorId);
            webParams.put("sToken", token);

            response = webService.sendRequest(webParams);
            // Parsed the same way as in GetNeighbourVisitorTask: only "true" in any letter case
            // counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));


            if (!success) {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();
            // A failed request or a detached fragment leaves the screen and dataRefreshed
            // unchanged.
            if (isAdded() && success) {
                // Marks that the list behind this screen must be rebuilt when the user goes back.
                dataRefreshed = true;
                CommonUtilities.refreshRequired = true;

                // The reload fetches the record again; if the server now reports Notified "Y", its
                // onPostExecute disables the button and shows the last-sent time.
                if (notifyButton.isEnabled())
                    loadNeighbourVisitor();
            }
        }
    }



}
