/*
 * Lists the units of the block or street chosen on the previous screen and opens the residences
 * screen for a tapped unit. onCreate reads the session token and the BLOCK_STREET_ID and
 * BLOCK_STREET_NAME arguments, then calls loadUnits with an empty keyword. onCreateView hides the
 * action bar, binds views and attaches listeners. loadUnits checks connectivity and runs a
 * GetUnits task, which flattens the nested JSON response into row maps off the main thread. Back
 * on the main thread, the task appends those rows to unitList and installs a new
 * CustomUnitAdapter. The search box reruns loadUnits with the typed text, kept in typedKeyword so
 * it travels on with the selected unit.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.CustomUnitAdapter;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitListFragment extends Fragment {

    private ListView listView;
    private LinearLayout unitListLayout;
    private LinearLayout noUnitLayout;
    /**
     * Shows blockStreetName, which setupListeners fills in.
     */
    private TextView hostNameView;

    private EditText searchInput;
    private ImageButton backButton;
    /**
     * Session values. onCreate overwrites the empty defaults, with null for any key the session
     * map lacks.
     */
    private String token = "", userId = "", companyId = "";

    /**
     * blockStreetId is sent as iBlockStreetId and blockStreetName labels the header. typedKeyword
     * holds the last submitted search text and stays null until Enter is pressed.
     */
    private String blockStreetId, blockStreetName, typedKeyword;
    private SessionManager sessionManager;
    private CustomUnitAdapter adapter;

    /**
     * Shared by every GetUnits run. Each request overwrites the same four keys.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseData;
    Boolean success;
    JSONArray dataArray;
    /**
     * Sent as sAction by loadUnits for both the first load and searches.
     */
    String unitAction = "getNeighbourhoodUnits2";
    String searchAction = "getSearchProperties";

    /**
     * GetUnits only appends here, and the search listener clears it before each reload.
     */
    ArrayList<HashMap<String, String>> unitList = new ArrayList<HashMap<String, String>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_unit_list, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // bindViews must come first, because setupListeners uses the views it stores.
        bindViews(view);
        setupListeners();

        return view;
    }

    private void bindViews(View v) {
        listView = (ListView) v.findViewById(R.id.listview);
        searchInput = (EditText) v.findViewById(R.id.edt_input_search);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        unitListLayout = (LinearLayout) v.findViewById(R.id.ll_unit_list);
        noUnitLayout = (LinearLayout) v.findViewById(R.id.ll_no_unit);

        hostNameView = (TextView) v.findViewById(R.id.tv_host_name);
    }

    public void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Runs one unit request. doInBackground fills responseData, success, dataArray and its own
     * rows off the main thread. onPostExecute reads them on the main thread and appends the rows
     * to unitList.
     */
    private class GetUnits extends AsyncTask<Void, Void, Void>
    {
        private final String action;
        private final String token;
        private final String keyword;
        private final String blockStreetId;

        WebService webService = new WebService();
        /**
         * Rows for this run only, so parsing never touches unitList, which the adapter reads.
         */
        private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

        GetUnits(String action, String token, String blockStreetId, String keyword) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.blockStreetId = blockStreetId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPostExecute dismisses this dialog on both its paths.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        protected Void doInBackground(Void... arg0) {

            requestParams.put("sAction", action);
            // sToken comes from the fragment's token field.
            requestParams.put("sToken", UnitListFragment.this.token);
            // blockStreetId is the argument read in onCreate, and it is null if that key was
            // absent.
            requestParams.put("iBlockStreetId", blockStreetId);
            requestParams.put("sKeyword", keyword);

            responseData = webService.sendRequest(requestParams);

            // Boolean.parseBoolean is true only for the text true in any case, so any other value
            // takes the failure path.
            success = Boolean.parseBoolean(responseData.get("success")
                    .toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (success) {

                try {
                    // data is an array of arrays of unit objects, flattened in order. For example,
                    // [[u1,u2],[u3]] yields rows u1, u2, u3.
                    dataArray = new JSONArray(responseData.get("data").toString());

                    //Store the JSON array in a HashMap
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONArray c = dataArray.getJSONArray(i);
                        for(int j = 0; j < c.length(); j++) {
                            JSONObject obj = c.getJSONObject(j);

                            String unitId = obj.getString("unitId");
                            String unit = obj.getString("unit");
                            String status = obj.getString("status");
                            String occupancyStatus = obj.getString("occupancyStatus");

                            // Owner fields sit in a nested UNIT_OWNER object. If it or any read
                            // key is missing, a JSONException is thrown and caught below.
                            JSONObject unitOwnerObj = obj.getJSONObject("UNIT_OWNER");

                            String name = unitOwnerObj.getString("name");
                            String email = unitOwnerObj.getString("email");
                            String relation = unitOwnerObj.getString("relation");

                            // HashMap for ListView
                            HashMap<String, String> map = new HashMap<String, String>();

                            // Map the JSON data into a HashMap
                            map.put("unitId", unitId);
                            // Seven strings per row. The click handler later reads unitId and unit
                            // back from this map.
                            map.put("unit", unit);
                            map.put("name", name);
                            map.put("email",email);
                            map.put("relation",relation);
                            map.put("occupancyStatus",occupancyStatus);
                            map.put("status", status);

                            rows.add(map);
                        }
                    }

                } catch (JSONException e) {
                    // Parsing stops at the first bad element, but rows already added remain.
                    // success stays true, so they are shown.
                    e.printStackTrace();
                    Log.d("ManageUnitBlockList", "Fail to catch json data. ");
                }

            } else {
                // Nothing is parsed, and onPostExecute shows the no-unit layout.
                Log.e("ManageUnitBlockList", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // Dismissed before branching, so the dialog closes on success and failure alike.
            CommonUtilities.dismissProgressDialog();

            if(success) {

                listView.setVisibility(View.VISIBLE);
                noUnitLayout.setVisibility(View.GONE);

                // Appends to the current contents. An earlier clear by the search listener is what
                // keeps old units from staying in front.
                unitList.addAll(rows);
                // A new adapter over the same list object replaces the previous one on each
                // success.
                adapter = new CustomUnitAdapter(
                        getActivity(), unitList,
                        R.layout.list_unit_list,
                        new String[] {}, new int[] {});
                adapter.notifyDataSetChanged();

                listView.setAdapter(adapter);
                listView.setTextFilterEnabled(true);

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {
                        // Any scroll state change hides the keyboard.
                        hideKeyboard(absListView);
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // The cast expects the row HashMap at this position, and another item type
                        // would throw ClassCastException.
                        HashMap<String,String> item =  (HashMap<String, String>)adapter.getItem(position);
                        String unitId = item.get("unitId");
                        String unitNo = item.get("unit");

                        Fragment fragment = new  UnitResidencesListFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        Bundle bundle = new Bundle();
                        // Passes the unit id and number, this screen's block id, the last keyword
                        // (null if no search was made) and the tapped position.
                        bundle.putString("FRAGMENT_FROM", "UnitFragment");
                        bundle.putString("UNIT_ID", unitId);
                        bundle.putString("UNIT_NO", unitNo);
                        bundle.putString("BLOCK_STREET_ID", UnitListFragment.this.blockStreetId);
                        bundle.putString("TYPED_KEYWORD", typedKeyword);
                        bundle.putInt("SELECTED_POSITION", position);
                        fragment.setArguments(bundle);
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        // add plus hide keeps this fragment and its list alive. Popping the
                        // ManageUnit entry shows it again as it was.
                        ft.add(R.id.frame_container,fragment);
                        ft.hide(UnitListFragment.this);
                        ft.addToBackStack("ManageUnit");
                        ft.commit();
                    }
                });
            } else {
                // On failure unitList is left untouched and only the visible layout switches.
                listView.setVisibility(View.GONE);
                noUnitLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts a GetUnits request only when the device has a network and the host is reachable.
     * Otherwise it dismisses any open progress dialog and shows the matching message.
     */
    public void loadUnits(String keyword) {

        Boolean isInternetPresent = CommonUtilities.isNetworkAvailable(getActivity());

        if (isInternetPresent) {
            // Internet Connection is Present
            // make HTTP requests

            Boolean isHostReachable = CommonUtilities.isHostReachable();

            if(isHostReachable){

                new GetUnits(unitAction, token, blockStreetId, keyword).execute();
                // Reset only on the path that started a request.
                CommonUtilities.loggedOutFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();

                String reachableMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), reachableMsg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();

            String networkMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), networkMsg, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Called before the user details are read from the same session.
        sessionManager.redirectToLogin();

        //Get user token and userId from SessionManager.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");

        // The bundle from getArguments() must be non-null. UnitBlockStreetListFragment's item click supplies
        // both keys read below.
        Bundle bundle = this.getArguments();
        // Bundle.getString returns null for an absent key, and that null flows into the request
        // and the header.
        blockStreetId = bundle.getString("BLOCK_STREET_ID");
        blockStreetName = bundle.getString("BLOCK_STREET_NAME");

        Log.d("ManageUnitBlockList","bundle: "+bundle);

        // The first load runs once token and blockStreetId are set, with the empty keyword an
        // empty search also sends.
        loadUnits("");
    }

    /**
     * Relies on onCreate having set blockStreetName and on bindViews having stored the views.
     */
    public void setupListeners()
    {
        // blockStreetName comes from the bundle read in onCreate(Bundle).
        hostNameView.setText(blockStreetName);

        // The pop re-shows the hidden block-street list without recreating its view, so its
        // onCreateView does not run again. The action bar it expects is therefore shown here
        // before popping.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // Only Enter key-down is handled, so one press starts one load.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:

                            typedKeyword = searchInput.getText().toString();

                            if(!TextUtils.isEmpty(typedKeyword))
                            {
                                // Clearing and notifying before the load empties the visible list
                                // while the request runs. Otherwise the appended results would
                                // follow the old ones.
                                unitList.clear();
                                if (adapter != null) adapter.notifyDataSetChanged();
                                loadUnits(typedKeyword);
                            }
                            else {
                                unitList.clear();
                                if (adapter != null) adapter.notifyDataSetChanged();
                                loadUnits("");
                            }

                            // Consumes Enter, and every other key returns false so typing works
                            // normally.
                            return true;

                        default:
                            break;
                    }
                }

                return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                // Hides the keyboard when the search box loses focus.
                if(!b){
                    hideKeyboard(view);
                }
            }
        });

        unitListLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Hides the keyboard only when the layout holds focus. Returning false lets the
                // touch continue.
                if(view.hasFocus()){
                    hideKeyboard(view);
                }

                return false;
            }
        });
    }

}
