/*
 * Shows the events for one selected calendar day. onCreate reads the session token, the facility
 * module and feature settings and the date arguments, and decides whether the day is already past.
 * onCreateView wires the navigation buttons and starts a background load. A GetEvents task sends a
 * getEvents request with year, month and day, parses each returned event group and its
 * participants into its own lists, then merges them on the UI thread into groupList and
 * childrenByType. Those two shared fields feed an expandable list whose child clicks open profile,
 * visit or booking detail screens, and swipe-to-refresh clears them before reloading.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.CustomEventExpandAdapter;
import com.ixririx.pruksa.fragment.FacilityBookingFragment;
import com.ixririx.pruksa.fragment.MyAccount.MyVisitDetail2;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.utils.AccountSettingManager;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every screen it opens is added to frame_container while this fragment is only hidden, with a
 * back-stack entry. Popping the back stack therefore shows this fragment again with its existing
 * view and list, without re-running onCreateView or reloading.
 */
public class MyCalendarDetailsFragment extends Fragment {

    /**
     * Set only when an INVITE child is clicked; it holds the profile fragment opened for that
     * invite.
     */
    Fragment currentProfileFragment = null;
    private TextView titleText;
    private ImageButton navigateBackButton;
    private LinearLayout eventParentLayout;
    private LinearLayout eventListLayout;
    private ExpandableListView eventListView;
    private LinearLayout noEventLayout;
    private TextView noEventText;
    private Button visitButton1;
    private Button inviteButton1;
    private Button bookButton1;
    private Button visitButton2;
    private Button inviteButton2;
    private Button bookButton2;
    private Space facilitySpace1;
    private Space facilitySpace2;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Non-null from the moment loadEvents starts a task until that task's onPostExecute resets it.
     */
    private GetEvents eventsTask = null;
    /**
     * A single instance is shared by every load; each GetEvents puts the same six keys into it
     * before sending.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Both are written on the background thread in doInBackground and only read there.
     */
    HashMap<String, Object> responseMap;
    Boolean requestSuccess;

    /**
     * One entry per event group, in response order, each a map with the single key "type". Its
     * index is the expandable list's group position, which the child click handler uses to find
     * the group's type.
     */
    ArrayList<HashMap<String, String>> groupList = new ArrayList<HashMap<String, String>>();
    /**
     * Children keyed by group type. If a response holds two groups with the same type, the later
     * group's children replace the earlier ones here, while groupList keeps both entries.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> childrenByType = new HashMap<>();
    JSONArray eventsData;
    /**
     * Number of groups in the last response. It is reset to 0 at the start of each load, so a
     * failed request leaves it at 0 and the empty layout is shown.
     */
    int eventCount;

    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String condoId = "";
    /**
     * The selected date in "dd MMM yyyy" form for the title. It stays null when no arguments were
     * given.
     */
    private String formattedDate;
    /**
     * Expected in "yyyy-MM-dd" form. It is split, parsed and passed on in that form by the task,
     * the past-date check and the booking and invite screens.
     */
    private String selectedDate = "";
    private String selectedDay = "";
    private String caller = "";
    /**
     * Computed once in onCreate. When true, onCreateView hides every visit, invite and book
     * button.
     */
    boolean isPastDate = false;

    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;

    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Static, so it is shared by all instances. Every onCreate with arguments overwrites it, and
     * it becomes false when the key is missing. It is sent to the server as sSeparateSlot and also
     * picks which booking fields the parser reads.
     */
    public static boolean separateSlot=true;

    /**
     * True only when both the FACILITIES module and the facility_availability feature report
     * enabled in onCreate.
     */
    private Boolean facilityEnabled = false;

