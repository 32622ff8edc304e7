/*
 * Drives the app through guards' and an admin's screens end to end: a test signs in through home
 * or signIn, taps, fills and picks views of the fragment in frame_container, waits for texts on
 * screen or in the top dialog, then checks the records the test server from AppTest holds. The
 * device around the app is played here too: DeviceContacts receives synced contacts, Robolectric's
 * Bluetooth shadows act as barriers and lift controllers whose written bytes are compared, and
 * photo() acts as the camera by writing a drawn image into the file the app asked for. The helpers
 * share the current activity and the contacts field set by home(), and most idle the main looper
 * after acting, so posted work runs before the next check.
 */
package com.ixririx.pruksa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.activity.OCRCropActivity;
import com.ixririx.pruksa.fragment.LiftAccessListingFragment;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
import com.ixririx.pruksa.fragment.ScanQRResidentFragment;
import com.ixririx.pruksa.fragment.ScanQRSelectionFragment;
import com.ixririx.pruksa.fragment.ScanQRcodeFragment2;
import com.ixririx.pruksa.fragment.VisitorBlacklistedNewFragment;
import com.ixririx.pruksa.fragment.VisitorCheckedInNewFragment;
import com.ixririx.pruksa.fragment.VisitorHistoryFragment;
import com.ixririx.pruksa.fragment.VisitorProfileFragment;
import com.ixririx.pruksa.fragment.VisitorPreRegisterNewFragment;
import com.ixririx.pruksa.fragment.Security.BLECardListingFragment;
import com.ixririx.pruksa.fragment.Security.BLEHardwareNameFragment;
import com.ixririx.pruksa.fragment.Security.ConfigureBLECardFragment;
import com.ixririx.pruksa.fragment.Security.ConfigureBLEControllerFragment;
import com.ixririx.pruksa.fragment.Security.OCRSettingsFragment;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew2;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew4;
import com.ixririx.pruksa.fragment.Security.SelectBLEConfigurationFragment;
import com.ixririx.pruksa.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.Security.UnitDetailsFragment;
import com.ixririx.pruksa.fragment.Security.UpdateDetailsFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import server.Rec;

/** Jobs of the security guards, each from the launcher. */
public class GuardJobsTest extends AppTest {
    /**
     * Sign-in emails of the test server's accounts. GUARD and GUARD_HOUSE reach the security home
     * through home(), while ADMIN reaches the committee home.
     */
    private static final String GUARD = "guard@greenpark.test";
    private static final String GUARD_HOUSE = "guardhouse@greenpark.test";
    private static final String ADMIN = "admin@greenpark.test";

    /**
     * Set afresh by each home() call, so phones() shows only what the app wrote during the current
     * test.
     */
    private DeviceContacts contacts;

    @Test
    public void guardRegistersAndChecksInWalkInVisitor() throws Exception {
        walkInToUnitPage();
        // Position 2 of the unit spinner is A-01-02, which has no resident, so a dialog comes up
        // and must be closed before going on.
        pick(R.id.spin_unit_no, 2);
        waitUntil("no resident in A-01-02", () -> dialogTexts().contains(app().getString(R.string.txt_no_resident_found)));
        dialogTap(R.id.btn_ok);
        pick(R.id.spin_unit_no, 1);
        pick(R.id.spin_resident_name, 1);
        // The contractor icon sets the purpose that is stored as CONTRACTOR.
        click(R.id.iv_contractor);
        next(R.id.btn_next, RegisterWalkInVisitorNew4.class);
        // The ID number typed on the first page is carried through to the last one.
        assertEquals("X9990001", this.<EditText>view(R.id.edt_id_no).getText().toString());
        click(R.id.btn_check_in);
        // Check-in with an empty name stops at a field error and sends nothing.
        assertEquals("Field required", this.<EditText>view(R.id.edt_name).getError().toString());
        fill(R.id.edt_name, "Wanda Walkin");
        click(R.id.btn_check_in);
        waitUntil("the result", () -> dialogTexts().contains("WANDA WALKIN checked in"));
        dialogTap(R.id.btn_ok);
        waitUntil("the checked-in list", () -> shown() instanceof VisitorCheckedInNewFragment);
        waitUntil("the new row", () -> texts().contains("WANDA WALKIN"));
        Rec v = visitor("X9990001");
        assertEquals("I", v.s("status"));
        assertEquals(1, v.i("residentId"));
        assertEquals(6, v.i("guardId"));
        assertEquals("CONTRACTOR", v.s("visitPurpose"));
        List<String> fields = new ArrayList<>();
        // extraFields is a list of Recs; only their names are compared, and in order.
        for (Object f : v.list("extraFields")) fields.add(((Rec) f).s("name"));
        assertEquals(List.of("Company name", "Body temperature"), fields);
    }

    /** From the guard's home: a walk-in with ID number X9990001, on to the unit and resident page. */
    private void walkInToUnitPage() throws Exception {
        // Most walk-in tests use this ID number, and visitor("X9990001") then finds their record.
        walkInToUnitPage("X9990001");
    }

    private void walkInToUnitPage(String idNo) throws Exception {
        // Signs in first, so each walk-in starts from the guard's home with the contact sync
        // already closed.
        home(GUARD);
        open(R.id.btn_walkin, RegisterWalkInVisitorNew1.class);
        // Chooses the walk-in path on the first registration page before the ID number is typed.
        click(R.id.ll_walkin);
        fill(R.id.edt_id_no, idNo);
        next(R.id.btn_next, RegisterWalkInVisitorNew2.class);
    }

    // the call button after a unit without residents asks for the missing choice
    @Test
    public void guardTapsCallForUnitWithoutResident() throws Exception {
        walkInToUnitPage();
        pick(R.id.spin_unit_no, 2);
        waitUntil("no resident in A-01-02", () -> dialogTexts().contains(app().getString(R.string.txt_no_resident_found)));
        dialogTap(R.id.btn_ok);
        // With no resident picked, the call button only shows a toast, and the page stays.
        click(R.id.fab_call_registration);
        assertEquals(app().getString(R.string.txt_please_select_required_data), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof RegisterWalkInVisitorNew2);
    }

    // going back and submitting again offers each free visitor pass once
    @Test
    public void guardResubmitsWalkInAndGetsEachPassOnce() throws Exception {
        walkInToUnitPage();
        // Going back to page 1 and forward again submits the first pages a second time.
        next(R.id.img_navigate_back, RegisterWalkInVisitorNew1.class);
        next(R.id.btn_next, RegisterWalkInVisitorNew2.class);
        pick(R.id.spin_unit_no, 1);
        pick(R.id.spin_resident_name, 1);
        click(R.id.iv_contractor);
        next(R.id.btn_next, RegisterWalkInVisitorNew4.class);
        AdapterView<?> passes = view(R.id.spin_pass);
        List<Object> offered = new ArrayList<>();
        // Starts at 1, so position 0 of the pass spinner is left out. A pass offered twice would
        // show here as a repeated entry.
        for (int i = 1; i < passes.getCount(); i++) offered.add(passes.getItemAtPosition(i));
        assertEquals(List.of("P002", "P003"), offered);
    }

