package com.ixririx.pruksa.fragment.Admin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.fragment.AnnouncementNewFragment;
import com.ixririx.pruksa.fragment.CommitteeMemberFragment;
import com.ixririx.pruksa.fragment.DoorAccessListingFragment;
import com.ixririx.pruksa.fragment.ImportantContactTabFragment;
import com.ixririx.pruksa.fragment.ImportantDocumentTabFragment;
import com.ixririx.pruksa.fragment.LiftAccessListingFragment;
import com.ixririx.pruksa.fragment.NeighbourhoodInformationFragmentNew;
import com.ixririx.pruksa.fragment.PanicEventDetailsNewFragment;
import com.ixririx.pruksa.fragment.VisitorCheckedInNewFragment;
import com.ixririx.pruksa.fragment.VisitorHistoryFragment;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Home dashboard for committee users. It shows either the online tile grid or the offline
 * lift/door panel, depending on CommitteeHomeActivityBM.isOfflineMode when the view is built.
 * Tiles are greyed out and blocked according to the module and function access maps, and the
 * announcement icon blinks when the server reports unread items.
 */
public class CommitteeHomeBottomMenuFragment extends Fragment {

    private final static String TAG = "CommitteeHomeBottomMenuFragment";
    /**
     * Static, so the value is shared by every instance and outlives this one. If a later bundle
     * lacks FRAGMENT_FROM, the previous value stays and still drives the back button and
     * notification routing.
     */
    public  static String fragmentFrom="";

    private ImageView logoImage;

    Fragment currentFragment = null;

    private ImageView announcementNotiImage;
    private Button manageUnitButton;
    private Button visitorButton;
    private Button committeeButton;
    private Button documentsButton;
    private Button contactButton;
    private Button neighbourButton;
    private Button onlineSettingButton;

    private RelativeLayout onlineModeLayout;
    private LinearLayout offlineModeLayout;
    private LinearLayout liftAccessOfflineLayout;
    private LinearLayout doorAccessOfflineLayout;

    private TextView titleText;
    private Toolbar toolbarView;

    /**
     * The task compares its action with this field by reference (==). That holds only because the
     * task is always constructed with this same field.
     */
    private String announcementAlertAction = "alertAnnouncements2";
    HashMap<String, Object> response;
    RequestParams requestParams = new RequestParams();
    Boolean success;
    JSONArray dataArray;
    ImageLoader imageLoader = ImageLoader.getInstance();

    private Bitmap logoBitmap = null;
    private final Handler blinkHandler = new Handler();
    /**
     * True means the next blink tick shows the unblink image. The initial icon is already unblink,
     * so the first tick causes no visible change.
     */
    private boolean announcementBlinkState = true;
    private boolean smartLockAvailable = false;
    private boolean bleLiftAvailable = false;
    private AccountSettingManager accountSettingManager;

    private boolean neighbourProfileEnabled = true;
    private boolean manageUnitEnabled = true;
    private boolean committeeEnabled = true;
    private boolean visitorEnabled = true;
    private boolean announcementsFeatureEnabled = true;
    private boolean contactsFeatureEnabled = true;
    private boolean documentsFeatureEnabled = true;
    private boolean announcementsAccess = true;
    private boolean documentsAccess = true;
    private boolean contactsAccess = true;

    private int neighbourIconRes = R.drawable.icn_dashboard_pruksa1;
    private int manageUnitIconRes = R.drawable.icn_dashboard_manageunit;
    private int committeeIconRes = R.drawable.icn_dashboard_committee;
    private int visitorIconRes = R.drawable.icn_dashboard_visitor;
    private int announcementIconRes = R.drawable.icn_announcement_unblink;
    private int documentIconRes = R.drawable.icn_dashboard_document;
    private int contactIconRes = R.drawable.icn_dashboard_contacts;


    private String username;
    private String companyName;
    private String userType;
    private String companyLogo;
    private String userId;
    private String token;
    private String companyPropertyType;

    private boolean pendingFlag = false;
    private String panicId = "";
    private String fragmentFromRoot = "";

