package com.ixririx.pruksa.fragment.Security;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.support.v4.app.m;
import android.text.InputFilter;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;

import com.calsanix.reader.myid.MyID;
import com.calsanix.reader.myid.d_2;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.cardreader.FtBlueReadException;
import com.ixririx.pruksa.cardreader.br_reader;
import com.ixririx.pruksa.cardreader.ft_reader;
import com.ixririx.pruksa.utils.CommonUtilities;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import fenvevex.isenselib.OCRCardDetails;

public class RegisterWalkInVisitorNew4 extends m {

    private br_reader brReader;
    private ft_reader ftReader;
    BluetoothAdapter bluetoothAdapter2 = null;
    ArrayList<BluetoothDevice> bluetoothDeviceList;
    BluetoothDevice bluetoothDevice;
    BluetoothSocket bluetoothSocket;
    InputStream inputStream;
    OutputStream outputStream;
    /**
     * Standard Bluetooth Serial Port Profile UUID, used for the RFCOMM connection to the reader.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private UsbManager usbManager;

    private Spinner genderSpinner;

    /**
     * Reads sex, two ID numbers, a card number and a photo from the card through ftReader, then
     * fills the form on the UI thread.
     */
    public class getFtReaderData extends AsyncTask<String, Context, Void> {
        String cardNumber;
        String idNumber;
        String idNumber2;
        String sex;

        String selectAppCmd = "00A404000AA0000000744A504E0010", readDataCmd = "C832000005080000", selectFileCmd = "CC0000000801000100", listenCmd = "CC060000";

        byte[] dataToSend;
        /**
         * One reply buffer is shared by every command; POUTDATALEN[0] is read as the length of the
         * latest reply, so each reply must be read before the next transceive.
         */
        byte[] OUTDATA = new byte[1024];
        int[] POUTDATALEN = new int[2];
        private ProgressDialog pd;
        Bitmap bitmap = null;

