package com.ixririx.pruksa.fragment;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.h.a.a.v;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.fragment.Security.RegisterWalkInVisitorNew4;
import com.ixririx.pruksa.utils.CommonUtilities;
import java.util.ArrayList;
import java.util.HashMap;

public class VisitorProfileFragment extends Fragment {
    public static ZKBluetoothDevice bluetoothIc;
    private String logTag = "VisitorProfileFragment";
    private String checkInAction = "checkInVisitor2";
    private String checkInOutEntry = "checkInOutVisitorSecondEntry";
    private String guardBlacklistKey = "GUARD_BLACKLIST";
    private String adminApproveBlacklistKey = "ADMIN_APPROVE_BLACKLIST";
    private String adminRejectBlacklistKey = "ADMIN_REJECT_BLACKLIST";
    private String id;
    private String checkInOutId;
    private String visitorName;
    private String vehicleNo;
    private String mobile;
    private String photo;
    private String accessCode;
    private String noteText;
    private String checkOutNote;
    private String blacklistNote = "";
    private int pageIndex;
    private String passId, backupPhoto, userRole = "";
    private String blacklistReason, blacklistCode;
    private String checkInTime;

    private String fromFragment, passType, extraFieldJson, checkInFootage = "", gender;
    Boolean blacklisted;

    private String contactNumber;

    private ImageButton backButton;
    private ImageButton callButton;
    private ImageButton messageButton;
    private ImageButton emailButton;
    private ImageButton calendarButton;
    private ImageButton actionButton;

    private ImageButton blacklistButton;
    private LinearLayout checkInLayout;
    private LinearLayout checkOutLayout;
    private LinearLayout blacklistInfoLayout;
    private LinearLayout exitLayout;
    private LinearLayout adminBlacklistApproveLayout;
    private LinearLayout adminBlacklistRejectLayout;

    v requestParams = new v();
    HashMap<String, Object> params;
    ArrayList<HashMap<String, String>> dataList = new ArrayList<>();

    private AlertDialog dialog, optionsDialog;

