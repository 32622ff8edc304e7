package com.ixririx.pruksa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixririx.pruksa.BLE_lift.BLEBoomGateService;
import com.ixririx.pruksa.BLE_lift.BLELiftService;
import com.ixririx.pruksa.activity.BoomGateNearbyActivity;
import com.ixririx.pruksa.fragment.CommunityFormsResponseDetailsFragment;
import com.ixririx.pruksa.fragment.CommunityFormsResponseListingFragment;
import com.ixririx.pruksa.fragment.CommunityFormsViewEditFragment;
import com.ixririx.pruksa.merchant.ActivityCategoryStore;
import com.ixririx.pruksa.merchant.ActivityReview;
import com.ixririx.pruksa.merchant.ActivityStoreDetails;
import com.ixririx.pruksa.merchant.ExploreFragment;
import com.ixririx.pruksa.merchant.FavouriteFragment;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import server.Rec;

/** Resident community jobs: the boom gate on arrival, iMerchants, community forms. */
public class ResidentCommunityJobsTest extends ResidentJobSteps {

    /** Apply with the renovation form, see the application listed, then cancel it. */
    @Test
    public void residentAppliesWithAFormAndCancelsIt() throws Exception {
        applyWith("work", "New floor tiles", "contractor", "Tile Masters");
        textView(app().getString(R.string.txt_community_form_applied_success_msg));
        tapInDialog(R.id.btn_ok);
        waitFor(CommunityFormsResponseListingFragment.class);
        Rec applied = last("formResponses");
        assertEquals(1, applied.i("userId"));
        assertEquals("New floor tiles", ((Rec) applied.get("answers")).s("work"));
        tapText("Renovation application");
        waitFor(CommunityFormsResponseDetailsFragment.class);
        waitUntil("the application", () -> view(R.id.toolbar_icon).isShown());
        tapOn(R.id.toolbar_icon);
        tapInDialog(R.id.btn_cancel);
        textView(app().getString(R.string.txt_status_updated_success_msg).replace("[status]", app().getString(R.string.txt_cancelled)));
        tapInDialog(R.id.btn_ok);
        assertEquals("C", last("formResponses").s("status"));
        tapOn(R.id.toolbar_back_btn);
        waitFor(CommunityFormsResponseListingFragment.class);
        textView(app().getString(R.string.txt_cancelled));
    }

    /** A form sent back empty is refused: the app says so and keeps the form open; nothing is stored. */
    @Test
    public void emptyApplicationIsRefused() throws Exception {
        applyWith();
        textView(app().getString(R.string.txt_community_form_is_empty));
        tapInDialog(R.id.btn_ok);
        waitFor(CommunityFormsViewEditFragment.class);
        assertEquals(1, server.table("formResponses").size());
    }

    /** The form page's script calls the app on the WebView's own thread, as on a phone: the empty form is still refused with a message. */
    @Test
    public void formPageAnswersFromItsOwnThread() throws Exception {
        openRenovationForm();
        Object bridge = shadowOf((WebView) view(R.id.webView)).getJavascriptInterface("AndroidFunction");
        Method action = bridge.getClass().getDeclaredMethod("action", String.class);
        action.setAccessible(true);
        Thread page = new Thread(() -> {
            try {
                action.invoke(bridge, "ACTION_FAIL_EMPTY_FORM");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        page.start();
        page.join();
        textView(app().getString(R.string.txt_community_form_is_empty));
    }

    /** Arriving at the estate, the home finds the Main Gate; the resident says "Open" and the gate gets its open command. */
    @Test
    public void residentOpensTheBoomGateByVoiceOnArrival() throws Exception {
        BluetoothDevice gate = arriveAtTheGate();
        Intent listen = waitListening();
        shadowOf(current).receiveResult(listen, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(app().getString(R.string.txt_open)))));
        BluetoothGatt link = accept(gate);
        // A1, then the open words 60103065 6365011E as the cipher stand-in gives them for this gate's MAC
        assertArrayEquals(new byte[] {(byte) 0xA1, (byte) 0xCA, (byte) 0xAB, (byte) 0xFC, 0x65, (byte) 0xAF, 0x65, 0x11, 0x1F},
                shadowOf(link).getLatestWrittenBytes());
        waitUntil("the gate screen to close", () -> current.isFinishing());
    }

    /** A gate that takes no connection when the resident taps Unlock: after the wait he is told to try again. */
    @Test
    public void gateThatDoesNotAnswerIsReported() throws Exception {
        BluetoothDevice gate = arriveAtTheGate();
        tapOn(R.id.btn_unlock);
        textView(app().getString(R.string.txt_unlocking_gate));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        textView(app().getString(R.string.txt_connection_failed_please_try_again));
        assertFalse(shadowOf(shadowOf(gate).getBluetoothGatts().get(0)).isConnected());
    }

    /** The resident cancels while the gate is still connecting: once the gate answers, it gets no command. */
    @Test
    public void cancelledUnlockSendsNoCommand() throws Exception {
        BluetoothDevice gate = arriveAtTheGate();
        tapOn(R.id.btn_unlock);
        textView(app().getString(R.string.txt_unlocking_gate));
        tapInDialog(R.id.btn_ok);
        BluetoothGatt link = offer(gate);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(link).getLatestWrittenBytes());
    }

