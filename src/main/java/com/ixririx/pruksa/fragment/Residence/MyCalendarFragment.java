/*
 * Shows a month calendar of the resident's events and fetches the dates that have events for the
 * displayed month from a web service. Taps on the calendar lead to detail, visit, invitation and
 * facility-booking screens. onCreate reads the session and account settings and decides whether
 * facility booking is on; onCreateView then builds the grid, wires the buttons and makes the first
 * fetch. Each fetch goes through loadEventDates, which starts a GetEventDates task; the task
 * refills the static eventDates list in the background, then redraws the calendar on the main
 * thread and may show a full-screen advertisement. The filter dialogs rebuild selectedEventTypes,
 * which every later fetch sends as the event type.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.MyCalendarAdapter;
import com.ixririx.pruksa.fragment.FacilityBookingFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.ixririx.pruksa.utils.iAdWebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCalendarFragment extends Fragment {
    private View rootView;

    private TextView titleText;
    public MyCalendarAdapter calendarAdapter;
    /**
     * Month currently shown. showNextMonth and showPreviousMonth move it. loadEventDates reads it
     * to build the request, and the date-click handlers compare tapped dates against it.
     */
    public Calendar displayedCalendar;
    /**
     * A clone taken once at creation, so it keeps today's date while displayedCalendar moves from
     * month to month.
     */
    public Calendar todayCalendar;
    public Handler handler;
    public ArrayList<String> dayList;
    private Button visitButton, inviteButton, bookFacilityButton;
    private LinearLayout filterLayout, myVisitLayout, visitorsLayout, invitationLayout, facilityBookingLayout;
    private Space bookFacilitySpace;

    private AlertDialog filterDialog;

    /**
     * Static, so the list is shared by every instance of this fragment and outlives any one of
     * them; GetEventDates clears and refills it on each fetch.
     */
    public static ArrayList<String> eventDates = new ArrayList<String>();
    public static ArrayList<String> extraDates = new ArrayList<String>();

    private static final String TAG = "MyCalendarFragment";

    // <editor-fold defaultstate="collapsed" desc="Variables">
    ProgressDialog progressDialog;
    private String authToken = "", userId = "", companyId = "", userType = "", cloudCompanyId = "";
    private SessionManager sessionManager;
    HashMap<String, Object> response;
    RequestParams requestParams = new RequestParams();
    JSONArray eventDataArray;
    Boolean requestSuccess;
    /**
     * One "Y"/"N" flag per event type, in the order my visit, visitors, booking. They pre-check
     * the event filter dialog and are rewritten only when that dialog's OK succeeds.
     */
    private String[] eventFilterFlags = {"Y", "Y", "Y"};
    /**
     * Same idea for the two-type visit filter dialog (my visit, visitors), which is used when
     * facility booking is off.
     */
    private String[] visitFilterFlags = {"Y", "Y"};
    /**
     * Comma-separated type list built by the filter dialogs, such as "MYVISIT,VISITORS", and sent
     * as sType by every fetch. Until a filter's OK runs, it keeps its initial value.
     */
    private String selectedEventTypes = "";
    private String caller = "";

    /**
     * Set only in onCreate, which the fragment lifecycle runs before onCreateView. onCreateView
     * uses it to show or hide the booking controls, and the filter layout uses it to pick a
     * dialog.
     */
    private Boolean facilityBookingEnabled = false;

    // iadvertisement
    private AccountSettingManager accountSettingManager;
    private String iadvEnable = "", iadvSuspended = "", iadvPopupFullscreen = "";
    /**
     * Result of CommonUtilities.isAdShown for this screen, refreshed after each fetch; it picks
     * the first-show or repeat-show path in onPostExecute.
     */
    private boolean popupShown = false;

    // </editor-fold>

    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Builds the three-type filter dialog (my visit, visitors, booking) from the
     * dialog_filter_event layout and pre-checks its boxes from eventFilterFlags. On OK it writes
     * the choices back, toggles the matching legend rows, rebuilds selectedEventTypes and fetches
     * the month again.
     */
    private void showEventFilterDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_filter_event, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setCancelable(true);

        Button buttonOk = (Button) promptView.findViewById(R.id.btn_ok);

        final CheckBox chkAll = (CheckBox) promptView.findViewById(R.id.chk_all);
        final CheckBox chkMyVisit = (CheckBox) promptView.findViewById(R.id.chk_my_visit);
        final CheckBox chkVisitors = (CheckBox) promptView.findViewById(R.id.chk_visitors);
        final CheckBox chkInvitation = (CheckBox) promptView.findViewById(R.id.chk_invitation);
        final CheckBox chkBooking = (CheckBox) promptView.findViewById(R.id.chk_booking);
        final View viewBooking = (View) promptView.findViewById(R.id.view_booking);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);

        // The layout is shared with showVisitFilterDialog, which hides these two views, so they
        // are made visible explicitly here.
        chkBooking.setVisibility(View.VISIBLE);
        viewBooking.setVisibility(View.VISIBLE);

        // The custom dialog and button backgrounds are applied only on API 21 and later; older
        // versions keep the default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            buttonOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        if (eventFilterFlags[0].toString().equalsIgnoreCase("Y")) {
            chkMyVisit.setChecked(true);
        } else {
            chkMyVisit.setChecked(false);
        }

        if (eventFilterFlags[1].toString().equalsIgnoreCase("Y")) {
            chkVisitors.setChecked(true);
        } else {
            chkVisitors.setChecked(false);
        }

        if (eventFilterFlags[2].toString().equalsIgnoreCase("Y")) {
            chkBooking.setChecked(true);
        } else {
            chkBooking.setChecked(false);
        }

        // All starts checked only when all three saved flags are "Y"; otherwise it keeps the
        // layout's default state.
        if (chkMyVisit.isChecked() && chkVisitors.isChecked() && chkBooking.isChecked()) {
            chkAll.setChecked(true);
        }

        // Checking All checks every box, including the invitation box, which the OK handler never
        // reads. Unchecking All clears the others only when my visit, visitors and booking are all
        // still checked, which is the case when the user unchecked All directly. When a child's
        // listener unchecks All, that child is already off, so the condition fails and the other
        // boxes keep their state instead of being cleared in a cascade.
        chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chkMyVisit.setChecked(true);
                    chkVisitors.setChecked(true);
                    chkInvitation.setChecked(true);
                    chkBooking.setChecked(true);
                } else {
                    if (chkMyVisit.isChecked() && chkVisitors.isChecked() && chkBooking.isChecked()) {
                        chkMyVisit.setChecked(false);
                        chkVisitors.setChecked(false);
                        chkInvitation.setChecked(false);
                        chkBooking.setChecked(false);
                    }
                }
            }
        });

        // Unchecking this box unchecks All, and checking it checks All when the other boxes are
        // checked. The final test re-checks All whenever the three boxes the OK handler reads are
        // all on, even if the invitation box is off.
        chkMyVisit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (chkVisitors.isChecked() && chkInvitation.isChecked() && chkBooking.isChecked()) {
                        chkAll.setChecked(true);
                    }
                } else {
                    chkAll.setChecked(false);
                }

                if (chkMyVisit.isChecked() && chkVisitors.isChecked() && chkBooking.isChecked()) {
                    chkAll.setChecked(true);
                }
            }
        });

        // Same rule as for my visit, applied to the visitors box.
        chkVisitors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (chkMyVisit.isChecked() && chkInvitation.isChecked() && chkBooking.isChecked()) {
                        chkAll.setChecked(true);
                    }
                } else {
                    chkAll.setChecked(false);
                }

                if (chkMyVisit.isChecked() && chkVisitors.isChecked() && chkBooking.isChecked()) {
                    chkAll.setChecked(true);
                }
            }
        });

        // Same rule as for my visit, applied to the booking box.
        chkBooking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (chkMyVisit.isChecked() && chkVisitors.isChecked() && chkInvitation.isChecked()) {
                        chkAll.setChecked(true);
                    }
                } else {
                    chkAll.setChecked(false);
                }

                if (chkMyVisit.isChecked() && chkVisitors.isChecked() && chkBooking.isChecked()) {
                    chkAll.setChecked(true);
                }
            }
        });

        // The OK listener is attached after show(). This still works because clicks are delivered
        // later on the same main thread, after this method has returned.
        filterDialog = alertDialogBuilder.create();
        // A transparent window background lets the layout's own drawable act as the visible frame.
        filterDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        // show it
        filterDialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK acts only when at least one box is checked; with none checked it only logs,
                // and the dialog stays open.
                if (chkAll.isChecked() || chkMyVisit.isChecked() || chkVisitors.isChecked() || chkBooking.isChecked()) {
                    // Connectivity is checked here as well as in loadEventDates, so the flags,
                    // legend rows and type list stay unchanged when no fetch can run.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {
                            // Rebuilt from scratch on each OK; for example, my visit and booking
                            // checked gives "MYVISIT,BOOKING," at this point.
                            selectedEventTypes = "";

                            if (chkMyVisit.isChecked()) {
                                // After this step the flag holds "Y" and the matching legend row
                                // is shown; the else branch stores "N" and hides the row.
                                eventFilterFlags[0] = eventFilterFlags[0].replaceAll(eventFilterFlags[0], "Y");
                                myVisitLayout.setVisibility(View.VISIBLE);
                                selectedEventTypes += "MYVISIT,";
                            } else {
                                eventFilterFlags[0] = eventFilterFlags[0].replaceAll(eventFilterFlags[0], "N");
                                myVisitLayout.setVisibility(View.GONE);
                            }

                            if (chkVisitors.isChecked()) {
                                eventFilterFlags[1] = eventFilterFlags[1].replaceAll(eventFilterFlags[1], "Y");
                                visitorsLayout.setVisibility(View.VISIBLE);
                                selectedEventTypes += "VISITORS,";
                            } else {
                                eventFilterFlags[1] = eventFilterFlags[1].replaceAll(eventFilterFlags[1], "N");
                                visitorsLayout.setVisibility(View.GONE);
                            }

                            if (chkBooking.isChecked()) {
                                eventFilterFlags[2] = eventFilterFlags[2].replaceAll(eventFilterFlags[2], "Y");
                                facilityBookingLayout.setVisibility(View.VISIBLE);
                                selectedEventTypes += "BOOKING,";
                            } else {
                                eventFilterFlags[2] = eventFilterFlags[2].replaceAll(eventFilterFlags[2], "N");
                                facilityBookingLayout.setVisibility(View.GONE);
                            }

                            // Drops the trailing comma, so "MYVISIT,BOOKING," becomes
                            // "MYVISIT,BOOKING".
                            selectedEventTypes = selectedEventTypes.substring(0, selectedEventTypes.length() - 1);

                            // The fetch starts before the dialog closes, so the task's loading
                            // dialog is already up when this one goes away.
                            loadEventDates();
                            filterDialog.dismiss();

                            // Clears the shared connection-lost flag once the network and host
                            // checks have passed.
                            CommonUtilities.connectionLost = false;
                        } else {
                            // Host unreachable: any open progress dialog is closed and a message
                            // is shown, while the filter dialog stays open with its boxes as set.
                            CommonUtilities.dismissProgressDialog();
                            String connectionMsg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), connectionMsg, false);
                        }
                    } else {
                        // No network: handled the same way as an unreachable host, but with the
                        // no-connection message.
                        CommonUtilities.dismissProgressDialog();
                        String connectionMsg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), connectionMsg, false);
                    }
                } else {
                    Log.e(TAG, "Please select an event");
                }
            }
        });
    }


    /**
     * Two-type variant used when facility booking is off. It uses the same layout with the booking
     * row hidden and keeps its state in visitFilterFlags. On OK it updates only the my visit and
     * visitors legend rows before fetching again.
     */
    private void showVisitFilterDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_filter_event, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setCancelable(true);

        Button buttonOk = (Button) promptView.findViewById(R.id.btn_ok);

        final CheckBox chkAll = (CheckBox) promptView.findViewById(R.id.chk_all);
        final CheckBox chkMyVisit = (CheckBox) promptView.findViewById(R.id.chk_my_visit);
        final CheckBox chkVisitors = (CheckBox) promptView.findViewById(R.id.chk_visitors);
        final CheckBox chkInvitation = (CheckBox) promptView.findViewById(R.id.chk_invitation);
        final CheckBox chkBooking = (CheckBox) promptView.findViewById(R.id.chk_booking);
        final View viewBooking = (View) promptView.findViewById(R.id.view_booking);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            buttonOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        chkBooking.setVisibility(View.GONE);
        viewBooking.setVisibility(View.GONE);

        if (visitFilterFlags[0].toString().equalsIgnoreCase("Y")) {
            chkMyVisit.setChecked(true);
        } else {
            chkMyVisit.setChecked(false);
        }

        if (visitFilterFlags[1].toString().equalsIgnoreCase("Y")) {
            chkVisitors.setChecked(true);
        } else {
            chkVisitors.setChecked(false);
        }

        // All starts checked only when both saved visit flags are "Y".
        if (chkMyVisit.isChecked() && chkVisitors.isChecked()) {
            chkAll.setChecked(true);
        }

        // Checking All checks my visit, visitors and invitation. Unchecking it clears them only
        // when my visit and visitors are both still on, so a child being unchecked does not clear
        // the other box too.
        chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chkMyVisit.setChecked(true);
                    chkVisitors.setChecked(true);
                    chkInvitation.setChecked(true);
                } else {
                    if (chkMyVisit.isChecked() && chkVisitors.isChecked()) {
                        chkMyVisit.setChecked(false);
                        chkVisitors.setChecked(false);
                        chkInvitation.setChecked(false);
                    }
                }
            }
        });

        // Unlike the event dialog, there is no trailing re-check; All follows only the my visit
        // and visitors boxes.
        chkMyVisit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (chkVisitors.isChecked()) {
                        chkAll.setChecked(true);
                    }
                } else {
                    chkAll.setChecked(false);
                }
            }
        });

        chkVisitors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (chkMyVisit.isChecked()) {
                        chkAll.setChecked(true);
                    }
                } else {
                    chkAll.setChecked(false);
                }
            }
        });

        filterDialog = alertDialogBuilder.create();
        filterDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        // show it
        filterDialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK acts only when at least one box is checked; otherwise it only logs and the
                // dialog stays open.
                if (chkAll.isChecked() || chkMyVisit.isChecked() || chkVisitors.isChecked()) {
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isHostReachable()) {
                            // Rebuilt on each OK; for example, only visitors checked gives
                            // "VISITORS,", which becomes "VISITORS" after the trim below.
                            selectedEventTypes = "";

                            if (chkMyVisit.isChecked()) {
                                visitFilterFlags[0] = visitFilterFlags[0].replaceAll(visitFilterFlags[0], "Y");
                                myVisitLayout.setVisibility(View.VISIBLE);
                                selectedEventTypes += "MYVISIT,";
                            } else {
                                visitFilterFlags[0] = visitFilterFlags[0].replaceAll(visitFilterFlags[0], "N");
                                myVisitLayout.setVisibility(View.GONE);
                            }

                            if (chkVisitors.isChecked()) {
                                visitFilterFlags[1] = visitFilterFlags[1].replaceAll(visitFilterFlags[1], "Y");
                                visitorsLayout.setVisibility(View.VISIBLE);
                                selectedEventTypes += "VISITORS,";
                            } else {
                                visitFilterFlags[1] = visitFilterFlags[1].replaceAll(visitFilterFlags[1], "N");
                                visitorsLayout.setVisibility(View.GONE);
                            }

                            selectedEventTypes = selectedEventTypes.substring(0, selectedEventTypes.length() - 1);

                            // Fetches with the new type list, then closes the dialog.
                            loadEventDates();
                            filterDialog.dismiss();

                            CommonUtilities.connectionLost = false;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            String connectionMsg = getResources().getString(R.string.lost_connection_to_host);
                            CommonUtilities.showMessageDialog(getActivity(), connectionMsg, false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String connectionMsg = getResources().getString(R.string.no_internet_connection);
                        CommonUtilities.showMessageDialog(getActivity(), connectionMsg, false);
                    }
                } else {
                    Log.e(TAG, "Please select an event");
                }
            }
        });
    }

    /**
     * Starts a fetch for the displayed month only when the network is available and the host
     * answers. Otherwise it closes any progress dialog and shows an error, leaving eventDates and
     * the grid as they were. The month is sent 1-based and unpadded, so March 2024 goes out as
     * year "2024" and month "3".
     */
    private void loadEventDates() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                int displayedYear = displayedCalendar.get(Calendar.YEAR);
                int displayedMonth = displayedCalendar.get(Calendar.MONTH);
                String year = String.valueOf(displayedYear);
                String month = String.valueOf(displayedMonth + 1);

                new GetEventDates(selectedEventTypes, year, month).execute();

                CommonUtilities.connectionLost = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String connectionMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), connectionMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String connectionMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), connectionMsg, false);
        }
    }

    /**
     * Inflates the layout and sets up the activity toolbar, then creates the calendar state,
     * starts the first fetch and wires every listener. displayedCalendar must exist before the
     * adapter and loadEventDates, because both are given or read its month.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_calendar, container, false);

        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_my_calendar));
        ((ImageButton) getActivity().findViewById(R.id.toolbar_icon)).setVisibility(View.GONE);
        ((ImageButton) getActivity().findViewById(R.id.toolbar_back_btn)).setVisibility(View.GONE);

        // The toolbar and title belong to the hosting activity, so this screen resets their title,
        // icon, back button and action-bar flags each time its view is built.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

        //initialize
        displayedCalendar = Calendar.getInstance();
        todayCalendar = (Calendar) displayedCalendar.clone();

        dayList = new ArrayList<>();
        calendarAdapter = new MyCalendarAdapter(getActivity(), displayedCalendar);

        // The task's result is applied by onPostExecute on the main thread, which can only run
        // after this method returns. That is why refreshCalendar can rely on titleText even though
        // titleText is assigned further down.
        loadEventDates();

        //initialize gridview
        GridView calendarView = (GridView) rootView.findViewById(R.id.gridview);
        calendarView.setAdapter(calendarAdapter);

        //start handler
        handler = new Handler();
        handler.post(refreshRunnable);

        //set title for calendar
        titleText = (TextView) rootView.findViewById(R.id.title);
        // Formats the displayed month, for example "March 2024".
        titleText.setText(android.text.format.DateFormat.format("MMMM yyyy", displayedCalendar));

        //set previous month button
        RelativeLayout previous = (RelativeLayout) rootView.findViewById(R.id.previous);
        // The month is moved first so loadEventDates reads the new month; the grid itself is
        // redrawn only when that fetch finishes and calls refreshCalendar.
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPreviousMonth();
                loadEventDates();
            }
        });

        //set next month button
        RelativeLayout next = (RelativeLayout) rootView.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextMonth();
                loadEventDates();
            }
        });

        //set event when clicked on date
        calendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommonUtilities.prepareNavigation(getActivity(), userType);

                // Reads the tapped cell's date from the adapter's static dates list by grid
                // position; the split below expects year, month and day separated by '-'.
                String dateString = MyCalendarAdapter.dates.get(position);
                String dateArray[] = dateString.split("-");
                String yearString = dateArray[0];
                // Leading zeros are stripped before parsing, e.g. "2024-03-05" gives year1 "2024",
                // month1 "3" and yearMonthInt 202403.
                String year1 = yearString.replaceFirst("^0*","");
                String monthString = dateArray[1];
                String month1 = monthString.replaceFirst("^0*","");
                String dayString = dateArray[2];
                String day1 = dayString.replaceFirst("^0*","");
                int dateInt = Integer.parseInt(day1);

                // Year and 1-based month form one number as year * 100 + month, e.g.
                // March 2024 gives 202403 and December 2023 gives 202312.
                int finalDisplayDate = displayedCalendar.get(Calendar.YEAR) * 100 + (displayedCalendar.get(Calendar.MONTH) + 1);
                int yearMonthInt = Integer.parseInt(year1) * 100 + Integer.parseInt(month1);

                // A cell from a neighbouring month moves the calendar one month in that direction.
                // For example, tapping 2024-02-28 while March 2024 is shown gives 202402 < 202403,
                // so the previous month is shown and fetched.
                if (yearMonthInt < finalDisplayDate) {
                    showPreviousMonth();
                    loadEventDates();
                } else if (yearMonthInt > finalDisplayDate) {
                    showNextMonth();
                    loadEventDates();
                }

                ((MyCalendarAdapter) parent.getAdapter()).setSelectedView(view, dateString);

                String dayValue = "";
                // The day name comes from "EEEE" in the default locale, for example "Tuesday". If
                // parsing fails, dayValue stays empty and navigation still goes ahead.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    Date selectedDate = sdf.parse(dateString);

                    SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE");
                    dayValue = sdf1.format(selectedDate);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The details screen is added over this one, which is hidden rather than replaced,
                // so its views and state are still there when back pops the "MyCalendarDetails"
                // entry.
                Fragment detailsFragment = new MyCalendarDetailsFragment();
                FragmentManager detailsFragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("caller", caller);
                args.putString("selectedDate", dateString);
                args.putString("selectedDay", dayValue);
                detailsFragment.setArguments(args);
                FragmentTransaction fragmentTransaction = detailsFragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frame_container, detailsFragment);
                fragmentTransaction.hide(MyCalendarFragment.this);
                fragmentTransaction.addToBackStack("MyCalendarDetails");
                fragmentTransaction.commit();
            }
        });

        // A long press follows the same path as a tap; only the arguments differ: no "caller" is
        // sent, and "separateSlot" is passed as false. Returning true consumes the press, so the
        // tap handler does not also fire.
        calendarView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CommonUtilities.prepareNavigation(getActivity(), userType);

                String dateString = MyCalendarAdapter.dates.get(position);

                String dateArray[] = dateString.split("-");
                String yearString = dateArray[0];
                String year1 = yearString.replaceFirst("^0*","");
                String monthString = dateArray[1];
                String month1 = monthString.replaceFirst("^0*","");
                String dayString = dateArray[2];
                String day1 = dayString.replaceFirst("^0*","");
                int dateInt = Integer.parseInt(day1);

                int finalDisplayDate = displayedCalendar.get(Calendar.YEAR) * 100 + (displayedCalendar.get(Calendar.MONTH) + 1);
                int yearMonthInt = Integer.parseInt(year1) * 100 + Integer.parseInt(month1);

                if (yearMonthInt < finalDisplayDate) {
                    showPreviousMonth();
                    loadEventDates();
                } else if (yearMonthInt > finalDisplayDate) {
                    showNextMonth();
                    loadEventDates();
                }

                ((MyCalendarAdapter) parent.getAdapter()).setSelectedView(view, dateString);

                String dayValue = "";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    Date selectedDate = sdf.parse(dateString);

                    SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE");
                    dayValue = sdf1.format(selectedDate);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Fragment detailsFragment = new MyCalendarDetailsFragment();
                FragmentManager detailsFragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("selectedDate", dateString);
                args.putString("selectedDay", dayValue);
                args.putBoolean("separateSlot", false);
                detailsFragment.setArguments(args);
                FragmentTransaction fragmentTransaction = detailsFragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.frame_container, detailsFragment);
                fragmentTransaction.hide(MyCalendarFragment.this);
                fragmentTransaction.addToBackStack("MyCalendarDetails");
                fragmentTransaction.commit();

                return true;
            }
        });

        // These are the legend rows whose visibility the filter dialogs toggle. Looking them up
        // after the listeners are set works because those listeners only run on later user input.
        myVisitLayout = rootView.findViewById(R.id.ll_my_visit);
        visitorsLayout = rootView.findViewById(R.id.ll_visitors);
        invitationLayout = rootView.findViewById(R.id.ll_invitation);
        facilityBookingLayout = rootView.findViewById(R.id.ll_facility_booking);

        //filter layout
        filterLayout = rootView.findViewById(R.id.ll_filter);
        // Picks the three-type or two-type dialog by facilityBookingEnabled, which onCreate has
        // already set.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (facilityBookingEnabled) {
                    showEventFilterDialog();
                } else {
                    showVisitFilterDialog();
                }
            }
        });

        visitButton = rootView.findViewById(R.id.btn_visit);
        visitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.prepareNavigation(getActivity(), userType);

                // Opens the neighbour search with FRAGMENT_FROM naming this screen. This fragment
                // is hidden, and the transaction goes on the "MyCalendar" back-stack entry so back
                // returns here.
                Fragment searchNeighbourhoodFragment = new SearchNeighbourhoodFragmentNew();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "MyCalendarFragment");
                searchNeighbourhoodFragment.setArguments(args);

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(MyCalendarFragment.this);
                fragmentTransaction.add(R.id.frame_container, searchNeighbourhoodFragment);
                fragmentTransaction.addToBackStack("MyCalendar");
                fragmentTransaction.commit();
            }
        });

        inviteButton = rootView.findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.prepareNavigation(getActivity(), userType);

                // Same hide-and-add pattern as the visit button, with invitation_type set to
                // "Multiple".
                Fragment invitationFragment = new MultipleInvitationFragment();
                FragmentManager invitationFragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "MyCalendarFragment");
                args.putString("invitation_type", "Multiple");
                invitationFragment.setArguments(args);
                FragmentTransaction fragmentTransaction = invitationFragmentManager.beginTransaction();
                fragmentTransaction.hide(MyCalendarFragment.this);
                fragmentTransaction.add(R.id.frame_container, invitationFragment);
                fragmentTransaction.addToBackStack("MyCalendar");
                fragmentTransaction.commit();
            }
        });

        // Book Facility button is shown only when facility booking is enabled
        bookFacilitySpace = rootView.findViewById(R.id.sp_btn_book_facility);
        bookFacilityButton = rootView.findViewById(R.id.btn_book_facility);

        // The booking legend row, the button and its spacer change together: all hidden when
        // booking is off, all shown and the button wired when it is on.
        if (!facilityBookingEnabled) {
            facilityBookingLayout.setVisibility(View.GONE);
            bookFacilityButton.setVisibility(View.GONE);
            bookFacilitySpace.setVisibility(View.GONE);
        } else {
            facilityBookingLayout.setVisibility(View.VISIBLE);
            bookFacilityButton.setVisibility(View.VISIBLE);
            bookFacilitySpace.setVisibility(View.VISIBLE);

            bookFacilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonUtilities.prepareNavigation(getActivity(), userType);

                    Fragment facilityFragment = new FacilityBookingFragment();
                    FragmentManager bookingFragmentManager = getActivity().getSupportFragmentManager();
                    Bundle args = new Bundle();
                    // The key here is lowercase "fragment_from", unlike the "FRAGMENT_FROM" key
                    // the visit and invite buttons send.
                    args.putString("fragment_from", "MyCalendarFragment");
                    facilityFragment.setArguments(args);
                    FragmentTransaction fragmentTransaction = bookingFragmentManager.beginTransaction();
                    fragmentTransaction.hide(MyCalendarFragment.this);
                    fragmentTransaction.add(R.id.frame_container, facilityFragment);
                    fragmentTransaction.addToBackStack("MyCalendar");
                    fragmentTransaction.commit();
                }
            });
        }

        return rootView;
    }

    /**
     * Runs before onCreateView and fills the fields the view code depends on: the session values,
     * the booking switch and the advertisement switch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        // Cached session values: the token goes with every fetch and with the ad request, and
        // userType is passed to prepareNavigation before each navigation.
        authToken = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        cloudCompanyId = user.get("cloudcompanyid");

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, String> accSettings = accountSettingManager.getAvailabilityMap();
        Log.d(TAG, "accsetting: " + accSettings);

        // Booking turns on only when the module map is non-empty with FACILITIES enabled and the
        // feature map is non-empty with facility_availability available. The isEmpty checks come
        // first, so get is only called on populated maps.
        if (!CommonUtilities.moduleSettings.isEmpty() && CommonUtilities.moduleSettings.get("FACILITIES").isEnabled() && !CommonUtilities.featureSettings.isEmpty() && CommonUtilities.featureSettings.get("facility_availability").isAvailable()) {
            facilityBookingEnabled = true;
        }

        iadvEnable = accSettings.get("iadv_enable");
        iadvSuspended = accSettings.get("iadv_suspended");
        iadvPopupFullscreen = accSettings.get("iadv_popup_fullscreen");

        // Ads are switched on only for enable "Y", suspended "N" and fullscreen "Y", compared
        // without regard to case. This class only ever sets the shared flag to true.
        if (iadvEnable.equalsIgnoreCase("Y") && iadvSuspended.equalsIgnoreCase("N") && iadvPopupFullscreen.equalsIgnoreCase("Y")) {
            CommonUtilities.showsAdvertisements = true;
        }
    }

    /**
     * Builds a full-screen popup request with the session token and cloud company id, then hands
     * it to CommonUtilities.showAdvertisement together with iAdWebService's shared advTask.
     */
    public void showIadPopup() {
        iAdWebService service = new iAdWebService(getActivity(), authToken, cloudCompanyId, "POPUPFULLSCREEN");

        CommonUtilities.showAdvertisement(iAdWebService.advTask, service, getActivity(), "POPUPFULLSCREEN", TAG);
    }

    /**
     * Rebuilds the adapter's cells, notifies the grid and updates the title. onPostExecute calls
     * it after each fetch, so the grid reflects the latest eventDates.
     */
    public void refreshCalendar() {
        calendarAdapter.buildCalendar();
        calendarAdapter.notifyDataSetChanged();
        handler.post(refreshRunnable);
        titleText.setText(android.text.format.DateFormat.format("MMMM yyyy", displayedCalendar));
    }

    /**
     * Months run 0 to 11 here. From December the year goes up by one and the date becomes January
     * 1, so December 2023 becomes 1 January 2024. Any other month only increments MONTH.
     */
    protected void showNextMonth() {
        if (displayedCalendar.get(Calendar.MONTH) == displayedCalendar.getActualMaximum(Calendar.MONTH)) {
            displayedCalendar.set((displayedCalendar.get(Calendar.YEAR) + 1), displayedCalendar.getActualMinimum(Calendar.MONTH), 1);
        } else {
            displayedCalendar.set(Calendar.MONTH, displayedCalendar.get(Calendar.MONTH) + 1);
        }
    }

    /**
     * Mirror of showNextMonth: from January the year goes down by one and the date becomes
     * December 1, so January 2024 becomes 1 December 2023.
     */
    protected void showPreviousMonth() {
        if (displayedCalendar.get(Calendar.MONTH) == displayedCalendar.getActualMinimum(Calendar.MONTH)) {
            displayedCalendar.set((displayedCalendar.get(Calendar.YEAR) - 1), displayedCalendar.getActualMaximum(Calendar.MONTH), 1);
        } else {
            displayedCalendar.set(Calendar.MONTH, displayedCalendar.get(Calendar.MONTH) - 1);
        }
    }

    /**
     * Fetches the event dates for one type, year and month. onPreExecute shows a loading dialog,
     * doInBackground calls the web service and refills eventDates, and onPostExecute closes the
     * dialog and, if the fragment is still attached, redraws and handles the advertisement.
     */
    private class GetEventDates extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action, eventType, year, month;

        GetEventDates(String type, String y, String m) {
            action = "getEventDates";
            eventType = type;
            year = y;
            month = m;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog cannot be cancelled, so it stays up until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Writes into the fragment's shared requestParams, overwriting the same keys left by
            // earlier fetches.
            requestParams.put("sAction", action);
            requestParams.put("sToken", authToken);
            requestParams.put("sType", eventType);
            requestParams.put("sMonth", month);
            requestParams.put("sYear", year);

            response = webService.sendRequest(requestParams);
            // The "success" entry is turned into text and parsed, so only a value reading "true",
            // in any case, counts as success.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());

            // Cleared before the success check, so a failed request leaves the calendar with no
            // marked dates rather than the previous month's.
            eventDates.clear();

            if (requestSuccess) {
                try {
                    eventDataArray = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < eventDataArray.length(); ++i) {
                        JSONObject jsonEventObj = eventDataArray.getJSONObject(i);
                        String date = jsonEventObj.getString("date");

                        eventDates.add(date);
                        // Sorting inside the loop keeps the list in string order after every add,
                        // so if a JSON error stops the loop partway, the dates read so far are
                        // still sorted.
                        Collections.sort(eventDates);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Dismissed before the isAdded() check, so the loading view closes in every case.
            progressDialog.dismiss();

            // Skips all UI work if the fragment was detached while the request ran.
            if(isAdded()) {
                refreshCalendar();

                Log.d(TAG, "isadvertised: " + CommonUtilities.showsAdvertisements);

                // The permission is recomputed first. If the popup has not been shown, it is
                // shown, and the method returns if the timer flag is already set. If it has been
                // shown, it is shown again only while the timer flag is unset and ads are allowed.
                // Either path that reaches the end sets the timer flag, recomputes the permission
                // and marks the ad shown. For example, the first fetch with the timer unset shows
                // the popup and sets the flag; once isAdShown reports true, later fetches return
                // at the timer check.
                if (CommonUtilities.showsAdvertisements) {
                    // check pop up permission
                    CommonUtilities.advertisementAllowed = CommonUtilities.isAdvertisementAllowed(TAG, "single", CommonUtilities.advertisementTimerDone);
                    popupShown = CommonUtilities.isAdShown(TAG);

                    if (!popupShown) {
                        showIadPopup();
                        if (CommonUtilities.advertisementTimerDone) {
                            return;
                        }
                    } else {
                        if (CommonUtilities.advertisementTimerDone || !CommonUtilities.advertisementAllowed) {
                            return;
                        } else {
                            showIadPopup();
                        }
                    }

                    CommonUtilities.advertisementTimerDone = true;
                    CommonUtilities.advertisementAllowed = CommonUtilities.isAdvertisementAllowed(TAG, "single", CommonUtilities.advertisementTimerDone);

                    CommonUtilities.markAdShown(TAG);
                }
            }
        }
    }
}
