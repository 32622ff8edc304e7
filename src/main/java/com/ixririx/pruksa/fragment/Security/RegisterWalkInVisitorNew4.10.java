package com.ixririx.pruksa.fragment.Security;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.app.m;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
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
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.AccountSettingManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Walk-in visitor form. Submit validates name, ID and, when required, mobile, then calls
 * loadPreviousVisit with the ID number. Save also requires an address and an ID type, then calls
 * saveVisitor.
 */
public class RegisterWalkInVisitorNew4 extends m {
    private LinearLayout icSectionLayout;
    private LinearLayout addPhotoLayout;
    private ScrollView formScrollView;
    private int day;
    private int month;
    private int maxRetries;
    private String dayText;
    private CountryCodePicker countryCodePicker;
    private String cardMessageText;
    private Button submitButton;
    private Button readIdButton;
    private String photoPathText;
    private Button saveButton;
    private Spinner idTypeSpinner;
    private String hostId;
    private String company2;
    private TextView idLabel;
    private String idNumber2;
    private TextView idNoLabel;
    private String email;
    private ImageButton backButton;
    private ImageButton idScanButton;
    private ImageView cameraImage;
    private AccountSettingManager accountSettings;
    private EditText nameEditText;
    private EditText mobileEditText;
    private EditText idNumberInput;
    private EditText emailInput;
    private EditText addressEdit;
    String companyValue;
    private String photoAttached;
    private SharedPreferences prefs;
    private Bitmap faceBitmap;
    private String contactRequired;
    String combinedText = "";
    private String[] characteristicUuids = null;
    private String company = "";
    private String callerTag = "";
    private String lastVisitDate = "";
    ArrayList<HashMap<String, Object>> visitorHistory = new ArrayList<>();
    List<EditText> dynamicEditTexts = new ArrayList<>();
    List<String> extraLabels = new ArrayList<>();
    private String cardFlag = "";


