/*
 * Shows one poll fetched from a web service and lets the logged-in user act on it: vote on its
 * questions, or, as its creator, move its expiry or cancel it. onCreate reads the session and the
 * fragment arguments, and onCreateView binds the views, which starts fetchPolling. GetPollingTask
 * rebuilds the shared lists groupList, childMap and questionList off the UI thread, and its
 * onPostExecute attaches a fresh PollDetailAdapter to the expandable list. Child rows of the
 * questions group hold a RecyclerView of QuestionAdapter rows, whose option taps record one id per
 * question in selectedOptionIds for the vote button to join and send. Expiry editing runs from the
 * edit icon, through a date picker and an hour picker, to a confirm dialog and EditPollingTask,
 * which fetches again. All four tasks share requestParams, response, success and error.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.RequestParams;

import com.shawnlin.numberpicker.NumberPicker;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the arguments FRAGMENT_FROM, FRAGMENT_FROM_ROOT, pollingId (an int), status and
 * creatorId. Status must equal one of the txt_vote, txt_view, txt_voted or txt_result strings for
 * any status-specific branch to run. FRAGMENT_FROM_ROOT decides which groups exist and which group
 * is expanded.
 */
public class PollDetailFragment extends Fragment {

    /**
     * Tag for every Log call in this class.
     */
    private final String logTag = PollDetailFragment.class.getSimpleName();

    // views
    private LinearLayout rootLayout;
    /**
     * These layouts start hidden or shown according to the layout file; bindViews switches them on
     * by status, for example voteLayout only for txt_vote.
     */
    private LinearLayout pollTitleLayout, cancelDateLayout, voteLayout;
    /**
     * Its click handler checks the selections and submits them as a comma-separated list.
     */
    private Button voteButton;
    /**
     * Holds a "poll details" group and a questions or overview group; their order decides which
     * index collapseGroup and expandGroup must use.
     */
    private ExpandableListView pollListView;
    private ImageButton backButton, cancelButton;
    /**
     * hostNameView displays the raw status string. errorView is made visible when the number of
     * selected options differs from the number of questions.
     */
    private TextView hostNameView, pollTitleView, descriptionView, cancelDateView, errorView;

    /**
     * pollingId keeps the id from the arguments and is the one sent with every request, while
     * pollId is overwritten from the response. pollCreatorId (from the arguments) controls the
     * cancel button; creatorId (from the response) controls the edit icon.
     */
    private String condoId, companyId, token = "", userType = "", userId = "", userName = "", fragmentFrom, fragmentFromRoot, status, pollId, pollingId, pollingTitle = "", pollingDescription = "",
            pollingStatus, pollingExpiry, pollCreatorId, minimumResponse, maximumResponse, totalResponse, winPercentage, modifiedTime = "",
            expiryDays, canVote, voted, creatorId, creatorName;

    /**
     * questionsArray keeps the Questions array of the last poll parsed, and the vote button
     * compares its length with the number of selections.
     */
    JSONArray pollsArray, questionsArray;

    /**
     * Written by whichever task last ran doInBackground and read in that task's onPostExecute; the
     * Void tasks depend on this field because their result parameter carries nothing.
     */
    Boolean success;
    /**
     * The map returned by WebService.sendRequest; the tasks read its "success", "error" and "data"
     * entries.
     */
    HashMap<String, Object> response;
    /**
     * Created once in onCreate and reused by GetPollingTask, CancelPollingTask and
     * EditPollingTask; VotePollingTask uses the CommonUtilities progress dialog instead.
     */
    ProgressDialog progressDialog;
    /**
     * Provides the token and user details read in onCreate.
     */
    private SessionManager sessionManager;

    // method
    RequestParams requestParams = new RequestParams();
    /**
     * Values sent as sAction; each one picks the server operation for one of the four tasks.
     */
    private final String cancelAction = "cancelPolling", getPollingAction = "getPolling2", editAction = "editPolling", voteAction = "doPolling2";

    // expandablelistview
    ArrayList<HashMap<String, Object>> pollDetails = new ArrayList<>();
    /**
     * groupList holds the group header maps, each with only a "groupTitle" entry. questionMaps and
     * questionGroups hold the nested question data that goes under the questions group.
     */
    ArrayList<HashMap<String, Object>> questionMaps = new ArrayList<>(), optionList = new ArrayList<>(), questionGroups = new ArrayList<>(), groupList = new ArrayList<>();
    /**
     * Maps each group title to its child rows, so a title here must equal the groupTitle stored in
     * groupList for the adapter to find the group's children.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> childMap = new HashMap<String, ArrayList<HashMap<String, Object>>>();

    private String hasAdmin, hasResidentOwner, hasResident, hasCommittee;  // y or n

    /**
     * Scratch fields overwritten for every question and option while parsing; after a load they
     * hold the values of the last option read.
     */
    private String question, answer, optionId, optionText, optionAnswer, optionResponse, responsePercentage;
    /**
     * participantsText is the joined list of roles allowed to vote, built in GetPollingTask and
     * shown in the details row.
     */
    private String participantsText = "", questionText, questionNumber, answerValue, optionIdValue, optionLetter, optionAnswerValue, optionResponseValue, optionPercentage;

    // radio group
    private ArrayList<String> roleNames = new ArrayList<>(), selectedOptionIds = new ArrayList<>();
    /**
     * Comma-joined form of selectedOptionIds, rebuilt from empty on each vote tap and sent as
     * iOptionsId. selectedOptionIds holds at most one option id per question, in the order each
     * question was first answered.
     */
    private String selectedOptionsCsv = "";

    // jsonObject
    String error;
    /**
     * Flat per-question maps with lettered keys such as optionIdA and optionAnswerC, read by
     * QuestionAdapter. Every QuestionAdapter is built over this same list object.
     */
    ArrayList<HashMap<String, Object>> questionList = new ArrayList<>();
    /**
     * Replaced by a new QuestionAdapter each time a question child row is bound.
     */
    private RecyclerView.Adapter questionAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Rebuilt on every successful load; its editMode starts false each time.
     */
    private PollDetailAdapter detailAdapter;

    // dialog
    private AlertDialog dialog;

    // edit poll
    private int selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, defaultYear, defaultMonth, defaultDay;
    /**
     * Holds the EditText text while the edit is confirmed, then the converted "yyyy-MM-dd H:00:00"
     * form that is sent as sExpiryDate.
     */
    private String expiryText;
    private String selectedMonthName;
    /**
     * Points at the expiry field of the details row inflated last; the date, time and hour pickers
     * write into it, and the edit confirmation reads from it.
     */
    private EditText expiryEditText;

    /**
     * Inflates the layout, hides the action bar, binds the views and attaches the listeners;
     * bindViews also starts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_poll_detail, container, false);

        AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = mainActivity.getSupportActionBar();
        // Hidden while this screen shows; the back button shows it again before popping the back
        // stack.
        actionBar.hide();

        // bindViews must run first because setListeners attaches listeners to the fields that
        // bindViews assigns.
        bindViews(rootView);
        setListeners();

        return rootView;

    }

    /**
     * Relies on status, fragmentFromRoot, userId and pollCreatorId already being set by onCreate,
     * which runs before onCreateView.
     */
    public void bindViews(View rootView) {

        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) rootView.findViewById(R.id.tv_host_name);
        cancelButton = (ImageButton) rootView.findViewById(R.id.ib_cancel);
        pollListView = (ExpandableListView) rootView.findViewById(R.id.lv_poll);
        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        voteLayout = (LinearLayout) rootView.findViewById(R.id.ll_vote);
        cancelDateLayout = (LinearLayout) rootView.findViewById(R.id.ll_cancel_date);
        pollTitleLayout = (LinearLayout) rootView.findViewById(R.id.ll_poll_title);
        voteButton = (Button) rootView.findViewById(R.id.btn_vote);
        errorView = (TextView) rootView.findViewById(R.id.tv_error);
        pollTitleView = (TextView) rootView.findViewById(R.id.tv_poll_title);
        descriptionView = (TextView) rootView.findViewById(R.id.tv_poll_description);
        cancelDateView = (TextView) rootView.findViewById(R.id.tv_cancel_date);

        // The header shows the status string itself, for example the txt_vote text.
        hostNameView.setText(status);
        Log.d(logTag, "findById: " + status);

