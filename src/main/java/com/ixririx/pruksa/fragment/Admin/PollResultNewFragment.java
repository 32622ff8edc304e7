/*
 * Loads one poll from the web service and shows its details and results in a two-group expandable
 * list. onCreate reads the session credentials and the poll arguments. onCreateView binds the
 * views and starts GetPollingTask, which posts a "getPolling2" request off the UI thread and
 * flattens the returned JSON into lists of maps held in fragment fields. On the UI thread the task
 * then fills the header and attaches PollDetailAdapter. Its result child compares total responses
 * with the minimum and picks either QuestionAdapter (plain question list) or
 * ValidPollQuestionAdapter (per-option counts, progress bars and pass/fail) for the questions
 * RecyclerView. All adapters read the fragment's shared lists and the pollValid flag, so they only
 * show complete data once the task has finished parsing.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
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
 * Parsed poll data lives in fields rather than being passed between methods. The background task
 * writes them; onPostExecute and the adapters read them later on the UI thread.
 */
public class PollResultNewFragment extends Fragment   {
    private final String TAG = "PollResultNewFragment";
    /**
     * Filled from the fragment arguments in onCreate. pollingIdArg is the int argument turned into
     * text, so a missing "pollingId" becomes "0" because Bundle.getInt falls back to zero.
     * pollStatus is shown in the header and also decides how each question's answer is read during
     * parsing.
     */
    private String fragmentFrom,fragmentFromRoot, pollingIdArg, pollStatus,creatorId;
    private ImageButton backButton;
    private ExpandableListView pollListView;
    private LinearLayout rootLayout;
    private TextView pollTitleView,pollDescView,hostNameView;
    private PollDetailAdapter detailAdapter;
    /**
     * Replaced every time the result child view is bound. It becomes a ValidPollQuestionAdapter
     * when pollValid is true and a QuestionAdapter otherwise.
     */
    private RecyclerView.Adapter questionAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created in onCreate and shown and dismissed around each GetPollingTask run. While showing it
     * cannot be cancelled, so the user waits for the request to end.
     */
    ProgressDialog progressDialog;
    //Session Manager Class
    private SessionManager sessionManager;
    //Webservice
    private String getPollingAction = "getPolling2";
    /**
     * One params object shared by every task run. Each run puts the same three keys, so a later
     * run's values replace the earlier ones instead of adding to them.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Raw result of WebService.sendRequest. The task reads its "success", "error" and "data"
     * entries.
     */
    HashMap<String, Object> response;
    Boolean success;
    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String condoId;
    private String companyId;
    String errorMessage;
    JSONArray pollingArray;
    /**
     * One map per polling object, holding the fields shown in the "poll details" group. It becomes
     * that group's child list.
     */
    ArrayList<HashMap<String, Object>> pollingItems = new ArrayList<>();
    /**
     * One map per question with its question text, answer and its own option list under
     * "OptionList". It is stored inside each resultItems entry as "questionList".
     */
    ArrayList<HashMap<String, Object>> questionItems = new ArrayList<>();
    /**
     * Re-created for every question during parsing, so each question's "OptionList" refers to its
     * own list. The clear() at the start of a run only empties whatever list the field points to
     * at that moment.
     */
    ArrayList<HashMap<String, Object>> optionItems = new ArrayList<>();
    /**
     * One summary map per polling object for the "result" group. Its size sets how many result
     * child views the expandable list asks for.
     */
    ArrayList<HashMap<String, Object>> resultItems = new ArrayList<>();
    /**
     * Holds exactly two group maps after a successful parse: details first, result second. The
     * fixed order matters because onPostExecute expands group index 1.
     */
    ArrayList<HashMap<String, Object>> groupTitles = new ArrayList<>();
    /**
     * Keyed by the localized group title strings, and PollDetailAdapter looks children up by the
     * same title text. Two groups with identical titles would therefore share one child list.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> childItemsByGroup = new HashMap<>();
    /**
     * Scratch values overwritten for each polling object, question and option while parsing. After
     * parsing, pollingTitle and pollingDesc hold the last polling object's values, which
     * onPostExecute puts in the header.
     */
    private String pollingTitle = "", pollingDesc = "", pollingIdJson, minimumResponse, totalResponse, winPercentage, expiryDays, pollingStatusJson, canVote, voted;
    private String modifiedTime = "",pollingExpiry, creatorIdJson, creatorName, hasAdmin, hasCommittee, hasResidentOwner, hasResident, maximumResponse;
    private String question, answer,answerText,questionText, questionNum, optionId, optionLetter, optionAnswer, optionResponse, responsePercentage;
    JSONArray questionArray;
    private String optionIdText, optionText, optionAnswerText, optionResponseText, responsePercentageText;
    /**
     * One flat map per question across all polling objects. Option data for letters A to E is
     * stored under keys ending in that letter, e.g. "optionResponseC". Both RecyclerView adapters
     * read this list directly.
     */
    ArrayList<HashMap<String, Object>> questionMaps = new ArrayList<>();
    /**
     * Filled with localized role names for each flag equal to "Y", in a fixed order:
     * administrator, committee member, unit owner, resident. It is joined into participantsText,
     * which goes into the details map under "participants".
     */
    private ArrayList<String> roleNames = new ArrayList<>();
    private String participantsText ="";
    /**
     * Written while binding the result child view and read right after to pick the question
     * adapter. It is true only when the total response count is at least the minimum.
     */
    private boolean pollValid=false;
    /**
     * Cached lookups for a group header row, stored as the row view's tag so a reused row skips
     * findViewById.
     */
    private static class ViewHolderTier1{
        private LinearLayout groupLayout;
        private TextView titleView;
        private ImageView expandedIndicator,collapsedIndicator;
    }
    /**
     * One holder type serves both child layouts. Only the fields found in the inflated layout are
     * set; for example, a details row leaves questionListView null.
     */
    private static class ViewHolderTier2{
        private TextView expiryView,participantsView,maxResponseView,minResponseView,winPercentageView,totalResponseView,overallResultView,lackingMessageView;
        private RecyclerView questionListView;
    }

    public PollResultNewFragment() {
        // Required empty public constructor
    }

