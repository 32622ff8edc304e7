/*
 * Shows one announcement, loaded from the web service by the id passed in the fragment arguments,
 * and lets the user edit it, delete it, see its recipients and open its attachments. onCreate
 * reads the session and the arguments. onCreateView binds the views, and setupListeners starts
 * fetchAnnouncement, whose GetAnnouncement3Task parses the reply into fields and lists in the
 * background and fills the views in onPostExecute. Both tasks write into the shared requestParams,
 * response and success fields. Tapping an attachment sends it to the viewer activity, the browser,
 * or the storage permission check. After the check, downloadFile enqueues the file, polls
 * DownloadManager through the handler, and then calls openFile. pendingFile and pendingFileType
 * carry the chosen file across the asynchronous permission and settings callbacks.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ViewImageVideoActivity;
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

public class ViewAnnouncementFragment extends Fragment {

    /**
     * Created in onCreate, shown by GetAnnouncement3Task.onPreExecute with a custom layout and
     * dismissed in its onPostExecute; the delete path uses the CommonUtilities progress dialog
     * instead.
     */
    ProgressDialog progressDialog;

    private TextView hostNameView;
    private ImageButton backButton;
    private ImageButton moreButton;

    private TextView subjectView;
    private TextView messageView;

    private TextView statusView;
    private TextView recipientView;
    private TextView residentView;

    private TextView lastUpdateLabel;
    private TextView lastUpdateView;

    private TextView attachmentLabel;
    private RecyclerView attachmentList;
    private RecyclerView.LayoutManager attachmentLayoutManager;
    private RecyclerView.Adapter attachmentAdapter;

    /**
     * Holds the custom dialog built most recently by any of the show methods; each dialog's button
     * listener dismisses through this field, so it closes whichever dialog was stored last.
     */
    private AlertDialog alertDialog;
    /**
     * Sent as sAction; GetAnnouncement3Task is built with getAnnouncementAction and parses the
     * reply only when its action is this value, while updateStatusAction is used with status type
     * DELETE.
     */
    private String getAnnouncementAction = "getAnnouncement3";
    private String updateStatusAction = "updtAnnouncementStatus2";
    // request parameters shared by the web service calls
    RequestParams requestParams = new RequestParams();

    // get data from cloud
    JSONArray announcementList;
    /**
     * Written by whichever task last ran doInBackground and read back in that task's
     * onPostExecute.
     */
    HashMap<String, Object> response;
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String accessLevel = "";
    Boolean success;
    /**
     * Created in onCreate; its user details supply token, userId, companyId and userType for every
     * request.
     */
    SessionManager session;
    final int defaultLimit = 20;
    int retryCount = 0;
    Boolean downloading = false;

    /**
     * Private preferences file keyed by permission name; the WRITE_EXTERNAL_STORAGE key becomes
     * true after the permission has been asked once, which lets checkStoragePermission tell a
     * first request from a permanent denial.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Compared with createdTime in onPostExecute to decide whether the last-update row is shown.
     */
    private String modifiedTime = "";
    /**
     * Raw RESIDENT and ATTACHMENT JSON strings from the reply, handed unchanged to the edit
     * screen; a non-empty attachmentJson also decides whether the attachment label is shown.
     */
    private String residentJson = "";
    private String attachmentJson = "";
    private String pendingText = "";
    /**
     * Taken from the FRAGMENT_FROM argument and compared case-insensitively in the back button
     * listener, so the arguments must carry it.
     */
    private String fragmentFrom = "";
    /**
     * Maps a block or street id to its list of level maps (keys levelId and level), filled only
     * for entries whose LEVEL value is present.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> levelsByBlockStreet;
    ArrayList<HashMap<String, String>> blockStreets;
    ArrayList<HashMap<String, String>> attachments;

    /**
     * Created together with the fragment, so the polling runnables and the posted error dialog run
     * on the looper of the thread that constructed it.
     */
    Handler handler = new Handler();
    /**
     * The latest download-polling runnable; onDestroy removes it so no status check runs after the
     * fragment is gone.
     */
    Runnable pollRunnable = null;
    /**
     * File URL and type of the last tapped attachment, used when the permission result or the
     * settings screen returns and the download has to be resumed.
     */
    private String pendingFile = "";
    private String pendingFileType = "";

    @Override
    public void onDestroy() {
        // Removing the pending callbacks stops the one-second polling loop started in
        // downloadFile.
        super.onDestroy();
        handler.removeCallbacks(pollRunnable);
    }

    public ViewAnnouncementFragment() {
        // The collections exist from construction, so fetchAnnouncement can clear them and the
        // residents dialog can read them before any reply has arrived.
        levelsByBlockStreet = new HashMap<>();
        blockStreets = new ArrayList<>();
        attachments = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the support action bar is hidden here and shown again only
        // on the popBackStack path of the back button.
        View view = inflater.inflate(R.layout.fragment_view_announcement, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Views must be bound before setupListeners, because that method attaches listeners to
        // them and starts the fetch whose results are written into them.
        bindViews(view);
        setupListeners();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 103 is the app settings screen opened from checkStoragePermission; the result
        // code is ignored and the permission is checked again directly, so returning from settings
        // with storage granted resumes the download of pendingFile.
        if (requestCode == 103) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                downloadFile(pendingFile, pendingFileType);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 102 is the request code used for every storage request here; a grant downloads
        // pendingFile, a denial that still allows a rationale shows a dialog offering to ask
        // again, and any other denial only shows a toast.
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Got Permission
                downloadFile(pendingFile, pendingFileType);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Denied
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);

                    builder.setMessage("This lets Residia store and access information like photos on your phone and its SD card.");

                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Asking again with the same code sends the answer back through this
                            // same method.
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
    private void openFile(File url, String fileType) {
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", url);

        // Pick the MIME type from the file extension so Android knows
        // which application can open the file
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The MIME type comes from the stored attachment type, not from the file contents. docx,
        // pptx and xlsx get their Office Open XML types.
        switch (fileType) {
            case "docx":
                intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                break;
            case "doc":
                intent.setDataAndType(uri, "application/msword");
                break;

            case "pdf":
                intent.setDataAndType(uri, "application/pdf");
                break;

            case "pptx":
                intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
                break;
            case "ppt":
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                break;

            case "xlsx":
                intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                break;
            case "xls":
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                break;

            case "mp4":
            case "mov":
                intent.setDataAndType(uri, "video/*");
                break;

            case "jpg":
            case "jpeg":
            case "png":
            case "pneg":
                intent.setDataAndType(uri, "image/*");
                break;

            case "txt":
                intent.setDataAndType(uri, "text/plain");
                break;

            default:
                intent.setDataAndType(uri, "application/*");
                break;
        }

        // Without the read grant the receiving app cannot open the content URI that FileProvider
        // returns.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Raised when no installed app accepts the chosen MIME type; the user sees the common
            // open-failure dialog.
            showOpenErrorDialog();
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }
    /**
     * Canonical paths resolve "." and ".." and symbolic links before the prefix test, and the
     * appended separator keeps a sibling such as Downloads2 from passing for Downloads; an
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String directoryPath = directory.getCanonicalPath();
            return file.getCanonicalPath().startsWith(directoryPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadFile(final String fileUrl, final String fileType) {
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String directoryPath = downloadDirectory.getPath();
        final File file = new File(directoryPath + File.separator + fileUrl.substring(fileUrl.lastIndexOf("/") + 1));

        // For example a URL ending in "/.." gives the name "..", whose canonical path is the
        // parent of Downloads, so the check fails and the error dialog is shown instead of a
        // download.
        if (!isInsideDirectory(downloadDirectory, file)) {
            showOpenErrorDialog();
            return;
        }

        if(file.exists()) {
            openFile(file, fileType);
        } else {
            try {
                String waitingText = getActivity().getResources().getString(R.string.txt_document_downloading);
                String loadingText = getActivity().getResources().getString(R.string.txt_title_downloading);
                // Indeterminate progress dialog shown before the thread starts; the poll dismisses
                // it when the download finishes, fails or has no row, and the catch below
                // dismisses it when setup throws.
                final ProgressDialog dialog = ProgressDialog.show(getActivity(), loadingText,
                        waitingText, true);
                // The thread only creates the directory and enqueues the request; DownloadManager
                // performs the transfer and the handler checks its status.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Ensures the public Downloads directory exists before it is used as
                            // the request's destination.
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            final DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

                            // Spaces are escaped before parsing, so "my file.pdf" becomes
                            // "my%20file.pdf". The title and destination use file's name.
                            Uri Download_Uri = Uri.parse(fileUrl.replace(" ", "%20"));
                            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                            request.setTitle(file.getName())
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.getName())
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The id returned by enqueue is the only link between this request and
                            // the later status queries.
                            final long downloadId = downloadManager.enqueue(request);

                            // Poll the download status every second until it finishes
                            pollRunnable = new Runnable() {
                                @Override
                                public void run() {

                                    // Once the fragment is detached the runnable returns without
                                    // re-posting itself, which ends the polling loop.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(downloadId);
                                    // All five states are in the filter, so any row that still
                                    // exists for this id is returned.
                                    query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING |
                                            DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL |
                                            DownloadManager.STATUS_FAILED);
                                    Cursor cursor = downloadManager.query(query);
                                    // If the query returns no row, nothing is re-posted, the
                                    // dialog is dismissed and the polling ends.
                                    if (cursor.moveToFirst()) {
                                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        cursor.close();
                                        // Paused, pending and running re-post the check after 1000
                                        // ms. Successful opens the file and then falls through
                                        // into the failed case, so both end by dismissing the
                                        // dialog and removing the callbacks. Any other status
                                        // leaves the switch and the loop stops without a re-post.
                                        switch (status) {
                                            case DownloadManager.STATUS_PAUSED:
                                            case DownloadManager.STATUS_PENDING:
                                            case DownloadManager.STATUS_RUNNING:
                                                handler.postDelayed(this, 1000);
                                                return;
                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                openFile(file, fileType);

                                                // Don't forget to remove the download callbacks once it is finished downloading.
                                            case DownloadManager.STATUS_FAILED:
                                                dialog.dismiss();
                                                handler.removeCallbacks(pollRunnable);
                                                return;
                                        }
                                    } else {
                                        dialog.dismiss();
                                    }
                                    // Reached only on the no-row path and for a status the switch
                                    // does not handle; the handled cases close the cursor before
                                    // the switch.
                                    cursor.close();
                                }
                            };
                            // The first status check runs one second after enqueueing.
                            handler.postDelayed(pollRunnable, 1000);

                        } catch (Exception e) {
                            Log.e("ERROR", "Error -> " + e.getMessage());
                            dialog.dismiss();
                            // The error dialog is posted through the handler instead of shown from
                            // the worker thread, and only while the fragment is still added.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        showOpenErrorDialog();
                                    }
                                }
                            });
                        }
                    }

                };
                thread.start();
            } catch (Exception e) {
                // Covers failures while building the progress dialog or starting the thread; these
                // are only logged and nothing is shown to the user.
                Log.e("ERROR", "Error -> " + e.getMessage());
            }
        }
    }

    /**
     * Offers Edit and Delete. The more button becomes visible only after a successful fetch by the
     * announcement's sender, so the fields passed to the edit screen are already filled.
     */
    private void showMoreOptionsDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_announcement_more_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        Button editButton = (Button) view.findViewById(R.id.btn_edit);
        Button deleteButton = (Button) view.findViewById(R.id.btn_delete);
        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);

        // On API 21 and above the rounded dialog and button drawables replace the layout defaults;
        // older versions keep the layout's own backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            editButton.setBackgroundResource(R.drawable.common_dialog_button_white_top);
            deleteButton.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        alertDialog = builder.create();
        // A transparent window background lets the layout's own drawable give the dialog its
        // shape.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                Fragment fragment;
                String tag = "ViewAnnouncementFragment";
                String actionType = "Edit";

                // The edit screen is added over this fragment, which is hidden instead of
                // replaced, so this view keeps its state; the back-stack entry returns the user
                // here.
                fragment = new EditAnnouncementFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ViewAnnouncementFragment");
                bundle.putString("action_type", actionType);
                bundle.putString("announcementId", announcementId);
                bundle.putString("title", title);
                bundle.putString("content", content);
                bundle.putString("postNow", postNow);
                bundle.putString("postTime", postTime);
                bundle.putString("shareRent", shareRent);
                bundle.putString("status", status);
                bundle.putString("shareManagement", shareManagement);
                bundle.putString("shareResidentOwner", shareResidentOwner);
                bundle.putString("shareResident", shareResident);
                bundle.putString("shareCommittee", shareCommittee);
                bundle.putString("shareSecurity", shareSecurity);
                // The raw resident and attachment JSON are passed unchanged with the loaded field
                // values, so the edit screen starts from the same data this view shows.
                bundle.putString("RESIDENT", residentJson);
                bundle.putString("ATTACHMENT", attachmentJson);

                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(ViewAnnouncementFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack(tag);
                fragmentTransaction.commit();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The options dialog is dismissed before the confirmation is built, so alertDialog
                // then holds only the confirmation.
                showDeleteDialog();

            }
        });
    }

    /**
     * Confirmation before deletion; it cannot be cancelled by touching outside, so the user must
     * choose. Yes calls deleteAnnouncement, Cancel only dismisses.
     */
    private void showDeleteDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imageView = (ImageView) view.findViewById(R.id.img_icon);
        Button btnNegative = (Button) view.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) view.findViewById(R.id.btn_positive);
        TextView txtMessage = (TextView) view.findViewById(R.id.tv_msg);

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnPositive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btnNegative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }
        // If a resource lookup fails it is logged and the dialog is still shown with whatever the
        // layout defines.
        try {
            imageView.setImageResource(R.drawable.icon_alert);
            btnPositive.setText(getResources().getString(R.string.txt_action_yes).toUpperCase());
            btnNegative.setText(getResources().getString(R.string.txt_action_cancel).toUpperCase());
            txtMessage.setText(getResources().getString(R.string.txt_delete_announcement_msg2));

        } catch (Exception ex) {
            Log.e("ViewAnnouncementFragment", "" + ex.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                deleteAnnouncement();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Single-button error dialog used when no app opens a file or link, when the download name
     * resolves outside Downloads, and when download setup throws.
     */
    private void showOpenErrorDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView imageView = (ImageView) view.findViewById(R.id.img_icon);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        TextView txtMessage = (TextView) view.findViewById(R.id.tv_msg);

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try {
            imageView.setImageResource(R.drawable.icon_alert);
            txtMessage.setText(getResources().getString(R.string.txt_file_failed_open_msg));

        } catch (Exception ex) {
            Log.e("ViewAnnouncementFragment", "" + ex.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Lists every block or street the announcement targets; rows are rebuilt from blockStreets on
     * each opening, so an empty list gives a dialog with only the OK button.
     */
    private void showResidentsDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.dialog_selected_residents, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        LinearLayout blockStreetParent = (LinearLayout) view.findViewById(R.id.ll_block_street_parent);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try {
            blockStreetParent.removeAllViews();
            for (int i = 0; i < blockStreets.size(); i++) {
                // Rows follow the order in which the parser appended the RESIDENT entries.
                addBlockStreetRow(i, blockStreetParent);
            }
        } catch (Exception ex) {
            Log.e("ViewAnnouncementFragment", "" + ex.getMessage());
        }

        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Builds one row per block or street. For a BLOCK with levels, the level values are joined
     * with commas and the name is upper-cased, so levels "1", "2" and "3" give "1,2,3". Any other
     * type only sets the name text. The type test ignores case.
     */
    private void addBlockStreetRow(final int index, LinearLayout targetLayout) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.list_single_selected_residents, null);

        //Finding the view
        TextView blockStreetText = (TextView) view.findViewById(R.id.tv_block_street);
        TextView levelText = (TextView) view.findViewById(R.id.tv_level);

        String id = blockStreets.get(index).get("blockStreetId");
        String type = blockStreets.get(index).get("blockStreetType");
        String text = blockStreets.get(index).get("blockStreetName");

        // containsKey is needed because levelsByBlockStreet gets an entry only when the reply's
        // LEVEL value was present.
        if (type.equalsIgnoreCase("BLOCK") && levelsByBlockStreet.containsKey(id)) {
            int count = levelsByBlockStreet.get(id).size();
            if (count > 0) {
                String levelString = "";
                for (int i = 0; i < count; i++) {
                    String level = (String)levelsByBlockStreet.get(id).get(i).get("level");
                    levelString += level;
                    if (i != count-1) {
                        levelString += ",";
                    }
                }
                levelText.setText(levelString);
                levelText.setVisibility(View.VISIBLE);
                text = text.toUpperCase();
                blockStreetText.setText(text);
            }

        } else {
            blockStreetText.setText(text);
        }

        targetLayout.addView(view);
    }

    /**
     * When storage is already granted it downloads straight away. Otherwise it shows a rationale
     * dialog if Android allows one, asks directly on the first request, or sends the user to app
     * settings when the permission was asked before and no rationale is allowed, which is treated
     * as a permanent denial.
     */
    public void checkStoragePermission(String fileUrl, String fileType) {
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Check if WRITE EXTERNAL STORAGE has been granted
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // A rationale is offered after an earlier denial without "don't ask again"; ALLOW asks
            // once more with code 102.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // Check if app need to explain why it requires the permission.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Residia storage and access information like photos on your phone and its SD card."));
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

            } else if (!permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) { // Check Either Permission not given or first time request
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

            } else { // Permission is permanently denied
                // Asked before and no rationale allowed: the permission cannot be requested again,
                // so the only path is the settings screen, opened with code 103 so that
                // onActivityResult can resume the download.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Residia storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Navigating user to App Settings
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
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

            // The flag is recorded after each non-granted path, so the next call without a
            // rationale goes to the settings dialog instead of a direct request.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();

        } else {
            // Got permission
            downloadFile(fileUrl, fileType);
            // The granted path uses the arguments directly, not the pending fields, and sets the
            // shared CommonUtilities flag after starting the download.
            CommonUtilities.popupShownFlag = true;
        }
    }

    /**
     * Hands the attachment to ViewImageVideoActivity; formatType is "image" or "video", as chosen
     * by the adapter's click handler.
     */
    public void openAttachmentViewer(String file, String type, String name, String format) {
        Intent intent = new Intent(getActivity(), ViewImageVideoActivity.class);
        intent.putExtra("attachmentFile", file);
        intent.putExtra("attachmentType", type);
        intent.putExtra("attachmentName", name);
        intent.putExtra("formatType", format);

        getActivity().startActivity(intent);
    }

    public void bindViews(View view) {
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        moreButton = (ImageButton) view.findViewById(R.id.img_more);

        subjectView = (TextView) view.findViewById(R.id.tv_subject);
        messageView = (TextView) view.findViewById(R.id.tv_message);

        statusView = (TextView) view.findViewById(R.id.tv_status);
        recipientView = (TextView) view.findViewById(R.id.tv_recipient);
        residentView = (TextView) view.findViewById(R.id.tv_resident);

        lastUpdateLabel = (TextView) view.findViewById(R.id.txt_last_update);
        lastUpdateView = (TextView) view.findViewById(R.id.tv_last_update);

        attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);
        attachmentLabel = (TextView) view.findViewById(R.id.txt_attachment);

        // The attachment strip scrolls horizontally; fixed size is declared because adapter
        // changes do not resize the list.
        attachmentList.setHasFixedSize(true);
        attachmentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(attachmentLayoutManager);

        // Only the header title is set here; all announcement content is filled in after the fetch
        // completes.
        hostNameView.setText(getResources().getString(R.string.txt_announcement));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so the token, user ids and announcementId are ready when
        // setupListeners starts the fetch.
        super.onCreate(savedInstanceState);

        // The dialog is built against the activity here but only shown by
        // GetAnnouncement3Task.onPreExecute.
        progressDialog = new ProgressDialog(getActivity());

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        // setup session
        session = new SessionManager(getActivity().getApplicationContext());
        // The login redirect runs before the user details are read, which supplies the token and
        // ids for requests.
        session.redirectToLogin();
        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Owner and Staff users get the ADMIN access level; every other type leaves it empty.
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            accessLevel = "ADMIN";
        }

        Bundle bundle = getArguments();
        // getArguments() is used without a null check, so the fragment must be created with a
        // bundle that holds announcementId.
        announcementId = bundle.getString("announcementId");
        fragmentFrom = bundle.getString("FRAGMENT_FROM");

        Log.d("ViewAnnouncementFragment", "bundle: " + bundle);
    }

    /**
     * Filled by the fetch task in the background and read on the main thread in onPostExecute and
     * when building the edit arguments.
     */
    private String announcementId;
    private String senderId;
    private String senderName;
    private String senderGender;
    private String senderPhoto;
    private String title;
    private String content;
    private String read;
    private String postNow;
    private String postTime;
    private String shareRent;
    private String status;
    private String shareManagement;
    private String shareResidentOwner;
    private String shareResident;
    private String shareCommittee;
    private String shareSecurity;
    private String createdTime;
    /**
     * Cleared and rebuilt on each successful fetch, so repeated fetches do not add duplicate
     * groups.
     */
    private ArrayList<String> recipientGroups = new ArrayList<>();

    /**
     * The task starts only when a network is available and the host answers. Otherwise the shared
     * progress dialog is dismissed and the matching message is shown. The request reuses the
     * status-update action with status type DELETE.
     */
    public void deleteAnnouncement() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new DeleteAnnouncementTask(updateStatusAction, token, announcementId, "DELETE").execute();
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
     * Shows the CommonUtilities progress dialog, sends the delete request in the background, then
     * leaves for the announcement list when the server reports success.
     */
    private class DeleteAnnouncementTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String announcementId;
        private final String statusType;

        DeleteAnnouncementTask(String action, String token, String announcementId, String statusType) {
            this.action = action;
            this.token = token;
            this.announcementId = announcementId;
            this.statusType = statusType;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Values go into the fragment-wide requestParams, where put replaces any earlier value
            // stored under the same key.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iAnnouncementId", announcementId);
            requestParams.put("sStatusType", statusType);
            requestParams.put("sRequestType", "GET");
            response = webService.sendRequest(requestParams);
            // The string form of the reply's success value is parsed, so only "true" in any letter
            // case counts as success; every other value, including a missing word, is false.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("ViewAnnouncementFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The progress dialog is dismissed whether or not the fragment is still attached.
            CommonUtilities.dismissProgressDialog();

            // The views and fragment transactions are touched only when isAdded() holds at the time the
            // task finishes.
            if (isAdded()) {

                // On success the container is replaced by the announcement list with no back-stack
                // entry, so back does not return to the deleted announcement. On failure the user
                // stays here and only the log records it.
                if (success) {
                    Fragment fragment = new AnnouncementNewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "ViewAnnouncementFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * The lists are cleared before the task starts because the parser only appends; for example, a
     * recreated view fetches again without doubling the block rows or attachments.
     */
    public void fetchAnnouncement() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                levelsByBlockStreet.clear();
                blockStreets.clear();
                attachments.clear();
                new GetAnnouncement3Task(getAnnouncementAction, token, announcementId).execute();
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

    public void setupListeners() {
        // The fetch starts before the listeners are attached, but its results arrive in
        // onPostExecute on the main thread, after this method has returned.
        fetchAnnouncement();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened from the edit screen: the container is replaced by the announcement list
                // instead of popping back to the edit form.
                if (fragmentFrom.equalsIgnoreCase("EditAnnouncementFragment")) {

                    Fragment fragment = new AnnouncementNewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "ViewAnnouncementFragment");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();

                } else if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {

                    // Opened from the notification activity: the activity's own back handling is
                    // used.
                    getActivity().onBackPressed();

                } else {

                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                    // Every other origin pops the back stack after showing the action bar that
                    // onCreateView hid.
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreOptionsDialog();
            }
        });

        residentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResidentsDialog();
            }
        });
    }

    /**
     * Loads one announcement: the background step sends the request and parses the reply into the
     * fragment's fields and lists, and onPostExecute turns them into view state.
     */
    private class GetAnnouncement3Task extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String announcementId;

        GetAnnouncement3Task(String action, String token, String announcementId) {
            this.action = action;
            this.token = token;
            this.announcementId = announcementId;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iAnnouncementId", announcementId);
            requestParams.put("sRequestType", "GET");
            response = webService.sendRequest(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // Every element of data is read in turn: the scalar fields are overwritten each time,
            // so the last element's values remain, while block streets and attachments from all
            // elements are appended.
            if (success) {
                try {
                    if (action == getAnnouncementAction) {
                        announcementList = new JSONArray(response.get("data").toString());
                        for (int i = 0; i < announcementList.length(); i++) {
                            JSONObject jsonobject = announcementList.getJSONObject(i);
                            senderId = jsonobject.getString("senderId");
                            senderName = jsonobject.getString("senderName");
                            senderGender = jsonobject.getString("senderGender");
                            senderPhoto = jsonobject.getString("senderPhoto");
                            title = jsonobject.getString("title");
                            content = jsonobject.getString("content");
                            read = jsonobject.getString("read");
                            postNow = jsonobject.getString("postNow");
                            postTime = jsonobject.getString("postTime");
                            shareRent = jsonobject.getString("shareRent");
                            status = jsonobject.getString("status");
                            shareManagement = jsonobject.getString("shareManagement");
                            shareResidentOwner = jsonobject.getString("shareResidentOwner");
                            shareResident = jsonobject.getString("shareResident");
                            shareCommittee = jsonobject.getString("shareCommittee");
                            shareSecurity = jsonobject.getString("shareSecurity");
                            createdTime = jsonobject.getString("createdTime");
                            modifiedTime = jsonobject.getString("modifiedTime");

                            // add to array
                            if (!jsonobject.getString("RESIDENT").equalsIgnoreCase("null")) {
                                // The literal string "null" marks an absent resident list; any
                                // other value is kept raw for the edit screen and parsed as an
                                // array of block or street objects.
                                residentJson = jsonobject.getString("RESIDENT"); // json
                                JSONArray list = new JSONArray(residentJson);

                                for (int j = 0; j < list.length(); j++) {
                                    JSONObject blockStreetObject = list.getJSONObject(j);
                                    String blockStreetId = blockStreetObject.getString("id");
                                    String blockStreetType = blockStreetObject.getString("type");
                                    String blockStreetName = blockStreetObject.getString("name");
                                    ArrayList<HashMap<String, Object>> levels = new ArrayList<>();

                                    // Levels are parsed only when LEVEL is not the string "null";
                                    // an empty array still creates an entry whose list has no
                                    // items.
                                    if (!blockStreetObject.getString("LEVEL").equalsIgnoreCase("null")) {
                                        String levelsJson = blockStreetObject.getString("LEVEL");
                                        JSONArray levelList = new JSONArray(levelsJson);

                                        for (int k = 0; k < levelList.length(); k++) {
                                            JSONObject levelObject = levelList.getJSONObject(k);
                                            String id = levelObject.getString("levelId");
                                            String level = levelObject.getString("level");

                                            HashMap<String, Object> map = new HashMap<>();
                                            map.put("levelId", id);
                                            map.put("level", level);
                                            levels.add(map);
                                        }
                                        // Keyed by block or street id, so a repeated id replaces
                                        // the earlier level list.
                                        levelsByBlockStreet.put(blockStreetId, levels);
                                    }

                                    HashMap<String, String> blockStreet = new HashMap<>();
                                    blockStreet.put("blockStreetId", blockStreetId);
                                    blockStreet.put("blockStreetType", blockStreetType);
                                    blockStreet.put("blockStreetName", blockStreetName);
                                    blockStreets.add(blockStreet);
                                }
                            }

                            if (!jsonobject.getString("ATTACHMENT").equalsIgnoreCase("null")) {
                                attachmentJson = jsonobject.getString("ATTACHMENT"); // json
                                JSONArray list = new JSONArray(attachmentJson);

                                for (int j = 0; j < list.length(); j++) {
                                    JSONObject attachmentObject = list.getJSONObject(j);
                                    String attachmentId = attachmentObject.getString("attachmentId");
                                    String attachmentType = attachmentObject.getString("attachmentType");
                                    String attachmentName = attachmentObject.getString("attachmentName");
                                    String attachmentFile = attachmentObject.getString("attachmentFile");

                                    // The local map shadows the attachments field, which is why
                                    // the list is reached through ViewAnnouncementFragment.this.
                                    HashMap<String, String> attachments = new HashMap<>();
                                    attachments.put("attachmentId", attachmentId);
                                    attachments.put("attachmentType", attachmentType);
                                    attachments.put("attachmentName", attachmentName);
                                    attachments.put("attachmentFile", attachmentFile);
                                    ViewAnnouncementFragment.this.attachments.add(attachments);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error leaves success true, so onPostExecute still fills the views
                    // from whatever fields were set before the error.
                    e.printStackTrace();
                    Log.d("ViewAnnouncementFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ViewAnnouncementFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is dismissed before the isAdded() check, so it closes even when the views are
            // not updated.
            progressDialog.dismiss();

            // View updates run only while the fragment is attached and the reply reported success;
            // otherwise the layout keeps its initial state.
            if (isAdded()) {
                if (success) {

                    // set button for admin or staff
                    if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                        // RESIDENT and RESIDENTOWNER users never get the button. Other users get
                        // it only when they sent the announcement; in any other case its
                        // visibility is left as the layout set it.
                        moreButton.setVisibility(View.GONE);
                    } else {
                        if (userId.equals(senderId)) {
                            moreButton.setVisibility(View.VISIBLE);
                        }
                    }

                    subjectView.setText(CommonUtilities.decodeText(title));
                    messageView.setText(CommonUtilities.decodeText(content));

                    int color;
                    String accomplishedMassage;
                    // Status "A" means posted, showing createdTime when postNow is "Y" and
                    // postTime otherwise. Any other status shows the scheduled message with
                    // postTime in the color parsed from the literal. In both cases the "[date,
                    // time]" placeholder in the string resource is replaced.
                    if (status.equalsIgnoreCase("A")) {
                        if (postNow.equalsIgnoreCase("Y")) {
                            color = getResources().getColor(R.color.common_text_color_new);

                            accomplishedMassage = getResources().getString(R.string.txt_posted_on_msg);
                            accomplishedMassage = accomplishedMassage.replace("[date, time]", createdTime);
                        } else {
                            color = getResources().getColor(R.color.common_text_color_new);

                            accomplishedMassage = getResources().getString(R.string.txt_posted_on_msg);
                            accomplishedMassage = accomplishedMassage.replace("[date, time]", postTime);
                        }
                    } else {
                        color = Color.parseColor("#FF9900");
                        accomplishedMassage = getResources().getString(R.string.txt_scheduled_to_post_on_msg);
                        accomplishedMassage = accomplishedMassage.replace("[date, time]", postTime);
                    }
                    statusView.setTextColor(color);
                    statusView.setText(accomplishedMassage);

                    // The admins group is always first, then committee and guards when their share
                    // flags are "Y". The list is never empty, so the size check always passes.
                    recipientGroups.clear();
                    recipientGroups.add(getResources().getString(R.string.txt_admins));

                    if (shareCommittee.equalsIgnoreCase("Y")) {
                        recipientGroups.add(getResources().getString(R.string.txt_committee));
                    }

                    if (shareSecurity.equalsIgnoreCase("Y")) {
                        recipientGroups.add(getResources().getString(R.string.txt_guards));
                    }

                    String recipient = "";
                    if (recipientGroups.size() > 0) {
                        for (int i = 0; i < recipientGroups.size(); i++) {
                            recipient += recipientGroups.get(i);

                            // The last group gets " & " when only unit owners are included, ", "
                            // when owners and residents both are, and nothing when owners are not
                            // shared. For example, committee Y, security N, owner Y and resident N
                            // give "Admins, Committee & ", and residentView then supplies the
                            // owners-only text.
                            if ((i == recipientGroups.size() - 1)) {
                                if (shareResidentOwner.equalsIgnoreCase("Y")) {
                                    if (!shareResident.equalsIgnoreCase("Y")) {
                                        recipient += " & ";
                                    } else {
                                        recipient += ", ";
                                    }
                                }
                            } else {
                                recipient += ", ";
                            }
                        }
                    }

                    recipientView.setText(recipient);

                    // The resident row appears only when unit owners are shared; its text shows
                    // owners alone or owners with residents, and tapping it opens the residents
                    // dialog.
                    if (shareResidentOwner.equalsIgnoreCase("Y")) {
                        if (shareResident.equalsIgnoreCase("Y")) {
                            residentView.setText(getResources().getString(R.string.txt_unit_owner_residents));
                        } else {
                            residentView.setText(getResources().getString(R.string.txt_only_unit_owners));
                        }
                        residentView.setVisibility(View.VISIBLE);
                    }

                    // The last-update row appears only when modifiedTime differs from createdTime;
                    // STAFF and ADMIN users see the sender's name before the relative time.
                    if (!createdTime.equalsIgnoreCase(modifiedTime)) {
                        lastUpdateLabel.setVisibility(View.VISIBLE);
                        lastUpdateView.setVisibility(View.VISIBLE);

                        String timeString = "";
                        String fullName = "";
                        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("ADMIN")) {
                            fullName = senderName + ", ";
                        }
                        timeString += fullName + CommonUtilities.formatRelativeDateTime(getContext(), modifiedTime);
                        lastUpdateView.setText(timeString);
                    }

                    // The adapter wraps the fragment's own attachments list and is shown only when
                    // the reply carried an ATTACHMENT value.
                    if (!attachmentJson.equals("")) {
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);

                        attachmentLabel.setVisibility(View.VISIBLE);
                    } else {
                        attachmentLabel.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading dialog cannot be cancelled by the user; its custom layout is set after
            // show() and replaces the default progress content.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Read-only list of the announcement's attachments: each cell shows a type icon and the name,
     * and a tap opens the file by type.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
        private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;
            public ImageView removeView;
            public TextView nameView;
            public RelativeLayout container;

            public ViewHolder(View view) {
                super(view);
                iconView = (ImageView) view.findViewById(R.id.img_photo);
                removeView = (ImageView) view.findViewById(R.id.img_remove);
                nameView = (TextView) view.findViewById(R.id.tv_attach_name);
                container = (RelativeLayout) view.findViewById(R.id.innerContainer);
            }
        }

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            // Keeps the list reference passed in, which is the fragment's attachments list, so
            // both share the same data.
            this.attachments = attachments;
        }

        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment, parent, false);
            return new AttachmentAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final AttachmentAdapter.ViewHolder holder, int position) {

            // Icons are chosen by case-insensitive type, and unknown types get the generic icon.
            final String attachmentType = attachments.get(position).get("attachmentType");
            String attachmentFile = "";
            final String attachmentName = attachments.get(position).get("attachmentName");

            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
                holder.iconView.setImageResource(R.drawable.resources_doc);
            } else if(attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")) {
                holder.iconView.setImageResource(R.drawable.resources_excel);
            } else if(attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")) {
                holder.iconView.setImageResource(R.drawable.resources_ppt);
            } else if(attachmentType.equalsIgnoreCase("pdf")) {
                holder.iconView.setImageResource(R.drawable.resources_pdf);
            } else if(attachmentType.equalsIgnoreCase("txt")) {
                holder.iconView.setImageResource(R.drawable.resources_txt);
            } else if(attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("pneg") ||
                    attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")) {
                holder.iconView.setImageResource(R.drawable.resources_image);
            } else if(attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") ||
                    attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") ||
                    attachmentType.equalsIgnoreCase("mp4")) {
                holder.iconView.setImageResource(R.drawable.resources_video);
            } else {
                holder.iconView.setImageResource(R.drawable.resources_other);
            }
            // The remove icon is hidden because this view cannot change attachments.
            holder.removeView.setVisibility(View.GONE);
            holder.nameView.setText(attachmentName);

            // Copied into a final local so the click listener below can capture it.
            attachmentFile = attachments.get(position).get("attachmentFile");

            final String finalAttachmentFile = attachmentFile;
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx") ||
                            attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx") ||
                            attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx") ||
                            attachmentType.equalsIgnoreCase("pdf") || attachmentType.equalsIgnoreCase("txt")) {

                        // Documents go through the permission check and a download. The pending
                        // fields are set after the call, which still happens before any permission
                        // or settings result arrives; when storage is already granted, the
                        // download has already started with the arguments.
                        checkStoragePermission(finalAttachmentFile, attachmentType);
                        pendingFile = finalAttachmentFile;
                        pendingFileType = attachmentType;
                    } else if(attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg")) {
                        openAttachmentViewer(finalAttachmentFile, attachmentType, attachmentName, "image");
                    } else if(attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") ||
                            attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") ||
                            attachmentType.equalsIgnoreCase("mp4")) {
                        openAttachmentViewer(finalAttachmentFile, attachmentType, attachmentName, "video");
                    } else if (attachmentType.equals("LINK")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(finalAttachmentFile));
                        try {
                            ViewAnnouncementFragment.this.startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            showOpenErrorDialog();
                            Log.e("ERROR", "Error -> " + e.getMessage());
                        }
                    } else {
                        // any other type is downloaded and opened as a file
                        checkStoragePermission(finalAttachmentFile, attachmentType);
                        // Any remaining type, including avi-like formats not listed above and
                        // mixed-case "Link", is downloaded and handed to openFile, which picks its
                        // MIME type.
                        pendingFile = finalAttachmentFile;
                        pendingFileType = attachmentType;
                    }
                }
            });

        }
        @Override
        public int getItemCount() {
            // The count follows the shared list, which fetchAnnouncement clears before each new
            // request.
            return attachments.size();
        }
    }
}
