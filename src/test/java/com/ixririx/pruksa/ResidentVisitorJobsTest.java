package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixririx.pruksa.Tab_PageViewer.TabResidentVisitorsFragment;
import com.ixririx.pruksa.activity.FavouriteContactAddNewActivity;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorDetailEditFragment;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorDetailFragment;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorFromInviteListingFragment;
import com.ixririx.pruksa.fragment.Residence.FavouriteVisitorListingFragment;
import com.ixririx.pruksa.fragment.Residence.InvitationFragment;
import com.ixririx.pruksa.fragment.Residence.InviteGuestFragment;
import com.ixririx.pruksa.fragment.Residence.InvitedNeighbourDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.MultipleInvitationFragment;
import com.ixririx.pruksa.fragment.Residence.MyCalendarDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.MyCalendarFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentVisitorProfileFragment;
import com.ixririx.pruksa.fragment.Residence.VisitorListingDailyFragment;
import com.ixririx.pruksa.fragment.Residence.VisitorUpcomingFragment;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.Rec;

/** Residents' visitor jobs, each from the launcher, on a phone-sized screen. */
public class ResidentVisitorJobsTest extends ResidentSteps {

    @Test
    public void residentInvitesVisitorAndSharesLink() throws Exception {
        // Signs in and opens the invitation screen only after its street list is built, because
        // the neighbour dialog reads that list.
        inviteForm();
        click(R.id.btn_invite_guest);
        waitFor(InviteGuestFragment.class);
        enter(R.id.edt_name, "Mary Visitor");
        enter(R.id.edt_vehicle_no, "WXY 123");
        click(R.id.btn_save);
        // The saved guest is checked afterwards in the server table, so this step only needs to
        // close the dialog shown after saving.
        dialogClick(R.id.btn_check_in_cancel);
        Rec v = visitor("Mary Visitor");
        assertEquals("WXY 123", v.s("vehicleNo"));
        // The share goes out as a chooser that wraps an ACTION_SEND intent. The assertion on its
        // text ties the shared message to the invitation link the server stored for the new
        // visitor.
        Intent chooser = waitStarted(Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(v.s("invitationLink")));
    }

