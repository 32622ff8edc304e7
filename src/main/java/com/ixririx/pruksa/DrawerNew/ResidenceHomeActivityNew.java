/*
 * Runs the resident's main screen: a navigation drawer backed by an expandable list, with the
 * selected screen shown as a fragment in frame_container. onCreate reads the user session, sets up
 * push messaging and a background device registration, and rebuilds the drawer's group and child
 * lists in static CommonUtilities fields. It then chooses the first fragment from intent extras
 * and starts the badge count requests. onResume attaches the listeners that send group taps to
 * selectGroupFragment and child taps to navigateToChild; both clear the back stack before
 * replacing the fragment. Back presses and volume keys are handled according to which fragment is
 * showing and how deep the back stack is.
 */
package com.ixririx.pruksa.DrawerNew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabImportantResourceFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabResidentSecurityInfoFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.pruksa.fragment.Admin.PollListingFragment;
import com.ixririx.pruksa.fragment.Admin.PollResultNewFragment;
import com.ixririx.pruksa.fragment.Admin.SharedPollFragment;
import com.ixririx.pruksa.fragment.CommitteeMemberFragment;
import com.ixririx.pruksa.fragment.EmergencyAddNeighbourFragment;
import com.ixririx.pruksa.fragment.EmergencyContactCreateNewFragment;
import com.ixririx.pruksa.fragment.EmergencyContactDetailFragment;
import com.ixririx.pruksa.fragment.EmergencyContactEditFragment;
import com.ixririx.pruksa.fragment.EmergencyContactFragment;
import com.ixririx.pruksa.fragment.EmergencyHistoryFragment;
import com.ixririx.pruksa.fragment.FacilitiesFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.NeighbourhoodInformationFragmentNew;
import com.ixririx.pruksa.fragment.NotificationFragment;
import com.ixririx.pruksa.fragment.PreRegistration2Fragment;
import com.ixririx.pruksa.fragment.Residence.HomeFragment;
import com.ixririx.pruksa.fragment.Residence.InformationFragment;
import com.ixririx.pruksa.fragment.Residence.InvitationFragment;
import com.ixririx.pruksa.fragment.Residence.MyBookingFragment;
import com.ixririx.pruksa.fragment.Residence.MyPaymentAddFragment;
import com.ixririx.pruksa.fragment.Residence.MyPaymentFragment;
import com.ixririx.pruksa.fragment.Residence.MyUnitResidentsListFragment;
import com.ixririx.pruksa.fragment.Residence.PanicButtonNewFragment;
import com.ixririx.pruksa.fragment.Residence.PanicButtonTestFragment;
import com.ixririx.pruksa.fragment.Residence.ProfileFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentMenuFragment;
import com.ixririx.pruksa.fragment.TabReportFragment;
import com.ixririx.pruksa.fragment.ViewAnnouncementFragment;
import com.ixririx.pruksa.gcm.ServerUtilities;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.merchant.ExploreFragment;
import com.ixririx.pruksa.merchant.FavouriteFragment;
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