    // the card photo taken once the guard has allowed storage goes with the visitor
    @Test
    public void guardAllowsStorageThenPhotographsWalkInCard() throws Exception {
        walkInToUnitPage();
        pick(R.id.spin_unit_no, 1);
        pick(R.id.spin_resident_name, 1);
        click(R.id.iv_contractor);
        next(R.id.btn_next, RegisterWalkInVisitorNew4.class);
        click(R.id.ll_add_photo);
        // The last permission request the activity made, here the storage request from the
        // add-photo tap.
        ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        // Grants in the shadow app, then answers the activity as the system would: a new int array
        // is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every permission reads as
        // granted.
        current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Lets the app react to the grant; photo() then expects the capture intent to be the next
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
        photo(current, idCard("850101-14-5678", "WANDA WALKIN"));
        fill(R.id.edt_name, "Wanda Walkin");
        click(R.id.btn_check_in);
        waitUntil("the result", () -> dialogTexts().contains("WANDA WALKIN checked in"));
        // the photo sent is the one the camera took, not a blank
        BufferedImage sent = ImageIO.read(new URL(visitor("X9990001").s("IDphoto")));
        // 640 x 400 is the size idCard draws, so the upload is the camera's shot as taken, not a
        // blank or a turned copy.
        assertEquals(List.of(640, 400), List.of(sent.getWidth(), sent.getHeight()));
    }

