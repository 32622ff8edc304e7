/*
 * Shows the signed-in profile's notifications in a paged, swipeable list, where the user can open
 * a notification, mark it read, delete one, or select many and delete them together.
 * ReqNotificationTask2 fetches pages of PAGE_SIZE rows into the shared
 * CommonUtilities.notificationList, and NotificationAdapter draws that list. Scrolling to the end
 * asks for the next page, while pull-to-refresh or a finished bulk delete clears the list and
 * starts again from zero. Tapping a row marks it read and passes its type and typeId to
 * navigateToDetail, which checks module and permission settings before adding a detail fragment on
 * top of this one. Selection lives in selectMode, selectAllFlag, selectedIds and excludedIds, and
 * the toolbar button, the select-all row and each row's checkbox all update them.
 */
package com.ixririx.pruksa.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.DrawerNew.NavDrawerItemNew;
import com.ixririx.pruksa.fragment.Admin.AdminFacilityBookingDetailsFragment;
import com.ixririx.pruksa.fragment.Admin.PollDetailFragment;
import com.ixririx.pruksa.fragment.Admin.PollResultNewFragment;
import com.ixririx.pruksa.fragment.MyAccount.MyVisitDetail2;
import com.ixririx.pruksa.fragment.Residence.AccountStatementListingFragment;
import com.ixririx.pruksa.fragment.Residence.InvitedNeighbourDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.InvoiceDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.MyBookingDetailsFragment;
import com.ixririx.pruksa.fragment.Residence.MyUnitResidentsListFragmentNew;
import com.ixririx.pruksa.fragment.Residence.ResidentKeyCollectionMainFragment;
import com.ixririx.pruksa.fragment.Residence.ResidentVisitorProfileFragment;
import com.ixririx.pruksa.fragment.Security.UpdateDetailsFragment;
import com.ixririx.pruksa.helper.Notifications;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must run before onCreateView, because every request sends the token and profileId that
 * onCreate reads from the session. Every background task writes into request, response and
 * success, and each task's onPostExecute reads its result back from those fields.
 * notificationsArray is written only by the page load and the poll fetch.
 */
public class NotificationFragment extends Fragment {

    /**
     * Holds the latest error text. The no-internet branch of loadNotifications sets it, and
     * GetPollingTask overwrites it with the server's error value on every call, success or not.
     */
    String errorMessage;
    /**
     * Created in onCreate and reused by the delete-all, status and poll tasks, which each show it
     * with a custom layout and dismiss it in onPostExecute. Page loads use CommonUtilities' own
     * dialog or the inline indicator instead.
     */
    ProgressDialog progressDialog;
    private SessionManager sessionManager;
    /**
     * token, userId, companyId and profileId stay empty strings until onCreate copies them from
     * the session.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String profileId = "";
    /**
     * True while a scroll page request is outstanding. onScroll asks for no further page until it
     * is cleared, either by a successful load or by a failed or empty scroll page.
     */
    Boolean loading = false;
    /**
     * Server action names, sent as the sAction parameter by the tasks below.
     */
    private String pollingAction = "getPolling2";
    private String notificationsAction = "getNotifications2";
    private String updateStatusAction = "updtNotificationStatus2";
    private String deleteAllAction = "deleteAllNotification";
    /**
     * selectAllButton is the activity toolbar's icon. It starts select mode, and once select mode
     * is on it shows the delete icon and opens the delete confirmation. backButton also leaves
     * select mode.
     */
    private ImageButton selectAllButton, backButton;
    /**
     * selectAllLayout is visible only in select mode. noNotificationLayout replaces the list when
     * a load answers "No Record" and nothing has been loaded.
     */
    private LinearLayout selectAllLayout, noNotificationLayout;
    private CheckBox selectAllCheckBox;
    // positions picked for deletion; with select-all on, the positions left out instead
    private HashMap<Integer, String> selectedIds = new HashMap<>();
    /**
     * Keys are adapter positions at the moment of the click and values are notification ids. Both
     * maps are emptied whenever select mode ends, whether by back, refresh or a finished delete.
     */
    private HashMap<Integer, String> excludedIds = new HashMap<>();
    private TextView noNotificationText;
    /**
     * Map returned by WebService.sendRequest. Each task reads its "success" key, and where needed
     * "data" and "error".
     */
    HashMap<String, Object> response;
    /**
     * Request parameters shared by all tasks. ReqNotificationTask2's constructor, markAsRead and
     * the trash delete each put a new instance here before filling it. The delete-all, status and
     * poll tasks add their keys to whatever instance is current at that moment.
     */
    RequestParams request = new RequestParams();
    boolean success;
    private String userType;
    private String fragmentFrom = "";
    /**
     * The last parsed data array: page rows from ReqNotificationTask2, or poll rows from
     * GetPollingTask.
     */
    JSONArray notificationsArray;
    int count;
    private ListView listView;
    private AVLoadingIndicatorView loadingIndicator;
    private SwipeRefreshLayout refreshLayout;
    private AlertDialog confirmDialog;
    /**
     * Set when a page load starts and reset to null as soon as its onPostExecute runs.
     */
    private ReqNotificationTask2 notificationTask = null;
    /**
     * selectMode shows the checkboxes, hides the photos and turns swiping off in every row. With
     * selectAllFlag set, every loaded row counts as picked unless it is in excludedIds, and rows
     * added by later scroll pages start out selected.
     */
    private boolean selectMode = false, allSelected, selectAllFlag;
    /**
     * Values sent as sStatusType; DELETE_STATUS also tells UpdtNotificationStatusTask2 to reset
     * select mode when it finishes.
     */
    private final String READ_STATUS = "READ", DELETE_STATUS = "DELETE";
    /**
     * GetPollingTask fills these and its onPostExecute reads them to choose a poll screen. The
     * EPOLLING_EXPIRED and EPOLLING_CANCELLED branches also pass creatorId, which then holds the
     * last fetched value or the initial empty string.
     */
    private String canVote = "", voted = "", creatorId = "", pollingStatus = "";
    /**
     * offset is the iLastId of the latest scroll request and steps 0, 20, 40. loadedCount is the
     * running total of rows the server returned. For example, after two full pages loadedCount is
     * 40 and offset is 20, because the second page was asked for at offset 20.
     */
    final int PAGE_SIZE = 20;
    int offset = 0;
    int loadedCount;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * A public no-argument constructor, which the Android fragment framework needs in order to
     * recreate the fragment.
     */
    public NotificationFragment() {
    }

