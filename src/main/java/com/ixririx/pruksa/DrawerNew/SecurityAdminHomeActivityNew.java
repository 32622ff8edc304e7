/*
 * Runs the security admin's home screen: a toolbar, a left navigation drawer built as an
 * expandable list, and one frame container whose fragment is swapped as the user navigates.
 * onCreate reads the logged-in user from the session and starts a session check. On real devices
 * it sets up GCM push and reports the device to the server in the background. It then refills the
 * drawer model held in static CommonUtilities lists and picks the first fragment from the
 * launching intent or the splash session flag. onResume wires drawer clicks to showGroupFragment
 * and showChildFragment, loadCounts writes server badge counts into the shared drawer items on the
 * UI thread, and onBackPressed decides between closing the drawer, popping the stack, returning
 * home or exiting.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixririx.pruksa.Tab_PageViewer.TabVisitorFragment;
import com.ixririx.pruksa.activity.SplashScreenActivity;
import com.ixririx.pruksa.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.pruksa.fragment.MyAccount.UserProfileFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.NotificationFragment;
import com.ixririx.pruksa.fragment.PreRegistration2Fragment;
import com.ixririx.pruksa.fragment.Security.EditVisitor2Fragment;
import com.ixririx.pruksa.fragment.Security.SecurityAssignedNeighbourhoodFragment;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityAdminHomeActivityNew extends AppCompatActivity {
    /**
     * Log tag shared by every Log call here except the receiver-unregister error in onDestroy,
     * which uses its own tag.
     */
    private static final String tag = "SecurityAdminHomeActivity";

    /**
     * Created in onCreate; onConfigurationChanged, onPostCreate and onOptionsItemSelected all
     * dereference it, so they rely on onCreate having completed first.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Current toolbar title, written in onCreate and again by setTitle before it is pushed to the
     * action bar.
     */
    private CharSequence title;
    private CharSequence originalTitle;
    /**
     * Set in onPause and cleared in onResume so the session check reruns only when coming back
     * from a pause; the first resume after onCreate skips it because onCreate already started one.
     */
    private boolean isPaused = false;
    /**
     * Public and static, so it is one flag for all instances: true from onResume on and false once
     * onDestroy runs.
     */
    public static boolean isRunning = false;
    /**
     * GCM registration id; assigned only inside the non-emulator block of onCreate, so on an
     * emulator it stays null and registerTask's catch block reports that case.
     */
    private String regId;
    /**
     * Device ANDROID_ID, sent to the server as the device id during registration.
     */
    private String androidId;

    //Custom Drawer
    private DrawerLayout drawerLayout;
    private ExpandableListView navDrawerList;
    private LinearLayout navDrawerView;
    /**
     * These user strings are copied from the SessionManager map in onCreate; a key missing from
     * that map leaves its field null, and token and profileId go into every count request.
     */
    private String username;
    private String companyName;
    private String userType;
    private String companyLogo;
    private String userId;
    private String token;
    private String userPhoto;
    private String userGender;
    private String profileId;
    /**
     * Header views live inside the drawer header that onCreate inflates into navDrawerList, and
     * are looked up after it is added.
     */
    private TextView headerUsername;
    private ImageView imgPhoto;
    private ProgressBar progressBar;
    /**
     * Static so the timestamp outlives a single activity instance; onBackPressed compares it with
     * the current time to detect a second back press within 2000 ms.
     */
    private static long lastBackPressTime = 0;
    /**
     * Held in a field so onDestroy can cancel the device-registration task if it is still running.
     */
    AsyncTask<Void, Void, Boolean> registerTask;

    /**
     * Group index 0 is Home in showGroupFragment; onCreate passes it to open the home fragment on
     * a normal start.
     */
    private final static int LEFT_PAN = 0;

    /**
     * Registered in onCreate only on real devices; on receipt it just acquires and immediately
     * releases a wake lock, and the intent's contents are not read.
     */
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Waking up mobile if it is sleeping this will waking from GCM
            WakeLocker.acquire(getApplicationContext());

            // Releasing wake lock
            WakeLocker.release();
        }
    };

    /**
     * Pops to and including the oldest back-stack entry, which empties the whole stack in one
     * call; with entries A, B, C, passing A's id with POP_BACK_STACK_INCLUSIVE removes all three.
     * An empty stack is left as is.
     */
    private void popBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Group indexes must match the order groups are added to navDrawerItems in onCreate (0 Home
     * through 8 Logout). Security, Info Zone and My Visit leave fragment null, so the click only
     * expands or collapses them.
     */
    private void showGroupFragment(int groupPosition) {
        Fragment fragment = null;
        switch (groupPosition) {
            case 0:// Home
                fragment = new SecurityHomeFragment();
                break;
            case 1:// Visitors
                fragment = new TabVisitorFragment();
                break;
            case 2:// Security
                break;
            case 3:// Info Zone
                break;
            // Notifications group.
            case 4:
                fragment = new NotificationFragment();
                break;
            case 5:// My Visit
                break;
            case 6: // Setting
                fragment = new SettingFragment();
                break;
            case 7: // Switch Neighbourhood
                // The "caller" argument tells the neighbourhood fragment it was opened from the
                // drawer rather than from this activity's start-up path.
                fragment = new SecurityAssignedNeighbourhoodFragment();
                FragmentManager fm = getSupportFragmentManager();
                Bundle neighboursBundle = new Bundle();
                neighboursBundle.putString("caller", "SecurityAdminHomeFragment");
                fragment.setArguments(neighboursBundle);
                break;
            case 8: // Logout
                // Logout only shows the dialog with the session token; fragment stays null, so no
                // transaction runs and the drawer is not closed here.
                final AlertDialogManager alert = new AlertDialogManager();
                alert.showLogoutDialog(SecurityAdminHomeActivityNew.this, token);
                break;
        }

        // Only a chosen fragment leads to a transaction; groups without one do nothing more.
        if (fragment != null) {
            // remove any of the back stack entries
            popBackStack();

            //Load the main container
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace is not added to the back stack, so after a drawer selection the stack is
            // empty and back presses take onBackPressed's empty-stack branch.
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.commit();

            // close the drawer
            drawerLayout.closeDrawer(navDrawerView);

        }
    }

    /**
     * Child indexes follow the child lists built in onCreate: Security (company profile, guards),
     * Info Zone (announcements, documents, contacts), My Visit (pre-registration, my visits). Any
     * other pair leaves fragment null and does nothing.
     */
    private void showChildFragment(int groupPosition, int childPosition) {
        Fragment fragment = null;
        switch (groupPosition) {
            case 2:// Security
                switch (childPosition) {
                    case 0:// Security Company Profile
                        fragment = new SecurityViewSecurityCompanyInfoTabFragment();
                        break;
                    case 1:// Security Guards
                        fragment = new SecurityViewSecurityGuardsFragment();
                        break;
                }
                break;
            case 3:// Info Zone
                // All three Info Zone children open the same tab fragment; "selectedTab" 0, 1 or 2
                // picks the tab it shows, and "caller" names this activity.
                Bundle infoZoneBundle = new Bundle();
                infoZoneBundle.putString("caller", "SecurityAdminHomeActivity");
                switch (childPosition) {
                    case 0:// Announcements
                        fragment = new TabImportantResourceFragment();
                        infoZoneBundle.putInt("selectedTab", 0);
                        fragment.setArguments(infoZoneBundle);
                        break;
                    case 1:// Documents
                        fragment = new TabImportantResourceFragment();
                        infoZoneBundle.putInt("selectedTab", 1);
                        fragment.setArguments(infoZoneBundle);
                        break;
                    case 2: // Contacts
                        fragment = new TabImportantResourceFragment();
                        infoZoneBundle.putInt("selectedTab", 2);
                        break;
                }
                // Contacts gets its arguments only from this line.
                if (fragment != null)
                    fragment.setArguments(infoZoneBundle);

                break;
            case 5: // My Visit
                switch (childPosition) {
                    case 0: // Pre-Registration
                        fragment = new SearchNeighbourhoodFragmentNew();
                        break;
                    case 1: // My Visits
                        fragment = new TabMyVisitsInfoFragment();
                        break;
                }
                break;
        }

        if (fragment != null) {
            // remove any of the back stack entries
            popBackStack();

            //Load the main container
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, fragment);
            fragmentTransaction.commit();

            // close the drawer
            drawerLayout.closeDrawer(navDrawerView);
        }
    }

    /**
     * Starts two independent background requests; each writes into the shared drawer model only
     * when the server returns a count above zero, so zero or a failed request leaves the badge at
     * its previous value (0 after onCreate).
     */
    private void loadCounts() {
        AsyncTask<Void, Void, Boolean> loadNotiCount = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                WebService ws = new WebService();
                String getNotificationCount = "getNotificationCount2";
                // Both requests read token and profileId, so loadCounts must run after onCreate
                // has filled those fields from the session.
                RequestParams authParams = new RequestParams();
                authParams.put("sAction", getNotificationCount);
                authParams.put("sToken", token);
                authParams.put("iProfileId", profileId);
                // The reply's "data" entry holds JSON text; if the result or that entry is null,
                // toString throws NullPointerException, which the second catch logs.
                HashMap result = ws.sendRequest(authParams);

                int count = 0;
                boolean updated = false;
                try {
                    // The notification count arrives as a single object with a "count" field.
                    JSONObject json = new JSONObject(result.get("data").toString());
                    count = json.getInt("count");

                    // Example: a count of 3 sets updated and later puts 3 on the Notifications
                    // badge; 0 or a parse failure keeps updated false and skips the UI work.
                    if (count > 0)
                        updated = true;
                } catch (JSONException e) {
                    Log.e(tag, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {//No data
                    Log.e(tag, "Webservice getNotificationCount2 returns null. Error: " + e);
                }

                if (updated) {
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final int badgeCount = count;
                    // The item counts are changed and the adapter is notified on the UI thread,
                    // where onCreate rebuilds the shared lists.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Matches the group by its displayed title, so it relies on the same
                            // R.string.txt_notifications text used when onCreate added that group.
                            for (final NavDrawerItemNew drawerItem : CommonUtilities.navDrawerItems) {
                                final String title = drawerItem.getTitle();

                                if (title.equals(getString(R.string.txt_notifications))) {
                                    drawerItem.setCount(badgeCount);
                                }
                            }
                            CommonUtilities.drawerAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return null;
            }
        };

        AsyncTask<Void, Void, Boolean> loadAnnouncementCount = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                WebService ws = new WebService();
                String getAnnouncementCount = "getAnnouncementCount2";
                RequestParams authParams = new RequestParams();
                authParams.put("sAction", getAnnouncementCount);
                authParams.put("sToken", token);
                HashMap result = ws.sendRequest(authParams);

                int count = 0;
                boolean updated = false;
                try {
                    // Unlike the notification reply, this count comes as an array whose first
                    // object holds "count"; an empty array makes getJSONObject(0) throw
                    // JSONException, logged below.
                    JSONArray data = new JSONArray(result.get("data").toString());
                    count = data.getJSONObject(0).getInt("count");

                    if (count > 0)
                        updated = true;
                } catch (JSONException e) {
                    Log.e(tag, "getAnnouncementCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {//No data
                    Log.e(tag, "Webservice getAnnouncementCount returns null. Error: " + e);
                }

                if (updated) {
                    final int badgeCount = count;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Child lists are keyed by group title; the loop finds the Info Zone
                            // group and then its Announcements child by title, both from the same
                            // string resources onCreate used.
                            Iterator it = CommonUtilities.navDrawerChildItems.entrySet().iterator();

                            while (it.hasNext()) {
                                Map.Entry pairs = (Map.Entry) it.next();
                                String groupTitle = pairs.getKey().toString();
                                List<NavDrawerItemChildNew> childItem = (List<NavDrawerItemChildNew>) pairs.getValue();

                                if (groupTitle.equals(getString(R.string.txt_info_zone))) {
                                    for (final NavDrawerItemChildNew drawerChildItem : childItem) {
                                        final String title = drawerChildItem.getTitle();

                                        if (title.equals(getString(R.string.txt_announcements))) {
                                            drawerChildItem.setCount(badgeCount);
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

        //Send multiple asyncTask to be executed in parallel
        CommonUtilities.executeAsyncTask(loadNotiCount);
        CommonUtilities.executeAsyncTask(loadAnnouncementCount);
    }

    /**
     * Checks run in order: open drawer, non-empty back stack, home fragment, then other fragments
     * with an empty stack.
     */
    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it and nothing else changes.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            //default functionality of onBackPressed() will perform if condition false

            FragmentManager fm = getSupportFragmentManager();

            if (fm.getBackStackEntryCount() > 0) {
                // get the current fragment that handle by our container.
                if (fm.getBackStackEntryCount() == 1) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                    //Edit preregistration
                    if (fragment instanceof EditVisitor2Fragment) {
                        getSupportActionBar().hide();
                    } else {
                        getSupportActionBar().show();
                    }
                }
                fm.popBackStack();
            } else {
                //if there's no item in back stack, meaning he already home.
                //so we need to detect double click back press to exit the app.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

                if (fragment instanceof SecurityHomeFragment) {
                    // Example: a press at 10000 ms stores 10000 and shows the toast; a press at
                    // 11500 passes 10000 + 2000 > 11500 and exits, while one at 12500 only shows
                    // the toast again and restarts the window.
                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        super.onBackPressed(); // will close the app
                        // finish follows the default back handling so the activity ends even if
                        // that handling did not close it.
                        finish();
                    } else { // single back hit
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                    }
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    // Off the home screen with an empty stack: company editing returns to company
                    // info, the neighbourhood chooser cannot be left, and any other fragment
                    // returns to home.
                    Fragment frag = null;
                    if (fragment instanceof EditSecurityCompanyFragment) {
                        getSupportActionBar().show();
                        frag = new SecurityViewSecurityCompanyInfoTabFragment();
                    } else if (fragment instanceof SecurityAssignedNeighbourhoodFragment) {
                        // Returning here keeps the neighbourhood chooser on screen, so the user
                        // has to pick a neighbourhood before going anywhere else.
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_choose_neighbourhood), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        frag = new SecurityHomeFragment();
                    }
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, frag);
                    fragmentTransaction.commit();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must be told about configuration changes so its icon state matches the
        // new layout.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session check starts before any layout work and runs in the background alongside the
        // rest of onCreate.
        CommonUtilities.executeAsyncTask(new CheckSession(this));

        setContentView(R.layout.activity_home);

        // Orientation is set from the screen size before the drawer and fragments are built.
        CommonUtilities.setOrientationByScreenSize(this);

        // find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);

        title = originalTitle = getTitle();

        //Custom Drawer
        //Find View
        //By ID
        navDrawerView = (LinearLayout) findViewById(R.id.navDrawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navDrawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);
        /// Get user data from session
        HashMap<String, String> user = new SessionManager(getApplicationContext()).getUserDetails();

        // name
        username = user.get("username");
        //company name
        companyName = user.get("companyname");
        //user type
        userType = user.get("usertype");
        // company logo
        companyLogo = user.get("companylogo");
        // user id
        userId = user.get("userid");
        //token
        token = user.get("token");
        //user photo
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        //Profile Id
        profileId = user.get("profileid");

        // Sent to the server as the device id by registerTask and also stored in
        // CommonUtilities.gcmDeviceId.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // On emulators the whole GCM block is skipped, so regId stays null and the message
        // receiver is not registered by this block.
        if (CommonUtilities.isEmulator() == false) {
            // GCM setup and registration (skipped on emulators)
            com.google.android.gcm.GCMRegistrar.checkDevice(this);
            com.google.android.gcm.GCMRegistrar.checkManifest(this);

            CommonUtilities.registerAppReceiver(this, displayMessageReceiver, new IntentFilter("com.ixririx.pruksa.DISPLAY_MESSAGE"));

            regId = com.google.android.gcm.GCMRegistrar.getRegistrationId(this);

            // An empty id means no stored registration; regId itself is not reassigned after
            // register, so it stays empty for this onCreate and registerTask skips the server
            // call.
            if (regId.equals("")) {
                // Automatically registers application on startup.
                com.google.android.gcm.GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            }
            Log.i(tag, "Device registered: regId = " + regId);
        }

        // Captured so the anonymous task can pass this activity as the context for registration.
        final SecurityAdminHomeActivityNew activity = this;
        //Register new gcm device id to server.
        registerTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                // These shared static fields are overwritten with the registration values:
                // deviceModel gets the device model and gcmDeviceId gets the ANDROID_ID. Any
                // other code reading these fields afterwards sees these values.
                CommonUtilities.gcmDeviceType = "android";
                CommonUtilities.gcmDeviceAlias = "EPIC_" + userId;
                CommonUtilities.gcmPushEnabled = "Y";
                CommonUtilities.deviceModel = android.os.Build.MODEL;
                CommonUtilities.gcmDeviceId = androidId;

                try {
                    // The server is told about the device only with a non-empty regId; when regId
                    // is null, equals throws and the catch below logs it as the emulator case.
                    if (!regId.equals("")) {
                        ServerUtilities.registerDevice(activity, token, CommonUtilities.gcmDeviceType, CommonUtilities.gcmDeviceAlias, CommonUtilities.gcmPushEnabled, CommonUtilities.deviceModel, regId, androidId);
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
        // Registration runs off the UI thread through the shared executor helper.
        CommonUtilities.executeAsyncTask(registerTask);

        //Custom Drawer
        // Header with username and profile pic
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.drawer_header, navDrawerList, false);
        // The header is added before setAdapter below, which older ListView versions require, and
        // it is not selectable (false).
        navDrawerList.addHeaderView(header, null, false);

        // Find views
        headerUsername = (TextView) findViewById(R.id.tv_header_username);
        //set username
        headerUsername.setText(username);
        // Profile photo
        imgPhoto = (ImageView) findViewById(R.id.img_photo);
        progressBar = (ProgressBar) findViewById(R.id.pBar);
        // Loads the profile photo in the background, passing gender along with the photo, and uses
        // the progress bar while loading.
        new DownloadProfilePhoto(userPhoto, userGender, progressBar, imgPhoto).execute();

        //click username header to see his/her own profile
        RelativeLayout drawerHeader = (RelativeLayout) findViewById(R.id.drawer_header);
        // Tapping the header opens the user's own profile after clearing the back stack, like any
        // drawer choice.
        drawerHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileFragment myProfileFragment = new UserProfileFragment();
                // remove any of the back stack entries
                popBackStack();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, myProfileFragment);
                fragmentTransaction.commit();

                // update selected item, then close the drawer
                drawerLayout.closeDrawer(navDrawerView);
                // Scrolls the drawer list back to its first position after the drawer closes.
                navDrawerList.setSelection(0);
            }
        });

        //Drawer Item Click Listeners
        //Clean up before add
        CommonUtilities.navDrawerItems.clear();
        CommonUtilities.navDrawerChildItems.clear();

        //Add Drawer Group
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_home), R.drawable.navi_icon_home));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_visitors), R.drawable.navi_icon_visitors));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_security), R.drawable.navi_icon_security));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_info_zone), R.drawable.navi_icon_important_resources));
        // Notifications starts with a count of 0 that loadCounts may later overwrite.
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_notifications), R.drawable.icn_notification, 0));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_my_visit), R.drawable.navi_icon_my_profile));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_settings), R.drawable.navi_icon_settings));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_switch_neighbourhood), R.drawable.navi_icon_switch_neighbourhood));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_logout), R.drawable.navi_icon_logout));

        //Add Drawer Item to Group
        //My Visit
        List<NavDrawerItemChildNew> myVisitChild = new ArrayList<NavDrawerItemChildNew>();
        // Each child list's order sets the child positions that showChildFragment switches on.
        myVisitChild.add(new NavDrawerItemChildNew(getString(R.string.txt_pre_registration)));
        myVisitChild.add(new NavDrawerItemChildNew(getString(R.string.txt_my_visit)));

        //Security
        List<NavDrawerItemChildNew> securityChild = new ArrayList<NavDrawerItemChildNew>();
        securityChild.add(new NavDrawerItemChildNew(getString(R.string.txt_security_company_profile)));//Security Company Profile
        securityChild.add(new NavDrawerItemChildNew(getString(R.string.txt_security_guards))); //Security Guards

        //Info Zone
        List<NavDrawerItemChildNew> infoZoneChild = new ArrayList<NavDrawerItemChildNew>();
        // Announcements starts with a count of 0 that the announcement request in loadCounts may
        // later overwrite.
        infoZoneChild.add(new NavDrawerItemChildNew(getString(R.string.txt_announcements), 0));
        infoZoneChild.add(new NavDrawerItemChildNew("Documents"));
        infoZoneChild.add(new NavDrawerItemChildNew("Contacts"));

        // Adding child data
        // Add header data
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_home), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_visitors), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_security), securityChild);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_info_zone), infoZoneChild);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_notifications), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_my_visit), myVisitChild);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_settings), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_switch_neighbourhood), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_logout), new ArrayList<NavDrawerItemChildNew>());

        // Setting the adapter to the listView
        CommonUtilities.drawerAdapter = new CustomExpandAdapter(this, CommonUtilities.navDrawerItems, CommonUtilities.navDrawerChildItems);
        navDrawerList.setAdapter(CommonUtilities.drawerAdapter);

        // Set the list's choice mode
        navDrawerList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        // enabling action bar app icon and behaving it as toggle button
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The toolbar shows only the hamburger icon; the title text display is turned off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //Enable Nav Drawer
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.drawable.navi_icon_drawer_hamburger,
                R.string.app_name,
                R.string.app_name
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Rebuilding the options menu on each open and close makes the system call
                // onPrepareOptionsMenu again.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // Start-up fragments are chosen only on a fresh start; after recreation the
        // FragmentManager restores the previous fragment, and replacing it here would discard it.
        if (savedInstanceState == null) {
            //check if redirected from different page. If got bundle value means called from another activity.
            Intent i = getIntent();
            Bundle b = i.getExtras();
            Fragment frag;
            if (b != null) {
                // The "caller" extra chooses the start fragment; a caller that matches none of the
                // three branches commits no fragment.
                String caller = b.getString("caller");
                if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {
                    // The visit fields are copied one to one, under the same keys, into the
                    // PreRegistration2Fragment arguments.
                    String companyId = b.getString("VISIT_COMPANY_ID");
                    String companyName = b.getString("VISIT_COMPANY_NAME");
                    String personId = b.getString("VISIT_PERSON_ID");
                    String personName = b.getString("VISIT_PERSON_NAME");
                    String personEmail = b.getString("VISIT_PERSON_EMAIL");
                    String unitId = b.getString("VISIT_UNIT_ID");
                    String unitNo = b.getString("VISIT_UNIT_NO");
                    String block = b.getString("VISIT_BLOCK");
                    String level = b.getString("VISIT_LEVEL");
                    String street = b.getString("VISIT_STREET");

                    frag = new PreRegistration2Fragment();
                    Bundle pbundle = new Bundle();

                    pbundle.putString("VISIT_COMPANY_ID", companyId);
                    pbundle.putString("VISIT_COMPANY_NAME", companyName);
                    pbundle.putString("VISIT_PERSON_ID", personId);
                    pbundle.putString("VISIT_PERSON_NAME", personName);
                    pbundle.putString("VISIT_PERSON_EMAIL", personEmail);
                    pbundle.putString("VISIT_UNIT_ID", unitId);
                    pbundle.putString("VISIT_UNIT_NO", unitNo);
                    pbundle.putString("VISIT_BLOCK", block);
                    pbundle.putString("VISIT_LEVEL", level);
                    pbundle.putString("VISIT_STREET", street);

                    frag.setArguments(pbundle);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, frag);
                    fragmentTransaction.commit();

                    Log.d(tag, "Redirected login from ----->" + caller);
                } else if (caller.equalsIgnoreCase("SettingFragment")) {
                    frag = new SettingFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, frag);
                    fragmentTransaction.commit();
                } else if (caller.equalsIgnoreCase("EditProfileFragment")) {
                    frag = new UserProfileFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, frag);
                    fragmentTransaction.commit();
                }
            } else {
                // With an active session from the splash screen the home group opens; otherwise
                // the neighbourhood chooser is shown first, which onBackPressed will not let the
                // user leave.
                if (SplashScreenActivity.sessionActive == true){
                    showGroupFragment(LEFT_PAN);

                } else {
                    frag = new SecurityAssignedNeighbourhoodFragment();
                    FragmentManager fmfirst = getSupportFragmentManager();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("caller", "SecurityAdminHomeActivity");
                    frag.setArguments(bundle1);
                    FragmentTransaction fragmentFirst = fmfirst.beginTransaction();
                    fragmentFirst.replace(R.id.frame_container, frag);
                    fragmentFirst.commit();
                }
            }
        }
        // Counts are requested only after the shared drawer lists and adapter exist, so the badge
        // updates find their items; this runs on every onCreate.
        loadCounts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so anything reading the static flag stops treating this activity
        // as alive.
        isRunning = false;
        if (registerTask != null) {
            // cancel(true) also interrupts the worker thread if registration is still in progress.
            registerTask.cancel(true);
        }
        // Both cleanups share one try, so if unregisterReceiver throws, GCMRegistrar.onDestroy is
        // skipped for this instance.
        try {
            unregisterReceiver(displayMessageReceiver);
            com.google.android.gcm.GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the pause so the next onResume runs a fresh session check.
        isPaused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle after state restore so the hamburger icon matches whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only resumes that follow a pause recheck the session; the flag is reset so each pause
        // triggers exactly one check.
        if (isPaused) {
            isPaused = false;
            CommonUtilities.executeAsyncTask(new CheckSession(this));
        }
        isRunning = true;

        //Click group item listener
        navDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                showGroupFragment(groupPosition);
                // Returning false leaves the list's default handling in place, so groups with
                // children still expand and collapse after the fragment logic runs.
                return false;
            }
        });

        navDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child clicks pass both indexes, which only showChildFragment interprets.
                showChildFragment(groupPosition, childPosition);
                return false;
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // The new title is stored in the field before being forwarded to the action bar.
        this.title = title;
        getSupportActionBar().setTitle(this.title);
    }
}
