/*
 * Shows the logged-in admin's own polls, filtered by a search keyword, and lets the admin open
 * results, start a new poll or delete one. onCreate reads the session token, and onCreateView
 * wires the views and calls loadPollings. loadPollings checks connectivity, empties pollList and
 * starts a GetMyPollTask, whose doInBackground sends the request and turns the JSON into row maps.
 * Its onPostExecute appends those rows on the UI thread and binds a fresh CustomPollAdapter.
 * Deletion runs from the swipe-revealed trash button through a confirm dialog, deletePoll and
 * DeletePollTask, which swaps in a new TabEPollingFragment on success. Both tasks share
 * requestParams, response and success as fragment fields.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabEPollingFragment;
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

public class MyPollFragment extends Fragment{

    /**
     * Created once in onCreate and reused by every GetMyPollTask, which shows it in onPreExecute
     * and dismisses it in onPostExecute.
     */
    ProgressDialog progressDialog;

    Fragment parentFragment = null;
    /**
     * Holds whichever of the two dialogs was built last; their button listeners dismiss through
     * this field, so it always points at the dialog just shown.
     */
    private AlertDialog alertDialog;

    /**
     * Written by the background thread of either task and read back in the same task; the get and
     * delete flows both use these shared fields.
     */
    HashMap<String, Object> response;
    String getPollingsAction = "getPollings";
    String deletePollingAction = "deletePolling";
    /**
     * One params object is reused for every request, and each put replaces only the key it names.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Backing list handed to the adapter; it is cleared in loadPollings and refilled only in
     * GetMyPollTask.onPostExecute.
     */
    ArrayList<HashMap<String, Object>> pollList = new ArrayList<HashMap<String, Object>>();
    /**
     * Last parsed "data" array, kept so onPostExecute can log its length.
     */
    JSONArray pollings;
    SessionManager sessionManager;
    String errorMessage;
    Boolean success;

    private String companyId = "";
    private String userId = "";
    /**
     * Stays "" unless the session reports a logged-in user in onCreate, and is then sent as sToken
     * on every request.
     */
    private String token = "";
    private String userType = "";
    private Boolean loggedIn = false;
    private String fragmentFrom = "";
    private Button addNowButton;
    private LinearLayout pollLayout;
    private RelativeLayout noPollLayout;
    private TextView noPollText;
    private ListView pollListView;
    private CustomPollAdapter pollAdapter;
    private EditText searchInput;

    /**
     * Scratch values overwritten for each JSON object while GetMyPollTask parses; each row map
     * gets its own copies.
     */
    private int pollingId;
    private String pollingTitle;
    private String pollingDesc;
    private int minimumResponse;
    private int winPercentage;
    private String pollingStatus;
    private String expiryDays;
    private String voted;
    private String creatorName;
    private String creatorGender;
    private String creatorPhoto;
    private int totalResponses;
    final int pageSize = 30;  //items per page
    int pageStart;
    int totalCount = 0;
    Boolean isLoading = false;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Informs the user that an ongoing poll (status "A") has no result screen to open; it has a
     * single OK button and cannot be cancelled by back or outside touch.
     */
    private void showOngoingPollDialog() {
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View layout = mInflater.inflate(R.layout.dialog_common,
                null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(layout);
        dialogBuilder.setCancelable(false);

        LinearLayout llRoot = (LinearLayout) layout.findViewById(R.id.layout_root);
        Button btnOK = (Button) layout.findViewById(R.id.btn_ok);
        TextView tvOngoingPollMsg = (TextView) layout.findViewById(R.id.tv_msg);
        ImageView ivAlertIcon = (ImageView) layout.findViewById(R.id.img_icon);

        //change background drawable for lollipop and above version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            ivAlertIcon.setImageResource(R.drawable.icon_alert);
            tvOngoingPollMsg.setText(getResources().getString(R.string.txt_on_going_poll_msg));
        } catch (Exception e) {
            Log.e("MyPollFragment", "" + e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        // A transparent window background lets the layout's own rounded background show instead of
        // the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Asks before deleting; pollingId is passed in from the tapped row's trash button and shadows
     * the field of the same name.
     */
    private void showDeletePollDialog(final int pollingId) {
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View layout = mInflater.inflate(R.layout.dialog_common_two_button,
                null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(layout);
        dialogBuilder.setCancelable(false);

        LinearLayout llRoot = (LinearLayout) layout.findViewById(R.id.layout_root);
        // The confirm action is bound to the view with id btn_negative and the back action to
        // btn_positive; the ids and labels are crossed, so keep them paired when editing the
        // layout.
        Button btnYes = (Button) layout.findViewById(R.id.btn_negative);
        Button btnNo = (Button) layout.findViewById(R.id.btn_positive);
        TextView tvOngoingPollMsg = (TextView) layout.findViewById(R.id.tv_msg);
        ImageView ivAlertIcon = (ImageView) layout.findViewById(R.id.img_icon);

        //change background drawable for lollipop and above version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llRoot.setBackgroundResource(R.drawable.common_dialog);
            btnYes.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnNo.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            btnYes.setText(getResources().getString(R.string.txt_confirm));
            btnNo.setText(getResources().getString(R.string.txt_action_back));
            ivAlertIcon.setImageResource(R.drawable.icon_alert);
            tvOngoingPollMsg.setText(getResources().getString(R.string.txt_delete_poll_msg));
        } catch (Exception e) {
            Log.e("MyPollFragment", "" + e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete request starts before the dialog closes; its progress and result are
                // handled by DeletePollTask, not by this dialog.
                deletePoll(pollingId);
                alertDialog.dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Key Enter in the search box reloads the list with the typed keyword, and scrolling to
        // the end of a full page asks for another load.
        View view = inflater.inflate(R.layout.fragment_epolling, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        pollListView = (ListView) view.findViewById(R.id.lv_poll);
        pollLayout = (LinearLayout) view.findViewById(R.id.ll_poll);
        addNowButton = (Button) view.findViewById(R.id.btn_add_now);
        noPollLayout = (RelativeLayout) view.findViewById(R.id.rl_no_poll);
        noPollText = (TextView) view.findViewById(R.id.tv_no_poll);
        searchInput.setHint(R.string.txt_poll_name);
        noPollText.setText(getResources().getString(R.string.txt_no_my_poll));

        //clear edittext text
        if(!searchInput.getText().toString().equals("")) {
            searchInput.setText("");
        }

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Returning false lets the touch continue to the child views, so this listener only hides
        // the keyboard when the layout itself holds focus.
        pollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View view, final int keyCode, KeyEvent event) {
                // Only the key-down of Enter is consumed, which runs the search once per press
                // instead of also on key-up; every other key returns false and reaches the
                // EditText as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // The search sends the current text as sKeyword and replaces the whole
                            // list with the results.
                            loadPollings("ADMIN", "MY");
                            hideKeyboard(view);
                            return true;

                        default:
                            break;
                    }
                    return true;
                }
                return false;
            }
        });

        addNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = new NewPollFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "MyPollFragment");
                fragment.setArguments(args);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Hiding instead of replacing keeps this fragment's view and list alive, so
                // pressing back under the "MyPollFragment" back-stack entry shows it again
                // unchanged.
                fragmentTransaction.hide(MyPollFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("MyPollFragment");
                fragmentTransaction.commit();
            }
        });

        pollListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of a full page is reached
                if ((totalCount >= totalItemCount) && (totalItemCount > visibleItemCount) && (firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 && totalItemCount % pageSize == 0 && !isLoading) {
                    isLoading = true;
                    pageStart = pageStart + pageSize;
                    loadPollings("ADMIN", "MY");
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // The first load runs each time the view is created, after all listeners are set up.
        loadPollings("ADMIN", "MY");
        return view;
    }

    /**
     * Renders each poll row with its title, response count and remaining days. It reads its data
     * from the same pollList object the fragment fills, so notifyDataSetChanged on it reflects
     * clears and appends.
     */
    public class CustomPollAdapter extends SimpleAdapter implements Filterable {

        private Context context;
        private ArrayList<HashMap<String, String>> pollList = new ArrayList<HashMap<String, String>>();
        public LayoutInflater inflater = null;
        private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public CustomPollAdapter(Context applicationContext,
                                 List<? extends Map<String, ?>> data, int resource, String[] from,
                                 int[] to) {
            super(applicationContext, data, resource, from, to);
            context = applicationContext;
            // The cast works because every value GetMyPollTask stores for the keys read in getView
            // is a String, including the numbers it converts with Integer.toString.
            pollList = (ArrayList<HashMap<String, String>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("MyPollFragment", "polllist: " + pollList);
        }

        /**
         * Recycles rows through a ViewHolder kept in the view tag. Any parsing or lookup error is
         * logged and the view is still returned, with whatever text it held before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {

                ViewHolder holder;
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_my_polling, null);
                    holder = new ViewHolder();
                    holder.nameText = (TextView) view.findViewById(R.id.tv_poll_name);
                    holder.responsesText = (TextView) view.findViewById(R.id.tv_responses);
                    holder.durationText = (TextView) view.findViewById(R.id.tv_remaining_duration);
                    holder.trashButton = (ImageButton) view.findViewById(R.id.img_trash);
                    holder.swipeLayout = (SwipeLayout) view.findViewById(R.id.sl_reveal);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // Set on every bind, since recycled rows come back with the mode of their first
                // inflation.
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

                HashMap<String, String> map = (HashMap<String, String>) getItem(position);

                // The numeric fields arrive as strings, so "12" becomes 12 here; a value that is
                // not a number throws and drops into the catch below.
                final int pollingId = Integer.parseInt((String) map.get("pollingId"));
                String pollingTitle = (String) map.get("pollingTittle");
                int totalResponses = Integer.parseInt((String) map.get("totalResponse"));
                String expiryDays = (String) map.get("expiryDays");
                String pollingStatus = (String) map.get("pollingStatus");

                holder.nameText.setText(pollingTitle);
                holder.responsesText.setText(getResources().getString(R.string.txt_responses)+ ": " + totalResponses);
                holder.durationText.setText(getResources().getString(R.string.txt_remaining_duration)+ ": " + expiryDays + " " + getResources().getString(R.string.txt_days));

                //expired polls show remaining_duration as expired
                if(pollingStatus.equalsIgnoreCase("T")){
                    holder.durationText.setText(getResources().getString(R.string.txt_remaining_duration) + ": " + getResources().getString(R.string.txt_expired));
                }

                // A new listener is set on each bind so a recycled row deletes the poll it
                // currently shows, not the one it first displayed.
                holder.trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeletePollDialog(pollingId);
                    }
                });
            } catch (Exception e) {
                Log.e("CustomPollAdapter", "Error :" + e.getMessage());
            }
            return view;
        }


        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {
            TextView nameText, responsesText, durationText;
            /**
             * Typed as ImageView, the parent of the ImageButton it is given, so setOnClickListener
             * on it works the same.
             */
            ImageView trashButton;
            SwipeLayout swipeLayout;
        }
    }

    /**
     * role and pollType are sent as sRole and sType; all callers in this class pass "ADMIN" and
     * "MY". Network availability is checked first, then host reachability, and each failure shows
     * its own message instead of starting a request.
     */
    public void loadPollings(final String role, final String pollType){
        boolean internetWarning = CommonUtilities.isNetworkAvailable(getActivity());
        String networkMsg;
        if (internetWarning) {
            boolean emulatorCheck = CommonUtilities.isHostReachable();
            if(emulatorCheck) {
                // The keyword is read from the search box at call time, so paging and Enter both
                // send whatever text is currently typed.
                String  keyword = searchInput.getText().toString();

                // Emptying the list and notifying the adapter before the request makes old rows
                // disappear at once; the new rows are added only when the task finishes.
                pollList.clear();
                if (pollAdapter != null) {
                    pollAdapter.notifyDataSetChanged();
                }
                new GetMyPollTask(getPollingsAction, token, role, pollType, keyword).execute();
                CommonUtilities.loggedOutFlag = false;
            }
            else{
                // These failure branches close the shared CommonUtilities progress dialog, not
                // this fragment's own progressDialog.
                CommonUtilities.dismissProgressDialog();
                networkMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), networkMsg,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            networkMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), networkMsg,false);
        }
    }

    /**
     * The keyboard is closed through the window token of the view passed in, so that view must be
     * attached to a window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here because getActivity() is set by onCreate; each GetMyPollTask shows and
        // dismisses this one dialog.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity());
        // Session values are copied only for a logged-in user; otherwise token, companyId, userId
        // and userType keep their empty defaults.
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }

        //Helps to get FragmentFrom
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("MyPollFragment", "bundle: " + bundle);
        }
    }

    /**
     * Fetches the poll list off the UI thread. Parsed rows go into the task's own list, and the UI
     * thread copies them into pollList in onPostExecute.
     */
    private class GetMyPollTask extends AsyncTask<Void, Void, Void>
    {
        private final String action, token, role, pollType, keyword;
        /**
         * Rows are gathered in the task's own list so the background thread never touches pollList
         * while the adapter may be reading it.
         */
        private final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        WebService webService = new WebService();

        GetMyPollTask(String action, String token, String role, String pollType, String keyword){
            this.action=action;
            this.token=token;
            this.role=role;
            this.pollType=pollType;
            this.keyword=keyword;
        }

        @Override
        protected Void doInBackground(Void... uri) {
            // Five keys are written into the shared params object; an earlier delete's iPollingId
            // is not removed before this request.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sRole", role);
            requestParams.put("sType", pollType);
            requestParams.put("sKeyword",keyword);

            response = webService.sendRequest(requestParams);

            // Boolean.parseBoolean gives true only for "true" in any case, so any other success
            // value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Only the list action is parsed; with another action success is still set,
                    // but no rows are built.
                    if (action == getPollingsAction) {
                        pollings = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < pollings.length(); i++) {
                            JSONObject jsonObject = pollings.getJSONObject(i);
                            pollingId = jsonObject.getInt("pollingId");
                            pollingTitle = jsonObject.getString("pollingTittle");
                            pollingDesc = jsonObject.getString("pollingDesc");
                            minimumResponse = jsonObject.getInt("minimumResponse");
                            winPercentage = jsonObject.getInt("winPercentage");
                            pollingStatus = jsonObject.getString("pollingStatus");
                            expiryDays = jsonObject.getString("expiryDays");
                            voted = jsonObject.getString("voted");
                            creatorName = jsonObject.getString("creatorName");
                            creatorGender = jsonObject.getString("creatorGender");
                            creatorPhoto = jsonObject.getString("creatorPhoto");
                            // Each numeric field is read with getInt and stored below as a string,
                            // so the adapter's String casts and parseInt calls match.
                            totalResponses = jsonObject.getInt("totalResponse");

                            // The questions come as a JSON string and are parsed into an array
                            // that is stored under "Questions" as the only value in the row that
                            // is not a String.
                            JSONArray Questions = new JSONArray(jsonObject.getString("Questions"));

                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("pollingId", Integer.toString(pollingId));
                            map.put("pollingTittle", pollingTitle);
                            map.put("pollingDesc", pollingDesc);
                            map.put("minimumResponse", Integer.toString(minimumResponse));
                            map.put("winPercentage", Integer.toString(winPercentage));
                            map.put("pollingStatus", pollingStatus);
                            map.put("expiryDays", expiryDays);
                            map.put("voted", voted);
                            map.put("creatorName", creatorName);
                            map.put("creatorGender", creatorGender);
                            map.put("creatorPhoto", creatorPhoto);
                            map.put("Questions", Questions); //questions row
                            map.put("totalResponse", Integer.toString(totalResponses));

                            rows.add(map);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyPollFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("MyPollFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the UI thread, so it is where pollList and the views may be changed.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Rows are appended even when success is false, in which case rows is empty and the
            // list simply stays cleared.
            pollList.addAll(rows);
            if (success) {
                pollListView.setVisibility(View.VISIBLE);
                noPollLayout.setVisibility(View.GONE);
                Log.d("PollCount", String.valueOf(pollings.length()));
                try {
                    // A new adapter is built on every load and wraps the same pollList object the
                    // fragment keeps.
                    pollAdapter = new CustomPollAdapter(getActivity(), pollList,
                            R.layout.list_single_my_polling, new String[] {}, new int[] {});
                    pollListView.setAdapter(pollAdapter);
                    pollListView.setTextFilterEnabled(true);
                    pollAdapter.notifyDataSetChanged();

                    // A tap acts on the row's status: "T" opens the result screen and "A" shows
                    // the ongoing-poll notice; any other status does nothing.
                    pollListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                            HashMap<String, String> map = (HashMap<String, String>) pollAdapter.getItem(i);

                            int pollingId = Integer.parseInt(map.get("pollingId").toString());
                            String pollingStatus = (String) map.get("pollingStatus");

                            if(pollingStatus.equalsIgnoreCase("T")){
                                Bundle args = new Bundle();
                                args.putInt("pollingId", pollingId);
                                args.putString("FRAGMENT_FROM", "MyPollFragment");
                                args.putString("status", getResources().getString(R.string.txt_result));
                                Fragment fragment = new PollResultNewFragment();
                                fragment.setArguments(args);
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                // As with the add button, this fragment is hidden and the back
                                // stack returns to it unchanged.
                                fragmentTransaction.hide(MyPollFragment.this);
                                fragmentTransaction.add(R.id.frame_container, fragment);
                                fragmentTransaction.addToBackStack("MyPollFragment");
                                fragmentTransaction.commit();
                            }else if(pollingStatus.equalsIgnoreCase("A")){
                                showOngoingPollDialog();
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.e("MyPollFragment", "Error :" + e.getMessage());
                }

            } else {
                // On failure the empty-state layout with the "no polls" text replaces the list.
                pollListView.setVisibility(View.GONE);
                noPollLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // The custom content is set after show(), since the progress dialog builds its own
            // layout on first show and would overwrite one set earlier.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Mirrors loadPollings' connectivity checks, but starts a DeletePollTask for the given id
     * instead of a fetch.
     */
    public void deletePoll(int pollingId) {
        boolean internetWarning = CommonUtilities.isNetworkAvailable(getActivity());
        String networkMsg;
        if (internetWarning) {
            boolean emulatorCheck = CommonUtilities.isHostReachable();
            if(emulatorCheck) {
                new DeletePollTask(deletePollingAction, token, pollingId).execute();
                CommonUtilities.loggedOutFlag = false;
            }
            else{
                CommonUtilities.dismissProgressDialog();
                networkMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), networkMsg,false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            networkMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), networkMsg,false);
        }
    }

    /**
     * Sends the delete request and, on success, replaces the whole tab container rather than
     * updating this list in place.
     */
    private class DeletePollTask extends AsyncTask<Void, Void, Void>
    {
        private final String action, token;
        private final int pollingId;
        WebService webService = new WebService();

        DeletePollTask(String action, String token, int pollingId){
            this.action=action;
            this.token=token;
            this.pollingId=pollingId;
        }

        @Override
        protected Void doInBackground(Void... uri) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // The id goes in as an int under iPollingId; keys left by earlier list requests, such
            // as sKeyword, stay in the shared params object.
            requestParams.put("iPollingId", pollingId);

            response = webService.sendRequest(requestParams);

            // Only success is read from the reply; the error text is not parsed, so a failed
            // delete shows no message.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This task uses the shared CommonUtilities progress dialog, not the fragment's
            // progressDialog used by the list fetch.
            CommonUtilities.dismissProgressDialog();
            if (success) {
                // On success a new TabEPollingFragment takes over frame_container, which rebuilds
                // the poll screens from scratch so the deleted poll no longer appears.
                Fragment fragment = new TabEPollingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "MyPollFragment");
                fragment.setArguments(args);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // replace without addToBackStack means back does not return to this list after a
                // delete.
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.commit();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
}
