/*
 * Shows one community form response, fetched from the web service by the responseId argument, and
 * lets the user change its status, share it to guards, or open the attachments of its progress
 * updates. onCreate reads the session and the arguments and registers a broadcast receiver.
 * onCreateView sets the user-type flags, binds the views and starts the fetch task, whose
 * onPostExecute fills the resident section and rebuilds the progress list through addProgressView.
 * The more-options dialog leads to updateStatus or shareToGuard; on success a result dialog
 * appears, and its OK button fetches the details again. Document attachments pass through the
 * storage permission check to a DownloadManager download that a shared Handler polls once a
 * second, while images and videos open in a viewer activity.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ViewImageVideoViewPagerActivity2;
import com.ixririx.pruksa.entity.Attachment;
import com.ixririx.pruksa.entity.CommunityForms.ResponseDetails;
import com.ixririx.pruksa.entity.CommunityForms.ResponseProgress;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityFormsResponseDetailsFragment extends Fragment {

    /**
     * Request code passed to requestPermissions for the storage permission.
     * onRequestPermissionsResult matches on it before it resumes a pending download.
     */
    private static final int MULTIPLE_PERMISSIONS = 102;
    /**
     * Request code used when the app settings screen is launched from checkStoragePermission.
     * onActivityResult checks the permission again when that screen returns.
     */
    private static final int OPEN_PERMISSIONS = 103;

    // Web Service Request Parameters
    private String actionName = "getCommunityFormResponseDetails";
    /**
     * Action name that updateStatus passes to UpdtResponseStatusTask, which sends it as sAction.
     */
    private String attachmentActionName = "updtCommunityFormResponseStatus";
    /**
     * Action name that shareToGuard passes to ShareResponseToGuardTask, which sends it as sAction.
     */
    private String requestParams = "shareCommunityFormResponseToGuard";
    /**
     * token, userId, companyId and userType are filled from the session in onCreate. fragmentFrom
     * and responseId come from the argument bundle and stay empty strings when no bundle was
     * passed. responseId is sent as iResponseId with each of the three requests.
     */
    private String token = "", userId = "",companyId = "", userType = "", reserved = "", fragmentFrom = "",
            responseId = "";
    // Others
    private Boolean success;
    /**
     * Latest web service reply. This map and the success flag above are shared by all three
     * AsyncTasks: each doInBackground overwrites them and each onPostExecute reads them, so they
     * hold whatever the task that ran last wrote.
     */
    private HashMap<String, Object> result;
    private SessionManager sessionManager;
    /**
     * Rebuilt from scratch in each task's doInBackground before it is sent, so no parameters carry
     * over from one request to the next.
     */
    private RequestParams request;
    /**
     * Starts false and is flipped by the resident-details icon. The click listener uses it to
     * alternate between hiding and showing the resident details content.
     */
    private boolean residentDetailsExpanded = false;
    /**
     * Holds the custom dialog that was created last. Its button listeners call dismiss through
     * this field when clicked, so each one closes the dialog most recently assigned here.
     */
    private AlertDialog dialog;
    /**
     * Set to true when the result dialog's OK button starts a fetch. After that,
     * GetCommunityFormResponseDetailsTask neither shows nor dismisses the shared progress dialog,
     * so later refreshes run without a spinner.
     */
    private boolean loadingDismissed = false;
    /**
     * setUserType sets exactly one of these flags from the session user type. They decide whether
     * the add-progress icon, the more button, the resident section and the individual options in
     * the more-options dialog appear.
     */
    private boolean isOwnerOrStaff = false, isResident = false, isOtherUser = false;
    /**
     * Stays true unless onCreate finds a NEIGHBOUR_COMMUNITY_FORMS role manager whose canEdit() is
     * false. For owners and staff it gates the add-progress icon, the accept and reject options,
     * the share option and the more button.
     */
    private boolean canEdit = true;
    /**
     * A no-argument Handler is bound to the looper of the thread that builds the fragment. The
     * download poll posts to it, so openFile and the dialog dismissals in the poll run on that
     * thread rather than on the enqueue thread.
     */
    Handler handler = new Handler();
    /**
     * The download poll currently scheduled. It is reassigned for every download, and onDestroy
     * removes it from the handler so no further status checks run after the fragment is destroyed.
     */
    Runnable pollRunnable = null;
    /**
     * Link and format of the document attachment tapped last. onRequestPermissionsResult and
     * onActivityResult read them to start the download once storage access has been granted.
     */
    private String fileName = "", fileType = "";

    // UI Elements
    private TextView titleText;
    /**
     * moreButton opens showMoreOptionsDialog. The fetch task decides whether it is shown, based on
     * the response status and the user type.
     */
    private ImageButton backButton, moreButton;
    private ScrollView responseScrollView;
    private LinearLayout responseLayout, residentDetailsContent, progressListLayout, noProgressLayout;
    /**
     * residentDetailsLayout is made visible by the fetch task for owners, staff and other users;
     * nothing in this class shows it for residents.
     */
    private RelativeLayout residentDetailsLayout, formDetailsLayout;
    private ImageView moreResidentDetailIcon, viewFormDetailImage, addProgressImage;
    private CircleImageView photoImage;
    private TextView nameText,contactText,unitNoText,userRoleText;
    /**
     * Default shared preferences. The storage permission name is used as a boolean key recording
     * that checkStoragePermission has already dealt with a missing permission once.
     */
    private SharedPreferences prefs;
    /**
     * Visible while the resident photo loads. The fetch task hides it at once when there is no
     * photo URL, and in every case again one second after filling the resident section.
     */
    private ProgressBar photoProgress;
    // Intent Parameters
    private BroadcastReceiver receiver;
    // Data
    private ResponseDetails responseDetails;


    /**
     * Prepares the non-view state: it reads the session, reads the arguments, works out the edit
     * right and registers the receiver. It must run before onCreateView, because setUserType there
     * reads the userType stored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext()); //pass the application context
        sessionManager.redirectToLogin();
        // Get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        // The token is sent as sToken with every request made by the three tasks.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        // The stored userType is turned into the three user-type flags by setUserType in
        // onCreateView.
        userType = user.get("usertype");

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // get bundle
        Bundle bundle = this.getArguments();
        // Without arguments, fragmentFrom and responseId keep their empty defaults. The fetch
        // still runs, but it sends an empty iResponseId.
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragmentFrom");
            responseId = bundle.getString("responseId");
            Log.d("CommunityFormsResponseDetailsFragment", "bundle: "+bundle);
        }


        // The edit right is read from a static role map. An empty map, or a map with no
        // NEIGHBOUR_COMMUNITY_FORMS entry, leaves canEdit true. Only an entry that exists and
        // whose canEdit() returns false clears it.
        if (!CommonUtilities.systemRoleManagers.isEmpty()) {
            if (CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS") != null) {
                if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_COMMUNITY_FORMS").canEdit()) {
                    canEdit = false;
                }
            }
        }

        // This registration is paired with the unregister in onDestroy(). Removing one without the other
        // leaks the receiver or fails on unregister.
        registerResponseReceiver();

    }

    /**
     * Inflates the layout, hides the activity's action bar, and starts the asynchronous fetch that
     * fills the screen. The call order matters: setUserType comes first, then bindViews, then the
     * listeners, then the fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community_forms_response_details, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // Must run before bindViews, which reads isOwnerOrStaff and isOtherUser to decide whether
        // the add-progress icon is visible.
        setUserType();
        bindViews(rootView);
        // The listeners are attached before the fetch finishes. Until the fetch succeeds
        // responseDetails is null, and taps on the form-details or add-progress views read it
        // directly.
        setClickListeners();


        // Starts GetCommunityFormResponseDetailsTask. If the network or host check fails, an error
        // dialog is shown instead and the screen stays unfilled.
        fetchResponseDetails();
        return rootView;
    }

    /**
     * Handles the answer to the storage request made with MULTIPLE_PERMISSIONS. A grant resumes
     * the pending download. A denial leads either to one more explanation dialog or to a toast,
     * depending on the rationale flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:
                // When the request is interrupted the grant array is empty, so the length check
                // sends that case to the denial branch.
                if (grantResults.length > 0
                        // Permission granted.
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the fileName and fileType fields set by the attachment click listener,
                    // because the original call's arguments are not kept anywhere else.
                    downloadFile(fileName, fileType);
                } else {
                    // If ActivityCompat.shouldShowRequestPermissionRationale reports true after a denial, the explanation dialog offers one more
                    // request. Otherwise only a toast is shown.
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Explanation dialog. ALLOW requests the permission again with the same
                        // request code, which brings the flow back into this method. DENY only
                        // shows a toast.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView myMsg = new TextView(getActivity());
                        myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                        myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                        myMsg.setTypeface(null, Typeface.BOLD);
                        myMsg.setTextSize(18);
                        myMsg.setPadding(60, 50,0,0);
                        builder.setCustomTitle(myMsg);
                        builder.setMessage("This lets i-Neighbour store and access information like photos on your phone and its SD card.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MULTIPLE_PERMISSIONS);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    } else {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs when the app settings screen opened by checkStoragePermission returns. The result code
     * is not read. The permission itself is checked, and if it was granted while the user was in
     * settings, the pending download starts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case OPEN_PERMISSIONS:
                if (requestCode == OPEN_PERMISSIONS && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(fileName, fileType);
                }
                break;
        }
    }

    /**
     * When the permission is missing there are three paths. If ActivityCompat.shouldShowRequestPermissionRationale reports true, an explanation
     * dialog offers to ask again. If the stored flag is still false, the permission is requested
     * directly. Otherwise a dialog sends the user to the app settings screen. When the permission
     * is already held, the download starts at once.
     */
    public void checkStoragePermission(String link, String type) {
        // Checked on every attachment tap, so the download starts right away whenever the write
        // permission is already held.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50,0,0);
                builder.setCustomTitle(myMsg);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MULTIPLE_PERMISSIONS);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else if (!prefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MULTIPLE_PERMISSIONS);
            } else {
                // This branch is reached when no rationale is offered and the flag is already set.
                // On Android that is commonly the state after the user chose not to be asked
                // again, so the user is sent to the app settings screen instead of requesting
                // again.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView myMsg = new TextView(getActivity());
                myMsg.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                myMsg.setTextColor(getResources().getColor(R.color.common_text_color));
                myMsg.setTypeface(null, Typeface.BOLD);
                myMsg.setTextSize(18);
                myMsg.setPadding(60, 50,0,0);
                builder.setCustomTitle(myMsg);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-Neighbour storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Opens this app's own details screen by building a package URI from the
                        // activity's package name. It is started for a result with
                        // OPEN_PERMISSIONS so that onActivityResult can resume the download.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, OPEN_PERMISSIONS);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }

            // Written on all three missing-permission paths. Example: on the first tap the flag is
            // false and no rationale is offered, so the permission is requested and the flag
            // becomes true. After a later denial with no rationale, the next tap opens the
            // settings dialog instead.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();

        } else {
            // Permission already granted: the download starts with the link and format passed in,
            // not with the stored fields.
            downloadFile(link, type);
            CommonUtilities.downloadStarted = true;
        }
    }

    /**
     * The link is the address and its last path segment the destination file name, so the file
     * checked for existence is the same one the download writes.
     */
    private void downloadFile(final String link, final String type) {

        // The public Downloads directory is both the place checked for an existing copy and the
        // download's destination.
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The attachment link's last path segment becomes the file name under Downloads. For
        // example, a link ending in "/.." resolves next to Downloads rather than inside it, so the
        // check below rejects it.
        String path = downloadsDir.getPath() + File.separator + link.substring(link.lastIndexOf("/") + 1);

        // One File object serves as the existence check, the DownloadManager title and destination
        // name, and the target of openFile after the download succeeds.
        final File file = new File(path);

        // A path that resolves outside Downloads is logged and dropped, with no dialog and no
        // download.
        if (!isInsideFolder(downloadsDir, file)) {
            Log.e("ERROR", "Error -> attachment path outside downloads folder");
            return;
        }

        // If a file with that name already exists under Downloads, it is opened directly and no
        // download is queued.
        if (file.exists()) {
            openFile(file, type);
        } else {
            try {

                // This dialog is not cancelable by touch. The poll closes it when it sees a
                // successful or failed status, and a failed enqueue closes it too.
                final ProgressDialog progressDialog = android.app.ProgressDialog.show(getActivity(),
                        getActivity().getResources().getString(R.string.txt_title_downloading),
                        getActivity().getResources().getString(R.string.txt_document_downloading), true);

                // Queueing the download runs on a new thread. The status checks then run through
                // the handler on the handler's thread.
                new Thread() {
                    public void run() {
                        try {
                            // The full link is the download URI. Only its last segment, taken
                            // earlier into file, names the stored file.
                            String fileName = link;
                            // Creates the Downloads directory if it is missing, so DownloadManager
                            // has a folder to write into.
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            final DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Only spaces are encoded before parsing; other characters pass
                            // through unchanged. For example, a link ending in "/form a.pdf"
                            // becomes "/form%20a.pdf".
                            Uri uri = Uri.parse(fileName.replace(" ", "%20"));

                            // The title and the destination both use file.getName(), so the stored
                            // file has the same name that the existence check and openFile look
                            // for.
                            DownloadManager.Request request = new DownloadManager.Request(uri)
                                    .setTitle(file.getName())
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.getName())
                                    .setNotificationVisibility(1);// this will show the notification when download complete.

                            // enqueue returns the id of the queued download. The poll filters its
                            // query by this id, so it only sees this download.
                            final long downloadId = downloadManager.enqueue(request);

                            // poll the download status until it finishes
                            pollRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(downloadId);
                                    // The filter lists all five statuses, so any row that still
                                    // exists for this id is returned. If the download has been
                                    // removed, the cursor is empty.
                                    query.setFilterByStatus(DownloadManager.STATUS_PAUSED
                                            | DownloadManager.STATUS_PENDING
                                            | DownloadManager.STATUS_RUNNING
                                            | DownloadManager.STATUS_SUCCESSFUL
                                            | DownloadManager.STATUS_FAILED);

                                    // A fresh cursor is queried on each run and closed at the end
                                    // of that same run.
                                    Cursor cursor = downloadManager.query(query);
                                    // With an empty cursor nothing is re-posted, so polling ends
                                    // and the progress dialog is dismissed.
                                    if (cursor.moveToFirst()) {
                                        int status = cursor.getInt(cursor
                                                .getColumnIndex(DownloadManager.COLUMN_STATUS));

                                        // The download's status decides the next step. Paused,
                                        // pending and running check again one second later.
                                        // Success opens the file and stops polling. Failure closes
                                        // the dialog and stops polling without opening anything.
                                        switch (status) {
                                            case DownloadManager.STATUS_PAUSED:
                                            case DownloadManager.STATUS_PENDING:
                                            case DownloadManager.STATUS_RUNNING:
                                                // Still downloading, try again
                                                handler.postDelayed(this, 1000);
                                                break;
                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                // The file is opened before the dialog is dismissed.
                                                // If no app can view it, openFile shows the AF
                                                // result dialog, whose OK button fetches the details
                                                // again.
                                                openFile(file, type);
                                                // Done downloading
                                                progressDialog.dismiss();
                                                // Removes any pending copy of the poll from the
                                                // handler, so no further status checks are
                                                // scheduled.
                                                handler.removeCallbacks(pollRunnable);
                                                break;
                                            case DownloadManager.STATUS_FAILED:
                                                progressDialog.dismiss();
                                                handler.removeCallbacks(pollRunnable);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        progressDialog.dismiss();
                                    }
                                    cursor.close();
                                }
                            };
                            // The first check runs one second after enqueueing and later checks
                            // one second apart. For example, a download that finishes after 2.5
                            // seconds is seen on the third check, at about 3 seconds.
                            handler.postDelayed(pollRunnable, 1000);
                        } catch (Exception e) {
                            Log.e("ERROR", "Error -> " + e.getMessage());
                            progressDialog.dismiss();
                        }
                    }
                }.start();
            } catch (Exception error) {
                Log.e("ERROR", "Error -> " + error.getMessage());
            }
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
     * The separator added to the base stops a sibling from matching by prefix: with base
     * /sdcard/Download, /sdcard/Download/a.pdf passes and /sdcard/Download2/a.pdf fails. If either
     * path cannot be resolved, the method returns false.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Wraps the file in a FileProvider content URI and sends an ACTION_VIEW intent. The MIME type
     * is chosen from the attachment format, and the receiving app gets read access to the URI.
     */
    private void openFile(File file, String type) {
        String mimeType = "";
        Uri photoURI;
        // The authority string must match the FileProvider that the app declares, otherwise
        // getUriForFile throws.
        photoURI = FileProvider.getUriForFile(getActivity(),
                "com.ixririx.pruksa.provider", file);
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (type) {
            case "docx":
                mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                myIntent.setDataAndType(photoURI, mimeType);
                break;
            case "doc":
                mimeType = "application/msword";
                myIntent.setDataAndType(photoURI, mimeType);
                break;
            case "pdf":
                mimeType = "application/pdf";
                myIntent.setDataAndType(photoURI, mimeType);
                break;
            case "xlsx":
                mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                myIntent.setDataAndType(photoURI, mimeType);
                break;
            case "xls":
                mimeType = "application/vnd.ms-excel";
                myIntent.setDataAndType(photoURI, mimeType);
                break;
            case "pptx":
                mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                myIntent.setDataAndType(photoURI, mimeType);
                break;
            case "ppt":
                mimeType = "application/vnd.ms-powerpoint";
                myIntent.setDataAndType(photoURI, mimeType);
                break;
            case "txt":
                mimeType = "text/plain";
                myIntent.setDataAndType(photoURI, mimeType);
                break;
            case "jpg":
            case "png":
                myIntent.setDataAndType(photoURI, "image/*");
                break;
            case "mov":
            case "mp4":
                myIntent.setDataAndType(photoURI, "video/*");
                break;
            default:
                myIntent.setDataAndType(photoURI, "application/*");
                break;
        }
        // Without the read grant, the app that opens the intent could not read the content URI.
        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            showResultDialog("AF");
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * Opens the image and video viewer with the whole attachment list of one progress entry and
     * the tapped position, so the viewer can page through that list starting at the tapped item.
     */
    public void openAttachmentViewer(ArrayList<Attachment> attachmentList, int position) {

        Intent intent = new Intent(getActivity(), ViewImageVideoViewPagerActivity2.class);
        intent.putExtra("attachmentPosition", position);
        intent.putExtra("attachmentList", attachmentList);
        getActivity().startActivity(intent);
    }

    /**
     * Looks up every view this class uses and sets the toolbar title and the settings icon. It
     * then sets the add-progress icon from the user-type flags, so setUserType has to run before
     * it.
     */
    public void bindViews(View rootView) {
        titleText = (TextView) rootView.findViewById(R.id.toolbar_title);
        backButton = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        moreButton = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        responseScrollView = (ScrollView) rootView.findViewById(R.id.sv_response);
        responseLayout = (LinearLayout) rootView.findViewById(R.id.ll_response);
        residentDetailsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_resident_details);
        moreResidentDetailIcon = (ImageView) rootView.findViewById(R.id.img_more_resident_detail);
        residentDetailsContent = (LinearLayout) rootView.findViewById(R.id.ll_resident_details);
        photoImage = (CircleImageView) rootView.findViewById(R.id.img_photo);
        photoProgress = (ProgressBar) rootView.findViewById(R.id.pb_photo);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        contactText = (TextView) rootView.findViewById(R.id.tv_contact);
        unitNoText = (TextView) rootView.findViewById(R.id.tv_unit_no);
        userRoleText = (TextView) rootView.findViewById(R.id.tv_user_role);
        formDetailsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_form_details);
        viewFormDetailImage = (ImageView) rootView.findViewById(R.id.img_view_form_detail);
        addProgressImage = (ImageView) rootView.findViewById(R.id.img_add_progress);
        progressListLayout = (LinearLayout) rootView.findViewById(R.id.ll_progress_update_list_parent);
        noProgressLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_progress_update);

        titleText.setText(getResources().getString(R.string.txt_community_forms));
        moreButton.setBackgroundResource(R.drawable.icn_tab_setting);
        // Owners and staff see the icon only when they can edit. Other users never see it. For
        // residents neither branch runs, so the icon keeps whatever visibility the layout gives
        // it.
        if (isOwnerOrStaff){
            if (canEdit){
                addProgressImage.setVisibility(View.VISIBLE);
            } else {
                addProgressImage.setVisibility(View.GONE);
            }
        }
        if (isOtherUser){
            addProgressImage.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches the toolbar, resident, form-details and add-progress listeners. The form and
     * progress listeners read responseDetails at click time, so they depend on a fetch having
     * succeeded.
     */
    public void setClickListeners() {
        // TOP TOOLBAR LISTENERS
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                // Pops the back stack entry that showed this fragment, returning to the previous
                // screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreOptionsDialog();
            }
        });

        // RESIDENT
        moreResidentDetailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the flag is false, a tap hides the resident content, shows the
                // horizontal-dots icon and sets the flag. The next tap shows the content again
                // with the vertical-dots icon and clears the flag.
                if(!residentDetailsExpanded){
                    residentDetailsContent.setVisibility(View.GONE);
                    moreResidentDetailIcon.setImageResource(R.drawable.icn_dot_horizontal);
                    residentDetailsExpanded = true;
                } else {
                    residentDetailsContent.setVisibility(View.VISIBLE);
                    moreResidentDetailIcon.setImageResource(R.drawable.icn_dot_vertical);
                    residentDetailsExpanded = false;
                }
            }
        });

        // FORM DETAILS

        formDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("fragmentFrom", "CommunityFormsResponseDetailsFragment");
                bundle.putInt("formMode", 2);
                bundle.putString("responseId", responseDetails.getResponse().getResponseId());
                CommunityFormsViewEditFragment fragment = new CommunityFormsViewEditFragment();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                transaction.hide(CommunityFormsResponseDetailsFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("CommunityFormsResponseDetailsFragment");
                transaction.commit();
            }
        });

        // The view icon opens exactly the same screen as a tap on the form-details row.
        viewFormDetailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("fragmentFrom", "CommunityFormsResponseDetailsFragment");
                bundle.putInt("formMode", 2);
                bundle.putString("responseId", responseDetails.getResponse().getResponseId());
                CommunityFormsViewEditFragment fragment = new CommunityFormsViewEditFragment();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                transaction.hide(CommunityFormsResponseDetailsFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("CommunityFormsResponseDetailsFragment");
                transaction.commit();
            }
        });

        // Opens CommunityFormsProgressUpdateFragment with the form id and the response id. This
        // fragment stays hidden underneath in the same way.
        addProgressImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("fragmentFrom", "CommunityFormsResponseDetailsFragment");
                bundle.putString("formId", responseDetails.getResponse().getFormId());
                bundle.putString("responseId", responseDetails.getResponse().getResponseId());
                CommunityFormsProgressUpdateFragment fragment = new CommunityFormsProgressUpdateFragment();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                transaction.hide(CommunityFormsResponseDetailsFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("CommunityFormsResponseDetailsFragment");
                transaction.commit();
            }
        });
    }

    /**
     * Builds the more-options dialog. The response status and the user-type flags decide which
     * options are made visible. The share text follows the current guard sharing state. On API 21
     * and above, the backgrounds are rounded according to which options are visible.
     */
    private void showMoreOptionsDialog() {
        View outerView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_response_more_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(outerView);
        builder.setCancelable(true);

        Button editBtn = (Button) outerView.findViewById(R.id.btn_edit);
        Button acceptBtn = (Button) outerView.findViewById(R.id.btn_accept);
        Button rejectBtn = (Button) outerView.findViewById(R.id.btn_reject);
        Button shareBtn = (Button) outerView.findViewById(R.id.btn_share_unshare_to_guard);
        Button cancelBtn = (Button) outerView.findViewById(R.id.btn_cancel);
        LinearLayout editLayout = (LinearLayout) outerView.findViewById(R.id.ll_edit);
        LinearLayout acceptLayout = (LinearLayout) outerView.findViewById(R.id.ll_accept);
        LinearLayout rejectLayout = (LinearLayout) outerView.findViewById(R.id.ll_reject);
        LinearLayout shareLayout = (LinearLayout) outerView.findViewById(R.id.ll_share_unshare_to_guard);
        LinearLayout cancelLayout = (LinearLayout) outerView.findViewById(R.id.ll_cancel);
        LinearLayout rootLayout = (LinearLayout) outerView.findViewById(R.id.layout_root);
        RelativeLayout bottomLayout = (RelativeLayout) outerView.findViewById(R.id.rl_buttons);
        LinearLayout dialogDrawerLayout2 = (LinearLayout) outerView.findViewById(R.id.ll_buttons);
        View viewDrawerGroupView2 = (View) outerView.findViewById(R.id.viewDrawerGroupView2);
        View viewDrawerGroupView3 = (View) outerView.findViewById(R.id.viewDrawerGroupView3);
        View done4 = (View) outerView.findViewById(R.id.viewDrawerGroupView4);
        View done5 = (View) outerView.findViewById(R.id.viewDrawerGroupView5);
        View done6 = (View) outerView.findViewById(R.id.viewDrawerGroupView6);
        try {
            String shareBtnTxt = "";
            // The share button label reflects the current state: a response already shared offers
            // unsharing, and any other response offers sharing.
            if (responseDetails.getResponse().isSharedToGuard()){
                shareBtnTxt = getResources().getString(R.string.txt_unshare_from_guard);
            }
            else {
                shareBtnTxt = getResources().getString(R.string.txt_share_to_guard);
            }
            shareBtn.setText(shareBtnTxt);

            // For status "N", owners and staff who can edit get accept and reject, while every
            // other user, residents and other users alike, gets edit and cancel. For "A", "R" and
            // "C", only owners and staff who can edit get the share option. Any other status makes
            // no option visible.
            switch (responseDetails.getResponse().getStatus()){
                case "N":
                    if (isOwnerOrStaff){
                        if (canEdit){
                            acceptLayout.setVisibility(View.VISIBLE);
                            rejectLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        editLayout.setVisibility(View.VISIBLE);
                        cancelLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case "A":
                case "R":
                case "C":
                    if (isOwnerOrStaff && canEdit){
                        shareLayout.setVisibility(View.VISIBLE);
                    }
            }

            // On API 21 and above, the visible pair gets a top-rounded and a bottom background and
            // one of the extra views is hidden. The checks run in the order accept/reject, then
            // edit/cancel, then share, and the first match wins.
            if(Build.VERSION.SDK_INT >= 21){
                rootLayout.setBackgroundResource(R.drawable.common_dialog);
                bottomLayout.setBackgroundResource(R.drawable.common_dialog);
                dialogDrawerLayout2.setBackgroundResource(R.drawable.common_dialog);
                if(acceptLayout.getVisibility() == View.VISIBLE && rejectLayout.getVisibility() == View.VISIBLE) {
                    acceptLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                    acceptBtn.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                    rejectLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                    rejectBtn.setBackgroundResource(R.drawable.common_dialog_button_white);
                    done4.setVisibility(View.GONE);
                } else if(editLayout.getVisibility() == View.VISIBLE && cancelLayout.getVisibility() == View.VISIBLE) {
                    editLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                    editBtn.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                    cancelLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                    cancelBtn.setBackgroundResource(R.drawable.common_dialog_button_white);
                    done6.setVisibility(View.GONE);
                } else if(shareLayout.getVisibility() == View.VISIBLE) {
                    shareLayout.setBackgroundResource(R.drawable.common_dialog);
                    shareBtn.setBackgroundResource(R.drawable.common_dialog);
                    done5.setVisibility(View.GONE);
                }
            }

        } catch(Exception e) {
            Log.e("CommunityFormsResponseDetailsFragment", "" + e.getMessage());
        }

        // The field is assigned before show, so the button listeners below dismiss this dialog
        // unless a newer one replaces the field first.
        dialog = builder.create();
        // A transparent window background lets the rounded layout drawables show without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("fragmentFrom", "CommunityFormsResponseDetailsFragment");
                // Opens the same view-edit fragment as the form-details row, but with formMode 4
                // instead of 2.
                bundle.putInt("formMode", 4);
                bundle.putString("responseId", responseDetails.getResponse().getResponseId());
                CommunityFormsViewEditFragment fragment = new CommunityFormsViewEditFragment();
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                transaction.hide(CommunityFormsResponseDetailsFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("CommunityFormsResponseDetailsFragment");
                transaction.commit();
            }
        });

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Accept sends status "A" with an empty remark. The result dialog then uses "A" to
                // pick its success message.
                updateStatus("A","");
            }
        });

        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Reject does not update the status right away. It first asks for a reason, and
                // the status is sent from that dialog.
                showRejectReasonDialog();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Cancel sends status "C" with an empty remark.
                updateStatus("C","");
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String shareGuard = "";
                String dialogCode = "";
                // Toggles the sharing state. A shared response sends "N" with result code USG, and
                // an unshared one sends "Y" with SG. The code chooses the success message shown
                // after the request.
                if (responseDetails.getResponse().isSharedToGuard()){
                    shareGuard = "N";
                    dialogCode = "USG";
                } else {
                    shareGuard = "Y";
                    dialogCode = "SG";
                }
                shareToGuard(shareGuard, dialogCode);
            }
        });
    }

    /**
     * Asks for a rejection reason in a dialog that cannot be cancelled by touch. Continue sends
     * status "R" with the typed text, which may be empty. Cancel closes the dialog and sends
     * nothing.
     */
    private void showRejectReasonDialog() {
        // Create custom dialog object
        View outerView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button_reason, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(outerView);
        builder.setCancelable(false);

        // get view elements
        ImageView icon = (ImageView) outerView.findViewById(R.id.img_icon);
        Button negativeBtn = (Button) outerView.findViewById(R.id.btn_negative);
        Button positiveBtn = (Button) outerView.findViewById(R.id.btn_positive);
        TextView msgText = (TextView) outerView.findViewById(R.id.tv_msg);
        final EditText reasonEdit = (EditText) outerView.findViewById(R.id.edt_reason);
        LinearLayout rootLayout = (LinearLayout) outerView.findViewById(R.id.layout_root);

        try {
            icon.setImageResource(R.drawable.icon_alert);
            positiveBtn.setText(getResources().getString(R.string.txt_continue));
            negativeBtn.setText(getResources().getString(R.string.txt_action_cancel));
            msgText.setText(getResources().getString(R.string.txt_status_reject_reason_msg));
        } catch(Exception e) {
            Log.e("CommunityFormsResponseDetailsFragment", "" + e.getMessage());
        }

        if(Build.VERSION.SDK_INT >= 21){
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            positiveBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
            negativeBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        // show dialog
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The reason is passed as typed. UpdtResponseStatusTask runs it through
                // CommonUtilities.encodeText before sending it as sRemark.
                updateStatus("R",reasonEdit.getText().toString());
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a success or failure message chosen by code. OK dismisses the dialog and fetches the
     * details again without the loading spinner. This happens after every result, including the AF
     * file-open failure.
     */
    private void showResultDialog(String code) {
        // Create custom dialog object
        View outerView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(outerView);
        builder.setCancelable(false);

        // get view elements
        LinearLayout rootLayout = (LinearLayout) outerView.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) outerView.findViewById(R.id.img_icon);
        Button okBtn = (Button) outerView.findViewById(R.id.btn_ok);
        TextView msgText = (TextView) outerView.findViewById(R.id.tv_msg);

        if(Build.VERSION.SDK_INT >= 21){
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            int iconRes = R.drawable.dialog_icon_thick;
            String msg = "";
            // Status codes fill the [status] placeholder of a shared success text. For example,
            // "R" inserts the rejected text. The codes are compared ignoring case, and an unknown
            // code leaves an empty message with the tick icon.
            if (code.equalsIgnoreCase("A")) {
                msg = getResources().getString(R.string.txt_status_updated_success_msg)
                        .replace("[status]",getResources().getString(R.string.txt_status_accept));
            } else if (code.equalsIgnoreCase("R")) {
                msg = getResources().getString(R.string.txt_status_updated_success_msg)
                        .replace("[status]",getResources().getString(R.string.txt_rejected));
            } else if (code.equalsIgnoreCase("C")) {
                msg = getResources().getString(R.string.txt_status_updated_success_msg)
                        .replace("[status]",getResources().getString(R.string.txt_cancelled));
            } else if (code.equalsIgnoreCase("SG")) {
                msg = getResources().getString(R.string.txt_shared_to_guard_success_msg);
            } else if (code.equalsIgnoreCase("USG")) {
                msg = getResources().getString(R.string.txt_unshared_from_guard_success_msg);
            } else if (code.equalsIgnoreCase("AF")) {
                iconRes = R.drawable.icon_alert;
                msg = getResources().getString(R.string.txt_file_failed_open_msg);
            }
            icon.setImageResource(iconRes);
            msgText.setText(msg);
        } catch(Exception e) {
            Log.e("CommunityFormsResponseDetailsFragment", "" + e.getMessage());
        }

        // show dialog
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The old details are cleared before the refetch. Until that fetch succeeds,
                // listeners that read responseDetails see null.
                responseDetails = null;
                // Set before fetchResponseDetails, so the new task's onPreExecute already skips
                // the spinner.
                loadingDismissed = true;
                fetchResponseDetails();
            }
        });
    }

    /**
     * Runs the network check, then the host check, and starts GetCommunityFormResponseDetailsTask
     * only when both pass. Each failed check dismisses any shared progress dialog and shows its
     * own error message. It is called from onCreateView, the result dialog and the broadcast
     * receiver.
     */
    public void fetchResponseDetails() {
        String errorMsg = "";
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetCommunityFormResponseDetailsTask(actionName, token, responseId).execute();
                // The shared connectionLost flag is cleared only when a task is actually started.
                CommonUtilities.connectionLost = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMsg = getResources().getString(R.string.no_internet_connection);
        }
        // if error message is not empty, show error dialog
        if (!errorMsg.equals("")) {
            // The message dialog appears only when one of the checks failed, because errorMsg
            // stays empty on the success path.
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Inflates one progress row for the entry at index and appends it to progressListLayout. The
     * caller clears the layout first and passes indexes from 0 to size minus 1, so index is always
     * within the list.
     */
    public void addProgressView(final int index){

        View outerView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_response_progress_child, null);

        LinearLayout progressUpdate1 = (LinearLayout) outerView.findViewById(R.id.ll_progress_update1);
        LinearLayout progressUpdate2 = (LinearLayout) outerView.findViewById(R.id.ll_progress_update2);
        LinearLayout topUpdateLayout = (LinearLayout) outerView.findViewById(R.id.ll_update_top);
        ImageView photo = (ImageView) outerView.findViewById(R.id.img_photo);
        TextView updaterName = (TextView) outerView.findViewById(R.id.tv_updater);
        TextView updaterTime = (TextView) outerView.findViewById(R.id.tv_updated_datetime);
        ImageButton navNextBtn = (ImageButton) outerView.findViewById(R.id.img_navigate_next);
        TextView progressDesc = (TextView) outerView.findViewById(R.id.tv_update_desc);
        RecyclerView attachmentRecycler = (RecyclerView) outerView.findViewById(R.id.rv_attachment_progress);
        TextView markedAs = (TextView) outerView.findViewById(R.id.tv_update_marked_as);
        TextView reason = (TextView) outerView.findViewById(R.id.tv_reason);
        attachmentRecycler.setHasFixedSize(true);
        attachmentRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // The navigate-next button is hidden on every row built here.
        navNextBtn.setVisibility(View.GONE);

        ResponseProgress responseProgress = (ResponseProgress) responseDetails.getResponse().getProgressList().get(index);

        String progressId = responseProgress.getProgressId();
        String progressType = responseProgress.getProgressType();
        String displayMsg = responseProgress.getDisplayMessage();
        String createdDateTime = responseProgress.getCreatedTime();
        String updateBy = responseProgress.getUpdaterName();
        Bitmap updaterPhoto = responseProgress.getUpdaterPhotoBitmap();
        String updaterGender = responseProgress.getUpdaterGender();

        // A loaded bitmap wins. Otherwise "F" in any case selects the female default and any other
        // value selects the male default. For example, "m" and "" give the male image, and "f"
        // gives the female one.
        if (updaterPhoto != null) {
            try {
                photo.setImageBitmap(updaterPhoto);
            } catch (Exception e) {
                Log.e("CommunityFormsResponseDetailsFragment", "image loader Error :" + e.getMessage());
            }
        } else if (updaterGender.equalsIgnoreCase("M") || !updaterGender.equalsIgnoreCase("F")) {
            photo.setImageResource(R.drawable.default_photo_male_user);
        } else if (updaterGender.equalsIgnoreCase("F")) {
            photo.setImageResource(R.drawable.default_photo_female_user);
        }

        updaterName.setText(updateBy);
        updaterTime.setText(createdDateTime);

        // For a LOG entry the text is built from the response's current status, combined with this
        // entry's updater name and time. When the status is not "A", "R" or "C", the server's
        // display message is kept.
        if(progressType.equalsIgnoreCase("LOG")) {
            if(responseDetails.getResponse().getStatus().equalsIgnoreCase("A")) {
                // Replaces the three placeholders in turn. For example, updater "Lee" at "10:00"
                // gives the status-updated text with a green bold accept label, Lee's name and
                // that time filled in.
                String msg = getResources().getString(R.string.txt_status_updated_to_msg)
                        .replace("[status]",
                                "<font color=\"#31d912\"><b>"+getResources().getString(R.string.txt_status_accept)+"</b></font>")
                        .replace("[admin_name]",updateBy)
                        .replace("[date,time]", createdDateTime);
                displayMsg = msg;
            }
            else if(responseDetails.getResponse().getStatus().equalsIgnoreCase("R")) {
                String msg = getResources().getString(R.string.txt_status_updated_to_msg)
                        .replace("[status]",
                                "<font color=\"#FA0E0E\"><b>"+getResources().getString(R.string.txt_status_reject)+"</b></font>")
                        .replace("[admin_name]",updateBy)
                        .replace("[date,time]", createdDateTime);
                displayMsg = msg;
                // The reason line is shown only for status "R" and only when the response has a
                // non-empty remark.
                if (!responseDetails.getResponse().getRemark().equalsIgnoreCase("")){
                    reason.setText(responseDetails.getResponse().getRemark());
                    reason.setVisibility(View.VISIBLE);
                }
            }
            else if(responseDetails.getResponse().getStatus().equalsIgnoreCase("C")) {
                String msg = getResources().getString(R.string.txt_status_updated_to_msg2)
                        .replace("[status]",
                                "<font color=\"#999999\"><b>"+getResources().getString(R.string.txt_cancelled)+"</b></font>")
                        .replace("[date,time]", createdDateTime);
                displayMsg = msg;
            }
            // Html.fromHtml is needed because the status label is wrapped in font color and bold
            // tags.
            markedAs.setText(Html.fromHtml(displayMsg));
        } else {
            // A non-LOG entry shows the display message as plain text in the description view.
            progressDesc.setText(displayMsg);
        }

        // PROGRESS rows use the first layout and LOG rows the second. Any other type leaves both
        // in their layout defaults.
        if(progressType.equalsIgnoreCase("PROGRESS")) {
            progressUpdate1.setVisibility(View.VISIBLE);
            progressUpdate2.setVisibility(View.GONE);
        } else if(progressType.equalsIgnoreCase("LOG")) {
            progressUpdate1.setVisibility(View.GONE);
            progressUpdate2.setVisibility(View.VISIBLE);
        }

        if (responseProgress.getAttachments() != null) {
            // Each row gets its own adapter over a new ArrayList copy of the entry's attachments,
            // and the viewer is later given that copy.
            AttachmentAdapter adapter = new AttachmentAdapter(new ArrayList<Attachment>(responseProgress.getAttachments()));
            adapter.notifyDataSetChanged();
            attachmentRecycler.setVisibility(View.VISIBLE);
            attachmentRecycler.setAdapter(adapter);
        }

        progressListLayout.addView(outerView);
    }

    // UI INNER CLASSES
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
        /**
         * The attachments of one progress entry. openAttachmentViewer receives this same list, so
         * the tapped position matches the viewer's index.
         */
        private ArrayList<Attachment> attachments;

        public AttachmentAdapter(ArrayList<Attachment> attachments) {
            this.attachments = attachments;
            Log.d("CommunityFormsResponseDetailsFragment", "attachlist: "+ attachments.size()+ attachments);
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        /**
         * Picks the icon by format ignoring case, hides the remove icon because this screen is
         * read-only, shows the name, and sets up the tap routing.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final String format = attachments.get(position).getFormat();
            String name = attachments.get(position).getName();
            final String link = attachments.get(position).getLink();

            // Any format not listed, including an empty one, gets the generic icon.
            if (format.equalsIgnoreCase("doc") || format.equalsIgnoreCase("docx")) {
                holder.imageIcon.setImageResource(R.drawable.resources_doc);
            } else if (format.equalsIgnoreCase("xls") || format.equalsIgnoreCase("xlsx")) {
                holder.imageIcon.setImageResource(R.drawable.resources_excel);
            } else if (format.equalsIgnoreCase("ppt") || format.equalsIgnoreCase("pptx")) {
                holder.imageIcon.setImageResource(R.drawable.resources_ppt);
            } else if (format.equalsIgnoreCase("pdf")) {
                holder.imageIcon.setImageResource(R.drawable.resources_pdf);
            } else if (format.equalsIgnoreCase("txt")) {
                holder.imageIcon.setImageResource(R.drawable.resources_txt);
            } else if (format.equalsIgnoreCase("png") || format.equalsIgnoreCase("jpg")) {
                holder.imageIcon.setImageResource(R.drawable.resources_image);
            } else if (format.equalsIgnoreCase("avi") || format.equalsIgnoreCase("flv")
                    || format.equalsIgnoreCase("wmv") || format.equalsIgnoreCase("mov")
                    || format.equalsIgnoreCase("mp4")) {
                holder.imageIcon.setImageResource(R.drawable.resources_video);
            }else {
                holder.imageIcon.setImageResource(R.drawable.resources_other);
            }

            holder.removeIcon.setVisibility(View.GONE);

            holder.attachNameText.setText(name);

            holder.innerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // documents are downloaded and opened, images and videos go to the viewer
                    if(!(format.equalsIgnoreCase("doc") || format.equalsIgnoreCase("docx") ||
                            format.equalsIgnoreCase("xls") || format.equalsIgnoreCase("xlsx") ||
                            format.equalsIgnoreCase("ppt") || format.equalsIgnoreCase("pptx") ||
                            format.equalsIgnoreCase("pdf") || format.equalsIgnoreCase("txt")) &&
                            (format.equalsIgnoreCase("png") || format.equalsIgnoreCase("pneg") ||
                            format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("avi") ||
                            format.equalsIgnoreCase("flv") || format.equalsIgnoreCase("wmv") ||
                            format.equalsIgnoreCase("mov") || format.equalsIgnoreCase("mp4"))) {
                        openAttachmentViewer(attachments, position);
                    } else {
                        // checkStoragePermission runs before the two fields are set. When the
                        // permission is already held, the download uses the link and format passed
                        // here; the fields only serve the later permission and settings callbacks.
                        checkStoragePermission(link, format);
                        fileName = link;
                        fileType = format;
                    }
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the attachment tile with the parent, so the layout parameters come from the
            // RecyclerView without attaching the view yet.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment2, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Holds the four views of one attachment tile so that onBindViewHolder can fill them
         * without looking them up again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageIcon, removeIcon;
            public TextView attachNameText;
            public RelativeLayout innerContainer;

            public ViewHolder(View v) {
                super(v);
                imageIcon = (ImageView) v.findViewById(R.id.img_photo);
                removeIcon = (ImageView) v.findViewById(R.id.img_remove);
                attachNameText = (TextView) v.findViewById(R.id.tv_attach_name);
                innerContainer = (RelativeLayout) v.findViewById(R.id.innerContainer);
            }
        }
    }

    /**
     * Compares ignoring case. "OWNER" or "STAFF" set the owner/staff flag, "RESIDENTOWNER" or
     * "RESIDENT" set the resident flag, and any other value, including an empty string, sets the
     * other-user flag.
     */
    private void setUserType() {
        if(userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF") ) {
            isOwnerOrStaff = true;
        } else if(userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")){
            isResident = true;
        } else {
            isOtherUser = true;
        }
    }

    /**
     * guard is "Y" or "N" from the share button. code is passed through to the result dialog. The
     * task is started only after the network and host checks pass, the same way as in
     * fetchResponseDetails.
     */
    public void shareToGuard(String guard, String code) {
        String errorMsg = "";
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new ShareResponseToGuardTask(requestParams, token, responseId, guard, code).execute();
                CommonUtilities.connectionLost = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMsg = getResources().getString(R.string.no_internet_connection);
        }
        // if error message is not empty, show error dialog
        if (!errorMsg.equals("")) {
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * status is "A", "R" or "C" from the dialogs, and remark is the reject reason or empty. The
     * task starts only after the network and host checks; otherwise an error dialog is shown.
     */
    public void updateStatus(String status, String remark) {
        String errorMsg = "";
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new UpdtResponseStatusTask(attachmentActionName, token, responseId, status, remark).execute();
                CommonUtilities.connectionLost = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMsg = getResources().getString(R.string.no_internet_connection);
        }
        // if error message is not empty, show error dialog
        if (!errorMsg.equals("")) {
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    // WEB SERVICE INNER CLASS FOR UPDATING STATUS
    private class UpdtResponseStatusTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task builds its own WebService instance. The request and result fields they write
         * belong to the fragment, though.
         */
        WebService webService = new WebService();
        private String token,responseId, action, status, remark;

        /**
         * The remark is encoded once, here, so doInBackground sends the encoded form.
         */
        UpdtResponseStatusTask(String action, String token, String responseId, String status, String remark) {
            this.action = action;
            this.token = token;
            this.responseId = responseId;
            this.status = status;
            this.remark = CommonUtilities.encodeText(remark);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress dialog. onPostExecute dismisses it whether the request
            // succeeded or not.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set parameters of request
            request = new RequestParams();
            // Besides the action and the token, the response id, the new status and the remark go
            // to the server.
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iResponseId", responseId);
            request.put("sStatus", status);
            request.put("sRemark", remark);
            // The request type is sent as an ordinary parameter alongside the others.
            request.put("sRequestType", "GET");

            // Send request to server
            result = webService.sendRequest(request);
            // The success value is converted to text and parsed. Only "true", in any case, counts
            // as success; any other text counts as failure.
            success = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        /**
         * After a successful update, a listing screen that opened this fragment is told to
         * refresh, and the result dialog for the status code follows. A failed update shows
         * nothing beyond the dismissed spinner.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // isAdded stops the dialogs and broadcast from running after the fragment has been
            // detached from its activity.
            if (isAdded()) {
                if (success) {
                    // notify fragment is call from and update list
                    if (fragmentFrom.equalsIgnoreCase("CommunityFormsResponseListingFragment")) {
                        // The listing refresh is broadcast with show_progress set to false. It is
                        // sent only when fragmentFrom names the listing fragment.
                        Intent i = new Intent("com.ixririx.pruksa.community_form.refresh_listing");
                        i.putExtra("show_progress", false);
                        getActivity().sendBroadcast(i);
                    }

                    showResultDialog(status);
                }
            }
        }
    }

    /**
     * Sends the new guard sharing flag as sShareGuard. On success it shows the result dialog for
     * its SG or USG code, whose OK button fetches the details again.
     */
    private class ShareResponseToGuardTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private String token, responseId, action, shareGuard, dialogCode;

        ShareResponseToGuardTask(String action, String token, String responseId, String shareGuard, String dialogCode) {
            this.action = action;
            this.token = token;
            this.responseId = responseId;
            this.shareGuard = shareGuard;
            this.dialogCode = dialogCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set parameters of request
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iResponseId", responseId);
            request.put("sShareGuard", shareGuard);
            request.put("sRequestType", "GET");

            // Send request to server
            result = webService.sendRequest(request);
            success = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // A failed share request gives no message; only the spinner is dismissed.
            if (isAdded() && success) {
                showResultDialog(dialogCode);
            }

        }
    }
    // WEB SERVICE INNER CLASS FOR FETCHING
    private class GetCommunityFormResponseDetailsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fetches the response details and parses the data object into responseDetails on the
         * background thread. All view work happens afterwards in onPostExecute.
         */
        WebService webService = new WebService();
        private String token, responseId, action;

        GetCommunityFormResponseDetailsTask(String action, String token, String responseId) {
            this.action = action;
            this.token = token;
            this.responseId = responseId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skipped after the result dialog's OK, so a refresh after a status change does not
            // show the spinner.
            if(!loadingDismissed){
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set parameters of request
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iResponseId", responseId);
            request.put("sRequestType", "GET");

            // Send request to server
            result = webService.sendRequest(request);
            success = Boolean.parseBoolean(result.get("success").toString());
            Log.d("RESPONSE", String.valueOf(result));

            // If success, parse the data from server
            if (success) {
                try {
                    // This compares references. fetchResponseDetails passes the actionName field
                    // itself, so the comparison holds for that call.
                    if (action == actionName) {
                        JSONObject json = new JSONObject(result.get("data").toString());
                        // Replaces responseDetails on the background thread. A parse failure is
                        // only logged, and responseDetails keeps its previous value, which is null
                        // after the result dialog cleared it.
                        responseDetails = new ResponseDetails(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("CommunityFormsResponseDetailsFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("CommunityFormsResponseDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * On success it sets the more button, fills the resident section for owners, staff and
         * other users, and rebuilds the progress list. On failure the screen is left as it was.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(!loadingDismissed){
                CommonUtilities.dismissProgressDialog();
            }

            if(isAdded()) {
                if(success){
                    Log.d("CommunityFormsResponseDetailsFragment", "response status: "+responseDetails.getResponse().getStatus());

                    // For status "N", owners or staff who can edit and residents see the more
                    // button. For "A", "R" and "C", owners or staff who can edit see it and
                    // residents have it hidden. Other statuses leave it unchanged.
                    switch (responseDetails.getResponse().getStatus()){
                        case "N":
                            if (isOwnerOrStaff && canEdit){
                                moreButton.setVisibility(View.VISIBLE);
                            }
                            if (isResident) {
                                moreButton.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "A":
                        case "R":
                        case "C":
                            if (isOwnerOrStaff && canEdit){
                                moreButton.setVisibility(View.VISIBLE);
                            }
                            if (isResident) {
                                moreButton.setVisibility(View.GONE);
                            }
                            break;
                    }

                    // Residents never see the resident section filled in, because this block is
                    // skipped for them.
                    if (isOwnerOrStaff || isOtherUser){

                        //resident detail
                        residentDetailsLayout.setVisibility(View.VISIBLE);
                        residentDetailsContent.setVisibility(View.VISIBLE);

                        String photoUrl = responseDetails.getResponse().getPhotoUrl();

                        // With a photo URL, a loaded bitmap is used if there is one, otherwise the
                        // gender default. With an empty URL, the progress bar is hidden at once
                        // and the gender default is shown.
                        if (!photoUrl.equals("")) {
                            if (responseDetails.getResponse().getPhotoBitmap() != null) {
                                photoImage.setImageBitmap(responseDetails.getResponse().getPhotoBitmap());
                            } else {
                                if (responseDetails.getResponse().getGender().equalsIgnoreCase("M") || !responseDetails.getResponse().getGender().equalsIgnoreCase("F")) {
                                    photoImage.setImageResource(R.drawable.default_photo_male_user);
                                } else if (responseDetails.getResponse().getGender().equalsIgnoreCase("F")) {
                                    photoImage.setImageResource(R.drawable.default_photo_female_user);
                                }
                            }
                        } else {
                            photoProgress.setVisibility(View.GONE);
                            photoImage.setVisibility(View.VISIBLE);

                            if (responseDetails.getResponse().getGender().equalsIgnoreCase("M") || !responseDetails.getResponse().getGender().equalsIgnoreCase("F")) {
                                photoImage.setImageResource(R.drawable.default_photo_male_user);
                            } else if (responseDetails.getResponse().getGender().equalsIgnoreCase("F")) {
                                photoImage.setImageResource(R.drawable.default_photo_female_user);
                            }
                        }

                        // In either case, the image is shown and the progress bar hidden one
                        // second later, on a new main-thread handler.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                photoImage.setVisibility(View.VISIBLE);
                                photoProgress.setVisibility(View.GONE);
                            }
                        }, 1 * 1000);

                        nameText.setText(responseDetails.getResponse().getName());
                        contactText.setText(responseDetails.getResponse().getContact());
                        // The unit is shown as number and block joined by a comma, for example
                        // "12-3, B".
                        unitNoText.setText(responseDetails.getResponse().getUnitNo()+", "+responseDetails.getResponse().getUnitBlock());

                        String role = "";
                        // Maps the five known role codes to display strings. Any other role leaves
                        // the role text empty.
                        switch (responseDetails.getResponse().getUserRole()){
                            case "OWNER":
                                role = getResources().getString(R.string.txt_owner);
                                break;
                            case "FAMILY":
                                role = getResources().getString(R.string.txt_family);
                                break;
                            case "TENANT":
                                role = getResources().getString(R.string.txt_tenant);
                                break;
                            case "FRIEND":
                                role = getResources().getString(R.string.txt_friend);
                                break;
                            case "MASTERTENANT":
                                role = getResources().getString(R.string.txt_master_tenant);
                                break;
                        }
                        userRoleText.setText(role);
                    }

                    // progress updates
                    progressListLayout.removeAllViews();
                    // The no-progress view is made visible only when the list is null. A non-empty
                    // list hides it, and an empty non-null list leaves its visibility unchanged.
                    if(responseDetails.getResponse().getProgressList() != null) {
                        if(responseDetails.getResponse().getProgressList().size() > 0){
                            for(int i=0; i< responseDetails.getResponse().getProgressList().size(); i++) {
                                addProgressView(i);
                            }
                            noProgressLayout.setVisibility(View.GONE);
                        }
                    } else {
                        noProgressLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    // Broadcast Receivers Set Up
    private void registerResponseReceiver() {
        // Fetches the details again whenever the get_response_details action arrives. That action
        // is the only one in the filter.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("CommunityFormsResponseDetailsFragment", "received: " + intent.getAction());
                if (intent.getAction().equals("com.ixririx.pruksa.community_forms.get_response_details")) {
                    fetchResponseDetails();
                }
            }
        };
        // Registered on the activity, so broadcasts still arrive while this fragment is hidden
        // beneath another one in the back stack.
        getActivity().registerReceiver(receiver, createIntentFilter());
    }

    /**
     * Besides unregistering the receiver, this removes the pending download poll so no status
     * check runs after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("CommunityFormsResponseDetailsFragment", "DESTROY");
        getActivity().unregisterReceiver(receiver);
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * Builds a filter with the single get_response_details action that the receiver handles.
     */
    public static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixririx.pruksa.community_forms.get_response_details");
        return filter;
    }
}
