/*
 * Shows the visitors invited for one chosen date and lets the user open a visitor or start a new
 * invitation. onCreate reads the session credentials and the "selectedDate"/"selectedDay"
 * arguments, works out whether the date is before today, and starts a GetVisitorsDaily task. The
 * task posts the request on a background thread, turns each returned JSON row into a map with a
 * preloaded photo bitmap, and appends it to the shared visitors list. onPostExecute then binds
 * that list to a CustomVisitorDailyAdapter or shows an empty-state message. Pull-to-refresh
 * repeats the request, and row taps or the invite controls add a new fragment on top while hiding
 * this one.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.CustomVisitorDailyAdapter;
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

public class VisitorListingDailyFragment extends Fragment {

    // Objects, Variables
    private String action = "getInvitedVisitors";
    /**
     * Empty until onCreate fills them from the session and the arguments; selectedDate is expected
     * in yyyy-MM-dd form and dateTitle is its display form.
     */
    private String token = "", userId = "", companyId = "", selectedDate = "", selectedDay = "", dateTitle;
    /**
     * Written by the background task and read in onPostExecute, so these hold the result of the
     * most recent request only.
     */
    HashMap<String, Object> responseData;
    Boolean success;
    JSONArray dataArray;
    Fragment nextFragment = null;
    /**
     * One instance is shared by every task run; each run puts the same four keys, replacing the
     * previous values.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Rows in display order, each a map of the visitor's string fields plus a Bitmap under
     * "Photo".
     */
    ArrayList<HashMap<String, Object>> visitors = new ArrayList<>();
    private SessionManager sessionManager;
    ProgressDialog progressDialog;

    /**
     * Used from doInBackground for blocking photo loads, never on the UI thread.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * True only when the selected day is strictly before today; it hides the invite controls and
     * picks the empty-state wording.
     */
    boolean isPastDate = false;

    // UI controls
    SimpleAdapter adapter;
    private ListView listView;
    private TextView nameText;
    SwipeRefreshLayout swipeRefreshLayout;
    private ImageButton navigateBackButton;
    private LinearLayout noInvitationLayout;
    private TextView noInvitationText;
    private Button sendInvitationButton;
    private ImageView sendInvitationImage;

    /**
     * Reformats yyyy-MM-dd into dd MMM yyyy with English month abbreviations, for example a day in
     * March shows as "Mar". It returns null instead of throwing when the input does not match the
     * pattern.
     */
    public static String formatDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        try {
            return sdf2.format(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The title relies on dateTitle and selectedDay, so onCreate must already have run, which the
     * fragment lifecycle ensures before onCreateView.
     */
    private void initViews(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        listView = (ListView) view.findViewById(R.id.listView);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        nameText.setText(dateTitle + ", " + selectedDay);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        noInvitationLayout = (LinearLayout) view.findViewById(R.id.ll_no_invitation);
        noInvitationText = (TextView) view.findViewById(R.id.tv_no_invitation);
        sendInvitationButton = (Button)  view.findViewById(R.id.btn_send_invitation);
        sendInvitationImage = (ImageView)  view.findViewById(R.id.img_send_invitation);

        // No new invitations can be sent for a past day, so both entry points to the invitation
        // screen are removed.
        if (isPastDate) {
            sendInvitationButton.setVisibility(View.GONE);
            sendInvitationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-to-refresh handler; it runs the same network and host checks as the first load in
     * onCreate.
     */
    private void refreshVisitors() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                swipeRefreshLayout.setRefreshing(true);
                // doInBackground appends to this list, so a new empty list replaces it before each
                // reload, leaving the one bound to the current adapter untouched.
                // Otherwise every refresh would repeat all rows.
                visitors = new ArrayList<>();
                new GetVisitorsDaily(action, token, userId, selectedDate).execute();
                // Cleared whenever a request is actually started, as in onCreate.
                CommonUtilities.loggedOutFlag = false;
            } else {
                // This acts through CommonUtilities, not on this fragment's own progressDialog
                // field.
                CommonUtilities.dismissProgressDialog();
                String failConnectToHostErrorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), failConnectToHostErrorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String noInternetErrorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetErrorMsg, false);
        }
        // Runs as soon as execute() returns, while the task may still be running; the progress
        // dialog from onPreExecute is what shows loading.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_visitor_listing_daily, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initViews(view);
        setListeners();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onPreExecute of the task started below uses it.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read, so the token and ids below come from the
        // current session.
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");

        // The arguments must carry both keys; selectedDate is parsed below with the same
        // yyyy-MM-dd pattern.
        Bundle mArgs = getArguments();
        selectedDate = mArgs.getString("selectedDate");
        selectedDay = mArgs.getString("selectedDay");

        dateTitle = formatDate(selectedDate);

        // Formatting today and parsing it back drops the time of day, so both Dates are midnight
        // and the comparison below works by whole days.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String strDate = sdf.format(Calendar.getInstance().getTime());
        Date dateFormat = null;
        Date currentDateFormat = null;

        try {
            Log.d("Sam",selectedDate);
            Log.d("Sam",strDate);
            currentDateFormat=sdf.parse(strDate);
            dateFormat=sdf.parse(selectedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // before() is strict, so choosing today gives false and still allows invitations; only
        // earlier days count as past.
        if (dateFormat.before(currentDateFormat)) {
            isPastDate = true;
        } else {
            isPastDate = false;
        }


        // First load; visitors is still the empty list from its declaration, so it is not replaced
        // here as it is in refreshVisitors.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                new GetVisitorsDaily(action, token, userId, selectedDate).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String failConnectToHostErrorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), failConnectToHostErrorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String noInternetErrorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetErrorMsg, false);
        }
    }

    /**
     * Needs initViews to have run first, because every listener is attached to a view it looks up.
     */
    public void setListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                // Returns to the fragment that added this one to the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshVisitors();
            }
        });

        // The button and the image start the same transaction, so a change to one handler should
        // be made to the other as well.
        sendInvitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Fragment newFragment = new MultipleInvitationFragment();
                FragmentManager manager = getActivity().getSupportFragmentManager();
                Bundle bl = new Bundle();
                bl.putString("FRAGMENT_FROM", "VisitorListingDailyFragment");
                bl.putString("invitation_type", "Multiple");
                // The short display form of the selected date is passed upper-cased under
                // SELECTED_DATE.
                bl.putString("SELECTED_DATE", CommonUtilities.isoDateToDisplayDateShort(selectedDate).toUpperCase());
                newFragment.setArguments(bl);
                FragmentTransaction fTransaction = manager.beginTransaction();
                // Hiding and adding, rather than replacing, keeps this fragment and its loaded
                // list alive, so popping the back stack shows it again without a reload.
                fTransaction.hide(VisitorListingDailyFragment.this);
                fTransaction.add(R.id.frame_container, newFragment);
                fTransaction.addToBackStack("VisitorListingDailyFragment");
                fTransaction.commit();
            }
        });

        sendInvitationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment newFragment = new MultipleInvitationFragment();
                FragmentManager manager = getActivity().getSupportFragmentManager();
                Bundle bl = new Bundle();
                bl.putString("FRAGMENT_FROM", "VisitorListingDailyFragment");
                bl.putString("invitation_type", "Multiple");
                bl.putString("SELECTED_DATE", CommonUtilities.isoDateToDisplayDateShort(selectedDate).toUpperCase());
                newFragment.setArguments(bl);
                FragmentTransaction fTransaction = manager.beginTransaction();
                fTransaction.hide(VisitorListingDailyFragment.this);
                fTransaction.add(R.id.frame_container, newFragment);
                fTransaction.addToBackStack("VisitorListingDailyFragment");
                fTransaction.commit();
            }
        });
    }

    // Class which accept the incoming data from server through URL
    private class GetVisitorsDaily extends AsyncTask<Void, Void, Void> {

        /**
         * Each task gets its own WebService, but the request parameters and results go through the
         * outer fragment's fields.
         */
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String userId;
        private final String visitDate;

        /**
         * Values are copied at construction, so a refresh always sends the fragment's values at
         * the moment the task was created.
         */
        GetVisitorsDaily(String action, String token, String userId, String visitDate) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.visitDate = visitDate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user and only closes in onPostExecute. Its
            // content is replaced after show() with the custom loading layout on a transparent
            // background.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iCompanyUserId", userId);
            requestParams.put("sVisitDate", visitDate);

            // A blocking call on the worker thread. The "success" entry must be present, and only
            // the text "true", in any letter case, counts as success.
            responseData = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success) {
                try {
                    // Every row must hold all nine keys as strings. A missing key throws
                    // JSONException, which ends the loop, but the rows already added stay and
                    // success remains true.
                    dataArray = new JSONArray(responseData.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataJsonObject = dataArray.getJSONObject(i);
                        String visitorId = dataJsonObject.getString("VisitorId");
                        String visitorName = dataJsonObject.getString("VisitorName");
                        String visitDate = dataJsonObject.getString("VisitDate");
                        String visitTime = dataJsonObject.getString("VisitTime");
                        String visitPurpose = dataJsonObject.getString("VisitPurpose");
                        String status = dataJsonObject.getString("Status");
                        String sex = dataJsonObject.getString("Sex");
                        String photo = dataJsonObject.getString("Photo");
                        String visitorType = dataJsonObject.getString("VisitorType");
                        // Each photo is downloaded synchronously here, so the dialog stays up
                        // until every row's image has loaded.
                        Bitmap bitmapPhoto = imageLoader.loadImageSync(photo);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("VisitorId", visitorId);
                        map.put("VisitorName", visitorName);
                        map.put("VisitDate", visitDate);
                        map.put("VisitTime", visitTime);
                        map.put("VisitPurpose", visitPurpose);
                        map.put("Status", status);
                        map.put("Sex", sex);
                        map.put("VisitorType", visitorType);
                        // Only "Photo" holds a non-String value; every other entry is a String.
                        map.put("Photo", bitmapPhoto);
                        visitors.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("VisitorListingDailyFragment", "Fail to catch json data. ");
                }
            } else Log.e("VisitorListingDailyFragment", "Couldn't get any data from the url");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A successful response with no rows still takes this branch and shows an empty list
            // rather than the no-invitation message.
            if (success) {
                listView.setVisibility(View.VISIBLE);
                noInvitationLayout.setVisibility(View.GONE);
                // A new adapter is built over the current visitors list on every load. The empty
                // from/to arrays give SimpleAdapter's base key-to-view mapping nothing to bind.
                adapter = new CustomVisitorDailyAdapter(getActivity(), visitors, R.layout.list_visitor_daily_item, new String[] {}, new int[] {});
                listView.setAdapter(adapter);
                listView.setTextFilterEnabled(true);
                adapter.notifyDataSetChanged();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The first tap clears this shared flag, so later taps are only logged
                        // until the flag is set true again; this stops a quick double tap from
                        // pushing two detail screens.
                        if (CommonUtilities.rowTapAllowed) {
                            CommonUtilities.rowTapAllowed = false;
                            // onclick item, load visitor detail page
                            @SuppressWarnings("unchecked") HashMap<String, String> map = (HashMap<String, String>) adapter.getItem(position);
                            String visitorID  =  map.get("VisitorId");
                            String visitorType = map.get("VisitorType");
                            // VisitorType selects which detail screen opens; both receive the same
                            // "ID" and "caller" arguments.
                            if (visitorType.equals("VISITOR")) {
                                nextFragment = new ResidentVisitorProfileFragment();
                            } else if (visitorType.equals("NEIGHBOUR")) {
                                nextFragment = new InvitedNeighbourDetailsFragment();
                            }
                            FragmentManager fManager = getActivity().getSupportFragmentManager();
                            Bundle bl = new Bundle();
                            bl.putString("ID", visitorID);
                            bl.putString("caller", "VisitorListingDaily");
                            nextFragment.setArguments(bl);
                            FragmentTransaction fTransaction = fManager.beginTransaction();
                            fTransaction.hide(VisitorListingDailyFragment.this);
                            fTransaction.add(R.id.frame_container, nextFragment);
                            // Added like the invitation screen, with this fragment hidden, so back
                            // returns to the loaded list.
                            fTransaction.addToBackStack("VisitDetailsDailyFragment");
                            fTransaction.commit();
                        } else {
                            Log.d("Sam", "flag disable");
                        }
                    }
                });
            } else {
                // A failed request replaces the list with the no-invitation layout. Its text tells
                // the user to invite someone only when the date is today or later.
                listView.setVisibility(View.GONE);
                noInvitationLayout.setVisibility(View.VISIBLE);
                if (isPastDate) {
                    noInvitationText.setText(getResources().getString(R.string.txt_no_invitation_sent));
                } else {
                    noInvitationText.setText(getResources().getString(R.string.txt_no_invitation_sent_lets_invite));
                }
            }
        }
    } // End of GetVisitorsDaily class
} // End of VisitorListingDailyFragment class
