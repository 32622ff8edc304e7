/*
 * Runs the app's management jobs end to end under Robolectric, one test per job. Each test signs
 * in, reaches a screen from the committee home's bottom menu or its More tab, and acts on views
 * and dialogs. It then checks both what the screen shows and the records in the server's tables.
 * The private helpers share one pattern: find a view in the top fragment of the current activity
 * or in the newest showing dialog, act on it, then idle the main looper so work posted by the
 * action runs before the next step. Results that arrive later are written as named conditions
 * passed to waitUntil rather than as direct checks.
 */
package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.ixririx.pruksa.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.pruksa.fragment.Admin.AdminFacilityBookingDetailsFragment;
import com.ixririx.pruksa.fragment.Admin.AdminFacilityBookingFragment;
import com.ixririx.pruksa.fragment.Admin.CommitteeHomeBottomMenuFragment;
import com.ixririx.pruksa.Tab_PageViewer.TabSecurityCompanyInfoFragment;
import com.ixririx.pruksa.fragment.Admin.EditNeighbourhoodFragment;
import com.ixririx.pruksa.fragment.Admin.EditSecurityCompanyFragment;
import com.ixririx.pruksa.fragment.Admin.EditSecurityGuardFragment;
import com.ixririx.pruksa.fragment.Admin.EventSendNoticeFragment;
import com.ixririx.pruksa.fragment.Admin.NewPoll2Fragment;
import com.ixririx.pruksa.fragment.Admin.PollDetailFragment;
import com.ixririx.pruksa.fragment.Admin.PollListingFragment;
import com.ixririx.pruksa.fragment.Admin.PollPreviewNewFragment;
import com.ixririx.pruksa.fragment.Admin.PollSettingsNewFragment;
import com.ixririx.pruksa.fragment.Admin.ReportAdminRemarkFragment;
import com.ixririx.pruksa.fragment.Admin.UnitBlockStreetListFragment;
import com.ixririx.pruksa.fragment.Admin.UnitListFragment;
import com.ixririx.pruksa.fragment.Admin.UnitResidencesListFragment;
import com.ixririx.pruksa.fragment.Admin.UnitResidentProfileFragment;
import com.ixririx.pruksa.fragment.AnnouncementNewFragment;
import com.ixririx.pruksa.fragment.CommunityFormsListingFragment;
import com.ixririx.pruksa.fragment.CommunityFormsProgressUpdateFragment;
import com.ixririx.pruksa.fragment.CommunityFormsResponseDetailsFragment;
import com.ixririx.pruksa.fragment.CommunityFormsResponseListingFragment;
import com.ixririx.pruksa.fragment.CommunityFormsViewEditFragment;
import com.ixririx.pruksa.fragment.EditAnnouncementFragment;
import com.ixririx.pruksa.fragment.EventAddEditFragment;
import com.ixririx.pruksa.fragment.EventDetailParticipantDetailFragment;
import com.ixririx.pruksa.fragment.EventDetailParticipantFragment;
import com.ixririx.pruksa.fragment.EventDetailReplyInquiryFragment;
import com.ixririx.pruksa.fragment.EventDetailsFragment;
import com.ixririx.pruksa.fragment.EventNoticeListingFragment;
import com.ixririx.pruksa.fragment.EventListingFragment;
import com.ixririx.pruksa.fragment.KeyCollectionBookFragment;
import com.ixririx.pruksa.fragment.KeyCollectionCalendarFragment;
import com.ixririx.pruksa.fragment.KeyCollectionHistoryFragment;
import com.ixririx.pruksa.fragment.KeyCollectionMainFragment;
import com.ixririx.pruksa.fragment.KeyCollectionPendingFragment;
import com.ixririx.pruksa.fragment.KeyCollectionSearchFragment;
import com.ixririx.pruksa.fragment.KeyCollectionVisitorFragment;
import com.ixririx.pruksa.fragment.MoreUserMenuFragment;
import com.ixririx.pruksa.fragment.NeighbourhoodInformationFragmentNew;
import com.ixririx.pruksa.fragment.ReportAddProgressUpdateFragment;
import com.ixririx.pruksa.fragment.ReportDetailFragmentNew;
import com.ixririx.pruksa.fragment.SecurityUserProfileFragment;
import com.ixririx.pruksa.fragment.ReportListingFragment;
import com.ixririx.pruksa.fragment.TabReportFragment;
import com.ixririx.pruksa.fragment.ViewAnnouncementFragment;

import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import server.Rec;

/** Jobs of the management (owner, staff, committee), each from the launcher. */
public class ManagementJobsTest extends AppTest {

    /**
     * The owner edits the neighbourhood name. The click on the edit icon waits until the icon is
     * VISIBLE. After saving and the OK dialog, the new name is checked twice: on the information
     * screen and in the first row of the companies table.
     */
    @Test
    public void ownerEditsNeighbourhoodProfile() throws Exception {
        home("admin@greenpark.test");
        tap(R.id.btn_ineighbour);
        waitFor(NeighbourhoodInformationFragmentNew.class);
        waitUntil("edit icon", () -> view(R.id.toolbar_icon).getVisibility() == View.VISIBLE);
        click(R.id.toolbar_icon);
        waitFor(EditNeighbourhoodFragment.class);
        enter(R.id.edt_company_name, "Green Park Towers");
        click(R.id.btn_save);
        // The OK closes the dialog that follows the save, and the information screen is expected
        // again after it.
        dialogClick(R.id.btn_ok);
        waitFor(NeighbourhoodInformationFragmentNew.class);
        waitUntil("new name shown", () -> text(R.id.tv_company_name).equals("Green Park Towers"));
        assertEquals("Green Park Towers", server.table("companies").get(0).s("CompanyName"));
    }

    /**
     * Staff drill down from the block/street list to the units, then the residents, then one
     * resident's profile, tapping row 0 each time once the adapter holds it. The first resident of
     * the first unit must show with unit number A-01-01.
     */
    @Test
    public void staffBrowsesUnitsAndResidents() throws Exception {
        home("staff@greenpark.test");
        tap(R.id.btn_manageunit);
        waitFor(UnitBlockStreetListFragment.class);
        pick(R.id.listview, 0);
        waitFor(UnitListFragment.class);
        pick(R.id.listview, 0);
        waitFor(UnitResidencesListFragment.class);
        pick(R.id.lv_resident, 0);
        waitFor(UnitResidentProfileFragment.class);
        assertEquals("Omar Owner", text(R.id.tv_name));
        assertEquals("A-01-01", text(R.id.tv_unit_no));
    }

