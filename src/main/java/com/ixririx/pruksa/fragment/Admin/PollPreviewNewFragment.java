/*
 * Shows a read-only preview of a poll being built: its title, an optional description and a list
 * of questions with options A and B plus up to three more, C to E, then passes the poll data on to
 * a newer settings step. The Fragment lifecycle runs onCreate before onCreateView, so the
 * arguments are read first. onCreateView then parses the JSON question text into one map per
 * question, adding the optional keys only when the JSON has them. The inner adapter fills one row
 * per map, showing or hiding the C, D and E option rows according to those keys. Both Back
 * controls pop the back stack, and Next hides this fragment and stacks PollSettingsNewFragment
 * with the title, description, question list and option list strings it received.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollPreviewNewFragment extends Fragment {

    private TextView fragmentNameText;

    private ImageButton navigateBackButton;
    private Button nextButton, backButton;

    /**
     * Starts as "" but is overwritten whenever arguments exist, and Bundle.getString gives null if
     * the key is absent.
     */
    private String fragmentFrom = "";
    private String pollingTitle;
    private String pollingDesc;
    /**
     * Raw JSON array text from the "Questions" argument; it is parsed only in initViews and is not
     * forwarded by Next.
     */
    private String questionsJson ;
    private String question;
    private String optionAnswerA;
    private String optionAnswerB;
    /**
     * Options C to E are set only when the current question has that key, so after a question
     * without it they still hold an earlier question's value.
     */
    private String optionAnswerC;
    private String optionAnswerD;
    private String optionAnswerE;
    private String questionNum;

    /**
     * Opaque strings from the arguments that go unchanged to the settings fragment; this class
     * never parses them.
     */
    private String questionList;
    private String optionList;

    SessionManager sessionManager;
    private String companyId = "", token;

    private LinearLayout pollLayout;
    private ListView pollListView;
    private TextView pollNameText;
    private TextView pollDescText;

    RequestParams helper = new RequestParams();

    CustomPollAdapter pollAdapter;
    /**
     * The adapter keeps this same list object; it lives as long as the fragment instance, and
     * initViews appends to it without clearing it first.
     */
    ArrayList<HashMap<String, Object>> questionItems = new ArrayList<HashMap<String, Object>>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_poll_preview_new, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // initViews must run before setListeners, since the listeners attach to views that
        // initViews looks up.
        initViews(rootView);
        setListeners();


        return rootView;
    }


    public void initViews(View rootView) {
        fragmentNameText = (TextView) rootView.findViewById(R.id.tv_fragment_name);
        navigateBackButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        backButton = (Button) rootView.findViewById(R.id.btn_back);

        pollLayout = (LinearLayout) rootView.findViewById(R.id.ll_poll);
        pollListView = (ListView) rootView.findViewById(R.id.lv_poll);
        pollNameText = (TextView) rootView.findViewById(R.id.tv_poll_name);
        pollDescText = (TextView) rootView.findViewById(R.id.tv_poll_desc);


        fragmentNameText.setText(getResources().getString(R.string.txt_preview));

        pollNameText.setText(pollingTitle);
        // pollingDesc must be non-null here, since equals is called on it. It is set from args in
        // onCreate(Bundle). An empty description hides the view.
        if (!pollingDesc.equals("")) {
            pollDescText.setVisibility(View.VISIBLE);
            pollDescText.setText(pollingDesc);
        } else {
            pollDescText.setVisibility(View.GONE);
        }

        try{
            // If questionsJson is not valid JSON array text, the JSONException goes to the catch
            // below and no rows are added.
            JSONArray jsonArr = new JSONArray(questionsJson);

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject post = jsonArr.getJSONObject(i);

                // getString throws on a missing key, so question, optionAnswerA, optionAnswerB and
                // questionNum are required; a failure ends the loop, and the maps already added
                // stay in the list.
                question = post.getString("question");
                optionAnswerA = post.getString("optionAnswerA");
                optionAnswerB = post.getString("optionAnswerB");
                // The has checks make options C to E optional, so a question without them parses
                // without error.
                if(post.has("optionAnswerC")) {
                    optionAnswerC = post.getString("optionAnswerC");
                }
                if(post.has("optionAnswerD")) {
                    optionAnswerD = post.getString("optionAnswerD");
                }
                if(post.has("optionAnswerE")) {
                    optionAnswerE = post.getString("optionAnswerE");
                }
                questionNum = post.getString("questionNum");

                //pass data into adapter
                HashMap<String, Object> questionList = new HashMap<String, Object>();
                // This local map hides the questionList field of the same name, which stays
                // untouched.
                questionList.put("question", question);
                questionList.put("optionAnswerA", optionAnswerA);
                questionList.put("optionAnswerB", optionAnswerB);
                // The keys are guarded by has again, not by the fields, because a field may still
                // hold an earlier question's option; this way the map has exactly the option keys
                // that this JSON object has. For a question with optionAnswerC but no D or E, the
                // map gets question, A, B, C and questionNum.
                if(post.has("optionAnswerC")) {
                    questionList.put("optionAnswerC", optionAnswerC);
                }
                if(post.has("optionAnswerD")) {
                    questionList.put("optionAnswerD", optionAnswerD);
                }
                if(post.has("optionAnswerE")) {
                    questionList.put("optionAnswerE", optionAnswerE);
                }
                questionList.put("questionNum", questionNum);

                questionItems.add(questionList);
            }
        } catch (JSONException e){
            e.printStackTrace();
            Log.d("PollPreviewNewFragment", "Fail to catch json data. ");
        }

        Log.d("PollPreviewNewFragment", "quesList: " + questionItems);


        // Empty from and to arrays mean SimpleAdapter binds nothing on its own; the overridden
        // getView does all binding, using the same row layout passed here.
        pollAdapter = new CustomPollAdapter(getActivity(), questionItems, R.layout.list_single_preview_question_new, new String[] {}, new int[] {});
        pollListView.setAdapter(pollAdapter);
        pollListView.setTextFilterEnabled(true);
        // questionItems is already complete when the adapter is built, so this only asks the list
        // to redraw.
        pollAdapter.notifyDataSetChanged();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());

        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");
            token = user.get("token");

        }

        // All poll fields come from these arguments; with no arguments they all keep their initial
        // values.
        Bundle args = getArguments();
        if (args != null) {
            fragmentFrom = args.getString("FRAGMENT_FROM");
            // The key "pollingTittle" must match what the caller puts and what Next forwards.
            pollingTitle = args.getString("pollingTittle");
            pollingDesc = args.getString("pollingDesc");
            questionsJson = args.getString("Questions");
            questionList = args.getString("questionlist");
            optionList = args.getString("optionlist");

            Log.d("PollPreviewNewFragment", "bundle: " + args);

        }

    }

    // CUSTOM ADAPTER FOR POLL LIST VIEW
    public class CustomPollAdapter extends SimpleAdapter implements Filterable {

        /**
         * After the constructor's cast this is the same list object as the fragment's
         * questionItems, not a copy.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        private Context context;
        public LayoutInflater inflater = null;

        private ImageLoader helper = ImageLoader.getInstance();

        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public CustomPollAdapter(Context context, List<? extends Map<String, ?>> data, int resources,
                                 String[] from, int[] to)  {
            super(context, data, resources, from, to);
            this.context = context;
            // The cast requires data to be an ArrayList of HashMaps, which questionItems is.
            this.items = (ArrayList<HashMap<String, Object>>) data;
            this.inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("PollPreviewNewFragment", "polllist: " + items);
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {

                ViewHolder viewHolder = null;

                // A null view means ListView has no row to recycle, so one is inflated and its
                // views cached in a ViewHolder tag; a recycled row reuses that tag and skips the
                // lookups.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_preview_question_new, null);

                    viewHolder = new ViewHolder();
                    viewHolder.numText = (TextView) view.findViewById(R.id.tv_ques_num);
                    viewHolder.titleText = (TextView) view.findViewById(R.id.tv_ques_title);
                    viewHolder.optionAText = (TextView) view.findViewById(R.id.tv_ques_option_ans_a);
                    viewHolder.optionBText = (TextView) view.findViewById(R.id.tv_ques_option_ans_b);
                    viewHolder.optionCText = (TextView) view.findViewById(R.id.tv_ques_option_ans_c);
                    viewHolder.optionDText = (TextView) view.findViewById(R.id.tv_ques_option_ans_d);
                    viewHolder.optionEText = (TextView) view.findViewById(R.id.tv_ques_option_ans_e);
                    viewHolder.optionCLayout = (LinearLayout) view.findViewById(R.id.ll_ques_option_c);
                    viewHolder.optionDLayout = (LinearLayout) view.findViewById(R.id.ll_ques_option_d);
                    viewHolder.optionELayout = (LinearLayout) view.findViewById(R.id.ll_ques_option_e);
                    view.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                // Options C to E default to "" so each has a value on every path; only containsKey
                // decides whether their rows show.
                String numDesc, titleDesc, optionADesc, optionBDesc, optionCDesc="", optionDDesc="", optionEDesc="";

                // SimpleAdapter's getItem returns the map at this position in the shared list.
                final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

                numDesc = (String) item.get("questionNum");
                titleDesc = (String) item.get("question");
                optionADesc = (String) item.get("optionAnswerA");
                optionBDesc = (String) item.get("optionAnswerB");
                // A key that is present is read even if its value is empty, and an empty option
                // still gets a visible row below.
                if(item.containsKey("optionAnswerC")) {
                    optionCDesc = (String) item.get("optionAnswerC");
                }
                if(item.containsKey("optionAnswerD")) {
                    optionDDesc = (String) item.get("optionAnswerD");
                }
                if(item.containsKey("optionAnswerE")) {
                    optionEDesc = (String) item.get("optionAnswerE");
                }

                viewHolder.numText.setText(numDesc);
                viewHolder.titleText.setText(titleDesc);
                viewHolder.optionAText.setText(optionADesc);
                viewHolder.optionBText.setText(optionBDesc);

                // Both branches are needed because a recycled row may still show options from the
                // question it held before. In the example of a map with C but no D or E, row C
                // becomes visible with its text, and rows D and E are set to GONE.
                if(item.containsKey("optionAnswerC")) {
                    viewHolder.optionCLayout.setVisibility(View.VISIBLE);
                    viewHolder.optionCText.setText(optionCDesc);
                }else{
                    // The whole option layout is hidden, not just its text, so an absent option
                    // leaves no blank row.
                    viewHolder.optionCLayout.setVisibility(View.GONE);
                }
                if(item.containsKey("optionAnswerD")) {
                    viewHolder.optionDLayout.setVisibility(View.VISIBLE);
                    viewHolder.optionDText.setText(optionDDesc);
                }else{
                    viewHolder.optionDLayout.setVisibility(View.GONE);
                }
                if(item.containsKey("optionAnswerE")) {
                    viewHolder.optionELayout.setVisibility(View.VISIBLE);
                    viewHolder.optionEText.setText(optionEDesc);
                }else{
                    viewHolder.optionELayout.setVisibility(View.GONE);
                }



            } catch (Exception e) {
                // Any exception while binding is only logged, and the row is returned as far as it
                // was filled, or as null if inflating it failed.
                Log.e("CustomPollAdapter", "Error :"+e.getMessage());
            }
            return view;
        }


        /**
         * Caches the row's TextViews and also the C to E container layouts, which getView shows or
         * hides as a whole.
         */
        private class ViewHolder {

            TextView numText;
            TextView titleText;
            TextView optionAText;
            TextView optionBText;
            TextView optionCText;
            TextView optionDText;
            TextView optionEText;

            LinearLayout optionCLayout;
            LinearLayout optionDLayout;
            LinearLayout optionELayout;


        }

    }

    // Hide the soft keyboard
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the touched view, and flags 0 sets no extra conditions on
        // hiding.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    public void setListeners() {

        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            // Touching the poll layout while it has focus hides the soft keyboard
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Returning false leaves the touch unconsumed, so the layout and its children
                // still handle it.
                return false;
            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both Back controls do the same thing: pop the top entry of the activity's back
                // stack.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // This fragment's class name is passed under FRAGMENT_FROM.
                bundle.putString("FRAGMENT_FROM", "PollPreviewNewFragment");

                // Forwards the incoming fields under the same keys they arrived with.
                bundle.putString("pollingTittle", pollingTitle);
                bundle.putString("pollingDesc", pollingDesc);
                bundle.putString("questionlist", questionList);
                bundle.putString("optionlist", optionList);

                Fragment fragment = new PollSettingsNewFragment();
                fragment.setArguments(bundle);
                // Hide this fragment and add the settings fragment on the back stack
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Hiding instead of replacing keeps this fragment's view and its parsed list
                // alive, so popping the entry shows it again without running onCreateView a second
                // time.
                transaction.hide(PollPreviewNewFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("PollPreviewNewFragment");
                // commit schedules the transaction to run later on the main thread, not at once.
                transaction.commit();
            }
        });

    }


}
