/*
 * Lists the units of one block or street from a JSON array passed in the arguments, and opens a
 * detail screen when a unit is tapped. onCreate reads the session details and the arguments only
 * when the session reports a login. onCreateView then binds the views, wires the back button and
 * builds the list from the parsed array. Tapping a row hides this fragment, adds a
 * UnitDetailsFragment with that row's fields to the same container, and puts the transaction on
 * the back stack. The back button pops the stack and shows or hides the action bar, depending on
 * which fragment opened this one.
 */
package com.ixririx.pruksa.fragment.Security;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryStreetBlockFragment extends Fragment {

    private TextView hostNameText, blockStreetText;

    private ListView streetListView;
    private ImageButton backButton;
    private LinearLayout streetLayout;

    /* List Adapter */
    SimpleAdapter listAdapter;

    /* Progress Dialog */
    ProgressDialog progressDialog;

    /* Session Manager */
    SessionManager sessionManager;

    /* User Details */
    private String token, userId;

    /* Get Property Details */
    private String blockStreet;
    /**
     * Parsed from the "ChildUnit" argument. It stays null when the arguments are absent or the
     * JSON cannot be parsed.
     */
    private JSONArray childUnits;

    /* Property Details Arraylist */
    ArrayList<HashMap<String, Object>> unitList;

    /* Previous Fragment */
    private String previousFragment;

    /* Request parameters */
    RequestParams request = new RequestParams();

    /* Company Id */
    private String companyId = "";

    /**
     * The list is created once per instance, so populateList can always add to it.
     */
    public DirectoryStreetBlockFragment() {
        unitList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_directory_street_block, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        bindViews(view);
        setupBackButton();
        populateList();

        return view;
    }

    public void bindViews(View view) {

        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        blockStreetText = (TextView) view.findViewById(R.id.tv_block_street);

        streetLayout = (LinearLayout) view.findViewById(R.id.ll_block_street);

        streetListView = (ListView) view.findViewById(R.id.lv_block_street);

        // The header text is fixed. Only the block/street line comes from the arguments.
        hostNameText.setText(getResources().getString(R.string.txt_neighbourhood_directory));

        // blockStreet comes from the arguments read in onCreate(). It stays null if they were not read.
        blockStreetText.setText(blockStreet);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());

        /* Session manager */
        sessionManager = new SessionManager(getActivity());

        // The arguments are read only inside this branch. When the session is not logged in,
        // blockStreet, childUnits and previousFragment stay null.
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();

            /* Get User Details */
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            userId = user.get("userid");
            companyId = user.get("companyid");

            /* Get Bundle */
            Bundle bundle = getArguments();

            if (bundle != null) {
                blockStreet = bundle.getString("BlockStreet");

                try {
                    /* Child Unit */
                    childUnits = new JSONArray(bundle.getString("ChildUnit"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DirectoryStreetBlockFragment", "Fail to catch json data. ");
                }

                previousFragment = bundle.getString("fragment_before");

                // The flag is false only when the opener is exactly
                // "SecurityHomeBottomMenuFragment". A missing key makes equals return false, so
                // the flag becomes true.
                SecurityHomeActivityBM.directoryBackFlag = !"SecurityHomeBottomMenuFragment".equals(previousFragment);

                Log.d("DirectoryStreetBlockFragment", "bundle: "+bundle);
            }
        }
    }

    public void populateList() {

        try {
            // The null check in the loop condition makes a missing array produce no rows. Each
            // unit needs PropertyId, UnitNo, HomeTel and Resident. A missing key stops the loop,
            // but the units already added are kept.
            for (int i = 0; childUnits != null && i < childUnits.length(); i++) {
                JSONObject unit = childUnits.getJSONObject(i);

                HashMap<String, Object> unitDetails = new HashMap<>();
                unitDetails.put("BlockStreet", blockStreet);
                unitDetails.put("PropertyId", unit.getString("PropertyId"));
                unitDetails.put("UnitNo", unit.getString("UnitNo"));
                unitDetails.put("HomeTel", unit.getString("HomeTel"));
                unitDetails.put("Resident", unit.getString("Resident"));

                unitList.add(unitDetails);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("DirectoryStreetBlockFragment", "Fail to catch json data. ");
        }

        try {
            // An empty array hides the list area, while one or more units show it.
            if (childUnits.length() > 0){
                streetLayout.setVisibility(View.VISIBLE);
            }else{
                streetLayout.setVisibility(View.GONE);
            }

            // Only UnitNo is bound to the row title. The other fields stay in each map for the
            // click handler to read.
            listAdapter = new SimpleAdapter(getActivity(), unitList, R.layout.list_single_block_street, new String[]{"UnitNo"}, new int[]{R.id.tv_parent_title});
            listAdapter.notifyDataSetChanged();
            streetListView.setAdapter(listAdapter);
            streetListView.setTextFilterEnabled(true);

            streetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns the same map that was added to unitList, so the String casts
                    // below match the values stored there.
                    HashMap<String, Object> item = (HashMap<String, Object>) listAdapter.getItem(position);

                    Fragment fragment = new UnitDetailsFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();

                    args.putString("BlockStreet", (String) item.get("BlockStreet"));
                    args.putString("PropertyId", (String) item.get("PropertyId"));
                    args.putString("UnitNo", (String) item.get("UnitNo"));
                    args.putString("HomeTel", (String) item.get("HomeTel"));
                    args.putString("Resident", (String) item.get("Resident"));
                    // Tells UnitDetailsFragment which screen opened it.
                    args.putString("FRAGMENT_FROM", "DirectoryStreetBlockFragment");
                    fragment.setArguments(args);

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Hiding instead of replacing keeps this fragment's views and list alive.
                    // Popping the named back-stack entry removes the detail fragment and shows
                    // this one again.
                    transaction.hide(DirectoryStreetBlockFragment.this);
                    transaction.add(R.id.frame_container, fragment);
                    transaction.addToBackStack("DirectoryStreetBlockFragment");
                    transaction.commit();
                }
            });
        } catch (Exception e) {
            Log.e("DirectoryStreetBlockFragment", "Error :" + e.getMessage());
        }

    }


    public void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Any letter case of "SecurityHomeFragment" hides the action bar. Every other
                // opener gets it shown before the back stack is popped.
                if (previousFragment.equalsIgnoreCase("SecurityHomeFragment")) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                } else {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

}
