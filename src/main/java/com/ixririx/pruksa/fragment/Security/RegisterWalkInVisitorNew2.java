/*
 * Runs one step of walk-in visitor registration. The guard picks a block or street, a unit, a
 * resident, a visit purpose and a visitor count, and the step then opens RegisterWalkInVisitorNew4
 * or RegisterWalkInVisitorNew5 with all of them packed into a Bundle. onCreate() reads the
 * session, the arguments and the account settings; onCreateView() then binds views, parses the
 * previous visit JSON, fills the count spinner and attaches listeners in that order, because each
 * step reads fields set by the one before. In manual mode the three searchable spinners cascade:
 * the block selection calls loadUnits(), and the unit selection calls loadResidents(), both
 * reading nested maps in blockList. When a QR screen opened the fragment, the icons and the
 * cascade are hidden and the scanned resident, unit and purpose are used instead, while
 * firstSelection lets the cascade restore a previous visit once before it falls back to default
 * choices.
 */
package com.ixririx.pruksa.fragment.Security;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterWalkInVisitorNew2 extends Fragment {

    /**
     * Holds only the most recent not-found dialog, and the OK button of each dialog dismisses
     * whatever this field holds when it is clicked.
     */
    private AlertDialog alertDialog;
    private LinearLayout purposeLayout;
    private SearchableSpinner blockStreetSpinner, unitSpinner, residentSpinner;
    /**
     * purposeSpinner holds visitor counts 1 to 10 taken from visitorCountOptions, not purposes.
     * visitPurposeSpinner holds the five purpose labels and is filled only in QR mode by
     * setupVisitPurposeSpinner().
     */
    private Spinner purposeSpinner, subPurposeSpinner, visitPurposeSpinner;
    private TextView fragmentNameText,  previousVisitText;
    private Button nextButton;
    private ImageButton backButton;
    /**
     * After any select method or any click that selects an icon, exactly one of these flags is
     * true. A click that deselects can leave all five false.
     */
    private boolean isFamilyFriend = true, isContractor, isDropOff, isOpenHouse, isOthers;
    private FloatingActionButton fabCall;
    /**
     * visitPurpose holds the code that is sent onward (FAMILY_FRIEND, CONTRACTOR, DROPOFF,
     * OPENHOUSE or OTHERS), or "" after an icon is deselected. Outside QR mode, Next and the call
     * button treat "" as missing data. Its default matches isFamilyFriend starting as true.
     */
    private String visitPurpose = "FAMILY_FRIEND", fragmentFromRoot = "", residentName, blockStreet, propertyId, unitNo, noOfVisitor, residentMobile, ownerMobile, withVehicle, idNoOrCarPlate = "";
    /**
     * firstSelection stays true until loadResidents() applies its first selection with
     * hasPreviousData "Y", and that is the only place it is cleared. While it is true,
     * loadBlockStreets(), loadUnits() and the block and unit listeners prefer the saved values
     * from visitation_info. hasOwnerResident records whether the last loaded unit has a
     * RESIDENTOWNER row.
     */
    private boolean firstSelection = true, hasOwnerResident, isScanQrFragment, isScanQrFragment2;
    /**
     * Comes from AccountSettingManager. Each block map has "blockStreetId", "name" and "unitList";
     * each unit has "propertyid", "unit" and "ResidentsList"; each resident group has
     * "residentList" and "contactList"; and each resident has "residentId", "residentName" and
     * "residentType". The values are read with casts, so a value of another type throws
     * ClassCastException.
     */
    private ArrayList<HashMap<String, Object>> blockList = new ArrayList<>();
    /**
     * These hold the part of blockList for the current block and unit. contactList is sent to the
     * next step under the key "Contact".
     */
    ArrayList<HashMap<String, Object>> unitList = new ArrayList<>(), residentGroups = new ArrayList<>(), residentItems = new ArrayList<>(), contactList = new ArrayList<>();
    SessionManager sessionManager;
    private AccountSettingManager accountSettings;
    String token, userId, companyId, condoId, companyName;
    private String residentId, requiredApproval, blockStreetApi = "getBlockStreet",  unitsApi = "getUnitsFromBlockStreet", residentsApi = "getResidentsInSameUnit2", visitorInfo = "", visitationInfo = "";

    /**
     * Set by loadResidents(). It is true when the resident list that was read last is not empty.
     */
    Boolean hasResidents;
    RequestParams requestParams = new RequestParams();
    /**
     * The row lists flatten the nested maps for the spinners. Row i is shown at spinner position
     * i+1 because position 0 is the label, so every listener reads row position-1. The loaders
     * only append to these lists.
     */
    ArrayList<HashMap<String, String>> blockStreetRows = new ArrayList<>();
    ArrayList<HashMap<String, String>> unitRows = new ArrayList<>();
    ArrayList<HashMap<String, String>> residentRows = new ArrayList<>();

    /**
     * Arrives as "visitorPassValue" and is passed on unchanged to whichever step comes next.
     */
    ArrayList<HashMap<String, Object>> visitorPasses = new ArrayList<>();

    /**
     * Index n-1 holds the count n, and setupPurposeSpinner() selects by that rule.
     */
    private String[] visitorCountOptions = new String[]{"1","2","3","4","5","6","7","8","9","10"};

    /**
     * parseBundleJson() fills these from visitation_info. hasPreviousData is the exception: it
     * starts as the has_previous_data argument, and loadBlockStreets() overwrites it when a saved
     * block id is present.
     */
    private String hasPreviousData, bundleResidentId, bundlePropertyId, bundleUnitStatus, bundlePendingOwnerName, bundleBlockStreetId, bundleTotalVisitor, bundlePurpose,bundleBlockStreet, bundleCheckInType;

    /**
     * Stays "" unless visitation_info holds previousVisitDate. setListeners() shows the last-visit
     * line only when it is not empty.
     */
    private String previousVisitDate = "";

    /**
     * onCreate() builds this in a fixed order: family/friend, contractor, drop-off/pick-up, open
     * house/party, others.
     */
    private String[] purposeOptions;
    private String familyFriendLabel;
    private String contractorLabel;
    private String dropOffLabel;
    private String openHouseLabel;
    private String othersLabel;
    private TextView residentDetailsText;
    /**
     * Copied from the arguments only when one of the two QR screens opened this fragment. In
     * manual mode they stay null, and qrVisitorToken is still put into the next bundle as null.
     */
    private String ownerName, qrUnitNo, qrTotalVisitors, qrVisitorId, qrVisitorName, qrResidentId, qrUnitId, qrDrivingLicenseId, qrVisitPurpose, qrVisitorToken;
    private String qrVisitorGender, qrVisitorPhoto, qrVisitorIdPhoto, qrVisitorMobile, qrVisitorIdType, qrVisitorPass, qrInputNo;
    private EditText otherSubPurposeEdit;
    private RelativeLayout otherSubPurposeLayout;
    /**
     * Dots per inch of the screen. At 265 or lower the call button becomes normal size and two
     * purpose labels use a smaller font.
     */
    private int densityDpi;
    private ImageView familyFriendIcon, contractorIcon, dropOffIcon, partyIcon, othersIcon;
    private TextView familyFriendText, contractorText, dropOffText, partyText, othersText;
    private LinearLayout spinnersLayout;
    private RelativeLayout residentLayout;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("RegisterWalkInVisitorNew2", "DESTROY");
    }

    private String[] extraOptions = null;

    /**
     * Builds a dialog from dialog_common whose message depends on name: "unit" gives the no-unit
     * text, and "resident" or any other value gives the no-resident text. setCancelable(false)
     * blocks the back key and outside taps, so only its OK button closes it.
     */
    private  void showNotFoundDialog(String name){

        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(dialogLayout);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = (LinearLayout) dialogLayout.findViewById(R.id.layout_root);
        Button btnOk = (Button) dialogLayout.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogLayout.findViewById(R.id.tv_msg);
        ImageView ivIcon = (ImageView) dialogLayout.findViewById(R.id.img_icon);

        // The rounded backgrounds are applied only from API level 21. Older levels keep the
        // backgrounds set in the layout.
        if(Build.VERSION.SDK_INT>=21){
            layout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If setting the text or the icon fails, the error is logged and the dialog is still
        // created and shown.
        try {
            switch (name){
                case "resident":
                    tvMsg.setText(getResources().getString(R.string.txt_no_resident_found));
                    break;
                case "unit":
                    tvMsg.setText(getResources().getString(R.string.txt_no_unit_found));
                    break;
                default:
                    tvMsg.setText(getResources().getString(R.string.txt_no_resident_found));
            }

            ivIcon.setImageResource(R.drawable.icn_error);
        }
        catch (Exception e){
            Log.e("RegisterWalkInVisitorNew2", ""+e.getMessage());
        }

        alertDialog = alertDialogBuilder.create();
        // The transparent window background lets the layout's own background shape show in place
        // of the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // The listener is attached after show(). It dismisses the alertDialog field, which is this
        // dialog unless a later call has replaced it.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Reapplies the saved purpose after the block spinner is filled. Family/friend is already the
     * default, so those codes only log. Each other group calls its select method only when the
     * icon's tag reads as unselected, so a purpose already shown is not selected twice. CARPENTER,
     * GAS, TUTOR and WIRINGMAN all select Others, and a null bundlePurpose changes nothing.
     */
    private void restorePurposeSelection() {
        if(bundlePurpose != null){
            if(bundlePurpose.equals("FRIEND") || bundlePurpose.equals("FAMILY") || bundlePurpose.equals("FAMILY_FRIEND")){
                Log.d("RegisterWalkInVisitorNew2", "prev Bundle is Family / Friend");
            }else if(bundlePurpose.equals("CONTRACTOR")){
                if(contractorIcon.getTag().equals("initUnselectContractor")){
                    selectContractor();
                }
            }else if(bundlePurpose.equals("DROPOFF")){
                if(dropOffIcon.getTag().equals("initUnselectPickupDropOff")){
                    selectDropOff();
                }
            }else if(bundlePurpose.equals("OPENHOUSE") || bundlePurpose.equals("OPEN HOUSE") || bundlePurpose.equals("PARTY") || bundlePurpose.equals("Open House / Party")){
                if(partyIcon.getTag().equals("initUnselectParty")){
                    selectOpenHouse();
                }
            }else if(bundlePurpose.equals("OTHERS") || bundlePurpose.equals("CARPENTER") || bundlePurpose.equals("GAS") || bundlePurpose.equals("TUTOR") || bundlePurpose.equals("WIRINGMAN")){
                if(othersIcon.getTag().equals("initUnselectOthers")){
                    selectOthers();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it. The container supplies only the layout
        // parameters.
        View v = inflater.inflate(R.layout.fragment_reg_walkin_visitor_new2, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        densityDpi = getResources().getDisplayMetrics().densityDpi;
        // The order of these calls matters. bindViews() reads requiredApproval and the QR fields
        // from onCreate(). setupPurposeSpinner() reads bundleTotalVisitor, which parseBundleJson()
        // sets. setListeners() reads previousVisitDate.
        bindViews(v);
        parseBundleJson();
        setupPurposeSpinner();
        setListeners();
        // Manual mode fills the block spinner, and its selection starts the unit and resident
        // cascade through the listeners. loadBlockStreets() always sets an adapter before it
        // returns, so restorePurposeSelection() runs right after it.
        if (!isScanQrFragment && !isScanQrFragment2) {
            loadBlockStreets();
            if(blockStreetSpinner.getAdapter() != null){
                restorePurposeSelection();
            }else{
                Log.d("RegisterWalkInVisitorNew2", "blockStreet adapter not set yet");
            }
        } else {
            // In QR mode the block name is the second comma-separated part of qrUnitNo, trimmed.
            // For example, "12A, Tower B" gives "Tower B". A qrUnitNo without a comma makes index
            // 1 throw ArrayIndexOutOfBoundsException. loadResidents() then looks for qrUnitId in
            // the unitList that loadUnits() has just chosen.
            loadUnits(qrUnitNo.split(",")[1].trim());
            loadResidents(qrUnitId);
            Log.d("RegisterWalkInVisitorNew2", "getUnitResidentOfflineScan success");
        }
        return v;
    }

    /**
     * Looks up every view and then applies the setup that depends on the mode. Besides
     * requiredApproval, it reads ownerName, qrUnitNo and qrVisitPurpose, so it depends on
     * onCreate() having stored the arguments.
     */
    public void bindViews(View v) {
        purposeLayout = (LinearLayout) v.findViewById(R.id.purpose_scroll);
        fabCall = (FloatingActionButton) v.findViewById(R.id.fab_call_registration);
        nextButton = (Button) v.findViewById(R.id.btn_next);
        blockStreetSpinner = (SearchableSpinner) v.findViewById(R.id.spin_block_street);
        unitSpinner = (SearchableSpinner) v.findViewById(R.id.spin_unit_no);
        residentSpinner = (SearchableSpinner) v.findViewById(R.id.spin_resident_name);
        purposeSpinner = (Spinner) v.findViewById(R.id.spin_purpose_of_visit);
        subPurposeSpinner = (Spinner) v.findViewById(R.id.spin_sub_purpose_of_visit);
        fragmentNameText = (TextView) v.findViewById(R.id.tv_walkin_fragment_name);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        previousVisitText = (TextView) v.findViewById(R.id.tv_previous_visit_date);
        residentDetailsText = (TextView) v.findViewById(R.id.tv_resident_details);

        familyFriendIcon = (ImageView) v.findViewById(R.id.iv_family_friends);
        contractorIcon = (ImageView) v.findViewById(R.id.iv_contractor);
        dropOffIcon = (ImageView) v.findViewById(R.id.iv_dropoff_pickup);
        partyIcon = (ImageView) v.findViewById(R.id.iv_party);
        othersIcon = (ImageView) v.findViewById(R.id.iv_others);

        familyFriendText = (TextView) v.findViewById(R.id.tv_family_friend);
        contractorText = (TextView) v.findViewById(R.id.tv_contractor);
        dropOffText = (TextView) v.findViewById(R.id.tv_dropoff_pickup);
        partyText = (TextView) v.findViewById(R.id.tv_party);
        othersText = (TextView) v.findViewById(R.id.tv_others);
        spinnersLayout = (LinearLayout) v.findViewById(R.id.ll_spinners_view);

        visitPurposeSpinner = (Spinner) v.findViewById(R.id.spin_visitPurpose);
        residentLayout = (RelativeLayout) v.findViewById(R.id.rl_resident_view);

        otherSubPurposeLayout = (RelativeLayout) v.findViewById(R.id.rl_other_sub_purpose);
        otherSubPurposeEdit = (EditText) v.findViewById(R.id.edt_other_sub_purpose);

        // At 265 dpi or lower, the call button is switched to normal size.
        if (densityDpi <= 265) {
            fabCall.setSize(FloatingActionButton.SIZE_NORMAL);
        }

        // AllCaps upper-cases text as it is typed or pasted into the other-purpose field.
        otherSubPurposeEdit.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        fragmentNameText.setText(getResources().getString(R.string.txt_walk_in_registration));

        // The unit, resident and count spinners stay disabled until the step before them has a
        // real selection, and the listeners in setListeners() enable them. In QR mode the count
        // spinner is enabled again below.
        unitSpinner.setEnabled(false);
        residentSpinner.setEnabled(false);
        purposeSpinner.setEnabled(false);

        // requiredApproval is set in onCreate(), so this method must run after it. "N" shows the call
        // button, "Y" hides it, and any other value leaves the layout's setting.
        if(requiredApproval.equals("N")){
            fabCall.setVisibility(View.VISIBLE);
        }else if (requiredApproval.equals("Y")){
            fabCall.setVisibility(View.GONE);
        }

        // The same density threshold shrinks the drop-off and party labels to the tiny poll font
        // size.
        if (densityDpi <= 265) {
            dropOffText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_tiny_font_size_poll));
            partyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_tiny_font_size_poll));
        }

        // QR mode hides the purpose icons and the three cascading spinners. It shows the scanned
        // owner and unit on one line, for example "OWNER (12A, Tower B)", preselects the scanned
        // purpose and turns Next on at full opacity.
        if(isScanQrFragment || isScanQrFragment2){
            purposeLayout.setVisibility(View.GONE);
            spinnersLayout.setVisibility(View.GONE);
            residentLayout.setVisibility(View.VISIBLE);
            setupVisitPurposeSpinner();
            residentDetailsText.setText(ownerName + " ("+qrUnitNo+")");
                purposeSpinner.setEnabled(true);
                nextButton.setAlpha(1.0f);
                nextButton.setEnabled(true);
        }
    }

    /**
     * Fills the resident spinner for the unit whose propertyid equals prop exactly. If no unit
     * matches, residentGroups keeps the value it held before, so the previous unit's groups are
     * read again. If the unit has no residents, a not-found dialog appears outside QR mode.
     */
    public void loadResidents(String prop) {

        for (int i = 0; i < unitList.size(); i++) {
            HashMap<String, Object> map = unitList.get(i);
            String propId = (String) map.get("propertyid");
            if (propId.equals(prop)) {
                residentGroups = (ArrayList<HashMap<String, Object>>) map.get("ResidentsList");
                break;
            }
        }

        // Both lists are reset so that a unit with a null or empty group list ends with no
        // residents and no contacts.
        residentItems = new ArrayList<HashMap<String, Object>>();
        contactList = new ArrayList<HashMap<String, Object>>();

        if (residentGroups != null) {
            // Each group overwrites both lists, so only the last group's residents and contacts
            // remain. For groups [G1, G2] the spinner lists only G2's residents, and the next step
            // receives only G2's contacts.
            for (int i = 0; i < residentGroups.size(); i++) {
                HashMap<String, Object> rgm = residentGroups.get(i);

                // Access the "residentList"
                residentItems = (ArrayList<HashMap<String, Object>>) rgm.get("residentList");

                // Access the "contactList"
                contactList = (ArrayList<HashMap<String, Object>>) rgm.get("contactList");

            }
        }
        hasResidents = residentItems.isEmpty() ? false : true;
        if (hasResidents) {
            for (int j = 0; j < residentItems.size(); j++) {
                HashMap<String, Object> resItem = residentItems.get(j);
                String idResident = (String) resItem.get("residentId");
                String residentName = (String) resItem.get("residentName");
                String residentType = (String) resItem.get("residentType");

                // Each row keeps the id, the display name and the resident type. The resident
                // listener reads them back by position-1, and the owner search reads Type.
                HashMap<String, String> h1 = new HashMap<>();
                h1.put("UserId", idResident);
                h1.put("Name", residentName);
                h1.put("Type", residentType);
                // Rows are appended, not replaced. The unit listener clears residentRows before
                // each call, and the QR path calls this once while the list is still empty.
                residentRows.add(h1);

            }
        }

        if (hasResidents) {
            hasOwnerResident = false;
            Log.d("RegisterWalkInVisitorNew2", String.valueOf(residentRows));
            // Position 0 holds the resident-name label, so resident row g sits at spinner position
            // g+1.
            List<String> residenciesNames = new ArrayList<>();

            residenciesNames.add(getResources().getString(R.string.txt_resident_name));
            int positionResident = 0;
            for (int g=0; g < residentRows.size(); g++){
                String userId = residentRows.get(g).get("UserId");
                String username = residentRows.get(g).get("Name");

                int position = g + 1;
                residenciesNames.add(String.valueOf(username));

                if(residentRows.get(g).get("Type").equalsIgnoreCase(RESIDENT_OWNER)){
                    hasOwnerResident = true;
                }

                Log.d("RegisterWalkInVisitorNew2", "userid: "+userId+" username: "+username+" bundleresidentid: "+bundleResidentId);
                // For a restored visit, the resident is matched by id when bundleResidentId is set
                // and is not the zero literal. It is matched by name against pendingOwnerName,
                // ignoring case, when unitStatus is "NM" or the id is that literal. Otherwise it
                // is matched by id again, and a null bundleResidentId then matches nothing. When
                // several rows match, the last one wins because positionResident is overwritten.
                if(bundleResidentId != null && !bundleResidentId.equalsIgnoreCase("0000000000")){
                    Log.d("RegisterWalkInVisitorNew2","1");
                    if(userId.equalsIgnoreCase(bundleResidentId)){
                        positionResident = position;
                    }
                }else if(bundleUnitStatus != null){
                    Log.d("RegisterWalkInVisitorNew2","2");
                    if(bundleUnitStatus.equalsIgnoreCase("NM")){
                        if(username.equalsIgnoreCase(bundlePendingOwnerName)){
                            positionResident = position;
                        }
                    }else if(bundleResidentId.equalsIgnoreCase("0000000000")){
                        if(username.equalsIgnoreCase(bundlePendingOwnerName)){
                            positionResident = position;
                        }
                    }
                }else{
                    Log.d("RegisterWalkInVisitorNew2","3");
                    if(userId.equalsIgnoreCase(bundleResidentId)){
                        positionResident = position;
                    }
                }
                Log.d("RegisterWalkInVisitorNew2", "4");
            }
            // In the drop-down, position 0 is replaced by a hidden TextView of zero height, so the
            // label cannot be picked from the list; the closed spinner still shows it. Real rows
            // get a null convertView because a recycled view could be that hidden TextView, and
            // inflating a new view keeps each real row visible.
            ArrayAdapter<String> residentAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, residenciesNames) {
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view;
                    if (position == 0) {
                        TextView tv = new TextView(getContext());
                        tv.setHeight(0);
                        tv.setVisibility(View.GONE);
                        view = tv;
                    } else {
                        view = super.getDropDownView(position, null, parent);
                    }

                    parent.setVerticalScrollBarEnabled(false);
                    return view;
                }

            };
            // The drop-down uses the platform's simple item layout, while the closed spinner uses
            // spinner_with_front_change.
            residentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            residentSpinner.setAdapter(residentAdapter);
            residentSpinner.setTitle(getResources().getString(R.string.txt_resident_name));

            // On the first restored load, the matched resident is selected, or the first resident
            // at position 1 when none matched, and firstSelection is then cleared. Every other
            // load picks the first row whose type is RESIDENTOWNER, or position 1 if there is
            // none. For example, types [TENANT, RESIDENTOWNER, RESIDENTOWNER] select position 2.
            if (hasPreviousData.equalsIgnoreCase("Y")){
                if(firstSelection){
                    if(positionResident > 0){
                        residentSpinner.setSelection(positionResident);
                    }else{
                        residentSpinner.setSelection(1);
                    }
                    firstSelection = false;
                }else{
                    if(hasOwnerResident){
                        for (int g=0; g < residentRows.size(); g++){
                            if(residentRows.get(g).get("Type").equalsIgnoreCase(RESIDENT_OWNER)){
                                residentSpinner.setSelection(g+1);
                                break;
                            }
                        }
                    }else{
                        residentSpinner.setSelection(1);
                    }
                }
            }else{
                if(hasOwnerResident){
                    for (int g=0; g < residentRows.size(); g++){
                        if(residentRows.get(g).get("Type").equalsIgnoreCase(RESIDENT_OWNER)){
                            residentSpinner.setSelection(g+1);
                            break;
                        }
                    }
                }else{
                    residentSpinner.setSelection(1);
                }

            }
        } else {
            // In QR mode an empty unit shows no dialog, and the resident summary set by
            // bindViews() stays on screen.
            if(isScanQrFragment || isScanQrFragment2){
                //not do anything
            }else{
                showNotFoundDialog("resident");
            }
        }
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so every input
     * arrives through getArguments() and is read in onCreate().
     */
    public RegisterWalkInVisitorNew2() {
        // Required empty public constructor
    }

    /**
     * Runs before onCreateView(), so the fields set here are ready when bindViews(),
     * parseBundleJson() and the spinner setup read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        condoId = user.get("condoid");
        companyName = user.get("companyname");

        familyFriendLabel = getActivity().getResources().getString(R.string.txt_family_friend);
        contractorLabel = getActivity().getResources().getString(R.string.txt_contractor);
        dropOffLabel = getActivity().getResources().getString(R.string.txt_drop_off_pick_up);
        openHouseLabel = getActivity().getResources().getString(R.string.txt_open_house_party);
        othersLabel = getActivity().getResources().getString(R.string.txt_others);

        purposeOptions = new String[]{familyFriendLabel,contractorLabel,dropOffLabel, openHouseLabel, othersLabel};

        Bundle bundle = getArguments();
        if (bundle != null) {
            // FRAGMENT_FROM_ROOT names the screen that opened this one. The two QR screen names
            // switch the fragment into QR mode.
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");

            withVehicle = bundle.getString("withVehicle");
            idNoOrCarPlate = bundle.getString("idNoOrCarPlate");
            hasPreviousData = bundle.getString("has_previous_data");
            // The cast assumes the argument is an ArrayList of maps, and it is sent on unchanged
            // as visitorPassValue.
            visitorPasses = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("visitorPassValue");

            // visitor_info and visitation_info are read only when has_previous_data is "Y" in any
            // case. Otherwise both stay "" and parseBundleJson() skips parsing.
            if(hasPreviousData!=null){
                if(hasPreviousData.equalsIgnoreCase("Y")){
                    visitorInfo = bundle.getString("visitor_info");
                    visitationInfo = bundle.getString("visitation_info");
                }
            }

            if (fragmentFromRoot.equals("ScanQRcodeFragment") || fragmentFromRoot.equals("ScanQRcodeFragment2")) {

                ownerName = bundle.getString("ownerName");
                qrUnitNo = bundle.getString("qrUnitNo");
                qrTotalVisitors = bundle.getString("qrTotalVisitors");
                qrVisitorId = bundle.getString("qrVisitorId");
                qrVisitorName = bundle.getString("qrVisitorName");
                qrResidentId = bundle.getString("qrResidentId");
                qrUnitId = bundle.getString("qrUnitId");
                qrDrivingLicenseId = bundle.getString("qrDrivingLicenseId");
                qrVisitPurpose = bundle.getString("qrVisitPurpose");
                qrVisitorToken = bundle.getString("qrVisitorToken");
                qrVisitorGender = bundle.getString("qrVisitorGender");
                qrVisitorPhoto = bundle.getString("qrVisitorPhoto");
                qrVisitorIdPhoto = bundle.getString("qrVisitorIdPhoto");
                qrVisitorMobile = bundle.getString("qrVisitorMobile");
                qrVisitorIdType = bundle.getString("qrVisitorIdType");
                qrVisitorPass = bundle.getString("qrVisitorPass");
                qrInputNo = bundle.getString("qrInputNo");

                // In QR mode exactly one of the two flags is true; in any other mode both stay
                // false.
                isScanQrFragment = fragmentFromRoot.equals("ScanQRcodeFragment") ? true : false;
                isScanQrFragment2 = fragmentFromRoot.equals("ScanQRcodeFragment2") ? true : false;
            }

            Log.d("RegisterWalkInVisitorNew2", "bundle: "+bundle);
        }

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // With requiredApproval "Y", Next goes to RegisterWalkInVisitorNew5 and the call button is
        // hidden. With any other value, Next goes to RegisterWalkInVisitorNew4.
        requiredApproval = accountSettings.getRequiredApproval();
        blockList = accountSettings.getBlockList(getActivity());
        Log.d("RegisterWalkInVisitorNew2", "block list: "+blockList);
    }

    /**
     * Compared with the resident type, ignoring case, to find the owner row and to set
     * hasOwnerResident.
     */
    private static final String RESIDENT_OWNER = "RESIDENTOWNER";

    /**
     * Hides the soft keyboard for the window that holds view. It is called when the other-purpose
     * field loses focus.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fills the unit spinner for the block whose name equals bs exactly, including case. If no
     * block matches, unitList keeps its previous value. If the matched block has no "unitList"
     * entry, unitList becomes null, and outside QR mode the unit not-found dialog appears.
     */
    public void loadUnits(String bs) {

        for (int i = 0; i < blockList.size(); i++) {
            HashMap<String, Object> map = blockList.get(i);
            String blkStreet = (String) map.get("name");
            if(blkStreet.equals(bs)){
                unitList = (ArrayList<HashMap<String, Object>>) map.get("unitList");
                break;
            }
        }
        Log.d("RegisterWalkInVisitorNew2","unit list full: "+unitList);
        // Rows are appended to unitRows, which the block listener clears before each call.
        if(unitList!=null) {
            for (int i = 0; i < unitList.size(); i++) {
                HashMap<String, Object> map = unitList.get(i);
                String propId = (String) map.get("propertyid");
                String unitNo = (String) map.get("unit");

                HashMap<String, String> h1 = new HashMap<>();
                h1.put("PropertyId", propId);
                h1.put("UnitNo", unitNo);
                unitRows.add(h1);
            }
            Log.d("RegisterWalkInVisitorNew2", "unit list: "+unitRows);
            int positionUnit = 0;
            List<String> categories = new ArrayList<String>();
            categories.add(getResources().getString(R.string.txt_unit_no));

            // positionUnit is the spinner position of the unit whose id equals bundlePropertyId,
            // or 0 if none does. For units with ids ["501", "502"] and a saved id of "502", it is
            // 2.
            for (int g=0; g < unitRows.size(); g++){
                String unitId = unitRows.get(g).get("PropertyId");
                String unitNo = unitRows.get(g).get("UnitNo");

                if(unitId.equals(bundlePropertyId)){
                    positionUnit = g+1;
                }
                categories.add(String.valueOf(unitNo));
            }

            // This adapter uses the same trick as the resident adapter: it hides the label row in
            // the drop-down and never reuses convertView for real rows.
            ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, categories) {
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view;
                    if (position == 0) {
                        TextView tv = new TextView(getContext());
                        tv.setHeight(0);
                        tv.setVisibility(View.GONE);
                        view = tv;
                    } else {
                        view = super.getDropDownView(position, null, parent);
                    }

                    parent.setVerticalScrollBarEnabled(false);
                    return view;
                }

            };

            unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            unitSpinner.setAdapter(unitAdapter);
            unitSpinner.setTitle(getResources().getString(R.string.txt_unit_no));

            // A position is set only on the first restoration with previous data; otherwise no
            // position is set here. If positionUnit is 0, the label is selected and the unit
            // listener does nothing.
            if (hasPreviousData.equalsIgnoreCase("Y")){
                if(firstSelection){
                    unitSpinner.setSelection(positionUnit);
                }
            }
        } else if (!isScanQrFragment && !isScanQrFragment2) {
            showNotFoundDialog("unit");
        }
    }

    /**
     * Installs the activity's toolbar as the support action bar with no up arrow, home button or
     * title. Only the QR path of Next calls it, right after queuing the move to the next step.
     */
    public void setupToolbar() {
        Toolbar tb;
        tb = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(tb);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Builds the block rows, settles hasPreviousData against the saved block id, fills the block
     * spinner and selects a block, which starts the cascade. Rows are appended without clearing,
     * so a second call would list each block twice. onCreateView() calls it once per view.
     */
    public void loadBlockStreets() {


        for (int i = 0; i < blockList.size(); i++) {
            HashMap<String, Object> map = blockList.get(i);
            String bsId = (String) map.get("blockStreetId");
            String bsName = (String) map.get("name");


            HashMap<String, String> h1 = new HashMap<>();
            h1.put("blockStreetId", bsId);
            h1.put("BlockStreet", bsName);
            blockStreetRows.add(h1);
        }


        // hasPreviousData becomes "Y" only if the saved block id matches one in blockList,
        // ignoring case; otherwise it becomes "N", and the loop stops at the first match. For
        // example, ids ["10", "11"] with a saved id of "11" set "N" and then "Y". A null saved id,
        // the text "null" or an empty blockList leave the value from the arguments.
        for (int i = 0; i < blockList.size(); i++) {
            HashMap<String, Object> map = blockList.get(i);
            String bsId = (String) map.get("blockStreetId");

            Log.d("RegisterWalkInVisitorNew2", "unitBlockStreetId: "+bsId+" bundleblockstreetid: "+bundleBlockStreetId);
            if(bundleBlockStreetId != null){
                if(!bundleBlockStreetId.equalsIgnoreCase("null")){
                    if(bundleBlockStreetId.equalsIgnoreCase(bsId)){
                        hasPreviousData = "Y";
                        break;
                    }else{
                        hasPreviousData = "N";
                    }
                }
            }
        }
        Log.d("RegisterWalkInVisitorNew2","bundlepreviousdata: "+hasPreviousData);

        int positionBlock = 0;
        List<String> categories = new ArrayList<String>();
        categories.add(getResources().getString(R.string.txt_block_street));

        // positionBlock is the saved block's spinner position, compared here with case-sensitive
        // equals, and it stays 0 when nothing matches.
        for (int g=0; g < blockStreetRows.size(); g++){
            String blockStreetId = blockStreetRows.get(g).get("blockStreetId");
            String blockStreetName = blockStreetRows.get(g).get("BlockStreet");

            if(blockStreetId.equals(bundleBlockStreetId)){
                positionBlock = g+1;
            }
            categories.add(String.valueOf(blockStreetName));
        }

        ArrayAdapter<String> blockStreetAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, categories) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }

        };

        blockStreetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blockStreetSpinner.setAdapter(blockStreetAdapter);
        blockStreetSpinner.setTitle(getResources().getString(R.string.txt_block_street));

        // With previous data, the first pass selects the saved block, and later passes select the
        // first block at position 1. Without previous data, position 1 is selected directly. If
        // hasPreviousData is "Y" but no id matched, the label stays selected and the block
        // listener only disables the unit spinner. The progress dialog is dismissed only on the
        // previous-data path.
        if (hasPreviousData.equalsIgnoreCase("Y")){
            Log.d("RegisterWalkInVisitorNew2", "onlycallonce: "+firstSelection+" prevblockposi: "+positionBlock);
            if(firstSelection){
                blockStreetSpinner.setSelection(positionBlock);
            }else{
                blockStreetSpinner.setSelection(1);
            }
            CommonUtilities.dismissProgressDialog();
        }else{
            blockStreetSpinner.setSelection(1);
        }


    }

    /**
     * Runs only when visitationInfo is non-empty, which onCreate() arranges only when has_previous_data
     * is "Y". getString throws at the first missing key: fields read before it keep their values,
     * and later ones stay null. org.json's getString returns the text "null" for a JSON null,
     * which is why later checks compare against "null".
     */
    public void parseBundleJson() {
        if(!visitationInfo.equalsIgnoreCase("")){
            try {
                JSONObject jsonObject = new JSONObject(visitationInfo);

                // The loop runs once per key in the object but reads the same ten keys on every
                // pass, so the result equals a single read. An object with twelve keys repeats the
                // same reads twelve times.
                for(int s = 0; s < jsonObject.length(); s++) {
                    bundleResidentId = jsonObject.getString("residentId");
                    bundlePropertyId = jsonObject.getString("propertyId");
                    bundleBlockStreetId = jsonObject.getString("blockStreetId");
                    bundleBlockStreet = jsonObject.getString("blockStreet");
                    bundleCheckInType = jsonObject.getString("checkInType");
                    bundleTotalVisitor = jsonObject.getString("totalVisitor");
                    bundlePurpose = jsonObject.getString("purpose");
                    bundleUnitStatus = jsonObject.getString("unitStatus");
                    bundlePendingOwnerName = jsonObject.getString("pendingOwnerName");
                    previousVisitDate = jsonObject.getString("previousVisitDate");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("RegisterWalkInVisitorNew2", "Fail to catch json data. ");
            }
        }
    }

    /**
     * Marks Contractor as the only selected purpose. Its icon gets the selected image, white text
     * and a post-selected tag, and the other four icons get unselected images, grey text and tags
     * that their click handlers read as unselected. It shows the spinners, shows the call button
     * only when requiredApproval is "N", and leaves the count spinner's enabled state as it was.
     */
    public void selectContractor(){
        contractorIcon.setImageResource(R.drawable.icn_selected_contractor);
        contractorText.setTextColor(getResources().getColor(R.color.white));
        contractorIcon.setTag("postSelectedContractor");

        familyFriendIcon.setImageResource(R.drawable.icn_unselect_familyfriend);
        familyFriendText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        familyFriendIcon.setTag("postUnselectFamilyFriends");

        dropOffIcon.setImageResource(R.drawable.icn_unselect_droppickup);
        dropOffText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        dropOffIcon.setTag("initUnselectPickupDropOff");

        partyIcon.setImageResource(R.drawable.icn_unselect_party);
        partyText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        partyIcon.setTag("initUnselectParty");

        othersIcon.setImageResource(R.drawable.icn_unselect_others);
        othersText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        othersIcon.setTag("initUnselectOthers");

        spinnersLayout.setVisibility(View.VISIBLE);
        if(requiredApproval.equals("N")) {
            fabCall.setVisibility(View.VISIBLE);
        }

        isContractor = true;
        isFamilyFriend = false;
        isDropOff = false;
        isOpenHouse = false;
        isOthers = false;

        visitPurpose = "CONTRACTOR";
    }

    /**
     * Drop-off needs no block, unit or resident. This hides the spinners and the call button and
     * turns on the count spinner and Next at once, because Next sends DROPOFF straight to
     * RegisterWalkInVisitorNew4 without checking the spinners.
     */
    public void selectDropOff(){
        dropOffIcon.setImageResource(R.drawable.icn_selected_dropoff_pickup);
        dropOffText.setTextColor(getResources().getColor(R.color.white));
        dropOffIcon.setTag("postSelectedPickupDropOff");

        familyFriendIcon.setImageResource(R.drawable.icn_unselect_familyfriend);
        familyFriendText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        familyFriendIcon.setTag("postUnselectFamilyFriends");

        contractorIcon.setImageResource(R.drawable.icn_unselect_contractor);
        contractorText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        contractorIcon.setTag("initUnselectContractor");

        partyIcon.setImageResource(R.drawable.icn_unselect_party);
        partyText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        partyIcon.setTag("initUnselectParty");

        othersIcon.setImageResource(R.drawable.icn_unselect_others);
        othersText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        othersIcon.setTag("initUnselectOthers");

        spinnersLayout.setVisibility(View.GONE);
        fabCall.setVisibility(View.GONE);

        purposeSpinner.setEnabled(true);

        isDropOff = true;
        isOthers = false;
        isFamilyFriend = false;
        isOpenHouse = false;
        isContractor = false;

        nextButton.setEnabled(true);
        nextButton.setAlpha(1.0f);

        visitPurpose="DROPOFF";
    }

    /**
     * Follows the same pattern as selectContractor() with Open House / Party selected, and the
     * code sent onward is OPENHOUSE.
     */
    public void selectOpenHouse(){
        partyIcon.setImageResource(R.drawable.icn_selected_party);
        partyText.setTextColor(getResources().getColor(R.color.white));
        partyIcon.setTag("postSelectedParty");

        familyFriendIcon.setImageResource(R.drawable.icn_unselect_familyfriend);
        familyFriendText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        familyFriendIcon.setTag("postUnselectFamilyFriends");

        contractorIcon.setImageResource(R.drawable.icn_unselect_contractor);
        contractorText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        contractorIcon.setTag("initUnselectContractor");

        dropOffIcon.setImageResource(R.drawable.icn_unselect_droppickup);
        dropOffText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        dropOffIcon.setTag("initUnselectPickupDropOff");

        othersIcon.setImageResource(R.drawable.icn_unselect_others);
        othersText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        othersIcon.setTag("initUnselectOthers");

        spinnersLayout.setVisibility(View.VISIBLE);
        if(requiredApproval.equals("N")) {
            fabCall.setVisibility(View.VISIBLE);
        }

        isOpenHouse = true;
        isOthers = false;
        isFamilyFriend = false;
        isDropOff = false;
        isContractor = false;

        visitPurpose="OPENHOUSE";
    }

    /**
     * Follows the same pattern for Others. Unlike the other select methods, it also sets the count
     * spinner, which is enabled only when block, unit and resident all show real choices.
     */
    public void selectOthers(){
        othersIcon.setImageResource(R.drawable.icn_selected_others);
        othersText.setTextColor(getResources().getColor(R.color.white));
        othersIcon.setTag("postSelectedOthers");

        familyFriendIcon.setImageResource(R.drawable.icn_unselect_familyfriend);
        familyFriendText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        familyFriendIcon.setTag("postUnselectFamilyFriends");

        contractorIcon.setImageResource(R.drawable.icn_unselect_contractor);
        contractorText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        contractorIcon.setTag("initUnselectContractor");

        dropOffIcon.setImageResource(R.drawable.icn_unselect_droppickup);
        dropOffText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        dropOffIcon.setTag("initUnselectPickupDropOff");

        partyIcon.setImageResource(R.drawable.icn_unselect_party);
        partyText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
        partyIcon.setTag("initUnselectParty");

        spinnersLayout.setVisibility(View.VISIBLE);
        if(requiredApproval.equals("N")) {
            fabCall.setVisibility(View.VISIBLE);
        }

        // The adapter checks come before getSelectedItem() on the unit and resident spinners,
        // which have no adapter until a block or unit is chosen. In manual mode loadBlockStreets()
        // fills the block spinner before any caller reaches this line.
        if(!blockStreetSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_block_street)) &&
                unitSpinner.getAdapter() != null && !unitSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_unit_no)) &&
                residentSpinner.getAdapter() != null && !residentSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_resident_name))){
            purposeSpinner.setEnabled(true);
        }else{
            purposeSpinner.setEnabled(false);
        }

        isOthers = true;
        isOpenHouse = false;
        isFamilyFriend = false;
        isDropOff = false;
        isContractor = false;

        visitPurpose = "OTHERS";
    }

    /**
     * Wires every control. The block, unit and resident listeners chain loadUnits() and
     * loadResidents(); the icon handlers keep visitPurpose and the flags in step; and Next and the
     * call button read both to build the next step's arguments.
     */
    public void setListeners() {

        // The last-visit line appears only outside QR mode and only when parseBundleJson() found a
        // date, which replaces "[date]" in the resource text.
        if(!fragmentFromRoot.equals("ScanQRcodeFragment2") && !fragmentFromRoot.equals("ScanQRcodeFragment") && !previousVisitDate.equalsIgnoreCase("")){
            previousVisitText.setText(getResources().getString(R.string.txt_last_visit_on).replace("[date]", previousVisitDate));
            previousVisitText.setVisibility(View.VISIBLE);
            Log.d("RegisterWalkInVisitorNew2","setOnClick: test1"+previousVisitDate);
        }

        // Back pops the top back-stack entry and keeps the support action bar hidden.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        // Next takes one of three paths, in order. Manual drop-off goes straight to
        // RegisterWalkInVisitorNew4 without checks. QR mode maps the chosen purpose and routes by
        // requiredApproval. Every other manual purpose is checked first and then routed by
        // requiredApproval.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears any error shown earlier on the other-purpose field.
                otherSubPurposeEdit.setError(null);

                // The count is taken as the selected text, so "1" to "10" is sent as noOfVisitor.
                noOfVisitor = purposeSpinner.getSelectedItem().toString();

                if (visitPurpose.equals("DROPOFF") && !isScanQrFragment && !isScanQrFragment2) {

                    // residentId, propertyId and unitNo hold whatever the spinner listeners last
                    // stored. They can be null here, because drop-off hides those spinners.
                    Fragment fragment = new RegisterWalkInVisitorNew4();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("residentId", residentId);
                    bundle.putString("residentName", residentName);
                    bundle.putString("unitNo", unitNo);
                    bundle.putString("propertyId", propertyId);
                    bundle.putString("visitPurpose", visitPurpose);
                    bundle.putString("noOfVisitor", noOfVisitor);
                    bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                    bundle.putString("withVehicle",withVehicle);
                    bundle.putString("idNoOrCarPlate", idNoOrCarPlate);
                    bundle.putString("visitor_info", visitorInfo);
                    bundle.putString("visitation_info", visitationInfo);
                    bundle.putString("has_previous_data", hasPreviousData);
                    bundle.putString("residentMobile", residentMobile);
                    bundle.putString("ownerMobile", ownerMobile);
                    bundle.putString("qrVisitorToken", qrVisitorToken);
                    bundle.putSerializable("Contact", contactList);
                    bundle.putString("previousVisitDate", previousVisitDate);
                    bundle.putSerializable("visitorPassValue", visitorPasses);
                    fragment.setArguments(bundle);

                    // hide() plus add() keeps this fragment and its views alive underneath.
                    // addToBackStack() lets back reverse the transaction and show this fragment
                    // again with its selections intact.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(RegisterWalkInVisitorNew2.this);
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack("RegisterWalkInVisitorNew2");
                    fragmentTransaction.commit();
                } else if (isScanQrFragment || isScanQrFragment2) {

                    // The spinner text is mapped back to a code through English literals, so any
                    // label that matches none of them, such as a localized one, falls to
                    // FAMILY_FRIEND. "Contract" is accepted here as well as "Contractor".
                    visitPurpose = visitPurposeSpinner.getSelectedItem().toString();
                    switch (visitPurpose){
                        case "Family / Friend":
                            visitPurpose = "FAMILY_FRIEND";
                            break;
                        case "Contractor":
                            visitPurpose = "CONTRACTOR";
                            break;
                        case "Contract":
                            visitPurpose = "CONTRACTOR";
                            break;
                        case "Drop Off / Pick Up":
                            visitPurpose = "DROPOFF";
                            break;
                        case "Open House / Party":
                            visitPurpose = "OPENHOUSE";
                            break;
                        case "Others":
                            visitPurpose = "OTHERS";
                            break;
                        default:
                            visitPurpose = "FAMILY_FRIEND";
                    }

                    // The scanned ids replace the stored manual ones, so residentId and propertyId
                    // match what is sent onward.
                    residentId = qrResidentId;
                    propertyId = qrUnitId;

                    // When approval is required, the step goes to RegisterWalkInVisitorNew5 and
                    // includes blockStreet; otherwise it goes to RegisterWalkInVisitorNew4 without
                    // it. Both carry the scanned visitor details under the visitorId, visitorName
                    // and qr keys.
                    if (requiredApproval.equals("Y")) {
                        Fragment fragment = new RegisterWalkInVisitorNew5();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("residentId", qrResidentId);
                        bundle.putString("residentName", residentName);
                        bundle.putString("unitNo", unitNo);
                        bundle.putString("propertyId", qrUnitId);
                        bundle.putString("visitPurpose", visitPurpose);
                        bundle.putString("noOfVisitor", noOfVisitor);
                        bundle.putString("qrVisitorToken", qrVisitorToken);
                        bundle.putString("blockStreet", blockStreet);
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                        bundle.putString("withVehicle",withVehicle);
                        bundle.putString("idNoOrCarPlate", idNoOrCarPlate);
                        bundle.putString("visitor_info", visitorInfo);
                        bundle.putString("visitation_info", visitationInfo);
                        bundle.putString("has_previous_data", hasPreviousData);
                        bundle.putString("residentMobile", residentMobile);
                        bundle.putString("ownerMobile", ownerMobile);
                        bundle.putSerializable("Contact", contactList);
                        bundle.putString("previousVisitDate", previousVisitDate);
                        bundle.putString("visitorId", qrVisitorId);
                        bundle.putString("visitorName", qrVisitorName);
                        bundle.putString("qrDrivingLicenseId", qrDrivingLicenseId);
                        bundle.putString("qrVisitorGender", qrVisitorGender);
                        bundle.putString("qrVisitorPhoto", qrVisitorPhoto);
                        bundle.putString("qrVisitorIdPhoto", qrVisitorIdPhoto);
                        bundle.putString("qrVisitorMobile", qrVisitorMobile);
                        bundle.putString("qrVisitorIdType", qrVisitorIdType);
                        bundle.putString("qrVisitorPass", qrVisitorPass);
                        bundle.putString("qrInputNo", qrInputNo);
                        bundle.putSerializable("visitorPassValue", visitorPasses);
                        fragment.setArguments(bundle);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(RegisterWalkInVisitorNew2.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("RegisterWalkInVisitorNew2");
                        fragmentTransaction.commit();
                        // Only this QR path restores the toolbar as the action bar, and it does so
                        // after the commit is queued.
                        setupToolbar();
                    } else {
                        Fragment fragment = new RegisterWalkInVisitorNew4();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("residentId", qrResidentId);
                        bundle.putString("residentName", residentName);
                        bundle.putString("unitNo", unitNo);
                        bundle.putString("propertyId", qrUnitId);
                        bundle.putString("visitPurpose", visitPurpose);
                        bundle.putString("noOfVisitor", noOfVisitor);
                        bundle.putString("qrVisitorToken", qrVisitorToken);

                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                        bundle.putString("withVehicle",withVehicle);
                        bundle.putString("idNoOrCarPlate", idNoOrCarPlate);
                        bundle.putString("visitor_info", visitorInfo);
                        bundle.putString("visitation_info", visitationInfo);
                        bundle.putString("has_previous_data", hasPreviousData);
                        bundle.putString("residentMobile", residentMobile);
                        bundle.putString("ownerMobile", ownerMobile);
                        bundle.putSerializable("Contact", contactList);
                        bundle.putString("previousVisitDate", previousVisitDate);

                        bundle.putString("visitorId", qrVisitorId);
                        bundle.putString("visitorName", qrVisitorName);
                        bundle.putString("qrDrivingLicenseId", qrDrivingLicenseId);
                        bundle.putString("qrVisitorGender", qrVisitorGender);
                        bundle.putString("qrVisitorPhoto", qrVisitorPhoto);
                        bundle.putString("qrVisitorIdPhoto", qrVisitorIdPhoto);
                        bundle.putString("qrVisitorMobile", qrVisitorMobile);
                        bundle.putString("qrVisitorIdType", qrVisitorIdType);
                        bundle.putString("qrVisitorPass", qrVisitorPass);
                        bundle.putString("qrInputNo", qrInputNo);
                        bundle.putSerializable("visitorPassValue", visitorPasses);
                        fragment.setArguments(bundle);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(RegisterWalkInVisitorNew2.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("RegisterWalkInVisitorNew2");
                        fragmentTransaction.commit();
                        setupToolbar();
                    }
                } else {
                    if (isScanQrFragment2 || isScanQrFragment || visitPurpose.equals("DROPOFF") || (isFamilyFriend && isContractor && isDropOff && isOpenHouse && isOthers)) {
                        //Do nothing
                        return;
                    } else {
                        // Missing data means any of these: no purpose ("" after a deselect), or
                        // the block, unit or resident spinner still on its label or without an
                        // adapter. Each adapter check runs before getSelectedItem() on the same
                        // spinner, so a null item is never compared. One toast covers every case.
                        if(visitPurpose.equals("")
                                || blockStreetSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_block_street))
                                ||  unitSpinner.getAdapter() == null || unitSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_unit_no))
                                || residentSpinner.getAdapter() == null || residentSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_resident_name))){
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                        }else{
                            if(requiredApproval.equals("Y")) {
                                Fragment fragment = new RegisterWalkInVisitorNew5();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                                Bundle bundle = new Bundle();
                                bundle.putString("residentId", residentId);
                                bundle.putString("residentName", residentName);
                                bundle.putString("unitNo", unitNo);
                                bundle.putString("propertyId", propertyId);
                                bundle.putString("visitPurpose", visitPurpose);
                                bundle.putString("noOfVisitor", noOfVisitor);
                                bundle.putString("qrVisitorToken", qrVisitorToken);
                                bundle.putString("blockStreet", blockStreet);
                                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                bundle.putString("withVehicle",withVehicle);
                                bundle.putString("idNoOrCarPlate", idNoOrCarPlate);
                                bundle.putString("visitor_info", visitorInfo);
                                bundle.putString("visitation_info", visitationInfo);
                                bundle.putString("has_previous_data", hasPreviousData);
                                bundle.putString("residentMobile", residentMobile);
                                bundle.putString("ownerMobile", ownerMobile);
                                bundle.putSerializable("Contact", contactList);
                                bundle.putString("previousVisitDate", previousVisitDate);

                                bundle.putSerializable("visitorPassValue", visitorPasses);

                                // previousDataHasChanged is "N" only when the chosen resident id
                                // equals the restored one, ignoring case. With no restored id
                                // (null), equalsIgnoreCase returns false, so the value is "Y".
                                bundle.putString("previousDataHasChanged", residentId.equalsIgnoreCase(bundleResidentId)? "N" : "Y");
                                fragment.setArguments(bundle);

                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.hide(RegisterWalkInVisitorNew2.this);
                                fragmentTransaction.add(R.id.frame_container, fragment);
                                fragmentTransaction.addToBackStack("RegisterWalkInVisitorNew2");
                                fragmentTransaction.commit();
                            }
                            else{
                                // Without required approval, the same fields go to
                                // RegisterWalkInVisitorNew4, minus blockStreet.
                                Fragment fragment = new RegisterWalkInVisitorNew4();
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                Bundle bundle = new Bundle();
                                bundle.putString("residentId", residentId);
                                bundle.putString("residentName", residentName);
                                bundle.putString("unitNo", unitNo);
                                bundle.putString("propertyId", propertyId);
                                bundle.putString("visitPurpose", visitPurpose);
                                bundle.putString("noOfVisitor", noOfVisitor);
                                bundle.putString("qrVisitorToken", qrVisitorToken);
                                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                                bundle.putString("withVehicle",withVehicle);
                                bundle.putString("idNoOrCarPlate", idNoOrCarPlate);
                                bundle.putString("visitor_info", visitorInfo);
                                bundle.putString("visitation_info", visitationInfo);
                                bundle.putString("has_previous_data", hasPreviousData);
                                bundle.putString("residentMobile", residentMobile);
                                bundle.putString("ownerMobile", ownerMobile);
                                bundle.putSerializable("Contact", contactList);
                                bundle.putString("previousVisitDate", previousVisitDate);
                                bundle.putSerializable("visitorPassValue", visitorPasses);

                                bundle.putString("previousDataHasChanged", residentId.equalsIgnoreCase(bundleResidentId)? "N" : "Y");
                                fragment.setArguments(bundle);
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.hide(RegisterWalkInVisitorNew2.this);
                                fragmentTransaction.add(R.id.frame_container, fragment);
                                fragmentTransaction.addToBackStack("RegisterWalkInVisitorNew2");
                                fragmentTransaction.commit();
                            }
                        }
                    }
                }
            }
        });

        // The call button repeats Next's QR mapping without the "Contract" alias and never calls
        // setupToolbar(). Outside QR mode, once the required data is present, it always goes to
        // RegisterWalkInVisitorNew5, whatever requiredApproval says.
        fabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noOfVisitor = purposeSpinner.getSelectedItem().toString();

                if (isScanQrFragment || isScanQrFragment2) {

                    visitPurpose = visitPurposeSpinner.getSelectedItem().toString();
                    switch (visitPurpose){
                        case "Family / Friend":
                            visitPurpose = "FAMILY_FRIEND";
                            break;
                        case "Contractor":
                            visitPurpose = "CONTRACTOR";
                            break;
                        case "Drop Off / Pick Up":
                            visitPurpose = "DROPOFF";
                            break;
                        case "Open House / Party":
                            visitPurpose = "OPENHOUSE";
                            break;
                        case "Others":
                            visitPurpose = "OTHERS";
                            break;
                        default:
                            visitPurpose = "FAMILY_FRIEND";
                    }

                    // In QR mode the scanned ids are sent directly. Unlike Next, the residentId
                    // and propertyId fields are left as they were.
                    if (requiredApproval.equals("Y")) {
                        Fragment fragment = new RegisterWalkInVisitorNew5();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("residentId", qrResidentId);
                        bundle.putString("residentName", residentName);
                        bundle.putString("unitNo", unitNo);
                        bundle.putString("propertyId", qrUnitId);
                        bundle.putString("visitPurpose", visitPurpose);
                        bundle.putString("noOfVisitor", noOfVisitor);
                        bundle.putString("qrVisitorToken", qrVisitorToken);
                        bundle.putString("blockStreet", blockStreet);
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                        bundle.putString("withVehicle",withVehicle);
                        bundle.putString("idNoOrCarPlate", idNoOrCarPlate);
                        bundle.putString("visitor_info", visitorInfo);
                        bundle.putString("visitation_info", visitationInfo);
                        bundle.putString("has_previous_data", hasPreviousData);
                        bundle.putString("residentMobile", residentMobile);
                        bundle.putString("ownerMobile", ownerMobile);
                        bundle.putSerializable("Contact", contactList);
                        bundle.putString("previousVisitDate", previousVisitDate);

                        bundle.putString("visitorId", qrVisitorId);
                        bundle.putString("visitorName", qrVisitorName);
                        bundle.putString("qrDrivingLicenseId", qrDrivingLicenseId);
                        bundle.putString("qrVisitorGender", qrVisitorGender);
                        bundle.putString("qrVisitorPhoto", qrVisitorPhoto);
                        bundle.putString("qrVisitorIdPhoto", qrVisitorIdPhoto);
                        bundle.putString("qrVisitorMobile", qrVisitorMobile);
                        bundle.putString("qrVisitorIdType", qrVisitorIdType);
                        bundle.putString("qrVisitorPass", qrVisitorPass);
                        bundle.putString("qrInputNo", qrInputNo);
                        bundle.putSerializable("visitorPassValue", visitorPasses);
                        fragment.setArguments(bundle);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(RegisterWalkInVisitorNew2.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("RegisterWalkInVisitorNew2");
                        fragmentTransaction.commit();
                    } else {
                        Fragment fragment = new RegisterWalkInVisitorNew4();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("residentId", qrResidentId);
                        bundle.putString("residentName", residentName);
                        bundle.putString("unitNo", unitNo);
                        bundle.putString("propertyId", qrUnitId);
                        bundle.putString("visitPurpose", visitPurpose);
                        bundle.putString("noOfVisitor", noOfVisitor);
                        bundle.putString("qrVisitorToken", qrVisitorToken);
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                        bundle.putString("withVehicle",withVehicle);
                        bundle.putString("idNoOrCarPlate", idNoOrCarPlate);
                        bundle.putString("visitor_info", visitorInfo);
                        bundle.putString("visitation_info", visitationInfo);
                        bundle.putString("has_previous_data", hasPreviousData);
                        bundle.putString("residentMobile", residentMobile);
                        bundle.putString("ownerMobile", ownerMobile);
                        bundle.putSerializable("Contact", contactList);
                        bundle.putString("previousVisitDate", previousVisitDate);

                        bundle.putString("visitorId", qrVisitorId);
                        bundle.putString("visitorName", qrVisitorName);
                        bundle.putString("qrDrivingLicenseId", qrDrivingLicenseId);
                        bundle.putString("qrVisitorGender", qrVisitorGender);
                        bundle.putString("qrVisitorPhoto", qrVisitorPhoto);
                        bundle.putString("qrVisitorIdPhoto", qrVisitorIdPhoto);
                        bundle.putString("qrVisitorMobile", qrVisitorMobile);
                        bundle.putString("qrVisitorIdType", qrVisitorIdType);
                        bundle.putString("qrVisitorPass", qrVisitorPass);
                        bundle.putString("qrInputNo", qrInputNo);
                        bundle.putSerializable("visitorPassValue", visitorPasses);
                        fragment.setArguments(bundle);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(RegisterWalkInVisitorNew2.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("RegisterWalkInVisitorNew2");
                        fragmentTransaction.commit();
                    }

                } else {
                    // These are the same checks as in Next, in a different order, and the adapter
                    // checks again come before getSelectedItem() on the unit and resident
                    // spinners.
                    if(blockStreetSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_block_street)) || unitSpinner.getAdapter() == null || unitSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_unit_no)) || residentSpinner.getAdapter() == null || residentSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_resident_name)) || visitPurpose.equals("")){
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                    }else {
                        Fragment chooseFragment = new RegisterWalkInVisitorNew5();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("residentId", residentId);
                        bundle.putString("residentName", residentName);
                        bundle.putString("unitNo", unitNo);
                        bundle.putString("propertyId", propertyId);
                        bundle.putString("visitPurpose", visitPurpose);
                        bundle.putString("noOfVisitor", noOfVisitor);
                        bundle.putString("qrVisitorToken", qrVisitorToken);
                        bundle.putString("blockStreet", blockStreet);
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                        bundle.putString("withVehicle", withVehicle);
                        bundle.putString("idNoOrCarPlate", idNoOrCarPlate);
                        bundle.putString("visitor_info", visitorInfo);
                        bundle.putString("visitation_info", visitationInfo);
                        bundle.putString("has_previous_data", hasPreviousData);
                        bundle.putString("residentMobile", residentMobile);
                        bundle.putString("ownerMobile", ownerMobile);
                        bundle.putSerializable("Contact", contactList);
                        bundle.putString("previousVisitDate", previousVisitDate);
                        bundle.putSerializable("visitorPassValue", visitorPasses);

                        // Uses the same previousDataHasChanged rule as Next: "N" only for the
                        // restored resident id.
                        bundle.putString("previousDataHasChanged", residentId.equalsIgnoreCase(bundleResidentId) ? "N" : "Y");
                        chooseFragment.setArguments(bundle);

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(RegisterWalkInVisitorNew2.this);
                        fragmentTransaction.add(R.id.frame_container, chooseFragment);
                        fragmentTransaction.addToBackStack("RegisterWalkInVisitorNew2");
                        fragmentTransaction.commit();
                    }
                }
            }
        });

        otherSubPurposeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is hidden only when focus leaves the field.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // On a block change, position 0 is the label, so only positions above 0 map to row
        // position-1 of blockStreetRows.
        blockStreetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.d("RegisterWalkInVisitorNew2","spin block street selected: "+position);
                if(position > 0) {
                    blockStreet = blockStreetRows.get(position - 1).get("BlockStreet");
                    Log.d("RegisterWalkInVisitorNew2", "selected block street: "+blockStreet);

                    // The unit and resident rows and adapters are cleared first, so loadUnits()
                    // appends to an empty list and no unit or resident from the previous block
                    // stays selectable.
                    unitRows.clear();
                    unitSpinner.setAdapter(null);

                    residentRows.clear();
                    residentSpinner.setAdapter(null);

                    nextButton.setEnabled(true);
                    nextButton.setAlpha(1.0f);

                    // At any position above 0 the selected text is a block name, so the unit
                    // spinner is enabled unless a block has the same text as the label.
                    if(!blockStreetSpinner.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.txt_block_street))){
                        unitSpinner.setClickable(true);
                        unitSpinner.setEnabled(true);
                    }else{
                        unitSpinner.setClickable(false);
                        unitSpinner.setEnabled(false);
                    }

                    // On the first restoration, the saved block name is used for the unit lookup.
                    // A missing saved name, the text "null", a "N" value or a later change uses
                    // the chosen row's name instead.
                    if (hasPreviousData.equalsIgnoreCase("Y") && firstSelection && bundleBlockStreet != null && !bundleBlockStreet.equalsIgnoreCase("null")){
                        loadUnits(bundleBlockStreet);
                    }else{
                        loadUnits(blockStreet);
                    }

                }else{
                    unitSpinner.setClickable(false);
                    unitSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // On a unit change, the row at position-1 gives propertyId and the trimmed unitNo. The
        // resident rows and adapter are cleared, and the resident spinner is enabled before
        // loadResidents() fills it.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if(position > 0) {
                    propertyId = unitRows.get(position - 1).get("PropertyId");

                    Log.d("RegisterWalkInVisitorNew2", "selected unit id: "+propertyId+", position: "+(position-1));

                    residentRows.clear();
                    residentSpinner.setAdapter(null);

                    nextButton.setEnabled(true);
                    nextButton.setAlpha(1.0f);

                    residentSpinner.setClickable(true);
                    residentSpinner.setEnabled(true);

                    unitNo = unitRows.get(position-1).get("UnitNo").trim();
                    Log.d("RegisterWalkInVisitorNew2","bundlepre: "+hasPreviousData+", bundlepropertyid: "+bundlePropertyId);
                    // On the first restoration, the saved property id is used when it is present,
                    // is not the text "null" and parses to a non-zero int. A saved "0" falls
                    // through to the chosen row's id, and a non-numeric value makes
                    // Integer.parseInt throw NumberFormatException.
                    if (hasPreviousData.equalsIgnoreCase("Y") && firstSelection && (bundlePropertyId != null && !bundlePropertyId.equalsIgnoreCase("null") && Integer.parseInt(bundlePropertyId)!=0)){
                        loadResidents(bundlePropertyId);
                    }else{
                        loadResidents(propertyId);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // On a resident change, positions above 0 store the chosen row's id and name and enable
        // the count spinner and Next. Position 0, the label, disables both and dims Next to 0.7
        // opacity.
        residentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if(position > 0) {
                    residentId = residentRows.get(position - 1).get("UserId");
                    residentName = residentRows.get(position - 1).get("Name");

                    residentMobile = residentRows.get(position - 1).get("Mobile");
                    ownerMobile = residentRows.get(position - 1).get("OwnerMobile");

                    purposeSpinner.setClickable(true);
                    purposeSpinner.setEnabled(true);

                    requiredApproval.equals("N");

                    nextButton.setEnabled(true);
                    nextButton.setAlpha(1.0f);

                    // The other-purpose field and its container are hidden on every change to a
                    // real resident.
                    otherSubPurposeEdit.setVisibility(View.GONE);
                    otherSubPurposeLayout.setVisibility(View.GONE);
                }else if (position == 0){
                    purposeSpinner.setEnabled(false);
                    nextButton.setEnabled(false);
                    nextButton.setAlpha(0.7f);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Family / Friend toggles on its tag. "initSelectedFamilyFriends" means selected, and any
        // other tag, including the one the select methods set, means unselected. Deselecting
        // clears visitPurpose, so outside QR mode Next and the call button report missing data
        // until a purpose is picked again.
        familyFriendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(familyFriendIcon.getTag().equals("initSelectedFamilyFriends")){
                    familyFriendIcon.setImageResource(R.drawable.icn_unselect_familyfriend);
                    familyFriendText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    familyFriendIcon.setTag("postUnselectFamilyFriends");

                    //DO NOT SELECTED OTHER ICON
                    isFamilyFriend = false;
                    purposeSpinner.setEnabled(false);
                    visitPurpose = "";
                }else {
                    familyFriendIcon.setImageResource(R.drawable.icn_selected_familyfriend);
                    familyFriendText.setTextColor(getResources().getColor(R.color.white));
                    familyFriendIcon.setTag("initSelectedFamilyFriends");

                    contractorIcon.setImageResource(R.drawable.icn_unselect_contractor);
                    contractorText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    contractorIcon.setTag("initUnselectContractor");

                    dropOffIcon.setImageResource(R.drawable.icn_unselect_droppickup);
                    dropOffText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    dropOffIcon.setTag("initUnselectPickupDropOff");

                    partyIcon.setImageResource(R.drawable.icn_unselect_party);
                    partyText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    partyIcon.setTag("initUnselectParty");

                    othersIcon.setImageResource(R.drawable.icn_unselect_others);
                    othersText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    othersIcon.setTag("initUnselectOthers");

                    spinnersLayout.setVisibility(View.VISIBLE);
                    if(requiredApproval.equals("N")) {
                        fabCall.setVisibility(View.VISIBLE);
                    }

                    // getSelectedItem() returns null on a spinner without an adapter or selection,
                    // and calling equals on that null throws NullPointerException. The catch
                    // treats that as incomplete data and keeps the count spinner disabled.
                    try {
                        if(!blockStreetSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_block_street)) &&
                                !unitSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_unit_no)) &&
                                !residentSpinner.getSelectedItem().equals(getResources().getString(R.string.txt_resident_name))){
                            purposeSpinner.setEnabled(true);
                        }else{
                            purposeSpinner.setEnabled(false);
                        }
                    }catch (NullPointerException e){
                        e.printStackTrace();
                        purposeSpinner.setEnabled(false);
                    }

                    isFamilyFriend = true;
                    isContractor = false;
                    isDropOff = false;
                    isOpenHouse = false;
                    isOthers = false;
                    visitPurpose="FAMILY_FRIEND";
                }
            }
        });

        // Contractor toggles on its tag. The unselected tag selects it through selectContractor().
        // Otherwise only Contractor's own look is reset, since no other icon is selected at that
        // point, and visitPurpose becomes "".
        contractorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(contractorIcon.getTag().equals("initUnselectContractor")){
                    selectContractor();
                }else{
                    contractorIcon.setImageResource(R.drawable.icn_unselect_contractor);
                    contractorText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    contractorIcon.setTag("initUnselectContractor");
                    //oDO NOT SELECT OTHER ICON
                    purposeSpinner.setEnabled(false);
                    isContractor = false;
                    visitPurpose = "";
                }

            }
        });

        // Deselecting drop-off undoes what selectDropOff() hid: the spinners come back, and so
        // does the call button when requiredApproval is "N". Next stays enabled but reports
        // missing data, because visitPurpose is "".
        dropOffIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dropOffIcon.getTag().equals("initUnselectPickupDropOff")){

                    selectDropOff();

                }else{

                    dropOffIcon.setImageResource(R.drawable.icn_unselect_droppickup);
                    dropOffText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    dropOffIcon.setTag("initUnselectPickupDropOff");

                    spinnersLayout.setVisibility(View.VISIBLE);
                    if(requiredApproval.equals("N")) {
                        fabCall.setVisibility(View.VISIBLE);
                    }

                    isDropOff = false;
                    purposeSpinner.setEnabled(false);
                    nextButton.setEnabled(true);
                    nextButton.setAlpha(1.0f);
                    visitPurpose = "";
                }
            }
        });

        // Open House / Party uses the same toggle as Contractor, with selectOpenHouse() for
        // selection.
        partyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(partyIcon.getTag().equals("initUnselectParty")){

                    selectOpenHouse();

                }else{
                    partyIcon.setImageResource(R.drawable.icn_unselect_party);
                    partyText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    partyIcon.setTag("initUnselectParty");
                    //DO NOT SELECTE OTHER ICON
                    purposeSpinner.setEnabled(false);
                    isOpenHouse = false;
                    visitPurpose = "";
                }

            }
        });

        // Others uses the same toggle. Selecting goes through selectOthers(), which also decides
        // whether the count spinner is enabled.
        othersIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(othersIcon.getTag().equals("initUnselectOthers")){

                    selectOthers();

                }else{
                    othersIcon.setImageResource(R.drawable.icn_unselect_others);
                    othersText.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                    othersIcon.setTag("initUnselectOthers");

                    purposeSpinner.setEnabled(false);

                    isOthers = false;
                    visitPurpose = "";
                }
            }
        });
    }

    /**
     * Positions 0 to 4 follow the order of purposeOptions built in onCreate(). Reordering that array
     * needs these indexes changed too. A null qrVisitPurpose leaves position 0 and visitPurpose
     * unchanged, and unknown codes select Family / Friend.
     */
    public void setupVisitPurposeSpinner(){
        // Uses the plain platform spinner layouts, so position 0 here is a real choice, not a
        // label as in the cascading spinners.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, purposeOptions);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        visitPurposeSpinner.setAdapter(adapter);

        if (qrVisitPurpose != null) {
            switch (qrVisitPurpose) {

                // The two single codes and the combined code all land on index 0 as FAMILY_FRIEND.
                case "FAMILY":
                case "FRIEND":
                case "FAMILY_FRIEND":
                    visitPurposeSpinner.setSelection(0);
                    visitPurpose = "FAMILY_FRIEND";
                    break;
                case "CONTRACTOR":
                    visitPurposeSpinner.setSelection(1);
                    visitPurpose = "CONTRACTOR";
                    break;
                case "DROPOFF":
                    visitPurposeSpinner.setSelection(2);
                    visitPurpose = "DROPOFF";
                    break;
                case "OPENHOUSE":
                    visitPurposeSpinner.setSelection(3);
                    visitPurpose = "OPENHOUSE";
                    break;

                // The four trade codes have no icon of their own and are folded into Others, so a
                // scanned TUTOR visit is sent onward as OTHERS.
                case "OTHERS":
                case "CARPENTER":
                case "TUTOR":
                case "GAS":
                case "WIRINGMAN":
                    visitPurposeSpinner.setSelection(4);
                    visitPurpose = "OTHERS";
                    break;
                default:
                    visitPurposeSpinner.setSelection(0);
                    visitPurpose = "FAMILY_FRIEND";
                    break;

            }
        }
    }

    /**
     * Fills the count spinner with 1 to 10 and preselects the saved or scanned count. It must run
     * after parseBundleJson(), which sets bundleTotalVisitor.
     */
    public void setupPurposeSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, visitorCountOptions);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        purposeSpinner.setAdapter(adapter);

        // In QR mode the scanned total replaces the parsed one, even when the scanned total is
        // null.
        if (isScanQrFragment || isScanQrFragment2){
            bundleTotalVisitor = qrTotalVisitors;
        }

        // A count of n selects index n-1. Any other text, such as "0", "11" or "2 ", selects index
        // 0, which is one visitor. A null count sets no selection here.
        if (bundleTotalVisitor != null) {
            switch (bundleTotalVisitor) {
                case "1":
                    purposeSpinner.setSelection(0);
                    break;
                case "2":
                    purposeSpinner.setSelection(1);
                    break;
                case "3":
                    purposeSpinner.setSelection(2);
                    break;
                case "4":
                    purposeSpinner.setSelection(3);
                    break;
                case "5":
                    purposeSpinner.setSelection(4);
                    break;
                case "6":
                    purposeSpinner.setSelection(5);
                    break;
                case "7":
                    purposeSpinner.setSelection(6);
                    break;
                case "8":
                    purposeSpinner.setSelection(7);
                    break;
                case "9":
                    purposeSpinner.setSelection(8);
                    break;
                case "10":
                    purposeSpinner.setSelection(9);
                    break;
                default:
                    purposeSpinner.setSelection(0);
                    break;

            }
        }
    }
}
