package com.ixririx.pruksa;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.activity.ForgotPasswordActivity;
import com.ixririx.pruksa.activity.LoginActivity;
import com.ixririx.pruksa.fragment.Residence.ResidenceHomeBottomMenuFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The walk from the start by touch on a phone of 360 x 740 dp, drawn as on a device: on each screen
 * and dialog reached, every control that shows has a size, lies on the screen (or in a part that
 * scrolls), and is what a touch on its middle reaches.
 */
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallScreenWalkTest extends ResidentSteps {
    private final List<String> faults = new ArrayList<>();

    @Test
    public void eachScreenFromTheStartShowsItsControlsWhole() throws Exception {
        launch();
        Activity signIn = follow(LoginActivity.class);
        check("sign-in", current.getWindow().getDecorView());
        tap(R.id.btnForgot);
        check("forgot password", follow(ForgotPasswordActivity.class).getWindow().getDecorView());
        current.onBackPressed();
        backTo(signIn);
        type(R.id.txt_email, "resident@greenpark.test");
        type(R.id.txt_password, PASSWORD);
        tap(R.id.btnLogin);
        follow(ResidenceHomeActivityBM.class);
        waitFor(ResidenceHomeBottomMenuFragment.class);
        waitUntil("the greeting", () -> dialog() != null);
        check("greeting", dialog().getWindow().getDecorView());
        dialog().cancel();
        for (String tab : new String[] {"HOME", "CALENDAR", "PROFILE", "NOTIFICATIONS", "MORE"}) {
            tapText(tab);
            settle();
            check(tab, current.getWindow().getDecorView());
        }
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** Notes, naming each, the controls under root that are 0 px, off the screen, or that a touch on their middle does not reach. */
    private void check(String screen, View root) {
        settle();
        List<String> found = new ArrayList<>();
        check(root, root, new Rect(0, 0, root.getWidth(), root.getHeight()), false, found);
        if (!found.isEmpty()) {
            faults.add(screen + ": " + found);
        }
    }

    /** port: the screen, or the part that scrolls the view; a control there that the part holds whole must be reachable. */
    private static void check(View root, View v, Rect port, boolean scrolls, List<String> faults) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        Rect r = new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
        if (v.isClickable() || v instanceof EditText) {
            if (r.isEmpty()) {
                faults.add(name(v) + " is " + v.getWidth() + " x " + v.getHeight() + " px");
            } else if (!scrolls && !port.contains(r)) {
                faults.add(name(v) + " lies off the screen at " + at[0] + "," + at[1]);
            } else if (port.contains(r)) {
                View touched = touched(root, r.centerX(), r.centerY());
                if (!within(v, touched)) {
                    faults.add(name(v) + " is covered by " + name(touched));
                }
            }
        }
        if (v instanceof ScrollView || v instanceof HorizontalScrollView || v instanceof AdapterView
                || v.getClass().getName().endsWith("RecyclerView") || v.getClass().getName().endsWith("ViewPager")) {
            scrolls = true;
            port = new Rect(r);
            port.intersect(new Rect(0, 0, root.getWidth(), root.getHeight()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                check(root, ((ViewGroup) v).getChildAt(i), port, scrolls, faults);
            }
        }
    }

    /** The view a touch at x, y on the screen goes to: the one drawn last that holds the point and takes touches. */
    private static View touched(View v, int x, int y) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) {
            return null;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View t = touched(((ViewGroup) v).getChildAt(i), x, y);
                if (t != null) {
                    return t;
                }
            }
        }
        return v.isClickable() ? v : null;
    }

    /** Whether the touched view is the control, or lies in it, or holds it (a row that takes the touch). */
    private static boolean within(View control, View touched) {
        for (View x = touched; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x == control) {
                return true;
            }
        }
        for (View x = control; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x == touched) {
                return true;
            }
        }
        return touched == null;
    }
}
