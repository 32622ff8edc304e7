/*
 * Shows the comments of one panic event as a paged list, fetched 20 rows at a time from the web
 * service, with each row's commenter photo, a reformatted date, the comment text and a grid of
 * attachments. onCreate reads the session and arguments, and bindViews starts the first load.
 * GetPanicCommentsTask parses rows off the main thread and appends them to the comments list that
 * CommentAdapter displays. Scrolling to the bottom of a full page requests the next page, and
 * pull-to-refresh starts over at offset 0. Tapping an attachment either opens the image or video
 * viewer, or goes through the storage permission flow into downloadAndOpen, which saves the file
 * to public Downloads through DownloadManager, polls it every second on the main-thread handler
 * and hands the result to openFile. pendingFile and pendingFileType carry the tapped attachment
 * across the permission and settings callbacks.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.activity.ViewImageVideoActivity;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.AccountSettingManager;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanicEventViewAllCommentsFragment extends Fragment {

    /**
     * Sent as sAction on every page request; doInBackground parses rows only when the task's
     * action is this same field, and tasks built by loadComments always pass it.
     */
    private String actionName = "getPanicComments2";
    /**
     * Session values filled in onCreate; the token is sent as sToken with every page request, and
     * userType decides whether the add-comment button's visibility is set in bindViews.
     */
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String userId = "";
    private String fragmentFrom = "";
    /**
     * Passed unchanged to the add-comment fragment so that screen receives the same root origin
     * this one was given.
     */
    private String fragmentFromRoot = "";

    /**
     * Preferences file whose entry under the storage permission name records that a request has
     * been made before; requestStoragePermission reads it to choose between asking the system
     * directly and sending the user to app settings.
     */
    private SharedPreferences sharedPreferences;
    private AccountSettingManager accountSettingManager;

    /**
     * Both are replaced for every row with attachments in getView; each row's RecyclerView keeps
     * its own instances, and these fields only hold the latest ones.
     */
    private GridLayoutManager gridLayoutManager;
    private RecyclerView.Adapter attachmentAdapter;

    private SessionManager sessionManager;
    /**
     * Shared loading dialog, shown by each page task's onPreExecute and dismissed in its
     * onPostExecute.
     */
    ProgressDialog progressDialog;

    private ImageButton navigateBackButton;
    private ImageButton addCommentButton;
    private ListView commentsListView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout rootLayout;
    private TextView hostNameView;

    /**
     * Kept as a field so the OK button listener in showOpenFailedDialog can dismiss the dialog it
     * was created for.
     */
    private AlertDialog fileAlertDialog;

    private String panicId="";

    /**
     * One RequestParams reused by every page task; each task puts the same five keys, so its
     * values overwrite those of the previous request.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Written by doInBackground and read by onPostExecute of the same task to decide whether to
     * append the parsed page.
     */
    HashMap<String, Object> response;
    Boolean success;
    String error;
    /**
     * The list backing CommentAdapter; it grows only on the main thread in onPostExecute and is
     * emptied on pull-to-refresh.
     */
    ArrayList<HashMap<String, Object>> comments = new ArrayList<HashMap<String, Object>>();
    JSONArray commentsJson;
    /**
     * Scratch fields overwritten for each parsed row in doInBackground; the values that matter are
     * copied into each row's map before the next row is read.
     */
    private String commenterName;
    private String commenterGender;
    private String commenterPhoto;
    private String commentText;
    private String commentDate;
    private String attachmentJson;
    /**
     * Replaced with a new list for every parsed row, so each comment map keeps its own attachment
     * list rather than one shared list.
     */
    ArrayList<HashMap<String,Object>> attachments = new ArrayList<HashMap<String,Object>>();
    private String attachmentName;
    private String attachmentType;
    private String attachmentFile;

    CommentAdapter commentAdapter = null;

    /**
     * The scroll listener treats a row count that is an exact multiple of this size as a sign that
     * another page may exist.
     */
    final int pageSize = 20;
    /**
     * Start index of the last page loaded successfully; onPostExecute sets it from the task's
     * lastId, so a failed page leaves it unchanged and the same page is asked for again on the
     * next scroll to the bottom.
     */
    int offset = 0;
    /**
     * Running total of rows parsed across all page responses; paging is allowed only while it is
     * at least the list's item count.
     */
    int loadedCount = 0;
    /**
     * True while a scroll-triggered page request is in flight; cleared in onPostExecute, or in
     * loadComments when no request can be sent.
     */
    Boolean isLoading = false;

    /**
     * Created with the fragment on the main thread, so every Runnable posted to it, including the
     * download poll, runs on the main thread.
     */
    Handler handler = new Handler();
    /**
     * Holds the most recent download poll so the poll itself and onDestroy can remove it from the
     * handler.
     */
    Runnable pollTask = null;
    /**
     * Attachment URL and extension remembered at tap time for the permission-result and
     * settings-return callbacks, which arrive after the click handler has finished.
     */
    private String pendingFile = "";
    private String pendingFileType = "";

    /**
     * Decoded once in bindViews and used as fallback commenter photos after a photo download
     * fails.
     */
    Bitmap defaultMaleBitmap = null;
    Bitmap defaultFemaleBitmap = null;
    /**
     * Cleared in onCreate when a system-role permission check fails; bindViews uses it to hide the
     * add-comment button.
     */
    private boolean showAddComment = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        // Separate preference file used only for the permission-request flag.
        sharedPreferences = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        // Values keyed token, companyid, usertype and userid come from the stored login session.
        HashMap<String, String> userDetails = sessionManager.getUserDetails();

        token = userDetails.get("token");
        companyId = userDetails.get("companyid");
        userType = userDetails.get("usertype");
        userId = userDetails.get("userid");

        Bundle bundle = this.getArguments();

        // Without arguments panicId and both origin fields keep their empty-string defaults; with
        // arguments, a missing key gives null instead.
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            panicId = bundle.getString("PanicId");
            Log.d("PanicEventViewAllCommentsFragments","bundle: "+bundle + fragmentFrom);

        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.loadMenuAvailability();

        // Adding comments is hidden only when the user has a system role, the role-manager map is
        // non-empty and its emergency event history entry denies permission; every other
        // combination leaves showAddComment true.
        if (CommonUtilities.hasSystemRole) {
            if (!CommonUtilities.systemRoleManagers.isEmpty()) {
                if (!CommonUtilities.systemRoleManagers.get("REPORT_EMERGENCY_EVENT_HISTORY").hasPermission()) {
                    showAddComment = false;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews runs before setListeners and already starts the first page request, so the
        // listeners are registered while that request may still be running.
        View v = inflater.inflate(R.layout.fragment_panic_event_view_all_comments, container, false);

        bindViews(v);
        setListeners();

        return v;
    }

    /**
     * Looks up the views, sets the header text, decodes the two fallback photos and starts loading
     * the first page.
     */
    private void bindViews(View v) {
        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        commentsListView = (ListView) v.findViewById(R.id.lv_comments);
        hostNameView = (TextView) v.findViewById(R.id.tv_host_name);
        navigateBackButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        addCommentButton = (ImageButton) v.findViewById(R.id.img_add_comment);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.srl_refresh);

        hostNameView.setText(getResources().getString(R.string.txt_comment));

        defaultMaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_male_user);
        defaultFemaleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo_female_user);

        // Only STAFF and OWNER users, in any letter case, get the button's visibility set from
        // showAddComment; for any other user type the button keeps the visibility given by the
        // layout.
        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
            if (showAddComment) {
                addCommentButton.setVisibility(View.VISIBLE);
            } else {
                addCommentButton.setVisibility(View.GONE);
            }
        }

        // offset is 0 here, which makes onPostExecute build a new adapter and attach it to the
        // list.
        loadComments(offset, pageSize);
    }

    /**
     * Sends one page request when the network and host checks pass; otherwise it clears isLoading
     * so the scroll listener can try again later, closes any common progress dialog and shows the
     * matching message.
     */
    private void loadComments(int offset, int size) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                // The start index travels as the task's lastId; onPostExecute uses lastId 0 to
                // tell a first page from a later one.
                new GetPanicCommentsTask(actionName, token, panicId, offset, size).execute();
                // reloadRequired is a shared flag in CommonUtilities; sending this request clears
                // it.
                CommonUtilities.reloadRequired = false;
            } else {
                isLoading = false;
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(),message,false);
            }
        } else {
            isLoading = false;
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),message,false);
        }
    }

    private void setListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create new fragment
                Fragment addCommentFragment = new PanicEventAddCommentFragment();
                // Arguments for the add-comment screen: this screen's origin tag, the root origin
                // passed through, and the panic ID, so the new comment targets the same event.
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM","PanicEventViewAllCommentsFragments");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putString("PanicId",panicId);
                addCommentFragment.setArguments(bundle);

                // Show the new fragment, hide this one and add the transaction
                // to the back stack so the user can navigate back
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // add plus hide, rather than replace, keeps this fragment's views, loaded rows and
                // offset alive behind the add screen; popping the back stack shows the list again
                // unchanged.
                transaction.add(R.id.frame_container, addCommentFragment);
                transaction.hide(PanicEventViewAllCommentsFragment.this);
                transaction.addToBackStack("PanicEventViewAllCommentsFragment");

                // Commit the transaction
                transaction.commit();
            }
        });

        // Pull-to-refresh applies the same checks as loadComments before clearing anything, so a
        // failed check keeps the rows already shown.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        // Cleared before the request so the new first page does not append to old
                        // rows; the page at offset 0 then builds a fresh adapter.
                        comments.clear();
                        attachments.clear();

                        offset = 0;
                        loadComments(offset, pageSize);
                        CommonUtilities.reloadRequired = false;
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
                // The swipe spinner stops right after the request starts; the task's progress
                // dialog shows the load instead.
                refreshLayout.setRefreshing(false);
            }
        });

        // Loads the next page when the user scrolls to the end of a list whose last page was full.
        commentsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging needs all parsed rows to be in the list, a list longer than the visible
                // area, and the last row in view. Example: 40 rows, 8 visible and first visible 32
                // gives 32 + 8 = 40, and 40 % 20 = 0, so rows from offset + 20 are requested; with
                // 45 rows, 45 % 20 = 5 and paging stops.
                if (loadedCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    // On reach the bottom of the list
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        // Only a full last page means more pages may exist
                        if (totalItemCount != 0 && totalItemCount % pageSize == 0) {
                            // isLoading blocks repeat requests while the list sits at the bottom.
                            // It is cleared when the request ends; the offset moves only on success.
                            if (!isLoading) {
                                // Set before the request so further onScroll calls during the same
                                // scroll see it; loadComments clears it again when the request
                                // cannot be sent.
                                isLoading = true;

                                // Load the next page
                                loadComments(offset + pageSize, pageSize);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches one page of comments. The background step parses rows, and the post step appends
     * them to comments and attaches or refreshes the adapter.
     */
    private class GetPanicCommentsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task builds its own WebService to send its single request.
         */
        WebService webService = new WebService();

        private final String action;
        private final String token;
        private final String panicId;
        /**
         * The row offset this task asks for; it becomes the fragment's offset only after a
         * successful response.
         */
        private final int lastId;
        private final int limit;
        /**
         * Rows parsed by this task only; they stay out of comments until onPostExecute, so the
         * list the adapter reads is changed only on the main thread.
         */
        private final ArrayList<HashMap<String, Object>> pageComments = new ArrayList<HashMap<String, Object>>();

        GetPanicCommentsTask(String action, String token, String panicId, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
            this.lastId = lastId;
            this.limit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Non-cancelable with a transparent window background. The custom loading view is set
            // after show(), because ProgressDialog builds its default content the first time it is
            // shown and would replace a view set earlier.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        /**
         * Sends the request and, on success, turns each JSON row into a map with the keys getView
         * reads.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Every page sends the action, the token, the panic ID, the start index as iLastId and
            // the page size as iLimit.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iPanicId", panicId);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);

            response = webService.sendRequest(requestParams);

            // The response map needs success and error entries. success is parsed from text, so
            // anything other than "true" in any letter case counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE",String.valueOf(response));

            if (success) {
                try {
                    // Rows are parsed only for the comments action this fragment sends; for any
                    // other action pageComments stays empty.
                    if (action==actionName) {
                        commentsJson = new JSONArray(response.get("data").toString());
                        // Added before the rows are parsed, so a JSON error partway through still
                        // raises loadedCount by the whole page length.
                        loadedCount = loadedCount + commentsJson.length();

                        for (int i=0;i<commentsJson.length();i++){
                            JSONObject c = commentsJson.getJSONObject(i);
                            commenterName = c.getString("commenterName");
                            commenterGender = c.getString("commenterGender");
                            commenterPhoto = c.getString("commenterPhoto");
                            commentText = c.getString("comment");
                            commentDate = c.getString("commentDate");
                            // Read as text: the literal "null" means no attachments, and anything
                            // else is parsed as a JSON array of objects with attachmentName,
                            // attachmentType and attachmentFile.
                            attachmentJson = c.getString("attachment");

                            attachments = new ArrayList<>();
                            if(!attachmentJson.equalsIgnoreCase("null")){
                                JSONArray attachmentJsonArray = new JSONArray(c.get("attachment").toString());
                                for (int j=0; j<attachmentJsonArray.length();j++){
                                    JSONObject attachment = attachmentJsonArray.getJSONObject(j);
                                    attachmentName = attachment.getString("attachmentName");
                                    attachmentType = attachment.getString("attachmentType");
                                    attachmentFile = attachment.getString("attachmentFile");


                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("attachmentName", attachmentName);
                                    map.put("attachmentType", attachmentType);
                                    map.put("attachmentFile", attachmentFile);

                                    attachments.add(map);
                                }
                            }
                            Log.d("PanicEventViewAllCommentsFragments","Attachment list: "+attachments);

                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("commenterName", commenterName);
                            map.put("commenterGender", commenterGender);
                            map.put("commenterPhoto", commenterPhoto);
                            map.put("comment", commentText);
                            map.put("commentDate", commentDate);

                            // hasAttachment Y or N tells getView whether to show the attachment
                            // grid; only Y rows carry an attachments entry.
                            if(attachmentJson.equalsIgnoreCase("null")){
                                map.put("hasAttachment","N");
                            }else{
                                map.put("hasAttachment","Y");
                                map.put("attachments",attachments);
                            }

                            // Example: a page of three rows where only the second has a two-item
                            // attachment array yields three maps, the second with hasAttachment Y
                            // and a two-item list, the others with N.
                            pageComments.add(map);
                        }
                        Log.d("PanicEventViewAllCommentsFragments","Comment List"+comments);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("PanicEventViewAllCommentsFragments","Fail to catch json data. ");
                }

            } else {
                // The request did not succeed
                Log.e("PanicEventViewAllCommentsFragments", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Runs on the main thread after each request, whether or not it succeeded.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (success) {
                try {
                    // Appending here on the main thread keeps the adapter's data in step with the
                    // notifyDataSetChanged calls below.
                    comments.addAll(pageComments);
                    // lastId 0 marks a first page, from the initial load or a refresh, so a new
                    // adapter is built over comments and attached; later pages only notify,
                    // because the adapter already reads the same list.
                    if (lastId == 0) {
                        // First page: create the adapter and attach it to the ListView
                        commentAdapter = new CommentAdapter(
                                getActivity(),
                                comments,
                                R.layout.list_single_panic_event_comment,
                                new String[]{},
                                new int[]{}
                        );
                        // Set the adapter to the ListView
                        commentsListView.setAdapter(commentAdapter);
                        commentAdapter.notifyDataSetChanged();

                    } else {
                        // Next page: the new items were already added to the list
                        commentAdapter.notifyDataSetChanged();
                    }
                    // Example: a successful request with lastId 20 sets offset to 20, so the next
                    // scroll to the bottom asks for rows from 40.
                    offset = lastId;
                    isLoading = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // offset is left as it was, so the next scroll to the bottom repeats the same
                // page.
                isLoading = false;
            }
        }
    }

    /**
     * SimpleAdapter built with empty from and to arrays, so it binds nothing itself; getView does
     * all binding from the row maps, and bitmapCache serves photos across rows.
     */
    private class CommentAdapter extends SimpleAdapter {

        private ArrayList commentsList;
        public LayoutInflater inflater = null;
        private Context context;
        /**
         * Keys are photo URLs for downloaded photos and gender strings for the fallback photo
         * cached after a failed download; a refresh builds a new adapter, which starts with an
         * empty cache.
         */
        private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

        /**
         * data is the fragment's comments list itself, so rows appended there later show after
         * notifyDataSetChanged.
         */
        CommentAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.commentsList = (ArrayList) data;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("PanicEventViewAllCommentsFragments","comment list in adapter ("+commentsList.size()+") : "+commentsList);
        }

        /**
         * Stored in the row view's tag and reused when ListView recycles the row; it remembers the
         * URL and gender currently bound, so late download callbacks can tell whether they still
         * belong to this row.
         */
        private class ViewHolder {

            ProgressBar progressBar;
            CircleImageView photoView;
            TextView nameView;
            TextView commentView;
            TextView dateView;
            RecyclerView attachmentList;

            String photoUrl;
            String gender;
            boolean photoFailed = false;

            /**
             * Shows a cached photo at once or starts a download for the row's photo URL.
             */
            public void bindPhoto(ProgressBar progressBar, CircleImageView photoView, String photoUrl, String gender) {
                this.progressBar = progressBar;
                this.photoView = photoView;
                // A new URL clears the failure mark so a recycled row tries the download for its
                // new commenter; the same URL keeps it, so a row that failed shows the gender
                // fallback again.
                if (!photoUrl.equals(this.photoUrl)) {
                    photoFailed = false;
                }
                this.photoUrl = photoUrl;
                this.gender = gender;

                Bitmap photo = null;

                // After a failed download the default photo is cached under the gender
                if (!photoUrl.equalsIgnoreCase("null") && !photoUrl.isEmpty() && !photoFailed) {
                    photo = bitmapCache.get(photoUrl);
                } else {
                    photo = bitmapCache.get(gender);
                }

                if (photo != null) {
                    progressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(photo);
                } else {
                    photoView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    // On a cache miss the spinner shows and a GET for photoUrl starts; the
                    // callback captures that URL to check later whether the row has moved on.
                    new AsyncHttpClient().get(photoUrl, null, photoCallback(photoUrl));
                }
            }

            /**
             * Builds the download callback for one photo URL; both paths compare it with the
             * holder's current URL before touching the views.
             */
            FileAsyncHttpResponseHandler photoCallback(final String requestUrl) {
                return new FileAsyncHttpResponseHandler(context) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    Bitmap photo = BitmapFactory.decodeFile(file.getPath());
                    // A holder rebound to another URL meanwhile only caches the photo under its own URL.
                    if (!requestUrl.equals(ViewHolder.this.photoUrl)) {
                        // Caching under the requested URL still lets a later row with that URL
                        // skip the download.
                        bitmapCache.put(requestUrl, photo);
                        return;
                    }
                    photoView.setImageBitmap(photo);
                    bitmapCache.put(ViewHolder.this.photoUrl, photo);
                    progressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // A failure for a URL the row no longer shows is ignored, leaving the row's
                    // current photo alone.
                    if (!requestUrl.equals(ViewHolder.this.photoUrl)) {
                        return;
                    }
                    photoFailed = true;
                    // Gender M, and any value other than F, gets the male fallback; only F in any
                    // letter case gets the female one. Example: an empty gender shows the male
                    // image.
                    if (gender.equalsIgnoreCase("M") || !gender.equalsIgnoreCase("F")) {
                        photoView.setImageBitmap(getFragment().defaultMaleBitmap);
                        // Cached under the gender so later rows with that gender and no usable
                        // photo find it without a request.
                        bitmapCache.put(gender, getFragment().defaultMaleBitmap);
                    } else {
                        photoView.setImageBitmap(getFragment().defaultFemaleBitmap);
                        bitmapCache.put(gender, getFragment().defaultFemaleBitmap);
                    }
                    progressBar.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                }
            };
            }

            /**
             * Gives the download callbacks access to the fragment's fallback bitmaps.
             */
            final PanicEventViewAllCommentsFragment getFragment() {
                return PanicEventViewAllCommentsFragment.this;
            }
        }

        /**
         * Inflates the row layout only when no recycled view is given and stores the looked-up
         * views in a ViewHolder tag; each call then rebinds name, photo, date, text and
         * attachments from the map at position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_panic_event_comment, null);
                    holder = new ViewHolder();
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_commenter_photo);
                    holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_commenter_photo);
                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_commenter_name);
                    holder.commentView = (TextView) convertView.findViewById(R.id.tv_comment);
                    holder.dateView = (TextView) convertView.findViewById(R.id.tv_comment_datetime);
                    holder.attachmentList = (RecyclerView) convertView.findViewById(R.id.rv_attachment);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Row maps come from GetPanicCommentsTask with the keys read below.
                HashMap<String, Object> mData = (HashMap<String, Object>) getItem(position);
                String commenterName = (String) mData.get("commenterName");
                String gender = (String) mData.get("commenterGender");
                String photoUrl = (String) mData.get("commenterPhoto");
                String comment = (String) mData.get("comment");
                String date = (String) mData.get("commentDate");
                String hasAttachment = (String) mData.get("hasAttachment");

                holder.nameView.setText(commenterName);
                holder.bindPhoto(holder.progressBar, holder.photoView, photoUrl, gender);

                // A date such as dd-MMM-yyyy with an English month abbreviation, for example Mar,
                // is written back with the month as 03 and slashes between the parts; the hh:mm a
                // time part keeps its layout.
                SimpleDateFormat uglyDateFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat prettyDateFormat = new SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale.ENGLISH);

                Date uglyDate = new Date();
                String prettyDate = "";

                try {
                    uglyDate = uglyDateFormat.parse(date);
                    prettyDate = prettyDateFormat.format(uglyDate);

                    // Upper-cases a lower-case am or pm marker if the formatter produced one.
                    if (prettyDate.contains("am")) {
                        prettyDate = prettyDate.replace("am", "AM");
                    } else if (prettyDate.contains("pm")) {
                        prettyDate = prettyDate.replace("pm", "PM");
                    }
                } catch (ParseException e) {
                    // On a date that does not match the input pattern, prettyDate stays empty and
                    // the date field is shown blank.
                    e.printStackTrace();
                }

                holder.dateView.setText(prettyDate);
                holder.commentView.setText(CommonUtilities.decodeText(comment));

                // Y builds a 5-column grid over this row's own list, with nested scrolling off so
                // the grid does not scroll by itself inside the list row; N hides the grid, and
                // any other value leaves a recycled row's previous visibility.
                if (hasAttachment.equalsIgnoreCase("Y")){
                    ArrayList attachments = (ArrayList) mData.get("attachments");
                    holder.attachmentList.setVisibility(View.VISIBLE);

                    holder.attachmentList.setNestedScrollingEnabled(false);
                    gridLayoutManager = new GridLayoutManager(getActivity(), 5);
                    holder.attachmentList.setLayoutManager(gridLayoutManager);
                    attachmentAdapter = new AttachmentAdapter(attachments);
                    attachmentAdapter.notifyDataSetChanged();
                    holder.attachmentList.setAdapter(attachmentAdapter);
                } else if (hasAttachment.equalsIgnoreCase("N")) {
                    holder.attachmentList.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Any error while binding leaves the row partly filled, but the view is still
                // returned so the list keeps drawing.
                e.printStackTrace();
            }

            return convertView;
        }
    }
    
    /**
     * Shows one grid cell per attachment map, with an icon chosen from the extension and the file
     * name; a tap routes the attachment to the viewer or to the download flow.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder>{
        private ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();

        /**
         * Keeps the row's own list as given; getItemCount and onBindViewHolder read it directly.
         */
        public AttachmentAdapter(ArrayList<HashMap<String, Object>> data){
            this.attachments = data;
        }

        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_invoice_details_attachment,parent,false);
            ViewHolder holder = new AttachmentAdapter.ViewHolder(v);

            return holder;
        }
        /**
         * Binds the icon and name and installs the tap handler for one attachment.
         */
        @Override
        public void onBindViewHolder(final AttachmentAdapter.ViewHolder holder, final int position) {
            HashMap<String, Object> data = attachments.get(position);

            Log.d("PanicEventViewAllCommentsFragments","data "+position+": "+data.toString());

            final String attachmentFile = (String) data.get("attachmentFile");
            final String attachmentName = (String) data.get("attachmentName");
            final String attachmentType = (String) data.get("attachmentType");

            // Icon matching ignores letter case, so PDF gets the PDF icon; an extension with no
            // match gets the generic icon.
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
            } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")) {
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else {
                holder.photoView.setImageResource(R.drawable.resources_other);
            }

            holder.fileNameView.setText(attachmentName);

            holder.attachmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tap routing compares extensions case-sensitively, so an upper-case type such
                    // as PNG reaches the final branch and is downloaded rather than shown in the
                    // viewer.
                    if (attachmentType.equals("doc") || attachmentType.equals("docx") || attachmentType.equals("xls") || attachmentType.equals("xlsx") || attachmentType.equals("ppt") || attachmentType.equals("pptx") || attachmentType.equals("pdf") || attachmentType.equals("txt")){
                        // When permission is already granted the download starts inside this call
                        // with its own arguments; the pending fields are filled afterwards for the
                        // permission and settings callbacks, which run later.
                        requestStoragePermission(attachmentFile, attachmentType);
                        pendingFile  = attachmentFile;
                        pendingFileType = attachmentType;

                    } else if (attachmentType.equals("png") || attachmentType.equals("jpg")) {
                        // Images and videos are not downloaded here; ViewImageVideoActivity
                        // receives the file URL, and the format extra tells it which kind to show.
                        openAttachmentViewer(attachmentFile, attachmentType, attachmentName, "image");
                    } else if (attachmentType.equals("avi") || attachmentType.equals("flv") || attachmentType.equals("wmv") || attachmentType.equals("mov") || attachmentType.equals("mp4")) {
                        openAttachmentViewer(attachmentFile, attachmentType, attachmentName, "video");
                    } else {
                        // Any other type is downloaded and opened like a document
                        requestStoragePermission(attachmentFile, attachmentType);
                        pendingFile  = attachmentFile;
                        pendingFileType = attachmentType;
                    }
                }
            });
        }

        /**
         * One cell per attachment map in the row's list.
         */
        @Override
        public int getItemCount() {
            return attachments.size();
        }

        /**
         * Looks up the cell views once per created holder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout attachmentLayout;
            ImageView photoView;
            TextView fileNameView;
            public ViewHolder(View itemView) {
                super(itemView);

                attachmentLayout = (LinearLayout) itemView.findViewById(R.id.ll_attachment);

                photoView = (ImageView) itemView.findViewById(R.id.iv_photo);
                fileNameView = (TextView) itemView.findViewById(R.id.tv_file_name);
            }
        }
    }

    /**
     * Hands the attachment's URL, type, name and image or video format to ViewImageVideoActivity
     * as extras.
     */
    public void openAttachmentViewer(String filePath, String filetype, String filename, String format){
        Intent intent = new Intent(getActivity(), ViewImageVideoActivity.class);
        intent.putExtra("attachmentFile", filePath);
        intent.putExtra("attachmentType", filetype);
        intent.putExtra("attachmentName", filename);
        intent.putExtra("formatType", format);
        getActivity().startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 102 is the code used by every storage request in this fragment. grantResults can be
        // empty when the request is interrupted, which is treated as a denial.
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Downloads the attachment remembered when it was tapped.
                downloadAndOpen(pendingFile, pendingFileType);
            } else {
                // A denial for which the system still offers a rationale gets an explanation whose
                // ALLOW button asks again with the same code; otherwise a toast reports that
                // permission was not obtained.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(null, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60,50,0,0);

                    dialog.setCustomTitle(titleView);

                    dialog.setMessage("This lets Residia store and access information like photos on your phone and its SD card.");
                    dialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    dialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String deny = "You denied storage access";
                            dialog.cancel();
                            Toast.makeText(getActivity(), deny, Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialog.show();
                } else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Chooses among four paths: already granted downloads at once; a rationale case shows an
     * explanation dialog; a first request asks the system directly; and when the stored flag shows
     * a request was made before and no rationale is offered, a dialog sends the user to the app's
     * system settings.
     */
    public void requestStoragePermission(final String filename, final String filetype) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60, 50, 0, 0);

                dialog.setCustomTitle(titleView);
                dialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Residia storage and access information like photos on your phone and its SD card."));
                dialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                dialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String deny = "You denied storage access";
                        dialog.cancel();
                        Toast.makeText(getActivity(), deny, Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            } else {
                // The flag is false until the first non-granted pass through this method, so the
                // first call asks the system directly.
                if (!sharedPreferences.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(null, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60,50,0,0);

                    dialog.setCustomTitle(titleView);
                    dialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Residia storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    dialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Request code 103 brings control back to onActivityResult, which
                            // checks the permission again.
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String notNow = "You denied storage access";
                            dialog.cancel();
                            Toast.makeText(getActivity(), notNow, Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialog.show();
                }
            }
            // Every non-granted path sets the flag, so a later denied tap without a rationale
            // shows the settings dialog.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            downloadAndOpen(filename, filetype);
            CommonUtilities.popupShownFlag = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 103: returning from the application settings screen
        if (requestCode == 103) {
            // The user may come back from settings without granting, in which case nothing
            // happens.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                downloadAndOpen(pendingFile, pendingFileType);
            }
        }
    }

    /**
     * The file name is the text after the URL's last slash, placed in the public Downloads folder;
     * an existing file of that name opens at once without downloading again.
     */
    private void downloadAndOpen(String url, final String format) {
        final String filename = url;
        final String filetype = format;

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Example: a URL whose last segment is report.pdf gives the Downloads path plus a
        // separator plus report.pdf.
        String path = downloadsDir.getPath() + File.separator + filename.substring(filename.lastIndexOf("/") + 1);
        final File file = new File(path);
        // A name that resolves outside Downloads, such as a last segment of .., which points at
        // its parent folder, is refused with the open-failed dialog.
        if (!isInsideFolder(downloadsDir, file)) {
            showOpenFailedDialog();
            return;
        }
        if (file.exists()) {
            openFile(file, filetype);
        } else {
            try {
                // Indeterminate dialog; the poll dismisses it when the download fails or succeeds
                // or when its query finds no row, and the catch below dismisses it when enqueueing
                // throws.
                final ProgressDialog dialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.txt_title_downloading), getActivity().getResources().getString(R.string.txt_document_downloading), true);
                // Enqueueing runs on a worker thread, while the poll is posted to the main-thread
                // handler, so openFile and dialog.dismiss run on the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

                            DownloadManager systemService = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Spaces become %20 so Uri.parse gets a usable request URI; the
                            // notification title shows the URL text as given.
                            Uri request_uri = Uri.parse(filename.replace(" ", "%20"));

                            // DownloadManager writes into public Downloads under the same name
                            // checked above, so a later tap on this attachment finds it with
                            // file.exists().
                            final long downloadId = systemService.enqueue(new DownloadManager.Request(request_uri)
                                    .setTitle(filename)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.getName())
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));

                            // Poll the download status every second
                            pollTask = new Runnable() {
                                @Override
                                public void run() {
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(downloadId);
                                    // The mask ORs all five states, so the filter admits a
                                    // download in any state.
                                    query.setFilterByStatus(
                                            DownloadManager.STATUS_FAILED |
                                                    DownloadManager.STATUS_PAUSED |
                                                    DownloadManager.STATUS_PENDING |
                                                    DownloadManager.STATUS_RUNNING |
                                                    DownloadManager.STATUS_SUCCESSFUL
                                    );
                                    // Filtering by the download ID limits the cursor to this
                                    // download's row.
                                    Cursor cursor = systemService.query(query);
                                    // An empty cursor closes the dialog and ends polling, since
                                    // nothing is posted again.
                                    if (cursor.moveToFirst()) {
                                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        switch (status) {
                                            // Paused, pending and running downloads keep the
                                            // one-second poll going.
                                            case DownloadManager.STATUS_PAUSED:
                                            case DownloadManager.STATUS_PENDING:
                                            case DownloadManager.STATUS_RUNNING:
                                                // Re-run the check 1 second later
                                                handler.postDelayed(this, 1000);
                                                break;
                                            // Failure closes the dialog without opening anything;
                                            // success opens the file first. Neither case posts
                                            // again, so the loop ends here.
                                            case DownloadManager.STATUS_FAILED:
                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                                    // Open the downloaded file
                                                    openFile(file, filetype);
                                                }
                                                // Remove update-check and close dialog
                                                dialog.dismiss();
                                                handler.removeCallbacks(pollTask);
                                                break;
                                        }
                                    } else {
                                        dialog.dismiss();
                                    }
                                    cursor.close();
                                }
                            };
                            // The first status check runs one second after enqueueing.
                            handler.postDelayed(pollTask, 1000);
                        } catch (Exception e) {
                            // An error while enqueueing closes the dialog without any message.
                            dialog.dismiss();
                        }
                    }
                }.start();
            } catch (Exception e) {
                Log.e("ERROR", "Error -> " + e.getMessage());
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, against the folder
     * path plus a separator; the separator keeps a sibling such as Downloads2 from matching
     * Downloads. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void openFile(File file, String type) {
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.pruksa.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (type) {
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
            case "jpg":
            case "png":
                intent.setDataAndType(uri, "image/*");
                break;
            case "mov":
            case "mp4":
                intent.setDataAndType(uri, "video/*");
                break;
            case "txt":
                intent.setDataAndType(uri, "text/plain");
                break;
            default:
                intent.setDataAndType(uri, "application/*");
                break;
        }

        // The read grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app accepts this MIME type, so the open-failed dialog is shown.
            showOpenFailedDialog();
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * Builds a non-cancelable alert from the shared dialog_common layout with an alert icon and
     * the file-failed text; its OK button is the only way to close it.
     */
    private void showOpenFailedDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dialogView);
        dialog.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView iconView = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btn = (Button) dialogView.findViewById(R.id.btn_ok);

        TextView tv = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The rounded dialog and button backgrounds are set only on Lollipop and later; the window
        // background is made transparent so the layout's own background shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconView.setImageResource(R.drawable.icon_alert);
           tv.setText(getResources().getString(R.string.txt_file_failed_open_msg));
        } catch (Exception e) {
            Log.e("PanicEventViewAllCommentsFragments", "" + e.getMessage());
        }

        fileAlertDialog = dialog.create();
        fileAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        fileAlertDialog.show();

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileAlertDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending download poll so it does not run after the fragment is gone; downloads
        // already queued with the system DownloadManager are not cancelled here.
        handler.removeCallbacks(pollTask);
    }
}
