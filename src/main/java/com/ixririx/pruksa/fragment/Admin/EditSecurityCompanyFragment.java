/*
 * Lets a signed-in user edit a security company's details and logo, then posts them to the web
 * service. The company object arrives in the fragment arguments and fills the form and the country
 * spinner. The save button reads the fields, puts each picker's dialling code in front of its
 * phone number, and passes everything to submitCompanyInfo. That method's AsyncTask sends one
 * request and, on success, shows a dialog that resets the back stack to the company info tab. A
 * new logo can come from the camera or the gallery, each behind its own permission checks and
 * dialogs, and the chosen file's path waits in photoPath until save.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ixririx.pruksa.bean.Country;
import com.ixririx.pruksa.entity.SecurityCompany;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.helper.DatabaseHandler;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadImageTask;
import com.ixririx.pruksa.utils.ExifUtils;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Expects onCreate to have read the session and the company argument before onCreateView binds and
 * fills the views, which the normal fragment lifecycle order gives.
 */
public class EditSecurityCompanyFragment extends Fragment {
    private LinearLayout rootLayout;
    private ScrollView scrollView;
    private ImageButton backButton;
    private ImageView logoImage;
    private CircleImageView logoCircleImage;
    private ProgressBar progressBar;
    /**
     * Floating-hint wrappers for the text fields; bindViews gives each an upper-cased copy of its
     * string resource as the hint.
     */
    private TextInputLayout companyNameLayout, registrationNoLayout, addressLayout, cityLayout, postcodeLayout, stateLayout;
    /**
     * The three telephone fields hold the number without its country code; on save the matching
     * CountryCodePicker's code, with its plus sign, is put in front of any field that is not
     * empty.
     */
    private EditText companyNameField, registrationNoField, officeTelField, guardTel1Field, guardTel2Field, addressField, cityField, postcodeField, stateField;
    /**
     * Each picker is paired with one telephone field: office, guard house 1 and guard house 2, in
     * that order.
     */
    private CountryCodePicker officeTelCodePicker, guardTel1CodePicker, guardTel2CodePicker;
    /**
     * Item 0 of this spinner is a "select country" prompt; the save handler turns that item into
     * an empty country string.
     */
    private SearchableSpinner countrySpinner;
    private Button saveButton;

    /**
     * Deserialized from the "securityCompanyObj" argument; populateFields and setupCountrySpinner
     * read it with no null check, so the argument must be present.
     */
    private SecurityCompany securityCompany;

    /**
     * Kept as a field so the OK button's listener can dismiss the success dialog it belongs to.
     */
    private AlertDialog dialog;

    /**
     * Sent as the sAction parameter of the update request.
     */
    private String actionName = "updtSecurityCompanyInfo2";
    /**
     * Filled from the session in onCreate and sent as sToken with the update.
     */
    private String token = "";
    private String userId = "";
    private String userType = "";
    private String companyId = "";

    /**
     * One shared RequestParams for the fragment's lifetime; each save writes its keys into this
     * same object before sending it.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Written by the background task and read again on that thread for the success flag.
     */
    HashMap<String, Object> responseMap;

    /**
     * Set in doInBackground and read in onPostExecute; it decides whether the success dialog
     * appears.
     */
    Boolean requestSuccess;

    /**
     * The image loader's process-wide instance, used to draw the saved logo into the circular
     * view.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Path of a newly chosen logo file; it stays empty until a camera or gallery result sets it,
     * and an empty value means no photo is attached on save.
     */
    private String photoPath = "";
    /**
     * Fourteen-digit yyyyMMddHHmmss stamp made by takePhoto; launchImageSource and the camera
     * result handler rebuild the file name "img_<stamp>.jpg" from it, so all three must see the
     * same value.
     */
    private String photoTimestamp = "";

    /**
     * Set when the user is sent to app settings from the camera permission dialog, so returning to
     * the fragment can open the camera if permission was granted there.
     */
    private boolean pendingSettingsReturn = false;

    private SessionManager sessionManager;
    /**
     * Private preferences keyed by permission name; a true value records that this fragment has
     * already asked for that permission once, which switches later denials to the app-settings
     * dialog.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Code refers to these by index, 0 for camera and 1 for storage, so their order must not
     * change.
     */
    String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Runs on every resume; only opens the camera when the settings round trip flag is still set
     * and camera permission is now granted.
     */
    @Override
    public void onResume(){
        super.onResume();

        // Only the camera permission, index 0, is checked here, not storage.
        if(pendingSettingsReturn && ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED){
            launchImageSource(1);
        }
    }

