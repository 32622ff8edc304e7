package com.ixririx.pruksa.fragment;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.m;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DownloadProfilePhoto;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class VisitorProfileFragment extends m {

    private TextView emailText;
    private TextView contactText;
    private TextView outTimeText;
    private TextView carPlateText;
    private TextView idNumberText;
    private TextView companyText;
    private TextView visitTypeText;
    private TextView numOfVisitorText;
    private TextView visitPurposeText;
    private TextView statusText;
    private TextView checkedInText;
    private TextView hostNameText;
    private TextView firstDetailText;
    private TextView addressText;
    private TextView backupPhotoText;
    private TextView checkInRemarkText;
    private TextView expectedArrivalText;
    private TextView blacklistReasonText;
    private TextView blacklistDetailsText;
    private TextView blacklistTitle;

    private ImageView photoView;
    private ImageView checkInTimerView;

    private ProgressBar photoProgress;

    private ImageButton blacklistButton;
    private ImageButton actionButton;

    private LinearLayout actionsLayoutTwo;
    private LinearLayout actionsLayoutThree;
    private LinearLayout hostRemarksLayout;
    private LinearLayout actionsLayoutOne;
    private LinearLayout checkInOutInfoLayout;
    private LinearLayout centerLayout;
    private LinearLayout checkInLayout;
    private LinearLayout blacklistInfoLayout;
    private LinearLayout checkOutLayout;
    private LinearLayout blacklistLayout;
    private LinearLayout extraDetailsLayout;
    private LinearLayout statusLayout;

    private RelativeLayout blacklistSection;
    private RelativeLayout blacklistContainer;

    private View detailsDivider;

    private String vehicleNo;
    private String visitType;
    private String visitPurpose;
    private String visitorName;
    private String firstName;
    private String lastName;
    private String photo;
    private String backupPhoto;
    private String gender;
    private String checkin;
    private String checkin2Remark;
    private String checkout2;
    private String contactNumber;
    private String idNumber;
    private String companyName;
    private String hostName;
    private String totalVisitor;
    private String passType;
    private String extraFieldJson;
    private String blacklistedJson;
    private String blacklistRemark;
    private String blacklistedBy;
    private String blacklistedTime;
    private String checkedInDuration;
    private String address;
    private String backupPhotoPath;
    private String checkOutRemark;
    private String userRole = "";

    Boolean blacklisted;
    /**
     * Static, so one device is shared by all instances and outlives any single fragment.
     */
    public static ZKBluetoothDevice bluetoothDevice;

    private String logTag = "VisitorProfileFragment";
    private String guardBlacklistKey = "GUARD_BLACKLIST";
    private String adminBlacklistKey = "ADMIN_BLACKLIST";
    private String adminRejectBlacklistKey = "ADMIN_REJECT_BLACKLIST";
    private String blacklistNote = "";
    private boolean showDetails = true;
    private int rowCount;

    /**
     * onPostExecute runs on the main thread once the background work ends, so it may update views
     * directly. It fills the profile views from the fragment's fields.
     */
    private class getVisitorTask extends AsyncTask<Void, Void, Void> {
        private final String accessToken;
        private final String action;

        private getVisitorTask(String accessToken, String action) {
            this.accessToken = accessToken;
            this.action = action;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Set on every completion, before the guard, so it becomes true even when the profile
            // is not rendered.
            CommonUtilities.advertisementReadyFlag = true;
            // Nothing below runs unless both conditions hold. blacklisted is a Boolean that &&
            // unboxes, so it must be set before this task finishes.
            if(C() && blacklisted){
                boolean containsEmpty = photo.equals("null") && photo.trim().equals("");
                if(photo == null || containsEmpty){
                    photoProgress.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                    // gender must be non-null. Any value other than "M" or "F", compared
                    // case-insensitively, gets the male placeholder.
                    if (gender.equalsIgnoreCase("M")) {
                        photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (gender.equalsIgnoreCase("F")) {
                        photoView.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        photoView.setImageResource(R.drawable.default_photo_male_visitor);
                    }

                    // The Handler is created on the main thread, so the runnable runs there. The
                    // placeholder stays hidden behind the spinner for a fixed 1000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            photoProgress.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);

                }else{
                    DownloadProfilePhoto downloadProfilePhoto = new DownloadProfilePhoto(photo, gender, photoProgress, photoView, "visitor");
                    downloadProfilePhoto.execute();

                    // These sizes are only logged. If either string is not a parseable URL, new
                    // URL throws and the remaining log lines are skipped, while the field
                    // rendering below still runs.
                    try {
                        URL urlPhoto = new URL(photo);
                        URL backupPhotoURL = new URL(backupPhoto);
                        File normalPhoto = new File(photo);
                        // A local named backupPhoto is declared here, and Java puts a local's own
                        // initializer in its scope, so the field must be reached as
                        // VisitorProfileFragment.this.backupPhoto.
                        File backupPhoto = new File(VisitorProfileFragment.this.backupPhoto);
                        // Integer division truncates to whole megabytes: 3,500,000 bytes / 1024 =
                        // 3417, / 1024 = 3, and anything under 1,048,576 bytes logs 0.
                        // File.length() returns 0 when nothing exists at the given path.
                        long size1 = normalPhoto.length() / 1024L / 1024L;
                        long size2 = backupPhoto.length() / 1024L / 1024L;
                        Log.d(logTag, "what file size in MB: " + size1);
                        Log.d(logTag, "what file size in MB: " + size2);
                        Log.d(logTag, "what File Size: " + getRemoteContentLength(urlPhoto));
                        Log.d(logTag, "what File Size2: " + getRemoteContentLength(backupPhotoURL));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(visitorName)) {
                    emailText.setText(visitorName);
                }else{
                    emailText.setText("-");
                }
                if (!TextUtils.isEmpty(contactNumber)) {
                    contactText.setText(contactNumber);
                }else{
                    contactText.setText("-");
                }
                // TextUtils.isEmpty covers both null and "". The literal text "null" is also
                // treated as missing and shown as "-".
                if (!TextUtils.isEmpty(idNumber) && !idNumber.equals("null")) {
                    idNumberText.setText(idNumber);
                }else{
                    idNumberText.setText("-");
                }
                if (!TextUtils.isEmpty(companyName) && !companyName.equals("null")) {
                    companyText.setText(companyName);
                }else{
                    companyText.setText("-");
                }
                if ((vehicleNo != null) && (!vehicleNo.equals("")))
                    carPlateText.setText(vehicleNo);
                else if(vehicleNo.equals(""))
                    carPlateText.setText("-");
                if ((visitType != null) ||
                        (!photo.equals("null"))) {

                    // Any visitType other than "ONE" or "Multiple", ignoring case, is shown as
                    // recurring.
                    if (visitType.equalsIgnoreCase("ONE")) {
                        visitTypeText.setText(u().getString(
                                R.string.txt_one_time));
                    } else if (visitType.equalsIgnoreCase("Multiple")) {
                        visitTypeText.setText(u().getString(
                                R.string.txt_multiple_inout));
                    } else {
                        visitTypeText.setText(u().getString(
                                R.string.txt_recurring));
                    }
                }

                // Reason and reporter are filled only for PB or B passes that have blacklist data.
                // blacklistRemark and passType must be non-null.
                if(blacklistedJson != null) {
                    if ((passType.equals("PB")) || (passType.equals("B"))) {
                        if (blacklistRemark.equals("")) {
                            blacklistReasonText.setText("-");
                        } else {
                            blacklistReasonText.setText(blacklistRemark);
                        }
                        // Reads as the reported-by label, the reporter, the "on" label and the
                        // time, joined by single spaces.
                        blacklistDetailsText.setText(u().getString(R.string.txt_reported_by)
                                + " " + blacklistedBy + " " + u().getString(R.string.txt_on)
                                + " " + blacklistedTime);
                    }
                }
                String totalVisitors;
                // Only the exact text "0" is shown as 1; any other value, including an empty
                // string, is shown as is. totalVisitor must be non-null.
                if(!totalVisitor.equalsIgnoreCase("0")){
                    totalVisitors = totalVisitor;
                } else{
                    totalVisitors = "1";
                }
                numOfVisitorText.setText(totalVisitors);
                if (!TextUtils.isEmpty(address) && !address.equals("null")) {
                    addressText.setText(address);
                }else{
                    addressText.setText("-");
                }
                backupPhotoText.setText(backupPhotoPath);
                //Check if Extra Fields Field Exist
                if ((extraFieldJson != null) && (!extraFieldJson.equals("null")) && (!extraFieldJson.equals(""))) {
                    addExtraFieldViews();
                }

                // A switch on a String throws NullPointerException when visitPurpose is null.
                // Matching is case-sensitive, so "Family" and "FAMILY" are listed separately. An
                // unlisted value leaves visitPurposeText unchanged.
                switch (visitPurpose) {
                    case "Family":
                    case "FAMILY_FRIEND":
                    case "FRIEND":
                    case "FAMILY":
                        visitPurposeText.setText(u().getString(R.string.txt_family_friend));
                        break;
                    case "CONTRACTOR":
                        visitPurposeText.setText(u().getString(R.string.txt_contractor));
                        break;
                    case "DROPOFF":
                        visitPurposeText.setText(u().getString(R.string.txt_drop_off_pick_up));
                        break;
                    case "OPENHOUSE":
                        visitPurposeText.setText(u().getString(R.string.txt_open_house_party));
                        break;
                    case "OTHERS":
                        visitPurposeText.setText(u().getString(R.string.txt_others));
                        break;
                }
                // hostName must be non-null; an empty name shows "-".
                if(!hostName.equalsIgnoreCase("")){
                    hostNameText.setText(hostName);
                }else{
                    hostNameText.setText("-");
                }

                // The extra details block is only ever made visible here, never hidden. Its
                // check-out time and check-in remark fall back to "-".
                if((checkOutRemark != null) && (!checkOutRemark.equals("null")) && (!TextUtils.isEmpty(checkOutRemark))) {
                    firstDetailText.setText(checkOutRemark);

                    if((checkout2 != null) && (!checkout2.equals("null")) && (!TextUtils.isEmpty(checkout2))) {
                        outTimeText.setText(checkout2);
                    } else
                        outTimeText.setText("-");

                    if((checkin2Remark != null) && (!checkin2Remark.equals("null")) && (!TextUtils.isEmpty(checkin2Remark))) {
                        checkInRemarkText.setText(checkin2Remark);
                    } else
                        checkInRemarkText.setText("-");

                    extraDetailsLayout.setVisibility(View.VISIBLE);
                }

                // String concatenation turns a null name into the text "null". Both names are
                // joined by a comma and a space.
                expectedArrivalText.setText(firstName + ", " + lastName);
                if((checkin != null) && (!checkin.equals("null")) && (!checkin.equals(""))){
                    checkedInText.setText(checkin);
                } else
                    checkedInText.setText("-");

                switch (passType){
                    case "A": //APPROVE
                        statusLayout.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(u().getColor(R.color.status_approve_color));
                        statusText.setText(d().getResources().getString(R.string.txt_approved));
                        statusText.setTextAppearance(d().getApplicationContext(), R.style.RobotoBold);
                        checkInOutInfoLayout.setVisibility(View.GONE);
                        break;
                    case "P": //PENDING
                        statusLayout.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(u().getColor(R.color.status_pending_color));
                        statusText.setText(d().getResources().getString(R.string.txt_status_pending));
                        statusText.setTextAppearance(d().getApplicationContext(), R.style.RobotoBold);
                        checkInOutInfoLayout.setVisibility(View.GONE);
                        break;
                    case "B": //BLACKLIST
                        statusLayout.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(u().getColor(R.color.status_blacklist_color));
                        statusText.setText(d().getResources().getString(R.string.txt_status_blacklist));
                        statusText.setTextAppearance(d().getApplicationContext(), R.style.RobotoBold);
                        actionButton.setVisibility(View.VISIBLE);
                        blacklistLayout.setVisibility(View.VISIBLE);
                        // The host and check-in/out sections are hidden only when both checkin and
                        // hostName are empty strings; either one non-empty keeps them. checkin
                        // must be non-null here.
                        if((checkin.equals("")) && (hostName.equals("")) ){
                            hostRemarksLayout.setVisibility(View.GONE);
                            checkInOutInfoLayout.setVisibility(View.GONE);
                        }
                        break;
                    case "PB": //PENDING BLACKLIST
                        statusLayout.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(u().getColor(R.color.status_pending_color));
                        statusText.setText(d().getResources().getString(R.string.txt_status_pending_blacklist));
                        statusText.setTextAppearance(d().getApplicationContext(), R.style.RobotoBold);
                        actionButton.setVisibility(View.VISIBLE);
                        blacklistLayout.setVisibility(View.VISIBLE);
                        if((checkin.equals("")) && (hostName.equals("")) ){
                            hostRemarksLayout.setVisibility(View.GONE);
                            checkInOutInfoLayout.setVisibility(View.GONE);
                        }
                        break;
                    // For checked-in passes, the status line shows the elapsed duration next to
                    // the timer icon instead of a status label.
                    case "I": //CHECK IN
                        statusLayout.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(u().getColor(R.color.common_text_color));
                        checkInTimerView.setVisibility(View.VISIBLE);
                        statusText.setText(checkedInDuration);
                        actionButton.setVisibility(View.VISIBLE);
                        actionsLayoutOne.setVisibility(View.VISIBLE);
                        actionsLayoutTwo.setVisibility(View.GONE);
                        break;
                    case "O": //CHECK OUT
                        actionsLayoutTwo.setVisibility(View.VISIBLE);
                        actionsLayoutThree.setVisibility(View.VISIBLE);
                        actionButton.setVisibility(View.VISIBLE);
                        actionsLayoutOne.setVisibility(View.VISIBLE);
                        break;
                }

                // userRole defaults to "", which matches no case, so no blacklist controls are set
                // up. blacklistNote records which blacklist flow applies to the current role and
                // pass type.
                switch (userRole){
                    // Security roles
                    case "SECGUARD":
                    case "SECGUARDHS":
                    case "SECADMIN":
                        blacklistTitle.setText(u().getString(R.string.txt_blacklist));
                        switch (passType){
                            case "P":
                                blacklistSection.setVisibility(View.VISIBLE);
                                detailsDivider.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                                blacklistNote = guardBlacklistKey;
                                break;
                            case "PB":
                                Log.d(logTag, "Pending Blacklist No Button ");
                                break;
                            case "B":
                                Log.d(logTag, "Blacklist No Button");
                                break;
                            case "A":
                                blacklistContainer.setVisibility(View.VISIBLE);
                                blacklistSection.setVisibility(View.VISIBLE);
                                checkOutLayout.setVisibility(View.GONE);
                                // A fresh LayoutParams carries no alignment rules or margins, so
                                // any set in the layout file are dropped. Width fills the parent
                                // and height wraps content.
                                blacklistInfoLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                blacklistNote = guardBlacklistKey;
                                blacklistButton.setVisibility(View.VISIBLE);
                                break;
                            case "I":
                                blacklistNote = guardBlacklistKey;
                                blacklistContainer.setVisibility(View.VISIBLE);
                                blacklistSection.setVisibility(View.VISIBLE);
                                checkInLayout.setVisibility(View.GONE);
                                blacklistInfoLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                actionButton.setBackground(d().getResources().getDrawable(R.drawable.tab_settings));
                                break;
                            case "O":
                                blacklistSection.setVisibility(View.VISIBLE);
                                detailsDivider.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                                actionButton.setVisibility(View.GONE);
                                blacklistNote = guardBlacklistKey;
                                break;
                        }
                        break;
                    // Resident and staff roles
                    case "COMMITTEE":
                    case "OWNER":
                    case "STAFF":
                        // Resident and staff roles get the admin key for P, I, O and A, and the
                        // admin reject key for B. PB leaves blacklistNote unchanged.
                        switch (passType) {
                            case "P":
                            case "I":
                            case "O":
                            case "A":
                                // showDetails decides whether this section and centerLayout
                                // appear. It starts true.
                                if (showDetails)
                                    blacklistSection.setVisibility(View.VISIBLE);
                                else
                                    blacklistSection.setVisibility(View.GONE);
                                detailsDivider.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                                blacklistNote = adminBlacklistKey;
                                break;
                            case "PB":
                                blacklistContainer.setVisibility(View.VISIBLE);
                                if (showDetails) {
                                    blacklistSection.setVisibility(View.VISIBLE);
                                    blacklistTitle.setText(u().getString(R.string.txt_blacklist));
                                } else
                                    blacklistSection.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                                if (showDetails)
                                    centerLayout.setVisibility(View.VISIBLE);
                                else
                                    centerLayout.setVisibility(View.GONE);
                                blacklistInfoLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                // Uses the same fill-width, wrap-height params as
                                // blacklistInfoLayout, replacing whatever centerLayout had.
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                centerLayout.setLayoutParams(params);
                                break;
                            case "B":
                                blacklistContainer.setVisibility(View.VISIBLE);
                                detailsDivider.setVisibility(View.GONE);
                                checkInLayout.setVisibility(View.GONE);
                                checkOutLayout.setVisibility(View.GONE);
                                blacklistSection.setVisibility(View.GONE);
                                if (showDetails)
                                    centerLayout.setVisibility(View.VISIBLE);
                                else
                                    centerLayout.setVisibility(View.GONE);
                                // Unlike the other cases, this edits the existing params in place,
                                // keeping rules from the layout file and adding horizontal
                                // centering. The cast requires centerLayout's params to be
                                // RelativeLayout.LayoutParams. Setting them back makes the view
                                // lay out again.
                                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) centerLayout.getLayoutParams();
                                params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                centerLayout.setLayoutParams(params1);
                                blacklistNote = adminRejectBlacklistKey;
                                break;
                        }
                }
            }
        }
    }
}
