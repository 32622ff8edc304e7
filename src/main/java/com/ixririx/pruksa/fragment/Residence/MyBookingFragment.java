/*
 * Shows the signed-in user's facility bookings as a paged list with search, pull-to-refresh,
 * swipe-to-delete, and links to booking details or a new booking. onCreate reads the session token
 * and the booking-required setting before onCreateView wires the views and requests the first
 * page. loadBookings checks connectivity and starts a GetMyBookingTask, which fetches a page off
 * the UI thread and appends it to bookingList, the list CustomBookingAdapter displays. Scrolling
 * to the end of a full page requests the next one, using the shared lastId, loadedCount and
 * isLoading fields. Deleting goes through a confirm dialog and DeleteBookingTask, which reloads
 * from the first page on success.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.FacilityBookingFragment;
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
 * Pages are requested by offset: lastId starts at 0 and grows by pageSize for each page loaded by
 * scrolling, and a search, refresh or successful delete sets it back to 0 and clears bookingList.
 */
public class MyBookingFragment extends Fragment {

    private ListView listView;
    private CustomBookingAdapter bookingAdapter;
    private ImageButton toolbarBackButton;
    android.support.v4.app.Fragment pendingFragment = null;
    private TextView toolbarTitle, noBookingText;
    private ImageButton toolbarAddButton;
    private EditText searchInput;
    private LinearLayout bookingLayout, myBookingLayout;
    private RelativeLayout noBookingLayout;

    private SwipeRefreshLayout refreshLayout, refreshLayoutNoData;
    private Button bookNowButton;
    private AlertDialog confirmDialog;
    /**
     * Set from the FRAGMENT_FROM argument in onCreate and passed on as FRAGMENT_FROM_ROOT to
     * FacilityBookingFragment; stays empty when the fragment has no arguments, and becomes null if
     * the bundle lacks that key.
     */
    private String fromFragment = "";

    /**
     * Written on the background thread by whichever task last ran doInBackground, and read by that
     * task's onPostExecute; GetMyBookingTask and DeleteBookingTask both use this one field.
     */
    private Boolean success;
    private String errorMessage;

    /**
     * Scratch state of the latest request, replaced by each task's doInBackground.
     */
    private RequestParams requestParams;
    private JSONArray dataArray;
    private HashMap<String, Object> response;

    /**
     * Sent as sAction; GetMyBookingTask compares its action against this exact field reference, so
     * loads must pass getAction itself.
     */
    private String getAction = "getMyFacilityBookings";
    private String deleteAction = "deleteBooking";

    /**
     * Rows shown by the list. CustomBookingAdapter receives this same list object, so clearing or
     * adding here and then calling notifyDataSetChanged changes what is displayed.
     */
    private ArrayList<HashMap<String, Object>> bookingList = new ArrayList<HashMap<String, Object>>();
    /**
     * Per-row scratch values that GetMyBookingTask fills while it parses each JSON object; only
     * the copies put into each row map are kept.
     */
    private int bookingId;
    private String facilityId;
    private String bookingStatus;
    private String bookingRemark;
    private String bookingDate;
    private String facilityName;
    private String facilityType;
    private String facilityIcon;
    private String latestTime;

    private SessionManager sessionManager;
    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";
    private Boolean isLoggedIn = false;
    private AccountSettingManager accountSettingManager;
    /**
     * True only when the saved availability value facility_require_booking equals Y, ignoring
     * case; decides whether the empty view offers Book Now and the add button.
     */
    private boolean facilityRequireBooking;

    /**
     * Total rows received across the pages loaded since the last reset; onScroll requests more
     * only while this is at least the adapter's item count.
     */
    int loadedCount;

    /**
     * Sent as iLimit and used as the step by which lastId moves; also used to spot a full last
     * page.
     */
    final int pageSize = 20;
    /**
     * Offset of the page last requested. Example: after the first and second pages it is 20, so
     * the third request sends iLastId 40.
     */
    int lastId = 0;
    /**
     * Only onScroll sets this to true, so first loads, searches and refreshes are never blocked by
     * it.
     */
    Boolean isLoading = false;
    ImageLoader imageLoader = ImageLoader.getInstance();

