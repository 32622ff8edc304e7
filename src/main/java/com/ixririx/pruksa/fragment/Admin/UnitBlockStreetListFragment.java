/*
 * Shows the admin's list of blocks and streets from the web service and opens the unit list for
 * the one tapped. onCreate reads the session token and starts a first load with an empty keyword.
 * onCreateView sets up the activity toolbar and binds the search box. Pressing Enter in the search
 * box clears blockStreetList and calls loadBlockStreets, which checks connectivity and runs a
 * GetBlockStreet task. That task parses rows on a background thread, then on the main thread
 * appends them to blockStreetList, builds a new CustomBlockAdapter, and makes item clicks push
 * UnitListFragment with the chosen id and name.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.CustomBlockAdapter;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitBlockStreetListFragment extends Fragment {

    private ListView listView;
    private LinearLayout blockStreetLayout;
    private RelativeLayout noResultLayout;
    private EditText searchInput;
    private ImageView toolbarIcon;
    private TextView toolbarTitle;

    /**
     * Session values. onCreate replaces the empty defaults with whatever the session map holds,
     * which is null for any key the map lacks.
     */
    private String token="", userId="", companyId="";

    private SessionManager sessionManager;
    private CustomBlockAdapter adapter;

    /**
     * Every task this fragment starts shares this one RequestParams. Each request puts the same
     * three keys again, so a later call overwrites the earlier values instead of adding to them.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * GetBlockStreet.doInBackground writes these three fields and onPostExecute reads them, so
     * they always reflect the most recent request.
     */
    HashMap<String, Object> responseData;
    Boolean success;
    JSONArray dataArray;
    /**
     * Sent as sAction by loadBlockStreets for both the first load and each search.
     */
    String blockStreetAction = "getNeighbourhoodBlockStreet";
    String searchAction = "getSearchProperties";

    /**
     * Filled by GetBlockStreet in onPostExecute from rows parsed on its background thread, then
     * handed to the adapter. The task only appends, so callers clear it before each load.
     */
    ArrayList<HashMap<String, String>> blockStreetList = new ArrayList<HashMap<String, String>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_unit_block_street_list, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

        // The toolbar views belong to the host activity, not to this fragment's layout, so they
        // are looked up through getActivity(). The title is set and the right-side icon hidden
        // while this screen is shown.
        toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_manage_unit));

        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        ImageButton arrow = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        arrow.setVisibility(View.VISIBLE);
        arrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Popping returns to the screen that added this fragment. The action bar is hidden
                // afterwards, undoing the show() done on entry.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        // Must run after inflation, because bindViews looks up children of the inflated view.
        bindViews(view);

        return view;
    }

    /**
     * Besides caching the views, this attaches the search and keyboard listeners, so it must run
     * once per inflated view.
     */
    private void bindViews(View v) {
        listView = (ListView) v.findViewById(R.id.listview);
        searchInput = (EditText) v.findViewById(R.id.edt_input_search);
        blockStreetLayout = (LinearLayout) v.findViewById(R.id.ll_unit_block_street);
        noResultLayout = (RelativeLayout) v.findViewById(R.id.rl_no_result);

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // Only the key-down half of Enter is handled, so one press starts one search and
                // not a second one on key-up.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:

                            String typedKeyword = searchInput.getText().toString();

                            if(!TextUtils.isEmpty(typedKeyword))
                            {
                                // Clearing first matters because GetBlockStreet only appends.
                                // Without it, the new results would follow the old ones.
                                blockStreetList.clear();
                                loadBlockStreets(typedKeyword);
                            }
                            else {
                                // An empty box reloads with an empty keyword, the same request
                                // onCreate makes.
                                blockStreetList.clear();
                                loadBlockStreets("");
                            }
                            // The current adapter wraps blockStreetList, so notifying here shows
                            // the emptied list while the request runs. onPostExecute later
                            // installs a new adapter.
                            if (adapter != null) adapter.notifyDataSetChanged();

                            // Returning true consumes the Enter event so the EditText does not
                            // handle it too. Every other key falls through to false and is typed
                            // as usual.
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

                if(!b){
                    hideKeyboard(view);
                }
            }
        });

        blockStreetLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Hides the keyboard only when the layout itself holds focus. Returning false
                // leaves the touch for normal handling.
                if(view.hasFocus()){
                    hideKeyboard(view);
                }

                return false;
            }
        });
    }

    /**
     * Uses the given view's window token, so any view attached to this fragment's window works.
     */
    public void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Runs one request. doInBackground writes responseData, success, dataArray and rows off the
     * main thread. onPostExecute reads them and appends rows to blockStreetList on the main thread.
     */
    private class GetBlockStreet extends AsyncTask<Void, Void, Void>
    {
        /**
         * Fixed at construction, so the request uses the values from when loadBlockStreets ran,
         * even if the fragment's fields change later.
         */
        private final String action;
        private final String token;
        private final String keyword;

        WebService webService = new WebService();
        /**
         * Each task parses into its own list, so the background thread never touches
         * blockStreetList, which the adapter reads on the main thread.
         */
        private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

        GetBlockStreet(String action, String token, String keyword) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPostExecute dismisses this dialog on both its success and failure paths.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        protected Void doInBackground(Void... arg0) {

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sKeyword", keyword);

            // sendRequest returns the whole response map on this background thread.
            // Boolean.parseBoolean gives true only for the text true in any letter case, so any
            // other value counts as failure.
            responseData = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(responseData.get("success")
                    .toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (success) {

                try {
                    // data must be a JSON array of objects, each with name, id and type. For
                    // example, [{"name":"A","id":"3","type":"t"}] becomes one row map holding
                    // those three strings.
                    dataArray = new JSONArray(responseData.get("data").toString());

                    //Store the JSON array in a HashMap
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject c = dataArray.getJSONObject(i);

                        String name = c.getString("name");
                        String id = c.getString("id");
                        String type = c.getString("type");

                        // HashMap for ListView
                        HashMap<String, String> map = new HashMap<String, String>();

                        // Map the JSON data into a HashMap
                        map.put("name", name);
                        map.put("id", id);
                        map.put("type", type);

                        rows.add(map);
                    }

                } catch (JSONException e) {
                    // A JSONException stops the loop, but rows added before it stay. success is
                    // still true, so those partial rows are shown.
                    e.printStackTrace();
                    Log.d("ManageUnitBlockList", "Fail to catch json data. ");
                }

            } else {
                // Nothing is parsed here, and onPostExecute shows the no-result layout.
                Log.e("ManageUnitBlockList", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // Dismissed before branching, so the dialog closes whether or not the request
            // succeeded.
            CommonUtilities.dismissProgressDialog();

            if(success) {

                listView.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);

                // Appends to whatever the list already holds. If it held 2 rows and this response
                // has 5, the list shows 7.
                blockStreetList.addAll(rows);

                // A fresh adapter is built on each success over the same list object. The empty
                // from/to arrays leave all row binding to the adapter.
                adapter = new CustomBlockAdapter(
                        getActivity(), blockStreetList,
                        R.layout.list_block_list,
                        new String[] {}, new int[] {});

                listView.setAdapter(adapter);
                listView.setTextFilterEnabled(true);

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {
                        // Any scroll state change (start, fling or stop) hides the keyboard.
                        hideKeyboard(absListView);
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // position indexes the adapter's items. The cast expects the row HashMap,
                        // and any other item type would throw ClassCastException.
                        HashMap<String,String> item =  (HashMap<String, String>)adapter.getItem(position);
                        String blockStreetId = item.get("id");
                        String blockStreetName = item.get("name");

                        Fragment fragment = new  UnitListFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                        Bundle bundle = new Bundle();
                        // These key names must match the ones UnitListFragment reads in onCreate(Bundle).
                        bundle.putString("BLOCK_STREET_ID", blockStreetId);
                        bundle.putString("BLOCK_STREET_NAME", blockStreetName);
                        fragment.setArguments(bundle);
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        // add plus hide keeps this fragment and its list alive in frame_container.
                        // Popping the ManageUnitBlockList entry removes UnitListFragment and shows
                        // this one again unchanged.
                        ft.add(R.id.frame_container,fragment);
                        ft.hide(UnitBlockStreetListFragment.this);
                        ft.addToBackStack("ManageUnitBlockList");
                        ft.commit();
                    }
                });
            } else {
                // On failure blockStreetList is left as it was and only the visible layout
                // switches.
                listView.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts a request only when the device has a network and the host is reachable. Otherwise it
     * dismisses any open progress dialog and shows the matching message, leaving the list as it
     * is.
     */
    public void loadBlockStreets(String keyword) {

        Boolean isInternetPresent = CommonUtilities.isNetworkAvailable(getActivity());

        if (isInternetPresent) {
            // Internet Connection is Present
            // make HTTP requests

            Boolean isHostReachable = CommonUtilities.isHostReachable();

            if(isHostReachable){

                new GetBlockStreet(blockStreetAction, token, keyword).execute();
                // Reset only on the path where a request was started.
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

        // The first load runs here, once token is set, with the same empty keyword an empty search
        // sends.
        loadBlockStreets("");
    }

}
