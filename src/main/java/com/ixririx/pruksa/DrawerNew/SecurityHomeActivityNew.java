/*
 * Runs the home screen for a security user: a navigation drawer whose groups and children swap
 * pages in frame_container, and a drawer header that opens the user's profile. onCreate copies the
 * session values into fields and starts the session check and the push registration. It builds the
 * drawer model into static lists held by CommonUtilities and picks the first page from the
 * "caller" extra, or group 0. It then calls refreshBadgeCounts, whose background tasks write
 * unread counts into those same static lists on the UI thread. onResume attaches the drawer click
 * listeners; loadGroupFragment and loadChildFragment empty the back stack before each replace.
 * onBackPressed closes the drawer, pops the stack, falls back to a base page or exits on a second
 * press.
 */
package com.ixririx.pruksa.DrawerNew;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabImportantResourceFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.pruksa.activity.LoginActivity;
import com.ixririx.pruksa.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.pruksa.fragment.MyAccount.UserProfileFragment;
import com.ixririx.pruksa.fragment.NotificationFragment;
import com.ixririx.pruksa.fragment.PreRegistration2Fragment;
import com.ixririx.pruksa.fragment.Security.DirectoryStreetBlockFragment;
import com.ixririx.pruksa.fragment.Security.EditVisitor2Fragment;
import com.ixririx.pruksa.fragment.Security.NeighbourhoodDirectoryFragment;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew2;
import com.ixririx.pruksa.fragment.Security.SearchDirectoryFragment;
import com.ixririx.pruksa.fragment.Security.SecurityHomeFragment;
import com.ixririx.pruksa.fragment.Security.SecurityViewSecurityCompanyInfoTabFragment;
import com.ixririx.pruksa.fragment.Security.SecurityViewSecurityGuardsFragment;
import com.ixririx.pruksa.fragment.SettingFragment;
import com.ixririx.pruksa.gcm.ServerUtilities;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.utils.AlertDialogManager;
import com.ixririx.pruksa.utils.CheckSession;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;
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
 * Extends AppCompatActivity so that the support action bar and the support fragment manager used
 * by every navigation method are available.
 */
public class SecurityHomeActivityNew extends AppCompatActivity {

    /**
     * Set true in onResume and false only in onDestroy, so it stays true while the activity is
     * paused or stopped; other classes can read it because it is public and static.
     */
    public static boolean active = false;

    private String tag = SecurityHomeActivityNew.class.getSimpleName();
    /**
     * Static, so the two-second exit window in onBackPressed is shared by every instance of this
     * activity. Starting at 0 means the first back press on the home page always shows the toast
     * instead of exiting.
     */
    private static long lastBackPressTime = 0;

    /**
     * Created in onCreate and then used by onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected, which all rely on onCreate having run first.
     */
    private android.support.v4.app.ActionBarDrawerToggle drawerToggle;

    /**
     * title is replaced by setTitle; defaultTitle keeps the activity title read in onCreate.
     */
    private CharSequence title;
    private CharSequence defaultTitle;

    private DrawerLayout drawerLayout;
    /**
     * The drawer panel itself; closeDrawer is given this view rather than the list inside it.
     */
    private LinearLayout navDrawerView;
    private ExpandableListView navDrawerList;

    /**
     * Copied from the SessionManager map in onCreate; a key missing from that map leaves its field
     * null.
     */
    private String username;
    private String companyName;
    private String userType;
    private String companyLogo;
    private String userId;
    private String condoId;
    private String token;
    private String profileId;
    private String userPhoto;
    private String userGender;

    private ImageView headerPhoto;
    private ProgressBar progress;
    private TextView headerUsername;

    /**
     * regId is assigned only on a real device, so on an emulator it stays null and the
     * registration task's NullPointerException handler tells the two cases apart.
     */
    private String androidId;
    private String regId;

