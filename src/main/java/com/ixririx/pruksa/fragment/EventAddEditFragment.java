/*
 * Lets a user create an event or edit an existing one through a form with name, description, type
 * (one-time or recurring), dates and times, venue, remark, a registration period, a registration
 * fee, a cover photo and up to five attachments. onCreate reads the session token and the fragment
 * arguments. onCreateView binds the form, installs the spinners and listeners, and in edit mode
 * fills the form from the JSON passed in. Submitting runs validateAndSubmit: a new event goes
 * straight to the AddEvent task, while an edit first fetches the event's current status with
 * GetEventStatusTask and offers EditEvent only when the event is active and not under way. Both
 * tasks post the form, then upload each new attachment against the event id, an edit also deletes
 * removed attachments, and the result moves the user through the fragment back stack to a listing
 * or details screen.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.ExifUtils;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in fields shared by the view listeners, the picker callbacks, the dialogs and
 * the async tasks. The tasks read fields such as token, eventId, attachmentItems and
 * deletedAttachmentIds directly rather than taking copies, so those fields must hold their final
 * values before a task is started.
 */
public class EventAddEditFragment extends Fragment {
    private final String TAG = "EventAddEditFragment";
    private final String actionAddEvent="addEvent";
    /**
     * These action names are sent as sAction through WebService: by uploadAttachment, by
     * EditEvent, by DeleteEventAttachmentTask through deleteAttachments, and by GetEventStatusTask
     * through checkEventStatus.
     */
    private String actionAddAttachment="addEventAttachment";
    private String actionEditEvent="EditEvent";
    private String actionDeleteAttachment="deleteEventAttachment";
    /**
     * GetEventStatusTask compares its action to this field with ==, not equals. The JSON is parsed
     * only because checkEventStatus passes this same String instance, so an equal string built
     * elsewhere would skip parsing.
     */
    private String actionGetEventDetail="getEventDetail";
    /**
     * Holds the common dialog shown most recently. Each show method replaces it, and each OK or
     * Cancel handler dismisses whatever instance the field holds at that moment.
     */
    private AlertDialog alertDialog;
    /**
     * Only EditEvent shows this dialog, with a custom loading layout. The other tasks go through
     * CommonUtilities.showProgressDialog and dismissProgressDialog instead.
     */
    ProgressDialog progressDialog;
    private ImageButton navigateBackButton;
    private LinearLayout addEventLayout,eventDetailLayout,oneTimeDateLayout,regLayout,regFeeLayout,eventListingLayout;
    private TextView countEventNameText,countDescriptionText,countVenueText,countRemarkText,eventNameError,eventTypeError,startDateError,timeError,
    venueErrorText,regPeriodErrorText,regFeeErrorText,periodLabel,fragmentTitleText;
    private EditText eventNameEdit,descriptionEdit,venueEdit,remarkEdit,regStartEdit,regEndEdit,dateEdit,startTimeEdit,endTimeEdit,amountEdit,detailEdit;
    private ImageView cameraIcon,spinnerArrowIcon;
    private Spinner eventTypeSpinner,regFeeSpinner;
    private Switch requireRegSwitch,regFeeSwitch;
    private ImageButton addAttachmentButton;
    private Button submitButton;
    private RecyclerView attachmentRecyclerView;
    private RecyclerView.Adapter attachmentAdapter;
    private CircleImageView photoImage;
    /**
     * Form values are copied out of the views by validateAndSubmit, or out of the detail JSON by
     * loadEventDetails, then passed into AddEvent or EditEvent. eventType is written by the type
     * spinner listener as ONE or RECURRING and is never read from a view. currency is also written
     * by the currency spinner listener.
     */
    private String userId="",token="",companyId="",userType="",accessRole="",userRole="",eventName,eventType,venue,recurringDetail,regStart,regEnd,currency,amount,
    requiredReg,requiredFee;
    private SessionManager sessionManager;
    private Bitmap photoBitmap;
    /**
     * Shared parameter object. AddEvent, EditEvent and DeleteEventAttachmentTask each replace it
     * with a fresh instance before filling it. GetEventStatusTask adds its keys to whatever
     * instance is current, so keys left by an earlier request stay in place.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * responseMap, success, errorMessage and dataArray are written on a task's background thread
     * and read in that task's onPostExecute. Each run overwrites the values left by the previous
     * task.
     */
    HashMap<String, Object> responseMap;
    Boolean success;
    String errorMessage;
    /**
     * GetEventStatusTask.onPostExecute sets these flags from the server status and the current
     * time. They decide whether the edit confirmation is offered or a status dialog is shown
     * instead.
     */
    private boolean isRecurring=false,isRegRequired=false,isEventHappening=false,isRegClosed=false,isEventActive=false,isEventExpired=false,isEventCancelled=false;
    JSONArray dataArray;
    /**
     * newEventId receives the id that addEvent returns. photoPath holds the cover photo's local
     * file path from the camera or the gallery, or in edit mode the photo URL from the detail
     * JSON. When photoPath is non-empty, AddEvent and EditEvent send it as attachment1 with the
     * event itself.
     */
    private String newEventId="",remark="",description="",extraText="",photoPath="",startDate="",endDate="",startTime="",endTime="",eventTypeItems[]=null,currencyItems[]=null;
    /**
     * Ids of attachments removed from the grid. After a successful edit, DeleteEventAttachmentTask
     * sends one delete request for each entry.
     */
    private ArrayList<String> deletedAttachmentIds = new ArrayList<String>();

    /**
     * Each map has four keys: attachmentId (the server id, or empty for a file picked in this
     * session), attachmentName, attachmentType (the file extension) and attachmentFile (a local
     * path or the server path). AttachmentAdapter holds this same list object, so a removal in the
     * grid changes it directly.
     */
    ArrayList<HashMap<String, String>> attachmentItems = new ArrayList<HashMap<String, String>>();
    /**
     * Local path of the file last chosen in the attachment picker, as resolved by getPathFromUri.
     */
    private String picPath="";

    /**
     * These are fields, not locals. When the start and end dates are incomplete their check is
     * skipped, and that result from the previous submit stays in place. The registration end
     * result is reset on each submit.
     */
    private boolean isDateRangeInvalid = false, isRegEndInvalid = false;
    /**
     * Built by setupCurrencySpinner. It stays null until the fee switch is first turned on, so
     * loadEventDetails checks the switch before it calls getPosition.
     */
    ArrayAdapter<String> regFeeAdapter;
    /**
     * Timestamp in the pattern yyyyMMddHHmmss, set by launchCamera. After capture,
     * onActivityResult uses it to find the file img_<photoTime>.jpg in the external storage root.
     */
    private String photoTime="";

    /**
     * The image loader singleton and its display options, built in the constructor.
     * loadEventDetails uses them to show the server photo.
     */
    ImageLoader imageLoader;
    DisplayImageOptions imageDisplayOptions;

    /**
     * Private preferences file named permissionStatus. Its key is the storage permission name, and
     * a true value means the permission has been asked for before. The rationale check returns
     * false both before the first request and after a permanent denial, so launchCamera and
     * pickImage read this flag to tell those two cases apart.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Index 0 is storage and index 1 is camera. launchCamera, pickImage and onActivityResult refer
     * to the permissions only by these indices.
     */
    String[] permissions= {  Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};
    private boolean openedAppSettings = false;

    /**
     * Set from the isEdit argument in onCreate. It switches submit to the status check and edit
     * path, locks the date and type, and stops the type spinner listener from clearing fields that
     * loadEventDetails has just filled.
     */
    private boolean isEdit=false;

    /**
     * Filled from the fragment arguments in onCreate(Bundle). detailJson and attachmentsJson are JSON
     * array text and are read only in edit mode.
     */
    private String detailJson="",attachmentsJson="",fromFragment="",eventId="",fromFragmentRoot="";

    /**
     * Values from the latest getEventDetail response, written in GetEventStatusTask.doInBackground
     * and read in its onPostExecute. Empty strings are treated there as "not set".
     */
    private String statusEventType,statusStartDate,statusStartTime,statusEndDate,statusEndTime,statusRequiredReg,statusRegStart,statusRegEnd,statusEventStatus;

    /**
     * Written by every date listener, so these hold the date picked most recently in any of the
     * five date pickers.
     */
    private int selectedYear,selectedMonth,selectedDay;
    private String monthText;

    /**
     * Used only as the initial date when building a date picker throws inside createPickerDialog.
     */
    private int defaultYear,defaultMonth,defaultDay;

    /**
     * Written by both time listeners. selectedHour holds the 12-hour value after conversion, and
     * the time fallbacks in createPickerDialog reuse these values.
     */
    private int selectedHour,selectedMinute,selectedSecond;

    /**
     * Builds display options that cache images in memory and on disk and apply EXIF orientation,
     * so a rotated photo from the server shows upright.
     */
    public EventAddEditFragment() {
        imageLoader = ImageLoader.getInstance();

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);

        imageDisplayOptions = builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; the fragment manager adds
        // the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_event_add, container, false);

        navigateBackButton=(ImageButton)rootView.findViewById(R.id.ib_navigate_back);

        addEventLayout=(LinearLayout)rootView.findViewById(R.id.ll_add_event);
        eventDetailLayout=(LinearLayout)rootView.findViewById(R.id.ll_event_detail);
        oneTimeDateLayout=(LinearLayout)rootView.findViewById(R.id.ll_date_one_time);
        regLayout=(LinearLayout)rootView.findViewById(R.id.ll_require_registration);
        regFeeLayout=(LinearLayout)rootView.findViewById(R.id.ll_registration_fee);
        eventListingLayout=(LinearLayout)rootView.findViewById(R.id.ll_event_listing);

        photoImage=(CircleImageView) rootView.findViewById(R.id.img_photo);
        cameraIcon=(ImageView) rootView.findViewById(R.id.camera_icon);

