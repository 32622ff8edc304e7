/*
 * Shows a searchable list of polls fetched from the web service, with taps that lead to voting or
 * result screens. onCreate reads the session token and the FRAGMENT_FROM argument. onCreateView
 * uses that argument to set up the toolbar and choose the role, wires the listeners, then calls
 * loadPolls. loadPolls checks connectivity, empties pollList and starts GetMyPollTask, which sends
 * the request off the UI thread and turns each poll into a map with string values and a preloaded
 * creator bitmap. On the UI thread the task appends those maps to pollList and binds a new
 * CustomPollAdapter, which draws each row and opens the follow-up screen on top of this fragment.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must contain R.id.frame_container, where every screen opened from here is
 * added. When opened from one of the five screens listed in onCreateView, it must also be an
 * AppCompatActivity with a support action bar and toolbar_title and toolbar_icon views.
 */
public class SharedPollFragment extends Fragment {
    int totalItems;
    /**
     * Created once in onCreate and reused by every GetMyPollTask, which shows it in onPreExecute
     * and dismisses it in onPostExecute.
     */
    ProgressDialog progressDialog;
    private EditText searchInput;
    private ListView listView;
    private LinearLayout pollLayout;
    private Button addNowButton;
    private RelativeLayout noPollLayout;
    private TextView noPollText;
    private CustomPollAdapter adapter;
    private TextView toolbarTitle;
    private ImageButton toolbarIcon;
    Fragment parentFragment = null;
    private AlertDialog dialog;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background thread's
     * writes visible to onPostExecute on the UI thread.
     */
    HashMap<String, Object> response;
    Boolean success;
    String error;
    JSONArray pollData;
    SessionManager sessionManager;
    /**
     * Action name sent as sAction for the poll list request.
     */
    String pollAction = "getPollings";
    /**
     * A single params object shared by all tasks; each request overwrites the same five keys, so
     * nothing carries over between searches.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * The same list object that CustomPollAdapter renders, so clearing it and calling
     * notifyDataSetChanged empties the visible list.
     */
    ArrayList<HashMap<String, Object>> pollList = new ArrayList<HashMap<String, Object>>();
    /**
     * Scratch values for the poll currently being parsed, overwritten for each entry in the
     * response array.
     */
    private int pollingId;
    private String pollingTitle;
    private String pollingDesc;
    private int minimumResponse;
    private int winPercentage;
    private String pollingStatus;
    private String pollExpiryDays;
    private String pollVoted;
    private String creatorName;
    private String creatorGender;
    private String creatorPhoto;
    private int totalResponse;

