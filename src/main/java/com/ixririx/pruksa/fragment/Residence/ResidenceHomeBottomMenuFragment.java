/*
 * Builds the resident home screen. onCreate reads the session and account settings and works out
 * which modules are enabled, which icons to show and which hardware is available; onCreateView
 * then shows either an online dashboard (fixed buttons plus a horizontal RecyclerView menu) or an
 * offline layout with door, lift and panic shortcuts. Most taps add another fragment to
 * R.id.frame_container, hide this one, push the step onto the back stack under tag and then call
 * restoreToolbar. In online mode two AsyncTasks call WebService: one fetches a greeting shown in a
 * dialog, the other counts new announcements and starts the blinking icon. The flags and icon ids
 * must be set by applyMenuAvailability before onCreateView reads them, and the
 * onCreate-then-onCreateView order guarantees this.
 */
package com.ixririx.pruksa.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.Tab_PageViewer.TabPaymentFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabResidentEmergencyHistoryFragment;
import com.ixririx.pruksa.activity.PanicButtonNewActivity;
import com.ixririx.pruksa.activity.PanicButtonOfflineActivity;
import com.ixririx.pruksa.fragment.Admin.PollListingFragment;
import com.ixririx.pruksa.fragment.AnnouncementNewFragment;
import com.ixririx.pruksa.fragment.DoorAccessListingFragment;
import com.ixririx.pruksa.fragment.EventListingFragment;
import com.ixririx.pruksa.fragment.ImportantContactTabFragment;
import com.ixririx.pruksa.fragment.ImportantDocumentTabFragment;
import com.ixririx.pruksa.fragment.LiftAccessListingFragment;
import com.ixririx.pruksa.fragment.NeighbourhoodInformationFragmentNew;
import com.ixririx.pruksa.fragment.PanicEventDetailsNewFragment;
import com.ixririx.pruksa.fragment.TabReportFragment;
import com.ixririx.pruksa.merchant.ExploreFragment;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a host that is an AppCompatActivity whose layout has both R.id.frame_container and
 * R.id.toolbar, because onCreateView and restoreToolbar cast getActivity() and look those views up
 * directly.
 */
public class ResidenceHomeBottomMenuFragment extends Fragment {

    /**
     * Also used as the FRAGMENT_FROM value and as the trans.addToBackStack(tag) name for every screen opened
     * from here.
     */
    private String tag = ResidenceHomeBottomMenuFragment.class.getSimpleName();
    /**
     * Sent as sAction by GetGreetingMessage; that task only parses the response data when its own
     * action is this field.
     */
    private String greetingAction = "getGreetingMessage";
    /**
     * Sent as sAction by AlertNewAnnouncement2Task, which likewise only reads the count when its
     * action is this field.
     */
    private String alertAction = "alertAnnouncements2";
    /**
     * One instance is shared by both tasks and is never cleared. Each put replaces the value under
     * its key, so sAction and sToken are overwritten per request, while sType, once put by the
     * announcement task, stays in the object for any later greeting request.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Holds the last WebService reply from whichever task wrote it most recently; both tasks
     * assign it from their background threads.
     */
    HashMap<String, Object> response;
    JSONArray dataArray;
    /**
     * The same list instance is handed to MenuAdapter, so populateMenu clears and refills it in
     * place before building a new adapter around it.
     */
    ArrayList<HashMap<String, Object>> menuItems = new ArrayList<>();

    private String username;
    private String companyName;
    private String userType;
    private String companyLogo;
    /**
     * Filled on the worker thread by GetGreetingMessage through loadImageSync and read by
     * showGreetingDialog in onPostExecute.
     */
    private Bitmap greetingLogo = null;
    /**
     * Set only by the loadImage listener in onCreateView; because the field outlives the view, a
     * later onCreateView on the same instance can show it at once.
     */
    private Bitmap logoBitmap = null;
    /**
     * Every blink runnable is posted here, so a single removeCallbacksAndMessages(null) in
     * startBlinking, the announcement tap or onDestroyView stops the whole chain.
     */
    private final Handler blinkHandler = new Handler();

    private String token;
    private String greetingSubject;
    private String greetingDescription;
    /**
     * Written by AlertNewAnnouncement2Task in doInBackground and read again in its onPostExecute
     * to decide whether to blink.
     */
    Boolean success;
    private TextView toolbarTitle;
    private Toolbar toolbar;
    private ImageView toolbarIcon;
    private ImageView logoImage;
    private RecyclerView menuRecycler;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter menuAdapter;
    private Button inviteButton, reportButton, ebillingButton, callAssistanceButton, panicButton, ineighbourButton, onlineSettingButton;
    private RelativeLayout onlineLayout;
    private LinearLayout liftAccessOffline, doorAccessOffline, panicOffline, offlineLayout;
    private ImageView announcementNotiImage;
    private AlertDialog dialog;
    ImageLoader imageLoader = ImageLoader.getInstance();
    Fragment currentFragment = null;
    /**
     * Tracks which announcement drawable is showing: true means the blink image, false the unblink
     * image; the blink runnable flips it on every tick.
     */
    private boolean blinking = false;
    private String propertyType;
    private String userId;
    private AccountSettingManager accountSettings;

    /**
     * Default coloured icons; applyMenuAvailability swaps several of them for grey variants before
     * onCreateView applies them to the buttons and populateMenu copies them into the menu rows.
     */
    private int pruksaIcon = R.drawable.icn_dashboard_pruksa1;
    private int inviteIcon = R.drawable.icn_dashboard_invite;
    private int reportIcon = R.drawable.icn_dashboard_report;
    private int ebillingIcon = R.drawable.icn_dashboard_ebilling;
    private int callAssistanceIcon = R.drawable.icn_dashboard_callforassistant;
    private int panicIcon = R.drawable.icn_dashboard_panicbtn;

    private int announcementIcon = R.drawable.icn_announcement_unblink;
    private int doorAccessIcon = R.drawable.icn_more_door_access;
    private int liftAccessIcon = R.drawable.icn_more_ble_lift;
    private int eventIcon = R.drawable.icn_more_event;
    private int eDocumentIcon = R.drawable.icn_more_edocument;
    private int contactIcon = R.drawable.icn_more_contact;
    private int epollingIcon = R.drawable.icn_more_epolling;
    private int historyIcon = R.drawable.icn_more_history;

