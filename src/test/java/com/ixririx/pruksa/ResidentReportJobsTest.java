/*
 * End-to-end Robolectric tests of incident and defect reports, each starting from sign-in and
 * driving the real screens through helpers inherited from ResidentSteps, then checking what the
 * in-process test server stored. Incident tests reach the report list through reportForm or
 * myReport. Defect tests reach it through defects or defectTicket, which open the listing or the
 * first ticket as a given user. Multi-step flows such as rectifying an item, returning to the
 * ticket and proposing inspection times are private steps so several tests can chain them. Later
 * checks depend on earlier ones in the same test, because server tables change as each screen
 * submits.
 */
package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.ixririx.pruksa.fragment.DefectReportAddFragment;
import com.ixririx.pruksa.fragment.DefectReportAddItemFragment;
import com.ixririx.pruksa.fragment.DefectReportAddMoreItemFragment;
import com.ixririx.pruksa.fragment.DefectReportAdminRemarkFragment;
import com.ixririx.pruksa.fragment.DefectReportDetailsFragment;
import com.ixririx.pruksa.fragment.DefectReportFilterFragment;
import com.ixririx.pruksa.fragment.DefectReportInquiryProgressFragment;
import com.ixririx.pruksa.fragment.DefectReportItemDetailsFragment;
import com.ixririx.pruksa.fragment.DefectReportItemListingFragment;
import com.ixririx.pruksa.fragment.DefectReportJointInspectionScheduleFragment;
import com.ixririx.pruksa.fragment.DefectReportJointInspectionSelectTimeFragment;
import com.ixririx.pruksa.fragment.DefectReportLinkedTicketListingFragment;
import com.ixririx.pruksa.fragment.DefectReportRepairsCompletedFragment;
import com.ixririx.pruksa.fragment.DefectReportReopenDefectItemFragment;
import com.ixririx.pruksa.fragment.DefectReportListingFragment;
import com.ixririx.pruksa.fragment.ReportAddFragmentNew;
import com.ixririx.pruksa.fragment.ReportDetailFragmentNew;
import com.ixririx.pruksa.fragment.ReportEditFragmentNew;
import com.ixririx.pruksa.fragment.ReportEditProgressUpdateFragment;
import com.ixririx.pruksa.fragment.TabReportFragment;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Rec;

/** Residents' incident reports and defect reports, each from the launcher. */
public class ResidentReportJobsTest extends ResidentSteps {

    @Test
    public void residentSubmitsIncidentReport() throws Exception {
        reportForm();
        select(R.id.spin_incident_type, "Cleanliness");
        enter(R.id.edt_location, "Pool deck");
        enter(R.id.edt_remark, "Broken glass near the pool.");
        click(R.id.btn_submit);
        dialogWith(R.id.btn_ok);
        // Index 2 is the record this submit adds: the table holds two reports before it, as
        // reportWithoutLocationIsRefused asserts.
        Rec r = server.table("reports").get(2);
        assertEquals("Cleanliness", r.s("incidentname"));
        // The location is read back through URLDecoder because the stored value is URL-encoded;
        // the incident name is compared as stored.
        assertEquals("Pool deck", URLDecoder.decode(r.s("location"), "UTF-8"));
        // The reporter is the signed-in resident, whose user id 1 is also the id stored on the
        // resident's comment in residentCommentsOnProgressUpdate.
        assertEquals(1, r.i("reporterId"));
        waitFor(TabReportFragment.class);
    }

