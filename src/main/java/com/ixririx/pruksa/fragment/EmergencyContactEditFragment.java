/*
 * Lets the user tick which contacts act as emergency contacts and save that choice to the server.
 * Contacts arrive in pages of pageSize through ReqEmergencyContactTask, which appends them to
 * contactList. The first page creates the swipe adapter, and later pages, fetched when the list is
 * scrolled to the end of a full last page, only notify it. Ticks are stored on each
 * EmergencyContacts row, so Save reads them from contactList, joins the ids into a comma list and
 * sends it with the session token read in onCreate. Both requests write the shared fields
 * requestParams, responseMap and requestSucceeded in the background and read them on the UI thread
 * afterwards, so those fields hold whichever request ran last.
 */
package com.ixririx.pruksa.fragment;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.EmergencyContacts;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyContactEditFragment extends Fragment {
    /**
     * Static, so the selection is shared by every instance of this fragment. It stays null until a
     * row is first tapped or the selection is saved, which rebuilds it from the rows.
     */
    private static List<String> selectedContactIds;
    private SessionManager sessionManager;
    /**
     * Raw result of the latest web request, read by key as "success", "data" and "error". It is
     * written on the background thread and read in onPostExecute.
     */
    HashMap<String, Object> responseMap;
    boolean requestSucceeded;
    /**
     * Contact array of the latest page, parsed in the background and turned into rows in
     * onPostExecute.
     */
    JSONArray responseArray;
    /**
     * loadedCount is the running total of contacts received across pages; the scroll listener
     * compares it with the list's item count, and the empty view is shown only while it is zero.
     * pageItemCount is the size of the latest page.
     */
    int loadedCount, pageItemCount;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;
    private ListView contactListView;
    /**
     * The comma-joined ids that Save sends, such as "12,7" when ids 12 and 7 are ticked; it is
     * empty when none is ticked.
     */
    private String selectedIds;
    String errorMessage;
    private ImageButton backButton;
    private TextView titleText;

    // Session Management
    private String token = "";
    private String userId = "";
    private String companyId = "";

    /**
     * Shared by both requests: each one builds a new instance and puts its own parameters in
     * before sending.
     */
    RequestParams requestParams = new RequestParams();

    /**
     * The page task now running, set to null once its result is handled.
     */
    private ReqEmergencyContactTask reqTask = null;
    EmergencyContactAdapter adapter = null;
    ArrayList<EmergencyContacts> contactList = new ArrayList<>();
    final int pageSize = 20; //Maximum number of items to be fetched per page
    /**
     * Index of the first contact of the next page, sent as iLastId. It grows by pageSize with each
     * scroll fetch and goes back to 0 on refresh.
     */
    int offset = 0;
    /**
     * Set when the scroll listener asks for a page and cleared after a page arrives, so repeated
     * scroll callbacks at the list's end cannot start two fetches for the same offset.
     */
    Boolean isLoading = false;

    //Image Loader
    ImageLoader imageLoader = ImageLoader.getInstance();

    //Whether going back shows the action bar and refreshes the emergency contact list
    private boolean editable = true;

    public EmergencyContactEditFragment() {
    }

    /**
     * Starts one page fetch when the device has a network and the host answers; otherwise it
     * closes any progress dialog and shows why nothing loaded. The dialog opened here is closed by
     * the task's onPostExecute.
     */
    private void loadContacts(int offset, int limit) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isHostReachable()) {
                CommonUtilities.showProgressDialog(getActivity(), getResources()
                        .getString(R.string.loading_progress));
                reqTask = new ReqEmergencyContactTask(offset, limit);
                reqTask.execute((Void) null);
            } else {
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(
                        R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(),
                        errorMessage, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(
                    R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(),
                    errorMessage, false);
        }
    }

    /**
     * Empties the back stack down to and including its oldest entry, so the save handler can put
     * the list screen on a clear stack; with an empty stack it does nothing.
     */
    private void popBackStack() {
        FragmentManager fragment = getActivity().getSupportFragmentManager();
        if (fragment.getBackStackEntryCount() > 0) {
            // Pop up to and including the first back stack entry
            fragment.popBackStack(fragment.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_emergency_contact_edit, container, false);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // The action bar is hidden above, so this layout supplies its own back button and title.
        backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        titleText = (TextView) rootView.findViewById(R.id.tv_ece_fragment_name);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_emergency_contact_edit);
        emptyText = (TextView) rootView.findViewById(R.id.tv_no_emergency_contact_edit);
        contactListView = (ListView) rootView.findViewById(R.id.lv_emergency_contact_edit);

        titleText.setText(getResources().getString(R.string.txt_add_emergency_contact));

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When editable, it shows the action bar again and broadcasts the refresh action
                // before popping; otherwise it only pops and sets the shared rowTapAllowed flag
                // back to true.
                if (editable) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
                    getActivity().sendBroadcast(new Intent("com.ixririx.pruksa.refresh_emergency_contact"));
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.rowTapAllowed = true;
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        // A refresh drops every loaded row and starts again at offset 0, which
                        // makes the task build a new adapter instead of appending.
                        refreshLayout.setRefreshing(true);
                        contactList.clear();
                            offset = 0;
                            loadContacts(offset, pageSize);
                        CommonUtilities.loggedOutFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String errorMessage = getResources().getString(
                                R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(),
                                errorMessage, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String errorMessage = getResources().getString(
                            R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(),
                            errorMessage, false);
                }
                // The spinner is stopped right away; the fetch shows its progress through the
                // dialog that loadContacts opens.
                refreshLayout.setRefreshing(false);
            }
        });

        Button saveButton = (Button) rootView.findViewById(R.id.btn_ece_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The selection is read from the rows as shown, ticked by the server or by the
                // user, not left from taps on this or an earlier visit.
                selectedContactIds = new ArrayList<>();
                for (int j = 0; j < contactList.size(); j++) {
                    if (contactList.get(j).isChecked()) {
                        selectedContactIds.add(contactList.get(j).getContactId());
                    }
                }
                // With no row ticked, an empty list is sent, which clears the selection.
                selectedIds = "";
                if (selectedContactIds != null) {
                    if (selectedContactIds.size() > 0) {
                        // toString gives "[12, 7]", and stripping the brackets and spaces leaves
                        // "12,7".
                        selectedIds = selectedContactIds.toString().replace("[", "")
                                .replace("]", "").trim().replace(" ", "");
                    }
                } else {
                    selectedIds = "";
                }

                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Parameters are rebuilt here rather than reused, because the page task
                        // also writes requestParams.
                        requestParams = new RequestParams();
                        requestParams.put("sAction", "setActiveEmergencyContacts");
                        requestParams.put("sToken", token);
                        requestParams.put("sEmergencyUsersId", selectedIds);

                        WebService webService = new WebService();
                        responseMap = webService.sendRequest(requestParams);
                        requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());
                        return requestSucceeded;
                    }

                    @Override
                    protected void onPreExecute() {
                        CommonUtilities.showProgressDialog(getActivity(), getResources()
                                .getString(R.string.loading_progress));
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        CommonUtilities.dismissProgressDialog();
                        // A failed save shows the server's error and keeps the ticks for another try.
                        if (!result) {
                            CommonUtilities.showMessageDialog(getActivity(), responseMap.get("error").toString(), false);
                            return;
                        }
                        // On success the back stack is cleared first, then
                        // EmergencyContactFragment is added over this now hidden screen in one
                        // transaction placed on the stack as "EmergencyContactEdit".
                        EmergencyContactFragment contactEdit = new EmergencyContactFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        popBackStack();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.frame_container, contactEdit);
                        fragmentTransaction.hide(EmergencyContactEditFragment.this);
                        fragmentTransaction.addToBackStack("EmergencyContactEdit");
                        fragmentTransaction.commit();
                    }
                };
                task.execute(null, null, null);
            }
        });

        contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging fires only when every loaded contact is in the list, the list is longer
                // than the screen, the last row is visible and the count is a multiple of
                // pageSize, meaning the last page was full. With 20 rows and 8 visible from row
                // 12, 12 + 8 = 20 and 20 % 20 = 0, so offset moves to 20 and the next page is
                // requested; with 35 rows, 35 % 20 = 15 and no fetch starts.
                if ((loadedCount >= totalItemCount) && (totalItemCount > visibleItemCount)) {
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && totalItemCount != 0 && (totalItemCount % pageSize) == 0) {
                        if (!isLoading) {
                            isLoading = true;
                            offset += pageSize;
                            loadContacts(offset, pageSize);
                        }
                    }
                }
            }
        });

        // Initial page load using the current offset and pageSize.
        loadContacts(offset, pageSize);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session Manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // The session check runs before the details are read; the token read below is sent with
        // every request this screen makes.
        sessionManager.redirectToLogin();

        // Get User Details
        HashMap<String, String> user = sessionManager.getUserDetails();

        // Get Token
        token = user.get("token");

        // Get User Id
        userId = user.get("userid");

        // Get Company Id
        companyId = user.get("companyid");
    }

    /**
     * Binds contactList rows as swipe rows holding a photo, a name and a tick box. It keeps the
     * same list the fragment fills, so notifyDataSetChanged shows appended pages.
     */
    private class EmergencyContactAdapter extends ArraySwipeAdapter<EmergencyContacts> {
        private ArrayList<EmergencyContacts> items;

        EmergencyContactAdapter(Context context, int resourceId,
                                ArrayList<EmergencyContacts> items) {
            super(context, resourceId, items);
            this.items = items;
        }

        /**
         * The swipe layout id that ArraySwipeAdapter looks up in each row.
         */
        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.sl_ece_reveal;
        }

        /* private view holder */
        private class ViewHolder {
            SwipeLayout swipeLayout;
            LinearLayout wrapperLayout;
            ImageView photoView;
            TextView nameText;
            CheckBox checkBox;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows take their ViewHolder from the view tag, so the view lookups run once
            // per inflated row.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) EmergencyContactEditFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.list_single_emergency_contact_edit, null);

                holder = new ViewHolder();
                holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl_ece_reveal);
                holder.wrapperLayout = (LinearLayout) convertView.findViewById(R.id.ll_ece_top_wrapper);
                holder.photoView = (ImageView) convertView.findViewById(R.id.iv_ece_photo);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_ece_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_ece_contact);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            EmergencyContacts data = items.get(position);

            // A non-empty photo URL is loaded through the shared ImageLoader; otherwise a default
            // picture is chosen by gender, with "F" in either case giving the female image and any
            // other value the male one.
            if (!data.getPhotoUrl().equals("")) {
                imageLoader.displayImage(data.getPhotoUrl(), holder.photoView);
            } else {
                if (data.getGender().equalsIgnoreCase("F")) {
                    holder.photoView.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    holder.photoView.setImageResource(R.drawable.default_photo_male_user);
                }
            }

            holder.nameText.setText(data.getName());
            // Every bind sets the box from the row's data, so a recycled view never keeps the tick
            // of the row it showed before.
            holder.checkBox.setChecked(data.isChecked());

            // A tap anywhere on the row flips the tick box found among the wrapper's direct
            // children and copies the new state to the data tagged on that box. The box must be a
            // direct child of the wrapper for the tap to reach it.
            holder.wrapperLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LinearLayout wrapperView = (LinearLayout) view;
                    int childCount = wrapperView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View v = wrapperView.getChildAt(i);

                        if (v instanceof CheckBox) {
                            CheckBox cb = (CheckBox) v;
                            cb.setChecked(!cb.isChecked());

                            ((EmergencyContacts) cb.getTag()).setChecked(cb.isChecked());

                            // Rebuild the list of selected contact ids
                            selectedContactIds = new ArrayList<>();
                            for (int j = 0; j < items.size(); j++) {
                                EmergencyContacts data = items.get(j);
                                if (data.isChecked()) {
                                    selectedContactIds.add(data.getContactId());
                                }
                            }
                        }
                    }
                }

            });

            // The tags are set on every bind, so the click handler reaches the data of the row now
            // shown and not the row the view was first made for.
            holder.photoView.setTag(data);
            holder.nameText.setTag(data);
            holder.checkBox.setTag(data);

            return convertView;
        }
    }

    /**
     * Fetches one page of contacts together with their selection state. The constructor fills
     * requestParams with the action, token, offset and limit, doInBackground sends them, and
     * onPostExecute appends the rows.
     */
    public class ReqEmergencyContactTask extends AsyncTask<Void, Void, Boolean> {
        private final String action = "getEmergencyTenantSelection";
        WebService webService = new WebService();
        private final int offset, limit;

        ReqEmergencyContactTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", offset);
            requestParams.put("iLimit", limit);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            responseMap = webService.sendRequest(requestParams);
            requestSucceeded = Boolean.parseBoolean(responseMap.get("success").toString());

            // On success the data string is parsed here, off the UI thread, and its length is
            // added to loadedCount; a parse failure is only logged.
            if (requestSucceeded) {
                try {
                    responseArray = new JSONArray(responseMap.get("data").toString());
                    loadedCount = loadedCount + responseArray.length();
                } catch (JSONException e) {
                    Log.e("EmergencyContactEdit", "getActiveEmergencyContacts Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("EmergencyContactEdit", "Webservice " + action + " returns null. Error: " + e);
                }
            }
            return requestSucceeded;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            reqTask = null;
            CommonUtilities.dismissProgressDialog();

            if (result) {
                pageItemCount = responseArray.length();

                // Each JSON object becomes one EmergencyContacts row. An object missing any of the
                // keys read below throws, and that row is logged and skipped while the others
                // still load.
                for (int i = 0; i < pageItemCount; i++) {
                    try {

                        JSONObject eachContact = responseArray.getJSONObject(i);
                        String id = eachContact.getString("id");
                        String userId = eachContact.getString("userid");
                        String mobile = eachContact.getString("mobile");
                        String status = eachContact.getString("status");
                        String contactName = eachContact.getString("name");
                        String gender = eachContact.getString("gender");
                        String contactPhoto = eachContact.getString("userphoto");
                        // Only the value "Y" marks a contact as already selected; any other value
                        // leaves it unticked.
                        boolean contactChecked = ("Y").equals(eachContact.getString("selected"));

                        String[] basicContactInfo = {id, userId, mobile, status, contactName, gender, contactPhoto};

                        EmergencyContacts contacts = new EmergencyContacts(basicContactInfo, contactChecked, false, false);

                        contactList.add(contacts);
                    } catch (JSONException e) {
                        Log.e("EmergencyContactEdit", "Error:" + e);
                    }
                }

                // Offset 0 means the first page or a refresh, so a new adapter is set on the list;
                // later pages were appended to the same contactList and need only a notify.
                if (offset == 0) {
                    adapter = new EmergencyContactAdapter(getActivity(), R.layout.list_single_emergency_contact_edit, contactList);
                    contactListView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Cleared only on success, so after a failed page it stays true and the scroll
                // listener starts no further fetch.
                isLoading = false;
            } else {
                // The server's "No Record" error marks the end of the data. With nothing loaded at
                // all, the list is swapped for the empty message; otherwise a short toast says
                // there are no more contacts, unless the request asked for a single item. Other
                // errors show nothing here.
                if (responseMap.get("error").equals("No Record")) {
                    if (loadedCount == 0) {
                        contactListView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyText.setText(getResources().getString(R.string.txt_no_emergency_contact));
                    } else {
                        if (limit != 1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_emergency_contact), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }
}
