/*
 * Shows the owner and residents of one unit. onCreate reads the session token and the fragment
 * arguments, then starts GetResidents if the network and host checks pass. That task posts the
 * request and flattens the response into the residents list of maps, owner first. onPostExecute
 * binds the list to the ListView and opens UnitResidentProfileFragment when a row is tapped. The
 * background and UI steps share state through the success, responseMap, dataArray and residents
 * fields, so the task's fields must be set before onPostExecute reads them.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.UnitResidentsAdapter;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitResidencesListFragment extends Fragment {
    Fragment profileFragment = null;
    /**
     * Sent as sAction on every request made by GetResidents.
     */
    String action = "getNeighbourhoodUnits2";
    /**
     * Kept as a field, so each GetResidents run puts its values into this same object and
     * overwrites the earlier ones.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;
    /**
     * Set in doInBackground and read again in onPostExecute to decide whether to bind the list.
     */
    Boolean success;
    JSONArray dataArray;
    /**
     * Created once and only appended to, so a second load in the same fragment adds entries after
     * the existing ones.
     */
    ArrayList<HashMap<String, Object>> residents = new ArrayList<>();
    ImageLoader settings = ImageLoader.getInstance();
    private SessionManager sessionManager;
    private UnitResidentsAdapter residentsAdapter;
    private String unitId, fromFragment, residentName, residentGender, residentPhoto, residentRelation, residentMobile, residentEmail;
    private TextView titleText;
    private String blockStreetId;
    /**
     * Index used to pick one object out of every inner array in the response data.
     */
    private int selectedPosition;
    private String unitNo, typedKeyword, token = "", companyId = "", userType = "";
    private ListView residentList;
    private ImageButton backButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_unit_resident, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        residentList = rootView.findViewById(R.id.lv_resident);
        titleText = rootView.findViewById(R.id.tv_name);
        backButton = rootView.findViewById(R.id.img_navigate_back);
        // unitNo is already set here because onCreate runs before onCreateView.
        titleText.setText(unitNo);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action bar is shown again only when the caller passed "BlockStreetFragment",
                // compared ignoring case. For other callers it stays hidden after popping.
                if (fromFragment.equalsIgnoreCase("BlockStreetFragment"))
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return rootView;
    }

    // Reads the session and the passed arguments, then loads the unit's residents
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is passed, not the activity, so the session manager does not
        // hold the activity.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        Bundle bundle = getArguments();
        // These keys must match the ones the calling fragment puts in its arguments bundle. A
        // missing int such as SELECTED_POSITION reads as 0.
        fromFragment = bundle.getString("FRAGMENT_FROM");
        unitId = bundle.getString("UNIT_ID");
        unitNo = bundle.getString("UNIT_NO");
        blockStreetId = bundle.getString("BLOCK_STREET_ID");
        selectedPosition = bundle.getInt("SELECTED_POSITION");
        typedKeyword = bundle.getString("TYPED_KEYWORD");

        // Both checks must pass before loading. On either failure the progress dialog is
        // dismissed, a message is shown, no task starts, and the list keeps no adapter.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Get residents in unit (from API)
                new GetResidents(action, token, blockStreetId, typedKeyword).execute();
                // Cleared as soon as the task is started, not when the data arrives.
                CommonUtilities.refreshPending = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    private class GetResidents extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * The request at 126 reads the fragment's token field instead of this one. Both hold the
         * value the fragment passed in.
         */
        private final String action, token;
        private final String keyword;
        private final String blockStreetId;

        GetResidents(String action, String token, String blockStreetId, String keyword) {
            this.action = action;
            this.token = token;
            this.keyword = keyword;
            this.blockStreetId = blockStreetId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", UnitResidencesListFragment.this.token);
            requestParams.put("iBlockStreetId", blockStreetId);
            requestParams.put("sKeyword", keyword);
            responseMap = webService.sendRequest(requestParams);
            // The success value is read as text. Only "true", in any case, counts as success, and
            // any other value takes the else branch.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (success) {
                try {
                    // data is an array of arrays. For selectedPosition 2, each pass of the loop
                    // takes the third object of the i-th inner array.
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        // Get the entry at the selected position
                        JSONObject jObj = dataArray.getJSONArray(i).getJSONObject(selectedPosition);
                        // Get owner info
                        JSONObject ownerObj = jObj.getJSONObject("UNIT_OWNER");
                        // Each getString throws JSONException if the key is absent, which ends the
                        // whole loop in the catch. Maps added before that point stay in residents.
                        String pName = ownerObj.getString("name");
                        String pGender = ownerObj.getString("gender");
                        String pPhoto = ownerObj.getString("photo");
                        String pRelation = ownerObj.getString("relation");
                        String pMobile = ownerObj.getString("mobile");
                        String pEmail = ownerObj.getString("email");
                        // The owner map uses the same six keys as the resident maps, so the
                        // adapter handles both kinds of row alike.
                        HashMap<String, Object> ownerHashMap = new HashMap<>();
                        ownerHashMap.put("name", pName);
                        ownerHashMap.put("relation", pRelation);
                        ownerHashMap.put("photo", pPhoto);
                        ownerHashMap.put("gender", pGender);
                        ownerHashMap.put("mobile", pMobile);
                        ownerHashMap.put("email", pEmail);
                        // Add owner info into residents array list
                        residents.add(ownerHashMap);
                        // Get resident list
                        String residentList = jObj.getString("RESIDENTS");
                        // A JSON null for RESIDENTS comes back from getString as the text "null",
                        // so both forms mean the unit has no further residents.
                        if (residentList != null && !residentList.equals("null")) {
                            // Residents exist, convert into JSONArray format
                            JSONArray resArray = new JSONArray(residentList);
                            // Go through the residents in whole list and get a single resident object for extraction
                            for (int j = 0; j < resArray.length(); j++) {
                                // Now we have a single resident, extract the data accordingly
                                JSONObject resObject = resArray.getJSONObject(j);
                                // These values pass through fragment fields before being copied
                                // into a fresh map, so the fields only ever hold the last resident
                                // read.
                                residentName = resObject.getString("name");
                                residentGender = resObject.getString("gender");
                                residentPhoto = resObject.getString("photo");
                                residentRelation = resObject.getString("relation");
                                residentMobile = resObject.getString("mobile");
                                residentEmail = resObject.getString("email");
                                HashMap<String, Object> residentHashMap = new HashMap<>();
                                residentHashMap.put("name", residentName);
                                residentHashMap.put("relation", residentRelation);
                                residentHashMap.put("photo", residentPhoto);
                                residentHashMap.put("gender", residentGender);
                                residentHashMap.put("mobile", residentMobile);
                                residentHashMap.put("email", residentEmail);
                                residents.add(residentHashMap);
                            }
                        }
                    }

                } catch (JSONException e) {
                    // success stays true here, so onPostExecute still binds whatever entries were
                    // collected before the error.
                    e.printStackTrace();
                    Log.d("SearchResidentInUnit", "Fail to catch json data. ");
                }
            } else {
                Log.e("SearchResidentInUnit", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Closes the dialog opened in onPreExecute whether or not the request succeeded.
            CommonUtilities.dismissProgressDialog();
            if (success) {
                try {
                    // Rows come from the residents maps laid out with grid_item_resident. The
                    // from/to arrays are left empty.
                    residentsAdapter = new UnitResidentsAdapter(getActivity(), residents, R.layout.grid_item_resident, new String[0], new int[0]);
                    residentsAdapter.notifyDataSetChanged();
                    residentList.setAdapter(residentsAdapter);
                    residentList.setTextFilterEnabled(true);

                    residentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The shared flag is set to false on the first tap, so further taps do
                            // nothing. This class never sets it back to true.
                            if (CommonUtilities.clickAllowed) {
                                CommonUtilities.clickAllowed = false;
                                // getItem returns the same map built in doInBackground, which is
                                // passed whole to the profile screen.
                                HashMap<String, Object> item = (HashMap<String, Object>) residentsAdapter.getItem(i);
                                profileFragment = new UnitResidentProfileFragment();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                Bundle bundle = new Bundle();
                                bundle.putString("UNIT_NO", unitNo);
                                // HashMap is Serializable, so the whole row map can go into the
                                // bundle.
                                bundle.putSerializable("hashValue", item);
                                profileFragment.setArguments(bundle);
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                // The profile is added on top while this fragment is only hidden,
                                // so its list and scroll position survive. Popping the back stack
                                // entry reverses both steps.
                                transaction.add(R.id.frame_container, profileFragment);
                                transaction.hide(UnitResidencesListFragment.this);
                                transaction.addToBackStack("SearchVisitNeighbourhood");
                                transaction.commit();
                            }
                        }
                    });
                } catch (Exception e) {
                    String msg = e.getMessage();
                    Log.e("SearchResidentInUnit", "Error :" + msg);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is already showing while
            // the request is in flight.
            super.onPreExecute();
            // to display progress bar dialog
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }
}
