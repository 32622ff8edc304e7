/*
 * Walks the visitor through three dependent spinners: block or street, then unit, then resident.
 * Each is filled by a LoadTask request whose action decides which list and spinner get the rows.
 * Picking a row clears the lists below it, disables the spinners below and requests the next level
 * by the picked row's id, and Next is enabled only while a resident row is picked. The company,
 * property and resident ids then go as arguments to PreRegistration2FragmentNew, which is added
 * over this screen with this one hidden and kept on the back stack. The token is sent only when a
 * session is logged in; otherwise it stays empty.
 */
package com.ixririx.pruksa.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of pre-registering a visit, opened from SearchNeighbourhoodFragmentNew for a
 * neighbourhood that is ready. The visitor picks the block or street, the unit and the resident
 * to visit; PreRegistration2FragmentNew then takes the visit details. Works signed in or not.
 */
public class PreRegistration1FragmentNew extends Fragment {

    /**
     * Used as the log tag, as the fragment_from value passed on and as the back stack name.
     */
    private String tag = "PreRegistration1FragmentNew";
    /**
     * LoadTask tests the action with equals against the first two; any other action is handled as
     * the residents load.
     */
    private String blockStreetAction = "getBlockStreet", unitsAction = "getUnitsFromBlockStreet",
            residentsAction = "getResidentsInSameUnit2";

    /**
     * token stays empty when no session is logged in, and it is sent empty in that case.
     */
    private String token = "", companyId = "", propertyType = "";

    private ImageButton backButton;
    private TextView titleText, blockStreetLabel;
    private SearchableSpinner blockStreetSpinner, unitSpinner, residentSpinner;
    private Button nextButton;

