/*
 * Shows a resident's payment history as a paged list that grows as the user scrolls, with
 * pull-to-refresh, an empty or not-subscribed state, a detail screen on tap, and a confirmed
 * request that sends a buzz to management. Each page is fetched by an AsyncTask that starts at
 * currentOffset. Rows are parsed off the UI thread, then appended on the UI thread to paymentList,
 * which is the same list the adapter reads. The fields loadedCount, currentOffset and loadingMore
 * together decide when the scroll listener may ask for the next page, and both tasks write the
 * shared fields success, errorMessage, responseMap and dataArray. onCreate runs before
 * onCreateView, so the subscription flag and token that initViews and the first request use are
 * already set.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.eBilling.Payment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryFragment extends Fragment {

    private LinearLayout paymentLayout, noSubscriptionLayout;
    private ListView paymentListView;
    private RelativeLayout noPaymentLayout;
    private TextView noPaymentTextView;
    private Button makePaymentButton, buzzManagementButton;
    private SwipeRefreshLayout refreshLayout;
    private ImageView noPaymentImageView;

    /**
     * Latest raw server reply and the values parsed from it; each task writes them in
     * doInBackground and its onPostExecute reads success afterwards.
     */
    private HashMap<String, Object> responseMap;
    private JSONArray dataArray;
    private String errorMessage, buzzedTime, subscribed;
    private Boolean success;
    private AlertDialog confirmDialog;

    ProgressDialog progressDialog;
    /**
     * Sent as sAction; each task also checks its own action against these before parsing the data
     * array.
     */
    String getPaymentHistoryAction = "getMyPaymentHistory", sendBuzzAction = "sendPaymentBuzzToManagement";

    private SessionManager sessionManager;
    /**
     * Filled from the session in onCreate; the token goes with every request, and fragmentFrom is
     * forwarded to the detail screen.
     */
    private String token = "", companyId = "", userType = "", userId = "", fragmentFrom = "";
    private RequestParams requestParams = new RequestParams();

    /**
     * Backing list shared with PaymentAdapter by reference; a refresh clears it in place, so the
     * adapter keeps pointing at the same object.
     */
    ArrayList<Payment> paymentList = new ArrayList<>();
    PaymentAdapter paymentAdapter = null;

    /**
     * Rows requested per call; the scroll listener also uses it to tell a full page from a final,
     * short one.
     */
    final int pageSize = 20;
    /**
     * currentOffset is the first row of the newest request; loadedCount counts rows parsed from
     * successful replies since the last refresh and is compared with the list's item count.
     */
    int currentOffset = 0, loadedCount = 0;
    /**
     * Set when a next page is requested from onScroll, so further scroll events don't queue
     * duplicates. It is cleared in onPostExecute after a successful response, on a refresh, and
     * when the page cannot be sent (the offset then moves back).
     */
    Boolean loadingMore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_payment_listing, container, false);

        initViews(rootView);
        initListeners();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here and reused by every buzz request.
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // Session values are read once per fragment creation and reused for all requests.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");

        // FRAGMENT_FROM is passed on to the detail screen as FRAGMENT_FROM_ROOT, and
        // bundleSubscribed picks the empty-state message in initViews.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            subscribed = bundle.getString("bundleSubscribed");
            Log.d("PaymentHistoryFragment", "bundle: "+bundle);
        }
    }

    // To make get payment history task
    private void loadPayments(int offset, int limit) {
        // The page request starts only when both a network and the host are available; otherwise
        // any progress dialog is dismissed and a message is shown.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new getMyPaymentHistoryTask(getPaymentHistoryAction, token, offset, limit).execute();
                CommonUtilities.retryRequired = false;
            } else {
                // A scroll-triggered page has already moved currentOffset forward, so moving it
                // back by pageSize (for example 40 back to 20) lets the next scroll to the end ask
                // for the same page again.
                if (loadingMore) {
                    loadingMore = false;
                    currentOffset -= pageSize;
                }
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            if (loadingMore) {
                loadingMore = false;
                currentOffset -= pageSize;
            }
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    // To initiate the list, paginations and data.
    private void initViews(View v) {
        paymentLayout = (LinearLayout) v.findViewById(R.id.ll_payment);
        noSubscriptionLayout = (LinearLayout) v.findViewById(R.id.ll_no_subscription);
        paymentListView = (ListView) v.findViewById(R.id.lv_payment);
        noPaymentLayout = (RelativeLayout) v.findViewById(R.id.rl_no_payment);
        noPaymentTextView = (TextView) v.findViewById(R.id.tv_no_payment);
        makePaymentButton = (Button) v.findViewById(R.id.btn_make_payment_now);
        buzzManagementButton = (Button) v.findViewById(R.id.btn_buzz_management);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.srl_refresh);
        noPaymentImageView = (ImageView) v.findViewById(R.id.img_no_payment);

        // "N" means no payment gateway subscription, so the empty state shows that message and
        // image instead of the no-history text.
        if (subscribed.equalsIgnoreCase("N")) {
            noPaymentTextView.setText(getResources().getString(R.string.txt_payment_gateway_not_subscribed6));
            noPaymentImageView.setImageResource(R.drawable.ic_cry);
        } else {
            noPaymentTextView.setText(getResources().getString(R.string.txt_no_payment_history_yet));
        }

        // The first request uses offset 0, which makes its task attach a new adapter.
        loadPayments(currentOffset, pageSize);
    }

    private void showBuzzConfirmDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_confirm, null);
        AlertDialog.Builder cb = new AlertDialog.Builder(getActivity());
        cb.setView(dialogView);
        // Not cancelable, so the dialog closes only through its two buttons.
        cb.setCancelable(false);

        ImageView iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView mainDesc = (TextView) dialogView.findViewById(R.id.tv_confirm_desc);
        Button yesBtn = (Button) dialogView.findViewById(R.id.btn_positive);
        Button noBtn = (Button) dialogView.findViewById(R.id.btn_negative);
        LinearLayout root = (LinearLayout) dialogView.findViewById(R.id.ll_root);

        // From Lollipop on, the layout and buttons get the shared dialog drawables; older versions
        // keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            yesBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
            noBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        iconImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_alert));

        String mainText = getString(R.string.txt_buzz_confirm_description);
        mainDesc.setText(mainText);

        confirmDialog = cb.create();
        // A transparent window background means only the layout's own background shows around the
        // content.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        confirmDialog.show();

        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                confirmDialog.dismiss();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        // Yes starts the buzz request, which shows its own progress dialog, then closes this
        // dialog.
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBuzzToManagement();
                confirmDialog.dismiss();
            }
        });

    }

    private void sendBuzzToManagement() {
        // Uses the same network and host checks as loadPayments, with the same messages on
        // failure.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new SendBuzzToManagementTask(sendBuzzAction, token).execute();
                CommonUtilities.retryRequired = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    private void initListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        // Clears the list and resets every paging counter so the reload starts
                        // from row 0; the zero offset also makes the task build a fresh adapter.
                        paymentList.clear();
                        currentOffset = 0;
                        loadedCount = 0;
                        loadingMore = false;
                        loadPayments(currentOffset, pageSize);

                        CommonUtilities.retryRequired = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }
                // This runs on every path, so the spinner is hidden as soon as the request has
                // been started, not when its reply arrives.
                refreshLayout.setRefreshing(false);
            }
        });

        buzzManagementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBuzzConfirmDialog();
            }
        });

        paymentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True while the list holds no more rows than the server pages have delivered
                // since the last refresh.
                boolean loadMore = loadedCount >= totalItemCount;

                if (loadMore) {
                    // A load is considered only when the list is longer than the screen, its last
                    // row is visible and it is not empty.
                    if (totalItemCount > visibleItemCount) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            if (totalItemCount != 0) {
                                // A count that is a multiple of pageSize means the last page came
                                // back full, so more rows may exist. With 20 per page, 40 rows
                                // asks for offset 40, while 33 rows means the last page held 13
                                // and no request is made.
                                if ((totalItemCount % pageSize) == 0) {
                                    // Scroll events keep arriving while a page is in flight; this
                                    // gate lets only the first of them advance the offset.
                                    if (!loadingMore) {
                                        loadingMore = true;
                                        currentOffset += pageSize;
                                        loadPayments(currentOffset, pageSize);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches one page of payment history; lastId carries the row offset and is sent as iLastId.
     */
    private class getMyPaymentHistoryTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token;
        private final int lastId, limit;
        /**
         * Rows parsed in the background are held here and kept out of paymentList until
         * onPostExecute.
         */
        private final ArrayList<Payment> pageRows = new ArrayList<>();

        getMyPaymentHistoryTask(String action, String token, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Replaces the fragment-level request params with this page's values.
            requestParams = new RequestParams();
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("iLastId", this.lastId);
            requestParams.put("iLimit", this.limit);

            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                try {
                    if (this.action == getPaymentHistoryAction) {

                        dataArray = new JSONArray(responseMap.get("data").toString());
                        // Counted on the worker thread, before the rows reach paymentList.
                        loadedCount = loadedCount + dataArray.length();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jObj = dataArray.getJSONObject(i);
                            Payment mPayment = new Payment(jObj);
                            // Rows are collected here and appended on the UI thread to the same
                            // list the adapter holds, so notifying the adapter is enough to show them.
                            pageRows.add(mPayment);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure keeps the rows parsed so far and leaves success true, so
                    // onPostExecute still appends them.
                    e.printStackTrace();
                    Log.d("PaymentHistoryFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("PaymentHistoryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void args) {
            super.onPostExecute(args);

            if (success) {
                refreshLayout.setVisibility(View.VISIBLE);
                paymentListView.setVisibility(View.VISIBLE);
                noPaymentLayout.setVisibility(View.GONE);
                noSubscriptionLayout.setVisibility(View.GONE);

                // Adds this page to the list the adapter already holds.
                paymentList.addAll(pageRows);

                try {
                    // Offset 0 means a first page or a refresh, so a new adapter is attached;
                    // later pages only notify the existing one.
                    if (this.lastId == 0) {
                        paymentAdapter = new PaymentAdapter(getActivity(), paymentList);
                        paymentListView.setAdapter(paymentAdapter);
                        paymentAdapter.notifyDataSetChanged();
                    } else {
                        paymentAdapter.notifyDataSetChanged();
                    }

                    loadingMore = false;

                    // Set again on each successful page. It reads rows from paymentList by
                    // position, which matches the adapter because both use the same list.
                    paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", "PaymentHistoryFragment");
                            bundle.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                            // Passes the tapped Payment itself; putSerializable requires Payment
                            // to be Serializable.
                            bundle.putSerializable("paymentHistoryObj", paymentList.get(position));

                            Fragment paymentFragment = new PaymentDetailsFragment();
                            paymentFragment.setArguments(bundle);

                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            // Hides this fragment instead of replacing it and adds the change to
                            // the back stack, so pressing back shows the list again with its rows
                            // and scroll position.
                            fragmentTransaction.hide(PaymentHistoryFragment.this);
                            fragmentTransaction.add(R.id.frame_container, paymentFragment);
                            fragmentTransaction.addToBackStack("PaymentHistoryFragment");
                            fragmentTransaction.commit();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A failed first page, with nothing loaded yet, shows the no-payment layout; a
                // failure after rows have loaded only shows a short message and keeps the list.
                if (loadedCount == 0) {
                    refreshLayout.setVisibility(View.GONE);
                    paymentListView.setVisibility(View.GONE);
                    noPaymentLayout.setVisibility(View.VISIBLE);
                    noSubscriptionLayout.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_payment), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends the buzz request with only the action and token; the reply's buzzed time is stored in
     * buzzedTime.
     */
    private class SendBuzzToManagementTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token;

        SendBuzzToManagementTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // Set after show(), once the dialog has built its default content, so this layout
            // replaces it.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams = new RequestParams();
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);

            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                try {
                    if (this.action == sendBuzzAction) {

                        // Keeps the buzzedtime of the last element; an empty array leaves
                        // buzzedTime unchanged.
                        dataArray = new JSONArray(responseMap.get("data").toString());

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jObj = dataArray.getJSONObject(i);

                            buzzedTime = jObj.getString("buzzedtime");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PaymentHistoryFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("PaymentHistoryFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void args) {
            super.onPostExecute(args);
            // Dismissed on both outcomes, and no message about the reply is shown.
            progressDialog.dismiss();

            success.booleanValue();
        }
    }


    private class PaymentAdapter extends BaseAdapter {
        private ArrayList<Payment> payments = new ArrayList<>();

        public LayoutInflater inflater = null;
        private Context context;

        private class ViewHolder {
            TextView monthView, paymentDateView, referenceNoView, amountPaidView;
        }

        public PaymentAdapter(Context context, List<Payment> data) {
            this.context = context;
            // Keeps the caller's list object itself, so the caller must pass an ArrayList; later
            // changes to paymentList appear after notifyDataSetChanged.
            this.payments = (ArrayList<Payment>) data;

            // With a null context no inflater is created.
            if (this.context != null)
                inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("PaymentHistoryFragment", "payment list: "+payments);
        }

        @Override
        public int getCount() {
            return payments.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a position past the end instead of throwing.
            if (payments.size() > position) {
                return payments.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, matching the position-based lookup in the item
            // click listener.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder viewHolder = null;

            try {

                // A new row view is inflated only when none is recycled, and the holder stored as
                // its tag avoids repeated view lookups.
                if (convertView == null) {
                    vi = inflater.inflate(R.layout.list_single_payment_history, null);
                    viewHolder = new ViewHolder();
                    viewHolder.monthView = (TextView) vi.findViewById(R.id.tv_month);
                    viewHolder.paymentDateView = (TextView) vi.findViewById(R.id.tv_payment_date);
                    viewHolder.referenceNoView = (TextView) vi.findViewById(R.id.tv_reference_no);
                    viewHolder.amountPaidView = (TextView) vi.findViewById(R.id.tv_amount_paid);

                    vi.setTag(viewHolder);
                } else viewHolder = (ViewHolder) vi.getTag();

                Payment payment = payments.get(position);
                viewHolder.paymentDateView.setText(payment.getPaymentDate());
                viewHolder.monthView.setText(payment.getPaymentMonth());
                viewHolder.referenceNoView.setText(getResources().getString(R.string.txt_reference_no_) + ": " + payment.getReferenceNo());
                // The string resource carries an [amount] placeholder, which is replaced with the
                // payment total.
                viewHolder.amountPaidView.setText(getResources().getString(R.string.txt_amount_paid).replace("[amount]", payment.getTotalAmount()));

            } catch (Exception e) {
                // Any failure is only logged, and whatever view exists at that point is still
                // returned.
                e.printStackTrace();
            }

            return vi;
        }
    }


}
