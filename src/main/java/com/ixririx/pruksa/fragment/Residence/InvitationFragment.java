/*
 * Shows a month calendar of the user's visitor invitations and lets the user change months, open
 * one day's visitor list or start a multiple invitation. Each month change moves currentMonth and
 * then calls loadInvitationDates. That method checks connectivity and runs GetInvitationDates,
 * which posts the month and year to the web service and refills the static visitDates list. Back
 * on the main thread, the task rebuilds the adapter and title through refreshCalendar. onCreate
 * must run first, because it creates the progress dialog and loads the token and user id the
 * request sends.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.InvitationCalendarAdapter;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class InvitationFragment extends Fragment {
    private TextView titleView;
    /**
     * The same Calendar object is passed to the adapter's constructor and is later changed in
     * place by nextMonth and previousMonth.
     */
    public Calendar currentMonth;
    public Calendar initialMonth;
    public InvitationCalendarAdapter calendarAdapter;
    public Handler handler;
    public ArrayList<String> displayedDates;

    /**
     * Static, so one list serves every instance. Each GetInvitationDates run clears it and, on
     * success, refills it in ascending string order.
     */
    public static ArrayList<String> visitDates = new ArrayList<>();

    private Button inviteButton;

    ProgressDialog progressDialog;
    private String token = "", userId = "", companyId = "", userType = "";
    SessionManager sessionManager;
    /**
     * One params object is reused by every GetInvitationDates run, which puts the same five keys
     * each time.
     */
    RequestParams params = new RequestParams();
    public static ArrayList<String> selectedDates =new ArrayList<>();
    /**
     * These three fields are written by the background task on each request.
     */
    JSONArray invitationData;
    HashMap<String, Object> response;
    Boolean success;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        AppCompatActivity actionBar = (AppCompatActivity) getActivity();
        actionBar.getSupportActionBar().show();

        // Toolbar Title
        TextView titleTextView = (TextView) getActivity().findViewById(R.id.toolbar_title);
        titleTextView.setText(getResources().getString(R.string.txt_invitation));

        // Toolbar Icon
        ImageButton toolbarAddIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbarAddIcon.setVisibility(View.GONE);

        ImageButton toolbarBackBtn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        // Pops the back stack and then hides the action bar that this fragment showed.
        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                AppCompatActivity actionBar = (AppCompatActivity) getActivity();
                actionBar.getSupportActionBar().hide();
            }
        });

        currentMonth = Calendar.getInstance();
        initialMonth = (Calendar) currentMonth.clone();
        displayedDates = new ArrayList<String>();
        calendarAdapter = new InvitationCalendarAdapter(getActivity(), currentMonth);
        // It is fine to call this before titleView is assigned below. AsyncTask delivers
        // onPostExecute, which calls refreshCalendar, on the main thread only after onCreateView
        // has returned.
        loadInvitationDates();

        GridView gridView = (GridView) view.findViewById(R.id.gridview);
        gridView.setAdapter(calendarAdapter);
        handler = new Handler();
        handler.post(refreshRunnable);
        titleView = (TextView) view.findViewById(R.id.title);
        // The pattern "MMMM yyyy" gives the full month name and the four-digit year.
        titleView.setText(android.text.format.DateFormat.format("MMMM yyyy", currentMonth));
        RelativeLayout previous = (RelativeLayout) view.findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousMonth();
                loadInvitationDates();
            }
        });
        RelativeLayout next = (RelativeLayout) view.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMonth();
                loadInvitationDates();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The entry must be a "yyyy-MM-dd" string, as the split and parse below require;
                // its third field is the day of the month.
                String yearMonthDay = InvitationCalendarAdapter.dates.get(position);
                String dateFront = yearMonthDay.split("-")[2];
                String dayOfTheWeek ="";
                // Leading zeros are stripped before parsing, so "07" becomes 7.
                int value = Integer.parseInt(dateFront.replaceFirst("^0*", ""));

                // Cells of the neighbouring months switch the calendar to that month
                if (value > 10 && position<8) {
                    previousMonth();loadInvitationDates();
                }
                else if (value < 7 && position>28) {
                    nextMonth();loadInvitationDates();
                }

                ((InvitationCalendarAdapter)parent.getAdapter()).selectCell(v, yearMonthDay);

                // Locale.ENGLISH keeps the parse and the weekday name, such as "Monday",
                // independent of the device language. If parsing fails, selectedDay is passed as
                // "".
                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                try {
                    Date date1 = originalFormat.parse(yearMonthDay);
                    SimpleDateFormat sdfOut = new SimpleDateFormat("EEEE", Locale.ENGLISH);
                    dayOfTheWeek = sdfOut.format(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Log.d("Sam",yearMonthDay);
                Log.d("Sam",dayOfTheWeek);

                // Added on top with this fragment hidden, so Back from the daily list pops
                // "VisitorListingDaily" and shows this calendar at the month it was on.
                Fragment newFragment = new VisitorListingDailyFragment();
                FragmentManager fragm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("selectedDate", yearMonthDay);
                bundle.putString("selectedDay", dayOfTheWeek);

                newFragment.setArguments(bundle);
                FragmentTransaction trans = fragm.beginTransaction();
                trans.add(R.id.frame_container, newFragment);
                trans.hide(InvitationFragment.this);
                trans.addToBackStack("VisitorListingDaily");
                trans.commit();
            }
        });

        inviteButton = (Button) view.findViewById(R.id.btn_invitation);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MultipleInvitationFragment with invitation_type "Multiple", using the same
                // hide-and-add pattern so Back returns to this calendar.
                Fragment fragment = new MultipleInvitationFragment();
                FragmentManager fragm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InvitationFragment");
                bundle.putString("invitation_type", "Multiple");

                fragment.setArguments(bundle);
                FragmentTransaction trans = fragm.beginTransaction();
                trans.hide(InvitationFragment.this);
                trans.add(R.id.frame_container, fragment);
                trans.addToBackStack("InvitationFragment");
                trans.commit();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so that onPreExecute can show it for the first request, which onCreateView
        // starts.
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read; the token and userId below are sent with every
        // invitation request.
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
    }

    private void loadInvitationDates() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Calendar.MONTH counts from zero, so January (0) is sent as "1" and December (11)
                // as "12".
                int calendarMonth = currentMonth.get(Calendar.MONTH);
                int calendarYear = currentMonth.get(Calendar.YEAR);
                String month = String.valueOf(calendarMonth + 1);
                String year = String.valueOf(calendarYear);

                new GetInvitationDates("getInvitationDates", token, userId, month, year).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                // No request runs on either failure path, so refreshCalendar is not called and the
                // grid and title stay as they were.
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

    private class GetInvitationDates extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        /**
         * The month and year are fixed as strings when the task is built, so later month changes
         * do not alter a request already created.
         */
        private final String action, token, userId, month, year;

        GetInvitationDates(String action, String token, String userId, String month, String year) {
            this.action = action;
            this.token = token;
            this.userId = userId;
            this.month = month;
            this.year = year;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // These puts run on the background thread and write into the fragment's shared params
            // object.
            params.put("sAction", action);
            params.put("sToken", token);
            params.put("iCompanyUserId", userId);
            params.put("sMonth", month);
            params.put("sYear", year);

            // sendRequest runs synchronously here. The returned map must carry "success", and when
            // that is true it must also carry "data", a JSON array of objects each holding
            // "VisitDate".
            response = webService.sendRequest(params);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            // The list is cleared before success is checked, so a failed request leaves the month
            // with no visit dates.
            visitDates.clear();

            if (success) {
                try {
                    invitationData = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < invitationData.length(); i++) {
                        String dateVisit = invitationData.getJSONObject(i).getString("VisitDate");
                        visitDates.add(dateVisit);
                        Collections.sort(visitDates);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("InvitationFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("InvitationFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread, so it can close the dialog and update the adapter and title
            // views.
            progressDialog.dismiss();
            refreshCalendar();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, so it blocks taps until the request finishes. After
            // show, its content is replaced with the loading_indicator_view layout on a
            // transparent background.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Rebuilds the grid cells from the adapter's state, redraws the grid, then sets the title to
     * currentMonth.
     */
    public void refreshCalendar() {
        calendarAdapter.buildCalendar();
        calendarAdapter.notifyDataSetChanged();
        handler.post(refreshRunnable);
        titleView.setText(android.text.format.DateFormat.format("MMMM yyyy", currentMonth));
    }
    protected void nextMonth() {
        // When the month is the last one (December, 11), the Calendar moves to the first month of
        // the next year on day 1. Otherwise only MONTH is increased by one.
        if (currentMonth.get(Calendar.MONTH) == currentMonth.getActualMaximum(Calendar.MONTH)) {
            currentMonth.set((currentMonth.get(Calendar.YEAR) + 1),
                    currentMonth.getActualMinimum(Calendar.MONTH), 1);
        } else {
            currentMonth.set(Calendar.MONTH,
                    currentMonth.get(Calendar.MONTH) + 1);
        }

    }

    protected void previousMonth() {
        // When the month is the first one (January, 0), the Calendar moves to December of the
        // previous year on day 1. Otherwise only MONTH is decreased by one.
        if (currentMonth.get(Calendar.MONTH) == currentMonth.getActualMinimum(Calendar.MONTH)) {
            currentMonth.set((currentMonth.get(Calendar.YEAR) - 1),
                    currentMonth.getActualMaximum(Calendar.MONTH), 1);
        } else {
            currentMonth.set(Calendar.MONTH,
                    currentMonth.get(Calendar.MONTH) - 1);
        }
    }
}
