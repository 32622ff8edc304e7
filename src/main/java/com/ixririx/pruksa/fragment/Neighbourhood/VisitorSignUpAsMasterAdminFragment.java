/*
 * A sign-up screen that registers an email and MD5-hashed password either as the creator of a new
 * neighbourhood or against an existing company id, depending on which screen opened it. onCreate
 * reads the FRAGMENT_FROM argument, and the resulting origin controls both how initViews pre-fills
 * the neighbourhood name and which AsyncTask the submit button starts. Submission validates the
 * fields in a fixed order, checks network and host reachability, then runs a task that fills the
 * shared requestParams, sends it, and writes response, success and errorMessage for onPostExecute
 * to read on the UI thread. On success the form scroll view is swapped for the success layout.
 */
package com.ixririx.pruksa.fragment.Neighbourhood;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.SearchableSpinner.SearchableSpinner;
import com.ixririx.pruksa.bean.Country;
import com.ixririx.pruksa.helper.DatabaseHandler;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VisitorSignUpAsMasterAdminFragment extends Fragment {
    private TextView titleText;
    private ImageButton infoButton, navigateBackButton, helpButton;
    private SearchableSpinner countrySpinner;
    private RelativeLayout successLayout;
    private LinearLayout rootLayout;
    private Button submitButton,backButton;
    private EditText emailField,confirmEmailField,passwordField,confirmPasswordField,neighbourhoodNameField;
    /**
     * Field values copied from the inputs each time submit is pressed; the tasks receive copies
     * through their constructors.
     */
    private String email,confirmEmail,password,confirmPassword,neighbourhoodName,selectedCountry;
    private AlertDialog alertDialog;
    private ScrollView scrollView;
    /**
     * Sent as the sAction parameter: the first for a brand-new neighbourhood, the second when
     * signing up to an existing company by id.
     */
    private String signupAction = "signupNeighbourhood";
    private String addedSignupAction = "signupAddedNeighbourhood";
    private String searchInput;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute on the UI thread;
     * both task classes share these three fields.
     */
    HashMap<String, Object> response;
    Boolean success;
    String errorMessage;
    SessionManager sessionManager;
    /**
     * Single instance shared by both tasks, so every put in doInBackground overwrites the same
     * keys on each run.
     */
    RequestParams requestParams = new RequestParams();
    private String[] countries = null;

    /**
     * Set only when the screen is opened from NeighbourhoodNotReadyResponseFragment; it is the id
     * sent as iCompanyId.
     */
    private int companyId;
    private String companyName = "";
    private String companyIdText = "";
    private String fragmentFrom = "";
    private String pendingValue = "";
    private String emptyValue = "";
    private int unusedCount = 0;
    private String fragmentBefore = "";

    /**
     * Builds a non-cancelable dialog from dialog_common; title picks the message and icon, and
     * only for "error" is the from argument used as the message text.
     */
    private void showDialog(String title, String from) {

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(mView);
        alertDialogBuilderUserInput.setCancelable(false);

        LinearLayout lay = (LinearLayout) mView.findViewById(R.id.layout_root);
        Button btnOk = (Button) mView.findViewById(R.id.btn_ok);

        TextView tvMsg = (TextView) mView.findViewById(R.id.tv_msg);
        ImageView ivIcon = (ImageView) mView.findViewById(R.id.img_icon);

        // The custom background drawables are applied only on API 21 and above; older versions
        // keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            lay.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Any title other than info, help or error leaves the inflated message and icon unchanged.
        try {
            if (title.equalsIgnoreCase("info")) {
                tvMsg.setText(getResources().getString(R.string.txt_visitor_signup_desc));
                ivIcon.setImageResource(R.drawable.icon_alert);
            } else if (title.equalsIgnoreCase("help")) {
                tvMsg.setText(getResources().getString(R.string.txt_password_guidance));
                ivIcon.setImageResource(R.drawable.icn_question);
            } else if (title.equalsIgnoreCase("error")) {
                tvMsg.setText(from);
                ivIcon.setImageResource(R.drawable.icn_error);
            }

        } catch (Exception ex) {
            Log.e("VisitorSignUpAsMasterAdminFragment", "" + ex.getMessage());
        }

        alertDialog = alertDialogBuilderUserInput.create();
        // A transparent window background leaves only the inflated layout's own background visible
        // behind the content.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();

        // The listener closes whatever dialog the alertDialog field holds, and
        // setCancelable(false) makes this button the only way to close it.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a session is logged in, the company id is read from the stored user details into
        // companyIdText.
        sessionManager = new SessionManager(getActivity());

        if (sessionManager.isLoggedIn()) {

            sessionManager.redirectToLogin();
            companyIdText = (String) sessionManager.getUserDetails().get("companyid");
        }

        // With no arguments, fragmentFrom stays empty, so initViews pre-fills nothing and submit
        // returns without sending a request.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");

            if (fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")) {

                // Integer.parseInt throws NumberFormatException if VISIT_COMPANY_ID is not a plain
                // integer string.
                companyId = Integer.parseInt(bundle.getString("VISIT_COMPANY_ID"));
                companyName = bundle.getString("VISIT_COMPANY_NAME");
            }

            // From the search screen, the search text becomes the suggested neighbourhood name in
            // initViews.
            if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {

                searchInput = bundle.getString("input_search");
                fragmentBefore = bundle.getString("fragment_before");
            }
        }

        Log.d("VisitorSignUpAsMasterAdminFragment", "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitor_neighbourhood_signup,container,false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // initViews must run before setupListeners, because the listeners are attached to the view
        // fields that initViews assigns.
        initViews(view);

        setupListeners();

        return view;
    }

    /**
     * Binds every view field, starts with the form visible and the success layout hidden, and
     * pre-fills the name according to the origin read in onCreate.
     */
    public void initViews(View view){
        titleText = (TextView) view.findViewById(R.id.tv_sn_fragment_name);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        infoButton = (ImageButton) view.findViewById(R.id.img_info);
        helpButton = (ImageButton) view.findViewById(R.id.img_help);
        countrySpinner = (SearchableSpinner) view.findViewById(R.id.spin_country);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        backButton = (Button) view.findViewById(R.id.btn_back);
        emailField = (EditText) view.findViewById(R.id.edt_login_email);
        confirmEmailField = (EditText) view.findViewById(R.id.edt_confirm_email);
        passwordField = (EditText) view.findViewById(R.id.edt_password);
        confirmPasswordField = (EditText) view.findViewById(R.id.edt_confirm_password);
        neighbourhoodNameField = (EditText) view.findViewById(R.id.edt_neighbourhood_name);
        successLayout = (RelativeLayout) view.findViewById(R.id.rl_signup_success);
        scrollView = (ScrollView) view.findViewById(R.id.sv_nb_signup);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_visitor);

        titleText.setText(getResources().getString(R.string.txt_neighbourhood_signup));
        successLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        // For an existing company the name is fixed and the field is disabled; from search the
        // text stays editable.
        if (fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")) {

            neighbourhoodNameField.setText(companyName);
            neighbourhoodNameField.setEnabled(false);

        } else if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
            neighbourhoodNameField.setText(searchInput);
            neighbourhoodNameField.setEnabled(true);
        }

        // TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_VARIATION_PASSWORD (128) gives input type
        // 129, the masked state that the eye-icon toggle checks for.
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        loadCountrySpinner();
    }

    /**
     * Uses the window token of the given view, so any view attached to the same window can be
     * passed.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void setupListeners(){
        // Returning false lets the touch continue to normal handling, such as scrolling, after the
        // keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Each text field hides the keyboard when it loses focus.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        confirmEmailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        neighbourhoodNameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Tapping the right-hand eye icon toggles password visibility
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, in the order left,
                // top, right, bottom.
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // The toggle fires only when the finger is lifted within one icon-width of the
                    // field's right edge.
                    if(event.getRawX() >= (passwordField.getRight() - passwordField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        // 129 is masked text (class text plus password variation), and 144 equals
                        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD. Any other input type leaves the
                        // field unchanged. Both password fields switch together, but only the
                        // first field's icon changes.
                        if (passwordField.getInputType() == 129) {
                            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_openeye, 0);
                        } else if (passwordField.getInputType() == 144) {
                            passwordField.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_closeeye, 0);
                        } else {
                            return false;
                        }
                    }
                }
                return false;
            }
        });


        // Both watchers repaint only the confirm field's icon. Green means both fields are
        // non-empty and equal; for example, both holding "abc12345" turns it green, and then
        // typing "6" into either field turns it gray.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                if(s.toString().equals(confirmPasswordField.getText().toString()) && !s.equals("") && !confirmPasswordField.getText().toString().equals("")) {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);
                } else {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                if(s.toString().equals(passwordField.getText().toString()) && !s.equals("") && !passwordField.getText().toString().equals("")) {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_green, 0);
                } else {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_checked_gray, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        navigateBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                // Popping the back stack returns to whichever transaction added this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDialog("info", "");
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("help", "");
            }
        });

        // Clears the old errors and snapshots all inputs. The first failing rule in a fixed order
        // wins, so only one error is shown at a time. The order is: required fields, then email
        // format, email match, password match, and finally the password rule.
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                View focusView = null;
                emailField.setError(null);
                confirmEmailField.setError(null);
                passwordField.setError(null);
                confirmPasswordField.setError(null);
                neighbourhoodNameField.setError(null);
                email = emailField.getText().toString();
                confirmEmail = confirmEmailField.getText().toString();
                password = passwordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();
                neighbourhoodName = neighbourhoodNameField.getText().toString();
                // getSelectedItem needs an adapter with at least one entry; loadCountrySpinner
                // always adds "Malaysia" at position 0.
                selectedCountry = countrySpinner.getSelectedItem().toString();
                Log.d("VisitorSignUpAsMasterAdminFragment","country: "+selectedCountry);

                // cancel marks a text-field error shown through setError; selectRequired marks the
                // country case, which shows a toast instead.
                boolean cancel = false;
                boolean selectRequired = false;


                if (TextUtils.isEmpty(email)) {
                    emailField.setError(getString(R.string.error_field_required));
                    focusView = emailField;
                    cancel = true;
                } else if (TextUtils.isEmpty(confirmEmail)) {
                    confirmEmailField.setError(getString(R.string.error_field_required));
                    focusView = confirmEmailField;
                    cancel = true;
                } else if (TextUtils.isEmpty(password)) {
                    passwordField.setError(getString(R.string.error_field_required));
                    focusView = passwordField;
                    cancel = true;
                } else if (TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordField.setError(getString(R.string.error_field_required));
                    focusView = confirmPasswordField;
                    cancel = true;
                } else if(selectedCountry == ""){
                    focusView = countrySpinner;
                    selectRequired = true;
                } else if(TextUtils.isEmpty(neighbourhoodName)){
                    neighbourhoodNameField.setError(getString(R.string.error_field_required));
                    focusView = neighbourhoodNameField;
                    cancel = true;
                } else if (!CommonUtilities.isValidEmail(email)) {
                    emailField.setError(getString(R.string.error_invalid_email));
                    focusView = emailField;
                    cancel = true;
                } else if (!CommonUtilities.isValidEmail(confirmEmail)) {
                    confirmEmailField.setError(getString(R.string.error_invalid_email));
                    focusView = confirmEmailField;
                    cancel = true;
                } else if (!email.equals(confirmEmail)) {
                    confirmEmailField.setError(getString(R.string.error_email_no_match));
                    focusView = confirmEmailField;
                    cancel = true;
                } else if (!password.equals(confirmPassword)) {
                    confirmPasswordField.setError(getString(R.string.txt_password_not_match));
                    focusView = confirmPasswordField;
                    cancel = true;
                } else if (!CommonUtilities.isValidPassword(password) || password.length() < 8) {
                    confirmPasswordField.setError(getString(R.string.txt_password_requirement));
                    focusView = confirmPasswordField;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else if (selectRequired) {
                    focusView.requestFocusFromTouch();
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT).show();
                } else {
                    // Only the MD5 hex digest of the password is passed to the tasks.
                    String encodedPassword = CommonUtilities.md5Hex(password);

                    // The origin decides the request: search leads to a new neighbourhood with a
                    // name and country, and not-ready leads to sign-up to an existing company id.
                    if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {

                        // Both the network and the host must be available before a task starts.
                        // Otherwise any progress dialog is dismissed and a message dialog explains
                        // which check failed.
                        if (CommonUtilities.isNetworkAvailable(getActivity())) {

                            if(CommonUtilities.isHostReachable()){

                                VisitorSignUpTask visitorSignUpTask = new VisitorSignUpTask(signupAction,email,encodedPassword,neighbourhoodName,selectedCountry);
                                visitorSignUpTask.execute();

                                CommonUtilities.requestFlag = false;

                            } else {
                                CommonUtilities.dismissProgressDialog();
                                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host),
                                        false);
                            }
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection),
                                    false);
                        }

                    } else if (fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")) {

                        if (CommonUtilities.isNetworkAvailable(getActivity())) {

                            if(CommonUtilities.isHostReachable()){

                                // The name and country fields are not sent on this path; only the
                                // company id, email and hashed password are.
                                VisitorSignUpAddedTask visitorSignUpAddedTask = new VisitorSignUpAddedTask(addedSignupAction, companyId,email,encodedPassword);
                                visitorSignUpAddedTask.execute();

                                CommonUtilities.requestFlag = false;

                            } else {
                                CommonUtilities.dismissProgressDialog();
                                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host),
                                        false);
                            }
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection),
                                    false);
                        }

                    } else {
                        // With any other origin, submit does nothing after validation passes.
                        return;
                    }
                }
            }
        });

        // Adds a new search screen on top and hides this one rather than removing it. Popping the
        // back-stack entry therefore shows this form again with its entered values.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment fragment = new SearchNeighbourhoodFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "VisitorSignUpAsMasterAdminFragment");
                fragment.setArguments(args);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(VisitorSignUpAsMasterAdminFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("VisitorSignUpAsMasterAdminFragment");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Fills the spinner with "Malaysia" first, followed by every country name from the local
     * database; the country codes are not used.
     */
    public void loadCountrySpinner() {
        DatabaseHandler db = new DatabaseHandler(getActivity());

        List<Country> mL = db.getAllCountries();

        List<String> list = new ArrayList<String>();
        list.add("Malaysia");
        for (Country cn : mL) {
            String countryCode = cn.getCode();
            String countryName = cn.getName();
            countryCode.trim().equals("");
            list.add(countryName);
        }

        // Remove duplicate entries
        for (int i = 0; i < list.size(); i++) {
            // Removes later duplicates and keeps the first occurrence; j-- re-checks the index
            // that the removal shifted into. For example, [Malaysia, Chile, Malaysia, Peru]
            // becomes [Malaysia, Chile, Peru], so "Malaysia" stays at index 0.
            for (int j = i + 1; j < list.size(); j++) {
                if (list.get(i).equals(list.get(j))) {
                    list.remove(j);
                    j--;
                }
            }
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Resizes the shown selection text to common_font_size in pixels; the null check
                // covers callbacks that arrive without a view.
                TextView tv = (TextView) view ;
                float textFontSize = getResources().getDimension(R.dimen.common_font_size);
                if (tv != null) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,textFontSize);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                // The first entry is hidden in the dropdown list while it is the current selection
                if (position == 0 && countrySpinner.getSelectedItemPosition() == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                }
                else {
                    // Passing null instead of convertView forces a fresh view, so the zero-height
                    // placeholder is never reused for a visible row.
                    view = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };

        // The closed spinner uses simple_spinner_item, and the open list uses this dropdown layout
        // through getDropDownView.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        countrySpinner.setAdapter(dataAdapter);
        countrySpinner.setTitle(getResources().getString(R.string.txt_country));
    }

    /**
     * Sends a new-neighbourhood sign-up. It shows a progress dialog before the request and
     * dismisses it afterwards.
     */
    private class VisitorSignUpTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String signupAction;
        private final String companyName;
        private final String email;
        private final String password;
        private final String country;

        VisitorSignUpTask(final String signupAction, final String email, final String password, final String companyName, final String country) {
            this.signupAction = signupAction;
            this.companyName = companyName;
            this.email = email;
            this.password = password;
            this.country = country;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The constructor's companyName is the neighbourhood name entered in the form, not the
            // fragment's companyName field.
            requestParams.put("sAction", signupAction);
            requestParams.put("sCompanyName", companyName);
            requestParams.put("sEmail", email);
            requestParams.put("sPassword", password);
            requestParams.put("sCompanyCountry", country);
            response = webService.sendRequest(requestParams);

            // parseBoolean yields true only for the text "true", ignoring case, so any other
            // success value counts as failure and the error entry is read.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e("VisitorSignUpAsMasterAdminFragment", "Couldn't get any data from the url");
                errorMessage = response.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // On success the form and info button are hidden and the success layout is shown. On
            // failure, only these two exact server texts set a field error; any other text leaves
            // the form unchanged.
            if (success)
            {
                scrollView.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                emailField.setError(null);
                neighbourhoodNameField.setError(null);
            }
            else
            {
                if(errorMessage.equals("Neighbourhood name already exist.")){
                    neighbourhoodNameField.setError(errorMessage);
                    neighbourhoodNameField.requestFocus();
                } else if(errorMessage.equals("Email already exist.")) {
                    emailField.setError(errorMessage);
                    emailField.requestFocus();
                }
            }
        }
    }

    /**
     * Signs the email and hashed password up to an existing company by id. It reads the response
     * and updates the UI the same way as VisitorSignUpTask.
     */
    private class VisitorSignUpAddedTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String signupAction;
        private final int companyId;
        private final String email;
        private final String password;

        VisitorSignUpAddedTask(final String signupAction, final int companyId, final String email, final String password) {
            this.signupAction = signupAction;
            this.companyId = companyId;
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.put("sAction", signupAction);
            // The id is sent as an int under iCompanyId, while the other values are strings.
            requestParams.put("iCompanyId", companyId);
            requestParams.put("sEmail", email);
            requestParams.put("sPassword", password);
            response = webService.sendRequest(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e("VisitorSignUpAsMasterAdminFragment", "Couldn't get any data from the url");
                errorMessage = response.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // The neighbourhood-name error branch can only mark the field that was pre-filled with
            // the existing company name and disabled.
            if (success)
            {
                scrollView.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                emailField.setError(null);
                neighbourhoodNameField.setError(null);
            }
            else
            {
                if(errorMessage.equals("Neighbourhood name already exist.")){
                    neighbourhoodNameField.setError(errorMessage);
                    neighbourhoodNameField.requestFocus();
                }  else if(errorMessage.equals("Email already exist.")) {
                    emailField.setError(errorMessage);
                    emailField.requestFocus();
                }
            }
        }
    }
}
