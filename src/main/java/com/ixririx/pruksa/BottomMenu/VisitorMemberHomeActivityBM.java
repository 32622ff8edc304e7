/*
 * Hosts the visitor member's home screen: a five-tab bottom navigation bar whose tab listener
 * swaps fragments into R.id.frame_container, plus the Back-button rules for that container.
 * onCreate reads the saved session and starts a session check and a push-device registration as
 * background tasks. It then builds the tabs and places a first fragment chosen from the launching
 * intent's "caller" extra. The displayedTab and selectedTab fields together stop a tab from being
 * rebuilt while it is already shown. The bottom navigation view is kept in CommonUtilities, where
 * the tab listener, onBackPressed and the notification badge task all reach it.
 */
package com.ixririx.pruksa.BottomMenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.pruksa.fragment.AboutFragment;
import com.ixririx.pruksa.fragment.DoorAccessListingFragment;
import com.ixririx.pruksa.fragment.HelpFragment;
import com.ixririx.pruksa.fragment.LiftAccessListingFragment;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
import com.ixririx.pruksa.fragment.MyAccount.MyVisitDetail2;
import com.ixririx.pruksa.fragment.MyAccount.UserEditProfileFragment;
import com.ixririx.pruksa.fragment.MyAccount.UserProfileFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.NeighbourhoodNotReadyResponseFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFilterFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.NotificationFragment;
import com.ixririx.pruksa.fragment.PreRegistration1FragmentNew;
import com.ixririx.pruksa.fragment.PreRegistration2Fragment;
import com.ixririx.pruksa.fragment.SettingFragment;
import com.ixririx.pruksa.fragment.Visitor.VisitorMemberHomeBottomMenuFragment;
import com.ixririx.pruksa.gcm.ServerUtilities;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.utils.CheckSession;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorMemberHomeActivityBM extends AppCompatActivity {

    /**
     * Set true in onResume and back to false only in onDestroy, so it stays true while the
     * activity is paused; being static, it reflects whichever instance ran those callbacks last.
     */
    public static boolean isResumed = false;

    private ImageView photoView;
    private LinearLayout bottomNavLayout;

    private CharSequence title;
    private String username, companyName, userType, companyLogo, userId, token, userPhoto, userGender, profileId, androidId, deviceIdentifier;

    private String logTag = "VisitorMemberHomeActivityBM";
    /**
     * Set in onPause and consumed in onResume, so the session is checked again only on a return to
     * this activity, not on the first resume after onCreate.
     */
    private boolean isPaused = false;
    /**
     * Stays empty on an emulator, where the token is never fetched, and the registration task then
     * skips the server call; on a device it holds whatever the Firebase token call returned, which
     * may be null.
     */
    private String gcmRegistrationId = "";
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    AsyncTask<Void, Void, Boolean> registrationTask;

    /**
     * Static, so the two-second exit window survives the activity being recreated; 0 means there
     * was no earlier press.
     */
    private static long lastBackPressTime = 0;

    /**
     * Static reference to the most recently created instance, set in onCreate and returned by
     * getActivityContext.
     */
    static Context activityContext;
    public static Context getActivityContext() {
        return activityContext;
    }

    /**
     * displayedTab is the tab whose fragment fills the container and selectedTab is the tab last
     * tapped; a displayedTab of -1 matches no tab. notificationCount is written by the background
     * step of loadNotificationCount and read in its onPostExecute.
     */
    private int notificationCount = 0, selectedTab, tabCounter = 0, displayedTab = 0;

    RequestParams params = new RequestParams();

    // Pops the back stack from its second entry onwards
    private void clearBackStack() {
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry at index 1 is popped
        // together with every entry above it. With three entries, for example, only index 0
        // remains.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(1).getId(),
                    1);
        }
    }

    /**
     * Asks the web service for the notification count, using the session token and profile id.
     * onPostExecute then shows the count as a badge on tab index 3, the Notifications tab. A parse
     * failure or missing data is logged and leaves notificationCount at its previous value.
     */
    private void loadNotificationCount() {

        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... arg0) {

                WebService ws = new WebService();
                RequestParams params = new RequestParams();
                params.put("sAction", "getNotificationCount2");
                params.put("sToken", token);
                params.put("iProfileId", profileId);

                // A null map or a missing "data" key surfaces as the NullPointerException caught
                // below.
                HashMap responseData = ws.sendRequest(params);

                try {
                    JSONObject jsonObj = new JSONObject(
                            responseData.get("data").toString());

                    // The response of "getNotificationCount2" carries the count under the tag "count"
                    notificationCount = jsonObj.getInt("count");

                } catch (JSONException e) {
                    Log.e(logTag, "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);

                } catch (NullPointerException e) {
                    Log.e(logTag, "Webservice getNotificationCount2 returns null. Error: " + e);
                }

                // The Boolean result is not used; onPostExecute reads the shared field instead.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // A zero count sets no badge and does not clear an existing one. Counts above 99
                // are capped in the text: 5 shows "5", and 150 shows "99+".
                if (notificationCount > 0) {

                    AHNotification item =
                            new AHNotification.Builder()
                                    .setText((notificationCount > 99) ? "99+" : String.valueOf(notificationCount))
                                    .build();

                    CommonUtilities.bottomNavigation.setNotification(item, 3);
                }
            }
        });
    }

    /**
     * Because -1 is never a tab position, the next tab selection always loads its fragment, even
     * if it has the same index as the tab shown before. onCreate calls this after placing its
     * first fragment, which it does outside the tab listener.
     */
    public void resetDisplayedTab() {

        displayedTab = -1;
    }

    /*------------------------------------------------------------------------------------------------------------------------
    *
    * bottom navigation view
    *
    --------------------------------------------------------------------------------------------------------------------------*/
    public void setupBottomNavigation() {

        CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                // Each tab builds a new fragment. Tabs 1, 2 and 3 receive FRAGMENT_FROM set to this
                // activity's tag.
                android.support.v4.app.Fragment fragment = null;
                Bundle bundle = null;

                // Positions follow the order in which onCreate adds the items: 0 Home, 1 My Visit,
                // 2 Profile, 3 Notifications, 4 More. Any other position leaves fragment null and
                // selectedTab unchanged, so nothing is replaced.
                switch (position) {
                    case 0:
                        selectedTab = position;
                        fragment = new VisitorMemberHomeBottomMenuFragment();
                        break;
                    case 1:
                        selectedTab = position;
                        fragment = new TabMyVisitsInfoFragment();
                        bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", logTag);
                        fragment.setArguments(bundle);
                        break;
                    case 2:
                        selectedTab = position;
                        fragment = new UserProfileFragment();
                        bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", logTag);
                        fragment.setArguments(bundle);
                        break;
                    case 3:
                        selectedTab = position;
                        fragment = new NotificationFragment();
                        bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", logTag);
                        fragment.setArguments(bundle);
                        break;
                    case 4:
                        selectedTab = position;
                        fragment = new MoreUserMenuFragment();
                        break;
                    default:
                        break;

                }
                // Tapping the tab that is already shown does nothing, which keeps its current
                // sub-screen. Example: with displayedTab at 1, tapping tab 1 changes nothing,
                // while tapping tab 2 replaces the fragment and sets displayedTab to 2.
                if (displayedTab != selectedTab && fragment != null) {

                    displayedTab = selectedTab;
                    FragmentManager fragmentManager = getSupportFragmentManager();

                    // Index 0 is the bottom entry and flag 1 is POP_BACK_STACK_INCLUSIVE, so the
                    // whole back stack is emptied before the new tab is shown. Back then takes the
                    // empty-stack branch of onBackPressed instead of returning into the previous
                    // tab.
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                                1);
                    }

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.commit();

                    //---- Add this to hide toolbar left home button.
                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    setSupportActionBar(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setHomeButtonEnabled(false);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
                return true;
            }
        });
    }

    /**
     * Decides the action bar's visibility from the back-stack depth and the fragment now in the
     * container, then pops one entry. With an empty stack it returns to the Home tab, and it
     * leaves the activity only from the Home fragment, after two presses within two seconds.
     */
    @Override
    public void onBackPressed() {

        android.support.v4.app.Fragment frag = null;
        FragmentManager fragmentManager = getSupportFragmentManager();

        // frag is read before the pop below, so every check refers to the screen being left, not
        // the one about to appear.
        frag = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        Log.d(logTag, "count: " + fragmentManager.getBackStackEntryCount() + " frag: " + frag);

        if (fragmentManager.getBackStackEntryCount() > 0) {

            // At depth 1 the pop returns to a tab's root screen. The bar is shown there, except
            // when the screen being left is one of the listed fragments, in which case it stays
            // hidden.
            if (fragmentManager.getBackStackEntryCount() == 1) {

                getSupportActionBar().show();

                if (frag instanceof UserProfileFragment || frag instanceof NotificationFragment || frag instanceof SearchNeighbourhoodFragmentNew
                        || frag instanceof TabMyVisitsInfoFragment || frag instanceof SettingFragment) {

                    getSupportActionBar().hide();
                }

            } else if (fragmentManager.getBackStackEntryCount() == 2) {

                // At depth 2, leaving one of the listed detail screens brings the action bar back
                // for the screen beneath it.
                if (frag instanceof HelpFragment || frag instanceof AboutFragment || frag instanceof MyVisitDetail2
                        || frag instanceof UserEditProfileFragment || frag instanceof SearchNeighbourhoodFilterFragment
                        || frag instanceof NeighbourhoodNotReadyResponseFragment || frag instanceof PreRegistration1FragmentNew) {

                    getSupportActionBar().show();

                } else if (frag instanceof SearchNeighbourhoodFragmentNew) {

                    // Leaving SearchNeighbourhoodFragmentNew at depth 2 trims the stack to its
                    // bottom entry and puts a new TabMyVisitsInfoFragment in the container; the
                    // pop further below still runs afterwards.
                    TabMyVisitsInfoFragment fragNew = new TabMyVisitsInfoFragment();

                    clearBackStack();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.frame_container, fragNew);
                    ft.commit();
                }

            } else if (fragmentManager.getBackStackEntryCount() == 3) {

                if (frag instanceof SearchNeighbourhoodFilterFragment || frag instanceof NeighbourhoodNotReadyResponseFragment) {

                    getSupportActionBar().show();

                }
                // Door and lift access listings go back to the previous screen
                else if (frag instanceof DoorAccessListingFragment || frag instanceof LiftAccessListingFragment) {
                    getSupportActionBar().hide();
                }
            }

            // Runs for every non-empty stack, whichever branch ran above. popBackStack is
            // asynchronous, so the pop takes effect after this method returns.
            fragmentManager.popBackStack();

        } else {

            // With an empty stack the bar is moved to Home first, whether the activity then exits
            // or the Home fragment is put back.
            CommonUtilities.bottomNavigation.setCurrentItem(0);

            if (frag instanceof VisitorMemberHomeBottomMenuFragment) {

                // Example: a press at 10000 ms stores that time. A second press at 11500 ms sees
                // 12000 > 11500 and exits, while one at 12500 ms shows the toast again and
                // restarts the window.
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {

                    super.onBackPressed();
                    finish();

                    // When advertisementClosedFlag is set, finishAffinity also finishes the
                    // activities below this one in the task, and the flag is then cleared.
                    if (CommonUtilities.advertisementClosedFlag == true) {
                        finishAffinity();
                        CommonUtilities.advertisementClosedFlag = false;
                    }

                } else {

                    Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                }

                // Updated on every press on Home, including the press that exits.
                lastBackPressTime = System.currentTimeMillis();

            } else {

                // Any other fragment with an empty stack is replaced by a new Home fragment
                // instead of closing the activity.
                VisitorMemberHomeBottomMenuFragment fragNew = new VisitorMemberHomeBottomMenuFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, fragNew);
                ft.commit();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the logged-in user's session values and sets up the window, the push registration and
     * the bottom navigation, then picks the first fragment. The navigation view must be stored in
     * CommonUtilities and given its listener before the caller routing below, because those
     * branches call setCurrentItem on it. loadNotificationCount at the end writes its badge
     * through the same field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Static fields readable elsewhere record this activity as the current screen and context.
        CommonUtilities.currentActivityName = logTag;
        activityContext = this;

        // Checks the session value
        CommonUtilities.executeAsyncTask(new CheckSession(this));

        setContentView(R.layout.activity_home_bottom_menu);

        CommonUtilities.setOrientationByScreenSize(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        profileId = user.get("profileid");

        // Two device ids are read, but only deviceIdentifier is passed to the server registration
        // below.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        deviceIdentifier = CommonUtilities.getAndroidId(this);

        // Receiver registration, the Firebase token fetch and the status bar colour are all
        // skipped on an emulator, where gcmRegistrationId stays empty.
        if (!CommonUtilities.isEmulator()) {

            CommonUtilities.registerAppReceiver(this, displayMessageReceiver, new IntentFilter("com.ixririx.pruksa.DISPLAY_MESSAGE"));

            //getting the registration token
            gcmRegistrationId = FirebaseInstanceId.getInstance().getToken();

            "".equals(gcmRegistrationId);
            Log.i(logTag, "Device registered: regId = " + gcmRegistrationId);

            // setStatusBarColor exists from API 21 and takes effect only with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(this.getResources().getColor(R.color.actionbar_background));
            }
        }

        // Fills the static device fields in CommonUtilities and registers the device under the
        // alias "EPIC_" plus the user id, so user id 42 gives "EPIC_42". An empty token skips the
        // call. A null token makes equals throw NullPointerException, which is caught and logged
        // at info level rather than as an error.
        registrationTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                CommonUtilities.gcmDeviceType = "android";
                CommonUtilities.gcmDeviceAlias = "EPIC_" + userId;
                CommonUtilities.gcmPushEnabled = "Y";
                CommonUtilities.deviceModel = Build.MODEL;
                CommonUtilities.gcmDeviceId = deviceIdentifier;

                try {

                    if (!gcmRegistrationId.equals("")) {

                        // Register the device on the server
                        ServerUtilities.registerDevice(VisitorMemberHomeActivityBM.this, token, CommonUtilities.gcmDeviceType
                                , CommonUtilities.gcmDeviceAlias, CommonUtilities.gcmPushEnabled
                                , CommonUtilities.deviceModel, gcmRegistrationId, deviceIdentifier);
                    }

                } catch (NullPointerException e) {

                    if (gcmRegistrationId == null) {
                        Log.i(logTag, "No need to worry, regId is null because it's in emulator");
                    } else {
                        Log.e(logTag, "Please check this error:" + e);
                    }
                }

                return null;
            }
        };

        CommonUtilities.executeAsyncTask(registrationTask);

        getLayoutInflater();
        View parentView = (View) findViewById(R.id.ll_main);
        photoView = (ImageView) findViewById(R.id.img_photo);
        bottomNavLayout = (LinearLayout) findViewById(R.id.ll_bnve);

        // The navigation view sits inside the layout_bnve view, so it is looked up through that
        // view and kept in the shared static field.
        CommonUtilities.bottomNavigation = (AHBottomNavigation) findViewById(R.id.layout_bnve).findViewById(R.id.bottom_navigation);

        // The settings map is filled only while it is empty, so later creations reuse the static
        // map.
        if (CommonUtilities.notificationSettingsMap.isEmpty())
            CommonUtilities.populateNotificationSettings();

        CommonUtilities.setupUI(parentView);

        // Create items
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(getResources().getString(R.string.txt_home).toUpperCase(),
                getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(getResources().getString(R.string.txt_my_visit).toUpperCase(),
                getResources().getDrawable(R.drawable.tab_visitors), getResources().getColor(R.color.white));
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(getResources().getString(R.string.txt_profile).toUpperCase(),
                getResources().getDrawable(R.drawable.tab_profile), getResources().getColor(R.color.white));
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications).toUpperCase(),
                getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
        AHBottomNavigationItem item5 = new AHBottomNavigationItem(getResources().getString(R.string.txt_more).toUpperCase(),
                getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

        // Add items: Home, My Visit, Profile, Notification, More
        CommonUtilities.bottomNavigation.addItem(item1);
        CommonUtilities.bottomNavigation.addItem(item2);
        CommonUtilities.bottomNavigation.addItem(item3);
        CommonUtilities.bottomNavigation.addItem(item4);
        CommonUtilities.bottomNavigation.addItem(item5);

        // A size of 9 applies to both the active and the inactive titles. The colours give a dark
        // background, white for the selected tab and grey for the others.
        CommonUtilities.bottomNavigation.setTitleTextSize(9.0F, 9.0F);
        CommonUtilities.bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#333333"));
        CommonUtilities.bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));

        CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // Registers the tab listener before the caller routing below selects any tabs.
        setupBottomNavigation();

        //---- Add this to hide toolbar left home button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // On recreation the FragmentManager restores the previous fragments, so routing runs only
        // on a fresh start, and displayedTab keeps its initial 0.
        if (savedInstanceState == null) {

            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // caller is compared ignoring case; a value that matches no branch places no
                // fragment in this block.
                String caller = extras.getString("caller");
                if (caller != null) {
                    if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {

                        // The ten VISIT_* extras are copied one to one into
                        // PreRegistration2Fragment's arguments; any that are missing are passed on
                        // as null.
                        String visitCompanyId = extras.getString("VISIT_COMPANY_ID");
                        String visitCompanyName = extras.getString("VISIT_COMPANY_NAME");
                        String visitPersonId = extras.getString("VISIT_PERSON_ID");
                        String visitPersonName = extras.getString("VISIT_PERSON_NAME");
                        String visitPersonEmail = extras.getString("VISIT_PERSON_EMAIL");
                        String visitUnitId = extras.getString("VISIT_UNIT_ID");
                        String visitUnitNo = extras.getString("VISIT_UNIT_NO");
                        String visitBlock = extras.getString("VISIT_BLOCK");
                        String visitLevel = extras.getString("VISIT_LEVEL");
                        String visitStreet = extras.getString("VISIT_STREET");

                        android.support.v4.app.Fragment fragNew = new PreRegistration2Fragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("VISIT_COMPANY_ID", visitCompanyId);
                        bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                        bundle.putString("VISIT_PERSON_ID", visitPersonId);
                        bundle.putString("VISIT_PERSON_NAME", visitPersonName);
                        bundle.putString("VISIT_PERSON_EMAIL", visitPersonEmail);
                        bundle.putString("VISIT_UNIT_ID", visitUnitId);
                        bundle.putString("VISIT_UNIT_NO", visitUnitNo);
                        bundle.putString("VISIT_BLOCK", visitBlock);
                        bundle.putString("VISIT_LEVEL", visitLevel);
                        bundle.putString("VISIT_STREET", visitStreet);

                        fragNew.setArguments(bundle);

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frame_container, fragNew);
                        ft.commit();

                        Log.d(logTag, "Redirected login from ----->" + caller);
                    } else if (caller.equalsIgnoreCase("SettingFragment")) {

                        // Selects the More tab and trims the back stack. SettingFragment is then
                        // added to the back stack under this activity's tag, so Back pops it.
                        CommonUtilities.bottomNavigation.setCurrentItem(4);
                        clearBackStack();
                        SettingFragment fragNew = new SettingFragment();

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frame_container, fragNew);
                        ft.addToBackStack(logTag);
                        ft.commit();

                    } else if (caller.equalsIgnoreCase("EditProfileFragment")) {

                        android.support.v4.app.Fragment fragNew = new UserProfileFragment();

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.frame_container, fragNew);
                        ft.commit();

                    } else if (caller.equalsIgnoreCase("MyFirebaseMessagingService")) {

                        // Stores the notification type and id in static fields and selects the
                        // Notifications tab; this branch replaces no fragment directly.
                        CommonUtilities.openedFromNotification = true;
                        CommonUtilities.notificationTypeId = extras.getString("typeid");
                        CommonUtilities.notificationType = extras.getString("type");
                        CommonUtilities.bottomNavigation.setCurrentItem(3);
                    }
                }
            } else {

                //Home page
                android.support.v4.app.Fragment fragNew = new VisitorMemberHomeBottomMenuFragment();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frame_container, fragNew);
                ft.commit();

            }

            // Runs on every fresh start after the first fragment is placed, so tapping any tab,
            // Home included, loads its fragment.
            resetDisplayedTab();
        }

        // Load the notification count badge
        loadNotificationCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the registration task with interruption. The receiver is then unregistered inside a
     * try, because it is registered only off an emulator and unregistering one that was never
     * registered throws; the failure is only logged.
     */
    @Override
    protected void onDestroy() {

        isResumed = false;

        if(registrationTask!=null) {
            registrationTask.cancel(true);
        }

        try {
            unregisterReceiver(displayMessageReceiver);

        } catch (Exception e) {

            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        isPaused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Skipped on the first resume after onCreate, since onCreate has already started a session
        // check.
        if (isPaused) {

            isPaused = false;

            // Checks the session value again after returning to this activity
            CommonUtilities.executeAsyncTask(new CheckSession(this));
        }

        isResumed = true;
    }

    /**
     * Keeps the title in a field and passes it to the action bar.
     */
    @Override
    public void setTitle(CharSequence title) {

        this.title = title;
        getSupportActionBar().setTitle(title);
    }

    // Briefly wakes the device when a display message is broadcast
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {

        // The intent's contents are not read; the wake lock is released right after it is taken,
        // still inside onReceive.
        @Override
        public void onReceive(Context context, Intent intent) {

            WakeLocker.acquire(getApplicationContext());

            // Releasing wake lock
            WakeLocker.release();
        }
    };

}
