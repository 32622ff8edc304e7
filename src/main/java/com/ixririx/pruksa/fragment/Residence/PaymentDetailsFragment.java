/*
 * Shows one payment's details taken from the fragment arguments: transaction data, payer data, and
 * either a free-text description for "OTHER" payments or a list of the invoices the payment
 * settled. onCreate must run first, because it reads the session values and the Payment that
 * initViews, called from onCreateView, relies on; setListeners comes after initViews because it
 * uses the back button that initViews looks up. The action bar stays hidden while this view
 * exists. Tapping an invoice row stacks an InvoiceDetailsFragment above this one and passes it the
 * invoice id and this screen's origin.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.eBilling.Invoice;
import com.ixririx.pruksa.entity.eBilling.Payment;
import com.ixririx.pruksa.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentDetailsFragment  extends Fragment {

    private TextView hostNameView;
    private ImageButton backButton;

    private TextView paymentModeView, transactionNoView, transactionDateView;
    private TextView accountNameView, bankView, accountNoView, residentNameView, emailView, totalAmountPaidView;
    private TextView paymentInfoTitleView, descriptionView;

    private RecyclerView invoicesRecyclerView;
    private RecyclerView.Adapter invoiceAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private LinearLayout rootLayout, paymentDetailsTitleLayout, paymentDetailsContentsLayout, paymentInfoTitleLayout, transactionDetailsTitleLayout,
            paymentInfoContentsLayout, invoiceDetailsContentsLayout, transactionDetailsContentsLayout;

    /**
     * fragmentFrom is the "FRAGMENT_FROM" argument; each invoice click forwards it as the next
     * screen's "FRAGMENT_FROM_ROOT", so that screen learns the origin two levels back.
     */
    private String fragmentFrom, fragmentFromRoot;

    /**
     * The empty defaults are overwritten in onCreate by the session map; a key missing from that
     * map leaves the field null, since HashMap.get returns null.
     */
    private String token = "", userId = "", userName = "", condoId, companyId, userType = "";

    /**
     * Comes from the arguments and is changed in place by initViews, which swaps the payment type
     * code for display text on this same object.
     */
    private Payment payment;

    private SessionManager sessionManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_payment_details, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // initViews must come before setListeners, which dereferences backButton.
        initViews(view);
        setListeners();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    /**
     * Fills the screen from the payment field, so that field must already hold a Payment. It is
     * set only from the "paymentHistoryObj" bundle entry in onCreate(), and a null Payment, mode or
     * category throws here.
     */
    public void initViews(View view){
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        transactionDetailsTitleLayout = (LinearLayout) view.findViewById(R.id.ll_transaction_details_title);
        transactionDetailsContentsLayout = (LinearLayout) view.findViewById(R.id.ll_transaction_details_contents);
        paymentDetailsTitleLayout = (LinearLayout) view.findViewById(R.id.ll_payment_details_title);
        paymentDetailsContentsLayout = (LinearLayout) view.findViewById(R.id.ll_payment_details_contents);
        paymentInfoTitleLayout = (LinearLayout) view.findViewById(R.id.ll_payment_info_title);
        paymentInfoContentsLayout = (LinearLayout) view.findViewById(R.id.ll_payment_info_contents);
        invoiceDetailsContentsLayout = (LinearLayout) view.findViewById(R.id.ll_invoice_details_contents);

        paymentModeView = (TextView) view.findViewById(R.id.tv_payment_mode);
        transactionNoView = (TextView) view.findViewById(R.id.tv_transaction_no);
        transactionDateView = (TextView) view.findViewById(R.id.tv_transaction_date);
        accountNameView = (TextView) view.findViewById(R.id.tv_account_name);
        bankView = (TextView) view.findViewById(R.id.tv_bank);
        accountNoView = (TextView) view.findViewById(R.id.tv_account_no);
        residentNameView = (TextView) view.findViewById(R.id.tv_resident_name);
        emailView = (TextView) view.findViewById(R.id.tv_email);
        totalAmountPaidView = (TextView) view.findViewById(R.id.tv_total_amount_paid);
        paymentInfoTitleView = (TextView) view.findViewById(R.id.tv_payment_info_title);
        descriptionView = (TextView) view.findViewById(R.id.tv_description);
        invoicesRecyclerView = (RecyclerView) view.findViewById(R.id.rv_invoices);

        // Replace the payment mode code with its display text
        if(payment.getPaymentType().equalsIgnoreCase("GHL-oth") || payment.getPaymentType().equalsIgnoreCase("GHL-inv")){
            payment.setPaymentType(getResources().getString(R.string.txt_ghl_gateway));
        }else if(payment.getPaymentType().equalsIgnoreCase("CASH")){
            payment.setPaymentType(getResources().getString(R.string.txt_cash));
        }else if(payment.getPaymentType().equalsIgnoreCase("CHEQUE")){
            payment.setPaymentType(getResources().getString(R.string.txt_cheque));
        }else if(payment.getPaymentType().equalsIgnoreCase("BANKTRANSFER")){
            payment.setPaymentType(getResources().getString(R.string.txt_bank_transfer));
        }

        hostNameView.setText(getResources().getString(R.string.txt_my_payment));
        paymentModeView.setText(payment.getPaymentType());
        transactionNoView.setText(payment.getReferenceNo());
        transactionDateView.setText(payment.getPaymentDate());
        accountNameView.setText(payment.getAccountName());
        bankView.setText(payment.getBankName());
        accountNoView.setText(payment.getAccountNo());
        residentNameView.setText(payment.getPayerName());
        emailView.setText(payment.getEmail());
        totalAmountPaidView.setText(payment.getTotalAmount());
        String paymentCategory = payment.getPaidType();

        // Only "OTHER", in any case, selects the description layout; every other value, such as
        // "INVOICE", takes the invoice list branch.
        if(paymentCategory.equalsIgnoreCase("OTHER")){
            paymentInfoTitleView.setText(getResources().getString(R.string.txt_other_payment_info));
            paymentInfoContentsLayout.setVisibility(View.VISIBLE);
            invoiceDetailsContentsLayout.setVisibility(View.GONE);
            descriptionView.setText(payment.getDescription());
            // Overwrites the email set a few lines up, so "OTHER" payments show the payer email
            // rather than getEmail().
            emailView.setText(payment.getPayerEmail());

        }else{
            paymentInfoTitleView.setText(getResources().getString(R.string.txt_invoice_details));
            paymentInfoContentsLayout.setVisibility(View.GONE);
            invoiceDetailsContentsLayout.setVisibility(View.VISIBLE);

            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            invoicesRecyclerView.setLayoutManager(layoutManager);
            // The adapter keeps the Payment's own invoice list rather than a copy; a null list
            // would throw as soon as the RecyclerView asks for getItemCount().
            invoiceAdapter = new PaymentDetailsFragment.InvoiceAdapter(payment.getInvoices());
            invoiceAdapter.notifyDataSetChanged();
            invoicesRecyclerView.setAdapter(invoiceAdapter);
        }




    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        // The keys read below ("token", "usertype", "userid", "username", "condoid", "companyid")
        // must match those the SessionManager stores.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d("PaymentDetailsFragment", "usertype: " + userType);

        Bundle bundle = getArguments();
        // With no arguments, payment stays null and initViews then throws on getPaymentType().
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            payment = (Payment) bundle.getSerializable("paymentHistoryObj");
            Log.d("PaymentDetailsFragment", "bundle: " + bundle);
        }

    }

    public void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

                // The action bar is shown before popping because popBackStack() is asynchronous.
                // onDestroyView shows it again later, which has no further effect.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

    }

    public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.ViewHolder> {

        /**
         * The empty initial list is discarded as soon as the constructor assigns the caller's
         * list.
         */
        private ArrayList<Invoice> invoices = new ArrayList<>();

        public InvoiceAdapter(ArrayList<Invoice> invoices) {
            this.invoices = invoices;
        }

        @Override
        public int getItemCount() { return invoices.size(); }

        @Override
        public void onBindViewHolder(ViewHolder vh, int i) { //final because we need to access it in onClick()

            // invoiceId is copied into a final local so the click listener below keeps this row's
            // id, not whatever index i points to later.
            final String invoiceId = invoices.get(i).getInvoiceId(), invoiceNo = invoices.get(i).getInvoiceNo(), invoiceAmount = invoices.get(i).getInvoiceAmount();
            final String invoiceMonth = invoices.get(i).getInvoiceMonth();
            vh.monthView.setText(invoices.get(i).getInvoiceMonth());
            vh.invoiceNoView.setText(invoiceNo);
            // The amount line comes from replacing the "[amount]" placeholder in a string
            // resource. For example, a template "Paid [amount]" with invoiceAmount "150.00" gives
            // "Paid 150.00"; if the template lacks the placeholder the text is shown unchanged.
            vh.amountPaidView.setText(PaymentDetailsFragment.this.getResources().getString(R.string.txt_amount_paid).replace("[amount]", invoiceAmount));

            // A new listener is set on every bind, so a recycled row drops its old one and always
            // opens the invoice it currently shows.
            vh.invoiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle =  new Bundle();
                    bundle.putString("FRAGMENT_FROM", "PaymentDetailsFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                    bundle.putString("invoiceId", invoiceId);

                    Fragment invoiceDetailsFragment = new InvoiceDetailsFragment();
                    invoiceDetailsFragment.setArguments(bundle);

                    FragmentTransaction fragmentTransaction = PaymentDetailsFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    // Hiding and adding, instead of replacing, keeps this fragment and its views
                    // alive underneath. Popping the back stack reverses the transaction and shows
                    // this screen again as it was.
                    fragmentTransaction.hide(PaymentDetailsFragment.this);
                    fragmentTransaction.add(R.id.frame_container, invoiceDetailsFragment );
                    // The entry is named "PaymentDetailsFragment", so it can also be popped by
                    // name.
                    fragmentTransaction.addToBackStack("PaymentDetailsFragment");
                    fragmentTransaction.commit();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because the RecyclerView attaches the row itself; passing the
            // parent still lets the row's layout params apply.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_single_payment_history_invoice, viewGroup, false);
            PaymentDetailsFragment.InvoiceAdapter.ViewHolder vh = new PaymentDetailsFragment.InvoiceAdapter.ViewHolder(v);

            return vh;
        }

        /**
         * Looks up the row's four views once at creation, so onBindViewHolder only sets text and
         * the click listener.
         */
        public  class ViewHolder extends RecyclerView.ViewHolder {

            TextView monthView, invoiceNoView, amountPaidView;
            LinearLayout invoiceLayout;

            public ViewHolder(View v) {
                super(v);
                monthView = (TextView) v.findViewById(R.id.tv_month);
                invoiceNoView = (TextView) v.findViewById(R.id.tv_invoice_no);
                amountPaidView = (TextView) v.findViewById(R.id.tv_amount_paid);
                invoiceLayout = (LinearLayout) v.findViewById(R.id.ll_invoice);
            }
        }

    }

}
