package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.activity.ChooseLoginProfileActivityNew;
import com.ixririx.pruksa.activity.LoginActivity;
import com.ixririx.pruksa.helper.DatabaseHandler;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The start, sign-in, profile choice and sign-out. */
public class StartJobsTest extends UserSteps {

    /** The first run loads the reference data and asks for a sign-in; the next launch restores the session. */
    @Test
    public void launchLoadsReferenceDataThenRestoresTheSession() throws Exception {
        launch();
        follow(LoginActivity.class);
        waitUntil("the reference data", () -> server.actions().containsAll(List.of("getCountrys", "getTimezone")));
        assertEquals(Set.of("getCountrys", "getTimezone"), new HashSet<>(server.actions()));
        assertEquals(server.table("countries").size(), new DatabaseHandler(app()).getAllCountries().size());

        signInHere("guard@greenpark.test");
        follow(SecurityHomeActivityBM.class);
        drainStarts();
        int before = server.actions().size();

        launch();
        assertEquals(SecurityHomeActivityBM.class, followAny().getClass());
        List<String> all = server.actions();
        List<String> relaunch = all.subList(before, all.size());
        assertTrue(relaunch.toString(), relaunch.containsAll(List.of("getChecksum", "getAccountSetting")) && !relaunch.contains("Login"));
    }

    /** Sign-in stores the session and opens the home for the user type. */
    @Test
    public void signInStoresTheSessionAndOpensTheHome() throws Exception {
        signIn("resident@greenpark.test");
        follow(ResidenceHomeActivityBM.class);
        SharedPreferences session = prefs();
        assertTrue(session.getBoolean("IsLoggedIn", false));
        assertEquals("RESIDENT", session.getString("usertype", ""));
        assertEquals(1, server.table("sessions").stream().filter(s -> s.s("token").equals(session.getString("token", ""))).count());
        assertTrue(texts(current.getWindow().getDecorView()).contains("Green Park Residences"));
        // the account is kept for the next sign-in, its password is not
        SharedPreferences login = app().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        assertEquals(List.of("resident@greenpark.test", false), List.of(login.getString("username", ""), login.contains("password")));
    }

    /** Sign-in refuses an empty field without asking the server, and shows the server's error for a wrong password. */
    @Test
    public void signInRefusesEmptyFieldAndShowsServerError() throws Exception {
        launch();
        follow(LoginActivity.class);
        type(R.id.txt_email, "resident@greenpark.test");
        tap(R.id.btnLogin);
        assertEquals("Field required", String.valueOf(((EditText) current.findViewById(R.id.txt_password)).getError()));
        assertFalse(server.actions().contains("Login"));

        type(R.id.txt_password, "wrong");
        tap(R.id.btnLogin);
        waitUntil("the error dialog", () -> dialogText().contains("Invalid username or password."));
        assertFalse(prefs().getBoolean("IsLoggedIn", false));
    }

    /** A user with several profiles chooses one and reaches that profile's home, then switches from More. */
    @Test
    public void userWithSeveralProfilesChoosesOne() throws Exception {
        signIn("multi@greenpark.test");
        follow(ChooseLoginProfileActivityNew.class);
        waitUntil("the profiles", () -> server.actions().contains("getUserLoginProfiles"));
        settle();
        // A choice the server fails leaves the profile open to a second tap.
        server.setMaintenance(true);
        tapText("Green Park Residences");
        waitUntil("the failed choice", () -> server.actions().contains("setSelectedLogin"));
        server.setMaintenance(false);
        waitUntil("the profile to take a tap", () -> {
            View row = findText(current.getWindow().getDecorView(), "Green Park Residences");
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            return row.isEnabled();
        });
        tapText("Green Park Residences");
        follow(CommitteeHomeActivityBM.class);
        assertEquals("STAFF", prefs().getString("usertype", ""));
        assertEquals("HIGHRISE", prefs().getString("companypropertytype", ""));
        String token = prefs().getString("token", "");
        int profile = server.table("sessions").stream().filter(s -> s.s("token").equals(token)).findFirst().get().i("profileId");
        assertEquals("STAFF", server.table("profiles").stream().filter(p -> p.i("id") == profile).findFirst().get().s("role"));
        // Later, the More tab's switch icon brings the choice back.
        showing(CommonUtilities.bottomNavigation).setCurrentItem(3);
        settle();
        tap(R.id.img_switch);
        follow(ChooseLoginProfileActivityNew.class);
        tapText("Lakeside Villas");
        follow(ResidenceHomeActivityBM.class);
        assertEquals("RESIDENTOWNER", prefs().getString("usertype", ""));
    }

    /** Signing out from each of the four homes clears the session and returns to the sign-in screen. */
    @Test
    public void signOutFromEachHomeReturnsToLogin() throws Exception {
        Object[][] homes = {{"resident@greenpark.test", ResidenceHomeActivityBM.class, 4},
                {"admin@greenpark.test", CommitteeHomeActivityBM.class, 3},
                {"guard@greenpark.test", SecurityHomeActivityBM.class, 3},
                {"visitor@mail.test", VisitorMemberHomeActivityBM.class, 4}};
        launch();
        follow(LoginActivity.class);
        for (Object[] home : homes) {
            signInHere((String) home[0]);
            @SuppressWarnings("unchecked")
            Activity homeActivity = follow((Class<? extends Activity>) home[1]);
            settle();
            showing(CommonUtilities.bottomNavigation).setCurrentItem((Integer) home[2]);
            settle();
            tapText("Sign out");
            tapInDialog(R.id.btn_positive);
            follow(LoginActivity.class);
            assertTrue(homeActivity.isFinishing());
            assertNull(prefs().getString("token", null));
            waitUntil("Logout", () -> server.table("sessions").isEmpty());
        }
    }

    /** Android 14 refuses a receiver that does not say whether other apps may send to it; under that rule the management's home still opens. */
    @Test
    public void managementHomeOpensUnderTheReceiverExportRule() throws Exception {
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            signIn("admin@greenpark.test");
            Activity home = follow(CommitteeHomeActivityBM.class);
            settle();
            assertFalse(home.isFinishing());
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }
}
