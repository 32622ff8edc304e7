/*
 * Lets a user write a progress update for a community form response, attach files picked from
 * device storage, and post both to the server. onCreate reads the session token and the form and
 * response ids from the arguments, and onCreateView builds the views and listeners. Submitting
 * checks for non-empty text and a working connection, then starts AddResponseProgressTask, which
 * posts the text and uploads each listed attachment against the progress id the server returns.
 * The attachments list is shared: onActivityResult adds to it, AttachmentAdapter shows it and
 * removes from it, and the task uploads it. Picking a file goes through a storage-permission flow
 * whose results come back as request codes 102 (runtime request), 103 (app settings screen) and 1
 * (file picker).
 */
package com.ixririx.pruksa.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityFormsProgressUpdateFragment extends Fragment {

    private LinearLayout progressUpdateLayout;
    private TextView toolbarTitle, charCountView;
    private ImageButton toolbarBackButton, addAttachmentButton;
    private EditText progressEditText;
    /**
     * Copied from the edit text when Submit is pressed and handed to the task as the message.
     */
    private String progressText;
    private Button submitButton;
    private AlertDialog alertDialog;
    private RecyclerView attachmentRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter attachmentAdapter;
    private ScrollView scrollView;

    SessionManager sessionManager;
    /**
     * Sent as sAction for the progress post; the next field is the sAction for each attachment
     * upload.
     */
    private String actionName = "addCommunityFormResponseProgress";
    private String attachmentActionName = "addCommunityFormResponseProgressAttachment";
    private String token = "", userId = "", companyId = "", userType = "";
    private String value = "";
    /**
     * Each map holds attachmentType (text after the last dot), attachmentFile (the resolved path)
     * and attachmentName (text after the last slash). The same list instance is given to
     * AttachmentAdapter, so a removal in the list UI also changes what the task uploads.
     */
    private ArrayList<HashMap<String, String>> attachments = new ArrayList<HashMap<String, String>>();
    private  final int maxAttachments = 20;
    private int attachmentCount = 0;
    /**
     * These three fields are rewritten by every request, whether made by the task or by
     * uploadAttachment; whoever calls next reads the latest result.
     */
    private RequestParams requestParams;
    private HashMap<String, Object> response;
    private Boolean requestSuccess;
    private Boolean pendingFlag = false;
    private String fragmentFrom = "";
    private String formId = "", responseId = "";
    /**
     * Server-assigned id of the new progress record, read from the first element of the response's
     * data array and sent with each attachment upload.
     */
    private int progressId;
    private String attachmentPath = "";
    private JSONArray responseData;
    /**
     * Preferences file keyed by permission name; the value becomes true once the permission has
     * been requested. It tells a never-asked permission apart from one the system will no longer
     * prompt for, since the rationale check returns false in both cases.
     */
    private SharedPreferences permissionPrefs;
    private boolean permissionPending = false;
    private String[] storagePermissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

    @SuppressLint("NewApi")
    public static String getRealPathFromUri(Context context, Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        // Uri is different in versions after KITKAT (Android 4.4), we need to
        // deal with different Uris.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                // Other volumes fall through to the resolver query below.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The document id must be numeric. Otherwise Long.valueOf throws
                // NumberFormatException outside this method's try, and the caller's catch receives
                // it.
                uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                // For any other type the Uri is left unchanged, but the _id selection below is
                // still applied to it.
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[] {
                        split[1]
                };
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                // A null cursor, a missing column or any query error lands in the empty catch, so
                // the method falls through to return null.
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read; an empty result also ends in null.
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Reached for schemes other than content and file, and for content queries that gave no
        // row.
        return null;
    }
    public static boolean isDownloadsDocument(Uri uri) {
        // Each of these three checks compares only the Uri authority against a system documents
        // provider.
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    // Hide keyboard
    private void hideKeyboard(View view) {
        // Uses the window token of whatever view is passed, so any view attached to this window
        // will do.
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Dialog : show error message
    private void showUploadFailedDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        LinearLayout linearLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        final ImageView imgView = (ImageView) dialogView.findViewById(R.id.img_icon);
        final Button okBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        final TextView msgText = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The custom rounded backgrounds are applied only on API 21 and above; older devices keep
        // the layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgView.setImageResource(R.drawable.icon_alert);
            msgText.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
        }catch (Exception e){
            Log.e("CommunityFormsProgressUpdateFragment", ""+e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        // A transparent window lets the layout's own background shape show instead of the default
        // dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Captures the request values when constructed. onPreExecute shows a progress dialog,
     * doInBackground posts the text and then uploads attachments one by one on the same thread,
     * and onPostExecute refreshes the details screen and closes this one if the post succeeded.
     */
    private class AddResponseProgressTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String formId;
        private final String responseId;
        private final String progressType;
        private final String message;
        /**
         * Becomes true if any single attachment upload reports failure; it is never reset because
         * each task instance runs once.
         */
        private boolean uploadFailed = false;

        AddResponseProgressTask(String action, String token, String formId, String responseId, String progressType, String message) {
            this.action = action;
            this.token = token;
            this.formId = formId;
            this.responseId = responseId;
            this.progressType = progressType;
            // The message is stored already encoded through CommonUtilities.encodeText, so the raw
            // text is not kept.
            this.message = CommonUtilities.encodeText(message);
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iFormId", formId);
            requestParams.put("iResponseId", responseId);
            requestParams.put("sProgressType", progressType);
            requestParams.put("sMessage", message);

            // Each field written here (requestParams, response, requestSuccess) is shared with
            // uploadAttachment, which runs later on this same background thread and overwrites
            // them. The success flag of the progress post is restored after the uploads, and any
            // failed upload is recorded in uploadFailed.
            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean is true only for the string "true" in any letter case; any
            // other value counts as failure.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (requestSuccess) {
                try {
                    // The data value is parsed as a JSON array, and the progress id is taken from
                    // its first object.
                    responseData = new JSONArray(response.get("data").toString());
                    JSONObject responseDataStr = responseData.getJSONObject(0);
                    progressId = responseDataStr.getInt("progressId");

                    // Upload Attachment(s)
                    if (attachments.size() > 0) {
                        // Example: with three attachments where only the second upload fails,
                        // uploadFailed becomes true, requestSuccess ends as true, and
                        // onPostExecute shows the failure dialog but still closes the screen.
                        for (int i = 0; i < attachments.size(); i++) {
                            uploadAttachment(attachments.get(i).get("attachmentFile"), progressId);
                            if (!requestSuccess) {
                                uploadFailed = true;
                            }
                        }
                        requestSuccess = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("CommunityFormsProgressUpdateFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("CommunityFormsProgressUpdateFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request starts; dismissed in onPostExecute.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // The request can outlast the fragment; without this check getActivity() could be null
            // below.
            if (isAdded()) {
                // When the post failed, nothing is shown and the screen stays open with the text
                // and attachments still in place.
                if (requestSuccess) {
                    if (uploadFailed) {
                        showUploadFailedDialog();
                    }
                    // Refresh Response Details fragment
                    Intent intent = new Intent("com.ixririx.pruksa.community_forms.get_response_details");
                    // Tells whichever receiver listens for this action to reload the response
                    // details.
                    getActivity().sendBroadcast(intent);

                    // Close Progress Update fragment
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
                }
            }
        }
    }

    /**
     * Starts the upload task only when both the network check and the host check pass. Either
     * failure dismisses any progress dialog and shows a message dialog instead; the task sends
     * "PROGRESS" as the progress type.
     */
    private void submitProgressUpdate() {
        boolean cancel = false;
        String msg = "";
        String networkStatus = "";

        // Check the connection before sending
        if(CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()){
                // perform the request
                new AddResponseProgressTask(actionName, token, formId, responseId, "PROGRESS", progressText).execute();
                // Shared static flag in CommonUtilities, cleared once the host has answered.
                CommonUtilities.connectionLost = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                networkStatus = getResources().getString(R.string.lost_connection_to_host);
                msg = networkStatus;
                cancel = true;
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            networkStatus = getResources().getString(R.string.no_internet_connection);
            msg = networkStatus;
            cancel = true;
        }

        if(cancel){
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    // Open the file picker
    private void openFilePicker() {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("*/*");

        startActivityForResult(getContentIntent, 1);
        CommonUtilities.filePickerOpened = true;
    }

    /**
     * If the storage permission is already granted, this opens the picker at once. Otherwise it
     * picks one of three paths: an explanation dialog whose ALLOW asks again when the system wants
     * a rationale, a direct request on the first attempt, or a dialog leading to the app settings
     * when the system will no longer prompt.
     */
    private void requestStoragePermissionAndPickFile() {
        // Only used in the granted branch at the end.
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);

        if(android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])){
                //Show Information about why you need the permission
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertDialogBuilder.setCustomTitle(title);
                alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>" + "This lets" + " i-Neighbour " + "storage and access information like photos on your phone and its SD card."));

                alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.cancel();
                        requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 102);
                    }
                });

                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                alertDialogBuilder.show();

            } else {
                // The preference is false only before the first request, so this separates the
                // first attempt from a permission the system has stopped prompting for.
                if (!permissionPrefs.getBoolean(storagePermissions[0], false)) {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }else{
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);

                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>" + "This lets" + " i-Neighbour " + "storage and access information like photos on your phone and its SD card." + "<br/><br/>" + "To enable this, click App Settings below and activate Storage under the Permissions menu."));

                    alertDialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Returns under code 103, where onActivityResult rechecks the
                            // permission.
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.show();
                }
            }

            //just request the permission
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(storagePermissions[0],true);
            editor.commit();
        } else {
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.setType("*/*");

            startActivityForResult(getContentIntent, 1);
            CommonUtilities.filePickerOpened = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before setListeners, because the listeners are attached to the views
        // found there.
        View view = inflater.inflate(R.layout.fragment_community_forms_progress_update, container, false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        initViews(view);
        setListeners();
        return view;
    }

    // This function will call after backward source application finish work.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    try{
                        // A null data Intent or Uri throws here, and the catch drops the pick
                        // without a message.
                        Uri uri = data.getData();
                        attachmentPath = getRealPathFromUri(getActivity(), uri);
                        // Compared in bytes, so any file over 25 MiB is refused. A null
                        // path from getRealPathFromUri throws NullPointerException in the File
                        // constructor, and the catch below drops the pick.
                        Long fileSizeValue = new File(attachmentPath).length();
                        HashMap<String, String> attachment = new HashMap<String, String>();

                        // Example: a 30 MiB file is 31,457,280 bytes, above the 26,214,400 limit,
                        // so the dialog is shown and nothing is added. A path to a missing file
                        // has length 0 and passes this check.
                        if(fileSizeValue > 25L * 1048576){
                            showUploadFailedDialog();
                        }else{
                            // A path with no dot gives lastIndexOf of -1, so substring throws and
                            // the catch drops the pick.
                            Log.d("CommunityFormsProgressUpdateFragment","format: " +attachmentPath.substring(attachmentPath.lastIndexOf(".")));

                            // Files that CommonUtilities.isSupportedFileType matches as "video"
                            // are refused. Example: "/sdcard/Docs/plan.pdf" is stored with type
                            // "pdf" and name "plan.pdf".
                            if (!CommonUtilities.isSupportedFileType(attachmentPath, "video")) {
                                attachment.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                                attachment.put("attachmentFile", attachmentPath);
                                attachment.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                                attachments.add(attachment);
                            } else {
                                Toast.makeText(getActivity(), "Unsuppported format.", Toast.LENGTH_SHORT).show();
                            }

                            if(attachments.size() > 0){
                                // The add button is hidden once the list holds five or more
                                // entries; AttachmentAdapter shows it again after a removal.
                                if(attachments.size() >= 5){
                                    addAttachmentButton.setVisibility(View.GONE);
                                }else{
                                    addAttachmentButton.setVisibility(View.VISIBLE);
                                }
                            }

                            // A new adapter is built on every pick, but it wraps the same list
                            // instance.
                            attachmentAdapter = new AttachmentAdapter(attachments);
                            attachmentAdapter.notifyDataSetChanged();
                            attachmentRecyclerView.setAdapter(attachmentAdapter);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
            }
        }

        switch(requestCode){
            case 103:
                // The picker opens only when the settings screen returned a result other than
                // RESULT_OK and the permission is now granted.
                if(resultCode != Activity.RESULT_OK && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) == PackageManager.PERMISSION_GRANTED){
                    openFilePicker();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 102: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();

                } else {
                    // Permission was denied.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        //Show Information about why you need the permission
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);

                        alertDialogBuilder.setCustomTitle(title);
                        alertDialogBuilder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");

                        alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.cancel();
                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        });

                        alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        alertDialogBuilder.show();

                    } else {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        //get passing fragmentFrom
        Bundle bundle = this.getArguments();
        if(bundle != null){
            fragmentFrom = bundle.getString("fragmentFrom");
            formId = bundle.getString("formId");
            responseId = bundle.getString("responseId");
            Log.d("CommunityFormsProgressUpdateFragment","bundle: " +bundle);
        }
    }

    // This function will upload Attchment to server.
    public void uploadAttachment(String filePath, int progressId){
        WebService webService = new WebService();
        requestParams = new RequestParams();
        requestParams.put("sAction", attachmentActionName);
        requestParams.put("sToken", token);
        requestParams.put("sRequestType", "POST");
        requestParams.put("iProgressId", progressId);
        // An empty path, or a FileNotFoundException in the catch below, still sends the request,
        // just with no file part.
        if(!filePath.equals("")){
            try {
                requestParams.put("attachment1", new File(filePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        response = webService.sendRequest(requestParams);
        requestSuccess = Boolean.parseBoolean(response.get("success").toString());
        Log.d("RESPONSE", String.valueOf(response));
    }

    public void initViews(View view) {
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        toolbarBackButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        progressUpdateLayout = (LinearLayout) view.findViewById(R.id.ll_progress_update);
        progressEditText = (EditText) view.findViewById(R.id.edt_progress_update);
        charCountView = (TextView) view.findViewById(R.id.tv_count_progress_update_char);
        addAttachmentButton = (ImageButton) view.findViewById(R.id.img_add_attachment);
        attachmentRecyclerView = (RecyclerView) view.findViewById(R.id.rv_attachment);
        scrollView = (ScrollView) view.findViewById(R.id.sv_progress_update);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        //recyclerview attachment
        attachmentRecyclerView.setHasFixedSize(true);
        // Horizontal, so attachments appear as a single scrolling row.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecyclerView.setLayoutManager(layoutManager);

        //set header title
        toolbarTitle.setText(getResources().getString(R.string.txt_add_progress_update));
    }

    public void setListeners() {
        progressEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Example: typing "Done" sets the label to "4 / 500".
                charCountView.setText(String.valueOf(charSequence.length())+" / 500");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Hide the keyboard when the empty space is touched
        progressUpdateLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                // Returning false leaves the touch unconsumed, so scrolling and child views still
                // receive it.
                return false;
            }
        });

        // Hide the keyboard when the scroll view is touched
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        // Hide the keyboard when the field loses focus
        progressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every press goes through the permission check, even once the permission is
                // granted.
                requestStoragePermissionAndPickFile();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // Reset errors.
                progressEditText.setError(null);

                // Store the entered message.
                progressText = progressEditText.getText().toString();
                View focusView = null;

                // Check for a valid message.
                boolean cancel = false;
                // Only empty text is rejected; text made of spaces passes and is submitted.
                if (TextUtils.isEmpty(progressText)) {
                    progressEditText.setError(getString(R.string.error_field_required));
                    focusView = progressEditText;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the field with the error.
                    focusView.requestFocus();
                } else {
                    // Perform the submition.
                    submitProgressUpdate();
                }
            }
        });
    }

    /**
     * Binds the fragment's attachment list to a row of tiles, each showing a type icon, the file
     * name and a remove button. Removing a tile changes the shared list, which is the list the
     * task uploads.
     */
    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
        private ArrayList<HashMap<String, String>> attachments = new ArrayList<HashMap<String, String>>();

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView attachmentNameView;
            public ImageView thumbnailImage, removeButton;

            public ViewHolder(View view) {
                super(view);
                thumbnailImage = (ImageView) view.findViewById(R.id.img_photo);
                removeButton = (ImageView) view.findViewById(R.id.img_remove);
                attachmentNameView = (TextView) view.findViewById(R.id.tv_attach_name);
            }
        }

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            this.attachments = attachments;
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
                String attachmentType  = attachments.get(position).get("attachmentType");
                String attachmentName = attachments.get(position).get("attachmentName");
                String attachmentNameId = attachments.get(position).get("attachmentId");

            // The icon is chosen by a case-insensitive match on the stored extension. Example:
            // "JPG" gets the image icon, while "jpeg" falls through to the generic icon.
            if(attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")){
                holder.thumbnailImage.setImageResource(R.drawable.resources_doc);
            }else if(attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")){
                holder.thumbnailImage.setImageResource(R.drawable.resources_excel);
            }else if(attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")){
                holder.thumbnailImage.setImageResource(R.drawable.resources_ppt);
            }else if(attachmentType.equalsIgnoreCase("pdf")){
                holder.thumbnailImage.setImageResource(R.drawable.resources_pdf);
            }else if(attachmentType.equalsIgnoreCase("txt")){
                holder.thumbnailImage.setImageResource(R.drawable.resources_txt);
            }else if(attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg")){
                holder.thumbnailImage.setImageResource(R.drawable.resources_image);
            }else if(attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") ||
                    attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")){
                holder.thumbnailImage.setImageResource(R.drawable.resources_video);
            }else{
                holder.thumbnailImage.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time because positions shift after
                    // earlier removals, so the position captured at bind time may be stale.
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();

                    // Example: removing one of five entries leaves four, so the add button is
                    // shown again.
                    if(attachments.size() <= 5){
                        addAttachmentButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            holder.attachmentNameView.setText(attachmentName);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with the parent for layout parameters but not attached, as RecyclerView
            // requires.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.grid_item_attachment, viewGroup, false);
            return new ViewHolder(view);
        }
    }
}
