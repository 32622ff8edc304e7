package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.content.Intent;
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
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.activity.OCRCropActivity;
import com.ixririx.pruksa.fragment.ScanQRResidentFragment;
import com.ixririx.pruksa.fragment.ScanQRSelectionFragment;
import com.ixririx.pruksa.fragment.ScanQRcodeFragment2;
import com.ixririx.pruksa.fragment.VisitorBlacklistedNewFragment;
import com.ixririx.pruksa.fragment.VisitorCheckedInNewFragment;
import com.ixririx.pruksa.fragment.VisitorHistoryFragment;
import com.ixririx.pruksa.fragment.VisitorProfileFragment;
import com.ixririx.pruksa.fragment.VisitorPreRegisterNewFragment;
import com.ixririx.pruksa.fragment.Security.OCRSettingsFragment;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew1;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew2;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew4;
import com.ixririx.pruksa.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.Security.UnitDetailsFragment;
import com.ixririx.pruksa.fragment.Security.UpdateDetailsFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import server.Rec;

/** Jobs of the security guards (jobs.md §3 D, 91-108), each from the launcher. */
public class GuardJobsTest extends AppTest {
    private static final String GUARD = "guard@greenpark.test";
    private static final String GUARD_HOUSE = "guardhouse@greenpark.test";
    private static final String ADMIN = "admin@greenpark.test";

    private DeviceContacts contacts;

    // #91
    @Test
    public void guardRegistersAndChecksInWalkInVisitor() throws Exception {
        home(GUARD);
        open(R.id.btn_walkin, RegisterWalkInVisitorNew1.class);
        click(R.id.ll_walkin);
        fill(R.id.edt_id_no, "X9990001");
        next(R.id.btn_next, RegisterWalkInVisitorNew2.class);
        pick(R.id.spin_unit_no, 1);
        pick(R.id.spin_resident_name, 1);
        next(R.id.btn_next, RegisterWalkInVisitorNew4.class);
        assertEquals("X9990001", this.<EditText>view(R.id.edt_id_no).getText().toString());
        fill(R.id.edt_name, "Wanda Walkin");
        click(R.id.btn_check_in);
        waitUntil("the result", () -> dialogTexts().contains("Visitor checked in"));
        dialogTap(R.id.btn_ok);
        waitUntil("the checked-in list", () -> shown() instanceof VisitorCheckedInNewFragment);
        waitUntil("the new row", () -> texts().contains("WANDA WALKIN"));
        Rec v = visitor("X9990001");
        assertEquals("I", v.s("status"));
        assertEquals(1, v.i("residentId"));
        assertEquals(6, v.i("guardId"));
    }

    // #92
    @Test
    public void guardChecksInInvitedVisitorByQrCode() throws Exception {
        home(GUARD);
        open(R.id.btn_switch, ScanQRSelectionFragment.class);
        next(R.id.ivVisitorQr, ScanQRcodeFragment2.class);
        scan("QREDDI0006");
        waitUntil("the registration", () -> shown() instanceof RegisterWalkInVisitorNew1);
        assertEquals("E6660006", this.<EditText>view(R.id.edt_id_no).getText().toString());
        next(R.id.btn_next, RegisterWalkInVisitorNew2.class);
        assertTrue(texts().contains("Nina Neighbour (B-01-01, Block B)"));
        next(R.id.btn_next, RegisterWalkInVisitorNew4.class);
        assertEquals("EDDIE EARLY", this.<EditText>view(R.id.edt_name).getText().toString());
        click(R.id.btn_check_in);
        waitUntil("the result", () -> dialogTexts().contains("Visitor checked in"));
        assertEquals("I", visitor("E6660006").s("status"));
        assertTrue(server.actions().contains("checkInVisitor2"));
    }

    // #93
    @Test
    public void guardChecksOutVisitorByPass() throws Exception {
        home(GUARD);
        open(R.id.btn_switch, ScanQRSelectionFragment.class);
        next(R.id.ivVisitorPass, ScanQRcodeFragment2.class);
        scan("P001");
        waitUntil("the visitor", () -> dialogTexts().contains("Walter Walkin"));
        dialogTap(R.id.btn_check_out);
        settle();
        System.out.println("SHOWN " + shown() + " TEXTS " + texts() + " DIALOG " + dialogTexts());
        System.out.println("ACTIONS " + server.actions());
        assertEquals("O", visitor("W5550001").s("status"));
    }