    private String question;
    private String questionDescription;
    private int optionId;
    private String option;
    private String optionAnswer;
    private String optionResponse;
    private String responsePercentage;
    /**
     * These stay empty strings unless the session reports a logged-in user in onCreate; token is
     * sent with every request.
     */
    private String companyId = "", userId = "", token = "", userType = "";
    private Boolean loggedIn = false;
    /**
     * userRole is sent as sRole and is either empty or "ADMIN", as decided in onCreateView.
     */
    private String fragmentFrom = "", userRole = "";
    final int pageSize = 30;
    int pageOffset = 0;
    Boolean loading = false;
    /**
     * Universal Image Loader's process-wide singleton, which needs to have been initialised with a
     * configuration before loadImageSync is called on it.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Tells the user they have already voted on a poll; row clicks open it when the voted flag is
     * exactly "Y".
     */
    private void showVotedDialog() {
        LayoutInflater adbInflater = LayoutInflater.from(getActivity());
        View convertView = adbInflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(convertView);
        // Not cancelable, so only the OK button closes the dialog.
        builder.setCancelable(false);

        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_root);
        Button btnOK = (Button) convertView.findViewById(R.id.btn_ok);
        TextView tvMessage = (TextView) convertView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);

        // On Lollipop and newer the rounded dialog and button backgrounds are applied; older
        // versions keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure while setting the icon or text is only logged, and the dialog is still shown.
        try
        {
            imgIcon.setImageResource(R.drawable.icn_poll_voted_green_round);
            tvMessage.setText(getResources().getString(R.string.txt_voted_msg));
        }
        catch (Exception ex)
        {
            Log.e("SharedPollFragment", "" + ex.getMessage());
        }

        // Kept in the dialog field so the OK listener can dismiss this instance.
        dialog = builder.create();
        // A transparent window background lets the custom rounded background show without the
        // default dialog frame around it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_epolling, container, false);

        // Only these five callers get the action bar shown and retitled; for any other value,
        // including the empty default, the toolbar is left untouched.
        if (fragmentFrom.equalsIgnoreCase("ResidentHomeActivity") ||
                fragmentFrom.equalsIgnoreCase("VotingFragment") ||
                fragmentFrom.equalsIgnoreCase("ResidentMenuFragment") ||
                fragmentFrom.equalsIgnoreCase("ResidenceHomeBottomMenuFragment") ||
                fragmentFrom.equalsIgnoreCase("MoreUserMenuFragment"))
        {
            ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().show();
            toolbarTitle = (TextView)getActivity().findViewById(R.id.toolbar_title);
            toolbarTitle.setText(getResources().getString(R.string.txt_epolling));
            toolbarIcon = (ImageButton)getActivity().findViewById(R.id.toolbar_icon);
            toolbarIcon.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_search2));
            toolbarIcon.setVisibility(View.GONE);
        }

        // Keeps the soft keyboard hidden when the screen opens, even though the search box is the
        // first input.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchInput = (EditText) rootView.findViewById(R.id.edt_input_search);
        listView = (ListView) rootView.findViewById(R.id.lv_poll);
        pollLayout = (LinearLayout) rootView.findViewById(R.id.ll_poll);
        addNowButton = (Button) rootView.findViewById(R.id.btn_add_now);
        noPollLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_poll);
        noPollText = (TextView) rootView.findViewById(R.id.tv_no_poll);

        searchInput.setHint(R.string.txt_search);
        noPollText.setText(getResources().getString(R.string.txt_no_shared_poll));
        addNowButton.setVisibility(View.GONE);

        // Any text left in the search box is cleared, so the first load below runs with an empty
        // keyword.
        if(!searchInput.getText().toString().equals(""))
        {
            searchInput.setText("");
        }

        // Example: FRAGMENT_FROM "VotingFragment" leaves userRole empty, while
        // "ResidenceHomeBottomMenuFragment" or a missing argument sets "ADMIN", even though both
        // of those screens get the toolbar setup above.
        if (!fragmentFrom.equalsIgnoreCase("ResidentHomeActivity") &&
                !fragmentFrom.equalsIgnoreCase("VotingFragment") &&
                !fragmentFrom.equalsIgnoreCase("ResidentMenuFragment"))
        {
            userRole = "ADMIN";
        }

        // Hides the keyboard whenever the search box loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returns false so the touch still reaches the views inside the layout; it only hides the
        // keyboard when the layout itself holds focus.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // The search runs only on key-down of Enter, reusing the current text as the keyword;
        // returning false for other keys lets the EditText handle normal typing.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            loadPolls(userRole, "");
                            hideKeyboard(v);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // The button is hidden in onCreateView, but the listener would open NewPollFragment over
        // this list.
        addNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment _fragment = new NewPollFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SharedPollFragment");
                _fragment.setArguments(bundle);
                FragmentTransaction ft = fm.beginTransaction();
                // Hiding rather than replacing keeps this fragment and its list alive, so popping
                // the back stack shows it again as it was.
                ft.hide(SharedPollFragment.this);
                ft.add(R.id.frame_container, _fragment);
                ft.addToBackStack("SharedPollFragment");
                ft.commit();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // One past the index of the last visible row. Example: first visible 25 and 5
                // visible rows give 30, which matches a total of 30 when the last row is on
                // screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // Request the next page once the end of a full page has been scrolled into view
                if((totalItems >= totalItemCount) && (lastInScreen == totalItemCount) && (totalItemCount > visibleItemCount) &&
                        (totalItemCount != 0) && (totalItemCount % pageSize == 0))
                {
                    if(!loading) {
                        loading = true;
                        pageOffset += pageSize;
                        loadPolls(userRole, "");
                    }
                }
            }
        });

        // The initial load uses the cleared keyword and the role chosen above.
        loadPolls(userRole, "");
        return rootView;
    }

    /**
     * type is passed straight through as sType; the calls in this class always pass an empty
     * string.
     */
    public void loadPolls(String role, String type)
    {
        // The keyword is read before the connectivity checks, so the task searches with the text
        // present when the search was triggered.
        String keyword = searchInput.getText().toString();
        if(CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if(CommonUtilities.isHostReachable())
            {
                // The old rows are cleared and the adapter notified before the request starts, so
                // the list is empty while the task runs.
                pollList.clear();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                // Each call starts a new task with the session token captured in onCreate.
                new GetMyPollTask(pollAction, token, role, type, keyword).execute();
                CommonUtilities.loggedOutFlag = false;
            }
            else
            {
                // On failure no task starts, so any progress dialog held by CommonUtilities is
                // closed here and a message dialog explains the problem.
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Runs the poll request and parses it on a background thread, then updates pollList and the
     * list views on the UI thread.
     */
    private class GetMyPollTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String role;
        private final String type;
        private final String keyword;
        /**
         * Results are built here off the UI thread and only merged into pollList in onPostExecute,
         * so the adapter's list is never changed from the background thread.
         */
        private final ArrayList<HashMap<String, Object>> loadedPolls = new ArrayList<HashMap<String, Object>>();

        GetMyPollTask(String action, String token, String role, String type, String keyword) {
            this.action = action;
            this.token = token;
            this.role = role;
            this.type = type;
            this.keyword = keyword;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sRole", role);
            requestParams.put("sType", type);
            requestParams.put("sKeyword", keyword);

            // Blocking network call; it runs in doInBackground so the UI thread is not held up.
            response = webService.sendRequest(requestParams);
            // The response values are converted through toString, so success is true only when the
            // "success" value's text parses as true.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if(success)
            {
                try
                {
                    if(action == pollAction)
                    {
                        pollData = new JSONArray(response.get("data").toString());

                        for (int x = 0; x < pollData.length(); x++)
                        {
                            JSONObject pollObject = pollData.getJSONObject(x);

                            pollingId = pollObject.getInt("pollingId");
                            pollingTitle = pollObject.getString("pollingTittle");
                            pollingDesc = pollObject.getString("pollingDesc");
                            minimumResponse = pollObject.getInt("minimumResponse");
                            winPercentage = pollObject.getInt("winPercentage");
                            pollingStatus = pollObject.getString("pollingStatus");
                            pollExpiryDays = pollObject.getString("expiryDays");
                            pollVoted = pollObject.getString("voted");
                            creatorName = pollObject.getString("creatorName");
                            creatorGender = pollObject.getString("creatorGender");
                            creatorPhoto = pollObject.getString("creatorPhoto");
                            totalResponse = pollObject.getInt("totalResponse");

                            JSONArray arrayQuestions = new JSONArray(pollObject.getString("Questions"));

                            for(int k = 0;k < arrayQuestions.length();k++)
                            {
                                JSONObject questionObject = arrayQuestions.getJSONObject(k);

                                question = questionObject.getString("question");
                                questionDescription = questionObject.getString("questionDescription");

                                JSONArray arrayOptions = new JSONArray(questionObject.getString("Options"));

                                for(int l = 0;l < arrayOptions.length();l++)
                                {
                                    JSONObject optionObject = arrayOptions.getJSONObject(l);

                                    optionId = optionObject.getInt("optionId");
                                    option = optionObject.getString("option");
                                    optionAnswer = optionObject.getString("optionAnswer");
                                    optionResponse = optionObject.getString("optionResponse");
                                    responsePercentage = optionObject.getString("responsePercentage");
                                }
                            }

                            // Numbers are stored as strings; getView converts pollingId and
                            // totalResponse back with Integer.parseInt.
                            HashMap<String, Object> pollInfo = new HashMap<>();

                            pollInfo.put("pollingId", Integer.toString(pollingId));
                            pollInfo.put("pollingTittle", pollingTitle);
                            pollInfo.put("pollingDesc", pollingDesc);
                            pollInfo.put("minimumResponse", Integer.toString(minimumResponse));
                            pollInfo.put("winPercentage", Integer.toString(winPercentage));
                            pollInfo.put("pollingStatus", pollingStatus);
                            pollInfo.put("expiryDays", pollExpiryDays);
                            pollInfo.put("voted", pollVoted);
                            pollInfo.put("creatorName", creatorName);
                            pollInfo.put("creatorGender", creatorGender);
                            pollInfo.put("totalResponse", Integer.toString(totalResponse));
                            // The photo is downloaded synchronously here, on the background
                            // thread. A value of "null" or an empty string stores null, which
                            // getView replaces with a default picture chosen by gender.
                            pollInfo.put("creatorPhoto", (!creatorPhoto.equals("null") && !creatorPhoto.equals("")) ? imageLoader.loadImageSync(creatorPhoto) : null);

                            loadedPolls.add(pollInfo);
                        }
                    }
                }
                catch(JSONException e)
                {
                    // Marking the response as failed makes onPostExecute show the no-poll layout
                    // instead of a partly parsed list.
                    success = false;
                    e.printStackTrace();
                    Log.d("SharedPollFragment", "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e("SharedPollFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog object comes from onCreate() and is reused for every request.
            progressDialog.setCancelable(false);
            // The window background is made transparent and the custom loading layout replaces the
            // dialog's default content once it is shown.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // A successful response with an empty data array still takes this branch, so an empty
            // list is shown and the no-poll text stays hidden.
            if(success)
            {
                listView.setVisibility(View.VISIBLE);
                noPollLayout.setVisibility(View.GONE);

                // New rows are appended to the list that loadPolls cleared before starting this
                // task.
                pollList.addAll(loadedPolls);
                Log.d("Robin", String.valueOf(pollData.length()));

                try
                {
                    // A new adapter is built over pollList on every load; the empty from and to
                    // arrays leave all binding to CustomPollAdapter.getView.
                    adapter = new CustomPollAdapter(getActivity(), pollList, R.layout.list_single_shared_polling,
                            new String[] { }, new int[] { });

                    listView.setAdapter(adapter);
                    listView.setTextFilterEnabled(true);
                    adapter.notifyDataSetChanged();
                }
                catch (Exception ex)
                {
                    Log.e("SharedPollFragment", "Error :" + ex.getMessage());
                }
            }
            else
            {
                // Failed requests and JSON errors both end here, showing the no-poll text in place
                // of the list.
                listView.setVisibility(View.GONE);
                noPollLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is bound to the activity present at creation and reused for every load.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity());

        // Session values are read only for a logged-in user; otherwise token stays empty and is
        // still sent with requests.
        if (sessionManager.isLoggedIn())
        {
            loggedIn = true;
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
            Log.d("SharedPollFragment", "usertype: " + userType);
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Callers must supply FRAGMENT_FROM, because onCreateView() calls equalsIgnoreCase on this value
            // without a null check.
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("SharedPollFragment", "bundle: " + bundle + fragmentFrom);
        }
    }

    /**
     * Renders each poll map as a row and routes taps on its status icon or result text to the
     * matching screen.
     */
    public class CustomPollAdapter extends SimpleAdapter implements Filterable
    {
        private ArrayList<HashMap<String, Object>> pollItems = new ArrayList<>();
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private Context context;
        private ArrayList<ProgressBar> processBars = new ArrayList<ProgressBar>();

        public CustomPollAdapter(Context context, List<? extends Map<String, ?>> data, int resourse, String[] from, int[] to)
        {
            // SimpleAdapter keeps this data list for getCount and getItem, so rows reflect later
            // changes to pollList once notifyDataSetChanged is called.
            super(context, data, resourse, from, to);
            this.context = context;
            // The cast requires the caller to pass an ArrayList of HashMaps, as onPostExecute does
            // with pollList.
            pollItems = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("SharedPollFragment", "polllist: " + pollItems);
        }

        /**
         * Rebinds every view on each call because rows are recycled; the listeners are replaced
         * each time so they capture the current row's pollingId and voted flag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            try
            {
                ViewHolder holder = null;

                // A new row is inflated only when there is no recycled view; its child views are
                // cached in a ViewHolder stored as the view's tag.
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.list_single_shared_polling, null);
                    holder = new ViewHolder();
                    holder.photo = (ImageView) convertView.findViewById(R.id.img_photo);
                    holder.photoProgress = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    holder.pollName = (TextView) convertView.findViewById(R.id.tv_poll_name);
                    holder.responseInfo = (TextView) convertView.findViewById(R.id.tv_totalresponses_remduration);
                    holder.createdBy = (TextView) convertView.findViewById(R.id.tv_created_by);
                    holder.resultText = (TextView) convertView.findViewById(R.id.tv_result);
                    holder.votedIcon = (ImageView) convertView.findViewById(R.id.img_voted);

                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }

                HashMap<String, Object> selectedPoll;
                // getItem returns the map at this position from the list given to the constructor.
                selectedPoll = (HashMap<String, Object>) getItem(position);

                // pollingId and totalResponse were stored as strings, so they are parsed back to
                // int here.
                final int pollingId = Integer.parseInt(selectedPoll.get("pollingId").toString());
                final String pollingName = (String)selectedPoll.get("pollingTittle");
                final int pollingTotalResponse = Integer.parseInt(selectedPoll.get("totalResponse").toString());
                final String remainingDuration = (String)selectedPoll.get("expiryDays");
                final String creator = (String)selectedPoll.get("creatorName");
                final String creatorGender = (String)selectedPoll.get("creatorGender");
                final Bitmap creatorPhoto = (Bitmap)selectedPoll.get("creatorPhoto");
                final String voted = (String)selectedPoll.get("voted");
                final String pollStatus = (String)selectedPoll.get("pollingStatus");

                // A downloaded bitmap wins; otherwise "F" gets the female default and any other
                // value, including "M", gets the male default.
                if(creatorPhoto != null)
                {
                    holder.photo.setImageBitmap(creatorPhoto);
                }
                else
                {
                    if(creatorGender.equals("M"))
                    {
                        holder.photo.setImageResource(R.drawable.default_photo_male_user);
                    }
                    else if(creatorGender.equals("F"))
                    {
                        holder.photo.setImageResource(R.drawable.default_photo_female_user);
                    }
                    else
                    {
                        holder.photo.setImageResource(R.drawable.default_photo_male_user);
                    }
                }

                // Built as "<remaining duration>: 3 <days>" for expiryDays "3", and replaced with
                // the expired text below when the status is "T".
                String descString = getResources().getString(R.string.txt_remaining_duration) + ": " + remainingDuration + " " + getResources().getString(R.string.txt_days);
                holder.pollName.setText(pollingName);
                // The creator's name is put in place of the [name] placeholder in the string
                // resource.
                holder.createdBy.setText(getResources().getString(R.string.txt_created_by).replace("[name]", creator));

                // Status "T" shows the result link instead of the vote icon; the comparison
                // ignores case.
                if(pollStatus.equalsIgnoreCase("T"))
                {
                    holder.resultText.setVisibility(View.VISIBLE);
                    holder.votedIcon.setVisibility(View.GONE);
                    descString = getResources().getString(R.string.txt_remaining_duration) + ": " + getResources().getString(R.string.txt_expired);
                }
                else if(pollStatus.equalsIgnoreCase("A"))
                {
                    // Status "A" hides the result link and shows the vote icon: green when voted
                    // is "Y", red when it is "N".
                    holder.resultText.setVisibility(View.GONE);
                    holder.votedIcon.setVisibility(View.VISIBLE);

                    if(voted.equalsIgnoreCase("Y"))
                    {
                        holder.votedIcon.setImageResource(R.drawable.icn_green_poll);
                    }
                    else if(voted.equalsIgnoreCase("N"))
                    {
                        holder.votedIcon.setImageResource(R.drawable.icn_red_poll);
                    }
                }

                // Example: 12 responses and 3 remaining days give "<responses>: 12  <remaining
                // duration>: 3 <days>", with two spaces between the parts.
                holder.responseInfo.setText(getResources().getString(R.string.txt_responses) + ": " + pollingTotalResponse
                        + "  " + descString);

                // Reveal the photo and hide its progress bar after a short delay
                final ViewHolder finalHolder = holder;
                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        finalHolder.photo.setVisibility(View.VISIBLE);
                        finalHolder.photoProgress.setVisibility(View.GONE);
                    }
                }, 1000);

                // Tapping the icon shows the already-voted dialog for voted exactly "Y" and opens
                // VotingFragment with the pollingId for anything else.
                holder.votedIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(voted.equals("Y"))
                        {
                            showVotedDialog();
                        }
                        else
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "SharedPollFragment");
                            bundle.putInt("pollingId", pollingId);
                            // Passes the user type read from the session in onCreate().
                            bundle.putString("userType", userType);

                            Fragment _fragment = new VotingFragment();
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            _fragment.setArguments(bundle);
                            // Same hide, add and back stack pattern as the add button, so Back
                            // returns to this list unchanged.
                            ft.hide(SharedPollFragment.this);
                            ft.add(R.id.frame_container, _fragment);
                            ft.addToBackStack("SharedPollFragment");
                            ft.commit();
                        }
                    }
                });

                // Opens PollResultNewFragment for this poll and passes the localized result label
                // as its status.
                holder.resultText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "SharedPollFragment");
                        bundle.putInt("pollingId", pollingId);
                        bundle.putString("status", getResources().getString(R.string.txt_result));

                        Fragment _fragment = new PollResultNewFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        _fragment.setArguments(bundle);
                        ft.hide(SharedPollFragment.this);
                        ft.add(R.id.frame_container, _fragment);
                        ft.addToBackStack("SharedPollFragment");
                        ft.commit();
                    }
                });
            }
            catch (Exception ex)
            {
                Log.e("CustomPollAdapter", "Error :" + ex.getMessage());
            }
            // If anything above throws, the error is only logged and the view is returned as far
            // as it had been bound.
            return convertView;
        }

        /**
         * Caches a row's child views so recycled rows skip repeated findViewById lookups.
         */
        private class ViewHolder
        {
            ImageView photo;
            ProgressBar photoProgress;
            TextView pollName, responseInfo, createdBy, resultText;
            ImageView votedIcon;
        }
    }

    /**
     * Uses the window token of the given view to close the soft keyboard; the flags value 0 adds
     * no extra conditions.
     */
    public void hideKeyboard(View v) {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
