/*
 * Runs a two-step payment form for a resident. The first step collects an invoice number, one or
 * more of four description checkboxes, an amount and a remark. The second step collects
 * block/street, unit number, owner name, mobile and email, which getUnitInfo prefills from the
 * server. Submitting the second step posts the form through submitPayment, whose response supplies
 * the gateway parameters that startPayment hands to the eGHL SDK. The gateway result comes back
 * through onActivityResult, which opens a success dialog on success. The paymentPending flag links
 * startPayment, onResume() and onActivityResult so that the back-navigation, Back and Submit
 * buttons are disabled and later re-enabled.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabMyProfileFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in fields because handleFormAction fills them on the UI thread, and
 * submitPayment and startPayment read them later, one of them from a background thread.
 */
public class MyPaymentAddFragment extends Fragment{


    /**
     * Copied from the SessionManager map in onCreate(). token and userId go into the unit lookup,
     * token into addPayment, and companyName becomes the gateway's merchant name. A key missing
     * from the map leaves its field null.
     */
    private String userName, companyId, companyName, companyLogo, userType, userId, token, userPhoto;
    /**
     * currency and defaultAmount are fixed values given to the gateway builder in startPayment, as
     * the currency code and the page timeout.
     */
    private String currency = "MYR", paymentReference = "", defaultAmount = "500";
    /**
     * Hold the last values read by handleFormAction: step one sets invoiceNo, description1-4,
     * amount and remark, and step two sets the address and contact fields. Unticked descriptions
     * are empty strings, so addPayment always receives all four description keys.
     */
    private String invoiceNo="", description1="", description2="", description3="", description4="", amount="", remark="", blockStreet="", unitNo="", ownerName="", ownerMobile="", email="" ;
    //Dialog
    private AlertDialog justificationDialog;
    //Local variables
    private ArrayList<String> selectedDescriptions = new ArrayList<>();
    //Views
    View indicator1, indicator2, indicatorLine;
    LinearLayout formFirst, formSecond, descriptionLayout;
    EditText invoiceNoEdit, otherDescriptionEdit, amountEdit, remarkEdit, blockStreetEdit, unitNoEdit, ownerNameEdit, ownerMobileEdit, emailEdit;
    CheckBox description1CheckBox, description2CheckBox, description3CheckBox, description4CheckBox;
    Button nextButton, backButton, submitButton;
    ImageView questionIcon;
    private ImageButton navigateBackButton;
    // Payment
    private com.eghl.sdk.params.PaymentParams.Builder paymentRequest;
    /**
     * Obtained from EGHL.getInstance() by initPaymentGateway() in onCreateView, before any click
     * can reach startPayment.
     */
    private com.eghl.sdk.EGHL paymentGateway;
    private AlertDialog paymentSuccessDialog;
    /**
     * Set just before the gateway is launched and cleared in onResume(), so the buttons are disabled only
     * once per payment started from this screen.
     */
    private boolean paymentPending = false;

