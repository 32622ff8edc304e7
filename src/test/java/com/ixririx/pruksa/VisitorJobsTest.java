/*
 * Runs the visitor member's and the walk-in guest's flows end to end under Robolectric, driving
 * real screens through helpers inherited from AppTest and then asserting on the fake server's
 * tables and on the requests it received. The private helpers each reach one starting point:
 * search signs in and runs a neighbourhood search, openVisit opens one visit's details, guestHome
 * enters as a guest, and tab switches the bottom bar. shown, dialogTexts and replyDialogShown read
 * what is on screen, and last and lastRequest read the server's newest row or request. Every test
 * first signs in or launches, then navigates, waiting on screen or server state before each
 * assertion.
 */
package com.ixririx.pruksa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BLE_lift.BLELiftUtils;
import com.ixririx.pruksa.BottomMenu.IAmVisitorHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.Tab_PageViewer.TabMyVisitsInfoFragment;
import com.ixririx.pruksa.activity.LoginActivity;
import com.ixririx.pruksa.fragment.IAmVisitor.AdvanceSearchMyVisitForVisitorFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.IAmVisitorHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.MyVisitDetailForVisitorFragment;
import com.ixririx.pruksa.fragment.IAmVisitor.NotificationForVisitorFragment;
import com.ixririx.pruksa.fragment.NotificationFragment;
import com.ixririx.pruksa.fragment.Visitor.VisitorMemberHomeBottomMenuFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.activity.ShowQRActivity;
import com.ixririx.pruksa.fragment.LiftAccessListingFragment;
import com.ixririx.pruksa.fragment.MyAccount.MyVisitDetail2;
import com.ixririx.pruksa.fragment.Neighbourhood.NeighbourhoodNotReadyResponseFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFilterFragment;
import com.ixririx.pruksa.fragment.Neighbourhood.SearchNeighbourhoodFragmentNew;
import com.ixririx.pruksa.fragment.PreRegistration1FragmentNew;
import com.ixririx.pruksa.fragment.PreRegistration2FragmentNew;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.Rec;

/** Visitor members' and walk-in guests' jobs, run from the launcher. */
public class VisitorJobsTest extends AppTest {

    /** 109: the member finds Green Park, picks block, unit and host, and pre-registers a weekly visit on two days at their own times. */
    @Test
    public void memberPreRegistersAVisit() throws Exception {
        search("Green");
        // The click goes through the list's shadow, so the list's item-click listener runs as it
        // would for a user; row 0 is the first result of the "Green" search.
        shadowOf(showing((ListView) current.findViewById(R.id.lv_neighbourhood))).performItemClick(0);
        waitUntil("host choice", () -> shown() instanceof PreRegistration1FragmentNew);
        // Each choice waits until its row exists, so the unit and host spinners can fill only
        // after the block before them is chosen.
        choose(R.id.spin_block_street, "Block A");
        choose(R.id.spin_unit_no, "A-01-01");
        choose(R.id.spin_resident_name, "Rina Resident");
        tap(R.id.btn_next);
        waitUntil("visit form", () -> shown() instanceof PreRegistration2FragmentNew);
        choose(R.id.spin_visit_type, app().getString(R.string.txt_recurring));
        // The end date is typed 14 days after today in day-month-year form with an English month
        // abbreviation, built from today so the test does not go stale.
        type(R.id.edt_end_date, java.time.LocalDate.now().plusDays(14).format(java.time.format.DateTimeFormatter.ofPattern("dd-MMM-yyyy", java.util.Locale.ENGLISH)));
        tap(R.id.cb_monday);
        type(R.id.edt_monday_time, "07:45 PM");
        tap(R.id.cb_thursday);
        type(R.id.edt_thursday_time, "08:15 AM");
        tap(R.id.btn_submit);
        // Success is read from the dialog's texts, so the request has been answered before the
        // server's rows are checked.
        waitUntil("success", () -> dialogTexts().contains(app().getString(R.string.txt_pre_registration_success)));
        Rec visit = last("visitors");
        assertEquals("Victor Visitor", visit.s("name"));
        assertEquals(8, visit.i("visitorUserId"));
        assertEquals(1, visit.i("residentId"));
        // The request joins the checked days as DAY,time pairs with "//" between them, Monday
        // first.
        assertEquals("MON,07:45 PM//THU,08:15 AM", lastRequest("addPreRegVisitor").s("arrRecurrings"));
        // The stored days use 24-hour times: 07:45 PM becomes 19:45 and 08:15 AM stays 08:15,
        // while unchecked Sunday is "N" with an empty time.
        Rec days = (Rec) visit.get("recurring");
        assertEquals(List.of("Y", "19:45", "Y", "08:15", "N", ""), List.of(days.s("Monday"), days.s("MondayTime"), days.s("Thursday"),
                days.s("ThursdayTime"), days.s("Sunday"), days.s("SundayTime")));
    }

