/*
 * Lets a user book a walk-in key collection appointment by choosing a block or street, a unit, a
 * date and a time slot, then sending the booking to a web service. Properties come from the
 * account settings at creation. Choosing a block fills the unit spinner from that block's units,
 * and choosing a unit picks the resident to book for, preferring an owner. Each date change
 * fetches that day's slots through GetKeyCollectionSlotTask and renders them as radio buttons
 * tagged with slot ids. Submit runs BookWalkInAppointmentTask only after block, unit, slot,
 * resident and property are set. The spinner handlers and both tasks share fields such as
 * requestSucceeded, responseMap and slotList.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs inside an AppCompatActivity whose support action bar it hides, and leaves by popping the
 * activity's fragment back stack.
 */
public class KeyCollectionBookFragment extends Fragment {

    private SearchableSpinner blockStreetSpinner, unitSpinner;
    private TextView ownerNameView, availableSlotView;
    private EditText dateEdit;
    private LinearLayout dynamicCheckboxLayout, noSlotsLayout, buttonLayout;
    private RadioGroup slotRadioGroup;
    private RadioButton selectedRadio;
    private ImageButton backButton;
    private Button submitButton;

    /**
     * Last web service reply, written by whichever task last ran its background work and read
     * again in that task's onPostExecute; it holds the keys "success" and "error", plus "data" for
     * slot lookups.
     */
    HashMap<String, Object> responseMap;

    /**
     * Shared outcome flag: loadResidents sets it from whether residents were found, and each task
     * sets it from the reply's "success" value before its onPostExecute branches on it.
     */
    Boolean requestSucceeded;
    /**
     * Parsed "data" object of the latest slot reply, holding schedule fields and a "SLOT" value
     * that is itself a JSON array.
     */
    JSONObject scheduleJson;

    private AccountSettingManager accountSettingManager;
    private SessionManager sessionManager;

    private AlertDialog alertDialog;

    /**
     * Sent as sAction; GetKeyCollectionSlotTask also compares its own action to getSlotAction
     * before it parses slots.
     */
    private String getSlotAction = "getKeyCollectionSlot";
    private String bookAction = "bookWalkInKCAppointment";

    /**
     * Each task replaces this with a fresh RequestParams at the start of its background work, so
     * parameters from one call do not carry into the next.
     */
    RequestParams request = new RequestParams();
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";

    Fragment targetFragment = null;
    /**
     * hasOwner records whether the current resident list has a RESIDENTOWNER; firstDatePick makes
     * only the first date picker open on the date passed in the arguments.
     */
    private boolean hasOwner = false, firstDatePick = true;
    /**
     * Elapsed-realtime millis of the last accepted submit click, used by the one-second click
     * guard.
     */
    private long lastClickTime = 0;

    /**
     * Block or street entries with keys blockStreetId and BlockStreet, in the same order as the
     * block spinner's items after its hint, so spinner position p maps to index p - 1.
     */
    ArrayList<HashMap<String, String>> blockStreetList = new ArrayList<HashMap<String, String>>();
    /**
     * Properties from the account settings; each map has a name, a blockStreetId and a unitList of
     * unit maps.
     */
    private ArrayList<HashMap<String, Object>> propertyList = new ArrayList<>();
    /**
     * Units of the chosen block; each map has propertyid, unit, status and ResidentsList.
     */
    ArrayList<HashMap<String, Object>> unitList = new ArrayList<HashMap<String, Object>>();
    /**
     * PropertyId and UnitNo pairs in unit spinner order after its hint, so spinner position p maps
     * to index p - 1; the block listener clears it before a new block is loaded.
     */
    ArrayList<HashMap<String, String>> unitOptions = new ArrayList<HashMap<String, String>>();
    /**
     * ResidentsList of the matched unit; residentList below is taken from its entries, and its
     * maps carry residentId, residentName and residentType.
     */
    ArrayList<HashMap<String, Object>> residentsList = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> residentList = new ArrayList<>();
    /**
     * UserId, Name and Type of each resident of the chosen unit, from which the person to book for
     * is chosen.
     */
    ArrayList<HashMap<String, String>> residentOptions = new ArrayList<HashMap<String, String>>();
    /**
     * Slot maps with id, startTime, endTime and availableSlot, filled by GetKeyCollectionSlotTask
     * and cleared by refreshDate before a new lookup.
     */
    ArrayList<HashMap<String, Object>> slotList = new ArrayList<>();

