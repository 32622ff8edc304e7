/*
 * Creates a new announcement or edits an existing one, chosen by the "action_type" argument read
 * in onCreate. onCreate loads the session values and, for an edit, the announcement's stored
 * fields. onCreateView binds and fills the form, wires the listeners, sets a default post time and
 * preselects a resident recipient, and the order of those calls matters. The Done button validates
 * the form, builds a comma-separated recipient list and starts AddAnnouncement3Task or
 * EditAnnouncement3Task. Each task sends the announcement request off the main thread, uploads
 * locally picked files through uploadAttachment, and then shows a result dialog that moves to
 * another screen. The attachments list is shared by the file picker result, AttachmentAdapter and
 * both tasks.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.shawnlin.numberpicker.NumberPicker;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonString;
import com.ixririx.pruksa.utils.CommonUtilities;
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

public class EditAnnouncementFragment extends Fragment {

    /**
     * Holds one permission, which is checked before the file picker opens. Index 0 is used both as
     * the permission name and as the key in permissionPreferences that records whether the request
     * has already been made.
     */
    String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * These three action names are sent as "sAction": one to create the announcement, one for each
     * file upload, and one to edit.
     */
    private String addAnnouncement3Action = "addAnnouncement3";
    private String addAttachmentAction = "addAnnouncementAttachment";
    private String editAnnouncement3Action = "editAnnouncement3";
    private NumberPicker numberPicker;
    private ScrollView scrollViewAnnouncement;
    /**
     * Stays true until the owner-and-residents option is first switched on. That first switch-on
     * comes from openResidentSelector's programmatic performClick, so it does not open the
     * resident selection screen.
     */
    private boolean firstRun = true;
    private LinearLayout llAnnouncement, llRecipients, llRecipientAdmin, llRecipientCommittees, llRecipientGuard, llResidents, llResidentOwnerAndResidents, llResidentOnlyOwner, llPostNow;
    private RelativeLayout rlAddAttachment;
    private ImageView imgAdmin, imgCommittees, imgGuard;
    /**
     * These are public static, so they can be reached without a reference to this fragment. Each
     * call to bindViews points them at the views of the most recently inflated layout.
     */
    public static ImageView imgOwnerAndResidents, imgOnlyOwner;
    private ImageButton imgNavigateBack, imgAddAttachment;
    private TextView tvHostName, tvAdmin, tvCommittees, tvGuard, tvCommitteesLabel, tvSubjectCharCount, tvMessageCharCount;
    public static TextView tvOwnerAndResidents, tvOnlyOwner;
    private EditText edtSubject, edtMessage, edtLink, edtPostDateTime;
    private TextInputLayout inputLayoutSubject, inputLayoutMessage, inputLayoutLink, inputLayoutPostDateTime;
    private RecyclerView attachmentRecyclerView;
    private RecyclerView.Adapter attachmentAdapter;
    private RecyclerView.LayoutManager attachmentLayoutManager;
    private RadioButton rbUploadFile, rbAttachLink;
    private Switch switchPostNow;
    public static Switch switchSendToRental;
    private Button btnDone;

    private SharedPreferences appPreferences;
    private SharedPreferences permissionPreferences;
    private SharedPreferences.Editor preferencesEditor;

    SessionManager sessionManager;
    private AlertDialog alertDialog;

    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String actionType;
    private String announcementId;
    private String title;
    private String content;
    private String postNow;
    private String savedPostTime;
    private String shareRent;
    private String status;
    private String shareManagement;
    private String shareResidentOwner;
    private String shareResident;
    private String shareCommittee;
    private String shareSecurity;
    private String residentFlag = "";
    private String defaultRecipientRole = "";
    /**
     * Holds the server ids of attachments removed during an edit. The Done handler joins them into
     * a comma-separated value for EditAnnouncement3Task. Nothing in this class clears the list.
     */
    private ArrayList<String> removedAttachmentIds = new ArrayList<>();
    ArrayList<HashMap<String, String>> attachments = new ArrayList<>();   // attachments shown in the list
    ArrayList<HashMap<String, String>> pendingAttachments = new ArrayList<>();
    /**
     * Holds role codes: ADMIN, COMMITTEE, SECURITY, RESIDENTOWNER or ONLYOWNER. The list is
     * static, so bindViews clears it and starts it with ADMIN each time a view is created. No
     * click listener removes ADMIN.
     */
    public static ArrayList<String> selectedRecipients = new ArrayList<>();
    final int pageSize = 20;
    int pageIndex = 0;
    Boolean postNowFlag = false;
    /**
     * Replaced with a new instance at the start of each task's doInBackground, so values from an
     * earlier submission never carry over.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Holds the most recent response. Both tasks and uploadAttachment overwrite it, so after the
     * upload loop it holds the last upload's response, not the announcement response.
     */
    HashMap<String, Object> responseData;
    /**
     * Result of the main request. Upload failures are recorded in attachmentUploadFailed, so
     * onPostExecute decides on the announcement's result.
     */
    Boolean successFlag;
    /**
     * Reset to false at the start of each task run and set to true by uploadAttachment when a file
     * cannot be read or the server reports failure.
     */
    boolean attachmentUploadFailed = false;

    private String subject;
    private String message;
    /**
     * A JSON array string taken from the "ATTACHMENT" argument during an edit. populateEditFields
     * parses it when it is not empty.
     */
    private String attachmentsJson = "";
    /**
     * Set in populateEditFields from the file value of an entry whose type is LINK. A non-empty
     * value puts the edit form in link mode instead of file mode.
     */
    private String linkUrl = "";
    /**
     * Holds the path resolved from the latest picker result. onActivityResult splits it into the
     * type, name and file entries of one attachment.
     */
    private String filePath = "";
    /**
     * Rebuilt from scratch on each Done tap. AddAnnouncement3Task sends it as sGroupList.
     */
    private String recipientsCsv = "";
    /**
     * Set only in the Add path. It is empty when posting now and otherwise holds the text of the
     * post time field. The LTR dialog formats it into its message.
     */
    private String inputPostTime;
    private final String roleAdmin = "ADMIN", roleCommittee = "COMMITTEE", roleSecurity = "SECURITY";
    /**
     * fragmentFrom decides whether the back button shows or hides the action bar.
     * newAnnouncementId comes from the create response and is attached to each upload.
     */
    private String fragmentFrom, newAnnouncementId;
    /**
     * uploadPending is never read in this class. postNowValid decides whether a scheduled Add is
     * sent or rejected with a toast.
     */
    private boolean uploadPending = false, postNowValid = true;
    /**
     * Read from appPreferences under "arrStreetLevels" only when a resident option is among the
     * recipients. Otherwise it keeps its previous value, which starts empty.
     */
    private String streetLevels = "";
    /**
     * The picked date fields are written by dateSetListener. The current fields are set by
     * setDefaultPostTime and used by createDatePickerDialog's fallback dialog.
     */
    private int pickedYear, currentYear;
    private int pickedMonth, currentMonth;
    private int pickedDay, currentDay;
    private int hourOfDay, minuteOfHour, secondOfMinute;
    private String monthLabel;

    /**
     * Turns a picker Uri into a file system path. On API 19 and above, document Uris are handled
     * by their provider. A primary external storage document is joined to the storage root. A
     * downloads document becomes a public downloads content Uri with its numeric id. A media
     * document becomes its MediaStore table with an "_id" selection. Any resulting content Uri is
     * then queried for the "_data" column, and a file Uri returns its own path.
     */
    @SuppressLint("NewApi")
    public static String getFilePath(Context context, Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // Other volumes fall through to the query below. "primary:Download/a.pdf" maps to
                // <external storage>/Download/a.pdf.
                String[] split = docId.split(":");
                // A document id from another volume has a first part other than "primary". It
                // skips this return and reaches the content query with the document Uri unchanged.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // A non-numeric id makes Long.valueOf throw. The exception leaves this method, and
                // onActivityResult catches it and shows the attachment failure dialog.
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];

                // A media type other than image, video or audio leaves uri as the document Uri,
                // which is still queried with the "_id" selection set below.
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // The part after the colon is the row id, so the query selects that single row of
                // the chosen MediaStore table.
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }

        // Document Uris rewritten above reach this branch too. For them, selection and
        // selectionArgs may already be set by the media case.
        if ("content".equalsIgnoreCase(uri.getScheme())) {     // MediaStore (and general)
            String[] projection = {"_data"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                // If the provider has no "_data" column, this throws, and a null cursor throws on
                // this call as well. The empty catch turns both cases into a null result.
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst())
                    return cursor.getString(column_index);
            } catch (Exception e) {
                // Eat it
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) // File
            return uri.getPath();
        // Null is returned for schemes other than content and file, for a query with no rows, and
        // after any exception in the query.
        return null;
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Reads a time written as "dd-MMM-yyyy, hh:mm a" with English month names and rewrites it with
     * spaces in place of the hyphens, in the device locale. If parsing fails, the stack trace is
     * printed and null is returned.
     */
    public static String formatPostTime(String postTime){
        SimpleDateFormat spf = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
        SimpleDateFormat resf = new SimpleDateFormat("dd MMM yyyy, hh:mm a");
        String res = null;
        try {
            if (postTime != "null") {
                res = resf.format(spf.parse(postTime));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Shows a non-cancelable dialog keyed by a three-letter status. ANN and ATT show an alert icon
     * with the announcement or attachment failure text. NOW, LTR and EDT show a tick with success
     * text, and LTR fills the "[date, time]" placeholder with the formatted post time. OK leads to
     * the announcement list for NOW and LTR and to the announcement's detail for EDT. For ANN and
     * ATT it only dismisses the dialog.
     */
    private void showResultDialog(final String status) {
        View alertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(alertView);
        dialogBuilder.setCancelable(false);
        LinearLayout layoutRoot = (LinearLayout) alertView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) alertView.findViewById(R.id.img_icon);
        Button btnOK = (Button) alertView.findViewById(R.id.btn_ok);
        TextView txtMsg = (TextView) alertView.findViewById(R.id.tv_msg);
        // The rounded background drawables are applied only on API 21 and above. Older devices
        // keep the layout's own backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= 21){
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOK.setBackgroundResource(R.drawable.common_dialog_button);
        }
        String msg = "";

        try {
            if (status.equalsIgnoreCase("ANN")){
                imgIcon.setImageResource(R.drawable.icon_alert);
                msg = getResources().getString(R.string.txt_upload_announcement_failed_msg);
                txtMsg.setText(msg);
            } else if (status.equalsIgnoreCase("ATT")){
                imgIcon.setImageResource(R.drawable.icon_alert);
                msg = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                txtMsg.setText(msg);
            } else if (status.equalsIgnoreCase("NOW")){
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                msg = getResources().getString(R.string.txt_announcement_now_success_msg);
                txtMsg.setText(msg);
            } else if (status.equalsIgnoreCase("LTR")){
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                String formatedPostTime = formatPostTime(inputPostTime).toUpperCase();
                // formatPostTime returns null when inputPostTime does not parse. toUpperCase then
                // throws, the catch below logs it, and the dialog shows with no message text.
                msg = getResources().getString(R.string.txt_announcement_later_success_msg).replace("[date, time]", formatedPostTime);
                txtMsg.setText(msg);
            } else if (status.equalsIgnoreCase("EDT")){
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                msg = getResources().getString(R.string.txt_announcement_edit_success_msg);
                txtMsg.setText(msg);
            }
        } catch (Exception e) {
            Log.e("EditAnnouncementFragment", "" + e.getMessage());
        }
        alertDialog = dialogBuilder.create();
        // The window background is made transparent so only the inflated layout's background is
        // visible around the content.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
                FragmentTransaction fragmentTransaction = null;
                if((status.equalsIgnoreCase("NOW")) ||(status.equalsIgnoreCase("LTR"))){
                    Fragment fragment = new AnnouncementNewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM","EditAnnouncementFragment");
                    fragment.setArguments(bundle);
                    // popBackStack first clears every back stack entry. The list screen is then
                    // pushed as the only entry, so back from it does not return to this form.
                    popBackStack();
                    fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.addToBackStack("EditAnnouncementFragment");
                    fragmentTransaction.commit();
                } else if (status.equalsIgnoreCase("EDT")){
                    Fragment fragment = new ViewAnnouncementFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM","EditAnnouncementFragment");
                    bundle.putString("announcementId",announcementId);
                    fragment.setArguments(bundle);
                    // The detail screen replaces this form without adding a back stack entry.
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }


            }
        });
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_announcement, container, false);

        // These preferences hold values such as "arrStreetLevels", which the Done handler reads.
        // They are wiped through preferencesEditor after a successful send, on back navigation and
        // when a resident option is deselected.
        appPreferences = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);
        preferencesEditor = appPreferences.edit();

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        //Binding UI references
        bindViews(view);

        //Set listener
        setListeners();

        //Set default post date time
        setDefaultPostTime();

        //Preselect the owner and residents recipient
        openResidentSelector();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {

                try {
                    Uri uri = data.getData();
                    // A null path makes new File(null) below throw. The catch then shows the
                    // attachment failure dialog.
                    filePath = getFilePath(getActivity(), uri);


                    HashMap<String, String> hashMap = new HashMap<>();
                    // Compared in bytes: any file over 25 MiB shows the attachment failure dialog.
                    if (new File(filePath).length() > 25L * 1048576) {
                        showResultDialog("ATT");
                    } else {

                        // A path with no dot makes this substring(-1) throw. The catch turns that
                        // into the attachment failure dialog.
                        Log.d("EditAnnouncementFragment", "format: " + filePath.substring(filePath.lastIndexOf(".")));
                        // The type is the text after the last dot and the name is the text after
                        // the last slash. For example, "/storage/docs/report.pdf" gives the type
                        // "pdf" and the name "report.pdf". These entries have no "attachmentId",
                        // which marks them as local files for the upload loops.
                        hashMap.put("attachmentType", filePath.substring(filePath.lastIndexOf(".") + 1));
                        hashMap.put("attachmentFile", filePath);
                        hashMap.put("attachmentName", filePath.substring(filePath.lastIndexOf("/") + 1));
                        attachments.add(hashMap);

                        // The add button is hidden once five files are listed, which caps new
                        // picks at five.
                        if (attachments.size() >= 5) {
                            imgAddAttachment.setVisibility(View.GONE);
                        } else {
                            imgAddAttachment.setVisibility(View.VISIBLE);
                        }

                        // A new adapter is built over the same list each time, so the adapter and
                        // the fragment share the one attachments list.
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentRecyclerView.setAdapter(attachmentAdapter);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showResultDialog("ATT");
                }
            }
        } else if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    openFilePicker();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    // User refused to grant permission.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);

                    builder.setMessage("This lets Larkfield store and access information like photos on your phone and its SD card.");

                    // Set up the buttons
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    102);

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
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Called from doInBackground, so it runs off the main thread, and the response is read right
     * after sendRequest returns. A failure is logged and recorded in attachmentUploadFailed; the
     * caller's loop carries on with the next file.
     */
    public void uploadAttachment(String attachmentFile, String announcementId) {

        WebService webService = new WebService();
        // This local RequestParams shadows the field, so an upload never disturbs the parameters
        // the running task built for the announcement.
        RequestParams requestParams = new RequestParams();
        requestParams.put("sAction", addAttachmentAction);
        requestParams.put("sToken", token);
        requestParams.put("sRequestType", "POST");
        requestParams.put("iAnnouncementId",announcementId);

        // An empty path sends the request with no attachment1 part. A missing file is recorded
        // as a failure and no request is sent.
        if (!attachmentFile.equals("")) {
            try {
                requestParams.put("attachment1", new File(attachmentFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                attachmentUploadFailed = true;
                return;
            }
        }

        // The call blocks this background thread until the server answers. Uploads in the callers'
        // loops therefore run one after another, in list order.
        responseData = webService.sendRequest(requestParams);
        boolean uploaded = Boolean.parseBoolean(responseData.get("success").toString());
        Log.d("RESPONSE", String.valueOf(responseData));

        if (!uploaded) {
            attachmentUploadFailed = true;
            Log.e("EditAnnouncementFragment", "Couldn't get any data from the url");
        }
    }

    /**
     * Checks the network first and host reachability second, then starts the create task. Either
     * failure dismisses the progress dialog and shows a non-cancelable message instead.
     */
    public void addAnnouncement(String shareRent, String postNow, String postTime, String arrStreetLevel, String link) {
        String msg = "";
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new AddAnnouncement3Task(addAnnouncement3Action, token, subject, message, recipientsCsv, shareRent, postNow, postTime, arrStreetLevel, link).execute();
                // The logged-out flag is reset only on the path that actually starts the task.
                CommonUtilities.loggedOutFlag = false;
            } else {
                // Lost host
                CommonUtilities.dismissProgressDialog();
                msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            // No internet connection
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    /**
     * Needs actionType, so it must run after onCreate. Besides looking up views, it sets up the
     * horizontal attachment list, marks the committee option as required with a red asterisk,
     * uppercases the hints, resets the recipient list, and chooses the title and button text by
     * action type.
     */
    public void bindViews(View view) {
        tvHostName = (TextView) view.findViewById(R.id.tv_host_name);
        imgNavigateBack = (ImageButton) view.findViewById(R.id.img_navigate_back);
        llAnnouncement = (LinearLayout) view.findViewById(R.id.ll_announcement);
        scrollViewAnnouncement = (ScrollView) view.findViewById(R.id.sv_announcement);

        // Recipients Section
        llRecipients = (LinearLayout) view.findViewById(R.id.ll_recipients);
        llRecipientAdmin = (LinearLayout) view.findViewById(R.id.ll_recipient_admin);
        llRecipientCommittees = (LinearLayout) view.findViewById(R.id.ll_recipient_committees);
        llRecipientGuard = (LinearLayout) view.findViewById(R.id.ll_recipient_guard);
        imgAdmin = (ImageView) view.findViewById(R.id.img_admin);
        imgCommittees = (ImageView) view.findViewById(R.id.img_committees);
        imgGuard = (ImageView) view.findViewById(R.id.img_guard);

        tvAdmin = (TextView) view.findViewById(R.id.tv_admin);
        tvCommittees = (TextView) view.findViewById(R.id.tv_committees);
        tvGuard = (TextView) view.findViewById(R.id.tv_guard);
        tvCommitteesLabel = (TextView) view.findViewById(R.id.txt_announcement_committees);

        // Residents Section
        llResidents = (LinearLayout) view.findViewById(R.id.ll_residents);
        llResidentOwnerAndResidents = (LinearLayout) view.findViewById(R.id.ll_resident_owner_and_residents);
        llResidentOnlyOwner = (LinearLayout) view.findViewById(R.id.ll_resident_only_owner);
        imgOwnerAndResidents = (ImageView) view.findViewById(R.id.img_owner_and_residents);
        imgOnlyOwner = (ImageView) view.findViewById(R.id.img_only_owner);
        tvOwnerAndResidents = (TextView) view.findViewById(R.id.tv_owner_and_residents);
        tvOnlyOwner = (TextView) view.findViewById(R.id.tv_only_owner);
        switchSendToRental = (Switch) view.findViewById(R.id.sw_send_to_rental);

        inputLayoutSubject = (TextInputLayout) view.findViewById(R.id.input_layout_subject);
        inputLayoutMessage = (TextInputLayout) view.findViewById(R.id.input_layout_message);
        edtSubject = (EditText) view.findViewById(R.id.edt_subject);
        edtMessage = (EditText) view.findViewById(R.id.edt_message);
        tvSubjectCharCount = (TextView) view.findViewById(R.id.tv_count_subject_char);
        tvMessageCharCount = (TextView) view.findViewById(R.id.tv_count_message_char);

        // Attachment
        rlAddAttachment = (RelativeLayout) view.findViewById(R.id.rl_add_attachment);
        imgAddAttachment = (ImageButton) view.findViewById(R.id.img_add_attachment);
        attachmentRecyclerView = (RecyclerView) view.findViewById(R.id.rv_attachment);

        // Link
        rbUploadFile = (RadioButton) view.findViewById(R.id.rb_upload_file);
        rbAttachLink = (RadioButton) view.findViewById(R.id.rb_attach_link);
        inputLayoutLink = (TextInputLayout) view.findViewById(R.id.input_layout_link);
        edtLink = (EditText) view.findViewById(R.id.edt_link);

        llPostNow = (LinearLayout) view.findViewById(R.id.ll_post_now);
        switchPostNow = (Switch) view.findViewById(R.id.sw_post_now);
        inputLayoutPostDateTime = (TextInputLayout) view.findViewById(R.id.input_layout_post_date_time);
        edtPostDateTime = (EditText) view.findViewById(R.id.edt_post_date_time);

        btnDone = (Button) view.findViewById(R.id.btn_done);

        // A fixed-size horizontal list. Its adapter is attached only once there are attachments to
        // show.
        attachmentRecyclerView.setHasFixedSize(true);
        attachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecyclerView.setLayoutManager(attachmentLayoutManager);

        // The asterisk is appended as an HTML font tag, so Html.fromHtml is needed to render it in
        // color.
        tvCommittees.setText(Html.fromHtml(tvCommittees.getText() + "<font color='#FA0E0E'>*</font>"));
        tvCommitteesLabel.setText(Html.fromHtml("<font color='#FA0E0E'>*</font>" + tvCommitteesLabel.getText()));
        inputLayoutSubject.setHint(getResources().getString(R.string.txt_subject).toUpperCase());
        inputLayoutMessage.setHint(getResources().getString(R.string.txt_message).toUpperCase());
        inputLayoutLink.setHint(getResources().getString(R.string.txt_attach_link).toUpperCase());

        //Default recipient list
        selectedRecipients.clear();
        // ADMIN is the starting recipient. Because no listener removes it, it stays first in the
        // recipient list and in recipientsCsv.
        selectedRecipients.add("ADMIN");

        if (actionType.equalsIgnoreCase("Add")) {
            tvHostName.setText(getResources().getString(R.string.txt_add_announcement));
            btnDone.setText(getResources().getString(R.string.txt_action_create));
        } else if (actionType.equalsIgnoreCase("Edit")) {
            tvHostName.setText(getResources().getString(R.string.txt_edit_announcement));
            btnDone.setText(getResources().getString(R.string.txt_save));
            // This runs before setListeners, so the radio and switch changes made by
            // populateEditFields fire no listeners. That is why populateEditFields also sets the
            // related visibilities by hand.
            populateEditFields();
        }
    }

    /**
     * Makes the same network and host checks as addAnnouncement. The edit request carries only
     * subject, message, link and removed attachment ids, which is why the recipient and schedule
     * controls are locked in edit mode.
     */
    public void editAnnouncement(String link, String removedAttachmentIds) {
        String msg = "";
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new EditAnnouncement3Task(editAnnouncement3Action, token, subject, message, link, removedAttachmentIds, announcementId).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                // Lost host
                CommonUtilities.dismissProgressDialog();
                msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        } else {
            // No internet connection
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPreferences = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);


        sessionManager = new SessionManager(getActivity().getApplicationContext());

        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // defaultRecipientRole becomes ADMIN only for Owner and Staff users. For any other user
        // type it keeps its empty starting value.
        boolean userOwner = userType.equalsIgnoreCase("Owner");
        boolean userStaff = userType.equalsIgnoreCase("Staff");

        if (userOwner || userStaff) {
            defaultRecipientRole = "ADMIN";
        }

        Bundle data = getArguments();
        fragmentFrom = data.getString("FRAGMENT_FROM");
        actionType = data.getString("action_type");

        if (actionType.equalsIgnoreCase("Edit")) {
            announcementId = data.getString("announcementId");
            title = data.getString("title");
            content = data.getString("content");
            postNow = data.getString("postNow");
            savedPostTime = data.getString("postTime");
            shareRent = data.getString("shareRent");
            status = data.getString("status");
            shareManagement = data.getString("shareManagement");
            shareResidentOwner = data.getString("shareResidentOwner");
            shareResident = data.getString("shareResident");
            shareCommittee = data.getString("shareCommittee");
            shareSecurity = data.getString("shareSecurity");
            residentFlag = data.getString("RESIDENT");
            attachmentsJson = data.getString("ATTACHMENT");
        }
        Log.d("EditAnnouncementFragment", "bundle: " + data);
    }

    public void hideKeyboard(View view) {
        // Hides the soft keyboard using the window token of the given view, so the view must be
        // attached to a window.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void openFilePicker() {
        // Opens any openable file of any MIME type. Request code 1 routes the result to the
        // attachment branch of onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.popupShownFlag = true;
    }

    private void openResidentSelector(){
        // In edit mode populateEditFields has disabled this layout, so no preselection happens. In
        // add mode the click marks owner-and-residents and uses up firstRun without opening the
        // selection screen.
        if (llResidentOwnerAndResidents.isEnabled()) {
            llResidentOwnerAndResidents.performClick();
        }
        // A new selection fragment is created only to call init with the application context. It
        // is not added to any fragment manager here.
        AnnouncementSelectResidentsFragment selectResidentDialog = new AnnouncementSelectResidentsFragment();
        selectResidentDialog.init(getActivity().getApplicationContext());
    }

    public void showSelectResidentsFragment(){
        // Hides this form instead of replacing it, so its fields and attachment list survive. The
        // selection screen is added above it with a back stack entry, so back returns to the
        // filled form.
        AnnouncementSelectResidentsFragment fragment;
        fragment = new AnnouncementSelectResidentsFragment();
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.hide(EditAnnouncementFragment.this);
        fragmentTransaction.add(R.id.frame_container, fragment);
        fragmentTransaction.addToBackStack("EditAnnouncementFragment");
        fragmentTransaction.commit();
    }

    /**
     * When the permission is missing, one of three paths runs. A rationale dialog appears if
     * Android asks for one. The plain request is made if it has never been made before. Otherwise
     * a dialog leads to the app settings screen. With the permission granted, the picker opens
     * directly with request code 1.
     */
    public void checkStoragePermissionAndPick() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0])
                != PackageManager.PERMISSION_GRANTED) {

            // ask permissions here using below code
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])) {

                // Both ALLOW buttons re-request with code 102, so the answer returns to
                // onRequestPermissionsResult.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView title = new TextView(getActivity());

                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage(Html.fromHtml(("<b>Storage</b><br/>This lets Larkfield storage and access information like photos on your phone and its SD card.")));

                // Set up the buttons
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                102);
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
            } else if (!permissionPreferences.getBoolean(storagePermissions[0], false)) {
                // just request the permission
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);

            } else {
                // You already asked for permission.Goto app permission, Storage
                // need to be permitted for the app
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // This dialog covers a request made before with no rationale offered, where a new
                // request would not show a prompt. APP SETTINGS opens the app's detail screen with
                // code 103.
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage(Html
                        .fromHtml(("<b>Storage</b><br/>This lets Larkfield storage and access "
                                + "information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below")
                                + " and activate Storage under the Permissions menu."));

                // Set up the buttons
                builder.setPositiveButton("APP SETTINGS",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Intent intent = new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 103);
                                Toast.makeText(getActivity(), "Go to Permissions to Grant Storage",
                                        Toast.LENGTH_SHORT).show();

                            }
                        });
                builder.setNegativeButton("NOT NOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access",
                                        Toast.LENGTH_SHORT).show();

                            }
                        });

                builder.show();


            }

            // The "asked" flag is written after every path where the permission is missing, so the
            // plain request is made only on the first attempt.
            SharedPreferences.Editor editor = permissionPreferences.edit();
            editor.putBoolean(storagePermissions[0], true);
            editor.commit();
        } else {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // These steps repeat openFilePicker: the same intent, request code 1 and popup flag.
            startActivityForResult(intent, 1);
            CommonUtilities.popupShownFlag = true;
        }
    }

    /**
     * Only id 1 builds a dialog; any other id returns null. The range runs from now to twelve
     * months ahead, and picking a date triggers dateSetListener. currentDate is not read.
     */
    protected Dialog createDatePickerDialog(int id, String currentDate) {
        if (id == 1) {
            try {
                Calendar cal = Calendar.getInstance();

                //Format date properly
                int currentYear = cal.get(Calendar.YEAR);
                int currentMonth = cal.get(Calendar.MONTH);
                int currentDay = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, currentYear, currentMonth, currentDay);
                DatePicker datePicker = datePickerDialog.getDatePicker();
                // The minimum is the current instant, so earlier days cannot be chosen.
                datePicker.setMinDate(cal.getTimeInMillis());

                Calendar maxDate = Calendar.getInstance();
                // Calendar is lenient, so a month index past 11 rolls into the next year. For
                // example, index 3 plus 12 gives 15, which becomes index 3 of the following year,
                // one year ahead.
                maxDate.set(currentYear, currentMonth + 12, currentDay);
                datePicker.setMaxDate(maxDate.getTimeInMillis());
                return datePickerDialog;

            } catch (Exception ex) {
                // The fallback dialog has no minimum or maximum date. It starts from the field
                // values set by setDefaultPostTime.
                return new DatePickerDialog(getActivity(), dateSetListener, currentYear, currentMonth, currentDay);
            }
        }
        return null;
    }

    /**
     * Default schedule is the next full hour, minutes always "00". At 14:37 the hour becomes 15
     * and prints "3:00 PM"; at 11:xx it becomes 12 and prints "12:00 PM". At 23:xx it rolls over
     * to the next date and prints "12:00 AM".
     */
    public void setDefaultPostTime(){
        // Adding one hour lets Calendar carry over into the date, month and year. That is how
        // 23:xx becomes the next day.
        Calendar mcurrentTime = Calendar.getInstance();
        mcurrentTime.add(Calendar.HOUR_OF_DAY, 1);
        currentYear   = mcurrentTime.get(Calendar.YEAR);
        currentMonth  = mcurrentTime.get(Calendar.MONTH);
        currentDay    = mcurrentTime.get(Calendar.DAY_OF_MONTH);
        hourOfDay     = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        minuteOfHour  = mcurrentTime.get(Calendar.MINUTE);
        secondOfMinute = mcurrentTime.get(Calendar.SECOND);
        // getMonthName takes a month from 1 to 12, while Calendar months start at 0.
        monthLabel    = CommonString.getMonthName(currentMonth + 1);
        String amPmLabel = "";

        //Check the am/pm
        if (hourOfDay > 12){
            // Hours 13 to 23 become 1 to 11 PM. For example, 15 becomes 3 with " PM".
            hourOfDay = hourOfDay - 12;
            amPmLabel = " PM";
        } else if (hourOfDay == 12){
            amPmLabel = " PM";
        } else if (hourOfDay == 0){
            hourOfDay = 12;
            amPmLabel = " AM";
        } else {
            amPmLabel = " AM";
        }

        // The text follows "dd-MMM-yyyy, h:00 a". This is the layout that setExpiryTime and the
        // Done handler parse with "dd-MMM-yyyy, hh:mm a". The hour has no leading zero, which the
        // parser accepts.
        edtPostDateTime.setText(
            new StringBuilder()
                    .append(padTwoDigits(currentDay)).append("-")
                    .append(monthLabel).append("-")
                    .append(padTwoDigits(currentYear)).append(", ")
                    .append(hourOfDay).append(":")
                    .append("00").append(amPmLabel)
        );
    }

    /**
     * Stores the picked date and writes it with a "12:00 AM" placeholder time. setExpiryTime can
     * then parse the field before the hour picker replaces the time.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker arg0, int pickedYear, int pickedMonth,
                              int pickedDay) {
            EditAnnouncementFragment.this.pickedYear = pickedYear;
            EditAnnouncementFragment.this.pickedMonth = pickedMonth;
            EditAnnouncementFragment.this.pickedDay = pickedDay;

            monthLabel = CommonString.getMonthName(EditAnnouncementFragment.this.pickedMonth + 1);

            StringBuilder sb = new StringBuilder();
            sb.append(padTwoDigits(EditAnnouncementFragment.this.pickedDay));
            sb.append("-");
            sb.append(monthLabel);
            sb.append("-");
            sb.append(padTwoDigits(EditAnnouncementFragment.this.pickedYear));

            edtPostDateTime.setText(sb.toString() + ", 12:00 AM");
            // The hour is chosen in a second dialog, so the date and hour are picked in two steps.
            showTimePickerDialog();
        }
    };

    /**
     * Takes the date back out of the field and writes it in uppercase, then appends the picker's
     * hour, ":00" and the given AM or PM. For example, hour 3 with " PM" gives "..., 3:00 PM". It
     * needs numberPicker from showTimePickerDialog. If the field does not parse, the text is left
     * unchanged.
     */
    private void setExpiryTime(String amPm){
        String curDateTime = edtPostDateTime.getText().toString();
        SimpleDateFormat spf2 = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
        SimpleDateFormat resf2 = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        Date newDate2  = null;
        try {
            newDate2 = spf2.parse(curDateTime);
            String res2 = resf2.format(newDate2).toUpperCase();
            edtPostDateTime.setText(res2 +", "+
                    new StringBuilder()
                            .append(String.valueOf(numberPicker.getValue())).append(":")
                            .append("00").append(amPm)
            );

            Log.d("EditAnnouncementFragment","expiry time: "+edtPostDateTime.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a leading zero below 10, so 7 gives "07" and 12 gives "12". A four-digit year passes
     * through unchanged.
     */
    private static String padTwoDigits(int number) {
        if (number >= 10){
            return String.valueOf(number);
        } else {
            return "0" + String.valueOf(number);
        }
    }

    /**
     * Offers whole hours only, 1 to 12 on a wrapping wheel. Tapping AM or PM commits the hour and
     * closes the dialog. Closing it any other way leaves the "12:00 AM" placeholder from
     * dateSetListener.
     */
    private void showTimePickerDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_number_picker);

        TextView tvAm = (TextView) dialog.findViewById(R.id.tv_am);
        TextView tvPm = (TextView) dialog.findViewById(R.id.tv_pm);

        numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        numberPicker.setMaxValue(12);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setTextSize(getResources().getDimension(R.dimen.common_font_size));
        numberPicker.setDividerColor(getResources().getColor(R.color.common_text_color));
        numberPicker.setTextColor(getResources().getColor(R.color.common_text_color_new));
        numberPicker.setSelectedTextColor(getResources().getColor(R.color.common_text_color));
        tvAm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpiryTime(" AM");
                dialog.dismiss();
            }
        });
        tvPm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpiryTime(" PM");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void popBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Popping inclusively to the first entry empties the whole back stack. With no
            // entries, nothing happens.
            int id = fm.getBackStackEntryAt(0).getId();
            fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Copies the submission values when it is built, encoding subject and message with encodeText.
     * doInBackground sends the create request and then uploads each listed file against the id the
     * server returns. onPostExecute shows the result dialog.
     */
    private class AddAnnouncement3Task extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String token;
        private final String subject;
        private final String message;
        private final String groupList;
        private final String includeRent;
        private final String postNow;
        private final String postTime;
        private final String arrStreetLevel;
        private final String link;
        private final String action;

        AddAnnouncement3Task(String action, String token, String subject, String message, String groupList, String shareRent, String postNow, String postTime, String arrStreetLevel, String link) {
            this.action = action;
            this.token = token;
            this.subject = CommonUtilities.encodeText(subject);
            this.message = CommonUtilities.encodeText(message);
            this.groupList = groupList;
            this.includeRent = shareRent;
            this.postNow = postNow;
            this.postTime = postTime;
            this.arrStreetLevel = arrStreetLevel;
            Log.d("EditAnnouncementFragment :",arrStreetLevel);
            this.link = link;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // attachmentUploadFailed is reset here, before any upload, so a failure from an
            // earlier run cannot show up again.
            requestParams = new RequestParams();
            attachmentUploadFailed = false;
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sRequestType", "GET");
            requestParams.put("sSubject", this.subject);
            requestParams.put("sMessage", this.message);
            requestParams.put("sIncludeRent", includeRent);
            requestParams.put("sPostNow", postNow);
            requestParams.put("sPostTime", postTime);
            requestParams.put("arrStreetLevels", arrStreetLevel);
            requestParams.put("sLink",link);


            // sGroupList is left out of the request when the recipient list is empty.
            if (!groupList.equals("")) {
                requestParams.put("sGroupList", groupList);
            }


            responseData = webService.sendRequest(requestParams);
            successFlag = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (successFlag) {
                try {
                    // The new id is read from data.iAnnouncementId. If the data is not valid JSON
                    // or lacks that key, the exception is logged, successFlag stays true and no
                    // file is uploaded.
                    JSONObject data = new JSONObject(responseData.get("data").toString());
                    newAnnouncementId = data.getString("iAnnouncementId");

                    // Every entry is uploaded in order. A failed upload only sets
                    // attachmentUploadFailed, so the loop carries on with the rest.
                    if (attachments.size() > 0) {
                        for (int j = 0; j < attachments.size(); j++) {
                            uploadAttachment(attachments.get(j).get("attachmentFile"),newAnnouncementId);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EditAnnouncementFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EditAnnouncementFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            // Done is disabled while the task runs, so another tap cannot start a second
            // submission.
            if (btnDone.isEnabled()) {
                btnDone.setEnabled(false);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed even when the fragment has been detached. isAdded
            // then guards every step that needs resources or an activity.
            CommonUtilities.dismissProgressDialog();

            // In both tasks the dialog shown follows successFlag, the result of the announcement
            // request. Failed attachment uploads add a toast.
            if (isAdded()) {
                if (successFlag) {
                    // Clears every entry in appPreferences, including the stored street levels,
                    // once the announcement is accepted.
                    preferencesEditor.clear();
                    preferencesEditor.commit();
                    if (attachmentUploadFailed) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_upload_attachment_failed_msg), Toast.LENGTH_LONG).show();
                    }

                    // A "Y" sPostNow leads to the NOW dialog and anything else to the scheduled
                    // LTR dialog.
                    if(postNow.equalsIgnoreCase("Y")){
                        showResultDialog("NOW");
                    } else {
                        showResultDialog("LTR");
                    }

                } else {
                    // Done is re-enabled only on failure so the user can retry. On success it
                    // stays disabled because the dialog moves to another screen.
                    if (!btnDone.isEnabled()) {
                        btnDone.setEnabled(true);
                    }
                    showResultDialog("ANN");
                }
            }
        }
    }

    /**
     * Sends the edit request with the stored announcement id. After success it uploads the files
     * picked during this edit. Its result handling matches the create task except that success
     * always shows the EDT dialog.
     */
    private class EditAnnouncement3Task extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String token;
        private final String subject;
        private final String message;
        private final String attachmentIds;
        private final String link;
        private final String action;
        private final String announcementId;

        EditAnnouncement3Task(String action, String token, String subject, String message, String link, String attachmentIds, String announcementId) {
            this.action = action;
            this.token = token;
            this.subject = CommonUtilities.encodeText(subject);
            this.message = CommonUtilities.encodeText(message);
            this.link = link;
            this.attachmentIds = attachmentIds;
            this.announcementId = announcementId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            attachmentUploadFailed = false;
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sRequestType", "GET");
            requestParams.put("sSubject", this.subject);
            requestParams.put("sMessage", this.message);
            requestParams.put("sLink", link);
            requestParams.put("iAnnouncementId", announcementId);

            // arrAttachmentIds is added only when the Done handler joined at least one removed id.
            if (!attachmentIds.equals("")) {
                requestParams.put("arrAttachmentIds",attachmentIds);
            }


            responseData = webService.sendRequest(requestParams);
            successFlag = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (successFlag) {
                // The loop uploads only entries picked in this session. Those loaded from the
                // server in populateEditFields have an "attachmentId", and their "attachmentFile"
                // holds the server's value, not a local path.
                if (attachments.size() > 0) {
                    // The files upload against the existing announcement id, since the edit
                    // response is not parsed for a new one.
                    for (int j = 0; j < attachments.size(); j++) {
                        if (attachments.get(j).get("attachmentId") == null) {
                            uploadAttachment(attachments.get(j).get("attachmentFile"),announcementId);
                        }
                    }
                }
            } else {
                Log.e("EditAnnouncementFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            if (btnDone.isEnabled()) {
                btnDone.setEnabled(false);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            if (isAdded()) {
                if (successFlag) {
                    preferencesEditor.clear();
                    preferencesEditor.commit();
                    if (attachmentUploadFailed) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_upload_attachment_failed_msg), Toast.LENGTH_LONG).show();
                    }
                    showResultDialog("EDT");

                } else {
                    if (!btnDone.isEnabled()) {
                        btnDone.setEnabled(true);
                    }
                    showResultDialog("ANN");
                }
            }
        }
    }

    /**
     * The constructor replaces the starting empty list with the fragment's own list. Removals made
     * here therefore change the list the tasks upload from.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
        private ArrayList<HashMap<String, String>> attachments = new ArrayList<HashMap<String, String>>();

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            this.attachments = attachments;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgPhoto, imgRemove;
            public TextView tvAttachName;

            public ViewHolder(View view) {
                super(view);
                imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
                imgRemove = (ImageView) view.findViewById(R.id.img_remove);
                tvAttachName = (TextView) view.findViewById(R.id.tv_attach_name);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment, parent, false);

            AttachmentAdapter.ViewHolder viewHolder = new AttachmentAdapter.ViewHolder(view);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final AttachmentAdapter.ViewHolder holder, int position) {
            // The icon is chosen by a case-insensitive match on the extension or the server type.
            // Anything unmatched gets the generic icon.
            String fileType = attachments.get(position).get("attachmentType");
            final String fileName = attachments.get(position).get("attachmentName");
            final String attachmentId = attachments.get(position).get("attachmentId");

            if (fileType.equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("docx")) {
                holder.imgPhoto.setImageResource(R.drawable.resources_doc);
            } else if (fileType.equalsIgnoreCase("xls") || fileType.equalsIgnoreCase("xlsx")) {
                holder.imgPhoto.setImageResource(R.drawable.resources_excel);
            } else if (fileType.equalsIgnoreCase("ppt") || fileType.equalsIgnoreCase("pptx")) {
                holder.imgPhoto.setImageResource(R.drawable.resources_ppt);
            } else if (fileType.equalsIgnoreCase("pdf")) {
                holder.imgPhoto.setImageResource(R.drawable.resources_pdf);
            } else if (fileType.equalsIgnoreCase("txt")) {
                holder.imgPhoto.setImageResource(R.drawable.resources_txt);
            } else if (fileType.equalsIgnoreCase("png") || fileType.equalsIgnoreCase("pneg") || fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("jpeg")) {
                holder.imgPhoto.setImageResource(R.drawable.resources_image);
            } else if (fileType.equalsIgnoreCase("avi") || fileType.equalsIgnoreCase("flv") || fileType.equalsIgnoreCase("wmv") || fileType.equalsIgnoreCase("mov") || fileType.equalsIgnoreCase("mp4")) {
                holder.imgPhoto.setImageResource(R.drawable.resources_video);
            } else {
                holder.imgPhoto.setImageResource(R.drawable.resources_other);
            }

            //handle remove button
            holder.imgRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not taken from the bound position, so it
                    // stays correct after earlier rows were removed.
                    attachments.remove(holder.getAdapterPosition());
                    // The whole list is refreshed because removing a row shifts every row after
                    // it.
                    notifyDataSetChanged();
                    // Entries picked in this session have no "attachmentId" key, so get returns
                    // null for them and nothing is added here.
                    if (attachmentId != null) {
                        removedAttachmentIds.add(attachmentId);
                    }

                    if (attachments.size() <= 5){
                        imgAddAttachment.setVisibility(View.VISIBLE);
                    }
                }
            });

            // The name was taken after the last slash for picked files, or from the server entry
            // for loaded ones.
            holder.tvAttachName.setText(fileName);
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }
    }

    /**
     * Toggles a role code in selectedRecipients and swaps that option's icon and text color.
     * Committee and guard toggle on their own. The two resident options exclude each other, so
     * selecting one removes the other's code. Deselecting either resident option clears
     * appPreferences, including any stored street levels.
     */
    private View.OnClickListener recipientClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            int indexValue;
            switch (v.getId()) {
                case R.id.ll_recipient_committees:
                    if (!selectedRecipients.contains("COMMITTEE")) {
                        imgCommittees.setImageResource(R.drawable.img_committee_selected);
                        tvCommittees.setTextColor(getResources().getColor(R.color.white));
                        selectedRecipients.add("COMMITTEE");
                    } else {
                        imgCommittees.setImageResource(R.drawable.img_committee_normal);
                        tvCommittees.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        indexValue = selectedRecipients.indexOf("COMMITTEE");
                        // The index from indexOf is passed to remove(int), so the entry is removed
                        // by position, not by value.
                        selectedRecipients.remove(indexValue);
                    }
                    break;
                case R.id.ll_recipient_guard:
                    if (!selectedRecipients.contains("SECURITY")) {
                        imgGuard.setImageResource(R.drawable.img_guard_selected);
                        tvGuard.setTextColor(getResources().getColor(R.color.white));
                        selectedRecipients.add("SECURITY");
                    } else {
                        imgGuard.setImageResource(R.drawable.img_guard_normal);
                        tvGuard.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        indexValue = selectedRecipients.indexOf("SECURITY");
                        selectedRecipients.remove(indexValue);
                    }
                    break;
                case R.id.ll_resident_owner_and_residents:
                    if (!selectedRecipients.contains("RESIDENTOWNER")) {
                        imgOwnerAndResidents.setImageResource(R.drawable.img_resident_selected);
                        tvOwnerAndResidents.setTextColor(getResources().getColor(R.color.white));
                        selectedRecipients.add("RESIDENTOWNER");

                        imgOnlyOwner.setImageResource(R.drawable.img_unitowner_normal);
                        tvOnlyOwner.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        if (selectedRecipients.contains("ONLYOWNER")) {
                            indexValue = selectedRecipients.indexOf("ONLYOWNER");
                            selectedRecipients.remove(indexValue);
                        }
                        // The rental switch appears when either resident option is selected and is
                        // not hidden again when both are deselected.
                        if(switchSendToRental.getVisibility() == View.GONE){
                            switchSendToRental.setVisibility(View.VISIBLE);
                        }

                        // the first, programmatic click does not open the resident selection
                        if(firstRun){
                            // firstRun is flipped to false, so every later selection of this
                            // option opens the resident selection screen.
                            firstRun = !firstRun;
                        } else {
                            showSelectResidentsFragment();
                        }

                    } else {
                        imgOwnerAndResidents.setImageResource(R.drawable.img_resident_normal);
                        tvOwnerAndResidents.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        indexValue = selectedRecipients.indexOf("RESIDENTOWNER");
                        selectedRecipients.remove(indexValue);
                        // Clearing the preferences drops the street levels saved for the
                        // deselected resident option.
                        preferencesEditor.clear();
                        preferencesEditor.commit();
                    }

                    break;
                case R.id.ll_resident_only_owner:
                    if (!selectedRecipients.contains("ONLYOWNER")) {
                        imgOnlyOwner.setImageResource(R.drawable.img_unitowner_selected);
                        tvOnlyOwner.setTextColor(getResources().getColor(R.color.white));
                        selectedRecipients.add("ONLYOWNER");

                        imgOwnerAndResidents.setImageResource(R.drawable.img_resident_normal);
                        tvOwnerAndResidents.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                        if (selectedRecipients.contains("RESIDENTOWNER")) {
                            indexValue = selectedRecipients.indexOf("RESIDENTOWNER");
                            selectedRecipients.remove(indexValue);
                        }
                        if(switchSendToRental.getVisibility() == View.GONE){
                            switchSendToRental.setVisibility(View.VISIBLE);
                        }

                        // Unlike owner-and-residents, this option has no first-run skip, so each
                        // selection opens the resident selection screen.
                        showSelectResidentsFragment();
                    } else {
                        imgOnlyOwner.setImageResource(R.drawable.img_unitowner_normal);
                        tvOnlyOwner.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));

                        indexValue = selectedRecipients.indexOf("ONLYOWNER");
                        selectedRecipients.remove(indexValue);
                        preferencesEditor.clear();
                        preferencesEditor.commit();
                    }
                    break;
            }
        }
    };

    private TextWatcher subjectTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows the current length against 140. This listener only displays the count and does
            // not limit input.
            tvSubjectCharCount.setText(String.valueOf(s.length())+" / 140");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Works like the subject counter, with a limit of 1000 shown.
     */
    private TextWatcher messageTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            tvMessageCharCount.setText(String.valueOf(s.length())+" / 1000");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Must run after bindViews, which supplies every view used here, and before
     * openResidentSelector, whose performClick relies on the recipient listener.
     */
    public void setListeners(){
        llRecipientCommittees.setOnClickListener(recipientClickListener);
        llRecipientGuard.setOnClickListener(recipientClickListener);
        llResidentOwnerAndResidents.setOnClickListener(recipientClickListener);
        llResidentOnlyOwner.setOnClickListener(recipientClickListener);

        edtSubject.addTextChangedListener(subjectTextListener);
        edtMessage.addTextChangedListener(messageTextListener);

        llAnnouncement.setOnTouchListener(new View.OnTouchListener() {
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

        scrollViewAnnouncement.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        // Each text field hides the keyboard when it loses focus.
        edtSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtLink.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        edtPostDateTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // The two radio buttons switch between the file list and the link field. In add mode,
        // leaving link mode clears the link text. In edit mode nothing is cleared here, and the
        // Done handler decides what to keep.
        rbUploadFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    rlAddAttachment.setVisibility(View.VISIBLE);
                    attachmentRecyclerView.setVisibility(View.VISIBLE);
                    inputLayoutLink.setVisibility(View.GONE);
                } else {
                    rlAddAttachment.setVisibility(View.GONE);
                    attachmentRecyclerView.setVisibility(View.GONE);
                    inputLayoutLink.setVisibility(View.VISIBLE);
                    if (actionType.equalsIgnoreCase("Add")) {
                        edtLink.setText("");
                    }
                }
            }
        });
        rbAttachLink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    rlAddAttachment.setVisibility(View.GONE);
                    attachmentRecyclerView.setVisibility(View.GONE);
                    inputLayoutLink.setVisibility(View.VISIBLE);
                } else {
                    rlAddAttachment.setVisibility(View.VISIBLE);
                    attachmentRecyclerView.setVisibility(View.VISIBLE);
                    inputLayoutLink.setVisibility(View.GONE);
                    // In add mode, leaving file mode drops every picked file and shows the add
                    // button again.
                    if (actionType.equalsIgnoreCase("Add")) {
                        attachments.clear();
                        if (attachmentAdapter != null) {
                            attachmentAdapter.notifyDataSetChanged();
                        }
                        imgAddAttachment.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // When post now is on, the scheduling row is hidden. When it is off, the row is shown.
        switchPostNow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    llPostNow.setVisibility(View.GONE);
                } else {
                    llPostNow.setVisibility(View.VISIBLE);
                }
            }
        });

        // Back clears appPreferences, pops this entry, and shows the action bar only when this
        // form was opened from the announcement list.
        imgNavigateBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                preferencesEditor.clear();
                preferencesEditor.commit();
                getActivity().getSupportFragmentManager().popBackStack();
                if( fragmentFrom.equalsIgnoreCase("AnnouncementNewFragment"))
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                else
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });
        imgAddAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermissionAndPick();
            }
        });
        edtPostDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id 1 is the only one createDatePickerDialog builds a dialog for, so show()
                // is safe here.
                createDatePickerDialog(1, null).show();
            }
        });

        // Checks subject, then message, then link, and reports only the first error. The link is
        // checked only in link mode and only when it is not empty, so an empty link passes. A
        // valid form builds recipientsCsv and takes the add or edit path.
        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                hideKeyboard(v);

                // Reset errors.
                edtSubject.setError(null);
                // edtLink's error is not reset here and is replaced only when the link fails
                // validation again.
                edtMessage.setError(null);

                // Read the values entered in the form.
                subject = edtSubject.getText().toString();
                message = edtMessage.getText().toString();
                String link = edtLink.getText().toString();

                View focusView = null;
                boolean cancel = false;

                if (TextUtils.isEmpty(subject)) {
                    edtSubject.setError(getString(R.string.error_field_required));
                    focusView = edtSubject;
                    cancel = true;
                } else if (TextUtils.isEmpty(message)) {
                    edtMessage.setError(getString(R.string.error_field_required));
                    focusView = edtMessage;
                    cancel = true;
                } else if (rbAttachLink.isChecked() && !TextUtils.isEmpty(link) && !URLUtil.isValidUrl(link)) {
                    edtLink.setError(getString(R.string.txt_invalid_link));
                    focusView = edtLink;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the first form field with an error.
                    focusView.requestFocus();
                } else {
                    Log.d("EditAnnouncementFragment","selectedRecipient: "+selectedRecipients);


                    // Each role code is mapped and joined with commas. ONLYOWNER becomes
                    // "RESIDENTOWNER" and RESIDENTOWNER becomes "RESIDENT,RESIDENTOWNER". For
                    // example, [ADMIN, COMMITTEE, RESIDENTOWNER] gives
                    // "ADMIN,COMMITTEE,RESIDENT,RESIDENTOWNER".
                    recipientsCsv = "";
                    if (selectedRecipients.size() > 0) {
                        for (int i = 0; i < selectedRecipients.size(); i++) {
                            if (selectedRecipients.get(i).equalsIgnoreCase("ONLYOWNER") || selectedRecipients.get(i).equalsIgnoreCase("RESIDENTOWNER")) {
                                if (selectedRecipients.get(i).equalsIgnoreCase("ONLYOWNER")){
                                    recipientsCsv += "RESIDENTOWNER";
                                } else {
                                    recipientsCsv += "RESIDENT,RESIDENTOWNER";
                                }
                                //put arrStreetLevels
                                streetLevels = appPreferences.getString("arrStreetLevels","");

                            } else {
                                // Any other role code is copied unchanged.
                                recipientsCsv += selectedRecipients.get(i);
                            }


                            // No comma follows the last entry.
                            if (i != selectedRecipients.size() - 1){
                                recipientsCsv += ",";
                            }

                        }
                    }
                    Log.d("EditAnnouncementFragment","selected recipient: "+recipientsCsv);

                    if (actionType.equalsIgnoreCase("Add")) {
                        inputPostTime = "";
                        String sPostNow;
                        // Posting now sends "Y" with an empty post time. A schedule sends "N" and
                        // must not be earlier than the current minute.
                        if (switchPostNow.isChecked()) {
                            postNowValid = true;
                            sPostNow = "Y";
                        } else {
                            sPostNow = "N";
                            inputPostTime = edtPostDateTime.getText().toString();
                            SimpleDateFormat spf = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                            SimpleDateFormat spf2 = new SimpleDateFormat("dd-MMM-yyyy, HH:mm", Locale.ENGLISH);
                            // Formatting the current time and parsing it back drops seconds and
                            // milliseconds, so the comparison works at minute precision.
                            String todayDateString = spf.format(Calendar.getInstance().getTime());
                            Date todayDate = null;
                            Date inputDate = null;
                            Log.d("EditAnnouncementFragment", "input_posttime:" + inputPostTime + " today date: " + todayDateString);
                            try {
                                todayDate = spf.parse(todayDateString);
                                inputDate = spf.parse(inputPostTime);
                            } catch (ParseException e) {
                                try {
                                    todayDate = spf2.parse(todayDateString);
                                    inputDate = spf2.parse(inputPostTime);
                                } catch (ParseException e2) {
                                    e2.printStackTrace();
                                }
                            }
                            // The time is rejected only if it is strictly earlier. At 14:37, "3:00
                            // PM" of the same day passes and "2:00 PM" fails, and a time equal to
                            // the current minute also passes.
                            if (todayDate.after(inputDate)) {
                                postNowValid = false;
                            } else {
                                postNowValid = true;
                            }
                        }

                        // The rental flag is sent as "Y" or "N" from the switch state.
                        String shareRent = "N";
                        if (switchSendToRental.isChecked()) {
                            shareRent = "Y";
                        }
                        // A link is sent only in link mode. In file mode the typed link is
                        // replaced by an empty string.
                        if (!rbAttachLink.isChecked()) {
                            link = "";
                        }
                        if (postNowValid) {
                            addAnnouncement(shareRent, sPostNow, inputPostTime, streetLevels, link);
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_request_time_invalid), Toast.LENGTH_SHORT).show();
                        }
                    } else if (actionType.equalsIgnoreCase("Edit")) {


                        // In link mode with a link entered, the id of each listed attachment is
                        // queued for removal and the list is emptied, so the announcement keeps
                        // only the link. With an empty link, the files are kept.
                        if (rbAttachLink.isChecked()){
                            if (!TextUtils.isEmpty(link)) {
                                for (int i = 0; i < attachments.size(); i++) {
                                    removedAttachmentIds.add(attachments.get(i).get("attachmentId"));
                                }
                                attachments.clear();
                            }
                        } else {
                            // In file mode the link is cleared both on screen and in the value
                            // sent, so any stored link is replaced with an empty one.
                            if (!TextUtils.isEmpty(link)) {
                                edtLink.setText("");
                                link = "";
                            }
                        }

                        String removedAttachmentIdsCsv = "";
                        // Ids are joined only when there is at least one. Two ids "11" and "12"
                        // give "11,12"; with none, an empty string is sent and
                        // EditAnnouncement3Task leaves out arrAttachmentIds.
                        if (removedAttachmentIds.size() > 0) {
                            for (int i = 0; i < removedAttachmentIds.size(); i++) {
                                removedAttachmentIdsCsv += removedAttachmentIds.get(i);

                                if (i != removedAttachmentIds.size() - 1){
                                    removedAttachmentIdsCsv += ",";
                                }

                            }
                        }
                        editAnnouncement(link, removedAttachmentIdsCsv);
                    }
                }
            }

        });
    }

    // Fill the form with the announcement being edited
    private void populateEditFields(){

        // Only the icons and colors reflect the stored share flags. selectedRecipients is left
        // holding ADMIN alone, because the edit request sends no recipients. An owner flag of "Y"
        // picks between the two resident options by the resident flag.
        if(shareResidentOwner.equalsIgnoreCase("Y")){
            switchSendToRental.setVisibility(View.VISIBLE);
            if(shareResident.equalsIgnoreCase("Y")) {
                imgOwnerAndResidents.setImageResource(R.drawable.img_resident_selected);
                tvOwnerAndResidents.setTextColor(getResources().getColor(R.color.white));
                imgOnlyOwner.setImageResource(R.drawable.img_unitowner_normal);
                tvOnlyOwner.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
            } else {
                imgOwnerAndResidents.setImageResource(R.drawable.img_resident_normal);
                tvOwnerAndResidents.setTextColor(getResources().getColor(R.color.txt_subtitle_grey_color));
                imgOnlyOwner.setImageResource(R.drawable.img_unitowner_selected);
                tvOnlyOwner.setTextColor(getResources().getColor(R.color.white));
            }

        }

        // Committee and guard are lit only when their flag is "Y". Any other value leaves the
        // normal icon.
        if(shareCommittee.equalsIgnoreCase("Y")){
            imgCommittees.setImageResource(R.drawable.img_committee_selected);
            tvCommittees.setTextColor(getResources().getColor(R.color.white));
        }
        if (shareSecurity.equalsIgnoreCase("Y")){
            imgGuard.setImageResource(R.drawable.img_guard_selected);
            tvGuard.setTextColor(getResources().getColor(R.color.white));
        }

        Log.d("EditAnnouncementFragment","edit selectedrecip: "+selectedRecipients);
        // The switch is checked only for an exact "Y" in shareRent.
        switchSendToRental.setChecked("Y".equals(shareRent));
        // The watchers are not attached yet, so the counts are set by hand. They use the stored
        // title and content lengths, taken after decodeText.
        tvSubjectCharCount.setText(String.valueOf(CommonUtilities.decodeText(title).length())+" / 140");
        tvMessageCharCount.setText(String.valueOf(CommonUtilities.decodeText(content).length())+" / 1000");
        edtSubject.setText(CommonUtilities.decodeText(title));
        edtMessage.setText(CommonUtilities.decodeText(content));

        // Entries of type LINK feed linkUrl. Every other entry becomes an attachment that keeps
        // its server "attachmentId", which marks it as already uploaded. If parsing fails partway,
        // the entries read before the failure are kept.
        if(!attachmentsJson.equalsIgnoreCase("")){
            try {
                JSONArray attachmentsArray = new JSONArray(attachmentsJson);
                JSONObject attachmentsObj;
                for (int i=0; i<attachmentsArray.length(); i++){
                    attachmentsObj = attachmentsArray.getJSONObject(i);
                    String id = attachmentsObj.getString("attachmentId");
                    String type = attachmentsObj.getString("attachmentType");
                    String name = attachmentsObj.getString("attachmentName");
                    String file = attachmentsObj.getString("attachmentFile");

                    if (type.equalsIgnoreCase("LINK")){
                        linkUrl = file;
                    } else {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("attachmentId", id);
                        hashMap.put("attachmentType", type);
                        hashMap.put("attachmentName", name);
                        hashMap.put("attachmentFile", file);
                        attachments.add(hashMap);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("EditAnnouncementFragment","Fail to catch json data. ");
            }

            // With no link, the form opens in file mode with the loaded files and the same limit
            // of five for the add button. With a link, it opens in link mode.
            if (linkUrl.equalsIgnoreCase("")){
                attachmentAdapter = new AttachmentAdapter(attachments);
                attachmentAdapter.notifyDataSetChanged();
                attachmentRecyclerView.setAdapter(attachmentAdapter);
                // No check listener is attached yet, so the visibilities are set here by hand
                // instead of through the radio listeners.
                rbUploadFile.setChecked(true);
                attachmentRecyclerView.setVisibility(View.VISIBLE);

                if (attachments.size() > 0) {
                    if (attachments.size() >= 5) {
                        imgAddAttachment.setVisibility(View.GONE);
                    } else {
                        imgAddAttachment.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                rbAttachLink.setChecked(true);
                edtLink.setText(linkUrl);
                rlAddAttachment.setVisibility(View.GONE);
                attachmentRecyclerView.setVisibility(View.GONE);
                inputLayoutLink.setVisibility(View.VISIBLE);
            }
        }

        // A scheduled announcement shows its stored time and the scheduling row. The post now
        // switch is turned off without its listener, because none is attached yet.
        if (postNow.equalsIgnoreCase("N")){
            switchPostNow.setChecked(false);
            edtPostDateTime.setText(savedPostTime);
            llPostNow.setVisibility(View.VISIBLE);
        }

        // The rental, post now, post time and recipient controls are locked because the edit
        // request cannot change them. Disabling the owner-and-residents layout also makes
        // openResidentSelector skip its preselection click.
        switchSendToRental.setEnabled(false);
        switchPostNow.setEnabled(false);
        edtPostDateTime.setEnabled(false);
        llRecipientAdmin.setEnabled(false);
        llRecipientCommittees.setEnabled(false);
        llRecipientGuard.setEnabled(false);
        llResidentOwnerAndResidents.setEnabled(false);
        llResidentOnlyOwner.setEnabled(false);

    }
}
