package com.ixririx.pruksa;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.ixririx.pruksa.activity.LoginActivity;

import org.junit.Test;

/**
 * The start command (README): starts the stand-in server, launches the app from its launcher
 * intent, signs in as the seeded user given with -Duser=... (password Secret123, or -Dpassword=...),
 * and prints the screen reached. Run: mvn -q test -Dtest=StartApp -Duser=guard@greenpark.test
 */
public class StartApp extends UserSteps {
    @Test
    public void start() throws Exception {
        String user = System.getProperty("user", "resident@greenpark.test");
        launch();
        follow(LoginActivity.class);
        type(R.id.txt_email, user);
        type(R.id.txt_password, System.getProperty("password", PASSWORD));
        tap(R.id.btnLogin);
        // the next screen, or the sign-in screen with the server's answer
        waitUntil("the next screen", () -> shadowOf(app()).peekNextStartedActivity() != null || (dialog() != null && dialog().findViewById(R.id.btn_ok) != null));
        if (shadowOf(app()).peekNextStartedActivity() != null) {
            followAny();
        }
        for (int i = 0; i < 30; i++) {
            waitUntil("", () -> true);
            Thread.sleep(50);
        }
        System.out.println("user: " + user);
        System.out.println("activity: " + current.getClass().getName());
        if (current instanceof AppCompatActivity) {
            Fragment f = ((AppCompatActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
            System.out.println("fragment: " + (f == null ? "none" : f.getClass().getName()));
        }
        System.out.println("visible texts: " + texts(current.getWindow().getDecorView()));
        System.out.println("dialog: " + (dialog() == null ? "none" : dialogText()));
        System.out.println("server actions: " + server.actions());
    }
}
