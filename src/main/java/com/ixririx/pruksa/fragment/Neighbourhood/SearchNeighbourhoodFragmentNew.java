/*
 * Runs a neighbourhood search screen that shows one of two views: search results for a typed query
 * with an optional type and country filter, or by default an expandable list of recent visits and
 * neighbourhoods in the user's current state. At startup, checkLocationPermissions leads to
 * resolveCurrentState, which geocodes the device position into adminArea and then calls
 * fetchRecentVisits. When adminArea is known, that task chains into fetchNearbyNeighbourhoods.
 * Both tasks append groups to the shared groupList and groupChildren, which
 * VisitNeighbourhoodAdapter renders. Pressing Enter in the search box, or arriving with filter
 * arguments, runs FilterNeighbourhoodTask into filterResults and a flat list. Every tapped row
 * goes through the same status, owner and unit rule to open pre-registration or a not-ready
 * screen, and a task that is cancelled offers a retry dialog that repeats the matching fetch.
 */
package com.ixririx.pruksa.fragment.Neighbourhood;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.adapter.CustomNeighbourhoodAdapterNew;
import com.ixririx.pruksa.fragment.IAmVisitor.TabMyVisitsInfoFragmentForVisitor;
import com.ixririx.pruksa.fragment.PreRegistration1FragmentNew;
import com.ixririx.pruksa.utils.AppLocationService;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields that the three AsyncTask subclasses and the click handlers share.
 * onCreate reads the arguments and the session and may start the location flow. onCreateView
 * inflates and wires the views and may start a filtered search. Every screen opened from here is
 * added over this fragment while it is hidden, with a back-stack entry, so this fragment's lists
 * and filter survive until back returns to it.
 */
public class SearchNeighbourhoodFragmentNew extends Fragment {

    /**
     * Created in onCreate and shown by the recent-visits task. The nearby task dismisses it
     * without showing it again when adminArea is set. So when the two requests run back to back,
     * one dialog stays up across both and is closed only after the second finishes.
     */
    ProgressDialog progressDialog;

    /**
     * Holds the retry dialog built by showRetryDialog so that its button listeners can dismiss it.
     * Each call to showRetryDialog replaces it with a new dialog.
     */
    private AlertDialog lostConnectionDialog;
    private SessionManager sessionManager;
    private EditText searchInput;
    private Button addButton;
    private Button inviteButton;
    private Button signupButton;
    private ListView neighbourhoodListView;
    private CustomNeighbourhoodAdapterNew neighbourhoodAdapter;
    /**
     * Holds the warning built by showOwnNeighbourhoodWarning so that its OK listener can dismiss
     * it. Each call replaces it.
     */
    private AlertDialog ownNeighbourhoodDialog;

    private RelativeLayout noResultLayout;
    private RelativeLayout filterResultLayout;
    private LinearLayout visitorLayout;
    private ScrollView noResultScrollView;

    /**
     * Shared holder for the fragment being opened by the back button, openNotReadyResponse and the
     * three row click handlers. The toolbar button listeners declare their own local variable
     * instead.
     */
    Fragment nextFragment = null;
    private TextView titleView;
    private ImageButton backButton;
    private ImageView filterButton;
    private ImageButton closeFilterButton;
    private TextView filterResultView;
    /**
     * Readable form of neighbourhoodType shown in the filter chip. onCreateView sets it only for
     * ALL, HIGHRISE, LANDED and BOTH.
     */
    private String filterLabel;
    /**
     * FRAGMENT_FROM argument read in onCreate. It decides where the back button and the retry
     * dialog's cancel button lead, and whether the action bar is shown or hidden.
     */
    private String fromFragment = "";
    
    /**
     * Written by whichever task's doInBackground ran last and read again in that task's
     * onPostExecute. All three tasks share this field, responseSuccess, responseData and
     * requestParams, so their results go through the same slots.
     */
    private HashMap<String, Object> responseMap;

    private Boolean responseSuccess;

    /**
     * Server action names sent as sAction. filterNeighbourhoods passes searchAction into
     * FilterNeighbourhoodTask, which parses rows only for that action. fetchRecentVisits picks the
     * user or device variant by login state.
     */
    String searchAction = "searchNeighbourhoods";
    String recentDeviceAction = "getRecentVisitNeighbourhoodByDeviceId";
    String recentUserAction = "getRecentVisitNeighbourhoodByUserId";
    String nearbyAction = "getNearbyNeighbourhoods";
    /**
     * Filter chosen on the filter screen and handed back through the arguments. When both are
     * empty there is no filter: onCreate then starts the location flow, and filterNeighbourhoods
     * falls back to the default lists if the search box is also empty.
     */
    private String neighbourhoodType = "";
    private String country = "";
    /**
     * One RequestParams instance shared by every task. put replaces the value stored under a key,
     * and keys set by an earlier request, such as iCompanyUserId, sDeviceId or sState, stay in the
     * instance for the requests that follow.
     */
    private RequestParams requestParams = new RequestParams();

    /**
     * JSON array from the last successful response. The onPostExecute methods read its length
     * after checking responseSuccess.
     */
    private JSONArray responseData;
    /**
     * Scratch values for the row being parsed. Each parsing loop copies them into a new HashMap,
     * so after a loop they hold the last row's values.
     */
    private String companyId;
    private String companyName;
    private String companyArea;
    private String propertyType;
    private String companyStatus;
    private String companyTotalUnit;
    private String hasOwner;
    private String companyLogo;
    /**
     * filterResults backs the flat search list, and recentVisits and nearbyResults are the child
     * lists of the two expandable groups. groupList holds one map per group with its groupTitle,
     * and groupChildren maps that same title to its child list. The last two are cleared only in
     * filterNeighbourhoods' reset branch. fetchRecentVisits and fetchNearbyNeighbourhoods each
     * clear just their own child list before a task appends to it.
     */
    private ArrayList<HashMap<String, Object>> filterResults = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> recentVisits = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> nearbyResults = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> groupList = new ArrayList<>();
    private HashMap<String, ArrayList<HashMap<String, Object>>> groupChildren = new HashMap<>();

    /**
     * Copy of fromFragment taken in onCreateView. It is forwarded as fragment_before to every
     * fragment this screen opens.
     */
    private String fragmentBefore = "";
    private TextView messageView;

    /**
     * Filled from the session details in onCreate when logged in. Each row click compares
     * sessionCompanyId with the tapped row's CompanyId to stop a user visiting their own
     * neighbourhood, and sessionUserId is the id sent for the user-based recent-visits query.
     */
    private String sessionCompanyId = "", sessionUserId = "", sessionUserType = "";
    private Boolean isLoggedIn = false;
    /**
     * Settings.Secure.ANDROID_ID. It is read only when not logged in and is sent as sDeviceId for
     * the device-based recent-visits query.
     */
    private String androidId;

    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Rebuilt from the current groupList and groupChildren each time a recent or nearby result is
     * shown.
     */
    VisitNeighbourhoodAdapter visitAdapter = null;
    private Bitmap highriseIcon = null, landedIcon = null;
    private ExpandableListView visitsListView;
    Boolean defaultFlag = false;
    /**
     * Private preferences file named permissionStatus. checkLocationPermissions writes true under
     * each location permission name once it has asked, and later reads the fine-location flag to
     * tell a first request apart from one the user has already turned down.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Set when the recent-visits step found nothing or failed while a state was known. The nearby
     * task shows the search hint only if this flag is set and it also found no groups. Nothing
     * here sets it back to false, so once true it stays true for this instance.
     */
    private boolean noResultsShown = false;
    private AppLocationService locationService;
    private Geocoder geocoder;
    private List<Address> addresses;
    /**
     * State or province of the geocoded current location, empty until resolveCurrentState sets it.
     * A non-empty value makes the recent-visits task chain into the nearby query and keeps the
     * nearby task from showing the progress dialog again.
     */
    private String adminArea = "";
    private Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * True after the user is sent to this app's settings page to grant location. onActivityResult
     * for request 101 clears it, and onResume reloads the location only while it is still true and
     * fine location is granted.
     */
    private boolean openedSettings = false;