    /**
     * The owner posts an announcement to committees with a link and Post now switched on, then
     * reopens and edits it. The list count of 2 shows one announcement already existed, so the new
     * one is at table index 1 and carries id 2.
     */
    @Test
    public void ownerPostsAnnouncement() throws Exception {
        home("admin@greenpark.test");
        tap(R.id.img_announcement_noti);
        waitFor(AnnouncementNewFragment.class);
        tap(R.id.toolbar_icon);
        waitFor(EditAnnouncementFragment.class);
        enter(R.id.edt_subject, "Water cut on Friday");
        enter(R.id.edt_message, "From 9 AM to noon.");
        click(R.id.ll_recipient_committees);
        click(R.id.rb_attach_link);
        enter(R.id.edt_link, "https://greenpark.test/water");
        click(R.id.sw_post_now);
        click(R.id.btn_done);
        dialogClick(R.id.btn_ok);
        waitFor(AnnouncementNewFragment.class);
        // Two rows: the announcement already listed plus the new post.
        waitUntil("two announcements listed", () -> ((AdapterView<?>) view(R.id.lv_announcement)).getCount() == 2);
        Rec posted = server.table("announcements").get(1);
        // Title and content are stored encoded, so they are compared after
        // CommonUtilities.decodeText; A is the status the post-now announcement is stored with.
        assertEquals("Water cut on Friday", CommonUtilities.decodeText(posted.s("title")));
        assertEquals("A", posted.s("status"));
        // contains only checks that the committee group is among the stored groups, whatever else
        // the field lists.
        assertTrue(posted.s("groups").contains("COMMITTEE"));
        // the link shows on the announcement, and an edit keeps it
        tapText("Water cut on Friday");
        waitFor(ViewAnnouncementFragment.class);
        // The link is searched for by text prefix only inside the attachment list's views.
        waitUntil("link shown", () -> find(view(R.id.rv_attachment), "https://greenpark.test/water") != null);
        click(R.id.img_more);
        dialogClick(R.id.btn_edit);
        waitFor(EditAnnouncementFragment.class);
        assertEquals("https://greenpark.test/water", text(R.id.edt_link));
        enter(R.id.edt_message, "From 9 AM to 1 PM.");
        click(R.id.btn_done);
        dialogClick(R.id.btn_ok);
        // rec looks the record up by id, not by table position. The wait lasts until the stored
        // content decodes to the edited message.
        waitUntil("edited", () -> CommonUtilities.decodeText(rec("announcements", 2).s("content")).equals("From 9 AM to 1 PM."));
        // The edit, which changed only the message, must leave the stored link as it was.
        assertEquals("https://greenpark.test/water", rec("announcements", 2).s("link"));
    }

    /**
     * Same posting path with a picked document instead of a link. The edit changes only the
     * message, and the record must still hold exactly one attachment: the edit neither drops the
     * file nor adds a second copy.
     */
    @Test
    public void ownerEditsAnnouncementWithFile() throws Exception {
        home("admin@greenpark.test");
        tap(R.id.img_announcement_noti);
        waitFor(AnnouncementNewFragment.class);
        tap(R.id.toolbar_icon);
        waitFor(EditAnnouncementFragment.class);
        enter(R.id.edt_subject, "Lift service");
        enter(R.id.edt_message, "Lift B stops on Monday.");
        click(R.id.ll_recipient_committees);
        // pickDocument grants storage access, taps the attach button and hands back lift.pdf as
        // the picked file.
        pickDocument(R.id.img_add_attachment, "lift.pdf");
        click(R.id.sw_post_now);
        click(R.id.btn_done);
        dialogClick(R.id.btn_ok);
        // an edit keeps the file it came with and reports success
        tapText("Lift service");
        waitFor(ViewAnnouncementFragment.class);
        click(R.id.img_more);
        dialogClick(R.id.btn_edit);
        waitFor(EditAnnouncementFragment.class);
        enter(R.id.edt_message, "Lift B stops on Tuesday.");
        click(R.id.btn_done);
        dialogClick(R.id.btn_ok);
        waitFor(ViewAnnouncementFragment.class);
        assertEquals(1, rec("announcements", 2).list("attachments").size());
    }

