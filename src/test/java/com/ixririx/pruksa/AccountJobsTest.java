package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.VisitorMemberHomeActivityBM;
import com.ixririx.pruksa.activity.ChooseLoginProfileActivityNew;
import com.ixririx.pruksa.activity.ForgotPasswordActivity;
import com.ixririx.pruksa.activity.IAmVisitorSignUpActivity;
import com.ixririx.pruksa.activity.LoginActivity;
import com.ixririx.pruksa.fragment.ReportDetailFragmentNew;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import server.Rec;

/** Activation, forgotten password, visitor sign-up, language, own profile, notifications. */
public class AccountJobsTest extends UserSteps {
    private Activity signInScreen;

    /** A new owner activates the unit account with the activation code and reaches the home. */
    @Test
    public void newOwnerActivatesAccount() throws Exception {
        enterActivationCode("123456");
        waitUntil("the account form", () -> current.findViewById(R.id.edt_mobile) != null);
        type(R.id.edt_mobile, "810000013");
        type(R.id.edt_password, "Newowner1");
        type(R.id.edt_confirm_password, "Newowner1");
        tap(R.id.btn_next);
        tapInDialog(R.id.btn_ok);
        follow(ResidenceHomeActivityBM.class);
        assertEquals("RESIDENTOWNER", prefs().getString("usertype", ""));
        Rec user = server.table("users").stream().filter(u -> u.s("email").equals("newowner@greenpark.test")).findFirst().get();
        Rec profile = record("profiles", 13);
        assertEquals(user.i("id"), profile.i("userId"));
        assertEquals("A", profile.s("status"));
    }

    /** A mistyped box corrected before the code is complete sends the code the boxes show. */
    @Test
    public void correctedActivationCodeIsAccepted() throws Exception {
        launch();
        follow(LoginActivity.class);
        tap(R.id.btn_activation);
        follow(LoginActivity.class);
        type(R.id.edt_ac1, "1");
        type(R.id.edt_ac2, "9");
        type(R.id.edt_ac2, "");
        type(R.id.edt_ac2, "2");
        type(R.id.edt_ac3, "3");
        type(R.id.edt_ac4, "4");
        type(R.id.edt_ac5, "5");
        type(R.id.edt_ac6, "6");
        waitUntil("the account form", () -> current.findViewById(R.id.edt_mobile) != null);
    }

    /** The code is answered while the user is away: the account form shows on return; answered after back closed the screen, nothing more happens. */
    @Test
    public void activationCodeAnsweredWhileAwayOrClosed() throws Exception {
        enterActivationCode("123456");
        waitUntil("the account form", () -> current.findViewById(R.id.edt_mobile) != null);
        current.onBackPressed();
        CountDownLatch hold = holdTasks();
        tap(R.id.btnActivate);
        leaveAndReturn(() -> {
            hold.countDown();
            waitForTasks("the answer");
        });
        waitUntil("the account form on return", () -> current.findViewById(R.id.edt_mobile) != null && current.findViewById(R.id.edt_mobile).isShown());
        current.onBackPressed();
        CountDownLatch again = holdTasks();
        tap(R.id.btnActivate);
        current.onBackPressed();
        assertTrue(current.isFinishing());
        controller().pause().stop().destroy();
        again.countDown();
        waitForTasks("the answer");
    }

    /** An activation code for an e-mail that already has an account is attached by signing in with it; the member then chooses a profile. */
    @Test
    public void existingAccountTakesActivationCode() throws Exception {
        enterActivationCode("654321");
        waitUntil("the registered e-mail", () -> "visitor@mail.test".equals(text(R.id.txt_email)));
        type(R.id.txt_password, PASSWORD);
        tap(R.id.btnLogin);
        follow(ChooseLoginProfileActivityNew.class);
        // the account is kept for the next sign-in, its password is not
        assertFalse(app().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).contains("password"));
        waitUntil("the profiles", () -> texts(current.getWindow().getDecorView()).contains("Green Park Residences"));
        Rec profile = record("profiles", 14);
        assertEquals(8, profile.i("userId"));
        assertEquals("A", profile.s("status"));

