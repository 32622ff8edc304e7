/*
 * Runs the first step of a new defect report: the user picks a block/street and a unit, chooses
 * owner or non-owner, and for a non-owner gives a personal name and relationship; the choices then
 * go to DefectReportAddItemFragment. onCreate reads the session and sets isOwner, so OWNER and
 * STAFF users choose from the account's block-details JSON, filtered to active units with a
 * resident owner, while other users get one fixed block and unit taken from the stored unit
 * string. onCreateView binds the views and attaches the listeners, ending with loadBlockStreets,
 * and then fills the relationship spinner. The spinner listeners write the selected ids into
 * fields that the next button packs into the bundle.
 */
package com.ixririx.pruksa.fragment;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.entity.BlockStreet;
import com.ixririx.pruksa.entity.Resident;
import com.ixririx.pruksa.entity.UnitProperty;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate runs before onCreateView, so isOwner and the default block and unit are set before
 * loadBlockStreets fills the spinners from them.
 */
public class DefectReportAddFragment extends Fragment {

    private LinearLayout defectReportLayout;
    private ScrollView scrollView;
    private ImageButton backButton;
    private TextView toolbarTitle;
    private SearchableSpinner blockStreetSpinner;
    private EditText ownerNameEdit, personalNameEdit;
    private TextInputLayout ownerNameInputLayout, personalNameInputLayout;
    private Button ownerButton, nonOwnerButton, nextButton;
    private SearchableSpinner unitNoSpinner;
    private AccountSettingManager accountSettingManager;
    private LinearLayout personalNameContainer;
    private LinearLayout relationshipLayout;
    private Spinner relationshipSpinner;
    /**
     * Filled by setupRelationshipSpinner. Its index order must match the position codes in the
     * relationship listener.
     */
    private String[] relationshipOptions = null;

    /**
     * Blocks kept by the first filter pass in loadBlockStreets. Index i is shown at block spinner
     * position i + 1, because position 0 holds the placeholder.
     */
    private ArrayList<BlockStreet> ownerBlockStreetList = new ArrayList<>();
    /**
     * Block id mapped to that block's active units that have a resident owner, in list order.
     * Entry i matches unit spinner position i + 1. A repeated block id overwrites the earlier
     * entry.
     */
    private HashMap<String, ArrayList<UnitProperty>> unitPropertyMap = new HashMap<>();
    /**
     * Every block parsed from the block-details JSON, before any filtering.
     */
    private ArrayList<BlockStreet> blockStreetList = new ArrayList<>();
    SessionManager sessionManager;
    /**
     * Filled from the session in onCreate. If the session is not logged in they stay empty
     * strings.
     */
    private String token = "", userId = "", companyId = "", userType = "", unitId = "", unitNo = "", username = "";
    /**
     * Selection state. The block and unit listeners set it, and the next button sends the property
     * id, resident id and relationship onward.
     */
    private String fromFragment = "", selectedBlockStreetId = "", selectedPropertyId = "", selectedResidentId = "", ownerRelationship = "";
    /**
     * True while the owner button is active. Only the two mode buttons toggle it, and it decides
     * whether the name and relationship are checked and sent.
     */
    private boolean ownerMode = true;
    private String blockDetails = "";
    /**
     * True for OWNER or STAFF user types. It decides whether spinners are built from the JSON
     * lists or from the fixed session values.
     */
    private boolean isOwner = false;
    /**
     * Set only for users who are neither owner nor staff, by splitting unitNo in onCreate.
     */
    private String defaultBlockStreetName = "", defaultUnitNo = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_defect_report_add, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // The views must be bound first, because the listener and adapter setup below use the
        // bound fields.
        bindViews(view);

        // Ends by calling loadBlockStreets, so the listeners are in place before the spinners
        // receive adapters and selections.
        setupListeners();

        setupRelationshipSpinner();

