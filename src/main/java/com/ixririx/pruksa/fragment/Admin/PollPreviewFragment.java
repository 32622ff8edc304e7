/*
 * Shows a read-only preview of a poll being built: its title, an optional description and a list
 * of questions with options A and B, then passes the poll data on to a settings step. The Fragment
 * lifecycle runs onCreate before onCreateView, so the poll fields and the JSON question text are
 * read from the arguments first. onCreateView then builds the views, turns each JSON question into
 * a map and hands the list to the inner adapter, which fills one row per map through a cached
 * ViewHolder. Both Back controls pop the back stack, and Next hides this fragment and stacks
 * PollSettingsFragment with the title, description, question list and option list strings it
 * received.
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

public class PollPreviewFragment extends Fragment {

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
    /**
     * These question fields are scratch values rewritten for each parsed question, so after
     * initViews they hold the last question's values.
     */
    private String question;
    private String questionDescription;
    private String optionAnswerA;
    private String optionAnswerB;
    private String questionNum;

    /**
     * Both strings come from the arguments and go to the settings fragment unchanged; this class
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
     * The adapter keeps this same list object, so both see the same rows; it lives as long as the
     * fragment instance, and initViews appends to it without clearing it first.
     */
    ArrayList<HashMap<String, Object>> questionItems = new ArrayList<HashMap<String, Object>>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_poll_preview, container, false);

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
        // pollingDesc must be non-null by this point, since equals is called on it. It is filled
        // from args in onCreate(Bundle), and so is pollingTitle. An empty description hides the view
        // rather than leaving a blank gap.
        if (!pollingDesc.equals("")) {
            pollDescText.setVisibility(View.VISIBLE);
            pollDescText.setText(pollingDesc);
        } else {
            pollDescText.setVisibility(View.GONE);
        }

        try{
            // If questionsJson is not valid JSON array text, the JSONException goes to the catch
            // below and no rows are added. For example, an array of two question objects yields
            // two maps, in array order.
            JSONArray jsonArr = new JSONArray(questionsJson);

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject post = jsonArr.getJSONObject(i);

                // getString throws when a key is missing, so each question needs all five keys; a
                // failure ends the loop, and the maps already added stay in the list and are still
                // shown.
                question = post.getString("question");
                questionDescription = post.getString("questionDescription");
                optionAnswerA = post.getString("optionAnswerA");
                optionAnswerB = post.getString("optionAnswerB");
                questionNum = post.getString("questionNum");

                //pass data into adapter
                HashMap<String, Object> questionList = new HashMap<String, Object>();
                // A new map per question keeps each row's values apart; the local named
                // questionList hides the field of the same name, which stays untouched.
                questionList.put("question", question);
                questionList.put("questionDescription", questionDescription);
                questionList.put("optionAnswerA", optionAnswerA);
                questionList.put("optionAnswerB", optionAnswerB);
                questionList.put("questionNum", questionNum);

                questionItems.add(questionList);
            }
        } catch (JSONException e){
            e.printStackTrace();
            Log.d("PollPreviewFragment", "Fail to catch json data. ");
        }

        Log.d("PollPreviewFragment", "quesList: " + questionItems);


        // Empty from and to arrays mean SimpleAdapter binds nothing on its own; all binding is
        // done in the overridden getView.
        pollAdapter = new CustomPollAdapter(getActivity(), questionItems, R.layout.list_single_preview_question, new String[] {}, new int[] {});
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
            // This block only runs when sessionManager.isLoggedIn() is true. Otherwise companyId stays ""
            // and token stays null.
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

            Log.d("PollPreviewFragment", "bundle: " + args);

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
            Log.d("PollPreviewFragment", "polllist: " + items);
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {

                ViewHolder viewHolder = null;

                // A null view means ListView has no row to recycle, so one is inflated and its
                // TextViews cached in a ViewHolder tag; recycled rows reuse that tag and skip the
                // lookups.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_preview_question, null);

                    viewHolder = new ViewHolder();
                    viewHolder.numText = (TextView) view.findViewById(R.id.tv_ques_num);
                    viewHolder.titleText = (TextView) view.findViewById(R.id.tv_ques_title);
                    viewHolder.descText = (TextView) view.findViewById(R.id.tv_ques_desc);
                    viewHolder.optionAText = (TextView) view.findViewById(R.id.tv_ques_option_ans_a);
                    viewHolder.optionBText = (TextView) view.findViewById(R.id.tv_ques_option_ans_b);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                String numDesc, titleDesc, descDesc, optionADesc, optionBDesc;

                // SimpleAdapter's getItem returns the map at this position in the shared list.
                final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

                numDesc = (String) item.get("questionNum");
                titleDesc = (String) item.get("question");
                descDesc = (String) item.get("questionDescription");
                optionADesc = (String) item.get("optionAnswerA");
                optionBDesc = (String) item.get("optionAnswerB");

                viewHolder.numText.setText(numDesc);

                viewHolder.titleText.setText(titleDesc);

                // Visibility is set on both branches because a recycled row may still carry the
                // state of the question it showed before.
                if (!descDesc.equals("")) {
                    viewHolder.descText.setVisibility(View.VISIBLE);
                    viewHolder.descText.setText(descDesc);
                } else {
                    viewHolder.descText.setVisibility(View.GONE);
                }

                viewHolder.optionAText.setText(optionADesc);
                viewHolder.optionBText.setText(optionBDesc);

            } catch (Exception e) {
                // Any exception while binding is only logged, and the row is returned as far as it
                // was filled, or as null if inflating it failed.
                Log.e("CustomPollAdapter", "Error :"+e.getMessage());
            }
            return view;
        }


        /**
         * Holds one row's TextViews so each row looks them up only once.
         */
        private class ViewHolder {

            TextView numText;
            TextView titleText;
            TextView descText;
            TextView optionAText;
            TextView optionBText;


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
                bundle.putString("FRAGMENT_FROM", "PollPreviewFragment");

                // Forwards the incoming fields under the same keys they arrived with.
                bundle.putString("pollingTittle", pollingTitle);
                bundle.putString("pollingDesc", pollingDesc);
                bundle.putString("questionlist", questionList);
                bundle.putString("optionlist", optionList);

                Fragment fragment = new PollSettingsFragment();
                fragment.setArguments(bundle);
                // Hide this fragment and add the settings fragment on the back stack
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Hiding instead of replacing keeps this fragment's view and its parsed list
                // alive, so popping the entry shows it again without running onCreateView a second
                // time.
                transaction.hide(PollPreviewFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("PollPreviewFragment");
                // commit schedules the transaction to run later on the main thread, not at once.
                transaction.commit();
            }
        });

    }


}
