/*
 * Runs the visitor home screen: it sets up a toolbar and a four-item bottom navigation bar, then
 * swaps fragments into frame_container when a tab is picked or the back key is pressed. On a fresh
 * start it picks the first fragment from the launching intent's "caller" extra. It also reads a
 * push token, registers the device with the server on a background task, and fetches a
 * notification count that is written into the shared drawer items. State is shared through static
 * fields of CommonUtilities (bottom navigation view, drawer items and adapter, device fields) and
 * through this class's statics regId, appContext and isActive. setupBottomNavigation must run only
 * after CommonUtilities.bottomNavigation has been assigned in onCreate.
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
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixririx.pruksa.DrawerNew.NavDrawerItemNew;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.Tab_PageViewer.TabMyProfileFragment;
import com.ixririx.pruksa.fragment.AboutFragment;
import com.ixririx.pruksa.fragment.HelpFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.AdvanceSearchMyVisitForVisitorFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.IAmVisitorHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.NotificationForVisitorFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.TabMyVisitsInfoFragmentForVisitor;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.MyVisitDetailForVisitorFragment;
import com.ixririx.pruksa.fragment.MyAccount.MyVisitDetail2;
import com.ixririx.pruksa.fragment.Neighbourhood.NeighbourhoodNotReadyResponseFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFilterFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.PreRegistration1FragmentNew;
import com.ixririx.pruksa.fragment.PreRegistration2Fragment;
import com.ixririx.pruksa.fragment.Residence.PanicButtonTestFragment;
import com.ixririx.pruksa.fragment.SettingFragment;
import com.ixririx.pruksa.fragment.TermsOfUseFragment;
import com.ixririx.pruksa.fragment.WebviewFragment;
import com.ixririx.pruksa.gcm.ServerUtilities;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAmVisitorHomeActivityBM extends AppCompatActivity {

    // Bottom Navigation View Variables
    private LinearLayout bottomNavLayout;

    // Notification count shown on the drawer item
    private int notificationCount = 0;
    private int unreadCount = 0;

    /**
     * selectedTab is written by the tab listener just before it is compared with currentTab;
     * resetCurrentTab sets currentTab to -1 so that the next selection of any tab, including tab
     * 0, replaces the fragment.
     */
    private int currentTab = 0, selectedTab; // current tab which is displaying now.
    private String accountName;
    private String deviceUid;
    private ImageView photoView;
    /**
     * epicId is read only when building the device alias inside registerTask.
     */
    private String androidId, epicId;

    private CharSequence title;
    private String logTag = "IAmVisitorHomeActivityBM";
    /**
     * Set to true in onResume and set back to false only in onDestroy, not in onPause.
     */
    public static boolean isActive; // true while the activity is resumed

    /**
     * Time in milliseconds of the last back press on the root home fragment; because it is static,
     * it is kept across instances of this activity within the same process.
     */
    private static long lastBackPressTime;
    /**
     * Set in onPause and cleared in onResume.
     */
    private boolean isPaused = false;
    /**
     * Push token from FirebaseInstanceId, stored by onCreate and read by fetchNotificationCount as
     * the device token and by registerTask; it stays null when onCreate takes the emulator path.
     */
    private static String regId;

    /**
     * Kept as a field so onDestroy can cancel it if it is still running.
     */
    AsyncTask<Void, Void, Boolean> registerTask;
    /**
     * Points at the most recently created instance of this activity; null until the first
     * onCreate.
     */
    private static Context appContext;

    /**
     * Registered in onCreate for the "com.ixririx.pruksa.DISPLAY_MESSAGE" action only on
     * non-emulator devices, and unregistered in onDestroy; each broadcast acquires the wake lock
     * and releases it at once.
     */
    private final BroadcastReceiver wakeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wakelock
            WakeLocker.acquire(getApplicationContext());
            // Release wake lock
            WakeLocker.release();
        }
    };

    public static void setRegId(String paraRegId) {
        regId = paraRegId;
    }
    public static Context getAppContext() {
        return IAmVisitorHomeActivityBM.appContext;
    }
    public static String getRegId() {
        return regId;
    }

    /**
     * Pops the fragment back stack down to its first entry.
     */
    private void popToRoot() {

        // Get the fragment manager
        FragmentManager manager = getSupportFragmentManager();

        // If it has any entries
        if (manager.getBackStackEntryCount() > 0) {

            // Pop everything above the first entry
            manager.popBackStack(manager.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Asks the server for the visitor notification count on a background thread, keyed by regId.
     * The response's "data" is parsed as a JSON array whose first object holds an int "count".
     * Only a count above zero updates the drawer; parse errors or a null result are logged and
     * leave the drawer as it was.
     */
    private void fetchNotificationCount() {
        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean> () {
            @Override
            protected Boolean doInBackground(Void... voids) {
                WebService webService = new WebService();
                RequestParams params = new RequestParams();
                // Server action name that selects the visitor notification count query.
                String action        = "getNotificationCountForVisitor";
                String parDeviceToken = regId ;


                params.put("sAction", action);
                params.put("sDeviceToken", parDeviceToken);

                // sendRequest runs synchronously here inside doInBackground; a null map or a
                // missing "data" key ends in the NullPointerException caught below.
                HashMap resultsMap  = webService.sendRequest(params);
                boolean showIcon    = false;

                try {
                    // Only index 0 is read, so an empty array throws JSONException and the drawer
                    // is left unchanged.
                    JSONArray responseArray = new JSONArray(resultsMap.get("data").toString());
                    JSONObject json = responseArray.getJSONObject(0);

                    notificationCount = json.getInt("count");
                    // A count of zero leaves showIcon false, so the drawer item keeps whatever
                    // count it showed before.
                    if(notificationCount > 0) showIcon = true;
                    else showIcon = false;

                } catch (JSONException e) {
                    Log.e(logTag, "getNotificationCount Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch(NullPointerException e) {
                    Log.e(logTag, "Webservice getNotificationCount returns null. Error: " + e);
                }

                if (showIcon) {
                    // Items are matched by their localized title text, so every drawer item titled
                    // txt_notifications receives the count.
                    for(NavDrawerItemNew ndin: CommonUtilities.navDrawerItems){
                        if (ndin.getTitle().equals(IAmVisitorHomeActivityBM.this.getString(R.string.txt_notifications))){
                            ndin.setCount(notificationCount);
                        }
                    }

                    // notifyDataSetChanged must run on the main thread, because the adapter drives
                    // views; doInBackground runs on a worker thread.
                    IAmVisitorHomeActivityBM.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtilities.drawerAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // The task's result is not used by any caller.
                return null;
            }
        });

    }

    /**
     * -1 matches none of the tab positions 0 to 3, so the next onTabSelected always passes the
     * currentTab check and loads its fragment.
     */
    public void resetCurrentTab() {
        currentTab = -1;
    }

    /**
     * Back is routed by the stack depth reported by manager.getBackStackEntryCount() and by the fragment now in
     * frame_container. When there are entries, the depth-specific handling runs and then the
     * common call after it. When there are none, the root handling below applies.
     */
    @Override
    public void onBackPressed() {

        // Get the android fragment manager
        FragmentManager manager = getSupportFragmentManager();

        // Assign default shouldClose action
        boolean shouldClose = false;


        // Initialise the frag variable
        android.support.v4.app.Fragment frag = null;

        // frag is the fragment being left, read before any pop, so every decision below is based
        // on the screen that is being closed.
        frag = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        Log.d(logTag, "count: " + manager.getBackStackEntryCount() +" frag: "+frag);

        // Check if there are any fragments on the stack
        if (manager.getBackStackEntryCount() > 0) {

            // With one entry, this pop returns to a tab root; the action bar is shown there unless
            // the fragment being left is one of the four listed below, in which case it is hidden
            // again.
            if (manager.getBackStackEntryCount() == 1){
                getSupportActionBar().show();
                if (frag instanceof NotificationForVisitorFragment || frag instanceof SearchNeighbourhoodFragmentNew ||
                        frag instanceof TabMyVisitsInfoFragmentForVisitor || frag instanceof SettingFragment) {
                    getSupportActionBar().hide();
                }
            }else if (manager.getBackStackEntryCount() == 2){


                // Leaving one of these detail screens at depth 2 shows the action bar for the
                // screen beneath it.
                if (frag instanceof HelpFragment || frag instanceof AboutFragment || frag instanceof AdvanceSearchMyVisitForVisitorFragment ||
                        frag instanceof MyVisitDetail2 || frag instanceof SearchNeighbourhoodFilterFragment || frag instanceof NeighbourhoodNotReadyResponseFragment
                        || frag instanceof WebviewFragment || frag instanceof MyVisitDetailForVisitorFragment || frag instanceof TermsOfUseFragment || frag instanceof PreRegistration1FragmentNew){
                    getSupportActionBar().show();

                }

                else if (frag instanceof SearchNeighbourhoodFragmentNew){

                    // Leaving SearchNeighbourhoodFragmentNew at depth 2 goes to My Visits instead
                    // of the screen underneath it. popToRoot and this replace are queued before
                    // the common popBackStack after this block, which still runs.
                    TabMyVisitsInfoFragmentForVisitor mTabMyVisitsInfoFragmentForVisitor = new TabMyVisitsInfoFragmentForVisitor();
                    // Go back to the My Visits fragment.
                    popToRoot();
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, mTabMyVisitsInfoFragmentForVisitor);
                    fragmentTransaction.commit();

                }
            }else if (manager.getBackStackEntryCount() == 3){
                // At depth 3, only these two neighbourhood screens restore the action bar when
                // they are left.
                if (frag instanceof SearchNeighbourhoodFilterFragment || frag instanceof NeighbourhoodNotReadyResponseFragment){
                    getSupportActionBar().show();

                }
            }
            // Pop the current fragment
            manager.popBackStack();

        } else {

            // Catch all
            shouldClose = true;
        }

        // If close is true
        if (shouldClose) {
            //Force activity to the first tab
            CommonUtilities.bottomNavigation.setCurrentItem(0);

            // At the root: leave on a second press within two seconds, otherwise show the home fragment
            if (frag instanceof IAmVisitorHomeBottomMenuFragment){
                // Worked example: a press at 10000 ms shows the toast and stores 10000; a second
                // press at 11500 ms sees 12000 > 11500 and leaves; a press at 12500 ms instead
                // shows the toast again and restarts the window.
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    super.onBackPressed();
                    finish();
                    // When CommonUtilities.advertisementClosedFlag is set, finishAffinity also
                    // closes the other activities of this task, and the flag is cleared so it
                    // takes effect only once.
                    if(CommonUtilities.advertisementClosedFlag){
                        finishAffinity();
                        CommonUtilities.advertisementClosedFlag = false;
                    }
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_press_back_leave), Toast.LENGTH_SHORT).show();
                }
                // Stored after every root press, whether it left the activity or only showed the
                // toast.
                lastBackPressTime = System.currentTimeMillis();
            }else{
                // An empty stack on a screen other than home, such as another tab's root, goes
                // back to the home fragment instead of leaving the activity.
                IAmVisitorHomeBottomMenuFragment iAmVisitorHomeBottomMenuFragment = new IAmVisitorHomeBottomMenuFragment();
                android.support.v4.app.FragmentTransaction fragmentTransaction1 = getSupportFragmentManager().beginTransaction();
                fragmentTransaction1.replace(R.id.frame_container, iAmVisitorHomeBottomMenuFragment);
                fragmentTransaction1.commit();
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this activity's tag in CommonUtilities.currentActivityName.
        CommonUtilities.currentActivityName = logTag;
        // Stores the activity itself, so getAppContext returns this instance until another one is
        // created.
        IAmVisitorHomeActivityBM.appContext = this;

        setContentView(R.layout.activity_home_bottom_menu);
        CommonUtilities.setOrientationByScreenSize(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // androidId comes straight from Settings.Secure, while deviceUid comes from
        // CommonUtilities and is the value sent to the server.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceUid = CommonUtilities.getAndroidId(this);

        // Skip receiver, push registration and status bar setup on emulators
        if(CommonUtilities.isEmulator() == false) {
            CommonUtilities.registerAppReceiver(this, wakeReceiver, new IntentFilter("com.ixririx.pruksa.DISPLAY_MESSAGE"));
            // This local regId hides the static field, so setRegId is what copies the token into
            // it.
            String regId = FirebaseInstanceId.getInstance().getToken();
            setRegId(regId);

            if ("".equals(getRegId())) {
            }

            Log.i(logTag, "Device registered: regId = " + getRegId());

            // setStatusBarColor exists only from Lollipop (API 21) onwards.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //clear the previous non-consistent color effect first, then set the color back after that.
                Window window = getWindow();
                // The status bar colour applies only when the window draws the system bar
                // backgrounds and the status bar is not translucent, so both flags are set before
                // the colour.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.actionbar_background));
            }
        }

        // Captured so the anonymous task can pass the activity as the Context to registerDevice.
        final IAmVisitorHomeActivityBM activity = this;

        // Register this account/device pair within the server.
        registerTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                final String gcmDeviceType = "android";
                final String gcmDeviceAlias = "EPIC_" + epicId;
                final String gcmPushEnabled = "Y";
                final String deviceModel = Build.MODEL;
                final String gcmDeviceId = deviceUid;

                // The device fields are copied into CommonUtilities statics so that other code can
                // reuse them after this task has run.
                CommonUtilities.gcmDeviceType = gcmDeviceType;
                CommonUtilities.gcmDeviceAlias = gcmDeviceAlias;
                CommonUtilities.gcmPushEnabled = gcmPushEnabled;
                CommonUtilities.deviceModel = deviceModel;
                CommonUtilities.gcmDeviceId = gcmDeviceId;

                try {
                    // An empty token skips registration. A null token, which is the emulator path
                    // where onCreate never sets regId, makes equals throw the NullPointerException
                    // handled below.
                    String tempRegId = getRegId();
                    
                    if(!tempRegId.equals("")) {
                        ServerUtilities.registerDevice(activity, accountName, CommonUtilities.gcmDeviceType, CommonUtilities.gcmDeviceAlias, CommonUtilities.gcmPushEnabled, CommonUtilities.deviceModel, getRegId(), deviceUid);
                    }
                } catch(NullPointerException e) {
                    if(getRegId() == null) {
                        Log.i(logTag, "No need to worry, regId is null because it's in emulator");
                    } else {
                        Log.e(logTag, "Please check this error:" + e);
                    }
                }
                return null;
            }

        };
        // CommonUtilities.executeAsyncTask is what starts the task; creating it above does not run
        // it.
        CommonUtilities.executeAsyncTask(registerTask);

        LayoutInflater inflater = getLayoutInflater();
        // ll_main is passed to CommonUtilities.setupUI below.
        final View layout = findViewById(R.id.ll_main);
        photoView = (ImageView) findViewById(R.id.img_photo);

        bottomNavLayout = (LinearLayout) findViewById(R.id.ll_bnve);
        // The navigation view is looked up inside layout_bnve and stored statically, so
        // onBackPressed and other code can switch tabs through it.
        CommonUtilities.bottomNavigation = (AHBottomNavigation) findViewById(R.id.layout_bnve).findViewById(R.id.bottom_navigation);


        CommonUtilities.setupUI(layout);

        // Create items
        final AHBottomNavigationItem item1 = new AHBottomNavigationItem(getResources().getString(R.string.txt_home).toUpperCase(), getResources().getDrawable(R.drawable.tab_home), getResources().getColor(R.color.white));
        // The order of addItem calls sets positions 0 to 3, which the switch in
        // setupBottomNavigation and setCurrentItem(3) for settings depend on.
        final AHBottomNavigationItem item2 = new AHBottomNavigationItem(getResources().getString(R.string.txt_my_visit).toUpperCase(), getResources().getDrawable(R.drawable.tab_myvisit), getResources().getColor(R.color.white));
        final AHBottomNavigationItem item3 = new AHBottomNavigationItem(getResources().getString(R.string.txt_notifications).toUpperCase(), getResources().getDrawable(R.drawable.tab_notification), getResources().getColor(R.color.white));
        final AHBottomNavigationItem item4 = new AHBottomNavigationItem(getResources().getString(R.string.txt_more).toUpperCase(), getResources().getDrawable(R.drawable.tab_menu), getResources().getColor(R.color.white));

        // Add items
        CommonUtilities.bottomNavigation.addItem(item1);
        CommonUtilities.bottomNavigation.addItem(item2);
        CommonUtilities.bottomNavigation.addItem(item3);
        CommonUtilities.bottomNavigation.addItem(item4);

        CommonUtilities.bottomNavigation.setTitleTextSize(9.0F, 9.0F);
        CommonUtilities.bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#333333"));
        CommonUtilities.bottomNavigation.setAccentColor(Color.parseColor("#FFFFFF"));
        CommonUtilities.bottomNavigation.setInactiveColor(Color.parseColor("#747474"));
        CommonUtilities.bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // The listener is attached after all four items have been added and styled.
        setupBottomNavigation();

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Runs only on a fresh start; on recreation the fragment manager restores the displayed
        // fragment itself, and currentTab is not reset.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            android.support.v4.app.Fragment frag = null;
            if (extras != null) {
                String caller = extras.getString("caller");
                // Coming from VisitRegistrationFormFragment, the ten VISIT_* extras are copied
                // unchanged into a new bundle for PreRegistration2Fragment.
                if (caller.equalsIgnoreCase("VisitRegistrationFormFragment")) {

                    String parVisitCompanyID       = extras.getString("VISIT_COMPANY_ID");
                    String parVisitCompanyName     = extras.getString("VISIT_COMPANY_NAME");
                    String parVisitPersonID        = extras.getString("VISIT_PERSON_ID");
                    String parVisitPersonName      = extras.getString("VISIT_PERSON_NAME");
                    String parVisitPersonEmail     = extras.getString("VISIT_PERSON_EMAIL");
                    String parVisitUnitID          = extras.getString("VISIT_UNIT_ID");
                    String parVisitUnitNo          = extras.getString("VISIT_UNIT_NO");
                    String parVisitBlock           = extras.getString("VISIT_BLOCK");
                    String parVisitLevel           = extras.getString("VISIT_LEVEL");
                    String parVisitStreet          = extras.getString("VISIT_STREET");


                    android.support.v4.app.Fragment preRegFragment = new PreRegistration2Fragment();

                    Bundle extra = new Bundle();
                    extra.putString("VISIT_COMPANY_ID", parVisitCompanyID);
                    extra.putString("VISIT_COMPANY_NAME", parVisitCompanyName);
                    extra.putString("VISIT_PERSON_ID", parVisitPersonID);
                    extra.putString("VISIT_PERSON_NAME", parVisitPersonName);
                    extra.putString("VISIT_PERSON_EMAIL", parVisitPersonEmail);
                    extra.putString("VISIT_UNIT_ID", parVisitUnitID);
                    extra.putString("VISIT_UNIT_NO", parVisitUnitNo);
                    extra.putString("VISIT_BLOCK", parVisitBlock);
                    extra.putString("VISIT_LEVEL", parVisitLevel);
                    extra.putString("VISIT_STREET", parVisitStreet);

                    preRegFragment.setArguments(extra);

                    android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, preRegFragment);
                    fragmentTransaction.commit();
                    Log.d(logTag, "Redirected login from ----->" + caller);
                }
                else if(caller.equalsIgnoreCase("SettingFragment")) {
                    // Coming from SettingFragment, the More tab (position 3) is highlighted and
                    // SettingFragment is shown in the frame.
                    CommonUtilities.bottomNavigation.setCurrentItem(3);

                    frag = new SettingFragment();
                    android.support.v4.app.FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction2.replace(R.id.frame_container, frag);
                    fragmentTransaction2.commit();
                }
                else if(caller.equalsIgnoreCase("EditProfileFragment")) {

                    // Coming from EditProfileFragment, TabMyProfileFragment is shown without
                    // changing the highlighted tab.
                    frag = new TabMyProfileFragment();
                    android.support.v4.app.FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction2.replace(R.id.frame_container, frag);
                    fragmentTransaction2.commit();
                }
            } else {
                frag = new IAmVisitorHomeBottomMenuFragment();
               // Display the default fragment
                android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, frag);
                fragmentTransaction.commit();
            }

            // Reset after the initial fragment is committed, so any tab press, including Home,
            // replaces it.
            resetCurrentTab();
        }

        // Runs on every onCreate, including recreation after a configuration change.
        fetchNotificationCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        IAmVisitorHomeActivityBM.isActive = false;

        // cancel(true) interrupts the registration thread if it is still running.
        if(registerTask != null) registerTask.cancel(true);

        try {
            // Unregister Broadcast Receiver
            unregisterReceiver(wakeReceiver);
        } catch (Exception e) {
            // On the emulator path the receiver was never registered, and the exception from
            // unregisterReceiver is caught and logged here.
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(
                R.id.frame_container);
        // Swallow volume keys while the panic button test is shown
        if (frag instanceof PanicButtonTestFragment) {
            // Returning true marks the key as handled, so the system volume does not change; other
            // keys, and all keys on other fragments, fall through to the default handling.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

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
        if( isPaused ) {
            isPaused = false;
        }

        IAmVisitorHomeActivityBM.isActive = true;
    }

    //Bottom Navigation
    public void setupBottomNavigation() {
        // Each selection builds a new fragment instance for its position; the My Visits and
        // Notifications tabs also receive FRAGMENT_FROM set to this activity's tag.
        CommonUtilities.bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                android.support.v4.app.Fragment fragment = null;

                Bundle extras = null;

                switch (position) {
                    case 0: {
                        selectedTab = 0;
                        fragment = new IAmVisitorHomeBottomMenuFragment();
                        break;
                    }
                    case 1: {
                        selectedTab = 1;
                        fragment = new TabMyVisitsInfoFragmentForVisitor();
                        extras = new Bundle();
                        extras.putString("FRAGMENT_FROM", logTag);
                        fragment.setArguments(extras);
                        break;
                    }
                    case 2: {
                        selectedTab = 2;
                        fragment = new NotificationForVisitorFragment();
                        extras = new Bundle();
                        extras.putString("FRAGMENT_FROM", logTag);
                        fragment.setArguments(extras);
                        break;
                    }
                    case 3: {
                        selectedTab = 3;
                        fragment = new MoreUserMenuFragment();
                        break;
                    }
                }

                // Example: with currentTab at 0, tapping Home again gives selectedTab 0, so
                // nothing is replaced; after resetCurrentTab has set -1, the same tap reloads it.
                // fragment is null only for positions outside 0 to 3.
                if (currentTab != selectedTab && fragment != null) {

                    currentTab = selectedTab;
                    FragmentManager fm = getSupportFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        // Popping from entry 0 inclusive clears the whole back stack, unlike
                        // popToRoot, which keeps the first entry.
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    android.support.v4.app.FragmentTransaction fragmentTransaction = fm.beginTransaction();

                    // The replace is not added to the back stack, so back on a tab root finds no
                    // entries and reaches the root handling in onBackPressed.
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();

                    // Re-apply the toolbar and its display options after every tab switch.
                    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    // Sets the toolbar again and reapplies the same display options as onCreate.
                    setSupportActionBar(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setHomeButtonEnabled(false);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
                // Returning true tells AHBottomNavigation to accept the selection, even when no
                // fragment was replaced.
                return true;
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the title in the field and also shows it on the support action bar.
        this.title = title;
        getSupportActionBar().setTitle(this.title);
    }
}
