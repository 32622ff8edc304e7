package com.ixririx.pruksa.fragment.Security;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.m;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import base.image.helper.util.AppHelper;
import com.ixririx.pruksa.CCP.CountryCodePicker;
import com.ixririx.pruksa.utils.CommonUtilities;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterWalkInVisitorNew4 extends m {

    private String lastVisitDate = "";

    private String idNoCache;
    private String gender;
    private String mobile;
    private String identityType;
    private String cardNoText;

    private String action = "editVisitor";
    String currentVisitorId;
    private String accessCode;
    private String hostId;
    private String company2;
    private String departmentName = "";
    private String cardTypeText;
    private String idNumber2;
    private String company = "";
    private String nameText;
    private String email;
    private String ocrAddressText = "";
    String backImagePath;
    private String identificationPhotoUrl;
    private String genderText;
    String frontImagePath;
    private String addressText;
    String combinedText = "";
    String extraText = "";

    AppHelper imageLoader = AppHelper.getInstance();

    private ArrayList<HashMap<String, Object>> extraFieldList = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> profileExtraFieldList = new ArrayList<>();

    List<EditText> dynamicEditTexts = new ArrayList<>();
    List<String> extraLabels = new ArrayList<>();
    private EditText dynamicEditText;
    String fieldId = "";
    private CountryCodePicker countryCodePicker;
    private EditText nameEditText, mobileEditText;
    private Spinner genderSpinner, idTypeSpinner;
    private EditText idNumberInput;
    private TextView idLabel;
    private ImageView idLicenseImage, cameraImage;
    private LinearLayout addPhotoLayout, dynamicFieldsLayout;
    private String autoFillFlag, idNoInputText, defaultIdentityNo = "", callerTag = "", tokenText = "", sessionTokenText = "";

    Bitmap documentBitmap, headBitmap;

    String errorCode;
    String errorMessage;
    Boolean hasCardReader;

    private String[] genderOptions = null;
    private String[] idTypeOptions = null;
    private int maxRetries;
    private AlertDialog dialog;
    private String profileExtraFieldsJson;
    JSONArray dataArray;
    private PendingIntent pendingIntent;

    /**
     * Fills the form from the JSON in tokenText, and the extra fields from sessionTokenText. A
     * JSONException on any missing key stops the parsing, and fields read before it keep their
     * values. Every pass of the loop reads the same keys, so the result is the same as reading
     * them once.
     */
    public void populateFromBundle() {
        if (!tokenText.equalsIgnoreCase("")) {
            try {
                JSONObject jObject = new JSONObject(tokenText);
                for (int i = 0; i < jObject.length(); i++) {
                    idNoCache = jObject.getString("name");
                    gender = jObject.getString("gender");
                    mobile = jObject.getString("mobile");
                    identityType = jObject.getString("identityType");
                    cardNoText = jObject.getString("identityNo");
                    identificationPhotoUrl = jObject.getString("identificationPhoto");
                    genderText = jObject.getString("photo");

                    // sessionTokenText is parsed on each outer pass; its "EXTRA_FIELD" string
                    // becomes addressText, which gates the extra fields below.
                    JSONObject jObject2 = new JSONObject(sessionTokenText);
                    for (int i2 = 0; i2 < jObject2.length(); i2++) {
                        addressText = jObject2.getString("EXTRA_FIELD");
                    }
                }
            } catch (JSONException e) {
                // Json parsing error
                e.printStackTrace();
                Log.d("RegisterWalkInVisitorNew4", "Fail to catch json data. ");
            }
        }

        // The autofill branch needs autoFillFlag, genderOptions, idTypeOptions, mobile, gender,
        // identityType, identificationPhotoUrl and genderText to be non-null, since each is
        // dereferenced here.
        if (lastVisitDate != null && autoFillFlag.equalsIgnoreCase("Y")) {
            nameEditText.setText(idNoCache);

            // The text "null" is treated like an empty value, because a JSON null read with
            // getString comes back as that text.
            if (!identificationPhotoUrl.equalsIgnoreCase("") && !identificationPhotoUrl.equals("null")) {
                if (identificationPhotoUrl != null) {
                    Bitmap headImageUrl = imageLoader.loadBitmap(identificationPhotoUrl);
                    idLicenseImage.setImageBitmap(headImageUrl);
                    addPhotoLayout.setVisibility(View.GONE);
                    cameraImage.setVisibility(View.VISIBLE);
                    documentBitmap = headImageUrl;
                    if (documentBitmap != null) {
                        // The loaded bitmap is written to the gallery so that frontImagePath holds
                        // a real file path; saveVisitor sends that path.
                        Uri contentUri = saveBitmapToGallery(k(),documentBitmap);
                        String path = getRealPathFromUri(contentUri);
                        frontImagePath = new File(path).toString();
                    } else {
                        addPhotoLayout.setVisibility(View.VISIBLE);
                        cameraImage.setVisibility(View.GONE);
                        Log.d("RegisterWalkInVisitorNew4", "getDataFromBundle: Error with loading photo link");
                    }
                }
            }
            // The "photo" image only fills headBitmap and backImagePath; it never changes
            // idLicenseImage. A failed load still switches the layout back to the add-photo state.
            if (!genderText.equalsIgnoreCase("") && !genderText.equals("null")) {
                if (genderText != null) {
                    Bitmap headImageUrl = imageLoader.loadBitmap(genderText);
                    headBitmap = headImageUrl;
                    if (headBitmap != null) {
                        Uri contentUri = saveBitmapToGallery(k(),headBitmap);
                        String path = getRealPathFromUri(contentUri);
                        backImagePath = new File(path).toString();
                    } else {
                        addPhotoLayout.setVisibility(View.VISIBLE);
                        cameraImage.setVisibility(View.GONE);
                        Log.d("RegisterWalkInVisitorNew4", "getDataFromBundle: Error with loading identification photo link");
                    }
                }
            }



            // addressText only decides whether extra fields are shown; parseExtraFields reads
            // profileExtraFieldsJson instead when callerTag is "vstPrfFrg".
            if (addressText != null && !addressText.equals("") && !addressText.equals("null")) {
                extraFieldList = parseExtraFields();
                if (extraFieldList != null && extraFieldList.size() > 0) {
                    addExtraFields();
                }
            }

            // A number with "+" is registered with the picker before it is set, so the picker can
            // take the country code from it. The text "null" leaves the field untouched.
            if (mobile.contains("+")) {
                countryCodePicker.registerCarrierNumberEditText(mobileEditText);
                mobileEditText.setText(mobile);
                countryCodePicker.setFullNumber(mobileEditText.getText().toString());
            }else if(!mobile.equals("null")){
                mobileEditText.setText(mobile);
            }


            // Map the gender code to its localized label before matching spinner items
            for (int i = 0; i < genderOptions.length; i++) {
                // Codes other than M and F are kept as they are and matched against the options
                // directly.
                if (gender.equalsIgnoreCase("M")) {
                    gender = u().getString(com.ixririx.pruksa.R.string.txt_male);
                } else if (gender.equalsIgnoreCase("F")) {
                    gender = u().getString(com.ixririx.pruksa.R.string.txt_female);
                }
            }

            // If several options match, the last one is selected; with no match the spinner keeps
            // its current selection.
            for (int i = 0; i < genderOptions.length; i++) {
                if (genderOptions[i].equalsIgnoreCase(gender)) {
                    genderSpinner.setSelection(i);
                }
            }

            // Map the identity type code to its localized label before matching spinner items
            for (int i = 0; i < idTypeOptions.length; i++) {
                // Unknown identity codes are kept as they are and compared to the option labels
                // directly.
                if (identityType.equalsIgnoreCase("LICENSE")) {
                    identityType = u().getString(com.ixririx.pruksa.R.string.txt_driving_license);
                } else if (identityType.equalsIgnoreCase("ID")) {
                    identityType = u().getString(com.ixririx.pruksa.R.string.txt_id_no);
                } else if (identityType.equalsIgnoreCase("PASSPORT")) {
                    identityType = u().getString(com.ixririx.pruksa.R.string.txt_passport);
                }
            }

            for (int i = 0; i < idTypeOptions.length; i++) {
                if (idTypeOptions[i].equalsIgnoreCase(identityType)) {
                    idTypeSpinner.setSelection(i);
                }
            }

            idNumberInput.setText(cardNoText);
            idLabel.setVisibility(View.VISIBLE);

        } else if (idNoInputText != null) {
            if (idNoInputText.equalsIgnoreCase("N")) {
                idNumberInput.setText(defaultIdentityNo);
                idLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Appends one field per entry of extraFieldList, in list order. dynamicEditTexts and
     * extraLabels grow together, so index i of one belongs to index i of the other. Nothing is
     * cleared first, so a second call adds the rows again. Afterwards fieldId and dynamicEditText
     * hold the last entry.
     */
    public void addExtraFields() {
        for(int i = 0; i<extraFieldList.size(); i++){
            HashMap<String, Object> extraHashMaps = extraFieldList.get(i);
            // The casts hold because parseExtraFields stores only Strings.
            fieldId = (String) extraHashMaps.get("id");
            extraLabels.add(fieldId);
            String extraFieldName = (String) extraHashMaps.get("name");
            String extraFieldValue = (String) extraHashMaps.get("value");


            dynamicEditText = new EditText(d());
            dynamicEditTexts.add(dynamicEditText);
            // Each generated field gets its own id, so no two views share one.
            dynamicEditText.setId(View.generateViewId());

            // InputFilters also apply to setText, so the prefilled value below is shown in upper
            // case too.
            dynamicEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            dynamicEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            dynamicEditText.setMaxLines(1);

            // getDimension already returns pixels, so the size is applied in pixel units rather
            // than scaled again.
            dynamicEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,u().getDimension(com.ixririx.pruksa.R.dimen.common_font_size));
            dynamicEditText.setHint(extraFieldName.toUpperCase());
            dynamicEditText.setHintTextColor(u().getColor(com.ixririx.pruksa.R.color.txt_subtitle_light_black_color));
            dynamicEditText.setTextColor(u().getColor(com.ixririx.pruksa.R.color.common_text_color_new));

            dynamicEditText.setText(extraFieldValue);


            dynamicEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){
                        onFieldFocusLost(v);
                    }else{
                        onFieldFocusGained(v);
                    }
                }
            });


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            TextInputLayout dynamicEditTextContainer = new TextInputLayout(d());
            dynamicEditTextContainer.setId(View.generateViewId());
            // One margin dimension is used on all four sides.
            int margin = (int) u().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size);
            params.setMargins(
                    margin,
                    (int) u().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size),
                    margin,
                    (int) u().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size)
            );

            dynamicEditTextContainer.setLayoutParams(params);
            // Wrapping the EditText in a TextInputLayout lets its hint show as a floating label.
            dynamicEditTextContainer.addView(dynamicEditText);

            dynamicFieldsLayout.addView(dynamicEditTextContainer);
        }
    }

    /**
     * Reads the JSON array chosen by callerTag. Each entry needs "id", "name" and "value". On a
     * parse error, the entries read before it are returned, so an unreadable array gives an empty
     * list.
     */
    public ArrayList<HashMap<String, Object>> parseExtraFields() {
        String jsonString = "";
        if(callerTag.equals("vstPrfFrg")){
            jsonString = profileExtraFieldsJson;
        }else{
            jsonString = addressText;
        }

        ArrayList<HashMap<String, Object>> extraFieldList = new ArrayList<>();
        try{
            JSONArray extraFieldsArray = new JSONArray(jsonString);
            for(int i=0; i<extraFieldsArray.length(); i++){
                JSONObject extractedObject = extraFieldsArray.getJSONObject(i);
                String id = extractedObject.getString("id");
                String extraFieldName = extractedObject.getString("name");
                String extraFieldValue = extractedObject.getString("value");
                HashMap<String, Object> extraMap = new HashMap<>();
                extraMap.put("id",id);
                extraMap.put("name",extraFieldName);
                extraMap.put("value",extraFieldValue);
                extraFieldList.add(extraMap);
            }
        }catch (JSONException e) {
            // Json parsing error
            e.printStackTrace();
        }
        return extraFieldList;
    }

    /**
     * Same as addExtraFields but with no prefilled value and with its own hint style. It appends
     * to the same two lists, so both methods together keep the ids and fields aligned by index.
     */
    public void addProfileExtraFields() {
        for(int i = 0; i<profileExtraFieldList.size(); i++){
            HashMap<String, Object> extraHashMaps = profileExtraFieldList.get(i);
            fieldId = (String) extraHashMaps.get("id");
            extraLabels.add(fieldId);
            String extraFieldName = (String) extraHashMaps.get("name");


            dynamicEditText = new EditText(d());
            dynamicEditTexts.add(dynamicEditText);
            dynamicEditText.setId(View.generateViewId());

            dynamicEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
            dynamicEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            dynamicEditText.setMaxLines(1);

            dynamicEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,u().getDimension(com.ixririx.pruksa.R.dimen.common_font_size));
            dynamicEditText.setHint(extraFieldName.toUpperCase());
            dynamicEditText.setHintTextColor(u().getColor(com.ixririx.pruksa.R.color.txt_subtitle_light_black_color));
            dynamicEditText.setTextColor(u().getColor(com.ixririx.pruksa.R.color.common_text_color_new));


            dynamicEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){
                        onFieldFocusLost(v);
                    }else{
                        onFieldFocusGained(v);
                    }
                }
            });


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            TextInputLayout dynamicEditTextContainer = new TextInputLayout(d());
            dynamicEditTextContainer.setId(View.generateViewId());
            dynamicEditTextContainer.setHintTextAppearance(com.ixririx.pruksa.R.style.text_in_layout_hint_Style);
            int margin = (int) u().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size);
            params.setMargins(
                    margin,
                    (int) u().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size),
                    margin,
                    (int) u().getDimension(com.ixririx.pruksa.R.dimen.common_margin_size)
            );

            dynamicEditTextContainer.setLayoutParams(params);
            dynamicEditTextContainer.addView(dynamicEditText);

            dynamicFieldsLayout.addView(dynamicEditTextContainer);
        }
    }

    public void onOpenDoorFailed() {
        Log.d("RegisterWalkInVisitorNew4","open door failed");
        // The open dialog is dismissed first so the failure dialog is not shown on top of it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        showConnectionFailedDialog();

    }

    /**
     * Starts the save task with the field values as they are at call time. The no-internet message
     * is the default; a failed emulator check swaps it for lost-connection. Both failure paths
     * dismiss a progress indicator before showing the message.
     */
    public void saveVisitor() {
        int msg = com.ixririx.pruksa.R.string.no_internet_connection;

        if (CommonUtilities.isNetworkAvailable((Context) d())) {
            if (CommonUtilities.ensureEmulatorCheck()) {
                new saveEditVisitorTask(action, currentVisitorId, accessCode, hostId, company2, departmentName, cardTypeText, idNumber2, company, maxRetries, nameText, email, ocrAddressText, backImagePath, frontImagePath, combinedText).execute();
                // The logged-out flag is reset only after the task has been started.
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgress();
                msg = com.ixririx.pruksa.R.string.lost_connection_to_host;
                String message = u().getString(msg);
                CommonUtilities.showMessageDialog(d(), message, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String message = u().getString(msg);
            CommonUtilities.showMessageDialog(d(), message, false);
        }
    }
}
