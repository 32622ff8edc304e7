/*
 * Drives the app's background work end to end under Robolectric: push and legacy GCM messages,
 * push-token registration, session expiry, the unread badge, the app-killed reminder, the
 * boom-gate scanner, panic location updates, the USB card reader on the walk-in form, the pop-up
 * advert and a pending defect rating. Most tests start with home() so a resident is signed in
 * before any message or service event arrives. Services are built and started by hand with the
 * intent the app itself started, then the test checks posted notifications, rows and requests on
 * the local server, and the views on screen. Views are found by walking the current activity's or
 * latest dialog's visible view tree.
 */
package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixririx.pruksa.BLE_lift.BLEBoomGateService;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.activity.BoomGateNearbyActivity;
import com.ixririx.pruksa.activity.DefectReportRateReviewActivity;
import com.ixririx.pruksa.activity.LoginActivity;
import com.ixririx.pruksa.activity.NotificationDialogActivity;
import com.ixririx.pruksa.activity.PanicButtonNewActivity;
import com.ixririx.pruksa.appKilled.AppKilledService;
import com.ixririx.pruksa.fcm.MyFirebaseInstanceIDService;
import com.ixririx.pruksa.fcm.MyFirebaseMessagingService;
import com.ixririx.pruksa.fragment.Residence.MyCalendarFragment;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew2;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew4;
import com.ixririx.pruksa.fragment.SettingFragment;
import com.ixririx.pruksa.fragment.ViewAnnouncementFragment;
import com.ixririx.pruksa.gcm.GCMIntentService;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import server.Rec;

/** Push, session and background jobs, run from the launcher. */
public class BackgroundJobsTest extends AppTest {

    /** A push for the signed-in profile becomes a notification that opens its announcement. */
    @Test
    public void pushMessageBecomesANotificationThatOpensItsAnnouncement() throws Exception {
        // The push below names profile 1 in its profile-id list; the test relies on that being the
        // profile of the resident signed in here.
        home("resident@greenpark.test");
        push("ANNOUNCEMENT", "1", "Water supply interruption", "[\"1\"]");
        Notification n = notification("Water supply interruption");
        // The notification's content intent is a PendingIntent; its shadow gives back the wrapped
        // intent, and starting it is what a tap on the notification would launch.
        start(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(current instanceof NotificationDialogActivity);
        // Polled, because the announcement fragment and its text appear only after the app has
        // fetched the announcement.
        waitUntil("announcement", () -> shown() instanceof ViewAnnouncementFragment && texts().contains("Water supply interruption"));
        // Opening the announcement must also be reported to the server, which logs the
        // updtAnnouncementStatus2 action.
        waitUntil("marked read", () -> server.actions().contains("updtAnnouncementStatus2"));
    }

    /** A refreshed push token is logged for the homes to register on their next start. */
    @Test
    public void refreshedTokenIsLogged() throws Exception {
        // setupService creates the service and onTokenRefresh is called directly. The assertion
        // expects the token local-instance-token, the same value homeRegistersThisDeviceForPush
        // later finds in the devices table.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseIIDService").stream()
                .anyMatch(l -> l.msg.equals("Refreshed token: local-instance-token")));
    }