    /**
     * Inflates the edit layout and hides the action bar; the back button's listener shows the bar
     * again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_security_company, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // bindViews must run first because the listener, fill and spinner steps all use the fields
        // it assigns.
        bindViews(v);
        setupListeners();
        populateFields();
        setupCountrySpinner();
        return v;
    }

    /**
     * Loads the session and the company object before any view exists, so the view-building steps
     * can rely on both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened once here and used by takePhoto and pickFromGallery to remember earlier
        // permission requests.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        // Built on the application context so it does not hold the activity.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        // Values come from the session map under these lowercase keys.
        token = user.get("token");
        companyId = user.get("companyid");
        userId = user.get("userid");
        userType = user.get("usertype");

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The Bundle is only logged after the cast; a missing key leaves securityCompany null.
            securityCompany = (SecurityCompany) bundle.getSerializable("securityCompanyObj");
            Log.d("EditSecurityCompanyFragment", "bundle: " + bundle);
        }
    }

    /**
     * Looks up every view by id and casts it; the casts assume the layout declares each id with
     * the matching widget type.
     */
    private void bindViews(View v) {
        rootLayout = (LinearLayout) v.findViewById(R.id.ll_security);
        scrollView = (ScrollView) v.findViewById(R.id.sv_security);
        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        logoImage = (ImageView) v.findViewById(R.id.img_logo);
        logoCircleImage = (CircleImageView) v.findViewById(R.id.img_logo_circle);
        progressBar = (ProgressBar) v.findViewById(R.id.pBar);

        companyNameLayout = (TextInputLayout) v.findViewById(R.id.til_company_name);
        registrationNoLayout = (TextInputLayout) v.findViewById(R.id.til_company_registration_no);
        addressLayout = (TextInputLayout) v.findViewById(R.id.til_address);
        cityLayout = (TextInputLayout) v.findViewById(R.id.til_city);
        postcodeLayout = (TextInputLayout) v.findViewById(R.id.til_postcode);
        stateLayout = (TextInputLayout) v.findViewById(R.id.til_state);

        companyNameField = (EditText)v.findViewById(R.id.edt_company_name);
        registrationNoField = (EditText)v.findViewById(R.id.edt_company_registration_no);
        officeTelField = (EditText)v.findViewById(R.id.edt_office_telephone_no);
        guardTel1Field = (EditText)v.findViewById(R.id.edt_guard_house_tel_no1);
        guardTel2Field = (EditText)v.findViewById(R.id.edt_guard_house_tel_no2);
        addressField = (EditText)v.findViewById(R.id.edt_address);
        cityField = (EditText)v.findViewById(R.id.edt_city);
        postcodeField = (EditText)v.findViewById(R.id.edt_postcode);
        stateField = (EditText)v.findViewById(R.id.edt_state);

        officeTelCodePicker = (CountryCodePicker)v.findViewById(R.id.ccp_office_tel_no);
        guardTel1CodePicker = (CountryCodePicker)v.findViewById(R.id.ccp_guard_house_tel1);
        guardTel2CodePicker = (CountryCodePicker)v.findViewById(R.id.ccp_guard_house_tel2);

        countrySpinner = (SearchableSpinner) v.findViewById(R.id.spin_country);

        saveButton = (Button) v.findViewById(R.id.btn_save);

        // Upper-cases the hint text, so the same string resources can be used in other places in
        // their normal case.
        companyNameLayout.setHint(getResources().getString(R.string.txt_company_name).toUpperCase());
        registrationNoLayout.setHint(getResources().getString(R.string.txt_company_registration_no).toUpperCase());
        addressLayout.setHint(getResources().getString(R.string.txt_address).toUpperCase());
        cityLayout.setHint(getResources().getString(R.string.txt_city).toUpperCase());
        postcodeLayout.setHint(getResources().getString(R.string.txt_postcode).toUpperCase());
        stateLayout.setHint(getResources().getString(R.string.txt_state).toUpperCase());

    }