    /** A picked file gone before sending: the report is still saved once, and the user is told the attachment failed. */
    @Test
    public void reportSavedWhenAttachmentIsGone() throws Exception {
        reportForm();
        select(R.id.spin_incident_type, "Cleanliness");
        enter(R.id.edt_location, "Pool deck");
        enter(R.id.edt_remark, "Broken glass near the pool.");
        // The attachment picker is only reached with storage permission granted, so it is granted
        // before the attach icon is tapped.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.img_add_attachment);
        File photo = new File(app().getExternalFilesDir(null), "glass.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // Stands in for the file picker: the intent the screen started for a result is answered
        // with RESULT_OK and the file's Uri.
        shadowOf(current).receiveResult(shadowOf(current).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitText("glass.jpg");
        // Deleting the file after its name is listed but before submitting makes the upload find
        // nothing, while the form still holds the attachment.
        assertTrue(photo.delete());
        click(R.id.btn_submit);
        waitFor(TabReportFragment.class);
        String failed = app().getString(R.string.txt_upload_attachment_failed_msg);
        // The failure is looked for in any dialog still showing, by matching the localized message
        // against the texts under its window's decor view.
        waitUntil("attachment failure told", () -> ShadowDialog.getShownDialogs().stream()
            .anyMatch(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains(failed)));
        // Two seeded reports plus exactly one new one: the missing attachment neither blocks the
        // report nor saves it twice.
        assertEquals(3, server.table("reports").size());
    }

    @Test
    public void reportWithoutLocationIsRefused() throws Exception {
        reportForm();
        select(R.id.spin_incident_type, "Cleanliness");
        enter(R.id.edt_remark, "Broken glass near the pool.");
        click(R.id.btn_submit);
        // The form is refused on the client: the location field carries the required-field error,
        // and the table stays at its two seeded rows.
        assertEquals(app().getString(R.string.error_field_required), ((EditText) view(R.id.edt_location)).getError().toString());
        assertEquals(2, server.table("reports").size());
    }

    /** The staff's progress update on her report shows; the resident replies in its comments (adding progress is the staff's). */
    @Test
    public void residentCommentsOnProgressUpdate() throws Exception {
        myReport();
        waitText("An electrician comes on Monday.");
        // The comment counter of the progress entry reads "1 " plus the localized word, so the
        // entry already holds one comment.
        tapText("1 " + app().getString(R.string.txt_comment));
        waitFor(ReportEditProgressUpdateFragment.class);
        waitText("Please keep the lobby clear.");
        enter(R.id.edt_comment, "Thank you, I will.");
        click(R.id.img_submit);
        // the server's table is a copy at the time it is read
        Supplier<List<?>> comments = () -> (List<?>) ((Rec) ((List<?>) server.table("reports").get(0).get("progress")).get(0)).get("comments");
        // One existing comment plus the new one gives 2; the supplier re-reads the table on each
        // poll.
        waitUntil("comment stored", () -> comments.get().size() == 2);
        waitText("Thank you, I will.");
        // The reply is stored under user id 1, the signed-in resident, at index 1 after the
        // existing comment.
        assertEquals(1, ((Rec) comments.get().get(1)).i("userId"));
    }

    @Test
    public void residentEditsReport() throws Exception {
        myReport();
        click(R.id.img_more);
        // a resident's own new report: only Edit, no status changes
        assertEquals(List.of("btn_edit"), reportOptions());
        dialogClick(R.id.btn_edit);
        waitFor(ReportEditFragmentNew.class);
        // The edit form is filled asynchronously, so the remark is only typed once the loaded
        // location shows, or the load could overwrite it.
        waitUntil("report loaded", () -> text(R.id.edt_location).equals("Block A lobby"));
        enter(R.id.edt_remark, "Two lobby lamps are broken.");
        click(R.id.btn_submit);
        dialogWith(R.id.btn_ok);
        waitFor(ReportDetailFragmentNew.class);
        // Index 0 is IR00001, the report myReport opens; its remark is stored URL-encoded.
        assertEquals("Two lobby lamps are broken.", URLDecoder.decode(server.table("reports").get(0).s("remark"), "UTF-8"));
    }

    @Test
    public void ownerRaisesDefectReport() throws Exception {
        defects("owner.resident@greenpark.test");
        click(R.id.toolbar_icon);
        waitFor(DefectReportAddFragment.class);
        waitText("A-01-01");
        // a relationship picked for a non-owner is not sent once the owner button is tapped again
        click(R.id.btn_non_owner);
        select(R.id.spin_relationship, app().getString(R.string.txt_tenant));
        click(R.id.btn_owner);
        click(R.id.btn_next);
        waitFor(DefectReportAddItemFragment.class);
        select(R.id.spin_defect_type, "Door");
        select(R.id.spin_defect_item, "Loose hinge");
        enter(R.id.edt_location, "Kitchen");
        enter(R.id.edt_remark, "The cupboard door hangs loose.");
        click(R.id.btn_submit);
        dialogClick(R.id.btn_ok);
        waitFor(DefectReportListingFragment.class);
        List<Rec> tickets = server.table("defectTickets");
        Rec t = tickets.get(tickets.size() - 1);
        // The newest ticket is the last row; its ticket number must appear in the listing the
        // screen returns to.
        waitText(t.s("ticketNo"));
        assertEquals("N", t.s("status"));
        // The relationship picked while non-owner was selected is dropped, so an empty string is
        // stored.
        assertEquals("", t.s("relationship"));
        // The ticket's cases list holds the item entered on the add-item screen as its first case.
        Rec item = (Rec) ((List<?>) t.get("cases")).get(0);
        assertEquals("Loose hinge", item.s("item"));
    }

    @Test
    public void ownerIsToldWhenAFurtherDefectCaseFails() throws Exception {
        defects("owner.resident@greenpark.test");
        click(R.id.toolbar_icon);
        waitFor(DefectReportAddFragment.class);
        waitText("A-01-01");
        click(R.id.btn_next);
        waitFor(DefectReportAddItemFragment.class);
        select(R.id.spin_defect_type, "Door");
        select(R.id.spin_defect_item, "Loose hinge");
        click(R.id.btn_add_new_case);
        waitFor(DefectReportAddMoreItemFragment.class);
        select(R.id.spin_defect_type, "Door");
        select(R.id.spin_defect_item, "Loose hinge");
        // The server answers failures only while maintenance is on, so it stays on until the
        // background send has finished.
        server.setMaintenance(true);
        click(R.id.btn_submit);
        // Waiting for the queued tasks makes sure the failed reply has been handled before
        // maintenance is turned off again.
        waitForTasks("the case sent");
        server.setMaintenance(false);
        assertEquals("Unable to submit defect report", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerAsksAboutDefectTicket() throws Exception {
        defectTicket("owner.resident@greenpark.test");
        click(R.id.ll_inquiry_progress_update);
        waitFor(DefectReportInquiryProgressFragment.class);
        enter(R.id.edt_inquiry, "When will someone come?");
        click(R.id.ib_send_inquiry);
        // The enquiry is posted asynchronously; polling on the first ticket's progress list avoids
        // reading it before it arrives.
        waitUntil("enquiry stored", () -> !((List<?>) server.table("defectTickets").get(0).get("progress")).isEmpty());
        waitText("When will someone come?");
        Rec enquiry = (Rec) ((List<?>) server.table("defectTickets").get(0).get("progress")).get(0);
        assertEquals("ENQUIRY", enquiry.s("type"));
    }

    /** The management proposes two joint inspection times once repairs are done; the unit owner confirms the second. */
    @Test
    public void ownerConfirmsJointInspectionProposedByManagement() throws Exception {
        // The admin first rectifies the item and declares repairs complete, which makes scheduling
        // possible; the owner then signs in to confirm.
        defectTicket("admin@greenpark.test");
        markItemRectified();
        backToTicket();
        click(R.id.toolbar_icon);
        dialogClick(R.id.btn_repair_completed);
        dialogClick(R.id.btn_ok);
        scheduleInspection();
        signOut();
        defectTicket("owner.resident@greenpark.test");
        waitText(app().getString(R.string.txt_pending_unit_owner_confirmation));
        // While the owner's confirmation is pending, the owner is not offered a schedule button of
        // their own.
        assertFalse(view(R.id.btn_schedule).isShown());
        tapText("Confirm schedule");
        waitFor(DefectReportJointInspectionSelectTimeFragment.class);
        // the newest proposal shows first: the second time is on the first row
        String second = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 3 * 86400000L));
        assertTrue(text(R.id.tv_date_time_1).startsWith(second));
        click(R.id.cb_date_time_1);
        click(R.id.btn_confirm);
        waitFor(DefectReportDetailsFragment.class);
        Supplier<Rec> inspection = () -> (Rec) ((List<?>) server.table("defectTickets").get(0).get("inspections")).get(0);
        waitUntil("inspection approved", () -> inspection.get().s("status").equals("A"));
        // The stored times keep entry order: the two-day proposal ends with status R and the
        // confirmed three-day one with A.
        assertEquals(List.of("R", "A"), ((List<?>) inspection.get().get("SCHEDULE")).stream().map(x -> ((Rec) x).s("status")).collect(Collectors.toList()));
        // the owner then reschedules, proposing a single time
        waitUntil("reschedule offered", () -> view(R.id.btn_reschedule).isShown());
        click(R.id.btn_reschedule);
        waitFor(DefectReportJointInspectionScheduleFragment.class);
        // Five days ahead, in the same entry format scheduleInspection uses for the date fields.
        enter(R.id.edt_date_time_1, new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 5 * 86400000L)));
        click(R.id.btn_submit);
        dialogClick(R.id.btn_ok);
        // Index 1 is the owner's new proposal, added after the management's proposal at index 0,
        // holding the single time entered.
        Rec proposal = (Rec) ((List<?>) server.table("defectTickets").get(0).get("inspections")).get(1);
        assertEquals("RESIDENT", proposal.s("suggestedBy"));
        assertEquals(1, ((List<?>) proposal.get("SCHEDULE")).size());
    }

