/*
 * Lets a signed-in resident pick a neighbour's unit from a "Nearby" or "All" list and ask for that
 * neighbour as an emergency contact. onCreate reads the session token. onCreateView builds the
 * screen and, when the network and host checks pass, runs GetAllNearbyUnitTask. That task fills
 * allUnits and nearbyUnits in the background, then binds them to two ListViews in onPostExecute.
 * Tapping a row opens showAddNeighbourDialog, which sends the typed resident name with the row's
 * property id, and its Done button puts an EmergencyContactFragment in front of this screen. Both
 * background tasks write the fragment's shared requestParams, response and success fields.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Casts getActivity() to an AppCompatActivity to hide and show its support action bar, so the
 * hosting activity must be of that type.
 */
public class EmergencyAddNeighbourFragment extends Fragment
{

    private ImageButton backButton;
    private TextView titleView;
    private Button selectAllButton, selectNearbyButton;
    private ListView allUnitsList, nearbyUnitsList;
    private EditText searchInput;
    private LinearLayout rootLayout;
    private SimpleAdapter unitsAllAdapter, unitsNearbyAdapter;
    private SessionManager sessionManager;
    /**
     * getUnitsAction names the list request. The other strings are scratch values that are
     * overwritten for each unit parsed in GetAllNearbyUnitTask, so after a load they hold the last
     * unit's data.
     */
    private String getUnitsAction = "getEmergencyUnitsList", listType, propertyType, propertyId, unitNo, street = "", unitBlock = "", unitLevel = "";
    /**
     * Session token set in onCreate. It is handed to GetAllNearbyUnitTask's constructor and read
     * directly by the save request in the dialog.
     */
    String token = "";
    /**
     * Both are filled from the session in onCreate, but userId is then overwritten with each
     * parsed unit's UserId while the lists load.
     */
    private String userId = "", companyId = "";
    /**
     * Last web-service reply, written by whichever background task ran last; success holds that
     * reply's parsed "success" flag.
     */
    HashMap<String, Object> response;
    /**
     * The parsed "data" array of list groups; groupCount is its length and bounds the outer parse
     * loop.
     */
    JSONArray unitGroups;
    boolean success;
    int groupCount;
    /**
     * Created once here and filled by GetAllNearbyUnitTask. The save request replaces it with a
     * new instance, so the keys of the two requests do not mix.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Row maps for the All list, keyed PropertyType, PropertyId, UserId, UnitStreet and UnitPhoto.
     * Rows are only appended in this class, never removed; nearbyUnits holds the same kind of maps
     * for the Nearby list.
     */
    ArrayList<HashMap<String, String>> allUnits = new ArrayList<>();
    ArrayList<HashMap<String, String>> nearbyUnits = new ArrayList<>();
    /**
     * Keeps the most recent add-neighbour dialog so its Done button can dismiss it.
     */
    private AlertDialog dialog;
    ImageLoader sharedHelper = ImageLoader.getInstance();
    /**
     * Initialized true and not reassigned in this class; it chooses which branch the back button
     * takes.
     */
    private boolean refreshOnBack = true;