    /**
     * Builds the spinner list from the prompt, the company's stored country and the country codes
     * in the local database, then drops repeats and selects the stored country if there is one.
     */
    private void setupCountrySpinner() {
        // populate country spinner from db

        final List<Country> allCountries = new DatabaseHandler(getActivity()).getAllCountries();

        List<String> countryNames = new ArrayList<String>();

        // The prompt must sit at index 0: the drop-down adapter hides position 0 and the save
        // handler maps this text back to an empty country.
        countryNames.add(getResources().getString(R.string.txt_select_country));

        // The literal text "null", in any case, is treated the same as an empty country and is not
        // added.
        if (!securityCompany.getCompanyCountry().isEmpty() && !securityCompany.getCompanyCountry().equalsIgnoreCase("null")) {
            countryNames.add(securityCompany.getCompanyCountry());
        }

        // Each database country adds its code, not its name, so the list shows codes; when the
        // stored country equals one of them, the duplicate pass below keeps only the earlier copy
        // at index 1.
        for (Country country : allCountries) {
            String name = country.getName();
            String code = country.getCode();
            name.trim().equals("");
            countryNames.add(code);
        }

        // remove duplicate items
        for(int i = 0; i < countryNames.size(); i++) {
            // Keeps the first copy of every value and removes the later ones. Example: [prompt,
            // MY, SG, MY] has the later MY removed when i is 1 and j is 3, which leaves [prompt,
            // MY, SG].
            for(int j = i + 1; j < countryNames.size(); j++) {
                if(countryNames.get(i).equals(countryNames.get(j))) {
                    // Decrementing j after remove makes the next pass test the item that slid into
                    // the removed slot, so two repeats in a row are both caught.
                    countryNames.remove(j--);
                }
            }
        }

        // Only restyles the selected view's text; the chosen value is read from the spinner at
        // save time.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                TextView textView = (TextView) selectedItemView;
                // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to
                // avoid being scaled a second time.
                float textSize = getResources().getDimension(R.dimen.common_font_size);

                if (textView != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Wraps the list so the prompt row can be hidden in the drop-down but still shown as the
        // closed spinner's text.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;

                // Position 0 becomes a zero-height, GONE view, so the prompt cannot be picked from
                // the list.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    // Passing null instead of convertView forces a fresh row, so the hidden prompt
                    // view is never reused for a real country.
                    view = super.getDropDownView(position, null, parent);
                }

                // Runs for every row the drop-down builds, turning off the list's vertical scroll
                // bar.
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(spinnerAdapter);
        countrySpinner.setTitle(getResources().getString(R.string.txt_country));
        // Same test as when the stored country was added, so index 1 is that country whenever this
        // selects it.
        if (!securityCompany.getCompanyCountry().isEmpty() && !securityCompany.getCompanyCountry().equalsIgnoreCase("null")) {
            countrySpinner.setSelection(1);
        }
    }

    /**
     * Copies the company's stored values into the form and loads the logo; it needs bindViews to
     * have run and securityCompany to be set.
     */
    private void populateFields() {
        companyNameField.setText(securityCompany.getCompanyName());
        registrationNoField.setText(securityCompany.getCompanyRegNo(true));
        addressField.setText(securityCompany.getCompanyAddress());
        cityField.setText(securityCompany.getCompanyArea());
        postcodeField.setText(securityCompany.getCompanyPostcode());
        stateField.setText(securityCompany.getCompanyState());

        // set telephone
        if (securityCompany.getCompanyTelephone(true).contains("+")) {
            // Only numbers that contain "+" are given to the picker, registered with the field
            // first and then passed through setFullNumber; other numbers are just set as text and
            // the picker keeps its own selection.
            officeTelCodePicker.registerNumberField(officeTelField);
            officeTelField.setText(securityCompany.getCompanyTelephone(true));
            officeTelCodePicker.setFullNumber(officeTelField.getText().toString());
        } else {
            officeTelField.setText(securityCompany.getCompanyTelephone(true));
        }

        // set guard tel1
        if (securityCompany.getGuardHouseTel(true).contains("+")) {
            guardTel1CodePicker.registerNumberField(guardTel1Field);
            guardTel1Field.setText(securityCompany.getGuardHouseTel(true));
            guardTel1CodePicker.setFullNumber(guardTel1Field.getText().toString());
        } else {
            guardTel1Field.setText(securityCompany.getGuardHouseTel(true));
        }

        // set guard tel2
        if (securityCompany.getGuardHouseTel2(true).contains("+")) {
            guardTel2CodePicker.registerNumberField(guardTel2Field);
            guardTel2Field.setText(securityCompany.getGuardHouseTel2(true));
            guardTel2CodePicker.setFullNumber(guardTel2Field.getText().toString());
        } else {
            guardTel2Field.setText(securityCompany.getGuardHouseTel2(true));
        }

        // With a logo URL, the plain image is filled by DownloadImageTask and the circular one by
        // the image loader, so the two views load the same logo by separate paths.
        if (!securityCompany.getCompanyLogo().equals("")) {
            new DownloadImageTask(logoImage).execute(securityCompany.getCompanyLogo());

            // Caches in memory and on disk, and honours EXIF orientation so a rotated photo shows
            // upright.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            DisplayImageOptions options = builder.build();

            imageLoader.displayImage(securityCompany.getCompanyLogo(), logoCircleImage, options);

            // The progress bar is hidden straight away rather than when loading ends, so both
            // images may show empty for a moment.
            progressBar.setVisibility(View.GONE);
            logoImage.setVisibility(View.VISIBLE);
            logoCircleImage.setVisibility(View.VISIBLE);
        } else {
            // With no logo URL, both views show the bundled default logo.
            progressBar.setVisibility(View.GONE);
            logoImage.setVisibility(View.VISIBLE);
            logoCircleImage.setVisibility(View.VISIBLE);
            logoImage.setImageResource(R.drawable.default_security_logo);
            logoCircleImage.setImageResource(R.drawable.default_security_logo);
        }
    }

