package com.ixririx.pruksa.fragment;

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
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.pruksa.fragment.Admin.EventSendNoticeFragment;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.DateUtils;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventNoticeListingFragment extends Fragment {

    /**
     * Built in onCreate and used there only to read the stored user details.
     */
    private SessionManager session;
    /**
     * Copied from the session's "token" entry in onCreate and sent as sToken with the notice
     * request.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    /**
     * Raw user type from the session, mapped to userRole in onCreate.
     */
    private String userType = "";
    private String pendingText = "";

    //Interface variables...
    private ImageButton backButton;
    /**
     * Receives one inflated row per notice in list order, and is emptied before each rebuild in
     * onPostExecute.
     */
    private LinearLayout parentLayout;
    private ImageButton addButton;
    /**
     * These row view references are reassigned by every addNoticeView call, so after a rebuild
     * they point at the views of the last row built.
     */
    private LinearLayout adminRemarkLayout;
    private RecyclerView attachmentRecycler;
    private RecyclerView.Adapter attachmentAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private TextView updaterText;
    private TextView updatedDateText;
    private TextView updateDescText;
    private LinearLayout llUpdateTop;
    private ImageView adminPhotoView;
    private View dividerView;
    /**
     * Holds the upload-failed dialog so the OK button's listener can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Result map from WebService.sendRequest, written on the background thread of
     * GetEventNoticesTask.
     */
    HashMap<String, Object> response;

    //Web service datas....
    Boolean success;
    ProgressDialog progressDialog;
    ImageLoader imageLoader = ImageLoader.getInstance();
    Bitmap photoBitmap = null;
    /**
     * Replaced with a fresh instance at the start of every doInBackground run, so parameters from
     * an earlier request never carry over.
     */
    RequestParams requestParams = new RequestParams();
    JSONArray dataArray;
    /**
     * One map per notice with keys noticeId, name, gender, photo (a Bitmap or null), message,
     * createdtime and attachment, kept in server order and cleared by loadEventNotices before each
     * fetch.
     */
    ArrayList<HashMap<String, Object>> noticeList = new ArrayList<>();
    /**
     * Maps a noticeId to its raw attachment JSON text, or to the string "null" when the server
     * sent an empty string, and this raw text is what the viewer activity receives.
     */
    HashMap<String, String> noticeAttachments = new HashMap<>();
    /**
     * Maps a noticeId to its parsed attachment maps; every row's adapter shares this one map and
     * reads only its own key.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> attachmentsByNotice = new HashMap<>();

    //Notice variables....
    private int eventId;
    private String fragmentFrom = "";
    private String fragmentFromRoot = "";
    /**
     * Set to "ADMIN" for OWNER or STAFF and "RESIDENT" for RESIDENT or RESIDENTOWNER, and left
     * empty for any other user type; it is sent as sType and gates the add button.
     */
    private String userRole = "";
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment, which is where pollTask runs.
     */
    Handler handler = new Handler();
    /**
     * Current download poller, removed in onDestroy so no status check runs after the fragment is
     * gone.
     */
    Runnable pollTask = null;
    /**
     * These two fields remember the last tapped attachment so the permission callbacks (request
     * codes 102 and 103) can start its download later.
     */
    private String downloadName = "";
    private String downloadType = "";
    private boolean permissionRequested = false;
    String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Resolved path of the file most recently picked in onActivityResult.
     */
    private String filePath = "";
    /**
     * Files picked for upload, each a map with attachmentType, attachmentFile and attachmentName.
     */
    ArrayList<HashMap<String, String>> pendingAttachments = new ArrayList<>();
    private String pendingLabel = "";
    /**
     * The "permissionStatus" preferences, keyed by permission name; the storage entry turns true
     * after the first time checkStoragePermission finds the permission missing.
     */
    private SharedPreferences prefs;
    private boolean downloadStarted = false;
    /**
     * Cleared in onCreate when the NEIGHBOUR_MANAGE_EVENT role manager denies permission, which
     * hides the add button.
     */
    private boolean canAddNotice = true;
    private AccountSettingManager accountSettings;

    /**
     * Inflates the layout, hides the action bar, then finds the views before attaching listeners
     * to them; swapping initViews and setClickListeners would attach listeners to null fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_notice_listing, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
        initViews(view);
        setClickListeners();
        return view;
    }

    /**
     * Reads userRole and canAddNotice, both set in onCreate, which runs before onCreateView, so
     * the button's visibility reflects the current user.
     */
    public void initViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.ib_navigate_back);
        addButton = (ImageButton) view.findViewById(R.id.img_add_notice);
        parentLayout = (LinearLayout) view.findViewById(R.id.ll_parent_notice);
        if (userRole.equalsIgnoreCase("ADMIN") && canAddNotice) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the session data, role and arguments and starts the notice fetch before any view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        session.redirectToLogin();
        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        //Get User Role... Admin or Resident...
        if (userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
            userRole = "ADMIN";
        } else if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userRole = "RESIDENT";
        }

        progressDialog = new ProgressDialog(getActivity());
        // Arguments are optional; without them both origin strings stay empty and eventId stays 0.
        Bundle b = getArguments();
        if (b != null) {
            fragmentFrom = b.getString("FRAGMENT_FROM");
            fragmentFromRoot = b.getString("FRAGMENT_FROM_ROOT");
            eventId = b.getInt("EventId");
            Log.d("EventNoticeListingFragment", "bundle: " + b);
        }
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        prefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        accountSettings.getAvailabilityMap();

        // The add permission is withdrawn only when system roles are active and the manager map is
        // not empty; this has to happen before initViews reads canAddNotice.
        if (CommonUtilities.hasSystemRole && !CommonUtilities.systemRoleManagers.isEmpty()) {
            if (!CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").hasPermission()) {
                canAddNotice = false;
            }
        }

        // Started here rather than in onCreateView, so the request is already running while the
        // view is built.
        loadEventNotices();

    }

    /**
     * Checks device connectivity first and host reachability second; either failure dismisses the
     * shared progress dialog and shows a message without touching noticeList.
     */
    public void loadEventNotices() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // Cleared on the main thread before the task starts, so a reload replaces the
                // notices instead of appending a second copy.
                noticeList.clear();
                // Receives the token, eventId and userRole values held at this moment; changing
                // those fields later does not affect a request already started.
                GetEventNoticesTask getEventNoticesTask = new GetEventNoticesTask("getEventNotices", token, eventId, userRole);
                getEventNoticesTask.execute(new Void[0]);
                CommonUtilities.loggedOutFlag = false;
            } else { //If server down...
                CommonUtilities.dismissProgressDialog();
                String stringMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), stringMessage, false);
            }
        } else { //Check for connectivity...
            CommonUtilities.dismissProgressDialog();
            String stringMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), stringMessage, false);
        }
    }

    /**
     * Wires the back and add buttons and needs initViews to have run first.
     */
    public void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to whatever fragment sits below on the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        // Opens the send-notice screen for the same event, telling it this fragment is the origin
        // and passing the root origin through unchanged.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new EventSendNoticeFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "EventNoticeListingFragment");
                args.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                args.putInt("EventId", eventId);
                fragment.setArguments(args);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Uses add plus hide rather than replace, so this fragment keeps its view and rows
                // while hidden, and the named back-stack entry brings it back when the back stack
                // is popped.
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.hide(EventNoticeListingFragment.this);
                fragmentTransaction.addToBackStack("EventNoticeListingFragment");
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Builds one row from noticeList at the given index, which must be valid, and appends it to
     * parentLayout; lastest is true only for the final row and hides that row's divider.
     */
    public void addNoticeView(int position, boolean lastest) {
        View views = LayoutInflater.from(getContext()).inflate(R.layout.list_report_admin_remark, null);
        adminRemarkLayout = (LinearLayout) views.findViewById(R.id.ll_admin_remark);
        llUpdateTop = (LinearLayout) views.findViewById(R.id.ll_update_top);
        adminPhotoView = (ImageView) views.findViewById(R.id.img_admin_photo);
        updaterText = (TextView) views.findViewById(R.id.tv_updater);
        updatedDateText = (TextView) views.findViewById(R.id.tv_updated_datetime);
        updateDescText = (TextView) views.findViewById(R.id.tv_update_desc);
        attachmentRecycler = (RecyclerView) views.findViewById(R.id.rv_attachment);
        dividerView = views.findViewById(R.id.viewDrawerGroupView3);

        // Each row gets its own horizontal LinearLayoutManager, so attachments scroll sideways
        // inside the row.
        attachmentRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecycler.setLayoutManager(layoutManager);

        // Values come back as Object and are cast; photo is the Bitmap loaded in the background,
        // or null.
        String noticeId = (String) noticeList.get(position).get("noticeId");
        String name = (String) noticeList.get(position).get("name");
        String gender = (String) noticeList.get(position).get("gender");
        Bitmap photo = (Bitmap) noticeList.get(position).get("photo");
        String notice = (String) noticeList.get(position).get("message");
        String createdtime = (String) noticeList.get(position).get("createdtime");
        String attachment = (String) noticeList.get(position).get("attachment");

        // A loaded photo wins; otherwise "F" in any case gives the female default, and "M" or any
        // other value gives the male default.
        if (photo != null) {
            try {
                adminPhotoView.setImageBitmap(photo);
            } catch (Exception e) {
                Log.e("EventNoticeListingFragment", "image loader Error :" + e.getMessage());
            }
        } else {
            // gender comes from JSONObject.getString, which returns the text "null" rather than
            // null for a JSON null, so this call does not see a null reference.
            if (gender.equalsIgnoreCase("M")) {
                adminPhotoView.setImageResource(R.drawable.default_photo_male_user);
            } else if (gender.equalsIgnoreCase("F")) {
                adminPhotoView.setImageResource(R.drawable.default_photo_female_user);
            } else {
                adminPhotoView.setImageResource(R.drawable.default_photo_male_user);
            }
        }

        updaterText.setText(name);
        // Reformats the server time by dropping the hyphens and keeping the time part, going from
        // "dd-MMM-yyyy, hh:mm a" to "dd MMM yyyy, hh:mm a".
        updatedDateText.setText(DateUtils.convertDate("dd-MMM-yyyy, hh:mm a", "dd MMM yyyy, hh:mm a", createdtime));
        updateDescText.setText(CommonUtilities.decodeText(notice));

        // The attachment text is raw JSON; the literal "null" skips the strip, while an empty
        // string reaches the JSONArray constructor, throws JSONException and is only printed.
        if (!attachment.equalsIgnoreCase("null")) {
            try {
                ArrayList<HashMap<String, Object>> attachmentList = new ArrayList<>();

                JSONArray attachmentJarray = new JSONArray(attachment);

                // An empty array adds nothing, so the recycler keeps whatever visibility the
                // layout gives it.
                if (attachmentJarray.length() > 0) {

                    for (int j = 0; j < attachmentJarray.length(); j++) {
                        JSONObject noticeAttObj = attachmentJarray.getJSONObject(j);
                        String remarkAttId = noticeAttObj.getString("attachmentid");
                        String resrcAttName = noticeAttObj.getString("attachmentname");
                        String resrcAttType = noticeAttObj.getString("attachmenttype");
                        String resrcFileName = noticeAttObj.getString("attachment");

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("attachmentid", remarkAttId);
                        map.put("attachmentname", resrcAttName);
                        map.put("attachmenttype", resrcAttType);
                        // An entry whose file name is "null" or empty is still listed, but without
                        // filetype and attachmentfile keys.
                        if (!resrcFileName.equals("null") && !resrcFileName.equals("")) {
                            // Extensions match case-insensitively, so "MP4" is classed as video
                            // and "JPEG" as image; anything unrecognised becomes document.
                            if (resrcAttType.equalsIgnoreCase("png") ||
                                    resrcAttType.equalsIgnoreCase("pneg") ||
                                    resrcAttType.equalsIgnoreCase("jpg") ||
                                    resrcAttType.equalsIgnoreCase("jpeg")) {
                                map.put("filetype", "image");
                            } else if (resrcAttType.equalsIgnoreCase("avi") ||
                                    resrcAttType.equalsIgnoreCase("flv") ||
                                    resrcAttType.equalsIgnoreCase("wmv") ||
                                    resrcAttType.equalsIgnoreCase("mov") ||
                                    resrcAttType.equalsIgnoreCase("mp4")) {
                                map.put("filetype", "video");
                            } else {
                                map.put("filetype", "document");
                            }
                            map.put("attachmentfile", resrcFileName);
                        }
                        attachmentList.add(map);
                    }
                    // Stored under the noticeId; a repeated noticeId replaces the earlier list,
                    // and because adapters read the shared map when binding, the earlier row then
                    // shows the later list.
                    attachmentsByNotice.put(String.valueOf(noticeId), attachmentList);
                    // The adapter receives the whole shared map plus the key it should read, not a
                    // copy of this one list.
                    attachmentAdapter = new AttachmentAdapter(String.valueOf(noticeId), attachmentsByNotice);
                    attachmentAdapter.notifyDataSetChanged();

                    attachmentRecycler.setVisibility(View.VISIBLE);
                    attachmentRecycler.setAdapter(attachmentAdapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only the final row loses its divider, so the list has no trailing line.
        if (lastest) {
            dividerView.setVisibility(View.GONE);
        }

        // Appended at the end, so rows appear in the order of noticeList.
        parentLayout.addView(views);
    }

    /**
     * Sends the whole notice's raw attachment JSON with the tapped index and the "progress"
     * category; the index counts every attachment in that notice, documents included.
     */
    public void openAttachmentViewer(String file, int position, String slideshow) {
        Intent attachIntent = new Intent(getActivity(), ViewImageVideoViewPagerActivity.class);
        attachIntent.putExtra("attachment_list", file);
        attachIntent.putExtra("attachment_position", position);
        attachIntent.putExtra("attachment_category", slideshow);
        getActivity().startActivity(attachIntent);
    }

    /**
     * Runs the notice request and parsing in doInBackground and rebuilds the rows in
     * onPostExecute, writing the fragment's response, success, dataArray, noticeList and
     * noticeAttachments fields along the way.
     */
    public class GetEventNoticesTask extends AsyncTask<Void, Void, Boolean> {

        WebService wbControl = new WebService();
        private final String action;
        private final String token;
        private final int eventId;
        private final String userRole;

        /**
         * Captures the request values at construction so the in-flight request does not depend on
         * later changes to the fragment's fields.
         */
        GetEventNoticesTask(String action, String token, int eventId, String userRole) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.userRole = userRole;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The request carries four parameters: sAction, sToken, iEventId and sType.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iEventId", eventId);
            requestParams.put("sType", userRole);
            response = wbControl.sendRequest(requestParams);
            // Boolean.parseBoolean returns true only for "true" in any case, so any other value
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    // A JSONException part way through keeps the notices parsed so far, and
                    // because success stays true they are still shown.
                    dataArray = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObj = dataArray.getJSONObject(i);

                        String noticeId = dataObj.getString("noticeId");
                        String name = dataObj.getString("name");
                        String gender = dataObj.getString("gender");
                        String photo = dataObj.getString("photo");
                        String message = dataObj.getString("message");
                        String createdtime = dataObj.getString("createdtime");
                        Bitmap bitmap = null;

                        // Loaded synchronously, which is possible only because this runs off the
                        // main thread; "null" or an empty URL leaves the bitmap null so the gender
                        // default is used.
                        if (!photo.equals("null") && !photo.equals("")) {
                            bitmap = imageLoader.loadImageSync(photo);
                        }

                        String attachment = dataObj.getString("attachment");
                        // An empty attachment is stored as "null" in noticeAttachments, while the
                        // row map keeps the empty string as received.
                        if (!attachment.equalsIgnoreCase("")) {
                            noticeAttachments.put(noticeId, attachment);
                        } else {
                            noticeAttachments.put(noticeId, "null");
                        }

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("noticeId", noticeId);
                        map.put("name", name);
                        map.put("gender", gender);
                        map.put("photo", bitmap);
                        map.put("message", message);
                        map.put("createdtime", createdtime);
                        map.put("attachment", attachment);
                        noticeList.add(map);
                    }
                } catch (JSONException e) {
                    Log.e("EventNoticeListingFragment", action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException npe) {
                    Log.e("EventNoticeListingFragment", "Webservice " + action + " returns null. Error: " + npe);
                }
            }
            // Reports the server's flag, not whether parsing completed.
            return success;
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
        protected void onPostExecute(final Boolean success) {
            // Dismissed before the isAdded check, so the dialog closes even if the fragment has
            // been detached meanwhile.
            progressDialog.dismiss();
            // Views are rebuilt only when isAdded() holds and the request succeeded. A failed request
            // keeps the rows already on screen.
            if (isAdded() && success) {
                try {
                    // Emptied first so a reload does not leave the rows of the previous fetch
                    // above the new ones.
                    parentLayout.removeAllViews();

                    Log.d("EventNoticeListingFragment", "eventnoticelist: " + noticeList);
                    if (noticeList.size() > 0) {
                        boolean lastest = false;
                        for (int n = 0; n < noticeList.size(); n++) {
                            // lastest turns true only at the last index; with three notices, rows
                            // 0 and 1 keep their divider and row 2 does not.
                            if (noticeList.size() - 1 == n) {
                                lastest = true;
                            }
                            addNoticeView(n , lastest);
                        }
                    }
                } catch (Exception e) {
                    // An exception stops the loop, so rows added before the failing one stay on
                    // screen.
                    Log.e("EventNoticeListingFragment", "1Error :" + e.getMessage());
                }
            }
        }
    }

    /**
     * Turns a picked Uri into a file-system path, handling document Uris from the three system
     * providers, then plain content and file Uris, and returns null when nothing resolves.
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
                // The document id has the form "primary:Download/a.pdf", and the part after the
                // colon is appended to the external storage root. An id without a colon throws
                // here.
                // Other volumes fall through to the resolver query below.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // The document id is parsed as a long, so a non-numeric id throws
                // NumberFormatException outside the try below and reaches the caller.
                final String id = DocumentsContract.getDocumentId(uri);
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                // An id such as "image:42" picks the image table and queries row 42; an unknown
                // type keeps the document Uri but still applies the _id selection.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selection = "_id=?";
                selectionArgs = new String[] { split[1] };
            }
        }
        // For content Uris only the DATA column is read, and the first row's value is returned.
        if ("content".equalsIgnoreCase(uri.getScheme())) {

            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(columnIndex);
                }
            } catch (Exception e) {
            } finally {
                // Closed in finally, so the cursor is released on the return path as well as on
                // failure.
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already carries the path.
            return uri.getPath();
        }

        // Reached for other schemes, an empty cursor or a failed query.
        return null;
    }

    /**
     * Each of these three checks compares the Uri's authority with a fixed system-provider
     * authority, and a null authority gives false.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Lists the attachments of one notice by reading attachmentMap under noticeId at bind and
     * count time, so it always shows whatever list the shared map holds for that key.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        private String noticeId;
        private HashMap<String, ArrayList<HashMap<String, Object>>> attachmentMap = new HashMap<>();

        public AttachmentAdapter(String noticeId, HashMap<String, ArrayList<HashMap<String, Object>>> attachmentList) {
            this.noticeId = noticeId;
            this.attachmentMap = attachmentList;
            Log.d("EventNoticeListingFragment", "attachlist: "+attachmentList.size()+attachmentList);
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;
            public ImageView removeView;
            public TextView nameView;
            public RelativeLayout containerView;


            public ViewHolder(View v) {
                super(v);
                iconView = (ImageView) v.findViewById(R.id.img_photo);
                removeView = (ImageView) v.findViewById(R.id.img_remove);
                nameView = (TextView)v.findViewById(R.id.tv_attach_name);
                containerView = (RelativeLayout) v.findViewById(R.id.innerContainer);
            }
        }

        /**
         * Inflates one attachment tile per item from the grid_item_attachment2 layout.
         */
        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment2, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(AttachmentAdapter.ViewHolder holder, final int position) {

            // The icon depends on the extension, ignoring case; only png and jpg get the image
            // icon here, so "jpeg" shows the generic icon and on tap takes the download path.
            final String attachmentType = (String) attachmentMap.get(noticeId).get(position).get("attachmenttype");
            String attachmentName = (String) attachmentMap.get(noticeId).get(position).get("attachmentname");
            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
                holder.iconView.setImageResource(R.drawable.resources_doc);
            } else if (attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")) {
                holder.iconView.setImageResource(R.drawable.resources_excel);
            } else if (attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")) {
                holder.iconView.setImageResource(R.drawable.resources_ppt);
            }  else if (attachmentType.equalsIgnoreCase("pdf")) {
                holder.iconView.setImageResource(R.drawable.resources_pdf);
            } else if (attachmentType.equalsIgnoreCase("txt")) {
                holder.iconView.setImageResource(R.drawable.resources_txt);
            } else if (attachmentType.equalsIgnoreCase("png") ||
                    attachmentType.equalsIgnoreCase("jpg")) {
                holder.iconView.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equalsIgnoreCase("avi") ||
                    attachmentType.equalsIgnoreCase("flv") ||
                    attachmentType.equalsIgnoreCase("wmv") ||
                    attachmentType.equalsIgnoreCase("mov") ||
                    attachmentType.equalsIgnoreCase("mp4")) {
                holder.iconView.setImageResource(R.drawable.resources_video);
            } else {
                holder.iconView.setImageResource(R.drawable.resources_other);
            }
            // The remove control is hidden because this list only displays attachments.
            holder.removeView.setVisibility(View.GONE);

            holder.nameView.setText(attachmentName);

            final String attachmentFile = (String) attachmentMap.get(noticeId).get(position).get("attachmentfile");

            // The type and file are captured as finals when the tile is bound, so the click uses
            // the values of the item at this position.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!attachmentType.equalsIgnoreCase("doc") && !attachmentType.equalsIgnoreCase("docx") &&
                            !attachmentType.equalsIgnoreCase("xls") && !attachmentType.equalsIgnoreCase("xlsx") &&
                            !attachmentType.equalsIgnoreCase("ppt") && !attachmentType.equalsIgnoreCase("pptx") &&
                            !attachmentType.equalsIgnoreCase("pdf") && !attachmentType.equalsIgnoreCase("txt")) {
                        // Only png and jpg open in the viewer, which receives the notice's raw
                        // attachment JSON rather than the single file.
                        if (attachmentType.equalsIgnoreCase("png") ||
                                attachmentType.equalsIgnoreCase("jpg")) {
                            Log.d("EventNoticeListingFragment", "remark_attachment_array.get(progressId): " + noticeAttachments.get(noticeId));
                            openAttachmentViewer(noticeAttachments.get(noticeId), position, "progress");
                            return;
                        }
                        if (attachmentType.equalsIgnoreCase("avi") ||
                                attachmentType.equalsIgnoreCase("flv") ||
                                attachmentType.equalsIgnoreCase("wmv") ||
                                attachmentType.equalsIgnoreCase("mov") ||
                                attachmentType.equalsIgnoreCase("mp4")) {
                            openAttachmentViewer(noticeAttachments.get(noticeId), position, "progress");
                            return;
                        }
                    }
                    // Documents and any other type are downloaded and opened
                    checkStoragePermission(attachmentFile, attachmentType);
                    downloadName = attachmentFile;
                    downloadType = attachmentType;
                }
            });

        }

        // Return the size of your attachments (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Counts the list under this adapter's noticeId in the shared map.
            return attachmentMap.get(noticeId).size();
        }
    }

    /**
     * Handles two request codes: 103 for the return from the app settings screen and 1 for a
     * picked attachment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; the permission itself is checked again, and the remembered
        // attachment is downloaded only if storage access is now granted.
        if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                downloadFile(downloadName, downloadType);
            }
        } else if (requestCode == 1) { // attachment data selection
            try {
                // Any failure in this branch, such as a null intent or a path that cannot be
                // resolved, is caught and only printed, so nothing is added.
                Uri selectedimg = data.getData();
                filePath = getFilePath(getActivity(), selectedimg);
                File files = new File(filePath);
                // Compared in bytes, so any file over 25 MiB is rejected.
                Long length = files.length();
                HashMap<String, String> map = new HashMap<>();
                // The limit is 25 × 1048576 = 26,214,400 bytes; a file of exactly that size is
                // accepted and one byte more shows the ATT failure dialog.
                if (length > 25L * 1048576) {
                    showUploadFailedDialog("ATT");
                } else {
                    // A path without a dot makes lastIndexOf return -1, so this substring throws
                    // and the file is not added.
                    Log.d("EventNoticeListingFragment", "format: " + filePath.substring(filePath.lastIndexOf(".")));
                    // For a path ending in "/Download/a.pdf" the type becomes "pdf" and the name
                    // "a.pdf".
                    String type = filePath.substring(filePath.lastIndexOf(".")+1);
                    map.put("attachmentType", type);
                    map.put("attachmentFile", filePath);
                    map.put("attachmentName", filePath.substring(filePath.lastIndexOf("/")+1));
                    pendingAttachments.add(map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When storage access is granted it downloads at once; otherwise it explains and requests when
     * a rationale is due, requests directly the first time, or, after an earlier request, offers
     * the app settings screen.
     */
    public void checkStoragePermission(final String fileName, final String fileType) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                // Html.fromHtml renders the bold heading and the line break in the dialog message.
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets estatia storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The fragment's own requestPermissions is used, so the answer arrives in
                        // this fragment's onRequestPermissionsResult under code 102.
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
            } else if (!prefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets estatia storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, " +
                        "click App Settings below and activate Storage under the Permissions menu."));

                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        // The settings screen returns through onActivityResult under code 103,
                        // which checks the permission again.
                        startActivityForResult(i, 103);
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
            // Written in all three not-granted branches; commit writes synchronously, so the next
            // call already sees true.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            downloadFile(fileName, fileType);
            CommonUtilities.popupShownFlag = true;
        }
    }

    /**
     * Only code 102 is handled; a grant downloads the remembered attachment, and a denial either
     * explains and offers another request or shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                downloadFile(downloadName, downloadType);
                //permission granted
                // Here, that it has permission and
                // do the actions required..

            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    // You Can Customise your Title here
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets estatia store and access information like photos on your phone and its SD card.");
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

    private void downloadFile(final String fileName, final String fileType) {
        // The target is the public Downloads directory plus the last path segment of fileName, so
        // a name ending in "/docs/report.pdf" gives Downloads/report.pdf.
        final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final String filePath = downloadDir.getPath()+File.separator+fileName.substring(fileName.lastIndexOf("/") + 1);
        final File file = new File(filePath);
        // Names that resolve outside Downloads are refused; a last segment of ".." resolves to the
        // parent, and a name ending in "/" leaves the directory itself, and both fail the check.
        if (!isInsideDirectory(downloadDir, file)) {
            Log.e("ERROR", "Error -> invalid attachment file name");
            return;
        }
        // An existing file with the same name is opened without downloading again, whatever
        // download produced it.
        if (file.exists()) {
            openFile(file, fileType);
        } else {
            try {
                // Shown on the main thread before the worker starts; it is indeterminate and
                // closed by the poller or the error paths.
                final ProgressDialog downloadDlg=ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.txt_title_downloading), getActivity().getResources().getString
                        (R.string.txt_document_downloading),true);
                // The worker only enqueues the request; the status polling runs through the
                // handler.
                Thread t = new Thread() {
                    public void run() {
                        try {
                            // Creates the Downloads directory first so the destination set below
                            // exists.
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            final DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Only spaces are encoded, as %20; other characters in the URL pass
                            // through unchanged.
                            final Uri Download_Uri = Uri.parse(fileName.replace(" ", "%20"));
                            final DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                            // The title and destination both use the file name that passed the
                            // directory check.
                            request.setTitle(file.getName())
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.getName())
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                            final long downloadId = downloadManager.enqueue(request);

                            // Polls the download status every second until it finishes or fails
                            pollTask = new Runnable() {
                                @Override
                                public void run() {
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(downloadId);

                                    // All five states are allowed by the filter, so the row for
                                    // this id is found in any state.
                                    query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
                                    Cursor c = downloadManager.query(query);
                                    // Only the first row of the query is read. An empty cursor
                                    // ends the polling and closes the dialog.
                                    if (c.moveToFirst()) {
                                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        switch (status) {
                                            case DownloadManager.STATUS_PAUSED:
                                            case DownloadManager.STATUS_PENDING:
                                            case DownloadManager.STATUS_RUNNING:
                                                // While the download is paused, pending or running,
                                                // the same poller runs again 1000 ms later.
                                                handler.postDelayed(this, 1000);
                                                break;
                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                // No break follows, so after opening the file
                                                // control continues into the failed case, and both
                                                // outcomes dismiss the dialog and drop pending
                                                // polls.
                                                openFile(file, fileType);
                                            case DownloadManager.STATUS_FAILED:
                                                downloadDlg.dismiss();
                                                handler.removeCallbacks(pollTask);
                                                break;
                                        }
                                    } else {
                                        downloadDlg.dismiss();
                                    }
                                    c.close();

                                }
                            };
                            // The first status check runs one second after the request is
                            // enqueued.
                            handler.postDelayed(pollTask, 1000);
                        } catch (Exception e) {
                            // A failure before polling begins, such as an invalid Uri, is logged
                            // and closes the dialog.
                            Log.e("ERROR", "Error -> " + e.getMessage());
                            downloadDlg.dismiss();
                        }
                    }
                };
                t.start();
            } catch (Exception e) {
                Log.e("ERROR", "Error -> " + e.getMessage());
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the appended separator
     * keeps a sibling such as "Downloads2" from matching "Downloads", and an IOException counts as
     * outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shares the file through the FileProvider authority with a MIME type chosen from the
     * extension and grants the viewer read access; if no app handles the intent, it is only
     * logged.
     */
    private void openFile(File file, String fileType) {
        // getUriForFile throws IllegalArgumentException when the file is not under a path
        // configured for this authority.
        Uri path = FileProvider.getUriForFile(getActivity(),"com.ixririx.pruksa.provider", file);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String mime = "application/*";
        switch (fileType) {
            case "docx":
                mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                pdfIntent.setDataAndType(path, mime);
                break;
            case "doc":
                mime = "application/msword";
                pdfIntent.setDataAndType(path, mime);
                break;
            case "xlsx":
                mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                pdfIntent.setDataAndType(path, mime);
                break;
            case "xls":
                mime = "application/vnd.ms-excel";
                pdfIntent.setDataAndType(path, mime);
                break;
            case "pdf":
                mime = "application/pdf";
                pdfIntent.setDataAndType(path, mime);
                break;
            case "txt":
                mime = "text/plain";
                pdfIntent.setDataAndType(path, mime);
                break;
            case "jpg":
            case "png":
                pdfIntent.setDataAndType(path, "image/*");
                break;
            case "mp4":
            case "mov":
                pdfIntent.setDataAndType(path, "video/*");
                break;
            case "pptx":
                mime = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                pdfIntent.setDataAndType(path, mime);
                break;
            case "ppt":
                mime = "application/vnd.ms-powerpoint";
                pdfIntent.setDataAndType(path, mime);
                break;
            default:
                pdfIntent.setDataAndType(path, mime);
                break;
        }
        // Without this grant the receiving app could not read the content Uri.
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * Shows a one-button alert whose text depends on the category, "ANN" or "ATT"; any other
     * category keeps the layout's default text.
     */
    private void showUploadFailedDialog(String category){
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(true);
        final LinearLayout ll = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView iconImg = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msgText = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The rounded backgrounds are applied only on Lollipop and later; older versions keep the
        // layout's own backgrounds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try{
            iconImg.setImageResource(R.drawable.icon_alert);
            String errorMsg;
            if (category.equalsIgnoreCase("ANN")){
                 errorMsg = getResources().getString(R.string.txt_upload_announcement_failed_msg);
                msgText.setText(errorMsg);
            } else if (category.equalsIgnoreCase("ATT")) {
                 errorMsg = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                msgText.setText(errorMsg);
            }

        }
        catch (Exception e){
            Log.e("EventNoticeListingFragment",""+e.getMessage());
        }

        // Stored in the field that the OK listener reads when clicked, so the button dismisses
        // whichever dialog the field holds at that moment.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending status poll so the handler does not keep querying the download or
        // opening files after the fragment is destroyed.
        handler.removeCallbacks(pollTask);
    }

}