    /**
     * Checks the network first and then whether the host is reachable. Either failure dismisses
     * the common progress dialog and shows a message, and no request goes out. For "first", the
     * shared list is cleared and lastId and loadedCount are forced to 0, so a first load always
     * starts empty. Refresh and the bulk-delete reload clear the list themselves. Scroll pages and
     * the one-row refill append to it.
     */
    private void loadNotifications(int lastId, int limit, String loadType) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                if (loadType.equalsIgnoreCase("first")) {
                    CommonUtilities.notificationList.clear();
                    lastId = 0;
                    loadedCount = 0;
                }
                // The constructor already builds the request parameters, so they are fixed before
                // execute puts the task in the background.
                notificationTask = new ReqNotificationTask2(notificationsAction, token, profileId, lastId, limit, loadType);
                notificationTask.execute((Void) null);
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
        }
    }

    //delete all notifications
    private class DeleteAllNotificationTask extends AsyncTask<Void, Void, Void> {

        /**
         * Asks the server to delete all of profileId's notifications. notificationId carries the
         * comma-joined ids that were left out of select-all, or an empty string when none were.
         */
        WebService webService = new WebService();
        private final String action, token, profileId, notificationId;

        DeleteAllNotificationTask(String action, String token, String profileId, String notificationId) {
            this.action = action;
            this.token = token;
            this.profileId = profileId;
            this.notificationId = notificationId;
        }

        /**
         * These keys go into the shared request object. This task does not create a new one, so
         * keys the current instance already holds from an earlier request are sent as well. The
         * success flag comes from Boolean.parseBoolean on the string form of the response's
         * success value, so anything other than "true" in any case counts as failure.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iProfileId", profileId);
            request.put("iNotificationId", notificationId);

            response = webService.sendRequest(request); //data retrieved
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e("NotificationFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * The dialog is dismissed before the isAdded check, so it closes even if the fragment is
         * no longer attached.
         */
        @Override
        protected void onPostExecute(final Void voids) {

            super.onPostExecute(voids);

            progressDialog.dismiss();

            if (isAdded()) {
                // Only a successful call made in select mode resets the screen. It restores the
                // select icon, hides the back button and the select-all row, unticks select-all,
                // clears both maps and the list, and reloads page one.
                if (success && selectMode) {
                    selectMode = false;
                    selectAllButton.setBackgroundResource(R.drawable.icn_select_all);
                    backButton.setVisibility(View.GONE);
                    selectAllLayout.setVisibility(View.GONE);
                    selectAllCheckBox.setChecked(false);

                    if (selectAllButton.getVisibility() == View.GONE) {
                        selectAllButton.setVisibility(View.VISIBLE);
                    }

                    // This redraws the rows without checkboxes. The list is emptied just below and
                    // refilled by the reload.
                    CommonUtilities.notificationAdapter.notifyDataSetChanged();
                    allSelected = false;
                    selectAllFlag = false;
                    selectedIds.clear();
                    excludedIds.clear();
                    CommonUtilities.notificationList.clear();
                    // Resetting offset and loadedCount lets the reload count its rows from
                    // scratch. Because the reload's lastId is 0, its onPostExecute builds a new
                    // adapter and row click listener.
                    offset = 0;
                    loadedCount = 0;
                    loadNotifications(offset, PAGE_SIZE, "reload");
                }
            }
        }

        /**
         * The dialog cannot be cancelled, so the user waits for the server. Its window is made
         * transparent and its content replaced by loading_indicator_view in place of the standard
         * progress look.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

    }

    //Read/delete notification
    private class UpdtNotificationStatusTask2 extends AsyncTask<Void, Void, Void> {

        /**
         * Serves two callers. The deep-link match uses it to mark one id READ, and the delete
         * confirmation uses it to send a comma-joined id list as DELETE. statusType decides what
         * onPostExecute does afterwards.
         */
        WebService webService = new WebService();
        private final String action, token, notificationId, statusType;

        UpdtNotificationStatusTask2(String action, String token, String notificationId, String statusType) {
            this.action = action;
            this.token = token;
            this.notificationId = notificationId;
            this.statusType = statusType;
        }

        /**
         * Like the delete-all task, this writes into the current shared request object without
         * creating a new one.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iNotificationId", notificationId);
            request.put("sStatusType", statusType);

            response = webService.sendRequest(request); //data retrieved
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (!success) {
                Log.e("NotificationFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void voids) {

            super.onPostExecute(voids);

            progressDialog.dismiss();

            if (isAdded()) {
                if (success) {
                    // Any successful status change ends a pending deep link. Clearing the flag,
                    // type and id means later page loads stop trying to match a row.
                    if (CommonUtilities.openedFromNotification){
                        CommonUtilities.openedFromNotification = false;
                        CommonUtilities.notificationTypeId = "";
                        CommonUtilities.notificationType = "";
                    }
                    // Only a DELETE made in select mode resets selection and reloads page one. A
                    // READ change leaves the views alone, because the matched row was already set
                    // read locally before the call.
                    if (statusType.equalsIgnoreCase(DELETE_STATUS) && selectMode) {
                        selectMode = false;
                        selectAllButton.setBackgroundResource(R.drawable.icn_select_all);
                        backButton.setVisibility(View.GONE);
                        selectAllLayout.setVisibility(View.GONE);
                        selectAllCheckBox.setChecked(false);
                        if (selectAllButton.getVisibility() == View.GONE) {
                            selectAllButton.setVisibility(View.VISIBLE);
                        }
                        CommonUtilities.notificationAdapter.notifyDataSetChanged();
                        allSelected = false;
                        selectAllFlag = false;
                        selectedIds.clear();
                        excludedIds.clear();
                        CommonUtilities.notificationList.clear();
                        offset = 0;
                        loadedCount = 0;
                        loadNotifications(offset, PAGE_SIZE, "reload");
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

    }

    // Load a page of notifications
    private class ReqNotificationTask2 extends AsyncTask<Void, Void, Boolean> {

        /**
         * The constructor puts a new RequestParams in the shared field and fills it, so a page
         * load never carries keys from an earlier request. iLastId is 0 for first, refresh and
         * bulk-delete reloads, offset for scroll pages, and loadedCount for the one-row refill
         * after a trash delete.
         */
        WebService webService = new WebService();
        private final String action, token, profileId, loadType;
        private final int lastId, limit;

        ReqNotificationTask2(String action, String token, String profileId, int lastId, int limit, String loadType) {
            this.action = action;
            this.token = token;
            this.profileId = profileId;
            this.lastId = lastId;
            this.limit = limit;
            this.loadType = loadType;

            request = new RequestParams();

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iProfileId", profileId);
            request.put("iLastId", lastId);
            request.put("iLimit", limit);
        }

        /**
         * Runs off the main thread. On success the "data" value is parsed into notificationsArray.
         * A parse error or a missing value is only logged, and the returned flag still reflects
         * the server's success value.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            response = webService.sendRequest(request); //data retrieved
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    notificationsArray = new JSONArray(response.get("data").toString());
                } catch (JSONException e) {
                    Log.e("NotificationFragment", "getNotification Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("NotificationFragment", "Webservice " + action + " returns null. Error: " + e);
                }
            }

            return success;
        }

        /**
         * The field is cleared first, which marks that no page load is in flight once its results
         * arrive.
         */
        @Override
        protected void onPostExecute(final Boolean succ) {

            notificationTask = null;

            // Hides whichever progress UI onPreExecute showed: the inline indicator for "first",
            // the common dialog for every other type.
            if(loadType.equalsIgnoreCase("first")){
                CommonUtilities.hideLoader(loadingIndicator);
            }else{
                CommonUtilities.dismissProgressDialog();
            }

            // Views and the adapter are touched only while the fragment is attached. The progress
            // UI above is hidden whether or not it is attached.
            if (isAdded()) {
                if (succ) {
                    // Counted on the main thread, where the delete handler also changes it. A row
                    // later dropped by a JSONException still counts toward loadedCount.
                    loadedCount += notificationsArray.length();
                    refreshLayout.setVisibility(View.VISIBLE);
                    noNotificationLayout.setVisibility(View.GONE);
                    // The toolbar select button is shown again only for load types that start the
                    // list over, so a scroll page or refill leaves its visibility unchanged.
                    if(notificationsArray.length() > 0) {
                        if(loadType.equalsIgnoreCase("first") || loadType.equalsIgnoreCase("reload") || loadType.equalsIgnoreCase("refresh")) {
                            selectAllButton.setVisibility(View.VISIBLE);
                        }

                        // Each row is read key by key with getString, which throws when a key is
                        // missing. Such a row is logged and skipped, and the rest of the page
                        // still loads.
                        count = notificationsArray.length();
                        for (int i = 0; i < count; i++) {
                            try {
                                JSONObject notificationsDetails = notificationsArray.getJSONObject(i);
                                String id = notificationsDetails.getString("id");
                                String userPhoto = notificationsDetails.getString("userphoto");
                                String gender = notificationsDetails.getString("gender");
                                String title = notificationsDetails.getString("title");
                                String createdTime = notificationsDetails.getString("createdtime");
                                String content = notificationsDetails.getString("content");
                                String read = notificationsDetails.getString("read");
                                String notificationType = notificationsDetails.getString("type");
                                String typeId = notificationsDetails.getString("typeid");
                                String senderId = notificationsDetails.getString("senderid");

                                String[] data = {id, userPhoto, gender, title, createdTime, content, read, notificationType, typeId, senderId};

                                Notifications notification = new Notifications(data, false, false, false);

                                CommonUtilities.notificationList.add(notification);

                            } catch (JSONException e) {
                                Log.e("NotificationFragment", "Error:" + e);
                            }
                        }

                    }else{
                        // An empty page from a start-over load hides the select button, since
                        // there is nothing to select.
                        if(loadType.equalsIgnoreCase("first") || loadType.equalsIgnoreCase("reload") || loadType.equalsIgnoreCase("refresh")) {
                            selectAllButton.setVisibility(View.GONE);
                        }
                    }

                    // A pending deep link target is matched after each successful load. A target
                    // like "57.0" is stripped to "57", and the first listed row of its type whose
                    // typeId equals it is marked read, both locally and on the server. Only rows
                    // already in the list are searched.
                    if (CommonUtilities.openedFromNotification){
                        for (int j=0;j<CommonUtilities.notificationList.size();j++){
                            String targetPid = CommonUtilities.notificationList.get(j).getTypeId();
                            if (CommonUtilities.notificationList.get(j).getType().equals(CommonUtilities.notificationType)
                                    && targetPid.equals(CommonUtilities.notificationTypeId.replace(".0", ""))){
                                CommonUtilities.notificationList.get(j).setRead(true);
                                updateNotificationStatus(CommonUtilities.notificationList.get(j).getId(), READ_STATUS);
                                break;
                            }
                        }
                    }

                    // lastId 0 means the list was started over. A new adapter is built on the
                    // shared list, stored in CommonUtilities.notificationAdapter and set on the
                    // list view, and the row click listener is attached. Any other lastId appends
                    // rows and only redraws the current adapter.
                    if(lastId == 0) {

                        CommonUtilities.notificationAdapter = new NotificationAdapter(getActivity(), R.layout.list_single_notification, CommonUtilities.notificationList);
                        listView.setAdapter(CommonUtilities.notificationAdapter);
                        listView.setTextFilterEnabled(true);
                        CommonUtilities.notificationAdapter.notifyDataSetChanged();

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                                // The row view is cast to SwipeLayout, and the row's Notifications
                                // object is read from the tag on its child at index 1.
                                SwipeLayout layout = (SwipeLayout) view;
                                RelativeLayout rl = (RelativeLayout) layout.getChildAt(1);
                                RelativeLayout background = (RelativeLayout) view.findViewById(R.id.ll_noti_bg);
                                TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
                                Notifications n = (Notifications) rl.getTag();

                                // An unread row is marked read before navigating. Navigation
                                // happens whether or not the row was read.
                                if (!n.isRead()) {
                                    markAsRead(view);
                                }
                                navigateToDetail(n.getType(), n.getTypeId());
                            }
                        });
                    }else{
                        // With select-all on, rows a scroll page just appended start selected and
                        // are entered in selectedIds by position. For example, after the second
                        // page lastId is 20 and the list holds 40 rows, so positions 20 to 39 are
                        // added.
                        if(selectAllFlag){
                            for(int i=lastId; i < CommonUtilities.notificationList.size(); i++) {
                                CommonUtilities.notificationList.get(i).setSelected(true);
                                selectedIds.put(i, CommonUtilities.notificationList.get(i).getId());
                            }
                        }
                        CommonUtilities.notificationAdapter.notifyDataSetChanged();
                    }

                    // Any successful load clears the paging flag, so onScroll may ask for the next
                    // page.
                    loading = false;

                } else {
                    // A failed or empty scroll page gives back its offset and clears the flag, so
                    // paging can ask again.
                    if (loading && loadType.equalsIgnoreCase("scroll") && lastId == offset) {
                        offset = offset - PAGE_SIZE;
                        loading = false;
                    }
                    // Only a "No Record" error changes the screen. When loadedCount is 0, the list
                    // is replaced by the empty-state message and the select button is hidden. When
                    // rows are already loaded, the toast below is the only feedback.
                    if (response.get("error").equals("No Record")) {
                        if (loadedCount == 0) {
                            refreshLayout.setVisibility(View.GONE);
                            noNotificationLayout.setVisibility(View.VISIBLE);
                            noNotificationText.setText(getResources().getString(R.string.txt_no_notification));
                            selectAllButton.setVisibility(View.GONE);
                        } else {
                            if(limit != 1) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_notification), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                Log.d("NotificationFragment", "getnoti notificationlist: " + CommonUtilities.notificationList);
            }
        }

        /**
         * A first load shows the inline indicator over the empty list. Every other type shows the
         * common modal progress dialog with the loading text.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if(loadType.equalsIgnoreCase("first")) {
                CommonUtilities.showLoader(loadingIndicator);
            }else{
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }
    }

    /**
     * Uses the same network-then-host check as loadNotifications. On success it starts
     * DeleteAllNotificationTask and resets CommonUtilities.loggedOutFlag. On failure it shows the
     * matching message and sends nothing.
     */
    private void deleteAllNotifications(String profileId, String notificationId){
        //Test Internet connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new DeleteAllNotificationTask(deleteAllAction, token, profileId, notificationId).execute();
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
     * Marks one row read and does nothing if it is already read. On the main thread, onPreExecute
     * sets the model flag and lowers the drawer's notification count. The server call runs in the
     * background. onPostExecute restyles the row's title and background whatever the server
     * answers.
     */
    private void markAsRead(View view) {

        SwipeLayout layout = (SwipeLayout) view;
        RelativeLayout rl = (RelativeLayout) layout.getChildAt(1);
        RelativeLayout background = (RelativeLayout) view.findViewById(R.id.ll_noti_bg);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        final Notifications n = (Notifications) rl.getTag();

        if (!n.isRead()) {

            new AsyncTask<Void, Void, Boolean>() {

                // This runs on the main thread as soon as execute is called, and it sets read
                // before the request goes out. A second tap on the row therefore sees it as read
                // and cannot lower the count again.
                @Override
                protected void onPreExecute() {
                    n.setRead(true);
                    // Each drawer item whose title equals the notifications string loses one from
                    // its count, and the drawer adapter is refreshed.
                    for (NavDrawerItemNew i : CommonUtilities.navDrawerItems) {
                        if (i.getTitle().equals(NotificationFragment.this.getString(R.string.txt_notifications))) {
                            i.setCount(i.getCount() - 1);
                            CommonUtilities.drawerAdapter.notifyDataSetChanged();
                        }
                    }
                }

                // Puts a new RequestParams in the shared field on the background thread, then
                // sends a READ status change for this row's id.
                @Override
                protected Boolean doInBackground(Void... params) {
                    request = new RequestParams();
                    request.put("sAction", updateStatusAction);
                    request.put("sToken", token);
                    request.put("iNotificationId", n.getId());
                    request.put("sStatusType", READ_STATUS);

                    WebService webservice = new WebService();
                    response = webservice.sendRequest(request);
                    success = Boolean.parseBoolean(response.get("success").toString());

                    return success;
                }

                // Restyling happens only while the fragment is attached. It uses the title and
                // background views captured from the tapped row when markAsRead was called.
                @Override
                protected void onPostExecute(final Boolean success) {

                    if (isAdded()) {
                        tvTitle.setTypeface(Typeface.DEFAULT);
                        background.setBackgroundColor(Color.parseColor("#33eef9fd"));
                    }
                }
            }.execute((Void) null, (Void) null, (Void) null);

        }

    }

    //get polling
    private class GetPollingTask extends AsyncTask<Void, Void, Boolean> {

        WebService webService = new WebService();
        private final String action, token, pollingId;

        /**
         * Fetches one poll's state so onPostExecute can choose a poll screen. pollingId must be a
         * whole number, because onPostExecute parses it with Integer.parseInt.
         */
        GetPollingTask(String action, String token, String pollingId) {
            this.action = action;
            this.token = token;
            this.pollingId = pollingId;
        }

        /**
         * Adds its keys to the current shared request object. errorMessage is read from the
         * "error" value whether or not the call succeeded.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iPollingId", pollingId);

            response = webService.sendRequest(request); //data retrieved
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    if (action.equals(pollingAction)) {
                        notificationsArray = new JSONArray(response.get("data").toString());
                        // Each pass overwrites the same four fields, so when "data" holds several
                        // rows the last row's values are the ones used.
                        for (int i = 0; i < notificationsArray.length(); i++) {
                            JSONObject poll;
                            poll = notificationsArray.getJSONObject(i);
                            canVote = poll.getString("canVote");
                            voted = poll.getString("voted");
                            creatorId = poll.getString("creatorId");
                            pollingStatus = poll.getString("pollingStatus");
                        }
                        Log.d("NotificationFragment", "canVote: " + canVote + ", voted: " + voted + ", creatorId: " + creatorId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("NotificationFragment", "Fail to catch json data. ");
                }

            } else {
                Log.e("NotificationFragment", "Couldn't get any data from the url");
            }

            return success;
        }

        /**
         * The screen depends on pollingStatus. "A" with canVote Y opens PollDetailFragment with
         * the vote or voted status for voted N or Y, and "A" with canVote N opens it with the view
         * status. "T" opens PollResultNewFragment. "C" opens PollDetailFragment with the result
         * status. Any other mix leaves fragment null, and nothing opens.
         */
        @Override
        protected void onPostExecute(final Boolean succ) {

            progressDialog.dismiss();

            if (success) {
                Fragment fragment = null;
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "NotificationFragment");
                args.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                args.putString("creatorId", creatorId);
                args.putInt("pollingId", Integer.parseInt(pollingId));
                if (pollingStatus.equalsIgnoreCase("A")) {
                    if (canVote.equalsIgnoreCase("Y")) {
                        if (voted.equalsIgnoreCase("N")) {
                            fragment = new PollDetailFragment();
                            args.putString("status", getResources().getString(R.string.txt_vote));
                        } else if (voted.equalsIgnoreCase("Y")) {
                            fragment = new PollDetailFragment();
                            args.putString("status", getResources().getString(R.string.txt_voted));
                        }
                    } else if (canVote.equalsIgnoreCase("N")) {
                        fragment = new PollDetailFragment();
                        args.putString("status", getResources().getString(R.string.txt_view));
                    }
                } else if (pollingStatus.equalsIgnoreCase("T")) {
                    fragment = new PollResultNewFragment();
                    args.putString("status", getResources().getString(R.string.txt_result));
                } else if (pollingStatus.equalsIgnoreCase("C")) {
                    fragment = new PollDetailFragment();
                    args.putString("status", getResources().getString(R.string.txt_result));
                }

                if (fragment != null) {
                    fragment.setArguments(args);

                    // The poll screen is added over this fragment, which is hidden rather than
                    // replaced. The step goes on the back stack as "NotificationFragment", so
                    // pressing back shows this list again with its state intact.
                    FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();

                    frag.add(R.id.frame_container, fragment);
                    frag.hide(NotificationFragment.this);
                    frag.addToBackStack("NotificationFragment");
                    frag.commit();
                }
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

    }

    /**
     * Swipe-capable array adapter over the list it is given. The fragment always passes
     * CommonUtilities.notificationList, so items is that same list, and removing from items in the
     * trash handler removes from the shared list too.
     */
    public class NotificationAdapter extends com.daimajia.swipe.adapters.ArraySwipeAdapter<Notifications> {

        private ArrayList<Notifications> items;

        NotificationAdapter(Context context, int textViewResourceId, ArrayList<Notifications> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Tells the swipe adapter which view id in each row is the SwipeLayout.
         */
        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.sl_reveal;
        }

        /**
         * Inflates a row only when no recycled view is given, and caches its child views in a
         * ViewHolder stored as the view's tag. Every visible value is set again on each call,
         * because a recycled row still shows the last item it held.
         */
        @Override
        public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {

            android.view.View v = convertView;

            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) NotificationFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_single_notification, null);

                holder = new ViewHolder();

                holder.swipeLayout = (SwipeLayout) v.findViewById(R.id.sl_reveal);
                holder.contentLayout = (RelativeLayout) v.findViewById(R.id.ll_noti_bg);
                holder.photoImage = (ImageView) v.findViewById(R.id.civ_photo);
                holder.photoProgress = (ProgressBar) v.findViewById(R.id.pb_photo);
                holder.titleText = (TextView) v.findViewById(R.id.tv_title);
                holder.contentText = (TextView) v.findViewById(R.id.tv_content);
                holder.timeText = (TextView) v.findViewById(R.id.tv_time);
                holder.durationText = (TextView) v.findViewById(R.id.tv_duration);
                holder.trashButton = (ImageButton) v.findViewById(R.id.iv_trash);
                holder.selectCheckBox = (CheckBox) v.findViewById(R.id.cb_select);
                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            try {
                final Notifications notification = items.get(position);

                // Clears any picture left from the row's previous item. One of the branches below
                // sets the right one, or leaves it hidden in select mode.
                holder.photoImage.setImageBitmap(null);
                holder.photoImage.setImageResource(0);
                holder.selectCheckBox.setChecked(notification.isSelected());

                // Panic rows have no title, and their content may carry a duration after a
                // "<duration>" marker. For example, "Alert<duration>5 min" shows "Alert" as the
                // content and "5 min" in the duration view. Without the marker the split returns
                // one element and the duration view is hidden.
                if (notification.getType().equals("PANIC") || notification.getType().equals("PANIC_CANCEL")) {
                    String notiContent = notification.getContent();
                    String[] notiContentArray = notiContent.split("<duration>");
                    notiContent = notiContentArray[0];

                    if(notiContentArray.length > 1 && notiContentArray[1] != null) {
                        String notiDuration = notiContentArray[1];
                        holder.durationText.setText(notiDuration);
                        holder.durationText.setVisibility(View.VISIBLE);
                    }else{
                        holder.durationText.setVisibility(View.GONE);
                    }

                    holder.titleText.setVisibility(View.GONE);
                    holder.titleText.setText("");
                    holder.contentText.setText(CommonUtilities.decodeText(notiContent));
                } else {
                    holder.durationText.setVisibility(View.GONE);
                    holder.titleText.setVisibility(View.VISIBLE);
                    holder.titleText.setText(CommonUtilities.decodeText(notification.getTitle()));
                    holder.contentText.setText(CommonUtilities.decodeText(notification.getContent()));
                }
                holder.timeText.setText(CommonUtilities.formatRelativeDateTime(getContext(), notification.getCreatedTime()));

                // Unread rows get a bold title and the opaque background color. Read rows get the
                // normal title and the same color with partial alpha.
                if (notification.isRead()) {
                    holder.titleText.setTypeface(Typeface.DEFAULT);
                    holder.contentLayout.setBackgroundColor(Color.parseColor("#33eef9fd"));
                } else {
                    holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.contentLayout.setBackgroundColor(Color.parseColor("#eef9fd"));
                }

                // In select mode swiping is turned off, the checkbox takes the photo's place, and
                // no image is requested.
                if (selectMode) {
                    holder.swipeLayout.setSwipeEnabled(false);
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                    holder.swipeLayout.setEnabled(false);
                    holder.photoImage.setVisibility(View.GONE);

                } else {

                    if (notification.getType().equals("PANIC") || notification.getType().equals("PANIC_CANCEL")) {
                        holder.photoImage.setImageResource(R.drawable.icn_notification_panicbtn);
                    } else {
                        // A non-empty photo URL goes to the image loader. The row's progress bar
                        // and item are stored on the ImageView's tag for imageListener. With no
                        // URL, a default picture is chosen from the visitor-type list and the
                        // gender, and any gender other than F gets the male picture.
                        if (!notification.getUserPhoto().equals("")) {
                            ArrayList arr = new ArrayList();
                            arr.add(holder.photoProgress);
                            arr.add(notification);
                            holder.photoImage.setTag(arr);

                            imageLoader.displayImage(notification.getUserPhoto(), holder.photoImage, imageListener);
                        }else{
                            if (notification.getType().equalsIgnoreCase("PRE_REG") || notification.getType().equalsIgnoreCase("WALK_IN") ||
                                    notification.getType().equalsIgnoreCase("VISITOR_CHECKIN") || notification.getType().equalsIgnoreCase("VISITOR_CHECKOUT") ||
                                    notification.getType().equalsIgnoreCase("INVITE_VISITOR_ACCEPT") || notification.getType().equalsIgnoreCase("INVITE_VISITOR_REJECT")) {
                                if (notification.getGender().equalsIgnoreCase("M")){
                                    holder.photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                                }else if(notification.getGender().equalsIgnoreCase("F")){
                                    holder.photoImage.setImageResource(R.drawable.default_photo_female_visitor);
                                }else{
                                    holder.photoImage.setImageResource(R.drawable.default_photo_male_visitor);
                                }
                            }else{
                                if (notification.getGender().equalsIgnoreCase("M")){
                                    holder.photoImage.setImageResource(R.drawable.default_photo_male_user);
                                }else if(notification.getGender().equalsIgnoreCase("F")){
                                    holder.photoImage.setImageResource(R.drawable.default_photo_female_user);
                                }else{
                                    holder.photoImage.setImageResource(R.drawable.default_photo_male_user);
                                }
                            }
                        }
                    }
                    holder.swipeLayout.setSwipeEnabled(true);
                    holder.selectCheckBox.setVisibility(View.GONE);
                    holder.swipeLayout.setEnabled(true);
                    holder.photoImage.setVisibility(View.VISIBLE);
                }

                // The show mode follows the item's stored swipe state, which the listener below
                // keeps current.
                if (notification.isSwipeOpen()) {
                    holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);// select pull out mode
                } else {
                    holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);// select layDown mode
                }

                // The swipe listener is added only when the row is freshly inflated, so a recycled
                // row does not collect extra listeners. Each callback reads the item from the
                // layout's child at index 1 at that moment, so it follows whatever item the row
                // shows now.
                if (convertView == null) {
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int x, int y) {

                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {

                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        RelativeLayout rl = (RelativeLayout) layout.getChildAt(1);
                        Notifications n = (Notifications) rl.getTag();
                        n.setSwipeOpen(true);
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {

                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        RelativeLayout rl = (RelativeLayout) layout.getChildAt(1);
                        Notifications n = (Notifications) rl.getTag();
                        n.setSwipeOpen(false);
                    }
                });
                }

                // Each bind sets a new listener, replacing the old one. The item comes from the
                // button's tag, which is set at the end of getView.
                holder.trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Notifications n = (Notifications) v.getTag();

                        new AsyncTask<Void, Void, Boolean>() {

                            // it is 1 when loadedCount was a multiple of PAGE_SIZE before this
                            // delete, which means the last page came back full. For example, 40
                            // loaded gives it 1 and leaves loadedCount at 39, while 35 loaded
                            // gives it 0 and leaves 34.
                            @Override
                            protected void onPreExecute() {
                                int it = loadedCount % PAGE_SIZE == 0 ? 1 : 0;
                                loadedCount--;
                                // The id is copied before the item is removed. The row then leaves
                                // the shared list straight away, before the server is asked.
                                notificationId = n.getId();
                                items.remove(n);

                                if(it == 1){
                                    // A limit of 1 marks this as a refill. If the server answers
                                    // "No Record", the "no more notifications" toast is skipped
                                    // for it. The refill is requested once the delete has run.
                                    notifyDataSetChanged();
                                    refill = true;
                                }else{
                                    notifyDataSetChanged();
                                    listView.invalidateViews();
                                }

                                // The drawer count goes down only when the deleted row was unread.
                                for (NavDrawerItemNew i : CommonUtilities.navDrawerItems) {
                                    if (!n.isRead() && i.getTitle().equals(NotificationFragment.this.getString(R.string.txt_notifications))) {
                                        i.setCount(i.getCount() - 1);
                                        CommonUtilities.drawerAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            String notificationId = "";
                            boolean refill = false;

                            @Override
                            protected Boolean doInBackground(Void... params) {

                                request = new RequestParams();
                                // This delete sends the updtNotificationStatus action rather than
                                // updateStatusAction. The row stays removed locally whatever the
                                // server answers.
                                request.put("sAction", "updtNotificationStatus");
                                request.put("sToken", token);
                                request.put("iNotificationId", notificationId);
                                request.put("sStatusType", DELETE_STATUS);

                                WebService webservice = new WebService();
                                response = webservice.sendRequest(request);
                                success = Boolean.parseBoolean(response.get("success").toString());

                                return success;
                            }

                            // The refill asks for one row starting at the new loadedCount, which
                            // is 39 in the example above. If the server returns it, loadedCount
                            // and the list size are back at a multiple of PAGE_SIZE, so onScroll
                            // can page again.
                            @Override
                            protected void onPostExecute(final Boolean success) {
                                if (refill && isAdded()) {
                                    loadNotifications(loadedCount, 1, "reload");
                                }
                            }
                        }.execute((Void) null, (Void) null, (Void) null);
                    }
                });

                // Toggles this item's selection, tracked by position. With select-all on,
                // unticking adds the position to excludedIds and unticks select-all, and excluding
                // every row hides the delete button. Re-ticking removes the position and ticks
                // select-all again once no exclusions remain. Without select-all, positions go in
                // and out of selectedIds, the delete button shows while any row is picked, and
                // select-all is ticked when the count equals getCount().
                holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if(notification.isSelected()){

                            if(selectAllFlag){
                                excludedIds.put((int) position, notification.getId());
                                if(excludedIds.size() > 0){
                                    selectAllCheckBox.setChecked(false);

                                    if(excludedIds.size() == getCount()) {
                                        if (selectMode && selectAllButton.getVisibility() == View.VISIBLE) {
                                            selectAllButton.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }else{
                                selectedIds.remove(position);
                                if(selectedIds.size() > 0){
                                    if(selectedIds.size() != getCount()){
                                        selectAllCheckBox.setChecked(false);
                                    }

                                }else{
                                    if(selectMode && selectAllButton.getVisibility() == View.VISIBLE) {
                                        selectAllButton.setVisibility(View.GONE);
                                    }

                                }
                            }
                            // The checkbox is set to match the model, so view and item agree after
                            // the click.
                            notification.setSelected(false);
                            holder.selectCheckBox.setChecked(false);

                        }else{
                            if(selectAllFlag) {
                                excludedIds.remove((int) position);
                                if(excludedIds.size() <= 0) {
                                    selectAllCheckBox.setChecked(true);
                                }
                            }else{
                                selectedIds.put((int) position, notification.getId());
                                if(selectedIds.size() > 0){

                                    if(selectMode && selectAllButton.getVisibility() == View.GONE) {
                                        selectAllButton.setVisibility(View.VISIBLE);
                                    }
                                    if(selectedIds.size() == getCount()) {
                                        selectAllCheckBox.setChecked(true);
                                    }
                                }
                            }

                            notification.setSelected(true);
                            holder.selectCheckBox.setChecked(true);
                        }
                        Log.d("NotificationFragment", "cbselect deletenotilist: " + String.valueOf(selectedIds));
                        Log.d("NotificationFragment", "cbselect notiexcludedlist: " + String.valueOf(excludedIds));
                    }
                });

                // These tags give the click, swipe and trash listeners the item this row shows
                // now, so they must be set on every bind.
                holder.contentLayout.setTag(notification);
                holder.titleText.setTag(notification);
                holder.contentText.setTag(notification);
                holder.timeText.setTag(notification);
                holder.trashButton.setTag(notification);
                holder.selectCheckBox.setTag(notification);

            } catch (IndexOutOfBoundsException ex) {
            }

            // If items.get throws for a position past the end of the list, binding stops and the
            // view is returned as it stands.
            return v;
        }

        /**
         * Cached child views of one row, stored as that row's tag so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            RelativeLayout contentLayout;
            SwipeLayout swipeLayout;
            ImageView photoImage;
            ProgressBar photoProgress;
            TextView titleText;
            TextView contentText;
            TextView timeText;
            TextView durationText;
            ImageButton trashButton;
            CheckBox selectCheckBox;
        }

    }

    /**
     * Maps a notification type to its detail screen. Gated branches check module settings only
     * when that map is not empty, and then, for users with a system role, a permission. A failed
     * check shows a disabled or access-denied message and sets allowed to false. Each type string
     * appears in only one branch, so at most one screen opens, and an unlisted type opens nothing.
     */
    private void navigateToDetail(String type, String typeId) {

        // Called for every type before any branch is tested, using the userType read in onCreate.
        CommonUtilities.prepareNavigation(getActivity(), userType);

        boolean allowed = true;

        if (type.equals("FACILITY_BOOKING")) {
            // When moduleSettings is empty the module check is skipped, and only the system-role
            // permission can block.
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (!CommonUtilities.moduleSettings.get("FACILITIES").isEnabled()) {
                    allowed = false;
                    CommonUtilities.showModuleDisabled(getActivity());
                } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                Fragment fragment = null;
                Bundle args = new Bundle();
                fragment = new MyBookingDetailsFragment();
                args.putString("FRAGMENT_FROM", "NotificationFragment");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationFragment");
                // typeId must be a whole number here, because it goes through Integer.parseInt.
                // The deep-link call from onCreate strips a trailing ".0" first.
                args.putInt("bookingid", Integer.parseInt(typeId));
                fragment.setArguments(args);

                // The detail is added over this fragment, which is hidden and put on the back
                // stack as "NotificationFragment". Every branch below opens its screen this same
                // way.
                FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
                frag.add(R.id.frame_container, fragment);
                frag.hide(this);
                frag.addToBackStack("NotificationFragment");
                frag.commit();
            }
        }

        // Invoice types check only the E-BILLING module and no role permission, and pass typeId
        // unparsed as invoiceId.
        if (type.equals("INVOICE") || type.equals("INVOICE_REMINDER")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (!CommonUtilities.moduleSettings.get("E-BILLING").isEnabled()) {
                    allowed = false;
                    CommonUtilities.showModuleDisabled(getActivity());
                }
            }

            if (allowed) {
                Fragment fragment = null;
                Bundle args = new Bundle();
                fragment = new InvoiceDetailsFragment();
                args.putString("FRAGMENT_FROM", "NotificationFragment");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationFragment");
                args.putString("invoiceId", typeId);
                fragment.setArguments(args);

                FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
                frag.add(R.id.frame_container, fragment);
                frag.hide(this);
                frag.addToBackStack("NotificationFragment");
                frag.commit();
            }
        }

        // The statement list opens with no module or permission check and gets no typeId.
        if (type.equals("ACC_STATEMENT")) {

            Fragment fragment = null;
            Bundle args = new Bundle();

            fragment = new AccountStatementListingFragment();
            args.putString("FRAGMENT_FROM", "NotificationFragment");
            args.putString("FRAGMENT_FROM_ROOT", "NotificationFragment");
            fragment.setArguments(args);

            FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
            frag.add(R.id.frame_container, fragment);
            frag.hide(this);
            frag.addToBackStack("NotificationFragment");
            frag.commit();
        }

        // Event types check only the role permission and ignore module settings.
        if (type.equals("EVENT") || type.equals("EVENT_INQUIRY") || type.equals("EVENT_NOTICE")) {

            if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("NEIGHBOUR_MANAGE_EVENT").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                Fragment fragment = null;
                Bundle args = new Bundle();
                fragment = new EventDetailsFragment();
                args.putString("FRAGMENT_FROM", "NotificationFragment");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationFragment");
                args.putString("EventId", typeId);
                fragment.setArguments(args);

                FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
                frag.add(R.id.frame_container, fragment);
                frag.hide(this);
                frag.addToBackStack("NotificationFragment");
                frag.commit();
            }

        }

        // Panic types need the PANIC_BUTTON module and, for system roles, the emergency history
        // permission. They pass typeId as PanicId.
        if (type.equals("PANIC") || type.equals("PANIC_CANCEL") || type.equals("PANIC_COMMENT")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (!CommonUtilities.moduleSettings.get("PANIC_BUTTON").isEnabled()) {
                    allowed = false;
                    CommonUtilities.showModuleDisabled(getActivity());
                } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("REPORT_EMERGENCY_EVENT_HISTORY").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("REPORT_EMERGENCY_EVENT_HISTORY").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                Fragment fragment = null;
                Bundle args = new Bundle();
                fragment = new PanicEventDetailsNewFragment();
                args.putString("FRAGMENT_FROM", "NotificationFragment");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationFragment");
                args.putString("PanicId", typeId);
                fragment.setArguments(args);

                FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
                frag.add(R.id.frame_container, fragment);
                frag.hide(this);
                frag.addToBackStack("NotificationFragment");
                frag.commit();
            }
        }

        // Opens the contact response screen with no checks, passing typeId as TypeId.
        if (type.equals("EMY_NEIGHBOUR")) {

            Fragment fragment = null;
            Bundle args = new Bundle();
            fragment = new EmyContactResponseFragment();
            args.putString("TypeId", typeId);
            args.putString("FRAGMENT_FROM", "NotificationFragment");
            fragment.setArguments(args);

            FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
            frag.add(R.id.frame_container, fragment);
            frag.hide(this);
            frag.addToBackStack("NotificationFragment");
            frag.commit();

        }

        // Visitor activity and visitation reminders open the visitor profile with typeId as ID.
        // The invite types below open the same screen with the same arguments.
        if (type.equals("PRE_REG") || type.equals("WALK_IN") || type.equals("VISITOR_CHECKIN") || type.equals("VISITOR_CHECKOUT") ||
            type.equals("VISITATION_REMINDER_RESIDENT")) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            fragment = new ResidentVisitorProfileFragment();
            args.putString("ID", typeId);
            args.putString("caller", "NotificationFragment");
            args.putString("FRAGMENT_FROM_ROOT", "NotificationFragment");

            fragment.setArguments(args);

            FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
            frag.add(R.id.frame_container, fragment);
            frag.hide(this);
            frag.addToBackStack("NotificationFragment");
            frag.commit();
        }

        if (type.equals("INVITE_VISITOR") || type.equals("INVITE_VISITOR_ACCEPT") || type.equals("INVITE_VISITOR_REJECT")) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            fragment = new ResidentVisitorProfileFragment();
            args.putString("ID", typeId);
            args.putString("caller", "NotificationFragment");
            args.putString("FRAGMENT_FROM_ROOT", "NotificationFragment");
            fragment.setArguments(args);

            FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
            frag.add(R.id.frame_container, fragment);
            frag.hide(this);
            frag.addToBackStack("NotificationFragment");
            frag.commit();
        }

        // Visits the user made or was invited to open MyVisitDetail2 with no checks.
        if (type.equals("MY_VISIT_ACCEPTED") || type.equals("MY_VISIT_REJECTED") || type.equals("INVITE_NEIGHBOUR") || type.equals("VISITATION_REMINDER_VISITOR")) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            fragment = new MyVisitDetail2();
            args.putString("ID", typeId);
            args.putString("caller", "NotificationFragment");
            args.putString("FRAGMENT_FROM_ROOT", "NotificationFragment");
            fragment.setArguments(args);

            FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
            frag.add(R.id.frame_container, fragment);
            frag.hide(this);
            frag.addToBackStack("NotificationFragment");
            frag.commit();
        }

        // Report types need the INCIDENT_REPORT module and, for system roles, the incident report
        // permission. typeId must parse as an int.
        if (type.equals("REPORT")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (!CommonUtilities.moduleSettings.get("INCIDENT_REPORT").isEnabled()) {
                    allowed = false;
                    CommonUtilities.showModuleDisabled(getActivity());
                } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("REPORT_INCIDENT_REPORT").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("REPORT_INCIDENT_REPORT").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                Fragment fragment = null;
                Bundle args = new Bundle();
                fragment = new ReportDetailFragmentNew();
                args.putInt("report_id", Integer.parseInt(typeId));
                args.putString("FRAGMENT_FROM", "NotificationFragment");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationFragment");
                fragment.setArguments(args);

                FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
                frag.add(R.id.frame_container, fragment);
                frag.hide(this);
                frag.addToBackStack("NotificationFragment");
                frag.commit();
            }
        }

        // Passes "Notification" as caller and no FRAGMENT_FROM_ROOT, unlike the visitor branches.
        if (type.equals("INVITE_NEIGHBOUR_ACCEPTED") || type.equals("INVITE_NEIGHBOUR_REJECTED")) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            fragment = new InvitedNeighbourDetailsFragment();
            args.putString("ID", typeId);
            args.putString("caller", "Notification");
            fragment.setArguments(args);

            FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
            frag.add(R.id.frame_container, fragment);
            frag.hide(this);
            frag.addToBackStack("NotificationFragment");
            frag.commit();
        }

        // The created and published, voted, and reminder and edit groups all pass the same
        // E-POLLING checks and then call loadPolling. GetPollingTask then picks the screen from
        // the poll's status.
        if (type.equals("EPOLLING_CREATED") || type.equals("EPOLLING_PUBLISHED")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (!CommonUtilities.moduleSettings.get("E-POLLING").isEnabled()) {
                    allowed = false;
                    CommonUtilities.showModuleDisabled(getActivity());
                } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                loadPolling(typeId);
            }
        }

        // Same checks and the same poll fetch as the group above.
        if (type.equals("EPOLLING_VOTED") || type.equals("EPOLLING_REMINDER_VOTED")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (!CommonUtilities.moduleSettings.get("E-POLLING").isEnabled()) {
                    allowed = false;
                    CommonUtilities.showModuleDisabled(getActivity());
                } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                loadPolling(typeId);
            }
        }

        // Same checks and the same poll fetch as the two groups above.
        if (type.equals("EPOLLING_REMINDER_EXPIRED") || type.equals("EPOLLING_EDIT")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (!CommonUtilities.moduleSettings.get("E-POLLING").isEnabled()) {
                    allowed = false;
                    CommonUtilities.showModuleDisabled(getActivity());
                } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                loadPolling(typeId);
            }
        }

        // Expired polls skip the fetch and open the result screen directly. creatorId is whatever
        // the last poll fetch stored, or the initial empty string.
        if (type.equals("EPOLLING_EXPIRED")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (!CommonUtilities.moduleSettings.get("E-POLLING").isEnabled()) {
                    allowed = false;
                    CommonUtilities.showModuleDisabled(getActivity());
                } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                Fragment fragment = null;
                Bundle args = new Bundle();
                fragment = new PollResultNewFragment();
                args.putString("FRAGMENT_FROM", "NotificationFragment");
                args.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                args.putString("creatorId", creatorId);
                args.putInt("pollingId", Integer.parseInt(typeId));
                args.putString("status", getResources().getString(R.string.txt_result));
                fragment.setArguments(args);

                FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
                frag.add(R.id.frame_container, fragment);
                frag.hide(this);
                frag.addToBackStack("NotificationFragment");
                frag.commit();
            }
        }

        // Cancelled polls also skip the fetch and open PollDetailFragment with the result status.
        if (type.equals("EPOLLING_CANCELLED")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (!CommonUtilities.moduleSettings.get("E-POLLING").isEnabled()) {
                    allowed = false;
                    CommonUtilities.showModuleDisabled(getActivity());
                } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("NEIGHBOUR_E_POLLING").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                Fragment fragment = null;
                Bundle args = new Bundle();
                fragment = new PollDetailFragment();
                args.putString("FRAGMENT_FROM", "NotificationFragment");
                args.putString("FRAGMENT_FROM_ROOT", fragmentFrom);
                args.putString("creatorId", creatorId);
                args.putInt("pollingId", Integer.parseInt(typeId));
                args.putString("status", getResources().getString(R.string.txt_result));
                fragment.setArguments(args);

                FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
                frag.add(R.id.frame_container, fragment);
                frag.hide(this);
                frag.addToBackStack("NotificationFragment");
                frag.commit();
            }
        }

        // Opens the update details screen with no checks and no typeId.
        if (type.equals("WALKIN_SETTING")) {
            Fragment fragment = null;
            Bundle args = new Bundle();
            fragment = new UpdateDetailsFragment();
            args.putString("FRAGMENT_FROM", "NotificationFragment");
            fragment.setArguments(args);

            FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
            frag.add(R.id.frame_container, fragment);
            frag.hide(this);
            frag.addToBackStack("NotificationFragment");
            frag.commit();
        }

        // Siren-kit panic types use the same checks and the same target screen as the other panic
        // types.
        if (type.equals("PANIC_SIRENKIT") || type.equals("PANIC_CANCEL_SIRENKIT")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (!CommonUtilities.moduleSettings.get("PANIC_BUTTON").isEnabled()) {
                    allowed = false;
                    CommonUtilities.showModuleDisabled(getActivity());
                } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("REPORT_EMERGENCY_EVENT_HISTORY").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("REPORT_EMERGENCY_EVENT_HISTORY").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                Fragment fragment = null;
                Bundle args = new Bundle();
                fragment = new PanicEventDetailsNewFragment();
                args.putString("FRAGMENT_FROM", "NotificationFragment");
                args.putString("FRAGMENT_FROM_ROOT", "NotificationFragment");
                args.putString("PanicId", typeId);
                fragment.setArguments(args);

                FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
                frag.add(R.id.frame_container, fragment);
                frag.hide(this);
                frag.addToBackStack("NotificationFragment");
                frag.commit();
            }
        }

        // Uses the same checks as FACILITY_BOOKING, but opens the admin booking detail and passes
        // only FRAGMENT_FROM and the parsed booking id.
        if (type.equals("FACILITY_BOOKING_ADMIN")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (!CommonUtilities.moduleSettings.get("FACILITIES").isEnabled()) {
                    allowed = false;
                    CommonUtilities.showModuleDisabled(getActivity());
                } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("FACILITY_BOOKING_MANAGE_FACILITY_BOOKING").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                Fragment fragment = null;

                Bundle args = new Bundle();
                fragment = new AdminFacilityBookingDetailsFragment();
                args.putString("FRAGMENT_FROM", "NotificationFragment");
                args.putInt("bookingid", Integer.parseInt(typeId));
                fragment.setArguments(args);

                FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
                frag.add(R.id.frame_container, fragment);
                frag.hide(this);
                frag.addToBackStack("NotificationFragment");
                frag.commit();
            }
        }

        // Key collection checks permissionSettings directly for any role, and only when that map
        // is not empty. The target screen gets no typeId.
        if (type.equals("KEY_COLLECTION_UPDATE") || type.equals("KEY_COLLECTION_REMINDER") || type.equals("KEY_COLLECTION_CREATED")) {
            if (!CommonUtilities.permissionSettings.isEmpty()) {
                if (!CommonUtilities.permissionSettings.get("NEIGHBOUR_KEY_COLLECTION").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            }

            if (allowed) {
                Fragment fragment = null;

                Bundle args = new Bundle();
                fragment = new ResidentKeyCollectionMainFragment();
                args.putString("fragment_from", "NotificationFragment");
                fragment.setArguments(args);

                FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
                frag.add(R.id.frame_container, fragment);
                frag.hide(this);
                frag.addToBackStack("NotificationFragment");
                frag.commit();
            }
        }

        // The only branch that handles a missing DEFECT_REPORT module entry. When the entry is
        // absent, only the system-role permission is checked. typeId is passed as ticket_id.
        if (type.equals("DEFECT_REPORT_RESIDENT") || type.equals("DEFECT_REPORT_ADMIN")) {
            if (!CommonUtilities.moduleSettings.isEmpty()) {
                if (CommonUtilities.moduleSettings.get("DEFECT_REPORT") != null) {
                    if (!CommonUtilities.moduleSettings.get("DEFECT_REPORT").isEnabled()) {
                        allowed = false;
                        CommonUtilities.showModuleDisabled(getActivity());
                    } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("REPORT_DEFECT_REPORT").hasPermission()) {
                        allowed = false;
                        CommonUtilities.showAccessDenied(getActivity());
                    }
                } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("REPORT_DEFECT_REPORT").hasPermission()) {
                    allowed = false;
                    CommonUtilities.showAccessDenied(getActivity());
                }
            } else if (CommonUtilities.hasSystemRole && !CommonUtilities.permissionSettings.get("REPORT_DEFECT_REPORT").hasPermission()) {
                allowed = false;
                CommonUtilities.showAccessDenied(getActivity());
            }

            if (allowed) {
                Fragment fragment = null;

                Bundle args = new Bundle();
                fragment = new DefectReportDetailsFragment();
                args.putString("fragment_from", "NotificationFragment");
                args.putString("ticket_id", typeId);
                fragment.setArguments(args);

                FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
                frag.add(R.id.frame_container, fragment);
                frag.hide(this);
                frag.addToBackStack("NotificationFragment");
                frag.commit();
            }
        }

        // Parking changes open the unit residents list with no checks and no typeId.
        if (type.equals("PARKING_DISABLE") || type.equals("PARKING_ENABLE") || type.equals("PARKING_REMOVED")) {
            Fragment fragment = null;

            Bundle args = new Bundle();
            fragment = new MyUnitResidentsListFragmentNew();
            args.putString("caller", "NotificationFragment");
            fragment.setArguments(args);

            FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
            frag.add(R.id.frame_container, fragment);
            frag.hide(this);
            frag.addToBackStack("NotificationFragment");
            frag.commit();
        }

        // Opens the form response with no checks, passing typeId as responseId.
        if (type.equals("COMMUNITY_FORM")) {
            Fragment fragment = null;

            Bundle args = new Bundle();
            fragment = new CommunityFormsResponseDetailsFragment();
            args.putString("fragmentFrom", "NotificationFragment");
            args.putString("responseId", typeId);
            fragment.setArguments(args);

            FragmentTransaction frag = getActivity().getSupportFragmentManager().beginTransaction();
            frag.add(R.id.frame_container, fragment);
            frag.hide(this);
            frag.addToBackStack("NotificationFragment");
            frag.commit();
        }
    }

    /**
     * Uses the same checks as deleteAllNotifications. notificationId is either one id from the
     * deep-link match or a comma-joined list from the select-mode delete.
     */
    private void updateNotificationStatus(String notificationId, String readStatus) {
        //Test Internet connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new UpdtNotificationStatusTask2(updateStatusAction, token, notificationId, readStatus).execute();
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
     * Uses the same checks, then starts GetPollingTask, which opens the right poll screen when it
     * finishes.
     */
    private void loadPolling(String pollingId){
        //Test Internet connection
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                new GetPollingTask(pollingAction, token, pollingId).execute();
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
     * Asks for confirmation and then builds the id string. With select-all on, it calls the
     * delete-all path with the excluded ids. Otherwise it sends the picked ids as a DELETE status
     * change. With select-all off and nothing picked, confirming only closes the dialog.
     */
    private void showDeleteConfirmDialog(){

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        Button cancelButton = (Button) view.findViewById(R.id.btn_negative);
        Button continueButton = (Button) view.findViewById(R.id.btn_positive);
        TextView msg = (TextView) view.findViewById(R.id.tv_msg);

        // The rounded dialog and button drawables are applied only on API 21 and later. Older
        // versions keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            continueButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {

            icon.setImageResource(R.drawable.icon_alert);
            continueButton.setText(getResources().getString(R.string.txt_action_yes));
            cancelButton.setText(getResources().getString(R.string.txt_action_cancel));
            msg.setText(getResources().getString(R.string.txt_delete_notification_msg));

        } catch (Exception e) {
            Log.e("NotificationFragment", "" + e.getMessage());
        }

        // The dialog is kept in a field so both buttons can dismiss it. Its window is made
        // transparent so the layout's own background is what shows.
        confirmDialog = alertDialogBuilder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.show();

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                String notificationId = "";
                if(selectAllFlag){
                    // with select-all on, the ids sent are the ones left out
                    if(excludedIds.size() > 0) {
                        // HashMap iteration order is unspecified, so excluded ids are joined in no
                        // fixed order. For example, one entry gives "x" and two give "x,y" or
                        // "y,x".
                        Iterator<Map.Entry<Integer, String>> i = excludedIds.entrySet().iterator();
                        while (i.hasNext()) {
                            Map.Entry<Integer, String> entry = i.next();
                            notificationId += entry.getValue();
                            if (i.hasNext()) {
                                notificationId += ",";
                            }
                        }
                    }

                    Log.d("NotificationFragment", "notificationid: " + notificationId);

                    deleteAllNotifications(profileId, notificationId);

                }else if(selectedIds.size() > 0) {

                    // Picked ids are joined in descending position order. For example, positions
                    // {2:"a", 7:"b", 5:"c"} give "b,c,a".
                    Map<Integer, String> sorted = new TreeMap<>(Collections.reverseOrder());
                    sorted.putAll(selectedIds);
                    Log.d("NotificationFragment", "sorted: " + sorted);

                    Iterator<Map.Entry<Integer, String>> i = sorted.entrySet().iterator();

                    while (i.hasNext()) {
                        Map.Entry<Integer, String> entry = i.next();
                        notificationId += entry.getValue();
                        if (i.hasNext()) {
                            notificationId += ",";
                        }
                    }
                    Log.d("NotificationFragment", "notificationid2: " + notificationId);
                    updateNotificationStatus(notificationId, DELETE_STATUS);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

    }

    // onCreate View
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {
        // Binds the views and takes over the activity's toolbar: its title, its icon as the select
        // and delete button, and its back button. It then sets the select, refresh and paging
        // listeners and starts the first load. It relies on onCreate having set token, profileId
        // and fragmentFrom.
        android.view.View rootView = inflater.inflate(R.layout.fragment_notification,
                container, false);

        noNotificationLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_notification);
        noNotificationText = (TextView) rootView.findViewById(R.id.tv_no_notification);
        listView = (ListView) rootView.findViewById(R.id.lvNotification);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);
        selectAllLayout = (LinearLayout) rootView.findViewById(R.id.ll_select_all);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.cb_select_all);

        setupToolbar();
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_notifications));
        // Both buttons belong to the activity's toolbar, not this layout. setOnClickListener below
        // replaces any listener another screen set on them.
        selectAllButton = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        selectAllButton.setBackgroundResource(R.drawable.icn_select_all);
        backButton = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);

        // The back button is visible on entry only when the fragment was opened from one of these
        // two menu fragments.
        if(fragmentFrom.equalsIgnoreCase("MoreUserMenuFragment") || fragmentFrom.equalsIgnoreCase("VisitorMemberHomeBottomMenuFragment")){
            backButton.setVisibility(View.VISIBLE);
        }else{
            backButton.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside select mode, back pops the back stack and hides the action bar. In
                // select mode it only leaves select mode: it unselects every row, clears both maps
                // and redraws.
                if(!selectMode){
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }else {
                    selectMode = false;
                    selectAllButton.setBackgroundResource(R.drawable.icn_select_all);
                    backButton.setVisibility(View.GONE);
                    selectAllLayout.setVisibility(View.GONE);
                    selectAllCheckBox.setChecked(false);
                    for (int i = 0; i < CommonUtilities.notificationList.size(); i++) {
                        CommonUtilities.notificationList.get(i).setSelected(false);
                        selectedIds.remove(i);
                    }

                    if (selectAllButton.getVisibility() == View.GONE) {
                        selectAllButton.setVisibility(View.VISIBLE);
                    }

                    selectedIds.clear();
                    excludedIds.clear();
                    allSelected = false;
                    selectAllFlag = false;

                    CommonUtilities.notificationAdapter.notifyDataSetChanged();
                }
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first tap enters select mode. The button is hidden until a row is picked,
                // and its icon switches to delete. In select mode, a tap opens the delete
                // confirmation.
                if(!selectMode) {
                    selectMode = true;
                    backButton.setVisibility(View.VISIBLE);
                    selectAllLayout.setVisibility(View.VISIBLE);
                    selectAllButton.setVisibility(View.GONE);
                    selectAllButton.setBackgroundResource(R.drawable.icon_delete);
                    CommonUtilities.notificationAdapter.notifyDataSetChanged();
                }else{
                    showDeleteConfirmDialog();
                }

            }
        });

        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap on the row flips the select-all box. Unchecking clears every row's
                // selected flag and hides the delete button. Checking selects every loaded row and
                // shows it. Neither branch changes selectedIds or excludedIds.
                if(selectAllCheckBox.isChecked()) {
                    allSelected = false;
                    selectAllFlag = false;
                    for(int i=0;i<CommonUtilities.notificationList.size();i++){
                        CommonUtilities.notificationList.get(i).setSelected(false);
                    }
                    CommonUtilities.notificationAdapter.notifyDataSetChanged();

                    if(selectAllButton.getVisibility() == View.VISIBLE){
                        selectAllButton.setVisibility(View.GONE);
                    }
                    selectAllCheckBox.setChecked(false);

                }else {
                    allSelected = true;
                    selectAllFlag = true;
                    for(int i=0;i<CommonUtilities.notificationList.size();i++){
                        CommonUtilities.notificationList.get(i).setSelected(true);
                    }
                    CommonUtilities.notificationAdapter.notifyDataSetChanged();

                    if(selectAllButton.getVisibility() == View.GONE){
                        selectAllButton.setVisibility(View.VISIBLE);
                    }
                    selectAllCheckBox.setChecked(true);
                }
            }
        });

        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox has already toggled when its click listener runs, so these branches
                // test the new state, which is the reverse of the row handler above.
                if(selectAllCheckBox.isChecked()) {
                    allSelected = true;
                    selectAllFlag = true;
                    for(int i=0;i<CommonUtilities.notificationList.size();i++){
                        CommonUtilities.notificationList.get(i).setSelected(true);
                    }
                    CommonUtilities.notificationAdapter.notifyDataSetChanged();

                    if(selectAllButton.getVisibility() == View.GONE){
                        selectAllButton.setVisibility(View.VISIBLE);
                    }
                }else {
                    allSelected = false;
                    selectAllFlag = false;
                    for(int i=0;i<CommonUtilities.notificationList.size();i++){
                        CommonUtilities.notificationList.get(i).setSelected(false);
                    }
                    CommonUtilities.notificationAdapter.notifyDataSetChanged();

                    if(selectAllButton.getVisibility() == View.VISIBLE){
                        selectAllButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            // Clears the list and restarts from page one with the "refresh" type, and leaves
            // select mode if it was on. The spinner is stopped at the end straight away, because
            // the page load shows its own progress dialog.
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        refreshLayout.setRefreshing(true);
                        CommonUtilities.notificationList.clear();
                        offset = 0;
                        loadedCount = 0;
                        loadNotifications(offset, PAGE_SIZE, "refresh");
                        if (selectMode) {
                            selectMode = false;
                            allSelected = false;
                            selectAllFlag = false;
                            selectAllButton.setBackgroundResource(R.drawable.icn_select_all);
                            backButton.setVisibility(View.GONE);
                            selectAllLayout.setVisibility(View.GONE);
                            selectAllCheckBox.setChecked(false);

                            if (selectAllButton.getVisibility() == View.GONE) {
                                selectAllButton.setVisibility(View.VISIBLE);
                            }
                            CommonUtilities.notificationAdapter.notifyDataSetChanged();
                            selectedIds.clear();
                            excludedIds.clear();
                        }

                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
                }
                refreshLayout.setRefreshing(false);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Asks for the next page only when all of these hold: every listed row was
                // counted, the list overflows the screen, the last row is visible, the row count
                // is a whole number of pages, and no page is pending. For example, 20 rows with 8
                // visible from row 12 moves offset to 20 and asks from there. 35 rows never page,
                // since 35 % 20 is not 0.
                if ( (loadedCount >= totalItemCount) && (totalItemCount > visibleItemCount) && (firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount != 0)
                        && (totalItemCount % PAGE_SIZE == 0) && !loading) {
                    loading = true;
                    offset += PAGE_SIZE;
                    loadNotifications(offset, PAGE_SIZE, "scroll");
                }
            }

        });

        // The first load uses offset 0 and the "first" type, which clears whatever the shared list
        // still held.
        loadNotifications(offset, PAGE_SIZE, "first");


        return rootView;
    }

    /**
     * Reads token, ids and userType from the session, sets an empty-text badge on the bottom
     * navigation's notification tab, and reads FRAGMENT_FROM. For a pending deep link it opens the
     * target screen straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        profileId = user.get("profileid");

        //bottom navigation
        com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder notificationBuilder = new com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder();
        notificationBuilder.setText("");
        com.aurelhubert.ahbottomnavigation.notification.AHNotification notification = notificationBuilder.build();

        // The tab index is 2 for OWNER or STAFF users and 3 for everyone else.
        if(userType.equalsIgnoreCase("OWNER") || userType.equalsIgnoreCase("STAFF")) {
            CommonUtilities.bottomNavigation.setNotification(notification, 2);
        }else{
            CommonUtilities.bottomNavigation.setNotification(notification, 3);
        }

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("NotificationFragment", "bundle: " + bundle);
        }

        // The deep-link screen opens before this fragment has a view, with a trailing ".0" removed
        // from the id. The matching row is marked read later, when a page load finds it.
        if(CommonUtilities.openedFromNotification){
            navigateToDetail(CommonUtilities.notificationType, CommonUtilities.notificationTypeId.replace(".0", ""));
        }

    }

    /**
     * Swaps the photo for its progress bar while an image loads. On failure or cancel it picks the
     * default picture with the same visitor-type and gender rules as getView. Each callback
     * expects the ImageView's tag to be the [progress bar, item] list that getView sets.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

            ImageView image = (ImageView) view;
            ArrayList arr = (ArrayList) image.getTag();
            ProgressBar progressBar = (ProgressBar) arr.get(0);

            image.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            ImageView image = (ImageView) view;
            ArrayList arr = (ArrayList) image.getTag();
            ProgressBar progressBar = (ProgressBar) arr.get(0);

            image.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            ImageView image = (ImageView) view;
            ArrayList arr = (ArrayList) image.getTag();
            ProgressBar progressBar = (ProgressBar) arr.get(0);
            Notifications visitor = (Notifications) arr.get(1);

            if(visitor.getType().equalsIgnoreCase("PRE_REG") || visitor.getType().equalsIgnoreCase("WALK_IN") ||
                    visitor.getType().equalsIgnoreCase("VISITOR_CHECKIN") || visitor.getType().equalsIgnoreCase("VISITOR_CHECKOUT") ||
                    visitor.getType().equalsIgnoreCase("INVITE_VISITOR_ACCEPT") || visitor.getType().equalsIgnoreCase("INVITE_VISITOR_REJECT")) {
                if (visitor.getGender().equalsIgnoreCase("M")){
                    image.setImageResource(R.drawable.default_photo_male_visitor);
                }else if(visitor.getGender().equalsIgnoreCase("F")){
                    image.setImageResource(R.drawable.default_photo_female_visitor);
                }else{
                    image.setImageResource(R.drawable.default_photo_male_visitor);
                }
            }else{
                if (visitor.getGender().equalsIgnoreCase("M")){
                    image.setImageResource(R.drawable.default_photo_male_user);
                }else if(visitor.getGender().equalsIgnoreCase("F")){
                    image.setImageResource(R.drawable.default_photo_female_user);
                }else{
                    image.setImageResource(R.drawable.default_photo_male_user);
                }
            }

            image.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

            ImageView image = (ImageView) view;
            ArrayList arr = (ArrayList) image.getTag();
            ProgressBar progressBar = (ProgressBar) arr.get(0);
            Notifications visitor = (Notifications) arr.get(1);

                if(visitor.getType().equalsIgnoreCase("PRE_REG") || visitor.getType().equalsIgnoreCase("WALK_IN") ||
                        visitor.getType().equalsIgnoreCase("VISITOR_CHECKIN") || visitor.getType().equalsIgnoreCase("VISITOR_CHECKOUT") ||
                        visitor.getType().equalsIgnoreCase("INVITE_VISITOR_ACCEPT") || visitor.getType().equalsIgnoreCase("INVITE_VISITOR_REJECT")) {
                    if (visitor.getGender().equalsIgnoreCase("M")){
                        image.setImageResource(R.drawable.default_photo_male_visitor);
                    }else if(visitor.getGender().equalsIgnoreCase("F")){
                        image.setImageResource(R.drawable.default_photo_female_visitor);
                    }else{
                        image.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                }else{
                    if (visitor.getGender().equalsIgnoreCase("M")){
                        image.setImageResource(R.drawable.default_photo_male_user);
                    }else if(visitor.getGender().equalsIgnoreCase("F")){
                        image.setImageResource(R.drawable.default_photo_female_user);
                    }else{
                        image.setImageResource(R.drawable.default_photo_male_user);
                    }
                }
                image.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

        }
    };

    // Setup toolbar
    public void setupToolbar() {
        // Makes the activity's toolbar the support action bar with no up button, no home button
        // and no built-in title. onCreateView sets the title text in the toolbar's own TextView.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
