/*
 * Runs the jobs every signed-in user has, each from sign-in on the resident home: announcements,
 * e-documents, contacts, the user guide, offline mode, panic alerts with history and comments,
 * gate and lift access over Bluetooth LE, and cameras. The tests also play every other party:
 * another user's phone through direct calls to the server's web service, the push service by
 * handing server notification rows to the app's own FCM service, and BLE controllers through
 * shadow scan results and GATT links. Screens are driven by tapping views found by their text;
 * each lookup first runs the main looper 50 ms so pending UI work completes.
 */
package com.ixririx.pruksa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.activity.CameraDetailsActivity;
import com.ixririx.pruksa.fcm.MyFirebaseMessagingService;
import com.ixririx.pruksa.fragment.CameraListingFragment;
import com.ixririx.pruksa.fragment.PanicEventDetailsNewFragment;
import com.ixririx.pruksa.fragment.PanicEventLocationFragment;
import com.ixririx.pruksa.fragment.PanicEventViewAllCommentsFragment;
import com.ixririx.pruksa.fragment.UserGuideListingFragment;
import com.ixririx.pruksa.fragment.ViewAnnouncementFragment;
import com.ixririx.pruksa.fragment.WebviewFragment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import server.Rec;

/**
 * Jobs any signed-in user has: announcements, e-documents, the contact
 * directory, help pages, offline mode, panic alerts, emergency history and comments, smart access
 * and lift access over Bluetooth LE, and CCTV cameras. Each runs from the launcher and sign-in.
 */
public class CommonJobsTest extends AppTest {
    /**
     * Rina Resident, who raises the panics in these tests.
     */
    private static final String RESIDENT = "resident@greenpark.test";
    /** Nina, Rina Resident's emergency contact (user 9, profile 9). */
    private static final String NEIGHBOUR = "neighbour@greenpark.test";

    @Test
    public void residentReadsAnnouncement() throws Exception {
        // The announcement icon on the home's toolbar opens the list.
        homeAs(RESIDENT);
        tap(R.id.img_announcement_noti);
        waitUntil("the announcement list", () -> shows("Water supply interruption"));
        tapText("Water supply interruption");
        waitUntil("the announcement", () -> frame() instanceof ViewAnnouncementFragment
                && shows("Water will be off on Saturday from 9 AM to 12 PM for tank cleaning."));
        // Reading marks the announcement read by user 1 on the server, kept in its readBy list.
        assertEquals("[1]", String.valueOf(server.table("announcements").get(0).get("readBy")));
    }

