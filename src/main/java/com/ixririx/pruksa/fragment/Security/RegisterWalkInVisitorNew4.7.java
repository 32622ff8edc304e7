package com.ixririx.pruksa.fragment.Security;
import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.G;
import android.support.v4.app.c_2;
import android.support.v4.app.m;
import android.support.v4.app.s;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import b.h.a.a.v;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.VisitorCheckedInNewFragment;
import com.ixririx.pruksa.fragment.VisitorProfileFragment;
import com.ixririx.pruksa.utils.CommonUtilities;
import java.util.HashMap;

public class RegisterWalkInVisitorNew4 extends m {

    private Object cardResult;
    private LinearLayout icSectionLayout,addPhotoLayout,dynamicFieldsLayout,genderFieldLayout,faceLayout,addressLayout,passSpinnerLayout;
    private ScrollView formScrollView;
    private AlertDialog dialog;
    String currentVisitorId;
    private CountryCodePicker countryCodePicker;
    private String accessCode;
    private TextInputLayout idNoLayout,carPlateLayout,emailLayout;
    private Button readIdButton,submitButton,saveButton;
    private Spinner genderSpinner, passSpinner,idTypeSpinner;
    private TextView fragmentNameText,idNoLabel,idLabel;
    private ImageButton idScanButton,backButton;
    private ImageView idLicenseImage,cameraImage;
    private EditText nameEditText,idNumberInput,addressEdit,emailInput,mobileEditText;
    private int id;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private String deviceTypeCode;
    private String apiCheckInVisitor2 = "checkInVisitor2";
    private String apiCheckVisitorBlacklist = "checkVisitorBlacklist";
    private String apiGetVisitorPreviousVisit2 = "getVisitorPreviousVisit2";

    v requestParams = new v();

    private String callerTag = "";

    /**
     * When both this flag and serviceBound are true, the result dialog's positive button refuses
     * to proceed.
     */
    private boolean receiverRegistered = false;
    private boolean serviceBound = false;

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        super.a(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                boolean temp = grantResults.length > 0;

                // Every entry must be granted. A single denial among several results fails the
                // whole request.
                for (int i=0; i< grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        temp = false;
                    }
                }

                if (temp) {
                    // Mode 1 follows a full grant under code 100. Code 102 uses mode 2.
                    pickOrCaptureImage(1);
                } else {

                    // The camera dialog is shown when the CAMERA check is true. The storage dialog
                    // is reached only when that check is false and the WRITE_EXTERNAL_STORAGE
                    // check is true. If both are false, only a toast is shown.
                    if (c_2.a(d(), Manifest.permission.CAMERA)) {


                        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(d());
                        TextView title = new TextView(d());
                        title.setText(u().getString(R.string.txt_allow_ineighbour_camera));
                        title.setTextColor(u().getColor(R.color.common_text_color));
                        title.setTypeface(null,  Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        permissionDialog.setCustomTitle(title);

                        permissionDialog.setMessage("This lets you use your camera inside of i-Neighbour");

                        permissionDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();

                                // Retried under code 100, so the result is handled by this same
                                // case and a full grant picks with mode 1.
                                a(new String[]{Manifest.permission.CAMERA}, 100);

                            }
                        });

                        permissionDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                // User canceled the dialog

