/*
 * Loads one poll by id, builds a radio group for each question, and sends the chosen option ids as
 * one comma-joined string. onCreate reads the session token and the arguments, then onCreateView
 * wires the buttons and starts GetPollingTask. Its onPostExecute fills the title and description
 * and calls showQuestions, which rebuilds optionGroups. The vote button walks optionGroups in
 * order and starts VoteTask, which ends in returnToPolls when the vote succeeds. Both tasks start
 * through runTask, and both skip UI work once the fragment is no longer added.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabEPollingFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voting screen of a shared poll ("pollingId"): one choice per question, sent with doPolling2.
 * After the vote a resident returns to the shared polls (FRAGMENT_FROM "VotingFragment"), the
 * management to the e-Polling tabs.
 */
public class VotingFragment extends Fragment {

    /**
     * Bound in onCreateView, then read by the tasks' onPostExecute and the vote handler.
     */
    private TextView pollTitleView, pollDescView, errorView;
    private LinearLayout questionLayout;
    private Button voteButton;

    /**
     * Server action names, sent as the sAction parameter.
     */
    private String getPollingAction = "getPolling2", voteAction = "doPolling2";
    private String token = "", fragmentFrom = "", userType = "";
    /**
     * Stays 0 when there are no arguments or no "pollingId" key, because the field default and
     * Bundle.getInt's default are both 0.
     */
    private int pollingId;
    /**
     * Holds one group per question, in question order. showQuestions rebuilds it, and its order
     * sets the order of the ids sent with the vote.
     */
    private ArrayList<RadioGroup> optionGroups = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // Read after redirectToLogin, and sent as sToken with both requests.
        token = sessionManager.getUserDetails().get("token");

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            pollingId = bundle.getInt("pollingId");
            // Only its "RESIDENT" prefix matters, checked in returnToPolls.
            userType = bundle.getString("userType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voting, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        ImageButton backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        TextView hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        pollTitleView = (TextView) view.findViewById(R.id.tv_poll_title);
        pollDescView = (TextView) view.findViewById(R.id.tv_poll_description);
        questionLayout = (LinearLayout) view.findViewById(R.id.ll_questions);
        errorView = (TextView) view.findViewById(R.id.tv_error);
        voteButton = (Button) view.findViewById(R.id.btn_vote);

        hostNameView.setText(getResources().getString(R.string.txt_vote));

        // Shows the action bar again, since onCreateView hid it, before popping the top entry.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Every question needs a choice; the option ids go out comma-joined in question order.
        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String optionIds = "";
                for (RadioGroup group : optionGroups) {
                    // getCheckedRadioButtonId returns -1 when nothing is checked, and
                    // findViewById(-1) finds no view, so checked is null.
                    View checked = group.findViewById(group.getCheckedRadioButtonId());
                    if (checked == null) {
                        errorView.setVisibility(View.VISIBLE);
                        // A single unanswered question stops the whole vote with the error shown,
                        // and nothing is sent.
                        return;
                    }
                    // Builds the string from tags, not view ids. For example, checked tags "11",
                    // "24" and "30" give "11,24,30".
                    optionIds += (optionIds.equals("") ? "" : ",") + checked.getTag();
                }
                // Hides the error again once every question has an answer.
                errorView.setVisibility(View.INVISIBLE);
                // Empty only when there are no questions, such as before the poll has loaded, and
                // then no request is made.
                if (!optionIds.equals("")) {
                    runTask(new VoteTask(voteAction, token, pollingId, optionIds));
                }
            }
        });

        // The poll is fetched again each time the view is created, including when returning from
        // the back stack.
        runTask(new GetPollingTask(getPollingAction, token, pollingId));
        return view;
    }

    /**
     * Runs the task only if the network is up and the host answers. Otherwise it closes any
     * progress dialog and shows the matching message. loggedOutFlag is reset only on the path
     * where the task starts.
     */
    private void runTask(AsyncTask<Void, Void, Void> task) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // execute() runs onPreExecute on this thread before it returns, then runs
                // doInBackground on a worker thread.
                task.execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Builds one row per question, each with a radio button per option; the button's tag holds
     * the option id.
     */
    private void showQuestions(JSONArray questions) throws JSONException {
        // Clearing both first keeps optionGroups in step with the rows on screen when the poll is
        // loaded again.
        questionLayout.removeAllViews();
        optionGroups.clear();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            View row = inflater.inflate(R.layout.list_single_voting_question, questionLayout, false);
            TextView questionView = (TextView) row.findViewById(R.id.tv_question);
            RadioGroup optionGroup = (RadioGroup) row.findViewById(R.id.rg_options);
            // Questions are numbered from 1, so the first one shows as "1. " followed by its
            // decoded text.
            questionView.setText((i + 1) + ". " + CommonUtilities.decodeText(question.getString("question")));

            // Re-parses "Options" from its string form, so it works whether the field arrives as a
            // JSON array or as a JSON string.
            JSONArray options = new JSONArray(question.get("Options").toString());
            for (int j = 0; j < options.length(); j++) {
                JSONObject option = options.getJSONObject(j);
                RadioButton optionButton = new RadioButton(getActivity());
                // Each button needs its own id so the RadioGroup can track which one is checked
                // and the vote handler can find it again.
                optionButton.setId(View.generateViewId());
                // The vote sends this tag, not the generated id.
                optionButton.setTag(option.getString("optionId"));
                // Shows the option label, then its decoded answer, as in "A. Yes".
                optionButton.setText(option.getString("option") + ". " + CommonUtilities.decodeText(option.getString("optionAnswer")));
                optionGroup.addView(optionButton);
            }
            optionGroups.add(optionGroup);
            questionLayout.addView(row);
        }
    }

    /**
     * Fetches the poll with getPolling2 and keeps its first data element for onPostExecute.
     */
    private class GetPollingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token;
        private final int pollingId;
        /**
         * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private Boolean success = false;
        private JSONObject poll;
        private String error = "";

        GetPollingTask(String action, String token, int pollingId) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);

            HashMap<String, Object> response = webService.sendRequest(requestParams);
            // Parsed from the value's string form, so anything other than "true" (in any letter
            // case) counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            // Kept even on success. A missing error becomes the text "null".
            error = String.valueOf(response.get("error"));
            if (success) {
                try {
                    // Only the first poll in the data array is used.
                    poll = new JSONArray(response.get("data").toString()).getJSONObject(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure is reported like a server failure, with the exception
                    // message as the dialog text.
                    success = false;
                    error = e.getMessage();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closed before the isAdded check, so the dialog also goes away when the fragment was
            // detached while loading.
            CommonUtilities.dismissProgressDialog();
            // Skips the views and getActivity() once the fragment is no longer attached.
            if (!isAdded()) {
                return;
            }
            if (!success) {
                CommonUtilities.showMessageDialog(getActivity(), error, false);
                return;
            }
            try {
                pollTitleView.setText(CommonUtilities.decodeText(poll.getString("pollingTittle")));
                String description = poll.getString("pollingDesc");
                // An empty description hides its view instead of leaving a blank gap.
                pollDescView.setVisibility(description.equals("") ? View.GONE : View.VISIBLE);
                pollDescView.setText(CommonUtilities.decodeText(description));
                // Re-parsed from its string form in the same way as "Options" in showQuestions.
                showQuestions(new JSONArray(poll.get("Questions").toString()));
            } catch (JSONException e) {
                Log.e("VotingFragment", "Error :" + e.getMessage());
                CommonUtilities.showMessageDialog(getActivity(), e.getMessage(), false);
            }
        }
    }

    /**
     * Sends the vote with doPolling2 and leaves the poll only when the server reports success.
     */
    private class VoteTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, optionIds;
        private final int pollingId;
        private Boolean success = false;
        private String error = "";

        VoteTask(String action, String token, int pollingId, String optionIds) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
            this.optionIds = optionIds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);
            // The comma-joined option ids from the vote button, all in one parameter.
            requestParams.put("iOptionsId", optionIds);

            HashMap<String, Object> response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            error = String.valueOf(response.get("error"));
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) {
                return;
            }
            if (success) {
                returnToPolls();
            } else {
                // On failure the screen and the current choices stay, so the user can vote again.
                CommonUtilities.showMessageDialog(getActivity(), error, false);
            }
        }
    }

    /**
     * Replaces the screens of this poll flow with a fresh list, so the vote shows there.
     */
    private void returnToPolls() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Pops back to and including the entry named by FRAGMENT_FROM, removing the screens of
        // this poll flow before the fresh list is added.
        fragmentManager.popBackStack(fragmentFrom, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        Bundle bundle = new Bundle();
        // Tells the new list it was reached from a vote.
        bundle.putString("FRAGMENT_FROM", "VotingFragment");
        Fragment fragment;
        // A userType starting with "RESIDENT" leads to the shared polls. Any other value,
        // including null, leads to the e-Polling tabs.
        if (userType != null && userType.startsWith("RESIDENT")) {
            fragment = new SharedPollFragment();
        } else {
            // Opens the tabs at index 1.
            bundle.putInt("PREVIOUS_TAB", 1);
            fragment = new TabEPollingFragment();
        }
        fragment.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_container, fragment);
        transaction.commit();
    }
}
