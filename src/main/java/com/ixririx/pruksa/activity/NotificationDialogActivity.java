/*
 * Shows the screen that a tapped push notification leads to. onCreate loads the session
 * credentials and copies the notification extras into fields and into the static
 * CommonUtilities.notificationType and notificationTypeId. It then fetches panic details for a
 * panic alert dialog, shows the plain dialog layout, or opens the matching detail fragment in
 * frame_container. Each server call runs in one of six inner AsyncTask classes, started by a
 * wrapper method that first checks network and host reachability. The tasks share the activity's
 * response, success, dataArray and errorMessage fields, so a task's onPostExecute sees whatever
 * was last written there. Except for announcements, the routing also loads the first notification
 * page to mark the matching entry read, and the status tasks then clear the static type fields.
 */
package com.ixririx.pruksa.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.entity.NotificationSettings;
import com.ixririx.pruksa.fragment.Admin.AdminFacilityBookingDetailsFragment;
import com.ixririx.pruksa.fragment.Admin.PollDetailFragment;
import com.ixririx.pruksa.fragment.Admin.PollResultNewFragment;
import com.ixririx.pruksa.fragment.EmyContactResponseFragment;
import com.ixririx.pruksa.fragment.EventDetailsFragment;
import com.ixririx.pruksa.fragment.MyAccount.MyVisitDetail2;
import com.ixririx.pruksa.fragment.PanicEventDetailsNewFragment;
import com.ixririx.pruksa.fragment.ReportDetailFragmentNew;
import com.ixririx.pruksa.fragment.Residence.AccountStatementListingFragment;
import com.ixririx.pruksa.fragment.Residence.InvitedNeighbourDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.InvoiceDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.MyBookingDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentVisitorProfileFragment;
import com.ixririx.pruksa.fragment.Security.UpdateDetailsFragment;
import com.ixririx.pruksa.fragment.ViewAnnouncementFragment;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.helper.Notifications;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDialogActivity extends AppCompatActivity {

    /**
     * Filled only by onNewIntent, and only when the extras carry a "caller" key; otherwise they
     * keep their previous values, which start as null.
     */
    private String notificationBody, notificationTitle, caller, profileIds, fromSource;
    /**
     * Holds the panic alert so that the button listeners created in showPanicAlertDialog can
     * dismiss the same dialog instance.
     */
    private AlertDialog alertDialog;
    /**
     * llDialog is the layout made visible for "AppKilled" notifications and for types that are not
     * enabled in CommonUtilities.notificationSettingsMap.
     */
    private LinearLayout llMain, layoutMain, llDialog;
    /**
     * Created in onCreate and shared by UpdtNotificationStatusTask, UpdateAnnouncementTask and
     * GetPollingTask; the panic tasks use the dialog managed by CommonUtilities instead.
     */
    private ProgressDialog progressDialog;

    /**
     * Passed the application context; used once in onCreate to stop showing the notification whose
     * id arrived in the intent.
     */
    private NotificationSettings notificationSettings;

    /**
     * Only GetNotifications2Task's constructor replaces it. UpdateAnnouncementTask adds its keys
     * to whichever instance is current when it runs in the background; the other tasks build
     * their own instance.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * Each action string is sent as "sAction" to pick the server operation.
     * GetPanicEventDetail2Task compares its action with this field by reference, so that
     * comparison only succeeds when it is handed this same instance, as fetchPanicEventDetail
     * does.
     */
    private String panicEventDetailAction = "getPanicEventDetail2";
    private String acknowledgeAction = "acknowledgePanicIncident";
    private String pollingAction = "getPolling2";
    private String announcementUpdateAction = "updtAnnouncementStatus2";
    private String notificationStatusAction = "updtNotificationStatus";
    private String notificationsAction = "getNotifications2";

    /**
     * Stays "" until onNewIntent copies the "notificationid" extra; it is then handed to
     * NotificationSettings in onCreate.
     */
    private String notificationId = "";

    /**
     * The session values below are filled only when SessionManager reports a logged-in user;
     * otherwise every request is sent with these empty strings, for example an empty sToken.
     */
    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";
    private String profileId = "";
    private String username = "";
    private String userGender = "";
    private String userIdLicense = "";
    private String userPhoto = "";
    private Boolean loggedIn = false;

    /**
     * Stays "" within this class, because nothing here assigns it; it is only passed on as
     * FRAGMENT_FROM_ROOT to the poll fragments.
     */
    private String fragmentRoot = "";

    /**
     * Written by GetPollingTask.doInBackground. The EPOLLING_EXPIRED and EPOLLING_CANCELLED
     * branches read creatorId without fetching the poll first, so there it holds whatever an
     * earlier poll load left, or "" if none ran.
     */
    private String canVote = "", voted = "", creatorId = "", pollingStatus = "";

    /**
     * Shared by all the tasks. Each doInBackground overwrites them on a worker thread and the
     * tasks read them back on the UI thread, so overlapping tasks see each other's values.
     */
    HashMap<String, Object> response;
    JSONArray dataArray;
    String errorMessage;

    Boolean success;
    SessionManager sessionManager;
    /**
     * Process-wide loader singleton, used only to load the sender photo URL into the panic dialog.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Filled by GetPanicEventDetail2Task from the JSON strings nested in each data element; a
     * section that arrives as "" leaves its fields at their previous values, which start as null.
     */
    private String senderDetail, panicDetail, contacts;

    private String senderName, senderGender, senderPhoto, senderMobile, senderUnit, unitLatitude, unitLongitude;
    private String panicLocation, panicLatitude, panicLongitude, panicStart, panicEnd, acknowledged, acknowledgedType, acknowledgedTime;
    private String photo1, photo2, photo3, photo4;

    private boolean isLoading = false, isRefreshing = false, isDialogShowing = false, isPanicShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        // The window feature must be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification_dialog);

        // Called after setContentView and before any view lookups; what it sets depends on
        // CommonUtilities.
        CommonUtilities.setOrientationByScreenSize(NotificationDialogActivity.this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageButton backBtn = (ImageButton) findViewById(R.id.toolbar_back_btn);
        setSupportActionBar(toolbar);
        llMain = (LinearLayout) findViewById(R.id.ll_main);
        layoutMain = (LinearLayout) findViewById(R.id.layout_main);
        llDialog = (LinearLayout) findViewById(R.id.ll_dialog);

        // These calls need the toolbar to have been installed by setSupportActionBar just above,
        // otherwise getSupportActionBar returns null.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_action_navigation_previous_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        sessionManager = new SessionManager(NotificationDialogActivity.this);
        // Only a logged-in session supplies the token and profile id that the later requests need.
        if (sessionManager.isLoggedIn()) {
            loggedIn = true;
            sessionManager.redirectToLogin();
            // The map keys used here must match those SessionManager stores; a missing key gives
            // null for that field rather than "".
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
            profileId = user.get("profileid");
            username = user.get("username");
            userGender = user.get("usergender");
            userIdLicense = user.get("userIdLicense");
            userPhoto = user.get("userphoto");
        }

        notificationSettings = new NotificationSettings(getApplicationContext());

        // Replaces the UI-thread policy with one that permits every operation, including disk and
        // network access. The reachability checks in the wrapper methods run on that thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set and FLAG_TRANSLUCENT_STATUS cleared for
        // setStatusBarColor to take effect on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.actionbar_background));
        }

        onNewIntent(getIntent());

        notificationSettings.turnOffShowingNotification(notificationId);

        Log.d("NotificationDialogActivity", "usertype: " + userType + " type: " + CommonUtilities.notificationType + " typeid: " + CommonUtilities.notificationTypeId);

        // Panic types are matched case-insensitively and always fetch the panic detail, whatever
        // notificationSettingsMap says. As a result, openNotificationFragment's PANIC and
        // PANIC_SIRENKIT branches are never reached from here; only PANIC_CANCEL, PANIC_COMMENT
        // and PANIC_CANCEL_SIRENKIT use them.
        if (CommonUtilities.notificationType.equalsIgnoreCase("PANIC") || CommonUtilities.notificationType.equalsIgnoreCase("PANIC_SIRENKIT")) {
            fetchPanicEventDetail(CommonUtilities.notificationTypeId);
        } else {
            // "AppKilled" only reveals the dialog layout; no request is sent and no fragment is
            // opened.
            if (CommonUtilities.notificationType.equalsIgnoreCase("AppKilled")) {
                llDialog.setVisibility(View.VISIBLE);
            } else {
                // A type is routed only if its settings entry equals "Y" in any case. For example,
                // {"INVOICE":"Y"} with type "INVOICE" opens the invoice fragment, while a missing
                // key or "N" shows llDialog instead.
                if (CommonUtilities.notificationSettingsMap.containsKey(CommonUtilities.notificationType) &&
                        CommonUtilities.notificationSettingsMap.get(CommonUtilities.notificationType).equalsIgnoreCase("Y")) {

                    openNotificationFragment(CommonUtilities.notificationType, CommonUtilities.notificationTypeId);
                } else {
                    llDialog.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Extras are read only when a "caller" key is present. When the framework delivers a later
        // intent here, these fields change but the routing in onCreate is not run again.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("caller")) {
                notificationBody = extras.getString("body");
                notificationTitle = extras.getString("title");
                caller = extras.getString("caller");
                // Written into CommonUtilities rather than this activity, so the tasks and the
                // panic dialog read the type and id from there, and the status tasks later reset
                // them to "".
                CommonUtilities.notificationType = extras.getString("type");
                CommonUtilities.notificationTypeId = extras.getString("typeid");
                profileIds = extras.getString("profileids");
                fromSource = extras.getString("from");
                notificationId = extras.getString("notificationid");
            }
        }
    }

    /**
     * Matches type with case-sensitive equals against separate if blocks; the type strings differ
     * between blocks, so at most one fragment block runs. Each block replaces whatever is in
     * frame_container.
     */
    private void openNotificationFragment(String type, String typeid){
        if (type.equals("ANNOUNCEMENT") || type.equals("ANNOUNCEMENT_EDIT")){
            //Launch view announcement screen
            Bundle bundle = new Bundle();
            bundle.putString("announcementId", typeid);
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");

            android.support.v4.app.Fragment hf = new ViewAnnouncementFragment();
            hf.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, hf);
            fragmentTransaction.commit();

            // Marks the announcement read on the server. The return skips loadNotifications, so
            // announcements never trigger a notification status update.
            updateAnnouncementStatus(typeid, "READ");
            return;

        }else if (type.equals("FACILITY_BOOKING")){
            //Launch my booking details fragment
            android.support.v4.app.Fragment mbd = new MyBookingDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
            // parseInt needs plain integer text: "12" gives 12, while "12.0" or null would throw.
            // The same holds for the REPORT, poll and admin booking branches.
            bundle.putInt("bookingid", Integer.parseInt(typeid));
            mbd.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, mbd);
            fragmentTransaction.commit();
        }
        // From here on the checks are separate ifs rather than else-ifs, so control falls through
        // to loadNotifications at the end after any match.
        if (type.equals("INVOICE") || type.equals("INVOICE_REMINDER")){
            android.support.v4.app.Fragment mbd = new InvoiceDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
            bundle.putString("invoiceId", typeid);
            mbd.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, mbd);
            fragmentTransaction.commit();
        }
        if (type.equals("ACC_STATEMENT")){
            android.support.v4.app.Fragment mbd = new AccountStatementListingFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
            mbd.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, mbd);
            fragmentTransaction.commit();
        }
        if (type.equals("EVENT") || type.equals("EVENT_INQUIRY") || type.equals("EVENT_NOTICE")){
            //Launch my events details fragment
            android.support.v4.app.Fragment ed = new EventDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
            bundle.putString("EventId", typeid);
            ed.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, ed);
            fragmentTransaction.commit();
        }
        // Because onCreate sends "PANIC" to the dialog path, this block is reached from there only
        // for PANIC_CANCEL and PANIC_COMMENT.
        if (type.equals("PANIC") || type.equals("PANIC_CANCEL") || type.equals("PANIC_COMMENT")){
            //Launch panic event details fragment
            android.support.v4.app.Fragment ed = new PanicEventDetailsNewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
            bundle.putString("PanicId", typeid);
            ed.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, ed);
            fragmentTransaction.commit();
        }
        if (type.equals("EMY_NEIGHBOUR")){
            //emergency contact response
            android.support.v4.app.Fragment erd = new EmyContactResponseFragment();
            Bundle bundle = new Bundle();
            bundle.putString("TypeId", typeid);
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
            erd.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, erd);
            fragmentTransaction.commit();
        }
        // Resident-side visitor notifications open ResidentVisitorProfileFragment with the typeid
        // under "ID"; the next block opens the same fragment with the same arguments for the
        // invite types.
        if (type.equals("PRE_REG") || type.equals("WALK_IN")
                || type.equals("VISITOR_CHECKIN") || type.equals("VISITOR_CHECKOUT")
                || type.equals("VISITATION_REMINDER_RESIDENT")){
            //Launch my visitor profile fragment
            android.support.v4.app.Fragment ed = new ResidentVisitorProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ID", typeid);
            bundle.putString("caller", "NotificationDialogActivity");
            ed.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, ed);
            fragmentTransaction.commit();
        }
        if (type.equals("INVITE_VISITOR") || type.equals("INVITE_VISITOR_ACCEPT")
                || type.equals("INVITE_VISITOR_REJECT")){
            //Launch visitor profile fragment
            android.support.v4.app.Fragment ed = new ResidentVisitorProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ID", typeid);
            bundle.putString("caller", "NotificationDialogActivity");
            ed.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, ed);
            fragmentTransaction.commit();
        }
        // INVITE_NEIGHBOUR opens the visit detail, whereas its ACCEPTED and REJECTED replies open
        // InvitedNeighbourDetailsFragment below.
        if (type.equals("MY_VISIT_ACCEPTED") || type.equals("MY_VISIT_REJECTED")
                || type.equals("INVITE_NEIGHBOUR") || type.equals("VISITATION_REMINDER_VISITOR")){
            //Launch my visit detail fragment
            android.support.v4.app.Fragment myvd = new MyVisitDetail2();
            Bundle bundle = new Bundle();
            bundle.putString("ID", typeid);
            bundle.putString("caller", "NotificationDialogActivity");
            myvd.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, myvd);
            fragmentTransaction.commit();
        }

        if (type.equals("REPORT")){
            //Launch report detail
            android.support.v4.app.Fragment rpr = new ReportDetailFragmentNew();
            Bundle bundle = new Bundle();
            bundle.putInt("report_id", Integer.parseInt(typeid));
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
            rpr.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, rpr);
            fragmentTransaction.commit();
        }

        if (type.equals("INVITE_NEIGHBOUR_ACCEPTED") || type.equals("INVITE_NEIGHBOUR_REJECTED")){
            //Launch invite neighbour detail
            android.support.v4.app.Fragment ind = new InvitedNeighbourDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ID", typeid);
            bundle.putString("caller", "NotificationDialogActivity");
            ind.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, ind);
            fragmentTransaction.commit();
        }

        // These six poll types all defer the choice of fragment to GetPollingTask.onPostExecute,
        // which needs the fetched pollingStatus, canVote and voted values.
        if (type.equals("EPOLLING_CREATED")|| type.equals("EPOLLING_PUBLISHED")) {
            loadPolling(typeid);
        }

        if (type.equals("EPOLLING_VOTED") || type.equals("EPOLLING_REMINDER_VOTED")) {
            loadPolling(typeid);
        }

        if (type.equals("EPOLLING_REMINDER_EXPIRED")  || type.equals("EPOLLING_EDIT")) {
            loadPolling(typeid);
        }

        // An expired poll opens the result fragment directly without a fetch, passing the
        // creatorId field as it stands.
        if (type.equals("EPOLLING_EXPIRED")) {
            //Launch My Poll Result Details Fragment
            android.support.v4.app.Fragment pollingFragment = new PollResultNewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putString("FRAGMENT_FROM_ROOT", fragmentRoot);
            bundle.putString("creatorId", creatorId);
            bundle.putInt("pollingId", Integer.parseInt(typeid));
            bundle.putString("status", getResources().getString(R.string.txt_result));
            pollingFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, pollingFragment);
            fragmentTransaction.commit();
        }

        // A cancelled poll opens the detail fragment but with the "result" status string, the same
        // pairing GetPollingTask uses for status "C".
        if (type.equals("EPOLLING_CANCELLED")) {
            //Launch Poll Detail Fragment
            android.support.v4.app.Fragment detail = new PollDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putString("FRAGMENT_FROM_ROOT", fragmentRoot);
            bundle.putString("creatorId", creatorId);
            bundle.putInt("pollingId", Integer.parseInt(typeid));
            bundle.putString("status", getResources().getString(R.string.txt_result));
            detail.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, detail);
            fragmentTransaction.commit();
        }

        // Unlike the other branches, this one passes only FRAGMENT_FROM and no type id.
        if (type.equals("WALKIN_SETTING")){

            android.support.v4.app.Fragment hf = new UpdateDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            hf.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, hf);
            fragmentTransaction.commit();
        }

        if (type.equals("PANIC_SIRENKIT") || type.equals("PANIC_CANCEL_SIRENKIT")){
            //Launch panic event details fragment
            android.support.v4.app.Fragment ed = new PanicEventDetailsNewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putString("FRAGMENT_FROM_ROOT", "NotificationDialogActivity");
            bundle.putString("PanicId", typeid);
            ed.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, ed);
            fragmentTransaction.commit();
        }

        // The admin booking detail takes a numeric "bookingid", so typeid must parse as an integer
        // here too.
        if (type.equals("FACILITY_BOOKING_ADMIN")){
            //Launch Detail Fragment
            android.support.v4.app.Fragment detail = new AdminFacilityBookingDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
            bundle.putInt("bookingid", Integer.parseInt(typeid));

            detail.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, detail);
            fragmentTransaction.commit();
        }

        // Loads the first page (lastId 0, up to 20 entries) for every type that reached this
        // point, including types no block matched. The result is used only to find and mark the
        // entry matching the current notification.
        loadNotifications(0, 20);
    }

    /**
     * All six wrapper methods follow the same pattern. They check connectivity, then host
     * reachability, then start the task; on either failure they dismiss the CommonUtilities
     * progress dialog and show a non-cancelable message naming the failure.
     */
    private void loadPolling(String pollingId) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new GetPollingTask(pollingAction, token, pollingId).execute();
                // Set right after execute() returns, while the task is still running in the
                // background.
                CommonUtilities.shouldRefresh = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(NotificationDialogActivity.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(NotificationDialogActivity.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Called from the panic dialog's Acknowledge button with the static notification type id; a
     * successful acknowledgement finishes this activity.
     */
    public void acknowledgePanicIncident(String panicId) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new AcknowledgePanicIncidentTask(acknowledgeAction, token, panicId).execute();
                CommonUtilities.shouldRefresh = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(NotificationDialogActivity.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(NotificationDialogActivity.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Public so that other code can call it; here it is called only from the announcement branch,
     * with status "READ".
     */
    public void updateAnnouncementStatus(String announcementId, String statusType) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new UpdateAnnouncementTask(announcementUpdateAction, token, announcementId, statusType).execute();
                CommonUtilities.shouldRefresh = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(NotificationDialogActivity.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(NotificationDialogActivity.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Started from GetNotifications2Task.onPostExecute for the one matching entry; the task's
     * completion clears the static notification type fields.
     */
    private void updateNotificationStatus(String notificationId, String statusType) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new UpdtNotificationStatusTask(notificationStatusAction, token, notificationId, statusType).execute();
                CommonUtilities.shouldRefresh = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(NotificationDialogActivity.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(NotificationDialogActivity.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Entry point for PANIC and PANIC_SIRENKIT from onCreate; its task ends by showing the panic
     * alert dialog on success.
     */
    public void fetchPanicEventDetail(String panicId) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                new GetPanicEventDetail2Task(panicEventDetailAction, token, panicId).execute();
                CommonUtilities.shouldRefresh = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(NotificationDialogActivity.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(NotificationDialogActivity.this, getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Unlike the other wrappers, this one leaves shouldRefresh untouched and keeps the offline
     * message in errorMessage.
     */
    private void loadNotifications(int lastId, int limit) {
        if (CommonUtilities.isNetworkAvailable(this)) {
            if (CommonUtilities.isHostReachable()) {
                // The shared list is emptied before each fetch, so afterwards it holds only this
                // page and any entries added by other code in the meantime.
                CommonUtilities.notificationList.clear();
                new GetNotifications2Task(notificationsAction, token, profileId, lastId, limit).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(NotificationDialogActivity.this, getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(NotificationDialogActivity.this, errorMessage, false);
        }
    }

    /**
     * Fills the custom panic layout and shows it as a non-cancelable AlertDialog. The sender unit
     * arrives as user and is shown in the resident address view; panicStart arrives as time.
     */
    private void showPanicAlertDialog(String img, String gender, String name, String user, String location, String time, String acknowledged) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_notification_panic_alert, null);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        CircleImageView imgPhoto = (CircleImageView) dialogView.findViewById(R.id.img_photo);
        TextView tvName = (TextView) dialogView.findViewById(R.id.tv_name);
        TextView tvCurrentLocation = (TextView) dialogView.findViewById(R.id.tv_current_location);
        TextView tvResidentAddress = (TextView) dialogView.findViewById(R.id.tv_resident_address);
        TextView tvPanicAlarmTriggeredDatetime = (TextView) dialogView.findViewById(R.id.tv_panic_alarm_triggered_datetime);
        Button buttonAcknowledge = (Button) dialogView.findViewById(R.id.btn_acknowledge);
        Button buttonViewDetails = (Button) dialogView.findViewById(R.id.btn_view_details);

        try {
            // The literal text "null" (a JSON null read through getString) and "" both mean no
            // photo. The default is picked by gender: "M" and any value other than "F" give the
            // male image, and "F" gives the female image.
            if (img.equals("null") || img.equals("")) {
                if (gender.equalsIgnoreCase("M")) {
                    imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                } else {
                    if (gender.equalsIgnoreCase("F")) {
                        imgPhoto.setImageResource(R.drawable.default_photo_female_user);
                    } else {
                        imgPhoto.setImageResource(R.drawable.default_photo_male_user);
                    }
                }

            } else {
                imageLoader.displayImage(img, imgPhoto);
            }

            tvName.setText(name);
            // An empty location is shown as "-" so the field is never blank.
            if (location.equalsIgnoreCase("")) {
                tvCurrentLocation.setText("-");
            } else {
                tvCurrentLocation.setText(location);
            }
            tvResidentAddress.setText(user);
            tvPanicAlarmTriggeredDatetime.setText(time);

            // "Y" hides Acknowledge and styles View Details as the only button; "N" shows both
            // with left and right button shapes. Any other value leaves the visibility from the
            // layout and sets no backgrounds.
            if (acknowledged.equalsIgnoreCase("Y")) {
                buttonAcknowledge.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= 21) {
                    layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                    buttonViewDetails.setBackgroundResource(R.drawable.common_dialog_button);
                }
            } else {
                if (acknowledged.equalsIgnoreCase("N")) {
                    buttonAcknowledge.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= 21) {
                        layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                        buttonAcknowledge.setBackgroundResource(R.drawable.common_dialog_button_left);
                        buttonViewDetails.setBackgroundResource(R.drawable.common_dialog_button_right);
                    }
                }
            }

        } catch (Exception ee) {
            Log.e("NotificationDialogActivity", ee.getMessage() + "");
        }

        alertDialog = alertDialogBuilder.create();
        // Color 0 is fully transparent ARGB, so only the layout's own background, set above on API
        // 21 and later, is visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alertDialog.show();

        // Listeners are attached after show(); this works because the views belong to dialogView,
        // which was inflated before the dialog was built.
        buttonAcknowledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Acknowledges using the static id rather than a parameter; that id must still
                // hold the panic id at the time of the click.
                acknowledgePanicIncident(CommonUtilities.notificationTypeId);

            }
        });

        buttonViewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                // Opens the security home with the panic id. CLEAR_TOP removes activities above an
                // existing instance of it, and finish closes this dialog activity.
                Intent i = new Intent(NotificationDialogActivity.this, SecurityHomeActivityBM.class);

                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("caller", "NotificationDialogActivity");
                i.putExtra("panicid", CommonUtilities.notificationTypeId);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * AsyncTask to update Notification Status
     */
    private class UpdtNotificationStatusTask extends AsyncTask<Void, Void, Void> {
        /**
         * The values are captured at construction so the background thread does not read the
         * activity's fields, which may change.
         */
        private final String action, token, notificationId, statusType;

        WebService webService = new WebService();

        UpdtNotificationStatusTask(String action, String token, String notificationId, String statusType) {
            this.action = action;
            this.token = token;
            this.notificationId = notificationId;
            this.statusType = statusType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            // show() runs before setContentView, because the progress dialog builds its default
            // content when first shown and would replace a layout set earlier.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... Void) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iNotificationId", notificationId);
            requestParams.put("sStatusType", statusType);

            // sendRequest must return a map containing "success"; a missing key throws here on the
            // worker thread. parseBoolean yields true only for "true" in any case, so "1" counts
            // as failure.
            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("NotificationDialogActivity", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void Void) {
            super.onPostExecute(Void);
            progressDialog.dismiss();

            // The static type fields are reset only when another part of the app has set
            // openedFromNotification; otherwise they keep this notification's values.
            if (CommonUtilities.openedFromNotification) {
                CommonUtilities.openedFromNotification = false;
                CommonUtilities.notificationTypeId = "";
                CommonUtilities.notificationType = "";
            }
        }
    }

    /**
     * AsyncTask to get Notifications
     */
    private class GetNotifications2Task extends AsyncTask<Void, Void, Boolean> {
        private final String action, token, profileId;
        /**
         * lastId and limit are the paging inputs, for example 0 and 20 from
         * openNotificationFragment.
         */
        private final int lastId, limit;

        WebService webService = new WebService();

        GetNotifications2Task(String action, String token, String profileId, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.profileId = profileId;
            this.lastId = lastId;
            this.limit = limit;

            // The parameters are built in the constructor, on the UI thread, unlike the other
            // tasks, which build theirs in doInBackground.
            requestParams = new RequestParams();
            requestParams.put("sAction", this.action);
            requestParams.put("sToken", this.token);
            requestParams.put("iProfileId", this.profileId);
            requestParams.put("iLastId", this.lastId);
            requestParams.put("iLimit", this.limit);
        }

        @Override
        protected Boolean doInBackground(Void... Void) {
            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    // When parsing fails, dataArray keeps whatever an earlier task stored in it,
                    // and onPostExecute then iterates that array.
                    dataArray = new JSONArray(response.get("data").toString());
                } catch (JSONException e) {
                    Log.e("NotificationDialogActivity", "getNotification Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("NotificationDialogActivity", "Webservice " + action + " returns null. Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // This parameter shadows the activity's success field, so another task overwriting
            // that field does not change this decision.
            if (success) {
                if (dataArray != null && dataArray.length() > 0) {
                    for (int j = 0; j < dataArray.length(); ++j) {
                        try {
                            JSONObject jsonData = dataArray.getJSONObject(j);
                            // The ten values are stored positionally in the order the index
                            // comments show. A missing key throws JSONException, which drops only
                            // that entry; the remaining entries are still added.
                            Notifications notifications = new Notifications(new String[] {
                                    jsonData.getString("id"), //0
                                    jsonData.getString("userphoto"), //1
                                    jsonData.getString("gender"), //2
                                    jsonData.getString("title"), //3
                                    jsonData.getString("createdtime"), //4
                                    jsonData.getString("content"), //5
                                    jsonData.getString("read"), //6
                                    jsonData.getString("type"), //7
                                    jsonData.getString("typeid"), //8
                                    jsonData.getString("senderid")//9
                            }, false, false, false);
                            CommonUtilities.notificationList.add(notifications);
                        } catch (JSONException e) {
                            Log.e("NotificationDialogActivity", "Error:" + e);
                        }
                    }
                }

                for (int i = 0; i < CommonUtilities.notificationList.size(); ++i) {
                    // Matches the first entry of the current type whose typeId equals the current
                    // type id with every ".0" removed. For example, "12.0" becomes "12".
                    if (CommonUtilities.notificationList.get(i).getType().equals(CommonUtilities.notificationType)
                            && CommonUtilities.notificationList.get(i).getTypeId().equals(CommonUtilities.notificationTypeId.replace(".0", ""))){
                        CommonUtilities.notificationList.get(i).setRead(true);
                        // The entry is marked read locally before the server call, and the break
                        // limits this to one request even if several entries share the same type
                        // and id.
                        updateNotificationStatus(CommonUtilities.notificationList.get(i).getId(), "READ");
                        break;
                    }
                }
            } else {
                Toast.makeText(NotificationDialogActivity.this, getResources().getString(R.string.txt_no_result_found), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * AsyncTask to get panic event detail
     */
    private class GetPanicEventDetail2Task extends AsyncTask<Void, Void, Void> {
        private final String action, token, panicId;

        WebService webService = new WebService();

        GetPanicEventDetail2Task(String action, String token, String panicId) {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared CommonUtilities progress dialog, which onPostExecute dismisses
            // whether or not the request succeeded.
            CommonUtilities.showProgressDialog(NotificationDialogActivity.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... Void) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // This reference comparison holds because fetchPanicEventDetail passes the
                    // panicEventDetailAction field itself.
                    if (action == panicEventDetailAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        // Every element overwrites the same fields, so with several elements only
                        // the last one's values reach the dialog. A missing key throws and skips
                        // the remaining elements.
                        for (int i = 0; i < dataArray.length(); ++i) {
                            JSONObject jsonData = dataArray.getJSONObject(i);

                            if (!jsonData.getString("SenderDetail").equalsIgnoreCase("")) {
                                senderDetail = jsonData.getString("SenderDetail");

                                // SenderDetail arrives as a JSON string inside the element, so it
                                // is parsed a second time to read its fields.
                                JSONObject jsonSender = new JSONObject(senderDetail);
                                senderName = jsonSender.getString("name");
                                senderGender = jsonSender.getString("gender");
                                senderPhoto = jsonSender.getString("photo");
                                senderMobile = jsonSender.getString("mobile");
                                senderUnit = jsonSender.getString("unit");
                                unitLatitude = jsonSender.getString("unitLatitude");
                                unitLongitude = jsonSender.getString("unitLongitude");
                            }

                            if (!jsonData.getString("PanicDetail").equalsIgnoreCase("")) {
                                panicDetail = jsonData.getString("PanicDetail");

                                // PanicDetail is also nested JSON text. Only location, panicStart
                                // and acknowledged from it are passed to the dialog.
                                JSONObject jsonPanic = new JSONObject(panicDetail);
                                panicLocation = jsonPanic.getString("location");
                                panicLatitude = jsonPanic.getString("latitude");
                                panicLongitude = jsonPanic.getString("longitude");
                                panicStart = jsonPanic.getString("panicStart");
                                panicEnd = jsonPanic.getString("panicEnd");
                                acknowledged = jsonPanic.getString("acknowledged");
                                acknowledgedType = jsonPanic.getString("acknowledgedType");
                                acknowledgedTime = jsonPanic.getString("acknowledgedTime");
                                photo1 = jsonPanic.getString("photo1");
                                photo2 = jsonPanic.getString("photo2");
                                photo3 = jsonPanic.getString("photo3");
                                photo4 = jsonPanic.getString("photo4");
                            }

                            // Contacts is kept as raw JSON text and not parsed further.
                            if (!jsonData.getString("Contacts").equalsIgnoreCase("")) {
                                contacts = jsonData.getString("Contacts");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("NotificationDialogActivity", "Fail to catch json data. ");
                }

            } else {
                Log.e("NotificationDialogActivity", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void Void) {
            super.onPostExecute(Void);
            CommonUtilities.dismissProgressDialog();
            // Reads the shared success field, so the dialog appears only when the last value
            // written there was true; on failure the progress dialog simply closes.
            if (success) {
                showPanicAlertDialog(senderPhoto, senderGender, senderName, senderUnit, panicLocation, panicStart, acknowledged);
            }
        }
    }

    /**
     * AsyncTask to acknowledge panic incident
     */
    private class AcknowledgePanicIncidentTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, panicId;

        WebService webService = new WebService();

        /**
         * Takes the panic id explicitly; acknowledgePanicIncident supplies the static notification
         * type id.
         */
        AcknowledgePanicIncidentTask(String action, String token, String panicId) {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(NotificationDialogActivity.this, getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... Void) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);

            // Same response rules as the other tasks: the map must contain "success", and only
            // "true" in any case counts as success.
            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("NotificationDialogActivity", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void Void) {
            super.onPostExecute(Void);
            CommonUtilities.dismissProgressDialog();
            // Success closes the activity. On failure the alert has already been dismissed, so the
            // user is left on the bare activity.
            if (success) {
                finish();
            }
        }
    }

    /**
     * AsyncTask to update Announcement
     */
    private class UpdateAnnouncementTask extends AsyncTask<Void, Void, Void> {
        private final String action, token, announcementId, statusType;

        WebService webService = new WebService();

        /**
         * Unlike UpdtNotificationStatusTask, this status update targets the announcement record
         * itself.
         */
        UpdateAnnouncementTask(String action, String token, String announcementId, String statusType) {
            this.action = action;
            this.token = token;
            this.announcementId = announcementId;
            this.statusType = statusType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... Void) {
            // These keys go into the activity's shared requestParams. In the announcement path
            // this is the instance created with the activity, because that path returns before
            // loadNotifications would replace it. "sRequestType" is sent only by this task.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iAnnouncementId", announcementId);
            requestParams.put("sStatusType", statusType);
            requestParams.put("sRequestType", "GET");

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("NotificationDialogActivity", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void Void) {
            super.onPostExecute(Void);
            progressDialog.dismiss();

            // Resets the static type fields the same way UpdtNotificationStatusTask does, but only
            // if openedFromNotification is set.
            if (CommonUtilities.openedFromNotification) {
                CommonUtilities.openedFromNotification = false;
                CommonUtilities.notificationTypeId = "";
                CommonUtilities.notificationType = "";
            }
        }
    }

    /**
     * AsyncTask to get polling
     */
    private class GetPollingTask extends AsyncTask<Void, Void, Boolean> {
        private final String action, token, pollingId;

        WebService webService = new WebService();

        /**
         * pollingId is text; onPostExecute parses it as an integer, so it must hold plain digits.
         */
        GetPollingTask(String action, String token, String pollingId) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Boolean doInBackground(Void... Void) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPollingId", pollingId);

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            // Requires an "error" entry in the response map as well as "success"; a missing key
            // throws here before any parsing.
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Uses equals rather than a reference comparison, so any string equal to
                    // "getPolling2" passes.
                    if (action.equals(pollingAction)) {
                        dataArray = new JSONArray(response.get("data").toString());

                        // With several elements, the last element's values win for all four poll
                        // fields.
                        for (int i = 0; i < dataArray.length(); ++i) {
                            JSONObject jsonPolling = dataArray.getJSONObject(i);
                            canVote = jsonPolling.getString("canVote");
                            voted = jsonPolling.getString("voted");
                            creatorId = jsonPolling.getString("creatorId");
                            pollingStatus = jsonPolling.getString("pollingStatus");
                        }

                        Log.d("NotificationDialogActivity", "canVote: " + canVote + ", voted: " + voted + ", creatorId: " + creatorId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("NotificationDialogActivity", "Fail to catch json data. ");
                }
            } else {
                Log.e("NotificationDialogActivity", "Couldn't get any data from the url");
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismissed first, so the spinner closes even when no fragment is chosen.
            progressDialog.dismiss();

            // Reads this task's own result, passed in as the parameter.
            if (success) {

                //Launch Poll Detail Fragment
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "NotificationDialogActivity");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentRoot);
                bundle.putString("creatorId", creatorId);
                // Throws for a pollingId that is not a plain integer, such as "7.0".
                bundle.putInt("pollingId", Integer.parseInt(pollingId));

                android.support.v4.app.Fragment fragment = null;

                // Status "A" with canVote "Y" gives "vote" when voted is "N" and "voted" when it
                // is "Y"; canVote "N" gives "view". "T" opens the result fragment and "C" the
                // detail fragment, both with "result". For example, A/Y/N opens PollDetailFragment
                // in vote mode.
                if (pollingStatus.equalsIgnoreCase("A")) {
                    if (canVote.equalsIgnoreCase("Y")) {
                        if (voted.equalsIgnoreCase("N")) {
                            fragment = new PollDetailFragment();
                            bundle.putString("status", getResources().getString(R.string.txt_vote));
                        } else {
                            if (voted.equalsIgnoreCase("Y")) {
                                fragment = new PollDetailFragment();
                                bundle.putString("status", getResources().getString(R.string.txt_voted));
                            }
                        }

                    } else {
                        if (canVote.equalsIgnoreCase("N")) {
                            fragment = new PollDetailFragment();
                            bundle.putString("status", getResources().getString(R.string.txt_view));
                        }
                    }

                } else {
                    if (pollingStatus.equalsIgnoreCase("T")) {
                        fragment = new PollResultNewFragment();
                        bundle.putString("status", getResources().getString(R.string.txt_result));

                    } else if (pollingStatus.equalsIgnoreCase("C")) {
                        fragment = new PollDetailFragment();
                        bundle.putString("status", getResources().getString(R.string.txt_result));
                    }
                }

                // Any combination not covered above, such as status "A" with canVote "X", leaves
                // fragment null, so nothing replaces frame_container.
                if (fragment != null) {
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }
            }
        }
    }
}
