/*
 * Shows the signed-in resident's key collection appointment history as a paged list that loads
 * more rows as the user scrolls. The session token is read once in onCreate; onCreateView binds
 * views, wires listeners and requests the first page. loadHistory checks connectivity, then starts
 * GetMyKCAppointmentHistoryTask, which posts the request off the main thread, parses the returned
 * JSON into MyAppointment objects and appends them to the shared appointments list. HistoryAdapter
 * holds that same list, so a notifyDataSetChanged after each append shows the new rows. The
 * isLoading, isFirstLoad, lastId and loadedCount fields carry paging state between calls.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.bean.MyAppointment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import org.apache.commons.lang.WordUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidentKeyCollectionHistoryFragment extends Fragment {

    private ImageButton navigateBackButton;
    private ListView historyList;
    private LinearLayout noHistoryLayout;
    String token;
    /**
     * Written by the background task and read in onPostExecute, so it holds only the most recent
     * response.
     */
    HashMap<String, Object> response;
    private HistoryAdapter historyAdapter;
    private ArrayList<MyAppointment> appointments = new ArrayList<>();
    /**
     * Decides whether a response creates the adapter or shows the empty layout, or only refreshes
     * rows and shows a toast on an empty page.
     */
    private boolean isFirstLoad = true;
    /**
     * Set by the scroll listener before a page request and cleared on every outcome, including
     * connectivity failures, so only one page is requested at a time.
     */
    private boolean isLoading;
    //params
    final private int pageSize = 10;
    /**
     * lastId is sent as iLastId and is set to loadedCount, the number of rows appended so far,
     * before each further page; both start at zero for the first request.
     */
    private int lastId = 0, loadedCount = 0;

    /**
     * One params object is reused for every request, and the same four keys are put again each
     * time.
     */
    RequestParams params = new RequestParams();
    /**
     * Set in doInBackground and read in onPostExecute; it stays from the previous request until
     * the next response is parsed.
     */
    boolean success = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //init sessionManager and read user's details
        SessionManager sessionManager = new SessionManager(getActivity());
        // The token is read only here, so every page request in this fragment's life uses the
        // value stored when it was created.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resident_key_collection_history, container, false);

        bindViews(view);
        setListeners();
        // Starts the first page with lastId 0.
        loadHistory();

        return view;
    }

    private void bindViews(View view) {
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        historyList = (ListView) view.findViewById(R.id.lv_history);
        noHistoryLayout = (LinearLayout) view.findViewById(R.id.linear_no_history);
    }

    private void setListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Returns to the previous entry on the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView arg0, int arg1,
                                 int arg2, int arg3) {
                // arg1 is the first visible position, arg2 the visible count and arg3 the total
                // count, so this is true once the last row is on screen in a non-empty list.
                if (arg1 + arg2 == arg3 && arg3 != 0) {

                    // Loads more only when every row has come from the server, the list fills more
                    // than one screen and the total is a multiple of ten, the page size. Example:
                    // 10 rows, arg1 3 and arg2 7 give 3+7 == 10, and 10 % 10 == 0, so a page is
                    // requested; if it brings 4 rows the total is 14, and 14 % 10 != 0 stops
                    // further requests.
                    if(loadedCount >= arg3 && arg3>arg2 && arg3 % 10 == 0)
                    {
                        if(!isLoading){
                            isLoading=true;
                            // Uses the count of rows already loaded as the value sent for the next
                            // page.
                            lastId = loadedCount;
                            loadHistory();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }

    /**
     * On either connectivity failure the progress dialog is closed and isLoading is cleared, so a
     * later scroll can try again.
     */
    private void loadHistory(){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isHostReachable()) {
                new GetMyKCAppointmentHistoryTask().execute();
                CommonUtilities.loggedOutFlag=false;
            } else {
                CommonUtilities.dismissProgressDialog();
                isLoading = false;
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);

            }
        }
        else{
            CommonUtilities.dismissProgressDialog();
            isLoading = false;
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);

        }
    }

    private class GetMyKCAppointmentHistoryTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up until onPostExecute or a connectivity failure in loadHistory
            // dismisses it.
            CommonUtilities.showProgressDialog(getContext(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            //call getMyKCAppointmentHistory API and pass four parameters: sAction, sToken, iLimit (no. of records needed), iLastId(lastId)
            params.put("sAction", "getMyKCAppointmentHistory");
            // Sends the token, a limit of pageSize (10) and the current lastId along with the
            // action name.
            params.put("sToken", token);
            params.put("iLimit", pageSize);
            params.put("iLastId", lastId);
            Log.d("lastID Passed", Integer.toString(lastId));
            response = webService.sendRequest(params);
            // The response map must contain a success entry; its text is parsed as a boolean, so
            // anything other than "true" in any case counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // Cleared before checking success so a failed request does not block later scroll
            // loads.
            isLoading = false;
            if (success) {
                // Skips all view work when the fragment is no longer attached to its activity,
                // since the views and resources would not be usable.
                if (isAdded()) {
                    try {
                        // get returnedData and parse it to JSONArray and get all the information
                        String returnedData = response.get("data").toString();
                        Log.d("returnedData", returnedData);

                        // An empty string or the literal text null means the server returned no
                        // rows for this page.
                        if (returnedData.isEmpty() || returnedData.equalsIgnoreCase("null")) {

                            // If it's first load, show no data found text
                            if (isFirstLoad) {
                                // On the first request an empty result hides the list and shows
                                // the no-history layout, and later requests then take the append
                                // path.
                                historyList.setVisibility(View.GONE);
                                noHistoryLayout.setVisibility(View.VISIBLE);
                                isFirstLoad = false;
                            } else {
                                // On later pages an empty result only shows a toast, and the rows
                                // already shown stay.
                                Toast.makeText(getContext(), "No More Data", Toast.LENGTH_SHORT).show();
                            }

                        } else {

                            // A malformed array or a missing field throws JSONException, which is
                            // caught below and printed; rows added before the failing item stay in
                            // the list and in loadedCount.
                            JSONArray jsonArray = new JSONArray(returnedData);

                            //add all results into the appointments list
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String iBookingId = jsonObject.getString("id");
                                String sBookingDate = jsonObject.getString("date");
                                String sStatus = jsonObject.getString("status");
                                String sAdminName = jsonObject.getString("adminName");
                                String sRemark = jsonObject.getString("remark");
                                String sSubmittedTime = jsonObject.getString("createdTime");
                                String sModifiedTime = jsonObject.getString("modifiedTime");
                                MyAppointment myAppointment;
                                // RATING is read as text; an empty or null value builds an unrated
                                // appointment with the three rating fields set to null.
                                if(jsonObject.getString("RATING").isEmpty() || jsonObject.getString("RATING").equalsIgnoreCase("null")){
                                    myAppointment = new MyAppointment(iBookingId, sBookingDate, sStatus, sAdminName, sRemark, sSubmittedTime, sModifiedTime, null, null, null);
                                }else{
                                    // The RATING text is parsed again as an object from which
                                    // rating, remark and createdTime are read.
                                    JSONObject ratingJsonObj = new JSONObject(jsonObject.getString("RATING"));
                                    String rating = ratingJsonObj.getString("rating");
                                    String ratingRemark = ratingJsonObj.getString("remark");
                                    String ratingCreatedTime = ratingJsonObj.getString("createdTime");
                                    myAppointment = new MyAppointment(iBookingId, sBookingDate, sStatus, sAdminName, sRemark, sSubmittedTime, sModifiedTime, rating, ratingRemark, ratingCreatedTime);
                                }
                                appointments.add(myAppointment); // add results in.
                                // Counts every parsed row, and the scroll listener compares this
                                // with the list total and copies it into lastId.
                                loadedCount++;
                            }

                            //set data into booking history list
                            if (isFirstLoad) {
                                noHistoryLayout.setVisibility(View.GONE);
                                // The adapter gets the fragment's own appointments list, so rows
                                // appended by later pages appear after notifyDataSetChanged
                                // without a new adapter.
                                historyAdapter = new HistoryAdapter(getContext(), appointments);
                                historyList.setAdapter(historyAdapter);
                                historyAdapter.notifyDataSetChanged();
                                isFirstLoad = false;
                            } else {
                                // Later pages reuse the adapter made on the first non-empty page.
                                historyAdapter.notifyDataSetChanged();
                            }
                            Log.d("AdapterCount", Integer.toString(historyAdapter.getCount()));
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Row adapter over the appointments list, binding date, status, remark, review date and the
     * rate button through a ViewHolder.
     */
    private class HistoryAdapter extends BaseAdapter {
        ArrayList<MyAppointment> appointments;
        LayoutInflater inflater;

        HistoryAdapter(Context context, ArrayList<MyAppointment> appointments) {
            this.appointments = appointments;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return appointments.size();
        }

        @Override
        public MyAppointment getItem(int position) {
            return appointments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since ids from the server are strings.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            final MyAppointment appointment = getItem(position);
            // New rows are inflated and their child views cached in a ViewHolder stored as the
            // tag; recycled rows reuse the cached holder.
            if (view == null) {
                view = inflater.inflate(R.layout.list_single_booking_history, null);
                holder = new ViewHolder();
                holder.date = (TextView) view.findViewById(R.id.tv_date);
                holder.status = (TextView) view.findViewById(R.id.tv_status);
                holder.remark = (TextView) view.findViewById(R.id.tv_remark);
                holder.reviewedOn = (TextView) view.findViewById(R.id.tv_reviewed_on);
                holder.rateButton = (Button) view.findViewById(R.id.btn_rate_now);
                holder.remarkLayout = (LinearLayout) view.findViewById(R.id.linear_remark);
                holder.reviewedOnLayout = (LinearLayout) view.findViewById(R.id.linear_reviewed_on);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Every field and visibility below is set on each call, as a recycled row may still
            // show another appointment's values.
            holder.date.setText(appointment.getDate());
            holder.status.setText(WordUtils.capitalizeFully(appointment.getStatus()));
            // Status is matched in upper case. APPROVED falls through to COLLECTED and gets the
            // active colour, and PENDING replaces the capitalised text with its own string.
            switch (appointment.getStatus().toUpperCase()) {
                case "APPROVED":

                case "COLLECTED":
                    holder.status.setTextColor(getResources().getColor(R.color.status_active));
                    break;

                case "PENDING":
                    holder.status.setText(getResources().getString(R.string.txt_pending_approval));
                    holder.status.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                    break;

                case "ABSENT": // falls through to use the reject colour
                    holder.status.setText(getResources().getString(R.string.txt_unsuccessful));

                case "CANCELLED":
                case "DECLINED":
                case "EXPIRED":
                    holder.status.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                    break;
            }
            // The remark section is shown only for a non-empty remark that is not the text null;
            // otherwise it is hidden so a recycled row does not keep a previous remark.
            if (!appointment.getRemark().isEmpty() && !appointment.getRemark().equalsIgnoreCase("null")) {
                holder.remarkLayout.setVisibility(View.VISIBLE);
                holder.remark.setText(appointment.getRemark());
            } else {
                holder.remarkLayout.setVisibility(View.GONE);
            }
            // Only collected appointments can be rated: rated ones show the review date in place
            // of the [date, time] placeholder, unrated ones show the rate button.
            if (appointment.getStatus().equalsIgnoreCase("COLLECTED")) {
                if (appointment.isRated()) {
                    String reviewedOn = getString(R.string.txt_reviewed_on).replace("[date, time]", appointment.getRatingCreatedTime());
                    holder.reviewedOn.setText(reviewedOn);
                    holder.reviewedOnLayout.setVisibility(View.VISIBLE);
                    holder.rateButton.setVisibility(View.GONE);
                } else {
                    holder.reviewedOnLayout.setVisibility(View.GONE);
                    holder.rateButton.setVisibility(View.VISIBLE);
                    //set rating fragment and pass in an iBookingId
                    //the purpose of this booking ID is to indicate which booking record is the resident going to make a rating
                    holder.rateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The booking id and this fragment's name go in the arguments so the
                            // rating screen knows which booking is rated and where it was opened
                            // from.
                            Fragment selectedFragment = new ResidentKeyCollectionRatingFragment();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            String iBookingId = appointment.getId();
                            Bundle bundle = new Bundle();
                            bundle.putString("iBookingId", iBookingId); //passing booking ID
                            bundle.putString("fragment_from", "ResidentKeyCollectionHistoryFragment");
                            selectedFragment.setArguments(bundle);
                            Toast.makeText(getContext(), appointment.getId(), Toast.LENGTH_SHORT).show();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.add(R.id.frame_container, selectedFragment);
                            // Adds the rating screen on top and hides this fragment, without
                            // replacing it, and records the change on the back stack so going back
                            // shows this list again.
                            fragmentTransaction.hide(ResidentKeyCollectionHistoryFragment.this);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    });
                }
            } else {
                holder.rateButton.setVisibility(View.GONE);
                holder.reviewedOnLayout.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Caches a row's child views so getView does not call findViewById again for recycled rows.
     */
    private class ViewHolder {
        TextView date, status, remark, reviewedOn;
        LinearLayout remarkLayout, reviewedOnLayout;
        Button rateButton;
    }
}