    /**
     * Index 0 is fine location and index 1 is coarse location. checkLocationPermissions needs both
     * to be granted, while onResume and onActivityResult check only index 0.
     */
    String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Shows a two-button timeout dialog that cannot be cancelled by back or outside taps. The
     * label passed in by the cancelled task decides which fetch OK repeats: FILTER, RECENT or
     * NEARBY. Any other label only dismisses the dialog. Cancel dismisses it, shows the action bar
     * when arriving from MyCalendarFragment and hides it otherwise, then runs pending fragment
     * transactions at once.
     */
    private void showRetryDialog(final String action) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams")
        View promptView = inflater.inflate(R.layout.dialog_common_two_button, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button btnNegative = (Button) promptView.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) promptView.findViewById(R.id.btn_positive);
        TextView msgView = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) promptView.findViewById(R.id.img_icon);

        // The rounded backgrounds are applied only from Lollipop (API 21) on. Older versions keep
        // the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // The resource lookups are wrapped so that a failure is logged and the dialog still
        // appears with the text from its layout. getResources throws when the fragment is no
        // longer attached to an activity.
        try {
            btnNegative.setText(getResources().getString(R.string.txt_action_cancel));
            btnPositive.setText(getResources().getString(R.string.txt_action_ok));
            msgView.setText(getResources().getString(R.string.txt_request_time_out));
            imgIcon.setImageResource(R.drawable.ineighbourlogo);
        } catch (Exception e) {
            Log.e("SearchNeighbourhoodFragmentNew", "" + e.getMessage());
        }

        lostConnectionDialog = alertDialogBuilder.create();
        // A transparent window background lets the layout's own rounded background act as the
        // visible shape of the dialog.
        lostConnectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lostConnectionDialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lostConnectionDialog.dismiss();
                if (action.equals("FILTER")) {
                    filterNeighbourhoods();

                } else if (action.equals("RECENT")) {
                    fetchRecentVisits();

                } else if (action.equals("NEARBY")) {
                    fetchNearbyNeighbourhoods();
                }
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lostConnectionDialog.dismiss();
                if (fromFragment.equalsIgnoreCase("MyCalendarFragment")) {
                    //SET ACTION BAR
                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    activity.getSupportActionBar().show();
                } else {
                    //SET ACTION BAR
                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    activity.getSupportActionBar().hide();
                }
                getActivity().getSupportFragmentManager().executePendingTransactions();
            }
        });
    }

    /**
     * Pops the whole back stack by taking the bottom entry and popping inclusively down to it.
     * With three entries A, B and C, all three are popped. With no entries nothing happens.
     */
    private void popFragmentBackStack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Single entry point that the permission, settings and resume callbacks use to redo the
     * location lookup and, through it, the default lists.
     */
    private void reloadLocation() {
        resolveCurrentState();
    }

    /**
     * Blocks a visit to the user's own neighbourhood with a one-button notice. It is shown when
     * the tapped row's CompanyId matches the session company, ignoring case.
     */
    private void showOwnNeighbourhoodWarning() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams")
        View promptView = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);
        Button btnOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView msgView = (TextView) promptView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) promptView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        imgIcon.setImageResource(R.drawable.icon_alert);
        msgView.setText(getResources().getString(R.string.txt_disable_visit_own_neighbourhood));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ownNeighbourhoodDialog.dismiss();
            }
        });

        ownNeighbourhoodDialog = alertDialogBuilder.create();
        ownNeighbourhoodDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ownNeighbourhoodDialog.show();
    }

    /**
     * Covers the return from app settings when the user granted location there. openedSettings is
     * set only by the APP SETTINGS button and is cleared by onActivityResult for request 101, so
     * this reload runs only while that flag is still set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (openedSettings && ContextCompat.checkSelfPermission(getActivity(), locationPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            reloadLocation();
        }
    }

    /**
     * Hides the real action bar in favour of the header inside the layout, looks up the views and
     * wires the toolbar, keyboard and navigation listeners. It finishes by either showing the
     * filter chip and running the filtered search, or clearing a partial filter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_neighbourhood_new, container, false);

        //SET ACTION BAR
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().hide();
        View headerView = rootView.findViewById(R.id.ll_fake_action_bar);
        headerView.setVisibility(View.VISIBLE);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        titleView.setText(getResources().getString(R.string.txt_pre_registration));
        backButton = (ImageButton) rootView.findViewById(R.id.ib_navigate_back);
        // The back button has three routes. Arriving from the calendar goes back normally.
        // Arriving from any of the four visitor visit screens rebuilds the visits tab screen. Any
        // other origin hides the action bar and goes back.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromFragment.equalsIgnoreCase("MyCalendarFragment")) {
                    // coming back to the calendar: the host's back sets the action bar
                    getActivity().onBackPressed();

                } else if (fromFragment.equalsIgnoreCase("MyVisitUpcomingForVisitorFragment") || fromFragment.equalsIgnoreCase("MyVisitCheckedInFragment") || fromFragment.equalsIgnoreCase("MyVisitHistoryForVisitorFragment") || fromFragment.equalsIgnoreCase("TabMyVisitsInfoFragmentForVisitor")) {
                    // Clears the whole back stack first, then puts a fresh
                    // TabMyVisitsInfoFragmentForVisitor in the container with one back-stack
                    // entry. Pressing back from there does not return to the earlier screens.
                    nextFragment = new TabMyVisitsInfoFragmentForVisitor();
                    popFragmentBackStack();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, nextFragment);
                    transaction.addToBackStack("SearchNeighbourhoodFragmentNew");
                    transaction.commit();

                } else {
                    //SET ACTION BAR
                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    activity.getSupportActionBar().hide();
                    getActivity().onBackPressed();
                }
                // Applies the queued back-stack change now, before the listener returns, instead
                // of on the next main-thread pass.
                getActivity().getSupportFragmentManager().executePendingTransactions();
            }
        });

        filterButton = (ImageButton) rootView.findViewById(R.id.toolbar_icon);

        // Taken after onCreate has read the arguments, so it holds the FRAGMENT_FROM value, or an
        // empty string when there were no arguments.
        fragmentBefore = fromFragment;

        // keep the keyboard hidden when the screen opens
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchInput = (EditText) rootView.findViewById(R.id.edt_input_search);
        addButton = (Button) rootView.findViewById(R.id.btn_add_neighbourhood);
        inviteButton = (Button) rootView.findViewById(R.id.btn_invite);
        signupButton = (Button) rootView.findViewById(R.id.btn_signup);
        filterResultLayout = (RelativeLayout) rootView.findViewById(R.id.rl_filter_result);
        filterResultView = (TextView) rootView.findViewById(R.id.txt_filter_result);
        closeFilterButton = (ImageButton) rootView.findViewById(R.id.img_close_filter);
        noResultLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_result);
        neighbourhoodListView = (ListView) rootView.findViewById(R.id.lv_neighbourhood);
        visitorLayout = (LinearLayout) rootView.findViewById(R.id.ll_visitor);
        noResultScrollView = (ScrollView) rootView.findViewById(R.id.sv_no_result);
        visitsListView = (ExpandableListView) rootView.findViewById(R.id.lv_visits);

        filterResultLayout.setVisibility(View.GONE);
        noResultLayout.setVisibility(View.GONE);
        noResultScrollView.setVisibility(View.GONE);
        messageView = (TextView) rootView.findViewById(R.id.tv_msg);

        // Closes the soft keyboard whenever the search box loses focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // A touch on the visitor area closes the keyboard if that area holds focus. Returning
        // false lets the touch still reach the children and scrolling.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Acts only on the ACTION_DOWN of Enter. It runs filterNeighbourhoods, which searches, or
        // resets when the text and filter are empty, then closes the keyboard and consumes the
        // key. Every other key, and the ACTION_UP of Enter, returns false so the EditText handles
        // it normally.
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Perform action on key press
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            filterNeighbourhoods();
                            //CLOSE KEYBOARD
                            hideKeyboard(v);
                            return true;
                    }
                    return true;
                }
                return false;
            }
        });

        // Opens the filter screen over this one. This fragment is hidden rather than replaced, so
        // its text, lists and filter remain while the filter screen is on the back stack.
        filterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment nextFragment = null;
                nextFragment = new SearchNeighbourhoodFilterFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // fragment_before lets the filter screen pass the original origin on to the search
                // screen it comes back to. The current type and country are added so it can start
                // from the active filter.
                Bundle bundle = new Bundle();
                bundle.putString("fragment_before", fragmentBefore);

                if ((neighbourhoodType != "" && neighbourhoodType != null) || (country != "" && country != null)) {
                    bundle.putString("neighbourhood_type", neighbourhoodType);
                    bundle.putString("country", country);
                }

                nextFragment.setArguments(bundle);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(SearchNeighbourhoodFragmentNew.this);
                transaction.add(R.id.frame_container, nextFragment);
                transaction.addToBackStack("SearchNeighbourhoodFragment");
                transaction.commit();
            }
        });

        // Each of the three action buttons carries the typed text as input_search together with
        // the origin tags. Each adds its screen over this hidden one with a back-stack entry, so
        // back returns here with the state intact.
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment nextFragment = null;
                nextFragment = new VisitorAddNeighbourhoodFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                bundle.putString("input_search", searchInput.getText().toString());
                bundle.putString("fragment_before", fragmentBefore);
                nextFragment.setArguments(bundle);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(SearchNeighbourhoodFragmentNew.this);
                transaction.add(R.id.frame_container, nextFragment);
                transaction.addToBackStack("SearchNeighbourhoodFragmentNew");
                transaction.commit();
            }
        });

        // Same pattern as the add button, opening the invite screen with the typed text and origin
        // tags.
        inviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment nextFragment = null;
                nextFragment = new VisitorInviteNeighbourhoodFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                bundle.putString("input_search", searchInput.getText().toString());
                bundle.putString("fragment_before", fragmentBefore);
                nextFragment.setArguments(bundle);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(SearchNeighbourhoodFragmentNew.this);
                transaction.add(R.id.frame_container, nextFragment);
                transaction.addToBackStack("SearchNeighbourhoodFragmentNew");
                transaction.commit();
            }
        });

        // Same pattern as the add button, opening the sign-up-as-admin screen with the typed text
        // and origin tags.
        signupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment nextFragment = null;
                nextFragment = new VisitorSignUpAsMasterAdminFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                bundle.putString("input_search", searchInput.getText().toString());
                bundle.putString("fragment_before", fragmentBefore);
                nextFragment.setArguments(bundle);

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.hide(SearchNeighbourhoodFragmentNew.this);
                transaction.add(R.id.frame_container, nextFragment);
                transaction.addToBackStack("SearchNeighbourhoodFragmentNew");
                transaction.commit();
            }
        });

        // A filter takes effect only when both type and country are non-empty. In that case the
        // chip is shown and the search runs at once. Otherwise both are reset to empty. For
        // example, type HIGHRISE with an empty country is cleared, and because onCreate skipped
        // the location flow for it, no list is loaded until the user searches.
        if ((!neighbourhoodType.equalsIgnoreCase("") && neighbourhoodType != null) && (!country.equalsIgnoreCase("") && country != null)) {
            filterResultLayout.setVisibility(View.VISIBLE);

            // Maps the type to chip text, and the chip then reads "<label>; <country>". ALL gives
            // landed and high-rise text joined by an ampersand, and BOTH uses its own combined
            // string. Any other type leaves filterLabel unset.
            if (neighbourhoodType.equals("ALL")) {
                filterLabel = getResources().getString(R.string.txt_landed) + " & " + getResources().getString(R.string.txt_high_rise);
            } else if (neighbourhoodType.equals("HIGHRISE")) {
                filterLabel = getResources().getString(R.string.txt_high_rise);
            } else if (neighbourhoodType.equals("LANDED")) {
                filterLabel = getResources().getString(R.string.txt_landed);
            } else if (neighbourhoodType.equals("BOTH")) {
                filterLabel = getResources().getString(R.string.txt_highrise_and_landed);
            }

            filterResultView.setText(filterLabel + "; " + country);
            // Closing the chip clears the filter before searching again. If the search box is
            // empty, filterNeighbourhoods then takes its reset branch and reloads the default
            // recent and nearby lists.
            closeFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterResultLayout.setVisibility(View.GONE);
                    neighbourhoodType = "";
                    country = "";
                    filterNeighbourhoods();
                }
            });
            filterNeighbourhoods();
        } else {
            neighbourhoodType = "";
            country = "";
        }

        return rootView;
    }

    /**
     * Handles the return from the two settings screens this fragment opens. Request 101 is the app
     * details page opened for the location permission, and request 102 is the system location
     * settings opened by the GPS dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Clears openedSettings here so that onResume does not reload a second time. It reloads if
        // fine location is now granted, and otherwise falls back to the recent visits without
        // location.
        if (requestCode == 101) {
            openedSettings = false;
            if (ContextCompat.checkSelfPermission(getActivity(), locationPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                reloadLocation();

            } else {
                fetchRecentVisits();
            }
        } else if (requestCode == 102) {
            // Reloads 1000 ms later on the main thread, whatever the result code is.
            // resolveCurrentState then checks the location source again and shows the GPS dialog
            // once more if it is still unavailable.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadLocation();
                }
            }, 1000);
        }
    }

    /**
     * Handles request 100, which is sent from checkLocationPermissions and from this method's own
     * retry dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // The result is true only if the array is non-empty and every entry is granted. For
            // example, [GRANTED, GRANTED] gives true, [GRANTED, DENIED] stops at the second entry
            // with false, and an empty array, which Android delivers when the request is
            // interrupted, leaves false.
            boolean isAllPermissionGranted = false;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isAllPermissionGranted = false;
                    break;
                }
                isAllPermissionGranted = true;
            }

            if (isAllPermissionGranted) {
                reloadLocation();

            } else {

                // If Android still allows an explanation, the user is asked again. ALLOW requests
                // fine location alone with the same code, so this method runs again. DENY falls
                // back to the recent visits without location.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView tv = new TextView(getActivity());
                    tv.setText(getResources().getString(R.string.txt_allow_ineighbour_access_location));
                    tv.setTextColor(getResources().getColor(R.color.common_text_color));
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setTextSize(18);
                    tv.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(tv);
                    builder.setMessage("This lets you use your location inside of i-Neighbour");
                    builder.setPositiveButton("ALLOW", new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                                }
                            });
                    builder.setNegativeButton("DENY", new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                                    fetchRecentVisits();
                                }
                            });
                    builder.show();

                } else {
                    // When no explanation may be shown, the denial is final for now. The user gets
                    // a short toast and the screen loads recent visits only.
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    fetchRecentVisits();
                }
            }
        }
    }

    /**
     * Opens the not-ready screen for a tapped neighbourhood. The row click handlers pass "buzz"
     * when the neighbourhood has an owner and "invite" when it has none, along with the row's id,
     * name and property type. The screen is added over this hidden fragment with a back-stack
     * entry.
     */
    public void openNotReadyResponse(String response, String visitCompanyId, String visitCompanyName, String visitPropertyType){
        nextFragment = new NeighbourhoodNotReadyResponseFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
        bundle.putString("RESPONSE", response);
        bundle.putString("VISIT_COMPANY_ID", visitCompanyId);
        bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
        bundle.putString("VISIT_COMPANY_PROPERTY_TYPE", visitPropertyType);
        bundle.putString("fragment_before", fragmentBefore);
        nextFragment.setArguments(bundle);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.add(R.id.frame_container, nextFragment);
        transaction.hide(SearchNeighbourhoodFragmentNew.this);
        transaction.addToBackStack("SearchNeighbourhoodFragmentNew");

        transaction.commit();
    }

    /**
     * Uses the given view's window token to close the soft keyboard. The view must be attached for
     * the token to be valid.
     */
    public void hideKeyboard(View v) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                v.getWindowToken(), 0);
    }

    /**
     * Prepares the progress dialog and the preferences, reads login state and arguments, and
     * decides whether to start the location flow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity());
        // When logged in, the user, company and type come from the session. The user id drives the
        // recent-visits query, and the company id blocks self-visits.
        if (sessionManager.isLoggedIn()) {
            isLoggedIn = true;
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            sessionCompanyId = user.get("companyid");
            sessionUserId = user.get("userid");
            sessionUserType = user.get("usertype");

        } else {
            // A logged-out visitor is identified by the device's ANDROID_ID in the recent-visits
            // query instead.
            androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("SearchNeighbourhoodFragmentNew", "android id: " + androidId);
        }

        highriseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icn_neighbourhood_highrise);
        landedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icn_neighbourhood_landed);

        // The arguments can carry the origin screen and, when coming back from the filter screen,
        // the chosen type and country. Each of the latter is copied only if its key exists, so a
        // missing key keeps the empty default.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");

            if (bundle.containsKey("neighbourhood_type")) {
                neighbourhoodType = bundle.getString("neighbourhood_type");
            }
            if (bundle.containsKey("country")) {
                country = bundle.getString("country");
            }

            Log.d("SearchNeighbourhoodFragmentNew", "bundle: " + bundle);
        }

        // Without a filter, the screen starts the permission and location flow, which ends in the
        // default recent and nearby lists. With a filter, onCreateView runs the search instead.
        if (neighbourhoodType.equalsIgnoreCase("") && country.equalsIgnoreCase("")) {
            checkLocationPermissions();
        }
    }

    /**
     * Two-level adapter over the shared lists. Groups are maps holding a groupTitle, and each
     * group's children are found in childrenMap under that title, so every title in groups needs
     * an entry there for getChildrenCount and getChild to work. It keeps references to the lists
     * it is given, so later changes to them show on the next refresh.
     */
    public class VisitNeighbourhoodAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater = null;
        private ArrayList<HashMap<String, Object>> groups;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childrenMap;
        private Activity activity;
        private HashMap<String, ProgressBar> progressBars = new HashMap<>();
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private final int emptyState[] = new int[]{};
        private final int expandedState[] = new int[]{android.R.attr.state_expanded};
        private final int indicatorStates[][] = new int[][]{emptyState, expandedState};
        /**
         * Row views cached by a "group-child" key and reused only for that same position, in place
         * of the recycled view the list hands in.
         */
        HashMap<String, View> childViews = new HashMap<>();

        public VisitNeighbourhoodAdapter(Activity act, ArrayList<HashMap<String, Object>> listDataHeader,
                                         HashMap<String, ArrayList<HashMap<String, Object>>> listChildData) {

            this.groups = listDataHeader;
            this.childrenMap = listChildData;
            activity = act;

            if (activity != null) {
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d("SearchNeighbourhoodFragmentNew", "parentlist: " + groups + " childlist: " + childrenMap);
        }

        /**
         * HIGHRISE maps to the high-rise icon. LANDED and any other value map to the landed icon.
         */
        private int getPropertyIcon(String type) {
            int icon;
            if (type.equals("HIGHRISE")) {
                icon = R.drawable.icn_neighbourhood_highrise;
            } else if (type.equals("LANDED")) {
                icon = R.drawable.icn_neighbourhood_landed;
            } else {
                icon = R.drawable.icn_neighbourhood_landed;
            }
            return icon;
        }

        //CHILDREN
        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            // Resolves the group's title first, then the child list stored under that title. For
            // example, if group 1 carries the nearby title, child 2 is nearbyResults.get(2).
            String groupTitle = (String) getGroup(groupPosition).get("groupTitle");
            return childrenMap.get(groupTitle).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        //TIER 2
        private class ViewHolderTier2 {
            /**
             * Holds the views of one neighbourhood row so they are not looked up again when the
             * cached view is reused.
             */
            private ImageView photoView, statusView;
            private TextView nameView;
            private ProgressBar photoProgress;
            private ImageLoader imageLoader = ImageLoader.getInstance();
        }

        /**
         * Builds one neighbourhood row. key pairs the group and child indexes, so group 0, child 3
         * gives "0-3". The same key indexes childViews and progressBars and is set as the photo
         * view's tag.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            final String key = groupPosition + "-" + childPosition;

            final HashMap<String, Object> child = getChild(groupPosition, childPosition);
            final String companyName = (String) child.get("CompanyName");
            final String propertyType = (String) child.get("PropertyType");
            final String companyStatus = (String) child.get("CompanyStatus");
            final String hasOwner = (String) child.get("hasOwner");
            final String companyLogo = (String) child.get("CompanyLogo");
            String companyTotalUnit = (String) child.get("CompanyTotalUnit");

            String parentTitle = (String) getGroup(groupPosition).get("groupTitle");

            final ViewHolderTier2 holder2;
            // The recycled view passed in by the list is replaced by the cached view for this
            // exact key. A new row is inflated the first time each position is drawn.
            convertView = childViews.get(key);

            try {

                if (convertView == null) {
                    holder2 = new ViewHolderTier2();
                    convertView = inflater.inflate(R.layout.list_single_neighbourhood_item, null);
                    holder2.photoView = (ImageView) convertView.findViewById(R.id.img_photo);
                    holder2.photoProgress = (ProgressBar) convertView.findViewById(R.id.pb_photo);
                    holder2.nameView = (TextView) convertView.findViewById(R.id.tv_neighbourhood_name);
                    holder2.statusView = (ImageView) convertView.findViewById(R.id.iv_status);
                    convertView.setTag(holder2);
                    childViews.put(key, convertView);

                } else {
                    holder2 = (ViewHolderTier2) convertView.getTag();
                }

                holder2.photoView.setTag(key);
                progressBars.put(key, holder2.photoProgress);
                holder2.statusView.setVisibility(View.GONE);
                holder2.nameView.setText(companyName);

                // While a remote logo loads, the image loader shows the icon for the row's
                // property type.
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(getPropertyIcon((String) child.get("PropertyType")));

                DisplayImageOptions options = builder.build();
                // The logo is fetched only when CompanyLogo is non-null, non-empty and contains
                // ".jpg". Any other value shows the local icon for the type: high-rise for
                // HIGHRISE, landed for everything else.
                if (companyLogo != null) {
                    if (!companyLogo.isEmpty() && companyLogo.contains(".jpg")) {
                        holder2.photoView.setVisibility(View.GONE);
                        holder2.photoProgress.setVisibility(View.VISIBLE);
                        holder2.imageLoader.displayImage(companyLogo, holder2.photoView, options);
                        holder2.photoProgress.setVisibility(View.GONE);
                        holder2.photoView.setVisibility(View.VISIBLE);

                    } else {
                        holder2.photoProgress.setVisibility(View.GONE);
                        if (propertyType.equals("HIGHRISE")) {
                            holder2.photoView.setImageResource(R.drawable.icn_neighbourhood_highrise);

                        } else if (propertyType.equals("LANDED")) {
                            holder2.photoView.setImageResource(R.drawable.icn_neighbourhood_landed);

                        } else {
                            holder2.photoView.setImageResource(R.drawable.icn_neighbourhood_landed);
                        }
                        holder2.photoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder2.photoProgress.setVisibility(View.GONE);
                    if (propertyType.equals("HIGHRISE")) {
                        holder2.photoView.setImageResource(R.drawable.icn_neighbourhood_highrise);

                    } else if (propertyType.equals("LANDED")) {
                        holder2.photoView.setImageResource(R.drawable.icn_neighbourhood_landed);

                    } else {
                        holder2.photoView.setImageResource(R.drawable.icn_neighbourhood_landed);
                    }
                    holder2.photoView.setVisibility(View.VISIBLE);
                }

                // org.json's getString turns a JSON null into the text "null", and that text is
                // read here as 0 units. Any other text is parsed as an int. If parsing fails, the
                // exception reaches the catch below, which leaves the badge hidden as it was set
                // earlier.
                int intTotalUnit;
                String strTotalUnit = (String) child.get("CompanyTotalUnit");
                if (strTotalUnit.equals("null")) {
                    intTotalUnit = 0;
                } else {
                    intTotalUnit = Integer.parseInt((String) child.get("CompanyTotalUnit"));
                }

                // The badge shows only when all three hold: status A, owner flag Y (case ignored)
                // and at least one unit. For example, A, Y, 12 units shows it, while A, Y, "null"
                // units hides it.
                if (companyStatus.equalsIgnoreCase("A") && hasOwner.equalsIgnoreCase("Y") && intTotalUnit > 0) {
                    holder2.statusView.setImageResource(R.drawable.ineighbourlogo);
                    holder2.statusView.setVisibility(View.VISIBLE);

                } else {
                    holder2.statusView.setImageResource(0);
                    holder2.statusView.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        //TIER 1
        private class ViewHolderTier1 {
            private LinearLayout groupLayout;
            private TextView titleView;
        }

        //PARENT
        @Override
        public int getChildrenCount(int groupPosition) {
            // The count comes from the child list stored under the group's title in childrenMap.
            String groupTitle = (String) getGroup(groupPosition).get("groupTitle");
            return childrenMap.get(groupTitle).size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Builds a group header from its groupTitle, reusing the holder when the list passes back
         * a recycled header view.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            final HashMap<String, Object> group = getGroup(groupPosition);
            final int childCount = getChildrenCount(groupPosition);

            final ViewHolderTier1 holder1;

            try {

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_neighbourhood_parent, null);
                    holder1 = new ViewHolderTier1();
                    holder1.groupLayout = (LinearLayout) convertView.findViewById(R.id.ll_group);
                    holder1.titleView = (TextView) convertView.findViewById(R.id.tv_parent_title);
                    convertView.setTag(holder1);

                } else {
                    holder1 = (ViewHolderTier1) convertView.getTag();
                }

                TextView title = holder1.titleView;
                if (isExpanded) {
                    title.setTextColor(Color.parseColor("#757575"));

                } else {
                    title.setTextColor(Color.parseColor("#757575"));
                }

                holder1.titleView.setText((String) group.get("groupTitle"));

            } catch (Exception e) {
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    /**
     * Runs the searchNeighbourhoods request with the query text, type and country. Rows are parsed
     * on the background thread into the task's own page list and are added to filterResults only
     * in onPostExecute, on the main thread.
     */
    private class FilterNeighbourhoodTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String searchString;
        /**
         * Not final, because doInBackground rewrites ALL before sending the request.
         */
        private String propertyType;
        private final String country;
        /**
         * Reference to this task, handed to CommonUtilities.startRequestTimeout in onPreExecute.
         */
        private FilterNeighbourhoodTask selfTask;
        private final ArrayList<HashMap<String, Object>> page = new ArrayList<>();

        FilterNeighbourhoodTask(String action, String searchString, String propertyType, String country) {
            this.action = action;
            this.searchString = searchString;
            this.propertyType = propertyType;
            this.country = country;
            this.selfTask = this;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // ALL is sent as an empty sPropertyType. HIGHRISE, LANDED, BOTH and an empty type are
            // sent as they are.
            if (propertyType.equals("ALL")) {
                propertyType = "";
            }

            requestParams.put("sAction", action);
            requestParams.put("sSearchString", searchString);
            requestParams.put("sPropertyType", propertyType);
            requestParams.put("sCountry", country);

            // A blocking request on the background thread. The reply map must contain a success
            // entry, whose text is parsed with Boolean.parseBoolean, so anything other than "true"
            // (case ignored) counts as failure.
            responseMap = webService.sendRequest(requestParams);

            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (responseSuccess) {
                try {
                    //PARSE JSON
                    if (action == searchAction) {
                        responseData = new JSONArray(responseMap.get("data").toString());

                        for (int i = 0; i < responseData.length(); i++) {
                            JSONObject oneSubObject = responseData.getJSONObject(i);
                            //INPUT ALL JSON DATA INTO ARRAYLIST
                            companyId = oneSubObject.getString("CompanyId");
                            companyName = oneSubObject.getString("CompanyName");
                            // The task's own propertyType field shadows the fragment's field, so
                            // the outer scratch field is named explicitly. The task's field still
                            // holds the type that was sent.
                            SearchNeighbourhoodFragmentNew.this.propertyType = oneSubObject.getString("PropertyType");
                            companyStatus = oneSubObject.getString("CompanyStatus");
                            companyTotalUnit = oneSubObject.getString("CompanyTotalUnit");
                            hasOwner = oneSubObject.getString("hasOwner");
                            companyLogo = oneSubObject.getString("CompanyLogo");
                            HashMap<String, Object> hashmap = new HashMap<>();
                            hashmap.put("CompanyId", companyId);
                            hashmap.put("CompanyName", companyName);
                            hashmap.put("PropertyType", SearchNeighbourhoodFragmentNew.this.propertyType);
                            hashmap.put("CompanyStatus", companyStatus);
                            hashmap.put("CompanyTotalUnit", companyTotalUnit);
                            hashmap.put("hasOwner", hasOwner);
                            hashmap.put("CompanyLogo", companyLogo);
                            page.add(hashmap);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SearchNeighbourhoodFragmentNew", "Fail to catch json data. ");
                }
            } else {
                Log.e("SearchNeighbourhoodFragmentNew", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void Result) {
            super.onPostExecute(Result);

            // The progress and timeout state is cleared and the message view hidden before isAdded
            // is checked. A reply that arrives after the fragment is detached therefore still ends
            // the loading state, but builds no list.
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.taskFinished = true;
            CommonUtilities.cancelRequestTimeout();
            messageView.setVisibility(View.GONE);
            // filterResults was cleared in filterNeighbourhoods before this task started, so after
            // this line it holds only this search's rows.
            filterResults.addAll(page);

            if (isAdded()) {
                if (responseSuccess) {
                    Log.d("Sam", String.valueOf(responseData.length()));

                    //INITIALIZE CUSTOM ADAPTER
                    neighbourhoodListView.setVisibility(View.VISIBLE);
                    try {
                        // A new adapter over the same filterResults list is built for each search.
                        neighbourhoodAdapter = new CustomNeighbourhoodAdapterNew(getActivity(), filterResults, R.layout.list_single_neighbourhood_item, new String[]{}, new int[]{});
                        neighbourhoodAdapter.notifyDataSetChanged();
                        neighbourhoodListView.setAdapter(neighbourhoodAdapter);
                        neighbourhoodListView.setTextFilterEnabled(true);

                        // Starting to scroll the results closes the keyboard.
                        neighbourhoodListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                hideKeyboard(view);
                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                            }
                        });

                        // Routing rule for a tapped row. The user's own company shows a warning.
                        // Otherwise: status A with owner Y and more than 0 units opens
                        // PreRegistration1FragmentNew; status A with owner Y and 0 or "null" units
                        // gives the buzz screen; status N or P with owner Y gives buzz; owner N
                        // with status A, N or P gives invite. Any other status or owner value does
                        // nothing. For example, status P with owner N opens the invite screen.
                        neighbourhoodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                final HashMap<String, Object> item = (HashMap<String, Object>) neighbourhoodAdapter.getItem(position);
                                final String companyId = (String) item.get("CompanyId");
                                final String companyName = (String) item.get("CompanyName");
                                final String propertyType = (String) item.get("PropertyType");
                                final String hasOwner = (String) item.get("hasOwner");

                                int intTotalUnit;
                                String strTotalUnit = item.get("CompanyTotalUnit").toString();
                                if (strTotalUnit.equals("null")) {
                                    intTotalUnit = 0;
                                } else {
                                    intTotalUnit = Integer.parseInt(item.get("CompanyTotalUnit").toString());
                                }

                                final String companyStatus = (String) item.get("CompanyStatus");

                                if (sessionCompanyId.equalsIgnoreCase(companyId)) {
                                    showOwnNeighbourhoodWarning();

                                } else {
                                    switch (companyStatus) {
                                        case "A":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                if (intTotalUnit > 0) {
                                                    nextFragment = new PreRegistration1FragmentNew();
                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                                                    bundle.putString("companyId", companyId);
                                                    bundle.putString("propertyType", propertyType);
                                                    bundle.putString("fragment_before", fragmentBefore);
                                                    nextFragment.setArguments(bundle);

                                                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                                                    transaction.add(R.id.frame_container, nextFragment);
                                                    transaction.hide(SearchNeighbourhoodFragmentNew.this);
                                                    transaction.addToBackStack("SearchNeighbourhoodFragmentNew");

                                                    transaction.commit();

                                                } else {
                                                    openNotReadyResponse("buzz", companyId, companyName, propertyType);
                                                }

                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                openNotReadyResponse("invite", companyId, companyName, propertyType);
                                            }
                                            break;

                                        case "N":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                openNotReadyResponse("buzz", companyId, companyName, propertyType);

                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                openNotReadyResponse("invite", companyId, companyName, propertyType);
                                            }
                                            break;

                                        case "P":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                openNotReadyResponse("buzz", companyId, companyName, propertyType);

                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                openNotReadyResponse("invite", companyId, companyName, propertyType);
                                            }
                                            break;

                                        default:
                                    }
                                }
                            }
                        });

                    } catch (Exception e) {
                        Log.e("SearchNeighbourhoodFragmentNew", "Error :" + e.getMessage());
                    }

                } else {
                    // A failed search shows the no-result area, which holds the add, invite and
                    // sign-up buttons.
                    noResultLayout.setVisibility(View.VISIBLE);
                    noResultScrollView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the shared progress dialog from CommonUtilities, hides the no-result area and
            // the default lists, and starts the request timeout for this task.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            noResultLayout.setVisibility(View.GONE);
            noResultScrollView.setVisibility(View.GONE);
            visitsListView.setVisibility(View.GONE);
            CommonUtilities.startRequestTimeout(selfTask);
        }

        @Override
        protected void onCancelled() {
            CommonUtilities.dismissProgressDialog();
            showRetryDialog("FILTER");
        }
    }

    /**
     * Loads recent visits, using the user id when logged in and the device id otherwise. It adds
     * them to the shared groups as the first group and either finishes the screen or hands over to
     * the nearby query.
     */
    private class GetRecentVisitsTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String deviceId;
        private final Boolean isUserQuery;
        private final String userId;
        private GetRecentVisitsTask selfTask;

        GetRecentVisitsTask(String action, Boolean isUserQuery, String deviceId, String userId) {
            this.action = action;
            this.deviceId = deviceId;
            this.userId = userId;
            this.isUserQuery = isUserQuery;
            this.selfTask = this;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Only the id key for this query type is set in the shared params.
            requestParams.put("sAction", action);
            if(isUserQuery){
                requestParams.put("iCompanyUserId", userId);
            } else{
                requestParams.put("sDeviceId", deviceId);
            }

            responseMap = webService.sendRequest(requestParams);

            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (responseSuccess) {
                try {
                    //PARSE JSON
                    responseData = new JSONArray(responseMap.get("data").toString());

                    //ONLY DISPLAY UP TO 5 ITEMS
                    int maxSize = 5;
                    // At most five rows are kept. For example, 8 rows give 5, 3 rows give 3 and 0
                    // rows give none.
                    if(responseData.length() <= maxSize) {
                        maxSize = responseData.length();
                    }

                    for (int i = 0; i < maxSize; i++) {
                        JSONObject oneSubObject = responseData.getJSONObject(i);
                        //INPUT ALL JSON DATA INTO ARRAYLIST
                        companyId = oneSubObject.getString("CompanyId");
                        companyName = oneSubObject.getString("CompanyName");
                        companyArea = oneSubObject.getString("CompanyArea");
                        propertyType = oneSubObject.getString("PropertyType");
                        companyStatus = oneSubObject.getString("CompanyStatus");
                        companyTotalUnit = oneSubObject.getString("CompanyTotalUnit");
                        hasOwner = oneSubObject.getString("hasOwner");
                        companyLogo = oneSubObject.getString("CompanyLogo");
                        HashMap<String, Object> hashmap = new HashMap<>();
                        hashmap.put("CompanyId", companyId);
                        hashmap.put("CompanyName", companyName);
                        hashmap.put("CompanyArea", companyArea);
                        hashmap.put("PropertyType", propertyType);
                        hashmap.put("CompanyStatus", companyStatus);
                        hashmap.put("CompanyTotalUnit", companyTotalUnit);
                        hashmap.put("hasOwner", hasOwner);
                        hashmap.put("CompanyLogo", companyLogo);
                        recentVisits.add(hashmap);
                    }

                    // The group is added when the response had any rows. The title string is both
                    // the header label and the key into groupChildren.
                    if (responseData.length()>0) {
                        HashMap<String, Object> hashmap = new HashMap<>();
                        String strRecentVisits = getResources().getString(R.string.txt_recent_visits);
                        hashmap.put("groupTitle",  strRecentVisits);
                        groupList.add(hashmap);
                        groupChildren.put(strRecentVisits, recentVisits);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SearchNeighbourhoodFragmentNew", "Fail to catch json data. ");
                }
            } else {
                Log.e("SearchNeighbourhoodFragmentNew", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void Result) {
            super.onPostExecute(Result);

            // The timeout is cancelled before isAdded is checked, so a late reply still stops it.
            CommonUtilities.taskFinished = true;
            CommonUtilities.cancelRequestTimeout();

            if (isAdded()) {

                // With a known state, the nearby query runs next and the progress dialog stays up
                // until it finishes. An empty groupChildren is recorded in noResultsShown so that
                // the nearby task can show the hint if it also finds nothing. Without a state,
                // this task builds the list itself.
                if (!TextUtils.isEmpty(adminArea)) {
                    fetchNearbyNeighbourhoods();
                    if (groupChildren.isEmpty()) {
                        noResultsShown = true;
                    }

                } else {
                    progressDialog.dismiss();

                    if (responseSuccess) {

                        try {

                            Log.d("Sam", String.valueOf(responseData.length()));

                            // The length is that of the whole response, before the five-row cap.
                            if (responseData.length() > 0) {
                                visitsListView.setVisibility(View.VISIBLE);

                            } else {
                                visitsListView.setVisibility(View.GONE);
                            }

                            // groupList can hold at most the recent group here, since the nearby
                            // query does not run when no state is known.
                            visitAdapter = new VisitNeighbourhoodAdapter(getActivity(), groupList, groupChildren);
                            visitsListView.setAdapter(visitAdapter);
                            visitsListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                            // Expand all Groups
                            for (int i = 0; i < groupList.size(); i++) {
                                // Groups are expanded so the rows show without a tap.
                                visitsListView.expandGroup(i);
                            }

                            visitsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    hideKeyboard(view);
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                }
                            });

                            // Listview on child click listener
                            visitsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                                // The child is found through the group's title, then the same
                                // routing rule as for search results is applied.
                                @Override
                                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                                            int childPosition, long id) {

                                    String groupTitle = (String) groupList.get(groupPosition).get("groupTitle");

                                    final HashMap<String, Object> item = groupChildren.get(groupTitle).get(childPosition);
                                    final String companyId = (String) item.get("CompanyId");
                                    final String companyName = (String) item.get("CompanyName");
                                    final String propertyType = (String) item.get("PropertyType");
                                    final String hasOwner = (String) item.get("hasOwner");

                                    int intTotalUnit;
                                    String strTotalUnit = item.get("CompanyTotalUnit").toString();
                                    if (strTotalUnit.equals("null")) {
                                        intTotalUnit = 0;

                                    } else {
                                        intTotalUnit = Integer.parseInt(item.get("CompanyTotalUnit").toString());
                                    }

                                    final String companyStatus = (String) item.get("CompanyStatus");

                                    if (sessionCompanyId.equalsIgnoreCase(companyId)) {
                                        showOwnNeighbourhoodWarning();

                                    } else {
                                        switch (companyStatus) {
                                            case "A":
                                                if (hasOwner.equalsIgnoreCase("Y")) {
                                                    if (intTotalUnit > 0) {
                                                        nextFragment = new PreRegistration1FragmentNew();
                                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                                                        bundle.putString("companyId", companyId);
                                                        bundle.putString("propertyType", propertyType);
                                                        bundle.putString("fragment_before", fragmentBefore);
                                                        nextFragment.setArguments(bundle);

                                                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                                                        transaction.add(R.id.frame_container, nextFragment);
                                                        transaction.hide(SearchNeighbourhoodFragmentNew.this);
                                                        transaction.addToBackStack("SearchNeighbourhoodFragmentNew");

                                                        transaction.commit();

                                                    } else {
                                                        openNotReadyResponse("buzz", companyId, companyName, propertyType);
                                                    }

                                                } else if (hasOwner.equalsIgnoreCase("N")) {
                                                    openNotReadyResponse("invite", companyId, companyName, propertyType);
                                                }
                                                break;

                                            case "N":
                                                if (hasOwner.equalsIgnoreCase("Y")) {
                                                    openNotReadyResponse("buzz", companyId, companyName, propertyType);

                                                } else if (hasOwner.equalsIgnoreCase("N")) {
                                                    openNotReadyResponse("invite", companyId, companyName, propertyType);
                                                }
                                                break;

                                            case "P":
                                                if (hasOwner.equalsIgnoreCase("Y")) {
                                                    openNotReadyResponse("buzz", companyId, companyName, propertyType);

                                                } else if (hasOwner.equalsIgnoreCase("N")) {
                                                    openNotReadyResponse("invite", companyId, companyName, propertyType);
                                                }
                                                break;

                                            default:
                                        }
                                    }

                                    // Returning true marks the click as handled by this listener.
                                    return true;
                                }
                            });

                        } catch (Exception e) {
                            Log.e("SearchNeighbourhoodFragmentNew", "Error :" + e.getMessage());
                        }

                    } else {
                        // A failed request without a state shows the search hint in place of a
                        // list.
                        noResultsShown = true;
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(getResources().getString(R.string.txt_desc_search_neighbourhood));
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // setContentView is called after show because the dialog's own creation on first show
            // would otherwise replace the custom loading layout.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
            // The timeout keeps a reference to this task so that it can act on it if the request
            // runs too long.
            CommonUtilities.startRequestTimeout(selfTask);
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            showRetryDialog("RECENT");
        }
    }

    /**
     * Loads neighbourhoods in the geocoded state. They become a second group after the recent
     * visits, and this task then draws the combined list.
     */
    private class GetNearbyNeighbourhoodTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String state;
        private GetNearbyNeighbourhoodTask selfTask;

        GetNearbyNeighbourhoodTask(String action, String state) {
            this.action = action;
            this.state = state;
            this.selfTask = this;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams.put("sAction", action);
            // state is adminArea, captured when the task was created.
            requestParams.put("sState", state);

            responseMap = webService.sendRequest(requestParams);

            responseSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (responseSuccess) {
                try {
                    responseData = new JSONArray(responseMap.get("data").toString());
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject oneSubObject = responseData.getJSONObject(i);
                        //INPUT ALL JSON DATA INTO ARRAYLIST
                        companyId = oneSubObject.getString("CompanyId");
                        companyName = oneSubObject.getString("CompanyName");
                        companyArea = oneSubObject.getString("CompanyArea");
                        propertyType = oneSubObject.getString("PropertyType");
                        companyStatus = oneSubObject.getString("CompanyStatus");
                        companyTotalUnit = oneSubObject.getString("CompanyTotalUnit");
                        hasOwner = oneSubObject.getString("hasOwner");
                        companyLogo = oneSubObject.getString("CompanyLogo");
                        HashMap<String, Object> hashmap = new HashMap<>();
                        hashmap.put("CompanyId", companyId);
                        hashmap.put("CompanyName", companyName);
                        hashmap.put("CompanyArea", companyArea);
                        hashmap.put("PropertyType", propertyType);
                        hashmap.put("CompanyStatus", companyStatus);
                        hashmap.put("CompanyTotalUnit", companyTotalUnit);
                        hashmap.put("hasOwner", hasOwner);
                        hashmap.put("CompanyLogo", companyLogo);
                        nearbyResults.add(hashmap);
                    }

                    // The nearby group is appended after the recent group if that exists, so
                    // recent visits come first.
                    if (responseData.length()>0) {
                        HashMap<String, Object> hashmap = new HashMap<>();
                        String strNeighbourhoodsNearby = getResources().getString(R.string.txt_neighbourhoods_nearby);
                        hashmap.put("groupTitle", strNeighbourhoodsNearby);
                        groupList.add(hashmap);

                        groupChildren.put(strNeighbourhoodsNearby, nearbyResults);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SearchNeighbourhoodFragmentNew", "Fail to catch json data. ");
                }

            } else {
                Log.e("SearchNeighbourhoodFragmentNew", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void Result) {
            super.onPostExecute(Result);

            // Closes the dialog shown by the recent-visits task, or by this task's own
            // onPreExecute.
            progressDialog.dismiss();

            CommonUtilities.taskFinished = true;
            CommonUtilities.cancelRequestTimeout();

            if (isAdded()) {
                try {
                    // groupChildren may hold the recent group, the nearby group, both or neither.
                    // The list is shown if either group exists.
                    if (groupChildren.size() > 0) {
                        visitsListView.setVisibility(View.VISIBLE);

                        visitAdapter = new VisitNeighbourhoodAdapter(getActivity() , groupList, groupChildren);
                        visitsListView.setAdapter(visitAdapter);
                        visitsListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                        // Expand all Groups
                        for (int i = 0; i < groupList.size(); i++) {
                            visitsListView.expandGroup(i);
                        }

                        visitsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                hideKeyboard(view);
                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                            }
                        });

                        // Same routing rule as for search results, with the row looked up through
                        // its group's title.
                        visitsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                            @Override
                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                                        int childPosition, long id) {

                                String groupTitle = (String) groupList.get(groupPosition).get("groupTitle");

                                final HashMap<String, Object> item = groupChildren.get(groupTitle).get(childPosition);
                                final String companyId = (String) item.get("CompanyId");
                                final String companyName = (String) item.get("CompanyName");
                                final String propertyType = (String) item.get("PropertyType");
                                final String hasOwner = (String) item.get("hasOwner");

                                int intTotalUnit;
                                String strTotalUnit = item.get("CompanyTotalUnit").toString();
                                if (strTotalUnit.equals("null")) {
                                    intTotalUnit = 0;

                                } else {
                                    intTotalUnit = Integer.parseInt(item.get("CompanyTotalUnit").toString());
                                }

                                final String companyStatus = (String) item.get("CompanyStatus");

                                if (sessionCompanyId.equalsIgnoreCase(companyId)) {
                                    showOwnNeighbourhoodWarning();

                                } else {
                                    switch (companyStatus) {
                                        case "A":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                if (intTotalUnit > 0) {
                                                    nextFragment = new PreRegistration1FragmentNew();
                                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFragmentNew");
                                                    bundle.putString("companyId", companyId);
                                                    bundle.putString("propertyType", propertyType);
                                                    bundle.putString("fragment_before", fragmentBefore);
                                                    nextFragment.setArguments(bundle);

                                                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                                                    transaction.add(R.id.frame_container, nextFragment);
                                                    transaction.hide(SearchNeighbourhoodFragmentNew.this);
                                                    transaction.addToBackStack("SearchNeighbourhoodFragmentNew");

                                                    transaction.commit();

                                                } else {
                                                    openNotReadyResponse("buzz", companyId, companyName, propertyType);
                                                }

                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                openNotReadyResponse("invite", companyId, companyName, propertyType);
                                            }
                                            break;

                                        case "N":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                openNotReadyResponse("buzz", companyId, companyName, propertyType);

                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                openNotReadyResponse("invite", companyId, companyName, propertyType);
                                            }
                                            break;

                                        case "P":
                                            if (hasOwner.equalsIgnoreCase("Y")) {
                                                openNotReadyResponse("buzz", companyId, companyName, propertyType);

                                            } else if (hasOwner.equalsIgnoreCase("N")) {
                                                openNotReadyResponse("invite", companyId, companyName, propertyType);
                                            }
                                            break;

                                        default:
                                    }
                                }

                                return true;
                            }
                        });

                    } else {
                        visitsListView.setVisibility(View.GONE);
                        // The hint appears only when the recent step had also come up empty.
                        if (noResultsShown) {
                            messageView.setVisibility(View.VISIBLE);
                            messageView.setText(getResources().getString(R.string.txt_desc_search_neighbourhood));
                        }
                    }
                } catch (Exception e) {
                    Log.e("SearchNeighbourhoodFragmentNew", "Error :" + e.getMessage());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When adminArea is set, as it is on the chain from the recent-visits task, that
            // task's dialog is still showing, so it is not shown a second time.
            if (TextUtils.isEmpty(adminArea)) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
            CommonUtilities.startRequestTimeout(selfTask);
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            showRetryDialog("NEARBY");
        }
    }

    /**
     * Asks AppLocationService whether a position is available. If one is, the coordinates are
     * reverse-geocoded to one address and its admin area is kept as the state for the nearby
     * query, and recent visits are loaded. If not, the GPS settings dialog opens, and its two
     * buttons lead back here through request 102 or to the recent visits.
     */
    public void resolveCurrentState() {
        locationService = new AppLocationService(getActivity());

        if (locationService.canGetLocation()) {

            double latitude = locationService.getLatitude();
            double longitude = locationService.getLongitude();

            geocoder = new Geocoder(getActivity(), Locale.getDefault());

            try {
                // On an IOException, addresses keeps its earlier value, null on the first call.
                // The next block handles that case.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An empty or null address list lands in the catch below. adminArea is then left
            // unchanged and recent visits are fetched, as when location is refused.
            try {
                adminArea = addresses.get(0).getAdminArea();

                Log.d("SearchNeighbourhoodFragmentNew", "state: " + adminArea);

                CommonUtilities.locationChecked = true;

                fetchRecentVisits();

            } catch (IndexOutOfBoundsException | NullPointerException e) {
                e.printStackTrace();
                fetchRecentVisits();
            }

        } else {
            showGpsSettingsDialog();
        }
    }

    /**
     * Checks the network first and then the host. On either failure it closes the shared progress
     * dialog and shows a message without starting the task. On success it clears nearbyResults so
     * the task refills it from empty.
     */
    public void fetchNearbyNeighbourhoods() {

        String commonMessage;

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                nearbyResults.clear();
                new GetNearbyNeighbourhoodTask(nearbyAction, adminArea).execute();
                // The cancelled flag is reset after execute, which has already run onPreExecute on
                // this thread.
                CommonUtilities.taskCancelled = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                commonMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), commonMessage, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();

            commonMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), commonMessage, false);
        }
    }

    /**
     * Chooses the user-based or the device-based query by login state. Each branch makes the same
     * network and host checks as the nearby fetch, and clears recentVisits before starting the
     * task.
     */
    public void fetchRecentVisits() {

        String commonMessage;

        if (isLoggedIn) {
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isHostReachable()) {
                    recentVisits.clear();
                    new GetRecentVisitsTask(recentUserAction, true, "", sessionUserId).execute();
                    CommonUtilities.taskCancelled = false;

                } else {
                    CommonUtilities.dismissProgressDialog();
                    commonMessage = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), commonMessage, false);
                }

            } else {
                CommonUtilities.dismissProgressDialog();

                commonMessage = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), commonMessage, false);
            }

        } else {
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isHostReachable()) {
                    recentVisits.clear();
                    new GetRecentVisitsTask(recentDeviceAction, false, androidId, "").execute();
                    CommonUtilities.taskCancelled = false;

                } else {
                    CommonUtilities.dismissProgressDialog();
                    commonMessage = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), commonMessage, false);
                }

            } else {
                CommonUtilities.dismissProgressDialog();

                commonMessage = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), commonMessage, false);
            }
        }
    }

    /**
     * Three cases: both permissions granted goes straight to the location lookup. If Android
     * allows an explanation, a dialog explains the need and asks again. If not, and the stored
     * flag says the app has asked before, the user is sent to app settings. Otherwise this is
     * treated as the first request. For example, on a first visit the request is made and the flag
     * is stored; on a later visit after a permanent refusal, the settings dialog appears.
     */
    public void checkLocationPermissions() {

        if (ContextCompat.checkSelfPermission(getActivity(), locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            resolveCurrentState();
            CommonUtilities.locationChecked = true;

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), locationPermissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tv);
                builder.setMessage(Html.fromHtml("<b>Find nearby places</b><br/>i-Neighbour needs access to your location to search for nearbyplaces. You can always change this later from settings."));
                builder.setPositiveButton("ALLOW", new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(locationPermissions, 100);
                            }
                        });
                builder.setNegativeButton("DENY", new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                                fetchRecentVisits();
                            }
                        });
                builder.show();

            } else if (permissionPrefs.getBoolean(locationPermissions[0], false)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tv);
                builder.setMessage(Html.fromHtml("<b>Find nearby places</b><br/>i-Neighbour needs access to your location to search fornearby places. You can always change this later from settings.<br/><br/>To enable this, click App Settings below and activate Location under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                openedSettings = true;
                                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivityForResult(intent, 101);
                                Toast.makeText(getActivity(), "Go to Permissions to Grant Location", Toast.LENGTH_SHORT).show();
                            }
                        });
                builder.setNegativeButton("NOT NOW", new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied location access", Toast.LENGTH_SHORT).show();
                                fetchRecentVisits();
                            }
                        });
                builder.show();

            } else {
                requestPermissions(locationPermissions, 100);
            }

            // Written in every case where a permission was missing, so from then on the flag means
            // "asked before", even while the user has not answered yet.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(locationPermissions[0], true);
            editor.putBoolean(locationPermissions[1], true);
            editor.commit();
        }
    }

    /**
     * With empty text and no filter, everything is cleared and the location flow loads the default
     * lists again. For example, the user deletes the query and presses Enter. Any text or filter
     * instead runs FilterNeighbourhoodTask after the same network and host checks.
     */
    public void filterNeighbourhoods() {
        String searchString = searchInput.getText().toString();

        if (searchString.equals("") && neighbourhoodType.equalsIgnoreCase("") && country.equalsIgnoreCase("")) {
            noResultLayout.setVisibility(View.GONE);
            noResultScrollView.setVisibility(View.GONE);

            messageView.setVisibility(View.GONE);
            visitsListView.setVisibility(View.GONE);

            filterResults.clear();
            // The adapter is told about the cleared list so that the old rows disappear at once.
            if (neighbourhoodAdapter != null) neighbourhoodAdapter.notifyDataSetChanged();
            recentVisits.clear();
            nearbyResults.clear();
            groupList.clear();
            groupChildren.clear();

            checkLocationPermissions();

        } else {
            String commonMessage;

            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isHostReachable()) {
                    filterResults.clear();
                    if (neighbourhoodAdapter != null) neighbourhoodAdapter.notifyDataSetChanged();
                    new FilterNeighbourhoodTask(searchAction, searchString, neighbourhoodType, country).execute();
                    CommonUtilities.taskCancelled = false;

                } else {
                    CommonUtilities.dismissProgressDialog();
                    commonMessage = getResources().getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), commonMessage, false);
                }

            } else {
                CommonUtilities.dismissProgressDialog();

                commonMessage = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), commonMessage, false);
            }

        }
    }

    /**
     * Offered when no position is available. Settings opens the system location page under request
     * 102, which onActivityResult turns into a delayed reload. Cancel loads the recent visits
     * without a state.
     */
    public void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("GPS is settings");
        builder.setMessage("GPS is not enabled. Do you want to go to settings menu? \nYou are advised to set location mode as High Accuracy");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 102);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                fetchRecentVisits();
            }
        });
        builder.show();
    }
}