    // GCM
    AsyncTask<Void, Void, Boolean> mRegisterTask;
    // Create a broadcast receiver to get message and show on screen
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());

            // The wake lock is released right after it is acquired, so it is held only for the
            // duration of onReceive.
            WakeLocker.release();
        }
    };

    // for block's directory
    public static Boolean directoryVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the session check without blocking the UI. onResume repeats this check only after
        // a pause, so a first start runs it just once.
        CommonUtilities.executeAsyncTask(new CheckSession(SecurityHomeActivityNew.this));

        setContentView(R.layout.activity_home);

        // Orientation is fixed from the screen size before any views are looked up.
        CommonUtilities.setOrientationByScreenSize(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both fields start from the activity's title.
        title = defaultTitle = getTitle();
        navDrawerView = (LinearLayout) findViewById(R.id.navDrawerView);

        // Pull DrawerLayout from R.layout.activity_home
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Pull NavigationDrawerList from R.layout.activity_home
        navDrawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);

        final SessionManager sessionManager = new SessionManager(getApplicationContext());
        final HashMap<String, String> user = sessionManager.getUserDetails();
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        condoId = user.get("condoid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        profileId = user.get("profileid");
        // This ID is sent both as the device ID and as the last argument of registerDevice.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // register GCM
        if (!CommonUtilities.isEmulator()) {
            // Make sure the device has the proper dependencies.
            com.google.android.gcm.GCMRegistrar.checkDevice(this);

            // Make sure the manifest was properly set
            com.google.android.gcm.GCMRegistrar.checkManifest(this);

            // register a receiver to listen to notification messages
            CommonUtilities.registerAppReceiver(this, displayMessageReceiver, new IntentFilter("com.ixririx.pruksa.DISPLAY_MESSAGE"));

            // Get GCM registration id
            regId = com.google.android.gcm.GCMRegistrar.getRegistrationId(this);

            // Check if regid already presents
            if (regId.equals("")) {
                // Register with GCM
                com.google.android.gcm.GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            }
            // Logged on every non-emulator start, whether or not a new registration was requested.
            Log.i(tag, "Device registered");
        }

        //mRegisterTask is global
        final Context activity = this;

        // Registers this device with the app's server in the background; it does nothing when
        // regId is empty. Its Boolean result is always null and is not used.
        mRegisterTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                // These shared statics are rewritten on every run before being passed on. For
                // userId 42 the user name sent is "EPIC_42", and gcmDeviceId holds the device's
                // ANDROID_ID.
                CommonUtilities.gcmDeviceType = "android";
                CommonUtilities.gcmDeviceAlias = "EPIC_" + userId;
                CommonUtilities.gcmPushEnabled = "Y";
                CommonUtilities.deviceModel = Build.MODEL;
                CommonUtilities.gcmDeviceId = androidId;

                try {
                    // On an emulator regId is null, so this comparison throws and the catch below
                    // logs it at info level rather than as an error.
                    if (!regId.equals("")) {
                        ServerUtilities.registerDevice(
                                activity,
                                token,
                                CommonUtilities.gcmDeviceType,
                                CommonUtilities.gcmDeviceAlias,
                                CommonUtilities.gcmPushEnabled,
                                CommonUtilities.deviceModel,
                                regId,
                                androidId
                        );
                    }
                } catch (NullPointerException e) {
                    if (regId == null) {
                        Log.i(tag, "No need to worry, regId is null because it's in emulator");
                    } else {
                        Log.e(tag, "Please check this error:" + e);
                    }
                }

                return null;

            }

        };

        // Runs after the GCM block because the task reads regId.
        CommonUtilities.executeAsyncTask(mRegisterTask);

        // without a neighbourhood the user has to log in again
        if (condoId == null || condoId.equals("null") || condoId.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SecurityHomeActivityNew.this);
            builder.setMessage(getResources().getString(R.string.txt_no_neighbourhood_contact_supervisor))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            sessionManager.logout();
                            Intent intent = new Intent(SecurityHomeActivityNew.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }

        // The header is inflated against the list for its layout parameters but not attached;
        // addHeaderView then adds it as a row that cannot be selected.
        ViewGroup drawerHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.drawer_header, navDrawerList,
                false);
        navDrawerList.addHeaderView(drawerHeader, null, false);

        // set username
        headerUsername = (TextView) findViewById(R.id.tv_header_username);
        headerUsername.setText(username);

        // set user photo
        headerPhoto = (ImageView) findViewById(R.id.img_photo);
        progress = (ProgressBar) findViewById(R.id.pBar);
        // Loads the profile photo asynchronously into the header image, using the progress bar
        // while it downloads.
        new DownloadProfilePhoto(userPhoto, userGender, progress, headerPhoto, userType).execute();

        RelativeLayout drawerHeaderLayout = (RelativeLayout) findViewById(R.id.drawer_header);
        // Opening the profile from the header follows the same steps as a drawer item: empty the
        // stack, replace without adding to the back stack, close the drawer, and scroll the list
        // back to its top.
        drawerHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back stack is cleared first and the profile page is committed afterwards,
                // leaving the profile as the base page.
                android.support.v4.app.Fragment fragment = new UserProfileFragment();
                clearBackStack();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.commit();
                drawerLayout.closeDrawer(navDrawerView);
                navDrawerList.setSelection(0);
            }
        });

        // These lists are static, so they are cleared before being rebuilt; otherwise a recreated
        // activity would append a second set of items. The order added here fixes the group
        // positions used by loadGroupFragment: 0 home, 1 visitors, 2 security, 3 directory, 4 info
        // zone, 5 notifications, 6 settings, 7 logout.
        CommonUtilities.navDrawerItems.clear();
        CommonUtilities.navDrawerChildItems.clear();

        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_home), R.drawable.navi_icon_home));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_visitors), R.drawable.navi_icon_visitors));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_security), R.drawable.navi_icon_security));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_directory), R.drawable.navi_icon_directory));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_info_zone), R.drawable.navi_icon_important_resources));
        // The extra 0 is passed only to this item and to the Announcements child, the two entries
        // whose counts refreshBadgeCounts later updates with setCount.
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_notifications), R.drawable.icn_notification, 0));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_settings), R.drawable.navi_icon_settings));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_logout), R.drawable.navi_icon_logout));

        // Child positions under Security: 0 is the company profile and 1 is the guards list,
        // matching group case 2 in loadChildFragment.
        final List<NavDrawerItemChildNew> in_1 = new ArrayList<NavDrawerItemChildNew>();
        in_1.add(new NavDrawerItemChildNew(getString(R.string.txt_security_company_profile)));
        in_1.add(new NavDrawerItemChildNew(getString(R.string.txt_security_guards)));

        // Child positions 0, 1 and 2 under Info Zone become selectedTab 0, 1 and 2 in
        // loadChildFragment.
        final List<NavDrawerItemChildNew> in_info = new ArrayList<NavDrawerItemChildNew>();
        in_info.add(new NavDrawerItemChildNew(getString(R.string.txt_announcements), 0));
        in_info.add(new NavDrawerItemChildNew(getString(R.string.txt_documents)));
        in_info.add(new NavDrawerItemChildNew(getString(R.string.txt_contacts)));

        // Children are keyed by the localized group title, and groups without children get an
        // empty list. refreshBadgeCounts finds Info Zone again by this same title.
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_home), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_visitors), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_security), in_1);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_directory), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_info_zone), in_info);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_notifications), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_settings), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_logout), new ArrayList<NavDrawerItemChildNew>());

        // The adapter is stored statically so that the badge tasks can call notifyDataSetChanged
        // on it after changing the lists.
        CommonUtilities.drawerAdapter = new CustomExpandAdapter(SecurityHomeActivityNew.this, CommonUtilities.navDrawerItems, CommonUtilities.navDrawerChildItems);

        // set the adapter
        navDrawerList.setAdapter(CommonUtilities.drawerAdapter);
        navDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Drawer toggle with our own hamburger icon and accessibility strings for open and close
        drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(this, drawerLayout, R.drawable.navi_icon_drawer_hamburger, R.string.app_name, R.string.app_name) {
            // called when a drawer has settled in a completely closed state
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
            }

            // called when a drawer has settled in a completely open state
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }

        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Only a fresh start picks a page. After recreation the fragment manager restores the page
        // that was showing, so none of these transactions run.
        if (savedInstanceState == null) {
            // get the intent with the relevant data from login page
            Bundle extras = getIntent().getExtras();

            // Any launch with extras is expected to carry a "caller" string. A caller that matches
            // none of the three names loads no page, leaving frame_container as the layout defines
            // it.
            if (extras != null) {
                // locate the caller tag (this explains which previous source/page is coming from)
                String caller = extras.getString("caller");
                // The ten VISIT_* extras are passed on unchanged, under the same keys, as
                // arguments of the pre-registration page.
                if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {
                    // get all the values from previous source
                    String VisitCompanyId = extras.getString("VISIT_COMPANY_ID");
                    String VisitCompanyName = extras.getString("VISIT_COMPANY_NAME");
                    String VisitPersonId = extras.getString("VISIT_PERSON_ID");
                    String VisitPersonName = extras.getString("VISIT_PERSON_NAME");
                    String VisitPersonEmail = extras.getString("VISIT_PERSON_EMAIL");
                    String UnitId = extras.getString("VISIT_UNIT_ID");
                    String UnitNo = extras.getString("VISIT_UNIT_NO");
                    String Block = extras.getString("VISIT_BLOCK");
                    String Level = extras.getString("VISIT_LEVEL");
                    String Street = extras.getString("VISIT_STREET");

                    // let's redirect to Pre-Registration Form page
                    android.support.v4.app.Fragment fragment = new PreRegistration2Fragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("VISIT_COMPANY_ID", VisitCompanyId);
                    bundle.putString("VISIT_COMPANY_NAME", VisitCompanyName);
                    bundle.putString("VISIT_PERSON_ID", VisitPersonId);
                    bundle.putString("VISIT_PERSON_NAME", VisitPersonName);
                    bundle.putString("VISIT_PERSON_EMAIL", VisitPersonEmail);
                    bundle.putString("VISIT_UNIT_ID", UnitId);
                    bundle.putString("VISIT_UNIT_NO", UnitNo);
                    bundle.putString("VISIT_BLOCK", Block);
                    bundle.putString("VISIT_LEVEL", Level);
                    bundle.putString("VISIT_STREET", Street);
                    fragment.setArguments(bundle);

                    // This transaction and those in the two branches below are not added to the
                    // back stack, so the page they open becomes the base page for onBackPressed.
                    android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.commit();

                    Log.d(tag, "Redirected login from ----->" + caller);
                } else if (caller.equalsIgnoreCase("SettingFragment")) {

                    // Home is not loaded, we directly jump to setting page.
                    android.support.v4.app.Fragment fragment = new SettingFragment();
                    android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.commit();

                } else if (caller.equalsIgnoreCase("EditProfileFragment")) {

                    android.support.v4.app.Fragment fragment = new UserProfileFragment();
                    android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_container, fragment);
                    transaction.commit();
                }
            } else {
                // Default 0th item so load home fragment General home page
                loadGroupFragment(0);
            }
        }

        // Runs on every onCreate, including a recreation, but not on onResume, so the badges are
        // refreshed only when the drawer lists are rebuilt.
        refreshBadgeCounts();
    }

    /**
     * Stays false until the first onPause, so the onResume that follows onCreate does not repeat
     * onCreate's session check.
     */
    private boolean paused = false;

    @Override
    public void onResume() {
        // screen state - on pause and resume feature for session management...
        super.onResume();
        if (paused) {
            paused = false;
            CommonUtilities.executeAsyncTask(new CheckSession(SecurityHomeActivityNew.this));
        }

        // marks this activity as in view
        active = true;

        // The listeners are set again on each resume, replacing the previous ones. Returning false
        // leaves the click unhandled, so the list still expands or collapses groups that have
        // children.
        navDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View clickedView, int groupPosition, long id) {
                loadGroupFragment(groupPosition);
                return false;
            }

        });

        navDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View clickedView, int groupPosition, int childPosition, long id) {
                loadChildFragment(groupPosition, childPosition);
                return false;
            }

        });

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }


    /**
     * Maps a group position to its page. Positions 2 and 4 hit the default case and load nothing,
     * so clicking them only toggles their children. Position 7 shows the logout dialog with the
     * session token, and because no page is created the drawer stays open. For example, position 5
     * opens NotificationFragment.
     */
    private void loadGroupFragment(int position) {

        android.support.v4.app.Fragment fragment = null;

        switch (position) {

            case 0:
                fragment = new SecurityHomeFragment();
                break;

            case 1:
                fragment = new TabVisitorFragment();
                break;

            case 3:
                fragment = new NeighbourhoodDirectoryFragment();
                break;

            case 5:
                fragment = new NotificationFragment();
                break;

            case 6:
                fragment = new SettingFragment();
                break;

            case 7:
                AlertDialogManager alert = new AlertDialogManager();
                alert.showLogoutDialog(SecurityHomeActivityNew.this, token);
                break;

            default:

                break;
        }

        // clearBackStack is called before the replace, and the replace is never added to the back
        // stack, so the chosen page becomes the new base page.
        if (fragment != null) {

            // An empty back stack
            clearBackStack();

            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, fragment);
            transaction.commit();

            // close drawer after item selection
            drawerLayout.closeDrawer(navDrawerView);
        }

    }

    /**
     * Only groups 2 and 4 have children. For example, group 4 child 1 creates
     * TabImportantResourceFragment with caller "SecurityHomeActivity" and selectedTab 1. Any other
     * pair leaves fragment null, and nothing changes.
     */
    private void loadChildFragment(int groupPosition, int childPosition) {

        android.support.v4.app.Fragment fragment = null;

        switch (groupPosition) {

            case 2:

                switch (childPosition) {
                    case 0:
                        fragment = new SecurityViewSecurityCompanyInfoTabFragment();
                        break;
                    case 1:
                        fragment = new SecurityViewSecurityGuardsFragment();
                        break;
                }

                break;

            case 4:
                Bundle bundle = new Bundle();
                bundle.putString("caller", "SecurityHomeActivity");

                switch (childPosition) {
                    case 0:
                        fragment = new TabImportantResourceFragment();
                        int selectedTab = 0;
                        bundle.putInt("selectedTab", selectedTab);
                        fragment.setArguments(bundle);
                        break;

                    case 1:
                        fragment = new TabImportantResourceFragment();
                        selectedTab = 1;
                        bundle.putInt("selectedTab", selectedTab);
                        fragment.setArguments(bundle);
                        break;

                    case 2:
                        fragment = new TabImportantResourceFragment();
                        selectedTab = 2;
                        bundle.putInt("selectedTab", selectedTab);
                        break;
                }

                // Attaches the caller and selectedTab bundle to whichever tab fragment was
                // created.
                if (fragment != null)
                    fragment.setArguments(bundle);
                break;

        }

        // The pop runs before this replace because popBackStack and commit are queued and executed
        // in order.
        if (fragment != null) {
            // Since you clicked on any submenu item, if the page has any back stack entry, then clear it
            clearBackStack();

            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, fragment);
            transaction.commit();

            // close drawer after item selection
            drawerLayout.closeDrawer(navDrawerView);

        }

    }

    /**
     * Empties the back stack by popping from its bottom entry upward. For example, with three
     * entries, the ID of the first is passed with the inclusive flag and all three are removed. If
     * the stack is empty, nothing happens.
     */
    private void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            int first = manager.getBackStackEntryAt(0).getId();
            // 1 pops the first entry inclusively
            manager.popBackStack(first, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Starts two independent background requests, one for the notification count and one for the
     * announcement count. Each request changes a badge only when its count is above 0, so a count
     * of 0, a parse failure or a missing reply leaves the badge at the value set when the drawer
     * was built.
     */
    private void refreshBadgeCounts() {

        AsyncTask<Void, Void, Boolean> getNotificationCount = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... unused) {

                WebService webService = new WebService();
                int count = 0;
                boolean status = false;

                RequestParams requestParams = new RequestParams();
                requestParams.put("sAction", "getNotificationCount2");
                requestParams.put("sToken", token);
                requestParams.put("iProfileId", profileId);

                // send the request to the web service
                HashMap result = webService.sendRequest(requestParams);

                try {
                    // create a JSONObject using the "data" String object
                    JSONObject jsonObj = new JSONObject(result.get("data").toString());
                    count = jsonObj.getInt("count"); // get count value as int

                    // For example, a count of 3 sets status, and the Notifications badge becomes
                    // 3; a count of 0 skips the UI update entirely.
                    if (count > 0) {
                        status = true;
                    } else {
                        status = false;
                    }

                } catch (JSONException e) {
                    Log.e(tag, "getNotificationCount2 Error Occurred while " +
                            "parsing [Server's JSON response might be invalid]! e:" + e);

                } catch (NullPointerException e) {
                    Log.e(tag, "Webservice getNotificationCount2 returns null. Error: " + e);
                }

                if (status) {
                    // Items are matched by their localized title, so this must stay equal to the
                    // string used when the drawer was built. The count is set and the adapter told
                    // about it on the UI thread, where onCreate rebuilds the shared lists.
                    final int badgeCount = count;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (NavDrawerItemNew item : CommonUtilities.navDrawerItems) {
                                if (item.getTitle().equals(getString(R.string.txt_notifications))) {
                                    item.setCount(badgeCount);
                                }
                            }
                            CommonUtilities.drawerAdapter.notifyDataSetChanged();
                        }
                    });
                }

                return null;
            }

        };

        // This request sends only the token, with no profile ID. Its "data" is a JSON array, and
        // the count is read from the first element.
        AsyncTask<Void, Void, Boolean> getAnnouncementCount = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... unused) {

                WebService webService = new WebService();
                int count = 0;
                boolean status = false;

                RequestParams requestParams = new RequestParams();
                requestParams.put("sAction", "getAnnouncementCount2");
                requestParams.put("sToken", token);

                // send the request to the web service
                HashMap result = webService.sendRequest(requestParams);

                try {
                    // create a JSONArray using the "data" String object
                    JSONArray jsonObject = new JSONArray(result.get("data").toString());
                    // An empty array makes getJSONObject(0) throw JSONException, which is handled
                    // like any other parse error.
                    count = jsonObject.getJSONObject(0).getInt("count"); // get count value as int

                    if (count > 0) {
                        status = true;
                    } else {
                        status = false;
                    }

                } catch (JSONException e) {
                    Log.e(tag, "getAnnouncementCount Error Occurred while " +
                            "parsing [Server's JSON response might be invalid]! e:" + e);

                } catch (NullPointerException e) {
                    Log.e(tag, "Webservice getAnnouncementCount returns null. Error: " + e);
                }

                if (status) {
                    final int badgeCount = count;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Finds the Info Zone entry by its localized title, then the
                            // Announcements child inside it, again by title; both strings must
                            // match those used in onCreate.
                            for (Map.Entry<String, List<NavDrawerItemChildNew>> entry : CommonUtilities.navDrawerChildItems.entrySet()) {
                                String key = entry.getKey();
                                List<NavDrawerItemChildNew> values = entry.getValue();
                                if (key.equals(getString(R.string.txt_info_zone))) {
                                    for (NavDrawerItemChildNew child : values) {
                                        if (child.getTitle().equals(getString(R.string.txt_announcements))) {
                                            child.setCount(badgeCount);
                                        }
                                    }
                                }
                            }
                            CommonUtilities.drawerAdapter.notifyDataSetChanged();
                        }
                    });
                }

                return null;
            }

        };

        CommonUtilities.executeAsyncTask(getNotificationCount);
        CommonUtilities.executeAsyncTask(getAnnouncementCount);

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // It adds nothing of its own, but it is called again whenever the drawer toggle calls
        // invalidateOptionsMenu.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first, and nothing else happens on that press.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {

                // With exactly one entry left, the getSupportActionBar() calls below are chosen by the fragment now
                // in frame_container before the pop; the Directory and Search fragments follow
                // directoryVisible.
                if (fm.getBackStackEntryCount() == 1) {

                    android.support.v4.app.Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                    Log.d(tag, "frag: " + currentFragment);

                    if ((currentFragment instanceof EditVisitor2Fragment) || (currentFragment instanceof RegisterWalkInVisitorNew2) || (currentFragment instanceof DirectoryStreetBlockFragment) || (currentFragment instanceof SearchDirectoryFragment)) {

                        if ((currentFragment instanceof DirectoryStreetBlockFragment) || (currentFragment instanceof SearchDirectoryFragment)) {
                            if (directoryVisible) {
                                getSupportActionBar().show();

                            } else {
                                getSupportActionBar().hide();
                            }
                        } else {
                            getSupportActionBar().hide();
                        }
                        Log.d(tag, "here hide");

                    } else {
                        getSupportActionBar().show();
                        Log.d(tag, "here show");
                    }
                }

                fm.popBackStack();

            } else {

                android.support.v4.app.Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

                // On the home page a second press within 2000 ms exits. For example, a press at
                // 10000 ms shows the toast and records 10000; a press at 11500 ms exits because
                // 12000 is greater than 11500; a press at 12500 ms would show the toast again and
                // record 12500.
                if (currentFragment instanceof SecurityHomeFragment) {

                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        // With an empty back stack the superclass finishes the activity, and
                        // finish is then called as well.
                        super.onBackPressed();
                        finish();

                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                    }

                    lastBackPressTime = System.currentTimeMillis();

                } else {

                    android.support.v4.app.Fragment dashboardFragment;

                    // From the company edit page the action bar is shown again and the company
                    // info tabs return. Every other base page goes back to home. Neither replace
                    // is added to the back stack, so the next press reaches these checks again.
                    if (currentFragment instanceof EditSecurityCompanyFragment) {

                        getSupportActionBar().show();

                        dashboardFragment = new SecurityViewSecurityCompanyInfoTabFragment();

                    } else {

                        dashboardFragment = new SecurityHomeFragment();

                    }

                    android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, dashboardFragment);
                    fragmentTransaction.commit();

                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The action bar home/up action should open or close the drawer. ActionBarToggle will take care of this.
        if (drawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        }

        menuItem.getItemId();

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void setTitle(CharSequence titleCharSequence) {
        title = titleCharSequence;
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onDestroy() {

        // Cleared before teardown so that other code reading this flag stops treating the activity
        // as present.
        active = false;

        // Cancel the registration task if that hasn't finished
        if (mRegisterTask != null) {
            // cancel(true) also interrupts the task if it is still running in the background.
            mRegisterTask.cancel(true);
        }

        // Detach broadcast receiver
        try {
            // On an emulator the receiver was never registered, so unregisterReceiver throws,
            // GCMRegistrar.onDestroy is skipped, and the exception is only logged. super.onDestroy
            // still runs after the catch.
            unregisterReceiver(displayMessageReceiver);

            // Do it if you want to unregister from GCM server
            com.google.android.gcm.GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }

        super.onDestroy();
    }

}