                                Toast.makeText(d(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        permissionDialog.show();


                    } else if (c_2.a(d(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(d());
                        TextView title = new TextView(d());
                        title.setText(u().getString(R.string.txt_allow_ineighbour_storage));
                        title.setTextColor(u().getColor(R.color.common_text_color));
                        title.setTypeface(null,  Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        permissionDialog.setCustomTitle(title);

                        permissionDialog.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");

                        permissionDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();

                                // Uses code 102, not 100, so the result lands in the storage case
                                // below, which picks with mode 2.
                                a(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                            }
                        });

                        permissionDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                // User canceled the dialog

                                Toast.makeText(d(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        permissionDialog.show();

                    }else { Toast.makeText(d(), "Unable to get Permission", Toast.LENGTH_SHORT).show();}
                }
                break;
            }

            case 102: {

                // Unlike code 100, only the first result is checked here. An empty array counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    pickOrCaptureImage(2);
                } else {

                    if (c_2.a(d(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(d());
                        TextView title = new TextView(d());
                        title.setText(u().getString(R.string.txt_allow_ineighbour_storage));
                        title.setTextColor(u().getColor(R.color.common_text_color));
                        title.setTypeface(null,  Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        permissionDialog.setCustomTitle(title);

                        permissionDialog.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");

                        permissionDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();

                                a(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                            }
                        });

                        permissionDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                // User canceled the dialog

                                Toast.makeText(d(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        permissionDialog.show();

                    }else { Toast.makeText(d(), "Unable to get Permission", Toast.LENGTH_LONG).show(); }
                }
                break;
            }
        }
    }

    /**
     * Only the action "ReadID" is handled, and the data argument is never read. action must not be
     * null, because it is dereferenced outside the try. Inside the try, any exception during
     * reader setup is only logged.
     */
    public void handleReaderAction(String action, String data)
    {
        if(action.equals("ReadID")) {

            try {
                /** check whether is there an usb device are currently plugged in **/
                UsbManager manager = (UsbManager)d().getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

                // Preferences are reread on every call, so a reader choice saved elsewhere applies
                // to the next read.
                prefs = d().getSharedPreferences("SettingPrefs", Context.MODE_PRIVATE);
                prefsEditor = prefs.edit();

                String reader = null;

                // Without saveReader set, the user is asked to select a reader and no connection
                // is attempted.
                if (prefs.getBoolean("saveReader", false) == true)
                {

                    // The stored readerType is shifted down by one, so a stored 1 selects the USB
                    // branch (0), 2 the secondary reader (1) and 3 Bluetooth (2). The default 0
                    // becomes -1, matches no branch and shows no message.
                    int readerType = (prefs.getInt("readerType",0)-1);

                    Log.d("RegisterWalkInVisitorNew4", "getSavedReader :" + readerType);

                    if (readerType == 0) {

                        if (!deviceList.isEmpty()) {
                                connectUsbReader();
                        } else {
                            connectUsbReader();
                            reader = u().getString(R.string.txt_insert_reader);
                            CommonUtilities.a(d(),reader,false);
                        }

                    } else if (readerType == 1) {


                        // The secondary reader is connected only when at least one USB device is
                        // listed. Otherwise only the insert-reader message is shown.
                        if (!deviceList.isEmpty()) {
                            connectSecondaryReader();
                        } else {
                            reader = u().getString(R.string.txt_insert_reader);
                            CommonUtilities.a(d(),reader,false);
                        }

                    } else if (readerType == 2) {

                        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

                        if (bluetooth == null) {
                            // Device does not support Bluetooth
                            reader = u().getString(R.string.txt_no_support_bluetooth);
                            CommonUtilities.a(d(),reader,false);
                        } else {
                            // A disabled adapter only shows a message. RunBluetooth starts only
                            // when the adapter exists and is enabled.
                            if (!bluetooth.isEnabled()) {
                                reader = u().getString(R.string.txt_connect_reader);
                                CommonUtilities.a(d(),reader,false);
                            } else {
                                new RunBluetooth().execute();
                            }
                        }

                    }

                } else {

                    reader =  u().getString(R.string.txt_select_reader);
                    CommonUtilities.a(d(),reader,false);
                }

            }catch (Exception e) {
                Log.e("RegisterWalkInVisitorNew4", "Error on Reader :" + e.getMessage());
            }

        }
        
    }

    public void loadPreviousVisit(final String idNo) {

        int resStringId = R.string.no_internet_connection;//default set to no internet connection

        if (CommonUtilities.b((Context) d())) {

            //if URL is reachable
            if (CommonUtilities.g()) {


                // On this path the method returns early, so the error message below appears only
                // when there is no connection or the host is unreachable.
                new GetVisitorPreviousVisitTask2(apiGetVisitorPreviousVisit2, currentVisitorId, idNo).execute();

                // CommonUtilities.L is cleared only on the path that starts the task.
                CommonUtilities.L = false;

                return;

            } else { //if URL is not reachable

                CommonUtilities.c();
                resStringId = R.string.lost_connection_to_host;

            }

        } else {//if no internet connection

            CommonUtilities.c();
            resStringId = R.string.no_internet_connection;
        }

        String errMsg = u().getString(resStringId);
        CommonUtilities.a(d(),errMsg,false);


    }

    /**
     * Must run before any other method touches these fields, which stay null until then. Some
     * fields don't match their view IDs: emailInput is edt_visitor_pass, addressEdit is
     * edt_car_plate, faceLayout is ll_mobile_field, addressLayout is ll_id_type_field and
     * idNoLabel is tv_previous_visit_date.
     */
    public void bindViews(View view)
    {

        idNoLayout = (TextInputLayout)view.findViewById(R.id.input_layout_id_no);
        carPlateLayout = (TextInputLayout)view.findViewById(R.id.input_layout_car_plate);
        emailLayout = (TextInputLayout)view.findViewById(R.id.input_layout_visitor_pass);
        idScanButton = (ImageButton) view.findViewById(R.id.img_set_ld_license);
        idLicenseImage = (ImageView) view.findViewById(R.id.img_id_license);
        readIdButton = (Button) view.findViewById(R.id.btn_read_id);
        submitButton = (Button)view.findViewById(R.id.btn_check_in);
        saveButton = (Button)view.findViewById(R.id.btn_save);
        fragmentNameText = (TextView)view.findViewById(R.id.tv_walkin_fragment_name);
        idLabel = (TextView)view.findViewById(R.id.tv_id_no);
        backButton = (ImageButton)view.findViewById(R.id.img_navigate_back);
        nameEditText = (EditText)view.findViewById(R.id.edt_name);
        genderSpinner = (Spinner)view.findViewById(R.id.spin_gender);
        passSpinner = (Spinner)view.findViewById(R.id.spin_pass);
        mobileEditText = (EditText) view.findViewById(R.id.edt_mobile_no);
        idNumberInput = (EditText)view.findViewById(R.id.edt_id_no);
        idTypeSpinner = (Spinner)view.findViewById(R.id.spin_id_type);
        emailInput = (EditText)view.findViewById(R.id.edt_visitor_pass);
        addressEdit = (EditText)view.findViewById(R.id.edt_car_plate);
        icSectionLayout = (LinearLayout) view.findViewById(R.id.ll_reg4);
        formScrollView = (ScrollView) view.findViewById(R.id.sv_reg4);
        cameraImage = (ImageView) view.findViewById(R.id.img_camera);
        addPhotoLayout = (LinearLayout) view.findViewById(R.id.ll_add_photo);
        dynamicFieldsLayout = (LinearLayout) view.findViewById(R.id.ll_dynamic_edt);
        genderFieldLayout = (LinearLayout) view.findViewById(R.id.ll_gender_field);
        faceLayout = (LinearLayout) view.findViewById(R.id.ll_mobile_field);
        addressLayout = (LinearLayout) view.findViewById(R.id.ll_id_type_field);
        passSpinnerLayout = (LinearLayout) view.findViewById(R.id.ll_visitor_pass_dropdown);
        idNoLabel = (TextView)view.findViewById(R.id.tv_previous_visit_date);

        // setFilters replaces any filters declared in the layout, so length limits from the layout
        // do not apply to these inputs.
        nameEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        idNumberInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // Upper-cased and capped at 5 characters.
        emailInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(5)});

        fragmentNameText.setText(u().getString(R.string.txt_walk_in_registration));

        countryCodePicker = (CountryCodePicker)view.findViewById(R.id.ccp);
    }

