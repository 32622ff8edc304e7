/*
 * Lets a user write a progress update for a report, attach files picked from device storage, and
 * post both to a web service. The submit button checks that the text is not empty, then
 * submitProgressUpdate checks the connection and starts AddProgressUpdateTask. The task posts the
 * message, reads the new progress id from the reply, uploads each queued attachment under that id
 * on the same background thread, and on success opens ReportDetailFragmentNew with the arguments
 * read in onCreate. Picking a file goes from requestStoragePermission through the permission
 * callbacks to the picker, and the picked content Uri is turned into a file path by getFilePath.
 * The attachments list is shared: onActivityResult adds to it, AttachmentAdapter removes from it,
 * and the task uploads whatever it holds when it runs.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

public class ReportAddProgressUpdateFragment extends Fragment {

    /**
     * Written by the background task and by uploadAttachment; success is then read by
     * onPostExecute on the UI thread.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray responseData;

    SessionManager sessionManager;

    private LinearLayout progressLayout;
    private EditText progressEditText;
    private TextView charCountView, hostNameView;
    private Button submitButton;
    private RecyclerView attachmentList;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced by a new adapter over the same attachments list each time a file is added.
     */
    private RecyclerView.Adapter attachmentAdapter;
    private ImageButton backButton, addAttachmentButton;
    private ScrollView scrollView;

    /**
     * Kept as a field so the OK button listener of the upload failed dialog can dismiss it; each
     * new dialog overwrites it.
     */
    private AlertDialog alertDialog;

    //POST PARAMS
    private String addProgressAction = "addReportProgress";
    /**
     * Sent as sAction for each attachment upload, while addProgressAction is sent for the progress
     * message itself.
     */
    private String addAttachmentAction = "addReportAttachment";

    /**
     * A fresh parameter object is built for the progress request and for every attachment upload
     * that follows it in the same task.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Filled from the session in onCreate; token goes into every request this fragment sends.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String userRole = "";

    /**
     * Each entry holds the keys attachmentType, attachmentFile and attachmentName. The adapter
     * holds this same list object, so a removal in the grid also removes the file from what the
     * task uploads.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<HashMap<String, String>>();

    final int maxLength = 20;
    int counter = 0;
    Boolean flag = false;
    /**
     * Set by the submit click just before submitProgressUpdate, which passes it to the task.
     */
    private String progressText;

    //BUNDLE
    private String fragmentFrom = "";
    private String reportType;
    private String typeName;
    private String incidentTypeId = "";
    /**
     * Chooses how the back stack is trimmed in onPostExecute. It must be present in the arguments,
     * since it is compared there with equalsIgnoreCase.
     */
    private String fragmentFromRoot = "";
    private String attachmentPath = "";
    private int reportId;
    /**
     * Set from the progressid in the first reply object and used as iTypeId for every attachment
     * upload.
     */
    private int progressId;
    private boolean isMyReport;
    private boolean permissionFlag = false;
    /**
     * Index 0 is the one permission that is checked, requested and remembered in permissionStatus.
     */
    String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    //SHARED PREFERENCES
    private SharedPreferences permissionStatus;

    /**
     * Turns a picked Uri into a filesystem path, or null. Document Uris are first sorted by
     * authority: primary external storage maps straight to a path, a downloads id becomes a public
     * downloads content Uri, and a media id becomes a collection Uri plus an _id filter. Any
     * content Uri then has its DATA column queried and the first row returned. For example, a
     * media document id "image:42" queries the images collection with _id=? and "42".
     */
    @SuppressLint("NewApi")
    public static String getFilePath(Context context, Uri uri) {

        String selection = null;
        String[] selectionArgs = null;
        // Uri is different in versions after KITKAT (Android 4.4), we need to deal with different Uris.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // External storage document ids take the form "volume:path". For example,
                // "primary:DCIM/a.jpg" becomes the external storage directory plus "/DCIM/a.jpg".
                // Other volumes fall through to the resolver query below.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // The downloads id must parse as a long; Long.valueOf throws otherwise, outside
                // the try below, so the exception reaches the caller.
                final String id = DocumentsContract.getDocumentId(uri);
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // A type other than image, video or audio keeps the document Uri, but the _id
                // filter below is still applied to it.
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                // Both a null cursor and a missing DATA column throw here; the empty catch then
                // leads to the null return.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Reached for schemes other than content and file, for an empty cursor, and for external
        // storage volumes other than primary whose query finds nothing.
        return null;
    }

    /**
     * Each of these three checks compares only the Uri authority against a fixed system provider
     * name.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Pops the back stack entry at index i and every entry above it. Nothing happens on an empty
     * stack, but i must still be below the entry count when entries exist.
     */
    private void popBackStackTo(int i) {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            // 1 pops the given entry as well
            fm.popBackStack(fm.getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Builds the upload failed dialog from dialog_common and stores it in alertDialog so its OK
     * button can close it.
     */
    private void showUploadFailedDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        LinearLayout dialog_layout_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView image = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btn = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView text = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The rounded backgrounds are only set on Lollipop and later; older versions keep the
        // layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog_layout_root.setBackgroundResource(R.drawable.common_dialog);
            btn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            image.setImageResource(R.drawable.icon_alert);
            text.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
        } catch (Exception e) {
            Log.e("ReportAddProgressUpdateFragment", "" + e.getMessage());
        }

        alertDialog = builder.create();
        // A transparent window lets the background of the inflated layout act as the dialog's
        // visible shape.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Opens the system picker for any openable file type. Request code 1 is what onActivityResult
     * checks before it adds an attachment.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.popupShownFlag = true;
    }

    /**
     * Hides the action bar while this screen is shown. initViews has to run before setListeners,
     * because the listeners are attached to the views it looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_add_progress_update, container, false);

        android.support.v7.app.AppCompatActivity parentActivity = ((android.support.v7.app.AppCompatActivity) getActivity());
        parentActivity.getSupportActionBar().hide();

        initViews(view);
        setListeners();

        return view;
    }

    /**
     * Code 1 with RESULT_OK adds the picked file. Code 103 comes from the app settings screen;
     * that branch is reached only when the result is not RESULT_OK, and it opens the picker if the
     * permission is now granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                try {
                    HashMap<String, String> attachment = new HashMap<String, String>();

                    Uri uri = data.getData();
                    // getFilePath can return null. new File(null) then throws, and the catch below
                    // shows the upload failed dialog, so nothing is added.
                    attachmentPath = getFilePath(getActivity(), uri);

                    // File size in MB
                    File file = new File(attachmentPath);
                    // Compared in bytes, so any file over 25 MiB is rejected.
                    Long length = file.length();

                    // An absent file reports a length of 0 from File.length, so it passes this
                    // check and is still added.
                    if (length > 25L * 1048576) {
                        showUploadFailedDialog();
                    } else {
                        // A path with no dot makes lastIndexOf return -1 and substring(-1) throw.
                        // The catch below shows the upload failed dialog, so the file is not added.
                        Log.d("ReportAddProgressUpdateFragment", "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        // For "/storage/emulated/0/DCIM/a.jpg" the type becomes "jpg", and the
                        // name taken after the last slash below becomes "a.jpg".
                        attachment.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        attachment.put("attachmentFile", attachmentPath);

                        attachment.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        attachments.add(attachment);

                        // The new adapter wraps the same list, so entries removed earlier in the
                        // grid stay removed.
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showUploadFailedDialog();
                }
            }
        } else if (requestCode == 103) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            }
        }
    }

    /**
     * Handles request code 102, which every requestPermissions call in this fragment uses. If
     * granted, the picker opens. If denied while a rationale is still allowed, a dialog offers to
     * ask again with the same code. Otherwise only a toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 102) {
            // When permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            }
            else { // When permission is denied
                boolean showRationale = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (showRationale) { // Show explanation to user why to allow storage permission for INEIGHBOURS
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(null, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(titleView);
                    alertDialog.setMessage("This lets Residio store and access information like photos on your phone and its SD card.");
                    alertDialog.setPositiveButton("ALLOW",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                                }
                            });
                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                } else { // When permission is denied twice
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posts one file for an existing progress entry. It runs on the task's background thread and
     * waits for the reply. An empty path sends the request with no file part. A
     * FileNotFoundException returns before anything is sent. The reply map must contain a success
     * entry, and a failed upload is only logged, without changing the task's success.
     */
    public void uploadAttachment(String attachmentFile, int progressid, String type) {
        WebService service = new WebService();

        // Rebuilds the shared field, so each upload starts from empty parameters and none carry
        // over from the progress request.
        requestParams = new RequestParams();
        requestParams.put("sAction", addAttachmentAction);
        requestParams.put("sToken", token);
        requestParams.put("sRequestType", "POST");
        requestParams.put("iTypeId", progressid);
        requestParams.put("sType", type);

        // Attach the file if a path was given
        if (!attachmentFile.equals("")) {
            try {
                requestParams.put("attachment1", new File(attachmentFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        }

        response = service.sendRequest(requestParams);
        boolean uploaded = Boolean.parseBoolean(response.get("success").toString());

        Log.d("RESPONSE", String.valueOf(response));

        if (!uploaded) {
            Log.e("ReportAddProgressUpdateFragment", "Couldn't get any data from the url");
        }
    }

    /**
     * Looks up the views and sets up the attachment list as a single horizontal row.
     */
    public void initViews(View view) {
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        progressLayout = (LinearLayout) view.findViewById(R.id.ll_progress_update);
        progressEditText = (EditText) view.findViewById(R.id.edt_progress_update);
        charCountView = (TextView) view.findViewById(R.id.tv_count_progress_update_char);
        addAttachmentButton = (ImageButton) view.findViewById(R.id.img_add_attachment);
        attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);
        scrollView = (ScrollView) view.findViewById(R.id.sv_progress_update);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        // The list is marked fixed size, so adding or removing files does not resize the
        // RecyclerView.
        attachmentList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayout.HORIZONTAL, false);
        attachmentList.setLayoutManager(layoutManager);

        hostNameView.setText(getResources().getString(R.string.txt_add_progress_update));
    }

    /**
     * Reads the session and the arguments before any view exists. The session must return a
     * usertype, because it is compared without a null check. Owner and Staff map to "ADMIN"; every
     * other type leaves userRole empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get Permission Status SharedPreferences
        permissionStatus = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        boolean owner = userType.equalsIgnoreCase("Owner");
        boolean staff = userType.equalsIgnoreCase("Staff");

        if (owner || staff) {
            userRole = "ADMIN";
        }

        // getArguments must not be null. The same keys are written back, unchanged, into the
        // detail fragment's arguments in onPostExecute.
        Bundle bundle = getArguments();
        fragmentFrom = bundle.getString("FRAGMENT_FROM");
        fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        reportId = bundle.getInt("report_id");
        incidentTypeId = bundle.getString("incident_type_id");
        isMyReport = bundle.getBoolean("is_my_report");
        reportType = bundle.getString("type");
        typeName = bundle.getString("typeName");

        Log.d("ReportAddProgressUpdateFragment", "bundle: " + bundle);
        Log.d("ReportAddProgressUpdateFragment", "backstack entry count: " + getActivity().getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Uses the window token of the given view, so any attached view from this screen will hide the
     * keyboard.
     */
    public void hideKeyboard(View view) {
        // hide virtual keyboard
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.
                INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts the task only when a network is available and the host is reachable. Otherwise it
     * dismisses any open progress dialog and shows the matching error message. loggedOutFlag is
     * reset only on the path that starts the task.
     */
    public void submitProgressUpdate() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new AddProgressUpdateTask(addProgressAction, token, reportId, progressText).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String error = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), error, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String error = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), error, false);
        }
    }

    /**
     * When the permission is granted, the picker opens the same way as in openFilePicker. If not,
     * a rationale dialog is shown when the system allows one. Otherwise the saved flag decides: on
     * the first request the system prompt appears, and after that a dialog leads to the app
     * settings with request code 103.
     */
    public void requestStoragePermission() {
        // Only used in the granted branch below.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])) { // Explain why storage access is needed
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(titleView);
                alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Residio storage and access information like photos on your phone and its SD card."));
                alertDialog.setPositiveButton("ALLOW",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            } else { // Check whether is first time allow or deny permission
                if (!permissionStatus.getBoolean(storagePermissions[0], false)) { // Single Permission is Requested Here
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else { // Permission was denied permanently
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(null, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(titleView);
                    alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Residio storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    alertDialog.setPositiveButton("APP SETTINGS",
                            new DialogInterface.OnClickListener() { // Redirect to Application Settings page
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                    startActivityForResult(intent, 103);
                                    Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                                }
                            });
                    alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
            }
            // The flag is written as soon as any dialog is shown, without waiting for the user's
            // answer, so every later call without a rationale goes to the settings dialog.
            SharedPreferences.Editor editor = permissionStatus.edit();
            editor.putBoolean(storagePermissions[0], true);
            editor.commit();
        } else {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 1);
            CommonUtilities.popupShownFlag = true;
        }
    }

    /**
     * Wires up the counter, keyboard hiding, back, add attachment and submit actions. It needs the
     * views from initViews.
     */
    public void setListeners() {
        progressEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Display only: "hello" shows "5 / 500", and this listener does not trim the
                // input.
                charCountView.setText(s.length() + " / 500");
            }
        });

        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                // Returning false leaves the touch unconsumed, so scrolling and child views still
                // get the event.
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        progressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Pops only the top entry, so the previous screen comes back without this update
                // being posted.
                getActivity().getSupportFragmentManager().popBackStack();

                android.support.v7.app.AppCompatActivity activity = ((android.support.v7.app.AppCompatActivity) getActivity());
                activity.getSupportActionBar().hide();
            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                requestStoragePermission();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);

                progressEditText.setError(null);

                // Stored in the field that submitProgressUpdate passes to the task.
                progressText = progressEditText.getText().toString();

                View focusView = null;
                Boolean cancel = false;

                // The progress text is required.
                if (TextUtils.isEmpty(progressText)) {
                    progressEditText.setError(getString(R.string.error_field_required));
                    focusView = progressEditText;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the field with the error.
                    focusView.requestFocus();
                } else {
                    submitProgressUpdate();
                }
            }
        });
    }

    /**
     * Posts the progress message, then the attachments, and then moves to the report detail
     * screen. Its own token and reportId fields shadow the fragment's, which is why onPostExecute
     * names the outer reportId explicitly.
     */
    private class AddProgressUpdateTask extends AsyncTask<Void, Void, Void> {

        WebService service = new WebService();

        private final String action;
        private final String token;
        private final int reportId;
        private final String message;

        AddProgressUpdateTask(String action, String token, int reportId, String message) {
            this.action = action;
            this.token = token;
            this.reportId = reportId;
            // The message is encoded once here, on the UI thread, before the task starts.
            this.message = CommonUtilities.encodeText(message);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String loading = getResources().getString(R.string.loading_progress);
            CommonUtilities.showProgressDialog(getActivity(), loading);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Overwrites the fragment's shared requestParams field; uploadAttachment replaces it
            // again for each file.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iReportId", reportId);
            requestParams.put("sMessage", message);

            response = service.sendRequest(requestParams);
            // The reply map must contain a success entry. The value is written here on the
            // background thread and read later in onPostExecute.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // The data must be JSON array text whose first object has progressid. A
                    // JSONException skips all uploads but leaves success true, so the screen still
                    // moves to the detail view.
                    responseData = new JSONArray(response.get("data").toString());
                    JSONObject json = responseData.getJSONObject(0);
                    progressId = json.getInt("progressid");

                    // Files are uploaded one after another, in list order, each as its own
                    // request, all before onPostExecute runs.
                    if (attachments.size() > 0) {
                        for (int i = 0; i < attachments.size(); i++) {
                            uploadAttachment(attachments.get(i).get("attachmentFile"), progressId, "PROGRESS");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ReportAddProgressUpdateFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ReportAddProgressUpdateFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // isAdded makes sure getActivity is available before the fragment manager is used.
            if (isAdded() && success) {
                Fragment fragment = new ReportDetailFragmentNew();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft;

                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "ReportAddProgressUpdateFragment");
                args.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                args.putInt("report_id", ReportAddProgressUpdateFragment.this.reportId);
                args.putString("incident_type_id", incidentTypeId);
                args.putBoolean("is_my_report", isMyReport);
                args.putString("type", reportType);
                args.putString("typeName", typeName);

                fragment.setArguments(args);

                // The root screen picks the index to pop from. For "MoreUserMenuFragment", entry 2
                // and everything above it are popped, then the detail screen is added over this
                // hidden fragment and recorded on the back stack. Any unlisted root pops from
                // entry 0 and replaces the container without a back stack entry.
                if (fragmentFromRoot.equalsIgnoreCase("CommitteeHomeActivityBM")) {
                    popBackStackTo(1);
                    ft = fm.beginTransaction();
                    ft.add(R.id.frame_container, fragment);
                    ft.hide(ReportAddProgressUpdateFragment.this);
                    ft.addToBackStack("ReportAddProgressUpdateFragment");
                } else if (fragmentFromRoot.equalsIgnoreCase("MoreUserMenuFragment")) {
                    popBackStackTo(2);
                    ft = fm.beginTransaction();
                    ft.add(R.id.frame_container, fragment);
                    ft.hide(ReportAddProgressUpdateFragment.this);
                    ft.addToBackStack("ReportAddProgressUpdateFragment");
                } else if (fragmentFromRoot.equalsIgnoreCase("NotificationFragment")) {
                    popBackStackTo(0);
                    ft = fm.beginTransaction();
                    ft.add(R.id.frame_container, fragment);
                    ft.hide(ReportAddProgressUpdateFragment.this);
                    ft.addToBackStack("ReportAddProgressUpdateFragment");
                } else {
                    popBackStackTo(0);
                    ft = fm.beginTransaction();
                    ft.replace(R.id.frame_container, fragment);
                }

                ft.commit();
            }
        }
    }

    /**
     * Shows each queued attachment as an icon chosen by its extension, with its file name and a
     * remove button. It keeps the list it is given, not a copy of it.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            this.attachments = attachments;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ReportAddProgressUpdateFragment.AttachmentAdapter.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            //Inflate the layout, initialize the View Holder
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment, parent, false);

            ReportAddProgressUpdateFragment.AttachmentAdapter.ViewHolder holder
                    = new ReportAddProgressUpdateFragment.AttachmentAdapter.ViewHolder(v);

            return holder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ReportAddProgressUpdateFragment.AttachmentAdapter.ViewHolder holder, int position) {
            //Use the provided View Holder on the onCreateViewHolder method to populate the
            // current row on the RecyclerView
            String attachmentType = attachments.get(position).get("attachmentType");
            String attachmentName = attachments.get(position).get("attachmentName");
            String attachmentId = attachments.get(position).get("attachmentId");

            // The extension is matched ignoring case, so "PDF" gets the pdf icon, while an
            // extension such as "jpeg" falls through to the other icon.
            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
                holder.photoView.setImageResource(R.drawable.resources_doc);
            } else if (attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")) {
                holder.photoView.setImageResource(R.drawable.resources_excel);
            } else if (attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")) {
                holder.photoView.setImageResource(R.drawable.resources_ppt);
            } else if (attachmentType.equalsIgnoreCase("pdf")) {
                holder.photoView.setImageResource(R.drawable.resources_pdf);
            } else if (attachmentType.equalsIgnoreCase("txt")) {
                holder.photoView.setImageResource(R.drawable.resources_txt);
            } else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg")) {
                holder.photoView.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv")
                    || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov")
                    || attachmentType.equalsIgnoreCase("mp4")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else {
                // OTHER TYPE
                holder.photoView.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the holder's current place, which stays correct
                    // after earlier removals have shifted the list; notifyDataSetChanged then
                    // rebinds every row.
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                }
            });

            holder.nameView.setText(attachmentName);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return attachments.size();
        }

        /**
         * Caches the icon, remove button and name views of one grid_item_attachment row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView photoView, removeButton;
            public TextView nameView;

            public ViewHolder(View v) {
                super(v);
                photoView = (ImageView) v.findViewById(R.id.img_photo);
                removeButton = (ImageView) v.findViewById(R.id.img_remove);
                nameView = (TextView) v.findViewById(R.id.tv_attach_name);
            }
        }

    }

}
