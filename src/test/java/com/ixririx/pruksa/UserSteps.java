package com.ixririx.pruksa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Steps of StartJobsTest and AccountJobsTest: the session, dialogs, and tapping what the screen shows. */
public abstract class UserSteps extends AppTest {
    /** Signs in on the sign-in screen that is showing. */
    protected void signInHere(String email) {
        type(R.id.txt_email, email);
        type(R.id.txt_password, PASSWORD);
        tap(R.id.btnLogin);
    }

    protected SharedPreferences prefs() {
        return app().getSharedPreferences("iNeighbourPref", Context.MODE_PRIVATE);
    }

    protected void drainStarts() {
        waitUntil("", () -> true);
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the home's own starts before the relaunch
        }
    }

    protected void settle() {
        for (int i = 0; i < 10; i++) {
            waitUntil("", () -> true);
        }
    }

    protected String dialogText() {
        return dialog() == null ? "" : texts(dialog().getWindow().getDecorView()).toString();
    }

    protected void tapInDialog(int id) {
        waitUntil("a dialog", () -> dialog() != null && dialog().findViewById(id) != null);
        showing(dialog().findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a visible text as a user would: the list row it is in, or its nearest clickable view. */
    protected void tapText(String text) {
        final View[] found = new View[1];
        waitUntil("text " + text, () -> (found[0] = findText(current.getWindow().getDecorView(), text)) != null);
        for (View x = found[0]; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                int pos = list.getPositionForView(x);
                list.performItemClick(showing(x), pos, list.getItemIdAtPosition(pos));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (x.hasOnClickListeners()) {
                showing(x).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("nothing to tap at " + text);
    }
}