    public void initClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // fromFragment must be set before back is pressed; a null value throws here. The
                // value is compared case-sensitively here but case-insensitively in the next
                // branch.
                if (fromFragment.equals("QRcodeDetail")) {
                    d().getSupportFragmentManager().b();
                    d().getSupportFragmentManager().e();
                    d().getSupportFragmentManager().b();

                } else if (fromFragment.equalsIgnoreCase("VisitorHistoryFragment")) {
                    ((android.support.v7.app.m) d()).i().i();
                    d().getSupportFragmentManager().e();

                } else {
                    ((android.support.v7.app.m) d()).i().m();
                    d().getSupportFragmentManager().e();
                    // Only this fallback branch sets the advertisement flag; returning to the QR
                    // detail or history screens leaves it unchanged.
                    CommonUtilities.advertisementReadyFlag = true;

                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialNumber(mobile);
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The smsto: URI carries the number, so the chooser lists only apps that can send
                // a message to it.
                Uri smsUri = Uri.parse("smsto:" + mobile);
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                startActivity(Intent.createChooser(smsIntent, d().getResources().getString(R.string.txt_action_no_app)));
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the device calendar at the current moment rather than creating an event.
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                startActivity(intent);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0-2: resident roles, 3-5: security roles
                int userRoleId;
                // Role names must match exactly in upper case. Any other value, including the
                // default empty string, maps to -1 and the click does nothing. A null userRole
                // throws in the switch.
                switch (userRole) {
                    case "OWNER":
                        userRoleId = 0;
                        break;
                    case "COMMITTEE":
                        userRoleId = 1;
                        break;
                    case "STAFF":
                        userRoleId = 2;
                        break;
                    case "SECGUARD":
                        userRoleId = 3;
                        break;
                    case "SECGUARDHS":
                        userRoleId = 4;
                        break;
                    case "SECADMIN":
                        userRoleId = 5;
                        break;
                    default:
                        userRoleId = -1;
                        break;
                }
                if (userRoleId == 0 || userRoleId == 1 || userRoleId == 2) {
                    Boolean photoFlag = false;
                    Boolean footageFlag = false;
                    // The literal string "null" counts as absent, just like an empty or null
                    // value.
                    if (!TextUtils.isEmpty(backupPhoto) && !backupPhoto.equalsIgnoreCase("null")) {
                        photoFlag = true;
                    }
                    if (!TextUtils.isEmpty(checkInFootage) && !checkInFootage.equalsIgnoreCase("null")) {
                        footageFlag = true;
                    }
                    // The dialog variant depends on which media exist: both, photo only, footage
                    // only, or neither.
                    if (photoFlag && footageFlag) {
                        showPhotoFootageCheckInDialog();
                    } else if (photoFlag) {
                        showPhotoCheckInDialog();
                    } else if (footageFlag) {
                        showFootageCheckInDialog();
                    } else {
                        showPlainCheckInDialog();
                    }

                } else if (userRoleId == 3 || userRoleId == 4 || userRoleId == 5) {
                    showSecurityCheckInDialog();
                }
            }
        });

        blacklistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new RegisterWalkInVisitorNew4();
                FragmentManager fragmentManager = d().getSupportFragmentManager();
                Bundle args = new Bundle();
                // Only fields with a real value are put in the bundle, so the next screen sees
                // missing keys instead of empty or "null" placeholders.
                if (!TextUtils.isEmpty(visitorName) && !visitorName.equals("null")) {
                    args.putString("visitorName", visitorName);
                }
                if (!TextUtils.isEmpty(contactNumber) && !contactNumber.equals("null")) {
                    args.putString("visitorIdNumber", contactNumber);
                }
                args.putString("FRAGMENT_FROM_ROOT", "vstPrfFrg");
                // The visitor id is always passed, even when checkInOutId is null.
                args.putString("visitorId", checkInOutId);
                if (!TextUtils.isEmpty(mobile) && !mobile.equals("null")) {
                    args.putString("visitorMobile", mobile);
                }
                if (!TextUtils.isEmpty(gender) && !gender.equals("null")) {
                    args.putString("visitorGender", gender);
                }
                if (!TextUtils.isEmpty(vehicleNo) && !vehicleNo.equals("null")) {
                    args.putString("visitorCarPlate", vehicleNo);
                }
                if (!TextUtils.isEmpty(backupPhoto) && !backupPhoto.equals("null")) {
                    args.putString("visitorIdPhoto", backupPhoto);
                }
                // Unlike the other fields, photo is only checked for null and "null", so an empty
                // string is still passed on.
                if (photo != null && !photo.equals("null")) {
                    args.putString("visitorPhoto", photo);
                }
                if (extraFieldJson != null && !extraFieldJson.equals("null") && !extraFieldJson.equals("")) {
                    args.putString("visitorExtraField", extraFieldJson);
                }

                fragment.m(args);

                FragmentTransaction fragmentTransaction = fragmentManager.a();
                fragmentTransaction.a(R.id.frame_container, fragment);
                fragmentTransaction.c(VisitorProfileFragment.this);
                // The transaction goes on the back stack under logTag, so pressing back from the
                // registration screen returns here.
                fragmentTransaction.addToBackStack(logTag);
                fragmentTransaction.a();
            }
        });

        checkInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showCheckInDialog();
            }
        });

        checkOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckOutDialog();
            }
        });

        blacklistInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int userRoleId;
                switch (userRole) {
                    case "OWNER":
                        userRoleId = 0;
                        break;
                    case "COMMITTEE":
                        userRoleId = 1;
                        break;
                    case "STAFF":
                        userRoleId = 2;
                        break;
                    case "SECGUARD":
                        userRoleId = 3;
                        break;
                    case "SECGUARDHS":
                        userRoleId = 4;
                        break;
                    case "SECADMIN":
                        userRoleId = 5;
                        break;
                    default:
                        userRoleId = -1;
                        break;
                }
                if (userRoleId == 0 || userRoleId == 1 || userRoleId == 2) {
                    // For resident roles, a pass type of "PB" skips the reason prompt:
                    // blacklistNote is set to the admin-approve key and the warning dialog is
                    // shown instead. passType must be non-null here.
                    if (passType.equals("PB")) {
                        blacklistNote = adminApproveBlacklistKey;
                        showBlacklistWarningDialog();
                    } else {
                        showBlacklistDialog();
                    }

                } else if (userRoleId == 3 || userRoleId == 4 || userRoleId == 5) {
                    // Security roles always enter a reason, whatever the pass type.
                    showBlacklistDialog();
                }
            }
        });

        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWhitelistWarningDialog();
            }
        });

        adminBlacklistApproveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBlacklistWarningDialog();
            }
        });

        adminBlacklistRejectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeclinePendingDialog();
            }
        });
    }

    public void showBlacklistDialog() {

        // SECADMIN gets code "B" and the two guard roles get "PB". Any other role keeps whatever
        // blacklistCode already held, which may be null.
        if (userRole.equalsIgnoreCase("SECADMIN")) {
            blacklistCode = "B";
        } else if (userRole.equalsIgnoreCase("SECGUARD") || userRole.equalsIgnoreCase("SECGUARDHS")) {
            blacklistCode = "PB";
        }
        LayoutInflater inflater = LayoutInflater.from(d());
        View checkInDialog = inflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(d());
        alert.setView(checkInDialog);
        alert.setCancelable(false);

        LinearLayout relativeLayout = (LinearLayout) checkInDialog.findViewById(R.id.ll_visitor_pass);
        Button checkInCancel = (Button) checkInDialog.findViewById(R.id.btn_check_in_cancel);
        Button checkInOk = (Button) checkInDialog.findViewById(R.id.btn_check_in1);
        final EditText blacklistReason = (EditText) checkInDialog.findViewById(R.id.edt_txt_dialog);
        // The reason is capped at 100 characters as it is typed.
        blacklistReason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        final TextView passText = (TextView) checkInDialog.findViewById(R.id.tv_title_dialog);
        final ImageView imgExit = (ImageView) checkInDialog.findViewById(R.id.img_exit2);

        // The rounded dialog drawables are applied only on Lollipop and later; older devices keep
        // the layout's default backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            relativeLayout.setBackgroundResource(R.drawable.common_dialog);
            checkInOk.setBackgroundResource(R.drawable.common_dialog_button_left);
            checkInCancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        // If a string lookup fails, the error is logged and the layout's own texts stay, so the
        // dialog still opens.
        try {
            checkInOk.setText(getResources().getString(R.string.txt_action_yes));
            checkInCancel.setText(getResources().getString(R.string.txt_action_cancel));
            passText.setText(getResources().getString(R.string.txt_reason_blacklist));
        } catch (Exception e) {
            Log.e(logTag, e.getMessage() + "");
        }

        // The shared dialog field always points to the most recently shown dialog; the listeners
        // below dismiss through it.
        dialog = alert.create();
        // A transparent window background lets the layout's own rounded background show without
        // the default dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // This call comes after show(), so touching outside dismisses the dialog even though the
        // builder was set not cancelable.
        dialog.setCanceledOnTouchOutside(true);

        imgExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        checkInOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isOk = false;
                Boolean isValid = Boolean.FALSE;

                // The local EditText shadows the blacklistReason field, so the qualified name is
                // needed to store the typed text in the field rather than in the view.
                VisitorProfileFragment.this.blacklistReason = String.valueOf(blacklistReason.getText());
                // An empty reason shows an inline error and keeps the dialog open.
                if (TextUtils.isEmpty(VisitorProfileFragment.this.blacklistReason)) {
                    blacklistReason.setError(getString(R.string.error_field_required));
                } else if (CommonUtilities.isNetworkAvailable(d())) {
                    if (CommonUtilities.isHostReachable()) {
                        submitBlacklist();
                        isOk = true;
                    } else {
                        CommonUtilities.handleLostConnection();
                        CommonUtilities.showMessageDialog(d(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.showMessageDialog(d(), getResources().getString(R.string.no_internet_connection), false);
                }

                // The dialog closes only once submitBlacklist has been called.
                if (isOk) {
                    dialog.dismiss();
                }
            }
        });

        checkInCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void showCheckInDialog() {


        // The same role-to-code mapping as the blacklist dialog is applied before check-in, so
        // blacklistCode reflects the current role when submitCheckIn runs.
        if (userRole.equalsIgnoreCase("SECADMIN")) {
            blacklistCode = "B";
        } else if (userRole.equalsIgnoreCase("SECGUARD") || userRole.equalsIgnoreCase("SECGUARDHS")) {
            blacklistCode = "PB";
        }

        LayoutInflater inflater = LayoutInflater.from(d());
        View checkInDialog = inflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(d());
        alert.setView(checkInDialog);
        alert.setCancelable(false);

        LinearLayout relativeLayout = (LinearLayout) checkInDialog.findViewById(R.id.ll_visitor_pass);
        Button checkInCancel = (Button) checkInDialog.findViewById(R.id.btn_check_in_cancel);
        Button checkInOk = (Button) checkInDialog.findViewById(R.id.btn_check_in1);
        final EditText checkInTimeEt = (EditText) checkInDialog.findViewById(R.id.edt_txt_dialog);
        final TextView passText = (TextView) checkInDialog.findViewById(R.id.tv_title_dialog);
        final ImageView imgExit = (ImageView) checkInDialog.findViewById(R.id.img_exit2);

        // The reference number is forced to upper case and limited to 5 characters. For example,
        // typing "ab12xy" is stored as "AB12X".
        checkInTimeEt.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(5)});

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            relativeLayout.setBackgroundResource(R.drawable.common_dialog);
            checkInOk.setBackgroundResource(R.drawable.common_dialog_button_left);
            checkInCancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            checkInOk.setText(getResources().getString(R.string.txt_action_check_in));
            checkInCancel.setText(getResources().getString(R.string.txt_action_cancel));
            passText.setText(getResources().getString(R.string.txt_enter_reference_no));
        } catch (Exception e) {
            Log.e(logTag, e.getMessage() + "");
        }

        dialog = alert.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);

        imgExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        checkInOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isOk = false;
                Boolean isValid = Boolean.FALSE;

                // The typed reference is kept in the checkInTime field rather than a local. An
                // empty value shows an inline error and leaves the dialog open.
                checkInTime = String.valueOf(checkInTimeEt.getText());
                if (TextUtils.isEmpty(checkInTime)) {
                    checkInTimeEt.setError(getString(R.string.error_field_required));
                } else if (CommonUtilities.isNetworkAvailable(d())) {
                    // Check-in is submitted only when both the network and the host are reachable.
                    // Otherwise a message is shown and the dialog stays open for another attempt.
                    if (CommonUtilities.isHostReachable()) {

                        //set on focus change listener
                        checkInTimeEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (!hasFocus) {
                                    hideKeyboard(view);
                                } else {
                                    showKeyboard(view);
                                }
                            }
                        });

                        submitCheckIn();
                        isOk = true;
                    } else {
                        CommonUtilities.handleLostConnection();
                        CommonUtilities.showMessageDialog(d(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.showMessageDialog(d(), getResources().getString(R.string.no_internet_connection), false);
                }

                // Dismissal happens only after submitCheckIn has been called, so failed validation
                // or connectivity leaves the entered text in place.
                if (isOk) {
                    dialog.dismiss();
                }
            }
        });

        checkInCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