    public void setupViews() {
        // The last-visit line is skipped when the screen was opened from either QR scan screen,
        // and also when no date is known.
        if (!callerTag.equals("ScanQRcodeFragment2") && !callerTag.equals("ScanQRcodeFragment")) {
            if (lastVisitDate != null && !lastVisitDate.equalsIgnoreCase("")) {
                // Puts the date in place of the "[date]" token in the localized string.
                idNoLabel.setText(u().getString(R.string.txt_last_visit_on).replace("[date]", lastVisitDate));
                idNoLabel.setVisibility(View.VISIBLE);
                Log.d("RegisterWalkInVisitorNew4", "setOnClick: test4" + lastVisitDate);
            }
        }


        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });


        mobileEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                } else {
                    showKeyboard(v);
                }
            }
        });

        idNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);

                    // The label stays visible while the field holds any text.
                    if (!idNumberInput.getText().toString().trim().isEmpty() || !idNumberInput.getText().toString().equals("")) {
                        idLabel.setVisibility(View.VISIBLE);

                    } else {
                        // For an empty field, the hint is set back to the label's current ID type
                        // before the label is hidden.
                        if (idLabel.getText().equals(u().getString(R.string.txt_id_no_capital)) || idLabel.getText().equals(u().getString(R.string.txt_id_capital))) {
                            idNumberInput.setHint(u().getString(R.string.txt_id_no_capital));

                        } else if (idLabel.getText().equals(u().getString(R.string.txt_driving_license_capital))) {
                            idNumberInput.setHint(u().getString(R.string.txt_driving_license_capital));


                        }
                        idLabel.setVisibility(View.GONE);



                    }

                    // Whatever the field content, losing focus returns the label to the subtitle
                    // color.
                    idLabel.setTextColor(u().getColor(R.color.txt_subtitle_light_black_color));
                } else {
                    showKeyboard(v);
                    // While focused, the label shows in the primary color and the hint is cleared,
                    // so the label takes the hint's place.
                    idLabel.setVisibility(View.VISIBLE);
                    idLabel.setTextColor(u().getColor(R.color.primary));
                    idNumberInput.setHint("");
                }
            }
        });

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                } else {
                    showKeyboard(v);
                }
            }
        });

        icSectionLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Returning false leaves the touch unconsumed, so scrolling and child clicks still
                // work after the keyboard is hidden.
                return false;
            }
        });

        formScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Not consuming the event keeps the scroll view scrollable.
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d().d().e();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset errors.
                nameEditText.setError(null);
                mobileEditText.setError(null);
                idNumberInput.setError(null);

                View focusView = null;
                boolean cancel = false;
                String[] editTextValue = new String[dynamicEditTexts.size()];
                String[] labelDynamic = new String[extraLabels.size()];
                idNumber2 = idNumberInput.getText().toString();
                company2 = mobileEditText.getText().toString();
                hostId = nameEditText.getText().toString();

                // The email field is read only when this setting is "N" or there is no visit
                // history. Otherwise email keeps its earlier value.
                if (accountSettings.d().equals("N") || visitorHistory.isEmpty() || visitorHistory == null) {
                    email = emailInput.getText().toString();
                }

                try {
                    String countryCodeWithPlus = countryCodePicker.getSelectedCountryCodeWithPlus();
                    // Prepends the picker's dial code, so "+66" and "812345678" become
                    // "+66812345678". If the picker throws, the number is kept without a prefix
                    // and the error is only logged.
                    company2 = countryCodeWithPlus + company2;
                } catch (Exception e) {
                    Log.e("RegisterWalkInVisitorNew4", "Error : " + e.getMessage());

                }


                if (TextUtils.isEmpty(hostId)) {
                    nameEditText.setError(a(R.string.error_field_required));
                    focusView = nameEditText;
                    focusView.requestFocus();
                    cancel = true;
                }

                if (TextUtils.isEmpty(idNumber2)) {
                    idNumberInput.setError(a(R.string.error_field_required));
                    // Focus goes to the first failing field in checking order: name, ID, mobile.
                    // Later failures still set their error text but do not take focus.
                    if (focusView == null) {
                        focusView = idNumberInput;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }

                    if (contactRequired.equals("Y")) {
                        if (TextUtils.isEmpty(company2)) {
                            mobileEditText.setError(a(R.string.error_field_required));
                            if (focusView == null) {
                                focusView = mobileEditText;
                                focusView.requestFocus();
                            }
                            cancel = true;
                        }
                    }

                if (dynamicEditTexts.size() > 0) {
                    for (int i = 0; i < dynamicEditTexts.size(); i++) {
                        editTextValue[i] = dynamicEditTexts.get(i).getText().toString();
                        if (TextUtils.isEmpty(editTextValue[i])) {
                            dynamicEditTexts.get(i).setText("");
                        }
                    }

                    // Re-focuses the first failing field only when name and ID are both filled.
                    if (focusView != null && !TextUtils.isEmpty(hostId) && !TextUtils.isEmpty(idNumber2)) {


                        focusView.requestFocus();
                    }

                    for (int i = 0; i < dynamicEditTexts.size(); i++) {
                        editTextValue[i] = dynamicEditTexts.get(i).getText().toString();
                        // extraLabels must have at least as many entries as dynamicEditTexts,
                        // because get(i) throws for an index past its end.
                        labelDynamic[i] = extraLabels.get(i);

                        Log.d("RegisterWalkInVisitorNew4", "get edit text: " + editTextValue[i]);

                        if (i == dynamicEditTexts.size() - 1) {
                            // Pairs are joined as "label,value" and separated by "//", with no
                            // separator after the last pair. For example, labels
                            // ["Plate","Purpose"] and values ["AB12","Meeting"] give
                            // "Plate,AB12//Purpose,Meeting". The text is appended to the
                            // combinedText field.
                            combinedText += labelDynamic[i] + "," + editTextValue[i];

                        } else {

                            combinedText += labelDynamic[i] + "," + editTextValue[i] + "//";
                        }

                    }
                    Log.d("RegisterWalkInVisitorNew4", "combined Text: " + combinedText);


                }


                if (!cancel) {
                    if(dayText != null && cardMessageText != null) {
                        // Both values are parsed only when both source strings are non-null.
                        // Non-numeric text throws NumberFormatException.
                        day = Integer.parseInt(dayText);
                        month = Integer.parseInt(cardMessageText);
                    }
                    // This parse has no null check, so photoPathText must hold an integer string
                    // before submit.
                    maxRetries = Integer.parseInt(photoPathText);

                    // The "Y"/"N" flag depends only on whether a face bitmap has been set.
                    if(faceBitmap != null){
                        photoAttached = "Y";
                    }else{
                        photoAttached = "N";
                    }

                    // Reached only when every required field passed, and it uses the raw ID text
                    // without the dial code.
                    loadPreviousVisit(idNumber2);

                } else if (focusView != null) {
                    focusView.requestFocus();
                }



            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                idNumber2 = idNumberInput.getText().toString();
                company2 = mobileEditText.getText().toString();
                hostId = nameEditText.getText().toString();

                // Save reads the email under the same setting, but only when visitorHistory is
                // null.
                if (accountSettings.d().equals("N") || visitorHistory == null) {
                    email = emailInput.getText().toString();
                }
                // Save alone requires the address field. It is checked after ID and before mobile
                // in focus order.
                company = addressEdit.getText().toString();

                View focusView = null;
                boolean cancel = false;
                String[] editTextValue = new String[dynamicEditTexts.size()];
                String[] labelDynamic = new String[extraLabels.size()];

                try {
                    String countryCodeWithPlus = countryCodePicker.getSelectedCountryCodeWithPlus();
                    company2 = countryCodeWithPlus + company2;
                } catch (Exception e) {
                    Log.e("RegisterWalkInVisitorNew4", "Error : " + e.getMessage());

                }

                if (TextUtils.isEmpty(hostId)) {
                    nameEditText.setError(a(R.string.error_field_required));
                    focusView = nameEditText;
                    focusView.requestFocus();
                    cancel = true;
                }


                if (TextUtils.isEmpty(idNumber2)) {
                    idNumberInput.setError(a(R.string.error_field_required));
                    if (focusView == null) {
                        focusView = idNumberInput;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }


                if (TextUtils.isEmpty(company)) {
                    addressEdit.setError(a(R.string.error_field_required));
                    if (focusView == null) {
                        focusView = addressEdit;
                        focusView.requestFocus();
                    }
                    cancel = true;
                }


                if (contactRequired.equals("Y")) {
                    if (TextUtils.isEmpty(company2)) {
                        mobileEditText.setError(a(R.string.error_field_required));
                        if (focusView == null) {
                            focusView = mobileEditText;
                            focusView.requestFocus();
                        }
                        cancel = true;
                    }
                }


                if (dynamicEditTexts.size() > 0) {
                    for (int i = 0; i < dynamicEditTexts.size(); i++) {
                        editTextValue[i] = dynamicEditTexts.get(i).getText().toString();
                        if (TextUtils.isEmpty(editTextValue[i])) {
                             dynamicEditTexts.get(i).setText("");
                        }
                    }

                    if (focusView != null && !TextUtils.isEmpty(hostId) && !TextUtils.isEmpty(idNumber2)) {


                        focusView.requestFocus();
                    }

                    for (int i = 0; i < dynamicEditTexts.size(); i++) {
                        editTextValue[i] = dynamicEditTexts.get(i).getText().toString();
                        labelDynamic[i] = extraLabels.get(i);

                        Log.d("RegisterWalkInVisitorNew4", "get edit text: " + editTextValue[i]);

                        if (i == dynamicEditTexts.size() - 1) {
                            // Same "label,value//label,value" format as in submit, with no
                            // trailing "//" after the last pair.
                            combinedText += labelDynamic[i] + "," + editTextValue[i];

                        } else {

                            combinedText += labelDynamic[i] + "," + editTextValue[i] + "//";
                        }

                    }
                    Log.d("RegisterWalkInVisitorNew4", "combined Text: " + combinedText);


                }

                // Saving needs no failed field at all. Spinner position 0 counts as no ID type
                // chosen and only shows a toast.
                if (focusView == null && !cancel) {

                    if (idTypeSpinner.getSelectedItemPosition() == 0) {
                        Toast.makeText(d(), u().getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();

                    } else {
                        // TextUtils.isEmpty is true for null too, so a null number is stored as
                        // "".
                        if(TextUtils.isEmpty(company2)) {
                            company2 = "";
                        }
                        saveVisitor();
                    }
                } else {
                    Toast.makeText(d(),u().getString(R.string.txt_please_select_required_data),Toast.LENGTH_SHORT).show();
                }
            }
        });

        readIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Reader errors are logged and never reach the click handler.
                    handleReaderAction("ReadID",null);
                }catch(Exception e){
                    Log.e("RegisterWalkInVisitorNew4","Error :"+e);
                }
            }
        });

        addPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With cardFlag "Y" the user first picks an ID type. Otherwise capture starts at
                // once with request code 4. The same rule is used by all three photo views.
                if(cardFlag.equalsIgnoreCase("Y")) {
                    showIdTypeDialog();
                }else{
                    requestPhotoCapture(4);
                }
            }
        });

        idScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cardFlag.equalsIgnoreCase("Y")) {
                    showIdTypeDialog();
                }else{
                    requestPhotoCapture(4);
                }
            }
        });

        cameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cardFlag.equalsIgnoreCase("Y")) {
                    showIdTypeDialog();
                }else{
                    requestPhotoCapture(4);
                }
            }
        });

    }

}