    /**
     * Setup order matters. The gateway instance must exist before startPayment can run, and
     * bindViews must run before setClickListeners because the listeners are attached to the bound
     * fields. In this class, only the back-navigation button shows the action bar again after it
     * is hidden here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_payment_add, container, false);

        //Hide action bar
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        //Init payment gateway
        initPaymentGateway();

        bindViews(view);
        setClickListeners();

        // The session token and userId read in onCreate() are sent with this request.
        CommonUtilities.executeAsyncTask(new getUnitInfo());

        return view;
    }

    /**
     * Looks up every widget of both steps from the single inflated layout, so switching steps
     * later is only a change of visibility. The amount filter installed at the end limits typing
     * as DecimalDigitsInputFilter describes.
     */
    public void bindViews(View view){
        navigateBackButton = (ImageButton) view.findViewById(R.id.ib_navigate_back);

        indicator1 = view.findViewById(R.id.v_indicator1);
        indicatorLine = view.findViewById(R.id.v_indicator_line);
        indicator2 = view.findViewById(R.id.v_indicator2);

        formFirst = (LinearLayout) view.findViewById(R.id.ll_form_first);
        invoiceNoEdit = (EditText) view.findViewById(R.id.edt_invoice_no);
        descriptionLayout = (LinearLayout) view.findViewById(R.id.ll_cb_description);
        description1CheckBox = (CheckBox) view.findViewById(R.id.cb_description1);
        description2CheckBox = (CheckBox) view.findViewById(R.id.cb_description2);
        description3CheckBox = (CheckBox) view.findViewById(R.id.cb_description3);
        description4CheckBox = (CheckBox) view.findViewById(R.id.cb_description4);
        otherDescriptionEdit = (EditText) view.findViewById(R.id.edt_other);
        amountEdit = (EditText) view.findViewById(R.id.edt_amount);
        remarkEdit = (EditText) view.findViewById(R.id.edt_remark);

        nextButton = (Button) view.findViewById(R.id.btn_next);

        formSecond = (LinearLayout) view.findViewById(R.id.ll_form_second);
        blockStreetEdit = (EditText) view.findViewById(R.id.edt_block_street);
        unitNoEdit = (EditText) view.findViewById(R.id.edt_unit_no);
        ownerNameEdit = (EditText) view.findViewById(R.id.edt_owner_name);
        ownerMobileEdit = (EditText) view.findViewById(R.id.edt_owner_mobile);
        emailEdit = (EditText) view.findViewById(R.id.edt_email);
        questionIcon = (ImageView) view.findViewById(R.id.iv_question);
        backButton = (Button) view.findViewById(R.id.btn_back);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        //Restrict amount to 2 decimal places
        amountEdit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(2)});
    }

    /**
     * Reads the logged-in user's session once per fragment instance; these fields are not read
     * again if the session changes while this screen exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager sessionManager = new SessionManager(getActivity());
        HashMap<String, String> getUserDetailSession = sessionManager.getUserDetails();

        userName = getUserDetailSession.get("username");
        companyId = getUserDetailSession.get("companyid");
        companyName = getUserDetailSession.get("companyname");
        companyLogo = getUserDetailSession.get("companylogo");
        userType = getUserDetailSession.get("usertype");
        userId = getUserDetailSession.get("userid");
        token = getUserDetailSession.get("token");
        userPhoto = getUserDetailSession.get("userphoto");
    }

    //Form First: [Next] onClick
    //Form Second: [Back] [Submit] onClick
    public void handleFormAction(String section){
        // One dispatcher serves three buttons. "next" validates step one and swaps to step two,
        // "back" only swaps the forms and step indicators, and "submit" validates step two and
        // starts submitPayment. Any other string does nothing. Errors from the previous attempt
        // are cleared first, so only current problems show.
        if (section.equals("next")){
            //Reset all error msg
            invoiceNoEdit.setError(null);
            otherDescriptionEdit.setError(null);
            amountEdit.setError(null);
            description1CheckBox.setError(null);
            description2CheckBox.setError(null);
            description3CheckBox.setError(null);
            description4CheckBox.setError(null);
            remarkEdit.setError(null);

            // amountInvalid leads to a plain requestFocus, while descriptionInvalid leads to
            // focus-from-touch plus a toast. focusView holds whichever failing view was assigned
            // last.
            boolean amountInvalid = false, descriptionInvalid = false;
            View focusView = null;

            //Get value from Edittext
            remark = remarkEdit.getText().toString();
            amount = amountEdit.getText().toString().trim();

            //Check for a valid amount & format to 0.00
            if (TextUtils.isEmpty(amount)) {
                amountEdit.setError(getString(R.string.error_field_required));
                focusView = amountEdit;
                amountInvalid = true;
            } else {
                try {
                    // Normalises to two decimals with half-up rounding: "12.5" gives "12.50" and
                    // "7" gives "7.00". Text that BigDecimal cannot parse, such as a lone ".",
                    // becomes "0.00" and is then rejected below.
                    amount = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                } catch (NumberFormatException e) {
                    amount = "0.00";
                }
                //Remove all comma
                amount = amount.replaceAll(",", "");
                // Writing the normalised value back shows the user exactly the amount that will be
                // sent to the server and the gateway.
                amountEdit.setText(amount);

                // Zero after rounding is refused, which also catches the unparseable case that was
                // mapped to "0.00" above.
                if (amount.equals("0.00")) {
                    amountEdit.setError(getString(R.string.error_invalid_value));
                    focusView = amountEdit;
                    amountInvalid = true;
                }
            }

            //Get value from checkbox
            description1 = "";
            description2 = "";
            description3 = "";
            description4 = "";
            // Cleared on every Next press, so pressing Next again after going back does not
            // duplicate entries in the gateway description.
            selectedDescriptions.clear();

            //Check there is atleast 1 checkbox selected
            if(description1CheckBox.isChecked() || description2CheckBox.isChecked() || description3CheckBox.isChecked() || description4CheckBox.isChecked()){
                // The list keeps checkbox order 1 to 4, and that becomes the order of the joined
                // payment description.
                if (description1CheckBox.isChecked()){
                    description1 = description1CheckBox.getText().toString();
                    selectedDescriptions.add(description1);
                }
                if (description2CheckBox.isChecked()){
                    description2 = description2CheckBox.getText().toString();
                    selectedDescriptions.add(description2);
                }
                if (description3CheckBox.isChecked()){
                    description3 = description3CheckBox.getText().toString();
                    selectedDescriptions.add(description3);
                }
                if (description4CheckBox.isChecked()){
                    // The fourth box stands for free text. Its value comes from the Other field,
                    // not from the checkbox label, and it is added to the list only when
                    // non-empty.
                    description4 = otherDescriptionEdit.getText().toString().trim();

                    if (TextUtils.isEmpty(description4)) {
                        otherDescriptionEdit.setError(getString(R.string.error_field_required));
                        focusView = otherDescriptionEdit;
                        // An empty Other field is reported through amountInvalid, so the step
                        // fails and focusView, now the Other field, gets a plain requestFocus.
                        amountInvalid = true;
                    }else{
                        selectedDescriptions.add(description4);
                    }
                }
            }else{
                // No box is ticked, so every checkbox shows the error and the focus target becomes
                // their container, since no single box is at fault.
                focusView = descriptionLayout;
                description1CheckBox.setError(getString(R.string.error_one_field_required));
                description2CheckBox.setError(getString(R.string.error_one_field_required));
                description3CheckBox.setError(getString(R.string.error_one_field_required));
                description4CheckBox.setError(getString(R.string.error_one_field_required));
                descriptionInvalid = true;
            }

            //Get value from Edittext
            invoiceNo = invoiceNoEdit.getText().toString().trim();

            //Check all fields
            if (amountInvalid || descriptionInvalid){
                //Focus view
                if (amountInvalid) focusView.requestFocus();

                //Focus checkbox
                if (descriptionInvalid) {
                    // When both flags are set, both focus calls target the description container,
                    // because focusView was reassigned to it after the amount check. The toast
                    // fills the [field_name] placeholder with the description label.
                    focusView.requestFocusFromTouch();

                    Toast.makeText(getActivity(), getString(R.string.error_dynamic_field_required).replace("[field_name]", getString(R.string.txt_description)), Toast.LENGTH_LONG).show();
                }
            }else{
                // Step one passed: both indicators and the connecting line turn blue, and step two
                // replaces step one. Nothing is sent to the server yet.
                indicator1.setBackground(android.support.v4.content.ContextCompat.getDrawable(getContext(),R.drawable.shape_circle_blue));
                indicatorLine.setBackground(android.support.v4.content.ContextCompat.getDrawable(getContext(),R.drawable.shape_line_blue));
                indicator2.setBackground(android.support.v4.content.ContextCompat.getDrawable(getContext(),R.drawable.shape_circle_blue));
                formFirst.setVisibility(View.GONE);
                formSecond.setVisibility(View.VISIBLE);
            }
        }else if (section.equals("back")){
            // Returns to step one without clearing step two's inputs, and restores the grey second
            // indicator and line.
            indicator1.setBackground(android.support.v4.content.ContextCompat.getDrawable(getContext(),R.drawable.shape_circle_blue));
            indicatorLine.setBackground(android.support.v4.content.ContextCompat.getDrawable(getContext(),R.drawable.shape_line_grey));
            indicator2.setBackground(android.support.v4.content.ContextCompat.getDrawable(getContext(),R.drawable.shape_circle_grey));
            formFirst.setVisibility(View.VISIBLE);
            formSecond.setVisibility(View.GONE);
        }else if (section.equals("submit")){
            //Reset all error msg
            blockStreetEdit.setError(null);
            unitNoEdit.setError(null);
            ownerNameEdit.setError(null);
            ownerMobileEdit.setError(null);
            emailEdit.setError(null);

            // Each field is checked on its own, so all empty fields show errors at once. focusView
            // ends on the last failing field in check order: with both email and block/street
            // empty, block/street gets focus.
            boolean emailInvalid = false, ownerMobileInvalid = false, ownerNameInvalid = false, unitNoInvalid = false, blockStreetInvalid = false;
            View focusView = null;

            //Get value from Edittext
            email = emailEdit.getText().toString().trim();

            //Check for a valid email
            if (TextUtils.isEmpty(email)) {
                emailEdit.setError(getString(R.string.error_field_required));
                focusView = emailEdit;
                emailInvalid = true;
            }

            //Get value from Edittext
            ownerMobile = ownerMobileEdit.getText().toString().trim();

            //Check for a valid mobile
            if (TextUtils.isEmpty(ownerMobile)) {
                ownerMobileEdit.setError(getString(R.string.error_field_required));
                focusView = ownerMobileEdit;
                ownerMobileInvalid = true;
            }

            //Get value from Edittext
            ownerName = ownerNameEdit.getText().toString().trim();

            //Check for a valid owner name
            if (TextUtils.isEmpty(ownerName)) {
                ownerNameEdit.setError(getString(R.string.error_field_required));
                focusView = ownerNameEdit;
                ownerNameInvalid = true;
            }

            //Get value from Edittext
            unitNo = unitNoEdit.getText().toString().trim();

            //Check for a valid unitNo
            if (TextUtils.isEmpty(unitNo)) {
                unitNoEdit.setError(getString(R.string.error_field_required));
                focusView = unitNoEdit;
                unitNoInvalid = true;
            }

            //Get value from Edittext
            blockStreet = blockStreetEdit.getText().toString().trim();

            //Check for a valid block / street
            if (TextUtils.isEmpty(blockStreet)) {
                blockStreetEdit.setError(getString(R.string.error_field_required));
                focusView = blockStreetEdit;
                blockStreetInvalid = true;
            }

            //Check all fields
            if (emailInvalid || ownerMobileInvalid || ownerNameInvalid || unitNoInvalid || blockStreetInvalid) {
                focusView.requestFocus();
            }else{
                // A new task instance is created per press, since an AsyncTask instance can
                // execute only once.
                new submitPayment().execute();
            }
        }
    }

    /**
     * Built as a non-cancelable dialog, so the user has to pick one of its two buttons. More
     * resets step one for another payment, and OK leaves for the profile screen.
     */
    private void showPaymentSuccessDialog(){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_payment_success, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        //Init view
        TextView description = (TextView) view.findViewById(R.id.tv_success_desc);
        Button ok = (Button) view.findViewById(R.id.btn_ok);
        Space space = (Space) view.findViewById(R.id.space_btn);
        Button more = (Button) view.findViewById(R.id.btn_more);
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);

        //Change background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The dialog drawables are applied only on Lollipop and later; on older versions these
            // backgrounds are left unchanged.
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button_left);
            more.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // The window background is made transparent so that only the layout's own background shows
        // around the content.
        paymentSuccessDialog = builder.create();
        paymentSuccessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        paymentSuccessDialog.show();

        //More click listener
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Reset all value
                invoiceNoEdit.setText("");
                // Clears step one and the email field only. Block/street, unit no, owner name and
                // mobile keep their values, so the next payment starts with the same prefilled
                // address.
                description1CheckBox.setChecked(false);
                description2CheckBox.setChecked(false);
                description3CheckBox.setChecked(false);
                description4CheckBox.setChecked(false);
                otherDescriptionEdit.setVisibility(View.INVISIBLE);
                otherDescriptionEdit.setText("");
                amountEdit.setText("");
                remarkEdit.setText("");
                emailEdit.setText("");

                //Back to form 1
                indicator1.setBackground(android.support.v4.content.ContextCompat.getDrawable(getContext(),R.drawable.shape_circle_blue));
                // Uses the same indicator state as the back action, so the flow restarts at step
                // one.
                indicatorLine.setBackground(android.support.v4.content.ContextCompat.getDrawable(getContext(),R.drawable.shape_line_grey));
                indicator2.setBackground(android.support.v4.content.ContextCompat.getDrawable(getContext(),R.drawable.shape_circle_grey));
                formFirst.setVisibility(View.VISIBLE);
                formSecond.setVisibility(View.GONE);

                paymentSuccessDialog.dismiss();
            }
        });

        //Ok click listener
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentSuccessDialog.dismiss();
                // Open the profile page on tab 2
                Fragment fragment = new TabMyProfileFragment();
                Bundle args = new Bundle();
                args.putInt("selectedTab", 2);
                fragment.setArguments(args);

                // Replaces the content of frame_container with the profile fragment, which
                // receives selectedTab 2. The transaction is not added to the back stack.
                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.replace(R.id.frame_container,fragment);
                fragmentManager.commit();
            }
        });
    }

    /**
     * Fetches the user's unit details on a background thread and prefills step two. It runs once
     * from onCreateView, and its result touches views only in onPostExecute on the UI thread.
     */
    private class getUnitInfo extends AsyncTask<Void, Void, Boolean> {

        RequestParams request = new RequestParams();
        String action = "getMyUnitInformation";
        /**
         * These start as "", so a row missing a key leaves that value empty rather than null when
         * it is written into the fields.
         */
        String unitNo = "", street = "", unitBlock = "", name = "", mobile = "";
        HashMap<String, Object> response;
        JSONArray data;
        Boolean success;

        @Override
        protected Boolean doInBackground(Void... params) {
            request.put("sAction",action);
            request.put("sToken",token);
            request.put("iCompanyUserId",userId);
            WebService webService = new WebService();
            response = webService.sendRequest(request);

            // The "success" entry of the WebService map decides both whether data is parsed and
            // whether the fields are filled later.
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success){
                try {
                    data = new JSONArray(response.get("data").toString());

                    // Each row overwrites the same fields, so with several units the last row's
                    // values win. A row that fails part-way keeps the keys read before the
                    // failure, and the remaining keys keep what an earlier row left.
                    for (int i = 0, count = data.length(); i < count; i++) {
                        try {
                            JSONObject jsonObject = data.getJSONObject(i);
                            unitNo = jsonObject.getString("UnitNo");
                            street = jsonObject.getString("Street");
                            unitBlock = jsonObject.getString("UnitBlock");
                            name = jsonObject.getString("Name");
                            mobile = jsonObject.getString("Mobile");
                        } catch (JSONException e) {
                            Log.e("MyPaymentAddFragment", action+" Error:"+e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("MyPaymentAddFragment", action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    // Reached when the response map has no "data" entry, because toString() is
                    // then called on null.
                    Log.e("MyPaymentAddFragment", "Webservice " + action + " returns null. Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The text fields are filled only when isAdded() is true and the request reported success.
            if (isAdded() && success){
                ownerNameEdit.setText(name);
                ownerMobileEdit.setText(mobile);
                unitNoEdit.setText(unitNo);

                // Block takes priority over street: with UnitBlock "B" and Street "Jalan 1", the
                // field gets "B" and the block hint. When both are empty, the field keeps its
                // current text and hint.
                if (!unitBlock.equals("")){
                    blockStreetEdit.setHint(getString(R.string.txt_block_no_));
                    blockStreetEdit.setText(unitBlock);
                }else if (!street.equals("")){
                    blockStreetEdit.setHint(getString(R.string.txt_street_no_));
                    blockStreetEdit.setText(street);
                }
            }
        }
    }

    /**
     * Posts the step-one data and the email to addPayment. On success it takes the gateway
     * parameters from the first data row and launches the payment. A progress dialog covers the
     * call from onPreExecute to onPostExecute.
     */
    private class submitPayment extends AsyncTask<Void, Void, Boolean> {

        RequestParams request = new RequestParams();
        String action = "addPayment";
        HashMap<String, Object> response;
        JSONArray data;
        Boolean success;
        WebService webService = new WebService();

        private String merchantReference;
        private String paymentId;
        private String orderNumber;
        private String serviceId;
        private String password;
        private String gateway;
        private String merchantReturnUrl;

        @Override
        protected Boolean doInBackground(Void... params) {
            request.put("sAction",action);
            request.put("sToken",token);

            // Only the step-one values and the email go to the server here; owner name and mobile
            // are passed to the gateway later instead.
            request.put("sInvoiceNo",invoiceNo);
            request.put("sDescription1",description1);
            request.put("sDescription2",description2);
            request.put("sDescription3",description3);
            request.put("sDescription4",description4);
            request.put("sAmount",amount);
            request.put("sRemark",remark);
            request.put("sEmail",email);

            response = webService.sendRequest(request);

            success = Boolean.parseBoolean(response.get("success").toString());

            if (success){
                try {
                    data = new JSONArray(response.get("data").toString());

                    try {
                        // Only the first row is read. A missing key stops reading at that point
                        // and leaves the later values null, while success stays as the server
                        // reported it.
                        JSONObject jsonObject = data.getJSONObject(0);
                        paymentId = jsonObject.getString("paymentid");
                        orderNumber = jsonObject.getString("ordernumber");
                        serviceId = jsonObject.getString("serviceid");
                        password = jsonObject.getString("password");
                        gateway = jsonObject.getString("ghlgateway");
                        merchantReturnUrl = jsonObject.getString("merchantreturnurl");
                    } catch (JSONException e) {
                        Log.e("MyPaymentAddFragment", action+" Error:"+e);
                    }
                } catch (JSONException e) {
                    Log.e("MyPaymentAddFragment", action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("MyPaymentAddFragment", "Webservice " + action + " returns null. Error: " + e);
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismissed before either branch, so the progress dialog never stays up over the
            // gateway or the error message.
            CommonUtilities.dismissProgressDialog();

            if (success){
                //Start payment
                startPayment("payment", paymentId, orderNumber, serviceId, password, merchantReturnUrl, merchantReference, gateway);
            }else{
                // A server-side failure shows the generic no-result message. The form stays on
                // step two with its values, ready for another attempt.
                CommonUtilities.showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Fills an eGHL PaymentParams builder from the server values and the form fields, then hands
     * the bundle to the SDK together with the host activity. Only type "payment" has a case; any
     * other type does nothing.
     */
    private void startPayment(String type, String paymentId, String orderNumber, String serviceId, String password, String merchantReturnUrl, String transactionId, String gateway) {
        switch (type) {
            case "payment":

                //set attributes
                paymentRequest = new com.eghl.sdk.params.PaymentParams.Builder();
                paymentRequest.setServiceId(serviceId);
                paymentRequest.setPassword(password);
                paymentRequest.setAmount(amount);
                //Selected descriptions joined by comma
                paymentRequest.setPaymentDesc(TextUtils.join(", ", selectedDescriptions));
                // Customer details come from step two and the merchant name from the session, so
                // they reflect what the user last validated.
                paymentRequest.setCustName(ownerName);
                paymentRequest.setCustPhone(ownerMobile);
                paymentRequest.setCustEmail(email);
                paymentRequest.setMerchantName(companyName);
                paymentRequest.setPaymentId(paymentId);
                paymentRequest.setOrderNumber(orderNumber);
                paymentRequest.setCurrencyCode(currency);
                paymentRequest.setLanguageCode("EN");
                paymentRequest.setPageTimeout(defaultAmount);
                paymentRequest.setTransactionType("SALE");
                paymentRequest.setPaymentMethod("ANY");
                paymentRequest.setPaymentGateway(gateway);
                paymentRequest.setMerchantReturnUrl(merchantReturnUrl);
                // The same server-supplied URL serves as both the return address and the callback
                // address.
                paymentRequest.setMerchantCallbackUrl(merchantReturnUrl);

                // Set before launching so that onResume() disables the buttons while the gateway is in
                // front.
                paymentPending = true;

                // The SDK is given the activity rather than this fragment, so the result reaches
                // this fragment's onActivityResult only if the activity passes it on.
                Bundle bundle = paymentRequest.build();

                //Initiate a payment request
                paymentGateway.executePayment(bundle, getActivity());
        }
    }

    /**
     * Called once from onCreateView; storing the instance lets startPayment use it without looking
     * it up again.
     */
    private void initPaymentGateway(){
        paymentGateway = com.eghl.sdk.EGHL.getInstance();
    }

    /**
     * Shows the explanation of why an email is asked for. It opens from the question icon and,
     * being non-cancelable, closes only through its OK button.
     */
    private void showJustificationDialog(){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        //Init view
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        TextView message = (TextView) view.findViewById(R.id.tv_msg);
        Button ok = (Button) view.findViewById(R.id.btn_ok);

        //Change background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        icon.setImageResource(R.drawable.ic_question);
        message.setText(getString(R.string.txt_email_justification));

        justificationDialog = builder.create();
        justificationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        justificationDialog.show();

        //Close dialog
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                justificationDialog.dismiss();
            }
        });
    }

    /**
     * Wires every interactive view once per created view. Next, Back and Submit share
     * handleFormAction through a section key.
     */
    public void setClickListeners(){
        // Shows the action bar again before popping, undoing the hide in onCreateView so it does
        // not stay hidden after leaving.
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show action bar
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                //Back to previous screen
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        //Next onClick
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFormAction("next");
            }
        });

        //Questionmark onClick
        questionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJustificationDialog();
            }
        });

        //Back onClick
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFormAction("back");
            }
        });

        //Submit onClick
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFormAction("submit");
            }
        });

        //Other edittext show/hide based on checkbox status
        description4CheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // INVISIBLE rather than GONE keeps the Other field's space, so the layout does not
                // shift when the box is toggled. Text typed there is kept while it is hidden.
                if(isChecked){
                    otherDescriptionEdit.setVisibility(View.VISIBLE);
                    otherDescriptionEdit.requestFocus();
                }else{
                    otherDescriptionEdit.setVisibility(View.INVISIBLE);
                }
            }
        });

        //Hide keyboard
        invoiceNoEdit.setOnFocusChangeListener(focusChangeListener);
        // One shared listener hides the keyboard whenever any of these fields loses focus.
        otherDescriptionEdit.setOnFocusChangeListener(focusChangeListener);
        amountEdit.setOnFocusChangeListener(focusChangeListener);
        remarkEdit.setOnFocusChangeListener(focusChangeListener);
        blockStreetEdit.setOnFocusChangeListener(focusChangeListener);
        unitNoEdit.setOnFocusChangeListener(focusChangeListener);
        ownerNameEdit.setOnFocusChangeListener(focusChangeListener);
        ownerMobileEdit.setOnFocusChangeListener(focusChangeListener);
        emailEdit.setOnFocusChangeListener(focusChangeListener);
    }

    /**
     * Handles the gateway result for request code 321. resultCode 0 opens the success dialog,
     * every result re-enables the buttons, and other request codes are ignored. data is read only
     * on the success path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        switch (requestCode) {
            case 321: // Payment request
                String message = "";

                switch (resultCode) {
                    case 0: // Success
                        message = "onActivityResult: payment successful";
                        String txnStatus = data.getStringExtra("TxnStatus");
                        String txnMessage = data.getStringExtra("TxnMessage");

                        //Show success dialog
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPaymentSuccessDialog();
                            }
                        });

                        break;
                    case 1: // Failure
                        message = "onActivityResult: payment failure";
                        break;
                    default: // Other result code
                        message = "onActivityResult: " + resultCode;
                        break;
                }

                // The result is only logged. A failed payment leaves the form as it was, so the
                // user can submit again.
                Log.d("MyPaymentAddFragment", message);

                // Runs for every result code, undoing the disabling done in onResume().
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigateBackButton.setEnabled(true);
                        submitButton.setEnabled(true);
                        backButton.setEnabled(true);
                    }
                });
                break;
        }
    }


    //Disable the buttons while a payment started from this screen is pending
    @Override
    public void onResume() {
        // Runs on every resume, including the first, but acts only after startPayment has set
        // paymentPending.
        super.onResume();

        // Acts once per payment: clearing the flag means later onResume() calls leave the buttons as they
        // are.
        if(paymentPending){
            //Disable navigation, back and submit buttons
            navigateBackButton.setEnabled(false);
            backButton.setEnabled(false);
            submitButton.setEnabled(false);
            paymentPending = false;
        }
    }

    // Hides the keyboard when a field loses focus
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        // Only losing focus matters; gaining focus leaves the keyboard as the system shows it.
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                hideKeyboard(view);
            }
        }
    };

    // Method to hide keyboard
    public void hideKeyboard(View v) {
        // Needs the fragment to be attached, since getActivity() supplies the system service. The
        // window token of the view that lost focus identifies the window the keyboard is hidden
        // from.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Validates the text already in the field (the spanned argument), not the text that would
     * result. When that existing text does not match, it rejects the incoming characters.
     */
    public class DecimalDigitsInputFilter implements InputFilter{

        Pattern pattern;

        public DecimalDigitsInputFilter(int digits) {
            // With digits = 2 the pattern is [0-9]+((\.[0-9]{0,1})?)||(\.)?, which accepts one or
            // more digits with an optional point and up to one decimal, the empty string, or a
            // lone point. Because the existing text may hold at most digits-1 decimals, one more
            // keystroke reaches the limit.
            pattern = Pattern.compile("[0-9]+((\\.[0-9]{0,"+(digits-1)+"})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {

            // Trace: "12.3" matches, so typing 4 is allowed and gives "12.34". "12.34" has two
            // decimals and fails, so any further insertion is blocked wherever the cursor is.
            // Deletions still go through because their source is already empty.
            Matcher matcher = pattern.matcher(spanned);
            if(!matcher.matches())
                return "";
            // Returning null tells the framework to accept the change unaltered, while the ""
            // returned above replaces the inserted characters with nothing.
            return null;
        }
    }
}
