package com.ixririx.pruksa.fragment.Security;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.m;
import android.text.InputFilter;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import b.h.a.a.v;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.cardreader.FtBlueReadException;
import com.ixririx.pruksa.cardreader.br_reader;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.WebService;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fills the walk-in form from a card reader, sends the registration and check-in requests, and
 * shuts the Bluetooth reader down.
 */
public class RegisterWalkInVisitorNew4 extends m {
    private EditText nameEditText;
    private EditText idNumberInput;
    private String idNoInputText;
    private String identityTypeEnabled;
    private String contactRequired;
    private String genderEnabled;
    private Spinner idTypeSpinner;
    private Spinner genderSpinner;
    private br_reader cardReader;

    String name;

    private String hostId;
    private String timestamp;

    private String apiCheckInVisitor2 = "checkInVisitor2";
    private String mode = "I";
    private String visitorSource = "myVisitor";

    private ArrayList<HashMap<String, Object>> cachedVisitors = new ArrayList<>();

    /**
     * Reads the card fields and photo on a worker thread and fills the form in onPostExecute. The
     * dialog cannot be cancelled until then.
     */
    public class getFtBrReaderData extends AsyncTask<String,Context, Void> {
        String selectAppCmd="00A404000AA0000000744A504E0010";
        String getType="C832000005080000";
        String getTypeCC="CC0000000801000100";
        String getTypeCC06="CC060000";
        byte[] getCMD;
        /**
         * Every command shares one 1024-byte buffer and one status pair, so each field must be
         * extracted before the next transmit overwrites them.
         */
        byte[] GetData=new byte[1024];
        int[] SW =new int[2];
        Bitmap bmp = null;
        String iType;
        String cardName;
        String idNum;
        String idNumber;
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RegisterWalkInVisitorNew4.this.d());
            progressDialog.setMessage("Getting data");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(String... voids) {
            // The commands go out in this order and only the fourth reply (i == 3) is kept. If
            // that command throws or returns non-zero, iType stays null.
            String [] cmds = { selectAppCmd,getType+"0100",getTypeCC+"1E010100",getTypeCC06+"01"};
            for(int i = 0;i< cmds.length;i++){
                getCMD = CommonUtilities.hexToBytes(cmds[i]);
                try {
                    if (cardReader.transmit(getCMD.length, getCMD, SW, GetData) == 0) {
                        if(i==3) {
                            // SW[0], as left by transmit, is used as the number of GetData bytes
                            // to convert.
                            iType = CommonUtilities.bytesToHex(GetData, SW[0]);
                            iType = CommonUtilities.hexToString(iType);
                            Log.d("Reader", iType);
                        }
                    }
                } catch (Exception ex) {

                }
            }

            // As above, only the last reply (i == 2) is kept. Tabs and newlines are then stripped
            // from the name.
            String [] cmdsName = { getType+"2800",getTypeCC+"E9002800",getTypeCC06+"28"};
            for(int i = 0;i< cmdsName.length;i++){
                getCMD = CommonUtilities.hexToBytes(cmdsName[i]);
                try {
                    if (cardReader.transmit(getCMD.length, getCMD, SW, GetData) == 0) {
                        if(i==2) {
                            cardName = CommonUtilities.bytesToHex(GetData, SW[0]);
                            cardName = CommonUtilities.hexToString(cardName);
                            cardName = cardName.replaceAll("\t", "");
                            cardName = cardName.replaceAll("\n", "");
                            Log.d("Reader", cardName);
                        }
                    }
                } catch (Exception ex) {

                }
            }

            // idNumber and idNum come from separate command sets. onPostExecute prefers idNumber
            // and falls back to idNum when idNumber is empty.
            String [] cmdsIC = { getType+"0D00",getTypeCC+"11010D00",getTypeCC06+"0D"};
            for(int i = 0;i< cmdsIC.length;i++){
                getCMD = CommonUtilities.hexToBytes(cmdsIC[i]);
                try {
                    if (cardReader.transmit(getCMD.length, getCMD, SW, GetData) == 0) {
                        if(i==2) {
                            idNumber = CommonUtilities.bytesToHex(GetData, SW[0]);
                            idNumber = CommonUtilities.hexToString(idNumber);
                        }
                    }
                } catch (Exception ex) {

                }
            }

            String [] cmdsIC1 = { getType+"0800",getTypeCC+"1F010800",getTypeCC06+"08"};
            for(int i = 0;i< cmdsIC1.length;i++){
                getCMD = CommonUtilities.hexToBytes(cmdsIC1[i]);
                try {
                    if (cardReader.transmit(getCMD.length, getCMD, SW, GetData) == 0) {
                        if(i==2) {
                            idNum = CommonUtilities.hexToString(CommonUtilities.bytesToHex(GetData, SW[0]));
                        }
                    }
                } catch (Exception ex) {

                }
            }

            new StringBuilder();
            String ImageData="";
            int  BlockNumber1 =3;
            boolean next = true;
            // Read the photo in blocks of 255 bytes up to offset 5100
            do {
                StringBuilder sb = new StringBuilder();
                sb.append(Integer.toHexString(BlockNumber1));
                String Length;
                // A one-digit hex offset is zero-padded and given a zero high byte: 3 becomes "03
                // 00", then "0300".
                if(sb.length()<2 && sb.length() > 0) {
                    sb.insert(0, '0');
                    Length = sb.append(" 00").toString();
                } else {
                    // A three-digit hex offset is written low byte first: 258 is 0x102, which
                    // gives "02 01" and then "0201".
                    Length = sb.substring(1, 3) + " 0" +
                            sb.substring(0, 1);
                }
                Length=Length.replace(" ","");

                String[] cmds2 = {
                        getType + "FF00",
                        "CC0000000802000100"+Length+"FF00",
                        getTypeCC06 + "FF"
                };

                // Only the third command's reply (i == 2) is kept as photo data. The first two
                // replies land in GetData and are overwritten.
                for (int i = 0; i < cmds2.length; i++) {
                    getCMD = CommonUtilities.hexToBytes(cmds2[i]);
                    try {
                        if (cardReader.transmit(getCMD.length, getCMD, SW, GetData) == 0) {
                            //for get photo
                            if(i==2){
                                String imgValue= CommonUtilities.bytesToHex( GetData, SW[0]);
                                // Each kept reply loses its last four hex digits (two bytes)
                                // before it is appended. A shorter reply throws here and is caught
                                // below, so that block adds nothing.
                                ImageData+=imgValue.substring(0,imgValue.length()-4);
                            }
                        }
                    } catch (Exception ex) {

                    }
                }

                // Offsets run 3, 258, 513 and on to 4848, which is 20 requests. After 4848 the
                // next value, 5103, exceeds 5100, so the loop ends and offset 5100 itself is never
                // requested.
                int nextBlock = BlockNumber1 + 255;
                if (nextBlock > 5100) {
                    BlockNumber1 += 5100 - BlockNumber1;
                    next = false;
                } else {
                    BlockNumber1 = nextBlock;
                }
            } while (next);

            try {
                byte[] getImage = e.a.a.a.a.a_2.f(e.a.a.a.a.c_2.a(ImageData.toCharArray()));
                String str = new String(getImage, "UTF-8");
                getImage = str.getBytes("UTF-8");
                getImage = e.a.a.a.a.a_2.e(getImage);
                // getDimension returns pixels as floats, and the casts truncate them to whole
                // pixels for the scaled bitmap.
                bmp = BitmapFactory.decodeByteArray(getImage, 0, getImage.length);
                //Scale down image
                bmp = Bitmap.createScaledBitmap(bmp, (int) RegisterWalkInVisitorNew4.this.u().getDimension(R.dimen.imgview_img_width),(int) RegisterWalkInVisitorNew4.this.u().getDimension(R.dimen.imgview_img_height), true); //scale image

            } catch (e.a.a.a.e_2 ex) {
                ex.printStackTrace();
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // This needs a non-null, non-empty iType, and only its first character is used. "L"
            // selects gender item 1, "P" selects item 2, and any other value leaves the spinner as
            // it was.
            iType = String.valueOf(iType.charAt(0));

            if (iType.equalsIgnoreCase("L")) {
                genderSpinner.setSelection(1);
            } else if (iType.equalsIgnoreCase("P")) {
                genderSpinner.setSelection(2);
            }
            nameEditText.setText(cardName);

            // The filter is set before setText because TextView also applies input filters to
            // setText, so the card value is cut to 12 characters.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(12);
            idNumberInput.setFilters(FilterArray);

            // idNumber must be non-null here. An empty idNumber falls back to idNum.
            if (idNumber.equals("")) {
                idNumberInput.setText(idNum);
            } else {
                idNumberInput.setText(idNumber);
            }
            idNumberInput.setHint(RegisterWalkInVisitorNew4.this.u().getString(R.string.txt_id_capital).toUpperCase());
            // After every card read the ID type spinner is moved to item 2.
            idTypeSpinner.setSelection(2);
        }

    }