    /** Android 14 refuses a receiver that does not say whether other apps may send to it; under that rule a tap on Unlock still reaches the gate. */
    @Test
    public void unlockReachesTheGateUnderTheReceiverExportRule() throws Exception {
        BluetoothDevice gate = arriveAtTheGate();
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            tapOn(R.id.btn_unlock);
            accept(gate);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    /** Bluetooth on, the Main Gate in range; the resident's home starts the gate scanner, which finds it and opens the gate screen. */
    private BluetoothDevice arriveAtTheGate() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice gate = adapter.getRemoteDevice("AA:BB:CC:00:10:01");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(gate, null, -50, 0));
        BLELiftService link = Robolectric.setupService(BLELiftService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BLELiftService.class), link.onBind(null));
        home(RESIDENT);
        Intent scanner = startedService(BLEBoomGateService.class);
        Robolectric.buildService(BLEBoomGateService.class, scanner).create().startCommand(0, 1);
        follow(BoomGateNearbyActivity.class);
        textView("Main Gate");
        return gate;
    }

    /** The phone's speech engine (English) comes up: the gate screen asks by voice, then starts listening. */
    private Intent waitListening() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(app().getString(R.string.txt_boom_gate_unlock), shadowOf(tts).getLastSpokenText());
        Intent[] found = new Intent[1];
        waitUntil("the speech prompt", () -> {
            ShadowActivity.IntentForResult i = shadowOf(current).getNextStartedActivityForResult();
            if (i != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(i.intent.getAction())) found[0] = i.intent;
            return found[0] != null;
        });
        return found[0];
    }

    /** The gate takes the app's connection and offers its command characteristic; returns the link once the app wrote to it. */
    private BluetoothGatt accept(BluetoothDevice gate) {
        BluetoothGatt link = offer(gate);
        waitUntil("the command", () -> shadowOf(link).getLatestWrittenBytes() != null);
        return link;
    }

    private BluetoothGatt offer(BluetoothDevice gate) {
        waitUntil("the connection", () -> !shadowOf(gate).getBluetoothGatts().isEmpty());
        BluetoothGatt link = shadowOf(gate).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("ad11cf40-063f-11e5-be3e-0002a5d5c51b"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c503"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(link).addDiscoverableService(service);
        shadowOf(link).notifyConnection(gate.getAddress());
        return link;
    }

    /** From the iMerchants tile, the Food category, Green Cafe's products and details; kept as a favourite, it is listed under Favourites. */
    @Test
    public void residentFindsAMerchantAndKeepsItAsFavourite() throws Exception {
        atTheEstate();
        home(RESIDENT);
        Activity home = current;
        tapText("Imerchants");
        waitFor(ExploreFragment.class);
        assertEquals("0.01Km", ((TextView) rowOf(textView("Green Cafe")).findViewById(R.id.storeDistance)).getText().toString());
        touch(textView("Food"));
        Activity category = follow(ActivityCategoryStore.class);
        touch(textView("Green Cafe"));
        follow(ActivityStoreDetails.class);
        textView("Latte");
        tapOn(R.id.btnDetails);
        textView("Ground floor, Block A");
        // the seed's hours are 07:00 to 21:00 every day, against the device's clock
        int hour = java.time.LocalTime.now().getHour();
        textView(hour >= 7 && hour < 21 ? "Open" : "Closed");
        favourite();
        backTo(category).finish();
        favourites(home);
        textView("Green Cafe");
        textView("Ground floor, Block A");
    }

    /** A favourite store opened from Favourites shows the filled heart, and a tap takes it off the favourites. */
    @Test
    public void favouriteStoreShowsAsFavouriteAndCanBeRemoved() throws Exception {
        atTheEstate();
        home(RESIDENT);
        Activity home = current;
        tapText("Imerchants");
        touch(textView("Quick Wash"));
        follow(ActivityStoreDetails.class);
        favourite();
        favourites(home);
        tapText("Quick Wash");
        follow(ActivityStoreDetails.class);
        textView("Quick Wash");
        assertEquals(R.drawable.icn_love, shadowOf(current.findViewById(R.id.storeDetailsFavBtn).getBackground()).getCreatedFromResId());
        tapOn(R.id.storeDetailsFavBtn);
        textView(app().getString(R.string.favRemoved));
        assertEquals(R.drawable.icn_love_grey, shadowOf(current.findViewById(R.id.storeDetailsFavBtn).getBackground()).getCreatedFromResId());
    }

    /** A store's review: stars and a comment from its page are stored with the store, whose rating follows. */
    @Test
    public void residentReviewsAStore() throws Exception {
        atTheEstate();
        home(RESIDENT);
        tapText("Imerchants");
        touch(textView("Quick Wash"));
        follow(ActivityStoreDetails.class);
        textView("Quick Wash");
        tapOn(R.id.ll_review);
        follow(ActivityReview.class);
        ((RatingBar) current.findViewById(R.id.rb_review)).setRating(5);
        type(R.id.edt_review, "Shirts came back spotless");
        tap(R.id.btn_submit);
        textView(app().getString(R.string.txt_rating_successfully_added));
        Rec store = server.table("stores").get(1);
        assertEquals("Shirts came back spotless", ((Rec) ((List<?>) store.get("reviews")).get(0)).s("review"));
        assertEquals("5.0", store.s("ratting"));
    }

    /** A store the server no longer has (an old favourite) opens an empty page, without a crash. */
    @Test
    public void storeTheServerNoLongerHasOpensEmpty() throws Exception {
        atTheEstate();
        start(new Intent(app(), ActivityStoreDetails.class).putExtra("storeid", "99"));
        long end = System.currentTimeMillis() + 2000;
        waitUntil("the details request", () -> System.currentTimeMillis() > end);
        assertEquals("", ((TextView) current.findViewById(R.id.txt_storename)).getText().toString());
    }

    /** A search on the explore screen lists only the stores that match it, and each category once. */
    @Test
    public void merchantSearchListsOnlyMatchingStores() throws Exception {
        atTheEstate();
        home(RESIDENT);
        tapText("Imerchants");
        textView("Green Cafe");
        typeIn(R.id.edt_input_search, "wash");
        ((TextView) view(R.id.edt_input_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("Green Cafe gone", () -> !texts().contains("Green Cafe"));
        textView("Quick Wash");
        // The search reloads the categories too; each is still listed once.
        assertEquals(1, texts().stream().filter("Food"::equals).count());
    }

    /** On a store's page: taps the heart, closes the "added" message and leaves the page. */
    private void favourite() {
        waitUntil("the store", () -> ((TextView) current.findViewById(R.id.txt_storename)).length() > 0);
        tapOn(R.id.storeDetailsFavBtn);
        textView(app().getString(R.string.favAdded));
        tapInDialog(R.id.btn_ok);
        tapOn(R.id.storeDetailsBackBtn);
    }

    /** Back on the home: More, then iMerchants' Favourites. */
    private void favourites(Activity home) {
        backTo(home);
        showing(CommonUtilities.bottomNavigation).setCurrentItem(4);
        settle();
        tapText(app().getString(R.string.txt_favourites));
        waitFor(FavouriteFragment.class);
    }

    /** The phone's position is at the estate: location on, permission given, a GPS fix beside the Green Cafe. */
    private void atTheEstate() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.7565);
        fix.setLongitude(100.5019);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** A finger's tap on a view: down and up at its centre, through the window as the screen delivers it. */
    private void touch(View v) {
        showing(v);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** More, Community forms, Apply now, the renovation form: fills it in with the answers (none: left empty) and sends it. */
    private void applyWith(String... answers) throws Exception {
        openRenovationForm();
        fillFormPage(answers);
    }

    /** More, Community forms, Apply now: opens the renovation form. */
    private void openRenovationForm() throws Exception {
        more(RESIDENT, "Community forms");
        waitFor(CommunityFormsResponseListingFragment.class);
        // The picker lists the forms the screen had when it opened; Apply now shows once they
        // and the (empty) list of applications are in.
        waitUntil("Apply now offered", () -> view(R.id.btn_apply_now).isShown());
        tapOn(R.id.btn_apply_now);
        tapText("Renovation application");
        waitFor(CommunityFormsViewEditFragment.class);
    }

    /**
     * The form page the app opened in its WebView, as the user's browser engine runs it: loads it
     * from the stand-in server, fills the named fields and submits; the page's script then calls
     * the app's bridge AndroidFunction.action(code).
     */
    private void fillFormPage(String... answers) throws Exception {
        WebView web = (WebView) view(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        String page = read(new URL(url).openStream());
        Map<String, String> form = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<input (?:type=\"hidden\" )?name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find()) form.put(m.group(1), m.group(2));
        for (int i = 0; i < answers.length; i += 2) form.put(answers[i], answers[i + 1]);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet())
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        Matcher code = Pattern.compile("AndroidFunction\\.action\\('([^']*)'\\)").matcher(read(c.getInputStream()));
        if (!code.find()) throw new AssertionError("the page called no action");
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFunction");
        Method action = bridge.getClass().getDeclaredMethod("action", String.class);
        action.setAccessible(true);
        action.invoke(bridge, code.group(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
