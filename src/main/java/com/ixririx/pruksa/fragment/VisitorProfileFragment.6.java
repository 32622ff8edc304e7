package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.ixririx.pruksa.BLE_lift.BleEncryptUtils;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SendPushNotification;
import com.ixririx.pruksa.utils.SessionManager;
import java.util.ArrayList;
import java.util.HashMap;

public class VisitorProfileFragment extends Fragment {

    /**
     * Also sent as FRAGMENT_FROM to the fragments opened from the dialogs.
     */
    private String logTag = VisitorProfileFragment.class.getSimpleName();
    private String blacklistAction = "blacklistVisitor";
    private String checkInAction = "checkInVisitor2";
    private String sessionKey = "", userId = "", userRole = "", condoId, mobile, companyId;
    private String fromFragment, checkInOutId, id, passId, actionType, checkOutRemark;
    private SessionManager sessionManager;
    private AlertDialog dialog;
    private SharedPreferences permissionPrefs;
    private BleEncryptUtils bleEncryptUtils;
    private String remarkMode, hardwareType;
    private ArrayList<HashMap<String, Object>> hardwareList = new ArrayList<>();
    BroadcastReceiver timeTickReceiver;
    /**
     * Order matters: index 0 (CALL_PHONE) is the key for the "already asked" flag and the only
     * permission rechecked after returning from app settings, while index 1 (READ_PHONE_STATE) is
     * checked only before dialing.
     */
    String[] permissions = new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    private boolean showDetails = true;
    private boolean gattRegistered, serviceBound;
    private int requestState;
    private AccountSettingManager accountSettings;
    private SendPushNotification pushNotification;
    private int extraRowsAdded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitor_profile, container, false);
        ((AppCompatActivity) getActivity()).i().i();
        bindViews(view);
        initClickListeners();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Log.d(logTag, "backStackCount: " + fragmentManager.getBackStackEntryCount());

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 is the return from app settings. Only CALL_PHONE is rechecked here before
        // calling.
        if (requestCode == 101) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                callPhone(mobile);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result counts as granted only if every entry is granted. An empty grantResults, as
        // when the request is interrupted, leaves it false and falls through to the rationale
        // checks.
        if (requestCode == 100) {
            boolean permissionResult = false;
            int length = grantResults.length;
            for (int i = 0; i < length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionResult = false;
                    break;
                } else {
                    permissionResult = true;
                }
            }

            if (permissionResult) {
                // permission granted
                callPhone(mobile);
            } else if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE) &&
                    !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("Allow Residia make call and get contacts.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // This re-request asks for CALL_PHONE alone but reuses code 100, so its
                        // result comes back through this same handler.
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The view must be attached to a window for its token to identify the keyboard to hide.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void callPhoneNumber(final String phoneno) {
        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));

        // Both permissions must be held before the call intent is started. phoneCallStarted is set
        // only on this path.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            // Shows a chooser titled with txt_action_no_app rather than starting the call intent
            // directly.
            startActivity(Intent.createChooser(dialIntent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.phoneCallStarted = true;
        } else {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) ||
                    android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Residia make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // Rationale is false both before the first request and after "don't ask again".
                // The saved flag tells them apart: unset means ask now, set means the system will
                // no longer show its prompt, so the user is sent to app settings instead.
                if (!permissionPrefs.getBoolean(permissions[0], false)) {
                    requestPermissions(permissions, 100);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow Residia make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // The result comes back to onActivityResult with code 101, which
                            // rechecks the permission and dials if it was granted there.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }
            // Remember that the phone permission has been asked for once
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        // The permission flags live in a private preferences file named "permissionStatus", keyed
        // by permission name.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        pushNotification = new SendPushNotification();
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // This runs before the user details are read, so the session fields below are filled from
        // whatever getUserDetails returns.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        sessionKey = user.get("token");
        userRole = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Bundle bundle = this.getArguments();
        // The fragment must be created with arguments. A null bundle throws NullPointerException
        // on this line.
        fromFragment = bundle.getString("caller");
        checkInOutId = bundle.getString("ID");

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        hardwareList = accountSettings.getInterlinkedHardwares(getActivity());
        accountSettings.getAvailabilityMap();
        // Details are hidden only when access rights are enabled, the map is non-empty and
        // VISITOR_MANAGE_VISITOR is not allowed. A non-empty map must contain that key, or get
        // returns null and the isAllowed call throws.
        if (CommonUtilities.accessRightEnabled) {
            if (!CommonUtilities.accessRightMap.isEmpty()) {
                if (!CommonUtilities.accessRightMap.get("VISITOR_MANAGE_VISITOR").isAllowed())
                    showDetails = false;
            }
        }

        fetchVisitor();

        bleEncryptUtils = new BleEncryptUtils();
    }

    public void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so calling this while the keyboard is up hides
        // it. The view argument is not used.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void showCommonDialog(String text) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = dialogView.findViewById(R.id.layout_root);
        Button btnOk = dialogView.findViewById(R.id.btn_ok);
        TextView tvMessage = dialogView.findViewById(R.id.tv_msg);
        ImageView imgIcon = dialogView.findViewById(R.id.img_icon);

        // The custom dialog and button backgrounds are applied only on API 21 and above. Older
        // versions keep the layout defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure while setting the icon or text is logged, and the dialog is still created and
        // shown.
        try {
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
            tvMessage.setText(text);
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        // The dialog field is overwritten by every dialog shown, so openDoorFailed and the button
        // listeners act on the most recent one.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                int actionId = -1;
                // actionType must be set before OK is tapped, because a switch on a null String
                // throws NullPointerException. Any other value leaves actionId at -1, so the tap
                // only dismisses the dialog.
                switch (actionType) {
                    case "blacklist":
                        actionId = 0;
                        break;
                    case "checkOut":
                        actionId = 1;
                        break;

                    case "checkIn":
                        actionId = 2;
                        break;
                    case "remark":
                        actionId = 3;
                        break;
                }

                switch (actionId) {
                    case 0:
                        VisitorBlacklistedNewFragment blacklistedFragment = new VisitorBlacklistedNewFragment();
                        FragmentManager blacklistManager = getActivity().getSupportFragmentManager();
                        Bundle blacklistBundle = new Bundle();
                        // Each destination gets this class's simple name as FRAGMENT_FROM and tab
                        // index 1.
                        blacklistBundle.putString("FRAGMENT_FROM", logTag);
                        blacklistBundle.putInt("PERVIOUS_TAB", 1);
                        blacklistedFragment.setArguments(blacklistBundle);

                        getActivity().getSupportFragmentManager().e();
                        FragmentTransaction blacklistTransaction = blacklistManager.beginTransaction();
                        blacklistTransaction.replace(R.id.frame_container, blacklistedFragment);
                        blacklistTransaction.c(VisitorProfileFragment.this);
                        blacklistTransaction.a();
                        break;

                    case 1:
                        VisitorCheckedInNewFragment checkedOutFragment = new VisitorCheckedInNewFragment();
                        FragmentManager checkedOutManager = getActivity().getSupportFragmentManager();
                        Bundle checkedOutBundle = new Bundle();
                        checkedOutBundle.putString("FRAGMENT_FROM", logTag);
                        checkedOutBundle.putInt("PERVIOUS_TAB", 1);
                        checkedOutFragment.setArguments(checkedOutBundle);

                        getActivity().getSupportFragmentManager().e();
                        FragmentTransaction checkedOutTransaction = checkedOutManager.beginTransaction();
                        checkedOutTransaction.replace(R.id.frame_container, checkedOutFragment);
                        checkedOutTransaction.c(VisitorProfileFragment.this);
                        checkedOutTransaction.a();
                        break;

                    case 2:
                        VisitorCheckedInNewFragment checkedInFragment = new VisitorCheckedInNewFragment();
                        FragmentManager checkedInManager = getActivity().getSupportFragmentManager();
                        Bundle checkedInBundle = new Bundle();
                        checkedInBundle.putString("FRAGMENT_FROM", logTag);
                        checkedInBundle.putInt("PERVIOUS_TAB", 1);
                        checkedInFragment.setArguments(checkedInBundle);

                        getActivity().getSupportFragmentManager().e();
                        FragmentTransaction checkedInTransaction = checkedInManager.beginTransaction();
                        // Unlike the blacklist and check-out cases, this adds the new fragment to
                        // frame_container rather than replacing what is there.
                        checkedInTransaction.add(R.id.frame_container, checkedInFragment);
                        checkedInTransaction.c(VisitorProfileFragment.this);
                        checkedInTransaction.a();
                        break;

                    case 3:
                        fetchVisitor();
                        dialog.dismiss();
                        break;
                }
            }
        });
    }

    public void openDoorFailed() {
        Log.d(logTag, "open door failed");
        // The dialog is dismissed only if one exists and is still on screen, and the failure
        // dialog is shown either way.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        showConnectFailedDialog();
    }

    public void showCheckOutDialog(String name) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = dialogView.findViewById(R.id.img_icon);
        Button btnNegative = dialogView.findViewById(R.id.btn_negative);
        Button btnPositive = dialogView.findViewById(R.id.btn_positive);
        TextView tvMessage = dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            // hardwareType and remarkMode must be non-null here. A NullPointerException is caught
            // and logged below, which leaves the button and message texts unset.
            if (hardwareType.equals("DOOR"))
                btnPositive.setText(getActivity().getResources().getString(R.string.txt_action_unlock_gate));
            else
                btnPositive.setText(getActivity().getResources().getString(R.string.txt_action_unlock_lockReader));
            btnNegative.setText(getResources().getString(R.string.txt_close));
            if (remarkMode.equals("checkRemark")) {
                // A null or empty check-out remark falls back to the check-in remark text.
                if (checkOutRemark != null && !TextUtils.isEmpty(checkOutRemark))
                    tvMessage.setText(getActivity().getResources().getString(R.string.txt_checkOut_remark));
                else
                    tvMessage.setText(getActivity().getResources().getString(R.string.txt_checkIn_remark));
            } else {
                // Fills the "[visitor_name]" placeholder in the string resource. For example,
                // "[visitor_name] checked out" with name "Ali" becomes "Ali checked out".
                String remarkText = getActivity().getResources().getString(R.string.txt_visitor_checked_out).replace("[visitor_name]", name);
                tvMessage.setText(remarkText);
            }
            imgIcon.setImageResource(R.drawable.dialog_icon_thick);
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Calling this on the created dialog turns cancelling back on despite setCancelable(false)
        // on the builder. Tapping outside then closes it without running either button listener.
        dialog.setCanceledOnTouchOutside(true);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While both flags are set, the tap is refused and the dialog stays open, so the
                // hardware action cannot be started again.
                if (gattRegistered && serviceBound) {
                    Toast.makeText(getActivity(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    processHardwareActions();
                }
            }
        });
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // remarkMode is read outside the try block, so a null value throws here on tap. In
                // remark mode the profile is reloaded instead of navigating away.
                if (!remarkMode.equals("checkRemark")) {
                    VisitorCheckedInNewFragment checkedInFragment = new VisitorCheckedInNewFragment();
                    FragmentManager checkedInManager = getActivity().getSupportFragmentManager();
                    Bundle checkedInBundle = new Bundle();
                    checkedInBundle.putString("FRAGMENT_FROM", logTag);
                    checkedInBundle.putInt("PERVIOUS_TAB", 1);
                    checkedInFragment.setArguments(checkedInBundle);

                    getActivity().getSupportFragmentManager().e();
                    FragmentTransaction checkedInTransaction = checkedInManager.beginTransaction();
                    checkedInTransaction.replace(R.id.frame_container, checkedInFragment);
                    checkedInTransaction.c(VisitorProfileFragment.this);
                    checkedInTransaction.a();
                } else {
                    fetchVisitor();
                }
            }
        });
    }

    @Override
    public void Q() {
        super.Q();
        try {
            // Unregistering is skipped when no receiver was ever created. An
            // IllegalArgumentException is only printed, so teardown continues.
            if (timeTickReceiver != null)
                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(timeTickReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