    private class StopBluetooth extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... param) {
            // All steps share one try, so a step that throws skips the rest. bluetoothSocket is
            // set to null only after close succeeds.
            try {
                cardReader.powerOff();
                cardReader.disconnect();
                bluetoothSocket.close();
                bluetoothSocket = null;
                Log.d("CardReader", "Reader Off ");

            } catch (FtBlueReadException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("CardReader", "Error : " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog shown here is dismissed in onPostExecute whether or not the
            // shutdown steps succeeded.
            CommonUtilities.showLoadingDialog(d(), u().getString(R.string.loading_progress));
        }
    }

    private Object cardResult;
    /**
     * Kept across calls. Only the blacklisted branch resets it to "".
     */
    String errorCode = "";
    //the Bluetooth Socket object
    BluetoothSocket bluetoothSocket;
    /**
     * Set from the "success" field of the latest web response and read by the onPostExecute of
     * both tasks.
     */
    Boolean hasCardReader;
    /**
     * Both web tasks share this object. addVisitor4 adds to whatever instance is current, while
     * checkInVisitorTask first replaces it with a fresh one.
     */
    v requestParams = new v();
    HashMap<String, Object> response;

    private class addVisitor4 extends AsyncTask<Void, Void, Void> {

         WebService webService = new WebService();

        private final String action;
        private final String token;
        private final int residentId;
        private final int propertyId;
        private final String visitorName;
        private final String contactNo;
        private final String identityType;
        private final String identityNo;
        private final String withVehicle;
        private final String visitPurpose;
        private final String gender;
        private String extraFields;
        private final String vehicleNo;
        private final int totalVisitor;
        private final String reference;
        private final String visitorPassId;
        private String visitorPhotoPath = "";
        private String identityPhotoPath = "";

        addVisitor4(String action, String token, int residentId, int propertyId, String visitorName, String contactNo,
                   String gender, String identityType, String identityNo, String withVehicle, String vehicleNo, String visitorPassId,
                   String reference, String visitPurpose, int totalVisitor, String visitorPhotoPath, String identityPhotoPath, String extraFields) {
            this.action = action;
            this.token = token;
            this.residentId = residentId;
            this.propertyId = propertyId;
            this.visitorName = visitorName;
            this.contactNo = contactNo;
            this.gender = gender;
            this.identityType = identityType;
            this.identityNo = identityNo;
            this.withVehicle = withVehicle;
            this.vehicleNo = vehicleNo;
            this.visitorPassId = visitorPassId;
            this.reference = reference;
            this.visitPurpose = visitPurpose;
            this.totalVisitor = totalVisitor;
            this.visitorPhotoPath = visitorPhotoPath;
            this.identityPhotoPath = identityPhotoPath;
            this.extraFields = extraFields;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.a("sRequestType", "POST");
            requestParams.a("sAction", action);
            requestParams.a("sToken", token);
            requestParams.a("sPlatform", "ANDROID");
            requestParams.a("iResidentId", residentId);
            requestParams.a("iPropertyId", propertyId);
            requestParams.a("sVisitorName", visitorName);
            // contactRequired, genderEnabled and identityTypeEnabled must be non-null before this
            // runs. Each field is sent only when its flag is exactly "Y", with case mattering.
            if (contactRequired.equals("Y")){
                requestParams.a("sVisitorContactNo", contactNo);
            }

            if (genderEnabled.equals("Y")){
                requestParams.a("sGender", gender);
            }

            if (identityTypeEnabled.equals("Y")){
                requestParams.a("sIdentityType", identityType);
            }

            requestParams.a("sIdentityNo", identityNo);
            requestParams.a("sWithVehicle", withVehicle);

            // The vehicle number depends on idNoInputText, compared ignoring case, and is left out
            // when vehicleNo is null.
            if (idNoInputText.equalsIgnoreCase("Y") && vehicleNo != null) {
                requestParams.a("sVehicleNo", vehicleNo);
            }

            requestParams.a("iVisitorPassId", visitorPassId);
            requestParams.a("sReference", reference);
            requestParams.a("sVisitPurpose", visitPurpose);
            requestParams.a("sTotalVisitor", totalVisitor);

            // A null path leaves the part out. A FileNotFoundException is logged and the request
            // goes on without that photo.
            if(visitorPhotoPath != null){
                try {
                    requestParams.a("visitorPhoto1", new File(visitorPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if(identityPhotoPath != null){
                try {
                    requestParams.a("identityPhoto1", new File(identityPhotoPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            requestParams.a("arrExtraField", extraFields);
            response = webService.sendRequest(requestParams);
            // The response must contain "success". parseBoolean gives true only for "true" in any
            // case, and every other value counts as failure.
            hasCardReader = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RegisterWalkInVisitorNew4", "getStatus: "+hasCardReader);
            if (!hasCardReader) {
                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");
                // errorCode is read from "error" only on failure, so a successful call keeps
                // whatever code an earlier call left.
                errorCode = response.get("error").toString();
            }
            return null;
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgress();
            // Temporary images are deleted before the result is checked, on success and on failure
            // alike.
            deleteTempImages();
            if(hasCardReader && !errorCode.equalsIgnoreCase("IDENTITY_BLACKLISTED")){
                try {
                    // This is seconds, not milliseconds: 123456789 ms gives "123456".
                    Long tsLong = System.currentTimeMillis() / 1000;
                    timestamp = tsLong.toString();
                    visitorSource = "myVisitor";

                    // With no cached visitors the success dialog is shown. Otherwise the pending
                    // ones are processed instead.
                    if (cachedVisitors.size() == 0) {
                        showSuccessDialog(mode, visitorName);
                    } else {
                        processPendingDevices();
                    }
                } catch (Exception ex) {
                    Log.e("RegisterWalkInVisitorNew4", "Fail to save photo. Error:" + ex.getMessage());
                }
            } else if(errorCode.equalsIgnoreCase("IDENTITY_BLACKLISTED")){
                showBlacklistedDialog();
                errorCode = "";
            } else  {
                AlertDialog.Builder builder = new AlertDialog.Builder(d());
                builder.setMessage("Register unsuccessful. Please try again later.").setPositiveButton(u().getString(R.string.txt_action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        }
    }

    private class checkInVisitorTask extends AsyncTask<Void, Void, Void> {

         WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String visitorId;
        private final String reference;
        private final String visitorToken;

        checkInVisitorTask(String action, String token, String visitorId, String reference, String visitorToken) {
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
            this.visitorToken = visitorToken;
            this.reference = reference;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // A fresh instance drops every parameter left by an earlier addVisitor4 request.
            requestParams = new v();
            requestParams.a("sAction", action);
            requestParams.a("sToken", token);
            requestParams.a("iVisitorId", visitorId);
            requestParams.a("sReference", reference);
            requestParams.a("sVisitorToken", visitorToken);
            response = webService.sendRequest(requestParams);
            hasCardReader = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            Log.d("RegisterWalkInVisitorNew4", "status: "+hasCardReader);


            if (hasCardReader) {
                if (action.equals(apiCheckInVisitor2)) {

                }
            } else {
                Log.e("RegisterWalkInVisitorNew4", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Unless C() returns true, nothing below runs, not even dismissing the progress
            // dialog.
            if(C()) {
                CommonUtilities.dismissProgress();
                deleteTempImages();
                if (hasCardReader) {
                    try {
                        if (d() != null) {
                            if (cachedVisitors.size() == 0) {
                                u().getString(R.string.txt_visitor_checked_in);
                                showSuccessDialog(mode, hostId);
                            } else {
                                processPendingDevices();
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("RegisterWalkInVisitorNew4", "onPostExecute Error:" + ex.getMessage());
                    }
                } else {
                    Toast.makeText(d(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
