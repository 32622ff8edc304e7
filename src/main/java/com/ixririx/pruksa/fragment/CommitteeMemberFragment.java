/*
 * Fetches the committee boards and their members from the web service and shows them in a
 * two-level expandable list of boards and members, with a detail dialog for a tapped member.
 * onCreate reads the session's token and user type, and onCreateView sets up the host toolbar and
 * calls loadCommitteeMembers. That method checks connectivity and starts GetCommitteeMembersTask,
 * whose worker step fills the shared groupList and memberMap fields. Its UI step then binds them
 * to a CommitteeMemberAdapter and a child-click listener that opens showMemberDialog. The fragment
 * lifecycle runs onCreate before onCreateView, which guarantees the token and user type are set
 * before the task reads them.
 */
package com.ixririx.pruksa.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.helper.CircleImageView;
import com.ixririx.pruksa.utils.CommonUtilities;
import com.ixririx.pruksa.utils.SessionManager;
import com.ixririx.pruksa.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommitteeMemberFragment extends Fragment {
    /**
     * actionName is sent as the request's sAction value, and token is overwritten in onCreate with
     * the session token before any request is made.
     */
    private String actionName = "getCommitteeMember2", token = "", userId = "", companyId = "";
    /**
     * response, success, dataArray and groupCount are written by doInBackground on the worker
     * thread; success is also the task's result.
     */
    HashMap<String, Object> response;
    boolean success;
    JSONArray dataArray;
    int groupCount;
    RequestParams requestParams = new RequestParams();
    /**
     * Holds one map per board with only a "fodername" key, in server order, so an index here
     * equals the adapter's group position.
     */
    ArrayList<HashMap<String, Object>> groupList = new ArrayList<>();
    /**
     * Maps each board name to its rows, which are either real members marked "empty"="no" or a
     * single placeholder marked "empty"="yes". A board name that appears twice replaces the
     * earlier list, so both groups then show the later board's rows.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> memberMap = new HashMap<>();
    ImageLoader imageLoader;

    private LinearLayout noCommitteeLayout;
    private TextView noCommitteeText;
    private ExpandableListView memberList;
    private String userType = "";
    private AlertDialog infoDialog;
    private SessionManager sessionManager;
    CommitteeMemberAdapter adapter = null;

    Boolean hasLoaded = false;
    final int pageSize = 20;
    int pageIndex = 0;
    Boolean hasData = false;
    String errorMessage;

    /**
     * Takes the ImageLoader singleton once, so the worker thread can call loadImageSync on it
     * without looking it up again.
     */
    public CommitteeMemberFragment() {
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_committee_member, container, false);

        noCommitteeLayout = (LinearLayout)rootView.findViewById(R.id.ll_no_committee_board);
        noCommitteeText = (TextView)rootView.findViewById(R.id.tv_no_committee_board);
        memberList = (ExpandableListView)rootView.findViewById(R.id.lv_committee_member);

        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().show();
        // The title, icon and back button belong to the host activity's layout, not this
        // fragment's, so they are found through getActivity(); the activity must contain these
        // ids.
        TextView title = (TextView)getActivity().findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.txt_committee_members));
        ImageButton icon = (ImageButton)getActivity().findViewById(R.id.toolbar_icon);
        icon.setVisibility(View.GONE);
        ImageButton backBtn = (ImageButton)getActivity().findViewById(R.id.toolbar_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        // Back pops this fragment off the back stack and hides the action bar again, which
        // reverses the show() call made above.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
                ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().hide();
            }
        });

        // Allows every operation on the main thread from here on; the connectivity checks in
        // loadCommitteeMembers, called next, run on this thread.
        if(Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Runs on every onCreateView, so returning to this fragment from the back stack fetches
        // the list again.
        loadCommitteeMembers();

        return rootView;
    }

    /**
     * Builds and shows the detail dialog first, then fills its views; they come from toastView, so
     * text set after show() still appears. The arguments come from a real member map, whose values
     * were read with getString, so the string parameters are non-null there.
     */
    private void showMemberDialog(String name, String position, String duration, String unitNo, String mobileNo, String remark, Bitmap photo, String gender, String share, String isEmergencyContact) {
        View toastView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_committee_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(toastView);
        builder.setCancelable(true);

        TextView name_text = (TextView) toastView.findViewById(R.id.tv_name);
        TextView pos_text = (TextView) toastView.findViewById(R.id.tv_position);
        TextView duration_text = (TextView) toastView.findViewById(R.id.tv_duration);
        TextView unit_text = (TextView) toastView.findViewById(R.id.tv_unit_no);
        TextView mobile_text = (TextView) toastView.findViewById(R.id.tv_mobile);
        TextView remark_text = (TextView) toastView.findViewById(R.id.tv_remark);
        ImageView member_photo = (ImageView) toastView.findViewById(R.id.img_photo);
        LinearLayout unit_layout = (LinearLayout)toastView.findViewById(R.id.linear_unitno);
        LinearLayout mobile_layout = (LinearLayout)toastView.findViewById(R.id.linear_mobile);
        LinearLayout layout = (LinearLayout)toastView.findViewById(R.id.layout_root);
        LinearLayout remark_layout = (LinearLayout)toastView.findViewById(R.id.ll_remark);
        ImageView emergency_contact_icon = (ImageView)toastView.findViewById(R.id.iv_emergency_contact);

        // Only API 21 and later set the dialog background resource; older versions keep whatever
        // background the layout itself defines.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setBackgroundResource(R.drawable.common_dialog);
        }

        infoDialog = builder.create();
        // Colour value 0 is a fully transparent ARGB colour, so the default window frame
        // disappears and only the layout's own background is visible.
        infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        infoDialog.show();

        // Empty unit and mobile numbers are shown as "-". The remark row is hidden entirely when
        // empty, so its "-" is never visible.
        if (unitNo.equals("")) {
            unitNo = "-";
        }

        if (mobileNo.equals("")) {
            mobileNo = "-";
        }

        if (remark.equals("")) {
            remark_layout.setVisibility(View.GONE);
            remark = "-";
        } else {
            remark_layout.setVisibility(View.VISIBLE);
        }

        name_text.setText(name);

        // The server title is matched case-insensitively against seven English titles and replaced
        // with a localised string; any other title is shown as received. For example, "TREASURER"
        // matches the Treasurer branch, while "Vice Treasurer" does not, because each test
        // compares the whole string.
        if (position.equalsIgnoreCase("Chairman (President)")) {
            position = getResources().getString(R.string.txt_chairman);
        } else if (position.equalsIgnoreCase("Treasurer")) {
            position = getResources().getString(R.string.txt_treasurer);
        } else if (position.equalsIgnoreCase("Secretary")) {
            position = getResources().getString(R.string.txt_secretary);
        } else if (position.equalsIgnoreCase("Vice Chairman (Vice President)")) {
            position = getResources().getString(R.string.txt_vice_chairman);
        } else if (position.equalsIgnoreCase("Vice Treasurer")) {
            position = getResources().getString(R.string.txt_vice_treasurer);
        } else if (position.equalsIgnoreCase("Vice Secretary")) {
            position = getResources().getString(R.string.txt_vice_secretary);
        } else if (position.equalsIgnoreCase("Member")) {
            position = getResources().getString(R.string.txt_member);
        }

        pos_text.setText(position);
        duration_text.setText(duration);
        remark_text.setText(remark);

        // Only the exact value "Y" reveals the unit and mobile rows; "y", "N" or "" leave them at
        // the layout's default visibility.
        if (share.equals("Y")) {
            unit_layout.setVisibility(View.VISIBLE);
            mobile_layout.setVisibility(View.VISIBLE);

            unit_text.setText(unitNo);
            mobile_text.setText(mobileNo);
        }

        // A downloaded bitmap wins. Otherwise only gender "F" selects the female default picture,
        // and "M", "" or any other value gets the male one.
        if (photo != null) {
            member_photo.setImageBitmap(photo);
        } else {
            if (gender.equals("M")) {
                member_photo.setImageResource(R.drawable.default_photo_male_user);
            } else {
                if (gender.equals("F")) {
                    member_photo.setImageResource(R.drawable.default_photo_female_user);
                } else {
                    member_photo.setImageResource(R.drawable.default_photo_male_user);
                }
            }
        }

        // The emergency-contact icon can appear only for user types other than RESIDENTOWNER and
        // RESIDENT (compared case-insensitively), which includes an empty type.
        if (!userType.equalsIgnoreCase("RESIDENTOWNER") && !userType.equalsIgnoreCase("RESIDENT")) {
            if (isEmergencyContact.equalsIgnoreCase("Y")) {
                emergency_contact_icon.setVisibility(View.VISIBLE);
            }
        }
    }

    /***
     * load committee members when the network and the host are reachable
     */
    private void loadCommitteeMembers(){

        // Starts the task only when both the network check and the host check pass. needsReload is
        // cleared as soon as the task is started, not when it finishes. Either failure dismisses
        // any open progress dialog and shows a message, and the list stays unbound.
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isHostReachable()){
                // The task receives the token value current at this call, which is the one
                // onCreate read from the session.
                new GetCommitteeMembersTask(actionName, token).execute();
                CommonUtilities.needsReload = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String error_message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), error_message,false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            errorMessage = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMessage,false);
        }
    }

    /**
     * Runs in the usual AsyncTask order: onPreExecute on the UI thread, doInBackground on a worker
     * thread, then onPostExecute back on the UI thread. It has no result fields of its own and
     * writes into the fragment's groupList, memberMap and response fields.
     */
    private class GetCommitteeMembersTask extends AsyncTask<Void, Void, Boolean> {
        private final String action;
        private final String token;
        WebService webService = new WebService();

        GetCommitteeMembersTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            // Both collections are emptied before the worker refills them, so a repeated load does
            // not append a second copy of every board. The adapter holds these same objects.
            groupList.clear();
            memberMap.clear();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new RequestParams is built for each run, so values from a previous request are not
            // carried over.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            response = webService.sendRequest(requestParams);
            // Boolean.parseBoolean returns true only for the text "true" in any letter case; every
            // other value, such as "1" or "yes", counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    // The "data" value is turned back into text and reparsed, so it must serialise
                    // to a JSON array of board objects.
                    dataArray = new JSONArray(response.get("data").toString());

                    groupCount = dataArray.length();
                    // Each array element becomes one group. Its name is added to groupList before
                    // its members are parsed, keeping group positions in server order.
                    for (int i = 0; i < groupCount; i++) {
                        JSONObject fdObject = dataArray.getJSONObject(i);
                        String groupName = fdObject.getString("fodername");

                        String groupPeriod = fdObject.getString("foderperiod");
                        groupPeriod = groupPeriod.replaceAll("\\s+", "");

                        // "members" is read as a string and parsed again, so it must hold an array
                        // or the text of one.
                        JSONArray committeeArray = new JSONArray(fdObject.getString("members"));

                        HashMap<String, Object> groupMap = new HashMap<>();
                        groupMap.put("fodername", groupName);
                        groupList.add(groupMap);

                        // This local list shadows the fragment's ExpandableListView field of the
                        // same name inside the loop.
                        ArrayList<HashMap<String, Object>> memberList = new ArrayList<>();

                        int innerSize = committeeArray.length();
                        // A board with zero members still gets one placeholder row, so
                        // getChildrenCount is at least 1 for it and the group can expand to show
                        // the empty-board message.
                        if (innerSize > 0) {
                            for (int j = 0; j < innerSize; j++) {
                                JSONObject committeeObject = committeeArray.getJSONObject(j);

                                HashMap<String, Object> committeeMap = new HashMap<>();
                                committeeMap.put("name", committeeObject.getString("name"));
                                committeeMap.put("mobile", committeeObject.getString("mobile"));
                                committeeMap.put("gender", committeeObject.getString("gender"));
                                committeeMap.put("position", committeeObject.getString("position"));
                                committeeMap.put("status", committeeObject.getString("status"));
                                committeeMap.put("remarks", committeeObject.getString("remarks"));
                                committeeMap.put("duration", committeeObject.getString("duration"));
                                committeeMap.put("unit", committeeObject.getString("unit"));
                                committeeMap.put("share", committeeObject.getString("share"));
                                committeeMap.put("isEmergencyContact", committeeObject.getString("isEmergencyContact"));
                                // "no" marks a real member; the click listener and getChildView
                                // test this flag to tell real rows from placeholders.
                                committeeMap.put("empty", "no");

                                // A photo of the literal text "null", or an empty one, is stored
                                // as a null Bitmap, which later selects the gender default
                                // picture. Any other value is passed to imageLoader.loadImageSync on this
                                // background thread, and its result is stored.
                                if (committeeObject.getString("photo").equals("null") || committeeObject.getString("photo").equals("")) {
                                    committeeMap.put("photo", null);
                                } else {
                                    // Each photo is fetched in turn inside this loop, so the
                                    // loading time grows with the number of members that have
                                    // photos.
                                    Bitmap bitmap = imageLoader.loadImageSync(committeeObject.getString("photo"));
                                    committeeMap.put("photo", bitmap);
                                }

                                memberList.add(committeeMap);
                            }
                        } else {
                            // placeholder row for a board without members
                            HashMap<String, Object> emptyMap = new HashMap<>();
                            emptyMap.put("name", "");
                            emptyMap.put("mobile", "");
                            emptyMap.put("gender", "");
                            emptyMap.put("position", "");
                            emptyMap.put("status", "");
                            emptyMap.put("remarks", "");
                            emptyMap.put("duration", "");
                            emptyMap.put("unit", "");
                            emptyMap.put("share", "");
                            emptyMap.put("photo", null);
                            emptyMap.put("empty", "yes");
                            emptyMap.put("isEmergencyContact", "");
                            memberList.add(emptyMap);
                        }

                        // The key is the board name, which is the same value the adapter and the
                        // click listener read back from groupList.
                        memberMap.put(groupName, memberList);
                    }
                } catch (JSONException e) {
                    // Either exception ends parsing of the remaining boards, but success keeps the
                    // value read from the response, so onPostExecute still takes the success
                    // branch with the boards added so far.
                    Log.e("CommitteeMemberFragment", "getSelectedEmergencyContacts Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e("CommitteeMemberFragment", "Webservice " + actionName + " returns null. Error: " + e);
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is dismissed before the isAdded check, so it closes even when
            // the fragment has been detached.
            CommonUtilities.dismissProgressDialog();

            // getActivity() and getResources() need an attached fragment, so nothing is bound once
            // it has been removed.
            if (isAdded()) {
                if (result) {
                    Log.d("CommitteeMemberFragment", "listtier1: " + groupList + " listtier2: " + memberMap);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The expand indicator is placed 40dp to 10dp from the right edge. For
                    // example, with a width of 1080 pixels and a density of 3, it spans pixels 960
                    // to 1050.
                    int width = metrics.widthPixels;

                    // setIndicatorBoundsRelative exists from API 18 and measures from the start
                    // and end of the layout direction; older versions use absolute left and right
                    // bounds.
                    if (Build.VERSION.SDK_INT < 18) {
                        memberList.setIndicatorBounds(width - dpToPx(40), width - dpToPx(10));
                    } else {
                        memberList.setIndicatorBoundsRelative(width - dpToPx(40), width - dpToPx(10));
                    }

                    // The adapter receives the same groupList and memberMap objects, not copies,
                    // so a later onPreExecute clearing them also empties the adapter's data.
                    adapter = new CommitteeMemberAdapter(getActivity(), groupList, memberMap);
                    memberList.setAdapter(adapter);
                    memberList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
                    // The first board is opened by default.
                    memberList.expandGroup(0);
                    memberList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            // Resolves the tapped row the same way as the adapter's getChild:
                            // group position, then board name, then child index.
                            String groupName = (String) groupList.get(groupPosition).get("fodername");
                            HashMap<String, Object> committeeMap = memberMap.get(groupName).get(childPosition);

                            String name = (String) committeeMap.get("name");
                            String mobile = (String) committeeMap.get("mobile");
                            String gender = (String) committeeMap.get("gender");
                            String position = (String) committeeMap.get("position");
                            String status = (String) committeeMap.get("status");
                            String remarks = (String) committeeMap.get("remarks");
                            String duration = (String) committeeMap.get("duration");
                            String unit = (String) committeeMap.get("unit");
                            Bitmap photo = (Bitmap) committeeMap.get("photo");
                            String share = (String) committeeMap.get("share");
                            String empty = (String) committeeMap.get("empty");
                            String isEmergencyContact = (String) committeeMap.get("isEmergencyContact");

                            // Placeholder rows ("yes") open nothing, and the method returns true
                            // in both cases to mark the click as handled.
                            if (empty.equalsIgnoreCase("no")) {
                                showMemberDialog(name, position, duration, unit, mobile, remarks, photo, gender, share, isEmergencyContact);
                            }

                            return true;
                        }
                    });
                } else {
                    // On failure the list is hidden and the empty-board panel is shown. The
                    // message depends on userType, and any other type keeps the panel's layout
                    // text.
                    memberList.setVisibility(View.GONE);
                    noCommitteeLayout.setVisibility(View.VISIBLE);

                    if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                        noCommitteeText.setText(getResources().getString(R.string.txt_committee_board_not_added2));
                    } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                        noCommitteeText.setText(getResources().getString(R.string.txt_committee_board_not_permitted));
                    }
                }
            }
        }
    }

    /**
     * Serves the two-level list. Groups are read by position from groups, and children are found
     * by looking up the group's "fodername" in children, so each group name needs an entry in that
     * map.
     */
    public class CommitteeMemberAdapter extends BaseExpandableListAdapter {
        private ArrayList<HashMap<String, Object>> groups;
        private HashMap<String, ArrayList<HashMap<String, Object>>> children;
        private LayoutInflater inflater = null;
        private String logTag = "CommitteeMemberAdapter";
        /**
         * Maps each row key such as "0-2" to that row's progress bar; entries are written in
         * getChildView.
         */
        private HashMap<String, ProgressBar> pbArray = new HashMap<>();
        private ImageLoader imageLoader = ImageLoader.getInstance();

        private final int[] EMPTY_STATE_SET = {};
        private final int[] GROUP_EXPANDED_STATE_SET = { android.R.attr.state_expanded };
        private final int[][] GROUP_STATE_SETS = { EMPTY_STATE_SET, GROUP_EXPANDED_STATE_SET };
        private Activity activity;

        /**
         * Keyed by "groupPosition-childPosition", for example "1-0" for the first member of the
         * second board; it is filled in getChildView and kept for the adapter's lifetime.
         */
        HashMap<String, View> viewCache = new HashMap<>();

        /**
         * Stores the caller's collections directly. The inflater is obtained only when an Activity
         * is given, and both row methods use it to inflate new rows.
         */
        public CommitteeMemberAdapter(Activity act, ArrayList<HashMap<String, Object>> groups, HashMap<String, ArrayList<HashMap<String, Object>>> children) {
            this.groups = groups;
            this.children = children;
            activity = act;

            if (activity != null) {
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            Log.d(logTag, "parentlist: " + this.groups + " childlist: " + this.children);
        }

        private class ViewHolderTier1 {
            private LinearLayout groupLayout;
            private TextView titleText;
        }

        private class ViewHolderTier2 {
            private CircleImageView photo;
            private ProgressBar progressBar;
            private TextView nameText;
            private TextView positionText;
            private ImageView statusIcon;
            private LinearLayout childLayout;
            private LinearLayout emptyLayout;
            private TextView emptyText;
            private LinearLayout emergencyLayout;
        }

        @Override
        public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
            HashMap<String, Object> category = getGroup(groupPosition);
            // The child list is found through the group's board name, so getChild,
            // getChildrenCount and the click listener always agree on which list a group uses.
            ArrayList<HashMap<String, Object>> memberList = children.get(category.get("fodername"));
            HashMap<String, Object> subcategory = memberList.get(childPosition);

            return subcategory;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions; hasStableIds returns false, so the list does not treat them
            // as lasting identities.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The cache key joins the two positions; for example group 2, child 0 gives "2-0".
            String childViewName = groupPosition + "-" + childPosition;
            View rowView = null;
            HashMap<String, Object> childData = getChild(groupPosition, childPosition);
            String name = (String) childData.get("name");
            String gender = (String) childData.get("gender");
            String position = (String) childData.get("position");
            String status = (String) childData.get("status");
            String remarks = (String) childData.get("remarks");
            String duration = (String) childData.get("duration");
            Bitmap photo = (Bitmap) childData.get("photo");
            String mobile = (String) childData.get("mobile");
            String empty = (String) childData.get("empty");
            String isEmergencyContact = (String) childData.get("isEmergencyContact");
            HashMap<String, Object> groupData = getGroup(groupPosition);
            String groupName = (String) groupData.get("fodername");

            try {
                // child rows are cached per position instead of recycled
                rowView = viewCache.get(childViewName);
                ViewHolderTier2 holder = null;

                // A row is inflated only on the first request for its key, and later requests
                // reuse the cached view and its holder through the tag. convertView is not
                // consulted.
                if (rowView == null) {
                    holder = new ViewHolderTier2();

                    rowView = inflater.inflate(R.layout.list_single_committee_child, null);
                    holder.photo = (CircleImageView)rowView.findViewById(R.id.civ_child_photo);
                    holder.progressBar = (ProgressBar)rowView.findViewById(R.id.pb_child_photo);
                    holder.statusIcon = (ImageView)rowView.findViewById(R.id.iv_child_status);
                    holder.nameText = (TextView)rowView.findViewById(R.id.tv_child_name);
                    holder.positionText = (TextView)rowView.findViewById(R.id.tv_child_position);
                    holder.childLayout = (LinearLayout)rowView.findViewById(R.id.ll_child);
                    holder.emptyLayout = (LinearLayout)rowView.findViewById(R.id.ll_no_committee_board);
                    holder.emptyText = (TextView)rowView.findViewById(R.id.tv_no_committee_board);
                    holder.emergencyLayout = (LinearLayout)rowView.findViewById(R.id.ll_emergency_contact);

                    rowView.setTag(holder);
                    viewCache.put(childViewName, rowView);
                } else {
                    holder = (ViewHolderTier2)rowView.getTag();
                }

                // The photo view is tagged with the row key, and the row's progress bar is
                // recorded under the same key in pbArray.
                holder.photo.setTag(childViewName);
                pbArray.put(childViewName, holder.progressBar);

                // Applies the same case-insensitive whole-string title mapping as
                // showMemberDialog; unmatched titles are shown unchanged.
                if (position.equalsIgnoreCase("Chairman (President)")) {
                    position = getResources().getString(R.string.txt_chairman);
                } else if (position.equalsIgnoreCase("Treasurer")) {
                    position = getResources().getString(R.string.txt_treasurer);
                } else if (position.equalsIgnoreCase("Secretary")) {
                    position = getResources().getString(R.string.txt_secretary);
                } else if (position.equalsIgnoreCase("Vice Chairman (Vice President)")) {
                    position = getResources().getString(R.string.txt_vice_chairman);
                } else if (position.equalsIgnoreCase("Vice Treasurer")) {
                    position = getResources().getString(R.string.txt_vice_treasurer);
                } else if (position.equalsIgnoreCase("Vice Secretary")) {
                    position = getResources().getString(R.string.txt_vice_secretary);
                } else if (position.equalsIgnoreCase("Member")) {
                    position = getResources().getString(R.string.txt_member);
                }

                holder.positionText.setText(position);
                holder.nameText.setText(name);

                // Same photo fallback as the dialog: only "F" selects the female default, and
                // every other gender value gets the male one.
                if (photo != null) {
                    holder.photo.setImageBitmap(photo);
                } else {
                    if (gender.equals("M")) {
                        holder.photo.setImageResource(R.drawable.default_photo_male_user);
                    } else {
                        if (gender.equals("F")) {
                            holder.photo.setImageResource(R.drawable.default_photo_female_user);
                        } else {
                            holder.photo.setImageResource(R.drawable.default_photo_male_user);
                        }
                    }
                }

                // Status "I" (any case) shows a dot drawn on a 100x100 bitmap. The circle at
                // (50,50) with radius 50 touches all four edges, so the view's scaling decides its
                // final size.
                if (status.equalsIgnoreCase("I")) {
                    // inactive members get a filled status dot
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    Bitmap temp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                    Canvas tempCanvas = new Canvas(temp);
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setColor(Integer.parseInt(String.valueOf(activity.getResources().getColor(R.color.status_reject_color))));
                    tempCanvas.drawCircle(50,50,50, p);
                    holder.statusIcon.setImageBitmap(temp);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so rows with and without
                    // the dot stay aligned.
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                }

                // The empty flag chooses between the member layout and the empty-board panel; a
                // value other than "no" or "yes" changes neither.
                if (empty.equalsIgnoreCase("no")) {
                    holder.childLayout.setVisibility(View.VISIBLE);
                    holder.emptyLayout.setVisibility(View.GONE);
                } else {
                    if (empty.equalsIgnoreCase("yes")) {
                        holder.childLayout.setVisibility(View.GONE);
                        holder.emptyLayout.setVisibility(View.VISIBLE);

                        // The placeholder's message follows the same user-type rules as the
                        // full-screen message in onPostExecute.
                        if (userType.equalsIgnoreCase("RESIDENTOWNER") || userType.equalsIgnoreCase("RESIDENT")) {
                            holder.emptyText.setText(getResources().getString(R.string.txt_committee_board_not_added2));
                        } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                            holder.emptyText.setText(getResources().getString(R.string.txt_committee_board_not_permitted));
                        }
                    }
                }

                // The emergency-contact badge follows the same rule as the dialog icon: it is
                // shown only to user types other than RESIDENTOWNER and RESIDENT.
                if (!userType.equalsIgnoreCase("RESIDENTOWNER") && !userType.equalsIgnoreCase("RESIDENT")) {
                    if (isEmergencyContact.equalsIgnoreCase("Y")) {
                        holder.emergencyLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {

            }

            return rowView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            HashMap<String, Object> category = getGroup(groupPosition);
            ArrayList<HashMap<String, Object>> memberList = children.get(category.get("fodername"));

            return memberList.size();
        }

        @Override
        public HashMap<String, Object> getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HashMap<String, Object> category = getGroup(groupPosition);
            int count = getChildrenCount(groupPosition);

            try {
                ViewHolderTier1 holder = null;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_single_committee, null);

                    holder = new ViewHolderTier1();
                    holder.groupLayout = (LinearLayout)convertView.findViewById(R.id.ll_group);
                    holder.titleText = (TextView)convertView.findViewById(R.id.tv_parent_title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderTier1)convertView.getTag();
                }

                // An expanded board title uses the resource colour and a collapsed one uses the
                // fixed hex colour, so the title colour tracks the expand state on every redraw.
                if (isExpanded) {
                    holder.titleText.setTextColor(getResources().getColor(R.color.common_text_color));
                } else {
                    holder.titleText.setTextColor(Color.parseColor("#666666"));
                }

                holder.titleText.setText((String) category.get("fodername"));
            } catch (Exception ex) {

            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true keeps child rows enabled, so taps reach the OnChildClickListener set
            // in onPostExecute.
            return true;
        }
    }

    /**
     * Converts dp to pixels and adds 0.5 before truncating, which rounds to the nearest pixel; for
     * example 10dp at density 1.5 gives 15.5, which becomes 15.
     */
    public int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int)(dp * displayMetrics.density + 0.5f);

        return px;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.redirectToLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        Log.d("CommitteeMemberFragment", "usertype: " + userType);
    }
}
