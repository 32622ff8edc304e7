/*
 * Shows one progress update of a report (its author, time, remark and attachment strip) with the
 * comment thread for that update, and lets the user post a new comment. onCreate reads the session
 * user and the fragment arguments into fields; onCreateView binds views, and setupListeners then
 * renders those arguments through loadProgressDetails and starts GetReportComments2 through
 * loadComments. Posting runs AddProgressCommentTask, which on success clears the input and reloads
 * the comments; both tasks share the requestParams, response and success fields. Tapping a
 * document attachment goes through requestStorageAndDownload and the permission callbacks to
 * downloadAndOpen, which downloads once into the public Downloads folder, polls DownloadManager
 * and hands the file to another app through openFile.
 */
package com.ixririx.pruksa.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportEditProgressUpdateFragment extends Fragment {
    TextView hostNameView, updaterView, updatedDateTimeView,
            updateDescView, charCountView, noCommentsView;
    /**
     * attachmentArray is parsed from the attachment argument in loadProgressDetails; commentArray
     * is parsed from the server's data value in GetReportComments2.
     */
    org.json.JSONArray attachmentArray, commentArray;
    private RecyclerView attachmentRecyclerView, commentRecyclerView;
    /**
     * Result of the latest web request, written by whichever task ran last; success is parsed from
     * its success value and read again in that task's onPostExecute.
     */
    HashMap<String, Object> response;
    Boolean success;

    private RecyclerView.Adapter attachmentAdapter, commentAdapter;
    private RecyclerView.LayoutManager attachmentLayoutManager, commentLayoutManager;

    private AlertDialog errorDialog;

    SessionManager sessionManager;
    private SharedPreferences permissionPrefs;
    /**
     * Scratch fields that the parsing loops overwrite on each iteration; apart from the values set
     * in onCreate, each holds only the last parsed entry's value.
     */
    private String attachmentId, attachmentType, attachmentName, attachmentFile, attachmentJson, commentId, commenterName,
            commenterGender, commenterPhoto, commentText, commentCreatedTime, adminPhoto, adminName, adminGender, remark, createdTime, reportType, incidentTypeId, typeName;

    /**
     * Server action names sent as sAction; GetReportComments2 compares its action against
     * getCommentsAction by reference, so loadComments must pass this exact field.
     */
    private String addCommentAction = "addProgressComment";
    private String getCommentsAction = "getReportComments2";

    /**
     * One parameter set shared by both tasks; each task puts its keys into it before sending, and
     * keys from an earlier request stay unless overwritten.
     */
    RequestParams requestParams = new RequestParams();
    ProgressDialog loadingDialog;
    private String token = "", userId = "", companyId = "", userType = "", userRole = "";

    private LinearLayout progressUpdateLayout, updateTopLayout, progressLayout, noCommentLayout;
    private EditText commentInput;
    private ImageView photoView;
    private ImageButton backButton, submitButton;
    private ScrollView scrollView;
    /**
     * Rendered comment rows; GetReportComments2 replaces this reference with a freshly filled list
     * on each successful load.
     */
    ArrayList<HashMap<String, Object>> comments = new ArrayList<>();

    ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();
    /**
     * Attachment rows keyed by the progress id as a string, the raw attachment JSON under the same
     * key, and that raw map under the category "progress"; AttachmentAdapter reads rows from the
     * first map and hands the raw JSON to the viewer.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> attachmentsByKey = new HashMap<>();
    HashMap<String, String> rawAttachmentsByKey = new HashMap<>();
    HashMap<String, HashMap<String, String>> rawAttachmentsByCategory = new HashMap<>();

    ImageLoader imageLoader = ImageLoader.getInstance();
    Bitmap adminPhotoBitmap = null;

    private LinearLayout progressUpdateContainer;

    /**
     * Both ids come from the fragment arguments and are sent with every comment request.
     */
    private int reportId, progressId;
    final int defaultLimit = 20;
    int retryCount = 0;

    /**
     * Set to false here and not changed by the code in this file.
     */
    Boolean isDownloading = false;

    private AccountSettingManager accountSettings;
    /**
     * Read from the arguments under FRAGMENT_FROM and FRAGMENT_FROM_ROOT; nothing in this file
     * reads them afterwards.
     */
    private String fromFragment = "", fromRootFragment = "";

    /**
     * Drives the download polling loop; onDestroy removes pollRunnable from it so a pending poll
     * does not run after the fragment is gone.
     */
    Handler handler = new Handler();
    Runnable pollRunnable = null;
    private Boolean isMyReport;

    /**
     * The attachment waiting for storage permission; set when a document tile is tapped and used
     * by onRequestPermissionsResult and onActivityResult to resume the download after the user
     * grants access.
     */
    private String pendingAttachmentFile = "", pendingAttachmentType = "";
    /**
     * Cleared in onCreate when the user has a system role that lacks the incident report
     * permission; bindViews then disables the input and send button for staff and owner users.
     */
    private boolean canComment = true;

    private void openFile(File file, String type) {
        Uri path = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String mime = "application/*";
        switch (type) {
            case "docx":
                mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                break;
            case "doc":
                mime = "application/msword";
                break;
            case "xlsx":
                mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
            case "xls":
                mime = "application/vnd.ms-excel";
                break;
            case "pptx":
                mime = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                break;
            case "ppt":
                mime = "application/vnd.ms-powerpoint";
                break;
            case "pdf":
                mime = "application/pdf";
                break;
            case "jpg":
            case "png":
                mime = "image/*";
                break;
            case "mov":
            case "mp4":
                mime = "video/*";
                break;
            case "txt":
                mime = "text/plain";
                break;
        }

        // The grant flag must be on the intent before startActivity so the receiving app can read
        // the FileProvider URI.
        intent.setDataAndType(path, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showFileOpenError();
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * Tells whether a file lies under a folder by comparing canonical paths, which resolve ".."
     * and symbolic links. The trailing separator keeps a sibling folder from matching: with base
     * "/x/Download/", "/x/Download2/a.pdf" fails while "/x/Download/a.pdf" passes. Any IOException
     * counts as outside.
     */
    private boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens an attachment from the public Downloads folder, downloading it there first if it is
     * not already present. The local name is the text after the last "/", so "files/report.pdf"
     * becomes "report.pdf", and a name with no "/" is used whole because lastIndexOf gives -1. An
     * existing file is opened at once without a new download.
     */
    private void downloadAndOpen(String fileName, String fileType) {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String dirname = downloadsDir.getPath() + File.separator + fileName.substring(fileName.lastIndexOf("/") + 1);
        final File file = new File(dirname);

        // A name such as "../x" after the last slash would resolve outside Downloads; such a path
        // shows the error dialog and nothing is written or opened.
        if (!isInsideDirectory(downloadsDir, file)) {
            showFileOpenError();
            return;
        }

        if (file.exists()) {
            openFile(file, fileType);
        } else {
            try {
                // The indeterminate progress dialog stays up until the poller sees a final state
                // or the enqueue throws.
                final ProgressDialog dialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.txt_title_downloading), getActivity().getResources().getString(R.string.txt_document_downloading), true);
                // Creating the folder and enqueueing the request run on a worker thread; the
                // status polling itself is posted to handler.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

                            // The string is the download URI; file's name is the notification title
                            // and the destination file name. Only spaces are percent-encoded, so
                            // "my file.pdf" becomes "my%20file.pdf" in the URI.
                            Uri uri = Uri.parse(fileName.replace(" ", "%20"));
                            // Saves under the same name in Downloads that was checked above, so a
                            // later tap finds the file and skips the download.
                            final long downloadId = downloadManager.enqueue(new DownloadManager.Request(uri)
                                    .setTitle(file.getName())
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.getName())
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));

                            // Polls the download state every second until it succeeds or fails
                            pollRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    DownloadManager.Query q = new DownloadManager.Query();
                                    q.setFilterById(downloadId);
                                    // Every status is included in the filter, so the query returns
                                    // the row whatever state the download is in.
                                    q.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED
                                            | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                                            | DownloadManager.STATUS_SUCCESSFUL);
                                    Cursor cursor = downloadManager.query(q);
                                    // An empty cursor means the download row is no longer there;
                                    // the dialog is dismissed and no further poll is scheduled.
                                    if (cursor.moveToFirst()) {
                                        int colStatusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                        int status = cursor.getInt(colStatusIndex);
                                        switch (status) {
                                            case DownloadManager.STATUS_PENDING:
                                            case DownloadManager.STATUS_PAUSED:
                                            case DownloadManager.STATUS_RUNNING:
                                                // Still in progress, so the same runnable checks
                                                // again one second later.
                                                handler.postDelayed(this, 1000);
                                                break;
                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                // No break here: after opening the file the case
                                                // falls into the failed branch, so both outcomes
                                                // dismiss the dialog and stop the polling.
                                                openFile(file, fileType);
                                            case DownloadManager.STATUS_FAILED:
                                                dialog.dismiss();
                                                handler.removeCallbacks(pollRunnable);
                                                break;
                                        }
                                    } else {
                                        dialog.dismiss();
                                    }
                                    // Closed on every path, including the empty case, so each poll
                                    // releases its cursor.
                                    cursor.close();
                                }
                            };
                            // The first check runs one second after enqueueing; each later check
                            // is scheduled by the runnable itself.
                            handler.postDelayed(pollRunnable, 1000);
                        } catch (Exception e) {
                            Log.e("ERROR", "Error -> " + e.getMessage());
                            dialog.dismiss();
                        }
                    }
                };
                thread.start();
            } catch (Exception e) {
                Log.e("ERROR", "Error -> " + e.getMessage());
            }
        }
    }

    /**
     * Builds the shared one-button dialog layout with the alert icon and the file open failure
     * message. The rounded backgrounds are applied only on API 21 and above. The dialog cannot be
     * cancelled by tapping outside; only its OK button closes it.
     */
    private void showFileOpenError() {
        View alertLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(alertLayout);
        dialogBuilder.setCancelable(false);
        LinearLayout layout = (LinearLayout) alertLayout.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) alertLayout.findViewById(R.id.img_icon);
        Button button = (Button) alertLayout.findViewById(R.id.btn_ok);
        TextView message = (TextView) alertLayout.findViewById(R.id.tv_msg);
        if (Build.VERSION.SDK_INT >= 21) {
            layout.setBackgroundResource(R.drawable.common_dialog);
            button.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try {
            icon.setImageResource(R.drawable.icon_alert);
            message.setText(getResources().getString(R.string.txt_file_failed_open_msg));
        } catch (Exception ex) {
            Log.e("ReportEditProgressUpdateFragment", "" + ex.getMessage());
        }
        errorDialog = dialogBuilder.create();
        // The transparent window background lets the layout's own drawable act as the dialog
        // frame.
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorDialog.show();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_edit_progress_update, container, false);

        //Use For Hide ActionBar
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        //Bind View
        bindViews(view);

        //setupListeners View
        setupListeners();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 103:
                Boolean isGranted = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (isGranted)
                    downloadAndOpen(pendingAttachmentFile, pendingAttachmentType);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 102:
                // An empty grantResults array, as on an interrupted request, is treated as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    downloadAndOpen(pendingAttachmentFile, pendingAttachmentType);
                else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    dialog.setCustomTitle(title);
                    dialog.setMessage("This lets Homeview store and access information like photos on your phone and its SD card.");
                    dialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Asking again with the same code brings the result back to this
                            // method, so a second refusal goes through the same branches.
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });

                    dialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialog.show();
                } else
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Starts the image and video pager with the raw attachment JSON string, the tapped position
     * and the category, so the viewer can page through every attachment of this update.
     */
    public void openAttachmentViewer(String arrList, int position, String category) {
        Intent intent = new Intent(getActivity(), ViewImageVideoViewPagerActivity.class);

        intent.putExtra("attachment_list", arrList);
        intent.putExtra("attachment_position", position);
        intent.putExtra("attachment_category", category);
        getActivity().startActivity(intent);
    }

    /**
     * Gets write access to external storage before downloading. Without the permission there are
     * three paths: the system wants an explanation, so a dialog offers to ask; the app has never
     * asked before, per permissionPrefs, so it asks at once; or it has asked and no rationale is
     * due, which is read as a permanent denial and leads to a dialog that opens the app settings.
     * With the permission it downloads directly and sets popupShownFlag.
     */
    public void requestStorageAndDownload(String fileName, String fileType) {
        Boolean isGranted = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!isGranted) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                dialog.setCustomTitle(title);
                dialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Homeview storage and access information like photos on your phone and its SD card."));
                dialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                dialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            } else if (!permissionPrefs.getBoolean(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, false))
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                dialog.setCustomTitle(title);
                dialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Homeview storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                dialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Started for a result with code 103, so onActivityResult rechecks the
                        // permission when the user comes back.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            }
            // Recorded after any of the three paths, so the next denied attempt without a
            // rationale goes to the settings dialog rather than a direct request.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            downloadAndOpen(fileName, fileType);
            CommonUtilities.popupShownFlag = true;
        }
    }

    /**
     * Looks up all views, sets both recycler layout managers and applies the state read in
     * onCreate. It relies on reportType and userType being non-null, which onCreate sets from the
     * arguments and the session before the view is created.
     */
    public void bindViews(View view) {
        //View Bindings
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        //For Progress Update Section
        progressUpdateLayout = (LinearLayout) view.findViewById(R.id.ll_progress_update);
        updateTopLayout = (LinearLayout) view.findViewById(R.id.ll_update_top);
        progressLayout = (LinearLayout) view.findViewById(R.id.ll_progress);
        noCommentLayout = (LinearLayout) view.findViewById(R.id.ll_no_comment);

        photoView = (ImageView) view.findViewById(R.id.img_photo);
        submitButton = (ImageButton) view.findViewById(R.id.img_submit);

        updaterView = (TextView) view.findViewById(R.id.tv_updater);
        updatedDateTimeView = (TextView) view.findViewById(R.id.tv_updated_datetime);
        updateDescView = (TextView) view.findViewById(R.id.tv_update_desc);

        commentInput = (EditText) view.findViewById(R.id.edt_comment);
        charCountView = (TextView) view.findViewById(R.id.tv_comment_char_count);
        noCommentsView = (TextView) view.findViewById(R.id.tv_no_comments);

        //Recycler View
        attachmentRecyclerView = (RecyclerView) view.findViewById(R.id.rv_attachment_progress);
        commentRecyclerView = (RecyclerView) view.findViewById(R.id.rv_comments);

        //Scroll View
        scrollView = (ScrollView) view.findViewById(R.id.sv_report);

        progressUpdateContainer = (LinearLayout) view.findViewById(R.id.ll_progressupdate);

        // The attachment strip scrolls horizontally and the comments vertically; fixed size tells
        // each RecyclerView that item changes do not alter its own size.
        attachmentRecyclerView.setHasFixedSize(true);
        attachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecyclerView.setLayoutManager(attachmentLayoutManager);

        commentRecyclerView.setHasFixedSize(true);
        commentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        commentRecyclerView.setLayoutManager(commentLayoutManager);

        hostNameView.setText(getResources().getString(R.string.txt_progress_update));

        // A resolved report hides the whole container that holds the comment input.
        if (reportType.equalsIgnoreCase("RESOLVED"))
            progressUpdateContainer.setVisibility(View.GONE);

        // The comment lock applies only to staff and owner users; other users keep the input
        // enabled even when canComment is false.
        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
            if (!canComment) {
                commentInput.setEnabled(false);
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.icn_commentsent_grey);
            }
        }
    }

    /**
     * Hides the soft keyboard by the window token of any view in the window, so the tapped view
     * itself can be passed.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fills the update header from the fragment arguments and builds the attachment strip. An
     * empty attachment string leaves the strip as laid out; otherwise each JSON entry becomes one
     * row and the adapter is keyed by the progress id. A JSON error is logged and the header is
     * still filled in.
     */
    public void loadProgressDetails() {
        try {
            if (!attachmentJson.equals("")) {
                // Each entry must have attachmentid, attachmenttype, attachmentname and attachment
                // keys; getString throws on a missing key and the rest of the parse stops there.
                attachmentArray = new JSONArray(attachmentJson);
                attachments.clear();
                for (int i = 0; i < attachmentArray.length(); i++) {
                    JSONObject attachObject = attachmentArray.getJSONObject(i);
                    attachmentId = attachObject.getString("attachmentid");
                    attachmentType = attachObject.getString("attachmenttype");
                    attachmentName = attachObject.getString("attachmentname");
                    attachmentFile = attachObject.getString("attachment");

                    final HashMap<String, Object> attachMap = new HashMap<>();
                    attachMap.put("attachmentid", attachmentId);
                    attachMap.put("attachmenttype", attachmentType);
                    attachMap.put("attachmentname", attachmentName);
                    attachMap.put("attachmentfile", attachmentFile);
                    // Each call rebuilds attachments, as the list is cleared before the loop.
                    attachments.add(attachMap);
                }
                // The same progress id string is used as the key in the row map and in the raw
                // JSON map, and AttachmentAdapter looks both up with it.
                attachmentsByKey.put(String.valueOf(progressId), attachments);
                rawAttachmentsByKey.put(String.valueOf(progressId), attachmentJson);
                rawAttachmentsByCategory.put("progress", rawAttachmentsByKey);

                // A new adapter replaces any earlier one, so calling this again shows only the
                // freshly parsed list.
                attachmentAdapter = new AttachmentAdapter("progress", String.valueOf(progressId), attachmentsByKey, rawAttachmentsByCategory);
                attachmentAdapter.notifyDataSetChanged();
                attachmentRecyclerView.setVisibility(View.VISIBLE);
                attachmentRecyclerView.setAdapter(attachmentAdapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("ReportEditProgressUpdateFragment", e.getMessage());
        }

        // The server can send the literal text "null" for a missing photo, so that and an empty
        // string both fall back to a gender default: "F" gets the female image, "M" or anything
        // else the male one.
        if (!adminPhoto.equals("null") && !adminPhoto.equals("")) {
            imageLoader.displayImage(adminPhoto, photoView);
        } else {
            if (adminGender.equalsIgnoreCase("M"))
                photoView.setImageResource(R.drawable.default_photo_male_user);
            else if (adminGender.equalsIgnoreCase("F"))
                photoView.setImageResource(R.drawable.default_photo_female_user);
            else
                photoView.setImageResource(R.drawable.default_photo_male_user);
        }

        updaterView.setText(adminName);
        // The time and remark go through the shared helpers, the remark being decoded the same way
        // comments are encoded before sending.
        updatedDateTimeView.setText(CommonUtilities.formatDateTime(createdTime));
        updateDescView.setText(CommonUtilities.decodeText(remark));
    }

    /**
     * Posts a comment only when the network is up and the host can be reached; otherwise it
     * dismisses any shared progress dialog and shows the matching message. The text is sent as
     * typed, so an empty input is still posted.
     */
    public void addComment(String comment) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new AddProgressCommentTask(addCommentAction, token, reportId, progressId, comment).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Starts a comment fetch for this report and progress under the same network and host checks
     * as addComment, showing the same messages when a check fails.
     */
    public void loadComments() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetReportComments2(getCommentsAction, token, reportId, progressId).execute();
                CommonUtilities.loggedOutFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Loads the details and comments first and then wires the back button, keyboard hiding,
     * comment submit and the character counter.
     */
    public void setupListeners() {
        loadProgressDetails();
        loadComments();

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Popping the back stack returns to the previous fragment; the action bar is
                // hidden again afterwards.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (v.hasFocus())
                    hideKeyboard(v);
                // Returning false leaves the touch to the layout's normal handling after the
                // keyboard is hidden.
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideKeyboard(view);
                addComment(commentInput.getText().toString());
            }
        });

        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(v);
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i1, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i1, int i2, int i3) {
                // Shows the count as for example "12 / 250"; the counter only displays the length
                // and does not itself stop input beyond 250.
                charCountView.setText(String.valueOf(charSequence.length()) + " / " + "250");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new ProgressDialog(getActivity());

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Owner and staff users, in any letter case, are given the ADMIN role; other users keep an
        // empty role.
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff"))
            userRole = "ADMIN";

        //Bundle
        Bundle bundle = getArguments();
        reportId = bundle.getInt("report_id");
        progressId = bundle.getInt("progress_id");
        // The admin photo comes from the adminphoto2 key, not adminphoto.
        adminPhoto = bundle.getString("adminphoto2");
        adminName = bundle.getString("adminname");
        adminGender = bundle.getString("admingender");
        remark = bundle.getString("remark");
        createdTime = bundle.getString("createdtime");
        fromFragment = bundle.getString("FRAGMENT_FROM");
        fromRootFragment = bundle.getString("FRAGMENT_FROM_ROOT");
        attachmentJson = bundle.getString("attachment");

        reportType = bundle.getString("type");
        incidentTypeId = bundle.getString("incident_type_id");
        typeName = bundle.getString("typeName");
        // getBoolean gives false when is_my_report is absent.
        isMyReport = bundle.getBoolean("is_my_report");

        Log.d("ReportEditProgressUpdateFragment", "bundle: " + bundle);

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettings.loadMenuAvailability();

        // The check runs only when the user has system roles and the manager map is not empty; the
        // REPORT_INCIDENT_REPORT entry must then exist, because its permission is read directly.
        if (CommonUtilities.hasSystemRole) {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                //check report insident management report So let manager can comment. Otherwise disable the comment input.
                if (!CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").hasPermission())
                    canComment = false;
            }
        }
    }

    /*
    * Adapter for comments
    * */
    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
        /**
         * Holds the title line, which is date, the "by" text and commenter name, and the comment
         * body for one row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView, descView;

            public ViewHolder(View itemView) {
                super(itemView);
                //Title Bindings
                titleView = (TextView) itemView.findViewById(R.id.tv_comment_title);
                descView = (TextView) itemView.findViewById(R.id.tv_comment_desc);
            }
        }

        /**
         * Holds the list reference passed in rather than a copy, so the adapter shows whatever
         * that list contains when it binds.
         */
        private ArrayList<HashMap<String, Object>> comments = new ArrayList<>();

        public CommentAdapter(ArrayList<HashMap<String, Object>> commentList) {
            this.comments = commentList;
            Log.d("ReportEditProgressUpdateFragment", "commentList: " + comments.size() + comments);
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The title was built when the comment was parsed; the body is decoded here for
            // display.
            String commentTitle = (String) comments.get(position).get("commenttitle");
            String comment = (String) comments.get(position).get("comment");
            holder.titleView.setText(commentTitle);
            holder.descView.setText(CommonUtilities.decodeText(comment));
        }

        @Override
        public CommentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_comments, parent, false);

            CommentAdapter.ViewHolder vh = new CommentAdapter.ViewHolder(v);

            return vh;
        }
    }

    //Adapter for Grid View Attachment
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
        /**
         * Holds the type icon, a remove button that is always hidden here, the file name and the
         * tappable container of one attachment tile.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView, removeButton;
            public TextView nameView;
            public RelativeLayout containerView;

            public ViewHolder(View itemView) {
                super(itemView);

                //VIew Bindings
                iconView = (ImageView) itemView.findViewById(R.id.img_photo);
                removeButton = (ImageView) itemView.findViewById(R.id.img_remove);
                nameView = (TextView) itemView.findViewById(R.id.tv_attach_name);
                containerView = (RelativeLayout) itemView.findViewById(R.id.innerContainer);
            }
        }

        /**
         * key selects this progress update's rows in attachmentsByKey, and category with key
         * selects its raw JSON in rawAttachmentsByCategory.
         */
        private String key, category;
        private HashMap<String, ArrayList<HashMap<String, Object>>> attachmentsByKey = new HashMap<>();
        private HashMap<String, HashMap<String, String>> rawAttachmentsByCategory = new HashMap<>();

        public AttachmentAdapter(String category, String key, HashMap<String, ArrayList<HashMap<String, Object>>> attachmentList, HashMap<String, HashMap<String, String>> rawAttachmentsByCategory) {
            this.category = category;
            this.key = key;
            this.attachmentsByKey = attachmentList;
            this.rawAttachmentsByCategory = rawAttachmentsByCategory;
            Log.d("ReportEditProgressUpdateFragment", "attachlist: " + attachmentList.size() + attachmentList);
            Log.d("ReportEditProgressUpdateFragment", "attacharry: " + rawAttachmentsByCategory);
        }

        @Override
        public int getItemCount() {
            // The count comes from the list stored under key, which loadProgressDetails puts in
            // before it creates this adapter.
            return attachmentsByKey.get(key).size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Attachment type and name are read per row from the maps built in
            // loadProgressDetails.
            final String attachmentType = (String) attachmentsByKey.get(key).get(position).get("attachmenttype");
            final String attachmentName = (String) attachmentsByKey.get(key).get(position).get("attachmentname");

            // The icon is chosen by a case-insensitive type match, for example "DOCX" gets the
            // document icon, and any unlisted type gets the generic icon.
            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx"))
                holder.iconView.setImageResource(R.drawable.resources_doc);
            else if (attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx"))
                holder.iconView.setImageResource(R.drawable.resources_excel);
            else if (attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx"))
                holder.iconView.setImageResource(R.drawable.resources_ppt);
            else if (attachmentType.equalsIgnoreCase("pdf"))
                holder.iconView.setImageResource(R.drawable.resources_pdf);
            else if (attachmentType.equalsIgnoreCase("txt"))
                holder.iconView.setImageResource(R.drawable.resources_txt);
            else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg"))
                holder.iconView.setImageResource(R.drawable.resources_image);
            else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") ||
                    attachmentType.equalsIgnoreCase("mp4"))
                holder.iconView.setImageResource(R.drawable.resources_video);
            else
                holder.iconView.setImageResource(R.drawable.resources_other);

            // Attachments are read-only on this screen, so the remove control is hidden on every
            // tile.
            holder.removeButton.setVisibility(View.GONE);
            holder.nameView.setText(attachmentName);

            final String attachmentFile = (String) attachmentsByKey.get(key).get(position).get("attachmentfile");
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Images and videos open in the viewer, everything else is downloaded and opened
                    if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg")
                            || attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv")
                            || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov")
                            || attachmentType.equalsIgnoreCase("mp4")) {
                        // The viewer receives the whole raw JSON array with the tapped position,
                        // not just the tapped file.
                        openAttachmentViewer(rawAttachmentsByCategory.get(category).get(key), position, category);
                    } else {
                        requestStorageAndDownload(attachmentFile, attachmentType);
                        // Saved for the permission callbacks, which run after the user answers a
                        // prompt and so after these two lines; when access is already granted the
                        // download starts inside the call above and these values are not needed.
                        pendingAttachmentFile = attachmentFile;
                        pendingAttachmentType = attachmentType;
                    }
                }
            });
        }

        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment2, parent, false);

            AttachmentAdapter.ViewHolder vh = new AttachmentAdapter.ViewHolder(v);

            return vh;
        }
    }

    /**
     * Sends one new comment for this report and progress update. The comment is encoded in the
     * constructor, the request runs in the background and only the success flag is used
     * afterwards.
     */
    private class AddProgressCommentTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action, token, comment;
        private final int reportId, progressId;

        AddProgressCommentTask(String action, String token, int reportId, int progressId, String comment) {
            this.action = action;
            this.token = token;
            this.reportId = reportId;
            this.progressId = progressId;
            this.comment = CommonUtilities.encodeText(comment);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the shared progress dialog from CommonUtilities, which onPostExecute and the
            // failure paths in addComment dismiss.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iReportId", reportId);
            requestParams.put("iProgressId", progressId);
            requestParams.put("sComment", comment);
            requestParams.put("sRequestType", "GET");

            // sendRequest runs on the background thread; the response must contain a success
            // value, since its toString is parsed without a check.
            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e("ReportEditProgressUpdateFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if (isAdded()) {
                if (success) {
                    if (!commentInput.getText().toString().equalsIgnoreCase(""))
                        commentInput.setText("");
                    loadComments();
                }
            }
        }
    }

    /**
     * Fetches this update's comments. The loading dialog is shown before the request, the data
     * array is parsed into a fresh comment list in the background and the list is rendered or
     * replaced by the empty message afterwards.
     */
    private class GetReportComments2 extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        private final String action, token;
        private final int reportId, progressId;

        GetReportComments2(String action, String token, int reportId, int progressId) {
            this.action = action;
            this.token = token;
            this.reportId = reportId;
            this.progressId = progressId;
        }

        /**
         * setContentView is called after show because the dialog sets up its own content when
         * first shown; setting the loading layout afterwards replaces it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iReportId", reportId);
            requestParams.put("iProgressId", progressId);
            requestParams.put("sRequestType", "GET");

            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // Parsing happens only when the task was built with the getCommentsAction
                    // field itself, as loadComments does.
                    if (action == getCommentsAction) {
                        commentArray = new JSONArray(response.get("data").toString());
                        // A new list is filled in the background, so an adapter already attached
                        // keeps reading its own list.
                        comments = new ArrayList<>();
                        for (int i = 0; i < commentArray.length(); i++) {
                            // Each comment must have commentid, name, gender, photo, comment and
                            // createdtime; a missing key throws and stops the parse, leaving the
                            // comments parsed so far in the list.
                            JSONObject propertyObject = commentArray.getJSONObject(i);
                            commentId = propertyObject.getString("commentid");
                            commenterName = propertyObject.getString("name");
                            commenterGender = propertyObject.getString("gender");
                            commenterPhoto = propertyObject.getString("photo");
                            commentText = propertyObject.getString("comment");
                            commentCreatedTime = propertyObject.getString("createdtime");

                            final HashMap<String, Object> commentMap = new HashMap<>();
                            commentMap.put("commentid", commentId);
                            commentMap.put("name", commenterName);
                            commentMap.put("gender", commenterGender);
                            commentMap.put("photo", commenterPhoto);
                            commentMap.put("comment", commentText);
                            commentMap.put("createdtime", commentCreatedTime);
                            // The title is the formatted date, the localized "by" text and the
                            // commenter name joined with single spaces.
                            commentMap.put("commenttitle", CommonUtilities.formatDate(commentCreatedTime) + " " + getResources().getString(R.string.txt_by) + " " + commenterName);
                            comments.add(commentMap);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ReportEditProgressUpdateFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ReportEditProgressUpdateFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            //Dismiss Dialog
            loadingDialog.dismiss();
            if (isAdded()) {
                if (success) {
                    commentRecyclerView.setVisibility(View.VISIBLE);
                    noCommentLayout.setVisibility(View.GONE);
                    commentAdapter = new CommentAdapter(comments);
                    // Scrolling the list to its last item and then the outer scroll view to its
                    // bottom puts the newest comment in view.
                    commentRecyclerView.scrollToPosition(comments.size() - 1);
                    commentAdapter.notifyDataSetChanged();
                    commentRecyclerView.setAdapter(commentAdapter);
                    // Posted so the scroll runs after the new adapter's rows have been laid out
                    // and the scroll view knows its full height.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, scrollView.getBottom());
                        }
                    });
                } else {
                    commentRecyclerView.setVisibility(View.GONE);
                    noCommentLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