    /** 109: the member narrows the search with the filter; Select brings back the search screen. */
    @Test
    public void memberFiltersTheNeighbourhoodSearch() throws Exception {
        search("Green");
        showing(shown().getView().findViewById(R.id.toolbar_icon)).performClick();
        waitUntil("filter", () -> shown() instanceof SearchNeighbourhoodFilterFragment);
        // Position 2 is the third neighbourhood type; settle gives the selection listener time to
        // run before Select is tapped.
        showing((Spinner) current.findViewById(R.id.spin_neighbourhood_type)).setSelection(2);
        settle();
        showing(shown().getView().findViewById(R.id.btn_select)).performClick();
        waitUntil("the search again", () -> shown() instanceof SearchNeighbourhoodFragmentNew);
    }

    /** 109: the search screen's back arrow takes the member back home, as the phone's back does. */
    @Test
    public void memberLeavesTheSearchByItsBackArrow() throws Exception {
        // The search helper is not used here, since no query is typed before leaving.
        signIn("visitor@mail.test");
        follow(VisitorMemberHomeActivityBM.class);
        settle();
        tap(R.id.btn_pre_registration);
        waitUntil("search", () -> shown() instanceof SearchNeighbourhoodFragmentNew);
        showing(shown().getView().findViewById(R.id.ib_navigate_back)).performClick();
        waitUntil("home", () -> shown() instanceof VisitorMemberHomeBottomMenuFragment);
    }

    /** 110: a neighbourhood not found is added with the searched name. */
    @Test
    public void memberAddsAMissingNeighbourhood() throws Exception {
        search("Riverside");
        tap(R.id.btn_add_neighbourhood);
        type(R.id.edt_address, "7 River Road");
        type(R.id.edt_city, "Bang Rak");
        type(R.id.edt_state, "Bangkok");
        // Position 1 is the second neighbourhood type in the spinner.
        showing((Spinner) current.findViewById(R.id.spin_neighbourhood_type)).setSelection(1);
        tap(R.id.btn_create);
        // Both conditions are needed: the action shows the request reached the server, and the
        // reply dialog, never the progress dialog, shows the app has handled the answer.
        waitUntil("added", () -> server.actions().contains("addNeighbourhood") && replyDialogShown());
        Rec added = last("companies");
        assertEquals("Riverside", added.s("CompanyName"));
        assertEquals("7 River Road", added.s("CompanyAddress"));
        // A newly added neighbourhood is stored with status "N"; compare Palm Grove, which turns
        // to "P" once an admin signs up.
        assertEquals("N", added.s("CompanyStatus"));
    }

    /** 131: with location allowed, the search lists the neighbourhoods of the state the device is in. */
    @Test
    public void memberSeesNeighbourhoodsNearby() throws Exception {
        android.location.Address bangkok = new android.location.Address(java.util.Locale.ENGLISH);
        bangkok.setLatitude(13.7563);
        bangkok.setLongitude(100.5018);
        bangkok.setAdminArea("Bangkok");
        // The Bangkok address is handed to DeviceGeocoder.knows before the search opens, so the
        // admin area "Bangkok" can reach the request as sState.
        DeviceGeocoder.knows(bangkok);
        android.widget.ExpandableListView list = searchFromBangkok();
        waitUntil("nearby listed", () -> list.getExpandableListAdapter() != null);
        assertEquals("Bangkok", lastRequest("getNearbyNeighbourhoods").s("sState"));
        assertEquals(View.VISIBLE, list.getVisibility());
        android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
        // The nearby group is taken as the last group, so any group listed before it does not
        // affect the check; with two groups, g is 1.
        int g = a.getGroupCount() - 1;
        // A null convertView makes the adapter build a fresh group view, whose texts are then
        // read.
        assertEquals(List.of(app().getString(R.string.txt_neighbourhoods_nearby)), texts(a.getGroupView(g, true, null, list)));
        List<String> nearby = new ArrayList<>();
        for (int c = 0; c < a.getChildrenCount(g); c++) {
            nearby.addAll(texts(a.getChildView(g, c, false, null, list)));
        }
        // The list equality also checks the order in which the neighbourhoods are shown.
        assertEquals(List.of("Green Park Residences", "Lakeside Villas", "Hilltop Court"), nearby);
    }

