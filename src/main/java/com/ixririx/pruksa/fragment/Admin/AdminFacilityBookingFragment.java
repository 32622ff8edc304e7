/*
 * Shows a paged, searchable list of facility bookings for management and opens the details screen
 * for a tapped row. reload resets the paging state and clears bookingList, then loadBookings
 * starts GetBookingsTask with the current offset, page size and search text. The task appends its
 * rows to bookingList and the adapter redraws. Scrolling to the end of a full page advances lastId
 * and fetches the next page, while Enter in the search box, a pull to refresh and becoming visible
 * again all call reload. statusLabel and statusColor map booking status codes to text and colour
 * for this list and for the details screen.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Management list of the neighbourhood's facility bookings (More menu, Facility booking). A row
 * opens AdminFacilityBookingDetailsFragment, where the booking is approved, rejected or cancelled;
 * the list reloads when it is shown again.
 */
public class AdminFacilityBookingFragment extends Fragment {

    private EditText searchInput;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noBookingLayout;
    private TextView noBookingText;

    /**
     * Sent as sAction for each page request.
     */
    private String getAction = "getFacilityBookings";
    private String token = "";
    /**
     * Sent as iLimit; it is also the step for lastId and the size that counts as a full page.
     */
    private final int pageSize = 20;
    /**
     * Offset of the next page, sent as iLastId; it goes 0, 20, 40 and so on as pages are
     * requested.
     */
    private int lastId = 0;
    /**
     * isLoading blocks another page request while one is in flight; hasMore becomes false once a
     * page brings fewer than pageSize rows.
     */
    private boolean isLoading = false;
    private boolean hasMore = true;