    // #94
    @Test
    public void guardLogsResidentInByResidentQrCode() throws Exception {
        home(GUARD);
        open(R.id.btn_switch, ScanQRSelectionFragment.class);
        next(R.id.ivVisitorQr, ScanQRcodeFragment2.class);
        scan("R1-1");
        waitUntil("the resident", () -> shown() instanceof ScanQRResidentFragment);
        assertTrue(texts().containsAll(List.of("Rina Resident", "A-01-01")));
        click(R.id.btn_in);
        waitUntil("the scanner", () -> shown() instanceof ScanQRcodeFragment2);
        assertEquals("Resident checked in", ShadowToast.getTextOfLatestToast());
        Rec entry = server.table("residentEntries").get(0);
        assertEquals(List.of(1, 1, "IN", 6), List.of(entry.i("residentId"), entry.i("unitId"), entry.s("type"), entry.i("guardId")));
    }

    // #94: a resident code of another neighbourhood is refused, with nothing logged
    @Test
    public void guardGetsResidentOfAnotherNeighbourhoodRefused() throws Exception {
        home(GUARD);
        open(R.id.btn_switch, ScanQRSelectionFragment.class);
        next(R.id.ivVisitorQr, ScanQRcodeFragment2.class);
        scan("R10-6");
        waitUntil("the refusal", () -> dialogTexts().contains("Invalid resident qrcode"));
        assertTrue(shown() instanceof ScanQRcodeFragment2);
        assertTrue(server.table("residentEntries").isEmpty());
    }

