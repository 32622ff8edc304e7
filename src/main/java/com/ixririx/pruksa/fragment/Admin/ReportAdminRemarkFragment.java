/*
 * Shows the admin remarks on one report and lets the user post a new remark with file attachments.
 * onCreate reads the session and the fragment arguments, then starts GetReportRemarkTask, which
 * fills remarkItems and attachmentJsonByRemarkId; its onPostExecute builds one row per item
 * through addRemarkView. Sending goes through submitRemark, then AddReportRemark, which posts the
 * text, uploads each entry of attachmentList against the new remark id and reloads the list.
 * Picked files arrive in onActivityResult with request code 1. Tapped documents go through the
 * storage permission flow (codes 102 and 103) and then DownloadManager, while images and videos
 * open in ViewImageVideoViewPagerActivity. pendingDownloadUrl and pendingDownloadType carry the
 * tapped file across the permission round trip.
 */
package com.ixririx.pruksa.fragment.Admin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportAdminRemarkFragment
        extends Fragment
{

    private ImageButton navigateBackButton;
    private ImageButton attachmentButton,sendCommentButton;
    ProgressDialog progressDialog;
    private ListView reportListView;

    private LinearLayout noAdminRemarkLayout;
    private LinearLayout parentAdminRemarkLayout;
    private LinearLayout adminRemarkLayout;
    private LinearLayout updateTopLayout;
    private ImageView adminPhotoView;
    private TextView updaterText;
    private TextView updatedDateTimeText;
    private TextView updateDescText;
    private RecyclerView attachmentRecycler;
    private RecyclerView.LayoutManager attachmentLayoutManager;

    private RecyclerView adminAttachmentRecycler;
    private RecyclerView.LayoutManager adminAttachmentLayoutManager;

    private LinearLayout remarkLayout;
    private EditText remarkEditText;
    private TextView remarkCharCountText;
    private String fragmentFrom = "";
    private String fragmentFromRoot = "";
    private LinearLayout adminReportLayout;
    private String incidentTypeId;
    /**
     * Set from the "type" argument in onCreate. b() calls equalsIgnoreCase on it during
     * onCreateView, so the arguments must supply it or view setup throws.
     */
    private String reportType;
    private String reportTypeName;
    private Boolean isMyReport;
    /**
     * Opened in onCreate from the "permissionStatus" file. It stores one boolean per permission
     * name, written true once that permission has been found missing. The storage flows use it to
     * tell a first request from a case where the system will no longer show its own prompt.
     */
    private SharedPreferences preferences;
    private AlertDialog alertDialog;

    private RecyclerView.Adapter attachmentAdapter, addAttachmentAdapter;

    private AccountSettingManager accountSettingManager;

    //Token
    private SessionManager sessionManager;
    /**
     * Taken from the session in onCreate and sent as sToken with every request this fragment
     * makes.
     */
    private String token = "";
    /**
     * Read from the "report_id" argument. Bundle.getInt gives 0 when the key is absent.
     */
    private int reportId;
    /**
     * Scratch fields from here down to attachmentType are overwritten for every remark or
     * attachment parsed. After a loop they hold only the last object's values; the per-item maps
     * keep the real data.
     */
    private String remarkId;
    private String adminName;
    private String adminGender;
    private String adminPhotoUrl;
    private String remark;
    private String createdTime;
    private String attachment;
    private String attachmentId;
    private String attachmentName;
    private String attachmentFile;
    private String attachmentType;
    /**
     * Sent as sAction by uploadAttachment for every file sent with a new remark.
     */
    private String attachmentAction = "addReportAttachment";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String userRole = "";

    /**
     * Overwritten by every web call. The onPostExecute of both tasks read the success field rather
     * than their own parameter, so it must be set by the doInBackground that ran just before.
     */
    HashMap<String, Object> responseData;
    Boolean success;

    private GetReportRemarkTask currentTask = null;

    //Default Json Array
    JSONArray remarkArray;
    JSONArray attachmentArray;

    //ImageLoader
    ImageLoader imageLoader = ImageLoader.getInstance();

    //Process gambar
    Bitmap imageBitmap = null;

    /**
     * Each request builder assigns a fresh instance before adding keys, so parameters from an
     * earlier call never carry over.
     */
    RequestParams requestParams = new RequestParams();

    //Array List
    ArrayList<HashMap<String, Object>> remarkItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Raw attachment JSON text per remark id, or the literal "null" when a remark has none. The
     * image and video viewer receives this string whole, together with a position in it.
     */
    HashMap<String,String> attachmentJsonByRemarkId = new HashMap<>();
    /**
     * Parsed attachment maps per remark id. addRemarkView fills an entry and AttachmentAdapter
     * reads the same map by reference.
     */
    HashMap<String,ArrayList<HashMap<String, Object>>> attachmentsByRemarkId = new HashMap<>();

    /**
     * Remembers the last tapped document so the download can resume after the permission result
     * (code 102) or the return from app settings (code 103). Both are set when a document is
     * tapped, before either callback can arrive.
     */
    private String pendingDownloadUrl = "";
    private String pendingDownloadType = "";
    /**
     * Runs the download status poll and receives UI work posted from the download thread.
     */
    Handler handler = new Handler();
    /**
     * Holds only the most recent polling runnable. onDestroy removes it from the handler.
     */
    Runnable pollRunnable = null;

    //Start of Permission Code
    private boolean isPermissionRequested = false;
    /**
     * A single entry. selectAttachment checks index 0, and the same name is the key written to
     * preferences.
     */
    String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Path of the last file picked, resolved by getFilePathFromUri.
     */
    private String attachmentPath = "";
    /**
     * Files chosen for the next remark, each a map with attachmentType, attachmentFile and
     * attachmentName. AddAttachmentAdapter holds this same list, so removing a file there also
     * keeps it out of the upload in AddReportRemark.
     */
    ArrayList<HashMap<String, String>> attachmentList = new ArrayList<HashMap<String, String>>();
    private String remarkText = "";

    private boolean isSubmitting = false;
    /**
     * Cleared in onCreate when the user's system role lacks report permission. b() reads it during
     * onCreateView, which runs after onCreate, to disable the input, attach and send controls.
     */
    private boolean canComment = true;

    /**
     * Turns a picked content or file Uri into a filesystem path, or returns null when no path can
     * be found. Document Uris from the storage, downloads and media providers are first mapped to
     * a path or to a queryable Uri. Every content Uri is then queried for its data column.
     */
    @SuppressLint("NewApi")
    public static String getFilePathFromUri(Context context, Uri uri) {
        String filePath = null;
        String selection = null;
        String[] selectionArgs = null;
        // API 19 and later give Storage Access Framework document Uris whose ids carry
        // provider-specific meaning. Any other Uri skips straight to the scheme checks below.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {

                String docId = DocumentsContract.getDocumentId(uri);
                String split[] = docId.split(":");
                // For example, the id "primary:Documents/plan.pdf" gives the external storage
                // directory plus "/Documents/plan.pdf". Other volumes fall through to the query below.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if (isDownloadsDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
            }
            else if (isMediaDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String split[] = docId.split(":");
                String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[] { split[1] };
            }
        }
        // The query asks only for the data column, which holds a file path when the provider fills
        // it in.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try {
                String column = MediaStore.MediaColumns.DATA;
                String[] projection2 = { column };
                Cursor cursor = context.getContentResolver().query(uri, projection2, selection, selectionArgs, null);
                try {
                    int column_index = cursor.getColumnIndexOrThrow(column);
                    // Only the first matching row is read. An empty cursor leaves filePath null.
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(column_index);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            catch (Exception e) {
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    /**
     * Opens a local file in another app through a FileProvider content Uri. The MIME type is
     * chosen from docType.
     */
    private void openFileWithIntent(File file, String docType) {
        // The authority string must match a FileProvider declared by the app, or getUriForFile
        // throws. The file must also lie under a path that provider exposes.
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (docType) {
            case "docx":
                intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                break;
            case "doc":
                intent.setDataAndType(uri, "application/msword");
                break;
            case "pdf":
                intent.setDataAndType(uri, "application/pdf");
                break;
            case "xlsx":
                intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                break;
            case "xls":
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                break;
            case "pptx":
                intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
                break;
            case "ppt":
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                break;
            case "txt":
                intent.setDataAndType(uri, "text/plain");
                break;
            case "jpg":
            case "png":
                intent.setDataAndType(uri, "image/*");
                break;
            case "mov":
            case "mp4":
                intent.setDataAndType(uri, "video/*");
                break;
            default:
                intent.setDataAndType(uri, "application/*");
                break;
        }

        // Grants the receiving app read access to this one content Uri. Without the grant it could
        // not open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("ERROR","Error -> "+e.getMessage());
        }
    }

    /**
     * The three helpers below identify the provider behind a document Uri by its authority string.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Shows the shared alert layout with a message chosen by fileCategory. This fragment only
     * passes "ATT", for a picked file over the size limit.
     */
    private void showUploadFailedDialog(String fileCategory) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(true);

        LinearLayout layoutRoot = (LinearLayout) promptView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) promptView.findViewById(R.id.img_icon);
        Button btnOk = (Button) promptView.findViewById(R.id.btn_ok);
        TextView tvMessage = (TextView) promptView.findViewById(R.id.tv_msg);

        // The rounded drawables are applied on Lollipop and later only. Older versions keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            // Only "ANN" and "ATT" set a message. Any other category leaves the layout's default
            // text in place.
            if (fileCategory.equalsIgnoreCase("ANN")) {
                String message = getResources().getString(R.string.txt_upload_announcement_failed_msg);
                tvMessage.setText(message);
            } else if (fileCategory.equalsIgnoreCase("ATT")) {
                String message = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                tvMessage.setText(message);
            }

        } catch (Exception e) {
            Log.e("ReportAdminRemarkFragment", "" + e.getMessage());
        }

        alertDialog = alertDialogBuilder.create();
        // A transparent window background lets the layout's own background shape show without the
        // default dialog frame around it.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alertDialog.show();

        //Clicked on the OK button
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportAdminRemarkFragment.this.alertDialog.dismiss();
            }
        });
    }

    /**
     * Opens an attachment from Downloads if a file of that name already exists there. Otherwise it
     * downloads the file with DownloadManager and opens it when the download succeeds. The caller
     * is expected to hold storage permission first; downloadFileWithPermission and the permission
     * callbacks are the entry points.
     */
    private void openOrDownloadFile(String url, String docType) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The attachment url's last path segment is the file name under Downloads, the name given
        // to setDestinationInExternalPublicDir below, so once a download has finished,
        // file.exists() finds it and the next tap opens it without downloading again.
        String path = downloadDir.getPath() + File.separator + url.substring(url.lastIndexOf("/") + 1);
        File file = new File(path);
        // The canonical check keeps a name taken from the url from resolving outside Downloads. If
        // it does, the call stops after logging.
        if (!isInsideDirectory(downloadDir, file)) {
            Log.e("ERROR","Error -> invalid download path");
            return;
        }
        if (file.exists()) {
            openFileWithIntent(file, docType);
        } else {
            try {
                // The indeterminate dialog is shown on the calling thread before the worker
                // starts. Every later path, on success, failure or a missing row, dismisses it.
                final ProgressDialog dialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.txt_title_downloading), getActivity().getResources().getString(R.string.txt_document_downloading), true);
                // Enqueueing runs on a separate thread. Polling and UI updates are then posted to
                // handler.
                new Thread() {
                    public void run() {
                        try {
                            // Creates Downloads if it is missing, because
                            // setDestinationInExternalPublicDir expects the public directory to
                            // exist.
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            final DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Only spaces are escaped. For example, ".../my file.pdf" becomes
                            // ".../my%20file.pdf", while the local file name keeps the space.
                            final Uri uri = Uri.parse(url.replace(" ","%20"));
                            // The returned id is the only link to this request; the poll filters
                            // its query by it.
                            final long downloadId = downloadManager.enqueue(new DownloadManager.Request(uri)
                                            .setTitle(file.getName())
                                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.getName())
                                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
                            pollRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(downloadId);
                                    // Every state is included in the filter, so the request's row
                                    // comes back whatever state it is in.
                                    query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
                                    Cursor c = downloadManager.query(query);
                                    if (c.moveToFirst()) {
                                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        switch (status) {
                                            case DownloadManager.STATUS_PAUSED:
                                            case DownloadManager.STATUS_PENDING:
                                            case DownloadManager.STATUS_RUNNING:
                                                // While the request is pending, running or paused,
                                                // the runnable reschedules itself one second later.
                                                handler.postDelayed(this, 1000);
                                                break;
                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                // No break follows, so a finished download opens the
                                                // file and then runs the FAILED case to dismiss the
                                                // dialog and stop polling.
                                                openFileWithIntent(file, docType);
                                            case DownloadManager.STATUS_FAILED:
                                                dialog.dismiss();
                                                handler.removeCallbacks(pollRunnable);
                                                break;
                                        }
                                    } else {
                                        dialog.dismiss();
                                    }
                                    c.close();
                                }
                            };
                            // The first status check runs one second after the request is queued.
                            // onDestroy() removes this callback.
                            handler.postDelayed(pollRunnable, 1000);
                        } catch (Exception e) {
                            Log.e("ERROR","Error -> "+e.getMessage());
                            // The dismissal and toast are posted to handler so they run outside
                            // the worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    Toast.makeText(dialog.getContext(), "Unable to download the file", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }.start();
            } catch (Exception e) {
                Log.e("ERROR","Error -> "+e.getMessage());
            }
        }
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Returns true only when file resolves to a path strictly under dir after symlinks and ".."
     * are resolved. For example, ".../Download/../x.pdf" resolves outside Download and is
     * rejected. An IOException from resolving either path also counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator stops a sibling that shares a prefix from matching.
            // "/sdcard/Downloads2/a" does not start with "/sdcard/Downloads/".
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * Inflates the layout, binds the views, then attaches listeners. setClickListeners needs the
     * fields that b() assigns, so the order matters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_report_admin_remark, container, false);

        // The cast needs an AppCompatActivity host with a support action bar, which is hidden
        // while this screen shows.
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity)getActivity();
        activity.getSupportActionBar().hide();

        //Initial Views
        b(rootView);

        //Set Click Listeners
        setClickListeners();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 103 returns from the app settings screen. The permission is checked again, and the
        // remembered download resumes only if it is now granted.
        if (requestCode == 103) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openOrDownloadFile(pendingDownloadUrl, pendingDownloadType);
            }
        } else if (requestCode == 1){
            try {
                // The result code is not checked. If the picker returns no data, the exception
                // from data.getData() is caught below and nothing is added.
                Uri uri = data.getData();
                attachmentPath = ReportAdminRemarkFragment.getFilePathFromUri(getActivity(),uri);
                if (attachmentPath == null) {
                    Toast.makeText(getActivity(), "Unable to attach the selected file", Toast.LENGTH_SHORT).show();
                    return;
                }
                File fileCheck = new File(attachmentPath);
                // Compared in bytes, so any file over 25 MiB is rejected.
                Long filesize = fileCheck.length();
                HashMap<String, String> attachment = new HashMap<>();
                if (filesize > 25L * 1048576) {
                    showUploadFailedDialog("ATT");
                } else {
                    // For "/sdcard/Download/plan.v2.pdf" the type is "pdf" and the name is
                    // "plan.v2.pdf". A path with no dot gives the whole path as its type.
                    Log.d("ReportAdminRemarkFragment", "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                    attachment.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                    attachment.put("attachmentFile", attachmentPath);
                    attachment.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                    attachmentList.add(attachment);
                    // A new adapter is created over the same attachmentList each time, so the
                    // strip shows every file picked so far.
                    addAttachmentAdapter = new AddAttachmentAdapter(attachmentList);
                    addAttachmentAdapter.notifyDataSetChanged();
                    adminAttachmentRecycler.setAdapter(addAttachmentAdapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openOrDownloadFile(pendingDownloadUrl, pendingDownloadType);
            } else {
                // When the system would still show a rationale, the user is asked again through a
                // custom dialog. ALLOW repeats the 102 request.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertBuilder.setCustomTitle(title);
                    alertBuilder.setMessage("This lets Pruksa store and access information like photos on your phone and its SD card.");
                    alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertBuilder.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts the pager viewer with the remark's whole attachment JSON and the tapped index. The
     * category "progress" is passed as the viewer's type.
     */
    public void openAttachmentViewer(String attachmentListJSON, int itemPosition, String type) {
        Intent intent = new Intent(getActivity(), ViewImageVideoViewPagerActivity.class);
        intent.putExtra("attachment_list", attachmentListJSON);
        intent.putExtra("attachment_position", itemPosition);
        intent.putExtra("attachment_category", type);
        getActivity().startActivity(intent);
    }

    /**
     * Uploads one file and ties it to a remark through sType "REMARK" and iTypeId. The request
     * runs on the calling thread, which in this fragment is AddReportRemark's background thread.
     * It replaces the shared requestParams and responseData.
     */
    public void uploadAttachment(final String attachmentFile, final String remarkId) {
        WebService webService = new WebService();
        requestParams = new RequestParams();
        requestParams.put("sAction",attachmentAction);
        requestParams.put("sToken",token);
        requestParams.put("sRequestType","POST");
        requestParams.put("sType","REMARK");
        requestParams.put("iTypeId",remarkId);
        // An empty path sends the request with no file part. A file that cannot be found stops the
        // method before any request is sent.
        if (!attachmentFile.equals(""))
        {
            try {
                requestParams.put("attachment1", new File(attachmentFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        }
        responseData = webService.sendRequest(requestParams);
        // A failed upload is only logged. The remark itself has already been saved, and the caller
        // goes on with the next file.
        boolean uploaded = Boolean.parseBoolean(responseData.get("success").toString());
        Log.d("RESPONSE", String.valueOf(responseData));
        if (!uploaded)
        {
            Log.e("ReportAdminRemarkFragment", "Couldn't get any data from the url");
        }
    }

    /**
     * Binds the views and sets up the horizontal strip of pending attachments. It hides or
     * disables the comment controls from reportType and canComment, both of which onCreate has set
     * by this point.
     */
    public void b(View rootView)
    {
        //Image Buttons
        navigateBackButton = (ImageButton) rootView.findViewById(R.id.ib_navigate_back);
        attachmentButton = (ImageButton) rootView.findViewById(R.id.ib_attachment);
        sendCommentButton = (ImageButton) rootView.findViewById(R.id.ib_send_comment);

        //LinearLayout
        remarkEditText = (EditText) rootView.findViewById(R.id.edt_admin_remark);
        remarkCharCountText = (TextView) rootView.findViewById(R.id.tv_remark_char_count);
        noAdminRemarkLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_admin_remark);
        reportListView = (ListView) rootView.findViewById(R.id.lv_report);
        parentAdminRemarkLayout = (LinearLayout) rootView.findViewById(R.id.ll_parent_admin_remark);
        remarkLayout = (LinearLayout) rootView.findViewById(R.id.ll_remark);
        adminAttachmentRecycler = (RecyclerView) rootView.findViewById(R.id.rv_attachment_admin);
        adminReportLayout = (LinearLayout) rootView.findViewById(R.id.ll_admin_report);

        //Recycler View
        adminAttachmentRecycler.setHasFixedSize(true);

        //Layout Manager
        adminAttachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false);
        adminAttachmentRecycler.setLayoutManager(adminAttachmentLayoutManager);

        //Recycler Adapter
        addAttachmentAdapter = new AddAttachmentAdapter(attachmentList);
        addAttachmentAdapter.notifyDataSetChanged();
        adminAttachmentRecycler.setAdapter(addAttachmentAdapter);
        // Resolved reports get no comment box at all. Other types keep it, although it may still
        // be disabled just below.
        if (reportType.equalsIgnoreCase("RESOLVED")) {
            //hide the comment box view
            adminReportLayout.setVisibility(View.GONE);
        }

        if (!canComment) {
            remarkEditText.setEnabled(false);
            attachmentButton.setEnabled(false);
            sendCommentButton.setEnabled(false);
            attachmentButton.setBackgroundResource(R.drawable.icn_attach_grey2);
            sendCommentButton.setBackgroundResource(R.drawable.icn_commentsent_grey);
        }

    }

    /**
     * Runs only when submitText is "Submit", as the send button passes. It checks the input, then
     * starts AddReportRemark when the network and host checks both pass.
     */
    public void submitRemark(String submitText)
    {
        Resources resource;
        remarkEditText.setError(null);
        if (submitText.equals("Submit"))
        {
            // The text is trimmed first, so "   " counts as empty. Empty text marks the field with
            // an error and returns before any request.
            remarkText = remarkEditText.getText().toString().trim();
            if (TextUtils.isEmpty(remarkText))
            {
                remarkEditText.setError(getString(R.string.error_field_required));
                remarkEditText.requestFocus();
            }
            if (remarkText.equals("")) {
                return;
            }
            // Without a network, or with an unreachable host, an error dialog is shown instead,
            // and any loading dialog from CommonUtilities is dismissed.
            if (CommonUtilities.isNetworkAvailable(getActivity())) {
                if (CommonUtilities.isHostReachable()) {
                    if (attachmentList.size() > 0) {
                        String uploadAttachmentFile = attachmentList.get(0).get("attachmentFile");
                    }
                    // The task posts the remark and uploads every file in attachmentList, so the
                    // list must stay intact until its onPostExecute clears it.
                    AddReportRemark addReportRemark = new AddReportRemark(token, reportId, remarkText);
                    addReportRemark.execute();
                    CommonUtilities.loggedOutFlag = false;
                }
                else {
                    CommonUtilities.dismissProgressDialog();
                    resource = getResources();
                    String errorMsg = resource.getString(R.string.lost_connection_to_host);
                    CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
                }
            } else {
                CommonUtilities.dismissProgressDialog();
                resource = getResources();
                String errorMsg = resource.getString(R.string.no_internet_connection);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }

        }

    }

    /**
     * Opens or downloads a remark attachment once storage permission is held. Without permission
     * it starts the rationale, request or settings flow. A later grant arrives at
     * onRequestPermissionsResult (102) or onActivityResult (103), which use pendingDownloadUrl and
     * pendingDownloadType.
     */
    public void downloadFileWithPermission(final String file, final String type) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is due after an earlier denial that can still be asked again, so a
            // custom explanation with ALLOW and DENY is shown first.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60,50,0,0);
                alertBuilder.setCustomTitle(title);
                alertBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>"+"This lets Pruksa storage and access information like photos on your phone and its SD card."));
                alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();
            } else {
                // With no rationale and no stored flag, this is the first request, so the system
                // prompt is shown directly.
                if (!preferences.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    // With the flag already set and no rationale, the system prompt will not
                    // appear again. The user is sent to the app details screen instead.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertBuilder.setCustomTitle(title);
                    alertBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>"+"This lets Pruksa storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    alertBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Returning from settings comes back as code 103, where the permission
                            // is checked again.
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertBuilder.show();
                }
            }
            // The flag is written in every branch where permission is missing. Only the first
            // request ever goes straight to the system prompt.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            // With permission held, the file opens or downloads right away using the arguments,
            // not the pending fields.
            openOrDownloadFile(file,type);
            CommonUtilities.popupShownFlag = true;
        }
    }

    /**
     * Loads the session user and the report arguments, then starts the first remark fetch. It also
     * decides canComment, which the view setup in onCreateView reads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        preferences = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        //Get Value
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // Owner and Staff user types both map to the ADMIN role. Any other type leaves userRole
        // empty.
        boolean isCompanyOwner = userType.equalsIgnoreCase("Owner");
        boolean isCompanyStaff = userType.equalsIgnoreCase("Staff");
        if (isCompanyOwner || isCompanyStaff) {
            userRole = "ADMIN";
        }

        //Set Up Progress Dialog
        progressDialog = new ProgressDialog(getActivity());
        Bundle bundle = getArguments();

        // With no arguments, reportId stays 0 and reportType stays null.
        if (bundle != null)
        {
            reportId = bundle.getInt("report_id");
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            incidentTypeId = bundle.getString("incident_type_id");
            reportType = bundle.getString("type");
            reportTypeName = bundle.getString("typeName");
            isMyReport = bundle.getBoolean("is_my_report");
            Log.d("ReportAdminRemarkFragment", "bundle: " + bundle);
        }

        // The fetch starts here in onCreate. Its results are drawn into parentAdminRemarkLayout
        // when the task finishes.
        fetchRemarks();
        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());

        // Commenting is turned off only when system roles are enabled, the role map is not empty,
        // and the REPORT_INCIDENT_REPORT entry denies permission.
        if (CommonUtilities.hasSystemRole) {
            if (!CommonUtilities.systemRoleManagers.isEmpty() && !CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").hasPermission()) {
                canComment = false;
            }
        }
    }

    /**
     * Hides the soft keyboard through the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    /**
     * Reloads all remarks for reportId through GetReportRemarkTask. The network and host checks
     * mirror submitRemark.
     */
    public void fetchRemarks()
    {
        Resources resource;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Clearing before each fetch keeps remarkItems to a single response, since the
                // task only appends to it.
                remarkItems.clear();
                GetReportRemarkTask getReportRemarkTask = new GetReportRemarkTask(token, reportId);
                getReportRemarkTask.execute();
                CommonUtilities.loggedOutFlag = false;
            }
            else {
                CommonUtilities.dismissProgressDialog();
                resource = getResources();
                String errorMsg = resource.getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            resource = getResources();
            String errorMsg = resource.getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }

    }

    /**
     * Opens the system picker for any openable file once storage permission is held. The result
     * arrives in onActivityResult with code 1. Without permission it runs the same flow as
     * downloadFileWithPermission, and its ALLOW button also uses code 102.
     */
    public void selectAttachment() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60,50,0,0);
                alertBuilder.setCustomTitle(title);
                alertBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>"+"This lets Pruksa storage and access information like photos on your phone and its SD card."));
                alertBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                alertBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.show();

            } else {
                if (!preferences.getBoolean(storagePermissions[0], false)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertBuilder.setCustomTitle(title);
                    alertBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>"+"This lets Pruksa storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    alertBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertBuilder.show();
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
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
     * Inflates one remark row from remarkItems at position and appends it to
     * parentAdminRemarkLayout. It parses that remark's attachment JSON into attachmentsByRemarkId
     * and attaches an AttachmentAdapter when the remark has attachments.
     */
    public void addRemarkView(final int position)
    {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        view = inflater.inflate(R.layout.list_report_admin_remark, null);

        // The row view fields are reassigned on every call, so after the loop in onPostExecute
        // they point at the last row's views.
        adminRemarkLayout = (LinearLayout)view.findViewById(R.id.ll_admin_remark);
        updateTopLayout = (LinearLayout)view.findViewById(R.id.ll_update_top);

        adminPhotoView = (ImageView)view.findViewById(R.id.img_admin_photo);
        updaterText = (TextView)view.findViewById(R.id.tv_updater);
        updatedDateTimeText = (TextView)view.findViewById(R.id.tv_updated_datetime);
        updateDescText = (TextView)view.findViewById(R.id.tv_update_desc);
        attachmentRecycler = (RecyclerView)view.findViewById(R.id.rv_attachment);

        //Recycler View
        attachmentRecycler.setHasFixedSize(true);

        //Layout manager
        attachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,false);
        attachmentRecycler.setLayoutManager(attachmentLayoutManager);

        // These keys are the ones GetReportRemarkTask writes. "attachcount" holds an Integer that
        // is unboxed here.
        int countAttachment = (int) remarkItems.get(position).get("attachcount");
        String name = (String) remarkItems.get(position).get("adminname");
        Bitmap photoFile = (Bitmap) remarkItems.get(position).get("adminPhoto");
        String remarkText = (String) remarkItems.get(position).get("remark");
        String gender = (String) remarkItems.get(position).get("admingender");
        String datetime = (String) remarkItems.get(position).get("createdtime");
        String currentRemarkJSON = (String) remarkItems.get(position).get("attachment");
        String currentRemarkId = (String) remarkItems.get(position).get("remarkid");

        // A downloaded admin photo wins. Otherwise "F" selects the female default, and "M" or any
        // other value selects the male default.
        if (photoFile != null)
        {
            try {
                adminPhotoView.setImageBitmap(photoFile);
            }
            catch (Exception e)
            {
                Log.e("ReportAdminRemarkFragment", "image loader Error :" +  e.getMessage());
            }
        }
        else
        {
            if (gender.equalsIgnoreCase("M"))
            {
                adminPhotoView.setImageResource(R.drawable.default_photo_male_user);
            }
            else if (gender.equalsIgnoreCase("F"))
            {
                adminPhotoView.setImageResource(R.drawable.default_photo_female_user);
            }
            else
            {
                adminPhotoView.setImageResource(R.drawable.default_photo_male_user);
            }
        }
        updaterText.setText(name);
        updatedDateTimeText.setText(CommonUtilities.formatDateTime(datetime));
        updateDescText.setText(CommonUtilities.decodeText(remarkText));
        // Get Data From Json
        if (!currentRemarkJSON.equals(""))
        {
            try {
                ArrayList<HashMap<String, Object>> currentAttachmentList = new ArrayList<HashMap<String, Object>>();
                JSONArray currentRemarkJSONArray = new JSONArray(currentRemarkJSON);
                if (currentRemarkJSONArray.length() > 0)
                {
                    for (int i = 0; i < currentRemarkJSONArray.length(); i++)
                    {
                        JSONObject currentJSONObject = currentRemarkJSONArray.getJSONObject(i);
                        attachmentId = currentJSONObject.getString("attachmentid");
                        attachmentName = currentJSONObject.getString("attachmentname");
                        attachmentType = currentJSONObject.getString("attachmenttype");
                        attachmentFile = currentJSONObject.getString("attachment");

                        HashMap<String, Object> attachment = new HashMap<String, Object>();
                        attachment.put("attachmentid", attachmentId);
                        attachment.put("attachmentname", attachmentName);
                        attachment.put("attachmenttype", attachmentType);
                        attachment.put("attachmentfile", attachmentFile);

                        // Entries whose file field is "null" or empty are still listed, but get no
                        // filetype or thumbnail.
                        if (!attachmentFile.equals("null") && !attachmentFile.equals(""))
                        {
                            Bitmap thumbnail = null;
                            // Image types are loaded synchronously with loadImageSync and kept
                            // under "attachment". Videos and other types get only a filetype.
                            if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("pneg") || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg"))
                            {
                                imageBitmap = imageLoader.loadImageSync(attachmentFile);
                                thumbnail = imageBitmap;
                                attachment.put("filetype", "image");
                            }
                            else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov")||
                                    attachmentType.equalsIgnoreCase("mp4"))
                            {
                                attachment.put("filetype", "video");
                            }
                            else
                            {
                                attachment.put("filetype", "document");
                            }
                            attachment.put("attachment", thumbnail);
                        }
                        currentAttachmentList.add(attachment);
                    }
                    // An entry is stored only for a non-empty array.
                    // AttachmentAdapter.getItemCount depends on it, and the countAttachment check
                    // below keeps the adapter away when there is none.
                    attachmentsByRemarkId.put(String.valueOf(currentRemarkId),currentAttachmentList);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter is set only when the task counted at least one attachment. Otherwise the
        // attachment strip keeps its layout default.
        if (countAttachment > 0) {
            attachmentAdapter = new AttachmentAdapter(String.valueOf(currentRemarkId),attachmentsByRemarkId);
            attachmentAdapter.notifyDataSetChanged();
            attachmentRecycler.setVisibility(View.VISIBLE);
            attachmentRecycler.setAdapter(attachmentAdapter);
        }

        // Rows are appended in the order of remarkItems, which is the order of the server's data
        // array.
        parentAdminRemarkLayout.addView(view);

    }

    /**
     * Wires the back, attach and send buttons, the keyboard hiding, and the live character
     * counter.
     */
    public void setClickListeners()
    {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack returns to the previous fragment, and the action bar
                // stays hidden.
                getActivity().getSupportFragmentManager().popBackStack();

                android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity)getActivity();
                activity.getSupportActionBar().hide();

            }
        });
        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAttachment();
            }
        });
        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                submitRemark("Submit");
            }
        });

        //Click Listener
        remarkEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        // Returning false lets the touch go on to the children of the layout, so hiding the
        // keyboard does not swallow taps.
        remarkLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
        remarkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows how many characters remain out of 500. For example, 12 typed characters
                // show 488.
                remarkCharCountText.setText(String.valueOf(500 - s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Fetches every remark of the report in the background and turns each JSON object into a map
     * in remarkItems. onPostExecute then draws the rows or shows the empty state.
     */
    public class GetReportRemarkTask extends AsyncTask<Void, Void, Boolean>
    {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int reportId;

        //Constructor
        GetReportRemarkTask(String token, int reportId) {
            action = "getReportRemarks";
            this.token = token;
            this.reportId = reportId;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {

            //Initializing Request Params
            requestParams = new RequestParams();
            requestParams.put("sAction",action);
            requestParams.put("sToken",token);
            // The fragment's reportId field is sent. It holds the same value passed to the
            // constructor in fetchRemarks.
            requestParams.put("iReportId",ReportAdminRemarkFragment.this.reportId);

            //Calling the webservice call
            responseData = webService.sendRequest(requestParams);
            // The success flag is stored in the outer field, which onPostExecute reads.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            if (success)
            {
                try {

                    //Get data
                    remarkArray = new JSONArray(responseData.get("data").toString());
                    for (int i = 0; i < remarkArray.length(); i++)
                    {
                        JSONObject remarkJSONObject = remarkArray.getJSONObject(i);
                        remarkId = remarkJSONObject.getString("remarkid");
                        adminName = remarkJSONObject.getString("adminname");
                        adminGender = remarkJSONObject.getString("admingender");
                        adminPhotoUrl = remarkJSONObject.getString("adminphoto");

                        // The server sends a missing photo as the text "null" or as empty. Any
                        // other value is fetched synchronously on this background thread.
                        if (!adminPhotoUrl.equals("null") && !adminPhotoUrl.equals(""))
                        {
                            imageBitmap = imageLoader.loadImageSync(adminPhotoUrl);
                        }
                        else
                        {
                            imageBitmap = null;
                        }
                        remark = remarkJSONObject.getString("remark");
                        createdTime = remarkJSONObject.getString("createdtime");

                        // A "null" attachment field is stored as "", so addRemarkView and the
                        // count below treat it as having no attachments.
                        if (!remarkJSONObject.getString("attachment").equals("null"))
                        {
                            attachment = remarkJSONObject.getString("attachment");
                        }
                        else
                        {
                            attachment = "";
                        }

                        //Getting the next object (attachment) JSON String
                        Integer countAttachment = 0;
                        HashMap<String, Object> remarkItem = new HashMap<String, Object>();
                        // For example, an attachment array of three objects gives attachcount 3,
                        // and the raw JSON is kept for the viewer.
                        if (!attachment.equals(""))
                        {
                            attachmentArray = new JSONArray(attachment);
                            attachmentJsonByRemarkId.put(remarkId,attachment);
                            countAttachment = attachmentArray.length();
                        } else {
                            attachmentJsonByRemarkId.put(remarkId,"null");
                            countAttachment = 0;
                        }
                        //using Hashmap to put in list
                        remarkItem.put("attachcount", countAttachment);
                        remarkItem.put("remarkid", remarkId);
                        remarkItem.put("adminname", adminName);
                        remarkItem.put("admingender", adminGender);
                        remarkItem.put("adminPhoto", imageBitmap);
                        remarkItem.put("remark", remark);
                        remarkItem.put("createdtime", createdTime);
                        remarkItem.put("attachment", attachment);
                        remarkItems.add(remarkItem);
                    }
                }
                catch (JSONException e)
                {
                    // A parse error stops the loop. Remarks parsed before it stay in remarkItems,
                    // and success stays true, so they are still shown.
                    Log.e("ReportAdminRemarkFragment", action +" Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                }
                catch (NullPointerException e)
                {
                    Log.e("ReportAdminRemarkFragment", "Webservice " + action +" returns null. Error: " + e);
                }

            }

            // Returns the outer success field set above, true only when the server reported
            // success.
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            //Clear current task
            currentTask = null;
            //Dismiss the progress dialog
            progressDialog.dismiss();
            //Check for status
            if (ReportAdminRemarkFragment.this.success)
            {
                noAdminRemarkLayout.setVisibility(View.GONE);
                try {
                    // Old rows are removed first so a reload does not duplicate remarks.
                    parentAdminRemarkLayout.removeAllViews();
                    if (remarkItems.size() > 0) {
                        for (int i = 0; i < remarkItems.size(); i++)
                        {
                            addRemarkView(i);
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("ReportAdminRemarkFragment", "Error :" + e.getMessage());
                }
            }
            else {
                // An unsuccessful response shows the empty-remarks layout instead of rows.
                noAdminRemarkLayout.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Posts a new remark for the report. It then uploads every pending attachment against the
     * remark id the server returns. On success it clears the input and pending files and reloads
     * the remark list.
     */
    public class AddReportRemark extends AsyncTask<Void, Void, Boolean>
            {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int reportId;
        private final String remarkText;

        //Constructor
        AddReportRemark(String token, int reportId, String remarkText) {
            action = "addReportRemark";
            this.token = token;
            this.reportId = reportId;
            // The text is encoded once here, and the rows decode it again with
            // CommonUtilities.decodeText when shown.
            this.remarkText = CommonUtilities.encodeText(remarkText);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {

            //Initializing Request Params
            requestParams = new RequestParams();
            requestParams.put("sAction",action);
            requestParams.put("sToken",token);
            requestParams.put("iReportId",reportId);
            requestParams.put("sRemark",remarkText);

            //Calling the webservice call
            responseData = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(responseData.get("success").toString());
            if (success)
            {
                try {

                    //Get data
                    remarkArray = new JSONArray(responseData.get("data").toString());
                    // The id of the new remark is read from the first object of the response's
                    // data array.
                    String remarkId = remarkArray.getJSONObject(0).getString("remarkid");

                    // Files upload one after another on this background thread, each tied to the
                    // new remark id. A failed file is only logged, and the rest still upload.
                    if (attachmentList.size() > 0) {
                        for (int i = 0; i < attachmentList.size(); i++) {
                            uploadAttachment(attachmentList.get(i).get("attachmentFile"),remarkId);
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("ReportAdminRemarkFragment", "Error :" + e.getMessage());
                }

            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            //Clear current task
            currentTask = null;
            //Dismiss the progress dialog
            progressDialog.dismiss();
            //Check for status
            if (ReportAdminRemarkFragment.this.success)
            {
                // Clearing attachmentList empties the strip's data, and removeAllViews clears the
                // views already drawn. fetchRemarks then reloads so the new remark appears.
                remarkEditText.setText("");
                attachmentList.clear();
                adminAttachmentRecycler.removeAllViews();
                fetchRemarks();
            }

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Shows the attachments of one remark from the shared per-remark map. getItemCount() requires an entry
     * for remarkId, which addRemarkView stores before creating this adapter.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        /**
         * The adapter keeps a reference to the fragment's map, so entries added later are visible
         * to it.
         */
        private HashMap<String,ArrayList<HashMap<String, Object>>> attachmentsByRemarkId = new HashMap<>();
        private String remarkId;

        public AttachmentAdapter(String remarkId, HashMap<String,ArrayList<HashMap<String, Object>>> list1) {
            this.remarkId = remarkId;
            this.attachmentsByRemarkId = list1;
            Log.d("ReportAdminRemarkFragment", "attachlist: " + attachmentsByRemarkId.size() + attachmentsByRemarkId);
        }

        @Override
        public int getItemCount() {
            return (attachmentsByRemarkId.get(remarkId).size());
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Type and name are read from the maps built in addRemarkView.
            final String attachmentType = (String) attachmentsByRemarkId.get(remarkId).get(position).get("attachmenttype");
            String attachmentName = (String) attachmentsByRemarkId.get(remarkId).get(position).get("attachmentname");

            // Matching ignores case, so "PDF" and "pdf" get the same icon.
            if (attachmentType.equalsIgnoreCase("doc")||attachmentType.equalsIgnoreCase("docx")) {
                holder.photoView.setImageResource(R.drawable.resources_doc);
            }
            else if (attachmentType.equalsIgnoreCase("xls")||attachmentType.equalsIgnoreCase("xlsx")) {
                holder.photoView.setImageResource(R.drawable.resources_excel);
            }
            else if (attachmentType.equalsIgnoreCase("ppt")||attachmentType.equalsIgnoreCase("pptx")) {
                holder.photoView.setImageResource(R.drawable.resources_ppt);
            }
            else if (attachmentType.equalsIgnoreCase("pdf")) {
                holder.photoView.setImageResource(R.drawable.resources_pdf);
            }
            else if (attachmentType.equalsIgnoreCase("txt")) {
                holder.photoView.setImageResource(R.drawable.resources_txt);
            }
            else if (attachmentType.equalsIgnoreCase("png")||attachmentType.equalsIgnoreCase("jpg")) {
                holder.photoView.setImageResource(R.drawable.resources_image);
            }
            else if (attachmentType.equalsIgnoreCase("avi")||attachmentType.equalsIgnoreCase("flv")||attachmentType.equalsIgnoreCase("wmv")||attachmentType.equalsIgnoreCase("mov")||attachmentType.equalsIgnoreCase("mp4")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            }
            else {
                holder.photoView.setImageResource(R.drawable.resources_other);
            }

            // Attachments already saved on a remark cannot be removed here, so the remove icon is
            // hidden.
            holder.removeButton.setVisibility(View.GONE);
            holder.nameText.setText(attachmentName);



            final String attachmentFile = (String) attachmentsByRemarkId.get(remarkId).get(position).get("attachmentfile");
            holder.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Office, PDF and text files go through the permission check and then download
                    // or open. Each tap stores the file in the pending fields so a later grant can
                    // resume it.
                    if (attachmentType.equalsIgnoreCase("doc")||attachmentType.equalsIgnoreCase("docx")||attachmentType.equalsIgnoreCase("xls")||attachmentType.equalsIgnoreCase("xlsx")||
                            attachmentType.equalsIgnoreCase("ppt")||attachmentType.equalsIgnoreCase("pptx")||attachmentType.equalsIgnoreCase("pdf")||attachmentType.equalsIgnoreCase("txt")) {
                        downloadFileWithPermission(attachmentFile, attachmentType);
                        pendingDownloadUrl = attachmentFile;
                        pendingDownloadType = attachmentType;
                    }
                    else if (attachmentType.equalsIgnoreCase("png")||attachmentType.equalsIgnoreCase("jpg")||attachmentType.equalsIgnoreCase("avi")||attachmentType.equalsIgnoreCase("flv")||
                            attachmentType.equalsIgnoreCase("wmv")||attachmentType.equalsIgnoreCase("mov")||attachmentType.equalsIgnoreCase("mp4")) {
                        // Images and videos open in the pager viewer with the remark's full JSON
                        // list. The index given is the position in that list, which also counts
                        // any document entries.
                        openAttachmentViewer(attachmentJsonByRemarkId.get(AttachmentAdapter.this.remarkId),position,"progress");
                    }
                    else {
                        downloadFileWithPermission(attachmentFile, attachmentType);
                        pendingDownloadUrl = attachmentFile;
                        pendingDownloadType = attachmentType;
                    }
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment2, parent, false);
            return new ViewHolder(itemView);
        }

        /**
         * Holds the views of one grid_item_attachment2 cell. innerContainer is the click target
         * for opening the file.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView photoView,removeButton;
            public TextView nameText;
            public RelativeLayout containerLayout;

            public ViewHolder(View itemView) {
                super(itemView);

                photoView = (ImageView) itemView.findViewById(R.id.img_photo);
                removeButton = (ImageView) itemView.findViewById(R.id.img_remove);
                nameText = (TextView) itemView.findViewById(R.id.tv_attach_name);
                containerLayout = (RelativeLayout) itemView.findViewById(R.id.innerContainer);
            }
        }
    }

    /**
     * Shows the files chosen for the next remark, each with a remove button. It works on
     * attachmentList directly.
     */
    public class AddAttachmentAdapter extends RecyclerView.Adapter<AddAttachmentAdapter.ViewHolder> {

        private ArrayList<HashMap<String, String>> attachments = new ArrayList<HashMap<String, String>>();

        public AddAttachmentAdapter(ArrayList<HashMap<String, String>> list) {
            // The list is kept by reference, not copied. Removing a row here also removes the file
            // from the upload that AddReportRemark performs.
            this.attachments = list;
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            final String attachmentType = attachments.get(position).get("attachmentType");
            final String attachmentName = attachments.get(position).get("attachmentName");
            String attachmentId = attachments.get(position).get("attachmentId");

            // These comparisons are case-sensitive, unlike AttachmentAdapter. A picked "photo.JPG"
            // has type "JPG" and shows the generic icon.
            if (attachmentType.equals("doc")||attachmentType.equals("docx")) {
                holder.photoView.setImageResource(R.drawable.resources_doc);
            }
            else if (attachmentType.equals("xls")||attachmentType.equals("xlsx")) {
                holder.photoView.setImageResource(R.drawable.resources_excel);
            }
            else if (attachmentType.equals("ppt")||attachmentType.equals("pptx")) {
                holder.photoView.setImageResource(R.drawable.resources_ppt);
            }
            else if (attachmentType.equals("pdf")) {
                holder.photoView.setImageResource(R.drawable.resources_pdf);
            }
            else if (attachmentType.equals("txt")) {
                holder.photoView.setImageResource(R.drawable.resources_txt);
            }
            else if (attachmentType.equals("png")||attachmentType.equals("jpg")) {
                holder.photoView.setImageResource(R.drawable.resources_image);
            }
            else if (attachmentType.equals("avi")||attachmentType.equals("flv")||attachmentType.equals("wmv")||attachmentType.equals("mov")||attachmentType.equals("mp4")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            }
            else {
                holder.photoView.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current index. The bound position can be
                    // stale after an earlier removal, and then the wrong file would be removed.
                    // Every row is then rebound.
                    attachments.remove(holder.getAdapterPosition());
                    AddAttachmentAdapter.this.notifyDataSetChanged();
                }
            });

            holder.nameText.setText(attachmentName);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment, parent, false);
            return new ViewHolder(itemView);
        }

        /**
         * Holds the views of one grid_item_attachment cell, including the remove button used
         * above.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView photoView,removeButton;
            public TextView nameText;

            public ViewHolder(View itemView) {
                super(itemView);

                photoView = (ImageView) itemView.findViewById(R.id.img_photo);
                removeButton = (ImageView) itemView.findViewById(R.id.img_remove);
                nameText = (TextView) itemView.findViewById(R.id.tv_attach_name);
            }
        }
    }
}