    /**
     * Collect the id and the RadioButton of each rendered slot, in slot order.
     */
    List<String> slotIds = new ArrayList<>();
    List<RadioButton> slotRadioButtons = new ArrayList<>();

    /**
     * selectedSlotId is set only by checking a slot radio and is reset to null on a date change or
     * when leaving; bundleDate is the optional yyyy-MM-dd date from the arguments.
     */
    private String propertyId, residentId, blockStreet, slotId, selectedSlotId, bundleDate,
            todayDate, selectedDate, yearText, monthText, dayText;

    /**
     * Holds the date last chosen in the picker; like the picker, its month field is zero-based.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Numeric parts of bundleDate with a one-based month, used only to open the first picker.
     */
    private int initYear, initMonth, initDay;

    /**
     * Reads the session details, loads the property list and, when the arguments carry
     * bundle_date, splits it into year, month and day before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> details = sessionManager.getUserDetails();
        token = details.get("token");
        userId = details.get("userid");
        companyId = details.get("companyid");
        userType = details.get("usertype");

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        propertyList = accountSettingManager.getBlockList(getActivity());

        Bundle b = this.getArguments();
        // Arguments are optional; without them bundleDate stays null and the screen starts on
        // today.
        if (b != null && !b.isEmpty()) {
            bundleDate = b.getString("bundle_date");

            if (bundleDate != null) {
                // Fixed offsets expect a yyyy-MM-dd string: characters 0 to 3 are the year, 5 to 6
                // the month and 8 to 9 the day.
                yearText = bundleDate.substring(0, 4);
                monthText = bundleDate.substring(5, 7);
                dayText = bundleDate.substring(8, 10);

                // Leading zeros are stripped before parsing, so a month text of "07" becomes "7"
                // and initMonth becomes 7.
                yearText = org.apache.commons.lang.StringUtils.stripStart(yearText, "0");
                monthText = org.apache.commons.lang.StringUtils.stripStart(monthText, "0");
                dayText = org.apache.commons.lang.StringUtils.stripStart(dayText, "0");

                initYear = Integer.parseInt(yearText);
                initMonth = Integer.parseInt(monthText);
                initDay = Integer.parseInt(dayText);

            }
        }
    }

    /**
     * Hides the support action bar, inflates the layout and sets up the toolbar, then wires the
     * listeners, fills the block spinner and loads slots for the default date.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View view = inflater.inflate(R.layout.fragment_key_collection_book, container, false);

        View toolbarLayout = view.findViewById(R.id.common_toolbar);
        backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        backButton.setBackgroundResource(R.drawable.icon_action_navigation_previous_item);

        TextView title = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        title.setText(getActivity().getResources().getString(R.string.txt_add_booking));

        bindViews(view);
        setListeners();
        loadBlockStreets();

        setDefaultDate();

        return view;
    }

    /**
     * Looks up every widget the fragment uses; it must run before setListeners and the loaders,
     * which read these fields.
     */
    private void bindViews(View view) {
        blockStreetSpinner= (SearchableSpinner) view.findViewById(R.id.spin_block_street);
        unitSpinner = (SearchableSpinner) view.findViewById(R.id.spin_unit_no);

        ownerNameView = (TextView) view.findViewById(R.id.tv_owner_name);
        availableSlotView = (TextView) view.findViewById(R.id.tv_available_slot);

        dateEdit = (EditText) view.findViewById(R.id.edt_date);

        dynamicCheckboxLayout = (LinearLayout) view.findViewById(R.id.ll_dynamic_cb);
        noSlotsLayout = (LinearLayout) view.findViewById(R.id.ll_no_slots);
        slotRadioGroup = (RadioGroup) view.findViewById(R.id.groupradio);

        buttonLayout = (LinearLayout) view.findViewById(R.id.button_view);
        submitButton = (Button) view.findViewById(R.id.btnSubmit);
    }

