/*
 * Shows a paged list of emergency history entries fetched from a web service and opens an entry's
 * details when it is tapped. onCreate reads the user's session details and sets up the toolbar
 * back button. onCreateView binds the views, sets up pull-to-refresh and scroll-based paging, and
 * starts the first load. loadHistory checks the network and host, then runs ReqHistoryTask, which
 * posts the request off the UI thread and parses the returned array. Back on the UI thread it
 * appends Histories rows to the shared histories list that HistoryAdapter renders. The fields
 * response, historyData, lastId, loadedCount and isLoading are shared between the fragment and the
 * task.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.pruksa.helper.Histories;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyHistoryFragment extends Fragment {
    /**
     * Written by the background task and read again in onPostExecute to check the "error" value
     * when the request fails.
     */
    HashMap<String, Object> response;
    boolean success;
    JSONArray historyData;
    /**
     * Number of rows in the most recently received page.
     */
    int itemCount;
    /**
     * Running total of rows received across all pages, added to in doInBackground. The scroll
     * guard and the empty-state check both read it.
     */
    int loadedCount;
    /**
     * Filled from the session in onCreate. fromFragment comes from the FRAGMENT_FROM argument and
     * is passed on to the details screen as FRAGMENT_FROM_ROOT.
     */
    private String token = "", userId = "", companyId = "", userType = "", userRole = "", fromFragment = "";
    private SessionManager sessionManager;

    private LinearLayout noHistoryLayout;
    private TextView noHistoryText;
    private ListView historyList;
    private SwipeRefreshLayout refreshLayout;

    RequestParams requestParams = new RequestParams();
    private ReqHistoryTask historyTask = null;

    HistoryAdapter adapter = null;
    ArrayList<Histories> histories = new ArrayList<>();

    /**
     * Page size sent as iLimit. It is also the divisor onScroll uses to tell whether the last page
     * came back full.
     */
    final int pageLimit = 20;
    /**
     * Offset of the next page. It is 0 for the first page and grows by pageLimit each time
     * scrolling asks for more.
     */
    int lastId = 0;

    /**
     * Stops repeated onScroll callbacks from starting several page loads at once. It is set before
     * a paged load and cleared after a page is appended.
     */
    Boolean isLoading = false;

    ImageLoader imageLoader = ImageLoader.getInstance();

    public EmergencyHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        noHistoryLayout = (LinearLayout)rootView.findViewById(R.id.ll_no_history);
        noHistoryText = (TextView)rootView.findViewById(R.id.tv_no_history);
        historyList = (ListView)rootView.findViewById(R.id.lvHistory);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        // The title and add button live in the host activity's toolbar, so they are looked up
        // through getActivity() rather than rootView.
        TextView toolbarTitle = (TextView)getActivity().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_emergency_history));

        // The add icon is set but the button is hidden, so this screen offers no add action.
        final ImageButton addButton = (ImageButton)getActivity().findViewById(R.id.toolbar_icon);
        addButton.setBackground(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_content_add));
        addButton.setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.srl_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String msg;
                // Refresh reloads from scratch: the rows are cleared and lastId is reset to 0. The
                // page-0 result then builds a new adapter over the emptied list.
                if (CommonUtilities.isNetworkAvailable(getActivity()))
                {
                    if (CommonUtilities.isHostReachable())
                    {
                        refreshLayout.setRefreshing(true);
                        histories.clear();
                        lastId = 0;
                        loadHistory(lastId, pageLimit);
                        // Clears the shared refresh flag in CommonUtilities, since this screen has
                        // just been reloaded.
                        CommonUtilities.isRefreshRequired = false;
                    }
                    else
                    {
                        CommonUtilities.dismissProgressDialog();
                        msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), msg, false);
                }
                // The swipe spinner is turned off right away. Progress for the request is shown by
                // the progress dialog that loadHistory opens.
                refreshLayout.setRefreshing(false);
            }
        });

        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only asks for more once every received row is in the list. For example, with 20
                // rows, 8 visible and the first visible at 12, 12 + 8 == 20 and 20 % 20 == 0, so
                // lastId goes to 20. A short page such as 15 more rows (35 in total) fails the %
                // check, and paging stops.
                if(loadedCount >= totalItemCount)
                {
                    if(totalItemCount > visibleItemCount && (firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 && totalItemCount%pageLimit == 0)
                    {
                        if (!isLoading)
                        {
                            isLoading = true;
                            lastId += pageLimit;
                            loadHistory(lastId, pageLimit);
                        }
                    }
                }
            }
        });

        // Initial load, run each time the view is created: the list, offset and received count all
        // start from zero.
        histories.clear();
        lastId = 0;
        loadedCount = 0;
        loadHistory(lastId, pageLimit);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The session is read only after redirectToLogin has run; token, userId, companyId and
        // userType come from its user-details map.
        sessionManager.redirectToLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            Log.d("EmergencyHistoryFragment", "bundle: " + bundle + fromFragment);
        }

        // Owner or Staff accounts get the "ADMIN" role; any other type leaves userRole empty.
        final boolean isOwner = userType.equalsIgnoreCase("Owner");
        final boolean isStaff = userType.equalsIgnoreCase("Staff");
        if (isOwner || isStaff)
        {
            userRole = "ADMIN";
        }

        final ImageButton backButton = (ImageButton)getActivity().findViewById(R.id.toolbar_back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If there is a back stack, one entry is popped and the action bar is hidden.
                // Otherwise the container is replaced with the residence home fragment and the
                // back stack is cleared.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
                {
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
                }
                else
                {
                    ResidenceHomeBottomMenuFragment fragment = new ResidenceHomeBottomMenuFragment();
                    FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.replace(R.id.frame_container, fragment);
                    fragmentManager.hide(EmergencyHistoryFragment.this);
                    fragmentManager.commit();

                    popBackStackEntry();
                }
            }
        });
    }

    /**
     * Each call starts a new ReqHistoryTask for the given offset and limit. When the network is
     * down or the host can't be reached, it shows a message dialog instead and no task runs.
     */
    private void loadHistory(int lastId, int limit)
    {
        String msg;

        if (CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if (CommonUtilities.isHostReachable())
            {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.txt_loading_history));

                // Only this path opens the progress dialog; onPostExecute dismisses it.
                historyTask = new ReqHistoryTask(lastId, limit);
                historyTask.execute((Void) null);
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), msg, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), msg, false);
        }
    }

    // Pops the whole back stack, including the first entry
    private void popBackStackEntry() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     *  ASyncTask to retrieve list of history.
     */
    public class ReqHistoryTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Sent as sAction and sType so the server returns emergency-history notifications. action
         * is also used in the log messages.
         */
        private final String action = "getNotifications";
        private final String type = "EMERGENCY_HISTORY";
        WebService webService = new WebService();

        private final int offset, limit;

        /**
         * offset tells onPostExecute whether this is the first page (0), which builds a new
         * adapter, or a later page, which only notifies the existing one.
         */
        ReqHistoryTask(int offset, int limit){
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // requestParams has already been filled by onPreExecute, which AsyncTask runs on the
            // UI thread before doInBackground.
            response = webService.sendRequest(requestParams);
            // Read the success flag of the server response
            success = Boolean.parseBoolean(response.get("success").toString());
            // Parse failures are only logged. The task still returns the server's success flag,
            // and loadedCount is not increased for that response.
            if (success)
            {
                try {
                    historyData = new JSONArray(response.get("data").toString());
                    loadedCount += historyData.length();

                } catch (JSONException e) {
                    Log.e("EmergencyHistoryFragment", action + " Error Occurred while parsing [Server's JSON response might be invalid]!" + " e:" + e);
                } catch (NullPointerException e) {
                    Log.e("EmergencyHistoryFragment", "Webservice " + action + " returns null." + " Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            // A new RequestParams object is built for each run. It takes iLastId and iLimit from
            // the fragment's lastId and pageLimit fields, and every caller passes those same
            // fields as offset and limit.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sType", type);
            requestParams.put("iCompanyUserId", userId);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", pageLimit);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference marks that no history request is running.
            historyTask = null;
            CommonUtilities.dismissProgressDialog();

            if (success)
            {
                // Each row is read into a fixed-order String array for Histories. getString throws
                // when a key is missing, so that row is logged and skipped while the loop goes on.
                itemCount = historyData.length();
                for (int i = 0; i < itemCount; i++)
                {
                    try {
                        JSONObject tmp = historyData.getJSONObject(i);

                        String[] dat = new String[] {
                                tmp.getString("id"), // id
                                tmp.getString("userphoto"), // user photo
                                tmp.getString("gender"), // gender
                                tmp.getString("title"), // title
                                tmp.getString("createdtime"), // date & time
                                tmp.getString("content"), // content
                                tmp.getString("read"), // is read
                                tmp.getString("type"), // type
                                tmp.getString("typeid"), // type id
                                tmp.getString("senderid") // sender id

                        };
                        Histories history = new Histories(dat, false, false, false);
                        histories.add(history);

                    } catch (JSONException e) {
                        Log.e("EmergencyHistoryFragment", action + "Error:" + e);
                    }
                }

                // The task can finish after the fragment has left its activity. Rows are still
                // appended to histories, but the list is only touched while getActivity() is non-null.
                if (getActivity() != null)
                {
                    // A new adapter is created only for offset 0. Later pages add to the same
                    // histories list the adapter already holds, so notifyDataSetChanged is enough
                    // to show them.
                    if (offset == 0)
                    {
                        adapter = new HistoryAdapter(getActivity(), R.layout.list_single_history, histories);
                        historyList.setAdapter(adapter);
                    }
                    else
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                // Resetting the flag here lets the next scroll to the bottom ask for another page.
                isLoading = false;
            }
            else
            {
                // As above, nothing is shown once the fragment has left its activity.
                if (getActivity() != null && response.get("error").equals("No Record"))
                {
                    // "No Record" with nothing received so far swaps the list for the empty-state
                    // layout. When rows are already shown, it means the end of the data was
                    // reached. Every caller passes pageLimit (20) as the limit, so the toast path
                    // is taken then.
                    if (loadedCount == 0)
                    {
                        historyList.setVisibility(View.GONE);
                        noHistoryLayout.setVisibility(View.VISIBLE);
                        noHistoryText.setText(getResources().getString(R.string.txt_no_history));
                    }
                    else if(limit != 1)
                    {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_history), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     *  List adapter to show the list of emergency history entries
     */
    private class HistoryAdapter extends com.daimajia.swipe.adapters.ArraySwipeAdapter<Histories> {
        /**
         * Refers to the same histories list the fragment appends to, so getView always reads the
         * current rows.
         */
        private ArrayList<Histories> items;

        HistoryAdapter(Context context, int textViewResourceId, ArrayList<Histories> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // The id of the SwipeLayout inside each row, which the swipe adapter base class uses.
            return R.id.sl_reveal;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // Rows are inflated only when no recycled view is passed in. The child views are then
            // cached in a ViewHolder stored as the view's tag, so recycled rows skip the
            // findViewById calls.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) EmergencyHistoryFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_single_history, null);

                holder = new ViewHolder();
                holder.swipeLayout = (SwipeLayout)v.findViewById(R.id.sl_reveal);
                holder.background = (LinearLayout)v.findViewById(R.id.ll_history_bg);
                holder.photo = (ImageView)v.findViewById(R.id.iv_photo);
                holder.title = (TextView)v.findViewById(R.id.tv_title);
                holder.time = (TextView)v.findViewById(R.id.tv_time);
                holder.duration = (TextView)v.findViewById(R.id.tv_duration);
                holder.trashButton = (ImageButton)v.findViewById(R.id.ib_trash);

                v.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)v.getTag();
            }
            // Swiping is turned off, so the trash button behind the row is never revealed and a
            // row only responds to clicks.
            holder.swipeLayout.setSwipeEnabled(false);

            final Histories history = items.get(position);
            // A non-empty photo URL is loaded through ImageLoader. An empty one falls back to a
            // default picture: female for gender "F" in any case, male for anything else.
            if (!(history.getUserPhoto()).equals(""))
            {
                // Load Image
               imageLoader.displayImage(history.getUserPhoto(), holder.photo);
            }
            else
            {
                if (history.getGender().equalsIgnoreCase("F"))
                {
                    holder.photo.setImageResource(R.drawable.default_photo_female_user);
                }
                else
                {
                    holder.photo.setImageResource(R.drawable.default_photo_male_user);
                }
            }
            // The title may carry a duration after the marker. For example, "Alarm<duration>5 min"
            // shows "Alarm" as the title and "5 min" in the duration view. A title without the
            // marker splits into one part, and the duration view is hidden.
            String[] title = (history.getTitle()).split("<duration>");
            String message = title[0];
            if (title.length > 1 && title[1] != null)
            {
                String duration = title[1];
                holder.duration.setText(duration);
                holder.duration.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.duration.setVisibility(View.GONE);
            }
            holder.title.setText(message);
            // The created time is shown relative to now through CommonUtilities.
            holder.time.setText(CommonUtilities.formatRelativeDateTime(getContext(), history.getCreatedTime()));

            // Clickable
            holder.swipeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The details screen is added on top and this fragment is hidden rather than
                    // replaced. Because the transaction goes on the back stack, going back shows
                    // this list again with its loaded rows. The panic id is the row's typeid
                    // value.
                    Fragment fragment = new PanicEventDetailsNewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "EmergencyHistoryFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fromFragment);
                    bundle.putString("PanicId", history.getTypeId());
                    fragment.setArguments(bundle);

                    FragmentTransaction fragmentManager = EmergencyHistoryFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentManager.add(R.id.frame_container, fragment);
                    fragmentManager.hide(EmergencyHistoryFragment.this);
                    fragmentManager.addToBackStack("fragment_history_detail");
                    fragmentManager.commit();

                }
            });

            // Tag Data
            holder.background.setTag(history);
            // Every child view holds the row's Histories object as its tag, so code that has only
            // the view can get the entry.
            holder.photo.setTag(history);
            holder.title.setTag(history);
            holder.time.setTag(history);
            holder.duration.setTag(history);
            holder.trashButton.setTag(history);
            return v;
        }

        /**
         * Cached child views of one row, kept on the row view so recycled rows can be rebound
         * without new lookups.
         */
        private class ViewHolder {
            SwipeLayout swipeLayout;
            LinearLayout background;
            ImageView photo;
            TextView title;
            TextView time;
            TextView duration;
            ImageButton trashButton;
        }
    }
}