    /**
     * Sends the update only when a network is available and the host is reachable; otherwise it
     * closes any progress dialog and shows the matching error message.
     */
    private void submitCompanyInfo(String companyName, String companyTelephone, String companyRegNo, String guardHouseTel,
                                   String guardHouseTel2, String companyAddress, String companyArea, String companyPostcode,
                                   String companyState, String companyCountry, String photoPath) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                // The task's onPreExecute shows the progress dialog, so it is open before the
                // request starts.
                new UpdtSecurityCompanyInfo2Task(actionName, token, companyName, companyTelephone, companyRegNo, guardHouseTel,
                        guardHouseTel2, companyAddress, companyArea, companyPostcode, companyState, companyCountry, photoPath).execute();
                // Clears the shared request flag in CommonUtilities once the task has been
                // started.
                CommonUtilities.requestFlag = false;

            } else {
                // Closes a progress dialog that may still be open before showing the error.
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }

    }

    /**
     * Runs the update call off the main thread; the fields passed in are fixed when the task is
     * built, so later edits to the form do not change a request already under way.
     */
    private class UpdtSecurityCompanyInfo2Task extends AsyncTask<Void, Void, Void> {
        /**
         * A new WebService for each task instance.
         */
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String companyName;
        private final String companyTelephone;
        private final String companyRegNo;
        private final String guardHouseTel;
        private final String guardHouseTel2;
        private final String companyAddress;
        private final String companyArea;
        private final String companyPostcode;
        private final String companyState;
        private final String companyCountry;
        private final String photoPathValue;

        /**
         * Takes every value as a finished string; phone numbers already carry their codes and an
         * empty photoPath means no file.
         */
        UpdtSecurityCompanyInfo2Task(String action, String token, String companyName, String companyTelephone, String companyRegNo, String guardHouseTel,
                                     String guardHouseTel2, String companyAddress, String companyArea, String companyPostcode,
                                     String companyState, String companyCountry, String photoPath) {

            this.action = action;
            this.token = token;
            this.companyName = companyName;
            this.companyTelephone = companyTelephone;
            this.companyRegNo = companyRegNo;
            this.guardHouseTel = guardHouseTel;
            this.guardHouseTel2 = guardHouseTel2;
            this.companyAddress = companyAddress;
            this.companyArea = companyArea;
            this.companyPostcode = companyPostcode;
            this.companyState = companyState;
            this.companyCountry = companyCountry;
            this.photoPathValue = photoPath;

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Every put writes into the fragment's shared requestParams, so a second save puts the
            // same keys into the same object again.
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sCompanyName", companyName);
            requestParams.put("sCompanyTelephone", companyTelephone);
            requestParams.put("sCompanyRegNo", companyRegNo);
            requestParams.put("sGuardHouseTel", guardHouseTel);
            requestParams.put("sGuardHouseTel2", guardHouseTel2);
            requestParams.put("sCompanyAddress", companyAddress);
            requestParams.put("sCompanyArea", companyArea);
            requestParams.put("sCompanyPostcode", companyPostcode);
            requestParams.put("sCompanyState", companyState);
            requestParams.put("sCompanyCountry", companyCountry);

            // The photo is attached as the "photo1" file part only when a path was set; if the
            // file cannot be found, the stack trace is printed and the request goes out without
            // it.
            if (!photoPathValue.equals("")) {
                try {
                    requestParams.put("photo1", new File(photoPathValue));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Blocks this background thread until the service answers.
            responseMap = webService.sendRequest(requestParams);
            // parseBoolean is true only for the text "true" in any case, so any other value of
            // "success" counts as failure.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if (requestSuccess) {
                showSuccessDialog();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

    }

    /**
     * Shows a custom, non-cancellable message dialog whose only way out is the OK button, which
     * leaves this screen for the company info tab.
     */
    private void showSuccessDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        // Not cancellable, so the back key cannot close it without going through the OK button.
        alertDialogBuilder.setCancelable(false);

        ImageView imageView = (ImageView) promptView.findViewById(R.id.img_icon);
        Button btnOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView textView = (TextView) promptView.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);

        // The rounded background drawables are used only from Lollipop upward; older versions keep
        // the layout's own background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure to set the icon or message is logged, and the dialog is still shown.
        try {
            imageView.setImageResource(R.drawable.dialog_icon_thick);
            textView.setText(getResources().getString(R.string.txt_security_company_updated_successfully_msg));
        } catch (Exception e) {
            Log.e("EditSecurityCompanyFragment", "" + e.getMessage());
        }

        dialog = alertDialogBuilder.create();

        // A transparent window background lets the layout's own background shape show without the
        // default dialog frame around it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // Empties the back stack and then puts a fresh company info fragment in the frame
        // container, so the list shows the updated data.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // A new instance, so the info tab builds its views from the start.
                TabSecurityCompanyInfoFragment fragment = new TabSecurityCompanyInfoFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Clearing the stack first makes the new info fragment sit on top of the base
                // screen instead of on top of this edit screen.
                popBackStack();

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                // Recorded under this fragment's name so back from the info tab returns to the
                // base screen.
                transaction.addToBackStack("EditSecurityCompanyFragment");
                transaction.commit();
            }
        });
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Removes every back stack entry at once. With three entries, popping inclusively to the id of
     * entry 0 removes all three; with none, nothing happens.
     */
    private void popBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // pop everything up to and including the first back stack entry
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Offers take photo, choose from gallery and cancel; the choice is found by comparing the
     * chosen text against the same string resources.
     */
    private void showPhotoOptionsDialog() {
        final CharSequence[] options = {getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Matching by text rather than by index keeps the three branches tied to the
                // labels, so reordering the options array does not change what each one does.
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    takePhoto();
                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickFromGallery();
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    // 1 = camera, 2 = gallery
    private void launchImageSource(int option) {
        // Opens the camera or gallery without any permission checks, so callers run it only after
        // permission has been confirmed. Case 1 reuses the stamp from an earlier takePhoto call.
        switch (option) {
            case 1:
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // The name takePhoto set, which the result handler looks up.
                File file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
                // The camera writes its full-size picture to this file through the app's
                // FileProvider authority, which the result handler then finds by name.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file));
                startActivityForResult(cameraIntent, 1);
                // The camera flag is set only in case 1; the general image-picker flag below is
                // set for both sources.
                CommonUtilities.cameraLaunched = true;
                break;
            case 2:
                Intent galleyIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleyIntent, 2);
                break;
            default:
                // Any other option returns before the picker flag is set.
                return;
        }

        // Reached only from cases 1 and 2.
        CommonUtilities.imagePickerLaunched = true;
    }

    /**
     * Makes a fresh file name and, when camera and storage are both granted, opens the camera with
     * request code 1. Otherwise it picks between a rationale dialog, a direct request and a
     * settings dialog, and then marks the camera permission as asked.
     */
    public void takePhoto() {

        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // Generate image timestamp
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The stamp is set before any permission check, so a camera launch later from the settings
        // return or the permission callback uses this same name.
        photoTimestamp = dateFormat.format(Calendar.getInstance().getTimeInMillis());

        File file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTimestamp + ".jpg");
        // This intent is used only on the granted path; the other paths open the camera later
        // through launchImageSource.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file));

        // Both permissions are needed here: the camera to take the picture and storage to write
        // and read the output file.
        if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(intent, 1);
            CommonUtilities.cameraLaunched = true;
            CommonUtilities.imagePickerLaunched = true;
        } else {
            // A rationale is shown when the system says one is due for either permission. If only
            // storage needs one, the storage text is used; if only camera, the camera text; if
            // both, the text for both.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                String message = "";
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                // Example: with camera rationale false and storage rationale true, this first test
                // succeeds and the storage text is shown.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])) {
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets AcmeHome storage and access information like photos on your phone and its SD card."));
                    message = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of AcmeHome<br/>"));
                    message = "You denied camera access";
                } else {
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of AcmeHome<br/>" +
                            "<b>Storage</b><br/>This lets AcmeHome storage and access information like photos on your phone and its SD card."));
                    message = "You denied camera and storage access";
                }
                // Copied into a final local so the DENY listener can use it.
                final String messageFinal = message;
                alertDialogBuilder.setCustomTitle(title);
                alertDialogBuilder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Code 100 is handled in onRequestPermissionsResult, which opens
                                // the camera once everything in this request has been granted.
                                requestPermissions(requiredPermissions, 100);

                            }
                        });
                alertDialogBuilder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), messageFinal, Toast.LENGTH_SHORT).show();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {

                // The preference is false only before the first not-granted attempt, so the first
                // try asks directly. Later tries with no rationale due go to the app-settings
                // dialog instead.
                if (!permissionPrefs.getBoolean(requiredPermissions[0], false)) {
                    // Direct request for both camera and storage permission
                    requestPermissions(requiredPermissions, 100);
                } else {
                    // Redirect user to app settings
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of AcmeHome<br/>" +
                            "<b>Storage</b><br/>This lets AcmeHome storage and access information like photos on your phone and its SD card.<br/><br/>" +
                            "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    //Go to app settings to manually enable the required permission
                                    pendingSettingsReturn = true;

                                    // Settings is started with code 101 so the result handler can
                                    // check the camera permission again on return; onResume also
                                    // checks through the flag set just before this.
                                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    i.setData(uri);
                                    startActivityForResult(i, 101);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                                }
                            });
                    alertDialogBuilder.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();

                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }

            // Runs on every not-granted path, even when no dialog was shown yet, so the next
            // attempt with no rationale due goes to the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(requiredPermissions[0], true);
            editor.commit();
        }
    }

    /**
     * Same flow as takePhoto but for the storage permission alone: it opens the gallery with code
     * 2 when granted, and otherwise shows a rationale, a direct request with code 102 or a
     * settings dialog, then records the storage permission as asked.
     */
    public void pickFromGallery() {
        Intent galleyIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(galleyIntent, 2);
            CommonUtilities.imagePickerLaunched = true;
        } else {
            // Only the storage permission is needed to read a picked image's file path.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets AcmeHome storage and access information like photos on your phone and its SD card."));
                alertDialogBuilder.setCustomTitle(title);
                alertDialogBuilder.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Code 102 is handled in onRequestPermissionsResult, which opens
                                // the gallery when the permission is granted.
                                requestPermissions(new String[]{requiredPermissions[1]}, 102);

                            }
                        });
                alertDialogBuilder.setNegativeButton("DENY",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {

                // Storage permission not granted

                if (!permissionPrefs.getBoolean(requiredPermissions[1], false)) {
                    // Direct request for storage permission
                    requestPermissions(new String[]{requiredPermissions[1]}, 102);
                } else {
                    // Redirect user to app settings
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets AcmeHome storage and access information like photos on your phone and its SD card.<br/><br/>" +
                            "To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    //Go to app settings to manually enable the required permission

                                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    i.setData(uri);
                                    // Code 103 makes the result handler check storage again on
                                    // return; this path sets no resume flag, so only that handler
                                    // reopens the gallery.
                                    startActivityForResult(i, 103);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();

                                }
                            });
                    alertDialogBuilder.setNegativeButton("NOT NOW",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
            // Written under the storage permission's name, apart from the camera flag that
            // takePhoto keeps.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(requiredPermissions[1], true);
            editor.commit();
        }
    }

    /**
     * Handles the camera (1) and gallery (2) results when the result is OK; the settings returns
     * (101 and 103) are handled only when it is not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The settings codes sit in the else branch of this test, so they are reached only when
        // the result code is not RESULT_OK.
        if (resultCode == getActivity().RESULT_OK) {
            if (requestCode == 1) {
                // Searches external storage for the file named from photoTimestamp; if none
                // matches, f stays the directory itself.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = f.listFiles();
                // listFiles can return null, for example when the directory cannot be read, and an
                // empty array stands in so the loop does nothing.
                for (File temp : files != null ? files : new File[0]) {
                    if (temp.getName().equals("img_" + photoTimestamp + ".jpg")) {
                        f = temp;
                        break;
                    }
                }

                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    Bitmap bm = ExifUtils.rotateBitmap(f.getAbsolutePath(), b);
                    // Scales to 80 percent, truncating: a 4000 by 3000 picture becomes 3200 by
                    // 2400, and a width of 1001 becomes 800.
                    Bitmap scaled = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * 0.8), (int) (bm.getHeight() * 0.8), true);
                    logoImage.setImageBitmap(scaled);
                    logoCircleImage.setImageBitmap(scaled);

                    // Set only after the preview is shown, so a failure in decoding, rotating or
                    // scaling leaves the earlier path and sends no new file.
                    photoPath = f.getAbsolutePath();

                    Log.d("EditSecurityCompanyFragment", "path: " + photoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 2) {
                try {
                    // Turns the picked content URI into a file path through the media store's DATA
                    // column, since the upload and the decoder both need a file path.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // The cursor is closed in the inner finally even when reading the column
                    // throws.
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    try {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                        // Unlike the camera branch, the gallery path is stored before decoding. A
                        // later decode failure still leaves this new path set for upload. A picture
                        // with no file path (its data column is null) keeps the earlier path.
                        String galleryPath = cursor.getString(columnIndex);
                        if (galleryPath != null) {
                            photoPath = galleryPath;
                        }

                    } finally {
                        cursor.close();
                    }

                    // Decodes whatever photoPath now holds, which is the earlier path when the
                    // picked image had no file path.
                    Bitmap b = BitmapFactory.decodeFile(photoPath);
                    Bitmap bm = ExifUtils.rotateBitmap(photoPath, b);
                    Bitmap scaled = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * 0.8), (int) (bm.getHeight() * 0.8), true);

                    Log.d("EditSecurityCompanyFragment", "path gallery: " + photoPath);

                    logoImage.setImageBitmap(scaled);
                    logoCircleImage.setImageBitmap(scaled);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 101) {
            // returned from app settings for camera and storage
            // Clearing the flag here is the only place pendingSettingsReturn goes back to
            // false.
            pendingSettingsReturn = false;
            // Android delivers activity results before onResume, so the flag is already cleared
            // when onResume runs and the camera is not opened twice for one return.
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                launchImageSource(1);
            }
        } else if (requestCode == 103) {
            // returned from app settings for storage
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                // Opens the gallery only if storage was granted in settings; otherwise nothing
                // happens.
                launchImageSource(2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        AlertDialog alertDialog;
        switch (requestCode) {
            case 100:
                // An empty result array, which comes back when a request is interrupted, counts as
                // not granted.
                boolean ALL_PERMISSIONS_GRANTED = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        ALL_PERMISSIONS_GRANTED = false;
                        break;
                    }
                }
                if (!ALL_PERMISSIONS_GRANTED) {
                    // Camera is checked before storage, so when both are due a rationale only the
                    // camera dialog appears.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                        // Show permission explanation dialog...
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_camera));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setMessage("This lets you use your camera inside of AcmeHome");
                        alertDialogBuilder.setCustomTitle(title);
                        alertDialogBuilder.setPositiveButton("ALLOW",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Asks for the camera again under code 100. If that
                                        // succeeds, the all-granted test sees only the camera
                                        // result and opens the camera.
                                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                                    }
                                });
                        alertDialogBuilder.setNegativeButton("DENY",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Show permission explanation dialog...
                        TextView title = new TextView(getActivity());
                        // Shown when the camera needs no rationale but storage does; its ALLOW
                        // button asks again for both permissions.
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setMessage("This lets AcmeHome store and access information like photos on your phone and its SD card.");
                        alertDialogBuilder.setCustomTitle(title);
                        alertDialogBuilder.setPositiveButton("ALLOW",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                    }
                                });
                        alertDialogBuilder.setNegativeButton("DENY",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // No rationale is due, which also happens after a denial the system no
                        // longer prompts for, so only a toast is shown here.
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Everything requested was granted, so the camera opens with the name
                    // takePhoto made earlier.
                    launchImageSource(1);
                }

                break;

            // Only the first result is checked because this code is always requested for the
            // storage permission alone.
            case 102:
                // Check if the only required permission has been granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission has been granted
                    launchImageSource(2);
                } else {
                    // Asks again with the same code, so the answer comes back to this same case.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Show permission explanation dialog...
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setMessage("This lets AcmeHome store and access information like photos on your phone and its SD card.");
                        alertDialogBuilder.setCustomTitle(title);
                        alertDialogBuilder.setPositiveButton("ALLOW",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                                    }
                                });
                        alertDialogBuilder.setNegativeButton("DENY",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // Shown for a longer time than the matching camera toast.
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                break;

        }
    }

    /**
     * Wires up the keyboard hiding, the logo picker, back navigation and the save handler; it must
     * run after bindViews.
     */
    public void setupListeners() {
        // The touch listeners return false, so the touch still reaches the layout and scroll view,
        // and they only hide the keyboard when the touched view has focus.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) hideKeyboard(v);
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) hideKeyboard(v);
                return false;
            }
        });

        // Each focus listener hides the keyboard when its view loses focus.
        backButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        logoImage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        logoCircleImage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        companyNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        registrationNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        registrationNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        guardTel1Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        guardTel2Field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        cityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        postcodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        stateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Only the circular logo opens the photo options; tapping the plain logo image only
        // changes focus.
        logoCircleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoOptionsDialog();
            }
        });

        // Shows the action bar that onCreateView hid, then pops one back stack entry to leave this
        // screen without saving.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Reads the form, checks it, finishes the phone numbers and country, then either focuses
        // the field with the error or calls submitCompanyInfo with the current photoPath.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // Only the company name is required; all other fields may be empty.
                boolean cancel = false;
                View focusView = null;

                String companyName = companyNameField.getText().toString();
                String companyRegNo = registrationNoField.getText().toString();
                String companyTelephone = officeTelField.getText().toString();
                String guardHouseTel1 = guardTel1Field.getText().toString();
                String guardHouseTel2 = guardTel2Field.getText().toString();
                String companyAddress = addressField.getText().toString();
                String companyArea = cityField.getText().toString();
                String companyPostcode = postcodeField.getText().toString();
                String companyState = stateField.getText().toString();
                // The selected item's text is either the prompt or a country value from the list.
                String companyCountry = countrySpinner.getSelectedItem().toString();

                // An empty name shows an error on the field, blocks the submit and marks this
                // field to get focus.
                if (TextUtils.isEmpty(companyName)) {
                    companyNameField.setError(getString(R.string.txt_please_fill_in) + " " + getString(R.string.txt_company_name).toLowerCase());
                    focusView = companyNameField;
                    cancel = true;
                }

                // Example: picker code "+60" and field "123456789" give "+60123456789"; an empty
                // field stays empty with no code added.
                if (!TextUtils.isEmpty(companyTelephone)) {
                    String cc = officeTelCodePicker.getSelectedCountryCodeWithPlus();
                    Log.d("EditSecurityCompanyFragment", "cc telephone: " + cc);
                    companyTelephone = cc + companyTelephone;
                }

                if (!TextUtils.isEmpty(guardHouseTel1)) {
                    String cc = guardTel1CodePicker.getSelectedCountryCodeWithPlus();
                    Log.d("EditSecurityCompanyFragment", "cc guard house tel no1: " + cc);
                    guardHouseTel1 = cc + guardHouseTel1;
                }

                if (!TextUtils.isEmpty(guardHouseTel2)) {
                    String cc = guardTel2CodePicker.getSelectedCountryCodeWithPlus();
                    Log.d("EditSecurityCompanyFragment", "cc guard house tel no2: " + cc);
                    guardHouseTel2 = cc + guardHouseTel2;
                }

                // The prompt's own text means no country was chosen, so an empty string is sent.
                if (companyCountry.equalsIgnoreCase(getResources().getString(R.string.txt_select_country)))
                    companyCountry = "";

                // Every field is still read and formatted before this check, but nothing is sent
                // when cancel is set.
                if (cancel) {
                    // There was an error; focus the form field with the error.
                    focusView.requestFocus();
                } else {
                    // There are no errors
                    submitCompanyInfo(companyName, companyTelephone, companyRegNo, guardHouseTel1,
                            guardHouseTel2, companyAddress, companyArea, companyPostcode, companyState, companyCountry, photoPath);

                }

            }
        });
    }

}