        eventNameEdit=(EditText) rootView.findViewById(R.id.edt_event_name);
        descriptionEdit=(EditText) rootView.findViewById(R.id.edt_description);
        dateEdit=(EditText) rootView.findViewById(R.id.edt_date);
        startTimeEdit=(EditText) rootView.findViewById(R.id.edt_start_time);
        endTimeEdit=(EditText) rootView.findViewById(R.id.edt_end_time);
        venueEdit=(EditText) rootView.findViewById(R.id.edt_venue);
        remarkEdit=(EditText) rootView.findViewById(R.id.edt_remark);
        regStartEdit=(EditText) rootView.findViewById(R.id.edt_reg_start_date);
        regEndEdit=(EditText) rootView.findViewById(R.id.edt_reg_end_date);
        amountEdit=(EditText) rootView.findViewById(R.id.edt_amount);
        detailEdit=(EditText) rootView.findViewById(R.id.edt_event_detail);

        countEventNameText=(TextView) rootView.findViewById(R.id.tv_count_event_name_char);
        countDescriptionText=(TextView) rootView.findViewById(R.id.tv_count_description_char);
        countVenueText=(TextView) rootView.findViewById(R.id.tv_count_venue_char);
        countRemarkText=(TextView) rootView.findViewById(R.id.tv_count_remark_char);
        eventNameError=(TextView) rootView.findViewById(R.id.tv_event_name_error);
        eventTypeError=(TextView) rootView.findViewById(R.id.tv_event_type_error);
        startDateError=(TextView) rootView.findViewById(R.id.tv_event_date_error);
        timeError=(TextView) rootView.findViewById(R.id.tv_event_time_error);
        venueErrorText=(TextView) rootView.findViewById(R.id.tv_event_venue_error);
        regPeriodErrorText=(TextView) rootView.findViewById(R.id.tv_registration_period_error);
        regFeeErrorText=(TextView) rootView.findViewById(R.id.tv_registration_fee_error);
        periodLabel=(TextView) rootView.findViewById(R.id.tv_event_period);
        fragmentTitleText=(TextView) rootView.findViewById(R.id.tv_fragment_name);

        eventTypeSpinner=(Spinner) rootView.findViewById(R.id.spin_event_type);
        regFeeSpinner=(Spinner) rootView.findViewById(R.id.spin_reg_fee);

        spinnerArrowIcon=(ImageView) rootView.findViewById(R.id.iv_spinner_arrow);

        requireRegSwitch=(Switch) rootView.findViewById(R.id.sw_require_registration);
        regFeeSwitch=(Switch) rootView.findViewById(R.id.sw_registration_fee);

        addAttachmentButton=(ImageButton) rootView.findViewById(R.id.img_add_attachment);

        attachmentRecyclerView=(RecyclerView)rootView.findViewById(R.id.rv_attachment);

        submitButton=(Button) rootView.findViewById(R.id.btn_submit);

        // Each counter string holds a "[count]" placeholder. It starts at 0 here, and the text
        // watchers in setupListeners replace it with the current length.
        countEventNameText.setText(getResources().getString(R.string.txt_count_event_name_characters).replace("[count]", "0"));
        countDescriptionText.setText(getResources().getString(R.string.txt_count_event_description_and_detail_characters).replace("[count]", "0"));
        countVenueText.setText(getResources().getString(R.string.txt_count_event_venue_characters).replace("[count]", "0"));
        countRemarkText.setText(getResources().getString(R.string.txt_count_event_remark_characters).replace("[count]", "0"));

        attachmentRecyclerView.setHasFixedSize(true);
        // Five columns match the five-attachment limit that the add button enforces, so every
        // attachment fits in a single row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        attachmentRecyclerView.setLayoutManager(gridLayoutManager);

        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        // The order matters. The type spinner must exist before loadEventDetails selects a
        // position. setupListeners must run before loadEventDetails so that switching the fee
        // switch on builds regFeeAdapter before the currency is looked up.
        setupEventTypeSpinner();
        setupListeners();

        // isEdit comes from the arguments read in onCreate(Bundle). Edit mode locks the event date and
        // the event type; only the remaining fields can change.
        if(isEdit){
            fragmentTitleText.setText(getResources().getString(R.string.txt_edit_event));
            dateEdit.setEnabled(false);
            dateEdit.setAlpha((float) 0.5);
            dateEdit.setCompoundDrawables(null,null,null,null);
            eventTypeSpinner.setEnabled(false);
            eventTypeSpinner.setAlpha((float) 0.5);
            spinnerArrowIcon.setVisibility(View.GONE);
            loadEventDetails();
        }

