/*
 * Hosts the visitor screens as one container frame whose fragment is swapped by a navigation
 * drawer, by back presses and by the launching intent's "caller" extra. onCreate builds the drawer
 * groups and children into static lists on CommonUtilities, starts push registration and a
 * background registration of the device with the server, then asks the web service for a
 * notification count that is written back into the drawer on the UI thread. onResume attaches the
 * drawer click listeners, which send group and child positions to showGroupFragment and
 * showChildFragment; both clear the back stack before replacing the frame. onBackPressed restores
 * the toolbar for some fragments before popping, and leaving from the home fragment needs two
 * presses within two seconds.
 */
package com.ixririx.pruksa.DrawerNew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabMyProfileFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.IAmVisitorHomeFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.NotificationForVisitorFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.TabMyVisitsInfoFragmentForVisitor;
import com.ixririx.pruksa.fragment.Neighbourhood.NeighbourhoodNotReadyResponseFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFilterFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.Neighbourhood.VisitorAddNeighbourhoodFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.VisitorInviteNeighbourhoodFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.VisitorSignUpAsMasterAdminFragment;
import com.ixririx.pruksa.fragment.PreRegistration2Fragment;
import com.ixririx.pruksa.fragment.Residence.PanicButtonTestFragment;
import com.ixririx.pruksa.fragment.SettingFragment;
import com.ixririx.pruksa.gcm.ServerUtilities;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.utils.AlertDialogManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorHomeActivity extends AppCompatActivity {
    private String logTag = "VisitorHomeActivity";
    /**
     * Set true in onPause and cleared in onResume; no other code in this class reads it.
     */
    private boolean isPaused = false;

    // provide the receiver class objects for BroadcastReceiver
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
        // Wakes the device and releases the lock straight away; the intent's extras are not read.
        // The receiver is registered only on the non-emulator path of onCreate and is unregistered
        // in onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());
            // Releasing wake lock
            WakeLocker.release();
        }
    };
    /**
     * Static and public, so it is shared by every instance: true from onResume until onDestroy.
     */
    public static boolean isActive = false;
    /** Declare Variables **/
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ExpandableListView drawerList;
    private LinearLayout drawerContainer;
    /**
     * Static, so the registration id outlives this instance. It is set only on the non-emulator
     * path of onCreate, so on an emulator it stays null unless something else calls
     * setDeviceToken.
     */
    private static String deviceToken;
    /**
     * Updated by setTitle; originalTitle is only assigned once, in onCreate.
     */
    private CharSequence title;
    private CharSequence originalTitle;
    /**
     * Time of the last back press made while the home fragment showed at the root, compared
     * against a 2000 ms window. Being static, it survives recreation of the activity.
     */
    private static long lastBackPressTime;
    /**
     * tenantCode and message come from the session's "userid" and "token" entries; message is
     * passed to registerDevice and to the logout dialog.
     */
    private String tenantCode, message, deviceId;
    /**
     * Kept as a field so onDestroy can cancel a registration still running.
     */
    AsyncTask<Void, Void, Boolean> registerTask;

    public static void setDeviceToken(String token) {
        deviceToken = token;
    }

    public static String getDeviceToken() {
        return deviceToken;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * Listeners are set again on every resume and replace the previous ones, so they always target
     * this instance's handlers.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isPaused) {
            isPaused = false;
        }

        /** Start **/
        isActive = true;

        /** Set onClickListener for List Header **/
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupIndex, long id) {
                showGroupFragment(groupIndex);
                // Returning false lets the list do its default handling as well, so a group with
                // children, such as position 2, still expands even though no fragment is shown for
                // it.
                return false;
            }
        });

        /** Set onClickListener for List Child **/
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() { 

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupIndex,
                                        int childIndex, long id) {
                showChildFragment(groupIndex, childIndex);
                // Returning false keeps the list's default child-click handling after the fragment
                // is swapped.
                return false;
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes the home button press to open or close the drawer; every other item
        // goes to the superclass.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        final int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks in order: close an open drawer; else pop the back stack after adjusting the toolbar;
     * else handle the root fragment, which was never added to the back stack.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {

                // With one entry, popping returns to the root fragment. The action bar is shown
                // again, and when the entry being left is SearchNeighbourhoodFragmentNew the
                // toolbar title becomes the "my visit" text and the right icon is hidden.
                if (fragmentManager.getBackStackEntryCount() == 1) {
                    getSupportActionBar().show();
                    Fragment fragment = fragmentManager.findFragmentById(R.id.frame_container);
                    if (fragment instanceof SearchNeighbourhoodFragmentNew) {
                        TextView mTitle = (TextView) findViewById(R.id.toolbar_title);
                        String title = getResources().getString(R.string.txt_my_visit);
                        mTitle.setText(title);

                        ImageButton mRightIcon = (ImageButton) findViewById(R.id.toolbar_icon);
                        Drawable imgDrawable = ContextCompat.getDrawable(VisitorHomeActivity.this, R.drawable.icn_search2);
                        mRightIcon.setBackground(imgDrawable);
                        mRightIcon.setVisibility(View.GONE);
                    }
                } else {
                    fragmentManager.findFragmentById(R.id.frame_container);
                    // With two or more entries, leaving any of these fragments, or the invite or
                    // master-admin sign-up fragment when exactly two entries remain, restores the
                    // pre-registration title and shows the filter icon on the right.
                    if (fragmentManager.findFragmentById(R.id.frame_container) instanceof NeighbourhoodNotReadyResponseFragment ||
                            fragmentManager.findFragmentById(R.id.frame_container) instanceof VisitorAddNeighbourhoodFragment ||
                            fragmentManager.findFragmentById(R.id.frame_container) instanceof SearchNeighbourhoodFilterFragment ||
                            (fragmentManager.findFragmentById(R.id.frame_container) instanceof VisitorInviteNeighbourhoodFragment && fragmentManager.getBackStackEntryCount() == 2) ||
                            (fragmentManager.findFragmentById(R.id.frame_container) instanceof VisitorSignUpAsMasterAdminFragment && fragmentManager.getBackStackEntryCount() == 2)) {
                        getSupportActionBar().show();

                        TextView mTitle = (TextView) findViewById(R.id.toolbar_title);
                        String title = getResources().getString(R.string.txt_pre_registration);
                        mTitle.setText(title);

                        ImageButton mRightIcon = (ImageButton) findViewById(R.id.toolbar_icon);
                        Drawable imgDrawable = ContextCompat.getDrawable(VisitorHomeActivity.this, R.drawable.icn_filter2);
                        mRightIcon.setBackground(imgDrawable);
                        mRightIcon.setVisibility(View.VISIBLE);
                    }
                }
                Log.d(logTag, "here2: " + fragmentManager.findFragmentById(R.id.frame_container) + " " + fragmentManager.getBackStackEntryCount());
                // popBackStack only queues the pop, so every findFragmentById check above sees the
                // fragment being left, not the one returned to.
                fragmentManager.popBackStack();
            } else {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                if (fragment instanceof IAmVisitorHomeFragment) {
                    // Example: with the first press at t=10000 ms, 0+2000 is not greater than
                    // 10000, so only the toast shows and the time is stored. A press at 11500
                    // gives 10000+2000 > 11500, so the activity finishes. A press at 12500 would
                    // toast again.
                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        super.onBackPressed();
                        finish();
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                    }
                    // Updated on every press on the home fragment, including the one that exits.
                    lastBackPressTime = System.currentTimeMillis();
                } else if (fragment instanceof PanicButtonTestFragment) {
                    // Back is ignored while the panic button fragment is at the root.
                    Log.d(logTag, "Cannot be close because is panic button");
                } else {
                    // Any other root fragment is replaced by home without a back stack entry, so
                    // the next presses go through the two-press exit above.
                    fragment = new IAmVisitorHomeFragment();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        CommonUtilities.setOrientationByScreenSize(this);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        title = originalTitle = getTitle();
        drawerContainer = (LinearLayout) findViewById(R.id.navDrawerView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ExpandableListView) findViewById(R.id.nav_left_drawer);

        // get device id
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // get the user id and token from the session
        HashMap<String, String> session = new SessionManager(getApplicationContext()).getUserDetails();
        tenantCode = session.get("userid");
        message = session.get("token");

        // register GCM message
        if (!CommonUtilities.isEmulator()) {
            // Library checks for the device and the manifest; the whole push block is skipped on
            // an emulator.
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);

            CommonUtilities.registerAppReceiver(this, displayMessageReceiver, new IntentFilter("com.ixririx.pruksa.DISPLAY_MESSAGE"));

            // An empty id means the app is not registered yet, so register is requested. It only
            // starts the request and this method does not read the id again, so registerTask sees
            // the empty token and skips the server call on this run.
            setDeviceToken(GCMRegistrar.getRegistrationId(VisitorHomeActivity.this));

            if (getDeviceToken().equals("")) {
                GCMRegistrar.register(VisitorHomeActivity.this, "YOUR_GCM_SENDER_ID");
            }

            Log.i(logTag, "Device registered");
        }
        // register to server
        registerTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Fills static fields on CommonUtilities before passing the same values on. The
                // alias joins "EPIC_" and the tenant code: a tenant code of "123" gives
                // "EPIC_123".
                CommonUtilities.gcmDeviceType = "android";
                CommonUtilities.gcmDeviceAlias = "EPIC_" + tenantCode;
                CommonUtilities.gcmPushEnabled = "Y";
                CommonUtilities.deviceModel = android.os.Build.MODEL;
                CommonUtilities.gcmDeviceId = deviceId;

                try {
                    // Skipped when the token is empty. A null token throws NullPointerException
                    // here, which the catch below handles.
                    if (!getDeviceToken().equals("")) {
                        ServerUtilities.registerDevice(VisitorHomeActivity.this, message, CommonUtilities.gcmDeviceType, CommonUtilities.gcmDeviceAlias,
                                CommonUtilities.gcmPushEnabled, CommonUtilities.deviceModel, getDeviceToken(), deviceId);
                    }
                } catch (NullPointerException e) {
                    // Tells the expected null-token case apart from any other NullPointerException
                    // thrown by the call.
                    if (getDeviceToken() == null)
                        Log.i(logTag, "No need to worry, regId is null because it's in emulator");
                    else {
                        Log.e(logTag, "Please check this error:"+e);
                    }
                }
                // The Boolean result is not used by any caller.
                return null;
            }
        };
        CommonUtilities.executeAsyncTask(registerTask);

        // The lists are static and shared, so they are cleared first; otherwise each recreation
        // would add the five groups again.
        CommonUtilities.navDrawerItems.clear();
        CommonUtilities.navDrawerChildItems.clear();

        /**Adding menu items to the List item menu**/
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_home), R.drawable.navi_icon_home));
        // The Notifications group starts with count 0; fetchNotificationCount raises it later.
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_notifications), R.drawable.icn_notification, 0));
        // Group order is home 0, notifications 1, my visit 2, settings 3, logout 4. It must match
        // the switch cases in showGroupFragment and showChildFragment, so reordering here means
        // updating both.
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_my_visit), R.drawable.navi_icon_my_profile));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_settings), R.drawable.navi_icon_settings));
        CommonUtilities.navDrawerItems.add(new NavDrawerItemNew(getString(R.string.txt_logout), R.drawable.navi_icon_logout));

        /**Adding menu items to the List child menu**/
        List<NavDrawerItemChildNew> childForMyVisitsList = new ArrayList<>();
        // Child order must match case 2 of showChildFragment: 0 opens
        // SearchNeighbourhoodFragmentNew, 1 opens TabMyVisitsInfoFragmentForVisitor.
        childForMyVisitsList.add(new NavDrawerItemChildNew(getString(R.string.txt_pre_registration)));
        childForMyVisitsList.add(new NavDrawerItemChildNew(getString(R.string.txt_my_visit)));

        // Keys are the same strings as the group titles, and every group gets an entry, with an
        // empty list where it has no children.
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_home), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_notifications), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_my_visit), childForMyVisitsList);
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_settings), new ArrayList<NavDrawerItemChildNew>());
        CommonUtilities.navDrawerChildItems.put(getString(R.string.txt_logout), new ArrayList<NavDrawerItemChildNew>());

        // Stored statically so fetchNotificationCount can notify it after changing a count.
        CommonUtilities.drawerAdapter = new CustomExpandAdapter(VisitorHomeActivity.this, CommonUtilities.navDrawerItems, CommonUtilities.navDrawerChildItems);

        drawerList.setAdapter(CommonUtilities.drawerAdapter);
        drawerList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navi_icon_drawer_hamburger);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The built-in title is hidden; the visible title is the toolbar_title TextView that
        // onBackPressed sets.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
        // again.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.navi_icon_drawer_hamburger, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                invalidateOptionsMenu();
            }

        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Only on a fresh start; after recreation the fragment manager restores the fragment that
        // was showing.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // Any extras bundle must carry "caller"; a value matching none of the three names
                // leaves the frame as it is.
                String caller = extras.getString("caller");
                if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {
                    // get user info to be passed for pre registration
                    String companyId = extras.getString("VISIT_COMPANY_ID");
                    String companyName = extras.getString("VISIT_COMPANY_NAME");
                    String personId = extras.getString("VISIT_PERSON_ID");
                    String personName = extras.getString("VISIT_PERSON_NAME");
                    String personEmail = extras.getString("VISIT_PERSON_EMAIL");

                    String unitId = extras.getString("VISIT_UNIT_ID");
                    String unitNo = extras.getString("VISIT_UNIT_NO");
                    String unitBlock = extras.getString("VISIT_BLOCK");
                    String unitLevel = extras.getString("VISIT_LEVEL");
                    String unitStreet = extras.getString("VISIT_STREET");

                    // The ten VISIT_ values are copied under the same keys into the arguments of
                    // PreRegistration2Fragment.
                    Fragment fragment = new PreRegistration2Fragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("VISIT_COMPANY_ID", companyId);
                    bundle.putString("VISIT_COMPANY_NAME", companyName);
                    bundle.putString("VISIT_PERSON_ID", personId);
                    bundle.putString("VISIT_PERSON_NAME", personName);
                    bundle.putString("VISIT_PERSON_EMAIL", personEmail);
                    bundle.putString("VISIT_UNIT_ID", unitId);
                    bundle.putString("VISIT_UNIT_NO", unitNo);
                    bundle.putString("VISIT_BLOCK", unitBlock);
                    bundle.putString("VISIT_LEVEL", unitLevel);
                    bundle.putString("VISIT_STREET", unitStreet);

                    fragment.setArguments(bundle);

                    // Insert the fragment
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();

                    Log.d(logTag, "Redirected login from ----->" + caller);
                } else if (caller.equalsIgnoreCase("SettingFragment")) {
                    Fragment fragment = new SettingFragment();
                    // Insert the fragment
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                } else if (caller.equalsIgnoreCase("EditProfileFragment")) {
                    Fragment fragment = new TabMyProfileFragment();
                    // Insert the fragment
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();
                }

            } else {
                /** Display the first group in navigation menu items **/
                showGroupFragment(0);
            }
        }

        // Runs on every creation, including recreation, so the drawer's count is refreshed each
        // time.
        fetchNotificationCount();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the title and hands it to the action bar, whose own title display is turned off in
     * onCreate.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        getSupportActionBar().setTitle(this.title);
    }

    /**
     * Maps drawer group positions to fragments. Position 2 has no fragment and only expands its
     * children. Position 4 shows the logout dialog and leaves the drawer and back stack untouched.
     */
    private void showGroupFragment(int groupIndex) {
        Fragment fragment = null;
        switch (groupIndex) {
            case 0:
                fragment = new IAmVisitorHomeFragment();
                break;
            case 1:
                fragment = new NotificationForVisitorFragment();
                break;
            case 2:
                break;
            case 3:
                fragment = new SettingFragment();
                break;
            case 4:
                new AlertDialogManager().showLogoutDialog(this, message);
                break;
            default:
                break;
        }

        // Only when a fragment was chosen: the back stack is emptied first so the new fragment
        // becomes the root, it replaces the frame without a back stack entry, and the drawer
        // closes.
        if (fragment != null) {
            popAllBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame_container, fragment);
            ft.commit();

            /** Return to default screen **/
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    /**
     * Only group 2 has children that open fragments; every other pair leaves the screen and the
     * drawer as they are.
     */
    private void showChildFragment(int groupIndex, int childIndex) {
        Fragment fragment = null;
        switch (groupIndex) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                switch (childIndex) {
                    case 0:
                        fragment = new SearchNeighbourhoodFragmentNew();
                        break;
                    case 1:
                        fragment = new TabMyVisitsInfoFragmentForVisitor();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                break;
            case 4:
                break;
            default:
                break;
        }

        if (fragment != null) {
            popAllBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame_container, fragment);
            ft.commit();

            /** Return to default screen **/
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    /**
     * Popping inclusively to the first entry's id removes all entries: with 3 entries, all 3 go.
     * The pop is queued, and a replace committed right after runs after it.
     */
    private void popAllBackStack() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack(mFragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Asks the server for this device's notification count and writes it into the Notifications
     * drawer item.
     */
    private void fetchNotificationCount() {

        final AsyncTask<Void, Void, Boolean> request = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                int count = 0;

                WebService ws = new WebService();
                RequestParams parameters = new RequestParams();
                parameters.put("sAction", "getNotificationCountForVisitor");
                // On an emulator deviceToken is null, and that is what gets sent here.
                parameters.put("sDeviceToken", deviceToken);
                HashMap<String, Object> httpResponseObjects = ws.sendRequest(parameters);

                JSONArray jArrNotification;
                Boolean booHasNotification = false;
                try {
                    // Expects "data" to be a JSON array whose first object has an integer "count".
                    // A missing "data" throws NullPointerException and bad JSON throws
                    // JSONException; both are logged and leave the flag false.
                    jArrNotification = new JSONArray(httpResponseObjects.get("data").toString());
                    JSONObject objNotification = jArrNotification.getJSONObject(0);
                    count = objNotification.getInt("count");

                    if (count > 0)
                        booHasNotification = true;
                    else
                        booHasNotification = false;
                } catch (JSONException e) {
                    Log.e(logTag, "getNotificationCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(logTag, "Webservice getNotificationCount returns null. Error: " + e);
                }

                // Example: "[{\"count\":3}]" gives count 3, so the flag is true and the item shows
                // 3. A count of 0 changes nothing and the item keeps its count.
                if (booHasNotification) {
                    final int notificationCount = count;

                    // The adapter backs a view, so the items are updated and it is notified on
                    // the UI thread rather than from this background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The item is found by comparing titles with the Notifications string
                            // rather than by position.
                            for (NavDrawerItemNew item : CommonUtilities.navDrawerItems) {
                                if (item.getTitle().equals(getString(R.string.txt_notifications))) {
                                    item.setCount(notificationCount);
                                }
                            }
                            CommonUtilities.drawerAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return null;
            }
        };

        CommonUtilities.executeAsyncTask(request);
    }

    /**
     * Clears isActive, cancels registration and unregisters the receiver. If unregisterReceiver
     * throws, as it does for a receiver not registered on this context (the emulator path skips
     * registration), GCMRegistrar.onDestroy is skipped as well, since both share one try.
     */
    @Override
    protected void onDestroy() {
        /** stop receiving broadcast messages **/
        isActive = false;

        if (registerTask != null) {
            registerTask.cancel(true);
        }
        try {
            unregisterReceiver(displayMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * While the panic button fragment is showing, volume up and down are consumed and do nothing;
     * every other key, and every other fragment, gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment instanceof PanicButtonTestFragment && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