    // #95
    @Test
    public void guardChecksInExpectedVisitorFromArrivals() throws Exception {
        home(GUARD);
        open(R.id.btn_visitor, VisitorPreRegisterNewFragment.class);
        waitUntil("the arrivals", () -> texts().contains("Eddie Early"));
        tapIn(row("Eddie Early"), R.id.img_security_checkIn);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_txt_dialog)).setText("p002");
        dialogTap(R.id.btn_check_in1);
        settle();
        System.out.println("SHOWN " + shown() + " TEXTS " + texts() + " DIALOG " + dialogTexts());
        System.out.println("ACTIONS " + server.actions());
        Rec v = visitor("E6660006");
        assertEquals("I", v.s("status"));
        assertEquals("P002", v.s("visitPass"));
    }

    // #96
    @Test
    public void guardChecksOutVisitorFromCheckedInList() throws Exception {
        home(GUARD);
        open(R.id.btn_directory, VisitorCheckedInNewFragment.class);
        waitUntil("the checked-in list", () -> texts().contains("Walter Walkin"));
        tapIn(row("Walter Walkin"), R.id.img_security_checkout);
        dialogTap(R.id.btn_positive);
        settle();
        System.out.println("SHOWN " + shown() + " TEXTS " + texts() + " DIALOG " + dialogTexts());
        System.out.println("ACTIONS " + server.actions());
        assertEquals("O", visitor("W5550001").s("status"));
    }

    // #97
    @Test
    public void guardReportsCheckedInVisitorForBlacklist() throws Exception {
        home(GUARD);
        open(R.id.btn_directory, VisitorCheckedInNewFragment.class);
        waitUntil("the checked-in list", () -> texts().contains("Walter Walkin"));
        tapText("Walter Walkin");
        waitUntil("the profile", () -> shown() instanceof VisitorProfileFragment && texts().contains("Blacklist"));
        click(R.id.btn_security_blacklist);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_txt_dialog)).setText("Broke the barrier");
        dialogTap(R.id.btn_check_in1);
        waitUntil("the result", () -> dialogTexts().toString().contains("Blacklisted successfully"));
        Rec v = visitor("W5550001");
        assertEquals("PB", v.s("status"));
        assertEquals("Broke the barrier", ((Rec) v.get("blacklisted")).s("remark"));
    }

    // #97, #98 +mgmt
    @Test
    public void ownerWhitelistsBlacklistedVisitor() throws Exception {
        signIn(ADMIN);
        follow(CommitteeHomeActivityBM.class);
        waitUntil("the home", () -> shown() != null);
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("Blacklisted"));
        tapText("Blacklisted");
        waitUntil("the blacklist", () -> texts().contains("Bruno Banned"));
        tapText("Bruno Banned");
        waitUntil("the profile", () -> shown() instanceof VisitorProfileFragment && texts().contains("Whitelist"));
        assertTrue(texts().contains("Damaged property"));
        click(R.id.btn_whitelist);
        settle();
        System.out.println("SHOWN " + shown() + " TEXTS " + texts() + " DIALOG " + dialogTexts());
        dialogTap(R.id.btn_positive);
        settle();
        System.out.println("SHOWN " + shown() + " TEXTS " + texts() + " DIALOG " + dialogTexts());
        System.out.println("ACTIONS " + server.actions());
        assertEquals("O", visitor("BL0001").s("status"));
        assertTrue(server.table("blacklist").isEmpty());
    }

    // #98
    @Test
    public void guardHouseReviewsBlacklist() throws Exception {
        home(GUARD_HOUSE);
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("Blacklisted"));
        tapText("Blacklisted");
        waitUntil("the blacklist", () -> shown() instanceof VisitorBlacklistedNewFragment && texts().contains("Bruno Banned"));
        assertTrue(texts().contains("BL0001"));
        assertEquals(false, texts().contains("Walter Walkin"));
    }

    // #99
    @Test
    public void guardSearchesVisitorHistoryByDates() throws Exception {
        home(GUARD);
        open(R.id.btn_directory, VisitorCheckedInNewFragment.class);
        current.findViewById(R.id.toolbar_icon).performClick();
        waitUntil("the history", () -> shown() instanceof VisitorHistoryFragment && texts().contains("Bruno Banned"));
        LocalDate today = LocalDate.now();
        pickDate(R.id.vh_edt_first_date, today.minusDays(1));
        pickDate(R.id.vh_edt_last_date, today);
        click(R.id.vh_btn_search);
        waitUntil("the results", () -> !texts().contains("Bruno Banned"));
        settle();
        System.out.println("SHOWN " + shown() + " TEXTS " + texts() + " DIALOG " + dialogTexts());
        assertTrue(texts().contains("Walter Walkin"));
        Rec q = server.requests().get(server.requests().size() - 1);
        assertEquals(today.minusDays(1).toString(), q.s("sSearchFrom"));
    }

    // #100
    @Test
    public void guardCallsResidentThroughIntercom() throws Exception {
        home(GUARD);
        tapText("INTERCOM");
        waitUntil("the blocks", () -> texts().contains("Block A"));
        tapText("Block A");
        waitUntil("the units", () -> texts().contains("A-01-01"));
        tapText("A-01-01");
        waitUntil("the unit", () -> shown() instanceof UnitDetailsFragment && texts().contains("Omar Owner"));
        tapIn(row("Omar Owner"), R.id.img_call);
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+66 81 000 0002", dial.getData().toString());
    }

    // #101
    @Test
    public void guardOpensStoreForNewerVersion() throws Exception {
        home(GUARD);
        open(R.id.toolbar_home_sync_icon, UpdateDetailsFragment.class);
        waitUntil("the latest version", () -> texts().contains("v1.1"));
        assertTrue(texts().contains("v1.0"));
        click(R.id.btn_app_update);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=com.ixririx.pruksa", store.getData().toString());
    }

    // #102
    @Test
    public void guardSyncsNeighbourhoodContacts() throws Exception {
        home(GUARD);
        open(R.id.toolbar_home_sync_icon, UpdateDetailsFragment.class);
        click(R.id.btn_system_update);
        waitUntil("the sync", () -> contacts.phones().contains("A-01-01 - Omar Owner: +66 81 000 0002 (pruksa)"));
        assertTrue(contacts.phones().contains("Fire station: 199 (i-Neighbour)"));
        assertFalse(contacts.phones().contains("A-01-01 - Block A - Omar Owner: +66 81 000 0002 (pruksa)"));
        waitUntil("the result", () -> dialogTexts().contains(app().getString(R.string.txt_system_updated)));
    }

    // #105
    @Test
    public void guardHouseViewsSecurityCompanyAndGuards() throws Exception {
        home(GUARD_HOUSE);
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("Profile"));
        tapText("Profile");
        waitUntil("the company", () -> texts().contains("SafeGuard Security"));
        assertTrue(texts().contains("+66 2 222 0000"));
        current.onBackPressed();
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("Guards"));
        tapText("Guards");
        waitUntil("the guards", () -> texts().contains("Gary Guard") && texts().contains("Hana Guardhouse"));
    }

    // #107
    @Test
    public void guardHouseOpensAppLock() throws Exception {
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

    // #108
    @Test
    public void guardLeavesKioskTerminalWithPassword() throws Exception {
        ShadowBuild.setModel("Android Handheld Terminal");
        Settings.System.putString(app().getContentResolver(), "SECURITY_SETTINGS_PASSWORD", "2468");
        home(GUARD);
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), "sys.home_key_to_app", 0));
        current.onBackPressed();
        current.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        ((EditText) exit.findViewById(R.id.edt_input)).setText("1111");
        exit.findViewById(R.id.btn_ok).performClick();
        assertFalse(current.isFinishing());
        ((EditText) exit.findViewById(R.id.edt_input)).setText("2468");
        exit.findViewById(R.id.btn_ok).performClick();
        assertTrue(current.isFinishing());
        assertEquals(0, Settings.System.getInt(app().getContentResolver(), "sys.home_key_to_app", 1));
    }

    // #106
    @Test
    public void guardSetsUpAndTestsOcrForIdCards() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        home(GUARD);
        tapText("MORE");
        waitUntil("the menu", () -> texts().contains("Settings"));
        tapText("Settings");
        waitUntil("settings", () -> texts().contains("OCR settings"));
        tapText("OCR settings");
        waitUntil("ocr", () -> shown() instanceof OCRSettingsFragment);
        Activity home = current;
        click(R.id.sw_enable_ocr);
        click(R.id.img_setting);
        dialogTap(R.id.btn_Ic);
        follow(OCRCropActivity.class);
        photo(current);
        System.out.println("CROP TEXTS " + texts() + " DIALOG " + dialogTexts());
        tap(R.id.btn_submit);
        System.out.println("CROP TEXTS " + texts() + " DIALOG " + dialogTexts());
        tap(R.id.btn_submit);
        System.out.println("CROP TEXTS " + texts() + " DIALOG " + dialogTexts());
        dialogTap(R.id.btn_ok);
        System.out.println("FINISHING " + current.isFinishing() + " " + app().getSharedPreferences("sharedPrefIc", 0).getAll()+ app().getSharedPreferences("shareCropPrefIc", 0).getAll());
        backTo(home);
        System.out.println("SHOWN " + shown() + " TEXTS " + texts() + " DIALOG " + dialogTexts());
        click(R.id.btn_test_capture);
        dialogTap(R.id.btn_Ic);
        photo(current);
        System.out.println("SHOWN " + shown() + " TEXTS " + texts() + " DIALOG " + dialogTexts());
        waitUntil("the OCR", () -> !dialogTexts().contains("Capturing data"));
        System.out.println("SHOWN " + shown() + " TEXTS " + texts() + " DIALOG " + dialogTexts());
    }

    // ---- steps ----

    /** Signs in as a guard who allowed the contacts prompt, and waits for the first contact sync. */
    private void home(String email) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CAMERA);
        contacts = DeviceContacts.install();
        // the device plays the app's sounds (a short clip each)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        signIn(email);
        follow(SecurityHomeActivityBM.class);
        waitUntil("the guard home", () -> shown() instanceof SecurityHomeBottomMenuFragment);
        waitUntil("the contact sync", () -> !contacts.phones().isEmpty());
        settle();
    }

    /** Taps a control of the home and waits for the screen it opens. */
    private void open(int id, Class<? extends Fragment> screen) throws Exception {
        next(id, screen);
    }

    private void next(int id, Class<? extends Fragment> screen) throws Exception {
        click(id);
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(shown()));
        settle();
    }

    /** Picks a date in the date field's picker, as a user would. */
    private void pickDate(int field, LocalDate date) {
        click(field);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app: takes a photo into the file the app asked for, and returns to it. */
    private void photo(Activity asker) throws Exception {
        Intent camera = shadowOf(app()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(Environment.getExternalStorageDirectory(), out.getLastPathSegment());
        BufferedImage card = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(card, "jpg", file);
        shadowOf(asker).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the scanner a detected code, as the camera pipeline would. */
    @SuppressWarnings("unchecked")
    private void scan(String code) throws Exception {
        Field f = ScanQRcodeFragment2.class.getDeclaredField("qrDetector");
        f.setAccessible(true);
        Barcode b = new Barcode();
        b.rawValue = code;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, b);
        ((Detector<Barcode>) f.get(shown())).receiveDetections(new Detector.Detections<>(items));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a visible text as a user would: the list row it is in, or its nearest clickable view. */
    private void tapText(String text) {
        View v = findText(current.getWindow().getDecorView(), text);
        assertNotNull("no text " + text + " in " + texts(), v);
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                int pos = list.getPositionForView(x);
                list.performItemClick(x, pos, list.getItemIdAtPosition(pos));
                break;
            }
            if (x.hasOnClickListeners()) {
                x.performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The row of the list on screen that shows the text. */
    private View row(String text) {
        ViewGroup list = find(shown().getView(), android.widget.AbsListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            collect(list.getChildAt(i), t);
            if (t.contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts());
    }

    private void tapIn(View parent, int id) {
        parent.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Rec visitor(String identityNo) {
        for (Rec v : server.table("visitors")) {
            if (identityNo.equals(v.s("identityNo"))) {
                return v;
            }
        }
        throw new AssertionError("no visitor " + identityNo);
    }

    private void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            waitUntil("", () -> true);
            Thread.sleep(30);
        }
    }

    private Fragment shown() {
        return ((AppCompatActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** A view of the screen on top (hidden screens below keep views with the same ids). */
    private <V extends View> V view(int id) {
        V v = shown().getView().findViewById(id);
        assertNotNull("no view " + app().getResources().getResourceEntryName(id) + " on " + shown(), v);
        return v;
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fill(int id, String text) {
        this.<EditText>view(id).setText(text);
    }

    private void pick(int spinner, int position) {
        this.<AdapterView<?>>view(spinner).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dialogTap(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the dialog on top. */
    private List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            collect(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** The texts on screen. */
    private List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(current.getWindow().getDecorView(), out);
        return out;
    }

    private static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            out.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
