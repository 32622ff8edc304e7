package com.ixririx.pruksa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixririx.pruksa.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.Rec;

/** Steps of the resident job tests: the home, the More menu, the screen in front, dialogs, lists and the server's rows. */
@Config(qualifiers = "w360dp-h800dp")
public abstract class ResidentJobSteps extends AppTest {
    protected static final String OWNER = "owner.resident@greenpark.test";
    protected static final String RESIDENT = "resident@greenpark.test";
    protected static final String NEIGHBOUR = "neighbour@greenpark.test";

    protected Rec last(String table) {
        List<Rec> rows = server.table(table);
        return rows.isEmpty() ? new Rec() : rows.get(rows.size() - 1);
    }

    protected Rec kcBooking(int id) {
        for (Rec r : server.table("kcBookings")) if (r.i("id") == id) return r;
        return null;
    }

    protected String textOf(int id) {
        View v = view(id);
        return v instanceof TextView && v.isShown() ? ((TextView) v).getText().toString() : null;
    }

    /** Taps the first bookable weekday on the booking calendar (turning the month if needed); returns it. */
    protected Calendar pickCalendarDay() {
        waitUntil("the calendar", () -> view(R.id.calendar_view) != null);
        ViewGroup cal = (ViewGroup) view(R.id.calendar_view);
        Calendar month = Calendar.getInstance();
        for (int turn = 0; turn < 3; turn++) {
            ViewGroup grid = (ViewGroup) cal.getChildAt(1);
            for (int w = 0; w < grid.getChildCount(); w++) {
                ViewGroup row = (ViewGroup) grid.getChildAt(w);
                for (int d = 0; d < row.getChildCount(); d++) {
                    TextView cell = (TextView) row.getChildAt(d);
                    if (!cell.hasOnClickListeners()) continue;
                    Calendar day = (Calendar) month.clone();
                    day.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cell.getText().toString()));
                    int dow = day.get(Calendar.DAY_OF_WEEK);
                    if (day.after(Calendar.getInstance()) && dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) {
                        tapView(cell);
                        return day;
                    }
                }
            }
            tapView(((ViewGroup) cal.getChildAt(0)).getChildAt(2));
            month.add(Calendar.MONTH, 1);
        }
        throw new AssertionError("no bookable day");
    }

    protected Rec ticket(int id) {
        for (Rec r : server.table("defectTickets")) if (r.i("id") == id) return r;
        return null;
    }

    protected void home(String email) throws Exception {
        signIn(email);
        follow(ResidenceHomeActivityBM.class);
        settle();
        // The home greets (Green Park's greeting dialog) once its request is answered; wait for
        // it, so that it cannot pop up later over a dialog a step looks in (dialog() is the top one).
        waitUntil("the home's greeting", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.tv_subject) != null) return true;
            return false;
        });
    }

    /** Signs in, opens the More tab and taps the item with the given title. */
    protected void more(String email, String item) throws Exception {
        home(email);
        showing(CommonUtilities.bottomNavigation).setCurrentItem(4);
        settle();
        tapText(item);
    }

    protected void settle() {
        for (int i = 0; i < 10; i++) {
            waitUntil("", () -> true);
        }
    }

    protected Fragment frag() {
        return ((AppCompatActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Waits until a visible fragment of the class is shown in the home's container. */
    protected <T extends Fragment> T waitFor(Class<T> cls) {
        final Object[] f = new Object[1];
        waitUntil(cls.getSimpleName(), () -> {
            for (Fragment x : ((AppCompatActivity) current).getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(x) && x.isVisible()) {
                    f[0] = x;
                    return true;
                }
            }
            return false;
        });
        return cls.cast(f[0]);
    }

    /** The view with the id on the screen in front: the last visible fragment that has one. */
    protected View view(int id) {
        List<Fragment> fs = ((AppCompatActivity) current).getSupportFragmentManager().getFragments();
        for (int i = fs.size() - 1; i >= 0; i--) {
            View v = fs.get(i).isVisible() && fs.get(i).getView() != null ? fs.get(i).getView().findViewById(id) : null;
            if (v != null) return v;
        }
        return current.findViewById(id);
    }

    protected void tapOn(int id) {
        tapView(view(id));
    }

    protected void typeIn(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    protected String dialogText() {
        Dialog d = dialog();
        List<String> out = new ArrayList<>();
        if (d != null) collect(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    protected void tapInDialog(int id) {
        waitUntil("a dialog", () -> dialog() != null && dialog().getWindow().getDecorView().findViewById(id) != null);
        tapView(dialog().getWindow().getDecorView().findViewById(id));
    }

    protected void tapView(View v) {
        showing(v).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected View rowOf(View v) {
        while (!(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    protected static View findIn(View root, int id) {
        return root.findViewById(id);
    }

    /** Waits for a visible text on the screen (a dialog first) and returns its view. */
    protected TextView textView(String text) {
        final TextView[] found = new TextView[1];
        waitUntil("text " + text, () -> {
            Dialog d = dialog();
            found[0] = d != null ? findText(d.getWindow().getDecorView(), text) : null;
            if (found[0] == null) found[0] = findText(current.getWindow().getDecorView(), text);
            if (found[0] == null) scroll(current.getWindow().getDecorView());
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits until a visible text on the screen (or a dialog) contains the given part. */
    protected void waitContains(String part) {
        waitUntil("a text with " + part, () -> (dialog() != null && dialogText().contains(part)) || texts().toString().contains(part));
    }

    /** Taps a visible text as a user would: the list row it is in, or its nearest clickable view. */
    protected void tapText(String text) {
        View v = textView(text);
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                int pos = list.getPositionForView(x);
                list.performItemClick(showing(x), pos, list.getItemIdAtPosition(pos));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (x.hasOnClickListeners()) {
                tapView(x);
                return;
            }
        }
        throw new AssertionError("nothing to tap at " + text);
    }

    /** Scrolls each visible list one row on (round to the top again), as a user looking for a row. */
    protected static void scroll(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AbsListView && ((AbsListView) v).getCount() > ((AbsListView) v).getChildCount()) {
            AbsListView l = (AbsListView) v;
            l.setSelection((l.getFirstVisiblePosition() + 1) % l.getCount());
        } else if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            RecyclerView r = (RecyclerView) v;
            int n = r.getAdapter().getItemCount(), first = r.getChildCount() == 0 ? -1 : r.getChildAdapterPosition(r.getChildAt(0));
            if (n > r.getChildCount()) r.scrollToPosition(first + r.getChildCount() >= n ? 0 : first + r.getChildCount());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i));
        }
    }


    protected List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(current.getWindow().getDecorView(), out);
        return out;
    }
}