        // The cancel button is offered only outside the residence-home and user-menu entry points,
        // only when the logged-in user id equals the creatorId argument, and only when the status
        // is not the result status.
        if(!fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") && !fragmentFromRoot.equalsIgnoreCase("MoreUserMenuFragment")) {
            if (userId.equals(pollCreatorId)) {
                if (!status.equals(getResources().getString(R.string.txt_result))) {
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Starts the asynchronous load; the status checks below only change visibility and do not
        // wait for the data.
        fetchPolling();

        // Vote status shows the vote bar. View and voted statuses hide the error text. Result
        // status also shows the cancel-date and title header, which onPostExecute fills in.
        if(status.equals(getResources().getString(R.string.txt_vote))) {

            voteLayout.setVisibility(View.VISIBLE);

        } else if(status.equals(getResources().getString(R.string.txt_view)) || status.equals(getResources().getString(R.string.txt_voted))) {

            errorView.setVisibility(View.GONE);

        } else if (status.equals(getResources().getString(R.string.txt_result))) {

            errorView.setVisibility(View.GONE);
            cancelDateLayout.setVisibility(View.VISIBLE);
            pollTitleLayout.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Runs before onCreateView, so the session fields and arguments are ready when bindViews reads
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared loading dialog for three of the tasks.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read.
        sessionManager.redirectToLogin();

        // The token from this map is sent as sToken with every request; userId is compared with
        // the creator ids.
        final HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d(logTag, "usertype: " + userType);

        // Without arguments, status and fragmentFromRoot stay null, and bindViews calls methods on
        // both, so callers must supply the bundle.
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            // The id is stored as an int and converted to text for the request; if the key is
            // absent, getInt returns 0 and the text is "0".
            pollingId = String.valueOf(bundle.getInt("pollingId"));
            status = bundle.getString("status");
            pollCreatorId = bundle.getString("creatorId");
            Log.d(logTag, "bundle: " + bundle);
        }

    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setListeners() {

        // Returning false lets the touch continue to child views; the listener only dismisses the
        // keyboard as a side effect.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The keyboard is hidden only when the root layout itself holds focus.
                if(v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Two exits: when opened from the notification dialog the activity handles back; otherwise
        // the fragment restores the action bar and pops one back-stack entry.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // if opened from the notification dialog
                if(fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {

                    getActivity().onBackPressed();

                } else {

                    // Shows the action bar again because onCreateView hid it, then popBackStack
                    // returns to the fragment underneath.
                    AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
                    ActionBar actionBar = mainActivity.getSupportActionBar();
                    actionBar.show();

                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    manager.popBackStack();


                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showCancelConfirmDialog();

            }
        });

        // Sends the vote only when every question has one selection. Because a question's entry is
        // replaced in place, the number of selections equals the number of distinct questions
        // answered.
        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset on every tap so repeated taps do not add to the previous text.
                selectedOptionsCsv = "";

                // validation
                // compare questionsArray length & selected options
                if(questionsArray == null || questionsArray.length() != selectedOptionIds.size()) {

                    // For example, 3 questions with 2 selections shows the error and sends
                    // nothing.
                    errorView.setVisibility(View.VISIBLE);

                } else {

                    // vote
                    errorView.setVisibility(View.INVISIBLE);
                    // With equal counts, this is false only for a poll with zero questions, in
                    // which case nothing is sent.
                    if(selectedOptionIds.size() > 0) {

                        // Joins the ids with commas and no comma after the last one, for example
                        // ["12","15","20"] gives "12,15,20". The order is the order of
                        // selectedOptionIds, not question order.
                        for (int i = 0; i < selectedOptionIds.size(); i++) {

                            String id = selectedOptionIds.get(i);
                            if (i == selectedOptionIds.size() - 1) {
                                selectedOptionsCsv = selectedOptionsCsv + id;
                            } else {
                                selectedOptionsCsv = selectedOptionsCsv + id + ",";
                            }
                        }

                        // Network checks happen in submitVote before VotePollingTask starts.
                        submitVote(selectedOptionsCsv);

                    }

                }

                Log.d(logTag, "Selected Option Id: " + selectedOptionsCsv);

            }
        });

    }

    /**
     * Called directly by the expiry field's click listener with id 1. Id 1 builds a date picker,
     * id 2 a 12-hour time picker, and any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 1:

                try {

                    // get current date
                    Calendar cal = Calendar.getInstance();
                    int yearCal = cal.get(Calendar.YEAR);
                    int monthCal = cal.get(Calendar.MONTH);
                    // Adding 3 can go past the end of the month. Calendar.set is lenient by
                    // default and rolls the date forward, so day 33 of January (month 0) becomes 2
                    // February.
                    int dayCal = cal.get(Calendar.DATE) + 3;   // earliest selectable day is three days from today

                    DatePickerDialog datePickerDialog =  new DatePickerDialog(getActivity(), dateSetListener, yearCal, monthCal, dayCal);
                    DatePicker dp = datePickerDialog.getDatePicker();

                    // disable past date
                    cal.set(yearCal, monthCal, dayCal);
                    // The minimum is the current time-of-day on the date three days ahead, so
                    // today and the next two days cannot be picked.
                    dp.setMinDate(cal.getTimeInMillis());

                    // latest selectable date is three months ahead
                    Calendar maxDateCal = Calendar.getInstance();
                    // Month plus 3 rolls over the year in the same lenient way, for example
                    // November (10) + 3 = 13 becomes February of the next year.
                    maxDateCal.set(yearCal, monthCal + 3, dayCal);
                    dp.setMaxDate(maxDateCal.getTimeInMillis());

                    return datePickerDialog;

                } catch (Exception e) {

                }
                // Reached only when building the bounded picker throws; this picker opens at
                // defaultYear, defaultMonth and defaultDay with no limits.
                return new DatePickerDialog(getActivity(), dateSetListener, defaultYear, defaultMonth, defaultDay);

            case 2:

                // The false argument selects the 12-hour display; timeSetListener turns the chosen
                // hour into an AM/PM suffix.
                return new TimePickerDialog(getActivity(), timeSetListener, selectedHour, selectedMinute,
                        false);

        }
        return null;

    }

    /**
     * Draws one row per question map with options A and B always shown and C to E only when
     * present. In vote status, a tap on an option records it for that question.
     */
    public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.ViewHolder> {

        /**
         * Replaced in the constructor by the list passed in.
         */
        private ArrayList<HashMap<String, Object>> questions = new ArrayList<>();

        /**
         * optionXView is the circle that is highlighted, answerXView shows the option text, and
         * optionXLayout is the tappable row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView questionNumView, questionTitleView, optionAView, optionBView, optionCView, optionDView, optionEView,
                    answerAView, answerBView, answerCView, answerDView, answerEView;
            LinearLayout optionALayout, optionBLayout, optionCLayout, optionDLayout, optionELayout;

            public ViewHolder(View itemView) {
                super(itemView);

                questionNumView = (TextView) itemView.findViewById(R.id.tv_ques_num);
                questionTitleView = (TextView) itemView.findViewById(R.id.tv_ques_title);
                optionAView = (TextView) itemView.findViewById(R.id.tv_ques_option_a);
                optionBView = (TextView) itemView.findViewById(R.id.tv_ques_option_b);
                optionCView = (TextView) itemView.findViewById(R.id.tv_ques_option_c);
                optionDView = (TextView) itemView.findViewById(R.id.tv_ques_option_d);
                optionEView = (TextView) itemView.findViewById(R.id.tv_ques_option_e);
                answerAView = (TextView) itemView.findViewById(R.id.tv_ques_option_ans_a);
                answerBView = (TextView) itemView.findViewById(R.id.tv_ques_option_ans_b);
                answerCView = (TextView) itemView.findViewById(R.id.tv_ques_option_ans_c);
                answerDView = (TextView) itemView.findViewById(R.id.tv_ques_option_ans_d);
                answerEView = (TextView) itemView.findViewById(R.id.tv_ques_option_ans_e);
                optionALayout = (LinearLayout) itemView.findViewById(R.id.ll_ques_option_a);
                optionBLayout = (LinearLayout) itemView.findViewById(R.id.ll_ques_option_b);
                optionCLayout = (LinearLayout) itemView.findViewById(R.id.ll_ques_option_c);
                optionDLayout = (LinearLayout) itemView.findViewById(R.id.ll_ques_option_d);
                optionELayout = (LinearLayout) itemView.findViewById(R.id.ll_ques_option_e);

            }

        }

        /**
         * Keeps the caller's list reference, so clearing and refilling questionList in
         * GetPollingTask also changes what this adapter reads.
         */
        public QuestionAdapter(ArrayList<HashMap<String, Object>> questions) {

            this.questions = questions;

        }

        @Override
        public QuestionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated against the parent without attaching, so RecyclerView adds it itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_poll_detail_single_question, parent, false);
            return new ViewHolder(view);

        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // Each map was built as simpleQuesMap in GetPollingTask.
            HashMap<String, Object> data = questions.get(position);
            Log.d(logTag, "data " + position + ": "  + data.toString());

            String questionNum = (String) data.get("questionNum");
            String question = (String) data.get("question");
            // In voted status this is the selectedOptionId from the server; otherwise it is the
            // raw "answer" text.
            final String answer = (String) data.get("answer");
            // A and B are read without containsKey, so every question is treated as having at
            // least those two options.
            String optionA = (String) data.get("optionAnswerA");
            String optionB = (String) data.get("optionAnswerB");
            final String optionIdA = (String) data.get("optionIdA");
            final String optionIdB = (String) data.get("optionIdB");

            // Final so the click listeners can capture them. A missing C, D or E option becomes
            // "", which no recorded id matches.
            final String optionC, optionIdC, optionD, optionIdD, optionE, optionIdE;


            if(data.containsKey("optionAnswerC")) {

                optionC = (String) data.get("optionAnswerC");
                optionIdC = (String) data.get("optionIdC");

            } else {

                optionC = "";
                optionIdC = "";

            }

            if(data.containsKey("optionAnswerD")) {

                optionD = (String) data.get("optionAnswerD");
                optionIdD = (String) data.get("optionIdD");

            } else {

                optionD = "";
                optionIdD = "";

            }

            if(data.containsKey("optionAnswerE")) {

                optionE = (String) data.get("optionAnswerE");
                optionIdE = (String) data.get("optionIdE");

            } else {

                optionE = "";
                optionIdE = "";

            }

            // questionNum is 1-based, so the first row shows "1. ".
            holder.questionNumView.setText(questionNum + ". ");
            // Question and option texts go through CommonUtilities.decodeText before display.
            holder.questionTitleView.setText(CommonUtilities.decodeText(question));
            holder.answerAView.setText(CommonUtilities.decodeText(optionA));
            holder.answerBView.setText(CommonUtilities.decodeText(optionB));

            // Hides the whole row when the option is missing, so a recycled holder from a question
            // with five options does not keep showing stale ones.
            if(data.containsKey("optionAnswerC")) {

                holder.optionCLayout.setVisibility(View.VISIBLE);
                holder.answerCView.setText(CommonUtilities.decodeText(optionC));

            } else {

                holder.optionCLayout.setVisibility(View.GONE);

            }

            if(data.containsKey("optionAnswerD")) {

                holder.optionDLayout.setVisibility(View.VISIBLE);
                holder.answerDView.setText(CommonUtilities.decodeText(optionD));

            } else {

                holder.optionDLayout.setVisibility(View.GONE);

            }

            if(data.containsKey("optionAnswerE")) {

                holder.optionELayout.setVisibility(View.VISIBLE);
                holder.answerEView.setText(CommonUtilities.decodeText(optionE));

            } else {

                holder.optionELayout.setVisibility(View.GONE);

            }

