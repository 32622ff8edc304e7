/*
 * Lets a user search key collection bookings by keyword, list the results and, if the account is
 * an approver, approve or reject pending ones. The search box's IME search action calls
 * searchBookings, which checks connectivity, resets the list state and runs GetKcListingTask. That
 * task posts the query in the background, parses the returned rows, then on the main thread
 * appends them to bookingList and binds that shared list to a KeyCollectionMainAdapter. Row
 * buttons call updateBookingStatus, either directly for approval or through showConfirmDialog for
 * a rejection reason, and that runs updateKcBookingTask. On success the update task broadcasts a
 * refresh intent and calls showMessageDialog, whose OK button clears the list and searches again;
 * fields such as success, responseMap, totalLoaded, searching and canApprove are shared between
 * the fragment and its inner tasks.
 */
package com.ixririx.pruksa.fragment;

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
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must be an AppCompatActivity with a frame_container view, since
 * onCreateView casts the activity and item clicks add fragments into that container.
 */
public class KeyCollectionSearchFragment extends Fragment {

	private LinearLayout noResultLayout;
	/**
	 * searchAction and updateAction are sent as the sAction request parameter, and
	 * GetKcListingTask parses rows only when its action equals searchAction. rejectStatus is the
	 * sType sent when a rejection is confirmed.
	 */
	private String  searchAction="searchKCAppointments", updateAction = "updtKCBooking",
					rejectStatus="ADMIN_REJECT";
	/**
	 * Each task's doInBackground replaces this with a fresh instance, so parameters from one
	 * request do not carry into the next.
	 */
	RequestParams requestParams = new RequestParams();
	/**
	 * Written by doInBackground of both tasks and read there right after the request returns.
	 */
	HashMap<String, Object> responseMap;
	private ListView listView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private EditText searchInput;
	ImageLoader networkHelper = ImageLoader.getInstance();
	private SessionManager sessionManager;
	JSONArray bookingArray;
	private ImageButton backButton;
	/**
	 * Set in each task's background step and read in its onPostExecute to pick the success or
	 * failure branch.
	 */
	Boolean success;
	private String token = "", userId = "", companyId = "", userType = "", remark ="", resultMessage;
	/**
	 * Running count of rows reported by searches since searchBookings last reset it; a value of
	 * zero after a failed response selects the no-result view.
	 */
	int totalLoaded = 0;
	Boolean loadingMore = false;
	/**
	 * Page size sent as iLimit on every search.
	 */
	final int pageLimit = 20;
	/**
	 * Reset to zero before a reload in showMessageDialog; searches pass their paging id to
	 * GetKcListingTask as the lastIdParam argument, which is 0 in searchBookings.
	 */
	int lastId = 0;
	/**
	 * searchBookings sets searching, and a failed search clears it once its no-result message is
	 * shown. canApprove comes from account settings in onCreate and gates the approve and reject
	 * buttons on each row.
	 */
	private boolean searching = false, canApprove;

	/**
	 * Shared by the confirm dialog and the message dialog. Each new dialog replaces the reference,
	 * and each button listener dismisses whatever it points to at click time.
	 */
	private AlertDialog dialog;

	Fragment visitorFragment = null;
	/**
	 * The adapter wraps this same list, so rows added or cleared here appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> bookingList = new ArrayList<>();
	private AccountSettingManager accountSettings;
	/**
	 * Null until the first page arrives, and null again after showMessageDialog's reset; a page
	 * with lastIdParam 0 builds a new one.
	 */
	private KeyCollectionMainAdapter adapter;
	private TextView noResultMessage;

	// Inflates the search layout and sets up the toolbar.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
		View rootView = inflater.inflate(R.layout.fragment_key_collection_search, container, false);
		View toolbar = rootView.findViewById(R.id.common_toolbar);

		// The back arrow pops this fragment off the back stack; its listener is attached in
		// setListeners.
		backButton = (ImageButton) toolbar.findViewById(R.id.toolbar_back_btn);
		backButton.setBackgroundResource(R.drawable.icon_action_navigation_previous_item);
		backButton.setVisibility(View.VISIBLE);

		TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		toolbarTitle.setText(getActivity().getString(R.string.txt_key_collection));

		// The views must be found before setListeners runs, because that method attaches listeners
		// to searchInput and backButton.
		initViews(rootView);
		setListeners();
		return rootView;
	}

	private void initViews(View rootView) {
		noResultLayout = rootView.findViewById(R.id.ll_no_result);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeKcRefresh);
		searchInput = rootView.findViewById(R.id.edt_input_search);
		listView = rootView.findViewById(R.id.lv_collection);
		noResultMessage = (TextView) rootView.findViewById(R.id.tv_no_result_msg);
	}


	/**
	 * Uses the given view's window token, so any view in this window can be passed.
	 */
	private void hideKeyboard(View v){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard(view);
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		// Only the IME search action starts a search. Returning false for any other action lets
		// the editor handle it as usual.
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
				if (i == EditorInfo.IME_ACTION_SEARCH){
					hideKeyboard(v);
					searchBookings();
					return true;
				}
				return false;
			}
		});

		searchInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of getCompoundDrawables is the right drawable, in the order left, top,
				// right, bottom.
				final int DRAWABLE_RIGHT = 2;
				if(event.getAction() == MotionEvent.ACTION_UP) {
					// A release counts as a tap on the right icon when its raw x lies within the
					// icon's width of the field's right edge. For example, with a right edge of
					// 1000 and a 60px icon, x from 940 up is accepted. Such a tap closes the
					// keyboard and pops the back stack instead of placing the cursor.
					if(event.getRawX() >= (searchInput.getRight() - searchInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
						hideKeyboard(v);

						getActivity().getSupportFragmentManager().popBackStack();
						return true;
					}
				}
				// Other touches return false, so the EditText still handles focus and typing.
				return false;
			}
		});


	}

	/**
	 * Asks for a rejection reason for bookingId, using title as the heading, and sends the reject
	 * update only if the user continues.
	 */
	public void showConfirmDialog(final String bookingId, String title){

		LayoutInflater inflater= LayoutInflater.from(getActivity());
		View promptsView=inflater.inflate(R.layout.dialog_prompt_two_btn, null);
		AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
		builder.setView(promptsView);
		// Not cancelable, so the dialog closes only through its buttons.
		builder.setCancelable(false);

		LinearLayout mainLayout = (LinearLayout) promptsView.findViewById(R.id.ll_visitor_pass);
		// checkInCancel gets the Cancel label and only dismisses the dialog; unitSaveButton gets
		// the Continue label and submits the rejection.
		Button checkInCancel = (Button) promptsView.findViewById(R.id.btn_check_in1);
		Button unitSaveButton = (Button) promptsView.findViewById(R.id.btn_check_in_cancel);
		TextView txtTitle = (TextView) promptsView.findViewById(R.id.tv_title_dialog);
		ImageView imgTitle = (ImageView) promptsView.findViewById(R.id.img_icon);
		final EditText reason = (EditText) promptsView.findViewById(R.id.edt_txt_dialog);

		ImageView imgExit = (ImageView) promptsView.findViewById(R.id.img_exit2);

		// From API 21 the dialog and its two buttons get the rounded drawables; older versions
		// keep the layout's own backgrounds.
		if (Build.VERSION.SDK_INT >= 21) {
			mainLayout.setBackgroundResource(R.drawable.common_dialog);
			checkInCancel.setBackgroundResource(R.drawable.common_dialog_button_left);
			unitSaveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
		}

		try {
			imgTitle.setVisibility(View.VISIBLE);
			imgExit.setVisibility(View.GONE);
			imgTitle.setImageResource(R.drawable.icon_alert);
			unitSaveButton.setText(getActivity().getResources().getString(R.string.txt_continue));
			checkInCancel.setText(getActivity().getResources().getString(R.string.txt_action_cancel));

			// Centers the title inside its RelativeLayout parent. The cast assumes that parent
			// type, and any exception here is only logged by the catch below.
			RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)txtTitle.getLayoutParams();
			layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			txtTitle.setLayoutParams(layoutParams2);

			txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			txtTitle.setText(title);

			// Caps the reason at 100 characters before it is sent as sRemark.
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(100);
			reason.setFilters(FilterArray);

		} catch (Exception e) {
			Log.e("KeyCollectionSearchFragment", "" + e.getMessage());
		}

		dialog = builder.create();
		// A transparent window background lets the layout's own drawable give the dialog its
		// shape.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();

		/*
		* Button click listeners
		* */

		unitSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Read at click time so the reason as typed is sent; it is also stored in the
				// remark field.
				remark = String.valueOf(reason.getText());
				updateBookingStatus(bookingId, rejectStatus, remark);
				// At this point dialog still refers to this confirm dialog, because
				// showMessageDialog reassigns it only later, from the update task's onPostExecute.
				dialog.dismiss();
			}

		});

		checkInCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});



	}

	/**
	 * Shows the outcome of a status update; its OK button reloads the list from the first page.
	 */
	public void showMessageDialog(String message){

		LayoutInflater inflater= LayoutInflater.from(getActivity());
		View promptsView=inflater.inflate(R.layout.dialog_common, null);
		AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
		builder.setView(promptsView);
		builder.setCancelable(false);

		LinearLayout mainLayout = (LinearLayout) promptsView.findViewById(R.id.layout_root);
		Button unitSaveButton = (Button) promptsView.findViewById(R.id.btn_ok);
		TextView dialogMessage = (TextView) promptsView.findViewById(R.id.tv_msg);
		ImageView imgTitle = (ImageView) promptsView.findViewById(R.id.img_icon);

		if (Build.VERSION.SDK_INT >= 21) {
			mainLayout.setBackgroundResource(R.drawable.common_dialog);
			unitSaveButton.setBackgroundResource(R.drawable.common_dialog_button);
		}

		try {
			imgTitle.setImageResource(R.drawable.dialog_icon_thick);
			dialogMessage.setText(message);
		} catch (Exception e) {
			Log.e("KeyCollectionSearchFragment", "" + e.getMessage());
		}

		dialog = builder.create();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();

		/*
		* Button click listeners
		* */

		unitSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Dismisses first, then drops the adapter and the rows so searchBookings starts
				// from an empty list. The new first page then creates a fresh adapter over
				// bookingList.
				dialog.dismiss();
				lastId = 0;
				listView.setAdapter(null);
				adapter.notifyDataSetChanged();
				adapter= null;
				bookingList.clear();
				// searchBookings reuses the text currently in searchInput as the keyword.
				searchBookings();
			}

		});

	}

	// Loads the session details and account settings.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
		sessionManager = new SessionManager(getActivity().getApplicationContext());
		// redirectToLogin is called before the user details are read.
		sessionManager.redirectToLogin();

		HashMap<String, String> user = sessionManager.getUserDetails();

		// token is sent as sToken with every request this fragment makes.
		token = user.get("token");
		userId = user.get("userid");
		companyId = user.get("companyid");
		userType = user.get("usertype");

		// Read once here, so the rows reflect the setting in force when the fragment was created.
		canApprove = accountSettings.isApprover();


	}

	/**
	 * Binds booking maps to list_item_collections rows by itself; the empty from and to arrays
	 * leave SimpleAdapter no columns to bind.
	 */
	public class KeyCollectionMainAdapter extends SimpleAdapter implements Filterable {

		private Context context;
		private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
		public LayoutInflater inflater = null;

		/**
		 * Private, so only the fragment creates it. data must be an ArrayList of HashMaps, as the
		 * cast below requires.
		 */
		private KeyCollectionMainAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			// items refers to the same list that was passed in, which is the fragment's
			// bookingList.
			items = (ArrayList<HashMap<String, Object>>) data;

			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			{
				try{

					ViewHolder holder;
					// Inflates the row and caches its child views once; a recycled row takes its
					// holder back from the tag.
					if (view == null) {
					view = inflater.inflate(R.layout.list_item_collections, null);
					holder = new ViewHolder();

					holder.dateText = (TextView)view.findViewById(R.id.tv_date);
					holder.unitText = (TextView)view.findViewById(R.id.tv_block_unit);
					holder.nameText = (TextView)view.findViewById(R.id.tv_name);
					holder.statusText = (TextView)view.findViewById(R.id.tv_status);

					holder.actionLayout = (LinearLayout) view.findViewById(R.id.ll_approve_reject);
					holder.approveImage = (ImageView) view.findViewById(R.id.img_approve);
					holder.rejectImage = (ImageView) view.findViewById(R.id.img_reject);

					view.setTag(holder);
					} else {
						holder = (ViewHolder) view.getTag();
					}

					// getItem returns the map at this position in the wrapped list.
					HashMap<String, Object> hm = (HashMap<String, Object>) getItem(position);

					final String date = (String) hm.get("date");
					final String unit = (String) hm.get("unit");
					final String residentName = (String) hm.get("residentName");
					final String status = (String) hm.get("status");
					final String bookingId = (String) hm.get("bookingId");

					// The approve and reject buttons appear only for PENDING rows when the user
					// can approve. Otherwise they are hidden again, which also resets recycled
					// rows.
					if (status.equals("PENDING") && canApprove){
						holder.actionLayout.setVisibility(View.VISIBLE);
					} else {
						holder.actionLayout.setVisibility(View.GONE);
					}

					/*
					* Button Click listener
					* */

					holder.approveImage.setOnClickListener(new View.OnClickListener() {
						// Approving sends ADMIN_APPROVE with an empty remark at once, without a
						// confirm dialog.
						@Override
						public void onClick(View view) {
							updateBookingStatus(bookingId, "ADMIN_APPROVE", "");
						}
					});
					holder.rejectImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Rejecting goes through the outer fragment's confirm dialog, which
							// collects the reason.
							outerFragment().showConfirmDialog(bookingId, context.getResources().getString(R.string.txt_cancel_reason));
						}
					});

					// org.json's getString turns a JSON null into the text "null", so that text
					// and an empty value both show as a dash. A Java null leaves the field as it
					// was.
					if(date != null){
						if(date.equals("null") || TextUtils.isEmpty(date)) {
							holder.dateText.setText("-");
						} else{
							holder.dateText.setText(date);
						}
					}

					if(unit != null){
						if(unit.equals("null") || TextUtils.isEmpty(unit)) {
							holder.unitText.setText("-");
						} else{
							holder.unitText.setText(unit);
						}
					}

					if(residentName != null){
						if(residentName.equals("null") || TextUtils.isEmpty(residentName)) {
							holder.nameText.setText("-");
						} else{
							holder.nameText.setText(residentName);
						}
					}

					// Maps the server status text to a code, then the code to a label and a color.
					// For example, ABSENT gives 2, which shows the unsuccessful label in the
					// reject color. Statuses not listed keep -1, which matches no case, so
					// statusText is not set.
					int statusState = -1;
					switch (status) {
						case "PENDING":
							statusState = 5;
							break;
						case "ABSENT":
							statusState = 2;
							break;
						case "DECLINED":
							statusState = 4;
							break;
						case "CANCELLED":
							statusState = 3;
							break;
						case "APPROVED":
							statusState = 0;
							break;
						case "COLLECTED":
							statusState = 1;
							break;
						case "EXPIRED":
							statusState = 6;
							break;
					}

					switch (statusState) {
						case 0: // Approved
							holder.statusText.setText(getResources().getString(R.string.txt_approved));
							holder.statusText.setTextColor(getResources().getColor(R.color.status_approve_color));
							break;
						case 1: // Collected
							holder.statusText.setText(getResources().getString(R.string.txt_collected));
							holder.statusText.setTextColor(getResources().getColor(R.color.status_approve_color));
							break;
						case 2: // Absent
							holder.statusText.setText(getActivity().getResources().getString(R.string
									.txt_unsuccessful));
							holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
							break;
						case 3: // Cancelled
							holder.statusText.setText(getActivity().getResources().getString(R.string
							.txt_cancelled));
							holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
							break;
						case 4: // Declined
							holder.statusText.setText(getActivity().getResources().getString(R.string
							.txt_rejected));
							holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
							break;
						case 5: // Pending
							holder.statusText.setText(getResources().getString(R.string.txt_pending));
							holder.statusText.setTextColor(getResources().getColor(R.color.status_pending_color));
							break;
						case 6: // Expired
							holder.statusText.setText(getResources().getString(R.string.txt_expired));
							holder.statusText.setTextColor(getResources().getColor(R.color.black));
							break;

					}

				} catch (Exception e){
					// Any error while binding the row is logged, and the view is returned as far
					// as it was filled.
					Log.e("KeyCollectionSearchFragment", "Error Message: " + e.getMessage());
				}
			}
			return view;
		}

		/**
		 * Holds the views.
		 */
		private class ViewHolder{

			TextView dateText, unitText, nameText, statusText;
			ImageView approveImage, rejectImage;
			LinearLayout actionLayout;
		}

		/**
		 * Gives the inner listener the enclosing fragment instance so it can call
		 * showConfirmDialog.
		 */
		final KeyCollectionSearchFragment outerFragment() {
			return KeyCollectionSearchFragment.this;
		}
	}

	/*
 *  Fetches the key collection bookings from the server
 * */
	public class GetKcListingTask extends AsyncTask<Void, Void, Void> {

		/**
		 * All arguments are fixed at construction. status is sent as sStatus and lastIdParam as
		 * iLastId.
		 */
		private final String action, token, status, keyword;
		private final int limit, lastIdParam;
		/**
		 * Filled on the background thread and handed to bookingList only in onPostExecute.
		 */
		private final ArrayList<HashMap<String, Object>> loadedRows = new ArrayList<>();

		WebService webService = new WebService();

		GetKcListingTask(String action, String token, String status, String keyword, int lastIdParam, int limit) {

			this.action = action;
			this.token = token;
			this.status = status;
			this.keyword = keyword;
			this.limit = limit;
			this.lastIdParam = lastIdParam;
		}


		@Override
		protected Void doInBackground(Void... arg0) {

			requestParams = new RequestParams();
			requestParams.put("sAction", action);
			requestParams.put("sToken", token);
			requestParams.put("sStatus", status);
			requestParams.put("sKeyword", keyword);
			requestParams.put("iLimit", limit);
			requestParams.put("iLastId", lastIdParam);

			responseMap = webService.sendRequest(requestParams);
			// Boolean.parseBoolean yields true only for the text true, in any letter case;
			// anything else counts as a failure.
			success = Boolean.parseBoolean(responseMap.get("success").toString());
			Log.d("RESPONSE", String.valueOf(responseMap));

			if (success) {
				try {
					// Rows are parsed only for the search action; other actions just report
					// success.
					if (action.equals(searchAction)) {
						bookingArray = new JSONArray(responseMap.get("data").toString());

						// Counts the whole array, even if parsing stops partway through.
						totalLoaded += bookingArray.length();

						// getString throws if a key is missing. The catch below then ends the
						// loop, and the rows parsed before that point stay in loadedRows.
						for (int i = 0; i < bookingArray.length(); i++) {
							JSONObject appointmentObject = bookingArray.getJSONObject(i);

							String bookingId = appointmentObject.getString("bookingId");
							String visitDate = appointmentObject.getString("date");
							String status = appointmentObject.getString("status");
							String residentName = appointmentObject.getString("residentName");
							String residentMobile = appointmentObject.getString("residentMobile");
							String unit = appointmentObject.getString("unit");
							String outstandingAmount = appointmentObject.getString("outstandingAmount");

							HashMap<String, Object> obj = new HashMap<>();
							obj.put("bookingId", bookingId);
							obj.put("date", visitDate);
							obj.put("status", status);
							obj.put("residentName", residentName);
							obj.put("residentMobile", residentMobile);
							obj.put("unit", unit);
							obj.put("outstandingAmount", outstandingAmount);

							// Rows are collected here and appended to the fragment's bookingList,
							// which the adapter wraps directly, on the main thread in
							// onPostExecute. A later notifyDataSetChanged therefore shows them
							// without handing the list over again.
							loadedRows.add(obj);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("KeyCollectionSearchFragment", "Fail to catch json data. ");
				}
			} else {
				// Failed to fetch data from the server
				Log.e("KeyCollectionSearchFragment", "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs before the isAdded check, so rows reach bookingList even when the fragment is
			// detached.
			bookingList.addAll(loadedRows);

			// The progress dialog and the views are touched only while the fragment is attached.
			if(isAdded()){
				CommonUtilities.dismissProgressDialog();

				if (success) {

					swipeRefreshLayout.setVisibility(View.VISIBLE);
					noResultLayout.setVisibility(View.GONE);

					// lastIdParam 0 marks a first page, which builds a new adapter over
					// bookingList; later pages only notify the existing adapter.
					if (lastIdParam == 0) {
						Log.d("KeyCollectionSearchFragment", "onPostExecute: " + String.valueOf(bookingArray.length()));

						try {
							if (getActivity() != null) {
								adapter = new KeyCollectionMainAdapter(getActivity(), bookingList, R.layout.list_item_collections, new String[]{}, new int[]{});
								listView.setAdapter(adapter);

								// Lets typed text filter the rows through the adapter's Filterable
								// support.
								listView.setTextFilterEnabled(true);
								adapter.notifyDataSetChanged();

								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

										// Fetching item from arraylist at selected index
										HashMap<String, Object> hm = (HashMap<String, Object>) adapter.getItem(position);

										String bookingId = (String) hm.get("bookingId");
										String residentName = (String) hm.get("residentName");

										// Opens the visitor screen for the tapped booking, passing
										// its id, the resident name and this fragment's name as
										// the origin.
										visitorFragment = new KeyCollectionVisitorFragment();

										FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
										Bundle args = new Bundle();
										args.putString("bundle_bookingId", bookingId);
										args.putString("bundle_residentName", residentName);
										args.putString("FRAGMENT_FROM", "KeyCollectionSearchFragment");
										visitorFragment.setArguments(args);
										FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
										// Adds the new fragment into frame_container and hides
										// this one instead of replacing it, so this view and its
										// list are kept. The back stack entry shows this fragment
										// again on back.
										fragmentTransaction.add(R.id.frame_container, visitorFragment);
										fragmentTransaction.hide(KeyCollectionSearchFragment.this);
										fragmentTransaction.addToBackStack("KeyCollectionSearchFragment");
										fragmentTransaction.commit();

									}
								});
							}

						} catch (Exception e) {
							Log.e("KeyCollectionSearchFragment", "onPostExecute: " + " Error:" + e.getMessage() );
						}



					} else {
						adapter.notifyDataSetChanged();
					}

					// Clears the paging flag after any successful page.
					loadingMore = false;

				} else {
					Log.d("KeyCollectionSearchFragment", "onPostExecute: " + String.valueOf(totalLoaded));
					// If no rows have loaded since the last reset, the list is replaced by a
					// no-result message worded either for a keyword search or for the plain
					// listing. A failed later page leaves the list on screen.
					if (totalLoaded == 0) {
						swipeRefreshLayout.setVisibility(View.GONE);
						noResultLayout.setVisibility(View.VISIBLE);

						if (searching) {
							// Cleared so that a later failed listing without a search shows the
							// other message.
							searching = false;
							noResultMessage.setText(getActivity().getResources().getString(R.string.txt_kc_result_search_found));

						} else {
							noResultMessage.setText(getActivity().getResources().getString(R.string.txt_no_approved));
						}

					} else {
						int pageSize = limit;

					}

				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before the request starts; onPostExecute dismisses it if the fragment is still
			// attached.
			CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
		}

	}


	/**
	 * Sends a status change for one booking only when the network is available and the host is
	 * reachable. Otherwise it dismisses any progress dialog and shows the matching connection
	 * message.
	 */
	private void updateBookingStatus(String bookingId, String type, String remark) {

		String netconnect_status = null;
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isHostReachable()) {
				new updateKcBookingTask(updateAction, token, bookingId, type, remark).execute();

				// connectionChecked is cleared once the task has been started.
				CommonUtilities.connectionChecked = false;
			} else {
				CommonUtilities.dismissProgressDialog();
				netconnect_status = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showMessageDialog(getActivity(), netconnect_status, false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			netconnect_status = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showMessageDialog(getActivity(), netconnect_status, false);
		}
	}

	public class updateKcBookingTask extends AsyncTask<Void, Void, Void> {

		/**
		 * bookingId is sent as arrBookingId, type as sType and remark as sRemark.
		 */
		private final String action, token, bookingId, type, remark;
		WebService webService = new WebService();

		updateKcBookingTask(String action, String token, String bookingId, String type, String remark) {

			this.action = action;
			this.token = token;
			this.bookingId = bookingId;
			this.type = type;
			this.remark = remark;
		}


		@Override
		protected Void doInBackground(Void... arg0) {

			requestParams = new RequestParams();
			requestParams.put("sAction", action);
			requestParams.put("sToken", token);
			requestParams.put("arrBookingId", bookingId);
			requestParams.put("sType", type);
			requestParams.put("sRemark", remark);

			responseMap = webService.sendRequest(requestParams);
			// Same true-only parsing as in the search task.
			success = Boolean.parseBoolean(responseMap.get("success").toString());
			Log.d("RESPONSE", String.valueOf(responseMap));

			if (success) {
				Log.d("KeyCollectionSearchFragment", "Status update success");
			} else {
				// Failed to fetch data from the server
				Log.e("KeyCollectionSearchFragment", "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(isAdded()){
				CommonUtilities.dismissProgressDialog();

				// On failure nothing is shown beyond the log written in doInBackground.
				if (success) {

					// Builds a bold heading and a message from HTML, then flattens the Spanned
					// into a plain String for the message dialog. Any other type leaves
					// resultMessage as it was.
					switch (type) {
						case "ADMIN_APPROVE":
							resultMessage = String.valueOf(Html.fromHtml("<b>"+getResources().getString(R.string.success)+"</b><br/>"+
							getResources().getString(R.string.txt_apt_approved)));
							break;
						case "ADMIN_REJECT":
							resultMessage = String.valueOf(Html.fromHtml("<b>"+getResources().getString(R.string.txt_rejected)+"</b><br/>"+
							getResources().getString(R.string.txt_apt_declined)));
							break;

					}

					// Broadcasts a refresh request with show_progress set to false to any
					// registered receiver before the result is shown.
					Intent i = new Intent("com.ixririx.pruksa.refresh_calendar");
					i.putExtra("show_progress", false);
					getActivity().sendBroadcast(i);

					// The OK button of this dialog reloads the search list.
					showMessageDialog(resultMessage);

				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
		}

	}

	/**
	 * Starts a fresh first-page search across all statuses, using the trimmed text in searchInput
	 * as the keyword.
	 */
	public void searchBookings() {

		String netconnect_status = null;
		if (CommonUtilities.isNetworkAvailable(getActivity())) {
			if (CommonUtilities.isHostReachable()) {
				// Rows are cleared and the adapter notified before the request, so stale rows
				// disappear while it runs.
				bookingList.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				// totalLoaded and searching are reset so that an empty result shows the search
				// no-result message.
				totalLoaded = 0;
				searching = true;
				// A lastIdParam of 0 makes onPostExecute build a new adapter, and pageLimit caps
				// the page at 20 rows.
				new GetKcListingTask(searchAction, token, "ALL", searchInput.getText().toString().trim(), 0, pageLimit).execute();

				CommonUtilities.connectionChecked = false;
			} else {
				CommonUtilities.dismissProgressDialog();
				netconnect_status = getResources().getString(R.string.lost_connection_to_host);
				CommonUtilities.showMessageDialog(getActivity(), netconnect_status, false);
			}
		} else {
			CommonUtilities.dismissProgressDialog();
			netconnect_status = getResources().getString(R.string.no_internet_connection);
			CommonUtilities.showMessageDialog(getActivity(), netconnect_status, false);
		}
	}
}