    @Test
    public void adminCompletesRepairsAndReopensUnsolvedItem() throws Exception {
        defectTicket("admin@greenpark.test");
        // marking the item puts the new ticket in progress; marked back, it stays unsolved
        markItemRectified();
        // Pressing update again undoes the rectification, so the item shows pending and is left
        // unsolved for the completion step.
        click(R.id.btn_update);
        waitUntil("item shown pending", () -> text(R.id.tv_defect_status).equals(app().getString(R.string.txt_pending)));
        backToTicket();
        click(R.id.toolbar_icon);
        // Only repair completed is offered for this ticket at this point; the dialog's other
        // buttons are hidden.
        assertEquals(List.of("btn_repair_completed"), defectOptions());
        dialogClick(R.id.btn_repair_completed);
        waitFor(DefectReportRepairsCompletedFragment.class);
        waitText("Crack");
        click(R.id.btn_submit);
        dialogWith(R.id.btn_ok);
        List<Rec> tickets = server.table("defectTickets");
        // The original ticket moves to PS, and the last ticket, created for the unsolved item,
        // points back to ticket 1 through linkedTo.
        assertEquals("PS", tickets.get(0).s("status"));
        assertEquals(1, tickets.get(tickets.size() - 1).i("linkedTo"));
    }

    @Test
    public void adminReopensItemOfClosedTicket() throws Exception {
        defects("admin@greenpark.test");
        click(R.id.ll_filter);
        waitFor(DefectReportFilterFragment.class);
        // The filter on tickets pending more than 30 days is what brings DR00000003 into the
        // listing.
        select(R.id.spin_day_taken, app().getString(R.string.txt_pending_ticket_more_than_30_days));
        click(R.id.btn_search);
        waitFor(DefectReportListingFragment.class);
        waitText("DR00000003");
        tapText("DR00000003");
        waitFor(DefectReportDetailsFragment.class);
        waitText("Omar Owner");
        click(R.id.toolbar_icon);
        // A closed ticket offers only these two options, in the order defectOptions passes the
        // ids.
        assertEquals(List.of("btn_view_signature", "btn_reopen_defect_item"), defectOptions());
        dialogClick(R.id.btn_reopen_defect_item);
        waitFor(DefectReportReopenDefectItemFragment.class);
        waitText("Tile crack");
        click(R.id.cb_select);
        click(R.id.btn_submit);
        dialogWith(R.id.btn_ok);
        List<Rec> tickets = server.table("defectTickets");
        Rec reopened = tickets.get(tickets.size() - 1);
        // linkedTo holds the 1-based id 3 while the closed ticket sits at 0-based index 2, the row
        // whose reopened flag becomes Y.
        assertEquals(3, reopened.i("linkedTo"));
        assertEquals("N", reopened.s("status"));
        assertEquals("Y", tickets.get(2).s("reopened"));
    }

