/*
 * Drives an admin screen for composing a poll: a title, a description, a fixed first question with
 * options A and B, up to three extra options C to E per question, and up to nine added questions,
 * each inflated from a layout into a container. Add and delete handlers change the containers and
 * three parallel lists whose index i matches the i-th added question; after each change the
 * handlers are rebound so their captured indices stay current. The Next handler validates every
 * field in screen order and stops at the first empty one. Otherwise it builds a JSON array of
 * questions plus two delimited strings and hands them in a bundle to PollPreviewNewFragment, while
 * a global-layout listener hides Next whenever the soft keyboard takes up the screen.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewPoll2Fragment extends Fragment {

    /**
     * Fixed fields for the poll and its first question, plus the fields of the most recently
     * inflated question row; the new* fields are overwritten on every question add, so they only
     * point at the latest row.
     */
    private EditText pollNameEdit, pollDescEdit, questionEdit, optionAEdit, optionBEdit, newQuestionEdit, newOptionAEdit, newOptionBEdit;
    EditText newOptionEdit;
    private LinearLayout addQuestionButton, questionContainer, addOptionButton, optionsContainer;
    private LinearLayout addOptionContainer;
    private LinearLayout optionContainer;
    private ScrollView scrollView;
    private LinearLayout pollLayout;
    /**
     * Kept in a field so onDestroyView can detach the same instance that setListeners registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    private ImageView deleteQuestionButton;
    ImageView deleteOptionButton;
    private TextInputLayout questionLayout;
    TextInputLayout optionLayout;
    private Button nextButton;
    private ImageButton backButton;
    private TextView titleView;
    TextView optionChoiceLabel;
    private String validationTag = "validateEmail";
    /**
     * Snapshot of the fixed fields taken at the start of each Next click and used to build both
     * the JSON array and the delimited strings.
     */
    private String pollTitle, pollDescription, firstQuestion, firstOptionA, firstOptionB;
    RequestParams helper = new RequestParams();
    SessionManager sessionManager;
    /**
     * Filled from the session's companyid entry in onCreate when the session reports a logged-in
     * user; otherwise it stays empty.
     */
    private String companyId = "";
    /**
     * Reset to false at the start of each Next click and set true only once the first question and
     * its extra options pass, which gates whether added questions are examined.
     */
    private boolean questionsValid = false;
    /**
     * Views of the most recently added extra option of the first question; each add replaces them,
     * so the per-row delete handler captures the row view itself rather than reading these.
     */
    private EditText tempOptionEdit;
    private TextView tempOptionLabel;
    private ImageView tempOptionDelete;
    private TextInputLayout tempOptionLayout;
    /**
     * Per-question flag for added rows while Next walks them; it ends false when a row's
     * extra-option loop stops on an empty field.
     */
    private boolean optionsValid = false;
    /**
     * Built fresh on each Next click; each element is a JSON object with questionNum, question,
     * optionAnswerA and optionAnswerB, plus optionAnswerC to E for filled extra options.
     */
    JSONArray questionsArray;
    JSONObject questionJson;
    /**
     * Map for the question currently being assembled; a new map is created before each question so
     * entries from one question do not carry into the next JSON object.
     */
    HashMap<String, String> data = new HashMap<String, String>();
    /**
     * Parallel lists: entry i of each belongs to the i-th child of questionContainer, which is
     * question i+2 on screen. Adding a question appends to all three and deleting removes index i
     * from all three, keeping them aligned.
     */
    ArrayList<LinearLayout> addOptionButtons;
    private ArrayList<LinearLayout> optionContainers;
    private ArrayList<ImageView> deleteQuestionButtons;
    private int currentStep = 1;
    /**
     * Name of the fragment that opened this one, read from the FRAGMENT_FROM argument; it decides
     * where the back button goes.
     */
    private String fragmentFrom = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        // Only a logged-in session has its companyid entry copied into companyId.
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");
        }

        // Arguments are optional; without them fragmentFrom stays empty, which fails the
        // PollSettingsNewFragment test so Back pops the stack.
        Bundle bun = getArguments();
        if (bun != null) {
            fragmentFrom = bun.getString("FRAGMENT_FROM");
            Log.d("NewPoll2Fragment", "bundle: " + bun);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(com.ixririx.pruksa.R.layout.fragment_new_poll_2, container, false);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
        // Resize mode makes the visible display frame shrink when the keyboard opens; the
        // keypad-height check in setListeners measures exactly that shrink.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Views must be bound before setListeners, which dereferences every field it attaches
        // handlers to.
        bindViews(rootView);
        setListeners();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Both can be null when the view was never created far enough for setListeners to run, so
        // removal is skipped in that case.
        if (pollLayout != null && keyboardLayoutListener != null) {
            // Detaching here keeps the listener, which holds pollLayout and nextButton, from
            // staying registered after this view hierarchy is torn down.
            pollLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
        super.onDestroyView();
    }


    /**
     * Looks up the fixed widgets, sets the title, empties both dynamic containers and creates
     * empty parallel lists, so each view creation starts with no added questions and no extra
     * options on the first question.
     */
    public void bindViews(View view) {
        titleView = (TextView) view.findViewById(com.ixririx.pruksa.R.id.tv_fragment_name);
        backButton = (ImageButton) view.findViewById(com.ixririx.pruksa.R.id.img_navigate_back);
        nextButton = (Button) view.findViewById(com.ixririx.pruksa.R.id.btn_next);
        pollNameEdit = (EditText) view.findViewById(com.ixririx.pruksa.R.id.edt_poll_name);
        pollDescEdit = (EditText) view.findViewById(com.ixririx.pruksa.R.id.edt_poll_desc);
        questionEdit = (EditText) view.findViewById(com.ixririx.pruksa.R.id.edt_question1);
        optionAEdit = (EditText) view.findViewById(com.ixririx.pruksa.R.id.edt_option_a);
        optionBEdit = (EditText) view.findViewById(com.ixririx.pruksa.R.id.edt_option_b);
        pollLayout  = (LinearLayout) view.findViewById(com.ixririx.pruksa.R.id.ll_poll);
        scrollView   = (ScrollView) view.findViewById(com.ixririx.pruksa.R.id.sv_poll);
        addQuestionButton = (LinearLayout) view.findViewById(com.ixririx.pruksa.R.id.ll_add_new_ques);
        questionContainer = (LinearLayout) view.findViewById(com.ixririx.pruksa.R.id.ll_new_ques);
        addOptionButton = (LinearLayout) view.findViewById(com.ixririx.pruksa.R.id.ll_add_new_option);
        optionsContainer = (LinearLayout) view.findViewById(com.ixririx.pruksa.R.id.ll_new_option);
        titleView.setText(getResources().getString(com.ixririx.pruksa.R.string.txt_create_new_poll));

        // Emptying the containers here keeps their child counts in step with the new lists, which
        // both start at zero.
        optionsContainer.removeAllViews();
        questionContainer.removeAllViews();

        addOptionButtons = new ArrayList<LinearLayout>();
        optionContainers = new ArrayList<LinearLayout>();
        deleteQuestionButtons = new ArrayList<ImageView>();
        addOptionButtons.clear();
        optionContainers.clear();
        deleteQuestionButtons.clear();
    }


    public void setListeners()
    {
        // Runs on every layout pass of the window, including the one triggered when the keyboard
        // opens or closes in resize mode.
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();

                pollLayout.getWindowVisibleDisplayFrame(r);
                // The root view's height is the full window height and serves as the baseline for
                // the keypad gap.
                int screenHeight = pollLayout.getRootView().getHeight();

                // Example: root height 1920 and visible bottom 1100 give 820, above 1920 × 0.15 =
                // 288, so Next is hidden; a gap of 0 keeps Next visible.
                int keypadHeight = screenHeight - r.bottom;
                Log.d("NewPoll2Fragment", "keypadHeight = " + keypadHeight);

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    nextButton.setVisibility(View.GONE);

                } else {
                    // keyboard is closed
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        };
        pollLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        // Touching the form or the scroll view hides the keyboard when that container itself holds
        // focus; returning false lets the touch continue to children and to scrolling.
        pollLayout.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if(v.hasFocus())
                {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if(v.hasFocus())
                {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each fixed field hides the keyboard when it loses focus; b is the new focus state.
        pollNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        pollDescEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {

                    hideKeyboard(view);
                }
            }
        });

        questionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        optionAEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        optionBEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);

                }
            }
        });

        // Coming from PollSettingsNewFragment, Back replaces the container with
        // PollListingFragment and tags it as opened from here; otherwise it restores the action
        // bar hidden in onCreateView and pops the back stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (fragmentFrom.equalsIgnoreCase("PollSettingsNewFragment")) {

                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "NewPoll2Fragment");

                    Fragment mFragment = new PollListingFragment();
                    mFragment.setArguments(args);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction tr = fragmentManager.beginTransaction();
                    tr.replace(com.ixririx.pruksa.R.id.frame_container, mFragment);
                    tr.commit();

                }else
                {

                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();


                            getActivity().getSupportFragmentManager().popBackStack();

                }

            }
        });

        // Adds an extra option row to the first question. The current child count picks the
        // letter: 0 gives C, 1 gives D, 2 gives E and hides the add row, so the first question
        // holds at most A, B and three extras.
        addOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read before the new row is added, so it equals the number of extras already
                // present and maps directly to the next letter.
                final int optionChildCount = optionsContainer.getChildCount();

                final View newOptionView = LayoutInflater.from(getContext()).
                        inflate(com.ixririx.pruksa.R.layout.list_single_new_poll_option, null);
                tempOptionLabel = (TextView) newOptionView.findViewById(com.ixririx.pruksa.R.id.tv_option_choice);
                tempOptionEdit = (EditText) newOptionView.findViewById(com.ixririx.pruksa.R.id.edt_new_option);
                tempOptionDelete = (ImageView) newOptionView.findViewById(com.ixririx.pruksa.R.id.img_delete_option);
                tempOptionLayout = (TextInputLayout) newOptionView.findViewById(com.ixririx.pruksa.R.id.til_new_option);

                switch (optionChildCount)
                {
                    case 0:
                        tempOptionLabel.setText("C");
                        tempOptionLayout.setHint(getResources().getString(com.ixririx.pruksa.R.string.txt_option_c));
                        break;

                    case 1:
                        tempOptionLabel.setText("D");
                        tempOptionLayout.setHint(getResources().getString(com.ixririx.pruksa.R.string.txt_option_d));
                        break;

                    case 2:
                        tempOptionLabel.setText("E");
                        tempOptionLayout.setHint(getResources().getString(com.ixririx.pruksa.R.string.txt_option_e));
                        addOptionButton.setVisibility(View.GONE); //maximum 5 options
                        break;
                }

                // Registered on each new row so its option field also hides the keyboard on focus
                // loss.
                tempOptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b) {
                            hideKeyboard(view);
                        }
                    }
                });

                // Added before the delete handler is set; that handler captures newOptionView, the
                // row itself, so it removes the right row even after other rows are deleted and
                // indices shift.
                optionsContainer.addView(newOptionView);

                tempOptionDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        optionsContainer.removeView(newOptionView);

                        // The add row is hidden at three extras, so after a removal at most two
                        // remain and the add row is shown again.
                        int childCount = optionsContainer.getChildCount();
                        if (childCount > 2)
                        {
                            addOptionButton.setVisibility(View.GONE);
                        }else
                        {
                            addOptionButton.setVisibility(View.VISIBLE);
                        }

                        // Relabels the survivors so letters stay contiguous from C. Example: rows
                        // C, D, E with D deleted leave two rows, relabelled D at index 1 and C at
                        // index 0, so the old E becomes D. With zero rows left nothing is
                        // relabelled.
                        switch(childCount)
                        {
                            case 1:
                                setOptionLabel(optionsContainer, 0, "C");

                                break;

                            case 2:
                                setOptionLabel(optionsContainer, 1, "D");
                                setOptionLabel(optionsContainer, 0, "C");

                                break;
                        }
                    }
                });
            }
        });

        // Adds a question row below the fixed first question; the count before adding decides the
        // number shown and the limit.
        addQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                int newQuestionChildCount = questionContainer.getChildCount();
                View newQuestionView = LayoutInflater.from(getContext()).
                        inflate(com.ixririx.pruksa.R.layout.list_single_new_poll_question_2, null);


                // Hidden when eight rows already exist, so this click adds the ninth and last: ten
                // questions in total counting the fixed first one.
                if (newQuestionChildCount == 8) {
                    addQuestionButton.setVisibility(View.GONE);
                }
                //list_single_new_poll_question_2
                questionLayout = (TextInputLayout) newQuestionView.findViewById(com.ixririx.pruksa.R.id.til_new_question);
                newQuestionEdit =
                        (EditText) newQuestionView.findViewById(com.ixririx.pruksa.R.id.edt_new_question);
                newOptionAEdit =
                        (EditText) newQuestionView.findViewById(com.ixririx.pruksa.R.id.edt_new_option_a);
                newOptionBEdit =
                        (EditText) newQuestionView.findViewById(com.ixririx.pruksa.R.id.edt_new_option_b);

                // The delete button and the row's add-option and option containers go into the
                // parallel lists at the index this row will occupy in questionContainer.
                deleteQuestionButton = (ImageView) newQuestionView.findViewById(com.ixririx.pruksa.R.id.img_delete_question);
                                      addOptionContainer = (LinearLayout) newQuestionView.findViewById(com.ixririx.pruksa.R.id.ll_add_new_ques_option);
                                      optionContainer = (LinearLayout) newQuestionView.findViewById(com.ixririx.pruksa.R.id.ll_new_ques_option);

                addOptionButtons.add(addOptionContainer);
                optionContainers.add(optionContainer);
                deleteQuestionButtons.add(deleteQuestionButton);

                // Rows are numbered from 2 because the fixed question is 1. Example: with three
                // added rows, the new row gets index 3 and the hint Question 5.
                questionLayout.setHint(getResources().getString(com.ixririx.pruksa.R.string.txt_question) + " " + String.valueOf(newQuestionChildCount + 2));
                newQuestionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b) {
                            hideKeyboard(view);

                        }
                    }
                });

                newOptionAEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b) {
                            hideKeyboard(view);

                        }
                    }
                });

                newOptionBEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b) {
                            hideKeyboard(view);

                        }
                    }
                });



                // Added to the container first so that getChildCount covers it when the delete
                // handlers are rebound next.
                questionContainer.addView(newQuestionView);
                Log.d("NewPoll2Fragment", "current new question size: " + questionContainer.getChildCount());

                // Both rebinds walk every row, refreshing index-based handlers so the new row gets
                // its own delete and add-option handlers alongside the existing rows.
                setQuestionDeleteListeners();
                bindQuestionOptions();


            }
        });

        // Validates top to bottom and builds the preview payload; the first empty field found gets
        // an error, becomes focusView and sets cancel, and the checks after it are skipped.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears errors left from a previous click so only the current failure is shown.
                pollNameEdit.setError(null);
                questionEdit.setError(null);
                optionAEdit.setError(null);
                optionBEdit.setError(null);
                // Resetting here makes the !questionsValid branch below run on every click that
                // passes the four fixed checks.
                questionsValid = false;

                pollTitle = pollNameEdit.getText().toString();
                pollDescription = pollDescEdit.getText().toString();

                firstQuestion = questionEdit.getText().toString();
                firstOptionA = optionAEdit.getText().toString();
                firstOptionB = optionBEdit.getText().toString();

                // questions_list joins question texts with //; options_list joins one question's
                // options with || and separates questions with //. Example: first question Q1 with
                // A, B and extra C, plus an added Q2 with a, b, yields Q1//Q2 and A||B||C//a||b.
                String questions_list = "";
                String options_list = "";

                View focusView = null;
                boolean cancel = false;

                // The description is not checked; the title, the first question and its options A
                // and B are required, in that order.
                if (TextUtils.isEmpty(pollTitle)) {
                    pollNameEdit.setError(getString(com.ixririx.pruksa.R.string.error_field_required));
                    focusView = pollNameEdit;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(firstQuestion))
                {
                    questionEdit.setError(getString(com.ixririx.pruksa.R.string.error_field_required));
                    focusView = questionEdit;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(firstOptionA))
                    {
                        optionAEdit.setError(getString(com.ixririx.pruksa.R.string.error_field_required));
                        focusView = optionAEdit;
                        cancel = true;
                }
                else if (TextUtils.isEmpty(firstOptionB))
                {
                    optionBEdit.setError(getString(com.ixririx.pruksa.R.string.error_field_required));
                    focusView = optionBEdit;
                    cancel = true;
                }
                else if (!questionsValid)
                {
                    // First question with extra options: its JSON object is added only if every
                    // extra option is filled.
                    if (optionsContainer.getChildCount() != 0) {
                        questionsArray = new JSONArray();
                        data = new HashMap<String, String>();
                        data.put("questionNum", "1. ");
                        data.put("question", firstQuestion);
                        data.put("optionAnswerA", firstOptionA);
                        data.put("optionAnswerB", firstOptionB);

                        // Options A and B end with || because extra options follow; the trailing
                        // // after the question appears only when added questions follow.
                        if (questionContainer.getChildCount() > 0) {
                            questions_list = "" + firstQuestion + "//";
                            options_list = "" + firstOptionA + "||" + firstOptionB + "||";
                        } else {
                            questions_list = "" + firstQuestion;
                            options_list = "" + firstOptionA + "||" + firstOptionB + "||";
                        }

                        // The last extra option is closed with // when added questions follow and
                        // with nothing otherwise, while earlier ones are followed by ||; index 0,
                        // 1, 2 map to optionAnswerC, D and E.
                        for (int i = 0; i < optionsContainer.getChildCount(); i++) {

                            if (optionsContainer.getChildAt(i) != null) {
                                View opChild = optionsContainer.getChildAt(i);
                                EditText optionEdit =
                                        (EditText) opChild.findViewById(com.ixririx.pruksa.R.id.edt_new_option);
                                optionEdit.setError(null);
                                String option_text = optionEdit.getText().toString();
                                // An empty extra option stops the loop and leaves questionsValid
                                // false, so the added questions are not examined at all.
                                if (TextUtils.isEmpty(option_text)) {
                                    optionEdit.setError(getString(com.ixririx.pruksa.R.string.error_field_required));
                                    focusView = optionEdit;
                                    cancel = true;
                                    questionsValid = false;
                                    break;
                                } else {
                                    questionsValid = true;
                                    if (i == 0) {
                                        data.put("optionAnswerC", option_text);
                                    } else if (i == 1) {
                                        data.put("optionAnswerD", option_text);
                                    } else if (i == 2) {
                                        data.put("optionAnswerE", option_text);
                                    }

                                    if (questionContainer.getChildCount() > 0) {
                                        if (i == (optionsContainer.getChildCount() - 1)) {
                                            options_list = options_list + option_text + "//";
                                        } else {
                                            options_list = options_list + option_text + "||";
                                        }
                                    } else {
                                        if (i == (optionsContainer.getChildCount() - 1)) {
                                            options_list = options_list + option_text;
                                        } else {
                                            options_list = options_list + option_text + "||";
                                        }
                                    }

                                }

                            }
                        }

                        // Only a complete first question is put into the array, which is then
                        // non-empty for the added-question checks below.
                        if (questionsValid) {
                            questionJson = new JSONObject(data);
                            questionsArray.put(questionJson);
                        }



                    } else {
                        // Without extra options the first question is valid once A and B are
                        // filled; A||B ends with // only when added questions follow.
                        questionsValid = true;
                        questionsArray = new JSONArray();
                        data = new HashMap<String, String>();
                        data.put("questionNum", "1. ");
                        data.put("question", firstQuestion);
                        data.put("optionAnswerA", firstOptionA);
                        data.put("optionAnswerB", firstOptionB);
                        questionJson = new JSONObject(data);
                        questionsArray.put(questionJson);

                        if (questionContainer.getChildCount() > 0) {
                            questions_list = "" + firstQuestion + "//";
                            options_list = "" + firstOptionA + "||" + firstOptionB + "//";
                        } else {
                            questions_list = "" + firstQuestion;
                            options_list = "" + firstOptionA + "||" + firstOptionB;
                        }
                    }

                    if (questionsValid) {

                        // Walks added rows in screen order, where row i is question i+2; an empty
                        // question, option A or option B stops the walk with that field focused.
                        for (int i = 0; i < questionContainer.getChildCount(); i++) {

                            if (questionContainer.getChildAt(i) != null) {
                                View qChild = questionContainer.getChildAt(i);
                                EditText qEdit =
                                        (EditText) qChild.findViewById(com.ixririx.pruksa.R.id.edt_new_question);
                                EditText oAEdit =
                                        (EditText) qChild.findViewById(com.ixririx.pruksa.R.id.edt_new_option_a);
                                EditText oBEdit =
                                        (EditText) qChild.findViewById(com.ixririx.pruksa.R.id.edt_new_option_b);
                                // The row's own extra-option container, read from the row view, so
                                // option order follows what is on screen.
                                LinearLayout iopContainer =
                                        (LinearLayout) qChild.findViewById(com.ixririx.pruksa.R.id.ll_new_ques_option);
                                qEdit.setError(null);
                                oAEdit.setError(null);
                                oBEdit.setError(null);

                                String question = qEdit.getText().toString();
                                String optionA = oAEdit.getText().toString();
                                String optionB = oBEdit.getText().toString();
                                // Reset for each row, so the !optionsValid test below is true on
                                // entry for every row.
                                optionsValid = false;

                                if (TextUtils.isEmpty(question)) {
                                    qEdit.setError(getString(com.ixririx.pruksa.R.string.error_field_required));
                                    focusView = qEdit;
                                    cancel = true;
                                    break;
                                } else if (TextUtils.isEmpty(optionA)) {
                                    oAEdit.setError(getString(com.ixririx.pruksa.R.string.error_field_required));
                                    focusView = oAEdit;
                                    cancel = true;
                                    break;
                                } else if (TextUtils.isEmpty(optionB)) {
                                    oBEdit.setError(getString(com.ixririx.pruksa.R.string.error_field_required));
                                    focusView = oBEdit;
                                    cancel = true;
                                    break;
                                } else
                                {
                                    if (!optionsValid)
                                    {
                                        // Row without extra options: A||B, then // unless it is
                                        // the last row.
                                        if (iopContainer.getChildCount() == 0) {
                                            optionsValid = true;
                                            // The array already holds the first question on this
                                            // path, so the length check passes and the row's
                                            // object is appended with number i+2.
                                            if (questionsArray.length() > 0 ) {
                                                data = new HashMap<String, String>();
                                                data.put("questionNum", Integer.toString(i + 2) + ". ");
                                                data.put("question", question);
                                                data.put("optionAnswerA", optionA);
                                                data.put("optionAnswerB", optionB);
                                                questionJson = new JSONObject(data);
                                                questionsArray.put(questionJson);
                                            }
                                            if (i == (questionContainer.getChildCount() - 1)) {
                                                questions_list = questions_list + question;
                                                options_list = options_list + optionA + "||" + optionB;
                                            } else {
                                                questions_list = questions_list + question + "//";
                                                options_list = options_list + optionA + "||" + optionB + "//";
                                            }


                                        } else {

                                            // Row with extra options: A and B end with || since
                                            // extras follow, and the extras decide whether a
                                            // closing // is added.
                                            if (i == (questionContainer.getChildCount() - 1)) {
                                                questions_list = questions_list + question;
                                                options_list = options_list + optionA + "||" + optionB + "||";

                                            } else {
                                                questions_list = questions_list + question + "//";
                                                options_list = options_list + optionA + "||" + optionB + "||";

                                            }

                                            if (questionsArray.length() > 0) {
                                                data = new HashMap<String, String>();
                                                data.put("questionNum", Integer.toString(i + 2) + ". ");
                                                data.put("question", question);
                                                data.put("optionAnswerA", optionA);
                                                data.put("optionAnswerB", optionB);

                                                // Same rules as the first question's extras: C, D, E
                                                // by index, || between them, // after the last
                                                // unless this is the last row; an empty extra stops
                                                // this loop and the row loop.
                                                for (int j = 0; j < iopContainer.getChildCount(); j++) {

                                                    if (iopContainer.getChildAt(j) != null) {
                                                        View iopChild = iopContainer.getChildAt(j);
                                                        EditText optionEdit =
                                                                (EditText) iopChild.findViewById(com.ixririx.pruksa.R.id.edt_new_option);
                                                        optionEdit.setError(null);
                                                        String option_text = optionEdit.getText().toString();
                                                        if (TextUtils.isEmpty(option_text)) {
                                                            optionEdit.setError(getString(com.ixririx.pruksa.R.string.error_field_required));
                                                            focusView = optionEdit;
                                                            cancel = true;
                                                            optionsValid = false;
                                                            break;

                                                        } else {
                                                            optionsValid = true;
                                                            if (j == 0) {
                                                                data.put("optionAnswerC", option_text);
                                                            } else if (j == 1) {
                                                                data.put("optionAnswerD", option_text);
                                                            } else if (j == 2) {
                                                                data.put("optionAnswerE", option_text);
                                                            }

                                                            if (i == (questionContainer.getChildCount() - 1)) {
                                                                if (j == (iopContainer.getChildCount() - 1)) {
                                                                    options_list = options_list + option_text;
                                                                } else {
                                                                    options_list = options_list + option_text + "||";
                                                                }
                                                            } else {
                                                                if (j == (iopContainer.getChildCount() - 1)) {
                                                                    options_list = options_list + option_text + "//";
                                                                } else {
                                                                    options_list = options_list + option_text + "||";
                                                                }
                                                            }

                                                        }

                                                    }
                                                }

                                                // The row's object is appended only when all of its
                                                // extras are filled.
                                                if (optionsValid) {
                                                    questionJson = new JSONObject(data);
                                                    questionsArray.put(questionJson);
                                                }

                                            }

                                            // stop checking further questions once this one has no valid options
                                            if (!optionsValid) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Every path that sets cancel also sets focusView, so focus moves to the first
                // failing field.
                if (cancel) {
                    // There was an error; focus the first form field with an error.
                    focusView.requestFocus();
                }else
                {
                    Log.d("NewPoll2Fragment", "3array: " + questionsArray);

                    Log.d("NewPoll2Fragment", "ques_list final: " + questions_list);
                    Log.d("NewPoll2Fragment", "option_list final: " + options_list);

                    // Keys for the preview: the caller tag, title, description, the JSON array as
                    // text, and the two delimited lists.
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "NewPoll2Fragment");
                    args.putString("pollingTittle", pollTitle);
                    args.putString("pollingDesc", pollDescription);
                    args.putString("Questions", questionsArray.toString());
                    args.putString("questionlist", questions_list);
                    args.putString("optionlist", options_list);

                    Fragment mFragment = new PollPreviewNewFragment();
                    mFragment.setArguments(args);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // Hide and add, rather than replace, keeps this fragment and its typed content
                    // alive; the back-stack entry lets a pop from the preview show it again.
                    fragmentTransaction.hide(NewPoll2Fragment.this);
                    fragmentTransaction.add(com.ixririx.pruksa.R.id.frame_container, mFragment);
                    fragmentTransaction.addToBackStack("NewPoll2Fragment");
                    fragmentTransaction.commit();
                }

            }
        });
    }


    /**
     * Sets the letter on the option row at index and, for C or D, the matching hint; any other
     * letter changes only the text. Callers here pass only C and D, because after a deletion at
     * most two extra rows remain.
     */
    private void setOptionLabel(LinearLayout optionContainer, int index, String choiceLabel)
    {
        View childOptionView = optionContainer.getChildAt(index);
        TextView childChoiceLabel = (TextView) childOptionView.findViewById(com.ixririx.pruksa.R.id.tv_option_choice);
        TextInputLayout childOptionLayout = (TextInputLayout) childOptionView.findViewById(com.ixririx.pruksa.R.id.til_new_option);
        childChoiceLabel.setText(choiceLabel);

        if (choiceLabel.equalsIgnoreCase("C"))
        {
            childOptionLayout.setHint(getResources().getString(com.ixririx.pruksa.R.string.txt_option_c));
        }else if (choiceLabel.equalsIgnoreCase("D"))
        {
            childOptionLayout.setHint(getResources().getString(com.ixririx.pruksa.R.string.txt_option_d));

        }

    }

    /**
     * Binds each extra-option delete button in a question row to remove the row at its current
     * index, then re-runs itself so every surviving button captures its new index. Example: with
     * C, D, E at 0, 1, 2, deleting C removes index 0; after the rebind the old D button removes
     * index 0 and the old E button index 1.
     */
    private void setOptionDeleteListeners(final LinearLayout tempOptionContainer,
                                          final LinearLayout tempAddButton,
                                          final int questionNumber)
    {
        if (tempOptionContainer.getChildCount() > 0) {
            for (int i = 0; i < tempOptionContainer.getChildCount(); i++) {
                final View currOptionView = tempOptionContainer.getChildAt(i);
                final int optionIndex = i;
                ImageView currDeleteButton = (ImageView) currOptionView.findViewById(com.ixririx.pruksa.R.id.img_delete_option);

                currDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // questionNumber is used only in this log, shown as question
                        // questionNumber+2.
                        Log.d("NewPoll2Fragment", "Delete option at question (update): " + Integer.toString(questionNumber + 2));
                        tempOptionContainer.removeViewAt(optionIndex);

                        int innerChildCount = tempOptionContainer.getChildCount();

                        // Same visibility rule as the first question: after a removal at most two
                        // extras remain, so the add row reappears.
                        if (innerChildCount > 2)
                        {
                            tempAddButton.setVisibility(View.GONE);
                        }else
                        {
                            tempAddButton.setVisibility(View.VISIBLE);
                        }

                        // Relabels survivors from C, as for the first question's extras.
                        switch(innerChildCount)
                        {
                            case 1:
                                setOptionLabel(tempOptionContainer, 0, "C");

                                break;

                            case 2:
                                setOptionLabel(tempOptionContainer, 1, "D");
                                setOptionLabel(tempOptionContainer, 0, "C");

                                break;
                        }

                        // Without this rebind the remaining buttons would keep their old indices
                        // and, after a shift, remove the wrong row or an index past the end.
                        setOptionDeleteListeners(tempOptionContainer, tempAddButton, questionNumber);

                    }
                });
            }
        }
    }

    /**
     * Gives each added row's delete button a handler bound to that row's current index; it relies
     * on deleteQuestionButtons holding one entry per child of questionContainer, in the same
     * order.
     */
    private void setQuestionDeleteListeners()
    {
        for (int i = 0; i < questionContainer.getChildCount(); i++) {

            final int questionIndex = i;
            ImageView deleteButton = deleteQuestionButtons.get(i);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("NewPoll2Fragment", "Delete question: " + Integer.toString(questionIndex + 2));
                    // All three parallel lists and the container lose the same index, keeping
                    // entry i tied to child i.
                    addOptionButtons.remove(questionIndex);
                    optionContainers.remove(questionIndex);
                    deleteQuestionButtons.remove(questionIndex);
                    questionContainer.removeViewAt(questionIndex);
                    int innerQuestionChildCount = questionContainer.getChildCount();

                    // At most nine rows exist before a delete, so at most eight remain afterwards
                    // and the add-question button is shown again.
                    if (innerQuestionChildCount > 8)
                    {
                        addQuestionButton.setVisibility(View.GONE);
                    }else
                    {
                        addQuestionButton.setVisibility(View.VISIBLE);
                    }

                    // renumber all remaining questions (intentional fall-through)
                    switch (innerQuestionChildCount)
                    {
                        // Entering at the case equal to the remaining count falls through to case
                        // 1, renumbering indices count-1 down to 0. Example: deleting the second
                        // of three rows leaves two, whose hints become Question 3 and Question 2;
                        // with zero rows nothing runs.
                        case 8:
                            updateQuestionNumber(7);

                        case 7:
                            updateQuestionNumber(6);

                        case 6:
                            updateQuestionNumber(5);

                        case 5:
                            updateQuestionNumber(4);

                        case 4:
                            updateQuestionNumber(3);

                        case 3:
                            updateQuestionNumber(2);

                        case 2:
                            updateQuestionNumber(1);

                        case 1:
                            updateQuestionNumber(0);
                    }



                    // Indices have shifted, so both the option handlers and the delete handlers
                    // are rebound to the new positions.
                    bindQuestionOptions();
                    setQuestionDeleteListeners();

                }
            });
        }
    }

    /**
     * Writes the hint Question n on the added row at index, with n = index + 2.
     */
    private void updateQuestionNumber(int index)
    {
        View currentLayout = questionContainer.getChildAt(index);
        TextInputLayout currentLabel = (TextInputLayout) currentLayout.findViewById(com.ixririx.pruksa.R.id.til_new_question);
        currentLabel.setHint(getResources().getString(com.ixririx.pruksa.R.string.txt_question) + " " + String.valueOf(index + 2));
    }

    /**
     * For every added question row, rebinds the extra-option delete buttons and the add-option
     * button using the row's current index; called after each question add or delete and after an
     * option delete, replacing the handlers set earlier.
     */
    final void bindQuestionOptions()
    {
        for (int i = 0; i < optionContainers.size(); i++) {

            final LinearLayout container = optionContainers.get(i);
            final LinearLayout addButton = addOptionButtons.get(i);

            setOptionDeleteListeners(container, addButton, i);

            // Captured by the add handler for hiding this row's add button and for logging as
            // question positionOfLayout+2.
            final int positionOfLayout = i;

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Letter rules match the first question: 0 gives C, 1 gives D, 2 gives E and
                    // hides this row's add button, so each question has at most three extras.
                    final int optionChildCount = container.getChildCount();

                    final View newOptionChView = LayoutInflater.from(getContext()).
                            inflate(com.ixririx.pruksa.R.layout.list_single_new_poll_option, null);
                    optionChoiceLabel = (TextView) newOptionChView.findViewById(com.ixririx.pruksa.R.id.tv_option_choice);
                    newOptionEdit = (EditText) newOptionChView.findViewById(com.ixririx.pruksa.R.id.edt_new_option);
                    deleteOptionButton = (ImageView) newOptionChView.findViewById(com.ixririx.pruksa.R.id.img_delete_option);
                    optionLayout = (TextInputLayout) newOptionChView.findViewById(com.ixririx.pruksa.R.id.til_new_option);

                    switch (optionChildCount)
                    {
                        case 0:
                            optionChoiceLabel.setText("C");
                            optionLayout.setHint(getResources().getString(com.ixririx.pruksa.R.string.txt_option_c));
                            break;

                        case 1:
                            optionChoiceLabel.setText("D");
                            optionLayout.setHint(getResources().getString(com.ixririx.pruksa.R.string.txt_option_d));
                            break;

                        case 2:
                            optionChoiceLabel.setText("E");
                            optionLayout.setHint(getResources().getString(com.ixririx.pruksa.R.string.txt_option_e));
                            // addOptionButtons at this position is the same view as addButton,
                            // since both come from index i of the list.
                            addOptionButtons.get(positionOfLayout).setVisibility(View.GONE); //maximum 5 options
                            break;
                    }

                    newOptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            if (!b) {
                                hideKeyboard(view);
                            }
                        }
                    });

                    // The delete handler set below captures the row view, so it removes the right
                    // row even if others shift; the next bindQuestionOptions replaces it with the
                    // index-based handler.
                    container.addView(newOptionChView);

                    Log.d("NewPoll2Fragment", "Add new option at question: " + Integer.toString(positionOfLayout + 2));

                    deleteOptionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            container.removeView(newOptionChView);
                            Log.d("NewPoll2Fragment", "Delete option at question: " + Integer.toString(positionOfLayout + 2));

                            // Count and relabel rules are the same as for the first question's
                            // extras.
                            int innerChildCount = container.getChildCount();

                            if (innerChildCount > 2) {
                                addButton.setVisibility(View.GONE);
                            } else {
                                addButton.setVisibility(View.VISIBLE);
                            }

                            switch (innerChildCount) {
                                case 1:
                                    setOptionLabel(container, 0, "C");

                                    break;

                                case 2:
                                    setOptionLabel(container, 1, "D");
                                    setOptionLabel(container, 0, "C");

                                    break;
                            }

                            // Rebinds every row so the index-based delete handlers match the
                            // shifted positions.
                            bindQuestionOptions();

                        }
                    });

                }
            });
        }

    }

    /**
     * Asks the input method manager to close the keyboard for the window that holds view; flags 0
     * requests no special hide conditions.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


}
