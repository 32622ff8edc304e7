/*
 * End-to-end Robolectric tests of the resident's safety features: the panic button online, offline
 * and in practice mode, emergency contacts and calling the guard house. Each test starts from
 * sign-in and drives the real screens through ResidentSteps helpers, then checks the test server's
 * tables and its list of received actions. The device step fakes camera, sound, permissions and a
 * GPS fix, and must run before panic screens open. Offline behaviour is checked by showing that
 * the server's action count does not move, while the SMS or call goes out as a started chooser
 * intent.
 */
package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.activity.ChooseLoginProfileActivityNew;
import com.ixririx.pruksa.activity.PanicButtonNewActivity;
import com.ixririx.pruksa.activity.PanicButtonOfflineActivity;
import com.ixririx.pruksa.activity.PanicButtonTestActivity;
import com.ixririx.pruksa.fragment.EmergencyAddNeighbourFragment;
import com.ixririx.pruksa.fragment.EmergencyContactCreateNewFragment;
import com.ixririx.pruksa.fragment.EmergencyContactDetailFragment;
import com.ixririx.pruksa.fragment.EmergencyContactEditFragment;
import com.ixririx.pruksa.fragment.EmergencyContactFragment;
import com.ixririx.pruksa.fragment.EmyContactResponseFragment;
import com.ixririx.pruksa.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentGuardHouseInfoFragment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.Rec;

/** Residents' panic button, emergency contacts and assistance jobs, each from the launcher. */
public class ResidentSafetyJobsTest extends ResidentSteps {

    @Test
    public void residentRaisesPanicAndTurnsItOff() throws Exception {
        device();
        home("resident@greenpark.test");
        // The home activity is kept so the test can return to it after the panic screen finishes.
        Activity home = current;
        showing(current.findViewById(R.id.btn_panic)).performLongClick();
        follow(PanicButtonNewActivity.class);
        tap(R.id.img_panic_burglary);
        // The countdown is paused and resumed before the alert is sent, so the alert must still
        // arrive exactly once afterwards.
        holdCountdownAcrossLeaving();
        waitUntil("alert sent", () -> server.table("panics").size() == 1);
        Rec panic = server.table("panics").get(0);
        assertEquals("BURGLARY", panic.s("type"));
        // The stored latitude is the simulated fix set in device, kept as a string.
        assertEquals("13.7564", panic.s("latitude"));
        waitUntil("SOS shown", () -> ((TextView) current.findViewById(R.id.tv_alert_status)).getText().toString()
            .equals(app().getString(R.string.sos_request_sent)));
        // Photos are uploaded after the alert row exists and land in that same row's photos list.
        waitUntil("photos uploaded", () -> !((List<?>) server.table("panics").get(0).get("photos")).isEmpty());
        waitUntil("turn off offered", () -> current.findViewById(R.id.ib_turn_off).isShown());
        leaveAndReturn();
        tap(R.id.ib_turn_off);
        dialogClick(R.id.btn_positive);
        // Turning off updates panicEnd on the existing row instead of adding a row, as the next
        // assertion confirms.
        waitUntil("stopped", () -> !server.table("panics").get(0).s("panicEnd").isEmpty());
        assertEquals(1, server.table("panics").size());
        assertTrue(current.isFinishing());
        // a second alert within the cooldown is refused
        backTo(home);
        showing(current.findViewById(R.id.btn_panic)).performLongClick();
        // A second long press within the cooldown shows the cooldown message in a dialog instead
        // of opening the panic screen.
        assertEquals(app().getString(R.string.txt_panic_button_cooldown_msg), ((TextView) dialogWith(R.id.tv_msg).findViewById(R.id.tv_msg)).getText().toString());
        // getNextStartedActivity returns null here, so no activity at all was started by the
        // refused press.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void residentRaisesPanicWhileOffline() throws Exception {
        device();
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ready SIM with a named operator lets the device appear able to send SMS while it has
        // no data.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setNetworkOperatorName("Green Mobile");
        shadowOf(phone).setNetworkOperator("52001");
        home("resident@greenpark.test");
        Activity home = current;
        goOffline();
        backTo(home);
        // The offline panic button is on the home fragment and shows only once the app sees no
        // connection.
        waitUntil("offline panic offered", () -> top() instanceof ResidenceHomeBottomMenuFragment && view(R.id.ll_panic_button_offline).isShown());
        showing(view(R.id.ll_panic_button_offline)).performLongClick();
        follow(PanicButtonOfflineActivity.class);
        // The server's action count is recorded so the test can show that the offline alert
        // reaches the server with nothing.
        int before = server.actions().size();
        tap(R.id.img_panic_fire);
        holdCountdownAcrossLeaving();
        // The SMS goes out through a chooser; the real SENDTO intent is the chooser's
        // EXTRA_INTENT.
        Intent sms = waitStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+66 81 000 0009", Uri.decode(sms.getDataString()));
        // The body names the resident's emergency contact and the resident, followed by the alert
        // type.
        assertTrue(sms.getStringExtra("sms_body").startsWith("Dear Nina Neighbour, Rina Resident needs help: FIRE"));
        assertEquals(before, server.actions().size());
    }