            // Only vote status attaches tap handlers. Voted status only highlights the stored
            // answer, and other statuses leave the options untouched.
            if(status.equals(getResources().getString(R.string.txt_vote))) {

                holder.optionALayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Highlights the tapped circle and greys the other four in this row only;
                        // other rows keep their colours.
                        holder.optionAView.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.optionBView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_grey);

                        // check whether an option of this question is already selected
                        if(selectedOptionIds.contains(optionIdA)) {

                            // if a exist, replace it with selected one
                            int index = selectedOptionIds.indexOf(optionIdA);
                            // Finds whichever option of this same question was recorded and puts
                            // the new id at that index, so each question keeps one slot. Example:
                            // ["7","12"] with 12 as this question's B; tapping A (id 11) gives
                            // ["7","11"]. Tapping A again removes and reinserts 11 with no change.
                            selectedOptionIds.remove(optionIdA);
                            selectedOptionIds.add(index, optionIdA);

                        } else if(selectedOptionIds.contains(optionIdB)) {

                            int index = selectedOptionIds.indexOf(optionIdB);
                            selectedOptionIds.remove(optionIdB);
                            selectedOptionIds.add(index, optionIdA);

                        } else if(selectedOptionIds.contains(optionIdC)) {

                            int index = selectedOptionIds.indexOf(optionIdC);
                            selectedOptionIds.remove(optionIdC);
                            selectedOptionIds.add(index, optionIdA);

                        } else if(selectedOptionIds.contains(optionIdD)) {

                            int index = selectedOptionIds.indexOf(optionIdD);
                            selectedOptionIds.remove(optionIdD);
                            selectedOptionIds.add(index, optionIdA);

                        } else if(selectedOptionIds.contains(optionIdE)) {

                            int index = selectedOptionIds.indexOf(optionIdE);
                            selectedOptionIds.remove(optionIdE);
                            selectedOptionIds.add(index, optionIdA);

                        } else {

                            // First answer for this question: it is appended, so the list follows
                            // the order in which questions were first answered.
                            selectedOptionIds.add(optionIdA);

                        }

                    }
                });

                // Same replace-or-append rule as option A, recording optionIdB.
                holder.optionBLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        holder.optionAView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionBView.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_grey);

                        // check whether an option of this question is already selected
                        if(selectedOptionIds.contains(optionIdA)) {

                            // if a exist, replace it with selected one
                            int index = selectedOptionIds.indexOf(optionIdA);
                            selectedOptionIds.remove(optionIdA);
                            selectedOptionIds.add(index, optionIdB);

                        } else if(selectedOptionIds.contains(optionIdB)) {

                            int index = selectedOptionIds.indexOf(optionIdB);
                            selectedOptionIds.remove(optionIdB);
                            // Re-tapping B removes and reinserts the same id, leaving the list
                            // unchanged.
                            selectedOptionIds.add(index, optionIdB);

                        } else if(selectedOptionIds.contains(optionIdC)) {

                            int index = selectedOptionIds.indexOf(optionIdC);
                            selectedOptionIds.remove(optionIdC);
                            selectedOptionIds.add(index, optionIdB);

                        } else if(selectedOptionIds.contains(optionIdD)) {

                            int index = selectedOptionIds.indexOf(optionIdD);
                            selectedOptionIds.remove(optionIdD);
                            selectedOptionIds.add(index, optionIdB);

                        } else if(selectedOptionIds.contains(optionIdE)) {

                            int index = selectedOptionIds.indexOf(optionIdE);
                            selectedOptionIds.remove(optionIdE);
                            selectedOptionIds.add(index, optionIdB);

                        } else {

                            selectedOptionIds.add(optionIdB);

                        }

                    }
                });

                // Same rule for option C; the row is only visible when the question has a C
                // option.
                holder.optionCLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        holder.optionAView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionBView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_grey);

                        // check whether an option of this question is already selected
                        if(selectedOptionIds.contains(optionIdA)) {

                            // if a exist, replace it with selected one
                            int index = selectedOptionIds.indexOf(optionIdA);
                            selectedOptionIds.remove(optionIdA);
                            selectedOptionIds.add(index, optionIdC);

                        } else if(selectedOptionIds.contains(optionIdB)) {

                            int index = selectedOptionIds.indexOf(optionIdB);
                            selectedOptionIds.remove(optionIdB);
                            selectedOptionIds.add(index, optionIdC);

                        } else if(selectedOptionIds.contains(optionIdC)) {

                            int index = selectedOptionIds.indexOf(optionIdC);
                            selectedOptionIds.remove(optionIdC);
                            selectedOptionIds.add(index, optionIdC);

                        } else if(selectedOptionIds.contains(optionIdD)) {

                            int index = selectedOptionIds.indexOf(optionIdD);
                            selectedOptionIds.remove(optionIdD);
                            selectedOptionIds.add(index, optionIdC);

                        } else if(selectedOptionIds.contains(optionIdE)) {

                            int index = selectedOptionIds.indexOf(optionIdE);
                            selectedOptionIds.remove(optionIdE);
                            selectedOptionIds.add(index, optionIdC);

                        } else {

                            selectedOptionIds.add(optionIdC);

                        }

                    }
                });

                // Same rule for option D.
                holder.optionDLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        holder.optionAView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionBView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_green2);
                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_grey);

                        // check whether an option of this question is already selected
                        if(selectedOptionIds.contains(optionIdA)) {

                            // if a exist, replace it with selected one
                            int index = selectedOptionIds.indexOf(optionIdA);
                            selectedOptionIds.remove(optionIdA);
                            selectedOptionIds.add(index, optionIdD);

                        } else if(selectedOptionIds.contains(optionIdB)) {

                            int index = selectedOptionIds.indexOf(optionIdB);
                            selectedOptionIds.remove(optionIdB);
                            selectedOptionIds.add(index, optionIdD);

                        } else if(selectedOptionIds.contains(optionIdC)) {

                            int index = selectedOptionIds.indexOf(optionIdC);
                            selectedOptionIds.remove(optionIdC);
                            selectedOptionIds.add(index, optionIdD);

                        } else if(selectedOptionIds.contains(optionIdD)) {

                            int index = selectedOptionIds.indexOf(optionIdD);
                            selectedOptionIds.remove(optionIdD);
                            selectedOptionIds.add(index, optionIdD);

                        } else if(selectedOptionIds.contains(optionIdE)) {

                            int index = selectedOptionIds.indexOf(optionIdE);
                            selectedOptionIds.remove(optionIdE);
                            selectedOptionIds.add(index, optionIdD);

                        } else {

                            selectedOptionIds.add(optionIdD);

                        }
                    }
                });

                // Same rule for option E.
                holder.optionELayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        holder.optionAView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionBView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionCView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionDView.setBackgroundResource(R.drawable.shape_circle_grey);
                        holder.optionEView.setBackgroundResource(R.drawable.shape_circle_green2);

                        // check whether an option of this question is already selected
                        if(selectedOptionIds.contains(optionIdA)) {

                            // if a exist, replace it with selected one
                            int index = selectedOptionIds.indexOf(optionIdA);
                            selectedOptionIds.remove(optionIdA);
                            selectedOptionIds.add(index, optionIdE);

                        } else if(selectedOptionIds.contains(optionIdB)) {

                            int index = selectedOptionIds.indexOf(optionIdB);
                            selectedOptionIds.remove(optionIdB);
                            selectedOptionIds.add(index, optionIdE);

                        } else if(selectedOptionIds.contains(optionIdC)) {

                            int index = selectedOptionIds.indexOf(optionIdC);
                            selectedOptionIds.remove(optionIdC);
                            selectedOptionIds.add(index, optionIdE);

                        } else if(selectedOptionIds.contains(optionIdD)) {

                            int index = selectedOptionIds.indexOf(optionIdD);
                            selectedOptionIds.remove(optionIdD);
                            selectedOptionIds.add(index, optionIdE);

                        } else if(selectedOptionIds.contains(optionIdE)) {

                            int index = selectedOptionIds.indexOf(optionIdE);
                            selectedOptionIds.remove(optionIdE);
                            selectedOptionIds.add(index, optionIdE);

                        } else {

                            selectedOptionIds.add(optionIdE);

                        }
                    }
                });

            } else if(status.equals(getResources().getString(R.string.txt_voted))) {

                // Compares the stored selectedOptionId with each option id and highlights the
                // first match; if none match, nothing is highlighted.
                if(answer.equals(optionIdA)) {

                    holder.optionAView.setBackgroundResource(R.drawable.shape_circle_green2);

                } else if(answer.equals(optionIdB)) {

                    holder.optionBView.setBackgroundResource(R.drawable.shape_circle_green2);

                } else if(answer.equals(optionIdC)) {

                    holder.optionCView.setBackgroundResource(R.drawable.shape_circle_green2);

                } else if(answer.equals(optionIdD)) {

                    holder.optionDView.setBackgroundResource(R.drawable.shape_circle_green2);

                } else if(answer.equals(optionIdE)) {

                    holder.optionEView.setBackgroundResource(R.drawable.shape_circle_green2);

                }

            }

        }

        @Override
        public int getItemCount() {
            // One row per entry in the shared questionList.
            return questions.size();
        }

    }

    /**
     * Two-level list: groups come from groupList and children from childMap under each group's
     * title. The details group shows expiry, participants and thresholds; the other group shows
     * the title, description and a question list. editMode switches the expiry from text to an
     * editable field.
     */
    public class PollDetailAdapter extends BaseExpandableListAdapter {

        private ArrayList<HashMap<String, Object>> groupData;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childData;
        private Activity activity;
        private LayoutInflater inflater = null;
        /**
         * Set by the edit and cancel icons in the group header and read when child rows are drawn;
         * each new adapter starts with it false.
         */
        private Boolean editMode = false;

        private final int [] emptyState = new int[] {};
        private final int [] expandedState = new int[] { android.R.attr.state_expanded };
        private final int [][] indicatorStates = new int[][] { emptyState, expandedState };

        // child views cached by "group-child" position
        HashMap<String, View> viewCache = new HashMap<>();

        /**
         * The inflater stays null when no activity is given; each getView method wraps its inflate
         * call in a try block.
         */
        public PollDetailAdapter(Activity act, ArrayList<HashMap<String, Object>> parentList, HashMap<String, ArrayList<HashMap<String, Object>>> listTier2){

            groupData = parentList;
            childData = listTier2;
            activity = act;
            if (activity != null) {
                inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d(logTag, "parentlist: " + groupData + " childlist: " + childData);
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            // Finds the children through the group's "groupTitle" value, so a group whose title
            // has no entry in childMap has no child list to read.
            return childData.get(getGroup(groupPosition).get("groupTitle")).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Children are identified by position only; ids are not stable because hasStableIds
            // returns false.
            return childPosition;
        }

        /**
         * Chooses the layout from the group title, reuses the cached view for this group-child
         * position, and fills it from the child map.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ViewHolderTier2 vh2 = null;

            // Cache key such as "0-0" for the first child of the first group.
            String key = groupPosition + "-" + childPosition;
            Log.d(logTag, "group child pos: " + key);

            HashMap<String, Object> child = getChild(groupPosition, childPosition);
            // Only details-group maps (pollingMap) carry these keys; question-group maps do not,
            // so here pollingExpiry is null and the date formatting below is skipped.
            String pollingExpiry = (String) child.get("pollingExpiry");
            String participants = (String) child.get("participants");
            String maximumResponse = (String) child.get("maximumResponse");
            String minimumResponse = (String) child.get("minimumResponse");
            String winPercentage = (String) child.get("winPercentage");

            // Question-group maps (questionGroup) carry the title and description under these
            // keys.
            final String pollTitle = (String) child.get("pollingTittle");
            final String pollDescription = (String) child.get("pollingDesc");
            String formattedExpiry = "";

            Log.d(logTag, "expiry: " + pollingExpiry);

            // Parses the server expiry and writes it back with a comma after the year, uppercased,
            // for example "11 Aug 2016 10:30 PM" becomes "11 AUG 2016, 10:30 PM". The digits stay
            // as they were because the same fields are parsed and printed.
            if(pollingExpiry != null) {

                // turn from "dd MMM yyy hh:ss a" to "dd MMM yyyy, hh:ss a"
                SimpleDateFormat inputSdf = new SimpleDateFormat("dd MMM yyy hh:ss a", Locale.ENGLISH);
                SimpleDateFormat outputSdf  = new SimpleDateFormat("dd MMM yyyy, hh:ss a", Locale.ENGLISH);

                Date parsed = null;

                try {

                    parsed = inputSdf.parse(pollingExpiry);

                } catch (ParseException e) {

                    e.printStackTrace();

                }

                // put into simpledateformat for output
                formattedExpiry = outputSdf.format(parsed).toUpperCase();

                Log.d(logTag, "expiry formatted: " + formattedExpiry);

            }

            // text
            String tier1Title = (String) getGroup(groupPosition).get("groupTitle");
            // The details and settings groups use the list_poll_detail layout; every other group
            // gets the question layout.
            if(tier1Title.equals(getResources().getString(R.string.txt_poll_details)) || tier1Title.equals(getResources().getString(R.string.txt_settings))) {

                // Views are kept per group-child key instead of using the list's convertView, so
                // each position keeps its own inflated view and EditText.
                convertView = viewCache.get(key);

                try {

                    if (convertView == null) {

                        vh2 = new ViewHolderTier2();
                        // Inflated without a parent; the ExpandableListView supplies layout
                        // parameters when it adds the row.
                        convertView = inflater.inflate(R.layout.list_poll_detail, null);

                        vh2.expiryView = (TextView) convertView.findViewById(R.id.tv_poll_expiry);
                        vh2.participantsView = (TextView) convertView.findViewById(R.id.tv_participants);
                        vh2.maximumResponseView = (TextView)convertView.findViewById(R.id.tv_total_no_participant);
                        vh2.minimumResponseView = (TextView)convertView.findViewById(R.id.tv_min_no_participants);
                        vh2.winPercentageView  = (TextView)convertView.findViewById(R.id.tv_min_percentage_win_poll);
                        vh2.expiryTitleView = (TextView) convertView.findViewById(R.id.tv_poll_expiry_title);
                        vh2.expiryLayout = (RelativeLayout) convertView.findViewById(R.id.rl_poll_expiry);
                        vh2.expiryField = (EditText) convertView.findViewById(R.id.edt_expiry_datetime);
                        // Makes this row's field the target for the date and hour pickers and for
                        // the edit confirmation.
                        expiryEditText = vh2.expiryField;
                        convertView.setTag(vh2);
                        // Stored so later redraws of this position return the same view with the
                        // same holder in its tag.
                        viewCache.put(key, convertView);

                    } else {
                        vh2 = (ViewHolderTier2) convertView.getTag();

                    }

                    if(formattedExpiry.contains("am")) {

                        vh2.expiryView.setText(formattedExpiry.replace("am", "AM"));

                    } else if(formattedExpiry.contains("pm")) {

                        vh2.expiryView.setText(formattedExpiry.replace("pm", "PM"));

                    } else {

                        vh2.expiryView.setText(formattedExpiry);

                    }

                    // Participants is the joined role text, for example "Administrator and
                    // Resident".
                    vh2.participantsView.setText(participants);
                    vh2.maximumResponseView.setText(maximumResponse);
                    vh2.minimumResponseView.setText(minimumResponse);
                    // A percentage of "60" is shown as "60%".
                    vh2.winPercentageView.setText(winPercentage + "%");

                    // In edit mode the read-only expiry is hidden and the EditText row is shown,
                    // prefilled in "dd MMM yyyy, h a" form. That form is the one the confirm
                    // dialog and applySelectedHour parse.
                    if(editMode) {

                        vh2.expiryTitleView.setTextColor(Color.parseColor("#999999"));
                        vh2.expiryView.setVisibility(View.GONE);
                        vh2.expiryLayout.setVisibility(View.VISIBLE);
                        if(formattedExpiry.contains("am")) {
                            setFormattedExpiry(formattedExpiry.replace("am", "AM"), vh2.expiryField);
                        } else if(formattedExpiry.contains("pm")){
                            setFormattedExpiry(formattedExpiry.replace("pm", "PM"), vh2.expiryField);
                        } else {
                            setFormattedExpiry(formattedExpiry, vh2.expiryField);
                        }

                    } else {

                        // Outside edit mode the title takes the normal text colour and only the
                        // read-only expiry text shows.
                        vh2.expiryTitleView.setTextColor(getResources().getColor(R.color.common_text_color));
                        vh2.expiryLayout.setVisibility(View.GONE);
                        vh2.expiryView.setVisibility(View.VISIBLE);

                    }

                    // Attached on every bind; a tap opens the bounded date picker, whose listener
                    // then opens the hour picker.
                    vh2.expiryField.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Log.d(logTag, "edt clicked");
                            onCreateDialog(1).show();

                        }
                    });

                } catch (Exception e) {

                    e.printStackTrace();

                }

            } else {

                // Question-layout rows are cached per position in the same way.
                convertView = viewCache.get(key);

                try {

                    if (convertView == null) {

                        vh2 = new ViewHolderTier2();
                        convertView = inflater.inflate(R.layout.list_poll_detail_question, null);

                        vh2.titleView = (TextView) convertView.findViewById(R.id.tv_poll_title);
                        vh2.descriptionView = (TextView) convertView.findViewById(R.id.tv_poll_description);
                        vh2.questionsView = (RecyclerView) convertView.findViewById(R.id.rv_question);

                        convertView.setTag(vh2);
                        viewCache.put(key, convertView);

                    } else {
                        vh2 = (ViewHolderTier2) convertView.getTag();

                    }

                    // In result status the title and description appear in the fragment's header
                    // (filled in onPostExecute), so they are hidden here.
                    if(status.equals(getResources().getString(R.string.txt_result))) {

                        vh2.titleView.setVisibility(View.GONE);
                        vh2.descriptionView.setVisibility(View.GONE);

                    } else {

                        // StringEscapeUtils.unescapeJava turns escape sequences such as a
                        // backslash followed by n into the real characters before display.
                        vh2.titleView.setText(org.apache.commons.lang.StringEscapeUtils.unescapeJava(pollTitle));
                        vh2.descriptionView.setText(org.apache.commons.lang.StringEscapeUtils.unescapeJava(pollDescription));

                    }

                    // Turned off so the inner RecyclerView does not take scroll gestures from the
                    // outer list.
                    vh2.questionsView.setNestedScrollingEnabled(false);

                    // add recycler
                    layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                    // Each bind gets a new vertical LinearLayoutManager stored in the shared
                    // field.
                    vh2.questionsView.setLayoutManager(layoutManager);

                    // A new adapter over the shared questionList is attached on every bind, so the
                    // rows always reflect the latest load.
                    questionAdapter = new QuestionAdapter(questionList);
                    questionAdapter.notifyDataSetChanged();
                    vh2.questionsView.setAdapter(questionAdapter);

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

            // May be null if inflation threw inside the try block above.
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            // Uses the same title lookup as getChild.
            return childData.get(getGroup(groupPosition).get("groupTitle")).size();

        }

        @Override
        public HashMap<String, Object> getGroup(int i) {

            return groupData.get(i);
        }

        @Override
        public int getGroupCount() {

            return groupData.size();
        }

        @Override
        public long getGroupId(int groupPosition) {

            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            final HashMap<String, Object> group = getGroup(groupPosition);
            getChildrenCount(groupPosition);

            ViewHolderTier1 vh1 = null;

            try {

                // Headers are recycled through convertView with the holder kept in the tag, unlike
                // child rows, which use viewCache.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.list_poll_detail_title, null);

                    vh1 = new ViewHolderTier1();
                    vh1.groupLayout = (LinearLayout) convertView.findViewById(R.id.ll_group) ;
                    vh1.titleView = (TextView) convertView.findViewById(R.id.tv_parent_title);
                    vh1.editView = (ImageView) convertView.findViewById(R.id.iv_edit);
                    vh1.confirmEditView = (ImageView) convertView.findViewById(R.id.iv_tick_edit);
                    vh1.cancelEditView = (ImageView) convertView.findViewById(R.id.iv_cancel_edit);
                    vh1.horizontalIndicatorView = (ImageView) convertView.findViewById(R.id.iv_indicator_horz);
                    vh1.verticalIndicatorView = (ImageView) convertView.findViewById(R.id.iv_indicator_vert);

                    convertView.setTag(vh1);

                } else {

                    vh1 = (ViewHolderTier1) convertView.getTag();

                }

                // Expanded groups show the vertical indicator and hide the horizontal one; for the
                // details group in edit mode both are hidden.
                if (isExpanded) {

                    vh1.titleView.setTextColor(Color.parseColor("#757575"));

                    if (group.get("groupTitle").equals(getResources().getString(R.string.txt_poll_details))) {

                        // Each time the details group is drawn expanded, the recorded vote
                        // selections are emptied, so the options must be picked again.
                        selectedOptionIds.clear();
                        Log.d(logTag, "edit mode1: " + editMode);
                        if (editMode) {

                            vh1.verticalIndicatorView.setVisibility(View.GONE);

                        } else {

                            vh1.verticalIndicatorView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        vh1.verticalIndicatorView.setVisibility(View.VISIBLE);

                    }

                    vh1.horizontalIndicatorView.setVisibility(View.GONE);

                } else {

                    vh1.titleView.setTextColor(Color.parseColor("#757575"));

                    // A collapsed details group shows the horizontal indicator, or no indicator in
                    // edit mode.
                    if (group.get("groupTitle").equals(getResources().getString(R.string.txt_poll_details))) {

                        Log.d(logTag, "edit mode0: " + editMode);
                        if (editMode) {

                            vh1.verticalIndicatorView.setVisibility(View.GONE);
                            vh1.horizontalIndicatorView.setVisibility(View.GONE);

                        } else {

                            vh1.verticalIndicatorView.setVisibility(View.GONE);
                            vh1.horizontalIndicatorView.setVisibility(View.VISIBLE);

                        }

                    } else {

                        // Drawing any collapsed group other than details also empties the recorded
                        // selections.
                        selectedOptionIds.clear();
                        vh1.verticalIndicatorView.setVisibility(View.GONE);
                        vh1.horizontalIndicatorView.setVisibility(View.VISIBLE);

                    }

                }

                // show the edit icon in poll details for the creator
                if (group.get("groupTitle").equals(getResources().getString(R.string.txt_poll_details))) {

                    // if groupTitle == poll details && id == creator, show edit pencil icon

                    if(!status.equals(getResources().getString(R.string.txt_result))) {

                        // The pencil appears only on the details group, only when status is not
                        // result, only when the logged-in user id equals creatorId from the
                        // response, and only outside edit mode.
                        if (userId.equals(creatorId)) {

                            if (!editMode) {

                                vh1.editView.setVisibility(View.VISIBLE);

                            }

                        }

                    }

                }

                // Final copy so the listeners below can change this header's icons.
                final ViewHolderTier1 holder = vh1;
                vh1.editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Enters edit mode and redraws the children by collapsing index 1 and
                        // expanding index 0, which assumes details is group 0 and the questions
                        // group is 1.
                        editMode = true;
                        pollListView.collapseGroup(1);
                        pollListView.expandGroup(0);

                        holder.verticalIndicatorView.setVisibility(View.GONE);
                        holder.horizontalIndicatorView.setVisibility(View.GONE);
                        holder.editView.setVisibility(View.GONE);
                        holder.confirmEditView.setVisibility(View.VISIBLE);
                        holder.cancelEditView.setVisibility(View.VISIBLE);

                    }
                });

                vh1.confirmEditView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The confirm icon opens a dialog; the edit is sent only if the user
                        // accepts there.
                        showEditConfirmDialog();

                    }
                });

                vh1.cancelEditView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Leaves edit mode and reverses the swap, showing the questions group
                        // again and restoring the pencil.
                        editMode = false;
                        pollListView.collapseGroup(0);
                        pollListView.expandGroup(1);

                        holder.verticalIndicatorView.setVisibility(View.VISIBLE);
                        holder.cancelEditView.setVisibility(View.GONE);
                        holder.confirmEditView.setVisibility(View.GONE);
                        holder.editView.setVisibility(View.VISIBLE);

                    }
                });

                // The header text is the same title string used as the childMap key.
                vh1.titleView.setText((String) group.get("groupTitle"));

            } catch (Exception e) {

            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {

            // Ids are plain positions, so they change whenever the lists are rebuilt.
            return false;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {

            return true;

        }

        /**
         * Holds the header views; the indicators and the three edit icons are switched on and off
         * in getGroupView.
         */
        private class  ViewHolderTier1 {

            // layouts
            private LinearLayout groupLayout;

            // textview
            private TextView titleView;

            // imageview
            private ImageView editView, confirmEditView, cancelEditView, verticalIndicatorView, horizontalIndicatorView;

        }

        /**
         * One holder type serves both child layouts; only the fields that belong to the inflated
         * layout are assigned, and the rest stay null.
         */
        private class ViewHolderTier2
        {

            private TextView expiryView, participantsView, maximumResponseView, minimumResponseView, winPercentageView, expiryTitleView;
            private RelativeLayout expiryLayout;
            private EditText expiryField;
            private TextView titleView, descriptionView;
            private RecyclerView questionsView;

        }

    }

    /**
     * Fetches one poll and, on the background thread, rebuilds every list the adapter reads;
     * onPostExecute then builds the adapter. The result is the parsed success flag.
     */
    private class  GetPollingTask extends AsyncTask<Void, Void, Boolean> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String pollingId;

        GetPollingTask(String eAction, String eToken, String epollingId) {

            this.action = eAction;
            this.token = eToken;
            this.pollingId = epollingId;

        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Uses the fragment-wide requestParams; put replaces any earlier value stored under
            // the same key.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);

            // Blocking call made from doInBackground; the returned map must contain "success" and
            // "error", and "data" as well on success.
            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean gives true only for the text "true", ignoring case; anything
            // else counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            // reset data from a previous load
            groupList.clear();
            childMap.clear();
            pollDetails.clear();
            questionMaps.clear();
            optionList.clear();
            roleNames.clear();
            questionGroups.clear();
            participantsText = "";
            questionList.clear();

            // The lists are already empty at this point, so a failed response leaves them empty.
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if(success) {

                try {

                    if (action.equals(getPollingAction)){

                        // "data" is a JSON array of polls; the scalar fields keep the values of
                        // the last poll in the array.
                        pollsArray = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < pollsArray.length(); i++) {

                            JSONObject pollObj = pollsArray.getJSONObject(i);

                            // getString throws JSONException for a missing key, which jumps to the
                            // catch below and leaves the lists only partly built.
                            pollId = pollObj.getString("pollingId");
                            pollingTitle = pollObj.getString("pollingTittle");
                            pollingDescription = pollObj.getString("pollingDesc");

                            minimumResponse = pollObj.getString("minimumResponse");
                            totalResponse = pollObj.getString("totalResponse");
                            winPercentage = pollObj.getString("winPercentage");
                            pollingStatus = pollObj.getString("pollingStatus");
                            expiryDays = pollObj.getString("expiryDays");
                            modifiedTime = pollObj.getString("modifiedtime");
                            canVote =  pollObj.getString("canVote");
                            voted =  pollObj.getString("voted");
                            creatorId = pollObj.getString("creatorId");
                            creatorName = pollObj.getString("canVote");
                            pollingExpiry = pollObj.getString("pollingExpiry");

                            hasAdmin = pollObj.getString("hasAdmin");
                            hasCommittee = pollObj.getString("hasCommittee");
                            hasResidentOwner = pollObj.getString("hasResidentOwner");
                            hasResident = pollObj.getString("hasResident");
                            maximumResponse = pollObj.getString("maximunResponse");

                            // build the participants text from the allowed roles
                            if (hasAdmin.equalsIgnoreCase("Y")) {

                                // Roles are collected in a fixed order (administrator, committee
                                // member, unit owner, resident), each added when its flag equals
                                // "Y" in any case.
                                String adminText = getResources().getString(R.string.txt_administrator);
                                roleNames.add(adminText);

                            }

                            if (hasCommittee.equalsIgnoreCase("Y")) {

                                String committeeText = getResources().getString(R.string.txt_committee_member);
                                roleNames.add(committeeText);

                            }

                            if (hasResidentOwner.equalsIgnoreCase("Y")) {

                                String ownerText = getResources().getString(R.string.txt_role_unit_owner);
                                roleNames.add(ownerText);

                            }

                            if (hasResident.equalsIgnoreCase("Y")) {

                                String residentText = getResources().getString(R.string.txt_role_resident);
                                roleNames.add(residentText);

                            }

                            // Joins roles as "A, B and C": for three roles, x=0 adds "A, ", x=1
                            // (size-2) adds "B and ", x=2 adds "C". A single role gives just its
                            // name, and two give "A and B".
                            if (roleNames.size() > 0) {

                                for (int x = 0; x < roleNames.size(); x++) {

                                    String roleName = roleNames.get(x);
                                    if (roleNames.size() > 1) {

                                        if (x == roleNames.size() - 2) {   // evaluates last but one

                                            participantsText = participantsText + roleName + " " + getResources().getString(R.string.txt_and) + " ";

                                        } else if (x == roleNames.size() - 1) {

                                            participantsText = participantsText + roleName;

                                        } else {

                                            participantsText = participantsText + roleName + ", ";

                                        }

                                    } else {

                                        participantsText = roleName;

                                    }

                                }

                            }

                            // Becomes the one child row of the details group; getChildView reads
                            // pollingExpiry, participants and the threshold keys from it.
                            HashMap<String, Object> pollingMap = new HashMap<>();
                            pollingMap.put("pollingId", pollId);
                            pollingMap.put("pollingTittle", pollingTitle);
                            pollingMap.put("pollingDesc", pollingDescription);
                            pollingMap.put("minimumResponse", minimumResponse);
                            pollingMap.put("totalResponse", totalResponse);
                            pollingMap.put("winPercentage", winPercentage);
                            pollingMap.put("pollingStatus", pollingStatus);
                            pollingMap.put("expiryDays", expiryDays);
                            pollingMap.put("modifiedtime", modifiedTime);
                            pollingMap.put("canVote", canVote);
                            pollingMap.put("voted", voted);
                            pollingMap.put("creatorId", creatorId);
                            pollingMap.put("creatorName", creatorName);
                            pollingMap.put("pollingExpiry", pollingExpiry);
                            pollingMap.put("participants", participantsText);
                            pollingMap.put("maximumResponse", maximumResponse);

                            // put into questions arraylist
                            questionsArray = new JSONArray(pollObj.get("Questions").toString());
                            // questionsArray is also what the vote button measures, so its length
                            // is the number of selections required.
                            for (int y = 0; y < questionsArray.length(); y++) {

                                JSONObject quesObj = questionsArray.getJSONObject(y);

                                question = quesObj.getString("question");
                                // In voted status the answer is an object and only its
                                // selectedOptionId is kept; otherwise the field is read as plain
                                // text.
                                if(status.equals(getResources().getString(R.string.txt_voted))) {   // if voted, the answer is an object

                                    answer = quesObj.getJSONObject("answer").getString("selectedOptionId");

                                } else {

                                    answer = quesObj.getString("answer");

                                }

                                // Nested form of a question whose option list goes under
                                // "OptionList"; it is collected in questionMaps.
                                HashMap<String, Object> questionMap = new HashMap<>();
                                questionMap.put("question", question);
                                questionMap.put("answer", answer);

                                if(status.equals(getResources().getString(R.string.txt_voted))) {   // if voted, the answer is an object

                                    answerValue = quesObj.getJSONObject("answer").getString("selectedOptionId");

                                } else {

                                    answerValue = quesObj.getString("answer");

                                }
                                questionText = quesObj.getString("question");
                                // Question numbers are 1-based positions in the array, for example
                                // the third question is "3".
                                questionNumber = String.valueOf(y + 1);

                                // Flat form read by QuestionAdapter: question, number, answer and
                                // totalResponse, plus lettered option keys added below.
                                HashMap<String, Object> simpleQuesMap = new HashMap<>();
                                simpleQuesMap.put("question", questionText);
                                simpleQuesMap.put("questionNum", questionNumber);
                                simpleQuesMap.put("answer", answerValue);
                                simpleQuesMap.put("totalResponse", totalResponse);

                                JSONArray optionArray = new JSONArray(quesObj.get("Options").toString());

                                // A new list for each question, so every questionMap keeps its own
                                // options.
                                optionList = new ArrayList<>();
                                for (int z = 0; z < optionArray.length(); z++) {

                                    // get options
                                    JSONObject optionObj = optionArray.getJSONObject(z);

                                    optionId = optionObj.getString("optionId");
                                    optionText = optionObj.getString("option");
                                    optionAnswer = optionObj.getString("optionAnswer");
                                    optionResponse = optionObj.getString("optionResponse");
                                    responsePercentage = optionObj.getString("responsePercentage");

                                    // add options into hashmap
                                    HashMap<String, Object> optionMap = new HashMap<>();
                                    optionMap.put("optionId", optionId);
                                    optionMap.put("option", optionText);
                                    optionMap.put("optionAnswer", optionAnswer);
                                    optionMap.put("optionResponse", optionResponse);
                                    optionMap.put("responsePercentage", responsePercentage);

                                    optionList.add(optionMap);

                                    // The option letter picks the key suffix, for example option
                                    // "C" with id "42" stores optionIdC = "42". Letters other than
                                    // A to E, in any case, are kept in optionList but get no keys
                                    // here, so QuestionAdapter does not show them.
                                    optionIdValue = optionObj.getString("optionId");
                                    optionLetter= optionObj.getString("option");
                                    optionAnswerValue = optionObj.getString("optionAnswer");
                                    optionResponseValue = optionObj.getString("optionResponse");
                                    optionPercentage = optionObj.getString("responsePercentage");

                                    // put each option in different keys of the simpleQuesMap
                                    if(optionLetter.equalsIgnoreCase("A")) {

                                        simpleQuesMap.put("optionA", optionLetter);
                                        simpleQuesMap.put("optionIdA", optionIdValue);
                                        simpleQuesMap.put("optionAnswerA", optionAnswerValue);
                                        simpleQuesMap.put("optionResponseA", optionResponseValue);
                                        simpleQuesMap.put("responsePercentageA", optionPercentage);

                                    } else if(optionLetter.equalsIgnoreCase("B")) {

                                        simpleQuesMap.put("optionB", optionLetter);
                                        simpleQuesMap.put("optionIdB", optionIdValue);
                                        simpleQuesMap.put("optionAnswerB", optionAnswerValue);
                                        simpleQuesMap.put("optionResponseB", optionResponseValue);
                                        simpleQuesMap.put("responsePercentageB", optionPercentage);

                                    } else if(optionLetter.equalsIgnoreCase("C")) {

                                        simpleQuesMap.put("optionC", optionLetter);
                                        simpleQuesMap.put("optionIdC", optionIdValue);
                                        simpleQuesMap.put("optionAnswerC", optionAnswerValue);
                                        simpleQuesMap.put("optionResponseC", optionResponseValue);
                                        simpleQuesMap.put("responsePercentageC", optionPercentage);

                                    } else if(optionLetter.equalsIgnoreCase("D")) {

                                        simpleQuesMap.put("optionD", optionLetter);
                                        simpleQuesMap.put("optionIdD", optionIdValue);
                                        simpleQuesMap.put("optionAnswerD", optionAnswerValue);
                                        simpleQuesMap.put("optionResponseD", optionResponseValue);
                                        simpleQuesMap.put("responsePercentageD", optionPercentage);

                                    } else if(optionLetter.equalsIgnoreCase("E")) {

                                        simpleQuesMap.put("optionE", optionLetter);
                                        simpleQuesMap.put("optionIdE", optionIdValue);
                                        simpleQuesMap.put("optionAnswerE", optionAnswerValue);
                                        simpleQuesMap.put("optionResponseE", optionResponseValue);
                                        simpleQuesMap.put("responsePercentageE", optionPercentage);

                                    }

                                }

                                // (1) add ques data into arraylist of questionlist, while looping
                                questionList.add(simpleQuesMap);

                                // (2) add option array into questionMap
                                questionMap.put("OptionList", optionList);

                                // (3) add questionMap into list
                                questionMaps.add(questionMap);

                            }

                            // By now each question has been added to questionList and
                            // questionMaps.
                            Log.d(logTag, "elv Ques List: " + questionList.toString());

                            // (3) add questionMaps into another hashmap
                            HashMap<String, Object> questionGroup = new HashMap<>();
                            // Becomes the one child row of the questions group, giving that row
                            // its title and description.
                            questionGroup.put("pollingTittle", pollingTitle);
                            questionGroup.put("pollingDesc", pollingDescription);
                            questionGroup.put("questionList", questionMaps);

                            questionGroups.add(questionGroup);

                            // (4) add hashmap into another arraylist
                            pollDetails.add(pollingMap);

                        }

                        // prepare to put into third-tier arraylist
                        HashMap<String, Object> detailsTier2 = new HashMap<>();

                        // pass hashmap into the last arraylist & has to put different name for each tier 2
                        String detailsTitle;
                        if(status.equals(getResources().getString(R.string.txt_result))) {

                            detailsTitle = getResources().getString(R.string.txt_poll_details);

                        } else {

                            detailsTitle = getResources().getString(R.string.txt_poll_details);

                        }

                        // This title is both the header text and the childMap key for the poll
                        // details rows.
                        detailsTier2.put("groupTitle", detailsTitle);

                        // from the residence home or user menu, the details group is shown only for results
                        if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") ||
                                fragmentFromRoot.equalsIgnoreCase("MoreUserMenuFragment")) {

                            // if result only display poll details
                            if (status.equals(getResources().getString(R.string.txt_result))) {

                                // From these two entry points the details group exists only in
                                // result status; otherwise the questions group is group 0, which
                                // decides the expandGroup index in onPostExecute.
                                groupList.add(detailsTier2);

                            }

                        } else {

                            // otherwise always show the details group
                            groupList.add(detailsTier2);

                        }

                        HashMap<String, Object> questionsTier2 = new HashMap<>();
                        String questionsTitle = "";
                        // The second group is titled txt_question for view, vote and result, and
                        // txt_overview for voted; any other status leaves the title, and its
                        // childMap key, as "".
                        if (status.equals(getResources().getString(R.string.txt_view)) ||
                                status.equals(getResources().getString(R.string.txt_vote)) || status.equals(getResources().getString(R.string.txt_result))) {

                            questionsTitle = getResources().getString(R.string.txt_question);
                            questionsTier2.put("groupTitle", questionsTitle);

                        } else if (status.equals(getResources().getString(R.string.txt_voted))) {

                            // overview
                            questionsTitle = getResources().getString(R.string.txt_overview);
                            questionsTier2.put("groupTitle", questionsTitle);

                        }

                        // Always added, so groupList ends with one or two groups.
                        groupList.add(questionsTier2);

                        // put each hashmap into arraylist
                        // arraylist consists of arraylist which is stored in hashmap

                        if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") ||
                                fragmentFromRoot.equalsIgnoreCase("MoreUserMenuFragment")) {

                            if (status.equals(getResources().getString(R.string.txt_result))) {

                                // Registered under the same condition that added the details
                                // header, keeping headers and childMap keys matched.
                                childMap.put(detailsTitle, pollDetails);

                            }

                        } else {

                            childMap.put(detailsTitle, pollDetails);

                        }

                        // The question group's rows are stored under the same title its header
                        // carries.
                        childMap.put(questionsTitle, questionGroups);

                        Log.d(logTag, "poll details: " + pollDetails.toString());
                        Log.d(logTag, "poll questions: " + questionMaps.toString());
                        Log.d(logTag, "listTier1: " + groupList.toString());
                        Log.d(logTag, "listTier2: " + childMap.toString());

                    }

                } catch (JSONException e) {

                    // A JSON failure is only logged; the method still returns the success flag
                    // from the response, so onPostExecute builds an adapter over whatever was
                    // parsed.
                    e.printStackTrace();
                    Log.d(logTag, "Fail to catch json data. ");

                }

            } else {

                Log.e(logTag, "Couldn't get any data from the url");

            }

            return success;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The old adapter is detached before its lists are rebuilt in the background;
            // onPostExecute attaches a new one.
            pollListView.setAdapter((ExpandableListAdapter) null);
            // Non-cancelable with a transparent window so only the custom loading layout shows;
            // the content view is set after show().
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // Dismissed before anything else so a failed load does not leave the dialog open.
            progressDialog.dismiss();

            // The fragment may have been detached during the request; getResources and getActivity
            // below need it attached.
            if(isAdded()) {

                if (success) {

                    // Result status fills the header: the cancellation date comes from
                    // modifiedTime inserted into txt_poll_cancelled, then the title and
                    // description.
                    if (status.equals(getResources().getString(R.string.txt_result))) {

                        String month;
                        month = modifiedTime;

                        // Lowercase am or pm is uppercased first, for example "11 Aug 2016 10:30
                        // pm" becomes "11 Aug 2016 10:30 PM" and is then formatted as "11 AUG
                        // 2016, 10:30 PM".
                        if(month.contains("am")) {

                            modifiedTime = modifiedTime.replace("am", "AM");

                        } else if(month.contains("pm")) {

                            modifiedTime = modifiedTime.replace("pm", "PM");

                        }

                        SimpleDateFormat inputSdf = new SimpleDateFormat("dd MMM yyyy hh:ss a", Locale.ENGLISH);
                        SimpleDateFormat outputSdf  = new SimpleDateFormat("dd MMM yyyy, hh:ss a", Locale.ENGLISH);

                        Date parsed = null;

                        try {

                            parsed = inputSdf.parse(modifiedTime);

                        } catch (ParseException e) {

                            e.printStackTrace();

                        }

                        String formattedDate = outputSdf.format(parsed).toUpperCase();
                        // The formatted date replaces the literal "[date]" placeholder in the
                        // string resource.
                        String txtFinal = getResources().getString(R.string.txt_poll_cancelled).replace("[date]", formattedDate);
                        cancelDateView.setText(txtFinal);

                        pollTitleView.setText(pollingTitle);

                        // check does polling has description
                        if(!pollingDescription.isEmpty()) {

                            descriptionView.setText(pollingDescription);

                        } else {

                            // A poll with an empty description hides the description view instead
                            // of showing a blank line.
                            descriptionView.setVisibility(View.GONE);

                        }

                    }

                    try {

                        // Places the group indicator from 40dp to 10dp before the right edge; for
                        // example a 1080px-wide screen at density 3 gives 960 to 1050 px.
                        DisplayMetrics dm = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int width = dm.widthPixels;

                        // setIndicatorBoundsRelative exists only from API 18 (JELLY_BEAN_MR2), so
                        // older devices use the absolute version.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {

                            pollListView.setIndicatorBounds(width - dpToPx(40), width - dpToPx(10));

                        } else {

                            pollListView.setIndicatorBoundsRelative(width - dpToPx(40), width - dpToPx(10));

                        }

                        // A new adapter over the lists that were just rebuilt replaces the one
                        // detached in onPreExecute.
                        detailAdapter = new PollDetailAdapter(getActivity(), groupList, childMap);
                        pollListView.setAdapter(detailAdapter);
                        pollListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                        // from the residence home or user menu, only the questions group exists unless showing results
                        if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") ||
                                fragmentFromRoot.equalsIgnoreCase("MoreUserMenuFragment")) {

                            // The questions group is expanded at whatever index it has: index 0
                            // when the details group was left out, index 1 otherwise.
                            if (status.equals(getResources().getString(R.string.txt_result))) {

                                pollListView.expandGroup(1);

                            } else {

                                pollListView.expandGroup(0);

                            }

                        } else {

                            pollListView.expandGroup(1);

                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                }

            }

        }

    }

    /**
     * Asks the server to cancel the poll and, on success, returns to the poll listing with the
     * back stack cleared.
     */
    private class  CancelPollingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String pollingId;

        CancelPollingTask(String eAction, String eToken, String epollingId) {

            this.action = eAction;
            this.token = eToken;
            this.pollingId = epollingId;

        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);

            response = webService.sendRequest(requestParams);
            // Same success parsing as GetPollingTask; the flag is kept in the field because the
            // task returns Void.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if(!success) {

                Log.e(logTag, "Couldn't get any data from the url");

            }

            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressDialog.dismiss();

            // Clears the back stack first, then shows PollListingFragment with FRAGMENT_FROM
            // "PollDetailFragment" as a new back-stack entry named after fragmentFromRoot.
            if(success){

                // redirect to poll listing
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PollDetailFragment");

                Fragment fragment = new PollListingFragment();
                fragment.setArguments(bundle);

                FragmentManager manager = getActivity().getSupportFragmentManager();
                // Must run before the transaction begins so the new listing sits on an emptied
                // stack.
                popFragmentBackStack();
                FragmentTransaction fragmentTransaction = manager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack(fragmentFromRoot);
                fragmentTransaction.commit();

            }

        }

    }

    /**
     * Sends the comma-separated option ids as iOptionsId and, on success, shows the success
     * dialog.
     */
    private class VotePollingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String pollingId;
        private final String optionIds;

        VotePollingTask(String eAction, String eToken, String ePollingId, String eOptionIds) {

            this.action = eAction;
            this.token = eToken;
            this.pollingId = ePollingId;
            this.optionIds = eOptionIds;

        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);
            requestParams.put("iOptionsId", optionIds);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if(!success) {

                Log.e(logTag, "Couldn't get any data from the url");

            }

            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This task uses the CommonUtilities dialog rather than the fragment's progressDialog,
            // and dismisses it the same way.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            // On failure nothing is shown beyond the log line written in doInBackground.
            if(success){

                // success
                showSuccessDialog();

            }

        }

    }

    /**
     * Sends the new expiry as sExpiryDate in "yyyy-MM-dd H:00:00" form, for example "2016-08-11
     * 15:00:00".
     */
    private class EditPollingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String pollingId;
        private final String expiryDate;

        EditPollingTask(String eAction, String eToken, String ePollingId, String edate){

            this.action = eAction;
            this.token = eToken;
            this.pollingId = ePollingId;
            this.expiryDate = edate;

        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);
            requestParams.put("sExpiryDate", expiryDate);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if(!success) {

                Log.e(logTag, "Couldn't get any data from the url");

            }

            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressDialog.dismiss();

            // fetchPolling rebuilds the lists and creates a new adapter, whose editMode starts
            // false, so the screen leaves edit mode.
            if(success){

                // reload list item
                fetchPolling();

            }

        }

    }

    /**
     * Builds the two-button confirmation from dialog_common_two_button; only the positive button
     * goes on to submitCancel.
     */
    private void showCancelConfirmDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View addView = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(addView);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) addView.findViewById(R.id.layout_root);
        Button negativeBtn = (Button) addView.findViewById(R.id.btn_negative);
        Button positiveBtn = (Button) addView.findViewById(R.id.btn_positive);
        TextView msgTxt = (TextView) addView.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) addView.findViewById(R.id.img_icon);

        // From API 21 the dialog and its buttons get the rounded common_dialog drawables.
        if(Build.VERSION.SDK_INT >= 21) {

            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            negativeBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
            positiveBtn.setBackgroundResource(R.drawable.common_dialog_button_right);

        }

        try{

            negativeBtn.setText(getResources().getString(R.string.txt_action_cancel));
            positiveBtn.setText(getResources().getString(R.string.txt_action_yes));
            msgTxt.setText(getResources().getString(R.string.txt_cancel_poll));
            icon.setImageResource(R.drawable.icon_alert);

        } catch (Exception e){

            Log.e(logTag, "" + e.getMessage());

        }

        // Stored in the shared dialog field so the button listeners can dismiss it; the other
        // dialogs overwrite the same field.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        // if decline button is clicked, close the custom dialog
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // The dialog closes before the network checks, so any connection message appears
                // on its own.
                submitCancel();

            }
        });

    }

    /**
     * Same two-button dialog; on accept it converts the expiry field text to the server format and
     * calls submitEdit.
     */
    private void showEditConfirmDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View addView = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(addView);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) addView.findViewById(R.id.layout_root);
        Button negativeBtn = (Button) addView.findViewById(R.id.btn_negative);
        Button positiveBtn = (Button) addView.findViewById(R.id.btn_positive);
        TextView msgTxt = (TextView) addView.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) addView.findViewById(R.id.img_icon);

        if(Build.VERSION.SDK_INT >= 21) {

            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            negativeBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
            positiveBtn.setBackgroundResource(R.drawable.common_dialog_button_right);

        }

        try{

            negativeBtn.setText(getResources().getString(R.string.txt_action_cancel));
            positiveBtn.setText(getResources().getString(R.string.txt_action_yes));
            msgTxt.setText(getResources().getString(R.string.txt_edit_poll));
            icon.setImageResource(R.drawable.icon_alert);

        } catch (Exception e){

            Log.e(logTag, "" + e.getMessage());

        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        // if decline button is clicked, close the custom dialog
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                // The field must hold "dd MMM yyyy, h a" text, as written by setFormattedExpiry or
                // applySelectedHour.
                expiryText = expiryEditText.getText().toString();   // 11 Aug 2016, 12 AM
                SimpleDateFormat sdfInput = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",  Locale.ENGLISH);
                SimpleDateFormat sdfTime = new SimpleDateFormat("a",  Locale.ENGLISH);
                SimpleDateFormat sdfHour = new SimpleDateFormat("h",  Locale.ENGLISH);

                try {

                    // Example: "11 Aug 2016, 12 AM" gives date 2016-08-11, period AM and hour 12.
                    Date parsed = sdfInput.parse(expiryText);
                    String afterDate = sdfDate.format(parsed);   // 2016-08-11
                    String afterTime = sdfTime.format(parsed);   // AM
                    String afterHour = sdfHour.format(parsed);   // 12
                    afterDate = afterDate.toUpperCase();
                    afterTime = afterTime.toUpperCase();
                    int convertedHour = Integer.parseInt(afterHour);

                    Log.d(logTag, "expiry:" + expiryText + " after parse:" + afterDate + " " + afterTime + " " + convertedHour);

                    // convert to 24-hour clock
                    if (afterTime.equalsIgnoreCase("PM")) {

                        // PM hours add 12 except 12 PM itself: 3 PM becomes 15, 12 PM stays 12.
                        if(convertedHour != 12) {
                            convertedHour = 12 + convertedHour;
                        }

                    } else {

                        // 12 AM becomes hour 0, so "11 Aug 2016, 12 AM" is sent as "2016-08-11
                        // 0:00:00"; the hour is not zero-padded.
                        if(convertedHour == 12) {
                            convertedHour = 0;
                        }

                    }

                    String afteragain = afterDate + " " + convertedHour + ":00:00";
                    Log.d(logTag, "afteragain: " + afteragain);
                    expiryText = afteragain;

                } catch (ParseException e) {

                    // On a parse failure expiryText keeps the raw field text, and that text is
                    // what submitEdit sends.
                    e.printStackTrace();

                }

                submitEdit(expiryText);

            }

        });

    }

    /**
     * Pops back to and including the first entry; with POP_BACK_STACK_INCLUSIVE this removes that
     * entry and every entry above it. An empty stack is left alone.
     */
    private void popFragmentBackStack() {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {

            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }

    }

    /**
     * Starts GetPollingTask only when a network is available and the host answers; otherwise it
     * closes any CommonUtilities progress dialog and shows the matching message.
     */
    private void fetchPolling() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new GetPollingTask(getPollingAction, token, pollingId).execute();
                // Reset once the request has been started.
                CommonUtilities.loggedOutFlag = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            }
        } else {

            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, false);
        }

    }

    /**
     * Same network and host checks as fetchPolling, before starting CancelPollingTask.
     */
    private void submitCancel() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new CancelPollingTask(cancelAction, token, pollingId).execute();
                CommonUtilities.loggedOutFlag = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            }
        } else {

            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, false);
        }

    }

    /**
     * Single-button dialog; OK dismisses it and replaces this screen with the poll listing,
     * passing fragmentFromRoot as FRAGMENT_FROM.
     */
    private void showSuccessDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View addView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(addView);
        builder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) addView.findViewById(R.id.layout_root);
        Button okBtn = (Button) addView.findViewById(R.id.btn_ok);
        TextView msgTxt = (TextView) addView.findViewById(R.id.tv_msg);
        ImageView icon = (ImageView) addView.findViewById(R.id.img_icon);

        if(Build.VERSION.SDK_INT >= 21) {

            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);

        }

        try {

            icon.setImageResource(R.drawable.dialog_icon_thick);
            msgTxt.setText(getResources().getString(R.string.txt_response_success_msg));

        } catch (Exception e) {

            Log.e(logTag, "" + e.getMessage());

        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();

        // close the dialog and return to the poll listing
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // redirect to poll listing
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", fragmentFromRoot);

                Fragment fragment = new PollListingFragment();
                fragment.setArguments(bundle);

                FragmentManager manager = getActivity().getSupportFragmentManager();
                // opened from the residence home
                if(fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {

                    popFragmentBackStack();
                    FragmentTransaction fragmentTransaction = manager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();

                } else {

                    popFragmentBackStack();
                    FragmentTransaction fragmentTransaction = manager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack(fragmentFromRoot);
                    fragmentTransaction.commit();

                }

            }

        });

    }

    /**
     * The parameter is the comma-joined text and hides the field list of the same name inside this
     * method.
     */
    private void submitVote(String selectedOptionIds) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new VotePollingTask(voteAction, token, pollingId, selectedOptionIds).execute();
                CommonUtilities.loggedOutFlag = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            }
        } else {

            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, false);
        }

    }

    /**
     * Re-parses the field's "dd MMM yyyy, h a" text, keeps only the date and appends the picker's
     * hour and the given period. Example: "11 Aug 2016, 12 AM", hour 5 and " PM" give "11 AUG
     * 2016, 5 PM". On a parse failure the field is left unchanged.
     */
    private void applySelectedHour(String period) {

        // 11 Aug 2016, 12 AM
        String expiryTxt = expiryEditText.getText().toString();
        SimpleDateFormat sdfInput = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
        SimpleDateFormat sdfOutput = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

        try {

            Date parsed = sdfInput.parse(expiryTxt);
            String afterDate = sdfOutput.format(parsed).toUpperCase();   // 11 AUG 2016
            // The period argument carries its own leading space, so no space is added between hour
            // and AM/PM.
            expiryEditText.setText(afterDate + ", " + String.valueOf(hourPicker.getValue()) + period);
            Log.d(logTag, "expiry time: " + expiryEditText.getText().toString());

        } catch (ParseException e) {

            e.printStackTrace();

        }

    }

    /**
     * Writes the chosen date with a ", 12 AM" placeholder hour so the text already parses, then
     * opens the hour picker to replace that hour.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;

            // monthOfYear is zero-based, hence the +1. The name returned must parse as an English
            // MMM month for applySelectedHour and the edit confirmation to read the text.
            selectedMonthName = CommonString.getMonthName(selectedMonth + 1);
            // Day 7 becomes "07"; the year has four digits and passes through unchanged.
            String monthTxt = padTwoDigits(selectedDay) + " " + selectedMonthName + " " + padTwoDigits(selectedYear);
            Log.d(logTag, "datepicker: " + monthTxt);

            expiryEditText.setText(monthTxt + ", 12 AM");

            showHourPickerDialog();

        }

    };

    /**
     * Shared between showHourPickerDialog, which creates it, and applySelectedHour, which reads
     * its value.
     */
    private NumberPicker hourPicker;
    /**
     * Custom dialog with a 1 to 12 hour wheel and AM and PM buttons; either button writes the hour
     * into the expiry field and closes the dialog.
     */
    private void showHourPickerDialog() {

        final Dialog selectDialog = new Dialog(getActivity());
        selectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectDialog.setContentView(R.layout.dialog_number_picker);

        TextView amBtn = (TextView) selectDialog.findViewById(R.id.tv_am);
        TextView pmBtn = (TextView) selectDialog.findViewById(R.id.tv_pm);
        hourPicker = (NumberPicker) selectDialog.findViewById(R.id.numberPicker1);
        // Hours run 1 to 12 and wrap, matching the "h a" pattern used to parse the field.
        hourPicker.setMaxValue(12);
        hourPicker.setMinValue(1);
        hourPicker.setWrapSelectorWheel(true);
        hourPicker.setTextSize(getResources().getDimension(R.dimen.common_font_size));
        hourPicker.setDividerColor(getResources().getColor(R.color.common_text_color));
        hourPicker.setTextColor(getResources().getColor(R.color.common_text_color_new));
        hourPicker.setSelectedTextColor(getResources().getColor(R.color.common_text_color));

        amBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                applySelectedHour(" AM");
                selectDialog.dismiss();

            }
        });

        pmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                applySelectedHour(" PM");
                selectDialog.dismiss();

            }
        });

        selectDialog.show();

    }

    /**
     * Converts the 24-hour picker value to 12-hour form: 13 to 23 become 1 to 11 PM, 12 stays 12
     * PM, and 0 to 11 keep their value with AM. The result is appended to the current field text.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay,  int minute) {

            selectedHour = hourOfDay;
            String period;
            if(selectedHour > 12) {

                selectedHour = selectedHour - 12;
                period = " PM";

            } else {

                if(selectedHour == 12) {
                    period = " PM";
                } else {
                    period = " AM";
                }

            }

            String expiryTxt = expiryEditText.getText().toString();   // 11 Aug 2016, 12 AM
            expiryEditText.setText(expiryTxt + " " + selectedHour + period);
            Log.d(logTag, "timepicker: " + selectedHour);

        }

    };

    /**
     * Pads single-digit values with a leading zero: 7 gives "07", and 12 gives "12".
     */
    private static String padTwoDigits(int inputValue) {

        if(inputValue >= 10) {
            return String.valueOf(inputValue);
        } else {
            return "0" + String.valueOf(inputValue);
        }

    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel; for example
     * 40dp at density 2.75 gives 110.5, cast to 110.
     */
    public int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Drops the minutes and leading zero of the hour, so "11 AUG 2016, 10:30 PM" becomes "11 AUG
     * 2016, 10 PM". On a parse failure the field keeps its previous text.
     */
    private void setFormattedExpiry(String expiry, EditText expiryEditText) {
        Log.d(logTag, "Expiry to parse:" + expiry);
        // turn "dd MMM yyyy, hh:mm aaa" into "dd MMM yyyy, h a"
        SimpleDateFormat inputSdf = new SimpleDateFormat("dd MMM yyyy, hh:mm aaa", Locale.ENGLISH);
        SimpleDateFormat outputSdf  = new SimpleDateFormat("dd MMM yyyy, h a", Locale.ENGLISH);
        Date parsed = null;
        try {
            parsed = inputSdf.parse(expiry);
            String formattedDate = outputSdf.format(parsed).toUpperCase();
            expiryEditText.setText(formattedDate);
            Log.d(logTag, "expiry time: " + expiryEditText.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same network and host checks as fetchPolling, before sending the converted expiry with
     * EditPollingTask.
     */
    private void submitEdit(String expiryText) {

        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()) {
                new EditPollingTask(editAction, token, pollingId, expiryText).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), text, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), text, false);
        }
    }
}
