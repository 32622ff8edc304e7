/*
 * Builds an e-billing screen with an invoices tab and a payments tab, and a toolbar icon that
 * opens the right payment flow. onCreate reads the session token, the user details, the caller's
 * arguments and the accounting-software setting. onCreateView wires the toolbar and calls
 * loadInvoices, which starts GetMyInvoicesTask. In the background the task fills the shared fields
 * subscribed, setupOthPayment, invoices and firstInvoicePending from the server response.
 * onPostExecute installs the pager adapter and shows the toolbar icon only on success, so the
 * icon's click handler, which reads those fields, is reachable only after they are filled.
 */
package com.ixririx.pruksa.Tab_PageViewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Residence.OtherPaymentFragment;
import com.ixririx.pruksa.fragment.Residence.PaymentHistoryFragment;
import com.ixririx.pruksa.fragment.Residence.PaymentInvoiceListingFragment;
import com.ixririx.pruksa.fragment.Residence.PaymentNoSubscribeFragment;
import com.ixririx.pruksa.fragment.Residence.PaymentPendingFragment;
import com.ixririx.pruksa.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.pruksa.helper.TabLayoutHelper;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabPaymentFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressDialog progressDialog;
    /**
     * Used both as the pager's page count and as its offscreen page limit, so both tabs stay alive
     * once created.
     */
    private int tabCount = 2;
    private AlertDialog dialog;
    /**
     * Sent as sAction when the accounting software is anything other than "SQL_ACC";
     * sqlInvoicesAction is sent for "SQL_ACC", and the task also uses it to choose the response
     * shape.
     */
    private String invoicesAction = "getMyInvoices2";
    private String sqlInvoicesAction = "getMyInvoicesSQL";
    /**
     * One instance shared by every task run; each run puts the same keys again, overwriting
     * earlier values.
     */
    RequestParams requestParams = new RequestParams();
    private String paymentAction = "getMyInvoicesPayment";
    ArrayList<HashMap<String, Object>> itemList = new ArrayList<>();

    private ImageButton toolbarIcon;
    /**
     * These three hold raw strings copied from the response; invoices is the JSON text of the
     * invoice list, and the code treats the text "null" as "no invoices".
     */
    private String subscribed;
    private String setupOthPayment;
    private String invoices;
    /**
     * Set from the status of the first invoice only; when false the payment-type dialog hides its
     * invoice-payment button.
     */
    private boolean firstInvoicePending = false;
    private boolean unusedFlag = false;

    //IFCA,SQL_ACC
    private String accountingSoftware="IFCA";

    /**
     * Written by GetMyInvoicesTask in the background and read in onPostExecute to decide whether
     * to build the tabs.
     */
    Boolean success;
    String errorMessage;

    HashMap<String, Object> responseData;
    JSONArray invoiceArray;

    private TabLayoutHelper tabLayoutHelper;

    private Boolean loggedIn = false;
    private String companyId = "";
    private String userId = "", token = "", userType = "";
    SessionManager sessionManager;
    /**
     * Caller name from the FRAGMENT_FROM argument; passed on to child screens as
     * FRAGMENT_FROM_ROOT and checked by the back button.
     */
    private String fragmentFrom;
    /**
     * "Y" when the caller passed After_Payment=Y; defaults to "N" here and again in onCreate when
     * the key is absent.
     */
    private String afterPayment = "N";
    private AccountSettingManager accountSettingManager;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_tab_viewer, null);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText
                (getResources().getString(R.string.txt_e_billing));

        // The icon stays hidden until the invoice load succeeds, because its click handler depends
        // on fields the task fills.
        toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);
        toolbarIcon.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_make_payment));
        ImageButton backBtn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a payment made from the home bottom menu, back replaces the container with
                // a fresh home fragment instead of popping, so the user does not return through
                // the payment screens; for example After_Payment=Y with
                // FRAGMENT_FROM=ResidenceHomeBottomMenuFragment takes this branch.
                if (afterPayment.equalsIgnoreCase("Y") && fragmentFrom.equalsIgnoreCase("ResidenceHomeBottomMenuFragment")) {
                    Fragment fragment = new ResidenceHomeBottomMenuFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                } else {
                    // Any other case just pops this screen and hides the action bar it showed.
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }
            }
        });

        loadInvoices();

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Decision table: subscribed with other payments and invoices shows a choice
                // dialog; other payments only opens OtherPaymentFragment; invoices only opens the
                // invoice listing; neither shows an alert; not subscribed opens
                // PaymentNoSubscribeFragment.
                if (subscribed.equalsIgnoreCase("Y")) {

                    if (setupOthPayment.equalsIgnoreCase("Y") && !invoices.equalsIgnoreCase("null")){

                        showPaymentTypeDialog();

                    } else if (setupOthPayment.equalsIgnoreCase("Y") && invoices.equalsIgnoreCase("null")) {

                        Fragment fragment = new OtherPaymentFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle b = new Bundle();
                        b.putString("FRAGMENT_FROM", "TabPaymentFragment");
                        b.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                        fragment.setArguments(b);
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Hiding rather than replacing keeps this fragment and its loaded tabs
                        // alive, and the back-stack entry brings it back when the child is popped.
                        fragmentTransaction.hide(TabPaymentFragment.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("TabPaymentFragment");
                        fragmentTransaction.commit();

                    } else if (setupOthPayment.equalsIgnoreCase("N") && !invoices.equalsIgnoreCase("null")) {

                        Fragment fragment = new PaymentInvoiceListingFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle b = new Bundle();
                        b.putString("FRAGMENT_FROM", "TabPaymentFragment");
                        b.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                        fragment.setArguments(b);
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(TabPaymentFragment.this);
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.addToBackStack("TabPaymentFragment");
                        fragmentTransaction.commit();

                    } else {

                        showCommonDialog();
                    }

                } else {
                    Bundle b = new Bundle();
                    b.putString("FRAGMENT_FROM", "TabPaymentFragment");
                    b.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                    Fragment fragment = new PaymentNoSubscribeFragment();
                    fragment.setArguments(b);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.hide(TabPaymentFragment.this);
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack("TabPaymentFragment");
                    fragmentTransaction.commit();
                }

            }
        });

        return view;
    }

    /**
     * Offers invoice payment or other payment; the invoice button is removed unless the first
     * invoice is pending, and each button dismisses the dialog before opening its fragment with
     * the same hide/add/back-stack transaction as the toolbar handler.
     */
    private void showPaymentTypeDialog() {

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_payment_type, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        Button btnInvPayment = (Button) dialogView.findViewById(R.id.btn_invoice_payment);
        Button btnOtherPayment = (Button) dialogView.findViewById(R.id.btn_other_payment);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        if (!firstInvoicePending){
            btnInvPayment.setVisibility(View.GONE);

            // The rounded backgrounds are applied only on API 21 and above; when the invoice
            // button is gone the other-payment button takes the full dialog background instead of
            // the bottom-button style.
            if (Build.VERSION.SDK_INT >= 21) {
                layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                btnOtherPayment.setBackgroundResource(R.drawable.common_dialog);
            }

        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                btnInvPayment.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                btnOtherPayment.setBackgroundResource(R.drawable.common_dialog_button_white);
            }

        }

        dialog = dialogBuilder.create();
        // A transparent window lets the rounded layout background show without the default dialog
        // frame around it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The listeners dismiss through the dialog field, which holds the dialog most recently
        // shown by either dialog method.
        btnInvPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Fragment fragment = new PaymentInvoiceListingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle b = new Bundle();
                b.putString("FRAGMENT_FROM", "TabPaymentFragment");
                b.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                fragment.setArguments(b);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(TabPaymentFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("TabPaymentFragment");
                fragmentTransaction.commit();
            }
        });

        btnOtherPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Fragment fragment = new OtherPaymentFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle b = new Bundle();
                b.putString("FRAGMENT_FROM", "TabPaymentFragment");
                b.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                fragment.setArguments(b);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(TabPaymentFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("TabPaymentFragment");
                fragmentTransaction.commit();
            }
        });

    }

    /**
     * Non-cancelable alert shown when there are neither invoices nor other payments; only the OK
     * button closes it.
     */
    private void showCommonDialog() {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure while setting the icon or message is logged and the dialog is still shown.
        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_no_pending_invoices_no_other_payment_msg));

        } catch (Exception e) {
            Log.e("TabPaymentFragment", "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Session values are read only when logged in; otherwise token and the user fields stay empty
     * and accountingSoftware stays "IFCA", so loadInvoices still sends the non-SQL request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity());

        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            sessionManager.redirectToLogin();

            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
            Log.d("TabPaymentFragment", "usertype: " + userType);
            Log.d("TabPaymentFragment", "userId: " + userId);

            Bundle bundle = getArguments();

            if (bundle != null) {
                fragmentFrom = bundle.getString("FRAGMENT_FROM");
                // The second argument of getString is returned when the key is absent, so
                // afterPayment stays "N" unless the caller set it.
                afterPayment = bundle.getString("After_Payment", "N");
                Log.d("TabPaymentFragment", "bundle: " + bundle);
            }

            accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
            // From here on this value chooses both the request action and the response parsing in
            // GetMyInvoicesTask.
            accountingSoftware = accountSettingManager.getAccountingValue("accountingSoftwareType");

        }

    }

    /**
     * Starts the task only when the network is available and the host is reachable; otherwise it
     * dismisses the shared progress dialog and shows a message, leaving the tabs empty and the
     * toolbar icon hidden.
     */
    private void loadInvoices() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            //internet is connected

            if (CommonUtilities.isHostReachable()) {

                if(accountingSoftware.equals("SQL_ACC")){
                    GetMyInvoicesTask getMyInvoices = new GetMyInvoicesTask(sqlInvoicesAction, token);
                    getMyInvoices.execute();

                }else{
                    GetMyInvoicesTask getMyInvoices = new GetMyInvoicesTask(invoicesAction, token);
                    getMyInvoices.execute();
                }


                // Clears the shared reload flag once a load has been started.
                CommonUtilities.reloadRequired = false;

            } else {

                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }

        } else {

            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Two fixed pages: position 0 is the pending-invoice list and position 1 is the payment
     * history.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle b;
            Fragment fragment = null;

            switch (position) {

                case 0:

                    b = new Bundle();
                    b.putString("FRAGMENT_FROM", "TabPaymentFragment");
                    fragment = new PaymentPendingFragment();
                    fragment.setArguments(b);
                    break;
                case 1:

                    b = new Bundle();
                    b.putString("FRAGMENT_FROM", "TabPaymentFragment");
                    // subscribed is already filled here because this adapter is created only in
                    // onPostExecute after a successful load.
                    b.putString("bundleSubscribed", subscribed);
                    fragment = new PaymentHistoryFragment();
                    fragment.setArguments(b);
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {

                case 0:
                    return getResources().getString(R.string.txt_invoices);

                case 1:
                    return getResources().getString(R.string.txt_payments);

            }

            // Positions outside 0 and 1 have no title.
            return null;
        }
    }

    /**
     * Sends one invoice request and parses it in doInBackground, writing results into the outer
     * fragment's fields; onPostExecute then builds the UI on the main thread.
     */
    private class GetMyInvoicesTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String token, action;

        GetMyInvoicesTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Empty type, search range and limit values are sent, so the request carries no filter
            // or page size.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", "");
            requestParams.put("sSearchFrom", "");
            requestParams.put("sSearchTo", "");

            // The SQL variant pages by iLastCount and the other by iLastId; both are sent empty.
            if (action.equals(sqlInvoicesAction)) {
                requestParams.put("iLastCount", "");
            }else{
                requestParams.put("iLastId", "");
            }

            requestParams.put("iLimit", "");

            responseData = webService.sendRequest(requestParams);
            // Boolean.parseBoolean is true only for the text "true" in any case, so any other
            // value counts as failure.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage = responseData.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success) {

                try {

                    // The SQL response's data is a single object; the other format is an array.
                    if(action.equals(sqlInvoicesAction)){

                        JSONObject jsonObject = new JSONObject(responseData.get("data").toString());
                        subscribed = jsonObject.getString("subscribed");
                        setupOthPayment = jsonObject.getString("setupOthPayment");
                        invoices = jsonObject.getString("invoices");

                    }else{

                        invoiceArray = new JSONArray(responseData.get("data").toString());

                        // Each element overwrites the three fields, so the values of the last
                        // element win; for example with three elements the fields end up holding
                        // the third one's values, and an empty array leaves them as they were.
                        for (int i = 0; i < invoiceArray.length(); i++) {
                            JSONObject jsonObject = invoiceArray.getJSONObject(i);
                            subscribed = jsonObject.getString("subscribed");
                            setupOthPayment = jsonObject.getString("setupOthPayment");
                            invoices = jsonObject.getString("invoices");

                        }
                    }

                    // Turning a missing invoices value into a JSONException routes it to the catch
                    // block, which marks the load as failed.
                    if (invoices == null) {
                        throw new JSONException("No invoice data");
                    }
                    // Only the first invoice's status matters: statuses ["Pending","Paid"] set
                    // firstInvoicePending to true, while ["Paid","Pending"] set it to false.
                    if (!invoices.equalsIgnoreCase("null")) {
                        JSONArray invArray = new JSONArray(invoices);

                        for (int i = 0; i < invArray.length(); i++) {

                            JSONObject jsonObject = invArray.getJSONObject(i);
                            String invoiceStatus = jsonObject.getString("status");

                            if (i == 0) {

                                Log.d("TabPaymentFragment", "firstinvoicestatus: " + invoiceStatus);

                                firstInvoicePending = invoiceStatus.equalsIgnoreCase("Pending");
                            }

                        }
                    }

                } catch (JSONException e) {
                    // Marking failure here stops onPostExecute from building the tabs over
                    // half-parsed data.
                    success = false;
                    e.printStackTrace();
                    Log.d("TabPaymentFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("TabPaymentFragment", "Couldn't get any data from the url");
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The fragment may have been removed while the request ran, and the child fragment
            // manager and resources need it attached.
            if (isAdded()) {
                if (success) {
                    viewPager.setAdapter(new TabPaymentFragment.MyAdapter(getChildFragmentManager()));
                    viewPager.setOffscreenPageLimit(tabCount);

                    Bundle b = getArguments();
                    if (b != null) {
                        // getInt returns 0 when PREVIOUS_TAB is absent, so the invoices tab is
                        // selected by default.
                        int pivious_tab = b.getInt("PREVIOUS_TAB");
                        viewPager.setCurrentItem(pivious_tab);
                    }

                    // Posting defers tab setup until tabLayout's queued work has run, after the
                    // adapter is in place.
                    tabLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            tabLayout.setupWithViewPager(viewPager);
                            tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
                            tabLayoutHelper.setAutoAdjustEnabled(true);
                        }
                    });

                    // Showing the icon last enables the payment flow only once the data its
                    // handler reads is present.
                    toolbarIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