        protected Void doInBackground(String... params) {


            // APP 1
            String[] programs = {selectAppCmd, readDataCmd + "0100", selectFileCmd + "1E010100", listenCmd + "01"};

            for (int i = 0; i < programs.length; i++) {
                dataToSend = CommonUtilities.hexStringToByteArray(programs[i]);
                try {
                    if ((ftReader.transceive(dataToSend.length, dataToSend, POUTDATALEN, OUTDATA) == 0)) {
                        if (i == 3) {
                            sex = CommonUtilities.hexToText(CommonUtilities.byteArrayToHexString(OUTDATA, POUTDATALEN[0]));
                        }
                    }

                } catch (Exception ex) {

                }
            }

            // APP 2
            String[] program2 = {readDataCmd + "0D00", selectFileCmd + "11010D00", listenCmd + "0D"};

            for (int i = 0; i < program2.length; i++) {
                dataToSend = CommonUtilities.hexStringToByteArray(program2[i]);
                try {
                    if ((ftReader.transceive(dataToSend.length, dataToSend, POUTDATALEN, OUTDATA) == 0)) {
                        if (i == 2) {
                            idNumber = CommonUtilities.hexToText(CommonUtilities.byteArrayToHexString(OUTDATA, POUTDATALEN[0]));
                        }
                    }

                } catch (Exception ex) {

                }
            }

            // APP 3
            String[] program3 = {readDataCmd + "0800", selectFileCmd + "1F010800", listenCmd + "08"};

            for (int j = 0; j < program3.length; j++) {
                dataToSend = CommonUtilities.hexStringToByteArray(program3[j]);
                try {
                    if ((ftReader.transceive(dataToSend.length, dataToSend, POUTDATALEN, OUTDATA) == 0)) {
                        if (j == 2) {
                            idNumber2 = CommonUtilities.hexToText(CommonUtilities.byteArrayToHexString(OUTDATA, POUTDATALEN[0]));
                        }
                    }

                } catch (Exception ex) {

                }
            }

            // APP 4
            String[] application = {readDataCmd + "2800", selectFileCmd + "E9002800", listenCmd + "28"};

            for (int k = 0; k < application.length; k++) {
                dataToSend = CommonUtilities.hexStringToByteArray(application[k]);
                try {
                    if ((ftReader.transceive(dataToSend.length, dataToSend, POUTDATALEN, OUTDATA) == 0)) {
                        if (k == 2) {
                            String cardhexdata = CommonUtilities.hexToText(CommonUtilities.byteArrayToHexString(OUTDATA, POUTDATALEN[0]));
                            cardNumber = cardhexdata;
                            cardNumber = cardNumber.replaceAll("\\t", "");
                            cardNumber = cardNumber.replaceAll("\\n", "");
                            // The "\\s+" pass removes every whitespace character, including spaces
                            // between words, not just tabs and newlines.
                            cardNumber = cardNumber.replaceAll("\\s+", "");

                        }
                    }

                } catch (Exception ex) {
                }
            }

            int APP5count = 3;
            int endLoop2 = 0;
            String hexdatabmp;
            String hextoutf8 = "";

            // The photo is read in blocks of 255 bytes; the block offset goes into the command low byte first
            start:
            do {
                int data = APP5count;

                StringBuilder sb = new StringBuilder();
                sb.append(Integer.toHexString(data));

                String offset;
                if (sb.length() < 2 && sb.length() > 0) {
                    sb.insert(0, '0');
                    offset = sb.append(" 00").toString();
                } else {
                    // Offsets of three hex digits are reordered low byte first, e.g. 258 = 0x102
                    // becomes "02" + "01", giving "0201"; the single-digit branch turns 3 into
                    // "0300".
                    offset = sb.substring(1, 3) + " 0" + sb.substring(0, 1);
                }

                String program5ID = offset.replace(" ", "");

                String[] program5 = {readDataCmd + "FF00", "CC0000000802000100" + program5ID + "FF00", listenCmd + "FF"};

                for (int l = 0; l < program5.length; l++) {
                    dataToSend = CommonUtilities.hexStringToByteArray(program5[l]);
                    try {
                        if ((ftReader.transceive(dataToSend.length, dataToSend, POUTDATALEN, OUTDATA) == 0)) {
                            if (l == 2) {
                                hexdatabmp = CommonUtilities.byteArrayToHexString(OUTDATA, POUTDATALEN[0]);
                                // Each block reply has its trailing two bytes (four hex digits)
                                // dropped before it is appended, so only the payload bytes reach
                                // the image decoder.
                                hextoutf8 = hextoutf8 + hexdatabmp.substring(0, hexdatabmp.length() - 4);
                            }
                        }

                    } catch (Exception ex) {

                    }
                }

                APP5count = APP5count + 255;
                if (APP5count > 5100) {
                    APP5count = 5100;
                    endLoop2 = 0;
                } else {
                    endLoop2 = 1;
                }
                if (endLoop2 == 0)
                    break start;
            } while (true);

            String s1 = hextoutf8;
            try {
                // If decoding fails, bitmap stays null; a bitmap is scaled only when BitmapFactory
                // could decode the bytes.
                byte imagebyte[] = e.a.a.a.a.a_2.f(e.a.a.a.a.c_2.a(s1.toCharArray()));
                String stringBase64_2 = new String(imagebyte, "UTF-8");
                byte imagedeco[] = e.a.a.a.a.a_2.e(stringBase64_2.getBytes("UTF-8"));
                bitmap = BitmapFactory.decodeByteArray(imagedeco, 0, imagedeco.length);
                if (bitmap != null) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) u().getDimension(R.dimen.imgview_img_width), (int) u().getDimension(R.dimen.imgview_img_height), true);
                }
            } catch (e.a.a.a.e_2 ex) {
                ex.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(d());
            pd.setMessage("Getting data");
            pd.setIndeterminate(true);
            // The dialog cannot be dismissed by the user; only onPostExecute closes it.
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected void onPostExecute(Void result) {

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }


            // Gender
            if ("L".equalsIgnoreCase(sex)) {
                genderSpinner.setSelection(1);
            } else if ("P".equalsIgnoreCase(sex)) {
                genderSpinner.setSelection(2);
            }


            // Name Field
            nameEditText.setText(cardNumber);


            // ID Number field
            InputFilter[] FilterArray = new InputFilter[1];
            // The filter also applies to the setText below, so an ID longer than 15 characters is
            // cut to 15.
            FilterArray[0] = new InputFilter.LengthFilter(15);

            idNumberInput.setFilters(FilterArray);

            // The second ID number is used only when the first is null or empty.
            if (idNumber == null || idNumber.equals("")) {
                idNumberInput.setText(idNumber2);
            } else {
                idNumberInput.setText(idNumber);
            }
            idNumberInput.setHint(u().getString(R.string.txt_id_capital).toUpperCase());
            idTypeSpinner.setSelection(2);

        }

    }

    /**
     * Finds a paired reader whose name contains "FT", connects to it over RFCOMM, then checks card
     * status and powers the card on.
     */
    private class RunBluetooth extends AsyncTask<Void, Void, Void> {
        boolean bl = false;

        RunBluetooth() {
        }

        protected Void doInBackground(Void... params) {

            try {
                // The five-second wait comes before the paired devices are listed; an interruption
                // is only logged and the search still runs.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d("CardReader", "Error : " + e.toString());
            }

            bluetoothDeviceList = new ArrayList<>();
            bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevice = bluetoothAdapter2.getBondedDevices();


            if(pairedDevice.size() > 0)
            {
                Log.d("CardReader", "Paired => " + pairedDevice.size());
                for(BluetoothDevice device : pairedDevice)
                {
                    String name = device.getName();
                    if (name != null)
                    {
                        // The match is case-sensitive, and bluetoothDevice is always the first
                        // matching device in the list.
                        if (-1 != name.indexOf("FT")){
                            bluetoothDeviceList.add(device);
                            bluetoothDevice = bluetoothDeviceList.get(0);
                            Log.d("CardReader", bluetoothDevice.getAddress() + "  " + bluetoothDevice.getName());
                            String string = "create socket error";
                            try {
                                bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
                                bluetoothSocket.connect();
                                inputStream = bluetoothSocket.getInputStream();
                                outputStream = bluetoothSocket.getOutputStream();
                                brReader = new br_reader(inputStream, outputStream);
                                string = "create socket ok";
                                Log.d("CardReader", string);
                                String string3 = "Version:" + brReader.getVersion();
                                Log.d("CardReader", string3);
                                brReader.setHandler(br_reader_handler);
                                // Skips the error log below once the socket and reader are set up.
                                continue;

                            } catch (IOException iOException) {
                                // the default error message is logged below
                            } catch (FtBlueReadException ftBlueReadException) {
                                string = "Error : " + ftBlueReadException.toString();
                            }

                            Log.d("CardReader", string);

                        }
                    }
                }
                // bl only says that some device is paired; whether a reader was actually connected
                // is decided by the socket check in onPostExecute.
                bl = true;
            }else
            {
                Log.d("CardReader", "No devices.");
                bl = false;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(d(),u().getString(R.string.loading_progress));

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if(bl)
            {
                if (bluetoothSocket != null && bluetoothSocket.isConnected()){
                    try {
                        int cardstatus = brReader.getCardStatus();
                        Log.d("CardReader", "cardStatus : " + cardstatus);
                        // Status 1 means a card is present and the card is powered on; 2, 3 and
                        // 612 get their own alerts, and any other value gets a generic one.
                        if (cardstatus == 1) {
                            int atr = brReader.powerOn();
                            // Only a return of 0 from powerOn starts the card read.
                            if (atr == 0) {
                                Log.d("CardReader", "powerOn success !");
                                new getFtBrReaderData().execute();

                            } else {
                                Log.d("CardReader", "powerOn failed !");
                            }
                        } else if (cardstatus == 2) {
                            CommonUtilities.showAlert(d(),"IFD card unknown",false);
                        } else if (cardstatus == 3) {
                            CommonUtilities.showAlert(d(),"IFD card absent",false);
                        } else if (cardstatus == 612) {
                            CommonUtilities.showAlert(d(),"IFD COMMUNICATION ERROR",false);
                        } else {
                            CommonUtilities.showAlert(d(),"Reader Error. Please try again.",false);
                        }
                    } catch (FtBlueReadException ftBlueReadException) {
                        Log.d("CardReader", "Error : " + ftBlueReadException.toString());
                    }

                } else {
                    CommonUtilities.showAlert(d(),"Please power on the reader and try again.",false);
                }

                // The stop task runs whenever a reader object exists, including after a failed
                // status check or power-on.
                if (brReader != null) {
                    Log.d("CardReader", "Closing reader");
                    new StopBluetooth().execute();
                }
            }else {
                CommonUtilities.showAlert(d(),"No device found.",false);
            }

        }
    }

    // Card data read by the MyID reader
    private MyID myIdReader;
    private Object result;
    private String cardNumber;
    private String idNumber1;
    private String idNumber2;
    private String sex;
    private Bitmap photo;


    private EditText nameEditText;
    private EditText idNumberInput;
    private Spinner idTypeSpinner;
    private OCRCardDetails ocrCardDetails;
    private String bleAddressText;

    private class getOCRTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap;
        boolean frontSide;
        int mode;

        getOCRTask(Bitmap bitmap, boolean frontSide, int mode) {
            this.bitmap = bitmap;
            this.frontSide = frontSide;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The OCR scan is posted to the UI thread, and onPostExecute is posted to the same
            // main looper after it, so it reads the results after scanOcrCard has run.
            d().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanOcrCard(bitmap, ocrCardDetails, frontSide, mode);
                }
            });

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dismissDialog();

            if (bleAddressText != null && !bleAddressText.isEmpty()) {
                // Dots, backslashes and slashes are removed before the text is used as the name; a
                // null or empty value clears the field instead.
                nameEditText.setText(bleAddressText.replace(".", "").replace("\\", "").replace("/", ""));
            } else {
                nameEditText.getText().clear();
            }

            if (cardNoCache != null && !cardNoCache.isEmpty()) {
                // Spaces are removed from the card number; a null or empty value clears the field.
                idNumberInput.setText(cardNoCache.replace(" ", ""));
            } else {
                idNumberInput.getText().clear();
            }

        }
    }

    private String cardNoCache;
    /**
     * Reads card data from the file path passed as the first parameter and copies it into the
     * form.
     */
    public class readCard extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... params) {
            try {
                String filePath = params[0];

                myIdReader.a(filePath);

                result = myIdReader.c();

                // The fields are filled only for this result type; they are never reset, so
                // otherwise values from an earlier read stay and are shown again.
                if (result instanceof com.calsanix.reader.myid.a_2) {
                    com.calsanix.reader.myid.a_2 userData = (com.calsanix.reader.myid.a_2) result;

                    photo = myIdReader.d();
                    cardNumber = userData.c();
                    idNumber1 = userData.b();
                    idNumber2 = userData.d();
                    sex = userData.a();
                }

            } catch (d_2 ex) {
                ex.printStackTrace();
                d().runOnUiThread(new Runnable() {
                    public void run() {
                        CommonUtilities.showAlert(d(), u().getString(R.string.txt_invalid_card), false);
                        myIdReader.b();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(d(), u().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            CommonUtilities.dismissProgressDialog();
            if (C()) {
                // Each field is written only when its value is non-empty, so existing form input
                // is not cleared by a partial read.
                if (sex != null && !sex.isEmpty()) {
                    if (sex.equalsIgnoreCase("L")) {
                        genderSpinner.setSelection(1);
                    } else if (sex.equalsIgnoreCase("P")) {
                        genderSpinner.setSelection(2);
                    }
                }

                if (cardNumber != null && !cardNumber.isEmpty()) {
                    nameEditText.setText(cardNumber);
                }

                if ((idNumber1 != null && !idNumber1.isEmpty()) || (idNumber2 != null && !idNumber2.isEmpty())) {
                    // idNumber1 wins whenever it is non-empty; idNumber2 is the fallback, and the
                    // hint and ID type change only when one of them was set.
                    if (idNumber1 == null || idNumber1.isEmpty()) {
                        idNumberInput.setText(idNumber2);
                    } else {
                        idNumberInput.setText(idNumber1);
                    }
                    idNumberInput.setHint(u().getString(R.string.txt_id_capital).toUpperCase());
                    idTypeSpinner.setSelection(2);
                }
            }
        }
    }
}