    /**
     * Gates for the click handlers: when a flag is false, the matching tap calls
     * CommonUtilities.showModuleDisabled instead of opening a screen. Each starts true and is
     * cleared only in applyMenuAvailability.
     */
    private boolean ineighbourEnabled = true;
    private boolean reportEnabled = true;
    private boolean ebillingEnabled = true;
    private boolean panicEnabled = true;
    private boolean announcementEnabled = true;
    private boolean doorAccessEnabled = true;
    private boolean liftAccessEnabled = true;
    private boolean eventEnabled = true;
    private boolean eDocumentsEnabled = true;
    private boolean contactsEnabled = true;
    private boolean epollingEnabled = true;
    private boolean historyEnabled = true;
    private String companyType;
    /**
     * Start as empty strings so openPendingFragment can call equalsIgnoreCase on them when the
     * arguments lack the keys.
     */
    private String fromFragment = "";
    private String fromRootFragment = "";
    private String panicId = "";
    private SharedPreferences permissionPrefs;
    /**
     * Keyed by userId; the stored string is the time when the panic button may be used again, in
     * MM/dd/yyyy HH:mm:ss form, parsed by the panic long-press handler.
     */
    private SharedPreferences cooldownPrefs;
    /**
     * Read by callPhone when a permission result or activity result arrives.
     */
    private String phoneNumber;
    /**
     * Index 0 is the permission onActivityResult checks before placing the call.
     */
    String[] permissions = {
            "android.permission.CALL_PHONE",
            "android.permission.READ_PHONE_STATE"
    };
    /**
     * Derived once in onCreate. facilitiesAvailable hides the event row in the adapter; the other
     * three decide whether door and lift access can open at all and which offline shortcuts
     * appear.
     */
    private boolean facilitiesAvailable = false;
    private boolean smartLockAvailable = false;
    private boolean bleLiftAvailable = false;
    private boolean ble2Available = false;