    /**
     * The two branches are exclusive, since fragmentFrom cannot equal both CommitteeHomeActivityBM
     * and NotificationDialogActivity. At most one screen is opened.
     */
    private void navigateFromNotification(){
        CommonUtilities.prepareNavigation(getActivity(), userType);

        // Opened from an announcement notification
        if(fragmentFrom.equalsIgnoreCase("CommitteeHomeActivityBM")
                && CommonUtilities.openedFromNotification
                && CommonUtilities.notificationType.contains("ANNOUNCEMENT")) {
            currentFragment = new AnnouncementNewFragment();

            if (currentFragment != null) {
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "CommitteeHomeBottomMenuFragment");
                currentFragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, currentFragment);
                transaction.hide(CommitteeHomeBottomMenuFragment.this);
                transaction.addToBackStack(CommitteeHomeBottomMenuFragment.TAG);
                transaction.commit();

                setupToolbar();
            }
        }
        // Opened from a panic event notification
        if(fragmentFromRoot.equalsIgnoreCase("CommitteeHomeActivityBM") && fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")){
            // Unlike the announcement path, this transaction does not pass this fragment to
            // transaction.hide, and setupToolbar is not called.
            Fragment panicFragment =  new PanicEventDetailsNewFragment();
            Bundle bundle = new Bundle();
            // Empty when the bundle carried no PanicId.
            bundle.putString("PanicId", panicId);
            bundle.putString("FRAGMENT_FROM", "CommitteeHomeBottomMenuFragment");
            bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);

            panicFragment.setArguments(bundle);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frame_container, panicFragment);
            transaction.addToBackStack(CommitteeHomeBottomMenuFragment.TAG);
            transaction.commit();
        }
    }


    /**
     * Each check is skipped while its map is empty. A non-empty map must hold every key looked up
     * here, because the result of get is dereferenced directly. The icon fields set here are only
     * applied when onCreateView() builds the view, so this must run before onCreateView().
     */
    private void applyMenuAccess() {
        if (!CommonUtilities.functionAccessMap.isEmpty() && !CommonUtilities.functionAccessMap.get("NEIGHBOUR_PROFILE").hasPermission()) {
            neighbourProfileEnabled = false;
            neighbourIconRes = R.drawable.ineighbourlogo_grey;
        }

        if (!CommonUtilities.functionAccessMap.isEmpty() && !CommonUtilities.functionAccessMap.get("NEIGHBOUR_MANAGE_UNIT").hasPermission()) {
            manageUnitEnabled = false;
            manageUnitIconRes = R.drawable.icn_more_manageunit_grey;
        }

        if (!CommonUtilities.functionAccessMap.isEmpty() && !CommonUtilities.functionAccessMap.isEmpty() && !CommonUtilities.functionAccessMap.get("NEIGHBOUR_COMMITTEE_MEMBER").hasPermission()) {
            committeeEnabled = false;
            committeeIconRes = R.drawable.icn_more_committee_grey;
        }

        if (!CommonUtilities.functionAccessMap.isEmpty() && !CommonUtilities.functionAccessMap.get("VISITOR_MANAGE_VISITOR").hasPermission()) {
            visitorEnabled = false;
            visitorIconRes = R.drawable.icn_more_visitor_grey;
        }

        // Module availability is checked first. When the module is off, the function-level check
        // below is skipped and its feature flag stays true. The click handlers also test the
        // module flag first, so the user sees the module-unavailable message rather than the
        // no-permission one.
        if (!CommonUtilities.moduleAccessMap.isEmpty() && !CommonUtilities.moduleAccessMap.get("ANNOUNCEMENTS").isEnabled()) {
            announcementsAccess = false;
            announcementIconRes = R.drawable.icn_announcement_grey;
        }

        if (announcementsAccess && !CommonUtilities.functionAccessMap.isEmpty() && !CommonUtilities.functionAccessMap.get("NEIGHBOUR_ANNOUNCEMENTS").hasPermission()) {
            announcementsFeatureEnabled = false;
            announcementIconRes = R.drawable.icn_announcement_grey;
        }

        if (!CommonUtilities.moduleAccessMap.isEmpty() && !CommonUtilities.moduleAccessMap.get("E-DOCUMENTS").isEnabled()) {
            documentsAccess = false;
            documentIconRes = R.drawable.icn_more_edocument_grey;
        }

        if (documentsAccess && !CommonUtilities.functionAccessMap.isEmpty() && !CommonUtilities.functionAccessMap.get("NEIGHBOUR_DOCUMENTS").hasPermission()) {
            documentsFeatureEnabled = false;
            documentIconRes = R.drawable.icn_more_edocument_grey;
        }

        if (!CommonUtilities.moduleAccessMap.isEmpty() && !CommonUtilities.moduleAccessMap.get("CONTACTS").isEnabled()) {
            contactsAccess = false;
            contactIconRes = R.drawable.icn_more_contact_grey;
        }

        if (contactsAccess && !CommonUtilities.functionAccessMap.isEmpty() && !CommonUtilities.functionAccessMap.get("NEIGHBOUR_CONTACTS").hasPermission()) {
            contactsFeatureEnabled = false;
            contactIconRes = R.drawable.icn_more_contact_grey;
        }
    }


    /**
     * Re-reads the session on every call, so a changed company name or logo shows up without
     * rebuilding the view. This relies on titleText and logoImage having been set in onCreateView().
     */
    @Override
    public void onResume() {
        super.onResume();

        // Session manager
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        // Receiving values from session manager
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        companyPropertyType = user.get("companypropertytype");

        titleText.setText(companyName);

        // A logo counts as absent when it is null, empty, or the literal text "null".
        if(companyLogo != null && !(companyLogo.equals("") || companyLogo.equals("null"))){
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.cacheInMemory(true);
            DisplayImageOptions options = builder.build();

            loadLogoAsync(options);

            if(logoBitmap != null){
                try{
                    logoImage.setImageBitmap(logoBitmap);
                }catch (Exception e){
                    Log.e(TAG, "image loader Error :" + e.getMessage());
                }

            }else{
                logoImage.setVisibility(View.VISIBLE);

                // Every property type gets default_background. The equals calls still require
                // companyPropertyType to be non-null whenever no logo bitmap is available.
                if(companyPropertyType.equals("HIGHRISE")){
                    logoImage.setImageResource(R.drawable.default_background);
                }else if (companyPropertyType.equals("LANDED")) {
                    logoImage.setImageResource(R.drawable.default_background);
                }else{
                    logoImage.setImageResource(R.drawable.default_background);
                }
            }

        }else{
            logoImage.setVisibility(View.VISIBLE);

            if(companyPropertyType.equals("HIGHRISE")){
                logoImage.setImageResource(R.drawable.default_background);
            }else if (companyPropertyType.equals("LANDED")) {
                logoImage.setImageResource(R.drawable.default_background);
            }else{
                logoImage.setImageResource(R.drawable.default_background);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_committee_home_bottom_menu, container, false);
        // Permits all operations on the calling thread for the rest of the process, not just for
        // this fragment. The logo bitmap is fetched in the background from this method.
        // StrictMode does not exist before API 9.
        if (Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().show();

        // The history button is looked up on the view of getActivity(), not this layout. It is hidden here
        // even though it still gets a listener.
        ImageButton historyIcon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);

        historyIcon.setBackgroundResource(R.drawable.icn_history);
        historyIcon.setVisibility(View.GONE);

        historyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment historyFragment = new VisitorHistoryFragment();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", TAG);
                historyFragment.setArguments(bundle);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, historyFragment);
                transaction.addToBackStack(TAG);
                transaction.commit();
            }
        });

        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);

        // Depends on fragmentFrom having been set from the bundle in onCreate().
        if(fragmentFrom.equalsIgnoreCase("MoreUserMenuFragment")){
            backButton.setVisibility(View.GONE);
        }else{
            backButton.setVisibility(View.VISIBLE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
            }
        });

        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();

        toolbarView = (Toolbar) rootView.findViewById(R.id.toolbar_home);

        ((android.support.v7.app.AppCompatActivity)getActivity()).setSupportActionBar(toolbarView);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleText = (TextView) rootView.findViewById(R.id.toolbar_home_title);
        // companyName was loaded from the session in onCreate(). onResume() sets it again later.
        titleText.setText(companyName);

        ImageButton menuIcon = (ImageButton) rootView.findViewById(R.id.toolbar_home_icon);

        // The offline flag is read only while the view is built. onResume() does not re-check it, so a
        // mode change needs the view rebuilt.
        if(CommitteeHomeActivityBM.offlineMode == true){
            menuIcon.setVisibility(View.VISIBLE);
            menuIcon.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_wifi_off_white));
        }else{
            menuIcon.setVisibility(View.GONE);
            menuIcon.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_neighbourhood_profile));
        }


        logoImage = (ImageView) rootView.findViewById(R.id.img_logo);
        announcementNotiImage = (ImageView) rootView.findViewById(R.id.img_announcement_noti);

        manageUnitButton = (Button) rootView.findViewById(R.id.btn_manageunit);
        visitorButton = (Button) rootView.findViewById(R.id.btn_visitor);
        committeeButton = (Button) rootView.findViewById(R.id.btn_committee);
        documentsButton = (Button) rootView.findViewById(R.id.btn_documents);
        contactButton = (Button) rootView.findViewById(R.id.btn_contact);
        neighbourButton = (Button) rootView.findViewById(R.id.btn_ineighbour);

        onlineModeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_online_mode);
        offlineModeLayout = (LinearLayout) rootView.findViewById(R.id.ll_offline_mode);

        liftAccessOfflineLayout = (LinearLayout) rootView.findViewById(R.id.ll_lift_access_offline);
        doorAccessOfflineLayout = (LinearLayout) rootView.findViewById(R.id.ll_door_access_offline);

        onlineSettingButton = (Button) rootView.findViewById(R.id.btn_online_setting);

        manageUnitButton.setBackgroundResource(manageUnitIconRes);
        visitorButton.setBackgroundResource(visitorIconRes);
        committeeButton.setBackgroundResource(committeeIconRes);
        documentsButton.setBackgroundResource(documentIconRes);
        contactButton.setBackgroundResource(contactIconRes);
        neighbourButton.setBackgroundResource(neighbourIconRes);
        announcementNotiImage.setImageResource(announcementIconRes);

        if(CommitteeHomeActivityBM.offlineMode == true){
            onlineModeLayout.setVisibility(View.GONE);
            offlineModeLayout.setVisibility(View.VISIBLE);

            // Both availability flags start false and are only ever set true, in onCreate().
            if(smartLockAvailable) {
                doorAccessOfflineLayout.setVisibility(View.VISIBLE);
            }else{
                doorAccessOfflineLayout.setVisibility(View.GONE);
            }

            if (bleLiftAvailable) {
                liftAccessOfflineLayout.setVisibility(View.VISIBLE);
            }else{
                liftAccessOfflineLayout.setVisibility(View.GONE);
            }
        }else{
            offlineModeLayout.setVisibility(View.GONE);
            onlineModeLayout.setVisibility(View.VISIBLE);
        }

        // Same logo rules as in onResume(). The property-type fallback needs companyPropertyType to be
        // non-null.
        if(companyLogo != null && !(companyLogo.equals("") || companyLogo.equals("null"))){
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.cacheInMemory(true);
            DisplayImageOptions options = builder.build();

            loadLogoAsync(options);

            if(logoBitmap != null){
                try{
                    logoImage.setImageBitmap(logoBitmap);
                }catch (Exception e){
                    Log.e(TAG, "image loader Error :" + e.getMessage());
                }

            }else{
                logoImage.setVisibility(View.VISIBLE);

                if(companyPropertyType.equals("HIGHRISE")){
                    logoImage.setImageResource(R.drawable.default_background);
                }else if (companyPropertyType.equals("LANDED")) {
                    logoImage.setImageResource(R.drawable.default_background);
                }else{
                    logoImage.setImageResource(R.drawable.default_background);
                }
            }

        }else{
            logoImage.setVisibility(View.VISIBLE);

            if(companyPropertyType.equals("HIGHRISE")){
                logoImage.setImageResource(R.drawable.default_background);
            }else if (companyPropertyType.equals("LANDED")) {
                logoImage.setImageResource(R.drawable.default_background);
            }else{
                logoImage.setImageResource(R.drawable.default_background);
            }
        }

        setupClickListeners();

        // Start searching for new announcements.
        if (CommitteeHomeActivityBM.offlineMode == false){
            if(announcementsAccess && announcementsFeatureEnabled) {
                fetchAnnouncementAlert();
            }
        }
        if(CommonUtilities.isHomeLoaded == false){
            CommonUtilities.isHomeLoaded = true;
        }

        // Runs last, so the views, access flags and click listeners exist before any
        // notification-driven transaction.
        navigateFromNotification();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session manager
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        // Receiving values from session manager
        username = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        companyPropertyType = user.get("companypropertytype");

        accountSettingManager=new AccountSettingManager(getActivity().getApplicationContext());
        HashMap<String, String> userSmartAccess = accountSettingManager.getAvailabilityMap();

        // Only "Y", in any case, enables a feature. A missing key or any other value leaves it
        // off.
        if(userSmartAccess.get("smartlock_availability") != null && userSmartAccess.get("smartlock_availability").equalsIgnoreCase("Y")){
            smartLockAvailable = true;
        }

        if(userSmartAccess.get("blelift_availability") != null && userSmartAccess.get("blelift_availability").equalsIgnoreCase("Y")){
            bleLiftAvailable = true;
        }

        // Access rules are applied only when at least one access mode is switched on. Otherwise
        // every tile stays enabled with its normal icon.
        if(CommonUtilities.hasSystemRole || CommonUtilities.hasModuleSetting) {
            applyMenuAccess();
        }


        // Any key missing from the bundle leaves the field's previous value. For fragmentFrom this
        // can be a value from another instance.
        Bundle arg = getArguments();
        if(arg != null) {
            if(arg.containsKey("FRAGMENT_FROM")){
                fragmentFrom = arg.getString("FRAGMENT_FROM");
            }

            if(arg.containsKey("FRAGMENT_FROM_ROOT")){
                fragmentFromRoot = arg.getString("FRAGMENT_FROM_ROOT");
            }

            if(arg.containsKey("PanicId")){
                panicId = arg.getString("PanicId");
            }

            Log.d(TAG,"bundle: "+arg);
        }
    }

    /**
     * With no network only onConnectionFailed runs, and no dialog is shown. An unreachable host
     * also shows a message dialog.
     */
    public void fetchAnnouncementAlert() {
        boolean isOnline = CommonUtilities.isNetworkAvailable(getActivity());

         if (isOnline)
         {
             boolean bool = CommonUtilities.isHostReachable();

             if (bool)
             {
                 AlertNewAnnouncement2Task task = new AlertNewAnnouncement2Task(announcementAlertAction, token, userType);
                 task.execute(new Void[0]);
                 // Cleared as soon as the task is queued, not when the request succeeds.
                 CommonUtilities.announcementAlertPending = false;
             }
             else
             {
                 CommonUtilities.dismissProgressDialog();
                 String msg = getResources().getString(R.string.lost_connection_to_host);
                 CommonUtilities.showMessageDialog(getActivity(), msg, false);
             }
         }else{
             CommonUtilities.dismissProgressDialog();
         }
    }


    private void loadLogoAsync(DisplayImageOptions options) {
        imageLoader.loadImage(companyLogo, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && logoImage != null) {
                    logoBitmap = loadedImage;
                    logoImage.setImageBitmap(loadedImage);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        blinkHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * The first toggle comes after 1000 ms, then one every 250 ms, so a full blink cycle takes 500
     * ms. Each call replaces any running loop, and the loop stops when the view is destroyed or the
     * icon is clicked.
     */
    public void startAnnouncementBlink(){
        final Handler mHandler = blinkHandler;
        mHandler.removeCallbacksAndMessages(null);

        int delay = 1000;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (announcementBlinkState) {
                    announcementNotiImage.setImageResource(R.drawable.icn_announcement_unblink);
                    announcementBlinkState = false;
                }else{
                    announcementNotiImage.setImageResource(R.drawable.icn_announcement_blink);
                    announcementBlinkState = true;
                }

                mHandler.postDelayed(this, 250);
            }
        }, delay);
    }

    /**
     * Writes the fragment fields response, success and dataArray from the background thread.
     * onPostExecute reads them only after doInBackground returns.
     */
    private class AlertNewAnnouncement2Task extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String userType;
        WebService webService = new WebService();
        int unreadCount = 0;

        AlertNewAnnouncement2Task(String action, String token, String userType) {
            this.action = action;
            this.token = token;
            this.userType = userType;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("sType", this.userType);
            response = webService.sendRequest(requestParams);
            // The response must contain a "success" entry, since it is dereferenced directly.
            // parseBoolean yields true only for "true" in any case, and false for everything else.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    if (action == announcementAlertAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        // The count is taken from the first element of data. An empty array throws
                        // JSONException, which is caught, and unreadCount stays 0.
                        unreadCount = dataArray.getJSONObject(0).getInt("count");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("CommitteeHomeBottomMenuFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Set whether or not the request succeeded.
            CommonUtilities.announcementAlertChecked = true;

            // Blinking starts only when isAdded() holds.
            if(isAdded()) {
                if (success && unreadCount > 0) {
                    startAnnouncementBlink();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Switches to R.id.toolbar found through getActivity(). onCreateView() set toolbar_home from this fragment's layout
     * instead.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Gated tiles show the no-permission message when their feature flag is off. Documents,
     * contacts and announcements first show the module-unavailable message when their module is
     * off. The offline lift and door panels have no access check.
     */
    public void setupClickListeners() {

        neighbourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (neighbourProfileEnabled) {
                    CommonUtilities.prepareNavigation(getActivity(), userType);

                    currentFragment = new NeighbourhoodInformationFragmentNew();

                    if (currentFragment != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("caller", TAG);
                        currentFragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, currentFragment);
                        transaction.hide(CommitteeHomeBottomMenuFragment.this);
                        transaction.addToBackStack(TAG);
                        transaction.commit();

                        setupToolbar();
                    }
                } else {
                    CommonUtilities.showAccessDenied(getActivity());
                }
            }
        });

        manageUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (manageUnitEnabled) {
                    CommonUtilities.prepareNavigation(getActivity(), userType);

                    currentFragment = new UnitBlockStreetListFragment();

                    if (currentFragment != null) {
                        Bundle bundle = new Bundle();
                        // Manage unit, visitor and committee pass caller "HomeActivity". The
                        // neighbour tile passes TAG.
                        bundle.putString("caller", "HomeActivity");
                        currentFragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, currentFragment);
                        transaction.hide(CommitteeHomeBottomMenuFragment.this);
                        transaction.addToBackStack(TAG);
                        transaction.commit();

                        setupToolbar();
                    }
                } else {
                    CommonUtilities.showAccessDenied(getActivity());
                }
            }
        });

        visitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (visitorEnabled) {
                    CommonUtilities.prepareNavigation(getActivity(), userType);

                    currentFragment = new VisitorCheckedInNewFragment();

                    if (currentFragment != null) {

                        // Here setupToolbar runs before the transaction. The other tiles call it
                        // after.
                        setupToolbar();
                        Bundle bundle = new Bundle();
                        bundle.putString("caller", "HomeActivity");
                        bundle.putString("FRAGMENT_FROM", TAG);

                        currentFragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, currentFragment);
                        transaction.hide(CommitteeHomeBottomMenuFragment.this);
                        transaction.addToBackStack(TAG);
                        transaction.commit();

                    }
                } else {
                    CommonUtilities.showAccessDenied(getActivity());
                }
            }
        });

        committeeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (committeeEnabled) {
                    CommonUtilities.prepareNavigation(getActivity(), userType);

                    currentFragment = new CommitteeMemberFragment();

                    if (currentFragment != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("caller", "HomeActivity");
                        currentFragment.setArguments(bundle);

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, currentFragment);
                        transaction.hide(CommitteeHomeBottomMenuFragment.this);
                        transaction.addToBackStack(TAG);
                        transaction.commit();

                        setupToolbar();
                    }
                } else {
                    CommonUtilities.showAccessDenied(getActivity());
                }
            }
        });

        documentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (documentsAccess) {
                    if (documentsFeatureEnabled) {
                        CommonUtilities.prepareNavigation(getActivity(), userType);

                        currentFragment = new ImportantDocumentTabFragment();

                        if (currentFragment != null) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.frame_container, currentFragment);
                            transaction.hide(CommitteeHomeBottomMenuFragment.this);
                            transaction.addToBackStack(TAG);
                            transaction.commit();

                            setupToolbar();
                        }
                    } else {
                        CommonUtilities.showAccessDenied(getActivity());
                    }
                } else {
                    CommonUtilities.showModuleDisabled(getActivity());
                }
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactsAccess) {
                    if (contactsFeatureEnabled) {
                        CommonUtilities.prepareNavigation(getActivity(), userType);

                        currentFragment = new ImportantContactTabFragment();

                        if (currentFragment != null) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.frame_container, currentFragment);
                            transaction.hide(CommitteeHomeBottomMenuFragment.this);
                            transaction.addToBackStack(TAG);
                            transaction.commit();

                            setupToolbar();
                        }
                    } else {
                        CommonUtilities.showAccessDenied(getActivity());
                    }
                } else {
                    CommonUtilities.showModuleDisabled(getActivity());
                }
            }
        });

        announcementNotiImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (announcementsAccess) {
                    if (announcementsFeatureEnabled) {
                        CommonUtilities.prepareNavigation(getActivity(), userType);

                        // Stops the blink loop and leaves the icon unblinked.
                        blinkHandler.removeCallbacksAndMessages(null);
                        if (announcementBlinkState) {
                            announcementBlinkState    = false;
                            announcementNotiImage.setImageResource(R.drawable.icn_announcement_unblink);
                        }

                        currentFragment = new AnnouncementNewFragment();

                        if (currentFragment != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("FRAGMENT_FROM", TAG);
                            currentFragment.setArguments(bundle);
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.frame_container, currentFragment);
                            transaction.hide(CommitteeHomeBottomMenuFragment.this);
                            transaction.addToBackStack(TAG);
                            transaction.commit();

                            setupToolbar();
                        }
                    } else {
                        // A disabled view no longer receives clicks, so the denial message appears
                        // once per view.
                        announcementNotiImage.setEnabled(false);
                        CommonUtilities.showAccessDenied(getActivity());
                    }
                } else {
                    announcementNotiImage.setEnabled(false);
                    CommonUtilities.showModuleDisabled(getActivity());
                }
            }
        });

        liftAccessOfflineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFragment = new LiftAccessListingFragment();

                if(currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", TAG);
                    currentFragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_container, currentFragment);
                    transaction.hide(CommitteeHomeBottomMenuFragment.this);
                    transaction.addToBackStack(TAG);
                    transaction.commit();

                    setupToolbar();
                }
            }
        });

        doorAccessOfflineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFragment = new DoorAccessListingFragment();

                if(currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", TAG);
                    currentFragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_container, currentFragment);
                    transaction.hide(CommitteeHomeBottomMenuFragment.this);
                    transaction.addToBackStack(TAG);
                    transaction.commit();

                    setupToolbar();
                }
            }
        });

        onlineSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only control in the offline panel besides the lift and door entries.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }
}
