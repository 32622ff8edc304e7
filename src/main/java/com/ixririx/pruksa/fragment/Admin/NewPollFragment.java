/*
 * Collects a poll's title, description and a list of questions built from inflated row layouts,
 * then passes them on as fragment arguments. onCreateView starts with one question row.
 * addQuestion and each row's delete button change the rows, and numberQuestions relabels them
 * after each change so the numbers stay in order. openPreview validates the form, encodes the
 * questions in three forms and shows the preview screen on top of this one, which stays hidden on
 * the back stack.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabEPollingFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of creating a poll in the e-Polling tabs: title, description and questions, each
 * with an optional description and the two answers A and B. Next hands them to
 * PollPreviewFragment, which leads on to PollSettingsFragment (addPolling).
 */
public class NewPollFragment extends Fragment {

    private EditText pollNameEdit, pollDescEdit;
    private LinearLayout questionContainer;
    /**
     * Set from FRAGMENT_FROM when arguments exist; it decides where back goes.
     */
    private String fragmentFrom = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_poll, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        TextView titleView = (TextView) view.findViewById(R.id.tv_fragment_name);
        ImageButton backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        pollNameEdit = (EditText) view.findViewById(R.id.edt_poll_name);
        pollDescEdit = (EditText) view.findViewById(R.id.edt_poll_desc);
        questionContainer = (LinearLayout) view.findViewById(R.id.ll_new_ques);
        LinearLayout addQuestionButton = (LinearLayout) view.findViewById(R.id.ll_add_new_ques);
        Button nextButton = (Button) view.findViewById(R.id.btn_next);

        titleView.setText(getResources().getString(R.string.txt_create_new_poll));
        // Clearing first means a newly created view starts with exactly one question row.
        questionContainer.removeAllViews();
        addQuestion();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After "create more" the settings screen is gone: go to the poll tabs instead.
                if (fragmentFrom.equalsIgnoreCase("PollSettingsFragment")) {
                    // TabEPollingFragment replaces the container without a back-stack entry, so
                    // the poll tabs become the visible screen.
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "NewPollFragment");
                    Fragment fragment = new TabEPollingFragment();
                    fragment.setArguments(args);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.commit();
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    // Otherwise the back stack is popped and the action bar restored for the
                    // screen underneath.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        addQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addQuestion();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPreview();
            }
        });
        return view;
    }

    private void addQuestion() {
        // Inflated with the container as parent for its layout params but not attached; addView
        // below attaches it.
        final View row = LayoutInflater.from(getActivity()).inflate(R.layout.list_single_new_poll_question, questionContainer, false);
        ImageView deleteButton = (ImageView) row.findViewById(R.id.img_delete_question);
        // The listener holds its own row, so it removes the right row wherever that row now sits.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The poll keeps at least one question.
                if (questionContainer.getChildCount() > 1) {
                    questionContainer.removeView(row);
                    numberQuestions();
                }
            }
        });
        questionContainer.addView(row);
        // Renumbering after every add keeps the labels at 1 to n.
        numberQuestions();
    }

    private void numberQuestions() {
        for (int i = 0; i < questionContainer.getChildCount(); i++) {
            TextView numberView = (TextView) questionContainer.getChildAt(i).findViewById(R.id.tv_question_num);
            // After the second of three rows is deleted, the remaining rows read Question 1 and
            // Question 2.
            numberView.setText(getResources().getString(R.string.txt_question) + " " + (i + 1));
        }
    }

    /**
     * Checks the title and each question's text and answers, then builds the preview arguments:
     * "Questions" as JSON, "questionlist" joined with "//", "optionlist" as "A||B" joined with
     * "//".
     */
    private void openPreview() {
        // The title is checked first, and an empty title returns before any question is looked at.
        pollNameEdit.setError(null);
        String pollTitle = pollNameEdit.getText().toString();
        if (TextUtils.isEmpty(pollTitle)) {
            pollNameEdit.setError(getString(R.string.error_field_required));
            pollNameEdit.requestFocus();
            return;
        }

        JSONArray questions = new JSONArray();
        String questionList = "", optionList = "";
        for (int i = 0; i < questionContainer.getChildCount(); i++) {
            View row = questionContainer.getChildAt(i);
            EditText questionEdit = (EditText) row.findViewById(R.id.edt_new_question);
            EditText descEdit = (EditText) row.findViewById(R.id.edt_new_question_desc);
            EditText optionAEdit = (EditText) row.findViewById(R.id.edt_new_option_a);
            EditText optionBEdit = (EditText) row.findViewById(R.id.edt_new_option_b);
            // In each row the question, A and B fields are checked in that order, and the first
            // empty one gets the error and focus; the description may be empty.
            for (EditText required : new EditText[]{questionEdit, optionAEdit, optionBEdit}) {
                required.setError(null);
                if (TextUtils.isEmpty(required.getText().toString())) {
                    required.setError(getString(R.string.error_field_required));
                    required.requestFocus();
                    // Returning here drops the partly built JSON and strings, so the preview opens
                    // only when every row passes.
                    return;
                }
            }
            String question = questionEdit.getText().toString();
            String optionA = optionAEdit.getText().toString();
            String optionB = optionBEdit.getText().toString();
            try {
                JSONObject questionJson = new JSONObject();
                // questionNum holds display text such as "2. ", not a number.
                questionJson.put("questionNum", (i + 1) + ". ");
                questionJson.put("question", question);
                questionJson.put("questionDescription", descEdit.getText().toString());
                questionJson.put("optionAnswerA", optionA);
                questionJson.put("optionAnswerB", optionB);
                questions.put(questionJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Two questions give questionlist "Q1//Q2" and optionlist "Yes||No//Agree||Disagree".
            String separator = i == 0 ? "" : "//";
            questionList += separator + question;
            optionList += separator + optionA + "||" + optionB;
        }

        Bundle args = new Bundle();
        args.putString("FRAGMENT_FROM", "NewPollFragment");
        args.putString("pollingTittle", pollTitle);
        args.putString("pollingDesc", pollDescEdit.getText().toString());
        args.putString("Questions", questions.toString());
        args.putString("questionlist", questionList);
        args.putString("optionlist", optionList);

        Fragment fragment = new PollPreviewFragment();
        fragment.setArguments(args);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Hiding and adding keeps this form and its typed text alive, so back from the preview
        // shows it again unchanged.
        transaction.hide(NewPollFragment.this);
        transaction.add(R.id.frame_container, fragment);
        transaction.addToBackStack("NewPollFragment");
        transaction.commit();
    }
}
