/*
 * Provides a full-screen search of the resident directory: pressing Enter sends the typed phrase
 * and the session token to the web service, and the matching units are listed by unit. Tapping a
 * row opens UnitDetailsFragment with that unit's four values. onCreate reads the token from
 * SessionManager, and onCreateView binds the views and then installs the listeners. performSearch
 * starts a SearchTask, which fills the shared resultItems list on a worker thread and then, back
 * on the UI thread, either binds that list or swaps in the no-result layout. The action bar stays
 * hidden while this fragment is shown, and only the back button shows it again.
 */
package com.ixririx.pruksa.fragment.Security;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDirectoryFragment extends Fragment {

    /**
     * Created once per fragment and reused by every SearchTask; each search puts the same three
     * keys into it again before sending.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Holds the web service reply, with its "success" and "data" entries; written and read inside
     * SearchTask.doInBackground.
     */
    HashMap<String, Object> response;
    /**
     * Set on the worker thread and read in onPostExecute to choose between the result list and the
     * no-result layout.
     */
    Boolean success;
    JSONArray directoryData;
    /**
     * Rows for the list, one map per directory entry with keys PropertyId, Unit, HomeTel and
     * Resident; cleared by performSearch on the UI thread before each task starts, then filled by
     * the task.
     */
    ArrayList<HashMap<String, Object>> resultItems = new ArrayList<>();

    SimpleAdapter adapter;

    private LinearLayout searchLayout;
    private EditText searchInput;
    private ListView resultList;
    private ImageButton backButton;
    private RelativeLayout noResultLayout;

    SessionManager sessionManager;
    ProgressDialog progressDialog;

    private String userId;
    private String token;
    private String companyId = "";
    private String previousFragment = "";

    /**
     * Scratch values overwritten for each parsed entry, so after a search they hold the last
     * entry's values.
     */
    private String propertyId;
    private String unit;
    private String homeTel;
    private String resident;

    private String searchAction = "searchResidentDirectory";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_directory, container, false);

        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        // Views must be bound first, because setupListeners attaches listeners to searchInput and
        // backButton.
        initViews(rootView);
        setupListeners();

        return rootView;
    }

    public void initViews(View rootView){
        searchInput = rootView.findViewById(R.id.edt_input_search);
        backButton = rootView.findViewById(R.id.img_navigate_back);
        searchLayout = rootView.findViewById(R.id.ll_search);
        resultList = rootView.findViewById(R.id.lv_search);
        noResultLayout = rootView.findViewById(R.id.rl_no_result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity());

        // Token, user id and company id are read only when the session reports a logged-in user;
        // otherwise token stays null for later searches.
        if(sessionManager.isLoggedIn()){
            sessionManager.redirectToLogin();

            HashMap<String, String> user = sessionManager.getUserDetails();

            token = user.get("token");
            userId = user.get("userid");
            companyId = user.get("companyid");

            Bundle bundle = getArguments();

            // Arguments are optional; without them previousFragment keeps its empty default.
            if (bundle != null) {
                previousFragment = bundle.getString("fragment_before");
                Log.d("SearchDirectoryFragment", "bundle: " + bundle);
            }
        }
    }

    public void hideKeyboard(View v) {
        // The keyboard is closed through the window token of the view passed in.
        InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
    }

    public void performSearch(){
        // The text is sent exactly as typed, with no trimming, so an empty field still sends a
        // request.
        String pharse = searchInput.getText().toString();

        // The device network is checked first, then host reachability. Only when both pass is the
        // list cleared and a task started, so a failed check leaves the previous results on
        // screen.
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                resultItems.clear();

                // A new task is built for each search, because an AsyncTask instance can be
                // executed only once.
                new SearchTask(searchAction, token, pharse).execute();

                CommonUtilities.loggedOutFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), true);
        }
    }

    public void setupListeners(){
        // Losing focus hides the soft keyboard.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if(!hasfocus) {
                    hideKeyboard(view);
                }
            }
        });

        // Shows again the action bar that onCreateView hid, then pops the back stack to return to
        // the fragment below.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    performSearch();
                    hideKeyboard(v);
                    // Returning true consumes the Enter key-down. The key-up and every other key
                    // return false and reach the EditText normally, so one press starts only one
                    // search.
                    return true;
                }else{
                    return false;
                }
            }
        });
    }

    /**
     * Runs one directory search: it shows the progress dialog on the UI thread, sends the request
     * and parses the JSON on a worker thread, then updates the list or the no-result layout on the
     * UI thread.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String keyword;

        SearchTask(String action, String token, String keyword){
            this.action = action;
            this.token = token;
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // These go into the fragment's shared requestParams, so the same three keys are put
            // again on each search.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sKeyword", keyword);

            response = webService.sendRequest(requestParams);
            // parseBoolean ignores case and is true only for the text "true": "TRUE" gives true,
            // while "1" or "yes" give false and take the else branch.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(success){
                try{
                    // "data" must be JSON array text. Each element needs all four string keys, or
                    // the JSONException ends the loop and success is set to false, so the
                    // no-result layout is shown.
                    directoryData= new JSONArray(response.get("data").toString());

                    // Example: data holding two complete entries adds two maps; an empty array
                    // "[]" adds none, but success stays true.
                    for(int i=0; i<directoryData.length(); i++){
                        JSONObject structure = directoryData.getJSONObject(i);

                        propertyId = structure.getString("PropertyId");
                        unit = structure.getString("Unit");
                        homeTel = structure.getString("HomeTel");
                        resident = structure.getString("Resident");

                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("PropertyId", propertyId);
                        map.put("Unit", unit);
                        map.put("HomeTel", homeTel);
                        map.put("Resident", resident);

                        resultItems.add(map);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    success = false;
                    Log.d("SearchDirectoryFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("SearchDirectoryFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            // Sets the shared CommonUtilities.rowTapAllowed flag to true after every search,
            // whether it succeeded or not.
            CommonUtilities.rowTapAllowed = true;

            // An empty result still takes this branch: success is true with zero rows, so the
            // search layout shows an empty list rather than the no-result layout.
            if(success){
                try{
                    Log.d("Jack", String.valueOf(resultItems.size()));

                    searchLayout.setVisibility(View.VISIBLE);
                    noResultLayout.setVisibility(View.GONE);

                    // A fresh adapter is built for each search over the same resultItems list;
                    // only the Unit value is shown, bound to tv_parent_title in each row.
                    adapter = new SimpleAdapter(getActivity(), resultItems,
                            R.layout.list_single_block_street, new String[]{"Unit"}, new int[]{R.id.tv_parent_title});
                    adapter.notifyDataSetChanged();
                    resultList.setAdapter(adapter);
                    resultList.setTextFilterEnabled(true);

                    /** open next fragment when list item is clicked */
                    resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            // The adapter returns the row map at the tapped position, so all four
                            // values reach the next screen even though only Unit is displayed.
                            final HashMap<String, Object> itemsMap = (HashMap<String, Object>) adapter.getItem(position);

                            UnitDetailsFragment nextFragment = new UnitDetailsFragment();

                            FragmentManager transaction = getActivity().getSupportFragmentManager();

                            Bundle bundle = new Bundle();
                            bundle.putString("PropertyId", (String)itemsMap.get("PropertyId"));
                            bundle.putString("Unit", (String)itemsMap.get("Unit"));
                            bundle.putString("HomeTel", (String)itemsMap.get("HomeTel"));
                            bundle.putString("Resident", (String)itemsMap.get("Resident"));
                            bundle.putString("FRAGMENT_FROM","SearchDirectoryFragment");

                            nextFragment.setArguments(bundle);

                            FragmentTransaction ft = transaction.beginTransaction();
                            // This fragment is hidden rather than replaced, so its view, typed
                            // phrase and results stay alive. The back-stack entry lets Back
                            // reverse both steps, removing the details and showing this fragment
                            // again.
                            ft.hide(SearchDirectoryFragment.this);
                            ft.add(R.id.frame_container,nextFragment);
                            ft.addToBackStack("DirectoryStreetBlockFragment");

                            ft.commit();
                        }
                    });
                }catch (Exception e){
                    Log.e("SearchDirectoryFragment", "Error :" + e.getMessage());
                }
            }else{
                // Reached when the server reports failure or when an entry in "data" failed to
                // parse.
                searchLayout.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
