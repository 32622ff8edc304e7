/*
 * Shows the session user's emergency contacts as an expandable list whose groups are contact types
 * and whose children are the contacts of each type, loaded page by page from the web service. Each
 * page is fetched by ReqEmergencyContactTask with the session token and parsed off the main
 * thread. It is then appended on the main thread to tier1List and tier2Map, the same instances
 * EmergencyContactAdapter reads, so later pages need only a notify. Scrolling to the end requests
 * the next page, while a swipe or a refresh broadcast clears both collections, resets the counters
 * and reloads from offset 0, which rebuilds the adapter. The add buttons open a dialog whose
 * options, like tapping a contact, hide this fragment and push another one onto the back stack.
 */
package com.ixririx.pruksa.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.helper.EmergencyContacts;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be an AppCompatActivity with a support action bar and must provide
 * toolbar_title, toolbar_icon, toolbar_back_btn and frame_container, because onCreateView and
 * every fragment transaction here look those views up on the activity.
 */
public class EmergencyContactFragment extends Fragment {

    private SessionManager sessionManager;

    private LinearLayout noContactLayout, headerLayout;
    private TextView noContactText, notesText;
    private ExpandableListView contactList;
    private Button addButton;
    private SwipeRefreshLayout refreshLayout;
    private ImageView expandIcon;

    /**
     * Filled from the session in onCreate; token is put into every page request as sToken.
     */
    private String token = "", userId = "", companyId = "", userType = "";
    /**
     * These fields are shared between the fragment and the running task: the task constructor
     * replaces requestParams, doInBackground writes response, success and data, and onPostExecute
     * reads response on failure.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    boolean success;
    String errorMessage;
    JSONArray data;
    /**
     * Set to the running task in loadContacts and set back to null at the start of onPostExecute.
     */
    private ReqEmergencyContactTask contactTask = null;

    /**
     * One map per group, holding only the key "type". The adapter reads this exact instance, so it
     * is cleared and appended in place and never reassigned.
     */
    ArrayList<HashMap<String, Object>> tier1List = new ArrayList<>();
    /**
     * Children keyed by group type. Because putAll overwrites keys, a type that arrives again in a
     * later page replaces the children stored for it.
     */
    HashMap<String, ArrayList<HashMap<String,Object>>> tier2Map = new HashMap<>();
    private EmergencyContactAdapter adapter = null;
    ArrayList<EmergencyContacts> contacts = new ArrayList<>();
    /**
     * Counts groups, not contacts, parsed since the last reset. On a "No Record" reply, zero shows
     * the empty layout and any other value shows the no-more toast.
     */
    int loadedCount;
    /**
     * Sent as iLimit. The literal 20 in onScroll's modulus test has to stay equal to this value
     * for paging to line up.
     */
    final int pageSize = 20;
    /**
     * Sent as iLastId. It advances by pageSize for each scroll-triggered page (0, 20, 40, ...) and
     * resets to 0 on either kind of refresh.
     */
    int offset = 0;
    /**
     * Stops the scroll listener from queuing overlapping page requests; it is set back to false
     * when a load finishes or cannot start, and on refresh.
     */
    Boolean loading = false;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Toggled by the header click to show or hide the notes text.
     */
    boolean notesExpanded = false;
    /**
     * Kept as a field so that each option button's listener can dismiss the dialog after starting
     * its transaction.
     */
    private AlertDialog addOptionDialog;

    public EmergencyContactFragment(){

    }

