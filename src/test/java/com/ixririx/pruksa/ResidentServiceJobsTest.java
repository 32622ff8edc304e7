/*
 * End-to-end resident scenarios that drive the app's screens with the inherited tap, type and wait
 * steps, then check both what the screen shows and what the test server stored. Each test starts
 * from a signed-in user and a menu entry or bottom tab, moves through list, detail and form
 * fragments by waiting for each fragment class in turn, and reads back the server's records once a
 * wait confirms the request landed. Several tests hit a form's validation first with an empty
 * submit, then fill it in and submit again, so each error path and the success path run within one
 * flow.
 */
package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.ixririx.pruksa.fragment.Admin.PollDetailFragment;
import com.ixririx.pruksa.fragment.Admin.PollListingFragment;
import com.ixririx.pruksa.fragment.DefectReportCloseTicketFragment;
import com.ixririx.pruksa.fragment.DefectReportDetailsFragment;
import com.ixririx.pruksa.fragment.DefectReportRateReviewFragment;
import com.ixririx.pruksa.fragment.DefectReportTicketSignatureFragment;
import com.ixririx.pruksa.fragment.EventDetailAddInquiryFragment;
import com.ixririx.pruksa.fragment.EventDetailsFragment;
import com.ixririx.pruksa.fragment.FacilityBookingFragment;
import com.ixririx.pruksa.fragment.NeighbourhoodInformationFragmentNew;
import com.ixririx.pruksa.fragment.Residence.AddResidentFragment;
import com.ixririx.pruksa.fragment.Residence.MyUnitResidentsListFragmentNew;
import com.ixririx.pruksa.fragment.Residence.VehicleDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.VehicleEditFragment;
import com.ixririx.pruksa.fragment.Residence.MyBookingDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.MyBookingFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.List;

import org.junit.Test;

import server.Rec;

public class ResidentServiceJobsTest extends ResidentJobSteps {

