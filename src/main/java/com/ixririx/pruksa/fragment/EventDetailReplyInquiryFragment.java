/*
 * Shows one event inquiry with its reply thread and lets the user post a reply, but only after a
 * live check of the event's status. onCreate reads the session user and the fragment arguments
 * (inquiry JSON, selected inquiry id, event id, hideReplyBox). onCreateView then binds the views,
 * and setupListeners fills in the inquiry header and starts the first reply fetch. Pressing submit
 * starts GetEventStatusTask. If the event is active, not under way and the text box is not empty,
 * AddEventInquiryResponseTask posts the reply, and fetchReplies then reloads the thread. The three
 * AsyncTasks share the response, success and dataArray fields, and the reply list is the same
 * ArrayList that ReplyAdapter renders.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DateUtils;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getArguments() must return a Bundle before onCreate runs, because onCreate reads its keys
 * without a null check.
 */
public class EventDetailReplyInquiryFragment extends Fragment {

    private LinearLayout
            replyLayout,
            updateTopLayout,
            replyInquiryLayout,
            replyBoxLayout,
            parentReplyLayout;

    private TextView
            hostNameText,
            updaterText,
            updatedDateTimeText,
            updateDescText,
            replyCharCountText,
            noRepliesText;

    private EditText
            replyEditText;

    private ImageView
            photoImage;

    private ScrollView
            scrollView;

    private ImageButton
            btnNavigateBack,
            btnSubmit;

    private RelativeLayout
            noReplyLayout;

    private RecyclerView
            recyclerView;

    private RecyclerView.Adapter
            replyAdapter;

    private RecyclerView.LayoutManager
            layoutManager;

    private AlertDialog
    alertDialog;

    ProgressDialog
            progressDialog;

    /**
     * Parsed from the inquiryArr argument in loadInquiryDetails; it holds every inquiry passed in,
     * not only the selected one.
     */
    JSONArray inquiryArray;

    SessionManager
            sessionManager;

    private AccountSettingManager
            accountSettingManager;

    /**
     * The tasks compare their action against these fields with ==, so callers must pass these same
     * field references.
     */
    private String
            addInquiryResponseAction = "addEventInquiryResponse",
            getRepliesAction = "getEventInquiryReplies",
            getEventDetailAction = "getEventDetail";

    RequestParams
            requestParams = new RequestParams();

    /**
     * Written by whichever task's doInBackground ran last and read back in that task's
     * onPostExecute.
     */
    HashMap<String, Object>
            response;

    JSONArray
            dataArray;

    Boolean success;

    String error;

    private String
            token = "",
            userId = "",
            companyId = "",
            userType ="",
            extraText = "";

    /**
     * Refilled by GetEventInquiryRepliesTask on its worker thread and handed by reference to
     * ReplyAdapter. Each map has the keys name, gender, photo, message and createdtime.
     */
    ArrayList<HashMap<String, Object>>
            replies = new ArrayList<HashMap<String, Object>>();

    /**
     * Scratch value reused as the loop variable in loadInquiryDetails. After the loop it holds the
     * last element's id, not necessarily the selected one.
     */
    private int
            inquiryId;

    /**
     * Read from the bundle in onCreate. It selects the header entry and is the inquiry every reply
     * fetch and reply post targets.
     */
    private int selectedInquiryId;
    /**
     * Shown as the denominator of the character counter, e.g. "12 / 500".
     */
    private final int replyMaxCharacters = 500;

    private boolean
            hideReplyBox;

    ImageLoader
            imageLoader = ImageLoader.getInstance();

    Bitmap
            photoBitmap = null;

    /**
     * Raw strings from the event detail response. The dates use dd-MMM-yyyy and the times use
     * hh:mm a, as the parsers in GetEventStatusTask expect.
     */
    private String
            // For query event status
            eventStatus,
            eventType,
            eventStartDate,
            eventEndDate,
            eventStartTime,
            eventEndTime,
            requiredReg,
            regStartDate,
            regEndDate;