    /** The turn-off dialog holds the countdown while the user leaves the app and comes back; "No" goes on. */
    private void holdCountdownAcrossLeaving() {
        tap(R.id.btn_help_cancel);
        leaveAndReturn();
        // Six seconds of main-looper time pass while the dialog is open; the status stays empty,
        // so the countdown did not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // An empty status means no alert state has been reached yet.
        assertEquals("", ((TextView) current.findViewById(R.id.tv_alert_status)).getText().toString());
        dialogClick(R.id.btn_negative);
    }

    @Test
    public void residentPractisesWithPanicButton() throws Exception {
        device();
        home("resident@greenpark.test");
        more("Testing mode");
        follow(PanicButtonTestActivity.class);
        int before = server.actions().size();
        // Tapping the timer background starts the practice before a type is chosen; tapping it
        // again after success closes the screen.
        tap(R.id.v_timer_bg);
        tap(R.id.img_panic_general);
        waitUntil("practice done", () -> ((TextView) current.findViewById(R.id.tv_sos_first)).getText().toString()
            .equals(app().getString(R.string.successful)));
        tap(R.id.v_timer_bg);
        assertTrue(current.isFinishing());
        // Practice mode sends no request and stores no panic.
        assertEquals(before, server.actions().size());
        assertTrue(server.table("panics").isEmpty());
    }