    public MyBookingFragment() {
        //Empty constructor for fragment

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_booking, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // Keeps the soft keyboard closed when the screen opens, even though the search field is
        // present.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarBackButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        toolbarAddButton = (ImageButton) view.findViewById(R.id.toolbar_icon);

        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        listView = (ListView) view.findViewById(R.id.lv_my_booking);
        bookingLayout = (LinearLayout) view.findViewById(R.id.ll_booking);
        myBookingLayout = (LinearLayout) view.findViewById(R.id.ll_my_booking);

        bookNowButton = (Button) view.findViewById(R.id.btn_book_now);
        noBookingLayout = (RelativeLayout) view.findViewById(R.id.rl_no_booking);
        noBookingText = (TextView) view.findViewById(R.id.tv_no_booking);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        refreshLayoutNoData = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_no_data);

        // The add button starts visible; onPostExecute hides it when an empty, unsearched list
        // loads and bookings are not required.
        toolbarTitle.setText(getResources().getString(R.string.txt_facility_booking));
        toolbarAddButton.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_content_add));
        toolbarAddButton.setVisibility(View.VISIBLE);

        // Clears any text in the search box so the first load sends an empty keyword.
        if (!searchInput.getText().toString().equals("")) {
            searchInput.setText("");
        }

        // Closes the keyboard when the search box loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        // Returns false, so touches on the layout still reach its children after the keyboard
        // check.
        bookingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        // Pressing Enter runs a new search: paging state is reset and the first page is requested
        // with the current search text, which loadBookings reads from searchInput.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {

                // Only key-down is handled, so one Enter press starts one search rather than one
                // for each down and up event.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                    if (i == KeyEvent.KEYCODE_ENTER) {
                        //Clear data here
                        bookingList.clear();
                        // Back to offset 0 so onPostExecute builds a fresh adapter for the new
                        // results.
                        lastId = 0;
                        loadedCount = 0;
                        isLoading = false;

                        switch (i) {
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_BUTTON_A:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                loadBookings(lastId, pageSize);
                                hideKeyboard(view);
                                // Consuming Enter keeps it from reaching the EditText.
                                return true;
                            default:
                                break;
                        }

                    }
                }

                return false;
            }
        });

        // Hides the action bar and pops the back stack, returning to whatever transaction added
        // this fragment.
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // This button and Book Now open FacilityBookingFragment the same way, passing this
        // fragment as parent and forwarding fromFragment as the root caller.
        toolbarAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Add new booking
                Fragment mFragment = new FacilityBookingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("fragment_from", "MyBookingFragment");  // MyBooking as parent
                args.putString("FRAGMENT_FROM_ROOT", fromFragment);
                mFragment.setArguments(args);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Hiding instead of replacing keeps this fragment's view and loaded list alive, so
                // popping the back stack shows it unchanged.
                fragmentTransaction.hide(MyBookingFragment.this);
                fragmentTransaction.add(R.id.frame_container, mFragment);
                fragmentTransaction.addToBackStack("MyBookingFragment");
                fragmentTransaction.commit();
            }
        });

        bookNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment mFragment = new FacilityBookingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("fragment_from", "MyBookingFragment");   // MyBooking as parent
                args.putString("FRAGMENT_FROM_ROOT", fromFragment);
                mFragment.setArguments(args);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(MyBookingFragment.this);
                transaction.add(R.id.frame_container, mFragment);
                transaction.addToBackStack("MyBookingFragment");
                transaction.commit();

            }
        });

        // Pull-to-refresh resets paging and reloads the first page; the spinner is turned off at
        // the end of this call, while GetMyBookingTask shows its own progress dialog.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        bookingList.clear();
                        lastId = 0;
                        loadedCount = 0;
                        isLoading = false;
                        loadBookings(lastId, pageSize);
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        // When the network or host is not reachable, a message dialog is shown and
                        // nothing is cleared, so the current list stays.
                        CommonUtilities.dismissProgressDialog();
                        String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                }
                refreshLayout.setRefreshing(false);
            }
        });

        // Same as refreshLayout, for the pull-to-refresh wrapped around the empty-state view.
        refreshLayoutNoData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayoutNoData.setRefreshing(true);
                        bookingList.clear();
                        lastId = 0;
                        loadedCount = 0;
                        isLoading = false;
                        loadBookings(lastId, pageSize);
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                }
                refreshLayoutNoData.setRefreshing(false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Any change of scroll state closes the keyboard.
                hideKeyboard(absListView);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads only while every row in the adapter came from counted pages.
                if (loadedCount >= totalItemCount) {
                    // Needs a list longer than the screen, the last row visible and a count that
                    // is a whole number of pages. Example: 20 rows with rows 12 to 19 visible
                    // gives 12 + 8 == 20 and 20 % 20 == 0, so offset 20 is requested; a last page
                    // of 13 rows makes 33, not a multiple of 20, so loading stops there.
                    if (totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && totalItemCount % pageSize == 0) {
                        // isLoading keeps repeated scroll callbacks from sending the same page
                        // twice. It is cleared in onPostExecute after a successful page, by a
                        // search or refresh, and when the page cannot be sent.
                        if (!isLoading) {
                            isLoading = true;
                            // The field moves before the request is sent; loadBookings moves it
                            // back if the request cannot be sent.
                            lastId += pageSize;
                            loadBookings(lastId, pageSize);
                        }
                    }
                }
            }
        });

        // onCreate has already set token, so this first request carries the session token.
        bookingList.clear();
        loadBookings(lastId, pageSize);

        return view;
    }

    /**
     * Starts one GetMyBookingTask for the given offset and limit, with the search box text as
     * keyword, only when the network is available and the host is reachable; otherwise it shows an
     * error dialog.
     */
    public void loadBookings(int lastId, int pageSize) {
        String searchQuery = searchInput.getText().toString();

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetMyBookingTask(getAction, token, lastId, pageSize, searchQuery).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                // A failed scroll load undoes the step onScroll made, using this.lastId because
                // the parameter hides the field. Example: lastId 40 goes back to 20, so the next
                // scroll asks for offset 40 again.
                if (isLoading) {
                    isLoading = false;
                    this.lastId -= pageSize;
                }
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            if (isLoading) {
                isLoading = false;
                this.lastId -= pageSize;
            }
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Hides the keyboard for whichever window holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs before onCreateView, so the session token, the booking-required setting and the caller
     * are in place before the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());

        // Without a session, token stays empty and is sent as it is.
        if (sessionManager.isLoggedIn()) {
            isLoggedIn = true;
            sessionManager.redirectToLogin();

            HashMap<String, String> user = sessionManager.getUserDetails();

            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }

        // Retrieve saved availability
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, String> availability = accountSettingManager.getAvailabilityMap();

        // The value must be present, non-empty and not the text null before it is compared; any
        // other value leaves facilityRequireBooking false. Example: y gives true, N gives false.
        if (availability.get("facility_require_booking") != null && !availability.get("facility_require_booking").isEmpty() && !availability.get("facility_require_booking").equalsIgnoreCase("null")) {

            if (availability.get("facility_require_booking").equalsIgnoreCase("Y")) {
                facilityRequireBooking = true;
            }

        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("MyBookingFragment", "bundle: " + bundle);
        }

    }

    /**
     * Sends the delete request for one booking after the same connectivity checks as loadBookings;
     * the list is reloaded by DeleteBookingTask only if the server reports success.
     */
    public void deleteBooking(int bookingId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {
                new DeleteBookingTask(deleteAction, token, bookingId).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    /**
     * Builds a two-button confirmation from dialog_common_two_button; action picks the message,
     * cancel or delete, compared ignoring case, and any other value leaves the layout's default
     * text.
     */
    private void showConfirmDialog(String action, int bookingId) {
        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(promptView);
        // Not cancelable, so only the two buttons close it.
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button btnNegative = (Button) promptView.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) promptView.findViewById(R.id.btn_positive);
        TextView textMessage = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView iconImage = (ImageView) promptView.findViewById(R.id.img_icon);


        // The rounded dialog drawables are applied only on Lollipop and later; older versions keep
        // the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);

        }

        // A failure while setting the text or icon is logged, and the dialog still opens.
        try {
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            iconImage.setImageResource(R.drawable.icon_alert);

            if (action.equalsIgnoreCase("cancel")) {
                String message = getResources().getString(R.string.txt_cancel_booking);
                textMessage.setText(message);
            } else if (action.equalsIgnoreCase("delete")) {
                String message = getResources().getString(R.string.txt_delete_booking);
                textMessage.setText(message);
            }

        } catch (Exception e) {
            Log.e("MyBookingFragment", "" + e.getMessage());
        }

        confirmDialog = builder.create();
        // A transparent window lets the layout's own background shape form the dialog's edge.
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        // Only the delete action sends a request; the dialog closes either way.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (action.equalsIgnoreCase("cancel")) {

                } else if (action.equalsIgnoreCase("delete")) {
                    deleteBooking(bookingId);
                }
                confirmDialog.dismiss();
            }

        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

    }

    /**
     * Fetches one page of bookings. Results go into fragment fields (success, dataArray, response)
     * and a page list that onPostExecute adds to bookingList on the UI thread.
     */
    private class GetMyBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        /**
         * Hides the fragment's lastId: inside this task lastId is the offset this request was made
         * with, so onPostExecute tells first page from later page by it even if the fragment field
         * has moved since.
         */
        private final int lastId;
        private final int limit;
        private final String keyword;
        /**
         * A fresh list for each task; rows parsed before a JSONException stay here and are still
         * merged when the server reported success.
         */
        private final ArrayList<HashMap<String, Object>> pageList = new ArrayList<>();
        private int pageLength;

        GetMyBookingTask(String action, String token, int lastId, int limit, String keyword) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.keyword = keyword;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // requestParams is a fragment field replaced on every request; this request sends
            // sAction, sToken, iLastId, iLimit and sKeyword.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            requestParams.put("sKeyword", keyword);

            response = webService.sendRequest(requestParams);

            // Boolean.parseBoolean gives true only for the text true in any case; any other text
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Compares references; it matches because loadBookings passes the getAction
                    // field itself.
                    if (action == getAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        // Counts the rows received, not the rows parsed, so onScroll compares
                        // against what the server returned.
                        // onPostExecute adds it to loadedCount.
                        pageLength = dataArray.length();

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject obj = dataArray.getJSONObject(i);
                            // Every key is read with a getter that throws JSONException when the
                            // key is absent, which stops the loop and keeps only the rows parsed
                            // before it.
                            bookingId = obj.getInt("bookingid");
                            facilityId = obj.getString("facilityid");
                            bookingStatus = obj.getString("bookingstatus");
                            bookingRemark = obj.getString("bookingremark");
                            bookingDate = obj.getString("bookingdate");
                            facilityName = obj.getString("facilityname");
                            facilityType = obj.getString("facilitytype");
                            facilityIcon = obj.getString("facilityicon");
                            latestTime = obj.getString("latesttime");

                            // slot is read as text and parsed into its own JSON array, which is
                            // kept whole in the row map.
                            JSONArray slotArray = new JSONArray(obj.getString("slot"));

                            HashMap<String, Object> bookingMap = new HashMap<>();
                            // Stored as a string; getView and onItemClick parse it back with
                            // Integer.parseInt.
                            bookingMap.put("bookingid", Integer.toString(bookingId));
                            bookingMap.put("facilityid", facilityId);
                            bookingMap.put("bookingstatus", bookingStatus);
                            bookingMap.put("bookingremark", bookingRemark);
                            bookingMap.put("bookingdate", bookingDate);
                            bookingMap.put("facilityname", facilityName);
                            bookingMap.put("facilitytype", facilityType);
                            bookingMap.put("latesttime", latestTime);
                            bookingMap.put("slot", slotArray);

                            Bitmap bmp = null;
                            // The text null or an empty string means no icon: bmp stays null and
                            // getView falls back to a drawable chosen by facilitytype.
                            if (!facilityIcon.equals("null") && !facilityIcon.equals("")) {
                                // Downloads synchronously, which is possible because
                                // doInBackground runs off the UI thread; each row with an icon
                                // waits for its image before the next row is parsed.
                                bmp = imageLoader.loadImageSync(facilityIcon);
                            }
                            bookingMap.put("urlicon", facilityIcon);
                            bookingMap.put("bitmapicon", bmp);
                            Log.d("MyBookingFragment", "bmp: " + bmp);

                            pageList.add(bookingMap);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("MyBookingFragment", "Fail to catch json data. ");
                }
            } else
                Log.e("MyBookingFragment", "Couldn't get any data from the url");

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays until onPostExecute, or an error path, dismisses it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
            if (success) {
                // Rows are appended in the order received, after those from earlier pages.
                bookingList.addAll(pageList);
                loadedCount += pageLength;
                myBookingLayout.setVisibility(View.VISIBLE);
                noBookingLayout.setVisibility(View.GONE);

                // First page of a load: a new adapter over bookingList replaces any previous one
                // and the row click handler is set; later pages only notify the existing adapter.
                if (lastId == 0) {
                    Log.d("Sam", String.valueOf(dataArray.length()));
                    try {
                        bookingAdapter = new CustomBookingAdapter(getActivity(), bookingList, R.layout.list_single_booking,
                                new String[]{},
                                new int[]{});

                        listView.setAdapter(bookingAdapter);
                        listView.setTextFilterEnabled(true);

                        bookingAdapter.notifyDataSetChanged();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                // The row map's bookingid string is parsed back to an int and
                                // passed to MyBookingDetailsFragment with this fragment named as
                                // caller.
                                HashMap<String, Object> selectedObj = (HashMap<String, Object>) bookingAdapter.getItem(position);
                                final int selectedBookingId = Integer.parseInt(selectedObj.get("bookingid").toString());

                                Bundle args = new Bundle();
                                args.putInt("bookingid", selectedBookingId);
                                args.putString("FRAGMENT_FROM", "MyBookingFragment");

                                Fragment mFragment = new MyBookingDetailsFragment();
                                mFragment.setArguments(args);

                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                // Hidden rather than replaced, as with the add button, so
                                // returning keeps the loaded list.
                                transaction.hide(MyBookingFragment.this);
                                transaction.add(R.id.frame_container, mFragment);
                                transaction.addToBackStack("MyBookingFragment");
                                transaction.commit();
                            }
                        });
                    } catch (Exception e) {
                        Log.e("MyBookingFragment", "Error :" + e.getMessage());
                    }
                } else {
                    bookingAdapter.notifyDataSetChanged();
                }
                // Cleared only on success; after a failed later page it stays true, so scrolling
                // requests nothing more until a search or refresh resets it.
                isLoading = false;
            } else {
                // An unsuccessful first page shows the empty state. Example: a search with no
                // matches shows the no-result text with Book Now hidden; an empty unsearched list
                // shows Book Now and the add button only when facilityRequireBooking is true.
                if (lastId == 0) {
                    myBookingLayout.setVisibility(View.GONE);
                    noBookingLayout.setVisibility(View.VISIBLE);

                    if (!keyword.equals("")) {
                        noBookingText.setText(getResources().getString(R.string.txt_no_result_found));
                        bookNowButton.setVisibility(View.INVISIBLE);
                    } else {
                        //show Book Now button when BookingRequired is ON
                        if (facilityRequireBooking) {
                            noBookingText.setText(getResources().getString(R.string.txt_no_booking));
                            bookNowButton.setVisibility(View.VISIBLE);
                            toolbarAddButton.setVisibility(View.VISIBLE);
                            //hide Book Now button when BookingRequired is OFF
                        } else {
                            noBookingText.setText(getResources().getString(R.string.txt_no_booking2));
                            bookNowButton.setVisibility(View.INVISIBLE);
                            toolbarAddButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    bookingAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * getView is overridden and binds each row map by hand, so SimpleAdapter only supplies getItem
     * and the count over the list it was given.
     */
    public class CustomBookingAdapter extends SimpleAdapter implements Filterable {
        private Context context;
        private ArrayList<HashMap<String, Object>> bookingList = new ArrayList<>();
        public LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Holds progress bars indexed by row position, added as rows are first created or bound.
         */
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        // Swaps the photo and its progress bar while an image is loading
        private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ImageView imageView = (ImageView) view;
                // The position comes from the Integer tag that getView puts on the photo view.
                int position = (Integer) imageView.getTag();
                ProgressBar progressBar = progressBars.get(position);
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ImageView imageView = (ImageView) view;
                int position = (Integer) imageView.getTag();
                HashMap<String, Object> obj = (HashMap<String, Object>) getItem(position);
                imageView.setImageBitmap(loadedImage);
                ProgressBar progressBar = progressBars.get(position);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                ImageView imageView = (ImageView) view;
                int position = (Integer) imageView.getTag();
                ProgressBar progressBar = progressBars.get(position);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ImageView imageView = (ImageView) view;
                int position = (Integer) imageView.getTag();
                ProgressBar progressBar = progressBars.get(position);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        };

        /**
         * data is cast to ArrayList, so callers must pass an ArrayList of HashMaps; the cast keeps
         * the same list object as the caller's.
         */
        public CustomBookingAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            bookingList = (ArrayList<HashMap<String, Object>>) data;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            try {
                ViewHolder viewHolder;

                // A new row view is inflated and its child views cached in a ViewHolder; a
                // recycled view reuses the holder stored in its tag.
                if (convertView == null) {
                    v = inflater.inflate(R.layout.list_single_booking, null);
                    viewHolder = new ViewHolder();

                    viewHolder.photo = (ImageView) v.findViewById(R.id.img_photo);
                    viewHolder.facilityNameText = (TextView) v.findViewById(R.id.tv_facility_name);
                    viewHolder.bookingDateText = (TextView) v.findViewById(R.id.tv_booking_date);
                    viewHolder.bookingTimeText = (TextView) v.findViewById(R.id.tv_booking_time);
                    viewHolder.statusText = (TextView) v.findViewById(R.id.tv_status);
                    viewHolder.photoProgress = (ProgressBar) v.findViewById(R.id.pb_photo);
                    viewHolder.trashButton = (ImageButton) v.findViewById(R.id.img_trash);
                    viewHolder.swipeLayout = (SwipeLayout) v.findViewById(R.id.sl_reveal);

                    v.setTag(viewHolder);

                    // Positions are recorded only while progressBars has fewer entries than
                    // bookingList has rows.
                    if (progressBars.size() < bookingList.size()) {
                        //Store fields that need to update for setTag into viewHolder
                        viewHolder.photo.setTag(position);
                        //Store progressBar that store into an list
                        progressBars.add(position, viewHolder.photoProgress);
                    }
                } else {
                    viewHolder = (ViewHolder) v.getTag();

                    //Store progressBar that store into an list
                    if (progressBars.size() < bookingList.size() && progressBars.size() == position) {
                        progressBars.add(position, viewHolder.photoProgress);
                    }
                }

                viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                // The drag edge and the swipe listener are added only for new views, so a recycled
                // row does not gather them again.
                if (convertView == null) viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, v.findViewById(R.id.bottom_wrapper));

                if (convertView == null) viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d("MyBookingFragment", "onStartOpen");
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d("MyBookingFragment", "onStartClose");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                        Log.d("MyBookingFragment", "onUpdate");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        Log.d("MyBookingFragment", "onHandRelease");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d("MyBookingFragment", "onOpen");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d("MyBookingFragment", "onClose");

                    }
                });

                final HashMap<String, Object> obj = (HashMap<String, Object>) getItem(position);

                // bitmapicon is the image loaded in GetMyBookingTask; when it is null the photo is
                // chosen from facilitytype.
                Bitmap bmp = (Bitmap) obj.get("bitmapicon");
                final String facilityType = (String) obj.get("facilitytype");
                String bookingName = (String) (obj.get("facilityname"));
                String status = (String) (obj.get("bookingstatus"));
                String date = (String) (obj.get("bookingdate"));
                String time = (String) (obj.get("latesttime"));
                final int bookingId = Integer.parseInt(obj.get("bookingid").toString());

                if (bmp == null) {
                    if (!facilityType.equals("null") && !facilityType.equals("")) {
                        // Known facility types map to their own icons; unknown types, an empty
                        // value and the text null fall back to icn_facility.
                        switch (facilityType) {
                            case "OTHER":
                                viewHolder.photo.setImageResource(R.drawable.icn_facility);
                                break;
                            case "BADMINTON":
                                viewHolder.photo.setImageResource(R.drawable.icn_badminton);
                                break;
                            case "SQUASH":
                                viewHolder.photo.setImageResource(R.drawable.icn_squash);
                                break;
                            case "TENNIS":
                                viewHolder.photo.setImageResource(R.drawable.icn_tennis);
                                break;
                            case "BASKETBALL":
                                viewHolder.photo.setImageResource(R.drawable.icn_basketball);
                                break;
                            case "SWIMMING_POOL":
                                viewHolder.photo.setImageResource(R.drawable.icn_pool);
                                break;
                            case "SAUNAS":
                                viewHolder.photo.setImageResource(R.drawable.icn_sauna);
                                break;
                            case "GYM":
                                viewHolder.photo.setImageResource(R.drawable.icn_gymroom);
                                break;
                            case "YOGA_ROOM":
                                viewHolder.photo.setImageResource(R.drawable.icn_yoga);
                                break;
                            case "CHILD_PLAYGROUND":
                                viewHolder.photo.setImageResource(R.drawable.icn_playground);
                                break;
                            case "BARBEQUE_PIT":
                                viewHolder.photo.setImageResource(R.drawable.icn_bbqpit);
                                break;
                            case "LAUNDRY_SERVICE":
                                viewHolder.photo.setImageResource(R.drawable.icn_laundry);
                                break;
                            default:
                                viewHolder.photo.setImageResource(R.drawable.icn_facility);
                                break;
                        }
                    } else {
                        viewHolder.photo.setImageResource(R.drawable.icn_facility);
                    }
                } else {
                    try {
                        viewHolder.photo.setImageBitmap(bmp);
                    } catch (Exception e) {
                        Log.e("CustomEventExpandAdapter", "image loader Error :" + e.getMessage());
                    }
                }

                // One second after binding, the photo is shown and the progress bar hidden,
                // whatever the image state.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.photo.setVisibility(View.VISIBLE);
                        viewHolder.photoProgress.setVisibility(View.GONE);
                    }
                }, 1000);

                viewHolder.facilityNameText.setText(bookingName);
                viewHolder.bookingDateText.setText(date);
                viewHolder.bookingTimeText.setText(time);

                String statusText = "";
                // Status codes set the colour and label. P, A and AT turn swiping off, so the row
                // cannot be swiped open; R, T, NA and C turn it on so the trash button can be
                // reached. An unknown code shows an empty label and leaves colour and swipe as the
                // recycled view had them.
                switch (status) {
                    case "P":
                        viewHolder.statusText.setTextColor(Color.parseColor("#ff9a02"));
                        statusText = context.getString(R.string.txt_pending);
                        viewHolder.swipeLayout.setSwipeEnabled(false);
                        break;
                    case "A":
                        viewHolder.statusText.setTextColor(Color.parseColor("#6fff1b"));
                        statusText = context.getString(R.string.txt_approved);
                        viewHolder.swipeLayout.setSwipeEnabled(false);
                        break;
                    case "AT":
                        viewHolder.statusText.setTextColor(Color.parseColor("#6fff1b"));
                        statusText = context.getString(R.string.txt_auto_approved);
                        viewHolder.swipeLayout.setSwipeEnabled(false);
                        break;
                    case "R":
                        viewHolder.statusText.setTextColor(Color.parseColor("#ff0202"));
                        statusText = context.getString(R.string.txt_status_reject);
                        viewHolder.swipeLayout.setSwipeEnabled(true);
                        break;
                    case "T":
                        viewHolder.statusText.setTextColor(Color.parseColor("#ff0202"));
                        statusText = context.getString(R.string.txt_expired);
                        viewHolder.swipeLayout.setSwipeEnabled(true);
                        break;
                    case "NA":
                        viewHolder.statusText.setTextColor(Color.parseColor("#ff0202"));
                        statusText = context.getString(R.string.txt_unavailable);
                        viewHolder.swipeLayout.setSwipeEnabled(true);
                        break;
                    case "C":
                        viewHolder.statusText.setTextColor(Color.parseColor("#ff0202"));
                        statusText = context.getString(R.string.txt_cancelled);
                        viewHolder.swipeLayout.setSwipeEnabled(true);
                        break;
                }
                viewHolder.statusText.setText(" " + statusText);

                // Set on every bind so that a recycled row, after confirmation, deletes the
                // booking it now shows.
                viewHolder.trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showConfirmDialog("delete", bookingId);
                    }
                });

            } catch (Exception e) {
                // Any bind error is logged and the view is returned as far as it was filled.
                Log.e("CustomBookingAdapter", "Error :" + e.getMessage());
            }

            return v;
        }

        private class ViewHolder {
            ProgressBar photoProgress;
            ImageView photo;
            TextView statusText;
            TextView facilityNameText;
            TextView bookingDateText;
            TextView bookingTimeText;
            ImageView trashButton;
            SwipeLayout swipeLayout;
        }

    }

    /**
     * Deletes one booking and, on success, reloads from the first page; on failure the list is
     * left as it is.
     */
    private class DeleteBookingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int bookingId;

        DeleteBookingTask(String action, String token, int bookingId) {
            this.action = action;
            this.token = token;
            this.bookingId = bookingId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iBookingId", bookingId);

            response = webService.sendRequest(requestParams);

            // Same rule as in GetMyBookingTask: only the text true, in any case, counts as
            // success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
            if (success) {
                // lastId and bookingList here are the fragment's fields, since this task has no
                // lastId of its own; offset 0 makes GetMyBookingTask build a new adapter.
                lastId = 0;
                bookingList.clear();
                loadBookings(lastId, pageSize);
            }
        }
    }
}