        return view;
    }

    /**
     * Looks up every widget used by the listeners and sets the toolbar title and the upper-case
     * hints of the two name fields.
     */
    public void bindViews(View v) {

        toolbarTitle = v.findViewById(R.id.toolbar_title);
        backButton = v.findViewById(R.id.toolbar_back_btn);
        toolbarTitle.setText(getResources().getString(R.string.txt_new_report));

        scrollView = v.findViewById(R.id.sv_defect_report);
        defectReportLayout = v.findViewById(R.id.ll_defect_report);
        blockStreetSpinner = v.findViewById(R.id.spin_block_street);
        unitNoSpinner = v.findViewById(R.id.spin_unit_no);
        // The unit spinner stays disabled until a block is chosen. setupUnitSpinner enables it
        // only for owners.
        unitNoSpinner.setEnabled(false);
        ownerNameEdit = v.findViewById(R.id.edt_owner_name);
        ownerNameInputLayout = v.findViewById(R.id.til_owner_name);
        ownerNameInputLayout.setHint(getResources().getString(R.string.txt_owner_name).toUpperCase());
        ownerButton = v.findViewById(R.id.btn_owner);
        nonOwnerButton = v.findViewById(R.id.btn_non_owner);
        personalNameContainer = v.findViewById(R.id.ll_personal_name);
        personalNameEdit = v.findViewById(R.id.edt_personal_name);
        personalNameInputLayout = v.findViewById(R.id.til_personal_name);
        personalNameInputLayout.setHint(getResources().getString(R.string.txt_your_name).toUpperCase());
        relationshipLayout = v.findViewById(R.id.ll_relationship);
        relationshipSpinner = v.findViewById(R.id.spin_relationship);
        nextButton = v.findViewById(R.id.btn_next);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the application context, so the manager does not hold on to the activity.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        if (sessionManager.isLoggedIn()) {
            sessionManager.redirectToLogin();
            HashMap<String, String> hm = sessionManager.getUserDetails();
            // The values come from the session's user-details map by fixed keys, and are used
            // later as defaults and for non-owner selections.
            token = hm.get("token");
            userId = hm.get("userid");
            companyId = hm.get("companyid");
            userType = hm.get("usertype");
            unitId = hm.get("unitid");
            unitNo = hm.get("unitno");
            username = hm.get("username");

            // keep the session token out of the log
            HashMap<String, String> loggedUser = new HashMap<>(hm);
            loggedUser.remove("token");
            Log.d("DefectReportAddFragment", "hm user: " + loggedUser);
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Kept in fromFragment but not read elsewhere in this class.
            fromFragment = bundle.getString("fragment_from");
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        // A JSON array string of blocks, parsed later by loadBlockStreets for owners.
        blockDetails = accountSettingManager.getBlockDetails();
        Log.d("DefectReportAddFragment", "bundle: " + bundle);

        // When not logged in, userType is "", so this takes the else branch. Then "".split(",")
        // gives [""], and both defaults become empty strings.
        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
            isOwner = true;
        } else {
            isOwner = false;

            // unit no is stored as "unit,block"
            String[] arrayUnitNo = unitNo.split(",");
            // Without a comma the block name is empty. For example, "A-12,Block B" gives
            // defaultUnitNo "A-12" and defaultBlockStreetName "Block B".
            defaultUnitNo = arrayUnitNo[0];
            defaultBlockStreetName = arrayUnitNo.length > 1 ? arrayUnitNo[1] : "";
        }

    }

    /**
     * Hides the soft keyboard for the window that holds the given view. Flag 0 requests no special
     * hide behaviour.
     */
    public void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * For owners, parses the block JSON and runs two filter passes: the first chooses the blocks
     * to show, the second chooses the units shown for each chosen block.
     */
    public void loadBlockStreets() {
        // owners and staff choose from the blocks & units they own
        // others get their own block & unit preset and the block dropdown disabled

        if (isOwner) {
            Log.d("DefectReportAddFragment", "blockdetails: " + blockDetails);

            try {
                // Any JSONException raised while parsing or building a BlockStreet goes to the
                // catch below, before either filter pass runs.
                JSONArray blockArray = new JSONArray(blockDetails);
                for (int i = 0; i < blockArray.length(); i++) {
                    JSONObject blockObject = blockArray.getJSONObject(i);
                    BlockStreet blockStreet = new BlockStreet(blockObject);
                    blockStreetList.add(blockStreet);
                }

                Log.d("DefectReportAddFragment", "blockstreetlist: " + blockStreetList);

                // First pass. The break after the first active unit means only that unit decides.
                // For example, units [inactive, active without owner, active with owner] drop the
                // block, because the second unit is the first active one.
                for (int blockNum = 0; blockNum < blockStreetList.size(); blockNum++) {

                    // only take blocks whose first active unit has a residentowner
                    ArrayList<UnitProperty> unitPropertyList = new ArrayList<>(blockStreetList.get(blockNum).getUnitPropertyList());
                    // check 1st active unit in the list
                    if (unitPropertyList.size() > 0) {
                        for (int unitNum = 0; unitNum < unitPropertyList.size(); unitNum++) {
                            if (unitPropertyList.get(unitNum).getStatus().equalsIgnoreCase("A")) {

                                // get residentlist of unit
                                ArrayList<Resident> residentList = new ArrayList<>(unitPropertyList.get(unitNum).getResidentList());
                                // check if residentlist has a residentowner
                                if (residentList.size() > 0) {
                                    for (int residentNum = 0; residentNum < residentList.size(); residentNum++) {
                                        if (residentList.get(residentNum).getResidentType().equalsIgnoreCase("RESIDENTOWNER")) {

                                            // The block object itself is added, so
                                            // ownerBlockStreetList and blockStreetList share the
                                            // same BlockStreet instances.
                                            ownerBlockStreetList.add(blockStreetList.get(blockNum));
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }

                }

                // Second pass. Unlike the first pass there is no break on status, so every active
                // unit with a RESIDENTOWNER resident is kept for the block.
                for (int blockNum = 0; blockNum < ownerBlockStreetList.size(); blockNum++) {

                    // only take units of residentowner
                    ArrayList<UnitProperty> unitPropertyList = new ArrayList<>(ownerBlockStreetList.get(blockNum).getUnitPropertyList());
                    ArrayList<UnitProperty> filteredList = new ArrayList<>();
                    // loop unit properties
                    if (unitPropertyList.size() > 0) {
                        for (int unitNum = 0; unitNum < unitPropertyList.size(); unitNum++) {
                            if (unitPropertyList.get(unitNum).getStatus().equalsIgnoreCase("A")) {

                                // get residentlist of unit
                                ArrayList<Resident> residentList = new ArrayList<>(unitPropertyList.get(unitNum).getResidentList());
                                // check if residentlist has a residentowner
                                if (residentList.size() > 0) {
                                    for (int residentNum = 0; residentNum < residentList.size(); residentNum++) {
                                        if (residentList.get(residentNum).getResidentType().equalsIgnoreCase("RESIDENTOWNER")) {

                                            // The element at unitNum is taken from the block's own
                                            // list, which holds the same unit objects as the local
                                            // copy, so the map keeps the block's unit instances.
                                            filteredList.add(ownerBlockStreetList.get(blockNum).getUnitPropertyList().get(unitNum));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Every kept block gets an entry, possibly empty. The unit listener reads this
                    // map by the selected block's id.
                    unitPropertyMap.put(ownerBlockStreetList.get(blockNum).getBlockStreetId(), filteredList);
                }

                Log.d("DefectReportAddFragment", "filteredblockstreetlist: " + ownerBlockStreetList);
                Log.d("DefectReportAddFragment", "filteredunitpropertylist: " + unitPropertyMap);

                setupBlockSpinner();

            } catch (JSONException e) {
                Log.d("DefectReportAddFragment", "json error: " + e.getMessage());
                // The spinner is still built after a parse error. Because filtering comes after
                // parsing, ownerBlockStreetList is then empty and only the placeholder shows.
                setupBlockSpinner();
            }
        } else {
            // setup spinner with static value
            setupBlockSpinner();
            // Position 1 is the single preset block. The selection change fires the block
            // listener, which builds the unit spinner, which then auto-selects the preset unit.
            blockStreetSpinner.setSelection(1);
        }

    }

    /**
     * Position 0 is always the placeholder. Owners see their filtered blocks, and other users see
     * the one preset block with the spinner locked.
     */
    public void setupBlockSpinner() {

        // add default block value
        List<String> blockList = new ArrayList<>();
        blockList.add(getResources().getString(R.string.txt_please_select));
        if (isOwner) {
            for (int i = 0; i < ownerBlockStreetList.size(); i++) {
                String block = ownerBlockStreetList.get(i).getBlockStreetName();
                // Always true for kept blocks, since the first pass only keeps blocks with a
                // non-empty unit list. This keeps spinner position p aligned with list index p -
                // 1.
                if (ownerBlockStreetList.get(i).getUnitPropertyList().size() > 0) {
                    blockList.add(block);
                }
            }
        } else {
            blockList.add(defaultBlockStreetName);
            // Disabling the spinner stops non-owners from leaving their preset block.
            blockStreetSpinner.setEnabled(false);
        }

        Log.d("DefectReportAddFragment", "block list: " + blockList);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, blockList) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                // The placeholder gets a zero-height, GONE row in the dropdown, so it can be shown
                // as the closed spinner's value but not picked from the list.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    // Passing null for convertView stops a recycled zero-height placeholder view
                    // from being reused as a real row.
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }

        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        blockStreetSpinner.setAdapter(dataAdapter);
        blockStreetSpinner.setTitle(getResources().getString(R.string.txt_block_street));

    }

    /**
     * For owners, blockNum is the index into ownerBlockStreetList. For other users it is the
     * spinner position and is not read.
     */
    public void setupUnitSpinner(int blockNum) {

        // add default unit value
        List<String> unitNoList = new ArrayList<>();
        unitNoList.add(getResources().getString(R.string.txt_please_select));

        // only take units of residentowner
        if (isOwner) {
            // Applies the same active-status and RESIDENTOWNER filter as the second pass in
            // loadBlockStreets, so unit position p matches unitPropertyMap entry p - 1.
            for (int i = 0; i < ownerBlockStreetList.get(blockNum).getUnitPropertyList().size(); i++) {

                if (ownerBlockStreetList.get(blockNum).getUnitPropertyList().get(i).getStatus().equalsIgnoreCase("A")) {
                    // get unit property no
                    String unitNumber = ownerBlockStreetList.get(blockNum).getUnitPropertyList().get(i).getUnitNo();

                    // get residentlist
                    ArrayList<Resident> residentList = new ArrayList<>(ownerBlockStreetList.get(blockNum).getUnitPropertyList().get(i).getResidentList());
                    // check if residentlist has a residentowner
                    if (residentList.size() > 0) {
                        for (int j = 0; j < residentList.size(); j++) {
                            if (residentList.get(j).getResidentType().equalsIgnoreCase("RESIDENTOWNER")) {
                                unitNoList.add(unitNumber);
                                break;
                            }
                        }
                    }
                }

            }
        } else {
            unitNoList.add(defaultUnitNo);
        }

        // The list always holds at least the placeholder, so only isOwner decides whether the
        // spinner is enabled.
        if (unitNoList.size() > 0 && isOwner) {
            unitNoSpinner.setEnabled(true);
        }

        Log.d("DefectReportAddFragment", "unit list: " + unitNoList);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, unitNoList) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }

        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        unitNoSpinner.setAdapter(dataAdapter);
        unitNoSpinner.setTitle(getResources().getString(R.string.txt_unit_no));

        if (!isOwner) {
            // Non-owners get their single unit selected automatically, which fires the unit
            // listener to fill the property, resident and owner-name values.
            unitNoSpinner.setSelection(1);
        }

    }

    /**
     * Attaches every listener, then loads the block data, so selections made during loading reach
     * the listeners.
     */
    public void setupListeners() {

        // Returning false lets the touch go on to scrolling and child views. The listener only
        // hides the keyboard as a side effect.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        defectReportLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Hides the keyboard when the field loses focus. The same applies to the personal name
        // field below.
        ownerNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        personalNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the most recent back-stack entry, then hides the action bar again.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        blockStreetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, so the else branch clears the unit selection and
                // the owner name instead of building a unit list.
                if (position > 0) {
                    // setup unit spinner
                    int blockNum = position;
                    if (isOwner) {
                        // Moves past the placeholder. For example, block position 2 becomes
                        // ownerBlockStreetList index 1.
                        blockNum--;
                        selectedBlockStreetId = ownerBlockStreetList.get(blockNum).getBlockStreetId();
                        Log.d("DefectReportAddFragment", "selected_block_street_id: " + selectedBlockStreetId);
                        // The old unit adapter is removed before setupUnitSpinner installs the
                        // list for the new block.
                        unitNoSpinner.setAdapter(null);
                    }
                    setupUnitSpinner(blockNum);

                } else {
                    // clear unit spinner
                    selectedBlockStreetId = "";
                    unitNoSpinner.setAdapter(null);
                    unitNoSpinner.setEnabled(false);
                    selectedPropertyId = "";
                    ownerNameEdit.setText("");
                    ownerNameEdit.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        unitNoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    // getting residentid, ownername
                    int unitNum = position;
                    if (isOwner) {
                        // The block position minus the placeholder gives the same index used when
                        // the unit list was built.
                        int blockstreetidposition = blockStreetSpinner.getSelectedItemPosition() - 1;
                        Log.d("DefectReportAddFragment", "blockstreetidposition: " + blockstreetidposition);
                        // Looks up the filtered units by the chosen block's id. The unit spinner
                        // only has entries after a block above position 0 has been chosen.
                        ArrayList<UnitProperty> filteredUnitListForBlock = new ArrayList(unitPropertyMap.get(ownerBlockStreetList.get(blockstreetidposition).getBlockStreetId()));

                        for (int i = 0; i < filteredUnitListForBlock.size(); i++) {
                            // Matches unit position to filtered index. For example, position 3
                            // selects filteredUnitListForBlock index 2.
                            if (i == unitNum - 1) {
                                // get propertyid

                                selectedPropertyId = filteredUnitListForBlock.get(i).getPropertyId();
                                Log.d("DefectReportAddFragment", "selected_property_id: " + selectedPropertyId);

                                // get residentlist
                                ArrayList<Resident> residentList = new ArrayList<>(filteredUnitListForBlock.get(i).getResidentList());
                                // check if residentlist has a residentowner
                                if (residentList.size() > 0) {
                                    for (int j = 0; j < residentList.size(); j++) {
                                        if (residentList.get(j).getResidentType().equalsIgnoreCase("RESIDENTOWNER")) {
                                            // The first RESIDENTOWNER resident in the unit
                                            // supplies both the resident id and the owner name
                                            // shown.
                                            selectedResidentId = residentList.get(j).getResidentId();
                                            Log.d("DefectReportAddFragment", "selected_resident_id: " + selectedResidentId);
                                            ownerNameEdit.setText(residentList.get(j).getResidentName());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // get propertyid
                        selectedPropertyId = unitId;
                        ownerNameEdit.setText(username);
                        // get residentid
                        selectedResidentId = userId;
                    }
                } else {
                    // Choosing the placeholder clears the property id and the owner name.
                    // selectedResidentId keeps its previous value.
                    selectedPropertyId = "";
                    ownerNameEdit.setText("");
                    ownerNameEdit.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        relationshipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 1 to 4 map to fixed codes in the order of relationshipOptions.
                // Position 0 leaves ownerRelationship unchanged, and the next button rejects that
                // position anyway.
                if (position == 1) {
                    // family
                    ownerRelationship = "FAMILY";

                } else if (position == 2) {
                    // relative
                    ownerRelationship = "RELATIVE";

                } else if (position == 3) {
                    // friend
                    ownerRelationship = "FRIEND";

                } else if (position == 4) {
                    // tenant
                    ownerRelationship = "TENANT";

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ownerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                // Acts only when switching from non-owner mode. Hiding the fields here also means
                // they are not validated on next.
                if (!ownerMode) {
                    // setup background for owner clicked
                    ownerButton.setBackgroundResource(R.drawable.button_blue_square2);
                    nonOwnerButton.setBackgroundResource(R.drawable.button_grey_square2);
                    // hide personal name & relationship
                    personalNameContainer.setVisibility(View.GONE);
                    relationshipLayout.setVisibility(View.GONE);
                    // set mode
                    ownerMode = true;
                }
            }
        });

        nonOwnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when switching from owner mode, and shows the personal name and
                // relationship inputs that the next button then requires.
                if (ownerMode) {
                    // setup background for non-owner clicked
                    ownerButton.setBackgroundResource(R.drawable.button_grey_square2);
                    nonOwnerButton.setBackgroundResource(R.drawable.button_blue_square2);
                    // show personal name & relationship
                    personalNameContainer.setVisibility(View.VISIBLE);
                    relationshipLayout.setVisibility(View.VISIBLE);
                    // set mode
                    ownerMode = false;
                }
            }
        });

        // Checks in order: block, unit, then for non-owners the name and then the relationship.
        // Only the first failure is reported.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                String personalNamess = personalNameEdit.getText().toString();
                boolean notok = false;
                // false when the field already shows its own error and only needs focus
                boolean showToast = true;
                String notokmessage = "";
                // Stays OWNER unless non-owner mode is active when next is pressed.
                String ownerType = "OWNER";
                View viewFocus = null;

                int blockstreetposition=blockStreetSpinner.getSelectedItemPosition();
                int unitposition=unitNoSpinner.getSelectedItemPosition();
                int relationshipoption=relationshipSpinner.getSelectedItemPosition();

                if(blockstreetposition==0){
                    notok=true;
                    notokmessage=getResources().getString(R.string.txt_please_select_block_street);
                    viewFocus=blockStreetSpinner;


                }else if(unitposition==0){
                    notok=true;
                    notokmessage=getResources().getString(R.string.txt_please_select_unit);
                    viewFocus=unitNoSpinner;
                }
                else {
                    if(!ownerMode){

                        ownerType="NONOWNER";
                        if(TextUtils.isEmpty(personalNamess)){
                            // The inline error on the field replaces the toast, so showToast is
                            // cleared and only focus is needed.
                            personalNameEdit.setError(getString(R.string.txt_please_insert_name));
                            notok=true;
                            showToast=false;
                            viewFocus=personalNameEdit;
                        }
                        else{
                            if(relationshipoption==0){

                                notok=true;
                                notokmessage=getResources().getString(R.string.txt_please_select_relationship);
                                viewFocus=relationshipSpinner;

                            }
                        }

                    }

                }

                if (!notok) {
                    Fragment defectReportAddItemFragment = new DefectReportAddItemFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", "DefectReportAddFragment");
                    bundle.putString("property_id", selectedPropertyId);
                    bundle.putString("resident_id", selectedResidentId);
                    bundle.putString("owner_type", ownerType);
                    // The personal name and relationship are sent for non-owners only, so those
                    // entered before switching back to owner mode are not sent.
                    bundle.putString("personal_name", ownerMode ? "" : personalNamess);
                    bundle.putString("owner_relationship", ownerMode ? "" : ownerRelationship);
                    // The location is fixed to the user's unit with an empty remark for reports
                    // started here.
                    bundle.putString("report_location", "MYUNIT");
                    bundle.putString("location_remark", "");
                    defectReportAddItemFragment.setArguments(bundle);

                    FragmentTransaction ft = fm.beginTransaction();
                    // add plus hide, rather than replace, keeps this fragment and its selections
                    // alive. Because of the back-stack entry, going back shows it again.
                    ft.add(R.id.frame_container, defectReportAddItemFragment);
                    ft.hide(DefectReportAddFragment.this);
                    ft.addToBackStack(DefectReportAddFragment.class.getSimpleName());
                    ft.commit();
                } else if (!showToast) {
                    // Focusing the name field brings its inline error into view.
                    viewFocus.requestFocus();
                } else {
                    // show error message
                    viewFocus.requestFocusFromTouch();
                    Toast.makeText(getActivity(), notokmessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Called after every listener is attached, so the automatic selections made for non-owners
        // reach the block and unit listeners.
        loadBlockStreets();
    }

    /**
     * Builds the five-entry relationship list with a hidden placeholder at index 0. The order here
     * fixes the codes chosen by the relationship listener.
     */
    public void setupRelationshipSpinner() {

        // set up relationship spinner
        relationshipOptions = new String[5];
        relationshipOptions[0] = getResources().getString(R.string.txt_please_select);
        relationshipOptions[1] = getResources().getString(R.string.txt_family);
        relationshipOptions[2] = getResources().getString(R.string.txt_relative);
        relationshipOptions[3] = getResources().getString(R.string.txt_friend);
        relationshipOptions[4] = getResources().getString(R.string.txt_tenant);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, relationshipOptions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                // As with the block and unit spinners, the placeholder row is collapsed so it can
                // be shown but not chosen.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }

        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        relationshipSpinner.setAdapter(dataAdapter);

    }

}