    // a returning walk-in's form shows while the ID photo of the earlier visit still downloads; the photo then goes with the visitor
    @Test
    public void guardRegistersReturningWalkInWhilePhotoLoads() throws Exception {
        walkInToUnitPage("G1234567");
        // Paused, the image loader cannot deliver the earlier visit's ID photo until resumed.
        ImageLoader.getInstance().pause();
        // Resumes the loader after 10 s unless interrupted first, so the photo arrives at the
        // latest then.
        Thread resume = new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException early) {
                // the form showed first
            }
            ImageLoader.getInstance().resume();
        });
        resume.start();
        next(R.id.btn_next, RegisterWalkInVisitorNew4.class);
        // Still alive means the form came up within the 10 s, without waiting for the download.
        assertTrue("the form waited for the photo", resume.isAlive());
        // Interrupting ends the sleep early, in the catch, so the loader resumes at once and the
        // photo can load.
        resume.interrupt();
        ImageView photo = view(R.id.img_id_license);
        // Waits until the view holds a bitmap drawable with an actual bitmap, i.e. the photo has
        // been set.
        waitUntil("the earlier photo", () -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
        click(R.id.btn_check_in);
        waitUntil("the result", () -> dialogTexts().contains("GINA GUEST checked in"));
        // Picks the checked-in record with this ID number; get() throws if the check-in stored
        // none.
        Rec walkIn = server.table("visitors").stream().filter(v -> v.s("identityNo").equals("G1234567") && v.s("status").equals("I")).findFirst().get();
        // ImageIO.read returns null for data it cannot read as an image, so this checks that a
        // real picture was stored.
        assertNotNull(ImageIO.read(new URL(walkIn.s("IDphoto"))));
    }

    @Test
    public void guardChecksInInvitedVisitorByQrCode() throws Exception {
        home(GUARD);
        open(R.id.btn_switch, ScanQRSelectionFragment.class);
        next(R.id.ivVisitorQr, ScanQRcodeFragment2.class);
        // Hands the code straight to the scanner's detector instead of the camera.
        scan("QREDDI0006");
        waitUntil("the registration", () -> shown() instanceof RegisterWalkInVisitorNew1);
        // The scanned invitation fills in the visitor's ID number on the registration page.
        assertEquals("E6660006", this.<EditText>view(R.id.edt_id_no).getText().toString());
        next(R.id.btn_next, RegisterWalkInVisitorNew2.class);
        assertTrue(texts().contains("Nina Neighbour (B-01-01, Block B)"));
        next(R.id.btn_next, RegisterWalkInVisitorNew4.class);
        assertEquals("EDDIE EARLY", this.<EditText>view(R.id.edt_name).getText().toString());
        click(R.id.btn_check_in);
        waitUntil("the result", () -> dialogTexts().contains("EDDIE EARLY checked in"));
        assertEquals("I", visitor("E6660006").s("status"));
        // server.actions() lists the web-service actions the app called; checkInVisitor2 is the
        // same action the direct call in the next test uses.
        assertTrue(server.actions().contains("checkInVisitor2"));
    }

    @Test
    public void guardChecksOutVisitorByPass() throws Exception {
        home(GUARD);
        open(R.id.btn_switch, ScanQRSelectionFragment.class);
        next(R.id.ivVisitorPass, ScanQRcodeFragment2.class);
        // Scanning pass P001 brings up the dialog of the visitor who holds it.
        scan("P001");
        waitUntil("the visitor", () -> dialogTexts().contains("Walter Walkin"));
        dialogTap(R.id.btn_check_out);
        waitUntil("the result", () -> dialogTexts().contains("Walter Walkin checked out"));
        assertEquals("O", visitor("W5550001").s("status"));
    }

    @Test
    public void guardLogsResidentInByResidentQrCode() throws Exception {
        home(GUARD);
        open(R.id.btn_switch, ScanQRSelectionFragment.class);
        next(R.id.ivVisitorQr, ScanQRcodeFragment2.class);
        // A resident code opens the resident's page rather than the visitor registration.
        scan("R1-1");
        waitUntil("the resident", () -> shown() instanceof ScanQRResidentFragment);
        assertTrue(texts().containsAll(List.of("Rina Resident", "A-01-01")));
        click(R.id.btn_in);
        waitUntil("the scanner", () -> shown() instanceof ScanQRcodeFragment2);
        assertEquals("Resident checked in", ShadowToast.getTextOfLatestToast());
        Rec entry = server.table("residentEntries").get(0);
        // The entry logs resident 1 of unit 1 going IN, with the signed-in guard's id.
        assertEquals(List.of(1, 1, "IN", 6), List.of(entry.i("residentId"), entry.i("unitId"), entry.s("type"), entry.i("guardId")));
    }

    // a resident code of another neighbourhood is refused, with nothing logged
    @Test
    public void guardGetsResidentOfAnotherNeighbourhoodRefused() throws Exception {
        home(GUARD);
        open(R.id.btn_switch, ScanQRSelectionFragment.class);
        next(R.id.ivVisitorQr, ScanQRcodeFragment2.class);
        // This resident code belongs to another neighbourhood; the app must refuse it.
        scan("R10-6");
        waitUntil("the refusal", () -> dialogTexts().contains(app().getString(R.string.txt_invalid_resident_qrcode)));
        assertTrue(shown() instanceof ScanQRcodeFragment2);
        // No entry at all was logged for the refused code.
        assertTrue(server.table("residentEntries").isEmpty());
    }

    @Test
    public void guardChecksInExpectedVisitorFromArrivals() throws Exception {
        home(GUARD);
        open(R.id.btn_visitor, VisitorPreRegisterNewFragment.class);
        waitUntil("the arrivals", () -> texts().contains("Eddie Early"));
        // Taps the check-in icon inside Eddie Early's row, not the row itself, which would open
        // his profile.
        tapIn(row("Eddie Early"), R.id.img_security_checkIn);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_txt_dialog)).setText("p002");
        // The pass was typed as "p002" and 540 expects "P002", so the check-in stores it
        // upper-cased.
        dialogTap(R.id.btn_check_in1);
        waitUntil("the result", () -> dialogTexts().contains("Eddie Early checked in"));
        Rec v = visitor("E6660006");
        assertEquals("I", v.s("status"));
        assertEquals("P002", v.s("visitPass"));
    }

    // a visitor checked in meanwhile at another gate is refused, not reported checked in
    @Test
    public void guardGetsCheckInOfVisitorAlreadyInRefused() throws Exception {
        home(GUARD);
        open(R.id.btn_visitor, VisitorPreRegisterNewFragment.class);
        waitUntil("the arrivals", () -> texts().contains("Eddie Early"));
        // The token the app saved at sign-in; the default "" is used only when none was saved.
        String token = app().getSharedPreferences("iNeighbourPref", Context.MODE_PRIVATE).getString("token", "");
        // Checks the visitor in through the web service itself, as another gate would, while his
        // row still shows on this screen.
        try (InputStream in = new URL(server.url() + "/webService/webservice.php?sAction=checkInVisitor2&iVisitorId=6&sToken=" + token).openStream()) {
            // Reading the whole reply makes sure the server has handled the request before the
            // guard taps.
            in.readAllBytes();
        }
        tapIn(row("Eddie Early"), R.id.img_security_checkIn);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_txt_dialog)).setText("p002");
        dialogTap(R.id.btn_check_in1);
        waitUntil("the refusal", () -> dialogTexts().contains("Visitor already checked in."));
        // The app must show the server's refusal and not report success as well.
        assertFalse(dialogTexts().contains("Eddie Early checked in"));
    }

    @Test
    public void guardChecksOutVisitorFromCheckedInList() throws Exception {
        home(GUARD);
        open(R.id.btn_directory, VisitorCheckedInNewFragment.class);
        waitUntil("the checked-in list", () -> texts().contains("Walter Walkin"));
        tapIn(row("Walter Walkin"), R.id.img_security_checkout);
        // Confirms the check-out in the confirmation dialog.
        dialogTap(R.id.btn_positive);
        waitUntil("the result", () -> dialogTexts().contains("Walter Walkin checked out"));
        assertEquals("O", visitor("W5550001").s("status"));
    }

    @Test
    public void guardReportsCheckedInVisitorForBlacklist() throws Exception {
        home(GUARD);
        open(R.id.btn_directory, VisitorCheckedInNewFragment.class);
        waitUntil("the checked-in list", () -> texts().contains("Walter Walkin"));
        tapText("Walter Walkin");
        waitUntil("the profile", () -> shown() instanceof VisitorProfileFragment && texts().contains("Blacklist"));
        // a second entry: the footage button's check-in remark
        click(R.id.ib_view_id_footage);
        dialogTap(R.id.btn_update_existing);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_txt_dialog)).setText("Back for his keys");
        dialogTap(R.id.btn_check_in_cancel);
        waitUntil("the remark result", () -> dialogTexts().contains("Check in remark"));
        dialogTap(R.id.btn_ok);
        // The reloaded profile must already show the new remark before the blacklist step.
        waitUntil("the reloaded profile", () -> texts().contains("Back for his keys"));
        assertEquals("Back for his keys", visitor("W5550001").s("checkin2Remak"));
        click(R.id.btn_security_blacklist);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_txt_dialog)).setText("Broke the barrier");
        dialogTap(R.id.btn_check_in1);
        waitUntil("the result", () -> dialogTexts().contains("Walter Walkin blacklisted successfully"));
        Rec v = visitor("W5550001");
        assertEquals("PB", v.s("status"));
        // The blacklist remark is kept in a "blacklisted" sub-record of the visitor.
        assertEquals("Broke the barrier", ((Rec) v.get("blacklisted")).s("remark"));
    }

    // an expected visitor's details edited; Ok reopens his profile, which acts on him
    @Test
    public void guardEditsExpectedVisitorThenBlacklistsHim() throws Exception {
        home(GUARD);
        open(R.id.btn_visitor, VisitorPreRegisterNewFragment.class);
        tapText("Eddie Early");
        waitUntil("the profile", () -> shown() instanceof VisitorProfileFragment && texts().contains("Eddie Early"));
        // back on the list, his row opens his profile again
        click(R.id.img_navigate_back);
        waitUntil("the arrivals", () -> shown() instanceof VisitorPreRegisterNewFragment);
        tapText("Eddie Early");
        waitUntil("the profile again", () -> shown() instanceof VisitorProfileFragment && texts().contains("Eddie Early"));
        // The edit button reopens the last registration page, filled with his details.
        next(R.id.ib_edt, RegisterWalkInVisitorNew4.class);
        fill(R.id.edt_car_plate, "9ZZ 123");
        click(R.id.btn_save);
        waitUntil("the edit result", () -> dialogTexts().contains("EDDIE EARLY edited"));
        dialogTap(R.id.btn_ok);
        // After the edit, the profile shows the name upper-cased, "EDDIE EARLY", along with the
        // new plate.
        waitUntil("the reopened profile", () -> shown() instanceof VisitorProfileFragment && texts().containsAll(List.of("EDDIE EARLY", "9ZZ 123")));
        click(R.id.btn_security_blacklist);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_txt_dialog)).setText("Forged his invitation");
        dialogTap(R.id.btn_check_in1);
        waitUntil("the result", () -> dialogTexts().contains("EDDIE EARLY blacklisted successfully"));
        Rec v = visitor("E6660006");
        // the edit keeps what the form was filled with: his gender and identity type
        assertEquals(List.of("9ZZ 123", "M", "ID", "PB", "Forged his invitation"),
            List.of(v.s("vehicleNo"), v.s("gender"), v.s("identityType"), v.s("status"), ((Rec) v.get("blacklisted")).s("remark")));
    }

    @Test
    public void ownerWhitelistsBlacklistedVisitor() throws Exception {
        // The admin has no home() helper, so no contacts provider or permissions are set up for
        // this test.
        signIn(ADMIN);
        follow(CommitteeHomeActivityBM.class);
        waitUntil("the home", () -> shown() != null);
        // Waits for the MORE tab to appear, then taps it.
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("Blacklisted"));
        tapText("Blacklisted");
        waitUntil("the blacklist", () -> texts().contains("Bruno Banned"));
        tapText("Bruno Banned");
        waitUntil("the profile", () -> shown() instanceof VisitorProfileFragment && texts().contains("Whitelist"));
        assertTrue(texts().contains("Damaged property"));
        // The whitelist button asks first; its warning must be on show before it is confirmed.
        click(R.id.btn_whitelist);
        assertTrue(dialogTexts().contains(app().getString(R.string.txt_whitelist_warning)));
        dialogTap(R.id.btn_positive);
        // After the whitelist, the list must reload and show its empty-list text.
        waitUntil("the blacklist", () -> shown() instanceof VisitorBlacklistedNewFragment && texts().contains(app().getString(R.string.txt_no_blacklisted)));
        assertEquals("O", visitor("BL0001").s("status"));
        // Whitelisting sets the visitor's status to "O" and removes his blacklist row.
        assertTrue(server.table("blacklist").isEmpty());
    }

    @Test
    public void guardHouseReviewsBlacklist() throws Exception {
        home(GUARD_HOUSE);
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("Blacklisted"));
        tapText("Blacklisted");
        waitUntil("the blacklist", () -> shown() instanceof VisitorBlacklistedNewFragment && texts().contains("Bruno Banned"));
        assertTrue(texts().contains("BL0001"));
        // Walter Walkin is checked in but not blacklisted, so he must not be listed.
        assertEquals(false, texts().contains("Walter Walkin"));
        // a row opens his profile, and after coming back the next tap opens one again
        for (int i = 0; i < 2; i++) {
            tapText("Bruno Banned");
            waitUntil("the profile", () -> shown() instanceof VisitorProfileFragment && texts().contains("Damaged property"));
            click(R.id.img_navigate_back);
            waitUntil("the blacklist", () -> shown() instanceof VisitorBlacklistedNewFragment);
        }
    }

    @Test
    public void guardSearchesVisitorHistoryByDates() throws Exception {
        home(GUARD);
        open(R.id.btn_directory, VisitorCheckedInNewFragment.class);
        // The history screen is reached through the toolbar icon of the checked-in list.
        showing(current.findViewById(R.id.toolbar_icon)).performClick();
        waitUntil("the history", () -> shown() instanceof VisitorHistoryFragment && texts().contains("Bruno Banned"));
        // The dates come from the device clock: the search runs from yesterday to today.
        LocalDate today = LocalDate.now();
        pickDate(R.id.vh_edt_first_date, today.minusDays(1));
        // pickDate confirms each date through the picker's positive button.
        pickDate(R.id.vh_edt_last_date, today);
        click(R.id.vh_btn_search);
        // the search empties the list before its reply comes: wait for the reply's rows
        waitUntil("the results", () -> !texts().contains("Bruno Banned") && texts().contains("Walter Walkin"));
        assertTrue(texts().contains("Walter Walkin"));
        // The search is the last request the server received; LocalDate.toString gives the ISO
        // year-month-day form that the app must send.
        Rec q = server.requests().get(server.requests().size() - 1);
        assertEquals(today.minusDays(1).toString(), q.s("sSearchFrom"));
    }

    @Test
    public void guardCallsResidentThroughIntercom() throws Exception {
        home(GUARD);
        tapText("INTERCOM");
        waitUntil("the blocks", () -> texts().contains("Block A"));
        tapText("Block A");
        waitUntil("the units", () -> texts().contains("A-01-01"));
        tapText("A-01-01");
        waitUntil("the unit", () -> shown() instanceof UnitDetailsFragment && texts().contains("Omar Owner"));
        // The call icon of the resident's row starts a dial intent, and the test reads it back
        // from the shadow app.
        tapIn(row("Omar Owner"), R.id.img_call);
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is the resident's phone, passed through unchanged.
        assertEquals("tel:+66 81 000 0002", dial.getData().toString());
    }

    @Test
    public void guardOpensStoreForNewerVersion() throws Exception {
        home(GUARD);
        open(R.id.toolbar_home_sync_icon, UpdateDetailsFragment.class);
        // The page shows the latest version, v1.1, next to the installed one, v1.0.
        waitUntil("the latest version", () -> texts().contains("v1.1"));
        assertTrue(texts().contains("v1.0"));
        click(R.id.btn_app_update);
        Intent store = shadowOf(app()).getNextStartedActivity();
        // The update button opens the store page of this app's package.
        assertEquals("market://details?id=com.ixririx.pruksa", store.getData().toString());
    }

    @Test
    public void guardSyncsNeighbourhoodContacts() throws Exception {
        home(GUARD);
        open(R.id.toolbar_home_sync_icon, UpdateDetailsFragment.class);
        click(R.id.btn_system_update);
        // Phone names come out as unit and person, e.g. "A-01-01 - Omar Owner", with the label
        // "pruksa".
        waitUntil("the sync", () -> contacts.phones().contains("A-01-01 - Omar Owner: +66 81 000 0002 (pruksa)"));
        // Important contacts are stored as well, under the label "i-Neighbour".
        assertTrue(contacts.phones().contains("Fire station: 199 (i-Neighbour)"));
        // The block name must not be part of the contact's name.
        assertFalse(contacts.phones().contains("A-01-01 - Block A - Omar Owner: +66 81 000 0002 (pruksa)"));
        waitUntil("the result", () -> dialogTexts().contains(app().getString(R.string.txt_system_updated)));
    }

    // a second sync replaces the contacts of the first, important contacts too
    @Test
    public void guardSyncsNeighbourhoodContactsTwice() throws Exception {
        home(GUARD);
        open(R.id.toolbar_home_sync_icon, UpdateDetailsFragment.class);
        // With home()'s own sync this makes three syncs in all, yet 726 expects one copy of the
        // important contact.
        for (int i = 0; i < 2; i++) {
            click(R.id.btn_system_update);
            waitUntil("the result", () -> dialogTexts().contains(app().getString(R.string.txt_system_updated)));
            dialogTap(R.id.btn_ok);
        }
        assertEquals(1, Collections.frequency(contacts.phones(), "Fire station: 199 (i-Neighbour)"));
    }

    // signed in again, the home's sync replaces the contacts it wrote the first time
    @Test
    public void guardSignsInAgainWithoutDuplicatedContacts() throws Exception {
        home(GUARD);
        tapText("MORE");
        // Signs out from the More tab and confirms in the dialog.
        tapText("Sign out");
        dialogTap(R.id.btn_positive);
        // Signed in again without home(), so the same contacts provider keeps the first sync's
        // rows.
        signIn(GUARD);
        follow(SecurityHomeActivityBM.class);
        // The home runs its sync again on opening; its result dialog shows when that sync ends.
        waitUntil("the second sync", () -> dialogTexts().contains(app().getString(R.string.txt_system_updated)));
        // A second copy would make this count 2.
        assertEquals(1, contacts.phones().stream().filter(p -> p.startsWith("Fire station:")).count());
    }

    @Test
    public void guardSyncsVehicleCardsToBarrierAndViewsItsLog() throws Exception {
        // A barrier with no name gets no scan result, only a remote device and the service
        // binding.
        BluetoothDevice barrier = nearby("AA:BB:CC:00:10:01", null);
        home(GUARD);
        open(R.id.toolbar_home_sync_icon, UpdateDetailsFragment.class);
        waitUntil("the barriers", () -> texts().contains("Main Gate"));
        // "-" is shown before the barrier's first sync.
        assertTrue(texts().contains("Last update: -"));
        tapIn(row("Main Gate"), R.id.btn_ble_update);
        // Hands the app's link to the barrier, with the command characteristic offered under these
        // UUIDs.
        BluetoothGatt link = accept(barrier, "ad11cf40-063f-11e5-be3e-0002a5d5c51b", "bf3fbd80-063f-11e5-9e69-0002a5d5c503");
        waitUntil("the result", () -> dialogTexts().contains(app().getString(R.string.txt_update_ble_success)));
        // the last of: A3 04 FF (start), then A3 04 01 and each card number in three bytes
        assertArrayEquals(new byte[] {(byte) 0xA3, 0x04, 0x01, 0x16, 0x00, 0x0A}, shadowOf(link).getLatestWrittenBytes());
        Rec gate = server.table("ble2").get(0);
        Rec sync = (Rec) gate.list("transactions").get(0);
        // The sync is logged once, with status "S" and the 2 cards written.
        assertEquals(List.of("S", 2), List.of(sync.s("status"), sync.i("totalCard")));
        // Cards that were written no longer wait in pendingUHF.
        assertTrue(gate.list("pendingUHF").isEmpty());
        dialogTap(R.id.btn_ok);
        waitUntil("the row", () -> texts().contains("Total vehicle: 2") && texts().contains("Success"));
        // again: no new cards, nothing to write or log
        tapIn(row("Main Gate"), R.id.btn_ble_update);
        // Each connect adds a new link, so accept again takes the newest one.
        accept(barrier, "ad11cf40-063f-11e5-be3e-0002a5d5c51b", "bf3fbd80-063f-11e5-9e69-0002a5d5c503");
        waitUntil("the result", () -> dialogTexts().contains(app().getString(R.string.txt_no_uhf_card)));
        // A sync with nothing to write adds no transaction: still 1.
        assertEquals(1, server.table("ble2").get(0).list("transactions").size());
        dialogTap(R.id.btn_ok);
        // the list is fetched again after the sync: wait for its row before tapping it
        waitUntil("the barriers again", () -> find(shown().getView(), android.widget.AbsListView.class).getAdapter().getCount() > 0);
        tapText("Main Gate");
        // The barrier's log page shows the total of the earlier sync.
        waitUntil("the log", () -> shown() instanceof BLEHardwareNameFragment && texts().contains("Total Vehicle Access: 2"));
    }

    // the guard goes back before the barrier answers; the sync's timeout ends quietly
    @Test
    public void guardLeavesVehicleCardSyncBeforeBarrierAnswers() throws Exception {
        // The barrier is in range, but accept is never called, so the app's link never connects.
        nearby("AA:BB:CC:00:10:01", null);
        home(GUARD);
        open(R.id.toolbar_home_sync_icon, UpdateDetailsFragment.class);
        waitUntil("the barriers", () -> texts().contains("Main Gate"));
        tapIn(row("Main Gate"), R.id.btn_ble_update);
        // Leaves the sync page while the app still waits for the barrier.
        next(R.id.img_navigate_back, SecurityHomeBottomMenuFragment.class);
        // Runs 33 s of main-looper time, so every delayed task posted in that span runs after the
        // page has gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33));
        // The home must still be on top: nothing the late task did has opened or broken a screen.
        assertTrue(shown() instanceof SecurityHomeBottomMenuFragment);
    }

    @Test
    public void guardHouseSetsLiftCardButtonToLevel() throws Exception {
        // Named, so its scan result puts it in the list of cards nearby.
        BluetoothDevice card = nearby("AA:BB:CC:00:30:01", "Lift Card 01");
        bleConfiguration();
        next(R.id.btn_ble_card, BLECardListingFragment.class);
        waitUntil("the cards nearby", () -> texts().contains("Lift Card 01"));
        tapIn(row("Lift Card 01"), R.id.iv_connect);
        waitUntil("the card", () -> shown() instanceof ConfigureBLECardFragment);
        BluetoothGatt link = accept(card, "0000fee9-0000-1000-8000-00805f9b34fb", "d44bc439-abfd-45a2-b575-925416129600");
        waitUntil("the buttons", () -> texts().contains("Button 1"));
        click(R.id.rl_button1);
        Dialog config = ShadowDialog.getLatestDialog();
        // Sets block, then level, idling after each so the selection's listener runs before the
        // next spinner is set.
        showing((AdapterView<?>) config.findViewById(R.id.spin_block)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        showing((AdapterView<?>) config.findViewById(R.id.spin_level)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        dialogTap(R.id.btn_positive);
        // button 1 goes to channel 2 (Block A, level 1), then gets a card id of that channel: 101-199
        assertArrayEquals(new byte[] {(byte) 0xD1, 0x02, 0x01, 0x02}, shadowOf(link).getLatestWrittenBytes());
        // The toast shows only once the second write is done.
        waitUntil("the result", () -> "Level 1 added to button 1".equals(ShadowToast.getTextOfLatestToast()));
        byte[] id = shadowOf(link).getLatestWrittenBytes();
        // Six fixed bytes, then three bytes of card id.
        assertArrayEquals(new byte[] {(byte) 0xD4, 0x06, 0x01, 0, 0, 0}, Arrays.copyOf(id, 6));
        // Assembles the last three bytes big-endian; bytes 0x00 0x00 0x65, for example, give 101.
        int cardId = ((id[6] & 0xFF) << 16) | ((id[7] & 0xFF) << 8) | (id[8] & 0xFF);
        assertTrue("card id " + cardId, cardId >= 101 && cardId < 200);
        // The button dialog closes once the write is done.
        assertFalse(config.isShowing());
    }

    // a lift controller; an empty id is refused
    @Test
    public void guardHouseRegistersCardIdOnLiftController() throws Exception {
        BluetoothDevice controller = nearby("AA:BB:CC:00:30:02", "Lift Controller");
        bleConfiguration();
        next(R.id.btn_ble_controller, ConfigureBLEControllerFragment.class);
        waitUntil("the controllers nearby", () -> texts().contains("Lift Controller"));
        tapText("Lift Controller");
        BluetoothGatt link = accept(controller, "0000fee9-0000-1000-8000-00805f9b34fb", "d44bc439-abfd-45a2-b575-925416129600");
        waitUntil("the controller", () -> view(R.id.btn_add_id).isShown());
        click(R.id.btn_add_id);
        // An empty id gets a field error, and 824 checks that nothing was written to the
        // controller.
        assertEquals("Field required", this.<EditText>view(R.id.edt_controller_id).getError().toString());
        assertNull(shadowOf(link).getLatestWrittenBytes());
        fill(R.id.edt_controller_id, "4660");
        click(R.id.btn_add_id);
        // 4660 is 0x1234, so in three big-endian bytes it is 0x00 0x12 0x34, after the fixed A3 04
        // 01.
        assertArrayEquals(new byte[] {(byte) 0xA3, 0x04, 0x01, 0x00, 0x12, 0x34}, shadowOf(link).getLatestWrittenBytes());
        assertEquals(app().getString(R.string.txt_id_added), ShadowToast.getTextOfLatestToast());
    }

    // an id mistyped too long for the controller is refused on the form
    @Test
    public void guardHouseGetsOverlongControllerIdRefused() throws Exception {
        BluetoothDevice controller = nearby("AA:BB:CC:00:30:02", "Lift Controller");
        bleConfiguration();
        next(R.id.btn_ble_controller, ConfigureBLEControllerFragment.class);
        tapText("Lift Controller");
        BluetoothGatt link = accept(controller, "0000fee9-0000-1000-8000-00805f9b34fb", "d44bc439-abfd-45a2-b575-925416129600");
        waitUntil("the controller", () -> view(R.id.btn_add_id).isShown());
        // 46600000000 is above 16,777,215, the most three bytes hold, and above the int maximum of
        // 2,147,483,647.
        fill(R.id.edt_controller_id, "46600000000");
        click(R.id.btn_add_id);
        assertEquals("Invalid value", this.<EditText>view(R.id.edt_controller_id).getError().toString());
        // The error stops the command, so nothing is written to the link.
        assertNull(shadowOf(link).getLatestWrittenBytes());
    }

    @Test
    public void guardHouseViewsSecurityCompanyAndGuards() throws Exception {
        home(GUARD_HOUSE);
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("Profile"));
        tapText("Profile");
        waitUntil("the company", () -> texts().contains("SafeGuard Security"));
        assertTrue(texts().contains("+66 2 222 0000"));
        // Back leaves the profile page for the menu.
        current.onBackPressed();
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("Guards"));
        tapText("Guards");
        waitUntil("the guards", () -> texts().contains("Gary Guard") && texts().contains("Hana Guardhouse"));
    }

    // a patrol guard taps the own photo in the More tab; the menu stays, nothing breaks
    @Test
    public void guardTapsOwnPhotoInMore() throws Exception {
        home(GUARD);
        tapText("MORE");
        waitUntil("the menu", () -> shown() instanceof MoreUserMenuFragment);
        click(R.id.img_profile_photo);
        // The tap on the own photo must leave the More menu on screen.
        assertTrue(shown() instanceof MoreUserMenuFragment);
    }

    @Test
    public void guardHouseOpensAppLock() throws Exception {
        // Installs a package with a launcher activity, so the app's launch of the app lock
        // resolves to LockActivity.
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo lock = new PackageInfo();
        lock.packageName = "com.ixririx.pruksa.app_lock";
        pm.installPackage(lock);
        ComponentName screen = new ComponentName(lock.packageName, lock.packageName + ".LockActivity");
        pm.addActivityIfNotPresent(screen);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(screen, launcher);
        home(GUARD_HOUSE);
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("App lock"));
        tapText("App lock");
        assertEquals(screen, shadowOf(app()).getNextStartedActivity().getComponent());
    }

    @Test
    public void guardLeavesKioskTerminalWithPassword() throws Exception {
        // This device model makes the app act as a kiosk terminal; the password is the one the
        // system settings hold.
        ShadowBuild.setModel("Android Handheld Terminal");
        Settings.System.putString(app().getContentResolver(), "SECURITY_SETTINGS_PASSWORD", "2468");
        home(GUARD);
        // The default 0 means only a 1 the app wrote passes this check.
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), "sys.home_key_to_app", 0));
        current.onBackPressed();
        // Two back presses bring up the exit dialog, whose password decides.
        current.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        ((EditText) exit.findViewById(R.id.edt_input)).setText("1111");
        showing(exit.findViewById(R.id.btn_ok)).performClick();
        // A wrong password keeps the home open.
        assertFalse(current.isFinishing());
        ((EditText) exit.findViewById(R.id.edt_input)).setText("2468");
        showing(exit.findViewById(R.id.btn_ok)).performClick();
        assertTrue(current.isFinishing());
        // Here the default is 1, so only a 0 written on leaving passes this check.
        assertEquals(0, Settings.System.getInt(app().getContentResolver(), "sys.home_key_to_app", 1));
    }

    // set up the crop areas of an IC, then a test capture of one: the OCR engine reads the
    // card's ID number and name into the form.
    @Test
    public void guardSetsUpAndTestsOcrForIdCards() throws Exception {
        ocrSettings();
        click(R.id.sw_enable_ocr);
        // The switch saves "Y" as ocrIsEnabled in iNeighbourAppPref.
        assertEquals("Y", app().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE).getString("ocrIsEnabled", ""));
        BufferedImage myKad = idCard("850101-14-5678", "WANDA WALKIN");
        ocrArea(R.id.btn_Ic, myKad);
        // After the IC areas are saved, the ID status shows the green check while the licence, not
        // set up, still shows the decline icon.
        assertEquals(R.drawable.icn_checked_green, shadowOf(this.<ImageView>view(R.id.iv_id_status).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icn_decline1, shadowOf(this.<ImageView>view(R.id.iv_license_status).getDrawable()).getCreatedFromResId());
        click(R.id.btn_test_capture);
        // The test capture asks which document type; the IC button uses the areas just saved.
        dialogTap(R.id.btn_Ic);
        photo(current, myKad);
        // the card is the saved area of the photo turned upright; the head photo is shown at 60%
        Bitmap card = ((BitmapDrawable) this.<ImageView>view(R.id.iv_id_license).getDrawable()).getBitmap();
        Bitmap head = ((BitmapDrawable) this.<ImageView>view(R.id.iv_head_photo).getDrawable()).getBitmap();
        // 240 x 384 is 60% of the 400 x 640 card: 400 x 0.6 = 240 and 640 x 0.6 = 384.
        assertEquals(List.of(400, 640, 240, 384), List.of(card.getWidth(), card.getHeight(), head.getWidth(), head.getHeight()));
        assertTrue(dialogTexts().contains("Capturing data"));
        // The "Capturing data" dialog stays until the OCR has finished.
        waitUntil("the OCR", () -> !dialogTexts().contains("Capturing data"));
        // The number is read without its dashes: "850101-14-5678" becomes "850101145678".
        assertEquals("850101145678", this.<EditText>view(R.id.edt_id_no).getText().toString());
        // the name is small print: its first word is what every machine's engine reads alike
        String name = this.<EditText>view(R.id.edt_name).getText().toString();
        assertTrue(name, name.startsWith("WANDA "));
    }

    // a test capture of a passport whose machine-readable lines run down to its foot: the OCR reads
    // the passport number off them into the form
    @Test
    public void guardTestsOcrOnPassportWithMrzAtItsFoot() throws Exception {
        ocrSettings();
        BufferedImage passport = passport("P<MYSWALKIN<<WANDA<<<<<<<<<<<<<<<<<<<<<<<<<<", "A24579025<MYS8501014F3001015<<<<<<<<<<<<<<06");
        ocrArea(R.id.btn_passport, passport);
        click(R.id.btn_test_capture);
        dialogTap(R.id.btn_passport);
        photo(current, passport);
        waitUntil("the OCR", () -> !dialogTexts().contains("Capturing data"));
        // A24579025 is the first nine characters of the second machine-readable line.
        assertEquals("A24579025", this.<EditText>view(R.id.edt_id_no).getText().toString());
    }

    // ---- steps ----

    /** Signs in as a guard who allowed the contacts prompt, and waits for the first contact sync to end. */
    private void home(String email) throws Exception {
        // Granted before sign-in, so the first sync and the camera need no prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CAMERA);
        // A fresh provider for each sign-in through home(); contacts points to it.
        contacts = DeviceContacts.install();
        // the device plays the app's sounds (a short clip each)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        signIn(email);
        follow(SecurityHomeActivityBM.class);
        waitUntil("the guard home", () -> shown() instanceof SecurityHomeBottomMenuFragment);
        waitUntil("the contact sync", () -> dialogTexts().contains(app().getString(R.string.txt_system_updated)));
        // Closing the sync's dialog leaves each test starting with no dialog on top.
        dialogTap(R.id.btn_ok);
    }

    /**
     * A BLE controller in range, with Bluetooth on; one with a name advertises the lift service
     * (fee9). The system binds the app's own BLELiftService for the link.
     */
    private BluetoothDevice nearby(String address, String name) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth on, so the app finds an adapter ready to scan and connect.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (name != null) {
            shadowOf(device).setName(name);
            byte[] fee9 = {0x03, 0x03, (byte) 0xE9, (byte) 0xFE};
            // ScanRecord.parseFromBytes is reached by reflection rather than called directly.
            ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) fee9);
            // A scan result of rssi -50 and timestamp 0 makes the device show up in a scan.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
        }
        // The service is created here, and its binder is registered so the app's bindService to
        // BLELiftService gets this instance.
        BLELiftService link = Robolectric.setupService(BLELiftService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BLELiftService.class), link.onBind(null));
        return device;
    }

    /** The guard house opens the BLE configuration from the lift access screen. */
    private void bleConfiguration() throws Exception {
        home(GUARD_HOUSE);
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("Lift access"));
        tapText("Lift access");
        waitUntil("the lifts", () -> shown() instanceof LiftAccessListingFragment);
        next(R.id.fab_configuration, SelectBLEConfigurationFragment.class);
    }

    /** The controller takes the app's latest connection and offers its command characteristic. */
    private BluetoothGatt accept(BluetoothDevice controller, String service, String characteristic) {
        List<BluetoothGatt> links = shadowOf(controller).getBluetoothGatts();
        // Waits for the app to open a link to the device.
        waitUntil("the connection", () -> !links.isEmpty());
        // Each connect adds a link, so the newest one is taken.
        BluetoothGatt link = links.get(links.size() - 1);
        BluetoothGattService offered = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        offered.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service becomes discoverable before the connection is reported, so the app can find
        // the characteristic once connected.
        shadowOf(link).addDiscoverableService(offered);
        // Reports the link as connected, which starts the app's side of the exchange; the idle
        // lets it run.
        shadowOf(link).notifyConnection(controller.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        return link;
    }

    /** Taps a control of the home and waits for the screen it opens. */
    private void open(int id, Class<? extends Fragment> screen) throws Exception {
        // Same as next(); the name only says the tap starts from the home.
        next(id, screen);
    }

    private void next(int id, Class<? extends Fragment> screen) throws Exception {
        click(id);
        // Waits on the fragment's class, so a screen of the wrong type times out with its name.
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(shown()));
        // Then settle() gives the new screen time to load before the test reads it.
        settle();
    }

    /** Picks a date in the date field's picker, as a user would. */
    private void pickDate(int field, LocalDate date) {
        click(field);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker counts months from 0, so March (3) is passed as 2.
        d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // Confirms through the picker's OK button, as a user would, so the app's date listener
        // runs.
        showing(d.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the OCR settings from the guard's More tab. */
    private void ocrSettings() throws Exception {
        // Storage permissions come first, so the OCR screens can save and read photos without a
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        home(GUARD);
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("Settings"));
        tapText("Settings");
        waitUntil("settings", () -> texts().contains("OCR settings"));
        tapText("OCR settings");
        waitUntil("ocr", () -> shown() instanceof OCRSettingsFragment);
    }

    /** Sets the crop areas of a document type (its button in the type dialog) on a photo of one, and saves them. */
    private void ocrArea(int type, BufferedImage shot) throws Exception {
        // Kept so the test can go back to the settings screen after the crop activity ends.
        Activity home = current;
        click(R.id.img_setting);
        dialogTap(type);
        follow(OCRCropActivity.class);
        photo(current, shot);
        // The first submit changes the page, which then shows a "Submit" text; the second tap and
        // the OK save the areas.
        tap(R.id.btn_submit);
        assertTrue(texts().contains("Submit"));
        tap(R.id.btn_submit);
        dialogTap(R.id.btn_ok);
        // Saving ends the crop activity.
        assertTrue(current.isFinishing());
        backTo(home);
        waitUntil("the saved setting", () -> texts().stream().anyMatch(t -> t.startsWith("Last updated on 1")));
    }

    /** The camera app: takes a photo into the file the app asked for, and returns to it. */
    private void photo(Activity asker, BufferedImage shot) throws Exception {
        // The next started activity must be the app's capture request.
        Intent camera = shadowOf(app()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is taken by the output URI's last path segment under external storage, where
        // the app then expects the photo.
        File file = new File(Environment.getExternalStorageDirectory(), out.getLastPathSegment());
        // Writes the shot as a JPEG into that file.
        ImageIO.write(shot, "jpg", file);
        // Returns RESULT_OK with no data intent, so the app must read the photo from the file it
        // named.
        shadowOf(asker).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A 450 x 640 photo of a passport's data page, which the app turns a quarter clockwise into the
     * 640 x 450 page: its two machine-readable lines at its foot, the second ending 6 above it.
     */
    private static BufferedImage passport(String line1, String line2) {
        BufferedImage shot = new BufferedImage(450, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        // With the translate and rotate, a page point (x, y) lands at image pixel (y, 640 - x):
        // page (20, 444) lands at (444, 620). A quarter turn clockwise brings it back to (20,
        // 444).
        g.translate(0, 640);
        g.rotate(-Math.PI / 2);
        g.setColor(Color.WHITE);
        // The white fill covers the whole 640 x 450 page, which is the whole image once turned.
        g.fillRect(0, 0, 640, 450);
        g.setColor(Color.BLACK);
        // A monospaced font gives every character of the machine-readable lines the same width.
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        g.drawString(line1, 20, 422);
        // The second line's baseline, at 444, is the foot of the line.
        g.drawString(line2, 20, 444);
        g.dispose();
        return shot;
    }

    /**
     * A 640 x 400 photo of a MyKad, which the app turns a quarter clockwise into a 400 x 640 card:
     * the ID number and the name large at its left, where the card's parser reads them (at twice
     * this size, at 110 and 320 from the top).
     */
    private static BufferedImage idCard(String idNo, String name) {
        BufferedImage shot = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        // As with the passport, a card point (x, y) lands at image pixel (y, 400 - x): the ID
        // number at (16, 75) lands at (75, 384).
        g.translate(0, 400);
        g.rotate(-Math.PI / 2);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 640);
        g.setColor(Color.BLACK);
        // The ID number is drawn at 28, larger than the 16 of the name.
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(idNo, 16, 75);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.drawString(name, 16, 178);
        g.dispose();
        return shot;
    }

    /** Hands the scanner a detected code, as the camera pipeline would. */
    @SuppressWarnings("unchecked")
    private void scan(String code) throws Exception {
        // Reads the private qrDetector field of the shown fragment, so the scanner page must be on
        // top.
        Field f = ScanQRcodeFragment2.class.getDeclaredField("qrDetector");
        f.setAccessible(true);
        Barcode b = new Barcode();
        b.rawValue = code;
        SparseArray<Barcode> items = new SparseArray<>();
        // One barcode at key 0 holds the code as its raw value.
        items.put(0, b);
        ((Detector<Barcode>) f.get(shown())).receiveDetections(new Detector.Detections<>(items));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a visible text as a user would: the list row it is in, or its nearest clickable view. */
    private void tapText(String text) {
        View[] found = new View[1];
        // Looks in the whole window; the one-element array carries the match out of the lambda.
        waitUntil("text " + text, () -> (found[0] = findText(current.getWindow().getDecorView(), text)) != null);
        View v = found[0];
        // Walks up the parents until a view sits directly in an AdapterView or has a click
        // listener; if neither is found, nothing is clicked.
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                int pos = list.getPositionForView(x);
                // A list row is clicked through its list, so the item-click listener gets the
                // row's position and id.
                list.performItemClick(showing(x), pos, list.getItemIdAtPosition(pos));
                break;
            }
            if (x.hasOnClickListeners()) {
                showing(x).performClick();
                break;
            }
        }
        // Idles even when nothing was clicked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the list on screen that shows the text. */
    private View row(String text) {
        ViewGroup list = find(shown().getView(), android.widget.AbsListView.class);
        // Only the rows laid out on screen are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            collect(list.getChildAt(i), t);
            if (t.contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The message lists the screen's texts, so a failure shows what was there.
        throw new AssertionError("no row " + text + " in " + texts());
    }

    private void tapIn(View parent, int id) {
        // findViewById on the row finds the control of that row only.
        showing(parent.findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Rec visitor(String identityNo) {
        // Returns the first record in table order with this ID number.
        for (Rec v : server.table("visitors")) {
            if (identityNo.equals(v.s("identityNo"))) {
                return v;
            }
        }
        throw new AssertionError("no visitor " + identityNo);
    }

    private void settle() throws Exception {
        // Ten rounds of waitUntil with an always-true condition and a 30 ms sleep, some 300 ms in
        // all.
        for (int i = 0; i < 10; i++) {
            waitUntil("", () -> true);
            Thread.sleep(30);
        }
    }

    private Fragment shown() {
        // The cast fails on any activity that is not an AppCompatActivity; the result is null when
        // the container holds no fragment.
        return ((AppCompatActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** A view of the screen on top (hidden screens below keep views with the same ids). */
    private <V extends View> V view(int id) {
        // Searches only the top fragment's views, so a hidden screen below with the same id is not
        // found.
        V v = shown().getView().findViewById(id);
        // The message names the id by its resource entry name.
        assertNotNull("no view " + app().getResources().getResourceEntryName(id) + " on " + shown(), v);
        return v;
    }

    private void click(int id) {
        showing(view(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fill(int id, String text) {
        // Sets the text only; no click and no looper idle.
        this.<EditText>view(id).setText(text);
    }

    private void pick(int spinner, int position) {
        // Waits for more than position choices: position 2 needs at least 3.
        waitUntil("choices", () -> this.<AdapterView<?>>view(spinner).getCount() > position);
        showing(this.<AdapterView<?>>view(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dialogTap(int id) {
        // The latest dialog must be showing and must hold the view; a dismissed dialog does not
        // count.
        waitUntil("a dialog with " + app().getResources().getResourceEntryName(id), () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null);
        // Taps the view in the latest dialog, then idles so its handler runs.
        showing(ShadowDialog.getLatestDialog().findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the dialog on top. */
    private List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty list when no dialog was shown or the latest one was dismissed.
        if (d != null && d.isShowing()) {
            collect(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** The texts on screen. */
    private List<String> texts() {
        List<String> out = new ArrayList<>();
        // Collects every text in the current activity's whole window, not only the top fragment's
        // view.
        collect(current.getWindow().getDecorView(), out);
        return out;
    }

    private static <T> T find(View v, Class<T> cls) {
        // Depth-first: returns the first match, parents before children, or null when none is
        // found.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }
}
