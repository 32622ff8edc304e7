/*
 * Hosts the visitor member's home screen: a toolbar, an expandable navigation drawer, and one
 * frame container whose fragment is swapped as the user picks drawer entries. onCreate reads the
 * user's details from the session and starts a session check, GCM setup and a background device
 * registration. It also builds the drawer's groups and children into shared lists on
 * CommonUtilities, then picks the first fragment from the launching intent's "caller" extra.
 * Drawer clicks, wired in onResume, go through showGroupFragment and showChildFragment, which
 * clear the back stack before replacing the container. loadBadgeCounts fetches notification and
 * announcement counts off the main thread and writes them into the shared drawer items.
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

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.pruksa.fragment.MyAccount.UserProfileFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.NotificationFragment;
import com.ixririx.pruksa.fragment.PreRegistration2Fragment;
import com.ixririx.pruksa.fragment.SettingFragment;
import com.ixririx.pruksa.fragment.Visitor.VisitorMemberHomeFragment;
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

public class VisitorMemberHomeActivityNew extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ExpandableListView drawerList;
    private android.support.v4.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Holds the latest value passed to setTitle; both this and initialTitle start from the
     * activity title in onCreate.
     */
    private CharSequence title;
    private CharSequence initialTitle;
    private String logTag = "VisitorMemberHomeActivityNew";
    /**
     * Set in onPause and cleared in onResume, so the session check runs again only after a real
     * pause. The first resume right after onCreate is skipped because onCreate already started a
     * check.
     */
    private boolean wasPaused = false;
    /**
     * Static, so the time of the last back press on the home fragment outlives this instance;
     * onBackPressed compares it with the clock to detect a second press within two seconds.
     */
    private static long lastBackPressTime = 0;

    /**
     * Copied from the session in onCreate. token and profileId go into the notification count
     * request, and userId into the announcement request and the device alias. token is also used
     * for logout and device registration.
     */
    private String userName;
    private String companyName;
    private String userType;
    private String companyLogo;
    private String token;
    private String userId;
    private String userPhoto;
    private String userGender;
    private String profileId;

    private TextView tvHeaderUsername;
    private ImageView imgPhoto;
    private ProgressBar progressBar;
    /**
     * The drawer panel that closeDrawer is called with after a fragment is chosen; it contains the
     * expandable list.
     */
    private LinearLayout navDrawerView;

    /**
     * For registering with GCM
     */
    private String androidId;
    /**
     * Stays null on an emulator because the GCM block in onCreate is skipped; registerTask's
     * NullPointerException handler tells that case apart.
     */
    private String regId;
    /**
     * Kept as a field so onDestroy can cancel the registration if it is still pending.
     */
    AsyncTask<Void, Void, Boolean> registerTask;
    /**
     * Static and public, so code outside this activity can read it; set true in each onResume and
     * false only in onDestroy.
     */
    public static boolean isActivityResumed;

    /**
     * Show the fragments when click the group menu item
     */
    private void showGroupFragment(int position) {
        // Positions follow the order the groups are added in onCreate: home, notifications, my
        // visit, settings, logout. Only the cases that create a fragment set this variable, so the
        // replace step below is skipped for the others.
        android.support.v4.app.Fragment otherSectionFragment = null;

        android.support.v4.app.Fragment fragment;

        switch (position) {
            case 0:
                fragment = new VisitorMemberHomeFragment();
                otherSectionFragment = fragment;
                break;
            case 1:
                fragment = new NotificationFragment();
                otherSectionFragment = fragment;
                break;
            // Group 2 has child entries, so no fragment is shown here. The group click listener
            // returns false, which lets the list expand or collapse the group instead.
            case 2:
                break;
            case 3:
                fragment = new SettingFragment();
                otherSectionFragment = fragment;
                break;
            // Logout opens a dialog with the session token and leaves the current fragment and the
            // open drawer as they are.
            case 4:
                AlertDialogManager dialog = new AlertDialogManager();
                dialog.showLogoutDialog(this, token);
                break;
        }

        if (otherSectionFragment != null) {
            // Insert the fragment by replacing any existing fragment
            clearFragmentBackStack();
            // Clearing the back stack just before this means a drawer choice starts a fresh root,
            // so Back afterwards never returns into fragments pushed from the previous section.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, otherSectionFragment);
            fragmentTransaction.commit();
            // Close the navigation drawer
            drawerLayout.closeDrawer(navDrawerView);
        }
    }

    /**
     * Show the fragments when click the child menu item
     */
    private void showChildFragment(int position, int childPosition) {
        android.support.v4.app.Fragment otherSectionFragment = null;

        // Only group 2 (my visit) has children: child 0 opens SearchNeighbourhoodFragmentNew and
        // child 1 opens TabMyVisitsInfoFragment. Any other pair leaves the fragment null and does
        // nothing.
        if (position == 2) {
            switch (childPosition) {
                case 0:
                    otherSectionFragment = new SearchNeighbourhoodFragmentNew();
                    break;
                case 1:
                    otherSectionFragment = new TabMyVisitsInfoFragment();
                    break;
            }
        }
        if (otherSectionFragment != null) {
            // Insert the fragment by replacing any existing fragment
            clearFragmentBackStack();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, otherSectionFragment);
            fragmentTransaction.commit();
            // Close the navigation drawer
            drawerLayout.closeDrawer(navDrawerView);
        }
    }

    /**
     * Clear all the previous fragment in the backstack
     */
    private void clearFragmentBackStack() {
        FragmentManager fm = this.getSupportFragmentManager();
        // With an empty stack there is no entry 0 to look up, so the pop is skipped. Popping to
        // the oldest entry's id with the inclusive flag (1) removes every entry; for example,
        // three stacked fragments are all popped. The pop is queued before the caller's replace,
        // so it runs first.
        if (fm.getBackStackEntryCount() > 0) {
            // 1 pops the first entry inclusive
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 1);
        }
    }

    /**
     * Load the notification and announcement counts from the server
     */
    private void loadBadgeCounts() {
        // Two independent tasks, one per badge. Each parses its own response shape and, only on
        // success with a positive count, writes into the shared drawer items and asks the adapter
        // to redraw.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                HashMap response;
                WebService ws = new WebService();

                RequestParams webParam = new RequestParams();
                webParam.put("sAction", "getNotificationCount2");
                webParam.put("sToken", token);
                webParam.put("iProfileId", profileId);

                response = ws.sendRequest(webParam);

                boolean wasNoError;
                int notificationCount = 0;

                try {
                    // The notification reply's "data" holds a JSON object whose "count" field is
                    // the number. A null response or a missing "data" ends in the
                    // NullPointerException handler.
                    JSONObject responseObject = new JSONObject(response.get("data").toString());
                    notificationCount = responseObject.getInt("count");
                    // Only a positive count counts as success, so a reply of 0 leaves the item's
                    // count as it was. For example, a reply of 3 sets the notifications item to 3,
                    // and a later reply of 0 keeps 3.
                    wasNoError = (notificationCount > 0);
                } catch (JSONException e) {
                    Log.e(logTag, "getNotificationCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                    wasNoError = false;
                } catch (NullPointerException e) {
                    Log.e(logTag, "Webservice getNotificationCount returns null. Error: " + e);
                    wasNoError = false;
                }

                if (wasNoError) {
                    // Get new notifications count and update counter
                    for (NavDrawerItemNew item : CommonUtilities.navDrawerItems) {
                        if (item.getTitle().equals(getString(R.string.txt_notifications))) {
                            item.setCount(notificationCount);
                        }
                    }
                    // Adapter notifications must run on the main thread, while doInBackground runs
                    // on a worker thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            CommonUtilities.drawerAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // The Boolean result is never read; neither task defines onPostExecute.
                return null;
            }
        };

        AsyncTask<Void, Void, Boolean> taskAnnc = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                HashMap response;
                WebService ws = new WebService();

                RequestParams webParam = new RequestParams();
                webParam.put("sAction", "getAnnouncementCount");
                webParam.put("iCompanyUserId", userId);

                response = ws.sendRequest(webParam);

                boolean wasNoError;
                int announcementCount = 0;
                try {
                    // Unlike the notification reply, "data" here is a JSON array and the count
                    // comes from its first element. An empty array makes getJSONObject(0) throw a
                    // JSONException, which is handled as a failure.
                    JSONArray responseObject = new JSONArray(response.get("data").toString());
                    announcementCount = responseObject.getJSONObject(0).getInt("count");
                    wasNoError = (announcementCount > 0);
                } catch (JSONException e) {
                    Log.e(logTag, "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                    wasNoError = false;
                } catch (NullPointerException e) {
                    Log.e(logTag, "Webservice getAnnouncementCount returns null. Error: " + e);
                    wasNoError = false;
                }

                if (wasNoError) {
                    // Searches the shared child map for the group keyed by the info-zone title and
                    // sets the count on its announcements child. When no such key is present, the
                    // loop changes nothing.
                    for (Map.Entry<String, List<NavDrawerItemChildNew>> entry : CommonUtilities.navDrawerChildItems.entrySet()) {
                        String key = entry.getKey();
                        List<NavDrawerItemChildNew> value = entry.getValue();
                        if (key.equals(getString(R.string.txt_info_zone))) {
                            // Get new announcement count and update counter
                            for (NavDrawerItemChildNew itemChild : value) {
                                if (itemChild.getTitle().equals(getString(R.string.txt_announcements))) {
                                    itemChild.setCount(announcementCount);
                                }
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            CommonUtilities.drawerAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return null;
            }
        };

        // Both tasks are started back to back without waiting on each other. They write to
        // different drawer items, so their finishing order does not matter.
        CommonUtilities.executeAsyncTask(task);
        CommonUtilities.executeAsyncTask(taskAnnc);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and does nothing else on that press.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            // Fragments pushed on the back stack are popped one per press.
            if (fm.getBackStackEntryCount() > 0) {
                // When the last entry is about to be popped, the action bar is shown again for the
                // root fragment beneath it.
                if (fm.getBackStackEntryCount() == 1) {
                    getSupportActionBar().show();
                }
                fm.popBackStack();
            } else {
                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                // With an empty stack on the home fragment, the first press shows a hint and a
                // second press within 2000 ms leaves. Example: a press at 10000 ms shows the toast
                // and stores 10000. A press at 11500 ms passes 12000 > 11500 and finishes. A press
                // at 12500 ms would show the toast again.
                if (fragment instanceof VisitorMemberHomeFragment) {
                    if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
                        super.onBackPressed();
                        finish();
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                    }
                    // Updated on every press, so each toast restarts the two-second window.
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    // Any other root fragment is replaced by the home fragment rather than
                    // closing, so leaving the activity always goes through the home screen.
                    VisitorMemberHomeFragment vistorFragment = new VisitorMemberHomeFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, vistorFragment);
                    fragmentTransaction.commit();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes, such as rotation, to keep its indicator
        // consistent with the drawer.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session check starts before the layout is set and runs in the background alongside
        // the rest of onCreate.
        CommonUtilities.executeAsyncTask(new CheckSession(this));
        setContentView(R.layout.activity_home);

        CommonUtilities.setOrientationByScreenSize(this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        String rUsername;
        String rCompanyname;
        String rUsertype;
        String rCompanylogo;
        String rUserid;
        String rToken;
        String rUserphoto;
        String rUsergender;
        String rProfileId;

        title = initialTitle = getTitle();
        navDrawerView = (LinearLayout) findViewById(R.id.navDrawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);

        // Get the user details from the session
        SessionManager sessionManager = new SessionManager(getApplicationContext());
        // HashMap.get returns null for any key the session lacks, and such nulls are copied
        // unchanged into the fields below.
        HashMap<String, String> session = sessionManager.getUserDetails();
        rUsername = session.get("username");
        rCompanyname = session.get("companyname");
        rUsertype = session.get("usertype");
        rCompanylogo = session.get("companylogo");
        rUserid = session.get("userid");
        rToken = session.get("token");
        rUserphoto = session.get("userphoto");
        rUsergender = session.get("usergender");
        rProfileId = session.get("profileid");

        userName = rUsername;
        companyName = rCompanyname;
        userType = rUsertype;
        companyLogo = rCompanylogo;
        userId = rUserid;
        token = rToken;
        userPhoto = rUserphoto;
        userGender = rUsergender;
        profileId = rProfileId;

        // The ANDROID_ID value becomes the device id sent with the server registration.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // On an emulator the GCM checks, the receiver registration and regId are all skipped,
        // which leaves regId null.
        if (!CommonUtilities.isEmulator()) {
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(this);

            // Make sure the manifest was properly set
            GCMRegistrar.checkManifest(this);

            // Register custom Broadcast receiver to show messages on activity
            CommonUtilities.registerAppReceiver(this, mDisplayReceiver, new IntentFilter(
                    "com.ixririx.pruksa.DISPLAY_MESSAGE"));

            // Get GCM registration id
            regId = GCMRegistrar.getRegistrationId(this);

            // Check if regid already presents
            if (regId.equals("")) {
                // Registration is not present, register now with GCM
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            }
            // Logged even right after register is called, when regId is still the empty string;
            // GCM delivers a new id asynchronously.
            Log.i(logTag, "Device registered: regId = " + regId);
        }

        // Register the device on the server
        registerTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Set the device registration details
                CommonUtilities.gcmDeviceType = "android";
                // The alias joins a fixed prefix with the user id; for example, userId "42" gives
                // "EPIC_42".
                CommonUtilities.gcmDeviceAlias = "EPIC_" + userId;
                CommonUtilities.gcmPushEnabled = "Y";
                CommonUtilities.deviceModel = Build.MODEL;
                CommonUtilities.gcmDeviceId = androidId;
                try {
                    if (!regId.equals("")) {
                        // A GCM registration id exists, register it on the server
                        ServerUtilities.registerDevice(VisitorMemberHomeActivityNew.this, token,
                                CommonUtilities.gcmDeviceType, CommonUtilities.gcmDeviceAlias, CommonUtilities.gcmPushEnabled,
                                CommonUtilities.deviceModel, regId, androidId);
                    }
                } catch (NullPointerException e) {
                    // A null regId, as on an emulator, makes regId.equals throw; that case is
                    // logged at info level and any other NullPointerException at error level.
                    if (regId == null) {
                        Log.i(logTag, "No need to worry, regId is null because it's in emulator");
                    } else {
                        Log.e(logTag, "Please check this error:" + e);
                    }
                }
                return null;
            }
        };

        CommonUtilities.executeAsyncTask(registerTask);

        // Add the drawer header above the list
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.drawer_header, drawerList, false);
        drawerList.addHeaderView(header, null, false);

        tvHeaderUsername = (TextView) findViewById(R.id.tv_header_username);
        // Activity-level findViewById reaches the header's views because the header is now part of
        // the view hierarchy.
        tvHeaderUsername.setText(userName);

        imgPhoto = (ImageView) findViewById(R.id.img_photo);
        progressBar = (ProgressBar) findViewById(R.id.pBar);

        new DownloadProfilePhoto(userPhoto, userGender, progressBar, imgPhoto).execute();

        // Click header user profile to update profile
        RelativeLayout drawerHeader = (RelativeLayout) findViewById(R.id.drawer_header);
        drawerHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Follows the same steps as a drawer choice: clear the back stack, replace the
                // container, close the drawer. setSelection(0) then scrolls the list back to its
                // first row.
                clearFragmentBackStack();
                android.support.v4.app.Fragment fragment = new UserProfileFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.commit();
                // Closing drawer on item click
                drawerLayout.closeDrawer(navDrawerView);
                drawerList.setSelection(0);
            }
        });

        // Feed some values to the Expandable List view
        // Add Groups Items
        CommonUtilities.navDrawerItems.clear();
        CommonUtilities.navDrawerChildItems.clear();
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_home), R.drawable.navi_icon_home));
        // Only the notifications group is created with a count argument, starting at 0, which
        // loadBadgeCounts may later raise.
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_notifications), R.drawable.icn_notification, 0));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_my_visit), R.drawable.navi_icon_my_profile));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_settings), R.drawable.navi_icon_settings));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_logout), R.drawable.navi_icon_logout));

        // Add Children Items
        List<NavDrawerItemChildNew> chdMyEntIds = new ArrayList<>();
        chdMyEntIds.add(new NavDrawerItemChildNew(getString(R.string.txt_pre_registration)));
        chdMyEntIds.add(new NavDrawerItemChildNew(getString(R.string.txt_my_visit)));

        // Child lists are keyed by group title, so every group gets an entry, which is empty when
        // the group has no children.
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_home), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_notifications), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_my_visit), chdMyEntIds);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_settings), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_logout), new ArrayList<NavDrawerItemChildNew>());

        // Set the adapter for the list view
        CommonUtilities.drawerAdapter = new CustomExpandAdapter(this, CommonUtilities.navDrawerItems, CommonUtilities.navDrawerChildItems);
        drawerList.setAdapter(CommonUtilities.drawerAdapter);
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Enabling action bar app icon and behaving it as toggle button
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The toggle ties the toolbar's home button to the drawer; its callbacks invalidate the
        // options menu on each open and close.
        drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.navi_icon_drawer_hamburger, //nav menu toggle icon
                R.string.app_name, // nav drawer open - description for accessibility
                R.string.app_name // nav drawer close - description for accessibility
        ) {
            public void onDrawerClosed(View view) {
                // Call onPrepareOptionsMenu()
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View view) {
                // Call onPrepareOptionsMenu()
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // On recreation the FragmentManager restores the previous fragments itself, so a starting
        // fragment is chosen only on a fresh start.
        if (savedInstanceState == null) {
            // on first time display view for first nav item
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // The caller extra, compared case-insensitively, picks the starting fragment. A
                // visit registration caller opens PreRegistration2Fragment with the visit details;
                // SettingFragment and EditProfileFragment reopen settings or the profile.
                String caller = bundle.getString("caller");
                if (caller != null) {
                    if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {
                        // The ten visit extras are copied under the same keys into the fragment's
                        // arguments, and any missing extra is passed on as null.
                        String visitCompanyId = bundle.getString("VISIT_COMPANY_ID");
                        String visitCompanyName = bundle.getString("VISIT_COMPANY_NAME");
                        String visitPersonId = bundle.getString("VISIT_PERSON_ID");
                        String visitPersonName = bundle.getString("VISIT_PERSON_NAME");
                        String visitPersonEmail = bundle.getString("VISIT_PERSON_EMAIL");
                        String visitUnitId = bundle.getString("VISIT_UNIT_ID");
                        String visitUnitNo = bundle.getString("VISIT_UNIT_NO");
                        String visitBlock = bundle.getString("VISIT_BLOCK");
                        String visitLevel = bundle.getString("VISIT_LEVEL");
                        String visitStreet = bundle.getString("VISIT_STREET");
                        android.support.v4.app.Fragment fragment = new PreRegistration2Fragment();
                        Bundle args = new Bundle();
                        args.putString("VISIT_COMPANY_ID", visitCompanyId);
                        args.putString("VISIT_COMPANY_NAME", visitCompanyName);
                        args.putString("VISIT_PERSON_ID", visitPersonId);
                        args.putString("VISIT_PERSON_NAME", visitPersonName);
                        args.putString("VISIT_PERSON_EMAIL", visitPersonEmail);
                        args.putString("VISIT_UNIT_ID", visitUnitId);
                        args.putString("VISIT_UNIT_NO", visitUnitNo);
                        args.putString("VISIT_BLOCK", visitBlock);
                        args.putString("VISIT_LEVEL", visitLevel);
                        args.putString("VISIT_STREET", visitStreet);
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, fragment);
                        fragmentTransaction.commit();
                        Log.d(logTag, "Redirected login from ----->" + caller);
                    } else if (caller.equalsIgnoreCase("SettingFragment")) {
                        android.support.v4.app.Fragment fragment = new SettingFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, fragment);
                        fragmentTransaction.commit();
                    } else if (caller.equalsIgnoreCase("EditProfileFragment")) {
                        android.support.v4.app.Fragment fragment = new UserProfileFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, fragment);
                        fragmentTransaction.commit();
                    }
                }
            } else {
                // select first item
                showGroupFragment(0);
            }
        }

        // Runs on every creation, including recreation after rotation, so the badge counts are
        // fetched each time the activity is built.
        loadBadgeCounts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        isActivityResumed = false;
        if (registerTask != null) {
            // cancel(true) allows the worker thread to be interrupted if the registration is still
            // running.
            registerTask.cancel(true);
        }
        // The receiver is registered only when not on an emulator, so unregistering can throw
        // here. The broad catch logs that failure and also covers GCMRegistrar.onDestroy.
        try {
            // Unregister Broadcast Receiver
            unregisterReceiver(mDisplayReceiver);

            // Clear internal resources.
            GCMRegistrar.onDestroy(this);

        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle sees home button presses first and opens or closes the drawer,
        // consuming the event.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator with the drawer's open or closed state after any saved state has
        // been restored.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasPaused) {
            wasPaused = false;
            CommonUtilities.executeAsyncTask(new CheckSession(this));
        }

        isActivityResumed = true;
        // Both listeners are set again on each resume. Returning false lets ExpandableListView
        // also do its default handling, such as expanding the my-visit group to show its children.
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int position, long id) {
                showGroupFragment(position);
                return false;
            }

        });
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                showChildFragment(groupPosition, childPosition);
                return false;
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is stored and passed to the action bar, although onCreate turns off the action
        // bar's title display.
        this.title = title;
        getSupportActionBar().setTitle(this.title);
    }

    /**
     * Receiving push messages
     */
    private final BroadcastReceiver mDisplayReceiver = new BroadcastReceiver() {
        // Acquires a wake lock to wake the device and releases it straight away; the intent's
        // contents are not read.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());
            // Release the wake lock if it's been obtained.
            WakeLocker.release();
        }
    };
}