    /**
     * Shows the server greeting in a custom dialog. The description passes through Html.fromHtml,
     * so markup in it is rendered, not shown as text. The dialog closes on back or an outside
     * touch. It is stored in the shared dialog field, which showPanicCooldownDialog also reuses,
     * so that field holds whichever dialog was shown last.
     */
    private void showGreetingDialog(Bitmap logo, String subject, final String description) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_greeting_message, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(dialogView);
        alert.setCancelable(true);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });

        ImageView logoImage = (ImageView) dialogView.findViewById(R.id.img_logo);
        TextView tvSubject = (TextView) dialogView.findViewById(R.id.tv_subject);
        TextView tvDescription = (TextView) dialogView.findViewById(R.id.tv_message);
        LinearLayout container = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The rounded dialog background is applied only on Lollipop and later; older versions keep
        // the layout's own background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            container.setBackgroundResource(R.drawable.common_dialog_greeting);
        }

        logoImage.setImageBitmap(logo);
        tvSubject.setText(subject);
        tvDescription.setText(Html.fromHtml(description));

        dialog = alert.create();
        dialog.setCanceledOnTouchOutside(true);
        // A transparent window background lets the container's drawable set the dialog's visible
        // shape instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * ACTION_CALL dials at once rather than opening the dialer, which is why this is only reached
     * after a CALL_PHONE permission check. The intent is wrapped in a chooser titled with
     * txt_action_no_app, and the global phoneCallStarted flag is set once the activity has been
     * started.
     */
    private void callPhone(String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        startActivity(Intent.createChooser(callIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
        CommonUtilities.phoneCallStarted = true;
    }

    /**
     * Runs last in onCreateView to jump straight to a screen requested by the launching arguments.
     * The two checks cannot both fire: the first needs fromFragment to be ResidenceHomeActivityBM
     * and the second needs it to be NotificationDialogActivity. For example, with
     * FRAGMENT_FROM_ROOT and FRAGMENT_FROM set to ResidenceHomeActivityBM, only the announcement
     * branch is considered.
     */
    private void openPendingFragment() {
        CommonUtilities.prepareNavigation(getActivity(), userType);

        if (fromFragment.equalsIgnoreCase("ResidenceHomeActivityBM")) {
            // Both values are process-wide globals; the type only has to contain the substring
            // ANNOUNCEMENT, matched case-sensitively, so for instance a lowercase type would not
            // open the announcement screen.
            if (CommonUtilities.openedFromNotification && CommonUtilities.notificationType.contains("ANNOUNCEMENT")) {
                currentFragment = new AnnouncementNewFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", tag);
                    currentFragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction trans = fragmentManager.beginTransaction();
                    trans.add(R.id.frame_container, currentFragment);
                    trans.hide(this);
                    trans.addToBackStack(tag);
                    trans.commit();
                    restoreToolbar();
                }
            }
        }

        // Needs ResidenceHomeActivityBM as the root and NotificationDialogActivity as the direct
        // caller. PanicId is passed through as received, "" when absent. Unlike the announcement
        // branch, this one neither calls hide(this) nor restoreToolbar.
        if (fromRootFragment.equalsIgnoreCase("ResidenceHomeActivityBM")) {
            if (fromFragment.equalsIgnoreCase("NotificationDialogActivity")) {
                Fragment panicFragment = new PanicEventDetailsNewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("PanicId", panicId);
                bundle.putString("FRAGMENT_FROM", tag);
                bundle.putString("FRAGMENT_FROM_ROOT", fromRootFragment);
                panicFragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_container, panicFragment);
                transaction.addToBackStack(tag);
                transaction.commit();
            }
        }
    }

    /**
     * Turns the server module settings into the enabled flags and grey icons. Each module check is
     * guarded by isEmpty, so with an empty settings map every module stays enabled; the door and
     * lift icons can still go grey because those also depend on the hardware availability flags
     * set earlier in onCreate.
     */
    private void applyMenuAvailability() {
        //report
        if (!CommonUtilities.moduleSettingManagers.isEmpty()
                && !CommonUtilities.moduleSettingManagers.get("INCIDENT_REPORT").isEnabled()) {
            reportEnabled = false;
            reportIcon = R.drawable.icn_more_report_grey;
        }

        //Ebilling
        if (!CommonUtilities.moduleSettingManagers.isEmpty()
                && !CommonUtilities.moduleSettingManagers.get("E-BILLING").isEnabled()) {
            ebillingEnabled = false;
            ebillingIcon = R.drawable.icn_more_ebilling_grey;
        }

        //Panic
        if (!CommonUtilities.moduleSettingManagers.isEmpty()
                && !CommonUtilities.moduleSettingManagers.get("PANIC_BUTTON").isEnabled()) {
            // Disabling the panic module also disables the emergency history entry and greys both
            // icons.
            historyEnabled = false;
            panicEnabled = false;
            panicIcon = R.drawable.icn_dashboard_panicbtn_grey;
            historyIcon = R.drawable.icn_more_history_grey;
        }

        //Announcement
        if (!CommonUtilities.moduleSettingManagers.isEmpty()
                && !CommonUtilities.moduleSettingManagers.get("ANNOUNCEMENTS").isEnabled()) {
            announcementEnabled = false;
            announcementIcon = R.drawable.icn_announcement_grey;
        }
        //Door Access
        if (smartLockAvailable || ble2Available) {
            if ((!CommonUtilities.moduleSettingManagers.isEmpty()
                    && (!CommonUtilities.moduleSettingManagers.get("SMART_BARRIER").isEnabled()
                    && !CommonUtilities.moduleSettingManagers.get("SMART_LOCK").isEnabled()
                    && !CommonUtilities.moduleSettingManagers.get("SMART_TURNSTILE").isEnabled()))) {
                doorAccessEnabled = false;
                doorAccessIcon = R.drawable.icn_more_door_access_grey;
            }
        } else {
            doorAccessIcon = R.drawable.icn_more_door_access_grey;
        }

        //Lift Access
        if (bleLiftAvailable) {
            if (!CommonUtilities.menuAvailabilityManagers.isEmpty()
                    && (!CommonUtilities.menuAvailabilityManagers.get("blelift_availability").isAvailable()
                    || (!CommonUtilities.moduleSettingManagers.isEmpty()
                    && !CommonUtilities.moduleSettingManagers.get("BLE_LIFT").isEnabled()))) {
                liftAccessEnabled = false;
                liftAccessIcon = R.drawable.icn_more_ble_lift_grey;
            }
        } else {
            liftAccessIcon = R.drawable.icn_more_ble_lift_grey;
        }

        //Event
        if (!CommonUtilities.moduleSettingManagers.isEmpty()
                && !CommonUtilities.moduleSettingManagers.get("MANAGE_EVENT").isEnabled()) {
            eventEnabled = false;
            eventIcon = R.drawable.icn_more_event_grey;
        }

        //eDocuments
        if (!CommonUtilities.moduleSettingManagers.isEmpty()
                && !CommonUtilities.moduleSettingManagers.get("E-DOCUMENTS").isEnabled()) {
            eDocumentsEnabled = false;
            eDocumentIcon = R.drawable.icn_more_edocument_grey;
        }

        //Contacts
        if (!CommonUtilities.moduleSettingManagers.isEmpty()
                && !CommonUtilities.moduleSettingManagers.get("CONTACTS").isEnabled()) {
            contactsEnabled = false;
            contactIcon = R.drawable.icn_more_contact_grey;
        }

        //Polling
        if (!CommonUtilities.moduleSettingManagers.isEmpty()
                && !CommonUtilities.moduleSettingManagers.get("E-POLLING").isEnabled()) {
            epollingEnabled = false;
            epollingIcon = R.drawable.icn_more_epolling_grey;
        }
    }

    /**
     * Reached only from the long press on the offline panic shortcut. Unlike the online panic
     * button, it performs no module or cooldown check.
     */
    private void openPanicOfflineActivity() {
        Intent offlineIntent = new Intent(getActivity(), PanicButtonOfflineActivity.class);
        getActivity().startActivity(offlineIntent);
    }

    /**
     * Tells the user the panic button is still cooling down. It reuses the generic failure layout
     * but removes the title view from its parent, so only the message and the OK button remain.
     * The dialog is not cancelable, so it closes only through OK.
     */
    private void showPanicCooldownDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_fail, null);
        String message = getResources().getString(R.string.txt_panic_button_cooldown_msg);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(dialogView);
        alert.setCancelable(false);

        Button ok = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.tv_msg);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
        LinearLayout container = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        ViewManager vg = (ViewManager) tvTitle.getParent();
        vg.removeView(tvTitle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            container.setBackgroundResource(R.drawable.common_dialog);
            ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            tvMessage.setText(message);
        } catch (Exception e) {
            Log.e(tag, "" + e.getMessage());
        }

        dialog = alert.create();
        // Clearing the window background lets the rounded container drawable show as the dialog's
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "on destroy");
    }

    /**
     * Pending blink runnables would otherwise keep firing and touch announcementNotiImage after
     * its view is gone, so they are removed before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        blinkHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "on resume");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_residence_home_bottom_menu, container, false);

        // Swaps in a thread policy that permits everything, so the main thread is no longer
        // flagged for disk or network work from this point on.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The activity's current action bar is hidden and this fragment's own toolbar is installed
        // in its place; restoreToolbar reverses the swap whenever another screen is opened on top.
        android.support.v7.app.AppCompatActivity activity = ((android.support.v7.app.AppCompatActivity) getActivity());
        activity.getSupportActionBar().hide();

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_home);

        android.support.v7.app.AppCompatActivity mainActivity = (android.support.v7.app.AppCompatActivity) getActivity();
        mainActivity.setSupportActionBar(toolbar);
        mainActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_home_title);
        // companyName comes from the session map read in onCreate and is shown as the home toolbar
        // title.
        toolbarTitle.setText(companyName);

        toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_home_icon);
        // The activity's static offlineMode flag picks the icon: a Wi-Fi-off icon offline and an
        // info icon online. The icon's click handler ignores taps while offline.
        if (ResidenceHomeActivityBM.offlineMode) {
            toolbarIcon.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_wifi_off_white));
        } else {
            toolbarIcon.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.icn_info2));
        }
        toolbarIcon.setVisibility(View.VISIBLE);

        logoImage = (ImageView) rootView.findViewById(R.id.img_logo);
        menuRecycler = (RecyclerView) rootView.findViewById(R.id.rv_menu);
        inviteButton = (Button) rootView.findViewById(R.id.btn_invite);
        reportButton = (Button) rootView.findViewById(R.id.btn_report);
        ebillingButton = (Button) rootView.findViewById(R.id.btn_ebilling);
        callAssistanceButton = (Button) rootView.findViewById(R.id.btn_call_assistance);
        panicButton = (Button) rootView.findViewById(R.id.btn_panic);
        ineighbourButton = (Button) rootView.findViewById(R.id.btn_ineighbour);
        announcementNotiImage = (ImageView) rootView.findViewById(R.id.img_announcement_noti);
        onlineLayout = (RelativeLayout) rootView.findViewById(R.id.rl_online_mode);
        offlineLayout = (LinearLayout) rootView.findViewById(R.id.ll_offline_mode);
        liftAccessOffline = (LinearLayout) rootView.findViewById(R.id.ll_lift_access_offline);
        doorAccessOffline = (LinearLayout) rootView.findViewById(R.id.ll_door_access_offline);
        panicOffline = (LinearLayout) rootView.findViewById(R.id.ll_panic_button_offline);
        onlineSettingButton = (Button) rootView.findViewById(R.id.btn_online_setting);

        //Setting menu icon
        inviteButton.setBackgroundResource(inviteIcon);
        reportButton.setBackgroundResource(reportIcon);
        ebillingButton.setBackgroundResource(ebillingIcon);
        callAssistanceButton.setBackgroundResource(callAssistanceIcon);
        panicButton.setBackgroundResource(panicIcon);
        ineighbourButton.setBackgroundResource(pruksaIcon);
        announcementNotiImage.setImageResource(announcementIcon);


        // Offline mode shows only the shortcut layout. Each shortcut appears when its hardware and
        // enabled flag allow it, so the shortcut click handlers need no module checks of their
        // own.
        if (ResidenceHomeActivityBM.offlineMode) {
            onlineLayout.setVisibility(View.GONE);
            offlineLayout.setVisibility(View.VISIBLE);

            if ((smartLockAvailable || ble2Available) && doorAccessEnabled) {
                doorAccessOffline.setVisibility(View.VISIBLE);
            } else {
                doorAccessOffline.setVisibility(View.GONE);
            }

            // The lift shortcut needs a HIGHRISE or BOTH property, matched case-insensitively,
            // plus lift hardware and the enabled flag. A LANDED property always hides it.
            if ((propertyType.equalsIgnoreCase("HIGHRISE")
                    || propertyType.equalsIgnoreCase("BOTH"))
                    && bleLiftAvailable
                    && liftAccessEnabled) {
                liftAccessOffline.setVisibility(View.VISIBLE);
            } else {
                liftAccessOffline.setVisibility(View.GONE);
            }

            if (panicEnabled) {
                panicOffline.setVisibility(View.VISIBLE);
            } else {
                panicOffline.setVisibility(View.GONE);
            }
        } else {
            offlineLayout.setVisibility(View.GONE);
            onlineLayout.setVisibility(View.VISIBLE);
            // The online menu is a single horizontal row built from menuItems by populateMenu.
            menuRecycler.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            menuRecycler.setLayoutManager(layoutManager);
            populateMenu();
        }
        // Listeners are bound to both the online and the offline views in either mode, because all
        // of them are inflated from the same layout; only their visibility differs.
        bindClickListeners();

        // The greeting is fetched at most once while the global moduleSettingPending stays false,
        // and that flag is set right after the task starts, whatever the result. The greeting is
        // fetched when the settings map is empty or GREETING_MESSAGE is enabled.
        if (!ResidenceHomeActivityBM.offlineMode) {
            if (!CommonUtilities.moduleSettingPending && (CommonUtilities.moduleSettingManagers.isEmpty()
                    || CommonUtilities.moduleSettingManagers.get("GREETING_MESSAGE").isEnabled())) {
                fetchGreetingMessage();
                CommonUtilities.moduleSettingPending = true;
            }
        }

        // A logo that is null, empty or the literal text "null" counts as missing, and the default
        // background is shown instead.
        if (companyLogo == null || companyLogo.equals("") || companyLogo.equals("null")) {
            logoImage.setVisibility(View.VISIBLE);
            if (propertyType.equals("HIGHRISE")) {
                logoImage.setImageResource(R.drawable.default_background);
            }
            logoImage.setImageResource(R.drawable.default_background);
        } else {
            // loadImage is asynchronous; the listener replaces the image once the bitmap arrives
            // and keeps it in logoBitmap for later views of this instance.
            imageLoader.loadImage(companyLogo, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                    logoBitmap = loadedImage;
                    logoImage.setImageBitmap(loadedImage);
                }
            });
            // logoBitmap is only non-null here if an earlier load on this same instance has
            // finished, for example when the view is rebuilt after returning from the back stack.
            // Otherwise the default background is shown until the listener fires.
            if (logoBitmap != null) {
                try {
                    logoImage.setImageBitmap(logoBitmap);
                } catch (Exception ex) {
                    Log.e(tag, "image loader Error :" + ex.getMessage());
                }
            } else {
                logoImage.setVisibility(View.VISIBLE);
                if (propertyType.equals("HIGHRISE")) {
                    logoImage.setImageResource(R.drawable.default_background);
                }
                logoImage.setImageResource(R.drawable.default_background);
            }
        }

        // The announcement count is only requested online, so the icon never blinks in offline
        // mode.
        if (!ResidenceHomeActivityBM.offlineMode) {
            checkNewAnnouncements();
        }

        // The display metrics are read only to be logged.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        float displayDpi = metrics.density;
        int displaydPi = metrics.densityDpi;
        Log.d(tag, "displaywidth: " + displayWidth + " displayheight: " + displayHeight + " " + displayDpi + " " + displaydPi);

        // Pending navigation runs after the view is fully built, because its transaction may add a
        // screen on top of this one right away.
        openPendingFragment();

        return rootView;
    }

    /**
     * Request code 101 places the pending call only if CALL_PHONE, which is permissions[0], is
     * granted by the time the user returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    callPhone(phoneNumber);
                }
                break;
        }
    }

    /**
     * For request 100 the call goes ahead only if every requested permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(requestCode, permissions, result);
        switch (requestCode) {
            case 100:
                boolean accessed = false;
                // The loop stops at the first denial, so accessed ends true only when all entries
                // are granted; for example, results of granted then denied give false. An empty
                // result array, as when the request is interrupted, leaves it false.
                for (int i = 0; i < result.length; i++) {
                    accessed = (result[i] == PackageManager.PERMISSION_GRANTED);
                    if (!accessed) {
                        break;
                    }
                }

                if (accessed) {
                    callPhone(phoneNumber);
                } else {
                    // The explanation dialog appears when the system would show a rationale for
                    // either permission. Its ALLOW button requests only CALL_PHONE again with code
                    // 100, which leads back to this method. If no rationale is due, a toast is
                    // shown instead.
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.CALL_PHONE") ||
                            android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.READ_PHONE_STATE")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_access_contacts));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);

                        builder.setCustomTitle(title);
                        builder.setMessage("Allow i-Neighbour make call and get contacts.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.cancel();
                                ResidenceHomeBottomMenuFragment.this.requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 100);
                            }
                        });

                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        //Showing the alert dialog
                        builder.show();
                    } else {
                        //Displaying another toast if permission is not granted and "Don't ask again" is checked
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    /**
     * The session fields and hardware availability flags must be filled before
     * applyMenuAvailability runs at the end, because that method reads smartLockAvailable,
     * ble2Available and bleLiftAvailable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Getting user data from session
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        cooldownPrefs = getActivity().getSharedPreferences("PanicButtonCooldownPreference", Context.MODE_PRIVATE);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        HashMap user = session.getUserDetails();
        Log.d(tag, "user: " + user);
        username = (String) user.get("username");
        companyName = (String) user.get("companyname");
        userType = (String) user.get("usertype");
        companyLogo = (String) user.get("companylogo");
        userId = (String) user.get("userid");
        token = (String) user.get("token");
        companyType = (String) user.get("companytype");
        propertyType = (String) user.get("companypropertytype");

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        HashMap settings = accountSettings.getAvailabilityMap();

        // Facilities count as available only when both global maps are non-empty, the FACILITIES
        // module is enabled and facility_availability reports available; otherwise the adapter
        // hides the event row.
        if (!CommonUtilities.moduleSettingManagers.isEmpty()
                && CommonUtilities.moduleSettingManagers.get("FACILITIES").isEnabled()
                && (!CommonUtilities.menuAvailabilityManagers.isEmpty()
                && CommonUtilities.menuAvailabilityManagers.get("facility_availability").isAvailable())) {
            facilitiesAvailable = true;
        }

        // Each hardware flag turns on only when its stored setting equals Y, ignoring case. A
        // missing value, an empty string or the text "null" leaves it false.
        if (settings.get("smartlock_availability") != null
                && !((String) settings.get("smartlock_availability")).isEmpty()
                && !((String) settings.get("smartlock_availability")).equalsIgnoreCase("null")
                && ((String) settings.get("smartlock_availability")).equalsIgnoreCase("Y")) {
            smartLockAvailable = true;
        }

        if (settings.get("blelift_availability") != null
                && !((String) settings.get("blelift_availability")).isEmpty()
                && !((String) settings.get("blelift_availability")).equalsIgnoreCase("null")
                && ((String) settings.get("blelift_availability")).equalsIgnoreCase("Y")) {
            bleLiftAvailable = true;
        }

        if (settings.get("ble2_availability") != null
                && !((String) settings.get("ble2_availability")).isEmpty()
                && !((String) settings.get("ble2_availability")).equalsIgnoreCase("null")
                && ((String) settings.get("ble2_availability")).equalsIgnoreCase("Y")) {
            ble2Available = true;
        }

        Log.d(tag, "setting: " + settings);

        // These arguments are read by openPendingFragment to decide whether to jump to the
        // announcement or panic detail screen.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("FRAGMENT_FROM")) {
                fromFragment = bundle.getString("FRAGMENT_FROM");
            }
            if (bundle.containsKey("FRAGMENT_FROM_ROOT")) {
                fromRootFragment = bundle.getString("FRAGMENT_FROM_ROOT");
            }
            if (bundle.containsKey("PanicId")) {
                panicId = bundle.getString("PanicId");
            }
            Log.d(tag, "bundle: " + bundle);
        }

        // Must stay after the availability flags above, which its door and lift checks depend on.
        applyMenuAvailability();
    }

    //Alert members if any new announcement is created or changes
    public void checkNewAnnouncements() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new AlertNewAnnouncement2Task(alertAction, token, userType).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        }
    }

    //After a 1s delay, toggles the announcement icon every 250ms
    public void startBlinking() {
        // The runnable reposts itself every 250 ms after the first 1 s delay, until the view is
        // destroyed, the icon is tapped or blinking starts again.
        final Handler handler = blinkHandler;
        // Removing earlier posts first keeps a single chain running. Once it starts, the icon
        // changes at 1000 ms, 1250 ms, 1500 ms and so on, so a full blink cycle takes 500 ms.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (blinking) {
                    announcementNotiImage.setImageResource(R.drawable.icn_announcement_unblink);
                    blinking = false;
                } else {
                    announcementNotiImage.setImageResource(R.drawable.icn_announcement_blink);
                    blinking = true;
                }
                handler.postDelayed(this, 250);
            }
        }, 1000);
    }

    //Menu for online mode
    public void populateMenu() {
        // Clearing first keeps repeated calls from duplicating rows, since the list is a field.
        menuItems.clear();

        // menuId 0 to 7 matches the switch in onBindViewHolder and the order added is the order
        // shown. The iMerchants row uses a fixed icon and has no enabled flag, so it always opens.
        HashMap<String, Object> menuAccessDoor = new HashMap<>();
        menuAccessDoor.put("menuId", 0);
        menuAccessDoor.put("menuTitle", getResources().getString(R.string.txt_smart_access));
        menuAccessDoor.put("menuIcon", doorAccessIcon);
        menuItems.add(menuAccessDoor);

        HashMap<String, Object> menuLift = new HashMap<>();
        menuLift.put("menuId", 1);
        menuLift.put("menuTitle", getResources().getString(R.string.txt_lift_access));
        menuLift.put("menuIcon", liftAccessIcon);
        menuItems.add(menuLift);

        HashMap<String, Object> menuImerchants = new HashMap<>();
        menuImerchants.put("menuId", 2);
        menuImerchants.put("menuTitle", getResources().getString(R.string.txt_imerchants));
        menuImerchants.put("menuIcon", R.drawable.icn_dashboard_imerchant);
        menuItems.add(menuImerchants);

        HashMap<String, Object> menuBooking = new HashMap<>();
        menuBooking.put("menuId", 3);
        menuBooking.put("menuTitle", getResources().getString(R.string.txt_event));
        menuBooking.put("menuIcon", eventIcon);
        menuItems.add(menuBooking);

        HashMap<String, Object> menuDocs = new HashMap<>();
        menuDocs.put("menuId", 4);
        menuDocs.put("menuTitle", getResources().getString(R.string.txt_e_documents));
        menuDocs.put("menuIcon", eDocumentIcon);
        menuItems.add(menuDocs);

        HashMap<String, Object> menuContact = new HashMap<>();
        menuContact.put("menuId", 5);
        menuContact.put("menuTitle", getResources().getString(R.string.txt_contacts));
        menuContact.put("menuIcon", contactIcon);
        menuItems.add(menuContact);

        HashMap<String, Object> menuPolling = new HashMap<>();
        menuPolling.put("menuId", 6);
        menuPolling.put("menuTitle", getResources().getString(R.string.txt_epolling));
        menuPolling.put("menuIcon", epollingIcon);
        menuItems.add(menuPolling);

        HashMap<String, Object> menuHistory = new HashMap<>();
        menuHistory.put("menuId", 7);
        menuHistory.put("menuTitle", getResources().getString(R.string.txt_emergency_history));
        menuHistory.put("menuIcon", historyIcon);
        menuItems.add(menuHistory);

        // The adapter keeps a reference to menuItems itself, not a copy, so later changes to the
        // list show up in it.
        menuAdapter = new MenuAdapter(menuItems);
        menuAdapter.notifyDataSetChanged();
        menuRecycler.setAdapter(menuAdapter);
    }

    //Restores the activity's main toolbar
    public void restoreToolbar() {
        Toolbar mainToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(mainToolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Unlike checkNewAnnouncements, this also dismisses any progress dialog when there is no
     * network.
     */
    public void fetchGreetingMessage() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetGreetingMessage(greetingAction, token).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
        }
    }

    //Semua button click listener
    public void bindClickListeners() {
        // The info screen opens only online; in offline mode the tap is ignored.
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ResidenceHomeActivityBM.offlineMode) {
                    Fragment informationFragment = new InformationFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", tag);
                    informationFragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.hide(ResidenceHomeBottomMenuFragment.this);
                    transaction.add(R.id.frame_container, informationFragment);
                    transaction.addToBackStack(tag);
                    transaction.commit();
                    restoreToolbar();
                }
            }
        });

        ineighbourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ineighbourEnabled) {
                    CommonUtilities.prepareNavigation(getActivity(), userType);
                    currentFragment = new NeighbourhoodInformationFragmentNew();
                    if (currentFragment != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("caller", tag);
                        currentFragment.setArguments(bundle);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction trans = fragmentManager.beginTransaction();
                        trans.add(R.id.frame_container, currentFragment);
                        trans.hide(ResidenceHomeBottomMenuFragment.this);
                        trans.addToBackStack(tag);
                        trans.commit();
                        restoreToolbar();
                    }
                } else {
                    CommonUtilities.showModuleDisabled(getActivity());
                }
            }
        });

        // Tapping the announcement icon stops the blink chain and puts back the unblink image
        // before the announcement list opens, so the icon does not keep flashing once the user has
        // seen it.
        announcementNotiImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (announcementEnabled) {
                    CommonUtilities.prepareNavigation(getActivity(), userType);

                    blinkHandler.removeCallbacksAndMessages(null);
                    if (blinking) {
                        blinking = false;
                        announcementNotiImage.setImageResource(R.drawable.icn_announcement_unblink);
                    }

                    currentFragment = new AnnouncementNewFragment();
                    if (currentFragment != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", tag);
                        currentFragment.setArguments(bundle);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction trans = fragmentManager.beginTransaction();
                        trans.add(R.id.frame_container, currentFragment);
                        trans.hide(ResidenceHomeBottomMenuFragment.this);
                        trans.addToBackStack(tag);
                        trans.commit();
                        restoreToolbar();
                    }
                } else {
                    CommonUtilities.showModuleDisabled(getActivity());
                }
            }
        });

        // The invitation screen opens without any module check and is told it is in Multiple mode.
        // Unlike most handlers here, this one does not call restoreToolbar.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                Fragment invitationFragment = new MultipleInvitationFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", tag);
                bundle.putString("invitation_type", "Multiple");
                invitationFragment.setArguments(bundle);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_container, invitationFragment);
                transaction.hide(ResidenceHomeBottomMenuFragment.this);
                transaction.addToBackStack(tag);
                transaction.commit();
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reportEnabled) {
                    CommonUtilities.prepareNavigation(getActivity(), userType);
                    currentFragment = new TabReportFragment();
                    if (currentFragment != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", tag);
                        currentFragment.setArguments(bundle);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction trans = fragmentManager.beginTransaction();
                        trans.add(R.id.frame_container, currentFragment);
                        trans.hide(ResidenceHomeBottomMenuFragment.this);
                        trans.addToBackStack(tag);
                        trans.commit();
                        restoreToolbar();
                    }
                } else {
                    CommonUtilities.showModuleDisabled(getActivity());
                }
            }
        });

        ebillingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ebillingEnabled) {
                    CommonUtilities.prepareNavigation(getActivity(), userType);
                    currentFragment = new TabPaymentFragment();
                    if (currentFragment != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", tag);
                        bundle.putString("After_Payment", "N");
                        currentFragment.setArguments(bundle);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction trans = fragmentManager.beginTransaction();
                        trans.add(R.id.frame_container, currentFragment);
                        trans.hide(ResidenceHomeBottomMenuFragment.this);
                        trans.addToBackStack(tag);
                        trans.commit();
                        restoreToolbar();
                    }
                } else {
                    CommonUtilities.showModuleDisabled(getActivity());
                }
            }
        });

        // The guard-house screen is opened without an arguments bundle, so it gets no
        // FRAGMENT_FROM value.
        callAssistanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.prepareNavigation(getActivity(), userType);
                currentFragment = new ResidentGuardHouseInfoFragment();
                if (currentFragment != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction trans = fragmentManager.beginTransaction();
                    trans.add(R.id.frame_container, currentFragment);
                    trans.hide(ResidenceHomeBottomMenuFragment.this);
                    trans.addToBackStack(tag);
                    trans.commit();
                    restoreToolbar();
                }
            }
        });

        // The long press first checks the cooldown stored for this user. An empty value means no
        // cooldown and opens the panic screen at once. Otherwise the stored time is parsed in
        // English locale, and the screen opens only once the current time is after it; five
        // minutes before it, for instance, the cooldown dialog shows. A value that fails to parse
        // leaves reactivate null, which also shows the cooldown dialog.
        panicButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (panicEnabled) {
                    Date now = new Date(System.currentTimeMillis());
                    String lastPanic = cooldownPrefs.getString(userId, "");
                    Log.d("PanicButtonReactivate time:", lastPanic);

                    if (!lastPanic.isEmpty()) {
                        SimpleDateFormat get = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
                        Date reactivate = null;

                        try {
                            reactivate = get.parse(lastPanic);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (reactivate != null && now.after(reactivate)) {
                            Intent intent = new Intent(getActivity(), PanicButtonNewActivity.class);
                            getActivity().startActivity(intent);

                        } else {
                            showPanicCooldownDialog();
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), PanicButtonNewActivity.class);
                        getActivity().startActivity(intent);
                    }
                } else {
                    CommonUtilities.showModuleDisabled(getActivity());
                }
                // Returning true consumes the long press, so the short-tap toast below is not
                // shown as well.
                return true;
            }
        });

        // A short tap only explains that the button must be held.
        panicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panicEnabled) {
                    String holdToRequest = getResources().getString(R.string.txt_tap_and_hold_for_3_seconds);
                    Toast.makeText(getActivity(), holdToRequest, Toast.LENGTH_LONG).show();
                } else {
                    CommonUtilities.showModuleDisabled(getActivity());
                }
            }
        });

        // No enabled check is needed here because onCreateView shows this shortcut only when lift
        // hardware and the module allow it.
        liftAccessOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new LiftAccessListingFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", tag);
                    currentFragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.frame_container, currentFragment);
                    transaction.hide(ResidenceHomeBottomMenuFragment.this);
                    transaction.addToBackStack(tag);
                    transaction.commit();
                    restoreToolbar();
                }
            }
        });

        // Shown only when door hardware is present and door access is enabled, so the tap opens
        // the listing directly.
        doorAccessOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentFragment = new DoorAccessListingFragment();
                if (currentFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", tag);
                    currentFragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(R.id.frame_container, currentFragment);
                    transaction.hide(ResidenceHomeBottomMenuFragment.this);
                    transaction.addToBackStack(tag);
                    transaction.commit();
                    restoreToolbar();
                }
            }
        });

        panicOffline.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                openPanicOfflineActivity();
                return true;
            }
        });

        panicOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String holdToRequest = getResources().getString(R.string.txt_tap_and_hold_for_3_seconds);
                Toast.makeText(getActivity(), holdToRequest, Toast.LENGTH_LONG).show();
            }
        });

        // Opens the system Wi-Fi settings through the platform's intent action string.
        onlineSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResidenceHomeBottomMenuFragment.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }
        });
    }

    /**
     * Asks the server how many announcements are new for this user type. The count is read from
     * the first element of the data array; it stays 0 when the request fails or the JSON cannot be
     * parsed, and then no blink starts.
     */
    private class AlertNewAnnouncement2Task extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String type;
        int count = 0;
        WebService webService = new WebService();

        AlertNewAnnouncement2Task(String action, String token, String type) {
            this.action = action;
            this.token = token;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sType", type);
            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean yields true only for the text true, ignoring case; any other
            // value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    if (action == alertAction) {
                        dataArray = new JSONArray(response.get("data").toString());

                        count = dataArray.getJSONObject(0).getInt("count");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(tag, "Fail to catch json data. ");
                }
            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Resets the global rowTapAllowed flag once the request has finished, whatever the
            // outcome.
            CommonUtilities.rowTapAllowed = true;
            if (isAdded()) {
                // Blinking starts only when isAdded() is true, the request succeeded and at least one
                // announcement is counted.
                if (success && count > 0) {
                    startBlinking();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fetches the greeting subject, description and logo URL from the first data element. The logo
     * bitmap is loaded synchronously while still on the worker thread, so onPostExecute has
     * everything it needs to show the dialog at once.
     */
    private class GetGreetingMessage extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        WebService webService = new WebService();
        // Its own outcome: the announcements task writes the fragment's success field meanwhile.
        private Boolean success;

        GetGreetingMessage(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    if (action == greetingAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        JSONObject obj = dataArray.getJSONObject(0);
                        greetingSubject = obj.getString("subject");
                        greetingDescription = obj.getString("description");
                        // loadImageSync blocks this background thread until the image has been
                        // fetched and decoded.
                        greetingLogo = imageLoader.loadImageSync(obj.getString("logo"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON failure clears this task's own success flag, so onPostExecute shows
                    // no dialog built from partial fields.
                    success = false;
                    Log.d(tag, "Fail to catch json data. ");
                }
            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.rowTapAllowed = true;
            // showGreetingDialog needs getActivity(), so the dialog is skipped if the fragment has
            // been detached while the request ran.
            if (isAdded()) {
                if (success) {
                    showGreetingDialog(greetingLogo, greetingSubject, greetingDescription);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    //Menu item (online mode)
    public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

        /**
         * Replaced in the constructor by the caller's list, so this adapter reads the fragment's
         * menuItems directly.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        public MenuAdapter(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView menuIcon;
            public TextView menuTitle;
            public RelativeLayout container;

            public ViewHolder(View v) {
                super(v);
                menuIcon = (ImageView) v.findViewById(R.id.img_photo);
                menuTitle = (TextView) v.findViewById(R.id.tv_menu_name);
                container = (RelativeLayout) v.findViewById(R.id.innerContainer);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int i) {
            // The map stores boxed Integers, which are unboxed by these casts; a row lacking
            // menuId or menuIcon would fail here.
            final int menuId = (int) items.get(i).get("menuId");
            final String menuTitle = (String) (items.get(i).get("menuTitle"));
            final int menuIcon = (int) items.get(i).get("menuIcon");

            // Rows stay in the adapter but are hidden: the event row (menuId 3) when facilities
            // are unavailable, and the lift row (menuId 1) for a LANDED property, matched
            // case-insensitively. Visibility is set in both branches, so a recycled holder never
            // keeps the state of its previous row.
            if ((!facilitiesAvailable && menuId == 3)
                    || (propertyType.equalsIgnoreCase("LANDED") && menuId == 1)) {
                holder.container.setVisibility(View.GONE);
            } else {
                holder.container.setVisibility(View.VISIBLE);
                holder.menuTitle.setText(menuTitle);
                holder.menuIcon.setImageResource(menuIcon);


                // A fresh listener is attached on each bind and captures this row's menuId.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtilities.prepareNavigation(ResidenceHomeBottomMenuFragment.this.getActivity(), userType);
                        Fragment fragment = null;
                        // These flags choose how the screen opens. Event and history go through
                        // trans.replace without the trans.addToBackStack(tag) call. iMerchants, documents, contacts
                        // and polling take the addWithBackStack path. Door and lift fall through
                        // to the last branch, which checks availability again.
                        boolean addWithBackStack = false;
                        boolean replaceFragment = false;
                        boolean facilityAccess = false;
                        boolean liftAccess = false;
                        // A disabled module leaves fragment null, so the tap falls through to
                        // showModuleDisabled.
                        switch (menuId) {
                            case 0:
                                if (doorAccessEnabled) {
                                    fragment = new DoorAccessListingFragment();
                                    facilityAccess = true;
                                }
                                break;
                            case 1:
                                if (liftAccessEnabled) {
                                    fragment = new LiftAccessListingFragment();
                                    liftAccess = true;
                                }
                                break;
                            case 2:
                                fragment = new ExploreFragment();
                                addWithBackStack = true;
                                break;
                            case 3:
                                if (eventEnabled) {
                                    fragment = new EventListingFragment();
                                    replaceFragment = true;
                                }
                                break;
                            case 4:
                                if (eDocumentsEnabled) {
                                    fragment = new ImportantDocumentTabFragment();
                                    addWithBackStack = true;
                                }
                                break;
                            case 5:
                                if (contactsEnabled) {
                                    fragment = new ImportantContactTabFragment();
                                    addWithBackStack = true;
                                }
                                break;
                            case 6:
                                if (epollingEnabled) {
                                    fragment = new PollListingFragment();
                                    addWithBackStack = true;
                                }
                                break;
                            case 7:
                                if (historyEnabled) {
                                    fragment = new TabResidentEmergencyHistoryFragment();
                                    replaceFragment = true;
                                }
                                break;
                        }

                        if (fragment != null) {
                            // This path swaps the container's contents without recording a
                            // back-stack entry, so back does not return here by popping this
                            // transaction.
                            if (replaceFragment) {
                                Bundle bundle = new Bundle();
                                bundle.putString("FRAGMENT_FROM", tag);
                                fragment.setArguments(bundle);
                                FragmentManager fragmentManager = ResidenceHomeBottomMenuFragment.this.getActivity().getSupportFragmentManager();
                                FragmentTransaction trans = fragmentManager.beginTransaction();
                                trans.replace(R.id.frame_container, fragment);
                                trans.hide(ResidenceHomeBottomMenuFragment.this);
                                trans.commit();
                            } else {
                                if (addWithBackStack) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("FRAGMENT_FROM", tag);
                                    fragment.setArguments(bundle);
                                    FragmentManager fragmentManager = ResidenceHomeBottomMenuFragment.this.getActivity().getSupportFragmentManager();
                                    FragmentTransaction trans = fragmentManager.beginTransaction();
                                    trans.add(R.id.frame_container, fragment);
                                    trans.hide(ResidenceHomeBottomMenuFragment.this);
                                    trans.addToBackStack(tag);
                                    trans.commit();

                                } else {
                                    // Door and lift check their hardware again. If door access is
                                    // enabled but neither smart lock nor ble2 is available, the
                                    // method returns without opening anything or showing a
                                    // message, and restoreToolbar is skipped.
                                    Bundle bundle = new Bundle();
                                    if (facilityAccess) {
                                        if (ble2Available || smartLockAvailable) {
                                            bundle = new Bundle();
                                        } else {
                                            return;
                                        }
                                    } else if (liftAccess) {
                                        if (bleLiftAvailable) {
                                            bundle = new Bundle();
                                        } else {
                                            return;
                                        }
                                    }
                                    bundle.putString("FRAGMENT_FROM", tag);
                                    fragment.setArguments(bundle);
                                    FragmentManager fragmentManager = ResidenceHomeBottomMenuFragment.this.getActivity().getSupportFragmentManager();
                                    FragmentTransaction trans = fragmentManager.beginTransaction();
                                    trans.add(R.id.frame_container, fragment);
                                    trans.hide(ResidenceHomeBottomMenuFragment.this);
                                    trans.addToBackStack(tag);
                                    trans.commit();
                                }
                            }
                            // Runs after any of the three committing paths, so the activity
                            // toolbar is back in place for the new screen.
                            restoreToolbar();
                        } else {
                            CommonUtilities.showModuleDisabled(ResidenceHomeBottomMenuFragment.this.getActivity());
                        }
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.grid_item_menu, viewGroup, false);
            return new ViewHolder(v);
        }
    }
}
