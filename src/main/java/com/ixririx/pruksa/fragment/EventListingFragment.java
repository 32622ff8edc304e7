/*
 * Lists events from a web service in an expandable list with sections for this month, upcoming and
 * history, and lets admin-type users add and delete events. onCreate reads the session, derives
 * userRole and registers a refresh receiver; onCreateView binds the views and calls loadEventList.
 * GetEventListingTask parses the response off the UI thread into the shared groupList and
 * groupChildren fields, and its onPostExecute builds an EventListingAdapter over them. A row's
 * trash button leads through showConfirmDialog and deleteEvent to DeleteEventTask, which reloads
 * the list on success. Search reuses the listing task with a keyword and ISO date bounds.
 */
package com.ixririx.pruksa.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListingFragment extends Fragment {
    /**
     * Kept as a field so the button listeners created in showConfirmDialog can dismiss it; each
     * call to showConfirmDialog replaces it with a newly built dialog.
     */
    private AlertDialog confirmDialog;

    private EventListingAdapter listAdapter;
    private Button addEventButton;
    private Button searchButton;
    /**
     * Shared by both tasks: each writes it in doInBackground and reads it back in onPostExecute,
     * so it holds the outcome of whichever request finished its background step last.
     */
    Boolean requestSucceeded;
    /**
     * Raw result of WebService.sendRequest; the tasks read its "success" entry and, for the
     * listing, its "data" entry, which holds JSON array text.
     */
    HashMap<String, Object> response;
    private ExpandableListView eventListView;
    private TextView noEventText;

    private final String getEventListAction = "getEventList";
    private final String deleteEventAction = "deleteEvent";
    /**
     * Replaced with a fresh instance at the start of each task's doInBackground, so parameters
     * from an earlier request never carry over into the next one.
     */
    RequestParams requestParams = new RequestParams();

    JSONArray responseArray;
    /**
     * Scratch values for the current-month parse loop: each iteration overwrites them and copies
     * them into a new row map, so they only ever hold the last parsed item. monthName is written
     * by the date listeners.
     */
    private String monthName, currentEventId, currentEventName, currentEventType, currentEventStatus, currentEventDate, currentEventPhoto;
    private String currentParticipant, currentParticipate, currentRequiredReg, currentRegEndDate, currentModifiedTime;
    JSONArray currentJsonArray;
    JSONArray upcomingJsonArray;
    JSONArray historyJsonArray;
    /**
     * Scratch values for the upcoming-section loop in doInBackground, overwritten for each item
     * before being copied into its row map.
     */
    private String upcomingEventId, upcomingEventName, upcomingEventType, upcomingEventStatus, upcomingEventDate, upcomingEventPhoto;
    private String upcomingParticipant, upcomingParticipate, upcomingRequiredReg, upcomingRegEndDate, upcomingModifiedTime;
    /**
     * Scratch values for the history-section loop, used the same way as the current and upcoming
     * fields above.
     */
    private String historyEventId, historyEventName, historyEventType, historyEventStatus, historyEventDate, historyEventPhoto;
    private String historyParticipant, historyParticipate, historyRequiredReg, historyRegEndDate, historyModifiedTime;

    private DatePickerDialog.OnDateSetListener fromDateListener, toDateListener;
    /**
     * Last date chosen in either picker, with a zero-based month as DatePicker reports it.
     * createDatePickerDialog(2) reads these to open on that date and forbid earlier ones; a year
     * of 0 means no date has been picked yet.
     */
    private int pickedYear, pickedMonth, pickedDay;

    private LinearLayout noEventLayout, arrowDownLayout, searchLayout, eventListingLayout;
    private EditText firstDateEdit, lastDateEdit, searchEditText;
    private ImageView arrowDownView, arrowUpView;

    ProgressDialog progressDialog;
    /**
     * Filled in onCreate from the session. userRole stays empty unless userType matches one of the
     * listed values, and then neither the ADMIN nor the RESIDENT checks below match.
     */
    private String token = "", userId = "", companyId = "", userType = "", userRole = "", placeholderText = "";
    private String fromDate, toDate, keyword;

    private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    private GetEventListingTask currentTask = null;
    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Row maps for each section, keyed "eventId", "eventName" and so on. groupList holds one map
     * per visible section with a "groupTitle" entry, and groupChildren maps that title to the
     * section's row list, so section titles must be distinct for the adapter's lookups.
     * doInBackground replaces all five with new instances on every load.
     */
    ArrayList<HashMap<String, Object>> currentEvents = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> upcomingEvents = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> historyEvents = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> groupList = new ArrayList<HashMap<String, Object>>();
    HashMap<String, ArrayList<HashMap<String, Object>>> groupChildren = new HashMap<String, ArrayList<HashMap<String, Object>>>();

    /**
     * True from search() until the next loadEventList; onPostExecute uses it to decide whether to
     * clear the search form and which empty-state message to show.
     */
    private boolean searchActive = false;
    /**
     * fragmentFrom and rootFragmentName both come from the "FRAGMENT_FROM" argument;
     * rootFragmentName decides what the toolbar back button does and is forwarded to the details
     * screen.
     */
    private String fragmentFrom = "", spareText = "", rootFragmentName = "";
    /**
     * Cleared in onCreate when the account settings deny event management; it only gates the
     * toolbar add icon, not addEventButton.
     */
    private boolean canAddEvent = true;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays active while this fragment
     * is hidden behind the add or details screens, letting those screens trigger a reload by
     * broadcasting the refresh action.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(EventListingFragment.class.getSimpleName(), "event received: " + intent.getAction());
            // Reloads only for the refresh action, the same one createRefreshFilter registers.
            if (intent.getAction().equals("com.ixririx.pruksa.refresh_event_listing")) {
                loadEventList();
            }
        }

    };

    /**
     * Builds a two-button confirmation from a custom layout. Only the "delete" action sets the
     * message text and makes Yes call deleteEvent with the captured eventId; any other action
     * shows the layout's default text and Yes merely dismisses.
     */
    private void showConfirmDialog(String action, String eventId) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout dialogRootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView dialogContent = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.img_icon);

        // Rounded backgrounds are applied only on API 21 and above; older devices keep whatever
        // the layout defines.
        if (Build.VERSION.SDK_INT >= 21) {
            dialogRootLayout.setBackgroundResource(R.drawable.common_dialog);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // Resource lookups are guarded so a failure only logs and the dialog is still created and
        // shown.
        try {
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));

            dialogIcon.setImageResource(R.drawable.icon_alert);
            if (action.equalsIgnoreCase("delete")) {
                dialogContent.setText(getResources().getString(R.string.txt_delete_event));
            }

        } catch (Exception e) {
            Log.e(EventListingFragment.class.getSimpleName(), "" + e.getMessage());
        }

        // The window background is made transparent so the layout's own background shapes the
        // dialog instead of the default dialog frame.
        confirmDialog = alertDialogBuilder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        // Listeners are attached after show(); this works because the buttons belong to
        // dialogView, which the dialog already displays.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteEvent only starts an asynchronous task, so the dialog closes right away
                // while the request runs.
                if (action.equalsIgnoreCase("delete")) {
                    deleteEvent(eventId);
                }
                confirmDialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Creates both date listeners. Each writes the shared pickedYear, pickedMonth and pickedDay,
     * so the end-date picker's starting and minimum date follow whichever picker was used last.
     */
    public EventListingFragment() {
        fromDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                pickedYear = year;
                pickedMonth = monthOfYear;
                pickedDay = dayOfMonth;
                // The month is passed one-based: picking 5 March 2024 gives monthOfYear 2, so
                // getMonthName receives 3.
                monthName = CommonString.getMonthName((pickedMonth + 1));
                // The text becomes day, month name and year with a trailing space, for example "05
                // " plus the month name plus " 2024 ". search() later parses it with toIsoDate,
                // whose pattern "dd MMM yyyy" ignores the trailing space but needs a month name
                // English parsing accepts.
                firstDateEdit.setText(new StringBuilder().append(padTwoDigits(pickedDay))
                        .append(" ").append(monthName).append(" ")
                        .append(padTwoDigits(pickedYear)).append(" "));
            }
        };
        toDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                pickedYear = year;
                pickedMonth = monthOfYear;
                pickedDay = dayOfMonth;
                monthName = CommonString.getMonthName((pickedMonth + 1));
                lastDateEdit.setText(new StringBuilder().append(padTwoDigits(pickedDay))
                        .append(" ").append(monthName).append(" ")
                        .append(padTwoDigits(pickedYear)).append(" "));
            }
        };
    }

    /**
     * Converts an English "dd MMM yyyy" date to "yyyy-MM-dd", for example "05 Mar 2024" to
     * "2024-03-05"; when parsing, SimpleDateFormat also accepts the full month name. Text that
     * cannot be parsed, including an empty field, logs the stack trace and returns null.
     */
    public static String toIsoDate(String d) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String formattedDate = null;
        try {
            Date dt = inputFormat.parse(d);
            formattedDate = outputFormat.format(dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Unregisters the receiver registered in onCreate; the two calls must stay paired or the
     * activity would be left holding a receiver for a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(EventListingFragment.class.getSimpleName(), "DESTROY");
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * The filter carries only the refresh action, matching the check in refreshReceiver.
     */
    private static IntentFilter createRefreshFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixririx.pruksa.refresh_event_listing");
        return filter;
    }

    /**
     * Pads single digits with a leading zero, so 7 becomes "07" and 12 stays "12"; years pass
     * through unchanged.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Multiplies by screen density and adds 0.5 before truncating to round to the nearest pixel:
     * at density 2.625, 40 dp gives 105.5, which becomes 105, and 10 dp gives 26.75, which becomes
     * 26.
     */
    public int dpToPx(float dps) {
        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (dps * scale + 0.5f);
        return pixels;
    }

    /**
     * Binds the layout, wires the search panel, list, buttons and pull-to-refresh, and configures
     * the host activity's toolbar title, add icon and back button.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_event_listing, container, false);
        noEventLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_event);
        arrowDownLayout = (LinearLayout) rootView.findViewById(R.id.ll_arrow_down);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.ll_search);
        eventListingLayout = (LinearLayout) rootView.findViewById(R.id.ll_event_listing);

        searchEditText = (EditText) rootView.findViewById(R.id.edt_input_search);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);

        noEventText = (TextView) rootView.findViewById(R.id.tv_no_event);

        // Starting the load before the remaining views are found is allowed: onPreExecute only
        // uses progressDialog from onCreate, and onPostExecute is posted to the UI thread, so it
        // runs after this method has finished assigning every view it touches.
        loadEventList();

        firstDateEdit = (EditText) rootView.findViewById(R.id.edt_first_date);
        firstDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Id 1 builds the start-date picker and id 2 the end-date picker, which may
                // restrict its earliest date.
                createDatePickerDialog(1).show();
            }
        });

        lastDateEdit = (EditText) rootView.findViewById(R.id.edt_last_date);
        lastDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDatePickerDialog(2).show();
            }
        });
        arrowDownView = (ImageView) rootView.findViewById(R.id.iv_arrow_down);
        // The two arrows toggle the search panel, so only one of searchLayout and arrowDownLayout
        // is visible at a time.
        arrowDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);
            }
        });
        arrowUpView = (ImageView) rootView.findViewById(R.id.iv_arrow_up);
        arrowUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.GONE);
                arrowDownLayout.setVisibility(View.VISIBLE);
            }
        });

        eventListView = (ExpandableListView) rootView.findViewById(R.id.lv_event);
        // Any change of scroll state hides the soft keyboard, so starting a scroll dismisses
        // keyboard input from the search field.
        eventListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                hideKeyboard(absListView);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        addEventButton = (Button) rootView.findViewById(R.id.btn_add_event);
        // Only ADMIN users see the in-page add button here; onPostExecute may hide or show it
        // again depending on the result.
        if (userRole.equalsIgnoreCase("ADMIN")) {
            addEventButton.setVisibility(View.VISIBLE);
        } else {
            addEventButton.setVisibility(View.GONE);
        }
        addEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventAddEditFragment eventAddEditFragment = new EventAddEditFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(EventListingFragment.this);
                fragmentTransaction.add(R.id.frame_container, eventAddEditFragment);
                fragmentTransaction.addToBackStack(EventListingFragment.class.getSimpleName());
                fragmentTransaction.commit();
            }
        });

        searchButton = (Button) rootView.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    search("Search", view);
                } catch (Exception e) {
                    Log.e(EventListingFragment.class.getSimpleName(), "Error :" + e);
                }
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });
        // Returns false so the touch still reaches child views; it only hides the keyboard when
        // the layout itself has focus.
        eventListingLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        // Checks the network and host before clearing the lists and reloading. The swipe spinner
        // is switched off at the end in every branch because the task shows progressDialog as its
        // loading indicator.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {

                        refreshLayout.setRefreshing(true);

                        currentEvents.clear();
                        upcomingEvents.clear();
                        historyEvents.clear();
                        groupList.clear();
                        groupChildren.clear();

                        loadEventList();

                        // CommonUtilities.hostChecked is reset after each reachable-host branch,
                        // as search and deleteEvent also do.
                        CommonUtilities.hostChecked = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                }

                refreshLayout.setRefreshing(false);
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // Toolbar widgets belong to the host activity, so they are looked up through getActivity()
        // rather than rootView.
        TextView title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        if (userRole.equalsIgnoreCase("ADMIN")) {
            title.setText(getResources().getString(R.string.txt_manage_event));
        } else {
            title.setText(getResources().getString(R.string.txt_event));
        }

        ImageButton addImageButton = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        addImageButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_content_add));
        // The toolbar add icon needs both the ADMIN role and the permission kept in canAddEvent.
        if (userRole.equalsIgnoreCase("ADMIN") && canAddEvent) {
            addImageButton.setVisibility(View.VISIBLE);
        } else {
            addImageButton.setVisibility(View.GONE);
        }
        // Opens the add screen on top of this fragment, hiding rather than removing it and adding
        // to the back stack, so pressing back returns to this list with its state.
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventAddEditFragment eventAddEditFragment = new EventAddEditFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.hide(EventListingFragment.this);
                fragmentTransaction.add(R.id.frame_container, eventAddEditFragment);
                fragmentTransaction.addToBackStack(EventListingFragment.class.getSimpleName());
                fragmentTransaction.commit();
            }
        });

        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When opened from ResidenceHomeBottomMenuFragment, back replaces the container
                // with a new instance of that fragment; otherwise it pops the back stack and hides
                // the action bar.
                if (rootFragmentName.equalsIgnoreCase(ResidenceHomeBottomMenuFragment.class.getSimpleName())) {
                    ResidenceHomeBottomMenuFragment residenceHomeFragment = new ResidenceHomeBottomMenuFragment();
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.hide(EventListingFragment.this);
                    fragmentTransaction.replace(R.id.frame_container, residenceHomeFragment);
                    fragmentTransaction.commit();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }
            }
        });

        return rootView;
    }

    /**
     * Runs only for the "Search" source. It reads the keyword and both date fields, converts the
     * dates with toIsoDate and starts a listing task with view as its anchor so the keyboard can
     * be hidden afterwards. searchActive is set before the network check, so it stays true even
     * when no request is sent.
     */
    public void search(String from, View view) {
        if (from.equals("Search")) {
            searchActive = true;
            firstDateEdit.setError(null);
            lastDateEdit.setError(null);
            keyword = searchEditText.getText().toString();
            fromDate = firstDateEdit.getText().toString();
            toDate = lastDateEdit.getText().toString();
            fromDate = toIsoDate(fromDate);
            toDate = toIsoDate(toDate);

            // The lists are cleared before the request so nothing from the previous result remains
            // if the task never runs.
            groupList.clear();
            groupChildren.clear();
            currentEvents.clear();
            upcomingEvents.clear();
            historyEvents.clear();

            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isHostReachable()) {
                    new GetEventListingTask(getEventListAction, token, keyword, fromDate, toDate, view).execute((Void) null);
                    CommonUtilities.hostChecked = false;
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view, which must be attached to
     * a window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Order matters here: the session is checked and the user details read before userRole is
     * derived, and both must be done before onCreateView uses the role. For example
     * "RESIDENTOWNER" maps to RESIDENT and "STAFF" to ADMIN.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userRole = "RESIDENT";
        } else {
            if (userType.equalsIgnoreCase("COMMITTEE") || userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")
                    || userType.equalsIgnoreCase("COMMUNITY")) {
                userRole = "ADMIN";
            }
        }

        // Get Bundle
        Bundle bundle = this.getArguments();
        // Without arguments both names stay empty, so the back button takes the pop-back-stack
        // branch.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            rootFragmentName = bundle.getString("FRAGMENT_FROM");
            Log.d(EventListingFragment.class.getSimpleName(), "bundle: " + bundle + fragmentFrom);
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.loadMenuAvailability();

        // Residents may be barred from managing events by the account settings
        if (CommonUtilities.hasSystemRole) {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").hasPermission()) {
                    canAddEvent = false;
                }
            }
        }

        // Registration is paired with the unregister call in onDestroy.
        getActivity().registerReceiver(refreshReceiver, createRefreshFilter());
    }

    /**
     * Follows the same network and host checks as loadEventList; on success DeleteEventTask
     * reloads the list, and on either failure a message dialog is shown instead.
     */
    public void deleteEvent(String eventId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new DeleteEventTask(deleteEventAction, token, eventId).execute((Void) null);
                CommonUtilities.hostChecked = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Clears search mode and requests the full list with an empty keyword and date bounds and no
     * anchor view, so onPostExecute has no keyboard to hide.
     */
    public void loadEventList() {
        searchActive = false;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetEventListingTask(getEventListAction, token, "", "", "", null).execute((Void) null);
                CommonUtilities.hostChecked = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Sends the listing request, parses it into the fragment's shared collections in the
     * background and updates the views in onPostExecute.
     */
    public class GetEventListingTask extends AsyncTask<Void, Void, Boolean> {

        private final String eventAction;
        private final String token;
        private String keyword;
        private final String searchFrom;
        private final String searchTo;
        private final View anchorView;
        WebService webService = new WebService();

        GetEventListingTask(String eventAction, String token, String keyword, String searchFrom, String searchTo, View anchorView) {
            this.eventAction = eventAction;
            this.token = token;
            this.keyword = keyword;
            this.searchFrom = searchFrom;
            this.searchTo = searchTo;
            this.anchorView = anchorView;
        }

        /**
         * Expects "data" to be a JSON array of objects whose "Current", "Upcoming" and "History"
         * entries hold JSON array text or the string "null". A "null" entry leaves that section's
         * text at its previous value, which is "" before any text has been seen, so the section is
         * skipped.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            String currentEventStart = "";
            String upcomingEventStart = "";
            String historyEventStart = "";

            requestParams = new RequestParams();
            requestParams.put("sAction", eventAction);
            requestParams.put("sToken", token);
            requestParams.put("sKeyword", keyword);
            requestParams.put("sSearchFrom", searchFrom);
            requestParams.put("sSearchTo", searchTo);

            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean treats only "true", in any case, as success; any other text
            // counts as failure.
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());

            // New instances are built here, so the adapter created in onPostExecute is handed the
            // lists this run filled.
            groupList = new ArrayList<HashMap<String, Object>>();
            groupChildren = new HashMap<String, ArrayList<HashMap<String, Object>>>();
            currentEvents = new ArrayList<HashMap<String, Object>>();
            upcomingEvents = new ArrayList<HashMap<String, Object>>();
            historyEvents = new ArrayList<HashMap<String, Object>>();

            // On failure the lists stay empty and the method still returns false for onPostExecute
            // to handle.
            if (requestSucceeded) {

                try {
                    responseArray = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject obj = responseArray.getJSONObject(i);

                        // getString throws JSONException when the key is absent; that is caught
                        // below, leaving whatever was parsed up to that point.
                        if (obj.getString("Current").equals("null")) {
                        } else {
                            currentEventStart = obj.getString("Current");
                        }

                        if (!currentEventStart.equals("")) {
                            currentJsonArray = new JSONArray(currentEventStart);

                            for (int j = 0; j < currentJsonArray.length(); j++) {
                                JSONObject object = currentJsonArray.getJSONObject(j);

                                currentEventId = object.getString("eventId");
                                currentEventName = object.getString("eventName");
                                currentEventType = object.getString("eventType");
                                currentEventStatus = object.getString("eventStatus");
                                currentEventDate = object.getString("eventDate");
                                currentEventPhoto = object.getString("eventPhoto");
                                currentParticipant = object.getString("participant");
                                currentParticipate = object.getString("participate");
                                currentRequiredReg = object.getString("requiredReg");
                                currentRegEndDate = object.getString("regEndDate");
                                currentModifiedTime = object.getString("modifiedtime");

                                // save values to current HashMap group
                                HashMap<String, Object> groupMapValueCurrent = new HashMap<String, Object>();
                                groupMapValueCurrent.put("eventId", currentEventId);
                                groupMapValueCurrent.put("eventName", currentEventName);
                                groupMapValueCurrent.put("eventType", currentEventType);
                                groupMapValueCurrent.put("eventStatus", currentEventStatus);
                                groupMapValueCurrent.put("eventDate", currentEventDate);
                                groupMapValueCurrent.put("eventPhoto", currentEventPhoto);
                                groupMapValueCurrent.put("participant", currentParticipant);
                                groupMapValueCurrent.put("participate", currentParticipate);
                                groupMapValueCurrent.put("requiredReg", currentRequiredReg);
                                groupMapValueCurrent.put("regEndDate", currentRegEndDate);
                                groupMapValueCurrent.put("modifiedtime", currentModifiedTime);
                                // add group value to current array
                                currentEvents.add(groupMapValueCurrent);
                            }
                            // A section header is added only when the section has items; its
                            // localized title is both the displayed text and the key into
                            // groupChildren.
                            if (currentJsonArray.length() > 0) {
                                // save current values to mapValueParent
                                HashMap<String, Object> groupMapParentCurrent = new HashMap<String, Object>();
                                String groupTitleCurrent = getResources().getString(R.string.txt_this_month_capital);
                                groupMapParentCurrent.put("groupTitle", groupTitleCurrent);
                                // put parent value & child value to parentList & childList
                                groupList.add(groupMapParentCurrent);
                                // The list is stored by reference, so the adapter sees exactly the
                                // rows added above. Sections are added in the order this month,
                                // upcoming, history.
                                groupChildren.put(groupTitleCurrent, currentEvents);
                            }
                        }

                        if (obj.getString("Upcoming").equals("null")) {
                        } else {
                            upcomingEventStart = obj.getString("Upcoming");
                        }

                        if (!upcomingEventStart.equals("")) {
                            upcomingJsonArray = new JSONArray(upcomingEventStart);

                            for (int j = 0; j < upcomingJsonArray.length(); j++) {
                                JSONObject object = upcomingJsonArray.getJSONObject(j);

                                upcomingEventId = object.getString("eventId");
                                upcomingEventName = object.getString("eventName");
                                upcomingEventType = object.getString("eventType");
                                upcomingEventStatus = object.getString("eventStatus");
                                upcomingEventDate = object.getString("eventDate");
                                upcomingEventPhoto = object.getString("eventPhoto");
                                upcomingParticipant = object.getString("participant");
                                upcomingParticipate = object.getString("participate");
                                upcomingRequiredReg = object.getString("requiredReg");
                                upcomingRegEndDate = object.getString("regEndDate");
                                upcomingModifiedTime = object.getString("modifiedtime");

                                // save values to upcoming HashMap group
                                HashMap<String, Object> groupMapValueUpcoming = new HashMap<String, Object>();
                                groupMapValueUpcoming.put("eventId", upcomingEventId);
                                groupMapValueUpcoming.put("eventName", upcomingEventName);
                                groupMapValueUpcoming.put("eventType", upcomingEventType);
                                groupMapValueUpcoming.put("eventStatus", upcomingEventStatus);
                                groupMapValueUpcoming.put("eventDate", upcomingEventDate);
                                groupMapValueUpcoming.put("eventPhoto", upcomingEventPhoto);
                                groupMapValueUpcoming.put("participant", upcomingParticipant);
                                groupMapValueUpcoming.put("participate", upcomingParticipate);
                                groupMapValueUpcoming.put("requiredReg", upcomingRequiredReg);
                                groupMapValueUpcoming.put("regEndDate", upcomingRegEndDate);
                                groupMapValueUpcoming.put("modifiedtime", upcomingModifiedTime);
                                // add group value to upcoming array
                                upcomingEvents.add(groupMapValueUpcoming);
                            }
                            // Same rule as the current section: an empty upcoming array adds no
                            // header and no entry in groupChildren.
                            if (upcomingJsonArray.length() > 0) {
                                // save upcoming values to mapValueParent
                                HashMap<String, Object> groupMapParentUpcoming = new HashMap<String, Object>();
                                String groupTitleUpcoming = getResources().getString(R.string.txt_upcoming_capital);
                                groupMapParentUpcoming.put("groupTitle", groupTitleUpcoming);
                                // put parent value & child value to parentList & childList
                                groupList.add(groupMapParentUpcoming);
                                groupChildren.put(groupTitleUpcoming, upcomingEvents);
                            }
                        }

                        if (obj.getString("History").equals("null")) {
                        } else {
                            historyEventStart = obj.getString("History");
                        }

                        if (!historyEventStart.equals("")) {
                            historyJsonArray = new JSONArray(historyEventStart);

                            // History items are read from last to first, so they appear in reverse
                            // of server order: an array [A, B, C] is listed as C, B, A.
                            for (int j = (historyJsonArray.length() - 1); j >= 0; j--) {
                                JSONObject object = historyJsonArray.getJSONObject(j);
                                historyEventId = object.getString("eventId");
                                historyEventName = object.getString("eventName");
                                historyEventType = object.getString("eventType");
                                historyEventStatus = object.getString("eventStatus");
                                historyEventDate = object.getString("eventDate");
                                historyEventPhoto = object.getString("eventPhoto");
                                historyParticipant = object.getString("participant");
                                historyParticipate = object.getString("participate");
                                historyRequiredReg = object.getString("requiredReg");
                                historyRegEndDate = object.getString("regEndDate");
                                historyModifiedTime = object.getString("modifiedtime");

                                // save values to history HashMap group
                                HashMap<String, Object> groupMapValueHistory = new HashMap<String, Object>();
                                groupMapValueHistory.put("eventId", historyEventId);
                                groupMapValueHistory.put("eventName", historyEventName);
                                groupMapValueHistory.put("eventType", historyEventType);
                                groupMapValueHistory.put("eventStatus", historyEventStatus);
                                groupMapValueHistory.put("eventDate", historyEventDate);
                                groupMapValueHistory.put("eventPhoto", historyEventPhoto);
                                groupMapValueHistory.put("participant", historyParticipant);
                                groupMapValueHistory.put("participate", historyParticipate);
                                groupMapValueHistory.put("requiredReg", historyRequiredReg);
                                groupMapValueHistory.put("regEndDate", historyRegEndDate);
                                groupMapValueHistory.put("modifiedtime", historyModifiedTime);
                                // add group value to history array
                                historyEvents.add(groupMapValueHistory);
                            }

                            // The history header is added only when at least one history item was
                            // parsed.
                            if (historyJsonArray.length() > 0) {
                                // save history values to mapValueParent
                                HashMap<String, Object> groupMapParentHistory = new HashMap<String, Object>();
                                String groupTitleHistory = getResources().getString(R.string.txt_history_capital);
                                groupMapParentHistory.put("groupTitle", groupTitleHistory);
                                // put parent value & child value to parentList & childList
                                groupList.add(groupMapParentHistory);
                                groupChildren.put(groupTitleHistory, historyEvents);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(EventListingFragment.class.getSimpleName(), eventAction + " Error Occurred while parsing " + "[Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(EventListingFragment.class.getSimpleName(), "Webservice " + eventAction + " returns null. Error: " + e);
                }
            }
            // The returned value equals requestSucceeded; onPostExecute reads the field rather
            // than its parameter.
            return requestSucceeded;
        }

        /**
         * On success it shows the list, resets the search form after a search, builds the adapter
         * and expands every group; on failure it shows the empty-state layout with a message
         * chosen by search mode and role.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            currentTask = null;

            // Closes the dialog opened in onPreExecute, before any view update that might throw.
            progressDialog.dismiss();
            if (requestSucceeded) {
                refreshLayout.setVisibility(View.VISIBLE);
                eventListView.setVisibility(View.VISIBLE);
                noEventLayout.setVisibility(View.GONE);

                // After a successful search the form is cleared and collapsed, so the next search
                // starts from empty fields.
                if (searchActive) {
                    if (anchorView != null) {
                        hideKeyboard(anchorView);
                    }

                    searchEditText.getText().clear();
                    firstDateEdit.getText().clear();
                    lastDateEdit.getText().clear();
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                }

                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;
                    // Puts the group indicator between 40 dp and 10 dp from the right edge: on a
                    // 1080-pixel-wide screen at density 2.625 that is pixels 975 to 1054. The
                    // relative variant exists only from API 18, hence the version check.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                        eventListView.setIndicatorBounds(width - dpToPx(40), width - dpToPx(10));
                    else {
                        eventListView.setIndicatorBoundsRelative(width - dpToPx(40), width - dpToPx(10));
                    }

                    // A new adapter is created on every load, which also discards its cache of row
                    // views.
                    listAdapter = new EventListingAdapter(getActivity(), groupList, groupChildren);
                    eventListView.setAdapter(listAdapter);
                    eventListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                    // Expands every group so all sections are open after each load.
                    for (int i = 0; i < groupList.size(); i++) {
                        eventListView.expandGroup(i);
                    }

                    // Resolves the clicked row's eventId through the section title, then opens the
                    // details screen with FRAGMENT_FROM, EventId and FRAGMENT_FROM_ROOT, hiding
                    // this fragment and adding the details screen on the back stack so back
                    // returns here.
                    eventListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                            String groupName = (String) groupList.get(groupPosition).get("groupTitle");
                            String eventId = (String) groupChildren.get(groupName).get(childPosition).get("eventId");

                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", EventListingFragment.class.getSimpleName());
                            bundle.putString("EventId", eventId);
                            bundle.putString("FRAGMENT_FROM_ROOT", rootFragmentName);

                            EventDetailsFragment eventDetailsFragment = new EventDetailsFragment();
                            eventDetailsFragment.setArguments(bundle);
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.hide(EventListingFragment.this);
                            fragmentTransaction.add(R.id.frame_container, eventDetailsFragment);
                            fragmentTransaction.addToBackStack(EventListingFragment.class.getSimpleName());
                            fragmentTransaction.commit();

                            // Returning true marks the click as consumed.
                            return true;
                        }
                    });
                } catch (Exception e) {
                    Log.e(EventListingFragment.class.getSimpleName(), "Error :" + e.getMessage());
                }
            } else {
                // Failure path: the list and search arrow are hidden and the empty-state layout
                // shown.
                refreshLayout.setVisibility(View.GONE);
                eventListView.setVisibility(View.GONE);
                noEventLayout.setVisibility(View.VISIBLE);
                arrowDownLayout.setVisibility(View.GONE);

                // An empty search result collapses and clears the form, restores the arrow so the
                // user can search again and hides the add button.
                if (searchActive) {
                    searchLayout.setVisibility(View.GONE);
                    arrowDownLayout.setVisibility(View.VISIBLE);
                    searchEditText.getText().clear();
                    firstDateEdit.getText().clear();
                    lastDateEdit.getText().clear();

                    noEventText.setText(getResources().getString(R.string.txt_no_event_found));
                    addEventButton.setVisibility(View.GONE);

                    if (anchorView != null) {
                        hideKeyboard(anchorView);
                    }
                } else {
                    // Without a search, residents get a plain notice while other users get a
                    // prompt to create an event and the add button.
                    if (userRole.equalsIgnoreCase("RESIDENT")) {
                        noEventText.setText(getResources().getString(R.string.txt_no_event_resident));
                    } else {
                        noEventText.setText(getResources().getString(R.string.txt_organizing_create_event));
                        addEventButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Shows the shared progressDialog, made non-cancelable so the user waits for the result.
         * setContentView is called after show() so the custom loading layout replaces the content
         * ProgressDialog sets up when first shown.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Sends a delete request for one event id. It shows CommonUtilities' progress dialog rather
     * than the fragment's progressDialog and reloads the list only when the request succeeds; a
     * failure leaves the list unchanged without a message.
     */
    private class DeleteEventTask extends AsyncTask<Void, Void, Void> {

        private final String eventAction, token;
        private String eventId;
        WebService webService = new WebService();

        DeleteEventTask(String eventAction, String token, String eventId) {
            this.eventAction = eventAction;
            this.token = token;
            this.eventId = eventId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A fresh parameter set carries only the action, token and "iEventId".
            requestParams = new RequestParams();
            requestParams.put("sAction", eventAction);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);

            response = webService.sendRequest(requestParams);
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // loadEventList runs its own network checks and opens the listing task's progress
            // dialog.
            if (requestSucceeded) {
                loadEventList();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Serves sections from groupList and looks up each section's rows in childrenByGroup by its
     * "groupTitle", so both structures must describe the same sections.
     */
    public class EventListingAdapter extends BaseExpandableListAdapter {

        private Activity activity;
        private ArrayList<HashMap<String, Object>> groupList;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childrenByGroup;
        private LayoutInflater inflater = null;
        private HashMap<String, ProgressBar> progressBars = new HashMap<String, ProgressBar>();

        private final int[] emptyState = new int[]{};
        private final int[] expandedState = new int[]{android.R.attr.state_expanded};
        private final int[][] stateSets = new int[][]{emptyState, expandedState};

        /**
         * Child row views keyed by "group-child", for example "1-0" for the first row of the
         * second section. getChildView reuses these instead of convertView, so each position keeps
         * its own view for the adapter's lifetime.
         */
        HashMap<String, View> viewCache = new HashMap<String, View>();

        /**
         * The inflater is obtained only when an activity is given; without one, inflate calls in
         * the view methods throw and are swallowed there.
         */
        public EventListingAdapter(Activity activity, ArrayList<HashMap<String, Object>> groupList, HashMap<String, ArrayList<HashMap<String, Object>>> childrenByGroup) {
            this.groupList = groupList;
            this.childrenByGroup = childrenByGroup;
            this.activity = activity;
            if (this.activity != null) {
                this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            Log.d(EventListingFragment.class.getSimpleName(), "parentlist: " + this.groupList + " childlist: " + this.childrenByGroup);
        }

        /**
         * Looks up the child through the group's title, so groupPosition must be valid for
         * groupList.
         */
        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            HashMap<String, Object> groupInfo = getGroup(groupPosition);
            return childrenByGroup.get(groupInfo.get("groupTitle")).get(childPosition);
        }

        /**
         * Ids are plain positions, consistent with hasStableIds returning false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Fetches the row's data, reuses or inflates the cached view for this position, then sets
         * swipe behavior, status texts, participant info, photo and the trash action.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String cacheKey = groupPosition + "-" + childPosition;
            HashMap<String, Object> childInfo = getChild(groupPosition, childPosition);

            final String eventName = (String) childInfo.get("eventName");
            final String eventDate = (String) childInfo.get("eventDate");
            final String regEndDate = (String) childInfo.get("regEndDate");
            final String requiredReg = (String) childInfo.get("requiredReg");
            final String participant = (String) childInfo.get("participant");
            final String participate = (String) childInfo.get("participate");
            final String eventPhoto = (String) childInfo.get("eventPhoto");
            final String eventStatus = (String) childInfo.get("eventStatus");
            final String clickedEventId = (String) childInfo.get("eventId");
            final String modifiedTime = (String) childInfo.get("modifiedtime");
            Log.d("EventListingFragment", "eventPhoto: " + eventPhoto);

            HashMap<String, Object> groupInfo = getGroup(groupPosition);
            final String groupName = (String) groupInfo.get("groupTitle");

            View vi = viewCache.get(cacheKey);
            // newRow decides whether the swipe listener is added, so a cached view does not
            // collect an extra listener on each rebind.
            boolean newRow = vi == null;

            try {
                ViewHolderTier2 viewHolder;
                if (vi == null) {
                    viewHolder = new ViewHolderTier2();
                    vi = inflater.inflate(R.layout.list_item_event, null);
                    viewHolder.participantLayout = (LinearLayout) vi.findViewById(R.id.ll_participant);
                    viewHolder.nameView = (TextView) vi.findViewById(R.id.tv_event_name);
                    viewHolder.dateView = (TextView) vi.findViewById(R.id.tv_event_date);
                    viewHolder.statusView = (TextView) vi.findViewById(R.id.tv_event_status);
                    viewHolder.responseView = (TextView) vi.findViewById(R.id.tv_response);
                    viewHolder.cancelledView = (TextView) vi.findViewById(R.id.tv_event_cancelled);
                    viewHolder.trashButton = (ImageButton) vi.findViewById(R.id.img_trash);
                    viewHolder.photoView = (CircleImageView) vi.findViewById(R.id.img_photo);
                    viewHolder.participantCountView = (TextView) vi.findViewById(R.id.tv_participant_count);
                    viewHolder.photoProgress = (ProgressBar) vi.findViewById(R.id.pb_photo);
                    viewHolder.swipeLayout = (SwipeLayout) vi.findViewById(R.id.sl_reveal);

                    // The holder is stored as the view's tag so a cached view can be rebound
                    // without repeated findViewById calls.
                    vi.setTag(viewHolder);
                    viewCache.put(cacheKey, vi);
                } else {
                    viewHolder = (ViewHolderTier2) vi.getTag();
                }

                // Swipe mode and the right-edge drag view are set on every bind, for new and
                // cached rows alike.
                viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vi.findViewById(R.id.bottom_wrapper));
                if (newRow)
                viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d(EventListingFragment.class.getSimpleName(), "onStartOpen");
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {
                        Log.d(EventListingFragment.class.getSimpleName(), "onHandRelease");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                        Log.d(EventListingFragment.class.getSimpleName(), "onUpdate");
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d(EventListingFragment.class.getSimpleName(), "onStartClose");
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d(EventListingFragment.class.getSimpleName(), "onOpen");
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d(EventListingFragment.class.getSimpleName(), "onClose");
                    }
                });

                // A status of "C" marks a cancelled event: the cancellation notice with its
                // modified time replaces the status line, and swiping is enabled only for ADMIN
                // users.
                if (eventStatus.equalsIgnoreCase("C")) {
                    viewHolder.statusView.setVisibility(View.GONE);
                    viewHolder.cancelledView.setVisibility(View.VISIBLE);
                    viewHolder.cancelledView.setText(Html.fromHtml("<font color='#F00000'>Event cancelled on " + modifiedTime + "</font>"));
                    if (userRole.equalsIgnoreCase("ADMIN")) {
                        viewHolder.swipeLayout.setSwipeEnabled(true);
                    } else {
                        viewHolder.swipeLayout.setSwipeEnabled(false);
                    }
                } else {
                    // For events that are not cancelled, the status line is shown and swiping
                    // stays off for every role.
                    viewHolder.statusView.setVisibility(View.VISIBLE);
                    viewHolder.cancelledView.setVisibility(View.GONE);
                    viewHolder.swipeLayout.setSwipeEnabled(false);
                }

                // Residents do not see the participant count area.
                if (userRole.equalsIgnoreCase("RESIDENT")) {
                    viewHolder.participantLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.participantLayout.setVisibility(View.VISIBLE);
                }

                viewHolder.nameView.setText(CommonUtilities.decodeText(eventName));
                viewHolder.dateView.setText(eventDate);

                // The registration deadline is shown only when "requiredReg" is "Y"; for a
                // cancelled event the text is set but statusView stays hidden from the step above.
                if (requiredReg.equalsIgnoreCase("Y")) {
                    viewHolder.statusView.setText(Html.fromHtml("<font color='#f8ae0d'>Registration close on " + regEndDate + "</font>"));
                } else {
                    viewHolder.statusView.setVisibility(View.GONE);
                }

                // Residents see their own response: for status "A" it is worded as Joining or Not
                // Joining, for any other status as Joined or Not Joined, and an empty value hides
                // the line.
                if (userRole.equalsIgnoreCase("RESIDENT")) {
                    if (eventStatus.equalsIgnoreCase("A")) {
                        if (participate.equalsIgnoreCase("Y")) {
                            viewHolder.responseView.setText(Html.fromHtml("Response : <font color='#31d912'>Joining</font>"));
                        } else if (participate.equalsIgnoreCase("N")) {
                            viewHolder.responseView.setText(Html.fromHtml("Response : <font color='#F00000'>Not Joining</font>"));
                        } else if (participate.isEmpty()) {
                            viewHolder.responseView.setVisibility(View.GONE);
                        }
                    } else {
                        if (participate.equalsIgnoreCase("Y")) {
                            viewHolder.responseView.setText(Html.fromHtml("Response : <font color='#31d912'>Joined</font>"));
                        } else if (participate.equalsIgnoreCase("N")) {
                            viewHolder.responseView.setText(Html.fromHtml("Response : <font color='#F00000'>Not Joined</font>"));
                        } else if (participate.isEmpty()) {
                            viewHolder.responseView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    viewHolder.responseView.setVisibility(View.GONE);
                }
                viewHolder.participantCountView.setText(participant);

                // The photo loads through ImageLoader only when the URL is non-empty and of a
                // supported image type. The progress bar is hidden as soon as displayImage
                // returns, and photoView ends visible in both branches.
                if (eventPhoto != null && !eventPhoto.isEmpty() && CommonUtilities.isSupportedFileType(eventPhoto, "image")) {
                    viewHolder.photoView.setVisibility(View.GONE);
                    viewHolder.photoProgress.setVisibility(View.VISIBLE);
                    viewHolder.imageLoader.displayImage(eventPhoto, viewHolder.photoView, viewHolder.displayOptions);
                    viewHolder.photoProgress.setVisibility(View.GONE);
                } else {
                    viewHolder.photoProgress.setVisibility(View.GONE);
                }
                viewHolder.photoView.setVisibility(View.VISIBLE);

                // The listener captures this row's event id, so the confirmation deletes the event
                // the row shows.
                viewHolder.trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog("delete", clickedEventId);
                    }
                });
            } catch (Exception e) {
            }

            return vi;
        }

        /**
         * Counts the rows stored under the group's title; a title missing from childrenByGroup
         * would throw.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            HashMap<String, Object> groupInfo = getGroup(groupPosition);
            return childrenByGroup.get(groupInfo.get("groupTitle")).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Group headers recycle convertView in the usual way, keeping their holder in the view's
         * tag.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HashMap<String, Object> groupInfo = getGroup(groupPosition);
            int childCount = getChildrenCount(groupPosition);

            try {
                ViewHolderTier1 viewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_group_common, null);
                    viewHolder = new ViewHolderTier1();
                    viewHolder.groupLayout = (LinearLayout) convertView.findViewById(R.id.ll_group);
                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_parent_title);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolderTier1) convertView.getTag();
                }

                if (isExpanded) {
                    viewHolder.titleView.setTextColor(Color.parseColor("#757575"));
                } else {
                    viewHolder.titleView.setTextColor(Color.parseColor("#757575"));
                }

                viewHolder.titleView.setText((String) groupInfo.get("groupTitle"));
            } catch (Exception e) {
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Holds a child row's views together with image options that cache photos in memory and on
         * disk and honor EXIF orientation.
         */
        private class ViewHolderTier2 {
            private TextView nameView, dateView, statusView, responseView, participantCountView, cancelledView;
            private ImageButton trashButton;
            private LinearLayout participantLayout;
            private SwipeLayout swipeLayout;

            private ImageLoader imageLoader = ImageLoader.getInstance();
            private DisplayImageOptions displayOptions;
            private CircleImageView photoView;
            private ProgressBar photoProgress;

            private ViewHolderTier2() {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.considerExifParams(true);
                displayOptions = builder.build();
            }
        }

        /**
         * Holds a group header's views.
         */
        private class ViewHolderTier1 {
            private TextView titleView;
            private LinearLayout groupLayout;
        }
    }

    /**
     * Id 1 returns a start-date picker opened on today. Id 2 opens on today when nothing has been
     * picked (pickedYear 0); otherwise it opens on the last picked date and sets that date as the
     * minimum. Any other id returns null. If building a dialog throws, a plain dialog on the
     * stored picked date is returned instead.
     */
    protected Dialog createDatePickerDialog(int id) {
        switch (id) {
            case 1:
                try {
                    Calendar cal = Calendar.getInstance();
                    // These locals shadow the fields of the same names, so opening the start
                    // picker does not alter the stored picked date.
                    int pickedYear = cal.get(Calendar.YEAR);
                    int pickedMonth = cal.get(Calendar.MONTH);
                    int pickedDay = cal.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog fromDateDialog = new DatePickerDialog(getActivity(), fromDateListener, pickedYear, pickedMonth, pickedDay);
                    DatePicker date = fromDateDialog.getDatePicker();
                    Calendar firstDate = Calendar.getInstance();
                    return fromDateDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), fromDateListener, pickedYear, pickedMonth, pickedDay);
                }
            case 2:
                try {
                    Calendar cal = Calendar.getInstance();
                    if (pickedYear == 0) {
                        return new DatePickerDialog(getActivity(), toDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }
                    cal.add(Calendar.YEAR, pickedYear);
                    cal.add(Calendar.MONTH, pickedMonth);
                    cal.add(Calendar.DATE, pickedDay);
                    // set() fixes year, month and day to the picked date, so the calendar ends on
                    // that day at the current time of day; picking 5 March 2024 makes the earliest
                    // selectable end date 5 March 2024.
                    cal.set(pickedYear, pickedMonth, pickedDay);
                    DatePickerDialog toDateDialog = new DatePickerDialog(getActivity(), toDateListener, pickedYear, pickedMonth, pickedDay);
                    DatePicker date1 = toDateDialog.getDatePicker();
                    // the end date cannot be earlier than the last picked date
                    date1.setMinDate(cal.getTimeInMillis());
                    return toDateDialog;
                } catch (Exception e) {
                    return new DatePickerDialog(getActivity(), toDateListener, pickedYear, pickedMonth, pickedDay);
                }
        }
        // Reached only for ids other than 1 and 2; the click handlers in onCreateView pass only
        // those two.
        return null;
    }
}
