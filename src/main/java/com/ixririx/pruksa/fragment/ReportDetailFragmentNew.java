/*
 * Shows a single incident report and lets the user act on it. onCreate reads the session user and
 * the fragment arguments and works out edit rights. onCreateView binds the views and listeners,
 * then calls loadReportDetail, which runs GetReportDetailTask to fetch the report, parse its JSON
 * into fields and lists of media, admin remark and progress maps, and fill the screen in
 * onPostExecute. Remarks and progress updates are inflated as child rows, each with its own
 * horizontal AttachmentAdapter, while report media go into a ViewPager. Publishing and status
 * changes are confirmed in dialogs, run PublishReportTask or UpdateReportStatusTask, and reload
 * the details on success; documents open through a storage permission check, a download into the
 * Download directory, and a FileProvider view intent.
 */
package com.ixririx.pruksa.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.pruksa.fragment.Admin.ReportAdminRemarkFragment;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects arguments report_id, incident_type_id, is_my_report, FRAGMENT_FROM, FRAGMENT_FROM_ROOT,
 * type and typeName, and passes the same keys on to the screens it opens, so back navigation keeps
 * its context. Every network task writes into shared fields that the main thread then reads, so
 * only one task's result should be handled at a time.
 */
public class ReportDetailFragmentNew extends Fragment {

    /**
     * One progress dialog is created in onCreate and reused by all three AsyncTasks; each task
     * shows it in onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Written by whichever task's doInBackground ran last, on the worker thread; its "success"
     * entry is read by every task and its "data" entry only by the detail load.
     */
    HashMap<String, Object> responseMap;
    SessionManager session;
    /**
     * Set in doInBackground from the response and read in onPostExecute on the main thread; the
     * boxed Boolean stays null until the first task has run.
     */
    Boolean success;

    /**
     * Session values copied in onCreate. token is sent with every request, userId is compared with
     * the report's reporterId, and userType decides which controls and menu entries appear.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String role = "";

    private AlertDialog dialog;

    /**
     * A single parameter set shared by all three tasks. Each doInBackground puts its keys into it
     * before sending, and a put replaces any earlier value stored under the same key.
     */
    RequestParams requestParams = new RequestParams();

    JSONArray reportDataArray;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions displayOptions;
    /**
     * Id of the report shown, read from the report_id argument and sent as iReportId by every
     * task.
     */
    private int reportId;
    /**
     * Action names sent as sAction. GetReportDetailTask compares its action with getReportAction
     * by reference, so loadReportDetail must pass this exact field for the data to be parsed.
     */
    private String getReportAction = "getReport";
    private String publishReportAction = "publishReport";
    private String updateStatusAction = "updtReportStatus2";
    private String reportType, reportTypeName;
    /**
     * Navigation context from the arguments. fragmentFrom picks the back behaviour and whether
     * type and ownership are worked out again after loading; fragmentFromRoot is only passed on
     * unchanged to child screens.
     */
    private String incidentTypeId = "", fragmentFrom = "", fragmentFromRoot = "";
    /**
     * True when the logged-in user created the report. It comes from the arguments, or is
     * recomputed from reporterId when the screen is opened from a notification.
     */
    private boolean isMyReport;

    /**
     * Share value picked in the publish dialog, "Y" or "N". publishReport sends it, and it is
     * copied into sharePublic only after the server confirms.
     */
    private String pendingShareValue;

    private ViewPager viewPager;
    private RecyclerView attachmentRecycler;
    private ScrollView detailScroll;
    private MyViewPagerAdapter myViewPagerAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    private AccountSettingManager accountSettings;
    /**
     * Private preferences file named "permissionStatus". Its WRITE_EXTERNAL_STORAGE flag records
     * that storage access has already been asked for once, which decides between asking again and
     * sending the user to the app settings.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Views filled by bindViews. They must be bound before setClickListeners runs and before any
     * task's onPostExecute writes to them.
     */
    private TextView pageCountView, statusView, reportTitleView, priorityView, allowShareView, caseIdView, locationView,
            reportedByView, reportedDateView, remarkView, remarkLabelView, viewAllRemarksButton, noAdminRemarkView, noProgressUpdateView;
    private ImageButton backButton, moreButton, addRemarkButton, addUpdateButton, nextButton;
    private ImageView shareIcon;
    private LinearLayout adminRemarkLayout, adminRemarkContainer, progressContainer, statusLayout, viewAllRemarksLayout,
            noAttachmentLayout, noAdminRemarkLayout, noProgressLayout;

    /**
     * These and the next groups are reassigned for every remark or progress row that is inflated,
     * so after the loops they point at the last row built.
     */
    private TextView remarkDateView, remarkDescView, remarkByView;
    private ImageView adminPhotoView;
    private View remarkDivider;

    private LinearLayout progressLayout1, progressLayout2, updateTopLayout;
    private ImageView updaterPhotoView;
    private TextView updaterView, updatedDateView, updateDescView, commentsCountView, updateMarkedAsView;

    /**
     * Report fields from the parsed data array. The array is looped, so if it held more than one
     * object the values of the last object would remain.
     */
    private String caseId;
    private String incidentName, remark, location, status, createdTime, reportedBy, priority, allowShare, sharePublic, reportAttachment, adminRemark, progress;
    private String incidentId, reporterId;
    /**
     * Scratch values for the attachment, remark or progress entry being parsed; each loop
     * iteration overwrites them.
     */
    private String attachmentId, attachmentType, attachmentName, attachmentData;
    private String remarkId, adminName, adminGender, adminPhoto, remarkText, remarkCreatedTime, remarkAttachments;
    private String progressId, progressAdminName, progressAdminPhoto, progressAdminGender, progressType, progressRemark, progressCreatedTime, progressAttachments, progressComments;
    private String remarkAttachmentId, remarkAttachmentName, remarkAttachmentType, remarkAttachmentFile; //inside admin remark json
    private String progressAttachmentId, progressAttachmentName, progressAttachmentType, progressAttachmentData; //inside progress json

    /**
     * Scratch bitmap reset to null before every load; null after a load means that entry gets no
     * picture.
     */
    Bitmap attachmentBitmap;
    boolean attachmentsLoaded = false;

    /**
     * Report media that produced a bitmap. Each map holds attachmentid, attachmenttype,
     * attachmentname, attachmentfile, a filetype of "image" or "video" and the bitmap under
     * "attachment". loadReportDetail clears it before each fetch.
     */
    ArrayList<HashMap<String, Object>> mediaItems = new ArrayList<HashMap<String, Object>>();
    /**
     * One map per admin remark, with its text fields, the loaded admin photo bitmap or null, the
     * raw attachment JSON and an Integer attachcount. addAdminRemarkView reads it by index.
     */
    ArrayList<HashMap<String, Object>> adminRemarkItems = new ArrayList<HashMap<String, Object>>();
    /**
     * One map per progress entry. "adminphoto" holds the loaded bitmap and "adminphoto2" the raw
     * photo value, next to the raw attachment and comments JSON and the Integer counts attachcount
     * and commentscount.
     */
    ArrayList<HashMap<String, Object>> progressItems = new ArrayList<HashMap<String, Object>>();

    /**
     * Parsed attachment lists keyed by progress id and by remark id. They are filled while rows
     * are built and read by each row's AttachmentAdapter through that row's id.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> progressAttachmentsByKey = new HashMap<>();
    HashMap<String, ArrayList<HashMap<String, Object>>> remarkAttachmentsByKey = new HashMap<>();

    /**
     * Raw attachment JSON text keyed by remark id and by progress id, or the text "null" when an
     * entry has none. The "remark" and "progress" entries of attachmentSourceMap both hold this
     * same map, so either category finds every stored id.
     */
    HashMap<String, String> attachmentJsonByKey = new HashMap<>();
    HashMap<String, HashMap<String, String>> attachmentSourceMap = new HashMap<>();

    /**
     * Holds the adapter most recently built; each row creates its own adapter and sets it on that
     * row's RecyclerView.
     */
    private RecyclerView.Adapter attachmentAdapter;

    final int PAGE_SIZE = 20;
    int loadedCount = 0;
    Boolean isLoading = false;

    /**
     * Handler on the main thread; onDestroy removes pendingRunnable from it.
     */
    Handler handler = new Handler();
    Runnable pendingRunnable = null;

    /**
     * Path and type of the last document tapped, kept so that the permission result and the return
     * from app settings can retry the same file.
     */
    private String downloadName = "", downloadType = "";

    /**
     * Stays true unless the role permission for REPORT_INCIDENT_REPORT denies editing. When false,
     * the share icon is greyed and disabled and the add update, add remark, more menu and status
     * entries are hidden.
     */
    private boolean canEdit = true;

