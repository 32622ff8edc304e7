/*
 * Edits a neighbourhood's company profile, optional management company, facility flag, contractor
 * dates, operation hours and logo, then posts them to the web service. onCreate copies session
 * values and the argument Bundle into fields, and onCreateView hands off to bindViews, which fills
 * the form, builds the spinners and per-day hour summaries, and calls bindListeners. Tapping the
 * logo leads to camera or gallery launchers. Their permission prompts, settings round trips and
 * results meet again in onActivityResult and onRequestPermissionsResult under request codes 1, 2
 * and 100 to 104. The save handler copies the form back into the fields, validates it and runs an
 * AsyncTask that uploads everything, rewrites the session and shows a dialog that reopens the
 * information screen. timeZoneValues must stay index-aligned with the time-zone spinner, because
 * the save handler reads it by the selected position.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.activity.OperationHourEditActivity;
import com.ixririx.pruksa.bean.CompanyTimeZone;
import com.ixririx.pruksa.bean.Country;
import com.ixririx.pruksa.bean.OperationHour;
import com.ixririx.pruksa.fragment.NeighbourhoodInformationFragmentNew;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.helper.DatabaseHandler;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadImageTask;
import com.ixririx.pruksa.utils.ExifUtils;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EditNeighbourhoodFragment extends Fragment {
    /**
     * Sent as the sAction parameter of the update request; the save handler passes it to the task
     * constructor.
     */
    private String actionName = "updtNeighbourhoodInfo";
    //sToken
    private String token = "";
    /**
     * Session values read in onCreate. onPostExecute writes them back unchanged, together with the
     * edited company name and the new logo path, when it rebuilds the login session.
     */
    private String userId = "";
    private String username = "";
    private String companyId = "";
    private String userType = "";
    private String cloudCompanyId = "";
    private String condoId = "";
    private String companyType = "";
    private String userPhoto = "";
    private String userAccountsInfo = "";
    private String userAccountCount = "";
    private String unitNo = "";
    private String unitId = "";
    private String profileId = "";
    private String userGender = "";
    private String userIdLicense = "";
    /**
     * Held by the fragment rather than by the task, so every save writes its keys into this same
     * object before it is sent.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * These company fields start as "" so that a key missing from the argument Bundle leaves an
     * empty string. The isEmpty, equals and contains calls in bindViews and the spinner setup
     * depend on that.
     */
    private String companyName = "";
    private String companyWebsite = "";
    private String companyTelephone = "";
    private String companyAddress = "";
    private String companyEmail = "";
    private String companyCity = "";
    private String companyPostcode = "";
    private String companyState = "";
    private String companyCountry = "";
    private String propertyType = "";
    private String companyLogo = "";
    private String timeZone = "";
    private String companyFacebook = "";
    private String totalUnit = "";
    private String hasFacility = "";
    private String hasManagement = "";
    private String contractor = "";
    private String contractorExpiry = "";
    private String cpcDate = "";
    private String dlpDate = "";
    /**
     * Fourteen-digit timestamp, from year down to second, that names the camera output file
     * img_<timestamp>.jpg. onActivityResult rebuilds the same name to find the photo, so the value
     * must not change between launching the camera and handling its result.
     */
    private String photoTimestamp = "";
    /**
     * Path of the newly chosen logo file, which is sent as photo1. doInBackground replaces it with
     * the server's neighbourhoodLogo value on success, and onPostExecute swaps in companyLogo when
     * photoChanged is still false.
     */
    private String photoPath = "";
    private boolean photoChanged = false;
    /**
     * Management fields have no initial value, so the argument Bundle is expected to carry each of
     * their keys. bindViews calls contains on managementTelephone, and the management spinner
     * setup calls isEmpty on managementCountry.
     */
    private String managementName;
    private String managementRegNo;
    private String managementTelephone;
    private String managementEmail;
    private String managementAddress;
    private String managementArea;
    private String managementPostcode;
    private String managementState;
    private String managementCountry;
    /**
     * Strings returned by OperationHourEditActivity under request code 104 and sent as
     * arrOperationHour and arrDeleteOperationHourId. They stay null until that activity returns
     * with RESULT_OK.
     */
    private String operationHourArray;
    private String deletedOperationHourArray;
    /**
     * operationHourList arrives in the arguments and is the list the editor activity is opened
     * with. displayHourList is the editor's returned list and only drives the summary views.
     */
    private ArrayList<OperationHour> operationHourList;
    private ArrayList<OperationHour> displayHourList;
    private TextInputEditText dlpDateEdit;
    private TextInputEditText cpcDateEdit;
    private TextInputEditText contractorExpiryEdit;
    private TextInputEditText contractorEdit;
    private CountryCodePicker managementCountryCodePicker;
    private CountryCodePicker companyCountryCodePicker;
    private LinearLayout operationHourTextLayout;
    private LinearLayout operationHoursLayout;
    private LinearLayout mainLayout;
    private AlertDialog actionDialog;
    private LinearLayout managementInfoLayout;
    private Switch facilitySwitch;
    private Switch managementSwitch;
    private LinearLayout scrollChildLayout;
    private ImageView addOperationHourButton;
    private ImageView logoImageView;
    private CircleImageView logoCircleImage;
    private TextInputEditText managementAddressEdit;
    private TextInputEditText managementAreaEdit;
    private TextInputEditText managementPostcodeEdit;
    private TextInputEditText managementStateEdit;
    private SearchableSpinner managementCountrySpinner;
    private ImageView backButton;
    private Button saveButton;
    private TextInputEditText managementNameEdit;
    private TextInputEditText managementTelephoneEdit;
    private TextInputEditText managementRegNoEdit;
    private TextInputEditText managementEmailEdit;
    private TextInputEditText companyNameEdit;
    private TextInputEditText companyWebsiteEdit;
    private TextInputEditText companyTelephoneEdit;
    private TextInputEditText companyAddressEdit;
    private TextInputEditText companyEmailEdit;
    private TextInputEditText companyCityEdit;
    private TextInputEditText companyPostcodeEdit;
    private TextInputEditText companyStateEdit;
    private SearchableSpinner companyCountrySpinner;
    private SearchableSpinner companyTimezoneSpinner;
    private TextInputEditText companyUnitNoEdit;
    private TextInputEditText companyFacebookEdit;
    private SessionManager sessionManager;
    private ImageLoader appHelper = ImageLoader.getInstance();
    private SharedPreferences permissionPrefs;
    /**
     * Set when the camera permission dialog sends the user to the app settings screen. onResume
     * starts the camera if it is still set and the camera permission is now granted, and
     * onActivityResult clears it for request code 101.
     */
    private boolean permissionSettingsPending = false;
    private boolean firstManagementToggle = true;
    /**
     * Index 0 is the camera permission and index 1 the storage permission. The launchers, the
     * result handlers and the permissionPrefs keys all address them by these positions.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Time-zone values parallel to the time-zone spinner's labels: entry n is the value for option
     * n. The save handler sends timeZoneValues.get(selectedPosition) as sTimeZone.
     */
    List<String> timeZoneValues = new ArrayList<>();
    /**
     * Written by doInBackground on the worker thread from the web service response; responseData
     * holds the parsed data object when success is true.
     */
    HashMap<String, Object> responseMap;
    Boolean responseSuccess;
    JSONObject responseData;

    public EditNeighbourhoodFragment() {
        // Required empty public constructor.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records, per permission name, whether that permission has been requested before.
        // launchCamera and launchGallery use it to tell a first request from one the system will
        // no longer prompt for, because shouldShowRequestPermissionRationale returns false in both
        // cases.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // Retrieve Session data
        HashMap<String, String> user = sessionManager.getUserDetails();

        // Set data from Session
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userIdLicense = user.get("userIdLicense");
        cloudCompanyId = user.get("cloudcompanyid");
        condoId = user.get("condoid");
        username = user.get("username");
        userGender = user.get("usergender");
        companyType = user.get("companytype");
        userPhoto = user.get("userphoto");
        userAccountsInfo = user.get("useraccountsinfo");
        userAccountCount = user.get("useraccountcount");
        unitNo = user.get("unitno");
        unitId = user.get("unitid");
        profileId = user.get("profileid");

        // getArguments is assumed to be non-null: the caller must set arguments before this
        // fragment is created, or the getString calls below throw.
        final Bundle bundle = getArguments();

        // Each lookup falls back to the field's own initial value when the key is absent.
        companyName = bundle.getString("CompanyName", companyName);
        companyWebsite = bundle.getString("CompanyWebsite", companyWebsite);
        companyTelephone = bundle.getString("CompanyTelephone", companyTelephone);
        companyAddress = bundle.getString("CompanyAddress", companyAddress);
        companyEmail = bundle.getString("CompanyEmail", companyEmail);
        companyCity = bundle.getString("CompanyCity", companyCity);
        companyState = bundle.getString("CompanyState", companyState);
        companyPostcode = bundle.getString("CompanyPostcode", companyPostcode);
        companyCountry = bundle.getString("CompanyCountry", companyCountry);
        propertyType = bundle.getString("CompanyPropertyType", propertyType);
        companyLogo = bundle.getString("CompanyLogo", companyLogo);
        companyFacebook = bundle.getString("CompanyFacebook", companyFacebook);
        totalUnit = bundle.getString("CompanyTotalUnit", totalUnit);
        // CompanyArea is read after CompanyCity into the same field. When both keys are present,
        // the CompanyArea value is the one shown in the city box and sent as sCompanyArea.
        companyCity = bundle.getString("CompanyArea", companyCity);
        timeZone = bundle.getString("timeZone", timeZone);
        managementName = bundle.getString("ManagementName", managementName);
        managementEmail = bundle.getString("ManagementEmail", managementEmail);
        managementTelephone = bundle.getString("ManagementTelephone", managementTelephone);
        managementRegNo = bundle.getString("ManagementRegNo", managementRegNo);
        managementAddress = bundle.getString("ManagementAddress", managementAddress);
        managementArea = bundle.getString("ManagementArea", managementArea);
        managementPostcode = bundle.getString("ManagementPostcode", managementPostcode);
        managementState = bundle.getString("ManagementState", managementState);
        managementCountry = bundle.getString("ManagementCountry", managementCountry);
        // Both flags are compared case-insensitively with "Y" at the end of bindViews to set the
        // two switches.
        hasManagement = bundle.getString("hasManagement", hasManagement);
        hasFacility = bundle.getString("hasFacility", hasFacility);
        contractor = bundle.getString("Contractor", contractor);
        contractorExpiry = bundle.getString("ContractorExpiry", contractorExpiry);
        cpcDate = bundle.getString("cpcDate", cpcDate);
        dlpDate = bundle.getString("dlpDate", dlpDate);

        // Null when the key is absent. bindViews calls size on this list, and the add-hours button
        // passes it to the editor activity.
        operationHourList = bundle.getParcelableArrayList("operationHourList");

        Log.d("EditNeighbourhoodFragment", "bundle: " + bundle);

    }

    /**
     * Builds the company country list in this order: a "select country" placeholder at position 0,
     * the stored country at position 1 when it is set and not the literal text "null", then every
     * country name from the local database. Selecting position 1 shows the stored country, which
     * therefore also appears a second time at its place in the database order. An unset country
     * leaves the placeholder selected, and the save handler turns that into "Malaysia".
     */
    public void setupCompanyCountrySpinner() {
        //Spinner Drop down elements
        DatabaseHandler db = new DatabaseHandler(getActivity());

        List<Country> countryOption = db.getAllCountries();

        List<String> countryOptions = new ArrayList<>();

        countryOptions.add(getResources().getString(R.string.txt_select_country));

        if (!companyCountry.isEmpty() && !companyCountry.equalsIgnoreCase("null")) {
            countryOptions.add(companyCountry);
        }

        for (Country country : countryOption) {
            final String code = country.getCode();
            String value = country.getName();

            // Both branches add the name, so countries with a blank code are listed too.
            if (!code.trim().equals("")) {
                countryOptions.add(value);
            } else {
                countryOptions.add(value);
            }
        }

        // Applies the common font size to the closed spinner's displayed item on each selection;
        // getChildAt(0) is the view showing the current choice.
        companyCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView selectedText = (TextView) parent.getChildAt(0);
                selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Hides the placeholder at position 0 from the open drop-down by returning a zero-height,
        // GONE TextView. Passing null instead of convertView makes the base adapter inflate a
        // fresh row, so that hidden view is never reused to show a real country.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryOptions) {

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

        companyCountrySpinner.setAdapter(dataAdapter);
        companyCountrySpinner.setTitle(getResources().getString(R.string.txt_country));

        // Uses the same condition as the insert above, so position 1 is selected only when it
        // really holds the stored country.
        if (!companyCountry.isEmpty() && !companyCountry.equalsIgnoreCase("null")) {
            companyCountrySpinner.setSelection(1);
        }
    }

    /**
     * Builds the time-zone labels and the parallel timeZoneValues list from the local database.
     * When a zone is stored, its name goes first and the first loop puts its value at index 0. The
     * second loop then appends every zone whose name differs from it, ignoring case. For example,
     * stored "B" with database rows A, B and C gives labels B, A, C and values vB, vA, vC.
     */
    public void setupTimeZoneSpinner() {
        //Spinner Drop down elements
        DatabaseHandler db = new DatabaseHandler(getActivity());

        List<CompanyTimeZone> companyTimeZones = db.getAllTimeZones();

        List<String> companyTimeZoneOptions = new ArrayList<>();

        if (!timeZone.equalsIgnoreCase("")) {
            companyTimeZoneOptions.add(timeZone);
        }
        for (CompanyTimeZone companyTimeZone : companyTimeZones) {
            String value = companyTimeZone.getName();
            String companyTzValue = companyTimeZone.getValue();

            if (!timeZone.equalsIgnoreCase("")) {
                if (companyTimeZoneOptions.get(0).equalsIgnoreCase(value)) {
                    timeZoneValues.add(0, companyTzValue);
                }
            }

        }


        for (CompanyTimeZone companyTimeZone : companyTimeZones) {
            String value = companyTimeZone.getName();
            String companyTzValue = companyTimeZone.getValue();

            // Both branches do the same thing, so zones with a blank value are still listed,
            // paired with an empty value.
            if (!companyTzValue.trim().equals("")) {
                if (!timeZone.equalsIgnoreCase(value)) {
                    companyTimeZoneOptions.add(value);
                    timeZoneValues.add(companyTzValue);
                }
            } else {
                if (!timeZone.equalsIgnoreCase(value)) {
                    companyTimeZoneOptions.add(value);
                    timeZoneValues.add(companyTzValue);
                }

            }
        }

        companyTimezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView selectedText = (TextView) parent.getChildAt(0);
                selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, companyTimeZoneOptions) {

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

        // No selection is set, so the spinner opens on position 0, which is the stored zone when
        // one exists; the drop-down hides that position the same way the country spinners do.
        companyTimezoneSpinner.setAdapter(dataAdapter);
        companyTimezoneSpinner.setTitle(getResources().getString(R.string.txt_timezone));
    }

    /**
     * Built the same way as setupCompanyCountrySpinner but from managementCountry: a placeholder,
     * then the stored management country at position 1 when it is set and not "null", then all
     * database countries. Position 1 is selected when it is present.
     */
    public void setupManagementCountrySpinner() {

        //Spinner Drop down elements
        DatabaseHandler db = new DatabaseHandler(getActivity());
        final List<Country> countryOption = db.getAllCountries();
        List<String> countryOptions = new ArrayList<>();

        countryOptions.add(getResources().getString(R.string.txt_select_country));

        if (!managementCountry.isEmpty() && !managementCountry.equalsIgnoreCase("null")) {
            countryOptions.add(managementCountry);
        }

        for (Country country : countryOption) {
            final String code = country.getCode();
            String value = country.getName();

            if (!code.trim().equals("")) {
                countryOptions.add(value);
            } else {
                countryOptions.add(value);
            }
        }


        managementCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView selectedText = (TextView) parent.getChildAt(0);
                selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryOptions) {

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

        managementCountrySpinner.setAdapter(dataAdapter);
        managementCountrySpinner.setTitle(getResources().getString(R.string.txt_country));

        if (!managementCountry.isEmpty() && !managementCountry.equalsIgnoreCase("null")) {
            managementCountrySpinner.setSelection(1);
        }

    }

    /**
     * Hides the action bar for this screen, and the back button hides it again before popping.
     * Views are bound and filled before their hints are set, and all listeners are attached inside
     * bindViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_edit_neighbourhood, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Initialise all view elements
        bindViews(v);
        setHints(v);

        return v;
    }


    /**
     * Sets upper-cased hint labels from string resources on the floating-label layouts. Company
     * and management names share one string, and the management area reuses the city label. The
     * two telephone fields get no hint here.
     */
    private void setHints(View view) {

        TextInputLayout companyNameLayout = (TextInputLayout) view.findViewById(R.id.lyt_company_name);
        TextInputLayout companyUnitNoLayout = (TextInputLayout) view.findViewById(R.id.lyt_company_unit_no);
        TextInputLayout companyAddressLayout = (TextInputLayout) view.findViewById(R.id.lyt_company_address);
        TextInputLayout companyPostcodeLayout = (TextInputLayout) view.findViewById(R.id.lyt_company_postcode);
        TextInputLayout companyStateLayout = (TextInputLayout) view.findViewById(R.id.lyt_company_state);
        TextInputLayout companyCityLayout = (TextInputLayout) view.findViewById(R.id.lyt_company_city);
        TextInputLayout companyEmailLayout = (TextInputLayout) view.findViewById(R.id.lyt_company_email);
        TextInputLayout companyWebsiteLayout = (TextInputLayout) view.findViewById(R.id.lyt_company_website);
        TextInputLayout companyFacebookLayout = (TextInputLayout) view.findViewById(R.id.lyt_company_facebook);
        TextInputLayout managementNameLayout = (TextInputLayout) view.findViewById(R.id.lyt_management_name);
        TextInputLayout managementRegNoLayout = (TextInputLayout) view.findViewById(R.id.lyt_management_reg_no);
        TextInputLayout managementAddressLayout = (TextInputLayout) view.findViewById(R.id.lyt_management_address);
        TextInputLayout managementAreaLayout = (TextInputLayout) view.findViewById(R.id.lyt_management_area);
        TextInputLayout managementPostcodeLayout = (TextInputLayout) view.findViewById(R.id.lyt_management_postcode);
        TextInputLayout managementStateLayout = (TextInputLayout) view.findViewById(R.id.lyt_management_state);
        TextInputLayout managementEmailLayout = (TextInputLayout) view.findViewById(R.id.lyt_management_email);
        TextInputLayout contractorLayout = (TextInputLayout) view.findViewById(R.id.lyt_contractor);
        TextInputLayout contractorExpiryLayout = (TextInputLayout) view.findViewById(R.id.lyt_contractor_expiry);
        TextInputLayout cpcDateLayout = (TextInputLayout) view.findViewById(R.id.lyt_cpc_date);
        TextInputLayout dlpDateLayout = (TextInputLayout) view.findViewById(R.id.lyt_dlp_date);


        companyNameLayout.setHint(getResources().getString(R.string.txt_name).toUpperCase());
        companyUnitNoLayout.setHint(getResources().getString(R.string.txt_no_of_unit).toUpperCase());
        companyAddressLayout.setHint(getResources().getString(R.string.txt_address).toUpperCase());
        companyPostcodeLayout.setHint(getResources().getString(R.string.txt_postcode).toUpperCase());
        companyCityLayout.setHint(getResources().getString(R.string.txt_city).toUpperCase());
        companyStateLayout.setHint(getResources().getString(R.string.txt_state).toUpperCase());
        companyEmailLayout.setHint(getResources().getString(R.string.txt_email).toUpperCase());
        companyWebsiteLayout.setHint(getResources().getString(R.string.txt_website).toUpperCase());
        companyFacebookLayout.setHint(getResources().getString(R.string.facebook).toUpperCase());
        managementNameLayout.setHint(getResources().getString(R.string.txt_name).toUpperCase());
        managementRegNoLayout.setHint(getResources().getString(R.string.txt_registration_no).toUpperCase());
        managementAreaLayout.setHint(getResources().getString(R.string.txt_city).toUpperCase());
        managementPostcodeLayout.setHint(getResources().getString(R.string.txt_postcode).toUpperCase());
        managementStateLayout.setHint(getResources().getString(R.string.txt_state).toUpperCase());
        managementEmailLayout.setHint(getResources().getString(R.string.txt_email).toUpperCase());
        managementAddressLayout.setHint(getResources().getString(R.string.txt_address).toUpperCase());
        contractorLayout.setHint(getResources().getString(R.string.txt_contractor).toUpperCase());
        contractorExpiryLayout.setHint(getResources().getString(R.string.txt_contractor_expiry).toUpperCase());
        cpcDateLayout.setHint(getResources().getString(R.string.txt_cpc_date).toUpperCase());
        dlpDateLayout.setHint(getResources().getString(R.string.txt_dlp_date).toUpperCase());
    }

    /**
     * Finds every view, draws the operation-hour summaries, loads the logo, fills the form from
     * the fields, builds the three spinners, attaches listeners and finally sets the switches.
     * Listeners are attached before setChecked so that turning the management switch on runs its
     * listener and shows the management and operation-hour sections. setChecked only calls the
     * listener when the state actually changes.
     */
    public void bindViews(View v) {

        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        scrollChildLayout = (LinearLayout) v.findViewById(R.id.ll_scroll_view_child);
        mainLayout = (LinearLayout) v.findViewById(R.id.mainll);
        companyNameEdit = (TextInputEditText) v.findViewById(R.id.edt_company_name);
        companyWebsiteEdit = (TextInputEditText) v.findViewById(R.id.edt_company_website);
        companyTelephoneEdit = (TextInputEditText) v.findViewById(R.id.edt_company_telephone);
        companyAddressEdit = (TextInputEditText) v.findViewById(R.id.edt_company_address);
        companyEmailEdit = (TextInputEditText) v.findViewById(R.id.edt_company_email);
        companyCityEdit = (TextInputEditText) v.findViewById(R.id.edt_company_city);
        companyPostcodeEdit = (TextInputEditText) v.findViewById(R.id.edt_company_postcode);
        companyStateEdit = (TextInputEditText) v.findViewById(R.id.edt_company_state);
        companyUnitNoEdit = (TextInputEditText) v.findViewById(R.id.edt_company_unit_no);
        companyFacebookEdit = (TextInputEditText) v.findViewById(R.id.edt_company_facebook);
        companyCountrySpinner = (SearchableSpinner) v.findViewById(R.id.spin_company_country);
        companyTimezoneSpinner = (SearchableSpinner) v.findViewById(R.id.spin_company_timezone);
        logoImageView = (ImageView) v.findViewById(R.id.img_logo);
        logoCircleImage = (CircleImageView) v.findViewById(R.id.img_set_logo);
        saveButton = (Button) v.findViewById(R.id.btn_save);
        facilitySwitch = (Switch) v.findViewById(R.id.facility_switch);
        managementSwitch = (Switch) v.findViewById(R.id.management_switch);
        managementInfoLayout = (LinearLayout) v.findViewById(R.id.linear_management_info);
        operationHoursLayout = (LinearLayout) v.findViewById(R.id.linear_operation_hours);
        operationHourTextLayout = (LinearLayout) v.findViewById(R.id.linear_txt_operation_hour);
        addOperationHourButton = (ImageView) v.findViewById(R.id.add_operation_hour_button);
        companyCountryCodePicker = (CountryCodePicker)v.findViewById(R.id.ccp_company);
        managementCountryCodePicker = (CountryCodePicker)v.findViewById(R.id.ccp_management);
        contractorEdit = (TextInputEditText)v.findViewById(R.id.edt_contractor);
        contractorExpiryEdit = (TextInputEditText)v.findViewById(R.id.edt_contractor_expiry);
        cpcDateEdit  = (TextInputEditText)v.findViewById(R.id.edt_cpc_date);
        dlpDateEdit  = (TextInputEditText)v.findViewById(R.id.edt_dlp_date);

        // Show the operation hours passed in, one line per day of week
        if (operationHourList.size() > 0) {


            // Walks days 1 to 7 and gathers every slot for each day, in list order, into one line
            // of the form "<day name>, <start> - <end>; <start> - <end>". Days without slots get
            // no view.
            for (int i = 1; i < 8; i++) {
                String timeSlotOutputText = "";
                boolean firstTimeSlot = false;
                for (int j = 0; j < operationHourList.size(); j++) {

                    if (operationHourList.get(j).getDayOfWeek() == i) {
                        if (!firstTimeSlot) {
                            String dayOfWeekString = operationHourList.get(j).getDayName();
                            String startTimeEndTime = operationHourList.get(j).getStartTime() + " - " + operationHourList.get(j).getEndTime();
                            timeSlotOutputText = dayOfWeekString + ", " + startTimeEndTime;
                            Log.d("time1", startTimeEndTime);
                            firstTimeSlot = true;
                        } else {
                            String startTimeEndTime = operationHourList.get(j).getStartTime() + " - " + operationHourList.get(j).getEndTime();
                            timeSlotOutputText += "; " + startTimeEndTime;
                        }
                    }
                }

                if (!timeSlotOutputText.isEmpty()) {
                    TextView operationHourTextView = new TextView(getContext());
                    operationHourTextView.setText(timeSlotOutputText);
                    operationHourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
                    operationHourTextView.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
                    operationHoursLayout.addView(operationHourTextView);
                }
            }
        }

        // Both hour sections start hidden; the management switch listener shows them when the
        // switch is turned on.
        operationHourTextLayout.setVisibility(View.GONE);
        operationHoursLayout.setVisibility(View.GONE);

        //Set logo image
        if (!companyLogo.equals("")) {
            // A stored logo URL is loaded twice. DownloadImageTask fills the square view, and the
            // image loader fills the circular one with memory and disk caching and with EXIF
            // orientation applied.
            new DownloadImageTask(logoImageView).execute(companyLogo);
            DisplayImageOptions.Builder dOptions = new DisplayImageOptions.Builder();
            dOptions.cacheInMemory(true);
            dOptions.cacheOnDisk(true);
            dOptions.considerExifParams(true);
            DisplayImageOptions displayOptions = dOptions.build();
            appHelper.displayImage(companyLogo, logoCircleImage, displayOptions);
        } else {
            // Because the second check carries the else, LANDED ends with the landed icon, and
            // every other property type, HIGHRISE included, ends with the highrise icon.
            if (propertyType.equals("HIGHRISE")) {
                logoImageView.setImageResource(R.drawable.icn_neighbourhood_highrise);
                logoCircleImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
            }

            if (propertyType.equals("LANDED")) {
                logoImageView.setImageResource(R.drawable.icn_neighbourhood_landed);
                logoCircleImage.setImageResource(R.drawable.icn_neighbourhood_landed);
            } else {
                logoImageView.setImageResource(R.drawable.icn_neighbourhood_highrise);
                logoCircleImage.setImageResource(R.drawable.icn_neighbourhood_highrise);
            }

        }


        managementNameEdit = (TextInputEditText) v.findViewById(R.id.edt_management_name);
        managementTelephoneEdit = (TextInputEditText) v.findViewById(R.id.edt_management_telephone);
        managementRegNoEdit = (TextInputEditText) v.findViewById(R.id.edt_management_reg_no);
        managementEmailEdit = (TextInputEditText) v.findViewById(R.id.edt_management_email);
        managementAddressEdit = (TextInputEditText) v.findViewById(R.id.edt_management_address);
        managementAreaEdit = (TextInputEditText) v.findViewById(R.id.edt_management_area);
        managementPostcodeEdit = (TextInputEditText) v.findViewById(R.id.edt_management_postcode);
        managementStateEdit = (TextInputEditText) v.findViewById(R.id.edt_management_state);
        managementCountrySpinner = (SearchableSpinner) v.findViewById(R.id.spin_management_country);

        companyNameEdit.setText(companyName);
        companyUnitNoEdit.setText(totalUnit);
        companyWebsiteEdit.setText(companyWebsite);
        // A stored number containing "+" registers the edit text with the country picker and hands
        // the whole number to setFullNumber. Any other number is shown as typed, and the picker
        // keeps its own default. On save the picker's code is prefixed to whatever the field then
        // holds.
        if (companyTelephone.contains("+")) {
            companyCountryCodePicker.registerPhoneNumberEditText(companyTelephoneEdit);
            companyTelephoneEdit.setText(companyTelephone);
            companyCountryCodePicker.setFullNumber(companyTelephoneEdit.getText().toString());
        } else {
            companyTelephoneEdit.setText(companyTelephone);
        }
        companyAddressEdit.setText(companyAddress);
        companyEmailEdit.setText(companyEmail);
        companyCityEdit.setText(companyCity);
        companyPostcodeEdit.setText(companyPostcode);
        companyStateEdit.setText(companyState);
        companyFacebookEdit.setText(companyFacebook);
        contractorEdit.setText(contractor);
        contractorExpiryEdit.setText(contractorExpiry);
        setupCompanyCountrySpinner();
        setupTimeZoneSpinner();
        managementNameEdit.setText(managementName);
        managementRegNoEdit.setText(managementRegNo);
        managementAddressEdit.setText(managementAddress);
        managementAreaEdit.setText(managementArea);
        managementPostcodeEdit.setText(managementPostcode);
        managementStateEdit.setText(managementState);
        cpcDateEdit.setText(cpcDate);
        dlpDateEdit.setText(dlpDate);

        if (managementTelephone.contains("+")) {
            managementCountryCodePicker.registerPhoneNumberEditText(managementTelephoneEdit);
            managementTelephoneEdit.setText(managementTelephone);
            managementCountryCodePicker.setFullNumber(managementTelephoneEdit.getText().toString());
        } else {
            managementTelephoneEdit.setText(managementTelephone);
        }

        managementEmailEdit.setText(managementEmail);
        setupManagementCountrySpinner();

        bindListeners();

        // Any case of "Y" turns the switch on; every other value, including "", leaves it off.
        if (hasManagement.equalsIgnoreCase("Y")) {
            managementSwitch.setChecked(true);
        } else {
            managementSwitch.setChecked(false);
        }

        if (hasFacility.equalsIgnoreCase("Y")) {
            facilitySwitch.setChecked(true);
        } else {
            facilitySwitch.setChecked(false);
        }

    }

    /**
     * Hides the soft keyboard using the window token of the given view. Any view in this
     * fragment's window works, which is why the layout and switch listeners pass themselves.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    // Opens the camera (1) or the gallery (2) without checking permissions first
    private void startImageRequest(int requestCode) {
        // Called from the settings return, from onResume and from the permission result handler,
        // each after a grant check. For code 1 the camera writes to a timestamped file in the
        // external storage root through the FileProvider URI, and onActivityResult looks that file
        // up by the same name. Any code other than 1 or 2 returns before popupShownFlag is set.
        if (requestCode == 1) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Calendar.getInstance().getTimeInMillis());
            File photo = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", photo));
            startActivityForResult(intent, 1);
            CommonUtilities.keypadVisibleFlag = true;
        } else if (requestCode == 2) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
        } else {
            return;
        }
        CommonUtilities.popupShownFlag = true;
    }

    /**
     * Opens the camera when both permissions are granted. Otherwise it takes one of three paths: a
     * rationale dialog when the system still offers one for either permission; a settings dialog
     * when permissionPrefs shows the camera entry was asked before and no rationale is offered;
     * or, on the first attempt, a plain request under code 100. Every path that is not granted
     * then marks the camera entry as asked.
     */
    public void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(Calendar.getInstance().getTimeInMillis());
        File photo = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        // The file name is prepared before the permission check, so photoTimestamp is renewed on
        // every call even when the camera is not started here. startImageRequest sets a fresh one
        // of its own before launching.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", photo));

        if ((android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0])) == PackageManager.PERMISSION_GRANTED &&
                (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1])) == PackageManager.PERMISSION_GRANTED) {

            startActivityForResult(intent, 1);

            CommonUtilities.keypadVisibleFlag = true;
            CommonUtilities.popupShownFlag = true;
        } else {

            if ((android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])))) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tvTitle = new TextView(getActivity());
                tvTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tvTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setTextSize(18);
                tvTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tvTitle);
                final String message;
                // Chooses one of three texts according to which rationale flag is false; the final
                // branch covers the case where both permissions still show a rationale. The chosen
                // message also feeds the DENY toast.
                if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                    message = "You denied storage access";
                } else if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>"));
                    message = "You denied camera access";
                } else {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/><b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                    message = "You denied camera and storage access";
                }
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // ALLOW re-requests both permissions under code 100, and that code's
                        // result handler starts the camera once every result is granted.
                        requestPermissions(permissions, 100);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                    }
                });
                builder.show();
            } else {
                // With no rationale on offer, a camera entry already marked in permissionPrefs
                // means an earlier request was refused in a way the system no longer prompts for,
                // so only the app settings screen can grant it. An unmarked entry means this is
                // the first request.
                if (permissionPrefs.getBoolean(permissions[0], false)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView tvTitle = new TextView(getActivity());
                    tvTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    tvTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    tvTitle.setTypeface(null, Typeface.BOLD);
                    tvTitle.setTextSize(18);
                    tvTitle.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(tvTitle);
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/><b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Lets onResume start the camera when the user comes back from
                            // settings with the camera permission granted.
                            permissionSettingsPending = true;

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(),null);
                            intent.setData(uri);
                            // Returns under 101, which onActivityResult handles only when the
                            // result code is not RESULT_OK.
                            startActivityForResult(intent,101);

                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();


                        }
                    });
                    builder.show();

                } else {
                    requestPermissions(permissions, 100);
                }
            }
            // Runs after whichever dialog or request was started, so the next call that finds no
            // rationale goes to the settings dialog rather than to a plain request.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Storage-only counterpart of launchCamera: it opens the picker under code 2 when storage is
     * granted. Otherwise it shows a rationale dialog, a settings dialog keyed on the storage entry
     * in permissionPrefs, or a first request under code 102. There is no pending flag here; the
     * return from settings is handled only through onActivityResult with code 103.
     */
    public void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1])) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(intent, 2);
            CommonUtilities.popupShownFlag = true;
        } else {
            if ((android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tvTitle = new TextView(getActivity());
                tvTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tvTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setTextSize(18);
                tvTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tvTitle);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                102);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();

            } else {
                if (permissionPrefs.getBoolean(permissions[1], false)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView tvTitle = new TextView(getActivity());
                    tvTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    tvTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    tvTitle.setTypeface(null, Typeface.BOLD);
                    tvTitle.setTextSize(18);
                    tvTitle.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(tvTitle);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(),null);
                            intent.setData(uri);
                            startActivityForResult(intent,103);

                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();

                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            102);
                }
            }

            // Marks the storage entry as asked after any call that was not granted, so the next
            // call without a rationale offers the settings screen.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[1], true);
            editor.commit();
        }
    }

    /**
     * Used by the success dialog before it adds the information screen, so that screen's entry is
     * the only one left on the back stack afterwards. An empty back stack is left as it is.
     */
    private void popBackStack() {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // now pop all back stack
        int count = fragmentManager.getBackStackEntryCount();

        if (count > 0) {

            // 1: pop inclusive of the first entry
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }
    }

    /**
     * The tapped option is identified by comparing its text with the same string resources, so the
     * three labels must stay distinct. Cancel only dismisses the dialog, and the other two go
     * through the permission-checking launchers.
     */
    private void showPhotoOptions() {

        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    launchCamera();
                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    launchGallery();
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();

    }

    /**
     * Results from the camera (1), the gallery (2) and the operation-hour editor (104) are
     * processed only on RESULT_OK. The settings returns 101 and 103 sit in the outer else, so they
     * run for any other result code, and each re-checks the permission before starting the camera
     * or the gallery.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Bitmap bitmapImage;
                // Searches the external storage root for img_<photoTimestamp>.jpg; if no file
                // matches, f remains the directory itself.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = f.listFiles();
                // listFiles returns null when the directory cannot be read, and the empty array
                // then makes the loop do nothing.
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("img_" + photoTimestamp + ".jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    bitmapImage = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    Bitmap rotatedBitmap = ExifUtils.rotateBitmap(f.getAbsolutePath(), bitmapImage);
                    // The preview is scaled to a fifth of each side, so a 4000 x 3000 photo shows
                    // as 800 x 600. The upload still uses the full file at photoPath.
                    Bitmap bm = Bitmap.createScaledBitmap(rotatedBitmap, (int) (rotatedBitmap.getWidth() * 0.2), (int) (rotatedBitmap.getHeight() * 0.2), true);
                    logoImageView.setImageBitmap(bm);
                    logoCircleImage.setImageBitmap(bm);
                    photoChanged = true;
                    // photoChanged and photoPath are set only after decoding and scaling succeed;
                    // an exception leaves both at their earlier values.
                    photoPath = f.getAbsolutePath();


                } catch (Exception e) {
                    e.printStackTrace();

                }

            } else if (requestCode == 2) {

                try {

                    // Get the Image from data
                    Uri selectedImage = data.getData();
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column, because the upload needs a File. The cursor is closed in finally
                    // even if reading the row throws.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = activity.getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    String imgDecodableString;
                    try {

                        // Move to first row
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        imgDecodableString = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }

                    // Set the Image in ImageView after decoding the String

                    float imageWidth = getResources().getDimension(R.dimen.imgview_img_width);
                    // Unlike the camera branch, the gallery preview is scaled to the fixed
                    // image-view dimensions from resources, without keeping the aspect ratio.
                    float imageHeight = getResources().getDimension(R.dimen.imgview_img_height);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmapImage = BitmapFactory.decodeFile(imgDecodableString, options);
                    Bitmap rotatedBitmap = ExifUtils.rotateBitmap(imgDecodableString, bitmapImage);
                    Bitmap bm = Bitmap.createScaledBitmap(rotatedBitmap, (int) imageWidth, (int) imageHeight, true);
                    photoPath = imgDecodableString;
                    photoChanged = true;
                    Log.w("EditNeighbourhoodFragment", "" + imgDecodableString);
                    logoImageView.setImageBitmap(bm);
                    logoCircleImage.setImageBitmap(bm);


                } catch (Exception e) {
                    e.printStackTrace();

                }

            } else if (requestCode == 104) {

                // The editor returns the changed and deleted hours as strings for the request,
                // plus a display list. The summary views are cleared and rebuilt from that list in
                // the same per-day format as bindViews. operationHourList itself is not replaced,
                // so reopening the editor passes the list from the arguments again.
                operationHourArray = data.getStringExtra("arrOperationHour");
                deletedOperationHourArray = data.getStringExtra("arrDeleteOperationHour");
                displayHourList = data.getParcelableArrayListExtra("operationHourListForDisplay");
                if (operationHoursLayout.getChildCount() > 0) {
                    operationHoursLayout.removeAllViews();
                }

                if (displayHourList.size() > 0) {


                    for (int i = 1; i < 8; i++) {

                        String timeSlotOutputText = "";
                        boolean firstTimeSlot = false;
                        for (int j = 0; j < displayHourList.size(); j++) {

                            if (displayHourList.get(j).getDayOfWeek() == i) {
                                if (!firstTimeSlot) {
                                    String dayOfWeekString = displayHourList.get(j).getDayName();
                                    String startTimeEndTime = displayHourList.get(j).getStartTime() + " - " + displayHourList.get(j).getEndTime();
                                    timeSlotOutputText = dayOfWeekString + ", " + startTimeEndTime;
                                    Log.d("time1activityres", startTimeEndTime);

                                    firstTimeSlot = true;
                                } else {
                                    String startTimeEndTime = displayHourList.get(j).getStartTime() + " - " + displayHourList.get(j).getEndTime();
                                    timeSlotOutputText += "; " + startTimeEndTime;

                                }
                            }
                        }

                        if (!timeSlotOutputText.isEmpty()) {
                            TextView operationHourTextView = new TextView(getContext());
                            operationHourTextView.setText(timeSlotOutputText);
                            operationHourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_font_size));
                            operationHourTextView.setTextColor(getResources().getColor(R.color.txt_subtitle_black_color));
                            operationHoursLayout.addView(operationHourTextView);
                        }
                    }
                }

                Log.d("ENF: arrOP", operationHourArray);
                Log.d("ENF : arrDeleteOP", deletedOperationHourArray);

            }

        } else if (requestCode == 101){

            // Return from the settings screen opened by launchCamera. Activity results are
            // delivered before onResume, so clearing the flag here keeps onResume from starting a
            // second capture. Only the camera permission is checked before the camera opens.
            permissionSettingsPending = false;
            if ((android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0])) == PackageManager.PERMISSION_GRANTED){

                startImageRequest(1);
            }
        }else if (requestCode == 103){
            // Return from the settings screen opened by launchGallery; the picker opens only if
            // storage access is now granted.
            if ((android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1])) == PackageManager.PERMISSION_GRANTED){
                startImageRequest(2);

            }
        }
    }

    @Override
    public void onResume() {
        // Starts the camera after a settings round trip while permissionSettingsPending is still
        // set and camera access is now granted.
        super.onResume();

        if (permissionSettingsPending && (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0])) == PackageManager.PERMISSION_GRANTED) {

            startImageRequest(1);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions parameter hides the field of the same name inside this method; only the
        // Manifest constants are used below. Code 100 is the camera flow and 102 the gallery flow.
        // After a refusal, each shows a rationale dialog when the system still offers one, and a
        // toast otherwise.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Activity activity = getActivity();

        if (requestCode == 100) {
            // Starting from grantResults.length > 0 makes an empty result, which the system
            // delivers when the request is interrupted, count as refused. A single denied entry
            // also fails it, so [GRANTED, DENIED] gives false.
            boolean isPermitted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED)
                    isPermitted = false;
            }

            // Also reached when the camera alone was re-requested from the rationale dialog below,
            // because its single result is then the only one checked.
            if (isPermitted) {
                startImageRequest(1);
            } else if ((android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tvTitle = new TextView(getActivity());
                tvTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                tvTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setTextSize(18);
                tvTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tvTitle);
                builder.setMessage("This lets you use your camera inside of i-Neighbour");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                100);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            } else if ((android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tvTitle = new TextView(getActivity());
                tvTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                tvTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setTextSize(18);
                tvTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tvTitle);
                builder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Both permissions are asked again under code 100, so a grant here
                        // leads back to the camera flow.
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(activity, "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 102) {

            // Only the first result is checked, matching the single storage permission requested
            // under 102.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImageRequest(2);
            } else if ((android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tvTitle = new TextView(getActivity());
                tvTitle.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                tvTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setTextSize(18);
                tvTitle.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tvTitle);
                builder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                102);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(activity, "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Attaches all click and toggle handlers. It is called from bindViews after the fields have
     * been filled and before the switches are set.
     */
    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                // Pops only the top entry, returning to whatever screen added this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
                hideKeyboard(v);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // Copies every value back from the form into the fragment's fields, which the task
                // constructor and onPostExecute then read. A non-empty telephone number gets the
                // picker's current code prefixed: with code "+1" and typed "5550100", the result
                // is "+15550100".
                companyEmail = companyEmailEdit.getText().toString();
                companyName = companyNameEdit.getText().toString();
                companyTelephone = companyTelephoneEdit.getText().toString();
                if (!TextUtils.isEmpty(companyTelephone)) {
                    String countryCode = companyCountryCodePicker.getSelectedCountryCodeWithPlus();
                    companyTelephone = countryCode + companyTelephone;
                }
                companyAddress = companyAddressEdit.getText().toString();
                companyCity = companyCityEdit.getText().toString();
                companyPostcode = companyPostcodeEdit.getText().toString();
                companyState = companyStateEdit.getText().toString();
                // This is the placeholder text when nothing was chosen; it is replaced further
                // down.
                companyCountry = companyCountrySpinner.getSelectedItem().toString();
                totalUnit = companyUnitNoEdit.getText().toString();
                companyWebsite = companyWebsiteEdit.getText().toString();
                companyFacebook = companyFacebookEdit.getText().toString();
                contractor = contractorEdit.getText().toString();
                contractorExpiry = contractorExpiryEdit.getText().toString();
                int selectedPosition = companyTimezoneSpinner.getSelectedItemPosition();
                // Looks up the value for the selected label through the parallel list built in
                // setupTimeZoneSpinner.
                String tiemezoneSelected = timeZoneValues.get(selectedPosition);

                managementEmail = managementEmailEdit.getText().toString();
                managementRegNo = managementRegNoEdit.getText().toString();
                managementName = managementNameEdit.getText().toString();
                cpcDate = cpcDateEdit.getText().toString();
                dlpDate = dlpDateEdit.getText().toString();
                managementTelephone = managementTelephoneEdit.getText().toString();


                if (!TextUtils.isEmpty(managementTelephone)) {
                    String countryCode = managementCountryCodePicker.getSelectedCountryCodeWithPlus();
                    managementTelephone = countryCode + managementTelephone;
                }

                managementAddress = managementAddressEdit.getText().toString();
                managementArea = managementAreaEdit.getText().toString();
                managementPostcode = managementPostcodeEdit.getText().toString();
                managementState = managementStateEdit.getText().toString();
                managementCountry = managementCountrySpinner.getSelectedItem().toString();

                // Every check runs. Each failure marks its field and overwrites focusView, so
                // focus lands on the last invalid field in check order.
                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty(companyName)) {
                    companyNameEdit.setError(getString(R.string.error_field_required));
                    focusView = companyNameEdit;
                    cancel = true;
                }

                if (!totalUnit.isEmpty()) {
                    // Removes the first run of zeros that is not at the very end, then requires
                    // digits only: "007" becomes "7", "000" becomes "0", and "12a" is rejected.
                    totalUnit = totalUnit.replaceFirst("0+(?!$)", "");

                    if (!TextUtils.isDigitsOnly(totalUnit)) {
                        companyUnitNoEdit.setError(getResources().getString(R.string.error_invalid_value));
                        focusView = companyUnitNoEdit;
                        cancel = true;

                    }
                }

                if (!companyPostcode.isEmpty()) {
                    if (!TextUtils.isDigitsOnly(companyPostcode)) {
                        companyPostcodeEdit.setError(getResources().getString(R.string.error_invalid_value));
                        focusView = companyPostcodeEdit;
                        cancel = true;
                    }
                }

                if (!companyWebsite.isEmpty()) {
                    // The normalised form replaces the typed value in the field that is sent,
                    // although the text box itself is not updated.
                    companyWebsite = normalizeWebsite(companyWebsite);
                    if (!android.util.Patterns.WEB_URL.matcher(companyWebsite).matches()) {
                        companyWebsiteEdit.setError(getResources().getString(R.string.txt_invalid_link));
                        focusView = companyWebsiteEdit;
                        cancel = true;
                    }
                }

                if (!companyFacebook.isEmpty()) {
                    companyFacebook = normalizeWebsite(companyFacebook);
                    if (!android.util.Patterns.WEB_URL.matcher(companyFacebook).matches()) {
                        companyFacebookEdit.setError(getResources().getString(R.string.txt_invalid_link));
                        focusView = companyFacebookEdit;
                        cancel = true;
                    }
                }

                // The management name is required only while the management switch is on, but the
                // management postcode check below runs either way.
                if (managementSwitch.isChecked()) {

                    if (TextUtils.isEmpty(managementName)) {
                        managementNameEdit.setError(getString(R.string.error_field_required));
                        focusView = managementNameEdit;
                        cancel = true;
                    }
                }

                if (!managementPostcode.isEmpty()) {
                    if (!TextUtils.isDigitsOnly(managementPostcode)) {
                        managementPostcodeEdit.setError(getResources().getString(R.string.error_invalid_value));
                        focusView = managementPostcodeEdit;
                        cancel = true;
                    }
                }

                // A placeholder selection defaults the country to "Malaysia"; contains also
                // catches text that embeds the placeholder string.
                if (managementCountry.equalsIgnoreCase(getResources().getString(R.string.txt_select_country))||managementCountry.contains(getResources().getString(R.string.txt_select_country))) {
                    managementCountry = "Malaysia";
                }

                if (companyCountry.equalsIgnoreCase(getResources().getString(R.string.txt_select_country))||companyCountry.contains(getResources().getString(R.string.txt_select_country))) {
                    companyCountry = "Malaysia";
                }

                // With an invalid field, only focus moves. Otherwise the request is sent only when
                // both the network and the host checks pass, and each failure shows a message
                // dialog instead.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {

                        if (CommonUtilities.isHostReachable()) {
                            //updating company info
                            new UpdtNeighbourhoodInfoTask(actionName, token, companyName, companyEmail, companyTelephone, totalUnit, companyWebsite, companyFacebook
                                    , tiemezoneSelected, hasFacility, companyAddress, companyCity, companyPostcode, companyState,
                                    companyCountry, photoPath, managementName, managementRegNo, managementTelephone, managementEmail,
                                    managementAddress, managementArea, managementPostcode, managementState, managementCountry, operationHourArray, deletedOperationHourArray, contractor, contractorExpiry,cpcDate,dlpDate).execute();
                            CommonUtilities.loggedOutFlag = false;

                        } else {
                            CommonUtilities.dismissProgressDialog();

                            String lost_host_msg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), lost_host_msg, false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String no_internet_msg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), no_internet_msg, false);
                    }
                }
            }
        });

        // Tapping the circular logo offers camera, gallery or cancel.
        logoCircleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptions();
            }
        });

        // The editor always receives operationHourList from the arguments and returns its result
        // under 104.
        addOperationHourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("operationHourList", operationHourList);
                Intent intent = new Intent(getActivity(), OperationHourEditActivity.class);

                intent.putExtras(bundle);

                startActivityForResult(intent, 104);
            }
        });

        // Shows or hides the management details and both hour sections together, and hides the
        // keyboard on every change.
        managementSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    managementInfoLayout.setVisibility(View.VISIBLE);
                    operationHourTextLayout.setVisibility(View.VISIBLE);
                    operationHoursLayout.setVisibility(View.VISIBLE);

                    if (!firstManagementToggle) {
                        managementNameEdit.requestFocus();
                        firstManagementToggle = false;
                    }
                } else {
                    managementInfoLayout.setVisibility(View.GONE);
                    operationHourTextLayout.setVisibility(View.GONE);
                    operationHoursLayout.setVisibility(View.GONE);
                }

                hideKeyboard(buttonView);

            }
        });

        // The three date fields open a picker that starts from the date in their current text.
        contractorExpiryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(contractorExpiryEdit, getResources().getString(R.string.txt_contractor_expiry));
            }
        });

        cpcDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(cpcDateEdit, getResources().getString(R.string.txt_cpc_date));
            }
        });

        dlpDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(dlpDateEdit, getResources().getString(R.string.txt_dlp_date));
            }
        });



        // The facility switch only hides the keyboard here; doInBackground reads its state
        // directly when sending.
        facilitySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        // Taps on empty parts of the form hide the keyboard.
        scrollChildLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
            }
        });

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
            }
        });


    }

    /**
     * Starts the dialog from the field's text when that text has a day, a three-letter month and a
     * four-digit year separated by single whitespace characters; otherwise it starts from today.
     * The chosen date is written back in the same shape using the default locale's short month
     * names, so it parses again only where those names are three letters that monthIndex
     * recognises.
     */
    private void showDatePicker(final TextInputEditText dateEdit, String title){
        Calendar calendar = Calendar.getInstance();
        String dateString = dateEdit.getText().toString();
        int day;
        int month;
        int year;

        if(!dateString.isEmpty() && dateString.matches("[0-9]{1,2}\\s[a-zA-Z]{3}\\s[0-9]{4}")){

            // The regex guarantees three parts, so indexes 0 to 2 exist; the colon in the split
            // pattern never matches such text.
            String dateNumbers[] = dateString.split(":|\\s");
            day = Integer.parseInt(dateNumbers[0].trim());
            // monthIndex returns the 0-based month that DatePickerDialog expects, so "Mar" gives
            // 2.
            month = monthIndex(dateNumbers[1].trim());
            year =  Integer.parseInt(dateNumbers[2].trim());

            Log.d("dayOfMonth", Integer.toString(day));
            Log.d("month", Integer.toString(month));
            Log.d("year", Integer.toString(year));



        }else{
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            // i is the year, i1 is the 0-based month used to index the short month names, and i2
            // is the day of the month.
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {

                dateEdit.setText(i2 + " " + DateFormatSymbols.getInstance().getShortMonths()[i1] + " " + i);
            }
        };

        DatePickerDialog dpd = new DatePickerDialog(this.getContext(),dateListener,year, month, day);
        dpd.setTitle(title);
        dpd.show();

    }

    /**
     * Maps an English three-letter month, in any case, to 0 for January through 11 for December,
     * matching Calendar's month numbering. Anything else is logged and gives -1.
     */
    private int monthIndex(String month) {
        int result;

        switch (month.toUpperCase()) {
            case "JAN":
                result = 0;
                break;
            case "FEB":
                result = 1;
                break;
            case "MAR":
                result = 2;
                break;
            case "APR":
                result = 3;
                break;
            case "MAY":
                result = 4;
                break;
            case "JUN":
                result = 5;
                break;
            case "JUL":
                result = 6;
                break;
            case "AUG":
                result = 7;
                break;
            case "SEP":
                result = 8;
                break;
            case "OCT":
                result = 9;
                break;
            case "NOV":
                result = 10;
                break;
            case "DEC":
                result = 11;
                break;
            default:
                result = -1;
                Log.d("EditNeighbourhoodFragment", "Date Parsing error, please check month format");
                break;
        }
        return result;
    }

    private String normalizeWebsite (String websiteText){

        String normalisedText ="";

        normalisedText = websiteText.toLowerCase();

        // The non-short-circuit | evaluates all three tests, which gives the same result as ||
        // here.
        if (!(normalisedText.startsWith("www.") | normalisedText.startsWith("http://") |normalisedText.startsWith("https://")  )){
            normalisedText = "https://www." + normalisedText;
        }

        if (!(normalisedText.startsWith("http://") | normalisedText.startsWith("https://"))){
            normalisedText = "https://" + normalisedText;
        }

        return normalisedText;
    }

    /**
     * Shows a confirmation built from dialog_action_success that cannot be cancelled. Its OK
     * button is the only way out and replaces this screen with the neighbourhood information
     * screen.
     */
    private void showUpdateSuccessDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View updateSuccessDialogView = inflater.inflate(R.layout.dialog_action_success, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(updateSuccessDialogView);
        dialog.setCancelable(false);

        Button okButton = (Button) updateSuccessDialogView.findViewById(R.id.btn_ok);
        TextView message = (TextView) updateSuccessDialogView.findViewById(R.id.tv_msg);
        LinearLayout rootLayout = (LinearLayout) updateSuccessDialogView.findViewById(R.id.layout_root);

        //Lollipop custom dialog asset styling
        if (Build.VERSION.SDK_INT >= 21) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }


        try {

            message.setText(getResources().getString(R.string.txt_update_successful));

        } catch (Exception e) {

            Log.e("EditNeighbourhoodFragment", "" + e.getMessage());
        }

        //set dialog display

        actionDialog = dialog.create();
        // A transparent window background lets the layout's own background show through.
        actionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionDialog.show();

        // OK button: reopen the neighbourhood information screen
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide dialog
                actionDialog.dismiss();

                // The fragment manager is taken before popBackStack runs. The new screen gets a
                // caller argument naming this fragment and is added under that back stack name.
                Fragment nextFragment = new NeighbourhoodInformationFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                popBackStack();

                Bundle data = new Bundle();
                data.putString("caller", "EditNeighbourhoodFragment");
                nextFragment.setArguments(data);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_container, nextFragment);
                transaction.addToBackStack("EditNeighbourhoodFragment");
                transaction.commit();

            }
        });
    }

    /**
     * Carries a snapshot of the form values, taken when the save handler constructs it, over to
     * the worker thread. onPreExecute shows a progress dialog, and doInBackground fills the
     * fragment's requestParams and sends them through WebService. onPostExecute then dismisses the
     * dialog, rebuilds the session and shows the confirmation.
     */
    private class UpdtNeighbourhoodInfoTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;

        private final String companyName;
        private final String companyEmail;
        private final String companyTelephone;
        private final String totalUnit;
        private final String companyWebsite;
        private final String companyFacebook;
        private final String timeZone;
        private final String companyAddress;
        private final String companyCity;
        private final String companyPostcode;
        private final String companyState;
        private final String companyCountry;
        private final String logoPath;
        private final String managementName;
        private final String managementRegNo;
        private final String managementTelephone;
        private final String managementEmail;
        private final String managementAddress;
        private final String managementArea;
        private final String managementPostcode;
        private final String managementState;
        private final String managementCountry;
        private final String operationHours;
        private final String deletedOperationHours;
        private final String contractor;
        private final String contractorExpiry;
        private final String cpcDate;
        private final String dlpDate;


        //Retrieve data from param

        UpdtNeighbourhoodInfoTask(String action, String token, String companyName, String companyEmail, String companyTelephone,
                                  String totalUnit, String companyWebsite,String companyFacebook,
                                  String timeZone,String hasFacility, String companyAddress, String companyCity,
                                  String companyPostcode, String companyState, String companyCountry, String logoPath,
                                  String managementName, String managementRegNo, String managementTelephone, String managementEmail,
                                  String managementAddress, String managementArea, String managementPostcode, String managementState,
                                  String managementCountry, String operationHours, String deletedOperationHours,
                                  String contractor, String contractorExpiry, String cpcDate, String dlpDate) {
            // hasFacility is accepted but not stored; doInBackground reads the facility switch
            // instead.
            this.action = action;
            this.token = token;
            this.companyName = companyName;
            this.companyEmail = companyEmail;
            this.companyTelephone = companyTelephone;
            this.totalUnit = totalUnit;
            this.companyWebsite = companyWebsite;
            this.companyFacebook = companyFacebook;
            this.timeZone  = timeZone;
            this.companyAddress = companyAddress;
            this.companyCity = companyCity;
            this.companyPostcode = companyPostcode;
            this.companyState = companyState;
            this.companyCountry = companyCountry;
            this.logoPath = logoPath;
            this.managementName = managementName;
            this.managementRegNo = managementRegNo;
            this.managementTelephone = managementTelephone;
            this.managementEmail = managementEmail;
            this.managementAddress = managementAddress;
            this.managementArea = managementArea;
            this.managementPostcode = managementPostcode;
            this.managementState = managementState;
            this.managementCountry = managementCountry;
            this.operationHours = operationHours;
            this.deletedOperationHours = deletedOperationHours;
            this.contractor = contractor;
            this.contractorExpiry = contractorExpiry;
            this.cpcDate = cpcDate;
            this.dlpDate = dlpDate;


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();

            // When no new photo was picked, the stored logo URL from the arguments is saved in the
            // session. Otherwise photoPath holds the server's neighbourhoodLogo if the response
            // parsed, or the local file path if it did not.
            if(!photoChanged){
                photoPath = companyLogo;
            }

            Log.d("newCompanyLogo", photoPath);
            // The session is cleared and then saved again in full, because the save call takes
            // every session value at once; only the company name and the logo path differ from
            // what onCreate read.
            sessionManager.clearSession();
            sessionManager.saveFullLoginSession(token, userId, companyId, cloudCompanyId, companyType, propertyType, userType, username, userGender, userIdLicense, companyName, condoId, photoPath,userPhoto, userAccountsInfo, userAccountCount,unitNo, unitId, profileId);
            showUpdateSuccessDialog();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Fills the shared requestParams with every form value under the server's parameter
            // names, then sends them in one blocking call on this worker thread.
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("sCompanyName", this.companyName);
            requestParams.put("sCompanyEmail", this.companyEmail);
            requestParams.put("sCompanyTelephone", this.companyTelephone);
            requestParams.put("iTotalUnit", this.totalUnit);
            requestParams.put("sCompanyUrl", this.companyWebsite);
            requestParams.put("sCompanyFacebook", this.companyFacebook);
            requestParams.put("sTimeZone", this.timeZone);

            requestParams.put("sCompanyAddress", this.companyAddress);
            requestParams.put("sCompanyArea", this.companyCity);
            requestParams.put("sCompanyPostcode", this.companyPostcode);
            requestParams.put("sCompanyState", this.companyState);
            requestParams.put("sCompanyCountry", this.companyCountry);
            requestParams.put("sContractor", this.contractor);
            requestParams.put("sContractorExpiry", this.contractorExpiry);
            requestParams.put("sCPCDate", this.cpcDate);
            requestParams.put("sDLPDate", this.dlpDate);

            // The switches are read here, so their state at send time decides sHasFacility and
            // sHasManagement.
            if (facilitySwitch.isChecked()) {
                requestParams.put("sHasFacility", "Y");
            } else {
                requestParams.put("sHasFacility", "N");
            }

            if (managementSwitch.isChecked()) {
                requestParams.put("sHasManagement", "Y");
                requestParams.put("sManagementName", this.managementName);
                requestParams.put("sManagementRegNo", this.managementRegNo);
                requestParams.put("sManagementTelephone", this.managementTelephone);
                requestParams.put("sManagementEmail", this.managementEmail);
                requestParams.put("sManagementAddress", this.managementAddress);
                requestParams.put("sManagementArea", this.managementArea);
                requestParams.put("sManagementPostcode", this.managementPostcode);
                requestParams.put("sManagementState", this.managementState);
                requestParams.put("sManagementCountry", this.managementCountry);
            } else {
                // With management off, every management key is still sent, as an empty string,
                // alongside sHasManagement "N".
                requestParams.put("sHasManagement", "N");
                //Empty value initialisation
                requestParams.put("sManagementName", "");
                requestParams.put("sManagementRegNo", "");
                requestParams.put("sManagementTelephone", "");
                requestParams.put("sManagementEmail", "");
                requestParams.put("sManagementAddress", "");
                requestParams.put("sManagementArea", "");
                requestParams.put("sManagementPostcode", "");
                requestParams.put("sManagementState", "");
                requestParams.put("sManagementCountry", "");
            }

            // Both values are null when the operation-hour editor was not used on this screen.
            requestParams.put("arrOperationHour", operationHours);
            requestParams.put("arrDeleteOperationHourId", deletedOperationHours);

            // logoPath is the photoPath value at save time. A picked file is attached as photo1; a
            // missing file only prints its exception, and the request is still sent without it.
            if (!logoPath.equals("")) {
                Log.d("EditNeighbourhood", logoPath);
                try {
                    requestParams.put("photo1", new File(logoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            responseMap = webService.sendRequest(requestParams);
            // Boolean.parseBoolean gives true only for the text "true", in any case, so any other
            // success value is treated as failure.
            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if(responseSuccess){
                try {
                    responseData = new JSONObject(responseMap.get("data").toString());
                    // On success the server's neighbourhoodLogo replaces photoPath, and
                    // onPostExecute then stores it in the session. A missing key or unparsable
                    // data leaves photoPath as it was.
                    photoPath = responseData.get("neighbourhoodLogo").toString();

                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            return null;

        }

    }
}
