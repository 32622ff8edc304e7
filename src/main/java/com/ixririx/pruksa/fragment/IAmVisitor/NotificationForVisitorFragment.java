/*
 * Shows the visitor's notifications as a paged list fetched from the web service, where tapping a
 * row marks it read and opens its visit detail, and a trash button in the swipe layout deletes it.
 * onCreateView sets up the toolbar, pull-to-refresh and scroll paging, then asks for the first
 * page. loadNotifications checks network and host before it starts ReqNotificationTask, whose
 * onPostExecute appends parsed rows to the shared notifications list and then creates or refreshes
 * NotificationAdapter. Paging state lives in offset, totalCount and loadingMore, which the scroll
 * listener, the page task and the delete handler all change on the main thread. The fragment
 * lifecycle runs onCreate before onCreateView, so the device token and session fields are set
 * before the first request.
 */
package com.ixririx.pruksa.fragment.IAmVisitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.BottomMenu.IAmVisitorHomeActivityBM;
import com.ixririx.pruksa.DrawerNew.NavDrawerItemNew;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.gcm.WakeLocker;
import com.ixririx.pruksa.helper.Notifications;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* function:
*   - retrieve notifications
*   - update notifications status
*   - navigate to notification detail
*/
public class NotificationForVisitorFragment extends Fragment {
    /**
     * Last reply map from the web service; "success", "data" and "error" are the keys read from
     * it.
     */
    HashMap<String, Object>         response;
    /**
     * ReqNotificationTask builds its own request, so only the read and delete tasks in the adapter
     * assign this field.
     */
    RequestParams                               request = new RequestParams();
    /**
     * Set when a page request starts and set back to null in onPostExecute.
     */
    private ReqNotificationTask     task = null;
    /**
     * Holds the "data" array of the last successful page; it is filled in doInBackground and read
     * in onPostExecute.
     */
    JSONArray                       notificationArray;

    NotificationAdapter             adapter = null;
    /**
     * Backing list for the adapter, which keeps a reference to this same list, so appends here and
     * removals through the adapter both show after notifyDataSetChanged.
     */
    ArrayList<Notifications>        notifications = new ArrayList<>();

    String                          noInternetMessage;
    boolean                         success;
    /**
     * listSize is the row count of the last page; totalCount is rows received so far minus rows
     * deleted, and paging relies on it.
     */
    int                             listSize, totalCount;
    final int                       pageSize = 20;
    /**
     * Offset of the last page asked for, sent as iLastId; with pageSize 20, scrolling asks for 0,
     * then 20, then 40.
     */
    int                             offset = 0;
    Boolean                         loadingMore = false;

    String                      userType = "";
    /**
     * Comes from the "FRAGMENT_FROM" argument; when it is "IAmVisitorHomeActivityBM", the back
     * button is hidden.
     */
    private String              fromScreen = "";

    private String                      deviceToken;
    /**
     * Copied from the session in onCreate and left as "" when no user is logged in; userType is
     * later passed to prepareNavigation.
     */
    private String                      token = "", userId = "", companyId = "";

    ImageLoader imageLoader = ImageLoader.getInstance();

    private SwipeRefreshLayout      swipeRefresh;
    ListView                        listView;
    private LinearLayout            noNotificationLayout;
    private TextView                noNotificationText;

    Boolean                         isLoggedIn = false;
    private SessionManager          sessionManager;