public class ResidenceHomeActivityNew extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ExpandableListView drawerList;
    private LinearLayout drawerView;
    /**
     * Created in onCreate; onPostCreate and onConfigurationChanged call into it, so it must exist
     * before either runs.
     */
    private ActionBarDrawerToggle drawerToggle;
    private CharSequence originalTitle;
    private CharSequence currentTitle;
    private String TAG = "ResidenceHomeActivityNew";
    private String androidId,token;
    /**
     * Set in onPause and checked in onResume, so the session check there only runs on a return
     * from pause; onCreate already starts one for the first resume.
     */
    private boolean isPaused = false;
    /**
     * Static, so it survives the activity being recreated. It starts at 0, so the first back press
     * on HomeFragment always falls outside the two-second window and shows the toast instead of
     * exiting.
     */
    private static long lastBackPressTime;
    private String username, companyName, userType, companyLogo, userId, userPhoto, userGender, profileId;
    private TextView usernameText;
    private ImageView photoView;
    private ProgressBar progressBar;
    /**
     * Kept as a field so onDestroy can cancel it.
     */
    AsyncTask<Void, Void, Boolean> registrationTask;
    /**
     * An empty string means GCMRegistrar has no id yet; on an emulator it is never assigned and
     * stays null.
     */
    private String regId;
    /**
     * Set true in each onResume and false only in onDestroy, so it stays true while the activity
     * is paused.
     */
    public static boolean isActivityRunning;


    /**
     * Opens the screen for a drawer child. Positions must match the order of navDrawerItems and of
     * each child list built in onCreate; for example group 7, child 1 is Info Zone > Documents,
     * which opens TabImportantResourceFragment with selectedTab 1. A pair with no case leaves
     * fragment null, so nothing is replaced and the drawer stays open.
     */
    private void navigateToChild(int groupPosition, int childPosition) {
        Fragment fragment = null;
        switch (groupPosition) {
            case 1: // Visitors
                switch (childPosition) {
                    case 0: // Visitors
                        fragment = new TabResidentVisitorsFragment();
                        break;
                    case 1: // Invite Visitor
                        fragment = new InvitationFragment();
                        break;
                }
                break;
            case 2: // My Visit
                switch (childPosition) {
                    case 0: // Pre-Registration
                        fragment = new SearchNeighbourhoodFragmentNew();
                        break;
                    case 1: // My Visits
                        fragment = new TabMyVisitsInfoFragment();
                        break;
                }
                break;
            case 5: // iMerchant
                switch (childPosition) {
                    case 0: // Explore
                        fragment = new ExploreFragment();
                        break;
                    case 1: // Favourite
                        fragment = new FavouriteFragment();
                        break;
                }
                break;
            case 12: // Neighbourhood
                switch (childPosition) {
                    case 0: // Neighbourhood Profile
                        fragment = new NeighbourhoodInformationFragmentNew();
                        Bundle bundle = new Bundle();
                        bundle.putString("caller", "ResidentHomeActivity");
                        fragment.setArguments(bundle);
                        break;
                    case 1: // Facilities
                        fragment = new FacilitiesFragment();
                        break;
                    case 2: // Committee Members
                        fragment = new CommitteeMemberFragment();
                        break;
                }
                break;
            case 7: // Info Zone
                // One bundle is shared by all three Info Zone children; only selectedTab differs,
                // choosing which tab the fragment opens on.
                Bundle infoBundle = new Bundle();
                infoBundle.putString("caller", "ResidentHomeActivity");
                switch (childPosition) {
                    case 0: // Announcements
                        fragment = new TabImportantResourceFragment();
                        infoBundle.putInt("selectedTab", 0);
                        fragment.setArguments(infoBundle);
                        break;
                    case 1: // Documents
                        fragment = new TabImportantResourceFragment();
                        infoBundle.putInt("selectedTab", 1);
                        fragment.setArguments(infoBundle);
                        break;
                    case 2: // Contacts
                        fragment = new TabImportantResourceFragment();
                        infoBundle.putInt("selectedTab", 2);
                        break;
                }
                // Applied again after the switch so that every child, Contacts included, receives
                // the bundle with its selectedTab.
                if (fragment != null) {
                    fragment.setArguments(infoBundle);
                }
                break;
            case 8: // Emergency
                Bundle bundle = new Bundle();
                bundle.putString("caller", "ResidentHomeActivity");
                switch (childPosition) {
                    case 0: // History
                        fragment = new EmergencyHistoryFragment();
                        break;
                    case 1: // Panic Button Testing Mode
                        fragment = new PanicButtonTestFragment();
                        break;
                    case 2: // Emergency Contact
                        fragment = new EmergencyContactFragment();
                        break;
                }
                break;
        }
        // Clearing the back stack first makes the new screen the root, so onBackPressed takes its
        // empty-stack branch instead of popping back into another section. configureToolbar then
        // restores the hamburger indicator and title settings.
        if (fragment != null) {
            clearBackStack();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.frame_container, fragment);
            ft.commit();
            drawerLayout.closeDrawer(drawerView);
            configureToolbar();
        }
    }

    /**
     * Handles taps on a top-level drawer entry. Groups that have children (1, 2, 5, 7, 8, 12) have
     * no case here and leave fragment null, so the tap only expands or collapses them. Group 13
     * shows the logout dialog with the session token and replaces no fragment. onCreate calls this
     * with 0 to show HomeFragment by default.
     */
    private void selectGroupFragment(int groupPosition) {
        Fragment fragment = null;
        switch (groupPosition) {
            case 0: // Home
                fragment = new HomeFragment();
                break;
            case 3: // My Payment
                fragment = new MyPaymentFragment();
                break;
            case 4: // Facility Booking
                fragment = new MyBookingFragment();
                break;
            case 6: // Notifications
                fragment = new NotificationFragment();
                break;
            case 9: // Report
                fragment = new TabReportFragment();
                break;
            case 10: // ePolling
                fragment = new PollListingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ResidentHomeActivity");
                fragment.setArguments(bundle);
                break;
            case 11: // Security
                fragment = new TabResidentSecurityInfoFragment();
                break;
            case 13: // Logout
                AlertDialogManager alert = new AlertDialogManager();
                alert.showLogoutDialog(ResidenceHomeActivityNew.this, token);
                break;
        }
        if (fragment != null) {
            clearBackStack();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.frame_container, fragment);
            ft.commit();
            drawerLayout.closeDrawer(drawerView);
            configureToolbar();
        }
    }

    private void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        // Nothing to do on an empty stack; the call below would fail on getBackStackEntryAt(0).
        if (manager.getBackStackEntryCount() > 0) {
            // Popping inclusively to the id of the first entry removes every entry in one call;
            // with three entries all three are popped. The pop is queued, so it runs before a
            // replace committed right after it.
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Starts two background requests that refresh drawer badges, one for the Notifications group
     * and one for the Announcements child of Info Zone. Each applies only a count above zero; a
     * zero, a failed request or an unparsable reply leaves the badge at its current value, which
     * onCreate sets to 0. Both tasks run on the UI thread through runOnUiThread and change the
     * static drawer lists and adapter, so they depend on onCreate having built them first.
     */
    private void fetchBadgeCounts() {
        AsyncTask<Void, Void, Boolean> notificationCountTask, announcementCountTask;
        notificationCountTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                WebService ws = new WebService();
                RequestParams params = new RequestParams();
                params.put("sAction", "getNotificationCount2");
                params.put("sToken", token);
                params.put("iProfileId", profileId);
                HashMap<String, Object> result = ws.sendRequest(params);
                int count = 0;
                boolean isUpdated = false;
                try {
                    // The reply's data entry is expected to hold a JSON object with an integer
                    // count. A null result or a missing data entry throws NullPointerException,
                    // and both that and a JSON error are caught and logged, leaving count at 0.
                    JSONObject data = new JSONObject(result.get("data").toString());
                    count = data.getInt("count");
                    if (count > 0) {
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Webservice getNotificationCount2 returns null. Error: " + e);
                }
                if (isUpdated) {
                    final int badgeCount = count;
                    // The count is set and the adapter told about it on the UI thread, where
                    // onCreate rebuilds the shared lists.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Finds the item by its localized title instead of its position, so it
                            // still matches if the group order changes.
                            for (NavDrawerItemNew item : CommonUtilities.navDrawerItems) {
                                if (item.getTitle().equals(getString(R.string.txt_notifications))) {
                                    item.setCount(badgeCount);
                                }
                            }
                            CommonUtilities.drawerAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // No onPostExecute is defined, so the return value is never read.
                return null;
            }
        };
        announcementCountTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                WebService ws = new WebService();
                RequestParams params = new RequestParams();
                params.put("sAction", "getAnnouncementCount2");
                params.put("sToken", token);
                HashMap<String, Object> result = ws.sendRequest(params);
                int count = 0;
                boolean isUpdated = false;
                try {
                    // Unlike the notification reply, this one is an array and only its first row's
                    // count is read; an empty array throws JSONException, which is caught.
                    JSONArray data = new JSONArray(result.get("data").toString());
                    JSONObject row = data.getJSONObject(0);
                    count = row.getInt("count");
                    if (count > 0) {
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Webservice getAnnouncementCount returns null. Error: " + e);
                }
                if (isUpdated) {
                    final int badgeCount = count;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Walks every group but changes only children of the Info Zone group
                            // whose title is Announcements, the one child created with a badge
                            // count.
                            for (Map.Entry<String, List<NavDrawerItemChildNew>> entry : CommonUtilities.navDrawerChildItems.entrySet()) {
                                String parent = entry.getKey();
                                List<NavDrawerItemChildNew> children = entry.getValue();
                                if (parent.equals(getString(R.string.txt_info_zone))) {
                                    for (NavDrawerItemChildNew child : children) {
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
        // The two tasks update different drawer entries, so the order in which they finish does
        // not matter.
        CommonUtilities.executeAsyncTask(notificationCountTask);
        CommonUtilities.executeAsyncTask(announcementCountTask);
    }

    /**
     * Each call looks up the toolbar again, makes it the support action bar, and reapplies the
     * hamburger indicator with the title hidden.
     */
    public void configureToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press and is only closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment homeFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
            Log.d(TAG, "count: " + fragmentManager.getBackStackEntryCount());
            // With entries on the stack, the back press pops one after the special cases below
            // run.
            if (fragmentManager.getBackStackEntryCount() > 0) {

                // At depth 1, some screens are swapped for a fixed parent screen before the pop:
                // contact, unit-resident and information screens go to ProfileFragment with the
                // action bar hidden, while payment, facilities, resources, shared poll and explore
                // screens go to ResidentMenuFragment. The replace is committed before
                // popBackStack, so both are queued in that order.
                if (fragmentManager.getBackStackEntryCount() == 1) {

                    getSupportActionBar().show();
                    if (homeFragment instanceof EmergencyContactFragment || homeFragment instanceof MyUnitResidentsListFragment ||
                            homeFragment instanceof InformationFragment) {
                        Fragment fragment = new ProfileFragment();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frame_container, fragment);
                        ft.commit();
                        getSupportActionBar().hide();
                    } else if (homeFragment instanceof MyPaymentFragment || homeFragment instanceof FacilitiesFragment ||
                            homeFragment instanceof TabImportantResourceFragment || homeFragment instanceof SharedPollFragment ||
                            homeFragment instanceof ExploreFragment) {
                        Fragment fragment = new ResidentMenuFragment();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frame_container, fragment);
                        ft.commit();
                    }
                } else if (fragmentManager.getBackStackEntryCount() == 2) {
                    // At depth 2 the listed detail screens get the action bar shown again before
                    // the pop.
                    if (homeFragment instanceof PollResultNewFragment || homeFragment instanceof MyPaymentAddFragment ||
                            homeFragment instanceof EmergencyContactDetailFragment || homeFragment instanceof ViewAnnouncementFragment
                            || homeFragment instanceof EmergencyContactCreateNewFragment || homeFragment instanceof EmergencyAddNeighbourFragment
                            || homeFragment instanceof EmergencyContactEditFragment) {
                        getSupportActionBar().show();
                    }
                }
                fragmentManager.popBackStack(); //go back to previous screen
            } else {
                // With an empty stack on HomeFragment, exiting needs two presses within 2000 ms.
                // For example, a press at 10000 shows the toast and stores 10000; a press at 11500
                // passes 10000 + 2000 > 11500 and exits, while one at 12500 fails and shows the
                // toast again.
                if (homeFragment instanceof HomeFragment) {
                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        super.onBackPressed();
                        finish();

                        // When the shared flag is set, finishAffinity also closes the other
                        // activities below this one in the task, and the flag is reset.
                        if (CommonUtilities.advertisementClosedFlag) {
                            finishAffinity();
                            CommonUtilities.advertisementClosedFlag = false;
                        }
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                    }
                    // Updated on every press, including the one that exits.
                    lastBackPressTime = System.currentTimeMillis();
                } else if (homeFragment instanceof PanicButtonNewFragment || homeFragment instanceof PanicButtonTestFragment) {
                    // Panic button screens ignore the back key so they cannot be left this way.
                    Log.d(TAG, "Cannot be close because is panic button");
                } else {
                    // Any other root screen goes back to HomeFragment; ProfileFragment gets the
                    // toolbar set up again first.
                    if (homeFragment instanceof ProfileFragment) {
                        configureToolbar();
                    }
                    Fragment fragment = new HomeFragment();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the drawer toggle adjust its indicator to the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the session check in the background before the layout is built.
        CommonUtilities.executeAsyncTask(new CheckSession(this));
        setContentView(R.layout.activity_home);
        CommonUtilities.setOrientationByScreenSize(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        originalTitle = currentTitle = getTitle();
        drawerView = (LinearLayout) findViewById(R.id.navDrawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);
        //get session
        SessionManager manager = new SessionManager(getApplicationContext());
        HashMap<String, String> user = manager.getUserDetails();
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        profileId = user.get("profileid");

        // Sent with the push registration below as the device id.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // skip GCM setup on emulator
        if (!CommonUtilities.isEmulator()) {
            // These checks run only off the emulator, so on an emulator regId is never read from
            // GCMRegistrar and stays null.
            com.google.android.gcm.GCMRegistrar.checkDevice(this);
            com.google.android.gcm.GCMRegistrar.checkManifest(this);

            // Registered only in this branch; onDestroy unregisters it inside a try block, which
            // also covers the emulator case where this line never ran.
            CommonUtilities.registerAppReceiver(this, displayMessageReceiver, new IntentFilter("com.ixririx.pruksa.DISPLAY_MESSAGE"));
            regId = com.google.android.gcm.GCMRegistrar.getRegistrationId(this);

            // Check if regid already presents
            if (regId.equals("")) {
                // Starts a registration request without touching regId, so it stays empty for this
                // launch and the server registration below is skipped until a later launch finds a
                // stored id.
                com.google.android.gcm.GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");

            }
            Log.i(TAG, "Device registered: regId = " + regId);

            // Status bar colouring needs API 21 or later, and sits inside the non-emulator branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.actionbar_background));
            }
        }
        final ResidenceHomeActivityNew activity = this;
        // Fills the static CommonUtilities device fields, then registers with the app server only
        // when regId is non-empty. On an emulator regId is null, so regId.equals throws
        // NullPointerException, which is caught and logged as expected.
        registrationTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Device details sent with the registration
                CommonUtilities.gcmDeviceType = "android";
                // The alias is the user id with a fixed prefix; a user id of 42 gives EPIC_42.
                CommonUtilities.gcmDeviceAlias = "EPIC_" + userId;
                CommonUtilities.gcmPushEnabled = "Y";
                CommonUtilities.deviceModel = android.os.Build.MODEL;
                CommonUtilities.gcmDeviceId = androidId;
                try {
                    // Check if regid already presents
                    if (!regId.equals("")) {

                        // Register on our server
                        ServerUtilities.registerDevice(activity, token, CommonUtilities.gcmDeviceType, CommonUtilities.gcmDeviceAlias, CommonUtilities.gcmPushEnabled, CommonUtilities.deviceModel, regId, androidId);
                    }
                } catch (NullPointerException e) {
                    if (regId == null) {
                        Log.i(TAG, "No need to worry, regId is null because it's in emulator");
                    } else {
                        Log.e(TAG, "Please check this error:" + e);
                    }
                }
                return null;
            }
        };

        CommonUtilities.executeAsyncTask(registrationTask);

        // Populate Navigation Drawer with options
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.drawer_header, drawerList, false);
        // The header is added before setAdapter, as older list views require; it is not
        // selectable, and group and child listeners still receive adapter positions.
        drawerList.addHeaderView(header, null, false);

        usernameText = (TextView) findViewById(R.id.tv_header_username);
        usernameText.setText(username);

        photoView = (ImageView) findViewById(R.id.img_photo);
        progressBar = (ProgressBar) findViewById(R.id.pBar);

        new DownloadProfilePhoto(userPhoto, userGender,
                progressBar, photoView).execute();

        RelativeLayout drawerHeader = (RelativeLayout) findViewById(R.id.drawer_header);
        // The header opens ProfileFragment as a new root screen; setSelection(0) scrolls the
        // drawer list back to its first position.
        drawerHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new ProfileFragment();
                clearBackStack();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.frame_container, fragment);
                ft.commit();
                drawerLayout.closeDrawer(drawerView);
                drawerList.setSelection(0);
            }
        });
        // The lists are static and outlive the activity, so they are emptied first; without this a
        // recreated activity would add a second set of 14 groups.
        CommonUtilities.navDrawerItems.clear();
        CommonUtilities.navDrawerChildItems.clear();

        List<NavDrawerItemChildNew> myUnitVisitors;
        List<NavDrawerItemChildNew> myUnitMyVisit;
        List<NavDrawerItemChildNew> infoZone;
        List<NavDrawerItemChildNew> emergency;
        List<NavDrawerItemChildNew> neighbourhood;
        List<NavDrawerItemChildNew> eMerchant;

        // header menu
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_home), R.drawable.navi_icon_home));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_visitors), R.drawable.navi_icon_visitors));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_my_visit), R.drawable.navi_icon_my_profile));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_my_payment), R.drawable.sidemenu_payment));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_facility_booking), R.drawable.navi_icon_facility_booking));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_imerchant), R.drawable.navi_icon_imerchant));
        // The third argument is the starting badge count; only this group and the Announcements
        // child are created with one, and fetchBadgeCounts later sets them.
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_notifications), R.drawable.icn_notification, 0));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_info_zone), R.drawable.navi_icon_important_resources));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_emergency), R.drawable.icn_panicbutton_side));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_report), R.drawable.icn_report2));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_epolling), R.drawable.navi_icon_epolling));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_security), R.drawable.navi_icon_security));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_neighbourhood), R.drawable.navi_icon_neighbourhood));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_logout), R.drawable.navi_icon_logout));

        // child menu
        // Visitors
        myUnitVisitors = new ArrayList<>();
        myUnitVisitors.add(new NavDrawerItemChildNew(getString(R.string.txt_visitors)));
        myUnitVisitors.add(new NavDrawerItemChildNew(getString(R.string.txt_invite_visitor)));

        // My Visit
        myUnitMyVisit = new ArrayList<>();
        myUnitMyVisit.add(new NavDrawerItemChildNew(getString(R.string.txt_pre_registration)));
        myUnitMyVisit.add(new NavDrawerItemChildNew(getString(R.string.txt_my_visit)));

        // Info Zone
        infoZone = new ArrayList<>();
        infoZone.add(new NavDrawerItemChildNew(getString(R.string.txt_announcements), 0));
        infoZone.add(new NavDrawerItemChildNew(getResources().getString(R.string.txt_documents)));
        infoZone.add(new NavDrawerItemChildNew(getResources().getString(R.string.txt_contacts)));

        // Emergency
        emergency = new ArrayList<>();
        emergency.add(new NavDrawerItemChildNew(getString(R.string.txt_history)));
        emergency.add(new NavDrawerItemChildNew(getString(R.string.txt_testing_mode)));
        emergency.add(new NavDrawerItemChildNew(getString(R.string.txt_emergency_contact)));

        // Neighbourhood
        neighbourhood = new ArrayList<>();
        neighbourhood.add(new NavDrawerItemChildNew(getString(R.string.txt_neighbourhood_profile)));
        neighbourhood.add(new NavDrawerItemChildNew(getString(R.string.txt_facilities)));
        neighbourhood.add(new NavDrawerItemChildNew(getString(R.string.txt_committee_members)));

        // eMerchant
        eMerchant = new ArrayList<>();
        eMerchant.add(new NavDrawerItemChildNew(getString(R.string.txt_explore)));
        eMerchant.add(new NavDrawerItemChildNew(getString(R.string.txt_favourite)));

        // Children are keyed by the group's localized title, and every group gets an entry, with
        // an empty list for groups without children.
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_home), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_visitors), myUnitVisitors);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_my_visit), myUnitMyVisit);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_my_payment), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_facility_booking), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_imerchant), eMerchant);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_notifications), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_info_zone), infoZone);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_emergency), emergency);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_report), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_epolling), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_security), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_neighbourhood), neighbourhood);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_logout), new ArrayList<NavDrawerItemChildNew>());

        // Kept in a static field so the badge runnables in fetchBadgeCounts can notify it.
        CommonUtilities.drawerAdapter = new CustomExpandAdapter(this, CommonUtilities.navDrawerItems, CommonUtilities.navDrawerChildItems);
        drawerList.setAdapter(CommonUtilities.drawerAdapter);
        drawerList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        // Set up the toolbar
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Both drawer callbacks only invalidate the options menu so it is prepared again for the
        // new drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.navi_icon_drawer_hamburger,  /* nav drawer image to replace 'Up' caret */
                R.string.app_name,   /* "open drawer" description for accessibility */
                R.string.app_name    /* "close drawer" description for accessibility */) {
            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu(); /* creates call to onPrepareOptionsMenu() */

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); /* creates call to onPrepareOptionsMenu() */

            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Only on a fresh start; on recreation the fragment manager restores the fragment already
        // in frame_container.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String caller = extras.getString("caller");
                // Passes the ten VISIT_ extras unchanged into the arguments of
                // PreRegistration2Fragment, without clearing the back stack.
                if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {
                    String companyId = extras.getString("VISIT_COMPANY_ID");
                    String companyName = extras.getString("VISIT_COMPANY_NAME");
                    String personId = extras.getString("VISIT_PERSON_ID");
                    String personName = extras.getString("VISIT_PERSON_NAME");
                    String personEmail = extras.getString("VISIT_PERSON_EMAIL");
                    String unitId = extras.getString("VISIT_UNIT_ID");
                    String unitNo = extras.getString("VISIT_UNIT_NO");
                    String block = extras.getString("VISIT_BLOCK");
                    String level = extras.getString("VISIT_LEVEL");
                    String street = extras.getString("VISIT_STREET");
                    Fragment fragment = new PreRegistration2Fragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("VISIT_COMPANY_ID", companyId);
                    bundle.putString("VISIT_COMPANY_NAME", companyName);
                    bundle.putString("VISIT_PERSON_ID", personId);
                    bundle.putString("VISIT_PERSON_NAME", personName);
                    bundle.putString("VISIT_PERSON_EMAIL", personEmail);
                    bundle.putString("VISIT_UNIT_ID", unitId);
                    bundle.putString("VISIT_UNIT_NO", unitNo);
                    bundle.putString("VISIT_BLOCK", block);
                    bundle.putString("VISIT_LEVEL", level);
                    bundle.putString("VISIT_STREET", street);
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                    Log.d(TAG, "Redirected login from ----->" + caller);
                } else if (caller.equalsIgnoreCase("ProfileFragment")) {
                    Fragment fragment = new ProfileFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                } else if (caller.equalsIgnoreCase("EditProfileFragment")) {
                    Fragment fragment = new ProfileFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                }
            } else {
                // With no extras the screen opens on the Home group.
                selectGroupFragment(0);
            }
        }
        // Show Badge
        fetchBadgeCounts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cleared first so any other code checking the flag sees the activity as gone during
        // teardown.
        isActivityRunning = false;
        // Cancel AsyncTask
        if (registrationTask != null) {
            // cancel(true) may interrupt the registration if it is still running.
            registrationTask.cancel(true);
        }
        // Both calls share one try, so if unregisterReceiver throws, GCMRegistrar.onDestroy is
        // skipped; the error is only logged.
        try {
            // Unregister Broadcast Receiver
            unregisterReceiver(displayMessageReceiver);

            com.google.android.gcm.GCMRegistrar.onDestroy(this);

        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (currentFragment instanceof PanicButtonNewFragment || currentFragment instanceof PanicButtonTestFragment) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * syncState runs after the restore so the toggle's indicator matches whether the drawer is
     * open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isPaused) {
            isPaused = false;
            CommonUtilities.executeAsyncTask(new CheckSession(this));
        }
        isActivityRunning = true;
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                selectGroupFragment(groupPosition);
                // Returning false keeps the list's default handling, so groups with children still
                // expand or collapse on the same tap.
                return false;
            }
        });
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                navigateToChild(groupPosition, childPosition);
                // Returning false leaves the list's default child click handling in place.
                return false;
            }
        });
    }

    /**
     * Receiving display message broadcasts
     */
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();
        }
    };

    @Override
    public void setTitle(CharSequence title) {
        currentTitle = title;
        getSupportActionBar().setTitle(currentTitle);
    }
}
