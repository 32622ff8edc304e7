package com.ixririx.pruksa.fragment.Security;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.m;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import b.h.a.a.v;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.cardreader.ft_reader;
import com.ixririx.pruksa.doorAccessBt.BluetoothManagerBLE;
import com.ixririx.pruksa.doorAccessBt.ZKBluetoothDevice;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.WebService;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterWalkInVisitorNew4 extends m {

    private String apiGetVisitorPreviousVisit2 = "getVisitorPreviousVisit2";

    //for spinner
    private TextView idLabel;
    private Spinner idTypeSpinner, genderSpinner;

    //for input field
    private EditText idNumberInput;

    /**
     * Only errorCode starts as an empty string; errorMessage starts null. onPostExecute of the
     * save task calls equalsIgnoreCase on errorCode.
     */
    String errorMessage, errorCode = "";

    private String[] genderOptions = null;
    private String[] idTypeOptions = null;

    private String ocrIdNoText = "";
    private String ocrGenderText = "";
    private String ocrNationalityText = "";
    private String ocrExpiryText = "";

    private String cardNoText;
    private boolean isIdCardFlow;
    private boolean isFromVisitorList;
    private String autoFillFlag;

    private String visitorSource = "myVisitor";

    //Bluetooth Pairing
    public static ZKBluetoothDevice selectedDevice;
    private BluetoothManagerBLE bluetoothManager2;
    BluetoothAdapter bluetoothAdapter2 = null;

    private String cardTypeText;

    /**
     * Boxed and null until a task sets it from a web response.
     */
    Boolean hasCardReader;

    String displayName;
    private String dateInputText;
    HashMap<String, Object> deviceInfoMap;
    HashMap<String, Object> response;
    JSONArray dataArray;
    ArrayList<HashMap<String, Object>> bookingList = new ArrayList<>();

    BluetoothSocket bluetoothSocket;

    private String companyValue;

    v requestParams = new v();
    private String cardDataText;

    private ft_reader ftReader;

    String departmentName;
    private String genderText = "";
    /**
     * Passed to showRegisterSuccess after a successful save in the plain flow.
     */
    private String mode = "I";

    private String timestamp;

    private SharedPreferences.Editor prefsEditor;

    private String contactRequired;
    private String genderEnabled;
    private String identityTypeEnabled;

    String status;


    public void setupGenderSpinner() {
        genderOptions = new String[3];
        genderOptions[0] = u().getString(R.string.txt_please_select);
        genderOptions[1] = u().getString(R.string.txt_male);
        genderOptions[2] = u().getString(R.string.txt_female);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, so genderText keeps its previous value, which
                // starts as "".
                switch (position) {
                    case 1:
                        genderText = "M";
                        break;
                    case 2:
                        genderText = "F";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //To customize the item in the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(d(), R.layout.spinner_with_front_change, genderOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;

                // null check layout each time to avoid reuse spinner item layout
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    // Set the item height zero
                    tv.setHeight(0);
                    // Hide the item
                    tv.setVisibility(View.GONE);
                } else {
                    // convertView is passed as null so a recycled zero-height placeholder view is
                    // never reused for a real item.
                    v = super.getDropDownView(position, null, parent);
                }

                // hide scrollbar of spinner item
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(adapter);
    }

    public void setupIdTypeSpinner() {
        idTypeOptions = new String[4];
        idTypeOptions[0] = u().getString(R.string.txt_select_type);
        idTypeOptions[1] = u().getString(R.string.txt_driving_license);
        idTypeOptions[2] = u().getString(R.string.txt_id_no);
        idTypeOptions[3] = u().getString(R.string.txt_passport);

        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The number field is shown for every position, including the placeholder.
                idNumberInput.setVisibility(View.VISIBLE);
                switch (position) {
                    case 1:
                        idNumberInput.setHint(u().getString(R.string.txt_driving_license_capital).toUpperCase());
                        idLabel.setText(u().getString(R.string.txt_driving_license_capital).toUpperCase());

                        cardTypeText = "LICENSE";

                        break;
                    case 2:
                        idNumberInput.setHint(u().getString(R.string.txt_id_capital).toUpperCase());
                        idLabel.setText(u().getString(R.string.txt_id_capital).toUpperCase());

                        cardTypeText = "ID";

                        idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);

                        // Prefills the number only for the ID type, and only when autoFillFlag is
                        // "Y" in any case.
                        if(autoFillFlag != null && autoFillFlag.equalsIgnoreCase("Y")) {
                            idNumberInput.setText(cardNoText);
                        }
                        return;
                    case 3:
                        idNumberInput.setHint(u().getString(R.string.txt_passport_capital).toUpperCase());
                        cardTypeText = "PASSPORT";

                        break;
                    // The placeholder leaves cardTypeText and the input type as they were.
                    default:
                        return;
                }

                idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //To customize the item in the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(d(), R.layout.spinner_with_front_change, idTypeOptions) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;

                // null check layout each time to avoid reuse spinner item layout
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    v = tv;
                    // Set the item height zero
                    tv.setHeight(0);
                    // Hide the item
                    tv.setVisibility(View.GONE);
                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                // hide scrollbar of spinner item
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        idTypeSpinner.setAdapter(adapter);
        // Defaults the selection to the ID entry at index 2. This fires the listener, which
        // applies the ID hint and any autofill.
        int spinnerPosition = adapter.getPosition(idTypeOptions[2]);
        idTypeSpinner.setSelection(spinnerPosition);
    }

    /**
     * Holds the fragment weakly so pending messages do not keep it alive. Messages that arrive
     * after it is collected are ignored.
     */
    private static class ControlFrgHandler extends Handler {
        private WeakReference<RegisterWalkInVisitorNew4> activityRef;

        ControlFrgHandler(RegisterWalkInVisitorNew4 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            RegisterWalkInVisitorNew4 controlFrg = activityRef.get();
            if (controlFrg != null) {
                switch (msg.what) {
                    case -6688:
                        controlFrg.onOpenDoorFailed();
                        break;
                    case 8787:
                        // Disconnects only when a device is selected and the manager reports a
                        // live connection.
                        if (RegisterWalkInVisitorNew4.selectedDevice != null
                                && controlFrg.bluetoothManager2.isConnected()) {
                            controlFrg.bluetoothManager2.disconnect(true);
                        }
                        break;
                }
            }


        }
    }

    private class GetVisitorPreviousVisitTask2 extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String sAction;
        private final String sToken;
        private final String sKeyword;

        GetVisitorPreviousVisitTask2(String action, String token, String keyword) {
            this.sAction = action;
            this.sToken = token;
            this.sKeyword = keyword;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.a("sAction", sAction);
            requestParams.a("sToken", sToken);
            requestParams.a("sKeyword", sKeyword);

            response = webService.sendRequest(requestParams);

            // Holds the "success" flag of the last web call, not a card reader state.
            // Boolean.parseBoolean yields true only for "true" in any case; anything else gives
            // false.
            hasCardReader = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (hasCardReader) {
                try {
                    // Only the last entry of the data array survives: each pass overwrites
                    // ocrIdNoText, ocrGenderText, ocrNationalityText, ocrExpiryText and
                    // dateInputText.
                    dataArray = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject resultObject = dataArray.getJSONObject(i);
                        ocrIdNoText = resultObject.getString("RESULT");
                        ocrGenderText = resultObject.getString("VISIT");

                        // VISIT holds a JSON string, not an object, so it is parsed again here.
                        // Visitor_Info is parsed the same way to read "name".
                        JSONObject jsonVisit = new JSONObject(ocrGenderText);

                        // Every pass reads the same keys from jsonVisit, so the fields end with
                        // the same values as after one pass.
                        for (int j = 0; j < jsonVisit.length(); j++) {
                            ocrNationalityText = jsonVisit.getString("Visitor_Info");
                            ocrExpiryText = jsonVisit.getString("Visitation_Info");

                            JSONObject jsonVisitorInfo = new JSONObject(ocrNationalityText);
                            dateInputText = jsonVisitorInfo.getString("name");

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(C()) {

                try {
                    if (hasCardReader) {

                        // Only ALLOW_CHECKIN goes on to the last-visit broadcast and
                        // onPreviousVisitChecked. CHECKED_IN, BLACKLISTED and any other RESULT
                        // value return early.
                        if (!ocrIdNoText.equalsIgnoreCase("ALLOW_CHECKIN")) {

                            if (ocrIdNoText.equalsIgnoreCase("CHECKED_IN")) {
                                //Show pop up dialog 'checked in'
                                CommonUtilities.dismissProgress();

                                // The lists are cleared only when both are non-null. If either is
                                // null, neither is cleared.
                                if(deviceInfoMap != null && bookingList != null) {
                                    deviceInfoMap.clear();
                                    bookingList.clear();
                                }

                                showCheckedInDialog();

                            } else if (ocrIdNoText.equalsIgnoreCase("BLACKLISTED")) {
                                //Show pop up dialog 'blacklisted'
                                CommonUtilities.dismissProgress();

                                if(deviceInfoMap != null && bookingList != null) {
                                    deviceInfoMap.clear();
                                    bookingList.clear();
                                }

                                showBlacklistedDialog();

                            }
                            // Returning here skips onPreviousVisitChecked, so registration does
                            // not go on for these results.
                            return;
                        } else {
                            //update Last Visit Detail

                            Intent intent = new Intent("com.ixririx.pruksa.walkin_show_last_visit");
                            intent.putExtra("visitor_info", ocrNationalityText);
                            intent.putExtra("visitation_info", ocrExpiryText);
                            intent.putExtra("has_previous_data", "Y");
                            d().sendBroadcast(intent);

                        }
                    }
                    else {

                        //update Last Visit Detail

                        Intent intent = new Intent("com.ixririx.pruksa.walkin_show_last_visit");
                        // A failed lookup still sends the broadcast, with empty extras and
                        // has_previous_data "N", and then goes on to onPreviousVisitChecked.
                        intent.putExtra("visitor_info", "");
                        intent.putExtra("visitation_info", "");
                        intent.putExtra("has_previous_data", "N");
                        d().sendBroadcast(intent);
                    }

                    onPreviousVisitChecked();

                } catch (Exception e) {
                    CommonUtilities.dismissProgress();

                    Toast.makeText(d(), "Display Error Dialog Box ", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(d(), u().getString(R.string.loading_progress));

        }
    }


    /**
     * On a non-blacklisted result, card and visitor-list flows go to continueCardRegistration and
     * the plain flow goes to continueRegistration.
     */
    private class checkVisitorBlacklistTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action1;
        private final String token1;
        private final String visitorName1;
        private final String identityNo1;

        checkVisitorBlacklistTask(String action, String token, String visitorName, String identityNo) {
            this.action1 = action;
            this.token1 = token;
            this.visitorName1 = visitorName;
            this.identityNo1 = identityNo;

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            requestParams.a("sAction", action1);
            requestParams.a("sToken", token1);
            requestParams.a("sVisitorName", visitorName1);
            requestParams.a("sIdentityNo", identityNo1);

            response = webService.sendRequest(requestParams);

            hasCardReader = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (hasCardReader) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    errorMessage = response.get("error").toString();

                    // Only the first element of data is read. An empty array throws JSONException,
                    // which is caught, and cardDataText keeps its earlier value.
                    JSONObject resultObject = dataArray.getJSONObject(0);

                    cardDataText = resultObject.getString("blacklisted");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("RegisterWalkInVisitorNew4", "Fail to catch json data. ");
                }
            } else {
                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When success is false nothing further runs, so neither registration path is started.
            if (hasCardReader) {


                //check if blacklisted = y

                if (cardDataText.equalsIgnoreCase("Y")) {

                    CommonUtilities.dismissProgress();

                    showBlacklistedDialog();

                } else {
                    // The card and visitor-list flows clear companyValue before continuing. The
                    // plain flow keeps it.
                    if (isIdCardFlow || isFromVisitorList) {
                        companyValue = "";
                        continueCardRegistration();

                    } else {
                        continueRegistration();
                    }
                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    private class saveEditVisitorTask extends AsyncTask<Void, Void, Void> {


        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String visitorName;
        private final String gender;
        private final String mobile;
        private final String identityType;
        private final String identityNo;
        private final String vehicleNo;
        private final int totalVisitor;
        private final String visitPurpose;
        private final String visitorId;
        private final String reference;
        private final String visitorPassId;
        private String visitorPhotoPath = "";
        private String identityPhotoPath = "";
        private String extraField;


        saveEditVisitorTask(String action, String token, String visitorId, String visitorName, String mobile, String gender, String identityType,
                            String identityNo, String vehicleNo, int total, String visitPurpose, String reference, String visitorPassId
                , String visitorPhotoPath, String identityPhotoPath, String arrExtraField) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorName = visitorName;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.gender = gender;
            this.mobile = mobile;
            this.vehicleNo = vehicleNo;
            this.totalVisitor = total;
            this.visitPurpose = visitPurpose;
            this.reference = reference;
            this.visitorPassId = visitorPassId;
            this.extraField = arrExtraField;
            this.visitorPhotoPath = visitorPhotoPath;
            this.identityPhotoPath = identityPhotoPath;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.a("sRequestType", "POST");
            requestParams.a("sAction", action);
            requestParams.a("sToken", token);
            requestParams.a("iVisitorId", visitorId);
            requestParams.a("sVisitorName", visitorName);
            // identityTypeEnabled, genderEnabled and contactRequired must be set before this task
            // runs, since equals is called on each. A field is sent only when its flag is exactly
            // "Y".
            if (identityTypeEnabled.equals("Y")){
                requestParams.a("sIdentityType", identityType);
            }
            requestParams.a("sIdentityNo", identityNo);
            if (genderEnabled.equals("Y")){
                requestParams.a("sGender", gender);
            }
            if(contactRequired.equals("Y")) {
                requestParams.a("sMobile", mobile);
            }
            requestParams.a("sVehicleNo", vehicleNo);
            requestParams.a("iTotalVisitor", totalVisitor);
            requestParams.a("sVisitPurpose", visitPurpose);
            requestParams.a("sReference", reference);
            requestParams.a("iVisitorPassId", visitorPassId);

            // arrExtraField is left out of the request when null or empty.
            if(extraField != null && !extraField.equals(""))
                requestParams.a("arrExtraField", extraField);

            // A photo is attached only when the path is non-empty and not the literal text "null".
            // A FileNotFoundException drops that photo and the request is still sent.
            if (visitorPhotoPath != null && !TextUtils.isEmpty(visitorPhotoPath) && !visitorPhotoPath.equals("null")) {
                try {
                    requestParams.a("visitorPhoto1", new File(visitorPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (identityPhotoPath != null && !TextUtils.isEmpty(identityPhotoPath) && !identityPhotoPath.equals("null")) {
                try {
                    requestParams.a("identityPhoto1", new File(identityPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            response = webService.sendRequest(requestParams);

            hasCardReader = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RegisterWalkInVisitorNew4", "getStatus: " + hasCardReader);

            // errorCode is set only on failure. On success it keeps its earlier value, which
            // onPostExecute checks next.
            if (!hasCardReader) {
                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");
                errorCode = response.get("error").toString();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A successful response still counts as blacklisted if errorCode was left as
            // IDENTITY_BLACKLISTED.
            if (hasCardReader && !errorCode.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {

                //for when save edit visitor is successfully.
                try {
                    // Seconds since the epoch, for example 1700000000123 ms gives "1700000000".
                    Long tsLong = System.currentTimeMillis() / 1000;
                    timestamp = tsLong.toString();
                    visitorSource = "myVisitor";

                    // The card and visitor-list flows leave the progress dialog alone here.
                    // onPreExecute also shows none for those flows.
                    if (isIdCardFlow || isFromVisitorList) {
                        onCardVisitorSaved();
                    } else {

                        CommonUtilities.dismissProgress();

                        onVisitorSaved();

                        showRegisterSuccess(mode, visitorName);
                    }
                } catch (Exception e) {
                    CommonUtilities.dismissProgress();
                    Log.e("RegisterWalkInVisitorNew4", "Fail to save photo. Error:" + e.getMessage());
                }


            } else if (errorCode.equalsIgnoreCase("IDENTITY_BLACKLISTED")) {
                CommonUtilities.dismissProgress();
                showBlacklistedDialog();
                // Reset so the next save does not take the blacklisted branch again.
                errorCode = "";
            } else {

                //show error popup when fail to save visitor
                CommonUtilities.dismissProgress();
                AlertDialog.Builder builder = new AlertDialog.Builder(d());
                builder.setMessage("Register unsuccessful. Please try again later.").setPositiveButton(u().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }

                });
                AlertDialog alert = builder.create();
                alert.show();

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown only for the plain flow, matching the dismissProgress
            // call in that branch of onPostExecute.
            if (!isIdCardFlow && !isFromVisitorList) {
                CommonUtilities.showLoadingDialog(d(), u().getString(R.string.loading_progress));
            }
        }
    }
}