    @Test
    public void residentResharesInvitationWithArrival() throws Exception {
        visitorProfile("Gina Guest");
        // The visit date must be non-empty as well as the button shown, because the expected share
        // text below is built from that date; checking earlier would compare against an empty
        // date.
        waitUntil("share offered", () -> view(R.id.btn_send_invitation).isShown() && !text(R.id.tv_visit_date).isEmpty());
        click(R.id.btn_send_invitation);
        Intent send = waitStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(" on " + text(R.id.tv_visit_date) + "."));
    }

    @Test
    public void residentInvitesNeighbour() throws Exception {
        inviteForm();
        click(R.id.btn_invite_neighbour);
        // Opens the dialog with Block B and unit B-01-01 already picked, so only the resident's
        // name decides whether the submit matches.
        Dialog d = neighbourDialog();
        ((EditText) d.findViewById(R.id.edt_residence_name)).setText("Nina Wrong");
        dialogClick(R.id.btn_submit);
        waitUntil("mismatch shown", () -> d.findViewById(R.id.ll_error_not_match).getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.txt_unit_resident_not_match), ((TextView) d.findViewById(R.id.tv_error_not_match)).getText().toString());
        ((EditText) d.findViewById(R.id.edt_residence_name)).setText("Nina Neighbour");
        // The second submit goes to the same dialog d, which stays open after the mismatch.
        showing(d.findViewById(R.id.btn_submit)).performClick();
        dialogClick(R.id.btn_ok);
        waitFor(MyCalendarFragment.class);
        Rec v = visitor("Nina Neighbour");
        assertEquals("NEIGHBOUR", v.s("visitorType"));
        assertEquals(9, v.i("visitorUserId"));
    }

    @Test
    public void residentInvitesFavouriteVisitor() throws Exception {
        inviteForm();
        click(R.id.btn_invite_guest);
        waitFor(InviteGuestFragment.class);
        click(R.id.rl_select_favourite);
        waitFor(FavouriteVisitorFromInviteListingFragment.class);
        waitText("Fiona Friend");
        tapText("Fiona Friend");
        // Picking a favourite sends the invitation straight away, without the guest form's save,
        // so the test waits on the server action rather than on a screen.
        waitUntil("invitation sent", () -> server.actions().contains("sendInvitationToVisitor2"));
        dialogWith(R.id.btn_ok);
        // The vehicle number comes from the favourite's stored record, not from anything typed.
        assertEquals("3KD 999", visitor("Fiona Friend").s("vehicleNo"));
    }

    @Test
    public void residentInvitesFavouriteVisitorWithoutVehicle() throws Exception {
        // Gina, who has no car, is saved as a favourite after Fiona, who has one
        visitorProfile("Gina Guest");
        // Saves Gina as a favourite from her profile through this chain of dialogs. The wait for
        // two favourites counts the seeded Fiona plus Gina.
        click(R.id.ib_view_footage);
        dialogClick(R.id.btn_passport);
        dialogClick(R.id.btn_add_new);
        waitUntil("favourite added", () -> server.table("favourites").size() == 2);
        // Returns to the home tab and uses openInviteForm, not inviteForm, because the session is
        // already signed in.
        tapText("HOME");
        openInviteForm();
        click(R.id.btn_invite_guest);
        waitFor(InviteGuestFragment.class);
        click(R.id.rl_select_favourite);
        waitFor(FavouriteVisitorFromInviteListingFragment.class);
        waitText("Gina Guest");
        tapText("Gina Guest");
        waitUntil("invitation sent", () -> server.actions().contains("sendInvitationToVisitor2"));
        List<Rec> visitors = server.table("visitors");
        // The newest visitor record is last in the table, so its vehicle number must be an empty
        // string rather than copied from another favourite.
        assertEquals("Gina Guest", visitors.get(visitors.size() - 1).s("name"));
        assertEquals("", visitors.get(visitors.size() - 1).s("vehicleNo"));
    }

    @Test
    public void residentDeletesFavouriteVisitor() throws Exception {
        home("resident@greenpark.test");
        more("Favourite contact");
        waitFor(FavouriteVisitorListingFragment.class);
        waitText("Fiona Friend");
        View row = find(top().getView(), "Fiona Friend");
        // Climbs from the matched text view up through its parents to the row that holds the trash
        // button.
        while (row.findViewById(R.id.ib_trash) == null) {
            row = (View) row.getParent();
        }
        // The trash button is shown only after the row is swiped open.
        swipeOpen(row);
        showing(row.findViewById(R.id.ib_trash)).performClick();
        dialogClick(R.id.btn_positive);
        // An empty table is expected because Fiona was the only favourite.
        waitUntil("deleted", () -> server.table("favourites").isEmpty());
    }

    @Test
    public void residentEditsFavouriteVisitor() throws Exception {
        home("resident@greenpark.test");
        more("Favourite contact");
        waitFor(FavouriteVisitorListingFragment.class);
        waitText("Fiona Friend");
        tapText("Fiona Friend");
        waitFor(FavouriteVisitorDetailFragment.class);
        // Waits for the stored plate to show before editing, so the edit form starts from loaded
        // data.
        waitUntil("details", () -> text(R.id.tv_vehicle_no).equals("3KD 999"));
        click(R.id.ib_edit);
        waitFor(FavouriteVisitorDetailEditFragment.class);
        enter(R.id.edt_car_plate_no, "3KD 111");
        click(R.id.btn_save);
        dialogClick(R.id.btn_positive);
        waitFor(FavouriteVisitorDetailFragment.class);
        waitUntil("new plate shown", () -> text(R.id.tv_vehicle_no).equals("3KD 111"));
        // get(0) is safe here because Fiona is the only favourite.
        assertEquals("3KD 111", server.table("favourites").get(0).s("vehicleNo"));
    }

    @Test
    public void residentAddsNewFavouriteVisitor() throws Exception {
        home("resident@greenpark.test");
        more("Favourite contact");
        waitFor(FavouriteVisitorListingFragment.class);
        waitText("Fiona Friend");
        tap(R.id.toolbar_icon);
        // the options dialog (not necessarily the latest: the home's greeting may come after it)
        View[] add = new View[1];
        waitUntil("add new offered", () -> ShadowDialog.getShownDialogs().stream().anyMatch(x -> x.isShowing()
            && (add[0] = find(x.getWindow().getDecorView(), app().getString(R.string.txt_add_new))) != null));
        showing(add[0]).performClick();
        // The add form is a separate activity, so the steps that follow run against it.
        follow(FavouriteContactAddNewActivity.class);
        type(R.id.edt_name, "Greg Gardener");
        type(R.id.edt_mobile_no, "812345678");
        type(R.id.edt_car_plate_no, "GG 1");
        tap(R.id.btn_save);
        waitUntil("added", () -> server.table("favourites").size() == 2);
        // The new favourite is appended after the seeded one, at index 1.
        Rec f = server.table("favourites").get(1);
        assertEquals("Greg Gardener", f.s("name"));
        assertEquals("GG 1", f.s("vehicleNo"));
    }

    @Test
    public void residentOpensVisitorProfile() throws Exception {
        visitorProfile("Victor Visitor");
        waitUntil("name shown", () -> text(R.id.tv_visitor_name).equals("Victor Visitor"));
    }

    @Test
    public void residentApprovesPendingVisitor() throws Exception {
        visitorProfile("Victor Visitor");
        // The approve button may appear after the profile loads, so the test waits for it before
        // clicking.
        waitUntil("approve offered", () -> view(R.id.btn_host_approve).isShown());
        click(R.id.btn_host_approve);
        dialogClick(R.id.btn_positive);
        dialogWith(R.id.btn_ok);
        assertEquals("A", visitor("Victor Visitor").s("status"));
    }

    @Test
    public void residentCancelsInvitation() throws Exception {
        visitorProfile("Gina Guest");
        waitUntil("cancel offered", () -> view(R.id.linear_cancel_invitation).isShown());
        click(R.id.linear_cancel_invitation);
        // The cancel dialog carries a text field for the reason, which is stored on the visitor.
        Dialog d = dialogWith(R.id.edt_txt_dialog);
        ((EditText) d.findViewById(R.id.edt_txt_dialog)).setText("Plans changed");
        dialogClick(R.id.btn_check_in1);
        dialogWith(R.id.btn_ok);
        assertEquals("C", visitor("Gina Guest").s("status"));
        assertEquals("Plans changed", visitor("Gina Guest").s("reason"));
    }

    @Test
    public void residentKeepsNotesOnVisitor() throws Exception {
        visitorProfile("Gina Guest");
        // Either the edit icon or the notes editor may show first. The icon is tapped only when it
        // is shown, so both starting states reach the editor.
        waitUntil("notes offered", () -> view(R.id.img_notes_edit).isShown() || view(R.id.edt_personal_notes).isShown());
        if (view(R.id.img_notes_edit).isShown()) {
            click(R.id.img_notes_edit);
        }
        enter(R.id.edt_personal_notes, "Brings the dog");
        click(R.id.btn_add_notes);
        waitUntil("notes shown", () -> text(R.id.tv_notes).equals("Brings the dog"));
        assertEquals("Brings the dog", visitor("Gina Guest").s("personalNote"));
    }

    @Test
    public void residentNotifiesInvitedNeighbourFromDayList() throws Exception {
        inviteForm();
        click(R.id.btn_invite_neighbour);
        ((EditText) neighbourDialog().findViewById(R.id.edt_residence_name)).setText("Nina Neighbour");
        dialogClick(R.id.btn_submit);
        dialogClick(R.id.btn_ok);
        more("Visitors");
        waitFor(TabResidentVisitorsFragment.class);
        waitUntil("pre-register", () -> view(R.id.btn_pre_register).isShown());
        click(R.id.btn_pre_register);
        waitFor(InvitationFragment.class);
        // Tapping today's date in the invitation calendar opens the list of that day's visitors.
        tapToday();
        waitFor(VisitorListingDailyFragment.class);
        // the day list's own row, not a visitors tab row left beneath it
        View dayList = view(R.id.listView);
        // The search is limited to dayList because the visitors tab's rows still exist beneath the
        // day list.
        waitUntil("Nina Neighbour in the day list", () -> find(dayList, "Nina Neighbour") != null);
        tapView(find(dayList, "Nina Neighbour"));
        waitFor(InvitedNeighbourDetailsFragment.class);
        waitUntil("notify offered", () -> view(R.id.btn_notify).isEnabled() && text(R.id.tv_visitor_name).equals("Nina Neighbour"));
        click(R.id.btn_notify);
        // The server's notified flag is checked first, then the button is expected to turn
        // disabled.
        waitUntil("notified", () -> visitor("Nina Neighbour").s("notified").equals("Y"));
        waitUntil("notify done", () -> !view(R.id.btn_notify).isEnabled());
    }

    @Test
    public void residentSeesCalendar() throws Exception {
        home("resident@greenpark.test");
        tapText("CALENDAR");
        waitFor(MyCalendarFragment.class);
        // Waits for the event dates to arrive, so that tapping today opens details that hold the
        // invitation.
        waitUntil("dates", () -> server.actions().contains("getEventDates"));
        tapToday();
        waitFor(MyCalendarDetailsFragment.class);
        waitText(app().getString(R.string.txt_invitation));
        waitText("Gina Guest");
        // The seeded invitation for Gina shows this time in the day's details.
        waitText("06:00 PM");
        tapText("Gina Guest");
        waitFor(ResidentVisitorProfileFragment.class);
        waitUntil("the invited visitor", () -> text(R.id.tv_visitor_name).equals("Gina Guest"));
    }

    /** The next page of upcoming visitors, not sent while the network was down, is asked for when the network is back; one that fails at the server is asked for again. */
    @Test
    public void residentPagesUpcomingVisitorsAfterNetworkDrop() throws Exception {
        // more invited visitors than one page holds
        String ws = server.url() + "/webService/webservice.php?sAction=";
        // Creates 20 invitations, Guest 1 to Guest 20, directly through the web service with the
        // resident's token. This skips the screens and fills the first page to the 20 rows awaited
        // below.
        String token = serverToken("resident@greenpark.test");
        for (int i = 1; i <= 20; i++) {
            new URL(ws + "sendInvitationToVisitor2&sName=Guest+" + i + "&sToken=" + token).openStream().close();
        }
        ListView list = upcomingList();
        waitUntil("the first page", () -> list.getCount() == 20);
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the active network so it can be restored; setting null makes the app see no
        // connection.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // Scrolling to the last row is what asks for the next page.
        list.setSelection(19);
        waitUntil("the no-connection message", () -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(app().getString(R.string.no_internet_connection)));
        dialog().dismiss();
        shadowOf(network).setActiveNetworkInfo(online);
        // then the page fails at the server
        server.setFailing(true);
        // Counts the actions so far, so the wait below notices a new request.
        int asked = server.actions().size();
        // Scrolls away and back so the end of the list is reached again, which asks for the page
        // once more.
        list.setSelection(0);
        settle();
        list.setSelection(19);
        waitUntil("the page asked for", () -> server.actions().size() > asked);
        // Lets the failed request's background work finish before the server recovers, so the app
        // handles the failure itself.
        waitForTasks("the failed page");
        server.setFailing(false);
        list.setSelection(0);
        settle();
        list.setSelection(19);
        // More than 20 rows means the page asked for again has arrived.
        waitUntil("the next page", () -> list.getCount() > 20);
    }

    /** A refresh of the upcoming visitors that the server refuses (the session ended) leaves no row of the dropped visitors. */
    @Test
    public void residentRefreshesUpcomingVisitorsAndTheServerRefuses() throws Exception {
        ListView list = upcomingList();
        waitUntil("the visitors", () -> findText(list, "Victor Visitor") != null);
        // Logs out through the web service with the app's stored token, so the server refuses the
        // app's next request.
        String token = app().getSharedPreferences("iNeighbourPref", Context.MODE_PRIVATE).getString("token", "");
        new URL(server.url() + "/webService/webservice.php?sAction=Logout&sToken=" + token).openStream().close();
        // The swipe listener is the private field mListener of the SwipeRefreshLayout that holds
        // the list; calling onRefresh on it does what a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        waitForTasks("the refresh");
        settle();
        // no row is left for a visitor that the list no longer holds (a tap on it crashed)
        assertEquals(null, findText(list, "Victor Visitor"));
    }

    // ---- steps ----

    /** The resident's upcoming visitors. */
    private ListView upcomingList() throws Exception {
        home("resident@greenpark.test");
        more("Visitors");
        waitFor(TabResidentVisitorsFragment.class);
        // Finds the upcoming tab among the visitors screen's child fragments; the loop keeps the
        // last match.
        VisitorUpcomingFragment upcoming = null;
        for (Fragment f : top().getChildFragmentManager().getFragments()) {
            if (f instanceof VisitorUpcomingFragment) upcoming = (VisitorUpcomingFragment) f;
        }
        return upcoming.getView().findViewById(R.id.listView);
    }

    private void inviteForm() throws Exception {
        home("resident@greenpark.test");
        openInviteForm();
    }

    private void openInviteForm() throws Exception {
        tap(R.id.btn_invite);
        waitFor(MultipleInvitationFragment.class);
        // the neighbour dialog offers the street list the screen built from the answer
        // (blockAdapter): wait for the answer itself, not only for the request
        waitUntil("units loaded", () -> server.actions().contains("getUnits2") && streetsLoaded());
        // Lets the screen finish laying out the loaded data before the caller's next tap.
        settle();
    }

    private boolean streetsLoaded() {
        try {
            // Reads the private blockAdapter field of the fragment on top; a non-null value means
            // the street list was built from the server's answer.
            java.lang.reflect.Field streets = MultipleInvitationFragment.class.getDeclaredField("blockAdapter");
            streets.setAccessible(true);
            return streets.get(top()) != null;
        } catch (ReflectiveOperationException e) {
            // A reflection failure ends the test with an error instead of leaving the wait to time
            // out.
            throw new AssertionError(e);
        }
    }

    /** The neighbour dialog with the street and unit of Nina Neighbour picked. */
    private Dialog neighbourDialog() {
        // Waits for a dialog that holds the street spinner, then picks the street before the unit.
        Dialog d = dialogWith(R.id.spin_street_name);
        select(d, R.id.spin_street_name, "Block B");
        select(d, R.id.spin_unit_no, "B-01-01");
        return d;
    }

    private void visitorProfile(String name) throws Exception {
        home("resident@greenpark.test");
        more("Visitors");
        waitFor(TabResidentVisitorsFragment.class);
        // The visitors list fills from the server, so the name is awaited before the tap.
        waitText(name);
        tapText(name);
        waitFor(ResidentVisitorProfileFragment.class);
    }

    private Rec visitor(String name) {
        // Returns the first record with that name; if none is found, the error lists the whole
        // table to show what the server holds.
        for (Rec v : server.table("visitors")) {
            if (v.s("name").equals(name)) {
                return v;
            }
        }
        throw new AssertionError("no visitor " + name + " in " + server.table("visitors"));
    }
}
