/*
 * Collects a description, amount and email for a free-form payment, validates them, registers the
 * payment with the server and then passes the returned gateway credentials to the payment library.
 * The continue button stores the validated inputs in fragment fields. submitOtherPayment checks
 * connectivity and starts AddOtherPaymentTask, whose onPostExecute calls startPaymentRequest; that
 * method reads the same fields back to build the gateway request. The payment screen reports back
 * through onActivityResult, which shows a success or failure dialog. Both dialogs open
 * TabPaymentFragment with After_Payment set, and fragmentFromRoot decides in which order the back
 * stack is cleared.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabPaymentFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherPaymentFragment extends Fragment {
    private final String TAG = "OtherPaymentFragment";

    /**
     * Sent to the server as sAction. It is passed into every AddOtherPaymentTask.
     */
    String action = "addOtherPayment";
    ProgressDialog progressDialog;
    /**
     * A single instance is shared by every task this fragment starts. Each run puts the same five
     * keys, so the values from the last submission replace the earlier ones.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute.
     */
    Boolean success;
    JSONArray dataArray;
    HashMap<String, Object> response;
    private SessionManager session;

    /**
     * These empty defaults are replaced in onCreate by values from the session's user details.
     */
    private String token = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String condoId;
    private String companyId;
    private String companyName;
    private String description;
    private String amount;
    private String email;

    /**
     * Currency code passed unchanged to the gateway request.
     */
    private String currency = "MYR";
    /**
     * Used only as the gateway page timeout in startPaymentRequest, never as a payment amount.
     */
    private String defaultAmount = "500";

    /**
     * Set to true just before the payment library is started, and cleared again by the next
     * onResume.
     */
    private boolean paymentInProgress = false;

    private com.eghl.sdk.EGHL paymentManager;

    private com.eghl.sdk.params.PaymentParams.Builder paymentRequest;
    /**
     * Shared by the success and failure dialogs. Each OK listener dismisses whichever dialog was
     * assigned last.
     */
    private AlertDialog dialog;

    /**
     * fragmentFrom is only logged. fragmentFromRoot decides the navigation after payment and is
     * passed on to TabPaymentFragment.
     */
    private String fragmentFrom;
    private String fragmentFromRoot;

    private LinearLayout rootLayout;
    private ImageButton backButton;
    private TextView hostNameText;
    private EditText descriptionEdit;
    private EditText amountEdit;
    private EditText emailEdit;
    private Button continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that AddOtherPaymentTask can show and dismiss the same dialog on every
        // submission.
        progressDialog = new ProgressDialog(getActivity());
        session = new SessionManager(getActivity().getApplicationContext());
        session.redirectToLogin();
        // Reads the token, user type, ids, names, condo id and company id from the session. The
        // token goes to the server, and companyName becomes the merchant name in the gateway
        // request.
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        companyName = user.get("companyname");
        Log.d(TAG,"usertype: " + userType);

        // With no arguments both navigation fields stay null.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.fragmentFrom = bundle.getString("FRAGMENT_FROM");
            this.fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            Log.d(TAG,"bundle: " + bundle + this.fragmentFrom);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other_payment, container, false);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The action bar stays hidden while this screen is shown. The back button shows it again
        // before popping.
        activity.getSupportActionBar().hide();

        // The payment library instance is fetched before any listener can start a payment.
        this.initPaymentManager();

        bindViews(view);
        setupListeners();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the in-progress flag the first time the fragment resumes after a payment was
        // started.
        if (this.paymentInProgress) {
            this.paymentInProgress = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "activity result code: " + requestCode + ", results: " + resultCode);
        // result of the payment screen
        if (requestCode == 321) {
            // Result codes -999 and 1 are handled as failure, 0 as success, and every other code
            // is only logged.
            switch (resultCode) {
                case -999:
                case 1:
                    Log.d(TAG, "onActivityResult: payment failure");
                    // Each dialog is posted through runOnUiThread, so it is built on the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailureDialog();
                        }
                    });
                    break;

                case 0:
                    Log.d(TAG, "onActivityResult: payment successful");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSuccessDialog();
                        }
                    });
                    break;

                default:
                    Log.d(TAG, "onActivityResult: " + resultCode);
                    break;
            }

            // Runs for every result code under this request code, including codes that are only
            // logged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backButton.setEnabled(true);
                    continueButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Looks up the widgets the listeners and the validation use. It must run before
     * setupListeners, which dereferences these fields.
     */
    public void bindViews(View v) {
        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);

        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) v.findViewById(R.id.tv_host_name);
        descriptionEdit = (EditText) v.findViewById(R.id.edt_description);
        amountEdit = (EditText) v.findViewById(R.id.edt_amount);
        emailEdit = (EditText) v.findViewById(R.id.edt_email);
        continueButton = (Button) v.findViewById(R.id.btn_continue);

        // The header text is fixed to the other-payment title.
        hostNameText.setText(getResources().getString(R.string.txt_other_payment));
    }

    public void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the action bar hidden in onCreateView, then returns to the previous
                // back stack entry.
                final AppCompatActivity activity = (AppCompatActivity) getActivity();
                activity.getSupportActionBar().show();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        // Returning false leaves the touch unconsumed, so the layout's normal handling still runs
        // after the keyboard is hidden.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Each input hides the keyboard when it loses focus.
        descriptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset errors.
                descriptionEdit.setError(null);
                amountEdit.setError(null);
                emailEdit.setError(null);

                // The description is taken untrimmed. The amount is trimmed before parsing.
                description = descriptionEdit.getText().toString();
                amount = amountEdit.getText().toString().trim();

                // Normalises the amount to two decimals: "7" becomes "7.00", "12.345" rounds half
                // up to "12.35", and "0" becomes "0.00". Text that BigDecimal cannot parse, such
                // as "abc", is cleared to "".
                if (!amount.isEmpty()) {
                    try {
                        amount = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                        amount = amount.replaceAll(",", "");
                        // Writes the normalised value back, so the user sees exactly what will be
                        // charged.
                        amountEdit.setText(amount);
                    } catch (NumberFormatException e) {
                        // not a number, reported as an empty amount below
                        amount = "";
                    }
                }

                // The email is taken untrimmed, so surrounding spaces make the pattern match fail.
                email = emailEdit.getText().toString();

                // Description, amount and email are checked in that order. Only the first failing
                // field gets an error and the focus. A zero amount reaches the check already
                // normalised, for example "0" as "0.00", which is one of the rejected strings.
                View focusView = null;
                boolean cancel = false;

                if (TextUtils.isEmpty(description)) {
                    descriptionEdit.setError(getResources().getString(R.string.txt_empty_payment_description));
                    focusView = descriptionEdit;
                    cancel = true;
                } else if (TextUtils.isEmpty(amount) || amount.equals("0") || amount.equals(".") || amount.equals("0.") || amount.equals("0.0") || amount.equals("0.00") || amount.equals(".0") || amount.equals(".00")) {
                    amountEdit.setError(getResources().getString(R.string.txt_empty_payment_amount));
                    focusView = amountEdit;
                    cancel = true;
                } else if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailEdit.setError(getResources().getString(R.string.txt_invalid_email_address));
                    focusView = emailEdit;
                    cancel = true;
                }

                // Nothing is sent unless all three checks passed.
                if (cancel) {
                    // There was an error; don't attempt submitting and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    submitOtherPayment(description,amount, email);
                }
            }
        });
    }

    /**
     * Starts the task only when the device has a network and the host is reachable. needsRefresh
     * is cleared right after the task starts. In either failure case any CommonUtilities progress
     * dialog is dismissed before the matching message dialog is shown.
     */
    private void submitOtherPayment(String description, String amount, String email) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()){
                new AddOtherPaymentTask(action, token, description, amount, email).execute();
                CommonUtilities.needsRefresh = false;
            }else {
                CommonUtilities.dismissProgressDialog();
                String failMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), failMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String failMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), failMsg, false);
        }
    }

    /**
     * Only the "payment" type builds and runs a request; any other value does nothing. The amount,
     * description and email come from the fragment fields set by the continue button, not from the
     * task's copies. The remaining values come from the server response.
     */
    private void startPaymentRequest(
            String paymentType,
            String paymentId,
            String orderNum,
            String paymentUsername,
            String paymentPassword,
            String paymentReturnUrl,
            String successUrl,
            String custName,
            String custPhone,
            String custIp
    ) {
        switch (paymentType) {
            case "payment":
                // build the gateway request and hand it to the payment library
                paymentRequest = new com.eghl.sdk.params.PaymentParams.Builder();
                // The server's service id and password act as the gateway login. The server's
                // name, mobile and IP identify the customer.
                paymentRequest.setServiceId(paymentUsername);
                paymentRequest.setPassword(paymentPassword);
                paymentRequest.setAmount(amount);
                paymentRequest.setPaymentDesc(description);
                paymentRequest.setCustName(custName);
                paymentRequest.setCustPhone(custPhone);
                paymentRequest.setCustEmail(email);
                paymentRequest.setCustIp(custIp);
                paymentRequest.setMerchantName(companyName);
                paymentRequest.setPaymentId(paymentId);
                paymentRequest.setOrderNumber(orderNum);
                paymentRequest.setCurrencyCode(currency);
                paymentRequest.setLanguageCode("EN");
                // The page timeout takes the value held in defaultAmount.
                paymentRequest.setPageTimeout(defaultAmount);
                paymentRequest.setTransactionType("SALE");
                paymentRequest.setPaymentMethod("ANY");
                // The ghlgateway value from the server, received here as successUrl, becomes the
                // gateway URL. The merchant return URL is used for both the callback and the
                // return address.
                paymentRequest.setPaymentGateway(successUrl);
                paymentRequest.setMerchantCallbackUrl(paymentReturnUrl);
                paymentRequest.setMerchantReturnUrl(paymentReturnUrl);

                // The flag is raised before executePayment, so the next onResume clears it.
                this.paymentInProgress = true;
                Bundle requestBundle = paymentRequest.build();
                this.paymentManager.executePayment(requestBundle, getActivity());
                break;
        }
    }

    /**
     * Shows a non-cancelable dialog with the success message. Its OK button replaces the content
     * with TabPaymentFragment and passes After_Payment "Y" and the original root.
     */
    private void showSuccessDialog() {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        final TextView textView = (TextView) dialogView.findViewById(R.id.tv_msg);
        final ImageView image = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The rounded dialog backgrounds are applied only on Lollipop and later. Older versions
        // keep the layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure to set the icon or the text is only logged, and the dialog is still shown.
        try {
            image.setImageResource(R.drawable.dialog_icon_thick);
            final String textContent = getResources().getString(R.string.txt_transaction_success);
            textView.setText(textContent);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        // The transparent window background lets the layout's own background form the visible
        // dialog shape.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Bundle bundle_refresh = new Bundle();
                bundle_refresh.putString("FRAGMENT_FROM", fragmentFromRoot);
                bundle_refresh.putString("After_Payment", "Y");

                Fragment fragobj = new TabPaymentFragment();
                fragobj.setArguments(bundle_refresh);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // From the home bottom menu, the payment tab replaces the content without a back
                // stack entry, and the existing stack is then cleared. From any other root the
                // stack is cleared first, and the tab is added under the root's name, so back
                // returns there.
                if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fragobj);
                    ft.commit();
                    popBackStackIfAny();
                } else {
                    popBackStackIfAny();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fragobj);
                    ft.addToBackStack(fragmentFromRoot);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Matches showSuccessDialog step for step and differs only in the alert icon and the failure
     * message. A change to the navigation must be made in both places.
     */
    private void showFailureDialog() {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        final TextView textView = (TextView) dialogView.findViewById(R.id.tv_msg);
        final ImageView image = (ImageView) dialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            image.setImageResource(R.drawable.icon_alert);
            final String textContent = getResources().getString(R.string.txt_transaction_fail);
            textView.setText(textContent);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                Bundle bundle_refresh = new Bundle();
                bundle_refresh.putString("FRAGMENT_FROM", fragmentFromRoot);
                bundle_refresh.putString("After_Payment", "Y");

                Fragment fragobj = new TabPaymentFragment();
                fragobj.setArguments(bundle_refresh);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fragobj);
                    ft.commit();
                    popBackStackIfAny();
                } else {
                    popBackStackIfAny();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fragobj);
                    ft.addToBackStack(fragmentFromRoot);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Pops back to the oldest entry, including that entry, which empties the whole back stack.
     * When the stack is empty it does nothing.
     */
    private void popBackStackIfAny() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            int id = fragmentManager.getBackStackEntryAt(0).getId();
            // flag 1 also pops the entry itself
            fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The payment library instance is held for startPaymentRequest.
     */
    private void initPaymentManager(){
        this.paymentManager = com.eghl.sdk.EGHL.getInstance();
    }

    /**
     * Sends the payment details to the server off the UI thread and stores the gateway parameters
     * returned in the response. On success it starts the payment screen, and otherwise it shows a
     * no-result message.
     */
    private class AddOtherPaymentTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String description;
        private final String amount;
        private final String email;

        /**
         * These fields are filled from the response in doInBackground and read in onPostExecute.
         */
        private String paymentId;
        private String orderNumber;
        private String serviceId;
        private String password;
        private String merchantReturnUrl;
        private String ghlGateway;
        private String name;
        private String mobile;
        private String custIp;

        WebService webService = new WebService();

        AddOtherPaymentTask(String action, String token, String description, String amount, String email) {
            this.action = action;
            this.token = token;
            this.description = description;
            this.amount = amount;
            this.email = email;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A non-cancelable dialog blocks input until onPostExecute dismisses it. The custom
            // loading layout is set after show().
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Fills the shared request params. Any earlier values under the same keys are
            // overwritten.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sDescription", description);
            requestParams.put("sAmount", amount);
            requestParams.put("sEmail", email);

            response = webService.sendRequest(requestParams);

            // Boolean.parseBoolean yields true only for the text "true", ignoring case. Any other
            // value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            // the response carries the gateway password, so only the outcome is logged
            Log.d("RESPONSE", "success: " + success);
            if (success) {
                try {
                    //Get json array from response string if success is true
                    dataArray = new JSONArray(response.get("data").toString());

                    // Each object overwrites the same fields, so when the array holds several
                    // objects the last one wins.
                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject jsonObject = dataArray.getJSONObject(i);

                        paymentId = jsonObject.getString("paymentid");
                        orderNumber = jsonObject.getString("ordernumber");
                        serviceId = jsonObject.getString("serviceid");
                        password = jsonObject.getString("password");
                        merchantReturnUrl = jsonObject.getString("merchantreturnurl");
                        ghlGateway = jsonObject.getString("ghlgateway");
                        name = jsonObject.getString("name");
                        mobile = jsonObject.getString("mobile");
                        custIp = jsonObject.getString("custip");
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // Runs on the UI thread after doInBackground. The payment starts only when the server
            // reported success.
            if (success) {
                startPaymentRequest("payment", paymentId, orderNumber, serviceId, password, merchantReturnUrl, ghlGateway, name, mobile, custIp);

            } else {
                CommonUtilities.showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
            }

        }

    }

    /**
     * Hides the soft keyboard attached to the given view's window, with no extra flags.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