    /**
     * Reformats a "yyyy-MM-dd" string to "dd MMM yyyy" with English month names, so a month field
     * of 03 becomes "Mar". It returns null when parsing throws a ParseException.
     * SimpleDateFormat.parse reads from the start of the text and does not need to consume all of
     * it, so trailing text after the day is ignored.
     */
    public static String formatDate(String dateString) {
        SimpleDateFormat beforeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat afterFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

        String newDateString = null;

        try {
            Date date = beforeFormat.parse(dateString);
            newDateString = afterFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateString;
    }

    /**
     * Builds results into its own pageGroups and pageChildren on the background thread. The shared
     * groupList and childrenByType are touched only in onPostExecute on the UI thread, so the
     * adapter never sees a half-built list. The Boolean result is not used; onPostExecute decides
     * what to show from eventCount.
     */
    private class GetEvents extends AsyncTask<Void, Void, Boolean> {

        /**
         * A new WebService is created for each task, and each task is executed once.
         */
        WebService webService = new WebService();
        private final String action = "getEvents";
        private final String date;
        private String month;
        private String year;
        private String day;
        /**
         * Filled only in doInBackground and merged into the shared fields once the task finishes.
         */
        private final ArrayList<HashMap<String, String>> pageGroups = new ArrayList<>();
        private final HashMap<String, ArrayList<HashMap<String, Object>>> pageChildren = new HashMap<>();

        GetEvents(final String date) {
            this.date = date;
        }

        /**
         * Runs on the UI thread before doInBackground. The dialog it opens is dismissed in
         * onPostExecute.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            // show loading dialog first
            CommonUtilities.showProgressDialog(getActivity(),getResources().getString(R.string.loading_progress));
        }

        protected Boolean doInBackground(final Void... paramArgs) {
            // parse date first
            eventCount = 0;
            // The date must have three dash-separated parts, or indexing the array fails. The
            // regex removes every leading zero, so a month field of "07" is sent as "7".
            String[] dateString = date.split("-");
            year = dateString[0].replaceFirst("^0*",""); // strip leading zeros
            month = dateString[1].replaceFirst("^0*","");
            day = dateString[2].replaceFirst("^0*","");

            // The token comes from the session read in onCreate. Together with the date parts, it
            // identifies whose events to fetch for which day.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sYear", year);
            requestParams.put("sMonth", month);
            requestParams.put("sDay", day);
            requestParams.put("sSeparateSlot", Boolean.valueOf(separateSlot));

            // Blocks until the server answers; this is safe only because it runs off the UI
            // thread. The "success" entry is read through toString, so the response map must
            // contain that key.
            responseMap = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            // On success, the "data" entry holds a JSON array of event groups, and each group
            // holds a string-encoded array of participants.
            if (requestSuccess) {
                try {
                    // Locate the data and store as JSON Array
                    eventsData = new JSONArray(responseMap.get("data").toString());
                    // Get the number of list element
                    eventCount = eventsData.length();

                    // Create a loop for processing every list element
                    for (int i = 0; i < eventCount; i++) {
                        // Retrieve the current list element
                        final JSONObject jsonObject1 = eventsData.getJSONObject(i);
                        // Retrieve the element's type
                        final String type = jsonObject1.getString("type");
                        // Retrive participants of current element
                        final JSONArray participants = new JSONArray(jsonObject1.getString("participants"));
                        // Assign the correct string to the group list
                        final HashMap<String, String> groupListItem = new HashMap<>();
                        // Only the group's type is kept for the group row. The children are stored
                        // separately under the same type.
                        groupListItem.put("type", type);
                        pageGroups.add(groupListItem);

                        final ArrayList<HashMap<String, Object>> childrenTemp = new ArrayList<>();

                        // Loop for the number of participants
                        for (int j = 0, count = participants.length(); j < count; j++) {
                            // Retrieve current participant
                            final JSONObject jsonObject2 = participants.getJSONObject(j);
                            // Store each of the (required) participant's fields into a temporary map
                            final HashMap<String, Object> map = new HashMap<String, Object>();

                            // Showing booking event
                            if (type.equals("BOOKING")) {
                                // Icons are fetched synchronously, one per booking participant, on
                                // this background thread. The fetch is skipped when the icon field
                                // is empty or is the text "null", which is what getString yields
                                // for a JSON null.
                                Bitmap icon = null;
                                // Both branches share the booking fields and the parsed slot
                                // array. With separate slots the row also gets courtname and
                                // slotname; otherwise it gets a single slotsummary.
                                if(separateSlot) {
                                    map.put("bookingid", jsonObject2.getString("bookingid"));
                                    map.put("facilityid", jsonObject2.getString("facilityid"));
                                    map.put("bookingstatus", jsonObject2.getString("bookingstatus"));
                                    map.put("bookingremark", jsonObject2.getString("bookingremark"));
                                    map.put("bookingdate", jsonObject2.getString("bookingdate"));
                                    map.put("facilityname", jsonObject2.getString("facilityname"));
                                    map.put("facilitytype", jsonObject2.getString("facilitytype"));
                                    map.put("latesttime", jsonObject2.getString("latesttime"));
                                    map.put("slot", new JSONArray(jsonObject2.getString("slot")));
                                    map.put("courtname", jsonObject2.getString("courtname"));
                                    map.put("slotname", jsonObject2.getString("slotname"));

                                    if(jsonObject2.getString("facilityicon").equals("null") || jsonObject2.getString("facilityicon").equals("")) {
                                        icon = null;
                                    } else {
                                        icon = imageLoader.loadImageSync(jsonObject2.getString("facilityicon"));
                                    }
                                    map.put("urlicon", jsonObject2.getString("facilityicon"));

                                }else{
                                    map.put("bookingid", jsonObject2.getString("bookingid"));
                                    map.put("facilityid", jsonObject2.getString("facilityid"));
                                    map.put("bookingstatus", jsonObject2.getString("bookingstatus"));
                                    map.put("bookingremark", jsonObject2.getString("bookingremark"));
                                    map.put("bookingdate", jsonObject2.getString("bookingdate"));
                                    map.put("facilityname", jsonObject2.getString("facilityname"));
                                    map.put("facilitytype", jsonObject2.getString("facilitytype"));
                                    map.put("latesttime", jsonObject2.getString("latesttime"));
                                    map.put("slot", new JSONArray(jsonObject2.getString("slot")));
                                    map.put("slotsummary", jsonObject2.getString("slotsummary"));

                                    if(jsonObject2.getString("facilityicon").equals("null") || jsonObject2.getString("facilityicon").equals("")) {
                                        icon = null;
                                    } else {
                                        icon = imageLoader.loadImageSync(jsonObject2.getString("facilityicon"));
                                    }
                                    map.put("urlicon", jsonObject2.getString("facilityicon"));

                                }
                                // May be null when no icon URL was given. The raw URL is also kept
                                // under "urlicon" for the booking details screen.
                                map.put("bitmapicon", icon);
                            }
                            // Assign the correct fields for other types (invitation/visit)
                            else {
                                // Invite, visitor and visit rows share this field set. The
                                // participant's own "type" is read later as the subtype for INVITE
                                // clicks.
                                map.put("id", jsonObject2.getString("id"));
                                map.put("name", jsonObject2.getString("name"));
                                map.put("time", jsonObject2.getString("time"));
                                map.put("gender", jsonObject2.getString("gender"));
                                map.put("photo", jsonObject2.getString("photo"));
                                map.put("status", jsonObject2.getString("status"));
                                map.put("type", jsonObject2.getString("type"));
                            }

                            // Children keep the server's participant order, which matches the
                            // adapter's child positions.
                            childrenTemp.add(map);
                        }

                        // Put the temporary ArrayList into the map with a correct key
                        pageChildren.put(type, childrenTemp);
                    }
                } catch (JSONException e) {
                    // Groups parsed before the failure stay in the page lists, and eventCount
                    // keeps the full array length set above.
                    e.printStackTrace();
                    Log.d("MyCalendarDetails", "Fail to catch json data. ");
                }

            } else {
                // eventCount stays 0 here, so onPostExecute shows the no-event layout.
                Log.e("MyCalendarDetails", "Couldn't get any data from the url");
            }

            // The return value is ignored by onPostExecute, which reads eventCount instead.
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. Clearing eventsTask and dismissing the
         * dialog happen even when the fragment is no longer attached.
         */
        protected void onPostExecute(final Boolean result) {
            eventsTask = null;
            CommonUtilities.dismissProgressDialog();
            // Appends to the shared lists. onCreateView and the refresh listener clear them first,
            // so each load shows only its own day's data.
            groupList.addAll(pageGroups);
            childrenByType.putAll(pageChildren);

            // Only shows content to user if fragment has been attached to an activity (prevents error)
            if (isAdded()) {
                // Decided by the server's group count, not by the size of the merged lists.
                if(eventCount > 0) {
                    // Set indicator bounds to align to the right
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    // Places the expand indicator near the right edge. For a 1080px-wide screen at
                    // density 3, the bounds are 1080-120=960 to 1080-30=1050.
                    int width = 0;
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    width = displayMetrics.widthPixels;
                    // setIndicatorBoundsRelative exists only from API 18 (JELLY_BEAN_MR2), so
                    // older devices use the absolute variant.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        eventListView.setIndicatorBounds(width - dpToPx(40), width - dpToPx(10));
                    } else {
                        eventListView.setIndicatorBoundsRelative(width - dpToPx(40), width - dpToPx(10));
                    }
                    // Switches the parent layout to the list and hides the empty view and any
                    // other children.
                    showOnlyView(eventListLayout);

                    // A new adapter is built on each successful load over the shared lists,
                    // replacing the previous one.
                    final CustomEventExpandAdapter adapter = new CustomEventExpandAdapter(getActivity(), groupList, childrenByType);
                    eventListView.setAdapter(adapter);
                    eventListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                    // Every group starts expanded, so all participants are visible without
                    // tapping.
                    for (int i = 0; i < groupList.size(); i++) {
                        eventListView.expandGroup(i);
                    }

                    // Returning false lets the list apply its default expand/collapse toggle on
                    // group taps.
                    eventListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                            return false;
                        }
                    });

                    // Resolves the clicked row in two steps: the group position gives the type
                    // from groupList, then the type and child position give the row map from
                    // childrenByType.
                    eventListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                            final String type = groupList.get(groupPosition).get("type");
                            final HashMap<String, Object> map = childrenByType.get(type).get(childPosition);
                            final String subtype = (String) map.get("type");

                            switch (type) {
                                // Both the VISITOR and NEIGHBOUR subtypes open the same profile
                                // fragment class.
                                case "INVITE": {
                                    if (subtype.equals("VISITOR")) {
                                        currentProfileFragment = new ResidentVisitorProfileFragment();
                                    } else if (subtype.equals("NEIGHBOUR")) {
                                        currentProfileFragment = new ResidentVisitorProfileFragment();
                                    }

                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    Bundle extraBundle = new Bundle();
                                    extraBundle.putString("ID", (String) map.get("id"));
                                    extraBundle.putString("caller", "MyCalendarDetails");
                                    extraBundle.putString("FRAGMENT_FROM_ROOT", "MyCalendarDetails");
                                    // Only the INVITE path passes the selected date and day on to
                                    // the profile screen.
                                    extraBundle.putString("selectedDate", selectedDate);
                                    extraBundle.putString("selectedDay", selectedDay);

                                    // Sending extras regardless
                                    currentProfileFragment.setArguments(extraBundle);

                                    FragmentTransaction transaction = fm.beginTransaction();

                                    // Hiding instead of replacing keeps this fragment's view and
                                    // data. Popping the "ResidentVisitorProfileFragment"
                                    // back-stack entry brings this fragment back.
                                    transaction.hide(MyCalendarDetailsFragment.this);
                                    transaction.add(R.id.frame_container, currentProfileFragment);
                                    transaction.addToBackStack(ResidentVisitorProfileFragment.class.getSimpleName());
                                    transaction.commit();

                                    break;
                                }
                                // Visitor rows open the same profile screen as invites, with the
                                // row id but without the date extras.
                                case "VISITORS": {
                                    Fragment visitorProfileFragment = new ResidentVisitorProfileFragment();
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    Bundle extraBundle = new Bundle();
                                    extraBundle.putString("ID", (String) map.get("id"));
                                    extraBundle.putString("caller", "MyCalendarDetails");
                                    extraBundle.putString("FRAGMENT_FROM_ROOT", "MyCalendarDetails");

                                    visitorProfileFragment.setArguments(extraBundle);

                                    FragmentTransaction transaction = fm.beginTransaction();

                                    transaction.hide(MyCalendarDetailsFragment.this);
                                    transaction.add(R.id.frame_container, visitorProfileFragment);
                                    transaction.addToBackStack(ResidentVisitorProfileFragment.class.getSimpleName());
                                    transaction.commit();

                                    break;
                                }
                                // Visit rows open the visit detail screen under the back-stack
                                // name "MyVisitUpcoming".
                                case "MYVISIT": {
                                    Fragment visitDetailFragment = new MyVisitDetail2();
                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    Bundle extraBundle = new Bundle();
                                    extraBundle.putString("ID", (String) map.get("id"));
                                    extraBundle.putString("caller", "MyCalendarDetails");
                                    extraBundle.putString("FRAGMENT_FROM_ROOT", "MyCalendarDetails");
                                    extraBundle.putString("caller", "MyCalendarDetails");

                                    visitDetailFragment.setArguments(extraBundle);

                                    FragmentTransaction transaction = fm.beginTransaction();

                                    transaction.hide(MyCalendarDetailsFragment.this);
                                    transaction.add(R.id.frame_container, visitDetailFragment);
                                    transaction.addToBackStack("MyVisitUpcoming");
                                    transaction.commit();
                                    break;
                                }
                                // The ids are stored as strings and must parse as integers.
                                // Integer.parseInt throws a NumberFormatException otherwise.
                                case "BOOKING": {
                                    int bookingId = Integer.parseInt(map.get("bookingid").toString());
                                    int facilityId = Integer.parseInt(map.get("facilityid").toString());
                                    String bookingStatus = (String) map.get("bookingstatus");
                                    String bookingRemark = (String) map.get("bookingremark");
                                    String bookingDate = (String) map.get("bookingdate");
                                    String facilityName = (String) map.get("facilityname");
                                    String facilityType = (String) map.get("facilitytype");
                                    String facilityIcon = (String) map.get("urlicon");
                                    String latestTime = (String) map.get("latesttime");
                                    JSONArray slotList = (JSONArray) map.get("slot");

                                    Bundle bookingBundle = new Bundle();
                                    bookingBundle.putInt("bookingid", bookingId);
                                    bookingBundle.putInt("facilityid", facilityId);
                                    bookingBundle.putString("bookingstatus", bookingStatus);
                                    bookingBundle.putString("bookingremark", bookingRemark);
                                    bookingBundle.putString("bookingdate", bookingDate);
                                    bookingBundle.putString("facilityname", facilityName);
                                    bookingBundle.putString("facilitytype", facilityType);
                                    bookingBundle.putString("urlicon", facilityIcon);
                                    bookingBundle.putString("latesttime", latestTime);
                                    // The slot array was kept as a JSONArray in the row map; it is
                                    // turned back into a string so it can travel in the Bundle.
                                    bookingBundle.putString("slot", slotList.toString());
                                    // The booking screen receives its origin under "FRAGMENT_FROM"
                                    // rather than "caller".
                                    bookingBundle.putString("FRAGMENT_FROM", "MyCalendarDetails");

                                    Fragment bookingDetailsFragment = new MyBookingDetailsFragment();
                                    bookingDetailsFragment.setArguments(bookingBundle);

                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    FragmentTransaction transaction = fm.beginTransaction();

                                    transaction.hide(MyCalendarDetailsFragment.this);
                                    transaction.add(R.id.frame_container, bookingDetailsFragment);
                                    transaction.addToBackStack("MyCalendarDetailsFragment");
                                    transaction.commit();
                                    break;
                                }
                            }

                            // Every child click is consumed, including rows of a type none of the
                            // cases handle, which do nothing.
                            return true;
                        }
                    });
                } else {
                    // Show no event text
                    showOnlyView(noEventLayout);
                    // Reached when the server returned no groups or the request failed, since both
                    // leave eventCount at 0.
                    noEventText.setText(getResources().getString(R.string.txt_my_calendar_no_activities));
                }
            }
        }

    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating. For
     * example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.
     */
    public int dpToPx(final float op) {
        return (int) (op * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Makes exactly one child of eventParentLayout visible. The view passed in is expected to be
     * one of its children, or every sibling ends up hidden.
     */
    private void showOnlyView(View view) {
        final int childCount = eventParentLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            eventParentLayout.getChildAt(i).setVisibility(View.GONE);
        }

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a GetEvents task for selectedDate only when a network is available and the host is
     * reachable. Otherwise it dismisses any open progress dialog and shows an error message
     * instead. The refresh flag controls the swipe spinner.
     */
    private void loadEvents(boolean refresh) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                if (refresh) refreshLayout.setRefreshing(true);

                eventsTask = new GetEvents(selectedDate);
                CommonUtilities.executeAsyncTask(eventsTask);
            } else {
                // Hide loading dialog first
                CommonUtilities.dismissProgressDialog();
                final String errorMessage =
                        getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
            }
        } else {
            // Hide loading dialog first
            CommonUtilities.dismissProgressDialog();
            final String errorMessage =
                    getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }

        // Runs right after the task is started, not when it finishes; during the load the progress
        // dialog from onPreExecute is what shows.
        if (refresh) refreshLayout.setRefreshing(false);
    }

    /**
     * Relies on onCreate having set selectedDate, selectedDay, formattedDate, facilityEnabled and
     * isPastDate.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_my_calendar_details, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide(); // hide actionbar
        // keep the soft keyboard hidden
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Restores the action bar hidden while creating this view, then pops back to the previous
        // screen.
        navigateBackButton = view.findViewById(R.id.ib_navigate_back);
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show(); // show actionbar
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Set the title text
        titleText = view.findViewById(R.id.tv_title);
        // Combines the reformatted date with the day name passed in the arguments.
        titleText.setText(formattedDate + ", " + selectedDay);

        eventParentLayout = view.findViewById(R.id.ll_event_parent);
        eventListLayout = view.findViewById(R.id.ll_event_list);

        refreshLayout = view.findViewById(R.id.srl_refresh);
        // Clears the shared lists and notifies the current adapter before reloading, so stale rows
        // disappear at once. onPostExecute then fills the lists again. eventListView is assigned
        // later in this method, but before any refresh can fire.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                groupList.clear();
                childrenByType.clear();
                if (eventListView.getExpandableListAdapter() != null) {
                    ((CustomEventExpandAdapter) eventListView.getExpandableListAdapter()).notifyDataSetChanged();
                }
                loadEvents(true);
            }
        });

        // Code for "visit" 2 buttons below
        visitButton1 = view.findViewById(R.id.btn_visit1);
        visitButton2 = view.findViewById(R.id.btn_visit2);
        // One listener serves both visit buttons. They are alternative placements of the same
        // action, shown or hidden together.
        View.OnClickListener visitOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragmentSearchNeighbourhood = new SearchNeighbourhoodFragmentNew();
                Bundle extraBundle = new Bundle();
                extraBundle.putString("FRAGMENT_FROM", "MyCalendarDetails");
                fragmentSearchNeighbourhood.setArguments(extraBundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(MyCalendarDetailsFragment.this);
                transaction.add(R.id.frame_container, fragmentSearchNeighbourhood);
                transaction.addToBackStack("MyCalendarDetails");
                transaction.commit();
            }
        };
        visitButton1.setOnClickListener(visitOnClickListener);
        visitButton2.setOnClickListener(visitOnClickListener);

        inviteButton1 = view.findViewById(R.id.btn_invite1);
        inviteButton2 = view.findViewById(R.id.btn_invite2);
        // The invite screen gets the date in the short display form, upper-cased, plus the
        // "Multiple" invitation type.
        View.OnClickListener inviteOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment multipleInvitationFragment = new MultipleInvitationFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle extraBundle = new Bundle();
                extraBundle.putString("FRAGMENT_FROM", "MyCalendarDetails");
                extraBundle.putString("invitation_type", "Multiple");
                extraBundle.putString("SELECTED_DATE", CommonUtilities.isoDateToDisplayDateShort(selectedDate).toUpperCase());
                multipleInvitationFragment.setArguments(extraBundle);
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.hide(MyCalendarDetailsFragment.this);
                transaction.add(R.id.frame_container, multipleInvitationFragment);
                transaction.addToBackStack("MyCalendarDetails");
                transaction.commit();
            }
        };
        inviteButton1.setOnClickListener(inviteOnClickListener);
        inviteButton2.setOnClickListener(inviteOnClickListener);

        // Code for "book facility" 2 buttons below
        bookButton1 = view.findViewById(R.id.btn_book1);
        bookButton2 = view.findViewById(R.id.btn_book2);
        facilitySpace1 = view.findViewById(R.id.sp_btn_book_facility);
        facilitySpace2 = view.findViewById(R.id.sp_btn_book_facility2);

        // Book buttons are hidden when facilities were disabled in onCreate. Otherwise the static
        // module settings are checked again: an empty set shows the buttons, an enabled FACILITIES
        // module shows them, and a disabled one hides them.
        if (facilityEnabled) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                // check whether the facilities module is enabled
                if (Boolean.valueOf(CommonUtilities.moduleSettings.get(
                        "FACILITIES").isEnabled())) {
                    bookButton1.setVisibility(View.VISIBLE);
                    bookButton2.setVisibility(View.VISIBLE);
                    facilitySpace1.setVisibility(View.VISIBLE);
                    facilitySpace2.setVisibility(View.VISIBLE);

                    // book facility click
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment fragmentBookFacility = new FacilityBookingFragment();
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            Bundle extraBundle = new Bundle();
                            extraBundle.putString("fragment_from", "MyCalendarDetails");
                            // This uses CommonUtilities.formatDate, not this class's formatDate,
                            // and also passes the raw date and day under separate keys.
                            extraBundle.putString("SELECTED_DATE", CommonUtilities.formatDate(selectedDate).toUpperCase());
                            extraBundle.putString("selected_date", selectedDate);
                            extraBundle.putString("selected_day", selectedDay);

                            fragmentBookFacility.setArguments(extraBundle);
                            FragmentTransaction transaction = fm.beginTransaction();
                            transaction.hide(MyCalendarDetailsFragment.this);
                            transaction.add(R.id.frame_container, fragmentBookFacility);
                            transaction.addToBackStack("MyCalendarDetails");
                            transaction.commit();
                        }
                    };
                    bookButton1.setOnClickListener(onClickListener);
                    bookButton2.setOnClickListener(onClickListener);
                } else {
                    bookButton1.setVisibility(View.GONE);
                    bookButton2.setVisibility(View.GONE);
                    facilitySpace1.setVisibility(View.GONE);
                    facilitySpace2.setVisibility(View.GONE);
                }
            } else {
                bookButton1.setVisibility(View.VISIBLE);
                bookButton2.setVisibility(View.VISIBLE);
                facilitySpace1.setVisibility(View.VISIBLE);
                facilitySpace2.setVisibility(View.VISIBLE);

                // book facility click
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragmentBookFacility = new FacilityBookingFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Bundle extraBundle = new Bundle();
                        extraBundle.putString("fragment_from", "MyCalendarDetails");
                        extraBundle.putString("SELECTED_DATE", CommonUtilities.formatDate(selectedDate).toUpperCase());
                        extraBundle.putString("selected_date", selectedDate);
                        extraBundle.putString("selected_day", selectedDay);

                        fragmentBookFacility.setArguments(extraBundle);
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.hide(MyCalendarDetailsFragment.this);
                        transaction.add(R.id.frame_container, fragmentBookFacility);
                        transaction.addToBackStack("MyCalendarDetails");
                        transaction.commit();
                    }
                };
                bookButton1.setOnClickListener(onClickListener);
                bookButton2.setOnClickListener(onClickListener);
            }
        } else {
            bookButton1.setVisibility(View.GONE);
            bookButton2.setVisibility(View.GONE);
            facilitySpace1.setVisibility(View.GONE);
            facilitySpace2.setVisibility(View.GONE);
        }

        eventListView = view.findViewById(R.id.elv_event);
        noEventLayout = view.findViewById(R.id.ll_no_event);
        noEventText = view.findViewById(R.id.tv_no_event);

        // Placed after the facility block so that a past date hides every action button, including
        // book buttons the block above had shown.
        if (isPastDate) {
            visitButton1.setVisibility(View.GONE);
            visitButton2.setVisibility(View.GONE);
            inviteButton1.setVisibility(View.GONE);
            inviteButton2.setVisibility(View.GONE);
            bookButton1.setVisibility(View.GONE);
            bookButton2.setVisibility(View.GONE);
            facilitySpace1.setVisibility(View.GONE);
            facilitySpace2.setVisibility(View.GONE);
        }

        // The lists are instance fields, so data left from an earlier view of this same fragment
        // instance is cleared before the first load.
        groupList.clear();
        childrenByType.clear(); // clear data in case dataset is re-used

        // Passing false keeps the swipe spinner off for the initial load; the progress dialog is
        // shown instead.
        loadEvents(false);


        return view;
    }

    /**
     * The session must be read here, before onCreateView, because loadEvents and the task use the
     * token. The date arguments and the past-date flag are also fixed here.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get user session data to retrieve token
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read; the token, company, user type and condo values
        // come from whatever the session then holds.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.loadMenuAvailability();


        // facilityEnabled turns on only when the module settings contain an enabled FACILITIES
        // entry and the feature settings contain an available facility_availability entry. An
        // empty set at either level leaves it false.
        if (!CommonUtilities.moduleSettings.isEmpty()) {
            // check whether the facilities module is enabled
            boolean isEnableFr = Boolean.valueOf(CommonUtilities.moduleSettings.get(
                    "FACILITIES").isEnabled());
            if (isEnableFr) {
                if (!CommonUtilities.featureSettings.isEmpty()) {
                    boolean mIsEnable = Boolean.valueOf(CommonUtilities.featureSettings.get(
                            "facility_availability").isAvailable());
                    if (mIsEnable) {
                        facilityEnabled = true;
                    }
                }
            }
        }

        // Without arguments, selectedDate stays empty and formattedDate stays null.
        final Bundle args = getArguments();
        if (args != null) {
            caller = args.getString("caller");
            selectedDate = args.getString("selectedDate");
            selectedDay = args.getString("selectedDay");
            // Writes the static flag, so it affects any other instance that loads after this
            // point.
            separateSlot=args.getBoolean("separateSlot");
            formattedDate = formatDate(selectedDate);
        }

        // Today's date is formatted and parsed back so the time of day is dropped. At 15:00 this
        // yields today at 00:00, so selecting today gives before() false and only earlier days
        // count as past.
        SimpleDateFormat formatToSend = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String dateA = formatToSend.format(Calendar.getInstance().getTime());
        Date dateCurrent = null;
        Date dateSelected = null;
        try {
            Log.d("Robin", selectedDate);
            Log.d("Robin", dateA);
            dateCurrent = formatToSend.parse(dateA);
            dateSelected = formatToSend.parse(selectedDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // before() is strict, so a selected date equal to today is not past.
        if(dateSelected.before(dateCurrent)) {
            isPastDate = true;
        } else {
            isPastDate = false;
        }

    }

    /**
     * No reload happens on resume; events load only in onCreateView and on swipe refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