    /** A legacy GCM registration is sent to the server; a GCM message becomes a notification. */
    @Test
    public void legacyGcmRegistersAndNotifies() throws Exception {
        home("resident@greenpark.test");
        // ACTION_REGISTRATION with a registration_id extra is what the GCM library hands over
        // after registering; the app is expected to store it on the server.
        gcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "gcm-reg-1"));
        // device() looks the row up by deviceToken; user id 1 is expected to be the resident
        // signed in above.
        assertEquals(1, device("gcm-reg-1").i("userId"));
        // ACTION_RECEIVE carries the whole message as string extras; profileids is a JSON array
        // written as a string.
        gcm(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("title", "Visitor arrived").putExtra("content", "Gina Guest checked in")
                .putExtra("type", "VISITOR_CHECKIN").putExtra("typeid", "1").putExtra("profileids", "[\"1\"]").putExtra("notificationid", "9"));
        // notification() matches on EXTRA_TITLE, so the title extra must become the notification's
        // title.
        Intent open = shadowOf(notification("Visitor arrived").contentIntent).getSavedIntent();
        assertEquals(NotificationDialogActivity.class.getName(), open.getComponent().getClassName());
        // The content extra is expected to reach the opened dialog as its message extra.
        assertEquals("Gina Guest checked in", open.getStringExtra("message"));
    }

    /** A GCM message without a type still becomes a notification. */
    @Test
    public void legacyGcmMessageWithoutTypeNotifies() throws Exception {
        home("resident@greenpark.test");
        // Only title and content are given: without type, typeid or profileids the app must still
        // post a notification carrying the content.
        gcm(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("title", "Water cut").putExtra("content", "Tomorrow 9am"));
        assertEquals("Tomorrow 9am", shadowOf(notification("Water cut").contentIntent).getSavedIntent().getStringExtra("message"));
    }

    /** The home registers this device's push token with the server for the signed-in user. */
    @Test
    public void homeRegistersThisDeviceForPush() throws Exception {
        home("resident@greenpark.test");
        // Registration runs after the home loads, and device() returns null until the row exists,
        // so the lookup is polled.
        waitUntil("registered", () -> device("local-instance-token") != null);
        Rec d = device("local-instance-token");
        assertEquals(1, d.i("userId"));
        assertEquals("android", d.s("deviceType"));
        assertEquals("Y", d.s("enable"));
    }

    /** A session the server no longer knows signs the user out when he comes back to the app. */
    @Test
    public void endedSessionSignsTheUserOut() throws Exception {
        home("resident@greenpark.test");
        // The session token the app saved at sign-in in the iNeighbourPref preferences.
        String token = app().getSharedPreferences("iNeighbourPref", Context.MODE_PRIVATE).getString("token", "");
        // Ends that session on the server through its Logout action, outside the app, so the app
        // still believes it is signed in.
        try (InputStream in = new URL(server.url() + "/webService/webservice.php?sAction=Logout&sToken=" + token).openStream()) {
            // Reading the whole body makes sure the server has handled the logout before the app
            // is resumed.
            in.readAllBytes();
        }
        // Leaving and coming back is what makes the app check its session here; the next step
        // expects the login screen.
        leaveAndReturn();
        follow(LoginActivity.class);
        // Signing out must also clear the IsLoggedIn flag, not just show the login screen.
        assertFalse(app().getSharedPreferences("iNeighbourPref", Context.MODE_PRIVATE).getBoolean("IsLoggedIn", false));
    }

    /** The Notifications tab shows the number of unread notifications. */
    @Test
    public void homeShowsTheUnreadNotificationCount() throws Exception {
        home("resident@greenpark.test");
        // The count badge inside the fourth tab (index 3) of the bottom navigation bar.
        TextView badge = CommonUtilities.bottomNavigation.getViewAtPosition(3)
                .findViewById(com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification);
        // The badge must be both shown and read exactly 2; polled because the count arrives after
        // the home has loaded.
        waitUntil("badge", () -> badge.isShown() && "2".equals(badge.getText().toString()));
    }

    /** The service the splash starts reminds a signed-in user when the app is swiped away. */
    @Test
    public void appKilledServiceRemindsTheSignedInUser() throws Exception {
        home("resident@greenpark.test");
        // startedService gives the intent the app used to start the service, so the service below
        // sees the app's own extras.
        Intent started = startedService(AppKilledService.class);
        // Robolectric records started services without running them, so the service is created and
        // given onStartCommand (flags 0, start id 1) by hand.
        AppKilledService service = Robolectric.buildService(AppKilledService.class, started).create().startCommand(0, 1).get();
        // onTaskRemoved is what the system calls when the user swipes the app away.
        service.onTaskRemoved(new Intent());
        Intent open = shadowOf(notification(app().getString(R.string.txt_app_killed_header)).contentIntent).getSavedIntent();
        assertEquals("AppKilled", open.getStringExtra("caller"));
        // After posting its reminder the service must stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The boom-gate scanner the home starts finds the estate's gate and opens the nearby screen. */
    @Test
    public void boomGateScannerFindsTheGate() throws Exception {
        gateNearby();
        assertEquals("Main Gate", ((TextView) current.findViewById(R.id.tv_device_name)).getText().toString());
        // The nearby screen receives the MAC address of the scan result that gateNearby
        // registered.
        assertEquals("AA:BB:CC:00:10:01", current.getIntent().getStringExtra("address"));
    }

    /** A boom-gate scanner that stops on its own is started again five minutes later. */
    @Test
    public void stoppedBoomGateScannerIsRestarted() throws Exception {
        home("resident@greenpark.test");
        Intent started = startedService(BLEBoomGateService.class);
        // Create, start, then destroy: the destroy stands for the scanner stopping on its own,
        // after which a restart must be scheduled.
        Robolectric.buildService(BLEBoomGateService.class, started).create().startCommand(0, 1).destroy();
        // Moves the main looper's clock four minutes on, running every task due by then.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(4));
        // No service start may be queued yet: the restart must not come before five minutes.
        assertEquals(null, shadowOf(app()).peekNextStartedService());
        // One more minute reaches the five-minute mark, so startedService must now find
        // BLEBoomGateService started again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        startedService(BLEBoomGateService.class);
    }

    /** While a panic alert is active, the resident's next position is sent with it. */
    @Test
    public void activePanicAlertFollowsTheResident() throws Exception {
        // A back-facing camera at index 0, so the panic screen can open a camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Every sound the app plays reports a 3000 ms length and no preparation delay, so
        // MediaPlayer can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Granting up front keeps permission prompts out of the panic flow.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The first position, delivered before the alert, is the one the alert must carry.
        shadowOf(lm).simulateLocation(fix(13.7564, 100.5019));
        home("resident@greenpark.test");
        // A long press on the home's panic button opens the panic screen.
        showing(current.findViewById(R.id.btn_panic)).performLongClick();
        follow(PanicButtonNewActivity.class);
        // The fire icon raises the alert, which the server stores as one row in its panics table.
        tap(R.id.img_panic_fire);
        waitUntil("alert sent", () -> server.table("panics").size() == 1);
        // The server keeps coordinates as strings, so the first position is compared as "13.7564".
        assertEquals("13.7564", server.table("panics").get(0).s("latitude"));
        // A second position while the alert is active must be sent as an update to the same row.
        shadowOf(lm).simulateLocation(fix(13.7611, 100.5102));
        waitUntil("position sent", () -> server.table("panics").get(0).s("latitude").equals("13.7611"));
        assertEquals("100.5102", server.table("panics").get(0).s("longitude"));
        // The app confirms each position update with a toast.
        assertEquals(app().getString(R.string.txt_update_gps_location), ShadowToast.getTextOfLatestToast());
    }

    /**
     * On the walk-in form, a card reader plugged in is asked access for; once the guard allows
     * it, the form asks for the card, and when it is unplugged, for the reader.
     */
    @Test
    public void walkInFormFindsThePluggedInCardReader() throws Exception {
        guardOpensWalkInForm();
        UsbManager usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        UsbDevice reader = cardReader();
        // Registers the reader with the UsbManager shadow without permission (the second argument
        // is hasPermission).
        shadowOf(usb).addOrUpdateUsbDevice(reader, false);
        // The attach broadcast is what makes the form ask for access to the reader.
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        // the system asks the guard with the app's permission intent: first he refuses, then allows
        PendingIntent asked = PendingIntent.getBroadcast(app(), 0, new Intent("com.android.example.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE);
        // Sending it with a fill-in intent delivers the system's answer to the app's receiver;
        // here the guard refuses.
        asked.send(app(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        settle();
        // settle gives the refusal time to be handled; after it no insert-card prompt may appear.
        assertFalse(dialogTexts().contains(app().getString(R.string.txt_insert_card)));
        // Now the UsbManager shadow reports permission too, so a later permission check agrees
        // with the granted answer.
        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
        asked.send(app(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitUntil("card asked for", () -> dialogTexts().contains(app().getString(R.string.txt_insert_card)));
        // Dismisses the insert-card prompt before the reader is unplugged.
        showing(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)).performClick();
        shadowOf(usb).removeUsbDevice(reader);
        // The detach broadcast must turn the prompt into a request for the reader.
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        waitUntil("reader asked for", () -> dialogTexts().contains(app().getString(R.string.txt_insert_reader)));
    }

    /** The calendar tab shows the neighbourhood's pop-up advertisement. */
    @Test
    public void calendarShowsThePopUpAdvertisement() throws Exception {
        home("resident@greenpark.test");
        // Tab index 1 of the bottom navigation opens the calendar.
        showing(CommonUtilities.bottomNavigation.getViewAtPosition(1)).performClick();
        waitUntil("calendar", () -> shown() instanceof MyCalendarFragment);
        waitUntil("advertisement", () -> adView() != null);
        String url = shadowOf(adView()).getLastLoadedUrl();
        // The URL is also the failure message; it must end with the advert page path for company
        // 1001 and advert 1.
        assertTrue(url, url.endsWith("/app/ad.php?iCompany=1001&iAdId=1"));
        // The advert was fetched with a getIadv request of type POPUPFULLSCREEN.
        assertEquals("POPUPFULLSCREEN", lastRequest("getIadv").s("sType"));
        // Fetching the loaded URL checks the server really serves the advert's page at that
        // address.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Green Cafe"));
        }
    }

    /** A defect rating asked for by push reopens when the app is next started, and is sent. */
    @Test
    public void pendingRatingPromptReopensAtTheNextStart() throws Exception {
        // This user is expected to hold profile 2, the one the push below names.
        home("owner.resident@greenpark.test");
        push("DEFECT_REPORT_RATING", "1", "Rate our service", "[\"2\"]");
        // The rating push opens the rating screen at once; the test leaves it without rating.
        follow(DefectReportRateReviewActivity.class);
        // launch() starts the app again from the launcher, so the rating must survive as a pending
        // prompt.
        launch();
        follow(ResidenceHomeActivityBM.class);
        // After the home comes up, the pending prompt must reopen the rating screen.
        DefectReportRateReviewActivity rate = follow(DefectReportRateReviewActivity.class);
        // The type_id extra carries the push's typeid "1".
        assertEquals("1", rate.getIntent().getStringExtra("type_id"));
        waitUntil("rating form", () -> current.findViewById(R.id.rb_feebback) != null);
        ((RatingBar) current.findViewById(R.id.rb_feebback)).setRating(4);
        type(R.id.edt_suggestion, "Quick repair");
        tap(R.id.btn_submit);
        waitUntil("rating sent", () -> server.actions().contains("addDefectRating"));
        // The four stars set above must reach the server as iRating "4".
        assertEquals("4", lastRequest("addDefectRating").s("iRating"));
    }

    /** Signs in and waits for the resident home to settle. */
    private void home(String email) throws Exception {
        // Sign in, wait for the resident home, then give its start-up work time to finish.
        signIn(email);
        follow(ResidenceHomeActivityBM.class);
        settle();
    }

    /** Bluetooth on; the resident's home starts the gate scanner, and the Main Gate is in range. */
    private void gateNearby() throws Exception {
        // Bluetooth must be on and the scan result registered before the home starts the scanner,
        // so its first scan finds the gate.
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // ScanResult arguments: the gate device, no scan record, RSSI -50 and timestamp 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new android.bluetooth.le.ScanResult(adapter.getRemoteDevice("AA:BB:CC:00:10:01"), null, -50, 0));
        home("resident@greenpark.test");
        Intent started = startedService(BLEBoomGateService.class);
        // The scanner is run by hand with the intent the home used, since Robolectric only records
        // started services.
        Robolectric.buildService(BLEBoomGateService.class, started).create().startCommand(0, 1);
        follow(BoomGateNearbyActivity.class);
    }

    /** The guard picks the MyKad (ACS) reader in Settings, then starts a walk-in registration. */
    private void guardOpensWalkInForm() throws Exception {
        // The guard's home runs a contact sync, which needs the contacts permissions and the
        // contacts installed below.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        DeviceContacts.install();
        signIn("guard@greenpark.test");
        follow(SecurityHomeActivityBM.class);
        // The sync ends with a system-updated dialog, which is dismissed before the guard moves
        // on.
        waitUntil("the contact sync", () -> dialogTexts().contains(app().getString(R.string.txt_system_updated)));
        showing(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)).performClick();
        // Tab index 3 leads to the list that holds Settings.
        showing(CommonUtilities.bottomNavigation.getViewAtPosition(3)).performClick();
        waitUntil("more", () -> texts().contains(app().getString(R.string.txt_settings)));
        tapText(app().getString(R.string.txt_settings));
        waitUntil("settings", () -> shown() instanceof SettingFragment);
        tap(R.id.ll_reader_child);
        // In the reader choice dialog the guard picks the ACS mobile reader; Settings then names
        // it.
        showing(ShadowDialog.getLatestDialog().findViewById(R.id.btn_acs_mobile)).performClick();
        assertTrue(texts().contains("ACS Mobile Card Reader"));
        // Back to tab 0, the guard's home, which has the walk-in button.
        showing(CommonUtilities.bottomNavigation.getViewAtPosition(0)).performClick();
        settle();
        tap(R.id.btn_walkin);
        waitUntil("walk-in", () -> shown() instanceof RegisterWalkInVisitorNew1);
        // The walk-in option on the first registration step, then the visitor's identity number.
        showing(onScreen(R.id.ll_walkin)).performClick();
        this.<EditText>onScreen(R.id.edt_id_no).setText("X9990002");
        showing(onScreen(R.id.btn_next)).performClick();
        waitUntil("host", () -> shown() instanceof RegisterWalkInVisitorNew2);
        settle();
        // More than one entry means the units have loaded; position 1 is then the first entry
        // after position 0.
        waitUntil("the units", () -> this.<Spinner>onScreen(R.id.spin_unit_no).getCount() > 1);
        showing(this.<Spinner>onScreen(R.id.spin_unit_no)).setSelection(1);
        settle();
        // The residents list loads only after a unit is chosen, so it is polled the same way.
        waitUntil("the residents", () -> this.<Spinner>onScreen(R.id.spin_resident_name).getCount() > 1);
        showing(this.<Spinner>onScreen(R.id.spin_resident_name)).setSelection(1);
        settle();
        showing(onScreen(R.id.btn_next)).performClick();
        // The fourth registration step is the walk-in form the card-reader test works on.
        waitUntil("walk-in form", () -> shown() instanceof RegisterWalkInVisitorNew4);
        settle();
    }

    /**
     * Builds a GPS location at the given coordinates, stamped with the current wall-clock time.
     */
    private static Location fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** An ACS USB smart-card reader: one smart-card (CCID) interface. */
    private static UsbDevice cardReader() throws Exception {
        // UsbConfiguration arguments: id 1, name "CCID", attributes 0 and max power 50.
        UsbConfiguration config = new UsbConfiguration(1, "CCID", 0, 50);
        // A single interface of the smart-card class, so the app can pick out the reader by its
        // interface class.
        config.setInterfaces(new Parcelable[] {new UsbInterface(0, 0, "CCID",
                UsbConstants.USB_CLASS_CSCID, 0, 0)});
        // The serial reader returns the same serial for any package name.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x072F, 0x90CC, 0, 0, 0, "ACS", "ACR38U-CCID", "1.0",
                new UsbConfiguration[] {config}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** A view of the screen on top (screens below keep views with the same ids). */
    @SuppressWarnings("unchecked")
    private <V extends View> V onScreen(int id) {
        // Searches only the top fragment's view: fragments below it keep views with the same ids.
        V v = (V) shown().getView().findViewById(id);
        // The failure message names the id's resource entry and the fragment on top.
        assertNotNull("no view " + app().getResources().getResourceEntryName(id) + " on " + shown(), v);
        return v;
    }

    /** Taps a text on screen: its list row, or its nearest clickable view. */
    private void tapText(String text) {
        // Views come in pre-order from allViews, so the first text view whose trimmed text equals
        // the text exactly is tried first.
        for (View v : allViews()) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
                // Walks from the text view up its ancestors; the loop ends when a parent is not a
                // View, at the window's root.
                for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
                    // A row of a list is clicked through the list, with its position and item id,
                    // as a user's tap on a row is.
                    if (x.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) x.getParent();
                        int pos = list.getPositionForView(x);
                        list.performItemClick(showing(x), pos, list.getItemIdAtPosition(pos));
                        return;
                    }
                    // Otherwise the nearest ancestor with a click listener takes the tap; if none
                    // has one, the search moves on to later views.
                    if (x.hasOnClickListeners()) {
                        showing(x).performClick();
                        return;
                    }
                }
            }
        }
        // The failure lists every visible text on screen.
        throw new AssertionError("no text " + text + " in " + texts());
    }

    /**
     * Collects the current activity's visible views in pre-order.
     */
    private List<View> allViews() {
        List<View> all = new ArrayList<>();
        views(current.getWindow().getDecorView(), all);
        return all;
    }

    /** Hands a data message to the app's FCM service, as the push service does. */
    private void push(String type, String typeId, String title, String profileIds) throws Exception {
        // A fresh FCM service for each message, fed the message directly.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The body is the title plus " (details)", and the notification id is always "7";
        // profileIds is a JSON array string.
        service.onMessageReceived(new RemoteMessage.Builder("push").addData("typeid", typeId).addData("type", type)
                .addData("title", title).addData("body", title + " (details)").addData("notificationId", "7")
                .addData("profileids", profileIds).build());
        settle();
    }

    /** Hands an intent to the app's GCM service, as the GCM library's receiver does. */
    private void gcm(Intent intent) throws Exception {
        // handleIntent runs the intent service's work on the test thread, as its own worker thread
        // would.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        settle();
    }

    /**
     * Returns the first posted notification with that exact title, and fails listing every title
     * seen (a missing title reads "null").
     */
    private Notification notification(String title) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> seen = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (t != null && title.equals(t.toString())) {
                return n;
            }
            seen.add(String.valueOf(t));
        }
        throw new AssertionError("no notification " + title + " in " + seen);
    }

    /**
     * The first row of the server's devices table with this token, or null if none has it.
     */
    private Rec device(String token) {
        for (Rec d : server.table("devices")) {
            if (token.equals(d.s("deviceToken"))) {
                return d;
            }
        }
        return null;
    }

    /**
     * Keeps the last match, so the newest request with this action wins; fails if there is none.
     */
    private Rec lastRequest(String action) {
        Rec found = null;
        for (Rec r : server.requests()) {
            if (r.s("sAction").equals(action)) {
                found = r;
            }
        }
        assertNotNull("no request " + action, found);
        return found;
    }

    /**
     * The first WebView in the latest dialog, searched in pre-order among visible views; null if
     * no dialog is showing.
     */
    private android.webkit.WebView adView() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        List<View> all = new ArrayList<>();
        views(d.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof android.webkit.WebView) {
                return (android.webkit.WebView) v;
            }
        }
        return null;
    }

    /**
     * Ten rounds of a waitUntil on a condition that is already true, each followed by a 30 ms
     * sleep, so threads off the test thread get about 300 ms of real time.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            waitUntil("", () -> true);
            Thread.sleep(30);
        }
    }

    /**
     * Fragments are scanned from the last added to the first, so the one on top wins; it must be
     * visible and sit in frame_container, else null.
     */
    private Fragment shown() {
        List<Fragment> all = ((AppCompatActivity) current).getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isVisible() && all.get(i).getId() == R.id.frame_container) {
                return all.get(i);
            }
        }
        return null;
    }

    private List<String> texts() {
        return texts(current.getWindow().getDecorView());
    }

    /**
     * An empty list when there is no dialog or it has been dismissed.
     */
    private static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
    }

    /**
     * Pre-order walk that skips invisible or gone views together with all their children.
     */
    private static void views(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