    /** A reopened ticket lists its linked tickets, itself and the new one, the new one marked New. */
    @Test
    public void adminViewsTicketsLinkedToReopenedOne() throws Exception {
        // Runs the whole reopen test as setup; it ends on the success dialog, which is dismissed
        // here.
        adminReopensItemOfClosedTicket();
        dialogClick(R.id.btn_ok);
        waitFor(DefectReportDetailsFragment.class);
        click(R.id.toolbar_icon);
        dialogClick(R.id.btn_view_all_tickets);
        waitFor(DefectReportLinkedTicketListingFragment.class);
        ListView list = (ListView) view(R.id.lv_defect_report);
        // Two rows: the reopened ticket and the ticket created for its item; the count is polled
        // because the list loads asynchronously.
        waitUntil("linked tickets listed", () -> list.getCount() == 2);
        // Row order is not fixed here, so either row may carry the New label.
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("New") || texts(list.getAdapter().getView(1, null, list)).contains("New"));
    }

    /** A defect admin (CRM) marks a ticket's item as rectified from the item list. */
    @Test
    public void adminMarksDefectItemRectified() throws Exception {
        defectTicket("admin@greenpark.test");
        markItemRectified();
        // After marking, the same button offers the opposite action, mark as not rectified.
        assertEquals(app().getString(R.string.txt_mark_as_not_rectified), text(R.id.btn_update));
        // The first case of the first ticket is stored with status A.
        assertEquals("A", ((Rec) ((List<?>) server.table("defectTickets").get(0).get("cases")).get(0)).s("status"));
    }

    /** A defect admin adds a remark to a ticket; it shows in the remark thread. */
    @Test
    public void adminAddsRemarkToDefectTicket() throws Exception {
        defectTicket("admin@greenpark.test");
        waitText("Omar Owner");
        click(R.id.ll_admin_remark);
        waitFor(DefectReportAdminRemarkFragment.class);
        enter(R.id.edt_remark, "Contractor booked for Monday.");
        click(R.id.ib_send_remark);
        waitUntil("remark stored", () -> !((List<?>) server.table("defectTickets").get(0).get("remarks")).isEmpty());
        waitText("Contractor booked for Monday.");
        Rec remark = (Rec) ((List<?>) server.table("defectTickets").get(0).get("remarks")).get(0);
        // The remark is stored under user id 3, the signed-in admin.
        assertEquals(3, remark.i("userId"));
    }

    // ---- steps ----

    /** The options the shown defect settings dialog offers. */
    private List<String> defectOptions() {
        // shown collects, from the listed button ids, those the dialog currently shows; the tests
        // compare its result against resource entry names in the order the ids are passed here.
        return shown(dialogWith(R.id.ll_buttons).getWindow().getDecorView(), R.id.btn_repair_completed, R.id.btn_close_ticket,
            R.id.btn_schedule_history, R.id.btn_view_signature, R.id.btn_reopen_defect_item, R.id.btn_view_all_tickets);
    }

    /** The options the shown report more-options dialog offers. */
    private List<String> reportOptions() {
        return shown(dialogWith(R.id.ll_buttons).getWindow().getDecorView(), R.id.btn_edit, R.id.btn_in_progress, R.id.btn_resolved, R.id.btn_reopen);
    }

    private void defects(String email) throws Exception {
        // Signs in with the given account and opens the defect listing from the home screen's more
        // menu.
        home(email);
        more("Defect report");
        waitFor(DefectReportListingFragment.class);
    }

    private void defectTicket(String email) throws Exception {
        defects(email);
        // DR00000001 is the ticket the tests read back as row 0 of the defectTickets table.
        waitText("DR00000001");
        tapText("DR00000001");
        waitFor(DefectReportDetailsFragment.class);
    }

    /** A defect admin marks the ticket's item Crack rectified from its item list. */
    private void markItemRectified() {
        // Waits for the ticket's owner name so the details have loaded before the item list is
        // opened.
        waitText("Omar Owner");
        click(R.id.ll_defect_items);
        waitFor(DefectReportItemListingFragment.class);
        waitText("Crack");
        tapText("Crack");
        waitFor(DefectReportItemDetailsFragment.class);
        click(R.id.btn_update);
        String rectified = app().getString(R.string.txt_status_rectified_msg);
        // The item's status text changes only after the server answers, so it is polled rather
        // than read once.
        waitUntil("item shown rectified", () -> text(R.id.tv_defect_status).equals(rectified));
    }

    /** From an item's details back to its ticket, reloaded in progress (the reloads the item's update started are done). */
    private void backToTicket() {
        click(R.id.toolbar_back_btn);
        waitFor(DefectReportItemListingFragment.class);
        click(R.id.toolbar_back_btn);
        waitFor(DefectReportDetailsFragment.class);
        // The item's update starts ticket reloads; they must finish before the status is read, or
        // a late reload could replace it.
        waitForTasks("ticket reloads done");
        waitUntil("ticket reloaded in progress", () -> text(R.id.tv_status).equals(app().getString(R.string.txt_in_progress_dash)));
    }

    /** Proposes two times for the joint inspection, two and three days ahead. */
    private void scheduleInspection() {
        // The schedule button appears only after repairs are completed and the ticket has
        // reloaded.
        waitUntil("schedule offered", () -> view(R.id.btn_schedule).isShown());
        click(R.id.btn_schedule);
        waitFor(DefectReportJointInspectionScheduleFragment.class);
        // English locale keeps month names in the form the date fields expect, whatever the
        // device's locale.
        SimpleDateFormat shown = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
        enter(R.id.edt_date_time_1, shown.format(new Date(System.currentTimeMillis() + 2 * 86400000L)));
        enter(R.id.edt_date_time_2, shown.format(new Date(System.currentTimeMillis() + 3 * 86400000L)));
        enter(R.id.edt_remark, "Mornings suit us.");
        click(R.id.btn_submit);
        dialogClick(R.id.btn_ok);
        waitFor(DefectReportDetailsFragment.class);
    }

    private void reportForm() throws Exception {
        // Signs in as the resident and opens the add-report form from the reports tab's toolbar
        // icon.
        home("resident@greenpark.test");
        tap(R.id.btn_report);
        waitFor(TabReportFragment.class);
        tap(R.id.toolbar_icon);
        waitFor(ReportAddFragmentNew.class);
    }

    private void myReport() throws Exception {
        home("resident@greenpark.test");
        tap(R.id.btn_report);
        waitFor(TabReportFragment.class);
        // The list is grouped by category; the Maintenance group must be opened before IR00001 is
        // reachable.
        waitText("Maintenance");
        tapText("Maintenance");
        waitText("IR00001");
        tapText("IR00001");
        waitFor(ReportDetailFragmentNew.class);
        // the more menu offers what the loaded report's status allows: wait for the report
        waitUntil("report shown", () -> text(R.id.tv_case_id).equals("IR00001"));
    }
}