    /** Grants storage, taps the given attach button and picks a new document of the given name. */
    private void pickDocument(int button, String name) throws Exception {
        // Permission is granted before the click, so the launch that
        // getNextStartedActivityForResult reads below is the picker rather than a permission
        // request.
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(button);
        // The file is created after the tap but before the result is delivered; three bytes give
        // it a nonzero size.
        java.io.File file = new java.io.File(app().getExternalFilesDir(null), name);
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Answers the activity the button started for a result with RESULT_OK and a file URI, as a
        // document app would.
        shadowOf(current).receiveResult(shadowOf(current).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // Idles the main looper so whatever the screen posts on receiving the result has run
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Staff build a two-option poll and pass the preview. On the settings page, an expiry typed as
     * free text must block the upload with nothing sent. The expiry is then set through the
     * pickers and the poll is uploaded.
     */
    @Test
    public void staffCreatesPoll() throws Exception {
        home("staff@greenpark.test");
        more(R.string.txt_epolling);
        waitFor(PollListingFragment.class);
        tap(R.id.toolbar_icon);
        waitFor(NewPoll2Fragment.class);
        enter(R.id.edt_poll_name, "Pool hours");
        enter(R.id.edt_question1, "Open the pool at 6 AM?");
        enter(R.id.edt_option_a, "Yes");
        enter(R.id.edt_option_b, "No");
        click(R.id.btn_next);
        waitFor(PollPreviewNewFragment.class);
        click(R.id.btn_next);
        waitFor(PollSettingsNewFragment.class);
        // an expiry typed in another form is refused, and nothing is sent
        enter(R.id.edt_expiry_datetime, "next Friday");
        click(R.id.ll_participant_committee);
        dialogClick(R.id.btn_proceed);
        // Choosing the committee group and proceeding fills the total participant field, here 4;
        // the same number is later stored as maxResponse.
        waitUntil("participant count", () -> text(R.id.edt_total_participant).equals("4"));
        enter(R.id.edt_minimum_participant, "1");
        enter(R.id.edt_minimum_percentage, "50");
        click(R.id.btn_upload);
        // String.valueOf turns a null error into the text "null", so a missing error fails the
        // comparison instead of throwing.
        assertEquals(app().getString(R.string.error_field_required), String.valueOf(((EditText) view(R.id.edt_expiry_datetime)).getError()));
        // Still one poll, the one listed before, so the refused upload sent nothing.
        assertEquals(1, server.table("polls").size());
        click(R.id.edt_expiry_datetime);
        // Accepts the date picker with the date it shows, then taps tv_pm in the dialog that
        // follows.
        pickerOk();
        dialogClick(R.id.tv_pm);
        click(R.id.btn_upload);
        // The dialog after upload is closed through btn_negative. The listing must then show the
        // new poll beside the earlier one.
        dialogClick(R.id.btn_negative);
        waitFor(PollListingFragment.class);
        waitUntil("two polls listed", () -> ((AdapterView<?>) view(R.id.lv_poll)).getCount() == 2);
        Rec poll = server.table("polls").get(1);
        assertEquals("Pool hours", CommonUtilities.decodeText(poll.s("title")));
        // Compared as an exact string, so the order of the three groups matters too.
        assertEquals("RESIDENTOWNER,RESIDENT,COMMITTEE", poll.s("participant"));
        // maxResponse equals the 4 shown in the total participant field before the upload.
        assertEquals(4, poll.i("maxResponse"));
    }

    /**
     * The owner opens the first poll through the status button of its row, cancels it and
     * confirms. The row's status then reads the cancelled string, and the record's status is C.
     */
    @Test
    public void ownerCancelsOwnPoll() throws Exception {
        home("admin@greenpark.test");
        more(R.string.txt_epolling);
        waitFor(PollListingFragment.class);
        // rowClick taps the status button inside the laid-out first row, not the row itself.
        rowClick(R.id.lv_poll, 0, R.id.btn_poll_status);
        waitFor(PollDetailFragment.class);
        waitUntil("cancel icon", () -> view(R.id.ib_cancel).getVisibility() == View.VISIBLE);
        click(R.id.ib_cancel);
        dialogClick(R.id.btn_positive);
        waitFor(PollListingFragment.class);
        String cancelled = app().getString(R.string.txt_cancelled);
        // getChildCount() > 0 is checked first so getChildAt(0) is never null while the list is
        // still empty.
        waitUntil("poll shown cancelled", () -> ((ViewGroup) view(R.id.lv_poll)).getChildCount() > 0
                && ((TextView) ((ViewGroup) view(R.id.lv_poll)).getChildAt(0).findViewById(R.id.btn_poll_status)).getText().toString().equals(cancelled));
        assertEquals("C", server.table("polls").get(0).s("status"));
    }

    /**
     * The owner creates an event with spinner position 1 and three pickers accepted as shown:
     * date, start and end. The new record lands at index 1 behind the listed event and must hold
     * the venue and event type ONE.
     */
    @Test
    public void ownerCreatesEvent() throws Exception {
        home("admin@greenpark.test");
        more(R.string.txt_manage_events);
        waitFor(EventListingFragment.class);
        tap(R.id.toolbar_icon);
        waitFor(EventAddEditFragment.class);
        enter(R.id.edt_event_name, "Songkran party");
        enter(R.id.edt_description, "Water games by the pool");
        enter(R.id.edt_venue, "Pool deck");
        showing((Spinner) view(R.id.spin_event_type)).setSelection(1);
        // Idles so the spinner's selection has been delivered before the pickers open.
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.edt_date);
        pickerOk();
        click(R.id.edt_start_time);
        pickerOk();
        click(R.id.edt_end_time);
        pickerOk();
        click(R.id.btn_submit);
        dialogClick(R.id.btn_ok);
        waitFor(EventListingFragment.class);
        // find matches by prefix anywhere among the visible, non-editable text views of the top
        // fragment.
        waitUntil("new event listed", () -> find(top().getView(), "Songkran party") != null);
        Rec event = server.table("events").get(1);
        assertEquals("Pool deck", CommonUtilities.decodeText(event.s("venue")));
        assertEquals("ONE", event.s("eventType"));
    }

    /**
     * Staff open the event, tap the inquiry row whose text starts with the inquirer's name and an
     * opening parenthesis, and reply. The first stored reply must decode to the same words and
     * show in the list.
     */
    @Test
    public void staffAnswersEventInquiry() throws Exception {
        openEvent("staff@greenpark.test");
        tapText("Omar Owner (");
        waitFor(EventDetailReplyInquiryFragment.class);
        enter(R.id.edt_reply, "Yes, two guests are fine.");
        click(R.id.img_submit);
        waitUntil("reply listed", () -> find(top().getView(), "Yes, two guests are fine.") != null);
        assertEquals("Yes, two guests are fine.", CommonUtilities.decodeText(server.table("eventInquiryReplies").get(0).s("message")));
    }

    /**
     * The owner waits for the participant count to end in " 1", opens that participant, and checks
     * that the message icon launches a chooser wrapping an SMS intent to the mobile number shown.
     */
    @Test
    public void ownerMessagesEventParticipant() throws Exception {
        openEvent("admin@greenpark.test");
        waitUntil("participant count", () -> text(R.id.tv_participants).endsWith(" 1"));
        click(R.id.tv_participants);
        waitFor(EventDetailParticipantFragment.class);
        pick(R.id.lv_participant, 0);
        waitFor(EventDetailParticipantDetailFragment.class);
        assertEquals("+66 81 000 0002", text(R.id.tv_mobile));
        click(R.id.img_message);
        // lastStarted drains every queued started activity and keeps the newest, so earlier
        // launches in the test do not stand in for the chooser.
        Intent chooser = lastStarted();
        // A chooser carries the intent it offers in EXTRA_INTENT; that inner intent holds the
        // SENDTO action and the smsto: data.
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+66 81 000 0002", sms.getData().toString());
    }

    /**
     * Staff send an event notice to unit owners with one document, and a document over the size
     * limit is refused. The sent document is then opened from the notice list, first without and
     * then with storage permission.
     */
    @Test
    public void staffSendsEventNotice() throws Exception {
        openEvent("staff@greenpark.test");
        waitUntil("participant count", () -> text(R.id.tv_participants).endsWith(" 1"));
        click(R.id.tv_notices);
        waitFor(EventNoticeListingFragment.class);
        click(R.id.img_add_notice);
        waitFor(EventSendNoticeFragment.class);
        click(R.id.ll_recipient_unit_owner);
        enter(R.id.edt_inform, "Bring your own plates.");
        // pickDocument grants storage access before the tap, so the denial further down is the
        // only thing that changes the second part.
        pickDocument(R.id.img_add_attachment, "menu.pdf");
        // a document just over 25 MB is refused, so only menu.pdf goes with the notice
        java.io.File big = new java.io.File(app().getExternalFilesDir(null), "big.pdf");
        // 25L * 1048576 + 1 = 26,214,401 bytes, one byte over 25 MiB. setLength extends the file
        // to that size without the test writing the bytes.
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) { f.setLength(25L * 1048576 + 1); }
        click(R.id.img_add_attachment);
        // The oversized file goes back through the same picker result path, without the idle
        // pickDocument does; the next dialog wait covers it.
        shadowOf(current).receiveResult(shadowOf(current).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(big)));
        // This OK closes the refusal dialog; the OK after send closes the send result.
        dialogClick(R.id.btn_ok);
        click(R.id.btn_send);
        dialogClick(R.id.btn_ok);
        waitFor(EventDetailsFragment.class);
        click(R.id.tv_notices);
        waitFor(EventNoticeListingFragment.class);
        waitUntil("notice listed", () -> find(top().getView(), "Bring your own plates.") != null);
        // its document opens from the list, and storage access is asked for first
        shadowOf(app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapText("menu.pdf");
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(current).getLastRequestedPermission().requestedPermissions[0]);
        // once allowed, the document is saved in Downloads under its own name, not under its whole link
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapText("menu.pdf");
        android.app.DownloadManager downloads = (android.app.DownloadManager) app().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // Exactly one download request: the tap made while denied queued none.
        waitUntil("the download", () -> shadowOf(downloads).getRequestCount() == 1);
        java.io.File saved = new java.io.File(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath());
        assertEquals(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), saved.getParentFile());
        // The saved name ends with _menu.pdf, so a prefix may come before the document's own name;
        // the assertion message prints the whole name when it fails.
        assertTrue(saved.getName(), saved.getName().endsWith("_menu.pdf"));
        // Stored groups are the participants plus the unit-owner group tapped above, in this exact
        // order.
        assertEquals("PARTICIPANT,RESIDENTOWNER", server.table("eventNotices").get(0).s("participant"));
        assertEquals(1, server.table("eventNotices").get(0).list("attachments").size());
    }

    /**
     * Staff open the first maintenance report, add a remark, resolve and reopen it, then add a
     * progress update with two picked files, one of them deleted before sending. After each step
     * both screen and record are checked, and the more-options dialog is checked against the
     * report's status.
     */
    @Test
    public void staffResolvesIncidentReport() throws Exception {
        home("staff@greenpark.test");
        // Bottom-navigation item 1 leads to the report tab, as the wait on TabReportFragment
        // confirms.
        showing(CommonUtilities.bottomNavigation).setCurrentItem(1);
        waitFor(TabReportFragment.class);
        tapText("Maintenance");
        waitFor(ReportListingFragment.class);
        tapText("IR00001");
        waitFor(ReportDetailFragmentNew.class);
        // the more menu offers what the loaded report's status allows: wait for the report
        waitUntil("report shown", () -> text(R.id.tv_case_id).equals("IR00001"));
        // an admin remark (without attachments) is added, and the report detail shows it
        click(R.id.img_add_remark);
        waitFor(ReportAdminRemarkFragment.class);
        // attaching a file first asks for the storage permission
        click(R.id.ib_attachment);
        // No permission has been granted yet in this test, so the attachment tap yields a
        // permission request, and the remark is then sent without any file.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(current).getLastRequestedPermission().requestedPermissions[0]);
        enter(R.id.edt_admin_remark, "New lamp fitted tomorrow");
        click(R.id.ib_send_comment);
        // One remark in the first report record means the send reached the server once.
        waitUntil("remark stored", () -> server.table("reports").get(0).list("remarks").size() == 1);
        // the screen clears the box once the server's answer is back, then lists the remarks again
        waitUntil("remark listed", () -> text(R.id.edt_admin_remark).isEmpty() && find(top().getView(), "New lamp fitted tomorrow") != null);
        // Back on the detail screen, the remark must appear there too, not only on the remark
        // screen.
        click(R.id.ib_navigate_back);
        waitFor(ReportDetailFragmentNew.class);
        waitUntil("remark shown", () -> find(top().getView(), "New lamp fitted tomorrow") != null);
        click(R.id.img_more);
        // For an open report, the dialog offers edit, in progress and resolved, in that order.
        assertEquals(List.of("btn_edit", "btn_in_progress", "btn_resolved"), reportOptions());
        dialogClick(R.id.btn_resolved);
        // The first dialog picks the new status and the second confirms it; RS is the stored
        // status after resolving.
        dialogClick(R.id.btn_positive);
        waitUntil("shown resolved", () -> find(top().getView(), app().getString(R.string.txt_resolved)) != null);
        assertEquals("RS", server.table("reports").get(0).s("status"));
        // a resolved report can only be reopened, and a reopened one only resolved
        click(R.id.img_more);
        assertEquals(List.of("btn_reopen"), reportOptions());
        // Reopening follows the same two-dialog path as resolving.
        dialogClick(R.id.btn_reopen);
        dialogClick(R.id.btn_positive);
        waitUntil("shown reopened", () -> find(top().getView(), app().getString(R.string.txt_reopen)) != null);
        // the staff adds a progress update; it shows on the report
        click(R.id.img_add_update);
        waitFor(ReportAddProgressUpdateFragment.class);
        enter(R.id.edt_progress_update, "New lamps are ordered.");
        // two files are attached; the second is gone by the time of sending: the first is not sent again in its place
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both files are written, picked one after another through the attach button, and handed
        // back as file URIs.
        java.io.File[] files = {new java.io.File(app().getExternalFilesDir(null), "lamp.jpg"), new java.io.File(app().getExternalFilesDir(null), "gone.jpg")};
        for (java.io.File f : files) {
            java.nio.file.Files.write(f.toPath(), new byte[] {1, 2, 3});
            click(R.id.img_add_attachment);
            shadowOf(current).receiveResult(shadowOf(current).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
        }
        // assertTrue makes sure the second file is really gone before submit, leaving lamp.jpg as
        // the only file that still exists.
        assertTrue(files[1].delete());
        click(R.id.btn_submit);
        waitFor(ReportDetailFragmentNew.class);
        waitUntil("progress shown", () -> find(top().getView(), "New lamps are ordered.") != null);
        // Two progress entries: the update just sent is at index 1, so one other entry comes
        // before it.
        assertEquals(2, ((List<?>) server.table("reports").get(0).get("progress")).size());
        // The new entry carries one attachment, the file that still existed, not a second copy of
        // it.
        assertEquals(1, ((Rec) server.table("reports").get(0).list("progress").get(1)).list("attachments").size());
        click(R.id.img_more);
        // The reopened report with its new update offers only resolved.
        assertEquals(List.of("btn_resolved"), reportOptions());
    }

    /**
     * The owner approves the first booking. The approve button is tapped only once isShown, and
     * the confirming dialog is accepted through pickerOk because it is the newest AlertDialog.
     */
    @Test
    public void ownerApprovesFacilityBooking() throws Exception {
        home("admin@greenpark.test");
        more(R.string.txt_facility_booking);
        waitFor(AdminFacilityBookingFragment.class);
        pick(R.id.lv_booking, 0);
        waitFor(AdminFacilityBookingDetailsFragment.class);
        waitUntil("approve shown", () -> view(R.id.btn_approve).isShown());
        click(R.id.btn_approve);
        pickerOk();
        waitUntil("shown approved", () -> text(R.id.tv_status).equals(app().getString(R.string.txt_approved)));
        assertEquals("A", server.table("bookings").get(0).s("status"));
    }

    /**
     * The owner edits the security company and picks as logo a gallery picture that has no file
     * path; the save must still store and show the new name.
     */
    @Test
    public void ownerEditsSecurityCompany() throws Exception {
        home("admin@greenpark.test");
        more(R.string.txt_security);
        waitFor(TabSecurityCompanyInfoFragment.class);
        waitUntil("company shown", () -> find(top().getView(), "SafeGuard Security") != null);
        tap(R.id.toolbar_icon);
        waitFor(EditSecurityCompanyFragment.class);
        // the logo picked first is one the gallery holds no file for (a picture kept online: no data path)
        Uri online = Uri.parse("content://media.online/picture/1");
        // A cursor with one row whose DATA column is null, returned for the online URI, makes the
        // picture one with no local file path.
        RoboCursor noPath = new RoboCursor();
        noPath.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        noPath.setResults(new Object[][] {{null}});
        // The cursor is bound to exactly this URI on the current activity's content resolver.
        shadowOf(current.getContentResolver()).setCursor(online, noPath);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.img_logo_circle);
        // Chooses item 1 of the list dialog the logo tap opened, then answers the launched
        // activity with the online URI.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(current).receiveResult(shadowOf(current).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(online));
        enter(R.id.edt_company_name, "SafeGuard Thailand");
        click(R.id.btn_save);
        dialogClick(R.id.btn_ok);
        waitFor(TabSecurityCompanyInfoFragment.class);
        waitUntil("new name shown", () -> find(top().getView(), "SafeGuard Thailand") != null);
        assertEquals("SafeGuard Thailand", server.table("securityCompanies").get(0).s("CompanyName"));
    }

    /**
     * Staff open the guard tab (pager page 1) and edit the guard's position. They then reopen the
     * profile and check the position on screen and in users row 5.
     */
    @Test
    public void staffEditsSecurityGuard() throws Exception {
        home("staff@greenpark.test");
        more(R.string.txt_security);
        waitFor(TabSecurityCompanyInfoFragment.class);
        showing((ViewPager) view(R.id.viewpager)).setCurrentItem(1);
        tapText("Gary Guard");
        waitFor(SecurityUserProfileFragment.class);
        waitUntil("edit shown", () -> view(R.id.img_edit).isShown());
        click(R.id.img_edit);
        waitFor(EditSecurityGuardFragment.class);
        enter(R.id.edt_position, "Night patrol");
        click(R.id.btn_save);
        dialogClick(R.id.btn_ok);
        waitFor(TabSecurityCompanyInfoFragment.class);
        tapText("Gary Guard");
        waitFor(SecurityUserProfileFragment.class);
        waitUntil("new position shown", () -> text(R.id.tv_position).equals("Night patrol"));
        assertEquals("Night patrol", server.table("users").get(5).s("position"));
    }

    /**
     * The owner approves the one pending key-collection booking from its row. The empty-list view
     * then shows, and booking id 1 is APPROVED.
     */
    @Test
    public void ownerApprovesKeyCollection() throws Exception {
        home("admin@greenpark.test");
        more(R.string.txt_key_collection);
        waitFor(KeyCollectionMainFragment.class);
        // The pending label ends in (1) once the count has loaded.
        waitUntil("one pending", () -> text(R.id.tv_pending_count).endsWith("(1)"));
        click(R.id.tv_pending_count);
        waitFor(KeyCollectionPendingFragment.class);
        rowClick(R.id.lv_kc_history, 0, R.id.img_approve);
        dialogClick(R.id.btn_ok);
        waitUntil("none left pending", () -> view(R.id.ll_no_kc_history).isShown());
        assertEquals("APPROVED", rec("kcBookings", 1).s("status"));
    }

    /**
     * Staff book a walk-in collection slot for the first unit. A slot ticked on a day 14 days
     * ahead must not carry over to the day 7 days ahead picked after it.
     */
    @Test
    public void staffBooksWalkInKeyCollection() throws Exception {
        openWalkInBooking();
        for (int i = 0; i < 10; i++) waitUntil("", () -> true);
        waitUntil("owner shown", () -> text(R.id.tv_owner_name).equals("Omar Owner"));
        // a slot ticked on another day first is not booked for the day picked after it
        pickWeekday(14);
        // Ticks the first slot of the later day.
        showing(((ViewGroup) view(R.id.groupradio)).getChildAt(0)).performClick();
        // Picking another day reloads the slots, so the submit that follows, without a new tick,
        // must end in the required-field toast.
        java.time.LocalDate day = pickWeekday(7);
        click(R.id.btnSubmit);
        assertEquals("Please select required fill before proceeding", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        showing(((ViewGroup) view(R.id.groupradio)).getChildAt(0)).performClick();
        click(R.id.btnSubmit);
        dialogClick(R.id.btn_ok);
        waitFor(KeyCollectionCalendarFragment.class);
        Rec booking = rec("kcBookings", 3);
        // The booking is record id 3, after the two existing ones, and holds the picked day as a
        // yyyy-MM-dd string.
        assertEquals(day.toString(), booking.s("date"));
        assertEquals(2, booking.i("residentId"));
        // A walk-in booked by staff is stored already APPROVED.
        assertEquals("APPROVED", booking.s("status"));
        // of the booked day's month only that day's cell is underlined as approved
        if (day.getMonthValue() != java.time.LocalDate.now().getMonthValue()) click(R.id.nextMonth);
        waitUntil("the booked day underlined", () -> underline(day) == View.VISIBLE);
        // Another day of the same month must not be underlined: day 1, or day 2 when the booking
        // itself is on day 1. For a booking on the 9th, the check looks at the 1st.
        assertEquals(View.INVISIBLE, underline(day.withDayOfMonth(day.getDayOfMonth() == 1 ? 2 : 1)));
    }

    /**
     * Staff tick a slot, but before submit two walk-ins are booked straight through the web
     * service for units 2 and 3 on the same day and slot. The app's submit must end in a refusal
     * dialog, and the table must hold 4 bookings: the two existing ones and the two direct ones.
     */
    @Test
    public void staffWalkInOnASlotTakenMeanwhileIsNotToldOfAPendingBooking() throws Exception {
        openWalkInBooking();
        waitUntil("owner shown", () -> text(R.id.tv_owner_name).equals("Omar Owner"));
        java.time.LocalDate day = pickWeekday(7);
        showing(((ViewGroup) view(R.id.groupradio)).getChildAt(0)).performClick();
        // meanwhile the office books the slot's two places for two other units
        String ws = server.url() + "/webService/webservice.php?sAction=";
        String token = serverToken("admin@greenpark.test");
        for (int unit = 2; unit <= 3; unit++) {
            new java.net.URL(ws + "bookWalkInKCAppointment&iResidentId=0&iPropertyId=" + unit + "&sDate=" + day + "&iSlotId=1&sToken=" + token).openStream().close();
        }
        click(R.id.btnSubmit);
        // A dialog with btn_ok stands for the refusal; its wording is not checked.
        waitUntil("booking refused", () -> dialogView(R.id.btn_ok) != null);
        assertEquals(4, server.table("kcBookings").size());
    }

    /**
     * The owner approves a pending booking from its visitor screen, then marks it collected with
     * the first radio option and a remark. The history then lists it with that remark and an
     * updated-by line.
     */
    @Test
    public void ownerServesKeyCollection() throws Exception {
        home("admin@greenpark.test");
        more(R.string.txt_key_collection);
        waitFor(KeyCollectionMainFragment.class);
        click(R.id.tv_pending_count);
        waitFor(KeyCollectionPendingFragment.class);
        pick(R.id.lv_kc_history, 0);
        waitFor(KeyCollectionVisitorFragment.class);
        waitUntil("booking shown", () -> text(R.id.tv_status).equals(app().getString(R.string.txt_pending_approval)));
        // The same btn_positive first approves and, once the status reads approved, starts the
        // collection step.
        click(R.id.btn_positive);
        dialogClick(R.id.btn_ok);
        waitUntil("shown approved", () -> text(R.id.tv_status).equals(app().getString(R.string.txt_approved)));
        click(R.id.btn_positive);
        // The collection dialog takes a radio choice and a remark before its own positive button,
        // and an OK dialog follows.
        dialogClick(R.id.first_radio);
        ((EditText) dialogView(R.id.edt_remark)).setText("Two keys handed over");
        dialogClick(R.id.btn_positive);
        dialogClick(R.id.btn_ok);
        waitUntil("shown collected", () -> text(R.id.tv_status).equals(app().getString(R.string.txt_collected)));
        assertEquals("Two keys handed over", text(R.id.tv_remark_reason));
        Rec booking = rec("kcBookings", 1);
        assertEquals("COLLECTED", booking.s("status"));
        assertEquals("Two keys handed over", booking.s("remark"));
        click(R.id.toolbar_icon);
        // The toolbar icon on the visitor screen opens the unit's booking history.
        waitFor(KeyCollectionHistoryFragment.class);
        waitUntil("both bookings listed", () -> ((AdapterView<?>) view(R.id.lv_kc_history)).getCount() == 2);
        // Row 1 of the two history rows is the collected booking.
        View row = row(R.id.lv_kc_history, 1);
        assertEquals("Two keys handed over", ((TextView) row.findViewById(R.id.tv_remark)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_updated)).getText().toString().startsWith("Updated by Anna Admin on "));
    }

    /**
     * Builds a unit with 21 bookings, then checks that the history loads 20 rows first and the
     * 21st only after the list is moved to its end.
     */
    @Test
    public void ownerPagesKeyCollectionHistory() throws Exception {
        // a unit with more bookings than a page (20): the seeded pending one and 19 walk-ins, each cancelled before the next
        String ws = server.url() + "/webService/webservice.php?sAction=";
        String token = serverToken("admin@greenpark.test");
        // Seven days ahead, pushed past Saturday (6) or Sunday (7) to Monday; a Saturday, for
        // example, becomes the Monday two days later.
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(7);
        while (day.getDayOfWeek().getValue() > 5) day = day.plusDays(1);
        // Booking 1, the pending one, is cancelled before any walk-in is added.
        new java.net.URL(ws + "updtKCBooking&sType=ADMIN_CANCEL&arrBookingId=1&sToken=" + token).openStream().close();
        // Ids 3 to 21 are the 19 new bookings, since ids 1 and 2 already exist. Each is cancelled
        // right after it is made, so all can use the same day and slot.
        for (int id = 3; id <= 21; id++) {
            new java.net.URL(ws + "bookWalkInKCAppointment&iResidentId=9&iPropertyId=4&sDate=" + day + "&iSlotId=1&sToken=" + token).openStream().close();
            new java.net.URL(ws + "updtKCBooking&sType=ADMIN_CANCEL&arrBookingId=" + id + "&sToken=" + token).openStream().close();
        }
        searchKeyCollection("Nina");
        // The search lists the unit's bookings; the first row leads to a visitor screen from which
        // the history opens.
        pick(R.id.lv_collection, 0);
        waitFor(KeyCollectionVisitorFragment.class);
        waitUntil("booking shown", () -> !text(R.id.tv_status).isEmpty());
        click(R.id.toolbar_icon);
        waitFor(KeyCollectionHistoryFragment.class);
        AdapterView<?> list = (AdapterView<?>) view(R.id.lv_kc_history);
        // The first page holds 20 rows.
        waitUntil("the first page", () -> list.getCount() == 20);
        // Selecting index 19, the last loaded row, brings the list to its end, and the next page
        // then adds the one older booking.
        list.setSelection(19);
        waitUntil("the older booking", () -> list.getCount() == 21);
    }

    /**
     * Searches the owner's bookings and checks that only the pending row offers approve/reject. It
     * rejects that row with a reason, so the record becomes DECLINED and keeps the reason as its
     * remark.
     */
    @Test
    public void ownerRejectsKeyCollectionFoundBySearch() throws Exception {
        // only an approver (Anna; not Sam) is offered approve and reject on a pending booking
        searchKeyCollection("Nina");
        waitUntil("both bookings found", () -> ((AdapterView<?>) view(R.id.lv_collection)).getCount() == 2);
        View pending = row(R.id.lv_collection, 1);
        // Row 0 is not pending, so its approve/reject group is GONE.
        assertEquals(View.GONE, row(R.id.lv_collection, 0).findViewById(R.id.ll_approve_reject).getVisibility());
        showing(pending.findViewById(R.id.img_reject)).performClick();
        // The reject tap opens a reason dialog whose title is the cancel-reason string.
        assertEquals(app().getString(R.string.txt_cancel_reason), ((TextView) dialogView(R.id.tv_title_dialog)).getText().toString());
        ((EditText) dialogView(R.id.edt_txt_dialog)).setText("Owner asked for another week");
        // btn_check_in_cancel submits the reason, and an OK dialog follows.
        dialogClick(R.id.btn_check_in_cancel);
        dialogClick(R.id.btn_ok);
        String rejected = app().getString(R.string.txt_rejected);
        waitUntil("shown rejected", () -> ((AdapterView<?>) view(R.id.lv_collection)).getCount() == 2
                && ((TextView) row(R.id.lv_collection, 1).findViewById(R.id.tv_status)).getText().toString().equals(rejected));
        Rec booking = rec("kcBookings", 1);
        assertEquals("DECLINED", booking.s("status"));
        assertEquals("Owner asked for another week", booking.s("remark"));
    }

    /**
     * The owner accepts the application, shares it with guards, checks that the option flips to
     * unshare, then adds a progress update.
     */
    @Test
    public void ownerProcessesCommunityFormApplication() throws Exception {
        openApplication("admin@greenpark.test");
        click(R.id.toolbar_icon);
        // Accepting is chosen in the options dialog, and an OK dialog closes the result.
        dialogClick(R.id.btn_accept);
        dialogClick(R.id.btn_ok);
        waitUntil("shown accepted", () -> find(top().getView(), "Marked as Accepted by Anna Admin on ") != null);
        assertEquals("A", server.table("formResponses").get(0).s("status"));
        // The first child of the progress list is kept so the wait below can tell a rebuilt list
        // by identity: a reload replaces the child view.
        View shown = ((ViewGroup) view(R.id.ll_progress_update_list_parent)).getChildAt(0);
        click(R.id.toolbar_icon);
        dialogClick(R.id.btn_share_unshare_to_guard);
        dialogClick(R.id.btn_ok);
        waitUntil("reloaded", () -> ((ViewGroup) view(R.id.ll_progress_update_list_parent)).getChildAt(0) != shown);
        assertEquals("Y", server.table("formResponses").get(0).s("shareGuard"));
        click(R.id.toolbar_icon);
        // Once shared, the same dialog button reads as the unshare option.
        assertEquals(app().getString(R.string.txt_unshare_from_guard), ((TextView) dialogView(R.id.btn_share_unshare_to_guard)).getText().toString());
        // cancel closes the options dialog without choosing anything.
        ShadowDialog.getLatestDialog().cancel();
        click(R.id.img_add_progress);
        waitFor(CommunityFormsProgressUpdateFragment.class);
        enter(R.id.edt_progress_update, "Contractor passes issued");
        click(R.id.btn_submit);
        waitFor(CommunityFormsResponseDetailsFragment.class);
        waitUntil("progress listed", () -> find(top().getView(), "Contractor passes issued") != null);
        List<?> progress = (List<?>) server.table("formResponses").get(0).get("progress");
        // The newest progress entry is the last in the list, and its type is PROGRESS.
        assertEquals("PROGRESS", ((Rec) progress.get(progress.size() - 1)).s("progressType"));
    }

    /**
     * Staff reject with a reason. The screen then shows the reason and the rejected line, and the
     * record's status is R.
     */
    @Test
    public void staffRejectsCommunityFormApplicationWithReason() throws Exception {
        openApplication("staff@greenpark.test");
        click(R.id.toolbar_icon);
        dialogClick(R.id.btn_reject);
        ((EditText) dialogView(R.id.edt_reason)).setText("No contractor licence attached");
        // The reason dialog is submitted with btn_positive, then an OK dialog follows.
        dialogClick(R.id.btn_positive);
        dialogClick(R.id.btn_ok);
        waitUntil("reason shown", () -> find(top().getView(), "No contractor licence attached") != null);
        assertTrue(find(top().getView(), "Marked as Rejected by Sam Staff on ") != null);
        assertEquals("R", server.table("formResponses").get(0).s("status"));
    }

    /**
     * Staff open the first form template and check its last-update line and the page the web view
     * loads from the test server's port. They go back, swipe the row open and delete the form, so
     * the empty view shows and the table is empty.
     */
    @Test
    public void staffManagesCommunityFormTemplates() throws Exception {
        home("staff@greenpark.test");
        more(R.string.txt_community_forms);
        waitFor(CommunityFormsResponseListingFragment.class);
        click(R.id.toolbar_icon);
        waitFor(CommunityFormsListingFragment.class);
        pick(R.id.lv_forms, 0);
        waitFor(CommunityFormsViewEditFragment.class);
        assertTrue(text(R.id.tv_last_update).startsWith(app().getString(R.string.txt_last_update) + ": Anna Admin, "));
        String page = shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + server.port() + "/app/community_form_details_mobile.php?iFormId=1", page);
        click(R.id.toolbar_back_btn);
        waitFor(CommunityFormsListingFragment.class);
        // Swiping the row open exposes its trash icon, which is then clicked and confirmed.
        swipeOpen(row(R.id.lv_forms, 0));
        showing(row(R.id.lv_forms, 0).findViewById(R.id.ivTrash)).performClick();
        dialogClick(R.id.btn_positive);
        waitUntil("no forms left", () -> view(R.id.ll_no_forms).isShown());
        assertTrue(server.table("communityForms").isEmpty());
    }

    /** Signs in as management and opens the seeded community-form application. */
    private void openApplication(String email) throws Exception {
        // The wait on the applicant's name makes sure the response has loaded before the tests tap
        // its options.
        home(email);
        more(R.string.txt_community_forms);
        waitFor(CommunityFormsResponseListingFragment.class);
        pick(R.id.lv_responses, 0);
        waitFor(CommunityFormsResponseDetailsFragment.class);
        waitUntil("applicant shown", () -> text(R.id.tv_name).equals("Omar Owner"));
    }

    /** Staff: Key collection, the calendar's walk-in booking, for the first unit of the first block. */
    private void openWalkInBooking() throws Exception {
        // select waits for each spinner to hold more than one choice before picking position 1 in
        // the block and then the unit spinner.
        home("staff@greenpark.test");
        more(R.string.txt_key_collection);
        waitFor(KeyCollectionMainFragment.class);
        click(R.id.toolbar_icon);
        waitFor(KeyCollectionCalendarFragment.class);
        click(R.id.walkInBookBtn);
        waitFor(KeyCollectionBookFragment.class);
        select(R.id.spin_block_street, 1);
        select(R.id.spin_unit_no, 1);
    }

    /** Picks in the booking's date picker the first weekday at least the given days ahead, and waits for its slots. */
    private java.time.LocalDate pickWeekday(int daysAhead) {
        // The date field opens a DatePickerDialog; its date is set directly and then accepted.
        click(R.id.edt_date);
        // Weekends are skipped: getValue 6 and 7 are Saturday and Sunday, so a Sunday moves one
        // day on to Monday. DatePickerDialog counts months from 0, hence getMonthValue() - 1.
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(daysAhead);
        while (day.getDayOfWeek().getValue() > 5) day = day.plusDays(1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        pickerOk();
        // Returns once the slot radio group holds at least one button, so callers can tick child 0
        // right away.
        waitUntil("slots", () -> ((ViewGroup) view(R.id.groupradio)).getChildCount() > 0);
        return day;
    }

    /** The owner searches the key collection bookings for the keyword, from the home screen. */
    private void searchKeyCollection(String keyword) throws Exception {
        // Clicking the search field on the main screen opens the search screen, which has a field
        // with the same id; the keyword is typed there.
        home("admin@greenpark.test");
        more(R.string.txt_key_collection);
        waitFor(KeyCollectionMainFragment.class);
        click(R.id.edt_input_search);
        waitFor(KeyCollectionSearchFragment.class);
        // The editor action after setText stands for the keyboard's search key.
        enter(R.id.edt_input_search, keyword);
        ((EditText) view(R.id.edt_input_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The visibility of the approved underline on the calendar's cell for the day, in the month shown. */
    private int underline(java.time.LocalDate day) {
        // A cell matches when its item equals day.toString(), and only enabled cells count, so a
        // disabled cell holding the same date is skipped. The first match gives its tv_underlined
        // visibility. -1 means no enabled cell has the day; it is neither VISIBLE nor INVISIBLE,
        // so the callers' checks fail.
        AdapterView<?> grid = (AdapterView<?>) view(R.id.gridview_calendar);
        for (int i = 0; i < grid.getCount(); i++) {
            if (day.toString().equals(grid.getItemAtPosition(i)) && ((android.widget.ListAdapter) grid.getAdapter()).isEnabled(i)) {
                return row(R.id.gridview_calendar, i).findViewById(R.id.tv_underlined).getVisibility();
            }
        }
        return -1;
    }

    /** Picks an item of a spinner, as the user does from its list. */
    private void select(int id, int position) {
        // Waits until the spinner holds more than position items, sets the selection, then idles
        // so the selection has been delivered.
        waitUntil("choices", () -> ((Spinner) view(id)).getCount() > position);
        showing((Spinner) view(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in server's record of the given id. */
    private Rec rec(String table, int id) {
        // Looks up by the id field, not by list index; a missing id throws AssertionError, so the
        // test fails at that point.
        return server.table(table).stream().filter(r -> r.i("id") == id).findFirst().orElseThrow(AssertionError::new);
    }

    /** Signs in and opens the seeded event from Manage events. */
    private void openEvent(String email) throws Exception {
        // Signs in, opens Manage events and taps the event by the start of its title.
        home(email);
        more(R.string.txt_manage_events);
        waitFor(EventListingFragment.class);
        tapText("Community BBQ");
        waitFor(EventDetailsFragment.class);
    }

    /** The last activity the app started. */
    private Intent lastStarted() {
        // Each getNextStartedActivity call takes one intent off the queue. The loop stops at null
        // and keeps the last one, failing with "no activity started" when the queue was empty.
        Intent last = null;
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) last = next;
        assertNotNull("no activity started", last);
        return last;
    }

    /** Taps the shown text that starts with the given words, as a user would: its list row or nearest clickable view. */
    private void tapText(String start) {
        // found is a one-slot array so the lambda can hand the match out. From the match the walk
        // climbs through its parents. Inside a list, the list performs an item click with that
        // row's position and id, as a finger on the row would. Otherwise the first view with a
        // click listener, starting at the match, is clicked. Only the first of these is acted on.
        View[] found = new View[1];
        waitUntil("text " + start, () -> (found[0] = find(top().getView(), start)) != null);
        for (View v = found[0]; v != null; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(showing(v), pos, list.getItemIdAtPosition(pos));
                break;
            }
            if (v.hasOnClickListeners()) {
                showing(v).performClick();
                break;
            }
        }
        // Idles afterwards so the work the tap posted has run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Accepts what the date or time picker shows. */
    private void pickerOk() {
        // Clicks the positive button of the newest dialog, taken as an AlertDialog (date and time
        // pickers extend it), then idles.
        showing(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the More tab and taps the item with the given title. */
    private void more(int title) {
        // Bottom-navigation item 3 is the More tab. The item's text is searched in the whole
        // window rather than the top fragment. The walk then climbs to the first ancestor with a
        // click listener, since the title text itself may not be clickable.
        showing(CommonUtilities.bottomNavigation).setCurrentItem(3);
        waitFor(MoreUserMenuFragment.class);
        String name = app().getString(title);
        View[] found = new View[1];
        waitUntil("More item " + name, () -> (found[0] = find(current.getWindow().getDecorView(), name)) != null);
        View v = found[0];
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        showing(v).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // Depth-first search in child order: a view that is not VISIBLE hides its whole subtree.
        // EditText is excluded so typed text never matches. Matching is by prefix, so "IR00001"
        // also finds a text view reading "IR00001 …".
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The row a list shows at the given position (built by its adapter when the list has not laid it out). */
    private View row(int listId, int position) {
        // The on-screen child index is position minus the first visible position: with rows 3
        // onward on screen, position 5 is child 2. Off screen, the adapter builds a fresh view for
        // the position, which carries its data but is not attached to the list.
        AdapterView<?> list = (AdapterView<?>) view(listId);
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, (ViewGroup) list);
    }

    /** Waits for the list to hold the row, and taps it. */
    private void pick(int listId, int position) {
        // Waits on the adapter's count rather than on laid-out children, then item-clicks with a
        // view the adapter builds for the position, so the row need not be on screen.
        waitUntil("row " + position, () -> {
            AdapterView<?> list = (AdapterView<?>) view(listId);
            return list.getAdapter() != null && list.getAdapter().getCount() > position;
        });
        AdapterView<?> list = (AdapterView<?>) view(listId);
        showing(list).performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list to show the row, and taps the given view in it. */
    private void rowClick(int listId, int position, int id) {
        // Unlike pick, this needs the row laid out, as the child at index position counted from
        // the first row on screen, because it taps a view inside that row.
        waitUntil("row " + position, () -> ((ViewGroup) view(listId)).getChildCount() > position);
        showing(((ViewGroup) view(listId)).getChildAt(position).findViewById(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        // Looks only in the top fragment's view; a missing id fails with its resource entry name
        // and the fragment in the message.
        View v = top().getView().findViewById(id);
        assertNotNull("no view " + app().getResources().getResourceEntryName(id) + " in " + top(), v);
        return v;
    }

    private String text(int id) {
        // Returns a String copy of the text, as the equals, endsWith and isEmpty checks use it.
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        // showing wraps the view before performClick; the idle lets work posted by the click run.
        showing(view(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly, with no focus change or looper idle; the clicks that follow do the
     * idling.
     */
    private void enter(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    /** Waits for a dialog holding the given view, and taps it. */
    private void dialogClick(int id) {
        // Waits until some showing dialog holds the id, then clicks that view in the newest such
        // dialog and idles.
        waitUntil("dialog with " + app().getResources().getResourceEntryName(id), () -> dialogView(id) != null);
        showing(dialogView(id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options the shown report more-options dialog offers. */
    private List<String> reportOptions() {
        // dialogView finds btn_edit even when it is hidden, so its root view is the whole dialog
        // layout, and btn_edit must exist in it. shown receives that root and the four option ids,
        // and the tests compare the result with entry-name lists such as [btn_reopen].
        return shown(dialogView(R.id.btn_edit).getRootView(), R.id.btn_edit, R.id.btn_in_progress, R.id.btn_resolved, R.id.btn_reopen);
    }

    /** The view in the newest showing dialog that has it. */
    private static View dialogView(int id) {
        // Scans from the newest shown dialog back, and isShowing skips dialogs no longer on
        // screen. Returns null when none holds the id, which dialogClick waits on.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i).findViewById(id);
        }
        return null;
    }

    /**
     * Signs in, follows the start into the committee home activity and waits for its bottom-menu
     * fragment.
     */
    private void home(String email) throws Exception {
        signIn(email);
        follow(CommitteeHomeActivityBM.class);
        waitFor(CommitteeHomeBottomMenuFragment.class);
    }

    private Fragment top() {
        // The fragment in frame_container of the current activity, which must be an
        // AppCompatActivity for the cast.
        return ((AppCompatActivity) current).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T waitFor(Class<T> cls) {
        // Requires both the class and isResumed, so a fragment still being added is not acted on;
        // isInstance(null) is false, so an empty container counts as not there yet. The unchecked
        // cast matches the class just checked.
        waitUntil(cls.getSimpleName(), () -> cls.isInstance(top()) && top().isResumed());
        return (T) top();
    }
}