    /** 131: where the device's place has no known address, the search still lists the member's recent visits. */
    @Test
    public void memberSeesRecentVisitsWhereNoPlaceIsNamed() throws Exception {
        // knows is called with no address, so the device's place has no named state.
        DeviceGeocoder.knows();
        android.widget.ExpandableListView list = searchFromBangkok();
        waitUntil("recent visits listed", () -> list.getExpandableListAdapter() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
        // Exactly one group, the recent visits, with two children; no nearby group is added.
        assertEquals(1, a.getGroupCount());
        assertEquals(List.of(app().getString(R.string.txt_recent_visits)), texts(a.getGroupView(0, true, null, list)));
        assertEquals(2, a.getChildrenCount(0));
    }

    /** With location allowed and the device in Bangkok, the member opens Pre-registration; returns its list of visits. */
    private android.widget.ExpandableListView searchFromBangkok() throws Exception {
        // Both location permissions are granted before sign-in, so they are already held when the
        // search screen opens.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        // The device's last known position is set near, but not equal to, the geocoded address's
        // coordinates.
        here.setLatitude(13.7440);
        here.setLongitude(100.5330);
        // The network provider is enabled and given that position, so a last-known-location query
        // on it returns the Bangkok point.
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, here);
        signIn("visitor@mail.test");
        follow(VisitorMemberHomeActivityBM.class);
        settle();
        tap(R.id.btn_pre_registration);
        waitUntil("search", () -> shown() instanceof SearchNeighbourhoodFragmentNew);
        // The returned list may still have no adapter; callers wait for one before reading it.
        return current.findViewById(R.id.lv_visits);
    }

    /** 111: the member invites a neighbourhood's management by e-mail. */
    @Test
    public void memberInvitesAManagement() throws Exception {
        // "Riverside" has no match, so the no-result screen with its invite button is showing.
        search("Riverside");
        tap(R.id.btn_invite);
        type(R.id.edt_name, "Victor Visitor");
        type(R.id.edt_neighbourhood_name, "Riverside");
        type(R.id.edt_management_email, "office@riverside.test");
        tap(R.id.btn_send);
        // As with adding, waiting for both the action and a reply dialog means the invite row
        // exists and the app has answered.
        waitUntil("sent", () -> server.actions().contains("sendInviteNeighbourhood") && replyDialogShown());
        Rec invite = last("neighbourhoodInvites");
        assertEquals("Riverside", invite.s("neighbourhood"));
        assertEquals("office@riverside.test", invite.s("email"));
    }

    /** 112: Palm Grove has no management yet; the member signs up as its master admin. */
    @Test
    public void memberSignsUpAsMasterAdminOfAnAddedNeighbourhood() throws Exception {
        search("Palm");
        // Row 0 of the "Palm" search is opened; with no management it leads to the not-ready
        // screen.
        shadowOf(showing((ListView) current.findViewById(R.id.lv_neighbourhood))).performItemClick(0);
        waitUntil("not ready", () -> shown() instanceof NeighbourhoodNotReadyResponseFragment);
        tap(R.id.btn_active);
        type(R.id.edt_login_email, "admin@palmgrove.test");
        type(R.id.edt_confirm_email, "admin@palmgrove.test");
        type(R.id.edt_password, "Palm1234");
        type(R.id.edt_confirm_password, "Palm1234");
        tap(R.id.btn_submit);
        waitUntil("signed up", () -> server.actions().contains("signupAddedNeighbourhood"));
        // Either the success layout on the screen or a reply dialog counts as the end of the
        // sign-up.
        waitUntil("success", () -> current.findViewById(R.id.rl_signup_success).isShown() || replyDialogShown());
        // The fourth companies row, index 3, moves to status "P" after the sign-up.
        assertEquals("P", server.table("companies").get(3).get("CompanyStatus"));
        Rec admin = last("profiles");
        assertEquals("OWNER", admin.s("role"));
        // The new profile is tied to companyId 4 with the OWNER role.
        assertEquals(4, admin.i("companyId"));
    }