    /** Close a ticket that waits for the owner's signature, then on to the rating; its signature shows. */
    @Test
    public void ownerClosesDefectTicket() throws Exception {
        // Opens the defect list as the unit owner; the ticket must show its pending-signature
        // status before the toolbar menu is opened, so that the menu acts on loaded details.
        more(OWNER, "Defect report");
        tapText("DR00000002");
        waitUntil("the ticket", () -> app().getString(R.string.txt_pending_signature).equals(textOf(R.id.tv_status)));
        // The toolbar icon opens a dialog of ticket actions, from which Close ticket leads to the
        // close form.
        tapOn(R.id.toolbar_icon);
        tapInDialog(R.id.btn_close_ticket);
        waitFor(DefectReportCloseTicketFragment.class);
        // a relationship picked for a non-owner is not sent once the owner role is picked again
        tapOn(R.id.tv_role_non_unit_owner);
        showing((Spinner) view(R.id.spin_relationship)).setSelection(4);
        // Lets the spinner's selection callback run before the role is switched back, so the later
        // submit really covers a relationship that was picked and then dropped.
        settle();
        tapOn(R.id.tv_role_owner);
        // The first submit has the disclaimer unticked, so only the warning toast is expected and
        // the ticket stays open.
        tapOn(R.id.btn_submit);
        assertEquals(app().getString(R.string.txt_please_mark_disclaimer_message), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        showing((CheckBox) view(R.id.cb_disclaimer)).setChecked(true);
        typeIn(R.id.edt_remark, "All fixed");
        tapOn(R.id.btn_submit);
        // The success dialog is awaited before the stored ticket is read, so the close request has
        // finished on the server.
        waitUntil("the closed message", () -> dialogText().contains(app().getString(R.string.txt_ticket_has_been_successfully_closed)));
        Rec t = ticket(2);
        assertEquals("TC", t.s("status"));
        assertEquals("OWNER", ((Rec) t.get("signature")).s("residentType"));
        // Empty because the owner role was picked last, even though a relationship had been
        // selected under the non-owner role.
        assertEquals("", ((Rec) t.get("signature")).s("relationship"));
        tapInDialog(R.id.btn_ok);
        waitFor(DefectReportRateReviewFragment.class);

        // Back to the listing, open the closed ticket again and view its signature.
        tapOn(R.id.toolbar_back_btn);
        waitFor(DefectReportDetailsFragment.class);
        tapOn(R.id.toolbar_back_btn);
        tapText("DR00000002");
        waitUntil("the closed ticket", () -> app().getString(R.string.txt_closed).equals(textOf(R.id.tv_status)));
        tapOn(R.id.toolbar_icon);
        tapInDialog(R.id.btn_view_signature);
        View signature = waitFor(DefectReportTicketSignatureFragment.class).getView();
        assertEquals("DR00000002", ((TextView) findIn(signature, R.id.tv_ticket_id)).getText().toString());
        assertEquals("Omar Owner", ((TextView) findIn(signature, R.id.tv_ticket_closed_by)).getText().toString());
        assertEquals("All fixed", ((TextView) findIn(signature, R.id.tv_remark)).getText().toString());
        // The closed-on text must match the stored signature's creation time exactly as a string,
        // with no reformatting on screen.
        assertEquals(((Rec) ticket(2).get("signature")).s("createdTime"), ((TextView) findIn(signature, R.id.tv_ticket_closed_on)).getText().toString());
    }

    /** Rate a closed ticket from the listing's Rate button. */
    @Test
    public void ownerRatesClosedDefectTicket() throws Exception {
        more(OWNER, "Defect report");
        // Taps the Rate button inside the row that holds this ticket's id, not the first Rate
        // button on the list.
        View row = textView("DR00000003");
        tapView(findIn(rowOf(row), R.id.btn_rate));
        waitFor(DefectReportRateReviewFragment.class);
        tapOn(R.id.btn_submit);
        // Submitting with no stars shows the rating error instead of sending.
        assertEquals(View.VISIBLE, view(R.id.tv_rating_error).getVisibility());
        ((RatingBar) view(R.id.rb_feebback)).setRating(4f);
        typeIn(R.id.edt_suggestion, "Quick");
        tapOn(R.id.btn_submit);
        waitUntil("the rating stored", () -> ticket(3).get("rating") instanceof Rec);
        // Set as the float 4 on the bar but stored and compared as the text "4".
        assertEquals("4", ((Rec) ticket(3).get("rating")).s("rating"));
        assertEquals("Quick", ((Rec) ticket(3).get("rating")).s("remark"));
    }

    /** Cancel the pending key-collection appointment, then book a slot on another day. */
    @Test
    public void ownerCancelsAndBooksKeyCollection() throws Exception {
        // This user's unit has a pending key-collection appointment, shown as pending approval
        // once loaded.
        more(NEIGHBOUR, "Key collection");
        waitUntil("the booking shown", () -> app().getString(R.string.txt_pending_approval).equals(textOf(R.id.tv_appointment_status)));
        tapOn(R.id.btn_cancel_booking);
        ((TextView) dialog().findViewById(R.id.edt_cancel_reason)).setText("Away");
        tapInDialog(R.id.btn_continue);
        waitUntil("the cancel stored", () -> kcBooking(1).s("status").equals("CANCELLED"));
        assertEquals("Away", kcBooking(1).s("remark"));
        tapInDialog(R.id.btn_ok);
        // A literal is compared here rather than a string resource.
        waitUntil("the cancelled booking shown", () -> "Cancelled".equals(textOf(R.id.tv_appointment_status)));

        tapOn(R.id.btn_book_now);
        // The picked day is kept so the stored booking's date can be checked in the year-month-day
        // form that %tF gives.
        Calendar day = pickCalendarDay();
        tapText("09:00 AM - 10:00 AM");
        tapInDialog(R.id.btn_positive);
        waitUntil("the booking stored", () -> last("kcBookings").s("date").equals(String.format(Locale.ROOT, "%tF", day)));
        assertEquals("PENDING", last("kcBookings").s("status"));
        // The new booking must belong to the same user's unit, 4.
        assertEquals(4, last("kcBookings").i("unitId"));
        waitUntil("the new booking shown", () -> app().getString(R.string.txt_pending_approval).equals(textOf(R.id.tv_appointment_status)));
    }

    /** Key collection is refused while the unit owes money and the schedule allows no outstanding. */
    @Test
    public void keyCollectionBlockedByOutstandingBill() throws Exception {
        more(OWNER, "Key collection");
        // With an unpaid bill, the screen shows only the alert and hides the Book now button.
        waitUntil("the alert", () -> app().getString(R.string.txt_outstanding_amount_uncleared).equals(textOf(R.id.tv_alert)));
        assertEquals(View.GONE, view(R.id.btn_book_now).getVisibility());
    }

    /** Rate a collected handover from the booking history. */
    @Test
    public void ownerRatesKeyCollection() throws Exception {
        more(NEIGHBOUR, "Key collection");
        // The pending appointment must be on screen, so the page has loaded before the history
        // icon is tapped.
        textView(app().getString(R.string.txt_pending_approval));
        tapOn(R.id.img_booking_history);
        // Taps Rate now on the row whose status reads Collected, which is the booking checked
        // below as booking 2.
        tapView(rowOf(textView("Collected")).findViewById(R.id.btn_rate_now));
        ((RatingBar) view(R.id.rb_key_collection)).setRating(5f);
        typeIn(R.id.edt_remark, "Smooth");
        tapOn(R.id.btn_submit);
        waitUntil("the rating stored", () -> kcBooking(2).get("rating") instanceof Rec);
        assertEquals("5", ((Rec) kcBooking(2).get("rating")).s("rating"));
        assertEquals("Smooth", ((Rec) kcBooking(2).get("rating")).s("remark"));
    }

    /** Book a gym slot from the facility's page. */
    @Test
    public void residentBooksFacility() throws Exception {
        more(RESIDENT, "Facilities");
        tapText("Gym");
        tapOn(R.id.btn_book);
        waitFor(FacilityBookingFragment.class);
        // The booking form preselects the facility from the page it came from; the wait ends once
        // the spinner is past position 0.
        waitUntil("the facility chosen", () -> ((Spinner) view(R.id.spin_facility)).getSelectedItemPosition() > 0);
        // Booking without a date shows the date error and stores nothing yet.
        tapOn(R.id.btn_book);
        assertEquals(View.VISIBLE, view(R.id.tv_error_select_date).getVisibility());
        bookFirstSlotEightDaysAhead();
        // Facility 1 is the gym and user 1 the signed-in resident, so the stored booking is tied
        // to both.
        assertEquals(1, last("bookings").i("facilityId"));
        assertEquals(1, last("bookings").i("userId"));
        textView(app().getString(R.string.txt_booking_success));
    }

    /** From the list: the Book button on the gym's row books the gym. */
    @Test
    public void residentBooksFacilityFromListRow() throws Exception {
        more(RESIDENT, "Facilities");
        // The Book button of the gym's own row must open the form with the gym preselected, as the
        // facility id checked below confirms.
        tapView(findIn(rowOf(textView("Gym")), R.id.btn_book));
        waitFor(FacilityBookingFragment.class);
        bookFirstSlotEightDaysAhead();
        assertEquals(1, last("bookings").i("facilityId"));
    }

    /** On the booking form, picks the day eight days ahead, ticks its first slot and books it. */
    private void bookFirstSlotEightDaysAhead() throws Exception {
        // Tapping the date field opens a date picker dialog, fetched below as the newest dialog.
        tapOn(R.id.edt_booking_date);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 8); // the gym takes bookings seven days ahead
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button confirms the date, which makes the form load that day's slots.
        tapView(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil("the slots", () -> view(R.id.cb_slot) != null && view(R.id.cb_slot).isShown());
        // Ticks the first slot check box found in the form's view tree.
        showing((CheckBox) view(R.id.cb_slot)).setChecked(true);
        tapOn(R.id.btn_book);
        // Done once a booking with the picked date appears as the newest stored booking, in the
        // same %tF form.
        waitUntil("the booking stored", () -> last("bookings").s("date").equals(String.format(Locale.ROOT, "%tF", day)));
    }

    /** E-mail the gym's office from the gym's page. */
    @Test
    public void residentEmailsFacilityOffice() throws Exception {
        more(RESIDENT, "Facilities");
        tapText("Gym");
        tapOn(R.id.img_email);
        // The app starts a chooser, and the mail intent itself travels in the chooser's
        // EXTRA_INTENT extra.
        Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The rfc822 type limits the chooser to e-mail apps; the first recipient must be the gym's
        // office address.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("office@greenpark.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** The gym's gallery opened while its photo still downloads: the photo, tapped once shown, opens full size. */
    @Test
    public void residentOpensFacilityPhotoFromGallery() throws Exception {
        more(RESIDENT, "Facilities");
        // the photo's download waits until the gallery is open
        ImageLoader.getInstance().pause();
        tapText("Gym");
        tapOn(R.id.img_gallery);
        ImageLoader.getInstance().resume();
        ImageView slot = (ImageView) view(R.id.img_photo1);
        // Waits for the slot's drawable to be a bitmap 32 pixels wide, which is the downloaded
        // photo checked here.
        waitUntil("the photo", () -> slot.isShown() && ((BitmapDrawable) slot.getDrawable()).getBitmap().getWidth() == 32);
        tapView(slot);
        waitUntil("the preview", () -> dialog() != null && dialog().findViewById(R.id.img_sliding) != null);
        ImageView page = (ImageView) dialog().findViewById(R.id.img_sliding);
        // The full-size preview must show the very same bitmap object as the gallery slot, not a
        // fresh decode.
        assertSame(((BitmapDrawable) slot.getDrawable()).getBitmap(), ((BitmapDrawable) page.getDrawable()).getBitmap());
    }

    /** Cancel a pending booking from My bookings, then delete it. */
    @Test
    public void residentCancelsAndDeletesFacilityBooking() throws Exception {
        more(RESIDENT, "Facilities");
        // The toolbar icon of the facilities screen opens My bookings.
        tapOn(R.id.toolbar_icon);
        tapText("Badminton Court");
        waitFor(MyBookingDetailsFragment.class);
        waitUntil("the status", () -> app().getString(R.string.txt_pending).equals(textOf(R.id.tv_status)));
        tapOn(R.id.btn_cancel);
        tapInDialog(R.id.btn_positive);
        // The only booking row is cancelled, which is stored as status "C".
        waitUntil("the cancel stored", () -> "C".equals(server.table("bookings").get(0).s("status")));
        // After the cancel, the app returns to My bookings, where the row is opened again to reach
        // Delete.
        waitFor(MyBookingFragment.class);
        tapText("Badminton Court");
        waitUntil("the cancelled status", () -> app().getString(R.string.txt_cancelled).equals(textOf(R.id.tv_status)));
        tapOn(R.id.btn_delete);
        tapInDialog(R.id.btn_positive);
        // Delete removes the row from the server, so the bookings table ends empty.
        waitUntil("the booking deleted", () -> server.table("bookings").isEmpty());
    }

    /** From the inbox: the resident cancels the booking a notification opens, and My bookings shows. */
    @Test
    public void residentCancelsFacilityBookingFromNotification() throws Exception {
        // the management approves the booking, which notifies the resident
        String ws = server.url() + "/webService/webservice.php?sAction=";
        String token = serverToken("admin@greenpark.test");
        new URL(ws + "updtBookingStatus&iBookingId=1&sStatus=A&sRemark=&sToken=" + token).openStream().close();
        home(RESIDENT);
        // Tab 3 of the bottom menu is the inbox, where the approval notification appears.
        showing(CommonUtilities.bottomNavigation).setCurrentItem(3);
        settle();
        tapText("Booking updated");
        waitFor(MyBookingDetailsFragment.class);
        // The approval made above must show on the details the notification opens.
        waitUntil("the status", () -> app().getString(R.string.txt_approved).equals(textOf(R.id.tv_status)));
        tapOn(R.id.btn_cancel);
        tapInDialog(R.id.btn_positive);
        waitUntil("the cancel stored", () -> "C".equals(server.table("bookings").get(0).s("status")));
        waitFor(MyBookingFragment.class);
    }

    /** Find the community BBQ in the event list and read it. */
    @Test
    public void residentReadsEvent() throws Exception {
        more(RESIDENT, "Event");
        tapText("Community BBQ");
        waitFor(EventDetailsFragment.class);
        waitUntil("the venue", () -> "Garden deck".equals(textOf(R.id.tv_venue)));
        assertEquals("Food and music for all residents.", textOf(R.id.tv_description));
        // Proves the details came from the server's event-detail action and not only from the
        // listing.
        assertTrue(server.actions().contains("getEventDetail"));
    }

    /** Ask the organiser a question from the event page; an empty question is refused. */
    @Test
    public void residentAsksAboutEvent() throws Exception {
        more(RESIDENT, "Event");
        tapText("Community BBQ");
        waitUntil("the venue", () -> "Garden deck".equals(textOf(R.id.tv_venue)));
        tapOn(R.id.btn_add_inquiry);
        waitFor(EventDetailAddInquiryFragment.class);
        tapOn(R.id.btn_submit);
        // An empty question sets the required-field error on the input and sends nothing.
        assertEquals(app().getString(R.string.error_field_required), ((TextView) view(R.id.edt_inquiry)).getError().toString());
        typeIn(R.id.edt_inquiry, "Halal");
        tapOn(R.id.btn_submit);
        waitUntil("the question stored", () -> last("eventInquiries").s("message").equals("Halal"));
        // The inquiry is stored for user 1, the signed-in resident.
        assertEquals(1, last("eventInquiries").i("userId"));
        textView(app().getString(R.string.txt_send_inquiry_success_msg));
    }

    /** Vote in the open poll; voting without an answer is refused. */
    @Test
    public void residentVotesInPoll() throws Exception {
        more(RESIDENT, "Epolling");
        // The poll's row must name its creator before its status button opens the poll.
        View poll = rowOf(textView("Pool opening hours"));
        assertEquals("Created by Anna Admin", ((TextView) poll.findViewById(R.id.tv_created_by)).getText().toString());
        tapView(poll.findViewById(R.id.btn_poll_status));
        waitFor(PollDetailFragment.class);
        waitUntil("the options", () -> "Yes".equals(textOf(R.id.tv_ques_option_ans_a)));
        tapOn(R.id.btn_vote);
        // Voting with no option picked shows the error line.
        assertEquals(View.VISIBLE, view(R.id.tv_error).getVisibility());
        // Tapping the option's row is what picks answer A.
        tapOn(R.id.ll_ques_option_a);
        tapOn(R.id.btn_vote);
        // The first poll's votes list gains an entry once the vote is stored.
        waitUntil("the vote stored", () -> !((List<?>) server.table("polls").get(0).get("votes")).isEmpty());
        textView(app().getString(R.string.txt_response_success_msg));
        tapInDialog(R.id.btn_ok);
        waitFor(PollListingFragment.class);
        // Back on the listing, the poll now shows as voted.
        textView(app().getString(R.string.txt_voted));
    }

    /** The committee list, and a member's card. */
    @Test
    public void residentSeesCommittee() throws Exception {
        more(RESIDENT, "Committee");
        tapText("Chris Committee");
        // Tapping a member opens a card dialog with the member's role and phone number.
        waitUntil("the member card", () -> dialogText().contains("Chairman"));
        assertTrue(dialogText().contains("+66 81 000 0005"));
    }

    /** The neighbourhood profile. */
    @Test
    public void residentSeesNeighbourhoodProfile() throws Exception {
        more(RESIDENT, "Profile");
        waitFor(NeighbourhoodInformationFragmentNew.class);
        // The profile is loaded once the company name shows, and then the management name is
        // checked.
        waitUntil("the profile", () -> "Green Park Residences".equals(textOf(R.id.tv_company_name)));
        assertEquals("Green Park Management Co.", textOf(R.id.tv_management_name));
    }

    /** The owner lets the unit out, then adds the master tenant. */
    @Test
    public void ownerRentsOutUnitAndAddsTenant() throws Exception {
        home(OWNER);
        // Tab 2 of the bottom menu holds the My unit button.
        showing(CommonUtilities.bottomNavigation).setCurrentItem(2);
        settle();
        tapOn(R.id.btn_myunit);
        waitFor(MyUnitResidentsListFragmentNew.class);
        waitUntil("the unit", () -> view(R.id.spin_occupancy) != null && view(R.id.spin_occupancy).isShown());
        // Occupancy choice 1 lets the unit out, stored as unit status "R".
        showing((Spinner) view(R.id.spin_occupancy)).setSelection(1);
        waitUntil("the unit let out", () -> "R".equals(server.table("units").get(0).s("status")));
        // Lets the occupancy change finish on screen before the add-resident icon is tapped.
        settle();
        tapOn(R.id.iv_add_resident);
        waitFor(AddResidentFragment.class);
        typeIn(R.id.edt_name, "Tina Tenant");
        // Relationship choice 4 is stored as MASTERTENANT, checked below.
        showing((Spinner) view(R.id.spin_relationship)).setSelection(4);
        tapOn(R.id.btn_send);
        // Waits for the newest profile to carry the typed name, then checks its relation and unit.
        waitUntil("the tenant stored", () -> "Tina Tenant".equals(last("profiles").s("name")));
        assertEquals("MASTERTENANT", last("profiles").s("relation"));
        assertEquals(1, last("profiles").i("unitId"));
        textView("Tina Tenant has been added as a resident of your unit.");
    }

    /** The unit's car from My unit, and switching its access off. */
    @Test
    public void ownerViewsAndDisablesVehicle() throws Exception {
        home(OWNER);
        showing(CommonUtilities.bottomNavigation).setCurrentItem(2);
        settle();
        tapOn(R.id.btn_myunit);
        tapText("1KB 2345");
        waitFor(VehicleDetailsFragment.class);
        waitUntil("the details", () -> "P1-01".equals(textOf(R.id.tv_parking_lot_no)));
        tapOn(R.id.img_edit);
        waitFor(VehicleEditFragment.class);
        // The switch starts checked once the vehicle is loaded, which is also what shows the form
        // is ready.
        waitUntil("the switch", () -> ((Switch) view(R.id.sw_enable)).isChecked());
        showing((Switch) view(R.id.sw_enable)).setChecked(false);
        tapOn(R.id.btn_save);
        // Turning the switch off and saving stores the vehicle's enable flag as "N".
        waitUntil("the vehicle disabled", () -> "N".equals(server.table("vehicles").get(0).s("enable")));
    }
}
