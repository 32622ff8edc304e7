/*
 * Shows the signed-in user's payment history, or a "not subscribed" panel with a button that
 * notifies management. onCreate reads the session token, and onCreateView binds the views and
 * starts a status request; a subscribed result chains straight into a payment fetch. Every request
 * goes through executeWhenOnline, runs as an AsyncTask, and updates the views in onPostExecute
 * only while the fragment is still added. Tapping a row opens a detail dialog whose share button
 * shortens the row's link in the background and passes it to the system share chooser.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.Payments;
import com.ixririx.pruksa.helper.URLShortener;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPaymentFragment extends Fragment {

	//SessionManager
	private SessionManager sessionManager;
	// ProgressDialog
	ProgressDialog progressDialog;
	private LinearLayout loadingLayout;
	/**
	 * One of three mutually exclusive panels, with paymentListLayout and noPaymentLayout. Whenever
	 * a result handler changes them, it makes exactly one visible and hides the other two.
	 */
	private LinearLayout notSubscribedLayout;
	private Button buzzManagementButton;
	private TextView buzzedOnText;
	private CoordinatorLayout paymentListLayout;
	private ListView paymentListView;
	private FloatingActionButton addPaymentFab;
	private LinearLayout noPaymentLayout;
	private Button addPaymentButton;


	/**
	 * These start empty and are overwritten in onCreate from the session map. A key missing from
	 * that map leaves the field null, not empty.
	 */
	private String token = "";
	private String companyId = "";
	private String userType = "";
	private String userId = "";

	Fragment parentFragment = null;

	PaymentAdapter paymentAdapter = null;

	/**
	 * Shared by GetPayment, which appends rows on its background thread, and by PaymentAdapter,
	 * which wraps this same list. The item click handler also indexes into it by list position.
	 */
	ArrayList<Payments> payments = new ArrayList<>();

	private AlertDialog confirmDialog;
	private AlertDialog detailDialog;

	// Page limit
	final int pageSize = 20;
	/**
	 * The offset handed to GetPayment. At 0 the result builds a fresh adapter; any other value
	 * makes it refresh the adapter that already exists.
	 */
	int pageOffset = 0;
	/**
	 * Size of the latest page returned. loadedPaymentCount adds these sizes across fetches and
	 * decides between the empty panel and the "no more" toast.
	 */
	int lastFetchedCount;
	int loadedPaymentCount;

	private TextView toolbarTitle;
	private ImageView toolbarIcon;

	/**
	 * Runs the task only when a network is available and the host answers. If either check fails,
	 * it dismisses any progress dialog shown through CommonUtilities, shows the matching message,
	 * and never starts the task, so none of its callbacks run.
	 */
	private void executeWhenOnline(AsyncTask<Void, Void, Boolean> asyncTask) {
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isHostReachable()) {
				CommonUtilities.executeAsyncTask(asyncTask);
				CommonUtilities.loggedOutFlag = false;
			} else {
				CommonUtilities.dismissProgressDialog();
				String msg = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showMessageDialog(getActivity(), msg, false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			String msg = getResources().getString(R.string.no_internet_connection);
			//show error message dialog
			CommonUtilities.showMessageDialog(getActivity(), msg, false);
		}
	}

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public MyPaymentFragment() {
		pageOffset = 0;
	}

	/**
	 * Builds a non-cancelable dialog filled from the tapped item. It is stored in detailDialog so
	 * the listeners below can dismiss it, and each call replaces the stored dialog.
	 */
	private void showPaymentDetail(Payments item) {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_payment_detail,null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);

		builder.setCancelable(false);

		ImageButton closeButton = (ImageButton)dialogView.findViewById(R.id.ib_close);
		TextView monthText = (TextView)dialogView.findViewById(R.id.tv_month);
		TextView dateText = (TextView)dialogView.findViewById(R.id.tv_date);
		final TextView referenceNoText = (TextView)dialogView.findViewById(R.id.tv_reference_no);
		TextView unitNoText = (TextView)dialogView.findViewById(R.id.tv_unit_no);
		TextView invoiceNoText = (TextView)dialogView.findViewById(R.id.tv_invoice_no);
		TextView descriptionText = (TextView)dialogView.findViewById(R.id.tv_description);
		TextView remarkText = (TextView)dialogView.findViewById(R.id.tv_remark);
		TextView amountText = (TextView)dialogView.findViewById(R.id.tv_amount);
		Button shareButton = (Button)dialogView.findViewById(R.id.btn_share);

		LinearLayout layoutRoot = (LinearLayout)dialogView.findViewById(R.id.layout_root);
		// Lollipop and later get the drawable backgrounds; older versions keep the layout's
		// defaults.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			layoutRoot.setBackgroundResource(R.drawable.common_dialog);
			shareButton.setBackgroundResource(R.drawable.common_dialog_button2);
		}

		monthText.setText(item.getPaymentMonth());
		dateText.setText(item.getPaymentDate());
		referenceNoText.setText(item.getReferenceNo());
		unitNoText.setText(item.getUnitNo());
		invoiceNoText.setText(item.getInvoiceNo());
		descriptionText.setText(item.getDescription());
		remarkText.setText(item.getRemark());
		amountText.setText(item.getAmount());

		detailDialog = builder.create();
		// The transparent window lets the layout's own background be the visible edge of the
		// dialog.
		detailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		detailDialog.show();
		detailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				detailDialog.dismiss();

			}});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				detailDialog.dismiss();
			}
		});

		// Share Link
		final String url = item.getShareLink();

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				detailDialog.dismiss();
				if (url.equals("")) {
					Toast.makeText(getActivity(), "Coming soon.", Toast.LENGTH_SHORT).show();
				} else {
					new URLShort(url).execute();
				}
			}
		});
	}


	/**
	 * Must run before setClickListeners, which attaches handlers to the fields assigned here.
	 */
	private void bindViews(View view) {
		loadingLayout = (LinearLayout)view.findViewById(R.id.ll_loading);
		notSubscribedLayout = (LinearLayout)view.findViewById(R.id.ll_not_subscribed);
		buzzManagementButton = (Button)view.findViewById(R.id.btn_buzz_management);
		buzzedOnText = (TextView)view.findViewById(R.id.tv_buzzed_on);
		paymentListLayout = (CoordinatorLayout)view.findViewById(R.id.cl_payment_list);
		paymentListView = (ListView)view.findViewById(R.id.lv_payment);
		addPaymentFab = (FloatingActionButton)view.findViewById(R.id.fab_add_payment);
		noPaymentLayout = (LinearLayout)view.findViewById(R.id.ll_no_payment);
		addPaymentButton = (Button)view.findViewById(R.id.btn_add_payment);
	}

	/**
	 * Sends the link as plain text through a chooser, so the user picks the target app each time;
	 * the same string is used as subject and chooser title.
	 */
	private void sharePaymentLink(String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
		intent.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_share_link)));
	}

	/**
	 * Asks before notifying management. Only the positive button sends the buzz, and it goes
	 * through executeWhenOnline, so when offline the user sees a message instead.
	 */
	private void showBuzzConfirmDialog() {

		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_confirm,null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);

		builder.setCancelable(false);

		ImageView iconImage = (ImageView)dialogView.findViewById(R.id.img_icon);
		TextView descriptionText = (TextView)dialogView.findViewById(R.id.tv_confirm_desc);
		Button positiveButton = (Button)dialogView.findViewById(R.id.btn_positive);
		Button negativeButton = (Button)dialogView.findViewById(R.id.btn_negative);
		LinearLayout layoutRoot = (LinearLayout)dialogView.findViewById(R.id.ll_root);

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			layoutRoot.setBackgroundResource(R.drawable.common_dialog);

			positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
			negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
		}
		iconImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_alert));

		String description = getString(R.string.txt_buzz_confirm_description);

		descriptionText.setText(description);

		confirmDialog = builder.create();
		confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		confirmDialog.show();
		confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				confirmDialog.dismiss();
			}});

		// Negative Button
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDialog.dismiss();
			}
		});

		// Positive Button
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDialog.dismiss();

				executeWhenOnline(new SendPaymentBuzzToManagement());
			}
		});
	}

	/**
	 * Hides this fragment instead of removing it and adds the add-payment screen on top under the
	 * back-stack name "AddPayment". Popping that entry removes the new fragment and shows this one
	 * again with its views kept.
	 */
	private void openAddPaymentFragment() {
		MyPaymentAddFragment myPaymentAddFragment = new MyPaymentAddFragment();

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.hide(this);
		fragmentTransaction.add(R.id.frame_container, myPaymentAddFragment);
		fragmentTransaction.addToBackStack("AddPayment");
		fragmentTransaction.commit();
	}

	/**
	 * Both add buttons open the same add screen. The buzz button only opens the confirmation
	 * dialog and never sends directly.
	 */
	private void setClickListeners() {

		addPaymentFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openAddPaymentFragment();
			}
		});

		addPaymentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openAddPaymentFragment();
			}
		});

		buzzManagementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBuzzConfirmDialog();
			}
		});

		paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position indexes straight into payments, which is valid because the adapter
				// is backed by this same list.
				Payments item = payments.get(position);
				showPaymentDetail(item);
			}
		});
	}

	/**
	 * Also takes over the activity's toolbar: it sets the title, hides the icon, and shows a back
	 * button. It then binds the views and starts the status check, which runs again every time the
	 * view is re-created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_my_payment, container, false);

		((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

		//set toolbar text
		toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
		toolbarTitle.setText(getResources().getString(R.string.txt_my_payment));
		toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
		toolbarIcon.setVisibility(View.GONE);
		ImageButton backBtn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pops this screen, then hides the action bar that onCreateView showed.
				getActivity().getSupportFragmentManager().popBackStack();

				((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
			}
		});

		bindViews(v);
		setClickListeners();

		// Started last because its result handler writes to the views bound just above.
		executeWhenOnline(new GetPaymentSubscriptionStatus());

		return v;
	}

	/**
	 * Runs before onCreateView, so the token copied here is ready when the first task is built.
	 * The single ProgressDialog created here is shared by GetPaymentSubscriptionStatus and
	 * GetPayment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(getActivity());

		sessionManager = new SessionManager(getActivity().getApplicationContext());
		sessionManager.redirectToLogin();

		//get user data from session
		HashMap<String, String> user = sessionManager.getUserDetails();
		token = user.get("token");
		companyId = user.get("companyid");
		userType = user.get("usertype");
		userId = user.get("userid");
	}

	/**
	 * Asks the service for the subscription and buzz state. It reads the first element of the
	 * "data" array; each flag is true only for the exact string "Y", so "y" or "N" both give
	 * false.
	 */
	private class GetPaymentSubscriptionStatus extends AsyncTask<Void, Void, Boolean> {
		RequestParams request = new RequestParams();
		HashMap <String, Object> response;
		WebService wb = new WebService();
		Boolean success;
		JSONArray dataArray;
		private boolean subscribed = false;
		private boolean buzzed = false;
		private String buzzedTime = "";

		private final String action = "getPaymentSubscriptionStatus";
		/**
		 * Copied from the fragment when the task is constructed on the main thread.
		 */
		private final String token = MyPaymentFragment.this.token;

		GetPaymentSubscriptionStatus() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			//webservice
			//receive response
			request = new RequestParams();
			request.put("sAction", action);
			request.put("sToken", token);

			response = wb.sendRequest(request);

			// parseBoolean gives true only for "true" in any case; for example "1" or a missing
			// value gives false.
			success = Boolean.parseBoolean(response.get("success").toString());

			if ( success ){
				try{
					dataArray = new JSONArray(response.get("data").toString());
					try {
						JSONObject statusObj = dataArray.getJSONObject(0);
						// A missing key throws here, and the catch below leaves every flag false
						// and buzzedTime empty while success stays true.
						subscribed = "Y".equals(statusObj.getString("subscribed"));
						buzzed = "Y".equals(statusObj.getString("buzzed"));
						buzzedTime = statusObj.getString("buzzedtime");
					} catch (JSONException e){
						Log.e("MyPaymentFragment",action+"Error:"+e);
					}
				}catch (JSONException e){
					e.printStackTrace();
					Log.d("MyPaymentFragment","Fail to catch json data. ");
				}
			} else if (response.get("error").equals("Not Subscribed")) {
				try{
					dataArray = new JSONArray(response.get("data").toString());
					try {
						JSONObject statusObj = dataArray.getJSONObject(0);
						buzzed = "Y".equals(statusObj.getString("buzzed"));
						buzzedTime = statusObj.getString("buzzedtime");
					} catch (JSONException e){
						Log.e("MyPaymentFragment",action+"Error:"+e);
					}
				}catch (JSONException e){
					e.printStackTrace();
					Log.d("MyPaymentFragment","Fail to catch json data. ");
				}
			}
			// Reports the service's success flag even when parsing the data failed.
			return success;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			super.onPostExecute(b);
			// Dismissed before the isAdded check so the dialog is closed even when the user has
			// left.
			progressDialog.dismiss();
			if(!isAdded()){
				//if the user has ran out of this fragment
				return;
			}

			// "Not Subscribed" is handled like success so the panel can be shown. Example: success
			// false, error "Not Subscribed", buzzed "Y" and a buzz time T disable the button and
			// show the text with "[buzz_time]" replaced by T.
			if (b || response.get("error").equals("Not Subscribed")) {
				//do if success
				if (subscribed) {
					// A subscribed user goes straight on to the payment fetch with the current
					// offset and a page size of 20; executeWhenOnline checks the connection again
					// first.
					executeWhenOnline(new MyPaymentFragment.GetPayment(pageOffset, pageSize));
				} else {
					notSubscribedLayout.setVisibility(View.VISIBLE);
					paymentListLayout.setVisibility(View.GONE);
					noPaymentLayout.setVisibility(View.GONE);


					if (buzzed) {
						buzzManagementButton.setEnabled(false);
						buzzedOnText.setText(getString(R.string.txt_buzzed_on).replace("[buzz_time]", buzzedTime));
						buzzedOnText.setVisibility(View.VISIBLE);
					} else {
						buzzManagementButton.setEnabled(true);
						buzzedOnText.setText("");
						// INVISIBLE rather than GONE keeps the text's space in the layout, so the
						// panel does not shift.
						buzzedOnText.setVisibility(View.INVISIBLE);
					}
				}
			}else {
				response.get("error").equals("No Record");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the request; the custom layout is set after show()
			// and replaces the default progress content.
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressDialog.show();
			progressDialog.setContentView(R.layout.loading_indicator_view);
		}
	}

	/**
	 * Fetches payment rows and appends them to the fragment's list. It keeps its own offset and
	 * limit, which onPostExecute uses to choose the adapter path and the toast rule.
	 */
	private class GetPayment extends AsyncTask<Void, Void, Boolean> {
		RequestParams request = new RequestParams();
		HashMap <String, Object> response;
		WebService wb = new WebService();
		Boolean success;
		JSONArray dataArray;
		private final String action = "getPayments";
		private final String token = MyPaymentFragment.this.token;
		private final int pageOffset;
		private final int pageLimit;

		GetPayment(int pageOffset, int pageLimit) {
			this.pageOffset = pageOffset;
			this.pageLimit = pageLimit;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			//webservice
			//receive response
			request = new RequestParams();
			request.put("sAction", action);
			request.put("sToken", token);

			response = wb.sendRequest(request);

			success = Boolean.parseBoolean(response.get("success").toString());

			if ( success ){
				try{
					dataArray = new JSONArray(response.get("data").toString());
					// Both counters update before any row is parsed. For example, 3 rows with one
					// missing "sharelink" set lastFetchedCount to 3 and add 3 to
					// loadedPaymentCount, but add only 2 items to payments.
					lastFetchedCount = dataArray.length();
					loadedPaymentCount += lastFetchedCount;
					for (int i=0;i<lastFetchedCount;i++){
						try{
							JSONObject aData = dataArray.getJSONObject(i);
							// Each value is placed by a fixed index into the array given to
							// Payments; changing an index changes which value Payments receives at
							// that position.
							String[] paymentInfo = new String[11];
							paymentInfo[0] = aData.getString("id");
							paymentInfo[1] = aData.getString("paymentdate");
							paymentInfo[2] = aData.getString("paymentmonth");
							paymentInfo[3] = aData.getString("referenceno");
							paymentInfo[4] = aData.getString("unitno");
							paymentInfo[5] = aData.getString("invoiceno");
							paymentInfo[6] = aData.getString("description");
							paymentInfo[7] = aData.getString("remark");
							paymentInfo[8] = aData.getString("amount");
							paymentInfo[9] = aData.getString("createdtime");
							paymentInfo[10] = aData.getString("sharelink");

							Payments item = new Payments(paymentInfo);
							// Added on the background thread; the list view is only told about the
							// new rows in onPostExecute.
							MyPaymentFragment.this.payments.add(item);
						}catch (JSONException e){
							Log.e("MyPaymentFragment",action+"Error:"+e);
						}
					}
				}catch (JSONException e){
					e.printStackTrace();
					Log.d("MyPaymentFragment","Fail to catch json data. ");
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			super.onPostExecute(b);
			progressDialog.dismiss();
			if(!isAdded()){
				//if the user has ran out of this fragment
				return;
			}

			// true follows the service flag even if some or all rows failed to parse.
			if (b) {
				//do if success

				notSubscribedLayout.setVisibility(View.GONE);
				paymentListLayout.setVisibility(View.VISIBLE);
				noPaymentLayout.setVisibility(View.GONE);

				if (getActivity() != null) {

					// Offset 0 wraps payments in a new adapter. Later offsets rely on the adapter
					// an earlier offset-0 run created.
					if (pageOffset == 0) {
						paymentAdapter = new PaymentAdapter(getActivity(), R.layout.list_single_payment, payments);
						paymentListView.setAdapter(paymentAdapter);
					} else {
						paymentAdapter.notifyDataSetChanged();

					}
				}
			}else {

				// Example: with nothing loaded yet, "No Record" shows the empty panel with its add
				// button. With 20 rows already loaded and a limit of 20, it shows the "no more"
				// toast; with a limit of 1 it stays silent. Any other error changes nothing.
				if (response.get("error").equals("No Record")) {
					if(loadedPaymentCount == 0) {
						notSubscribedLayout.setVisibility(View.GONE);
						paymentListLayout.setVisibility(View.GONE);
						noPaymentLayout.setVisibility(View.VISIBLE);
					}else if (pageLimit != 1) {
						Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_payment), Toast.LENGTH_LONG).show();
					}

				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressDialog.show();
			progressDialog.setContentView(R.layout.loading_indicator_view);
		}
	}


	/**
	 * Notifies management that the user wants the payment feature and reads back the time of that
	 * buzz. It does not use the shared progress dialog.
	 */
	private class SendPaymentBuzzToManagement extends AsyncTask<Void, Void, Boolean> {
		RequestParams request = new RequestParams();
		HashMap <String, Object> response;
		WebService wb = new WebService();
		Boolean success;
		JSONArray dataArray;
		private String buzzedTime = "";
		private final String action = "sendPaymentBuzzToManagement";
		private final String token = MyPaymentFragment.this.token;

		SendPaymentBuzzToManagement() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			//webservice
			//receive response
			request = new RequestParams();
			request.put("sAction", action);
			request.put("sToken", token);

			response = wb.sendRequest(request);

			success = Boolean.parseBoolean(response.get("success").toString());

			if ( success ){
				try{
					dataArray = new JSONArray(response.get("data").toString());
					try {
						JSONObject statusObj = dataArray.getJSONObject(0);
						buzzedTime = statusObj.getString("buzzedtime");
					} catch (JSONException e){
						Log.e("MyPaymentFragment",action+"Error:"+e);
					}
				}catch (JSONException e){
					e.printStackTrace();
					Log.d("MyPaymentFragment","Fail to catch json data. ");
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			super.onPostExecute(b);
			if(!isAdded()){
				//if the user has ran out of this fragment
				return;
			}

			// Only a failed send re-enables the button; the early return skips the text update.
			if (!b) {
				buzzManagementButton.setEnabled(true);
				return;
			}

			// On success the button stays disabled and the buzz time fills the placeholder. If
			// "buzzedtime" was missing, the placeholder becomes empty.
			buzzedOnText.setText(getString(R.string.txt_buzzed_on).replace("[buzz_time]", buzzedTime));
			buzzedOnText.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The button is disabled before the request goes out, so repeated taps cannot queue
			// more buzzes. This task enables it again only if the buzz fails.
			buzzManagementButton.setEnabled(false);
		}
	}

	/**
	 * Renders one compact row per payment. The list it receives is the fragment's payments, and
	 * ArrayAdapter keeps that reference, so notifyDataSetChanged shows the rows appended later.
	 */
	private class PaymentAdapter extends ArrayAdapter<Payments> {

		private ArrayList<Payments> items;

		PaymentAdapter(Context context, int resourceId, ArrayList<Payments> items) {
			super(context, resourceId, items);

			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolder holder = null;

			// A row view is inflated only when no recycled view is offered. The ViewHolder in the
			// tag saves repeated findViewById calls when a view is reused.
			if (v == null) {

				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_single_payment, null);

				holder = new ViewHolder();

				holder.layout = (LinearLayout) v.findViewById(R.id.ll_payment_bg);
				holder.monthText = (TextView) v.findViewById(R.id.tv_month);
				holder.titleText = (TextView) v.findViewById(R.id.tv_title);
				holder.dateText = (TextView) v.findViewById(R.id.tv_date);
				holder.amountText = (TextView) v.findViewById(R.id.tv_amount);

				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Only month, description, date and amount appear in the row; the other fields are
			// shown only in the detail dialog.
			Payments item = items.get(position);

			holder.monthText.setText(item.getPaymentMonth());
			holder.titleText.setText(item.getDescription());
			holder.dateText.setText(item.getPaymentDate());
			holder.amountText.setText(item.getAmount());

			return v;
		}

		private class ViewHolder {
			LinearLayout layout;
			TextView monthText;
			TextView titleText;
			TextView dateText;
			TextView amountText;
		}
	}

	/**
	 * Shortens a payment's share link, then opens the share chooser. It uses its own
	 * ProgressDialog, not the fragment's field, created in onPreExecute.
	 */
	private class URLShort extends AsyncTask<String, String, JSONObject> {
		private ProgressDialog progressDialog;
		String url;

		URLShort(String url) {
			super();
			this.url = url;
		}
		@Override
		protected JSONObject doInBackground(String... args) {
			URLShortener shortener = new URLShortener();
			// The varargs are ignored; the URL comes from the constructor and is sent to the
			// endpoint held in CommonUtilities.
			JSONObject response = shortener.shortenUrl(CommonUtilities.urlShortenerEndpoint, this.url);
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			progressDialog.dismiss();
			String shortenedUrl;
			try {
				// A null response only closes the dialog, with no share and no message. A response
				// without "id" throws, and the exception is only printed.
				if (json != null) {
					progressDialog.dismiss();
					shortenedUrl = json.getString("id");
					sharePaymentLink(shortenedUrl);
				} else {
					progressDialog.dismiss();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.loading_progress));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

}