        // the member's own VISITOR profile is offered beside it (its card names no neighbourhood) and can be chosen
        RecyclerView cards = current.findViewById(R.id.rv_profiles);
        assertEquals(2, cards.getChildCount());
        View visitorCard = texts(cards.getChildAt(0)).isEmpty() ? cards.getChildAt(0) : cards.getChildAt(1);
        assertTrue(texts(visitorCard).isEmpty());
        visitorCard.findViewById(R.id.ll_profile).performClick();
        follow(VisitorMemberHomeActivityBM.class);
        assertEquals("VISITOR", prefs().getString("usertype", ""));
        String token = prefs().getString("token", "");
        assertEquals(8, server.table("sessions").stream().filter(s -> s.s("token").equals(token)).findFirst().get().i("profileId"));
    }

    /** An activation code that comes without an e-mail asks for one; an e-mail check the server fails keeps the step open with a message, and a second try goes on. */
    @Test
    public void failedEmailCheckKeepsTheEmailStep() throws Exception {
        enterActivationCode("246810");
        waitUntil("the e-mail step", () -> current.findViewById(R.id.btn_next) != null);
        type(R.id.txt_email, "nadia@mail.test");
        server.setMaintenance(true);
        tap(R.id.btn_next);
        waitUntil("the answer", () -> dialogText().contains("Something went wrong") || current.findViewById(R.id.edt_mobile) != null);
        server.setMaintenance(false);
        assertTrue(current.findViewById(R.id.edt_mobile) == null);
        tapInDialog(R.id.btn_ok);
        tap(R.id.btn_next);
        waitUntil("the account form", () -> current.findViewById(R.id.edt_mobile) != null);
    }

    /** The e-mail is checked while the screen turns (the turned screen keeps the step), then while the user is away (the account form shows on return). */
    @Test
    public void emailCheckedWhileTurnedOrAway() throws Exception {
        enterActivationCode("246810");
        waitUntil("the e-mail step", () -> current.findViewById(R.id.btn_next) != null);
        type(R.id.txt_email, "nadia@mail.test");
        CountDownLatch hold = holdTasks();
        tap(R.id.btn_next);
        ActivityController<?> turned = controller().recreate();
        current = turned.get();
        hold.countDown();
        waitForTasks("the answer");
        assertTrue(current.findViewById(R.id.edt_mobile) == null);
        type(R.id.txt_email, "nadia@mail.test");
        CountDownLatch again = holdTasks();
        tap(R.id.btn_next);
        leaveAndReturn(() -> {
            again.countDown();
            waitForTasks("the answer");
        });
        waitUntil("the account form on return", () -> current.findViewById(R.id.edt_mobile) != null);
    }

    /** A forgotten password is reset from the sign-in screen with the shown verification code. */
    @Test
    public void forgottenPasswordIsReset() throws Exception {
        launch();
        follow(LoginActivity.class);
        tap(R.id.btnForgot);
        follow(ForgotPasswordActivity.class);
        type(R.id.et_forgot_pw_email, "resident@greenpark.test");
        type(R.id.et_forgot_pw_code, text(R.id.tv_forgot_pw_code));
        tap(R.id.ll_btnresetpassword);
        waitUntil("the e-mail sent panel", () -> texts(current.getWindow().getDecorView()).contains("A new password has been sent to your e-mail."));
        assertEquals("resident@greenpark.test", server.table("passwordResets").get(0).s("email"));
    }

    /** A visitor signs up as a member from the sign-in screen, then signs in with the new account. */
    @Test
    public void visitorSignsUpThenSignsIn() throws Exception {
        launch();
        Activity login = follow(LoginActivity.class);
        tap(R.id.btn_visitor_sign_up);
        follow(IAmVisitorSignUpActivity.class);
        type(R.id.edt_name, "Wendy Walker");
        type(R.id.edt_login_email, "wendy@mail.test");
        type(R.id.edt_confirm_email, "wendy@mail.test");
        type(R.id.edt_password, "Walker123");
        type(R.id.edt_confirm_password, "Walker123");
        tap(R.id.btn_submit);
        waitUntil("the sign-up confirmation", () -> texts(current.getWindow().getDecorView()).contains("Sign up successful"));
        tap(R.id.btn_login);
        assertTrue(current.isFinishing());

        current = login;
        type(R.id.txt_email, "wendy@mail.test");
        type(R.id.txt_password, "Walker123");
        tap(R.id.btnLogin);
        follow(VisitorMemberHomeActivityBM.class);
        assertEquals("VISITOR", prefs().getString("usertype", ""));
    }

    /** A resident picks another language in the More tab; the server keeps it and the home restarts in it. */
    @Test
    public void residentChangesLanguage() throws Exception {
        home("resident@greenpark.test", 4);
        tapText("Preferred language");
        tapInDialog(R.id.btn_thai);
        follow(ResidenceHomeActivityBM.class);
        assertEquals("MoreUserMenuFragment", current.getIntent().getStringExtra("caller"));
        assertEquals("th", current.getResources().getConfiguration().locale.getLanguage());
        assertEquals("TH", app().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE).getString("languageCode", ""));
        assertEquals("TH", user("resident@greenpark.test").s("language"));
    }

    /** A resident edits the own profile from the Profile tab; the server stores it and the profile shows it. */
    @Test
    public void residentEditsProfile() throws Exception {
        home("resident@greenpark.test", 2);
        waitUntil("the profile", () -> texts(current.getWindow().getDecorView()).contains("resident@greenpark.test"));
        tap(R.id.toolbar_profile_icon);
        tapInDialog(R.id.btn_edit_profile);
        waitUntil("the profile form", () -> current.findViewById(R.id.edt_name) != null);
        settle();
        type(R.id.edt_name, "Rina Lee");
        type(R.id.edt_mobile, "810009999");
        tap(R.id.btn_save);
        tapInDialog(R.id.btn_ok);
        follow(ResidenceHomeActivityBM.class);
        assertEquals("EditProfileFragment", current.getIntent().getStringExtra("caller"));
        waitUntil("the new name", () -> texts(current.getWindow().getDecorView()).contains("Rina Lee"));
        assertEquals("Rina Lee", user("resident@greenpark.test").s("name"));
        assertEquals("Rina Lee", prefs().getString("username", ""));
    }

    /** A resident changes the password from the Profile tab; the server keeps the new one. */
    @Test
    public void residentChangesPassword() throws Exception {
        home("resident@greenpark.test", 2);
        tap(R.id.toolbar_profile_icon);
        tapInDialog(R.id.btn_change_password);
        waitUntil("the password form", () -> dialog() != null && dialog().findViewById(R.id.edt_cur_password) != null);
        ((EditText) dialog().findViewById(R.id.edt_cur_password)).setText(PASSWORD);
        ((EditText) dialog().findViewById(R.id.edt_new_password)).setText("Changed123");
        ((EditText) dialog().findViewById(R.id.edt_retype_password)).setText("Changed123");
        tapInDialog(R.id.btn_save);
        waitUntil("the confirmation", () -> dialogText().contains("Password changed success"));
        assertEquals(CommonUtilities.md5Hex("Changed123"), user("resident@greenpark.test").s("password"));
    }

    /**
     * A visitor member changes the profile photo: a picked file that is no readable picture, and a
     * photo the server failed to take, are not recorded; a photo that was uploaded is.
     */
    @Test
    public void visitorPhotoIsRecordedOnlyOnceUploaded() throws Exception {
        home("visitor@mail.test", 2);
        waitUntil("the profile", () -> texts(current.getWindow().getDecorView()).contains("visitor@mail.test"));
        View photo = current.findViewById(R.id.frame_container).findViewById(R.id.img_photo);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        File notAPicture = new File(app().getExternalFilesDir(null), "notes.txt");
        Files.write(notAPicture.toPath(), new byte[] {1, 2, 3});
        changePhoto(photo, R.string.txt_choose_from_gallery, new Intent().setData(Uri.fromFile(notAPicture)));
        assertFalse(server.actions().contains("updtUserPhoto"));

        server.setUploadsFailing(true);
        changePhoto(photo, R.string.txt_take_photo, null);
        assertFalse(server.actions().contains("updtUserPhoto"));

        server.setUploadsFailing(false);
        changePhoto(photo, R.string.txt_take_photo, null);
        follow(VisitorMemberHomeActivityBM.class);
        assertEquals("EditProfileFragment", current.getIntent().getStringExtra("caller"));
        String recorded = user("visitor@mail.test").s("photo");
        assertTrue(recorded, recorded.contains("/uploads/Users/8"));
        HttpURLConnection file = (HttpURLConnection) new URL(server.url() + recorded.substring(recorded.indexOf("/uploads/"))).openConnection();
        assertEquals(200, file.getResponseCode());
    }

    /** A resident opens a notification from the inbox and sees the report it is about; it is then read. */
    @Test
    public void residentOpensNotification() throws Exception {
        home("resident@greenpark.test", 3);
        waitUntil("the inbox", () -> texts(current.getWindow().getDecorView()).containsAll(List.of("Water supply interruption", "Report update")));
        tapText("Report update");
        waitUntil("the report", () -> texts(current.getWindow().getDecorView()).contains("IR00001"));
        assertTrue(frame() instanceof ReportDetailFragmentNew);
        waitUntil("the notification read", () -> "Y".equals(record("notifications", 2).s("read")));
        assertEquals("Y", record("notifications", 2).s("read"));
    }

    /** A resident selects all notifications and deletes them. */
    @Test
    public void residentDeletesAllNotifications() throws Exception {
        home("resident@greenpark.test", 3);
        waitUntil("the inbox", () -> texts(current.getWindow().getDecorView()).contains("Report update"));
        tap(R.id.toolbar_icon);
        tap(R.id.cb_select_all);
        tap(R.id.toolbar_icon);
        tapInDialog(R.id.btn_positive);
        waitUntil("an empty inbox", () -> texts(current.getWindow().getDecorView()).contains("No notification"));
        assertTrue(server.table("notifications").stream().noneMatch(n -> n.i("userId") == 1));
    }

    /** A wrong activation code is refused with the activation error, and a wrong verification code stops a password reset. */
    @Test
    public void wrongCodesAreRefused() throws Exception {
        enterActivationCode("111111");
        waitUntil("the activation error", () -> dialogText().contains(current.getString(R.string.txt_activation_error)));
        assertEquals("", text(R.id.edt_ac1));
        assertEquals("", text(R.id.edt_ac6));

        current = signInScreen;
        tap(R.id.btnForgot);
        follow(ForgotPasswordActivity.class);
        type(R.id.et_forgot_pw_email, "resident@greenpark.test");
        type(R.id.et_forgot_pw_code, "WRONG");
        tap(R.id.ll_btnresetpassword);
        assertEquals(View.VISIBLE, current.findViewById(R.id.tv_errormsg).getVisibility());
        assertEquals(current.getString(R.string.txt_incorrect_verification_code), text(R.id.tv_errormsg));
        assertFalse(server.actions().contains("resetPassword"));
    }

    private Rec record(String table, int id) {
        return server.table(table).stream().filter(r -> r.i("id") == id).findFirst().get();
    }

    private Rec user(String email) {
        return server.table("users").stream().filter(u -> u.s("email").equals(email)).findFirst().get();
    }

    private void home(String email, int tab) throws Exception {
        signIn(email);
        followAny();
        settle();
        showing(CommonUtilities.bottomNavigation).setCurrentItem(tab);
        settle();
    }

    /**
     * Taps the profile photo, takes the given option, and returns from the camera (with a new
     * temp.jpg) or the gallery (with the given result); then waits for the tasks this started.
     */
    private void changePhoto(View photo, int option, Intent result) throws Exception {
        showing(photo).performClick();
        settle();
        AlertDialog options = (AlertDialog) dialog();
        List<CharSequence> items = List.of(shadowOf(options).getItems());
        shadowOf(options).clickOnItem(items.indexOf(current.getString(option)));
        if (result == null) {
            Files.write(new File(Environment.getExternalStorageDirectory(), "temp.jpg").toPath(), new byte[] {1, 2, 3});
        }
        shadowOf(current).receiveResult(shadowOf(current).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        waitForTasks("the photo tasks");
        settle();
    }

    private Fragment frame() {
        return ((AppCompatActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void enterActivationCode(String code) throws Exception {
        launch();
        signInScreen = follow(LoginActivity.class);
        tap(R.id.btn_activation);
        follow(LoginActivity.class);
        int[] boxes = {R.id.edt_ac1, R.id.edt_ac2, R.id.edt_ac3, R.id.edt_ac4, R.id.edt_ac5, R.id.edt_ac6};
        for (int i = 0; i < 6; i++) {
            type(boxes[i], code.substring(i, i + 1));
        }
        settle();
    }

    private String text(int id) {
        TextView view = current.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