    /**
     * Backs the adapter; tasks add to it only in onPostExecute, on the UI thread.
     */
    private ArrayList<HashMap<String, Object>> bookingList = new ArrayList<>();
    private BookingAdapter bookingAdapter;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        token = sessionManager.getUserDetails().get("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_facility_booking, container, false);

        searchInput = (EditText) view.findViewById(R.id.edt_input_search);
        listView = (ListView) view.findViewById(R.id.lv_booking);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        noBookingLayout = (RelativeLayout) view.findViewById(R.id.rl_no_booking);
        noBookingText = (TextView) view.findViewById(R.id.tv_no_booking);

        setupToolbar();

        bookingAdapter = new BookingAdapter(getActivity(), bookingList);
        listView.setAdapter(bookingAdapter);

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter reloads, so one press searches once; every other key
                // returns false and reaches the EditText as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    reload();
                    return true;
                }
                return false;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                // The swipe spinner stops at once, and the task's progress dialog shows the load
                // instead.
                refreshLayout.setRefreshing(false);
            }
        });

        // The next page is asked for when the last row shows and the last page was full.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 rows loaded, 8 visible, first visible 12; 12+8 equals 20 and 20 % 20
                // is 0, so page two is requested. With 35 rows the modulo fails and no more pages
                // are asked for. totalItemCount > visibleItemCount stops a list that fits on
                // screen from paging.
                if (!isLoading && hasMore && totalItemCount > visibleItemCount && firstVisibleItem + visibleItemCount == totalItemCount
                        && totalItemCount % pageSize == 0) {
                    // The offset moves before the request, so loadBookings sends the new value.
                    lastId += pageSize;
                    loadBookings();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                // bookingid is stored as a String in the row map, so it is parsed back to an int
                // for the details screen.
                args.putInt("bookingid", Integer.parseInt(bookingList.get(position).get("bookingid").toString()));
                args.putString("FRAGMENT_FROM", "AdminFacilityBookingFragment");
                Fragment fragment = new AdminFacilityBookingDetailsFragment();
                fragment.setArguments(args);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // This fragment is hidden rather than replaced, so its view and list survive;
                // popping the details screen unhides it, and onHiddenChanged then reloads.
                transaction.hide(AdminFacilityBookingFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("AdminFacilityBookingFragment");
                transaction.commit();
            }
        });

        reload();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again after the details screen closes: its status change must show here.
        if (!hidden) {
            // The details screen hid the action bar, so the toolbar is set up again before the
            // reload.
            setupToolbar();
            reload();
        }
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The toolbar views belong to the activity's layout, so they are looked up through
        // getActivity().
        TextView toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_facility_booking));
        ImageButton toolbarIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);
        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment and hides the action bar for the screen underneath.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });
    }

    /**
     * The list is cleared and redrawn before the request so old rows vanish at once; lastId 0 also
     * marks the first page for the empty-state test.
     */
    private void reload() {
        lastId = 0;
        hasMore = true;
        bookingList.clear();
        bookingAdapter.notifyDataSetChanged();
        loadBookings();
    }

    private void loadBookings() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // isLoading is set only when a task is actually started.
                isLoading = true;
                // The search text is read when each page is requested, so later pages use whatever
                // the box holds at that time.
                new GetBookingsTask(getAction, token, lastId, pageSize, searchInput.getText().toString()).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Fetches one page of the neighbourhood's bookings; rows are added to bookingList.
     */
    private class GetBookingsTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, token, keyword;
        /**
         * The offset and keyword are kept per task, so onPostExecute tests the page this task
         * asked for, not the fragment's current lastId.
         */
        private final int lastId, limit;
        private Boolean success = false;
        private ArrayList<HashMap<String, Object>> rows = new ArrayList<>();

        GetBookingsTask(String action, String token, int lastId, int limit, String keyword) {
            this.action = action;
            this.token = token;
            this.lastId = lastId;
            this.limit = limit;
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
            requestParams.put("sKeyword", keyword);

            HashMap<String, Object> response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    JSONArray dataArray = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject obj = dataArray.getJSONObject(i);
                        HashMap<String, Object> booking = new HashMap<>();
                        booking.put("bookingid", obj.getString("bookingid"));
                        booking.put("bookingstatus", obj.getString("bookingstatus"));
                        booking.put("bookingdate", obj.getString("bookingdate"));
                        booking.put("facilityname", obj.getString("facilityname"));
                        booking.put("facilityicon", obj.getString("facilityicon"));
                        booking.put("latesttime", obj.getString("latesttime"));
                        // Resident and unit are joined as "residentname (unit)" for one text view.
                        booking.put("resident", obj.getString("residentname") + " (" + obj.getString("unit") + ")");
                        rows.add(booking);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("AdminFacilityBooking", "Fail to catch json data. ");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            isLoading = false;
            // hasMore is updated even when the fragment has detached; a short page, such as 7 rows
            // with limit 20, ends paging until the next reload.
            hasMore = rows.size() >= limit;
            if (!isAdded()) {
                return;
            }
            // Rows are appended, so each page follows the earlier ones in server order.
            bookingList.addAll(rows);
            bookingAdapter.notifyDataSetChanged();

            // Only an empty first page switches to the empty-state layout.
            if (lastId == 0 && bookingList.isEmpty()) {
                refreshLayout.setVisibility(View.GONE);
                noBookingLayout.setVisibility(View.VISIBLE);
                // With no keyword the no-bookings text is shown, and with a keyword the no-result
                // text.
                noBookingText.setText(getResources().getString(keyword.equals("") ? R.string.txt_no_booking2 : R.string.txt_no_result_found));
            } else {
                noBookingLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds facility, resident, date, time and status; the status text and colour follow the
     * booking status code as on the resident's own list.
     */
    private class BookingAdapter extends SimpleAdapter {

        BookingAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
            // The four text fields bind by key to the row layout; status and icon need logic and
            // are set in getView.
            super(context, data, R.layout.list_single_admin_booking,
                    new String[]{"facilityname", "resident", "bookingdate", "latesttime"},
                    new int[]{R.id.tv_facility_name, R.id.tv_resident_name, R.id.tv_booking_date, R.id.tv_booking_time});
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView binds the mapped text and may reuse convertView, so status and image
            // are set on every call to overwrite a recycled row.
            View view = super.getView(position, convertView, parent);
            // The row comes from bookingList, the same list the adapter was built on, so positions
            // match.
            HashMap<String, Object> booking = bookingList.get(position);

            TextView statusText = (TextView) view.findViewById(R.id.tv_status);
            String status = (String) booking.get("bookingstatus");
            statusText.setText(statusLabel(getActivity(), status));
            statusText.setTextColor(Color.parseColor(statusColor(status)));

            ImageView photo = (ImageView) view.findViewById(R.id.img_photo);
            String icon = (String) booking.get("facilityicon");
            // The same rule as the details screen: a blank icon or the literal "null" uses the
            // bundled drawable.
            if (icon.equals("null") || icon.trim().equals("")) {
                photo.setImageResource(R.drawable.icn_facility);
            } else {
                imageLoader.displayImage(icon, photo);
            }
            return view;
        }
    }

    /**
     * Codes: P pending, A approved, AT auto-approved, R rejected, T expired, NA unavailable, C
     * cancelled; any other code gives an empty label. Switching on a null string throws
     * NullPointerException.
     */
    static String statusLabel(Context context, String status) {
        switch (status) {
            case "P": return context.getString(R.string.txt_pending);
            case "A": return context.getString(R.string.txt_approved);
            case "AT": return context.getString(R.string.txt_auto_approved);
            case "R": return context.getString(R.string.txt_status_reject);
            case "T": return context.getString(R.string.txt_expired);
            case "NA": return context.getString(R.string.txt_unavailable);
            case "C": return context.getString(R.string.txt_cancelled);
            default: return "";
        }
    }

    /**
     * P is orange, A and AT are green, and every other code, unknown ones included, is red; the
     * strings are in #rrggbb form for Color.parseColor.
     */
    static String statusColor(String status) {
        switch (status) {
            case "P": return "#ff9a02";
            case "A":
            case "AT": return "#6fff1b";
            default: return "#ff0202";
        }
    }
}
