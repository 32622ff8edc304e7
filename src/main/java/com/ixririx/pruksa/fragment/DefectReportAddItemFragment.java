/*
 * Collects one defect case (a type, an item, a remark, a location and up to five photo or video
 * attachments) and submits it to a web service through a chain of AsyncTasks. The chain creates a
 * ticket, then adds a case to it and uploads each attachment on the case task's worker thread. It
 * then either marks the ticket completed and shows a success dialog, or opens an add-more screen
 * for the same ticket. Each step is started only from the previous step's onPostExecute. Every
 * task writes the fragment's shared requestParams, responseData and requestSuccess fields. Defect
 * types are loaded when the view is created and drive two spinners whose position 0 is a hidden
 * placeholder. Attachments arrive through onActivityResult after runtime-permission dialogs.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.entity.DefectReport.DefectItem;
import com.ixririx.pruksa.entity.DefectReport.DefectType;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.ExifUtils;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the form, the network task chain, the permission flows and the attachment list. The nested
 * tasks are inner classes, so they read and write this fragment's fields directly.
 */
public class DefectReportAddItemFragment extends Fragment {

    /**
     * Loads the defect type list once, from setupListeners. Parsed types are appended to
     * defectTypes, which is not cleared first.
     */
    private class GetDefectTypeTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String actionName;
        private final String token;
        GetDefectTypeTask(String actionName, String token) {
            this.actionName = actionName;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shown here is dismissed in onPostExecute whether or not the request
            // succeeded.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes the fragment's shared field, not a local, so this request and the submit
            // chain's requests share one params object.
            requestParams = new RequestParams();

            requestParams.put("sAction", actionName);
            requestParams.put("sToken",token);
            requestParams.put("sRequestType","GET");

            responseData = webService.sendRequest(requestParams);
            // Boolean.parseBoolean yields true only for the text "true" in any letter case; any
            // other value of "success" counts as a failure.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess){
                try {
                    // This is a reference comparison. It holds because fetchDefectTypes passes
                    // this very field as actionName.
                    if (actionName == getDefectTypeAction){
                        JSONArray accessData = new JSONArray(responseData.get("data").toString());
                        for (int i = 0; i < accessData.length(); i++){
                            JSONObject accessJson = accessData.getJSONObject(i);
                            // Each array element becomes one DefectType in server order. A
                            // JSONException stops the loop, but types already added stay in the
                            // list.
                            DefectType dt = new DefectType(accessJson);
                            defectTypes.add(dt);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog(); // dismiss dialog
            // The request may finish after the fragment has been detached, and getResources or
            // getActivity would then fail. So the spinner is only filled while attached.
            if (isAdded()) {
                if (requestSuccess) {
                    Log.d(TAG, "defectTypeItemList: "+String.valueOf(defectTypes));
                    populateDefectTypeSpinner();
                }
            }
        }
    }

    /**
     * First step of submission. It creates the ticket and stores the returned ticketId in the
     * fragment's field. It carries the case remark and location only to hand them to addDefectCase
     * once the ticket exists.
     */
    private class AddDefectTicketTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String actionName;
        private final String token;
        private final String propertyId;
        private final String residentId;
        private final String type;
        private final String personalName;
        private final String ownerRelationship;
        private final String location;
        private final String locationRemark;
        private final String caseRemark;
        private final String caseLocation;

        AddDefectTicketTask(String actionName, String token, String propertyId, String residentId, String type, String personalName, String ownerRelationship, String location, String locationRemark, String caseRemark, String caseLocation) {
            this.actionName = actionName;
            this.token = token;
            this.propertyId = propertyId;
            this.residentId = residentId;
            this.type = type;
            // Name, location and location remark are encoded here. caseRemark and caseLocation are
            // kept raw because AddDefectCaseTask's constructor encodes them, so each value is
            // encoded exactly once.
            this.personalName = CommonUtilities.encodeText(personalName);
            this.ownerRelationship = ownerRelationship;
            this.location = CommonUtilities.encodeText(location);
            this.locationRemark = CommonUtilities.encodeText(locationRemark);
            this.caseRemark = caseRemark;
            this.caseLocation = caseLocation;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog opened here stays up through the ticket and case requests. In
            // this class it is dismissed in AddDefectCaseTask on the add-more path, in
            // SetDefectCompletedTask, on a failed request, or by the network-check helpers when
            // they refuse to start the next step.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();

            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);
            // Ticket-level values come from the arguments read in onCreate. ownerType from the
            // bundle is sent as sType.
            requestParams.put("iPropertyId", propertyId);
            requestParams.put("iResidentId", residentId);
            requestParams.put("sType", type);
            requestParams.put("sName", personalName);
            requestParams.put("sOwnerRelationship", ownerRelationship);
            requestParams.put("sLocation", location);
            requestParams.put("sLocationRemark", locationRemark);

            responseData = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess){
                try {
                    JSONObject accessData = new JSONObject(responseData.get("data").toString());
                    // This task has no ticketId field, so the fragment's field is set. Later steps
                    // read it from there.
                    ticketId = accessData.getString("ticketId");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (requestSuccess) {
                    // The type and item ids are read from the fields at this moment, as last set
                    // by the spinner listeners, not as captured when the submit button was
                    // pressed.
                    addDefectCase(ticketId, selectedTypeId, selectedItemId, caseRemark, caseLocation);
                } else {
                    // The chain's dialog is still open on failure, so it must be closed here
                    // before the toast.
                    CommonUtilities.dismissProgressDialog(); // dismiss dialog
                    Toast.makeText(getActivity(), "Unable to submit defect report", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Second step. It adds one case to the ticket, stores caseId, then uploads every attachment
     * for that case before onPostExecute runs.
     */
    private class AddDefectCaseTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String actionName;
        private final String token;
        private final String ticketId;
        private final String typeId;
        private final String itemId;
        private final String remark;
        private final String location;

        AddDefectCaseTask(String actionName, String token, String ticketId, String typeId, String itemId, String remark, String location) {
            this.actionName = actionName;
            this.token = token;
            this.ticketId = ticketId;
            this.typeId = typeId;
            this.itemId = itemId;
            // Remark and location from the form are encoded here, matching the raw values that
            // AddDefectTicketTask passed along.
            this.remark = CommonUtilities.encodeText(remark);
            this.location = CommonUtilities.encodeText(location);
        }

        @Override
        protected void onPreExecute() {
            // No dialog is shown here: the one opened by AddDefectTicketTask is still visible.
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();

            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("iTypeId", typeId);
            requestParams.put("iItemId", itemId);
            requestParams.put("sRemark", remark);
            requestParams.put("sLocation", location);
            requestParams.put("sRequestType", "GET");

            responseData = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (requestSuccess){
                try {
                    // Another reference comparison; it holds because addDefectCase always passes
                    // the addDefectCaseAction field.
                    if (actionName == addDefectCaseAction){
                        JSONObject accessData = new JSONObject(responseData.get("data").toString());
                        // Stored in the fragment's caseId field because the task has no field of
                        // that name.
                        caseId = accessData.getString("caseId");

                        if (attachments.size() > 0) {
                            for (int i=0; i < attachments.size(); i++) {
                                // The fragment's ticketId is qualified because this task's own
                                // ticketId field shadows it; both hold the same value passed from
                                // AddDefectTicketTask. Uploads run one after another on this
                                // worker thread, typed "CASE" with the new caseId. Their outcomes
                                // do not change requestSuccess.
                                uploadAttachment(DefectReportAddItemFragment.this.ticketId, "CASE", caseId, attachments.get(i).get("attachmentFile"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (requestSuccess) {
                    // Set by the button that started the submit: true for the add-new-case button,
                    // false for submit.
                    if (addMoreAfterSubmit) {
                        CommonUtilities.dismissProgressDialog(); // dismiss dialog
                        // Clears the whole back stack, then puts the add-more fragment in the
                        // container and gives it this ticket id, so further cases join the same
                        // ticket.
                        popBackStackTo(0);
                        Fragment fragment = new DefectReportAddMoreItemFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("fragment_from", TAG);
                        bundle.putString("ticket_id", DefectReportAddItemFragment.this.ticketId);
                        fragment.setArguments(bundle);
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(R.id.frame_container, fragment);
                        ft.addToBackStack(TAG);
                        ft.commit();
                    } else {
                        // The progress dialog stays open until SetDefectCompletedTask finishes.
                        setDefectCompleted(DefectReportAddItemFragment.this.ticketId);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog(); // dismiss dialog
                    Toast.makeText(getActivity(), "Unable to submit defect report", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Final step. It tells the server the ticket is complete. The response body is not parsed;
     * only the success flag matters.
     */
    private class SetDefectCompletedTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String actionName;
        private final String token;
        private final String ticketId;

        SetDefectCompletedTask(String actionName, String token, String ticketId) {
            this.actionName = actionName;
            this.token = token;
            this.ticketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();

            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);
            requestParams.put("iTicketId", ticketId);
            requestParams.put("sRequestType", "GET");

            responseData = webService.sendRequest(requestParams);
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before the attachment check, so a failed request just closes the dialog
            // with no message.
            CommonUtilities.dismissProgressDialog(); // dismiss dialog
            if (isAdded()) {
                if (requestSuccess) {
                    // "SUC" opens the success dialog, whose OK button goes on to the listing
                    // screen.
                    showResultDialog("SUC");
                }
            }
        }
    }

    /**
     * Handed to the video recorder as its EXTRA_OUTPUT target.
     */
    private Uri cameraOutputUri;
    /**
     * Index 0 is the camera permission and index 1 is storage. Every permission check below
     * indexes into this array.
     */
    String requiredPermissions[] = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Holds one boolean, keyed by the camera permission name, set true once any prompt path has
     * run. shouldShowRequestPermissionRationale is false both before the first request and after a
     * permanent denial, and this flag tells those two cases apart.
     */
    private SharedPreferences permissionPrefs;

    @SuppressLint("NewApi")
    public static String getFilePathFromUri(final Context context, final Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        Uri uriset = uri;
        // DocumentsContract only exists from API 19. On older devices, and for non-document Uris,
        // the Uri goes straight to the scheme checks.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Ids look like "primary:DCIM/a.jpg". split[1] is the path relative to the primary
                // external storage root. Other volumes fall through to the resolver query below.
                final String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The download id is appended to the public downloads Uri. A non-numeric id makes
                // Long.valueOf throw, and because this step is outside the try, the exception
                // leaves this method.
                uriset = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    uriset = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uriset = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uriset = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // Selects by row id. split[1] is the part after the colon, so "video:7" selects
                // row 7 of the video table.
                selection = "_id=?";
                selectionArgs = new String[] {
                        split[1]
                };
            }
        }

        if ("content".equalsIgnoreCase(uriset.getScheme())) {
            // MediaStore's DATA column name is shared by the image, video and audio tables, so
            // this one projection serves all three.
            final String proj = MediaStore.Images.Media.DATA;

            String[] projection = {
                    proj
            };

            try {
                Cursor cursor = context.getContentResolver().query(uriset, projection,
                        selection, selectionArgs, null);

                try {
                    // A missing column or a null cursor throws here. The exception is caught below
                    // and the method returns null.
                    int columnIndex = cursor.getColumnIndexOrThrow(proj);
                    if (cursor.moveToFirst()) {
                        return cursor.getString(columnIndex);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
            }
        }

        else if ("file".equalsIgnoreCase(uriset.getScheme())) {
            // File Uris already carry a path.
            return uriset.getPath();
        }
        return null;
    }
    /**
     * Matches the authority of the system downloads document provider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Matches the authority of the primary external-storage document provider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Matches the authority of the media document provider.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Also sent as "fragment_from" to the next fragments and used as the back stack entry name.
     */
    private static final String TAG = "DefectReportAddItemFragment";

    /**
     * Sent as sAction. The tasks compare their actionName to these fields by reference, so callers
     * must pass the fields themselves.
     */
    private String getDefectTypeAction = "getDefectType";
    private String addDefectTicketAction = "addDefectTicket";
    private String addDefectCaseAction = "addDefectCase";
    private String addDefectAttachmentAction = "addDefectAttachment";
    private String setDefectCompletedAction = "setDefectCompleted";

    SessionManager sessionManager;
    private String token = "";
    private String userId = "";
    private String companyId="";
    private String userType = "";
    private String blankText = "";

    /**
     * Index i of this list is shown at spinner position i + 1, because position 0 holds the
     * placeholder.
     */
    private ArrayList<DefectType> defectTypes = new ArrayList<DefectType>();
    /**
     * Each map holds attachmentType (extension without the dot), attachmentFile (absolute path)
     * and attachmentName (text after the last slash). AttachmentAdapter gets this same list
     * instance, so its removals shrink this list too.
     */
    private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    ProgressDialog progressDialog;
    RequestParams requestParams;
    /**
     * Shared by every task and by uploadAttachment. After a case upload loop it holds the last
     * response received.
     */
    HashMap<String, Object> responseData;
    Boolean requestSuccess;

    private ImageButton backButton;
    private TextView toolbarTitle;

    private Spinner defectTypeSpinner;
    private Spinner defectItemSpinner;
    private EditText locationInput;
    private EditText remarkInput;
    private TextView locationCountText;
    private TextView remarkCountText;
    private ImageButton addAttachmentButton;
    private RecyclerView attachmentRecycler;
    private RecyclerView.Adapter attachmentAdapter;
    private RecyclerView.LayoutManager attachmentLayoutManager;
    private Button submitButton;
    private TextInputLayout locationLayout;
    private TextInputLayout remarkLayout;
    private LinearLayout caseLayout;
    private Button addNewCaseButton;

    /**
     * Set by the spinner listeners. An empty string means the placeholder is selected.
     */
    private String selectedTypeId = "";
    private String selectedItemId = "";
    /**
     * Set by AddDefectTicketTask and read by the later steps of the chain.
     */
    private String ticketId = "";
    private String caseId = "";

    private String fragmentFrom = "";
    private String propertyId = "";
    private String residentId = "";
    private String ownerType = "";
    private String personalName = "";
    private String ownerRelationship = "";
    private String reportLocation = "";
    private String locationRemark = "";

    private AlertDialog alertDialog;

    /**
     * True only during the openCameraForPhoto call made from the photo option, so that call builds
     * an image-capture intent instead of a video one.
     */
    private boolean isPhotoCapture = false;
    /**
     * Chosen by the button that started the submit and read in AddDefectCaseTask.onPostExecute.
     */
    private boolean addMoreAfterSubmit = false;
    /**
     * Last path resolved in onActivityResult. It is reassigned on every result.
     */
    private String attachmentPath = "";

    private int pendingCount = 0;
    /**
     * Set when the camera intent is built. onActivityResult uses it to find the same img_ file
     * again.
     */
    private String photoTimestamp = "";
    private boolean openedAppSettings = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_defect_report_add_item, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Views must be bound before setupListeners, which attaches listeners to them and starts
        // the defect type fetch.
        bindViews(rootView);
        setupListeners();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "attachlist: "+attachments);
            Log.d(TAG, "photo Data: "+intent);
            try {
                // choose from camera
                if (requestCode == 2) {
                    // Scans the root of external storage for img_ followed by the 14-digit
                    // timestamp and ".jpg". If no file matches, destination stays the directory
                    // itself and its path is used.
                    File destination = new File(Environment.getExternalStorageDirectory().toString());
                    // Locate the captured file by the timestamp it was saved with
                    Log.d(TAG, "file: "+destination);
                    for (File f : destination.listFiles()) {
                        if (f.getName().equals("img_" + photoTimestamp + ".jpg")) {
                            destination = f;
                            break;
                        }
                    }

                    attachmentPath = destination.getAbsolutePath();
                    Log.d(TAG, "attachmentPath: " + attachmentPath);

                    File file = new File(attachmentPath);
                    // Compared in bytes: files over 25 MiB show the "ATT" dialog and are not added.
                    Long fileSize = file.length();
                    HashMap<String, String> attachmentMap = new HashMap<String, String>();

                    // 25L * 1048576 is 26,214,400 bytes. The long literal keeps the product in
                    // long arithmetic.
                    if (fileSize > 25L * 1048576) {
                        showResultDialog("ATT");
                    }else {
                        // With no dot in the path, substring(-1) throws, so such a file ends in
                        // the catch below and is not added.
                        Log.d(TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));

                        // Takes the text after the last dot, so ".../IMG.JPG" gives "JPG". The
                        // adapter compares types ignoring case.
                        String type = attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1);
                        attachmentMap.put("attachmentType", type);
                        attachmentMap.put("attachmentFile", attachmentPath);
                        attachmentMap.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));

                        attachments.add(attachmentMap);
                        Log.d(TAG, "1attachmentlist: " + attachments.size());
                        // The add button is hidden once five or more attachments exist. This
                        // branch assumes the adapter was already created when the first attachment
                        // was added.
                        if (attachments.size() >= 5) {
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() == 1) {
                                // The first attachment creates the adapter around the shared list
                                // and attaches it to the recycler. Later additions only notify the
                                // existing adapter.
                                attachmentAdapter = new AttachmentAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentRecycler.setAdapter(attachmentAdapter);
                            } else {
                                attachmentAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // else if picked with the file chooser or recorded as video
                } else if (requestCode == 1) {
                    // The returned Uri is resolved to a path. A null path makes new File throw,
                    // and the catch below then skips the attachment.
                    Uri picUri = intent.getData();
                    attachmentPath = getFilePathFromUri(getActivity(), picUri);
                    File file = new File(attachmentPath);
                    Long fileSize = file.length();
                    HashMap<String, String> attachmentMap = new HashMap<String, String>();

                    // Same 26,214,400-byte limit as the camera branch.
                    if (fileSize > 25L * 1048576) {
                        showResultDialog("ATT");
                    }else {
                        Log.d(TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));

                        String type = attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1);
                        attachmentMap.put("attachmentType", type);
                        attachmentMap.put("attachmentFile", attachmentPath);
                        attachmentMap.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));

                        attachments.add(attachmentMap);
                        Log.d(TAG, "attachmentlist: " + attachments.size());

                        if (attachments.size() >= 5) {
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() == 1) {
                                attachmentAdapter = new AttachmentAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentRecycler.setAdapter(attachmentAdapter);
                            } else {
                                attachmentAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                } else if (requestCode == 3) {
                    Uri selfUri = intent.getData();
                    attachmentPath = getFilePathFromUri(getActivity(), selfUri);

                    File file = new File(attachmentPath);
                    Long fileSize = file.length();
                    HashMap<String, String> attachmentMap = new HashMap<String, String>();

                    if (fileSize > 25L * 1048576) {
                        showResultDialog("ATT");
                    }else {

                        Log.d(TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));

                        // Only the gallery picker checks the format. An unsupported file gets a
                        // toast, but the count and visibility update below still runs.
                        if (CommonUtilities.isSupportedFileType(attachmentPath, "image") || CommonUtilities.isSupportedFileType(attachmentPath, "video")) {
                            String type = attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1);
                            attachmentMap.put("attachmentType", type);
                            attachmentMap.put("attachmentFile", attachmentPath);
                            attachmentMap.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                            attachments.add(attachmentMap);
                        } else {
                            Toast.makeText(getActivity(), "Unsuppported format.", Toast.LENGTH_SHORT).show();
                        }

                        Log.d(TAG, "attachmentlist: " + attachments.size());
                        if (attachments.size() >= 5) {
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            if (attachments.size() == 1) {
                                attachmentAdapter = new AttachmentAdapter(attachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentRecycler.setAdapter(attachmentAdapter);
                            } else {
                                attachmentAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }catch (Exception e) {
                // Any exception in the three branches lands here. attachments keeps whatever was
                // added before the failing step.
                e.printStackTrace();
            }
            Log.d(TAG, "attachmentlist: "+attachments);
        } else {
            // Returning from app settings usually gives a non-OK result. The chooser opens only if
            // storage has since been granted.
            if (requestCode == 103) {
                if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    launchFileChooser();
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            // Code 102 requests only WRITE_EXTERNAL_STORAGE, so grantResults[0] is that
            // permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchFileChooser();
            }
            else {
                // A true rationale means the user denied without "don't ask again", so an
                // explanation with a retry is shown. Otherwise the request cannot be shown again
                // and only a toast appears.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(myMsg);

                    builder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");

                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        // Private preferences file that holds the permission-asked flag.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        // The application context is used so the session manager does not hold on to the activity.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        // Every request in this fragment sends this token.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // The bundle from this.getArguments() is used without a null check, so the fragment must be created
        // with one. Missing keys leave the matching fields null.
        Bundle bundle = this.getArguments();
        fragmentFrom = bundle.getString("fragment_from");
        propertyId = bundle.getString("property_id");
        residentId = bundle.getString("resident_id");
        ownerType = bundle.getString("owner_type");
        personalName = bundle.getString("personal_name");
        ownerRelationship = bundle.getString("owner_relationship");
        reportLocation = bundle.getString("report_location");
        locationRemark = bundle.getString("location_remark");
        Log.d(TAG, "bundle: "+bundle);
    }

    /**
     * Checks the network and the host before starting the type fetch. When either check fails, it
     * closes any open progress dialog and shows the matching message.
     */
    public void fetchDefectTypes() {
        // fetch defect type via api
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new DefectReportAddItemFragment.GetDefectTypeTask(getDefectTypeAction, token).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Same network gate as fetchDefectTypes, in front of the first submit step. The later steps'
     * gates call dismissProgressDialog so the chain's open dialog does not stay up when a step is
     * refused.
     */
    public void addDefectTicket(String token, String propertyId, String residentId, String ownerType, String personalName, String ownerRelationship, String reportLocation, String locationRemark, String caseRemark, String caseLocation) {
        // add defect ticket via api
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new DefectReportAddItemFragment.AddDefectTicketTask(addDefectTicketAction, token, propertyId, residentId, ownerType, personalName, ownerRelationship, reportLocation, locationRemark, caseRemark, caseLocation).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Gate for the second step. It is called from AddDefectTicketTask.onPostExecute while the
     * chain's dialog is still open.
     */
    public void addDefectCase(String ticketId, String typeId, String itemId, String remark, String location) {
        // add defect case via api
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new DefectReportAddItemFragment.AddDefectCaseTask (addDefectCaseAction, token, ticketId, typeId, itemId, remark, location).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Gate for the final step. It is reached only when the case was added and add-more was not
     * chosen.
     */
    public void setDefectCompleted(String ticketId) {
        // set defect completed via api
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new DefectReportAddItemFragment.SetDefectCompletedTask (setDefectCompletedAction, token, ticketId).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Finds every view used later. It must run before setupListeners and before any
     * onActivityResult, which touch these fields.
     */
    public void bindViews(View rootView) {
        // bind views from xml
        caseLayout = (LinearLayout) rootView.findViewById(R.id.ll_case);

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        locationCountText = (TextView) rootView.findViewById(R.id.tv_count_location);
        remarkCountText = (TextView) rootView.findViewById(R.id.tv_count_remark);
        backButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        defectTypeSpinner = (Spinner) rootView.findViewById(R.id.spin_defect_type);
        defectItemSpinner = (Spinner) rootView.findViewById(R.id.spin_defect_item);
        remarkInput = (EditText) rootView.findViewById(R.id.edt_remark);
        locationInput = (EditText) rootView.findViewById(R.id.edt_location);
        remarkLayout = (TextInputLayout) rootView.findViewById(R.id.til_remark);
        locationLayout = (TextInputLayout) rootView.findViewById(R.id.til_location);
        addAttachmentButton = (ImageButton) rootView.findViewById(R.id.img_add_attachment);
        attachmentRecycler = (RecyclerView) rootView.findViewById(R.id.rv_attachment);
        submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        addNewCaseButton = (Button) rootView.findViewById(R.id.btn_add_new_case);

        attachmentRecycler.setHasFixedSize(true);

        // Attachments scroll horizontally in a single row.
        attachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecycler.setLayoutManager(attachmentLayoutManager);

        toolbarTitle.setText(getResources().getString(R.string.txt_add_new));
        remarkLayout.setHint(getResources().getString(R.string.txt_remark).toUpperCase());
        locationLayout.setHint(getResources().getString(R.string.txt_location_optional).toUpperCase());
        // Counters start as "0" plus the string resource. The text watchers later replace that
        // leading number with the live length, so the resource supplies only the text after the
        // number.
        locationCountText.setText("0"+getResources().getString(R.string.txt_0_of_100_characters));
        remarkCountText.setText("0"+getResources().getString(R.string.txt_0_of_500_characters));
        // The item spinner stays disabled until a real type is chosen, because its contents depend
        // on that type.
        defectItemSpinner.setEnabled(false);
    }

    public void setupListeners() {
        // load defect types and set onclick/ontouch listeners

        fetchDefectTypes();

        // Returning false lets the touch continue to the layout after the keyboard is hidden.
        caseLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        remarkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows the full current length, for example 12 characters gives "12"
                // followed by the resource text. Nothing here limits the length.
                int count = charSequence.length();
                remarkCountText.setText(String.valueOf(count)+getResources().getString(R.string.txt_0_of_500_characters));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        locationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        locationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same live counter for the location field.
                int count = charSequence.length();
                locationCountText.setText(String.valueOf(count)+getResources().getString(R.string.txt_0_of_100_characters));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        defectTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(TAG, "position: "+position);
                // Position 0 is the placeholder. Position p maps to defectTypes index p - 1, so
                // the second listed type (position 2) is defectTypes.get(1).
                if (position > 0) {
                    selectedTypeId = defectTypes.get(position-1).getId();
                    Log.d(TAG, "selected_type_id: "+selectedTypeId);

                    // The old item adapter is cleared and a new one is built for the chosen type.
                    // selectedItemId itself is not reset here.
                    defectItemSpinner.setAdapter(null);
                    defectItemSpinner.setEnabled(true);
                    populateDefectItemSpinner(position-1);
                } else {
                    selectedTypeId = "";
                    defectItemSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        defectItemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                if (position > 0) {
                    int typepos = defectTypeSpinner.getSelectedItemPosition();
                    // Both spinners are offset by one for their placeholders. Type position 2 with
                    // item position 3 reads the item at index 2 of defectTypes.get(1).
                    selectedItemId = defectTypes.get(typepos-1).getItems().get(position-1).getId();
                    Log.d(TAG, "selected_item_id: "+selectedItemId);
                } else {
                    selectedItemId = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

                // Pops one back stack entry, which returns to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddAttachmentDialog();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be set before validateAndSubmit, because the chain started there
                // reads it when the case step finishes.
                addMoreAfterSubmit = false;
                validateAndSubmit(view);
            }
        });

        addNewCaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMoreAfterSubmit = true;
                validateAndSubmit(view);
            }
        });
    }

    /**
     * In this class it is only called from AddDefectCaseTask.doInBackground, so each upload blocks
     * that worker thread. It sends its own request params and keeps its result local, so
     * AddDefectCaseTask.onPostExecute acts on the result of the case request.
     */
    public void uploadAttachment(String ticketId, String type, String typeId, String filePath) {
        // add defect attachment via api, with its own request params
        WebService webService = new WebService();
        RequestParams requestParams = new RequestParams();

        requestParams.put("sAction", addDefectAttachmentAction);
        requestParams.put("sToken", token);
        requestParams.put("sType", type);
        requestParams.put("iTicketId", ticketId);
        requestParams.put("iTypeId", typeId);
        requestParams.put("sRequestType", "POST");
        // An empty path sends the request with no file part. A missing file is only logged, and
        // the request is still sent without it.
        if (!filePath.equals("")) {
            try {
                requestParams.put("attachment1", new File(filePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }


        // responseData is the shared field, so after the upload loop it holds the last upload's
        // response while requestSuccess still holds the case result.
        responseData = webService.sendRequest(requestParams);
        boolean requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());
        Log.d("RESPONSE", String.valueOf(responseData));
        if (!requestSuccess) {
            Log.e(TAG, "Couldn't get any data from the url");
        }
    }

    public void hideKeyboard(View view){
        // Hides the soft keyboard for the window that holds the given view, whichever view has
        // focus.
        InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    /**
     * Builds the type spinner from defectTypes with a placeholder at position 0, so every list
     * index is shifted by one.
     */
    public void populateDefectTypeSpinner() {
        List<String> typeList = new ArrayList<String>();
        typeList.add(getResources().getString(R.string.txt_please_select));
        for (int i = 0; i < defectTypes.size(); i++) {
            typeList.add(defectTypes.get(i).getType());
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, typeList ) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                // The placeholder row is replaced by a zero-height, hidden TextView so it can't be
                // picked from the dropdown. Null is passed as convertView to super for real rows
                // so that this view is never recycled into a visible row.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                // Applied to the dropdown list each time a row is built.
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        Log.d(TAG, "spin typelist: "+typeList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        defectTypeSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * The parameter is already a defectTypes index (spinner position minus one). Item names are
     * listed after the same placeholder.
     */
    public void populateDefectItemSpinner(int position) {
        List<String> itemList = new ArrayList<String>();
        itemList.add(getResources().getString(R.string.txt_please_select));
        for (int i = 0; i < defectTypes.get(position).getItems().size(); i++) {
            itemList.add(defectTypes.get(position).getItems().get(i).getItem());
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, itemList ) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        Log.d(TAG, "spin itemlist: "+itemList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        defectItemSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * Requires a type, then an item. Only the first missing choice is reported. Remark and
     * location may be empty. Ticket fields come from the fragment's arguments and case fields from
     * the inputs.
     */
    private void validateAndSubmit(View view) {
        hideKeyboard(view);

        String remarkValue = remarkInput.getText().toString();
        String locationValue = locationInput.getText().toString();

        boolean cancel = false;
        View focusView = null;
        String errorMessage = "";
        if(defectTypeSpinner.getSelectedItemPosition() == 0) {
            cancel = true;
            focusView = defectTypeSpinner;
            errorMessage = getResources().getString(R.string.txt_please_select_defect_type);
        } else if (defectItemSpinner.getSelectedItemPosition() == 0) {
            cancel = true;
            focusView = defectItemSpinner;
            errorMessage = getResources().getString(R.string.txt_please_select_defect_item);
        }

        Log.d(TAG, "focus: "+focusView);

        if (cancel) {
            // requestFocusFromTouch moves focus to the spinner even while the device is in touch
            // mode.
            focusView.requestFocusFromTouch();
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            addDefectTicket(token, propertyId, residentId, ownerType, personalName, ownerRelationship, reportLocation, locationRemark, remarkValue, locationValue);
        }
    }

    /**
     * Pops the entry at index backStep and every entry above it (POP_BACK_STACK_INCLUSIVE). With 0
     * the whole stack is cleared, and an empty stack is left as it is.
     */
    private void popBackStackTo(int backStep) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(backStep).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void launchFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Uses code 1, the code also used by the video recorder, so its result skips the format
        // check of code 3.
        startActivityForResult(intent, 1);

        CommonUtilities.popupShownFlag = true;
    }

    /**
     * Builds a photo or video capture intent that writes to img_<timestamp>.jpg in the external
     * storage root. It launches the intent with code 2 only when camera and storage are both
     * granted, and otherwise runs the permission dialogs.
     */
    public void openCameraForPhoto() {
        Intent i;
        if(isPhotoCapture) {
            i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        // Locale.ENGLISH keeps the 14 digits ASCII on every device locale, so the name rebuilt in
        // onActivityResult matches the saved file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        final Calendar c = Calendar.getInstance();
        String photoTime = simpleDateFormat.format(c.getTimeInMillis());
        photoTimestamp = photoTime;

        Log.d(TAG, "photoTime : "+photoTime);

        File destination = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");
        // FileProvider.getUriForFile throws if the provider's configured paths don't cover this
        // file. That happens before any permission check.
        Uri outputFileUri = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", destination);

        i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        if(ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(i, 2);

            CommonUtilities.keypadVisibleFlag = true;
            CommonUtilities.popupShownFlag = true;
        } else {
            // With no rationale for either permission, the user was either never asked or chose
            // "don't ask again". The stored flag decides between a direct request and the
            // app-settings dialog.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                if (!permissionPrefs.getBoolean(requiredPermissions[0], false)) {
                    requestPermissions(requiredPermissions,100);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(myMsg);

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>" +
                        "<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>" +
                        "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));

                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            openedAppSettings = true;

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 101 has no branch in onActivityResult, so returning from
                            // settings does not relaunch the camera.
                            startActivityForResult(intent, 101);

                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            } else {
                // At least one permission has a rationale. The first two branches pick a
                // single-permission text by which index lacks a rationale, and the combined text
                // is shown when both have one.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);

                String toast = "";
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])) {
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                    toast = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>"));
                    toast = "You denied camera access";
                } else {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>" +
                        "<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                    toast = "You denied camera and storage access";
                }

                final String toastMessage = toast;
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        requestPermissions(requiredPermissions,100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

            // Any path that did not launch the camera marks the permission as asked. The next
            // denial without a rationale then goes to the settings dialog. commit writes
            // synchronously.
            SharedPreferences.Editor editor = permissionPrefs.edit();

            editor.putBoolean(requiredPermissions[0], true);

            editor.commit();
        }
    }

    /**
     * Gallery picker that needs only storage. It launches with code 3 when granted. Otherwise it
     * shows an explanation, sends a direct request with code 102, or offers app settings with code
     * 103.
     */
    public void openFilePicker() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 3);


            CommonUtilities.popupShownFlag = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // The flag is keyed by the camera permission name here too, so an earlier camera
                // or video prompt also counts as having asked for storage.
                if (!permissionPrefs.getBoolean(requiredPermissions[0], false)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(myMsg);

                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>" +
                        "To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 103 is handled in onActivityResult's non-OK branch, which opens
                            // the chooser with code 1 if storage is now granted.
                            startActivityForResult(intent, 103);

                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }

            SharedPreferences.Editor editor = permissionPrefs.edit();

            editor.putBoolean(requiredPermissions[0], true);

            editor.commit();
        }
    }

    /**
     * Records video with code 1, so the result goes through the same branch as the chooser and its
     * Uri is resolved by getFilePathFromUri. Its permission flow matches openCameraForPhoto.
     */
    public void openVideoRecorder() {
        Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // A value of 1 for EXTRA_VIDEO_QUALITY requests high quality; 0 would request low.
        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        i.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);

        if(ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(i, 1);

            CommonUtilities.keypadVisibleFlag = true;
            CommonUtilities.popupShownFlag = true;
        } else {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])
                    && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                if (!permissionPrefs.getBoolean(requiredPermissions[0], false)) {
                    requestPermissions(requiredPermissions,100);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView myMsg = new TextView(getActivity());
                    myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                    myMsg.setTypeface(null, Typeface.BOLD);
                    myMsg.setTextSize(18);
                    myMsg.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(myMsg);

                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>" +
                        "<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>" +
                        "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            openedAppSettings = true;

                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);

                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(myMsg);

                String toast = "";
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])) {
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                    toast = "You denied storage access";
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>"));
                    toast = "You denied camera access";
                } else {
                    builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-Neighbour<br/>" +
                        "<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                    toast = "You denied camera and storage access";
                }

                final String toastMessage = toast;
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        requestPermissions(requiredPermissions,100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

            // Same marking as in openCameraForPhoto, shared through the same preference key.
            SharedPreferences.Editor editor = permissionPrefs.edit();

            editor.putBoolean(requiredPermissions[0], true);

            editor.commit();
        }
    }

    /**
     * Shows the shared dialog layout. "ATT" means the attachment was over the size limit, and
     * "SUC" means the report was completed. Any other status shows the layout's default content.
     * The dialog can't be cancelled, so OK is its only exit.
     */
    private void showResultDialog(String resultType) {
        // popup dialog for defect creation result
        final String status = resultType;
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView messageText = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The rounded background drawables are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (status.equalsIgnoreCase("ATT")) {
                iconImage.setImageResource(R.drawable.icon_alert);
                String message = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                messageText.setText(message);
            } else if (status.equalsIgnoreCase("SUC")) {
                iconImage.setImageResource(R.drawable.dialog_icon_thick);
                String message = getResources().getString(R.string.txt_defect_report_success_msg);
                messageText.setText(message);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        alertDialog = dialogBuilder.create();
        // A transparent window lets the layout's own background shape show without the default
        // dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                // On success the whole back stack is cleared and the listing fragment replaces the
                // container, so back does not return to this form.
                if (status.equalsIgnoreCase("SUC")) {
                    popBackStackTo(0);
                    Fragment fragment = new DefectReportListingFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", TAG);
                    fragment.setArguments(bundle);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                    ft.addToBackStack(TAG);
                    ft.commit();
                }
            }
        });
    }

    /**
     * Offers photo, video, gallery or cancel. The choice is matched by comparing label text, not
     * the index.
     */
    private void showAddAttachmentDialog() {
        final CharSequence[] items = new CharSequence[] {
                getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_take_video),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    // The flag is read synchronously inside openCameraForPhoto, so resetting it
                    // right after the call keeps later video captures from using the image intent.
                    isPhotoCapture = true;
                    openCameraForPhoto();
                    isPhotoCapture = false;
                } else if (items[item].equals(getResources().getString(R.string.txt_take_video))) {
                    Log.d(TAG, "isPhoto: "+isPhotoCapture);
                    openVideoRecorder();
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    openFilePicker();
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    // attachment recycler view adapter
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        /**
         * Replaced in the constructor by the fragment's attachments list. Both point to the same
         * list instance.
         */
        private ArrayList<HashMap<String, String>> attachmentList = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachmentList) {
            this.attachmentList = attachmentList;
        }

        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_photo_video, parent, false);
            return new AttachmentAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AttachmentAdapter.ViewHolder holder, int position) {
            // Reads the map built in onActivityResult. The type chooses between a photo thumbnail,
            // a video preview and a generic icon.
            String type = attachmentList.get(position).get("attachmentType");
            String fileName = attachmentList.get(position).get("attachmentName");
            String documentId = attachmentList.get(position).get("attachmentId");
            String fullPath = attachmentList.get(position).get("attachmentFile");
            Log.d(TAG, "DOC: "+fullPath);

            // Images are decoded at full size, rotated by their EXIF orientation through
            // ExifUtils, then scaled to 120 by 120 pixels whatever their aspect ratio.
            if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("pneg") || type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg")) {
                holder.photoImage.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
                Bitmap pngBitmap = BitmapFactory.decodeFile(fullPath);
                pngBitmap = ExifUtils.rotateBitmap(fullPath, pngBitmap);
                Bitmap resized = Bitmap.createScaledBitmap(pngBitmap, 120, 120, true);
                holder.photoImage.setImageBitmap(resized);
            } else if (type.equalsIgnoreCase("avi")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoUri = Uri.parse(fullPath);
                    holder.videoView.setVideoURI(videoUri);
                    int milliseconds = 100;
                    holder.videoView.seekTo(milliseconds);
                }catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("flv")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoUri = Uri.parse(fullPath);
                    holder.videoView.setVideoURI(videoUri);
                    int milliseconds = 100;
                    holder.videoView.seekTo(milliseconds);
                }catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("wmv")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoUri = Uri.parse(fullPath);
                    holder.videoView.setVideoURI(videoUri);
                    int milliseconds = 100;
                    holder.videoView.seekTo(milliseconds);
                }catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("mov")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoUri = Uri.parse(fullPath);
                    holder.videoView.setVideoURI(videoUri);
                    int milliseconds = 100;
                    holder.videoView.seekTo(milliseconds);
                }catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (type.equalsIgnoreCase("mp4")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri videoUri = Uri.parse(fullPath);
                    holder.videoView.setVideoURI(videoUri);
                    int milliseconds = 100;
                    holder.videoView.seekTo(milliseconds);
                }catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                // Any other extension gets the generic resource icon in the photo view.
                holder.photoImage.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at click time because positions shift after
                    // earlier removals. The same removal shrinks the fragment's attachments list.
                    attachmentList.remove(holder.getAdapterPosition());
                    AttachmentAdapter.this.notifyDataSetChanged();

                    // After a removal, the add button is shown again so another file can be
                    // attached.
                    if (attachmentList.size() <= 5) {
                        addAttachmentButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from the shared list, so it follows additions made in
            // onActivityResult once notify is called.
            return attachmentList.size();
        }

        /**
         * Holds the thumbnail, the remove button and the video preview of one row of the
         * grid_item_photo_video layout.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView photoImage;
            public ImageView removeButton;
            public VideoView videoView;

            public ViewHolder(View view) {
                super(view);
                photoImage = (ImageView) view.findViewById(R.id.img_photo);
                removeButton = (ImageView) view.findViewById(R.id.img_remove);
                videoView = (VideoView) view.findViewById(R.id.vv_video);
            }
        }
    }
}