    @Test
    public void residentOpensDocument() throws Exception {
        homeAs(RESIDENT);
        tapText(app().getString(R.string.txt_e_documents));
        waitUntil("the documents", () -> shows("House rules") && shows("Renovation guide"));
        tapText("Renovation guide");
        // A document opens in the app's web page fragment at the file's upload address on the
        // server.
        waitUntil("the document page", () -> frame() instanceof WebviewFragment);
        WebView page = current.findViewById(R.id.webView);
        assertEquals(server.url() + "/uploads/documents/renovation-guide.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void residentCallsContact() throws Exception {
        homeAs(RESIDENT);
        tapText(app().getString(R.string.txt_contacts));
        waitUntil("the contacts", () -> shows("Management office"));
        tapText("Management office");
        // Tapping a contact shows its card as a dialog.
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("Office hours 9 AM - 6 PM", ((TextView) card.findViewById(R.id.tv_dc_description)).getText().toString());
        showing(card.findViewById(R.id.iv_dc_call)).performClick();
        // The first call asks for the phone permissions; the user allows them.
        ShadowActivity.PermissionsRequest ask = shadowOf(current).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, ask.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(ask.requestedPermissions);
        // Two grant results are passed, one for each permission the request is expected to hold.
        current.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The started intent carries the call intent in EXTRA_INTENT, as a chooser intent does.
        Intent call = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+66 2 000 0000", call.getDataString());
    }

    @Test
    public void residentReadsUserGuide() throws Exception {
        homeAs(RESIDENT);
        // The toolbar home icon opens the menu that lists the user guide.
        tap(R.id.toolbar_home_icon);
        tapText(app().getString(R.string.txt_user_guide));
        waitUntil("the guide list", () -> frame() instanceof UserGuideListingFragment);
        // The same text is tapped again, now as the first entry in the guide list.
        tapText(app().getString(R.string.txt_user_guide));
        waitUntil("the guide", () -> frame() instanceof WebviewFragment);
        WebView page = current.findViewById(R.id.webView);
        // Each guide is a fixed external page, opened here with the English language parameter.
        assertEquals("https://www.userguide.example/unit_owneruser_guide?sLang=EN", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void residentGoesOfflineAndBackOnline() throws Exception {
        homeAs(RESIDENT);
        // The home is kept, since going offline finishes the current screen and the test returns
        // to it.
        Activity home = current;
        goOffline();
        assertTrue(current.isFinishing());
        backTo(home);
        // Offline the bottom bar is hidden and only smart access, lift access and the panic button
        // remain.
        assertEquals(View.GONE, home.findViewById(R.id.ll_bnve).getVisibility());
        assertTrue(shows(app().getString(R.string.txt_smart_access)) && shows(app().getString(R.string.txt_lift_access))
                && shows(app().getString(R.string.txt_panic_button)));

        // A connected Wi-Fi network plus the connectivity broadcast let the app offer to go back
        // online.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        tapText("Go online");
        // Going online brings back the bottom bar and the online-mode layout.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_bnve).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_online_mode).getVisibility());
    }

    @Test
    public void neighbourAcknowledgesPanicAlert() throws Exception {
        homeAs(NEIGHBOUR);
        // The panic is raised first, so the server holds a notification for the neighbour (user 9)
        // that push() can send.
        rinaRaisesPanic();
        // Profile 9 is the neighbour's own profile, so the full alert is shown.
        push(9, "9");
        AlertDialog alert = panicAlert();
        assertEquals("Rina Resident", ((TextView) alert.findViewById(R.id.tv_name)).getText().toString());
        Vibrator siren = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // The alert sets off the vibrator together with the siren; acknowledging must stop it.
        assertTrue(shadowOf(siren).isVibrating());
        showing(alert.findViewById(R.id.btn_acknowledge)).performClick();
        assertFalse(shadowOf(siren).isVibrating());
        // The acknowledgement reaches the server, which marks the panic acknowledged by user 9.
        waitUntil("the acknowledgement", () -> server.table("panics").get(0).s("acknowledged").equals("Y"));
        assertEquals(9, server.table("panics").get(0).i("acknowledgedBy"));
        assertFalse(alert.isShowing());
    }

    /** A push for another of the user's profiles is only posted as a notification: no siren, no alert. */
    @Test
    public void panicForAnotherProfileIsOnlyNotified() throws Exception {
        homeAs(NEIGHBOUR);
        rinaRaisesPanic();
        // Profile "2" is not the profile the neighbour uses, so only a notification may follow.
        push(9, "2");
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Without the alert the app never fetches the panic's details.
        assertFalse(server.actions().contains("getPanicEventDetail2"));
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ResidenceHomeActivityBM.class.getName(), open.getComponent().getClassName());
        // Opening that notification leads to the resident home with the from extra
        // NOTIFICATION_PANIC.
        assertEquals("NOTIFICATION_PANIC", open.getStringExtra("from"));
    }

    @Test
    public void residentReviewsPanicHistory() throws Exception {
        // The panic already exists when the resident signs in, so the history shows it.
        rinaRaisesPanic();
        homeAs(RESIDENT);
        tapText(app().getString(R.string.txt_emergency_history));
        waitUntil("the history", () -> shows("A-01-01, Green Park Residences"));
        tapText("A-01-01, Green Park Residences");
        // The event names the person who raised it and the emergency contact, Nina Neighbour.
        waitUntil("the event", () -> frame() instanceof PanicEventDetailsNewFragment && shows("Rina Resident")
                && shows("Nina Neighbour"));
        tap(R.id.tv_location);
        waitUntil("the map", () -> frame() instanceof PanicEventLocationFragment);
        tapMarker(current.findViewById(R.id.mv_location));
        // The marker opens a geo URI built from the panic's coordinates, 13.75 and 100.5.
        assertEquals("geo:13.75,100.5?q=13.75,100.5", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void neighbourCommentsOnPanicFromAlert() throws Exception {
        homeAs(NEIGHBOUR);
        rinaRaisesPanic();
        push(9, "9");
        // View details from the alert leads to the event inside the resident home.
        showing(panicAlert().findViewById(R.id.btn_view_details)).performClick();
        follow(ResidenceHomeActivityBM.class);
        waitUntil("the event", () -> frame() instanceof PanicEventDetailsNewFragment && shows("Rina Resident"));
        tap(R.id.img_add_comment);
        // an empty comment is refused
        tap(R.id.btn_submit);
        // An empty comment is refused on the form with an error on the field, and nothing reaches
        // the server.
        assertNotNull(((EditText) current.findViewById(R.id.edt_comment)).getError());
        assertFalse(server.actions().contains("addPanicComment2"));

        type(R.id.edt_comment, "On my way down");
        // before storage is allowed, a tap asks for it
        tap(R.id.img_add_attachment);
        // Without storage permission the attachment tap only asks for it; the second tap, after
        // the grant, opens the picker.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(current).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.img_add_attachment);
        // A three-byte file on external storage is the picked photo; its name must appear as the
        // attachment.
        File photo = new File(app().getExternalFilesDir(null), "stairwell.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        ShadowActivity.IntentForResult pick = shadowOf(current).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the picker's GET_CONTENT request with the file's URI, as a file picker would.
        shadowOf(current).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitUntil("the attachment", () -> shows("stairwell.jpg"));
        tap(R.id.btn_submit);
        waitUntil("the comments", () -> frame() instanceof PanicEventViewAllCommentsFragment
                && shows("On my way down") && shows("stairwell.jpg"));
        // The comment is stored on the panic row with its author, user 9, and the attachment's
        // name.
        Rec comment = (Rec) ((List<?>) server.table("panics").get(0).get("comments")).get(0);
        assertEquals(9, comment.i("userId"));
        assertEquals("stairwell.jpg", ((Rec) ((List<?>) comment.get("attachment")).get(0)).s("attachmentName"));
    }

    @Test
    public void residentOpensGate() throws Exception {
        // The controller must be in range before the home starts, so the app finds it when the
        // gate is tapped.
        BluetoothDevice gate = nearbyController("AA:BB:CC:00:10:01");
        homeAs(RESIDENT);
        tapText(app().getString(R.string.txt_smart_access));
        waitUntil("the gates", () -> shows("Main Gate"));
        // The lock icon is fetched before the tap so its change can be followed after the write.
        ImageView lock = target("Main Gate").findViewById(R.id.iv_lock);
        tapText("Main Gate");
        BluetoothGatt link = accept(gate);
        // A1, then the open words 60103065 6365011E as the cipher stand-in gives them for this gate's MAC
        assertArrayEquals(new byte[] {(byte) 0xA1, (byte) 0xCA, (byte) 0xAB, (byte) 0xFC, 0x65, (byte) 0xAF, 0x65, 0x11, 0x1F},
                shadowOf(link).getLatestWrittenBytes());
        // Right after the command the gate shows as unlocked; it must turn back to the grey lock
        // on its own.
        assertEquals(R.drawable.icn_unlock_green, imageOf(lock));
        waitUntil("the gate to lock again", () -> imageOf(lock) == R.drawable.icn_lock_grey);
    }

    /** A gate that is not in range: the search gives up and says so; nothing is written. */
    @Test
    public void gateOutOfRangeIsReported() throws Exception {
        // Bluetooth is on but no controller is advertising, so the search can never find the gate.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        homeAs(RESIDENT);
        tapText(app().getString(R.string.txt_smart_access));
        waitUntil("the gates", () -> shows("Main Gate"));
        tapText("Main Gate");
        // Waits for the alert whose message is the not-found text with [gate_name] replaced by the
        // gate's name.
        waitUntil("the search to give up", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shows(ShadowAlertDialog.getLatestAlertDialog(),
                        app().getString(R.string.txt_barrier_gate_not_found).replace("[gate_name]", "Main Gate")));
        // No GATT link was ever opened to the gate's address, so no command could have been
        // written.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:10:01")).getBluetoothGatts().isEmpty());
    }

    /** Offline, a pull to refresh lists the gates again from the phone's copy, each gate once. */
    @Test
    public void residentRefreshesGatesOffline() throws Exception {
        homeAs(RESIDENT);
        Activity home = current;
        goOffline();
        backTo(home);
        tapText(app().getString(R.string.txt_smart_access));
        waitUntil("the gates", () -> shows("Main Gate"));
        // The refresh listener is private in SwipeRefreshLayout; it is read by reflection and
        // called as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(frame().getView().findViewById(R.id.srl_refresh))).onRefresh();
        settle();
        // The refreshed list must hold the single gate once, not the phone's copy added again.
        assertEquals(1, ((RecyclerView) frame().getView().findViewById(R.id.rv_gate_access)).getAdapter().getItemCount());
    }

    @Test
    public void residentCallsLift() throws Exception {
        // The lift board's address; it is set up the same way as a gate controller.
        BluetoothDevice board = nearbyController("AA:BB:CC:00:20:01");
        homeAs(RESIDENT);
        tapText(app().getString(R.string.txt_lift_access));
        waitUntil("the floors", () -> shows("G") && shows("1"));
        // The icon for level 1 is fetched before the tap, like the gate's lock.
        ImageView lift = target("1").findViewById(R.id.iv_lift);
        tapText("1");
        BluetoothGatt link = accept(board);
        // level 1 is channel 2 of the board: A1 06 01, channel 2's code, 01
        assertArrayEquals(new byte[] {(byte) 0xA1, 0x06, 0x01, 0x31, 0x35, 0x38, 0x32, 0x01}, shadowOf(link).getLatestWrittenBytes());
        // The lift icon turns on when the command is written and must turn off again by itself.
        assertEquals(R.drawable.icn_lift_on, imageOf(lift));
        waitUntil("the lift button to reset", () -> imageOf(lift) == R.drawable.icn_lift_off);
    }

    @Test
    public void residentWatchesCamera() throws Exception {
        homeAs(RESIDENT);
        // MORE opens the page that lists live view.
        tapText("MORE");
        tapText(app().getString(R.string.txt_live_view_or_stream));
        waitUntil("the cameras", () -> shows("Main Gate") && shows("Car Park"));
        // show only the car park camera
        tap(R.id.toolbar_icon);
        waitUntil("the camera choice", () -> shows("Main Gate"));
        // Ticking Main Gate in the choice dialog leaves only Car Park among the chosen cameras.
        showing(target("Main Gate").findViewById(R.id.cb_tick)).performClick();
        tap(R.id.btn_start);
        waitUntil("the chosen cameras", () -> frame() instanceof CameraListingFragment && shows("Car Park") && !shows("Main Gate"));
        // The listing's web view must have JavaScript enabled.
        assertTrue("the live view runs the page's scripts", ((WebView) frame().getView().findViewById(R.id.wv_live_view)).getSettings().getJavaScriptEnabled());
        tapText("Car Park");
        follow(CameraDetailsActivity.class);
        assertTrue(shows("Car Park") && shows("Car park B1"));
        WebView stream = current.findViewById(R.id.wv_live_view);
        // The details screen streams camera 2 from the server.
        assertEquals(server.url() + "/camera/2", shadowOf(stream).getLastLoadedUrl());
    }

    // ---- the other side: another user's phone, the push service, BLE controllers ----------------

    /** Rina raises a panic on her own phone (at 13.75, 100.5). */
    private void rinaRaisesPanic() throws Exception {
        // Parameters go in name-value pairs after the action; the coordinates here are the ones
        // the location test later expects.
        otherPhone(RESIDENT, "sendPanicAlert", "sType", "PANIC", "sLatitude", "13.75", "sLongitude", "100.5");
    }

    /** Another user's phone: signs in to the stand-in server as that user and sends one action. */
    private JSONObject otherPhone(String email, String action, String... params) throws Exception {
        // Signs in as the other user with the shared test password and takes the session token
        // from the reply.
        String token = call("sAction", "Login", "sEmail", email, "sPassword", PASSWORD).getString("token");
        // The array is the action and token pairs followed by the caller's pairs, in the order
        // call() expects.
        String[] all = new String[params.length + 4];
        all[0] = "sAction";
        all[1] = action;
        all[2] = "sToken";
        all[3] = token;
        System.arraycopy(params, 0, all, 4, params.length);
        return call(all);
    }

    /**
     * Builds a query from alternating names and values; only values are URL-encoded, and the reply
     * is read as one JSON object.
     */
    private JSONObject call(String... params) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            q.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        try (InputStream in = new URL(server.url() + "/webService/webservice.php" + q).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The push service's part: hands the user's newest notification on the server to the app's own
     * messaging service, as a push message for the given profile.
     */
    private void push(int userId, String profileId) {
        // Keeps the last matching row in table order, which is the user's newest notification.
        Rec n = null;
        for (Rec r : server.table("notifications")) {
            if (r.i("userId") == userId) n = r;
        }
        assertNotNull("no notification for user " + userId, n);
        // the phone can play the app's siren sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.alarm)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The message is built from the row's fields; profileids is a JSON array holding the one
        // given id.
        RemoteMessage message = new RemoteMessage.Builder("push").addData("type", n.s("type")).addData("typeid", n.s("typeid"))
                .addData("title", n.s("title")).addData("body", n.s("content")).addData("notificationId", n.s("id"))
                .addData("profileids", "[\"" + profileId + "\"]").build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        settle();
    }

    private AlertDialog panicAlert() {
        // The latest alert dialog counts only once it has the acknowledge button, which tells the
        // panic alert from other alerts.
        waitUntil("the panic alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_acknowledge) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A BLE lift or gate controller in range, advertising at its address, with Bluetooth on. The
     * app binds its own BLELiftService for the link, as the system would.
     */
    private BluetoothDevice nearbyController(String address) {
        // Bluetooth is enabled and the controller is added as an LE scan result with RSSI -50.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice controller = adapter.getRemoteDevice(address);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(controller, null, -50, 0));
        BLELiftService service = Robolectric.setupService(BLELiftService.class);
        // Makes any bindService for BLELiftService deliver this service's binder, since
        // Robolectric does not bind services itself.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BLELiftService.class), service.onBind(null));
        return controller;
    }

    /** The controller takes the app's connection and offers its command characteristic. */
    private BluetoothGatt accept(BluetoothDevice controller) {
        // Waits until the app opens a GATT link to the controller, then uses the first one.
        waitUntil("the connection", () -> !shadowOf(controller).getBluetoothGatts().isEmpty());
        BluetoothGatt link = shadowOf(controller).getBluetoothGatts().get(0);
        // The service and its writable characteristic use the fixed UUIDs the app looks up.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("ad11cf40-063f-11e5-be3e-0002a5d5c51b"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c503"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(link).addDiscoverableService(service);
        // Reporting the connection lets the app discover the service and write its command; the
        // write is then polled.
        shadowOf(link).notifyConnection(controller.getAddress());
        waitUntil("the command", () -> shadowOf(link).getLatestWrittenBytes() != null);
        return link;
    }

    /** Taps the (only) marker the app put on the map stand-in, as a user taps it. */
    private void tapMarker(View mapView) throws Exception {
        // The map's private fields are read by reflection: the map from the view, then its marker
        // list and click listener.
        showing(mapView);
        Field mapField = MapView.class.getDeclaredField("map");
        mapField.setAccessible(true);
        GoogleMap map = (GoogleMap) mapField.get(mapView);
        Field markers = GoogleMap.class.getDeclaredField("markers");
        Field listener = GoogleMap.class.getDeclaredField("markerClickListener");
        markers.setAccessible(true);
        listener.setAccessible(true);
        // The first marker in the list, which the test expects to be the only one.
        Marker marker = (Marker) ((List<?>) markers.get(map)).get(0);
        ((GoogleMap.OnMarkerClickListener) listener.get(map)).onMarkerClick(marker);
    }

    /** Taps what shows the text, as a user would: the row of a list, or the nearest clickable view. */
    private void tapText(String text) {
        // A one-element array carries the found view out of the lambda, which cannot assign a
        // local variable.
        View[] found = new View[1];
        waitUntil("something to tap showing " + text, () -> (found[0] = target(text)) != null);
        View v = found[0];
        assertNotNull("nothing to tap shows " + text, v);
        // A direct child of a list is clicked through the list with its position and item id, as a
        // user's tap on a row is.
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(showing(v), pos, list.getItemIdAtPosition(pos));
        } else {
            showing(v).performClick();
        }
        // Runs the main looper once more so the tap's effects are in place before the next step.
        settle();
    }

    /** Whether the screen shows the text. */
    private boolean shows(String text) {
        // Settles first, so text that is about to be shown is counted.
        settle();
        return shows(current.getWindow().getDecorView(), text);
    }

    /** The innermost list row or clickable view that shows the text, scrolling lists to it as a user would. */
    private View target(String text) {
        settle();
        View root = current.getWindow().getDecorView();
        // The first search does not scroll; lists are searched only if it finds nothing.
        View v = target(root, text);
        List<RecyclerView> lists = new ArrayList<>();
        collectLists(root, lists);
        for (RecyclerView rv : lists) {
            // Scrolls each list one position at a time and searches again, stopping at the first
            // hit or the end of the adapter.
            for (int i = 0; v == null && rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
                rv.scrollToPosition(i);
                settle();
                v = target(root, text);
            }
        }
        return v;
    }

    private void settle() {
        // Runs every main-looper task that comes due within the next 50 ms of its clock, without
        // sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Collects visible RecyclerViews in pre-order, skipping hidden subtrees.
     */
    private static void collectLists(View v, List<RecyclerView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof RecyclerView) out.add((RecyclerView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectLists(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Children are searched first, so the innermost matching view wins over its ancestors.
     */
    private static View target(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = target(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        // A view qualifies when it has a click listener or is a direct child of a list, and shows
        // the text somewhere in its subtree.
        return (v.hasOnClickListeners() || v.getParent() instanceof AdapterView) && shows(v, text) ? v : null;
    }

    /**
     * True if any visible text view in the subtree shows exactly the text once trimmed.
     */
    private static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Whether the dialog shows the text. */
    private static boolean shows(Dialog dialog, String text) {
        return shows(dialog.getWindow().getDecorView(), text);
    }

    /** The drawable resource an image view shows. */
    private static int imageOf(ImageView image) {
        // The shadow keeps the resource id the current drawable was created from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Signs in as a seeded resident and waits for the resident home screen. */
    private void homeAs(String email) throws Exception {
        signIn(email);
        follow(ResidenceHomeActivityBM.class);
        // The home is ready once the fragment in frame_container has been resumed.
        waitUntil("the home screen", () -> frame() != null && frame().isResumed());
    }

    private Fragment frame() {
        // The fragment now in frame_container, the app's main content area.
        return ((AppCompatActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }
}