    /**
     * State derived from the latest status check. These flags persist between submits and also
     * drive reply box visibility after each reply reload.
     */
    private boolean
            isRecurring = false,
            isRegRequired = false,
            isEventHappening = false,
            isRegClosed = false,
            isEventActive = false,
            isEventExpired = false,
            isEventCancelled = false;

    /**
     * Header values for the selected inquiry. They start empty, so the header shows blanks and a
     * default photo when no entry matches.
     */
    private String
            inquirerName = "",
            inquirerGender = "",
            inquirerPhoto = "",
            inquiryMessage = "",
            inquiryCreatedTime = "";

    /**
     * Scratch values overwritten for each element while the reply response is parsed.
     */
    private String
            replyName,
            replyGender,
            replyPhoto,
            replyMessage,
            replyCreatedTime;

    private String
            eventId = "",

    // Bundle
    fromFragment = "",
    fromFragmentRoot = "",
    inquiryArrayJson = "";

    /**
     * Sent as sType in the event detail request. It stays empty when the session user type matches
     * neither role group.
     */
    private String
    userRole = "";

    private boolean
            isAdmin = false,
            canReply = true;

    /**
     * Builds a non-cancelable alert from dialog_common explaining why a reply can't be sent. Any
     * status other than EXPIRED, CANCELLED or STARTED leaves only the contact-the-team sentence.
     * OK dismisses the alert and calls fetchReplies; that reload's onPostExecute then hides the
     * reply box when the event is under way or cancelled.
     */
    private void showEventStatusDialog(String status) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout_root);
        ImageView image = (ImageView)view.findViewById(R.id.img_icon);
        Button btnOk = (Button)view.findViewById(R.id.btn_ok);
        TextView text = (TextView)view.findViewById(R.id.tv_msg);

        // The rounded dialog and button drawables are applied only on Lollipop and newer; older
        // versions keep the layout's own backgrounds.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            layout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try
        {
            image.setImageResource(R.drawable.icon_alert);

            String returnMsg = "";

            // EXPIRED and STARTED match in any case, but CANCELLED must match exactly. The callers
            // pass upper-case literals, so each one reaches its branch.
            if(status.equalsIgnoreCase("EXPIRED")){
                returnMsg = getResources().getString(R.string.txt_unable_to_response_event_expired);
            }else if(status.equals("CANCELLED")){
                returnMsg = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
            }else if(status.equalsIgnoreCase("STARTED")){
                returnMsg = getResources().getString(R.string.txt_unable_to_response_event_started);
            }

            // The final text is the status sentence, a space, then the contact sentence, e.g.
            // "<expired text> <contact text>".
            text.setText(returnMsg +" "+ getResources().getString(R.string.txt_contact_management_team_for_further_assistancce));
        }
        catch (Exception ex)
        {
            Log.e("EventDetailReplyInquiryFragment",""+ex.getMessage());
        }

        alertDialog = builder.create();
        // A transparent window background leaves only the layout's own background visible around
        // the content.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

                fetchReplies();
            }
        });

    }

    /**
     * Fetches the event's detail with the getEventDetail action and decides whether the pending
     * reply may be sent. It is started only from the submit button through fetchEventStatus. When
     * it finishes, it reads the text from replyEditText and hands it to submitInquiryResponse.
     */
    private class GetEventStatusTask extends AsyncTask<Void, Void, Void>
    {
        private final String action;
        private final String token;
        private final String eventQueryType;
        private final String eventId;

        WebService webService = new WebService();

        GetEventStatusTask(String action, String token, String eventId, String eventQueryType)
        {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.eventQueryType = eventQueryType;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Uses the CommonUtilities progress dialog, which onPostExecute dismisses on both
            // success and failure.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            // sType carries userRole: RESIDENT, ADMIN, or an empty string.
            requestParams.put("sType", eventQueryType);

            // The response and the parsed success and error values go into fragment fields, which
            // the other tasks also write.
            response = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (success == true) {
                try {
                    // This is a reference comparison. It holds because fetchEventStatus passes
                    // getEventDetailAction itself; an equal but separate String would skip
                    // parsing.
                    if (action == getEventDetailAction) {

                        dataArray = new JSONArray(response.get("data").toString());

                        // Every data element and every Detail entry overwrites the same fields, so
                        // the last Detail object of the last element decides the event's state.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.getJSONObject(i);

                            JSONArray detailArray = new JSONArray(object.get("Detail").toString());

                            for (int j = 0; j < detailArray.length(); j++) {

                                JSONObject detailObject = detailArray.getJSONObject(j);

                                eventStatus = detailObject.getString("eventStatus");
                                eventType = detailObject.getString("eventType");
                                eventStartDate = detailObject.getString("eventStartDate");
                                eventStartTime = detailObject.getString("eventStartTime");
                                eventEndDate = detailObject.getString("eventEndDate");
                                eventEndTime = detailObject.getString("eventEndTime");
                                requiredReg = detailObject.getString("requiredReg");
                                regStartDate = detailObject.getString("regStart");
                                regEndDate = detailObject.getString("regEnd");
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventDetailReplyInquiryFragment", "Fail to catch json data. ");
                }
            }
            else {
                Log.e("EventDetailReplyInquiryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            Log.d("EventDetailReplyInquiryFragment", "status: "+ success);

            if (success)
            {
                try {

                    // Locale.ENGLISH makes the three-letter month names parse regardless of device
                    // language. The date-time pattern adds a comma, a space and a 12-hour time
                    // with AM/PM.
                    SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);

                    // Each Date starts as the current moment, so a value that is empty or fails to
                    // parse counts as "now" in the comparisons below.
                    Date EventStartDate = new Date();
                    Date EventEndDate = new Date();
                    Date RegStartDate = new Date();
                    Date RegEndDate = new Date();
                    Date EventStartDateTime = new Date();
                    Date EventEndDateTime = new Date();

                    // Date and time are joined with a comma and a space so the strings fit the
                    // sdfDateTime pattern.
                    String eventStartDateTime = eventStartDate + ", " + eventStartTime;
                    String eventEndDateTime = eventStartDate + ", " + eventEndTime;

                    // Parsing runs in order, and the first ParseException stops the rest. For
                    // example, a bad eventEndDate also leaves the registration and date-time
                    // values at "now". An empty eventStartDate has no guard and throws
                    // ParseException here.
                    try
                    {
                        EventStartDate = sdfDate.parse(eventStartDate);

                        if(!eventEndDate.isEmpty()){
                            EventEndDate = sdfDate.parse(eventEndDate);
                        }

                        if(!regStartDate.isEmpty()){
                            RegStartDate = sdfDate.parse(regStartDate);
                        }

                        if(!regEndDate.isEmpty()){
                            RegEndDate = sdfDate.parse(regEndDate);
                        }

                        if(!eventStartTime.isEmpty()){
                            EventStartDateTime = sdfDateTime.parse(eventStartDateTime);
                        }

                        if(!eventEndTime.isEmpty()){
                            EventEndDateTime = sdfDateTime.parse(eventEndDateTime);
                        }

                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }

                    // Check event type
                    if(eventType.equalsIgnoreCase("RECURRING")){
                        isRecurring = true;
                    }
                    else{
                        isRecurring = false;
                    }

                    // Check if registration is required
                    if(requiredReg.equalsIgnoreCase("Y")){
                        isRegRequired = true;
                    }else{
                        isRegRequired = false;
                    }

                    Date today = new Date();

                    // Check event status
                    if(eventStatus.equalsIgnoreCase("A")){
                        isEventActive = true;
                        isEventExpired = false;
                        isEventCancelled = false;
                    }else if(eventStatus.equalsIgnoreCase("I")){
                        isEventExpired = true;
                        isEventActive = false;
                        isEventCancelled = false;
                    }else if(eventStatus.equalsIgnoreCase("C")){
                        isEventCancelled = true;
                        isEventActive = false;
                        isEventExpired = false;
                    }

                    // An expired or cancelled event shows its dialog. The active block below is
                    // then skipped, so no reply is sent.
                    if(isEventExpired){
                        showEventStatusDialog("EXPIRED");
                    }else if(isEventCancelled){
                        showEventStatusDialog("CANCELLED");
                    }

                    // Further checks are done only for active events
                    if(isEventActive){

                        // Check if the event is happening
                        if(isRecurring){
                            if(((today.compareTo(EventStartDate) > 0)||(today.compareTo(EventStartDate) == 0)) && (today.compareTo(EventEndDate) < 0)
                                    ||(today.compareTo(EventEndDate) == 0)){
                                isEventHappening = true;
                            }else{
                                isEventHappening = false;
                            }
                        }else{
                            // A one-off event is happening when start ≤ now ≤ end using the full
                            // date-times. For example, now at 11:00 AM with a 10:00 AM start and a
                            // 12:00 PM end gives true, and the reply is blocked.
                            if(((today.compareTo(EventStartDateTime) > 0)||(today.compareTo(EventStartDateTime) == 0)) && ((today.compareTo(EventEndDateTime) < 0)||(today.compareTo(EventEndDateTime) == 0))){
                                isEventHappening = true;
                            }else{
                                isEventHappening = false;
                            }
                        }

                        // Check if the event registration is closed
                        if(isRegRequired){
                            if(today.compareTo(RegEndDate) > 0){
                                isRegClosed = true;
                            }else{
                                isRegClosed = false;
                            }
                        }else{
                            isRegClosed = false;
                        }

                        Log.d("EventDetailReplyInquiryFragment", "Response click: \n"+
                                "isEventExpired["+ isEventExpired +"]\n"+
                                "isEventCancelled["+ isEventCancelled +"]\n"+
                                "isEventHappening["+ isEventHappening +"]\n"+
                                "isRegClosed["+ isRegClosed +"]");

                        // Show dialog if event not fulfill the conditions or eventually start the response action
                        if(isEventExpired){
                            showEventStatusDialog("EXPIRED");
                        }else if(isEventCancelled){
                            showEventStatusDialog("CANCELLED");
                        }else if(isEventHappening){
                            showEventStatusDialog("STARTED");
                        }else{

                            // Run the submit action
                            if(replyEditText.getText().toString().equalsIgnoreCase("")){
                                Toast.makeText(getActivity(), "Please fill in compulsory field.", Toast.LENGTH_SHORT).show();
                            }else{
                                submitInquiryResponse(replyEditText.getText().toString());
                            }
                        }
                    }

                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs after onCreate, so hideReplyBox and canReply are already set when initViews reads them.
     * setupListeners must come after initViews because it uses the bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event_detail_reply_inquiry, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        initViews(view);
        setupListeners();

        return view;
    }

    public void initViews(View view) {
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        btnNavigateBack = (ImageButton) view.findViewById(R.id.img_navigate_back);
        replyLayout = (LinearLayout) view.findViewById(R.id.ll_reply);
        updateTopLayout = (LinearLayout) view.findViewById(R.id.ll_update_top);
        replyInquiryLayout = (LinearLayout) view.findViewById(R.id.ll_reply_inquiry);
        noReplyLayout = (RelativeLayout) view.findViewById(R.id.rl_no_reply);
        photoImage = (ImageView) view.findViewById(R.id.img_photo);
        btnSubmit = (ImageButton) view.findViewById(R.id.img_submit);
        updaterText = (TextView) view.findViewById(R.id.tv_updater);
        updatedDateTimeText = (TextView) view.findViewById(R.id.tv_updated_datetime);
        updateDescText = (TextView) view.findViewById(R.id.tv_update_desc);
        replyEditText = (EditText) view.findViewById(R.id.edt_reply);
        replyCharCountText = (TextView) view.findViewById(R.id.tv_reply_char_count);
        noRepliesText = (TextView) view.findViewById(R.id.tv_no_replies);
        scrollView = (ScrollView) view.findViewById(R.id.sv_reply_inquiry);
        replyBoxLayout = (LinearLayout) view.findViewById(R.id.ll_replybox);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_reply);
        parentReplyLayout = (LinearLayout) view.findViewById(R.id.ll_parent_reply);

        // Fixed size lets RecyclerView skip re-measuring itself when items change. The list is
        // vertical and not reversed.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        hostNameText.setText(getResources().getString(R.string.txt_inquiry));

        // Hide the reply box, or disable it when replying is not permitted
        if(hideReplyBox){
            replyBoxLayout.setVisibility(View.GONE);
        }else if(!canReply){
            replyBoxLayout.setEnabled(false);
            replyEditText.setEnabled(false);
            btnSubmit.setEnabled(false);
            btnSubmit.setBackgroundResource(R.drawable.icn_commentsent_grey);
        }
    }


    /**
     * Posts the reply text to the selected inquiry and, on success, clears the box and reloads the
     * thread. The constructor encodes the message with CommonUtilities.encodeText; the adapter
     * decodes it with decodeText for display.
     */
    private class AddEventInquiryResponseTask extends AsyncTask<Void, Void, Void>
    {
        private final String action;
        private final String token;
        private final String message;
        private final int inquiryId;

        WebService webService = new WebService();

        AddEventInquiryResponseTask(String action, String token, int inquiryId, String message)
        {
            this.action = action;
            this.token = token;
            this.inquiryId = inquiryId;
            this.message = CommonUtilities.encodeText(message);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iInquiryId", inquiryId);
            requestParams.put("sMessage", message);
            // The request type is passed as a parameter, just as the reply fetch does.
            requestParams.put("sRequestType", "GET");

            response = webService.sendRequest(requestParams);

            // Only success is read here; the error field is not touched by this task.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(success == false)
            {
                Log.e("EventDetailReplyInquiryFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            // isAdded skips the UI work when the fragment was detached while the request ran,
            // because fetchReplies needs getActivity().
            if (isAdded() && success) {

                // setText("") fires the text watcher, which resets the counter to "0 / 500".
                if (!replyEditText.getText().toString().equalsIgnoreCase("")) {
                    replyEditText.setText("");
                }

                fetchReplies();
            }
        }
    }

    /**
     * Starts the reply post only when the device has a network and the host is reachable.
     * Otherwise it dismisses any CommonUtilities progress dialog and shows a message; the typed
     * text stays in the box.
     */
    public void submitInquiryResponse(String message){

        // Check network connection
        if(CommonUtilities.isNetworkAvailable(getActivity())){

            if(CommonUtilities.isHostReachable()){

                AddEventInquiryResponseTask addEventInquiryResponseTask = new AddEventInquiryResponseTask(addInquiryResponseAction, token, selectedInquiryId, message);
                addEventInquiryResponseTask.execute();

                // Clears the shared reload flag when the task starts, not when it finishes.
                CommonUtilities.reloadRequired = false;

            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        // Get Session Data
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token       = user.get("token");
        userId      = user.get("userid");
        companyId   = user.get("companyid");
        userType    = user.get("usertype");

        // RESIDENT and RESIDENTOWNER map to a non-admin RESIDENT role; STAFF and OWNER map to
        // ADMIN. A null, empty or other type leaves userRole empty and isAdmin false.
        if(userType != null)
        {
            if(!userType.isEmpty())
            {
                if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER"))
                {
                    userRole = "RESIDENT";
                    isAdmin = false;
                }
                else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER"))
                {
                    userRole = "ADMIN";
                    isAdmin = true;
                }
            }
        }

        // Missing keys fall back to Bundle defaults: null for strings, 0 for the inquiry id, false
        // for hideReplyBox.
        Bundle bundle = getArguments();

        fromFragment = bundle.getString("FRAGMENT_FROM");
        fromFragmentRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        inquiryArrayJson = bundle.getString("inquiryArr");
        hideReplyBox = bundle.getBoolean("hideReplyBox");
        selectedInquiryId = bundle.getInt("InquirtId");
        eventId = bundle.getString("EventId");

        Log.d("EventDetailReplyInquiryFragment", "bundle: "+ bundle);

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.loadMenuAvailability();

        // Replying is switched off only when the user has a system role, the permission map is not
        // empty, and NEIGHBOUR_MANAGE_EVENT reports no permission. Otherwise canReply stays true.
        if(CommonUtilities.hasSystemRole)
        {
            if(!CommonUtilities.permissions.isEmpty())
            {
                if(!CommonUtilities.permissions.get("NEIGHBOUR_MANAGE_EVENT").hasPermission())
                {
                    canReply = false;
                }
            }
        }
    }

    /**
     * Any view attached to the window works here, since only its window token is used.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fills the header from the inquiry whose id equals selectedInquiryId and starts loading its
     * replies. It runs from setupListeners, after the views are bound.
     */
    public void loadInquiryDetails(){
        try {

            // An empty string skips parsing. The header then shows an empty name and message with
            // the default male photo.
            if(!inquiryArrayJson.equals("")){
                inquiryArray = new JSONArray(inquiryArrayJson);

                for (int i = 0; i < inquiryArray.length(); i++) {
                    JSONObject object = inquiryArray.getJSONObject(i);
                    inquiryId = object.getInt("inquiryId");

                    if(selectedInquiryId == inquiryId){
                        inquirerName = object.getString("name");
                        inquirerGender = object.getString("gender");
                        inquirerPhoto = object.getString("photo");
                        inquiryMessage = object.getString("message");
                        inquiryCreatedTime = object.getString("createdtime");
                    }

                    // Called once per array element, each time for the same selected inquiry; an
                    // empty array starts no fetch from here.
                    fetchReplies();
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
            Log.d("EventDetailReplyInquiryFragment", e.getMessage());
        }

        // org.json returns the text "null" for a JSON null, so both that and an empty value fall
        // back to a gender default: F gives the female photo, anything else the male one.
        if(!inquirerPhoto.equals("null") && !inquirerPhoto.equals("")) {
            imageLoader.displayImage(inquirerPhoto, photoImage);
        }else{
            if(inquirerGender.equalsIgnoreCase("M")){
                photoImage.setImageResource(R.drawable.default_photo_male_user);
            }else if(inquirerGender.equalsIgnoreCase("F")){
                photoImage.setImageResource(R.drawable.default_photo_female_user);
            }else{
                photoImage.setImageResource(R.drawable.default_photo_male_user);
            }
        }

        updaterText.setText(inquirerName);
        // Converts the server's dashed date-time to the display form, e.g. "dd-MMM-yyyy" becomes
        // "dd MMM yyyy" with the time unchanged.
        updatedDateTimeText.setText(DateUtils.convertDate("dd-MMM-yyyy, hh:mm a", "dd MMM yyyy, hh:mm a", inquiryCreatedTime));
        updateDescText.setText(CommonUtilities.decodeText(inquiryMessage));
    }

    /**
     * Loads all replies for one inquiry into the shared replies list and rebuilds the list view.
     * It shows the fragment's own ProgressDialog rather than the CommonUtilities one.
     */
    private class GetEventInquiryRepliesTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();

        private final int inquiryId;
        private final String action;
        private final String token;

        GetEventInquiryRepliesTask(String action, String token, int inquiryId)
        {
            this.action = action;
            this.token = token;
            this.inquiryId = inquiryId;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iInquiryId", inquiryId);
            requestParams.put("sRequestType", "GET");

            response = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success == true) {
                try {
                    // This reference comparison holds because fetchReplies passes getRepliesAction
                    // itself.
                    if (action == getRepliesAction) {

                        dataArray = new JSONArray(response.get("data").toString());
                        // The list is cleared on the worker thread before refilling. The adapter
                        // displays this same list object.
                        replies.clear();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.getJSONObject(i);
                            // Data
                            replyName = object.getString("name");
                            replyGender = object.getString("gender");
                            replyPhoto = object.getString("photo");
                            replyMessage = object.getString("message");
                            replyCreatedTime = object.getString("createdtime");

                            // Hash Map
                            HashMap<String, Object> reply = new HashMap<String, Object>();
                            reply.put("name", replyName);
                            reply.put("gender", replyGender);
                            reply.put("photo", replyPhoto);
                            reply.put("message", replyMessage);
                            reply.put("createdtime", replyCreatedTime);

                            replies.add(reply);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventDetailReplyInquiryFragment", "Fail to catch json data. ");
                }
            }
            else {
                Log.e("EventDetailReplyInquiryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before the isAdded check, so the spinner goes away even if
            // the fragment has been detached.
            progressDialog.dismiss();

            if (isAdded())
            {
                // A failed request shows the no-reply layout. A successful but empty result shows
                // an empty list instead.
                if (success) {
                    recyclerView.setVisibility(View.VISIBLE);
                    noReplyLayout.setVisibility(View.GONE);

                    // Hides the reply box when the last status check found the event under way or
                    // cancelled; otherwise the box is made visible. Both flags stay false until a
                    // submit has run a status check.
                    if(isEventHappening||isEventCancelled||isEventCancelled){
                        replyBoxLayout.setVisibility(View.GONE);
                    }else{
                        replyBoxLayout.setVisibility(View.VISIBLE);

                    }

                    // Each load builds a new adapter over the same list and aims the list at its
                    // last row.
                    replyAdapter = new ReplyAdapter(replies);
                    recyclerView.scrollToPosition(replies.size() - 1);
                    replyAdapter.notifyDataSetChanged();
                    recyclerView.setAdapter(replyAdapter);

                    // post defers the scroll until after the pending layout pass, so getBottom
                    // includes the newly bound rows.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, scrollView.getBottom());
                        }
                    });

                } else {
                    recyclerView.setVisibility(View.GONE);
                    noReplyLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The custom layout is set after show(). ProgressDialog builds its own content when
            // first shown and would replace a layout set earlier.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Starts the reply reload for selectedInquiryId when the device has a network and the host is
     * reachable; otherwise it shows the matching connection message.
     */
    public void fetchReplies(){

        if(CommonUtilities.isNetworkAvailable(getActivity())){

            if(CommonUtilities.isHostReachable()){

                GetEventInquiryRepliesTask getEventInquiryRepliesTask = new GetEventInquiryRepliesTask(getRepliesAction, token, selectedInquiryId);
                getEventInquiryRepliesTask.execute();

                CommonUtilities.reloadRequired = false;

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
     * Loads the header first, then wires the back, touch, submit, focus and text-count handlers to
     * the views bound in initViews.
     */
    public void setupListeners() {

        // Load selected inquiry details
        loadInquiryDetails();

        btnNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pops this fragment off the back stack and keeps the action bar hidden for the
                // screen that returns.
                getActivity().getSupportFragmentManager().popBackStack();

                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        // Returning false leaves the touch unconsumed, so scrolling and child clicks still work.
        // The keyboard is hidden only if the touched layout holds focus.
        replyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        parentReplyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        // Submit does not send the reply directly. It starts the status check, which sends the
        // reply only when the event allows it.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard(view);

                // Check event status before submitting the reply
                fetchEventStatus(eventId);

            }
        });

        replyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        replyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts every character typed; for example, 12 characters show "12 / 500".
                replyCharCountText.setText(String.valueOf(s.length())+" / "+ replyMaxCharacters);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Starts GetEventStatusTask with the session token and userRole when the device has a network
     * and the host is reachable; otherwise it shows the matching connection message.
     */
    private void fetchEventStatus(String eventId) {
        // Check current event status
        if(CommonUtilities.isNetworkAvailable(getActivity())){

            if(CommonUtilities.isHostReachable()){

                GetEventStatusTask getEventStatusTask = new GetEventStatusTask(getEventDetailAction, token, eventId, userRole);
                getEventStatusTask.execute();

                CommonUtilities.reloadRequired = false;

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
     * Renders each reply map with the list_single_inquiry row layout. It keeps a reference to the
     * fragment's replies list, so a refill of that list changes what it shows.
     */
    public class ReplyAdapter extends RecyclerView.Adapter<ReplyAdapter.ViewHolder> {

        private ArrayList<HashMap<String, Object>> replyItems = new ArrayList<HashMap<String, Object>>();

        public ReplyAdapter(ArrayList<HashMap<String, Object>> replyList) {
            this.replyItems = replyList;

            Log.d("EventDetailReplyInquiryFragment", "replyList: " + this.replyItems.size() + this.replyItems);
        }

        @Override
        public int getItemCount() {
            return replyItems.size();
        }

        /**
         * Fills the row's sender block, with the time block hidden and the reply line hidden. It
         * starts a DownloadProfilePhoto task on each bind, which fills the row's photo using its
         * progress bar.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            String inquiryName = (String) replyItems.get(position).get("name");
            String inquiryGender = (String) replyItems.get(position).get("gender");
            String inquiryPhoto = (String) replyItems.get(position).get("photo");
            String inquiryMessage = (String) replyItems.get(position).get("message");
            String inquiryDateTime = (String) replyItems.get(position).get("createdtime");

            // Same conversion as the header: the dashed server format becomes the spaced display
            // format.
            inquiryDateTime = DateUtils.convertDate("dd-MMM-yyyy, hh:mm a", "dd MMM yyyy, hh:mm a", inquiryDateTime);

            if(isAdmin){
                holder.timeLayout.setVisibility(View.GONE);
                holder.senderLayout.setVisibility(View.VISIBLE);

                holder.senderNameText.setText(inquiryName);

                holder.inquiryDateTimeText.setText(inquiryDateTime);

                // Download photo
                new DownloadProfilePhoto(inquiryPhoto, inquiryGender, holder.senderPhotoProgress, holder.senderPhoto).execute();

            }else{
                holder.timeLayout.setVisibility(View.GONE);
                holder.senderLayout.setVisibility(View.VISIBLE);

                holder.senderNameText.setText(inquiryName);

                holder.inquiryDateTimeText.setText(inquiryDateTime);

                // Download photo
                new DownloadProfilePhoto(inquiryPhoto, inquiryGender, holder.senderPhotoProgress, holder.senderPhoto).execute();
            }
            // Decodes the text that AddEventInquiryResponseTask encoded before posting.
            holder.inquiryText.setText(CommonUtilities.decodeText(inquiryMessage));
            holder.replyText.setVisibility(View.GONE);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_inquiry, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Holds each row's views, looked up once when the row is inflated.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout
                    inquiryLayout,
                    senderLayout,
                    timeLayout;

            CircleImageView
                    senderPhoto;

            ProgressBar
                    senderPhotoProgress;

            TextView
                    senderNameText,
                    inquiryText,
                    inquiryDateTimeText,
                    inquiryDateTime2Text,
                    replyText;

            public ViewHolder(View view) {
                super(view);

                inquiryLayout = (LinearLayout) view.findViewById(R.id.ll_inquiry);
                senderLayout = (LinearLayout) view.findViewById(R.id.ll_sender);
                timeLayout = (LinearLayout) view.findViewById(R.id.ll_time);

                senderPhotoProgress = (ProgressBar) view.findViewById(R.id.pb_sender_photo);
                senderPhoto = (CircleImageView) view.findViewById(R.id.iv_sender_photo);
                senderNameText = (TextView) view.findViewById(R.id.tv_sender_name);
                inquiryText = (TextView) view.findViewById(R.id.tv_inquiry);

                inquiryDateTimeText = (TextView) view.findViewById(R.id.tv_inquiry_datetime);
                inquiryDateTime2Text = (TextView) view.findViewById(R.id.tv_inquiry_datetime2);
                replyText = (TextView) view.findViewById(R.id.tv_reply);
            }
        }
    }
}