    /**
     * resultCode "I" shows the success text with info substituted, and "R" shows the decline text
     * with the error icon. Any other code shows an empty message and leaves the inflated icon in
     * place. The caller tag "vstPrfFrg" switches both the success text and where Close navigates.
     */
    public void showResultDialog(String resultCode,final String info)
    {

        AlertDialog.Builder builder;
        String labelText;
        final String devType;

        LayoutInflater inflater = LayoutInflater.from(d());
        View v = inflater.inflate(R.layout.dialog_common_two_button, null);

        builder = new AlertDialog.Builder(d());

        builder.setView(v);

        builder.setCancelable( false );

        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);

        ImageView img = (ImageView) v.findViewById(R.id.img_icon);
        Button btnNegative = (Button) v.findViewById(R.id.btn_negative);
        Button btnPos = (Button) v.findViewById(R.id.btn_positive);
        TextView tv = (TextView) v.findViewById(R.id.tv_msg);

        int xmlVersion = Build.VERSION.SDK_INT;

        // The custom dialog and button backgrounds are applied only from API 21 up. Older versions
        // keep the backgrounds from the layout.
        if (xmlVersion >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPos.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        // An exception here, such as a null deviceTypeCode, is only logged. The dialog is still
        // built and shown, possibly with the button and message text left unset.
        try {

            devType = deviceTypeCode;

            // Only the exact code "DOOR" gets the unlock-gate label. Every other device type gets
            // the lock-reader label.
            if (devType.equals("DOOR")) {
                btnPos.setText(d().getResources().getString(R.string.txt_action_unlock_gate));
            } else
            {
                btnPos.setText(d().getResources().getString(R.string.txt_action_unlock_lockReader));
            }

            btnNegative.setText(u().getString(R.string.txt_close));

            if (resultCode.equals("I")) {


                if (callerTag.equals("vstPrfFrg")) {
                    labelText = u().getString(R.string.txt_visitor_edited);
                } else {
                    labelText = u().getString(R.string.txt_visitor_checked_in);
                }

                // Every [visitor_name] placeholder is replaced. For example, "[visitor_name] is
                // checked in" with info "X" becomes "X is checked in".
                labelText = labelText.replace("[visitor_name]",info);

                img.setImageResource(R.drawable.dialog_icon_thick);

            } else if (resultCode.equals("R")) {

                labelText = u().getString(R.string.txt_decline_add_walkin);

                img.setImageResource(R.drawable.icn_error);

            } else {

                labelText = "";

            }

            tv.setText(labelText);

        } catch (Exception e) {
            Log.e("RegisterWalkInVisitorNew4", "" + e.getMessage());
        }

        dialog = builder.create();

        // A transparent window background means only the inflated layout's own background is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        dialog.show();

        dialog.setCanceledOnTouchOutside(false);

        btnPos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // While both flags are true the dialog stays open and only a wait message is
                // shown. processPendingDevices runs only once at least one flag is false.
                if (receiverRegistered == true && serviceBound == true) {
                    Toast.makeText(d(), "Gate is still open, please wait for a few seconds before trying again", Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();

                    processPendingDevices();
                }
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

                dismissDialogAndReset();

                // Close defaults to VisitorCheckedInNewFragment. A "vstPrfFrg" caller is instead
                // sent to VisitorProfileFragment, with accessCode passed as "ID" and
                // "CheckInVisitor" as the caller.
                m vstChkFrag = new VisitorCheckedInNewFragment();

                if (callerTag.equals("vstPrfFrg")) {
                    vstChkFrag = new VisitorProfileFragment();
                    Bundle b = new Bundle();
                    b.putString("caller","CheckInVisitor");
                    b.putString("ID",accessCode);
                    vstChkFrag.m(b);

                }

                // Callers other than the two QR-scan tags also go through popBackStackEntry(0) and
                // the extra a(...) call with this class's simple name. QR-scan callers skip both.
                if (!callerTag.equals("ScanQRcodeFragment") && !callerTag.equals("ScanQRcodeFragment2")) {
                    s fragmentManager = d().d();
                    popBackStackEntry(0);

                    G fragmentTransaction = fragmentManager.a();
                    fragmentTransaction.b(R.id.frame_container, vstChkFrag);
                    fragmentTransaction.c(RegisterWalkInVisitorNew4.this);
                    fragmentTransaction.a(RegisterWalkInVisitorNew4.class.getSimpleName());
                    fragmentTransaction.a();
                } else {
                    s fragmentManager = d().d();

                    G fragmentTransaction = fragmentManager.a();
                    fragmentTransaction.b(R.id.frame_container, vstChkFrag);
                    fragmentTransaction.c(RegisterWalkInVisitorNew4.this);
                    fragmentTransaction.a();
                }

            }
        });


    }



}