    // Briefly acquires and releases a wake lock on each broadcast.
    private final BroadcastReceiver wakeLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLocker.acquire(NotificationForVisitorFragment.this.getActivity());
            WakeLocker.release();
        }
    };

    public NotificationForVisitorFragment() {
    }

    /**
     * Inflates the list layout, sets up the host activity's toolbar, installs the refresh and
     * scroll listeners and requests the page at offset 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_notification_for_visitor, container, false);

        noNotificationLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_notification);
        noNotificationText = (TextView) rootView.findViewById(R.id.tv_no_notification);

        listView = (ListView) rootView.findViewById(R.id.lvNotification);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The toolbar views belong to the activity layout, not rootView, so they are looked up
        // through getActivity().
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_notifications));
        ImageButton icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        icon.setVisibility(View.GONE);

        Bundle bundle = this.getArguments();

        // Arguments are optional; without them fromScreen stays "" and the back button is shown.
        if (bundle!=null) {
            fromScreen = bundle.getString("FRAGMENT_FROM");
            Log.d("NotificationForVisitorFragment", "bundle: " + bundle.toString() + fromScreen);
        }

        ImageButton back  = (ImageButton)getActivity().findViewById(R.id.toolbar_back_btn);
        if(fromScreen.equalsIgnoreCase("IAmVisitorHomeActivityBM")) {
            back.setVisibility(View.GONE);
        } else {
            back.setVisibility(View.VISIBLE);
        }

        // Back pops this fragment off the back stack and hides the action bar that was shown
        // above.
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!CommonUtilities.isNetworkAvailable(getActivity())) {
                    CommonUtilities.dismissProgressDialog();
                    String message = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), message, false);
                } else {
                    // The host reachability check only runs after the network check passes, the
                    // same order loadNotifications uses.
                    if (!CommonUtilities.isHostReachable()) {
                        CommonUtilities.dismissProgressDialog();
                        String message = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), message, false);
                    } else {
                        swipeRefresh.setRefreshing(true);
                        // Returns paging to its first-load state, so the reply for offset 0 builds
                        // a fresh adapter instead of appending to old rows.
                        notifications.clear();
                        offset = 0;
                        totalCount = 0;
                        loadingMore = false;
                        loadNotifications(offset, pageSize);
                        CommonUtilities.loggedOutFlag = false;
                    }
                }

                swipeRefresh.setRefreshing(false);
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: 20 rows loaded, totalCount 20, 8 visible; when the first visible is 12,
                // lastInScreen is 20, which equals totalItemCount, and 20 % 20 == 0, so offset 20
                // is requested. If that page brings 15 rows, the total is 35, 35 % 20 != 0, and no
                // further page is asked for.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // totalItemCount > visibleItemCount keeps a list that fits on screen from paging.
                if (totalCount >= totalItemCount && totalItemCount > visibleItemCount) {
                    if (lastInScreen == totalItemCount && totalItemCount != 0 && totalItemCount % pageSize == 0) {
                        // loadingMore stays true until the page request ends in onPostExecute, so
                        // repeated scroll callbacks while a request is pending do not advance
                        // offset twice.
                        if (!loadingMore) {
                            loadingMore = true;
                            offset = offset + pageSize;
                            loadNotifications(offset, pageSize);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // First page at offset 0; its reply creates the adapter.
        loadNotifications(offset, pageSize);
        return rootView;
    }

    /**
     * Highlights the notifications drawer item, then reads the device token and the session values
     * that the requests and navigation use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // highlight menu
        for (NavDrawerItemNew ndin : CommonUtilities.navDrawerItems) {
            // The drawer item is matched by its localized title string.
            if(ndin.getTitle().equals(getString(R.string.txt_notifications))) {
                ndin.setSelected(true);
                // The refresh is posted to the main looper, so it runs after the current message
                // rather than inside onCreate.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtilities.drawerAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        // Sent as sDeviceToken on every page request; only whether it is null is logged.
        deviceToken = IAmVisitorHomeActivityBM.getRegId();
        Log.d("NotificationForVisitorFragment", "deviceToken set: " + (deviceToken != null));

        // SessionManager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Session values are read only for a logged-in user; otherwise the fields keep their ""
        // defaults.
        if (sessionManager.isLoggedIn()) {
            isLoggedIn = true;
            sessionManager.redirectToLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            userId = user.get("userid");
            companyId = user.get("companyid");
            userType = user.get("usertype");

            // Builds a bottom navigation badge with empty text and sets it on the item at position
            // 2.
            com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder builder = new com.aurelhubert.ahbottomnavigation.notification.AHNotification.Builder();
            builder.setText("");
            com.aurelhubert.ahbottomnavigation.notification.AHNotification badge = builder.build();

            CommonUtilities.bottomNavigation.setNotification(badge, 2);

        }
    }

    /**
     * Requests one slice of notifications: (offset, 20) for pages, and (totalCount, 1) after a
     * delete to pull a single row. If the network or host check fails, it shows a message and
     * starts no task. Otherwise it shows the progress dialog, which onPostExecute dismisses.
     */
    private void loadNotifications(int offset, int limit) {
        //get notifications
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.dismissProgressDialog();
            noInternetMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), noInternetMessage, false);
        } else {
            if (!CommonUtilities.isHostReachable()) {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
                task = new ReqNotificationTask("getNotificationsForVisitor", deviceToken, offset, limit);
                task.execute((Void) null);
            }
        }
    }

    /**
     * Sends one page request off the main thread and merges the reply into the list and adapter on
     * the main thread.
     */
    private class ReqNotificationTask extends AsyncTask<Void, Void, Boolean> {
        private final String action;
        /**
         * Keeps the offset the task was built with; onPostExecute uses it to tell the first page
         * apart and to match a failed reply to the current offset.
         */
        private final int lastId;
        private final int limit;
        private RequestParams request;
        WebService webService = new WebService();

        // build the request for one page of notifications
        ReqNotificationTask(String requestAction, String deviceToken, int offset, int limit) {
            this.action = requestAction;
            this.lastId = offset;
            this.limit = limit;

            // response and success are fragment fields. Every task, including the read
            // and delete tasks in the adapter, replaces them.
            request = new RequestParams();
            // add parameters
            request.put("sAction", requestAction);
            request.put("sDeviceToken", deviceToken);
            // Example: the third page sends iLastId 40 and iLimit 20.
            request.put("iLastId", offset);
            request.put("iLimit", limit);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread and writes the fragment fields response, success and
            // notificationArray.
            response = webService.sendRequest(request);
            // parseBoolean gives true only for "true" in any case; every other value counts as
            // failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            try {
                if (success) {
                    // "data" is parsed only on success; a missing key makes toString throw the
                    // NullPointerException caught below.
                    notificationArray = new JSONArray(response.get("data").toString());
                }
            } catch (JSONException e) {
                Log.e("NotificationForVisitorFragment", "getNotification Error Occurred while parsing [Server's JSON response might be invalid]! " + "e:" + e);
            } catch (NullPointerException e) {
                Log.e("NotificationForVisitorFragment", "Webservice " + action + " returns null. Error: " + e);
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread; the dialog is dismissed before either branch.
            task = null;
            CommonUtilities.dismissProgressDialog();

            if (success) {

                listSize = notificationArray.length();
                // Counts rows as they arrive, on the main thread where onScroll and the delete
                // handler read the same field.
                totalCount = totalCount + listSize;

                for (int i = 0; i < listSize; i++) {
                    try {
                        JSONObject notiObj = notificationArray.getJSONObject(i);
                        // Fields are passed in this fixed order to the Notifications constructor;
                        // a JSONException from any missing key skips only that row.
                        String[] noti = new String[]{notiObj.getString("id"), notiObj.getString("userphoto"), notiObj.getString("gender"),notiObj.getString("title"), notiObj.getString("createdtime"), notiObj.getString("content"), notiObj.getString("read"), notiObj.getString("type"), notiObj.getString("typeid"), notiObj.getString("senderid")};
                        Notifications notification = new Notifications(noti, false, false, false);
                        notifications.add(notification);
                    } catch (JSONException e) {
                        Log.e("NotificationForVisitorFragment", "Error:" + e);
                    }
                }

                // First page creates the adapter, later pages refresh it.
                if (lastId == 0) {
                    // The new adapter wraps the same notifications list, so later pages only need
                    // notifyDataSetChanged.
                    adapter = new NotificationAdapter(getActivity(), R.layout.list_single_notification_for_visitor, notifications);
                    listView.setAdapter(adapter);
                } else
                    adapter.notifyDataSetChanged();

                // Cleared here after a successful page; a failed page clears it below.
                loadingMore = false;

            } else {
                // A failed or empty scroll page gives back its offset and clears the flag, so
                // paging can ask again.
                if (loadingMore && limit == pageSize && lastId == offset) {
                    offset = offset - pageSize;
                    loadingMore = false;
                }
                // "No Record" with nothing loaded shows the empty layout; with rows already shown,
                // a paging request toasts, and a one-row refill after a delete stays silent.
                if (response.get("error").equals("No Record")) {
                    if (totalCount == 0) {
                        listView.setVisibility(View.GONE);
                        noNotificationLayout.setVisibility(View.VISIBLE);
                        noNotificationText.setText(getResources().getString(R.string.txt_no_notification));
                    } else if (limit != 1) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_notification), Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
    } //Asynstask

    /**
     * Swipe-enabled array adapter over the fragment's notifications list; items is that same list,
     * so the delete handler's removal also changes the fragment's data.
     */
    class NotificationAdapter extends com.daimajia.swipe.adapters.ArraySwipeAdapter<Notifications> {
        ArrayList<Notifications> items;

        NotificationAdapter(Context context, int resource, ArrayList<Notifications> notificationList) {
            super(context, resource, notificationList);
            items = notificationList;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells the swipe base class which view in each row is the swipe layout.
            return R.id.sl_reveal;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given and keeps child lookups in a ViewHolder stored as the
            // row's tag.
            View v = convertView;
            final ViewHolder holder;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) NotificationForVisitorFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_single_notification_for_visitor, null);

                holder = new ViewHolder();
                holder.swipeLayout = (SwipeLayout) v.findViewById(R.id.sl_reveal);
                holder.contentLayout = (LinearLayout) v.findViewById(R.id.linear_noti_bg);
                holder.photoView = (ImageView) v.findViewById(R.id.ivPhoto);
                holder.titleView = (TextView) v.findViewById(R.id.tvTitle);
                holder.contentView = (TextView) v.findViewById(R.id.tvContent);
                holder.timeView = (TextView) v.findViewById(R.id.tvTime);
                holder.durationView = (TextView) v.findViewById(R.id.tvDuration);
                holder.trashButton = (ImageButton) v.findViewById(R.id.ivTrash);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Item for this position; the listeners below capture it, so each rebind of a recycled
            // row installs listeners for its current item.
            final Notifications contacts = items.get(position);

            // With no photo URL, a default image is chosen by gender: "F" gives the female image
            // and any other value the male one.
            if (!contacts.getUserPhoto().equals(""))
                imageLoader.displayImage(contacts.getUserPhoto(), holder.photoView);
            else {
                holder.photoView.setImageResource((contacts.getGender().equalsIgnoreCase("M")? R.drawable.default_photo_male_user: contacts.getGender().equalsIgnoreCase("F")?R.drawable.default_photo_female_user:R.drawable.default_photo_male_user));
            }

            holder.durationView.setVisibility(View.GONE);

            holder.titleView.setText(contacts.getTitle());
            holder.contentView.setText(contacts.getContent());
            // createdtime is shown as a relative date and time.
            holder.timeView.setText(CommonUtilities.formatRelativeDateTime(getContext(), contacts.getCreatedTime()));


            // Read rows get a normal title and a translucent background, unread rows a bold title
            // and an opaque one.
            if (contacts.isRead()) {
                holder.titleView.setTypeface(Typeface.DEFAULT);
                holder.contentLayout.setBackgroundColor(Color.parseColor("#33eef9fd"));
            } else {
                holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                holder.contentLayout.setBackgroundColor(Color.parseColor("#eef9fd"));
            }

            if (contacts.isPullOut())
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            else
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

            // The old listener is removed before a new one is added, so a recycled row reports
            // swipes only to its current item.
            if (holder.swipeListener != null)
                holder.swipeLayout.removeSwipeListener(holder.swipeListener);
            holder.swipeListener = new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float v, float v1) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int left, int top) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                    contacts.setSwipeOpen(true);

                }

                @Override
                public void onClose(SwipeLayout layout) {
                    contacts.setSwipeOpen(false);

                }
            };
            holder.swipeLayout.addSwipeListener(holder.swipeListener);

            // A tap marks an unread item read through a background request, then always opens the
            // visit detail screen.
            holder.swipeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!contacts.isRead()) {
                        //update Notification Status
                        (new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected void onPreExecute() {

                                super.onPreExecute();
                                // Marked read before the request is sent, so a second tap does not
                                // send it again, and the drawer count drops by one at the same
                                // time. The row, if it still shows this item, is restyled in
                                // onPostExecute whatever the server answers.
                                contacts.setRead(true);
                                for (NavDrawerItemNew ndin : CommonUtilities.navDrawerItems) {
                                    if(ndin.getTitle().equals(NotificationForVisitorFragment.this.getString(R.string.txt_notifications))) {
                                        // The notifications drawer count drops by one for each
                                        // item marked read.
                                        int count = ndin.getCount() - 1;
                                        ndin.setCount(count);
                                        CommonUtilities.drawerAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // Same action as the delete request, with status type READ for
                                // this item's id.
                                request = new RequestParams();
                                request.put("sAction", "updtNotificationStatusForVisitor");
                                request.put("iNotificationId", contacts.getId());
                                request.put("sStatusType", "READ");


                                WebService webService = new WebService();
                                response = webService.sendRequest(request);
                                success = Boolean.parseBoolean(response.get("success").toString());

                                return success;
                            }


                            @Override
                            protected void onPostExecute(final Boolean success) {
                                // contentLayout's tag is reset to the bound item at the end of
                                // every getView, so an identity check shows whether the row was
                                // rebound while the request ran.
                                if (holder.contentLayout.getTag() == contacts) {
                                    holder.titleView.setTypeface(Typeface.DEFAULT);
                                    holder.contentLayout.setBackgroundColor(Color.parseColor("#33eef9fd"));
                                }
                            }
                        }).execute((Void) null, (Void) null, (Void) null);
                    }
                    // Navigation is prepared with the session's userType before the detail
                    // fragment is shown.
                    CommonUtilities.prepareNavigation(NotificationForVisitorFragment.this.getActivity(),userType);
                    Fragment  myVisitDetailFragment = new MyVisitDetailForVisitorFragment();
                    Bundle bundle = new Bundle();
                    // The detail screen gets the notification's typeid as "ID" and "Notification"
                    // as its caller.
                    bundle.putString("ID", contacts.getTypeId());
                    bundle.putString("caller", "Notification");
                    myVisitDetailFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = NotificationForVisitorFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    // The detail is added and this fragment hidden rather than replaced, so its
                    // list and scroll state stay; the back stack entry brings it back.
                    fragmentTransaction.add(R.id.frame_container, myVisitDetailFragment);
                    fragmentTransaction.hide(NotificationForVisitorFragment.this);
                    fragmentTransaction.addToBackStack("fragment_notification_detail");
                    fragmentTransaction.commit();
                }
            });

            // Delete removes the row at once on the main thread and then sends a DELETE status
            // request; the task has no onPostExecute, so the row stays removed whatever the server
            // answers.
            holder.trashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //update Notification Status
                    (new AsyncTask<Void, Void, Boolean>() {
                        String notificationId = "";
                        // Evaluated when the task object is created, before the decrement in
                        // onPreExecute. Example: totalCount 40 is a multiple of 20, so after the
                        // delete loadNotifications(39, 1) fetches the row at position 39 to keep
                        // the list a full multiple of the page size for scroll paging; with
                        // totalCount 35 the list is only redrawn.
                        boolean isLast = (totalCount % pageSize == 0 ? true : false);

                        @Override
                        protected void onPreExecute() {
                            totalCount = totalCount - 1;
                            // The id is taken before the item leaves the list, for use in
                            // doInBackground.
                            notificationId = contacts.getId();
                            items.remove(contacts);
                            if (isLast) {
                                notifyDataSetChanged();
                                loadNotifications(totalCount, 1);
                            } else {
                                notifyDataSetChanged();
                                listView.invalidateViews();

                            }


                            for (NavDrawerItemNew ndin : CommonUtilities.navDrawerItems) {
                                // The drawer count drops only when the deleted item was still
                                // unread.
                                if(!contacts.isRead() && ndin.getTitle().equals(NotificationForVisitorFragment.this.getString(R.string.txt_notifications))) {
                                    int count = ndin.getCount() - 1;
                                    ndin.setCount(count);
                                    CommonUtilities.drawerAdapter.notifyDataSetChanged();
                                }
                            }

                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // Replaces the fragment-level request and, below, response and
                            // success, which every request task shares.
                            request = new RequestParams();
                            request.put("sAction", "updtNotificationStatusForVisitor");
                            request.put("iNotificationId", notificationId);
                            request.put("sStatusType", "DELETE");


                            WebService webService = new WebService();
                            response = webService.sendRequest(request);
                            success = Boolean.parseBoolean(response.get("success").toString());

                            return success;
                        }

                    }).execute((Void) null, (Void) null, (Void) null);
                }
            });

            // Tags are set after the listeners; the read task compares contentLayout's tag to
            // decide whether to restyle the row.
            holder.contentLayout.setTag(contacts);
            holder.photoView.setTag(contacts);
            holder.titleView.setTag(contacts);
            holder.contentView.setTag(contacts);
            holder.timeView.setTag(contacts);
            holder.trashButton.setTag(contacts);

            return v;
        }

        /**
         * One per inflated row; swipeListener is kept so it can be removed when the row is bound
         * to another item.
         */
        class ViewHolder {
            SwipeLayout swipeLayout;
            LinearLayout contentLayout;
            ImageView photoView;
            TextView titleView;
            TextView contentView;
            TextView timeView;
            TextView durationView;
            ImageButton trashButton;
            SwipeLayout.SwipeListener swipeListener;
        }  //end of class ViewHolder
    }  //end of class NotificationAdapter
}