    /* Inflates the layout, wires the buttons and starts loading the unit lists */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_emergency_add_neighbour, container, false);

        // The action bar stays hidden while this screen is up; the back button's refresh branch
        // shows it again before leaving.
        final android.support.v7.app.AppCompatActivity superCompatActivity = ((android.support.v7.app.AppCompatActivity) getActivity());
        superCompatActivity.getSupportActionBar().hide();

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleView = (TextView) view.findViewById(R.id.tv_ece_fragment_name);
        selectAllButton = (Button) view.findViewById(R.id.btn_select_all);
        selectNearbyButton = (Button) view.findViewById(R.id.btn_select_nearby);
        allUnitsList = (ListView) view.findViewById(R.id.lv_unit_street_all);
        nearbyUnitsList = (ListView) view.findViewById(R.id.lv_unit_street_nearby);
        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        String message = "";

        // Nearby is the initial tab: its list is visible, the All list and search box are gone,
        // and the button backgrounds mark Nearby as selected.
        titleView.setText(getResources().getString(R.string.txt_emergency_contact));
        selectAllButton.setBackgroundResource(R.drawable.button_blue2);
        selectNearbyButton.setBackgroundResource(R.drawable.button_blue3_selected);
        allUnitsList.setVisibility(View.GONE);
        nearbyUnitsList.setVisibility(View.VISIBLE);
        searchInput.setVisibility(View.GONE);

        /* Back to emergency contact */
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When refreshOnBack is set, the action bar is restored and a broadcast with the
                // refresh_emergency_contact action goes out before this fragment is popped.
                // Otherwise the fragment is only popped and CommonUtilities.rowTapAllowed is set
                // back to true.
                if (refreshOnBack) {
                    android.support.v7.app.AppCompatActivity superCompatActivity = ((android.support.v7.app.AppCompatActivity) getActivity());
                    superCompatActivity.getSupportActionBar().show();
                    Intent refresh_emergency_contact = new Intent("com.ixririx.pruksa.refresh_emergency_contact");
                    getActivity().sendBroadcast(refresh_emergency_contact);
                    /**
                     * To revert back to emergency fragment from
                     * EmergencyAddNeighbourFragment
                     */
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {

                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.rowTapAllowed = true;
                }
            }
        });

        /* Network checking */
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            // Loading needs both a network and a reachable host. If either check fails, any
            // progress dialog is dismissed and a message is shown instead, so neither list ever
            // gets an adapter.
            if (CommonUtilities.isHostReachable() == true) {

                // onCreate runs before onCreateView, so token already holds the session value
                // rather than its empty initial string.
                new GetAllNearbyUnitTask(getUnitsAction, token).execute();
                CommonUtilities.loggedOutFlag = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }

        } else {

            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }

        /* Intercept rootLayout touch and hide keyboard when click on layout */
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false leaves the touch unconsumed, so child views still receive it.
                // The keyboard is hidden only when the root layout itself holds focus.
                if (v.hasFocus()){

                    hideKeyboard(v);
                }

                return false;
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Selecting All shows the full list together with the search box, because only
                // that list is filterable.
                selectAllButton.setBackgroundResource(R.drawable.button_blue3_selected);
                selectNearbyButton.setBackgroundResource(R.drawable.button_blue2);
                allUnitsList.setVisibility(View.VISIBLE);
                nearbyUnitsList.setVisibility(View.GONE);
                searchInput.setVisibility(View.VISIBLE);
            }
        });

        selectNearbyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Selecting Nearby restores the initial tab state.
                selectAllButton.setBackgroundResource(R.drawable.button_blue2);
                selectNearbyButton.setBackgroundResource(R.drawable.button_blue3_selected);
                allUnitsList.setVisibility(View.GONE);
                nearbyUnitsList.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.GONE);

                /* Clear the search input */
                if(searchInput.getText().toString() != ""){

                    // Once the lists are loaded, clearing the text fires the search watcher with
                    // an empty string. That resets the All list's filter to every row before the
                    // user comes back to that tab.
                    searchInput.setText("");
                }
            }
        });

        if (searchInput != null){

            /* Hide keyboard when click on another item */
            searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Losing focus, for example when another view is tapped, hides the keyboard
                    // that the search box opened.
                    if(!hasFocus){

                        hideKeyboard(v);
                    }
                }
            });
        }

        return view;
    }

    /* Hide keyboard method */
    public void hideKeyboard(View v){

        // Uses the window token of the given view, so any view attached to the same window closes
        // the keyboard; flags 0 means no extra hide conditions.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /* Reads the token, user id and company id from the session */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The session is checked first, then the stored details are read. A key that is absent
        // from the returned map leaves the matching field null.
        sessionManager.redirectToLogin();

        // Get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
    }

    /**
     * Builds a two-pane dialog for one tapped unit: the form pane asks for the resident's name,
     * and the success pane replaces it once the server accepts that name. unitPhoto is a drawable
     * id written as decimal text, as GetAllNearbyUnitTask stores it. propertyId is sent along with
     * the name.
     */
    private void showAddNeighbourDialog(final String unitStreet, final String unitPhoto, final String propertyId) {

        // Inflated with no parent because the dialog supplies its own window.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_neighbour, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setCancelable(true);

        final Button save = (Button) view.findViewById(R.id.btn_save);
        Button done = (Button) view.findViewById(R.id.btn_done);
        final ImageView unitStreetImage = (ImageView) view.findViewById(R.id.img_unit_street);
        final EditText residenceName = (EditText) view.findViewById(R.id.edt_residence_name);
        final TextView unitStreetText = (TextView) view.findViewById(R.id.tv_unit_street);
        final TextView errorNotMatchText = (TextView) view.findViewById(R.id.tv_error_not_match);
        final RelativeLayout addNeighbourLayout = (RelativeLayout) view.findViewById(R.id.rl_add_neighbour);
        final LinearLayout successLayout = (LinearLayout) view.findViewById(R.id.ll_success);
        LinearLayout errorNotMatchLayout = (LinearLayout) view.findViewById(R.id.ll_error_not_match);

        // The dialog always opens on the form pane.
        addNeighbourLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);

        /**
         * Lollipop and above
         */
        if (Build.VERSION.SDK_INT >= 21) {

            // On API 21 and above, the panes and buttons get the common dialog drawables; older
            // versions keep the backgrounds set in the layout.
            successLayout.setBackgroundResource(R.drawable.common_dialog);
            addNeighbourLayout.setBackgroundResource(R.drawable.common_dialog);
            save.setBackgroundResource(R.drawable.common_dialog_button);
            done.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            // The street text is set before parsing the photo id, so it still shows if the parse
            // fails.
            unitStreetText.setText(unitStreet);
            // Turns the stored text back into a resource id. Non-numeric text throws
            // NumberFormatException, which is only logged, and the image stays as laid out.
            unitStreetImage.setImageResource(Integer.parseInt(unitPhoto));

        } catch (Exception e) {

            Log.e("EmergencyAddNeighbour", "" + e.getMessage());
        }

        residenceName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Save is enabled only while the trimmed name is non-empty, so a name made only of
                // spaces cannot be submitted.
                if (s.toString().trim().length() == 0) {

                    save.setEnabled(false);

                } else {

                    save.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        residenceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Hide keyboard when the field loses focus
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(!hasFocus){

                    hideKeyboard(v);
                }
            }
        });

        /**
         * Create and show the dialog with a transparent background
         */
        dialog = builder.create();
        // With a transparent window background, only the panes' own drawables are visible around
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        /* On click search button / dialog Save button */
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reset errors.
                residenceName.setError(null);

                // Residence name entered
                final String input = residenceName.getText().toString();

                // The empty check repeats the watcher's rule as a second guard. On failure the
                // field shows the required-field error, takes focus, and no request is sent.
                boolean cancel = false;
                View focusView = null;

                // Residence name is required
                if (TextUtils.isEmpty(input)){

                    residenceName.setError(getString(R.string.error_field_required));
                    focusView = residenceName;
                    cancel = true;
                }

                if (cancel) {

                    // There was an error; don't attempt search and focus the first form field with an error.
                    focusView.requestFocus();

                } else {

                    // Hides the error from any previous attempt before a new request.
                    errorNotMatchLayout.setVisibility(View.GONE);

                    if (CommonUtilities.isNetworkAvailable(getActivity())) {

                        /* Check connection with server */
                        if (CommonUtilities.isHostReachable() == true) {

                            // The progress dialog opens in onPreExecute, the request runs off the
                            // UI thread, and the panes are updated on the UI thread in
                            // onPostExecute.
                            new AsyncTask<Void, Void, Boolean>() {

                                String errorMessage;

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();

                                    CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
                                }

                                @Override
                                protected Boolean doInBackground(Void... params) {

                                    // Replaces the shared field, so the list request's earlier
                                    // keys are not sent with this one.
                                    requestParams = new RequestParams();
                                    String action = "searchAddNeighbourAsEmyContact";
                                    requestParams.put("sAction", action);
                                    requestParams.put("sToken", token);
                                    requestParams.put("sName", input);
                                    requestParams.put("iPropertyId", propertyId);

                                    WebService webService = new WebService();
                                    response = webService.sendRequest(requestParams);
                                    // The reply must contain "success". Its text goes through
                                    // Boolean.parseBoolean, so anything but "true" in any case
                                    // counts as failure, and the "error" text is then kept for
                                    // onPostExecute.
                                    success = Boolean.parseBoolean(response.get("success").toString());

                                    if (!success) {

                                        Log.e("EmergencyAddNeighbour", "Couldn't get any data from the url");

                                        errorMessage = response.get("error").toString();
                                    }

                                    return success;
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {

                                    CommonUtilities.dismissProgressDialog();

                                    if (success) {

                                        // On success the form pane is swapped for the success
                                        // pane; the dialog stays open until Done is tapped or it
                                        // is cancelled.
                                        addNeighbourLayout.setVisibility(View.GONE);
                                        successLayout.setVisibility(View.VISIBLE);

                                    } else {

                                        errorNotMatchLayout.setVisibility(View.VISIBLE);

                                        String errorMessageString = "";

                                        // Only these two server messages map to localized strings.
                                        // Any other text leaves the message line empty, although
                                        // the error layout is still shown.
                                        if (errorMessage.equalsIgnoreCase("Already invited as your emergency contact.")) {
                                            errorMessageString = getResources().getString(R.string.txt_already_invited);
                                        } else if (errorMessage.equalsIgnoreCase("Unit no and resident do not match.")) {
                                            errorMessageString = getResources().getString(R.string.txt_unit_resident_not_match);
                                        }

                                        errorNotMatchText.setText(errorMessageString);
                                    }
                                }
                            }.execute(null, null, null);

                            // Reset as soon as the task starts, not when it finishes.
                            CommonUtilities.loggedOutFlag = false;

                        } else {

                            CommonUtilities.dismissProgressDialog();
                            String message = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), message, false);
                        }

                    } else {

                        String message = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), message, true);
                    }
                }
            }
        });

        /* Dialog Done button */
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog closes first. The back stack is then cleared, and a new
                // EmergencyContactFragment is added in front of this one, which is hidden. The
                // transaction is recorded under "EmergencyAddNeighbour".
                dialog.dismiss();

                EmergencyContactFragment emergencyContactFragment = new EmergencyContactFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // popBackStack is queued by the FragmentManager, so the pops are applied before
                // the transaction committed below.
                clearBackStack();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // add rather than replace keeps this fragment in the manager while it is hidden.
                fragmentTransaction.add(R.id.frame_container, emergencyContactFragment);

                fragmentTransaction.hide(EmergencyAddNeighbourFragment.this);
                fragmentTransaction.addToBackStack("EmergencyAddNeighbour");
                fragmentTransaction.commit();
            }
        });
    }

    /* Remove the first back stack entry together with everything above it */
    private void clearBackStack(){

        // Example: with three entries, popping entry 0's id inclusively removes all three. With
        // none, getBackStackEntryAt(0) would have no entry to return, so the count guard skips the
        // pop.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if(fragmentManager.getBackStackEntryCount() > 0) {

            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Loads the "All" and "Nearby" unit lists
     */
    private class GetAllNearbyUnitTask extends AsyncTask<Void, Void, Void> {

        /**
         * Both values are fixed at construction; token is the session token passed in from
         * onCreateView.
         */
        private final String action, token;

        /**
         * Each task instance sends its request through its own WebService.
         */
        WebService webService = new WebService();

        GetAllNearbyUnitTask(String action, String token) {

            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Writes into the fragment's shared requestParams rather than a local instance.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            response = webService.sendRequest(requestParams);
            // Parsed the same way as in the save request: any "success" text other than "true"
            // skips all parsing below.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                /* perform - getEmergencyUnitsList */
                try {
                    // Only the getUnitsAction request is parsed. For any other action the reply is
                    // ignored and both lists stay as they were.
                    if (action == getUnitsAction) {

                        // Expected reply shape: "data" is an array of groups, each with a "type"
                        // of All or Nearby and a "units" array.
                        unitGroups = new JSONArray(response.get("data").toString());
                        groupCount = unitGroups.length();

                        String unitStreet = "";
                        int unitPhoto = 0;

                        for (int i = 0; i < groupCount; i++) {

                            /** nearby list or all list */
                            JSONObject unitGroup = unitGroups.getJSONObject(i);

                            listType = unitGroup.getString("type");

                            // getString on a nested array returns its JSON text, so "units" parses
                            // whether it arrives as an array or as a string that holds one.
                            JSONArray units = new JSONArray(unitGroup.getString("units"));

                            for (int j = 0; j < units.length(); j++) {

                                /** Get all units data */
                                JSONObject unit = units.getJSONObject(j);
                                // Every unit must carry PropertyType, PropertyId, UserId and
                                // UnitNo. A missing key throws JSONException, which ends parsing
                                // and keeps the rows added so far.
                                propertyType = unit.getString("PropertyType");
                                propertyId = unit.getString("PropertyId");
                                userId = unit.getString("UserId");
                                unitNo = unit.getString("UnitNo");

                                /* Unit icon based on the type of residence (LANDED / HIGHRISE) */
                                if (propertyType.equalsIgnoreCase("LANDED")) {

                                    /* Type 1: Landed */
                                    street = unit.getString("Street");

                                    /* Unit number followed by the street name, if any */
                                    if (!street.equals("")) {

                                        // Example: UnitNo "12" with Street "Main Road" gives "12,
                                        // Main Road"; with an empty Street the text is just "12".
                                        unitStreet = unitNo + ", " + street;

                                    } else {

                                        unitStreet = unitNo;
                                    }
                                    // Landed rows get the landed icon; high-rise rows get the
                                    // high-rise icon below.
                                    unitPhoto = R.drawable.icn_neighbourhood_landed;

                                } else if (propertyType.equalsIgnoreCase("HIGHRISE")) {

                                    /* Type 2: High-rise */
                                    unitBlock = unit.getString("UnitBlock");
                                    unitLevel = unit.getString("UnitLevel");
                                    // High-rise rows show only the unit number. UnitBlock and
                                    // UnitLevel are read into fields but not put into the row.
                                    unitStreet = unitNo;
                                    unitPhoto = R.drawable.icn_neighbourhood_highrise;
                                }

                                // For a type other than LANDED or HIGHRISE, the row reuses
                                // unitStreet and unitPhoto from the previous unit, because both
                                // are declared outside the loops. For the first unit those values
                                // are "" and 0.
                                HashMap<String, String> unitsMap = new HashMap<>();

                                unitsMap.put("PropertyType", propertyType);
                                unitsMap.put("PropertyId", propertyId);
                                unitsMap.put("UserId", userId);
                                unitsMap.put("UnitStreet", unitStreet);
                                // Stored as decimal text because SimpleAdapter binds strings. For
                                // an ImageView it treats numeric text as a resource id.
                                unitsMap.put("UnitPhoto", Integer.toString(unitPhoto));

                                /** add all units list */
                                if (listType.equalsIgnoreCase("All")) {

                                    // Group types are matched ignoring case. Units in a group of
                                    // any other type are parsed but added to neither list.
                                    allUnits.add(unitsMap);

                                    /** add nearby units list */
                                } else if (listType.equalsIgnoreCase("Nearby")) {

                                    nearbyUnits.add(unitsMap);
                                }
                            }

                        }
                    }
                } catch (JSONException e) {

                    // The lists keep whatever rows were added before the malformed entry.
                    e.printStackTrace();

                    Log.d("EmergencyAddNeighbour", "Fail to catch json data. ");
                }

            } else {

                // Failure is only logged. onPostExecute still runs and binds the lists, which are
                // empty on a first load.
                Log.e("EmergencyAddNeighbour", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);

            // Runs on the UI thread and closes the progress dialog opened in onPreExecute.
            CommonUtilities.dismissProgressDialog();

            /** List with all units */
            unitsAllAdapter = new SimpleAdapter(getActivity(), allUnits,
                    R.layout.list_single_all_nearby_item, new String[]{"UnitStreet", "UnitPhoto"},
                    new int[]{R.id.tv_unit_name, R.id.iv_unit_photo});

            allUnitsList.setAdapter(unitsAllAdapter);
            allUnitsList.setTextFilterEnabled(true);
            allUnitsList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // Every scroll state change, including settling, hides the keyboard so it does
                    // not cover the list.
                    hideKeyboard(view);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
            allUnitsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // The row is read from the adapter rather than allUnits, because while a
                    // filter is active the position refers to the filtered rows.
                    HashMap<String, String> neighbourSelect = (HashMap<String, String>) unitsAllAdapter.getItem(position);

                    String unitStreet = neighbourSelect.get("UnitStreet");
                    String unitPhoto = neighbourSelect.get("UnitPhoto");
                    String propertyId = neighbourSelect.get("PropertyId");

                    showAddNeighbourDialog(unitStreet, unitPhoto, propertyId);
                }
            });

            // Attached here, once unitsAllAdapter exists. Each edit re-filters the All list
            // through SimpleAdapter's own filter over the bound values.
            searchInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    unitsAllAdapter.getFilter().filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Built the same way as the All adapter, but no filter is ever applied to it.
            unitsNearbyAdapter = new SimpleAdapter(getActivity(), nearbyUnits,
                    R.layout.list_single_all_nearby_item, new String[]{"UnitStreet", "UnitPhoto"},
                    new int[]{R.id.tv_unit_name, R.id.iv_unit_photo});

            nearbyUnitsList.setAdapter(unitsNearbyAdapter);
            nearbyUnitsList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    hideKeyboard(view);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
            nearbyUnitsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // Since the Nearby list is never filtered, one position indexes both the
                    // adapter and nearbyUnits.
                    String unitStreet = ((HashMap<String, String>) unitsNearbyAdapter.getItem(position)).get("UnitStreet");
                    String unitPhoto = nearbyUnits.get(position).get("UnitPhoto");
                    String propertyId = nearbyUnits.get(position).get("PropertyId");

                    showAddNeighbourDialog(unitStreet, unitPhoto, propertyId);
                }
            });
        }
    }
}
