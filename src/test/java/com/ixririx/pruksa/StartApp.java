package com.ixririx.pruksa;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The start command (README): starts the stand-in server, launches the app from its launcher
 * intent, signs in as the seeded user given with -Duser=... (password Secret123), and prints the
 * screen reached. Run: mvn -q test -Dtest=StartApp -Duser=guard@greenpark.test
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        String user = System.getProperty("user", "resident@greenpark.test");
        signIn(user);
        followAny();
        waitUntil("the home screen to settle", () -> server.actions().size() > 0);
        for (int i = 0; i < 30; i++) {
            waitUntil("", () -> true);
            Thread.sleep(50);
        }
        System.out.println("signed in as " + user);
        System.out.println("activity: " + current.getClass().getName());
        if (current instanceof AppCompatActivity) {
            Fragment f = ((AppCompatActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
            System.out.println("fragment: " + (f == null ? "none" : f.getClass().getName()));
        }
        List<String> texts = new ArrayList<>();
        collect(current.getWindow().getDecorView(), texts);
        System.out.println("visible texts: " + texts);
        System.out.println("server actions: " + server.actions());
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