    /** 113: Hilltop Court has management but is not ready; the member buzzes them. */
    @Test
    public void memberBuzzesTheManagementOfANeighbourhoodNotReady() throws Exception {
        search("Hilltop");
        shadowOf(showing((ListView) current.findViewById(R.id.lv_neighbourhood))).performItemClick(0);
        waitUntil("not ready", () -> shown() instanceof NeighbourhoodNotReadyResponseFragment);
        // The buzz panel is visible here because Hilltop Court has management.
        assertTrue(current.findViewById(R.id.rl_buzz).isShown());
        tap(R.id.btn_buzz);
        waitUntil("buzzed", () -> server.actions().contains("sendBuzzToManagement") && replyDialogShown());
        // The buzz row records Hilltop Court's companyId 3, and a notification of the
        // neighbourhood-buzz type is added.
        assertEquals(3, last("buzzes").i("companyId"));
        assertEquals("NEIGHBOURHOOD_BUZZ", last("notifications").s("type"));
    }

    /** 114: My visit lists the member's upcoming visits; an approved one shows its QR pass. */
    @Test
    public void memberSeesAVisitAndItsQrPass() throws Exception {
        // Visit 5 is an accepted visit, so its details show the host and the QR pass button.
        openVisit("5");
        waitUntil("details", () -> "Omar Owner".equals(text(R.id.tv_visitor_name)));
        assertEquals("Green Park Residences", text(R.id.tv_neighbourhood_name));
        assertEquals(app().getString(R.string.txt_status_accept), text(R.id.tv_status));
        tap(R.id.ib_view_footage);
        // ib_view_footage shows a dialog; its btn_Ic button is what starts the QR screen.
        dialogTap(R.id.btn_Ic);
        ShowQRActivity qr = follow(ShowQRActivity.class);
        // The preview's drawable is cast to BitmapDrawable to reach the bitmap that decode reads.
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable)
                ((ImageView) qr.findViewById(R.id.iv_preview_image)).getDrawable()).getBitmap();
        // The assertion reads the text back out of the QR image, not a field of the activity.
        assertEquals("QRVICT0005", decode(bitmap));
    }

    /** 115: the member accepts a host's pending invitation. */
    @Test
    public void memberAcceptsAnInvitation() throws Exception {
        // Visit 4 is a pending invitation from a host, so the accept button is offered.
        openVisit("4");
        waitUntil("accept offered", () -> current.findViewById(R.id.btn_host_approve).isShown());
        tap(R.id.btn_host_approve);
        // Accepting asks for confirmation in a dialog whose positive button sends the request.
        dialogTap(R.id.btn_positive);
        waitUntil("accepted", () -> dialogTexts().contains(app().getString(R.string.txt_visitation_accepted)));
        // The fourth visitors row, index 3, moves to status "A", and an acceptance notification is
        // recorded.
        assertEquals("A", server.table("visitors").get(3).s("status"));
        assertEquals("INVITE_VISITOR_ACCEPT", last("notifications").s("type"));
    }

    /** 116: the member cancels the visit he pre-registered, giving a reason. */
    @Test
    public void memberCancelsHisPreRegistration() throws Exception {
        // Visit 2 is the member's own pre-registration, so the cancel option is offered.
        openVisit("2");
        waitUntil("cancel offered", () -> current.findViewById(R.id.linear_cancel_invitation).isShown());
        tap(R.id.linear_cancel_invitation);
        ((android.widget.EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_txt_dialog)).setText("Car broke down");
        // The reason is set straight into the dialog's edit field, then the dialog's confirm
        // button, btn_check_in1, sends the cancellation.
        dialogTap(R.id.btn_check_in1);
        // The second visitors row, index 1, is visit 2; its status becomes "C".
        waitUntil("cancelled", () -> "C".equals(server.table("visitors").get(1).s("status")));
        // and the app has its reply, so none of this visit's work is left running
        waitUntil("the reply", VisitorJobsTest::replyDialogShown);
        assertEquals("Car broke down", server.table("visitors").get(1).s("reason"));
        // the screen shows the reason just given
        assertEquals("Car broke down", text(R.id.tv_reject_reason));
    }

    /** 117: on an approved visit the member opens the host block's lift access. */
    @Test
    public void memberOpensTheHostsLiftAccess() throws Exception {
        openVisit("5");
        tap(R.id.iv_lift_access);
        // The levels come from the server, so the wait needs both the lift fragment and a level
        // label on screen.
        waitUntil("lift levels", () -> shown() instanceof LiftAccessListingFragment && texts().contains("G"));
        assertTrue(texts().contains("1"));
        // The visit id travels in the request as the string "5".
        assertEquals("5", lastRequest("getBleLiftAcessVisitor").s("iVisitorId"));
    }

    /**
     * 130: a lift level tapped during the visit is called over GATT: BLELiftService connects to the
     * level's lift board found nearby and writes the board channel's command.
     */
    @Test
    public void memberCallsALiftLevelOverGatt() throws Exception {
        // Bluetooth is enabled and the board is made visible to LE scans as a result at -50 dBm,
        // so a scan started by the app can find it.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice board = adapter.getRemoteDevice("AA:BB:CC:00:20:01");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(board, null, -50, 0));
        // A real BLELiftService is built, and its binder is registered so binding to that
        // component from the app returns this instance.
        BLELiftService lift = Robolectric.buildService(BLELiftService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BLELiftService.class), lift.onBind(new Intent()));
        openVisit("5");
        tap(R.id.iv_lift_access);
        waitUntil("lift levels", () -> shown() instanceof LiftAccessListingFragment && texts().contains("1"));
        // The label itself has no click handler; its parent row is tapped, as a user's touch would
        // land on it.
        showing((View) textView("1").getParent()).performClick();
        // A GATT object on the board means the service has called connect on the device found by
        // the scan.
        waitUntil("GATT connection", () -> !shadowOf(board).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(board).getBluetoothGatts().get(0);
        // A primary service with one writable characteristic is offered for discovery, so the
        // service finds a characteristic to write to once connected.
        BluetoothGattService controller = new BluetoothGattService(UUID.fromString("ad11cf40-063f-11e5-be3e-0002a5d5c51b"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        controller.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c503"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(controller);
        // Reporting the connection drives the service's GATT callback, which leads to discovery
        // and the write.
        shadowOf(gatt).notifyConnection("AA:BB:CC:00:20:01");
        waitUntil("command written", () -> shadowOf(gatt).getLatestWrittenBytes() != null);
        // The expected bytes come from BLELiftUtils itself, so the test checks which command is
        // written rather than the command format.
        assertArrayEquals(BLELiftUtils.buildCodeCommand("2"), shadowOf(gatt).getLatestWrittenBytes());
    }

    /**
     * Returns the last match in depth-first order of the visible tree and fails the test when no
     * visible TextView has exactly this text.
     */
    private TextView textView(String text) {
        List<TextView> found = new ArrayList<>();
        findText(current.getWindow().getDecorView(), text, found);
        assertTrue("no text " + text, found.size() > 0);
        return found.get(found.size() - 1);
    }

    private static void findText(View v, String text, List<TextView> out) {
        // The visibility check comes before recursing, so anything under a gone or invisible
        // parent is never searched.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Matching is on the whole text, exact and case-sensitive; a label holding "1" as part of
        // a longer text does not count.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                findText(((ViewGroup) v).getChildAt(i), text, out);
            }
        }
    }

    /** Signs in as the member, opens the My visit tab and taps the upcoming visit with that id. */
    private void openVisit(String visitId) throws Exception {
        signIn("visitor@mail.test");
        follow(VisitorMemberHomeActivityBM.class);
        settle();
        // Tab 1 is the My visit tab of the member's bottom bar.
        tab(1);
        waitUntil("my visits", () -> server.actions().contains("getMyVisits2"));
        // The first child fragment of the tab pager is taken as the upcoming list.
        Fragment upcoming = shown().getChildFragmentManager().getFragments().get(0);
        ListView list = upcoming.getView().findViewById(R.id.listView);
        // The click is made inside the wait's condition: rows arrive from the server, and once the
        // matching row is found it is clicked once and the wait ends.
        waitUntil("visit " + visitId + " listed", () -> {
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are maps whose "visitorId" is compared to the id as a String, so only a
                // string value matches.
                if (visitId.equals(((java.util.Map<?, ?>) list.getItemAtPosition(i)).get("visitorId"))) {
                    shadowOf(showing(list)).performItemClick(i);
                    return true;
                }
            }
            return false;
        });
        waitUntil("visit details", () -> shown() instanceof MyVisitDetail2);
        // the details come from the server: wait until they are shown (the host's name or "-")
        waitUntil("visit " + visitId + " loaded", () -> ((TextView) shown().getView().findViewById(R.id.tv_visitor_name)).getText().length() > 0);
        // The extra settle lets the work started by the loaded details finish before the test taps
        // anything.
        settle();
    }

    /**
     * Reads the ARGB pixels, ZXing's RGBLuminanceSource turns them into luminance and
     * HybridBinarizer into black and white, and QRCodeReader decodes them; it throws when no QR
     * code is found.
     */
    private static String decode(android.graphics.Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        com.google.zxing.BinaryBitmap image = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(w, h, pixels)));
        return new com.google.zxing.qrcode.QRCodeReader().decode(image).getText();
    }

    private void dialogTap(int id) {
        // Only the latest dialog is checked, and only while it is showing and holds the view; the
        // resource entry name makes the wait's message readable.
        waitUntil("a dialog with " + app().getResources().getResourceEntryName(id), () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d.findViewById(id);
        assertNotNull("no view " + app().getResources().getResourceEntryName(id) + " in the dialog", v);
        showing(v).performClick();
        // Idling the main looper runs the work the click posted before the caller's next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when the current activity has no such view; the view must be a TextView.
     */
    private String text(int id) {
        View v = current.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** 118: the guest's My visit tab lists the visits made from this device; a search finds them. */
    @Test
    public void guestSeesAndSearchesHisVisits() throws Exception {
        // The guest's device id is set in guestHome, so the server lists only the visits tied to
        // that device.
        guestHome();
        tab(1);
        waitUntil("guest visits", () -> server.actions().contains("getMyVisitsForVisitor"));
        ListView list = shown().getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView);
        // Exactly one visit belongs to this device.
        waitUntil("Greta's visit listed", () -> list.getCount() == 1);
        assertTrue(texts(row(list, 0)).contains("Max Multi"));
        // the visit opens, and back on the list it opens again
        for (int i = 0; i < 2; i++) {
            shadowOf(showing(list)).performItemClick(0);
            waitUntil("visit details", () -> shown() instanceof MyVisitDetailForVisitorFragment && "Max Multi".equals(text(R.id.tv_visitor_name)));
            current.onBackPressed();
            waitUntil("the list again", list::isShown);
        }
        tap(R.id.toolbar_icon);
        waitUntil("search", () -> shown() instanceof AdvanceSearchMyVisitForVisitorFragment);
        type(R.id.edt_input_search, "Multi");
        // The search fields take dates with spaces, "dd MMM yyyy", unlike the dashed form of the
        // pre-registration end date.
        java.time.format.DateTimeFormatter day = java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy", java.util.Locale.ENGLISH);
        type(R.id.edt_first_date, java.time.LocalDate.now().format(day));
        type(R.id.edt_last_date, java.time.LocalDate.now().plusDays(7).format(day));
        tap(R.id.btn_search);
        waitUntil("found", () -> server.actions().contains("searchMyVisitsForVisitor"));
        ListView found = current.findViewById(R.id.listview);
        waitUntil("one visit found", () -> found.getCount() == 1);
        assertTrue(texts(row(found, 0)).contains("Max Multi"));
        // The device id sent is the ANDROID_ID set by guestHome.
        assertEquals("guestdevice0001", lastRequest("searchMyVisitsForVisitor").s("sDeviceId"));
    }

    /** 118: with both dates picked, the end-date picker still takes any day from the start date on. */
    @Test
    public void guestPicksAnEarlierEndDate() throws Exception {
        guestHome();
        tab(1);
        tap(R.id.toolbar_icon);
        waitUntil("search", () -> shown() instanceof AdvanceSearchMyVisitForVisitorFragment);
        java.time.LocalDate start = java.time.LocalDate.now();
        // The start date is picked before the end date, so the end picker's limit is set from it.
        pickDate(R.id.edt_first_date, start);
        pickDate(R.id.edt_last_date, start.plusDays(7));
        // The end-date picker is opened a second time, after both dates are set, to read its
        // limit.
        tap(R.id.edt_last_date);
        // The minimum is epoch milliseconds; it is turned into a date in the system zone to
        // compare with the start date.
        long min = ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate();
        assertEquals(start, java.time.Instant.ofEpochMilli(min).atZone(java.time.ZoneId.systemDefault()).toLocalDate());
    }

    private void pickDate(int field, java.time.LocalDate date) {
        tap(field);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so a LocalDate month of 3 is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // The positive button sets the field; idling the looper runs the listener before the next
        // step.
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** 119: the guest opens a notification (marked read, the visit shown), then deletes it. */
    @Test
    public void guestReadsAndClearsANotification() throws Exception {
        guestHome();
        // Tab 2 is the guest's notifications tab.
        tab(2);
        waitUntil("notification", () -> texts().contains("Visit accepted"));
        ListView list = current.findViewById(R.id.lvNotification);
        // The row's sl_reveal view is clicked, not the list item, because that view carries the
        // handler that opens the visit.
        showing(row(list, 0).findViewById(R.id.sl_reveal)).performClick();
        waitUntil("visit details", () -> shown() instanceof MyVisitDetailForVisitorFragment && "Max Multi".equals(text(R.id.tv_visitor_name)));
        // The notification is found by its device token, so its read flag is checked on the
        // server's row.
        assertEquals("Y", notification().s("read"));
        current.onBackPressed();
        waitUntil("notifications again", () -> shown() instanceof NotificationForVisitorFragment);
        // The list is looked up again after back, since the fragment shown now has its own list.
        ListView again = current.findViewById(R.id.lvNotification);
        showing(row(again, 0).findViewById(R.id.ivTrash)).performClick();
        // notification returns null once no row has this token, which shows the delete reached the
        // server.
        waitUntil("deleted", () -> notification() == null);
    }

    /** 120: the guest's home card shows the next visit from this device. */
    @Test
    public void guestSeesHisNextVisitOnTheHomeCard() throws Exception {
        guestHome();
        assertTrue(shown() instanceof IAmVisitorHomeBottomMenuFragment);
        tap(R.id.btn_upcoming_visit);
        waitUntil("next visit", () -> dialogTexts().contains("Max Multi"));
        assertTrue(dialogTexts().contains("Lakeside Villas"));
        // The time is matched as part of a longer text, and all the texts are printed if none
        // match.
        assertTrue(dialogTexts().toString(), dialogTexts().stream().anyMatch(t -> t.contains("03:00 PM")));
    }

    /** 121: the member's home card shows his next visit (this device is registered to him), and leads to the My visit tab and to his notifications. */
    @Test
    public void memberHomeLeadsToMyVisitsAndNotifications() throws Exception {
        // ANDROID_ID is set before sign-in, so the device registered with the server is the
        // member's.
        android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "memberdevice0001");
        signIn("visitor@mail.test");
        follow(VisitorMemberHomeActivityBM.class);
        waitUntil("member home", () -> shown() instanceof VisitorMemberHomeBottomMenuFragment);
        // Registration of the device is awaited before the next-visit card is tapped.
        waitUntil("device registered", () -> server.actions().contains("updtPushNotification"));
        tap(R.id.btn_upcoming_visit);
        waitUntil("next visit", () -> dialogTexts().contains("Rina Resident"));
        assertTrue(dialogTexts().contains("Green Park Residences"));
        assertTrue(dialogTexts().toString(), dialogTexts().stream().anyMatch(t -> t.contains("10:00 AM")));
        // The next-visit dialog is closed with its OK button before the home's buttons are tapped.
        showing(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)).performClick();
        tap(R.id.btn_my_visit);
        waitUntil("my visits", () -> shown() instanceof TabMyVisitsInfoFragment && server.actions().contains("getMyVisits2"));
        // The bottom bar's current item is read from the static field on CommonUtilities; 1 is the
        // My visit tab.
        assertEquals(1, CommonUtilities.bottomNavigation.getCurrentItem());
        tab(0);
        waitUntil("member home", () -> shown() instanceof VisitorMemberHomeBottomMenuFragment);
        tap(R.id.btn_notification);
        waitUntil("member notifications", () -> shown() instanceof NotificationFragment && server.actions().contains("getNotifications2"));
    }

    /**
     * Returns the first notifications row whose deviceToken is "local-instance-token", or null
     * when there is none.
     */
    private Rec notification() {
        for (Rec n : server.table("notifications")) {
            if ("local-instance-token".equals(n.s("deviceToken"))) {
                return n;
            }
        }
        return null;
    }

    /** The row a list shows at a position (built by its adapter when the list has not laid it out). */
    private static View row(ListView list, int position) {
        // getChildAt takes an index among laid-out children, so the first visible position is
        // subtracted: position 3 with first visible 2 is child 1.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        // When the row is not laid out, the adapter builds one with no convertView; that view is
        // not attached to the list.
        return child != null ? child : list.getAdapter().getView(position, null, list);
    }

    private void guestHome() throws Exception {
        // This ANDROID_ID is the device id the guest's requests carry as sDeviceId.
        android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "guestdevice0001");
        // The guest path goes through the launcher and the login screen's visitor button, with no
        // sign-in.
        launch();
        follow(LoginActivity.class);
        tap(R.id.btn_i_am_visitor);
        follow(IAmVisitorHomeActivityBM.class);
        settle();
    }

    /** Taps a tab of the home's bottom bar. */
    private void tab(int position) throws Exception {
        // The bottom bar is a static field on CommonUtilities, so it refers to the home's bar; the
        // view at the position is clicked, then settle lets the tab load.
        showing(CommonUtilities.bottomNavigation.getViewAtPosition(position)).performClick();
        settle();
    }

    /** Signs in as the visitor member, opens Pre-registration on the home tab and searches. */
    private void search(String text) throws Exception {
        signIn("visitor@mail.test");
        follow(VisitorMemberHomeActivityBM.class);
        settle();
        tap(R.id.btn_pre_registration);
        waitUntil("search", () -> shown() instanceof SearchNeighbourhoodFragmentNew);
        type(R.id.edt_input_search, text);
        // Only a key-down Enter is dispatched to the search field.
        current.findViewById(R.id.edt_input_search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // First the request must reach the server, then its reply must reach the screen.
        waitUntil("search result", () -> server.actions().contains("searchNeighbourhoods"));
        // the request is in: wait for its reply on screen, a list of neighbourhoods or "no result"
        waitUntil("search result shown", () -> ((ListView) current.findViewById(R.id.lv_neighbourhood)).getAdapter() != null
                || current.findViewById(R.id.rl_no_result).isShown());
        // The settle after the result lets work started by the reply finish before the test goes
        // on.
        settle();
    }

    /** Picks the spinner row with the given label, as a user does from its drop-down. */
    private void choose(int spinnerId, String label) throws Exception {
        // Rows are compared by String.valueOf, so any item type whose text equals the label
        // matches.
        Spinner spinner = current.findViewById(spinnerId);
        // The selection is made inside the wait's condition, because the rows may arrive from the
        // server only after the previous choice.
        waitUntil("row " + label, () -> {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                    showing(spinner).setSelection(i);
                    return true;
                }
            }
            return false;
        });
        // settle gives the selection listener time to run, which can fill the next spinner.
        settle();
    }

    /**
     * Scans every request and keeps the last one with this sAction, so a repeated action returns
     * its newest call; the test fails if none was made.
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
     * Returns the newest row of the table and fails the test if the table is empty.
     */
    private Rec last(String table) {
        List<Rec> rows = server.table(table);
        assertTrue("no rows in " + table, rows.size() > 0);
        return rows.get(rows.size() - 1);
    }

    /**
     * Each of the ten rounds calls waitUntil with an always-true condition and then sleeps 30 ms,
     * giving at least 300 ms of real time in all.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            waitUntil("", () -> true);
            Thread.sleep(30);
        }
    }

    /**
     * Scans from the last fragment back, so the most recently added visible fragment in
     * frame_container wins; null when none is visible, which makes the instanceof checks false.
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

    /** A dialog the app shows with a reply: not the progress dialog it shows while the request runs. */
    private static boolean replyDialogShown() {
        // A dialog counts only when it is showing, is not a ProgressDialog, and holds some text.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog) && !texts(d.getWindow().getDecorView()).isEmpty();
    }

    /**
     * With no showing dialog an empty list is returned, so contains checks are simply false.
     */
    private static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
    }

    /**
     * Reads the texts of the current activity's whole window.
     */
    private List<String> texts() {
        return texts(current.getWindow().getDecorView());
    }
}