    // Each list holds the rows behind its spinner; spinner position i is row i - 1, position 0
    // being the placeholder.
    private ArrayList<HashMap<String, String>> blockStreets = new ArrayList<>();
    private ArrayList<HashMap<String, String>> units = new ArrayList<>();
    private ArrayList<HashMap<String, String>> residents = new ArrayList<>();
    /**
     * Set by the unit and resident picks and reset to empty when a placeholder is picked; both are
     * passed to the next step.
     */
    private String propertyId = "", residentId = "";

    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    boolean success;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        if (sessionManager.isLoggedIn()) {
            token = sessionManager.getUserDetails().get("token");
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys default to empty, so the label falls back to the combined block/street
            // text.
            companyId = bundle.getString("companyId", "");
            propertyType = bundle.getString("propertyType", "");
            Log.d(tag, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pre_registration1_new, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        blockStreetLabel = (TextView) view.findViewById(R.id.tv_block_street);
        blockStreetSpinner = (SearchableSpinner) view.findViewById(R.id.spin_block_street);
        unitSpinner = (SearchableSpinner) view.findViewById(R.id.spin_unit_no);
        residentSpinner = (SearchableSpinner) view.findViewById(R.id.spin_resident_name);
        nextButton = (Button) view.findViewById(R.id.btn_next);

        titleText.setText(getResources().getString(R.string.txt_pre_registration));
        // The label chosen here is also read back as the block spinner's placeholder once the
        // first load returns.
        if (propertyType.equalsIgnoreCase("LANDED")) {
            blockStreetLabel.setText(getResources().getString(R.string.txt_street));
        } else if (propertyType.equalsIgnoreCase("HIGHRISE")) {
            blockStreetLabel.setText(getResources().getString(R.string.txt_block));
        } else {
            blockStreetLabel.setText(getResources().getString(R.string.txt_block_street));
        }

        // Lower spinners and Next start disabled; fillSpinner enables a spinner only when its load
        // returns rows.
        unitSpinner.setEnabled(false);
        residentSpinner.setEnabled(false);
        setNextEnabled(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        blockStreetSpinner.setOnItemSelectedListener(new SelectionListener() {
            @Override
            void onRowSelected(int row) {
                units.clear();
                residents.clear();
                unitSpinner.setEnabled(false);
                residentSpinner.setEnabled(false);
                // row is the spinner position minus one, so position 3 reads blockStreets.get(2);
                // the placeholder gives -1 and loads nothing.
                if (row >= 0) {
                    load(unitsAction, "iBlockStreetId", blockStreets.get(row).get("BlockStreetId"));
                }
            }
        });

        unitSpinner.setOnItemSelectedListener(new SelectionListener() {
            @Override
            void onRowSelected(int row) {
                residents.clear();
                residentSpinner.setEnabled(false);
                // The placeholder gives -1, clearing propertyId so a stale unit is not passed on.
                propertyId = row >= 0 ? units.get(row).get("PropertyId") : "";
                if (row >= 0) {
                    load(residentsAction, "iPropertyId", propertyId);
                }
            }
        });

        residentSpinner.setOnItemSelectedListener(new SelectionListener() {
            @Override
            void onRowSelected(int row) {
                residentId = row >= 0 ? residents.get(row).get("residentId") : "";
                // Only a real resident row turns Next on; picking the placeholder leaves it off
                // and residentId empty.
                setNextEnabled(row >= 0);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment nextFragment = new PreRegistration2FragmentNew();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", tag);
                bundle.putString("companyId", companyId);
                bundle.putString("propertyId", propertyId);
                bundle.putString("residentId", residentId);
                nextFragment.setArguments(bundle);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The second step is added over this one, which stays hidden with its picks intact
                // for when the user comes back.
                transaction.hide(PreRegistration1FragmentNew.this);
                transaction.add(R.id.frame_container, nextFragment);
                transaction.addToBackStack(tag);
                transaction.commit();
            }
        });

        // The first level needs no parent id, so no extra key is added.
        load(blockStreetAction, null, null);

        return view;
    }

    private void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
        // Half alpha marks the button as disabled.
        nextButton.setAlpha(enabled ? 1.0f : 0.5f);
        if (!enabled) {
            // A disabled Next always means no resident is chosen, so the id is cleared with it.
            residentId = "";
        }
    }

    /**
     * Spinner listener that reports the picked row, or -1 for the placeholder.
     */
    private abstract class SelectionListener implements AdapterView.OnItemSelectedListener {
        abstract void onRowSelected(int row);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Any new pick clears the choice below it; only a resident row enables Next again.
            setNextEnabled(false);
            // Spinner position 0 is the placeholder, so the subclass gets -1 for it and list
            // indexes for the rest.
            onRowSelected(position - 1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Fills a spinner with a placeholder first; the placeholder is hidden in the drop-down so it
     * cannot be picked, as in the walk-in registration spinners.
     */
    private void fillSpinner(SearchableSpinner spinner, String placeholder, List<HashMap<String, String>> rows, String key) {
        List<String> labels = new ArrayList<>();
        // Labels keep the order of rows, one place after the placeholder, which is what the
        // position - 1 mapping relies on.
        labels.add(placeholder);
        for (HashMap<String, String> row : rows) {
            labels.add(row.get(key));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, labels) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // A zero-height, gone view stands in for the placeholder, so the drop-down shows
                // no row for it.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    return tv;
                }
                // convertView is passed as null so the placeholder view is never recycled as a
                // normal row.
                return super.getDropDownView(position, null, parent);
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setTitle(placeholder);
        // A spinner with no rows stays disabled, leaving only its placeholder.
        spinner.setEnabled(!rows.isEmpty());
    }

    private void load(String action, String idKey, String idValue) {
        // When a check fails, no task is started, any progress dialog is closed and a message
        // explains why.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                RequestParams params = new RequestParams();
                params.put("sAction", action);
                params.put("sToken", token);
                // The company id is sent with every level; only the parent id key changes.
                params.put("iCompanyId", companyId);
                if (idKey != null) {
                    params.put(idKey, idValue);
                }
                new LoadTask(action, params).execute();
                // The flag is reset only when a request is actually sent.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Loads blocks/streets, units or residents; the action decides which list the rows go to.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final RequestParams params;
        /**
         * Each task collects its own rows, so they stay apart from the shared lists until
         * onPostExecute copies them.
         */
        private final ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        LoadTask(String action, RequestParams params) {
            this.action = action;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The shared field is pointed at this task's params before the request is sent.
            requestParams = params;
            response = webService.sendRequest(requestParams);
            // Only "true" in any case counts as success; on failure rows stays empty.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    JSONArray data = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<>();
                        if (action.equals(blockStreetAction)) {
                            row.put("BlockStreetId", item.getString("BlockStreetId"));
                            row.put("BlockStreet", item.getString("BlockStreet"));
                        } else if (action.equals(unitsAction)) {
                            row.put("PropertyId", item.getString("PropertyId"));
                            row.put("UnitNo", item.getString("UnitNo"));
                        } else {
                            row.put("residentId", item.getString("residentId"));
                            // Only resident names are passed through decodeText before display.
                            row.put("residentName", CommonUtilities.decodeText(item.getString("residentName")));
                        }
                        rows.add(row);
                    }
                } catch (JSONException e) {
                    Log.d(tag, "Fail to catch json data. ");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // A task that returns after the fragment has left its activity only closes the dialog.
            if (!isAdded())
                return;

            if (action.equals(blockStreetAction)) {
                // The lists are cleared and refilled instead of replaced, so the listeners keep
                // indexing the same list objects.
                blockStreets.clear();
                blockStreets.addAll(rows);
                fillSpinner(blockStreetSpinner, blockStreetLabel.getText().toString(), blockStreets, "BlockStreet");
            } else if (action.equals(unitsAction)) {
                units.clear();
                units.addAll(rows);
                fillSpinner(unitSpinner, getResources().getString(R.string.txt_unit_no), units, "UnitNo");
            } else {
                residents.clear();
                residents.addAll(rows);
                fillSpinner(residentSpinner, getResources().getString(R.string.txt_resident_name), residents, "residentName");
            }

            // The spinner is still refilled with only its placeholder and disabled, and the user
            // is told no record was found.
            if (!success || rows.isEmpty()) {
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.txt_no_record_found), false);
            }
        }
    }
}