    /**
     * Image options apply to every synchronous image load in this fragment: EXIF orientation is
     * respected and results are cached both on disk and in memory.
     */
    public ReportDetailFragmentNew() {
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.considerExifParams(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.cacheInMemory(true);
        displayOptions = optionsBuilder.build();
    }

    /**
     * Runs after onCreate, so userType and canEdit are already set when bindViews picks which
     * controls to show. Views must be bound before listeners are attached, and both before
     * loadReportDetail, whose onPostExecute writes to those views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_report_detail_new, container, false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        //initialize elements layout
        bindViews(rootView);

        setClickListeners();

        loadReportDetail();

        return rootView;
    }


    /**
     * Removes pendingRunnable from the handler so that it cannot run once the fragment is gone.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        handler.removeCallbacks(pendingRunnable);
    }

    /**
     * Reads the session and arguments and works out canEdit before any view exists. Preconditions:
     * arguments are set, and the session returns a usertype, since both are dereferenced directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());


        //shared preference for permission
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        //create an instance of session manager
        session = new SessionManager(getActivity().getApplicationContext());
        session.redirectToLogin();

        //get user data from session
        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // Owner and Staff users get role ADMIN; every other user type leaves role empty.
        boolean isOwner = userType.equalsIgnoreCase("Owner");
        boolean isStaff = userType.equalsIgnoreCase("Staff");
        if (isOwner || isStaff){
            role = "ADMIN";
        }

        //get report id from arguments
        Bundle receiveBundle = this.getArguments();
        // Arguments written by the calling screen. The same keys are written back into the extras
        // when this fragment opens a child screen, so that screen can return with the same
        // context.
        reportId = receiveBundle.getInt("report_id");
        incidentTypeId = receiveBundle.getString("incident_type_id");
        isMyReport = receiveBundle.getBoolean("is_my_report");
        fragmentFrom = receiveBundle.getString("FRAGMENT_FROM");
        fragmentFromRoot = receiveBundle.getString("FRAGMENT_FROM_ROOT");
        reportType = receiveBundle.getString("type");
        reportTypeName = receiveBundle.getString("typeName");

        Log.d("ReportDetailFragmentNew", "bundle: "+receiveBundle);
        Log.d("ReportDetailFragmentNew", "backstack entry count: "+getActivity().getSupportFragmentManager().getBackStackEntryCount());

        //initialize account settings manager to bind permission settings
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // The checks below read CommonUtilities.hasSystemRole and CommonUtilities.rolePermissions
        // after this call.
        accountSettings.loadSystemRoles(getActivity().getApplicationContext());

        // Editing stays allowed unless a system role exists, the permission map is non-empty and
        // its REPORT_INCIDENT_REPORT entry reports that editing is not allowed.
        if(CommonUtilities.hasSystemRole){

            if(!CommonUtilities.rolePermissions.isEmpty()){

                // Looked up with no null check, so a non-empty permission map must contain this
                // key.
                if(!CommonUtilities.rolePermissions.get("REPORT_INCIDENT_REPORT").canEdit()){
                    canEdit = false;
                }

            }

        }

    }


    /**
     * Request code 103 is the app settings screen opened from checkStoragePermissionAndOpen. On
     * return the permission is checked again, and if it is now granted the remembered downloadName
     * and downloadType are opened; a denial there does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                //open file after permission granted in settings
                downloadOrOpen(downloadName, downloadType);

            }
        }
    }

    /**
     * Handles request code 102, used by every storage permission request in this class. If access
     * is granted, the remembered file is retried. If it is refused and the ActivityCompat.shouldShowRequestPermissionRationale check is true, the
     * user is asked again. In any other case, only a toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            // grantResults can be empty when the request is interrupted, which is why the length
            // is checked before index 0 is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                //open file after permission granted in dialog
                downloadOrOpen(downloadName, downloadType);

            } else if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // A custom title view is used instead of setTitle so that the text can be bold,
                // sized and padded.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // Title Properties
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60,50, 0, 0);

                builder.setCustomTitle(title);
                builder.setMessage("This lets Nestwell store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        // Asks again with the same code 102, so the answer comes back to this same
                        // method.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                102);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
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

    }

    /**
     * Checks the network and then the host before starting GetReportDetailTask. The lists and
     * per-id attachment maps are cleared first because the task and row builders append to them,
     * and this method runs again after a successful publish or status change. Either failed check
     * shows a message dialog and sends no request.
     */
    public void loadReportDetail(){

        if(CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                mediaItems.clear();
                adminRemarkItems.clear();
                progressItems.clear();
                progressAttachmentsByKey.clear();
                remarkAttachmentsByKey.clear();
                new GetReportDetailTask(getReportAction, token, reportId).execute();
                // Cleared only once a request has actually been started.
                CommonUtilities.connectionErrorShown = false;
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
     * status is the code chosen in showStatusChangeDialog: IP, RS or RO. The two connection checks
     * work as in loadReportDetail.
     */
    public void updateReportStatus(String status){

        if(CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new UpdateReportStatusTask(updateStatusAction, token, reportId, status).execute();
                CommonUtilities.connectionErrorShown = false;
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
     * Sends pendingShareValue, which the publish dialog sets just before calling this method.
     */
    public void publishReport(){

        if(CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new PublishReportTask(publishReportAction, token, reportId, pendingShareValue).execute();
                CommonUtilities.connectionErrorShown = false;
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



    //get report details in background thread
    private class GetReportDetailTask extends AsyncTask<Void, Void, Void>{

        /**
         * Each task makes its own WebService instance. Action, token and report id are captured
         * when the task is built, so the worker thread uses exactly what the caller passed.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int reportId;

        GetReportDetailTask(String action, String token, int reportId){

            this.action = action;
            this.token = token;
            this.reportId = reportId;

        }

        /**
         * Runs on the main thread before the request. The dialog cannot be cancelled, so the
         * screen is blocked until onPostExecute dismisses it. setContentView is called after show
         * so that the dialog's own setup on first show does not replace loading_indicator_view.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        /**
         * Runs on a worker thread. It fills requestParams, sends the request and, when success is
         * true, parses "data" into the fields and lists that onPostExecute reads. Image and video
         * previews are fetched here synchronously, so the result waits until every attachment has
         * been tried.
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            //add parameters
            requestParams.put("sAction", action);
            // Parameters for the detail request: action, token, report id and sRequestType GET.
            requestParams.put("sToken", token);
            requestParams.put("iReportId", reportId);
            requestParams.put("sRequestType", "GET");

            // making a request to url and getting response
            responseMap = webService.sendRequest(requestParams);

            //success json tag
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));


            // responseMap must contain a "success" entry. Boolean.parseBoolean treats only the
            // text "true", in any case, as true, so any other value counts as failure and skips
            // parsing.
            if (success) {

                try {

                    // The identity comparison holds because loadReportDetail passes this same
                    // getReportAction field into the task. "data" is parsed as a JSON array of
                    // report objects.
                    if (action == getReportAction) {

                        // get data json array
                        reportDataArray = new JSONArray(responseMap.get("data").toString());

                        // looping through All Data
                        for (int i = 0; i < reportDataArray.length(); i++) {
                            JSONObject c = reportDataArray.getJSONObject(i);

                            //store json items in variable
                            caseId = c.getString("caseid");
                            // getString throws JSONException when a key is missing, which ends all
                            // parsing in the catch below.
                            incidentName = c.getString("incidentname");
                            priority = c.getString("priority");
                            location = c.getString("location");
                            remark = c.getString("remark");
                            allowShare = c.getString("allowshare");
                            sharePublic = c.getString("sharepublic");
                            status = c.getString("status");
                            createdTime = c.getString("createdtime");
                            reportedBy = c.getString("reportedby");
                            incidentId = c.getString("incidentid");
                            reporterId = c.getString("reporterid");

                            // org.json returns the text "null" for a JSON null, so that value is
                            // checked as a string. When the check fails, the field is set to the
                            // empty string.
                            if(!c.getString("reportattachment").equals("null")){

                                // reportattachment, adminremark and progress each hold a JSON
                                // array as text when present.
                                reportAttachment = c.getString("reportattachment");

                            } else {

                                reportAttachment = "";

                            }

                            if(!c.getString("adminremark").equals("null")){

                                adminRemark = c.getString("adminremark");

                            } else {

                                adminRemark = "";

                            }

                            if(!c.getString("progress").equals("null")) {

                                progress = c.getString("progress");

                            } else {

                                progress = "";

                            }

                            Log.d("ReportDetailFragmentNew", "incident att: "+reportAttachment);

                            // collect report attachments
                            if(!reportAttachment.equals("")){

                               // Each report attachment becomes a mediaItem carrying its id, type,
                               // name and file value, and possibly a bitmap.
                               JSONArray attachmentArray = new JSONArray(reportAttachment);

                               //get all attachment from report
                               for (int k = 0; k < attachmentArray.length(); k++) {

                                JSONObject c3 = attachmentArray.getJSONObject(k);

                                attachmentId = c3.getString("attachmentid");
                                attachmentType = c3.getString("attachmenttype");
                                attachmentName = c3.getString("attachmentname");
                                attachmentData = c3.getString("attachment");

                                HashMap<String, Object> mediaItem = new HashMap<>();

                                mediaItem.put("attachmentid", attachmentId);
                                mediaItem.put("attachmenttype", attachmentType);
                                mediaItem.put("attachmentname", attachmentName);
                                mediaItem.put("attachmentfile", attachmentData);

                                //if attachment data exist then load to bitmap
                                attachmentBitmap = null;
                                // A file value that is the text "null" or empty skips loading and
                                // leaves the bitmap null.
                                if(!attachmentData.equals("null") && !attachmentData.equals("")){

                                    // Image types are png, pneg, jpg and jpeg, compared without
                                    // case. For these the file value is passed to ImageLoader as
                                    // the image URI; a failed load returns null.
                                    if(attachmentType.equalsIgnoreCase("png")|| attachmentType.equalsIgnoreCase("pneg") ||
                                        attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")){


                                        attachmentBitmap = imageLoader.loadImageSync(attachmentData, displayOptions);

                                    } else if(attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")){

                                        // Video types avi, flv, wmv, mov and mp4 get a frame from
                                        // extractVideoFrame instead, which returns null on any
                                        // failure.
                                        attachmentBitmap = extractVideoFrame(attachmentData);

                                    } else {

                                        // Every other type is marked "others" and gets no bitmap.
                                        mediaItem.put("filetype", "others");
                                        mediaItem.put("attachment", null);

                                    }

                                }


                                //add image or video bitmap into media item array
                                if(attachmentBitmap != null){

                                    // Only entries with a bitmap reach mediaItems, so an image
                                    // that failed to load, a video with no frame and every
                                    // "others" file are left out of the pager. Example: png loads,
                                    // mp4 gives no frame, pdf → mediaItems holds only the png and
                                    // the counter reads 1/1.
                                    if(attachmentType.equalsIgnoreCase("png")|| attachmentType.equalsIgnoreCase("pneg") ||
                                        attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")){

                                        mediaItem.put("filetype", "image");

                                        mediaItem.put("attachment", attachmentBitmap);

                                        mediaItems.add(mediaItem);

                                    } else if(attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")){

                                        mediaItem.put("filetype", "video");

                                        mediaItem.put("attachment", attachmentBitmap);

                                        mediaItems.add(mediaItem);

                                    }

                                }

                               }

                           }

                            //check if adminremark exist in the report
                            if (!adminRemark.equals("")) {

                                // Each admin remark becomes a map in adminRemarkItems, in server
                                // order.
                                JSONArray remarkArray = new JSONArray(adminRemark);

                                // looping through all admin remark
                                for (int j = 0; j < remarkArray.length(); j++) {

                                    JSONObject c2 = remarkArray.getJSONObject(j);

                                    remarkId = c2.getString("remarkid");
                                    adminName = c2.getString("adminname");
                                    adminGender = c2.getString("admingender");
                                    adminPhoto = c2.getString("adminphoto");
                                    remarkText = c2.getString("remark");
                                    remarkCreatedTime = c2.getString("createdtime");
                                    remarkAttachments = c2.getString("attachment");

                                    HashMap<String, Object> remarkItem = new HashMap<>();

                                    remarkItem.put("remarkid", remarkId);
                                    remarkItem.put("adminname", adminName);
                                    remarkItem.put("admingender", adminGender);
                                    remarkItem.put("remark", remarkText);
                                    remarkItem.put("createdtime", remarkCreatedTime);
                                    remarkItem.put("attachment", remarkAttachments);

                                    // The admin photo is loaded here so the row can show it at
                                    // once; null makes addAdminRemarkView fall back to a default
                                    // avatar chosen by gender.
                                    attachmentBitmap = null;
                                    if(!adminPhoto.equals("null") && !adminPhoto.equals("")){

                                        attachmentBitmap = imageLoader.loadImageSync(adminPhoto, displayOptions);
                                    }

                                    remarkItem.put("adminphoto", attachmentBitmap);

                                    // Example: an attachment value of two objects gives
                                    // attachcount 2 and stores that text under the remark id;
                                    // "null" or empty gives attachcount 0 and stores the text
                                    // "null".
                                    if (!remarkAttachments.equals("") && !remarkAttachments.equals("null")) {

                                        JSONArray remarkAttachmentsArray = new JSONArray(remarkAttachments);

                                        attachmentJsonByKey.put(remarkId, remarkAttachments);
                                        remarkItem.put("attachcount",remarkAttachmentsArray.length());

                                    } else {
                                        attachmentJsonByKey.put(remarkId, "null");
                                        remarkItem.put("attachcount",0);
                                    }

                                    adminRemarkItems.add(remarkItem);
                                }


                                String remarkAttachmentKey = "remark";

                                // Put after the loop, so the "remark" key holds the shared map
                                // with every remark id in it.
                                attachmentSourceMap.put(remarkAttachmentKey, attachmentJsonByKey);
                            }

                            //check if progress update exist in report
                            if (!progress.equals("")) {
                                // Each progress entry becomes a map in progressItems, in server
                                // order.
                                JSONArray progressArray = new JSONArray(progress);

                                Log.d("ReportDetailFragmentNew", "report progress length: "+progressArray.length());
                                //looping through all progress
                                for (int l = 0; l < progressArray.length(); l++) {

                                    JSONObject c3 = progressArray.getJSONObject(l);

                                    progressId = c3.getString("progressid");
                                    progressAdminName = c3.getString("adminname");
                                    progressAdminGender = c3.getString("admingender");
                                    progressAdminPhoto = c3.getString("adminphoto");
                                    progressType = c3.getString("type");
                                    progressRemark = c3.getString("remark");
                                    progressCreatedTime = c3.getString("createdtime");
                                    progressAttachments = c3.getString("attachment");
                                    // comments is kept as raw text and, below, turned into a count
                                    // for the row's comments link.
                                    progressComments = c3.getString("comments");

                                    HashMap<String, Object> progressItem = new HashMap<>();

                                    progressItem.put("progressid", progressId);
                                    progressItem.put("adminname", progressAdminName);
                                    progressItem.put("admingender", progressAdminGender);
                                    progressItem.put("adminphoto2", progressAdminPhoto);
                                    progressItem.put("type", progressType);
                                    progressItem.put("remark", progressRemark);
                                    progressItem.put("createdtime", progressCreatedTime);
                                    progressItem.put("attachment", progressAttachments);
                                    progressItem.put("comments", progressComments);

                                    // Same photo handling as for remarks; the raw value also stays
                                    // under adminphoto2 so it can be passed to the edit screen.
                                    attachmentBitmap = null;
                                    if(!progressAdminPhoto.equals("null") && !progressAdminPhoto.equals("")){
                                        attachmentBitmap = imageLoader.loadImageSync(progressAdminPhoto, displayOptions);
                                    }

                                    progressItem.put("adminphoto", attachmentBitmap);

                                    // Same counting and storing as for remark attachments, keyed
                                    // by progress id.
                                    if (!progressAttachments.equals("") && !progressAttachments.equals("null")) {
                                        JSONArray progressAttachmentsArray = new JSONArray(progressAttachments);

                                        attachmentJsonByKey.put(progressId, progressAttachments);

                                        progressItem.put("attachcount",progressAttachmentsArray.length());
                                    } else {

                                        attachmentJsonByKey.put(progressId, "null");

                                        progressItem.put("attachcount",0);
                                    }

                                    // The comment count is the array length; an empty comments
                                    // value counts as zero.
                                    if (!progressComments.equals("")) {
                                        JSONArray progressCommentsArray = new JSONArray(progressComments);

                                        progressItem.put("commentscount",progressCommentsArray.length());

                                    } else {
                                        progressItem.put("commentscount",0);

                                    }

                                    progressItems.add(progressItem);

                                }

                                String progressAttachmentKey = "progress";
                                // The "progress" key holds the same shared map as "remark", now
                                // also holding the progress ids.
                                attachmentSourceMap.put(progressAttachmentKey, attachmentJsonByKey);
                            }

                        }

                    }

                } catch (JSONException e) {
                    // A JSON error stops parsing at that point; items added before it stay in the
                    // lists, and since success is still true they are shown.
                    e.printStackTrace();
                    Log.d("ReportDetailFragmentNew", "Fail to catch json data. ");
                }

            } else {
                // A failed request leaves every field and list as it was before.
                Log.e("ReportDetailFragmentNew", "Couldn't get any data from the url");
            }

            return null;
        }


        /**
         * Runs on the main thread. When success is false, only the dialog is dismissed and the
         * screen keeps its earlier content.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            // Dismissed before the isAdded() check, so the dialog closes even when the views are not
            // updated.
            progressDialog.dismiss();
            // The fragment may have been removed while the request ran; without attachment its
            // views and resources must not be touched.
            if (isAdded()) {
                if (success) {

                    // A notification carries no report type or ownership, so both are worked out
                    // from the loaded data. Example: status "RS" gives type RESOLVED; "N", "IP"
                    // and "RO" give IN_PROGRESS.
                    if(fragmentFrom.equalsIgnoreCase("NotificationFragment") || fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")){

                        incidentTypeId = incidentId;
                        if(status.equalsIgnoreCase("RS")){
                            reportType = "RESOLVED";
                        } else {
                            reportType = "IN_PROGRESS";
                        }

                        reportTypeName = incidentName;

                        if(reporterId.equalsIgnoreCase(userId)){
                            isMyReport = true;
                        } else {
                            isMyReport = false;
                        }

                    }


                    // Residents get the more menu only for their own report while it is still new
                    // ("N"); otherwise it is hidden.
                    if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")){

                        //enable extra menu if this new report is created by the resident
                        if(isMyReport && status.equalsIgnoreCase("N")){

                            moreButton.setVisibility(View.VISIBLE);


                        } else {

                            moreButton.setVisibility(View.GONE);
                        }
                    }

                    //if media exist then display it.
                    if (mediaItems.size() > 0) {

                        // The spinner is hidden in both branches once the outcome is known.
                        progressBar.setVisibility(View.GONE);
                        noAttachmentLayout.setVisibility(View.GONE);

                        viewPager.setVisibility(View.VISIBLE);
                        pageCountView.setVisibility(View.VISIBLE);

                        // The counter starts at the first page and pageChangeListener updates it.
                        // Example: with 3 media items it shows 1/3, then 2/3 after one swipe.
                        pageCountView.setText("1/" + mediaItems.size());
                        // The adapter gets its own copy of the list, so clearing mediaItems on a
                        // reload does not empty pages that are already on screen.
                        myViewPagerAdapter = new MyViewPagerAdapter(getActivity(), new ArrayList<HashMap<String, Object>>(mediaItems));
                        viewPager.setAdapter(myViewPagerAdapter);
                        // Each successful load registers the listener again on the same pager.
                        viewPager.addOnPageChangeListener(pageChangeListener);
                        // The limit equals the page count, so every page stays alive while swiping
                        // instead of being rebuilt.
                        viewPager.setOffscreenPageLimit(mediaItems.size());
                        myViewPagerAdapter.notifyDataSetChanged();

                    } else {
                        progressBar.setVisibility(View.GONE);
                        viewPager.setVisibility(View.GONE);

                        noAttachmentLayout.setVisibility(View.VISIBLE);

                    }

                    // Status codes: N is new, IP in progress, RS resolved and RO reopened, each
                    // with its own banner text and colour. Any other code leaves the earlier text
                    // and colour.
                    if(status.equalsIgnoreCase("N")){

                        statusView.setText(getResources().getString(R.string.txt_new));
                        statusLayout.setBackgroundColor(Color.parseColor("#f00000"));

                    } else if(status.equalsIgnoreCase("IP")){

                        statusView.setText(getResources().getString(R.string.txt_in_progress));
                        statusLayout.setBackgroundColor(Color.parseColor("#f8ae0d"));

                    } else if(status.equalsIgnoreCase("RS")){

                        statusView.setText(getResources().getString(R.string.txt_resolved));
                        statusLayout.setBackgroundColor(Color.parseColor("#31d912"));

                    } else if(status.equalsIgnoreCase("RO")){

                        statusView.setText(getResources().getString(R.string.txt_reopen));
                        statusLayout.setBackgroundColor(Color.parseColor("#04b9f2"));

                    }

                    reportTitleView.setText(incidentName);
                    // An unknown priority keeps these defaults: the same colour as LOW and an
                    // empty label.
                    String priorityHexColor = "#31d912";
                    String priorityName = "";
                    if(priority.equalsIgnoreCase("HIGH")){

                        priorityHexColor = "#f00000";
                        priorityName = getResources().getString(R.string.txt_high_priority);

                    } else if(priority.equalsIgnoreCase("MEDIUM")){

                        priorityHexColor = "#f8ae0d";
                        priorityName = getResources().getString(R.string.txt_medium_priority);

                    } else if(priority.equalsIgnoreCase("LOW")){

                        priorityHexColor = "#31d912";
                        priorityName = getResources().getString(R.string.txt_low_priority);

                    }

                    priorityView.setTextColor(Color.parseColor(priorityHexColor));
                    priorityView.setText(priorityName);

                    // allowShare N shows only the not-shareable message. With allowShare Y,
                    // sharePublic Y shows the shared message and depublish icon, and sharePublic N
                    // shows the shareable message and publish icon.
                    if(allowShare.equalsIgnoreCase("N")){
                        allowShareView.setText(getResources().getString(R.string.txt_report_disallow_share_msg));

                    } else if(allowShare.equalsIgnoreCase("Y")){

                        if(sharePublic.equalsIgnoreCase("Y")){
                            allowShareView.setText(getResources().getString(R.string.txt_report_is_share_msg));

                            //set icon depublish
                            shareIcon.setImageResource(R.drawable.icn_depublish);

                        } else if(sharePublic.equalsIgnoreCase("N")){
                            allowShareView.setText(getResources().getString(R.string.txt_report_can_share_msg));

                            //set icon publish
                            shareIcon.setImageResource(R.drawable.icn_publish2);

                        }

                    }



                    // Without edit rights the icon is greyed and disabled, replacing whichever
                    // icon was chosen above.
                    if(canEdit){
                        shareIcon.setEnabled(true);
                    } else {
                        shareIcon.setEnabled(false);
                        shareIcon.setImageResource(R.drawable.icn_publish2_grey);
                    }

                    caseIdView.setText(caseId);
                    // Location and remark text go through CommonUtilities.decodeText, and the
                    // creation time through formatDateTime, before display.
                    locationView.setText(CommonUtilities.decodeText(location));
                    reportedByView.setText(reportedBy);
                    reportedDateView.setText(CommonUtilities.formatDateTime(createdTime));

                    // A remark that is empty or just "-" keeps the remark label and text in their
                    // current visibility.
                    if(!remark.equalsIgnoreCase("") && !remark.equalsIgnoreCase("-")){
                        remarkView.setText(CommonUtilities.decodeText(remark));
                        remarkView.setVisibility(View.VISIBLE);
                        remarkLabelView.setVisibility(View.VISIBLE);
                    }

                    //display admin remarks
                    adminRemarkContainer.removeAllViews();
                    // Old rows are removed first, so a reload does not add new rows under the old
                    // ones.
                    if(adminRemarkItems.size()>0){

                      //display only 3 items
                      if (adminRemarkItems.size() > 3) {
                        // At most three remarks are shown here, and the divider is hidden under
                        // the last one shown. Example: 5 remarks → rows 0, 1, 2 with the divider
                        // hidden on 2; 2 remarks → rows 0 and 1 with the divider hidden on 1.
                        boolean isLastItem = false;
                        for (int n = 0; n < 3; n++) {
                            if (n == 2) {
                                isLastItem = true;
                            }
                            addAdminRemarkView(n, isLastItem);
                        }
                      } else {
                          //display all items
                          int remarkSize = adminRemarkItems.size();
                          boolean isLastItem = false;

                          for (int n = 0; n < remarkSize; n++) {
                              if (n == (remarkSize - 1)) {
                                  isLastItem = true;
                              }

                              addAdminRemarkView(n, isLastItem);
                          }
                      }



                      // Once any remark exists, the add button is hidden whatever canEdit says,
                      // and the view-all link leads to the full list.
                      viewAllRemarksLayout.setVisibility(View.VISIBLE);
                      noAdminRemarkLayout.setVisibility(View.GONE);
                      adminRemarkContainer.setVisibility(View.VISIBLE);
                      addRemarkButton.setVisibility(View.GONE);
                    } else {

                        adminRemarkContainer.setVisibility(View.GONE);
                        viewAllRemarksLayout.setVisibility(View.GONE);
                        noAdminRemarkLayout.setVisibility(View.VISIBLE);

                        // The add remark button appears only with edit rights, and only while no
                        // remark exists.
                        if(canEdit){
                            addRemarkButton.setVisibility(View.VISIBLE);

                        }

                    }

                    //display progress update list
                    Log.d("ReportDetailFragmentNew", "progressupdatelist: "+progressItems);
                    // Old progress rows are removed first for the same reason as remarks; every
                    // progress entry is shown, with no limit.
                    progressContainer.removeAllViews();
                    if(progressItems.size()>0){
                        for (int m = 0; m < progressItems.size(); m++) {

                            addProgressUpdateView(m);

                        }

                        noProgressLayout.setVisibility(View.GONE);

                    } else {

                        noProgressLayout.setVisibility(View.VISIBLE);

                    }

                    // The notification entry tests the live status code; other entries test the
                    // type passed by the caller. Either way a resolved report hides both add
                    // buttons.
                    if (fragmentFrom.equalsIgnoreCase("NotificationFragment") || fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {

                        //hide add remark and add update button if report is resolved
                        if (status.equalsIgnoreCase("RS")) {
                            addRemarkButton.setVisibility(View.GONE);
                            addUpdateButton.setVisibility(View.GONE);
                        }

                        //check if login user is the creator of report
                        if (reporterId.equalsIgnoreCase(userId)) {

                            isMyReport = true;

                        }

                    } else {

                        //hide add remark and add update button if report is resolved
                        if (reportType.equalsIgnoreCase("RESOLVED")) {
                            addRemarkButton.setVisibility(View.GONE);
                            addUpdateButton.setVisibility(View.GONE);
                        }
                    }

                }
            }
        }
    }

    /**
     * Sends the new share flag. On success it reloads the screen; on failure it sets icon and text
     * back to the unchanged sharePublic, undoing the preview applied when the dialog was
     * confirmed.
     */
    private class PublishReportTask extends AsyncTask<Void, Void, Void>{

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int reportId;
        private final String sharePublic;

        PublishReportTask(String action, String token, int reportId, String sharePublic){

            this.action = action;
            this.token = token;
            this.reportId = reportId;
            this.sharePublic = sharePublic;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            //add parameters
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iReportId", reportId);
            // sSharePublic carries pendingShareValue as captured when the task was built.
            requestParams.put("sSharePublic", sharePublic);
            requestParams.put("sRequestType", "GET");

            // making a request to url and getting response
            responseMap = webService.sendRequest(requestParams);

            //success json tag
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            progressDialog.dismiss();
            if(!isAdded())
                return;

            if(success){

                // Updated before the reload; the reload then reads the value from the server
                // again.
                ReportDetailFragmentNew.this.sharePublic = pendingShareValue;

                //refresh details
                loadReportDetail();

            } else if(ReportDetailFragmentNew.this.sharePublic.equalsIgnoreCase("Y")){

                // The server refused, so sharePublic still holds the old value and the icon and
                // text follow it. Example: old Y, dialog previewed N, failure → depublish icon and
                // shared message again.
                shareIcon.setImageResource(R.drawable.icn_depublish);
                allowShareView.setText(getResources().getString(R.string.txt_report_is_share_msg));

            } else {

                shareIcon.setImageResource(R.drawable.icn_publish2);
                allowShareView.setText(getResources().getString(R.string.txt_report_can_share_msg));

            }
        }
    }

    /**
     * Sends the new status code as sStatus. On success it broadcasts the refresh action for any
     * receiver registered for it, then reloads this report; on failure nothing on screen changes.
     */
    private class UpdateReportStatusTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final int reportId;
        private final String status;

        UpdateReportStatusTask(String action, String token, int reportId, String status) {

            this.action = action;
            this.token = token;
            this.reportId = reportId;
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            //add parameters
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iReportId", reportId);
            requestParams.put("sStatus", status);

            requestParams.put("sRequestType", "GET");

            // making a request to url and getting response
            responseMap = webService.sendRequest(requestParams);

            //success json tag
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            progressDialog.dismiss();
            if(!isAdded())
                return;

            // The broadcast is sent before the reload starts.
            if(success){

                //notify report listing to refresh
                getActivity().sendBroadcast(new Intent("com.ixririx.pruksa.refresh_report_listing"));

                //refresh details
                loadReportDetail();

            }
        }
    }

    /**
     * Must run after onCreate has set userType and canEdit. Residents never see the share icon,
     * the admin remark section or the add update button; Staff and Owner always see share and
     * remarks, and add update plus the more menu only with edit rights. Any other user type keeps
     * the layout's defaults.
     */
    public void bindViews(View view){

        // Each findViewById assumes fragment_report_detail_new contains that id.
        backButton = view.findViewById(R.id.img_navigate_back);
        moreButton = view.findViewById(R.id.img_more);

        statusView = view.findViewById(R.id.tv_report_status);
        reportTitleView = view.findViewById(R.id.tv_report_title);
        priorityView = view.findViewById(R.id.tv_priority);
        allowShareView = view.findViewById(R.id.tv_allow_share);
        caseIdView = view.findViewById(R.id.tv_case_id);
        locationView = view.findViewById(R.id.tv_location);
        reportedByView = view.findViewById(R.id.tv_reported_by);
        reportedDateView = view.findViewById(R.id.tv_reported_date);
        remarkView = view.findViewById(R.id.tv_remark);
        remarkLabelView = view.findViewById(R.id.txt_remark);

        addRemarkButton = view.findViewById(R.id.img_add_remark);
        viewAllRemarksButton = view.findViewById(R.id.tv_view_all_remarks);
        noAdminRemarkLayout = view.findViewById(R.id.ll_no_admin_remark);
        noProgressLayout = view.findViewById(R.id.ll_no_progress_update);
        noAdminRemarkView = view.findViewById(R.id.tv_no_admin_remark);
        noProgressUpdateView = view.findViewById(R.id.tv_no_progress_update);

        addUpdateButton = view.findViewById(R.id.img_add_update);

        shareIcon = view.findViewById(R.id.img_share);

        adminRemarkLayout = view.findViewById(R.id.ll_admin_remark);
        adminRemarkContainer = view.findViewById(R.id.ll_parent_admin_remark);
        progressContainer = view.findViewById(R.id.ll_parent_progress_update);


        statusLayout = view.findViewById(R.id.ll_report_status);
        viewAllRemarksLayout = view.findViewById(R.id.ll_view_all_remarks);


        noAttachmentLayout = view.findViewById(R.id.ll_no_report_attachment);

        detailScroll = view.findViewById(R.id.sv_report_details);
        progressBar = view.findViewById(R.id.pBar);
        viewPager = view.findViewById(R.id.view_pager);
        pageCountView = view.findViewById(R.id.tv_page_count);


        //show or hide button based on user type

        //1. if user is resident
        if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")){

            shareIcon.setVisibility(View.GONE);
            adminRemarkLayout.setVisibility(View.GONE);

            addUpdateButton.setVisibility(View.GONE);

            //2. if user is admin/ staff
        } else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")){

            // For residents the more menu is decided later, in onPostExecute, from ownership and
            // status.
            shareIcon.setVisibility(View.VISIBLE);
            adminRemarkLayout.setVisibility(View.VISIBLE);

            if(canEdit){
                addUpdateButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
            } else {
                addUpdateButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
            }

        }


    }

    /**
     * Requires bindViews first. Listeners read fields such as status, allowShare and sharePublic
     * at click time, so they act on values from the latest load.
     */
    public void setClickListeners(){

        // Back behaviour depends on the entry point: from NotificationFragment the back stack is
        // popped and the action bar shown again; from NotificationDialogActivity the activity
        // handles back itself; otherwise the stack is popped and the bar stays hidden.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //navigate to notification screen
                if (fragmentFrom.equalsIgnoreCase("NotificationFragment")) {

                    getActivity().getSupportFragmentManager().popBackStack();
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

                  //navigate to dialog activity
                } else if(fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {

                    getActivity().onBackPressed();

                    //navigate to previous screen
                }  else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }

            }


        });

        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passes the values from the latest load; the menu entries depend on all three.
                showMoreOptionsDialog(userType, isMyReport, status);

            }


        });


        addRemarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the remark screen with the same argument keys this fragment reads, so that
                // screen can build its own way back.
                Fragment editReportFragment = new ReportAdminRemarkFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle extras = new Bundle();

                extras.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                extras.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                extras.putInt("report_id", reportId);
                extras.putString("incident_type_id", incidentTypeId);
                extras.putBoolean("is_my_report", isMyReport);
                extras.putString("type", reportType);
                extras.putString("typeName", reportTypeName);

                editReportFragment.setArguments(extras);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(ReportDetailFragmentNew.this);
                // replace removes this fragment from frame_container; the back stack entry named
                // after this class restores it when the user goes back.
                fragmentTransaction.replace(R.id.frame_container, editReportFragment);
                fragmentTransaction.addToBackStack("ReportDetailFragmentNew");
                fragmentTransaction.commit();


            }
        });

        addUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the add progress screen with the same argument set as the remark screens.
                Fragment editReportFragment = new ReportAddProgressUpdateFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle extras = new Bundle();

                extras.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                extras.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                extras.putInt("report_id", reportId);
                extras.putString("incident_type_id", incidentTypeId);
                extras.putBoolean("is_my_report", isMyReport);
                extras.putString("type", reportType);
                extras.putString("typeName", reportTypeName);

                editReportFragment.setArguments(extras);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(ReportDetailFragmentNew.this);
                // Unlike the remark screens this uses add, so this fragment stays in the
                // container, hidden beneath the new one.
                fragmentTransaction.add(R.id.frame_container, editReportFragment);
                fragmentTransaction.addToBackStack("ReportDetailFragmentNew");
                fragmentTransaction.commit();

            }
        });

        viewAllRemarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the same remark screen as the add button; it is the way to reach remarks
                // beyond the three shown here.
                Fragment editReportFragment = new ReportAdminRemarkFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle extras = new Bundle();

                extras.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                extras.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                extras.putInt("report_id", reportId);
                extras.putString("incident_type_id", incidentTypeId);
                extras.putBoolean("is_my_report", isMyReport);
                extras.putString("type", reportType);
                extras.putString("typeName", reportTypeName);

                editReportFragment.setArguments(extras);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(ReportDetailFragmentNew.this);
                fragmentTransaction.replace(R.id.frame_container, editReportFragment);
                fragmentTransaction.addToBackStack("ReportDetailFragmentNew");
                fragmentTransaction.commit();

            }
        });



        shareIcon .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Acts only when sharing is allowed. sharePublic Y opens the dialog in "publish"
                // mode, whose confirm sets pendingShareValue to N; sharePublic N opens "depublish"
                // mode, whose confirm sets Y. The mode follows the current state, and confirming
                // flips it.
                if(allowShare.equalsIgnoreCase("Y")){


                    if(sharePublic.equalsIgnoreCase("Y")){
                        //display dialog confirmation to depublish
                        showPublishDialog("publish");

                    } else if(sharePublic.equalsIgnoreCase("N")){
                        //display dialog confirmation to publish
                        showPublishDialog("depublish");
                    }


                }

            }
        });
    }

    /**
     * Inflates the row for index i of adminRemarkItems and appends it to adminRemarkContainer. The
     * row shows date, decoded text, author and avatar and, when attachcount is above zero, a
     * horizontal list of that remark's attachments. isLastItem hides the divider under the final
     * row shown.
     */
    public void addAdminRemarkView(int i, boolean isLastItem){

        // Inflated with no parent, so the root's layout_ attributes are ignored and addView below
        // applies default layout parameters.
        View remarkLayout = LayoutInflater.from(getContext()).inflate(R.layout.list_single_admin_remark_child, null);

        Bitmap adminAvaBitmap = (Bitmap) adminRemarkItems.get(i).get("adminphoto");
        String adminRemarkGender = (String) adminRemarkItems.get(i).get("admingender");
        String adminRemarkAttachment = (String) adminRemarkItems.get(i).get("attachment");
        String adminRemarkId = (String) adminRemarkItems.get(i).get("remarkid");
        // attachcount was stored as an Integer by the detail task; this cast unboxes it.
        int totalRemarkAttachment = (Integer) adminRemarkItems.get(i).get("attachcount");

        remarkDateView = remarkLayout.findViewById(R.id.tv_remark_datetime);
        remarkDescView = remarkLayout.findViewById(R.id.tv_remark_desc);
        remarkByView = remarkLayout.findViewById(R.id.tv_remark_by);
        adminPhotoView = remarkLayout.findViewById(R.id.img_admin_photo);
        remarkDivider =  remarkLayout.findViewById(R.id.viewDrawerGroupView3);

        attachmentRecycler =  remarkLayout.findViewById(R.id.rv_attachment_remark);
        // Each row gets its own RecyclerView and layout manager; the fields only keep the latest
        // ones.
        attachmentRecycler.setHasFixedSize(true);

        // horizontal list
        layoutManager = new LinearLayoutManager(getActivity(), 0, false);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, giving a sideways strip of attachments.
        attachmentRecycler.setLayoutManager(layoutManager);

        remarkDateView.setText(CommonUtilities.formatDateTime((String) adminRemarkItems.get(i).get("createdtime")));
        remarkDescView.setText(CommonUtilities.decodeText((String) adminRemarkItems.get(i).get("remark")));
        remarkByView.setText(getResources().getString(R.string.txt_by)+" "+adminRemarkItems.get(i).get("adminname"));

        // Avatar fallback: "F" shows the female default image, while "M" or any other value shows
        // the male default.
        if(adminAvaBitmap != null){

            try {
                adminPhotoView.setImageBitmap(adminAvaBitmap);
            } catch (Exception e){
                Log.e("ReportDetailFragmentNew", "image loader Error :"+e.getMessage());

            }
        } else {

            if (adminRemarkGender.equalsIgnoreCase("M")) {
                adminPhotoView.setImageResource(R.drawable.default_photo_male_user);
            } else if (adminRemarkGender.equalsIgnoreCase("F")) {
                adminPhotoView.setImageResource(R.drawable.default_photo_female_user);
            } else {
                adminPhotoView.setImageResource(R.drawable.default_photo_male_user);
            }
        }

        ArrayList<HashMap<String, Object>> attachmentItems = new ArrayList<HashMap<String, Object>>();


        // The stored attachment text is parsed again to build the adapter's item maps. When that
        // text is "null", parsing throws and is caught, and attachcount is 0 there, so no list is
        // shown.
        if(!adminRemarkAttachment.equals("")){

            try {

                JSONArray remarkAttachmentArray = new JSONArray(adminRemarkAttachment);

                if(remarkAttachmentArray.length()>0){

                    for (int l = 0; l < remarkAttachmentArray.length(); l++){

                        JSONObject c3 = remarkAttachmentArray.getJSONObject(l);

                        remarkAttachmentId = c3.getString("attachmentid");
                        remarkAttachmentName = c3.getString("attachmentname");
                        remarkAttachmentType = c3.getString("attachmenttype");
                        remarkAttachmentFile = c3.getString("attachment");

                        HashMap<String, Object> attachmentInnerItem = new HashMap<>();

                        attachmentInnerItem.put("attachmentid", remarkAttachmentId);

                        attachmentInnerItem.put("attachmentname", remarkAttachmentName);
                        attachmentInnerItem.put("attachmenttype", remarkAttachmentType);
                        attachmentInnerItem.put("attachmentfile", remarkAttachmentFile);

                        // Only image types are loaded into a bitmap here; videos and other files
                        // keep null and the adapter shows them by icon.
                        attachmentBitmap = null;
                        if (!remarkAttachmentFile.equals("null") && !remarkAttachmentFile.equals("")) {

                            //load image bitmap
                            if (remarkAttachmentType.equalsIgnoreCase("png") || remarkAttachmentType.equalsIgnoreCase("pneg") ||
                                    remarkAttachmentType.equalsIgnoreCase("jpg") || remarkAttachmentType.equalsIgnoreCase("jpeg")) {

                                // Loaded synchronously on the calling thread, as each row is
                                // built.
                                attachmentBitmap = imageLoader.loadImageSync(remarkAttachmentFile, displayOptions);

                                attachmentInnerItem.put("filetype", "image");

                                attachmentInnerItem.put("attachment", attachmentBitmap);



                            } else {

                                // Videos are marked "video" and every other non-image type
                                // "document"; neither gets a bitmap.
                                if(remarkAttachmentType.equalsIgnoreCase("avi") || remarkAttachmentType.equalsIgnoreCase("flv") || remarkAttachmentType.equalsIgnoreCase("wmv") || remarkAttachmentType.equalsIgnoreCase("mov") || remarkAttachmentType.equalsIgnoreCase("mp4")){

                                    attachmentInnerItem.put("filetype", "video");

                                } else {

                                    attachmentInnerItem.put("filetype", "document");

                                }

                                attachmentInnerItem.put("attachment", null);


                            }

                        }


                        attachmentItems.add(attachmentInnerItem);
                    }


                    String attachmentKey = adminRemarkId;

                    // Stored under the remark id, so the adapter built below with the same id
                    // finds this list.
                    remarkAttachmentsByKey.put(String.valueOf(attachmentKey), attachmentItems);


                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // attachcount was counted from the same JSON text when the report was parsed; zero leaves
        // the strip in its layout state with no adapter.
        if(totalRemarkAttachment > 0){

            attachmentAdapter = new AttachmentAdapter("remark", adminRemarkId, remarkAttachmentsByKey, attachmentSourceMap);

            attachmentAdapter.notifyDataSetChanged();

            attachmentRecycler.setVisibility(View.VISIBLE);
            attachmentRecycler.setAdapter(attachmentAdapter);

        }

        // Hiding the divider under the final shown row avoids a trailing line at the end of the
        // section.
        if(isLastItem) remarkDivider.setVisibility(View.GONE);

        adminRemarkContainer.addView(remarkLayout);

    }

    /**
     * Inflates the row for index i of progressItems and appends it to progressContainer. It fills
     * author, date, text, the comment count and the PROGRESS or LOG layout, builds the attachment
     * strip as remarks do, and links both the comments label and the top area to the progress edit
     * screen.
     */
    public void addProgressUpdateView(int i){

        // Inflated with no parent, as for remark rows.
        View progressLayout = LayoutInflater.from(getContext()).inflate(R.layout.list_single_progress_update_child, null);


        progressLayout1 = (LinearLayout) progressLayout.findViewById(R.id.ll_progress_update1);
        progressLayout2 = (LinearLayout) progressLayout.findViewById(R.id.ll_progress_update2);

        updateTopLayout = (LinearLayout) progressLayout.findViewById(R.id.ll_update_top);
        updaterPhotoView = (ImageView) progressLayout.findViewById(R.id.img_photo);
        updaterView = (TextView) progressLayout.findViewById(R.id.tv_updater);
        updatedDateView = (TextView) progressLayout.findViewById(R.id.tv_updated_datetime);
        nextButton = (ImageButton) progressLayout.findViewById(R.id.img_navigate_next);

        updateDescView = (TextView) progressLayout.findViewById(R.id.tv_update_desc);
        commentsCountView = (TextView) progressLayout.findViewById(R.id.tv_comments_count);

        attachmentRecycler =  progressLayout.findViewById(R.id.rv_attachment_progress);
        updateMarkedAsView = (TextView) progressLayout.findViewById(R.id.tv_update_marked_as);


        attachmentRecycler.setHasFixedSize(true);

        // horizontal list
        layoutManager = new LinearLayoutManager(getActivity(), 0, false);
        // Horizontal strip, as in remark rows.
        attachmentRecycler.setLayoutManager(layoutManager);


        String progressAdminName2 = (String) progressItems.get(i).get("adminname");
        String progressAdminGender2 = (String) progressItems.get(i).get("admingender");
        Bitmap adminAvaBitmap = (Bitmap) progressItems.get(i).get("adminphoto");
        String progressAdminPhoto2 = (String) progressItems.get(i).get("adminphoto2");
        String progressType2 = (String) progressItems.get(i).get("type");
        String progressRemark2 = (String) progressItems.get(i).get("remark");
        String progressCreatedTime2 = (String) progressItems.get(i).get("createdtime");
        // Holds the commentscount value; it only labels and shows or hides the comments link.
        int totalCommentAttachment = (Integer) progressItems.get(i).get("commentscount");
        // attachcount counted when the report was parsed; it decides whether an adapter is set
        // below.
        int totalProgressAttachment = (Integer) progressItems.get(i).get("attachcount");
        String progressAttachment2 = (String) progressItems.get(i).get("attachment");
        String progressId2 = (String) progressItems.get(i).get("progressid");
        String progressComments2 = (String) progressItems.get(i).get("comments");

        if(adminAvaBitmap != null){

            try {
                updaterPhotoView.setImageBitmap(adminAvaBitmap);
            } catch (Exception e){
                Log.e("ReportDetailFragmentNew", "image loader Error :"+e.getMessage());

            }
        } else {

            if (progressAdminGender2.equalsIgnoreCase("M")) {
                updaterPhotoView.setImageResource(R.drawable.default_photo_male_user);
            } else if (progressAdminGender2.equalsIgnoreCase("F")) {
                updaterPhotoView.setImageResource(R.drawable.default_photo_female_user);
            } else {
                updaterPhotoView.setImageResource(R.drawable.default_photo_male_user);
            }
        }

        updaterView.setText(progressAdminName2);
        updatedDateView.setText(CommonUtilities.formatDateTime(progressCreatedTime2));
        updateDescView.setText(CommonUtilities.decodeText(progressRemark2));

        // The marked-as label shows the same decoded remark text as the description.
        updateMarkedAsView.setText(CommonUtilities.decodeText(progressRemark2));

        // Example: 1 gives "1 " plus the singular label, 4 gives "4 " plus the plural label, and 0
        // hides the link.
        if(progressItems.get(i).get("commentscount")!= null){

            if(totalCommentAttachment>0){

                if(totalCommentAttachment>1){
                    commentsCountView.setText(""+totalCommentAttachment+" "+getResources().getString(R.string.txt_comments));
                } else if(totalCommentAttachment == 1){
                    commentsCountView.setText(""+totalCommentAttachment+" "+getResources().getString(R.string.txt_comment));
                }

                commentsCountView.setVisibility(View.VISIBLE);
            } else {

                commentsCountView.setVisibility(View.GONE);
            }

        }

        // PROGRESS shows the first layout and LOG the second; any other type keeps both as the
        // layout defines them.
        if(progressType2.equalsIgnoreCase("PROGRESS")){

            progressLayout1.setVisibility(View.VISIBLE);
            progressLayout2.setVisibility(View.GONE);

        } else if(progressType2.equalsIgnoreCase("LOG")){


            progressLayout1.setVisibility(View.GONE);
            progressLayout2.setVisibility(View.VISIBLE);
        }

        ArrayList<HashMap<String, Object>> attachmentItems2 = new ArrayList<HashMap<String, Object>>();

        if(!progressAttachment2.equals("")){

            try {

                // Same parsing as for remark attachments; the text "null" throws and is caught,
                // and attachcount is 0 then.
                JSONArray progressAttachmentArray = new JSONArray(progressAttachment2);

                if(progressAttachmentArray.length()>0){

                    for (int m = 0; m < progressAttachmentArray.length(); m++){

                        JSONObject c3 = progressAttachmentArray.getJSONObject(m);

                        progressAttachmentId = c3.getString("attachmentid");
                        progressAttachmentName = c3.getString("attachmentname");
                        progressAttachmentType = c3.getString("attachmenttype");
                        progressAttachmentData = c3.getString("attachment");

                        HashMap<String, Object> progressAttachmentInnerItem = new HashMap<>();

                        progressAttachmentInnerItem.put("attachmentid", progressAttachmentId);

                        progressAttachmentInnerItem.put("attachmentname", progressAttachmentName);
                        progressAttachmentInnerItem.put("attachmenttype", progressAttachmentType);
                        progressAttachmentInnerItem.put("attachmentfile", progressAttachmentData);

                        attachmentBitmap = null;
                        // As with remarks, only image types load a bitmap; the rest are marked
                        // video or document.
                        if (!progressAttachmentData.equals("null") && !progressAttachmentData.equals("")) {

                            //load image bitmap
                            if (progressAttachmentType.equalsIgnoreCase("png") || progressAttachmentType.equalsIgnoreCase("pneg") ||
                                    progressAttachmentType.equalsIgnoreCase("jpg") || progressAttachmentType.equalsIgnoreCase("jpeg")) {

                                attachmentBitmap = imageLoader.loadImageSync(progressAttachmentData, displayOptions);

                                progressAttachmentInnerItem.put("filetype", "image");

                                progressAttachmentInnerItem.put("attachment", attachmentBitmap);



                            } else {

                                if(progressAttachmentType.equalsIgnoreCase("avi") || progressAttachmentType.equalsIgnoreCase("flv") || progressAttachmentType.equalsIgnoreCase("wmv") || progressAttachmentType.equalsIgnoreCase("mov") || progressAttachmentType.equalsIgnoreCase("mp4")){

                                    progressAttachmentInnerItem.put("filetype", "video");

                                } else {

                                    progressAttachmentInnerItem.put("filetype", "document");

                                }

                                progressAttachmentInnerItem.put("attachment", null);


                            }

                        }


                        attachmentItems2.add(progressAttachmentInnerItem);
                    }


                    // Stored under the progress id, which the adapter below uses as sourceId.
                    progressAttachmentsByKey.put(progressId2, attachmentItems2);


                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if(totalProgressAttachment > 0){

            // The adapter also gets attachmentSourceMap so that a tap can hand the raw JSON for
            // this id to the viewer.
            attachmentAdapter = new AttachmentAdapter("progress", String.valueOf(progressId2), progressAttachmentsByKey, attachmentSourceMap);

            attachmentAdapter.notifyDataSetChanged();

            attachmentRecycler.setVisibility(View.VISIBLE);
            attachmentRecycler.setAdapter(attachmentAdapter);

        }

        //edit progress update
        commentsCountView .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment editFragment = null;
                FragmentTransaction transaction;

                // The row's values were captured in locals when the row was built, so each row's
                // listener opens the edit screen for its own entry.
                editFragment = new ReportEditProgressUpdateFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle extras = new Bundle();

                extras.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                extras.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                // progressId2 must be numeric text; anything else makes Integer.parseInt throw
                // when the link is tapped.
                extras.putInt("progress_id", Integer.parseInt(progressId2));
                extras.putInt("report_id", reportId);
                extras.putString("adminname", progressAdminName2);
                extras.putString("adminphoto2", progressAdminPhoto2);
                extras.putString("admingender", progressAdminGender2);
                extras.putString("remark", progressRemark2);
                extras.putString("createdtime", progressCreatedTime2);
                extras.putString("attachment", progressAttachment2);
                extras.putString("type", reportType);
                extras.putString("typeName", reportTypeName);
                extras.putString("incident_type_id", incidentTypeId);
                extras.putBoolean("is_my_report", isMyReport);

                editFragment.setArguments(extras);
                transaction = fragmentManager.beginTransaction();

                transaction.hide(ReportDetailFragmentNew.this);
                // replace removes this fragment from the container; the named back stack entry
                // brings it back.
                transaction.replace(R.id.frame_container, editFragment);
                transaction.addToBackStack("ReportDetailFragmentNew");
                transaction.commit();

            }
        });

        //edit progress update
        updateTopLayout .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment editFragment = null;
                FragmentTransaction transaction;

                // Same extras and transaction as the comments link, so either tap target opens the
                // same screen.
                editFragment = new ReportEditProgressUpdateFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle extras = new Bundle();

                extras.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                extras.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                extras.putInt("progress_id", Integer.parseInt(progressId2));
                extras.putInt("report_id", reportId);
                extras.putString("adminname", progressAdminName2);
                extras.putString("adminphoto2", progressAdminPhoto2);
                extras.putString("admingender", progressAdminGender2);
                extras.putString("remark", progressRemark2);
                extras.putString("createdtime", progressCreatedTime2);
                extras.putString("attachment", progressAttachment2);
                extras.putString("type", reportType);
                extras.putString("typeName", reportTypeName);
                extras.putString("incident_type_id", incidentTypeId);
                extras.putBoolean("is_my_report", isMyReport);

                editFragment.setArguments(extras);
                transaction = fragmentManager.beginTransaction();

                transaction.hide(ReportDetailFragmentNew.this);
                transaction.replace(R.id.frame_container, editFragment);
                transaction.addToBackStack("ReportDetailFragmentNew");
                transaction.commit();

            }
        });

        // Rows are appended in progressItems order, which is the server's order.
        progressContainer.addView(progressLayout);

    }


    //confirm publishing or depublishing the report
    private void showPublishDialog(String statusType){

        //Set up dialog view with inflated custom view
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);

        // statusType is "publish" or "depublish", as chosen by the share icon listener. The dialog
        // cannot be dismissed by tapping outside, so one of its two buttons must be pressed.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);

        ImageView iconView = dialogLayout.findViewById(R.id.img_icon);
        Button negativeButton = dialogLayout.findViewById(R.id.btn_negative);
        Button positiveButton = dialogLayout.findViewById(R.id.btn_positive);
        TextView messageView = dialogLayout.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = dialogLayout.findViewById(R.id.layout_root);

        String message = "";

        try{

            // "publish" mode shows the depublish message with the share icon; "depublish" mode
            // shows the publish message with the alert icon. Any other value leaves both empty.
            if (statusType.equalsIgnoreCase("publish")) {

                iconView.setImageResource(R.drawable.icn_share);
                message = getResources().getString(R.string.txt_depublish_msg);
                messageView.setText(message);
            } else if(statusType.equalsIgnoreCase("depublish")){

                iconView.setImageResource(R.drawable.icon_alert);
                message = getResources().getString(R.string.txt_publish_msg);
                messageView.setText(message);
            }

        } catch (Exception ex){
            Log.e("ReportDetailFragmentNew", ""+ex.getMessage());
        }

        //display background color by layer
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            // Rounded dialog and button backgrounds are applied only on Lollipop (API 21) and
            // later.
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
        }


        // Stored in the shared dialog field so the button listeners can dismiss it; the next
        // dialog replaces this reference.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();


        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Icon and text change before the request as a preview; PublishReportTask then
                // reloads on success or puts them back on failure.
                if (statusType.equalsIgnoreCase("publish")) {

                    // Confirming "publish" mode requests N, so the report stops being shared
                    // publicly.
                    pendingShareValue = "N";
                    shareIcon.setImageResource(R.drawable.icn_publish2);
                    allowShareView.setText(getResources().getString(R.string.txt_report_can_share_msg));

                } else if(statusType.equalsIgnoreCase("depublish")){

                    // Confirming "depublish" mode requests Y, so the report becomes shared
                    // publicly.
                    pendingShareValue = "Y";
                    shareIcon.setImageResource(R.drawable.icn_depublish);
                    allowShareView.setText(getResources().getString(R.string.txt_report_is_share_msg));
                }

                //update share status api
                publishReport();


            }
        });
        // Cancelling changes nothing and sends no request.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

    }

    /**
     * Shows the attachments of a single remark or progress entry. sourceType is "remark" or
     * "progress" and sourceId the entry's id; attachmentMap supplies the parsed list for that id,
     * and attachmentMap2 the raw JSON text per category and id, which is what the full-screen
     * viewer receives.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        private String sourceType, sourceId;
        private HashMap<String, ArrayList<HashMap<String, Object>>> attachmentMap;
        private HashMap<String, HashMap<String,String>> attachmentMap2 ;

        /**
         * Keeps references to the fragment's maps rather than copies, so later changes to those
         * maps show through in this adapter.
         */
        public AttachmentAdapter(String sourceType, String sourceId, HashMap<String, ArrayList<HashMap<String, Object>>> attachmentMap, HashMap<String, HashMap<String, String>> attachmentMap2){
            this.sourceType = sourceType;
            this.sourceId = sourceId;
            this.attachmentMap = new HashMap<>();
            this.attachmentMap2 = new HashMap<>();
            this.attachmentMap = attachmentMap;

            this.attachmentMap2 = attachmentMap2;

            Log.d("ReportDetailFragmentNew", "attachlist: "+attachmentMap.size()+attachmentMap);

            Log.d("ReportDetailFragmentNew", "attacharry: "+attachmentMap2);
        }

        @Override
        public int getItemCount() {

            // The map must hold a list under sourceId; rows build this adapter only when
            // attachcount is above zero.
            int length = attachmentMap.get(sourceId).size();
            return length;
        }

        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment2, parent, false);

            return new AttachmentAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AttachmentAdapter.ViewHolder holder, int position) {

            String attachmentType, attachmentName, attachmentFile;
            // Type and name come from the item map built in the row builder; the file value is
            // read further below.
            attachmentType = (String) attachmentMap.get(sourceId).get(position).get("attachmenttype");

            attachmentName = (String) attachmentMap.get(sourceId).get(position).get("attachmentname");

            //show icon by file type
            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
                // The icon is picked only from the type text. jpeg and pneg match none of the
                // image checks and get the generic icon.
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
            } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv")
                    || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else {
                holder.photoView.setImageResource(R.drawable.resources_other);
            }

            // The remove control of the shared item layout is never shown in this list.
            holder.removeIcon.setVisibility(View.GONE);

            //show attachment title
            holder.nameView.setText(attachmentName);
            // attachmentFile and attachmentType are captured by the click listener below, so each
            // item opens its own file.
            attachmentFile = (String) attachmentMap.get(sourceId).get(position).get("attachmentfile");

            //view attachment
            holder.innerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only png, jpg and the five video types open the in-app viewer. Example:
                    // "mp4" or "png" opens the viewer at this position; "pdf", "jpeg" or an
                    // unknown type goes through the storage permission path.
                    if (!attachmentType.equalsIgnoreCase("doc") && !attachmentType.equalsIgnoreCase("docx") && !attachmentType.equalsIgnoreCase("xls") &&
                            !attachmentType.equalsIgnoreCase("xlsx") && !attachmentType.equalsIgnoreCase("ppt") && !attachmentType.equalsIgnoreCase("pptx") &&
                            !attachmentType.equalsIgnoreCase("pdf") && !attachmentType.equalsIgnoreCase("txt") &&
                            (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("avi") ||
                            attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") ||
                            attachmentType.equalsIgnoreCase("mp4"))) {

                        // The viewer gets the raw JSON for this entry, looked up by category and
                        // id.
                        openAttachmentViewer(attachmentMap2.get(sourceType).get(sourceId), position, sourceType);

                    } else {

                        //open document or other file
                        checkStoragePermissionAndOpen(attachmentFile, attachmentType);
                        // Saved after the call. The immediate open uses the arguments; these
                        // fields serve the permission result and the return from settings.
                        downloadName = attachmentFile;
                        downloadType = attachmentType;

                    }

                }
            });

        }



        /**
         * Holds the item's icon, remove control, name label and tap area from
         * grid_item_attachment2.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{

            public ImageView photoView;
            public ImageView removeIcon;
            public TextView nameView;
            public RelativeLayout innerContainer;

            public ViewHolder(View itemView) {
                super(itemView);

                photoView = (ImageView) itemView.findViewById(R.id.img_photo);
                removeIcon = (ImageView) itemView.findViewById(R.id.img_remove);
                nameView = (TextView) itemView.findViewById(R.id.tv_attach_name);
                innerContainer = (RelativeLayout) itemView.findViewById(R.id.innerContainer);
            }
        }


    }

    /**
     * Passes the raw attachment JSON, the start position and the category ("report", "remark" or
     * "progress") to the viewer activity as extras.
     */
    public void openAttachmentViewer(String attachmentJsonMap, int attachPosition, String attachmentCategory){

        Intent openViewerIntent = new Intent(getActivity(), ViewImageVideoViewPagerActivity.class);
        openViewerIntent.putExtra("attachment_list", attachmentJsonMap);
        openViewerIntent.putExtra("attachment_position", attachPosition);
        openViewerIntent.putExtra("attachment_category", attachmentCategory);
        getActivity().startActivity(openViewerIntent);
    }


    /**
     * Builds the more options menu from the current status. Edit shows for new reports; Staff and
     * Owner with edit rights also get status changes: N → in progress or resolved, IP → resolved,
     * RS → reopen, RO → resolved. Rows not set here keep their layout visibility, and each button
     * dismisses the dialog before acting.
     */
    private void showMoreOptionsDialog(String userType, boolean isCreator, String status){

        //Set up dialog view with inflated custom view
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_report_more_options, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(true);

        Button editButton = dialogLayout.findViewById(R.id.btn_edit);
        Button inProgressButton = dialogLayout.findViewById(R.id.btn_in_progress);
        Button resolvedButton = dialogLayout.findViewById(R.id.btn_resolved);
        Button reopenButton = dialogLayout.findViewById(R.id.btn_reopen);

        LinearLayout editLayout = dialogLayout.findViewById(R.id.ll_edit);
        LinearLayout inProgressLayout = dialogLayout.findViewById(R.id.ll_in_progress);
        LinearLayout resolvedLayout = dialogLayout.findViewById(R.id.ll_resolved);
        LinearLayout reopenLayout = dialogLayout.findViewById(R.id.ll_reopen);

        LinearLayout layoutRoot = dialogLayout.findViewById(R.id.layout_root);

        RelativeLayout rlButtons= dialogLayout.findViewById(R.id.rl_buttons);
        LinearLayout llButtons= dialogLayout.findViewById(R.id.ll_buttons);

        View view1 = dialogLayout.findViewById(R.id.viewDrawerGroupView2);
        View view2 = dialogLayout.findViewById(R.id.viewDrawerGroupView3);
        View view3 = dialogLayout.findViewById(R.id.viewDrawerGroupView4);
        View view4 = dialogLayout.findViewById(R.id.viewDrawerGroupView5);

        Log.d("ReportDetailFragmentNew", "status: "+status+" iscreator: "+isCreator+" usertype: "+userType);
        try {

            // A null status makes this switch throw; the catch below logs it and the dialog still
            // appears with layout defaults.
            switch (status) {
                // Edit is offered for a new report to every user type who can open this menu.
                case "N":
                    editLayout.setVisibility(View.VISIBLE);
                    //if user is Staff / Owner
                    if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")){

                        if(canEdit){
                            inProgressLayout.setVisibility(View.VISIBLE);
                            resolvedLayout.setVisibility(View.VISIBLE);
                        } else {
                            inProgressLayout.setVisibility(View.GONE);
                            resolvedLayout.setVisibility(View.GONE);
                        }

                    }

                    break;
                // An in-progress report can only move to resolved.
                case "IP":
                    //if user is Staff / Owner
                    if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")){

                        if(canEdit){
                            resolvedLayout.setVisibility(View.VISIBLE);
                        } else {
                            resolvedLayout.setVisibility(View.GONE);
                        }

                    }


                    break;
                // A resolved report can only be reopened.
                case "RS":

                    //if user is Staff / Owner
                    if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")){
                        if(canEdit){

                            reopenLayout.setVisibility(View.VISIBLE);
                        } else {
                            reopenLayout.setVisibility(View.GONE);
                        }

                    }


                    break;
                // A reopened report can only move to resolved.
                case "RO":

                    //if user is Staff / Owner
                    if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")){

                        if(canEdit){
                            resolvedLayout.setVisibility(View.VISIBLE);
                        } else {
                            resolvedLayout.setVisibility(View.GONE);
                        }

                    }

                    break;
            }
            //grey line style to divide button on Android version 5.0++
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, rounded shapes are chosen from which rows are visible,
                // and the divider next to the last visible row is hidden so no line trails below
                // it.
                layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                rlButtons.setBackgroundResource(R.drawable.common_dialog);
                llButtons.setBackgroundResource(R.drawable.common_dialog);


                // Example: edit, in progress and resolved all visible → edit gets the top shape,
                // resolved the plain white shape, and divider view3 is hidden.
                if (editLayout.getVisibility() == View.VISIBLE && inProgressLayout.getVisibility() == View.VISIBLE && resolvedLayout.getVisibility() == View.VISIBLE) {

                    editLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                    editButton.setBackgroundResource(R.drawable.common_dialog_button_white_top);

                    resolvedLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                    resolvedButton.setBackgroundResource(R.drawable.common_dialog_button_white);


                    view3.setVisibility(View.GONE);

                } else if (inProgressLayout.getVisibility() == View.VISIBLE && resolvedLayout.getVisibility() == View.VISIBLE) {
                    //display background style for second button
                    inProgressLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                    inProgressButton.setBackgroundResource(R.drawable.common_dialog_button_white_top);

                    resolvedLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                    resolvedButton.setBackgroundResource(R.drawable.common_dialog_button_white);
                    view3.setVisibility(View.GONE);
                } else if (resolvedLayout.getVisibility() == View.VISIBLE) {
                    //display background style for last button
                    resolvedLayout.setBackgroundResource(R.drawable.common_dialog);
                    // Resolved is the only status row, so it takes the full rounded shape.
                    resolvedButton.setBackgroundResource(R.drawable.common_dialog);

                    view3.setVisibility(View.GONE);
                } else if (reopenLayout.getVisibility() == View.VISIBLE) {
                    //display background style for last button
                    reopenLayout.setBackgroundResource(R.drawable.common_dialog);
                    // Reopen is the only status row, so it takes the full shape and divider view4
                    // is hidden.
                    reopenButton.setBackgroundResource(R.drawable.common_dialog);

                    view4.setVisibility(View.GONE);
                } else {
                    //display background style for last button
                    if(editLayout.getVisibility() == View.VISIBLE){

                        // Only edit remains, so it takes the full shape and divider view1 is
                        // hidden.
                        editLayout.setBackgroundResource(R.drawable.common_dialog);
                        editButton.setBackgroundResource(R.drawable.common_dialog);

                        view1.setVisibility(View.GONE);

                    }

                }

            }


        } catch (Exception ex){
            Log.e("ReportDetailFragmentNew", ""+ex.getMessage());
        }


        // Stored in the shared dialog field, which the button listeners below dismiss.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();


        //EDIT
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The edit screen gets the report id as a string under iReportId, unlike the int
                // report_id the other screens receive.
                Fragment editReportFragment = new ReportEditFragmentNew();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle extras = new Bundle();

                extras.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                extras.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                extras.putString("iReportId", Integer.toString(reportId));
                extras.putString("incident_type_id", incidentTypeId);
                extras.putBoolean("is_my_report", isMyReport);
                extras.putString("type", reportType);
                extras.putString("typeName", reportTypeName);

                editReportFragment.setArguments(extras);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(ReportDetailFragmentNew.this);
                // Added on top with this fragment hidden, rather than replacing it.
                fragmentTransaction.add(R.id.frame_container, editReportFragment);
                fragmentTransaction.addToBackStack("ReportDetailFragmentNew");
                fragmentTransaction.commit();


            }
        });

        //IN PROGRESS
        inProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Each status button closes this menu and asks for confirmation before any request
                // is sent.
                showStatusChangeDialog("inprogress");

            }
        });

        //RESOLVED
        resolvedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                showStatusChangeDialog("resolved");

            }
        });

        //REOPEN
        reopenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                showStatusChangeDialog("reopen");

            }
        });

    }

    //confirm changing the report status
    private void showStatusChangeDialog(String statusType){

        //Set up dialog view with inflated custom view
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);

        // Maps the choice to the code sent to the server: inprogress → IP, resolved → RS, reopen →
        // RO. An unknown choice leaves the code empty.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);

        ImageView iconView = dialogLayout.findViewById(R.id.img_icon);
        Button negativeButton = dialogLayout.findViewById(R.id.btn_negative);
        Button positiveButton = dialogLayout.findViewById(R.id.btn_positive);
        TextView messageView = dialogLayout.findViewById(R.id.tv_msg);
        LinearLayout layoutRoot = dialogLayout.findViewById(R.id.layout_root);

        String message = "";
        String report_status = "";

        try{

            // Icon and button labels are the same for all three choices; only the message and code
            // differ.
            iconView.setImageResource(R.drawable.icon_alert);
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));

            if (statusType.equalsIgnoreCase("inprogress")) {

                report_status = "IP";
                message = getResources().getString(R.string.txt_confirm_inprogress_msg);
                messageView.setText(message);
            } else if(statusType.equalsIgnoreCase("resolved")) {

                report_status = "RS";
                message = getResources().getString(R.string.txt_confirm_resolved_msg);
                messageView.setText(message);
            } else if(statusType.equalsIgnoreCase("reopen")) {

                report_status = "RO";
                message = getResources().getString(R.string.txt_confirm_reopen_msg);
                messageView.setText(message);
            }

        } catch (Exception ex){
            Log.e("ReportDetailFragmentNew", ""+ex.getMessage());
        }

        //display background color by layer
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            positiveButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            negativeButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }


        // Stored in the shared dialog field so the buttons can dismiss it.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();


        // Copied into a local because report_status is reassigned in the try block, and an
        // anonymous class may only capture effectively final locals.
        String statusCopy = report_status;
        // Confirm closes the dialog and starts the status request with the mapped code.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                //update report status
                updateReportStatus(statusCopy);


            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

    }


    /**
     * Pages for report media. Image items show their bitmap, video items show the extracted frame
     * behind a play overlay, and "others" items show an unsupported-file notice. Tapping the page,
     * image or overlay opens the viewer with the whole reportAttachment JSON at that page's
     * position.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        private Context context;
        private ArrayList<HashMap<String, Object>> items;
        private LayoutInflater inflater;


        /**
         * items is the copy of mediaItems made in onPostExecute.
         */
        public MyViewPagerAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
            this.context = context;
            this.items = items;

            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched from the activity again for every page, so the fragment must
            // be attached while pages are built.
            inflater = (LayoutInflater) ReportDetailFragmentNew.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; the page is added to the container below.
            View view = inflater.inflate(R.layout.view_pager_image_video, null);

            RelativeLayout rlAttach = (RelativeLayout) view.findViewById(R.id.rl_attach);
            ImageView imgAttach = (ImageView) view.findViewById(R.id.img_attach);
            View attachmentView = imgAttach;
            VideoView vvAttach = (VideoView) view.findViewById(R.id.vv_attach);
            LinearLayout llOverlayAttach = (LinearLayout) view.findViewById(R.id.ll_video_overlay);
            ProgressBar pBar = (ProgressBar) view.findViewById(R.id.pBar);
            LinearLayout llUnsupport = (LinearLayout) view.findViewById(R.id.ll_unsupport_file);

            Log.d("ReportDetailFragmentNew", "attachment: "+items.size()+" "+items);
            // "attachment" holds a Bitmap for image and video items; the cast is null-safe for
            // other items.
            Bitmap item = (Bitmap) items.get(position).get("attachment");
            String itemType = (String) items.get(position).get("filetype");
            String attachMedia = (String) items.get(position).get("attachmentfile");

            // filetype is one of "image", "video" or "others"; any other value leaves the page as
            // the layout defines it.
            if(itemType.equalsIgnoreCase("image")){

                imgAttach.setVisibility(View.VISIBLE);
                vvAttach.setVisibility(View.GONE);
                llOverlayAttach.setVisibility(View.GONE);

                imgAttach.setImageBitmap(item);
                pBar.setVisibility(View.GONE);

                // The category "report" tells the viewer these come from the report itself rather
                // than a remark or progress entry.
                bindAttachmentClick(attachmentView, position, itemType, reportAttachment, rlAttach, "report");

            } else if(itemType.equalsIgnoreCase("video")){

                imgAttach.setVisibility(View.GONE);
                llOverlayAttach.setVisibility(View.GONE);

                // The video itself is not played here; only the extracted frame is shown behind
                // the overlay.
                showVideoThumbnail(vvAttach, attachMedia, pBar, llOverlayAttach, item);
                // For videos the overlay becomes the tap target instead of the hidden image.
                attachmentView = llOverlayAttach;

                bindAttachmentClick(attachmentView, position, itemType, reportAttachment, rlAttach, "report");

            } else if(itemType.equalsIgnoreCase("others")){

                // "others" pages get no click binding, so tapping them does nothing.
                llUnsupport.setVisibility(View.VISIBLE);
                imgAttach.setVisibility(View.GONE);
                imgAttach.setImageResource(R.drawable.icn_no_image);

                vvAttach.setVisibility(View.GONE);
                llOverlayAttach.setVisibility(View.GONE);
                pBar.setVisibility(View.GONE);

            }


            // The page view is added and returned as its key; isViewFromObject matches by identity
            // and destroyItem removes that same view.
            container.addView(view);
            return view;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Shows the spinner, then either shows the play overlay at once when there is no frame, or
     * sets the frame as the VideoView background first and then shows the overlay.
     */
    public void showVideoThumbnail(final VideoView videoView, String mVideoPath, final ProgressBar pBar, final LinearLayout llOverlay, Bitmap item){

        try {

            pBar.setVisibility(View.VISIBLE);

            videoView.setVisibility(View.VISIBLE);

            llOverlay.setVisibility(View.GONE);

            // With no frame the VideoView stays visible with no background and only the overlay
            // marks it as a video.
            if(item == null){
                pBar.setVisibility(View.GONE);
                llOverlay.setVisibility(View.VISIBLE);
            } else {

                try {
                    // Built with the fragment's resources so the bitmap is scaled for the screen
                    // density.
                    BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), item);
                    Log.d("ReportDetailFragmentNew", "done");
                    videoView.setBackground(backgroundImage);

                    pBar.setVisibility(View.GONE);
                    llOverlay.setVisibility(View.VISIBLE);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

    }


    /**
     * Binds the page area and the inner view to open the viewer at finalPosition with the given
     * category. viewImage must be an ImageView for "image" and "others" and a LinearLayout for
     * "video", or the cast throws.
     */
    private void bindAttachmentClick(View viewImage, int position, String view_type, String jsonList, RelativeLayout layoutmain, String attachmentCategory){

        //declare as final for listener

        final int finalPosition = position;
        final String attachmentList = jsonList;
        final RelativeLayout mainLayout = layoutmain;
        // This local shadows the field of the same name; here it holds the attachment category,
        // not the entry screen.
        final String fragmentFrom = attachmentCategory;

        // The page area opens the viewer for every type.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openAttachmentViewer(attachmentList, finalPosition, fragmentFrom);
            }
        });

        // The inner view gets the same action, so taps on it open the viewer too.
        if(view_type.equalsIgnoreCase("image")){

            ((ImageView) viewImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openAttachmentViewer(attachmentList, finalPosition, fragmentFrom);
                }
            });

        } else if(view_type.equalsIgnoreCase("others")){

            ((ImageView) viewImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openAttachmentViewer(attachmentList, finalPosition, fragmentFrom);
                }
            });

        } else if(view_type.equalsIgnoreCase("video")){

            ((LinearLayout) viewImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openAttachmentViewer(attachmentList, finalPosition, fragmentFrom);
                }
            });
        }

    }


    /**
     * If access is granted, the file opens at once and the global flag is set. Otherwise the user
     * is asked, shown an explanation, or sent to app settings, depending on the ActivityCompat.shouldShowRequestPermissionRationale check and the
     * stored flag.
     */
    public void checkStoragePermissionAndOpen(String attachmentFile, String attachmentType){

        //check if storage permission is granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The system says an explanation is due, so one is shown before asking; ALLOW requests
            // with code 102 and DENY only shows a toast.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // Title Properties
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60,50, 0, 0);

                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Nestwell storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        // The answer arrives in onRequestPermissionsResult, which retries the
                        // remembered file.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                102);
                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();

            } else {

                // The flag is false only until the first time storage access was found missing.
                if (!permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                    //first request, just ask for the permission
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

                } else {
                    //asked before, redirect to app settings
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Asked before and no explanation is due, so the user is sent to the app
                    // settings screen.
                    TextView title = new TextView(getActivity());
                    // Title Properties
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50, 0, 0);

                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Nestwell storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                            //Go to App Permissions Settings
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            // Started with code 103, so onActivityResult checks the permission
                            // again on return.
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    builder.show();
                }

            }

            // Written on every branch where access is missing, including the explanation dialog.
            // Example: first tap → plain request and the flag becomes true; a later tap with no
            // rationale due → the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();


        } else {

            //proceed to download or open existing file
            downloadOrOpen(attachmentFile, attachmentType);

            CommonUtilities.storagePermissionGranted = true;

        }


    }

    // Gets the first frame of the video at the given path
    public Bitmap extractVideoFrame(String videoPath){
        MediaMetadataRetriever mMMR = null;
        try{
            mMMR = new MediaMetadataRetriever();
            // The map overload is meant for network sources such as http URLs; an empty map adds
            // no request headers.
            mMMR.setDataSource(videoPath, new HashMap());
            return mMMR.getFrameAtTime();
        }
        catch(Exception e){
            e.printStackTrace();
            // Any failure, such as an unreachable source or an unsupported format, gives null, and
            // the detail task then leaves the video out of mediaItems.
            return null;
        }
        finally{
            // Release runs in finally whether or not a frame was read, freeing the retriever's
            // resources.
            try {
            if(mMMR != null) mMMR.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Opens a document from the public Download directory, downloading it first when no file with
     * that name exists there yet.
     */
    private void downloadOrOpen(final String attachmentFile, final String attachmentType) {

        // This local shadows the progressDialog field, so the detail dialog is left alone.
        ProgressDialog progressDialog;

        // The attachment's last path segment names the file in the public Download directory. For
        // example, "a.pdf" becomes "<Download dir>/a.pdf".
        final String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                + File.separator + attachmentFile.substring(attachmentFile.lastIndexOf("/") + 1);
        // When the value has no "/" at all, lastIndexOf returns -1, the substring starts at 0 and
        // the whole value becomes the file name.
        final File dlFile = new File(downloadPath);

        // Both branches end in openFile with the same path. The second one downloads the file first
        // (ReportDetailFragmentNew$29), with a progress dialog until the download ends.
        if (dlFile.exists()) {

            // An existing file of the same name is opened as is and not downloaded again.
            openFile(dlFile, attachmentType);

        } else {
            try {

                // Create progress dialog
                progressDialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.txt_title_downloading),
                        getActivity().getResources().getString(R.string.txt_document_downloading), true);

                // Final copy passed to the background thread, which is started with the fragment,
                // source, target file, type and this dialog.
                final ProgressDialog finalProgressDialog = progressDialog;

                // Start lengthy operation in a background thread
                new ReportDetailFragmentNew$29(this, attachmentFile, dlFile, attachmentType, finalProgressDialog).start();

            } catch (Exception e) {
                // If the dialog or thread cannot be started, the error is only logged and nothing
                // opens.
                Log.e("ERROR", "Error -> " + e.getMessage());
            }

        }

    }


    /**
     * Builds a content URI through the FileProvider authority, sets a MIME type from
     * attachmentType and starts a view intent; if no app can handle it, the failure dialog is
     * shown.
     */
    void openFile(File target, String attachmentType) {

        // The file must lie under a path the provider is configured to share, or getUriForFile
        // throws.
        Uri path = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", target);


        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces any flags; the read grant is added with addFlags below so it is kept.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (attachmentType) {
            case "doc":
                intent.setDataAndType(path, "application/msword");
                break;
            case "docx":
                // Word document
                intent.setDataAndType(path, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                break;
            case "ppt":
                // Powerpoint file
                intent.setDataAndType(path, "application/vnd.ms-powerpoint");
                break;
            case "pptx":
                // Powerpoint file
                intent.setDataAndType(path, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
                break;
            case "xls":
                // Excel file
                intent.setDataAndType(path, "application/vnd.ms-excel");
                break;
            case "xlsx":
                // Excel file
                intent.setDataAndType(path, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                break;
            case "pdf":
                // PDF file
                intent.setDataAndType(path, "application/pdf");
                break;
            case "txt":
                // Text file
                intent.setDataAndType(path, "text/plain");
                break;
            case "png":
                // Image file
                intent.setDataAndType(path, "image/*");
                break;
            case "jpg":
                // Image file
                intent.setDataAndType(path, "image/*");
                break;
            case "mov":
                // Video file
                intent.setDataAndType(path, "video/*");
                break;
            case "mp4":
                // Video file
                intent.setDataAndType(path, "video/*");
                break;

            default:
                // Other application
                intent.setDataAndType(path, "application/*");
                break;
        }

        // Lets the receiving app read the content URI, which it could not open without this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // ActivityNotFoundException means no installed app accepts this type; it is caught and
            // the failure dialog is shown.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

            //display alert dialog
            showOpenFailedDialog();
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }


    /**
     * Single-button alert telling the user the file could not be opened; OK only dismisses it.
     */
    private void showOpenFailedDialog(){

        //Set up dialog view with inflated custom view
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = dialogLayout.findViewById(R.id.layout_root);
        ImageView iconView = dialogLayout.findViewById(R.id.img_icon);
        Button okButton = dialogLayout.findViewById(R.id.btn_ok);
        TextView messageView = dialogLayout.findViewById(R.id.tv_msg);

        //display background color by layer
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try{

            iconView.setImageResource(R.drawable.icon_alert);
            messageView.setText(getResources().getString(R.string.txt_file_failed_open_msg));

        } catch (Exception ex){
            Log.e("ReportDetailFragmentNew", ""+ex.getMessage());
        }

        // Stored in the shared dialog field so the OK listener can dismiss it.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });

    }

    /**
     * Only page selection matters here; scroll callbacks are left empty.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Positions start at 0, so 1 is added. Example: the third of 5 pages shows 3/5; the
            // total comes from mediaItems, which matches the adapter's copy until the next reload
            // clears it.
            pageCountView.setText((position + 1) + "/" + mediaItems.size());
        }
    };

}