    /** On a phone with no back camera the practice cannot take its photos: it says so and closes, instead of hanging on "taking picture". */
    @Test
    public void residentPractisesOnPhoneWithoutCamera() throws Exception {
        device();
        // Removes the back camera device() just added, so the practice finds no camera.
        ShadowCamera.clearCameraInfo();
        home("resident@greenpark.test");
        more("Testing mode");
        follow(PanicButtonTestActivity.class);
        tap(R.id.v_timer_bg);
        waitUntil("practice closed", () -> current.isFinishing());
        assertEquals(app().getString(R.string.txt_cant_connect_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void residentAddsUnitMemberAsEmergencyContact() throws Exception {
        home("resident@greenpark.test");
        more("Emergency contacts");
        waitFor(EmergencyContactFragment.class);
        waitText("Nina Neighbour");
        // each group of contacts reads under its title
        waitText(app().getString(R.string.txt_my_emergency_contact));
        tap(R.id.toolbar_icon);
        dialogClick(R.id.btn_add_from_my_unit);
        waitFor(EmergencyContactEditFragment.class);
        waitText("Omar Owner");
        tapText("Omar Owner");
        click(R.id.btn_ece_save);
        waitFor(EmergencyContactFragment.class);
        waitText("Omar Owner");
        // Row 1 is the link just added, after the existing contact at row 0; contact id 2 is the
        // unit member picked.
        Rec link = server.table("emergencyContacts").get(1);
        assertEquals(2, link.i("contactId"));
        assertEquals("Y", link.s("selected"));

        // a contact created new is no user of the app: its details show no unit
        createContact("Uma Uncle", "812345678");
        tapText("Uma Uncle");
        waitFor(EmergencyContactDetailFragment.class);
        assertEquals("Uma Uncle", text(R.id.tv_name));
        // A contact created here is not an app user, so its details hide the unit number.
        assertEquals(View.GONE, view(R.id.tv_unit_no).getVisibility());
    }

    @Test
    public void residentSavesUnitMembersAsShown() throws Exception {
        home("resident@greenpark.test");
        more("Emergency contacts");
        waitFor(EmergencyContactFragment.class);
        openUnitMembers();
        tapText("Omar Owner");
        click(R.id.btn_ece_save);
        // The first save makes the table grow to two links.
        waitUntil("Omar chosen", () -> server.table("emergencyContacts").size() == 2);
        waitFor(EmergencyContactFragment.class);
        // Omar is unticked, then the user goes back without saving
        openUnitMembers();
        tapText("Omar Owner");
        click(R.id.img_navigate_back);
        waitFor(EmergencyContactFragment.class);
        // saved untouched, the ticks shown are what is kept
        openUnitMembers();
        click(R.id.btn_ece_save);
        // Two calls of the save action prove that the second save, made with no changes, reached
        // the server.
        waitUntil("saved again", () -> Collections.frequency(server.actions(), "setActiveEmergencyContacts") == 2);
        waitFor(EmergencyContactFragment.class);
        // The member stays selected: the untick was dropped by going back without saving, and the
        // reopened list showed the saved ticks.
        assertEquals("Y", server.table("emergencyContacts").get(1).s("selected"));
    }

    @Test
    public void residentKeepsUnitMembersWhenSaveFails() throws Exception {
        home("resident@greenpark.test");
        more("Emergency contacts");
        waitFor(EmergencyContactFragment.class);
        openUnitMembers();
        tapText("Omar Owner");
        // Maintenance makes the save fail; it is turned off only after the action is recorded and
        // its reply handled.
        server.setMaintenance(true);
        click(R.id.btn_ece_save);
        waitUntil("the save answered", () -> server.actions().contains("setActiveEmergencyContacts"));
        waitForTasks("the save's reply");
        server.setMaintenance(false);
        // not left as if saved: the ticked members stay for another try
        assertTrue(top() instanceof EmergencyContactEditFragment);
    }

    /** From the emergency contacts, the toolbar's add from my unit lists the unit's members with their ticks. */
    private void openUnitMembers() {
        // Opens the unit-member picker from the toolbar and waits until the members have loaded.
        tap(R.id.toolbar_icon);
        dialogClick(R.id.btn_add_from_my_unit);
        waitFor(EmergencyContactEditFragment.class);
        waitText("Omar Owner");
    }

    @Test
    public void residentWithNoContactsCreatesOne() throws Exception {
        // This account has more than one profile, so the profile chooser must be passed before the
        // home screen.
        signIn("multi@greenpark.test");
        follow(ChooseLoginProfileActivityNew.class);
        tapText("Lakeside Villas");
        follow(ResidenceHomeActivityBM.class);
        waitFor(ResidenceHomeBottomMenuFragment.class);
        more("Emergency contacts");
        waitFor(EmergencyContactFragment.class);
        // the number as typed at home, with its trunk zero
        createContact("Uma Uncle", "0812345678");
        List<Rec> links = server.table("emergencyContacts");
        // Typed as 0812345678, the number is stored as +66812345678: the leading trunk zero is
        // dropped and the country code added.
        assertEquals("+66812345678", links.get(links.size() - 1).s("mobile"));
    }

    /** From the emergency contacts, the toolbar's create-new adds a contact, and the list shows it. */
    private void createContact(String name, String mobile) throws Exception {
        tap(R.id.toolbar_icon);
        dialogClick(R.id.btn_create_new);
        waitFor(EmergencyContactCreateNewFragment.class);
        enter(R.id.edt_name, name);
        enter(R.id.edt_mobile, mobile);
        click(R.id.btn_save);
        waitFor(EmergencyContactFragment.class);
        waitText(name);
    }

    @Test
    public void neighbourAcceptsBeingEmergencyContact() throws Exception {
        openRequestToNeighbour();
        click(R.id.btn_accept);
        // Row 1 is the request from openRequestToNeighbour; A marks it accepted.
        waitUntil("accepted", () -> server.table("emergencyContacts").get(1).s("status").equals("A"));
    }

    @Test
    public void neighbourAnswersRequestOnlyOnceOnline() throws Exception {
        openRequestToNeighbour();
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The active network is removed, and restored later from the saved value, so the screen
        // sees no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        // offline, neither answer is sent, and the request stays open to answer again
        click(R.id.btn_accept);
        click(R.id.btn_reject);
        ((EditText) dialogWith(R.id.edt_reason).findViewById(R.id.edt_reason)).setText("Away for a year");
        dialogClick(R.id.btn_submit);
        settle();
        // Status P with the buttons and first message still shown means neither answer left the
        // device.
        assertEquals("P", server.table("emergencyContacts").get(1).s("status"));
        assertEquals(View.VISIBLE, view(R.id.ll_button_action).getVisibility());
        assertEquals(app().getString(R.string.txt_emy_contact_msg1), text(R.id.tv_message));
        shadowOf(network).setActiveNetworkInfo(online);
        // The reason dialog is still open from the offline attempt, so submitting it again sends
        // the refusal once online.
        dialogClick(R.id.btn_submit);
        waitUntil("declined", () -> server.table("emergencyContacts").get(1).s("status").equals("R"));
        assertEquals(app().getString(R.string.txt_emy_contact_msg4), text(R.id.tv_message));
    }

    /** Omar asks his neighbour Nina to be his emergency contact, and she opens the request from her notifications. */
    private void openRequestToNeighbour() throws Exception {
        home("owner.resident@greenpark.test");
        more("Emergency contacts");
        waitFor(EmergencyContactFragment.class);
        tap(R.id.toolbar_icon);
        dialogClick(R.id.btn_add_neighbour);
        waitFor(EmergencyAddNeighbourFragment.class);
        // Select all lists the units to choose from, which must load before a unit can be tapped.
        click(R.id.btn_select_all);
        waitText("B-01-01");
        tapText("B-01-01");
        ((EditText) dialogWith(R.id.edt_residence_name).findViewById(R.id.edt_residence_name)).setText("Nina Neighbour");
        dialogClick(R.id.btn_save);
        // The request is stored as a second link row, which the neighbour's answer then updates.
        waitUntil("request sent", () -> server.table("emergencyContacts").size() == 2);
        signOut();
        home("neighbour@greenpark.test");
        tapText("NOTIFICATIONS");
        waitText("Emergency contact request");
        tapText("Emergency contact request");
        waitFor(EmyContactResponseFragment.class);
        waitUntil("request shown", () -> text(R.id.tv_neighbour_name).equals("Omar Owner"));
    }

    @Test
    public void residentCallsGuardHouse() throws Exception {
        // Calling needs these permissions granted, or the call intent is not started.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        home("resident@greenpark.test");
        tap(R.id.btn_call_assistance);
        waitFor(ResidentGuardHouseInfoFragment.class);
        // The call icon shows only once the guard house number has loaded.
        waitUntil("number shown", () -> view(R.id.img_call2).isShown());
        String number = text(R.id.tv_guard_house_tel1);
        click(R.id.img_call2);
        // The call goes out through a chooser whose EXTRA_INTENT holds the ACTION_CALL intent.
        Intent call = waitStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number is exactly the one the screen shows.
        assertEquals("tel:" + number, call.getDataString());
    }

    // ---- steps ----

    /** A phone with a back camera and a speaker, whose camera, storage and GPS the user has allowed, with a fix in the neighbourhood. */
    private void device() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // One back-facing camera at index 0, rotated 90 degrees, gives the panic screens a camera
        // to take photos with.
        ShadowCamera.addCameraInfo(0, back);
        // Every sound reports a 3000 ms length and no preparation delay, so alert sounds can play
        // without real media.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Location, GPS and network providers are all enabled so the app finds a provider to read
        // from.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.7564);
        fix.setLongitude(100.5019);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix's latitude is what residentRaisesPanicAndTurnsItOff finds stored with
        // the alert.
        shadowOf(lm).simulateLocation(fix);
    }
}