        return rootView;
    }

    /**
     * Fills the form from detailJson and attachmentsJson. It runs only from onCreateView in edit
     * mode. Any JSON error stops filling at that point and is only logged, so the fields set
     * before the error keep their values.
     */
    public void loadEventDetails(){
        try {
            // When the array holds several objects, each one overwrites the fields, so the last
            // object's values are the ones shown.
            JSONArray jsonArray = new JSONArray(detailJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                eventName = temp.getString("eventName");
                description = temp.getString("eventDesc");
                venue = temp.getString("eventVenue");
                remark = temp.getString("eventRemark");
                eventType = temp.getString("eventType");
                photoPath = temp.getString("eventPhoto");
                startDate = temp.getString("eventStartDate");
                startTime = temp.getString("eventStartTime");
                endDate = temp.getString("eventEndDate");
                endTime = temp.getString("eventEndTime");
                recurringDetail = temp.getString("recurringDetail");
                requiredReg = temp.getString("requiredReg");
                regStart = temp.getString("regStart");
                regEnd = temp.getString("regEnd");
                requiredFee = temp.getString("requiredFee");
                currency = temp.getString("currency");
                amount = temp.getString("amount");
            }
            // decodeText reverses the encodeText that AddEvent and EditEvent apply before sending,
            // so the user edits the plain text.
            eventNameEdit.setText(CommonUtilities.decodeText(eventName));
            if(!description.isEmpty()){
                descriptionEdit.setText(CommonUtilities.decodeText(description));
            }
            venueEdit.setText(CommonUtilities.decodeText(venue));
            if(!remark.isEmpty()){
                remarkEdit.setText(CommonUtilities.decodeText(remark));
            }
            // A one-time event keeps its date in dateEdit and its times in the start and end
            // fields. A recurring event reuses those start and end fields for its start and end
            // dates, matching how validateAndSubmit reads them back.
            if(eventType.equalsIgnoreCase("ONE")){
                eventTypeSpinner.setSelection(1);
                dateEdit.setText(startDate);
                startTimeEdit.setText(startTime);
                endTimeEdit.setText(endTime);
            }else if(eventType.equalsIgnoreCase("RECURRING")){
                eventTypeSpinner.setSelection(2);
                startTimeEdit.setText(startDate);
                endTimeEdit.setText(endDate);
            }
            if(!recurringDetail.isEmpty()){
                detailEdit.setText(CommonUtilities.decodeText(recurringDetail));
            }
            // When the switch changes from off to on, its listener shows the registration layout
            // and installs the date pickers on both registration fields.
            if(requiredReg.equalsIgnoreCase("Y")){
                requireRegSwitch.setChecked(true);
                regStartEdit.setText(regStart);
                regEndEdit.setText(regEnd);
            }
            // When the switch changes from off to on, its listener calls setupCurrencySpinner,
            // which creates regFeeAdapter and selects position 11. getPosition then looks up the
            // stored currency code in that adapter.
            if(requiredFee.equalsIgnoreCase("Y")){
                regFeeSwitch.setChecked(true);
                if(!currency.isEmpty()) {
                    int spinnerPosition = regFeeAdapter.getPosition(currency);
                    regFeeSpinner.setSelection(spinnerPosition);
                }
                amountEdit.setText(amount);
            }
            // In edit mode photoPath holds the server URL, which the image loader fetches and
            // caches.
            if(!photoPath.isEmpty()){
                imageLoader.displayImage(photoPath, photoImage, imageDisplayOptions);
            }
            // The argument is compared with the literal text "null" to detect an event with no
            // attachments. Loaded items keep their server ids, which is how EditEvent knows not to
            // upload them again.
            if(!attachmentsJson.equalsIgnoreCase("null")){
                JSONArray jsonArray2 = new JSONArray(attachmentsJson);
                for (int i = 0; i < jsonArray2.length(); i++) {
                    JSONObject temp = jsonArray2.getJSONObject(i);
                    String attachmentId = temp.getString("attachmentid");
                    String attachmentName = temp.getString("attachmentname");
                    String attachmentPath = temp.getString("attachment");
                    String attachmentType = temp.getString("attachmenttype");

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("attachmentId", attachmentId);
                    map.put("attachmentName", attachmentName);
                    map.put("attachmentType", attachmentType);
                    map.put("attachmentFile", attachmentPath);
                    attachmentItems.add(map);
                }

                // A new adapter is set over the same list each time; it shares attachmentItems
                // rather than copying it.
                attachmentAdapter = new AttachmentAdapter(attachmentItems);
                attachmentAdapter.notifyDataSetChanged();
                attachmentRecyclerView.setAdapter(attachmentAdapter);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Fail to catch json data. ");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFileChooser();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show information about why the permission is needed
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView tv = new TextView(getActivity());
                    tv.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    tv.setTextColor(getResources().getColor(R.color.common_text_color));
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setTextSize(18);
                    tv.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(tv);
                    builder.setMessage("This lets Residio store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });

                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.show();

                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                try {

                    Uri selectedImage = null;

                    Log.d(TAG, "data: " + data.getData());
                    selectedImage = data.getData();
                    // getPathFromUri can return null. new File(null) then throws, the catch below
                    // absorbs it, and no attachment is added.
                    picPath = getPathFromUri(getActivity(), selectedImage);

                    File file = new File(picPath);
                    // The limit below is compared in bytes, so any file over 25 MiB is rejected.
                    String name = picPath.substring(picPath.lastIndexOf("/") + 1);
                    Log.d(TAG, "picpath: " + picPath + " " + name);
                    HashMap<String, String> map = new HashMap<String, String>();

                    // The limit is 26,214,400 bytes, and the test is strictly greater than, so a
                    // file of exactly that size is accepted.
                    if (file.length() > 25L * 1048576) {
                        showAttachmentErrorDialog("ATT");
                    } else {
                        // A path with no dot at all makes this substring throw, because
                        // lastIndexOf returns -1. The catch below absorbs it and nothing is added.
                        Log.d(TAG, "format: " + picPath.substring(picPath.lastIndexOf(".")));
                        map.put("attachmentId", "");
                        // The type is the text after the last dot, so ".../report.PDF" gives
                        // "PDF". The adapter matches types case-insensitively.
                        map.put("attachmentType", picPath.substring(picPath.lastIndexOf(".") + 1));
                        map.put("attachmentFile", picPath);
                        map.put("attachmentName", picPath.substring(picPath.lastIndexOf("/") + 1));
                        attachmentItems.add(map);
                        // Rebuilding the adapter over the same list makes the grid show the new
                        // item at the end.
                        attachmentAdapter = new AttachmentAdapter(attachmentItems);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentRecyclerView.setAdapter(attachmentAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {
                // The capture was written by the camera app to img_<photoTime>.jpg in the external
                // storage root. If no file of that name is found, file stays pointing at the root
                // directory itself; decoding that fails, and the catch below absorbs the error.
                String root = Environment.getExternalStorageDirectory().toString();
                File myDir = new File(root);
                File file=myDir;
                File[] list = myDir.listFiles();
                for (File f : list) {
                    if (f.getName().equals("img_" + photoTime + ".jpg")) {
                        file = f;
                        break;
                    }
                }

                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The photo is decoded at full size, rotated by its EXIF data, then scaled to
                    // 20% on each side, so 4000x3000 becomes 800x600. The cast truncates, so 1001
                    // pixels becomes 200.
                    Bitmap mResizedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    mResizedBitmap = ExifUtils.rotateBitmap(file.getAbsolutePath(),mResizedBitmap);
                    mResizedBitmap = Bitmap.createScaledBitmap(mResizedBitmap, (int) (mResizedBitmap.getWidth() * 0.2), (int) (mResizedBitmap.getHeight() * 0.2), true);

                    if (requestCode == 2) {
                        photoImage.setImageBitmap(mResizedBitmap);
                        photoBitmap = mResizedBitmap;
                        Log.d(TAG, "visitorPhoto " + photoBitmap);
                    }
                    // photoPath points at the full-size file on disk. The scaled bitmap is used
                    // only for the preview, and the full-size file is what gets uploaded.
                    photoPath=file.getAbsolutePath();
                    // Same byte comparison as for attachments.

                    if (new File(photoPath).length() > 25L * 1048576) {
                        showAttachmentErrorDialog("ATT");
                        photoPath="";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 9) {
                try {
                    // Gallery pick: the file path comes from the MediaStore DATA column of the
                    // first row returned. A picture with no file path (the column is null) keeps
                    // the earlier path.
                    Uri selectedImageUri = data.getData();

                    // The DATA column holds a file path; a null cursor or a missing column ends in
                    // the catch below.
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, projection, null, null, null);
                    try {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(projection[0]);
                        String galleryPath = cursor.getString(columnIndex);
                        if (galleryPath != null) {
                            photoPath = galleryPath;
                        }
                    } finally {
                        cursor.close();
                    }

                    // The gallery image is decoded from photoPath, rotated by EXIF, and scaled to
                    // 80%, so 1000x750 becomes 800x600. Unlike the camera branch, no size limit is
                    // checked here.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap mResizedBitmap = BitmapFactory.decodeFile(photoPath, options);
                    mResizedBitmap = ExifUtils.rotateBitmap(photoPath,mResizedBitmap);
                    mResizedBitmap = Bitmap.createScaledBitmap(mResizedBitmap, (int) (mResizedBitmap.getWidth() * 0.8), (int) (mResizedBitmap.getHeight() * 0.8), true);

                    photoImage.setImageBitmap(mResizedBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 103 && ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                == PackageManager.PERMISSION_GRANTED) {
            openFileChooser();
        }
    }

    /**
     * Turns a picker Uri into a file path. For document Uris from API 19 on, it first maps the
     * document to a content Uri plus an optional selection. It then reads the _data column of the
     * first matching row, returns the path of a file Uri as it is, and returns null in every other
     * case, including any query failure.
     */
    @SuppressLint("NewApi")
    public static String getPathFromUri(Context context, Uri uri) {
        String containerSelection = null;
        String[] containerSelectionArgs = null;
        Uri contentUri = uri;
        // The version check guards DocumentsContract, which exists only from API 19. Older pickers
        // return plain content or file Uris, which the query below handles directly.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                // External storage document ids look like "primary:DCIM/a.jpg". The part after the
                // colon is taken as a path under the external storage root, giving
                // "<root>/DCIM/a.jpg". Other volumes fall through to the resolver query below.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // A downloads document id is expected to be numeric. Long.valueOf throws on
                // anything else, and that exception is not caught inside this method.
                String id = DocumentsContract.getDocumentId(uri);
                contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                // A media document id has the form "<kind>:<row id>", for example image:42. The
                // kind picks the media table, and the row id becomes the "_id=?" selection
                // argument. An unknown kind keeps the original Uri, but the selection is still
                // applied.
                String[] docIdSplit = DocumentsContract.getDocumentId(uri).split(":");
                String docId = docIdSplit[0];
                if ("image".equals(docId)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(docId)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(docId)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                containerSelection = "_id=?";
                containerSelectionArgs = new String[]{docIdSplit[1]};
            }
        }
        // The query reads only the _data column. Any exception is swallowed and the cursor is
        // closed in finally, so an unreadable Uri returns null rather than throwing.
        if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(contentUri, projection, containerSelection, containerSelectionArgs, null);
                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(columnIndex);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            return contentUri.getPath();
        }

        return null;
    }

    /**
     * Each of these three checks compares the Uri authority with a fixed platform provider
     * authority; getPathFromUri uses them to choose its branch.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Uploads one file against an event id with a blocking WebService call on the caller's thread.
     * It is called only from AddEvent.doInBackground and EditEvent.doInBackground. A failure is
     * logged and nothing is retried.
     */
    public void uploadAttachment(String filePath,String eventId){

        WebService web=new WebService();
        RequestParams requestParams = new RequestParams();
        requestParams.put("sAction", actionAddAttachment);
        requestParams.put("sToken", token);
        requestParams.put("sRequestType", "POST");
        requestParams.put("sType", "FILE");
        requestParams.put("iTypeId", eventId);
        // An empty path sends the request with no file. If the file cannot be opened, the
        // exception is logged and the request still goes out without attachment1.
        if (!filePath.isEmpty()) {
            try {
                requestParams.put("attachment1", new File(filePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        responseMap=web.sendRequest(requestParams);
        // This local success shadows the field, so the shared flag read by onPostExecute is not
        // changed by an attachment upload.
        boolean success= Boolean.parseBoolean(responseMap.get("success").toString());
        Log.d("RESPONSE", String.valueOf(responseMap));
        if(!success){
            Log.e(TAG, "Couldn't get any data from the url");
        }
    }

    /**
     * Hides the soft keyboard using the given view's window token, so any view in the current
     * window works.
     */
    public void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Checks the form, shows error labels, and either starts a submit or focuses the first
     * problem. Only the type "Submit" does anything. Problems that block submission are recorded
     * in mCancel, mTypeMissing, mRegPeriodMissing and the two invalid-range fields.
     */
    public void validateAndSubmit(String type){
        if(type.equals("Submit")){
            // These clear the inline setError messages only; the separate error TextViews are
            // hidden by the text watchers as the user types.
            eventNameEdit.setError(null);
            descriptionEdit.setError(null);
            dateEdit.setError(null);
            startTimeEdit.setError(null);
            endTimeEdit.setError(null);
            remarkEdit.setError(null);
            venueEdit.setError(null);
            detailEdit.setError(null);

            boolean mCancel = false;
            boolean mTypeMissing = false;
            boolean mRegPeriodMissing = false;

            View mFocusView = null;

            // Position 0 is the "select type" placeholder, which is hidden from the dropdown. It
            // can only be selected by code, since setupEventTypeSpinner selects 1.
            int mSelectedEventType=eventTypeSpinner.getSelectedItemPosition();

            if(mSelectedEventType==0){
                mTypeMissing=true;
                mFocusView=eventTypeSpinner;
                eventTypeError.setVisibility(View.VISIBLE);
            }

            eventName=eventNameEdit.getText().toString();
            if(eventName.isEmpty()){
                mCancel=true;
                mFocusView=eventNameEdit;
                eventNameError.setVisibility(View.VISIBLE);
            }

            description=descriptionEdit.getText().toString();
            // For a one-time event this is the event date. The recurring branch below overwrites
            // startDate with the start date from the start field.
            startDate=dateEdit.getText().toString();

            // The date error and the time error labels below are shown, but they set none of the
            // flags checked at the end.
            if(startDate.isEmpty()){
                startDateError.setVisibility(View.VISIBLE);
            }

            // When adding a one-time event, endDate is emptied so the range and registration-end
            // checks are skipped. When editing, endDate keeps the value loaded from the detail
            // JSON.
            if(mSelectedEventType==1){
                if(!isEdit){
                    endDate="";
                }
                startTime=startTimeEdit.getText().toString();
                endTime=endTimeEdit.getText().toString();
                if(startTime.isEmpty() || endTime.isEmpty()){
                    timeError.setVisibility(View.VISIBLE);
                }
            }else if(mSelectedEventType==2){
                startDate=startTimeEdit.getText().toString();
                endDate=endTimeEdit.getText().toString();
                if(startDate.isEmpty() || endDate.isEmpty()){
                    timeError.setVisibility(View.VISIBLE);
                }
                recurringDetail=detailEdit.getText().toString();
            }

            venue=venueEdit.getText().toString();

            if(venue.isEmpty()){
                mCancel=true;
                mFocusView=venueEdit;
                venueErrorText.setVisibility(View.VISIBLE);
            }

            // When registration is off, both dates are sent empty, even if the hidden fields still
            // hold earlier picks.
            requiredReg=requireRegSwitch.isChecked()?"Y":"N";

            if(requiredReg.equalsIgnoreCase("N")){
                regStart="";
                regEnd="";
            }else{
                regStart=regStartEdit.getText().toString();
                regEnd=regEndEdit.getText().toString();

                // A missing registration date blocks submission but sets no focus view, so only
                // the label shows the problem.
                if(regStart.isEmpty()||regEnd.isEmpty()){
                    regPeriodErrorText.setVisibility(View.VISIBLE);
                    eventListingLayout.clearFocus();
                    mRegPeriodMissing=true;
                }else{
                    regPeriodErrorText.setVisibility(View.GONE);
                }
            }

            requiredFee=regFeeSwitch.isChecked()?"Y":"N";

            if(requiredFee.equalsIgnoreCase("N")){
                currency="";
                amount="";
            }else{
                currency=regFeeSpinner.getSelectedItem().toString();
                amount=amountEdit.getText().toString();

                // The currency read here is the spinner's displayed item. It is filled only when
                // the fee switch is on, because setupCurrencySpinner runs from that switch.
                if(currency.isEmpty()||amount.isEmpty()){
                    mCancel=true;
                    mFocusView=amountEdit;
                    regFeeErrorText.setVisibility(View.VISIBLE);
                }else{
                    regFeeErrorText.setVisibility(View.GONE);
                }
            }

            remark=remarkEdit.getText().toString();

            // The pickers write the day, an English month abbreviation and the year joined by
            // dashes, which this pattern with Locale.ENGLISH parses. When adding a one-time event,
            // endDate is empty, so the range check is skipped.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

            try {
                if (!startDate.isEmpty() && !endDate.isEmpty()) {
                    Date strDate = sdf.parse(startDate);
                    Date mEndDate = sdf.parse(endDate);
                    if (strDate.after(mEndDate)) {
                        isDateRangeInvalid = true;
                        eventListingLayout.clearFocus();
                    } else {
                        isDateRangeInvalid = false;
                    }
                }
            } catch (ParseException e) {
                try{
                    if (!startDate.isEmpty() && !endDate.isEmpty()) {
                        Date strDate = sdf.parse(startDate);
                        Date mEndDate = sdf.parse(endDate);
                        if (strDate.after(mEndDate)) {
                            isDateRangeInvalid = true;
                        } else {
                            isDateRangeInvalid = false;
                        }
                    }
                }catch(ParseException pe){
                    pe.printStackTrace();
                }
            }

            isRegEndInvalid = false;
            try {

                // The event must end on or before the registration end. For example, an event
                // ending on the 20th with registration ending on the 15th of the same month is
                // invalid, while registration ending on the 20th or later passes.
                if (!endDate.isEmpty() && !regEnd.isEmpty()) {

                    Date mRegEndDate = sdf.parse(regEnd);
                    Date mEventEndDate = sdf.parse(endDate);

                    if (mEventEndDate.after(mRegEndDate)) {
                        isRegEndInvalid = true;
                        eventListingLayout.clearFocus();
                    } else {
                        isRegEndInvalid = false;
                    }

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // When several problems exist, the first matching branch wins. Focus goes to the field
            // flagged last in the order type, name, venue, amount, so an empty name and an empty
            // venue together focus the venue field.
            if (!mCancel && !mTypeMissing && !isDateRangeInvalid && !mRegPeriodMissing && !isRegEndInvalid) {
                // An edit does not submit straight away. It first fetches the event's current
                // status, and the confirmation dialog that calls submitEditEvent appears only if
                // editing is still allowed.
                if(isEdit){
                    checkEventStatus(eventId);
                }else{
                    submitAddEvent();
                }
            } else if(mCancel){
                mFocusView.requestFocus();
            }else if(mTypeMissing){
                mFocusView.requestFocusFromTouch();
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
            }else if(isDateRangeInvalid){
                Toast.makeText(getActivity(), "End date is earlier than start date.", Toast.LENGTH_LONG).show();
            }else if(isRegEndInvalid){
                Toast.makeText(getActivity(), "Reg", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        progressDialog=new ProgressDialog(getActivity());
        sessionManager=new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String ,String> session=sessionManager.getUserDetails();
        token=session.get("token");
        userId=session.get("userid");
        companyId=session.get("companyid");
        userType=session.get("usertype");

        // Resident user types map to RESIDENT. Committee, staff, owner and community types map to
        // ADMIN. Any other type leaves userRole empty.
        if(userType.equalsIgnoreCase("RESIDENT")||userType.equalsIgnoreCase("RESIDENTOWNER")){
            userRole="RESIDENT";
        }else if(userType.equalsIgnoreCase("COMMITTEE")||userType.equalsIgnoreCase("STAFF")||userType.equalsIgnoreCase("OWNER")||userType.equalsIgnoreCase("COMMUNITY")){
            userRole="ADMIN";
        }

        // accessRole becomes ADMIN only for Owner and Staff, matched case-insensitively; every
        // other user type keeps the empty string.
        boolean isOwner=userType.equalsIgnoreCase("Owner");
        boolean isStaff=userType.equalsIgnoreCase("Staff");

        if(isOwner||isStaff){
            accessRole="ADMIN";
        }

        Bundle bundle=this.getArguments();
        if(bundle!=null){
            // FRAGMENT_FROM controls the action bar when going back. FRAGMENT_FROM_ROOT chooses
            // how far the back stack is popped after saving. EventId, Detail and Attachments are
            // needed only for an edit.
            fromFragment = bundle.getString("FRAGMENT_FROM");
            fromFragmentRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            eventId = bundle.getString("EventId");
            isEdit = bundle.getBoolean("isEdit");
            detailJson = bundle.getString("Detail");
            attachmentsJson = bundle.getString("Attachments");
            Log.d(TAG, "bundle: " + bundle+fromFragment);
        }

    }

    /**
     * Starts GetEventStatusTask only when a network is available and the host can be reached;
     * otherwise it shows the matching message. The status filter is fixed to ADMIN.
     */
    private void checkEventStatus(String eventId){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetEventStatusTask(actionGetEventDetail,token,eventId,"ADMIN").execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Starts AddEvent with the current form fields after the same network and host checks used by
     * the other submit methods. photoPath is passed as the attachment path, so the cover photo
     * goes with the event request. The listed attachments are uploaded afterwards by the task
     * itself.
     */
    public void submitAddEvent(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                String pathUri="";

                if(attachmentItems.size()>0){
                    pathUri=attachmentItems.get(0).get("attachmentFile");
                }

                new AddEvent(eventName,description,venue,remark,eventType,startDate,startTime,endDate,endTime,recurringDetail,requiredReg,regStart,regEnd,requiredFee,currency,amount,photoPath).execute();
                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Same as submitAddEvent, but it starts EditEvent with the event id from the arguments. It is
     * reached only through the Yes button of showEditConfirmDialog.
     */
    public void submitEditEvent(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {

                String pathUri="";

                if(attachmentItems.size()>0){
                    pathUri=attachmentItems.get(0).get("attachmentFile");
                }

                new EditEvent(eventId,eventName,description,venue,remark,eventType,startDate,startTime,endDate,endTime,recurringDetail,requiredReg,regStart,regEnd,requiredFee,currency,amount,photoPath).execute();
                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Starts DeleteEventAttachmentTask for every id in deletedAttachmentIds. EditEvent calls it
     * only after a successful save, and only when the list is not empty.
     */
    public void deleteAttachments(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new DeleteEventAttachmentTask(actionDeleteAttachment,token).execute();
                CommonUtilities.loggedOutFlag = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Creates the event, then uploads each attachment against the returned id. Name, description,
     * venue, remark and recurring detail are encoded before sending.
     */
    private class AddEvent extends AsyncTask<Void, Void, Boolean> {
        WebService webService = new WebService();
        private final String eventName,eventType,description,venue,remark,recurringDetail,regStart,regEnd,currency,amount,startDate,endDate,startTime,endTime,requiredReg,requiredFee,attachmentPath;

        /**
         * Text fields are encoded here, on the UI thread, before doInBackground runs.
         * recurringDetail is null for a one-time event added in this session, because nothing has
         * set that field, so it is checked before encoding.
         */
        AddEvent(String eventName,String description,String venue,String remark,String eventType,String startDate,String startTime,String endDate,String endTime,
                 String recurringDetail,String requiredReg,String regStart,String regEnd,String requiredFee,String currency,String amount,String attachmentPath) {
            this.eventName = CommonUtilities.encodeText(eventName);
            this.description = CommonUtilities.encodeText(description);
            this.venue = CommonUtilities.encodeText(venue);
            this.remark = CommonUtilities.encodeText(remark);
            this.eventType = eventType;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            this.recurringDetail = recurringDetail == null ? null : CommonUtilities.encodeText(recurringDetail);
            this.requiredReg = requiredReg;
            this.regStart = regStart;
            this.regEnd=regEnd;
            this.requiredFee=requiredFee;
            this.currency=currency;
            this.amount=amount;
            this.attachmentPath=attachmentPath;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A fresh params object keeps keys from an earlier request out of this one.
            requestParams = new RequestParams();
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", "addEvent");
            requestParams.put("sToken",token);
            requestParams.put("sEventName",eventName);
            requestParams.put("sVenue", venue);
            requestParams.put("sEventType",eventType);
            requestParams.put("sStartDate",startDate);
            requestParams.put("sStartTime",startTime);
            requestParams.put("sEndDate",endDate);
            requestParams.put("sEndTime",endTime);
            requestParams.put("sRecurringDetail",recurringDetail);
            requestParams.put("sRequiredReg",requiredReg);
            requestParams.put("sRegStartDate",regStart);
            requestParams.put("sRegEndDate",regEnd);
            requestParams.put("sRequiredFee",requiredFee);
            requestParams.put("sCurrency",currency);
            requestParams.put("iAmount",amount);

            // Description and remark are left out entirely when empty, rather than sent as empty
            // strings.
            if(!description.equals("")) {
                requestParams.put("sDescription", description);
            }
            if(!remark.equals("")) {
                requestParams.put("sRemark", remark);
            }

            if (!attachmentPath.equals("")) {
                try {
                    requestParams.put("attachment1", new File(attachmentPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The call blocks this background thread until the server responds. The success key of
            // the response map is parsed with parseBoolean, so any text other than "true" counts
            // as failure.
            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                try {
                    // If the data array holds several objects, the last eventId is used. The
                    // attachments are then uploaded one at a time against that id. Their failures
                    // are only logged, so the task still reports the addEvent result.
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject temp = dataArray.getJSONObject(i);
                        newEventId=temp.getString("eventId");
                    }

                    if (attachmentItems.size() > 0) {
                        for (int i = 0; i < attachmentItems.size(); i++) {
                            String filePath = attachmentItems.get(i).get("attachmentFile");
                            uploadAttachment(filePath, newEventId);
                        }
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtilities.dismissProgressDialog();
            if(success){
                showEventAddedDialog();
            }else {
                CommonUtilities.showMessageDialog(getActivity(),getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The shared progress dialog opens on the UI thread before the request starts, and
            // onPostExecute closes it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Saves changes to an existing event, then uploads only the attachments added in this session.
     * After a successful save it starts the deletions and replaces this screen with the event
     * details.
     */
    private class EditEvent extends AsyncTask<Void, Void, Boolean> {
        WebService webService = new WebService();
        private final String eventId,eventName,eventType,description,venue,remark,recurringDetail,regStart,regEnd,currency,amount,startDate,endDate,startTime,endTime,requiredReg,requiredFee,attachmentPath;

        EditEvent(String eventId,String eventName,String description,String venue,String remark,String eventType,String startDate,String startTime,String endDate,String endTime,
                 String recurringDetail,String requiredReg,String regStart,String regEnd,String requiredFee,String currency,String amount,String attachmentPath) {
            this.eventId=eventId;
            this.eventName = CommonUtilities.encodeText(eventName);
            this.description = CommonUtilities.encodeText(description);
            this.venue = CommonUtilities.encodeText(venue);
            this.remark = CommonUtilities.encodeText(remark);
            this.eventType = eventType;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            // recurringDetail is encoded without a null check, because in edit mode
            // loadEventDetails has already set it from the detail JSON.
            this.recurringDetail = CommonUtilities.encodeText(recurringDetail);
            this.requiredReg = requiredReg;
            this.regStart = regStart;
            this.regEnd=regEnd;
            this.requiredFee=requiredFee;
            this.currency=currency;
            this.amount=amount;
            this.attachmentPath=attachmentPath;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", actionEditEvent);
            requestParams.put("sToken",token);
            // iEventId is the id from the fragment arguments; the server uses it to find the event
            // being changed.
            requestParams.put("iEventId",eventId);
            requestParams.put("sEventName",eventName);
            requestParams.put("sVenue", venue);
            requestParams.put("sEventType",eventType);
            requestParams.put("sStartDate",startDate);
            requestParams.put("sStartTime",startTime);
            requestParams.put("sEndDate",endDate);
            requestParams.put("sEndTime",endTime);
            requestParams.put("sRecurringDetail",recurringDetail);
            requestParams.put("sRequiredReg",requiredReg);
            requestParams.put("sRegStartDate",regStart);
            requestParams.put("sRegEndDate",regEnd);
            requestParams.put("sRequiredFee",requiredFee);
            requestParams.put("sCurrency",currency);
            requestParams.put("iAmount",amount);

            if(!description.equals("")) {
                requestParams.put("sDescription", description);
            }
            if(!remark.equals("")) {
                requestParams.put("sRemark", remark);
            }

            Log.d(TAG, "mattachment: "+attachmentPath);

            if (!attachmentPath.equals("")) {
                try {
                    requestParams.put("attachment1", new File(attachmentPath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                if (attachmentItems.size() > 0) {
                    for (int i = 0; i < attachmentItems.size(); i++) {
                        // only newly added attachments have no id yet
                        if(attachmentItems.get(i).get("attachmentId").isEmpty()) {
                            String filePath = attachmentItems.get(i).get("attachmentFile");
                            uploadAttachment(filePath, EventAddEditFragment.this.eventId);
                        }
                    }
                }

            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog shown in onPreExecute is closed first, so it does not stay over the next
            // fragment.
            progressDialog.dismiss();
            if(success){
                if(deletedAttachmentIds.size()>0){
                    // The deletions run in their own task and are not awaited; navigation
                    // continues straight away.
                    deleteAttachments();
                }
                Fragment eventDetailsFragment=new EventDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "EventAddEditFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fromFragmentRoot);
                bundle.putString("EventId", EventAddEditFragment.this.eventId);
                // popBackStackToEntry pops the given entry and every entry above it. From a
                // notification the whole stack is cleared. Otherwise entry 0 stays: a stack of
                // listing, details and edit keeps only the listing, and the new details screen is
                // added on top of it.
                if(fromFragmentRoot.equalsIgnoreCase("NotificationFragment")){
                    popBackStackToEntry(0);
                }else{
                    popBackStackToEntry(1);
                }
                eventDetailsFragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,eventDetailsFragment);
                fragmentTransaction.addToBackStack("EventAddEditFragment");
                fragmentTransaction.commit();
            }else {
                CommonUtilities.showMessageDialog(getActivity(),getActivity().getResources().getString(R.string.txt_no_result), false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user. Its custom layout is set after show(),
            // once the dialog has built its own content, so the loading view replaces the default
            // one.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Installs all view listeners. It must run before loadEventDetails, whose setChecked calls
     * depend on the switch listeners below.
     */
    public void setupListeners(){
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coming back to the details screen keeps the action bar hidden; any other origin
                // shows it again before the pop.
                if(fromFragment.equalsIgnoreCase("EventDetailsFragment")){
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }else{
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        addEventLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard only when the layout itself holds focus. Returning false lets
                // the touch go on to child views.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        eventNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        eventNameEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The counter shows the current length, for example 12 typed characters replace
                // "[count]" with 12. Typing also hides the name error label.
                countEventNameText.setText(getResources().getString(R.string.txt_count_event_name_characters).replace("[count]", String.valueOf(s.length())));
                eventNameError.setVisibility(View.GONE);
            }
        });
        descriptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                countDescriptionText.setText(getResources().getString(R.string.txt_count_event_description_and_detail_characters).replace("[count]", String.valueOf(s.length())));
            }
        });
        dateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        dateEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any change to the date, including one made by the picker listener, hides the
                // date error label.
                startDateError.setVisibility(View.GONE);

            }
        });
        startTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        startTimeEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Both the start and end fields share one time error label, so editing either one
                // hides it.
                timeError.setVisibility(View.GONE);
            }
        });
        endTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        endTimeEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                timeError.setVisibility(View.GONE);
            }
        });
        venueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        venueEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                countVenueText.setText(getResources().getString(R.string.txt_count_event_venue_characters).replace("[count]", String.valueOf(s.length())));
                venueErrorText.setVisibility(View.GONE);
            }
        });
        remarkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        remarkEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                countRemarkText.setText(getResources().getString(R.string.txt_count_event_remark_characters).replace("[count]", String.valueOf(s.length())));
            }
        });
        amountEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                regFeeErrorText.setVisibility(View.GONE);
            }
        });
        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date field opens picker 1, limited from today to twelve months ahead; the
                // field is disabled in edit mode.
                createPickerDialog(1,null).show();
            }
        });
        requireRegSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The click listeners are installed again each time the switch turns on. Turning
                // it off only hides the layout, and validateAndSubmit then sends empty dates.
                if(isChecked){
                    regLayout.setVisibility(View.VISIBLE);
                    regStartEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createPickerDialog(6,null).show();
                        }
                    });
                    regEndEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createPickerDialog(7,null).show();
                        }
                    });
                }else{
                    regLayout.setVisibility(View.GONE);
                }
            }
        });
        regFeeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    regFeeLayout.setVisibility(View.VISIBLE);
                    // The currency spinner is rebuilt each time the switch turns on, which resets
                    // the selection to position 11.
                    setupCurrencySpinner();
                }else{
                    regFeeLayout.setVisibility(View.GONE);
                }
            }
        });
        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // At five items a toast is shown instead of a picker. pickImage(10) opens the
                // general file chooser, whose result arrives as request code 1.
                if (attachmentItems.size() >= 5) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_attachment_upload_alert_msg), Toast.LENGTH_SHORT).show();
                } else {
                    pickImage(10);
                }
            }
        });

        cameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cover photo can come from the camera (request 2) or the gallery (request 9);
                // both results end in onActivityResult.
                showPhotoSourceDialog();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                validateAndSubmit("Submit");
            }
        });
    }

    /** Error Dialog Wording */
    private void showAttachmentErrorDialog(String from) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);
        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button yesBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        // The rounded backgrounds are applied only from Lollipop on; older versions keep the
        // layout's defaults.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            yesBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try{
            img_icon.setImageResource(R.drawable.icon_alert);
            if(from.equalsIgnoreCase("ANN")){
                String uploadAnnouncementMsg = getResources().getString(R.string.txt_upload_announcement_failed_msg);
                msg.setText(uploadAnnouncementMsg);
            }else if(from.equalsIgnoreCase("ATT")){
                String uploadAttachmentMsg = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                msg.setText(uploadAttachmentMsg);
            }
        }catch (Exception e){
            Log.e(TAG,"" + e.getMessage());
        }
        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /** Event is expired/cancelled/started */
    private void showEventStatusDialog(String type) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button yesBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            yesBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try{
            img_icon.setImageResource(R.drawable.icon_alert);
            String dialogMessage="";

            if(type.equalsIgnoreCase("EXPIRED")){
                dialogMessage = getResources().getString(R.string.txt_unable_to_response_event_expired);
            }else if(type.equals("CANCELLED")){
                dialogMessage = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
            }else if(type.equalsIgnoreCase("STARTED")){
                dialogMessage = getResources().getString(R.string.txt_unable_to_response_event_started);
            }

            // The contact text is always appended. An unrecognised type leaves a message that
            // starts with a space followed by that text.
            dialogMessage+=" "+getResources().getString(R.string.txt_contact_management_team_for_further_assistancce);
            msg.setText(dialogMessage);

        }catch (Exception e){
            Log.e(TAG,"" + e.getMessage());
        }
        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Fragment eventDetailsFragment=new EventDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "EventAddEditFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fromFragmentRoot);
                bundle.putString("EventId", eventId);
                if(fromFragmentRoot.equalsIgnoreCase("NotificationFragment")){
                    popBackStackToEntry(0);
                }else{
                    popBackStackToEntry(1);
                }
                eventDetailsFragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,eventDetailsFragment);
                fragmentTransaction.addToBackStack("EventAddEditFragment");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Fetches the event's current status and dates just before an edit. onPostExecute uses them to
     * decide whether the edit confirmation may be shown.
     */
    private class GetEventStatusTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String eventId;
        private final String userTypeFilter;

        GetEventStatusTask(String _action, String _token,String eventId,String userTypeFilter) {
            this.action = _action;
            this.token = _token;
            this.eventId=eventId;
            this.userTypeFilter=userTypeFilter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The keys are added to the shared requestParams field rather than a new instance, so
            // this request also carries any keys left by an earlier request.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sType", userTypeFilter);

            responseMap = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {

                try {

                    if (action == actionGetEventDetail) {
                        dataArray = new JSONArray(responseMap.get("data").toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject temp = dataArray.getJSONObject(i);
                            // Each data object carries its Detail as a JSON array encoded in a
                            // string. When several entries exist, the last one's values are used.
                            JSONArray jsonArray = new JSONArray(temp.get("Detail").toString());

                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject temp2 = jsonArray.getJSONObject(j);
                                statusEventStatus = temp2.getString("eventStatus");
                                statusEventType=temp2.getString("eventType");
                                statusStartDate=temp2.getString("eventStartDate");
                                statusStartTime=temp2.getString("eventStartTime");
                                statusEndDate=temp2.getString("eventEndDate");
                                statusEndTime=temp2.getString("eventEndTime");
                                statusRequiredReg=temp2.getString("requiredReg");
                                statusRegStart=temp2.getString("regStart");
                                statusRegEnd=temp2.getString("regEnd");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void param) {
            // Nothing happens after the progress dialog closes when the request failed, so the
            // form stays open with no message.
            super.onPostExecute(param);
            CommonUtilities.dismissProgressDialog();
            Log.d(TAG, "status: "+success);

            if (success) {
                try{

                    SimpleDateFormat dateSdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat timeSdf = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);

                    Date mStartDate=new Date();
                    Date mEndDate=new Date();
                    Date mRegStartDate=new Date();
                    Date mRegEndDate=new Date();
                    Date mStartTime=new Date();
                    Date mEndTime=new Date();

                    // Both times are built from the start date, so a one-time event's end is taken
                    // as being on its start day.
                    String startTime=statusStartDate+", "+statusStartTime;
                    String endTime=statusStartDate+", "+statusEndTime;

                    // Every Date above starts as the current moment. An empty value, or any value
                    // after a failed parse (all share one try), stays at that moment.
                    try {
                        mStartDate=dateSdf.parse(statusStartDate);
                        if(!statusEndDate.isEmpty()) {
                            mEndDate = dateSdf.parse(statusEndDate);
                        }
                        if(!statusRegStart.isEmpty()) {
                            mRegStartDate = dateSdf.parse(statusRegStart);
                        }
                        if(!statusRegEnd.isEmpty()) {
                            mRegEndDate = dateSdf.parse(statusRegEnd);
                        }
                        if(!statusStartTime.isEmpty()) {
                            mStartTime = timeSdf.parse(startTime);
                        }
                        if(!statusEndTime.isEmpty()){
                            mEndTime=timeSdf.parse(endTime);
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if(statusEventType.equalsIgnoreCase("RECURRING")){
                        isRecurring=true;
                    }else{
                        isRecurring=false;
                    }

                    if(statusRequiredReg.equalsIgnoreCase("Y")){
                        isRegRequired=true;
                    }else{
                        isRegRequired=false;
                    }

                    Date currentDate = new Date();

                    if(statusEventStatus.equalsIgnoreCase("A")){
                        isEventActive=true;
                        isEventExpired=false;
                        isEventCancelled=false;
                    }else if(statusEventStatus.equalsIgnoreCase("I")){
                        // unable to edit
                        isEventExpired=true;
                        isEventActive=false;
                        isEventCancelled=false;
                    }else if(statusEventStatus.equalsIgnoreCase("C")){
                        // unable to edit
                        isEventCancelled=true;
                        isEventActive=false;
                        isEventExpired=false;
                    }

                    if(isEventActive){
                        if(isRecurring){
                            // Read as (start <= now and now < end) or now == end. Dates parse to
                            // midnight, so on the end day itself any moment after midnight counts
                            // as past the end.
                            if(((currentDate.compareTo(mStartDate) > 0)||(currentDate.compareTo(mStartDate)==0))&&(currentDate.compareTo(mEndDate) < 0)
                                    ||(currentDate.compareTo(mEndDate)==0)){
                                isEventHappening=true;
                            }else{
                                isEventHappening=false;
                            }
                        }else{
                            // A one-time event counts as happening when start <= now <= end, using
                            // the full date and time built above.
                            if((currentDate.compareTo(mStartTime) > 0)||(currentDate.compareTo(mStartTime)==0)){
                                if((currentDate.compareTo(mEndTime) < 0)||(currentDate.compareTo(mEndTime)==0)){
                                    isEventHappening=true;
                                }else{
                                    isEventHappening=false;
                                }
                            }else{
                                isEventHappening=false;
                            }
                        }

                        if(isRegRequired){
                            // Registration counts as closed once the current moment passes
                            // midnight at the start of the registration end day.
                            if(currentDate.compareTo(mRegEndDate) > 0){
                                isRegClosed=true;
                            }else{
                                isRegClosed=false;
                            }
                        }else{
                            isRegClosed=false;
                        }

                        Log.d(TAG, "Response click: "+
                                "\nisEventExpired["+isEventExpired+"]"+
                                "\nisEventCancelled["+isEventCancelled+"]"+
                                "\nisEventHappening["+isEventHappening+"]"+
                                "\nisRegClosed["+isRegClosed+"]");

                        // Inside this branch the status was A, so expired and cancelled are both
                        // false. The choice is between the STARTED dialog and the edit
                        // confirmation.
                        if(isEventExpired){
                            showEventStatusDialog("EXPIRED");
                        }else if(isEventCancelled){
                            showEventStatusDialog("CANCELLED");
                        }else if(isEventHappening){
                            showEventStatusDialog("STARTED");
                        }else{
                            showEditConfirmDialog();
                        }
                    }else if(isEventExpired){
                        showEventStatusDialog("EXPIRED");
                    }else if(isEventCancelled){
                        showEventStatusDialog("CANCELLED");
                    }

                }catch(Exception e1){
                    e1.printStackTrace();
                }
            }

        }
    }

    /**
     * Opens the system chooser for any file type with request code 1, the attachment branch of
     * onActivityResult. It is reached only after a storage grant.
     */
    private void openFileChooser(){
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("*/*");
        startActivityForResult(getContentIntent, 1);
        CommonUtilities.popupShownFlag = true;
    }

    private void showPhotoSourceDialog() {

        final CharSequence[] options = { getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_choose_from_gallery), getResources().getString(R.string.txt_action_cancel) };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));

        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The chosen option is matched by its text, so each branch depends on the string
                // resources staying different from one another.
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    launchCamera();
                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    pickImage(9);
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * The capture target is img_<timestamp>.jpg in the external storage root, shared through
     * FileProvider. The camera opens only when both storage and camera are granted; otherwise one
     * of the permission paths below runs.
     */
    public void launchCamera(){

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        Calendar c = Calendar.getInstance();
        photoTime = simpleDateFormat.format(c.getTimeInMillis());

        Log.d(TAG, "photoTime : " + photoTime);
        File file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");
        Uri photoUri = FileProvider
                .getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        if(ContextCompat.checkSelfPermission(getActivity(),
                permissions[0])
                == PackageManager.PERMISSION_GRANTED&& ContextCompat.checkSelfPermission(getActivity(),
                permissions[1])
                == PackageManager.PERMISSION_GRANTED){
            startActivityForResult(takePictureIntent, 2);
            CommonUtilities.keypadVisibleFlag=true;
            CommonUtilities.popupShownFlag = true;
        }else{

            // With both rationale checks false, the stored flag separates a first request (ask
            // now) from a permanent denial (send the user to app settings).
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])&& !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1]) ) {
                if (permissionPrefs.getBoolean(permissions[0],false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView tv = new TextView(getActivity());
                    tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    tv.setTextColor(getResources().getColor(R.color.common_text_color));
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setTextSize(18);
                    tv.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(tv);
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Residio<br/><b>Storage</b><br/>This lets Residio storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            openedAppSettings = true;
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 101 has no branch in onActivityResult, so after granting in
                            // settings the user taps the camera icon again.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.show();

                } else {

                    // The result comes back as code 100, which onRequestPermissionsResult does not
                    // act on. The camera opens on the next tap once both permissions are granted.
                    requestPermissions(permissions, 100);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tv);

                String msg="";
                // The first permission whose rationale is not due chooses the message. When both
                // are due, the combined text is used.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    msg="You denied storage access";
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Residio storage and access information like photos on your phone and its SD card."));
                }else if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])){
                    msg="You denied camera access";
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Residio<br/>"));
                }else {
                    msg="You denied camera and storage access";
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of Residio<br/><b>Storage</b><br/>This lets Residio storage and access information like photos on your phone and its SD card."));
                }
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, 100);
                    }
                });
                String message=msg;

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            }
            // remember that the permission has been asked for
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }

    }

    /**
     * Shows one cell per attachment with a type icon, the name and a remove button. It works on
     * the list it was given, which is attachmentItems itself.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        private ArrayList<HashMap<String, String>> attachments = new ArrayList<HashMap<String, String>>();

        public AttachmentAdapter(ArrayList<HashMap<String, String>> att) {
            this.attachments = att;
            Log.d(TAG, "attachList: " + att);
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment3, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Types are matched case-insensitively. Extensions not listed, such as gif, fall back
            // to the generic icon.
            String type = attachments.get(position).get("attachmentType");
            String attachName = attachments.get(position).get("attachmentName");
            final String attachId = attachments.get(position).get("attachmentId");

            if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")) {
                holder.photoView.setImageResource(R.drawable.resources_doc);
            } else if (type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx")) {
                holder.photoView.setImageResource(R.drawable.resources_excel);
            } else if (type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx")) {
                holder.photoView.setImageResource(R.drawable.resources_ppt);
            } else if (type.equalsIgnoreCase("pdf")) {
                holder.photoView.setImageResource(R.drawable.resources_pdf);
            } else if (type.equalsIgnoreCase("txt")) {
                holder.photoView.setImageResource(R.drawable.resources_txt);
            } else if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg")) {
                holder.photoView.setImageResource(R.drawable.resources_image);
            } else if (type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") || type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else {
                holder.photoView.setImageResource(R.drawable.resources_other);
            }

            holder.removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the current row, because the bound position can be
                    // out of date after earlier removals. An attachment added in this session has
                    // an empty id, so removing it adds an empty string to deletedAttachmentIds.
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                    deletedAttachmentIds.add(attachId);
                }
            });

            holder.nameView.setText(attachName);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView photoView;
            public ImageView removeView;
            public TextView nameView;

            public ViewHolder(View view) {
                super(view);
                photoView = (ImageView) view.findViewById(R.id.img_photo);
                removeView = (ImageView) view.findViewById(R.id.img_remove);
                nameView = (TextView) view.findViewById(R.id.tv_attach_name);
            }
        }
    }

    /**
     * Opens a picker once storage is granted. requestCode 10 selects any file (result code 1) and
     * 9 selects a gallery image (result code 9). Without the grant, it shows a rationale, asks for
     * the first time, or points to app settings, then records that the permission was asked for.
     */
    public void pickImage(int requestCode){
        if(ContextCompat.checkSelfPermission(getActivity(),
                permissions[0])
                != PackageManager.PERMISSION_GRANTED){

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tv);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Residio storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            } else if (!permissionPrefs.getBoolean(permissions[0],false)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tv);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Residio storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Code 103 brings the user back through onActivityResult, which opens the
                        // file chooser if storage was granted in settings.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();

                    }
                });

                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            }
            // remember that the permission has been asked for
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }else{

            // Other request codes start nothing, but popupShownFlag is still set below.
            if(requestCode==10){
                Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                getContentIntent.setType("*/*");
                startActivityForResult(getContentIntent, 1);
            }else if (requestCode==9) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(intent, 9);
            }
            CommonUtilities.popupShownFlag = true;
        }
    }

    /**
     * Pops the entry at entryIndex together with every entry above it, using
     * POP_BACK_STACK_INCLUSIVE.
     */
    private void popBackStackToEntry(int entryIndex){
        FragmentManager manager = getActivity().getSupportFragmentManager();

        // entryIndex is looked up only when manager.getBackStackEntryCount() is above zero, so with nothing recorded
        // the call does nothing.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack(manager.getBackStackEntryAt(entryIndex).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pads values below 10 with one zero, so 5 gives "05" and 0 gives "00". Larger values, such as
     * a four-digit year, pass unchanged.
     */
    private static String padTwoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    /**
     * Builds the picker for a field by id: 1 is the one-time date, 2 and 3 are start and end
     * times, 4 and 5 are recurring start and end dates, and 6 and 7 are registration start and end
     * dates. Unknown ids return null. Every caller in this class passes a null dateTime.
     */
    protected Dialog createPickerDialog(int id,String dateTime) {

        switch (id) {

            case 1:
                try {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), oneTimeDateListener, year, month, day);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    // The range runs from now to twelve months ahead. Calendar rolls the month
                    // overflow into the next year, so month index 3 plus 12 becomes index 3 of the
                    // following year.
                    datePicker.setMinDate(calendar.getTimeInMillis());

                    Calendar maxCal = Calendar.getInstance();

                    maxCal.set(year, month + 12, day);
                    datePicker.setMaxDate(maxCal.getTimeInMillis());
                    return datePickerDialog;
                }catch(Exception e){
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), oneTimeDateListener, defaultYear, defaultMonth, defaultDay);
                    return datePickerDialog;
                }

            case 2:
                try{

                    Calendar calendar = Calendar.getInstance();

                    // With the null that callers pass, the picker opens at the current hour with
                    // minute 0, because the minute argument is fixed at 0.
                    if(dateTime!=null) {
                        SimpleDateFormat timeFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
                        Date time = timeFormat.parse(dateTime);

                        calendar.setTime(time);
                    }

                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);

                    return new TimePickerDialog(getActivity(), startTimeListener, hour, 0, false);
                }catch(Exception e){
                    return new TimePickerDialog(getActivity(), startTimeListener, selectedHour, selectedMinute, false);
                }
            case 3:

                try{

                    Calendar calendar = Calendar.getInstance();

                    if(dateTime!=null) {
                        SimpleDateFormat timeFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);
                        Date time = timeFormat.parse(dateTime);

                        calendar.setTime(time);
                    }

                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);

                    return new TimePickerDialog(getActivity(), endTimeListener, hour, 0, false);
                }catch(Exception e){
                    return new TimePickerDialog(getActivity(), endTimeListener, selectedHour, selectedMinute, false);
                }
            case 4:
                try {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), recurringStartDateListener, year, month, day);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    datePicker.setMinDate(calendar.getTimeInMillis());

                    Calendar maxCal = Calendar.getInstance();

                    maxCal.set(year, month + 12, day);
                    datePicker.setMaxDate(maxCal.getTimeInMillis());
                    return datePickerDialog;
                }catch(Exception e){
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), recurringStartDateListener, defaultYear, defaultMonth, defaultDay);
                    return datePickerDialog;
                }
            case 5:
                try {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), recurringEndDateListener, year, month, day);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    datePicker.setMinDate(calendar.getTimeInMillis());

                    Calendar maxCal = Calendar.getInstance();

                    maxCal.set(year, month + 12, day);
                    datePicker.setMaxDate(maxCal.getTimeInMillis());
                    return datePickerDialog;
                }catch(Exception e){
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), recurringEndDateListener, defaultYear, defaultMonth, defaultDay);
                    return datePickerDialog;
                }
            case 6:
                try {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), regStartDateListener, year, month, day);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    datePicker.setMinDate(calendar.getTimeInMillis());

                    Calendar maxCal = Calendar.getInstance();

                    maxCal.set(year, month + 12, day);
                    datePicker.setMaxDate(maxCal.getTimeInMillis());
                    return datePickerDialog;
                }catch(Exception e){
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), regStartDateListener, defaultYear, defaultMonth, defaultDay);
                    return datePickerDialog;
                }

            case 7:
                try {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), regEndDateListener, year, month, day);
                    DatePicker datePicker = datePickerDialog.getDatePicker();
                    datePicker.setMinDate(calendar.getTimeInMillis());

                    Calendar maxCal = Calendar.getInstance();

                    maxCal.set(year, month + 12, day);
                    datePicker.setMaxDate(maxCal.getTimeInMillis());
                    return datePickerDialog;
                }catch(Exception e){
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), regEndDateListener, defaultYear, defaultMonth, defaultDay);
                    return datePickerDialog;
                }
        }
        return null;
    }

    /**
     * The month from the picker is zero-based, hence the + 1 before getMonthName. The 5th with
     * month index 2 becomes "05-", the name of month 3, "-" and the year.
     */
    private DatePickerDialog.OnDateSetListener oneTimeDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            monthText = CommonString.getMonthName(selectedMonth + 1);
            String mDate = padTwoDigits(selectedDay) + "-"
                    + (monthText) + "-" + padTwoDigits(selectedYear);
            dateEdit.setText(mDate);
        }
    };

    /**
     * Recurring dates go into the start and end time fields, because for a recurring event those
     * fields hold dates.
     */
    private DatePickerDialog.OnDateSetListener recurringStartDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            monthText = CommonString.getMonthName(selectedMonth + 1);
            String mDate = padTwoDigits(selectedDay) + "-"
                    + (monthText) + "-" + padTwoDigits(selectedYear);
            startTimeEdit.setText(mDate);
        }
    };

    private DatePickerDialog.OnDateSetListener recurringEndDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            monthText = CommonString.getMonthName(selectedMonth + 1);
            String mDate = padTwoDigits(selectedDay) + "-"
                    + (monthText) + "-" + padTwoDigits(selectedYear);
            endTimeEdit.setText(mDate);
        }
    };

    /**
     * The registration dates follow the same dd-MMM-yyyy layout that validateAndSubmit parses when
     * it compares the registration end.
     */
    private DatePickerDialog.OnDateSetListener regStartDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            monthText = CommonString.getMonthName(selectedMonth + 1);
            String mDate = padTwoDigits(selectedDay) + "-"
                    + (monthText) + "-" + padTwoDigits(selectedYear);
            regStartEdit.setText(mDate);
        }
    };

    private DatePickerDialog.OnDateSetListener regEndDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            monthText = CommonString.getMonthName(selectedMonth + 1);
            String mDate = padTwoDigits(selectedDay) + "-"
                    + (monthText) + "-" + padTwoDigits(selectedYear);
            regEndEdit.setText(mDate);
        }
    };

    /**
     * Converts the picker's 24-hour value to 12-hour text. 0 becomes 12 AM, 12 stays 12 PM and 13
     * becomes 01 PM, with seconds fixed at zero.
     */
    private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {

            selectedHour = hour;
            selectedMinute = minute;
            selectedSecond = 0;
            String am_pm = "";

            if (selectedHour > 12) {
                selectedHour = selectedHour - 12;
                am_pm = " PM";
            }
            else if (selectedHour == 12) {
                am_pm = " PM";
            } else {
                Log.d("Test","1 : "+selectedHour);
                am_pm = " AM";
                if (selectedHour == 0) {
                    selectedHour = 12;
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a",Locale.ENGLISH);
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss",Locale.ENGLISH);
            SimpleDateFormat sdf3 = new SimpleDateFormat("dd-MMM-yyyy",Locale.ENGLISH);

            String prevTime=startTimeEdit.getText().toString();
            Date prevDate=null;

            try {
                prevDate=sdf.parse(prevTime);
            }catch(ParseException e){

                try {
                    prevDate=sdf2.parse(prevTime);
                }catch(ParseException pe){
                    pe.printStackTrace();
                }
                e.printStackTrace();
            }

            String endTime=endTimeEdit.getText().toString();
            Date endDate=null;

            try {
                endDate=sdf.parse(endTime);
            }catch(ParseException e){

                try {
                    endDate=sdf2.parse(endTime);
                }catch(ParseException pe){
                    pe.printStackTrace();
                }
                e.printStackTrace();
            }

            // Writes text such as "09:05:00 AM" or "01:30:00 PM" into the start field, replacing
            // whatever it held before.
            startTimeEdit.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":")
                    .append(padTwoDigits(selectedMinute)).append(":")
                    .append(padTwoDigits(selectedSecond)).append(am_pm));
        }

    };

    /**
     * Same conversion as the start listener, writing to the end field; for example, 23:45 becomes
     * "11:45:00 PM".
     */
    private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {

            selectedHour = hour;
            selectedMinute = minute;
            selectedSecond = 0;
            String am_pm = "";

            if (selectedHour > 12) {
                selectedHour = selectedHour - 12;
                am_pm = " PM";
            }
            else if (selectedHour == 12) {
                am_pm = " PM";
            } else {
                Log.d("Test","1 : "+selectedHour);
                am_pm = " AM";
                if (selectedHour == 0) {
                    selectedHour = 12;
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a",Locale.ENGLISH);
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss",Locale.ENGLISH);
            SimpleDateFormat sdf3 = new SimpleDateFormat("dd-MMM-yyyy",Locale.ENGLISH);

            String mPrevTime=endTimeEdit.getText().toString();
            Date prevDate=null;

            try {
                prevDate=sdf.parse(mPrevTime);
            }catch(ParseException e){

                try {
                    prevDate=sdf2.parse(mPrevTime);
                }catch(ParseException pe){
                    pe.printStackTrace();
                }
                e.printStackTrace();
            }

            String startTime2=startTimeEdit.getText().toString();
            Date startDate2=null;

            try {
                startDate2=sdf.parse(startTime2);
            }catch(ParseException e){

                try {
                    startDate2=sdf2.parse(startTime2);
                }catch(ParseException pe){
                    pe.printStackTrace();
                }
                e.printStackTrace();
            }

            endTimeEdit.setText(new StringBuilder().append(padTwoDigits(selectedHour)).append(":")
                    .append(padTwoDigits(selectedMinute)).append(":")
                    .append(padTwoDigits(selectedSecond)).append(am_pm));

            String mCurrentTime=endTimeEdit.getText().toString();
            Date mCurrentDate=null;

            try {
                mCurrentDate=sdf.parse(mCurrentTime);
            }catch(ParseException e){

                try {
                    mCurrentDate=sdf2.parse(mCurrentTime);
                }catch(ParseException pe){
                    pe.printStackTrace();
                }
                e.printStackTrace();
            }
        }

    };

    /**
     * Fills the type spinner with a placeholder, one-time and recurring. Its listener reshapes the
     * shared start and end fields as time fields or date fields and sets eventType.
     */
    public void setupEventTypeSpinner(){
        eventTypeItems=new String[3];
        eventTypeItems[0] = getResources().getString(R.string.txt_select_type);
        eventTypeItems[1] = getResources().getString(R.string.txt_one_time);
        eventTypeItems[2] = getResources().getString(R.string.txt_recurring);

        eventTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                eventTypeError.setVisibility(View.GONE);
                if(position==1){
                    eventType="ONE";
                    // In edit mode the fields are left alone, because loadEventDetails has already
                    // filled them for the stored type.
                    if(!isEdit) {
                        startTimeEdit.getText().clear();
                        endTimeEdit.getText().clear();
                    }
                    periodLabel.setText(getResources().getString(R.string.txt_time).toUpperCase());
                    eventDetailLayout.setVisibility(View.GONE);
                    startTimeEdit.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icn_clock_2,0);
                    endTimeEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icn_clock_2, 0);
                    startTimeEdit.setHint(getResources().getString(R.string.txt_start_time));
                    endTimeEdit.setHint(getResources().getString(R.string.txt_end_time));
                    oneTimeDateLayout.setVisibility(View.VISIBLE);
                    startTimeEdit.setInputType(InputType.TYPE_DATETIME_VARIATION_TIME);
                    endTimeEdit.setInputType(InputType.TYPE_DATETIME_VARIATION_TIME);
                    startTimeEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createPickerDialog(2,null).show();
                        }
                    });
                    endTimeEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createPickerDialog(3,null).show();
                        }
                    });
                }else if(position==2){
                    eventType="RECURRING";
                    if(!isEdit) {
                        startTimeEdit.getText().clear();
                        endTimeEdit.getText().clear();
                    }
                    periodLabel.setText(getResources().getString(R.string.txt_event_period).toUpperCase());
                    startTimeEdit.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_calendar,0);
                    endTimeEdit.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_calendar,0);
                    startTimeEdit.setHint(getResources().getString(R.string.txt_start_date));
                    endTimeEdit.setHint(getResources().getString(R.string.txt_end_date));
                    eventDetailLayout.setVisibility(View.VISIBLE);
                    oneTimeDateLayout.setVisibility(View.GONE);
                    startTimeEdit.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
                    endTimeEdit.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
                    startTimeEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createPickerDialog(4,null).show();
                        }
                    });
                    endTimeEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createPickerDialog(5,null).show();
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_with_front_change, eventTypeItems) {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v = null;
                // To hide the default select option
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;

                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventTypeSpinner.setAdapter(spinnerArrayAdapter);
        // Selecting 1 makes new events start as one-time. Spinners report a selection through the
        // listener, which sets eventType to ONE.
        eventTypeSpinner.setSelection(1);
    }

    /**
     * Builds the currency list with a placeholder at 0. The listener copies the chosen code into
     * currency, and the placeholder leaves currency unchanged.
     */
    public void setupCurrencySpinner(){
        currencyItems=new String[15];
        currencyItems[0] = getResources().getString(R.string.txt_select_type);
        currencyItems[1] = "AUD";
        currencyItems[2] = "CNY";
        currencyItems[3] = "CZK";
        currencyItems[4] = "DKK";
        currencyItems[5] = "EGP";
        currencyItems[6] = "EUR";
        currencyItems[7] = "HKD";
        currencyItems[8] = "IDR";
        currencyItems[9] = "IQD";
        currencyItems[10] = "JPY";
        currencyItems[11] = "MYR";
        currencyItems[12] = "QAR";
        currencyItems[13] = "SGD";
        currencyItems[14] = "USD";

        regFeeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position==1){
                    currency="AUD";
                }else if(position==2){
                    currency="CNY";
                }else if(position==3){
                    currency="CZK";
                }else if(position==4){
                    currency="DKK";
                }else if(position==5){
                    currency="EGP";
                }else if(position==6){
                    currency="EUR";
                }else if(position==7){
                    currency="HKD";
                }else if(position==8){
                    currency="IDR";
                }else if(position==9){
                    currency="IQD";
                }else if(position==10){
                    currency="JPY";
                }else if(position==11){
                    currency="MYR";
                }else if(position==12){
                    currency="QAR";
                }else if(position==13){
                    currency="SGD";
                }else if(position==14){
                    currency="USD";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        regFeeAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_with_front_change, currencyItems) {

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v = null;
                // To hide the default select option
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;

                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        regFeeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regFeeSpinner.setAdapter(regFeeAdapter);
        // Position 11 is MYR in the array above, so that currency is preselected each time the fee
        // switch turns on.
        regFeeSpinner.setSelection(11);
    }

    /**
     * Confirms a new event. The message replaces [event_name] with the plain name typed in the
     * form, not the encoded one. OK clears the whole back stack and opens the event listing.
     */
    private void showEventAddedDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button yesBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            yesBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try{
            img_icon.setImageResource(R.drawable.dialog_icon_thick);
            String title = getActivity().getResources().getString(R.string.txt_event_added_msg);
            title = title.replace("[event_name]", eventName);
            msg.setText(title);
        }catch(Exception e){
            Log.e(TAG,"" + e.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Fragment eventListingFragment=new EventListingFragment();
                Bundle bundle = new Bundle();
                // The listing receives this form's root origin as its own origin, so it can go
                // back in the same way.
                bundle.putString("FRAGMENT_FROM", fromFragmentRoot);
                eventListingFragment.setArguments(bundle);
                popBackStackToEntry(0);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,eventListingFragment);
                fragmentTransaction.addToBackStack("EventAddEditFragment");
                fragmentTransaction.commit();

            }
        });
    }

    /**
     * Asks before saving an edit. Cancel only closes the dialog and leaves the form open, while
     * Yes calls submitEditEvent, which runs the network checks again.
     */
    private void showEditConfirmDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        LinearLayout layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.btn_negative);
        Button yesBtn = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) dialogView.findViewById(R.id.img_icon);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            cancelBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
            yesBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try{
            cancelBtn.setText(getResources().getString(R.string.txt_action_cancel));
            yesBtn.setText(getResources().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            String editEventMsg=getResources().getString(R.string.txt_event_edited_msg);
            msg.setText(editEventMsg);
        }catch (Exception e){
            Log.e(TAG,"" + e.getMessage());
        }
        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

            }
        });
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                submitEditEvent();
            }
        });
    }

    /**
     * Deletes the removed attachments one request at a time, reading deletedAttachmentIds
     * directly. The list is not cleared, so a later run would send the same ids again.
     */
    private class DeleteEventAttachmentTask extends AsyncTask<Void, Void, Void> {
        WebService webService=new WebService();
        private final String action;
        private final String token;
        private String currentAttachmentId="";

        DeleteEventAttachmentTask(String _action, String _token) {
            action = _action;
            token = _token;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            for (int m = 0; m < deletedAttachmentIds.size(); m++) {

                currentAttachmentId=deletedAttachmentIds.get(m);
                Log.d(TAG, m+" iAttachmentId: " + currentAttachmentId);

                requestParams = new RequestParams();
                requestParams.put("sAction", action);
                requestParams.put("sToken", token);
                requestParams.put("iAttachmentId",currentAttachmentId);
                // Each delete is sent as a GET with the id as a parameter. Only the last
                // response's success stays in the shared field.
                requestParams.put("sRequestType", "GET");

                responseMap = webService.sendRequest(requestParams);
                success = Boolean.parseBoolean(responseMap.get("success").toString());
                Log.d("RESPONSE", String.valueOf(responseMap));
                if (!success) {
                    Log.e(TAG, "Couldn't get any data from the url");
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void parameter) {
            super.onPostExecute(parameter);
            // isAdded checks that the fragment is still attached, since navigation may already
            // have replaced it before the deletions finish.
            if (isAdded()) {
                success.booleanValue();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