    /**
     * The single action added here must match the string compared in refreshReceiver.onReceive.
     */
    private static IntentFilter createRefreshFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixririx.pruksa.refresh_emergency_contact");
        return intentFilter;
    }

    /**
     * The receiver registered in onCreate(...) is unregistered here; keep the two paired, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("EmergencyContact", "DESTROY");
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Starts one page request only after both connectivity checks pass. On either failure it
     * clears loading, so the scroll listener can try again, and shows a message dialog instead.
     * The progress dialog shown here is dismissed in onPostExecute. A lastId of 0 makes
     * onPostExecute build a new adapter instead of notifying.
     */
    private void loadContacts(int lastId, int pageSize){
        if (CommonUtilities.isNetworkAvailable(getActivity())) { // check internet connection
            if (CommonUtilities.isHostReachable()) { //check if connection to host has been established
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress)); //show loading dialog
                contactTask = new ReqEmergencyContactTask(lastId, pageSize); //call async task to load contact
                // An AsyncTask instance can run only once, so each page gets a new task object.
                contactTask.execute((Void) null);
            } else { // connection to host haven't established
                loading = false;
                CommonUtilities.dismissProgressDialog();
                String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMessage, false); //show message dialog box
            }
        }
        else { // no internet connection
            CommonUtilities.dismissProgressDialog();
            loading = false;
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage, false); //show message dialog box
        }
    }

    /**
     * Builds the dialog from a custom layout with three options. Each option starts the same push
     * transaction for a different fragment and then closes the dialog.
     */
    private void showAddOptionDialog(){
        View layout;
        AlertDialog.Builder dialogBuilder;
        Button createNewBtn, fromUnitBtn, neighbourBtn;

        layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_emergency_contact_option, null);
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(layout);
        dialogBuilder.setCancelable(true);

        createNewBtn = (Button) layout.findViewById(R.id.btn_create_new);
        fromUnitBtn = (Button) layout.findViewById(R.id.btn_add_from_my_unit);
        neighbourBtn = (Button) layout.findViewById(R.id.btn_add_neighbour);
        final LinearLayout rootLayout = (LinearLayout) layout.findViewById(R.id.layout_root);

        // The rounded dialog backgrounds are applied only on Lollipop and later; older versions
        // keep the layout's own backgrounds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            neighbourBtn.setBackgroundResource(R.drawable.common_dialog_button_white);
        }

        addOptionDialog = dialogBuilder.create();
        // A transparent window background lets the layout's own background shape be the visible
        // edge of the dialog.
        addOptionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        addOptionDialog.show();

        createNewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding instead of replacing keeps this fragment's view and its loaded list
                // alive. Popping the "EmergencyContact" back-stack entry removes the added
                // fragment and shows this one again, without a reload.
                EmergencyContactCreateNewFragment fragment = new EmergencyContactCreateNewFragment();
                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.hide(EmergencyContactFragment.this);
                fragmentManager.add(R.id.frame_container, fragment);
                fragmentManager.addToBackStack("EmergencyContact");
                fragmentManager.commit();
                // Dismissed only after commit, so the dialog closes once the transaction has been
                // queued.
                addOptionDialog.dismiss();
            }
        });

        fromUnitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same hide, add and back-stack sequence as the create option, using the edit
                // fragment.
                EmergencyContactEditFragment fragment = new EmergencyContactEditFragment();
                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.hide(EmergencyContactFragment.this);
                fragmentManager.add(R.id.frame_container, fragment);
                fragmentManager.addToBackStack("EmergencyContact");
                fragmentManager.commit();
                addOptionDialog.dismiss();
            }
        });

        neighbourBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same push sequence again, using the add-neighbour fragment.
                EmergencyAddNeighbourFragment fragment = new EmergencyAddNeighbourFragment();
                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.hide(EmergencyContactFragment.this);
                fragmentManager.add(R.id.frame_container, fragment);
                fragmentManager.addToBackStack("EmergencyContact");
                fragmentManager.commit();
                addOptionDialog.dismiss();
            }
        });
    }

    /**
     * Loads one page; doInBackground parses it into the task's own lists and updates the counters
     * on the background thread, and onPostExecute appends and binds them on the main thread.
     */
    private class ReqEmergencyContactTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Sent as sAction to choose the server operation.
         */
        final String action = "getMyEmergencyContacts";
        /**
         * Holds the offset that loadContacts received. Only the value 0 selects the first-page
         * binding path in onPostExecute.
         */
        final int lastId;
        final int limit;
        WebService webService = new WebService();
        /**
         * Filled on the background thread and merged into the shared collections only in
         * onPostExecute, so the adapter never reads a half-parsed page.
         */
        final ArrayList<HashMap<String,Object>> pageGroups = new ArrayList<>();
        final HashMap<String, ArrayList<HashMap<String,Object>>> pageChildren = new HashMap<>();

        ReqEmergencyContactTask(int lastId, int limit){
            this.lastId = lastId;
            this.limit = limit;

            // Runs on the thread that creates the task, which is the main thread in loadContacts.
            // It replaces the shared requestParams with the four values for this page.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iLastId", lastId);
            requestParams.put("iLimit", limit);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A blocking call on the background thread. The returned map is read below for
            // "success" and "data", and in onPostExecute for "error".
            response = webService.sendRequest(requestParams);

            // Boolean.parseBoolean accepts only the text "true" in any letter case; every other
            // value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString()); // parse response to boolean

            if(success){
                try {
                    // Expected shape: an array of objects, each with a "type" and a "contacts"
                    // list of contact objects.
                    data = new JSONArray(response.get("data").toString());

                    // Adds the number of groups in this page, not the number of contacts. For
                    // example, a page with 3 types holding 12 contacts adds 3.
                    loadedCount += data.length(); //total count of loaded entries
                    for(int i = 0; i < data.length(); i++){
                        JSONObject jobjects = data.getJSONObject(i);
                        String jeventtype = jobjects.getString("type");
                        // The contacts value is read as a string and parsed again. getString
                        // coerces a nested array to its JSON text, so either form parses.
                        JSONArray jparti = new JSONArray(jobjects.getString("contacts"));

                        Log.d("EmergencyContact", "jeventtype: "+jeventtype+" jparti: "+jparti);

                        // The group map carries only its type. Titles and child lookups are both
                        // derived from this type.
                        HashMap<String,Object> group = new HashMap<>();
                        group.put("type",jeventtype);
                        pageGroups.add(group);

                        ArrayList<HashMap<String,Object>> child = new ArrayList<>();
                        // The contact count is cached in k so the length is not read on every pass
                        // of the loop.
                        for(int j = 0, k = jparti.length(); j < k; j++){
                            JSONObject jobjparti = jparti.getJSONObject(j);
                            HashMap<String,Object> partimap = new HashMap<>();
                            // Every field is read with getString, so a missing key throws
                            // JSONException and ends parsing of the rest of the page. A JSON null
                            // comes back as the text "null", which is why userphoto is compared
                            // with "null" below.
                            partimap.put("id",jobjparti.getString("id"));
                            partimap.put("userid",jobjparti.getString("userid"));
                            partimap.put("mobile",jobjparti.getString("mobile"));
                            partimap.put("status",jobjparti.getString("status"));
                            partimap.put("name",jobjparti.getString("name"));
                            partimap.put("gender",jobjparti.getString("gender"));
                            partimap.put("userphoto",jobjparti.getString("userphoto"));
                            partimap.put("linktoken",jobjparti.getString("linktoken"));
                            partimap.put("addedfrom",jobjparti.getString("addedfrom"));
                            partimap.put("unitno",jobjparti.getString("unitno"));
                            partimap.put("hasDevices",jobjparti.getString("hasDevices"));

                            // loadImageSync downloads and decodes the photo on this background
                            // thread, one blocking fetch per contact that has a photo. An empty or
                            // "null" URL stores null, and the adapter then shows a default image.
                            Bitmap bitmap = !(jobjparti.getString("userphoto").equals("null")) && !(jobjparti.getString("userphoto").equals("")) ? imageLoader.loadImageSync(jobjparti.getString("userphoto")) : null;
                            partimap.put("bitmapphoto",bitmap);

                            child.add(partimap);

                        }
                        // Keyed by type, so if one page repeats a type, the later list replaces
                        // the earlier one.
                        pageChildren.put(jeventtype,child);

                    }
                }
                catch (JSONException e) {
                    // Parsing stops at the first bad entry. The groups and children stored before
                    // it stay in pageGroups and pageChildren, and the server's success flag is
                    // still returned, so onPostExecute appends that partial page.
                    Log.e("EmergencyContact", "getSelectedEmergencyContacts Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("EmergencyContact", "Webservice " + action + " returns null. Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference first means the field no longer points at a finished task,
            // whichever branch follows.
            contactTask = null;
            // The dialog is dismissed before the isAdded check so it also closes when the fragment
            // has left its activity.
            CommonUtilities.dismissProgressDialog(); // dismiss progress loading dialog box
            // Without this check, getActivity() and getResources() below would be called on a
            // fragment that is no longer attached.
            if(!isAdded()) // check if the fragment is currently added to its activity
                return;
            if(success){
                // The parsed page is appended in place to the collections the adapter already
                // holds.
                tier1List.addAll(pageGroups);
                tier2Map.putAll(pageChildren);
                Log.d("EmergencyContact", "listtier1: "+tier1List+" listtier2: "+tier2Map);
                // lastId 0 marks the first page, so the adapter and list listeners are built only
                // here; later pages only notify, which works because the page was appended
                // above into the same tier1List/tier2Map instances the adapter holds.
                if(lastId == 0) {
                    // Places the group indicator near the right edge. For example, with a width of
                    // 1080 px and density 3, the bounds are 1080-120 = 960 to 1080-30 = 1050.
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;
                    // setIndicatorBoundsRelative only exists from API 18 on; earlier versions use
                    // the absolute form.
                    if(Build.VERSION.SDK_INT < 18) {
                        // left margin, further right margin
                        contactList.setIndicatorBounds(width - dpToPx(40), width - dpToPx(10));
                    } else {
                        // left margin, further right margin
                        {
                            contactList.setIndicatorBoundsRelative(width - dpToPx(40), width - dpToPx(10));
                        }
                    }

                    contactList.setVisibility(View.VISIBLE);
                    noContactLayout.setVisibility(View.GONE);
                    // The adapter receives the fragment's own list and map, not copies, which the
                    // notify-only path for later pages depends on.
                    adapter = new EmergencyContactAdapter(getActivity(), tier1List, tier2Map);
                    contactList.setAdapter(adapter);
                    // Single choice mode lets one child row show as selected at a time.
                    contactList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                    // Expands every group present when the first page is bound.
                    for (int i = 0; i < tier1List.size(); i++) {
                        contactList.expandGroup(i);
                    }
                    contactList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                            // Returning false leaves expand and collapse to the list's default
                            // handling.
                            return false;
                        }
                    });

                    contactList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupIndex, int childIndex, long l) {
                            // Resolves the child the same way as EmergencyContactAdapter.getChild,
                            // through the group's type.
                            String groupType = (String) tier1List.get(groupIndex).get("type");
                            HashMap<String,Object> mapper = tier2Map.get(groupType).get(childIndex);
                            String id = (String) mapper.get("id");
                            String name = (String) mapper.get("name");
                            String mobile = (String) mapper.get("mobile");
                            String photo = (String) mapper.get("userphoto");
                            String status = (String) mapper.get("status");
                            String gender = (String) mapper.get("gender");
                            String linkToken = (String) mapper.get("linktoken");
                            String addedFrom = (String) mapper.get("addedfrom");
                            String unitNo = (String) mapper.get("unitno");
                            String hasDevices = (String) mapper.get("hasDevices");

                            // The argument keys form the contract with
                            // EmergencyContactDetailFragment; the type key sType is taken from the
                            // group, not from the contact.
                            Bundle args = new Bundle();
                            args.putString("iEmergencyId", id);
                            args.putString("sName", name);
                            args.putString("sMobile", mobile);
                            args.putString("sPhoto", photo);
                            args.putString("sStatus", status);
                            args.putString("sGender", gender);
                            args.putString("sLinkToken", linkToken);
                            args.putString("sAddedFrom", addedFrom);
                            args.putString("sUnitNo", unitNo);
                            args.putString("hasDevices", hasDevices);
                            args.putString("sType", groupType);

                            Fragment fragment = new EmergencyContactDetailFragment();
                            fragment.setArguments(args);
                            FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentManager.hide(EmergencyContactFragment.this);
                            fragmentManager.add(R.id.frame_container, fragment);
                            fragmentManager.addToBackStack("EmergencyContact");
                            fragmentManager.commit();
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });

                }
                else{
                    // Later pages were already appended above; only a redraw is
                    // needed.
                    adapter.notifyDataSetChanged();
                }

                // Cleared only after the page has been merged, so the scroll listener cannot
                // request the next page before this one is counted.
                loading = false;
            }
            else{
                loading = false;
                // Only a "No Record" error gives the user feedback; any other failure just closes
                // the progress dialog. For example, a "No Record" reply to the first request shows
                // the empty layout, while one after 20 groups shows the toast.
                if(response.get("error").equals("No Record")){ // no contact was added
                    if(loadedCount == 0){
                        contactList.setVisibility(View.GONE);
                        noContactLayout.setVisibility(View.VISIBLE);
                        noContactText.setText(getResources().getString(R.string.txt_no_emergency_contact_added));
                    }
                    else if(limit != 1){
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_more_emergency_contact), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Reads parentList and childMap by reference, so it reflects whatever the fragment appends or
     * clears once notified.
     */
    public class EmergencyContactAdapter extends BaseExpandableListAdapter {
        private String TAG = "EmergencyContactAdapter";
        private Activity activity;
        private ArrayList<HashMap<String,Object>> parentList;
        private HashMap<String, ArrayList<HashMap<String, Object>>> childMap;
        private LayoutInflater inflater = null;
        private String contactType = "";
        private HashMap<String, ProgressBar> progressBars = new HashMap<>();
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * The two state sets are indexed by the expanded flag: index 0 is empty and index 1 holds
         * state_expanded.
         */
        private final int[] EMPTY_STATE_SET = {};
        private final int[] GROUP_EXPANDED_STATE_SET = { android.R.attr.state_expanded };
        private final int[][] GROUP_STATE_SETS = new int[][] {EMPTY_STATE_SET, GROUP_EXPANDED_STATE_SET};
        /**
         * Keeps one inflated view per "group-child" key for the life of the adapter. A refresh
         * from offset 0 builds a new adapter, and with it a new cache.
         */
        HashMap<String,View> viewCache = new HashMap<>();

        public EmergencyContactAdapter(Activity context, ArrayList<HashMap<String,Object>> plist, HashMap<String, ArrayList<HashMap<String, Object>>> clist) {
            this.parentList = plist;
            this.childMap = clist;

            activity = context;
            // inflater stays null when no activity is given; the view methods then fail inside
            // their try blocks.
            if(activity != null)
                this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d(TAG, "parentlist: "+plist+" childlist: "+clist);
        }

        private class ViewHolderTier1 {
            private LinearLayout groupLayout;
            private TextView titleText;
            private TextView countText;
        }

        private class ViewHolderTier2 {
            private LinearLayout containerLayout;
            private CircleImageView photoView;
            private ProgressBar progressBar;
            private TextView nameText;
            private TextView statusText;
            private LinearLayout callLayout;
            private ImageButton callButton;
        }

        @Override
        public HashMap<String,Object> getChild(int parentIndex, int childIndex) {
            // Finds the child list through the group's type, then indexes into it. The group and
            // its type key must both exist.
            return (childMap.get(getGroup(parentIndex).get("type"))).get(childIndex);
        }

        @Override
        public long getChildId(int parentIndex, int childIndex) {
            // Ids are positions, which matches hasStableIds returning false.
            return childIndex;
        }

        @Override
        public View getChildView(int parentIndex, int childIndex, boolean isLastChild, View convertView, ViewGroup parent) {
            // Cache key for this row; group 1, child 3 gives "1-3".
            String position = parentIndex + "-" + childIndex;
            HashMap<String,Object> child = getChild(parentIndex, childIndex);
            final String name = (String) child.get("name");
            final String userId = (String) child.get("userid");
            final Bitmap bmp = (Bitmap) child.get("bitmapphoto");
            final String gender = (String) child.get("gender");
            final String status = (String) child.get("status");
            String mobile = (String) child.get("mobile");
            String type = (String) getGroup(parentIndex).get("type");

            // child views are cached per position; the recycled convertView is not used
            View childView = viewCache.get(position);
            try {
                ViewHolderTier2 holder;
                // Inflates only on a cache miss; a cached view is reused with its holder taken
                // from the tag.
                if (childView == null) {
                    holder = new ViewHolderTier2();
                    childView = inflater.inflate(R.layout.list_single_emergency_contact_child, null);

                    holder.containerLayout = (LinearLayout)childView.findViewById(R.id.ll_child);
                    holder.photoView = (CircleImageView) childView.findViewById(R.id.civ_child_photo);
                    holder.progressBar = (ProgressBar) childView.findViewById(R.id.pb_child_photo);
                    holder.statusText = (TextView) childView.findViewById(R.id.tv_child_status);
                    holder.nameText = (TextView) childView.findViewById(R.id.tv_child_name);
                    holder.callLayout = (LinearLayout)childView.findViewById(R.id.ll_call);
                    holder.callButton = (ImageButton) childView.findViewById(R.id.ib_call);

                    childView.setTag(holder);
                    viewCache.put(position, childView);
                } else {
                    holder = (ViewHolderTier2) childView.getTag();
                }
                // Tags the photo view with the same key that indexes progressBars.
                holder.photoView.setTag(position);
                progressBars.put(position, holder.progressBar);

                holder.nameText.setText(name);

                // The bitmap was decoded in doInBackground; null means there was no usable photo
                // URL.
                if (bmp != null) {
                    holder.photoView.setImageBitmap(bmp);
                } else {
                    // Default image order: GUARD groups get the security logo, otherwise "M" gets
                    // male, "F" gets female, and any other gender falls back to male.
                    if (type.equals("GUARD"))
                        holder.photoView.setImageResource(R.drawable.default_security_logo);
                    else if (gender.equals("M"))
                        holder.photoView.setImageResource(R.drawable.default_photo_male_user);
                    else if (gender.equals("F"))
                        holder.photoView.setImageResource(R.drawable.default_photo_female_user);
                    else
                        holder.photoView.setImageResource(R.drawable.default_photo_male_user);
                }

                // Status "P" in any letter case shows the status label. INVISIBLE instead of GONE
                // keeps the row layout the same either way.
                if (status.equalsIgnoreCase("P")) {
                    holder.statusText.setVisibility(View.VISIBLE);
                } else{
                    holder.statusText.setVisibility(View.INVISIBLE);
                }

                if (contactType.equals("PANIC_EVENT")) {
                    holder.containerLayout.setBackgroundColor(Color.parseColor("#ff8b8b"));
                    holder.callLayout.setVisibility(View.VISIBLE);
                    if(mobile.equals(null) || mobile.equals("null")) {
                        holder.callButton.setEnabled(false);
                        holder.callButton.setAlpha(0.5f);
                    }
                    else {
                        holder.callButton.setAlpha(1.0f);
                        holder.callButton.setEnabled(true);
                    }

                    holder.callButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                            activity.startActivity(Intent.createChooser(dialIntent, activity.getResources().getString(R.string.txt_action_no_app)));
                        }
                    });
                }
            } catch (Exception e) {

            }

            return childView;
        }

        @Override
        public HashMap<String,Object> getGroup(int parentIndex) {
            return parentList.get(parentIndex);
        }

        @Override
        public int getChildrenCount(int parentIndex) {
            // Counts children through the group's type, so a group whose type has no entry in
            // childMap cannot be counted.
            return childMap.get(getGroup(parentIndex).get("type")).size();
        }

        @Override
        public View getGroupView(final int parentIndex, boolean isExpanded, View convertView, ViewGroup parent) {
            HashMap<String,Object> group = getGroup(parentIndex);
            final int childSize = getChildrenCount(parentIndex);

            try {
                ViewHolderTier1 holder;
                // Group rows use the list's recycled convertView with a holder, unlike child rows,
                // which use viewCache.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_emergency_contact, null);
                    holder = new ViewHolderTier1();
                    holder.groupLayout = (LinearLayout)convertView.findViewById(R.id.ll_group);
                    holder.titleText = (TextView) convertView.findViewById(R.id.tv_parent_title);
                    holder.countText = (TextView) convertView.findViewById(R.id.tv_child_count);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderTier1) convertView.getTag();
                }

                // The indicator is found on every call, so layouts without iv_navigation simply
                // skip this block.
                View emptyView = convertView.findViewById(R.id.iv_navigation);
                // group indicator reflects the expanded state
                if (emptyView != null) {

                    ImageView imageView = (ImageView) emptyView;
                    // A group with no children hides its indicator but keeps its space.
                    if (childSize == 0) {
                        imageView.setVisibility(View.INVISIBLE);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        // An expanded group uses state set 1, so the drawable shows its
                        // state_expanded look; a collapsed group uses set 0.
                        int stateSetIndex = (isExpanded ? 1 : 0);
                        Drawable drawable = imageView.getDrawable();
                        drawable.setState(GROUP_STATE_SETS[stateSetIndex]);
                    }

                }

                if (contactType.equals("PANIC_EVENT")) {
                    holder.groupLayout.setBackgroundColor(Color.parseColor("#f66060"));
                }

                String textTitle = "";
                // Maps the four known types to string resources. Any other type leaves the title
                // empty, and the row then shows only the count, such as " (2)".
                switch ((String) group.get("type")){
                    case "RESIDENT":
                        textTitle = activity.getResources().getString(R.string.txt_my_emergency_contact);
                        break;
                    case "ADMIN":
                        textTitle = activity.getResources().getString(R.string.txt_management_team);
                        break;
                    case "GUARD":
                        textTitle = activity.getResources().getString(R.string.txt_guard_house);
                        break;
                    case "COMMITTEE":
                        textTitle = activity.getResources().getString(R.string.txt_committee);
                        break;
                }

                holder.titleText.setText(textTitle);
                // Shows the child count in brackets after the title, for example " (3)".
                holder.countText.setText(" ("+childSize+")");
            } catch (Exception e) {

            }

            return convertView;
        }

        @Override
        public long getGroupId(int parentIndex) {
            // The group id is its position, consistent with hasStableIds returning false.
            return parentIndex;
        }

        @Override
        public boolean isChildSelectable(int parentIndex, int childIndex) {
            // Children must be selectable for the fragment's OnChildClickListener to fire.
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getGroupCount() {
            // The group count follows tier1List directly, so clearing that list empties the view
            // after a notify.
            return parentList.size();
        }

    }

    /**
     * Rebuilds the list from scratch when another screen sends the refresh action.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("EmergencyContact", "emergency contact received: " + intent.getAction());
            // The action is compared again here, matching the filter built by createRefreshFilter.
            if (intent.getAction().equals("com.ixririx.pruksa.refresh_emergency_contact") ) {
                offset = 0;
                loadedCount = 0;
                tier1List.clear();
                tier2Map.clear();
                loading = false;
                // Notifying right after the clear makes the list drop its old rows before the
                // reload. The adapter is null when no first page has been bound yet.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // Offset 0 sends the task down the first-page path, which binds a new adapter.
                loadContacts(offset, pageSize); //load contact listing again
            }
        }
    };

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel. For example, 5 dp at density 1.5
     * gives 7.5 + 0.5 = 8 px.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_emergency_contact, container, false);

        noContactLayout = (LinearLayout) view.findViewById(R.id.ll_no_emergency_contact);
        headerLayout = (LinearLayout) view.findViewById(R.id.ll_header);
        noContactText = (TextView) view.findViewById(R.id.tv_no_emergency_contact);
        contactList = (ExpandableListView) view.findViewById(R.id.lv_emergency_contact);
        addButton = (Button) view.findViewById(R.id.btn_add_contact);
        notesText = (TextView) view.findViewById(R.id.tv_notes);
        expandIcon = (ImageView) view.findViewById(R.id.iv_navigation);

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((TextView)getActivity().findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.txt_emergency_contacts));
        // The add icon belongs to the activity's toolbar, so this fragment sets its image,
        // visibility and listener each time its view is created.
        ImageButton addBtn = (ImageButton)getActivity().findViewById(R.id.toolbar_icon);
        addBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_content_add));
        addBtn.setVisibility(View.VISIBLE);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               showAddOptionDialog();
            }
        });

        // The toolbar back button pops the top back-stack entry and hides the action bar.
        ImageButton backBtn = (ImageButton) getActivity().findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddOptionDialog();
            }
        });

        // Toggles between showing the expand icon and showing the notes text, flipping
        // notesExpanded each time.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(notesExpanded){
                    expandIcon.setVisibility(View.VISIBLE);
                    notesText.setVisibility(View.GONE);
                    notesExpanded = false;
                }
                else{
                    expandIcon.setVisibility(View.GONE);
                    notesText.setVisibility(View.VISIBLE);
                    notesExpanded = true;
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { //swipe to refresh
            @Override
            public void onRefresh() {
                if (CommonUtilities.isNetworkAvailable(getActivity())) { // check internet connection
                    if (CommonUtilities.isHostReachable()) { //check if connection to host has been established
                        // The refresh spinner is cleared at the end of this method, right after
                        // the task starts. From then on, progress is shown by the dialog that
                        // loadContacts opens.
                        refreshLayout.setRefreshing(true);
                        contacts.clear();
                        loadedCount = 0;
                        offset = 0; //set offset to 0 page
                        loading = false;
                        // The collections are cleared without a notify. The adapter is replaced
                        // when the offset-0 page arrives.
                        tier1List.clear();
                        tier2Map.clear();
                        loadContacts(offset, pageSize); //load contact listing again
                        CommonUtilities.loggedOutFlag = false;
                    }
                    else { // connection to host haven't established
                        CommonUtilities.dismissProgressDialog();
                        String errorMessage = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), errorMessage, false); //show message dialog box
                    }
                }
                else { // no internet connection
                    CommonUtilities.dismissProgressDialog();
                    String errorMessage = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false); //show message dialog box
                }
                // Runs on every path, including both connectivity failures, so the swipe spinner
                // never stays on.
                refreshLayout.setRefreshing(false);
            }
        });

        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) { }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Next page loads only when the list is longer than the screen, the last row is
                // visible, the group count is a multiple of 20, and no page request is pending.
                // Pages and loadedCount count groups; the list's rows also hold expanded children.
                if(loadedCount >= tier1List.size() && totalItemCount > visibleItemCount) {
                    // Triggers when the last row is visible. The total is checked for zero so that
                    // an empty list does not count as scrolled to the end.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        // A full last page leaves the group count at a multiple of 20. For
                        // example, 20 or 40 groups ask for more, while 27 groups mean the last
                        // page was short and nothing more is requested.
                        if((tier1List.size() % 20) == 0) {
                            if(!loading) {
                                // loading is set before the request so further scroll callbacks
                                // during the load do nothing. The offset then moves from, for
                                // example, 0 to 20, and that value is sent as iLastId.
                                loading = true;
                                offset += pageSize;
                                loadContacts(offset, pageSize);
                            }
                        }
                    }
                }
            }
        });

        // The first page is requested only after all listeners are installed, with offset still 0,
        // so it binds a new adapter.
        loadContacts(offset, pageSize); //first load all contacts

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the application context so the session manager does not hold on to the activity.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        // The token read here is sent as sToken with every page request.
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Registered on the activity, not the fragment, and must be matched by the unregister in
        // onDestroy().
        getActivity().registerReceiver(refreshReceiver, createRefreshFilter());
    }
}