    /**
     * Must run after onCreate, because it reads pollStatus and starts loading with the token and
     * poll id set there.
     */
    public void initViews(View v) {
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) v.findViewById(R.id.tv_host_name);
        pollListView = (ExpandableListView) v.findViewById(R.id.lv_poll);
        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        pollTitleView = (TextView) v.findViewById(R.id.tv_poll_title);
        pollDescView = (TextView) v.findViewById(R.id.tv_poll_description);
        // The header text view shows the status argument passed in, not a name from the server
        // response.
        hostNameView.setText(pollStatus);
        // Started here, after every view reference is assigned, because onPostExecute writes into
        // pollTitleView, pollDescView and pollListView.
        loadPollData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the progress dialog and reads the session before any view exists. initViews and
        // the task depend on token and pollingIdArg being set first.
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the session details are read. What it does when no user is logged in belongs
        // to SessionManager.
        sessionManager.redirectToLogin();
        // The values are read by key from the session map. A key that is absent gives null for
        // that field.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d(TAG, "usertype: " + userType);
        Bundle bundle = getArguments();
        // Without arguments every argument field stays null. pollingIdArg is then null, and the
        // back button's comparison on fragmentFrom also depends on this bundle.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            pollingIdArg = String.valueOf(bundle.getInt("pollingId"));
            pollStatus = bundle.getString("status");
            creatorId = bundle.getString("creatorId");
            Log.d(TAG, "bundle: " + bundle + fragmentFrom);
        }
    }


    /**
     * Requires both a network connection and a reachable host before starting the task. Either
     * failure dismisses the shared CommonUtilities progress dialog and shows a non-cancelling
     * message dialog with the matching localized error.
     */
    private void loadPollData() {
        String error;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // The task runs asynchronously, so the flag reset below happens right away, not
                // after the response arrives.
                new GetPollingTask(getPollingAction, token, pollingIdArg).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                error = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), error, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            error = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), error, false);
        }
    }

    /**
     * Converts density-independent pixels to whole pixels with rounding. For example, 40dp at
     * density 2.0 gives 40*2.0+0.5 = 80.5, cast to 80.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + .5f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_poll_result_new2, container, false) ;

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Order matters: initViews assigns rootLayout and backButton, which setListeners uses
        // right after.
        initViews(v);
        setListeners();
        return v;
    }

    /**
     * Fetches one poll and parses it into the fragment's lists in doInBackground. onPreExecute and
     * onPostExecute run on the UI thread around it to show the loading dialog and then bind the
     * parsed data.
     */
    private class GetPollingTask extends AsyncTask<Void, Void, Boolean> {
        private final String action;
        private final String tokenParam;
        private final String pollingIdParam;
        WebService webService = new WebService();

        GetPollingTask(String action, String tokenParam, String pollingIdParam) {
            this.action = action;
            this.tokenParam = tokenParam;
            this.pollingIdParam = pollingIdParam;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The three request keys the service reads: action name, session token and poll id as
            // text.
            requestParams.put("sAction", action);
            requestParams.put("sToken", tokenParam);
            requestParams.put("iPollingId", pollingIdParam);

            // Blocking call made on the background thread. The whole response map is kept in the
            // shared field.
            response = webService.sendRequest(requestParams);
            // The "success" entry is read as text, so any value other than a case-insensitive
            // "true" counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            // All lists and the joined participant text are reset before parsing, so each run
            // rebuilds the screen's data from this response only.
            groupTitles.clear();
            childItemsByGroup.clear();
            pollingItems.clear();
            questionItems.clear();
            optionItems.clear();
            roleNames.clear();
            participantsText = "";
            resultItems.clear();
            questionMaps.clear();
            // Kept in errorMessage whether or not the call succeeded.
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    if (action.equals(getPollingAction)) {
                        // "data" is expected to be a JSON array of polling objects. Each object
                        // adds one entry to pollingItems and one to resultItems.
                        pollingArray = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < pollingArray.length(); i++) {
                            JSONObject pollingObject = pollingArray.getJSONObject(i);

                            pollingIdJson = pollingObject.getString("pollingId");
                            pollingTitle = pollingObject.getString("pollingTittle");
                            pollingDesc = pollingObject.getString("pollingDesc");
                            minimumResponse = pollingObject.getString("minimumResponse");
                            totalResponse = pollingObject.getString("totalResponse");
                            winPercentage = pollingObject.getString("winPercentage");
                            pollingStatusJson = pollingObject.getString("pollingStatus");
                            expiryDays = pollingObject.getString("expiryDays");
                            modifiedTime = pollingObject.getString("modifiedtime");
                            canVote = pollingObject.getString("canVote");
                            voted = pollingObject.getString("voted");
                            creatorIdJson = pollingObject.getString("creatorId");
                            creatorName = pollingObject.getString("canVote");
                            pollingExpiry = pollingObject.getString("pollingExpiry");
                            hasAdmin = pollingObject.getString("hasAdmin");
                            hasCommittee = pollingObject.getString("hasCommittee");
                            hasResidentOwner = pollingObject.getString("hasResidentOwner");
                            hasResident = pollingObject.getString("hasResident");
                            // The server key is read as spelled here, "maximunResponse", and
                            // stored under "maximumResponse" for the details view.
                            maximumResponse = pollingObject.getString("maximunResponse");
                            // Each flag adds its role only when it equals "Y" in any letter case.
                            // Any other value, such as "N" or "", leaves that role out.
                            if(hasAdmin.equalsIgnoreCase("Y")){
                                roleNames.add(getResources().getString(R.string.txt_administrator));
                            }
                            if(hasCommittee.equalsIgnoreCase("Y")){
                                roleNames.add(getResources().getString(R.string.txt_committee_member));
                            }
                            if(hasResidentOwner.equalsIgnoreCase("Y")){
                                roleNames.add(getResources().getString(R.string.txt_role_unit_owner));
                            }
                            if(hasResident.equalsIgnoreCase("Y")){
                                roleNames.add(getResources().getString(R.string.txt_role_resident));
                            }
                            // Join the role names as "a, b and c"
                            for(int a = 0; a<roleNames.size(); a++){
                                // Joins the roles as "a, b and c". With three roles, index 0 gets
                                // a trailing comma, index 1 (size-2) gets the localized "and", and
                                // index 2 (size-1) is appended bare, giving "Administrator,
                                // Committee member and Resident". A single role is assigned on its
                                // own with no separators.
                                String roles = roleNames.get(a);
                                if(roleNames.size()>1){
                                    if(a==roleNames.size()-2){

                                        participantsText = participantsText+roles+" "+getResources().getString(R.string.txt_and)+" ";
                                    }else {
                                        if(a==roleNames.size()-1){

                                            participantsText = participantsText + roles;
                                        }else {

                                            participantsText = participantsText + roles + ", ";
                                        }
                                    }
                                }else {

                                    participantsText = roles;
                                }

                            }
                            // Details map for this polling object. The joined participant text is
                            // copied in as it stands after the loop above.
                            HashMap<String, Object> items4 = new HashMap<>();
                            items4.put("pollingId", pollingIdJson);
                            items4.put("pollingTittle", pollingTitle);
                            items4.put("pollingDesc", pollingDesc);
                            items4.put("minimumResponse", minimumResponse);
                            items4.put("totalResponse", totalResponse);
                            items4.put("winPercentage", winPercentage);
                            items4.put("pollingStatus", pollingStatusJson);
                            items4.put("expiryDays", expiryDays);
                            items4.put("modifiedtime", modifiedTime);
                            items4.put("canVote", canVote);
                            items4.put("voted", voted);
                            items4.put("creatorId", creatorIdJson);
                            items4.put("creatorName", creatorName);
                            items4.put("pollingExpiry", pollingExpiry);
                            items4.put("participants", participantsText);
                            items4.put("maximumResponse", maximumResponse);


                            // Each question yields two maps: items, a nested form with its own
                            // option list, and quesItem, a flat form with the totals and A to E
                            // option keys that the RecyclerView adapters use.
                            questionArray = new JSONArray(pollingObject.get("Questions").toString());
                            for (int k = 0; k < questionArray.length(); k++) {
                                JSONObject questionObj = questionArray.getJSONObject(k);
                                question = questionObj.getString("question");
                                // When the status argument equals the localized "voted" text,
                                // "answer" is read as an object and its "selectedOptionId" is
                                // kept. Otherwise "answer" is read as a plain string.
                                if(pollStatus.equals(getResources().getString(R.string.txt_voted))){
                                    answer = questionObj.getJSONObject("answer").getString("selectedOptionId");
                                }else {
                                    answer = questionObj.getString("answer");
                                }


                                HashMap<String, Object> items = new HashMap<>();
                                items.put("question",question);
                                items.put("answer", answer);


                                // Unlike answer above, this reads "answer" directly for every
                                // status. The flat map gets this value.
                                answerText = questionObj.getString("answer");
                                questionText = questionObj.getString("question");


                                // Numbers questions from 1 within one polling object. The second
                                // question becomes "2", and QuestionAdapter shows it as "2. ".
                                questionNum = String.valueOf(k+1);
                                HashMap<String, Object> quesItem = new HashMap<>();
                                quesItem.put("question", questionText);
                                quesItem.put("questionNum",questionNum);
                                quesItem.put("answer", answerText);
                                // The poll-wide totals and win percentage are copied into every
                                // question map. ValidPollQuestionAdapter needs them per row to
                                // scale progress bars and decide pass or fail.
                                quesItem.put("totalResponse", totalResponse);
                                quesItem.put("minimumResponse", minimumResponse);
                                quesItem.put("winPercentage", winPercentage);
                                JSONArray optionArray = new JSONArray(questionObj.get("Options").toString());
                                // A new list per question, so each question's "OptionList" holds
                                // only its own options.
                                optionItems = new ArrayList<>();
                                for (int m = 0; m < optionArray.length(); m++) {
                                    JSONObject optionObj = optionArray.getJSONObject(m);
                                    optionIdText = optionObj.getString("optionId");
                                    optionText = optionObj.getString("option");
                                    optionAnswerText = optionObj.getString("optionAnswer");
                                    optionResponseText = optionObj.getString("optionResponse");
                                    responsePercentageText = optionObj.getString("responsePercentage");


                                    HashMap<String, Object> optionItem = new HashMap<>();
                                    optionItem.put("optionId", optionIdText);
                                    optionItem.put("option", optionText);
                                    optionItem.put("optionAnswer", optionAnswerText);
                                    optionItem.put("optionResponse", optionResponseText);
                                    optionItem.put("responsePercentage", responsePercentageText);
                                    optionItems.add(optionItem);



                                    optionId = optionObj.getString("optionId");
                                    optionLetter = optionObj.getString("option");
                                    optionAnswer = optionObj.getString("optionAnswer");
                                    optionResponse = optionObj.getString("optionResponse");
                                    responsePercentage = optionObj.getString("responsePercentage");
                                    // Options are filed by their "option" letter, compared
                                    // ignoring case. Letters A to E each get five suffixed keys,
                                    // and any other letter is left out of quesItem but still kept
                                    // in optionItems. If two options share a letter, the later one
                                    // overwrites the earlier keys.
                                    if(optionLetter.equalsIgnoreCase("A")){

                                        quesItem.put("optionA", optionLetter);
                                        quesItem.put("optionIdA", optionId);
                                        quesItem.put("optionAnswerA", optionAnswer);
                                        quesItem.put("optionResponseA", optionResponse);
                                        quesItem.put("responsePercentageA", responsePercentage);
                                    }else if(optionLetter.equalsIgnoreCase("B")){

                                        quesItem.put("optionB", optionLetter);
                                        quesItem.put("optionIdB", optionId);
                                        quesItem.put("optionAnswerB", optionAnswer);
                                        quesItem.put("optionResponseB", optionResponse);
                                        quesItem.put("responsePercentageB", responsePercentage);
                                    }else if(optionLetter.equalsIgnoreCase("C")){

                                        quesItem.put("optionC", optionLetter);
                                        quesItem.put("optionIdC", optionId);
                                        quesItem.put("optionAnswerC", optionAnswer);
                                        quesItem.put("optionResponseC", optionResponse);
                                        quesItem.put("responsePercentageC", responsePercentage);
                                    }else if(optionLetter.equalsIgnoreCase("D")){

                                        quesItem.put("optionD", optionLetter);
                                        quesItem.put("optionIdD", optionId);
                                        quesItem.put("optionAnswerD", optionAnswer);
                                        quesItem.put("optionResponseD", optionResponse);
                                        quesItem.put("responsePercentageD", responsePercentage);
                                    }else if(optionLetter.equalsIgnoreCase("E")){

                                        quesItem.put("optionE", optionLetter);
                                        quesItem.put("optionIdE", optionId);
                                        quesItem.put("optionAnswerE", optionAnswer);
                                        quesItem.put("optionResponseE", optionResponse);
                                        quesItem.put("responsePercentageE", responsePercentage);
                                    }


                                }
                                // Added once its options are filed. The adapters later check for
                                // keys such as "optionAnswerC" to decide which option rows to
                                // show.
                                questionMaps.add(quesItem);

                                items.put("OptionList", optionItems);
                                questionItems.add(items);
                            }
                            Log.d(TAG, "elv Ques List: "+questionMaps.toString());
                            // Result summary for this polling object. It carries the shared
                            // questionItems list, so every summary built in one run points to the
                            // same question list.
                            HashMap<String, Object> items5 = new HashMap<>();
                            items5.put("pollingTittle", pollingTitle);
                            items5.put("pollingDesc", pollingDesc);
                            items5.put("totalResponse", totalResponse);
                            items5.put("minimumResponse", minimumResponse);
                            items5.put("questionList", questionItems);
                            resultItems.add(items5);
                            pollingItems.add(items4);
                        }




                        // The two group titles come from localized strings and are also the keys
                        // into childItemsByGroup. The details title is also what getChildView
                        // compares against to choose a layout.
                        HashMap<String, Object> items2 = new HashMap<>();
                        //parent list
                        String title = getResources().getString(R.string.txt_poll_details);
                        items2.put("groupTitle", title);
                        groupTitles.add(items2);
                        HashMap<String, Object> items3 = new HashMap<>();

                        String title2 = getResources().getString(R.string.txt_result);
                        items3.put("groupTitle", title2);
                        groupTitles.add(items3);

                        //child list

                        childItemsByGroup.put(title, pollingItems);
                        // Details children are the per-poll maps; result children are the per-poll
                        // summaries.
                        childItemsByGroup.put(title2, resultItems);
                        Log.d(TAG, "listTier1: "+groupTitles.toString());
                        Log.d(TAG, "listTier2: "+childItemsByGroup.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            // Returns the server's success flag even if parsing failed part way.
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a non-cancelable dialog on a transparent window background, then swaps its
            // content for the custom loading layout.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // Set after show() because the dialog builds its own content when it is first shown,
            // which would replace a layout set earlier.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // Reads the shared success field, which holds the same value as result. On failure
            // nothing is bound and the loading dialog is simply dismissed.
            if (success) {

                pollTitleView.setText(CommonUtilities.decodeText(pollingTitle));
                // An empty description hides its view entirely instead of leaving a blank line.
                if(pollingDesc.isEmpty()){
                    pollDescView.setVisibility(View.GONE);
                }else {
                    pollDescView.setText(CommonUtilities.decodeText(pollingDesc));
                }
                // Errors while binding the list, such as a detached activity, are logged and leave
                // the list without an adapter.
                try {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int widthPixels = metrics.widthPixels;
                    // Puts the group indicator 40dp to 10dp in from the right edge. On a 1080px
                    // screen at density 3.0 the bounds are 960 and 1050. The relative variant is
                    // used from API 18, where it became available.
                    if (Build.VERSION.SDK_INT < 18) {
                        pollListView.setIndicatorBounds(widthPixels - dpToPx(40), widthPixels - dpToPx(10));
                    } else {
                        pollListView.setIndicatorBoundsRelative(widthPixels - dpToPx(40), widthPixels - dpToPx(10));
                    }
                    // The adapter gets the same list and map objects the task filled. After it is
                    // attached, the second group (the result, index 1 in groupTitles) is expanded
                    // by default.
                    detailAdapter = new PollDetailAdapter(getActivity(), groupTitles, childItemsByGroup);
                    pollListView.setAdapter(detailAdapter);
                    pollListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                    //Open second tier title
                    pollListView.expandGroup(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hides the soft keyboard attached to the given view's window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setListeners(){

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a focused root layout triggers hiding. Returning false lets the touch carry
                // on to other handlers.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from the notification dialog the activity's own back handling runs.
                // Otherwise the action bar hidden in onCreateView is shown again and this fragment
                // is popped. fragmentFrom comes from the "FRAGMENT_FROM" argument.
                if(fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")){
                    getActivity().onBackPressed();
                }else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    getActivity().getSupportFragmentManager().popBackStack();
                }

        }
        });
    }

    /**
     * Two-level adapter over the title maps and the title-keyed child map. Group rows use
     * list_poll_detail_title, and child rows use the details or the result layout depending on
     * their group's title.
     */
    public class PollDetailAdapter extends BaseExpandableListAdapter{
        private ArrayList<HashMap<String,Object>> groups;
        private HashMap<String,ArrayList<HashMap<String,Object>>> childMap;
        private Activity activity;
        private LayoutInflater inflater = null;
        private Boolean isLoaded = false;
        private final int[] emptyState = new int[] {};
        private final int[] expandedState = new int[] {android.R.attr.state_expanded};
        private final int[][] stateSets = new int[][] {emptyState, expandedState};
        /**
         * Child views kept by "group-child" position, e.g. "1-0". getChildView returns the cached
         * view for a position instead of the recycled one passed in, so each position keeps one
         * view and only re-binds its values.
         */
        HashMap<String, View> viewCache = new HashMap<String, View>();

        public PollDetailAdapter(Activity activity, ArrayList<HashMap<String,Object>> parentList,HashMap<String, ArrayList<HashMap<String,Object>>> items){
            this.groups = parentList;
            this.childMap = items;
            this.activity = activity;
            if(activity!=null){
                // With a null activity the inflater stays null, and any later inflate throws; in
                // getChildView and getGroupView that is caught.
                inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            Log.d(TAG,"parentlist: "+parentList+" childlist: "+items);
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            // Finds the child list by the group's "groupTitle" text, then indexes into it by
            // position.
            String key = (String) getGroup(groupPosition).get("groupTitle");
            return childMap.get(key).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Cache key for this child, e.g. group 0 child 0 gives "0-0".
            String groupChildIndex = groupPosition+"-"+childPosition;
            Log.d(TAG, "group child pos: "+groupChildIndex);
            ViewHolderTier2 holder;
            final HashMap<String, Object> child = getChild(groupPosition, childPosition);

            // These values exist only in details maps. For a result child, pollingExpiry is null
            // and the date block below is skipped.
            String pollingExpiry = (String) child.get("pollingExpiry");
            String participants = (String) child.get("participants");
            String maximumResponse = (String) child.get("maximumResponse");
            String minimumResponse = (String) child.get("minimumResponse");
            String winPercentage = (String) child.get("winPercentage");
            String totalResponse = (String) child.get("totalResponse");
            Log.d(TAG, "expiry: "+pollingExpiry);
            String expiryFormatted = "";
            // Parses the server expiry text with the input pattern and reformats it with a comma
            // after the year, then uppercases the result. Parsing errors are only logged.
            if (pollingExpiry != null) {
                SimpleDateFormat inputSimpleDateFormat = new SimpleDateFormat("dd MMM yyy hh:ss a", Locale.ENGLISH);
                Date inputParsedDate = null;
                try {
                    inputParsedDate = inputSimpleDateFormat.parse(pollingExpiry);
                } catch (ParseException exception) {
                    exception.printStackTrace();
                }
                SimpleDateFormat outputSimpleDateFormat = new SimpleDateFormat("dd MMM yyyy, hh:ss a", Locale.ENGLISH);
                expiryFormatted = outputSimpleDateFormat.format(inputParsedDate);
                expiryFormatted = expiryFormatted.toUpperCase();
                Log.d(TAG, "expiry formatted: "+expiryFormatted);
            }


            String groupTitle = (String) getGroup(groupPosition).get("groupTitle");
            // A child in the group titled with the details string gets the details layout. Every
            // other group gets the result layout.
            if(groupTitle.equals(getResources().getString(R.string.txt_poll_details))){
                // Takes the cached view for this position, inflating and caching it on first use
                // only.
                convertView = viewCache.get(groupChildIndex);
                try {
                    if (convertView == null) {

                        holder = new ViewHolderTier2();
                        convertView = inflater.inflate(R.layout.list_poll_detail, null);
                        holder.expiryView = (TextView) convertView.findViewById(R.id.tv_poll_expiry);
                        holder.participantsView = (TextView) convertView.findViewById(R.id.tv_participants);
                        holder.maxResponseView = (TextView) convertView.findViewById(R.id.tv_total_no_participant);
                        holder.minResponseView = (TextView) convertView.findViewById(R.id.tv_min_no_participants);
                        holder.winPercentageView = (TextView) convertView.findViewById(R.id.tv_min_percentage_win_poll);
                        convertView.setTag(holder);
                        viewCache.put(groupChildIndex, convertView);
                    } else
                        holder = (ViewHolderTier2) convertView.getTag();

                    if (pollingExpiry.contains("am")) {
                        expiryFormatted= expiryFormatted.replace("am", "AM");
                        holder.expiryView.setText(expiryFormatted);
                    } else if (pollingExpiry.contains("pm")) {
                        expiryFormatted= expiryFormatted.replace("pm", "PM");
                        holder.expiryView.setText(expiryFormatted);
                    }else {
                        holder.expiryView.setText(expiryFormatted);
                    }
                    holder.participantsView.setText(participants);
                    holder.maxResponseView.setText(maximumResponse);
                    holder.minResponseView.setText(minimumResponse);
                    // The win percentage is shown with a "%" sign added to the raw server value.
                    holder.winPercentageView.setText(winPercentage+"%");

                }catch (Exception e){
                    e.printStackTrace();
                }
            }else {
                // Result rows use their own cache entries, keyed the same way as details rows.
                convertView = viewCache.get(groupChildIndex);
                try {
                    if (convertView == null) {

                        holder = new ViewHolderTier2();
                        convertView = inflater.inflate(R.layout.list_poll_result_question, null);
                        holder.questionListView = (RecyclerView) convertView.findViewById(R.id.rv_question);
                        holder.totalResponseView= (TextView) convertView.findViewById(R.id.tv_total_responses);
                        holder.overallResultView = (TextView) convertView.findViewById(R.id.tv_overall_result);
                        holder.lackingMessageView = (TextView) convertView.findViewById(R.id.tv_lacking_msg);
                        convertView.setTag(holder);
                        viewCache.put(groupChildIndex, convertView);
                    } else
                        holder = (ViewHolderTier2) convertView.getTag();


                    // Values are taken from the summary map for this child.
                    holder.totalResponseView.setText(totalResponse);

                    double lackingPercentage = 0;
                    // Fewer responses than the minimum marks the poll invalid in red with a
                    // lacking message. Reaching the minimum exactly counts as valid.
                    if (Double.parseDouble(totalResponse) < Double.parseDouble(minimumResponse)){

                            holder.totalResponseView.setTextColor(Color.parseColor("#e90100"));
                            holder.lackingMessageView.setVisibility(View.VISIBLE);
                            // Shortfall as a percentage of the minimum, rounded to one decimal.
                            // For example, minimum 30 and total 20 give (30-20)/30*100 = 33.33,
                            // then *10 = 333.3, rounded to 333, /10 = 33.3. That number replaces
                            // "[count]" in the localized message.
                            lackingPercentage = Math.round(((Double.parseDouble(minimumResponse)-Double.parseDouble(totalResponse))/Double.parseDouble(minimumResponse))*100*10.0)/10.0;
                            String lacking = getResources().getString(R.string.txt_poll_lacking).replace("[count]",String.valueOf(lackingPercentage));
                            holder.lackingMessageView.setText(lacking);
                            holder.overallResultView.setText(getResources().getString(R.string.txt_invalid));
                            holder.overallResultView.setTextColor(Color.parseColor("#e90100"));

                            // This flag is written here and read a few lines below to choose the
                            // question adapter for this row.
                            pollValid = false;

                    }else {


                        holder.overallResultView.setText(getResources().getString(R.string.txt_valid));
                        holder.overallResultView.setTextColor(Color.parseColor("#1bab07"));

                        pollValid = true;


                    }
                    Log.d(TAG, "total response: "+ Integer.parseInt(totalResponse));
                    Log.d(TAG, "minimum response: "+Integer.parseInt( minimumResponse));
                    Log.d(TAG, "lacking percentage: "+ lackingPercentage);
                    Log.d(TAG, "poll valid: "+pollValid);
                    // Nested scrolling is turned off on the inner list, and a new vertical
                    // LinearLayoutManager is built for each bind.
                    holder.questionListView.setNestedScrollingEnabled(false);
                    layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                    holder.questionListView.setLayoutManager(layoutManager);
                    // A valid poll shows per-option counts and pass or fail through
                    // ValidPollQuestionAdapter. An invalid one shows only the questions and option
                    // texts through QuestionAdapter. Both read questionMaps.
                    if(pollValid){
                        questionAdapter = new ValidPollQuestionAdapter(questionMaps);

                    }else {
                        questionAdapter = new QuestionAdapter(questionMaps);
                    }

                    // The new adapter is set on the list right after.
                    questionAdapter.notifyDataSetChanged();
                    holder.questionListView.setAdapter(questionAdapter);

                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            String key = (String) getGroup(groupPosition).get("groupTitle");
            // Counts children through the same title lookup. The details group has one child per
            // polling object, and the result group one per summary.
            return childMap.get(key).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Group rows use a normal recycled view with its holder in the tag, unlike the cached
         * child views.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolderTier1 holder;

            HashMap<String,Object> parentItem = getGroup(groupPosition);
            int elements = getChildrenCount(groupPosition);

            try {
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.list_poll_detail_title, null);
                    holder = new ViewHolderTier1();
                    holder.groupLayout = (LinearLayout) convertView.findViewById(R.id.ll_group);
                    holder.titleView = (TextView) convertView.findViewById(R.id.tv_parent_title);
                    holder.collapsedIndicator = (ImageView) convertView.findViewById(R.id.iv_indicator_horz);
                    holder.expandedIndicator = (ImageView) convertView.findViewById(R.id.iv_indicator_vert);
                    convertView.setTag(holder);
                }
                else{
                    holder = (ViewHolderTier1) convertView.getTag();
                }
                // Both states use the same grey title colour. Only the expanded and collapsed
                // indicator images swap visibility.
                if(isExpanded){
                    holder.titleView.setTextColor(Color.parseColor("#757575"));
                    holder.expandedIndicator.setVisibility(View.VISIBLE);

                    holder.collapsedIndicator.setVisibility(View.GONE);
                }else{
                    holder.titleView.setTextColor(Color.parseColor("#757575"));
                    holder.expandedIndicator.setVisibility(View.GONE);
                    holder.collapsedIndicator.setVisibility(View.VISIBLE);
                }

                // Shows the group's localized title. Any error during binding is ignored and the
                // view is returned as it is.
                holder.titleView.setText((String) parentItem.get("groupTitle"));
            }catch (Exception e){

            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, so they are not reported as stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }



    }

    /**
     * Binds each flat question map to a row with its number, decoded text and option texts.
     * Options C to E appear only when their keys exist, while A and B are read without a check.
     */
    public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.ViewHolder> {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        /**
         * Holds the row's views. The option letter views are looked up but not changed in
         * onBindViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            TextView questionNumView,questionTitleView,optionAView,optionBView,optionCView,optionDView,optionEView,optionAAnswerView,optionBAnswerView,optionCAnswerView,optionDAnswerView,optionEAnswerView;
            LinearLayout optionCLayout,optionDLayout,optionELayout;

            public ViewHolder (View v){
                super(v);
                questionNumView = (TextView) v.findViewById(R.id.tv_ques_num);
                questionTitleView = (TextView) v.findViewById(R.id.tv_ques_title);
                optionAView = (TextView) v.findViewById(R.id.tv_ques_option_a);
                optionBView = (TextView) v.findViewById(R.id.tv_ques_option_b);
                optionCView = (TextView) v.findViewById(R.id.tv_ques_option_c);
                optionDView = (TextView) v.findViewById(R.id.tv_ques_option_d);
                optionEView = (TextView) v.findViewById(R.id.tv_ques_option_e);
                optionAAnswerView = (TextView) v.findViewById(R.id.tv_ques_option_ans_a);
                optionBAnswerView = (TextView) v.findViewById(R.id.tv_ques_option_ans_b);
                optionCAnswerView = (TextView) v.findViewById(R.id.tv_ques_option_ans_c);
                optionDAnswerView = (TextView) v.findViewById(R.id.tv_ques_option_ans_d);
                optionEAnswerView = (TextView) v.findViewById(R.id.tv_ques_option_ans_e);
                optionCLayout = (LinearLayout) v.findViewById(R.id.ll_ques_option_c);
                optionDLayout = (LinearLayout) v.findViewById(R.id.ll_ques_option_d);
                optionELayout = (LinearLayout) v.findViewById(R.id.ll_ques_option_e);


            }
        }
        public QuestionAdapter(ArrayList<HashMap<String, Object>> list){
            items = list;
        }
        @Override
        public QuestionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_poll_detail_single_question,parent,false);
            return new QuestionAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final QuestionAdapter.ViewHolder holder, final int position) {
            // The row for this position comes from the list given to the constructor, which is the
            // fragment's questionMaps.
            final HashMap<String, Object> quesItem = items.get(position);
            Log.d(TAG, "data "+(position)+": "+quesItem.toString());
            String questionNum = (String) quesItem.get("questionNum");
            String question = (String) quesItem.get("question");
            String answer = (String) quesItem.get("answer");
            String optionAnswerA = (String) quesItem.get("optionAnswerA");
            String optionAnswerB = (String) quesItem.get("optionAnswerB");
            String optionIdA = (String) quesItem.get("optionIdA");
            String optionIdB = (String) quesItem.get("optionIdB");

            String optionAnswerC = "";
            String optionIdC = "";

            String optionAnswerD = "";
            String optionIdD = "";

            String optionAnswerE = "";
            String optionIdE = "";

            // Absent C, D or E keys keep the empty defaults, and the matching row is hidden below.
            if(quesItem.containsKey("optionAnswerC")){
                optionAnswerC = (String) quesItem.get("optionAnswerC");
                optionIdC = (String) quesItem.get("optionIdC");

            }

            if(quesItem.containsKey("optionAnswerD")){

                optionAnswerD = (String) quesItem.get("optionAnswerD");
                optionIdD = (String) quesItem.get("optionIdD");
            }

            if(quesItem.containsKey("optionAnswerE")){

                optionAnswerE = (String) quesItem.get("optionAnswerE");
                optionIdE = (String) quesItem.get("optionIdE");
            }



            // The number is shown with ". " appended, e.g. "1. ". Texts go through
            // CommonUtilities.decodeText before display.
            holder.questionNumView.setText(questionNum+". ");
            holder.questionTitleView.setText(CommonUtilities.decodeText(question));
            holder.optionAAnswerView.setText(CommonUtilities.decodeText(optionAnswerA));
            holder.optionBAnswerView.setText(CommonUtilities.decodeText(optionAnswerB));


            // The same containsKey checks decide visibility, so a reused row with fewer options
            // hides the extra option rows again.
            if(quesItem.containsKey("optionAnswerC")){
                holder.optionCLayout.setVisibility(View.VISIBLE);
                holder.optionCAnswerView.setText(CommonUtilities.decodeText(optionAnswerC));
            }else {
                holder.optionCLayout.setVisibility(View.GONE);
            }
            if(quesItem.containsKey("optionAnswerD")){
                holder.optionDLayout.setVisibility(View.VISIBLE);
                holder.optionDAnswerView.setText(CommonUtilities.decodeText(optionAnswerD));
            }else {
                holder.optionDLayout.setVisibility(View.GONE);
            }
            if(quesItem.containsKey("optionAnswerE")){
                holder.optionELayout.setVisibility(View.VISIBLE);
                holder.optionEAnswerView.setText(CommonUtilities.decodeText(optionAnswerE));
            }else {
                holder.optionELayout.setVisibility(View.GONE);
            }

        }



        @Override
        public int getItemCount() {
            return items.size();
        }


    }

    /**
     * Binds each flat question map to a collapsible row showing every option's response count,
     * percentage and progress bar. It marks the option or options with the highest percentage and
     * shows pass when that percentage is above the poll's win percentage.
     */
    public class ValidPollQuestionAdapter extends RecyclerView.Adapter<ValidPollQuestionAdapter.ViewHolder> {
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder{

            TextView questionNumView, questionTitleView, statusView, optionAView,optionBView, optionCView, optionDView, optionEView
            , optionAAnswerView, optionBAnswerView, optionCAnswerView, optionDAnswerView, optionEAnswerView
            , optionAPercentView, optionBPercentView ,optionCPercentView, optionDPercentView, optionEPercentView, bestOptionView;
            LinearLayout optionALayout, optionBLayout, optionCLayout, optionDLayout, optionELayout,titleLayout,detailLayout;
            /**
             * Tracks whether the detail section is open. It is reset to false on each bind and
             * flipped by the title click listener.
             */
            Boolean expanded;
            ImageView moreDetailImage;
            ProgressBar progressA, progressB, progressC, progressD, progressE;
            /**
             * Highest option percentage found while binding, paired with bestOptionView, the
             * letter view of the first option that reached it.
             */
            int maxPercentage;
            public ViewHolder (View v){
                super(v);
                questionNumView = (TextView) v.findViewById(R.id.tv_ques_num);
                questionTitleView = (TextView) v.findViewById(R.id.tv_ques_title);
                statusView = (TextView) v.findViewById(R.id.tv_ques_status);
                moreDetailImage = (ImageView) v.findViewById(R.id.img_more_detail);
                titleLayout = (LinearLayout) v.findViewById(R.id.ll_ques_title);
                detailLayout = (LinearLayout) v.findViewById(R.id.ll_ques_detail);
                optionAView = (TextView) v.findViewById(R.id.tv_ques_option_a);
                optionBView = (TextView) v.findViewById(R.id.tv_ques_option_b);
                optionCView = (TextView) v.findViewById(R.id.tv_ques_option_c);
                optionDView = (TextView) v.findViewById(R.id.tv_ques_option_d);
                optionEView = (TextView) v.findViewById(R.id.tv_ques_option_e);
                optionAAnswerView = (TextView) v.findViewById(R.id.tv_ques_option_ans_a);
                optionBAnswerView = (TextView) v.findViewById(R.id.tv_ques_option_ans_b);
                optionCAnswerView = (TextView) v.findViewById(R.id.tv_ques_option_ans_c);
                optionDAnswerView = (TextView) v.findViewById(R.id.tv_ques_option_ans_d);
                optionEAnswerView = (TextView) v.findViewById(R.id.tv_ques_option_ans_e);
                optionAPercentView = (TextView) v.findViewById(R.id.tv_ques_option_percentage_a);
                optionBPercentView = (TextView) v.findViewById(R.id.tv_ques_option_percentage_b);
                optionCPercentView = (TextView) v.findViewById(R.id.tv_ques_option_percentage_c);
                optionDPercentView = (TextView) v.findViewById(R.id.tv_ques_option_percentage_d);
                optionEPercentView = (TextView) v.findViewById(R.id.tv_ques_option_percentage_e);
                optionALayout = (LinearLayout) v.findViewById(R.id.ll_ques_option_a);
                optionBLayout = (LinearLayout) v.findViewById(R.id.ll_ques_option_b);
                optionCLayout = (LinearLayout) v.findViewById(R.id.ll_ques_option_c);
                optionDLayout = (LinearLayout) v.findViewById(R.id.ll_ques_option_d);
                optionELayout = (LinearLayout) v.findViewById(R.id.ll_ques_option_e);
                progressA = (ProgressBar) v.findViewById(R.id.pb_option_a);
                progressB = (ProgressBar) v.findViewById(R.id.pb_option_b);
                progressC = (ProgressBar) v.findViewById(R.id.pb_option_c);
                progressD = (ProgressBar) v.findViewById(R.id.pb_option_d);
                progressE = (ProgressBar) v.findViewById(R.id.pb_option_e);

            }
        }
        public ValidPollQuestionAdapter(ArrayList<HashMap<String, Object>> list){
            items = list;
        }
        @Override
        public ValidPollQuestionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_poll_valid_single_question,parent,false);
            return new ValidPollQuestionAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ValidPollQuestionAdapter.ViewHolder holder, final int position) {
            final HashMap<String, Object> quesItem = items.get(position);
            Log.d(TAG, "data "+(position)+": "+quesItem.toString());
            String questionNum = (String) quesItem.get("questionNum");
            String question = (String) quesItem.get("question");
            String answer = (String) quesItem.get("answer");
            String optionAnswerA = (String) quesItem.get("optionAnswerA");
            String optionAnswerB = (String) quesItem.get("optionAnswerB");

            // Totals are parsed as ints from the copies stored in each question map during
            // parsing.
            int totalResponse =  Integer.parseInt(quesItem.get("totalResponse").toString());
            int minimumResponse =  Integer.parseInt(quesItem.get("minimumResponse").toString());
            int winPercentage = Integer.parseInt(quesItem.get("winPercentage").toString());



            int optionResponseA = Integer.parseInt(quesItem.get("optionResponseA").toString());
            int optionResponseB = Integer.parseInt(quesItem.get("optionResponseB").toString());
            // Percentages come as text with an optional "%" that is stripped before parsing, e.g.
            // "45%" becomes 45.
            int percentageA = Integer.parseInt(quesItem.get("responsePercentageA").toString().replace("%",""));
            int percentageB = Integer.parseInt(quesItem.get("responsePercentageB").toString().replace("%",""));

            holder.expanded = false;

            String optionAnswerC = "";
            int optionResponseC = 0;
            int  percentageC= 0;


            // C, D and E default to empty text and zero counts when their keys are missing.
            if(quesItem.containsKey("optionAnswerC")){
                optionAnswerC = (String) quesItem.get("optionAnswerC");

                optionResponseC = Integer.parseInt(quesItem.get("optionResponseC").toString());

                percentageC = Integer.parseInt(quesItem.get("responsePercentageC").toString().replace("%",""));
            }


            String optionAnswerD = "";
            int optionResponseD = 0;
            int  percentageD= 0;

            if(quesItem.containsKey("optionAnswerD")){

                optionAnswerD = (String) quesItem.get("optionAnswerD");
                optionResponseD = Integer.parseInt(quesItem.get("optionResponseD").toString());
                percentageD = Integer.parseInt(quesItem.get("responsePercentageD").toString().replace("%",""));
            }

            String optionAnswerE = "";
            int optionResponseE = 0;
            int  percentageE= 0;
            if(quesItem.containsKey("optionAnswerE")){

                optionAnswerE = (String) quesItem.get("optionAnswerE");
                optionResponseE = Integer.parseInt(quesItem.get("optionResponseE").toString());
                percentageE = Integer.parseInt(quesItem.get("responsePercentageE").toString().replace("%",""));
            }



            holder.questionNumView.setText(questionNum+". ");
            holder.questionTitleView.setText(CommonUtilities.decodeText(question));
            holder.optionAAnswerView.setText(CommonUtilities.decodeText(optionAnswerA));
            holder.optionBAnswerView.setText(CommonUtilities.decodeText(optionAnswerB));


            // Shows count, total and percentage, e.g. 12 of 30 at 40% reads "12 / 30 (40%)".
            holder.optionAPercentView.setText(optionResponseA+" / "+totalResponse+" ("+percentageA+"%)");
            holder.optionBPercentView.setText(optionResponseB+" / "+totalResponse+" ("+percentageB+"%)");


            // Each bar's maximum is the total response count and its progress is the option's
            // count, so 12 of 30 fills 40% of the bar.
            holder.progressA.setMax(totalResponse);
            holder.progressB.setMax(totalResponse);

            holder.progressA.setProgress(optionResponseA);
            holder.progressB.setProgress(optionResponseB);


            // SRC_IN tints the progress drawable green while keeping its shape.
            holder.progressA.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), PorterDuff.Mode.SRC_IN );
            holder.progressB.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), PorterDuff.Mode.SRC_IN );

            // The best option starts as A. Each later option replaces it only with a strictly
            // higher percentage, so on a tie the earlier letter stays as bestOptionView.
            holder.bestOptionView = holder.optionAView;
            holder.maxPercentage = percentageA;
            if(percentageB>holder.maxPercentage){

                holder.bestOptionView = holder.optionBView;
                holder.maxPercentage = percentageB;
            }



            // Visible options get text, bar and a bid for best option; missing ones have their row
            // and bar hidden.
            if(quesItem.containsKey("optionAnswerC")){
                holder.optionCLayout.setVisibility(View.VISIBLE);
                holder.progressC.setVisibility(View.VISIBLE);
                holder.optionCAnswerView.setText(CommonUtilities.decodeText(optionAnswerC));


                holder.optionCPercentView.setText(optionResponseC+" / "+totalResponse+" ("+percentageC+"%)");


                holder.progressC.setMax(totalResponse);

                holder.progressC.setProgress(optionResponseC);

                holder.progressC.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), PorterDuff.Mode.SRC_IN );


                if(percentageC>holder.maxPercentage){

                    holder.bestOptionView = holder.optionCView;
                    holder.maxPercentage = percentageC;
                }
            }else {
                holder.optionCLayout.setVisibility(View.GONE);
                holder.progressC.setVisibility(View.GONE);

            }
            if(quesItem.containsKey("optionAnswerD")){
                holder.optionDLayout.setVisibility(View.VISIBLE);
                holder.progressD.setVisibility(View.VISIBLE);
                holder.optionDAnswerView.setText(CommonUtilities.decodeText(optionAnswerD));



                holder.optionDPercentView.setText(optionResponseD+" / "+totalResponse+" ("+percentageD+"%)");


                holder.progressD.setMax(totalResponse);

                holder.progressD.setProgress(optionResponseD);

                holder.progressD.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), PorterDuff.Mode.SRC_IN );


                if(percentageD>holder.maxPercentage){

                    holder.bestOptionView = holder.optionDView;
                    holder.maxPercentage = percentageD;
                }

            }else {
                holder.optionDLayout.setVisibility(View.GONE);
                holder.progressD.setVisibility(View.GONE);
            }
            if(quesItem.containsKey("optionAnswerE")){
                holder.optionELayout.setVisibility(View.VISIBLE);
                holder.progressE.setVisibility(View.VISIBLE);
                holder.optionEAnswerView.setText(CommonUtilities.decodeText(optionAnswerE));



                holder.optionEPercentView.setText(optionResponseE+" / "+totalResponse+" ("+percentageE+"%)");


                holder.progressE.setMax(totalResponse);

                holder.progressE.setProgress(optionResponseE);

                holder.progressE.getProgressDrawable().setColorFilter(Color.parseColor("#1bab07"), PorterDuff.Mode.SRC_IN );


                if(percentageE>holder.maxPercentage){

                    holder.bestOptionView = holder.optionEView;
                    holder.maxPercentage = percentageE;
                }
            }else {
                holder.optionELayout.setVisibility(View.GONE);
                holder.progressE.setVisibility(View.GONE);
            }

            // Passing needs the top percentage to be strictly above the win percentage; equal
            // fails. Every option matching the top percentage is highlighted, so with A 40, B 40,
            // C 20 and a win percentage of 35 both A and B turn green and the status reads pass.
            if(holder.maxPercentage>winPercentage){

                holder.bestOptionView.setBackgroundResource(R.drawable.shape_circle_green2);
                holder.statusView.setText(getResources().getString(R.string.txt_status_pass));
                holder.statusView.setTextColor(Color.parseColor("#1bab07"));
                if(percentageA==holder.maxPercentage){

                    holder.optionAView.setBackgroundResource(R.drawable.shape_circle_green2);
                }
                if(percentageB==holder.maxPercentage){

                    holder.optionBView.setBackgroundResource(R.drawable.shape_circle_green2);
                }
                // Only options present in the map can be highlighted, so the zero defaults of
                // missing options never match.
                if(quesItem.containsKey("optionAnswerC")){

                    if(percentageC==holder.maxPercentage){

                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_green2);
                    }

                }
                if(quesItem.containsKey("optionAnswerD")){

                    if(percentageD==holder.maxPercentage){

                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_green2);
                    }
                }
                if(quesItem.containsKey("optionAnswerE")){

                    if(percentageE==holder.maxPercentage){

                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_green2);
                    }
                }
            }else {
                // In the fail branch no option gets the green highlight from this bind.
                holder.statusView.setText(getResources().getString(R.string.txt_status_fail));
                holder.statusView.setTextColor(Color.parseColor("#e90100"));
            }



            // Tapping the title toggles the detail section by flipping expanded and switching
            // detailLayout between visible and gone.
            holder.titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!holder.expanded){

                        holder.detailLayout.setVisibility(View.VISIBLE);
                        holder.expanded= true;
                    }else {
                        holder.detailLayout.setVisibility(View.GONE);
                        holder.expanded = false;

                    }
                }
            });

        }



        @Override
        public int getItemCount() {
            // One row per entry in questionMaps.
            return items.size();
        }


    }
}