    /**
     * Shows a non-cancelable confirmation dialog with msg; on OK, act "ALLOW" also clears the
     * chosen slot and pops the back stack, while any other act only closes the dialog.
     */
    public void a(String msg, final String act) {

        View subView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        final AlertDialog.Builder subBuilder = new AlertDialog.Builder(getActivity());
        subBuilder.setView(subView);
        subBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) subView.findViewById(R.id.layout_root);
        Button btnOK = (Button) subView.findViewById(R.id.btn_ok);
        TextView txtMsg = (TextView) subView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) subView.findViewById(R.id.img_icon);

        // The rounded dialog and button backgrounds are applied only on API 21 and above; older
        // versions keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            txtMsg.setText(msg);
        } catch (Exception e) {
            Log.e("KeyCollectionBookFragment", e.getMessage() + "");
        }

        alertDialog = subBuilder.create();
        // A transparent window background lets only the inflated layout's background show around
        // the content.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        //Button OK
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (act.equals("ALLOW")) {
                    alertDialog.dismiss();

                    selectedSlotId = null;
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                else {
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable error dialog whose text depends on from: "unit" for no units, "deny"
     * for a refused booking, and "resident" or any other value for no residents.
     */
    private void showErrorDialog(String from) {

        View subView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        final AlertDialog.Builder subBuilder = new AlertDialog.Builder(getActivity());
        subBuilder.setView(subView);
        subBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) subView.findViewById(R.id.layout_root);
        Button btnOK = (Button) subView.findViewById(R.id.btn_ok);
        TextView txtMsg = (TextView) subView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) subView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            final String msg;
            switch (from) {
                case "unit":
                    msg = getResources().getString(R.string.txt_no_unit_found);
                    break;

               case "deny":
                    // The denial text has an [owner_name] placeholder, replaced with the name on
                    // screen, which is the resident chosen in loadResidents.
                    msg = getActivity().getResources().getString(R.string.txt_kc_booking_denied).replace("[owner_name]", ownerNameView.getText().toString());
                    break;
               case "resident":
               default:
                   msg = getResources().getString(R.string.txt_no_resident_found);
                   break;

           }
            imgIcon.setImageResource(R.drawable.icn_error);
            txtMsg.setText(msg);
        } catch (Exception e) {
            Log.e("KeyCollectionBookFragment", e.getMessage() + "");
        }

        alertDialog = subBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        //Button OK
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Posts the booking only when a network is up and the host is reachable; otherwise it closes
     * any progress dialog and shows the matching connection message.
     */
    private void submitBooking() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                // Sends the date as shown in the field, with its month in upper case, together
                // with the resident, property and slot chosen earlier.
                String selectedDate = dateEdit.getText().toString();
                new BookWalkInAppointmentTask(bookAction, token, residentId, propertyId, selectedDate, selectedSlotId).execute();

                CommonUtilities.needRefresh = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                String msg;

                msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            String msg;
            msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Applies the same connectivity checks as submitBooking, then starts a slot lookup for date.
     */
    private void loadSlots(String date) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetKeyCollectionSlotTask(getSlotAction, token, date).execute();
                CommonUtilities.needRefresh = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                String msg;

                msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        }
        else {
            CommonUtilities.dismissProgressDialog();
            String msg;
            msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Adds one RadioButton per slotList entry to the group, tagged with the slot id so that a
     * checked button maps back to its slot; it relies on the date listener having emptied the
     * group before each new lookup.
     */
    private void populateSlotRadios() {

        for (int i = 0; i < slotList.size(); i++) {
            HashMap<String, Object> slotItem = slotList.get(i);

            slotId = (String) slotItem.get("id");
            slotIds.add(slotId);

            String slotTime = (String) slotItem.get("startTime");
            String availableSlot = (String) slotItem.get("availableSlot");
            String returnId =(String) slotItem.get("id");

            selectedRadio = new RadioButton(getActivity());

            selectedRadio.setTag(returnId);
            slotRadioButtons.add(selectedRadio);

            selectedRadio.setButtonDrawable(getActivity().getResources().getDrawable(R.drawable.checkbox_selector2));
            selectedRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));

            String slotLabelText;

            // A count of "0", or any value with a minus sign, is shown as full; otherwise the
            // count is shown, so startTime "10:00" with availableSlot "3" reads "10:00 (3 " plus
            // the slots-available text and ")".
            if (availableSlot.equals("0") || availableSlot.contains("-")) {
                slotLabelText = slotTime + " (" + getActivity().getResources().getString(R.string.txt_action_full) + ")";
            }
            else {
                slotLabelText = slotTime + " (" + availableSlot + " " + getActivity().getResources().getString(R.string.txt_slots_available) + ")";
            }

            selectedRadio.setText(slotLabelText);

            // Adds 10dp of left padding converted to pixels and rounded: at density 2.0, 10 * 2.0
            // + 0.5 = 20.5, which truncates to 20 px.
            float factor = getResources().getDisplayMetrics().density;
            selectedRadio.setPadding(selectedRadio.getPaddingLeft() + (int) (10.0f * factor + 0.5f),
                    selectedRadio.getPaddingTop(),
                    selectedRadio.getPaddingRight(),
                    selectedRadio.getPaddingBottom());

            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) getResources().getDimension(R.dimen.common_home_margin_size), 0, 0);
            selectedRadio.setLayoutParams(params);

            slotRadioGroup.addView(selectedRadio);

            // The group listener is set again on each pass with the same behaviour; it copies the
            // checked button's tag into selectedSlotId.
            slotRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Finds the checked button through the activity's view tree, using the id the
                    // group reports.
                    selectedRadio = (RadioButton) getActivity().findViewById(checkedId);
                    selectedSlotId = selectedRadio.getTag().toString();
                }
            });
        }
    }

    /**
     * Picks the starting date (the bundle date if it is today or later, otherwise today), formats
     * it as dd-MMM-yyyy with an upper-case month, shows it, then loads its slots.
     */
    private void setDefaultDate() {
        String newFormat = "dd-MMM-yyyy";

        if (bundleDate != null) {
            String oldFormat = "yyyy-MM-dd";

            //string to date
            DateFormat oldFormatter = new SimpleDateFormat(oldFormat, Locale.ENGLISH);
            DateFormat newFormatter = new SimpleDateFormat(newFormat, Locale.ENGLISH);

            Date tempDate = null;
            Date currDate;

            try {
                tempDate = oldFormatter.parse(bundleDate);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            currDate = Calendar.getInstance().getTime();
            todayDate = new SimpleDateFormat(newFormat, Locale.ENGLISH).format(currDate);

            // The parsed bundle date is at midnight, so a bundle date equal to today is before the
            // current time and takes the today branch, which gives the same day.
            if (tempDate.before(currDate)) {
                selectedDate = todayDate;
            } else {
                selectedDate = newFormatter.format(tempDate);
            }
        }
        else {
            Date currDate = Calendar.getInstance().getTime();
            selectedDate = new SimpleDateFormat(newFormat, Locale.ENGLISH).format(currDate);
        }

        // Characters 3 to 5 hold the English month abbreviation, and only they are upper-cased, so
        // "Mar" becomes "MAR" while day and year stay the same.
        this.selectedDate = this.selectedDate.substring(0, 3) + this.selectedDate.substring(3, 6).toUpperCase() + this.selectedDate.substring(6, this.selectedDate.length());

        dateEdit.setText(selectedDate);

        Log.d("KeyCollectionBookFragment", "getSelectedPassedDate: " + selectedDate);
        loadSlots(selectedDate);
    }

    /**
     * Finds the first unit in unitList with the given propertyid and status A (any case), takes
     * its residents, and books for the first RESIDENTOWNER, or else for the first resident,
     * showing that name in ownerNameView.
     */
    public void loadResidents(String propertyId) {

        //Extract residents from unit
        for (int u=0; u<unitList.size(); u++) {
            HashMap<String, Object> residentItem = unitList.get(u);
            String tempPropId = (String) residentItem.get("propertyid");
            String status = (String) residentItem.get("status");

            if (tempPropId.equals(propertyId)) {
                if (status.equalsIgnoreCase("A")) {
                    residentsList = (ArrayList<HashMap <String, Object>>) residentItem.get("ResidentsList");
                    break;
                }
            }
        }

        residentList = new ArrayList<>();
        if (residentsList != null) {
            // Each pass overwrites residentList, so the residentList of the last ResidentsList
            // entry is the one used.
            for (int r = 0; r < residentsList.size(); r++) {
                HashMap resItem = residentsList.get(r);
                residentList = (ArrayList<HashMap<String, Object>>) resItem.get("residentList");
            }
        }

        // An empty list leaves residentId null, which keeps submit blocked, and leads to the
        // no-resident error dialog below.
        if (residentList.isEmpty()) {
            requestSucceeded = false;
            residentId = null;
        } else {
            requestSucceeded = true;
        }

        if (requestSucceeded) {
            for (int r=0; r<residentList.size(); r++) {
                HashMap resItem2 = residentList.get(r);

                String resId = (String) resItem2.get("residentId");
                String resName = (String) resItem2.get("residentName");
                String resType = (String) resItem2.get("residentType");

                //Put into hashMap
                HashMap<String, String> resNameHash = new HashMap<String, String>();
                resNameHash.put("UserId", resId);
                resNameHash.put("Name", resName);
                resNameHash.put("Type", resType);

                residentOptions.add(resNameHash);
            }
        }

        //Build resident name list and pick the resident to book for
        if (requestSucceeded) {

            // Reset so that an owner found for a previous unit does not carry over to this one.
            hasOwner = false;
            Log.d("KeyCollectionBookFragment", String.valueOf(residentOptions));
            List<String> resSpinnerList = new ArrayList<String>();
            resSpinnerList.add(getResources().getString(R.string.txt_resident_name));

            for (int t=0; t < residentOptions.size(); t++) {
                String tempUserId = residentOptions.get(t).get("UserId");
                String tempName = residentOptions.get(t).get("Name");
                resSpinnerList.add(tempName + "");

                //Check for an owner
                String residentType = residentOptions.get(t).get("Type");
                if (residentType.equalsIgnoreCase("RESIDENTOWNER")) {
                    hasOwner = true;
                }

                Log.d("KeyCollectionBookFragment", "4");
            }

            //Get Owner
            if (hasOwner) {
                for (int t=0; t < residentOptions.size(); t++) {
                    String residentType = residentOptions.get(t).get("Type");
                    if (residentType.equalsIgnoreCase("RESIDENTOWNER")) {
                        ownerNameView.setText(residentOptions.get(t).get("Name"));
                        HashMap<String, String> resOptions = residentOptions.get(t);
                        residentId = resOptions.get("UserId");
                        break;
                    }
                }
            } else {
                ownerNameView.setText(residentOptions.get(0).get("Name"));
                HashMap<String, String> resOptions = residentOptions.get(0);
                residentId = resOptions.get("UserId");
            }
        } else {
            // The "-" placeholder is also what the submit check looks for when it blocks a
            // booking.
            ownerNameView.setText("-");
            showErrorDialog("resident");
        }
    }

    /**
     * Finds the block whose name equals blockStreet, adds its units to unitOptions and shows them
     * in the unit spinner after a hint, preselecting the first unit; with no unit list it shows
     * the unit error dialog.
     */
    public void loadUnits(String blockStreet) {
        for (int i=0; i < propertyList.size(); i++) {
            HashMap<String, Object> propertyItem = propertyList.get(i);
            String tempName = (String) propertyItem.get("name");

            if (tempName.equals(blockStreet)) {
                unitList = (ArrayList<HashMap<String, Object>>) propertyItem.get("unitList");
                break;
            }
        }

        Log.d("KeyCollectionBookFragment", "unit list full: " + unitList);

        if (unitList != null) {

            for (int u=0; u < unitList.size(); u++) {
                HashMap<String, Object> unitItem = unitList.get(u);

                //Get properId & unit
                String proprId = (String) unitItem.get("propertyid");
                String propUnit = (String) unitItem.get("unit");

                //Put into hashMap
                HashMap<String, String> unitNoHash = new HashMap<String, String>();
                unitNoHash.put("PropertyId", proprId);
                unitNoHash.put("UnitNo", propUnit);

                unitOptions.add(unitNoHash);
            }

            Log.d("KeyCollectionBookFragment", "unit list: " + unitOptions);

            List<String> uniNoSpinnerList = new ArrayList<String>();
            HashMap<String, String> unitNumHash = new HashMap<String, String>();
            uniNoSpinnerList.add(getResources().getString(R.string.txt_unit_no));

            for (int t=0; t < unitOptions.size(); t++) {
                String tempProperId = unitOptions.get(t).get("PropertyId");
                uniNoSpinnerList.add(unitOptions.get(t).get("UnitNo") + "");
            }

            // Adapter items are the hint followed by the unit numbers, so spinner position p maps
            // to unitOptions index p - 1.
            ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, uniNoSpinnerList){
                //Hide the hint item (first item) in the drop-down
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view;

                    // Position 0 is the hint: the closed spinner still shows it, but its drop-down
                    // row becomes a zero-height, gone view so it cannot be picked.
                    if (position == 0) {
                        TextView tv = new TextView(getContext());
                        tv.setHeight(0);
                        tv.setVisibility(View.GONE);

                        view = tv;
                    }
                    else {
                        // convertView is passed as null so that a recycled zero-height hint view
                        // is never reused for a real row.
                        view = super.getDropDownView(position, null, parent);
                    }

                    parent.setVerticalScrollBarEnabled(false);
                    return view;
                }
            };

            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            unitSpinner.setAdapter(mAdapter);
            unitSpinner.setTitle(getResources().getString(R.string.txt_unit_no));
            // Preselecting position 1 picks the first unit, and the unit listener then loads its
            // residents.
            unitSpinner.setSelection(1);
        }
        else {
            showErrorDialog("unit");
        }
    }

    /**
     * Builds blockStreetList from propertyList and fills the block spinner with a hint followed by
     * the block names, preselecting the first block so that its units load.
     */
    public void loadBlockStreets() {
        //Extract blockStreet from propertyList
        for (int i = 0; i < propertyList.size(); i++) {
            HashMap<String, Object> propertyItem = propertyList.get(i);

            String id = (String) propertyItem.get("blockStreetId");
            String blockStreet = (String) propertyItem.get("name");

            //Put into hashMap
            HashMap<String, String> blockStreetHash = new HashMap<String, String>();
            blockStreetHash.put("blockStreetId", id);
            blockStreetHash.put("BlockStreet", blockStreet);

            blockStreetList.add(blockStreetHash);
        }

        for (int t=0; t < propertyList.size(); t++) {
            HashMap<String, Object> propertyItem2 = propertyList.get(t);
            String bId = (String)propertyItem2.get("blockStreetId");
        }

        List<String> blkStrtSpinnerList = new ArrayList<String>();
        blkStrtSpinnerList.add(getResources().getString(R.string.txt_street_block));

        for (int t=0; t < blockStreetList.size(); t++) {
            String tempBlkStrtId = blockStreetList.get(t).get("blockStreetId");
            blkStrtSpinnerList.add(blockStreetList.get(t).get("BlockStreet") + "");
        }

        // Uses the same hint-hiding drop-down as the unit adapter, for the same reasons.
        ArrayAdapter<String> blkStrAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, blkStrtSpinnerList) {
            //Hide the hint item (first item) in the drop-down
            @Override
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

        blkStrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        blockStreetSpinner.setAdapter(blkStrAdapter);
        blockStreetSpinner.setTitle(getResources().getString(R.string.txt_street_block));
        blockStreetSpinner.setSelection(1);
    }

    /**
     * Wires the back button, both spinners, the date field and submit; the spinner handlers chain
     * block to units to residents.
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen slot is cleared before leaving, so a later visit does not start with
                // it.
                selectedSlotId = null;
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        blockStreetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the hint and is ignored; otherwise position 3, for example,
                // selects blockStreetList index 2.
                if (position > 0) {

                    // Units, the unit adapter and residents are cleared first, so options from the
                    // previous block are not added to.
                    unitOptions.clear();
                    unitSpinner.setAdapter(null);
                    residentOptions.clear();

                    int tempId = position-1;
                    blockStreet = blockStreetList.get(tempId).get("BlockStreet");

                    loadUnits(blockStreet);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    // Residents are cleared and residentsList reset so that loadResidents starts
                    // from this unit alone.
                    residentOptions.clear();
                    int tempId = position-1;
                    propertyId = unitOptions.get(tempId).get("PropertyId");

                    residentsList = new ArrayList<HashMap<String, Object>>();
                    loadResidents(propertyId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // On a picked date, stores it in calendar, removes the old slot buttons and the chosen
        // slot, then shows the date and reloads slots.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                slotRadioGroup.removeAllViews();
                selectedSlotId = null;

                refreshDate();
            }

        };

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first picker opens on the bundle date; initMonth is one-based and the
                // picker zero-based, so month 7 opens as picker month 6. Later pickers open on
                // calendar's value.
                if (bundleDate != null && firstDatePick) {
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), date, initYear, initMonth - 1, initDay);
                    // A lower bound one second before now keeps days before today from being
                    // picked.
                    dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    dialog.show();
                    firstDatePick = false;
                }
                else {
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    dialog.show();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An item still showing a hint text means nothing was chosen; the check also needs
                // a slot, a resident, a property and an owner name other than "-".
                String hintBlockStreet = blockStreetSpinner.getSelectedItem().toString();
                String hintUnitNo = unitSpinner.getSelectedItem().toString();

                if (hintBlockStreet.equalsIgnoreCase(getActivity().getResources().getString(R.string.txt_street_block))
                        || hintUnitNo.equalsIgnoreCase(getActivity().getResources().getString(R.string.txt_unit_no))
                        || selectedSlotId == null
                        || residentId == null || propertyId == null || ownerNameView.getText().equals("-"))

                {
                    Toast.makeText(getActivity(), "Please select required fill before proceeding", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Preventing multiple clicks, using threshold of 1 second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    submitBooking();
                }
            }
        });
    }

    /**
     * Shows calendar's date in the field with an upper-case month, then clears slotList and
     * requests that day's slots; the request gets the formatter's own output, with the month left
     * in title case.
     */
    private void refreshDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

        String currDate = formatter.format(calendar.getTime());
        currDate = currDate.substring(0, 3) + currDate.substring(3, 6).toUpperCase() + currDate.substring(6, currDate.length());

        dateEdit.setText(currDate);

        slotList.clear();
        loadSlots(formatter.format(calendar.getTime()));
    }

    // ---------------- Async Task Area ----------------
    public class GetKeyCollectionSlotTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String date;

        GetKeyCollectionSlotTask(String action, String token, String date) {
            this.action = action;
            this.token = token;
            this.date = date;
        }

        /**
         * Shows the shared progress dialog, which onPostExecute or the connectivity branches
         * close.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /**
         * Runs off the main thread: posts sAction, sToken and sDate, stores the reply in
         * responseMap and its success flag in requestSucceeded, and on success appends each slot
         * of the reply to slotList.
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sDate", date);

            responseMap = webService.sendRequest(request);

            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("KeyCollectionBookFragment", responseMap.get("error").toString());

            if (requestSucceeded) {

                try {
                    if (action.equals(getSlotAction)) {
                        // Get the keyCollection slot
                        String scheduleId ="", scheduleName = "", startDate = "", endDate = "";
                        scheduleJson = new JSONObject(responseMap.get("data").toString());
                        scheduleId = scheduleJson.getString("scheduleId");
                        scheduleName = scheduleJson.getString("scheduleName");
                        startDate = scheduleJson.getString("startDate");
                        endDate = scheduleJson.getString("endDate");
                        // SLOT is read as text and then parsed a second time as a JSON array of
                        // slot objects.
                        String str = scheduleJson.getString("SLOT");

                        JSONArray ja = new JSONArray(str);

                        for (int i=0; i<ja.length(); i++) {
                            JSONObject slot = ja.getJSONObject(i);

                            String id = slot.getString("id");
                            String startTime = slot.getString("startTime");
                            String endTime = slot.getString("endTime");
                            String availableSlot = slot.getString("availableSlot");

                            HashMap<String, Object> slotMap = new HashMap<>();
                            slotMap.put("id", id);
                            slotMap.put("startTime", startTime);
                            slotMap.put("endTime", endTime);
                            slotMap.put("availableSlot", availableSlot);

                            slotList.add(slotMap);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("KeyCollectionBookFragment", "Fail to catch json data. ");
                }
            }
            else {
                Log.e("KeyCollectionBookFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the main thread and touches views only while the fragment is still attached.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();

                if (requestSucceeded) {
                    try {
                        if (getActivity() != null) {
                            // A successful reply with slots shows the slot area and the submit
                            // button; a successful reply with none leaves the views as they were.
                            if (slotList != null && slotList.size() > 0) {

                                availableSlotView.setVisibility(View.VISIBLE);
                                noSlotsLayout.setVisibility(View.GONE);
                                dynamicCheckboxLayout.setVisibility(View.VISIBLE);
                                populateSlotRadios();

                                submitButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e("KeyCollectionBookFragment", "onPostExecute:  Error:" + e.getMessage());
                    }
                }
                else {
                    // Only the three no-slot errors switch to the no-slots layout and hide submit;
                    // any other error leaves the screen unchanged.
                    String error = responseMap.get("error").toString();
                    if (error.equalsIgnoreCase("NO_SLOT_AVAILABLE")
                            || error.equalsIgnoreCase("NO_SCHEDULE_AVAILABLE")
                            || error.equals("CLOSED_TODAY"))
                    {
                        availableSlotView.setVisibility(View.GONE);
                        dynamicCheckboxLayout.setVisibility(View.GONE);
                        noSlotsLayout.setVisibility(View.VISIBLE);

                        submitButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Posts one walk-in booking with the values captured when it was built, so later changes to
     * the fragment's fields do not alter a request already in flight.
     */
    public class BookWalkInAppointmentTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String residentId;
        private final String propertyId;
        private final String date;
        private final String slotId;

        BookWalkInAppointmentTask(String action, String token, String residentId, String propertyId, String date, String slotId) {
            this.action = action;
            this.token = token;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.date = date;
            this.slotId = slotId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        /**
         * Sends the action, token, resident, property, date and slot values, then records the
         * reply and its success flag for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iResidentId", residentId);
            request.put("iPropertyId", propertyId);
            request.put("sDate", date);
            request.put("iSlotId", slotId);

            responseMap = webService.sendRequest(request);

            String responseSuccess = responseMap.get("success").toString();
            requestSucceeded = Boolean.parseBoolean(responseSuccess);

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (requestSucceeded) {
                if (action.equals(getSlotAction)) {

                }
            }
            else {
                Log.e("KeyCollectionBookFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();

                if (requestSucceeded) {
                    try {
                        if (getActivity() != null) {
                            // Html.fromHtml turns the bold success title and body into styled
                            // text, and String.valueOf keeps its characters for the dialog
                            // message.
                            String msg = String.valueOf(Html
                                            .fromHtml("<b>" + getResources().getString(R.string.success) + "</b><br/>" +
                                                    getResources().getString(R.string.txt_kc_appointment_success)
                                            ));

                            // Broadcasts a calendar refresh with show_progress false, before
                            // showing the dialog whose OK closes this screen.
                            Intent intent = new Intent("com.ixririx.pruksa.refresh_calendar");
                            intent.putExtra("show_progress", false);
                            getActivity().sendBroadcast(intent);

                            a(msg, "ALLOW");
                        }
                    }
                    catch (Exception e) {
                        Log.e("KeyCollectionBookFragment", "onPostExecute:  Error:" + e.getMessage());
                    }
                }
                else {
                    Object error = responseMap.get("error");
                    // A PENDING_BOOKING_EXIST error only shows a toast; every other error shows
                    // the denial dialog with the owner's name.
                    if (error.equals("PENDING_BOOKING_EXIST")) {
                        Toast.makeText(getActivity(), "The resident owner already have pending booking", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        showErrorDialog("deny");
                    }
                }
            }
        }
    }

}
