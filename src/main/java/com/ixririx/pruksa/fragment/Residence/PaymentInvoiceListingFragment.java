/*
 * Lists the signed-in user's billing accounts with their open invoices, keeps a running total per
 * account as invoices are ticked and amounts edited, and starts a card payment for one account at
 * a time. onCreate reads the session and arguments, then onCreateView finds the views and calls
 * loadInvoices, whose GetMyInvoicesPaymentTask fills the accounts list and a flat invoices list.
 * Its onPostExecute sizes the per-row view arrays and calls addAccountView for each account in
 * order, sharing offset counters that map each account's rows onto flat indexes. Pay Now goes
 * through addInvoicePayment and AddInvoicePaymentTask to startPaymentRequest, and onActivityResult
 * shows a dialog whose button opens TabPaymentFragment.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabPaymentFragment;
import com.ixririx.pruksa.entity.eBilling.Account;
import com.ixririx.pruksa.entity.eBilling.Invoice;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row views live in parallel arrays indexed in two ways: per-account arrays by account position,
 * per-invoice arrays by the flat position of the invoice in the invoices list.
 */
public class PaymentInvoiceListingFragment extends Fragment{
    /**
     * Shared by both tasks: created in onCreate, shown in each task's onPreExecute and dismissed
     * in its onPostExecute.
     */
    private ProgressDialog progressDialog;

    private LinearLayout paymentLayout;
    private ImageButton backButton;

    /* host group variables */
    private TextView hostNameView;
    private LinearLayout invoiceParentLayout;
    private ScrollView invoiceScrollView;

    /**
     * Sent as sAction. GetMyInvoicesPaymentTask tests its action against getInvoicesAction with
     * ==, which holds because loadInvoices passes this very field object.
     */
    private String getInvoicesAction = "getMyInvoicesPayment",
            addPaymentAction = "addInvoicePayment";

    /**
     * Scratch array overwritten by whichever task's doInBackground runs; it is read only inside
     * that same method.
     */
    private JSONArray dataArray;

    /**
     * Each task replaces this with a fresh RequestParams before filling it, so keys from an
     * earlier request are not sent again.
     */
    private RequestParams requestParams = new RequestParams();

    /**
     * Written by a task's doInBackground and read by the same task's onPostExecute; both task
     * classes share these two fields.
     */
    private HashMap<String, Object> response;
    private Boolean success;

    private SessionManager sessionManager;

    /**
     * Filled from the session's user details in onCreate; token goes with every request and
     * companyName becomes the merchant name of the payment.
     */
    private String token = "", userId = "", companyId = "", userType = "",
            remarks = "", companyName = "";

    /**
     * Raw JSON text of the account and invoice arrays of the data entry being parsed.
     */
    private String accountsJson, invoicesJson;

    /**
     * Appended to by GetMyInvoicesPaymentTask and cleared by loadInvoices before each fetch.
     */
    private ArrayList<Account> accounts = new ArrayList<>();
    /**
     * Flat concatenation of each account's matched invoices in account order, so the invoice at
     * flat index n is the same object as the one at n minus the account's offset in that account's
     * own list.
     */
    private ArrayList<Invoice> invoices = new ArrayList<>();

    /* variables for alert box */
    private AlertDialog alertDialog;

    /**
     * Running counters across addAccountView calls. invoiceOffset is where the current account's
     * invoices start in the flat list, totalInvoiceCount is where they end (exclusive), and
     * childIndex is the row being built. loadInvoices resets invoiceCount, invoiceOffset and
     * totalInvoiceCount.
     */
    private int invoiceOffset = 0, invoiceCount = 0, totalInvoiceCount = 0, childIndex = 0;
    /**
     * Per-account arrays are sized accounts.size() and per-invoice arrays invoiceCount, both in
     * GetMyInvoicesPaymentTask.onPostExecute before any addAccountView call fills them.
     */
    private TextView[] parentTitleViews, totalAmountViews, descriptionViews, balanceViews, invoiceNoViews, totalLabelViews;

    private EditText[] amountEdits;
    private Button[] payNowButtons;

    private CheckBox[] confirmCheckBoxes;

    /* payment variables */
    private com.eghl.sdk.EGHL paymentManager;
    /**
     * Rebuilt for each payment in startPaymentRequest and turned into a Bundle there.
     */
    private com.eghl.sdk.params.PaymentParams.Builder paymentRequest;
    /**
     * Set to true right before the payment is executed and cleared in onResume.
     */
    private boolean paymentPending = false;

    /**
     * Sent with every payment request through setCurrencyCode() and setPageTimeout().
     */
    private String currencyCode = "MYR", paymentLimit = "500";

    /**
     * childContainers is per account and holds the invoice rows; childItemLayouts is per invoice
     * and is the tappable row area.
     */
    private LinearLayout[] childContainers, childItemLayouts;
    /**
     * Per invoice: the amount field wrapper is shown while the invoice is ticked, and the error
     * block shows when an edited amount fails isAmountValid.
     */
    private TextInputLayout[] amountInputLayouts;
    private RelativeLayout[] amountErrorLayouts;

    private final int pageSize = 20;
    private int currentPage = 0;
    private Boolean successFlag = false;

    /**
     * Read from the FRAGMENT_FROM and FRAGMENT_FROM_ROOT arguments; fragmentFromRoot is passed on
     * to TabPaymentFragment and chooses how the dialogs rebuild the back stack.
     */
    private String fragmentFrom = "", fragmentFromRoot = "";

