/*
 * Reusable UI steps for the resident tests, each built on Robolectric: signing in to the right
 * home, opening the More menu, finding a view by id in the top fragment or by visible text
 * anywhere in the window, and tapping, typing or picking as a user would. Most actions end by
 * idling the main looper, so the work a click posts has run before the next step reads the screen.
 * Lookups by text search the current window depth-first over visible views only, and waits scroll
 * lists through their rows so that off-screen rows can be found.
 */
package com.ixririx.pruksa;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.fragment.Admin.CommitteeHomeBottomMenuFragment;
import com.ixririx.pruksa.fragment.Residence.ResidenceHomeBottomMenuFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Steps of the residents' job tests: the home, the More menu, and what a user taps, types and reads, on a phone-sized screen. */
@Config(qualifiers = "w411dp-h891dp")
public abstract class ResidentSteps extends AppTest {
    /** Signs in and waits for the home of the user's type: residents', or the management's. */
    protected void home(String email) throws Exception {
        // An email starting with admin@ leads to the management home activity and fragment; any
        // other email leads to the residents' home.
        signIn(email);
        if (email.startsWith("admin@")) {
            follow(CommitteeHomeActivityBM.class);
            waitFor(CommitteeHomeBottomMenuFragment.class);
        } else {
            follow(ResidenceHomeActivityBM.class);
            waitFor(ResidenceHomeBottomMenuFragment.class);
        }
    }

    protected void more(String item) {
        // Matched against the visible text without regard to case, so this finds a menu label
        // written in any case.
        tapText("MORE");
        // Waits, scrolling lists if needed, for the item to appear before tapping it, since the
        // menu may still be opening.
        waitText(item);
        tapText(item);
    }

    protected void signOut() {
        tapText("HOME");
        tapText("MORE");
        waitText("Sign out");
        tapText("Sign out");
        // Confirms the sign-out dialog; the step ends once the server has seen the Logout action.
        dialogClick(R.id.btn_positive);
        waitUntil("signed out", () -> server.actions().contains("Logout"));
    }

    // ---- screen helpers ----

    /** Waits for the app to start an activity with the given action. */
    protected Intent waitStarted(String action) {
        // A one-slot array because the lambda cannot assign a local; it carries the matching
        // intent out of the wait.
        Intent[] found = new Intent[1];
        waitUntil("start of " + action, () -> {
            Intent i;
            // Drains the queue of started activities, so any intent with another action is
            // consumed and lost to later checks.
            while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
                if (action.equals(i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Lets the screen settle: a few rounds of the main looper while background work ends. */
    protected void settle() {
        // Ten calls to a wait whose condition is already true, so the loop only repeats whatever
        // waitUntil does before it checks.
        for (int i = 0; i < 10; i++) {
            waitUntil("", () -> true);
        }
    }

    protected Fragment top() {
        // The fragment in the frame container of the current activity, or null when that container
        // is empty.
        return ((AppCompatActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitFor(Class<T> cls) {
        // Both the class and the resumed state are required, so a fragment still being attached
        // does not count; the message names the shown fragment to aid a failing run.
        waitUntil(cls.getSimpleName() + " (shown: " + top() + ")", () -> cls.isInstance(top()) && top().isResumed());
        // The unchecked cast relies on the wait having just confirmed the type.
        return (T) top();
    }

    protected View view(int id) {
        View v = top().getView().findViewById(id);
        // Fails at once with the id's resource name rather than returning null, so callers never
        // get a missing view.
        assertNotNull("no view " + app().getResources().getResourceEntryName(id) + " in " + top(), v);
        return v;
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        showing(view(id)).performClick();
        // Idling the main looper runs what the click posted before the step returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void enter(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    /** Waits for the text to show, scrolling the lists on screen to it as a user does. */
    protected void waitText(String label) {
        View root = current.getWindow().getDecorView();
        // The failure message lists the texts on screen; each poll first looks for the text and,
        // if absent, scrolls lists toward it.
        waitUntil("text " + label + " in " + texts(root), () -> find(root, label) != null || scrollTo(root, root, label));
    }

    protected static boolean scrollTo(View root, View v, String label) {
        // Hidden subtrees are skipped, matching find, which never reports hidden views either.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Selects each row in turn and re-measures and lays out the list at its current
                // size so that rows for that position are bound, then looks again; it stops at the
                // first hit and leaves the list there.
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                if (find(root, label) != null) {
                    return true;
                }
            }
        }
        // Recurses into children depth-first, so lists nested in any layout are reached.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (scrollTo(root, ((ViewGroup) v).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for a showing dialog that holds the given view. */
    protected Dialog dialogWith(int id) {
        waitUntil("dialog with " + app().getResources().getResourceEntryName(id), () -> showing(id) != null);
        return showing(id);
    }

    private static Dialog showing(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog back, returning the first still showing that holds
        // the id, or null.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    protected void dialogClick(int id) {
        // Waits for such a dialog, clicks the view in it, then idles the looper.
        showing(dialogWith(id).findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the entry with the given text in a spinner of a dialog. */
    protected void select(Dialog d, int id, String label) {
        select((Spinner) d.findViewById(id), label);
    }

    /** Picks the entry with the given text in a spinner of the screen. */
    protected void select(int id, String label) {
        select((Spinner) view(id), label);
    }

    private void select(Spinner s, String label) {
        // Waits for the adapter to offer the label, since spinner entries may load after the
        // screen.
        waitUntil(label + " offered", () -> position(s, label) >= 0);
        showing(s).setSelection(position(s, label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static int position(Spinner s, String label) {
        // Compares String.valueOf of each item exactly, case and spaces included, unlike the text
        // search; -1 when there is no adapter or no match.
        for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(s.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the visible text as a user does: a list row, or the control that holds the text. */
    protected void tapText(String label) {
        // Takes the first visible match in a depth-first walk of the whole window, dialogs aside,
        // and fails with the texts on screen if none.
        View v = find(current.getWindow().getDecorView(), label);
        assertNotNull("no text " + label + " in " + texts(current.getWindow().getDecorView()), v);
        tapView(v);
    }

    /** Taps today in the month grid of the screen (the month's own cell, not a neighbour month's). */
    protected void tapToday() {
        // The grid can show the end of the previous month first and the start of the next month
        // last, so a day number may appear twice.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        AdapterView<?> grid = (AdapterView<?>) view(R.id.gridview);
        View cell = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = find(grid.getChildAt(i), String.valueOf(day));
            // For days 1 to 14 the first match is kept, since the next month's early days come
            // after; for later days the last match wins, since the previous month's late days come
            // before. On day 30, a grid opening with 29, 30, 31 of the prior month yields its
            // second "30".
            if (c != null && (cell == null || day > 14)) {
                cell = c;
            }
        }
        assertNotNull("no day " + day + " in " + texts(grid), cell);
        tapView(cell);
    }

    protected void tapView(View v) {
        // Climbs from the view to its first clickable ancestor, as a tap on a label reaches its
        // row or button.
        while (!v.isClickable() && v.getParent() instanceof View) {
            // Reaching a list row instead fires the list's item click with that row's position and
            // id, as a real tap on a row does.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(showing(v), pos, list.getItemIdAtPosition(pos));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            v = (View) v.getParent();
        }
        showing(v).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Trims the text and ignores case, so " More " matches "MORE"; the first match in
        // depth-first order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(label)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