    private AccountSettingManager accountSettings;
    /**
     * Replaced in onCreate() by the stored accountingSoftwareType. Only the value "SQL_ACC" changes how
     * balances are shown.
     */
    private String accountingSoftware = "IFCA";

    public PaymentInvoiceListingFragment() {
        // Required empty public constructor
    }


    /**
     * initViews must run before initListeners, because initListeners attaches listeners to the
     * views it finds and starts the fetch that fills invoiceParentLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_payment_invoice_listing, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        /* set up payment */
        initPayment();
        /* initialize views */
        initViews(view);
        /* set views onclick listeners, retrieve the view data from server to set into views */
        initListeners();

        // The invoice cards are added later, when GetMyInvoicesPaymentTask finishes.
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 321 are acted on; any other request code gets nothing
        // beyond the super call.
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 321) {
            if(resultCode == -999 || resultCode == 1) { // payment failure
                Log.d("PaymentInvoiceListingFragment", "onActivityResult: payment failure");

                // onActivityResult is already called on the main thread, where runOnUiThread runs
                // the Runnable at once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFailureDialog();
                    }
                });
            } else if(resultCode == 0) { // payment successful
                Log.d("PaymentInvoiceListingFragment", "onActivityResult: payment successful");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSuccessDialog();
                    }
                });
            } else {
                // Any other result code is only logged; no dialog appears and the listing stays as
                // it is.
                Log.d("PaymentInvoiceListingFragment", "onActivityResult: " + resultCode);
            }
        }
    }

    private void initPayment() {
        // Keeps the SDK instance that startPaymentRequest uses to execute the payment.
        paymentManager = com.eghl.sdk.EGHL.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag is the only thing done on resume; the list is not reloaded here.
        if(paymentPending) {
            paymentPending = false;
        }
    }

    /**
     * Only the action "payment" does anything; any other value falls through the switch with no
     * effect. All values come from the server reply except finalDescription and finalAmount, which
     * are the selected invoice numbers and the account's amount text, plus companyName,
     * currencyCode and paymentLimit from this fragment.
     */
    private void startPaymentRequest(String action, String paymentId, String orderNumber, String serviceId, String password, String merchantReturnUrl, String gatewayName, String customerName, String customerMobile, String customerEmail, String customerIp, String finalDescription, String finalAmount) {
        switch (action) {
            case "payment":
                // initialize payment service payment request
                paymentRequest = new com.eghl.sdk.params.PaymentParams.Builder();
                // initiate with all payment request fields
                // fill in with service id
                paymentRequest.setServiceId(serviceId);
                // fill in with password
                paymentRequest.setPassword(password);
                // fill in with purchase transaction amount
                paymentRequest.setAmount(finalAmount);
                // fill in with purchase transaction description
                paymentRequest.setPaymentDesc(finalDescription);
                // fill in with customer full name
                paymentRequest.setCustName(customerName);
                // fill in with customer contact number
                paymentRequest.setCustPhone(customerMobile);
                // fill in with customer email address
                paymentRequest.setCustEmail(customerEmail);
                // fill in with customer ip address
                paymentRequest.setCustIp(customerIp);
                // fill in with name of business
                paymentRequest.setMerchantName(companyName);
                // fill in with payment id
                paymentRequest.setPaymentId(paymentId);
                // fill in with order number
                paymentRequest.setOrderNumber(orderNumber);
                // fill in with three letter code of currency used
                paymentRequest.setCurrencyCode(currencyCode);
                // fill in with two letter code of language
                paymentRequest.setLanguageCode("EN");
                // fill in with payment limit
                paymentRequest.setPageTimeout(paymentLimit);
                // Fixed values: every request is a sale and leaves the payment method open.
                paymentRequest.setTransactionType("SALE");
                paymentRequest.setPaymentMethod("ANY");
                // fill in with payment gateway
                paymentRequest.setPaymentGateway(gatewayName);
                // fill in with merchant return url
                paymentRequest.setMerchantReturnUrl(merchantReturnUrl);
                // The same return URL is given to setMerchantCallbackUrl() as well as to setMerchantReturnUrl().
                paymentRequest.setMerchantCallbackUrl(merchantReturnUrl);

                // Set before executePayment so it is already true when the payment screen covers
                // this fragment.
                paymentPending = true;

                // store request into bundle
                Bundle bundle = paymentRequest.build();
                // start payment using bundle and current activity instance
                paymentManager.executePayment(bundle, getActivity());
                break;
        }

    }

    /**
     * Builds a dialog that cannot be cancelled, so its button is the only way out; the button
     * opens TabPaymentFragment with After_Payment set to "Y".
     */
    private void showFailureDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button button = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);

        // Rounded dialog and button backgrounds are applied only from Lollipop up; older versions
        // keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            button.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If setting the icon or message fails, the error is logged and the dialog is still shown
        // with the layout's default content.
        try {
            imageView.setImageResource(R.drawable.icon_alert);
            String msg = getResources().getString(R.string.txt_transaction_fail);

            tv_msg.setText(msg);

        } catch (Exception e) {
            Log.e("PaymentInvoiceListingFragment", "" +e.getMessage());
        }

        alertDialog = alertDialogBuilder.create();

        // A transparent window background lets the rounded dialog drawable show without the
        // default window frame behind it.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        alertDialog.show();

        // The listener is attached after show(); clicks can only arrive after the dialog is
        // visible, so the order has no effect.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                Bundle bundle = new Bundle();

                // FRAGMENT_FROM carries the root the listing was opened from, so
                // TabPaymentFragment receives the same origin.
                bundle.putString("FRAGMENT_FROM", fragmentFromRoot);
                bundle.putString("After_Payment", "Y");

                Fragment fragment = new TabPaymentFragment();
                fragment.setArguments(bundle);

                // The activity's manager, not a child manager, because frame_container belongs to
                // the activity layout.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();


                // fragmentFromRoot is "" unless the arguments supplied FRAGMENT_FROM_ROOT, and the
                // match ignores case. In this branch clearBackStack runs after ft.commit(). In the
                // other branch it runs first, and the transaction is also given fragmentFromRoot
                // through ft.addToBackStack(String).
                if(fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();

                    clearBackStack();
                } else {
                    clearBackStack();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.addToBackStack(fragmentFromRoot);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Same dialog and the same navigation as showFailureDialog; only the icon and the message
     * string differ.
     */
    private void showSuccessDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button button = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);

        // Rounded backgrounds again only from Lollipop up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            button.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure here is logged and the dialog still opens with the layout defaults.
        try {
            imageView.setImageResource(R.drawable.dialog_icon_thick);
            String msg = getResources().getString(R.string.txt_transaction_success);

            tv_msg.setText(msg);

        } catch (Exception e) {
            Log.e("PaymentInvoiceListingFragment", "" +e.getMessage());
        }

        alertDialog = alertDialogBuilder.create();

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        // Shown before the button listener is set, as in showFailureDialog.
        alertDialog.show();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                Bundle bundle = new Bundle();

                // Same arguments as the failure dialog, so TabPaymentFragment cannot tell the two
                // outcomes apart from them.
                bundle.putString("FRAGMENT_FROM", fragmentFromRoot);
                bundle.putString("After_Payment", "Y");

                Fragment fragment = new TabPaymentFragment();
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();


                // Same two branches as showFailureDialog: commit then clear for the home bottom
                // menu root, otherwise clear then commit with a back stack entry named by the
                // root.
                if(fragmentFromRoot.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();

                    clearBackStack();
                } else {
                    clearBackStack();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.addToBackStack(fragmentFromRoot);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Only asks for getBackStackEntryAt(0) when fragmentManager.getBackStackEntryCount() is above zero; otherwise it does nothing.
     */
    private void clearBackStack() {
        // Popping inclusively from the id of the first entry removes every entry. popBackStack and
        // commit are both queued and run in the order they are called.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if(fragmentManager.getBackStackEntryCount() > 0) {
            // pop the back stack up to and including the first entry
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }


    /**
     * Called from onCreateView before initListeners; the header title is set here and does not
     * change afterwards.
     */
    public void initViews(View view) {
        paymentLayout = (LinearLayout) view.findViewById(R.id.ll_payment);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        invoiceParentLayout = (LinearLayout) view.findViewById(R.id.ll_invoice_parent);
        invoiceScrollView = (ScrollView) view.findViewById(R.id.sv_invoice);

        hostNameView.setText(getResources().getString(R.string.txt_invoice_payment));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so it exists before onCreateView starts the first task.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // Values come from a HashMap, so a key missing from the session yields null instead of the
        // "" defaults.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        companyName = user.get("companyname");
        userType = user.get("usertype");

        Bundle bundle = getArguments();

        // Without arguments, fragmentFrom and fragmentFromRoot keep their "" defaults.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");

            Log.d("PaymentInvoiceListingFragment", "bundle: " + bundle);
        }

        /* retrieve the accounting software type from the account settings */
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // Replaces the "IFCA" default; addAccountView is the only reader, and it only checks for
        // "SQL_ACC".
        accountingSoftware = accountSettings.getAccountingValue("accountingSoftwareType");
    }

    /**
     * Hides the soft keyboard of whatever window the given view is attached to.
     */
    public void hideKeyboard(View view) {
        // hide keyboard
        InputMethodManager inputMethodManager =
                (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The typed amount, or fallback when the text is no number (such as "."), as the text watcher
     * leaves the totals alone for such text.
     */
    private float parseAmount(String text, float fallback) {
        // For example parseAmount("12.5", 3f) gives 12.5, while parseAmount(".", 3f) and
        // parseAmount("", 3f) give 3.0, since Float.parseFloat throws NumberFormatException on
        // both.
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Resets the counters and both lists before starting the task, so a repeat call rebuilds every
     * card from scratch; childIndex needs no reset because addAccountView sets it from
     * invoiceOffset.
     */
    public void loadInvoices() {
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()) {
                invoiceCount = 0;
                invoiceOffset = 0;
                totalInvoiceCount = 0;
                accounts.clear();
                invoices.clear();

                // The network call runs off the main thread; its result is applied to the views in
                // onPostExecute on the main thread.
                new GetMyInvoicesPaymentTask(getInvoicesAction, token).execute();

                CommonUtilities.loggedOutFlag = false; // loggedout flag set to false
            } else {
                // With no host or no network nothing is cleared or fetched, and the cards already
                // shown stay on screen.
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
     * Starts the invoice fetch first, then wires the back button and the keyboard-hiding touch
     * handlers.
     */
    public void initListeners() {
        // get available invoices from server
        loadInvoices();

        // close the payment page and go back
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is read before childFm.popBackStack() runs below.
                int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                // With three or more entries, say 3, two remain after the pop and the action bar
                // stays hidden; with two or fewer it is shown again.
                if(count > 2) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                }

                FragmentManager childFm = getActivity().getSupportFragmentManager();
                // popBackStack is queued, so the previous fragment returns after this click
                // handler finishes.
                childFm.popBackStack();
            }
        });

        paymentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The keyboard is hidden only when the touched view holds focus; returning false
                // lets the touch carry on to normal handling such as scrolling.
                if(view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        invoiceScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Same rule for the scroll view: returning false keeps scrolling working while the
                // keyboard closes.
                if(view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });
    }


    /**
     * Fetches the accounts and invoices, splits the invoices by account, and builds the cards on
     * completion.
     */
    private class GetMyInvoicesPaymentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action;
        private final String token;

        GetMyInvoicesPaymentTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh parameter set per request, holding only action, token and request type.
            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sRequestType", "GET");

            response = webService.sendRequest(requestParams);

            // Call and retrieve the response from sendRequest method
            success = Boolean.parseBoolean(response.get("success").toString());

            // Logs the whole reply.
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Reference comparison; it matches because loadInvoices passes the
                    // getInvoicesAction field itself.
                    if(action == getInvoicesAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        // Each data entry holds an "account" array and an "invoice" array as JSON
                        // text.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject c = dataArray.getJSONObject(i);

                            // A JSON null comes back from getString as the text "null", so entries
                            // without accounts are skipped here.
                            if(!c.getString("account").equals("null")) {
                                accountsJson = c.getString("account");

                                JSONArray accountArray = new JSONArray(accountsJson);

                                for(int j = 0; j < accountArray.length(); j++) {
                                    JSONObject account = accountArray.getJSONObject(j);

                                    Account accountItem = new Account(account);
                                    accounts.add(accountItem);

                                    // For every account the whole invoice array of the same entry
                                    // is parsed again, and only invoices whose account id matches,
                                    // ignoring case, are kept. With accounts A and B and invoices
                                    // [a1, b1, a2], A gets [a1, a2], B gets [b1], and the flat
                                    // list becomes [a1, a2, b1].
                                    if(!c.getString("invoice").equals("null")) {
                                        invoicesJson = c.getString("invoice");

                                        JSONArray invoiceArray = new JSONArray(invoicesJson);

                                        // create a new arraylist for storing invoices
                                        // append invoices into the account which it belongs to
                                        ArrayList<Invoice> aInvoices = new ArrayList<Invoice>();

                                        for(int k = 0; k < invoiceArray.length(); k++) {
                                            JSONObject invoice = invoiceArray.getJSONObject(k);

                                            Invoice invo = new Invoice(invoice);

                                            if(invo.getAccountId().equalsIgnoreCase(accountItem.getId())) {
                                                aInvoices.add(invo);

                                                invoices.add(invo);

                                                // The same list object is set again on every match;
                                                // an account with no matching invoice never gets
                                                // setInvoices called here.
                                                accountItem.setInvoices(aInvoices);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch(JSONException e) {
                    // Anything added before the failing element stays in the lists, and success is
                    // still true, so onPostExecute builds cards from the partial data.
                    e.printStackTrace();
                    Log.d("PaymentInvoiceListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PaymentInvoiceListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed before the isAdded check, so the dialog closes even if the fragment has
            // left its activity.
            progressDialog.dismiss();

            // Views are only touched when isAdded() is true.
            if(isAdded()) {
                if(success) {
                    // Sizes the per-invoice view arrays; it equals the sum of every account's
                    // invoice list size because the flat list is their concatenation.
                    invoiceCount = invoices.size();

                    // Clears the previous cards so a reload does not duplicate them.
                    invoiceParentLayout.removeAllViews();

                    // If no invoice matched at all, no card is built, even for accounts that
                    // exist.
                    if(invoices.size() > 0) {
                        payNowButtons = new Button[accounts.size()];
                        totalAmountViews = new TextView[accounts.size()];
                        childContainers = new LinearLayout[accounts.size()];
                        parentTitleViews = new TextView[accounts.size()];
                        totalLabelViews = new TextView[accounts.size()];

                        if(invoiceCount > 0) {
                            amountEdits = new EditText[invoiceCount];
                            invoiceNoViews = new TextView[invoiceCount];
                            descriptionViews = new TextView[invoiceCount];
                            balanceViews = new TextView[invoiceCount];

                            amountInputLayouts = new TextInputLayout[invoiceCount];
                            confirmCheckBoxes = new CheckBox[invoiceCount];
                            amountErrorLayouts = new RelativeLayout[invoiceCount];
                            childItemLayouts = new LinearLayout[invoiceCount];
                        }

                        // totalInvoiceCount grows before each addAccountView call, so inside it
                        // the value is the exclusive end of that account's rows. With accounts of
                        // 2 and 3 invoices: account 0 sees 2 and builds rows 0 to 1, account 1
                        // sees 5 and builds rows 2 to 4.
                        for (int i = 0; i < accounts.size(); i++) {
                            totalInvoiceCount = totalInvoiceCount + accounts.get(i).getInvoices().size();
                            addAccountView(i);
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancellable, so the user cannot dismiss the loader while the fetch runs.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            // Called after show(), replacing the dialog's own content with the loading indicator
            // layout.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Builds one account card: shows its starting total, adds a row for each flat index from
     * invoiceOffset up to totalInvoiceCount, wires the row listeners, then sets the title and the
     * Pay Now handler before appending the card.
     */
    public void addAccountView(final int accountIndex) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View parentView = inflater.inflate(R.layout.list_single_invoice_payment_parent, null);

        parentTitleViews[accountIndex] = (TextView) parentView.findViewById(R.id.tv_parent_title);
        childContainers[accountIndex] = (LinearLayout) parentView.findViewById(R.id.ll_invoice_child);
        totalLabelViews[accountIndex] = (TextView) parentView.findViewById(R.id.txt_total);
        totalAmountViews[accountIndex] = (TextView) parentView.findViewById(R.id.tv_total_amount);
        payNowButtons[accountIndex] = (Button) parentView.findViewById(R.id.btn_pay_now);

        // The amount text is what the total view shows and what Pay Now later sends, so it is
        // derived from paymentAmount before display.
        accounts.get(accountIndex).setAmountText(accounts.get(accountIndex).getPaymentAmount());

        totalAmountViews[accountIndex].setText(accounts.get(accountIndex).getCurrency() + " " + accounts.get(accountIndex).getAmountText());
        // Empties the freshly inflated child container before rows are added.
        childContainers[accountIndex].removeAllViews();

        if(totalInvoiceCount > 0) {
            // b and childIndex advance together: childIndex is the flat index into the per-invoice
            // arrays and the invoices list, and childIndex - invoiceOffset indexes this account's
            // own invoice list.
            for(int b = childIndex = invoiceOffset; b < totalInvoiceCount; b++) {
                LayoutInflater childInflater = LayoutInflater.from(getContext());
                View childView = childInflater.inflate(R.layout.list_single_invoice_payment_child, null);

                confirmCheckBoxes[childIndex] = (CheckBox) childView.findViewById(R.id.cb_confirm);
                childItemLayouts[childIndex] = (LinearLayout) childView.findViewById(R.id.ll_child1);

                invoiceNoViews[childIndex] = (TextView) childView.findViewById(R.id.tv_invoice_no);
                descriptionViews[childIndex] = (TextView) childView.findViewById(R.id.tv_description);
                balanceViews[childIndex] = (TextView) childView.findViewById(R.id.tv_balance);

                amountEdits[childIndex] = (EditText) childView.findViewById(R.id.edt_amount_to_pay);
                amountInputLayouts[childIndex] = (TextInputLayout) childView.findViewById(R.id.input_layout_amount);
                amountErrorLayouts[childIndex] = (RelativeLayout) childView.findViewById(R.id.rl_amount_error);

                // All six values come from the account's invoice at its local position, which is
                // the same object as invoices.get(childIndex).
                String invoiceid = accounts.get(accountIndex).getInvoices().get(childIndex - invoiceOffset).getInvoiceId(),
                        invoiceNo = accounts.get(accountIndex).getInvoices().get(childIndex - invoiceOffset).getInvoiceNo(),
                        description = accounts.get(accountIndex).getInvoices().get(childIndex - invoiceOffset).getDescription(),
                        balance = accounts.get(accountIndex).getInvoices().get(childIndex - invoiceOffset).getBalance(),
                        duedate = accounts.get(accountIndex).getInvoices().get(childIndex - invoiceOffset).getDueDate(),
                        accountype = accounts.get(accountIndex).getInvoices().get(childIndex - invoiceOffset).getTemplateType();

                // modify layout based on data 'exists', 0 = visible, 4 = invisible, 8 = gone
                if(!invoiceNo.equalsIgnoreCase("")) {
                    // Empty fields leave the views with the visibility given by the row layout.
                    invoiceNoViews[childIndex].setText(getResources().getString(R.string.txt_invoice_no_) + ": " + invoiceNo);
                    invoiceNoViews[childIndex].setVisibility(View.VISIBLE);
                }

                if(!description.equalsIgnoreCase("")) {
                    descriptionViews[childIndex].setText(description);
                    descriptionViews[childIndex].setVisibility(View.VISIBLE);
                }

                if(!balance.equalsIgnoreCase("")) {
                    // SQL_ACC shows a total outstanding label without a due date; otherwise
                    // ELECTRICITY invoices show balance only, and all others add the due date
                    // substituted for the [date] placeholder of txt_due_on.
                    if(accountingSoftware.equalsIgnoreCase("SQL_ACC")) {
                        balanceViews[childIndex].setText("" + getResources().getString(R.string.txt_total_outstanding) + ": " + accounts.get(accountIndex).getCurrency() + " " + balance);
                    } else {
                        if (accountype.equalsIgnoreCase("ELECTRICITY")) {
                            balanceViews[childIndex].setText(getResources().getString(R.string.txt_balance) + " " + accounts.get(accountIndex).getCurrency() + " " + balance);
                        } else {
                            balanceViews[childIndex].setText(getResources().getString(R.string.txt_balance) + " " + accounts.get(accountIndex).getCurrency() + " " + balance + " " + getResources().getString(R.string.txt_due_on).replace("[date]", duedate) + "");
                        }
                    }

                    balanceViews[childIndex].setVisibility(View.VISIBLE);
                }

                // Pre-filled with the balance from the flat list, the same invoice shown in this
                // row.
                amountEdits[childIndex].setText(invoices.get(childIndex).getBalance());

                // Final copies are needed because childIndex keeps advancing; each listener keeps
                // the flat index and account index of its own row.
                final int index = childIndex, ai = accountIndex;

                // Tapping anywhere on the row flips the checkbox, which then fires
                // onCheckedChanged below.
                childItemLayouts[index].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(confirmCheckBoxes[index].isChecked() == true) {
                            confirmCheckBoxes[index].setChecked(false);
                        } else if(confirmCheckBoxes[index].isChecked() == false) {
                            confirmCheckBoxes[index].setChecked(true);
                        }
                    }
                });

                // set onCheckedChangeListener on confirm checkboxes to notify when checked and unchecked, update the total amount based on the amount in each invoice, disable pay now button when there's no any checked invoice
                confirmCheckBoxes[index].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        try {
                            Log.d("PaymentInvoiceListingFragment", "edtamounttopay value: " + amountEdits[index].getText().toString());

                            // On check the invoice amount is the typed value when it is not zero,
                            // otherwise the balance. Example: balance "120.00" and typed "50" adds
                            // 50 to paymentAmount and 120 to totalAmount; an empty field falls
                            // back to the stored amount and, if that is zero, to the balance.
                            if(b) {
                                // checked
                                if(parseAmount(amountEdits[index].getText().toString(), invoices.get(index).getAmount()) != 0) {
                                    invoices.get(index).setAmount(parseAmount(amountEdits[index].getText().toString(), invoices.get(index).getAmount()));
                                    invoices.get(index).setAmountText(invoices.get(index).getAmount());
                                } else {
                                    invoices.get(index).setAmount(Float.parseFloat(invoices.get(index).getBalance()));
                                    invoices.get(index).setAmountText(invoices.get(index).getAmount());
                                }

                                // previousAmount keeps the total as it was before this change.
                                accounts.get(ai).setPreviousAmount(accounts.get(ai).getPaymentAmount());
                                accounts.get(ai).setPaymentAmount(accounts.get(ai).getPaymentAmount() + invoices.get(index).getAmount());
                                accounts.get(ai).setTotalAmount(accounts.get(ai).getTotalAmount() + Float.parseFloat(invoices.get(index).getBalance()));
                                // paymentAmount is read back from its formatted text, so the
                                // stored total matches what is displayed and later changes build
                                // on that value.
                                accounts.get(ai).setAmountText(accounts.get(ai).getPaymentAmount());
                                accounts.get(ai).setPaymentAmount(Float.parseFloat(accounts.get(ai).getAmountText()));

                                invoices.get(index).setPayable(true);
                                invoices.get(index).setSelected(true);

                                // The amount field is only shown while the invoice is ticked.
                                amountInputLayouts[index].setVisibility(View.VISIBLE);
                            } else if(!b) {
                                // unchecked
                                if(!amountEdits[index].getText().toString().equalsIgnoreCase("")) {
                                    invoices.get(index).setAmount(parseAmount(amountEdits[index].getText().toString(), invoices.get(index).getAmount()));

                                    invoices.get(index).setAmountText(invoices.get(index).getAmount());
                                } else {
                                    invoices.get(index).setAmount(0);

                                    invoices.get(index).setAmountText(invoices.get(index).getAmount());
                                }

                                accounts.get(ai).setPreviousAmount(accounts.get(ai).getPaymentAmount());
                                accounts.get(ai).setPaymentAmount(accounts.get(ai).getPaymentAmount() - invoices.get(index).getAmount());
                                accounts.get(ai).setTotalAmount(accounts.get(ai).getTotalAmount() - Float.parseFloat(invoices.get(index).getBalance()));

                                accounts.get(ai).setAmountText(accounts.get(ai).getPaymentAmount());
                                accounts.get(ai).setPaymentAmount(Float.parseFloat(accounts.get(ai).getAmountText()));

                                // After the totals are updated the invoice amount returns to the
                                // full balance, ready for the next check.
                                invoices.get(index).setAmount(Float.parseFloat(invoices.get(index).getBalance()));
                                invoices.get(index).setAmountText(invoices.get(index).getAmount());

                                invoices.get(index).setPayable(false);
                                // Deselected before the setText below, so the text watcher skips
                                // its total update when the field is reset to the balance.
                                invoices.get(index).setSelected(false);

                                amountInputLayouts[index].setVisibility(View.GONE);

                                amountErrorLayouts[index].setVisibility(View.GONE);

                                amountEdits[index].setText(invoices.get(index).getBalance());
                            }

                            // The total view is refreshed after either branch.
                            totalAmountViews[ai].setText(accounts.get(ai).getCurrency() + " " + accounts.get(ai).getAmountText());

                            // Pay Now is enabled and blue only while isAllSelectedValid holds for
                            // the account, otherwise disabled and grey.
                            if(accounts.get(ai).isAllSelectedValid() == false) {
                                payNowButtons[ai].setEnabled(false);
                                payNowButtons[ai].setBackgroundResource(R.drawable.button_grey_square2);
                            } else {
                                payNowButtons[ai].setEnabled(true);
                                payNowButtons[ai].setBackgroundResource(R.drawable.button_blue_square2);
                            }
                        } catch(IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // set focus on amount to pay edittext, perform certain action when the edit text has focus and lost focus
                amountEdits[index].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // On every focus change the invoice amount is taken from the text: 0 for
                        // empty text, the previous amount for text that is not a number.
                        invoices.get(index).setAmount(!amountEdits[index].getText().toString().equalsIgnoreCase("") ? parseAmount(amountEdits[index].getText().toString(), invoices.get(index).getAmount()) : 0);
                        invoices.get(index).setAmountText(invoices.get(index).getAmount());

                        if(hasFocus) {
                            // edit text focused
                            Log.d("PaymentInvoiceListingFragment", "focused: " + index);
                        } else {
                            // edit text not longer focus
                            hideKeyboard(v);

                            // Rewriting the text fires the watcher; for a ticked invoice the total
                            // changes by zero when the new text parses to the amount already
                            // stored.
                            amountEdits[index].setText(invoices.get(index).getAmountText());

                            Log.d("PaymentInvoiceListingFragment", "not focused: " + index);
                        }
                    }
                });

                // set text change watcher on amount edit text of each invoice, modify total amount when data user inputed changes, and validate each text change
                amountEdits[index].addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Clears any error left on the field before the new text is checked.
                        amountEdits[index].setError(null);

                        try {
                            // Empty text counts as 0; text that is not a number throws here, is
                            // caught at the bottom, and leaves the totals unchanged.
                            float amountToPay = editable.toString().equalsIgnoreCase("") ? 0 : Float.parseFloat(editable.toString()) != 0 ? Float.parseFloat(editable.toString()) : 0;

                            // Only text with a decimal point is trimmed; text without one is not
                            // length-limited.
                            if(editable.toString().contains(".")) {
                                String beforeFeature = editable.toString().substring(0, editable.toString().indexOf(".")), afterFeature = editable.toString().substring(editable.toString().indexOf(".") + 1);

                                // limit to 5 digits before and 2 digits after the decimal point
                                if(beforeFeature.length() > 5) {
                                    // Removes the last digit before the point: "123456.7" becomes
                                    // "12345.7". Editing here calls afterTextChanged again for the
                                    // shorter text before this call goes on.
                                    amountEdits[index].getText().delete(beforeFeature.length() - 1, beforeFeature.length());
                                }

                                if(afterFeature.length() > 2) {
                                    // Removes the last character: "12.345" becomes "12.34", again
                                    // through a nested afterTextChanged call.
                                    amountEdits[index].getText().delete(amountEdits[index].getText().length() - 1, amountEdits[index].getText().length());
                                }

                                // Re-read after trimming so the total uses the text actually in
                                // the field.
                                amountToPay = Float.parseFloat(amountEdits[index].getText().toString());
                            }

                            // Edits to an invoice that is not ticked change only its text; totals
                            // move only for ticked invoices.
                            if(invoices.get(index).isSelected()) {
                                accounts.get(ai).setPreviousAmount(accounts.get(ai).getPaymentAmount());
                                // Swaps the old amount for the new one: with total 170 made of 120
                                // and 50, editing 50 to 80 gives 170 - 50 + 80 = 200.
                                accounts.get(ai).setPaymentAmount(accounts.get(ai).getPaymentAmount() + -invoices.get(index).getAmount() + amountToPay);
                                accounts.get(ai).setAmountText(accounts.get(ai).getPaymentAmount());
                                accounts.get(ai).setPaymentAmount(Float.parseFloat(accounts.get(ai).getAmountText()));

                                invoices.get(index).setAmount(amountToPay);
                                invoices.get(index).setAmountText(invoices.get(index).getAmount());

                                totalAmountViews[ai].setText(accounts.get(ai).getCurrency() + " " + accounts.get(ai).getAmountText());

                                // A failing amount shows the row's error block and disables Pay
                                // Now whatever the other rows hold.
                                if(invoices.get(index).isAmountValid()) {
                                    amountErrorLayouts[index].setVisibility(View.GONE);

                                    if(accounts.get(ai).isAllSelectedValid() == true) {
                                        payNowButtons[ai].setEnabled(true);
                                        payNowButtons[ai].setBackgroundResource(R.drawable.button_blue_square2);
                                    } else {
                                        payNowButtons[ai].setEnabled(false);
                                        payNowButtons[ai].setBackgroundResource(R.drawable.button_grey_square2);
                                    }
                                } else {
                                    amountErrorLayouts[index].setVisibility(View.VISIBLE);

                                    payNowButtons[ai].setEnabled(false);
                                    payNowButtons[ai].setBackgroundResource(R.drawable.button_grey_square2);
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Rows are added in flat-index order, matching the account's invoice order.
                childContainers[accountIndex].addView(childView);

                // The loop variable b and childIndex must stay in step, since the loop tests b but
                // the body indexes by childIndex.
                childIndex = childIndex + 1;
            }

            // the next account's invoices start after all invoices counted so far
            invoiceOffset = totalInvoiceCount;
        }

        // The account's display text is rendered as HTML.
        parentTitleViews[accountIndex].setText(Html.fromHtml(accounts.get(accountIndex).getDisplayText()));
        totalLabelViews[accountIndex].setText(getResources().getString(R.string.txt_total) + ":");

        /* set onclicklistener on pay now button to add the invoice payment and start the payment */
        payNowButtons[accountIndex].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide keyboard
                hideKeyboard(view);

                // When isPaymentValid fails the tap does nothing and no message is shown.
                if(accounts.get(accountIndex).isPaymentValid()) {
                    // Refreshes the amount text from paymentAmount so the value sent matches the
                    // stored total.
                    accounts.get(accountIndex).setAmountText(accounts.get(accountIndex).getPaymentAmount());

                    Log.d("PaymentInvoiceListingFragment", "id: " + accounts.get(accountIndex).getId() + " arrinvoices: " + accounts.get(accountIndex).getSelectedInvoices() + " currentamount: " + accounts.get(accountIndex).getPaymentAmount() + " finaldesc: "+ accounts.get(accountIndex).getSelectedInvoiceNos() +" finalamount: " +  accounts.get(accountIndex).getAmountText());

                    // The same amount text is passed twice: as totalAmount, sent to the server as
                    // iTotalAmount, and as finalAmount for the payment; the selected invoice
                    // numbers become the payment description.
                    addInvoicePayment(accounts.get(accountIndex).getId(), accounts.get(accountIndex).getSelectedInvoices(), accounts.get(accountIndex).getAmountText(), accounts.get(accountIndex).getSelectedInvoiceNos(), accounts.get(accountIndex).getAmountText());
                }
            }
        });
        invoiceParentLayout.addView(parentView);
    }

    /*
     * Method to check the connection and add the invoice payment to the server
     *
     * @param accountId is the account id of the invoices
     * @param invoiceList is the list of invoices to pay
     * @param totalAmount is the total amount to pay
     * @param finalDescription is the payment description
     * @param finalAmount is the final amount to pay for
     *
     */
    public void addInvoicePayment(final String accountId, final String invoiceList, final String totalAmount, final String finalDescription, final String finalAmount) {
        // Same checks as loadInvoices; without network or host a message is shown and no payment
        // is registered.
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()) {
                // Runs the server call off the main thread; startPaymentRequest follows only from
                // its onPostExecute.
                new AddInvoicePaymentTask(addPaymentAction, token, accountId, invoiceList, totalAmount, finalDescription, finalAmount).execute();

                CommonUtilities.loggedOutFlag = false; // loggedout flag set to false
            } else {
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

    /*
     * Task to add payment to server, then start the payment with the returned data
     *
     * @param action is the API action (addInvoicePayment)
     * @param token is the token auth
     * @param accountId is the account id of the invoices
     * @param invoiceList is the list of invoices to pay
     * @param totalAmount is the total amount to pay
     * @param finalDescription is the payment description
     * @param finalAmount is the final amount to pay for
     *
     */
    private class AddInvoicePaymentTask extends AsyncTask<Void, Void, Void> {
        /**
         * Registers the payment with the server and, on success, starts the SDK payment with the
         * details the server returns.
         */
        WebService webService = new WebService();

        private final String action, accountId, invoiceList, token,
                totalAmount, finalDescription, finalAmount;

        AddInvoicePaymentTask(String action, String token, String accountId, String invoiceList, String totalAmount, String finalDescription, String finalAmount) {
            this.action = action;
            this.token = token;
            this.accountId = accountId;
            this.invoiceList = invoiceList;
            this.totalAmount = totalAmount;
            this.finalDescription = finalDescription;
            this.finalAmount = finalAmount;
        }

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes values set in the
         * background visible to onPostExecute.
         */
        private String paymentId, orderNumber, serviceId, password, merchantReturnUrl,
                gatewayName, customerName, customerMobile, customerEmail, customerIp;

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh parameter set so nothing from the invoice fetch is sent again.
            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iAccountId", accountId);
            requestParams.put("arrInvoices", invoiceList);
            requestParams.put("iTotalAmount", totalAmount);

            // Blocks this background thread until the server replies.
            response = webService.sendRequest(requestParams);

            // Call and retrieve the response from sendRequest method
            success = Boolean.parseBoolean(response.get("success").toString());

            // the response holds payment credentials, so only the result is logged
            Log.d("RESPONSE", "success: " + success);

            if (success) {
                try {
                    // If data holds several entries the last one's values win; if it is empty
                    // every field stays null.
                    dataArray = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject c = dataArray.getJSONObject(i);

                        paymentId = c.getString("paymentid");
                        orderNumber = c.getString("ordernumber");
                        serviceId = c.getString("serviceid");
                        password = c.getString("password");
                        merchantReturnUrl = c.getString("merchantreturnurl");
                        gatewayName = c.getString("ghlgateway");

                        customerName = c.getString("name");
                        customerMobile = c.getString("mobile");
                        customerEmail = c.getString("email");
                        customerIp = c.getString("custip");
                    }
                } catch(JSONException e) {
                    // Fields read before the failing key keep their values, and success stays
                    // true, so onPostExecute still calls startPaymentRequest.
                    e.printStackTrace();
                    Log.d("PaymentInvoiceListingFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("PaymentInvoiceListingFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed on both outcomes before either the payment or the message starts.
            progressDialog.dismiss();

            // finalDescription and finalAmount come from this task's constructor, not from the
            // server reply.
            if(success) {
                startPaymentRequest("payment", paymentId, orderNumber, serviceId, password, merchantReturnUrl, gatewayName, customerName, customerMobile, customerEmail, customerIp, finalDescription, finalAmount);
            } else { // no result
                // A false success flag from the server ends here with a no-result message; no
                // payment starts.
                CommonUtilities.showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Same loader setup as GetMyInvoicesPaymentTask: not cancellable, transparent window,
            // loading layout set after show().
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }
}
